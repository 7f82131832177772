import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette = new int[] {0xf00, 0xb00, 0xc00, 0xFFFFFF80, 0x680, 0xFFFFF300, 0xFFFFFE80, 0xc80, 0x0};

    private static int[][] frameRects;
    private static int[] levelList;

    static final int[] angleTable;

    static final int[][] bonusTable;

    static int screenState;

    private static boolean needsRedraw;

    static int cursorIndex;

    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont coinSprite;
    private static BitmapFont pageFrame;
    private static BitmapFont ballSprite;
    private static BitmapFont characterSprites;
    private static BitmapFont backdrop;
    private static BitmapFont cursorSprite;
    private static BitmapFont buttonSprite;
    private static Image logoImage;
    private static BitmapFont buttonLeft;
    private static BitmapFont attackIcon;
    private static BitmapFont bannerSprite;
    private static BitmapFont buttonDown;
    private static Image cachedImage;

    private static short[][] fontGlyphs;

    static PlayerController[] actors;
    static ActorSprite ball;

    static int frameCounter;
    static int gameMode;
    static boolean autoPlay;

    private static int currentIndex;

    private static boolean confirmed;
    static int levelIndex;
    private static int currentSlot;

    private static int healCount;
    private static int bonusScore;
    private static int comboCount;

    private static int confirmProgress;
    private static String playerName;
    static int cutsceneStep;

    private static boolean[] pageEnabled;
    private static int bonusLevel;
    private static boolean[] lineFilled;

    private static boolean dialogOpen2;
    private static boolean extraFlag;
    private static boolean changePending;

    private static boolean[] cellFlags;
    private static boolean[] cellLocked;
    private static int[] hitTimers;
    private static int[] cooldownTimers;

    private static int[][] boardGrid;
    private static int payout;
    private static int baseOffset;
    private static boolean creditsActive;

    private static boolean[] activeFlags;
    private static boolean allDone;
    private static boolean creditsDone;

    private static boolean flagA;
    private static boolean autoServe;
    private static boolean flagC;

    private static String currentMessage;

    private static int borderLight;
    private static int borderDark;

    private static Graphics screenGraphics;

    static String[][] textTable;
    static int currentStage;
    static int difficulty;

    private static int keyMapShift;
    private static int anchorY;
    private static int keyMapLast;
    private static int keyMapPrev;
    private static boolean inMove;

    private static void drawMainMenu() {
        screenGraphics.setClip(0, 0, 176, 208);

        screenGraphics.setColor(0x035B86);
        screenGraphics.fillRect(0, 0, 176, 208);

        drawGradientRect(screenGraphics, 0, 14, 176, 143, 0x035B86, 0x01ABFC, false);

        // The logo scrolls horizontally and wraps every 366 pixels
        final int move = keyMapShift % 366;
        // Example: keyMapShift 400 gives move 34, so copies are drawn at x -332 and 34;
        // keyMapShift -400 gives move -34, so copies are drawn at 332 and -34.
        if(keyMapShift > 0) {
            screenGraphics.drawImage(logoImage, move - 366, 29, Graphics.LEFT | Graphics.TOP);
        } else if(move != 0) {
            screenGraphics.drawImage(logoImage, 366 + move, 29, Graphics.LEFT | Graphics.TOP);
        }
        screenGraphics.drawImage(logoImage, move, 29, Graphics.LEFT | Graphics.TOP);

        for(int i = 0; i < 5; ++i) {
            // Buttons are laid out at fixed positions in frameRects and all slide together with
            // the logo by keyMapShift.
            final int x = frameRects[i][0] + keyMapShift;

            // Only buttons whose x falls in -14..190 are drawn, which is the 176-pixel screen
            // widened by 14 on each side.
            if(x <= 190 && x >= -14) {
                // In mode 1 only the button matching the level-list entry after the current slot
                // is highlighted; in mode 0 every enabled page is.
                final boolean flag = (gameMode == 0 && pageEnabled[i]) || (gameMode == 1 && i == levelList[(currentSlot + 1) << 1]);
                if(flag) {
                    buttonSprite.setPalette(0);
                } else {
                    buttonSprite.setPalette(1);
                }
                buttonSprite.drawFrame(screenGraphics, 3 + i, x, frameRects[i][1], (0));

                if(!flag && gameMode != 1) {
                    cursorSprite.drawFrame(screenGraphics, 5, x, frameRects[i][1], (0));
                }
            }
        }

        // A negative keyMapLast draws the same frame with transform 1 instead of 0.
        if(keyMapLast < 0) {
            // anchorY is kept scaled by 128, so shifting right by 7 gives the pixel row.
            buttonSprite.drawFrame(screenGraphics, 1, 88, anchorY >> 7, 1);
        } else {
            buttonSprite.drawFrame(screenGraphics, 1, 88, anchorY >> 7, 0);
        }

        buttonSprite.drawFrame(screenGraphics, 0, 0, 0, 0);

        if(!inMove) {
            final int n9 = 170 + keyMapPrev;
            String s2 = textTable[0][n9];

            // These two titles are split onto two lines at their first space
            if(170 + keyMapPrev == 170 || 170 + keyMapPrev == 172) {
                // Assumes these titles contain a space; indexOf would return -1 and the array
                // write would throw otherwise.
                final int n10 = s2.indexOf(' ');
                final char[] charArray = s2.toCharArray();
                charArray[n10] = '\n';
                s2 = new String(charArray);
            }

            int i = 0;
            int j = 0;

            // Text positions are hand-placed per title; titles 170 and 172 start higher (163)
            // because they now span two lines.
            switch (170 + keyMapPrev) {
                case 170: {
                    i = 77;
                    j = 163;
                    break;
                }
                case 171: {
                    j = 177;
                    i = 91;
                    break;
                }
                case 172: {
                    i = 77;
                    j = 163;
                    break;
                }
                case 174: {
                    i = 85;
                    j = 177;
                    break;
                }
                default: {
                    j = 177;
                    i = 89;
                    break;
                }
            }

            headerFont.setPalette(0);
            headerFont.drawString(screenGraphics, s2, i, j, 20);

            if(gameMode != 1) {
                // A locked page shows the locked-label text and moves the cursor off screen to x
                // -1.
                if(!pageEnabled[keyMapPrev]) {
                    setCursor(-1, 99);
                    textFont.setPalette(4);
                    textFont.drawString(screenGraphics, textTable[0][90], 98, 198, 17);
                } else {
                    setCursor(98, 99);
                }
            }
        }

        backdrop.drawFrame(screenGraphics, 0, 35, 159, 0);
        buttonSprite.drawFrame(screenGraphics, 2, 33, 0, 0);

        if(gameMode != 1) {
            // The two arrows bounce 0..3 pixels in opposite directions, changing every second
            // frame.
            cursorSprite.drawFrame(screenGraphics, 8, 11 + frameCounter / 2 % 4, 3, 0);
            cursorSprite.drawFrame(screenGraphics, 8, 165 - frameCounter / 2 % 4, 3, 1);
        }
    }

    private static void drawItemPanel() {
        // The static background is repainted only when needsRedraw is set; the blinking parts
        // below are drawn every frame over what is already on screen.
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
            drawLineBelow(7, 55, 168, 55, borderDark, 2, true);

            // When confirmed outside mode 1, all four pages count as unlocked (4 exceeds every
            // index 0..3); otherwise pages above bonusLevel are locked.
            final int b = (confirmed && gameMode != 1) ? 4 : bonusLevel;
            for (int i = 0; i < 4; ++i) {
                pageFrame.drawFrame(screenGraphics, 0 + i, 19 + i * 37, 56, (0));

                if (b < i) {
                    cursorSprite.drawFrame(screenGraphics, 5, 19 + i * 37 + 2, 28, (0));
                } else {
                    // Each page owns three consecutive cells, i*3 to i*3+2, in cellLocked and
                    // cellFlags.
                    if (gameMode == 1 && (cellLocked[i * 3] || cellLocked[i * 3 + 1] || cellLocked[i * 3 + 2])) {
                        cursorSprite.drawFrame(screenGraphics, 6, 19 + i * 37 + 2, 28, (0));
                    }
                }
            }

            screenGraphics.setColor(0xff0000);
            // Two nested rectangles give a 2-pixel red frame around the selected page; pages are
            // 37 pixels apart starting at x 19.
            screenGraphics.drawRect(19 + 37 * currentStage - 1, 26, 28, 31);
            screenGraphics.drawRect(19 + 37 * currentStage - 2, 25, 30, 33);
            drawGradientRect(screenGraphics, 58, 68, 110, 123, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(58, 68, 168, 68, borderLight, 2, true);
            drawLineBelow(58, 191, 168, 191, borderDark, 2, true);

            if (ballSprite != null) {
                // The sprite is clipped to the inner panel so it does not spill past the panel's
                // borders.
                screenGraphics.setClip(59, 68, 110, 127);
                ballSprite.drawFrame(screenGraphics, 0, 54, 203, (0));
            }

            screenGraphics.setClip(0, 0, 176, 208);
            backdrop.drawFrame(screenGraphics, 0, 35, 169, (0));
            cursorSprite.drawFrame(screenGraphics, 9, 44, 84, (0));
            cursorSprite.drawFrame(screenGraphics, 10, 14, 94, (0));
            cursorSprite.drawFrame(screenGraphics, 11, 29, 94, (0));
            cursorSprite.drawFrame(screenGraphics, 12, 44, 94, (0));
            pageFrame.drawFrame(screenGraphics, 0 + currentStage, 61, 97, 0);
            textFont.setPalette(8);
            textFont.drawText(textTable[0][78 + currentStage], 128, 81, Graphics.HCENTER | Graphics.VCENTER);
            textFont.setPalette(7);
            textFont.drawText(textTable[0][62 + currentStage], 128, 96, Graphics.HCENTER | Graphics.VCENTER);

            // A locked stage shows the locked label in place of its wrapped description.
            if (b < currentStage) {
                textFont.drawString(screenGraphics, textTable[0][90], 113, 123, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                final BitmapFont mfont_1 = textFont;
                final String str_3 = textTable[0][82 + currentStage];
                final BitmapFont mfont_2 = textFont;
                final String str_4 = textTable[0][82 + currentStage];
                mfont_1.drawWrappedText(str_3, mfont_2.wrapText(str_4, 88, 0), 113, 123, 0, -1, Graphics.HCENTER | Graphics.VCENTER, true);
            }

            drawHeader(screenGraphics, 0, 158);
        }

        if (gameMode == 1 && (cutsceneStep == 12 || cutsceneStep == 13)) {
            if (needsRedraw) {
                drawStripedRect(0, 0, 176, 208);
                drawItemList(screenGraphics, 66, 94, 95, 54, 15);
                backdrop.drawFrame(screenGraphics, 0, 35, 169, (0));
                // Steps 12 and 13 select message 98 and 99 of table 2.
                final int n2 = 98 + (cutsceneStep - 12);
                textFont.setPalette(7);
                textFont.drawWrappedText(textTable[2][n2], textFont.wrapText(textTable[2][n2], 99, 0), 113, 121, 0, -1, Graphics.HCENTER | Graphics.VCENTER, false);
            }
        } else {
            // Each arrow area is cleared by repainting the panel gradient inside a small clip
            // before the arrow is drawn at its new offset.
            screenGraphics.setClip(7, 35, 10, 14);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            cursorSprite.drawFrame(screenGraphics, 13, 14 - frameCounter / 2 % 4, 42, (0));
            screenGraphics.setClip(159, 35, 10, 14);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            cursorSprite.drawFrame(screenGraphics, 14, 161 + frameCounter / 2 % 4, 42, (0));
            screenGraphics.setClip(0, 0, 176, 208);

            textFont.setPalette(8);

            // Blinking title text
            if (frameCounter % 12 < 6) {
                textFont.drawString(screenGraphics, textTable[0][27], 88, 17, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                screenGraphics.setClip(0, 12, 176, 10);
                drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            }

            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    private static void drawLevelSelect() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
            drawLineBelow(7, 55, 168, 55, borderDark, 2, true);

            final int b = (confirmed && gameMode != 1) ? 4 : bonusLevel;
            for (int i = 0; i < 4; ++i) {
                pageFrame.drawFrame(screenGraphics, 0 + i, 19 + i * 37, 56, (0));

                if (b < i) {
                    cursorSprite.drawFrame(screenGraphics, 5, 19 + i * 37 + 2, 28, (0));
                } else {
                    if (gameMode == 1 && (cellLocked[i * 3] || cellLocked[i * 3 + 1] || cellLocked[i * 3 + 2])) {
                        cursorSprite.drawFrame(screenGraphics, 6, 19 + i * 37 + 2, 28, (0));
                    }
                }
            }

            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRect(19 + 37 * currentStage - 1, 26, 28, 31);
            screenGraphics.drawRect(19 + 37 * currentStage - 2, 25, 30, 33);
            drawGradientRect(screenGraphics, 58, 68, 110, 123, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(58, 68, 168, 68, borderLight, 2, true);
            drawLineBelow(58, 191, 168, 191, borderDark, 2, true);
            if (ballSprite != null) {
                screenGraphics.setClip(59, 68, 110, 127);
                ballSprite.drawFrame(screenGraphics, 0, 54, 203, (0));
            }

            screenGraphics.setClip(0, 0, 176, 208);
            backdrop.drawFrame(screenGraphics, 0, 35, 169, (0));
            cursorSprite.drawFrame(screenGraphics, 9, 44, 84, (0));
            cursorSprite.drawFrame(screenGraphics, 10, 14, 94, (0));
            cursorSprite.drawFrame(screenGraphics, 11, 29, 94, (0));
            cursorSprite.drawFrame(screenGraphics, 12, 44, 94, (0));
            pageFrame.drawFrame(screenGraphics, 0 + currentStage, 61, 97, (0));
            textFont.setPalette(7);
            textFont.drawText(textTable[0][228], 128, 81, Graphics.HCENTER | Graphics.VCENTER);

            // Difficulties above n4 are drawn locked; confirmed outside mode 1 unlocks all three
            // (0..2), and a hitTimers value of -1 locks every row above 0.
            final int n4 = (confirmed && gameMode != 1) ? 2 : hitTimers[currentStage];
            // Highlight bar behind the selected difficulty row; rows are 13 pixels apart starting
            // at y 110.
            drawGradientRect(screenGraphics, 59, 110 + 13 * difficulty - 4 - 1, 108, 11, 0xFE58D7, 0xFE58D7, false);

            for (int j = 0; j < 3; ++j) {
                if (gameMode == 1 && cellLocked[currentStage * 3 + j]) {
                    cursorSprite.drawFrame(screenGraphics, 7, 134, 110 + 13 * j - 3, (0));
                } else if (gameMode == 1 && cellFlags[currentStage * 3 + j]) {
                    cursorSprite.drawFrame(screenGraphics, 17, 129, 110 + 13 * j, (0));
                } else if (j > n4) {
                    cursorSprite.drawFrame(screenGraphics, 5, 81, 127 + 13 * (j - 2) + 4, (0));
                }

                textFont.setPalette(j == difficulty ? 1 : 7);
                textFont.drawString(screenGraphics, textTable[0][86 + j], 113, 110 + 13 * j, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawHeader(screenGraphics, 0, 158);
        }

        // Animated cursor cycles frames 0..3 each frame; its y is the difficulty row offset, 127 -
        // 13 = 114 for difficulty 0.
        cursorSprite.drawFrame(screenGraphics, 0 + frameCounter % 4, 80, 127 + 13 * (difficulty - 1), (0));
        textFont.setPalette(8);
        // The title strip is clipped before the blink so erasing it repaints only rows 12..21.
        screenGraphics.setClip(0, 12, 176, 10);

        if (frameCounter % 12 < 6) {
            textFont.drawString(screenGraphics, textTable[0][27], 88, 17, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
        }

        screenGraphics.setClip(0, 0, 176, 208);
    }

    private static void resetState() {
        levelIndex = 0;
        currentSlot = 0;
        // The run starts at the first entry of the level list.
        currentIndex = levelList[0];
        healCount = 0;
        dialogOpen2 = false;
        extraFlag = false;
        changePending = false;
        comboCount = 0;
        // Starts at 50, the threshold pickIndex uses to choose between its two group orders.
        confirmProgress = 50;
        bonusLevel = -1;

        for (int i = 0; i < 4; ++i) {
            // -1 marks a stage with no difficulty reached, so only the first difficulty is open.
            hitTimers[i] = -1;
            lineFilled[i] = true;

            for (int j = 0; j < 3; ++j) {
                cellFlags[i * 3 + j] = false;
                cellLocked[i * 3 + j] = false;
            }
        }
    }

    // Picks the next message index from the groups in a fixed order, advancing each group's counter;
    // falls back to group 8 and then restarts the groups once all are used up
    private static int pickIndex(final boolean b) {
        currentMessage = null;
        int n = -1;

        if (b) {
            // Each group has a base index and a size: group 0 covers 1..5, 1 covers 29..33, 2
            // covers 6..17, 3 covers 48..52, 4 covers 58..62, 5 covers 53..57, 6 covers 18..28, 7
            // covers 34..47, 8 covers 63..80.
            if (confirmProgress >= 50) {
                if (cooldownTimers[0] < 5) {
                    n = 1 + cooldownTimers[0];
                    ++cooldownTimers[0];
                } else if (cooldownTimers[2] < 12) {
                    n = 6 + cooldownTimers[2];
                    ++cooldownTimers[2];
                } else if (cooldownTimers[6] < 11) {
                    n = 18 + cooldownTimers[6];
                    ++cooldownTimers[6];
                } else if (cooldownTimers[1] < 5) {
                    n = 29 + cooldownTimers[1];
                    ++cooldownTimers[1];
                }
            } else if (cooldownTimers[1] < 5) {
                n = 29 + cooldownTimers[1];
                ++cooldownTimers[1];
            } else if (cooldownTimers[2] < 12) {
                n = 6 + cooldownTimers[2];
                ++cooldownTimers[2];
            } else if (cooldownTimers[7] < 14) {
                n = 34 + cooldownTimers[7];
                ++cooldownTimers[7];
            } else if (cooldownTimers[0] < 5) {
                n = 1 + cooldownTimers[0];
                ++cooldownTimers[0];
            }
        } else if (confirmProgress >= 50) {
            if (cooldownTimers[3] < 5) {
                n = 48 + cooldownTimers[3];
                ++cooldownTimers[3];
            } else if (cooldownTimers[5] < 5) {
                n = 53 + cooldownTimers[5];
                ++cooldownTimers[5];
            } else if (cooldownTimers[6] < 11) {
                n = 18 + cooldownTimers[6];
                ++cooldownTimers[6];
            } else if (cooldownTimers[4] < 5) {
                n = 58 + cooldownTimers[4];
                ++cooldownTimers[4];
            }
        } else if (cooldownTimers[4] < 5) {
            n = 58 + cooldownTimers[4];
            ++cooldownTimers[4];
        } else if (cooldownTimers[5] < 5) {
            n = 53 + cooldownTimers[5];
            ++cooldownTimers[5];
        } else if (cooldownTimers[7] < 14) {
            n = 34 + cooldownTimers[7];
            ++cooldownTimers[7];
        } else if (cooldownTimers[3] < 5) {
            n = 48 + cooldownTimers[3];
            ++cooldownTimers[3];
        }

        if (n < 0) {
            if (cooldownTimers[8] < 18) {
                n = 63 + cooldownTimers[8];
                ++cooldownTimers[8];
            } else {
                // Once group 8 is also used up it is never reset here, so from then on each
                // exhausted call returns 1 or 48 after resetting only its own four groups.
                if (b) {
                    n = 1;
                    cooldownTimers[0] = 0;
                    cooldownTimers[2] = 0;
                    cooldownTimers[6] = 0;
                    cooldownTimers[1] = 0;
                } else {
                    n = 48;
                    cooldownTimers[3] = 0;
                    cooldownTimers[5] = 0;
                    cooldownTimers[6] = 0;
                    cooldownTimers[4] = 0;
                }
            }
        }

        return n;
    }

    private static void addPayout() {
        payout = 25;
        // Base 25 plus 12 times the triangular number of comboCount; comboCount 2 gives 25 + 12 +
        // 24 = 61.
        for (int i = 0; i <= comboCount; ++i) {
            payout += 12 * i;
        }
        // Then adds confirmProgress/2 percent; with confirmProgress 50, 61 becomes 61 + 61*25/100
        // = 76 in integer arithmetic.
        payout += payout * (confirmProgress >> 1) / 100;
        bonusScore += payout;
        ++comboCount;
    }

    private static void drawItemCard(final int n, final int n2, final int n3) {
        final int n4 = boardGrid[n][0];
        final int n5 = boardGrid[n][1];
        final int n6 = boardGrid[n][2];
        final int n7 = boardGrid[n][3];
        final int n8 = boardGrid[n][4];
        final int n9 = boardGrid[n][5];
        final int n10 = boardGrid[n][6];
        final int n11 = boardGrid[n][7];
        // The title comes from the entry under the cursor, not from entry n.
        final int n12 = 170 + boardGrid[baseOffset + cursorIndex][8];
        String s2 = textTable[0][n12];

        // "%n" in the message is replaced by the player's name
        if (n11 >= 0) {
            currentMessage = textTable[2][n11];
            final int index = currentMessage.indexOf("%n");
            if (index != -1) {
                // Only the first "%n" is replaced; playerName must be non-null here.
                currentMessage = currentMessage.substring(0, index) + playerName.trim() + currentMessage.substring(index + 2, currentMessage.length());
            }
        }

        screenGraphics.setClip(18, n3, 139, 157);
        buttonLeft.drawFrame(screenGraphics, 0, 91, n3 + 73, (0));
        // The portrait box is 33 by 55 pixels; its clip keeps the background gradient and the
        // pixel data inside it.
        screenGraphics.setClip(18, n3 + 89 - 54, 33, 55);
        drawGradientRect(screenGraphics, 18, n3 + 89 - 54, 33, 110, 0xB3BBFB, 0xCACBB8, false);
        DirectGraphics screenGraphics2 = DirectUtils.getDirectGraphics(screenGraphics);
        // Raw pixel rows of 33 shorts in the 4444 ARGB format, drawn with alpha.
        screenGraphics2.drawPixels(fontGlyphs[n10], true, 0, 33, 18, n3 + 89 - 54, 33, 55, 0, 4444);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(17, n3 + 89 - 54, 33, 54);
        screenGraphics.setClip(18, n3, 139, 157);
        buttonDown.setPalette(n5);
        buttonDown.drawFrame(screenGraphics, n4, 54, n3 + 79 - 12, (0));
        bannerSprite.setPalette(n9);
        // Frames are stored in pairs, so the variant index is doubled and n4 picks one of the two.
        bannerSprite.drawFrame(screenGraphics, (n8 << 1) + n4, 54, n3 + 79 - 12, (0));
        attackIcon.setPalette(n7);
        attackIcon.drawFrame(screenGraphics, (n6 << 1) + n4, 54, n3 + 79 - 12, (0));
        buttonLeft.drawFrame(screenGraphics, 1, 58, n3 + 135, (0));
        coinSprite.setPalette(1);

        if (currentMessage != null) {

            coinSprite.drawWrappedText(currentMessage, coinSprite.wrapText(currentMessage, 91, 0), 58, 160, 0, -1, 36, false);
        }

        screenGraphics.setClip(0, 0, 176, 208);
        coinSprite.setPalette(2);
        coinSprite.drawWrappedText(s2, coinSprite.wrapText(s2, 91, 0), 58, n3 + 135 + 16, 0, -1, 6, false);
    }

    static void markCompleted(final int n) {
        // All four flags must be set before allDone is raised and the cursor returns to the first
        // entry.
        activeFlags[n] = true;

        for (int i = 0; i < 4; ++i) {
            if (!activeFlags[i]) {
                return;
            }
        }

        allDone = true;
        cursorIndex = 0;
    }

    private static void setVibrate(final boolean vibrate) {
        // Assumes all four actors and the ball are Fighter instances; any other type throws
        // ClassCastException.
        for(int i = 0; i < 4; i++) {
            ((Fighter) actors[i]).vibrate = vibrate;
        }
        ((Fighter) ball).vibrate = vibrate;
        creditsDone = vibrate;
    }

    private static void resetGame() {
        cutsceneStep = 10;
        // Auto play runs in mode 0 and manual play in mode 1.
        if(autoPlay) gameMode = 0;
        else gameMode = 1;

        resetGame2();
        resetFlags(true);
        resetKeys();

        // Drops the cached image so it can be collected and rebuilt.
        cachedImage = null;
    }
}
