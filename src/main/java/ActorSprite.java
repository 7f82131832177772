import javax.microedition.lcdui.Graphics;

/**
 * The ball: the match ball (GameCanvas.ball) and the pooled balls of training drill 3 (catching).
 * World units as in Fighter; altitude is the height of the ball centre, which rests at radius.
 * The velocity is (velocityX, velocityY, velocityZ) in world units per frame. The cheat code uses cheatPosition
 * as a scratch world position (x, y, z) for setPosition.
 */
class ActorSprite extends Fighter {
    // Gravity per frame, horizontal air drag (v -= v >> DRAG), sand bounce (/128), court and net.
    static final int GRAVITY = 96, DRAG = 5, BOUNCE = 40, COURT_X = 21120, COURT_Z0 = 2304, COURT_Z1 = 11648,
            NET_TOP = 5888, ANTENNA_Y = 8000, HAND_Y = 4500;
    // Heights of the prediction points pathPoints[0] (spike), [1] (pass) and [3] (set, reception).
    private static final int[] HEIGHTS = {9216, 2304, 0, 4608};
    // What happened to the ball during this frame's tick.
    private static final int FAULT = 1, GROUND = 2;
    private static final int[] scratch = new int[2];

    // timer: frames since the last launch / 4. receptionCountdown: frames left until the ball comes down to
    // the reception height (pathPoints[3]). holder: player holding the ball, -1 none (drill: -1 =
    // free pool slot). prevX: world x before the last step. state: 0 in play, 1 held, 2 dead
    // (point over; drill: played back by the player, or missed). ageFrames: drill ball age in frames.
    // removalCountdown: drill countdown, 1 = remove. drillPalette: a drill ball's palette.
    int timer, receptionCountdown, holder = -1, lastToucher = -1, radius = 206, prevX, baseY, drillPalette, state, ageFrames, removalCountdown,
            velocityX, velocityY, velocityZ;
    int[] prevPos = new int[2], shadowYs = new int[3], cheatPosition = new int[3];
    int[][] pathPoints = new int[5][2];
    boolean touched, overLayer, shadowVisible = true;
    private int spinY, spinZ, prevY, prevZ, ticks, events, limit, seenTouches, countedHitter = -1, ghostTeam = -1;
    private boolean drill, launched;

    ActorSprite(int index, int spriteSet) {
        super(index, spriteSet);
        setAnimation(0, 0);
    }

    /** Places the ball on the ground at world (x, z). */
    void setPosition(int x, int z) {
        // The ball centre rests one radius above the sand, so a grounded ball sits at altitude
        // radius.
        setPosition(x, radius, z);
    }

    /** Teleports the ball and stops it. */
    void setPosition(int x, int y, int z) {
        // super.setPosition also projects the ball to the screen at once.
        super.setPosition(x, y, z);
        prevX = x;
        // A teleport also clears the flight, the touch record and the prediction countdown, and
        // puts the ball back in play.
        velocityX = velocityY = velocityZ = 0;
        launched = false;
        countedHitter = -1;
        receptionCountdown = 0;
        state = 0;
    }

    void setVelocity(int x, int y, int z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
        // A zero velocity leaves launched false, so in phase 0 the server takes the ball again on
        // the next tick.
        launched = (x | y | z) != 0;
        ticks = timer = 0;
        shadowVisible = true;
        // The prediction uses the current spin, so call setSpin before setVelocity for spin to
        // show in pathPoints.
        predictPath();
    }

    /** a: extra downward acceleration per frame (topspin), b: sideways (z) acceleration per frame. */
    void setSpin(int a, int b) {
        spinY = a;
        spinZ = b;
    }

    /** Makes this a drill ball owned by owner (holder) that is dropped beyond |x| > limit. */
    void makeDrillBall(int limit, int owner) {
        drill = true;
        this.limit = limit;
        holder = owner;
        ageFrames = removalCountdown = 0;
    }

    /**
     * Flight time in frames from the current position to the ground for an arc whose apex is h
     * pixels above the launch height (h <= 0: the ball only falls). x and z do not change it.
     */
    int computeFlightTime(int x, int z, int h) {
        // Apex speed from v*v = 2*g*h, with h<<7 turning pixels into world units; e.g. h = 16
        // gives 2*96*2048 = 393216 and vy = 627.
        int vy = h > 0 ? GameCanvas.isqrt((long) (GRAVITY << 1) * (h << 7), 30) : 0;
        int y = altitude, n = 0;
        do {
            y += vy;
            vy -= GRAVITY;
        } while (++n < 255 && y > 0);
        return n;
    }

    /** out = launch velocity that brings the ball centre to (x, y, z) in a frames, drag included. */
    void computeLaunchVelocity(int[] out, int x, int y, int z, int a) {
        // This clamp keeps sum above zero and the division by a valid.
        if (a < 1) {
            a = 1;
        }
        long sum = 0;
        // This sums the 16.16 drag factor that each frame keeps (v -= v/32), giving the distance
        // one unit of launch speed covers in a frames; e.g. a = 2 gives 65536 + 63488 = 129024.
        for (int n = 0, v = 1 << 16; n < a; n++, v -= v >> DRAG) {
            sum += v;
        }
        out[0] = (int) (((long) (x - worldX) << 16) / sum);
        // After a frames, y = a*vy - g*(0+1+..+(a-1)), so vy = (dy + g*a(a-1)/2) / a; spin is left
        // out and the division truncates.
        out[1] = (y - altitude + GRAVITY * a * (a - 1) / 2) / a;
        out[2] = (int) (((long) (z - worldZ) << 16) / sum);
    }

    /**
     * Predicts the flight (no net, no bounce): pathPoints [0] spike height, [1] pass height, [3]
     * reception height, each on the way down (the apex if the flight stays lower), [2] the net
     * crossing (the apex if it does not cross), [4] the landing. A drill ball keeps in [1] the landing
     * point with x narrowed by depth, where GameCanvas draws its marker.
     */
    void predictPath() {
        // This step must match tick() exactly (position first, then gravity, spin and drag) or the
        // prediction drifts from the real flight.
        int x = worldX, y = altitude, z = worldZ, vx = velocityX, vy = velocityY, vz = velocityZ;
        int found = 0, apexX = x, apexZ = z;
        receptionCountdown = 0;
        for (int n = 1; n < 512; n++) {
            int lastX = x, lastY = y, lastZ = z;
            x += vx;
            y += vy;
            z += vz;
            vy -= GRAVITY + spinY;
            vx -= vx >> DRAG;
            vz -= (vz >> DRAG) - spinZ;
            // Bit 4 is also 1 << 2, so finding the net crossing marks point 2 as set for the
            // fill-in loop below.
            if ((found & 4) == 0 && lastX != 0 && (lastX < 0) != (x < 0)) {
                setPoint(2, 0, z);
                found |= 4;
            }
            // Points 0, 1 and 3 are taken only while falling, at the first frame at or below their
            // height; bit 16 marks the apex.
            if (y < lastY) {
                if ((found & 16) == 0) {
                    apexX = lastX;
                    apexZ = lastZ;
                    found |= 16;
                }
                for (int k = 0; k < 4; k++) {
                    if (k != 2 && (found & 1 << k) == 0 && y <= HEIGHTS[k]) {
                        setPoint(k, x, z);
                        found |= 1 << k;
                        if (k == 3) {
                            // n is the number of frames until the reception height, and tick()
                            // counts it down.
                            receptionCountdown = n;
                        }
                    }
                }
            }
            if (y <= radius) {
                break;
            }
        }
        setPoint(4, x, z);
        for (int k = 0; k < 4; k++) {
            if ((found & 1 << k) == 0) {
                // Any point not reached takes the apex, or the last step if the ball never started
                // to fall.
                setPoint(k, (found & 16) != 0 ? apexX : x, (found & 16) != 0 ? apexZ : z);
            }
        }
        if (drill) {
            // z / 216 is taken first; e.g. z = 6912 gives 32 * 62 >> 7 = 15, so x is scaled by
            // 113/128.
            setPoint(1, x * (128 - (z / 216 * 62 >> 7)) >> 7, z);
        }
    }

    private void setPoint(int k, int x, int z) {
        pathPoints[k][0] = x;
        pathPoints[k][1] = z;
    }

    /** Physics step: holding, gravity, spin, drag, net and ground. Nothing moves while frozen. */
    void tick() {
        // Events are cleared even while frozen, so applyRallyRules never sees a stale bounce or
        // fault.
        events = 0;
        if (isFrozen) {
            return;
        }
        if (!drill) {
            if (holder == -1 && state < 2 && !launched && GameCanvas.screenPhase == 0) {
                // setMatchPhase(0) parked the ball: the server picks it up.
                holder = GameCanvas.sideServers[GameCanvas.servingSide];
            }
            if (holder != -1 && GameCanvas.screenPhase != 0) {
                holder = -1;
            }
            if (holder != -1) {
                Fighter hand = GameCanvas.actors[holder];
                // super.setPosition keeps state, countedHitter and the prediction, which this
                // class's setPosition would reset.
                super.setPosition(hand.worldX, hand.altitude + HAND_Y, hand.worldZ - 1);
                prevX = worldX;
                velocityX = velocityY = velocityZ = 0;
                state = 1;
                // A held ball skips the physics, ticks and the reception countdown.
                return;
            }
            if (state == 1) {
                state = 0;
            }
        }
        // The previous position feeds crossNet's interpolation and must be saved before the step.
        prevX = worldX;
        prevY = altitude;
        prevZ = worldZ;
        worldX += velocityX;
        altitude += velocityY;
        worldZ += velocityZ;
        velocityY -= GRAVITY + spinY;
        velocityX -= velocityX >> DRAG;
        velocityZ -= (velocityZ >> DRAG) - spinZ;
        // A ball that started exactly at x = 0 never counts as crossing.
        if (!drill && prevX != 0 && (prevX < 0) != (worldX < 0)) {
            crossNet();
        }
        if (altitude <= radius) {
            // Sand: a low bounce that soon settles; an impact keeps a quarter of the horizontal
            // speed, rolling loses half of it per frame.
            altitude = radius;
            int keep = 1;
            // Only a fall faster than one gravity step is an impact; a ball lying still gains only
            // -GRAVITY per frame and raises no GROUND event.
            if (velocityY < -GRAVITY) {
                events |= GROUND;
                keep = 2;
            }
            // Only a fall faster than 3 * GRAVITY bounces, at 40/128 of its speed; e.g. vy = -1000
            // gives 312.
            velocityY = velocityY < -3 * GRAVITY ? -velocityY * BOUNCE >> 7 : 0;
            velocityX >>= keep;
            velocityZ >>= keep;
        }
        ticks++;
        timer = ticks >> 2;
        if (receptionCountdown > 0) {
            receptionCountdown--;
        }
        if (drill) {
            ageFrames++;
        }
    }

    /**
     * The step crossed the net plane: below the tape or on an antenna the ball drops back; outside
     * the antennas, or on one, it is a fault. A clean crossing in a rally gives the touches to the
     * other side, before any player of that side plays the ball this frame.
     */
    private void crossNet() {
        int dx = worldX - prevX;
        // This interpolates the crossing at x = 0 in longs, with t = -prevX / dx; e.g. prevX =
        // -100 and worldX = 300 give t = 1/4. dx is non-zero because the sign changed.
        int y = prevY + (int) ((long) (altitude - prevY) * -prevX / dx);
        int z = prevZ + (int) ((long) (worldZ - prevZ) * -prevX / dx);
        boolean outside = z < COURT_Z0 - radius || z > COURT_Z1 + radius;
        boolean antenna = !outside && (z < COURT_Z0 + radius || z > COURT_Z1 - radius) && y < ANTENNA_Y;
        if (outside || antenna) {
            events |= FAULT;
        }
        // In the ball-in-net test, && binds tighter than ||, so the antenna always sends the ball
        // back, and so does a low crossing inside the court.
        if (antenna || !outside && y < NET_TOP + (radius >> 1)) {
            // The ball is put back one radius on the side it came from, with a quarter of its x
            // speed reversed and no upward speed left.
            worldX = prevX < 0 ? -radius : radius;
            velocityX = -velocityX >> 2;
            velocityZ >>= 1;
            if (velocityY > 0) {
                velocityY = 0;
            }
        } else if (!outside && state == 0 && GameCanvas.screenPhase == 1) {
            GameCanvas.touchCount = 0;
            GameCanvas.clearHitFlags();
            GameCanvas.ballSide = worldX < 0 ? 0 : 1;
            seenTouches = 0;
            countedHitter = -1;
        }
    }

    /**
     * Rules of the rally (match ball, rally phase): touch faults from the touch record, a ball at a
     * player's feet, faults at the net, and in or out on landing. The losing side is handed to
     * endRally.
     */
    void applyRallyRules() {
        // A dead or held ball, and any phase but the rally, is never judged.
        if (drill || state != 0 || GameCanvas.screenPhase != 1) {
            return;
        }
        int loser = -1;
        if (altitude < 768 && velocityY < 0) {
            for (int i = 0; i < 4; i++) {
                Fighter p = GameCanvas.actors[i];
                // Skipping lastToucher stops the same player from touching the ball again on every
                // frame while it stays close.
                if (i != lastToucher && Math.abs(p.worldX - worldX) < 256 && Math.abs(p.worldZ - worldZ) < 384
                        && p.altitude < altitude) {
                    // The ball hits the player's legs: a touch, and it pops off.
                    lastToucher = i;
                    touched = true;
                    GameCanvas.recordTouch(1);
                    // setVelocity restarts the prediction and the timer for the deflected ball.
                    setVelocity(-velocityX >> 2, -velocityY >> 1, velocityZ >> 2);
                    break;
                }
            }
        }
        int touches = GameCanvas.touchCount;
        // This counts only frames in which touchCount grew since the last call.
        boolean counted = touches > seenTouches && lastToucher >= 0;
        if (counted) {
            // A fourth touch, or a second one in a row by the same player, is a fault.
            if (touches > 3 || touches > 1 && lastToucher == countedHitter) {
                // Players 0 and 1 make team 0 and players 2 and 3 team 1, so index >> 1 is the
                // team.
                loser = lastToucher >> 1;
            }
            countedHitter = lastToucher;
        }
        seenTouches = touches;
        // The ghost balls belong to the team of the first touch after they appear (the special
        // shot); they vanish when the other team touches the ball.
        if (!GameCanvas.tripleBallActive) {
            ghostTeam = -1;
        } else if (ghostTeam < 0) {
            if (counted) {
                ghostTeam = lastToucher >> 1;
            }
        } else if (lastToucher >= 0 && lastToucher >> 1 != ghostTeam) {
            GameCanvas.tripleBallActive = false;
        }
        // Without a known toucher, the fault goes to the team of GameCanvas.lastHitter.
        int lastTeam = (lastToucher >= 0 ? lastToucher : GameCanvas.lastHitter) >> 1;
        // The order of these checks matters: a touch fault comes before a net fault, and a net
        // fault before the landing.
        if (loser < 0 && (events & FAULT) != 0) {
            loser = lastTeam;
        }
        if (loser < 0 && (events & GROUND) != 0) {
            boolean in = Math.abs(worldX) <= COURT_X + radius && worldZ >= COURT_Z0 - radius
                    && worldZ <= COURT_Z1 + radius;
            // A ball landing in the court loses the point for the side it lands on (x < 0 is side
            // 0); a ball landing out loses it for the last team to touch it.
            loser = in ? (worldX < 0 ? 0 : 1) : lastTeam;
            // The ball leaves its mark in the sand.
            GameCanvas.computePosition(scratch, worldX, 0, worldZ);
            GameCanvas.applyOffset(scratch);
            GameCanvas.addEffect(scratch[0] - GameCanvas.scrollX, scratch[1] - 6, 57);
        }
        if (loser >= 0) {
            endRally(loser);
        }
    }

    /**
     * The point goes to the other side, which serves next; a side that wins back the serve changes
     * server. After rallyEndDelay frames GameCanvas runs setMatchPhase(4) (event 12), then the score banner.
     * The tutorial keeps no score (PlayerController judges its lessons): the ball is only dead.
     */
    private void endRally(int loser) {
        int winner = 1 - loser;
        // State 2 stops applyRallyRules from judging this ball again.
        state = 2;
        GameCanvas.showLandingMarker = false;
        GameCanvas.tripleBallActive = false;
        if (GameCanvas.gameMode == 3) {
            return;
        }
        if (winner != GameCanvas.servingSide) {
            // XOR 1 swaps between the side's two players, e.g. 2 and 3.
            GameCanvas.sideServers[winner] ^= 1;
        }
        GameCanvas.servingSide = winner;
        GameCanvas.pendingState = 4;
        GameCanvas.lastLoadStep = GameCanvas.rallyEndDelay;
    }

    /**
     * Drill 3: an untouched ball that lands in the player's (left) court costs a life (the player's
     * hits are counted by PlayerController, which sets state 2 on the ball it plays back). A landed
     * ball lies for 24 frames, then removalCountdown 1 has GameCanvas remove it.
     */
    void checkDrillLanding() {
        if (removalCountdown == 0 && (events & GROUND) != 0) {
            // The count goes from 25 down to 1, so the ball lies on the sand for 24 frames.
            removalCountdown = 25;
            // Only a ball still in play on the player's side (x <= 0) costs a life, and the count
            // never goes below zero.
            if (state == 0 && worldX <= 0) {
                state = 2;
                if (GameCanvas.catchLivesLeft > 0) {
                    GameCanvas.catchLivesLeft--;
                }
            }
        } else if (removalCountdown > 1) {
            removalCountdown--;
        }
        if (Math.abs(worldX) > limit) {
            // A ball beyond the limit is removed at once, whatever the countdown says.
            removalCountdown = 1;
        }
    }

    /** Post-update step: projection, spin animation, shadow and net layer, the ghost balls. */
    void updateAppearance() {
        // prevPos keeps the screen position from before this frame's projection.
        prevPos[0] = pos[0];
        prevPos[1] = pos[1];
        project();
        shadowYs[0] = groundY(worldX, worldZ);
        overLayer = altitude > NET_TOP;
        // The ball spins only while it moves.
        if ((velocityX | velocityY | velocityZ) != 0) {
            animate();
        }
        if (drill) {
            palette = drillPalette;
            return;
        }
        // The triple-ball special: two ghosts fly beside the real ball, ghostBallSpacing pixels apart on
        // screen per slot; realBallSlot is the slot of the real one.
        int real = GameCanvas.realBallSlot;
        for (int slot = 0, k = 1; slot < 3 && k < 3; slot++) {
            if (slot != real) {
                Fighter ghost = GameCanvas.sceneActors[4 + k];
                if (GameCanvas.tripleBallActive) {
                    ghost.animation = animation;
                    ghost.frame = frame;
                    ghost.finished = true;
                    // Each ghost sits (slot - real) spacings from the real ball in z; e.g. real =
                    // 1 puts k = 1 at +spacing*133 and k = 2 at -spacing*133.
                    ghost.setPosition(worldX, altitude, worldZ - (slot - real) * GameCanvas.ghostBallSpacing * 133);
                    shadowYs[k] = groundY(ghost.worldX, ghost.worldZ);
                } else if (ghost.animation >= 0) {
                    // Hiding sets animation to -1, so each ghost is hidden once only.
                    ghost.playOnce(-1);
                }
                k++;
            }
        }
    }

    private static int groundY(int x, int z) {
        GameCanvas.computePosition(scratch, x, 0, z);
        GameCanvas.applyOffset(scratch);
        return scratch[1];
    }

    /** Paints the ball; its animation is advanced by draw(). */
    void draw(Graphics g) {
        // Unlike Fighter.draw, this does not call animate(); updateAppearance advances the spin.
        drawFrame(g, pos[0], pos[1], flags);
    }

    /** Shadows of the ball and of the ghost balls, smaller when high. */
    void drawShadow(Graphics g) {
        if (!shadowVisible || animation < 0 || GameCanvas.shadowSprites == null) {
            return;
        }
        // Above altitude 10240 another shadow glyph is used.
        GameCanvas.shadowSprites.drawChar(g, altitude < 10240 ? 59 : 58, pos[0], shadowYs[0], 0);
        for (int k = 1; !drill && GameCanvas.tripleBallActive && k < 3; k++) {
            Fighter ghost = GameCanvas.sceneActors[4 + k];
            GameCanvas.shadowSprites.drawChar(g, ghost.altitude < 10240 ? 59 : 58, ghost.pos[0], shadowYs[k], 0);
        }
    }
}
