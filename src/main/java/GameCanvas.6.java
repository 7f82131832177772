import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas and engine.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};

    private static int[][] layoutStops = {{38, 53, 69, 85, 100, 121, 142}, {36, 78, 98, 139, 159}, {36, 67, 94, 140},
            {39, 72, 92, 113, 149}, {29, 61, 102, 142}};
    private static int[][] frameRects;
    private static int[][] partRects;

    static final int[] barWidths;
    static final int[] angleTable;

    private static int[][] slotTable;

    static final int[][] bonusTable;

    static int screenState;
    static int menuState;
    private static int pendingAction;
    private static boolean menuActive;
    private static boolean needsRedraw;
    static int cursorIndex;
    private static int optionIndex;

    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont bulletSprite;
    private static BitmapFont coinIcon;
    static BitmapFont cursorSprite2;

    private static BitmapFont arrowSprites;
    private static BitmapFont arrowSprite;
    private static BitmapFont pageFrame;
    private static BitmapFont backdrop;

    private static BitmapFont cursorSprite;
    static BitmapFont[] effectSprites;

    static BitmapFont[] enemySprites;

    private static int cameraTarget;

    static PlayerController[] actors;

    static int scrollX;
    private static boolean hasBonus;
    static int frameCounter;
    private static boolean dialogOpen;

    static int gameMode;
    private static boolean fpsLimited;

    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;

    private static boolean debugMode;

    static String[][] textTable;
    static int currentStage;

    private static int menuState2;

    static int loadErrors;
    static int difficulty;
    private static int fadeTimer;
    static boolean playerWon;

    private static BitmapFont fontSprite;
    private static int lineHeight;

    static int bonusIndex;
    static int hitCount;
    static int caughtCount;

    static ActorSprite[] actorSprites;
    private static ActorSprite[] activeRacers;
    private static short[] dialogShorts;

    static Fighter[] backReels;

    static Fighter[] reels;

    static int leftScore;
    static int rightScore;
    static int indicatorFrame;

    private static int gaugeA;
    private static int gaugeAFill;
    private static int gaugeAIcon;
    private static int gaugeAStage;
    private static boolean gaugeAReady;
    private static boolean gaugeAArmed;

    private static BitmapFont textSprite;

    private static Fighter[] fighters;

    private static int gaugeBFill;
    private static int gaugeBIcon;
    private static int gaugeBStage;

    static String message;

    private static int[][] checkpoints;

    private static short[][][] iconFrames;

    static int blinkTimer;
    static boolean creditsDone2;

    private static boolean introDone2;

    static boolean inRound;

    private static int barLength;
    private static Fighter cursorReel;

    private static int cameraY;
    private static boolean musicLoaded;
    static boolean gameStarted;

    private static boolean exitFlag;

    // ------------ rendering ------------
    private static void paintState() {
        switch (currentStage) {
            case 0:
                drawScrollingBackground();

                paintReels();

                // While scrollX is above -36, actors 3 and 1 are parked at x = -183040, which
                // keeps them off the visible track. After that they are placed at 4096 and turned
                // to face 1.
                if (scrollX > -36) {
                    actors[3].setPosition(-183040, 0, 10368);
                    actors[3].facing = 0;
                    actors[1].setPosition(-183040, 0, 4992);
                    actors[1].facing = 0;
                } else {
                    actors[3].setPosition(4096, 0, 10368);
                    actors[3].facing = 1;
                    actors[1].setPosition(4096, 0, 4992);
                    actors[1].facing = 1;
                }

                // All four shadows are drawn before any body, so no shadow can paint over an
                // actor.
                for (int i = 0; i < 4; i++) {
                    actors[i].drawShadow(screenGraphics);
                }

                // Bodies are drawn from index 3 down to 0, so actors[0] always ends up on top.
                actors[3].draw(screenGraphics);
                actors[2].draw(screenGraphics);
                actors[1].draw(screenGraphics);
                actors[0].draw(screenGraphics);

                // draw scores
                fontSprite.drawFrame(screenGraphics, 0, 88, 181, 0);
                coinIcon.drawNumber(screenGraphics, leftScore, 52, 182, 0);
                coinIcon.drawNumber(screenGraphics, rightScore, 114, 182, 0);

                if (actors[0].highlighted) {
                    fontSprite.drawFrame(screenGraphics, 4 + indicatorFrame, 140, 189, 0);
                }

                // Converts the fixed-point x position into a marker offset on the track. The
                // +178432 shift makes the left end zero, >>7 drops the fraction bits, and *176/240
                // rescales from a 240-wide layout to this 176-wide screen. For example, posX =
                // -178432 gives offset 0 and the marker sits at x=71. posX = 0 gives
                // 1394*49*176/240 = 50091, and 50091/1394 = 35, so the marker sits at x=106.
                int timer1X = ((actors[2].posX + 178432) >> 7) * 49 * 176 / 240;
                int timer1Idx = timer1X / 1394;
                arrowSprites.drawFrame(screenGraphics, 1, 71 + timer1Idx, 179, 0);

                // Same mapping as the first marker, applied to actors[0]. It is drawn one pixel
                // row lower with frame 2 so the two markers stay distinguishable when they
                // overlap.
                int timer2X = ((actors[0].posX + 178432) >> 7) * 49 * 176 / 240;
                int timer2Idx = timer2X / 1394;
                arrowSprites.drawFrame(screenGraphics, 2, 71 + timer2Idx, 183, 0);

                textFont.setPalette(2);
                // Health width in pixels, using the same 240-to-176 rescale. For example, health
                // 1024 gives 1024*43*176/240/1024 = 31 px. The divisions are integer and run left
                // to right, so the result truncates at each step.
                int calc = actors[0].health * 43 * 176 / 240 / 1024;
                // The clip cuts frame 3 down to the health width. It must be reset to the full
                // 176x208 screen afterwards, or every later draw in the frame would be clipped
                // too.
                screenGraphics.setClip(71, 196, calc, 6);
                fontSprite.drawFrame(screenGraphics, 3, 71, 196, 0);
                screenGraphics.setClip(0, 0, 176, 208);
                break;
            case 1:
                drawScrollingBackground();

                if (inRound) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 36);
                    screenGraphics.fillRect(0, 172, 176, 36);
                    // Blinks with a 12-frame period: 6 frames shown, then 6 frames hidden.
                    if (blinkTimer % 12 < 6) {
                        arrowSprite.drawFrame(screenGraphics, 0, 7, 20, 0);
                    }

                    textFont.setPalette(5);
                    if (menuState2 != 6) {
                        textFont.drawString(screenGraphics, textTable[0][261], 88, 190, 3);
                    }
                } else if (menuState2 > 1) {
                    textFont.setPalette(8);
                    textFont.drawString(screenGraphics, textTable[0][184], 18, 191, 20);

                    // Clamps barLength to 0..73 so the clip width and the cursor x stay inside the
                    // 73-pixel track that starts at x=69.
                    if (barLength > 73) {
                        barLength = 73;
                    }
                    if (barLength < 0) {
                        barLength = 0;
                    }
                    int barVal = barLength;

                    // progress bar
                    screenGraphics.setColor(12632256);
                    screenGraphics.fillRect(69, 192, 73, 2);
                    screenGraphics.setClip(69, 192, barVal, 2);
                    fontSprite.drawFrame(screenGraphics, 2, 69, 190, 0);
                    screenGraphics.setClip(0, 0, 176, 208);

                    cursorReel.drawAt(screenGraphics, 69 + barLength, 190);
                }

                if (menuState2 > 1) {
                    bulletSprite.drawString(screenGraphics, message, 88, creditsDone2 ? 125 : 58, 3);
                }

                ((Fighter) actors[1]).mirrored = true;
                actors[1].drawAt(screenGraphics, 59, 117);
                ((Fighter) actors[1]).mirrored = false;
                actors[1].drawAt(screenGraphics, 117, 117);
                actors[0].drawAt(screenGraphics, 88, 156);

                if (!inRound) {
                    for (int i = 0; i < 3; i++) {
                        switch (i) {
                            case 0:
                                // Checkpoint rows are handled in pairs, rows 2i and 2i+1, each at
                                // a fixed offset from cameraY. A first column of 0 means the slot
                                // is empty and nothing is drawn. The frame passed is 15 minus the
                                // row's second value, so larger values give earlier frames.
                                if (checkpoints[i * 2][0] != 0) {
                                    drawIcon(cameraY - 48,
                                            134,
                                            15 - checkpoints[i * 2][1],
                                            checkpoints[i * 2][0]);
                                }

                                if (checkpoints[i * 2 + 1][0] != 0) {
                                    drawIcon(cameraY - 80,
                                            134,
                                            15 - checkpoints[i * 2 + 1][1],
                                            checkpoints[i * 2 + 1][0]);
                                }
                                break;
                            case 1:
                                if (checkpoints[i * 2][0] != 0) {
                                    drawIcon(cameraY - 16,
                                            157,
                                            15 - checkpoints[i * 2][1],
                                            checkpoints[i * 2][0]);
                                }

                                if (checkpoints[i * 2 + 1][0] != 0) {
                                    drawIcon(cameraY - 48,
                                            157,
                                            15 - checkpoints[i * 2 + 1][1],
                                            checkpoints[i * 2 + 1][0]);
                                }
                                break;
                            case 2:
                                if (checkpoints[i * 2][0] != 0) {
                                    drawIcon(cameraY + 16,
                                            134,
                                            15 - checkpoints[i * 2][1],
                                            checkpoints[i * 2][0]);
                                }

                                if (checkpoints[i * 2 + 1][0] != 0) {
                                    drawIcon(cameraY + 48,
                                            134,
                                            15 - checkpoints[i * 2 + 1][1],
                                            checkpoints[i * 2 + 1][0]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2:
                drawScrollingBackground();

                paintPanel();

                if (gaugeAReady && gaugeA > 30 && gaugeAArmed) {
                    fontSprite.drawFrame(screenGraphics, 7, 70, 144, 0);
                }

                if (!gaugeAReady && gaugeA > 30) {
                    fontSprite.drawFrame(screenGraphics, 8, 70, 163, 0);
                }

                // gauge bars
                // bar background
                textSprite.paintFrame(54, 4, 187, 0);
                textSprite.paintFrame(54, 91, 187, 0);

                screenGraphics.setClip(27, 191, 36, 6);
                // Maps a gauge fill in the range 0..150 onto the 36-pixel clip that starts at
                // x=27. For example, a fill of 75 places the sprite at 27+18 = 45, and 150 places
                // it at 63. The animation frame advances once every 3 ticks and cycles through 4
                // frames.
                textSprite.paintAnimFrame(11, (frameCounter / 3) % 4, 27 + gaugeBFill * 36 / 150, 191, 0);
                textSprite.drawFrame(screenGraphics, 55, 27, 191, 0);

                screenGraphics.setClip(113, 191, 36, 6);
                textSprite.paintAnimFrame(11, (frameCounter / 3) % 4, 113 + gaugeAFill * 36 / 150, 191, 0);
                textSprite.paintFrame(55, 113, 191, 0);

                // reset clip
                screenGraphics.setClip(0, 0, 176, 208);
                break;
            case 3:
                drawScrollingBackground();

                PlayerController player = actors[0];
                Fighter fighter = player;
                player.drawShadow(screenGraphics);

                for (int h = 0; h < 3 + difficulty; h++) {
                    ActorSprite enemy = actorSprites[h];
                    if (enemy == null || menuState2 != 2) {
                        continue;
                    }

                    if (actorSprites[h].state == 0 ||
                            actorSprites[h].state >= 2 ||
                            actorSprites[h].state < 2) {
                        actorSprites[h].drawShadow(screenGraphics);
                    }

                    if (actorSprites[h].hits > 2) {
                        int[] pos = new int[2];
                        // Joint coordinates carry 7 fraction bits. Scaling by 123>>7 and then >>7
                        // again gives screen pixels, and these are offset by scrollX+205
                        // horizontally and by 208 vertically, with y flipped.
                        pos[0] = actorSprites[h].joints[1][0] * 123 >> 7 >> 7;
                        pos[0] += (scrollX + 205);
                        pos[1] = (-actorSprites[h].joints[1][1] >> 7) * 123 >> 7;
                        pos[1] += 208;
                        int var = actorSprites[h].colorIndex;
                        // Each racer's marker is tinted by its colorIndex, offset by 2 to skip the
                        // first two palettes.
                        cursorSprite2.setPalette(var + 2);
                        cursorSprite2.drawFrame(screenGraphics, 7 + frameCounter % 2, pos[0], pos[1], 0);
                    }
                }

                // insertion sort by depth
                int activeCount = 0;
                int insertPos = 0;
                for (int h = 0; h < 3 + difficulty; h++) {
                    ActorSprite current;
                    if ((current = actorSprites[h]) != null) {
                        insertPos = 0;

                        // The strict > puts a racer after any existing racers of equal depth, so
                        // equal depths keep their index order.
                        while (insertPos < activeCount &&
                                activeRacers[insertPos].depth > current.depth) {
                            insertPos++;
                        }

                        for (int shift = activeCount; shift > insertPos; shift--) {
                            activeRacers[shift] = activeRacers[shift - 1];
                        }

                        activeRacers[insertPos] = current;
                        activeCount++;
                    }
                }

                int h;
                // Draws racers from back to front. The loop stops right after the first racer that
                // is shallower than the player, so the player is drawn in front of every racer
                // drawn so far. If the loop never breaks, h ends at 3+difficulty, the player is
                // drawn last, and the while loop below does nothing.
                for (h = 0; h < 3 + difficulty; h++) {
                    if (activeRacers[h] != null) {
                        activeRacers[h].draw(screenGraphics);

                        if (fighter.depth > activeRacers[h].depth) {
                            break;
                        }
                    }
                }

                fighter.draw(screenGraphics);
                // Skips the racer that was already drawn just before the break.
                h++;

                while (h < 3 + difficulty) {
                    if (activeRacers[h] != null) {
                        activeRacers[h].draw(screenGraphics);
                    }

                    h++;
                }

                // Clears the sort buffer so that entries from this frame cannot carry over into
                // the next frame's insertion sort.
                for (int j = 0; j < 3 + difficulty; j++) {
                    activeRacers[j] = null;
                }

                // draw the three icons, crossed out where lost
                textFont.setPalette(3);
                textFont.drawString(screenGraphics,
                        textTable[0][185],
                        172,
                        29,
                        24);
                for (int k = 0; k < 3; k++) {
                    // Icon x positions step leftwards in 8.8-pixel units, with integer rounding.
                    // For example, k=0,1,2 give x = 135, 127, 118.
                    int j = 135 - k * 12 * 176 / 240;

                    // Draws a 10x8 block of pixels from dialogShorts. The format 4444 stores each
                    // pixel as a 16-bit short with 4 bits per channel.
                    DirectUtils.getDirectGraphics(screenGraphics).drawPixels(dialogShorts,
                            true,
                            0,
                            10,
                            j,
                            29,
                            10,
                            8,
                            0,
                            4444);
                }

                for (int var = 0; var < 3; var++) {
                    // Crosses out the slots beyond hitCount. With hitCount 1, var = 0 and var = 1
                    // get a mark, at offsets (3-var) = 3 and 2. Each X is made of two diagonals,
                    // and each diagonal is drawn twice one pixel apart so it is 2 px thick.
                    if (3 - var > hitCount) {
                        int j = 135 - (3 - var) * 12 * 176 / 240;

                        // draw X-mark
                        screenGraphics.setColor(16711680);
                        screenGraphics.drawLine(j + 8,
                                29,
                                j + 17 - 1,
                                37);
                        screenGraphics.drawLine(j + 8 + 1,
                                29,
                                j + 17,
                                37);
                        screenGraphics.drawLine(j + 8,
                                37,
                                j + 17 - 1,
                                29);
                        screenGraphics.drawLine(j + 8 + 1,
                                37,
                                j + 17,
                                29);
                    }
                }

                textFont.drawString(screenGraphics,
                        String.valueOf("") + caughtCount + "/" +
                                (3 + difficulty) + " " +
                                textTable[0][291],
                        172,
                        39,
                        24);

                textFont.setPalette(3);
                textFont.drawString(screenGraphics, textTable[0][290], 88, 61, 17);
                textFont.setPalette(10);
                // lineHeight is shown in units of 12, and negative values display as 0.
                textFont.drawString(screenGraphics,
                        String.valueOf(lineHeight < 0 ? 0 : lineHeight / 12),
                        88,
                        70,
                        17);

                textFont.setPalette(3);

                // draw big panel
                drawGradientRect(screenGraphics,
                        77,
                        41,
                        22,
                        13,
                        16146603,
                        16287691,
                        true);
                // Borders for the panel: light on the top edge and light on the bottom edge, each
                // 2 px, framing the 22x13 gradient above.
                drawLineAbove(77,
                        41,
                        99,
                        41,
                        borderLight,
                        2,
                        true);
                drawLineBelow(77,
                        53,
                        99,
                        53,
                        borderLight,
                        2,
                        true);
                effectSprites[3].setPalette(bonusIndex);
                // Text anchor 33 combines HCENTER (1) and BOTTOM (32) in the lcdui anchor
                // constants, so the text sits directly above the icon drawn at y=42.
                textFont.drawString(screenGraphics, textTable[0][186], 88, 34, 33);
                effectSprites[3].drawFrame(screenGraphics, 0, 88, 42, 0);
                break;
            default:
                break;
        }

        // The page frame and title appear only outside a round. The frame index follows
        // currentStage, and the title string is 78+currentStage.
        if (!inRound) {
            // draw frame
            pageFrame.drawFrame(screenGraphics,
                    0 + currentStage,
                    2,
                    30,
                    0);

            headerFont.setPalette(0);
            BitmapFont there1 = headerFont;
            Graphics here = screenGraphics;
            String where = textTable[0][78 + currentStage];
            int what = 29;
            // The stage-2 title is raised 7 px, which moves it from y=9 to y=2.
            int why = 9 + (currentStage == 2 ? -7 : 0);
            there1.drawString(here,
                    where,
                    what,
                    why,
                    20);
        }

        // Overlay states 0, 1, 4, 5 and 8 return as soon as they finish drawing. They are the last
        // thing painted in the frame.
        switch (menuState2) {
            case 0:
                shadeRect(0, 0, 176, 208);
                backdrop.drawFrame(screenGraphics, 0, 15, 194, 0);
                drawPanel(screenGraphics, 58, 118, 95, 54, 9);
                textFont.setPalette(7);
                // The intro text is chosen per stage as entries 248+stage. Once the intro has been
                // seen, entry 252 is used instead and the cursor is placed.
                int textIndex = 248 + currentStage;
                if (introDone2) {
                    textIndex = 252;
                    setCursor(105, 106);
                }
                textFont.drawWrappedText(textTable[0][textIndex],
                        textFont.wrapText(textTable[0][textIndex], 88, 0),
                        105,
                        145,
                        0,
                        -1,
                        3,
                        false);
                return;
            case 1:
                Graphics graphics = screenGraphics;
                drawBands(graphics, 0);

                // A positive loadErrors is shown as a number in place of the normal caption. The
                // second test covers every other value, so this case always returns before
                // reaching its break.
                if (loadErrors > 0) {
                    headerFont.paintString(String.valueOf("") + loadErrors, 88, 104, 3);
                    return;
                }

                if (loadErrors <= 0) {
                    headerFont.paintString(textTable[0][253],
                            88,
                            104,
                            3);
                    return;
                }
                break;
            case 4:
                // The caption x follows cameraTarget in steps of 18 px. For example, cameraTarget
                // 7 puts the text at x=90.
                int px = 18 * cameraTarget - 36;
                graphics = screenGraphics;
                drawBands(graphics, 0);
                if (playerWon) {
                    headerFont.paintString(textTable[0][17],
                            px,
                            104,
                            3);
                    return;
                }

                headerFont.paintString(textTable[0][254],
                        px,
                        104,
                        3);
                return;
            case 8:
                // dialog background
                drawGradientRect(screenGraphics,
                        34,
                        65,
                        107,
                        62,
                        16558413,
                        16768665,
                        true);
                drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
                drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
                textFont.setPalette(8);
                textFont.drawString(screenGraphics, textTable[0][10], 88, 78, 3);
                // selection bar
                drawGradientRect(screenGraphics,
                        35,
                        96 + 13 * optionIndex,
                        105,
                        10,
                        16668887,
                        16668887,
                        false);
                screenGraphics.setColor(13918975);
                screenGraphics.drawRect(35,
                        96 + 13 * optionIndex,
                        105,
                        10);
                // The selected entry gets palette 1 and the others get palette 7.
                textFont.setPalette(optionIndex == 0 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][105],
                        88,
                        101,
                        3);
                textFont.setPalette(optionIndex == 1 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][106],
                        88,
                        114,
                        3);

                cursorSprite.drawFrame(screenGraphics,
                        0 + frameCounter % 4,
                        66,
                        105 + 13 * optionIndex,
                        0);
                return;
            case 5:
                paintTraining();
                setCursor(95, -1);
                return;
            case 6:
                // dialog background
                drawGradientRect(screenGraphics,
                        34,
                        65,
                        107,
                        62,
                        16558413,
                        16768665,
                        true);
                drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
                drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
                textFont.setPalette(8);
                textFont.paintCaption(textTable[0][260],
                        88,
                        78,
                        3);
                // selection bar
                drawGradientRect(screenGraphics,
                        35,
                        96 + 13 * optionIndex,
                        105,
                        10,
                        16668887,
                        16668887,
                        false);
                screenGraphics.setColor(13918975);
                screenGraphics.drawRect(35,
                        96 + 13 * optionIndex,
                        105,
                        10);
                textFont.setPalette(optionIndex == 0 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][105],
                        88,
                        101,
                        3);
                textFont.setPalette(optionIndex == 1 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][106],
                        88,
                        114,
                        3);

                cursorSprite.drawFrame(screenGraphics,
                        0 + frameCounter % 4,
                        66,
                        105 + 13 * optionIndex,
                        0);
                break;
            default:
                break;
        }
    }

    /**
     * Each back reel is updated and drawn before its front reel with the same index. This requires
     * reels to be at least as long as backReels.
     */
    private static void paintReels() {
        for (int i = 0; i < backReels.length; i++) {
            backReels[i].update();
            backReels[i].draw(screenGraphics);
            reels[i].update();
            reels[i].draw(screenGraphics);
        }
    }

    private static void paintPanel() {
        textSprite.drawFrame(screenGraphics, 1, 88, 161, 0);
        textSprite.drawFrame(screenGraphics, 0, 88, 26, 0);
        textSprite.drawFrame(screenGraphics, 25, 91, 94, 1);
        // Fighter animations are forced to the gauge stages only while menuState2 is not 3 or 4.
        // In those two states the fighters keep playing whatever animation they already have.
        if (menuState2 != 4 && menuState2 != 3) {
            if (fighters[0].animation != gaugeAStage) {
                fighters[0].setAnimation(gaugeAStage, 0);
            }

            if (fighters[1].animation != gaugeBStage) {
                fighters[1].setAnimation(gaugeBStage, 0);
            }
        }

        // draw fighters back to front
        for (int j = 5; j >= 0; j--) {
            if (j == 3) {
                textSprite.drawFrame(screenGraphics, 25, 84, 94, 0);
            }

            if (fighters[j] != null) {
                if (j == 2 &&
                        (menuState2 == 3 || menuState2 == 4) &&
                        (fighters[2].animation == 10 || fighters[2].animation == 9)) {
                    BitmapFont la = fighters[2].sprites[0];
                    // The overlay frame is read from the fighter's current animation frame. The &
                    // 0xff reads the stored byte as unsigned (0..255), and subtracting 40 turns it
                    // into an index into enemySprites[0].
                    int frameOffset = la.animStarts[fighters[2].animation] +
                            fighters[2].frame;
                    int code = la.frameIndices[frameOffset] & 0xff;
                    code -= 40;
                    // The overlay side follows the winner: x=124 with flip 1 when the player won,
                    // otherwise x=51 with no flip.
                    if (playerWon) {
                        fighters[j].draw(screenGraphics);
                        enemySprites[0].paintFrame(code,
                                124,
                                177,
                                1);
                    } else {
                        fighters[j].draw(screenGraphics);
                        enemySprites[0].paintFrame(code,
                                51,
                                177,
                                0);
                    }
                } else {
                    fighters[j].draw(screenGraphics);
                }
            }
        }

        // During states 3 and 4, only the winning side's icon is drawn until fadeTimer passes 23.
        // After that both icons are drawn.
        if ((menuState2 != 4 && menuState2 != 3) || playerWon || fadeTimer > 23) {
            textSprite.paintAnimFrame(7, gaugeAIcon, 51, 177, 0);
            enemySprites[0].paintFrame(gaugeAIcon, 51, 177, 0);
            BitmapFont he = cursorSprite2;
            int what = 37;
            // The cursor's y follows the icon frame's vertical offset, so it stays attached to the
            // icon.
            int where = 161 + enemySprites[0].frameOffsetsY[gaugeAIcon];
            he.paintFrame(3, what, where, 0);
        }

        if ((menuState2 != 4 && menuState2 != 3) || !playerWon || fadeTimer > 23) {
            textSprite.paintAnimFrame(8, gaugeBIcon, 124, 177, 0);
            enemySprites[0].paintFrame(gaugeBIcon, 124, 177, 1);
        }
    }

    private static void drawIcon(int x, int y, int frame, int type) {
        int index;
        // Maps a checkpoint type to a row of iconFrames. Types not listed fall to row 6, so
        // iconFrames needs at least 7 rows.
        switch (type) {
            case 0x2:
                index = 3;
                break;
            case 0x4:
                index = 0;
                break;
            case 0x5:
                index = 1;
                break;
            case 0x6:
                index = 2;
                break;
            case 0x7:
                index = 4;
                break;
            case 0x9:
                index = 5;
                break;
            default:
                index = 6;
                break;
        }

        // Only the upper bound is clamped: any frame of 15 or more shows frame 14.
        if (frame >= 15) {
            frame = 14;
        }

        // Draws a 28x28 block of pixels in the 4444 format, 16 bits per pixel, with transparency
        // enabled.
        DirectUtils.getDirectGraphics(screenGraphics).drawPixels(iconFrames[index][frame],
                true, 0, 28, x, y, 28, 28, 0,
                4444);
    }

    /**
     * Called when the canvas becomes visible again. It restores redraw and frame pacing, then
     * resumes or re-enters the state that was interrupted. Every path ends with optionIndex set to
     * 1 and menuActive cleared.
     */
    public final void showNotify() {
        debugMode = true;
        fpsLimited = false;
        needsRedraw = true;
        dialogOpen = false;

        switch (screenState) {
            case 4:
            case 8:
                if (musicLoaded) {
                    // Music restarts only if it was loaded, no action 42 is pending, and the exit
                    // flag is not set.
                    if (pendingAction != 42) {
                        if (!exitFlag) {
                            gameStarted = true;
                            playTrack(0);
                        }
                    }
                }
                break;
            case 11:
            case 45:
                if (gameMode != 3 && menuState != 6) {
                    dialogOpen = true;

                    // The pause state is entered only when no other action is pending, so a queued
                    // action is not replaced.
                    if (pendingAction == 0) {
                        changeState(45);
                    }
                }
                break;
            case 14:
                if ((menuState2 == 4 ||
                        menuState2 == 5 ||
                        menuState2 == 8 ||
                        menuState2 == 0 ||
                        menuState2 == 1 ||
                        menuState2 == 6)) {

                } else {
                    // On stage 1, a menuState2 beyond 6 is rolled back to 6 and both actors are
                    // reset to animation 17 before the pause state is entered.
                    if (currentStage == 1) {
                        if (menuState2 > 6) {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                            menuState2 = 6;
                        }

                        cursorIndex = 0;
                        introDone2 = true;
                    }

                    changeState(45);
                }
                break;
            case 22:
                changeState(45);
                break;
            case 23:
                changeState(23);
                break;
            case 26:
                changeState(26);
                break;
            default:
                break;
        }

        optionIndex = 1;
        menuActive = false;
    }

    /**
     * Called when the canvas is hidden. It marks the menu and dialog as active, stops both audio
     * channels, and clears key state so keys held before the interruption do not stay pressed.
     */
    public final void hideNotify() {
        menuActive = true;
        dialogOpen = true;
        fpsLimited = true;
        stopTrack();
        stopLoop();
        resetKeys();
    }

}
