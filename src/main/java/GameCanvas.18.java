import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private static boolean running;
    private static int[][] spriteOffsets = {
        { 63, 172, 87, 58, 88 }, { 61, 170, 88, 57, 87 }, { 63, 168, 89, 61, 92 }, { 62, 170, 88, 58, 87 }, { 59, 167, 86, 57, 86 }, { 65, 169, 91, 62, 93 }, { 64, 171, 90, 57, 89 }, { 66, 172, 90, 59, 90 }
    };
    private static int[][] helpBulletY = {
        { 38, 53, 69, 85, 100, 121, 142 }, { 36, 78, 98, 139, 159 }, { 36, 67, 94, 140 }, { 39, 72, 92, 113, 149 }, { 29, 61, 102, 142 }
    };
    private static int[][] pathTable;
    static final int[] baseValues;
    static final int[] stepValues;
    private static int[][] mapLayer;
    private static int[][] objectLayer;
    static int state;
    private static int prevState;
    private static int dialog;
    static boolean gameActive;
    private static boolean repaintAll;
    static int menuIndex;
    private static int confirmIndex;
    private static BitmapFont font;
    private static BitmapFont footerSprite;
    private static BitmapFont backgroundSprite;
    private static BitmapFont logoSprite;
    private static BitmapFont cursorSprites;
    private static BitmapFont tileSprite;
    private static BitmapFont itemSprite;
    private static BitmapFont effectSprite;
    static int frameCounter;
    private static boolean overlayActive;
    static int gameMode;
    static boolean vibrationEnabled;
    private static boolean hintsEnabled;
    private static int score;
    private static boolean levelComplete;
    private static boolean gameOver;
    static int currentLevel;
    static int selectedItem;
    private static int bonusScore;
    private static int coinCount;
    private static int gemCount;
    private static int enemiesKilled;
    private static int deathCount;
    private static int shotsFired;
    private static int shotsHit;
    private static int comboCount;
    private static int bestCombo;
    private static int playTime;
    private static int levelsCleared;
    private static int itemsUsed;
    private static int keysFound;
    private static int secretsFound;
    private static int bossesDefeated;
    private static int livesLost;
    private static int continuesUsed;
    private static int energy;
    private static String playerName;
    private static String statusText;
    static int selectedWeapon;
    static int selectedArmor;
    static int selectedCharm;
    private static boolean[] unlockedStages;
    private static boolean[] unlockedWeapons;
    private static boolean[] unlockedArmor;
    private static boolean[] unlockedItems;
    private static boolean[] achievements;
    static int money;
    private static boolean[] unlockedWorlds;
    private static int activeItem;
    private static boolean[] slotFree;
    private static boolean[] unlockedCharacters;
    private static boolean bossUnlocked;
    private static boolean secretUnlocked;
    private static boolean bonusUnlocked;
    private static boolean extraUnlocked;
    private static boolean[] slotCompleted;
    private static boolean[] slotPerfect;
    private static int[] slotIds;
    private static int[] itemCounts;
    private static int lastRecord;
    private static int[][] records;
    private static int recordCount;
    private static boolean resetDone;
    private static boolean loadPending;
    private static int borderTopColor;
    private static int borderBottomColor;
    private static Graphics buffer;
    private static boolean flushPending;
    static int keyState;
    static String[][] texts;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewTop;
    private static boolean soundEnabled;
    private static boolean tutorialSeen;
    private static int titleX;
    private static int titleY;
    private static int pageLabelX;
    private static int pageLabelY;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int arrowY;
    
    // Resets all progress to the state of a new game.
    private static void resetGameData() {
        GameCanvas.tutorialSeen = false;
        GameCanvas.money = 0;
        GameCanvas.currentLevel = 0;
        GameCanvas.levelComplete = false;
        GameCanvas.gameOver = false;
        GameCanvas.selectedItem = -1;
        GameCanvas.bonusScore = 0;
        GameCanvas.score = 0;
        GameCanvas.coinCount = 0;
        GameCanvas.gemCount = 0;
        GameCanvas.enemiesKilled = 0;
        GameCanvas.deathCount = 0;
        GameCanvas.energy = 50;
        GameCanvas.shotsFired = 0;
        GameCanvas.shotsHit = 0;
        GameCanvas.comboCount = 0;
        GameCanvas.bestCombo = 0;
        GameCanvas.playTime = 0;
        GameCanvas.levelsCleared = 0;
        GameCanvas.itemsUsed = 0;
        GameCanvas.keysFound = 0;
        GameCanvas.secretsFound = 0;
        GameCanvas.bossesDefeated = 0;
        GameCanvas.livesLost = 0;
        GameCanvas.continuesUsed = 0;
        GameCanvas.bossUnlocked = false;
        GameCanvas.secretUnlocked = false;
        GameCanvas.bonusUnlocked = false;
        GameCanvas.extraUnlocked = false;
        GameCanvas.activeItem = -1;
        GameCanvas.selectedWeapon = -1;
        GameCanvas.selectedArmor = -1;
        GameCanvas.selectedCharm = -1;
        GameCanvas.playerName = "";
        GameCanvas.statusText = "";
        // The first 2 worlds start unlocked.
        for (int i = 0; i < 5; ++i) {
            if (i < 2) {
                GameCanvas.unlockedWorlds[i] = true;
            }
            else {
                GameCanvas.unlockedWorlds[i] = false;
            }
        }
        for (int i = 0; i < 8; ++i) {
            // The first 4 characters start unlocked. The same loop runs again further down with
            // the same result.
            if (i < 4) {
                GameCanvas.unlockedCharacters[i] = true;
            }
            else {
                GameCanvas.unlockedCharacters[i] = false;
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (i < 2) {
                GameCanvas.unlockedStages[i] = true;
            }
            else {
                GameCanvas.unlockedStages[i] = false;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (i < 2) {
                GameCanvas.unlockedWeapons[i] = true;
            }
            else {
                GameCanvas.unlockedWeapons[i] = false;
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (i < 2) {
                GameCanvas.unlockedArmor[i] = true;
            }
            else {
                GameCanvas.unlockedArmor[i] = false;
            }
        }
        for (int i = 0; i < 8; ++i) {
            if (i < 2) {
                GameCanvas.unlockedItems[i] = true;
            }
            else {
                GameCanvas.unlockedItems[i] = false;
            }
        }
        for (int i = 0; i < 4; ++i) {
            GameCanvas.achievements[i] = false;
        }
        for (int i = 0; i < 9; ++i) {
            GameCanvas.itemCounts[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            if (i < 4) {
                GameCanvas.unlockedCharacters[i] = true;
            }
            else {
                GameCanvas.unlockedCharacters[i] = false;
            }
        }
        // Each of the 4 slots owns 3 consecutive entries in slotCompleted and slotPerfect,
        // starting at n * 3. For example, slot 2 uses 6 to 8.
        GameCanvas.slotIds = new int[4];
        for (int n = 0; n < 4; ++n) {
            GameCanvas.slotIds[n] = -1;
            GameCanvas.slotFree[n] = true;
            for (int j = 0; j < 3; ++j) {
                GameCanvas.slotCompleted[n * 3 + j] = false;
                GameCanvas.slotPerfect[n * 3 + j] = false;
            }
        }
        // Index 0 of each record set to -1 marks that record as empty. The other 9 entries start
        // at 0.
        GameCanvas.records = new int[35][10];
        for (int n2 = 0; n2 < 35; ++n2) {
            GameCanvas.records[n2][0] = -1;
        }
        GameCanvas.recordCount = 0;
        GameCanvas.lastRecord = -1;
    }
    
    // Bit i of the byte holds flag i.
    private static void unpackFlags(final boolean[] array, final byte b) {
        for (int i = 0; i < array.length; ++i) {
            // Bit i of the byte is tested, so only the first 8 flags can be read back and any
            // extra entries come out false.
            array[i] = ((b >> i & 0x1) == 0x1);
        }
    }
    
    /**
     * Packs flag i into bit i, the inverse of unpackFlags. Arrays longer than 8 lose their high
     * flags when narrowed to a byte, so an array stored this way should have at most 8 entries.
     */
    private static byte packFlags(final boolean[] array) {
        byte b = 0;
        for (int i = 0; i < array.length; ++i) {
            // Adding 1 << i acts like a bitwise OR because each bit is set at most once. For
            // example, {true, false, true} packs to 1 + 4 = 5.
            b += (array[i] ? 1 : 0) << i;
        }
        return b;
    }
    
    private static void drawLevelMenu() {
        if (GameCanvas.repaintAll) {
            if (GameCanvas.prevState == 22) {
                paintMapState();
            }
            else if (GameCanvas.prevState == 11 && GameCanvas.repaintAll) {
                GameCanvas.overlayActive = true;
                paintPlayState();
            }
            else if (GameCanvas.prevState == 14 && GameCanvas.repaintAll) {
                GameCanvas.overlayActive = true;
                paintState();
            }
            GameCanvas.buffer.setClip(0, 0, 176, 208);
            drawStripedRect(0, 0, 176, 208);
            drawBox(GameCanvas.buffer, 36, 52, 102, (GameCanvas.prevState == 22) ? 87 : 102, 16558413, 16768665, true);
            drawTopBorder(36, 52, 138, 52, GameCanvas.borderTopColor, 2, true);
            drawBottomBorder(36, 52 + ((GameCanvas.prevState == 22) ? 87 : 102), 138, 52 + ((GameCanvas.prevState == 22) ? 87 : 102), GameCanvas.borderBottomColor, 2, true);
            GameCanvas.buffer.setColor(0);
            GameCanvas.buffer.fillRect(0, 197, 176, 197);
            GameCanvas.font.setStyle(3);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][242], 87, 58, 17);
            GameCanvas.font.setStyle(7);
            // With prevState 22 the list has one fewer row, and indices 5 and up sit one row
            // higher. The highlight row is then menuIndex - 1, so menuIndex 5 draws on row 4.
            drawBox(GameCanvas.buffer, 37, 66 + 9 * ((GameCanvas.prevState == 22 && GameCanvas.menuIndex >= 5) ? (GameCanvas.menuIndex - 1) : GameCanvas.menuIndex), 100, 10, 16668887, 16668887, false);
            GameCanvas.buffer.setColor(13918975);
            GameCanvas.buffer.drawRect(37, 66 + 9 * ((GameCanvas.prevState == 22 && GameCanvas.menuIndex >= 5) ? (GameCanvas.menuIndex - 1) : GameCanvas.menuIndex), 100, 10);
            // For prevState 22 the loop draws rows 0 to 6, and for any other state it draws rows 0
            // to 7.
            for (int n = 0; (GameCanvas.prevState != 22) ? (n <= 7) : (n < 7); ++n) {
                GameCanvas.font.setStyle((GameCanvas.prevState == 22 && GameCanvas.menuIndex >= 5) ? ((GameCanvas.menuIndex - 1 == n) ? 1 : 7) : ((GameCanvas.menuIndex == n) ? 1 : 7));
                // For prevState 22, rows 5 and up skip one string, so row 5 reads 193 instead of
                // 192. For prevState 14, row 5 is replaced by string 195. Every other case reads
                // 187 + n.
                GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][(GameCanvas.prevState == 14 || GameCanvas.prevState == 22) ? ((n == 5 || GameCanvas.prevState != 14) ? ((GameCanvas.prevState == 22) ? ((n < 5) ? (187 + n) : (187 + n + 1)) : 195) : (187 + n)) : (187 + n)], 55, 71 + 9 * n, 6);
            }
            GameCanvas.font.setStyle(7);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.soundEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 122, 80, 3);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.vibrationEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 122, 89, 3);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.hintsEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 122, 98, 3);
            GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 0 + GameCanvas.frameCounter % 4, 40, 75 + 9 * ((GameCanvas.prevState == 22 && GameCanvas.menuIndex >= 5) ? (GameCanvas.menuIndex - 1) : GameCanvas.menuIndex), 0);
            // The left and right arrows appear only on rows 1 to 3, the rows whose values can be
            // toggled.
            if (GameCanvas.menuIndex < 4 && GameCanvas.menuIndex > 0) {
                drawArrows(GameCanvas.buffer, 111, 132, 71 + 9 * GameCanvas.menuIndex, 36, 52, 102, 87, 16668887, 16668887, 0, true, true);
            }
        }
    }
    
    private static void drawOptionsMenu() {
        if (GameCanvas.repaintAll) {
            GameCanvas.buffer.setClip(0, 0, 176, 208);
            drawBox(GameCanvas.buffer, 0, 0, 176, 208, 13918975, 16668887, false);
            if (GameCanvas.resetDone) {
                if (GameCanvas.repaintAll) {
                    drawStripedRect(0, 0, 176, 208);
                    drawBox(GameCanvas.buffer, 34, 65, 107, 62, 16146603, 16287691, true);
                    drawTopBorder(34, 65, 141, 65, GameCanvas.borderTopColor, 2, true);
                    drawBottomBorder(34, 127, 141, 127, GameCanvas.borderBottomColor, 2, true);
                    GameCanvas.font.setStyle(8);
                    GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[3][28], 88, 96, 3);
                }
            }
            else {
                drawBox(GameCanvas.buffer, 29, 29, 117, 65, 16558413, 16768665, true);
                drawTopBorder(29, 29, 146, 29, GameCanvas.borderTopColor, 2, true);
                drawBottomBorder(29, 94, 146, 94, GameCanvas.borderBottomColor, 2, true);
                drawTextFrame(GameCanvas.buffer, 63, 150, 107, 46, false);
                GameCanvas.font.setStyle(0);
                // The description text skips index 21, the same gap as in the labels below. For
                // example, menuIndex 3 reads texts[3][22].
                GameCanvas.font.drawWrappedText(GameCanvas.texts[3][(GameCanvas.menuIndex <= 2) ? (18 + GameCanvas.menuIndex) : (18 + GameCanvas.menuIndex + 1)], GameCanvas.font.wrapText(GameCanvas.texts[3][(GameCanvas.menuIndex <= 2) ? (18 + GameCanvas.menuIndex) : (18 + GameCanvas.menuIndex + 1)], 99, 0), 116, 173, 0, -1, 3, false);
            }
        }
        // The menu and cursor redraw on every frame, even without repaintAll, so the cursor
        // animates. After a reset only the notice box is kept on screen.
        if (!GameCanvas.resetDone) {
            drawBox(GameCanvas.buffer, 31, 30 + 13 * GameCanvas.menuIndex, 113, 12, 16668887, 16668887, false);
            GameCanvas.buffer.setColor(13918975);
            GameCanvas.buffer.drawRect(31, 30 + 13 * GameCanvas.menuIndex, 113, 12);
            for (int n = 0; n <= 4; ++n) {
                GameCanvas.font.setStyle((GameCanvas.menuIndex == n) ? 1 : 7);
                // Labels for rows 3 and up skip index 15, so row 3 reads texts[3][16]. This keeps
                // the label strings and description strings in step.
                GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[3][(n <= 2) ? (12 + n) : (12 + n + 1)], 47, 36 + 13 * n, 6);
            }
            GameCanvas.font.setStyle(7);
            GameCanvas.font.drawText(GameCanvas.soundEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 126, 36, 3);
            GameCanvas.font.drawText(GameCanvas.vibrationEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 126, 49, 3);
            GameCanvas.font.drawText(GameCanvas.hintsEnabled ? GameCanvas.texts[0][103] : GameCanvas.texts[0][104], 126, 62, 3);
            GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 0 + GameCanvas.frameCounter % 4, 33, 40 + 13 * GameCanvas.menuIndex, 0);
            if (GameCanvas.menuIndex < 3) {
                // Arrows drift 0 to 3 pixels in and out, changing every other frame. They appear
                // only on the first three rows.
                GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 13, 113 - GameCanvas.frameCounter / 2 % 4, 36 + 13 * GameCanvas.menuIndex, 0);
                GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 14, 138 + GameCanvas.frameCounter / 2 % 4, 36 + 13 * GameCanvas.menuIndex, 0);
            }
        }
        GameCanvas.logoSprite.drawFrame(GameCanvas.buffer, 0, 21, 161, 0);
        drawHeader(GameCanvas.buffer, 3, 9);
    }
    
    private static void handleCursorInput() {
        // Key 0x10000 closes the dialog. When the state is unchanged it still calls changeState
        // with the same state and then sets the cursor onto the row for that state.
        if ((GameCanvas.keyState & 0x10000) != 0x0) {
            GameCanvas.dialog = 0;
            if (GameCanvas.state == 28) {
                changeState(28);
                GameCanvas.menuIndex = 3;
                return;
            }
            if (GameCanvas.state == 45) {
                changeState(45);
                GameCanvas.menuIndex = 4;
                return;
            }
        }
        else {
            if ((GameCanvas.keyState & 0x1010) != 0x0) {
                // The list has five rows (0 to 4) and wraps at both ends.
                if (--GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = 4;
                }
                GameCanvas.repaintAll = true;
                return;
            }
            if ((GameCanvas.keyState & 0x2040) != 0x0) {
                if (++GameCanvas.menuIndex > 4) {
                    GameCanvas.menuIndex = 0;
                }
                GameCanvas.repaintAll = true;
            }
        }
    }
    
    private static void drawLevelInfo() {
        int n3 = 0;
        if (GameCanvas.repaintAll) {
            GameCanvas.buffer.setClip(0, 0, 176, 208);
            drawBox(GameCanvas.buffer, 0, 0, 176, 208, 13918975, 16668887, false);
            drawHeader(GameCanvas.buffer, 3, 16);
            drawBox(GameCanvas.buffer, 14, 26, 150, 161, 16558413, 16768665, true);
            drawTopBorder(14, 26, 164, 26, GameCanvas.borderTopColor, 2, true);
            drawBottomBorder(14, 187, 164, 187, GameCanvas.borderBottomColor, 2, true);
            GameCanvas.font.setStyle(6);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][198 + GameCanvas.menuIndex], GameCanvas.titleX, GameCanvas.titleY, 3);
            // Shows a "page x/5" label. Five pages match the five rows of helpBulletY and the five
            // cases below.
            GameCanvas.font.drawString(GameCanvas.buffer, new StringBuffer().append(GameCanvas.texts[0][197]).append(" ").append(GameCanvas.menuIndex + 1).append("/").append(5).toString(), GameCanvas.pageLabelX, GameCanvas.pageLabelY, 3);
            switch (GameCanvas.menuIndex) {
                case 0: {
                    n3 = 265;
                    break;
                }
                case 1: {
                    n3 = 272;
                    GameCanvas.font.setStyle(3);
                    GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][203], 88, 27, 3);
                    GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][204], 88, 130, 3);
                    break;
                }
                case 2: {
                    n3 = 277;
                    break;
                }
                case 3: {
                    n3 = 281;
                    break;
                }
                case 4: {
                    n3 = 286;
                    break;
                }
            }
            // Each start index is the previous one plus that page's bullet count: 265 + 7 = 272,
            // 272 + 5 = 277, 277 + 4 = 281, 281 + 5 = 286. Changing the bullet count of one page
            // shifts every later page.
            drawScrollBox(GameCanvas.buffer, GameCanvas.menuIndex, n3, 16777215, 7);
        }
        drawArrows(GameCanvas.buffer, GameCanvas.arrowLeftX - GameCanvas.frameCounter / 2 % 2, GameCanvas.arrowRightX + GameCanvas.frameCounter / 2 % 2, GameCanvas.arrowY, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
    }
    
    // Draws one help page as a list of bulleted text lines.
    private static void drawScrollBox(final Graphics graphics, final int n, final int n2, final int color, final int n4) {
        GameCanvas.font.setStyle(7);
        graphics.setColor(color);
        // The number of bullets comes from helpBulletY[n], but the text y positions come from
        // helpBulletY[menuIndex]. Both rows must be the same one, so callers pass menuIndex as n.
        for (int i = 0; i < GameCanvas.helpBulletY[n].length; ++i) {
            graphics.fillRect(16, GameCanvas.helpBulletY[n][i], 3, 3);
            // Text index n2 + i reads consecutive strings, so a page with k bullets uses
            // texts[0][n2] through texts[0][n2 + k - 1]. For example, page 1 starts at 272 with 5
            // bullets, which covers 272 to 276.
            GameCanvas.font.drawWrappedText(GameCanvas.texts[0][n2 + i], GameCanvas.font.wrapText(GameCanvas.texts[0][n2 + i], 136, 0), 20, GameCanvas.helpBulletY[GameCanvas.menuIndex][i], 0, -1, 20, false);
        }
    }
    
    private static void handleMenuInput() {
        if ((GameCanvas.keyState & 0x10000) != 0x0) {
            // In the main menu, the back key on dialog 42 (the dialog whose confirm stops the
            // loop) returns to the menu and restarts track 0 when sound is on.
            if (GameCanvas.dialog == 42 && GameCanvas.state == 8) {
                setCursor(98, -1);
                if (GameCanvas.soundEnabled) {
                    playTrack(0);
                }
            }
            else if (GameCanvas.gameMode == 3) {
                GameCanvas.gameActive = false;
                changeState(11);
            }
            GameCanvas.dialog = 0;
        }
        else {
            if ((GameCanvas.keyState & 0x4020) != 0x0 || (GameCanvas.keyState & 0x8000) != 0x0) {
                // confirmIndex 0 is the first choice, drawn with texts[0][105]. The action depends
                // on which dialog is open. Any other choice falls through to the cancel branches
                // below.
                if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 42) {
                    // Clearing this flag is what ends the run loop.
                    running = false;
                }
                else if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 41) {
                    GameCanvas.overlayActive = false;
                    setScreen(8);
                }
                else if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 40) {
                    // After a reset the options menu shows a notice through resetDone. The dialog
                    // is cleared here because this branch skips the shared clear further down.
                    resetGameData();
                    resetMenu(true);
                    setCursor(-1, 99);
                    GameCanvas.resetDone = true;
                    GameCanvas.dialog = 0;
                }
                else if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 5) {
                    GameCanvas.dialog = 0;
                    changeState(8);
                }
                else {
                    if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 47) {
                        if (GameCanvas.gameMode == 1) {
                            setScreen(21);
                        }
                        else {
                            setScreen(13);
                        }
                        GameCanvas.overlayActive = false;
                    }
                    else if (GameCanvas.confirmIndex == 0 && GameCanvas.dialog == 50) {
                        if (GameCanvas.gameMode == 1) {
                            setScreen(21);
                        }
                        else if (GameCanvas.gameMode == 0) {
                            setScreen(44);
                        }
                        GameCanvas.overlayActive = false;
                    }
                    else if (GameCanvas.dialog == 42 && GameCanvas.state == 8) {
                        setCursor(98, -1);
                        if (GameCanvas.soundEnabled) {
                            playTrack(0);
                        }
                    }
                    else if (GameCanvas.dialog == 5) {
                        resetInput();
                    }
                    else if (GameCanvas.gameMode == 3) {
                        changeState(11);
                        GameCanvas.gameActive = false;
                    }
                    GameCanvas.dialog = 0;
                }
                GameCanvas.repaintAll = true;
                return;
            }
            if ((GameCanvas.keyState & 0x404) != 0x0) {
                // There are two choices, 0 and 1, and moving left or right wraps between them.
                if (--GameCanvas.confirmIndex < 0) {
                    GameCanvas.confirmIndex = 1;
                }
                GameCanvas.repaintAll = true;
                return;
            }
            // Keys outside the handled masks return without forcing a repaint.
            if ((GameCanvas.keyState & 0x900) == 0x0) {
                return;
            }
            if (++GameCanvas.confirmIndex > 1) {
                GameCanvas.confirmIndex = 0;
            }
        }
        GameCanvas.repaintAll = true;
    }
    
    private static void drawConfirmDialog() {
        if (GameCanvas.repaintAll) {
            // The background is repainted from the screen that opened the dialog and then dimmed
            // with stripes, so the box appears over it.
            if (GameCanvas.dialog == 5) {
                drawScreen();
                drawStripedRect(0, 0, 176, 208);
                drawHeader(GameCanvas.buffer, 0, 149);
            }
            else if (GameCanvas.dialog == 40) {
                drawBox(GameCanvas.buffer, 0, 0, 176, 208, 13918975, 16668887, false);
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.logoSprite.drawFrame(GameCanvas.buffer, 0, 21, 161, 0);
                drawHeader(GameCanvas.buffer, 3, 9);
            }
            else if (GameCanvas.prevState == 22) {
                paintMapState();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.buffer.setColor(0);
                GameCanvas.buffer.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.prevState == 11) {
                paintPlayState();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.buffer.setColor(0);
                GameCanvas.buffer.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.prevState == 14) {
                paintState();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.buffer.setColor(0);
                GameCanvas.buffer.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.state == 8) {
                drawMenu();
                drawStripedRect(0, 0, 176, 208);
            }
            drawBox(GameCanvas.buffer, 34, 65, 107, 62, 16558413, 16768665, true);
            drawTopBorder(34, 65, 141, 65, GameCanvas.borderTopColor, 2, true);
            drawBottomBorder(34, 127, 141, 127, GameCanvas.borderBottomColor, 2, true);
            GameCanvas.font.setStyle(8);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][10], 88, 78, 3);
            drawBox(GameCanvas.buffer, 35, 96 + 13 * GameCanvas.confirmIndex, 105, 10, 16668887, 16668887, false);
            GameCanvas.buffer.setColor(13918975);
            GameCanvas.buffer.drawRect(35, 96 + 13 * GameCanvas.confirmIndex, 105, 10);
            GameCanvas.font.setStyle((GameCanvas.confirmIndex == 0) ? 1 : 7);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][105], 88, 101, 3);
            GameCanvas.font.setStyle((GameCanvas.confirmIndex == 1) ? 1 : 7);
            GameCanvas.font.drawString(GameCanvas.buffer, GameCanvas.texts[0][106], 88, 114, 3);
        }
        // The cursor is drawn outside the repaintAll check so it animates on every frame.
        GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 0 + GameCanvas.frameCounter % 4, 66, 105 + 13 * GameCanvas.confirmIndex, 0);
    }
    
    private static void drawPanel(final int n) {
        GameCanvas.buffer.setClip(0, 0, 176, 208);
        drawBox(GameCanvas.buffer, 0, 0, 176, 208, 13918975, 16668887, false);
        drawBox(GameCanvas.buffer, 51, 22, 117, 162, 16558413, 16768665, true);
        drawTopBorder(51, 22, 168, 22, GameCanvas.borderTopColor, 2, true);
        drawBottomBorder(51, 184, 168, 184, GameCanvas.borderBottomColor, 2, true);
        // footerSprite may be null, and then no footer is drawn.
        if (GameCanvas.footerSprite != null) {
            GameCanvas.footerSprite.drawFrame(GameCanvas.buffer, 0, 52, 187, 0);
        }
        GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 9, 36, 42, 0);
        GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 10, 11, 55, 0);
        GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 11, 25, 55, 0);
        GameCanvas.cursorSprites.drawFrame(GameCanvas.buffer, 12, 39, 55, 0);
        GameCanvas.logoSprite.drawFrame(GameCanvas.buffer, 0, 24, 155, 0);
        drawHeader(GameCanvas.buffer, 0, n);
        drawHints();
    }
    
    private static void drawLabel(final int n, final String s) {
        if (GameCanvas.repaintAll) {
            drawPanel(n);
        }
        // The clip limits drawing to the top 104 pixels of the panel so the scrolling text stays
        // inside it.
        GameCanvas.buffer.setClip(51, 22, 117, 104);
        drawBox(GameCanvas.buffer, 51, 22, 117, 162, 16558413, 16768665, true);
        drawTopBorder(51, 22, 168, 22, GameCanvas.borderTopColor, 2, true);
        GameCanvas.font.setStyle(7);
        if (GameCanvas.state != 37) {
            // Text scrolls up 2 pixels per frame from y 104. State 37 uses a fixed block instead,
            // starting at y 123.
            GameCanvas.font.drawWrappedText(s, GameCanvas.font.wrapText(s, 102, 0), 110, 104 - (GameCanvas.frameCounter << 1), 0, -1, 17, true);
            return;
        }
        GameCanvas.font.drawTextBlock(s, 110, 123 - (GameCanvas.frameCounter << 1), 17);
    }
}
