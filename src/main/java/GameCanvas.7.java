import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布
 * 负责场景切换、资源加载与按键输入
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** 游戏主线程 */
	private static Thread gameThread;

	public static final int[] palette = {0xF00, 0xB00, 0xC00, 0xFFFFFF80, 0x680, 0xFFFFF300, 0xFFFFFE80, 0xC80, 0};
	private static int[] indexSequence = {0, 1, 1, 0, 2, 0};

	private static int[][] statTable = {
			{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
			{62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93},
			{64, 171, 90, 57, 89}, {66, 172, 90, 59, 90}
	};

	static final byte[] packedData;
	private static int[][] frameRects;
	private static int[] levelList;
	private static int[] columnIndex;
	static final int[] barWidths;
	static final int[] angleTable;
	private static int[][][] frameData2;
	static final int[][] animTable;
	static final int[][] bonusTable;
	private static int[][] carSpecs;
	static final int[] deltaTableA;
	/** 当前场景 ID */
	static int screenState;
	private static int menuId;
	static int menuState;
	private static int pendingAction;
	private static boolean menuActive;
	static boolean levelEnd;
	/** 右软键提示文字索引 */
	private static int frameCounter2;
	/** 左软键提示文字索引 */
	private static int hintLeftIndex;
	private static long randomSeed;
	/** 重绘标志 */
	private static boolean needsRedraw;
	static int cursorIndex;
	private static int optionIndex;
	private static boolean isLocked;

	/** 主字体 */
	private static BitmapFont textFont;
	private static BitmapFont backgroundImage2;
	private static BitmapFont doorSprite;
	private static BitmapFont buttonSprite2;
	private static BitmapFont characterSprites;
	private static Image backBuffer;
	private static int[] actorOrder;
	static int frameCounter;
	private static boolean dialogOpen;

	static int gameMode;

	private static int progressCount;
	private static int currentIndex;
	private static boolean confirmed;
	private static boolean cancelled;
	static int currentLevel;

	static int levelNumber, levelIndex;
	private static int currentSlot, posXBackup, ammoCount, heldKeys, bossTicks;

	private static int keyBuffer, attackStat, comboCount2, gestureCount;

	private static int agilityLevel;
	private static String playerName, subtitleText;
	static int cameraX, bootsSlot, cameraZ;
	private static int savedCameraX, armorIndex, accessoryIndex;

	static int cutsceneStep;
	private static int bonusLevel;
	private static boolean dialogOpen2;
	private static int cellSize, cellOffsetX, cellOffsetY, clearedD, clearedE;

	private static int eventType, baseOffset, pauseTimer;
	private static int dialogMode;

	private static boolean facingLeft;

	private static boolean animLoop;
	private static int animSpeed;

	private static boolean flagA, autoServe, flagC, flagD, flagE;
	private static boolean[] keyFlags;
	private static String currentMessage;

	private static Graphics screenGraphics;
	private static boolean debugMode;
	static int keyState;
	static int debugY;
	private static int keysReleasedMask, droppedFrames, lastKeyCode;

	private static int minFrameTime, averageFrameTime;
	private static int[] randomSeeds;
	private static byte[][] compressedData;
	private static InputStream resourceStream;

	/** 文本表 */
	static String[][] textTable;
	static int currentStage, difficulty;
	private static boolean introDone2;
	static boolean inRound;
	private static boolean musicLoaded;
	static boolean gameStarted;

	private static boolean isPlaying, exitFlag;

	private static int inputCursor, inputLength;
	private static long keyLastTime;
	private static char[] firstCodeChars;
	private static int cursorPos, firstKeyIndex, charIndex;
	private static char[] keyBufferChars;
	private static int keyMapIndex, keyMapCount, keyMapOffset, keyMapShift;

	private static int anchorX, anchorY, currentX, currentY, keyMapPrev;
	private static boolean inMove;

	/**
	 * 切换游戏场景
	 * @param n 目标场景 ID
	 */
	private static void changeState(int n) {
		// Each case prepares the target scene; most fall through to the common store of
		// screenState and redraw flags at the end.
		switch (n) {
			case 2:
				doorSprite = loadSprite("/d1", false, 0, true);
				randomSeed = System.currentTimeMillis();
				setCursor(-1, -1);
				break;
			case 3:
			case 55:
				setCursor(98, -1);
				optionIndex = 1;
				break;
			case 4:
				if (musicLoaded) playTrack(0);
				setCursor(-1, -1);
				cursorIndex = 0;
				break;
			case 5:
				setCursor(-1, -1);
				break;
			case 8:
				isPlaying = true;
				exitFlag = false;
				updateLabels();
				cursorIndex = 0;
				pendingAction = 0;
				optionIndex = 1;
				gameMode = -1;
				backgroundImage2.setFrame(1);
				textFont.setFrame(3);
				if (screenState != 4 && musicLoaded) playTrack(0);
				setCursor(98, -1);
				menuId = 0;
				break;
			case 11:
				setCursor(76, -1);
				dialogOpen = false;
				resetGame2();
				break;
			case 13: {
				currentStage = 0;
				if (gameMode == 1 && (cutsceneStep == 12 || cutsceneStep == 13)) {
					setCursor(95, -1);
					break;
				}
				// When confirmed outside mode 1 the value 4 is used, so the right hint is shown
				// whenever bonusLevel would be negative.
				int v = confirmed && gameMode != 1 ? 4 : bonusLevel;
				if (v >= 0) setCursor(98, 99);
				else setCursor(-1, 99);
				break;
			}
			case 14:
				introDone2 = false;
				resetScene();
				break;
			case 15:
				if (levelIndex != -1) {
					if (levelIndex == 0 && !confirmed) {
						currentIndex = levelList[currentSlot << 1];
						setScreen(11);
					} else if (cancelled) {
						eventType = columnIndex[levelIndex];
						currentIndex = levelList[currentSlot << 1];
						setScreen(24);
					} else {
						currentIndex = levelList[currentSlot << 1];
						setScreen(21);
					}
					// After redirecting with setScreen, the state stored here is 5 rather than 15.
					n = 5;
				} else if (screenState == 8) {
					cursorIndex = 0;
					currentLevel = 0;
					setCursor(98, 99);
				} else {
					cursorIndex = currentLevel;
					setCursor(98, 99);
				}
				break;
			case 16:
				setCursor(101, 99);
				frameCounter = 0;
				break;
			case 17:
				playerName = "";
				subtitleText = "";
				lastKeyCode = 0;
				inputCursor = inputLength = 0;
				cursorPos = keyMapOffset = -1;
				firstKeyIndex = charIndex = keyMapIndex = keyMapCount = 0;
				for (int i = 0; i < 10; i++) firstCodeChars[i] = ' ';
				for (int i = 0; i < 10; i++) keyBufferChars[i] = ' ';
				progressCount = attackStat = agilityLevel = gestureCount = comboCount2 = cursorIndex = 0;
				needsRedraw = true;
				setCursor(-1, 99);
				keyLastTime = System.currentTimeMillis();
				break;
			case 18:
				setCursor(98, 99);
				cursorIndex = 0;
				flagA = autoServe = flagC = flagD = flagE = false;
				keyFlags = new boolean[8];
				actorOrder = new int[4];
				levelNumber = 1;
				break;
			case 19:
				setCursor(95, -1);
				break;
			case 22:
				if (animLoop && animSpeed == 0) setCursor(76, 99);
				else setCursor(76, -1);
				if (screenState != 23 && screenState != 26 && screenState != 25 && musicLoaded) {
					switch (currentIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				break;
			case 23:
				switch (dialogMode) {
					case 0:
						cursorIndex = 0;
						setCursor(94, 93);
						if (facingLeft) {
							facingLeft = false;
							savedCameraX = cameraX;
							armorIndex = bootsSlot;
							accessoryIndex = cameraZ;
						}
						break;
					case 1:
						switch (pendingAction) {
							case 0: cursorIndex = 1; setCursor(98, 99); break;
							case 1: cursorIndex = 0; setCursor(-1, 99); break;
							case 2: cursorIndex = 0; baseOffset = 0; setCursor(-1, 99); break;
						}
						break;
					case 2:
						cursorIndex = 2;
						if (facingLeft) {
							facingLeft = false;
							cellSize = posXBackup;
							cellOffsetX = ammoCount;
							cellOffsetY = bossTicks;
							clearedD = keyBuffer;
							clearedE = heldKeys;
						}
						setCursor(94, 93);
						break;
					case 3:
						pauseTimer = 0;
						setCursor(-1, -1);
						break;
					case 4:
						animLoop = false;
						menuActive = false;
						break;
				}
				if (menuActive && musicLoaded) {
					switch (currentIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				break;
			case 24:
				setCursor(95, -1);
				break;
			case 25:
				setCursor(91, 92);
				buildLevelTitle();
				break;
			case 26:
				if (menuActive && musicLoaded) {
					switch (currentIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				if (facingLeft) {
					facingLeft = false;
					cursorIndex = 0;
					menuState = 0;
					setCursor(98, 99);
				}
				break;
			case 28:
				cursorIndex = 0;
				setCursor(98, 99);
				break;
			case 36:
				switch (pendingAction) {
					// These branches store the state and return early, skipping the common tail
					// which would otherwise repeat the same assignments.
					case 0:
						cursorIndex = 1;
						setCursor(98, 99);
						screenState = n;
						debugMode = true;
						needsRedraw = true;
						return;
					case 1:
						cursorIndex = 0;
						setCursor(-1, 99);
						screenState = n;
						debugMode = true;
						needsRedraw = true;
						return;
					case 2:
						cursorIndex = 0;
						baseOffset = 0;
						setCursor(-1, 99);
						screenState = n;
						debugMode = true;
						needsRedraw = true;
						return;
				}
				break;
			case 37: {
				frameCounter = 0;
				// The text template must contain "X.X.X"; it is replaced with the MIDlet-Version
				// attribute, and a missing marker makes substring throw.
				int i = textTable[3][29].indexOf("X.X.X");
				currentMessage = new StringBuffer()
					.append(textTable[3][29].substring(0, i)).append("")
					.append(((MIDlet) GloftBVB.midlet).getAppProperty("MIDlet-Version")).append(" ")
					.append(textTable[3][29].substring(i + 5))
					.append(textTable[3][30]).toString();
				setCursor(-1, 99);
				break;
			}
			case 44:
				keyMapPrev = 0;
				frameCounter = 0;
				if (gameMode == 1) keyMapPrev = levelList[currentSlot << 1];
				// Positions are kept in fixed point with 7 fractional bits, so a rect x of 40
				// becomes 5120.
				anchorX = frameRects[keyMapPrev][0] << 7;
				anchorY = frameRects[keyMapPrev][1] << 7;
				currentX = anchorX;
				currentY = anchorY;
				keyMapShift = 88 - (anchorX >> 7);
				inMove = false;
				if (gameMode == 0) setCursor(98, 99);
				else setCursor(-1, -1);
				break;
			case 45:
				stopTrack();
				stopLoop();
				cursorIndex = pendingAction = 0;
				setCursor(98, 99);
				dialogOpen = true;
				levelEnd = true;
				optionIndex = 1;
				// Remembers the scene to return to, but not when re-entering this same scene,
				// which would lose the original.
				if (screenState != 45) menuId = screenState;
				if (screenState == 14 && currentStage == 1 && !inRound) introDone2 = true;
				break;
			case 46: {
				if (screenState == 8) releaseMenuAssets();
				else releaseHudAssets();
				lastKeyCode = 0;
				String tmp = textTable[0][9];
				stopTrack();
				stopLoop();
				gameStarted = true;
				if (AppConfig.saveEnabled) {
					try {
						RecordStore rs = RecordStore.openRecordStore(AppConfig.storeName, true);
						// Creates the store with one zero byte when empty so later code can rely
						// on a first record existing; store errors are ignored.
						if (rs.getNumRecords() == 0) {
							byte[] data = new byte[1];
							data[0] = 0;
							rs.addRecord(data, 0, 1);
						}
						rs.closeRecordStore();
					} catch (Exception e) {}
					AppConfig.saveSlot = 0;
				}
				AppConfig.heroName = tmp;
				AppConfig.selectedSlot = -1;
				AppConfig.coins = 0;
				AppConfig.gameTime = 0;
				AppConfig.defaultItem = AppConfig.itemIds[0];
				AppConfig.lives = 0;
				AppConfig.score = 0;
				AppConfig.stage = 0;
				AppConfig.slots = new int[10];
				setCursor(-1, -1);
				break;
			}
			case 48:
				setCursor(98, -1);
				optionIndex = 1;
				break;
			case 49:
				setCursor(98, 99);
				difficulty = 0;
				break;
		}
		screenState = n;
		debugMode = true;
		needsRedraw = true;
	}

	/**
	 * 按键释放
	 */
	protected final void keyReleased(int i) {
		int m = keyToMask(i);
		// A release of a key still held in debugY is also recorded in droppedFrames so a press and
		// release within one frame is not lost.
		if ((debugY & m) != 0) droppedFrames |= m;
		keysReleasedMask |= m;
	}

	/**
	 * 按键按下
	 */
	protected final void keyPressed(int keyCode) {
		int m = keyToMask(keyCode);
		// A key already held is not added again, so auto-repeat presses do not retrigger keyState.
		if ((debugY & m) == 0) {
			keyState |= m;
			debugY |= m;
		}
		// Raw key codes are kept only while text entry is active in scene 17 or in scene 46.
		if (screenState == 17 && menuState == 0 && (cursorIndex == 0 || cursorIndex == 1) || screenState == 46) {
			lastKeyCode = keyCode;
		}
	}

	/**
	 * 重置按键状态
	 */
	public static void resetKeys() {
		keyState = 0;
		debugY = 0;
		keysReleasedMask = 0;
		droppedFrames = 0;
	}

	/**
	 * 键码转按键掩码
	 */
	private static int keyToMask(int i) {
		// Each key maps to its own bit: digits 0-9 use bits 0-9, directional and soft keys bits
		// 10-16, star and pound bits 18 and 19; unknown codes give 0 and are ignored.
		if (i == -10) return 0;
		switch (i) {
			case -7: case 22: return 65536;
			case -6: case 21: return 32768;
			case -5: return 16384;
			case -4: return 8192;
			case -3: return 4096;
			case -2: return 2048;
			case -1: return 1024;
			case 35: return 524288;
			case 42: return 262144;
			case 48: return 1;
			case 49: return 2;
			case 50: return 4;
			case 51: return 8;
			case 52: return 16;
			case 53: return 32;
			case 54: return 64;
			case 55: return 128;
			case 56: return 256;
			case 57: return 512;
			default: return 0;
		}
	}

	/**
	 * 设置左右软键提示索引
	 */
	private static void setCursor(int left, int right) {
		// Redraw is requested only when a hint actually changes, avoiding a repaint each frame.
		if (hintLeftIndex != left || frameCounter2 != right) needsRedraw = true;
		hintLeftIndex = left;
		frameCounter2 = right;
	}

	/**
	 * 绘制提示文字
	 */
	private static void drawHints() {
		// An index of -1 or 0 hides that hint.
		if (hintLeftIndex > 0 || frameCounter2 > 0) {
			textFont.setFrame(8);
			if (hintLeftIndex > 0)
				textFont.drawText(screenGraphics, textTable[0][hintLeftIndex ], 2, 206, 36);
			if (frameCounter2 > 0)
				textFont.drawText(screenGraphics, textTable[0][frameCounter2], 174, 206, 40);
		}
	}

	/**
	 * 从 JAR 加载资源
	 */
	private static void loadResource(String name, boolean keepCache) {
		closeResource();
		try {
			resourceStream = GloftBVB.midlet.getClass().getResourceAsStream(name);
			int i;
			// The pack header is a 16-bit little-endian entry count, then that many 32-bit
			// little-endian offsets; entry i spans offsets[i] to offsets[i+1], so only count-1
			// entries are readable.
			randomSeeds = new int[minFrameTime = minFrameTime = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8)];
			for (i = 0; i < minFrameTime; i++) {
				randomSeeds[i] = resourceStream.read() & 0xFF;
				randomSeeds[i] += (resourceStream.read() & 0xFF) << 8;
				randomSeeds[i] += (resourceStream.read() & 0xFF) << 16;
				randomSeeds[i] += (resourceStream.read() & 0xFF) << 24;
			}
			if (keepCache) {
				// With keepCache every entry is read into memory at once and the stream is closed;
				// entries of zero length stay null.
				compressedData = new byte[minFrameTime][];
				for (i = 0; i < minFrameTime - 1; i++) {
					int size;
					if ((size = randomSeeds[i + 1] - randomSeeds[i]) > 0) {
						compressedData[i] = new byte[size];
						resourceStream.read(compressedData[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
				System.gc();
			} else averageFrameTime = 0;
		} catch (Exception e) {}
		System.gc();
	}

	/**
	 * 关闭资源流
	 */
	private static void closeResource() {
		// Also clears the offset table and cache, so readResource returns null until the next
		// loadResource.
		if (resourceStream != null)
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {}
		randomSeeds = null;
		compressedData = null;
		minFrameTime = 0;
		System.gc();
	}

	/**
	 * 读取 JAR 内指定资源数据
	 */
	private static byte[] readResource(int index, byte[] dst) {
		byte[] ret = null;
		// Valid indices are 0 to minFrameTime-2 because each entry's size is taken from the
		// following offset.
		if (index >= 0 && index < minFrameTime - 1) {
			int size;
			if ((size = randomSeeds[index + 1] - randomSeeds[index]) == 0) return null;
			if (compressedData == null) {
				try {
					// Streaming mode cannot return an entry already passed; asking for a lower
					// index than last read yields null.
					if (index < averageFrameTime) return null;
					int j;
					// Skips the bytes between the last entry read and the requested one, then
					// advances the read position past this entry.
					if ((j = randomSeeds[index] - randomSeeds[averageFrameTime]) > 0)
						for (int k = 0; k < j; k++) resourceStream.read();
					ret = new byte[size];
					resourceStream.read(ret);
					averageFrameTime = index + 1;
				} catch (Exception e) {}
				System.gc();
				return ret;
			}
			return compressedData[index];
		}
		return null;
	}

	/**
	 * 从资源包载入精灵数据
	 */
	private static BitmapFont loadSprite(String resName, boolean keepCache, int index, boolean init) {
		if (resName != null) loadResource(resName, keepCache);
		byte[] data = readResource(index, null);
		// With init the pack is closed after this single read; otherwise the cached copy of this
		// entry is dropped so the parsed sprite is its only holder.
		if (init) closeResource();
		else if (index >= 0 && index < minFrameTime - 1 && compressedData != null)
			compressedData[index] = null;
		BitmapFont sprite = new BitmapFont();
		int offset = 0, i;
		try {
			System.gc();
			// 跳过 2 字节文件头和 4 字节标志位
			offset += 6;
			sprite.flags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
			sprite.frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			if (sprite.frameCount > 0) {
				sprite.frameStarts = new byte[sprite.frameCount];
				sprite.frameLengths = new byte[sprite.frameCount];
				for (i = 0; i < sprite.frameCount; i++) {
					sprite.frameStarts[i] = data[offset++];
					sprite.frameLengths[i] = data[offset++];
				}
			}
			int boneCount, j;
			if ((boneCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.partIds = new byte[boneCount];
				sprite.partX = new short[boneCount];
				sprite.partY = new short[boneCount];
				sprite.partFlags = new byte[boneCount];
				for (j = 0; j < boneCount; j++) {
					sprite.partIds[j] = data[offset++];
					// Flag 0x400 selects 16-bit part coordinates; without it each coordinate is
					// one signed byte.
					if ((sprite.flags & 0x400) != 0) {
						sprite.partX[j] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
						sprite.partY[j] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
					} else {
						sprite.partX[j] = data[offset++];
						sprite.partY[j] = data[offset++];
					}
					sprite.partFlags[j] = data[offset++];
				}
			}
			int modCount, p;
			if ((modCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.frameIds = new byte[modCount];
				sprite.frameDelays = new short[modCount];
				for (p = 0; p < modCount; p++) {
					sprite.frameIds[p] = data[offset++];
					// One padding byte follows each frame id before its 16-bit delay.
					offset++;
					sprite.frameDelays[p] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
				// Four more bytes per entry follow the delays and are skipped without being
				// stored.
				offset += modCount << 2;
			}
			int hitCount, q;
			if ((hitCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.boxX = new byte[hitCount];
				sprite.boxY = new byte[hitCount];
				sprite.boxW = new byte[hitCount];
				sprite.boxH = new byte[hitCount];
				sprite.boxFlags = new byte[hitCount];
				for (q = 0; q < hitCount; q++) {
					sprite.boxX[q] = data[offset++];
					sprite.boxY[q] = data[offset++];
					sprite.boxW[q] = data[offset++];
					sprite.boxH[q] = data[offset++];
					sprite.boxFlags[q] = data[offset++];
				}
			}
			int extCount, r;
			if ((extCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.pointIds = new byte[extCount];
				sprite.pointValues = new short[extCount];
				for (r = 0; r < extCount; r++) {
					sprite.pointIds[r] = data[offset++];
					offset++;
					sprite.pointValues[r] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
			}
			// Palettes and pixel data are present only when flag 0x1000000 is set; without it the
			// sprite has geometry but no image data.
			if ((sprite.flags & 0x1000000) != 0) {
				short s = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				sprite.paletteCount = data[offset++] & 0xFF;
				sprite.paletteSize = data[offset++] & 0xFF;
				// A stored palette size of 0 means 256 entries, since a byte cannot hold 256.
				if (sprite.paletteSize == 0) sprite.paletteSize = 256;
				sprite.palettes = new short[16][];
				int n, temp;
				for (n = 0; n < sprite.paletteCount; n++) {
					sprite.palettes[n] = new short[sprite.paletteSize];
					// Two palette encodings are accepted; any other tag value leaves each palette
					// array allocated but zero-filled.
					if (s == -30584) {
						for (int m = 0; m < sprite.paletteSize; m++) {
							// Keeps the high nibble of each of four bytes, packing them into one
							// 16-bit 4444 colour with the last byte's nibble on top.
							temp = ((data[offset++] & 0xF0) >> 4) + (data[offset++] & 0xF0) + ((data[offset++] & 0xF0) << 4) + ((data[offset++] & 0xF0) << 8);
							// An alpha nibble other than 0xF marks the sprite as having non-opaque
							// colours.
							if ((temp & 0xF000) != 61440)
								sprite.hasInvalidPixels = true;
							sprite.palettes[n][m] = (short) (temp & 0xFFFF);
						}
					} else if (s == 17476) {
						for (int m = 0; m < sprite.paletteSize; m++) {
							temp = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
							if ((temp & 0xF000) != 61440)
								sprite.hasInvalidPixels = true;
							sprite.palettes[n][m] = (short) (temp & 0xFFFF);
						}
					}
				}
				sprite.pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				if (sprite.pixelFormat == 25840) {
					// Computes the bit width of a colour index: for paletteSize 16, col 15 shifts
					// four times, giving maskShift 4 and maskValue 15.
					int col = sprite.paletteSize - 1;
					sprite.maskValue = 1;
					sprite.maskShift = 0;
					while (col != 0) {
						col >>= 1;
						sprite.maskValue <<= 1;
						sprite.maskShift++;
					}
					sprite.maskValue--;
				}
				// First pass walks the length-prefixed frame blocks from a separate pointer only
				// to size the buffer and record each frame's start; the second pass copies the
				// bytes.
				int doff = 0, mPtr = offset, len;
				if (sprite.frameCount > 0) {
					sprite.dataOffsets = new int[sprite.frameCount];
					for (i = 0; i < sprite.frameCount; i++) {
						len = (data[mPtr++] & 0xFF) + ((data[mPtr++] & 0xFF) << 8);
						sprite.dataOffsets[i] = doff;
						mPtr += len;
						doff += len;
					}
					sprite.pixelData = new byte[doff];
					for (i = 0; i < sprite.frameCount; i++) {
						len = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
						System.arraycopy(data, offset, sprite.pixelData, sprite.dataOffsets[i], len);
						offset += len;
					}
				}
			}
			System.gc();
		} catch (Exception e) {
			// Any parse failure, including a null entry from readResource, is logged and a partly
			// filled sprite is still returned.
			System.out.println(new StringBuffer().append(e).append(" ASprite.Load()").toString());
		}
		return sprite;
	}

}
