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

	/** The first call shows the canvas; a later one is the phone's resume, handed to the canvas as its showNotify. */
	protected void startApp()
	{
		// Only the first start builds the canvas; a resume goes to the else branch, so a second
		// canvas and a second game thread are never made.
		if(canvas == null)
		{
			midlet = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		else
		{
			canvas.showNotify();
		}
	}

	/** The phone's pause (a call, say), handed to the canvas as its hideNotify: the game holds still. */
	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	/**
	 * Called by the game thread when its loop ends; a "more games" link chosen on the way out is
	 * handed to the phone before the MIDlet ends.
	 */
	public void destroyApp(boolean unconditional)
	{
		if(AppConfig.pendingUrl != null)
		{
			// A refused or failed link request is dropped, so notifyDestroyed still runs and the
			// MIDlet always ends.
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
