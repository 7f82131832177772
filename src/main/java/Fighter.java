import javax.microedition.lcdui.Graphics;

/**
 * Base actor: one animation of a sprite set, placed on screen directly or projected from the world.
 * World units are fixed point with 7 fractional bits (x along the court, net at 0; y up; z depth).
 */
class Fighter {
    // index: 0-3 players, 4 ball, 5-7 ball-group markers, -1 free sprite. animation -1 = hidden.
    int index, spriteSet, animation = -1, frame, flags, palette, altitude, worldX, worldZ, frameTick, loopFrame;
    /**
     * The field is read when the actor is built, so a later change to GameCanvas.actorSpriteSets
     * is not seen by it.
     */
    BitmapFont[] sprites = GameCanvas.actorSpriteSets;
    int[] pos = new int[2];
    // finished: a play-once animation reached its end (also set by callers to hold the animation).
    // autoPlay: the animation runs on the game clock, one step per frame however often it is drawn
    // (the dance drill draws one dancer twice). mirrored: drawAt flips horizontally.
    // isFrozen: the tutorial freeze, nothing moves or animates.
    boolean finished, autoPlay, mirrored, isFrozen;
    private int lastStep = -1;

    Fighter(int index, int spriteSet) {
        this.index = index;
        this.spriteSet = spriteSet;
    }

    Fighter(int index, int spriteSet, int animation) {
        this(index, spriteSet);
        setAnimation(animation, 0);
    }

    /** Starts an animation at its first frame; loop is the frame to loop back to, -1 plays it once. */
    void setAnimation(int animation, int loop) {
        this.animation = animation;
        loopFrame = loop;
        frame = 0;
        frameTick = 0;
        finished = false;
    }

    /** Plays an animation once; -1 hides the actor. */
    void playOnce(int animation) {
        setAnimation(animation, -1);
    }

    /** Places the actor at a screen position. */
    void setPosition(int x, int y) {
        pos[0] = x;
        pos[1] = y;
    }

    /** Places the actor in the world and projects it to the screen. */
    void setPosition(int x, int y, int z) {
        worldX = x;
        altitude = y;
        worldZ = z;
        project();
    }

    /**
     * Screen position of the world position, with the current camera scroll. The sprint drill's
     * track (x from -178432 at the start to 0) is seen from the side, without perspective.
     */
    void project() {
        GameCanvas.computePosition(pos, worldX, altitude, worldZ);
        GameCanvas.applyOffset(pos);
        // On the sprint track the screen x replaces the projected x, apart from screen state 11.
        if (GameCanvas.currentDrill == 0 && GameCanvas.screenState != 11) {
            pos[0] = trackX(worldX);
        }
    }

    /** Screen x of a sprint-drill track position. */
    static int trackX(int x) {
        // The start of the track, -178432, maps to 59; x = 0 maps to 1394 * 123 >> 7 = 1339 + 59 =
        // 1398, plus the scroll in both cases.
        return ((x + 178432 >> 7) * 123 >> 7) + 59 + GameCanvas.scrollX;
    }

    // A static world prop (the sprint hurdles) is set up once and re-projected as the camera scrolls.
    void projectToScreen() {
        project();
    }

    void update() {
        project();
    }

    void draw(Graphics g) {
        drawFrame(g, pos[0], pos[1], flags);
        // Each draw advances the animation once; autoPlay limits that to once per game frame.
        animate();
    }

    void drawAt(Graphics g, int x, int y) {
        // Flag bit 1 is flipped to mirror the frame.
        drawFrame(g, x, y, mirrored ? flags ^ 1 : flags);
        animate();
    }

    /** Paints the current frame of the animation with the palette; nothing while hidden. */
    void drawFrame(Graphics g, int x, int y, int flags) {
        if (animation < 0 || spriteSet < 0) {
            return;
        }
        BitmapFont sprite = sprites[spriteSet];
        sprite.setCurrentPage(palette);
        BitmapFont.setGraphics(g);
        sprite.drawAnimationFrame(animation, frame, x, y, flags);
    }

    /**
     * Advances the animation timer one frame: each animation frame lasts its own number of ticks;
     * past the last frame the animation loops back to loopFrame, or holds the last frame and sets
     * finished when it plays once.
     */
    void animate() {
        if (animation < 0 || spriteSet < 0 || finished || isFrozen) {
            return;
        }
        if (autoPlay) {
            // A second draw in the same game frame leaves the animation as it is.
            if (lastStep == GameCanvas.frameCounter) {
                return;
            }
            lastStep = GameCanvas.frameCounter;
        }
        BitmapFont sprite = sprites[spriteSet];
        if (++frameTick >= sprite.getFrameDuration(animation, frame)) {
            frameTick = 0;
            if (++frame >= sprite.getAnimationFrameCount(animation)) {
                if (loopFrame < 0) {
                    // Going back one frame holds the last frame in place.
                    frame--;
                    finished = true;
                } else {
                    frame = loopFrame;
                }
            }
        }
    }
}
