import javax.microedition.lcdui.Graphics;

class ActorSprite extends Fighter {
    int timer, stepCount, holder, lastToucher, radius, offsetX, baseY, layer, state, hits, life, posX, posY, posZ;
    int[] prevPos = new int[2], shadowYs = new int[3], velocity = new int[3];
    int[][] pathPoints = new int[5][2];
    boolean touched, overLayer, shadowVisible;
    ActorSprite(int index, int spriteSet) { super(index, spriteSet); }
    void tick() { }
    void move() { }
    void draw() { }
    void checkCollision() { }
    void setVelocity(int x, int y, int z) { }
    void setSpin(int a, int b) { }
    void setParams(int a, int b) { }
    int computeAngle(int x, int z, int h) { return 0; }
    void computePosition(int[] out, int x, int y, int z, int a) { }
    void refresh() { }
    void drawShadow(Graphics g) { }
}
