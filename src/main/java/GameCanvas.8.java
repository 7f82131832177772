import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] choiceIndices = {0, 1, 1, 0, 2, 0};
    private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92}, {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89}, {66, 172, 90, 59, 90}};
    static final byte[] packedData;
    static final byte[][] frameData;
    private static int[] levelList;
    private static int[] columnIndex;
    private static int[] colorSlots;
    static final int[] barWidths;
    static final int[] angleTable;
    private static int[] hitCounts;
    static final int[][] bonusTable;
    private static int[][] carSpecs;
    static int screenState;
    private static int nextState;
    private static int menuId;
    private static int lastEvent;
    static int assetsLoaded;
    static boolean levelEnd;
    private static long randomSeed;
    private static final Random random;
    static int cursorIndex;
    private static short[] backgroundPixels;
    private static BitmapFont textFont;
    private static BitmapFont coinSprite;
    private static BitmapFont backgroundImage2;
    private static BitmapFont keySprite;
    private static BitmapFont bossSprite;
    private static BitmapFont groundSprite;
    private static BitmapFont coinIcon;
    private static BitmapFont hudSprite;
    private static BitmapFont buttonSprite2;
    static BitmapFont cursorSprite2;
    private static BitmapFont carSprite;
    private static BitmapFont arrowSprites;
    static BitmapFont itemSprites;
    private static BitmapFont arrowSprite;
    private static BitmapFont highlightSprite;
    private static BitmapFont floorSprite;
    private static BitmapFont pageFrame;
    private static BitmapFont characterSprites;
    private static BitmapFont backLayer;
    private static BitmapFont buttonSprites;
    private static BitmapFont frontLayer;
    private static Image backgroundImage;
    private static Image backBuffer;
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
    private static short[][] fontGlyphs;
    private static Fighter[] actorArray;
    private static Fighter activeActor;
    private static short[] bannerPixels;
    private static Graphics offscreenGraphics;
    static boolean bannerDirty;
    static Fighter[] allCars;
    private static Fighter[] enemyCars;
    private static BitmapFont backgroundSprite;
    private static int[][] collisionGrid;
    private static short[][] sparkFrames;
    static PlayerController[] actors;
    static ActorSprite ball;
    static int scrollX;
    private static int scrollY;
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
    private static int[] actorOrder;
    private static int[] actorSlots;
    static int activeActor2;
    static int[] actorIndexMap;
    static int countdown;
    private static int[] actorStates;
    static int gameMode;
    static boolean autoPlay;
    private static int currentIndex;
    static int currentLevel;
    static int levelIndex;
    private static int dragY;
    private static int posXBackup;
    private static int ammoCount;
    private static int heldKeys;
    private static int bossTicks;
    private static int keyBuffer;
    private static int attackStat;
    private static int comboCount2;
    private static int gestureCount;
    private static int agilityLevel;
    private static int confirmProgress;
    private static String playerName;
    static int cutsceneStep;
    private static short[][][] animFrames;
    private static int[][] animIndices;
    private static int effectCount;
    private static short[][] commandQueue;
    private static boolean[] activeFlags;
    private static boolean allDone;
    private static short[][] bigPortraits;
    static int carPower;
    private static Image hintImage;
    private static Graphics screenGraphics;
    private static byte[][] resourceChunks;
    private static short[][] resourceShorts;
    static String[][] textTable;
    private static int resourceIndex;
    private static int resourceCount;
    static ActorSprite[] actorSprites;
    private static ActorSprite[] activeRacers;
    private static BitmapFont textSprite;
    static int[] inputChars;
    private static int[][] checkpoints;
    private static short[][][] iconFrames;
    static byte[] introData;
    private static Fighter cursorReel;
    static boolean gameStarted;
    private static short[][] menuItemPixels;
    private static int[] cellValues;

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
            int t;
            // Drops the low bits that cannot affect a result limited to the requested precision;
            // the count is kept even so that halving it gives an exact shift for the root.
            int skip = (t = (width - 1 << 1) - bits) < 0 ? 0 : t % 2 == 0 ? t : t - 1;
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
        resourceChunks[index] = chunk;
        int count;
        if (table != null) {
            // The table starts with a little-endian 16-bit count, followed by that many
            // little-endian 16-bit end offsets.
            count = table[0] & 255 | (table[1] & 255) << 8;
            resourceShorts[index] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                resourceShorts[index][i] = (short) ((table[pos++] & 255) + ((table[pos++] & 255) << 8));
            }
        } else {
            // Without a table, each zero byte ends a string, and the offset just past it is stored
            // as that string's end.
            count = 0;
            for (int i = 0; i < resourceChunks[index].length; i++) {
                if (resourceChunks[index][i] == 0) {
                    count++;
                }
            }
            resourceShorts[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < resourceChunks[index].length; i++) {
                if (resourceChunks[index][i] == 0) {
                    resourceShorts[index][pos++] = (short) (i + 1);
                }
            }
        }
        textTable[index] = new String[count];
        for (int n = 0; n < count; n++) {
            String[] strings = textTable[index];
            int slot = n;
            int k = n;
            int idx = index;
            String text;
            if (k >= 0 && k < resourceShorts[idx].length) {
                // Each string starts where the previous one ended; the stored end is one past the
                // terminator, so subtracting one more drops it.
                int start = k == 0 ? 0 : resourceShorts[idx][k - 1] & 65535;
                int len;
                if ((len = (resourceShorts[idx][k] & 65535) - start - 1) == 0) {
                    text = "";
                } else {
                    char[] chars = new char[len];
                    for (int m = 0; m < len; m++) {
                        // Bytes are widened one to one into chars, so only single-byte text comes
                        // through unchanged.
                        chars[m] = (char) (resourceChunks[idx][start + m] & 255);
                    }
                    text = new String(chars);
                }
            } else {
                text = "";
            }
            strings[slot] = text;
        }
        // The raw bytes and offsets are dropped once the strings exist; only textTable keeps the
        // result.
        resourceChunks[index] = null;
        resourceShorts[index] = null;
    }

    private static void setScreen(int screen) {
        stopTrack();
        stopLoop();
        int current;
        // While state 45 is showing, the screen recorded in menuId is the one whose assets get
        // released.
        switch (current = screenState == 45 ? menuId : screenState) {
            case 3:
            case 8:
            case 13:
            case 16:
            case 18:
            case 55:
                releaseMenuAssets();
                break;
            case 11:
                // Staying on screen 11 keeps the level assets loaded, and lastEvent 11 below makes
                // loading resume from that step.
                if (screen != 11) {
                    releaseLevelAssets();
                }
                break;
            case 14:
                if (keySprite != null) {
                    keySprite.dispose();
                    keySprite = null;
                }
                for (int i = 0; i < effectSprites.length; i++) {
                    if (effectSprites[i] != null) {
                        effectSprites[i].dispose();
                    }
                    effectSprites[i] = null;
                }
                cursorSprite2 = null;
                itemSprites = null;
                ball = null;
                textSprite = null;
                actors = null;
                animFrames = null;
                animIndices = null;
                layerArrayB = null;
                enemySprites = null;
                groundSprite = null;
                activeRacers = null;
                actorSprites = null;
                inputChars = null;
                checkpoints = null;
                iconFrames = null;
                introData = null;
                cursorReel = null;
                break;
            case 19:
            case 22:
            case 36:
                releaseHudAssets();
                break;
            case 44:
                buttonSprite = null;
                logoImage = null;
                break;
            default:
                break;
        }
        lastEvent = 0;
        switch (screen) {
            case 8:
            case 13:
            case 18:
                lastEvent = 4;
                autoPlay = false;
                // Deliberate fall-through so that these screens also take the same assets count as
                // screens 3 and 55.
                loadResource("/d2", true);
            case 3:
            case 55:
                assetsLoaded = 11;
                break;
            case 11:
                assetsLoaded = 13;
                if (current == 11) {
                    lastEvent = 11;
                }
                break;
            case 14:
                assetsLoaded = 10;
                break;
            case 21:
            case 22:
            case 24:
            case 36:
                assetsLoaded = 8;
                break;
            case 44:
                assetsLoaded = 3;
                break;
            default:
                break;
        }
        // The target screen is only stored here; state 5 performs the switch once loading is done.
        nextState = screen;
        changeState(5);
        levelEnd = false;
    }

    private static void releaseMenuAssets() {
        if (backgroundImage2 != null) {
            backgroundImage2.dispose();
        }
        backgroundImage2 = null;
        cellValues = null;
        menuItemPixels = null;
        frontLayer = null;
        buttonSprites = null;
        backLayer = null;
        hintImage = null;
        backgroundPixels = null;
    }

    private static void releaseHudAssets() {
        floorSprite = null;
        coinSprite = null;
        buttonDown = null;
        buttonFire = null;
        buttonLeft = null;
        attackIcon = null;
        bannerSprite = null;
        backgroundImage = null;
        backBuffer = null;
        backLayer = null;
        buttonSprites = null;
        frontLayer = null;
        fontGlyphs = null;
        // Slot 2 of the text resources is cleared in all three parallel tables together.
        int slot = 2;
        resourceShorts[2] = null;
        resourceChunks[2] = null;
        textTable[2] = null;
        buttonSprite = null;
    }

    /**
     * Runs one loading step for each value of lastEvent, so heavy assets are spread over several
     * frames.
     */
    private static void initScreen() {
        switch (lastEvent) {
            case 0:
                gameStarted = true;
                stopTrack();
                effectSprites = new BitmapFont[7];
                keySprite = loadSprite("/d3", true, 2 + currentIndex, false);
                bossSprite = loadSprite(null, false, 13, false);
                (groundSprite = loadSprite(null, false, 7, false)).setFrame(currentIndex);
                // Sprites drawn after loadPixels land in this buffer instead of on screen;
                // clearing pixelCache ends the capture.
                BitmapFont.loadPixels(animationData = new short[77900], 410, 190);
                groundSprite.draw(screenGraphics, 0, 0, 190, 0);
                groundSprite.dispose();
                groundSprite = null;
                // The key frame depends on the chosen index, with frame 6 used only for index 0.
                keySprite.draw(screenGraphics, currentIndex == 0 ? 6 : 0, 0, 190, 0);
                keySprite.dispose();
                keySprite = null;
                bossSprite.draw(screenGraphics, currentIndex, 0, 190, 0);
                bossSprite.dispose();
                bossSprite = null;
                BitmapFont.pixelCache = null;
                // Table 0 holds the string block and table 1 its offsets; both go into text slot
                // 1.
                loadStrings(1, readResource(0, null), readResource(1, null));
                scrollY = 0;
                countdown = 50;
                return;
            case 1:
                (highlightSprite = loadSprite(null, false, 14, false)).setClip(0, 0, -1, -1);
                // Once the clip has been set, the glyph data is released and only the clipped
                // result is kept.
                highlightSprite.glyphData = null;
                highlightSprite.glyphCache = null;
                coinIcon = loadSprite(null, false, 21, false);
                hudSprite = loadSprite(null, false, 20, false);
                effectSprites[5] = hudSprite;
                actorArray = new Fighter[4];
                for (int i = 0; i < 4; i++) {
                    actorArray[i] = new Fighter(-1, 5);
                }
                bannerPixels = new short[3203];
                bannerDirty = true;
                return;
            case 2:
                (buttonSprite2 = loadSprite(null, false, 22, false)).setClip(0, 0, -1, -1);
                (cursorSprite2 = loadSprite(null, false, 23, false)).setClip(0, 0, -1, -1);
                carSprite = loadSprite(null, false, 24, false);
                effectSprites[6] = carSprite;
                (activeActor = new Fighter(-1, 6)).setPosition(88, 104);
                (arrowSprites = loadSprite(null, false, 25, false)).setClip(0, 0, -1, -1);
                arrowSprites.glyphData = null;
                arrowSprites.glyphCache = null;
                (itemSprites = loadSprite(null, false, 26, false)).setClip(0, 0, -1, -1);
                arrowSprite = loadSprite(null, false, 27, false);
                return;
            case 3:
                allCars = new Fighter[8];
                enemyCars = new Fighter[8];
                effectSprites[0] = loadSprite(null, false, 18, false);
                return;
            case 4:
                actors = new PlayerController[4];
                for (int i = 0; i < 4; i++) {
                    actors[i] = new PlayerController(i, 0);
                    allCars[i] = actors[i];
                }
                break;
            case 5:
                effectSprites[4] = loadSprite(null, false, 19, false);
                effectSprites[3] = loadSprite(null, false, 15, true);
                effectSprites[3].setClip(0, 0, -1, -1);
                effectSprites[3].glyphData = null;
                effectSprites[3].glyphCache = null;
                ball = new ActorSprite(4, 3);
                allCars[4] = ball;
                allCars[7] = new Fighter(7, 3);
                allCars[5] = new Fighter(5, 3);
                allCars[6] = new Fighter(6, 3);
                collisionGrid = new int[8][3];
                sparkFrames = new short[8][];
                for (int frame = 0; frame < 8; frame++) {
                    BitmapFont.loadPixels(sparkFrames[frame] = new short[64], 8, 8);
                    effectSprites[3].draw(screenGraphics, frame % 5, 0, 0, 0);
                    BitmapFont.pixelCache = null;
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
                    actorOrder[1] = dragY;
                    actorOrder[2] = colorSlots[levelIndex << 1];
                    actorOrder[3] = colorSlots[(levelIndex << 1) + 1];
                    // The two chosen slots are shifted down when they fall at or below the
                    // player's slot, so the selection skips the player.
                    if (actorOrder[2] <= actorOrder[1]) {
                        actorOrder[2]--;
                    }
                    if (actorOrder[3] <= actorOrder[1]) {
                        actorOrder[3]--;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    actorSlots[i] = i;
                    actors[i].setTrack(actorOrder[i]);
                }
                if (gameMode == 1) {
                    actors[0].carType = choiceIndices[posXBackup];
                    actors[0].lane = ammoCount;
                    actors[0].posX = heldKeys;
                    actors[0].slot = bossTicks;
                    actors[0].offset = keyBuffer;
                    // Each stat scales by confirmProgress/50 and is capped at 100; for example
                    // progress 75 with attack 80 gives 120, which is capped to 100.
                    int attack = confirmProgress * attackStat / 50;
                    int agility = confirmProgress * agilityLevel / 50;
                    int gesture = confirmProgress * gestureCount / 50;
                    int combo = confirmProgress * comboCount2 / 50;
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
                    actors[0].setLayout(attack, agility, gesture, combo);
                    // A negative power is forced to 1; a result of exactly 0 is left unchanged.
                    if ((carPower = carSpecs[currentLevel][0] + carSpecs[currentLevel][1] * levelIndex / 52) < 0) {
                        carPower = 1;
                    }
                } else {
                    // The two opponents' slot sum is turned into a percentage of 13; for example
                    // slots 5 and 8 give 100.
                    int avg = (actorOrder[2] + actorOrder[3]) * 100 / 13;
                    carPower = carSpecs[0][0] + carSpecs[0][1] * avg / 100;
                }
                commandQueue = new short[70][58];
                return;
            case 7:
                loadResource("/d5", true);
                (layerArrayB = new BitmapFont[6])[actors[0].slot] = loadSprite(null, false, 0 + actors[0].slot, false);
                if (actors[0].slot != actors[1].slot) {
                    layerArrayB[actors[1].slot] = loadSprite(null, false, 0 + actors[1].slot, false);
                }
                PlayerController.inputEnabled = true;
                return;
            case 8:
                enemySprites = new BitmapFont[4];
                for (int i = 0; i < 4; i++) {
                    // Each car type is loaded once, however many actors use it.
                    if (enemySprites[actors[i].carType] == null) {
                        enemySprites[actors[i].carType] = loadSprite(null, false, 6 + actors[i].carType, false);
                    }
                }
                closeResource();
                if (gameMode == 0) {
                    autoPlay = true;
                }
                actorStates = new int[3];
                return;
            case 9:
                buildBlockFrames();
                return;
            case 10:
                if (cutsceneStep == 0) {
                    activeFlags = new boolean[4];
                    for (int i = 0; i < 4; i++) {
                        activeFlags[i] = false;
                    }
                    gameMode = 3;
                    allDone = false;
                    Graphics graphics;
                    drawPanel(graphics = (cachedImage = Image.createImage(127, 61)).getGraphics(), 0, 0, 127, 61, true);
                    cursorIndex = 0;
                    return;
                }
                break;
            case 11:
                bigPortraits = new short[4][];
                for (int i = 0; i < 4; i++) {
                    bigPortraits[i] = new short[10790];
                }
                BitmapFont.loadPixels(bigPortraits[0], 83, 130);
                textFont.setFrame(3);
                resourceCount = 65;
                // The player's portrait is built from their own chosen parts only in modes 1 and 3
                // without autoplay; otherwise a stock portrait is used.
                if (gameMode != 1 && gameMode != 3 || autoPlay) {
                    if (actorOrder[0] == 2) {
                        resourceIndex = 55;
                    } else if (actorOrder[0] == 1) {
                        resourceIndex = 47;
                    } else {
                        resourceIndex = 40;
                    }
                    (characterSprites = loadSprite("/d2", true, 15, false)).draw(screenGraphics, 8 + actorOrder[0], 41, 46, 0);
                    BitmapFont font = textFont;
                    int textIndex = 29 + actorOrder[0];
                    font.drawText(textTable[0][textIndex], 41, 0, 17);
                } else {
                    resourceIndex = 0;
                    resourceCount = 40;
                    backLayer = loadSprite("/d2", true, 17, false);
                    characterSprites = loadSprite("/d2", true, 15, false);
                    buttonSprites = loadSprite(null, false, 18, false);
                    frontLayer = loadSprite(null, false, 19, false);
                    drawLayers(screenGraphics, resourceIndex, resourceCount, ammoCount, 0 + posXBackup, keyBuffer, 0 + bossTicks, heldKeys);
                    // Names are cut to six characters to fit the portrait label.
                    String name = playerName.length() < 6 ? playerName : playerName.substring(0, 6);
                    textFont.drawText(name, 41, 0, 17);
                    resourceCount = 65;
                    backLayer.dispose();
                    buttonSprites.dispose();
                    frontLayer.dispose();
                    backLayer = null;
                    buttonSprites = null;
                    frontLayer = null;
                }
                BitmapFont.pixelCache = null;
                for (int i = 1; i < 4; i++) {
                    BitmapFont.loadPixels(bigPortraits[i], 83, 130);
                    if (actorOrder[i] == 2) {
                        resourceIndex = 55;
                    } else if (actorOrder[i] == 1) {
                        resourceIndex = 47;
                    } else {
                        resourceIndex = 40;
                    }
                    // Portraits 1 and 3 sit 5 pixels higher, and their labels are placed at the
                    // bottom rather than the top.
                    characterSprites.draw(screenGraphics, 8 + actorOrder[i], 41, 46 - (i != 1 && i != 3 ? 0 : 5), 0);
                    BitmapFont font = textFont;
                    int textIndex = 29 + actorOrder[i];
                    font.drawText(textTable[0][textIndex], 41, 0 + (i != 1 && i != 3 ? 0 : 130), (i != 1 && i != 3 ? 16 : 32) | 1);
                    BitmapFont.pixelCache = null;
                }
                characterSprites.dispose();
                characterSprites = null;
                return;
            case 12:
                backgroundSprite = loadSprite(null, false, 8, true);
                closeResource();
                break;
            default:
                break;
        }
    }

    private static void releaseLevelAssets() {
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i] != null) {
                effectSprites[i].dispose();
                effectSprites[i] = null;
            }
        }
        actorStates = null;
        keySprite = null;
        effectSprites = null;
        cursorSprite2 = null;
        bossSprite = null;
        groundSprite = null;
        animationData = null;
        highlightSprite = null;
        coinIcon = null;
        hudSprite = null;
        actorArray = null;
        bannerPixels = null;
        offscreenGraphics = null;
        bigPortraits = null;
        animFrames = null;
        animIndices = null;
        collisionGrid = null;
        sparkFrames = null;
        System.gc();
    }

    private static void buildBlockFrames() {
        animFrames = new short[9][5][];
        animIndices = new int[90][3];
        effectCount = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 5; j++) {
                animFrames[i][j] = new short[169];
                BitmapFont.loadPixels(animFrames[i][j], 13, 13);
                itemSprites.draw(screenGraphics, 49 + i, 6, 6, 0);
                BitmapFont.pixelCache = null;
                // Replace the alpha nibble with a per-step fade level.
                int shade = 15 * (j + 1) / 5;
                for (int k = 0; k < 169; k++) {
                    if (animFrames[i][j][k] != 0) {
                        animFrames[i][j][k] = (short) (animFrames[i][j][k] & 4095 | shade << 12);
                    }
                }
            }
        }
        System.gc();
    }

    static void updateRaceState() {
        PlayerController car = actors[actorIndexMap[activeActor2]];
        switch (coinCount) {
            case 2:
                bossDefeated = false;
                hasCurtain = false;
                coinCount = 3;
                // Keeps the prior value of keyCount unless the lateral speed magnitude matches
                // exactly.
                if (Math.abs(car.lateralSpeed) == 27264) {
                    keyCount = 1;
                }
                if (keyCount == 1) {
                    // Starts the value at 9060 with the opposite sign to the lateral speed, or 0
                    // when that speed is zero.
                    deathCount = 9060 * (-car.lateralSpeed > 0 ? 1 : -car.lateralSpeed < 0 ? -1 : 0);
                } else {
                    deathCount = 9060 * (-car.lateralSpeed > 0 ? 1 : -car.lateralSpeed < 0 ? -1 : 0);
                }
                bestScore = 6976;
                return;
            case 3:
                // The run counts as failed unless both values lie within their accepted windows.
                if (bestScore <= 11648 && bestScore >= 2304 && Math.abs(deathCount) <= 21120 && Math.abs(deathCount) >= 9060) {
                    bossDefeated = false;
                } else {
                    bossDefeated = true;
                }
                coinCount = 4;
                ammoCount2 = 0;
                hasBonus = true;
                return;
            case 4:
                bombCount = 16;
                if (ammoCount2 == 10 && !bossDefeated) {
                    hasCurtain = true;
                }
                coinCount = 5;
                pauseCounter = 0;
                return;
            case 6:
                coinCount = 7;
                if (bombCount == 6 && !bossDefeated) {
                    hasCurtain = true;
                }
                if (keyCount == 1) {
                    car.applyCommand(5);
                } else {
                    car.applyCommand(4);
                }
                if (gameMode != 3) {
                    setCursor(76, -1);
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
        animIndices[effectCount][0] = (x & 65535) << 16 | y & 65535;
        animIndices[effectCount][1] = kind;
        animIndices[effectCount][2] = 30;
        // No bound check; at most 90 effects can be live, the size of animIndices.
        effectCount++;
    }

    private static void removeExpiredEffects() {
        // Entries that expire are removed by shifting later ones down, and i steps back so the
        // shifted entry is still ticked this pass.
        for (int i = 0; i < effectCount; i++) {
            animIndices[i][2]--;
            if (animIndices[i][2] == 0) {
                for (int j = i; j < effectCount - 1; j++) {
                    for (int k = 0; k < 3; k++) {
                        animIndices[j][k] = animIndices[j + 1][k];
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
            if (collisionGrid[i][2] == 0) {
                // Positions are stored relative to the current scroll.
                collisionGrid[i][0] = x - scrollX;
                collisionGrid[i][1] = y - scrollY;
                collisionGrid[i][2] = life;
                return true;
            }
        }
        return false;
    }
}
