import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit confirmed ends the game loop and the MIDlet; it runs in a JVM of its own. */
public class ExitTest
{
	@Test
	public void exitYesEndsTheMidlet()
	{
		// Kind 11 asks the exit question (pendingAction 42); UP picks yes.
		GameDriver.chooseMenu(11);
		GameDriver.waitFor("the exit question", () -> ((Integer) GameDriver.field("pendingAction")).intValue() == 42);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		// Once the loop thread ends, running is false and nothing can drive this game again.
		Thread loop = (Thread) GameDriver.field("gameThread");
		GameDriver.waitFor("the game loop to end", () -> !loop.isAlive());
		assertFalse(((Boolean) GameDriver.field("running")).booleanValue());
	}
}
