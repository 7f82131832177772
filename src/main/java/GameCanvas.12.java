import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[][] animFrames2;
    final static byte[] packedData;
    private static int[][] frameRects;
    final static int[] barWidths;
    final static int[] angleTable;
    private static int[][][] frameData2;
    final static int[][] bonusTable;
    static int screenState;
    static int menuState;
    private static int pendingAction;
    private static boolean needsRedraw;
    private static int level;
    static int cursorIndex;
    private static short[] overlayPixels;
    private static boolean firstCodeEdited;
    private static boolean loaded;
    private static boolean isLocked;
    private static BitmapFont textFont;
    private static BitmapFont backgroundImage2;
    private static BitmapFont buttonSprite2;
    private static BitmapFont backLayer;
    private static BitmapFont buttonSprites;
    private static BitmapFont frontLayer;
    private static BitmapFont cursorSprite;
    private static BitmapFont attackIcon;
    private static BitmapFont bannerSprite;
    private static int airTime;
    static int frameCounter;
    private static int bossDeathX;
    private static int bossTicks;
    private static int playerAtkId;
    private static int savedCellOffsetY;
    private static int playerCoyote;
    private static int attackStat;
    private static int comboCount2;
    private static int gestureCount;
    private static int agilityLevel;
    private static int confirmProgress;
    private static String playerName;
    private static String subtitleText;
    private static boolean[] slotEnabled;
    private static boolean[] allowedC;
    private static boolean[] allowedD;
    private static boolean changePending;
    private static boolean[] cellFlags;
    private static int[] hitTimers;
    private static int boardSize;
    private static int cellSize;
    private static int cellOffsetX;
    private static int cellOffsetY;
    private static int clearedD;
    private static int clearedE;
    private static Image hintImage;
    private static Graphics screenGraphics;
    static int keyState;
    private static int lastKeyCode;
    static String[][] textTable;
    static int currentStage;
    static int difficulty;
    private static int elapsedTicks;
    private static int pageIndex;
    static ActorSprite[] actorSprites;
    private static int activeParticles;
    private static Fighter[] fighters;
    private static boolean musicLoaded;
    private static Player currentMusic;
    private static Player loopingMusic;
    private static byte[][] musicData;
    private static Player[] musicPlayers;
    private static boolean musicLoaded2;
    private static int currentTrack;
    static boolean gameStarted;
    private static int[] menuItemIds;
    private static short[][] menuItemPixels;
    private static boolean isPlaying;
    private static boolean exitFlag;
    private static int[] cellValues;
    private static int playerHealth;
    private static int labelX;
    private static int labelHeight;
    private static int playerGold;
    private static int iconY;
    private static int playerStrength;
    private static int playerAgility;
    private static int playerJumpPower;
    private static int playerTier;
    private static int inputCursor;
    private static int inputLength;
    private static long keyLastTime;
    private static long currentTime;
    private static char[] firstCodeChars;
    private static char[] keyBufferChars;

    private static void spendPointsOnGauge() {
        // The gauge budget grows by 10 per hit timer of the current stage, starting at 20; e.g. 3
        // hits give 50 points.
        airTime = 20 + (hitTimers[currentStage] * 10);
        // Stays -1 when every gauge in the stage's slot list is already full.
        cursorIndex = -1;
        // Slots are tried in the stage's order and only the first gauge below 100 receives points;
        // the loop stops after one spend.
        for (int slot = 0; slot < 4; slot++) {
            int spent = 0;
            switch (animFrames2[currentStage][slot]) {
                case 0:
                    if (agilityLevel < 100) {
                        agilityLevel += airTime;
                        // Overflow above the 100 cap is taken back out of airTime, so airTime ends
                        // as the amount actually added, e.g. 90 plus 50 leaves airTime 10.
                        if (agilityLevel > 100) {
                            airTime -= agilityLevel - 100;
                            agilityLevel = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 1:
                    if (comboCount2 < 100) {
                        comboCount2 += airTime;
                        if (comboCount2 > 100) {
                            airTime -= comboCount2 - 100;
                            comboCount2 = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 2:
                    if (attackStat < 100) {
                        attackStat += airTime;
                        if (attackStat > 100) {
                            airTime -= attackStat - 100;
                            attackStat = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 3:
                    if (gestureCount < 100) {
                        gestureCount += airTime;
                        if (gestureCount > 100) {
                            airTime -= gestureCount - 100;
                            gestureCount = 100;
                        }
                        spent = 1;
                    }
                    break;
            }
            if (spent != 0) {
                cursorIndex = animFrames2[currentStage][slot];
                break;
            }
        }
        // Marks this stage and difficulty pair as used; the table is indexed three entries per
        // stage.
        cellFlags[currentStage * 3 + difficulty] = true;
        refreshCells(true);
    }

    /**
     * Returns the first pooled actor whose ownerId is -1, creating slots lazily; the pool size is
     * 3 plus difficulty, and null means every slot is taken.
     */
    private static ActorSprite acquireActor(int[] pos, int x) {
        for (int i = 0; i < 3 + difficulty; i++) {
            if (actorSprites[i] == null) {
                actorSprites[i] = new ActorSprite(4, 3);
            }
            if (actorSprites[i].ownerId == -1) {
                actorSprites[i].setParams(28160, 1);
                actorSprites[i].setPosition(pos[0], pos[1], pos[2]);
                actorSprites[i].setOffset(0, 0);
                ActorSprite actor = actorSprites[i];
                // Start height rises with each spawn: 280 per tick scaled down by 128, so 4 ticks
                // give 57 + 8 = 65.
                int startY = 57 + ((280 * elapsedTicks) >> 7);
                ActorSprite actor1 = actor;
                actor.baseY = startY;
                actorSprites[i].layer = x;
                return actorSprites[i];
            }
        }
        return null;
    }

    /**
     * The wave size is 1 to 5 and steps up every difficulty+4 ticks; past five intervals it falls
     * back to the initial value 1.
     */
    private static void spawnWave() {
        int wave = 1;
        int ticks = elapsedTicks;
        int interval = difficulty + 4;
        pageIndex = randomRange(3, 7);
        if (ticks < interval) {
            wave = 1;
        } else if (ticks < (interval << 1)) {
            wave = 2;
        } else if (ticks < interval * 3) {
            wave = 3;
        } else if (ticks < (interval << 2)) {
            wave = 4;
        } else if (ticks < interval * 5) {
            wave = 5;
        }
        // Nothing is spawned while the active particle count already meets the wave size.
        int needed = wave - activeParticles;
        if (needed <= 0) {
            return;
        }
        int[] pos = new int[3];
        int[] angles = new int[3];
        // Height shrinks by 5 per difficulty step and gains a random part that grows with the
        // shortfall.
        int height = 23 + randomRange(0, needed + 7) + (3 - difficulty) * 5;
        pos[0] = 7000;
        pos[1] = 3840;
        pos[2] = 6976;
        Object placeholder = null;
        ActorSprite actor;
        if (difficulty == 0) {
            actor = acquireActor(pos, randomRange(0, 1));
        } else {
            actor = acquireActor(pos, randomRange(0, 2));
        }
        int ok = 1;
        // With no particles active the first random spot is used without any spacing check.
        if (activeParticles < 1) {
            pos[0] = randomRange(2944, 18304);
            pos[1] = 0;
            pos[2] = randomRange(2944, 12928);
            if (actor != null) {
                int angle = actor.computeAngle(-pos[0], pos[2], height);
                actor.computePosition(angles, -pos[0], pos[1], pos[2], angle);
                actor.posX = angles[0];
                actor.posY = angles[1];
                actor.posZ = angles[2];
                actor.refresh();
            }
        } else {
            // Pick random spots until the new actor is not too close to another one
            do {
                pos[0] = randomRange(2944, 18304);
                pos[1] = 0;
                pos[2] = randomRange(2944, 12928);
                if (actor != null) {
                    int angle = actor.computeAngle(-pos[0], pos[2], height);
                    actor.computePosition(angles, -pos[0], pos[1], pos[2], angle);
                    actor.posX = angles[0];
                    actor.posY = angles[1];
                    actor.posZ = angles[2];
                    actor.refresh();
                    for (int j = 0; j < 3 + difficulty; j++) {
                        if (actorSprites[j] != null) {
                            int dx = actorSprites[j].joints[4][0] - actor.joints[4][0];
                            int dy = actorSprites[j].joints[4][1] - actor.joints[4][1];
                            // The squared distance is computed in int before the cast to long, so
                            // large offsets can wrap; only the centre joint (index 4) of each
                            // actor is compared.
                            int dist = isqrt((long)(dx * dx + dy * dy), 30);
                            // A zero distance means the actor found in the table is the new one
                            // itself, so the search stops and accepts the spot.
                            if (dist == 0) {
                                ok = 1;
                                break;
                            }
                            // Any other actor closer than 2816 units rejects the spot and a fresh
                            // random position is drawn; with no free actor the loop exits at once.
                            if (dist < 2816) {
                                ok = 0;
                                break;
                            }
                        }
                    }
                } else {
                    ok = 1;
                }
            } while (ok == 0);
        }
        elapsedTicks++;
    }

    /**
     * True fills the first free fighter slot among 2 and 3 with kind 5, false the first free one
     * among 4 and 5 with kind 6; when both are taken nothing happens. Fighter 0 must already exist
     * for its palette.
     */
    private static void addOverlayItem(boolean flag) {
        int i;
        if (flag) {
            for (i = 2; i < 4; i++) {
                if (fighters[i] == null) {
                    fighters[i] = new Fighter(-1, 0);
                    fighters[i].palette = fighters[0].palette;
                    fighters[i].setKind(5);
                    fighters[i].setPosition(84, 94);
                    return;
                }
            }
        } else {
            for (i = 4; i < 6; i++) {
                if (fighters[i] == null) {
                    fighters[i] = new Fighter(-1, 0);
                    fighters[i].palette = fighters[0].palette;
                    fighters[i].setKind(6);
                    fighters[i].setPosition(91, 94);
                    return;
                }
            }
        }
    }

    static void playTrack(int code) {
        try {
            // Code 0 is honoured only once per start of the game; the flag is cleared so repeats
            // do nothing.
            if (code == 0) {
                if (!gameStarted) {
                    return;
                }
                gameStarted = false;
            }
            // State 400 is Player.STARTED: code 14 does not interrupt track 0 while it plays, and
            // codes 25, 26 and 13 do not restart themselves.
            if (code == 14 && currentTrack == 0 && currentMusic != null && currentMusic.getState() == 400) {
                return;
            }
            if ((code == 25 || code == 26 || code == 13) && currentTrack == code && currentMusic != null && currentMusic.getState() == 400) {
                return;
            }
            // Requests before loading, out of range or for a missing player are ignored; every
            // failure of the player is swallowed.
            if (!musicLoaded || code < 0 || code >= 27 || musicPlayers[code] == null) {
                return;
            }
            // Only one foreground track plays at a time, so the previous one is stopped first.
            stopTrack();
            currentTrack = code;
            System.currentTimeMillis();
            currentMusic = musicPlayers[code];
            currentMusic.realize();
            currentMusic.start();
        } catch (Exception ex) {
        }
    }

    private static void playLoop(int index, int unused) {
        try {
            if (!musicLoaded || index < 0 || index >= 27 || musicPlayers[index] == null) {
                return;
            }
            stopLoop();
            loopingMusic = musicPlayers[index];
            // A loop count of -1 repeats without end until stopLoop is called.
            loopingMusic.setLoopCount(-1);
            loopingMusic.start();
            System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    static void stopTrack() {
        try {
            if (currentMusic != null) {
                currentMusic.stop();
                currentMusic = null;
            }
            // Reset even when nothing was playing so the same-track checks in playTrack do not
            // match.
            currentTrack = -1;
        } catch (Exception ex) {
        }
    }

    static void stopLoop() {
        try {
            if (loopingMusic != null) {
                loopingMusic.stop();
                loopingMusic = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs at most once; later calls return as soon as the players have been built.
     */
    private static void preloadAudio(String name, int startIndex, int endIndex, boolean loop) {
        if (musicLoaded2) {
            return;
        }
        currentTrack = -1;
        loadResource(name, true);
        int resIndex = 0;
        try {
            // Reads 28 entries while only 27 players are built; an exception ends reading early
            // and leaves the remaining entries null.
            for (; resIndex <= 27; resIndex++) {
                if (musicData[resIndex] == null) {
                    musicData[resIndex] = readResource(resIndex, (byte[]) null);
                }
            }
        } catch (Exception ex) {
        }
        closeResource();
        int playerIndex = 0;
        try {
            for (; playerIndex < 27; playerIndex++) {
                if (musicPlayers[playerIndex] == null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(musicData[playerIndex]);
                    // Entries from index 15 on are AMR samples, the earlier ones MIDI tunes
                    if (playerIndex >= 15) {
                        musicPlayers[playerIndex] = Manager.createPlayer(stream, "audio/amr");
                    } else {
                        musicPlayers[playerIndex] = Manager.createPlayer(stream, "audio/midi");
                    }
                    // The raw bytes are released once the player holds its stream.
                    musicData[playerIndex] = null;
                }
            }
            // Set only when every player was created; after a failure the next call retries the
            // slots still null.
            musicLoaded2 = true;
        } catch (Exception ex) {
        }
    }

    private static void updateLabels() {
        BitmapFont font = textFont;
        int id = menuItemIds[level];
        font.setText(textTable[3][id]);
        // setText updates the shared glyphWidth and glyphHeight, so they must be read right after
        // it.
        playerStrength = 169 - BitmapFont.glyphWidth - 20;
        playerAgility = 91 + playerJumpPower * level + playerTier + 1;
        // Positions are laid out in rows 13 pixels apart from y = 91.
        labelX = 91 + playerJumpPower * level - (BitmapFont.glyphHeight >> 1) - 1 - 1;
        labelHeight = BitmapFont.glyphHeight + 4;
    }

    private static void drawMenu() {
        playerJumpPower = 13;
        playerTier = 3;
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            backgroundImage2.drawFrame(screenGraphics, 0, 0, 0, 0);
            // Mode 4444 is the 16-bit ARGB format of the Nokia DirectGraphics; positions held in
            // fixed point are shifted by 7 to pixels.
            DirectUtils.getDirectGraphics(screenGraphics).drawPixels(overlayPixels, true, 0, 176, 0, playerHealth >> 7, 176, overlayPixels.length / 176, 0, 4444);
            for (int idx = 0; idx < menuItemIds.length; idx++) {
                if (level == idx) {
                    if (exitFlag || isPlaying) {
                        // While sliding in or out, the highlighted item is clipped to the region
                        // right of the moving x so it appears to be revealed.
                        screenGraphics.setClip(playerGold >> 7, 0, 176, 208);
                    }
                    if (menuItemIds[idx] != 8) {
                        textFont.setFrame(3);
                        BitmapFont font = textFont;
                        int textId = menuItemIds[idx];
                        font.drawText(screenGraphics, textTable[3][textId], cellValues[idx] >> 7, 91 + playerJumpPower * idx, 10);
                    } else {
                        textFont.setFrame(3);
                         BitmapFont font = textFont;
                    int textId = menuItemIds[idx];
                    font.drawTextAt(textTable[3][textId], cellValues[idx] >> 7, 91 + playerJumpPower * idx, 10);
                    }
                    if (exitFlag || isPlaying) {
                        screenGraphics.setClip(0, 0, 176, 208);
                    }
                } else {
                    BitmapFont font = textFont;
                    int textId = menuItemIds[idx];
                    font.setText(textTable[3][textId]);
                    int fontWidth = BitmapFont.glyphWidth;
                    int lineHeight = BitmapFont.glyphHeight + 2;
                    DirectUtils.getDirectGraphics(screenGraphics).drawPixels(menuItemPixels[idx], true, 0, fontWidth, (cellValues[idx] >> 7) - fontWidth, 91 + playerJumpPower * idx - lineHeight / 2, fontWidth, lineHeight, 0, 4444);
                }
                // Item 5 gets an extra marker while the board size is zero or less.
                if (menuItemIds[idx] == 5 && boardSize <= 0) {
                    BitmapFont font = textFont;
                    int textId = menuItemIds[idx];
                    font.setText(textTable[3][textId]);
                    cursorSprite.drawFrame(screenGraphics, 4, (cellValues[idx] >> 7) - BitmapFont.glyphWidth - 7, 91 + playerJumpPower * idx - 5, 0);
                }
            }
        }
        BitmapFont font = textFont;
        int currentId = menuItemIds[level];
        font.setText(textTable[3][currentId]);
        int iconX = playerGold >> 7;
        if (SoundSettings.soundEnabled && SoundSettings.isSoundOn()) {
            BitmapFont font2 = textFont;
            int statId = menuItemIds[4];
            font2.setText(textTable[3][statId]);
            int hintX = 148 - BitmapFont.glyphWidth - 2;
            int hintY = 91 + (playerJumpPower << 2) - 3;
            if (menuItemIds[level] == 8) {
                iconX -= 19;
            }
            // The hint blinks: on one frame in eight its area is repainted with the background
            // instead.
            if (frameCounter % 8 != 0) {
                screenGraphics.drawImage(hintImage, hintX, hintY, 0);
            } else {
                screenGraphics.setClip(hintX, hintY, 21, 7);
                backgroundImage2.drawFrame(screenGraphics, 0, 0, 0, 0);
                DirectUtils.getDirectGraphics(screenGraphics).drawPixels(overlayPixels, true, 0, 176, 0, playerHealth >> 7, 176, overlayPixels.length / 176, 0, 4444);
                screenGraphics.setClip(0, 0, 176, 208);
            }
        }
        // The cursor cycles through frames 0 to 3, one per frame.
        cursorSprite.drawFrame(screenGraphics, 0 + frameCounter % 4, iconX, iconY >> 7, 0);
    }

    private static void drawHeader(Graphics g, int row, int col) {
        g.setColor(16755287);
        g.fillRect(0, 0, 176, 3);
        g.setColor(16752128);
        g.fillRect(0, 3, 176, 4);
        drawLineBelow(30, 7, 146, 7, 16752128, 2, false);
        g.drawLine(29, 7, 147, 7);
        g.setColor(16752128);
        drawLineAbove(0, 206, 44, 206, 16752128, 1, false);
        drawLineAbove(132, 206, 176, 206, 16752128, 0, false);
        g.fillRect(0, 202, 176, 2);
        g.setColor(16755287);
        g.fillRect(0, 207, 176, 5);
        textFont.setFrame(3);
         textFont.drawText(screenGraphics, textTable[row][col], 88, 6, 3);
    }

    private static short[] createBannerPixels(int unusedA, int rows) {
        // The top and bottom rows are set to -1 (all bits on) and every row between them to one
        // fill colour; rows must be at least 2.
        short[] pixels = new short[176 * rows];
        for (int x = 0; x < 176; x++) {
            pixels[x] = -1;
            pixels[(176 * rows) - 1 - x] = -1;
        }
        for (int x = 176; x < (176 * rows) - 176; x++) {
            pixels[x] = 28671;
        }
        return pixels;
    }

    private static void updateMenuInput() {
        // This branch runs unless key 0x10000 is held or the last key was -8 while on screen 17.
        if ((keyState & 0x10000) == 0 && lastKeyCode != -8 || screenState != 17) {
            if (cursorIndex != 0 && cursorIndex != 1) {
                // Confirm needs both names and both codes entered and the current choice allowed.
                if ((keyState & 0xc020) != 0 && playerName != "" && subtitleText != "" && firstCodeChars[0] != ' ' && keyBufferChars[0] != ' ' && isLocked) {
                    int changed = 0;
                    if (screenState != 17) {
                        // Progress rises by 5, capped at 100, only once per pending change and
                        // only when some setting differs from the saved copy.
                        if ((bossDeathX != cellSize || bossTicks != cellOffsetX || savedCellOffsetY != cellOffsetY || playerCoyote != clearedD || playerAtkId != clearedE) && !changePending) {
                            confirmProgress += 5;
                            if (confirmProgress > 100) {
                                confirmProgress = 100;
                            }
                            changePending = true;
                            changed = 1;
                        }
                        changeState(22);
                    } else {
                        cursorIndex = 0;
                        playerName = playerName.trim();
                        subtitleText = subtitleText.trim();
                        menuState = 1;
                        needsRedraw = true;
                    }
                    // The saved copy is refreshed every confirm so the next comparison starts from
                    // the current settings.
                    bossDeathX = cellSize;
                    bossTicks = cellOffsetX;
                    savedCellOffsetY = cellOffsetY;
                    playerCoyote = clearedD;
                    playerAtkId = clearedE;
                    if (changed != 0) {
                        refreshCells(true);
                    }
                } else if ((keyState & 0x404) != 0) {
                    // On screen 23 the cursor never goes below 2, wrapping to 6; on screen 17 it
                    // wraps from 0 to 6.
                    if ((--cursorIndex < 0 && screenState == 17) || (cursorIndex < 2 && screenState == 23)) {
                        cursorIndex = 6;
                    }
                    needsRedraw = true;
                } else if ((keyState & 0x900) != 0) {
                    if (++cursorIndex > 6) {
                        if (screenState == 17) {
                            cursorIndex = 0;
                        } else if (screenState == 23) {
                            cursorIndex = 2;
                        }
                    }
                    needsRedraw = true;
                } else if ((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0) {
                    // Left or right cycles the setting under the cursor within its own range:
                    // 0..5, 0..3, 0..3, 0..5 or 0..7.
                    switch (cursorIndex) {
                        case 2: {
                            if ((keyState & 0x1010) != 0) {
                                if (--cellSize < 0) {
                                    cellSize = 5;
                                }
                            } else if ((keyState & 0x2040) != 0) {
                                if (++cellSize > 5) {
                                    cellSize = 0;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if ((keyState & 0x1010) != 0) {
                                if (--cellOffsetX < 0) {
                                    cellOffsetX = 3;
                                }
                            } else if ((keyState & 0x2040) != 0) {
                                if (++cellOffsetX > 3) {
                                    cellOffsetX = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if ((keyState & 0x1010) != 0) {
                                if (--clearedE < 0) {
                                    clearedE = 3;
                                }
                            } else if ((keyState & 0x2040) != 0) {
                                if (++clearedE > 3) {
                                    clearedE = 0;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if ((keyState & 0x1010) != 0) {
                                if (--cellOffsetY < 0) {
                                    cellOffsetY = 5;
                                }
                            } else if ((keyState & 0x2040) != 0) {
                                if (++cellOffsetY > 5) {
                                    cellOffsetY = 0;
                                }
                            }
                            break;
                        }
                        case 6: {
                            if ((keyState & 0x1010) != 0) {
                                if (--clearedD < 0) {
                                    clearedD = 7;
                                }
                            } else if ((keyState & 0x2040) != 0) {
                                if (++clearedD > 7) {
                                    clearedD = 0;
                                }
                            }
                            break;
                        }
                    }
                    needsRedraw = true;
                }
            } else {
                currentTime = System.currentTimeMillis();
                // After 1.5 s without input, the next key starts a fresh entry in the focused code
                // field.
                if (currentTime - keyLastTime > 1500L && cursorIndex == 0) {
                    firstCodeEdited = true;
                    inputCursor = 0;
                } else if (currentTime - keyLastTime > 1500L && cursorIndex == 1) {
                    loaded = true;
                    inputLength = 0;
                }
                if ((keyState & 0x3ff) != 0) {
                    if (cursorIndex == 0) {
                        typeFirstDigit(lastKeyCode);
                    } else if (cursorIndex == 1) {
                        typeSecondDigit(lastKeyCode);
                    }
                    needsRedraw = true;
                } else if ((keyState & 0x800) != 0) {
                    ++cursorIndex;
                    needsRedraw = true;
                } else if ((keyState & 0x400) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 6;
                    }
                    needsRedraw = true;
                } else if ((keyState & 0xc000) != 0 && playerName != "" && subtitleText != "" && firstCodeChars[0] != ' ' && keyBufferChars[0] != ' ' && isLocked) {
                    cursorIndex = 0;
                    menuState = 1;
                    playerName = playerName.trim();
                    subtitleText = subtitleText.trim();
                    needsRedraw = true;
                }
            }
        } else if ((firstCodeChars[0] != ' ' || cursorIndex != 0) && (keyBufferChars[0] != ' ' || cursorIndex != 1) && cursorIndex <= 1) {
            if (cursorIndex == 0) {
                typeFirstDigit(lastKeyCode);
            } else if (cursorIndex == 1) {
                typeSecondDigit(lastKeyCode);
            }
            lastKeyCode = 0;
        } else {
            pendingAction = 5;
            setCursor(98, 99);
            needsRedraw = true;
        }
        // Confirming is allowed only when all three chosen values are enabled in their tables.
        if (slotEnabled[cellSize] && allowedC[cellOffsetY] && allowedD[clearedD]) {
            isLocked = true;
        } else {
            isLocked = false;
        }
        if (screenState == 17 && pendingAction != 5) {
            if (firstCodeChars[0] != ' ' && keyBufferChars[0] == ' ' && cursorIndex == 0 || firstCodeChars[0] == ' ' && keyBufferChars[0] != ' ' && cursorIndex == 1) {
                setCursor(-1, 100);
            } else if (firstCodeChars[0] == ' ' || keyBufferChars[0] == ' ') {
                setCursor(-1, 99);
            } else if (firstCodeChars[0] != ' ' && keyBufferChars[0] != ' ' && (cursorIndex == 0 || cursorIndex == 1)) {
                if (isLocked) {
                    setCursor(96, 100);
                } else {
                    setCursor(-1, 100);
                }
            } else if (firstCodeChars[0] != ' ' && keyBufferChars[0] != ' ' && cursorIndex != 0 && cursorIndex != 1) {
                if (isLocked) {
                    setCursor(96, 99);
                } else {
                    setCursor(-1, 99);
                }
            }
        } else if (screenState == 23) {
            if (isLocked) {
                setCursor(94, 93);
            } else {
                setCursor(-1, 93);
            }
        }
    }

    /**
     * Layers are drawn back to front: the back layer, then the front layer, then the buttons on
     * top, all at the same point.
     */
    private static void drawLayers(Graphics g, int x, int y, int s0, int f0, int s1, int f1, int s2) {
        backLayer.setFrame(s2);
        buttonSprites.setFrame(s0);
        frontLayer.setFrame(s1);
        backLayer.drawFrame(g, 0, x, y, 0);
        frontLayer.drawFrame(g, f1, x, y, 0);
        buttonSprites.drawFrame(g, f0, x, y, 0);
    }

}
