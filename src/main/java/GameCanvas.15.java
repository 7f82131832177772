import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] frameRects;
    private static int[] colorSlots;
    private static int[] levelList;
    static final int[] angleTable;
    // item prices per shop category
    private static int[][] cellFlags2;
    static int screenState;
    static int menuState;
    private static int selectedTab;
    static int assetsLoaded;
    private static boolean needsRedraw;
    static int cursorIndex;

    private static BitmapFont textFont;
    private static BitmapFont floorSprite;
    private static BitmapFont ballSprite;
    private static BitmapFont characterSprites;
    private static BitmapFont buttonSprites;
    private static BitmapFont frontLayer;
    private static BitmapFont backdrop;
    private static Image backgroundImage;
    private static Image backBuffer;
    private static BitmapFont cursorSprite;
    private static BitmapFont buttonLeft;
    private static short[][] frameDataB;
    private static boolean bonusReady;
    private static boolean finishReached;
    static int frameCounter;
    private static boolean aiEnabled;
    private static int currentIndex;
    private static boolean confirmed;
    private static boolean cancelled;
    static int levelIndex;
    private static int currentSlot;
    private static int bonusScore;
    private static int levelThreshold;
    private static String playerName;
    static int cameraX;
    static int bootsSlot;
    static int cameraZ;
    private static boolean[] slotEnabled;
    private static boolean[] allowedC;
    private static boolean[] allowedD;
    private static boolean[] defeatedFlags;
    private static boolean dialogOpen2;
    private static boolean itemSelected;
    private static boolean changePending;
    private static boolean dialogLocked;
    private static int[][] boardGrid;
    private static int boardSize;
    private static int baseOffset;
    private static int messageTimer;
    private static int dialogMode;
    private static boolean facingLeft;
    private static int animFrame;
    private static boolean animLoop;
    private static int animSpeed;
    private static boolean flashing;
    // points at the ownership array of the shop category in use
    private static boolean[] activeOwned;
    private static int menuSelection;
    private static String currentMessage;
    private static int levelStars;
    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;
    static int keyState;
    static String[][] textTable;
    private static int anchorX;
    private static int anchorY;
    private static int currentX;
    private static int currentY;
    private static int keyMapLast;
    private static int keyMapNext;
    private static int keyMapPrev;
    private static int keyMapTotal;
    private static boolean inMove;

    /**
     * Draws the location screen: background, markers, the four place labels and the hint box.
     */
    private static void drawStoreScreen() {
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 44783, 16710334, false);
        screenGraphics.setColor(3188162);
        screenGraphics.fillRect(6, 4, 164, 154);

        screenGraphics.drawImage(backgroundImage, 6, 4, 20);
        screenGraphics.drawImage(backBuffer, curveTable2[currentIndex][6], curveTable2[currentIndex][7], 20);
        screenGraphics.setClip(0, 0, 176, 208);

        if (finishReached) {
            cursorSprite.drawFrame(screenGraphics, 17, curveTable2[currentIndex][4] + 5, curveTable2[currentIndex][5] + 5, 0);
        }
        if (dialogLocked) {
            cursorSprite.drawFrame(screenGraphics, 6, curveTable2[currentIndex][0], curveTable2[currentIndex][1], 0);
        }
        if (itemSelected) {
            cursorSprite.drawFrame(screenGraphics, 6, curveTable2[currentIndex][6], curveTable2[currentIndex][7], 0);
        }
        textFont.setStyle(8);
        textFont.drawText(screenGraphics, textTable[0][155], curveTable2[currentIndex][27], curveTable2[currentIndex][28], 6);
        textFont.drawText(screenGraphics, textTable[0][156], curveTable2[currentIndex][29], curveTable2[currentIndex][30], 6);
        textFont.drawText(screenGraphics, textTable[0][157], curveTable2[currentIndex][31], curveTable2[currentIndex][32], 6);
        textFont.drawText(screenGraphics, textTable[0][158], curveTable2[currentIndex][33], curveTable2[currentIndex][34], 6);

        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(5, 3, 165, 155);
        screenGraphics.drawRect(3, 1, 169, 159);
        // Position pairs in curveTable2 for the animated marker start at column 10, two columns
        // per animFrame.
        backdrop.drawFrame(screenGraphics, 4, curveTable2[currentIndex][10 + (animFrame << 1)], curveTable2[currentIndex][11 + (animFrame << 1)], 1);
        textFont.setStyle(7);
        int editFrame;
        if (animSpeed > 0) {
            drawStripedRect(0, 0, 176, 208);
            screenGraphics.setColor(16711166);
            screenGraphics.fillRect(66, 161, 107, 46);
            editFrame = 28;
            // When animSpeed is set, the screen is dimmed and an extra box shows text animSpeed
            // from table 2. The bottom panel then uses text 28 from table 0.
            drawScrollBox(screenGraphics, 66, 94, 95, 54, 15);
            textFont.drawWrapped(textTable[2][animSpeed], textFont.measureText(textTable[2][animSpeed], 99, 0), 113, 121, 0, -1, 3, false);
        } else if (!animLoop) {
            // In the non-dialog text, frame 2 changes to text 111 once finishReached is set.
            // Otherwise the text is 102 + animFrame.
            editFrame = animFrame == 2 && finishReached ? 111 : 102 + animFrame;
        } else {
            editFrame = 106 + dialogMode;
        }
        backdrop.drawFrame(screenGraphics, 0, 35, 159, 0);
        drawPanel(screenGraphics, 66, 161, 107, 46, false);
        textFont.drawWrapped(textTable[animSpeed > 0 ? 0 : 2][editFrame], textFont.measureText(textTable[animSpeed > 0 ? 0 : 2][editFrame], 99, 0), 117, 183, 0, -1, 3, false);
        if (animLoop) {
            if (currentIndex == 3) {
                backdrop.drawFrame(screenGraphics, 2, curveTable2[currentIndex][18], curveTable2[currentIndex][19], 1);
            } else if (currentIndex != 2 && currentIndex != 4) {
                backdrop.drawFrame(screenGraphics, 2, curveTable2[currentIndex][18], curveTable2[currentIndex][19], 0);
            } else {
                backdrop.drawFrame(screenGraphics, 3, curveTable2[currentIndex][18], curveTable2[currentIndex][19], 0);
            }
            textFont.setStyle(8);
            textFont.drawText(screenGraphics, textTable[0][150 + dialogMode], curveTable2[currentIndex][22], curveTable2[currentIndex][23], 3);
            floorSprite.drawFrame(screenGraphics, 0 + dialogMode, curveTable2[currentIndex][20], curveTable2[currentIndex][21], 0);
            if (dialogMode == 1 && dialogLocked) {
                cursorSprite.drawFrame(screenGraphics, 7, curveTable2[currentIndex][20], curveTable2[currentIndex][21], 0);
            }
            backdrop.drawFrame(screenGraphics, 6, curveTable2[currentIndex][24], curveTable2[currentIndex][26], 1);
            backdrop.drawFrame(screenGraphics, 6, curveTable2[currentIndex][25], curveTable2[currentIndex][26], 0);
        }
        if (bonusReady && !animLoop) {
            backdrop.drawFrame(screenGraphics, 14 + frameCounter % 4, 163, 189, 0);
        }
        // Transition: black borders close in toward the center as the counter rises to 20
        if (messageTimer > 0) {
            int barWidth = 88 * messageTimer / 20;
            int countVal = 104 * messageTimer / 20;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, barWidth, 208);
            screenGraphics.fillRect(176 - barWidth, 0, barWidth, 208);
            screenGraphics.fillRect(barWidth, 0, 176 - (barWidth << 1), countVal);
            screenGraphics.fillRect(barWidth, 208 - countVal, 176 - (barWidth << 1), countVal);
        }
    }

    /**
     * Handles input on the shop screen: picks a category, browses the items not yet owned
     * and confirms a purchase.
     */
    private static void updateStoreInput() {
        switch (menuState) {
            case 0:
                // Key masks used in this class: 0x10000 goes back, 0xc020 confirms, 0x1010 moves
                // to the previous entry and 0x2040 moves to the next.
                if ((keyState & 0x10000) != 0) {
                    changeState(22);
                    return;
                }
                if ((keyState & 0xc020) != 0) {
                    menuSelection = -1;
                    switch (cursorIndex) {
                        case 0:
                            // activeOwned is an alias, not a copy. Marking a purchase through it
                            // updates the category's own array.
                            activeOwned = slotEnabled;
                            break;
                        case 1:
                            activeOwned = allowedD;
                            break;
                        case 2:
                            activeOwned = allowedC;
                            break;
                        case 3:
                            activeOwned = defeatedFlags;
                            break;
                    }
                    // Only the first unowned item is preselected. If every item is owned,
                    // menuSelection stays -1 and state 1 only shows the "nothing left" text.
                    for (int i = 0; i < activeOwned.length; i++) {
                        if (!activeOwned[i]) {
                            menuSelection = i;
                            break;
                        }
                    }
                    menuState = 1;
                    if (menuSelection < 0) {
                        setCursor(-1, 99);
                        return;
                    }
                } else if ((keyState & 0x1010) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 3;
                        return;
                    }
                } else if ((keyState & 0x2040) != 0) {
                    if (++cursorIndex > 3) {
                        cursorIndex = 0;
                        return;
                    }
                }
                break;
            case 1:
                if (menuSelection >= 0) {
                    if ((keyState & 0xc020) != 0) {
                        menuState = 2;
                        // Price rows for categories 0 to 2 start at item 2, so items 0 and 1 have
                        // no price entry there. Category 3 prices start at item 0. Any item that
                        // can be chosen in categories 0 to 2 must therefore have index 2 or more,
                        // or the price lookup reads index -1. The same offset is used again when
                        // buying and when drawing.
                        int offset = cursorIndex == 3 ? 0 : 2;
                        if (bonusScore >= cellFlags2[cursorIndex][menuSelection - offset]) {
                            setCursor(105, 106);
                        } else {
                            setCursor(-1, 99);
                        }
                    } else if ((keyState & 0x1010) != 0) {
                        // This skips owned items. It always ends, because menuSelection >= 0 means
                        // the search on entering this state found at least one unowned item.
                        do {
                            if (--menuSelection < 0) {
                                menuSelection = activeOwned.length - 1;
                            }
                        } while (activeOwned[menuSelection]);
                    } else if ((keyState & 0x2040) != 0) {
                        do {
                            if (++menuSelection > activeOwned.length - 1) {
                                menuSelection = 0;
                            }
                        } while (activeOwned[menuSelection]);
                    }
                }
                if ((keyState & 0x10000) != 0) {
                    menuState = 0;
                    setCursor(98, 99);
                    return;
                }
                break;
            case 2:
                if ((keyState & 0xc020) != 0) {
                    int offset = cursorIndex == 3 ? 0 : 2;
                    if (bonusScore >= cellFlags2[cursorIndex][menuSelection - offset]) {
                        // The price is checked again at confirm time. The money is taken only if
                        // the balance still covers it, and otherwise the key press is ignored.
                        activeOwned[menuSelection] = true;
                        bonusScore -= cellFlags2[cursorIndex][menuSelection - offset];
                        setCursor(98, 99);
                        menuState = 0;
                        markDirty(true);
                        // Items bought in category 3 also become the equipped choice. Items 0 and
                        // 3 share cameraX, item 1 sets cameraZ and item 2 sets bootsSlot.
                        if (cursorIndex == 3) {
                            switch (menuSelection) {
                                case 0:
                                case 3:
                                    cameraX = menuSelection;
                                    return;
                                case 1:
                                    cameraZ = menuSelection;
                                    return;
                                case 2:
                                    bootsSlot = menuSelection;
                                    return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                if ((keyState & 0x10000) != 0) {
                    setCursor(98, 99);
                    menuState = 1;
                    break;
                }
                break;
        }
    }

    /**
     * Draws the shop screen: the category tabs, the selected item with its price
     * and the purchase prompt.
     */
    private static void drawItemSelect() {
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
        drawHeader(screenGraphics, 0, 156);
        textFont.setStyle(0);
        textFont.drawText(screenGraphics, textTable[0][245], 14, 19, 6);
        textFont.setStyle(1);
        textFont.drawText(screenGraphics, "$ " + bonusScore, 161, 19, 10);
        drawGradientRect(screenGraphics, 7, 29, 161, 35, 16558413, 16768665, true);
        drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
        drawLineBelow(7, 64, 168, 64, borderDark, 2, true);
        for (int i = 0; i < 4; i++) {
            floorSprite.drawFrame(screenGraphics, 10 + i, 18 + 37 * i, 56, 0);
        }
        screenGraphics.setColor(16711680);
        // Two rectangles make a 2-pixel frame around tab cursorIndex. Tabs sit 37 pixels apart
        // starting at x = 18.
        screenGraphics.drawRect(18 + 37 * cursorIndex - 1, 26, 28, 31);
        screenGraphics.drawRect(18 + 37 * cursorIndex - 2, 25, 30, 33);
        drawGradientRect(screenGraphics, 7, 74, 161, 117, 16558413, 16768665, true);
        drawLineAbove(7, 74, 168, 74, borderLight, 2, true);
        drawLineBelow(7, 191, 168, 191, borderDark, 2, true);
        drawGradientRect(screenGraphics, 36, 94, 102, 96, 16146603, 16287691, false);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(35, 93, 103, 97);
        int textId = 0;
        int iconId = 0;
        switch (cursorIndex) {
            case 0:
                textId = 112;
                // Item art and name are shown only while browsing or confirming, and only if an
                // unowned item exists.
                if (menuState != 0 && menuSelection >= 0) {
                    buttonSprites.setStyle(0);
                    buttonSprites.drawFrame(screenGraphics, 0 + menuSelection, 55, 156, 0);
                    iconId = 120 + menuSelection;
                }
                break;
            case 1:
                textId = 116;
                if (menuState != 0 && menuSelection >= 0) {
                    frontLayer.setStyle(menuSelection);
                    frontLayer.drawFrame(screenGraphics, 0, 51, 110, 0);
                    iconId = 138 + menuSelection;
                }
                break;
            case 2:
                textId = 115;
                if (menuState != 0 && menuSelection >= 0) {
                    frontLayer.setStyle(0);
                    frontLayer.drawFrame(screenGraphics, 0 + menuSelection, 51, 110, 0);
                    iconId = 130 + menuSelection;
                }
                break;
            case 3:
                textId = 147;
                if (menuState != 0 && menuSelection >= 0) {
                    floorSprite.drawFrame(screenGraphics, 5 + menuSelection, 66, 120, 0);
                    iconId = 71 + menuSelection;
                }
                break;
        }
        textFont.setStyle(3);
        textFont.drawText(screenGraphics, textTable[0][textId], 88, 63, 3);
        if (menuState != 0 && menuSelection >= 0) {
            textFont.setStyle(8);
            textFont.drawText(screenGraphics, textTable[0][iconId], 88, 78, 3);
            int costOffset = cursorIndex == 3 ? 0 : 2;
            textFont.drawText(screenGraphics, "$" + cellFlags2[cursorIndex][menuSelection - costOffset], 88, 87, 3);
        }
        switch (menuState) {
            case 0:
                cursorSprite.drawFrame(screenGraphics, 14, 165 + frameCounter / 2 % 2, 42, 0);
                cursorSprite.drawFrame(screenGraphics, 13, 11 - frameCounter / 2 % 2, 42, 0);
                textFont.setStyle(0);
                textFont.drawText(screenGraphics, textTable[0][237], 87, 142, 3);
                textFont.setStyle(8);
                textFont.drawWrapped(textTable[0][238], textFont.measureText(textTable[0][238], 100, 0), 87, 80, 0, -1, 3, false);
                return;
            case 1:
                if (menuSelection >= 0) {
                    cursorSprite.drawFrame(screenGraphics, 8, 11 + frameCounter % 4, 132, 0);
                    cursorSprite.drawFrame(screenGraphics, 8, 163 - frameCounter % 4, 132, 1);
                    return;
                } else {
                    textFont.setStyle(0);
                    textFont.drawText(screenGraphics, textTable[0][239], 87, 142, 3);
                    return;
                }
            case 2:
                drawGradientRect(screenGraphics, 36, 94, 101, 95, 16146603, 16287691, false);
                textFont.setStyle(7);
                int costOffset = cursorIndex == 3 ? 0 : 2;
                // The same affordability test as in updateStoreInput picks between the buy prompt
                // and the "cannot afford" text.
                if (bonusScore >= cellFlags2[cursorIndex][menuSelection - costOffset]) {
                    textFont.drawTextCentered(textTable[0][240], 88, 139, 3);
                    return;
                } else {
                    textFont.drawTextCentered(textTable[0][241], 88, 139, 3);
                    return;
                }
        }
    }

    /**
     * Builds the level intro text: picks the difficulty icon and the message,
     * then fills in the %b and %n placeholders.
     */
    private static void buildLevelTitle() {
        if (levelIndex < 0) {
            levelStars = 7;
            currentMessage = textTable[0][234];
        } else {
            // levelList holds two ints per level, and the first of each pair is the difficulty.
            // Difficulties at or below levelThreshold are shown one step lower.
            levelStars = levelList[levelIndex << 1];
            if (levelStars <= levelThreshold) {
                levelStars--;
            }
            // Intro messages cycle every 17 levels, starting at text 113. Level 18 gives 113
            // again. Level 0 gives (-1) % 17 = -1 in Java, which is text 112.
            int messageIndex = 113 + (levelIndex - 1) % 17;
            int t;
            currentMessage = textTable[2][messageIndex];
            // Only the first %b is replaced. A negative levelIndex uses a fixed message with no %b
            // substitution, but %n is still filled in below.
            t = currentMessage.indexOf("%b");
            if (t != -1) {
                // + binds tighter than <<, so this reads colorSlots[(currentSlot + 1) * 2].
                int b = 170 + colorSlots[currentSlot + 1 << 1];
                currentMessage = currentMessage.substring(0, t) + textTable[0][b] + currentMessage.substring(t + 2, currentMessage.length());
            }
        }
        int t;
        t = currentMessage.indexOf("%n");
        if (t != -1) {
            // Only the first %n is replaced. The trimmed name is used, so padding in playerName
            // does not show.
            currentMessage = currentMessage.substring(0, t) + playerName.trim() + currentMessage.substring(t + 2, currentMessage.length());
        }
    }

    /**
     * Draws the level intro screen with the difficulty, its icon and the intro message.
     */
    private static void drawLevelInfo() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 7, 61, 161, 131, 16777215, 16777215, false);
            drawLineBelow(7, 192, 168, 192, borderDark, 2, false);
            drawGradientRect(screenGraphics, 7, 22, 161, 45, 0, 0, false);
            drawLineAbove(7, 22, 168, 22, borderLight, 2, false);
            backdrop.drawFrame(screenGraphics, 7, 14, 20, 0);
            backdrop.drawFrame(screenGraphics, 9, 124, 20, 0);
            backdrop.drawFrame(screenGraphics, 10, 148, 20, 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(7, 31, 167, 31);
            textFont.setStyle(0);
            textFont.drawText(screenGraphics, textTable[0][243] + "\n" + textTable[0][244] + ": " + textTable[0][29 + levelStars], 49, 50, 6);
            screenGraphics.drawRect(17, 39, 20, 20);
            characterSprites.drawFrame(screenGraphics, 16 + levelStars, 18, 40, 0);
            textFont.setStyle(2);
            textFont.drawWrapped(currentMessage, textFont.measureText(currentMessage, 147, 0), 14, 69, 0, -1, 20, true);
        }
        // After the first full draw, only this small area is repainted each frame to animate the
        // blinking sprite. The clip keeps the rest of the screen untouched, and the full clip is
        // restored afterwards.
        screenGraphics.setClip(42, 18, 14, 11);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(42, 18, 14, 11);
        backdrop.drawFrame(screenGraphics, 8, 44 - frameCounter / 2 % 2, 20 - frameCounter / 2 % 2, 0);
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Handles input on the two-option choice screen.
     */
    private static void updateTabSelect() {
        if ((keyState & 0xc020) != 0) {
            selectedTab = cursorIndex;
            // On the choice screen state 36 confirms back into state 36; any other state goes to
            // 23. The chosen option stays in selectedTab.
            changeState(screenState == 36 ? 36 : 23);
            return;
        }
        if ((keyState & 0x1010) != 0) {
            // Options are numbered 1 and 2, and the cursor wraps between them.
            if (--cursorIndex < 1) {
                cursorIndex = 2;
            }
            needsRedraw = true;
            return;
        }
        if ((keyState & 0x2040) != 0) {
            if (++cursorIndex > 2) {
                cursorIndex = 1;
            }
            needsRedraw = true;
        }
    }

    /**
     * Draws the two-option choice screen with the text of the highlighted option and blinking arrows.
     */
    private static void drawDialogScreen() {
        if (needsRedraw) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
            drawLineAbove(3, 22, 171, 22, borderLight, 2, true);
            drawGradientRect(screenGraphics, 3, 61, 168, 130, 16558413, 16768665, true);
            drawLineBelow(3, 191, 171, 191, borderDark, 2, true);
            if (cursorIndex == 2) {
                buttonLeft.drawFrameFlipped(screenGraphics, 3, 39, 24, 0);
            } else if (cursorIndex == 1) {
                buttonLeft.drawFrame(screenGraphics, 3, 88, 39, 0);
            }
            if (ballSprite != null) {
                ballSprite.drawFrame(screenGraphics, 0, 55, 194, 0);
            }
            backdrop.drawFrame(screenGraphics, 0, 35, 159, 0);
            drawScrollBox(screenGraphics, 66, 72, 95, 54, 45);
            textFont.setStyle(8);
            textFont.drawTextCentered(textTable[0][cursorIndex == 1 ? 231 : 232], 113, 99, 3);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(37, 22, 101, 34);
            drawHeader(screenGraphics, 0, 151);
        }
        // Each arrow is redrawn inside its own small clip. The header gradient is repainted first
        // to erase the previous arrow offset, so no full redraw is needed. The offset cycles 0 to
        // 3 with frameCounter.
        screenGraphics.setClip(14 + frameCounter % 4 - 1, 32, 20, 30);
        drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
        cursorSprite.drawFrame(screenGraphics, 8, 14 + frameCounter % 4, 32, 0);
        screenGraphics.setClip(161 - frameCounter % 4 - 20 + 1, 32, 20, 30);
        drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
        cursorSprite.drawFrame(screenGraphics, 8, 161 - frameCounter % 4, 32, 1);
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Handles navigation in the scrolling list, which shows at most six entries at a time.
     */
    private static void updateListInput() {
        if ((keyState & 0x1010) != 0) {
            // The list shows a window of six entries, and baseOffset + cursorIndex is the selected
            // entry. Moving up from the top of the window scrolls it. Moving up from the very
            // first entry wraps to the last one. For example, with 10 entries the cursor goes to 5
            // and baseOffset to 4, which selects entry 9.
            if (--cursorIndex < 0 && baseOffset > 0) {
                baseOffset--;
                cursorIndex = 0;
            } else if (cursorIndex < 0 && baseOffset == 0) {
                if (boardSize >= 6) {
                    cursorIndex = 5;
                } else {
                    cursorIndex = boardSize - 1;
                }
                baseOffset = boardSize - 1 - cursorIndex;
            }
            needsRedraw = true;
            return;
        }
        if ((keyState & 0x2040) != 0) {
            // Moving down past the sixth visible slot scrolls only while entries remain below.
            // Otherwise the selection wraps to the first entry, resetting the window when it had
            // scrolled.
            if (++cursorIndex > 5 && baseOffset < boardSize - 6) {
                baseOffset++;
                cursorIndex = 5;
            } else if (cursorIndex > boardSize - 1) {
                cursorIndex = 0;
            } else if (baseOffset + cursorIndex >= boardSize) {
                cursorIndex = 0;
                baseOffset = 0;
            }
            needsRedraw = true;
        }
    }

    /**
     * Draws the scrolling list: the card of the selected entry and a row of up to six entry icons.
     */
    private static void drawScrollList() {
        if (needsRedraw) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawHeader(screenGraphics, 0, 151);
            drawGradientRect(screenGraphics, 3, 37, 168, 159, 16558413, 16768665, true);
            drawLineBelow(3, 196, 171, 196, borderDark, 2, true);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(17, 38, 140, 158);
            if (boardSize > 0) {
                drawItemCard(baseOffset + cursorIndex, 18, 39);
            }
        }
        drawGradientRect(screenGraphics, 3, 15, 168, 22, 16146603, 16287691, true);
        drawLineAbove(3, 15, 171, 15, borderLight, 2, true);
        if (boardSize > 1) {
            cursorSprite.drawFrame(screenGraphics, 13, 11 - frameCounter / 2 % 4, 26, 0);
            cursorSprite.drawFrame(screenGraphics, 14, 163 + frameCounter / 2 % 4, 26, 0);
        }
        // Only the first six entries of the current window are drawn, matching the six cursor
        // slots in updateListInput.
        for (int i = 0; i < boardSize; i++) {
            if (i < 6) {
                if (cursorIndex == i) {
                    // Slot x positions come from a 240-wide layout scaled to the 176-pixel screen.
                    // For slot 1, 33 * 176 / 240 = 24, so its x is 41. The icon pixels below use
                    // 24 * i for the same spacing.
                    drawGradientRect(screenGraphics, 17 + i * 33 * 176 / 240, 18, 18, 13, 16776960, 16776960, true);
                } else {
                    drawGradientRect(screenGraphics, 17 + i * 33 * 176 / 240, 18, 18, 13, 16777215, 16777215, true);
                }
                drawLineAbove(17 + i * 33 * 176 / 240, 18, 35 + i * 33 * 176 / 240, 18, borderLight, 2, true);
                drawLineBelow(17 + i * 33 * 176 / 240, 31, 35 + i * 33 * 176 / 240, 31, borderDark, 2, true);
                DirectUtils.getDirectGraphics(screenGraphics)
                        .drawPixels(frameDataB[boardGrid[baseOffset + i][8]], true, 0, 18, 17 + 24 * i, 18, 18, 16, 0, 4444);
            }
        }
    }

    /**
     * Sets up a move from the anchor toward the point frameRects[keyMapPrev], taking the shorter
     * way around where x wraps at 366 pixels: fills the per-frame step, the arrival frame and the move flag.
     */
    private static void computeScrollTarget() {
        // The target's pixel coordinates are converted to the same 1/128 fixed point as the
        // anchor.
        currentX = frameRects[keyMapPrev][0] << 7;
        currentY = frameRects[keyMapPrev][1] << 7;
        int dx;
        // The x axis wraps every 366 pixels (46848 = 366 * 128). A gap of more than half of that,
        // 183 pixels, is shorter going the other way. For example, with the anchor at 0 and the
        // target at 300, dx becomes 300 - 366 = -66 pixels.
        if (Math.abs((dx = currentX - anchorX) >> 7) > 183) {
            if (dx > 0) {
                dx = currentX - 46848 - anchorX;
            } else {
                dx = 46848 + currentX - anchorX;
            }
        }
        int dy = currentY - anchorY;
        // Positions are fixed point with 7 fraction bits, so one pixel is 128 units. Squaring a
        // raw delta gives units squared, and shifting right by 14 turns that back into square
        // pixels. The largest delta after wrapping is about 183 pixels, or 23424 units, and its
        // square still fits in an int.
        int distance = isqrt((long) ((dx * dx >> 7 >> 7) + (dy * dy >> 7 >> 7)), 16);
        // The step is the unit direction scaled to 8 pixels per frame, in 1/128 units: (dx /
        // distance) * 128 * 8. The target must differ from the anchor, because a distance of zero
        // would divide by zero here.
        keyMapLast = (dx << 3) / distance;
        keyMapNext = (dy << 3) / distance;
        // At 8 pixels per frame, the move takes distance / 8 frames, which gives keyMapTotal as
        // the arrival frame. assetsLoaded is set 15 frames after that.
        assetsLoaded = (keyMapTotal = frameCounter + distance / 8) + 15;
        inMove = true;
    }

}
