import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The jobs of the program's start, driven with keys from launch: the main menu, About, and Exit refused. */
public class StartTest
{
	@Test
	public void launchAsksForSoundThenReachesTheMainMenu()
	{
		GameDriver.toMainMenu();
		assertEquals(8, GameCanvas.screenState);
		// toMainMenu refuses sound, so soundEnabled ends false.
		assertFalse("sound was refused", ((Boolean) GameDriver.field("soundEnabled")).booleanValue());
	}

	@Test
	public void aboutShowsTheMidletVersion()
	{
		GameDriver.chooseMenu(10);
		GameDriver.waitForState(37);
		String text = (String) GameDriver.field("subtitleText");
		// 1.0.0 is the MIDlet version, which replaces X.X.X in the About text.
		assertTrue(text, text.indexOf("1.0.0") >= 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
		// Wrapped to 60 px, narrower than it is, each line of the text measures within 60 px. Run between two paints,
		// which share the font's layout buffer.
		int[] widest = {-1};
		Display.getDisplay(GloftBVB.midlet).callSerially(() -> {
			BitmapFont font = (BitmapFont) GameDriver.field("textFont");
			short[] lines = font.layoutLines(text, 60, 0);
			int width = 0;
			// lines[0] is the line count. lines[1 + 2i] ends line i and is also where line i + 1
			// starts.
			for(int i = 0, start = 0; i < lines[0]; start = lines[1 + 2 * i++])
			{
				font.measureString(text.substring(start, lines[1 + 2 * i]).trim());
				width = Math.max(width, BitmapFont.measuredWidth);
			}
			widest[0] = width;
		});
		// widest starts at -1, so any width shows the serial call has run.
		GameDriver.waitFor("the text laid out", () -> widest[0] >= 0);
		assertTrue("widest line " + widest[0], widest[0] <= 60);
	}

	@Test
	public void exitAsksAndNoStays()
	{
		GameDriver.chooseMenu(11);
		GameDriver.waitFor("the exit question", () -> ((Integer) GameDriver.field("pendingAction")).intValue() == 42);
		// FIRE alone answers no: the menu stays and the game keeps running.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(5);
		assertEquals(8, GameCanvas.screenState);
		assertTrue(((Boolean) GameDriver.field("running")).booleanValue());
	}
}
