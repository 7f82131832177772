import javax.microedition.midlet.MIDlet;

public class GloftBVB extends MIDlet {
    static GloftBVB midlet;
    protected void startApp() { }
    protected void pauseApp() { }
    public void destroyApp(boolean unconditional) { }
}
