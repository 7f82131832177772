import javax.microedition.lcdui.Graphics;

/**
 * A beach-volleyball player: moved by the keys (actor 0, the controlled player) or by the AI, it walks, serves,
 * passes, sets, spikes and blocks, and writes the touch record the ball's rules read (ActorSprite.applyRallyRules).
 * The same class runs the actors of the training drills: the sprinters of drill 0 (runSprint), the dancers of drill 1
 * (startDance, updateDance) and the catcher of drill 3 (updatePlayer). World units as in ActorSprite: 7 fractional
 * bits, the net at x = 0, team 0 (teamIndex 0) on the left, x < 0.
 */
class PlayerController extends Fighter {
    static boolean inputEnabled, showShadows = true;
    int styleIndex, outfitIndex, stylePalette, bodyPalette, outfitPalette, lockTimer, idleAnimation, action, currentAction, actionTimer,
        power, characterId, shadowY, moveCounter, hitCounter, score, emoteTimer, serveReady, sideSign, teamIndex, sprintStamina, verticalOffset;
    int[] moveTarget, danceBeat;
    boolean locked, airborne, controlled, hitFlag, highlighted;

    // The middle of the court's depth (the court's lines are ActorSprite's).
    private static final int COURT_ZMID = (ActorSprite.COURT_Z0 + ActorSprite.COURT_Z1) / 2;

    // Animations of the players' sprite set. 15..18 are the jumps (the replay gives them their own shadow frames).
    private static final int A_STAND = 0, A_RUN = 1, A_PASS = 2, A_SET = 3, A_DIVE = 4, A_SERVE = 5, A_HOLD = 6,
        A_WIN = 7, A_LOSE = 8, A_FALL = 9, A_SPIKE = 15, A_BLOCK = 16, A_JUMP_SERVE = 17, A_JUMP = 18;

    // Actions besides the commands of applyCommand (0 free, 2 holding the serve, 4/5 serving, 12/13 poses):
    // READY waits for the ball with a hit pending.
    private static final int PASS = 1, SET = 3, SPIKE = 6, BLOCK = 7, READY = 8, DIVE = 9;

    // Hit codes the match reads from GameCanvas.lastHitCode.
    private static final int HIT_PASS = 1, HIT_SET = 2, HIT_DIG = 3, HIT_SPIKE = 4, HIT_JUMP_SERVE = 5,
        HIT_SERVE = 7, HIT_LOB = 8, HIT_BLOCK = 11, HIT_SPECIAL = 13;

    // Key masks of GameCanvas.keysPressedMask/keysHeldMask, and the virtual keys of setInput (1 fire, 3 up, 4 down, 5 left,
    // 6 right).
    private static final int K_UP = 0x404, K_DOWN = 0x900, K_LEFT = 0x1010, K_RIGHT = 0x2040, K_FIRE = 0x4020;
    private static final int[] VIRTUAL_KEYS = {0, K_FIRE, 0, K_UP, K_DOWN, K_LEFT, K_RIGHT};

    // The sprint track of drill 0 runs from x = -178432 to the finish at 0.
    private static final int TRACK_START = -178432;

    // Per team: who plays the coming ball (-1 nobody, -2 to be decided), the point the choice was made for, and
    // frames since.
    private static int[] nextToucher = {-2, -2}, planAge = new int[2], planFrame = new int[2];
    private static int[][] planFor = new int[2][2];
    private static int touchSerial, blockSerial = -1, blockRoll, raceWait, freezeTimer, lessonTimer;
    private static boolean lessonTouched;
    private static int[] vec = new int[3], contactPoint = new int[2], ground = new int[2];

    // place() mode: 0 dance or tutorial, 2 match, 3 catch drill, 4 sprint.
    private int mode, emote, keysHeld, keysPressed, virtualKeys, pending = -1, pendingTimer, hitError, jumpTime,
        jumpHeight, dashX, dashZ, runSpeed, stumble, nextHurdle, aimX, aimZ, servePower, serveError, fireLatch;
    private boolean aiServe;
    private int[] stats = new int[4];

    PlayerController(int slot, int spriteSet) {
        super(slot, spriteSet);
        danceBeat = new int[1];
    }

    /** Character c: its name, default look (characterProfiles) and stats (characterStats, or careerCharacterStats plus the career bonus). */
    void setCharacter(int character) {
        characterId = character;
        int[] look = GameCanvas.characterProfiles[character];
        styleIndex = look[9];
        // Worked: look[9] = 1 and look[10] = 2 give outfit 7 and a style palette of look[3] + 4.
        outfitIndex = look[9] + 3 * look[10];
        stylePalette = look[3] + (look[10] << 1);
        // Only palettes 0..3 are used for the body.
        bodyPalette = look[2] & 3;
        outfitPalette = look[4];
        int[] table = GameCanvas.characterStats;
        int bonus = 0;
        if (GameCanvas.gameMode == 1) {
            table = GameCanvas.careerCharacterStats;
            // Worked: difficulty 1 in match 26 adds 20 + 10 = 30. A match index of -1 adds only
            // the difficulty part.
            bonus = GameCanvas.careerDifficulty * 20 + (GameCanvas.careerMatchIndex != -1 ? GameCanvas.careerMatchIndex * 20 / 52 : 0);
        }
        for (int i = 0; i < 4; i++) {
            // Four stats per character, so character 3 reads entries 12..15; each is capped at
            // 100.
            stats[i] = Math.min(100, table[(character << 2) + i] + bonus);
        }
    }

    /** The four stats 0..100: attack (power, jump), speed, defence (reach) and technique (accuracy). */
    void setStats(int attack, int speed, int defence, int technique) {
        stats[0] = attack;
        stats[1] = speed;
        stats[2] = defence;
        stats[3] = technique;
    }

    /** Puts the player at (x, z) of team side in mode m (see mode), with command stance (2 = the next server). */
    void place(int x, int z, int stance, int side, int m) {
        mode = m;
        teamIndex = side;
        // The side the player stands on: the cheat codes drop the ball on the other side.
        sideSign = side == 0 ? -1 : 1;
        // flags 0 faces larger x: team 0 faces the net, team 1 gets 1. Sprinters always face the
        // finish at x = 0.
        flags = m == 4 ? 0 : side;
        moveTarget = null;
        locked = false;
        hitFlag = false;
        aiServe = false;
        runSpeed = 0;
        stumble = 0;
        nextHurdle = 0;
        virtualKeys = 0;
        fireLatch = 0;
        serveReady = 0;
        sprintStamina = 1024;
        setPosition(x, 0, z);
        applyCommand(stance);
    }

    /**
     * 0 stand, 2 hold the ball for the serve, 4/5 serve (normal/jump) at the aim the serve stages left in
     * serveAimX/serveAimZ, 12/13 the win/lose pose.
     */
    void applyCommand(int command) {
        action = command;
        actionTimer = 0;
        currentAction = -1;
        // A pending hit is dropped, so it cannot fire after the command.
        pending = -1;
        dashX = 0;
        dashZ = 0;
        land();
        switch (command) {
            case 2:
                serveReady = 0;
                aiServe = false;
                flags = teamIndex;
                setAnimation(A_HOLD, 0);
                break;
            case 4:
            case 5:
                currentAction = command;
                prepareServe();
                setAnimation(command == 5 ? A_JUMP_SERVE : A_SERVE, -1);
                break;
            case 12:
            case 13:
                moveTarget = null;
                setAnimation(command == 12 ? A_WIN : A_LOSE, 0);
                break;
            default:
                // Any other command, including 0, becomes standing.
                action = 0;
                setAnimation(A_STAND, 0);
                break;
        }
    }

    /** Walks to (x, z). */
    void moveTo(int x, int z) {
        moveTarget = new int[] {x, z};
    }

    /** Walks to the serve positions (x, z); players stay on the ground, y is not used. */
    void moveTo(int x, int y, int z) {
        moveTo(x, z);
    }

    /** The ball left the player's hands: no more walking to the serve spot. */
    void clearPath() {
        moveTarget = null;
    }

    /** A virtual key for the next frame (the tutorial's demonstrations): 1 fire, 3 up, 4 down, 5 left, 6 right. */
    void setInput(int key) {
        if (key > 0 && key < VIRTUAL_KEYS.length) {
            // Keys are ORed, so several sent in one frame add up. Key 2 maps to 0, and keys
            // outside 1..6 are ignored.
            virtualKeys |= VIRTUAL_KEYS[key];
        }
    }

    /** Shows emote bubble e over the player for the given frames. */
    void showEmote(int e, int ticks) {
        emote = e;
        emoteTimer = ticks;
    }

    /** Stands still (the opponents the tutorial hides). */
    void updateIdle() {
        if (emoteTimer > 0) {
            emoteTimer--;
        }
        if (action == 0) {
            setAnimation(A_STAND, 0, true);
        }
        project();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // The match

    /** One frame: keys or AI, the serve stages, the hits, walking, then the projection. */
    void updatePlayer() {
        if (mode == 3) {
            updateCatch();
            return;
        }
        // The freeze is counted down once a frame, by actor 0.
        if (freezeTimer > 0 && this == GameCanvas.actors[0] && (!GameCanvas.specialWipeActive || --freezeTimer == 0)) {
            freeze(false);
        }
        if (isFrozen) {
            return;
        }
        readKeys();
        if (emoteTimer > 0) {
            emoteTimer--;
        }
        actionTimer++;
        // The win and lose poses hold still.
        if (action != 12 && action != 13) {
            int phase = GameCanvas.screenPhase;
            if (phase == 0 && GameCanvas.serveStage < 7) {
                updateServeStage();
            } else if (phase == 1 && GameCanvas.ball.state == 0) {
                updateRally();
            }
            if (action == 4 || action == 5) {
                updateServe();
            } else {
                updateAction();
            }
            walk();
        }
        if (index == 0) {
            // The y of the timing hint GameCanvas draws over the controlled player.
            GameCanvas.timingHintY = pos[1] - 56;
            if (GameCanvas.gameMode == 3) {
                updateLesson();
            }
        }
        project();
    }

    /** This frame's pressed and held keys: the player's own keys, or the virtual keys a tutorial script sent. */
    private void readKeys() {
        // In the tutorial the keys work only on odd steps above 1: steps 3, 5 and 7 do, steps 0..2
        // and the even steps do not.
        controlled = index == 0 && inputEnabled
                && (GameCanvas.gameMode != 3 || GameCanvas.tutorialStep > 1 && GameCanvas.tutorialStep % 2 == 1);
        keysHeld = virtualKeys;
        keysPressed = virtualKeys;
        if (controlled) {
            keysHeld |= GameCanvas.keysHeldMask;
            keysPressed |= GameCanvas.keysPressedMask;
        }
        // Virtual keys count for one frame only; a script must send them again every frame.
        virtualKeys = 0;
    }

    /** Serve stages 1..6: the server prepares its serve (keys or AI), the others face the net. */
    private void updateServeStage() {
        // Only the server of the serving side runs the stages.
        if (this != GameCanvas.actors[GameCanvas.sideServers[GameCanvas.servingSide]]) {
            if (moveTarget == null && action == 0) {
                flags = teamIndex;
                setAnimation(A_STAND, 0, true);
            }
            return;
        }
        int dir = teamIndex == 0 ? -1 : 1;
        // A script's virtual keys drive even an uncontrolled server, which also keeps the AI serve
        // from starting.
        boolean keys = controlled || keysHeld != 0;
        if (GameCanvas.serveStage == 1) {
            // The AI server walks to its spot, waits a moment, then lets GameCanvas time the hit (stage 6).
            if (serveReady == 0 && moveTarget == null && actionTimer > 25 && !keys) {
                int level = level();
                // The other court (-dir) from at least 9060 + 2000 × level from the net: at level
                // 2, between 13060 and 1500 inside the side line.
                aimX = -dir * GameCanvas.randomRange(9060 + 2000 * level, ActorSprite.COURT_X - 1500);
                aimZ = GameCanvas.randomRange(ActorSprite.COURT_Z0 + 900, ActorSprite.COURT_Z1 - 900);
                servePower = GameCanvas.randomRange(3 + level, 8 + level);
                // Better AI misses less: level 2 rolls an error of 0..1, level 0 rolls 0..3.
                serveError = GameCanvas.randomRange(0, 3 - level);
                aiServe = true;
                serveReady = 1;
                // Jump-serve chance in percent: attack 60 at level 1 gives 30 + 10 = 40.
                GameCanvas.serveType = GameCanvas.randomRange(0, 99) < stats[0] / 2 + level * 10 ? 1 : 0;
                GameCanvas.serveTiming = 10;
                GameCanvas.serveStage = 6;
            }
            return;
        }
        if (!keys) {
            return;
        }
        switch (GameCanvas.serveStage) {
            case 2:
                // Away from the net walks to the jump-serve spot (27264), toward it to the standing serve.
                if ((keysPressed & (dir < 0 ? K_LEFT : K_RIGHT)) != 0) {
                    moveTo(dir * 27264, worldZ);
                } else if ((keysPressed & (dir < 0 ? K_RIGHT : K_LEFT)) != 0) {
                    moveTo(dir * 22528, worldZ);
                }
                if ((keysPressed & K_FIRE) != 0) {
                    moveTarget = null;
                    serveReady = 1;
                    GameCanvas.advanceServeStage();
                }
                break;
            case 3:
                // The arrows move the aim; up is the far side of the court.
                int step = 384;
                if ((keysHeld & K_UP) != 0) {
                    GameCanvas.serveAimZ = Math.min(GameCanvas.serveAimZ + step, 16000);
                }
                if ((keysHeld & K_DOWN) != 0) {
                    GameCanvas.serveAimZ = Math.max(GameCanvas.serveAimZ - step, -2000);
                }
                if ((keysHeld & K_LEFT) != 0) {
                    GameCanvas.serveAimX = Math.max(GameCanvas.serveAimX - step, -30000);
                }
                if ((keysHeld & K_RIGHT) != 0) {
                    GameCanvas.serveAimX = Math.min(GameCanvas.serveAimX + step, 30000);
                }
                if ((keysPressed & K_FIRE) != 0) {
                    GameCanvas.advanceServeStage();
                }
                break;
            case 4:
            case 6:
                // Fire stops the power sweep, then times the hit: serveTiming 6 is the perfect moment.
                if ((keysPressed & K_FIRE) != 0) {
                    GameCanvas.advanceServeStage();
                }
                break;
            default:
                break;
        }
    }

    /** Aim, power and timing error of the serve about to be hit. */
    private void prepareServe() {
        int dir = teamIndex == 0 ? -1 : 1;
        if (aiServe) {
            return;
        }
        // Only an aim in the other court (serveAimX > 0 for team 0) counts as the player's. An aim
        // of 0 or on the own side is treated as a script's serve.
        if (GameCanvas.serveAimX * dir < 0) {
            // The serve stages: aim serveAimX/serveAimZ, power servePowerLevel (1..10), timing serveTiming.
            aimX = GameCanvas.serveAimX;
            aimZ = GameCanvas.serveAimZ;
            servePower = GameCanvas.servePowerLevel;
            // Worked: serveTiming 6 gives error 0, 9 gives 3, and 12 is capped at 4.
            serveError = Math.min(Math.abs(GameCanvas.serveTiming - 6), 4);
        } else {
            // A serve started by a script (the tutorial) picks its own aim.
            aimX = -dir * GameCanvas.randomRange(9060, 18000);
            aimZ = GameCanvas.randomRange(ActorSprite.COURT_Z0 + 1500, ActorSprite.COURT_Z1 - 1500);
            servePower = GameCanvas.servePowerLevel > 0 ? GameCanvas.servePowerLevel : 5;
            serveError = 1;
        }
    }

    /** The serve: the toss, the hit (at the top of a jump for 5), the landing. */
    private void updateServe() {
        boolean jump = action == 5;
        // This dir has the opposite sign to the one in the other methods: +1 for team 0, pointing
        // toward the net.
        int dir = teamIndex == 0 ? 1 : -1;
        if (jump) {
            // A 16-frame jump 2400 high. Its top is at frame 8, which is when the jump serve makes
            // contact.
            jumpTo(actionTimer, 16, 2400);
            if (actionTimer < 10) {
                // Frames 1..9 carry the server 9 × 300 = 2700 toward the net.
                worldX += dir * 300;
            }
        }
        if (actionTimer == (jump ? 8 : 6)) {
            GameCanvas.detachBall();
            // The ball starts 384 toward the net and 6400 above the player's own altitude, so it
            // sits higher in a jump serve.
            GameCanvas.ball.setPosition(worldX + dir * 384, altitude + 6400, worldZ);
            // Power 1..10 shortens the flight; a badly timed hit scatters the aim.
            int spread = serveError * 600;
            // Worked: a jump serve at power 10 flies 38 - 20 - 4 = 14 frames, a standing serve at
            // power 1 flies 36. serveError 2 scatters the aim by up to ±1200.
            int frames = 38 - servePower * 2 - (jump ? 4 : 0);
            launch(aimX + GameCanvas.randomRange(-spread, spread), 206,
                    aimZ + GameCanvas.randomRange(-spread, spread), frames);
            touch(jump ? HIT_JUMP_SERVE : HIT_SERVE, 0);
            GameCanvas.screenPhase = 1;
            GameCanvas.serveStage = 7;
            GameCanvas.serving = true;
            if (GameCanvas.cameraTargets != null) {
                GameCanvas.cameraTargets[0] = 4;
            }
        }
        // By frame 16 the jump of length 16 has landed, so the server is free again.
        if (actionTimer >= 16) {
            applyCommand(0);
        }
    }

    /** Rally: the team decides who plays the ball, then keys or AI move the player and start its hits. */
    private void updateRally() {
        plan(teamIndex);
        // A press while the player is still busy is kept for a few frames.
        if ((keysPressed & K_FIRE) != 0) {
            // A press stays usable for 8 frames while the player stumbles, jumps or serves.
            fireLatch = 8;
        } else if (fireLatch > 0) {
            fireLatch--;
        }
        if (stumble > 0 || airborne || action == 4 || action == 5) {
            return;
        }
        // A press made while a hit is still pending is not used; it stays latched for its
        // remaining frames.
        boolean fire = fireLatch > 0 && pending < 0;
        if (controlled) {
            steer();
        } else if (moveTarget == null) {
            // A walk a script ordered comes first.
            think();
        }
        if (fire) {
            fireLatch = 0;
            press();
        }
    }

    /** The controlled player walks with the arrows: up is farther (larger z), right toward larger x. */
    private void steer() {
        if (pending == DIVE) {
            return;
        }
        int dx = ((keysHeld & K_RIGHT) != 0 ? 1 : 0) - ((keysHeld & K_LEFT) != 0 ? 1 : 0);
        int dz = ((keysHeld & K_UP) != 0 ? 1 : 0) - ((keysHeld & K_DOWN) != 0 ? 1 : 0);
        if (dx != 0 || dz != 0) {
            moveTarget = null;
            locked = true;
            int v = walkSpeed();
            if (dx != 0 && dz != 0) {
                // 181/256 is about 1/√2, so a diagonal step covers the same distance: 800 becomes
                // 565.
                v = v * 181 >> 8;
            }
            stepTo(worldX + dx * v, worldZ + dz * v, v);
            keepOnSide();
            setAnimation(A_RUN, 0, true);
            moveCounter++;
        } else if (moveTarget == null && (action == 0 || action == READY)) {
            setAnimation(A_STAND, 0, true);
        }
    }

    /** Fire: the hit the situation asks for; the player then waits (READY) until the ball is in reach. */
    private void press() {
        ActorSprite ball = GameCanvas.ball;
        int dir = teamIndex == 0 ? -1 : 1;
        int touches = touches(teamIndex);
        boolean otherSide = ball.worldX * dir < 0;
        // A block is chosen only near the net (|x| < 5000) while the ball is over the other side
        // and above NET_TOP.
        if (otherSide && Math.abs(worldX) < 5000 && ball.altitude > ActorSprite.NET_TOP) {
            pending = BLOCK;
        } else if (touches >= 2 || !otherSide && Math.abs(worldX) < 6000 && ball.altitude > 7000) {
            pending = SPIKE;
        } else {
            pending = touches == 1 ? SET : PASS;
        }
        ready(pending);
        // How well the press was timed: the hint window (receptionCountdown 8..18) is the best moment.
        int step = ball.receptionCountdown - 7;
        // Worked: receptionCountdown 8..18 gives step 1..11 and a clean hit (error 0). Any other
        // moment gives error 2.
        hitError = step > 0 && step < 12 ? 0 : 2;
    }

    private void ready(int kind) {
        pending = kind;
        currentAction = kind;
        action = READY;
        pendingTimer = 0;
        locked = true;
    }

    /** The AI: go where the ball comes down if this player takes it, else to a support spot; act in time. */
    private void think() {
        if (pending == DIVE) {
            return;
        }
        ActorSprite ball = GameCanvas.ball;
        int team = teamIndex;
        int dir = team == 0 ? -1 : 1;
        int tx, tz;
        if (nextToucher[team] == index) {
            // After a new plan, the chosen player stands still for reaction() frames before it
            // moves.
            if (planAge[team] < reaction()) {
                return;
            }
            int touches = touches(team);
            // A quick attack on the second touch needs attack above 40 and an AI level above 0.
            int kind = touches >= 2 || touches == 1 && GameCanvas.quickAttackPossible && stats[0] > 40 && level() > 0 ? SPIKE
                    : touches == 1 ? SET : PASS;
            int frames = predict(contactHeight(kind), contactPoint);
            // Spikers take off a little behind the ball, toward their own baseline.
            tx = contactPoint[0] + dir * (kind == SPIKE ? 900 : 300);
            tz = contactPoint[1];
            // The hit is committed once the ball is at most 16 frames from contact height. With -1
            // (not coming down within 40 frames) nothing is committed.
            if (pending < 0 && frames >= 0 && frames <= 16) {
                ready(kind);
                hitError = GameCanvas.randomRange(0, 99) < accuracy() ? 0 : 2;
            }
        } else if (blocks()) {
            tx = dir * 1000;
            tz = clampZ(ball.worldZ);
            if (pending < 0) {
                ready(BLOCK);
            }
        } else {
            int[] spot = supportSpot(team);
            tx = spot[0];
            tz = spot[1];
        }
        // aiWalkSpeedBonus is a percentage: a bonus of 20 walks at 1.2 times the speed.
        int v = walkSpeed() * (100 + GameCanvas.aiWalkSpeedBonus[level()][0]) / 100;
        if (distance(tx, tz) > v) {
            stepTo(tx, tz, v);
            setAnimation(A_RUN, 0, true);
            moveCounter++;
        } else {
            worldX = tx;
            worldZ = tz;
            flags = teamIndex;
            setAnimation(A_STAND, 0, true);
        }
        keepOnSide();
    }

    /** Where the player who does not take the ball waits. */
    private int[] supportSpot(int team) {
        int dir = team == 0 ? -1 : 1;
        int touches = touches(team);
        if (nextToucher[team] >= 0 && touches == 0) {
            // The partner receives: go to the net to set.
            return new int[] {dir * 4200, COURT_ZMID};
        }
        if (nextToucher[team] >= 0 && touches == 1) {
            // The partner sets: come in to attack.
            return new int[] {dir * 5200, clampZ(worldZ)};
        }
        // Without a ball to play, the teammates spread in depth by index parity: z 4400 or 9600,
        // 13000 from the net.
        return new int[] {dir * 13000, (index & 1) == 0 ? 4400 : 9600};
    }

    /** Whether this AI player goes up to block the attack the other side prepares. */
    private boolean blocks() {
        ActorSprite ball = GameCanvas.ball;
        // Blocks go up only after the other team's second touch, and only while the ball is on the
        // other side or over the net.
        if (touches(teamIndex ^ 1) < 2 || ball.worldX * (teamIndex == 0 ? -1 : 1) > 0) {
            return false;
        }
        // The teammate nearer the net blocks, once per attack and as often as the level allows.
        PlayerController mate = GameCanvas.actors[index ^ 1];
        if (Math.abs(mate.worldX) < Math.abs(worldX) || mate.pending == BLOCK) {
            return false;
        }
        // One roll per touch, so the block decision does not flicker from frame to frame.
        if (blockSerial != touchSerial) {
            blockSerial = touchSerial;
            blockRoll = GameCanvas.randomRange(0, 99);
        }
        // Worked: a skill chance of 10 and defence 40 give a 40 + 10 = 50% chance to block.
        return blockRoll < GameCanvas.aiSkillChances[level()][1] * 4 + stats[2] / 4;
    }

    /** The pending hit: wait for the ball, jump in time for spikes and blocks, then make the contact. */
    private void updateAction() {
        if (stumble > 0) {
            // A stumble that ends on the ground closes the action. In the air, the jump ends it
            // instead.
            if (--stumble == 0 && !airborne) {
                endAction();
            }
        }
        if (airborne && pending < 0) {
            fall();
            return;
        }
        if (pending < 0 || stumble > 0) {
            return;
        }
        ActorSprite ball = GameCanvas.ball;
        // After 60 frames of waiting the hit is dropped.
        if (GameCanvas.screenPhase != 1 || ball.state != 0 || ball.holder != -1 || ++pendingTimer > 60) {
            // Nothing to hit any more: the rally is over or the ball did not come.
            pending = -1;
            if (!airborne) {
                endAction();
            }
            return;
        }
        switch (pending) {
            case SPIKE:
            case BLOCK:
                if (!airborne) {
                    takeOff();
                    return;
                }
                jumpTo(++jumpTime, 18, jumpHeight);
                worldX += dashX;
                keepOnSide();
                // The spike or block cannot meet the ball in the first 2 frames of the jump.
                if (jumpTime >= 3 && inReach(pending)) {
                    if (pending == SPIKE) {
                        attack();
                    } else {
                        block();
                    }
                }
                if (jumpTime >= 18) {
                    endAction();
                }
                return;
            case DIVE:
                // A dive slides during frames 1..7 and can dig only then. The player then lies
                // down until frame 21.
                if (++jumpTime < 8) {
                    worldX += dashX;
                    worldZ += dashZ;
                    keepOnSide();
                    if (inReach(PASS) || inReach(DIVE)) {
                        dig();
                    }
                } else if (jumpTime > 20) {
                    endAction();
                }
                return;
            default:
                // The hint GameCanvas draws counts these frames down to the contact.
                int frames = predict(contactHeight(pending), contactPoint);
                // A negative actionTimer is the number of frames to contact, for the hint. -1
                // means the contact cannot be predicted.
                actionTimer = -frames;
                if (inReach(pending)) {
                    if (pending == SET) {
                        set();
                    } else {
                        pass();
                    }
                } else if (pending == PASS && frames >= 0 && frames < 6) {
                    // Out of reach: a dive toward where the ball comes down.
                    int d = distance(contactPoint[0], contactPoint[1]);
                    // A dive only goes for a ball beyond pass reach but within twice the dive
                    // reach. With defence 50 that is 2400 < d < 7200.
                    if (d > reach(PASS) && d < reach(DIVE) * 2) {
                        dive(contactPoint[0], contactPoint[1]);
                    }
                }
                return;
        }
    }

    /** Spikes and blocks leave the ground so that the top of the jump meets the ball. */
    private void takeOff() {
        ActorSprite ball = GameCanvas.ball;
        // Worked: attack 50 and speed 50 give a spike jump of 1400 + 500 + 300 = 2200 and a block
        // jump of 1900.
        jumpHeight = 1400 + stats[0] * 10 + (pending == SPIKE ? stats[1] * 6 : 0);
        boolean go;
        if (pending == BLOCK) {
            // Take off when the ball is about 7 frames from the net.
            go = ball.velocityX != 0 && Math.abs(ball.worldX) <= Math.abs(ball.velocityX) * 7;
        } else {
            // The top of an 18-frame jump comes at frame 9, so take-off is 0..9 frames before the
            // ball reaches jump height plus 5000.
            int frames = predict(jumpHeight + 5000, contactPoint);
            go = frames >= 0 && frames <= 9;
        }
        if (go) {
            airborne = true;
            jumpTime = 0;
            // A spiker drifts 160 a frame toward the net; a blocker stays in place.
            dashX = pending == SPIKE ? (teamIndex == 0 ? 160 : -160) : 0;
            setAnimation(pending == SPIKE ? A_SPIKE : A_BLOCK, -1);
        }
    }

    private void endAction() {
        pending = -1;
        currentAction = -1;
        dashX = 0;
        dashZ = 0;
        land();
        // A serve or a win/lose pose is not cut off when a hit ends.
        if (action != 12 && action != 13 && action != 4 && action != 5) {
            action = 0;
            setAnimation(A_STAND, 0);
        }
    }

    private void dive(int tx, int tz) {
        ready(DIVE);
        action = DIVE;
        jumpTime = 0;
        // The distance is split over the 7 slide frames.
        dashX = (tx - worldX) / 7;
        dashZ = (tz - worldZ) / 7;
        setAnimation(A_DIVE, -1);
    }

    /** After a hit in the air the player comes down, then is free again. */
    private void fall() {
        jumpTo(++jumpTime, 18, jumpHeight);
        if (jumpTime >= 18) {
            endAction();
        }
    }

    private void land() {
        airborne = false;
        altitude = 0;
        jumpTime = 0;
    }

    /** Altitude at frame t of a jump of the given length and height. */
    private void jumpTo(int t, int length, int height) {
        airborne = t > 0 && t < length;
        // A parabola that peaks at height halfway through: t = 9 of 18 gives 4h × 81 / 324 = h. It
        // is 0 at t = 0 and from length on.
        altitude = airborne ? 4 * height * t * (length - t) / (length * length) : 0;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Hits

    /** First touch: a high pass to the partner's setting spot, or over the net when no touch is left. */
    private void pass() {
        if (touches(teamIndex) >= 2) {
            playLob();
            return;
        }
        // Toward the net, but not farther from the partner than it can run.
        int dir = teamIndex == 0 ? -1 : 1;
        PlayerController mate = GameCanvas.actors[index ^ 1];
        // Worked: a mate at |x| 15000 gets the pass at 8000 from the net, a mate at 9000 at 4200.
        // The range is always 4200..8000.
        int x = Math.max(Math.min(Math.abs(mate.worldX) - 6000, 8000), 4200);
        scatter(hitSpread(0));
        hit(A_PASS, dir * x + vec[0], ActorSprite.HAND_Y + 512, clampZ(mate.worldZ) + vec[1], 26, HIT_PASS, 1);
    }

    /** Second touch: a set high over the attacker, near the net. */
    private void set() {
        if (touches(teamIndex) >= 2) {
            playLob();
            return;
        }
        int dir = teamIndex == 0 ? -1 : 1;
        PlayerController mate = GameCanvas.actors[index ^ 1];
        // Worked: a mate at |x| 8000 gets the set at 5000. The range is 3200..6500.
        int x = Math.max(Math.min(Math.abs(mate.worldX) - 3000, 6500), 3200);
        scatter(hitSpread(1));
        hit(A_SET, dir * x + vec[0], 7680, clampZ(mate.worldZ) + vec[1], 22, HIT_SET, 1);
    }

    /** A dive: the ball goes up on the player's own side, wherever it can. */
    private void dig() {
        int dir = teamIndex == 0 ? -1 : 1;
        scatter(2500);
        hit(A_DIVE, dir * 6000 + vec[0], ActorSprite.HAND_Y, COURT_ZMID + vec[1], 26, HIT_DIG, 1);
        // The diver stays down 12 frames after the dig.
        stumble = 12;
    }

    /** A lob over the net, high and deep into the other court. */
    private void playLob() {
        int dir = teamIndex == 0 ? -1 : 1;
        scatter(hitSpread(2));
        hit(A_PASS, -dir * 15000 + vec[0], 206, COURT_ZMID + vec[1], 34, HIT_LOB, 0);
    }

    /** Third touch (or a quick attack): the spike, aimed by the keys or at the open spot of the other court. */
    private void attack() {
        int dir = teamIndex == 0 ? -1 : 1;
        int tx, tz;
        if (controlled) {
            // Up/down choose the far or near side line, toward/away from the net short or deep.
            tz = (keysHeld & K_UP) != 0 ? 10400 : (keysHeld & K_DOWN) != 0 ? 3500 : COURT_ZMID;
            int depth = (keysHeld & (dir < 0 ? K_RIGHT : K_LEFT)) != 0 ? 17500
                    : (keysHeld & (dir < 0 ? K_LEFT : K_RIGHT)) != 0 ? 7500 : 12500;
            tx = -dir * depth;
        } else {
            tx = -dir * GameCanvas.randomRange(8000, 18500);
            tz = openSpot(teamIndex ^ 1);
        }
        scatter(hitSpread(2));
        // Weaker players hit slower spikes.
        int frames = 13 - stats[0] / 25 + (2 - level()) * 2;
        int code = HIT_SPIKE;
        // Only a full gauge (100) outside the tutorial turns the spike into the special.
        if (power >= 100 && GameCanvas.gameMode != 3) {
            code = HIT_SPECIAL;
            frames -= 2;
        }
        hit(A_SPIKE, tx + vec[0], 206, tz + vec[1], frames, code, 0);
        // A hard spike leaves a trail behind the ball.
        GameCanvas.ballTrailOn = true;
        GameCanvas.ballTrailEndFrame = GameCanvas.frameCounter + 12;
        if (code == HIT_SPECIAL) {
            special();
        }
    }

    /** The block sends the ball straight down into the attacker's court; it is not one of the three touches. */
    private void block() {
        int dir = teamIndex == 0 ? -1 : 1;
        ActorSprite ball = GameCanvas.ball;
        // The ball lands 2500..8000 into the attacker's court in 9 frames, within 1500 of the
        // ball's z.
        launch(-dir * GameCanvas.randomRange(2500, 8000), 206, clampZ(ball.worldZ + GameCanvas.randomRange(-1500, 1500)),
                9);
        ball.lastToucher = index;
        ball.touched = true;
        GameCanvas.lastHitter = index;
        GameCanvas.lastHitCode = HIT_BLOCK;
        hitFlag = true;
        // Unlike touch(), this does not call recordTouch and does not raise the gauge, so a block
        // is not counted among the team's three touches.
        afterTouch(0);
        pending = -1;
        currentAction = -1;
    }

    /** Sends the ball to (tx, ty, tz) in the given frames and records the touch (kick 0 over the net, 1 own side). */
    private void hit(int anim, int tx, int ty, int tz, int frames, int code, int kick) {
        launch(tx, ty, tz, frames);
        touch(code, kick);
        if (!airborne) {
            setAnimation(anim, -1);
            // After a hit from the ground the player stands still for 6 frames.
            stumble = 6;
        }
        pending = -1;
        currentAction = -1;
        action = 0;
    }

    /** The touch record the ball's rules read, and the match state that follows a touch. */
    private void touch(int code, int kick) {
        ActorSprite ball = GameCanvas.ball;
        ball.lastToucher = index;
        ball.touched = true;
        GameCanvas.recordTouch(kick);
        GameCanvas.lastHitter = index;
        GameCanvas.lastHitCode = code;
        hitFlag = true;
        hitCounter++;
        // serving stays true through the serve's own touch and ends with the first touch after it.
        if (code != HIT_SERVE && code != HIT_JUMP_SERVE) {
            GameCanvas.serving = false;
        }
        // Good play fills the special gauge; the special empties it.
        power = code == HIT_SPECIAL ? 0 : Math.min(100, power + (code == HIT_SPIKE ? 12 : 6));
        afterTouch(kick);
    }

    /** What follows any touch: the camera's side, the marker icon, the quick-attack chance, new team plans. */
    private void afterTouch(int kick) {
        ActorSprite ball = GameCanvas.ball;
        // The camera side is taken from the landing point: x > 0 is side 1.
        GameCanvas.ballSide = ball.pathPoints[3][0] > 0 ? 1 : 0;
        GameCanvas.landingMarkerIcon = GameCanvas.lastHitCode == HIT_LOB ? 1 : GameCanvas.lastHitCode == HIT_SPIKE ? 2 : 0;
        // A quick attack is open only after a first touch that keeps the ball on the own side,
        // within 4500 of the net.
        GameCanvas.quickAttackPossible = kick == 1 && GameCanvas.touchCount == 1 && Math.abs(ball.pathPoints[3][0]) < 4500;
        // The landing marker follows balls sent over the net.
        GameCanvas.showLandingMarker = kick == 0;
        if (index == 0) {
            lessonTouched = true;
        }
        // A new serial makes blocks() roll again for the new attack.
        touchSerial++;
        // Both teams make a new plan on the next frame.
        nextToucher[0] = -2;
        nextToucher[1] = -2;
        locked = true;
        // A new flight: whoever waited for the old one decides again.
        for (int i = 0; i < 4; i++) {
            PlayerController p = GameCanvas.actors[i];
            // Divers and players in the air finish their move; players waiting on the ground wait
            // again.
            if (p != this && p.pending >= 0 && !p.airborne && p.pending != DIVE) {
                p.endAction();
            }
        }
    }

    /** Touches the team has made on its side (the ball resets touchCount when it crosses the net). */
    private static int touches(int team) {
        int last = GameCanvas.ball.lastToucher;
        // last >> 1 is the toucher's team (actors 0 and 1 are team 0, actors 2 and 3 team 1). A
        // last touch by the other team means 0 touches; a negative touchCount counts as 0.
        return last >= 0 && last >> 1 != team ? 0 : Math.max(GameCanvas.touchCount, 0);
    }

    /**
     * Decides who of the team plays the coming ball: nobody when it comes down on the other side or no touch is
     * left, else the one who did not touch last, or the nearer one (in the tutorial always the player).
     */
    private static void plan(int team) {
        ActorSprite ball = GameCanvas.ball;
        int x = ball.pathPoints[3][0], z = ball.pathPoints[3][1];
        // A new plan is made only when the landing point pathPoints[3] changes, or when the plan
        // is reset to -2 by a touch.
        if (nextToucher[team] != -2 && planFor[team][0] == x && planFor[team][1] == z) {
            // Both teammates ask every frame; the plan ages once.
            if (planFrame[team] != GameCanvas.frameCounter) {
                planFrame[team] = GameCanvas.frameCounter;
                planAge[team]++;
            }
            return;
        }
        planFor[team][0] = x;
        planFor[team][1] = z;
        planAge[team] = 0;
        planFrame[team] = GameCanvas.frameCounter;
        nextToucher[team] = -1;
        int touches = touches(team);
        // Nobody plays a ball that comes down on the other side or at x = 0, a ball when three
        // touches are used, or a ball somebody holds.
        if (x * (team == 0 ? -1 : 1) <= 0 || touches >= 3 || ball.holder != -1) {
            return;
        }
        int a = team << 1, b = a + 1;
        // After a block the blocker's touch is ignored, so the nearer teammate is chosen even if
        // that is the blocker.
        int last = ball.lastToucher >> 1 == team && GameCanvas.lastHitCode != HIT_BLOCK ? ball.lastToucher : -1;
        PlayerController pa = GameCanvas.actors[a], pb = GameCanvas.actors[b];
        if (last == a || last == b) {
            // Nobody touches twice in a row: when actor 2 touched last, actor 3 plays the next
            // ball.
            nextToucher[team] = last ^ 1;
        } else if (team == 0 && GameCanvas.gameMode == 3) {
            nextToucher[team] = 0;
        } else if (touches > 0 || !out(ball.pathPoints[4][0], ball.pathPoints[4][1])
                || GameCanvas.randomRange(0, 99) >= pa.accuracy()) {
            // A ball from the other side that lands out is left alone, unless the AI misreads it.
            nextToucher[team] = pa.distance(x, z) <= pb.distance(x, z) ? a : b;
        }
    }

    private static boolean out(int x, int z) {
        return Math.abs(x) > ActorSprite.COURT_X + 400 || z < ActorSprite.COURT_Z0 - 400
                || z > ActorSprite.COURT_Z1 + 400;
    }

    /** The z of the other court farthest from its defenders. */
    private static int openSpot(int team) {
        int best = COURT_ZMID, bestGap = -1;
        // Tries z 3500, 7000 and 10500. On a tie the earlier z wins.
        for (int z = 3500; z <= 10500; z += 3500) {
            int gap = Math.min(Math.abs(GameCanvas.actors[team << 1].worldZ - z),
                    Math.abs(GameCanvas.actors[(team << 1) + 1].worldZ - z));
            if (gap > bestGap) {
                bestGap = gap;
                best = z;
            }
        }
        return best;
    }

    /** Whether the ball is where this player can play it with the given action now. */
    private boolean inReach(int kind) {
        ActorSprite ball = GameCanvas.ball;
        // The height is measured from the player's own altitude, so a jump lifts the whole window.
        int h = ball.altitude - altitude, lo, hi;
        switch (kind) {
            case SPIKE:
                lo = 3600;
                hi = 7800;
                break;
            case BLOCK:
                lo = 3200;
                hi = 7600;
                // Blocks only meet a ball within 2600 of the net.
                if (Math.abs(ball.worldX) > 2600) {
                    return false;
                }
                break;
            case SET:
                lo = 3000;
                hi = 6800;
                break;
            case DIVE:
                lo = 0;
                hi = 2600;
                break;
            default:
                // Above the ball's own leg contact (altitude 768).
                lo = 1100;
                hi = 4200;
                break;
        }
        // Passes and sets only take a ball that is falling or at the top of its flight.
        if ((kind == PASS || kind == SET) && ball.velocityY > 0) {
            return false;
        }
        int r = reach(kind);
        return h >= lo && h <= hi && Math.abs(ball.worldX - worldX) <= r && Math.abs(ball.worldZ - worldZ) <= r;
    }

    private int reach(int kind) {
        // Worked: defence 50 gives a reach of 2400, 3000 for a block and 3600 for a dive.
        return (kind == DIVE ? 3200 : kind == BLOCK ? 2600 : 2000) + stats[2] * 8;
    }

    /** Ball altitude at which the action meets it (the heights of the ball's pathPoints [1], [3], [0]). */
    private static int contactHeight(int kind) {
        return kind == SPIKE ? 7680 : kind == BLOCK ? 6400 : kind == SET ? 4608 : 2304;
    }

    /** The AI level: the chosen difficulty for the opponents, the best for the human's partner. */
    private int level() {
        if (teamIndex == 0) {
            return 2;
        }
        return GameCanvas.gameMode == 1 ? GameCanvas.careerDifficulty : GameCanvas.quickMatchDifficulty;
    }

    /** Frames the AI needs to read a new ball. */
    private int reaction() {
        // Worked: aiReactionFrames 10 at level 0 with speed 60 gives 10 + 6 - 3 = 13 frames.
        return GameCanvas.aiReactionFrames[level()] + (2 - level()) * 3 - stats[1] / 20;
    }

    /** Chance in percent that an AI hit goes where it is meant. */
    private int accuracy() {
        return GameCanvas.aiSkillChances[level()][0] + stats[3] / 10;
    }

    /** Aim scatter of hit kind k (0 pass, 1 set, 2 spike) for this player's level, technique and timing. */
    private int hitSpread(int k) {
        // Worked: a scatter entry of 20 with technique 40 gives 20 × 100 / 2 = 1000. hitError 2
        // adds 2600 at level 0 and 1200 at level 2.
        return GameCanvas.aiAimScatter[level()][(k << 1) + 1] * (140 - stats[3]) / 2 + hitError * (1300 - level() * 350);
    }

    private void scatter(int spread) {
        vec[0] = GameCanvas.randomRange(-spread, spread);
        vec[1] = GameCanvas.randomRange(-spread, spread);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Ball flight (the physics of ActorSprite.tick, without spin)

    /**
     * Frames until the ball comes down to height h or lower, with the ground point there in out; -1 when it does
     * not within 40 frames (or it is held).
     */
    private static int predict(int h, int[] out) {
        ActorSprite ball = GameCanvas.ball;
        int x = ball.worldX, y = ball.altitude, z = ball.worldZ, vx = ball.velocityX, vy = ball.velocityY, vz = ball.velocityZ;
        // Without a hit within 40 frames, out keeps the landing point pathPoints[4].
        out[0] = ball.pathPoints[4][0];
        out[1] = ball.pathPoints[4][1];
        if (ball.holder != -1) {
            return -1;
        }
        for (int t = 0; t < 40; t++) {
            // The check comes before the step, so 0 means the ball is already at or below h and
            // not rising.
            if (y <= h && vy <= 0) {
                out[0] = x;
                out[1] = z;
                return t;
            }
            x += vx;
            y += vy;
            z += vz;
            vy -= ActorSprite.GRAVITY;
            vx -= vx >> ActorSprite.DRAG;
            vz -= vz >> ActorSprite.DRAG;
        }
        return -1;
    }

    /**
     * Launches the ball from where it is to (tx, ty, tz) in the given frames; a flight that would meet the net is
     * made longer, and so higher, until it passes over.
     */
    private static void launch(int tx, int ty, int tz, int frames) {
        ActorSprite ball = GameCanvas.ball;
        for (int tries = 0; tries < 10; tries++) {
            ball.computeLaunchVelocity(vec, tx, ty, tz, frames);
            // Only a flight that crosses the net is checked. A miss adds 2 frames, and so height,
            // for up to 10 tries (at most 20 frames longer); after that the last velocity is used
            // as it is.
            if ((tx < 0) == (ball.worldX < 0) || clears(ball.worldX, ball.altitude, vec[0], vec[1])) {
                break;
            }
            frames += 2;
        }
        // Spin is cleared here, so a special that sets spin has to do so after the launch, as
        // attack() does through special().
        ball.setSpin(0, 0);
        ball.setVelocity(vec[0], vec[1], vec[2]);
    }

    /** Whether a ball from x at height y with velocity (vx, vy) is well above the net where it crosses it. */
    private static boolean clears(int x, int y, int vx, int vy) {
        // A flight that stops moving sideways, reaches the ground or runs 120 frames without
        // crossing counts as clearing.
        for (int t = 0; t < 120 && vx != 0 && y > 0; t++) {
            int nx = x + vx;
            if ((nx < 0) != (x < 0)) {
                // The height one step after the crossing must be 600 above NET_TOP.
                return y + vy > ActorSprite.NET_TOP + 600;
            }
            x = nx;
            y += vy;
            vy -= ActorSprite.GRAVITY;
            vx -= vx >> ActorSprite.DRAG;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // The special: at a full gauge the spike becomes the character's special shot (characterProfiles column 1), announced
    // by GameCanvas's wipe with its name while everything holds still.

    private void special() {
        int kind = GameCanvas.characterProfiles[characterId][1];
        GameCanvas.specialWipeActive = true;
        GameCanvas.wipeStage = 0;
        GameCanvas.specialShotKind = kind;
        GameCanvas.lessonResult = 0;
        // The freeze comes before the shot's effects; the 40-frame timer is counted down only
        // while the wipe runs.
        freeze(true);
        switch (kind) {
            case 0:
                // Three balls: only one of the three markers is the real one.
                GameCanvas.tripleBallActive = true;
                GameCanvas.realBallSlot = GameCanvas.randomRange(0, 2);
                GameCanvas.ghostBallSpacing = 14;
                GameCanvas.swimSpeed = 0;
                break;
            case 2:
                // Slow motion until GameCanvas has counted slowMotionTimer down.
                GameCanvas.frameMillis = 160;
                GameCanvas.slowMotionTimer = 30;
                break;
            default:
                // A dipping ball with a long trail.
                GameCanvas.ball.setSpin(24, 0);
                GameCanvas.ballTrailEndFrame = GameCanvas.frameCounter + 40;
                break;
        }
    }

    /** Holds every player and the ball still (at most 40 frames) while the special's wipe runs. */
    private static void freeze(boolean on) {
        freezeTimer = on ? 40 : 0;
        for (int i = 0; i < 4; i++) {
            GameCanvas.actors[i].isFrozen = on;
        }
        GameCanvas.ball.isFrozen = on;
    }

    /**
     * The tutorial's practice steps (odd tutorialStep > 1) are judged when the ball is dead: lesson 0 (serve) wants
     * the player's serve in the other court, lessons 1..3 (receive, spike, block) a touch by the player. Text 42 or
     * 43 shows; 40 frames later a success opens the "lesson done" box, a failure replays the scene.
     */
    private static void updateLesson() {
        ActorSprite ball = GameCanvas.ball;
        int step = GameCanvas.tutorialStep;
        // A new step's first frame clears the touch. The judgment waits until the ball reaches
        // state 2.
        if (GameCanvas.stepStartFrame == GameCanvas.frameCounter || ball.state != 2) {
            if (GameCanvas.stepStartFrame == GameCanvas.frameCounter) {
                lessonTouched = false;
            }
            lessonTimer = 0;
            return;
        }
        if (step < 3 || step % 2 == 0 || GameCanvas.tutorialPopup != 0) {
            return;
        }
        // The result is judged once, on the first frame of the dead ball.
        if (lessonTimer++ == 0) {
            // In the other court means x > 0 and inside the lines with their 400 margin.
            boolean in = ball.worldX > 0 && !out(ball.worldX, ball.worldZ);
            boolean success = step == 3 ? ball.lastToucher == 0 && in : lessonTouched;
            GameCanvas.lessonResult = success ? 1 : 2;
            if (success) {
                // Step 3 marks lesson 0, step 5 lesson 1, step 7 lesson 2 and step 9 lesson 3.
                GameCanvas.markCompleted(step - 3 >> 1);
            }
        } else if (lessonTimer == 40) {
            if (GameCanvas.lessonResult == 1) {
                GameCanvas.tutorialPopup = 1;
            } else {
                // A new try: updateTutorial rebuilds the scene on the next frame.
                GameCanvas.stepStartFrame = GameCanvas.frameCounter + 1;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Movement

    /** Walks toward moveTarget, if any. */
    private void walk() {
        if (moveTarget == null || airborne || stumble > 0 || pending == DIVE) {
            return;
        }
        int v = walkSpeed();
        if (distance(moveTarget[0], moveTarget[1]) <= v) {
            worldX = moveTarget[0];
            worldZ = moveTarget[1];
            moveTarget = null;
            flags = teamIndex;
            setAnimation(action == 2 ? A_HOLD : A_STAND, 0, true);
            return;
        }
        stepTo(moveTarget[0], moveTarget[1], v);
        if (action == 0) {
            setAnimation(A_RUN, 0, true);
        }
    }

    /** Speed per frame; the controlled player runs a quarter faster than the AI. */
    private int walkSpeed() {
        // Worked: speed 50 walks 730 a frame, or 912 when controlled.
        int v = 480 + stats[1] * 5;
        return controlled ? v * 5 >> 2 : v;
    }

    /** Moves at most v toward (x, z), facing the way it goes. */
    private void stepTo(int x, int z, int v) {
        int dx = x - worldX, dz = z - worldZ;
        int d = distance(x, z);
        if (d <= v) {
            worldX = x;
            worldZ = z;
        } else {
            // The long keeps dx × v from overflowing when the distance is large.
            worldX += (int) ((long) dx * v / d);
            worldZ += (int) ((long) dz * v / d);
        }
        // A purely vertical step keeps the old facing.
        if (dx != 0) {
            // flags 0 faces larger x, 1 smaller x.
            flags = dx > 0 ? 0 : 1;
        }
    }

    private int distance(int x, int z) {
        long dx = x - worldX, dz = z - worldZ;
        return GameCanvas.isqrt(dx * dx + dz * dz, 30);
    }

    /** A player stays on the own side of the net, near the court. */
    private void keepOnSide() {
        if (teamIndex == 0) {
            // Players keep 600 from the net and stay within x ±30000 and z -1500..15500.
            worldX = Math.max(Math.min(worldX, -600), -30000);
        } else {
            worldX = Math.min(Math.max(worldX, 600), 30000);
        }
        worldZ = Math.max(Math.min(worldZ, 15500), -1500);
    }

    private static int clampZ(int z) {
        // Keeps a target 800 inside the court's side lines.
        return Math.max(Math.min(z, ActorSprite.COURT_Z1 - 800), ActorSprite.COURT_Z0 + 800);
    }

    /** Starts the animation unless it already runs (keep), so a looping walk does not restart every frame. */
    private void setAnimation(int anim, int loop, boolean keep) {
        if (!keep || animation != anim) {
            setAnimation(anim, loop);
        }
    }

    /** Screen position and the screen y of the shadow under the player. */
    void project() {
        super.project();
        GameCanvas.computePosition(ground, worldX, 0, worldZ);
        // The shadow sits 208 below the ground point's screen y.
        shadowY = ground[1] + 208;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Drill 0: the sprint over hurdles. Actor 0 runs on the keys (left and right in turn, fire or up jumps),
    // actor 2 by itself; the first at the finish scores, three points win (GameCanvas checks playerHeatsWon and
    // opponentHeatsWon). highlighted shows GameCanvas.sprintPrompt: 0/1 the next leg key, 2 jump.

    void runSprint() {
        Fighter[] hurdles = index == 0 ? GameCanvas.playerHurdles : GameCanvas.opponentHurdles;
        if (raceWait > 0) {
            // Both runners stand after a heat; actor 0, which runs second, starts the next one.
            if (index == 0 && --raceWait == 0) {
                GameCanvas.actors[0].startHeat();
                GameCanvas.actors[2].startHeat();
            }
            return;
        }
        readKeys();
        boolean human = index == 0;
        int oldX = worldX;
        // Worked: a human with speed 50 tops out at 1800 a frame, the AI at difficulty 2 at 1610.
        int max = human ? 1500 + stats[1] * 6 : 1150 + GameCanvas.difficulty * 230;
        if (stumble > 0) {
            stumble--;
            runSpeed = runSpeed * 7 >> 3;
        } else if (human) {
            // Left and right in turn drive the legs; each stride costs stamina, standing gives it back.
            int want = GameCanvas.sprintPrompt == 1 ? K_RIGHT : K_LEFT;
            if ((keysPressed & want) != 0) {
                // A stride gives 260, or 120 once stamina is 200 or less, and costs 12 stamina.
                // From 1024, about 69 strides reach the weak pace.
                runSpeed += sprintStamina > 200 ? 260 : 120;
                sprintStamina = Math.max(0, sprintStamina - 12);
                GameCanvas.sprintPrompt = want == K_LEFT ? 1 : 0;
            } else if ((keysPressed & (K_LEFT | K_RIGHT)) != 0) {
                // The wrong leg key costs 150 speed.
                runSpeed -= 150;
            } else {
                sprintStamina = Math.min(1024, sprintStamina + 4);
            }
            // Friction takes 1/24 of the speed every frame.
            runSpeed -= runSpeed / 24;
            // A new jump starts only on the ground; jumpTime -1 (a missed hurdle) also blocks it.
            if ((keysPressed & (K_FIRE | K_UP)) != 0 && jumpTime == 0) {
                jumpTime = 1;
            }
        } else {
            runSpeed += 70;
            Fighter next = nextHurdle < hurdles.length ? hurdles[nextHurdle] : null;
            // The AI decides when the hurdle is at most 7 frames of running away.
            if (next != null && jumpTime == 0 && next.worldX - worldX <= runSpeed * 7) {
                // Now and then a jump is missed, less often at higher difficulty.
                jumpTime = GameCanvas.randomRange(0, 99) >= 25 - GameCanvas.difficulty * 10 ? 1 : -1;
            }
        }
        runSpeed = Math.max(0, Math.min(runSpeed, max));
        worldX += runSpeed;
        if (jumpTime > 0) {
            // A jump lasts 14 frames and peaks at 4000.
            jumpTo(jumpTime, 14, 4000);
            if (++jumpTime > 14) {
                land();
            }
        }
        // Crossing a hurdle on the ground knocks the runner down.
        while (nextHurdle < hurdles.length && hurdles[nextHurdle].worldX <= worldX) {
            // Only a hurdle crossed this frame below altitude 1500 trips the runner. A stumble
            // quarters the speed and costs 100 stamina.
            if (hurdles[nextHurdle].worldX > oldX && altitude < 1500) {
                stumble = 12;
                runSpeed >>= 2;
                sprintStamina = Math.max(0, sprintStamina - 100);
            }
            nextHurdle++;
            if (jumpTime < 0) {
                jumpTime = 0;
            }
        }
        setAnimation(stumble > 0 ? A_FALL : jumpTime > 0 ? A_JUMP : runSpeed > 0 ? A_RUN : A_STAND, 0, true);
        flags = 0;
        if (human) {
            Fighter next = nextHurdle < hurdles.length ? hurdles[nextHurdle] : null;
            int gap = next == null ? Integer.MAX_VALUE : next.worldX - worldX;
            highlighted = true;
            // The jump prompt shows while the next hurdle is more than 3 and at most 9 frames
            // away, counting at least 600 a frame.
            if (jumpTime == 0 && gap > runSpeed * 3 && gap <= Math.max(runSpeed, 600) * 9) {
                GameCanvas.sprintPrompt = 2;
            } else if (GameCanvas.sprintPrompt == 2) {
                GameCanvas.sprintPrompt = 0;
            }
        }
        // Crossing x = 0 wins the heat and holds both runners for 30 frames.
        if (worldX >= 0) {
            if (human) {
                GameCanvas.playerHeatsWon++;
            } else {
                GameCanvas.opponentHeatsWon++;
            }
            raceWait = 30;
            highlighted = false;
            setAnimation(A_WIN, 0);
        }
    }

    /** Back to the start line for the next heat. */
    private void startHeat() {
        worldX = TRACK_START;
        runSpeed = 0;
        stumble = 0;
        nextHurdle = 0;
        sprintStamina = 1024;
        land();
        GameCanvas.sprintPrompt = 0;
        setAnimation(A_STAND, 0);
        project();
    }

    /** Per-tick refresh of the drill actors' screen positions; a new sprint race starts without a pause. */
    void refreshDrillPosition() {
        // Before the first heat is won the pause is skipped, so the race starts at once.
        if (mode == 4 && GameCanvas.playerHeatsWon == 0 && GameCanvas.opponentHeatsWon == 0) {
            raceWait = 0;
        }
        project();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Drill 1: the dance. Actor 1 dances each step of the routine on its beat; actor 0 dances a step when the player
    // presses its digit while the step's icon is ripe, 8..16 frames after it entered danceStepsByAge (11..14 is perfect).
    // danceBeat[0] is the beat, verticalOffset the dancer's vertical offset.

    /** (Re)starts dancing at difficulty d: the idle dance (idleAnimation), on the beat, at the dancer's height. */
    void startDance(int d) {
        danceBeat[0] = 0;
        verticalOffset = 0;
        setAnimation(idleAnimation, 0);
    }

    void updateDance() {
        int[] events = GameCanvas.danceStepsByAge;
        // The beat runs 0..7 and wraps.
        danceBeat[0] = danceBeat[0] + 1 & 7;
        if (finished) {
            setAnimation(idleAnimation, 0);
        }
        if (index != 0) {
            // A nonzero entry 15 is the step's digit, possibly negated once danced; digit d plays
            // animation d - 1.
            if (events[15] != 0) {
                setAnimation(Math.abs(events[15]) - 1, -1);
            }
            return;
        }
        // Keeps bits 1 to 9, so a step with digit d matches bit 1 << d.
        int pressed = GameCanvas.keysPressedMask & 0x3fe;
        if (pressed != 0) {
            int best = -1;
            // Searches from the oldest ripe entry (16) down to 8, and the first match wins.
            for (int k = 16; k >= 8 && best < 0; k--) {
                if (events[k] > 0 && (pressed & 1 << events[k]) != 0) {
                    best = k;
                }
            }
            if (best >= 0) {
                boolean perfect = best >= 11 && best <= 14;
                setAnimation(events[best] - 1, -1);
                // A danced step stays in the history as a negative digit.
                events[best] = -events[best];
                GameCanvas.danceBonus += perfect ? 4 : 2;
                GameCanvas.missStreak = 0;
                GameCanvas.pendingDancerRise = perfect ? 2 : 1;
                say(perfect ? 0 : 1, false);
            } else {
                miss();
            }
        }
        // A step that leaves the window undanced is missed.
        if (events[16] > 0) {
            miss();
        }
    }

    /** A miss: counted, the streak of misses grows (missStreak), the dancer stumbles and sinks a little. */
    private void miss() {
        GameCanvas.totalMisses++;
        GameCanvas.missStreak++;
        GameCanvas.pendingDancerRise = -2;
        setAnimation(A_FALL, -1);
        say(2, true);
    }

    /** Feedback text 263 + kind (perfect, good, miss) while feedbackTimer counts down; low for a miss. */
    private static void say(int kind, boolean low) {
        String[] texts = GameCanvas.textTable[0];
        // When the text table is too short, an empty message is shown.
        GameCanvas.message = texts != null && texts.length > 263 + kind ? texts[263 + kind] : "";
        GameCanvas.feedbackIsMiss = low;
        GameCanvas.feedbackTimer = 10;
    }

    /** The dance camera's offset: the dancer's height plus a small bounce on the beat. */
    static int computeShift(int beat, int offset) {
        // Worked: beats 0..7 give 0,1,2,3,4,3,2,1, minus 2, which is a bounce of -2..+2 around
        // offset.
        return offset + (beat < 4 ? beat : 8 - beat) - 2;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Drill 3: the player runs under the balls the pool throws into the left court; the balls count the catches
    // and the lives themselves (ActorSprite.move).

    private void updateCatch() {
        readKeys();
        if (action == 0 && !finished) {
            int dx = ((keysHeld & K_RIGHT) != 0 ? 1 : 0) - ((keysHeld & K_LEFT) != 0 ? 1 : 0);
            int dz = ((keysHeld & K_UP) != 0 ? 1 : 0) - ((keysHeld & K_DOWN) != 0 ? 1 : 0);
            if (stumble > 0) {
                stumble--;
            } else if (dx != 0 || dz != 0) {
                int v = walkSpeed();
                stepTo(worldX + dx * v, worldZ + dz * v, v);
                // The catcher stays in the left court, 600 from the net and up to 2000 beyond the
                // side line, with 1000 of margin in z.
                worldX = Math.max(Math.min(worldX, -600), -ActorSprite.COURT_X - 2000);
                worldZ = Math.max(Math.min(worldZ, ActorSprite.COURT_Z1 + 1000), ActorSprite.COURT_Z0 - 1000);
                setAnimation(A_RUN, 0, true);
            } else {
                setAnimation(A_STAND, 0, true);
            }
            if ((keysPressed & K_FIRE) != 0) {
                // A press opens a 10-frame window in which bumpBack is tried every frame.
                pendingTimer = 10;
            }
            if (pendingTimer > 0) {
                pendingTimer--;
                bumpBack();
            }
        }
        project();
    }

    /** Fire lately pressed: a ball of the pool coming down within reach goes back over the net and counts. */
    private void bumpBack() {
        ActorSprite[] pool = GameCanvas.catchBalls;
        for (int i = 0; pool != null && i < pool.length; i++) {
            ActorSprite b = pool[i];
            if (b != null && b.state == 0 && b.holder != -1 && b.velocityY < 0 && b.altitude > 768 && b.altitude < 5500
                    && Math.abs(b.worldX - worldX) <= reach(PASS) && Math.abs(b.worldZ - worldZ) <= reach(PASS)) {
                int tx = GameCanvas.randomRange(6000, 18000);
                int tz = GameCanvas.randomRange(ActorSprite.COURT_Z0, ActorSprite.COURT_Z1);
                b.computeLaunchVelocity(vec, tx, 206, tz, b.computeFlightTime(tx, tz, 60));
                b.setVelocity(vec[0], vec[1], vec[2]);
                // State 2 keeps the ball from being bumped twice; a hit closes the window.
                b.state = 2;
                GameCanvas.hitCount++;
                pendingTimer = 0;
                setAnimation(A_PASS, -1);
                stumble = 6;
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Drawing: the body (actorSpriteSets[0], skin palette bodyPalette), the outfit (outfitSprites[outfitIndex], palette
    // outfitPalette) and the hair (hairSprites[styleIndex], palette stylePalette).

    void drawShadow(Graphics g) {
        if (!showShadows || animation < 0 || GameCanvas.shadowSprites == null) {
            return;
        }
        // The jump animations 15..18 have 12 shadow frames each after frame 0: A_JUMP frame 3 uses
        // 1 + 36 + 3 = 40.
        int f = animation >= 15 && animation <= 18 ? 1 + (animation - 15) * 12 + frame : 0;
        GameCanvas.shadowSprites.drawChar(g, f, pos[0], shadowY, flags);
    }

    void draw(Graphics g) {
        paint(g, pos[0], pos[1], flags);
        if (emoteTimer > 0 && animation >= 0 && GameCanvas.actorSpriteSets[4] != null) {
            // Emote bubble frames start at 40, drawn 62 above the player.
            GameCanvas.actorSpriteSets[4].drawChar(g, 40 + emote, pos[0], pos[1] - 62, 0);
        }
        animate();
    }

    /** The dancers: at a fixed screen spot, lowered by verticalOffset, flipped when mirrored. */
    void drawAt(Graphics g, int x, int y) {
        paint(g, x, y + verticalOffset, mirrored ? flags ^ 1 : flags);
        animate();
    }

    private void paint(Graphics g, int x, int y, int fl) {
        palette = bodyPalette;
        if (animation >= 0) {
            BitmapFont.setGraphics(g);
            sprites[spriteSet].setCurrentPage(palette);
            drawLayeredFrame(animation, frame, x, y, fl);
        }
    }

    /** Draws the layered player at an animation frame (also the replay's); the body's palette is already set. */
    void drawLayeredFrame(int anim, int f, int x, int y, int fl) {
        BitmapFont body = sprites[spriteSet];
        if (!hasFrame(body, anim, f)) {
            return;
        }
        body.drawAnimationFrame(anim, f, x, y, fl);
        BitmapFont[] outfits = GameCanvas.outfitSprites;
        if (outfits != null) {
            BitmapFont outfit = outfitIndex < outfits.length ? outfits[outfitIndex] : null;
            // The fallback applies only with four actors, for actors 2 and 3 facing actors 0 and
            // 1.
            if (outfit == null && index >= 2 && index < 4 && GameCanvas.actors.length == 4) {
                // The match loads only the outfits of team 0: an opponent wears the cut of the player facing it.
                int o = GameCanvas.actors[index - 2].outfitIndex;
                outfit = o < outfits.length ? outfits[o] : null;
            }
            if (hasFrame(outfit, anim, f)) {
                outfit.setCurrentPage(outfitPalette);
                outfit.drawAnimationFrame(anim, f, x, y, fl);
            }
        }
        BitmapFont[] hair = GameCanvas.hairSprites;
        if (hair != null && styleIndex < hair.length && hasFrame(hair[styleIndex], anim, f)) {
            hair[styleIndex].setCurrentPage(stylePalette);
            hair[styleIndex].drawAnimationFrame(anim, f, x, y, fl);
        }
    }

    private static boolean hasFrame(BitmapFont s, int anim, int f) {
        // Only the low 8 bits of an animation frame count hold the number of frames.
        return s != null && s.animationFrameCounts != null && anim >= 0 && anim < s.animationFrameCounts.length && f < (s.animationFrameCounts[anim] & 255);
    }
}
