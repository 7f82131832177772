import javax.microedition.lcdui.Graphics;

class Fighter {
    int index, spriteSet, animation, frame, flags, palette, altitude, worldX, worldZ, frameTick, loopFrame;
    BitmapFont[] sprites;
    int[] pos = new int[2];
    boolean finished, autoPlay, mirrored, vibrate;
    Fighter(int index, int spriteSet) { }
    Fighter(int index, int spriteSet, int animation) { }
    void setAnimation(int animation, int loop) { }
    void setKind(int animation) { }
    void setPosition(int x, int y) { }
    void setPosition(int x, int y, int z) { }
    void buildBody() { }
    void update() { }
    void draw(Graphics g) { }
    void drawAt(Graphics g, int x, int y) { }
}
