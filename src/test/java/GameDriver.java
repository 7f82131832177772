import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless mode, on the test's class loader so the
 * tests read the same GameCanvas statics, and presses its keys as a user would.
 */
final class GameDriver
{
	/**
	 * Negative codes are the arrows, fire and soft keys; digits, '*' and '#' use their character
	 * codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static GameCanvas start()
	{
		return startWith(new String[0]);
	}

	/** Splash, "enable sound?" (answered no), title: the game is on its main menu. */
	static void toMainMenu()
	{
		start();
		// Only from a fresh start or the main menu; from anywhere else waitForState(3) times out.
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
		// At most eight DOWNs; if the kind is not on the menu, FIRE picks whatever entry the
		// cursor is on.
		for(int i = 0; i < 8 && ((int[]) field("activeMenuItemKinds"))[((Integer) field("mainMenuIndex")).intValue()] != kind; i++)
		{
			press(DOWN);
		}
		// A key that lands between a frame's read of the keys and its clearing of them is lost, so FIRE is
		// pressed until the menu has taken it: it slides out, or opens the exit question.
		for(int i = 0; i < 5 && GameCanvas.screenState == 8 && !((Boolean) field("menuExiting")).booleanValue()
				&& ((Integer) field("pendingAction")).intValue() != 42; i++)
		{
			press(FIRE);
		}
	}

	/** A GameCanvas field, private or not. */
	static Object field(String name)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			// Static fields only: the field is read with no instance.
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
		// Three frames down and three up, so the game sees both the press and the release.
		frames(3);
		canvas.keyReleased(key);
		frames(3);
	}

	static void frames(int n)
	{
		try
		{
			// Sleeps n frame periods; this is not tied to the game loop's own frames.
			Thread.sleep((long) n * GameCanvas.frameMillis);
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
		// Each wait fails after 20 seconds and polls once a frame.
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

	/**
	 * The game started with emulator options put first, e.g. "--rms", "file": record stores are then kept under
	 * user.home/.microemulator.
	 */
	static synchronized GameCanvas startWith(String[] options)
	{
		// Synchronized with the null check, so the game is started only once per JVM.
		if(canvas == null)
		{
			// Options first, then the four fixed arguments, with the MIDlet class name last.
			String[] args = new String[options.length + 4];
			System.arraycopy(options, 0, args, 0, options.length);
			System.arraycopy(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/GloftBVB.jad",
					"GloftBVB"}, 0, args, options.length, 4);
			Headless.main(args);
			waitFor("the canvas is shown", () -> GloftBVB.midlet != null
					&& Display.getDisplay(GloftBVB.midlet).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(GloftBVB.midlet).getCurrent();
		}
		return canvas;
	}

	/** Keys pressed one after another; digits, '*' and '#' are their own key codes (e.g. a cheat "#97642"). */
	static void type(String keys)
	{
		for(int i = 0; i < keys.length(); i++)
		{
			// A char widens to its code, e.g. '2' is 50 and '#' is 35.
			press(keys.charAt(i));
		}
	}

	/** A key pressed until a frame has read it, then released until a frame has let it go: a press at game speed. */
	static void tap(int key)
	{
		canvas.keyPressed(key);
		// A frame clears keysPressedMask once it has read the key, and keysHeldMask once it has
		// seen the release; both assume no other key is down.
		waitFor("the key read", () -> GameCanvas.keysPressedMask == 0);
		canvas.keyReleased(key);
		waitFor("the key let go", () -> GameCanvas.keysHeldMask == 0);
	}

	/** tap() for each key of a string; digits, '*' and '#' are their own key codes. */
	static void tap(String keys)
	{
		for(int i = 0; i < keys.length(); i++)
		{
			tap(keys.charAt(i));
		}
	}

	/** A key held down for n frames (what repeats while a key is held runs meanwhile), then released. */
	static void hold(int key, int n)
	{
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		waitFor("the key let go", () -> GameCanvas.keysHeldMask == 0);
	}

	/** Career -> first difficulty -> story -> names "A" and "B" -> default skills -> coach -> first partner: the first match. */
	static void newCareer()
	{
		chooseMenu(2);
		waitForState(15);
		tap(FIRE);
		waitForState(16);
		tap(FIRE);
		waitForState(17);
		// "2" gives A and "22" gives B; DOWN moves to the look row, and the five FIREs confirm
		// names, skills, the coach, the partner page and the first partner.
		tap("2");
		tap(DOWN);
		tap("22");
		tap(DOWN);
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
		waitForState(11);
	}

	/** Options -> reset data -> yes, back to the main menu. */
	static void resetData()
	{
		chooseMenu(9);
		waitForState(28);
		tap(UP);
		tap(FIRE);
		tap(UP);
		tap(FIRE);
		// The reset is checked before backing out to the main menu.
		if(((Integer) field("careerMatchIndex")).intValue() != -1)
		{
			throw new AssertionError("the career was not reset");
		}
		tap(SOFT_RIGHT);
		tap(SOFT_RIGHT);
		waitForState(8);
	}

	/** Main menu (all drills opened with the unlock code), Training, that drill (0 to 3) at that level (0 to 2). */
	static void chooseDrill(int drill, int level)
	{
		toMainMenu();
		type("#86421");
		chooseMenu(4);
		waitForState(13);
		while(GameCanvas.currentDrill != drill)
		{
			press(RIGHT);
		}
		press(FIRE);
		waitForState(49);
		for(int i = 0; i < level; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** Pause menu, "main menu", yes: on the way to the main menu. */
	static void quitToMainMenu()
	{
		press(SOFT_LEFT);
		waitForState(45);
		// Pause-menu entry 6 is "main menu"; the last UP and FIRE answer yes.
		for(int i = 0; i < 10 && GameCanvas.cursorIndex != 6; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		press(UP);
		press(FIRE);
	}

	/** The tutorial's offer, "no": the keys are read only once its box is up, so they are pressed until it goes. */
	static void refuseTutorial()
	{
		for(int i = 0; i < 20 && GameCanvas.gameMode == 3 && GameCanvas.tutorialStep == 0; i++)
		{
			// DOWN until cursor 1 ("no"), then FIRE; at most 20 presses.
			press(GameCanvas.cursorIndex != 1 ? DOWN : FIRE);
		}
	}
}
