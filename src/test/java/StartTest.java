import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the program's start, driven with keys from launch: the main menu, About, and Exit refused. */
public class StartTest
{
	@Test
	public void launchAsksForSoundThenReachesTheMainMenu()
	{
		GameDriver.toMainMenu();
		assertEquals(8, GameCanvas.screenState);
		assertFalse("sound was refused", ((Boolean) GameDriver.field("musicLoaded")).booleanValue());
	}

	@Test
	public void aboutShowsTheMidletVersion()
	{
		GameDriver.chooseMenu(10);
		GameDriver.waitForState(37);
		assertTrue((String) GameDriver.field("subtitleText"), ((String) GameDriver.field("subtitleText")).indexOf("1.0.0") >= 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	@Test
	public void exitAsksAndNoStays()
	{
		GameDriver.chooseMenu(11);
		GameDriver.waitFor("the exit question", () -> ((Integer) GameDriver.field("pendingAction")).intValue() == 42);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(5);
		assertEquals(8, GameCanvas.screenState);
		assertTrue(((Boolean) GameDriver.field("running")).booleanValue());
	}
}
