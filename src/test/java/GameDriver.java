import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless mode, on the test's class loader so the
 * tests read the same GameCanvas statics, and presses its keys as a user would.
 */
final class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static synchronized GameCanvas start()
	{
		if(canvas == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/GloftBVB.jad",
					"GloftBVB"});
			waitFor("the canvas is shown", () -> GloftBVB.midlet != null
					&& Display.getDisplay(GloftBVB.midlet).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(GloftBVB.midlet).getCurrent();
		}
		return canvas;
	}

	/** Splash, "enable sound?" (answered no), title: the game is on its main menu. */
	static void toMainMenu()
	{
		start();
		if(GameCanvas.screenState == 8)
		{
			return;
		}
		waitForState(3);
		press(FIRE);
		waitForState(4);
		press(FIRE);
		waitForState(8);
	}

	/** On the main menu, the cursor moves to the entry of that kind (GameCanvas's menuItemKinds) and picks it. */
	static void chooseMenu(int kind)
	{
		toMainMenu();
		for(int i = 0; i < 8 && ((int[]) field("menuItemOffsets"))[((Integer) field("level")).intValue()] != kind; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** A GameCanvas field, private or not. */
	static Object field(String name)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A key held for a few frames, then released. */
	static void press(int key)
	{
		canvas.keyPressed(key);
		frames(3);
		canvas.keyReleased(key);
		frames(3);
	}

	static void frames(int n)
	{
		try
		{
			Thread.sleep((long) n * GameCanvas.targetFps);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitForState(int state)
	{
		waitFor("screen state " + state, () -> GameCanvas.screenState == state);
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen state " + GameCanvas.screenState + ")");
			}
			frames(1);
		}
	}
}
