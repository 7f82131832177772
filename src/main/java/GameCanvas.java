import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so all instances of this final canvas share one game state, and the
 * Runnable loop sees the same values as the paint and input code.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static like the rest, so one thread reference and one running flag serve the whole program
     * rather than each canvas.
     */
    private static Thread gameThread;
    private static boolean running;

    /**
     * Both tables have nine entries, so one index in 0..8 is in range for either of them.
     */
    public static final int[] palette = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};
    public static final int[] speedTableB = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
    public static final int[] speedTableC = {0, 2432, 0, 0};
    /**
     * Eight rows of eleven columns. The first column counts down from 7 to 0 and column 5 is 3 in
     * every row, so a row can be found by its first value.
     */
    static final int[][] stageTable = {
        {7, 3, 4, 0, 3, 3, 13, 0, 23, 0, 1},
        {6, 1, 5, 0, 5, 3, 15, 1, 21, 1, 0},
        {5, 2, 6, 0, 0, 3, 8, 2, 20, 2, 0},
        {4, 1, 7, 0, 6, 3, 10, 3, 20, 0, 1},
        {3, 3, 8, 1, 4, 3, 12, 4, 21, 2, 0},
        {2, 2, 3, 0, 0, 3, 11, 5, 22, 1, 1},
        {1, 3, 9, 0, 1, 3, 14, 6, 22, 0, 1},
        {0, 0, 1, 0, 0, 3, 9, 7, 24, 0, 1}
    };
    /**
     * Six entries, each in 0..2.
     */
    private static int[] choiceIndices = {0, 1, 1, 0, 2, 0};

    /**
     * Five rows of exactly 35 values each, so any column index 0..34 is valid in every row.
     */
    private static int[][] curveTable2 = {
        {36, 45, 7, 26, 80, 26, 117, 113, 20, 3, 60, 79, 33, 48, 102, 52, 126, 143, 80, 79, 96, 89, 110, 52, 93, 126,
         70, 46, 87, 49, 29, 124, 39, 108, 144},
        {20, 39, 19, 7, 78, 9, 109, 96, 58, 139, 36, 68, 36, 32, 102, 39, 117, 123, 60, 72, 76, 82, 90, 45, 74, 106,
         63, 25, 78, 49, 13, 132, 19, 99, 90},
        {14, 21, 124, 13, 66, 65, 129, 102, 20, 3, 25, 47, 143, 42, 91, 92, 141, 130, 36, 65, 23, 87, 37, 50, 22,
         52, 68, 67, 31, 127, 45, 110, 78, 117, 134},
        {95, 40, 60, 91, 124, 123, 135, 45, 5, 3, 100, 74, 68, 120, 146, 146, 152, 71, 82, 65, 38, 73, 52, 36, 35,
         68, 53, 112, 34, 55, 87, 98, 114, 117, 74},
        {58, 42, 18, 22, 58, 123, 130, 72, 48, 3, 62, 74, 33, 46, 88, 152, 139, 104, 75, 97, 62, 120, 76, 83, 60,
         92, 100, 80, 57, 18, 50, 102, 130, 117, 107}
    };
    /**
     * Eight rows of five, the same row count as stageTable, so a row index valid for one is valid
     * for the other.
     */
    private static int[][] statTable = {
        {63, 172, 87, 58, 88},
        {61, 170, 88, 57, 87},
        {63, 168, 89, 61, 92},
        {62, 170, 88, 58, 87},
        {59, 167, 86, 57, 86},
        {65, 169, 91, 62, 93},
        {64, 171, 90, 57, 89},
        {66, 172, 90, 59, 90}
    };
    /**
     * Rows have different lengths (7, 5, 4, 5, 4), so a column index must be checked against its
     * own row. Values rise within each row.
     */
    private static int[][] columnOffsets = {
        {38, 53, 69, 85, 100, 121, 142},
        {36, 78, 98, 139, 159},
        {36, 67, 94, 140},
        {39, 72, 92, 113, 149},
        {29, 61, 102, 142}
    };
    /**
     * Each row is an ordering of 0..3 that starts with its own row number. Row 2, for example, is
     * 2, 0, 1, 3.
     */
    private static int[][] animFrames2 = {
        {0, 2, 3, 1},
        {1, 2, 3, 0},
        {2, 0, 1, 3},
        {3, 0, 1, 2}
    };

    /**
     * Three rows of fourteen, read as seven pairs: a small positive count followed by a negative
     * value. Within a row the second values rise toward zero, so the row must be stepped two at a
     * time.
     */
    static final int[][] keyTable = {
        {2, -154880, 4, -126720, 3, -107904, 2, -79744, 4, -60928, 2, -32768, 3, -14080},
        {5, -145408, 2, -126720, 4, -98560, 3, -81664, 2, -62848, 4, -33792, 3, -16896},
        {5, -145408, 3, -129024, 2, -112640, 4, -84480, 2, -65664, 3, -49280, 5, -16384}
    };

    /**
     * Three entries, the same count as the rows of keyTable, curveTable and animTable.
     */
    static final byte[] packedData = {15, 12, 10};

    /**
     * Six rows of four bytes. Stored as bytes, so every entry must stay within -128..127.
     */
    static final byte[][] frameData = {
        {0, -20, 20, 0}, {0, -10, 10, 0}, {-10, -12, 12, 10}, {-10, -30, 30, 10}, {-10, -20, 20, 10}, {-10, -20, 20, 10}
    };

    /**
     * Five pairs. The first values rise from 49 to 290.
     */
    private static int[][] frameRects = {
        {49, 105}, {72, 89}, {154, 74}, {232, 103}, {290, 120}
    };
    /**
     * Fifty entries, each in 0..4.
     */
    private static int[] levelList = {
        1, 1, 0, 2, 2, 1, 4, 2, 3, 2, 1, 3, 4, 2, 0, 1, 3, 3, 2, 2, 1, 2, 0, 3, 3, 2, 2, 3, 4, 3, 3, 1, 1,
        2, 2, 2, 4, 2, 0, 3, 1, 2, 2, 2, 0, 2, 4, 1, 3, 3
    };
    /**
     * Fifty-two entries, each in 0..7, mostly zero.
     */
    private static int[] columnIndex = {
        3, 0, 0, 2, 4, 2, 0, 2, 0, 5, 0, 0, 0, 0, 6, 2, 0, 0, 0, 3, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 5, 0, 0,
        0, 3, 0, 0, 0, 4, 0, 0, 6, 0, 0, 0, 0, 5, 0, 0, 0, 0, 7
    };
    /**
     * Values lie in 1..7.
     */
    private static int[] colorSlots = {
        1, 2, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 2,
        7, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 1, 2, 3, 5,
        1, 3, 4, 6, 1, 4, 5, 6, 2, 5, 1, 6, 3, 4, 2, 4, 1, 5, 2, 6, 2, 7, 3, 6, 4, 7, 4, 5, 3, 7, 5, 6, 5, 7, 6,
        7
    };
    /**
     * Thirty-two entries, the same length as angleTable, so one index in 0..31 fits both.
     */
    static final int[] barWidths = {
        40, 40, 40, 40, 20, 40, 60, 40, 40, 20, 40, 60, 60, 20, 40, 40, 20, 40, 40, 60, 40, 60, 40, 20,
        60, 40, 20, 40, 80, 40, 20, 20
    };
    static final int[] angleTable = {
        20, 20, 20, 20, 5, 20, 40, 20, 5, 40, 20, 20, 20, 20, 40, 5, 20, 40, 40, 5, 20, 40, 40, 20, 40,
        40, 20, 20, 40, 40, 40, 40
    };

    /**
     * Rows have lengths 4, 6, 6, 4, and values rise within each row, so a row can be scanned for
     * the first threshold above a value.
     */
    private static int[][] cellFlags2 = {
        {150, 800, 2500, 4500}, {200, 700, 1500, 3000, 4500, 5500},
        {500, 2000, 4000, 8000, 15000, 30000}, {50, 500, 1500, 3000}
    };
    /**
     * Both entries are negative.
     */
    private static int[] hitCounts = {-58, -176};

    /**
     * Three rows of 8, 14 and 17 pairs. The second value of each pair rises through the row, and
     * every row starts with {5, 35}.
     */
    private static int[][][] frameData2 = {
        {{5, 35}, {8, 52}, {4, 70}, {6, 111}, {4, 152}, {6, 193}, {4, 231}, {6, 272}},
        {{5, 35}, {5, 45}, {4, 65}, {8, 83}, {6, 108}, {5, 129}, {6, 151}, {8, 166}, {4, 189}, {5, 211},
         {6, 228}, {4, 269}, {5, 297}, {6, 310}},
        {{5, 35}, {9, 47}, {4, 69}, {8, 87}, {8, 97}, {6, 107}, {8, 133}, {6, 148}, {8, 175}, {4, 188},
         {7, 202}, {7, 214}, {4, 226}, {7, 252}, {6, 266}, {8, 292}, {4, 310}}
    };

    /**
     * Three rows of eight. The first three pairs of a row repeat the same two values.
     */
    static final int[][] curveTable = {
        {60, 20, 60, 20, 60, 20, 50, 15},
        {70, 20, 70, 20, 70, 20, 60, 25},
        {80, 20, 80, 20, 80, 20, 80, 15}
    };

    /**
     * This table and the next four each have three rows, matching the three entries of packedData.
     */
    static final int[][] animTable = {{80, 5}, {85, 5}, {90, 10}};
    static final int[][] movementTable = {{5, 10, 15, 0, 15, 0}, {15, 20, 15, -5, 15, -5}, {35, 10, 10, -5, 10, -5}};
    static final int[][] bonusTable = {{15, 15, 10, 10, 20, 10, 10, -5}, {30, 15, 20, 15, 30, 10, 5, -4},
            {45, 15, 35, 15, 40, 10, 1, 0}};
    private static int[][] carSpecs = {{8, -4}, {7, -4}, {6, -5}};
    static final int[] deltaTableA = {20, 25, 20, -15, 20, -10};
    static final int[] colSpacing = {30, -25};
    /**
     * Holds the same six values as bonusSlots but is a separate array, so writing into one leaves
     * the other unchanged.
     */
    static final int[] deltaTableC = {60, 30, 30, 40, 60, 30};
    static final int[] bonusSlots = {60, 30, 30, 40, 60, 30};
    static final int[] deltaTableE = {10, 20, 40, 20};
    static final int[] deltaTableF = {60, 30, 60, 30, 20, -15, 60, 30};

    /**
     * Starts at -1, which no table index uses, so the first state set always differs from the
     * starting one.
     */
    static int screenState = -1;
    private static int nextState;
    private static int songIndex;
    static int shopItemCount;
    static int pendingState;
    private static int pendingAction;
    private static int lastEvent;
    static int assetsLoaded;
    private static boolean menuActive;
    static boolean levelEnd;
    private static int frameCounter2;
    private static int hintLeftIndex;
    private static long randomSeed;
    private static boolean needsRedraw;
    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private static int level = 0;
    static int cursorIndex = 0;
    private static int optionIndex = 1;
    private static short[] backgroundPixels;
    private static boolean firstCodeEdited;
    private static boolean loaded;
    private static boolean isLocked;
    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont bulletSprite;
    private static BitmapFont coinSprite;
    private static BitmapFont backgroundImage2;
    private static BitmapFont doorSprite;
    private static BitmapFont keySprite;
    private static BitmapFont bossSprite;
    private static BitmapFont groundSprite;
    private static BitmapFont coinIcon;
    private static BitmapFont hudSprite;
    private static BitmapFont buttonSprite2;
    static BitmapFont cursorSprite2;
    private static BitmapFont carSprite;
    private static BitmapFont arrowSprites;
    static BitmapFont bandEdges;
    private static BitmapFont arrowSprite;
    private static BitmapFont highlightSprite;
    private static BitmapFont floorSprite;
    private static BitmapFont pageFrame;
    private static BitmapFont ballSprite;
    private static BitmapFont characterSprites;
    private static BitmapFont backLayer;
    private static BitmapFont buttonSprites;
    private static BitmapFont frontLayer;
    private static BitmapFont barSprites;
    private static BitmapFont backdrop;
    private static Image backgroundImage;
    private static Image backBuffer;
    private static BitmapFont cursorSprite;
    private static BitmapFont buttonSprite;
    private static Image logoImage;
    private static BitmapFont buttonLeft;
    private static BitmapFont attackIcon;
    private static BitmapFont bannerSprite;
    private static BitmapFont buttonDown;
    private static BitmapFont buttonFire;
    static BitmapFont[] effectSprites;
    static BitmapFont[] layerArrayB;
    static BitmapFont[] enemySprites;
    private static short[] animationData;
    private static Image cachedImage;
    private static short[][] fontGlyphs = null;
    private static short[][] frameDataB = null;
    private static Fighter[] actorArray;
    private static Fighter activeActor;
    /**
     * Starts at -1, outside any array index range.
     */
    private static int cameraTarget2 = -1;
    private static int blinkTimer;
    private static boolean introDone;
    private static short[] bannerPixels2;
    private static Graphics offscreenGraphics;
    static boolean bannerDirty;
    static Fighter[] allCars;
    private static Fighter[] enemyCars;
    private static BitmapFont backgroundSprite;
    private static int bounceX;
    private static int blinkPhase;
    private static int bounceFrames;
    private static int cursorY;
    private static int selectedB;
    private static boolean pauseRequested;
    private static boolean introFinished;
    private static int[][] collisionGrid;
    private static short[][] sparkFrames;
    static boolean musicOn;
    static int cameraSpeed;
    private static boolean bonusReady = false;
    private static boolean finishReached;
    static ActorController[] actors;
    static ActorSprite ball;
    private static int fadeStep;
    static int scrollX2 = 0;
    private static int scrollY = 0;
    static int[] cameraTargets;
    static boolean dirFlag = false;
    static int coinCount;
    static int keyCount;
    static int bombCount;
    static int ammoCount2;
    static boolean bossDefeated;
    private static boolean hasCurtain;
    private static int pauseCounter;
    static int deathCount;
    static int bestScore;
    private static boolean hasBonus;
    private static int[] jumpVelocity;
    private static int gravityStep;
    private static int airTime;
    private static int[] fallVelocity;
    private static int climbStep;
    static boolean hasPuck;
    static int messageIndex;
    private static int spawnDelay;
    private static int respawnTimer;
    static int comboCount3;
    private static int[] comboScores;
    static boolean hasCompanion;
    static int airBubbles;
    static int oxygen;
    static int swimSpeed;
    /**
     * actorOrder and actorSlots both hold four entries, the same as hitTimers, achievedFlags and
     * defeatedFlags.
     */
    private static int[] actorOrder = new int[4];
    private static int[] actorSlots = new int[4];
    static int activeActor2;
    static int[] actorIndexMap;
    static int clock;
    static int itemsCollected;
    static int hitKart;
    static int moveMode;
    static int bonusTime;
    static int kickDirection;
    static int battleRound;
    static boolean serving;
    static int countdown;
    private static int shopPrice;
    static int shopCredit;
    static boolean canBuy;
    static boolean canSell;
    static boolean canEquip;
    static boolean canUse;
    static int frameCounter;
    private static boolean dialogOpen = false;
    static int dialogLine;
    private static int[] actorStates;
    private static int effectCode = 0;
    private static boolean loading;
    static int iconType = 0;
    static int flashTimer;
    private static int lastShotFrame;
    static boolean flipped = false;
    static int nextScene;
    static boolean loadingDone = false;
    static int loadingProgress;
    static int gameMode;
    static boolean autoPlay;
    static boolean musicOn2 = true;
    private static boolean aiEnabled = true;
    private static int progressCount;
    private static int currentIndex;
    private static boolean confirmed;
    private static boolean cancelled;
    static int currentLevel;
    static int levelNumber;
    /**
     * Starts at -1, before any valid index.
     */
    static int levelIndex = -1;
    private static int currentSlot;
    private static int healCount;
    private static int attackCount;
    private static int defendCount;
    private static int magicCount;
    private static int bonusScore;
    private static int comboCount;
    private static int dragY;
    private static int posXBackup = 0;
    private static int ammoCount = 0;
    private static int heldKeys = 0;
    private static int bossTicks = 0;
    private static int keyBuffer = 0;
    private static int attackStat;
    private static int comboCount2;
    private static int gestureCount;
    private static int agilityLevel;
    private static int confirmProgress;
    private static String playerName;
    private static String extraText;
    static int cameraX;
    static int bootsSlot;
    static int cameraZ;
    private static int savedCameraX;
    private static int armorIndex;
    private static int accessoryIndex;

    /**
     * The flag arrays below have fixed sizes of 6, 4, 6, 8, 4, 5, 4 and 8. Any index used with
     * them must stay under those sizes.
     */
    private static boolean[] slotEnabled = new boolean[6];
    private static boolean[] achievedFlags = new boolean[4];
    private static boolean[] allowedC = new boolean[6];
    private static boolean[] allowedD = new boolean[8];
    private static boolean[] defeatedFlags = new boolean[4];
    static int pageCursor;
    private static boolean[] pageEnabled = new boolean[5];
    private static int bonusLevel;
    private static boolean[] stageFlags = new boolean[4];
    /**
     * Eight entries, matching the eight rows of stageTable and statTable.
     */
    private static boolean[] characterUnlocked = new boolean[8];
    private static boolean dialogOpen2;
    private static boolean changePending;
    private static boolean dialogLocked;
    private static boolean dialogPending;
    /**
     * cellFlags and cellLocked both hold twelve entries, so one cell index serves both.
     */
    private static boolean[] cellFlags = new boolean[12];
    private static boolean[] cellLocked = new boolean[12];
    private static int[] hitTimers = new int[4];
    private static int[] cooldownTimers = new int[9];
    private static int boardLevel;
    private static int[][] boardGrid;
    private static int boardSize;
    private static int cellSize;
    private static int cellOffsetX;
    private static int eventType;
    private static int payout;
    private static int baseOffset;
    private static int curtainHeight;
    private static int pauseTimer;
    private static int messageTimer;
    private static int dialogMode;
    private static int eventTimer;
    private static int eventStep;
    private static int eventValue;
    private static boolean facingLeft;
    private static int animFrame;
    private static boolean animLoop;
    private static int animSpeed;
    private static short[][][] animFrames;
    private static int[][] animIndices;
    private static int effectCount;
    private static int flashTimer2;
    private static int flashFrame;
    private static boolean flashing = false;
    private static int baseX;
    private static int baseY;
    private static int baseStep;
    private static boolean baseMoving;
    private static int commandIndex;
    private static short[][] commandQueue;
    private static int actionId;
    static int lastHintTick;
    private static int spriteIndex;
    static int spriteMax2;
    static int spriteCount;
    private static boolean[] activeFlags;
    private static boolean allDone;
    static boolean creditsDone;
    private static boolean creditsShown;
    static int remainingTime;
    static int iconIndex;
    private static short[][] bigPortraits;
    private static int[][] currentPos;
    private static int[][] spriteBounds;
    private static int[] spriteStates;
    private static int[] spriteTimers;
    private static int resetTimer;
    private static int resetDelay;
    static int carPower = 6;
    private static int bonusX;
    private static int bonusY;
    static int shotMode;
    private static int inputHistory;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean[] keyFlags;
    private static boolean[] activeOwned;
    private static int menuSelection;
    private static String subtitleText;
    private static int levelStars;
    /**
     * Eight values, ascending. menuItemKinds repeats most of them but leaves out 8, giving seven
     * entries.
     */
    private static int[] altStageOrder = {1, 2, 4, 5, 8, 9, 10, 11};
    private static int[] menuItemKinds = {1, 2, 4, 5, 9, 10, 11};
    private static Image hintImage;
    private static boolean menuVisible;
    private long startMillis;
    private long elapsedMillis;
    static int targetFps = 83;
    private static boolean fpsLimited;
    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;
    private static boolean debugMode = false;
    static int keyState;
    static int debugY;
    private static int keysReleasedMask;
    private static int droppedFrames;
    private static int lastKeyCode;
    private static int minFrameTime;
    private static int averageFrameTime;
    private static int[] randomSeeds;
    private static byte[][] compressedData;
    private static InputStream resourceStream;
    /**
     * resourceChunks, resourceShorts and textTable each have 28 slots, indexed 0..27.
     */
    private static byte[][] resourceChunks = new byte[28][];
    private static short[][] resourceShorts = new short[28][];
    static String[][] textTable = new String[28][];
    private static int resourceIndex = 29;
    private static int resourceCount = 78;
    private static int commandCount;
    static int currentStage;
    private static int menuState2;
    static int loadRetries;
    static int loadErrors;
    static int difficulty;
    private static int fadeTimer;
    static boolean playerWon;
    private static BitmapFont fontSprite;
    private static int elapsedTicks;
    private static int fontHeight;
    static int countdown2;
    private static int lineHeight;
    private static int destroyedCount;
    static int bonusIndex;
    static int lineStart;
    static int hitCount;
    private static int pageIndex;
    static ActorSprite[] actorSprites;
    private static int activeParticles = 0;
    private static ActorSprite[] activeRacers;
    private static short[] dialogShorts2;
    static boolean dialogDone;
    static Fighter[] choiceArray;
    static Fighter[] actionArray;
    static int choiceValue;
    static int actionValue;
    static int actionTarget;
    private static int gaugeA;
    private static int gaugeAFill;
    private static int gaugeAStep;
    private static int gaugeAIcon;
    private static int gaugeAStage;
    private static boolean gaugeAReady;
    private static boolean gaugeAArmed;
    private static BitmapFont textSprite;
    private static Fighter[] fighters;
    private static int gaugeB;
    private static int gaugeBFill;
    private static int gaugeBStep;
    private static int gaugeBIcon;
    private static int gaugeBStage;
    private static boolean gaugeBReady;
    private static int gaugeBThreshold;
    static String message = "";
    static int inputMode;
    static int inputValue;
    static boolean comboActive;
    static int[] inputChars;
    private static int[][] checkpoints;
    private static short[][][] iconFrames;
    static int iconFrame;
    static int iconCount;
    static int iconDelay;
    static int iconTimer;
    static boolean creditsDone2;
    static boolean creditsStarted;
    private static boolean introDone2;
    static byte[] introData;
    static boolean inRound;
    private static int barLength;
    private static Fighter cursorReel;
    private static int cameraY;
    static int musicTempo;
    private static boolean musicLoaded = false;
    private static int musicVolumeLevel;
    private static Player currentMusic;
    private static Player loopingMusic;
    /**
     * musicData and musicPlayers both have 27 slots, so one track number indexes both.
     * currentTrack starts at -1, which matches none of them.
     */
    private static byte[][] musicData = new byte[27][];
    private static Player[] musicPlayers = new Player[27];
    private static boolean musicLoaded2 = false;
    private static int currentTrack = -1;
    static boolean gameStarted = true;
    private static int[] menuItemOffsets;
    private static short[][] menuItemPixels;
    private static boolean isPlaying;
    private static boolean exitFlag;
    private static int[] stepTimes;
    private static int playerHealth;
    private static int labelX;
    private static int playerLevelXp;
    private static int labelHeight;
    private static int playerGold;
    private static int iconY;
    private static int playerStrength;
    private static int playerAgility;
    private static int playerJumpPower = 13;
    private static int playerTier = 3;
    private static int blinkX1 = 128;
    private static int blinkY1 = 71;
    private static int blinkX2 = 132;
    private static int blinkY2 = 136;
    // Characters reachable from each numeric key, indexed by digit
    private static char[][] keyCharTable = {{'0'}, {'1', '_'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    private static int clearKey = -7;
    private static int inputCursor;
    private static int inputLength;
    private static long keyLastTime;
    private static long currentTime;
    /**
     * Ten characters, the same as keyBufferChars, so entered text holds at most ten characters.
     */
    private static char[] firstCodeChars = new char[10];
    private static int cursorPos;
    private static int firstKeyIndex;
    private static int charIndex;
    private static char[] keyBufferChars = new char[10];
    private static int keyMapIndex;
    private static int keyMapCount;
    private static int keyMapOffset;
    private static int keyMapShift;
    private static int anchorX;
    private static int anchorY;
    private static int currentX;
    private static int currentY;
    private static int keyMapLast;
    private static int keyMapNext;
    private static int keyMapPrev;
    private static int keyMapTotal;
    private static boolean inMove;
    private static boolean demoMode = false;
    private static boolean hidden = false;
    private static int infoX = 88;
    private static int infoY = 17;
    private static int countX = 88;
    private static int countY = 196;
    private static int screenMargin = 7;
    private static int screenPadding = 168;
    private static int panelX = 97;
    private static boolean inputLocked;
    private static boolean firstPicked;
    private static boolean screenFullscreen;
    private static boolean checkPhase;
    private static boolean finalPhase;
    /**
     * The phase boundaries rise as 7, 15, 25, 30. Reordering them would break any check that
     * compares a counter against them in turn.
     */
    private static int phaseOneEnd = 7;
    private static int phaseTwoEnd = 15;
    private static int phaseThreeEnd = 25;
    private static int phaseFourEnd = 30;
    private static int holdEnd = 10;

    static {
        // Local tables that are never read
        int[] thresholds = {1000, 650, 350};
        int[] offsetValues = {-140800, -76800};
        int[] sizeTable = {89600, 57600, 35840, 21760};
    }
}
