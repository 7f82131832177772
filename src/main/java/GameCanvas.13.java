import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[][] animFrames2;
	private static int[][] frameRects;

	static final int[] angleTable;

	/** 游戏状态命令 */
	static int screenState;
	private static boolean needsRedraw;
	/** 菜单光标位置 */
	static int cursorIndex;

	private static boolean firstCodeEdited;
	private static boolean loaded;
	private static BitmapFont textFont;

	private static BitmapFont backLayer;
	private static BitmapFont buttonSprites;
	private static BitmapFont barSprites;// 进度条images
	private static BitmapFont cursorSprite;// 光标图片
	private static BitmapFont buttonDown;
	private static BitmapFont buttonFire;
	private static BitmapFont backgroundSprite;

	static int frameCounter;

	private static int progressCount;
	private static int posXBackup;
	private static int ammoCount;
	private static int heldKeys;
	private static int attackStat;
	private static int comboCount2;
	private static int gestureCount;
	private static int agilityLevel;

	private static String playerName;
	private static String subtitleText;
	private static boolean[] slotEnabled;
	private static boolean[] allowedC;
	private static boolean[] allowedD;
	private static int cellSize;
	private static int cellOffsetX;
	private static int cellOffsetY;
	private static int clearedD;
	private static int clearedE;
	private static int borderLight;
	private static int borderDark;

	private static Graphics screenGraphics;

	private static int lastKeyCode;
	/** 文本表 */
	static String[][] textTable;
	private static int blinkX1;
	private static int blinkY1;
	private static int blinkX2;
	private static int blinkY2;
	private static char[][] keyCharTable; // 按键转换数组
	private static int clearKey; // 清除字符按键
	private static int inputCursor; // 第一行上次按下的键
	private static int inputLength; // 第二行上次按下的键
	private static long keyLastTime;
	private static long currentTime;
	private static char[] firstCodeChars; // 第一行数组
	private static int cursorPos;
	private static int firstKeyIndex;
	private static int charIndex;
	private static char[] keyBufferChars; // 第二行数组
	private static int keyMapIndex;
	private static int keyMapCount;
	private static int keyMapOffset;

	// ------------------------ 命名界面绘图函数 ------------------------

	private static void drawScreen() {
		int pos = 0;// 最后一个标签列表的行距
		// The whole static layout is painted only when needsRedraw is set. The parts below this
		// block (input underlines, typed text and arrows) are painted every call so they can blink
		// and animate.
		if (needsRedraw) {
			// need not to draw repetitively
			// bk
			screenGraphics.setClip(0, 0, 176, 208);
			drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);

			textFont.setIndex(3);
			textFont.setIndex(7);

			// 画两个输入行的底线
			if (screenState == 17) {
				drawGradientRect(screenGraphics, 18, 30, 139, 1, 16558413, 16768665, true);
				drawLineAbove(18, 30, 157, 30, borderLight, 2, true);
				drawLineBelow(18, 31, 157, 31, borderDark, 2, true);
				drawGradientRect(screenGraphics, 18, 49, 139, 1, 16558413, 16768665, true);
				drawLineAbove(18, 49, 157, 49, borderLight, 2, true);
				drawLineBelow(18, 50, 157, 50, borderDark, 2, true);
			}

			// 画方框
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			drawLineAbove(7, 61, 168, 61, borderLight, 2, true);
			drawLineBelow(7, 192, 168, 192, borderDark, 2, true);
			screenGraphics.drawLine(7, 65, 66, 65);
			screenGraphics.drawLine(66, 65, 80, 65);
			screenGraphics.drawLine(80, 65, 87, 72);
			screenGraphics.drawLine(87, 72, 168, 72);
			screenGraphics.drawLine(7, 110, 66, 110);
			screenGraphics.drawLine(66, 110, 80, 110);
			screenGraphics.drawLine(80, 110, 87, 117);
			screenGraphics.drawLine(87, 117, 168, 117);
			screenGraphics.drawLine(7, 133, 88, 133);
			screenGraphics.drawLine(88, 133, 97, 133);
			screenGraphics.drawLine(97, 133, 104, 140);
			screenGraphics.drawLine(104, 140, 168, 140);

			textFont.setIndex(3);

			// 填写提示
			for (int i = 0; i <= 1; i++) {
				// After both loops pos holds 22, the label row spacing. The lock icons further
				// down use it as an offset: 71 + 22*3 = 137 and 71 + (22 << 2) = 159.
				pos = 19;
				if (screenState == 17) {
					textFont.drawText(screenGraphics, textTable[0][110 + i], 22, 21 + 19 * i, 6);
				} else if (screenState == 23) {
					textFont.drawText(screenGraphics, textTable[0][53 + i], 22, 21 + 19 * i, 6);
				}
			}
			// 各项标签
			for (int i = 2; i <= 6; i++) {
				pos = 22;
				textFont.drawText(screenGraphics, textTable[0][110 + i], 11, 65 + 22 * (i - 2), 6);
			}

			// 选定项目的图层, 未解锁时用默认值
			int clip_frame = 0, clip_pos = 0, clip_x = 95, clip_y = 102, buff_y;
			buff_y = 8;
			int buff_x = 4;

			if (slotEnabled[cellSize]) {
				buff_x = cellOffsetX;
				clip_frame = 0 + cellSize;
			}
			// Both flags must allow their values before the chosen value replaces the default. A
			// locked entry in either array keeps the preview on value 8.
			if ((allowedC[cellOffsetY]) && (allowedD[clearedD])) {
				buff_y = clearedD;
				clip_pos = 0 + cellOffsetY;
			}
			drawLayers(screenGraphics, clip_x, clip_y, buff_x, clip_frame, buff_y, clip_pos, clearedE);

			textFont.setIndex(10);
			// 未解锁的项目画图标和提示
			if (!slotEnabled[cellSize]) {
				cursorSprite.drawFrame(screenGraphics, 4, 85, 71, 0);
				textFont.drawText(screenGraphics, textTable[0][90], blinkX1, blinkY1, 3);
			}
			if (!allowedC[cellOffsetY]) {
				cursorSprite.drawFrame(screenGraphics, 4, 85, 71 + pos * 3, 0);
				textFont.drawText(screenGraphics, textTable[0][90], blinkX2, blinkY2, 3);
			}
			if (!allowedD[clearedD]) {
				cursorSprite.drawFrame(screenGraphics, 4, 85, 71 + (pos << 2), 0);
				textFont.drawText(screenGraphics, textTable[0][90], blinkX2, blinkY2, 3);
			}

			cursorSprite.drawFrame(screenGraphics, 9, 66, 191, 0);
			// Index 8 marks the row under the cursor and index 7 the others. Rows 2 to 6 of
			// cursorIndex map to the five option lines.
			textFont.setIndex(cursorIndex == 2 ? 8 : 7);
			textFont.drawText(screenGraphics, textTable[0][120 + cellSize], 46, 74, 3);
			textFont.setIndex(cursorIndex == 3 ? 8 : 7);
			textFont.drawText(screenGraphics, textTable[0][126 + cellOffsetX], 46, 96, 3);
			textFont.setIndex(cursorIndex == 4 ? 8 : 7);
			textFont.drawText(screenGraphics, new StringBuffer().append(textTable[0][119]).append(" ").append(clearedE + 1)
					.toString(), 46, 118, 3);
			textFont.setIndex(cursorIndex == 5 ? 8 : 7);
			textFont.drawText(screenGraphics, textTable[0][130 + cellOffsetY], 46, 140, 3);
			textFont.setIndex(cursorIndex == 6 ? 8 : 7);
			textFont.drawText(screenGraphics, textTable[0][138 + clearedD], 46, 162, 3);

			// 画SOFT文字
			drawHeader(screenGraphics, 0, screenState == 17 ? 149 : 152); // left soft & right
		}

		// 重画当前输入行的底线
		if (cursorIndex == 0) {
			// Only the underline strip of the active input row is cleared and redrawn. This erases
			// the last blink frame without repainting the full screen.
			screenGraphics.setClip(21, 27, 80, 7);
			drawGradientRect(screenGraphics, 18, 30, 139, 1, 16558413, 16768665, true);
			drawLineAbove(18, 30, 157, 30, borderLight, 2, true);
			drawLineBelow(18, 31, 157, 31, borderDark, 2, true);
		} else if (cursorIndex == 1) {
			screenGraphics.setClip(21, 46, 80, 7);
			drawGradientRect(screenGraphics, 18, 49, 139, 1, 16558413, 16768665, true);
			drawLineAbove(18, 49, 157, 49, borderLight, 2, true);
			drawLineBelow(18, 50, 157, 50, borderDark, 2, true);
		}
		// 恢复画面size
		screenGraphics.setClip(0, 0, 176, 208);
		textFont.setIndex(cursorIndex == 0 ? 8 : 7);
		// 如果cursor预处于名字編輯部分
		if (cursorIndex == 0) {

			// The first character being ' ' means the name buffer is empty. With firstCodeEdited
			// false, the character at cursorPos is still being cycled, so it blinks in place
			// instead of a trailing underscore.
			if (firstCodeChars[0] != ' ' && (firstCodeEdited == false)) {
				textFont.drawText(
						screenGraphics,
						new StringBuffer()
								.append("")
								.append(playerName.substring(0, cursorPos))
								.append((frameCounter / 2) % 5 == 0 ? "" : playerName.substring(cursorPos, cursorPos + 1))
								.toString(), 25, 34, 36);
			} else if ((firstCodeChars[0] != ' ') && (firstCodeEdited == true)) {
				// When the last key was not clearKey and there is room (cursorPos < 9), the
				// current character is committed and an underscore blinks at the next slot.
				if (inputCursor != clearKey && cursorPos < 9) {
					textFont.drawText(
							screenGraphics,
							new StringBuffer().append("")
									.append(playerName.substring(0, cursorPos + 1))
									.append((frameCounter / 2) % 5 == 0 ? "" : "_").toString(), 25, 34, 36);
				} else {
					textFont.drawText(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(playerName.substring(0, cursorPos))
									.append((frameCounter / 2) % 5 == 0 ? "" : playerName.substring(cursorPos,
											cursorPos + 1)).toString(), 25, 34, 36);
				}
			} else if (firstCodeChars[0] == ' ') {
				// An empty line shows only a blinking underscore.
				textFont.drawText(screenGraphics, (frameCounter / 2) % 5 == 0 ? "" : "_", 25, 34,
						36);
			}
		} else {
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(playerName).toString(), 25, 34, 36);
		}

		textFont.setIndex(cursorIndex == 1 ? 8 : 7);
		// 如果cursor预处于头衔輸入部分
		if (cursorIndex == 1) {
			// The title line uses the same rules as the name line, with keyMapOffset and loaded in
			// place of cursorPos and firstCodeEdited.
			if ((keyBufferChars[0] != ' ') && (loaded == false)) {
				textFont.drawText(
						screenGraphics,
						new StringBuffer()
								.append("")
								.append(subtitleText.substring(0, keyMapOffset))
								.append((frameCounter / 2) % 5 == 0 ? "" : subtitleText.substring(keyMapOffset,
										keyMapOffset + 1)).toString(), 25, 53, 36);
			} else if (keyBufferChars[0] != ' ' && loaded) {
				if ((inputLength != clearKey) && (keyMapOffset < 9)) {
					textFont.drawText(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(subtitleText.substring(0, keyMapOffset + 1))
									.append((frameCounter / 2) % 5 == 0 ? "" : "_").toString(), 25, 53,
							36);
				} else {
					textFont.drawText(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(subtitleText.substring(0, keyMapOffset))
									.append((frameCounter / 2) % 5 == 0 ? "" : subtitleText.substring(keyMapOffset,
											keyMapOffset + 1)).toString(), 25, 53, 36);
				}
			} else if (keyBufferChars[0] == ' ') {
				textFont.drawText(screenGraphics, (frameCounter / 2) % 5 == 0 ? "" : "_", 25, 53, 36);
			}
		} else {
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(subtitleText).toString(), 25, 53, 36);
		}

		// 画选择箭头
		if (cursorIndex > 1) {
			// 左边箭头
			screenGraphics.setClip(7, 71 + ((cursorIndex - 2) * 22), 9, 7);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawFrame(screenGraphics, 13, 13 - ((frameCounter / 2) % 4), 74
					+ ((cursorIndex - 2) * 22), 0);
			// 右边箭头
			screenGraphics.setClip(76, 71 + ((cursorIndex - 2) * 22), 9, 7);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawFrame(screenGraphics, 14, 78 + (frameCounter / 2) % 4, 74
					+ ((cursorIndex - 2) * 22), 0);
		} else {
			if (cursorIndex > 1) {
				return;
			}

			// The two input rows get horizontal arrows while empty and vertical bobbing arrows
			// once they hold text. Each arrow area is cleared with the page gradient first.
			if (firstCodeChars[0] == ' ' && cursorIndex == 0 || (keyBufferChars[0] == ' ' && cursorIndex == 1)) {
				screenGraphics.setClip(5, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawFrame(screenGraphics, 14, 11 - (frameCounter / 2) % 4, 30 + cursorIndex
						* 19, 0);
				screenGraphics.setClip(159, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawFrame(screenGraphics, 13, 164 + (frameCounter / 2) % 4,
						30 + cursorIndex * 19, 0);
			} else if (firstCodeChars[0] != ' ' && cursorIndex == 0 || (keyBufferChars[0] != ' ' && cursorIndex == 1)) {
				screenGraphics.setClip(5, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawFrame(screenGraphics, 15, 11, 30 + cursorIndex * 19
						- (frameCounter / 2) % 4, 0);
				screenGraphics.setClip(159, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawFrame(screenGraphics, 15, 164, 30 + cursorIndex * 19
						- (frameCounter / 2) % 4, 0);
			}
		}
		// 恢复SIZE
		screenGraphics.setClip(0, 0, 176, 208);
	}

	// -------------------------------- 命名状态监控函数－------------------------------------------
	private static void resetInput() // 重置输入
	{
		lastKeyCode = 0;
		inputCursor = 0;
		inputLength = 0;
		firstKeyIndex = 0;
		charIndex = 0;
		keyMapIndex = 0;
		keyMapCount = 0;
		// The time of the last key press starts at now, so the first press is measured from the
		// reset.
		keyLastTime = System.currentTimeMillis();
		firstCodeEdited = false;
		loaded = false;
	}

	/**
	 * 输入玩家名字
	 */
	private static void typeFirstDigit(int key) { // 输入处理函数
		// Only digit keys, clearKey and key code -8 are handled. Any other key is ignored.
		if (key >= '0' && key <= '9' || key == clearKey || key == -8) {
			if (key == clearKey || key == -8) // 清除字符
			{
				// Deletion is skipped when the current slot holds a character, the edit flag is
				// set and cursorPos < 9. Otherwise the slot is blanked and the cursor steps back,
				// clamped at 0, with slot 0 set to ' ' so the line reads as empty.
				if (!(firstCodeChars[cursorPos] != ' ' && firstCodeEdited && cursorPos < 9)) {
					firstCodeChars[cursorPos] = ' ';
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
						firstCodeChars[0] = ' ';
					}
				}
				firstCodeEdited = false;
				currentTime = 0L;
				keyLastTime = System.currentTimeMillis();
				playerName = String.valueOf(firstCodeChars);
				// charIndex -1 and inputCursor = clearKey make the next digit start at the first
				// character of its key table, via the cycling branch below.
				charIndex = -1;
				inputCursor = clearKey;
				needsRedraw = true;
				return;
			}

			// 新输入处理
			if (firstCodeChars[0] == ' ') {
				// On an empty buffer, pos -1 lets the increment below land on slot 0.
				cursorPos = -1;
			}
			firstKeyIndex = key - '0'; // 按键对应的字符表index
			// This is multi-tap input. Repeating the same key within 1500 ms cycles through that
			// key's characters, wrapping to 0 past the end of its keyCharTable row. After 1500 ms
			// the same key starts a new character in the next slot.
			if (inputCursor == key || inputCursor == clearKey) {
				if ((currentTime - keyLastTime) >= 1500L && inputCursor != clearKey) {
					if (inputCursor == key) // 重新输入
					{
						cursorPos++;
						charIndex = 0;
						// The cursor is capped at slot 9, so at most 10 characters are stored.
						// Further presses overwrite the last slot.
						if (cursorPos > 9) {
							cursorPos = 9;
						}
					}
				} else {
					charIndex++;
					if (charIndex > keyCharTable[firstKeyIndex].length - 1) {
						charIndex = 0;
					}
				}
			} else {
				// A different key always starts a new character in the next slot at table index 0.
				if (inputCursor != key) // 输入了新的字符
				{
					charIndex = 0;
					cursorPos++;
					if (cursorPos > 9) {
						cursorPos = 9;
					}
				}
			}
			// 数组保护
			if (cursorPos < 0) {
				cursorPos = 0;
			}
			// 写入字符
			firstCodeChars[cursorPos >= 0 ? cursorPos : 0] = keyCharTable[firstKeyIndex >= 0 ? firstKeyIndex : 0][charIndex >= 0 ? charIndex
					: 0];
			playerName = String.valueOf(firstCodeChars);
			// 记录上次按键
			inputCursor = key;
			currentTime = 0L;
			// 记录按键时间
			keyLastTime = System.currentTimeMillis();
			firstCodeEdited = false;
		}
	}

	/**
	 * 输入玩家头衔
	 */
	private static void typeSecondDigit(int key) { // 输入处理函数
		// Same multi-tap rules as typeFirstDigit, applied to the title buffer keyBufferChars.
		if (key >= '0' && key <= '9' || key == clearKey || key == -8) {
			if (key == clearKey || key == -8) {
				if (!(keyBufferChars[keyMapOffset] != ' ' && loaded && keyMapOffset < 9)) {
					keyBufferChars[keyMapOffset] = ' ';
					keyMapOffset--;
					if (keyMapOffset < 0) {
						keyMapOffset = 0;
						keyBufferChars[0] = ' ';
					}
				}
				loaded = false;
				currentTime = 0L;
				keyLastTime = System.currentTimeMillis();
				subtitleText = String.valueOf(keyBufferChars);
				keyMapCount = -1;
				inputLength = clearKey;
				needsRedraw = true;
				return;
			}
			// 若为空则, offset 位于 0
			if (keyBufferChars[0] == ' ') {
				keyMapOffset = -1;
			}
			// 获得按键index
			keyMapIndex = key - '0';
			if (inputLength == key || inputLength == clearKey) {
				if ((currentTime - keyLastTime) >= 1500L && inputLength != clearKey) {
					if (inputLength == key) {
						keyMapOffset++;
						keyMapCount = 0;
						if (keyMapOffset > 9) {
							keyMapOffset = 9;
						}
					}
				} else {
					keyMapCount++;
					if (keyMapCount > keyCharTable[keyMapIndex].length - 1) {
						keyMapCount = 0;
					}
				}
			} else if (inputLength != key) {
				keyMapCount = 0;
				keyMapOffset++;
				if (keyMapOffset > 9) {
					keyMapOffset = 9;
				}
			}
			// 数组保护
			if (keyMapOffset < 0) {
				keyMapOffset = 0;
			}
			// 写入字符
			keyBufferChars[keyMapOffset >= 0 ? keyMapOffset : 0] = keyCharTable[keyMapIndex >= 0 ? keyMapIndex : 0][keyMapCount >= 0 ? keyMapCount
					: 0];
			subtitleText = String.valueOf(keyBufferChars);
			inputLength = key;
			currentTime = 0L;
			keyLastTime = System.currentTimeMillis();
			loaded = false;
		}
	}

	// -------------------------------- 状态监控函数－ 角色状态--------------------------------------
	private static void drawStatus() {
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 208);
			drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
			// 画提示字符串
			textFont.setIndex(3);
			for (int i = 0; i <= 1; i++) {
				textFont.drawText(screenGraphics, textTable[0][53 + i], 22, 21 + 19 * i, 6);
			}
			// 角色文字
			textFont.setIndex(7);
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(playerName).toString(), 25, 34, 36);
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(subtitleText).toString(), 25, 53, 36);
			// 画方框
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			drawLineAbove(7, 61, 168, 61, borderLight, 2, true);
			drawLineBelow(7, 192, 168, 192, borderDark, 2, true);

			// 画进度条
			textFont.setIndex(8);
			// The label shows the remaining count, 50 - progressCount.
			textFont.drawText(screenGraphics, new StringBuffer().append(50 - progressCount).append(" ")
					.append(textTable[0][148]).toString(), 88, 91, 3);
			textFont.setIndex(7);
			if (50 - progressCount > 0) {
				// 左边第一个
				barSprites.drawFrame(screenGraphics, 2, 17, 78, 0);
			} else {
				// 左边第二个
				barSprites.drawFrame(screenGraphics, 4, 25, 78, 1);
			}
			// 画中间的框框
			for (int i = 25; i < 150; i += 8) {
				barSprites.drawFrame(screenGraphics, 5, i, 78, 0);
			}
			// 画中间填充部分
			for (int i = 25; i < 25
					+ (124 * ((48 - progressCount + 1 << 7) / 48) >> 7); i++) {
				barSprites.drawFrame(screenGraphics, 3, i, 78, 0);
			}
			// 画最后一个
			if (50 - progressCount == 50) {
				barSprites.drawFrame(screenGraphics, 2, 158, 78, 1);
			} else {
				barSprites.drawFrame(screenGraphics, 4, 150, 78, 0);
			}

			textFont.setIndex(3);
			// 画属性字眼
			textFont.drawText(screenGraphics, textTable[0][212], 88, 68, 3);
			for (int i = 0; i <= 3; i++) {
				if (cursorIndex == i) {
					textFont.setIndex(8);
				} else {
					textFont.setIndex(7);
				}
				textFont.drawText(screenGraphics, textTable[0][213 + i], 88, 107 + 22 * i + 7 + 1, 3);
				textFont.setIndex(3);
				textFont.drawText(screenGraphics, textTable[0][58 + i], 11, 107 + 22 * i, 6);
			}
			// 在预览框内画图层
			screenGraphics.setClip(112, 13, 50, 43);
			drawGradientRect(screenGraphics, 112, 13, 49, 42, 16558413, 16768665, false);
			// The preview draws the back layer first, then the button sprite on top, both clipped
			// to the 50x43 frame.
			backLayer.setIndex(heldKeys);
			backLayer.drawFrame(screenGraphics, 0, 102, 55, 0);
			buttonSprites.setIndex(ammoCount);
			buttonSprites.drawFrame(screenGraphics, posXBackup, 102, 55, 0);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(112, 13, 49, 42);

			// 恢复画面size
			screenGraphics.setClip(0, 0, 176, 208);

			// 画数值
			if (cursorIndex == 0) {
				textFont.setIndex(8);
			} else {
				textFont.setIndex(7);
			}

			// The numbers are right-aligned at x 146 and the suffix text is left-aligned at the
			// same x.
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(attackStat).toString(), 146,
					107, 10);
			textFont.drawText(screenGraphics, textTable[3][25], 146, 107, 6);
			if (cursorIndex == 1) {
				textFont.setIndex(8);
			} else {
				textFont.setIndex(7);
			}

			textFont.drawText(screenGraphics, new StringBuffer().append("").append(agilityLevel).toString(), 146,
					129, 10);
			textFont.drawText(screenGraphics, textTable[3][25], 146, 129, 6);
			if (cursorIndex == 2) {
				textFont.setIndex(8);
			} else {
				textFont.setIndex(7);
			}
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(gestureCount).toString(), 146,
					151, 10);
			textFont.drawText(screenGraphics, textTable[3][25], 146, 151, 6);
			if (cursorIndex == 3) {
				textFont.setIndex(8);
			} else {
				textFont.setIndex(7);
			}
			textFont.drawText(screenGraphics, new StringBuffer().append("").append(comboCount2).toString(), 146,
					173, 10);
			textFont.drawText(screenGraphics, textTable[3][25], 146, 173, 6);

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 103, 44, 6);
			// The left cap frame shows whether the stat is zero. The right cap frame shows whether
			// it is 100.
			if (attackStat == 0)// 最左边的图片
			{
				barSprites.drawFrame(screenGraphics, 1, 69, 103, 0);
			} else {
				barSprites.drawFrame(screenGraphics, 0, 69, 103, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 104, 44, 5);
			fillRect(0xFF9900, 74, 104, 44 * (attackStat - 1) / 99, 5);
			if (attackStat == 100) {
				barSprites.drawFrame(screenGraphics, 0, 120, 103, 1);
			} else {
				barSprites.drawFrame(screenGraphics, 1, 120, 103, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 125, 44, 6);
			if (agilityLevel == 0)// 最左边的图片
			{
				barSprites.drawFrame(screenGraphics, 1, 69, 125, 0);
			} else {
				barSprites.drawFrame(screenGraphics, 0, 69, 125, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 126, 44, 5);
			fillRect(0xFF9900, 74, 126, 44 * (agilityLevel - 1) / 99,
					5);
			if (agilityLevel == 100) {
				barSprites.drawFrame(screenGraphics, 0, 120, 125, 1);
			} else {
				barSprites.drawFrame(screenGraphics, 1, 120, 125, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 147, 44, 6);
			if (gestureCount == 0)// 最左边的图片
			{
				barSprites.drawFrame(screenGraphics, 1, 69, 147, 0);
			} else {
				barSprites.drawFrame(screenGraphics, 0, 69, 147, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 148, 44, 5);
			fillRect(0xFF9900, 74, 148, 44 * (gestureCount - 1) / 99, 5);
			if (gestureCount == 100) {
				barSprites.drawFrame(screenGraphics, 0, 120, 147, 1);
			} else {
				barSprites.drawFrame(screenGraphics, 1, 120, 147, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 169, 44, 6);
			if (comboCount2 == 0)// 最左边的图片
			{
				barSprites.drawFrame(screenGraphics, 1, 69, 169, 0);
			} else {
				barSprites.drawFrame(screenGraphics, 0, 69, 169, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 170, 44, 5);
			fillRect(0xFF9900, 74, 170, 44 * (comboCount2 - 1) / 99, 5);
			if (comboCount2 == 100) {
				barSprites.drawFrame(screenGraphics, 0, 120, 169, 1);
			} else {
				barSprites.drawFrame(screenGraphics, 1, 120, 169, 1);
			}
			// 填写最下面soft
			drawHeader(screenGraphics, 0, 149);
			setCursor(95, 99);
		}

		// 如果点可减
		if ((cursorIndex == 0 && attackStat > 0) || (cursorIndex == 1 && agilityLevel > 0)
				|| (cursorIndex == 2 && gestureCount > 0) || (cursorIndex == 3 && comboCount2 > 0)) {
			// 画左边光标
			screenGraphics.setClip(59, 102 + 22 * cursorIndex, 9, 9);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawFrame(screenGraphics, 13, 65 - (frameCounter / 2) % 4, 106
					+ 22 * cursorIndex, 0);
		}
		// 如果点可加
		if ((cursorIndex == 0 && attackStat < 35) || (cursorIndex == 1 && agilityLevel < 35)
				|| (cursorIndex == 2 && gestureCount < 35) || (cursorIndex == 3 && comboCount2 < 35)) {
			// 画右边光标
			screenGraphics.setClip(121, 102 + 22 * cursorIndex, 8, 9);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawFrame(screenGraphics, 14, 123 + (frameCounter / 2) % 4, 106
					+ 22 * cursorIndex, 0);
		}

		// 恢复画面size
		screenGraphics.setClip(0, 0, 176, 208);
	}

}
