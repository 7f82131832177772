import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette = {
        3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0
    };
    public static final int[] speedTableB = {
        8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024
    };
    static final byte[] packedData;
    static final int[] angleTable;

    static int menuState;
    private static int pendingAction;
    static boolean levelEnd;
    static int cursorIndex;
    private static int optionIndex;

    // Players
    static PlayerController[] actors;
    static ActorSprite ball;

    static int coinCount;
    static int keyCount;
    static int bombCount;
    static int ammoCount2;
    static boolean hasPuck;

    static int comboCount3;
    static int activeActor2;
    static int[] actorIndexMap;

    static int itemsCollected;
    static int moveMode;
    static int bonusTime;
    static int servingSide;
    static int rallyState;
    static int ballSpeed;
    static int frameTick;
    static boolean screenRendered;
    static boolean soundEnabled;
    private static boolean vibrateEnabled;
    private static boolean careerStarted;
    private static boolean careerFinished;
    static int careerRound;
    static int careerStage;
    private static int careerWins;
    private static int careerLosses;
    private static int totalScore;
    private static int bestRank;
    private static int partnerIndex;
    private static int outfitTop;
    private static int outfitBottom;
    private static int statServe;
    private static int statAttack;
    private static int statDefense;
    private static int partnerStatServe;
    private static int partnerStatAttack;
    private static int partnerStatDefense;
    private static int partnerStatSpeed;
    private static int difficulty;
    private static String playerName;
    private static String partnerName;
    static int skinTone;
    static int hairStyle;
    static int hairColor;
    private static boolean[] slotEnabled;
    private static boolean[] achievedFlags;
    private static boolean[] allowedC;
    private static boolean[] allowedD;
    private static boolean[] defeatedFlags;
    static int tutorialStep;
    private static boolean[] pageEnabled;
    private static int maxSlotIndex;
    private static boolean[] characterUnlocked;
    private static boolean medalFirst;
    private static boolean medalSecond;
    private static boolean medalThird;
    private static boolean medalFourth;
    private static boolean[] cellLocked;
    private static boolean[] cellFlags;
    private static int[] hitTimers;
    private static int[] cooldownTimers;
    private static int selectedEntry;
    private static int[][] boardGrid;
    private static int boardEntryCount;
    private static int animFrame;
    static int stepStartTick;
    private static int animTicks;
    static int popupMode;
    static int scrollOffset;
    private static boolean quitPrompt;
    static boolean showStepTitle;
    private static boolean animationPaused;
    static int tipState;
    static int tipTicks;
    private static boolean hintShown;
    private static boolean changePending;
    private static boolean dialogLocked;
    private static boolean menuVisible;
    static int hintTextId;
    private static boolean settingsChanged;
    // input queue
    static int keyState;
    private static int selectedLanguage;
    private static boolean cheatsEnabled;

    /**
     * Runs the tutorial for one frame. It plays scripted inputs keyed to frames elapsed since
     * stepStartTick, then handles menu keys. Even steps are lesson intro pages and odd steps are
     * the matching practice. Step 1 is the lesson list, where cursorIndex 0-3 picks a lesson and 4
     * leaves.
     */
    private static void updateTutorial() {
        for (int i = 0; i < 4; i++) {
            // This clears every actor's emote timer except actor 0's during steps 8 and 9, and
            // during the list preview of entry 3, so the emote set up for that scene keeps
            // running.
            if (i != 0 || tutorialStep != 8 && tutorialStep != 9 && (tutorialStep != 1 || cursorIndex != 3)) {
                actors[i].emoteTimer = 0;
            }
        }
        if ((tutorialStep == 6 || tutorialStep == 8 || tutorialStep == 1 && cursorIndex > 0)
                && actors[0].currentAction == -1 && ball.height - 6 - 1 < 12
                && ball.height - 6 - 1 > 0) {
            actors[0].setInput(1);
        }
        if ((tutorialStep == 8 || tutorialStep == 1 && (cursorIndex == 3 || cursorIndex == 4))
                && actors[0].moveTarget == null && servingSide == 0 && !actors[0].locked) {
            actors[0].moveTo(-5000, 9000);
        }
        if (tutorialStep == 6) {
            int elapsed = frameTick - stepStartTick;
            // The vibration lasts 50 frames, from frame 24 to frame 74. After that animFrame moves
            // on by one or two at random and is not wrapped here.
            if (elapsed == 24) {
                setVibrate(true);
            }
            if (elapsed == 74) {
                animFrame++;
                if (randomRange(0, 100) > 50) {
                    animFrame++;
                }
                animTicks = 0;
                setVibrate(false);
            }
        }
        if (tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && cursorIndex == 1) {
            int elapsed = frameTick - stepStartTick;
            PlayerController opponent = actors[2];
            if (elapsed > 10 && elapsed < 26) {
                opponent.moveTarget = null;
                opponent.setInput(6);
            } else if (elapsed == 43) {
                coinCount = 7;
                ammoCount2 = 4;
                bombCount = 2;
                if (opponent.state != 4 && menuState == 0) {
                    opponent.setState(4);
                }
            }
            if (elapsed == 64 && (tutorialStep == 4 || tutorialStep == 1 && cursorIndex == 1)) {
                actors[0].moveTo(actors[0].posX + 4000, actors[0].posY - 1500);
            }
            if (elapsed == 65 && tutorialStep == 4) {
                setVibrate(true);
            }
            if (elapsed == 115 && tutorialStep == 4) {
                setVibrate(false);
                animFrame = (animFrame + 1) % 3;
                animTicks = 0;
            }
        }
        int elapsed;
        // The assignment inside the condition runs only when the step test passes; elapsed is used
        // nowhere else. The ranges below use strict bounds, so frames 36, 42 and 49 send no input.
        if ((tutorialStep == 2 || tutorialStep == 1 && cursorIndex == 0) && (elapsed = frameTick - stepStartTick) > 5) {
            if (elapsed < 15) {
                actors[0].setInput(6);
            } else if (elapsed == 24) {
                actors[0].setInput(1);
            } else if (elapsed > 30 && elapsed < 36) {
                actors[0].setInput(4);
            } else if (elapsed > 36 && elapsed < 42) {
                actors[0].setInput(5);
            } else if (elapsed > 42 && elapsed < 49) {
                actors[0].setInput(6);
            } else if (elapsed > 49 && elapsed < 51) {
                actors[0].setInput(3);
            } else if (elapsed == 60) {
                actors[0].setInput(1);
            } else if (elapsed == 88) {
                actors[0].setInput(1);
            } else if (elapsed == 104) {
                if (tutorialStep != 1) {
                    setVibrate(true);
                } else {
                    actors[0].setInput(1);
                }
            } else if (elapsed == 154 && tutorialStep != 1) {
                setVibrate(false);
                animFrame = (animFrame + 1) % 3;
                animTicks = 0;
                actors[0].setInput(1);
            }
        }
        if (frameTick - stepStartTick > 20) {
            showStepTitle = false;
        }
        // A fresh step (stepStartTick equal to frameTick) rebuilds its scene on the first frame it
        // runs.
        if (stepStartTick == frameTick) {
            setupTutorialScene();
        }
        if (popupMode == 0) {
            switch (tutorialStep) {
                case 0:
                    setCursor(98, -1);
                    // Masks 0x404 and 0x900 are the two cursor-move key groups, and 0xc020 is
                    // confirm. On this two-option page either move key toggles the selection.
                    if ((keyState & 0x404) == 0 && (keyState & 0x900) == 0) {
                        if ((keyState & 0xc020) != 0) {
                            if (cursorIndex == 0) {
                                tutorialStep = 1;
                                stepStartTick = frameTick;
                                return;
                            }
                            resetGame();
                            return;
                        }
                        break;
                    }
                    cursorIndex = (cursorIndex + 1) % 2;
                    return;
                case 1:
                    setCursor(98, 101);
                    if ((keyState & 0x404) != 0) {
                        // This wraps 0 down to 4, keeping the cursor in the 0..4 range used by the
                        // % 5 going up.
                        cursorIndex = cursorIndex - 1 < 0 ? 4 : cursorIndex - 1;
                        stepStartTick = frameTick;
                        if (hasPuck) {
                            comboCount3 = 2;
                        }
                        screenRendered = false;
                        setupTutorialScene();
                    } else if ((keyState & 0x900) != 0) {
                        cursorIndex = (cursorIndex + 1) % 5;
                        stepStartTick = frameTick;
                        if (hasPuck) {
                            comboCount3 = 2;
                        }
                        screenRendered = false;
                        setupTutorialScene();
                    } else if ((keyState & 0x10000) != 0) {
                        resetGame();
                    }
                    if ((keyState & 0xc020) != 0) {
                        if (cursorIndex == 4) {
                            changeState(45);
                            pendingAction = 41;
                            optionIndex = 1;
                            setCursor(98, 99);
                            cursorIndex = 4;
                        } else {
                            if (hasPuck) {
                                comboCount3 = 2;
                            }
                            screenRendered = false;
                            // Lesson n opens its intro page at step 2 + 2n. For example,
                            // cursorIndex 2 gives step 6.
                            tutorialStep = 2 + (cursorIndex << 1);
                            animFrame = 0;
                            animTicks = 0;
                            stepStartTick = frameTick;
                            setupTutorialScene();
                        }
                        resetKeys();
                        return;
                    }
                    break;
                default:
                    // An intro page advances its animation every 37 frames, or every 33 on step 8,
                    // cycling through 3 frames.
                    if (!animationPaused && ++animTicks >= 37 - (tutorialStep == 8 ? 4 : 0)) {
                        animFrame = (animFrame + 1) % 3;
                        animTicks = 0;
                    }
                    if (tutorialStep % 2 == 0) {
                        setCursor(107, 99);
                        if ((keyState & 0xc020) != 0) {
                            tutorialStep++;
                            animFrame = 0;
                            resetKeys();
                            if (hasPuck) {
                                comboCount3 = 2;
                            }
                            screenRendered = false;
                            scrollOffset = 0;
                            setupTutorialScene();
                            stepStartTick = frameTick;
                            tipTicks = 0;
                            return;
                        }
                        if ((keyState & 0x10000) != 0) {
                            tutorialStep = 1;
                            cursorIndex = 0;
                            if (hasPuck) {
                                comboCount3 = 2;
                            }
                            screenRendered = false;
                            setupTutorialScene();
                            return;
                        }
                        break;
                    }
                    setCursor(109, 99);
                    if (tipState != 1 && (ball.lastToucher != 0 || tutorialStep != 5)) {
                        tipTicks++;
                    } else {
                        tipTicks = 0;
                    }
                    // Step 5 waits 50 idle frames before restarting the hint animation, while the
                    // other steps wait 36.
                    if (tipTicks == 36 && tutorialStep != 5 || tutorialStep == 5 && tipTicks == 50) {
                        animFrame = 0;
                        animTicks = 0;
                    }
                    if ((keyState & 0x8000) != 0) {
                        tutorialStep--;
                        animFrame = 0;
                        resetKeys();
                        if (hasPuck) {
                            comboCount3 = 2;
                        }
                        screenRendered = false;
                        scrollOffset = 0;
                        setupTutorialScene();
                        stepStartTick = frameTick;
                        return;
                    }
                    if ((keyState & 0x10000) != 0) {
                        tutorialStep = 1;
                        cursorIndex = 0;
                        if (hasPuck) {
                            comboCount3 = 2;
                        }
                        screenRendered = false;
                        setupTutorialScene();
                        return;
                    }
                    break;
            }
        } else if (popupMode == 1) {
            if (!quitPrompt) {
                setCursor(95, -1);
            } else {
                setCursor(98, -1);
                if ((keyState & 0x404) != 0 || (keyState & 0x900) != 0) {
                    cursorIndex = (cursorIndex + 1) % 2;
                }
            }
            if ((keyState & 0xc020) != 0) {
                if (quitPrompt && cursorIndex == 0) {
                    resetGame();
                } else {
                    // This maps back from a step to its list entry, (step-2)/2 + 1, capped at 4.
                    // For example, step 5 gives entry 2, the lesson after the one just finished.
                    cursorIndex = (tutorialStep - 2 >> 1) + 1;
                    if (cursorIndex > 4) {
                        cursorIndex = 4;
                    }
                    tutorialStep = 1;
                    resetKeys();
                    scrollOffset = 0;
                    setupTutorialScene();
                    stepStartTick = frameTick;
                }
                popupMode = 0;
            }
        }
    }

    /**
     * Sets up the ball, actors and match state for the current step's scene. Each lesson's intro
     * and practice steps, 2n and 2n+1, share one scene. Step 0 falls back to scene 2, and an
     * unknown scene only resets the shared fields.
     */
    private static void setupTutorialScene() {
        int scene = tutorialStep;
        if (scene == 1) {
            // The overview screen shows the scene of the highlighted lesson
            scene = 2 + (cursorIndex << 1);
            if (cursorIndex == 4) {
                // The quit entry (cursorIndex 4) would map to scene 10, which has no setup, so it
                // previews scene 8 instead.
                scene = 8;
            }
        }
        if (scene == 0) {
            scene = 2;
        }
        showStepTitle = true;
        stepStartTick = frameTick;
        tipState = 0;
        hintTextId = 83;
        setVibrate(false);
        if (scene % 2 == 0) {
            animFrame = 0;
            animTicks = 0;
        }
        switch (scene) {
            case 2:
            case 3:
                keyCount = 0;
                coinCount = 2;
                menuState = 0;
                rallyState = 0;
                activeActor2 = 0;
                actorIndexMap[0] = 0;
                moveMode = 0;
                servingSide = -1;
                ball.lastToucher = -1;
                itemsCollected = 0;
                ball.setPosition(-28160, 0, 0);
                ball.radius = 206;
                ball.setVelocity(0, 0, 0);
                ball.setSpin(0, 0);
                ball.trail[4][0] = 0;
                actors[0].place(-22528, 9728, 2, 0, 0);
                actors[0].locked = false;
                actors[0].moveTarget = null;
                actors[1].place(-10000, 6000, 0, 0, 2);
                actors[1].locked = false;
                actors[1].moveTarget = null;
                return;
            case 4:
            case 5:
                keyCount = 0;
                coinCount = 2;
                menuState = 0;
                rallyState = 0;
                activeActor2 = 1;
                actorIndexMap[1] = 2;
                moveMode = -1;
                servingSide = -1;
                ball.lastToucher = -1;
                itemsCollected = 0;
                ball.setPosition(28160, 0, 0);
                ball.radius = 206;
                ball.setVelocity(0, 0, 0);
                ball.setSpin(0, 0);
                ball.trail[4][0] = 0;
                // Step 5 starts actor 0 1500 units further left than step 4 does.
                actors[0].place(-16400 - (tutorialStep == 5 ? 1500 : 0), 6961, 0, 0, 2);
                actors[0].moveTarget = null;
                actors[1].place(-10560, 10089, 0, 0, 2);
                actors[1].moveTarget = null;
                actors[2].place(22528, 10622, 2, 1, 2);
                actors[2].moveTarget = null;
                actors[3].place(10560, 10089, 0, 1, 2);
                actors[3].moveTarget = null;
                return;
            case 6:
            case 7:
                menuState = 1;
                rallyState = 0;
                moveMode = 1;
                servingSide = 1;
                ball.lastToucher = -1;
                itemsCollected = 1;
                bonusTime = 0;
                ball.radius = 206;
                ball.setPosition(-9826, 6482, 4455);
                ball.setVelocity(232, 1526, 276);
                ball.shadowVisible = false;
                ball.setSpin(0, 0);
                ballSpeed = speedTableB[2];
                actors[0].place(-9000, 3800, 0, 0, 2);
                // Actor 0 walks toward the ball only on step 6 or in the list preview; on step 7
                // it stands still.
                if (tutorialStep != 6 && (tutorialStep != 1 || cursorIndex <= 0)) {
                    actors[0].moveTarget = null;
                } else {
                    actors[0].moveTo(-6000, 4500);
                }
                actors[0].locked = false;
                actors[1].place(-8426, 9373, 0, 0, 2);
                actors[1].locked = false;
                actors[1].moveTarget = null;
                break;
            case 8:
            case 9:
                menuState = 1;
                rallyState = 0;
                moveMode = 0;
                servingSide = 0;
                ball.lastToucher = -1;
                itemsCollected = 6;
                bonusTime = 2;
                ball.radius = 206;
                ball.setPosition(6000, 14000, 8000);
                ball.setVelocity(-1500, 500, 100);
                ball.setSpin(0, 0);
                ballSpeed = speedTableB[2];
                actors[0].place(-18000, 9000, 0, 0, 2);
                actors[0].emoteTimer = 95;
                actors[0].locked = false;
                actors[1].place(-9000, 3500, 0, 0, 2);
                actors[1].locked = false;
                actors[1].moveTarget = null;
                return;
            default:
                break;
        }
    }

    // Packs the persistent state into the 433-byte save record
    private static byte[] buildSaveData() {
        byte[] data = new byte[433];
        data[0] = soundEnabled ? (byte) 1 : (byte) 0;
        data[1] = vibrateEnabled ? (byte) 1 : (byte) 0;
        data[2] = (byte) selectedLanguage;
        data[3] = packFlags(pageEnabled);
        data[4] = packFlags(characterUnlocked);
        data[6] = (byte) maxSlotIndex;
        data[5] = packFlags(characterUnlocked);
        // Names are stored as 10 space-padded bytes each
        for (int i = 0; i < 10; i++) {
            if (i < playerName.length()) {
                data[7 + i] = (byte) playerName.charAt(i);
            } else {
                data[7 + i] = 32;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (i < partnerName.length()) {
                data[17 + i] = (byte) partnerName.charAt(i);
            } else {
                data[17 + i] = 32;
            }
        }
        data[32] = (byte) difficulty;
        data[33] = medalFirst ? (byte) 1 : (byte) 0;
        data[34] = medalSecond ? (byte) 1 : (byte) 0;
        data[35] = medalThird ? (byte) 1 : (byte) 0;
        data[36] = medalFourth ? (byte) 1 : (byte) 0;
        data[37] = (byte) statServe;
        data[38] = (byte) statAttack;
        data[39] = (byte) statDefense;
        data[40] = (byte) outfitTop;
        data[41] = (byte) outfitBottom;
        data[42] = (byte) skinTone;
        data[43] = (byte) hairStyle;
        data[44] = (byte) hairColor;
        data[45] = (byte) partnerIndex;
        data[46] = (byte) partnerStatServe;
        data[47] = (byte) partnerStatAttack;
        data[48] = (byte) partnerStatDefense;
        data[49] = (byte) partnerStatSpeed;
        data[50] = packFlags(slotEnabled);
        data[51] = packFlags(achievedFlags);
        data[52] = packFlags(allowedC);
        data[53] = packFlags(allowedD);
        data[54] = packFlags(defeatedFlags);
        data[56] = (byte) hitTimers[3];
        data[57] = (byte) hitTimers[0];
        data[58] = (byte) hitTimers[2];
        data[59] = (byte) hitTimers[1];
        boolean[] cellFlagsLow = new boolean[8];
        // This needs cellFlags and cellLocked to hold at least 12 entries, or arraycopy throws.
        System.arraycopy(cellFlags, 0, cellFlagsLow, 0, 8);
        data[61] = packFlags(cellFlagsLow);
        boolean[] cellFlagsHigh = new boolean[4];
        System.arraycopy(cellFlags, 8, cellFlagsHigh, 0, 4);
        data[62] = packFlags(cellFlagsHigh);
        boolean[] cellLockedLow = new boolean[8];
        System.arraycopy(cellLocked, 0, cellLockedLow, 0, 8);
        data[63] = packFlags(cellLockedLow);
        boolean[] cellLockedHigh = new boolean[4];
        System.arraycopy(cellLocked, 8, cellLockedHigh, 0, 4);
        data[64] = packFlags(cellLockedHigh);
        data[65] = (byte) tutorialStep;
        data[66] = (byte) careerRound;
        data[67] = careerStarted ? (byte) 1 : (byte) 0;
        data[68] = careerFinished ? (byte) 1 : (byte) 0;
        data[69] = (byte) careerStage;
        data[70] = (byte) careerWins;
        data[72] = (byte) careerLosses;
        for (int i = 0; i < 9; i++) {
            data[74 + i] = (byte) cooldownTimers[i];
        }
        // These four bytes are written after byte 83's neighbours have already been filled, but
        // the order does not matter because the indices do not overlap.
        data[27] = (byte) (totalScore >> 24);
        data[28] = (byte) (totalScore >>> 16);
        data[29] = (byte) (totalScore >>> 8);
        data[30] = (byte) totalScore;
        data[31] = (byte) bestRank;
        data[73] = (byte) selectedEntry;
        for (int row = 0; row < 35; row++) {
            for (int col = 0; col < 10; col++) {
                data[83 + row * 10 + col] = (byte) boardGrid[row][col];
            }
        }
        return data;
    }

    /**
     * Saves or loads the single record 1 in the "PBV" store. With save=false and an empty store,
     * the defaults from resetState2 are written as the first record, so a later setRecord(1, ...)
     * has a record to overwrite. Any exception is only printed, and the static fields keep
     * whatever values had been set before it.
     */
    private static void syncRecordStore(boolean save) {
        try {
            RecordStore store;
            if (save) {
                store = RecordStore.openRecordStore("PBV", true);
                byte[] data = buildSaveData();
                store.setRecord(1, data, 0, data.length);
            } else if ((store = RecordStore.openRecordStore("PBV", true)) != null && store.getNumRecords() > 0) {
                // The buffer is a fixed 433 bytes to match buildSaveData; getRecord fails if the
                // stored record is longer than this.
                byte[] data = new byte[433];
                store.getRecord(1, data, 0);
                soundEnabled = data[0] == 1;
                vibrateEnabled = data[1] == 1;
                selectedLanguage = data[2];
                unpackFlags(pageEnabled, data[3]);
                unpackFlags(characterUnlocked, data[4]);
                // data[6] is read before data[5] to mirror the write order in buildSaveData. Bytes
                // 4 and 5 both go into characterUnlocked, so the value from byte 5 is the one that
                // stays.
                maxSlotIndex = data[6];
                unpackFlags(characterUnlocked, data[5]);
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < 10; i++) {
                    buffer.append((char) data[7 + i]);
                }
                // The padding spaces written on save are removed by trim, so a name of up to 10
                // characters comes back without them.
                playerName = buffer.toString().trim();
                StringBuffer partnerBuffer = new StringBuffer();
                for (int i = 0; i < 10; i++) {
                    partnerBuffer.append((char) data[17 + i]);
                }
                partnerName = partnerBuffer.toString().trim();
                difficulty = data[32];
                medalFirst = data[33] == 1;
                medalSecond = data[34] == 1;
                medalThird = data[35] == 1;
                medalFourth = data[36] == 1;
                statServe = data[37];
                statAttack = data[38];
                statDefense = data[39];
                outfitTop = data[40];
                outfitBottom = data[41];
                skinTone = data[42];
                hairStyle = data[43];
                hairColor = data[44];
                partnerIndex = data[45];
                partnerStatServe = data[46];
                partnerStatAttack = data[47];
                partnerStatDefense = data[48];
                partnerStatSpeed = data[49];
                unpackFlags(slotEnabled, data[50]);
                unpackFlags(achievedFlags, data[51]);
                unpackFlags(allowedC, data[52]);
                unpackFlags(allowedD, data[53]);
                unpackFlags(defeatedFlags, data[54]);
                // The hitTimers slots are stored out of order (3, 0, 2, 1 at bytes 56 to 59). This
                // must stay the exact inverse of buildSaveData.
                hitTimers[3] = data[56];
                hitTimers[0] = data[57];
                hitTimers[2] = data[58];
                hitTimers[1] = data[59];
                // The 12 cell flags do not fit one byte, so they are split into 8 + 4 and spread
                // over two bytes per array.
                boolean[] cellFlagsLow = new boolean[8];
                unpackFlags(cellFlagsLow, data[61]);
                System.arraycopy(cellFlagsLow, 0, cellFlags, 0, 8);
                boolean[] cellFlagsHigh = new boolean[4];
                unpackFlags(cellFlagsHigh, data[62]);
                System.arraycopy(cellFlagsHigh, 0, cellFlags, 8, 4);
                boolean[] cellLockedLow = new boolean[8];
                unpackFlags(cellLockedLow, data[63]);
                System.arraycopy(cellLockedLow, 0, cellLocked, 0, 8);
                boolean[] cellLockedHigh = new boolean[4];
                unpackFlags(cellLockedHigh, data[64]);
                System.arraycopy(cellLockedHigh, 0, cellLocked, 8, 4);
                tutorialStep = data[65];
                careerRound = data[66];
                careerStarted = data[67] == 1;
                careerFinished = data[68] == 1;
                careerStage = data[69];
                careerWins = data[70];
                careerLosses = data[72];
                for (int i = 0; i < 9; i++) {
                    cooldownTimers[i] = data[74 + i];
                }
                // Each byte is masked with 0xff before shifting, so a negative byte does not
                // sign-extend over the higher bits. For example, bytes 00 00 01 F4 give 500.
                totalScore = (data[27] & 0xff) << 24 | (data[28] & 0xff) << 16 | (data[29] & 0xff) << 8
                        | data[30] & 0xff;
                bestRank = data[31];
                // The grid is rebuilt from scratch. A row counts as an entry only when its first
                // cell is not -1, so empty rows must be saved with -1 in column 0.
                boardGrid = new int[35][10];
                boardEntryCount = 0;
                selectedEntry = data[73];
                for (int row = 0; row < 35; row++) {
                    for (int col = 0; col < 10; col++) {
                        // Values are read back as signed bytes, so anything stored above 127
                        // returns negative.
                        boardGrid[row][col] = data[83 + row * 10 + col];
                    }
                    if (boardGrid[row][0] != -1) {
                        boardEntryCount++;
                    }
                }
            } else {
                // No save yet: create one from the default state
                resetState2();
                byte[] data = buildSaveData();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns on every unlock flag and fills all 35 board rows with random values. Column 7 holds
     * the row number starting at 1, and column 9 is always 1. It sets maxSlotIndex to 3, so
     * hitTimers[0..3] all become 2. The default name is used only when no name is set.
     */
    private static void unlockAll() {
        for (int i = 0; i < 5; i++) {
            pageEnabled[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            characterUnlocked[i] = true;
        }
        for (int i = 0; i < 6; i++) {
            slotEnabled[i] = true;
        }
        for (int i = 0; i < 4; i++) {
            achievedFlags[i] = true;
        }
        for (int i = 0; i < 6; i++) {
            allowedC[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            allowedD[i] = true;
        }
        for (int i = 0; i < 4; i++) {
            defeatedFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            characterUnlocked[i] = true;
        }
        cheatsEnabled = true;
        boardEntryCount = 0;
        for (int row = 0; row < 35; row++) {
            boardGrid[row][0] = randomRange(0, 1);
            boardGrid[row][1] = randomRange(0, 3);
            boardGrid[row][2] = randomRange(0, 5);
            boardGrid[row][3] = randomRange(0, 3);
            boardGrid[row][4] = randomRange(0, 5);
            boardGrid[row][5] = randomRange(0, 6);
            boardGrid[row][6] = randomRange(0, 7);
            boardGrid[row][7] = 1 + row;
            boardGrid[row][8] = randomRange(0, 4);
            boardGrid[row][9] = 1;
            boardEntryCount++;
        }
        if (playerName == null || playerName.length() == 0) {
            playerName = "CHEATER";
        }
        maxSlotIndex = 3;
        for (int i = 0; i <= maxSlotIndex; i++) {
            hitTimers[i] = 2;
        }
    }
}
