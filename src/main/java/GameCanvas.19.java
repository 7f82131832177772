import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] characterBoxes = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
            {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
            {66, 172, 90, 59, 90}};
    static final byte[] packedData;
    // Four stat bar percentages per character
    static final int[] barWidths;
    static final int[] angleTable;
    private static int[][] gridData;
    /** Set when the whole screen has to be drawn again */
    private static boolean needsRedraw;
    // Selection step on the character screen, cursor row on the menus
    static int cursorIndex;
    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont characterSprites;
    private static BitmapFont cursorSprite;
    // Character slots: two picked by the player, two drawn at random
    private static int[] selectedSlots;
    static int frameCounter;
    static int difficultyIndex;
    private static boolean[] characterUnlocked;
    private static boolean choosingDifficulty;
    private static boolean firstPicked;
    private static boolean secondPicked;
    private static boolean thirdRevealed;
    private static boolean fourthRevealed;
    private static boolean[] slotTaken;
    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;
    static int keyState;
    static String[][] textTable;
    static int creditIndex;
    static int creditLine;
    static int creditScroll;
    static int creditDelay;
    // True while the random picks are rolling
    private static boolean inputLocked;
    private static boolean thirdStarted;
    private static boolean fourthStarted;
    private static boolean thirdStopped;
    private static boolean fourthStopped;
    private static int phaseOneEnd;
    private static int phaseTwoEnd;
    private static int phaseThreeEnd;
    private static int phaseFourEnd;
    private static int holdEnd;

    private static void updateCharacterSelect() {
        // Back key
        if ((keyState & 0x10000) != 0) {
            // Back steps the selection back one level: leave the screen, leave difficulty choice,
            // or undo the first pick. Undoing the first pick is not possible while the rolls are
            // running.
            if (!firstPicked) {
                selectedSlots = new int[4];
                enterState(8);
            } else if (choosingDifficulty) {
                choosingDifficulty = false;
                fourthRevealed = false;
                thirdRevealed = false;
                secondPicked = false;
                cursorIndex = 1;
                slotTaken[selectedSlots[1]] = false;
                setSoftKeys(98, 99);
            } else if (firstPicked && !inputLocked) {
                firstPicked = false;
                cursorIndex = 0;
                slotTaken[selectedSlots[0]] = false;
            }
            needsRedraw = true;
        // Confirm key
        } else if ((keyState & 0xc020) != 0 && !secondPicked || (keyState & 0xc020) != 0 && choosingDifficulty) {
            if (cursorIndex == 0) {
                firstPicked = true;
                cursorIndex = 1;
                slotTaken[selectedSlots[0]] = true;
                int next = selectedSlots[0];
                // This loop looks for the first free, unlocked slot after the first pick so the
                // second cursor starts on a valid character. If it runs past slot 7 or reaches a
                // locked slot, it restarts the search from 0.
                while (next < 8 && slotTaken[next]) {
                    next++;
                    selectedSlots[1] = next;
                    if (selectedSlots[1] < 8 && characterUnlocked[selectedSlots[1]]) {
                        continue;
                    }
                    selectedSlots[1] = 0;
                    next = 0;
                }
            } else if (cursorIndex == 1) {
                // A second pick equal to the first is not marked as taken. The lock and soft key
                // changes below still run in either case.
                if (selectedSlots[0] != selectedSlots[1]) {
                    secondPicked = true;
                    cursorIndex = 2;
                    slotTaken[selectedSlots[1]] = true;
                    int next = selectedSlots[1];
                    while (next < 8 && slotTaken[next]) {
                        next++;
                        selectedSlots[2] = next;
                        if (selectedSlots[2] < 8 && characterUnlocked[selectedSlots[2]]) {
                            continue;
                        }
                        selectedSlots[2] = 0;
                        next = 0;
                    }
                }
                frameCounter = 0;
                // Confirming the second pick locks input and starts the random rolls from frame 0.
                // Left, right and back are ignored until the rolls finish.
                inputLocked = true;
                setSoftKeys(-1, -1);
            } else if (choosingDifficulty) {
                beginStage(44);
            }
            needsRedraw = true;
        // Left
        } else if ((keyState & 0x1010) != 0 && !inputLocked) {
            if (!choosingDifficulty) {
                switch (cursorIndex) {
                    case 0:
                        // The do-while always moves at least one step and skips locked characters.
                        // It loops forever if no character is unlocked.
                        do {
                            selectedSlots[0]--;
                            if (selectedSlots[0] < 0) {
                                selectedSlots[0] = 7;
                            }
                        } while (!characterUnlocked[selectedSlots[0]]);
                        break;
                    case 1:
                        // The second cursor also skips slots already taken, so it cannot land on
                        // the first pick.
                        do {
                            selectedSlots[1]--;
                            if (selectedSlots[1] < 0) {
                                selectedSlots[1] = 7;
                            }
                        } while (!characterUnlocked[selectedSlots[1]] || slotTaken[selectedSlots[1]]);
                        break;
                    default:
                        break;
                }
            } else if (--difficultyIndex < 0) {
                difficultyIndex = 2;
            }
            needsRedraw = true;
        // Right
        } else if ((keyState & 0x2040) != 0 && !inputLocked) {
            if (!choosingDifficulty) {
                switch (cursorIndex) {
                    case 0:
                        do {
                            selectedSlots[0]++;
                            if (selectedSlots[0] >= 8) {
                                selectedSlots[0] = 0;
                            }
                        } while (!characterUnlocked[selectedSlots[0]]);
                        break;
                    case 1:
                        do {
                            selectedSlots[1]++;
                            if (selectedSlots[1] >= 8) {
                                selectedSlots[1] = 0;
                            }
                        } while (!characterUnlocked[selectedSlots[1]] || slotTaken[selectedSlots[1]]);
                        break;
                    default:
                        break;
                }
            } else if (++difficultyIndex > 2) {
                difficultyIndex = 0;
            }
            needsRedraw = true;
        }
        // Roll the two random slots, slowing down until each one stops
        if (inputLocked) {
            needsRedraw = true;
            // The first locked frame seeds slot 2, the next seeds slot 3, and only then does
            // rolling start, so each seed costs one frame.
            if (!thirdStarted) {
                selectedSlots[2] = randomRange(0, 7);
                thirdStarted = true;
            } else if (!fourthStarted) {
                selectedSlots[3] = randomRange(0, 7);
                fourthStarted = true;
            } else if (!thirdRevealed) {
                // The roll slows in stages: one step per frame before phaseOneEnd, every second
                // frame before phaseTwoEnd, every fourth frame before phaseThreeEnd. Between
                // phaseThreeEnd and phaseFourEnd it holds still, then stops after phaseFourEnd.
                if (frameCounter < phaseOneEnd) {
                    selectedSlots[2]++;
                } else if (frameCounter < phaseTwoEnd) {
                    if (frameCounter % 2 == 0) {
                        selectedSlots[2]++;
                    }
                } else if (frameCounter < phaseThreeEnd) {
                    if (frameCounter % 4 == 0) {
                        selectedSlots[2]++;
                    }
                } else if (frameCounter > phaseFourEnd) {
                    // At the stop, slot 2 moves past slots 0 and 1 so the random pick can never
                    // copy a player pick. Two of eight slots are excluded, so this loop always
                    // ends.
                    while (selectedSlots[2] == selectedSlots[0] || selectedSlots[2] == selectedSlots[1]) {
                        selectedSlots[2]++;
                        if (selectedSlots[2] > 7) {
                            selectedSlots[2] = 0;
                        }
                    }
                    thirdRevealed = true;
                    frameCounter = 0;
                    thirdStopped = true;
                }
                // The increments above can push the index to 8. It wraps here before the frame is
                // drawn as a sprite frame or array index.
                if (selectedSlots[2] > 7 && !thirdStopped) {
                    selectedSlots[2] = 0;
                }
                // While still rolling, the shown value skips the player's picks so the spinning
                // slot never displays a taken character.
                while (!thirdStopped && (selectedSlots[2] == selectedSlots[0] || selectedSlots[2] == selectedSlots[1])) {
                    selectedSlots[2]++;
                    if (selectedSlots[2] > 7) {
                        selectedSlots[2] = 0;
                    }
                }
            } else if (!fourthRevealed || fourthStopped) {
                // After slot 2 stops, the screen waits until frameCounter passes holdEnd, then
                // moves the portrait cursor to slot 3 and restarts the count for the second roll.
                if (thirdStopped) {
                    if (frameCounter > holdEnd) {
                        thirdStopped = false;
                        cursorIndex = 3;
                        frameCounter = 0;
                    }
                } else if (!fourthStopped) {
                    if (frameCounter < phaseOneEnd) {
                        selectedSlots[3]++;
                    } else if (frameCounter < phaseTwoEnd) {
                        if (frameCounter % 2 == 0) {
                            selectedSlots[3]++;
                        }
                    } else if (frameCounter < phaseThreeEnd) {
                        if (frameCounter % 4 == 0) {
                            selectedSlots[3]++;
                        }
                    } else if (frameCounter > phaseFourEnd) {
                        // Slot 3 is kept clear of all three other slots. Three of eight values are
                        // excluded, so the loop ends within at most three steps.
                        while (selectedSlots[3] == selectedSlots[0] || selectedSlots[3] == selectedSlots[1] || selectedSlots[3] == selectedSlots[2]) {
                            selectedSlots[3]++;
                            if (selectedSlots[3] > 7) {
                                selectedSlots[3] = 0;
                            }
                        }
                        fourthRevealed = true;
                        fourthStopped = true;
                        frameCounter = 0;
                    }
                    if (selectedSlots[3] > 7 && !fourthStopped) {
                        selectedSlots[3] = 0;
                    }
                    // Only the first two equality tests depend on fourthStopped, so a match with
                    // slot 2 keeps advancing slot 3 even after it has stopped. The wrap check
                    // inside the loop keeps the index in 0..7 either way.
                    while (!fourthStopped && (selectedSlots[3] == selectedSlots[0] || selectedSlots[3] == selectedSlots[1]) || selectedSlots[3] == selectedSlots[2]) {
                        selectedSlots[3]++;
                        if (selectedSlots[3] > 7) {
                            selectedSlots[3] = 0;
                        }
                    }
                } else if (fourthStopped && frameCounter > holdEnd + 3) {
                    thirdStarted = false;
                    fourthStarted = false;
                    choosingDifficulty = true;
                    inputLocked = false;
                    fourthStopped = false;
                    frameCounter = 0;
                }
            }
            if (choosingDifficulty) {
                setSoftKeys(108, 93);
            }
        }
    }

    private static void paintCharacterSelect() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            fillGradient(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawTitleBar(screenGraphics, 3, 1);
            textFont.setPalette(8);
            BitmapFont titleFont = textFont;
            Graphics titleGraphics = screenGraphics;
            String title;
            if (!secondPicked) {
                // Title entries 25 and 26 follow the cursor during the player's picks. After that,
                // one fixed title covers the roll and one covers difficulty choice.
                int titleIndex = 25 + cursorIndex;
                title = textTable[0][titleIndex];
            } else {
                title = !choosingDifficulty ? textTable[0][230] : textTable[0][227];
            }
            titleFont.drawString(titleGraphics, title, 88, 52, 3);
            screenGraphics.setColor(16776960);
            screenGraphics.drawRect(16, 78, 66, 52);
            screenGraphics.drawRect(15, 77, 68, 54);
            fillGradient(screenGraphics, 17, 79, 64, 51, 16558413, 16768665, false);
            // Portrait of the highlighted character
            screenGraphics.setClip(16, 78, 66, 52);
            // Slots 0 and 1 draw their portrait at x 60 with transform 0. The random slots 2 and 3
            // draw at x 40 with transform 1.
            characterSprites.drawFrame(screenGraphics, 0 + selectedSlots[cursorIndex], cursorIndex != 0 && cursorIndex != 1 ? 40 : 60, 141, cursorIndex != 0 && cursorIndex != 1 ? 1 : 0);
            screenGraphics.setClip(0, 0, 176, 208);
            BitmapFont nameFont = headerFont;
            Graphics nameGraphics = screenGraphics;
            int nameIndex = 29 + selectedSlots[cursorIndex];
            nameFont.drawString(nameGraphics, textTable[0][nameIndex], 14, 68, 6);
            headerFont.drawString(screenGraphics, textTable[0][19], 88, 188, 3);
            // Four boxes for the chosen and drawn characters
            screenGraphics.setColor(16768665);
            screenGraphics.fillRect(10, 177, 20, 20);
            screenGraphics.fillRect(32, 177, 20, 20);
            screenGraphics.fillRect(122, 177, 20, 20);
            screenGraphics.fillRect(144, 177, 20, 20);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(9, 176, 21, 21);
            screenGraphics.drawRect(31, 176, 21, 21);
            screenGraphics.drawRect(121, 176, 21, 21);
            screenGraphics.drawRect(143, 176, 21, 21);
            if (firstPicked) {
                // Small icons are sprite frames 16 and up, one per character. Random slots draw
                // with transform 1 on the right side.
                characterSprites.drawFrame(screenGraphics, 16 + selectedSlots[0], 11, 178, 0);
            }
            if (secondPicked) {
                characterSprites.drawFrame(screenGraphics, 16 + selectedSlots[1], 33, 178, 0);
            }
            if (thirdRevealed) {
                characterSprites.drawFrame(screenGraphics, 16 + selectedSlots[2], 141, 178, 1);
            }
            if (fourthRevealed) {
                characterSprites.drawFrame(screenGraphics, 16 + selectedSlots[3], 163, 178, 1);
            }
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, textTable[0][55], 138, 85, 3);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterStats[selectedSlots[cursorIndex]][8]).toString(), 138, 93, 3);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, textTable[0][54], 138, 101, 3);
            textFont.setPalette(7);
            BitmapFont characterFont = textFont;
            Graphics characterGraphics = screenGraphics;
            int characterIndex = 37 + characterStats[selectedSlots[cursorIndex]][0];
            characterFont.drawString(characterGraphics, textTable[0][characterIndex], 138, 109, 3);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, textTable[0][56], 138, 117, 3);
            textFont.setPalette(7);
            BitmapFont difficultyFont = textFont;
            Graphics difficultyGraphics = screenGraphics;
            int difficultyText = 45 + characterStats[selectedSlots[cursorIndex]][7];
            difficultyFont.drawString(difficultyGraphics, textTable[0][difficultyText], 138, 125, 3);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, textTable[0][58], 14, 139, 6);
            textFont.drawString(screenGraphics, textTable[0][59], 14, 147, 6);
            textFont.drawString(screenGraphics, textTable[0][60], 14, 155, 6);
            textFont.drawString(screenGraphics, textTable[0][61], 14, 163, 6);
            // Stat bars
            for (int bar = 0; bar < 4; bar++) {
                screenGraphics.setColor(16777215);
                // Each bar row is 8 pixels apart (bar+1 shifted by 3). The bar is inset one pixel
                // from its frame.
                screenGraphics.drawRect(65, 131 + (bar + 1 << 3), 36, 4);
                // barWidths holds four percentages per character, so the character index shifts
                // left by 2. For example, 50% gives 35*50/100 = 17 pixels of the 35-pixel bar.
                fillBar(6737151, 66, 132 + (1 + bar << 3), 35 * barWidths[(selectedSlots[cursorIndex] << 2) + bar] / 100, 3);
            }
            textFont.drawString(screenGraphics, textTable[0][23], 138, 139, 3);
            textFont.drawString(screenGraphics, textTable[0][24], 138, 147, 3);
            textFont.setPalette(7);
            BitmapFont speedFont = textFont;
            int speedIndex = 67 + characterStats[selectedSlots[cursorIndex]][1];
            speedFont.drawTitle(textTable[0][speedIndex], 138, 158, 3);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(11, 169, 165, 169);
        }
        // The arrows bob by one pixel every two frames, using frameCounter/2 % 2.
        if (!choosingDifficulty) {
            drawSideArrows(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 33, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        } else if (choosingDifficulty) {
            Graphics panelGraphics;
            fillGradient(panelGraphics = screenGraphics, 108, 61, 59, 14, 16558413, 16768665, true);
            drawEdgeTop(108, 61, 167, 61, borderLight, 2, true);
            drawEdgeBottom(108, 75, 167, 75, borderDark, 2, true);
            fillGradient(panelGraphics, 117, 68, 41, 7, 16668887, 16668887, false);
            screenGraphics.setColor(13918975);
            screenGraphics.drawRect(117, 68, 41, 7);
            textFont.setPalette(8);
            textFont.drawLabel(textTable[0][228], 138, 63, 3);
            textFont.setPalette(1);
            BitmapFont choiceFont = textFont;
            int choiceIndex = 86 + difficultyIndex;
            choiceFont.drawLabel(textTable[0][choiceIndex], 138, 72, 3);
            cursorSprite.drawFrame(panelGraphics, 13, 114 - frameCounter / 2 % 2, 72, 0);
            cursorSprite.drawFrame(panelGraphics, 14, 161 + frameCounter / 2 % 2, 72, 0);
        }
        drawCellStrip(7, 22, 21, 22, 8, 16668887, 16777215);
        drawCellIcons(screenGraphics, 9, 24, 8, 16);
        Graphics stripGraphics = screenGraphics;
        if (firstPicked) {
            // On the strip, each character cell is 20 pixels wide starting at x 7. Player picks
            // are outlined in 16776960, random ones in 16711680.
            drawOutline(stripGraphics, 7 + 20 * selectedSlots[0], 22, 21, 21, 16776960);
        }
        if (secondPicked) {
            drawOutline(stripGraphics, 7 + 20 * selectedSlots[1], 22, 21, 21, 16776960);
        }
        if (thirdRevealed) {
            drawOutline(stripGraphics, 7 + 20 * selectedSlots[2], 22, 21, 21, 16711680);
        }
        if (fourthRevealed) {
            drawOutline(stripGraphics, 7 + 20 * selectedSlots[3], 22, 21, 21, 16711680);
        }
        // The current cursor cell is outlined last, so it is drawn over the pick outlines.
        drawOutline(stripGraphics, 7 + 20 * selectedSlots[cursorIndex], 22, 21, 21, !secondPicked ? 16776960 : 16711680);
        textFont.setPalette(8);
        textFont.drawString(screenGraphics, textTable[3][38], 18 + 20 * selectedSlots[0], 44, 3);
    }

    private static void paintDifficultyMenu() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            fillGradient(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            fillGradient(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
            drawEdgeTop(34, 65, 141, 65, borderLight, 2, true);
            drawEdgeBottom(34, 127, 141, 127, borderDark, 2, true);
            textFont.setPalette(8);
            String header = new StringBuffer().append(textTable[0][98]).append(" ").append(textTable[0][228]).toString();
            textFont.drawString(screenGraphics, header, 88, 78, 3);
            // Menu rows are 13 pixels apart. The highlight box and cursor sprite follow
            // cursorIndex in the range 0..2.
            fillGradient(screenGraphics, 35, 91 + 13 * cursorIndex, 105, 10, 16668887, 16668887, false);
            screenGraphics.setColor(13918975);
            screenGraphics.drawRect(35, 91 + 13 * cursorIndex, 105, 10);
            for (int row = 0; row < 3; row++) {
                textFont.setPalette(cursorIndex == row ? 1 : 7);
                textFont.drawString(screenGraphics, textTable[0][86 + row], 74, 96 + 13 * row, 6);
            }
            drawTitleBar(screenGraphics, 3, 2);
        }
        // The cursor sprite is redrawn every frame, cycling four animation frames, even when the
        // rest of the screen is not redrawn.
        cursorSprite.drawFrame(screenGraphics, 0 + frameCounter % 4, 58, 100 + 13 * cursorIndex, 0);
    }

    private static void paintConfirmMenu() {
        if (needsRedraw) {
            drawDialog(209);
        }
        textFont.drawTitle(textTable[0][262], 113, 65, 3);
        for (int option = 0; option < 2; option++) {
            if (option == cursorIndex) {
                fillGradient(screenGraphics, 60, 91 + 13 * option - 7, 106, 16, 16668887, 16668887, false);
                // At option 1, option-1 is 0, so the cursor sits at y 108, which is 91+13+4 for
                // the second row. This line runs only when option equals cursorIndex.
                cursorSprite.drawFrame(screenGraphics, 0 + frameCounter % 4, 80, 108 + 13 * (option - 1), 0);
            }
            textFont.setPalette(option == cursorIndex ? 1 : 7);
            textFont.drawString(screenGraphics, textTable[0][105 + option], 113, 91 + 13 * option, 3);
        }
    }
}
