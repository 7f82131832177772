import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] playerStats = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92}, {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89}, {66, 172, 90, 59, 90}};
    static final byte[] soundTable;
    static final int[] angleTable;
    static int screenState;
    private static boolean needsRedraw;
    static int cursorIndex;
    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont ballSprite;
    private static BitmapFont characterSprites;
    private static BitmapFont barSprites;
    private static BitmapFont cursorSprite;
    private static boolean hasCurtain;
    private static boolean hasBonus;
    private static int airTime;
    static int frameCounter;
    private static boolean dialogOpen;
    private static boolean loading;
    static int currentLevel;
    static int levelIndex;
    private static int attackStat;
    private static int comboCount2;
    private static int gestureCount;
    private static int agilityLevel;
    private static int confirmProgress;
    private static int savedCameraX;
    private static int armorIndex;
    private static int accessoryIndex;
    private static boolean[] defeatedFlags;
    private static boolean[] characterUnlocked;
    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;
    static int keyState;
    static String[][] textTable;

    private static void paintSelection() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 7, 48, 161, 146, 16558413, 16768665, true);
            drawLineAbove(7, 48, 168, 48, borderLight, 2, true);
            drawGradientRect(screenGraphics, 7, 146, 161, 48, 16146603, 16287691, true);
            drawLineBelow(7, 194, 168, 194, borderDark, 2, true);
            cursorSprite.drawFrame(screenGraphics, 9, 62, 71, 0);
            cursorSprite.drawFrame(screenGraphics, 10, 36, 83, 0);
            cursorSprite.drawFrame(screenGraphics, 11, 51, 83, 0);
            cursorSprite.drawFrame(screenGraphics, 12, 66, 83, 0);
            drawGradientRect(screenGraphics, 97, 48, 63, 69, 13918975, 16668887, false);
            screenGraphics.setClip(96, 47, 65, 70);
            characterSprites.drawFrame(screenGraphics, 0 + cursorIndex, 139, 118, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(96, 47, 65, 70);
            screenGraphics.drawRect(95, 46, 67, 72);
            headerFont.drawString(screenGraphics, textTable[0][29 + cursorIndex], 51, 97, 3);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][55]).append(": ").toString(), 69, 110, 10);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(stageTable[cursorIndex][8]).toString(), 69, 110, 6);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][54]).append(": ").toString(), 69, 124, 10);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, textTable[0][37 + stageTable[cursorIndex][0]], 69, 124, 6);
            textFont.setPalette(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][56]).append(": ").toString(), 69, 139, 10);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, textTable[0][45 + stageTable[cursorIndex][7]], 69, 139, 6);
            textFont.setPalette(0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(7, 146, 168, 146);
            textFont.setPalette(3);
            textFont.drawString(screenGraphics, textTable[0][57], 14, 148, 6);
            textFont.setPalette(0);
            textFont.drawString(screenGraphics, textTable[0][58], 14, 157, 6);
            textFont.drawString(screenGraphics, textTable[0][59], 14, 165, 6);
            textFont.drawString(screenGraphics, textTable[0][60], 14, 173, 6);
            textFont.drawString(screenGraphics, textTable[0][61], 14, 181, 6);
            int statBonus = currentLevel * 20;
            if (levelIndex != -1) {
                statBonus += levelIndex * 20 / 52;
            }
            for (int i = 0; i < 4; ++i) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(65, 147 + (i + 1 << 3), 36, 4);
                fillRect(6737151, 66, 148 + (i + 1 << 3), 35 * (angleTable[(cursorIndex << 2) + i] + statBonus) / 100, 3);
            }
            textFont.drawString(screenGraphics, textTable[0][23], 136, 156, 3);
            textFont.drawString(screenGraphics, textTable[0][24], 136, 164, 3);
            textFont.setPalette(1);
            textFont.drawLabel(textTable[0][67 + stageTable[cursorIndex][1]], 136, 175, 3);
            textFont.setPalette(8);
            if (characterUnlocked[cursorIndex]) {
                textFont.drawString(screenGraphics, textTable[0][159], 88, 191, 3);
            } else {
                textFont.drawString(screenGraphics, textTable[0][160], 88, 191, 3);
            }
            drawHeader(screenGraphics, 0, 26);
        }
        if (screenState == 17) {
            GameCanvas.drawPairWithClip(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 29, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        }
        GameCanvas.drawPanelBar(7, 18, 21, 22, 8, 16668887, 16777215);
        GameCanvas.drawSlotRow(screenGraphics, 9, 20, 8, 16);
        GameCanvas.drawFrameBox(screenGraphics, 7 + 20 * cursorIndex, 18, 21, 21, 16776960);
    }

    private static void paintTraining() {
        int attackValue;
        int agilityValue;
        int gestureValue;
        int comboValue;
        int row;
        int rowSpacing = 0;
        Object message = null;
        Object score = null;
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
        textFont.setPalette(3);
        if (screenState == 23) {
            drawHeader(screenGraphics, 0, 150);
            drawGradientRect(screenGraphics, 7, 19, 161, 175, 16558413, 16768665, true);
            drawLineAbove(7, 19, 168, 19, borderLight, 2, true);
            drawGradientRect(screenGraphics, 7, 152, 161, 42, 16146603, 16287691, true);
            drawLineBelow(7, 194, 168, 194, borderDark, 2, true);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(7, 152, 168, 152);
        } else {
            drawHeader(screenGraphics, 0, 208);
            textFont.setPalette(0);
            textFont.drawText(textTable[0][181], 88, 22, 3);
            textFont.setPalette(3);
            textFont.drawText(new StringBuffer().append("").append(airTime).append(" \u0001\u0000").append(textTable[0][182]).append(" \u0001\u0003").append(textTable[0][62 + cursorIndex]).toString(), 88, 31, 3);
            drawGradientRect(screenGraphics, 7, 42, 161, 152, 16558413, 16768665, true);
            drawLineAbove(7, 42, 168, 42, borderLight, 2, true);
            drawLineBelow(7, 194, 168, 194, borderDark, 2, true);
            if (ballSprite != null) {
                screenGraphics.setClip(0, 0, 176, 198);
                ballSprite.drawFrame(screenGraphics, 0, 8, 206, 0);
                ballSprite.drawFrame(screenGraphics, 0, 81, 206, 0);
                screenGraphics.setClip(0, 0, 176, 208);
            }
            textFont.setPalette(0);
        }
        if (screenState == 23) {
            textFont.drawString(screenGraphics, textTable[0][146], 88, 19, 3);
            textFont.setPalette(8);
            if (confirmProgress <= 20) {
                textFont.drawLabel(textTable[2][130], 88, 41, 3);
            } else if (confirmProgress <= 40) {
                textFont.drawLabel(textTable[2][131], 88, 41, 3);
            } else if (confirmProgress <= 60) {
                textFont.drawLabel(textTable[2][132], 88, 41, 3);
            } else if (confirmProgress <= 80) {
                textFont.drawLabel(textTable[2][133], 88, 41, 3);
            } else {
                textFont.drawLabel(textTable[2][134], 88, 41, 3);
            }
            if (confirmProgress > 0) {
                barSprites.drawFrame(screenGraphics, 2, 17, 24, 0);
            } else {
                barSprites.drawFrame(screenGraphics, 4, 25, 24, 1);
            }
            for (int i = 25; i < 150; i += 8) {
                barSprites.drawFrame(screenGraphics, 5, i, 24, 0);
            }
            for (int i = 25; i < 25 + (124 * ((98 - (100 - confirmProgress) + 1 << 7) / 98) >> 7); ++i) {
                barSprites.drawFrame(screenGraphics, 3, i, 24, 0);
            }
            if (100 - confirmProgress == 0) {
                barSprites.drawFrame(screenGraphics, 2, 158, 24, 1);
            } else {
                barSprites.drawFrame(screenGraphics, 4, 150, 24, 0);
            }
        }
        textFont.setPalette(3);
        textFont.drawString(screenGraphics, textTable[0][211], 88, 55, 3);
        for (row = 0; row <= 3; ++row) {
            rowSpacing = 22;
            textFont.setPalette(3);
            textFont.drawString(screenGraphics, textTable[0][58 + row], 11, 65 + rowSpacing * row, 6);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, textTable[0][213 + row], 88, 65 + rowSpacing * row + 12, 3);
        }
        attackValue = attackStat;
        agilityValue = agilityLevel;
        gestureValue = gestureCount;
        comboValue = comboCount2;
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 62, 44, 6);
        if (attackValue == 0) {
            barSprites.drawFrame(screenGraphics, 1, 69, 62, 0);
        } else {
            barSprites.drawFrame(screenGraphics, 0, 69, 62, 0);
        }
        fillRect(10040217, 74, 63, 44, 5);
        fillRect(16750848, 74, 63, 44 * (attackValue - 1) / 99, 5);
        if (attackValue == 100) {
            barSprites.drawFrame(screenGraphics, 0, 120, 62, 1);
        } else {
            barSprites.drawFrame(screenGraphics, 1, 120, 62, 1);
        }
        textFont.setPalette(7);
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(attackValue).toString(), 145, 65, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65, 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 84, 44, 6);
        if (agilityValue == 0) {
            barSprites.drawFrame(screenGraphics, 1, 69, 84, 0);
        } else {
            barSprites.drawFrame(screenGraphics, 0, 69, 84, 0);
        }
        fillRect(10040217, 74, 85, 44, 5);
        fillRect(16750848, 74, 85, 44 * (agilityValue - 1) / 99, 5);
        if (agilityValue == 100) {
            barSprites.drawFrame(screenGraphics, 0, 120, 84, 1);
        } else {
            barSprites.drawFrame(screenGraphics, 1, 120, 84, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(agilityValue).toString(), 145, 65 + rowSpacing, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + rowSpacing, 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 106, 44, 6);
        if (gestureValue == 0) {
            barSprites.drawFrame(screenGraphics, 1, 69, 106, 0);
        } else {
            barSprites.drawFrame(screenGraphics, 0, 69, 106, 0);
        }
        fillRect(10040217, 74, 107, 44, 5);
        fillRect(16750848, 74, 107, 44 * (gestureValue - 1) / 99, 5);
        if (gestureValue == 100) {
            barSprites.drawFrame(screenGraphics, 0, 120, 106, 1);
        } else {
            barSprites.drawFrame(screenGraphics, 1, 120, 106, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(gestureValue).toString(), 145, 65 + (rowSpacing << 1), 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + (rowSpacing << 1), 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 128, 44, 6);
        if (comboValue == 0) {
            barSprites.drawFrame(screenGraphics, 1, 69, 128, 0);
        } else {
            barSprites.drawFrame(screenGraphics, 0, 69, 128, 0);
        }
        fillRect(10040217, 74, 129, 44, 5);
        fillRect(16750848, 74, 129, 44 * (comboValue - 1) / 99, 5);
        if (comboValue == 100) {
            barSprites.drawFrame(screenGraphics, 0, 120, 128, 1);
        } else {
            barSprites.drawFrame(screenGraphics, 1, 120, 128, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(comboValue).toString(), 145, 65 + rowSpacing * 3, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + rowSpacing * 3, 6);
        if (screenState != 23) return;
        {
            textFont.setPalette(3);
            textFont.drawString(screenGraphics, textTable[0][217], 88, 152, 3);
            for (row = 0; row < 3; ++row) {
                textFont.drawString(screenGraphics, textTable[0][218 + row], 14, 165 + 13 * row, 6);
            }
            String apparelName = savedCameraX == 3 ? textTable[0][224] : textTable[0][222 + savedCameraX];
            String weaponName = armorIndex == 2 ? textTable[0][222] : textTable[0][221];
            // The selected option row is highlighted and gets arrows when its choice can be changed
            switch (cursorIndex) {
                case 0: {
                    textFont.setPalette(1);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.setPalette(0);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    textFont.drawString(screenGraphics, textTable[0][222 + accessoryIndex], 121, 191, 3);
                    if (!defeatedFlags[0] && !defeatedFlags[3]) return;
                    {
                        cursorSprite.drawFrame(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawFrame(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
                case 1: {
                    textFont.setPalette(1);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    textFont.setPalette(0);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.drawString(screenGraphics, textTable[0][222 + accessoryIndex], 121, 191, 3);
                    if (!defeatedFlags[2]) return;
                    {
                        cursorSprite.drawFrame(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawFrame(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
                case 2: {
                    textFont.setPalette(1);
                    textFont.drawString(screenGraphics, textTable[0][222 + accessoryIndex], 121, 191, 3);
                    textFont.setPalette(0);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    if (!defeatedFlags[1]) return;
                    {
                        cursorSprite.drawFrame(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawFrame(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
            }
        }
    }

    // Moves the selection to the previous or next unlocked character, wrapping around
    private static void moveCursor() {
        if ((keyState & 4112) != 0) {
            do {
                if (--cursorIndex < 0) {
                    cursorIndex = 7;
                }
            } while (!characterUnlocked[cursorIndex]);
            needsRedraw = true;
            return;
        }
        if ((keyState & 8256) != 0) {
            do {
                if (++cursorIndex > 7) {
                    cursorIndex = 0;
                }
            } while (!characterUnlocked[cursorIndex]);
            needsRedraw = true;
        }
    }

    private static void paintDetails() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 66, 48, 103, 147, 16558413, 16768665, false);
            drawLineAbove(66, 48, 169, 48, borderLight, 1, true);
            drawLineBelow(66, 195, 169, 195, borderDark, 1, true);
            drawGradientRect(screenGraphics, 7, 48, 59, 147, 16146603, 16287691, false);
            drawLineAbove(7, 48, 66, 48, borderLight, 0, true);
            drawLineBelow(7, 195, 66, 195, borderDark, 0, true);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(169, 48, 169, 195);
            screenGraphics.drawLine(7, 48, 7, 195);
            textFont.setPalette(0);
            headerFont.drawString(screenGraphics, textTable[0][29 + cursorIndex], 118, 58, 3);
            textFont.setPalette(3);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][161]).append(" - ").toString(), 132, 78, 10);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][162]).append(" - ").toString(), 132, 91, 10);
            textFont.drawString(screenGraphics, textTable[0][163], 147, 104, 10);
            textFont.drawString(screenGraphics, textTable[0][164], 117, 113, 6);
            textFont.drawString(screenGraphics, textTable[0][165], 117, 122, 6);
            textFont.drawString(screenGraphics, textTable[0][166], 117, 131, 6);
            textFont.setPalette(7);
            textFont.drawString(screenGraphics, new StringBuffer().append(playerStats[cursorIndex][0]).append(" ").append(textTable[0][168]).toString(), 132, 78, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append(playerStats[cursorIndex][1]).append(" ").append(textTable[0][169]).toString(), 132, 91, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(playerStats[cursorIndex][2]).toString(), 137, 113, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(playerStats[cursorIndex][3]).toString(), 137, 122, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(playerStats[cursorIndex][4]).toString(), 137, 131, 6);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(115, 113, 108, 113);
            screenGraphics.drawLine(108, 113, 94, 122);
            screenGraphics.drawLine(94, 122, 10, 122);
            screenGraphics.drawLine(115, 122, 108, 122);
            screenGraphics.drawLine(108, 122, 83, 148);
            screenGraphics.drawLine(83, 148, 10, 148);
            screenGraphics.drawLine(115, 131, 108, 131);
            screenGraphics.drawLine(108, 131, 79, 164);
            screenGraphics.drawLine(79, 164, 10, 164);
            textFont.setPalette(7);
            textFont.drawWrapped(textTable[2][135 + cursorIndex], textFont.measureLines(textTable[2][135 + cursorIndex], 73, 0), 128, 166, 0, -1, 3, false);
            int spriteOffset = 0;
            if (cursorIndex == 7) {
                spriteOffset = 2;
            }
            cursorSprite.drawFrame(screenGraphics, 9, 41, 68, 0);
            characterSprites.drawFrame(screenGraphics, 8 + cursorIndex, 51 - spriteOffset, 107, 0);
            drawHeader(screenGraphics, 0, 207);
        }
        GameCanvas.drawPairWithClip(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 29, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        GameCanvas.drawPanelBar(7, 18, 21, 22, 8, 16668887, 16777215);
        GameCanvas.drawSlotRow(screenGraphics, 9, 20, 8, 16);
        GameCanvas.drawFrameBox(screenGraphics, 7 + 20 * cursorIndex, 18, 21, 21, 16776960);
    }
}
