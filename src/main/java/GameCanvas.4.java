import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Eight rows of five values each. Anything that indexes this table must keep the row index
	 * within 0..7.
	 */
	private static int statTable[][] = { { 63, 172, 87, 58, 88 }, { 61, 170, 88, 57, 87 }, { 63, 168, 89, 61, 92 },
			{ 62, 170, 88, 58, 87 }, { 59, 167, 86, 57, 86 }, { 65, 169, 91, 62, 93 }, { 64, 171, 90, 57, 89 },
			{ 66, 172, 90, 59, 90 } };
	static final byte biPressed[];
	static final int vHitPoints[];
	static final int dataTable[][];
	static int screenState;
	private static BitmapFont highlightSprite;
	private static BitmapFont characterSprites;
	private static BitmapFont backdrop;
	private static BitmapFont cursorSprite;
	private static short animationData[];
	private static Actor activeActor;
	private static int cameraTarget;
	private static int blinkTimer;
	private static boolean queueEmpty;
	private static int fadeStep;
	static int scrollX;
	private static int scrollY;
	static boolean hasPuck;
	private static int spawnDelay;
	private static int respawnTimer;
	static int comboCount3;
	private static int[] comboScores;
	private static int actorStates[];
	private static boolean confirmed;
	private static boolean characterUnlocked[];
	private static int borderLight;
	private static int borderDark;
	private static Graphics screenGraphics;
	private static boolean hidden;

	// Draws the background pixels, or the striped wipe while a transition runs.
	private static void drawTransition() {
		if (!hasPuck) {
			screenGraphics.setClip(0, 18, 176, 190);
			// The last argument, 4444, is the DirectGraphics 16-bit ARGB 4444 pixel format. The
			// scan length of 410 must match the row width of animationData.
			DirectUtils.getDirectGraphics(screenGraphics).drawPixels(animationData, false, 0, 410, scrollX, scrollY + 18,
					410, 190, 0, 4444);
		} else {
			// The wipe is a small state machine. State 0 clears the screen to white and allocates
			// the stripe colours. State 1 animates the stripes. State 2 clears the screen again
			// and turns the wipe off, which hands drawing back to the background branch.
			switch (comboCount3) {
			case 0:
				spawnDelay = 0;
				respawnTimer = 0;
				comboCount3 = 1;
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, 176, 208);
				comboScores = new int[52];
				break;

			case 1:
				// New colours are picked only when respawnTimer has wrapped to 0, so each set of
				// colours stays on screen for three counted frames.
				if (respawnTimer == 0) {
					for (int i = 0; i < 52; i++) {
						int shade = randomRange(0, 100);
						
						// red is at most 160, so only green and blue need clamping. For example,
						// shade 50 gives 110, 250 and 270, and blue is clamped to 255.
						int red = shade + 60;
						int green = shade + 200;
						int blue = shade + 220;
						
						if (green > 255) {
							green = 255;
						}
						if (blue > 255) {
							blue = 255;
						}
						comboScores[i] = (red << 16) + (green << 8) + blue;
					}

				}
				// 52 bands of 4 pixels cover the full 208-pixel height. For example, row 0 ends at
				// 4 and row 51 ends at 208.
				for (int row = 0; row < 52; row++) {
					int bottom = row + 1 << 2;
					screenGraphics.setColor(comboScores[row]);
					screenGraphics.fillRect(0, bottom - 4, 176, bottom);
				}

				// While screenState is 45, the timer does not advance, so the wipe holds its
				// current colours until that state ends.
				if (screenState != 45) {
					respawnTimer++;
				}
				if (respawnTimer == 3) {
					// spawnDelay is tested before it is incremented. The wipe therefore leaves for
					// state 2 on the cycle where spawnDelay is 7, which is the eighth colour
					// change.
					if (spawnDelay > 6) {
						comboCount3 = 2;
					}
					spawnDelay++;
					respawnTimer = 0;
				}
				break;

			case 2:
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, 176, 208);
				hasPuck = false;
				spawnDelay = 0;
				comboCount3 = 0;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Fills the rectangle one horizontal line at a time. The colour runs from startColor at the
	 * top edge to endColor at the middle row, then back toward startColor at the bottom. For
	 * example, with h = 20 the middle is 10: row 5 is halfway between the two colours, row 10 is
	 * endColor, and row 15 is halfway again.
	 */
	private static void drawGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean border) {

		int rD = startColor >> 16;
		int gD = startColor >> 8 & 0xff;
		int bD = startColor & 0xff;
		int rF = endColor >> 16;
		int gF = endColor >> 8 & 0xff;
		int bF = endColor & 0xff;
		// The size is clipped to the 176x208 screen before the rows are computed, so the colour
		// ramp stretches over the visible height only.
		if (y + h > 208) {
			h = 208 - y;
		}
		if (x + w > 176) {
			w = 176 - x;
		}
		int tR = rF - rD;
		int tG = gF - gD;
		int tB = bF - bD;
		int currentR = rD;
		int currentG = gD;
		int currentB = bD;
		int rC = 0;
		int gC = 0;
		int bC = 0;
		for (int i = 0; i < h; i++) {
			// Calculate the current line's color
			if (i < h / 2) {
				rC = i;
				gC = i;
				bC = i;
			} else if (i == h / 2) {
				currentR = rF;
				currentG = gF;
				currentB = bF;
				rC = 0;
				gC = 0;
				bC = 0;
			} else {
				// In this half the step count is negative, so the colour moves from endColor back
				// toward startColor.
				rC = h / 2 - i;
				gC = h / 2 - i;
				bC = h / 2 - i;
			}
			// When h is below 2, h / 2 is 0. The divisor falls back to 1 so the division cannot
			// throw.
			int red = currentR + tR * rC / (h / 2 <= 0 ? 1 : h / 2);
			int green = currentG + tG * gC / (h / 2 <= 0 ? 1 : h / 2);
			int blue = currentB + tB * bC / (h / 2 <= 0 ? 1 : h / 2);

			if (red < 0) {
				red = 0;
			}
			if (green < 0) {
				green = 0;
			}
			if (blue < 0) {
				blue = 0;
			}
			if (red > 255) {
				red = 255;
			}
			if (green > 255) {
				green = 255;
			}
			if (blue > 255) {
				blue = 255;
			}
			// Set the draw color and draw the line
			g.setColor(red, green, blue);
			// Other drawing code can reuse the first and last row colours as matching light and
			// dark edge colours.
			if (i == 0) {
				borderLight = g.getColor();
			}
			if (i + 1 == h) {
				borderDark = g.getColor();
			}
			g.drawLine(x, y + i, x + w, y + i);
		}
		if (border) {
			g.setColor(0xffffff);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
		}
	}

	/**
	 * Draws a tapered cap upward from the line (x, y)-(x2, y2). Rows 1 and 2 are nearly full
	 * width, and rows 3 to 5 narrow by one pixel per row. lineShape 0 tapers the left end, 1
	 * tapers the right end, and 2 tapers both ends. With outline set, the tapered ends and the top
	 * row are drawn in white.
	 */
	private static void drawLineAbove(int x, int y, int x2, int y2, int color, int lineShape, boolean outline) {
		if (lineShape < 0 && lineShape > 2) {
			return;
		}
		boolean flag = false;
		boolean flag2 = false;
		boolean flag3 = false;
		int lineSize = 1;
		screenGraphics.setColor(color);
		if (lineShape == 0) {
			flag = true;
		} else if (lineShape == 1) {
			flag2 = true;
		} else if (lineShape == 2) {
			flag3 = true;
		}
		for (int lineHeight = 1; lineHeight <= 2; lineHeight++) {
			screenGraphics.setColor(color);
			if (flag3) {
				screenGraphics.drawLine(x + 1, y - lineHeight, x2 - 1, y2 - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y - lineHeight, x + 1, y - lineHeight);
					screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x2 - 1, y2 - lineHeight);
				}
			} else if (flag) {
				screenGraphics.drawLine(x + 1, y - lineHeight, x2, y2 - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y - lineHeight, x + 1, y - lineHeight);
				}
			} else if (flag2) {
				screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x, y - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x2 - 1, y2 - lineHeight);
				}
			}
		}

		for (int lineHeight = 3; lineHeight <= 5; lineHeight++) {
			screenGraphics.setColor(color);
			lineSize++;
			if (flag3) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x + lineSize, y - lineHeight, x2 - lineSize, y2 - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y - lineHeight, x + lineSize, y - lineHeight);
						screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x + lineSize + 1, y - lineHeight);
						screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x2 - lineSize, y2 - lineHeight);
						screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x2 - lineSize - 1, y2 - lineHeight);
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x2 - lineSize - 1, y2 - lineHeight);
				}
			} else if (flag) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x + lineSize, y - lineHeight, x2, y2 - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y - lineHeight, x + lineSize, y - lineHeight);
						if (lineHeight == 4) {
							screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x + lineSize + 1, y - lineHeight);
						}
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x2, y2 - lineHeight);
				}
			} else if (flag2) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x, y - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x2 - lineSize, y2 - lineHeight);
						if (lineHeight == 4) {
							screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x2 - lineSize - 1,
									y2 - lineHeight);
						}
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x, y - lineHeight);
				}
			}
		}
	}

	/**
	 * This is the downward mirror of drawLineAbove. It covers rows 0 to 4 below the line and uses
	 * the same lineShape meanings.
	 */
	private static void drawLineBelow(int x, int y, int x2, int y2, int color, int lineShape, boolean border) {
		if (lineShape < 0 && lineShape > 2) {
			return;
		}
		boolean flag = false;
		boolean flag2 = false;
		boolean flag3 = false;
		int lineSize = 1;
		screenGraphics.setColor(color);
		if (lineShape == 0) {
			flag = true;
		} else if (lineShape == 1) {
			flag2 = true;
		} else if (lineShape == 2) {
			flag3 = true;
		}
		for (int lineHeight = 0; lineHeight < 2; lineHeight++) {
			screenGraphics.setColor(color);
			if (flag3) {
				screenGraphics.drawLine(x + 1, y + lineHeight, x2 - 1, y2 + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y + lineHeight, x + 1, y + lineHeight);
					screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x2 - 1, y2 + lineHeight);
				}
			} else if (flag) {
				screenGraphics.drawLine(x + 1, y + lineHeight, x2, y2 + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y + lineHeight, x + 1, y + lineHeight);
				}
			} else if (flag2) {
				screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x, y + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x2 - 1, y2 + lineHeight);
				}
			}
		}

		for (int lineHeight = 2; lineHeight < 5; lineHeight++) {
			lineSize++;
			screenGraphics.setColor(color);
			if (flag3) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x + lineSize, y + lineHeight, x2 - lineSize, y2 + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y + lineHeight, x + lineSize, y + lineHeight);
						screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x + lineSize + 1, y + lineHeight);
						screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x2 - lineSize, y2 + lineHeight);
						screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x2 - lineSize - 1, y2 + lineHeight);
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x2 - lineSize - 1, y2 + lineHeight);
				}
			} else if (flag) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x + lineSize, y + lineHeight, x2, y2 + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y + lineHeight, x + lineSize, y + lineHeight);
						if (lineHeight == 3) {
							screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x + lineSize + 1, y + lineHeight);
						}
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x2, y2 + lineHeight);
				}
			} else if (flag2) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x, y + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x2 - lineSize, y2 + lineHeight);
						if (lineHeight == 3) {
							screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x2 - lineSize - 1,
									y2 + lineHeight);
						}
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x, y + lineHeight);
				}
			}
		}

	}

	/**
	 * Only every second row is drawn, so the locked slot behind the stripes stays partly visible.
	 */
	private static void drawStripedRect(int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		screenGraphics.setColor(0xa9aaa4);
		for (int line = y; line < y2; line += 2) {
			screenGraphics.drawLine(x, line, x2, line);
		}

	}

	/**
	 * Draws the same gradient twice, each time through a 7-pixel-high clip window centred on one
	 * marker. The gradient appears only behind the two cursor frames, 13 and 14. The first window
	 * is widened to the left by decrement. The clip is reset to the full screen afterwards.
	 */
	private static void drawPairWithClip(Graphics g, int squareX, int square2X, int squareY, int x, int y, int w,
			int h, int color1, int color2, int decrement, boolean square1Flipped, boolean square2Flipped) {

		int clipSquare1X = squareX - 3 - decrement;
		int clipSquare2X = square2X - 3;
		int clipSquareY = squareY - 3;
		g.setClip(clipSquare1X, clipSquareY, 7 + decrement, 7);
		drawGradientRect(g, x, y, w, h, color1, color2, false);
		cursorSprite.drawFrame(g, 13, squareX, squareY, 0);
		g.setClip(clipSquare2X, clipSquareY, 7 + decrement, 7);
		drawGradientRect(g, x, y, w, h, color1, color2, false);
		cursorSprite.drawFrame(g, 14, square2X, squareY, 0);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * The box is always 22 pixels square with a two-pixel border, whatever w and h are passed.
	 */
	private static void drawFrameBox(Graphics g, int heroX, int heroY, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(heroX, heroY, 21, 21);
		g.drawRect(heroX + 1, heroY + 1, 19, 19);
	}

	/**
	 * Eight face frames, 16 to 23, are placed 20 pixels apart starting at x = 9. Which slots get
	 * the stripes and lock depends on screenState. In state 18, and in states 36 and 23, the lock
	 * follows characterUnlocked. In state 17 it covers slots 4 and up until confirmed or hidden is
	 * set.
	 */
	private static void drawSlotRow(Graphics g, int y, int scrollY, int slot, int hero) {
		int amountToRepeat = -1;

		for (int charIndex = 0; charIndex < 8; charIndex++) {
			if (16 + charIndex > 23) {
				amountToRepeat++;
			}

			// draws the face panel

			characterSprites.drawFrame(g, 16 + charIndex <= 23 ? 16 + charIndex : 16 + amountToRepeat, 9 + 20 * charIndex,
					scrollY, 0);

			// covers the characters that are still locked
			if (screenState == 18) {
				if (!characterUnlocked[charIndex]) {
					// draws striped rectangle
					drawStripedRect(9 + 20 * charIndex, scrollY, 18, 19);
					// draws the lock symbol
					cursorSprite.drawFrame(g, 4, 16 + 20 * charIndex, scrollY, 0);
				}
				// covers the slots from index 4 on
			} else if (screenState == 17) {
				if (!(charIndex < 4)) {
					if (!confirmed) {
						if (!hidden) {
							// draws striped rectangle
							drawStripedRect(9 + 20 * charIndex, scrollY, 18, 19);
							// draws the lock symbol
							cursorSprite.drawFrame(screenGraphics, 4, 9 + 20 * charIndex, scrollY, 0);
						}
					}
				}
			} else if (screenState == 36 || screenState == 23) {
				if (!characterUnlocked[charIndex]) {
					// draws striped rectangle
					drawStripedRect(9 + 20 * charIndex, scrollY, 18, 19);
					// draws the lock symbol
					cursorSprite.drawFrame(screenGraphics, 4, 9 + 20 * charIndex, scrollY, 0);
				}
			}
		}
	}

	private static void drawPanelBar(int x, int y, int width, int height, int color0, int color1, int color2) {
		fillRect(color1, 7, y, 161, 22);
		screenGraphics.setColor(color2);
		screenGraphics.drawRect(7, y, 161, 21);
	}

	private static void drawBands(Graphics g, int y) {

		// By default the band is centred vertically, because its height is 208 minus twice its
		// top. For example, cameraTarget 0 gives y = 70 and h = 68. A nonzero y centres a band of
		// height 34 + 2 * cameraTarget on that y instead.
		int bandRectY = 70 + 2 * cameraTarget;
		int bandRectH = (208 - (bandRectY << 1));

		if (y != 0) {
			bandRectH = 34 + 2 * cameraTarget;
			bandRectY = y - (bandRectH >> 1);
		}

		if (screenState == 11 && actorStates[0] == 8) {
			bandRectY -= 52;
		}

		// From each edge inward the rows are white, magenta, white, and a 2-pixel gap. The 8
		// pixels at each edge are excluded from the gradient fill.
		g.setColor(0xffffff);
		g.fillRect(0, bandRectY, 176, 2);
		g.fillRect(0, bandRectY + 4, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 2, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 6, 176, 2);

		g.setColor(0xcc0099);
		g.fillRect(0, bandRectY + 2, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 4, 176, 2);

		drawGradientRect(g, 0, bandRectY + 8, 176, bandRectH - 16, 0xcc0099, 0x330066, false);
	}

	/**
	 * actorStates is a three-slot queue, with -1 marking an empty slot. Shifting it left drops the
	 * head. The function returns false and sets queueEmpty when nothing is left.
	 */
	private static boolean advanceQueue() {

		for (int j = 0; j < 2; j++) {
			actorStates[j] = actorStates[j + 1];
		}
		actorStates[2] = -1;

		cameraTarget = -1;
		blinkTimer = 0;

		if (actorStates[0] == -1) {
			queueEmpty = true;
			return false;
		}
		queueEmpty = false;
		// Entry 12 does not use the camera. It resets activeActor instead.
		if (actorStates[0] == 12) {
			activeActor.setState(0, -1);
			return true;
		}

		return true;
	}

	/**
	 * A value enqueued onto a full queue is silently dropped. It starts immediately only when it
	 * lands in slot 0, that is, when the queue was empty.
	 */
	static void enqueue(int value) {
		boolean drawImmediately = false;
		for (int queuePosition = 0; queuePosition < 3; queuePosition++) {
			if (actorStates[queuePosition] == -1) {
				actorStates[queuePosition] = value;
				drawImmediately = queuePosition == 0;
				break;
			}
		}

		if (drawImmediately) {
			cameraTarget = -1;
			blinkTimer = 0;
			if (value != 12) {
				cameraTarget = 0;
				queueEmpty = false;
			} else {
				activeActor.setState(0, -1);
			}
		}
	}

	private static void drawIndicator() {
		// A negative fadeStep draws the mirrored frame, using transform 1, at the same index
		// distance.
		if (fadeStep != 0) {
			if (fadeStep < 0) {
				highlightSprite.drawFrame(screenGraphics, 12 - fadeStep - 1, 205 + scrollX, 35 + scrollY, 1);
			} else {
				highlightSprite.drawFrame(screenGraphics, 12 + fadeStep - 1, 205 + scrollX, 35 + scrollY, 0);
			}
		}
	}

	private static void drawIndicatorAt(int frame) {
		if (fadeStep < 0) {
			// Each frame group holds four indicator frames. For example, frame 2 with fadeStep 1
			// uses frame 9.
			highlightSprite.drawFrame(screenGraphics, (frame << 2) - fadeStep, 205 + scrollX, 35 + scrollY, 1);
		} else {
			highlightSprite.drawFrame(screenGraphics, (frame << 2) + fadeStep, 205 + scrollX, 35 + scrollY, 0);
		}
	}

	private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean atbar) {

		if (atbar) {
			drawGradientRect(g, x, y, w, h, 0x0f8484, 0x5fe4e4, false);

		} else {
			g.setColor(0x8F8F);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
		}

		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}
	
	private static void drawScrollBox(Graphics g, int x, int y, int w, int h, int scroll) {
		int knobY = y + scroll;
		// knobY is kept inside the 54-pixel track. Because of the second branch, any scroll value
		// from 43 to 54 lands the knob at y + 42.
		if (knobY > y + 54) {
			knobY = y + 54;
		} else if (knobY > y + 54 - 12) {
			knobY = y + 54 - 12;
		} else if (knobY < y) {
			knobY = y;
		}

		// Three 1-pixel border lines, in black, grey and light grey, surround a white 95x54 body.
		// Corner frame 25 is drawn with transforms 0, 1, 3 and 2 for the four corners.
		g.setColor(0);
		g.drawLine(x, y - 7, x + 95 - 1, y - 7);
		g.drawLine(x - 7, y, x - 7, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 1, y, x + 95 + 7 - 1, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 1, x + 95 - 1, y + 54 + 7 - 1);

		g.setColor(0xCDCDCD);
		g.drawLine(x, y - 7 + 1, x + 95 - 1, y - 7 + 1);
		g.drawLine(x - 7 + 1, y, x - 7 + 1, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 2, y, x + 95 + 7 - 2, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 2, x + 95 - 1, y + 54 + 7 - 2);

		g.setColor(0xF0F0F0);
		g.drawLine(x, y - 7 + 2, x + 95 - 1, y - 7 + 2);
		g.drawLine(x - 7 + 2, y, x - 7 + 2, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 3, y, x + 95 + 7 - 3, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 3, x + 95 - 1, y + 54 + 7 - 3);

		g.setColor(0xffffff);
		g.fillRect(x, y - 7 + 3, 95, 4);
		g.fillRect(x - 7 + 3, y, 103, 54);
		g.fillRect(x, y + 54, 95, 4);

		backdrop.drawTransformed(g, 25, x - 7, y - 7, 0);
		backdrop.drawTransformed(g, 25, x + 95, y - 7, 1);
		backdrop.drawTransformed(g, 25, x + 95, y + 54, 3);
		backdrop.drawTransformed(g, 25, x - 7, y + 54, 2);

		// A negative scroll hides the knob.
		if (scroll >= 0) {
			backdrop.drawTransformed(g, 26, x - 12, knobY, 0);
			if (knobY < y + 54) {
				g.setColor(0xffffff);
				g.fillRect(x - 7, knobY + 6 - 1, 7, 7);
				backdrop.drawTransformed(g, 27, x - 7 - 1, knobY + 12 - 3, 0);
				backdrop.drawTransformed(g, 27, x - 7, knobY + 12 - 3, 0);
			}
		}
	}

}
