import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean stateFlag;
    private static int[][] statTable = {
        {63,172,87,58,88},
        {61,170,88,57,87},
        {63,168,89,61,92},
        {62,170,88,58,87},
        {59,167,86,57,86},
        {65,169,91,62,93},
        {64,171,90,57,89},
        {66,172,90,59,90}
    };
    private static int[][] columnOffsets = {
        {38,53,69,85,100,121,142},
        {36,78,98,139,159},
        {36,67,94,140},
        {39,72,92,113,149},
        {29,61,102,142}
    };

    static final byte[] packedData;
    static final int[] barWidths;
    static final int[] angleTable;

    private static int[][][] frameData2;
    static final int[][] bonusTable;

    static int screenState;
    static int menuState;
    static int assetsLoaded;
    private static boolean menuActive;
    static boolean levelEnd;
    private static boolean needsRedraw;
    static int cursorIndex;
    private static int optionIndex;
    private static boolean firstCodeEdited;
    private static boolean loaded;

    static BitmapFont[] effectSprites;
    private static Image cachedImage;
    private static int cameraTarget;
    private static int blinkTimer;

    static PlayerController[] actors;
    static int scrollX;
    static int frameCounter;
    static int gameMode;

    private static boolean[] cellFlags;
    private static int eventType;
    private static int[][] currentPos;
    private static int[][] spriteBounds;
    private static int[] bandEdges;
    private static int[] spriteStates;
    private static int resetIndex;
    private static int resetTimer;
    private static Graphics screenGraphics;

    static int keyState;
    static int debugY;
    static int currentStage;

    private static int menuState2;
    static int loadRetries;
    static int loadErrors;
    static int difficulty;
    private static int fadeTimer;
    static boolean playerWon;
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
    private static int activeParticles;
    private static ActorSprite[] activeRacers;
    private static short[] dialogShorts;
    static boolean dialogDone;

    static Fighter[] choiceArray;
    static int leftScore;
    static int rightScore;
    private static int gaugeA;
    private static int gaugeAFill;
    private static int gaugeAStep;
    private static int gaugeAIcon;
    private static int gaugeAStage;
    private static boolean gaugeAReady;
    private static boolean gaugeAArmed;
    private static Fighter[] fighters;
    private static int gaugeB;
    private static int gaugeBFill;
    private static int gaugeBStep;

    private static int gaugeBIcon;
    private static int gaugeBStage;
    private static boolean gaugeBReady;
    private static int gaugeBThreshold;

    static String message;

    static int inputMode;

    static int graceTicks;

    static boolean comboActive;

    static int[] inputChars;

    private static int[][] checkpoints;

    static int creditIndex;

    static int missCount;

    static int roundTick;

    static int pendingShiftY;

    static boolean creditsDone2;

    static boolean creditsStarted;

    private static boolean introDone2;

    static byte[] introData;

    static boolean inRound;

    private static int barLength;
    private static Fighter cursorReel;
    private static int cameraY;

    static int musicTempo;

    private static void updateScroll() {
        resetIndex++;
        // resetIndex counts ticks of this sequence; at tick 12 in menu state 7 the next state is
        // queued.
        if(resetIndex == 12 && menuState == 7) enqueue(8);
        // Targets for the four sprites are set once, at tick 45 of state 7 or tick 32 of state 8.
        if(resetIndex == 45 && menuState == 7 || resetIndex == 32 && menuState == 8) {
            spriteBounds[0][0] = -10624;
            spriteBounds[1][0] = -10624;
            spriteBounds[2][0] = 33152;
            spriteBounds[3][0] = 33152;
            spriteStates[0] = -1;
            spriteStates[1] = -1;
            spriteStates[2] = 209;
            spriteStates[3] = 209;
        }
        
        if(menuState == 7) {
            scrollX += resetTimer;
            if(scrollX < -233) {
                scrollX = -233;
                resetTimer = 5;
            }
            // Only stops on the way back (resetTimer > 0), so scrollX first travels left to -233,
            // reverses at speed 5, and ends at -117.
            if(scrollX > -117 && resetTimer > 0) {
                scrollX = -117;
                resetTimer = 0;
                setState(0);
            }         
        } else
          {
            int dx = currentPos[0][0] - spriteBounds[0][0];
            // Acts only once sprite 0 is within 256 units of its target and the sequence has run
            // more than 32 ticks.
            if(Math.abs(dx) < 256) {
                if(resetIndex > 32) {
                    if(eventType >= 2 && eventType != 7) {
                        setCursor(95, -1);
                        setState(6);
                    } else {
                        setScreen(24);
                    }
                }
            }
        }
        
        // Ease positions a third of the way to their targets each tick; step values toward targets by 6
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 2; j++) {
                int dx = spriteBounds[i][j] - currentPos[i][j];
                // Integer division truncates toward zero, so a gap under 3 never closes; positions
                // can settle up to 2 units short of their targets.
                currentPos[i][j] += dx / 3;
            }
            
            int dy = spriteStates[i] - bandEdges[i];
            // Moves bandEdges one step of 6 toward spriteStates using the sign of dy; the next
            // line snaps to the target when within 6, so it never overshoots.
            bandEdges[i] += 6 * (dy > 0 ? 1 : dy >= 0 ? 0 : -1);
            if(Math.abs(dy) < 6) bandEdges[i] = spriteStates[i];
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
     * Restores per-minigame state for currentStage, then enters screen state 14 and minigame
     * sub-state 0.
     */
    private static void resetScene() {
        cameraTarget = 4;
        blinkTimer = 0;
        loadRetries = 0;
        playerWon = false;
        switch(currentStage) {

            case 0:
                scrollX = 0;
                leftScore = 0;
                rightScore = 0;
                for (int i = 0; i < 4; i++) {
                    actors[i].updateCamera();
                }
                break;

            case 1:
                comboActive = false;
                // Pre-decrements graceTicks, then clamps any positive result to 0; a value of 0 or
                // below stays decremented, so repeated resets push it further negative.
                if(--graceTicks > 0) graceTicks = 0;
                creditIndex = 0;
                missCount = 0;
                roundTick = 0;
                creditsStarted = false;
                inputMode = 0;
                message = "";
                musicTempo = 0;
                inRound = false;
                barLength = 54;
                cameraY = 88;
                actors[0].setAnimation(17, 0);
                actors[1].setAnimation(17, 0);
                for (int i = 0; i < 6; i++) {
                    checkpoints[i][0] = 0;
                    checkpoints[i][1] = 0;
                }
                // Clears all 17 slots of the input history, matching the shift loop that uses
                // indices 0 to 16.
                for (int i = 0; i < 17; i++)
                    inputChars[i] = 0;
                // Clears 316 bytes of introData, the same count as the roundTick at which the
                // round animation switches.
                for (int i = 0; i < 316; i++)
                    introData[i] = 0;
                break;

            case 2:
                gaugeA = 0;
                gaugeAFill = 0;
                gaugeAStep = 15;
                gaugeAIcon = 0;
                gaugeAStage = 0;
                gaugeAReady = true;
                gaugeAArmed = true;
                gaugeB = 0;
                gaugeBFill = 0;
                gaugeBStep = 15;
                gaugeBIcon = 0;
                gaugeBStage = 0;
                gaugeBReady = true;
                gaugeBThreshold = 0;
                break;

            case 3:
                elapsedTicks = 0;
                lineStart = 3;
                hitCount = 0;
                destroyedCount = 0;
                if(difficulty == 0) {
                    bonusIndex = randomRange(0, 1);
                } else {
                    bonusIndex = randomRange(0, 2);
                }
                // One racer slot per wave member: 3 plus the difficulty level.
                activeRacers = new ActorSprite[3 + difficulty];
                actors[0].updateCamera();
                // Longer round at higher difficulty: 360, 420 or 480 ticks for difficulty 0, 1 or
                // 2.
                fontHeight = 360 + difficulty * 60;
                countdown2 = fontHeight;
                short[] source = new short[199];
                dialogShorts = new short[80];
                BitmapFont.prepare(source, 16, 12);
                BitmapFont font = effectSprites[3];
                // The frame is saved and restored around the draw so the shared sprite keeps its
                // current frame.
                int savedFrame = font.frame;
                effectSprites[3].setFrame(3);
                effectSprites[3].draw(screenGraphics, 0, 8, 6, 0);
                effectSprites[3].setFrame(savedFrame);
                BitmapFont.glyphCache = null;
                scaleImage(16, 12, source, 10, 8, dialogShorts);
                break;
        }
        screenState = 14;
        menuState2 = 0;
        if(currentStage == 1) setCursor(108, -1);
        else setCursor(95, -1);
    }

    // Per-tick update of the current minigame: input, win/loss and state transitions
    private static void updateState() {
        switch(menuState2) {

            case 0:
                // Any of the confirm keys in mask 0xc020 starts the countdown.
                if((keyState & 0xc020) != 0) {
                    playTrack(10);
                    menuState2 = 1;
                    // Countdown from 3, decremented every 10 frames; sub-state 2 begins once it
                    // goes below 0.
                    loadErrors = 3;
                    frameCounter = 0;
                    setCursor(-1, -1);
                    cachedImage = null;
                    introDone2 = false;
                }
                if(introDone2 && (keyState & 0x10000) != 0 && currentStage == 1) {
                    menuState2 = 8;
                    cursorIndex = 1;
                    frameCounter = 0;
                    return;
                }
                break;

            case 1:
                if(loadErrors < 0) {
                    menuState2 = 2;
                    setCursor(76, -1);
                    loadErrors = 0;
                    inputMode = 0;
                    if(currentStage == 3) spawnWave();
                }
                if(frameCounter % 10 == 0) loadErrors--;
                break;

            case 2:
            case 7:
            switch(currentStage) {

                case 0:
                    // Drive both actors, sync cameras, detect win/loss
                    if(menuState2 != 4) {
                        actors[2].lane();
                        actors[0].lane();
                        for (int i = 0; i < 4; i++)
                            actors[i].updateCamera();
                        // The first side to reach 3 points ends the match; both actor groups are
                        // marked finished so they stop acting.
                        if(leftScore == 3 || rightScore == 3){
                            menuState2 = 4;
                            playerWon = leftScore == 3;
                            if(playerWon) playTrack(9);
                            else playTrack(11);
                            needsRedraw = true;
                            for(int i = 0; i < 4; i++) ((Fighter)actors[i]).finished = true;
                            for(int i = 0; i < choiceArray.length; i++) ((Fighter)choiceArray[i]).finished = true;
                        }
                    }
                    assetsLoaded = 0;
                    int posX = actors[0].trackPos[0];
                    int dx;
                    if(actors[0].facing == 0) {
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
                    loadErrors++;
                    if(inputMode > 0) {
                        inputMode--;
                        if(inputMode == 0) {
                            message = "";
                            if(creditsDone2) {
                                actors[0].setDifficulty(difficulty);
                                actors[0].posY = actors[1].posY;
                            }
                            creditsDone2 = false;
                        }
                    }
                    // Shifts the input history one slot per tick; slot 0 is then cleared and may
                    // be refilled by an event below.
                    for (int i = 16; i > 0; i--)
                        inputChars[i] = inputChars[i - 1];
                    for(int i = 0; i < 6; i++) {
                        // A checkpoint counts down from 14 while active and is freed when its
                        // timer reaches -1.
                        if(checkpoints[i][0] != 0) checkpoints[i][1]--;
                        if(checkpoints[i][1] == -1) checkpoints[i][0] = 0;
                    }
                    inputChars[0] = 0;
                    if(loadErrors == 1) {
                        playTrack(0);
                        ((Fighter)actors[1]).finished = false;
                        ((Fighter)actors[0]).finished = false;
                        actors[1].setDifficulty(difficulty);
                        actors[0].setDifficulty(difficulty);
                    }
                    roundTick++;
                    // A scheduled event fires 15 ticks before the tick stored in its second column
                    // (value - 17 + 2); events must be sorted by that tick, since only
                    // creditIndex's entry is checked each tick.
                    if(creditIndex < frameData2[difficulty].length && roundTick == (frameData2[difficulty][creditIndex][1] - 17) + 2) {
                        inputChars[0] = frameData2[difficulty][creditIndex][0];
                        switch(frameData2[difficulty][creditIndex][0]) {
                            case 1:
                            case 4:
                            case 7:
                                // Each event type group has two checkpoint slots; the first free
                                // one is used, otherwise the second is overwritten.
                                if(checkpoints[0][0] == 0) {
                                    checkpoints[0][0] = frameData2[difficulty][creditIndex][0];
                                    checkpoints[0][1] = 14;
                                    break;
                                }
                                checkpoints[1][0] = frameData2[difficulty][creditIndex][0];
                                checkpoints[1][1] = 14;
                                break;

                            case 2:
                            case 5:
                            case 8:
                                if(checkpoints[2][0] == 0) {
                                    checkpoints[2][0] = frameData2[difficulty][creditIndex][0];
                                    checkpoints[2][1] = 14;
                                    break;
                                }
                                checkpoints[3][0] = frameData2[difficulty][creditIndex][0];
                                checkpoints[3][1] = 14;
                                break;

                            case 3:
                            case 6:
                            case 9:
                                if(checkpoints[4][0] == 0) {
                                    checkpoints[4][0] = frameData2[difficulty][creditIndex][0];
                                    checkpoints[4][1] = 14;
                                    break;
                                }
                                checkpoints[5][0] = frameData2[difficulty][creditIndex][0];
                                checkpoints[5][1] = 14;
                                break;
                        }
                        creditIndex++;
                    }
                    if(pendingShiftY > 0) {
                        pendingShiftY--;
                        actors[0].posY--;
                    }
                    if(pendingShiftY < 0) {
                        pendingShiftY++;
                        actors[0].posY++;
                    }
                    // At tick 316 the trails stop updating and the actors change animation; from
                    // 341 the round is scored.
                    if(roundTick == 316) {
                        if(difficulty > 0) {
                            actors[0].setAnimation(18, 0);
                            actors[1].setAnimation(18, 0);
                        } else {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                        }
                    }
                    if(roundTick >= 341) {
                        assetsLoaded = 0;
                        ((Fighter)actors[1]).finished = false;
                        ((Fighter)actors[0]).finished = false;
                        if(difficulty > 0) {
                            actors[0].setAnimation(18, 0);
                            actors[1].setAnimation(18, 0);
                        } else {
                            actors[0].setAnimation(17, 0);
                            actors[1].setAnimation(17, 0);
                        }
                        if(inRound) {
                            menuState2 = 6;
                            cursorIndex = 0;
                        } else {
                            menuState2 = 4;
                        }
                        // The round is won when the score bar is at least 36.
                        playerWon = barLength >= 36;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }
                    if(roundTick < 316) {
                        actors[1].updateTrail();
                        actors[0].updateTrail();
                        cameraY = PlayerController.computeShift(actors[0].state[0], actors[0].posY);
                        cameraY += 88;
                    }
                    if(missCount == 0) {
                        barLength = 54;
                    } else {
                        // Score bar: hits (events minus misses) plus loadRetries/4, scaled by a
                        // factor picked from musicTempo and missCount, divided by the event count.
                        // Example: 20 events, 2 misses, loadRetries 0, tempo 0: 18*54/20 = 48.
                        barLength = frameData2[difficulty].length - missCount;
                        barLength += loadRetries / 4;
                        if(musicTempo <= 1 && missCount < 5) barLength *= 54;
                        else if(musicTempo == 0 && missCount >= 5) barLength *= 73;
                        else if(musicTempo == 1 && missCount >= 5) barLength *= 58;
                        else if(musicTempo == 2) barLength *= 36;
                        else if(musicTempo >= 3) barLength *= 18;
                        else barLength = barLength * 176 / 240;
                        barLength /= frameData2[difficulty].length;
                    }
                    
                    int newStance = -1;
                    // Bar of 18 or below, below 36, and 36 or above choose stances 1, 6 and 3.
                    if(barLength <= 18) newStance = 1;
                    else if(barLength < 36) newStance = 6;
                    else if(barLength >= 36) newStance = 3;
                    if(cursorReel.stance != newStance) cursorReel.setAnimation(newStance, 0);
                    // After 45 ticks, an event left in slot 0 costs a retry point unless grace
                    // ticks are running; loadErrors then drops by 2, so this repeats every other
                    // tick.
                    if(loadErrors > 45) {
                        if(inputChars[0] > 0) {
                            if(graceTicks == 0) loadRetries--;
                            comboActive = false;
                        }
                        loadErrors -= 2;
                    }

                    if(inRound && (keyState & 0x4020) != 0) {
                        if(gameMode == 1) {
                            if(cellFlags[currentStage * 3 + difficulty] || !playerWon) setScreen(21);
                            else {
                                menuState2 = 5;
                                spendPointsOnGauge();
                            }
                        } else setScreen(13);
                    }
                    break;

                case 2:
                    // Gauge A follows the keys, gauge B fires on a random threshold
                    gaugeA += gaugeAStep;
                    // While ready, the icon climbs 1 to 5 as the gauge fills; otherwise it cycles
                    // (5 + 3*gauge/100) mod 7.
                    if(gaugeAReady) gaugeAIcon = 1 + (gaugeA << 2) / 100;
                    else gaugeAIcon = (5 + gaugeA * 3 / 100) % 7;
                    if(gaugeA >= 100) {
                        gaugeA = 100;
                        gaugeAStep = 0;
                    }
                    if((debugY & 0x1414) != 0) {
                        // A press in mask 0x1414 scores only above 60 and when armed; pressing
                        // 0x2940 above 60 re-arms, so the two key groups must alternate.
                        if(gaugeAReady && gaugeA > 60 && gaugeAArmed) {
                            if(gaugeAStep == 0) gaugeAStep = 15;
                            if(gaugeA < 95) gaugeAStep += 3;
                            playTrack(26);
                            gaugeAFill += 6;
                            addOverlayItem(true);
                            gaugeAReady = false;
                            gaugeAArmed = false;
                            gaugeA = 0;
                        }
                    } else if((debugY & 0x2940) != 0 && !gaugeAReady && gaugeA > 60) {
                        if(gaugeAStep == 0) gaugeAStep = 15;
                        if(gaugeA < 95) gaugeAStep += 3;
                        gaugeAReady = true;
                        gaugeA = 0;
                        gaugeAArmed = true;
                    }
                    if(gaugeAFill > 150) {
                        menuState2 = 3;
                        playerWon = true;
                        gaugeAFill = 150;
                        fighters[1].setAnimation(4, 15);
                        fadeTimer = 30;
                    }
                    // Each stage shows the other side's fill on a 0 to 3 scale: fill*4/150 clamped
                    // to 3.
                    gaugeAStage = 0 + (gaugeBFill << 2) / 150;
                    if(gaugeAStage > 3) gaugeAStage = 3;
                    for(int i = 0; i < 6; i++) {
                        // Retired fighters below stance 9 are removed from the list.
                        if(fighters[i] != null && ((Fighter)fighters[i]).retired && fighters[i].stance < 9) fighters[i] = null;
                    }
                    gaugeBStage = 0 + (gaugeAFill << 2) / 150;
                    if(gaugeBStage > 3) gaugeBStage = 3;
                    gaugeB += gaugeBStep;
                    int b2 = gaugeB > 100 ? 100 : gaugeB;
                    if(gaugeBReady) gaugeBIcon = 1 + (b2 << 2) / 100;
                    else gaugeBIcon = (5 + b2 * 3 / 100) % 7;
                    // The opponent gauge fires on reaching a random threshold, toggling ready so
                    // only every other firing scores.
                    if(gaugeB >= gaugeBThreshold) {
                        if(gaugeB > 100) gaugeBStep = 15;
                        if(gaugeB < 95) gaugeBStep += 3;
                        if(gaugeBReady) {
                            playTrack(26);
                            gaugeBFill += 6;
                            addOverlayItem(false);
                        }
                        int b = randomRange(0, 99);
                        int b3;
                        switch(difficulty) {
                            case 0:
                                b3 = 50;
                                break;

                            case 1:
                                b3 = 66;
                                break;

                            default:
                                b3 = 75;
                                break;
                        }
                        // Chance of a short threshold of 80 is 50%, 66% or 75% by difficulty;
                        // otherwise it is 100 plus a random 40 to 80 divided by difficulty + 1.
                        if(b < b3) gaugeBThreshold = 80;
                        else gaugeBThreshold = 100 + randomRange(40, 80) / (difficulty + 1);
                        gaugeBReady = !gaugeBReady;
                        gaugeB = 0;
                    }
                    if(gaugeBFill > 150) {
                        menuState2 = 3;
                        playerWon = false;
                        gaugeBFill = 150;
                        fighters[0].setAnimation(4, 15);
                        fadeTimer = 30;
                    }
                    break;

                case 3:
                    // Update sprites, spawn waves while time remains, check the end of the round
                    {
                    boolean anyAlive = false;
                    activeParticles = 0;
                    // Slots up to 3 + difficulty are scanned; a sprite whose life reaches 1 is
                    // removed and counted as destroyed.
                    for(int i = 0; i < 3 + difficulty; i++) {
                        if(actorSprites[i] != null) {
                            anyAlive = true;
                            activeParticles++;
                            actorSprites[i].tick();
                            actorSprites[i].move();
                            if(actorSprites[i].life == 1) {
                                actorSprites[i] = null;
                                activeParticles--;
                                destroyedCount++;
                            }
                        }
                    }
                    actors[0].updateAi();
                    for(int i = 0; i < 3 + difficulty; i++) {
                        if(actorSprites[i] != null) actorSprites[i].draw();
                    }
                    lineHeight = countdown2;
                    if(countdown2 > 0)
                        if(pageIndex == 0) spawnWave();
                        else pageIndex--;
                    countdown2--;
                    // Enough hits end spawning early by forcing the countdown to 0.
                    if(hitCount >= 3 + difficulty && countdown2 > 0) {
                        countdown2 = 0;
                        dialogDone = true;
                    }
                    // The round ends at least 8 ticks after the countdown runs out, once no
                    // sprites remain or the hit goal was met.
                    if(countdown2 <= -8 && (!anyAlive || activeParticles == 0 || dialogDone)) {
                        assetsLoaded = 0;
                        menuState2 = 4;
                        levelEnd = true;
                        actors[0].applyCommand(0);
                        actors[0].setAnimation(0, 0);
                        ((Fighter)actors[0]).finished = true;
                        playerWon = lineStart != 0 && hitCount >= 3 + difficulty;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }}
                    break;
            }
            // Key mask 0x8000 leaves the minigame; for stage 1 it also sets the retry flag.
            if((keyState & 0x8000) != 0) {
                if(currentStage == 1)
                    introDone2 = true;
                changeState(45);
            }
            break;

            case 3:
                if(fadeTimer > 0) {
                    assetsLoaded = 0;
                    fadeTimer--;
                    if(fadeTimer == 0) {
                        menuState2 = 4;
                        if(playerWon) playTrack(9);
                        else playTrack(11);
                    }
                    if(currentStage == 2) {
                        // At 7 ticks into the 30-tick fade, stage 2 spawns a celebration fighter
                        // on the winner's side.
                        if(fadeTimer == 23) {
                            if(playerWon) {
                                fighters[2] = new Fighter(-1, 0);
                                fighters[2].state = fighters[0].state;
                                fighters[2].setAnimation(10, 2);
                                fighters[2].setPosition(124, 177);
                            } else {
                                fighters[2] = new Fighter(-1, 0);
                                fighters[2].state = fighters[0].state;
                                fighters[2].setAnimation(9, 2);
                                fighters[2].setPosition(51, 177);
                            }
                        }
                    } else if(currentStage == 3 && fadeTimer == 1) {
                        levelEnd = true;
                        actors[0].applyCommand(0);
                        actors[0].setAnimation(0, 0);
                        ((Fighter)actors[0]).finished = true;
                    }
                }
                break;

            case 4:
                setCursor(-1, -1);
                // The end sequence waits for cameraTarget to count up to 16, pausing 20 ticks when
                // it reaches 7.
                if(cameraTarget == 16) {
                    if(currentStage == 1) {
                        menuState2 = 6;
                        optionIndex = 0;
                    } else if(gameMode == 1) {
                        // In mode 1 a first win on this stage and difficulty goes to sub-state 5;
                        // otherwise leave via screen 21 or 13.
                        if(cellFlags[currentStage * 3 + difficulty] || !playerWon) setScreen(21);
                        else {
                            menuState2 = 5;
                            spendPointsOnGauge();
                        }
                    } else setScreen(13);
                }
                if(blinkTimer > 0) {
                    blinkTimer--;
                    return;
                }
                cameraTarget++;
                if(cameraTarget == 7 && blinkTimer == 0) {
                    blinkTimer = 20;
                    return;
                }
                break;

            case 5:
                if((keyState & 0xc020) != 0) setScreen(21);
                break;

            case 6:
                {
                setCursor(98, -1);
                boolean b = false;
                if((keyState & 0xc020) != 0) {
                    if(optionIndex == 0) {
                        menuState2 = 7;
                        inRound = true;
                        loadErrors = 0;
                        roundTick = 0;
                        introDone2 = false;
                        loadRetries = 0;
                        for(int i = 0; i < 17; i++) inputChars[i] = 0;
                        comboActive = false;
                        // Same graceTicks handling as in resetScene: decrement, then clamp
                        // positive results back to 0.
                        if(--graceTicks > 0) graceTicks = 0;
                        missCount = 0;
                        creditIndex = 0;
                        creditsStarted = false;
                        actors[0].setAnimation(17, 0);
                        actors[1].setAnimation(17, 0);
                        setCursor(76, -1);
                        needsRedraw = true;
                    } else if(gameMode == 1) {
                        if(cellFlags[currentStage * 3 + difficulty] || !playerWon) setScreen(21);
                        else {
                            menuState2 = 5;
                            spendPointsOnGauge();
                        }
                    } else setScreen(13);
                    return;
                }
                // Masks 0x404 and 0x900 move between the two options, wrapping at both ends.
                if((keyState & 0x404) != 0) {
                    b = true;
                    optionIndex--;
                    if(optionIndex < 0) optionIndex = 1;
                }
                else if((keyState & 0x900) != 0) {
                    b = true;
                    optionIndex++;
                    if(optionIndex > 1) optionIndex = 0;
                }
                if(b) needsRedraw = true;
                }
                break;

            case 8:
            {
            setCursor(98, -1);
            boolean b = false;
            if((keyState & 0xc020) != 0) {
                // Option 1 restarts the stage with the retry flag set; option 0 leaves.
                if(optionIndex == 1) {
                    resetScene();
                    loadErrors = 3;
                    menuState2 = 0;
                    introDone2 = true;
                }
                else {
                    introDone2 = false;
                    if(gameMode == 1) {
                        if(cellFlags[currentStage * 3 + difficulty] || !playerWon) setScreen(21);
                        else {
                            menuState2 = 5;
                            spendPointsOnGauge();
                        }
                    } else setScreen(13);
                } return;
            }
            if((keyState & 0x404) != 0) {
                b = true;
                optionIndex--;
                if(optionIndex < 0) optionIndex = 1;
            }
            else if((keyState & 0x900) != 0) {
                b = true;
                optionIndex++;
                if(optionIndex > 1) optionIndex = 0;
            }
            if(b) needsRedraw = true;
        }
        default:
            break;
        }
    }

}
