import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints the screen for the current gameState; most screens repaint their static parts
 * only while fullRedraw is set.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[][] layoutPositions = {{38, 53, 69, 85, 100, 121, 142}, {36, 78, 98, 139, 159}, {36, 67, 94, 140},
            {39, 72, 92, 113, 149}, {29, 61, 102, 142}};
    private static int[][] frameTable;
    static final int[] offsetTable;
    private static int[][] tileTable;
    static int gameState;
    private static int nextState;
    static int subState;
    private static int viewMode;
    private static int loadProgress;
    static int loadTotal;
    private static boolean fullRedraw;
    private static int selectedOption;
    private static BitmapFont mainFont;
    private static BitmapFont textFont;
    private static BitmapFont splashImage;
    private static BitmapFont logoImage;
    private static BitmapFont backgroundLayer;
    private static BitmapFont backgroundTiles;
    private static BitmapFont sleepSprite;
    private static BitmapFont iconSprite;
    private static BitmapFont footerSprite;
    private static BitmapFont cursorSprite;
    private static BitmapFont headerSprite;
    private static BitmapFont panelSprite;
    private static BitmapFont frameSprite;
    private static BitmapFont boardSprite;
    private static BitmapFont effectSprite;
    static int scrollCounter;
    private static boolean actionPending;
    private static boolean exitPending;
    static int frameCount;
    private static boolean animationPaused;
    private static boolean menuOpen;
    static int gameMode;
    private static boolean dialogOpen;
    private static int stageIndex;
    private static boolean levelComplete;
    static int loadStep;
    private static String playerName;
    private static boolean saveRequested;
    private static boolean resumeAvailable;
    private static int itemId;
    private static int rewardPage;
    private static int rewardAmount;
    private static int curtainHeight;
    private static int eventPhase;
    private static boolean shopOpen;
    private static int messageIndex;
    private static boolean hintShown;
    private static boolean tutorialDone;
    private static boolean bonusActive;
    private static String statusMessage;
    private static int topLineColor;
    private static int bottomLineColor;
    private static Graphics screenGraphics;
    private static boolean redrawNextFrame;
    static String[][] texts;
    static int scrollMode;
    static int listOffset;
    static int listSize;
    static int listCursor;
    static int scoreTotal;
    static int scoreBonus;
    static int scoreBest;

    protected final void paint(final Graphics graphics) {
        // Kept in a static field so the draw helpers called below can reach the current Graphics
        // without it being passed in.
        screenGraphics = graphics;
        // Every screen assumes a fixed 176x208 surface; all coordinates below are absolute within
        // it.
        graphics.setClip(0, 0, 176, 208);
        switch (gameState) {
            case 2: {
                if (fullRedraw) {
                    fillRect(0, 0, 0, 176, 208);
                    logoImage.draw(screenGraphics, 0, 88, 104, 0);
                }
                break;
            }
            case 3: {
                if (fullRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    fillGradientRectUnforced(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
                    drawLineAbove(34, 65, 141, 65, topLineColor, 2, true);
                    drawLineBelow(34, 127, 141, 127, bottomLineColor, 2, true);
                    mainFont.setPalette(8);
                    mainFont.drawText(screenGraphics, texts[0][205], 88, 78, 3);
                    // The highlight row moves 13 pixels per option, so option 0 sits at y=96 and
                    // option 1 at y=109, lining up with the texts at 101 and 114.
                    fillGradientRectUnforced(screenGraphics, 35, 96 + 13 * selectedOption, 105, 10, 16668887, 16668887, false);
                    screenGraphics.setColor(13918975);
                    screenGraphics.drawRect(35, 96 + 13 * selectedOption, 105, 10);
                    mainFont.setPalette((selectedOption == 0) ? 1 : 7);
                    mainFont.drawText(screenGraphics, texts[0][105], 88, 101, 3);
                    mainFont.setPalette((selectedOption == 1) ? 1 : 7);
                    mainFont.drawText(screenGraphics, texts[0][106], 88, 114, 3);
                }
                // The cursor animates outside the fullRedraw block, cycling frames 0..3 every
                // frame and using the same 13-pixel row step as the highlight.
                cursorSprite.draw(screenGraphics, 0 + frameCount % 4, 66, 105 + 13 * selectedOption, 0);
                break;
            }
            case 4: {
                splashImage.draw(screenGraphics, 0, 0, 0, 0);
                // blinking prompt
                if (frameCount % 12 < 6) {
                    mainFont.setPalette(8);
                    mainFont.drawText(screenGraphics, texts[0][28], 88, 181, 3);
                }
                break;
            }
            case 5: {
                fillRect(0, 0, 0, 176, 208);
                screenGraphics.setColor(1613039);
                screenGraphics.drawLine(26, 187, 150, 187);
                screenGraphics.drawLine(26, 192, 150, 192);
                // loadTotal must be non-zero here or this divides by zero; progress past the total
                // is clamped below so the bar never overruns.
                int percent = loadProgress * 100 / loadTotal;
                if (percent > 100) {
                    percent = 100;
                }
                // The bar is 124 pixels wide at 100%, matching the 26..150 span of the two guide
                // lines; e.g. 50% gives a 62-pixel fill.
                fillRect(16776960, 26, 189, percent * 124 / 100, 2);
                // The font may not be loaded yet early in loading, so only the bar is drawn until
                // it exists.
                if (mainFont != null) {
                    // The greeting with the player's name shows only at the first load step when
                    // entering state 11 in gameMode 1; otherwise the generic loading text is
                    // drawn.
                    if (loadStep == 0 && nextState == 11 && gameMode == 1) {
                        mainFont.setPalette(3);
                        mainFont.drawText(screenGraphics, String.valueOf(texts[0][229]) + " " + playerName + "!", 88, 179, 33);
                        // This break leaves the whole case, so the generic loading text is not
                        // drawn over the greeting.
                        break;
                    }
                    mainFont.setPalette(6);
                    mainFont.drawText(screenGraphics, texts[0][9], 88, 179, 33);
                }
                break;
            }
            case 8: {
                switch (viewMode) {
                    case 42: {
                        drawMainMenu2();
                        break;
                    }
                    default: {
                        drawMenu();
                        break;
                    }
                }
                break;
            }
            case 11: {
                paintScreen();
                break;
            }
            case 13: {
                drawItemPanel();
                break;
            }
            case 14: {
                paintState();
                break;
            }
            case 15: {
                drawHelpScreen();
                break;
            }
            case 16: {
                drawLabel(210, texts[0][235]);
                break;
            }
            case 17: {
                switch (subState) {
                    case 0: {
                        switch (viewMode) {
                            case 5: {
                                drawMainMenu2();
                                setCursor(98, 99);
                                break;
                            }
                            default: {
                                drawScreen();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        drawStatus();
                        break;
                    }
                    case 2: {
                        if (fullRedraw) {
                            drawStatus();
                            fillRect(0, 0, 176, 208);
                            drawHeader(screenGraphics, 0, 149);
                            setCursor(105, 106);
                            fillGradientRectUnforced(screenGraphics, 34, 65, 107, 62, 16146603, 16287691, true);
                            drawLineAbove(34, 65, 141, 65, topLineColor, 2, true);
                            drawLineBelow(34, 127, 141, 127, bottomLineColor, 2, true);
                            mainFont.setPalette(7);
                            mainFont.drawString(texts[3][26], 88, 88, 3);
                            mainFont.setPalette(8);
                            mainFont.drawText(screenGraphics, texts[3][27], 88, 117, 3);
                        }
                        break;
                    }
                    case 3: {
                        drawSelectPanel();
                        break;
                    }
                    case 4: {
                        paintSelection();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 18: {
                drawRecordsScreen();
                break;
            }
            case 19: {
                drawCreditsScreen();
                break;
            }
            case 22: {
                drawStoreScreen();
                break;
            }
            case 23: {
                switch (eventPhase) {
                    case 0: {
                        paintTraining();
                        break;
                    }
                    case 1: {
                        switch (viewMode) {
                            case 0: {
                                drawDialogScreen();
                                break;
                            }
                            case 1: {
                                paintDetails();
                                break;
                            }
                            case 2: {
                                drawScrollList();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        drawScreen();
                        break;
                    }
                    case 3: {
                        drawStoreScreen();
                        // black bands closing in from top and bottom
                        screenGraphics.setColor(0);
                        // Each band is curtainHeight tall; at 104 the two bands meet at the middle
                        // of the 208-pixel screen.
                        screenGraphics.fillRect(0, 0, 176, curtainHeight);
                        screenGraphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
                        // stageData entries 20 and 21 give the sleep sprite position for the
                        // current stage, and the text is offset from it by +50, -45.
                        sleepSprite.draw(screenGraphics, 3, stageData[stageIndex][20], stageData[stageIndex][21], 0);
                        // The snoring text appears only once the curtain is fully closed.
                        if (curtainHeight == 104) {
                            mainFont.setPalette(0);
                            // The substring length cycles 0..3, so the text grows from empty to
                            // "ZZZ" and restarts; a length of 0 yields an empty string.
                            mainFont.drawString("ZZZ...".substring(0, frameCount % 4), stageData[stageIndex][20] + 50, stageData[stageIndex][21] - 45, 3);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 24: {
                // Page 7 draws its own label screen, so the framed gradient background is skipped
                // for it.
                if (rewardPage != 7) {
                    fillGradientRectUnforced(screenGraphics, 0, 0, 176, 208, 44783, 16710334, false);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(5, 2, 166, 158);
                    screenGraphics.drawRect(7, 4, 162, 154);
                }
                mainFont.setPalette(0);
                switch (rewardPage) {
                    case 0: {
                        drawItemCard(itemId, 18, 5);
                        fillRect(0, 0, 176, 208);
                        footerSprite.draw(screenGraphics, 0, 35, 159, 0);
                        drawScrollBox(screenGraphics, 69, 90, 95, 54, 9);
                        mainFont.setPalette(7);
                        // The reward line is measured against an 88-pixel width before it is
                        // drawn, so the amount is laid out within that box.
                        mainFont.drawText(String.valueOf(texts[2][100]) + rewardAmount, mainFont.measureText(String.valueOf(texts[2][100]) + rewardAmount, 88, 0), 116, 117, 0, -1, 3, false);
                        break;
                    }
                    case 1: {
                        boardSprite.draw(screenGraphics, 0, 88, 38, 0);
                        headerSprite.draw(screenGraphics, 4, 88, 14, 0);
                        textFont.setPalette(0);
                        textFont.drawText(texts[2][messageIndex], textFont.measureText(texts[2][messageIndex], 120, 0), 29, 47, 0, -1, 6, false);
                        mainFont.drawString(String.valueOf(texts[2][100]) + rewardAmount, 119, 182, 3);
                        footerSprite.draw(screenGraphics, 0, 35, 159, 0);
                        break;
                    }
                    case 7: {
                        drawLabel(209, texts[2][82]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The cursor is set after every reward page, including pages with no branch of
                // their own.
                setCursor(95, -1);
                break;
            }
            case 25: {
                drawSelectPanel();
                break;
            }
            case 26: {
                drawItemSelect();
                break;
            }
            case 28: {
                switch (viewMode) {
                    case 39: {
                        drawLevelInfo();
                        break;
                    }
                    case 40: {
                        drawMainMenu2();
                        break;
                    }
                    default: {
                        drawOptionsMenu();
                        break;
                    }
                }
                break;
            }
            case 36: {
                switch (viewMode) {
                    case 0: {
                        drawDialogScreen();
                        break;
                    }
                    case 1: {
                        paintDetails();
                        break;
                    }
                    case 2: {
                        drawScrollList();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 37: {
                drawLabel(196, statusMessage);
                break;
            }
            case 44: {
                drawMainMenu();
                break;
            }
            case 45: {
                switch (viewMode) {
                    case 39: {
                        drawLevelInfo();
                        break;
                    }
                    case 41:
                    case 42:
                    case 47:
                    case 50: {
                        drawMainMenu2();
                        break;
                    }
                    default: {
                        drawLevelMenu();
                        break;
                    }
                }
                break;
            }
            case 46: {
                AppConfig.draw(graphics);
                break;
            }
            case 48: {
                if (fullRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    fillGradientRectUnforced(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
                    drawLineAbove(34, 65, 141, 65, topLineColor, 2, true);
                    drawLineBelow(34, 127, 141, 127, bottomLineColor, 2, true);
                    mainFont.setPalette(8);
                    mainFont.drawText(screenGraphics, texts[0][206], 88, 78, 3);
                    fillGradientRectUnforced(screenGraphics, 35, 96 + 13 * selectedOption, 105, 10, 16668887, 16668887, false);
                    screenGraphics.setColor(13918975);
                    screenGraphics.drawRect(35, 96 + 13 * selectedOption, 105, 10);
                    mainFont.setPalette((selectedOption == 0) ? 1 : 7);
                    mainFont.drawText(screenGraphics, texts[0][105], 88, 101, 3);
                    mainFont.setPalette((selectedOption == 1) ? 1 : 7);
                    mainFont.drawText(screenGraphics, texts[0][106], 88, 114, 3);
                }
                cursorSprite.draw(screenGraphics, 0 + frameCount % 4, 66, 105 + 13 * selectedOption, 0);
                break;
            }
            case 49: {
                drawTitle();
                break;
            }
            default: {
                break;
            }
        }
        // The overlay is drawn after every state so it always ends up on top of the screen
        // content.
        drawOverlay();
        // a full redraw lasts one frame unless another one was requested
        if (!redrawNextFrame) {
            fullRedraw = false;
            return;
        }
        // When a second redraw was requested, fullRedraw stays true for exactly one more frame and
        // the request is consumed.
        redrawNextFrame = false;
    }

    /**
     * Draws the sky gradient, then tiles and an animated layer scrolled horizontally along a strip
     * that repeats every 359 pixels.
     */
    private static void drawScrollingBackground() {
        final int frame;
        // A paused animation pins the layer to its first frame.
        if (animationPaused) {
            frame = 0;
        } else {
            frame = frameCount;
        }
        int scroll = 0;
        if (scrollMode == 0) {
            // Scrolling only happens in scrollMode 0; the offset wraps in the range 0..358.
            scroll = scrollCounter % 359;
        }
        int frameTotal;
        if (stageIndex == 0) {
            frameTotal = 9;
        }
        else if (stageIndex == 4) {
            frameTotal = 4;
        }
        else if (stageIndex == 2) {
            frameTotal = 2;
        }
        else if (stageIndex == 1) {
            frameTotal = 2;
        }
        else {
            frameTotal = 1;
        }
        // This overrides the per-stage frame counts above, so the stage-specific counts apply only
        // to gameMode 1 outside scrollMode 0.
        if (scrollMode == 0 || gameMode != 1) {
            frameTotal = 2;
        }
        // Stage 1 and stages above 4 get no gradient here, so whatever the layers draw is all that
        // covers the old frame.
        if (stageIndex == 0) {
            fillGradientRectUnforced(screenGraphics, 0, 0, 176, 208, 4293857, 9159918, false);
        }
        else if (stageIndex == 4) {
            fillGradientRectUnforced(screenGraphics, 0, 0, 176, 208, 7847413, 13101819, false);
        }
        else if (stageIndex == 2) {
            fillGradientRectUnforced(screenGraphics, 0, 0, 176, 208, 5874650, 9294334, false);
        }
        else if (stageIndex == 3) {
            fillGradientRectUnforced(screenGraphics, 0, 0, 176, 208, 5674699, 9350101, false);
        }
        BitmapFont.draw(screenGraphics);
        backgroundTiles.drawFrame(1, scroll, 208, 0);
        // frame >> 2 advances the layer animation once every 4 frames; e.g. frame 37 with 9 frames
        // gives (37 >> 2) % 9 = 0.
        backgroundLayer.draw(0, (frame >> 2) % frameTotal, scroll, 208, 0);
        // second copy fills the gap while the 359-pixel strip wraps around
        if (scrollMode == 0 && 359 + scroll <= 176) {
            backgroundTiles.drawFrame(1, 359 + scroll, 208, 0);
            backgroundLayer.draw(0, (frame >> 2) % frameTotal, 359 + scroll, 208, 0);
        }
    }
}
