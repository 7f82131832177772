import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Game loop and screen state machine. run() handles one frame per pass: it updates the current
 * screenState from this frame's key edges, records cheat input, clears the edges, repaints, then
 * sleeps out the rest of the frame budget.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    public static final int[] palette = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};
    private static int[] choiceIndices = {0, 1, 1, 0, 2, 0};
    private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
            {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
            {66, 172, 90, 59, 90}};
    private static int[][] columnOffsets = {{38, 53, 69, 85, 100, 121, 142}, {36, 78, 98, 139, 159},
            {36, 67, 94, 140}, {39, 72, 92, 113, 149}, {29, 61, 102, 142}};
    private static int[][] rowOffsets;
    static final int[][] keyTable;
    static final byte[] codeBytes;
    static final byte[][] codeRows;
    private static int[][] moveTable;
    private static int[] levelPlan;
    private static int[] speedTable;
    private static int[] rangeTable;
    static final int[] offsetsX;
    static final int[] offsetsY;
    private static int[][] pathTable;
    private static int[] scoreTable;
    private static int[][][] frameSets;
    static final int[][] hitBoxes;
    static final int[][] attackBoxes;
    static final int[][] bodyBoxes;
    private static int[][] animTable;
    static final int[] shadowColors;
    static final int[] lightColors;
    static final int[] barColors;
    static final int[] textColors;
    static int screenState;
    private static int nextState;
    private static int menuId;
    static int menuState;
    static int pendingState;
    private static int pendingAction;
    private static int lastEvent;
    static int assetsLoaded;
    private static boolean menuActive;
    static boolean levelEnd;
    private static long randomSeed;
    private static boolean needsRedraw;
    private static final Random random;
    private static int level;
    static int cursorIndex;
    private static int optionIndex;
    private static short[] backgroundPixels;
    private static boolean soundReady;
    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont bulletSprite;
    private static BitmapFont bonusSprite;
    private static BitmapFont backgroundImage2;
    private static BitmapFont doorSprite;
    private static BitmapFont fontSprite;
    private static BitmapFont textSprite;
    private static BitmapFont liveSprite;
    private static BitmapFont hudSprite;
    private static BitmapFont coinIcon;
    static BitmapFont cursorSprite2;
    private static BitmapFont carSprite;
    private static BitmapFont arrowSprites;
    static BitmapFont itemSprites;
    private static BitmapFont arrowSprite;
    private static BitmapFont floorSprite;
    private static BitmapFont frontLayer2;
    private static BitmapFont backLayer;
    private static BitmapFont characterSprites;
    private static BitmapFont barSprites;
    private static BitmapFont buttonSprite;
    private static BitmapFont frontLayer;
    private static BitmapFont cursorSprite;
    private static BitmapFont backdrop;
    private static Image backgroundImage;
    private static Image backBuffer;
    private static BitmapFont buttonSprites;
    private static BitmapFont fontSprite3;
    private static Image logoImage;
    private static BitmapFont buttonLeft;
    private static BitmapFont attackIcon;
    private static BitmapFont bannerSprite;
    private static BitmapFont buttonDown;
    private static BitmapFont buttonFire;
    static BitmapFont[] effectSprites;
    static BitmapFont[] layerArrayB;
    static BitmapFont[] enemySprites;
    private static Image cachedImage;
    private static short[][] fontGlyphs;
    private static short[][] frameDataB;
    private static Fighter activeActor;
    private static int blinkTimer;
    private static int blinkDelay;
    private static boolean matchOver;
    static boolean bannerDirty;
    private static int bounceX;
    private static int blinkPhase;
    private static int bounceFrames;
    private static boolean introDone;
    private static boolean introFinished;
    private static int[][] collisionGrid;
    private static boolean outroAvailable;
    private static boolean isLocked;
    static PlayerController[] actors;
    static ActorSprite ball;
    private static int fadeStep;
    static int scrollX;
    private static int replayTimer;
    static boolean dirFlag;
    static int coinCount;
    static int bombCount;
    static int ammoCount2;
    private static boolean aimActive;
    private static int pauseCounter;
    private static boolean countingUp;
    private static int[] jumpVelocity;
    private static int gravityStep;
    private static int airTime;
    private static int[] fallVelocity;
    private static int climbStep;
    private static int[] columnIndex;
    private static int[] actorSlots;
    static int activeActor2;
    static int[] actorIndexMap;
    static int bonusTime;
    static int frameCounter2;
    private static boolean dialogOpen;
    private static int[] actorStates;
    private static int effectCode;
    static int slowMotionTimer;
    private static int lastShotFrame;
    static int gameMode;
    static boolean musicOn2;
    private static boolean aiEnabled;
    private static int progressCount;
    private static int currentIndex;
    private static boolean optionsSelected;
    private static boolean bonusReady;
    static int selectedMode;
    static int levelIndex;
    private static int activeSlot;
    private static int levelProgress;
    private static int bonusScore;
    private static int chosenCharacter;
    private static int attackStat;
    private static int comboCount2;
    private static int gestureCount;
    private static int agilityLevel;
    private static int energy;
    static int equippedWeapon;
    static int equippedArmor;
    static int equippedAccessory;
    private static int savedCameraX;
    private static int armorIndex;
    private static int accessoryIndex;
    private static boolean[] pageEnabled;
    static int cutsceneStep;
    private static boolean[] levelUnlocked;
    private static int bonusLevel;
    private static boolean changePending;
    private static boolean reviewPending;
    private static boolean resultShown;
    private static boolean dialogLocked;
    private static boolean[] cellLocked;
    private static int[] hitTimers;
    private static int boardSize;
    private static int shopCursor;
    private static int shopScroll;
    private static int itemCursor;
    private static int itemScroll;
    private static int tabIndex;
    private static int eventType;
    private static int curtainHeight;
    private static int pauseTimer;
    private static int bannerX;
    private static int animSpeed;
    private static boolean facingLeft;
    private static int animFrame;
    private static boolean submenuOpen;
    private static int hintId;
    private static int flashTimer2;
    private static int flashFrame;
    private static boolean flashing;
    private static int commandBase;
    private static int commandTail;
    private static int commandReplay;
    private static boolean hasCurtain;
    private static int creditsStep;
    private static short[][] commandQueue;
    private static boolean creditsDone;
    private static int bonusX;
    private static int inputHistory;
    private static boolean saveDirty;
    private static boolean pauseRequested;
    private static String currentMessage;
    private static int[] altStageOrder;

    public final void run() {
        // The loop exits once running is cleared, for example when a promotion URL is pending, and
        // then destroys the MIDlet.
        while (running) {
            if (!fpsLimited) {
                // Frame start time. The sleep at the end of the loop measures against it, so
                // targetFps is a per-frame length in milliseconds, not a rate.
                startMillis = System.currentTimeMillis();
                switch (screenState) {
                    case 2:
                        // Splash screen: randomSeed holds the time the screen opened, so this
                        // moves on once 4000 ms have passed.
                        if (System.currentTimeMillis() - randomSeed > 4000L) {
                            // The splash sprite is dropped before the next screen is built so the
                            // collector can reclaim it.
                            doorSprite = null;
                            refreshMenu(false);
                            setScreen(3);
                            System.gc();
                        }
                        break;
                    case 3:
                        if ((keysPressed & 0xc020) != 0) {
                            // Option 0 turns music on and any other option turns it off.
                            musicLoaded = optionIndex == 0;
                            changeState(4);
                            break;
                        }
                        if ((keysPressed & 0x404) != 0) {
                            // Two options, 0 and 1; moving up from 0 wraps to 1.
                            if (--optionIndex < 0) {
                                optionIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressed & 0x900) != 0) {
                            // Moving down from 1 wraps to 0.
                            if (++optionIndex > 1) {
                                optionIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 4:
                        if ((keysPressed & 0x4020) != 0) {
                            changeState(8);
                        }
                        break;
                    case 5:
                        // one loading step per frame for the screen that is about to open
                        loadSteps: switch (nextState) {
                            case 3:
                            case 8:
                            case 13:
                            case 18:
                            case 55:
                                // lastEvent is the loading step index. Each frame runs one step,
                                // and the screen opens after step assetsLoaded has run.
                                switch (lastEvent) {
                                    case 0:
                                        loadResource("/d2", true);
                                        loadStrings(0, readResource(0, (byte[]) null), readResource(1, (byte[]) null));
                                        loadStrings(3, readResource(2, (byte[]) null), readResource(3, (byte[]) null));
                                        break;
                                    case 1:
                                        (textFont = loadSprite(null, false, 5, false)).glyphData = readResource(4, (byte[]) null);
                                        (headerFont = loadSprite(null, false, 7, false)).glyphData = readResource(6, (byte[]) null);
                                        (bulletSprite = loadSprite(null, false, 10, false)).glyphData = readResource(9, (byte[]) null);
                                        break;
                                    case 2:
                                        (backdrop = loadSprite("/d4", false, 0, false)).setBounds(0, 0, -1, -1);
                                        backdrop.tileMap = null;
                                        backdrop.frames = null;
                                        break;
                                    case 3:
                                        backLayer = loadSprite("/d2", true, 21, false);
                                        break;
                                    case 4:
                                        characterSprites = loadSprite(null, false, 15, false);
                                        (buttonSprites = loadSprite(null, false, 16, false)).setBounds(0, 0, -1, -1);
                                        buttonSprites.tileMap = null;
                                        buttonSprites.frames = null;
                                        break;
                                    case 5:
                                        barSprites = loadSprite(null, false, 17, false);
                                        buttonSprite = loadSprite(null, false, 18, false);
                                        frontLayer = loadSprite(null, false, 19, false);
                                        break;
                                    case 6: {
                                        cursorSprite = loadSprite(null, false, 20, false);
                                        loadResource("/d2", true);
                                        byte[] data = readResource(14, (byte[]) null);
                                        cursorReel = Image.createImage(data, 0, data.length);
                                        break;
                                    }
                                    case 7:
                                        (backgroundImage2 = loadSprite(null, false, 13, true)).setBounds(1, 0, -1, -1);
                                        break;
                                    case 8:
                                        preloadAudio("/s1", 0, 27, true);
                                        break;
                                    case 9:
                                        frontLayer2 = loadSprite("/d3", false, 16, true);
                                        closeResource();
                                        break;
                                    case 10:
                                        if (AppConfig.packLoaded) {
                                            // Stage order depends on whether the promotion pack is
                                            // present; every later use goes through menuItemIds.
                                            menuItemIds = altStageOrder;
                                        } else {
                                            menuItemIds = menuItemKinds;
                                        }
                                        menuItemPixels = new short[menuItemIds.length][];
                                        cellValues = new int[menuItemIds.length];
                                        // Each menu label is pre-rendered into its own 16-bit
                                        // pixel buffer, so the menu does not redraw text every
                                        // frame.
                                        for (int item = 0; item < menuItemIds.length; item++) {
                                            textFont.setData(textTable[3][menuItemIds[item]]);
                                            int width = BitmapFont.scratchMask;
                                            int height = BitmapFont.stateBitmap + 2;
                                            menuItemPixels[item] = new short[width * height];
                                            BitmapFont.clearBuffer(menuItemPixels[item], width, height);
                                            // Item 8 uses a narrower advance and a different text
                                            // routine, presumably to fit its longer label.
                                            if (menuItemIds[item] == 8) {
                                                textFont.setAdvance(6);
                                                textFont.drawRowAlt(textTable[3][menuItemIds[item]], width, 1, 24);
                                            } else {
                                                textFont.setAdvance(8);
                                                textFont.drawText(textTable[3][menuItemIds[item]], 0, 1, 20);
                                            }
                                            // The shared pixel cache is cleared after each render
                                            // so the next label does not reuse stale pixels.
                                            BitmapFont.pixelCache = null;
                                            // Positions are fixed point with 7 fractional bits.
                                            // Labels start off screen and staggered 20 pixels
                                            // apart: item 2 starts at -(40<<7) = -5120.
                                            cellValues[item] = -(item * 20 << 7);
                                        }
                                        menuScroll = 0;
                                        // 3072 is 24 pixels in the same fixed-point format,
                                        // matching the 24-pixel banner built below.
                                        bannerHeight = 3072;
                                        backgroundPixels = createBannerPixels(176, 24);
                                        isPlaying = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 11:
                                updateCutscene();
                                break;
                            case 14:
                                switch (lastEvent) {
                                    case 0:
                                        prepareGameLoad();
                                        gameStarted = true;
                                        loadResource("/m", true);
                                        effectSprites = new BitmapFont[7];
                                        // The game-load steps break out of loadSteps, and
                                        // finishGameLoad() runs only when a step falls through to
                                        // it.
                                        break loadSteps;
                                    case 1: {
                                        // Tracks 1 to 3 are set here; track 0 keeps its value.
                                        // Stage 0 overwrites all four tracks again at step 5.
                                        columnIndex[1] = 2;
                                        columnIndex[2] = 3;
                                        columnIndex[3] = 4;
                                        int advance;
                                        if (gameMode != 1) {
                                            fontSprite = loadSprite("/d3", true, 3, false);
                                            textSprite = loadSprite(null, false, 7, false);
                                            advance = 1;
                                        } else {
                                            fontSprite = loadSprite("/d3", true, 2 + (currentStage == 0 ? 1 : currentIndex), false);
                                            textSprite = loadSprite(null, false, 7, false);
                                            advance = currentStage == 0 ? 1 : currentIndex;
                                        }
                                        textSprite.setAdvance(advance);
                                        fontSprite.setBounds(0, 0, -1, -1);
                                        fontSprite.frames = null;
                                        fontSprite.tileMap = null;
                                        System.gc();
                                        break loadSteps;
                                    }
                                    case 2:
                                        (itemSprites = loadSprite("/d3", true, 26, false)).setBounds(0, 0, -1, -1);
                                        itemSprites.frames = null;
                                        itemSprites.tileMap = null;
                                        if (currentStage != 1) {
                                            effectSprites[0] = loadSprite(null, false, 18, false);
                                        }
                                        break loadSteps;
                                    case 4:
                                        liveSprite = loadSprite(null, false, 21, false);
                                        arrowSprites = loadSprite(null, false, 25, false);
                                        cursorSprite2 = loadSprite(null, false, 23, false);
                                        carSprite = loadSprite(null, false, 24, false);
                                        break loadSteps;
                                    case 5:
                                        switch (currentStage) {
                                            case 0: {
                                                int[] spawn;
                                                int count;
                                                // keyTable rows hold (stance, x) pairs, so the foe
                                                // count is half the row length for the chosen
                                                // difficulty.
                                                choiceArray = new Fighter[count = (spawn = keyTable[difficulty]).length / 2];
                                                actionArray = new Fighter[count];
                                                effectSprites[4] = loadSprite("/m", false, 3, true);
                                                for (int foe = 0; foe < count; foe++) {
                                                    int x = spawn[(foe << 1) + 1];
                                                    int stanceIdx = spawn[foe << 1];
                                                    Fighter leftFoe;
                                                    (leftFoe = new Fighter(-1, 4, stanceIdx)).setPosition(x, 0, 4992);
                                                    leftFoe.buildBody();
                                                    choiceArray[foe] = leftFoe;
                                                    Fighter rightFoe;
                                                    (rightFoe = new Fighter(-1, 4, stanceIdx)).setPosition(x, 0, 10368);
                                                    rightFoe.buildBody();
                                                    actionArray[foe] = rightFoe;
                                                }
                                                actors = new PlayerController[4];
                                                for (int slot = 0; slot < 4; slot++) {
                                                    actorSlots[slot] = slot;
                                                    columnIndex[slot] = slot;
                                                    actors[slot] = new PlayerController(slot, 0);
                                                    actors[slot].setTrack(columnIndex[slot]);
                                                }
                                                // Only actors 0 and 2 start unlocked.
                                                actors[0].lockTimer = 0;
                                                actors[2].lockTimer = 0;
                                                actors[0].reset(-178432, 4992, 0, 1, 4);
                                                actors[1].reset(4096, 4992, 0, 1, 4);
                                                actors[2].reset(-178432, 10368, 0, 1, 4);
                                                actors[3].reset(4096, 10368, 0, 1, 4);
                                                scrollX = 0;
                                                break;
                                            }
                                            case 1:
                                                (actors = new PlayerController[2])[0] = new PlayerController(0, 0);
                                                actors[0].setTrack(columnIndex[0]);
                                                actors[0].reset(-14080, 4992, 0, 0, 0);
                                                actors[0].priority = 17;
                                                actors[1] = new PlayerController(1, 0);
                                                actors[1].setTrack(columnIndex[1]);
                                                actors[1].reset(-24320, 10368, 0, 0, 0);
                                                actors[1].priority = 17;
                                                effectSprites[4] = loadSprite(null, false, 19, false);
                                                arrowSprite = loadSprite(null, false, 27, false);
                                                ((Fighter) actors[0]).autoPlay = true;
                                                ((Fighter) actors[1]).autoPlay = true;
                                                effectSprites[0] = loadSprite("/m", true, 4, false);
                                                scrollX = 0;
                                                // This stage runs at a 90 ms frame budget instead of
                                                // the usual 83.
                                                targetFps = 90;
                                                inputChars = new int[17];
                                                for (int i = 0; i < 17; i++) {
                                                    inputChars[i] = 0;
                                                }
                                                checkpoints = new int[6][2];
                                                for (int i = 0; i < 6; i++) {
                                                    checkpoints[i][0] = 0;
                                                    checkpoints[i][1] = 0;
                                                }
                                                // 7 icons × 15 animation frames. Each frame is a
                                                // 28×28 buffer, hence 784 pixels.
                                                iconFrames = new short[7][15][];
                                                for (int icon = 0; icon < 7; icon++) {
                                                    int digit;
                                                    // Each icon shows a fixed digit.
                                                    switch (icon) {
                                                        case 0:
                                                            digit = 4;
                                                            break;
                                                        case 1:
                                                            digit = 5;
                                                            break;
                                                        case 2:
                                                            digit = 6;
                                                            break;
                                                        case 3:
                                                            digit = 2;
                                                            break;
                                                        case 4:
                                                            digit = 7;
                                                            break;
                                                        case 5:
                                                            digit = 9;
                                                            break;
                                                        default:
                                                            digit = 8;
                                                            break;
                                                    }
                                                    for (int frame = 0; frame < 15; frame++) {
                                                        iconFrames[icon][frame] = new short[784];
                                                        BitmapFont.clearBuffer(iconFrames[icon][frame], 28, 28);
                                                        headerFont.setAdvance(1);
                                                        // From frame 9 on, a disc is drawn behind the digit:
                                                        // a filled core out to radius 11 (11² = 121) and a
                                                        // ring out to radius 14 (14² = 196). The ring color
                                                        // switches after frame 11.
                                                        if (frame > 8) {
                                                            short ringColor = (short) (frame > 11 ? 65520 : 62982);
                                                            for (int pixel = 0; pixel < 784; pixel++) {
                                                                int px = pixel % 28;
                                                                int py = pixel / 28;
                                                                if ((px - 14) * (px - 14) + (py - 14) * (py - 14) <= 121) {
                                                                    iconFrames[icon][frame][pixel] = -3943;
                                                                } else if ((px - 14) * (px - 14) + (py - 14) * (py - 14)
                                                                        <= 196) {
                                                                    iconFrames[icon][frame][pixel] = ringColor;
                                                                }
                                                            }
                                                        }
                                                        headerFont.drawText(new StringBuffer().append("").append(digit).toString(), 7, 8,
                                                                0);
                                                        BitmapFont.pixelCache = null;
                                                        int tintStep;
                                                        // The opacity ramps with the frame number. Frame 0
                                                        // gives 15·2/17 = 1, frame 10 gives 15·12/17 = 10,
                                                        // and frame 14 gives 15·15/16 = 14. The result is
                                                        // capped at 15.
                                                        int alpha = (tintStep = 15 * (frame + (frame > 10 ? 1 : 2))
                                                                / (15 + (frame > 10 ? 1 : 2))) > 15 ? 15 : tintStep;
                                                        // the top four bits of each pixel hold its opacity
                                                        for (int pixel = 0; pixel < 784; pixel++) {
                                                            // Fully transparent pixels (value 0) are left as
                                                            // they are, so only drawn pixels get the alpha.
                                                            if (iconFrames[icon][frame][pixel] != 0) {
                                                                iconFrames[icon][frame][pixel] = (short) (iconFrames[icon][frame][pixel] & 0xfff
                                                                        | alpha << 12);
                                                            }
                                                        }
                                                    }
                                                }
                                                introData = new byte[341];
                                                for (int i = 0; i < 316; i++) {
                                                    introData[i] = 0;
                                                }
                                                (markerFighter = new Fighter(-1, 4)).setFrame(5, 0);
                                                break;
                                            case 2: {
                                                (pageSprite = loadSprite("/m", false, 2, false)).setBounds(0, 0, -1, -1);
                                                pageSprite.frames = null;
                                                pageSprite.tileMap = null;
                                                BitmapFont[] charSprites;
                                                (charSprites = new BitmapFont[1])[0] = pageSprite;
                                                fighters = new Fighter[6];
                                                for (int slot = 0; slot < 6; slot++) {
                                                    if (slot < 2) {
                                                        fighters[slot] = new Fighter(-1, 0);
                                                        fighters[slot].sprites = charSprites;
                                                    } else {
                                                        fighters[slot] = null;
                                                    }
                                                }
                                                fighters[0].setFrame(0, 0);
                                                fighters[1].setFrame(0, 0);
                                                fighters[0].placeAt(20, 87);
                                                fighters[1].placeAt(115, 87);
                                                break;
                                            }
                                            case 3:
                                                scrollX = -51;
                                                effectSprites[3] = loadSprite("/m", false, 0, true);
                                                effectSprites[6] = loadSprite("/m", false, 1, true);
                                                // The arrays hold 3 + difficulty slots, but only the
                                                // first 3 are cleared here.
                                                fighterSprites = new ActorSprite[3 + difficulty];
                                                activeRacers = new ActorSprite[3 + difficulty];
                                                for (int slot = 0; slot < 3; slot++) {
                                                    fighterSprites[slot] = null;
                                                    activeRacers[slot] = null;
                                                }
                                                (actors = new PlayerController[1])[0] = new PlayerController(0, 0);
                                                actors[0].setTrack(columnIndex[0]);
                                                actors[0].setLayout(0, 100, 50, 0);
                                                actors[0].aiMode = 0;
                                                actors[0].teamId = 1;
                                                actors[0].outfitIndex = 3;
                                                actors[0].sideIndex = 1;
                                                actors[0].reset(-17600, 3861, 0, 0, 3);
                                                break;
                                            default:
                                                break;
                                        }
                                        break loadSteps;
                                    case 6:
                                        raceSprite = loadSprite("/d3", false, 17, true);
                                        break;
                                    case 7:
                                        break;
                                    case 8:
                                        loadResource("/d5", true);
                                        layerArrayB = new BitmapFont[6];
                                        // Stages 1 and 2 do not load per-outfit sprites. Stage 3
                                        // has a single actor, so actors[1] is only read on other
                                        // stages.
                                        if (currentStage != 2 && currentStage != 1) {
                                            // The sprite is stored at the outfit's own index, so
                                            // two actors with the same outfit share one load.
                                            layerArrayB[actors[0].outfitIndex] = loadSprite(null, false, 0 + actors[0].outfitIndex, false);
                                            if (currentStage != 3 && actors[0].outfitIndex != actors[1].outfitIndex) {
                                                layerArrayB[actors[1].outfitIndex] = loadSprite(null, false, 0 + actors[1].outfitIndex, false);
                                            }
                                        }
                                        break loadSteps;
                                    case 9:
                                        enemySprites = new BitmapFont[3];
                                        if (currentStage == 1) {
                                            for (int i = 0; i < 3; i++) {
                                                enemySprites[i] = loadSprite("/m", false, 5 + i, false);
                                            }
                                        } else if (currentStage != 2) {
                                            enemySprites[actors[0].styleIndex] = loadSprite(null, false, 6 + actors[0].styleIndex, false);
                                            if (currentStage != 3 && actors[0].styleIndex != actors[1].styleIndex) {
                                                enemySprites[actors[1].styleIndex] = loadSprite(null, false, 6 + actors[1].styleIndex, false);
                                            }
                                        } else {
                                            enemySprites[0] = loadSprite("/m", false, 8, false);
                                        }
                                        // Shadows are drawn only on stages other than 1 and 2.
                                        PlayerController.showShadows = currentStage != 2 && currentStage != 1;
                                        closeResource();
                                        break loadSteps;
                                    default:
                                        break loadSteps;
                                }
                                finishGameLoad();
                                break;
                            case 21:
                            case 22:
                            case 24:
                            case 36:
                                switch (lastEvent) {
                                    case 0: {
                                        gameStarted = true;
                                        bannerX = 20;
                                        loadResource("/d4", true);
                                        // The background image depends on the current level index.
                                        byte[] data = readResource(3 + currentIndex, (byte[]) null);
                                        backgroundImage = Image.createImage(data, 0, data.length);
                                        data = readResource(2, (byte[]) null);
                                        backBuffer = Image.createImage(data, 0, data.length);
                                        break;
                                    }
                                    case 1:
                                        buttonLeft = loadSprite(null, false, 12, false);
                                        attackIcon = loadSprite(null, false, 9, false);
                                        bannerSprite = loadSprite(null, false, 10, false);
                                        break;
                                    case 2:
                                        buttonDown = loadSprite(null, false, 8, false);
                                        buttonFire = loadSprite(null, false, 11, false);
                                        floorSprite = loadSprite(null, false, 1, false);
                                        break;
                                    case 3:
                                        loadStrings(2, readResource(13, (byte[]) null), readResource(14, (byte[]) null));
                                        closeResource();
                                        if (bonusReady) {
                                            loadResource("/d2", true);
                                            loadStrings(3, readResource(2, (byte[]) null), readResource(3, (byte[]) null));
                                            closeResource();
                                        }
                                        break;
                                    case 4:
                                        (bonusSprite = loadSprite("/d2", true, 12, false)).glyphData = readResource(11, (byte[]) null);
                                        break;
                                    case 5:
                                        barSprites = loadSprite(null, false, 17, false);
                                        buttonSprite = loadSprite(null, false, 18, false);
                                        frontLayer = loadSprite(null, false, 19, false);
                                        break;
                                    case 6:
                                        characterSprites = loadSprite(null, false, 15, true);
                                        break;
                                    case 7:
                                        fontSprite3 = loadSprite("/d3", false, 28, false);
                                        // Scaled frames are built once and reused on later loads.
                                        if (frameDataB == null) {
                                            // The 25×22 = 550-pixel scratch buffer is scaled down
                                            // to an 18×16 = 288-pixel copy for each of 5 frames.
                                            short[] scratch = new short[568];
                                            frameDataB = new short[5][];
                                            for (int i = 0; i < 5; i++) {
                                                BitmapFont.clearBuffer(scratch, 25, 22);
                                                fontSprite3.drawFrame(screenGraphics, 3 + i, 12, 11, 0);
                                                BitmapFont.pixelCache = null;
                                                short[] scaled = new short[292];
                                                scaleImage(25, 22, scratch, 18, 16, scaled);
                                                frameDataB[i] = scaled;
                                            }
                                        }
                                        break;
                                    case 8:
                                        if (fontGlyphs == null) {
                                            // 76×131 = 9956 pixels are scaled to 33×55 = 1815 for
                                            // each of 8 frames.
                                            short[] scratch = new short[9978];
                                            fontGlyphs = new short[8][];
                                            for (int i = 0; i < 8; i++) {
                                                BitmapFont.clearBuffer(scratch, 76, 131);
                                                characterSprites.drawFrame(screenGraphics, 8 + i, 38, 40, 0);
                                                BitmapFont.pixelCache = null;
                                                short[] scaled = new short[1823];
                                                scaleImage(76, 131, scratch, 33, 55, scaled);
                                                fontGlyphs[i] = scaled;
                                            }
                                        }
                                        frameCounter2 = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 44:
                                switch (lastEvent) {
                                    case 0:
                                        fontSprite3 = loadSprite("/d3", false, 28, false);
                                        break;
                                    case 1: {
                                        byte[] data = readResource(29, (byte[]) null);
                                        logoImage = Image.createImage(data, 0, data.length);
                                        closeResource();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Once the last step has run, the loading track stops and the target
                        // screen opens.
                        if (++lastEvent > assetsLoaded) {
                            stopTrack();
                            changeState(nextState);
                        }
                        break;
                    case 8:
                        switch (pendingAction) {
                            case 42:
                                handleMenuInput();
                                break;
                            default: {
                                boolean settled = true;
                                if (!exitFlag) {
                                    if ((keysPressed & 0xc020) != 0) {
                                        if (musicLoaded) {
                                            playTrack(14);
                                        }
                                        // menuItemIds[level] is the kind of the selected menu
                                        // entry, and each kind picks the next screen.
                                        if (menuItemIds[level] == 1) {
                                            gameMode = 0;
                                            nextState = 18;
                                        } else if (menuItemIds[level] == 2) {
                                            gameMode = 1;
                                            nextState = 15;
                                        } else if (menuItemIds[level] == 4) {
                                            nextState = 13;
                                        } else if (menuItemIds[level] == 8) {
                                            nextState = 46;
                                        } else if (menuItemIds[level] == 5) {
                                            // Entry kind 5 can only be chosen when boardSize is
                                            // positive.
                                            if (boardSize > 0) {
                                                pendingAction = 0;
                                                nextState = 36;
                                            }
                                        } else if (menuItemIds[level] == 9) {
                                            nextState = 28;
                                        } else if (menuItemIds[level] == 10) {
                                            nextState = 37;
                                        } else if (menuItemIds[level] == 11) {
                                            optionIndex = 1;
                                            pendingAction = 42;
                                            setCursor(98, 99);
                                            needsRedraw = true;
                                        }
                                        // Any entry that leaves the menu starts the slide-out.
                                        // Entry kind 11 opens a confirmation instead.
                                        if (menuItemIds[level] != 11 && (menuItemIds[level] != 5 || boardSize > 0)) {
                                            exitFlag = true;
                                            slideTarget = 176;
                                        }
                                    } else if ((keysPressed & 0x404) != 0) {
                                        if (--level < 0) {
                                            level = menuItemIds.length - 1;
                                        }
                                        // A disabled kind-5 entry is skipped while moving up.
                                        if (menuItemIds[level] == 5 && boardSize <= 0) {
                                            level--;
                                        }
                                        needsRedraw = true;
                                        updateLabels();
                                    } else if ((keysPressed & 0x900) != 0) {
                                        if (++level > menuItemIds.length - 1) {
                                            level = 0;
                                        }
                                        // A disabled kind-5 entry is skipped while moving down.
                                        if (menuItemIds[level] == 5 && boardSize <= 0) {
                                            level++;
                                        }
                                        needsRedraw = true;
                                        updateLabels();
                                    }
                                }
                                // Labels glide toward x = 169 (21632 = 169<<7), covering a third
                                // of the remaining distance per frame.
                                if ((isPlaying || exitFlag) && isPlaying) {
                                    for (int item = 0; item < cellValues.length; item++) {
                                        if (cellValues[item] >> 7 != 169) {
                                            int oldPos = cellValues[item] >> 7;
                                            int delta = 21632 - cellValues[item];
                                            cellValues[item] += delta / 3;
                                            // If the division left the whole-pixel position
                                            // unchanged, the label is pushed one pixel so the
                                            // easing cannot stall short of its target.
                                            if (oldPos == cellValues[item] >> 7) {
                                                cellValues[item] += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                            }
                                            settled = false;
                                        }
                                    }
                                }
                                // The same half-distance easing with a one-pixel minimum step
                                // drives the scroll, banner, slide and title values.
                                if (menuScroll >> 7 != menuScrollTarget) {
                                    int oldPos = menuScroll >> 7;
                                    int delta = (menuScrollTarget << 7) - menuScroll;
                                    menuScroll += delta / 2;
                                    if (oldPos == menuScroll >> 7) {
                                        menuScroll += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                if (bannerHeight >> 7 != bannerHeightTarget) {
                                    int oldPos = bannerHeight >> 7;
                                    int delta = (bannerHeightTarget << 7) - bannerHeight;
                                    bannerHeight += delta / 2;
                                    if (oldPos == bannerHeight >> 7) {
                                        bannerHeight += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    // The banner pixels are rebuilt every frame its height
                                    // changes.
                                    backgroundPixels = createBannerPixels(176, bannerHeight >> 7);
                                    settled = false;
                                }
                                if (slideOffset >> 7 != slideTarget) {
                                    int oldPos = slideOffset >> 7;
                                    int delta = (slideTarget << 7) - slideOffset;
                                    slideOffset += delta / 2;
                                    if (oldPos == slideOffset >> 7) {
                                        slideOffset += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                if (titleOffset >> 7 != titleTarget) {
                                    int oldPos = titleOffset >> 7;
                                    int delta = (titleTarget << 7) - titleOffset;
                                    titleOffset += delta / 2;
                                    if (oldPos == titleOffset >> 7) {
                                        titleOffset += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                // Only once every animation has reached its target does the menu
                                // act on a pending exit.
                                if (settled) {
                                    isPlaying = false;
                                    if (exitFlag) {
                                        if (nextState != 36) {
                                            changeState(nextState);
                                        } else {
                                            setScreen(nextState);
                                        }
                                    }
                                    break;
                                }
                                needsRedraw = true;
                                break;
                            }
                        }
                        break;
                    case 9:
                        updateCutscene();
                        break;
                    case 11:
                        switch (menuState) {
                            case 3: {
                                int previousScroll = scrollX;
                                boolean quit = false;
                                // Replay: the command queue is a ring of 70 frames, and entry 57
                                // of each frame holds the scroll position.
                                scrollX = commandQueue[commandReplay][57];
                                if (previousScroll != scrollX) {
                                    int depth;
                                    // The fade level depends on scroll depth, for example depth
                                    // 100 gives 0 and depth 200 gives -2.
                                    if ((depth = -scrollX) < 36) {
                                        fadeStep = 2;
                                    } else if (depth < 80) {
                                        fadeStep = 1;
                                    } else if (depth < 154) {
                                        fadeStep = 0;
                                    } else if (depth < 190) {
                                        fadeStep = -1;
                                    } else {
                                        fadeStep = -2;
                                    }
                                }
                                if ((keysPressed & 0x404) != 0) {
                                    hasCurtain = !hasCurtain;
                                } else if ((keysPressed & 0x4020) != 0) {
                                    quit = true;
                                    endReplay();
                                } else if (!hasCurtain && ((keysPressed & 0x2040) != 0 || (keysPressed & 0x1010) != 0)) {
                                    hasCurtain = true;
                                }
                                levelEnd = true;
                                if (!hasCurtain) {
                                    if (commandReplay != commandTail - 1) {
                                        // During playback the replay moves on one recorded frame
                                        // every second game frame.
                                        if (++creditsStep == 2) {
                                            commandReplay++;
                                            creditsStep = 0;
                                            levelEnd = false;
                                        }
                                    } else {
                                        quit = true;
                                    }
                                } else if ((keysHeld & 0x1010) != 0) {
                                    if (commandReplay != commandBase) {
                                        commandReplay--;
                                        levelEnd = false;
                                    }
                                    // Stepping back wraps from 0 to 69, the last slot of the ring.
                                    if (commandReplay < 0) {
                                        commandReplay = 69;
                                    }
                                } else if ((keysHeld & 0x2040) != 0) {
                                    commandReplay++;
                                    levelEnd = false;
                                }
                                if (quit) {
                                    commandReplay = 0;
                                    commandTail = 0;
                                    commandBase = 0;
                                    replayTimer = 0;
                                    levelEnd = false;
                                    dialogOpen = false;
                                    setState(0);
                                    break;
                                }
                                // Stepping forward wraps from 70 to 0.
                                if (commandReplay == 70) {
                                    commandReplay = 0;
                                }
                                // The replay can never pass the newest recorded frame; it stops on
                                // it and sets levelEnd.
                                if (commandReplay == commandTail) {
                                    if (commandTail == 0) {
                                        commandReplay = 69;
                                    } else {
                                        commandReplay = commandTail - 1;
                                    }
                                    levelEnd = true;
                                }
                                dialogOpen = levelEnd;
                                break;
                            }
                            default:
                                if (gameMode == 3) {
                                    updateDemo();
                                }
                                updateMatch();
                                ball.tick();
                                for (int slot = 0; slot < 4; slot++) {
                                    // On screen state 11 in mode 3, actors 2 and 3 stay idle
                                    // except during certain cutscene steps.
                                    if (slot >= 2 && gameMode == 3 && cutsceneStep != 4 && cutsceneStep != 5 && (cutsceneStep != 1 || cursorIndex != 1)) {
                                        actors[slot].updateIdle();
                                    } else {
                                        actors[slot].updateAi();
                                    }
                                }
                                switch (menuState) {
                                    case 0:
                                        if (gameMode == 3 && !creditsDone || gameMode != 3) {
                                            PlayerController current = actors[actorIndexMap[activeActor2]];
                                            switch (coinCount) {
                                                case 2:
                                                    if (current.hp > 0 && current.pathTarget == null && gameMode != 3) {
                                                        coinCount = 4;
                                                    }
                                                    break;
                                                case 4:
                                                    // Only while actor 0 is active, ammoCount2 sweeps
                                                    // back and forth between 1 and 10.
                                                    if (actorIndexMap[activeActor2] == 0) {
                                                        if (countingUp) {
                                                            ammoCount2++;
                                                        } else {
                                                            ammoCount2--;
                                                        }
                                                        if (ammoCount2 >= 10) {
                                                            ammoCount2 = 10;
                                                            countingUp = false;
                                                            break;
                                                        }
                                                        if (ammoCount2 <= 0) {
                                                            ammoCount2 = 1;
                                                            countingUp = true;
                                                        }
                                                    }
                                                    break;
                                                case 5:
                                                    if (++pauseCounter == 5) {
                                                        coinCount = 6;
                                                        aimActive = false;
                                                    }
                                                    break;
                                                case 6:
                                                    // Counts bombCount down and waits while it is
                                                    // between 1 and 16. Once it reaches 0 or below, or
                                                    // if it was above 17, the race state updates.
                                                    if (--bombCount > 0 && bombCount <= 16) {
                                                        break;
                                                    }
                                                    updateRaceState();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // A knocked-out player triggers a shake at most once
                                            // every 100 frames.
                                            if (current.hp == 0 && lastShotFrame + 100 < frameCounter2 && gameMode != 3) {
                                                lastShotFrame = frameCounter2;
                                                actors[1].shake(0 + randomRange(0, 1) * 6, 16);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!introDone) {
                                            int step;
                                            // Half the remaining distance to 48 per frame, that is
                                            // (48 - x)·64 >> 7. The intro ends when that step
                                            // rounds to 0.
                                            if ((step = 48 - bounceX << 6 >> 7) == 0) {
                                                bounceX = 48;
                                                introDone = true;
                                                break;
                                            }
                                            bounceX += step;
                                            break;
                                        }
                                        // bounceFrames is a velocity with 7 fractional bits, and
                                        // gravity adds 900 to it every frame.
                                        blinkPhase += bounceFrames >> 7;
                                        bounceFrames += 900;
                                        if (blinkPhase >= 52) {
                                            if (!introFinished) {
                                                int side = activeActor2;
                                                jumpVelocity[side]++;
                                                // When both sides have reached gravityStep - 1, the
                                                // threshold rises, up to airTime.
                                                if (jumpVelocity[0] == gravityStep - 1 && jumpVelocity[1] == gravityStep - 1 && gravityStep < airTime) {
                                                    effectCode = 5;
                                                    gravityStep++;
                                                }
                                                if (jumpVelocity[side] == gravityStep) {
                                                    fallVelocity[side]++;
                                                    jumpVelocity[0] = 0;
                                                    jumpVelocity[1] = 0;
                                                    showEffect(2);
                                                    // After the third climb, the thresholds drop from 7
                                                    // and 10 to 5 and 7.
                                                    if (++climbStep > 2) {
                                                        gravityStep = 5;
                                                        airTime = 7;
                                                    } else {
                                                        gravityStep = 7;
                                                        airTime = 10;
                                                    }
                                                    if (fallVelocity[side] != 2) {
                                                        stopLoop();
                                                    }
                                                } else if (jumpVelocity[side] + 1 == gravityStep) {
                                                    if (fallVelocity[side] == 1) {
                                                        effectCode = 4;
                                                    } else {
                                                        effectCode = 3;
                                                    }
                                                }
                                                bannerDirty = true;
                                            }
                                            introFinished = true;
                                            blinkPhase = 52;
                                            // On impact the velocity reverses and keeps 30/128 of
                                            // its size, for example 12800 becomes -3000. Below
                                            // 512, which is 4 pixels per frame, it is zeroed so
                                            // the bounce settles.
                                            if (Math.abs(bounceFrames = -(bounceFrames * 30 >> 7)) < 512) {
                                                bounceFrames = 0;
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (((Fighter) activeActor).finished) {
                                            if (aiEnabled) {
                                                pendingState = 3;
                                            } else {
                                                pendingState = 0;
                                            }
                                            // assetsLoaded is reused here as a 30-frame countdown
                                            // before pendingState takes effect.
                                            assetsLoaded = 30;
                                            setState(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if ((!((Fighter) activeActor).finished && actorStates[0] == 12 || blinkTimer >= 0) && actorStates[0] != -1) {
                                    if (blinkTimer == 16 || ((Fighter) activeActor).finished && actorStates[0] == 12) {
                                        advanceQueue();
                                    }
                                    if (blinkDelay > 0) {
                                        blinkDelay--;
                                    } else if (++blinkTimer == 7 && blinkDelay == 0) {
                                        blinkDelay = 5;
                                    }
                                }
                                updateScroll();
                                if (flashing) {
                                    if (flashTimer2 != 88) {
                                        int previous = flashTimer2;
                                        if (flashFrame == 0) {
                                            // The value eases toward 88 by half the gap per frame,
                                            // then snaps to 88 once the step rounds to 0.
                                            flashTimer2 += 88 - flashTimer2 << 6 >> 7;
                                        } else {
                                            // When leaving, the distance from 88 doubles, then the
                                            // half step is shifted back up, so the exit speeds up
                                            // until the value passes 226.
                                            flashTimer2 += flashTimer2 - 88 << 6 >> 7 << 1;
                                        }
                                        if (previous == flashTimer2 && flashFrame == 0) {
                                            flashTimer2 = 88;
                                        }
                                        if (flashTimer2 > 226) {
                                            flashing = false;
                                        }
                                    } else if (++flashFrame == 6) {
                                        flashTimer2 += 3;
                                    }
                                }
                                if (assetsLoaded > 0 && --assetsLoaded == 0) {
                                    setState(pendingState);
                                }
                                if (!creditsDone) {
                                    ball.draw();
                                }
                                if (menuState != 0 && !creditsDone) {
                                    ball.checkCollision();
                                }
                                updateShake();
                                if (bonusX > 0) {
                                    bonusX--;
                                }
                                if (slowMotionTimer > 0 && --slowMotionTimer == 0) {
                                    // When slow motion ends, the frame budget returns to 83 ms.
                                    targetFps = 83;
                                }
                                if (menuState == 5) {
                                    if (matchOver) {
                                        if (gameMode == 1) {
                                            setState(8);
                                            break;
                                        }
                                        if (gameMode == 0) {
                                            setState(6);
                                        }
                                    }
                                    break;
                                }
                                if (menuState != 7 && menuState != 8) {
                                    break;
                                }
                                updateCredits();
                                break;
                        }
                        if (((keysPressed & 0x8000) != 0 || (keysPressed & 0x4020) != 0 && menuState == 6) && gameMode != 3) {
                            if (menuState == 6) {
                                if (gameMode == 1) {
                                    cachedImage = null;
                                    setScreen(21);
                                } else if (gameMode == 0) {
                                    resetGame2();
                                }
                            } else {
                                targetFps = 83;
                                changeState(45);
                            }
                        }
                        if ((keysPressed & 0x10000) != 0 && gameMode != 3 && menuState == 6 && gameMode == 0) {
                            setScreen(8);
                        }
                        break;
                    case 13: {
                        // With options already chosen, all stages up to 4 are open outside mode 1.
                        // Otherwise only stages up to bonusLevel are open.
                        int maxStage = optionsSelected && gameMode != 1 ? 4 : bonusLevel;
                        // During cutscene steps 12 and 13 in mode 1, input only advances the
                        // tutorial.
                        if (gameMode == 1 && (cutsceneStep == 12 || cutsceneStep == 13)) {
                            if ((keysPressed & 0xc020) != 0) {
                                cutsceneStep++;
                                needsRedraw = true;
                                if (cutsceneStep > 13) {
                                    setCursor(98, 99);
                                }
                            }
                            break;
                        }
                        if ((keysPressed & 0x10000) != 0) {
                            if (gameMode == 1) {
                                changeState(21);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if ((keysPressed & 0xc020) != 0) {
                            // Locked stages cannot be entered.
                            if (maxStage >= currentStage) {
                                changeState(49);
                            }
                            break;
                        }
                        if ((keysPressed & 0x1010) != 0) {
                            // Stages wrap between 0 and 3. The cursor graphic shows whether the
                            // highlighted stage is open.
                            if (--currentStage < 0) {
                                currentStage = 3;
                            }
                            needsRedraw = true;
                            if (currentStage <= maxStage) {
                                setCursor(98, 99);
                                break;
                            }
                            setCursor(-1, 99);
                            break;
                        }
                        if ((keysPressed & 0x2040) != 0) {
                            if (++currentStage > 3) {
                                currentStage = 0;
                            }
                            needsRedraw = true;
                            if (currentStage <= maxStage) {
                                setCursor(98, 99);
                            } else {
                                setCursor(-1, 99);
                            }
                        }
                        break;
                    }
                    case 14:
                        updateStageSelect();
                        break;
                    case 15:
                        if ((keysPressed & 0xc020) != 0) {
                            selectedMode = cursorIndex;
                            changeState(16);
                            break;
                        }
                        if ((keysPressed & 0x10000) != 0) {
                            if (backgroundImage2 == null) {
                                setScreen(8);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if ((keysPressed & 0x404) != 0) {
                            if (--cursorIndex < 0) {
                                cursorIndex = 2;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressed & 0x900) != 0) {
                            if (++cursorIndex > 2) {
                                cursorIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 16:
                        if ((keysPressed & 0x10000) != 0) {
                            changeState(15);
                        } else if ((keysPressed & 0xc020) != 0) {
                            changeState(17);
                            menuState = 0;
                            shopCursor = 0;
                            shopScroll = 0;
                            itemCursor = 0;
                            itemScroll = 0;
                            tabIndex = 0;
                            needsRedraw = true;
                        }
                        // The animation counter on this screen loops every 267 frames.
                        if (frameCounter2 > 266) {
                            frameCounter2 = 0;
                        }
                        break;
                    case 17:
                        switch (menuState) {
                            case 0:
                                switch (pendingAction) {
                                    case 5:
                                        handleMenuInput();
                                        break;
                                    default:
                                        updateHelpScreen();
                                        break;
                                }
                                break;
                            case 1:
                                if ((keysPressed & 0x10000) != 0) {
                                    resetInput();
                                    menuState = 0;
                                    cursorIndex = 0;
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0xc020) != 0) {
                                    // A full pool of 50 points goes straight to the next page.
                                    // Otherwise the default-allocation prompt opens.
                                    if (progressCount == 50) {
                                        menuState = 3;
                                        resetState();
                                    } else {
                                        menuState = 2;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0x404) != 0) {
                                    if (--cursorIndex < 0) {
                                        cursorIndex = 3;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0x900) != 0) {
                                    if (++cursorIndex > 3) {
                                        cursorIndex = 0;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                // Held left or right adjusts a stat every second frame.
                                if ((keysHeld & 0x1010) == 0 && (keysHeld & 0x2040) == 0 || frameCounter2 % 2 != 0) {
                                    break;
                                }
                                switch (cursorIndex) {
                                    case 0:
                                        // Each of the four stats moves in steps of 5 between 0 and
                                        // 35. Increases also need the total to be below 50.
                                        if ((keysHeld & 0x1010) != 0 && attackStat > 0) {
                                            attackStat -= 5;
                                            break;
                                        }
                                        if ((keysHeld & 0x2040) != 0 && progressCount < 50 && attackStat < 35) {
                                            attackStat += 5;
                                        }
                                        break;
                                    case 1:
                                        if ((keysHeld & 0x1010) != 0 && agilityLevel > 0) {
                                            agilityLevel -= 5;
                                            break;
                                        }
                                        if ((keysHeld & 0x2040) != 0 && progressCount < 50 && agilityLevel < 35) {
                                            agilityLevel += 5;
                                        }
                                        break;
                                    case 2:
                                        if ((keysHeld & 0x1010) != 0 && gestureCount > 0) {
                                            gestureCount -= 5;
                                            break;
                                        }
                                        if ((keysHeld & 0x2040) != 0 && progressCount < 50 && gestureCount < 35) {
                                            gestureCount += 5;
                                        }
                                        break;
                                    case 3:
                                        if ((keysHeld & 0x1010) != 0 && comboCount2 > 0) {
                                            comboCount2 -= 5;
                                            break;
                                        }
                                        if ((keysHeld & 0x2040) != 0 && progressCount < 50 && comboCount2 < 35) {
                                            comboCount2 += 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The total is recomputed from the four stats after each
                                // adjustment.
                                progressCount = attackStat + agilityLevel + gestureCount + comboCount2;
                                needsRedraw = true;
                                break;
                            case 2:
                                if ((keysPressed & 0x10000) != 0) {
                                    menuState = 1;
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0xc020) != 0) {
                                    // The default allocation 15 + 10 + 10 + 15 uses the full pool
                                    // of 50.
                                    progressCount = 50;
                                    attackStat = 15;
                                    agilityLevel = 10;
                                    gestureCount = 10;
                                    comboCount2 = 15;
                                    setCursor(95, 99);
                                    menuState = 3;
                                    resetState();
                                    needsRedraw = true;
                                }
                                break;
                            case 3:
                                if ((keysPressed & 0x10000) != 0) {
                                    if (!optionsSelected) {
                                        menuState = 1;
                                        cursorIndex = 0;
                                    } else {
                                        changeState(8);
                                    }
                                    needsRedraw = true;
                                    currentMessage = null;
                                    break;
                                }
                                if ((keysPressed & 0xc020) != 0) {
                                    cursorIndex = 0;
                                    menuState = 4;
                                    needsRedraw = true;
                                    currentMessage = null;
                                    setCursor(98, 99);
                                }
                                break;
                            case 4:
                                if ((keysPressed & 0x10000) != 0) {
                                    menuState = 3;
                                    resetState();
                                    setCursor(95, 99);
                                } else {
                                    if ((keysPressed & 0xc020) != 0) {
                                        resetState2();
                                        if (!optionsSelected) {
                                            setScreen(11);
                                        } else {
                                            setScreen(21);
                                        }
                                        chosenCharacter = cursorIndex;
                                        refreshMenu(true);
                                        cursorIndex = 0;
                                        break;
                                    }
                                    if ((keysPressed & 0x1010) != 0) {
                                        if (--cursorIndex < 0) {
                                            // The character cursor covers 4 entries, or 8 once
                                            // options are selected or isHidden is set.
                                            cursorIndex = optionsSelected ? 7 : 3;
                                            if (isHidden) {
                                                cursorIndex = 7;
                                            }
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressed & 0x2040) == 0) {
                                        break;
                                    }
                                    cursorIndex++;
                                    if (isHidden) {
                                        if (cursorIndex > 7) {
                                            cursorIndex = 0;
                                        }
                                    } else {
                                        int lastIndex = optionsSelected ? 7 : 3;
                                        if (cursorIndex > lastIndex) {
                                            cursorIndex = 0;
                                        }
                                    }
                                }
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        updateCredits2();
                        break;
                    case 19:
                        if ((keysPressed & 0xc020) != 0) {
                            if (cursorIndex == 0) {
                                barSprites = loadSprite("/d2", true, 17, false);
                                buttonSprite = loadSprite(null, false, 18, false);
                                frontLayer = loadSprite(null, false, 19, true);
                                changeState(15);
                                break;
                            }
                            setScreen(8);
                            break;
                        }
                        if ((keysPressed & 0x404) != 0) {
                            if (--cursorIndex < 0) {
                                cursorIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressed & 0x900) != 0) {
                            if (++cursorIndex > 1) {
                                cursorIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 21:
                        animFrame = 0;
                        submenuOpen = false;
                        animSpeed = 0;
                        // The level is locked once progress reaches the target stored in the
                        // second entry of the slot's levelPlan pair.
                        isLocked = levelProgress >= levelPlan[(activeSlot << 1) + 1];
                        if (cutsceneStep > 16 && levelProgress >= levelPlan[(activeSlot << 1) + 1]) {
                            outroAvailable = true;
                        } else {
                            outroAvailable = false;
                        }
                        changeState(22);
                        break;
                    case 22: {
                        boolean active = false;
                        // Cutscene steps 11 to 31 are tutorial hints. While a hint is active, Fire
                        // only advances the step and normal menu input is ignored.
                        if (cutsceneStep <= 31 && levelIndex > 0) {
                            active = true;
                            switch (cutsceneStep - 11) {
                                case 0:
                                    hintId = 97;
                                    animFrame = 3;
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    active = false;
                                    break;
                                case 4:
                                    hintId = 83;
                                    setCursor(76, -1);
                                    break;
                                case 5:
                                    animSpeed = 0;
                                    facingLeft = true;
                                    submenuOpen = true;
                                    animFrame = 0;
                                    hintId = 85;
                                    break;
                                case 6:
                                    changeState(23);
                                    cutsceneStep++;
                                    break;
                                case 7:
                                    outroAvailable = true;
                                    submenuOpen = false;
                                    hintId = 88;
                                    setCursor(76, -1);
                                    break;
                                case 8:
                                    changeState(25);
                                    cutsceneStep++;
                                    break;
                                case 9:
                                case 12:
                                case 14:
                                case 16:
                                case 19:
                                    active = false;
                                    break;
                                case 10:
                                    hintId = 89;
                                    break;
                                case 11:
                                    hintId = 90;
                                    break;
                                case 13:
                                    hintId = 84;
                                    break;
                                case 15:
                                    animFrame = 1;
                                    hintId = 91;
                                    break;
                                case 17:
                                    hintId = 86;
                                    break;
                                case 18:
                                    hintId = 87;
                                    break;
                                case 20:
                                    hintId = 94;
                                    break;
                                default:
                                    break;
                            }
                            if ((keysPressed & 0x4020) != 0 && active) {
                                cutsceneStep++;
                            }
                        }
                        if (!active) {
                            hintId = 0;
                        }
                        if ((keysPressed & 0x8000) != 0) {
                            changeState(45);
                        }
                        // Menu input is accepted only after bannerX has counted down to 0.
                        if (!active && bannerX == 0) {
                            if ((keysPressed & 0x4020) != 0) {
                                switch (animFrame) {
                                    case 0:
                                        if (submenuOpen) {
                                            if (animSpeed == 1) {
                                                pendingAction = 0;
                                            }
                                            facingLeft = true;
                                            changeState(23);
                                            break;
                                        }
                                        setCursor(76, 99);
                                        submenuOpen = true;
                                        animSpeed = 0;
                                        break;
                                    case 1:
                                        facingLeft = true;
                                        changeState(26);
                                        break;
                                    case 2:
                                        if (!isLocked) {
                                            setScreen(11);
                                            cursorIndex = 0;
                                        }
                                        break;
                                    case 3:
                                        changeState(13);
                                        reviewPending = false;
                                        refreshMenu(true);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((keysPressed & 0x10000) != 0) {
                                if (!submenuOpen && outroAvailable) {
                                    changeState(25);
                                } else if (submenuOpen) {
                                    setCursor(76, -1);
                                    submenuOpen = false;
                                }
                                needsRedraw = true;
                            } else if (!submenuOpen) {
                                // Up or right moves forward; down or left moves backward. The menu
                                // wraps over 4 entries.
                                if ((keysPressed & 0x404) == 0 && (keysPressed & 0x2040) == 0) {
                                    if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x900) != 0) {
                                        if (--animFrame < 0) {
                                            animFrame = 3;
                                        }
                                        needsRedraw = true;
                                    }
                                } else {
                                    if (++animFrame > 3) {
                                        animFrame = 0;
                                    }
                                    needsRedraw = true;
                                }
                            } else {
                                switch (animFrame) {
                                    case 0:
                                        if ((keysPressed & 0x1010) != 0) {
                                            // The submenu for entry 0 cycles through 5 entries, 0
                                            // to 4.
                                            if (--animSpeed < 0) {
                                                animSpeed = 4;
                                            }
                                        } else if ((keysPressed & 0x2040) != 0 && ++animSpeed > 4) {
                                            animSpeed = 0;
                                        }
                                        needsRedraw = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (bannerX > 0) {
                            bannerX--;
                        }
                        break;
                    }
                    case 23:
                        switch (animSpeed) {
                            case 0:
                                if ((keysPressed & 0xc020) != 0) {
                                    // Confirming copies the chosen slots into the equipped items.
                                    equippedWeapon = savedCameraX;
                                    equippedArmor = armorIndex;
                                    equippedAccessory = accessoryIndex;
                                    refreshMenu(true);
                                    changeState(22);
                                    break;
                                }
                                if ((keysPressed & 0x404) != 0) {
                                    if (--cursorIndex < 0) {
                                        cursorIndex = 2;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0x900) != 0) {
                                    if (++cursorIndex > 2) {
                                        cursorIndex = 0;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0) {
                                    break;
                                }
                                switch (cursorIndex) {
                                    case 0:
                                        if ((keysPressed & 0x1010) != 0) {
                                            // The weapon slot cycles through none (-1), 0 and 3,
                                            // skipping pages that are not enabled.
                                            if (savedCameraX == -1 && pageEnabled[3]) {
                                                savedCameraX = 3;
                                                break;
                                            }
                                            if (savedCameraX == -1 && pageEnabled[0]) {
                                                savedCameraX = 0;
                                                break;
                                            }
                                            if (savedCameraX == 3 && pageEnabled[0]) {
                                                savedCameraX = 0;
                                                break;
                                            }
                                            savedCameraX = -1;
                                            break;
                                        }
                                        if ((keysPressed & 0x2040) != 0) {
                                            if (savedCameraX == -1 && pageEnabled[0]) {
                                                savedCameraX = 0;
                                            } else if (savedCameraX == -1 && pageEnabled[3]) {
                                                savedCameraX = 3;
                                            } else if (savedCameraX == 0 && pageEnabled[3]) {
                                                savedCameraX = 3;
                                            } else {
                                                savedCameraX = -1;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (armorIndex == -1 && pageEnabled[2]) {
                                            armorIndex = 2;
                                            break;
                                        }
                                        armorIndex = -1;
                                        break;
                                    case 2:
                                        if (accessoryIndex == -1 && pageEnabled[1]) {
                                            accessoryIndex = 1;
                                            break;
                                        }
                                        accessoryIndex = -1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (pendingAction) {
                                    case 0:
                                        updateShopPage();
                                        break;
                                    case 1:
                                        updateItemPage();
                                        break;
                                    case 2:
                                        updateSkillPage();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                updateHelpScreen();
                                break;
                            case 3:
                                // The curtain grows 10 px per frame for 40 frames, capped at 104,
                                // then shrinks. When it is closed, energy gains 25 (capped at 100)
                                // once, guarded by changePending.
                                if (++pauseTimer > 40) {
                                    curtainHeight -= 10;
                                } else {
                                    curtainHeight += 10;
                                }
                                if (curtainHeight <= 0) {
                                    if (!changePending) {
                                        if ((energy += 25) > 100) {
                                            energy = 100;
                                        }
                                        changePending = true;
                                        refreshMenu(true);
                                    }
                                    changeState(22);
                                }
                                if (curtainHeight > 104) {
                                    curtainHeight = 104;
                                }
                                break;
                            case 4:
                                changeState(22);
                                break;
                            default:
                                break;
                        }
                        if ((keysPressed & 0x10000) != 0 && animSpeed != 3 && pendingAction == 0) {
                            if (animSpeed == 1) {
                                dialogLocked = false;
                                refreshMenu(true);
                            }
                            changeState(22);
                            needsRedraw = true;
                            break;
                        }
                        // Back from a sub-page returns to the page list with the cursor on that
                        // page.
                        if ((keysPressed & 0x10000) != 0 && pendingAction > 0) {
                            int previousAction = pendingAction;
                            pendingAction = 0;
                            changeState(23);
                            cursorIndex = previousAction;
                        }
                        break;
                    case 24:
                        if ((keysPressed & 0xc020) != 0) {
                            currentMessage = null;
                            hintId = 0;
                            switch (eventType) {
                                case 7:
                                    optionsSelected = true;
                                    dialogLocked = false;
                                    bonusReady = false;
                                    levelIndex = -1;
                                    refreshMenu(true);
                                    if (AppConfig.packLoaded) {
                                        changeState(46);
                                        break;
                                    }
                                    // This check is always true here because eventType is 7 in
                                    // this case.
                                    if (eventType == 7) {
                                        setScreen(19);
                                        break;
                                    }
                                    setScreen(8);
                                    break;
                                default:
                                    changeState(21);
                                    break;
                            }
                        }
                        if (frameCounter2 > 150) {
                            frameCounter2 = 0;
                        }
                        break;
                    case 25:
                        if ((keysPressed & 0xc020) != 0) {
                            setScreen(44);
                            stopTrack();
                            stopLoop();
                            break;
                        }
                        if ((keysPressed & 0x10000) != 0) {
                            changeState(22);
                        }
                        break;
                    case 26:
                        paintTraining();
                        break;
                    case 28:
                        switch (pendingAction) {
                            case 39:
                                handleCursorInput();
                                break;
                            case 40:
                                handleMenuInput();
                                break;
                            default:
                                if ((keysPressed & 0x10000) != 0) {
                                    if (!menuVisible) {
                                        changeState(8);
                                        break;
                                    }
                                    setCursor(98, 99);
                                    menuVisible = false;
                                } else {
                                    if (menuVisible) {
                                        break;
                                    }
                                    if ((keysPressed & 0xc020) != 0 || (keysPressed & 0x1010) != 0 || (keysPressed & 0x2040) != 0) {
                                        if (cursorIndex == 0) {
                                            if (musicLoaded = !musicLoaded) {
                                                playTrack(14);
                                            } else {
                                                stopTrack();
                                                stopLoop();
                                            }
                                            refreshMenu(true);
                                        } else if (cursorIndex == 1) {
                                            if (musicOn2 = !musicOn2) {
                                                Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                            }
                                            refreshMenu(true);
                                        } else if (cursorIndex == 2) {
                                            aiEnabled = !aiEnabled;
                                            refreshMenu(true);
                                        } else if (cursorIndex == 3 && (keysPressed & 0xc020) != 0) {
                                            cursorIndex = 0;
                                            setCursor(-1, 99);
                                            pendingAction = 39;
                                            refreshMenu(true);
                                        } else if (cursorIndex == 4 && (keysPressed & 0xc020) != 0) {
                                            optionIndex = 1;
                                            pendingAction = 40;
                                            refreshMenu(true);
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressed & 0x404) != 0) {
                                        if (--cursorIndex < 0) {
                                            cursorIndex = 4;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressed & 0x900) == 0) {
                                        break;
                                    }
                                    if (++cursorIndex > 4) {
                                        cursorIndex = 0;
                                    }
                                }
                                needsRedraw = true;
                                break;
                        }
                        break;
                    case 36:
                        switch (pendingAction) {
                            case 0:
                                updateShopPage();
                                break;
                            case 1:
                                updateItemPage();
                                break;
                            case 2:
                                updateSkillPage();
                                break;
                            default:
                                break;
                        }
                        if ((keysPressed & 0x10000) != 0) {
                            if (pendingAction == 0) {
                                setScreen(8);
                                break;
                            }
                            int previousAction = pendingAction;
                            pendingAction = 0;
                            changeState(36);
                            cursorIndex = previousAction;
                        }
                        break;
                    case 37:
                        if ((keysPressed & 0x10000) != 0) {
                            changeState(8);
                        }
                        if (frameCounter2 > 550) {
                            frameCounter2 = 0;
                        }
                        break;
                    case 44:
                        if (rotating) {
                            if (mapAngle != mapAngleTarget) {
                                mapAngle += mapAngleStep;
                            }
                            if (mapZoom != mapZoomTarget) {
                                mapZoom += mapZoomStep;
                            }
                            if (mapAngle < 0) {
                                // The angle wraps at 46848, which is 366 pixels in fixed point
                                // with 7 fractional bits.
                                mapAngle += 46848;
                            } else if (mapAngle > 46848) {
                                mapAngle -= 46848;
                            }
                            // When rotation time is up, the view snaps to its targets, absorbing
                            // any rounding left by the per-frame steps.
                            if (rotateEndFrame == frameCounter2) {
                                mapAngle = mapAngleTarget;
                                mapZoom = mapZoomTarget;
                                rotating = false;
                            }
                            mapOffsetX = 88 - (mapAngle >> 7);
                            break;
                        }
                        if (gameMode == 1) {
                            if (frameCounter2 == 15) {
                                // levelPlan stores pairs per slot. This reads the first entry of
                                // the next slot's pair.
                                mapCursor = levelPlan[activeSlot + 1 << 1];
                                updateMap();
                                break;
                            }
                            // On arrival at the next level, progress resets, the slot advances and
                            // the finished level is unlocked.
                            if (assetsLoaded == frameCounter2 && mapCursor == levelPlan[activeSlot + 1 << 1]) {
                                levelProgress = 0;
                                activeSlot++;
                                levelUnlocked[currentIndex] = true;
                                currentIndex = levelPlan[activeSlot << 1];
                                changePending = false;
                                resultShown = false;
                                if (cutsceneStep == 27 || cutsceneStep == 20) {
                                    cutsceneStep++;
                                }
                                refreshMenu(true);
                                setScreen(21);
                            }
                            break;
                        }
                        if (gameMode == 0) {
                            if ((keysPressed & 0x10000) != 0) {
                                setScreen(18);
                            } else if ((keysPressed & 0x1010) != 0) {
                                // The map cursor wraps over 5 levels, 0 to 4.
                                if (--mapCursor < 0) {
                                    mapCursor = 4;
                                }
                                updateMap();
                            } else if ((keysPressed & 0x2040) != 0) {
                                if (++mapCursor > 4) {
                                    mapCursor = 0;
                                }
                                updateMap();
                            } else if ((keysPressed & 0xc020) != 0 && levelUnlocked[mapCursor]) {
                                currentIndex = mapCursor;
                                gameMode = 0;
                                setScreen(11);
                            }
                        }
                        break;
                    case 45:
                        switch (pendingAction) {
                            case 39:
                                handleCursorInput();
                                break;
                            case 41:
                            case 42:
                            case 47:
                            case 50:
                                handleMenuInput();
                                break;
                            default:
                                if ((keysPressed & 0x10000) != 0) {
                                    if (menuId == 22) {
                                        changeState(menuId);
                                    } else if (inMatch && !matchPaused) {
                                        resumeMatch();
                                        setCursor(76, -1);
                                    } else if (inMatch && matchPaused) {
                                        actors[0].setFrame(17, 0);
                                        actors[1].setFrame(17, 0);
                                        resumeTimer = 6;
                                        screenState = menuId;
                                    } else {
                                        screenState = menuId;
                                        setCursor(76, -1);
                                    }
                                    dialogOpen = false;
                                    levelEnd = false;
                                    break;
                                }
                                if ((keysPressed & 0xc020) != 0) {
                                    if (cursorIndex == 0) {
                                        dialogOpen = false;
                                        levelEnd = false;
                                        if (menuId == 22) {
                                            changeState(menuId);
                                        } else if (inMatch && !matchPaused) {
                                            resumeMatch();
                                            setCursor(76, -1);
                                        } else if (inMatch && matchPaused) {
                                            actors[0].setFrame(17, 0);
                                            actors[1].setFrame(17, 0);
                                            resumeTimer = 6;
                                            screenState = menuId;
                                        } else {
                                            screenState = menuId;
                                            setCursor(76, -1);
                                        }
                                    } else if (cursorIndex == 1) {
                                        if (musicLoaded = !musicLoaded) {
                                            playTrack(14);
                                        }
                                    } else if (cursorIndex == 2) {
                                        if (musicOn2 = !musicOn2) {
                                            Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                        }
                                    } else if (cursorIndex == 3) {
                                        aiEnabled = !aiEnabled;
                                    } else if (cursorIndex == 4) {
                                        cursorIndex = 0;
                                        setCursor(-1, 99);
                                        pendingAction = 39;
                                    } else if (cursorIndex == 5) {
                                        if (menuId == 14) {
                                            pendingAction = 47;
                                            setCursor(98, 99);
                                            optionIndex = 1;
                                        } else if (menuId == 11) {
                                            pendingAction = 50;
                                            setCursor(98, 99);
                                            optionIndex = 1;
                                        }
                                    } else if (cursorIndex == 6) {
                                        optionIndex = 1;
                                        setCursor(98, 99);
                                        pendingAction = 41;
                                    } else if (cursorIndex == 7) {
                                        optionIndex = 1;
                                        setCursor(98, 99);
                                        pendingAction = 42;
                                    }
                                    needsRedraw = true;
                                    refreshMenu(true);
                                    break;
                                }
                                if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0) {
                                    if ((keysPressed & 0x404) != 0) {
                                        // The pause menu has entries 0 to 7. Entry 5 is skipped
                                        // when opened from screen 22.
                                        if (--cursorIndex == 5 && menuId == 22) {
                                            cursorIndex--;
                                        }
                                        if (cursorIndex < 0) {
                                            cursorIndex = 7;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressed & 0x900) != 0) {
                                        if (++cursorIndex == 5 && menuId == 22) {
                                            cursorIndex++;
                                        }
                                        if (cursorIndex > 7) {
                                            cursorIndex = 0;
                                        }
                                        needsRedraw = true;
                                    }
                                    break;
                                }
                                if (cursorIndex == 1) {
                                    if (musicLoaded = !musicLoaded) {
                                        playTrack(14);
                                    }
                                } else if (cursorIndex == 2) {
                                    if (musicOn2 = !musicOn2) {
                                        Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                    }
                                } else if (cursorIndex == 3) {
                                    aiEnabled = !aiEnabled;
                                }
                                needsRedraw = true;
                                refreshMenu(true);
                                break;
                        }
                        break;
                    case 46: {
                        int igpKey = 0;
                        // Keys are mapped to the promotion screen's codes. Digits '0' to '9'
                        // become 1 to 10 through lastKeyCode - 48 + 1.
                        if ((keysPressed & 0xc000) != 0) {
                            igpKey = 25;
                        } else if ((keysPressed & 0x10000) != 0) {
                            igpKey = 26;
                        } else if ((keysPressed & 0x400) != 0) {
                            igpKey = 21;
                        } else if ((keysPressed & 0x800) != 0) {
                            igpKey = 32;
                        } else if ((keysPressed & 0x1000) != 0) {
                            igpKey = 23;
                        } else if ((keysPressed & 0x2000) != 0) {
                            igpKey = 24;
                        } else if (lastKeyCode == 11) {
                            igpKey = 11;
                        } else if ((keysPressed & 0x3ff) != 0) {
                            igpKey = 1 + (lastKeyCode - 48);
                        }
                        lastKeyCode = 0;
                        boolean igpClosed;
                        igpBlock: {
                            if (!AppConfig.packLoaded) {
                                igpClosed = true;
                            } else {
                                igpSwitch: switch (AppConfig.igpState) {
                                    case 0: {
                                        // one resource of the promotion screen is loaded per frame
                                        if (AppConfig.igpLoadStep++ >= AppConfig.igpLoadSteps) {
                                            AppConfig.igpRefresh();
                                            AppConfig.igpState = 1;
                                            break;
                                        }
                                        int step = AppConfig.igpLoadStep;
                                        AppConfig.readPos = 0;
                                        int arrowCount = 0;
                                        int pageId = step - 5;
                                        if (step == 12) {
                                            pageId = 7;
                                        }
                                        int arrowSet = 0;
                                        int arrowEntry = 0;
                                        int arrowTotal = 0;
                                        // Steps 6 to 12 map to page ids 1 to 7, with step 12
                                        // forced to 7. A page that is not in the pack takes a
                                        // shared image, and the step loads nothing more.
                                        if (pageId > 0 && step < 13) {
                                            boolean pageUsed = false;
                                            for (int page = 0; page < AppConfig.pageCount; page++) {
                                                if (AppConfig.pageIds[page] == pageId) {
                                                    pageUsed = true;
                                                    break;
                                                }
                                            }
                                            if (!pageUsed) {
                                                break;
                                            }
                                            AppConfig.pageImages[pageId] = AppConfig.commonImages[6];
                                        }
                                        switch (step) {
                                            case 0:
                                                AppConfig.commonImages = new Image[8];
                                                AppConfig.pageImages = new Image[9];
                                                (AppConfig.arrowImages = new Image[3][])[0] = new Image[4];
                                                AppConfig.arrowImages[1] = new Image[4];
                                                AppConfig.arrowImages[2] = new Image[2];
                                                break igpSwitch;
                                            case 1:
                                                AppConfig.openPack("/dataIGP", true);
                                                break igpSwitch;
                                            case 2: {
                                                byte[] entry;
                                                AppConfig.readInt(entry = AppConfig.readPackEntry(0, false));
                                                int textLength;
                                                AppConfig.textData = new byte[textLength = AppConfig.readInt(entry)];
                                                System.arraycopy(entry, AppConfig.readPos, AppConfig.textData, 0, textLength);
                                                AppConfig.readPos += textLength;
                                                AppConfig.readInt(entry);
                                                int offsetCount;
                                                // The offset count is a little-endian 16-bit value,
                                                // and the offsets use the same format.
                                                AppConfig.textOffsets = new short[offsetCount = entry[AppConfig.readPos++] & 0xff
                                                        | (entry[AppConfig.readPos++] & 0xff) << 8];
                                                for (int offset = 0; offset < offsetCount - 1; offset++) {
                                                    AppConfig.textOffsets[offset] = (short) ((entry[AppConfig.readPos++] & 0xff)
                                                            + ((entry[AppConfig.readPos++] & 0xff) << 8));
                                                }
                                                // The last offset is set to the text length so that
                                                // every string has an end offset.
                                                AppConfig.textOffsets[offsetCount - 1] = (short) textLength;
                                                break igpSwitch;
                                            }
                                            case 3: {
                                                AppConfig.fontImages = new Image[2];
                                                AppConfig.glyphMetrics = new byte[256][4];
                                                byte[] entry;
                                                int pngLength = AppConfig.readInt(entry = AppConfig.readPackEntry(1, false));
                                                AppConfig.readPos = 0;
                                                AppConfig.fontImages[0] = AppConfig.readImage(entry);
                                                Image[] fontImages = AppConfig.fontImages;
                                                byte[] png = entry;
                                                int chunkStart = 0;
                                                // find the PLTE chunk, recolor its first entry and fix the chunk's CRC
                                                for (int pos = 2; chunkStart == 0 && pos < 2 + pngLength; pos++) {
                                                    if ((png[pos] & 0xff) == 80
                                                            && (png[pos + 1] & 0xff) == 76
                                                            && (png[pos + 2] & 0xff) == 84
                                                            && (png[pos + 3] & 0xff) == 69) {
                                                        chunkStart = pos;
                                                    }
                                                }
                                                // The chunk length is the big-endian 32-bit value
                                                // just before the chunk type.
                                                int chunkLength = (png[chunkStart - 4] << 24 & ~0xffffff)
                                                        + (png[chunkStart - 3] << 16 & 0xff0000)
                                                        + (png[chunkStart - 2] << 8 & 0xff00)
                                                        + (png[chunkStart - 1] & 0xff);
                                                png[chunkStart + 4] = -1;
                                                png[chunkStart + 4 + 1] = 0;
                                                png[chunkStart + 4 + 2] = 0;
                                                byte[] chunk = new byte[chunkLength + 4];
                                                System.arraycopy(png, chunkStart, chunk, 0, chunkLength + 4);
                                                // Standard CRC-32 with the reflected polynomial
                                                // 0xEDB88320, an initial value of all ones and a
                                                // final XOR. It is computed over the chunk type and
                                                // data, because PNG rejects a chunk whose CRC does
                                                // not match.
                                                long[] crcTable = new long[256];
                                                for (int index = 0; index < 256; index++) {
                                                    long value = index;
                                                    for (int bit = 0; bit < 8; bit++) {
                                                        if ((value & 1L) == 1L) {
                                                            value = 0xedb88320L ^ value >> 1;
                                                        } else {
                                                            value >>= 1;
                                                        }
                                                    }
                                                    crcTable[index] = value;
                                                }
                                                long crc = 4294967295L;
                                                for (int pos = 0; pos < chunk.length; pos++) {
                                                    crc = crcTable[(int) (crc ^ chunk[pos]) & 0xff] ^ crc >> 8;
                                                }
                                                long checksum = crc ^ 0xffffffffL;
                                                png[chunkStart + 4 + chunkLength] = (byte) (int) ((checksum & ~0xffffffL) >> 24);
                                                png[chunkStart + 4 + chunkLength + 1] = (byte) (int) ((checksum & 0xff0000L)
                                                        >> 16);
                                                png[chunkStart + 4 + chunkLength + 2] = (byte) (int) ((checksum & 0xff00L) >> 8);
                                                png[chunkStart + 4 + chunkLength + 3] = (byte) (int) (checksum & 0xffL);
                                                System.gc();
                                                fontImages[1] = Image.createImage(png, 2, pngLength);
                                                // Each glyph record is 5 bytes: a character code
                                                // followed by 4 metric bytes.
                                                int glyphCount = AppConfig.readInt(entry) / 5;
                                                for (int glyph = 0; glyph < glyphCount; glyph++) {
                                                    int code = AppConfig.readByte(entry) & 0xff;
                                                    AppConfig.glyphMetrics[code][0] = AppConfig.readByte(entry);
                                                    AppConfig.glyphMetrics[code][1] = AppConfig.readByte(entry);
                                                    AppConfig.glyphMetrics[code][2] = AppConfig.readByte(entry);
                                                    AppConfig.glyphMetrics[code][3] = AppConfig.readByte(entry);
                                                    // The space glyph's last metric sets spaceWidth.
                                                    if (code == 32) {
                                                        AppConfig.spaceWidth = AppConfig.glyphMetrics[code][3];
                                                    }
                                                }
                                                break igpSwitch;
                                            }
                                            case 4: {
                                                byte[] entry = AppConfig.readPackEntry(2, false);
                                                for (int image = 0; image < 8; image++) {
                                                    AppConfig.commonImages[image] = AppConfig.readImage(entry);
                                                }
                                                break igpSwitch;
                                            }
                                            case 5:
                                            case 6:
                                            case 7: {
                                                byte[] entry = AppConfig.readPackEntry(3 + pageId, false);
                                                AppConfig.pageImages[pageId] = AppConfig.readImage(entry);
                                                break igpSwitch;
                                            }
                                            // Step 8 falls through into step 9 and then into the
                                            // shared arrow loading below.
                                            case 8:
                                                arrowTotal = 3;
                                                arrowEntry = 6;
                                            case 9:
                                                if (step == 9) {
                                                    arrowSet = 1;
                                                    arrowTotal = 3;
                                                    arrowEntry = 7;
                                                }
                                                break;
                                            case 10:
                                                break;
                                            case 11:
                                                if (AppConfig.hasPromo) {
                                                    byte[] entry = AppConfig.readPackEntry(9, false);
                                                    AppConfig.pageImages[6] = AppConfig.readImage(entry);
                                                    AppConfig.promoImage = AppConfig.readImage(entry);
                                                }
                                                break igpSwitch;
                                            case 13:
                                                AppConfig.finishLoading();
                                                break igpSwitch;
                                            default:
                                                break igpSwitch;
                                        }
                                        if (step == 10) {
                                            arrowSet = 2;
                                            arrowTotal = 2;
                                            arrowEntry = 8;
                                        }
                                        byte[] entry = AppConfig.readPackEntry(arrowEntry, false);
                                        for (; arrowCount < arrowTotal; arrowCount++) {
                                            AppConfig.arrowImages[arrowSet][arrowCount] = AppConfig.readImage(entry);
                                        }
                                        // Every arrow set except the one from step 10 ends with a
                                        // shared common image.
                                        if (step != 10) {
                                            AppConfig.arrowImages[arrowSet][arrowCount] = AppConfig.commonImages[7];
                                        }
                                        break;
                                    }
                                    case 1:
                                        if (AppConfig.pageType == 8 && igpKey >= 1 && igpKey <= 10) {
                                            AppConfig.showHint = false;
                                            // The typed number is capped at 19 digits.
                                            if (AppConfig.phoneNumber.length() < 19) {
                                                AppConfig.phoneNumber = new StringBuffer().append(AppConfig.phoneNumber).append(igpKey - 1).toString();
                                            }
                                            break;
                                        }
                                        switch (igpKey) {
                                            case 3:
                                            case 21:
                                                if (AppConfig.hasList && AppConfig.listIndex > 0) {
                                                    // The list scrolls up when the selection moves above
                                                    // the visible window.
                                                    if (--AppConfig.listIndex - AppConfig.listScroll < 0) {
                                                        AppConfig.listScroll--;
                                                    }
                                                    AppConfig.showHint = AppConfig.pageType == 5 && AppConfig.listUrls[AppConfig.listPage][AppConfig.listIndex] != null
                                                            && AppConfig.listUrls[AppConfig.listPage][AppConfig.listIndex].length() > 0;
                                                }
                                                break igpSwitch;
                                            case 5:
                                            case 23:
                                                if (AppConfig.pageCount > 1) {
                                                    if (AppConfig.pageType == 8) {
                                                        String number;
                                                        if ((number = AppConfig.phoneNumber).length() > 0) {
                                                            number = number.substring(0, number.length() - 1);
                                                        }
                                                        AppConfig.phoneNumber = number;
                                                    } else {
                                                        if (AppConfig.giftMode) {
                                                            break igpSwitch;
                                                        }
                                                        if (AppConfig.currentPage-- == 0) {
                                                            AppConfig.currentPage = AppConfig.pageCount - 1;
                                                            // Wrapping backward skips a final page whose id is
                                                            // 8.
                                                            if (AppConfig.pageIds[AppConfig.currentPage] == 8) {
                                                                AppConfig.currentPage = AppConfig.pageCount - 2;
                                                            }
                                                        }
                                                    }
                                                    AppConfig.pageChanged = true;
                                                    break;
                                                }
                                                break igpSwitch;
                                            case 6:
                                            case 25: {
                                                String url = AppConfig.pageUrls[AppConfig.pageType];
                                                if (AppConfig.hasList) {
                                                    url = AppConfig.listUrls[AppConfig.listPage][AppConfig.listIndex];
                                                }
                                                if (AppConfig.pageType == 7 || AppConfig.giftMode) {
                                                    boolean giftReady = false;
                                                    if (AppConfig.pageType == 8) {
                                                        // An empty or all-blank number shows an error and is
                                                        // cleared instead of being sent.
                                                        if (AppConfig.phoneNumber.trim().length() == 0) {
                                                            AppConfig.phoneNumber = "";
                                                            AppConfig.errorTextId = 24;
                                                            AppConfig.showInputError();
                                                            AppConfig.showHint = true;
                                                            break igpSwitch;
                                                        }
                                                        if (AppConfig.giftMode) {
                                                            giftReady = true;
                                                            url = new StringBuffer().append(AppConfig.pageUrls[7])
                                                                    .append("&GIFT=yes&SMSF=")
                                                                    .append(AppConfig.urlEncode(AppConfig.phoneNumber)).toString();
                                                        }
                                                    }
                                                    if (!giftReady) {
                                                        AppConfig.currentPage++;
                                                        if (AppConfig.pageType == 7) {
                                                            AppConfig.giftMode = true;
                                                        }
                                                        AppConfig.igpRefresh();
                                                        break igpSwitch;
                                                    }
                                                }
                                                if (url != null && url.length() > 0) {
                                                    AppConfig.pendingUrl = url;
                                                }
                                                break igpSwitch;
                                            }
                                            case 7:
                                            case 24:
                                                break;
                                            case 9:
                                            case 32:
                                                if (AppConfig.hasList && AppConfig.listIndex < AppConfig.listLength - 1) {
                                                    if (++AppConfig.listIndex - AppConfig.listScroll >= AppConfig.listVisible) {
                                                        AppConfig.listScroll++;
                                                    }
                                                    AppConfig.showHint = AppConfig.pageType == 5 && AppConfig.listUrls[AppConfig.listPage][AppConfig.listIndex] != null
                                                            && AppConfig.listUrls[AppConfig.listPage][AppConfig.listIndex].length() > 0;
                                                }
                                                break igpSwitch;
                                            case 26:
                                                if (AppConfig.giftMode) {
                                                    AppConfig.currentPage--;
                                                    AppConfig.igpRefresh();
                                                    break igpSwitch;
                                                }
                                                AppConfig.igpState = 3;
                                                break igpSwitch;
                                            default:
                                                break igpSwitch;
                                        }
                                        if (AppConfig.pageCount > 1) {
                                            if (!AppConfig.pageChanged) {
                                                if (AppConfig.giftMode) {
                                                    break;
                                                }
                                                if (AppConfig.pageType == 7) {
                                                    AppConfig.currentPage++;
                                                }
                                                // Moving forward wraps from the last page to 0. Page
                                                // type 7 advances one extra page.
                                                if (AppConfig.currentPage++ == AppConfig.pageCount - 1) {
                                                    AppConfig.currentPage = 0;
                                                }
                                                AppConfig.movedForward = true;
                                            }
                                            AppConfig.listScroll = 0;
                                            AppConfig.listIndex = 0;
                                            AppConfig.igpRefresh();
                                        }
                                        break;
                                    case 3:
                                        AppConfig.closeIgp(true);
                                        igpClosed = true;
                                        break igpBlock;
                                    default:
                                        break;
                                }
                                igpClosed = false;
                            }
                        }
                        if (igpClosed) {
                            if (eventType != 7) {
                                setScreen(8);
                                break;
                            }
                            setScreen(19);
                        }
                        break;
                    }
                    case 48:
                        if ((keysPressed & 0xc020) != 0) {
                            musicLoaded = optionIndex == 0;
                            setScreen(14);
                            break;
                        }
                        if ((keysPressed & 0x404) != 0) {
                            if (--optionIndex < 0) {
                                optionIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressed & 0x900) != 0) {
                            if (++optionIndex > 1) {
                                optionIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 49: {
                        int maxStage = optionsSelected && gameMode != 1 ? 4 : bonusLevel;
                        if ((keysPressed & 0x10000) != 0) {
                            changeState(13);
                        } else if ((keysPressed & 0xc020) != 0 && maxStage >= currentStage) {
                            if (currentStage == 1 && !musicLoaded) {
                                changeState(48);
                            } else {
                                setScreen(14);
                            }
                            if (gameMode == 1 && cutsceneStep == 14) {
                                cutsceneStep++;
                            }
                            cellLocked[currentStage * 3 + difficulty] = false;
                            refreshMenu(true);
                        }
                        int maxDifficulty = optionsSelected && gameMode != 1 ? 2 : hitTimers[currentStage];
                        if ((keysPressed & 0x404) != 0) {
                            if (--difficulty < 0) {
                                difficulty = maxDifficulty;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressed & 0x900) != 0) {
                            if (++difficulty > maxDifficulty) {
                                difficulty = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (!dialogOpen) {
                    frameCounter2++;
                }
                // the last digits typed are kept one per nibble to recognize cheat codes
                boolean keyDown = false;
                if ((keysPressed & 2) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 1;
                } else if ((keysPressed & 4) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 2;
                } else if ((keysPressed & 8) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 3;
                } else if ((keysPressed & 0x10) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 4;
                } else if ((keysPressed & 0x20) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 5;
                } else if ((keysPressed & 0x40) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 6;
                } else if ((keysPressed & 0x80) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 7;
                } else if ((keysPressed & 0x100) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 8;
                } else if ((keysPressed & 0x200) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 9;
                } else if ((keysPressed & 0x80000) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf;
                }
                if (keyDown) {
                    if ((inputHistory & 0xffffff) == 149348 && screenState == 11 && menuState != 5) {
                        fallVelocity[0] = 2;
                        bannerDirty = true;
                        setState(5);
                    }
                    if ((inputHistory & 0xfffffff) == 9732899 && screenState == 11 && menuState != 5) {
                        fallVelocity[1] = 2;
                        bannerDirty = true;
                        setState(5);
                    }
                    if ((inputHistory & 0xffffff) == 549921) {
                        handleCheat();
                    }
                    if ((inputHistory & 0xffffff) == 280201 && screenState == 11) {
                        bonusTime = 2;
                        jumpVelocity[0] = gravityStep - 1;
                        bannerDirty = true;
                        dirFlag = false;
                        menuState = 1;
                        ball.velocity[0] = (actors[0].facingDir < 0 ? 1 : -1) * 21120 / 2;
                        ball.velocity[1] = 768;
                        ball.velocity[2] = 6976;
                        ball.offsetX = ball.velocity[0] - 128;
                        ball.setPosition(ball.velocity[0], ball.velocity[1], ball.velocity[2]);
                    }
                    if ((inputHistory & 0xffffff) == 398114 && screenState == 11) {
                        bonusTime = 0;
                        jumpVelocity[1] = gravityStep - 1;
                        bannerDirty = true;
                        dirFlag = false;
                        menuState = 1;
                        ball.velocity[0] = (actors[0].facingDir < 0 ? 1 : -1) * 21120 / 2;
                        ball.velocity[1] = 768;
                        ball.velocity[2] = 6976;
                        ball.offsetX = ball.velocity[0] - 128;
                        ball.setPosition(ball.velocity[0], ball.velocity[1], ball.velocity[2]);
                    }
                    if ((inputHistory & 0xffffff) == 620098) {
                        bonusScore += 1000;
                    }
                    if ((inputHistory & 0xffffff) == 74889) {
                        bonusScore += 10000;
                    }
                    if (screenState == 8 && (inputHistory & 0xffffff) == 79001) {
                        demoMode = !demoMode;
                    }
                }
                // Edge flags last exactly one frame, and released keys are dropped from keysHeld.
                keysHeld &= ~keysReleased;
                keysPressed = 0;
                keysReleased = 0;
                keysQueued = 0;
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                // A pending promotion URL ends the loop so the MIDlet can exit.
                if (AppConfig.pendingUrl != null) {
                    running = false;
                }
                elapsedMillis = System.currentTimeMillis();
                // Sleeps in 1 ms slices until targetFps milliseconds have passed since the frame
                // began. A slow frame is not slept at all.
                while (elapsedMillis - startMillis < targetFps) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception exception) {
                    }
                    elapsedMillis = System.currentTimeMillis();
                }
            }
        }
        GloftBVB.midlet.destroyApp(true);
    }
}
