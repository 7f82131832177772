import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone launches. The canvas reads the MIDlet's properties and resources through
 * midlet, so it is set before the canvas is made; the canvas starts its own game thread.
 */
public class GloftBVB extends MIDlet
{
	static GloftBVB midlet;
	private static GameCanvas canvas;

	protected void startApp()
	{
		if(canvas == null)
		{
			midlet = this;
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	// Pausing and resuming reach the canvas through hideNotify and showNotify.
	protected void pauseApp()
	{
	}

	/**
	 * Called by the game thread when its loop ends; a "more games" link chosen on the way out is
	 * handed to the phone before the MIDlet ends.
	 */
	public void destroyApp(boolean unconditional)
	{
		if(AppConfig.pendingUrl != null)
		{
			try
			{
				platformRequest(AppConfig.pendingUrl);
			}
			catch(Exception e)
			{
			}
		}
		notifyDestroyed();
	}
}
