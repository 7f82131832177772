import javax.microedition.lcdui.Graphics;

class PlayerController extends Fighter {
    static boolean inputEnabled, showShadows;
    int styleIndex, outfitIndex, aiMode, teamId, sideIndex, lockTimer, priority, action, currentAction, actionTimer,
        power, characterId, shadowY, moveCounter, hitCounter, score, emoteTimer, hp, facingDir, lane, health, posY;
    int[] moveTarget, state;
    boolean locked, airborne, controlled, hitFlag, highlighted;
    PlayerController(int slot, int spriteSet) { super(slot, spriteSet); }
    static int computeShift(int a, int b) { return 0; }
    void setTrack(int character) { }
    void setLayout(int a, int b, int c, int d) { }
    void place(int x, int z, int stance, int side, int mode) { }
    void updateAi() { }
    void updateIdle() { }
    void applyCommand(int command) { }
    void setInput(int key) { }
    void moveTo(int x, int z) { }
    void moveTo(int x, int y, int z) { }
    void clearPath() { }
    void shake(int emote, int ticks) { }
    void drawShadow(Graphics g) { }
    void drawPart(int anim, int frame, int x, int y, int flags) { }
    void lane() { }
    void updateCamera() { }
    void setDifficulty(int d) { }
    void updateTrail() { }
}
