import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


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
    static final int[][] characterProfiles = {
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
    private static int[] hairSetByStyle = {0, 1, 1, 0, 2, 0};

    /**
     * Five rows of exactly 35 values each, so any column index 0..34 is valid in every row.
     */
    private static int[][] beachHubPositions = {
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
     * Eight rows of five, the same row count as characterProfiles, so a row index valid for one is valid
     * for the other.
     */
    private static int[][] characterMeasurements = {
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
    private static int[][] helpBulletYPositions = {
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
    private static int[][] drillStatOrder = {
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
    static final int[][] hurdleLayouts = {
        {2, -154880, 4, -126720, 3, -107904, 2, -79744, 4, -60928, 2, -32768, 3, -14080},
        {5, -145408, 2, -126720, 4, -98560, 3, -81664, 2, -62848, 4, -33792, 3, -16896},
        {5, -145408, 3, -129024, 2, -112640, 4, -84480, 2, -65664, 3, -49280, 5, -16384}
    };

    /**
     * Three entries, the same count as the rows of hurdleLayouts, aiAimScatter and aiSkillChances.
     */
    static final byte[] aiReactionFrames = {15, 12, 10};

    /**
     * Six rows of four bytes. Stored as bytes, so every entry must stay within -128..127.
     */
    static final byte[][] frameData = {
        {0, -20, 20, 0}, {0, -10, 10, 0}, {-10, -12, 12, 10}, {-10, -30, 30, 10}, {-10, -20, 20, 10}, {-10, -20, 20, 10}
    };

    /**
     * Five pairs. The first values rise from 49 to 290.
     */
    private static int[][] mapBeachPositions = {
        {49, 105}, {72, 89}, {154, 74}, {232, 103}, {290, 120}
    };
    /**
     * Fifty entries, each in 0..4.
     */
    private static int[] careerStops = {
        1, 1, 0, 2, 2, 1, 4, 2, 3, 2, 1, 3, 4, 2, 0, 1, 3, 3, 2, 2, 1, 2, 0, 3, 3, 2, 2, 3, 4, 3, 3, 1, 1,
        2, 2, 2, 4, 2, 0, 3, 1, 2, 2, 2, 0, 2, 4, 1, 3, 3
    };
    /**
     * Fifty-two entries, each in 0..7, mostly zero.
     */
    private static int[] careerMatchEvents = {
        3, 0, 0, 2, 4, 2, 0, 2, 0, 5, 0, 0, 0, 0, 6, 2, 0, 0, 0, 3, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 5, 0, 0,
        0, 3, 0, 0, 0, 4, 0, 0, 6, 0, 0, 0, 0, 5, 0, 0, 0, 0, 7
    };
    /**
     * Values lie in 1..7.
     */
    private static int[] careerOpponents = {
        1, 2, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 2,
        7, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 1, 2, 3, 5,
        1, 3, 4, 6, 1, 4, 5, 6, 2, 5, 1, 6, 3, 4, 2, 4, 1, 5, 2, 6, 2, 7, 3, 6, 4, 7, 4, 5, 3, 7, 5, 6, 5, 7, 6,
        7
    };
    /**
     * Thirty-two entries, the same length as careerCharacterStats, so one index in 0..31 fits both.
     */
    static final int[] characterStats = {
        40, 40, 40, 40, 20, 40, 60, 40, 40, 20, 40, 60, 60, 20, 40, 40, 20, 40, 40, 60, 40, 60, 40, 20,
        60, 40, 20, 40, 80, 40, 20, 20
    };
    static final int[] careerCharacterStats = {
        20, 20, 20, 20, 5, 20, 40, 20, 5, 40, 20, 20, 20, 20, 40, 5, 20, 40, 40, 5, 20, 40, 40, 20, 40,
        40, 20, 20, 40, 40, 40, 40
    };

    /**
     * Rows have lengths 4, 6, 6, 4, and values rise within each row, so a row can be scanned for
     * the first threshold above a value.
     */
    private static int[][] shopPrices = {
        {150, 800, 2500, 4500}, {200, 700, 1500, 3000, 4500, 5500},
        {500, 2000, 4000, 8000, 15000, 30000}, {50, 500, 1500, 3000}
    };
    /**
     * Both entries are negative.
     */
    private static int[] sideCameraOffsets = {-58, -176};

    /**
     * Three rows of 8, 14 and 17 pairs. The second value of each pair rises through the row, and
     * every row starts with {5, 35}.
     */
    private static int[][][] danceStepSchedule = {
        {{5, 35}, {8, 52}, {4, 70}, {6, 111}, {4, 152}, {6, 193}, {4, 231}, {6, 272}},
        {{5, 35}, {5, 45}, {4, 65}, {8, 83}, {6, 108}, {5, 129}, {6, 151}, {8, 166}, {4, 189}, {5, 211},
         {6, 228}, {4, 269}, {5, 297}, {6, 310}},
        {{5, 35}, {9, 47}, {4, 69}, {8, 87}, {8, 97}, {6, 107}, {8, 133}, {6, 148}, {8, 175}, {4, 188},
         {7, 202}, {7, 214}, {4, 226}, {7, 252}, {6, 266}, {8, 292}, {4, 310}}
    };

    /**
     * Three rows of eight. The first three pairs of a row repeat the same two values.
     */
    static final int[][] aiAimScatter = {
        {60, 20, 60, 20, 60, 20, 50, 15},
        {70, 20, 70, 20, 70, 20, 60, 25},
        {80, 20, 80, 20, 80, 20, 80, 15}
    };

    /**
     * This table and the next four each have three rows, matching the three entries of aiReactionFrames.
     */
    static final int[][] aiSkillChances = {{80, 5}, {85, 5}, {90, 10}};
    static final int[][] aiWalkSpeedBonus = {{5, 10, 15, 0, 15, 0}, {15, 20, 15, -5, 15, -5}, {35, 10, 10, -5, 10, -5}};
    static final int[][] bonusTable = {{15, 15, 10, 10, 20, 10, 10, -5}, {30, 15, 20, 15, 30, 10, 5, -4},
            {45, 15, 35, 15, 40, 10, 1, 0}};
    private static int[][] landingMarkerDurationByDifficulty = {{8, -4}, {7, -4}, {6, -5}};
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
    private static int pausedScreen;
    static int screenPhase;
    static int pendingState;
    private static int pendingAction;
    private static int loadStep;
    static int lastLoadStep;
    private static boolean resumingAfterHide;
    static boolean replayFrameHeld;
    private static int hintRightIndex;
    private static int hintLeftIndex;
    private static long splashStartTime;
    private static boolean needsRedraw;
    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private static int mainMenuIndex = 0;
    static int cursorIndex = 0;
    private static int optionIndex = 1;
    private static short[] menuBannerPixels;
    private static boolean playerNameCharCommitted;
    private static boolean extraTextCharCommitted;
    private static boolean appearanceAllowed;
    private static BitmapFont headerFont;
    private static BitmapFont textFont;
    private static BitmapFont messageFont;
    private static BitmapFont photoCaptionFont;
    private static BitmapFont titleBackground;
    private static BitmapFont splashLogo;
    private static BitmapFont beachScenerySprite;
    private static BitmapFont beachOverlaySprite;
    private static BitmapFont groundSprite;
    private static BitmapFont hudDigitSprite;
    private static BitmapFont hudSprite;
    private static BitmapFont serveMeterSprite;
    static BitmapFont markerSprites;
    private static BitmapFont rallyEndSprite;
    private static BitmapFont minimapIcons;
    static BitmapFont shadowSprites;
    private static BitmapFont replayIcons;
    private static BitmapFont netSprite;
    private static BitmapFont hubIcons;
    private static BitmapFont drillIcons;
    private static BitmapFont ballSprite;
    private static BitmapFont characterSprites;
    private static BitmapFont portraitBodySprite;
    private static BitmapFont portraitHairSprite;
    private static BitmapFont portraitOutfitSprite;
    private static BitmapFont barSprites;
    private static BitmapFont interfaceSprites;
    private static Image hubBeachImage;
    private static Image hubOverlayImage;
    private static BitmapFont cursorSprite;
    private static BitmapFont worldMapSprites;
    private static Image worldMapImage;
    private static BitmapFont buttonLeft;
    private static BitmapFont photoHairSprite;
    private static BitmapFont photoOutfitSprite;
    private static BitmapFont photoBodySprite;
    private static BitmapFont buttonFire;
    static BitmapFont[] actorSpriteSets;
    static BitmapFont[] outfitSprites;
    static BitmapFont[] hairSprites;
    private static short[] matchBackgroundPixels;
    private static Image tutorialPanelImage;
    private static short[][] portraitThumbnails = null;
    private static short[][] beachIconPixels = null;
    private static Fighter[] actorArray;
    private static Fighter rallyEndAnimation;
    /**
     * Starts at -1, outside any array index range.
     */
    private static int bannerSlideStep = -1;
    private static int bannerPauseTimer;
    private static boolean scoreSlideDone;
    private static short[] hudStripPixels;
    private static Graphics offscreenGraphics;
    static boolean hudStripDirty;
    static Fighter[] sceneActors;
    private static Fighter[] depthSortedActors;
    private static BitmapFont bigDigitSprite;
    private static int scoreSlideX;
    private static int scoreDropY;
    private static int scoreDropVelocity;
    private static int bannerScoreLeft;
    private static int bannerScoreRight;
    private static boolean bannerQueueDrained;
    private static boolean pointAdded;
    private static int[][] sparkSlots;
    private static short[][] sparkFrames;
    static boolean ballTrailOn;
    static int ballTrailEndFrame;
    private static boolean travelAvailable = false;
    private static boolean beachMatchesDone;
    static PlayerController[] actors;
    static ActorSprite ball;
    private static int netAngleStep;
    static int scrollX = 0;
    private static int scrollY = 0;
    static int[] cameraTargets;
    static boolean showLandingMarker = false;
    static int serveStage;
    static int serveType;
    static int serveTiming;
    static int servePowerLevel;
    static boolean serveAimMissed;
    private static boolean perfectServe;
    private static int serveWaitFrames;
    static int serveAimX;
    static int serveAimZ;
    private static boolean servePowerRising;
    private static int[] teamPoints;
    private static int pointsToWinSet;
    private static int setPointCapOrStatGain;
    private static int[] setsWon;
    private static int setNumber;
    static boolean specialWipeActive;
    static int specialShotKind;
    private static int wipeColorChanges;
    private static int wipeColorFrames;
    static int wipeStage;
    private static int[] wipeStripeColors;
    static boolean tripleBallActive;
    static int realBallSlot;
    static int ghostBallSpacing;
    static int swimSpeed;
    /**
     * actorCharacters and hudActorOrder both hold four entries, the same as highestUnlockedDifficulty, achievedFlags and
     * ownedEquipment.
     */
    private static int[] actorCharacters = new int[4];
    private static int[] hudActorOrder = new int[4];
    static int servingSide;
    static int[] sideServers;
    static int clock;
    static int lastHitCode;
    static int hitKart;
    static int touchCount;
    static int lastHitter;
    static int kickDirection;
    static int ballSide;
    static boolean serving;
    static int rallyEndDelay;
    private static int pointStreak;
    static int shopCredit;
    static boolean canBuy;
    static boolean canSell;
    static boolean canEquip;
    static boolean quickAttackPossible;
    static int frameCounter;
    private static boolean frameCounterPaused = false;
    static int timingHintY;
    private static int[] bannerQueue;
    private static int pendingBanner = 0;
    private static boolean matchStarting;
    static int landingMarkerIcon = 0;
    static int slowMotionTimer;
    private static int lastPartnerEmoteFrame;
    static boolean flipped = false;
    static int nextScene;
    static boolean loadingDone = false;
    static int loadingProgress;
    static int gameMode;
    static boolean quickMatchActive;
    static boolean vibrationEnabled = true;
    private static boolean autoReplayEnabled = true;
    private static int skillPointsSpent;
    private static int beachIndex;
    private static boolean careerCompleted;
    private static boolean careerEndPending;
    static int careerDifficulty;
    static int quickMatchDifficulty;
    /**
     * Starts at -1, before any valid index.
     */
    static int careerMatchIndex = -1;
    private static int careerStopIndex;
    private static int beachMatchesPlayed;
    private static int careerMatchesPlayed;
    private static int careerWins;
    private static int careerLosses;
    private static int playerMoney;
    private static int payoutCount;
    private static int partnerCharacter;
    private static int hairStyle = 0;
    private static int hairColor = 0;
    private static int skinTone = 0;
    private static int outfitStyle = 0;
    private static int outfitColor = 0;
    private static int attackStat;
    private static int techniqueStat;
    private static int defenceStat;
    private static int agilityLevel;
    private static int confidenceLevel;
    private static String playerName;
    private static String extraText;
    static int equippedFirstItem;
    static int equippedSecondItem;
    static int equippedThirdItem;
    private static int pickedFirstItem;
    private static int pickedSecondItem;
    private static int pickedThirdItem;

    /**
     * The flag arrays below have fixed sizes of 6, 4, 6, 8, 4, 5, 4 and 8. Any index used with
     * them must stay under those sizes.
     */
    private static boolean[] ownedHairStyles = new boolean[6];
    private static boolean[] achievedFlags = new boolean[4];
    private static boolean[] ownedOutfitStyles = new boolean[6];
    private static boolean[] ownedOutfitColors = new boolean[8];
    private static boolean[] ownedEquipment = new boolean[4];
    static int tutorialStep;
    private static boolean[] beachUnlocked = new boolean[5];
    private static int highestUnlockedDrill;
    private static boolean[] stageFlags = new boolean[4];
    /**
     * Eight entries, matching the eight rows of characterProfiles and characterMeasurements.
     */
    private static boolean[] characterUnlocked = new boolean[8];
    private static boolean dialogOpen2;
    private static boolean confidenceBonusTaken;
    private static boolean unseenCharacterUnlock;
    private static boolean unseenDrillUnlock;
    /**
     * rewardedDrillDifficulties and unseenDrillDifficulties both hold twelve entries, so one cell index serves both.
     */
    private static boolean[] rewardedDrillDifficulties = new boolean[12];
    private static boolean[] unseenDrillDifficulties = new boolean[12];
    private static int[] highestUnlockedDifficulty = new int[4];
    private static int[] resultTextsUsed = new int[9];
    private static int lastPhotoIndex;
    private static int[][] albumPhotos;
    private static int albumPhotoCount;
    private static int editHairStyle;
    private static int editHairColor;
    private static int eventType;
    private static int payout;
    private static int photoWindowStart;
    private static int curtainHeight;
    private static int restTimer;
    private static int hubOpeningTimer;
    private static int homeMenuEntry;
    private static int eventTimer;
    private static int eventStep;
    private static int eventValue;
    private static boolean enteringFromHub;
    private static int hubEntryOrTip;
    private static boolean homeMenuOpen;
    private static int messageTextIndex;
    private static short[][][] effectFadeFrames;
    private static int[][] activeEffects;
    private static int effectCount;
    private static int captionSlideX;
    private static int captionSlideHoldFrames;
    private static boolean captionSlideActive = false;
    private static int replayStartIndex;
    private static int replayWriteIndex;
    private static int replayReadIndex;
    private static boolean replayPaused;
    private static int replayFrameTicks;
    private static short[][] replayBuffer;
    private static int replayCaptionIndex;
    static int stepStartFrame;
    private static int tipTimer;
    static int tutorialPopup;
    static int spriteCount;
    private static boolean[] lessonsCompleted;
    private static boolean allLessonsCompleted;
    static boolean sceneFrozen;
    private static boolean stepTitleVisible;
    static int lessonResult;
    static int tipWaitFrames;
    private static short[][] bigPortraits;
    private static int[][] portraitPositions;
    private static int[][] portraitTargets;
    private static int[] letterboxTargets;
    private static int[] letterboxEdges;
    private static int introScrollSpeed;
    private static int introOutroTicks;
    static int landingMarkerDuration = 6;
    private static int matchSubtitleTicksLeft;
    private static int matchSubtitleIndex;
    static int shotMode;
    private static int inputHistory;
    private static boolean choosingDifficulty;
    private static boolean playerPicked;
    private static boolean partnerPicked;
    private static boolean thirdRollStopped;
    private static boolean fourthRollStopped;
    private static boolean[] characterTaken;
    private static boolean[] activeOwned;
    private static int selectedShopItem;
    private static String subtitleText;
    private static int speakingCharacter;
    /**
     * Eight values, ascending. menuItemKinds repeats most of them but leaves out 8, giving seven
     * entries.
     */
    private static int[] menuItemKindsWithMoreGames = {1, 2, 4, 5, 8, 9, 10, 11};
    private static int[] menuItemKinds = {1, 2, 4, 5, 9, 10, 11};
    private static Image hintImage;
    private static boolean resetNoticeShown;
    private long startMillis;
    private long currentMillis;
    static int frameMillis = 83;
    private static boolean canvasHidden;
    private static int borderLight;
    private static int borderDark;
    private static Graphics screenGraphics;
    private static boolean redrawNextFrame = false;
    static int keysPressedMask;
    static int keysHeldMask;
    private static int keysReleasedMask;
    private static int keysReleasedWhileHeld;
    private static int lastKeyCode;
    private static int packOffsetCount;
    private static int packNextEntry;
    private static int[] packOffsets;
    private static byte[][] packEntryCache;
    private static InputStream resourceStream;
    /**
     * stringBlocks, stringEndOffsets and textTable each have 28 slots, indexed 0..27.
     */
    private static byte[][] stringBlocks = new byte[28][];
    private static short[][] stringEndOffsets = new short[28][];
    static String[][] textTable = new String[28][];
    private static int portraitDrawX = 29;
    private static int portraitDrawY = 78;
    private static int replayRecordOffset;
    static int currentDrill;
    private static int drillPhase;
    static int danceBonus;
    static int drillClock;
    static int difficulty;
    private static int finishTimer;
    static boolean playerWon;
    private static BitmapFont drillHudSprite;
    private static int wavesSpawned;
    private static int catchRoundTicks;
    static int catchTimeLeft;
    private static int catchTimeShown;
    private static int catchBallsRemoved;
    static int panelBallPalette;
    static int catchLivesLeft;
    static int hitCount;
    private static int waveDelay;
    static ActorSprite[] catchBalls;
    private static int catchBallsInPlay = 0;
    private static ActorSprite[] catchBallDrawOrder;
    private static short[] lifeIconPixels;
    static boolean catchGoalReached;
    static Fighter[] playerHurdles;
    static Fighter[] opponentHurdles;
    static int playerHeatsWon;
    static int opponentHeatsWon;
    static int sprintPrompt;
    private static int playerGauge;
    private static int playerGaugeFill;
    private static int playerGaugeStep;
    private static int playerGaugeIcon;
    private static int playerFighterStage;
    private static boolean playerGaugeReady;
    private static boolean playerGaugeArmed;
    private static BitmapFont powerDrillSprite;
    private static Fighter[] fighters;
    private static int opponentGauge;
    private static int opponentGaugeFill;
    private static int opponentGaugeStep;
    private static int opponentGaugeIcon;
    private static int opponentFighterStage;
    private static boolean opponentGaugeReady;
    private static int opponentGaugeThreshold;
    static String message = "";
    static int feedbackTimer;
    static int penaltyFreeRounds;
    static boolean comboActive;
    static int[] danceStepsByAge;
    private static int[][] stepIconSlots;
    private static short[][][] iconFrames;
    static int nextStepIndex;
    static int totalMisses;
    static int danceTick;
    static int pendingDancerRise;
    static boolean feedbackIsMiss;
    static boolean creditsStarted;
    private static boolean danceRetryPrompt;
    static byte[] introData;
    static boolean inRound;
    private static int barLength;
    private static Fighter markerFighter;
    private static int stepIconCenterX;
    static int missStreak;
    private static boolean soundEnabled = false;
    private static int musicVolumeLevel;
    private static Player currentMusic;
    private static Player loopingMusic;
    /**
     * musicData and musicPlayers both have 27 slots, so one track number indexes both.
     * currentTrack starts at -1, which matches none of them.
     */
    private static byte[][] musicData = new byte[27][];
    private static Player[] musicPlayers = new Player[27];
    private static boolean audioPreloaded = false;
    private static int currentTrack = -1;
    static boolean trackZeroArmed = true;
    private static int[] activeMenuItemKinds;
    private static short[][] menuItemPixels;
    private static boolean menuLabelsSlidingIn;
    private static boolean menuExiting;
    private static int[] menuItemSlideX;
    private static int menuBannerY;
    private static int menuBannerTargetY;
    private static int menuBannerHeight;
    private static int menuBannerTargetHeight;
    private static int menuCursorX;
    private static int menuCursorY;
    private static int menuCursorTargetX;
    private static int menuCursorTargetY;
    private static int menuRowSpacing = 13;
    private static int menuCursorOffsetY = 3;
    private static int hairLockLabelX = 128;
    private static int hairLockLabelY = 71;
    private static int outfitLockLabelX = 132;
    private static int outfitLockLabelY = 136;
    // Characters reachable from each numeric key, indexed by digit
    private static char[][] keyCharTable = {{'0'}, {'1', '_'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    private static int clearKey = -7;
    private static int playerNameLastKey;
    private static int extraTextLastKey;
    private static long keyLastTime;
    private static long currentTime;
    /**
     * Ten characters, the same as extraTextChars, so entered text holds at most ten characters.
     */
    private static char[] playerNameChars = new char[10];
    private static int playerNameCharPosition;
    private static int playerNameKeyDigit;
    private static int playerNameKeyCharIndex;
    private static char[] extraTextChars = new char[10];
    private static int extraTextKeyDigit;
    private static int extraTextKeyCharIndex;
    private static int extraTextCharPosition;
    private static int mapScrollX;
    private static int mapMarkerX;
    private static int mapMarkerY;
    private static int mapMarkerTargetX;
    private static int mapMarkerTargetY;
    private static int mapMarkerStepX;
    private static int mapMarkerStepY;
    private static int mapTargetBeach;
    private static int mapArrivalFrame;
    private static boolean mapMoving;
    private static boolean demoMode = false;
    private static boolean allUnlockedByCheat = false;
    private static int helpTitleX = 88;
    private static int helpTitleY = 17;
    private static int helpPageLabelX = 88;
    private static int helpPageLabelY = 196;
    private static int helpLeftArrowX = 7;
    private static int helpRightArrowX = 168;
    private static int helpArrowY = 97;
    private static boolean inputLocked;
    private static boolean thirdRollSeeded;
    private static boolean fourthRollSeeded;
    private static boolean holdingAfterThirdRoll;
    private static boolean holdingAfterFourthRoll;
    /**
     * The phase boundaries rise as 7, 15, 25, 30. Reordering them would break any check that
     * compares a counter against them in turn.
     */
    private static int rollFullSpeedEnd = 7;
    private static int rollHalfSpeedEnd = 15;
    private static int rollQuarterSpeedEnd = 25;
    private static int rollStopFrame = 30;
    private static int rollHoldEnd = 10;

    private static int editOutfitStyle;
    private static int editOutfitColor;
    private static int editSkinTone;
    // What the pause menu returns to: a match or the rhythm drill, and whether its round was cut short.
    private static boolean resumesMatchOrDance;
    private static boolean danceRoundCutShort;


	public GameCanvas()
	{
		running = true;
		setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		// The assignment stores the load result in AppConfig.packLoaded, so the block runs only when
		// "/dataIGP" loads; packLoaded is overwritten at the end by whether any entry was found.
		if(AppConfig.packLoaded = AppConfig.checkPack("/dataIGP", false))
		{
			String urlPropertyNames[] = {
				"SPBK", "GANG", "ASP3", "OPERATOR", "URL-RECOMMEND", "ORANGE"
			};
			String listPropertyNames[][] = {
				{
					"DEHO", "RF07", "DOGZ", ""
				}, {
					"MMN", "BBRK", "BRBO", ""
				}, {
					"OPERATOR", "SPORTS"
				}
			};
			int orangeValue = 0;
			try
			{
				// Reads "URL-ORANGE", the last name in urlPropertyNames; a missing or non-numeric value leaves
				// orangeValue at 0, so orangeMode is only true for exactly "1".
				orangeValue = Integer.parseInt(GloftBVB.midlet.getAppProperty(new StringBuffer().append("URL-").append(urlPropertyNames[urlPropertyNames.length - 1]).toString()));
			}
			catch(Exception _ex) { }
			AppConfig.orangeMode = orangeValue == 1;
			if(!AppConfig.orangeMode)
				try
				{
					AppConfig.recommendUrl = GloftBVB.midlet.getAppProperty("URL-RECOMMEND");
					// Drops any text before the first "http"; if there is none, indexOf gives -1,
					// substring throws and the catch leaves the value unchecked.
					AppConfig.checkUrl(AppConfig.recommendUrl = AppConfig.recommendUrl.substring(AppConfig.recommendUrl.toLowerCase().indexOf("http")), true);
				}
				catch(Exception _ex) { }
			AppConfig.entryCount = 0;
			AppConfig.entryIds = new int[9];
			AppConfig.entryUrls = new String[9];
			AppConfig.listUrls = new String[3][];
			AppConfig.listIndices = new int[3][];
			AppConfig.listTextIds = new int[3][];
			AppConfig.listCounts = new int[3];
			AppConfig.listUrls[0] = new String[4];
			AppConfig.listIndices[0] = new int[4];
			AppConfig.listTextIds[0] = new int[4];
			AppConfig.listUrls[1] = new String[4];
			AppConfig.listIndices[1] = new int[4];
			AppConfig.listTextIds[1] = new int[4];
			AppConfig.listUrls[2] = new String[2];
			AppConfig.listIndices[2] = new int[2];
			AppConfig.listTextIds[2] = new int[2];
			int urlNameIndex = 0;
			for(int entryId = 0; entryId < 9; entryId++)
			{
				if(AppConfig.orangeMode)
				{
					// Orange mode skips the three list entries 3, 4 and 5 entirely.
					if(entryId == -1 || entryId == 3 || entryId == 4 || entryId == 5)
						continue;
				}
				else
				if(entryId == 6)
				{
					// Slot 6 still consumes a name from urlPropertyNames, so later slots keep their property
					// names.
					urlNameIndex++;
					continue;
				}
				if(entryId == -1 || entryId == 3 || entryId == 4 || entryId == 5)
				{
					int listNumber = 0;
					int firstTextId = 12;
					if(entryId == 4)
					{
						listNumber = 1;
						firstTextId = 16;
					}
					if(entryId == 5)
					{
						listNumber = 2;
						firstTextId = 20;
					}
					int listUrlCount = 0;
					for(int listItemIndex = 0; listItemIndex < listPropertyNames[listNumber].length; listItemIndex++)
					{
						String itemName = listPropertyNames[listNumber][listItemIndex];
						String listUrl;
						// The last name in each of the first two lists is blank, so it maps to the
						// bare prefix; list 2 always adds a suffix.
						if(listItemIndex < listPropertyNames[listNumber].length - 1 || listNumber == 2)
							listUrl = new StringBuffer().append(AppConfig.listPrefixes[listNumber]).append("-").append(itemName).toString();
						else
							listUrl = AppConfig.listPrefixes[listNumber];
						if(!AppConfig.checkUrl(listUrl = GloftBVB.midlet.getAppProperty(listUrl), false))
						{
							continue;
						}
						AppConfig.listUrls[listNumber][listUrlCount] = listUrl;
						AppConfig.listIndices[listNumber][listUrlCount++] = listItemIndex;
						// Text ids start at 12, 16 or 20 per list; e.g. list 1, item 2 gives 18.
						AppConfig.listTextIds[listNumber][listItemIndex] = firstTextId + listItemIndex;
					}

					if(listUrlCount > 0)
					{
						AppConfig.entryIds[AppConfig.entryCount++] = entryId;
						AppConfig.listCounts[listNumber] = listUrlCount;
					}
				} else
				if(entryId == 7)
				{
					// The recommend page and the phone-number page after it come as a pair.
					if(AppConfig.checkUrl(AppConfig.recommendUrl, false))
					{
						AppConfig.entryUrls[7] = AppConfig.recommendUrl;
						AppConfig.entryIds[AppConfig.entryCount++] = 7;
						AppConfig.entryIds[AppConfig.entryCount++] = 8;
					}
				} else
				if(entryId < 7)
				{
					AppConfig.entryUrls[entryId] = GloftBVB.midlet.getAppProperty(new StringBuffer().append("URL-").append(urlPropertyNames[urlNameIndex++]).toString());
					if(AppConfig.entryUrls[entryId] == null || AppConfig.entryUrls[entryId].length() == 0)
					{
						AppConfig.entryUrls[entryId] = null;
						// Entries below 7 are listed even without a URL.
						if(entryId < 7 || entryId > 9)
							AppConfig.entryIds[AppConfig.entryCount++] = entryId;
					} else
					if(AppConfig.checkUrl(AppConfig.entryUrls[entryId], true))
					{
						AppConfig.entryIds[AppConfig.entryCount++] = entryId;
						if(AppConfig.entryUrls[entryId].toUpperCase().compareTo("NO") == 0)
							AppConfig.entryUrls[entryId] = null;
					}
				}
			}

			AppConfig.packLoaded = AppConfig.entryCount > 0;
		}
		AppConfig.igpLoadSteps = 13;
		changeState(2);
	}



    public final void run() {
        // The loop exits once running is cleared, for example when a promotion URL is pending, and
        // then destroys the MIDlet.
        while (running) {
            if (!canvasHidden) {
                // Frame start time. The sleep at the end of the loop measures against it, so
                // frameMillis is a per-frame length in milliseconds, not a rate.
                startMillis = System.currentTimeMillis();
                switch (screenState) {
                    case 2:
                        // Splash screen: splashStartTime holds the time the screen opened, so this
                        // moves on once 4000 ms have passed.
                        if (System.currentTimeMillis() - splashStartTime > 4000L) {
                            // The splash sprite is dropped before the next screen is built so the
                            // collector can reclaim it.
                            splashLogo = null;
                            syncRecordStore(false);
                            changeStateAfterLoading(3);
                            System.gc();
                        }
                        break;
                    case 3:
                        if ((keysPressedMask & 0xc020) != 0) {
                            // Option 0 turns music on and any other option turns it off.
                            soundEnabled = optionIndex == 0;
                            changeState(4);
                            break;
                        }
                        if ((keysPressedMask & 0x404) != 0) {
                            // Two options, 0 and 1; moving up from 0 wraps to 1.
                            if (--optionIndex < 0) {
                                optionIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressedMask & 0x900) != 0) {
                            // Moving down from 1 wraps to 0.
                            if (++optionIndex > 1) {
                                optionIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 4:
                        if ((keysPressedMask & 0x4020) != 0) {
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
                                // loadStep is the loading step index. Each frame runs one step,
                                // and the screen opens after step lastLoadStep has run.
                                switch (loadStep) {
                                    case 0:
                                        loadResource("/d2", true);
                                        loadStrings(0, readResource(0, null), readResource(1, null));
                                        loadStrings(3, readResource(2, null), readResource(3, null));
                                        break;
                                    case 1:
                                        (textFont = loadSprite(null, false, 5, false)).symbolMap = readResource(4, null);
                                        (headerFont = loadSprite(null, false, 7, false)).symbolMap = readResource(6, null);
                                        (messageFont = loadSprite(null, false, 10, false)).symbolMap = readResource(9, null);
                                        break;
                                    case 2:
                                        (interfaceSprites = loadSprite("/d4", false, 0, false)).cacheGlyphs(0, 0, -1, -1);
                                        interfaceSprites.pixels = null;
                                        interfaceSprites.pixelOffsets = null;
                                        break;
                                    case 3:
                                        ballSprite = loadSprite("/d2", true, 21, false);
                                        break;
                                    case 4:
                                        characterSprites = loadSprite(null, false, 15, false);
                                        (cursorSprite = loadSprite(null, false, 16, false)).cacheGlyphs(0, 0, -1, -1);
                                        cursorSprite.pixels = null;
                                        cursorSprite.pixelOffsets = null;
                                        break;
                                    case 5:
                                        portraitBodySprite = loadSprite(null, false, 17, false);
                                        portraitHairSprite = loadSprite(null, false, 18, false);
                                        portraitOutfitSprite = loadSprite(null, false, 19, false);
                                        break;
                                    case 6: {
                                        barSprites = loadSprite(null, false, 20, false);
                                        loadResource("/d2", true);
                                        byte[] data = readResource(14, null);
                                        hintImage = Image.createImage(data, 0, data.length);
                                        break;
                                    }
                                    case 7:
                                        (titleBackground = loadSprite(null, false, 13, true)).cacheGlyphs(1, 0, -1, -1);
                                        break;
                                    case 8:
                                        preloadAudio("/s1", 0, 27, true);
                                        break;
                                    case 9:
                                        drillIcons = loadSprite("/d3", false, 16, true);
                                        closeResource();
                                        break;
                                    case 10:
                                        if (AppConfig.packLoaded) {
                                            // Stage order depends on whether the promotion pack is
                                            // present; every later use goes through activeMenuItemKinds.
                                            activeMenuItemKinds = menuItemKindsWithMoreGames;
                                        } else {
                                            activeMenuItemKinds = menuItemKinds;
                                        }
                                        menuItemPixels = new short[activeMenuItemKinds.length][];
                                        menuItemSlideX = new int[activeMenuItemKinds.length];
                                        // Each menu label is pre-rendered into its own 16-bit
                                        // pixel buffer, so the menu does not redraw text every
                                        // frame.
                                        for (int item = 0; item < activeMenuItemKinds.length; item++) {
                                            textFont.measureString(textTable[3][activeMenuItemKinds[item]]);
                                            int width = BitmapFont.measuredWidth;
                                            int height = BitmapFont.measuredHeight + 2;
                                            menuItemPixels[item] = new short[width * height];
                                            BitmapFont.setTargetBuffer(menuItemPixels[item], width, height);
                                            // Item 8 uses a narrower advance and a different text
                                            // routine, presumably to fit its longer label.
                                            if (activeMenuItemKinds[item] == 8) {
                                                textFont.setCurrentPage(6);
                                                textFont.drawWrappedText(textTable[3][activeMenuItemKinds[item]], width, 1, 24);
                                            } else {
                                                textFont.setCurrentPage(8);
                                                textFont.drawText(textTable[3][activeMenuItemKinds[item]], 0, 1, 20);
                                            }
                                            // The shared pixel cache is cleared after each render
                                            // so the next label does not reuse stale pixels.
                                            BitmapFont.target = null;
                                            // Positions are fixed point with 7 fractional bits.
                                            // Labels start off screen and staggered 20 pixels
                                            // apart: item 2 starts at -(40<<7) = -5120.
                                            menuItemSlideX[item] = -(item * 20 << 7);
                                        }
                                        menuBannerY = 0;
                                        // 3072 is 24 pixels in the same fixed-point format,
                                        // matching the 24-pixel banner built below.
                                        menuBannerHeight = 3072;
                                        menuBannerPixels = createBannerPixels(176, 24);
                                        menuLabelsSlidingIn = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 11:
                                loadMatchStep();
                                break;
                            case 14:
                                switch (loadStep) {
                                    case 0:
                                        prepareDrillLoad();
                                        trackZeroArmed = true;
                                        loadResource("/m", true);
                                        actorSpriteSets = new BitmapFont[7];
                                        // The game-load steps break out of loadSteps, and
                                        // finishDrillLoad() runs only when a step falls through to
                                        // it.
                                        break loadSteps;
                                    case 1: {
                                        // Tracks 1 to 3 are set here; track 0 keeps its value.
                                        // Stage 0 overwrites all four tracks again at step 5.
                                        actorCharacters[1] = 2;
                                        actorCharacters[2] = 3;
                                        actorCharacters[3] = 4;
                                        int advance;
                                        if (gameMode != 1) {
                                            beachScenerySprite = loadSprite("/d3", true, 3, false);
                                            groundSprite = loadSprite(null, false, 7, false);
                                            advance = 1;
                                        } else {
                                            beachScenerySprite = loadSprite("/d3", true, 2 + (currentDrill == 0 ? 1 : beachIndex), false);
                                            groundSprite = loadSprite(null, false, 7, false);
                                            advance = currentDrill == 0 ? 1 : beachIndex;
                                        }
                                        groundSprite.setCurrentPage(advance);
                                        beachScenerySprite.cacheGlyphs(0, 0, -1, -1);
                                        beachScenerySprite.pixelOffsets = null;
                                        beachScenerySprite.pixels = null;
                                        System.gc();
                                        break loadSteps;
                                    }
                                    case 2:
                                        (shadowSprites = loadSprite("/d3", true, 26, false)).cacheGlyphs(0, 0, -1, -1);
                                        shadowSprites.pixelOffsets = null;
                                        shadowSprites.pixels = null;
                                        if (currentDrill != 1) {
                                            actorSpriteSets[0] = loadSprite(null, false, 18, false);
                                        }
                                        break loadSteps;
                                    case 4:
                                        hudDigitSprite = loadSprite(null, false, 21, false);
                                        minimapIcons = loadSprite(null, false, 25, false);
                                        markerSprites = loadSprite(null, false, 23, false);
                                        rallyEndSprite = loadSprite(null, false, 24, false);
                                        break loadSteps;
                                    case 5:
                                        switch (currentDrill) {
                                            case 0: {
                                                int[] spawn;
                                                int count;
                                                // hurdleLayouts rows hold (stance, x) pairs, so the foe
                                                // count is half the row length for the chosen
                                                // difficulty.
                                                playerHurdles = new Fighter[count = (spawn = hurdleLayouts[difficulty]).length / 2];
                                                opponentHurdles = new Fighter[count];
                                                actorSpriteSets[4] = loadSprite("/m", false, 3, true);
                                                for (int foe = 0; foe < count; foe++) {
                                                    int x = spawn[(foe << 1) + 1];
                                                    int stanceIdx = spawn[foe << 1];
                                                    Fighter leftFoe;
                                                    (leftFoe = new Fighter(-1, 4, stanceIdx)).setPosition(x, 0, 4992);
                                                    leftFoe.projectToScreen();
                                                    playerHurdles[foe] = leftFoe;
                                                    Fighter rightFoe;
                                                    (rightFoe = new Fighter(-1, 4, stanceIdx)).setPosition(x, 0, 10368);
                                                    rightFoe.projectToScreen();
                                                    opponentHurdles[foe] = rightFoe;
                                                }
                                                actors = new PlayerController[4];
                                                for (int slot = 0; slot < 4; slot++) {
                                                    hudActorOrder[slot] = slot;
                                                    actorCharacters[slot] = slot;
                                                    actors[slot] = new PlayerController(slot, 0);
                                                    actors[slot].setCharacter(actorCharacters[slot]);
                                                }
                                                // Only actors 0 and 2 start unlocked.
                                                actors[0].lockTimer = 0;
                                                actors[2].lockTimer = 0;
                                                actors[0].place(-178432, 4992, 0, 1, 4);
                                                actors[1].place(4096, 4992, 0, 1, 4);
                                                actors[2].place(-178432, 10368, 0, 1, 4);
                                                actors[3].place(4096, 10368, 0, 1, 4);
                                                scrollX = 0;
                                                break;
                                            }
                                            case 1:
                                                (actors = new PlayerController[2])[0] = new PlayerController(0, 0);
                                                actors[0].setCharacter(actorCharacters[0]);
                                                actors[0].place(-14080, 4992, 0, 0, 0);
                                                actors[0].idleAnimation = 17;
                                                actors[1] = new PlayerController(1, 0);
                                                actors[1].setCharacter(actorCharacters[1]);
                                                actors[1].place(-24320, 10368, 0, 0, 0);
                                                actors[1].idleAnimation = 17;
                                                actorSpriteSets[4] = loadSprite(null, false, 19, false);
                                                replayIcons = loadSprite(null, false, 27, false);
                                                actors[0].autoPlay = true;
                                                actors[1].autoPlay = true;
                                                actorSpriteSets[0] = loadSprite("/m", true, 4, false);
                                                scrollX = 0;
                                                // This stage runs at a 90 ms frame budget instead of
                                                // the usual 83.
                                                frameMillis = 90;
                                                danceStepsByAge = new int[17];
                                                for (int i = 0; i < 17; i++) {
                                                    danceStepsByAge[i] = 0;
                                                }
                                                stepIconSlots = new int[6][2];
                                                for (int i = 0; i < 6; i++) {
                                                    stepIconSlots[i][0] = 0;
                                                    stepIconSlots[i][1] = 0;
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
                                                        BitmapFont.setTargetBuffer(iconFrames[icon][frame], 28, 28);
                                                        headerFont.setCurrentPage(1);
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
                                                        BitmapFont.target = null;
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
                                                (markerFighter = new Fighter(-1, 4)).setAnimation(5, 0);
                                                break;
                                            case 2: {
                                                (powerDrillSprite = loadSprite("/m", false, 2, false)).cacheGlyphs(0, 0, -1, -1);
                                                powerDrillSprite.pixelOffsets = null;
                                                powerDrillSprite.pixels = null;
                                                BitmapFont[] charSprites;
                                                (charSprites = new BitmapFont[1])[0] = powerDrillSprite;
                                                fighters = new Fighter[6];
                                                for (int slot = 0; slot < 6; slot++) {
                                                    if (slot < 2) {
                                                        fighters[slot] = new Fighter(-1, 0);
                                                        fighters[slot].sprites = charSprites;
                                                    } else {
                                                        fighters[slot] = null;
                                                    }
                                                }
                                                fighters[0].setAnimation(0, 0);
                                                fighters[1].setAnimation(0, 0);
                                                fighters[0].setPosition(20, 87);
                                                fighters[1].setPosition(115, 87);
                                                break;
                                            }
                                            case 3:
                                                scrollX = -51;
                                                actorSpriteSets[3] = loadSprite("/m", false, 0, true);
                                                actorSpriteSets[6] = loadSprite("/m", false, 1, true);
                                                // The arrays hold 3 + difficulty slots, but only the
                                                // first 3 are cleared here.
                                                catchBalls = new ActorSprite[3 + difficulty];
                                                catchBallDrawOrder = new ActorSprite[3 + difficulty];
                                                for (int slot = 0; slot < 3; slot++) {
                                                    catchBalls[slot] = null;
                                                    catchBallDrawOrder[slot] = null;
                                                }
                                                (actors = new PlayerController[1])[0] = new PlayerController(0, 0);
                                                actors[0].setCharacter(actorCharacters[0]);
                                                actors[0].setStats(0, 100, 50, 0);
                                                actors[0].stylePalette = 0;
                                                actors[0].bodyPalette = 1;
                                                actors[0].outfitIndex = 3;
                                                actors[0].outfitPalette = 1;
                                                actors[0].place(-17600, 3861, 0, 0, 3);
                                                break;
                                            default:
                                                break;
                                        }
                                        break loadSteps;
                                    case 6:
                                        drillHudSprite = loadSprite("/d3", false, 17, true);
                                        break;
                                    case 7:
                                        break;
                                    case 8:
                                        loadResource("/d5", true);
                                        outfitSprites = new BitmapFont[6];
                                        // Stages 1 and 2 do not load per-outfit sprites. Stage 3
                                        // has a single actor, so actors[1] is only read on other
                                        // stages.
                                        if (currentDrill != 2 && currentDrill != 1) {
                                            // The sprite is stored at the outfit's own index, so
                                            // two actors with the same outfit share one load.
                                            outfitSprites[actors[0].outfitIndex] = loadSprite(null, false, 0 + actors[0].outfitIndex, false);
                                            if (currentDrill != 3 && actors[0].outfitIndex != actors[1].outfitIndex) {
                                                outfitSprites[actors[1].outfitIndex] = loadSprite(null, false, 0 + actors[1].outfitIndex, false);
                                            }
                                        }
                                        break loadSteps;
                                    case 9:
                                        hairSprites = new BitmapFont[3];
                                        if (currentDrill == 1) {
                                            for (int i = 0; i < 3; i++) {
                                                hairSprites[i] = loadSprite("/m", false, 5 + i, false);
                                            }
                                        } else if (currentDrill != 2) {
                                            hairSprites[actors[0].styleIndex] = loadSprite(null, false, 6 + actors[0].styleIndex, false);
                                            if (currentDrill != 3 && actors[0].styleIndex != actors[1].styleIndex) {
                                                hairSprites[actors[1].styleIndex] = loadSprite(null, false, 6 + actors[1].styleIndex, false);
                                            }
                                        } else {
                                            hairSprites[0] = loadSprite("/m", false, 8, false);
                                        }
                                        // Shadows are drawn only on stages other than 1 and 2.
                                        PlayerController.showShadows = currentDrill != 2 && currentDrill != 1;
                                        closeResource();
                                        break loadSteps;
                                    default:
                                        break loadSteps;
                                }
                                finishDrillLoad();
                                break;
                            case 21:
                            case 22:
                            case 24:
                            case 36:
                                switch (loadStep) {
                                    case 0: {
                                        trackZeroArmed = true;
                                        hubOpeningTimer = 20;
                                        loadResource("/d4", true);
                                        // The background image depends on the current beach index.
                                        byte[] data = readResource(3 + beachIndex, null);
                                        hubBeachImage = Image.createImage(data, 0, data.length);
                                        data = readResource(2, null);
                                        hubOverlayImage = Image.createImage(data, 0, data.length);
                                        break;
                                    }
                                    case 1:
                                        buttonLeft = loadSprite(null, false, 12, false);
                                        photoHairSprite = loadSprite(null, false, 9, false);
                                        photoOutfitSprite = loadSprite(null, false, 10, false);
                                        break;
                                    case 2:
                                        photoBodySprite = loadSprite(null, false, 8, false);
                                        buttonFire = loadSprite(null, false, 11, false);
                                        hubIcons = loadSprite(null, false, 1, false);
                                        break;
                                    case 3:
                                        loadStrings(2, readResource(13, null), readResource(14, null));
                                        closeResource();
                                        if (careerEndPending) {
                                            loadResource("/d2", true);
                                            loadStrings(3, readResource(2, null), readResource(3, null));
                                            closeResource();
                                        }
                                        break;
                                    case 4:
                                        (photoCaptionFont = loadSprite("/d2", true, 12, false)).symbolMap = readResource(11, null);
                                        break;
                                    case 5:
                                        portraitBodySprite = loadSprite(null, false, 17, false);
                                        portraitHairSprite = loadSprite(null, false, 18, false);
                                        portraitOutfitSprite = loadSprite(null, false, 19, false);
                                        break;
                                    case 6:
                                        characterSprites = loadSprite(null, false, 15, true);
                                        break;
                                    case 7:
                                        worldMapSprites = loadSprite("/d3", false, 28, false);
                                        // Scaled frames are built once and reused on later loads.
                                        if (beachIconPixels == null) {
                                            // The 25×22 = 550-pixel scratch buffer is scaled down
                                            // to an 18×16 = 288-pixel copy for each of 5 frames.
                                            short[] scratch = new short[568];
                                            beachIconPixels = new short[5][];
                                            for (int i = 0; i < 5; i++) {
                                                BitmapFont.setTargetBuffer(scratch, 25, 22);
                                                worldMapSprites.drawChar(screenGraphics, 3 + i, 12, 11, 0);
                                                BitmapFont.target = null;
                                                short[] scaled = new short[292];
                                                scaleImage(25, 22, scratch, 18, 16, scaled);
                                                beachIconPixels[i] = scaled;
                                            }
                                        }
                                        break;
                                    case 8:
                                        if (portraitThumbnails == null) {
                                            // 76×131 = 9956 pixels are scaled to 33×55 = 1815 for
                                            // each of 8 frames.
                                            short[] scratch = new short[9978];
                                            portraitThumbnails = new short[8][];
                                            for (int i = 0; i < 8; i++) {
                                                BitmapFont.setTargetBuffer(scratch, 76, 131);
                                                characterSprites.drawChar(screenGraphics, 8 + i, 38, 40, 0);
                                                BitmapFont.target = null;
                                                short[] scaled = new short[1823];
                                                scaleImage(76, 131, scratch, 33, 55, scaled);
                                                portraitThumbnails[i] = scaled;
                                            }
                                        }
                                        frameCounter = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 44:
                                switch (loadStep) {
                                    case 0:
                                        worldMapSprites = loadSprite("/d3", false, 28, false);
                                        break;
                                    case 1: {
                                        byte[] data = readResource(29, null);
                                        worldMapImage = Image.createImage(data, 0, data.length);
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
                        if (++loadStep > lastLoadStep) {
                            stopTrack();
                            changeState(nextState);
                        }
                        break;
                    case 8:
                        switch (pendingAction) {
                            case 42:
                                updateConfirmDialogInput();
                                break;
                            default: {
                                boolean settled = true;
                                if (!menuExiting) {
                                    if ((keysPressedMask & 0xc020) != 0) {
                                        if (soundEnabled) {
                                            playTrack(14);
                                        }
                                        // activeMenuItemKinds[mainMenuIndex] is the kind of the selected menu
                                        // entry, and each kind picks the next screen.
                                        if (activeMenuItemKinds[mainMenuIndex] == 1) {
                                            gameMode = 0;
                                            nextState = 18;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 2) {
                                            gameMode = 1;
                                            nextState = 15;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 4) {
                                            nextState = 13;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 8) {
                                            nextState = 46;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 5) {
                                            // Entry kind 5 can only be chosen when albumPhotoCount is
                                            // positive.
                                            if (albumPhotoCount > 0) {
                                                pendingAction = 0;
                                                nextState = 36;
                                            }
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 9) {
                                            nextState = 28;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 10) {
                                            nextState = 37;
                                        } else if (activeMenuItemKinds[mainMenuIndex] == 11) {
                                            optionIndex = 1;
                                            pendingAction = 42;
                                            setSoftKeyLabels(98, 99);
                                            needsRedraw = true;
                                        }
                                        // Any entry that leaves the menu starts the slide-out.
                                        // Entry kind 11 opens a confirmation instead.
                                        if (activeMenuItemKinds[mainMenuIndex] != 11 && (activeMenuItemKinds[mainMenuIndex] != 5 || albumPhotoCount > 0)) {
                                            menuExiting = true;
                                            menuCursorTargetX = 176;
                                        }
                                    } else if ((keysPressedMask & 0x404) != 0) {
                                        if (--mainMenuIndex < 0) {
                                            mainMenuIndex = activeMenuItemKinds.length - 1;
                                        }
                                        // A disabled kind-5 entry is skipped while moving up.
                                        if (activeMenuItemKinds[mainMenuIndex] == 5 && albumPhotoCount <= 0) {
                                            mainMenuIndex--;
                                        }
                                        needsRedraw = true;
                                        updateMenuHighlightTargets();
                                    } else if ((keysPressedMask & 0x900) != 0) {
                                        if (++mainMenuIndex > activeMenuItemKinds.length - 1) {
                                            mainMenuIndex = 0;
                                        }
                                        // A disabled kind-5 entry is skipped while moving down.
                                        if (activeMenuItemKinds[mainMenuIndex] == 5 && albumPhotoCount <= 0) {
                                            mainMenuIndex++;
                                        }
                                        needsRedraw = true;
                                        updateMenuHighlightTargets();
                                    }
                                }
                                // Labels glide toward x = 169 (21632 = 169<<7), covering a third
                                // of the remaining distance per frame.
                                if ((menuLabelsSlidingIn || menuExiting) && menuLabelsSlidingIn) {
                                    for (int item = 0; item < menuItemSlideX.length; item++) {
                                        if (menuItemSlideX[item] >> 7 != 169) {
                                            int oldPos = menuItemSlideX[item] >> 7;
                                            int delta = 21632 - menuItemSlideX[item];
                                            menuItemSlideX[item] += delta / 3;
                                            // If the division left the whole-pixel position
                                            // unchanged, the label is pushed one pixel so the
                                            // easing cannot stall short of its target.
                                            if (oldPos == menuItemSlideX[item] >> 7) {
                                                menuItemSlideX[item] += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                            }
                                            settled = false;
                                        }
                                    }
                                }
                                // The same half-distance easing with a one-pixel minimum step
                                // drives the scroll, banner, slide and title values.
                                if (menuBannerY >> 7 != menuBannerTargetY) {
                                    int oldPos = menuBannerY >> 7;
                                    int delta = (menuBannerTargetY << 7) - menuBannerY;
                                    menuBannerY += delta / 2;
                                    if (oldPos == menuBannerY >> 7) {
                                        menuBannerY += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                if (menuBannerHeight >> 7 != menuBannerTargetHeight) {
                                    int oldPos = menuBannerHeight >> 7;
                                    int delta = (menuBannerTargetHeight << 7) - menuBannerHeight;
                                    menuBannerHeight += delta / 2;
                                    if (oldPos == menuBannerHeight >> 7) {
                                        menuBannerHeight += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    // The banner pixels are rebuilt every frame its height
                                    // changes.
                                    menuBannerPixels = createBannerPixels(176, menuBannerHeight >> 7);
                                    settled = false;
                                }
                                if (menuCursorX >> 7 != menuCursorTargetX) {
                                    int oldPos = menuCursorX >> 7;
                                    int delta = (menuCursorTargetX << 7) - menuCursorX;
                                    menuCursorX += delta / 2;
                                    if (oldPos == menuCursorX >> 7) {
                                        menuCursorX += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                if (menuCursorY >> 7 != menuCursorTargetY) {
                                    int oldPos = menuCursorY >> 7;
                                    int delta = (menuCursorTargetY << 7) - menuCursorY;
                                    menuCursorY += delta / 2;
                                    if (oldPos == menuCursorY >> 7) {
                                        menuCursorY += (delta > 0 ? 1 : delta < 0 ? -1 : 0) << 7;
                                    }
                                    settled = false;
                                }
                                // Only once every animation has reached its target does the menu
                                // act on a pending exit.
                                if (settled) {
                                    menuLabelsSlidingIn = false;
                                    if (menuExiting) {
                                        if (nextState != 36) {
                                            changeState(nextState);
                                        } else {
                                            changeStateAfterLoading(nextState);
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
                        loadMatchStep();
                        break;
                    case 11:
                        switch (screenPhase) {
                            case 3: {
                                int previousScroll = scrollX;
                                boolean quit = false;
                                // Replay: the command queue is a ring of 70 frames, and entry 57
                                // of each frame holds the scroll position.
                                scrollX = replayBuffer[replayReadIndex][57];
                                if (previousScroll != scrollX) {
                                    int depth;
                                    // The fade level depends on scroll depth, for example depth
                                    // 100 gives 0 and depth 200 gives -2.
                                    if ((depth = -scrollX) < 36) {
                                        netAngleStep = 2;
                                    } else if (depth < 80) {
                                        netAngleStep = 1;
                                    } else if (depth < 154) {
                                        netAngleStep = 0;
                                    } else if (depth < 190) {
                                        netAngleStep = -1;
                                    } else {
                                        netAngleStep = -2;
                                    }
                                }
                                if ((keysPressedMask & 0x404) != 0) {
                                    replayPaused = !replayPaused;
                                } else if ((keysPressedMask & 0x4020) != 0) {
                                    quit = true;
                                    endReplay();
                                } else if (!replayPaused && ((keysPressedMask & 0x2040) != 0 || (keysPressedMask & 0x1010) != 0)) {
                                    replayPaused = true;
                                }
                                replayFrameHeld = true;
                                if (!replayPaused) {
                                    if (replayReadIndex != replayWriteIndex - 1) {
                                        // During playback the replay moves on one recorded frame
                                        // every second game frame.
                                        if (++replayFrameTicks == 2) {
                                            replayReadIndex++;
                                            replayFrameTicks = 0;
                                            replayFrameHeld = false;
                                        }
                                    } else {
                                        quit = true;
                                    }
                                } else if ((keysHeldMask & 0x1010) != 0) {
                                    if (replayReadIndex != replayStartIndex) {
                                        replayReadIndex--;
                                        replayFrameHeld = false;
                                    }
                                    // Stepping back wraps from 0 to 69, the last slot of the ring.
                                    if (replayReadIndex < 0) {
                                        replayReadIndex = 69;
                                    }
                                } else if ((keysHeldMask & 0x2040) != 0) {
                                    replayReadIndex++;
                                    replayFrameHeld = false;
                                }
                                if (quit) {
                                    replayReadIndex = 0;
                                    replayWriteIndex = 0;
                                    replayStartIndex = 0;
                                    scrollY = 0;
                                    replayFrameHeld = false;
                                    frameCounterPaused = false;
                                    setMatchPhase(0);
                                    break;
                                }
                                // Stepping forward wraps from 70 to 0.
                                if (replayReadIndex == 70) {
                                    replayReadIndex = 0;
                                }
                                // The replay can never pass the newest recorded frame; it stops on
                                // it and sets replayFrameHeld.
                                if (replayReadIndex == replayWriteIndex) {
                                    if (replayWriteIndex == 0) {
                                        replayReadIndex = 69;
                                    } else {
                                        replayReadIndex = replayWriteIndex - 1;
                                    }
                                    replayFrameHeld = true;
                                }
                                frameCounterPaused = replayFrameHeld;
                                break;
                            }
                            default:
                                if (gameMode == 3) {
                                    updateTutorial();
                                }
                                removeExpiredEffects();
                                ball.tick();
                                for (int slot = 0; slot < 4; slot++) {
                                    // On screen state 11 in mode 3, actors 2 and 3 stay idle
                                    // except during certain cutscene steps.
                                    if (slot >= 2 && gameMode == 3 && tutorialStep != 4 && tutorialStep != 5 && (tutorialStep != 1 || cursorIndex != 1)) {
                                        actors[slot].updateIdle();
                                    } else {
                                        actors[slot].updatePlayer();
                                    }
                                }
                                switch (screenPhase) {
                                    case 0:
                                        if (gameMode == 3 && !sceneFrozen || gameMode != 3) {
                                            PlayerController current = actors[sideServers[servingSide]];
                                            switch (serveStage) {
                                                case 2:
                                                    if (current.serveReady > 0 && current.moveTarget == null && gameMode != 3) {
                                                        serveStage = 4;
                                                    }
                                                    break;
                                                case 4:
                                                    // Only while actor 0 is active, servePowerLevel sweeps
                                                    // back and forth between 1 and 10.
                                                    if (sideServers[servingSide] == 0) {
                                                        if (servePowerRising) {
                                                            servePowerLevel++;
                                                        } else {
                                                            servePowerLevel--;
                                                        }
                                                        if (servePowerLevel >= 10) {
                                                            servePowerLevel = 10;
                                                            servePowerRising = false;
                                                            break;
                                                        }
                                                        if (servePowerLevel <= 0) {
                                                            servePowerLevel = 1;
                                                            servePowerRising = true;
                                                        }
                                                    }
                                                    break;
                                                case 5:
                                                    if (++serveWaitFrames == 5) {
                                                        serveStage = 6;
                                                        perfectServe = false;
                                                    }
                                                    break;
                                                case 6:
                                                    // Counts serveTiming down and waits while it is
                                                    // between 1 and 16. Once it reaches 0 or below, or
                                                    // if it was above 17, the race state updates.
                                                    if (--serveTiming > 0 && serveTiming <= 16) {
                                                        break;
                                                    }
                                                    advanceServeStage();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Before the serve is ready, the partner shows an emote at most once
                                            // every 100 frames.
                                            if (current.serveReady == 0 && lastPartnerEmoteFrame + 100 < frameCounter && gameMode != 3) {
                                                lastPartnerEmoteFrame = frameCounter;
                                                actors[1].showEmote(0 + randomRange(0, 1) * 6, 16);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!scoreSlideDone) {
                                            int step;
                                            // Half the remaining distance to 48 per frame, that is
                                            // (48 - x)·64 >> 7. The intro ends when that step
                                            // rounds to 0.
                                            if ((step = 48 - scoreSlideX << 6 >> 7) == 0) {
                                                scoreSlideX = 48;
                                                scoreSlideDone = true;
                                                break;
                                            }
                                            scoreSlideX += step;
                                            break;
                                        }
                                        // scoreDropVelocity is a velocity with 7 fractional bits, and
                                        // gravity adds 900 to it every frame.
                                        scoreDropY += scoreDropVelocity >> 7;
                                        scoreDropVelocity += 900;
                                        if (scoreDropY >= 52) {
                                            if (!pointAdded) {
                                                int side = servingSide;
                                                teamPoints[side]++;
                                                // When both sides have reached pointsToWinSet - 1, the
                                                // threshold rises, up to setPointCapOrStatGain.
                                                if (teamPoints[0] == pointsToWinSet - 1 && teamPoints[1] == pointsToWinSet - 1 && pointsToWinSet < setPointCapOrStatGain) {
                                                    pendingBanner = 5;
                                                    pointsToWinSet++;
                                                }
                                                if (teamPoints[side] == pointsToWinSet) {
                                                    setsWon[side]++;
                                                    teamPoints[0] = 0;
                                                    teamPoints[1] = 0;
                                                    startCaptionSlide(2);
                                                    // After the third climb, the thresholds drop from 7
                                                    // and 10 to 5 and 7.
                                                    if (++setNumber > 2) {
                                                        pointsToWinSet = 5;
                                                        setPointCapOrStatGain = 7;
                                                    } else {
                                                        pointsToWinSet = 7;
                                                        setPointCapOrStatGain = 10;
                                                    }
                                                    if (setsWon[side] != 2) {
                                                        stopLoop();
                                                    }
                                                } else if (teamPoints[side] + 1 == pointsToWinSet) {
                                                    if (setsWon[side] == 1) {
                                                        pendingBanner = 4;
                                                    } else {
                                                        pendingBanner = 3;
                                                    }
                                                }
                                                hudStripDirty = true;
                                            }
                                            pointAdded = true;
                                            scoreDropY = 52;
                                            // On impact the velocity reverses and keeps 30/128 of
                                            // its size, for example 12800 becomes -3000. Below
                                            // 512, which is 4 pixels per frame, it is zeroed so
                                            // the bounce settles.
                                            if (Math.abs(scoreDropVelocity = -(scoreDropVelocity * 30 >> 7)) < 512) {
                                                scoreDropVelocity = 0;
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (rallyEndAnimation.finished) {
                                            if (autoReplayEnabled) {
                                                pendingState = 3;
                                            } else {
                                                pendingState = 0;
                                            }
                                            // lastLoadStep is reused here as a 30-frame countdown
                                            // before pendingState takes effect.
                                            lastLoadStep = 30;
                                            setMatchPhase(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if ((!rallyEndAnimation.finished && bannerQueue[0] == 12 || bannerSlideStep >= 0) && bannerQueue[0] != -1) {
                                    if (bannerSlideStep == 16 || rallyEndAnimation.finished && bannerQueue[0] == 12) {
                                        advanceBannerQueue();
                                    }
                                    if (bannerPauseTimer > 0) {
                                        bannerPauseTimer--;
                                    } else if (++bannerSlideStep == 7 && bannerPauseTimer == 0) {
                                        bannerPauseTimer = 5;
                                    }
                                }
                                updateCamera();
                                if (captionSlideActive) {
                                    if (captionSlideX != 88) {
                                        int previous = captionSlideX;
                                        if (captionSlideHoldFrames == 0) {
                                            // The value eases toward 88 by half the gap per frame,
                                            // then snaps to 88 once the step rounds to 0.
                                            captionSlideX += 88 - captionSlideX << 6 >> 7;
                                        } else {
                                            // When leaving, the distance from 88 doubles, then the
                                            // half step is shifted back up, so the exit speeds up
                                            // until the value passes 226.
                                            captionSlideX += captionSlideX - 88 << 6 >> 7 << 1;
                                        }
                                        if (previous == captionSlideX && captionSlideHoldFrames == 0) {
                                            captionSlideX = 88;
                                        }
                                        if (captionSlideX > 226) {
                                            captionSlideActive = false;
                                        }
                                    } else if (++captionSlideHoldFrames == 6) {
                                        captionSlideX += 3;
                                    }
                                }
                                if (lastLoadStep > 0 && --lastLoadStep == 0) {
                                    setMatchPhase(pendingState);
                                }
                                if (!sceneFrozen) {
                                    ball.updateAppearance();
                                }
                                if (screenPhase != 0 && !sceneFrozen) {
                                    ball.applyRallyRules();
                                }
                                updateSparks();
                                if (matchSubtitleTicksLeft > 0) {
                                    matchSubtitleTicksLeft--;
                                }
                                if (slowMotionTimer > 0 && --slowMotionTimer == 0) {
                                    // When slow motion ends, the frame budget returns to 83 ms.
                                    frameMillis = 83;
                                }
                                if (screenPhase == 5) {
                                    if (bannerQueueDrained) {
                                        if (gameMode == 1) {
                                            setMatchPhase(8);
                                            break;
                                        }
                                        if (gameMode == 0) {
                                            setMatchPhase(6);
                                        }
                                    }
                                    break;
                                }
                                if (screenPhase != 7 && screenPhase != 8) {
                                    break;
                                }
                                updateMatchIntroOutro();
                                break;
                        }
                        if (((keysPressedMask & 0x8000) != 0 || (keysPressedMask & 0x4020) != 0 && screenPhase == 6) && gameMode != 3) {
                            if (screenPhase == 6) {
                                if (gameMode == 1) {
                                    tutorialPanelImage = null;
                                    changeStateAfterLoading(21);
                                } else if (gameMode == 0) {
                                    startMatch();
                                }
                            } else {
                                frameMillis = 83;
                                changeState(45);
                            }
                        }
                        if ((keysPressedMask & 0x10000) != 0 && gameMode != 3 && screenPhase == 6 && gameMode == 0) {
                            changeStateAfterLoading(8);
                        }
                        break;
                    case 13: {
                        // With options already chosen, all stages up to 4 are open outside mode 1.
                        // Otherwise only stages up to highestUnlockedDrill are open.
                        int maxStage = careerCompleted && gameMode != 1 ? 4 : highestUnlockedDrill;
                        // During cutscene steps 12 and 13 in mode 1, input only advances the
                        // tutorial.
                        if (gameMode == 1 && (tutorialStep == 12 || tutorialStep == 13)) {
                            if ((keysPressedMask & 0xc020) != 0) {
                                tutorialStep++;
                                needsRedraw = true;
                                if (tutorialStep > 13) {
                                    setSoftKeyLabels(98, 99);
                                }
                            }
                            break;
                        }
                        if ((keysPressedMask & 0x10000) != 0) {
                            if (gameMode == 1) {
                                changeState(21);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if ((keysPressedMask & 0xc020) != 0) {
                            // Locked stages cannot be entered.
                            if (maxStage >= currentDrill) {
                                changeState(49);
                            }
                            break;
                        }
                        if ((keysPressedMask & 0x1010) != 0) {
                            // Stages wrap between 0 and 3. The cursor graphic shows whether the
                            // highlighted stage is open.
                            if (--currentDrill < 0) {
                                currentDrill = 3;
                            }
                            needsRedraw = true;
                            if (currentDrill <= maxStage) {
                                setSoftKeyLabels(98, 99);
                                break;
                            }
                            setSoftKeyLabels(-1, 99);
                            break;
                        }
                        if ((keysPressedMask & 0x2040) != 0) {
                            if (++currentDrill > 3) {
                                currentDrill = 0;
                            }
                            needsRedraw = true;
                            if (currentDrill <= maxStage) {
                                setSoftKeyLabels(98, 99);
                            } else {
                                setSoftKeyLabels(-1, 99);
                            }
                        }
                        break;
                    }
                    case 14:
                        updateDrill();
                        break;
                    case 15:
                        if ((keysPressedMask & 0xc020) != 0) {
                            careerDifficulty = cursorIndex;
                            changeState(16);
                            break;
                        }
                        if ((keysPressedMask & 0x10000) != 0) {
                            if (titleBackground == null) {
                                changeStateAfterLoading(8);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if ((keysPressedMask & 0x404) != 0) {
                            if (--cursorIndex < 0) {
                                cursorIndex = 2;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressedMask & 0x900) != 0) {
                            if (++cursorIndex > 2) {
                                cursorIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 16:
                        if ((keysPressedMask & 0x10000) != 0) {
                            changeState(15);
                        } else if ((keysPressedMask & 0xc020) != 0) {
                            changeState(17);
                            screenPhase = 0;
                            editHairStyle = 0;
                            editHairColor = 0;
                            editOutfitStyle = 0;
                            editOutfitColor = 0;
                            editSkinTone = 0;
                            needsRedraw = true;
                        }
                        // The animation counter on this screen loops every 267 frames.
                        if (frameCounter > 266) {
                            frameCounter = 0;
                        }
                        break;
                    case 17:
                        switch (screenPhase) {
                            case 0:
                                switch (pendingAction) {
                                    case 5:
                                        updateConfirmDialogInput();
                                        break;
                                    default:
                                        updatePlayerEditorInput();
                                        break;
                                }
                                break;
                            case 1:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    resetTextEntry();
                                    screenPhase = 0;
                                    cursorIndex = 0;
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0xc020) != 0) {
                                    // A full pool of 50 points goes straight to the next page.
                                    // Otherwise the default-allocation prompt opens.
                                    if (skillPointsSpent == 50) {
                                        screenPhase = 3;
                                        buildCharacterMessage();
                                    } else {
                                        screenPhase = 2;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0x404) != 0) {
                                    if (--cursorIndex < 0) {
                                        cursorIndex = 3;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0x900) != 0) {
                                    if (++cursorIndex > 3) {
                                        cursorIndex = 0;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                // Held left or right adjusts a stat every second frame.
                                if ((keysHeldMask & 0x1010) == 0 && (keysHeldMask & 0x2040) == 0 || frameCounter % 2 != 0) {
                                    break;
                                }
                                switch (cursorIndex) {
                                    case 0:
                                        // Each of the four stats moves in steps of 5 between 0 and
                                        // 35. Increases also need the total to be below 50.
                                        if ((keysHeldMask & 0x1010) != 0 && attackStat > 0) {
                                            attackStat -= 5;
                                            break;
                                        }
                                        if ((keysHeldMask & 0x2040) != 0 && skillPointsSpent < 50 && attackStat < 35) {
                                            attackStat += 5;
                                        }
                                        break;
                                    case 1:
                                        if ((keysHeldMask & 0x1010) != 0 && agilityLevel > 0) {
                                            agilityLevel -= 5;
                                            break;
                                        }
                                        if ((keysHeldMask & 0x2040) != 0 && skillPointsSpent < 50 && agilityLevel < 35) {
                                            agilityLevel += 5;
                                        }
                                        break;
                                    case 2:
                                        if ((keysHeldMask & 0x1010) != 0 && defenceStat > 0) {
                                            defenceStat -= 5;
                                            break;
                                        }
                                        if ((keysHeldMask & 0x2040) != 0 && skillPointsSpent < 50 && defenceStat < 35) {
                                            defenceStat += 5;
                                        }
                                        break;
                                    case 3:
                                        if ((keysHeldMask & 0x1010) != 0 && techniqueStat > 0) {
                                            techniqueStat -= 5;
                                            break;
                                        }
                                        if ((keysHeldMask & 0x2040) != 0 && skillPointsSpent < 50 && techniqueStat < 35) {
                                            techniqueStat += 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The total is recomputed from the four stats after each
                                // adjustment.
                                skillPointsSpent = attackStat + agilityLevel + defenceStat + techniqueStat;
                                needsRedraw = true;
                                break;
                            case 2:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    screenPhase = 1;
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0xc020) != 0) {
                                    // The default allocation 15 + 10 + 10 + 15 uses the full pool
                                    // of 50.
                                    skillPointsSpent = 50;
                                    attackStat = 15;
                                    agilityLevel = 10;
                                    defenceStat = 10;
                                    techniqueStat = 15;
                                    setSoftKeyLabels(95, 99);
                                    screenPhase = 3;
                                    buildCharacterMessage();
                                    needsRedraw = true;
                                }
                                break;
                            case 3:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    if (!careerCompleted) {
                                        screenPhase = 1;
                                        cursorIndex = 0;
                                    } else {
                                        changeState(8);
                                    }
                                    needsRedraw = true;
                                    subtitleText = null;
                                    break;
                                }
                                if ((keysPressedMask & 0xc020) != 0) {
                                    cursorIndex = 0;
                                    screenPhase = 4;
                                    needsRedraw = true;
                                    subtitleText = null;
                                    setSoftKeyLabels(98, 99);
                                }
                                break;
                            case 4:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    screenPhase = 3;
                                    buildCharacterMessage();
                                    setSoftKeyLabels(95, 99);
                                } else {
                                    if ((keysPressedMask & 0xc020) != 0) {
                                        resetCareerProgress();
                                        if (!careerCompleted) {
                                            changeStateAfterLoading(11);
                                        } else {
                                            changeStateAfterLoading(21);
                                        }
                                        partnerCharacter = cursorIndex;
                                        syncRecordStore(true);
                                        cursorIndex = 0;
                                        break;
                                    }
                                    if ((keysPressedMask & 0x1010) != 0) {
                                        if (--cursorIndex < 0) {
                                            // The character cursor covers 4 entries, or 8 once
                                            // options are selected or allUnlockedByCheat is set.
                                            cursorIndex = careerCompleted ? 7 : 3;
                                            if (allUnlockedByCheat) {
                                                cursorIndex = 7;
                                            }
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressedMask & 0x2040) == 0) {
                                        break;
                                    }
                                    cursorIndex++;
                                    if (allUnlockedByCheat) {
                                        if (cursorIndex > 7) {
                                            cursorIndex = 0;
                                        }
                                    } else {
                                        int lastIndex = careerCompleted ? 7 : 3;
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
                        updateCharacterSelect();
                        break;
                    case 19:
                        if ((keysPressedMask & 0xc020) != 0) {
                            if (cursorIndex == 0) {
                                portraitBodySprite = loadSprite("/d2", true, 17, false);
                                portraitHairSprite = loadSprite(null, false, 18, false);
                                portraitOutfitSprite = loadSprite(null, false, 19, true);
                                changeState(15);
                                break;
                            }
                            changeStateAfterLoading(8);
                            break;
                        }
                        if ((keysPressedMask & 0x404) != 0) {
                            if (--cursorIndex < 0) {
                                cursorIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressedMask & 0x900) != 0) {
                            if (++cursorIndex > 1) {
                                cursorIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 21:
                        hubEntryOrTip = 0;
                        homeMenuOpen = false;
                        homeMenuEntry = 0;
                        // The beach is done once progress reaches the target stored in the
                        // second entry of the slot's careerStops pair.
                        beachMatchesDone = beachMatchesPlayed >= careerStops[(careerStopIndex << 1) + 1];
                        if (tutorialStep > 16 && beachMatchesPlayed >= careerStops[(careerStopIndex << 1) + 1]) {
                            travelAvailable = true;
                        } else {
                            travelAvailable = false;
                        }
                        changeState(22);
                        break;
                    case 22: {
                        boolean active = false;
                        // Cutscene steps 11 to 31 are tutorial hints. While a hint is active, Fire
                        // only advances the step and normal menu input is ignored.
                        if (tutorialStep <= 31 && careerMatchIndex > 0) {
                            active = true;
                            switch (tutorialStep - 11) {
                                case 0:
                                    messageTextIndex = 97;
                                    hubEntryOrTip = 3;
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    active = false;
                                    break;
                                case 4:
                                    messageTextIndex = 83;
                                    setSoftKeyLabels(76, -1);
                                    break;
                                case 5:
                                    homeMenuEntry = 0;
                                    enteringFromHub = true;
                                    homeMenuOpen = true;
                                    hubEntryOrTip = 0;
                                    messageTextIndex = 85;
                                    break;
                                case 6:
                                    changeState(23);
                                    tutorialStep++;
                                    break;
                                case 7:
                                    travelAvailable = true;
                                    homeMenuOpen = false;
                                    messageTextIndex = 88;
                                    setSoftKeyLabels(76, -1);
                                    break;
                                case 8:
                                    changeState(25);
                                    tutorialStep++;
                                    break;
                                case 9:
                                case 12:
                                case 14:
                                case 16:
                                case 19:
                                    active = false;
                                    break;
                                case 10:
                                    messageTextIndex = 89;
                                    break;
                                case 11:
                                    messageTextIndex = 90;
                                    break;
                                case 13:
                                    messageTextIndex = 84;
                                    break;
                                case 15:
                                    hubEntryOrTip = 1;
                                    messageTextIndex = 91;
                                    break;
                                case 17:
                                    messageTextIndex = 86;
                                    break;
                                case 18:
                                    messageTextIndex = 87;
                                    break;
                                case 20:
                                    messageTextIndex = 94;
                                    break;
                                default:
                                    break;
                            }
                            if ((keysPressedMask & 0x4020) != 0 && active) {
                                tutorialStep++;
                            }
                        }
                        if (!active) {
                            messageTextIndex = 0;
                        }
                        if ((keysPressedMask & 0x8000) != 0) {
                            changeState(45);
                        }
                        // Menu input is accepted only after hubOpeningTimer has counted down to 0.
                        if (!active && hubOpeningTimer == 0) {
                            if ((keysPressedMask & 0x4020) != 0) {
                                switch (hubEntryOrTip) {
                                    case 0:
                                        if (homeMenuOpen) {
                                            if (homeMenuEntry == 1) {
                                                pendingAction = 0;
                                            }
                                            enteringFromHub = true;
                                            changeState(23);
                                            break;
                                        }
                                        setSoftKeyLabels(76, 99);
                                        homeMenuOpen = true;
                                        homeMenuEntry = 0;
                                        break;
                                    case 1:
                                        enteringFromHub = true;
                                        changeState(26);
                                        break;
                                    case 2:
                                        if (!beachMatchesDone) {
                                            changeStateAfterLoading(11);
                                            cursorIndex = 0;
                                        }
                                        break;
                                    case 3:
                                        changeState(13);
                                        unseenDrillUnlock = false;
                                        syncRecordStore(true);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((keysPressedMask & 0x10000) != 0) {
                                if (!homeMenuOpen && travelAvailable) {
                                    changeState(25);
                                } else if (homeMenuOpen) {
                                    setSoftKeyLabels(76, -1);
                                    homeMenuOpen = false;
                                }
                                needsRedraw = true;
                            } else if (!homeMenuOpen) {
                                // Up or right moves forward; down or left moves backward. The menu
                                // wraps over 4 entries.
                                if ((keysPressedMask & 0x404) == 0 && (keysPressedMask & 0x2040) == 0) {
                                    if ((keysPressedMask & 0x1010) != 0 || (keysPressedMask & 0x900) != 0) {
                                        if (--hubEntryOrTip < 0) {
                                            hubEntryOrTip = 3;
                                        }
                                        needsRedraw = true;
                                    }
                                } else {
                                    if (++hubEntryOrTip > 3) {
                                        hubEntryOrTip = 0;
                                    }
                                    needsRedraw = true;
                                }
                            } else {
                                switch (hubEntryOrTip) {
                                    case 0:
                                        if ((keysPressedMask & 0x1010) != 0) {
                                            // The submenu for entry 0 cycles through 5 entries, 0
                                            // to 4.
                                            if (--homeMenuEntry < 0) {
                                                homeMenuEntry = 4;
                                            }
                                        } else if ((keysPressedMask & 0x2040) != 0 && ++homeMenuEntry > 4) {
                                            homeMenuEntry = 0;
                                        }
                                        needsRedraw = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (hubOpeningTimer > 0) {
                            hubOpeningTimer--;
                        }
                        break;
                    }
                    case 23:
                        switch (homeMenuEntry) {
                            case 0:
                                if ((keysPressedMask & 0xc020) != 0) {
                                    // Confirming copies the chosen slots into the equipped items.
                                    equippedFirstItem = pickedFirstItem;
                                    equippedSecondItem = pickedSecondItem;
                                    equippedThirdItem = pickedThirdItem;
                                    syncRecordStore(true);
                                    changeState(22);
                                    break;
                                }
                                if ((keysPressedMask & 0x404) != 0) {
                                    if (--cursorIndex < 0) {
                                        cursorIndex = 2;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0x900) != 0) {
                                    if (++cursorIndex > 2) {
                                        cursorIndex = 0;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if ((keysPressedMask & 0x1010) == 0 && (keysPressedMask & 0x2040) == 0) {
                                    break;
                                }
                                switch (cursorIndex) {
                                    case 0:
                                        if ((keysPressedMask & 0x1010) != 0) {
                                            // The weapon slot cycles through none (-1), 0 and 3,
                                            // skipping pages that are not enabled.
                                            if (pickedFirstItem == -1 && ownedEquipment[3]) {
                                                pickedFirstItem = 3;
                                                break;
                                            }
                                            if (pickedFirstItem == -1 && ownedEquipment[0]) {
                                                pickedFirstItem = 0;
                                                break;
                                            }
                                            if (pickedFirstItem == 3 && ownedEquipment[0]) {
                                                pickedFirstItem = 0;
                                                break;
                                            }
                                            pickedFirstItem = -1;
                                            break;
                                        }
                                        if ((keysPressedMask & 0x2040) != 0) {
                                            if (pickedFirstItem == -1 && ownedEquipment[0]) {
                                                pickedFirstItem = 0;
                                            } else if (pickedFirstItem == -1 && ownedEquipment[3]) {
                                                pickedFirstItem = 3;
                                            } else if (pickedFirstItem == 0 && ownedEquipment[3]) {
                                                pickedFirstItem = 3;
                                            } else {
                                                pickedFirstItem = -1;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (pickedSecondItem == -1 && ownedEquipment[2]) {
                                            pickedSecondItem = 2;
                                            break;
                                        }
                                        pickedSecondItem = -1;
                                        break;
                                    case 2:
                                        if (pickedThirdItem == -1 && ownedEquipment[1]) {
                                            pickedThirdItem = 1;
                                            break;
                                        }
                                        pickedThirdItem = -1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (pendingAction) {
                                    case 0:
                                        updateAlbumChooserInput();
                                        break;
                                    case 1:
                                        updateAlbumProfileInput();
                                        break;
                                    case 2:
                                        updateAlbumPhotoInput();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                updatePlayerEditorInput();
                                break;
                            case 3:
                                // The curtain grows 10 px per frame for 40 frames, capped at 104,
                                // then shrinks. When it is closed, energy gains 25 (capped at 100)
                                // once, guarded by confidenceBonusTaken.
                                if (++restTimer > 40) {
                                    curtainHeight -= 10;
                                } else {
                                    curtainHeight += 10;
                                }
                                if (curtainHeight <= 0) {
                                    if (!confidenceBonusTaken) {
                                        if ((confidenceLevel += 25) > 100) {
                                            confidenceLevel = 100;
                                        }
                                        confidenceBonusTaken = true;
                                        syncRecordStore(true);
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
                        if ((keysPressedMask & 0x10000) != 0 && homeMenuEntry != 3 && pendingAction == 0) {
                            if (homeMenuEntry == 1) {
                                unseenCharacterUnlock = false;
                                syncRecordStore(true);
                            }
                            changeState(22);
                            needsRedraw = true;
                            break;
                        }
                        // Back from a sub-page returns to the page list with the cursor on that
                        // page.
                        if ((keysPressedMask & 0x10000) != 0 && pendingAction > 0) {
                            int previousAction = pendingAction;
                            pendingAction = 0;
                            changeState(23);
                            cursorIndex = previousAction;
                        }
                        break;
                    case 24:
                        if ((keysPressedMask & 0xc020) != 0) {
                            subtitleText = null;
                            messageTextIndex = 0;
                            switch (eventType) {
                                case 7:
                                    careerCompleted = true;
                                    unseenCharacterUnlock = false;
                                    careerEndPending = false;
                                    careerMatchIndex = -1;
                                    syncRecordStore(true);
                                    if (AppConfig.packLoaded) {
                                        changeState(46);
                                        break;
                                    }
                                    // This check is always true here because eventType is 7 in
                                    // this case.
                                    if (eventType == 7) {
                                        changeStateAfterLoading(19);
                                        break;
                                    }
                                    changeStateAfterLoading(8);
                                    break;
                                default:
                                    changeState(21);
                                    break;
                            }
                        }
                        if (frameCounter > 150) {
                            frameCounter = 0;
                        }
                        break;
                    case 25:
                        if ((keysPressedMask & 0xc020) != 0) {
                            changeStateAfterLoading(44);
                            stopTrack();
                            stopLoop();
                            break;
                        }
                        if ((keysPressedMask & 0x10000) != 0) {
                            changeState(22);
                        }
                        break;
                    case 26:
                        updateStoreInput();
                        break;
                    case 28:
                        switch (pendingAction) {
                            case 39:
                                updateHelpInput();
                                break;
                            case 40:
                                updateConfirmDialogInput();
                                break;
                            default:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    if (!resetNoticeShown) {
                                        changeState(8);
                                        break;
                                    }
                                    setSoftKeyLabels(98, 99);
                                    resetNoticeShown = false;
                                } else {
                                    if (resetNoticeShown) {
                                        break;
                                    }
                                    if ((keysPressedMask & 0xc020) != 0 || (keysPressedMask & 0x1010) != 0 || (keysPressedMask & 0x2040) != 0) {
                                        if (cursorIndex == 0) {
                                            if (soundEnabled = !soundEnabled) {
                                                playTrack(14);
                                            } else {
                                                stopTrack();
                                                stopLoop();
                                            }
                                            syncRecordStore(true);
                                        } else if (cursorIndex == 1) {
                                            if (vibrationEnabled = !vibrationEnabled) {
                                                Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                            }
                                            syncRecordStore(true);
                                        } else if (cursorIndex == 2) {
                                            autoReplayEnabled = !autoReplayEnabled;
                                            syncRecordStore(true);
                                        } else if (cursorIndex == 3 && (keysPressedMask & 0xc020) != 0) {
                                            cursorIndex = 0;
                                            setSoftKeyLabels(-1, 99);
                                            pendingAction = 39;
                                            syncRecordStore(true);
                                        } else if (cursorIndex == 4 && (keysPressedMask & 0xc020) != 0) {
                                            optionIndex = 1;
                                            pendingAction = 40;
                                            syncRecordStore(true);
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressedMask & 0x404) != 0) {
                                        if (--cursorIndex < 0) {
                                            cursorIndex = 4;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressedMask & 0x900) == 0) {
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
                                updateAlbumChooserInput();
                                break;
                            case 1:
                                updateAlbumProfileInput();
                                break;
                            case 2:
                                updateAlbumPhotoInput();
                                break;
                            default:
                                break;
                        }
                        if ((keysPressedMask & 0x10000) != 0) {
                            if (pendingAction == 0) {
                                changeStateAfterLoading(8);
                                break;
                            }
                            int previousAction = pendingAction;
                            pendingAction = 0;
                            changeState(36);
                            cursorIndex = previousAction;
                        }
                        break;
                    case 37:
                        if ((keysPressedMask & 0x10000) != 0) {
                            changeState(8);
                        }
                        if (frameCounter > 550) {
                            frameCounter = 0;
                        }
                        break;
                    case 44:
                        if (mapMoving) {
                            if (mapMarkerX != mapMarkerTargetX) {
                                mapMarkerX += mapMarkerStepX;
                            }
                            if (mapMarkerY != mapMarkerTargetY) {
                                mapMarkerY += mapMarkerStepY;
                            }
                            if (mapMarkerX < 0) {
                                // The angle wraps at 46848, which is 366 pixels in fixed point
                                // with 7 fractional bits.
                                mapMarkerX += 46848;
                            } else if (mapMarkerX > 46848) {
                                mapMarkerX -= 46848;
                            }
                            // When rotation time is up, the view snaps to its targets, absorbing
                            // any rounding left by the per-frame steps.
                            if (mapArrivalFrame == frameCounter) {
                                mapMarkerX = mapMarkerTargetX;
                                mapMarkerY = mapMarkerTargetY;
                                mapMoving = false;
                            }
                            mapScrollX = 88 - (mapMarkerX >> 7);
                            break;
                        }
                        if (gameMode == 1) {
                            if (frameCounter == 15) {
                                // careerStops stores pairs per slot. This reads the first entry of
                                // the next slot's pair.
                                mapTargetBeach = careerStops[careerStopIndex + 1 << 1];
                                startMapTravel();
                                break;
                            }
                            // On arrival at the next level, progress resets, the slot advances and
                            // the finished level is unlocked.
                            if (lastLoadStep == frameCounter && mapTargetBeach == careerStops[careerStopIndex + 1 << 1]) {
                                beachMatchesPlayed = 0;
                                careerStopIndex++;
                                beachUnlocked[beachIndex] = true;
                                beachIndex = careerStops[careerStopIndex << 1];
                                confidenceBonusTaken = false;
                                dialogOpen2 = false;
                                if (tutorialStep == 27 || tutorialStep == 20) {
                                    tutorialStep++;
                                }
                                syncRecordStore(true);
                                changeStateAfterLoading(21);
                            }
                            break;
                        }
                        if (gameMode == 0) {
                            if ((keysPressedMask & 0x10000) != 0) {
                                changeStateAfterLoading(18);
                            } else if ((keysPressedMask & 0x1010) != 0) {
                                // The map cursor wraps over 5 levels, 0 to 4.
                                if (--mapTargetBeach < 0) {
                                    mapTargetBeach = 4;
                                }
                                startMapTravel();
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++mapTargetBeach > 4) {
                                    mapTargetBeach = 0;
                                }
                                startMapTravel();
                            } else if ((keysPressedMask & 0xc020) != 0 && beachUnlocked[mapTargetBeach]) {
                                beachIndex = mapTargetBeach;
                                gameMode = 0;
                                changeStateAfterLoading(11);
                            }
                        }
                        break;
                    case 45:
                        switch (pendingAction) {
                            case 39:
                                updateHelpInput();
                                break;
                            case 41:
                            case 42:
                            case 47:
                            case 50:
                                updateConfirmDialogInput();
                                break;
                            default:
                                if ((keysPressedMask & 0x10000) != 0) {
                                    if (pausedScreen == 22) {
                                        changeState(pausedScreen);
                                    } else if (resumesMatchOrDance && !danceRoundCutShort) {
                                        resumeFromPause();
                                        setSoftKeyLabels(76, -1);
                                    } else if (resumesMatchOrDance && danceRoundCutShort) {
                                        actors[0].setAnimation(17, 0);
                                        actors[1].setAnimation(17, 0);
                                        drillPhase = 6;
                                        screenState = pausedScreen;
                                    } else {
                                        screenState = pausedScreen;
                                        setSoftKeyLabels(76, -1);
                                    }
                                    frameCounterPaused = false;
                                    replayFrameHeld = false;
                                    break;
                                }
                                if ((keysPressedMask & 0xc020) != 0) {
                                    if (cursorIndex == 0) {
                                        frameCounterPaused = false;
                                        replayFrameHeld = false;
                                        if (pausedScreen == 22) {
                                            changeState(pausedScreen);
                                        } else if (resumesMatchOrDance && !danceRoundCutShort) {
                                            resumeFromPause();
                                            setSoftKeyLabels(76, -1);
                                        } else if (resumesMatchOrDance && danceRoundCutShort) {
                                            actors[0].setAnimation(17, 0);
                                            actors[1].setAnimation(17, 0);
                                            drillPhase = 6;
                                            screenState = pausedScreen;
                                        } else {
                                            screenState = pausedScreen;
                                            setSoftKeyLabels(76, -1);
                                        }
                                    } else if (cursorIndex == 1) {
                                        if (soundEnabled = !soundEnabled) {
                                            playTrack(14);
                                        }
                                    } else if (cursorIndex == 2) {
                                        if (vibrationEnabled = !vibrationEnabled) {
                                            Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                        }
                                    } else if (cursorIndex == 3) {
                                        autoReplayEnabled = !autoReplayEnabled;
                                    } else if (cursorIndex == 4) {
                                        cursorIndex = 0;
                                        setSoftKeyLabels(-1, 99);
                                        pendingAction = 39;
                                    } else if (cursorIndex == 5) {
                                        if (pausedScreen == 14) {
                                            pendingAction = 47;
                                            setSoftKeyLabels(98, 99);
                                            optionIndex = 1;
                                        } else if (pausedScreen == 11) {
                                            pendingAction = 50;
                                            setSoftKeyLabels(98, 99);
                                            optionIndex = 1;
                                        }
                                    } else if (cursorIndex == 6) {
                                        optionIndex = 1;
                                        setSoftKeyLabels(98, 99);
                                        pendingAction = 41;
                                    } else if (cursorIndex == 7) {
                                        optionIndex = 1;
                                        setSoftKeyLabels(98, 99);
                                        pendingAction = 42;
                                    }
                                    needsRedraw = true;
                                    syncRecordStore(true);
                                    break;
                                }
                                if ((keysPressedMask & 0x1010) == 0 && (keysPressedMask & 0x2040) == 0) {
                                    if ((keysPressedMask & 0x404) != 0) {
                                        // The pause menu has entries 0 to 7. Entry 5 is skipped
                                        // when opened from screen 22.
                                        if (--cursorIndex == 5 && pausedScreen == 22) {
                                            cursorIndex--;
                                        }
                                        if (cursorIndex < 0) {
                                            cursorIndex = 7;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keysPressedMask & 0x900) != 0) {
                                        if (++cursorIndex == 5 && pausedScreen == 22) {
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
                                    if (soundEnabled = !soundEnabled) {
                                        playTrack(14);
                                    }
                                } else if (cursorIndex == 2) {
                                    if (vibrationEnabled = !vibrationEnabled) {
                                        Display.getDisplay(GloftBVB.midlet).vibrate(300);
                                    }
                                } else if (cursorIndex == 3) {
                                    autoReplayEnabled = !autoReplayEnabled;
                                }
                                needsRedraw = true;
                                syncRecordStore(true);
                                break;
                        }
                        break;
                    case 46: {
                        int igpKey = 0;
                        // Keys are mapped to the promotion screen's codes. Digits '0' to '9'
                        // become 1 to 10 through lastKeyCode - 48 + 1.
                        if ((keysPressedMask & 0xc000) != 0) {
                            igpKey = 25;
                        } else if ((keysPressedMask & 0x10000) != 0) {
                            igpKey = 26;
                        } else if ((keysPressedMask & 0x400) != 0) {
                            igpKey = 21;
                        } else if ((keysPressedMask & 0x800) != 0) {
                            igpKey = 32;
                        } else if ((keysPressedMask & 0x1000) != 0) {
                            igpKey = 23;
                        } else if ((keysPressedMask & 0x2000) != 0) {
                            igpKey = 24;
                        } else if (lastKeyCode == 11) {
                            igpKey = 11;
                        } else if ((keysPressedMask & 0x3ff) != 0) {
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
                                            for (int page = 0; page < AppConfig.entryCount; page++) {
                                                if (AppConfig.entryIds[page] == pageId) {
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
                                                (AppConfig.listIcons = new Image[3][])[0] = new Image[4];
                                                AppConfig.listIcons[1] = new Image[4];
                                                AppConfig.listIcons[2] = new Image[2];
                                                break igpSwitch;
                                            case 1:
                                                AppConfig.openPack("/dataIGP", true);
                                                break igpSwitch;
                                            case 2: {
                                                byte[] entry;
                                                AppConfig.readUnsignedShort(entry = AppConfig.readPackEntry(0, false));
                                                int textLength;
                                                AppConfig.textData = new byte[textLength = AppConfig.readUnsignedShort(entry)];
                                                System.arraycopy(entry, AppConfig.readPos, AppConfig.textData, 0, textLength);
                                                AppConfig.readPos += textLength;
                                                AppConfig.readUnsignedShort(entry);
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
                                                int pngLength = AppConfig.readUnsignedShort(entry = AppConfig.readPackEntry(1, false));
                                                AppConfig.readPos = 0;
                                                AppConfig.fontImages[0] = AppConfig.readImage(entry);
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
                                                png[chunkStart + 4 + chunkLength] = (byte) ((checksum & ~0xffffffL) >> 24);
                                                png[chunkStart + 4 + chunkLength + 1] = (byte) ((checksum & 0xff0000L)
                                                        >> 16);
                                                png[chunkStart + 4 + chunkLength + 2] = (byte) ((checksum & 0xff00L) >> 8);
                                                png[chunkStart + 4 + chunkLength + 3] = (byte) (checksum & 0xffL);
                                                System.gc();
                                                AppConfig.fontImages[1] = Image.createImage(png, 2, pngLength);
                                                // Each glyph record is 5 bytes: a character code
                                                // followed by 4 metric bytes.
                                                int glyphCount = AppConfig.readUnsignedShort(entry) / 5;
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
                                            AppConfig.listIcons[arrowSet][arrowCount] = AppConfig.readImage(entry);
                                        }
                                        // Every arrow set except the one from step 10 ends with a
                                        // shared common image.
                                        if (step != 10) {
                                            AppConfig.listIcons[arrowSet][arrowCount] = AppConfig.commonImages[7];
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
                                                if (AppConfig.entryCount > 1) {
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
                                                            AppConfig.currentPage = AppConfig.entryCount - 1;
                                                            // Wrapping backward skips a final page whose id is
                                                            // 8.
                                                            if (AppConfig.entryIds[AppConfig.currentPage] == 8) {
                                                                AppConfig.currentPage = AppConfig.entryCount - 2;
                                                            }
                                                        }
                                                    }
                                                    AppConfig.pageChanged = true;
                                                    break;
                                                }
                                                break igpSwitch;
                                            case 6:
                                            case 25: {
                                                String url = AppConfig.entryUrls[AppConfig.pageType];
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
                                                            url = new StringBuffer().append(AppConfig.entryUrls[7])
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
                                        if (AppConfig.entryCount > 1) {
                                            if (!AppConfig.pageChanged) {
                                                if (AppConfig.giftMode) {
                                                    break;
                                                }
                                                if (AppConfig.pageType == 7) {
                                                    AppConfig.currentPage++;
                                                }
                                                // Moving forward wraps from the last page to 0. Page
                                                // type 7 advances one extra page.
                                                if (AppConfig.currentPage++ == AppConfig.entryCount - 1) {
                                                    AppConfig.currentPage = 0;
                                                }
                                            }
                                            AppConfig.listScroll = 0;
                                            AppConfig.listIndex = 0;
                                            AppConfig.igpRefresh();
                                        }
                                        break;
                                    case 3:
                                        AppConfig.closeIgp();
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
                                changeStateAfterLoading(8);
                                break;
                            }
                            changeStateAfterLoading(19);
                        }
                        break;
                    }
                    case 48:
                        if ((keysPressedMask & 0xc020) != 0) {
                            soundEnabled = optionIndex == 0;
                            changeStateAfterLoading(14);
                            break;
                        }
                        if ((keysPressedMask & 0x404) != 0) {
                            if (--optionIndex < 0) {
                                optionIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressedMask & 0x900) != 0) {
                            if (++optionIndex > 1) {
                                optionIndex = 0;
                            }
                            needsRedraw = true;
                        }
                        break;
                    case 49: {
                        int maxStage = careerCompleted && gameMode != 1 ? 4 : highestUnlockedDrill;
                        if ((keysPressedMask & 0x10000) != 0) {
                            changeState(13);
                        } else if ((keysPressedMask & 0xc020) != 0 && maxStage >= currentDrill) {
                            if (currentDrill == 1 && !soundEnabled) {
                                changeState(48);
                            } else {
                                changeStateAfterLoading(14);
                            }
                            if (gameMode == 1 && tutorialStep == 14) {
                                tutorialStep++;
                            }
                            unseenDrillDifficulties[currentDrill * 3 + difficulty] = false;
                            syncRecordStore(true);
                        }
                        int maxDifficulty = careerCompleted && gameMode != 1 ? 2 : highestUnlockedDifficulty[currentDrill];
                        if ((keysPressedMask & 0x404) != 0) {
                            if (--difficulty < 0) {
                                difficulty = maxDifficulty;
                            }
                            needsRedraw = true;
                            break;
                        }
                        if ((keysPressedMask & 0x900) != 0) {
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
                if (!frameCounterPaused) {
                    frameCounter++;
                }
                // the last digits typed are kept one per nibble to recognize cheat codes
                boolean keyDown = false;
                if ((keysPressedMask & 2) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 1;
                } else if ((keysPressedMask & 4) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 2;
                } else if ((keysPressedMask & 8) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 3;
                } else if ((keysPressedMask & 0x10) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 4;
                } else if ((keysPressedMask & 0x20) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 5;
                } else if ((keysPressedMask & 0x40) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 6;
                } else if ((keysPressedMask & 0x80) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 7;
                } else if ((keysPressedMask & 0x100) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 8;
                } else if ((keysPressedMask & 0x200) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf | 9;
                } else if ((keysPressedMask & 0x80000) != 0) {
                    keyDown = true;
                    inputHistory = (inputHistory <<= 4) & ~0xf;
                }
                if (keyDown) {
                    if ((inputHistory & 0xffffff) == 149348 && screenState == 11 && screenPhase != 5) {
                        setsWon[0] = 2;
                        hudStripDirty = true;
                        setMatchPhase(5);
                    }
                    if ((inputHistory & 0xfffffff) == 9732899 && screenState == 11 && screenPhase != 5) {
                        setsWon[1] = 2;
                        hudStripDirty = true;
                        setMatchPhase(5);
                    }
                    if ((inputHistory & 0xffffff) == 549921) {
                        unlockAll();
                    }
                    if ((inputHistory & 0xffffff) == 280201 && screenState == 11) {
                        lastHitter = 2;
                        teamPoints[0] = pointsToWinSet - 1;
                        hudStripDirty = true;
                        showLandingMarker = false;
                        screenPhase = 1;
                        ball.cheatPosition[0] = (actors[0].sideSign < 0 ? 1 : -1) * ActorSprite.COURT_X / 2;
                        ball.cheatPosition[1] = 768;
                        ball.cheatPosition[2] = 6976;
                        ball.prevX = ball.cheatPosition[0] - 128;
                        ball.setPosition(ball.cheatPosition[0], ball.cheatPosition[1], ball.cheatPosition[2]);
                    }
                    if ((inputHistory & 0xffffff) == 398114 && screenState == 11) {
                        lastHitter = 0;
                        teamPoints[1] = pointsToWinSet - 1;
                        hudStripDirty = true;
                        showLandingMarker = false;
                        screenPhase = 1;
                        ball.cheatPosition[0] = (actors[0].sideSign < 0 ? 1 : -1) * ActorSprite.COURT_X / 2;
                        ball.cheatPosition[1] = 768;
                        ball.cheatPosition[2] = 6976;
                        ball.prevX = ball.cheatPosition[0] - 128;
                        ball.setPosition(ball.cheatPosition[0], ball.cheatPosition[1], ball.cheatPosition[2]);
                    }
                    if ((inputHistory & 0xffffff) == 620098) {
                        playerMoney += 1000;
                    }
                    if ((inputHistory & 0xffffff) == 74889) {
                        playerMoney += 10000;
                    }
                    if (screenState == 8 && (inputHistory & 0xffffff) == 79001) {
                        demoMode = !demoMode;
                    }
                }
                // Edge flags last exactly one frame, and released keys are dropped from keysHeld.
                keysHeldMask &= ~keysReleasedMask;
                keysPressedMask = 0;
                keysReleasedMask = 0;
                keysReleasedWhileHeld = 0;
                repaint();
                serviceRepaints();
                // A pending promotion URL ends the loop so the MIDlet can exit.
                if (AppConfig.pendingUrl != null) {
                    running = false;
                }
                currentMillis = System.currentTimeMillis();
                // Sleeps in 1 ms slices until frameMillis milliseconds have passed since the frame
                // began. A slow frame is not slept at all.
                while (currentMillis - startMillis < frameMillis) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception exception) {
                    }
                    currentMillis = System.currentTimeMillis();
                }
            }
        }
        GloftBVB.midlet.destroyApp(true);
    }



	// Draws the background pixels, or the striped wipe while a transition runs.
	private static void drawCourtOrSpecialWipe() {
		if (!specialWipeActive) {
			screenGraphics.setClip(0, 18, 176, 190);
			// The last argument, 4444, is the DirectGraphics 16-bit ARGB 4444 pixel format. The
			// scan length of 410 must match the row width of matchBackgroundPixels.
			DirectUtils.getDirectGraphics(screenGraphics).drawPixels(matchBackgroundPixels, false, 0, 410, scrollX, scrollY + 18,
					410, 190, 0, 4444);
		} else {
			// The wipe is a small state machine. State 0 clears the screen to white and allocates
			// the stripe colours. State 1 animates the stripes. State 2 clears the screen again
			// and turns the wipe off, which hands drawing back to the background branch.
			switch (wipeStage) {
			case 0:
				wipeColorChanges = 0;
				wipeColorFrames = 0;
				wipeStage = 1;
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, 176, 208);
				wipeStripeColors = new int[52];
				break;

			case 1:
				// New colours are picked only when wipeColorFrames has wrapped to 0, so each set of
				// colours stays on screen for three counted frames.
				if (wipeColorFrames == 0) {
					for (int i = 0; i < 52; i++) {
						int shade = randomRange(0, 100);
						
						// red is at most 160, so only green and blue need clamping. For example,
						// shade 50 gives 110, 250 and 270, and blue is clamped to 255.
						int red = shade + 60;
						int green = shade + 200;
						int blue = shade + 220;
						
						if (green > 255) {
							green = 255;
						}
						if (blue > 255) {
							blue = 255;
						}
						wipeStripeColors[i] = (red << 16) + (green << 8) + blue;
					}

				}
				// 52 bands of 4 pixels cover the full 208-pixel height. For example, row 0 ends at
				// 4 and row 51 ends at 208.
				for (int row = 0; row < 52; row++) {
					int bottom = row + 1 << 2;
					screenGraphics.setColor(wipeStripeColors[row]);
					screenGraphics.fillRect(0, bottom - 4, 176, bottom);
				}

				// While screenState is 45, the timer does not advance, so the wipe holds its
				// current colours until that state ends.
				if (screenState != 45) {
					wipeColorFrames++;
				}
				if (wipeColorFrames == 3) {
					// wipeColorChanges is tested before it is incremented. The wipe therefore leaves for
					// state 2 on the cycle where wipeColorChanges is 7, which is the eighth colour
					// change.
					if (wipeColorChanges > 6) {
						wipeStage = 2;
					}
					wipeColorChanges++;
					wipeColorFrames = 0;
				}
				break;

			case 2:
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, 176, 208);
				specialWipeActive = false;
				wipeColorChanges = 0;
				wipeStage = 0;
				break;

			default:
				break;
			}
		}
	}


	/**
	 * Fills the rectangle one horizontal line at a time. The colour runs from startColor at the
	 * top edge to endColor at the middle row, then back toward startColor at the bottom. For
	 * example, with h = 20 the middle is 10: row 5 is halfway between the two colours, row 10 is
	 * endColor, and row 15 is halfway again.
	 */
	private static void drawGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean border) {

		int rD = startColor >> 16;
		int gD = startColor >> 8 & 0xff;
		int bD = startColor & 0xff;
		int rF = endColor >> 16;
		int gF = endColor >> 8 & 0xff;
		int bF = endColor & 0xff;
		// The size is clipped to the 176x208 screen before the rows are computed, so the colour
		// ramp stretches over the visible height only.
		if (y + h > 208) {
			h = 208 - y;
		}
		if (x + w > 176) {
			w = 176 - x;
		}
		int tR = rF - rD;
		int tG = gF - gD;
		int tB = bF - bD;
		int currentR = rD;
		int currentG = gD;
		int currentB = bD;
		int rC = 0;
		int gC = 0;
		int bC = 0;
		for (int i = 0; i < h; i++) {
			// Calculate the current line's color
			if (i < h / 2) {
				rC = i;
				gC = i;
				bC = i;
			} else if (i == h / 2) {
				currentR = rF;
				currentG = gF;
				currentB = bF;
				rC = 0;
				gC = 0;
				bC = 0;
			} else {
				// In this half the step count is negative, so the colour moves from endColor back
				// toward startColor.
				rC = h / 2 - i;
				gC = h / 2 - i;
				bC = h / 2 - i;
			}
			// When h is below 2, h / 2 is 0. The divisor falls back to 1 so the division cannot
			// throw.
			int red = currentR + tR * rC / (h / 2 <= 0 ? 1 : h / 2);
			int green = currentG + tG * gC / (h / 2 <= 0 ? 1 : h / 2);
			int blue = currentB + tB * bC / (h / 2 <= 0 ? 1 : h / 2);

			if (red < 0) {
				red = 0;
			}
			if (green < 0) {
				green = 0;
			}
			if (blue < 0) {
				blue = 0;
			}
			if (red > 255) {
				red = 255;
			}
			if (green > 255) {
				green = 255;
			}
			if (blue > 255) {
				blue = 255;
			}
			// Set the draw color and draw the line
			g.setColor(red, green, blue);
			// Other drawing code can reuse the first and last row colours as matching light and
			// dark edge colours.
			if (i == 0) {
				borderLight = g.getColor();
			}
			if (i + 1 == h) {
				borderDark = g.getColor();
			}
			g.drawLine(x, y + i, x + w, y + i);
		}
		if (border) {
			g.setColor(0xffffff);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
		}
	}


	/**
	 * Draws a tapered cap upward from the line (x, y)-(x2, y2). Rows 1 and 2 are nearly full
	 * width, and rows 3 to 5 narrow by one pixel per row. lineShape 0 tapers the left end, 1
	 * tapers the right end, and 2 tapers both ends. With outline set, the tapered ends and the top
	 * row are drawn in white.
	 */
	private static void drawLineAbove(int x, int y, int x2, int y2, int color, int lineShape, boolean outline) {
		if (lineShape < 0 && lineShape > 2) {
			return;
		}
		boolean taperLeft = false;
		boolean taperRight = false;
		boolean taperBoth = false;
		int lineSize = 1;
		screenGraphics.setColor(color);
		if (lineShape == 0) {
			taperLeft = true;
		} else if (lineShape == 1) {
			taperRight = true;
		} else if (lineShape == 2) {
			taperBoth = true;
		}
		for (int lineHeight = 1; lineHeight <= 2; lineHeight++) {
			screenGraphics.setColor(color);
			if (taperBoth) {
				screenGraphics.drawLine(x + 1, y - lineHeight, x2 - 1, y2 - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y - lineHeight, x + 1, y - lineHeight);
					screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x2 - 1, y2 - lineHeight);
				}
			} else if (taperLeft) {
				screenGraphics.drawLine(x + 1, y - lineHeight, x2, y2 - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y - lineHeight, x + 1, y - lineHeight);
				}
			} else if (taperRight) {
				screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x, y - lineHeight);
				if (outline) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x2 - 1, y2 - lineHeight, x2 - 1, y2 - lineHeight);
				}
			}
		}

		for (int lineHeight = 3; lineHeight <= 5; lineHeight++) {
			screenGraphics.setColor(color);
			lineSize++;
			if (taperBoth) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x + lineSize, y - lineHeight, x2 - lineSize, y2 - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y - lineHeight, x + lineSize, y - lineHeight);
						screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x + lineSize + 1, y - lineHeight);
						screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x2 - lineSize, y2 - lineHeight);
						screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x2 - lineSize - 1, y2 - lineHeight);
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x2 - lineSize - 1, y2 - lineHeight);
				}
			} else if (taperLeft) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x + lineSize, y - lineHeight, x2, y2 - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y - lineHeight, x + lineSize, y - lineHeight);
						if (lineHeight == 4) {
							screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x + lineSize + 1, y - lineHeight);
						}
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y - lineHeight, x2, y2 - lineHeight);
				}
			} else if (taperRight) {
				if (lineHeight < 5) {
					screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x, y - lineHeight);
					if (outline) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x2 - lineSize, y2 - lineHeight, x2 - lineSize, y2 - lineHeight);
						if (lineHeight == 4) {
							screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x2 - lineSize - 1,
									y2 - lineHeight);
						}
					}
				} else {
					if (outline) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x2 - lineSize - 1, y2 - lineHeight, x, y - lineHeight);
				}
			}
		}
	}


	/**
	 * This is the downward mirror of drawLineAbove. It covers rows 0 to 4 below the line and uses
	 * the same lineShape meanings.
	 */
	private static void drawLineBelow(int x, int y, int x2, int y2, int color, int lineShape, boolean border) {
		if (lineShape < 0 && lineShape > 2) {
			return;
		}
		boolean taperLeft = false;
		boolean taperRight = false;
		boolean taperBoth = false;
		int lineSize = 1;
		screenGraphics.setColor(color);
		if (lineShape == 0) {
			taperLeft = true;
		} else if (lineShape == 1) {
			taperRight = true;
		} else if (lineShape == 2) {
			taperBoth = true;
		}
		for (int lineHeight = 0; lineHeight < 2; lineHeight++) {
			screenGraphics.setColor(color);
			if (taperBoth) {
				screenGraphics.drawLine(x + 1, y + lineHeight, x2 - 1, y2 + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y + lineHeight, x + 1, y + lineHeight);
					screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x2 - 1, y2 + lineHeight);
				}
			} else if (taperLeft) {
				screenGraphics.drawLine(x + 1, y + lineHeight, x2, y2 + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x + 1, y + lineHeight, x + 1, y + lineHeight);
				}
			} else if (taperRight) {
				screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x, y + lineHeight);
				if (border) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.drawLine(x2 - 1, y2 + lineHeight, x2 - 1, y2 + lineHeight);
				}
			}
		}

		for (int lineHeight = 2; lineHeight < 5; lineHeight++) {
			lineSize++;
			screenGraphics.setColor(color);
			if (taperBoth) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x + lineSize, y + lineHeight, x2 - lineSize, y2 + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y + lineHeight, x + lineSize, y + lineHeight);
						screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x + lineSize + 1, y + lineHeight);
						screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x2 - lineSize, y2 + lineHeight);
						screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x2 - lineSize - 1, y2 + lineHeight);
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x2 - lineSize - 1, y2 + lineHeight);
				}
			} else if (taperLeft) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x + lineSize, y + lineHeight, x2, y2 + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x + lineSize, y + lineHeight, x + lineSize, y + lineHeight);
						if (lineHeight == 3) {
							screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x + lineSize + 1, y + lineHeight);
						}
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x + lineSize + 1, y + lineHeight, x2, y2 + lineHeight);
				}
			} else if (taperRight) {
				if (lineHeight < 4) {
					screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x, y + lineHeight);
					if (border) {
						screenGraphics.setColor(0xffffff);
						screenGraphics.drawLine(x2 - lineSize, y2 + lineHeight, x2 - lineSize, y2 + lineHeight);
						if (lineHeight == 3) {
							screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x2 - lineSize - 1,
									y2 + lineHeight);
						}
					}
				} else {
					if (border) {
						screenGraphics.setColor(0xffffff);
					}
					screenGraphics.drawLine(x2 - lineSize - 1, y2 + lineHeight, x, y + lineHeight);
				}
			}
		}

	}


	/**
	 * Only every second row is drawn, so the locked slot behind the stripes stays partly visible.
	 */
	private static void drawStripedRect(int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		screenGraphics.setColor(0xa9aaa4);
		for (int line = y; line < y2; line += 2) {
			screenGraphics.drawLine(x, line, x2, line);
		}

	}


	/**
	 * Draws the same gradient twice, each time through a 7-pixel-high clip window centred on one
	 * marker. The gradient appears only behind the two cursor frames, 13 and 14. The first window
	 * is widened to the left by clipExtraWidth. The clip is reset to the full screen afterwards.
	 */
	private static void drawArrowPair(Graphics g, int leftArrowX, int rightArrowX, int arrowY, int x, int y, int w,
			int h, int color1, int color2, int clipExtraWidth, boolean leftArrowFlipped, boolean rightArrowFlipped) {

		int leftClipX = leftArrowX - 3 - clipExtraWidth;
		int rightClipX = rightArrowX - 3;
		int clipY = arrowY - 3;
		g.setClip(leftClipX, clipY, 7 + clipExtraWidth, 7);
		drawGradientRect(g, x, y, w, h, color1, color2, false);
		cursorSprite.drawChar(g, 13, leftArrowX, arrowY, 0);
		g.setClip(rightClipX, clipY, 7 + clipExtraWidth, 7);
		drawGradientRect(g, x, y, w, h, color1, color2, false);
		cursorSprite.drawChar(g, 14, rightArrowX, arrowY, 0);
		g.setClip(0, 0, 176, 208);
	}


	/**
	 * The box is always 22 pixels square with a two-pixel border, whatever w and h are passed.
	 */
	private static void drawFrameBox(Graphics g, int boxX, int boxY, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(boxX, boxY, 21, 21);
		g.drawRect(boxX + 1, boxY + 1, 19, 19);
	}


	/**
	 * Eight face frames, 16 to 23, are placed 20 pixels apart starting at x = 9. Which slots get
	 * the stripes and lock depends on screenState. In state 18, and in states 36 and 23, the lock
	 * follows characterUnlocked. In state 17 it covers slots 4 and up until careerCompleted or allUnlockedByCheat is
	 * set.
	 */
	private static void drawCharacterFaceRow(Graphics g, int y, int faceY, int slot, int hero) {
		int amountToRepeat = -1;

		for (int charIndex = 0; charIndex < 8; charIndex++) {
			if (16 + charIndex > 23) {
				amountToRepeat++;
			}

			// draws the face panel

			characterSprites.drawChar(g, 16 + charIndex <= 23 ? 16 + charIndex : 16 + amountToRepeat, 9 + 20 * charIndex,
					faceY, 0);

			// covers the characters that are still locked
			if (screenState == 18) {
				if (!characterUnlocked[charIndex]) {
					// draws striped rectangle
					drawStripedRect(9 + 20 * charIndex, faceY, 18, 19);
					// draws the lock symbol
					cursorSprite.drawChar(g, 4, 16 + 20 * charIndex, faceY, 0);
				}
				// covers the slots from index 4 on
			} else if (screenState == 17) {
				if (!(charIndex < 4)) {
					if (!careerCompleted) {
						if (!allUnlockedByCheat) {
							// draws striped rectangle
							drawStripedRect(9 + 20 * charIndex, faceY, 18, 19);
							// draws the lock symbol
							cursorSprite.drawChar(screenGraphics, 4, 9 + 20 * charIndex, faceY, 0);
						}
					}
				}
			} else if (screenState == 36 || screenState == 23) {
				if (!characterUnlocked[charIndex]) {
					// draws striped rectangle
					drawStripedRect(9 + 20 * charIndex, faceY, 18, 19);
					// draws the lock symbol
					cursorSprite.drawChar(screenGraphics, 4, 9 + 20 * charIndex, faceY, 0);
				}
			}
		}
	}


	private static void drawPanelBar(int x, int y, int width, int height, int color0, int color1, int color2) {
		fillRect(color1, 7, y, 161, 22);
		screenGraphics.setColor(color2);
		screenGraphics.drawRect(7, y, 161, 21);
	}


	private static void drawBands(Graphics g, int y) {

		// By default the band is centred vertically, because its height is 208 minus twice its
		// top. For example, bannerSlideStep 0 gives y = 70 and h = 68. A nonzero y centres a band of
		// height 34 + 2 * bannerSlideStep on that y instead.
		int bandRectY = 70 + 2 * bannerSlideStep;
		int bandRectH = (208 - (bandRectY << 1));

		if (y != 0) {
			bandRectH = 34 + 2 * bannerSlideStep;
			bandRectY = y - (bandRectH >> 1);
		}

		if (screenState == 11 && bannerQueue[0] == 8) {
			bandRectY -= 52;
		}

		// From each edge inward the rows are white, magenta, white, and a 2-pixel gap. The 8
		// pixels at each edge are excluded from the gradient fill.
		g.setColor(0xffffff);
		g.fillRect(0, bandRectY, 176, 2);
		g.fillRect(0, bandRectY + 4, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 2, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 6, 176, 2);

		g.setColor(0xcc0099);
		g.fillRect(0, bandRectY + 2, 176, 2);
		g.fillRect(0, bandRectY + bandRectH - 4, 176, 2);

		drawGradientRect(g, 0, bandRectY + 8, 176, bandRectH - 16, 0xcc0099, 0x330066, false);
	}


	/**
	 * bannerQueue is a three-slot queue, with -1 marking an empty slot. Shifting it left drops the
	 * head. The function returns false and sets bannerQueueDrained when nothing is left.
	 */
	private static boolean advanceBannerQueue() {

		for (int j = 0; j < 2; j++) {
			bannerQueue[j] = bannerQueue[j + 1];
		}
		bannerQueue[2] = -1;

		bannerSlideStep = -1;
		bannerPauseTimer = 0;

		if (bannerQueue[0] == -1) {
			bannerQueueDrained = true;
			return false;
		}
		bannerQueueDrained = false;
		// Entry 12 does not use the camera. It resets rallyEndAnimation instead.
		if (bannerQueue[0] == 12) {
			rallyEndAnimation.setAnimation(0, -1);
			return true;
		}

		return true;
	}


	/**
	 * A value enqueued onto a full queue is silently dropped. It starts immediately only when it
	 * lands in slot 0, that is, when the queue was empty.
	 */
	static void queueBanner(int value) {
		boolean drawImmediately = false;
		for (int queuePosition = 0; queuePosition < 3; queuePosition++) {
			if (bannerQueue[queuePosition] == -1) {
				bannerQueue[queuePosition] = value;
				drawImmediately = queuePosition == 0;
				break;
			}
		}

		if (drawImmediately) {
			bannerSlideStep = -1;
			bannerPauseTimer = 0;
			if (value != 12) {
				bannerSlideStep = 0;
				bannerQueueDrained = false;
			} else {
				rallyEndAnimation.setAnimation(0, -1);
			}
		}
	}


	private static void drawNetAngleFrame() {
		// A negative netAngleStep draws the mirrored frame, using transform 1, at the same index
		// distance.
		if (netAngleStep != 0) {
			if (netAngleStep < 0) {
				netSprite.drawChar(screenGraphics, 12 - netAngleStep - 1, 205 + scrollX, 35 + scrollY, 1);
			} else {
				netSprite.drawChar(screenGraphics, 12 + netAngleStep - 1, 205 + scrollX, 35 + scrollY, 0);
			}
		}
	}


	private static void drawNetLayer(int frame) {
		if (netAngleStep < 0) {
			// Each frame group holds four indicator frames. For example, frame 2 with netAngleStep 1
			// uses frame 9.
			netSprite.drawChar(screenGraphics, (frame << 2) - netAngleStep, 205 + scrollX, 35 + scrollY, 1);
		} else {
			netSprite.drawChar(screenGraphics, (frame << 2) + netAngleStep, 205 + scrollX, 35 + scrollY, 0);
		}
	}


	private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean atbar) {

		if (atbar) {
			drawGradientRect(g, x, y, w, h, 0x0f8484, 0x5fe4e4, false);

		} else {
			g.setColor(0x8F8F);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
		}

		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	
	private static void drawScrollBox(Graphics g, int x, int y, int w, int h, int scroll) {
		int knobY = y + scroll;
		// knobY is kept inside the 54-pixel track. Because of the second branch, any scroll value
		// from 43 to 54 lands the knob at y + 42.
		if (knobY > y + 54) {
			knobY = y + 54;
		} else if (knobY > y + 54 - 12) {
			knobY = y + 54 - 12;
		} else if (knobY < y) {
			knobY = y;
		}

		// Three 1-pixel border lines, in black, grey and light grey, surround a white 95x54 body.
		// Corner frame 25 is drawn with transforms 0, 1, 3 and 2 for the four corners.
		g.setColor(0);
		g.drawLine(x, y - 7, x + 95 - 1, y - 7);
		g.drawLine(x - 7, y, x - 7, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 1, y, x + 95 + 7 - 1, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 1, x + 95 - 1, y + 54 + 7 - 1);

		g.setColor(0xCDCDCD);
		g.drawLine(x, y - 7 + 1, x + 95 - 1, y - 7 + 1);
		g.drawLine(x - 7 + 1, y, x - 7 + 1, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 2, y, x + 95 + 7 - 2, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 2, x + 95 - 1, y + 54 + 7 - 2);

		g.setColor(0xF0F0F0);
		g.drawLine(x, y - 7 + 2, x + 95 - 1, y - 7 + 2);
		g.drawLine(x - 7 + 2, y, x - 7 + 2, y + 54 - 1);
		g.drawLine(x + 95 + 7 - 3, y, x + 95 + 7 - 3, y + 54 - 1);
		g.drawLine(x, y + 54 + 7 - 3, x + 95 - 1, y + 54 + 7 - 3);

		g.setColor(0xffffff);
		g.fillRect(x, y - 7 + 3, 95, 4);
		g.fillRect(x - 7 + 3, y, 103, 54);
		g.fillRect(x, y + 54, 95, 4);

		interfaceSprites.drawGlyph(g, 25, x - 7, y - 7, 0);
		interfaceSprites.drawGlyph(g, 25, x + 95, y - 7, 1);
		interfaceSprites.drawGlyph(g, 25, x + 95, y + 54, 3);
		interfaceSprites.drawGlyph(g, 25, x - 7, y + 54, 2);

		// A negative scroll hides the knob.
		if (scroll >= 0) {
			interfaceSprites.drawGlyph(g, 26, x - 12, knobY, 0);
			if (knobY < y + 54) {
				g.setColor(0xffffff);
				g.fillRect(x - 7, knobY + 6 - 1, 7, 7);
				interfaceSprites.drawGlyph(g, 27, x - 7 - 1, knobY + 12 - 3, 0);
				interfaceSprites.drawGlyph(g, 27, x - 7, knobY + 12 - 3, 0);
			}
		}
	}



    protected final void paint(final Graphics graphics) {
        // Kept in a static field so the draw helpers called below can reach the current Graphics
        // without it being passed in.
        screenGraphics = graphics;
        // Every screen assumes a fixed 176x208 surface; all coordinates below are absolute within
        // it.
        graphics.setClip(0, 0, 176, 208);
        switch (screenState) {
            case 2: {
                if (needsRedraw) {
                    fillRect(0, 0, 0, 176, 208);
                    splashLogo.drawChar(screenGraphics, 0, 88, 104, 0);
                }
                break;
            }
            case 3: {
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    drawGradientRect(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
                    drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
                    drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
                    headerFont.setCurrentPage(8);
                    headerFont.drawString(screenGraphics, textTable[0][205], 88, 78, 3);
                    // The highlight row moves 13 pixels per option, so option 0 sits at y=96 and
                    // option 1 at y=109, lining up with the texts at 101 and 114.
                    drawGradientRect(screenGraphics, 35, 96 + 13 * optionIndex, 105, 10, 16668887, 16668887, false);
                    screenGraphics.setColor(13918975);
                    screenGraphics.drawRect(35, 96 + 13 * optionIndex, 105, 10);
                    headerFont.setCurrentPage((optionIndex == 0) ? 1 : 7);
                    headerFont.drawString(screenGraphics, textTable[0][105], 88, 101, 3);
                    headerFont.setCurrentPage((optionIndex == 1) ? 1 : 7);
                    headerFont.drawString(screenGraphics, textTable[0][106], 88, 114, 3);
                }
                // The cursor animates outside the needsRedraw block, cycling frames 0..3 every
                // frame and using the same 13-pixel row step as the highlight.
                cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, 66, 105 + 13 * optionIndex, 0);
                break;
            }
            case 4: {
                titleBackground.drawChar(screenGraphics, 0, 0, 0, 0);
                // blinking prompt
                if (frameCounter % 12 < 6) {
                    headerFont.setCurrentPage(8);
                    headerFont.drawString(screenGraphics, textTable[0][28], 88, 181, 3);
                }
                break;
            }
            case 5: {
                fillRect(0, 0, 0, 176, 208);
                screenGraphics.setColor(1613039);
                screenGraphics.drawLine(26, 187, 150, 187);
                screenGraphics.drawLine(26, 192, 150, 192);
                // lastLoadStep must be non-zero here or this divides by zero; progress past the total
                // is clamped below so the bar never overruns.
                int percent = loadStep * 100 / lastLoadStep;
                if (percent > 100) {
                    percent = 100;
                }
                // The bar is 124 pixels wide at 100%, matching the 26..150 span of the two guide
                // lines; e.g. 50% gives a 62-pixel fill.
                fillRect(16776960, 26, 189, percent * 124 / 100, 2);
                // The font may not be loaded yet early in loading, so only the bar is drawn until
                // it exists.
                if (headerFont != null) {
                    // The greeting with the player's name shows only at the first load step when
                    // entering state 11 in gameMode 1; otherwise the generic loading text is
                    // drawn.
                    if (careerMatchIndex == 0 && nextState == 11 && gameMode == 1) {
                        headerFont.setCurrentPage(3);
                        headerFont.drawString(screenGraphics, String.valueOf(textTable[0][229]) + " " + playerName + "!", 88, 179, 33);
                        // This break leaves the whole case, so the generic loading text is not
                        // drawn over the greeting.
                        break;
                    }
                    headerFont.setCurrentPage(6);
                    headerFont.drawString(screenGraphics, textTable[0][9], 88, 179, 33);
                }
                break;
            }
            case 8: {
                switch (pendingAction) {
                    case 42: {
                        drawConfirmDialog();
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
                drawMatch();
                break;
            }
            case 13: {
                drawDrillSelect();
                break;
            }
            case 14: {
                drawDrill();
                break;
            }
            case 15: {
                paintDifficultyMenu();
                break;
            }
            case 16: {
                drawTextPage(210, textTable[0][235]);
                break;
            }
            case 17: {
                switch (screenPhase) {
                    case 0: {
                        switch (pendingAction) {
                            case 5: {
                                drawConfirmDialog();
                                setSoftKeyLabels(98, 99);
                                break;
                            }
                            default: {
                                drawPlayerEditor();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        drawStatAllocation();
                        break;
                    }
                    case 2: {
                        if (needsRedraw) {
                            drawStatAllocation();
                            drawStripedRect(0, 0, 176, 208);
                            drawHeader(screenGraphics, 0, 149);
                            setSoftKeyLabels(105, 106);
                            drawGradientRect(screenGraphics, 34, 65, 107, 62, 16146603, 16287691, true);
                            drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
                            drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
                            headerFont.setCurrentPage(7);
                            headerFont.drawText(textTable[3][26], 88, 88, 3);
                            headerFont.setCurrentPage(8);
                            headerFont.drawString(screenGraphics, textTable[3][27], 88, 117, 3);
                        }
                        break;
                    }
                    case 3: {
                        drawCharacterMessage();
                        break;
                    }
                    case 4: {
                        drawPartnerSelect();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 18: {
                paintCharacterSelect();
                break;
            }
            case 19: {
                paintConfirmMenu();
                break;
            }
            case 22: {
                drawCareerHub();
                break;
            }
            case 23: {
                switch (homeMenuEntry) {
                    case 0: {
                        drawPlayerStats();
                        break;
                    }
                    case 1: {
                        switch (pendingAction) {
                            case 0: {
                                drawAlbumChooser();
                                break;
                            }
                            case 1: {
                                drawAlbumProfile();
                                break;
                            }
                            case 2: {
                                drawAlbumPhotos();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        drawPlayerEditor();
                        break;
                    }
                    case 3: {
                        drawCareerHub();
                        // black bands closing in from top and bottom
                        screenGraphics.setColor(0);
                        // Each band is curtainHeight tall; at 104 the two bands meet at the middle
                        // of the 208-pixel screen.
                        screenGraphics.fillRect(0, 0, 176, curtainHeight);
                        screenGraphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
                        // beachHubPositions entries 20 and 21 give the sleep sprite position for the
                        // current stage, and the text is offset from it by +50, -45.
                        hubIcons.drawChar(screenGraphics, 3, beachHubPositions[beachIndex][20], beachHubPositions[beachIndex][21], 0);
                        // The snoring text appears only once the curtain is fully closed.
                        if (curtainHeight == 104) {
                            headerFont.setCurrentPage(0);
                            // The substring length cycles 0..3, so the text grows from empty to
                            // "ZZZ" and restarts; a length of 0 yields an empty string.
                            headerFont.drawText("ZZZ...".substring(0, frameCounter % 4), beachHubPositions[beachIndex][20] + 50, beachHubPositions[beachIndex][21] - 45, 3);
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
                if (eventType != 7) {
                    drawGradientRect(screenGraphics, 0, 0, 176, 208, 44783, 16710334, false);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(5, 2, 166, 158);
                    screenGraphics.drawRect(7, 4, 162, 154);
                }
                headerFont.setCurrentPage(0);
                switch (eventType) {
                    case 0: {
                        drawItemCard(lastPhotoIndex, 18, 5);
                        drawStripedRect(0, 0, 176, 208);
                        interfaceSprites.drawChar(screenGraphics, 0, 35, 159, 0);
                        drawScrollBox(screenGraphics, 69, 90, 95, 54, 9);
                        headerFont.setCurrentPage(7);
                        // The reward line is measured against an 88-pixel width before it is
                        // drawn, so the amount is laid out within that box.
                        headerFont.drawLayoutLines(String.valueOf(textTable[2][100]) + payout, headerFont.layoutLines(String.valueOf(textTable[2][100]) + payout, 88, 0), 116, 117, 0, -1, 3, false);
                        break;
                    }
                    case 1: {
                        buttonFire.drawChar(screenGraphics, 0, 88, 38, 0);
                        worldMapSprites.drawChar(screenGraphics, 4, 88, 14, 0);
                        textFont.setCurrentPage(0);
                        textFont.drawLayoutLines(textTable[2][messageTextIndex], textFont.layoutLines(textTable[2][messageTextIndex], 120, 0), 29, 47, 0, -1, 6, false);
                        headerFont.drawText(String.valueOf(textTable[2][100]) + payout, 119, 182, 3);
                        interfaceSprites.drawChar(screenGraphics, 0, 35, 159, 0);
                        break;
                    }
                    case 7: {
                        drawTextPage(209, textTable[2][82]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The cursor is set after every reward page, including pages with no branch of
                // their own.
                setSoftKeyLabels(95, -1);
                break;
            }
            case 25: {
                drawCharacterMessage();
                break;
            }
            case 26: {
                drawShopScreen();
                break;
            }
            case 28: {
                switch (pendingAction) {
                    case 39: {
                        drawHelpPage();
                        break;
                    }
                    case 40: {
                        drawConfirmDialog();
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
                switch (pendingAction) {
                    case 0: {
                        drawAlbumChooser();
                        break;
                    }
                    case 1: {
                        drawAlbumProfile();
                        break;
                    }
                    case 2: {
                        drawAlbumPhotos();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 37: {
                drawTextPage(196, subtitleText);
                break;
            }
            case 44: {
                drawWorldMap();
                break;
            }
            case 45: {
                switch (pendingAction) {
                    case 39: {
                        drawHelpPage();
                        break;
                    }
                    case 41:
                    case 42:
                    case 47:
                    case 50: {
                        drawConfirmDialog();
                        break;
                    }
                    default: {
                        drawPauseMenu();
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
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    drawGradientRect(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
                    drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
                    drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
                    headerFont.setCurrentPage(8);
                    headerFont.drawString(screenGraphics, textTable[0][206], 88, 78, 3);
                    drawGradientRect(screenGraphics, 35, 96 + 13 * optionIndex, 105, 10, 16668887, 16668887, false);
                    screenGraphics.setColor(13918975);
                    screenGraphics.drawRect(35, 96 + 13 * optionIndex, 105, 10);
                    headerFont.setCurrentPage((optionIndex == 0) ? 1 : 7);
                    headerFont.drawString(screenGraphics, textTable[0][105], 88, 101, 3);
                    headerFont.setCurrentPage((optionIndex == 1) ? 1 : 7);
                    headerFont.drawString(screenGraphics, textTable[0][106], 88, 114, 3);
                }
                cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, 66, 105 + 13 * optionIndex, 0);
                break;
            }
            case 49: {
                drawDrillDifficulty();
                break;
            }
            default: {
                break;
            }
        }
        // The overlay is drawn after every state so it always ends up on top of the screen
        // content.
        drawSoftKeyLabels();
        // a full redraw lasts one frame unless another one was requested
        if (!redrawNextFrame) {
            needsRedraw = false;
            return;
        }
        // When a second redraw was requested, needsRedraw stays true for exactly one more frame and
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
        if (sceneFrozen) {
            frame = 0;
        } else {
            frame = frameCounter;
        }
        int scroll = 0;
        if (currentDrill == 0) {
            // Scrolling only happens in drill 0; the offset wraps in the range 0..358.
            scroll = scrollX % 359;
        }
        int frameTotal;
        if (beachIndex == 0) {
            frameTotal = 9;
        }
        else if (beachIndex == 4) {
            frameTotal = 4;
        }
        else if (beachIndex == 2) {
            frameTotal = 2;
        }
        else if (beachIndex == 1) {
            frameTotal = 2;
        }
        else {
            frameTotal = 1;
        }
        // This overrides the per-stage frame counts above, so the stage-specific counts apply only
        // to gameMode 1 outside drill 0.
        if (currentDrill == 0 || gameMode != 1) {
            frameTotal = 2;
        }
        // Stage 1 and stages above 4 get no gradient here, so whatever the layers draw is all that
        // covers the old frame.
        if (beachIndex == 0) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 4293857, 9159918, false);
        }
        else if (beachIndex == 4) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 7847413, 13101819, false);
        }
        else if (beachIndex == 2) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 5874650, 9294334, false);
        }
        else if (beachIndex == 3) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 5674699, 9350101, false);
        }
        BitmapFont.setGraphics(screenGraphics);
        groundSprite.drawCharParts(1, scroll, 208, 0);
        // frame >> 2 advances the layer animation once every 4 frames; e.g. frame 37 with 9 frames
        // gives (37 >> 2) % 9 = 0.
        beachScenerySprite.drawAnimationFrame(0, (frame >> 2) % frameTotal, scroll, 208, 0);
        // second copy fills the gap while the 359-pixel strip wraps around
        if (currentDrill == 0 && 359 + scroll <= 176) {
            groundSprite.drawCharParts(1, 359 + scroll, 208, 0);
            beachScenerySprite.drawAnimationFrame(0, (frame >> 2) % frameTotal, 359 + scroll, 208, 0);
        }
    }



    // ------------ rendering ------------
    private static void drawDrill() {
        switch (currentDrill) {
            case 0:
                drawScrollingBackground();

                drawSprintHurdles();

                // While scrollX is above -36, actors 3 and 1 are parked at x = -183040, which
                // keeps them off the visible track. After that they are placed at 4096 and turned
                // to face 1.
                if (scrollX > -36) {
                    actors[3].setPosition(-183040, 0, 10368);
                    actors[3].flags = 0;
                    actors[1].setPosition(-183040, 0, 4992);
                    actors[1].flags = 0;
                } else {
                    actors[3].setPosition(4096, 0, 10368);
                    actors[3].flags = 1;
                    actors[1].setPosition(4096, 0, 4992);
                    actors[1].flags = 1;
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
                drillHudSprite.drawChar(screenGraphics, 0, 88, 181, 0);
                hudDigitSprite.drawGlyph(screenGraphics, playerHeatsWon, 52, 182, 0);
                hudDigitSprite.drawGlyph(screenGraphics, opponentHeatsWon, 114, 182, 0);

                if (actors[0].highlighted) {
                    drillHudSprite.drawChar(screenGraphics, 4 + sprintPrompt, 140, 189, 0);
                }

                // Converts the fixed-point x position into a marker offset on the track. The
                // +178432 shift makes the left end zero, >>7 drops the fraction bits, and *176/240
                // rescales from a 240-wide layout to this 176-wide screen. For example, worldX =
                // -178432 gives offset 0 and the marker sits at x=71. worldX = 0 gives
                // 1394*49*176/240 = 50091, and 50091/1394 = 35, so the marker sits at x=106.
                int opponentTrackX = ((actors[2].worldX + 178432) >> 7) * 49 * 176 / 240;
                int opponentMarkerOffset = opponentTrackX / 1394;
                minimapIcons.drawChar(screenGraphics, 1, 71 + opponentMarkerOffset, 179, 0);

                // Same mapping as the first marker, applied to actors[0]. It is drawn one pixel
                // row lower with frame 2 so the two markers stay distinguishable when they
                // overlap.
                int playerTrackX = ((actors[0].worldX + 178432) >> 7) * 49 * 176 / 240;
                int playerMarkerOffset = playerTrackX / 1394;
                minimapIcons.drawChar(screenGraphics, 2, 71 + playerMarkerOffset, 183, 0);

                textFont.setCurrentPage(2);
                // Stamina width in pixels, using the same 240-to-176 rescale. For example, stamina
                // 1024 gives 1024*43*176/240/1024 = 31 px. The divisions are integer and run left
                // to right, so the result truncates at each step.
                int staminaBarWidth = actors[0].sprintStamina * 43 * 176 / 240 / 1024;
                // The clip cuts frame 3 down to the stamina width. It must be reset to the full
                // 176x208 screen afterwards, or every later draw in the frame would be clipped
                // too.
                screenGraphics.setClip(71, 196, staminaBarWidth, 6);
                drillHudSprite.drawChar(screenGraphics, 3, 71, 196, 0);
                screenGraphics.setClip(0, 0, 176, 208);
                break;
            case 1:
                drawScrollingBackground();

                if (inRound) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 36);
                    screenGraphics.fillRect(0, 172, 176, 36);
                    // Blinks with a 12-frame period: 6 frames shown, then 6 frames hidden.
                    if (danceTick % 12 < 6) {
                        replayIcons.drawChar(screenGraphics, 0, 7, 20, 0);
                    }

                    textFont.setCurrentPage(5);
                    if (drillPhase != 6) {
                        textFont.drawString(screenGraphics, textTable[0][261], 88, 190, 3);
                    }
                } else if (drillPhase > 1) {
                    textFont.setCurrentPage(8);
                    textFont.drawString(screenGraphics, textTable[0][184], 18, 191, 20);

                    // Clamps barLength to 0..73 so the clip width and the cursor x stay inside the
                    // 73-pixel track that starts at x=69.
                    if (barLength > 73) {
                        barLength = 73;
                    }
                    if (barLength < 0) {
                        barLength = 0;
                    }

                    // progress bar
                    screenGraphics.setColor(12632256);
                    screenGraphics.fillRect(69, 192, 73, 2);
                    screenGraphics.setClip(69, 192, barLength, 2);
                    drillHudSprite.drawChar(screenGraphics, 2, 69, 190, 0);
                    screenGraphics.setClip(0, 0, 176, 208);

                    markerFighter.drawAt(screenGraphics, 69 + barLength, 190);
                }

                if (drillPhase > 1) {
                    messageFont.drawString(screenGraphics, message, 88, feedbackIsMiss ? 125 : 58, 3);
                }

                actors[1].mirrored = true;
                actors[1].drawAt(screenGraphics, 59, 117);
                actors[1].mirrored = false;
                actors[1].drawAt(screenGraphics, 117, 117);
                actors[0].drawAt(screenGraphics, 88, 156);

                if (!inRound) {
                    for (int i = 0; i < 3; i++) {
                        switch (i) {
                            case 0:
                                // Checkpoint rows are handled in pairs, rows 2i and 2i+1, each at
                                // a fixed offset from stepIconCenterX. A first column of 0 means the slot
                                // is empty and nothing is drawn. The frame passed is 15 minus the
                                // row's second value, so larger values give earlier frames.
                                if (stepIconSlots[i * 2][0] != 0) {
                                    drawIcon(stepIconCenterX - 48,
                                            134,
                                            15 - stepIconSlots[i * 2][1],
                                            stepIconSlots[i * 2][0]);
                                }

                                if (stepIconSlots[i * 2 + 1][0] != 0) {
                                    drawIcon(stepIconCenterX - 80,
                                            134,
                                            15 - stepIconSlots[i * 2 + 1][1],
                                            stepIconSlots[i * 2 + 1][0]);
                                }
                                break;
                            case 1:
                                if (stepIconSlots[i * 2][0] != 0) {
                                    drawIcon(stepIconCenterX - 16,
                                            157,
                                            15 - stepIconSlots[i * 2][1],
                                            stepIconSlots[i * 2][0]);
                                }

                                if (stepIconSlots[i * 2 + 1][0] != 0) {
                                    drawIcon(stepIconCenterX - 48,
                                            157,
                                            15 - stepIconSlots[i * 2 + 1][1],
                                            stepIconSlots[i * 2 + 1][0]);
                                }
                                break;
                            case 2:
                                if (stepIconSlots[i * 2][0] != 0) {
                                    drawIcon(stepIconCenterX + 16,
                                            134,
                                            15 - stepIconSlots[i * 2][1],
                                            stepIconSlots[i * 2][0]);
                                }

                                if (stepIconSlots[i * 2 + 1][0] != 0) {
                                    drawIcon(stepIconCenterX + 48,
                                            134,
                                            15 - stepIconSlots[i * 2 + 1][1],
                                            stepIconSlots[i * 2 + 1][0]);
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

                drawGaugeDrillScene();

                if (playerGaugeReady && playerGauge > 30 && playerGaugeArmed) {
                    drillHudSprite.drawChar(screenGraphics, 7, 70, 144, 0);
                }

                if (!playerGaugeReady && playerGauge > 30) {
                    drillHudSprite.drawChar(screenGraphics, 8, 70, 163, 0);
                }

                // gauge bars
                // bar background
                powerDrillSprite.drawCharParts(54, 4, 187, 0);
                powerDrillSprite.drawCharParts(54, 91, 187, 0);

                screenGraphics.setClip(27, 191, 36, 6);
                // Maps a gauge fill in the range 0..150 onto the 36-pixel clip that starts at
                // x=27. For example, a fill of 75 places the sprite at 27+18 = 45, and 150 places
                // it at 63. The animation frame advances once every 3 ticks and cycles through 4
                // frames.
                powerDrillSprite.drawAnimationFrame(11, (frameCounter / 3) % 4, 27 + opponentGaugeFill * 36 / 150, 191, 0);
                powerDrillSprite.drawChar(screenGraphics, 55, 27, 191, 0);

                screenGraphics.setClip(113, 191, 36, 6);
                powerDrillSprite.drawAnimationFrame(11, (frameCounter / 3) % 4, 113 + playerGaugeFill * 36 / 150, 191, 0);
                powerDrillSprite.drawCharParts(55, 113, 191, 0);

                // reset clip
                screenGraphics.setClip(0, 0, 176, 208);
                break;
            case 3:
                drawScrollingBackground();

                PlayerController player = actors[0];
                Fighter fighter = player;
                player.drawShadow(screenGraphics);

                for (int h = 0; h < 3 + difficulty; h++) {
                    ActorSprite enemy = catchBalls[h];
                    if (enemy == null || drillPhase != 2) {
                        continue;
                    }

                    if (catchBalls[h].state == 0 ||
                            catchBalls[h].state >= 2 ||
                            catchBalls[h].state < 2) {
                        catchBalls[h].drawShadow(screenGraphics);
                    }

                    if (catchBalls[h].ageFrames > 2) {
                        int[] pos = new int[2];
                        // Joint coordinates carry 7 fraction bits. Scaling by 123>>7 and then >>7
                        // again gives screen pixels, and these are offset by scrollX+205
                        // horizontally and by 208 vertically, with y flipped.
                        pos[0] = catchBalls[h].pathPoints[1][0] * 123 >> 7 >> 7;
                        pos[0] += (scrollX + 205);
                        pos[1] = (-catchBalls[h].pathPoints[1][1] >> 7) * 123 >> 7;
                        pos[1] += 208;
                        // Each ball's marker is tinted by its drillPalette, offset by 2 to skip the
                        // first two palettes.
                        markerSprites.setCurrentPage(catchBalls[h].drillPalette + 2);
                        markerSprites.drawChar(screenGraphics, 7 + frameCounter % 2, pos[0], pos[1], 0);
                    }
                }

                // insertion sort by depth
                int activeCount = 0;
                int insertPos = 0;
                for (int h = 0; h < 3 + difficulty; h++) {
                    ActorSprite current;
                    if ((current = catchBalls[h]) != null) {
                        insertPos = 0;

                        // The strict > puts a racer after any existing racers of equal depth, so
                        // equal depths keep their index order.
                        while (insertPos < activeCount &&
                                catchBallDrawOrder[insertPos].worldZ > current.worldZ) {
                            insertPos++;
                        }

                        for (int shift = activeCount; shift > insertPos; shift--) {
                            catchBallDrawOrder[shift] = catchBallDrawOrder[shift - 1];
                        }

                        catchBallDrawOrder[insertPos] = current;
                        activeCount++;
                    }
                }

                int h;
                // Draws racers from back to front. The loop stops right after the first racer that
                // is shallower than the player, so the player is drawn in front of every racer
                // drawn so far. If the loop never breaks, h ends at 3+difficulty, the player is
                // drawn last, and the while loop below does nothing.
                for (h = 0; h < 3 + difficulty; h++) {
                    if (catchBallDrawOrder[h] != null) {
                        catchBallDrawOrder[h].draw(screenGraphics);

                        if (fighter.worldZ > catchBallDrawOrder[h].worldZ) {
                            break;
                        }
                    }
                }

                fighter.draw(screenGraphics);
                // Skips the racer that was already drawn just before the break.
                h++;

                while (h < 3 + difficulty) {
                    if (catchBallDrawOrder[h] != null) {
                        catchBallDrawOrder[h].draw(screenGraphics);
                    }

                    h++;
                }

                // Clears the sort buffer so that entries from this frame cannot carry over into
                // the next frame's insertion sort.
                for (int j = 0; j < 3 + difficulty; j++) {
                    catchBallDrawOrder[j] = null;
                }

                // draw the three icons, crossed out where lost
                textFont.setCurrentPage(3);
                textFont.drawString(screenGraphics,
                        textTable[0][185],
                        172,
                        29,
                        24);
                for (int k = 0; k < 3; k++) {
                    // Icon x positions step leftwards in 8.8-pixel units, with integer rounding.
                    // For example, k=0,1,2 give x = 135, 127, 118.
                    int iconX = 135 - k * 12 * 176 / 240;

                    // Draws a 10x8 block of pixels from lifeIconPixels. The format 4444 stores each
                    // pixel as a 16-bit short with 4 bits per channel.
                    DirectUtils.getDirectGraphics(screenGraphics).drawPixels(lifeIconPixels,
                            true,
                            0,
                            10,
                            iconX,
                            29,
                            10,
                            8,
                            0,
                            4444);
                }

                for (int iconSlot = 0; iconSlot < 3; iconSlot++) {
                    // Crosses out the slots beyond catchLivesLeft. With catchLivesLeft 1, iconSlot = 0 and iconSlot = 1
                    // get a mark, at offsets (3-iconSlot) = 3 and 2. Each X is made of two diagonals,
                    // and each diagonal is drawn twice one pixel apart so it is 2 px thick.
                    if (3 - iconSlot > catchLivesLeft) {
                        int crossX = 135 - (3 - iconSlot) * 12 * 176 / 240;

                        // draw X-mark
                        screenGraphics.setColor(16711680);
                        screenGraphics.drawLine(crossX + 8,
                                29,
                                crossX + 17 - 1,
                                37);
                        screenGraphics.drawLine(crossX + 8 + 1,
                                29,
                                crossX + 17,
                                37);
                        screenGraphics.drawLine(crossX + 8,
                                37,
                                crossX + 17 - 1,
                                29);
                        screenGraphics.drawLine(crossX + 8 + 1,
                                37,
                                crossX + 17,
                                29);
                    }
                }

                textFont.drawString(screenGraphics,
                        String.valueOf("") + hitCount + "/" +
                                (3 + difficulty) + " " +
                                textTable[0][291],
                        172,
                        39,
                        24);

                textFont.setCurrentPage(3);
                textFont.drawString(screenGraphics, textTable[0][290], 88, 61, 17);
                textFont.setCurrentPage(10);
                // catchTimeShown is shown in units of 12, and negative values display as 0.
                textFont.drawString(screenGraphics,
                        String.valueOf(catchTimeShown < 0 ? 0 : catchTimeShown / 12),
                        88,
                        70,
                        17);

                textFont.setCurrentPage(3);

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
                actorSpriteSets[3].setCurrentPage(panelBallPalette);
                // Text anchor 33 combines HCENTER (1) and BOTTOM (32) in the lcdui anchor
                // constants, so the text sits directly above the icon drawn at y=42.
                textFont.drawString(screenGraphics, textTable[0][186], 88, 34, 33);
                actorSpriteSets[3].drawChar(screenGraphics, 0, 88, 42, 0);
                break;
            default:
                break;
        }

        // The page frame and title appear only outside a round. The frame index follows
        // currentDrill, and the title string is 78+currentDrill.
        if (!inRound) {
            // draw frame
            drillIcons.drawChar(screenGraphics,
                    0 + currentDrill,
                    2,
                    30,
                    0);

            headerFont.setCurrentPage(0);
            // The stage-2 title is raised 7 px, which moves it from y=9 to y=2.
            headerFont.drawString(screenGraphics,
                    textTable[0][78 + currentDrill],
                    29,
                    9 + (currentDrill == 2 ? -7 : 0),
                    20);
        }

        // Overlay states 0, 1, 4, 5 and 8 return as soon as they finish drawing. They are the last
        // thing painted in the frame.
        switch (drillPhase) {
            case 0:
                drawStripedRect(0, 0, 176, 208);
                interfaceSprites.drawChar(screenGraphics, 0, 15, 194, 0);
                drawScrollBox(screenGraphics, 58, 118, 95, 54, 9);
                textFont.setCurrentPage(7);
                // The intro text is chosen per stage as entries 248+stage. Once the intro has been
                // seen, entry 252 is used instead and the cursor is placed.
                int textIndex = 248 + currentDrill;
                if (danceRetryPrompt) {
                    textIndex = 252;
                    setSoftKeyLabels(105, 106);
                }
                textFont.drawLayoutLines(textTable[0][textIndex],
                        textFont.layoutLines(textTable[0][textIndex], 88, 0),
                        105,
                        145,
                        0,
                        -1,
                        3,
                        false);
                return;
            case 1:
                drawBands(screenGraphics, 0);

                // A positive drillClock is shown as a number in place of the normal caption. The
                // second test covers every other value, so this case always returns before
                // reaching its break.
                if (drillClock > 0) {
                    headerFont.drawText(String.valueOf("") + drillClock, 88, 104, 3);
                    return;
                }

                if (drillClock <= 0) {
                    headerFont.drawText(textTable[0][253],
                            88,
                            104,
                            3);
                    return;
                }
                break;
            case 4:
                // The caption x follows bannerSlideStep in steps of 18 px. For example, bannerSlideStep
                // 7 puts the text at x=90.
                int px = 18 * bannerSlideStep - 36;
                drawBands(screenGraphics, 0);
                if (playerWon) {
                    headerFont.drawText(textTable[0][17],
                            px,
                            104,
                            3);
                    return;
                }

                headerFont.drawText(textTable[0][254],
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
                textFont.setCurrentPage(8);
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
                textFont.setCurrentPage(optionIndex == 0 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][105],
                        88,
                        101,
                        3);
                textFont.setCurrentPage(optionIndex == 1 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][106],
                        88,
                        114,
                        3);

                cursorSprite.drawChar(screenGraphics,
                        0 + frameCounter % 4,
                        66,
                        105 + 13 * optionIndex,
                        0);
                return;
            case 5:
                drawPlayerStats();
                setSoftKeyLabels(95, -1);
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
                textFont.setCurrentPage(8);
                textFont.drawWrappedText(textTable[0][260],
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
                textFont.setCurrentPage(optionIndex == 0 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][105],
                        88,
                        101,
                        3);
                textFont.setCurrentPage(optionIndex == 1 ? 1 : 7);
                textFont.drawString(screenGraphics,
                        textTable[0][106],
                        88,
                        114,
                        3);

                cursorSprite.drawChar(screenGraphics,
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
     * reels to be at least as long as playerHurdles.
     */
    private static void drawSprintHurdles() {
        for (int i = 0; i < playerHurdles.length; i++) {
            playerHurdles[i].update();
            playerHurdles[i].draw(screenGraphics);
            opponentHurdles[i].update();
            opponentHurdles[i].draw(screenGraphics);
        }
    }


    private static void drawGaugeDrillScene() {
        powerDrillSprite.drawChar(screenGraphics, 1, 88, 161, 0);
        powerDrillSprite.drawChar(screenGraphics, 0, 88, 26, 0);
        powerDrillSprite.drawChar(screenGraphics, 25, 91, 94, 1);
        // Fighter animations are forced to the gauge stages only while drillPhase is not 3 or 4.
        // In those two states the fighters keep playing whatever animation they already have.
        if (drillPhase != 4 && drillPhase != 3) {
            if (fighters[0].animation != playerFighterStage) {
                fighters[0].setAnimation(playerFighterStage, 0);
            }

            if (fighters[1].animation != opponentFighterStage) {
                fighters[1].setAnimation(opponentFighterStage, 0);
            }
        }

        // draw fighters back to front
        for (int j = 5; j >= 0; j--) {
            if (j == 3) {
                powerDrillSprite.drawChar(screenGraphics, 25, 84, 94, 0);
            }

            if (fighters[j] != null) {
                if (j == 2 &&
                        (drillPhase == 3 || drillPhase == 4) &&
                        (fighters[2].animation == 10 || fighters[2].animation == 9)) {
                    BitmapFont fighterSprite = fighters[2].sprites[0];
                    // The overlay frame is read from the fighter's current animation frame. The &
                    // 0xff reads the stored byte as unsigned (0..255), and subtracting 40 turns it
                    // into an index into hairSprites[0].
                    int frameOffset = fighterSprite.animationFirstFrames[fighters[2].animation] +
                            fighters[2].frame;
                    int code = fighterSprite.frameChars[frameOffset] & 0xff;
                    code -= 40;
                    // The overlay side follows the winner: x=124 with flip 1 when the player won,
                    // otherwise x=51 with no flip.
                    if (playerWon) {
                        fighters[j].draw(screenGraphics);
                        hairSprites[0].drawCharParts(code,
                                124,
                                177,
                                1);
                    } else {
                        fighters[j].draw(screenGraphics);
                        hairSprites[0].drawCharParts(code,
                                51,
                                177,
                                0);
                    }
                } else {
                    fighters[j].draw(screenGraphics);
                }
            }
        }

        // During states 3 and 4, only the winning side's icon is drawn until finishTimer passes 23.
        // After that both icons are drawn.
        if ((drillPhase != 4 && drillPhase != 3) || playerWon || finishTimer > 23) {
            powerDrillSprite.drawAnimationFrame(7, playerGaugeIcon, 51, 177, 0);
            hairSprites[0].drawCharParts(playerGaugeIcon, 51, 177, 0);
            // The cursor's y follows the icon frame's vertical offset, so it stays attached to the
            // icon.
            markerSprites.drawCharParts(3, 37, 161 + hairSprites[0].frameOffsetsY[playerGaugeIcon], 0);
        }

        if ((drillPhase != 4 && drillPhase != 3) || !playerWon || finishTimer > 23) {
            powerDrillSprite.drawAnimationFrame(8, opponentGaugeIcon, 124, 177, 0);
            hairSprites[0].drawCharParts(opponentGaugeIcon, 124, 177, 1);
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
     * 1 and resumingAfterHide cleared.
     */
    public final void showNotify() {
        redrawNextFrame = true;
        canvasHidden = false;
        needsRedraw = true;
        frameCounterPaused = false;

        switch (screenState) {
            case 4:
            case 8:
                if (soundEnabled) {
                    // Music restarts only if it was loaded, no action 42 is pending, and the exit
                    // flag is not set.
                    if (pendingAction != 42) {
                        if (!menuExiting) {
                            trackZeroArmed = true;
                            playTrack(0);
                        }
                    }
                }
                break;
            case 11:
            case 45:
                if (gameMode != 3 && screenPhase != 6) {
                    frameCounterPaused = true;

                    // The pause state is entered only when no other action is pending, so a queued
                    // action is not replaced.
                    if (pendingAction == 0) {
                        changeState(45);
                    }
                }
                break;
            case 14:
                if ((drillPhase == 4 ||
                        drillPhase == 5 ||
                        drillPhase == 8 ||
                        drillPhase == 0 ||
                        drillPhase == 1 ||
                        drillPhase == 6)) {

                } else {
                    // On stage 1, a drillPhase beyond 6 is rolled back to 6 and both actors are
                    // reset to animation 17 before the pause state is entered.
                    if (currentDrill == 1) {
                        if (drillPhase > 6) {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                            drillPhase = 6;
                        }

                        cursorIndex = 0;
                        danceRetryPrompt = true;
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
        resumingAfterHide = false;
    }


    /**
     * Called when the canvas is hidden. It marks the menu and dialog as active, stops both audio
     * channels, and clears key state so keys held before the interruption do not stay pressed.
     */
    public final void hideNotify() {
        resumingAfterHide = true;
        frameCounterPaused = true;
        canvasHidden = true;
        stopTrack();
        stopLoop();
        resetKeys();
    }



	/**
	 * 切换游戏场景
	 * @param n 目标场景 ID
	 */
	private static void changeState(int state) {
		// Each case prepares the target scene; most fall through to the common store of
		// screenState and redraw flags at the end.
		switch (state) {
			case 2:
				splashLogo = loadSprite("/d1", false, 0, true);
				splashStartTime = System.currentTimeMillis();
				setSoftKeyLabels(-1, -1);
				break;
			case 3:
			case 55:
				setSoftKeyLabels(98, -1);
				optionIndex = 1;
				break;
			case 4:
				if (soundEnabled) playTrack(0);
				setSoftKeyLabels(-1, -1);
				cursorIndex = 0;
				break;
			case 5:
				setSoftKeyLabels(-1, -1);
				break;
			case 8:
				menuLabelsSlidingIn = true;
				menuExiting = false;
				updateMenuHighlightTargets();
				cursorIndex = 0;
				pendingAction = 0;
				optionIndex = 1;
				gameMode = -1;
				titleBackground.setCurrentPage(1);
				textFont.setCurrentPage(3);
				if (screenState != 4 && soundEnabled) playTrack(0);
				setSoftKeyLabels(98, -1);
				pausedScreen = 0;
				break;
			case 11:
				setSoftKeyLabels(76, -1);
				frameCounterPaused = false;
				startMatch();
				break;
			case 13: {
				currentDrill = 0;
				if (gameMode == 1 && (tutorialStep == 12 || tutorialStep == 13)) {
					setSoftKeyLabels(95, -1);
					break;
				}
				// When careerCompleted outside mode 1 the value 4 is used, so the right hint is shown
				// whenever highestUnlockedDrill would be negative.
				int maxStage = careerCompleted && gameMode != 1 ? 4 : highestUnlockedDrill;
				if (maxStage >= 0) setSoftKeyLabels(98, 99);
				else setSoftKeyLabels(-1, 99);
				break;
			}
			case 14:
				danceRetryPrompt = false;
				resetDrill();
				break;
			case 15:
				if (careerMatchIndex != -1) {
					if (careerMatchIndex == 0 && !careerCompleted) {
						beachIndex = careerStops[careerStopIndex << 1];
						changeStateAfterLoading(11);
					} else if (careerEndPending) {
						eventType = careerMatchEvents[careerMatchIndex];
						beachIndex = careerStops[careerStopIndex << 1];
						changeStateAfterLoading(24);
					} else {
						beachIndex = careerStops[careerStopIndex << 1];
						changeStateAfterLoading(21);
					}
					// After redirecting with changeStateAfterLoading, the state stored here is 5 rather than 15.
					state = 5;
				} else if (screenState == 8) {
					cursorIndex = 0;
					careerDifficulty = 0;
					setSoftKeyLabels(98, 99);
				} else {
					cursorIndex = careerDifficulty;
					setSoftKeyLabels(98, 99);
				}
				break;
			case 16:
				setSoftKeyLabels(101, 99);
				frameCounter = 0;
				break;
			case 17:
				playerName = "";
				extraText = "";
				lastKeyCode = 0;
				playerNameLastKey = extraTextLastKey = 0;
				playerNameCharPosition = extraTextCharPosition = -1;
				playerNameKeyDigit = playerNameKeyCharIndex = extraTextKeyDigit = extraTextKeyCharIndex = 0;
				for (int i = 0; i < 10; i++) playerNameChars[i] = ' ';
				for (int i = 0; i < 10; i++) extraTextChars[i] = ' ';
				skillPointsSpent = attackStat = agilityLevel = defenceStat = techniqueStat = cursorIndex = 0;
				needsRedraw = true;
				setSoftKeyLabels(-1, 99);
				keyLastTime = System.currentTimeMillis();
				break;
			case 18:
				setSoftKeyLabels(98, 99);
				cursorIndex = 0;
				choosingDifficulty = playerPicked = partnerPicked = thirdRollStopped = fourthRollStopped = false;
				characterTaken = new boolean[8];
				actorCharacters = new int[4];
				quickMatchDifficulty = 1;
				break;
			case 19:
				setSoftKeyLabels(95, -1);
				break;
			case 22:
				if (homeMenuOpen && messageTextIndex == 0) setSoftKeyLabels(76, 99);
				else setSoftKeyLabels(76, -1);
				if (screenState != 23 && screenState != 26 && screenState != 25 && soundEnabled) {
					switch (beachIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				break;
			case 23:
				switch (homeMenuEntry) {
					case 0:
						cursorIndex = 0;
						setSoftKeyLabels(94, 93);
						if (enteringFromHub) {
							enteringFromHub = false;
							pickedFirstItem = equippedFirstItem;
							pickedSecondItem = equippedSecondItem;
							pickedThirdItem = equippedThirdItem;
						}
						break;
					case 1:
						switch (pendingAction) {
							case 0: cursorIndex = 1; setSoftKeyLabels(98, 99); break;
							case 1: cursorIndex = 0; setSoftKeyLabels(-1, 99); break;
							case 2: cursorIndex = 0; photoWindowStart = 0; setSoftKeyLabels(-1, 99); break;
						}
						break;
					case 2:
						cursorIndex = 2;
						if (enteringFromHub) {
							enteringFromHub = false;
							editHairStyle = hairStyle;
							editHairColor = hairColor;
							editOutfitStyle = outfitStyle;
							editOutfitColor = outfitColor;
							editSkinTone = skinTone;
						}
						setSoftKeyLabels(94, 93);
						break;
					case 3:
						restTimer = 0;
						setSoftKeyLabels(-1, -1);
						break;
					case 4:
						homeMenuOpen = false;
						resumingAfterHide = false;
						break;
				}
				if (resumingAfterHide && soundEnabled) {
					switch (beachIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				break;
			case 24:
				setSoftKeyLabels(95, -1);
				break;
			case 25:
				setSoftKeyLabels(91, 92);
				buildCharacterMessage();
				break;
			case 26:
				if (resumingAfterHide && soundEnabled) {
					switch (beachIndex) {
						case 0: playLoop(1, -1); break;
						case 1: playLoop(2, -1); break;
						case 2: playLoop(3, -1); break;
						case 3: playLoop(4, -1); break;
						case 4: playLoop(5, -1); break;
					}
				}
				if (enteringFromHub) {
					enteringFromHub = false;
					cursorIndex = 0;
					screenPhase = 0;
					setSoftKeyLabels(98, 99);
				}
				break;
			case 28:
				cursorIndex = 0;
				setSoftKeyLabels(98, 99);
				break;
			case 36:
				switch (pendingAction) {
					// These branches store the state and return early, skipping the common tail
					// which would otherwise repeat the same assignments.
					case 0:
						cursorIndex = 1;
						setSoftKeyLabels(98, 99);
						screenState = state;
						redrawNextFrame = true;
						needsRedraw = true;
						return;
					case 1:
						cursorIndex = 0;
						setSoftKeyLabels(-1, 99);
						screenState = state;
						redrawNextFrame = true;
						needsRedraw = true;
						return;
					case 2:
						cursorIndex = 0;
						photoWindowStart = 0;
						setSoftKeyLabels(-1, 99);
						screenState = state;
						redrawNextFrame = true;
						needsRedraw = true;
						return;
				}
				break;
			case 37: {
				frameCounter = 0;
				// The text template must contain "X.X.X"; it is replaced with the MIDlet-Version
				// attribute, and a missing marker makes substring throw.
				int versionMarkerIndex = textTable[3][29].indexOf("X.X.X");
				subtitleText = new StringBuffer()
					.append(textTable[3][29].substring(0, versionMarkerIndex)).append("")
					.append(GloftBVB.midlet.getAppProperty("MIDlet-Version")).append(" ")
					.append(textTable[3][29].substring(versionMarkerIndex + 5))
					.append(textTable[3][30]).toString();
				setSoftKeyLabels(-1, 99);
				break;
			}
			case 44:
				mapTargetBeach = 0;
				frameCounter = 0;
				if (gameMode == 1) mapTargetBeach = careerStops[careerStopIndex << 1];
				// Positions are kept in fixed point with 7 fractional bits, so a rect x of 40
				// becomes 5120.
				mapMarkerX = mapBeachPositions[mapTargetBeach][0] << 7;
				mapMarkerY = mapBeachPositions[mapTargetBeach][1] << 7;
				mapMarkerTargetX = mapMarkerX;
				mapMarkerTargetY = mapMarkerY;
				mapScrollX = 88 - (mapMarkerX >> 7);
				mapMoving = false;
				if (gameMode == 0) setSoftKeyLabels(98, 99);
				else setSoftKeyLabels(-1, -1);
				break;
			case 45:
				stopTrack();
				stopLoop();
				cursorIndex = pendingAction = 0;
				setSoftKeyLabels(98, 99);
				frameCounterPaused = true;
				replayFrameHeld = true;
				optionIndex = 1;
				// Remembers the scene to return to, but not when re-entering this same scene,
				// which would lose the original.
				if (screenState != 45) pausedScreen = screenState;
				if (screenState == 14 && currentDrill == 1 && !inRound) danceRetryPrompt = true;
				// A match, or the rhythm drill with its music, resumes where it stood; a rhythm round
				// that was cut short goes back to its "play again?" step.
				resumesMatchOrDance = pausedScreen == 11 || pausedScreen == 14 && currentDrill == 1;
				danceRoundCutShort = pausedScreen == 14 && drillPhase > 6;
				break;
			case 46: {
				if (screenState == 8) releaseMenuAssets();
				else releaseHubAssets();
				lastKeyCode = 0;
				String loadingText = textTable[0][9];
				stopTrack();
				stopLoop();
				trackZeroArmed = true;
				if (AppConfig.packLoaded) {
					try {
						RecordStore rs = RecordStore.openRecordStore(AppConfig.storeName, true);
						// Creates the store with one zero byte when empty so later code can rely
						// on a first record existing; store errors are ignored.
						if (rs.getNumRecords() == 0) {
							byte[] data = new byte[1];
							data[0] = 0;
							rs.addRecord(data, 0, 1);
						}
						rs.closeRecordStore();
					} catch (Exception e) {}
				}
				AppConfig.loadingText = loadingText;
				AppConfig.igpLoadStep = -1;
				AppConfig.igpState = 0;
				AppConfig.currentPage = 0;
				AppConfig.listIndex = 0;
				AppConfig.listScroll = 0;
				setSoftKeyLabels(-1, -1);
				break;
			}
			case 48:
				setSoftKeyLabels(98, -1);
				optionIndex = 1;
				break;
			case 49:
				setSoftKeyLabels(98, 99);
				difficulty = 0;
				break;
		}
		screenState = state;
		redrawNextFrame = true;
		needsRedraw = true;
	}


	/**
	 * 按键释放
	 */
	protected final void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A release of a key still held in keysHeldMask is also recorded in keysReleasedWhileHeld so a press and
		// release within one frame is not lost.
		if ((keysHeldMask & keyMask) != 0) keysReleasedWhileHeld |= keyMask;
		keysReleasedMask |= keyMask;
	}


	/**
	 * 按键按下
	 */
	protected final void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A key already held is not added again, so auto-repeat presses do not retrigger keysPressedMask.
		if ((keysHeldMask & keyMask) == 0) {
			keysPressedMask |= keyMask;
			keysHeldMask |= keyMask;
		}
		// Raw key codes are kept only while text entry is active in scene 17 or in scene 46.
		if (screenState == 17 && screenPhase == 0 && (cursorIndex == 0 || cursorIndex == 1) || screenState == 46) {
			lastKeyCode = keyCode;
		}
	}


	/**
	 * 重置按键状态
	 */
	public static void resetKeys() {
		keysPressedMask = 0;
		keysHeldMask = 0;
		keysReleasedMask = 0;
		keysReleasedWhileHeld = 0;
	}


	/**
	 * 键码转按键掩码
	 */
	private static int keyToMask(int keyCode) {
		// Each key maps to its own bit: digits 0-9 use bits 0-9, directional and soft keys bits
		// 10-16, star and pound bits 18 and 19; unknown codes give 0 and are ignored.
		if (keyCode == -10) return 0;
		switch (keyCode) {
			case -7: case 22: return 65536;
			case -6: case 21: return 32768;
			case -5: return 16384;
			case -4: return 8192;
			case -3: return 4096;
			case -2: return 2048;
			case -1: return 1024;
			case 35: return 524288;
			case 42: return 262144;
			case 48: return 1;
			case 49: return 2;
			case 50: return 4;
			case 51: return 8;
			case 52: return 16;
			case 53: return 32;
			case 54: return 64;
			case 55: return 128;
			case 56: return 256;
			case 57: return 512;
			default: return 0;
		}
	}


	/**
	 * 设置左右软键提示索引
	 */
	private static void setSoftKeyLabels(int left, int right) {
		// Redraw is requested only when a hint actually changes, avoiding a repaint each frame.
		if (hintLeftIndex != left || hintRightIndex != right) needsRedraw = true;
		hintLeftIndex = left;
		hintRightIndex = right;
	}


	/**
	 * 绘制提示文字
	 */
	private static void drawSoftKeyLabels() {
		// An index of -1 or 0 hides that hint.
		if (hintLeftIndex > 0 || hintRightIndex > 0) {
			textFont.setCurrentPage(8);
			if (hintLeftIndex > 0)
				textFont.drawString(screenGraphics, textTable[0][hintLeftIndex ], 2, 206, 36);
			if (hintRightIndex > 0)
				textFont.drawString(screenGraphics, textTable[0][hintRightIndex], 174, 206, 40);
		}
	}


	/**
	 * 从 JAR 加载资源
	 */
	private static void loadResource(String name, boolean keepCache) {
		closeResource();
		try {
			resourceStream = GloftBVB.midlet.getClass().getResourceAsStream(name);
			int i;
			// The pack header is a 16-bit little-endian entry count, then that many 32-bit
			// little-endian offsets; entry i spans offsets[i] to offsets[i+1], so only count-1
			// entries are readable.
			packOffsets = new int[packOffsetCount = packOffsetCount = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8)];
			for (i = 0; i < packOffsetCount; i++) {
				packOffsets[i] = resourceStream.read() & 0xFF;
				packOffsets[i] += (resourceStream.read() & 0xFF) << 8;
				packOffsets[i] += (resourceStream.read() & 0xFF) << 16;
				packOffsets[i] += (resourceStream.read() & 0xFF) << 24;
			}
			if (keepCache) {
				// With keepCache every entry is read into memory at once and the stream is closed;
				// entries of zero length stay null.
				packEntryCache = new byte[packOffsetCount][];
				for (i = 0; i < packOffsetCount - 1; i++) {
					int size;
					if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
						packEntryCache[i] = new byte[size];
						new DataInputStream(resourceStream).readFully(packEntryCache[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
				System.gc();
			} else packNextEntry = 0;
		} catch (Exception e) {}
		System.gc();
	}


	/**
	 * 关闭资源流
	 */
	private static void closeResource() {
		// Also clears the offset table and cache, so readResource returns null until the next
		// loadResource.
		if (resourceStream != null)
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {}
		packOffsets = null;
		packEntryCache = null;
		packOffsetCount = 0;
		System.gc();
	}


	/**
	 * 读取 JAR 内指定资源数据
	 */
	private static byte[] readResource(int index, byte[] dst) {
		byte[] ret = null;
		// Valid indices are 0 to packOffsetCount-2 because each entry's size is taken from the
		// following offset.
		if (index >= 0 && index < packOffsetCount - 1) {
			int size;
			if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) return null;
			if (packEntryCache == null) {
				try {
					// Streaming mode cannot return an entry already passed; asking for a lower
					// index than last read yields null.
					if (index < packNextEntry) return null;
					int skipBytes;
					// Skips the bytes between the last entry read and the requested one, then
					// advances the read position past this entry.
					if ((skipBytes = packOffsets[index] - packOffsets[packNextEntry]) > 0)
						for (int k = 0; k < skipBytes; k++) resourceStream.read();
					ret = new byte[size];
					new DataInputStream(resourceStream).readFully(ret);
					packNextEntry = index + 1;
				} catch (Exception e) {}
				System.gc();
				return ret;
			}
			return packEntryCache[index];
		}
		return null;
	}


	/**
	 * 从资源包载入精灵数据
	 */
	private static BitmapFont loadSprite(String resName, boolean keepCache, int index, boolean init) {
		if (resName != null) loadResource(resName, keepCache);
		byte[] data = readResource(index, null);
		// With init the pack is closed after this single read; otherwise the cached copy of this
		// entry is dropped so the parsed sprite is its only holder.
		if (init) closeResource();
		else if (index >= 0 && index < packOffsetCount - 1 && packEntryCache != null)
			packEntryCache[index] = null;
		BitmapFont sprite = new BitmapFont();
		int offset = 0, i;
		try {
			System.gc();
			// 跳过 2 字节文件头和 4 字节标志位
			offset += 6;
			sprite.featureFlags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
			sprite.glyphCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			if (sprite.glyphCount > 0) {
				sprite.glyphWidths = new byte[sprite.glyphCount];
				sprite.glyphHeights = new byte[sprite.glyphCount];
				for (i = 0; i < sprite.glyphCount; i++) {
					sprite.glyphWidths[i] = data[offset++];
					sprite.glyphHeights[i] = data[offset++];
				}
			}
			int boneCount, j;
			if ((boneCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.partGlyphs = new byte[boneCount];
				sprite.partOffsetsX = new short[boneCount];
				sprite.partOffsetsY = new short[boneCount];
				sprite.partFlags = new byte[boneCount];
				for (j = 0; j < boneCount; j++) {
					sprite.partGlyphs[j] = data[offset++];
					// Flag 0x400 selects 16-bit part coordinates; without it each coordinate is
					// one signed byte.
					if ((sprite.featureFlags & 0x400) != 0) {
						sprite.partOffsetsX[j] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
						sprite.partOffsetsY[j] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
					} else {
						sprite.partOffsetsX[j] = data[offset++];
						sprite.partOffsetsY[j] = data[offset++];
					}
					sprite.partFlags[j] = data[offset++];
				}
			}
			int modCount, p;
			if ((modCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.parts = new byte[modCount];
				sprite.partOffsets = new short[modCount];
				for (p = 0; p < modCount; p++) {
					sprite.parts[p] = data[offset++];
					// One padding byte follows each frame id before its 16-bit delay.
					offset++;
					sprite.partOffsets[p] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
				// Four more bytes per entry follow the delays and are skipped without being
				// stored.
				offset += modCount << 2;
			}
			int frameRecordCount, q;
			if ((frameRecordCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.frameChars = new byte[frameRecordCount];
				sprite.frameDurations = new byte[frameRecordCount];
				sprite.frameOffsetsX = new byte[frameRecordCount];
				sprite.frameOffsetsY = new byte[frameRecordCount];
				sprite.frameFlags = new byte[frameRecordCount];
				for (q = 0; q < frameRecordCount; q++) {
					sprite.frameChars[q] = data[offset++];
					sprite.frameDurations[q] = data[offset++];
					sprite.frameOffsetsX[q] = data[offset++];
					sprite.frameOffsetsY[q] = data[offset++];
					sprite.frameFlags[q] = data[offset++];
				}
			}
			int extCount, r;
			if ((extCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				sprite.animationFrameCounts = new byte[extCount];
				sprite.animationFirstFrames = new short[extCount];
				for (r = 0; r < extCount; r++) {
					sprite.animationFrameCounts[r] = data[offset++];
					offset++;
					sprite.animationFirstFrames[r] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
			}
			// Palettes and pixel data are present only when flag 0x1000000 is set; without it the
			// sprite has geometry but no image data.
			if ((sprite.featureFlags & 0x1000000) != 0) {
				short paletteFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				sprite.pageCount = data[offset++] & 0xFF;
				int paletteSize = data[offset++] & 0xFF;
				// A stored palette size of 0 means 256 entries, since a byte cannot hold 256.
				if (paletteSize == 0) paletteSize = 256;
				sprite.palettes = new short[16][];
				int paletteIndex, color;
				for (paletteIndex = 0; paletteIndex < sprite.pageCount; paletteIndex++) {
					sprite.palettes[paletteIndex] = new short[paletteSize];
					// Two palette encodings are accepted; any other tag value leaves each palette
					// array allocated but zero-filled.
					if (paletteFormat == -30584) {
						for (int m = 0; m < paletteSize; m++) {
							// Keeps the high nibble of each of four bytes, packing them into one
							// 16-bit 4444 colour with the last byte's nibble on top.
							color = ((data[offset++] & 0xF0) >> 4) + (data[offset++] & 0xF0) + ((data[offset++] & 0xF0) << 4) + ((data[offset++] & 0xF0) << 8);
							// An alpha nibble other than 0xF marks the sprite as having non-opaque
							// colours.
							if ((color & 0xF000) != 61440)
								sprite.hasAlpha = true;
							sprite.palettes[paletteIndex][m] = (short) (color & 0xFFFF);
						}
					} else if (paletteFormat == 17476) {
						for (int m = 0; m < paletteSize; m++) {
							color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
							if ((color & 0xF000) != 61440)
								sprite.hasAlpha = true;
							sprite.palettes[paletteIndex][m] = (short) (color & 0xFFFF);
						}
					}
				}
				sprite.compressionType = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				if (sprite.compressionType == 25840) {
					// Computes the bit width of a colour index: for paletteSize 16, maxColorIndex 15 shifts
					// four times, giving colorShift 4 and colorMask 15.
					int maxColorIndex = paletteSize - 1;
					sprite.colorMask = 1;
					sprite.colorShift = 0;
					while (maxColorIndex != 0) {
						maxColorIndex >>= 1;
						sprite.colorMask <<= 1;
						sprite.colorShift++;
					}
					sprite.colorMask--;
				}
				// First pass walks the length-prefixed frame blocks from a separate pointer only
				// to size the buffer and record each frame's start; the second pass copies the
				// bytes.
				int pixelDataSize = 0, scanOffset = offset, glyphDataLength;
				if (sprite.glyphCount > 0) {
					sprite.pixelOffsets = new int[sprite.glyphCount];
					for (i = 0; i < sprite.glyphCount; i++) {
						glyphDataLength = (data[scanOffset++] & 0xFF) + ((data[scanOffset++] & 0xFF) << 8);
						sprite.pixelOffsets[i] = pixelDataSize;
						scanOffset += glyphDataLength;
						pixelDataSize += glyphDataLength;
					}
					sprite.pixels = new byte[pixelDataSize];
					for (i = 0; i < sprite.glyphCount; i++) {
						glyphDataLength = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
						System.arraycopy(data, offset, sprite.pixels, sprite.pixelOffsets[i], glyphDataLength);
						offset += glyphDataLength;
					}
				}
			}
			System.gc();
		} catch (Exception e) {
			// Any parse failure, including a null entry from readResource, is logged and a partly
			// filled sprite is still returned.
			System.out.println(new StringBuffer().append(e).append(" ASprite.Load()").toString());
		}
		return sprite;
	}



    private static void fillRect(int color, int x, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }


    // Bitwise integer square root; bits limits the precision of the result.
    public static final int isqrt(long value, int bits) {
        // Negative values or a negative precision yield 0 rather than throwing.
        if (value >= 0L && bits >= 0) {
            if (bits > 30) {
                bits = 30;
            }
            // Estimates the bit length of the root from the value's magnitude, four bits of input
            // per step; values of 2^60 or more keep the default of 30.
            int width = 30;
            for (int i = 1; i <= 15; i++) {
                if (value < 1L << (i << 2)) {
                    width = (i << 1) - 1;
                    break;
                }
            }
            int excessBits;
            // Drops the low bits that cannot affect a result limited to the requested precision;
            // the count is kept even so that halving it gives an exact shift for the root.
            int skip = (excessBits = (width - 1 << 1) - bits) < 0 ? 0 : excessBits % 2 == 0 ? excessBits : excessBits - 1;
            long rest = value >>> skip;
            int half = skip >>> 1;
            // The root is built from its highest candidate bit down, one bit per pass, and never
            // holds more than the requested number of bits.
            int top = Math.min(bits, width);
            long root = 0L;
            long bit = 1 << top;
            do {
                int j = top;
                top = j - 1;
                long trial;
                // Classic digit-by-digit method: the bit is kept only when the remainder can
                // absorb (2*root + bit) shifted into place.
                if (rest >= (trial = (root << 1) + bit << j)) {
                    root += bit;
                    rest -= trial;
                }
            } while ((bit >>= 1) > 0L);
            // Shifting by half of the dropped input bits restores the root's scale, since sqrt(x *
            // 4^h) = sqrt(x) * 2^h.
            return (int) (root << half);
        }
        return 0;
    }


    /**
     * Returns a value in the inclusive range low..high; equal bounds skip the random draw.
     */
    public static final int randomRange(int low, int high) {
        if (high != low) {
            int rnd;
            // Negating Integer.MIN_VALUE leaves it negative, so the result can then fall below
            // low.
            if ((rnd = random.nextInt()) < 0) {
                rnd = -rnd;
            }
            return low + rnd % (high - low + 1);
        }
        return high;
    }


    // Nearest-neighbour scaling using 16.16 fixed-point steps.
    private static void scaleImage(int srcW, int srcH, short[] src, int dstW, int dstH, short[] dst) {
        // Both steps divide by the target size minus one, so a target of one row or one column
        // divides by zero; the first and last pixels of each axis map exactly to the source edges.
        int yStep = (srcH - 1 << 16) / (dstH - 1);
        int xStep = (srcW - 1 << 16) / (dstW - 1);
        int dstPos = 0;
        int srcRow = 0;
        // Columns are copied four at a time, and the 0 to 3 leftover columns are copied one at a
        // time after the unrolled loop.
        int rem = dstW & 3;
        for (int row = dstH; row > 0; row--) {
            // The row offset is kept in 16.16 form so the same shift by 16 in the inner loop
            // yields the full source index.
            int srcPos = (srcRow >> 16) * srcW << 16;
            int end = dstPos + dstW - rem;
            while (dstPos < end) {
                dst[dstPos++] = src[srcPos >> 16];
                int posB = srcPos + xStep;
                dst[dstPos++] = src[posB >> 16];
                int posC = posB + xStep;
                dst[dstPos++] = src[posC >> 16];
                int posD = posC + xStep;
                dst[dstPos++] = src[posD >> 16];
                srcPos = posD + xStep;
            }
            int tail = dstPos + rem;
            while (dstPos < tail) {
                dst[dstPos++] = src[srcPos >> 16];
                srcPos += xStep;
            }
            srcRow += yStep;
        }
    }


    // Splits a block of zero-terminated strings into the text table; the optional table holds the end offsets.
    private static void loadStrings(int index, byte[] chunk, byte[] table) {
        stringBlocks[index] = chunk;
        int count;
        if (table != null) {
            // The table starts with a little-endian 16-bit count, followed by that many
            // little-endian 16-bit end offsets.
            count = table[0] & 255 | (table[1] & 255) << 8;
            stringEndOffsets[index] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                stringEndOffsets[index][i] = (short) ((table[pos++] & 255) + ((table[pos++] & 255) << 8));
            }
        } else {
            // Without a table, each zero byte ends a string, and the offset just past it is stored
            // as that string's end.
            count = 0;
            for (int i = 0; i < stringBlocks[index].length; i++) {
                if (stringBlocks[index][i] == 0) {
                    count++;
                }
            }
            stringEndOffsets[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < stringBlocks[index].length; i++) {
                if (stringBlocks[index][i] == 0) {
                    stringEndOffsets[index][pos++] = (short) (i + 1);
                }
            }
        }
        textTable[index] = new String[count];
        for (int n = 0; n < count; n++) {
            int k = n;
            int idx = index;
            String text;
            if (k >= 0 && k < stringEndOffsets[idx].length) {
                // Each string starts where the previous one ended; the stored end is one past the
                // terminator, so subtracting one more drops it.
                int start = k == 0 ? 0 : stringEndOffsets[idx][k - 1] & 65535;
                int len;
                if ((len = (stringEndOffsets[idx][k] & 65535) - start - 1) == 0) {
                    text = "";
                } else {
                    char[] chars = new char[len];
                    for (int m = 0; m < len; m++) {
                        // Bytes are widened one to one into chars, so only single-byte text comes
                        // through unchanged.
                        chars[m] = (char) (stringBlocks[idx][start + m] & 255);
                    }
                    text = new String(chars);
                }
            } else {
                text = "";
            }
            textTable[index][n] = text;
        }
        // The raw bytes and offsets are dropped once the strings exist; only textTable keeps the
        // result.
        stringBlocks[index] = null;
        stringEndOffsets[index] = null;
    }


    private static void changeStateAfterLoading(int screen) {
        stopTrack();
        stopLoop();
        int current;
        // While state 45 is showing, the screen recorded in pausedScreen is the one whose assets get
        // released.
        switch (current = screenState == 45 ? pausedScreen : screenState) {
            case 3:
            case 8:
            case 13:
            case 16:
            case 18:
            case 55:
                releaseMenuAssets();
                break;
            case 11:
                // Staying on screen 11 keeps the level assets loaded, and loadStep 11 below makes
                // loading resume from that step.
                if (screen != 11) {
                    releaseMatchAssets();
                }
                break;
            case 14:
                if (beachScenerySprite != null) {
                    beachScenerySprite.releaseData();
                    beachScenerySprite = null;
                }
                for (int i = 0; i < actorSpriteSets.length; i++) {
                    if (actorSpriteSets[i] != null) {
                        actorSpriteSets[i].releaseData();
                    }
                    actorSpriteSets[i] = null;
                }
                markerSprites = null;
                shadowSprites = null;
                ball = null;
                powerDrillSprite = null;
                actors = null;
                effectFadeFrames = null;
                activeEffects = null;
                outfitSprites = null;
                hairSprites = null;
                groundSprite = null;
                catchBallDrawOrder = null;
                catchBalls = null;
                danceStepsByAge = null;
                stepIconSlots = null;
                iconFrames = null;
                introData = null;
                markerFighter = null;
                break;
            case 19:
            case 22:
            case 36:
                releaseHubAssets();
                break;
            case 44:
                worldMapSprites = null;
                worldMapImage = null;
                break;
            default:
                break;
        }
        loadStep = 0;
        switch (screen) {
            case 8:
            case 13:
            case 18:
                loadStep = 4;
                quickMatchActive = false;
                // Deliberate fall-through so that these screens also take the same assets count as
                // screens 3 and 55.
                loadResource("/d2", true);
            case 3:
            case 55:
                lastLoadStep = 11;
                break;
            case 11:
                lastLoadStep = 13;
                if (current == 11) {
                    loadStep = 11;
                }
                break;
            case 14:
                lastLoadStep = 10;
                break;
            case 21:
            case 22:
            case 24:
            case 36:
                lastLoadStep = 8;
                break;
            case 44:
                lastLoadStep = 3;
                break;
            default:
                break;
        }
        // The target screen is only stored here; state 5 performs the switch once loading is done.
        nextState = screen;
        changeState(5);
        replayFrameHeld = false;
    }


    private static void releaseMenuAssets() {
        if (titleBackground != null) {
            titleBackground.releaseData();
        }
        titleBackground = null;
        menuItemSlideX = null;
        menuItemPixels = null;
        portraitOutfitSprite = null;
        portraitHairSprite = null;
        portraitBodySprite = null;
        hintImage = null;
        menuBannerPixels = null;
    }


    private static void releaseHubAssets() {
        hubIcons = null;
        photoCaptionFont = null;
        photoBodySprite = null;
        buttonFire = null;
        buttonLeft = null;
        photoHairSprite = null;
        photoOutfitSprite = null;
        hubBeachImage = null;
        hubOverlayImage = null;
        portraitBodySprite = null;
        portraitHairSprite = null;
        portraitOutfitSprite = null;
        portraitThumbnails = null;
        // Slot 2 of the text resources is cleared in all three parallel tables together.
        stringEndOffsets[2] = null;
        stringBlocks[2] = null;
        textTable[2] = null;
        worldMapSprites = null;
    }


    /**
     * Runs one loading step for each value of loadStep, so heavy assets are spread over several
     * frames.
     */
    private static void loadMatchStep() {
        switch (loadStep) {
            case 0:
                trackZeroArmed = true;
                stopTrack();
                actorSpriteSets = new BitmapFont[7];
                beachScenerySprite = loadSprite("/d3", true, 2 + beachIndex, false);
                beachOverlaySprite = loadSprite(null, false, 13, false);
                (groundSprite = loadSprite(null, false, 7, false)).setCurrentPage(beachIndex);
                // Sprites drawn after setTargetBuffer land in this buffer instead of on screen;
                // clearing BitmapFont.target ends the capture.
                BitmapFont.setTargetBuffer(matchBackgroundPixels = new short[77900], 410, 190);
                groundSprite.drawChar(screenGraphics, 0, 0, 190, 0);
                groundSprite.releaseData();
                groundSprite = null;
                // The key frame depends on the chosen index, with frame 6 used only for index 0.
                beachScenerySprite.drawChar(screenGraphics, beachIndex == 0 ? 6 : 0, 0, 190, 0);
                beachScenerySprite.releaseData();
                beachScenerySprite = null;
                beachOverlaySprite.drawChar(screenGraphics, beachIndex, 0, 190, 0);
                beachOverlaySprite.releaseData();
                beachOverlaySprite = null;
                BitmapFont.target = null;
                // Table 0 holds the string block and table 1 its offsets; both go into text slot
                // 1.
                loadStrings(1, readResource(0, null), readResource(1, null));
                scrollY = 0;
                rallyEndDelay = 50;
                return;
            case 1:
                (netSprite = loadSprite(null, false, 14, false)).cacheGlyphs(0, 0, -1, -1);
                // Once the clip has been set, the glyph data is released and only the clipped
                // result is kept.
                netSprite.pixels = null;
                netSprite.pixelOffsets = null;
                hudDigitSprite = loadSprite(null, false, 21, false);
                hudSprite = loadSprite(null, false, 20, false);
                actorSpriteSets[5] = hudSprite;
                actorArray = new Fighter[4];
                for (int i = 0; i < 4; i++) {
                    actorArray[i] = new Fighter(-1, 5);
                }
                hudStripPixels = new short[3203];
                hudStripDirty = true;
                return;
            case 2:
                (serveMeterSprite = loadSprite(null, false, 22, false)).cacheGlyphs(0, 0, -1, -1);
                (markerSprites = loadSprite(null, false, 23, false)).cacheGlyphs(0, 0, -1, -1);
                rallyEndSprite = loadSprite(null, false, 24, false);
                actorSpriteSets[6] = rallyEndSprite;
                (rallyEndAnimation = new Fighter(-1, 6)).setPosition(88, 104);
                (minimapIcons = loadSprite(null, false, 25, false)).cacheGlyphs(0, 0, -1, -1);
                minimapIcons.pixels = null;
                minimapIcons.pixelOffsets = null;
                (shadowSprites = loadSprite(null, false, 26, false)).cacheGlyphs(0, 0, -1, -1);
                replayIcons = loadSprite(null, false, 27, false);
                return;
            case 3:
                sceneActors = new Fighter[8];
                depthSortedActors = new Fighter[8];
                actorSpriteSets[0] = loadSprite(null, false, 18, false);
                return;
            case 4:
                actors = new PlayerController[4];
                for (int i = 0; i < 4; i++) {
                    actors[i] = new PlayerController(i, 0);
                    sceneActors[i] = actors[i];
                }
                break;
            case 5:
                actorSpriteSets[4] = loadSprite(null, false, 19, false);
                actorSpriteSets[3] = loadSprite(null, false, 15, true);
                actorSpriteSets[3].cacheGlyphs(0, 0, -1, -1);
                actorSpriteSets[3].pixels = null;
                actorSpriteSets[3].pixelOffsets = null;
                ball = new ActorSprite(4, 3);
                sceneActors[4] = ball;
                sceneActors[7] = new Fighter(7, 3);
                sceneActors[5] = new Fighter(5, 3);
                sceneActors[6] = new Fighter(6, 3);
                sparkSlots = new int[8][3];
                sparkFrames = new short[8][];
                for (int frame = 0; frame < 8; frame++) {
                    BitmapFont.setTargetBuffer(sparkFrames[frame] = new short[64], 8, 8);
                    actorSpriteSets[3].drawChar(screenGraphics, frame % 5, 0, 0, 0);
                    BitmapFont.target = null;
                    // Replace the alpha nibble with a per-frame fade level.
                    int shade = 15 * (frame + 1) / 9;
                    for (int p = 0; p < 64; p++) {
                        // Zero pixels are treated as transparent and keep their zero alpha.
                        if (sparkFrames[frame][p] != 0) {
                            sparkFrames[frame][p] = (short) (sparkFrames[frame][p] & 4095 | shade << 12);
                        }
                    }
                }
                System.gc();
                return;
            case 6:
                if (gameMode == 1) {
                    actorCharacters[1] = partnerCharacter;
                    actorCharacters[2] = careerOpponents[careerMatchIndex << 1];
                    actorCharacters[3] = careerOpponents[(careerMatchIndex << 1) + 1];
                    // The two chosen slots are shifted down when they fall at or below the
                    // player's slot, so the selection skips the player.
                    if (actorCharacters[2] <= actorCharacters[1]) {
                        actorCharacters[2]--;
                    }
                    if (actorCharacters[3] <= actorCharacters[1]) {
                        actorCharacters[3]--;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    hudActorOrder[i] = i;
                    actors[i].setCharacter(actorCharacters[i]);
                }
                if (gameMode == 1) {
                    actors[0].styleIndex = hairSetByStyle[hairStyle];
                    actors[0].stylePalette = hairColor;
                    actors[0].bodyPalette = skinTone;
                    actors[0].outfitIndex = outfitStyle;
                    actors[0].outfitPalette = outfitColor;
                    // Each stat scales by confidenceLevel/50 and is capped at 100; for example
                    // progress 75 with attack 80 gives 120, which is capped to 100.
                    int attack = confidenceLevel * attackStat / 50;
                    int agility = confidenceLevel * agilityLevel / 50;
                    int gesture = confidenceLevel * defenceStat / 50;
                    int combo = confidenceLevel * techniqueStat / 50;
                    if (attack > 100) {
                        attack = 100;
                    }
                    if (agility > 100) {
                        agility = 100;
                    }
                    if (gesture > 100) {
                        gesture = 100;
                    }
                    if (combo > 100) {
                        combo = 100;
                    }
                    actors[0].setStats(attack, agility, gesture, combo);
                    // A negative power is forced to 1; a result of exactly 0 is left unchanged.
                    if ((landingMarkerDuration = landingMarkerDurationByDifficulty[careerDifficulty][0] + landingMarkerDurationByDifficulty[careerDifficulty][1] * careerMatchIndex / 52) < 0) {
                        landingMarkerDuration = 1;
                    }
                } else {
                    // The two opponents' slot sum is turned into a percentage of 13; for example
                    // slots 5 and 8 give 100.
                    int avg = (actorCharacters[2] + actorCharacters[3]) * 100 / 13;
                    landingMarkerDuration = landingMarkerDurationByDifficulty[0][0] + landingMarkerDurationByDifficulty[0][1] * avg / 100;
                }
                replayBuffer = new short[70][58];
                return;
            case 7:
                loadResource("/d5", true);
                (outfitSprites = new BitmapFont[6])[actors[0].outfitIndex] = loadSprite(null, false, 0 + actors[0].outfitIndex, false);
                if (actors[0].outfitIndex != actors[1].outfitIndex) {
                    outfitSprites[actors[1].outfitIndex] = loadSprite(null, false, 0 + actors[1].outfitIndex, false);
                }
                PlayerController.inputEnabled = true;
                PlayerController.showShadows = true;
                return;
            case 8:
                hairSprites = new BitmapFont[4];
                for (int i = 0; i < 4; i++) {
                    // Each hair style is loaded once, however many actors use it.
                    if (hairSprites[actors[i].styleIndex] == null) {
                        hairSprites[actors[i].styleIndex] = loadSprite(null, false, 6 + actors[i].styleIndex, false);
                    }
                }
                closeResource();
                if (gameMode == 0) {
                    quickMatchActive = true;
                }
                bannerQueue = new int[3];
                return;
            case 9:
                buildEffectFrames();
                return;
            case 10:
                if (tutorialStep == 0) {
                    lessonsCompleted = new boolean[4];
                    for (int i = 0; i < 4; i++) {
                        lessonsCompleted[i] = false;
                    }
                    gameMode = 3;
                    allLessonsCompleted = false;
                    Graphics graphics;
                    drawPanel(graphics = (tutorialPanelImage = Image.createImage(127, 61)).getGraphics(), 0, 0, 127, 61, true);
                    cursorIndex = 0;
                    return;
                }
                break;
            case 11:
                bigPortraits = new short[4][];
                for (int i = 0; i < 4; i++) {
                    bigPortraits[i] = new short[10790];
                }
                BitmapFont.setTargetBuffer(bigPortraits[0], 83, 130);
                textFont.setCurrentPage(3);
                portraitDrawY = 65;
                // The player's portrait is built from their own chosen parts only in modes 1 and 3
                // without autoplay; otherwise a stock portrait is used.
                if (gameMode != 1 && gameMode != 3 || quickMatchActive) {
                    if (actorCharacters[0] == 2) {
                        portraitDrawX = 55;
                    } else if (actorCharacters[0] == 1) {
                        portraitDrawX = 47;
                    } else {
                        portraitDrawX = 40;
                    }
                    (characterSprites = loadSprite("/d2", true, 15, false)).drawChar(screenGraphics, 8 + actorCharacters[0], 41, 46, 0);
                    textFont.drawText(textTable[0][29 + actorCharacters[0]], 41, 0, 17);
                } else {
                    portraitDrawX = 0;
                    portraitDrawY = 40;
                    portraitBodySprite = loadSprite("/d2", true, 17, false);
                    characterSprites = loadSprite("/d2", true, 15, false);
                    portraitHairSprite = loadSprite(null, false, 18, false);
                    portraitOutfitSprite = loadSprite(null, false, 19, false);
                    drawPlayerLooks(screenGraphics, portraitDrawX, portraitDrawY, hairColor, 0 + hairStyle, outfitColor, 0 + outfitStyle, skinTone);
                    // Names are cut to six characters to fit the portrait label.
                    String name = playerName.length() < 6 ? playerName : playerName.substring(0, 6);
                    textFont.drawText(name, 41, 0, 17);
                    portraitDrawY = 65;
                    portraitBodySprite.releaseData();
                    portraitHairSprite.releaseData();
                    portraitOutfitSprite.releaseData();
                    portraitBodySprite = null;
                    portraitHairSprite = null;
                    portraitOutfitSprite = null;
                }
                BitmapFont.target = null;
                for (int i = 1; i < 4; i++) {
                    BitmapFont.setTargetBuffer(bigPortraits[i], 83, 130);
                    if (actorCharacters[i] == 2) {
                        portraitDrawX = 55;
                    } else if (actorCharacters[i] == 1) {
                        portraitDrawX = 47;
                    } else {
                        portraitDrawX = 40;
                    }
                    // Portraits 1 and 3 sit 5 pixels higher, and their labels are placed at the
                    // bottom rather than the top.
                    characterSprites.drawChar(screenGraphics, 8 + actorCharacters[i], 41, 46 - (i != 1 && i != 3 ? 0 : 5), 0);
                    textFont.drawText(textTable[0][29 + actorCharacters[i]], 41, 0 + (i != 1 && i != 3 ? 0 : 130), (i != 1 && i != 3 ? 16 : 32) | 1);
                    BitmapFont.target = null;
                }
                characterSprites.releaseData();
                characterSprites = null;
                return;
            case 12:
                bigDigitSprite = loadSprite(null, false, 8, true);
                closeResource();
                break;
            default:
                break;
        }
    }


    private static void releaseMatchAssets() {
        for (int i = 0; i < actorSpriteSets.length; i++) {
            if (actorSpriteSets[i] != null) {
                actorSpriteSets[i].releaseData();
                actorSpriteSets[i] = null;
            }
        }
        bannerQueue = null;
        beachScenerySprite = null;
        actorSpriteSets = null;
        markerSprites = null;
        beachOverlaySprite = null;
        groundSprite = null;
        matchBackgroundPixels = null;
        netSprite = null;
        hudDigitSprite = null;
        hudSprite = null;
        actorArray = null;
        hudStripPixels = null;
        offscreenGraphics = null;
        bigPortraits = null;
        effectFadeFrames = null;
        activeEffects = null;
        sparkSlots = null;
        sparkFrames = null;
        System.gc();
    }


    private static void buildEffectFrames() {
        effectFadeFrames = new short[9][5][];
        activeEffects = new int[90][3];
        effectCount = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 5; j++) {
                effectFadeFrames[i][j] = new short[169];
                BitmapFont.setTargetBuffer(effectFadeFrames[i][j], 13, 13);
                shadowSprites.drawChar(screenGraphics, 49 + i, 6, 6, 0);
                BitmapFont.target = null;
                // Replace the alpha nibble with a per-step fade level.
                int shade = 15 * (j + 1) / 5;
                for (int k = 0; k < 169; k++) {
                    if (effectFadeFrames[i][j][k] != 0) {
                        effectFadeFrames[i][j][k] = (short) (effectFadeFrames[i][j][k] & 4095 | shade << 12);
                    }
                }
            }
        }
        System.gc();
    }


    static void advanceServeStage() {
        PlayerController car = actors[sideServers[servingSide]];
        switch (serveStage) {
            case 2:
                serveAimMissed = false;
                perfectServe = false;
                serveStage = 3;
                // Keeps the prior value of serveType unless the lateral speed magnitude matches
                // exactly.
                if (Math.abs(car.worldX) == 27264) {
                    serveType = 1;
                }
                if (serveType == 1) {
                    // Starts the value at 9060 with the opposite sign to the lateral speed, or 0
                    // when that speed is zero.
                    serveAimX = 9060 * (-car.worldX > 0 ? 1 : -car.worldX < 0 ? -1 : 0);
                } else {
                    serveAimX = 9060 * (-car.worldX > 0 ? 1 : -car.worldX < 0 ? -1 : 0);
                }
                serveAimZ = 6976;
                return;
            case 3:
                // The run counts as failed unless both values lie within their accepted windows.
                if (serveAimZ <= ActorSprite.COURT_Z1 && serveAimZ >= ActorSprite.COURT_Z0 && Math.abs(serveAimX) <= ActorSprite.COURT_X && Math.abs(serveAimX) >= 9060) {
                    serveAimMissed = false;
                } else {
                    serveAimMissed = true;
                }
                serveStage = 4;
                servePowerLevel = 0;
                servePowerRising = true;
                return;
            case 4:
                serveTiming = 16;
                if (servePowerLevel == 10 && !serveAimMissed) {
                    perfectServe = true;
                }
                serveStage = 5;
                serveWaitFrames = 0;
                return;
            case 6:
                serveStage = 7;
                if (serveTiming == 6 && !serveAimMissed) {
                    perfectServe = true;
                }
                if (serveType == 1) {
                    car.applyCommand(5);
                } else {
                    car.applyCommand(4);
                }
                if (gameMode != 3) {
                    setSoftKeyLabels(76, -1);
                }
                break;
            default:
                break;
        }
    }


    // Packs x and y into one int; the effect lives for 30 ticks.
    static void addEffect(int x, int y, int kind) {
        // x goes into the high 16 bits and y into the low 16; each is truncated to 16 bits, so
        // negative coordinates come back only when sign-extended on reading.
        activeEffects[effectCount][0] = (x & 65535) << 16 | y & 65535;
        activeEffects[effectCount][1] = kind;
        activeEffects[effectCount][2] = 30;
        // No bound check; at most 90 effects can be live, the size of activeEffects.
        effectCount++;
    }


    private static void removeExpiredEffects() {
        // Entries that expire are removed by shifting later ones down, and i steps back so the
        // shifted entry is still ticked this pass.
        for (int i = 0; i < effectCount; i++) {
            activeEffects[i][2]--;
            if (activeEffects[i][2] == 0) {
                for (int j = i; j < effectCount - 1; j++) {
                    for (int k = 0; k < 3; k++) {
                        activeEffects[j][k] = activeEffects[j + 1][k];
                    }
                }
                effectCount--;
                i--;
            }
        }
    }


    /**
     * Takes the first free slot out of eight; a life of 0 marks a slot as free. Returns false when
     * all slots are in use.
     */
    private static boolean addParticle(int x, int y, int life) {
        for (int i = 0; i < 8; i++) {
            if (sparkSlots[i][2] == 0) {
                // Positions are stored relative to the current scroll.
                sparkSlots[i][0] = x - scrollX;
                sparkSlots[i][1] = y - scrollY;
                sparkSlots[i][2] = life;
                return true;
            }
        }
        return false;
    }



	private static void updateSparks() {
		// Each of the 8 spark slots keeps x, y and a frame counter in index 2; the counter drops
		// by 2 per tick and is clamped at 0, which marks the slot as idle.
		for (int k = 0; k < 8; k++) {
			sparkSlots[k][2] -= 2;
			if (sparkSlots[k][2] < 0) {
				sparkSlots[k][2] = 0;
			}
		}
		// Trail particles stop once ballTrailEndFrame catches up with frameCounter, and ballTrailOn stays
		// false until something else sets it again.
		if (ballTrailEndFrame == frameCounter) {
			ballTrailOn = false;
		}
		if (ballTrailOn) {
			addParticle(ball.pos[0], ball.pos[1], 0x7);
			int k = 0;
			while (k < 1) {
				// Midpoint of the previous and current ball position: (d << 6) >> 7 halves the
				// step, e.g. prevPos 100, pos 110 puts the second particle at 105.
				addParticle(ball.prevPos[0] + (ball.pos[0] - ball.prevPos[0] << 6 >> 7),
						ball.prevPos[1] + (ball.pos[1] - ball.prevPos[1] << 6 >> 7), 0x8);
				k++;
			}
		}
	}


	private static void drawSparks(Graphics graphics) {
		for (int k = 0; k < 8; k++) {
			if (sparkSlots[k][2] != 0) {
				// The frame counter is 1-based here, so frame value n draws sparkFrames[n - 1];
				// only non-zero slots reach this line, so the index is never -1. Each frame is an
				// 8x8 pixel block centred on the spark by the -4 offsets.
				DirectUtils.getDirectGraphics(graphics).drawPixels(sparkFrames[sparkSlots[k][2] - 1], true, 0, 8,
						sparkSlots[k][0] + scrollX - 4, sparkSlots[k][1] + scrollY - 4, 8, 8, 0, 4444);
			}
		}
	}


	/**
	 * Switches the match into the given phase and sets up positions, timers and cues for it.
	 * screenPhase is always overwritten with the final state at the end, even when case 0 changes
	 * it.
	 */
	private static void setMatchPhase(int state) {
		switch (state) {
		case 0:
			// A value of 2 in either setsWon entry ends the match, so a request for a new
			// rally goes to the result phase instead; state is reassigned so the trailing cursor
			// check and screenPhase use 5.
			if (setsWon[0] == 2 || setsWon[1] == 2) {
				setMatchPhase(5);
				state = 5;
			} else {
				perfectServe = false;
				lastPartnerEmoteFrame = frameCounter;
				actors[0].place(-17600, 3861, 0, 0, 2);
				actors[1].place(-10560, 10089, 0, 0, 2);
				actors[2].place(17600, 3861, 0, 1, 2);
				actors[3].place(10560, 10089, 0, 1, 2);
				ball.setPosition(-17600, 3861);
				if (servingSide == 0) {
					actors[sideServers[servingSide]].moveTo(-22528, 0, 3328);
					// The serving actor's partner is the other member of the same team pair:
					// (index + 1) % 2 picks the other slot and teamIndex << 1 picks the pair.
					actors[(sideServers[servingSide] + 1) % 2 + (actors[sideServers[servingSide]].teamIndex << 1)].moveTo(-10560, 0,
							10089);
					actors[sideServers[servingSide]].actionTimer = 0;
				} else {
					actors[sideServers[servingSide]].moveTo(22528, 0, 10622);
					actors[(sideServers[servingSide] + 1) % 2 + (actors[sideServers[servingSide]].teamIndex << 1)].moveTo(10560, 0,
							10089);
					actors[sideServers[servingSide]].actionTimer = 0;
				}
				actors[sideServers[servingSide]].applyCommand(2);
				if (sideServers[servingSide] == 0) {
					// The server's worldX is normalised to its sign times 27264, so only the side
					// is kept from any earlier value.
					actors[0].worldX = (actors[0].worldX > 0 ? 1 : actors[0].worldX < 0 ? -1 : 0) * 27264;
				}
				if (sideServers[servingSide] == 0 && shotMode == 1 && tutorialStep < 11) {
					int subtitleTextId = 18;
					matchSubtitleTicksLeft = subtitleTextId * 2;
					matchSubtitleIndex = subtitleTextId;
					tutorialStep = 11;
				}
				ball.setPosition(servingSide == 0 ? -28160 : 28160, 0, 0);
				ball.pathPoints[4][0] = 0;
				ball.pathPoints[4][1] = 0;
				for (int k = 0; k < 4; k++) {
					actors[k].moveCounter = 0;
					actors[k].hitCounter = 0;
				}
				scrollX = -117;
				touchCount = 0;
				kickDirection = -1;
				ballSide = (servingSide + 1) % 2;
				screenPhase = 0;
				if (sideServers[servingSide] == 0) {
					serveStage = 2;
				} else {
					serveStage = 1;
				}
				serveType = 0;
				lastHitCode = 0;
				hitKart = -1;
				// pendingBanner is -1 when no cue is waiting; a default serve cue is chosen only
				// outside loading, and it is always cleared after use, so one cue plays once.
				if (pendingBanner == -1 && !matchStarting) {
					if (servingSide == 0) {
						pendingBanner = 9;
					} else {
						pendingBanner = 10;
					}
				}
				if (pendingBanner != -1 && gameMode != 3 && screenPhase != 7) {
					queueBanner(pendingBanner);
				}
				pendingBanner = -1;
				serving = false;
				tripleBallActive = false;
				sceneActors[5].playOnce(-1);
				sceneActors[6].playOnce(-1);
				specialWipeActive = false;
				setCameraTargets(sideServers[servingSide], -1);
			}
			break;
		case 2:
			int side = servingSide;
			PlayerController hitter = actors[lastHitter];
			setCameraTargets(side, side + 1);
			if (side == 0) {
				// pointStreak counts a streak: positive for side 0, negative for side 1. Scoring for
				// one side first resets a streak in the other direction, e.g. -3 becomes 0 and
				// then 1.
				if (pointStreak < 0) {
					pointStreak = 0;
				}
				pointStreak++;
				actors[0].applyCommand(12);
				actors[1].applyCommand(12);
				actors[2].applyCommand(13);
				actors[3].applyCommand(13);
			} else {
				if (pointStreak > 0) {
					pointStreak = 0;
				}
				pointStreak--;
				actors[2].applyCommand(12);
				actors[3].applyCommand(12);
				actors[0].applyCommand(13);
				actors[1].applyCommand(13);
				actors[1].showEmote(1 + randomRange(0, 1), 16);
			}
			int roll = randomRange(0, 99);
			// The plain return to a new rally (pendingState 0) is taken unless the AI is on and a
			// random roll passes: 50% for item code 4 when the hitter stands on the scoring side,
			// 25% for codes 5, 8 or 13. Both paths wait 30 ticks through lastLoadStep.
			if (!autoReplayEnabled || !(lastHitCode == 4 && side == (hitter.worldX > 0 ? 1 : 0) && roll < 50)
					&& !((lastHitCode == 8 || lastHitCode == 5 || lastHitCode == 13) && roll < 25)) {
				pendingState = 0;
				lastLoadStep = 30;
			} else {
				pendingState = 3;
				lastLoadStep = 30;
				if (side == 0) {
					if (pointStreak > 2) {
						replayCaptionIndex = 4;
					} else if (hitter.airborne) {
						replayCaptionIndex = 3;
					} else if (lastHitCode == 13 || lastHitCode == 11 || lastHitCode == 12) {
						replayCaptionIndex = 2;
					} else {
						replayCaptionIndex = 5;
					}
				} else {
					// A streak of three or more for side 1 picks action 9 and resets the streak;
					// otherwise action 7 or 8 is picked with equal odds.
					if (pointStreak < -2) {
						replayCaptionIndex = 9;
						pointStreak = 0;
					} else {
						int coinFlip;
						if ((coinFlip = randomRange(0, 1)) == 0) {
							replayCaptionIndex = 7;
						} else {
							replayCaptionIndex = 8;
						}
					}
				}
			}
			scoreSlideX = -14;
			scoreDropY = -23;
			scoreSlideDone = false;
			pointAdded = false;
			scoreDropVelocity = 0;
			// teamPoints holds the score for each side; the copies are bumped here so the banner
			// can show the new total.
			bannerScoreLeft = teamPoints[0];
			bannerScoreRight = teamPoints[1];
			if (side == 0) {
				bannerScoreLeft++;
			} else {
				bannerScoreRight++;
			}
			break;
		case 3:
			replayReadIndex = replayStartIndex;
			replayFrameTicks = 0;
			replayPaused = false;
			replayRecordOffset = 0;
			scrollY = -19;
			setSoftKeyLabels(76, -1);
			break;
		case 4:
			// Each entry to state 4 halves rallyEndDelay, but never below 10, e.g. 36 gives 18, then
			// 10 and 10 again.
			if ((rallyEndDelay /= 2) < 10) {
				rallyEndDelay = 10;
			}
			queueBanner(12);
			break;
		case 5:
			if (gameMode == 1) {
				beachMatchesPlayed++;
				careerMatchesPlayed++;
				careerMatchIndex++;
				boolean matchWon;
				if (matchWon = setsWon[0] == 2) {
					careerWins++;
				} else {
					careerLosses++;
				}
				// careerMatchEvents is indexed by the match just finished, so careerMatchIndex must already
				// have been incremented; it starts at 1 after the first match.
				eventType = careerMatchEvents[careerMatchIndex - 1];
				if (demoMode) {
					eventType = 7;
				}
				switch (eventType) {
				case 0:
					boolean won = matchWon;
					// Records are only stored once confidenceLevel reaches 50, or on the second
					// match; otherwise the result is kept as event type 1.
					if (confidenceLevel >= 50 || careerMatchIndex == 2) {
						// albumPhotos is a ring of 36 records, 0..35: lastPhotoIndex wraps to 0 after
						// 35, while albumPhotoCount grows and stops at 35.
						if (++lastPhotoIndex > 35) {
							lastPhotoIndex = 0;
						}
						albumPhotos[lastPhotoIndex][0] = won ? 0 : 1;
						albumPhotos[lastPhotoIndex][1] = skinTone;
						albumPhotos[lastPhotoIndex][2] = hairStyle;
						albumPhotos[lastPhotoIndex][3] = hairColor;
						albumPhotos[lastPhotoIndex][4] = outfitStyle;
						albumPhotos[lastPhotoIndex][5] = outfitColor;
						albumPhotos[lastPhotoIndex][6] = actorCharacters[2];
						albumPhotos[lastPhotoIndex][7] = pickResultMessage(won);
						albumPhotos[lastPhotoIndex][8] = beachIndex;
						albumPhotos[lastPhotoIndex][9] = won ? 1 : 0;
						if (++albumPhotoCount > 35) {
							albumPhotoCount = 35;
						}
						eventType = 0;
					} else {
						eventType = 1;
						messageTextIndex = pickResultMessage(won);
					}
					addPayout();
					break;
				case 1:
					messageTextIndex = pickResultMessage(matchWon);
					addPayout();
					break;
				case 2:
					// Unlocks the first still-locked character only; when all are unlocked nothing
					// changes.
					for (int j = 0; j < characterUnlocked.length; j++) {
						if (characterUnlocked[j]) {
							continue;
						}
						characterUnlocked[j] = true;
						unseenCharacterUnlock = true;
						break;
					}
					break;
				case 7:
					careerEndPending = true;
					break;
				default:
					// Event types from 3 upward map to reward kinds 0 and up; each kind has three
					// cells, and the level stays within 0..2, so the cell is kind * 3 + level.
					int kind = eventType - 3;
					highestUnlockedDifficulty[kind]++;
					if (highestUnlockedDifficulty[kind] > 2) {
						highestUnlockedDifficulty[kind] = 2;
					}
					if (highestUnlockedDrill < 3) {
						highestUnlockedDrill++;
					}
					unseenDrillUnlock = true;
					unseenDrillDifficulties[kind * 3 + highestUnlockedDifficulty[kind]] = true;
				}
				if (tutorialStep < 11) {
					tutorialStep = 11;
				} else if (tutorialStep == 23 || tutorialStep == 25 || tutorialStep == 30) {
					tutorialStep++;
				}
				// Every finished match takes 10 off confidenceLevel, with a floor of 0.
				if ((confidenceLevel -= 10) < 0) {
					confidenceLevel = 0;
				}
				syncRecordStore(true);
			}
			stopLoop();
			if (setsWon[0] == 2) {
				queueBanner(6);
				playTrack(7);
			} else {
				queueBanner(7);
				playTrack(6);
			}
			break;
		case 6:
			if (gameMode == 1) {
				setSoftKeyLabels(95, -1);
			} else if (gameMode == 0) {
				setSoftKeyLabels(105, 106);
			}
			break;
		case 7:
		case 8:
			screenPhase = state;
			// The track plays here only when neither side has a 2 in setsWon.
			if (setsWon[0] == 0 && setsWon[1] == 0) {
				playTrack(7);
			}
			portraitPositions = new int[4][2];
			portraitTargets = new int[4][2];
			letterboxEdges = new int[4];
			letterboxTargets = new int[4];
			introOutroTicks = 0;
			introScrollSpeed = -5;
			if (screenPhase == 8) {
				portraitPositions[0][0] = -10624;
				portraitPositions[0][1] = 21632;
				portraitPositions[1][0] = -10624;
				portraitPositions[1][1] = 26624;
				portraitPositions[2][0] = 33152;
				portraitPositions[2][1] = 21632;
				portraitPositions[3][0] = 33152;
				portraitPositions[3][1] = 26624;
			} else {
				portraitPositions[0][0] = 22528;
				portraitPositions[0][1] = 21632;
				portraitPositions[1][0] = 22528;
				portraitPositions[1][1] = 26624;
				portraitPositions[2][0] = 0;
				portraitPositions[2][1] = 21632;
				portraitPositions[3][0] = 0;
				portraitPositions[3][1] = 26624;
			}
			portraitTargets[0][0] = 3200;
			portraitTargets[0][1] = 21632;
			portraitTargets[1][0] = 7424;
			portraitTargets[1][1] = 26624;
			portraitTargets[2][0] = 19328;
			portraitTargets[2][1] = 21632;
			portraitTargets[3][0] = 14976;
			portraitTargets[3][1] = 26624;
			if (screenPhase == 8) {
				letterboxEdges[0] = -1;
				letterboxEdges[1] = -1;
				letterboxEdges[2] = 209;
				letterboxEdges[3] = 209;
			} else {
				letterboxEdges[0] = 0;
				letterboxEdges[1] = 104;
				letterboxEdges[2] = 104;
				letterboxEdges[3] = 208;
			}
			letterboxTargets[0] = 0;
			letterboxTargets[1] = 18;
			letterboxTargets[2] = 169;
			letterboxTargets[3] = 208;
			scrollX = 0;
			setSoftKeyLabels(-1, -1);
			break;
		}
		// States 3 and 6 set their own cursor, and game modes 3 and 7 leave the cursor as it is.
		if (state != 3 && gameMode != 3 && gameMode != 7 && state != 6) {
			setSoftKeyLabels(76, -1);
		}
		screenPhase = state;
	}


	/**
	 * Resets the score, serve side and per-match state, then starts the first rally with
	 * setMatchPhase(0). Mode 3 goes to training, the others move straight on to state 7.
	 */
	private static void startMatch() {
		matchSubtitleTicksLeft = 0;
		captionSlideActive = false;
		lastLoadStep = 0;
		bannerSlideStep = -1;
		flipped = false;
		shotMode = 0;
		matchStarting = true;
		bannerSlideStep = -1;
		scrollX = 0;
		for (int k = 0; k < 3; k++) {
			bannerQueue[k] = -1;
		}
		pendingBanner = -1;
		setsWon = new int[2];
		setsWon[0] = 0;
		setsWon[1] = 0;
		teamPoints = new int[2];
		teamPoints[0] = 0;
		teamPoints[1] = 0;
		hudStripDirty = true;
		pointsToWinSet = 7;
		setPointCapOrStatGain = 10;
		setNumber = 1;
		servingSide = 0;
		sideServers = new int[2];
		sideServers[0] = 0;
		// sideServers gives the serving actor for each side: actor 0 for side 0 and actor 3 for
		// side 1.
		sideServers[1] = 3;
		clock = 0;
		for (int k = 0; k < 4; k++) {
			actors[k].score = 0;
		}
		setMatchPhase(0);
		if (gameMode == 3) {
			startTutorial();
		} else {
			setMatchPhase(7);
		}
		System.gc();
		matchStarting = false;
	}


	/**
	 * Slot 2 is always cleared; a negative value leaves a slot out of camera tracking, and 4 means
	 * the ball.
	 */
	private static void setCameraTargets(int first, int second) {
		if (cameraTargets == null) {
			cameraTargets = new int[3];
		}
		cameraTargets[0] = first;
		cameraTargets[1] = second;
		cameraTargets[2] = 0;
	}


	/**
	 * Works out the horizontal scroll target from the base offset of the side in play, clamped to
	 * -234..0. It then eases scrollX toward it by a third of the gap, e.g. a gap of 30 moves 10.
	 * Gaps under 4 are not eased, which stops jitter near the target.
	 */
	private static void updateCamera() {
		int limit = 0;
		int courtSide = ballSide;
		if (flipped) {
			courtSide = (courtSide + 1) % 2;
		}
		int scrollTarget;
		if (touchCount == 2 || quickAttackPossible) {
			scrollTarget = sideCameraOffsets[(courtSide + 1) % 2];
		} else {
			scrollTarget = sideCameraOffsets[courtSide];
		}
		if (gameMode == 3) {
			if (tutorialStep < 6 && (tutorialStep != 1 || cursorIndex <= 0)) {
				scrollTarget = 0;
			} else {
				scrollTarget = -80;
			}
			cameraTargets[0] = 4;
		} else if (lastHitCode == 7 && kickDirection == 0) {
			limit = scrollTarget - (actors[0].worldX > 0 ? 1 : actors[0].worldX < 0 ? -1 : 0) * 44;
		}
		if (ball.holder == -1) {
			if (Math.abs(actors[ballSide << 1].worldX) > Math.abs(actors[(ballSide << 1) + 1].worldX)) {
				cameraTargets[1] = ballSide << 1;
			} else {
				cameraTargets[1] = (ballSide << 1) + 1;
			}
		}
		if (screenPhase == 0 && servingSide == 0 && serveStage == 3 && sideServers[servingSide] == 0) {
			scrollTarget = sideCameraOffsets[(servingSide + 1) % 2]
					+ (actors[sideServers[servingSide]].worldX > 0 ? 1
							: actors[sideServers[servingSide]].worldX < 0 ? -1 : 0)
							* 20;
		} else if (cameraTargets != null) {
			// Each tracked figure is kept between screen x 14 and 162 by moving the target. Slots
			// 1 and 2 look 16 px ahead in the direction of worldX, since (1 << 11) >> 7 is 16.
			for (int slot = 2; slot >= 0; slot--) {
				if (cameraTargets[slot] >= 0) {
					Fighter who;
					if (cameraTargets[slot] != 4) {
						who = actors[cameraTargets[slot]];
					} else {
						who = ball;
					}
					int px = who.pos[0];
					if (slot > 0) {
						px += (who.worldX > 0 ? 1 : who.worldX < 0 ? -1 : 0) << 11 >> 7;
					}
					if (px - scrollX + scrollTarget < 14) {
						scrollTarget += 14 - (px - scrollX + scrollTarget);
					}
					if (px - scrollX + scrollTarget > 162) {
						scrollTarget -= px - scrollX + scrollTarget - 162;
					}
				}
			}
		}
		if (gameMode != 3 && (lastHitCode == 7 && kickDirection == 0 && scrollTarget < limit && actors[0].worldX < 0
				|| scrollTarget > limit && actors[0].worldX > 0)) {
			scrollTarget = limit;
		}
		if (scrollTarget > 0) {
			scrollTarget = 0;
		}
		if (scrollTarget < -234) {
			scrollTarget = -234;
		}
		if (screenPhase != 7 && Math.abs(scrollX - scrollTarget) >= 4) {
			scrollX += (scrollTarget - scrollX) / 3;
		}
		int scrollDistance;
		// netAngleStep comes from how far the view has scrolled: under 36 gives 2, under 80 gives 1,
		// under 154 gives 0, under 190 gives -1, and the rest gives -2.
		if ((scrollDistance = -scrollX) < 36) {
			netAngleStep = 2;
			return;
		}
		if (scrollDistance < 80) {
			netAngleStep = 1;
			return;
		}
		if (scrollDistance < 154) {
			netAngleStep = 0;
			return;
		}
		if (scrollDistance < 190) {
			netAngleStep = -1;
			return;
		}
		netAngleStep = -2;
	}


	static void detachBall() {
		// holder is -1 when no actor holds the ball; the former holder's path is cleared before
		// the link is dropped.
		if (ball.holder != -1) {
			actors[ball.holder].clearPath();
		}
		ball.holder = -1;
	}


	static void recordTouch(int direction) {
		touchCount++;
		kickDirection = direction;
	}


	static void clearHitFlags() {
		ball.touched = false;
		for (int k = 0; k < 4; k++) {
			actors[k].hitFlag = false;
		}
	}


	static void startCaptionSlide(int code) {
		// A flash that is already running is not restarted, and training mode (3) never flashes.
		if (!captionSlideActive && gameMode != 3) {
			captionSlideX = -50;
			messageTextIndex = code;
			captionSlideActive = true;
			captionSlideHoldFrames = 0;
		}
	}



    //绘制
    private static void drawMatch() {
        // Phase 3 replays a recorded frame from replayBuffer; every other phase draws the live
        // match and, while rallying, records into the same ring.
        switch (screenPhase) {
            case 3:
                {
                    // 回放：每帧 8 个角色，每个 7 个 short，56 为图层信息
                    short[] replayFrame = replayBuffer[replayReadIndex];
                    drawCourtOrSpecialWipe();
                    drawNetAngleFrame();
                    drawNetLayer(0);
                    // The low byte of slot 56 is the actor index the indicator is layered against;
                    // the high byte is 1 when the indicator goes before that actor.
                    int layerActor = replayFrame[56] & 0xff;
                    boolean layerBefore = replayFrame[56] >> 8 == 1;
                    for (int idx = 0; idx < 8; idx++) {
                        short recordedActor;
                        int spriteSet;
                        // A negative actor index marks an empty record, written when the actor had
                        // no animation; a negative spriteSet also skips the actor.
                        if ((recordedActor = replayFrame[7 * idx]) >= 0 && (spriteSet = sceneActors[recordedActor].spriteSet) >= 0) {
                            // Field 1 packs animation in the high byte and frame in the low byte,
                            // as written during recording.
                            int recordedAnimation = replayFrame[7 * idx + 1] >> 8;
                            int recordedFrame = replayFrame[7 * idx + 1] & 0xff;
                            // Positions were stored relative to the camera, so adding the current
                            // equippedFirstItem puts them back on screen.
                            int offX = replayFrame[7 * idx + 2] + scrollX;
                            int offY = replayFrame[7 * idx + 3] + scrollY;
                            // Field 4 packs flags in the high byte and palette in the low byte.
                            int dirVal = replayFrame[7 * idx + 4] >> 8;
                            int recordedPalette = replayFrame[7 * idx + 4] & 0xff;
                            // Actor 7 never gets shadow fields recorded, so its shadow is forced
                            // off instead of reading stale slots 5 and 6.
                            short shadowFrame = recordedActor != 7 ? replayFrame[7 * idx + 5] : -1;
                            int shadowY = replayFrame[7 * idx + 6] + scrollY;
                            if (shadowFrame >= 0) {
                                shadowSprites.drawChar(screenGraphics, shadowFrame, offX, shadowY, dirVal);
                            }
                            BitmapFont recordedSprite = actorSpriteSets[spriteSet];
                            // Sprite set 0 is drawn by the player object itself; the cast assumes
                            // any actor using set 0 is a PlayerController, and any failure only
                            // skips that actor for this frame.
                            if (spriteSet == 0) {
                                try {
                                    PlayerController player = (PlayerController) sceneActors[recordedActor];
                                    recordedSprite.setCurrentPage(recordedPalette);
                                    player.drawLayeredFrame(recordedAnimation, recordedFrame, offX, offY, dirVal);
                                } catch (Exception ignore) {}
                            } else {
                                try {
                                    // The indicator is drawn either just before or just after the
                                    // chosen actor, so it lands on the right side of that actor in
                                    // depth.
                                    if (layerActor == recordedActor && layerBefore) {
                                        drawNetLayer(1);
                                    }
                                    recordedSprite.setCurrentPage(recordedPalette);
                                    recordedSprite.drawAnimationFrame(recordedAnimation, recordedFrame, offX, offY, dirVal);
                                    if (layerActor == recordedActor && !layerBefore) {
                                        drawNetLayer(1);
                                    }
                                } catch (Exception ignore) {}
                            }
                        }
                    }
                    drawNetLayer(2);
                    // The clip is reset so the letterbox bars and replay overlay can cover the
                    // full 176x208 screen.
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 36);
                    screenGraphics.fillRect(0, 172, 176, 36);
                    replayIcons.drawChar(screenGraphics, 1, 176, 20, 0);
                    if (!replayPaused) {
                        replayIcons.drawChar(screenGraphics, 2, 176, 20, 0);
                    } else {
                        replayIcons.drawChar(screenGraphics, 3, 176, 20, 0);
                    }
                    // Blinks with a 12-tick period: visible for 6 ticks, hidden for 6.
                    if (frameCounter % 12 < 6) {
                        replayIcons.drawChar(screenGraphics, 0, 7, 20, 0);
                    }
                    textFont.setCurrentPage(6);
                    textFont.drawText(textTable[1][replayCaptionIndex], 121, 190, 3);
                    ballSprite.drawChar(screenGraphics, 0, 24, 195, 0);
                    return;
                }
            default:
                {
                    drawCourtOrSpecialWipe();
                    if (!specialWipeActive) {
                        for (int k = 0; k < effectCount; k++) {
                            int effectFrame;
                            // Scales effect age into 5 animation frames, 6 ticks per frame; for
                            // example age 14 gives 14*5/30 = 2, and age 30 or more is clamped to
                            // frame 4.
                            if ((effectFrame = activeEffects[k][2] * 5 / 30) >= 5) {
                                effectFrame = 4;
                            }
                            // Effect type values start at 49, so subtracting 49 gives the index
                            // into effectFadeFrames.
                            int effectKind = activeEffects[k][1] - 49;
                            // effects[k][0] packs x in the upper 16 bits and y in the lower bits;
                            // the masks pull the two apart before x is shifted into camera space.
                            DirectUtils.getDirectGraphics(screenGraphics)
                                    .drawPixels(effectFadeFrames[effectKind][effectFrame], true, 0, 13, ((activeEffects[k][0] & ~0xffff) >> 16) + scrollX - 6,
                                    activeEffects[k][0] & 0xfff9, 13, 13, 0, 4444);
                        }
                    }
                    int[] screenPos = new int[2];
                    // The landing marker shows only while aiming is active, in mode 0, during
                    // state 11, and before the ball timer reaches its limit.
                    if (showLandingMarker && 0 == kickDirection && screenState == 11 && ball.timer < landingMarkerDuration) {
                        // Each ball situation picks a different path point for the marker; the
                        // order of these checks sets which case wins when several apply.
                        if (lastHitCode == 8) {
                            computePosition(screenPos, ball.pathPoints[4][0], 0, ball.pathPoints[4][1]);
                            if (landingMarkerIcon == 5) {
                                // Icon 5 is the animated marker, and it is swapped for the static
                                // icon 1 when lastHitCode is 8.
                                landingMarkerIcon = 1;
                            }
                        } else if (touchCount == 1 && lastHitCode != 11 && lastHitCode != 12) {
                            computePosition(screenPos, ball.pathPoints[3][0], 0, ball.pathPoints[3][1]);
                        } else if (touchCount == 2 && serving || quickAttackPossible && touchCount == 1) {
                            computePosition(screenPos, ball.pathPoints[0][0], 0, ball.pathPoints[0][1]);
                        } else if (ball.pathPoints[4][0] <= 0) {
                            computePosition(screenPos, ball.pathPoints[1][0], 0, ball.pathPoints[1][1]);
                        } else {
                            computePosition(screenPos, ball.pathPoints[2][0], 0, ball.pathPoints[2][1]);
                        }
                        applyOffset(screenPos);
                        // With the triple ball, three markers are stacked ghostBallSpacing apart.
                        // realBallSlot selects whether the target is the top, middle or bottom one.
                        if (tripleBallActive && swimSpeed == 0) {
                            if (realBallSlot == 0) {
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1], 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] + ghostBallSpacing, 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] + (ghostBallSpacing << 1), 0);
                            } else if (realBallSlot == 1) {
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] - ghostBallSpacing, 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1], 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] + ghostBallSpacing, 0);
                            } else {
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] - (ghostBallSpacing << 1), 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1] - ghostBallSpacing, 0);
                                markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1], 0);
                            }
                        } else if (landingMarkerIcon != 5) {
                            markerSprites.drawChar(screenGraphics, landingMarkerIcon, screenPos[0], screenPos[1], 0);
                        } else {
                            // 手动推进动画帧
                            Fighter sprite = markerFighter;
                            int duration = markerSprites.getFrameDuration(sprite.animation, sprite.frame);
                            BitmapFont.setGraphics(screenGraphics);
                            markerSprites.drawAnimationFrame(sprite.animation, sprite.frame, screenPos[0], screenPos[1], sprite.flags);
                            sprite.frameTick++;
                            if (sprite.frameTick >= duration) {
                                sprite.frame++;
                                sprite.frameTick = 0;
                            }
                            // Past the last frame, the animation holds on the final frame when
                            // loopFrame is negative, and otherwise jumps back to loopFrame.
                            if (sprite.frame >= markerSprites.getAnimationFrameCount(sprite.animation)) {
                                sprite.frameTick = 0;
                                if (sprite.loopFrame < 0) {
                                    sprite.frame--;
                                } else {
                                    sprite.frame = sprite.loopFrame;
                                }
                            }
                        }
                    }
                    // The serve target marker is shown only while the local server, player 0 of
                    // team 0, is at serve stage 3.
                    if (screenPhase == 0 && servingSide == 0 && serveStage == 3 && sideServers[servingSide] == 0) {
                        computePosition(screenPos, serveAimX, 0, serveAimZ);
                        applyOffset(screenPos);
                        // Inside this x/z window the marker switches to palette 1 and then back to
                        // 0, so only in-range targets are tinted.
                        if (serveAimZ <= ActorSprite.COURT_Z1 && serveAimZ >= ActorSprite.COURT_Z0 && Math.abs(serveAimX) <= ActorSprite.COURT_X && Math.abs(serveAimX) >= 9060) {
                            markerSprites.setCurrentPage(1);
                        }
                        markerSprites.drawChar(screenGraphics, 5 + frameCounter % 4, screenPos[0], screenPos[1], 0);
                        if (serveAimZ <= ActorSprite.COURT_Z1 && serveAimZ >= ActorSprite.COURT_Z0 && Math.abs(serveAimX) <= ActorSprite.COURT_X && Math.abs(serveAimX) >= 9060) {
                            markerSprites.setCurrentPage(0);
                        }
                    }
                    // The HUD strip is rebuilt into hudStripPixels only when hudStripDirty is set; on other
                    // frames the cached pixels are just blitted.
                    if (hudStripDirty && hudStripPixels != null) {
                        offscreenGraphics = screenGraphics;
                        // setTargetBuffer sends the following drawChar calls into the 176x18 pixel
                        // buffer. BitmapFont.target is cleared afterwards so later drawing goes to the
                        // screen again.
                        BitmapFont.setTargetBuffer(hudStripPixels, 176, 18);
                        hudSprite.drawChar(offscreenGraphics, 0, 88, 0, 0);
                        // Each team can show up to two set pips. Any count above 1 draws both.
                        if (setsWon[0] > 0) {
                            hudSprite.drawChar(offscreenGraphics, 2, 77, 13, 0);
                            if (setsWon[0] > 1) {
                                hudSprite.drawChar(offscreenGraphics, 2, 81, 13, 0);
                            }
                        }
                        if (setsWon[1] > 0) {
                            hudSprite.drawChar(offscreenGraphics, 2, 92, 13, 0);
                            if (setsWon[1] > 1) {
                                hudSprite.drawChar(offscreenGraphics, 2, 96, 13, 0);
                            }
                        }
                        if (screenState == 2) {
                            // In state 2 the serving team's score is shown one lower until
                            // pointAdded is set, so the new point appears only once it is
                            // awarded.
                            hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[0] - (servingSide == 0 && !pointAdded ? 1 : 0), 75, 1, 0);
                            hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[1] - (servingSide == 1 && !pointAdded ? 1 : 0), 91, 1, 0);
                        } else {
                            // Scores 0, 6 and 8 are drawn 2 pixels left (1 on the right side) of
                            // other values.
                            if (teamPoints[0] != 0 && teamPoints[0] != 6 && teamPoints[0] != 8) {
                                hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[0], 77, 1, 0);
                            } else {
                                hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[0], 75, 1, 0);
                            }
                            if (teamPoints[1] != 0 && teamPoints[1] != 6 && teamPoints[1] != 8) {
                                hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[1], 92, 1, 0);
                            } else {
                                hudDigitSprite.drawGlyph(offscreenGraphics, teamPoints[1], 91, 1, 0);
                            }
                        }
                        hudStripDirty = false;
                        BitmapFont.target = null;
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    // drawPixels reads hudStripPixels without a null check, unlike the rebuild step
                    // above it.
                    DirectUtils.getDirectGraphics(screenGraphics).drawPixels(hudStripPixels, true, 0, 176, 0, 0, 176, 18, 0, 4444);
                    textFont.setCurrentPage(3);
                    // A full power bar (100) switches the bar to red and the name to palette 4;
                    // otherwise the bar uses the normal colour.
                    if (actors[hudActorOrder[0]].power < 100) {
                        screenGraphics.setColor(13369446);
                        textFont.setCurrentPage(3);
                    } else {
                        screenGraphics.setColor(16711680);
                        textFont.setCurrentPage(4);
                    }
                    // Power 0..100 maps to a 32-pixel bar; for example power 50 gives 32*50/100 =
                    // 16 pixels.
                    int powerBarWidth = 32 * actors[hudActorOrder[0]].power / 100;
                    screenGraphics.fillRect(3, 11, powerBarWidth, 3);
                    if (hudActorOrder[0] == 0 && !quickMatchActive) {
                        // The human player's name is cut to its first 6 characters to fit the HUD;
                        // demo mode uses the character name instead.
                        textFont.drawString(screenGraphics, playerName.length() < 6 ? playerName : playerName.substring(0, 6), 19, 6, 3);
                    } else {
                        textFont.drawString(screenGraphics, textTable[0][29 + actors[hudActorOrder[0]].characterId], 19, 6, 3);
                    }
                    if (actors[hudActorOrder[0]].power == 100) {
                        hudSprite.drawChar(screenGraphics, 3, 19, 12, 0);
                    }
                    if (actors[hudActorOrder[1]].power < 100) {
                        screenGraphics.setColor(13369446);
                        textFont.setCurrentPage(3);
                    } else {
                        screenGraphics.setColor(16711680);
                        textFont.setCurrentPage(4);
                    }
                    powerBarWidth = 32 * actors[hudActorOrder[1]].power / 100;
                    screenGraphics.fillRect(40, 11, powerBarWidth, 3);
                    textFont.drawString(screenGraphics, textTable[0][29 + actors[hudActorOrder[1]].characterId], 55, 6, 3);
                    if (actors[hudActorOrder[1]].power == 100) {
                        hudSprite.drawChar(screenGraphics, 3, 56, 12, 0);
                    }
                    if (actors[hudActorOrder[2]].power < 100) {
                        screenGraphics.setColor(13369446);
                        textFont.setCurrentPage(3);
                    } else {
                        screenGraphics.setColor(16711680);
                        textFont.setCurrentPage(4);
                    }
                    powerBarWidth = 32 * actors[hudActorOrder[2]].power / 100;
                    screenGraphics.fillRect(104, 11, powerBarWidth, 3);
                    textFont.drawString(screenGraphics, textTable[0][29 + actors[hudActorOrder[2]].characterId], 121, 6, 3);
                    if (actors[hudActorOrder[2]].power == 100) {
                        hudSprite.drawChar(screenGraphics, 3, 120, 12, 0);
                    }
                    if (actors[hudActorOrder[3]].power < 100) {
                        screenGraphics.setColor(13369446);
                        textFont.setCurrentPage(3);
                    } else {
                        screenGraphics.setColor(16711680);
                        textFont.setCurrentPage(4);
                    }
                    powerBarWidth = 32 * actors[hudActorOrder[3]].power / 100;
                    screenGraphics.fillRect(141, 11, powerBarWidth, 3);
                    textFont.drawString(screenGraphics, textTable[0][29 + actors[hudActorOrder[3]].characterId], 156, 6, 3);
                    if (actors[hudActorOrder[3]].power == 100) {
                        hudSprite.drawChar(screenGraphics, 3, 157, 12, 0);
                    }
                    drawNetAngleFrame();
                    // In the tutorial, the opponents (players 2 and 3) are hidden except at steps
                    // 4 and 5, or at step 1 with menu item 1 selected.
                    boolean showOpponents = !(gameMode == 3 && tutorialStep != 4 && tutorialStep != 5 && (tutorialStep != 1 || cursorIndex != 1));
                    // Replay frames are recorded only during state 11 in phase 0 or 1.
                    boolean recordReplay = screenState == 11 && (screenPhase == 1 || screenPhase == 0);
                    for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
                        if (playerIndex < 2 || showOpponents) {
                            actors[playerIndex].drawShadow(screenGraphics);
                        }
                    }
                    ball.drawShadow(screenGraphics);
                    int sortedCount = 0;
                    //按深度排序
                    for (int actorIndex = 0; actorIndex < 8; actorIndex++) {
                        Fighter actor = sceneActors[actorIndex];
                        int pos;
                        for (pos = 0; pos < sortedCount && depthSortedActors[pos].worldZ > actor.worldZ; pos++) {}
                        for (int shiftIndex = sortedCount; shiftIndex > pos; shiftIndex--) {
                            depthSortedActors[shiftIndex] = depthSortedActors[shiftIndex - 1];
                        }
                        depthSortedActors[pos] = actor;
                        sortedCount++;
                    }
                    drawNetLayer(0);
                    for (int sortedIndex = 0; sortedIndex < sortedCount; sortedIndex++) {
                        if (recordReplay) {
                            // 记录回放帧
                            Fighter actor;
                            if ((actor = depthSortedActors[sortedIndex]).animation >= 0) {
                                replayBuffer[replayWriteIndex][replayRecordOffset] = (short) actor.index;
                                replayBuffer[replayWriteIndex][replayRecordOffset + 1] = (short) ((actor.animation << 8) + actor.frame);
                                replayBuffer[replayWriteIndex][replayRecordOffset + 2] = (short) (actor.pos[0] - scrollX);
                                replayBuffer[replayWriteIndex][replayRecordOffset + 3] = (short) actor.pos[1];
                                replayBuffer[replayWriteIndex][replayRecordOffset + 4] = (short) ((actor.flags << 8) + actor.palette);
                                if (actor.index != 7) {
                                    if (actor.index < 4) {
                                        // Players in animations 15..18 store a shadow frame of 1 +
                                        // (anim-15)*12 + frame, which assumes at most 12 frames
                                        // per animation; 0 means the default shadow.
                                        replayBuffer[replayWriteIndex][replayRecordOffset + 5] = actor.animation >= 15 && actor.animation <= 18
                                                ? (short) (1 + ((actor.animation - 15) * 12 + actor.frame)) : (short) 0;
                                        replayBuffer[replayWriteIndex][replayRecordOffset + 6] = (short) actors[actor.index].shadowY;
                                    } else {
                                        // Ball-group actors switch shadow frame at altitude 10240
                                        // and use the ball's shadowYs indexed from actor 4.
                                        replayBuffer[replayWriteIndex][replayRecordOffset + 5] = actor.altitude < 10240 ? (short) 59 : (short) 58;
                                        replayBuffer[replayWriteIndex][replayRecordOffset + 6] = (short) ball.shadowYs[actor.index - 4];
                                    }
                                }
                            } else {
                                replayBuffer[replayWriteIndex][replayRecordOffset] = -1;
                            }
                            // The cursor advances even for empty records, so record k always sits
                            // at slot 7*k.
                            replayRecordOffset += 7;
                        }
                        if (depthSortedActors[sortedIndex].index < 2 || showOpponents || depthSortedActors[sortedIndex].index == 4) {
                            // Actor 4 is the ball. ball.overLayer decides whether the indicator is
                            // drawn before or after the ball and its sparks.
                            if (depthSortedActors[sortedIndex].index == 4) {
                                if (!ball.overLayer) {
                                    ball.draw(screenGraphics);
                                    drawSparks(screenGraphics);
                                    drawNetLayer(1);
                                } else {
                                    drawNetLayer(1);
                                    ball.draw(screenGraphics);
                                    drawSparks(screenGraphics);
                                }
                            } else {
                                depthSortedActors[sortedIndex].draw(screenGraphics);
                            }
                        }
                    }
                    drawNetLayer(2);
                    if (recordReplay) {
                        // The cursor resets after the 8 records; slots 56 and 57 then receive the
                        // frame's indicator layer and camera.
                        replayRecordOffset = 0;
                        // The indicator layer defaults to actor 4, the ball, and moves to blocker
                        // actor 5 or 6 depending on realBallSlot and whether the ball is over the
                        // layer.
                        int layer = 4;
                        if (tripleBallActive && sceneActors[5].animation >= 0) {
                            if (ball.overLayer) {
                                if (realBallSlot != 2) {
                                    layer = 6;
                                }
                            } else if (realBallSlot != 0) {
                                layer = 5;
                            }
                        }
                        replayBuffer[replayWriteIndex][56] = (short) (((ball.overLayer ? 1 : 0) << 8) + layer);
                        replayBuffer[replayWriteIndex][57] = (short) scrollX;
                        // replayBuffer is a 70-frame ring buffer. When the write index catches up
                        // with the start, the oldest frame is dropped and the read index restarts
                        // there.
                        if (++replayWriteIndex >= 70) {
                            replayWriteIndex = 0;
                        }
                        if (replayWriteIndex == replayStartIndex) {
                            if (++replayStartIndex >= 70) {
                                replayStartIndex = 0;
                            }
                            replayReadIndex = replayStartIndex;
                        }
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(70, 189, 36, 13);
                    screenGraphics.drawLine(88, 190, 88, 201);
                    // Radar scale: x/9 and z/6 in world units, then >>7; for example worldX 11520
                    // gives 11520/9 = 1280, then 10 pixels right of the net at x=88.
                    minimapIcons.drawChar(screenGraphics, 2, 88 + (actors[0].worldX / 9 >> 7), 205 - (actors[0].worldZ / 6 >> 7), 0);
                    minimapIcons.drawChar(screenGraphics, 0, 88 + (actors[1].worldX / 9 >> 7), 204 - (actors[1].worldZ / 6 >> 7), 0);
                    if (gameMode != 3 || tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && cursorIndex == 1) {
                        minimapIcons.drawChar(screenGraphics, 1, 88 + (actors[2].worldX / 9 >> 7), 204 - (actors[2].worldZ / 6 >> 7), 0);
                        minimapIcons.drawChar(screenGraphics, 1, 88 + (actors[3].worldX / 9 >> 7), 204 - (actors[3].worldZ / 6 >> 7), 0);
                    }
                    if (screenPhase == 1) {
                        minimapIcons.drawChar(screenGraphics, 3, 88 + (ball.worldX / 9 >> 7), 204 - (ball.worldZ / 6 >> 7), 0);
                    }
                    if (showLandingMarker && 0 == kickDirection && ball.holder == -1) {
                        minimapIcons.drawChar(screenGraphics, 4, 88 + (ball.pathPoints[3][0] / 9 >> 7), 204 - (ball.pathPoints[3][1] / 6 >> 7), 0);
                    }
                    if (screenPhase == 0 && sideServers[servingSide] == 0 && serveStage >= 3 && serveStage <= 6) {
                        minimapIcons.drawChar(screenGraphics, 4, 88 + (serveAimX / 9 >> 7), 204 - (serveAimZ / 6 >> 7), 0);
                    }
                    if (specialWipeActive) {
                        // The special shot's name blinks on a counter of wipeColorChanges*3 +
                        // wipeColorFrames and is shown while that value is below 10.
                        if (lessonResult == 0 && wipeColorChanges * 3 + wipeColorFrames < 10) {
                            headerFont.drawString(screenGraphics, textTable[0][67 + specialShotKind], 88, 104, 3);
                        }
                    } else {
                        if (screenPhase == 0 && sideServers[servingSide] == 0) {
                            int serverX = actors[sideServers[servingSide]].pos[0];
                            int meterY = actors[sideServers[servingSide]].pos[1] - 60;
                            int meterX = servingSide == 0 ? serverX + 19 : serverX - 34;
                            switch (serveStage) {
                                case 4:
                                    textFont.setCurrentPage(3);
                                    textFont.drawString(screenGraphics, textTable[1][12], meterX, meterY + 40, 20);
                                    // servePower picks the meter fill frame; the second frame adds
                                    // (power*16/10 - 1), so for example power 5 gives 12 + 7 = 19.
                                    serveMeterSprite.drawChar(screenGraphics, 1 + servePowerLevel - 1, meterX, meterY, 0);
                                    serveMeterSprite.drawChar(screenGraphics, 12 + ((servePowerLevel << 4) / 10 - 1), meterX, meterY, 0);
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    if (perfectServe) {
                                        messageFont.drawString(screenGraphics, textTable[1][14], meterX, meterY - 13, 36);
                                    }
                                    textFont.setCurrentPage(3);
                                    textFont.drawString(screenGraphics, textTable[1][13], meterX, meterY + 40, 20);
                                    serveMeterSprite.drawChar(screenGraphics, 1 + servePowerLevel - 1, meterX, meterY, 0);
                                    serveMeterSprite.drawChar(screenGraphics, 11, meterX, meterY, 0);
                                    if (serveType != 0) {
                                        serveMeterSprite.drawChar(screenGraphics, 12 + (serveType - 1), meterX, meterY, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The event banner is shown while event 12's actor animation runs or the
                        // banner is sliding (bannerSlideStep >= 0), but never when the queue head is
                        // -1.
                        if ((!rallyEndAnimation.finished && bannerQueue[0] == 12 || bannerSlideStep >= 0) && bannerQueue[0] != -1) {
                            drawBands(screenGraphics, 0);
                            if (bannerQueue[0] == 12) {
                                rallyEndAnimation.draw(screenGraphics);
                            }
                            if (screenState != 14 && bannerQueue[0] != 12) {
                                // The banner slides 18 pixels per step, starting 36 pixels off the
                                // left edge.
                                headerFont.drawString(screenGraphics, textTable[0][11 + bannerQueue[0]], 18 * bannerSlideStep - 36, 104 - (bannerQueue[0] == 8 ? 52 : 0), 3);
                            }
                        }
                        if (actors[0].controlled && (actors[0].action == 4 || actors[0].action == 8)) {
                            // actionTicks picks a timing hint frame: 35 for up to 2, counting down to 32
                            // for 5 or more.
                            int actionTicks = Math.abs(actors[0].actionTimer + 1);
                            if (ball.receptionCountdown - 6 - 1 < 12 && ball.receptionCountdown - 6 - 1 > 0 && !actors[0].airborne) {
                                actorSpriteSets[4].drawChar(screenGraphics, 35 - (actionTicks > 4 ? 3 : actionTicks > 2 ? actionTicks - 2 : 0), actors[0].pos[0], timingHintY, 0);
                            }
                        }
                    }
                    if (captionSlideActive) {
                        messageFont.drawString(screenGraphics, textTable[1][messageTextIndex], captionSlideX, 26, 3);
                    }
                    if (screenPhase == 2) {
                        // drawBands reads bannerSlideStep, so it is forced to 3 for the score bands and
                        // then restored.
                        int savedStep = bannerSlideStep;
                        bannerSlideStep = 3;
                        drawBands(screenGraphics, 61);
                        bannerSlideStep = savedStep;
                        // Frame/number 11 is drawn between the two scores; the whole row slides
                        // with scoreSlideX.
                        bigDigitSprite.drawGlyph(screenGraphics, 11, 176 - scoreSlideX - 11 - 40, 52, 0);
                        if (servingSide != 0 || !pointAdded) {
                            bigDigitSprite.drawGlyph(screenGraphics, servingSide == 0 ? bannerScoreLeft - 1 : bannerScoreLeft, 176 - scoreSlideX - 11 - 80, 52, 0);
                        }
                        if (servingSide != 1 || !pointAdded) {
                            bigDigitSprite.drawGlyph(screenGraphics, servingSide == 1 ? bannerScoreRight - 1 : bannerScoreRight, 176 - scoreSlideX - 11, 52, 0);
                        }
                        int scoreX = (servingSide == 0 ? 48 : 128) - 11;
                        // A two-digit 10 on the left is shifted 5 pixels further left so it stays
                        // centred.
                        if (bannerScoreLeft == 10 && servingSide == 0) {
                            scoreX -= 5;
                        }
                        bigDigitSprite.drawGlyph(screenGraphics, servingSide == 0 ? bannerScoreLeft : bannerScoreRight, scoreX, scoreDropY, 0);
                    }
                    if (gameMode == 3) {
                        Graphics tutorialGraphics = screenGraphics;
                        // Odd tutorial steps above 1 are live drills, and they hide this softkey.
                        if (tutorialStep <= 1 || tutorialStep % 2 == 0) {
                            ballSprite.drawChar(tutorialGraphics, 0, 15, 194, 0);
                        }
                        if (tutorialStep == 8 && frameCounter % 4 > 0 && frameCounter - stepStartFrame < 60 && frameCounter - stepStartFrame >= 0) {
                            ballSprite.drawChar(tutorialGraphics, 5, 19, 11, 0);
                        }
                        if (tutorialStep <= 1 || tutorialPopup != 0) {
                            tutorialGraphics.drawImage(tutorialPanelImage, 174, 199, 40);
                        }
                        if (tutorialPopup == 0) {
                            switch (tutorialStep) {
                                case 0:
                                    textFont.setCurrentPage(6);
                                    textFont.drawString(tutorialGraphics, textTable[1][37], 50, 142, 20);
                                    for (int option = 0; option < 2; option++) {
                                        if (cursorIndex == option) {
                                            textFont.setCurrentPage(1);
                                            tutorialGraphics.setColor(30702);
                                            tutorialGraphics.fillRect(50, 142 + 9 * (option + 2) - 1, 117, 9);
                                        } else {
                                            textFont.setCurrentPage(6);
                                        }
                                        textFont.drawString(tutorialGraphics, textTable[1][45 + (1 - option)], 113, 142 + 9 * (option + 2), 17);
                                    }
                                    // The cursor y aligns with the highlighted row: row base plus
                                    // a 7-pixel offset.
                                    cursorSprite.drawChar(tutorialGraphics, 0 + frameCounter % 4, 50, 142 + 9 * (cursorIndex + 2) + 4 + 3 - 1 + 1, 0);
                                    break;
                                case 1:
                                    textFont.setCurrentPage(6);
                                    textFont.drawString(tutorialGraphics, textTable[1][38], 50, 142, 20);
                                    for (int lesson = 0; lesson < 5; lesson++) {
                                        if (cursorIndex == lesson) {
                                            textFont.setCurrentPage(1);
                                            tutorialGraphics.setColor(30702);
                                            tutorialGraphics.fillRect(50, 142 + 9 * (lesson + 1) - 1, 117, 9);
                                        } else {
                                            textFont.setCurrentPage(6);
                                        }
                                        textFont.drawString(tutorialGraphics, textTable[1][20 + lesson], 113, 142 + 9 * (lesson + 1), 17);
                                        // Only the first 4 lessons have a done flag; the fifth
                                        // menu entry never shows the mark.
                                        if (lesson < 4 && lessonsCompleted[lesson]) {
                                            textFont.setCurrentPage(4);
                                            textFont.drawString(tutorialGraphics, textTable[1][44], 163, 142 + 9 * (lesson + 1), 24);
                                        }
                                    }
                                    cursorSprite.drawChar(tutorialGraphics, 0 + frameCounter % 4, 50, 142 + 9 * (cursorIndex + 1) + 4 + 3 - 1 + 1, 0);
                                    break;
                                default:
                                    break;
                            }
                        } else if (tutorialPopup == 1) {
                            textFont.setCurrentPage(6);
                            if (!allLessonsCompleted) {
                                textFont.drawString(tutorialGraphics, textTable[1][47], 50, 142, 20);
                            } else {
                                textFont.drawString(tutorialGraphics, textTable[1][48], 50, 142, 20);
                                for (int option = 0; option < 2; option++) {
                                    if (cursorIndex == option) {
                                        textFont.setCurrentPage(1);
                                        tutorialGraphics.setColor(30702);
                                        tutorialGraphics.fillRect(50, 142 + 9 * (option + 3) - 1, 120, 9);
                                    } else {
                                        textFont.setCurrentPage(6);
                                    }
                                    textFont.drawString(tutorialGraphics, textTable[0][105 + option], 113, 142 + 9 * (option + 3), 17);
                                }
                                cursorSprite.drawChar(tutorialGraphics, 0 + frameCounter % 4, 50, 142 + 9 * (cursorIndex + 3) + 4 + 3 - 1 + 1, 0);
                            }
                        }
                        if (tutorialStep > 1) {
                            if (tutorialStep % 2 == 0 && tutorialPopup == 0) {
                                drawPanel(tutorialGraphics, 59, 19, 110, 27, true);
                                if ((frameCounter & 4) != 0) {
                                    textFont.setCurrentPage(3);
                                    textFont.drawString(tutorialGraphics, textTable[1][39], 114, 30, 33);
                                    textFont.drawString(tutorialGraphics, textTable[1][40], 114, 34, 17);
                                }
                            } else {
                                if ((frameCounter & 4) != 0 && frameCounter - stepStartFrame < 20 && stepTitleVisible && tutorialPopup == 0) {
                                    headerFont.drawString(tutorialGraphics, textTable[1][41], 88, 104, 3);
                                }
                                if (lessonResult == 1) {
                                    headerFont.drawString(tutorialGraphics, textTable[1][42], 88, 104, 3);
                                } else if (lessonResult == 2) {
                                    headerFont.drawString(tutorialGraphics, textTable[1][43], 88, 104, 3);
                                }
                            }
                            // In drills (odd steps) the hint waits 36 ticks, or 50 at step 5;
                            // instruction pages (even steps) show it at once.
                            if (!sceneFrozen && (tutorialStep % 2 == 0 || tutorialStep % 2 == 1 && (tipWaitFrames > 36 && tutorialStep != 5 || tutorialStep == 5 && tipWaitFrames > 50))) {
                                textFont.setCurrentPage(3);
                                // Each lesson has 3 hint texts picked by hubEntryOrTip; lesson
                                // number = (step-2)/2.
                                String hint = textTable[1][25 + (tutorialStep - 2 >> 1) * 3 + hubEntryOrTip];
                                textFont.drawLayoutLines(hint, textFont.layoutLines(hint, 156, 0), 88, 58, 0, -1, 3, false);
                            } else if (tutorialStep % 2 == 0 && tutorialStep > 1) {
                                textFont.setCurrentPage(3);
                                String hint = textTable[1][49 + (tutorialStep - 2 >> 1)];
                                textFont.drawLayoutLines(hint, textFont.layoutLines(hint, 156, 0), 88, 58, 0, -1, 3, false);
                            }
                        }
                    }
                    if (screenPhase == 7 || screenPhase == 8) {
                        Graphics curtainGraphics = screenGraphics;
                        curtainGraphics.setColor(0);
                        for (int band = 0; band < 2; band++) {
                            // letterboxEdges holds two [top, bottom) y ranges filled black.
                            curtainGraphics.fillRect(0, letterboxEdges[band << 1], 176, letterboxEdges[(band << 1) + 1] - letterboxEdges[band << 1]);
                        }
                        for (int portrait = 0; portrait < 4; portrait++) {
                            DirectUtils.getDirectGraphics(curtainGraphics)
                                    .drawPixels(bigPortraits[portrait], true, 0, 83, (portraitPositions[portrait][0] >> 7) - 41,
                                    (portraitPositions[portrait][1] >> 7) - 130, 83, 130, 0, 4444);
                        }
                        curtainGraphics.setColor(16777215);
                        // The set score is shown only while introOutroTicks is below 32. Two sets won
                        // selects the first result text.
                        if (screenPhase == 8 && introOutroTicks < 32) {
                            bigDigitSprite.drawGlyph(screenGraphics, 11, 77, 17, 0);
                            bigDigitSprite.drawGlyph(screenGraphics, setsWon[0], 37, 17, 0);
                            bigDigitSprite.drawGlyph(screenGraphics, setsWon[1], 117, 17, 0);
                            if (setsWon[0] == 2) {
                                headerFont.drawString(screenGraphics, textTable[1][55], 88, 2, 17);
                            } else {
                                headerFont.drawString(screenGraphics, textTable[1][56], 88, 2, 17);
                            }
                        }
                    }
                    if (screenPhase == 6) {
                        if (gameMode == 0 && quickMatchActive) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 18);
                            screenGraphics.fillRect(0, 169, 176, 39);
                            for (int portrait = 0; portrait < 4; portrait++) {
                                int portraitX = 0;
                                switch (portrait) {
                                    case 0:
                                        portraitX = 25;
                                        break;
                                    case 1:
                                        portraitX = 58;
                                        break;
                                    case 2:
                                        portraitX = 151;
                                        break;
                                    case 3:
                                        portraitX = 117;
                                        break;
                                    default:
                                        break;
                                }
                                // Odd-numbered curtains are anchored at the screen bottom (208),
                                // even ones at 169.
                                DirectUtils.getDirectGraphics(screenGraphics)
                                        .drawPixels(bigPortraits[portrait], true, 0, 83, portraitX - 41, (portrait % 2 == 0 ? 169 : 208) - 130,
                                        83, 130, 0, 4444);
                            }
                            bigDigitSprite.drawGlyph(screenGraphics, 11, 77, 26, 0);
                            bigDigitSprite.drawGlyph(screenGraphics, setsWon[0], 37, 26, 0);
                            bigDigitSprite.drawGlyph(screenGraphics, setsWon[1], 117, 26, 0);
                            headerFont.drawString(screenGraphics, textTable[1][54], 88, 2, 17);
                        } else if (gameMode == 1) {
                            // Result state 7 resets all mode-1 progress and session stats, then
                            // moves to state 24 with the tick counter cleared.
                            if (eventType == 7) {
                                tutorialStep = 0;
                                careerDifficulty = 0;
                                careerCompleted = false;
                                careerEndPending = false;
                                careerMatchIndex = -1;
                                careerStopIndex = 0;
                                skillPointsSpent = 0;
                                beachMatchesPlayed = 0;
                                careerMatchesPlayed = 0;
                                careerWins = 0;
                                careerLosses = 0;
                                confidenceLevel = 50;
                                playerMoney = 0;
                                payoutCount = 0;
                                partnerCharacter = 0;
                                hairStyle = 0;
                                hairColor = 0;
                                skinTone = 0;
                                outfitStyle = 0;
                                outfitColor = 0;
                                attackStat = 0;
                                techniqueStat = 0;
                                defenceStat = 0;
                                dialogOpen2 = false;
                                unseenDrillUnlock = false;
                                confidenceBonusTaken = false;
                                unseenCharacterUnlock = false;
                                highestUnlockedDrill = -1;
                                equippedFirstItem = -1;
                                equippedSecondItem = -1;
                                equippedThirdItem = -1;
                                playerName = "";
                                extraText = "";
                                for (int i = 0; i < 9; i++) {
                                    resultTextsUsed[i] = 0;
                                }
                                // This loop makes a new zeroed array four times; the outcome is
                                // one zeroed highestUnlockedDifficulty.
                                for (int i = 0; i < 4; i++) {
                                    highestUnlockedDifficulty = new int[4];
                                }
                                for (int i = 0; i < 4; i++) {
                                    stageFlags[i] = true;
                                }
                                syncRecordStore(true);
                                releaseMatchAssets();
                                frameCounter = 0;
                                screenState = 24;
                            } else {
                                drawStripedRect(0, 0, 176, 208);
                                ballSprite.drawChar(screenGraphics, 0, 15, 194, 0);
                                // Any result state other than 2 shows text 52.
                                drawScrollBox(screenGraphics, 58, 118, 95, 54, 9);
                                int textIndex;
                                if (eventType == 2) {
                                    textIndex = 53;
                                } else {
                                    textIndex = 52;
                                }
                                textFont.setCurrentPage(7);
                                textFont.drawLayoutLines(textTable[1][textIndex], textFont.layoutLines(textTable[1][textIndex], 88, 0), 105, 145, 0, -1, 3, false);
                            }
                        }
                    }
                    // The subtitle is wrapped to 162 pixels and stays on screen while
                    // matchSubtitleTicksLeft is positive.
                    if (matchSubtitleTicksLeft > 0) {
                        textFont.setCurrentPage(3);
                        String subtitle = textTable[1][matchSubtitleIndex];
                        textFont.drawLayoutLines(subtitle, textFont.layoutLines(subtitle, 162, 0), 88, 176, 0, -1, 3, false);
                    }
                    return;
                }
        }
    }



    private static void updateMatchIntroOutro() {
        introOutroTicks++;
        // introOutroTicks counts ticks of this sequence; at tick 12 in menu state 7 the next state is
        // queued.
        if(introOutroTicks == 12 && screenPhase == 7) queueBanner(8);
        // Targets for the four sprites are set once, at tick 45 of state 7 or tick 32 of state 8.
        if(introOutroTicks == 45 && screenPhase == 7 || introOutroTicks == 32 && screenPhase == 8) {
            portraitTargets[0][0] = -10624;
            portraitTargets[1][0] = -10624;
            portraitTargets[2][0] = 33152;
            portraitTargets[3][0] = 33152;
            letterboxTargets[0] = -1;
            letterboxTargets[1] = -1;
            letterboxTargets[2] = 209;
            letterboxTargets[3] = 209;
        }
        
        if(screenPhase == 7) {
            scrollX += introScrollSpeed;
            if(scrollX < -233) {
                scrollX = -233;
                introScrollSpeed = 5;
            }
            // Only stops on the way back (introScrollSpeed > 0), so scrollX first travels left to -233,
            // reverses at speed 5, and ends at -117.
            if(scrollX > -117 && introScrollSpeed > 0) {
                scrollX = -117;
                introScrollSpeed = 0;
                setMatchPhase(0);
            }         
        } else
          {
            int dx = portraitPositions[0][0] - portraitTargets[0][0];
            // Acts only once sprite 0 is within 256 units of its target and the sequence has run
            // more than 32 ticks.
            if(Math.abs(dx) < 256) {
                if(introOutroTicks > 32) {
                    if(eventType >= 2 && eventType != 7) {
                        setSoftKeyLabels(95, -1);
                        setMatchPhase(6);
                    } else {
                        changeStateAfterLoading(24);
                    }
                }
            }
        }
        
        // Ease positions a third of the way to their targets each tick; step values toward targets by 6
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 2; j++) {
                int dx = portraitTargets[i][j] - portraitPositions[i][j];
                // Integer division truncates toward zero, so a gap under 3 never closes; positions
                // can settle up to 2 units short of their targets.
                portraitPositions[i][j] += dx / 3;
            }
            
            int dy = letterboxTargets[i] - letterboxEdges[i];
            // Moves letterboxEdges one step of 6 toward letterboxTargets using the sign of dy; the next
            // line snaps to the target when within 6, so it never overshoots.
            letterboxEdges[i] += 6 * (dy > 0 ? 1 : dy >= 0 ? 0 : -1);
            if(Math.abs(dy) < 6) letterboxEdges[i] = letterboxTargets[i];
        }
        
    }

    
    // Projects world coordinates to screen space, narrowing x with depth
    public static void computePosition(int[] out, int x, int y, int z) {

        // z / 216 is integer division, so depth narrowing changes in steps; the result is divided
        // by 128 three times and scaled by 123/128. Example: x=16384*128, z=0 gives 16384*123>>7 =
        // 15744.
        out[0] = (x * (128 - (z / 216 * 62 >> 7)) >> 7 >> 7) * 123 >> 7;

        // Screen y grows as y + z shrinks; the sum is divided by 128 and scaled by 123/128.
        out[1] = (-(y + z) >> 7) * 123 >> 7;
    }

    
    public static void applyOffset(int[] values) {

        // Shifts the projected point by the current horizontal scroll plus a fixed screen origin
        // of (205, 208).
        values[0] += scrollX + 205;

        values[1] += 208;
    }


    /**
     * Restores per-minigame state for currentDrill, then enters screen state 14 and minigame
     * sub-state 0.
     */
    private static void resetDrill() {
        bannerSlideStep = 4;
        bannerPauseTimer = 0;
        danceBonus = 0;
        playerWon = false;
        switch(currentDrill) {

            case 0:
                scrollX = 0;
                playerHeatsWon = 0;
                opponentHeatsWon = 0;
                for (int i = 0; i < 4; i++) {
                    actors[i].refreshDrillPosition();
                }
                break;

            case 1:
                comboActive = false;
                // Counts penaltyFreeRounds down by one, never below 0.
                if(--penaltyFreeRounds < 0) penaltyFreeRounds = 0;
                nextStepIndex = 0;
                totalMisses = 0;
                danceTick = 0;
                creditsStarted = false;
                feedbackTimer = 0;
                message = "";
                missStreak = 0;
                inRound = false;
                barLength = 54;
                stepIconCenterX = 88;
                actors[0].setAnimation(17, 0);
                actors[1].setAnimation(17, 0);
                for (int i = 0; i < 6; i++) {
                    stepIconSlots[i][0] = 0;
                    stepIconSlots[i][1] = 0;
                }
                // Clears all 17 slots of the input history, matching the shift loop that uses
                // indices 0 to 16.
                for (int i = 0; i < 17; i++)
                    danceStepsByAge[i] = 0;
                // Clears 316 bytes of introData, the same count as the danceTick at which the
                // round animation switches.
                for (int i = 0; i < 316; i++)
                    introData[i] = 0;
                break;

            case 2:
                playerGauge = 0;
                playerGaugeFill = 0;
                playerGaugeStep = 15;
                playerGaugeIcon = 0;
                playerFighterStage = 0;
                playerGaugeReady = true;
                playerGaugeArmed = true;
                opponentGauge = 0;
                opponentGaugeFill = 0;
                opponentGaugeStep = 15;
                opponentGaugeIcon = 0;
                opponentFighterStage = 0;
                opponentGaugeReady = true;
                opponentGaugeThreshold = 0;
                break;

            case 3:
                wavesSpawned = 0;
                catchLivesLeft = 3;
                hitCount = 0;
                catchBallsRemoved = 0;
                if(difficulty == 0) {
                    panelBallPalette = randomRange(0, 1);
                } else {
                    panelBallPalette = randomRange(0, 2);
                }
                // One racer slot per wave member: 3 plus the difficulty level.
                catchBallDrawOrder = new ActorSprite[3 + difficulty];
                actors[0].refreshDrillPosition();
                // Longer round at higher difficulty: 360, 420 or 480 ticks for difficulty 0, 1 or
                // 2.
                catchRoundTicks = 360 + difficulty * 60;
                catchTimeLeft = catchRoundTicks;
                short[] source = new short[199];
                lifeIconPixels = new short[80];
                BitmapFont.setTargetBuffer(source, 16, 12);
                // The frame is saved and restored around the draw so the shared sprite keeps its
                // current frame.
                int savedFrame = actorSpriteSets[3].currentPage;
                actorSpriteSets[3].setCurrentPage(3);
                actorSpriteSets[3].drawChar(screenGraphics, 0, 8, 6, 0);
                actorSpriteSets[3].setCurrentPage(savedFrame);
                BitmapFont.target = null;
                scaleImage(16, 12, source, 10, 8, lifeIconPixels);
                break;
        }
        screenState = 14;
        drillPhase = 0;
        if(currentDrill == 1) setSoftKeyLabels(108, -1);
        else setSoftKeyLabels(95, -1);
    }


    // Per-tick update of the current minigame: input, win/loss and state transitions
    private static void updateDrill() {
        switch(drillPhase) {

            case 0:
                // Any of the confirm keys in mask 0xc020 starts the countdown.
                if((keysPressedMask & 0xc020) != 0) {
                    playTrack(10);
                    drillPhase = 1;
                    // Countdown from 3, decremented every 10 frames; sub-state 2 begins once it
                    // goes below 0.
                    drillClock = 3;
                    frameCounter = 0;
                    setSoftKeyLabels(-1, -1);
                    tutorialPanelImage = null;
                    danceRetryPrompt = false;
                }
                if(danceRetryPrompt && (keysPressedMask & 0x10000) != 0 && currentDrill == 1) {
                    drillPhase = 8;
                    optionIndex = 1;
                    frameCounter = 0;
                    return;
                }
                break;

            case 1:
                if(drillClock < 0) {
                    drillPhase = 2;
                    setSoftKeyLabels(76, -1);
                    drillClock = 0;
                    feedbackTimer = 0;
                    if(currentDrill == 3) spawnWave();
                }
                if(frameCounter % 10 == 0) drillClock--;
                break;

            case 2:
            case 7:
            switch(currentDrill) {

                case 0:
                    // Drive both actors, sync cameras, detect win/loss
                    if(drillPhase != 4) {
                        actors[2].runSprint();
                        actors[0].runSprint();
                        for (int i = 0; i < 4; i++)
                            actors[i].refreshDrillPosition();
                        // The first side to reach 3 points ends the match; both actor groups are
                        // marked finished so they stop acting.
                        if(playerHeatsWon == 3 || opponentHeatsWon == 3){
                            drillPhase = 4;
                            playerWon = playerHeatsWon == 3;
                            if(playerWon) playTrack(9);
                            else playTrack(11);
                            needsRedraw = true;
                            for(int i = 0; i < 4; i++) actors[i].finished = true;
                            for(int i = 0; i < playerHurdles.length; i++) playerHurdles[i].finished = true;
                        }
                    }
                    lastLoadStep = 0;
                    int posX = actors[0].pos[0];
                    int dx;
                    if(actors[0].flags == 0) {
                        // Scrolls to keep actor 0 near x=59 when facing 0, or x=117 otherwise, by
                        // at most 18 per tick.
                        dx = posX - 59;
                        if(dx > 18) dx = 18;
                        scrollX -= dx;
                    } else {
                        dx = 117 - posX;
                        if(dx > 18) dx = 18;
                        scrollX += dx;
                    }
                    // Scroll is clamped to the range -1430 to 0.
                    if(scrollX > 0) {
                        scrollX = 0;
                    } else if(scrollX < -1430) scrollX = -1430;
                    break;

                case 1:
                    // Shift the input history, fire scheduled events, update the score bar
                    drillClock++;
                    if(feedbackTimer > 0) {
                        feedbackTimer--;
                        if(feedbackTimer == 0) {
                            message = "";
                            if(feedbackIsMiss) {
                                actors[0].startDance(difficulty);
                                actors[0].verticalOffset = actors[1].verticalOffset;
                            }
                            feedbackIsMiss = false;
                        }
                    }
                    // Shifts the input history one slot per tick; slot 0 is then cleared and may
                    // be refilled by an event below.
                    for (int i = 16; i > 0; i--)
                        danceStepsByAge[i] = danceStepsByAge[i - 1];
                    for(int i = 0; i < 6; i++) {
                        // A checkpoint counts down from 14 while active and is freed when its
                        // timer reaches -1.
                        if(stepIconSlots[i][0] != 0) stepIconSlots[i][1]--;
                        if(stepIconSlots[i][1] == -1) stepIconSlots[i][0] = 0;
                    }
                    danceStepsByAge[0] = 0;
                    if(drillClock == 1) {
                        playTrack(0);
                        actors[1].finished = false;
                        actors[0].finished = false;
                        actors[1].startDance(difficulty);
                        actors[0].startDance(difficulty);
                    }
                    danceTick++;
                    // A scheduled event fires 15 ticks before the tick stored in its second column
                    // (value - 17 + 2); events must be sorted by that tick, since only
                    // nextStepIndex's entry is checked each tick.
                    if(nextStepIndex < danceStepSchedule[difficulty].length && danceTick == (danceStepSchedule[difficulty][nextStepIndex][1] - 17) + 2) {
                        danceStepsByAge[0] = danceStepSchedule[difficulty][nextStepIndex][0];
                        switch(danceStepSchedule[difficulty][nextStepIndex][0]) {
                            case 1:
                            case 4:
                            case 7:
                                // Each event type group has two checkpoint slots; the first free
                                // one is used, otherwise the second is overwritten.
                                if(stepIconSlots[0][0] == 0) {
                                    stepIconSlots[0][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                    stepIconSlots[0][1] = 14;
                                    break;
                                }
                                stepIconSlots[1][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                stepIconSlots[1][1] = 14;
                                break;

                            case 2:
                            case 5:
                            case 8:
                                if(stepIconSlots[2][0] == 0) {
                                    stepIconSlots[2][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                    stepIconSlots[2][1] = 14;
                                    break;
                                }
                                stepIconSlots[3][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                stepIconSlots[3][1] = 14;
                                break;

                            case 3:
                            case 6:
                            case 9:
                                if(stepIconSlots[4][0] == 0) {
                                    stepIconSlots[4][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                    stepIconSlots[4][1] = 14;
                                    break;
                                }
                                stepIconSlots[5][0] = danceStepSchedule[difficulty][nextStepIndex][0];
                                stepIconSlots[5][1] = 14;
                                break;
                        }
                        nextStepIndex++;
                    }
                    if(pendingDancerRise > 0) {
                        pendingDancerRise--;
                        actors[0].verticalOffset--;
                    }
                    if(pendingDancerRise < 0) {
                        pendingDancerRise++;
                        actors[0].verticalOffset++;
                    }
                    // At tick 316 the trails stop updating and the actors change animation; from
                    // 341 the round is scored.
                    if(danceTick == 316) {
                        if(difficulty > 0) {
                            actors[0].setAnimation(18, 0);
                            actors[1].setAnimation(18, 0);
                        } else {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                        }
                    }
                    if(danceTick >= 341) {
                        lastLoadStep = 0;
                        actors[1].finished = false;
                        actors[0].finished = false;
                        if(difficulty > 0) {
                            actors[0].setAnimation(18, 0);
                            actors[1].setAnimation(18, 0);
                        } else {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                        }
                        if(inRound) {
                            drillPhase = 6;
                            optionIndex = 0;
                        } else {
                            drillPhase = 4;
                        }
                        // The round is won when the score bar is at least 36.
                        playerWon = barLength >= 36;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }
                    if(danceTick < 316) {
                        actors[1].updateDance();
                        actors[0].updateDance();
                        stepIconCenterX = PlayerController.computeShift(actors[0].danceBeat[0], actors[0].verticalOffset);
                        stepIconCenterX += 88;
                    }
                    if(totalMisses == 0) {
                        barLength = 54;
                    } else {
                        // Score bar: hits (events minus misses) plus danceBonus/4, scaled by a
                        // factor picked from missStreak and totalMisses, divided by the event count.
                        // Example: 20 events, 2 misses, danceBonus 0, missStreak 0: 18*54/20 = 48.
                        barLength = danceStepSchedule[difficulty].length - totalMisses;
                        barLength += danceBonus / 4;
                        if(missStreak <= 1 && totalMisses < 5) barLength *= 54;
                        else if(missStreak == 0 && totalMisses >= 5) barLength *= 73;
                        else if(missStreak == 1 && totalMisses >= 5) barLength *= 58;
                        else if(missStreak == 2) barLength *= 36;
                        else if(missStreak >= 3) barLength *= 18;
                        else barLength = barLength * 176 / 240;
                        barLength /= danceStepSchedule[difficulty].length;
                    }
                    
                    int newStance = -1;
                    // Bar of 18 or below, below 36, and 36 or above choose stances 1, 6 and 3.
                    if(barLength <= 18) newStance = 1;
                    else if(barLength < 36) newStance = 6;
                    else if(barLength >= 36) newStance = 3;
                    if(markerFighter.animation != newStance) markerFighter.setAnimation(newStance, 0);
                    // After 45 ticks, an event left in slot 0 costs a retry point unless grace
                    // ticks are running; drillClock then drops by 2, so this repeats every other
                    // tick.
                    if(drillClock > 45) {
                        if(danceStepsByAge[0] > 0) {
                            if(penaltyFreeRounds == 0) danceBonus--;
                            comboActive = false;
                        }
                        drillClock -= 2;
                    }

                    if(inRound && (keysPressedMask & 0x4020) != 0) {
                        if(gameMode == 1) {
                            if(rewardedDrillDifficulties[currentDrill * 3 + difficulty] || !playerWon) changeStateAfterLoading(21);
                            else {
                                drillPhase = 5;
                                awardDrillStatPoints();
                            }
                        } else changeStateAfterLoading(13);
                    }
                    break;

                case 2:
                    // Gauge A follows the keys, gauge B fires on a random threshold
                    playerGauge += playerGaugeStep;
                    // While ready, the icon climbs 1 to 5 as the gauge fills; otherwise it cycles
                    // (5 + 3*gauge/100) mod 7.
                    if(playerGaugeReady) playerGaugeIcon = 1 + (playerGauge << 2) / 100;
                    else playerGaugeIcon = (5 + playerGauge * 3 / 100) % 7;
                    if(playerGauge >= 100) {
                        playerGauge = 100;
                        playerGaugeStep = 0;
                    }
                    if((keysHeldMask & 0x1414) != 0) {
                        // A press in mask 0x1414 scores only above 60 and when armed; pressing
                        // 0x2940 above 60 re-arms, so the two key groups must alternate.
                        if(playerGaugeReady && playerGauge > 60 && playerGaugeArmed) {
                            if(playerGaugeStep == 0) playerGaugeStep = 15;
                            if(playerGauge < 95) playerGaugeStep += 3;
                            playTrack(26);
                            playerGaugeFill += 6;
                            addGaugeHitSprite(true);
                            playerGaugeReady = false;
                            playerGaugeArmed = false;
                            playerGauge = 0;
                        }
                    } else if((keysHeldMask & 0x2940) != 0 && !playerGaugeReady && playerGauge > 60) {
                        if(playerGaugeStep == 0) playerGaugeStep = 15;
                        if(playerGauge < 95) playerGaugeStep += 3;
                        playerGaugeReady = true;
                        playerGauge = 0;
                        playerGaugeArmed = true;
                    }
                    if(playerGaugeFill > 150) {
                        drillPhase = 3;
                        playerWon = true;
                        playerGaugeFill = 150;
                        fighters[1].setAnimation(4, 15);
                        finishTimer = 30;
                    }
                    // Each stage shows the other side's fill on a 0 to 3 scale: fill*4/150 clamped
                    // to 3.
                    playerFighterStage = 0 + (opponentGaugeFill << 2) / 150;
                    if(playerFighterStage > 3) playerFighterStage = 3;
                    for(int i = 0; i < 6; i++) {
                        // Retired fighters below stance 9 are removed from the list.
                        if(fighters[i] != null && fighters[i].finished && fighters[i].animation < 9) fighters[i] = null;
                    }
                    opponentFighterStage = 0 + (playerGaugeFill << 2) / 150;
                    if(opponentFighterStage > 3) opponentFighterStage = 3;
                    opponentGauge += opponentGaugeStep;
                    int cappedOpponentGauge = opponentGauge > 100 ? 100 : opponentGauge;
                    if(opponentGaugeReady) opponentGaugeIcon = 1 + (cappedOpponentGauge << 2) / 100;
                    else opponentGaugeIcon = (5 + cappedOpponentGauge * 3 / 100) % 7;
                    // The opponent gauge fires on reaching a random threshold, toggling ready so
                    // only every other firing scores.
                    if(opponentGauge >= opponentGaugeThreshold) {
                        if(opponentGauge > 100) opponentGaugeStep = 15;
                        if(opponentGauge < 95) opponentGaugeStep += 3;
                        if(opponentGaugeReady) {
                            playTrack(26);
                            opponentGaugeFill += 6;
                            addGaugeHitSprite(false);
                        }
                        int roll = randomRange(0, 99);
                        int shortThresholdChance;
                        switch(difficulty) {
                            case 0:
                                shortThresholdChance = 50;
                                break;

                            case 1:
                                shortThresholdChance = 66;
                                break;

                            default:
                                shortThresholdChance = 75;
                                break;
                        }
                        // Chance of a short threshold of 80 is 50%, 66% or 75% by difficulty;
                        // otherwise it is 100 plus a random 40 to 80 divided by difficulty + 1.
                        if(roll < shortThresholdChance) opponentGaugeThreshold = 80;
                        else opponentGaugeThreshold = 100 + randomRange(40, 80) / (difficulty + 1);
                        opponentGaugeReady = !opponentGaugeReady;
                        opponentGauge = 0;
                    }
                    if(opponentGaugeFill > 150) {
                        drillPhase = 3;
                        playerWon = false;
                        opponentGaugeFill = 150;
                        fighters[0].setAnimation(4, 15);
                        finishTimer = 30;
                    }
                    break;

                case 3:
                    // Update sprites, spawn waves while time remains, check the end of the round
                    {
                    boolean anyAlive = false;
                    catchBallsInPlay = 0;
                    // Slots up to 3 + difficulty are scanned; a sprite whose removalCountdown reaches 1 is
                    // removed and counted as destroyed.
                    for(int i = 0; i < 3 + difficulty; i++) {
                        if(catchBalls[i] != null) {
                            anyAlive = true;
                            catchBallsInPlay++;
                            catchBalls[i].tick();
                            catchBalls[i].checkDrillLanding();
                            if(catchBalls[i].removalCountdown == 1) {
                                catchBalls[i] = null;
                                catchBallsInPlay--;
                                catchBallsRemoved++;
                            }
                        }
                    }
                    actors[0].updatePlayer();
                    for(int i = 0; i < 3 + difficulty; i++) {
                        if(catchBalls[i] != null) catchBalls[i].updateAppearance();
                    }
                    catchTimeShown = catchTimeLeft;
                    if(catchTimeLeft > 0)
                        if(waveDelay == 0) spawnWave();
                        else waveDelay--;
                    catchTimeLeft--;
                    // Enough hits end spawning early by forcing the countdown to 0.
                    if(hitCount >= 3 + difficulty && catchTimeLeft > 0) {
                        catchTimeLeft = 0;
                        catchGoalReached = true;
                    }
                    // The round ends at least 8 ticks after the countdown runs out, once no
                    // sprites remain or the hit goal was met.
                    if(catchTimeLeft <= -8 && (!anyAlive || catchBallsInPlay == 0 || catchGoalReached)) {
                        lastLoadStep = 0;
                        drillPhase = 4;
                        replayFrameHeld = true;
                        actors[0].applyCommand(0);
                        actors[0].setAnimation(0, 0);
                        actors[0].finished = true;
                        playerWon = catchLivesLeft != 0 && hitCount >= 3 + difficulty;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }}
                    break;
            }
            // Key mask 0x8000 leaves the minigame; for stage 1 it also sets the retry flag.
            if((keysPressedMask & 0x8000) != 0) {
                if(currentDrill == 1)
                    danceRetryPrompt = true;
                changeState(45);
            }
            break;

            case 3:
                if(finishTimer > 0) {
                    lastLoadStep = 0;
                    finishTimer--;
                    if(finishTimer == 0) {
                        drillPhase = 4;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }
                    if(currentDrill == 2) {
                        // At 7 ticks into the 30-tick fade, stage 2 spawns a celebration fighter
                        // on the winner's side.
                        if(finishTimer == 23) {
                            if(playerWon) {
                                fighters[2] = new Fighter(-1, 0);
                                fighters[2].sprites = fighters[0].sprites;
                                fighters[2].setAnimation(10, 2);
                                fighters[2].setPosition(124, 177);
                            } else {
                                fighters[2] = new Fighter(-1, 0);
                                fighters[2].sprites = fighters[0].sprites;
                                fighters[2].setAnimation(9, 2);
                                fighters[2].setPosition(51, 177);
                            }
                        }
                    } else if(currentDrill == 3 && finishTimer == 1) {
                        replayFrameHeld = true;
                        actors[0].applyCommand(0);
                        actors[0].setAnimation(0, 0);
                        actors[0].finished = true;
                    }
                }
                break;

            case 4:
                setSoftKeyLabels(-1, -1);
                // The end sequence waits for bannerSlideStep to count up to 16, pausing 20 ticks when
                // it reaches 7.
                if(bannerSlideStep == 16) {
                    if(currentDrill == 1) {
                        drillPhase = 6;
                        optionIndex = 0;
                    } else if(gameMode == 1) {
                        // In mode 1 a first win on this stage and difficulty goes to sub-state 5;
                        // otherwise leave via screen 21 or 13.
                        if(rewardedDrillDifficulties[currentDrill * 3 + difficulty] || !playerWon) changeStateAfterLoading(21);
                        else {
                            drillPhase = 5;
                            awardDrillStatPoints();
                        }
                    } else changeStateAfterLoading(13);
                }
                if(bannerPauseTimer > 0) {
                    bannerPauseTimer--;
                    return;
                }
                bannerSlideStep++;
                if(bannerSlideStep == 7 && bannerPauseTimer == 0) {
                    bannerPauseTimer = 20;
                    return;
                }
                break;

            case 5:
                if((keysPressedMask & 0xc020) != 0) changeStateAfterLoading(21);
                break;

            case 6:
                {
                setSoftKeyLabels(98, -1);
                boolean optionMoved = false;
                if((keysPressedMask & 0xc020) != 0) {
                    if(optionIndex == 0) {
                        drillPhase = 7;
                        inRound = true;
                        drillClock = 0;
                        danceTick = 0;
                        danceRetryPrompt = false;
                        danceBonus = 0;
                        for(int i = 0; i < 17; i++) danceStepsByAge[i] = 0;
                        comboActive = false;
                        // Same penaltyFreeRounds handling as in resetDrill: count down, never below 0.
                        if(--penaltyFreeRounds < 0) penaltyFreeRounds = 0;
                        totalMisses = 0;
                        nextStepIndex = 0;
                        creditsStarted = false;
                        actors[0].setAnimation(17, 0);
                        actors[1].setAnimation(17, 0);
                        setSoftKeyLabels(76, -1);
                        needsRedraw = true;
                    } else if(gameMode == 1) {
                        if(rewardedDrillDifficulties[currentDrill * 3 + difficulty] || !playerWon) changeStateAfterLoading(21);
                        else {
                            drillPhase = 5;
                            awardDrillStatPoints();
                        }
                    } else changeStateAfterLoading(13);
                    return;
                }
                // Masks 0x404 and 0x900 move between the two options, wrapping at both ends.
                if((keysPressedMask & 0x404) != 0) {
                    optionMoved = true;
                    optionIndex--;
                    if(optionIndex < 0) optionIndex = 1;
                }
                else if((keysPressedMask & 0x900) != 0) {
                    optionMoved = true;
                    optionIndex++;
                    if(optionIndex > 1) optionIndex = 0;
                }
                if(optionMoved) needsRedraw = true;
                }
                break;

            case 8:
            {
            setSoftKeyLabels(98, -1);
            boolean optionMoved = false;
            if((keysPressedMask & 0xc020) != 0) {
                // Option 1 restarts the stage with the retry flag set; option 0 leaves.
                if(optionIndex == 1) {
                    resetDrill();
                    drillClock = 3;
                    drillPhase = 0;
                    danceRetryPrompt = true;
                }
                else {
                    danceRetryPrompt = false;
                    if(gameMode == 1) {
                        if(rewardedDrillDifficulties[currentDrill * 3 + difficulty] || !playerWon) changeStateAfterLoading(21);
                        else {
                            drillPhase = 5;
                            awardDrillStatPoints();
                        }
                    } else changeStateAfterLoading(13);
                } return;
            }
            if((keysPressedMask & 0x404) != 0) {
                optionMoved = true;
                optionIndex--;
                if(optionIndex < 0) optionIndex = 1;
            }
            else if((keysPressedMask & 0x900) != 0) {
                optionMoved = true;
                optionIndex++;
                if(optionIndex > 1) optionIndex = 0;
            }
            if(optionMoved) needsRedraw = true;
        }
        default:
            break;
        }
    }



    private static void awardDrillStatPoints() {
        // The gauge budget grows by 10 per hit timer of the current stage, starting at 20; e.g. 3
        // hits give 50 points.
        setPointCapOrStatGain = 20 + (highestUnlockedDifficulty[currentDrill] * 10);
        // Stays -1 when every gauge in the stage's slot list is already full.
        cursorIndex = -1;
        // Slots are tried in the stage's order and only the first gauge below 100 receives points;
        // the loop stops after one spend.
        for (int slot = 0; slot < 4; slot++) {
            int spent = 0;
            switch (drillStatOrder[currentDrill][slot]) {
                case 0:
                    if (agilityLevel < 100) {
                        agilityLevel += setPointCapOrStatGain;
                        // Overflow above the 100 cap is taken back out of setPointCapOrStatGain, so setPointCapOrStatGain ends
                        // as the amount actually added, e.g. 90 plus 50 leaves setPointCapOrStatGain 10.
                        if (agilityLevel > 100) {
                            setPointCapOrStatGain -= agilityLevel - 100;
                            agilityLevel = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 1:
                    if (techniqueStat < 100) {
                        techniqueStat += setPointCapOrStatGain;
                        if (techniqueStat > 100) {
                            setPointCapOrStatGain -= techniqueStat - 100;
                            techniqueStat = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 2:
                    if (attackStat < 100) {
                        attackStat += setPointCapOrStatGain;
                        if (attackStat > 100) {
                            setPointCapOrStatGain -= attackStat - 100;
                            attackStat = 100;
                        }
                        spent = 1;
                    }
                    break;
                case 3:
                    if (defenceStat < 100) {
                        defenceStat += setPointCapOrStatGain;
                        if (defenceStat > 100) {
                            setPointCapOrStatGain -= defenceStat - 100;
                            defenceStat = 100;
                        }
                        spent = 1;
                    }
                    break;
            }
            if (spent != 0) {
                cursorIndex = drillStatOrder[currentDrill][slot];
                break;
            }
        }
        // Marks this stage and difficulty pair as used; the table is indexed three entries per
        // stage.
        rewardedDrillDifficulties[currentDrill * 3 + difficulty] = true;
        syncRecordStore(true);
    }


    /**
     * Returns the first pooled actor whose holder is -1, creating slots lazily; the pool size is
     * 3 plus difficulty, and null means every slot is taken.
     */
    private static ActorSprite acquireDrillBall(int[] pos, int x) {
        for (int i = 0; i < 3 + difficulty; i++) {
            if (catchBalls[i] == null) {
                catchBalls[i] = new ActorSprite(4, 3);
            }
            if (catchBalls[i].holder == -1) {
                catchBalls[i].makeDrillBall(28160, 1);
                catchBalls[i].setPosition(pos[0], pos[1], pos[2]);
                catchBalls[i].setSpin(0, 0);
                // Start height rises with each spawn: 280 per tick scaled down by 128, so 4 ticks
                // give 57 + 8 = 65.
                catchBalls[i].baseY = 57 + ((280 * wavesSpawned) >> 7);
                catchBalls[i].drillPalette = x;
                return catchBalls[i];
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
        int ticks = wavesSpawned;
        int interval = difficulty + 4;
        waveDelay = randomRange(3, 7);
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
        int needed = wave - catchBallsInPlay;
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
        ActorSprite actor;
        if (difficulty == 0) {
            actor = acquireDrillBall(pos, randomRange(0, 1));
        } else {
            actor = acquireDrillBall(pos, randomRange(0, 2));
        }
        int spotAccepted = 1;
        // With no particles active the first random spot is used without any spacing check.
        if (catchBallsInPlay < 1) {
            pos[0] = randomRange(2944, 18304);
            pos[1] = 0;
            pos[2] = randomRange(2944, 12928);
            if (actor != null) {
                int angle = actor.computeFlightTime(-pos[0], pos[2], height);
                actor.computeLaunchVelocity(angles, -pos[0], pos[1], pos[2], angle);
                actor.velocityX = angles[0];
                actor.velocityY = angles[1];
                actor.velocityZ = angles[2];
                actor.predictPath();
            }
        } else {
            // Pick random spots until the new actor is not too close to another one
            do {
                pos[0] = randomRange(2944, 18304);
                pos[1] = 0;
                pos[2] = randomRange(2944, 12928);
                if (actor != null) {
                    int angle = actor.computeFlightTime(-pos[0], pos[2], height);
                    actor.computeLaunchVelocity(angles, -pos[0], pos[1], pos[2], angle);
                    actor.velocityX = angles[0];
                    actor.velocityY = angles[1];
                    actor.velocityZ = angles[2];
                    actor.predictPath();
                    for (int j = 0; j < 3 + difficulty; j++) {
                        if (catchBalls[j] != null) {
                            int dx = catchBalls[j].pathPoints[4][0] - actor.pathPoints[4][0];
                            int dy = catchBalls[j].pathPoints[4][1] - actor.pathPoints[4][1];
                            // The squared distance is computed in int before widening to long, so
                            // large offsets can wrap; only the centre joint (index 4) of each
                            // actor is compared.
                            int dist = isqrt(dx * dx + dy * dy, 30);
                            // A zero distance means the actor found in the table is the new one
                            // itself; the spot stands so far, and the later actors are still compared.
                            if (dist == 0) {
                                spotAccepted = 1;
                                continue;
                            }
                            // Any other actor closer than 2816 units rejects the spot and a fresh
                            // random position is drawn; with no free actor the loop exits at once.
                            if (dist < 2816) {
                                spotAccepted = 0;
                                break;
                            }
                        }
                    }
                } else {
                    spotAccepted = 1;
                }
            } while (spotAccepted == 0);
        }
        wavesSpawned++;
    }


    /**
     * True fills the first free fighter slot among 2 and 3 with kind 5, false the first free one
     * among 4 and 5 with kind 6; when both are taken nothing happens. Fighter 0 must already exist
     * for its sprite, which the new fighters draw.
     */
    private static void addGaugeHitSprite(boolean forPlayer) {
        int i;
        if (forPlayer) {
            for (i = 2; i < 4; i++) {
                if (fighters[i] == null) {
                    fighters[i] = new Fighter(-1, 0);
                    fighters[i].sprites = fighters[0].sprites;
                    fighters[i].playOnce(5);
                    fighters[i].setPosition(84, 94);
                    return;
                }
            }
        } else {
            for (i = 4; i < 6; i++) {
                if (fighters[i] == null) {
                    fighters[i] = new Fighter(-1, 0);
                    fighters[i].sprites = fighters[0].sprites;
                    fighters[i].playOnce(6);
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
                if (!trackZeroArmed) {
                    return;
                }
                trackZeroArmed = false;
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
            if (!soundEnabled || code < 0 || code >= 27 || musicPlayers[code] == null) {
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
            if (!soundEnabled || index < 0 || index >= 27 || musicPlayers[index] == null) {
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
        if (audioPreloaded) {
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
                    musicData[resIndex] = readResource(resIndex, null);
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
            audioPreloaded = true;
        } catch (Exception ex) {
        }
    }


    private static void updateMenuHighlightTargets() {
        textFont.measureString(textTable[3][activeMenuItemKinds[mainMenuIndex]]);
        // measureString updates the shared measuredWidth and measuredHeight, so they must be read right after
        // it.
        menuCursorTargetX = 169 - BitmapFont.measuredWidth - 20;
        menuCursorTargetY = 91 + menuRowSpacing * mainMenuIndex + menuCursorOffsetY + 1;
        // Positions are laid out in rows 13 pixels apart from y = 91.
        menuBannerTargetY = 91 + menuRowSpacing * mainMenuIndex - (BitmapFont.measuredHeight >> 1) - 1 - 1;
        menuBannerTargetHeight = BitmapFont.measuredHeight + 4;
    }


    private static void drawMenu() {
        menuRowSpacing = 13;
        menuCursorOffsetY = 3;
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            titleBackground.drawChar(screenGraphics, 0, 0, 0, 0);
            // Mode 4444 is the 16-bit ARGB format of the Nokia DirectGraphics; positions held in
            // fixed point are shifted by 7 to pixels.
            DirectUtils.getDirectGraphics(screenGraphics).drawPixels(menuBannerPixels, true, 0, 176, 0, menuBannerY >> 7, 176, menuBannerPixels.length / 176, 0, 4444);
            for (int idx = 0; idx < activeMenuItemKinds.length; idx++) {
                if (mainMenuIndex == idx) {
                    if (menuExiting || menuLabelsSlidingIn) {
                        // While sliding in or out, the highlighted item is clipped to the region
                        // right of the moving x so it appears to be revealed.
                        screenGraphics.setClip(menuCursorX >> 7, 0, 176, 208);
                    }
                    if (activeMenuItemKinds[idx] != 8) {
                        textFont.setCurrentPage(3);
                        textFont.drawString(screenGraphics, textTable[3][activeMenuItemKinds[idx]], menuItemSlideX[idx] >> 7, 91 + menuRowSpacing * idx, 10);
                    } else {
                        textFont.setCurrentPage(3);
                    textFont.drawWrappedText(textTable[3][activeMenuItemKinds[idx]], menuItemSlideX[idx] >> 7, 91 + menuRowSpacing * idx, 10);
                    }
                    if (menuExiting || menuLabelsSlidingIn) {
                        screenGraphics.setClip(0, 0, 176, 208);
                    }
                } else {
                    textFont.measureString(textTable[3][activeMenuItemKinds[idx]]);
                    int fontWidth = BitmapFont.measuredWidth;
                    int lineHeight = BitmapFont.measuredHeight + 2;
                    DirectUtils.getDirectGraphics(screenGraphics).drawPixels(menuItemPixels[idx], true, 0, fontWidth, (menuItemSlideX[idx] >> 7) - fontWidth, 91 + menuRowSpacing * idx - lineHeight / 2, fontWidth, lineHeight, 0, 4444);
                }
                // Item 5 gets an extra marker while the board size is zero or less.
                if (activeMenuItemKinds[idx] == 5 && albumPhotoCount <= 0) {
                    textFont.measureString(textTable[3][activeMenuItemKinds[idx]]);
                    cursorSprite.drawChar(screenGraphics, 4, (menuItemSlideX[idx] >> 7) - BitmapFont.measuredWidth - 7, 91 + menuRowSpacing * idx - 5, 0);
                }
            }
        }
        textFont.measureString(textTable[3][activeMenuItemKinds[mainMenuIndex]]);
        int iconX = menuCursorX >> 7;
        if (AppConfig.packLoaded && AppConfig.isNew()) {
            textFont.measureString(textTable[3][activeMenuItemKinds[4]]);
            int hintX = 148 - BitmapFont.measuredWidth - 2;
            int hintY = 91 + (menuRowSpacing << 2) - 3;
            if (activeMenuItemKinds[mainMenuIndex] == 8) {
                iconX -= 19;
            }
            // The hint blinks: on one frame in eight its area is repainted with the background
            // instead.
            if (frameCounter % 8 != 0) {
                screenGraphics.drawImage(hintImage, hintX, hintY, 0);
            } else {
                screenGraphics.setClip(hintX, hintY, 21, 7);
                titleBackground.drawChar(screenGraphics, 0, 0, 0, 0);
                DirectUtils.getDirectGraphics(screenGraphics).drawPixels(menuBannerPixels, true, 0, 176, 0, menuBannerY >> 7, 176, menuBannerPixels.length / 176, 0, 4444);
                screenGraphics.setClip(0, 0, 176, 208);
            }
        }
        // The cursor cycles through frames 0 to 3, one per frame.
        cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, iconX, menuCursorY >> 7, 0);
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
        textFont.setCurrentPage(3);
         textFont.drawString(screenGraphics, textTable[row][col], 88, 6, 3);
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


    private static void updatePlayerEditorInput() {
        // This branch runs unless key 0x10000 is held or the last key was -8 while on screen 17.
        if ((keysPressedMask & 0x10000) == 0 && lastKeyCode != -8 || screenState != 17) {
            if (cursorIndex != 0 && cursorIndex != 1) {
                // Confirm needs both names and both codes entered and the current choice allowed.
                if ((keysPressedMask & 0xc020) != 0 && playerName != "" && extraText != "" && playerNameChars[0] != ' ' && extraTextChars[0] != ' ' && appearanceAllowed) {
                    int changed = 0;
                    if (screenState != 17) {
                        // Progress rises by 5, capped at 100, only once per pending change and
                        // only when some setting differs from the saved copy.
                        if ((hairStyle != editHairStyle || hairColor != editHairColor || outfitStyle != editOutfitStyle || outfitColor != editOutfitColor || skinTone != editSkinTone) && !confidenceBonusTaken) {
                            confidenceLevel += 5;
                            if (confidenceLevel > 100) {
                                confidenceLevel = 100;
                            }
                            confidenceBonusTaken = true;
                            changed = 1;
                        }
                        changeState(22);
                    } else {
                        cursorIndex = 0;
                        playerName = playerName.trim();
                        extraText = extraText.trim();
                        screenPhase = 1;
                        needsRedraw = true;
                    }
                    // The saved copy is refreshed every confirm so the next comparison starts from
                    // the current settings.
                    hairStyle = editHairStyle;
                    hairColor = editHairColor;
                    outfitStyle = editOutfitStyle;
                    outfitColor = editOutfitColor;
                    skinTone = editSkinTone;
                    if (changed != 0) {
                        syncRecordStore(true);
                    }
                } else if ((keysPressedMask & 0x404) != 0) {
                    // On screen 23 the cursor never goes below 2, wrapping to 6; on screen 17 it
                    // wraps from 0 to 6.
                    if ((--cursorIndex < 0 && screenState == 17) || (cursorIndex < 2 && screenState == 23)) {
                        cursorIndex = 6;
                    }
                    needsRedraw = true;
                } else if ((keysPressedMask & 0x900) != 0) {
                    if (++cursorIndex > 6) {
                        if (screenState == 17) {
                            cursorIndex = 0;
                        } else if (screenState == 23) {
                            cursorIndex = 2;
                        }
                    }
                    needsRedraw = true;
                } else if ((keysPressedMask & 0x1010) != 0 || (keysPressedMask & 0x2040) != 0) {
                    // Left or right cycles the setting under the cursor within its own range:
                    // 0..5, 0..3, 0..3, 0..5 or 0..7.
                    switch (cursorIndex) {
                        case 2: {
                            if ((keysPressedMask & 0x1010) != 0) {
                                if (--editHairStyle < 0) {
                                    editHairStyle = 5;
                                }
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++editHairStyle > 5) {
                                    editHairStyle = 0;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if ((keysPressedMask & 0x1010) != 0) {
                                if (--editHairColor < 0) {
                                    editHairColor = 3;
                                }
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++editHairColor > 3) {
                                    editHairColor = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if ((keysPressedMask & 0x1010) != 0) {
                                if (--editSkinTone < 0) {
                                    editSkinTone = 3;
                                }
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++editSkinTone > 3) {
                                    editSkinTone = 0;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if ((keysPressedMask & 0x1010) != 0) {
                                if (--editOutfitStyle < 0) {
                                    editOutfitStyle = 5;
                                }
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++editOutfitStyle > 5) {
                                    editOutfitStyle = 0;
                                }
                            }
                            break;
                        }
                        case 6: {
                            if ((keysPressedMask & 0x1010) != 0) {
                                if (--editOutfitColor < 0) {
                                    editOutfitColor = 7;
                                }
                            } else if ((keysPressedMask & 0x2040) != 0) {
                                if (++editOutfitColor > 7) {
                                    editOutfitColor = 0;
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
                    playerNameCharCommitted = true;
                    playerNameLastKey = 0;
                } else if (currentTime - keyLastTime > 1500L && cursorIndex == 1) {
                    extraTextCharCommitted = true;
                    extraTextLastKey = 0;
                }
                if ((keysPressedMask & 0x3ff) != 0) {
                    if (cursorIndex == 0) {
                        typePlayerNameKey(lastKeyCode);
                    } else if (cursorIndex == 1) {
                        typeExtraTextKey(lastKeyCode);
                    }
                    needsRedraw = true;
                } else if ((keysPressedMask & 0x800) != 0) {
                    ++cursorIndex;
                    needsRedraw = true;
                } else if ((keysPressedMask & 0x400) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 6;
                    }
                    needsRedraw = true;
                } else if ((keysPressedMask & 0xc000) != 0 && playerName != "" && extraText != "" && playerNameChars[0] != ' ' && extraTextChars[0] != ' ' && appearanceAllowed) {
                    cursorIndex = 0;
                    screenPhase = 1;
                    playerName = playerName.trim();
                    extraText = extraText.trim();
                    needsRedraw = true;
                }
            }
        } else if ((playerNameChars[0] != ' ' || cursorIndex != 0) && (extraTextChars[0] != ' ' || cursorIndex != 1) && cursorIndex <= 1) {
            if (cursorIndex == 0) {
                typePlayerNameKey(lastKeyCode);
            } else if (cursorIndex == 1) {
                typeExtraTextKey(lastKeyCode);
            }
            lastKeyCode = 0;
        } else {
            pendingAction = 5;
            setSoftKeyLabels(98, 99);
            needsRedraw = true;
        }
        // Confirming is allowed only when all three chosen values are enabled in their tables.
        if (ownedHairStyles[editHairStyle] && ownedOutfitStyles[editOutfitStyle] && ownedOutfitColors[editOutfitColor]) {
            appearanceAllowed = true;
        } else {
            appearanceAllowed = false;
        }
        if (screenState == 17 && pendingAction != 5) {
            if (playerNameChars[0] != ' ' && extraTextChars[0] == ' ' && cursorIndex == 0 || playerNameChars[0] == ' ' && extraTextChars[0] != ' ' && cursorIndex == 1) {
                setSoftKeyLabels(-1, 100);
            } else if (playerNameChars[0] == ' ' || extraTextChars[0] == ' ') {
                setSoftKeyLabels(-1, 99);
            } else if (playerNameChars[0] != ' ' && extraTextChars[0] != ' ' && (cursorIndex == 0 || cursorIndex == 1)) {
                if (appearanceAllowed) {
                    setSoftKeyLabels(96, 100);
                } else {
                    setSoftKeyLabels(-1, 100);
                }
            } else if (playerNameChars[0] != ' ' && extraTextChars[0] != ' ' && cursorIndex != 0 && cursorIndex != 1) {
                if (appearanceAllowed) {
                    setSoftKeyLabels(96, 99);
                } else {
                    setSoftKeyLabels(-1, 99);
                }
            }
        } else if (screenState == 23) {
            if (appearanceAllowed) {
                setSoftKeyLabels(94, 93);
            } else {
                setSoftKeyLabels(-1, 93);
            }
        }
    }


    /**
     * Layers are drawn back to front: the back layer, then the front layer, then the buttons on
     * top, all at the same point.
     */
    private static void drawPlayerLooks(Graphics g, int x, int y, int hairPalette, int hairFrame, int outfitPalette, int outfitFrame, int skinPalette) {
        portraitBodySprite.setCurrentPage(skinPalette);
        portraitHairSprite.setCurrentPage(hairPalette);
        portraitOutfitSprite.setCurrentPage(outfitPalette);
        portraitBodySprite.drawChar(g, 0, x, y, 0);
        portraitOutfitSprite.drawChar(g, outfitFrame, x, y, 0);
        portraitHairSprite.drawChar(g, hairFrame, x, y, 0);
    }



	// ------------------------ 命名界面绘图函数 ------------------------

	private static void drawPlayerEditor() {
		int labelRowSpacing = 0;// 最后一个标签列表的行距
		// The whole static layout is painted only when needsRedraw is set. The parts below this
		// block (input underlines, typed text and arrows) are painted every call so they can blink
		// and animate.
		if (needsRedraw) {
			// need not to draw repetitively
			// bk
			screenGraphics.setClip(0, 0, 176, 208);
			drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);

			textFont.setCurrentPage(3);
			textFont.setCurrentPage(7);

			// 画两个输入行的底线
			if (screenState == 17) {
				drawGradientRect(screenGraphics, 18, 30, 139, 1, 16558413, 16768665, true);
				drawLineAbove(18, 30, 157, 30, borderLight, 2, true);
				drawLineBelow(18, 31, 157, 31, borderDark, 2, true);
				drawGradientRect(screenGraphics, 18, 49, 139, 1, 16558413, 16768665, true);
				drawLineAbove(18, 49, 157, 49, borderLight, 2, true);
				drawLineBelow(18, 50, 157, 50, borderDark, 2, true);
			}

			// 画方框
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			drawLineAbove(7, 61, 168, 61, borderLight, 2, true);
			drawLineBelow(7, 192, 168, 192, borderDark, 2, true);
			screenGraphics.drawLine(7, 65, 66, 65);
			screenGraphics.drawLine(66, 65, 80, 65);
			screenGraphics.drawLine(80, 65, 87, 72);
			screenGraphics.drawLine(87, 72, 168, 72);
			screenGraphics.drawLine(7, 110, 66, 110);
			screenGraphics.drawLine(66, 110, 80, 110);
			screenGraphics.drawLine(80, 110, 87, 117);
			screenGraphics.drawLine(87, 117, 168, 117);
			screenGraphics.drawLine(7, 133, 88, 133);
			screenGraphics.drawLine(88, 133, 97, 133);
			screenGraphics.drawLine(97, 133, 104, 140);
			screenGraphics.drawLine(104, 140, 168, 140);

			textFont.setCurrentPage(3);

			// 填写提示
			for (int i = 0; i <= 1; i++) {
				// After both loops labelRowSpacing holds 22, the label row spacing. The lock icons further
				// down use it as an offset: 71 + 22*3 = 137 and 71 + (22 << 2) = 159.
				labelRowSpacing = 19;
				if (screenState == 17) {
					textFont.drawString(screenGraphics, textTable[0][110 + i], 22, 21 + 19 * i, 6);
				} else if (screenState == 23) {
					textFont.drawString(screenGraphics, textTable[0][53 + i], 22, 21 + 19 * i, 6);
				}
			}
			// 各项标签
			for (int i = 2; i <= 6; i++) {
				labelRowSpacing = 22;
				textFont.drawString(screenGraphics, textTable[0][110 + i], 11, 65 + 22 * (i - 2), 6);
			}

			// 选定项目的图层, 未解锁时用默认值
			int hairFrame = 0, outfitFrame = 0, previewX = 95, previewY = 102, outfitPalette;
			outfitPalette = 8;
			int hairPalette = 4;

			if (ownedHairStyles[editHairStyle]) {
				hairPalette = editHairColor;
				hairFrame = 0 + editHairStyle;
			}
			// Both flags must allow their values before the chosen value replaces the default. A
			// locked entry in either array keeps the preview on value 8.
			if ((ownedOutfitStyles[editOutfitStyle]) && (ownedOutfitColors[editOutfitColor])) {
				outfitPalette = editOutfitColor;
				outfitFrame = 0 + editOutfitStyle;
			}
			drawPlayerLooks(screenGraphics, previewX, previewY, hairPalette, hairFrame, outfitPalette, outfitFrame, editSkinTone);

			textFont.setCurrentPage(10);
			// 未解锁的项目画图标和提示
			if (!ownedHairStyles[editHairStyle]) {
				cursorSprite.drawChar(screenGraphics, 4, 85, 71, 0);
				textFont.drawString(screenGraphics, textTable[0][90], hairLockLabelX, hairLockLabelY, 3);
			}
			if (!ownedOutfitStyles[editOutfitStyle]) {
				cursorSprite.drawChar(screenGraphics, 4, 85, 71 + labelRowSpacing * 3, 0);
				textFont.drawString(screenGraphics, textTable[0][90], outfitLockLabelX, outfitLockLabelY, 3);
			}
			if (!ownedOutfitColors[editOutfitColor]) {
				cursorSprite.drawChar(screenGraphics, 4, 85, 71 + (labelRowSpacing << 2), 0);
				textFont.drawString(screenGraphics, textTable[0][90], outfitLockLabelX, outfitLockLabelY, 3);
			}

			cursorSprite.drawChar(screenGraphics, 9, 66, 191, 0);
			// Index 8 marks the row under the cursor and index 7 the others. Rows 2 to 6 of
			// cursorIndex map to the five option lines.
			textFont.setCurrentPage(cursorIndex == 2 ? 8 : 7);
			textFont.drawString(screenGraphics, textTable[0][120 + editHairStyle], 46, 74, 3);
			textFont.setCurrentPage(cursorIndex == 3 ? 8 : 7);
			textFont.drawString(screenGraphics, textTable[0][126 + editHairColor], 46, 96, 3);
			textFont.setCurrentPage(cursorIndex == 4 ? 8 : 7);
			textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][119]).append(" ").append(editSkinTone + 1)
					.toString(), 46, 118, 3);
			textFont.setCurrentPage(cursorIndex == 5 ? 8 : 7);
			textFont.drawString(screenGraphics, textTable[0][130 + editOutfitStyle], 46, 140, 3);
			textFont.setCurrentPage(cursorIndex == 6 ? 8 : 7);
			textFont.drawString(screenGraphics, textTable[0][138 + editOutfitColor], 46, 162, 3);

			// 画SOFT文字
			drawHeader(screenGraphics, 0, screenState == 17 ? 149 : 152); // left soft & right
		}

		// 重画当前输入行的底线
		if (cursorIndex == 0) {
			// Only the underline strip of the active input row is cleared and redrawn. This erases
			// the last blink frame without repainting the full screen.
			screenGraphics.setClip(21, 27, 80, 7);
			drawGradientRect(screenGraphics, 18, 30, 139, 1, 16558413, 16768665, true);
			drawLineAbove(18, 30, 157, 30, borderLight, 2, true);
			drawLineBelow(18, 31, 157, 31, borderDark, 2, true);
		} else if (cursorIndex == 1) {
			screenGraphics.setClip(21, 46, 80, 7);
			drawGradientRect(screenGraphics, 18, 49, 139, 1, 16558413, 16768665, true);
			drawLineAbove(18, 49, 157, 49, borderLight, 2, true);
			drawLineBelow(18, 50, 157, 50, borderDark, 2, true);
		}
		// 恢复画面size
		screenGraphics.setClip(0, 0, 176, 208);
		textFont.setCurrentPage(cursorIndex == 0 ? 8 : 7);
		// 如果cursor预处于名字編輯部分
		if (cursorIndex == 0) {

			// The first character being ' ' means the name buffer is empty. With playerNameCharCommitted
			// false, the character at playerNameCharPosition is still being cycled, so it blinks in place
			// instead of a trailing underscore.
			if (playerNameChars[0] != ' ' && (playerNameCharCommitted == false)) {
				textFont.drawString(
						screenGraphics,
						new StringBuffer()
								.append("")
								.append(playerName.substring(0, playerNameCharPosition))
								.append((frameCounter / 2) % 5 == 0 ? "" : playerName.substring(playerNameCharPosition, playerNameCharPosition + 1))
								.toString(), 25, 34, 36);
			} else if ((playerNameChars[0] != ' ') && (playerNameCharCommitted == true)) {
				// When the last key was not clearKey and there is room (playerNameCharPosition < 9), the
				// current character is committed and an underscore blinks at the next slot.
				if (playerNameLastKey != clearKey && playerNameCharPosition < 9) {
					textFont.drawString(
							screenGraphics,
							new StringBuffer().append("")
									.append(playerName.substring(0, playerNameCharPosition + 1))
									.append((frameCounter / 2) % 5 == 0 ? "" : "_").toString(), 25, 34, 36);
				} else {
					textFont.drawString(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(playerName.substring(0, playerNameCharPosition))
									.append((frameCounter / 2) % 5 == 0 ? "" : playerName.substring(playerNameCharPosition,
											playerNameCharPosition + 1)).toString(), 25, 34, 36);
				}
			} else if (playerNameChars[0] == ' ') {
				// An empty line shows only a blinking underscore.
				textFont.drawString(screenGraphics, (frameCounter / 2) % 5 == 0 ? "" : "_", 25, 34,
						36);
			}
		} else {
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(playerName).toString(), 25, 34, 36);
		}

		textFont.setCurrentPage(cursorIndex == 1 ? 8 : 7);
		// 如果cursor预处于头衔輸入部分
		if (cursorIndex == 1) {
			// The title line uses the same rules as the name line, with extraTextCharPosition and extraTextCharCommitted in
			// place of playerNameCharPosition and playerNameCharCommitted.
			if ((extraTextChars[0] != ' ') && (extraTextCharCommitted == false)) {
				textFont.drawString(
						screenGraphics,
						new StringBuffer()
								.append("")
								.append(extraText.substring(0, extraTextCharPosition))
								.append((frameCounter / 2) % 5 == 0 ? "" : extraText.substring(extraTextCharPosition,
										extraTextCharPosition + 1)).toString(), 25, 53, 36);
			} else if (extraTextChars[0] != ' ' && extraTextCharCommitted) {
				if ((extraTextLastKey != clearKey) && (extraTextCharPosition < 9)) {
					textFont.drawString(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(extraText.substring(0, extraTextCharPosition + 1))
									.append((frameCounter / 2) % 5 == 0 ? "" : "_").toString(), 25, 53,
							36);
				} else {
					textFont.drawString(
							screenGraphics,
							new StringBuffer()
									.append("")
									.append(extraText.substring(0, extraTextCharPosition))
									.append((frameCounter / 2) % 5 == 0 ? "" : extraText.substring(extraTextCharPosition,
											extraTextCharPosition + 1)).toString(), 25, 53, 36);
				}
			} else if (extraTextChars[0] == ' ') {
				textFont.drawString(screenGraphics, (frameCounter / 2) % 5 == 0 ? "" : "_", 25, 53, 36);
			}
		} else {
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(extraText).toString(), 25, 53, 36);
		}

		// 画选择箭头
		if (cursorIndex > 1) {
			// 左边箭头
			screenGraphics.setClip(7, 71 + ((cursorIndex - 2) * 22), 9, 7);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawChar(screenGraphics, 13, 13 - ((frameCounter / 2) % 4), 74
					+ ((cursorIndex - 2) * 22), 0);
			// 右边箭头
			screenGraphics.setClip(76, 71 + ((cursorIndex - 2) * 22), 9, 7);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawChar(screenGraphics, 14, 78 + (frameCounter / 2) % 4, 74
					+ ((cursorIndex - 2) * 22), 0);
		} else {
			if (cursorIndex > 1) {
				return;
			}

			// The two input rows get horizontal arrows while empty and vertical bobbing arrows
			// once they hold text. Each arrow area is cleared with the page gradient first.
			if (playerNameChars[0] == ' ' && cursorIndex == 0 || (extraTextChars[0] == ' ' && cursorIndex == 1)) {
				screenGraphics.setClip(5, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawChar(screenGraphics, 14, 11 - (frameCounter / 2) % 4, 30 + cursorIndex
						* 19, 0);
				screenGraphics.setClip(159, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawChar(screenGraphics, 13, 164 + (frameCounter / 2) % 4,
						30 + cursorIndex * 19, 0);
			} else if (playerNameChars[0] != ' ' && cursorIndex == 0 || (extraTextChars[0] != ' ' && cursorIndex == 1)) {
				screenGraphics.setClip(5, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawChar(screenGraphics, 15, 11, 30 + cursorIndex * 19
						- (frameCounter / 2) % 4, 0);
				screenGraphics.setClip(159, 26 + cursorIndex * 19, 11, 9);
				drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
				cursorSprite.drawChar(screenGraphics, 15, 164, 30 + cursorIndex * 19
						- (frameCounter / 2) % 4, 0);
			}
		}
		// 恢复SIZE
		screenGraphics.setClip(0, 0, 176, 208);
	}


	// -------------------------------- 命名状态监控函数－------------------------------------------
	private static void resetTextEntry() // 重置输入
	{
		lastKeyCode = 0;
		playerNameLastKey = 0;
		extraTextLastKey = 0;
		playerNameKeyDigit = 0;
		playerNameKeyCharIndex = 0;
		extraTextKeyDigit = 0;
		extraTextKeyCharIndex = 0;
		// The time of the last key press starts at now, so the first press is measured from the
		// reset.
		keyLastTime = System.currentTimeMillis();
		playerNameCharCommitted = false;
		extraTextCharCommitted = false;
	}


	/**
	 * 输入玩家名字
	 */
	private static void typePlayerNameKey(int key) { // 输入处理函数
		// Only digit keys, clearKey and key code -8 are handled. Any other key is ignored.
		if (key >= '0' && key <= '9' || key == clearKey || key == -8) {
			if (key == clearKey || key == -8) // 清除字符
			{
				// Deletion is skipped when the current slot holds a character, the edit flag is
				// set and playerNameCharPosition < 9. Otherwise the slot is blanked and the cursor steps back,
				// clamped at 0, with slot 0 set to ' ' so the line reads as empty.
				if (!(playerNameChars[playerNameCharPosition] != ' ' && playerNameCharCommitted && playerNameCharPosition < 9)) {
					playerNameChars[playerNameCharPosition] = ' ';
					playerNameCharPosition--;
					if (playerNameCharPosition < 0) {
						playerNameCharPosition = 0;
						playerNameChars[0] = ' ';
					}
				}
				playerNameCharCommitted = false;
				currentTime = 0L;
				keyLastTime = System.currentTimeMillis();
				playerName = String.valueOf(playerNameChars);
				// playerNameKeyCharIndex -1 and playerNameLastKey = clearKey make the next digit start at the first
				// character of its key table, via the cycling branch below.
				playerNameKeyCharIndex = -1;
				playerNameLastKey = clearKey;
				needsRedraw = true;
				return;
			}

			// 新输入处理
			if (playerNameChars[0] == ' ') {
				// On an empty buffer, pos -1 lets the increment below land on slot 0.
				playerNameCharPosition = -1;
			}
			playerNameKeyDigit = key - '0'; // 按键对应的字符表index
			// This is multi-tap input. Repeating the same key within 1500 ms cycles through that
			// key's characters, wrapping to 0 past the end of its keyCharTable row. After 1500 ms
			// the same key starts a new character in the next slot.
			if (playerNameLastKey == key || playerNameLastKey == clearKey) {
				if ((currentTime - keyLastTime) >= 1500L && playerNameLastKey != clearKey) {
					if (playerNameLastKey == key) // 重新输入
					{
						playerNameCharPosition++;
						playerNameKeyCharIndex = 0;
						// The cursor is capped at slot 9, so at most 10 characters are stored.
						// Further presses overwrite the last slot.
						if (playerNameCharPosition > 9) {
							playerNameCharPosition = 9;
						}
					}
				} else {
					playerNameKeyCharIndex++;
					if (playerNameKeyCharIndex > keyCharTable[playerNameKeyDigit].length - 1) {
						playerNameKeyCharIndex = 0;
					}
				}
			} else {
				// A different key always starts a new character in the next slot at table index 0.
				if (playerNameLastKey != key) // 输入了新的字符
				{
					playerNameKeyCharIndex = 0;
					playerNameCharPosition++;
					if (playerNameCharPosition > 9) {
						playerNameCharPosition = 9;
					}
				}
			}
			// 数组保护
			if (playerNameCharPosition < 0) {
				playerNameCharPosition = 0;
			}
			// 写入字符
			playerNameChars[playerNameCharPosition >= 0 ? playerNameCharPosition : 0] = keyCharTable[playerNameKeyDigit >= 0 ? playerNameKeyDigit : 0][playerNameKeyCharIndex >= 0 ? playerNameKeyCharIndex
					: 0];
			playerName = String.valueOf(playerNameChars);
			// 记录上次按键
			playerNameLastKey = key;
			currentTime = 0L;
			// 记录按键时间
			keyLastTime = System.currentTimeMillis();
			playerNameCharCommitted = false;
		}
	}


	/**
	 * 输入玩家头衔
	 */
	private static void typeExtraTextKey(int key) { // 输入处理函数
		// Same multi-tap rules as typePlayerNameKey, applied to the title buffer extraTextChars.
		if (key >= '0' && key <= '9' || key == clearKey || key == -8) {
			if (key == clearKey || key == -8) {
				if (!(extraTextChars[extraTextCharPosition] != ' ' && extraTextCharCommitted && extraTextCharPosition < 9)) {
					extraTextChars[extraTextCharPosition] = ' ';
					extraTextCharPosition--;
					if (extraTextCharPosition < 0) {
						extraTextCharPosition = 0;
						extraTextChars[0] = ' ';
					}
				}
				extraTextCharCommitted = false;
				currentTime = 0L;
				keyLastTime = System.currentTimeMillis();
				extraText = String.valueOf(extraTextChars);
				extraTextKeyCharIndex = -1;
				extraTextLastKey = clearKey;
				needsRedraw = true;
				return;
			}
			// 若为空则, offset 位于 0
			if (extraTextChars[0] == ' ') {
				extraTextCharPosition = -1;
			}
			// 获得按键index
			extraTextKeyDigit = key - '0';
			if (extraTextLastKey == key || extraTextLastKey == clearKey) {
				if ((currentTime - keyLastTime) >= 1500L && extraTextLastKey != clearKey) {
					if (extraTextLastKey == key) {
						extraTextCharPosition++;
						extraTextKeyCharIndex = 0;
						if (extraTextCharPosition > 9) {
							extraTextCharPosition = 9;
						}
					}
				} else {
					extraTextKeyCharIndex++;
					if (extraTextKeyCharIndex > keyCharTable[extraTextKeyDigit].length - 1) {
						extraTextKeyCharIndex = 0;
					}
				}
			} else if (extraTextLastKey != key) {
				extraTextKeyCharIndex = 0;
				extraTextCharPosition++;
				if (extraTextCharPosition > 9) {
					extraTextCharPosition = 9;
				}
			}
			// 数组保护
			if (extraTextCharPosition < 0) {
				extraTextCharPosition = 0;
			}
			// 写入字符
			extraTextChars[extraTextCharPosition >= 0 ? extraTextCharPosition : 0] = keyCharTable[extraTextKeyDigit >= 0 ? extraTextKeyDigit : 0][extraTextKeyCharIndex >= 0 ? extraTextKeyCharIndex
					: 0];
			extraText = String.valueOf(extraTextChars);
			extraTextLastKey = key;
			currentTime = 0L;
			keyLastTime = System.currentTimeMillis();
			extraTextCharCommitted = false;
		}
	}


	// -------------------------------- 状态监控函数－ 角色状态--------------------------------------
	private static void drawStatAllocation() {
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 208);
			drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
			// 画提示字符串
			textFont.setCurrentPage(3);
			for (int i = 0; i <= 1; i++) {
				textFont.drawString(screenGraphics, textTable[0][53 + i], 22, 21 + 19 * i, 6);
			}
			// 角色文字
			textFont.setCurrentPage(7);
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(playerName).toString(), 25, 34, 36);
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(extraText).toString(), 25, 53, 36);
			// 画方框
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			drawLineAbove(7, 61, 168, 61, borderLight, 2, true);
			drawLineBelow(7, 192, 168, 192, borderDark, 2, true);

			// 画进度条
			textFont.setCurrentPage(8);
			// The label shows the remaining count, 50 - skillPointsSpent.
			textFont.drawString(screenGraphics, new StringBuffer().append(50 - skillPointsSpent).append(" ")
					.append(textTable[0][148]).toString(), 88, 91, 3);
			textFont.setCurrentPage(7);
			if (50 - skillPointsSpent > 0) {
				// 左边第一个
				barSprites.drawChar(screenGraphics, 2, 17, 78, 0);
			} else {
				// 左边第二个
				barSprites.drawChar(screenGraphics, 4, 25, 78, 1);
			}
			// 画中间的框框
			for (int i = 25; i < 150; i += 8) {
				barSprites.drawChar(screenGraphics, 5, i, 78, 0);
			}
			// 画中间填充部分
			for (int i = 25; i < 25
					+ (124 * ((48 - skillPointsSpent + 1 << 7) / 48) >> 7); i++) {
				barSprites.drawChar(screenGraphics, 3, i, 78, 0);
			}
			// 画最后一个
			if (50 - skillPointsSpent == 50) {
				barSprites.drawChar(screenGraphics, 2, 158, 78, 1);
			} else {
				barSprites.drawChar(screenGraphics, 4, 150, 78, 0);
			}

			textFont.setCurrentPage(3);
			// 画属性字眼
			textFont.drawString(screenGraphics, textTable[0][212], 88, 68, 3);
			for (int i = 0; i <= 3; i++) {
				if (cursorIndex == i) {
					textFont.setCurrentPage(8);
				} else {
					textFont.setCurrentPage(7);
				}
				textFont.drawString(screenGraphics, textTable[0][213 + i], 88, 107 + 22 * i + 7 + 1, 3);
				textFont.setCurrentPage(3);
				textFont.drawString(screenGraphics, textTable[0][58 + i], 11, 107 + 22 * i, 6);
			}
			// 在预览框内画图层
			screenGraphics.setClip(112, 13, 50, 43);
			drawGradientRect(screenGraphics, 112, 13, 49, 42, 16558413, 16768665, false);
			// The preview draws the back layer first, then the button sprite on top, both clipped
			// to the 50x43 frame.
			portraitBodySprite.setCurrentPage(skinTone);
			portraitBodySprite.drawChar(screenGraphics, 0, 102, 55, 0);
			portraitHairSprite.setCurrentPage(hairColor);
			portraitHairSprite.drawChar(screenGraphics, hairStyle, 102, 55, 0);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(112, 13, 49, 42);

			// 恢复画面size
			screenGraphics.setClip(0, 0, 176, 208);

			// 画数值
			if (cursorIndex == 0) {
				textFont.setCurrentPage(8);
			} else {
				textFont.setCurrentPage(7);
			}

			// The numbers are right-aligned at x 146 and the suffix text is left-aligned at the
			// same x.
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(attackStat).toString(), 146,
					107, 10);
			textFont.drawString(screenGraphics, textTable[3][25], 146, 107, 6);
			if (cursorIndex == 1) {
				textFont.setCurrentPage(8);
			} else {
				textFont.setCurrentPage(7);
			}

			textFont.drawString(screenGraphics, new StringBuffer().append("").append(agilityLevel).toString(), 146,
					129, 10);
			textFont.drawString(screenGraphics, textTable[3][25], 146, 129, 6);
			if (cursorIndex == 2) {
				textFont.setCurrentPage(8);
			} else {
				textFont.setCurrentPage(7);
			}
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(defenceStat).toString(), 146,
					151, 10);
			textFont.drawString(screenGraphics, textTable[3][25], 146, 151, 6);
			if (cursorIndex == 3) {
				textFont.setCurrentPage(8);
			} else {
				textFont.setCurrentPage(7);
			}
			textFont.drawString(screenGraphics, new StringBuffer().append("").append(techniqueStat).toString(), 146,
					173, 10);
			textFont.drawString(screenGraphics, textTable[3][25], 146, 173, 6);

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 103, 44, 6);
			// The left cap frame shows whether the stat is zero. The right cap frame shows whether
			// it is 100.
			if (attackStat == 0)// 最左边的图片
			{
				barSprites.drawChar(screenGraphics, 1, 69, 103, 0);
			} else {
				barSprites.drawChar(screenGraphics, 0, 69, 103, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 104, 44, 5);
			fillRect(0xFF9900, 74, 104, 44 * (attackStat - 1) / 99, 5);
			if (attackStat == 100) {
				barSprites.drawChar(screenGraphics, 0, 120, 103, 1);
			} else {
				barSprites.drawChar(screenGraphics, 1, 120, 103, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 125, 44, 6);
			if (agilityLevel == 0)// 最左边的图片
			{
				barSprites.drawChar(screenGraphics, 1, 69, 125, 0);
			} else {
				barSprites.drawChar(screenGraphics, 0, 69, 125, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 126, 44, 5);
			fillRect(0xFF9900, 74, 126, 44 * (agilityLevel - 1) / 99,
					5);
			if (agilityLevel == 100) {
				barSprites.drawChar(screenGraphics, 0, 120, 125, 1);
			} else {
				barSprites.drawChar(screenGraphics, 1, 120, 125, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 147, 44, 6);
			if (defenceStat == 0)// 最左边的图片
			{
				barSprites.drawChar(screenGraphics, 1, 69, 147, 0);
			} else {
				barSprites.drawChar(screenGraphics, 0, 69, 147, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 148, 44, 5);
			fillRect(0xFF9900, 74, 148, 44 * (defenceStat - 1) / 99, 5);
			if (defenceStat == 100) {
				barSprites.drawChar(screenGraphics, 0, 120, 147, 1);
			} else {
				barSprites.drawChar(screenGraphics, 1, 120, 147, 1);
			}

			// 画进度条框
			screenGraphics.setColor(0xff);
			screenGraphics.drawRect(73, 169, 44, 6);
			if (techniqueStat == 0)// 最左边的图片
			{
				barSprites.drawChar(screenGraphics, 1, 69, 169, 0);
			} else {
				barSprites.drawChar(screenGraphics, 0, 69, 169, 0);
			}

			// 画进度条底色和填充
			fillRect(0x993399, 74, 170, 44, 5);
			fillRect(0xFF9900, 74, 170, 44 * (techniqueStat - 1) / 99, 5);
			if (techniqueStat == 100) {
				barSprites.drawChar(screenGraphics, 0, 120, 169, 1);
			} else {
				barSprites.drawChar(screenGraphics, 1, 120, 169, 1);
			}
			// 填写最下面soft
			drawHeader(screenGraphics, 0, 149);
			setSoftKeyLabels(95, 99);
		}

		// 如果点可减
		if ((cursorIndex == 0 && attackStat > 0) || (cursorIndex == 1 && agilityLevel > 0)
				|| (cursorIndex == 2 && defenceStat > 0) || (cursorIndex == 3 && techniqueStat > 0)) {
			// 画左边光标
			screenGraphics.setClip(59, 102 + 22 * cursorIndex, 9, 9);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawChar(screenGraphics, 13, 65 - (frameCounter / 2) % 4, 106
					+ 22 * cursorIndex, 0);
		}
		// 如果点可加
		if ((cursorIndex == 0 && attackStat < 35) || (cursorIndex == 1 && agilityLevel < 35)
				|| (cursorIndex == 2 && defenceStat < 35) || (cursorIndex == 3 && techniqueStat < 35)) {
			// 画右边光标
			screenGraphics.setClip(121, 102 + 22 * cursorIndex, 8, 9);
			drawGradientRect(screenGraphics, 7, 61, 161, 131, 16558413, 16768665, true);
			cursorSprite.drawChar(screenGraphics, 14, 123 + (frameCounter / 2) % 4, 106
					+ 22 * cursorIndex, 0);
		}

		// 恢复画面size
		screenGraphics.setClip(0, 0, 176, 208);
	}



    private static void drawPartnerSelect() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 7, 48, 161, 146, 16558413, 16768665, true);
            drawLineAbove(7, 48, 168, 48, borderLight, 2, true);
            drawGradientRect(screenGraphics, 7, 146, 161, 48, 16146603, 16287691, true);
            drawLineBelow(7, 194, 168, 194, borderDark, 2, true);
            cursorSprite.drawChar(screenGraphics, 9, 62, 71, 0);
            cursorSprite.drawChar(screenGraphics, 10, 36, 83, 0);
            cursorSprite.drawChar(screenGraphics, 11, 51, 83, 0);
            cursorSprite.drawChar(screenGraphics, 12, 66, 83, 0);
            drawGradientRect(screenGraphics, 97, 48, 63, 69, 13918975, 16668887, false);
            screenGraphics.setClip(96, 47, 65, 70);
            characterSprites.drawChar(screenGraphics, 0 + cursorIndex, 139, 118, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(96, 47, 65, 70);
            screenGraphics.drawRect(95, 46, 67, 72);
            headerFont.drawString(screenGraphics, textTable[0][29 + cursorIndex], 51, 97, 3);
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][55]).append(": ").toString(), 69, 110, 10);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterProfiles[cursorIndex][8]).toString(), 69, 110, 6);
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][54]).append(": ").toString(), 69, 124, 10);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, textTable[0][37 + characterProfiles[cursorIndex][0]], 69, 124, 6);
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][56]).append(": ").toString(), 69, 139, 10);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, textTable[0][45 + characterProfiles[cursorIndex][7]], 69, 139, 6);
            textFont.setCurrentPage(0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(7, 146, 168, 146);
            textFont.setCurrentPage(3);
            textFont.drawString(screenGraphics, textTable[0][57], 14, 148, 6);
            textFont.setCurrentPage(0);
            textFont.drawString(screenGraphics, textTable[0][58], 14, 157, 6);
            textFont.drawString(screenGraphics, textTable[0][59], 14, 165, 6);
            textFont.drawString(screenGraphics, textTable[0][60], 14, 173, 6);
            textFont.drawString(screenGraphics, textTable[0][61], 14, 181, 6);
            int statBonus = careerDifficulty * 20;
            if (careerMatchIndex != -1) {
                statBonus += careerMatchIndex * 20 / 52;
            }
            for (int i = 0; i < 4; ++i) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(65, 147 + (i + 1 << 3), 36, 4);
                fillRect(6737151, 66, 148 + (i + 1 << 3), 35 * (careerCharacterStats[(cursorIndex << 2) + i] + statBonus) / 100, 3);
            }
            textFont.drawString(screenGraphics, textTable[0][23], 136, 156, 3);
            textFont.drawString(screenGraphics, textTable[0][24], 136, 164, 3);
            textFont.setCurrentPage(1);
            textFont.drawWrappedText(textTable[0][67 + characterProfiles[cursorIndex][1]], 136, 175, 3);
            textFont.setCurrentPage(8);
            if (characterUnlocked[cursorIndex]) {
                textFont.drawString(screenGraphics, textTable[0][159], 88, 191, 3);
            } else {
                textFont.drawString(screenGraphics, textTable[0][160], 88, 191, 3);
            }
            drawHeader(screenGraphics, 0, 26);
        }
        if (screenState == 17) {
            GameCanvas.drawArrowPair(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 29, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        }
        GameCanvas.drawPanelBar(7, 18, 21, 22, 8, 16668887, 16777215);
        GameCanvas.drawCharacterFaceRow(screenGraphics, 9, 20, 8, 16);
        GameCanvas.drawFrameBox(screenGraphics, 7 + 20 * cursorIndex, 18, 21, 21, 16776960);
    }


    private static void drawPlayerStats() {
        int attackValue;
        int agilityValue;
        int gestureValue;
        int comboValue;
        int row;
        int rowSpacing = 0;
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
        textFont.setCurrentPage(3);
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
            textFont.setCurrentPage(0);
            textFont.drawText(textTable[0][181], 88, 22, 3);
            textFont.setCurrentPage(3);
            textFont.drawText(new StringBuffer().append("").append(setPointCapOrStatGain).append(" \u0001\u0000").append(textTable[0][182]).append(" \u0001\u0003").append(textTable[0][62 + cursorIndex]).toString(), 88, 31, 3);
            drawGradientRect(screenGraphics, 7, 42, 161, 152, 16558413, 16768665, true);
            drawLineAbove(7, 42, 168, 42, borderLight, 2, true);
            drawLineBelow(7, 194, 168, 194, borderDark, 2, true);
            if (ballSprite != null) {
                screenGraphics.setClip(0, 0, 176, 198);
                ballSprite.drawChar(screenGraphics, 0, 8, 206, 0);
                ballSprite.drawChar(screenGraphics, 0, 81, 206, 0);
                screenGraphics.setClip(0, 0, 176, 208);
            }
            textFont.setCurrentPage(0);
        }
        if (screenState == 23) {
            textFont.drawString(screenGraphics, textTable[0][146], 88, 19, 3);
            textFont.setCurrentPage(8);
            if (confidenceLevel <= 20) {
                textFont.drawWrappedText(textTable[2][130], 88, 41, 3);
            } else if (confidenceLevel <= 40) {
                textFont.drawWrappedText(textTable[2][131], 88, 41, 3);
            } else if (confidenceLevel <= 60) {
                textFont.drawWrappedText(textTable[2][132], 88, 41, 3);
            } else if (confidenceLevel <= 80) {
                textFont.drawWrappedText(textTable[2][133], 88, 41, 3);
            } else {
                textFont.drawWrappedText(textTable[2][134], 88, 41, 3);
            }
            if (confidenceLevel > 0) {
                barSprites.drawChar(screenGraphics, 2, 17, 24, 0);
            } else {
                barSprites.drawChar(screenGraphics, 4, 25, 24, 1);
            }
            for (int i = 25; i < 150; i += 8) {
                barSprites.drawChar(screenGraphics, 5, i, 24, 0);
            }
            for (int i = 25; i < 25 + (124 * ((98 - (100 - confidenceLevel) + 1 << 7) / 98) >> 7); ++i) {
                barSprites.drawChar(screenGraphics, 3, i, 24, 0);
            }
            if (100 - confidenceLevel == 0) {
                barSprites.drawChar(screenGraphics, 2, 158, 24, 1);
            } else {
                barSprites.drawChar(screenGraphics, 4, 150, 24, 0);
            }
        }
        textFont.setCurrentPage(3);
        textFont.drawString(screenGraphics, textTable[0][211], 88, 55, 3);
        for (row = 0; row <= 3; ++row) {
            rowSpacing = 22;
            textFont.setCurrentPage(3);
            textFont.drawString(screenGraphics, textTable[0][58 + row], 11, 65 + rowSpacing * row, 6);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, textTable[0][213 + row], 88, 65 + rowSpacing * row + 12, 3);
        }
        attackValue = attackStat;
        agilityValue = agilityLevel;
        gestureValue = defenceStat;
        comboValue = techniqueStat;
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 62, 44, 6);
        if (attackValue == 0) {
            barSprites.drawChar(screenGraphics, 1, 69, 62, 0);
        } else {
            barSprites.drawChar(screenGraphics, 0, 69, 62, 0);
        }
        fillRect(10040217, 74, 63, 44, 5);
        fillRect(16750848, 74, 63, 44 * (attackValue - 1) / 99, 5);
        if (attackValue == 100) {
            barSprites.drawChar(screenGraphics, 0, 120, 62, 1);
        } else {
            barSprites.drawChar(screenGraphics, 1, 120, 62, 1);
        }
        textFont.setCurrentPage(7);
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(attackValue).toString(), 145, 65, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65, 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 84, 44, 6);
        if (agilityValue == 0) {
            barSprites.drawChar(screenGraphics, 1, 69, 84, 0);
        } else {
            barSprites.drawChar(screenGraphics, 0, 69, 84, 0);
        }
        fillRect(10040217, 74, 85, 44, 5);
        fillRect(16750848, 74, 85, 44 * (agilityValue - 1) / 99, 5);
        if (agilityValue == 100) {
            barSprites.drawChar(screenGraphics, 0, 120, 84, 1);
        } else {
            barSprites.drawChar(screenGraphics, 1, 120, 84, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(agilityValue).toString(), 145, 65 + rowSpacing, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + rowSpacing, 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 106, 44, 6);
        if (gestureValue == 0) {
            barSprites.drawChar(screenGraphics, 1, 69, 106, 0);
        } else {
            barSprites.drawChar(screenGraphics, 0, 69, 106, 0);
        }
        fillRect(10040217, 74, 107, 44, 5);
        fillRect(16750848, 74, 107, 44 * (gestureValue - 1) / 99, 5);
        if (gestureValue == 100) {
            barSprites.drawChar(screenGraphics, 0, 120, 106, 1);
        } else {
            barSprites.drawChar(screenGraphics, 1, 120, 106, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(gestureValue).toString(), 145, 65 + (rowSpacing << 1), 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + (rowSpacing << 1), 6);
        screenGraphics.setColor(255);
        screenGraphics.drawRect(73, 128, 44, 6);
        if (comboValue == 0) {
            barSprites.drawChar(screenGraphics, 1, 69, 128, 0);
        } else {
            barSprites.drawChar(screenGraphics, 0, 69, 128, 0);
        }
        fillRect(10040217, 74, 129, 44, 5);
        fillRect(16750848, 74, 129, 44 * (comboValue - 1) / 99, 5);
        if (comboValue == 100) {
            barSprites.drawChar(screenGraphics, 0, 120, 128, 1);
        } else {
            barSprites.drawChar(screenGraphics, 1, 120, 128, 1);
        }
        textFont.drawString(screenGraphics, new StringBuffer().append("").append(comboValue).toString(), 145, 65 + rowSpacing * 3, 10);
        textFont.drawString(screenGraphics, "/100", 145, 65 + rowSpacing * 3, 6);
        if (screenState != 23) return;
        {
            textFont.setCurrentPage(3);
            textFont.drawString(screenGraphics, textTable[0][217], 88, 152, 3);
            for (row = 0; row < 3; ++row) {
                textFont.drawString(screenGraphics, textTable[0][218 + row], 14, 165 + 13 * row, 6);
            }
            String apparelName = pickedFirstItem == 3 ? textTable[0][224] : textTable[0][222 + pickedFirstItem];
            String weaponName = pickedSecondItem == 2 ? textTable[0][222] : textTable[0][221];
            // The selected option row is highlighted and gets arrows when its choice can be changed
            switch (cursorIndex) {
                case 0: {
                    textFont.setCurrentPage(1);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.setCurrentPage(0);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    textFont.drawString(screenGraphics, textTable[0][222 + pickedThirdItem], 121, 191, 3);
                    if (!ownedEquipment[0] && !ownedEquipment[3]) return;
                    {
                        cursorSprite.drawChar(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawChar(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
                case 1: {
                    textFont.setCurrentPage(1);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    textFont.setCurrentPage(0);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.drawString(screenGraphics, textTable[0][222 + pickedThirdItem], 121, 191, 3);
                    if (!ownedEquipment[2]) return;
                    {
                        cursorSprite.drawChar(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawChar(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
                case 2: {
                    textFont.setCurrentPage(1);
                    textFont.drawString(screenGraphics, textTable[0][222 + pickedThirdItem], 121, 191, 3);
                    textFont.setCurrentPage(0);
                    textFont.drawString(screenGraphics, apparelName, 121, 165, 3);
                    textFont.drawString(screenGraphics, weaponName, 121, 178, 3);
                    if (!ownedEquipment[1]) return;
                    {
                        cursorSprite.drawChar(screenGraphics, 13, 80 - frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        cursorSprite.drawChar(screenGraphics, 14, 161 + frameCounter / 2 % 4, 164 + cursorIndex * 13, 0);
                        return;
                    }
                }
            }
        }
    }


    // Moves the selection to the previous or next unlocked character, wrapping around
    private static void updateAlbumProfileInput() {
        if ((keysPressedMask & 4112) != 0) {
            do {
                if (--cursorIndex < 0) {
                    cursorIndex = 7;
                }
            } while (!characterUnlocked[cursorIndex]);
            needsRedraw = true;
            return;
        }
        if ((keysPressedMask & 8256) != 0) {
            do {
                if (++cursorIndex > 7) {
                    cursorIndex = 0;
                }
            } while (!characterUnlocked[cursorIndex]);
            needsRedraw = true;
        }
    }


    private static void drawAlbumProfile() {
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
            textFont.setCurrentPage(0);
            headerFont.drawString(screenGraphics, textTable[0][29 + cursorIndex], 118, 58, 3);
            textFont.setCurrentPage(3);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][161]).append(" - ").toString(), 132, 78, 10);
            textFont.drawString(screenGraphics, new StringBuffer().append(textTable[0][162]).append(" - ").toString(), 132, 91, 10);
            textFont.drawString(screenGraphics, textTable[0][163], 147, 104, 10);
            textFont.drawString(screenGraphics, textTable[0][164], 117, 113, 6);
            textFont.drawString(screenGraphics, textTable[0][165], 117, 122, 6);
            textFont.drawString(screenGraphics, textTable[0][166], 117, 131, 6);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, new StringBuffer().append(characterMeasurements[cursorIndex][0]).append(" ").append(textTable[0][168]).toString(), 132, 78, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append(characterMeasurements[cursorIndex][1]).append(" ").append(textTable[0][169]).toString(), 132, 91, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterMeasurements[cursorIndex][2]).toString(), 137, 113, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterMeasurements[cursorIndex][3]).toString(), 137, 122, 6);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterMeasurements[cursorIndex][4]).toString(), 137, 131, 6);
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
            textFont.setCurrentPage(7);
            textFont.drawLayoutLines(textTable[2][135 + cursorIndex], textFont.layoutLines(textTable[2][135 + cursorIndex], 73, 0), 128, 166, 0, -1, 3, false);
            int spriteOffset = 0;
            if (cursorIndex == 7) {
                spriteOffset = 2;
            }
            cursorSprite.drawChar(screenGraphics, 9, 41, 68, 0);
            characterSprites.drawChar(screenGraphics, 8 + cursorIndex, 51 - spriteOffset, 107, 0);
            drawHeader(screenGraphics, 0, 207);
        }
        GameCanvas.drawArrowPair(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 29, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        GameCanvas.drawPanelBar(7, 18, 21, 22, 8, 16668887, 16777215);
        GameCanvas.drawCharacterFaceRow(screenGraphics, 9, 20, 8, 16);
        GameCanvas.drawFrameBox(screenGraphics, 7 + 20 * cursorIndex, 18, 21, 21, 16776960);
    }



    /**
     * Draws the location screen: background, markers, the four place labels and the hint box.
     */
    private static void drawCareerHub() {
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 44783, 16710334, false);
        screenGraphics.setColor(3188162);
        screenGraphics.fillRect(6, 4, 164, 154);

        screenGraphics.drawImage(hubBeachImage, 6, 4, 20);
        screenGraphics.drawImage(hubOverlayImage, beachHubPositions[beachIndex][6], beachHubPositions[beachIndex][7], 20);
        screenGraphics.setClip(0, 0, 176, 208);

        if (beachMatchesDone) {
            cursorSprite.drawChar(screenGraphics, 17, beachHubPositions[beachIndex][4] + 5, beachHubPositions[beachIndex][5] + 5, 0);
        }
        if (unseenCharacterUnlock) {
            cursorSprite.drawChar(screenGraphics, 6, beachHubPositions[beachIndex][0], beachHubPositions[beachIndex][1], 0);
        }
        if (unseenDrillUnlock) {
            cursorSprite.drawChar(screenGraphics, 6, beachHubPositions[beachIndex][6], beachHubPositions[beachIndex][7], 0);
        }
        textFont.setCurrentPage(8);
        textFont.drawString(screenGraphics, textTable[0][155], beachHubPositions[beachIndex][27], beachHubPositions[beachIndex][28], 6);
        textFont.drawString(screenGraphics, textTable[0][156], beachHubPositions[beachIndex][29], beachHubPositions[beachIndex][30], 6);
        textFont.drawString(screenGraphics, textTable[0][157], beachHubPositions[beachIndex][31], beachHubPositions[beachIndex][32], 6);
        textFont.drawString(screenGraphics, textTable[0][158], beachHubPositions[beachIndex][33], beachHubPositions[beachIndex][34], 6);

        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(5, 3, 165, 155);
        screenGraphics.drawRect(3, 1, 169, 159);
        // Position pairs in beachHubPositions for the animated marker start at column 10, two columns
        // per hubEntryOrTip.
        interfaceSprites.drawChar(screenGraphics, 4, beachHubPositions[beachIndex][10 + (hubEntryOrTip << 1)], beachHubPositions[beachIndex][11 + (hubEntryOrTip << 1)], 1);
        textFont.setCurrentPage(7);
        int hintTextId;
        if (messageTextIndex > 0) {
            drawStripedRect(0, 0, 176, 208);
            screenGraphics.setColor(16711166);
            screenGraphics.fillRect(66, 161, 107, 46);
            hintTextId = 28;
            // When messageTextIndex is set, the screen is dimmed and an extra box shows text messageTextIndex
            // from table 2. The bottom panel then uses text 28 from table 0.
            drawScrollBox(screenGraphics, 66, 94, 95, 54, 15);
            textFont.drawLayoutLines(textTable[2][messageTextIndex], textFont.layoutLines(textTable[2][messageTextIndex], 99, 0), 113, 121, 0, -1, 3, false);
        } else if (!homeMenuOpen) {
            // In the non-dialog text, frame 2 changes to text 111 once beachMatchesDone is set.
            // Otherwise the text is 102 + hubEntryOrTip.
            hintTextId = hubEntryOrTip == 2 && beachMatchesDone ? 111 : 102 + hubEntryOrTip;
        } else {
            hintTextId = 106 + homeMenuEntry;
        }
        interfaceSprites.drawChar(screenGraphics, 0, 35, 159, 0);
        drawPanel(screenGraphics, 66, 161, 107, 46, false);
        textFont.drawLayoutLines(textTable[messageTextIndex > 0 ? 0 : 2][hintTextId], textFont.layoutLines(textTable[messageTextIndex > 0 ? 0 : 2][hintTextId], 99, 0), 117, 183, 0, -1, 3, false);
        if (homeMenuOpen) {
            if (beachIndex == 3) {
                interfaceSprites.drawChar(screenGraphics, 2, beachHubPositions[beachIndex][18], beachHubPositions[beachIndex][19], 1);
            } else if (beachIndex != 2 && beachIndex != 4) {
                interfaceSprites.drawChar(screenGraphics, 2, beachHubPositions[beachIndex][18], beachHubPositions[beachIndex][19], 0);
            } else {
                interfaceSprites.drawChar(screenGraphics, 3, beachHubPositions[beachIndex][18], beachHubPositions[beachIndex][19], 0);
            }
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, textTable[0][150 + homeMenuEntry], beachHubPositions[beachIndex][22], beachHubPositions[beachIndex][23], 3);
            hubIcons.drawChar(screenGraphics, 0 + homeMenuEntry, beachHubPositions[beachIndex][20], beachHubPositions[beachIndex][21], 0);
            if (homeMenuEntry == 1 && unseenCharacterUnlock) {
                cursorSprite.drawChar(screenGraphics, 7, beachHubPositions[beachIndex][20], beachHubPositions[beachIndex][21], 0);
            }
            interfaceSprites.drawChar(screenGraphics, 6, beachHubPositions[beachIndex][24], beachHubPositions[beachIndex][26], 1);
            interfaceSprites.drawChar(screenGraphics, 6, beachHubPositions[beachIndex][25], beachHubPositions[beachIndex][26], 0);
        }
        if (travelAvailable && !homeMenuOpen) {
            interfaceSprites.drawChar(screenGraphics, 14 + frameCounter % 4, 163, 189, 0);
        }
        // Transition: black borders close in toward the center as the counter rises to 20
        if (hubOpeningTimer > 0) {
            int barWidth = 88 * hubOpeningTimer / 20;
            int bandHeight = 104 * hubOpeningTimer / 20;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, barWidth, 208);
            screenGraphics.fillRect(176 - barWidth, 0, barWidth, 208);
            screenGraphics.fillRect(barWidth, 0, 176 - (barWidth << 1), bandHeight);
            screenGraphics.fillRect(barWidth, 208 - bandHeight, 176 - (barWidth << 1), bandHeight);
        }
    }


    /**
     * Handles input on the shop screen: picks a category, browses the items not yet owned
     * and confirms a purchase.
     */
    private static void updateStoreInput() {
        switch (screenPhase) {
            case 0:
                // Key masks used in this class: 0x10000 goes back, 0xc020 confirms, 0x1010 moves
                // to the previous entry and 0x2040 moves to the next.
                if ((keysPressedMask & 0x10000) != 0) {
                    changeState(22);
                    return;
                }
                if ((keysPressedMask & 0xc020) != 0) {
                    selectedShopItem = -1;
                    switch (cursorIndex) {
                        case 0:
                            // activeOwned is an alias, not a copy. Marking a purchase through it
                            // updates the category's own array.
                            activeOwned = ownedHairStyles;
                            break;
                        case 1:
                            activeOwned = ownedOutfitColors;
                            break;
                        case 2:
                            activeOwned = ownedOutfitStyles;
                            break;
                        case 3:
                            activeOwned = ownedEquipment;
                            break;
                    }
                    // Only the first unowned item is preselected. If every item is owned,
                    // selectedShopItem stays -1 and state 1 only shows the "nothing left" text.
                    for (int i = 0; i < activeOwned.length; i++) {
                        if (!activeOwned[i]) {
                            selectedShopItem = i;
                            break;
                        }
                    }
                    screenPhase = 1;
                    if (selectedShopItem < 0) {
                        setSoftKeyLabels(-1, 99);
                        return;
                    }
                } else if ((keysPressedMask & 0x1010) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 3;
                        return;
                    }
                } else if ((keysPressedMask & 0x2040) != 0) {
                    if (++cursorIndex > 3) {
                        cursorIndex = 0;
                        return;
                    }
                }
                break;
            case 1:
                if (selectedShopItem >= 0) {
                    if ((keysPressedMask & 0xc020) != 0) {
                        screenPhase = 2;
                        // Price rows for categories 0 to 2 start at item 2, so items 0 and 1 have
                        // no price entry there. Category 3 prices start at item 0. Any item that
                        // can be chosen in categories 0 to 2 must therefore have index 2 or more,
                        // or the price lookup reads index -1. The same offset is used again when
                        // buying and when drawing.
                        int offset = cursorIndex == 3 ? 0 : 2;
                        if (playerMoney >= shopPrices[cursorIndex][selectedShopItem - offset]) {
                            setSoftKeyLabels(105, 106);
                        } else {
                            setSoftKeyLabels(-1, 99);
                        }
                    } else if ((keysPressedMask & 0x1010) != 0) {
                        // This skips owned items. It always ends, because selectedShopItem >= 0 means
                        // the search on entering this state found at least one unowned item.
                        do {
                            if (--selectedShopItem < 0) {
                                selectedShopItem = activeOwned.length - 1;
                            }
                        } while (activeOwned[selectedShopItem]);
                    } else if ((keysPressedMask & 0x2040) != 0) {
                        do {
                            if (++selectedShopItem > activeOwned.length - 1) {
                                selectedShopItem = 0;
                            }
                        } while (activeOwned[selectedShopItem]);
                    }
                }
                if ((keysPressedMask & 0x10000) != 0) {
                    screenPhase = 0;
                    setSoftKeyLabels(98, 99);
                    return;
                }
                break;
            case 2:
                if ((keysPressedMask & 0xc020) != 0) {
                    int offset = cursorIndex == 3 ? 0 : 2;
                    if (playerMoney >= shopPrices[cursorIndex][selectedShopItem - offset]) {
                        // The price is checked again at confirm time. The money is taken only if
                        // the balance still covers it, and otherwise the key press is ignored.
                        activeOwned[selectedShopItem] = true;
                        playerMoney -= shopPrices[cursorIndex][selectedShopItem - offset];
                        setSoftKeyLabels(98, 99);
                        screenPhase = 0;
                        syncRecordStore(true);
                        // Items bought in category 3 also become the equipped choice. Items 0 and
                        // 3 share equippedFirstItem, item 1 sets equippedThirdItem and item 2 sets equippedSecondItem.
                        if (cursorIndex == 3) {
                            switch (selectedShopItem) {
                                case 0:
                                case 3:
                                    equippedFirstItem = selectedShopItem;
                                    return;
                                case 1:
                                    equippedThirdItem = selectedShopItem;
                                    return;
                                case 2:
                                    equippedSecondItem = selectedShopItem;
                                    return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                if ((keysPressedMask & 0x10000) != 0) {
                    setSoftKeyLabels(98, 99);
                    screenPhase = 1;
                    break;
                }
                break;
        }
    }


    /**
     * Draws the shop screen: the category tabs, the selected item with its price
     * and the purchase prompt.
     */
    private static void drawShopScreen() {
        screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
        drawHeader(screenGraphics, 0, 156);
        textFont.setCurrentPage(0);
        textFont.drawString(screenGraphics, textTable[0][245], 14, 19, 6);
        textFont.setCurrentPage(1);
        textFont.drawString(screenGraphics, "$ " + playerMoney, 161, 19, 10);
        drawGradientRect(screenGraphics, 7, 29, 161, 35, 16558413, 16768665, true);
        drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
        drawLineBelow(7, 64, 168, 64, borderDark, 2, true);
        for (int i = 0; i < 4; i++) {
            hubIcons.drawChar(screenGraphics, 10 + i, 18 + 37 * i, 56, 0);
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
        int itemNameTextId = 0;
        switch (cursorIndex) {
            case 0:
                textId = 112;
                // Item art and name are shown only while browsing or confirming, and only if an
                // unowned item exists.
                if (screenPhase != 0 && selectedShopItem >= 0) {
                    portraitHairSprite.setCurrentPage(0);
                    portraitHairSprite.drawChar(screenGraphics, 0 + selectedShopItem, 55, 156, 0);
                    itemNameTextId = 120 + selectedShopItem;
                }
                break;
            case 1:
                textId = 116;
                if (screenPhase != 0 && selectedShopItem >= 0) {
                    portraitOutfitSprite.setCurrentPage(selectedShopItem);
                    portraitOutfitSprite.drawChar(screenGraphics, 0, 51, 110, 0);
                    itemNameTextId = 138 + selectedShopItem;
                }
                break;
            case 2:
                textId = 115;
                if (screenPhase != 0 && selectedShopItem >= 0) {
                    portraitOutfitSprite.setCurrentPage(0);
                    portraitOutfitSprite.drawChar(screenGraphics, 0 + selectedShopItem, 51, 110, 0);
                    itemNameTextId = 130 + selectedShopItem;
                }
                break;
            case 3:
                textId = 147;
                if (screenPhase != 0 && selectedShopItem >= 0) {
                    hubIcons.drawChar(screenGraphics, 5 + selectedShopItem, 66, 120, 0);
                    itemNameTextId = 71 + selectedShopItem;
                }
                break;
        }
        textFont.setCurrentPage(3);
        textFont.drawString(screenGraphics, textTable[0][textId], 88, 63, 3);
        if (screenPhase != 0 && selectedShopItem >= 0) {
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, textTable[0][itemNameTextId], 88, 78, 3);
            int costOffset = cursorIndex == 3 ? 0 : 2;
            textFont.drawString(screenGraphics, "$" + shopPrices[cursorIndex][selectedShopItem - costOffset], 88, 87, 3);
        }
        switch (screenPhase) {
            case 0:
                cursorSprite.drawChar(screenGraphics, 14, 165 + frameCounter / 2 % 2, 42, 0);
                cursorSprite.drawChar(screenGraphics, 13, 11 - frameCounter / 2 % 2, 42, 0);
                textFont.setCurrentPage(0);
                textFont.drawString(screenGraphics, textTable[0][237], 87, 142, 3);
                textFont.setCurrentPage(8);
                textFont.drawLayoutLines(textTable[0][238], textFont.layoutLines(textTable[0][238], 100, 0), 87, 80, 0, -1, 3, false);
                return;
            case 1:
                if (selectedShopItem >= 0) {
                    cursorSprite.drawChar(screenGraphics, 8, 11 + frameCounter % 4, 132, 0);
                    cursorSprite.drawChar(screenGraphics, 8, 163 - frameCounter % 4, 132, 1);
                    return;
                } else {
                    textFont.setCurrentPage(0);
                    textFont.drawString(screenGraphics, textTable[0][239], 87, 142, 3);
                    return;
                }
            case 2:
                drawGradientRect(screenGraphics, 36, 94, 101, 95, 16146603, 16287691, false);
                textFont.setCurrentPage(7);
                int costOffset = cursorIndex == 3 ? 0 : 2;
                // The same affordability test as in updateStoreInput picks between the buy prompt
                // and the "cannot afford" text.
                if (playerMoney >= shopPrices[cursorIndex][selectedShopItem - costOffset]) {
                    textFont.drawWrappedText(textTable[0][240], 88, 139, 3);
                    return;
                } else {
                    textFont.drawWrappedText(textTable[0][241], 88, 139, 3);
                    return;
                }
        }
    }


    /**
     * Builds the level intro text: picks the speaker and the message,
     * then fills in the %b and %n placeholders.
     */
    private static void buildCharacterMessage() {
        if (careerMatchIndex < 0) {
            speakingCharacter = 7;
            subtitleText = textTable[0][234];
        } else {
            // careerOpponents holds two ints per match: the speaker is the next match's first opponent,
            // shifted down past the partner as the match set-up does.
            speakingCharacter = careerOpponents[careerMatchIndex << 1];
            if (speakingCharacter <= partnerCharacter) {
                speakingCharacter--;
            }
            // Intro messages cycle every 17 levels, starting at text 113. Level 18 gives 113
            // again. Level 0 gives (-1) % 17 = -1 in Java, which is text 112.
            int introTextId = 113 + (careerMatchIndex - 1) % 17;
            int placeholderIndex;
            subtitleText = textTable[2][introTextId];
            // Only the first %b is replaced. A negative careerMatchIndex uses a fixed message with no %b
            // substitution, but %n is still filled in below.
            placeholderIndex = subtitleText.indexOf("%b");
            if (placeholderIndex != -1) {
                // + binds tighter than <<, so this reads careerStops[(careerStopIndex + 1) * 2]: the next
                // stop's beach, the one the world map goes to.
                int b = 170 + careerStops[careerStopIndex + 1 << 1];
                subtitleText = subtitleText.substring(0, placeholderIndex) + textTable[0][b] + subtitleText.substring(placeholderIndex + 2, subtitleText.length());
            }
        }
        int placeholderIndex;
        placeholderIndex = subtitleText.indexOf("%n");
        if (placeholderIndex != -1) {
            // Only the first %n is replaced. The trimmed name is used, so padding in playerName
            // does not show.
            subtitleText = subtitleText.substring(0, placeholderIndex) + playerName.trim() + subtitleText.substring(placeholderIndex + 2, subtitleText.length());
        }
    }


    /**
     * Draws the level intro screen with the difficulty, its icon and the intro message.
     */
    private static void drawCharacterMessage() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 7, 61, 161, 131, 16777215, 16777215, false);
            drawLineBelow(7, 192, 168, 192, borderDark, 2, false);
            drawGradientRect(screenGraphics, 7, 22, 161, 45, 0, 0, false);
            drawLineAbove(7, 22, 168, 22, borderLight, 2, false);
            interfaceSprites.drawChar(screenGraphics, 7, 14, 20, 0);
            interfaceSprites.drawChar(screenGraphics, 9, 124, 20, 0);
            interfaceSprites.drawChar(screenGraphics, 10, 148, 20, 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(7, 31, 167, 31);
            textFont.setCurrentPage(0);
            textFont.drawString(screenGraphics, textTable[0][243] + "\n" + textTable[0][244] + ": " + textTable[0][29 + speakingCharacter], 49, 50, 6);
            screenGraphics.drawRect(17, 39, 20, 20);
            characterSprites.drawChar(screenGraphics, 16 + speakingCharacter, 18, 40, 0);
            textFont.setCurrentPage(2);
            textFont.drawLayoutLines(subtitleText, textFont.layoutLines(subtitleText, 147, 0), 14, 69, 0, -1, 20, true);
        }
        // After the first full draw, only this small area is repainted each frame to animate the
        // blinking sprite. The clip keeps the rest of the screen untouched, and the full clip is
        // restored afterwards.
        screenGraphics.setClip(42, 18, 14, 11);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(42, 18, 14, 11);
        interfaceSprites.drawChar(screenGraphics, 8, 44 - frameCounter / 2 % 2, 20 - frameCounter / 2 % 2, 0);
        screenGraphics.setClip(0, 0, 176, 208);
    }


    /**
     * Handles input on the two-option choice screen.
     */
    private static void updateAlbumChooserInput() {
        if ((keysPressedMask & 0xc020) != 0) {
            pendingAction = cursorIndex;
            // On the choice screen state 36 confirms back into state 36; any other state goes to
            // 23. The chosen option stays in pendingAction.
            changeState(screenState == 36 ? 36 : 23);
            return;
        }
        if ((keysPressedMask & 0x1010) != 0) {
            // Options are numbered 1 and 2, and the cursor wraps between them.
            if (--cursorIndex < 1) {
                cursorIndex = 2;
            }
            needsRedraw = true;
            return;
        }
        if ((keysPressedMask & 0x2040) != 0) {
            if (++cursorIndex > 2) {
                cursorIndex = 1;
            }
            needsRedraw = true;
        }
    }


    /**
     * Draws the two-option choice screen with the text of the highlighted option and blinking arrows.
     */
    private static void drawAlbumChooser() {
        if (needsRedraw) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
            drawLineAbove(3, 22, 171, 22, borderLight, 2, true);
            drawGradientRect(screenGraphics, 3, 61, 168, 130, 16558413, 16768665, true);
            drawLineBelow(3, 191, 171, 191, borderDark, 2, true);
            if (cursorIndex == 2) {
                buttonLeft.drawGlyph(screenGraphics, 3, 39, 24, 0);
            } else if (cursorIndex == 1) {
                buttonLeft.drawChar(screenGraphics, 3, 88, 39, 0);
            }
            if (ballSprite != null) {
                ballSprite.drawChar(screenGraphics, 0, 55, 194, 0);
            }
            interfaceSprites.drawChar(screenGraphics, 0, 35, 159, 0);
            drawScrollBox(screenGraphics, 66, 72, 95, 54, 45);
            textFont.setCurrentPage(8);
            textFont.drawWrappedText(textTable[0][cursorIndex == 1 ? 231 : 232], 113, 99, 3);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(37, 22, 101, 34);
            drawHeader(screenGraphics, 0, 151);
        }
        // Each arrow is redrawn inside its own small clip. The header gradient is repainted first
        // to erase the previous arrow offset, so no full redraw is needed. The offset cycles 0 to
        // 3 with frameCounter.
        screenGraphics.setClip(14 + frameCounter % 4 - 1, 32, 20, 30);
        drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
        cursorSprite.drawChar(screenGraphics, 8, 14 + frameCounter % 4, 32, 0);
        screenGraphics.setClip(161 - frameCounter % 4 - 20 + 1, 32, 20, 30);
        drawGradientRect(screenGraphics, 3, 22, 168, 39, 16146603, 16287691, true);
        cursorSprite.drawChar(screenGraphics, 8, 161 - frameCounter % 4, 32, 1);
        screenGraphics.setClip(0, 0, 176, 208);
    }


    /**
     * Handles navigation in the scrolling list, which shows at most six entries at a time.
     */
    private static void updateAlbumPhotoInput() {
        if ((keysPressedMask & 0x1010) != 0) {
            // The list shows a window of six entries, and photoWindowStart + cursorIndex is the selected
            // entry. Moving up from the top of the window scrolls it. Moving up from the very
            // first entry wraps to the last one. For example, with 10 entries the cursor goes to 5
            // and photoWindowStart to 4, which selects entry 9.
            if (--cursorIndex < 0 && photoWindowStart > 0) {
                photoWindowStart--;
                cursorIndex = 0;
            } else if (cursorIndex < 0 && photoWindowStart == 0) {
                if (albumPhotoCount >= 6) {
                    cursorIndex = 5;
                } else {
                    cursorIndex = albumPhotoCount - 1;
                }
                photoWindowStart = albumPhotoCount - 1 - cursorIndex;
            }
            needsRedraw = true;
            return;
        }
        if ((keysPressedMask & 0x2040) != 0) {
            // Moving down past the sixth visible slot scrolls only while entries remain below.
            // Otherwise the selection wraps to the first entry, resetting the window when it had
            // scrolled.
            if (++cursorIndex > 5 && photoWindowStart < albumPhotoCount - 6) {
                photoWindowStart++;
                cursorIndex = 5;
            } else if (cursorIndex > albumPhotoCount - 1) {
                cursorIndex = 0;
            } else if (photoWindowStart + cursorIndex >= albumPhotoCount) {
                cursorIndex = 0;
                photoWindowStart = 0;
            }
            needsRedraw = true;
        }
    }


    /**
     * Draws the scrolling list: the card of the selected entry and a row of up to six entry icons.
     */
    private static void drawAlbumPhotos() {
        if (needsRedraw) {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawHeader(screenGraphics, 0, 151);
            drawGradientRect(screenGraphics, 3, 37, 168, 159, 16558413, 16768665, true);
            drawLineBelow(3, 196, 171, 196, borderDark, 2, true);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(17, 38, 140, 158);
            if (albumPhotoCount > 0) {
                drawItemCard(photoWindowStart + cursorIndex, 18, 39);
            }
        }
        drawGradientRect(screenGraphics, 3, 15, 168, 22, 16146603, 16287691, true);
        drawLineAbove(3, 15, 171, 15, borderLight, 2, true);
        if (albumPhotoCount > 1) {
            cursorSprite.drawChar(screenGraphics, 13, 11 - frameCounter / 2 % 4, 26, 0);
            cursorSprite.drawChar(screenGraphics, 14, 163 + frameCounter / 2 % 4, 26, 0);
        }
        // Only the first six entries of the current window are drawn, matching the six cursor
        // slots in updateAlbumPhotoInput.
        for (int i = 0; i < albumPhotoCount; i++) {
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
                        .drawPixels(beachIconPixels[albumPhotos[photoWindowStart + i][8]], true, 0, 18, 17 + 24 * i, 18, 18, 16, 0, 4444);
            }
        }
    }


    /**
     * Sets up a move from the anchor toward the point mapBeachPositions[mapTargetBeach], taking the shorter
     * way around where x wraps at 366 pixels: fills the per-frame step, the arrival frame and the move flag.
     */
    private static void startMapTravel() {
        // The target's pixel coordinates are converted to the same 1/128 fixed point as the
        // anchor.
        mapMarkerTargetX = mapBeachPositions[mapTargetBeach][0] << 7;
        mapMarkerTargetY = mapBeachPositions[mapTargetBeach][1] << 7;
        int dx;
        // The x axis wraps every 366 pixels (46848 = 366 * 128). A gap of more than half of that,
        // 183 pixels, is shorter going the other way. For example, with the anchor at 0 and the
        // target at 300, dx becomes 300 - 366 = -66 pixels.
        if (Math.abs((dx = mapMarkerTargetX - mapMarkerX) >> 7) > 183) {
            if (dx > 0) {
                dx = mapMarkerTargetX - 46848 - mapMarkerX;
            } else {
                dx = 46848 + mapMarkerTargetX - mapMarkerX;
            }
        }
        int dy = mapMarkerTargetY - mapMarkerY;
        // Positions are fixed point with 7 fraction bits, so one pixel is 128 units. Squaring a
        // raw delta gives units squared, and shifting right by 14 turns that back into square
        // pixels. The largest delta after wrapping is about 183 pixels, or 23424 units, and its
        // square still fits in an int.
        int distance = isqrt((dx * dx >> 7 >> 7) + (dy * dy >> 7 >> 7), 16);
        // The step is the unit direction scaled to 8 pixels per frame, in 1/128 units: (dx /
        // distance) * 128 * 8. The target must differ from the anchor, because a distance of zero
        // would divide by zero here.
        mapMarkerStepX = (dx << 3) / distance;
        mapMarkerStepY = (dy << 3) / distance;
        // At 8 pixels per frame, the move takes distance / 8 frames, which gives mapArrivalFrame as
        // the arrival frame. lastLoadStep is set 15 frames after that.
        lastLoadStep = (mapArrivalFrame = frameCounter + distance / 8) + 15;
        mapMoving = true;
    }



    private static void drawWorldMap() {
        screenGraphics.setClip(0, 0, 176, 208);

        screenGraphics.setColor(0x035B86);
        screenGraphics.fillRect(0, 0, 176, 208);

        drawGradientRect(screenGraphics, 0, 14, 176, 143, 0x035B86, 0x01ABFC, false);

        // The logo scrolls horizontally and wraps every 366 pixels
        final int move = mapScrollX % 366;
        // Example: mapScrollX 400 gives move 34, so copies are drawn at x -332 and 34;
        // mapScrollX -400 gives move -34, so copies are drawn at 332 and -34.
        if(mapScrollX > 0) {
            screenGraphics.drawImage(worldMapImage, move - 366, 29, Graphics.LEFT | Graphics.TOP);
        } else if(move != 0) {
            screenGraphics.drawImage(worldMapImage, 366 + move, 29, Graphics.LEFT | Graphics.TOP);
        }
        screenGraphics.drawImage(worldMapImage, move, 29, Graphics.LEFT | Graphics.TOP);

        for(int i = 0; i < 5; ++i) {
            // Buttons are laid out at fixed positions in mapBeachPositions and all slide together with
            // the logo by mapScrollX.
            final int x = mapBeachPositions[i][0] + mapScrollX;

            // Only buttons whose x falls in -14..190 are drawn, which is the 176-pixel screen
            // widened by 14 on each side.
            if(x <= 190 && x >= -14) {
                // In mode 1 only the button matching the level-list entry after the current slot
                // is highlighted; in mode 0 every enabled page is.
                final boolean beachSelectable = (gameMode == 0 && beachUnlocked[i]) || (gameMode == 1 && i == careerStops[(careerStopIndex + 1) << 1]);
                if(beachSelectable) {
                    worldMapSprites.setCurrentPage(0);
                } else {
                    worldMapSprites.setCurrentPage(1);
                }
                worldMapSprites.drawChar(screenGraphics, 3 + i, x, mapBeachPositions[i][1], 0);

                if(!beachSelectable && gameMode != 1) {
                    cursorSprite.drawChar(screenGraphics, 5, x, mapBeachPositions[i][1], 0);
                }
            }
        }

        // A negative mapMarkerStepX draws the same frame with transform 1 instead of 0.
        if(mapMarkerStepX < 0) {
            // mapMarkerY is kept scaled by 128, so shifting right by 7 gives the pixel row.
            worldMapSprites.drawChar(screenGraphics, 1, 88, mapMarkerY >> 7, 1);
        } else {
            worldMapSprites.drawChar(screenGraphics, 1, 88, mapMarkerY >> 7, 0);
        }

        worldMapSprites.drawChar(screenGraphics, 0, 0, 0, 0);

        if(!mapMoving) {
            String beachName = textTable[0][170 + mapTargetBeach];

            // These two titles are split onto two lines at their first space
            if(170 + mapTargetBeach == 170 || 170 + mapTargetBeach == 172) {
                // Assumes these titles contain a space; indexOf would return -1 and the array
                // write would throw otherwise.
                final int spaceIndex = beachName.indexOf(' ');
                final char[] charArray = beachName.toCharArray();
                charArray[spaceIndex] = '\n';
                beachName = new String(charArray);
            }

            int nameX = 0;
            int nameY = 0;

            // Text positions are hand-placed per title; titles 170 and 172 start higher (163)
            // because they now span two lines.
            switch (170 + mapTargetBeach) {
                case 170: {
                    nameX = 77;
                    nameY = 163;
                    break;
                }
                case 171: {
                    nameY = 177;
                    nameX = 91;
                    break;
                }
                case 172: {
                    nameX = 77;
                    nameY = 163;
                    break;
                }
                case 174: {
                    nameX = 85;
                    nameY = 177;
                    break;
                }
                default: {
                    nameY = 177;
                    nameX = 89;
                    break;
                }
            }

            headerFont.setCurrentPage(0);
            headerFont.drawString(screenGraphics, beachName, nameX, nameY, 20);

            if(gameMode != 1) {
                // A locked page shows the locked-label text and moves the cursor off screen to x
                // -1.
                if(!beachUnlocked[mapTargetBeach]) {
                    setSoftKeyLabels(-1, 99);
                    textFont.setCurrentPage(4);
                    textFont.drawString(screenGraphics, textTable[0][90], 98, 198, 17);
                } else {
                    setSoftKeyLabels(98, 99);
                }
            }
        }

        interfaceSprites.drawChar(screenGraphics, 0, 35, 159, 0);
        worldMapSprites.drawChar(screenGraphics, 2, 33, 0, 0);

        if(gameMode != 1) {
            // The two arrows bounce 0..3 pixels in opposite directions, changing every second
            // frame.
            cursorSprite.drawChar(screenGraphics, 8, 11 + frameCounter / 2 % 4, 3, 0);
            cursorSprite.drawChar(screenGraphics, 8, 165 - frameCounter / 2 % 4, 3, 1);
        }
    }


    private static void drawDrillSelect() {
        // The static background is repainted only when needsRedraw is set; the blinking parts
        // below are drawn every frame over what is already on screen.
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
            drawLineBelow(7, 55, 168, 55, borderDark, 2, true);

            // When careerCompleted outside mode 1, all four pages count as unlocked (4 exceeds every
            // index 0..3); otherwise pages above highestUnlockedDrill are locked.
            final int maxStage = (careerCompleted && gameMode != 1) ? 4 : highestUnlockedDrill;
            for (int i = 0; i < 4; ++i) {
                drillIcons.drawChar(screenGraphics, 0 + i, 19 + i * 37, 56, 0);

                if (maxStage < i) {
                    cursorSprite.drawChar(screenGraphics, 5, 19 + i * 37 + 2, 28, 0);
                } else {
                    // Each page owns three consecutive cells, i*3 to i*3+2, in unseenDrillDifficulties and
                    // rewardedDrillDifficulties.
                    if (gameMode == 1 && (unseenDrillDifficulties[i * 3] || unseenDrillDifficulties[i * 3 + 1] || unseenDrillDifficulties[i * 3 + 2])) {
                        cursorSprite.drawChar(screenGraphics, 6, 19 + i * 37 + 2, 28, 0);
                    }
                }
            }

            screenGraphics.setColor(0xff0000);
            // Two nested rectangles give a 2-pixel red frame around the selected page; pages are
            // 37 pixels apart starting at x 19.
            screenGraphics.drawRect(19 + 37 * currentDrill - 1, 26, 28, 31);
            screenGraphics.drawRect(19 + 37 * currentDrill - 2, 25, 30, 33);
            drawGradientRect(screenGraphics, 58, 68, 110, 123, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(58, 68, 168, 68, borderLight, 2, true);
            drawLineBelow(58, 191, 168, 191, borderDark, 2, true);

            if (ballSprite != null) {
                // The sprite is clipped to the inner panel so it does not spill past the panel's
                // borders.
                screenGraphics.setClip(59, 68, 110, 127);
                ballSprite.drawChar(screenGraphics, 0, 54, 203, 0);
            }

            screenGraphics.setClip(0, 0, 176, 208);
            interfaceSprites.drawChar(screenGraphics, 0, 35, 169, 0);
            cursorSprite.drawChar(screenGraphics, 9, 44, 84, 0);
            cursorSprite.drawChar(screenGraphics, 10, 14, 94, 0);
            cursorSprite.drawChar(screenGraphics, 11, 29, 94, 0);
            cursorSprite.drawChar(screenGraphics, 12, 44, 94, 0);
            drillIcons.drawChar(screenGraphics, 0 + currentDrill, 61, 97, 0);
            textFont.setCurrentPage(8);
            textFont.drawText(textTable[0][78 + currentDrill], 128, 81, Graphics.HCENTER | Graphics.VCENTER);
            textFont.setCurrentPage(7);
            textFont.drawText(textTable[0][62 + currentDrill], 128, 96, Graphics.HCENTER | Graphics.VCENTER);

            // A locked stage shows the locked label in place of its wrapped description.
            if (maxStage < currentDrill) {
                textFont.drawString(screenGraphics, textTable[0][90], 113, 123, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                textFont.drawLayoutLines(textTable[0][82 + currentDrill], textFont.layoutLines(textTable[0][82 + currentDrill], 88, 0), 113, 123, 0, -1, Graphics.HCENTER | Graphics.VCENTER, true);
            }

            drawHeader(screenGraphics, 0, 158);
        }

        if (gameMode == 1 && (tutorialStep == 12 || tutorialStep == 13)) {
            if (needsRedraw) {
                drawStripedRect(0, 0, 176, 208);
                drawScrollBox(screenGraphics, 66, 94, 95, 54, 15);
                interfaceSprites.drawChar(screenGraphics, 0, 35, 169, 0);
                // Steps 12 and 13 select message 98 and 99 of table 2.
                final int hintTextId = 98 + (tutorialStep - 12);
                textFont.setCurrentPage(7);
                textFont.drawLayoutLines(textTable[2][hintTextId], textFont.layoutLines(textTable[2][hintTextId], 99, 0), 113, 121, 0, -1, Graphics.HCENTER | Graphics.VCENTER, false);
            }
        } else {
            // Each arrow area is cleared by repainting the panel gradient inside a small clip
            // before the arrow is drawn at its new offset.
            screenGraphics.setClip(7, 35, 10, 14);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            cursorSprite.drawChar(screenGraphics, 13, 14 - frameCounter / 2 % 4, 42, 0);
            screenGraphics.setClip(159, 35, 10, 14);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            cursorSprite.drawChar(screenGraphics, 14, 161 + frameCounter / 2 % 4, 42, 0);
            screenGraphics.setClip(0, 0, 176, 208);

            textFont.setCurrentPage(8);

            // Blinking title text
            if (frameCounter % 12 < 6) {
                textFont.drawString(screenGraphics, textTable[0][27], 88, 17, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                screenGraphics.setClip(0, 12, 176, 10);
                drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            }

            screenGraphics.setClip(0, 0, 176, 208);
        }
    }


    private static void drawDrillDifficulty() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
            drawGradientRect(screenGraphics, 7, 29, 161, 26, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(7, 29, 168, 29, borderLight, 2, true);
            drawLineBelow(7, 55, 168, 55, borderDark, 2, true);

            final int maxStage = (careerCompleted && gameMode != 1) ? 4 : highestUnlockedDrill;
            for (int i = 0; i < 4; ++i) {
                drillIcons.drawChar(screenGraphics, 0 + i, 19 + i * 37, 56, 0);

                if (maxStage < i) {
                    cursorSprite.drawChar(screenGraphics, 5, 19 + i * 37 + 2, 28, 0);
                } else {
                    if (gameMode == 1 && (unseenDrillDifficulties[i * 3] || unseenDrillDifficulties[i * 3 + 1] || unseenDrillDifficulties[i * 3 + 2])) {
                        cursorSprite.drawChar(screenGraphics, 6, 19 + i * 37 + 2, 28, 0);
                    }
                }
            }

            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRect(19 + 37 * currentDrill - 1, 26, 28, 31);
            screenGraphics.drawRect(19 + 37 * currentDrill - 2, 25, 30, 33);
            drawGradientRect(screenGraphics, 58, 68, 110, 123, 0xFCA94D, 0xFFDE99, true);
            drawLineAbove(58, 68, 168, 68, borderLight, 2, true);
            drawLineBelow(58, 191, 168, 191, borderDark, 2, true);
            if (ballSprite != null) {
                screenGraphics.setClip(59, 68, 110, 127);
                ballSprite.drawChar(screenGraphics, 0, 54, 203, 0);
            }

            screenGraphics.setClip(0, 0, 176, 208);
            interfaceSprites.drawChar(screenGraphics, 0, 35, 169, 0);
            cursorSprite.drawChar(screenGraphics, 9, 44, 84, 0);
            cursorSprite.drawChar(screenGraphics, 10, 14, 94, 0);
            cursorSprite.drawChar(screenGraphics, 11, 29, 94, 0);
            cursorSprite.drawChar(screenGraphics, 12, 44, 94, 0);
            drillIcons.drawChar(screenGraphics, 0 + currentDrill, 61, 97, 0);
            textFont.setCurrentPage(7);
            textFont.drawText(textTable[0][228], 128, 81, Graphics.HCENTER | Graphics.VCENTER);

            // Difficulties above maxDifficulty are drawn locked; careerCompleted outside mode 1 unlocks all three
            // (0..2), and a highestUnlockedDifficulty value of -1 locks every row above 0.
            final int maxDifficulty = (careerCompleted && gameMode != 1) ? 2 : highestUnlockedDifficulty[currentDrill];
            // Highlight bar behind the selected difficulty row; rows are 13 pixels apart starting
            // at y 110.
            drawGradientRect(screenGraphics, 59, 110 + 13 * difficulty - 4 - 1, 108, 11, 0xFE58D7, 0xFE58D7, false);

            for (int j = 0; j < 3; ++j) {
                if (gameMode == 1 && unseenDrillDifficulties[currentDrill * 3 + j]) {
                    cursorSprite.drawChar(screenGraphics, 7, 134, 110 + 13 * j - 3, 0);
                } else if (gameMode == 1 && rewardedDrillDifficulties[currentDrill * 3 + j]) {
                    cursorSprite.drawChar(screenGraphics, 17, 129, 110 + 13 * j, 0);
                } else if (j > maxDifficulty) {
                    cursorSprite.drawChar(screenGraphics, 5, 81, 127 + 13 * (j - 2) + 4, 0);
                }

                textFont.setCurrentPage(j == difficulty ? 1 : 7);
                textFont.drawString(screenGraphics, textTable[0][86 + j], 113, 110 + 13 * j, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawHeader(screenGraphics, 0, 158);
        }

        // Animated cursor cycles frames 0..3 each frame; its y is the difficulty row offset, 127 -
        // 13 = 114 for difficulty 0.
        cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, 80, 127 + 13 * (difficulty - 1), 0);
        textFont.setCurrentPage(8);
        // The title strip is clipped before the blink so erasing it repaints only rows 12..21.
        screenGraphics.setClip(0, 12, 176, 10);

        if (frameCounter % 12 < 6) {
            textFont.drawString(screenGraphics, textTable[0][27], 88, 17, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 0xD462FF, 0xFE58D7, false);
        }

        screenGraphics.setClip(0, 0, 176, 208);
    }


    private static void resetCareerProgress() {
        careerMatchIndex = 0;
        careerStopIndex = 0;
        // The run starts at the first entry of the level list.
        beachIndex = careerStops[0];
        beachMatchesPlayed = 0;
        dialogOpen2 = false;
        unseenDrillUnlock = false;
        confidenceBonusTaken = false;
        payoutCount = 0;
        // Starts at 50, the threshold pickResultMessage uses to choose between its two group orders.
        confidenceLevel = 50;
        highestUnlockedDrill = -1;

        for (int i = 0; i < 4; ++i) {
            // -1 marks a stage with no difficulty reached, so only the first difficulty is open.
            highestUnlockedDifficulty[i] = -1;
            stageFlags[i] = true;

            for (int j = 0; j < 3; ++j) {
                rewardedDrillDifficulties[i * 3 + j] = false;
                unseenDrillDifficulties[i * 3 + j] = false;
            }
        }
    }


    // Picks the next message index from the groups in a fixed order, advancing each group's counter;
    // falls back to group 8 and then restarts the groups once all are used up
    private static int pickResultMessage(final boolean won) {
        subtitleText = null;
        int messageId = -1;

        if (won) {
            // Each group has a base index and a size: group 0 covers 1..5, 1 covers 29..33, 2
            // covers 6..17, 3 covers 48..52, 4 covers 58..62, 5 covers 53..57, 6 covers 18..28, 7
            // covers 34..47, 8 covers 63..80.
            if (confidenceLevel >= 50) {
                if (resultTextsUsed[0] < 5) {
                    messageId = 1 + resultTextsUsed[0];
                    ++resultTextsUsed[0];
                } else if (resultTextsUsed[2] < 12) {
                    messageId = 6 + resultTextsUsed[2];
                    ++resultTextsUsed[2];
                } else if (resultTextsUsed[6] < 11) {
                    messageId = 18 + resultTextsUsed[6];
                    ++resultTextsUsed[6];
                } else if (resultTextsUsed[1] < 5) {
                    messageId = 29 + resultTextsUsed[1];
                    ++resultTextsUsed[1];
                }
            } else if (resultTextsUsed[1] < 5) {
                messageId = 29 + resultTextsUsed[1];
                ++resultTextsUsed[1];
            } else if (resultTextsUsed[2] < 12) {
                messageId = 6 + resultTextsUsed[2];
                ++resultTextsUsed[2];
            } else if (resultTextsUsed[7] < 14) {
                messageId = 34 + resultTextsUsed[7];
                ++resultTextsUsed[7];
            } else if (resultTextsUsed[0] < 5) {
                messageId = 1 + resultTextsUsed[0];
                ++resultTextsUsed[0];
            }
        } else if (confidenceLevel >= 50) {
            if (resultTextsUsed[3] < 5) {
                messageId = 48 + resultTextsUsed[3];
                ++resultTextsUsed[3];
            } else if (resultTextsUsed[5] < 5) {
                messageId = 53 + resultTextsUsed[5];
                ++resultTextsUsed[5];
            } else if (resultTextsUsed[6] < 11) {
                messageId = 18 + resultTextsUsed[6];
                ++resultTextsUsed[6];
            } else if (resultTextsUsed[4] < 5) {
                messageId = 58 + resultTextsUsed[4];
                ++resultTextsUsed[4];
            }
        } else if (resultTextsUsed[4] < 5) {
            messageId = 58 + resultTextsUsed[4];
            ++resultTextsUsed[4];
        } else if (resultTextsUsed[5] < 5) {
            messageId = 53 + resultTextsUsed[5];
            ++resultTextsUsed[5];
        } else if (resultTextsUsed[7] < 14) {
            messageId = 34 + resultTextsUsed[7];
            ++resultTextsUsed[7];
        } else if (resultTextsUsed[3] < 5) {
            messageId = 48 + resultTextsUsed[3];
            ++resultTextsUsed[3];
        }

        if (messageId < 0) {
            if (resultTextsUsed[8] < 18) {
                messageId = 63 + resultTextsUsed[8];
                ++resultTextsUsed[8];
            } else {
                // Once group 8 is also used up it is never reset here, so from then on each
                // exhausted call returns 1 or 48 after resetting only its own four groups.
                if (won) {
                    messageId = 1;
                    resultTextsUsed[0] = 0;
                    resultTextsUsed[2] = 0;
                    resultTextsUsed[6] = 0;
                    resultTextsUsed[1] = 0;
                } else {
                    messageId = 48;
                    resultTextsUsed[3] = 0;
                    resultTextsUsed[5] = 0;
                    resultTextsUsed[6] = 0;
                    resultTextsUsed[4] = 0;
                }
            }
        }

        return messageId;
    }


    private static void addPayout() {
        payout = 25;
        // Base 25 plus 12 times the triangular number of payoutCount; payoutCount 2 gives 25 + 12 +
        // 24 = 61.
        for (int i = 0; i <= payoutCount; ++i) {
            payout += 12 * i;
        }
        // Then adds confidenceLevel/2 percent; with confidenceLevel 50, 61 becomes 61 + 61*25/100
        // = 76 in integer arithmetic.
        payout += payout * (confidenceLevel >> 1) / 100;
        playerMoney += payout;
        ++payoutCount;
    }


    private static void drawItemCard(final int recordIndex, final int n2, final int cardY) {
        final int resultFrame = albumPhotos[recordIndex][0];
        final int photoSkinTone = albumPhotos[recordIndex][1];
        final int photoHairStyle = albumPhotos[recordIndex][2];
        final int photoHairColor = albumPhotos[recordIndex][3];
        final int photoOutfitStyle = albumPhotos[recordIndex][4];
        final int photoOutfitColor = albumPhotos[recordIndex][5];
        final int opponentCharacter = albumPhotos[recordIndex][6];
        final int messageId = albumPhotos[recordIndex][7];
        // The title comes from the entry under the cursor, not from entry recordIndex.
        String beachName = textTable[0][170 + albumPhotos[photoWindowStart + cursorIndex][8]];

        // "%n" in the message is replaced by the player's name
        if (messageId >= 0) {
            subtitleText = textTable[2][messageId];
            final int index = subtitleText.indexOf("%n");
            if (index != -1) {
                // Only the first "%n" is replaced; playerName must be non-null here.
                subtitleText = subtitleText.substring(0, index) + playerName.trim() + subtitleText.substring(index + 2, subtitleText.length());
            }
        }

        screenGraphics.setClip(18, cardY, 139, 157);
        buttonLeft.drawChar(screenGraphics, 0, 91, cardY + 73, 0);
        // The portrait box is 33 by 55 pixels; its clip keeps the background gradient and the
        // pixel data inside it.
        screenGraphics.setClip(18, cardY + 89 - 54, 33, 55);
        drawGradientRect(screenGraphics, 18, cardY + 89 - 54, 33, 110, 0xB3BBFB, 0xCACBB8, false);
        // Raw pixel rows of 33 shorts in the 4444 ARGB format, drawn with alpha.
        DirectUtils.getDirectGraphics(screenGraphics).drawPixels(portraitThumbnails[opponentCharacter], true, 0, 33, 18, cardY + 89 - 54, 33, 55, 0, 4444);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(17, cardY + 89 - 54, 33, 54);
        screenGraphics.setClip(18, cardY, 139, 157);
        photoBodySprite.setCurrentPage(photoSkinTone);
        photoBodySprite.drawChar(screenGraphics, resultFrame, 54, cardY + 79 - 12, 0);
        photoOutfitSprite.setCurrentPage(photoOutfitColor);
        // Frames are stored in pairs, so the variant index is doubled and resultFrame picks one of the two.
        photoOutfitSprite.drawChar(screenGraphics, (photoOutfitStyle << 1) + resultFrame, 54, cardY + 79 - 12, 0);
        photoHairSprite.setCurrentPage(photoHairColor);
        photoHairSprite.drawChar(screenGraphics, (photoHairStyle << 1) + resultFrame, 54, cardY + 79 - 12, 0);
        buttonLeft.drawChar(screenGraphics, 1, 58, cardY + 135, 0);
        photoCaptionFont.setCurrentPage(1);

        if (subtitleText != null) {

            photoCaptionFont.drawLayoutLines(subtitleText, photoCaptionFont.layoutLines(subtitleText, 91, 0), 58, 160, 0, -1, 36, false);
        }

        screenGraphics.setClip(0, 0, 176, 208);
        photoCaptionFont.setCurrentPage(2);
        photoCaptionFont.drawLayoutLines(beachName, photoCaptionFont.layoutLines(beachName, 91, 0), 58, cardY + 135 + 16, 0, -1, 6, false);
    }


    static void markCompleted(final int lesson) {
        // All four flags must be set before allLessonsCompleted is raised and the cursor returns to the first
        // entry.
        lessonsCompleted[lesson] = true;

        for (int i = 0; i < 4; ++i) {
            if (!lessonsCompleted[i]) {
                return;
            }
        }

        allLessonsCompleted = true;
        cursorIndex = 0;
    }


    private static void setSceneFrozen(final boolean frozen) {
        for(int i = 0; i < 4; i++) {
            actors[i].isFrozen = frozen;
        }
        ball.isFrozen = frozen;
        sceneFrozen = frozen;
    }


    private static void leaveTutorialForMatch() {
        tutorialStep = 10;
        // Auto play runs in mode 0 and manual play in mode 1.
        if(quickMatchActive) gameMode = 0;
        else gameMode = 1;

        startMatch();
        syncRecordStore(true);
        resetKeys();

        // Drops the cached image so it can be collected and rebuilt.
        tutorialPanelImage = null;
    }



    /**
     * Runs the tutorial for one frame. It plays scripted inputs keyed to frames elapsed since
     * stepStartFrame, then handles menu keys. Even steps are lesson intro pages and odd steps are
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
                && actors[0].currentAction == -1 && ball.receptionCountdown - 6 - 1 < 12
                && ball.receptionCountdown - 6 - 1 > 0) {
            actors[0].setInput(1);
        }
        if ((tutorialStep == 8 || tutorialStep == 1 && (cursorIndex == 3 || cursorIndex == 4))
                && actors[0].moveTarget == null && kickDirection == 0 && !actors[0].locked) {
            actors[0].moveTo(-5000, 9000);
        }
        if (tutorialStep == 6) {
            int elapsed = frameCounter - stepStartFrame;
            // The vibration lasts 50 frames, from frame 24 to frame 74. After that hubEntryOrTip moves
            // on by one or two at random and is not wrapped here.
            if (elapsed == 24) {
                setSceneFrozen(true);
            }
            if (elapsed == 74) {
                hubEntryOrTip++;
                if (randomRange(0, 100) > 50) {
                    hubEntryOrTip++;
                }
                tipTimer = 0;
                setSceneFrozen(false);
            }
        }
        if (tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && cursorIndex == 1) {
            int elapsed = frameCounter - stepStartFrame;
            PlayerController opponent = actors[2];
            if (elapsed > 10 && elapsed < 26) {
                opponent.moveTarget = null;
                opponent.setInput(6);
            } else if (elapsed == 43) {
                serveStage = 7;
                servePowerLevel = 4;
                serveTiming = 2;
                if (opponent.action != 4 && screenPhase == 0) {
                    opponent.applyCommand(4);
                }
            }
            if (elapsed == 64 && (tutorialStep == 4 || tutorialStep == 1 && cursorIndex == 1)) {
                actors[0].moveTo(actors[0].worldX + 4000, actors[0].worldZ - 1500);
            }
            if (elapsed == 65 && tutorialStep == 4) {
                setSceneFrozen(true);
            }
            if (elapsed == 115 && tutorialStep == 4) {
                setSceneFrozen(false);
                hubEntryOrTip = (hubEntryOrTip + 1) % 3;
                tipTimer = 0;
            }
        }
        int elapsed;
        // The assignment inside the condition runs only when the step test passes; elapsed is used
        // nowhere else. The ranges below use strict bounds, so frames 36, 42 and 49 send no input.
        if ((tutorialStep == 2 || tutorialStep == 1 && cursorIndex == 0) && (elapsed = frameCounter - stepStartFrame) > 5) {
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
                    setSceneFrozen(true);
                } else {
                    actors[0].setInput(1);
                }
            } else if (elapsed == 154 && tutorialStep != 1) {
                setSceneFrozen(false);
                hubEntryOrTip = (hubEntryOrTip + 1) % 3;
                tipTimer = 0;
                actors[0].setInput(1);
            }
        }
        if (frameCounter - stepStartFrame > 20) {
            stepTitleVisible = false;
        }
        // A fresh step (stepStartFrame equal to frameCounter) rebuilds its scene on the first frame it
        // runs.
        if (stepStartFrame == frameCounter) {
            setupTutorialScene();
        }
        if (tutorialPopup == 0) {
            switch (tutorialStep) {
                case 0:
                    setSoftKeyLabels(98, -1);
                    // Masks 0x404 and 0x900 are the two cursor-move key groups, and 0xc020 is
                    // confirm. On this two-option page either move key toggles the selection.
                    if ((keysPressedMask & 0x404) == 0 && (keysPressedMask & 0x900) == 0) {
                        if ((keysPressedMask & 0xc020) != 0) {
                            if (cursorIndex == 0) {
                                tutorialStep = 1;
                                stepStartFrame = frameCounter;
                                return;
                            }
                            leaveTutorialForMatch();
                            return;
                        }
                        break;
                    }
                    cursorIndex = (cursorIndex + 1) % 2;
                    return;
                case 1:
                    setSoftKeyLabels(98, 101);
                    if ((keysPressedMask & 0x404) != 0) {
                        // This wraps 0 down to 4, keeping the cursor in the 0..4 range used by the
                        // % 5 going up.
                        cursorIndex = cursorIndex - 1 < 0 ? 4 : cursorIndex - 1;
                        stepStartFrame = frameCounter;
                        if (specialWipeActive) {
                            wipeStage = 2;
                        }
                        loadingDone = false;
                        setupTutorialScene();
                    } else if ((keysPressedMask & 0x900) != 0) {
                        cursorIndex = (cursorIndex + 1) % 5;
                        stepStartFrame = frameCounter;
                        if (specialWipeActive) {
                            wipeStage = 2;
                        }
                        loadingDone = false;
                        setupTutorialScene();
                    } else if ((keysPressedMask & 0x10000) != 0) {
                        leaveTutorialForMatch();
                    }
                    if ((keysPressedMask & 0xc020) != 0) {
                        if (cursorIndex == 4) {
                            changeState(45);
                            pendingAction = 41;
                            optionIndex = 1;
                            setSoftKeyLabels(98, 99);
                            cursorIndex = 4;
                        } else {
                            if (specialWipeActive) {
                                wipeStage = 2;
                            }
                            loadingDone = false;
                            // Lesson n opens its intro page at step 2 + 2n. For example,
                            // cursorIndex 2 gives step 6.
                            tutorialStep = 2 + (cursorIndex << 1);
                            hubEntryOrTip = 0;
                            tipTimer = 0;
                            stepStartFrame = frameCounter;
                            setupTutorialScene();
                        }
                        resetKeys();
                        return;
                    }
                    break;
                default:
                    // An intro page advances its animation every 37 frames, or every 33 on step 8,
                    // cycling through 3 frames.
                    if (!sceneFrozen && ++tipTimer >= 37 - (tutorialStep == 8 ? 4 : 0)) {
                        hubEntryOrTip = (hubEntryOrTip + 1) % 3;
                        tipTimer = 0;
                    }
                    if (tutorialStep % 2 == 0) {
                        setSoftKeyLabels(107, 99);
                        if ((keysPressedMask & 0xc020) != 0) {
                            tutorialStep++;
                            hubEntryOrTip = 0;
                            resetKeys();
                            if (specialWipeActive) {
                                wipeStage = 2;
                            }
                            loadingDone = false;
                            spriteCount = 0;
                            setupTutorialScene();
                            stepStartFrame = frameCounter;
                            tipWaitFrames = 0;
                            return;
                        }
                        if ((keysPressedMask & 0x10000) != 0) {
                            tutorialStep = 1;
                            cursorIndex = 0;
                            if (specialWipeActive) {
                                wipeStage = 2;
                            }
                            loadingDone = false;
                            setupTutorialScene();
                            return;
                        }
                        break;
                    }
                    setSoftKeyLabels(109, 99);
                    if (lessonResult != 1 && (ball.lastToucher != 0 || tutorialStep != 5)) {
                        tipWaitFrames++;
                    } else {
                        tipWaitFrames = 0;
                    }
                    // Step 5 waits 50 idle frames before restarting the hint animation, while the
                    // other steps wait 36.
                    if (tipWaitFrames == 36 && tutorialStep != 5 || tutorialStep == 5 && tipWaitFrames == 50) {
                        hubEntryOrTip = 0;
                        tipTimer = 0;
                    }
                    if ((keysPressedMask & 0x8000) != 0) {
                        tutorialStep--;
                        hubEntryOrTip = 0;
                        resetKeys();
                        if (specialWipeActive) {
                            wipeStage = 2;
                        }
                        loadingDone = false;
                        spriteCount = 0;
                        setupTutorialScene();
                        stepStartFrame = frameCounter;
                        return;
                    }
                    if ((keysPressedMask & 0x10000) != 0) {
                        tutorialStep = 1;
                        cursorIndex = 0;
                        if (specialWipeActive) {
                            wipeStage = 2;
                        }
                        loadingDone = false;
                        setupTutorialScene();
                        return;
                    }
                    break;
            }
        } else if (tutorialPopup == 1) {
            if (!allLessonsCompleted) {
                setSoftKeyLabels(95, -1);
            } else {
                setSoftKeyLabels(98, -1);
                if ((keysPressedMask & 0x404) != 0 || (keysPressedMask & 0x900) != 0) {
                    cursorIndex = (cursorIndex + 1) % 2;
                }
            }
            if ((keysPressedMask & 0xc020) != 0) {
                if (allLessonsCompleted && cursorIndex == 0) {
                    leaveTutorialForMatch();
                } else {
                    // This maps back from a step to its list entry, (step-2)/2 + 1, capped at 4.
                    // For example, step 5 gives entry 2, the lesson after the one just finished.
                    cursorIndex = (tutorialStep - 2 >> 1) + 1;
                    if (cursorIndex > 4) {
                        cursorIndex = 4;
                    }
                    tutorialStep = 1;
                    resetKeys();
                    spriteCount = 0;
                    setupTutorialScene();
                    stepStartFrame = frameCounter;
                }
                tutorialPopup = 0;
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
        stepTitleVisible = true;
        stepStartFrame = frameCounter;
        lessonResult = 0;
        frameMillis = 83;
        setSceneFrozen(false);
        if (scene % 2 == 0) {
            hubEntryOrTip = 0;
            tipTimer = 0;
        }
        switch (scene) {
            case 2:
            case 3:
                serveType = 0;
                serveStage = 2;
                screenPhase = 0;
                ballSide = 0;
                servingSide = 0;
                sideServers[0] = 0;
                touchCount = 0;
                kickDirection = -1;
                ball.lastToucher = -1;
                lastHitCode = 0;
                ball.setPosition(-28160, 0, 0);
                ball.radius = 206;
                ball.setVelocity(0, 0, 0);
                ball.setSpin(0, 0);
                ball.pathPoints[4][0] = 0;
                actors[0].place(-22528, 9728, 2, 0, 0);
                actors[0].locked = false;
                actors[0].moveTarget = null;
                actors[1].place(-10000, 6000, 0, 0, 2);
                actors[1].locked = false;
                actors[1].moveTarget = null;
                return;
            case 4:
            case 5:
                serveType = 0;
                serveStage = 2;
                screenPhase = 0;
                ballSide = 0;
                servingSide = 1;
                sideServers[1] = 2;
                touchCount = -1;
                kickDirection = -1;
                ball.lastToucher = -1;
                lastHitCode = 0;
                ball.setPosition(28160, 0, 0);
                ball.radius = 206;
                ball.setVelocity(0, 0, 0);
                ball.setSpin(0, 0);
                ball.pathPoints[4][0] = 0;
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
                screenPhase = 1;
                ballSide = 0;
                touchCount = 1;
                kickDirection = 1;
                ball.lastToucher = -1;
                lastHitCode = 1;
                lastHitter = 0;
                ball.radius = 206;
                ball.setPosition(-9826, 6482, 4455);
                ball.setVelocity(232, 1526, 276);
                ball.shadowVisible = false;
                ball.setSpin(0, 0);
                shopCredit = speedTableB[2];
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
                screenPhase = 1;
                ballSide = 0;
                touchCount = 0;
                kickDirection = 0;
                ball.lastToucher = -1;
                lastHitCode = 6;
                lastHitter = 2;
                ball.radius = 206;
                ball.setPosition(6000, 14000, 8000);
                ball.setVelocity(-1500, 500, 100);
                ball.setSpin(0, 0);
                shopCredit = speedTableB[2];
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
        data[1] = vibrationEnabled ? (byte) 1 : (byte) 0;
        data[2] = (byte) musicVolumeLevel;
        data[3] = packFlags(beachUnlocked);
        data[4] = packFlags(characterUnlocked);
        data[6] = (byte) highestUnlockedDrill;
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
            if (i < extraText.length()) {
                data[17 + i] = (byte) extraText.charAt(i);
            } else {
                data[17 + i] = 32;
            }
        }
        data[32] = (byte) difficulty;
        data[33] = dialogOpen2 ? (byte) 1 : (byte) 0;
        data[34] = unseenDrillUnlock ? (byte) 1 : (byte) 0;
        data[35] = confidenceBonusTaken ? (byte) 1 : (byte) 0;
        data[36] = unseenCharacterUnlock ? (byte) 1 : (byte) 0;
        data[37] = (byte) skinTone;
        data[38] = (byte) outfitStyle;
        data[39] = (byte) outfitColor;
        data[40] = (byte) hairStyle;
        data[41] = (byte) hairColor;
        data[42] = (byte) equippedFirstItem;
        data[43] = (byte) equippedSecondItem;
        data[44] = (byte) equippedThirdItem;
        data[45] = (byte) partnerCharacter;
        data[46] = (byte) attackStat;
        data[47] = (byte) techniqueStat;
        data[48] = (byte) defenceStat;
        data[49] = (byte) agilityLevel;
        data[50] = packFlags(ownedHairStyles);
        data[51] = packFlags(achievedFlags);
        data[52] = packFlags(ownedOutfitStyles);
        data[53] = packFlags(ownedOutfitColors);
        data[54] = packFlags(ownedEquipment);
        data[56] = (byte) highestUnlockedDifficulty[3];
        data[57] = (byte) highestUnlockedDifficulty[0];
        data[58] = (byte) highestUnlockedDifficulty[2];
        data[59] = (byte) highestUnlockedDifficulty[1];
        boolean[] cellFlagsLow = new boolean[8];
        // This needs rewardedDrillDifficulties and unseenDrillDifficulties to hold at least 12 entries, or arraycopy throws.
        System.arraycopy(rewardedDrillDifficulties, 0, cellFlagsLow, 0, 8);
        data[61] = packFlags(cellFlagsLow);
        boolean[] cellFlagsHigh = new boolean[4];
        System.arraycopy(rewardedDrillDifficulties, 8, cellFlagsHigh, 0, 4);
        data[62] = packFlags(cellFlagsHigh);
        boolean[] cellLockedLow = new boolean[8];
        System.arraycopy(unseenDrillDifficulties, 0, cellLockedLow, 0, 8);
        data[63] = packFlags(cellLockedLow);
        boolean[] cellLockedHigh = new boolean[4];
        System.arraycopy(unseenDrillDifficulties, 8, cellLockedHigh, 0, 4);
        data[64] = packFlags(cellLockedHigh);
        data[65] = (byte) tutorialStep;
        data[66] = (byte) beachMatchesPlayed;
        data[67] = careerCompleted ? (byte) 1 : (byte) 0;
        data[68] = careerEndPending ? (byte) 1 : (byte) 0;
        data[69] = (byte) careerMatchesPlayed;
        data[70] = (byte) careerWins;
        data[72] = (byte) careerLosses;
        for (int i = 0; i < 9; i++) {
            data[74 + i] = (byte) resultTextsUsed[i];
        }
        // These four bytes are written after byte 83's neighbours have already been filled, but
        // the order does not matter because the indices do not overlap.
        data[27] = (byte) (playerMoney >> 24);
        data[28] = (byte) (playerMoney >>> 16);
        data[29] = (byte) (playerMoney >>> 8);
        data[30] = (byte) playerMoney;
        data[31] = (byte) payoutCount;
        data[73] = (byte) lastPhotoIndex;
        for (int row = 0; row < 35; row++) {
            for (int col = 0; col < 10; col++) {
                data[83 + row * 10 + col] = (byte) albumPhotos[row][col];
            }
        }
        return data;
    }


    /**
     * Saves or loads the single record 1 in the "PBV" store. With save=false and an empty store,
     * the defaults from resetGameData are written as the first record, so a later setRecord(1, ...)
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
                vibrationEnabled = data[1] == 1;
                musicVolumeLevel = data[2];
                unpackFlags(beachUnlocked, data[3]);
                unpackFlags(characterUnlocked, data[4]);
                // data[6] is read before data[5] to mirror the write order in buildSaveData. Bytes
                // 4 and 5 both go into characterUnlocked, so the value from byte 5 is the one that
                // stays.
                highestUnlockedDrill = data[6];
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
                extraText = partnerBuffer.toString().trim();
                difficulty = data[32];
                dialogOpen2 = data[33] == 1;
                unseenDrillUnlock = data[34] == 1;
                confidenceBonusTaken = data[35] == 1;
                unseenCharacterUnlock = data[36] == 1;
                skinTone = data[37];
                outfitStyle = data[38];
                outfitColor = data[39];
                hairStyle = data[40];
                hairColor = data[41];
                equippedFirstItem = data[42];
                equippedSecondItem = data[43];
                equippedThirdItem = data[44];
                partnerCharacter = data[45];
                attackStat = data[46];
                techniqueStat = data[47];
                defenceStat = data[48];
                agilityLevel = data[49];
                unpackFlags(ownedHairStyles, data[50]);
                unpackFlags(achievedFlags, data[51]);
                unpackFlags(ownedOutfitStyles, data[52]);
                unpackFlags(ownedOutfitColors, data[53]);
                unpackFlags(ownedEquipment, data[54]);
                // The highestUnlockedDifficulty slots are stored out of order (3, 0, 2, 1 at bytes 56 to 59). This
                // must stay the exact inverse of buildSaveData.
                highestUnlockedDifficulty[3] = data[56];
                highestUnlockedDifficulty[0] = data[57];
                highestUnlockedDifficulty[2] = data[58];
                highestUnlockedDifficulty[1] = data[59];
                // The 12 cell flags do not fit one byte, so they are split into 8 + 4 and spread
                // over two bytes per array.
                boolean[] cellFlagsLow = new boolean[8];
                unpackFlags(cellFlagsLow, data[61]);
                System.arraycopy(cellFlagsLow, 0, rewardedDrillDifficulties, 0, 8);
                boolean[] cellFlagsHigh = new boolean[4];
                unpackFlags(cellFlagsHigh, data[62]);
                System.arraycopy(cellFlagsHigh, 0, rewardedDrillDifficulties, 8, 4);
                boolean[] cellLockedLow = new boolean[8];
                unpackFlags(cellLockedLow, data[63]);
                System.arraycopy(cellLockedLow, 0, unseenDrillDifficulties, 0, 8);
                boolean[] cellLockedHigh = new boolean[4];
                unpackFlags(cellLockedHigh, data[64]);
                System.arraycopy(cellLockedHigh, 0, unseenDrillDifficulties, 8, 4);
                tutorialStep = data[65];
                beachMatchesPlayed = data[66];
                careerCompleted = data[67] == 1;
                careerEndPending = data[68] == 1;
                careerMatchesPlayed = data[69];
                careerWins = data[70];
                careerLosses = data[72];
                for (int i = 0; i < 9; i++) {
                    resultTextsUsed[i] = data[74 + i];
                }
                // Each byte is masked with 0xff before shifting, so a negative byte does not
                // sign-extend over the higher bits. For example, bytes 00 00 01 F4 give 500.
                playerMoney = (data[27] & 0xff) << 24 | (data[28] & 0xff) << 16 | (data[29] & 0xff) << 8
                        | data[30] & 0xff;
                payoutCount = data[31];
                // The grid is rebuilt from scratch. A row counts as an entry only when its first
                // cell is not -1, so empty rows must be saved with -1 in column 0.
                albumPhotos = new int[35][10];
                albumPhotoCount = 0;
                lastPhotoIndex = data[73];
                for (int row = 0; row < 35; row++) {
                    for (int col = 0; col < 10; col++) {
                        // Values are read back as signed bytes, so anything stored above 127
                        // returns negative.
                        albumPhotos[row][col] = data[83 + row * 10 + col];
                    }
                    if (albumPhotos[row][0] != -1) {
                        albumPhotoCount++;
                    }
                }
            } else {
                // No save yet: create one from the default state
                resetGameData();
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
     * the row number starting at 1, and column 9 is always 1. It sets highestUnlockedDrill to 3, so
     * highestUnlockedDifficulty[0..3] all become 2. The default name is used only when no name is set.
     */
    private static void unlockAll() {
        for (int i = 0; i < 5; i++) {
            beachUnlocked[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            characterUnlocked[i] = true;
        }
        for (int i = 0; i < 6; i++) {
            ownedHairStyles[i] = true;
        }
        for (int i = 0; i < 4; i++) {
            achievedFlags[i] = true;
        }
        for (int i = 0; i < 6; i++) {
            ownedOutfitStyles[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            ownedOutfitColors[i] = true;
        }
        for (int i = 0; i < 4; i++) {
            ownedEquipment[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            characterUnlocked[i] = true;
        }
        allUnlockedByCheat = true;
        albumPhotoCount = 0;
        for (int row = 0; row < 35; row++) {
            albumPhotos[row][0] = randomRange(0, 1);
            albumPhotos[row][1] = randomRange(0, 3);
            albumPhotos[row][2] = randomRange(0, 5);
            albumPhotos[row][3] = randomRange(0, 3);
            albumPhotos[row][4] = randomRange(0, 5);
            albumPhotos[row][5] = randomRange(0, 6);
            albumPhotos[row][6] = randomRange(0, 7);
            albumPhotos[row][7] = 1 + row;
            albumPhotos[row][8] = randomRange(0, 4);
            albumPhotos[row][9] = 1;
            albumPhotoCount++;
        }
        if (playerName == null || playerName.length() == 0) {
            playerName = "CHEATER";
        }
        highestUnlockedDrill = 3;
        for (int i = 0; i <= highestUnlockedDrill; i++) {
            highestUnlockedDifficulty[i] = 2;
        }
    }


    
    // Resets all progress to the state of a new game.
    private static void resetGameData() {
        GameCanvas.allUnlockedByCheat = false;
        GameCanvas.tutorialStep = 0;
        GameCanvas.careerDifficulty = 0;
        GameCanvas.careerCompleted = false;
        GameCanvas.careerEndPending = false;
        GameCanvas.careerMatchIndex = -1;
        GameCanvas.careerStopIndex = 0;
        GameCanvas.skillPointsSpent = 0;
        GameCanvas.beachMatchesPlayed = 0;
        GameCanvas.careerMatchesPlayed = 0;
        GameCanvas.careerWins = 0;
        GameCanvas.careerLosses = 0;
        GameCanvas.confidenceLevel = 50;
        GameCanvas.playerMoney = 0;
        GameCanvas.payoutCount = 0;
        GameCanvas.partnerCharacter = 0;
        GameCanvas.hairStyle = 0;
        GameCanvas.hairColor = 0;
        GameCanvas.skinTone = 0;
        GameCanvas.outfitStyle = 0;
        GameCanvas.outfitColor = 0;
        GameCanvas.attackStat = 0;
        GameCanvas.techniqueStat = 0;
        GameCanvas.defenceStat = 0;
        GameCanvas.agilityLevel = 0;
        GameCanvas.dialogOpen2 = false;
        GameCanvas.unseenDrillUnlock = false;
        GameCanvas.confidenceBonusTaken = false;
        GameCanvas.unseenCharacterUnlock = false;
        GameCanvas.highestUnlockedDrill = -1;
        GameCanvas.equippedFirstItem = -1;
        GameCanvas.equippedSecondItem = -1;
        GameCanvas.equippedThirdItem = -1;
        GameCanvas.playerName = "";
        GameCanvas.extraText = "";
        // The first 2 worlds start unlocked.
        for (int i = 0; i < 5; ++i) {
            if (i < 2) {
                GameCanvas.beachUnlocked[i] = true;
            }
            else {
                GameCanvas.beachUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 8; ++i) {
            // The first 4 characters start unlocked. The same loop runs again further down with
            // the same result.
            if (i < 4) {
                GameCanvas.characterUnlocked[i] = true;
            }
            else {
                GameCanvas.characterUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (i < 2) {
                GameCanvas.ownedHairStyles[i] = true;
            }
            else {
                GameCanvas.ownedHairStyles[i] = false;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (i < 2) {
                GameCanvas.achievedFlags[i] = true;
            }
            else {
                GameCanvas.achievedFlags[i] = false;
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (i < 2) {
                GameCanvas.ownedOutfitStyles[i] = true;
            }
            else {
                GameCanvas.ownedOutfitStyles[i] = false;
            }
        }
        for (int i = 0; i < 8; ++i) {
            if (i < 2) {
                GameCanvas.ownedOutfitColors[i] = true;
            }
            else {
                GameCanvas.ownedOutfitColors[i] = false;
            }
        }
        for (int i = 0; i < 4; ++i) {
            GameCanvas.ownedEquipment[i] = false;
        }
        for (int i = 0; i < 9; ++i) {
            GameCanvas.resultTextsUsed[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            if (i < 4) {
                GameCanvas.characterUnlocked[i] = true;
            }
            else {
                GameCanvas.characterUnlocked[i] = false;
            }
        }
        // Each of the 4 drills owns 3 consecutive entries in rewardedDrillDifficulties and unseenDrillDifficulties,
        // starting at drill * 3. For example, drill 2 uses 6 to 8.
        GameCanvas.highestUnlockedDifficulty = new int[4];
        for (int drill = 0; drill < 4; ++drill) {
            GameCanvas.highestUnlockedDifficulty[drill] = -1;
            GameCanvas.stageFlags[drill] = true;
            for (int j = 0; j < 3; ++j) {
                GameCanvas.rewardedDrillDifficulties[drill * 3 + j] = false;
                GameCanvas.unseenDrillDifficulties[drill * 3 + j] = false;
            }
        }
        // Index 0 of each record set to -1 marks that record as empty. The other 9 entries start
        // at 0.
        GameCanvas.albumPhotos = new int[35][10];
        for (int record = 0; record < 35; ++record) {
            GameCanvas.albumPhotos[record][0] = -1;
        }
        GameCanvas.albumPhotoCount = 0;
        GameCanvas.lastPhotoIndex = -1;
    }

    
    // Bit i of the byte holds flag i.
    private static void unpackFlags(final boolean[] array, final byte packed) {
        for (int i = 0; i < array.length; ++i) {
            // Bit i of the byte is tested, so only the first 8 flags can be read back and any
            // extra entries come out false.
            array[i] = ((packed >> i & 0x1) == 0x1);
        }
    }

    
    /**
     * Packs flag i into bit i, the inverse of unpackFlags. Arrays longer than 8 lose their high
     * flags when narrowed to a byte, so an array stored this way should have at most 8 entries.
     */
    private static byte packFlags(final boolean[] array) {
        byte packed = 0;
        for (int i = 0; i < array.length; ++i) {
            // Adding 1 << i acts like a bitwise OR because each bit is set at most once. For
            // example, {true, false, true} packs to 1 + 4 = 5.
            packed += (array[i] ? 1 : 0) << i;
        }
        return packed;
    }

    
    private static void drawPauseMenu() {
        if (GameCanvas.needsRedraw) {
            if (GameCanvas.pausedScreen == 22) {
                drawCareerHub();
            }
            else if (GameCanvas.pausedScreen == 11 && GameCanvas.needsRedraw) {
                GameCanvas.frameCounterPaused = true;
                drawMatch();
            }
            else if (GameCanvas.pausedScreen == 14 && GameCanvas.needsRedraw) {
                GameCanvas.frameCounterPaused = true;
                drawDrill();
            }
            GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
            drawStripedRect(0, 0, 176, 208);
            drawGradientRect(GameCanvas.screenGraphics, 36, 52, 102, (GameCanvas.pausedScreen == 22) ? 87 : 102, 16558413, 16768665, true);
            drawLineAbove(36, 52, 138, 52, GameCanvas.borderLight, 2, true);
            drawLineBelow(36, 52 + ((GameCanvas.pausedScreen == 22) ? 87 : 102), 138, 52 + ((GameCanvas.pausedScreen == 22) ? 87 : 102), GameCanvas.borderDark, 2, true);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 197, 176, 197);
            GameCanvas.textFont.setCurrentPage(3);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][242], 87, 58, 17);
            GameCanvas.textFont.setCurrentPage(7);
            // With pausedScreen 22 the list has one fewer row, and indices 5 and up sit one row
            // higher. The highlight row is then cursorIndex - 1, so cursorIndex 5 draws on row 4.
            drawGradientRect(GameCanvas.screenGraphics, 37, 66 + 9 * ((GameCanvas.pausedScreen == 22 && GameCanvas.cursorIndex >= 5) ? (GameCanvas.cursorIndex - 1) : GameCanvas.cursorIndex), 100, 10, 16668887, 16668887, false);
            GameCanvas.screenGraphics.setColor(13918975);
            GameCanvas.screenGraphics.drawRect(37, 66 + 9 * ((GameCanvas.pausedScreen == 22 && GameCanvas.cursorIndex >= 5) ? (GameCanvas.cursorIndex - 1) : GameCanvas.cursorIndex), 100, 10);
            // For pausedScreen 22 the loop draws rows 0 to 6, and for any other state it draws rows 0
            // to 7.
            for (int row = 0; (GameCanvas.pausedScreen != 22) ? (row <= 7) : (row < 7); ++row) {
                GameCanvas.textFont.setCurrentPage((GameCanvas.pausedScreen == 22 && GameCanvas.cursorIndex >= 5) ? ((GameCanvas.cursorIndex - 1 == row) ? 1 : 7) : ((GameCanvas.cursorIndex == row) ? 1 : 7));
                // For pausedScreen 22, rows 5 and up skip one string, so row 5 reads 193 instead of
                // 192. For pausedScreen 14, row 5 is replaced by string 195. Every other case reads
                // 187 + row.
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][(GameCanvas.pausedScreen == 14 || GameCanvas.pausedScreen == 22) ? ((row == 5 || GameCanvas.pausedScreen != 14) ? ((GameCanvas.pausedScreen == 22) ? ((row < 5) ? (187 + row) : (187 + row + 1)) : 195) : (187 + row)) : (187 + row)], 55, 71 + 9 * row, 6);
            }
            GameCanvas.textFont.setCurrentPage(7);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.soundEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 122, 80, 3);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.vibrationEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 122, 89, 3);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.autoReplayEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 122, 98, 3);
            GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 0 + GameCanvas.frameCounter % 4, 40, 75 + 9 * ((GameCanvas.pausedScreen == 22 && GameCanvas.cursorIndex >= 5) ? (GameCanvas.cursorIndex - 1) : GameCanvas.cursorIndex), 0);
            // The left and right arrows appear only on rows 1 to 3, the rows whose values can be
            // toggled.
            if (GameCanvas.cursorIndex < 4 && GameCanvas.cursorIndex > 0) {
                drawArrowPair(GameCanvas.screenGraphics, 111, 132, 71 + 9 * GameCanvas.cursorIndex, 36, 52, 102, 87, 16668887, 16668887, 0, true, true);
            }
        }
    }

    
    private static void drawOptionsMenu() {
        if (GameCanvas.needsRedraw) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            if (GameCanvas.resetNoticeShown) {
                if (GameCanvas.needsRedraw) {
                    drawStripedRect(0, 0, 176, 208);
                    drawGradientRect(GameCanvas.screenGraphics, 34, 65, 107, 62, 16146603, 16287691, true);
                    drawLineAbove(34, 65, 141, 65, GameCanvas.borderLight, 2, true);
                    drawLineBelow(34, 127, 141, 127, GameCanvas.borderDark, 2, true);
                    GameCanvas.textFont.setCurrentPage(8);
                    GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[3][28], 88, 96, 3);
                }
            }
            else {
                drawGradientRect(GameCanvas.screenGraphics, 29, 29, 117, 65, 16558413, 16768665, true);
                drawLineAbove(29, 29, 146, 29, GameCanvas.borderLight, 2, true);
                drawLineBelow(29, 94, 146, 94, GameCanvas.borderDark, 2, true);
                drawPanel(GameCanvas.screenGraphics, 63, 150, 107, 46, false);
                GameCanvas.textFont.setCurrentPage(0);
                // The description text skips index 21, the same gap as in the labels below. For
                // example, cursorIndex 3 reads textTable[3][22].
                GameCanvas.textFont.drawLayoutLines(GameCanvas.textTable[3][(GameCanvas.cursorIndex <= 2) ? (18 + GameCanvas.cursorIndex) : (18 + GameCanvas.cursorIndex + 1)], GameCanvas.textFont.layoutLines(GameCanvas.textTable[3][(GameCanvas.cursorIndex <= 2) ? (18 + GameCanvas.cursorIndex) : (18 + GameCanvas.cursorIndex + 1)], 99, 0), 116, 173, 0, -1, 3, false);
            }
        }
        // The menu and cursor redraw on every frame, even without needsRedraw, so the cursor
        // animates. After a reset only the notice box is kept on screen.
        if (!GameCanvas.resetNoticeShown) {
            drawGradientRect(GameCanvas.screenGraphics, 31, 30 + 13 * GameCanvas.cursorIndex, 113, 12, 16668887, 16668887, false);
            GameCanvas.screenGraphics.setColor(13918975);
            GameCanvas.screenGraphics.drawRect(31, 30 + 13 * GameCanvas.cursorIndex, 113, 12);
            for (int row = 0; row <= 4; ++row) {
                GameCanvas.textFont.setCurrentPage((GameCanvas.cursorIndex == row) ? 1 : 7);
                // Labels for rows 3 and up skip index 15, so row 3 reads textTable[3][16]. This keeps
                // the label strings and description strings in step.
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[3][(row <= 2) ? (12 + row) : (12 + row + 1)], 47, 36 + 13 * row, 6);
            }
            GameCanvas.textFont.setCurrentPage(7);
            GameCanvas.textFont.drawText(GameCanvas.soundEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 126, 36, 3);
            GameCanvas.textFont.drawText(GameCanvas.vibrationEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 126, 49, 3);
            GameCanvas.textFont.drawText(GameCanvas.autoReplayEnabled ? GameCanvas.textTable[0][103] : GameCanvas.textTable[0][104], 126, 62, 3);
            GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 0 + GameCanvas.frameCounter % 4, 33, 40 + 13 * GameCanvas.cursorIndex, 0);
            if (GameCanvas.cursorIndex < 3) {
                // Arrows drift 0 to 3 pixels in and out, changing every other frame. They appear
                // only on the first three rows.
                GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 13, 113 - GameCanvas.frameCounter / 2 % 4, 36 + 13 * GameCanvas.cursorIndex, 0);
                GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 14, 138 + GameCanvas.frameCounter / 2 % 4, 36 + 13 * GameCanvas.cursorIndex, 0);
            }
        }
        GameCanvas.interfaceSprites.drawChar(GameCanvas.screenGraphics, 0, 21, 161, 0);
        drawHeader(GameCanvas.screenGraphics, 3, 9);
    }

    
    private static void updateHelpInput() {
        // Key 0x10000 closes the dialog. When the state is unchanged it still calls changeState
        // with the same state and then sets the cursor onto the row for that state.
        if ((GameCanvas.keysPressedMask & 0x10000) != 0x0) {
            GameCanvas.pendingAction = 0;
            if (GameCanvas.screenState == 28) {
                changeState(28);
                GameCanvas.cursorIndex = 3;
                return;
            }
            if (GameCanvas.screenState == 45) {
                changeState(45);
                GameCanvas.cursorIndex = 4;
                return;
            }
        }
        else {
            if ((GameCanvas.keysPressedMask & 0x1010) != 0x0) {
                // The list has five rows (0 to 4) and wraps at both ends.
                if (--GameCanvas.cursorIndex < 0) {
                    GameCanvas.cursorIndex = 4;
                }
                GameCanvas.needsRedraw = true;
                return;
            }
            if ((GameCanvas.keysPressedMask & 0x2040) != 0x0) {
                if (++GameCanvas.cursorIndex > 4) {
                    GameCanvas.cursorIndex = 0;
                }
                GameCanvas.needsRedraw = true;
            }
        }
    }

    
    private static void drawHelpPage() {
        int firstBulletTextId = 0;
        if (GameCanvas.needsRedraw) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawHeader(GameCanvas.screenGraphics, 3, 16);
            drawGradientRect(GameCanvas.screenGraphics, 14, 26, 150, 161, 16558413, 16768665, true);
            drawLineAbove(14, 26, 164, 26, GameCanvas.borderLight, 2, true);
            drawLineBelow(14, 187, 164, 187, GameCanvas.borderDark, 2, true);
            GameCanvas.textFont.setCurrentPage(6);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][198 + GameCanvas.cursorIndex], GameCanvas.helpTitleX, GameCanvas.helpTitleY, 3);
            // Shows a "page x/5" label. Five pages match the five rows of helpBulletYPositions and the five
            // cases below.
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.textTable[0][197]).append(" ").append(GameCanvas.cursorIndex + 1).append("/").append(5).toString(), GameCanvas.helpPageLabelX, GameCanvas.helpPageLabelY, 3);
            switch (GameCanvas.cursorIndex) {
                case 0: {
                    firstBulletTextId = 265;
                    break;
                }
                case 1: {
                    firstBulletTextId = 272;
                    GameCanvas.textFont.setCurrentPage(3);
                    GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][203], 88, 27, 3);
                    GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][204], 88, 130, 3);
                    break;
                }
                case 2: {
                    firstBulletTextId = 277;
                    break;
                }
                case 3: {
                    firstBulletTextId = 281;
                    break;
                }
                case 4: {
                    firstBulletTextId = 286;
                    break;
                }
            }
            // Each start index is the previous one plus that page's bullet count: 265 + 7 = 272,
            // 272 + 5 = 277, 277 + 4 = 281, 281 + 5 = 286. Changing the bullet count of one page
            // shifts every later page.
            drawHelpBullets(GameCanvas.screenGraphics, GameCanvas.cursorIndex, firstBulletTextId, 16777215, 7);
        }
        drawArrowPair(GameCanvas.screenGraphics, GameCanvas.helpLeftArrowX - GameCanvas.frameCounter / 2 % 2, GameCanvas.helpRightArrowX + GameCanvas.frameCounter / 2 % 2, GameCanvas.helpArrowY, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
    }

    
    // Draws one help page as a list of bulleted text lines.
    private static void drawHelpBullets(final Graphics graphics, final int page, final int firstBulletTextId, final int color, final int n4) {
        GameCanvas.textFont.setCurrentPage(7);
        graphics.setColor(color);
        // The number of bullets comes from helpBulletYPositions[page], but the text y positions come from
        // helpBulletYPositions[cursorIndex]. Both rows must be the same one, so callers pass cursorIndex as page.
        for (int i = 0; i < GameCanvas.helpBulletYPositions[page].length; ++i) {
            graphics.fillRect(16, GameCanvas.helpBulletYPositions[page][i], 3, 3);
            // Text index firstBulletTextId + i reads consecutive strings, so a page with k bullets uses
            // textTable[0][firstBulletTextId] through textTable[0][firstBulletTextId + k - 1]. For example, page 1 starts at 272 with 5
            // bullets, which covers 272 to 276.
            GameCanvas.textFont.drawLayoutLines(GameCanvas.textTable[0][firstBulletTextId + i], GameCanvas.textFont.layoutLines(GameCanvas.textTable[0][firstBulletTextId + i], 136, 0), 20, GameCanvas.helpBulletYPositions[GameCanvas.cursorIndex][i], 0, -1, 20, false);
        }
    }

    
    private static void updateConfirmDialogInput() {
        if ((GameCanvas.keysPressedMask & 0x10000) != 0x0) {
            // In the main menu, the back key on dialog 42 (the dialog whose confirm stops the
            // loop) returns to the menu and restarts track 0 when sound is on.
            if (GameCanvas.pendingAction == 42 && GameCanvas.screenState == 8) {
                setSoftKeyLabels(98, -1);
                if (GameCanvas.soundEnabled) {
                    playTrack(0);
                }
            }
            else if (GameCanvas.gameMode == 3) {
                GameCanvas.replayFrameHeld = false;
                changeState(11);
            }
            GameCanvas.pendingAction = 0;
        }
        else {
            if ((GameCanvas.keysPressedMask & 0x4020) != 0x0 || (GameCanvas.keysPressedMask & 0x8000) != 0x0) {
                // optionIndex 0 is the first choice, drawn with textTable[0][105]. The action depends
                // on which dialog is open. Any other choice falls through to the cancel branches
                // below.
                if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 42) {
                    // Clearing this flag is what ends the run loop.
                    running = false;
                }
                else if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 41) {
                    GameCanvas.frameCounterPaused = false;
                    changeStateAfterLoading(8);
                }
                else if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 40) {
                    // After a reset the options menu shows a notice through resetNoticeShown. The dialog
                    // is cleared here because this branch skips the shared clear further down.
                    resetGameData();
                    syncRecordStore(true);
                    setSoftKeyLabels(-1, 99);
                    GameCanvas.resetNoticeShown = true;
                    GameCanvas.pendingAction = 0;
                }
                else if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 5) {
                    GameCanvas.pendingAction = 0;
                    changeState(8);
                }
                else {
                    if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 47) {
                        if (GameCanvas.gameMode == 1) {
                            changeStateAfterLoading(21);
                        }
                        else {
                            changeStateAfterLoading(13);
                        }
                        GameCanvas.frameCounterPaused = false;
                    }
                    else if (GameCanvas.optionIndex == 0 && GameCanvas.pendingAction == 50) {
                        if (GameCanvas.gameMode == 1) {
                            changeStateAfterLoading(21);
                        }
                        else if (GameCanvas.gameMode == 0) {
                            changeStateAfterLoading(44);
                        }
                        GameCanvas.frameCounterPaused = false;
                    }
                    else if (GameCanvas.pendingAction == 42 && GameCanvas.screenState == 8) {
                        setSoftKeyLabels(98, -1);
                        if (GameCanvas.soundEnabled) {
                            playTrack(0);
                        }
                    }
                    else if (GameCanvas.pendingAction == 5) {
                        resetTextEntry();
                    }
                    else if (GameCanvas.gameMode == 3) {
                        changeState(11);
                        GameCanvas.replayFrameHeld = false;
                    }
                    GameCanvas.pendingAction = 0;
                }
                GameCanvas.needsRedraw = true;
                return;
            }
            if ((GameCanvas.keysPressedMask & 0x404) != 0x0) {
                // There are two choices, 0 and 1, and moving left or right wraps between them.
                if (--GameCanvas.optionIndex < 0) {
                    GameCanvas.optionIndex = 1;
                }
                GameCanvas.needsRedraw = true;
                return;
            }
            // Keys outside the handled masks return without forcing a repaint.
            if ((GameCanvas.keysPressedMask & 0x900) == 0x0) {
                return;
            }
            if (++GameCanvas.optionIndex > 1) {
                GameCanvas.optionIndex = 0;
            }
        }
        GameCanvas.needsRedraw = true;
    }

    
    private static void drawConfirmDialog() {
        if (GameCanvas.needsRedraw) {
            // The background is repainted from the screen that opened the dialog and then dimmed
            // with stripes, so the box appears over it.
            if (GameCanvas.pendingAction == 5) {
                drawPlayerEditor();
                drawStripedRect(0, 0, 176, 208);
                drawHeader(GameCanvas.screenGraphics, 0, 149);
            }
            else if (GameCanvas.pendingAction == 40) {
                drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.interfaceSprites.drawChar(GameCanvas.screenGraphics, 0, 21, 161, 0);
                drawHeader(GameCanvas.screenGraphics, 3, 9);
            }
            else if (GameCanvas.pausedScreen == 22) {
                drawCareerHub();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.pausedScreen == 11) {
                drawMatch();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.pausedScreen == 14) {
                drawDrill();
                drawStripedRect(0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 197, 176, 197);
            }
            else if (GameCanvas.screenState == 8) {
                drawMenu();
                drawStripedRect(0, 0, 176, 208);
            }
            drawGradientRect(GameCanvas.screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
            drawLineAbove(34, 65, 141, 65, GameCanvas.borderLight, 2, true);
            drawLineBelow(34, 127, 141, 127, GameCanvas.borderDark, 2, true);
            GameCanvas.textFont.setCurrentPage(8);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][10], 88, 78, 3);
            drawGradientRect(GameCanvas.screenGraphics, 35, 96 + 13 * GameCanvas.optionIndex, 105, 10, 16668887, 16668887, false);
            GameCanvas.screenGraphics.setColor(13918975);
            GameCanvas.screenGraphics.drawRect(35, 96 + 13 * GameCanvas.optionIndex, 105, 10);
            GameCanvas.textFont.setCurrentPage((GameCanvas.optionIndex == 0) ? 1 : 7);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][105], 88, 101, 3);
            GameCanvas.textFont.setCurrentPage((GameCanvas.optionIndex == 1) ? 1 : 7);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.textTable[0][106], 88, 114, 3);
        }
        // The cursor is drawn outside the needsRedraw check so it animates on every frame.
        GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 0 + GameCanvas.frameCounter % 4, 66, 105 + 13 * GameCanvas.optionIndex, 0);
    }

    
    private static void drawTextPageFrame(final int headerTextId) {
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
        drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
        drawGradientRect(GameCanvas.screenGraphics, 51, 22, 117, 162, 16558413, 16768665, true);
        drawLineAbove(51, 22, 168, 22, GameCanvas.borderLight, 2, true);
        drawLineBelow(51, 184, 168, 184, GameCanvas.borderDark, 2, true);
        // ballSprite may be null, and then no footer is drawn.
        if (GameCanvas.ballSprite != null) {
            GameCanvas.ballSprite.drawChar(GameCanvas.screenGraphics, 0, 52, 187, 0);
        }
        GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 9, 36, 42, 0);
        GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 10, 11, 55, 0);
        GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 11, 25, 55, 0);
        GameCanvas.cursorSprite.drawChar(GameCanvas.screenGraphics, 12, 39, 55, 0);
        GameCanvas.interfaceSprites.drawChar(GameCanvas.screenGraphics, 0, 24, 155, 0);
        drawHeader(GameCanvas.screenGraphics, 0, headerTextId);
        drawSoftKeyLabels();
    }

    
    private static void drawTextPage(final int headerTextId, final String text) {
        if (GameCanvas.needsRedraw) {
            drawTextPageFrame(headerTextId);
        }
        // The clip limits drawing to the top 104 pixels of the panel so the scrolling text stays
        // inside it.
        GameCanvas.screenGraphics.setClip(51, 22, 117, 104);
        drawGradientRect(GameCanvas.screenGraphics, 51, 22, 117, 162, 16558413, 16768665, true);
        drawLineAbove(51, 22, 168, 22, GameCanvas.borderLight, 2, true);
        GameCanvas.textFont.setCurrentPage(7);
        if (GameCanvas.screenState != 37) {
            // Text scrolls up 2 pixels per frame from y 104. State 37 uses a fixed block instead,
            // starting at y 123.
            GameCanvas.textFont.drawLayoutLines(text, GameCanvas.textFont.layoutLines(text, 102, 0), 110, 104 - (GameCanvas.frameCounter << 1), 0, -1, 17, true);
            return;
        }
        GameCanvas.textFont.drawWrappedText(text, 110, 123 - (GameCanvas.frameCounter << 1), 17);
    }



    private static void updateCharacterSelect() {
        // Back key
        if ((keysPressedMask & 0x10000) != 0) {
            // Back steps the selection back one level: leave the screen, leave difficulty choice,
            // or undo the first pick. Undoing the first pick is not possible while the rolls are
            // running.
            if (!playerPicked) {
                actorCharacters = new int[4];
                changeState(8);
            } else if (choosingDifficulty) {
                choosingDifficulty = false;
                fourthRollStopped = false;
                thirdRollStopped = false;
                partnerPicked = false;
                cursorIndex = 1;
                characterTaken[actorCharacters[1]] = false;
                setSoftKeyLabels(98, 99);
            } else if (playerPicked && !inputLocked) {
                playerPicked = false;
                cursorIndex = 0;
                characterTaken[actorCharacters[0]] = false;
            }
            needsRedraw = true;
        // Confirm key
        } else if ((keysPressedMask & 0xc020) != 0 && !partnerPicked || (keysPressedMask & 0xc020) != 0 && choosingDifficulty) {
            if (cursorIndex == 0) {
                playerPicked = true;
                cursorIndex = 1;
                characterTaken[actorCharacters[0]] = true;
                int next = actorCharacters[0];
                // This loop looks for the first free, unlocked slot after the first pick so the
                // second cursor starts on a valid character. If it runs past slot 7 or reaches a
                // locked slot, it restarts the search from 0.
                while (next < 8 && characterTaken[next]) {
                    next++;
                    actorCharacters[1] = next;
                    if (actorCharacters[1] < 8 && characterUnlocked[actorCharacters[1]]) {
                        continue;
                    }
                    actorCharacters[1] = 0;
                    next = 0;
                }
            } else if (cursorIndex == 1) {
                // A second pick equal to the first is not marked as taken. The lock and soft key
                // changes below still run in either case.
                if (actorCharacters[0] != actorCharacters[1]) {
                    partnerPicked = true;
                    cursorIndex = 2;
                    characterTaken[actorCharacters[1]] = true;
                    int next = actorCharacters[1];
                    while (next < 8 && characterTaken[next]) {
                        next++;
                        actorCharacters[2] = next;
                        if (actorCharacters[2] < 8 && characterUnlocked[actorCharacters[2]]) {
                            continue;
                        }
                        actorCharacters[2] = 0;
                        next = 0;
                    }
                }
                frameCounter = 0;
                // Confirming the second pick locks input and starts the random rolls from frame 0.
                // Left, right and back are ignored until the rolls finish.
                inputLocked = true;
                setSoftKeyLabels(-1, -1);
            } else if (choosingDifficulty) {
                changeStateAfterLoading(44);
            }
            needsRedraw = true;
        // Left
        } else if ((keysPressedMask & 0x1010) != 0 && !inputLocked) {
            if (!choosingDifficulty) {
                switch (cursorIndex) {
                    case 0:
                        // The do-while always moves at least one step and skips locked characters.
                        // It loops forever if no character is unlocked.
                        do {
                            actorCharacters[0]--;
                            if (actorCharacters[0] < 0) {
                                actorCharacters[0] = 7;
                            }
                        } while (!characterUnlocked[actorCharacters[0]]);
                        break;
                    case 1:
                        // The second cursor also skips slots already taken, so it cannot land on
                        // the first pick.
                        do {
                            actorCharacters[1]--;
                            if (actorCharacters[1] < 0) {
                                actorCharacters[1] = 7;
                            }
                        } while (!characterUnlocked[actorCharacters[1]] || characterTaken[actorCharacters[1]]);
                        break;
                    default:
                        break;
                }
            } else if (--quickMatchDifficulty < 0) {
                quickMatchDifficulty = 2;
            }
            needsRedraw = true;
        // Right
        } else if ((keysPressedMask & 0x2040) != 0 && !inputLocked) {
            if (!choosingDifficulty) {
                switch (cursorIndex) {
                    case 0:
                        do {
                            actorCharacters[0]++;
                            if (actorCharacters[0] >= 8) {
                                actorCharacters[0] = 0;
                            }
                        } while (!characterUnlocked[actorCharacters[0]]);
                        break;
                    case 1:
                        do {
                            actorCharacters[1]++;
                            if (actorCharacters[1] >= 8) {
                                actorCharacters[1] = 0;
                            }
                        } while (!characterUnlocked[actorCharacters[1]] || characterTaken[actorCharacters[1]]);
                        break;
                    default:
                        break;
                }
            } else if (++quickMatchDifficulty > 2) {
                quickMatchDifficulty = 0;
            }
            needsRedraw = true;
        }
        // Roll the two random slots, slowing down until each one stops
        if (inputLocked) {
            needsRedraw = true;
            // The first locked frame seeds slot 2, the next seeds slot 3, and only then does
            // rolling start, so each seed costs one frame.
            if (!thirdRollSeeded) {
                actorCharacters[2] = randomRange(0, 7);
                thirdRollSeeded = true;
            } else if (!fourthRollSeeded) {
                actorCharacters[3] = randomRange(0, 7);
                fourthRollSeeded = true;
            } else if (!thirdRollStopped) {
                // The roll slows in stages: one step per frame before rollFullSpeedEnd, every second
                // frame before rollHalfSpeedEnd, every fourth frame before rollQuarterSpeedEnd. Between
                // rollQuarterSpeedEnd and rollStopFrame it holds still, then stops after rollStopFrame.
                if (frameCounter < rollFullSpeedEnd) {
                    actorCharacters[2]++;
                } else if (frameCounter < rollHalfSpeedEnd) {
                    if (frameCounter % 2 == 0) {
                        actorCharacters[2]++;
                    }
                } else if (frameCounter < rollQuarterSpeedEnd) {
                    if (frameCounter % 4 == 0) {
                        actorCharacters[2]++;
                    }
                } else if (frameCounter > rollStopFrame) {
                    // At the stop, slot 2 moves past slots 0 and 1 so the random pick can never
                    // copy a player pick. Two of eight slots are excluded, so this loop always
                    // ends.
                    while (actorCharacters[2] == actorCharacters[0] || actorCharacters[2] == actorCharacters[1]) {
                        actorCharacters[2]++;
                        if (actorCharacters[2] > 7) {
                            actorCharacters[2] = 0;
                        }
                    }
                    thirdRollStopped = true;
                    frameCounter = 0;
                    holdingAfterThirdRoll = true;
                }
                // The increments above can push the index to 8. It wraps here before the frame is
                // drawn as a sprite frame or array index.
                if (actorCharacters[2] > 7 && !holdingAfterThirdRoll) {
                    actorCharacters[2] = 0;
                }
                // While still rolling, the shown value skips the player's picks so the spinning
                // slot never displays a taken character.
                while (!holdingAfterThirdRoll && (actorCharacters[2] == actorCharacters[0] || actorCharacters[2] == actorCharacters[1])) {
                    actorCharacters[2]++;
                    if (actorCharacters[2] > 7) {
                        actorCharacters[2] = 0;
                    }
                }
            } else if (!fourthRollStopped || holdingAfterFourthRoll) {
                // After slot 2 stops, the screen waits until frameCounter passes rollHoldEnd, then
                // moves the portrait cursor to slot 3 and restarts the count for the second roll.
                if (holdingAfterThirdRoll) {
                    if (frameCounter > rollHoldEnd) {
                        holdingAfterThirdRoll = false;
                        cursorIndex = 3;
                        frameCounter = 0;
                    }
                } else if (!holdingAfterFourthRoll) {
                    if (frameCounter < rollFullSpeedEnd) {
                        actorCharacters[3]++;
                    } else if (frameCounter < rollHalfSpeedEnd) {
                        if (frameCounter % 2 == 0) {
                            actorCharacters[3]++;
                        }
                    } else if (frameCounter < rollQuarterSpeedEnd) {
                        if (frameCounter % 4 == 0) {
                            actorCharacters[3]++;
                        }
                    } else if (frameCounter > rollStopFrame) {
                        // Slot 3 is kept clear of all three other slots. Three of eight values are
                        // excluded, so the loop ends within at most three steps.
                        while (actorCharacters[3] == actorCharacters[0] || actorCharacters[3] == actorCharacters[1] || actorCharacters[3] == actorCharacters[2]) {
                            actorCharacters[3]++;
                            if (actorCharacters[3] > 7) {
                                actorCharacters[3] = 0;
                            }
                        }
                        fourthRollStopped = true;
                        holdingAfterFourthRoll = true;
                        frameCounter = 0;
                    }
                    if (actorCharacters[3] > 7 && !holdingAfterFourthRoll) {
                        actorCharacters[3] = 0;
                    }
                    // Only the first two equality tests depend on fourthRollStopped, so a match with
                    // slot 2 keeps advancing slot 3 even after it has stopped. The wrap check
                    // inside the loop keeps the index in 0..7 either way.
                    while (!holdingAfterFourthRoll && (actorCharacters[3] == actorCharacters[0] || actorCharacters[3] == actorCharacters[1]) || actorCharacters[3] == actorCharacters[2]) {
                        actorCharacters[3]++;
                        if (actorCharacters[3] > 7) {
                            actorCharacters[3] = 0;
                        }
                    }
                } else if (holdingAfterFourthRoll && frameCounter > rollHoldEnd + 3) {
                    thirdRollSeeded = false;
                    fourthRollSeeded = false;
                    choosingDifficulty = true;
                    inputLocked = false;
                    holdingAfterFourthRoll = false;
                    frameCounter = 0;
                }
            }
            if (choosingDifficulty) {
                setSoftKeyLabels(108, 93);
            }
        }
    }


    private static void paintCharacterSelect() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawHeader(screenGraphics, 3, 1);
            textFont.setCurrentPage(8);
            String title;
            if (!partnerPicked) {
                // Title entries 25 and 26 follow the cursor during the player's picks. After that,
                // one fixed title covers the roll and one covers difficulty choice.
                title = textTable[0][25 + cursorIndex];
            } else {
                title = !choosingDifficulty ? textTable[0][230] : textTable[0][227];
            }
            textFont.drawString(screenGraphics, title, 88, 52, 3);
            screenGraphics.setColor(16776960);
            screenGraphics.drawRect(16, 78, 66, 52);
            screenGraphics.drawRect(15, 77, 68, 54);
            drawGradientRect(screenGraphics, 17, 79, 64, 51, 16558413, 16768665, false);
            // Portrait of the highlighted character
            screenGraphics.setClip(16, 78, 66, 52);
            // Slots 0 and 1 draw their portrait at x 60 with transform 0. The random slots 2 and 3
            // draw at x 40 with transform 1.
            characterSprites.drawChar(screenGraphics, 0 + actorCharacters[cursorIndex], cursorIndex != 0 && cursorIndex != 1 ? 40 : 60, 141, cursorIndex != 0 && cursorIndex != 1 ? 1 : 0);
            screenGraphics.setClip(0, 0, 176, 208);
            headerFont.drawString(screenGraphics, textTable[0][29 + actorCharacters[cursorIndex]], 14, 68, 6);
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
            if (playerPicked) {
                // Small icons are sprite frames 16 and up, one per character. Random slots draw
                // with transform 1 on the right side.
                characterSprites.drawChar(screenGraphics, 16 + actorCharacters[0], 11, 178, 0);
            }
            if (partnerPicked) {
                characterSprites.drawChar(screenGraphics, 16 + actorCharacters[1], 33, 178, 0);
            }
            if (thirdRollStopped) {
                characterSprites.drawChar(screenGraphics, 16 + actorCharacters[2], 141, 178, 1);
            }
            if (fourthRollStopped) {
                characterSprites.drawChar(screenGraphics, 16 + actorCharacters[3], 163, 178, 1);
            }
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, textTable[0][55], 138, 85, 3);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, new StringBuffer().append("").append(characterProfiles[actorCharacters[cursorIndex]][8]).toString(), 138, 93, 3);
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, textTable[0][54], 138, 101, 3);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, textTable[0][37 + characterProfiles[actorCharacters[cursorIndex]][0]], 138, 109, 3);
            textFont.setCurrentPage(8);
            textFont.drawString(screenGraphics, textTable[0][56], 138, 117, 3);
            textFont.setCurrentPage(7);
            textFont.drawString(screenGraphics, textTable[0][45 + characterProfiles[actorCharacters[cursorIndex]][7]], 138, 125, 3);
            textFont.setCurrentPage(8);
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
                // characterStats holds four percentages per character, so the character index shifts
                // left by 2. For example, 50% gives 35*50/100 = 17 pixels of the 35-pixel bar.
                fillRect(6737151, 66, 132 + (1 + bar << 3), 35 * characterStats[(actorCharacters[cursorIndex] << 2) + bar] / 100, 3);
            }
            textFont.drawString(screenGraphics, textTable[0][23], 138, 139, 3);
            textFont.drawString(screenGraphics, textTable[0][24], 138, 147, 3);
            textFont.setCurrentPage(7);
            textFont.drawWrappedText(textTable[0][67 + characterProfiles[actorCharacters[cursorIndex]][1]], 138, 158, 3);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(11, 169, 165, 169);
        }
        // The arrows bob by one pixel every two frames, using frameCounter/2 % 2.
        if (!choosingDifficulty) {
            drawArrowPair(screenGraphics, 3 - frameCounter / 2 % 2, 172 + frameCounter / 2 % 2, 33, 0, 0, 176, 208, 13918975, 16668887, 2, true, true);
        } else if (choosingDifficulty) {
            Graphics panelGraphics;
            drawGradientRect(panelGraphics = screenGraphics, 108, 61, 59, 14, 16558413, 16768665, true);
            drawLineAbove(108, 61, 167, 61, borderLight, 2, true);
            drawLineBelow(108, 75, 167, 75, borderDark, 2, true);
            drawGradientRect(panelGraphics, 117, 68, 41, 7, 16668887, 16668887, false);
            screenGraphics.setColor(13918975);
            screenGraphics.drawRect(117, 68, 41, 7);
            textFont.setCurrentPage(8);
            textFont.drawText(textTable[0][228], 138, 63, 3);
            textFont.setCurrentPage(1);
            textFont.drawText(textTable[0][86 + quickMatchDifficulty], 138, 72, 3);
            cursorSprite.drawChar(panelGraphics, 13, 114 - frameCounter / 2 % 2, 72, 0);
            cursorSprite.drawChar(panelGraphics, 14, 161 + frameCounter / 2 % 2, 72, 0);
        }
        drawPanelBar(7, 22, 21, 22, 8, 16668887, 16777215);
        drawCharacterFaceRow(screenGraphics, 9, 24, 8, 16);
        Graphics stripGraphics = screenGraphics;
        if (playerPicked) {
            // On the strip, each character cell is 20 pixels wide starting at x 7. Player picks
            // are outlined in 16776960, random ones in 16711680.
            drawFrameBox(stripGraphics, 7 + 20 * actorCharacters[0], 22, 21, 21, 16776960);
        }
        if (partnerPicked) {
            drawFrameBox(stripGraphics, 7 + 20 * actorCharacters[1], 22, 21, 21, 16776960);
        }
        if (thirdRollStopped) {
            drawFrameBox(stripGraphics, 7 + 20 * actorCharacters[2], 22, 21, 21, 16711680);
        }
        if (fourthRollStopped) {
            drawFrameBox(stripGraphics, 7 + 20 * actorCharacters[3], 22, 21, 21, 16711680);
        }
        // The current cursor cell is outlined last, so it is drawn over the pick outlines.
        drawFrameBox(stripGraphics, 7 + 20 * actorCharacters[cursorIndex], 22, 21, 21, !partnerPicked ? 16776960 : 16711680);
        textFont.setCurrentPage(8);
        textFont.drawString(screenGraphics, textTable[3][38], 18 + 20 * actorCharacters[0], 44, 3);
    }


    private static void paintDifficultyMenu() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawGradientRect(screenGraphics, 0, 0, 176, 208, 13918975, 16668887, false);
            drawGradientRect(screenGraphics, 34, 65, 107, 62, 16558413, 16768665, true);
            drawLineAbove(34, 65, 141, 65, borderLight, 2, true);
            drawLineBelow(34, 127, 141, 127, borderDark, 2, true);
            textFont.setCurrentPage(8);
            String header = new StringBuffer().append(textTable[0][98]).append(" ").append(textTable[0][228]).toString();
            textFont.drawString(screenGraphics, header, 88, 78, 3);
            // Menu rows are 13 pixels apart. The highlight box and cursor sprite follow
            // cursorIndex in the range 0..2.
            drawGradientRect(screenGraphics, 35, 91 + 13 * cursorIndex, 105, 10, 16668887, 16668887, false);
            screenGraphics.setColor(13918975);
            screenGraphics.drawRect(35, 91 + 13 * cursorIndex, 105, 10);
            for (int row = 0; row < 3; row++) {
                textFont.setCurrentPage(cursorIndex == row ? 1 : 7);
                textFont.drawString(screenGraphics, textTable[0][86 + row], 74, 96 + 13 * row, 6);
            }
            drawHeader(screenGraphics, 3, 2);
        }
        // The cursor sprite is redrawn every frame, cycling four animation frames, even when the
        // rest of the screen is not redrawn.
        cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, 58, 100 + 13 * cursorIndex, 0);
    }


    private static void paintConfirmMenu() {
        if (needsRedraw) {
            drawTextPageFrame(209);
        }
        textFont.drawWrappedText(textTable[0][262], 113, 65, 3);
        for (int option = 0; option < 2; option++) {
            if (option == cursorIndex) {
                drawGradientRect(screenGraphics, 60, 91 + 13 * option - 7, 106, 16, 16668887, 16668887, false);
                // At option 1, option-1 is 0, so the cursor sits at y 108, which is 91+13+4 for
                // the second row. This line runs only when option equals cursorIndex.
                cursorSprite.drawChar(screenGraphics, 0 + frameCounter % 4, 80, 108 + 13 * (option - 1), 0);
            }
            textFont.setCurrentPage(option == cursorIndex ? 1 : 7);
            textFont.drawString(screenGraphics, textTable[0][105 + option], 113, 91 + 13 * option, 3);
        }
    }


    /** First step of loading a training drill: the music stops before the drill's assets load. */
    private static void prepareDrillLoad() {
        stopTrack();
        stopLoop();
        System.gc();
    }


    /** Closing steps of loading a training drill; running it twice does no harm. */
    private static void finishDrillLoad() {
        closeResource();
        PlayerController.inputEnabled = true;
    }


    /** The user cut the instant replay short: its playback settings go back to a replay's start (playing on). */
    private static void endReplay() {
        replayPaused = false;
        replayFrameTicks = 0;
        replayRecordOffset = 0;
    }


    /**
     * Back from the pause menu to the match or drill where it stood. A match plays no music; a dance
     * round (sub-state 2) gets its track 0 back, which the pause stopped.
     */
    private static void resumeFromPause() {
        screenState = pausedScreen;
        if (pausedScreen == 14 && drillPhase == 2) {
            trackZeroArmed = true;
            playTrack(0);
        }
        needsRedraw = true;
    }


    /** The tutorial's match: the cursor on the first entry, and the scene of the page it is on. */
    private static void startTutorial() {
        cursorIndex = 0;
        setupTutorialScene();
    }
}
