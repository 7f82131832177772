import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Progress, options and the album are saved to the record store and come back at the next start; Options ->
 * reset data clears progress and album. The game is all static, so each start is a JVM of its own (main below)
 * running the game with MicroEmulator's file record store in a fresh home folder shared by the three starts.
 */
public class SaveTest
{
	@Test
	public void savedDataComesBackAtTheNextStartUntilReset() throws Exception
	{
		// The temporary folder becomes user.home of every start, so the file record store begins
		// empty and the three starts share it.
		File home = Files.createTempDirectory("savetest").toFile();

		// First start: an empty store. Cheats unlock everything (album included) and add money; the options are
		// changed, which saves; then the game is left through Exit.
		Map<String, String> first = session(home, "play");
		assertEquals("a new store holds no album", "0", first.get("loaded.albumPhotoCount"));
		assertEquals("", first.get("loaded.playerName"));
		assertEquals("10000", first.get("played.playerMoney"));
		assertTrue("the record is a file: " + home, recordFile(home) != null);

		// Second start: the game's own load in the splash brings all back, before the sound question.
		Map<String, String> second = session(home, "reset");
		assertEquals("true", second.get("loaded.soundEnabled"));
		assertEquals("false", second.get("loaded.vibrationEnabled"));
		assertEquals("10000", second.get("loaded.playerMoney"));
		assertEquals("CHEATER", second.get("loaded.playerName"));
		assertEquals("35", second.get("loaded.albumPhotoCount"));
		// The album is compared as reported, so the second start must load exactly what the first
		// one held.
		assertEquals(first.get("played.albumPhotos"), second.get("loaded.albumPhotos"));
		assertEquals("[true, true, true, true, true, true, true, true]", second.get("loaded.characterUnlocked"));
		assertEquals("[true, true, true, true, true]", second.get("loaded.beachUnlocked"));
		assertEquals("3", second.get("loaded.highestUnlockedDrill"));
		assertEquals("[2, 2, 2, 2]", second.get("loaded.highestUnlockedDifficulty"));
		// Reset data (yes) clears progress and album at once; the options stay.
		assertEquals("0", second.get("reset.playerMoney"));
		assertEquals("0", second.get("reset.albumPhotoCount"));
		assertEquals("", second.get("reset.playerName"));
		assertEquals("false", second.get("reset.vibrationEnabled"));

		// Third start: the reset was saved.
		Map<String, String> third = session(home, "look");
		assertEquals("0", third.get("loaded.playerMoney"));
		assertEquals("0", third.get("loaded.albumPhotoCount"));
		assertEquals("", third.get("loaded.playerName"));
		assertEquals("[true, true, true, true, false, false, false, false]", third.get("loaded.characterUnlocked"));
		assertEquals("[true, true, false, false, false]", third.get("loaded.beachUnlocked"));
		assertEquals("-1", third.get("loaded.highestUnlockedDrill"));
		assertEquals("false", third.get("loaded.vibrationEnabled"));
		// Reached only when every assertion passed, so a failing run keeps the folder and its
		// logs.
		delete(home);
	}

	/** The home folder with the record store and the logs; kept when an assertion failed. */
	static void delete(File file)
	{
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion.
		for(int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		// A delete that fails is ignored.
		file.delete();
	}

	/** One start of the game in a JVM of its own; the values it reported, as "label.field" -> value. */
	static Map<String, String> session(File home, String name) throws IOException, InterruptedException
	{
		File log = new File(home, name + ".log");
		// Under Surefire this property names the test classes; java.class.path serves elsewhere.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child runs main below on the same Java; user.home points the record store at home,
		// and output and errors both go to the log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				classPath, "SaveTest", name).redirectErrorStream(true).redirectOutput(log).start();
		// A start that hangs is killed after 180 s. If it is still alive at the check below, that
		// check sees -1 and fails.
		if(!p.waitFor(180, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
		}
		Map<String, String> values = new HashMap<String, String>();
		StringBuilder failure = new StringBuilder();
		try(BufferedReader in = new BufferedReader(new FileReader(log)))
		{
			for(String line; (line = in.readLine()) != null;)
			{
				if(line.startsWith("@ "))
				{
					// Lines read "@ label.field=value". The first '=' ends the key, so a value may
					// itself hold '='.
					int eq = line.indexOf('=');
					values.put(line.substring(2, eq), line.substring(eq + 1));
				}
				else if(line.startsWith("FAILED") || failure.length() > 0 && line.startsWith("\tat "))
				{
					failure.append(line).append('\n');
				}
			}
		}
		// Exit status 0 comes only when main got through. The message carries the log path and any
		// captured failure.
		assertEquals("session " + name + " (log " + log + ")\n" + failure, 0, p.isAlive() ? -1 : p.exitValue());
		// The "done" report is printed only after the game loop has ended.
		assertTrue("session " + name + " ended", values.containsKey("done.running"));
		return values;
	}

	/**
	 * Depth-first search for the first file whose name starts with "PBV"; null when there is none.
	 */
	static File recordFile(File dir)
	{
		File[] files = dir.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			File found = files[i].isDirectory() ? recordFile(files[i]) : files[i].getName().startsWith("PBV") ? files[i] : null;
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The game as the user starts it, with a record store on disk; args[0] says what the user does. */
	public static void main(String[] args)
	{
		try
		{
			GameDriver.startWith(new String[] {"--rms", "file"});
			GameDriver.waitForState(3);
			// Reported before toMainMenu answers the sound question, so soundEnabled is the loaded
			// value, not the answer.
			report("loaded");
			GameDriver.toMainMenu();
			if(args[0].equals("play"))
			{
				GameDriver.type("#86421");
				GameDriver.type("#12489");
				GameDriver.chooseMenu(9);
				GameDriver.waitForState(28);
				// These keys change the options, which saves them; the next start expects sound on
				// and vibration off.
				GameDriver.press(GameDriver.FIRE);
				GameDriver.press(GameDriver.DOWN);
				GameDriver.press(GameDriver.RIGHT);
				report("played");
				// Leaves Options for the main menu, which is awaited below.
				GameDriver.press(GameDriver.SOFT_RIGHT);
			}
			else if(args[0].equals("reset"))
			{
				GameDriver.chooseMenu(9);
				GameDriver.waitForState(28);
				// Four steps down reach Reset data.
				for(int i = 0; i < 4; i++)
				{
					GameDriver.press(GameDriver.DOWN);
				}
				GameDriver.press(GameDriver.FIRE);
				GameDriver.waitFor("the reset question", () -> ((Integer) GameDriver.field("pendingAction")).intValue() == 40);
				// UP selects yes before FIRE confirms.
				GameDriver.press(GameDriver.UP);
				GameDriver.press(GameDriver.FIRE);
				report("reset");
				// Two backs lead out to the main menu.
				GameDriver.press(GameDriver.SOFT_RIGHT);
				GameDriver.press(GameDriver.SOFT_RIGHT);
			}
			GameDriver.waitForState(8);
			GameDriver.chooseMenu(11);
			// Yes to the exit question; FIRE alone would answer no.
			GameDriver.press(GameDriver.UP);
			GameDriver.press(GameDriver.FIRE);
			Thread loop = (Thread) GameDriver.field("gameThread");
			GameDriver.waitFor("the game loop to end", () -> !loop.isAlive());
			report("done");
			// Status 0 is what session checks; the 1 below marks a failure.
			System.exit(0);
		}
		catch(Throwable t)
		{
			System.out.println("FAILED " + t);
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}

	static void report(String label)
	{
		String[] names = {"running", "soundEnabled", "vibrationEnabled", "playerMoney", "playerName", "albumPhotoCount", "albumPhotos",
				"characterUnlocked", "beachUnlocked", "highestUnlockedDrill", "highestUnlockedDifficulty"};
		for(int i = 0; i < names.length; i++)
		{
			System.out.println("@ " + label + "." + names[i] + "=" + text(GameDriver.field(names[i])));
		}
	}

	static String text(Object value)
	{
		// null and non-arrays go through String.valueOf. Arrays, primitive ones too, print as
		// "[true, false]" for a boolean[] of true and false.
		if(value == null || !value.getClass().isArray())
		{
			return String.valueOf(value);
		}
		StringBuilder s = new StringBuilder("[");
		for(int i = 0; i < Array.getLength(value); i++)
		{
			s.append(i > 0 ? ", " : "").append(text(Array.get(value, i)));
		}
		return s.append(']').toString();
	}
}
