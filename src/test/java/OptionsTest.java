import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Options, help, pause and cheat codes, driven with the keys from the main menu; then rules the jobs
 * do not reach: the save record's layout and round trip, how cheat digits are matched, the options' cursor and
 * "reset data? no". The tests share one game (one JVM for the class) and each ends on the main menu.
 */
public class OptionsTest
{
	@Test
	public void optionsToggleAndAreKeptAndThePauseMenuShowsTheSame() throws Exception
	{
		openOptions();
		// The values are flipped twice below, so the test ends with the options it began with.
		boolean sound = bool("soundEnabled"), vibration = bool("vibrationEnabled"), replay = bool("autoReplayEnabled");
		// Fire, right and left each toggle the row under the cursor.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(!sound, bool("soundEnabled"));
		assertEquals(!vibration, bool("vibrationEnabled"));
		assertEquals(!replay, bool("autoReplayEnabled"));
		// Each toggle saves: sound and vibration are bytes 0 and 1 of the record.
		byte[] record = readRecord();
		// After the toggle the byte is 1 when the option is on and 0 when off.
		assertEquals(sound ? 0 : 1, record[0]);
		assertEquals(vibration ? 0 : 1, record[1]);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
		openOptions();
		assertEquals(!sound, bool("soundEnabled"));
		assertEquals(!vibration, bool("vibrationEnabled"));
		assertEquals(!replay, bool("autoReplayEnabled"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);

		// The pause menu's rows 1 to 3 are the same three options.
		startDrill();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(45);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(sound, bool("soundEnabled"));
		assertEquals(vibration, bool("vibrationEnabled"));
		assertEquals(replay, bool("autoReplayEnabled"));
		quitDrill();
		openOptions();
		assertEquals(sound, bool("soundEnabled"));
		assertEquals(vibration, bool("vibrationEnabled"));
		assertEquals(replay, bool("autoReplayEnabled"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);

		// The rhythm drill (1) needs sound: with sound off (refused at the start) it asks, and yes turns it on.
		assertFalse(sound);
		GameDriver.chooseDrill(1, 0);
		GameDriver.waitForState(48);
		// Up moves from "no" to "yes".
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(14);
		assertTrue(bool("soundEnabled"));
		GameDriver.waitFor("the drill's intro", () -> integer("drillPhase") == 0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the drill running", () -> integer("drillPhase") == 2);
		// "Resume" brings back what played when the pause began: the dance's music, and in a match no loop.
		GameDriver.waitFor("the dance's music", () -> integer("currentTrack") == 0);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(45);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the dance's music again", 0, integer("currentTrack"));
		quitDrill();
		MatchTest.startQuickMatch();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(45);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(11, GameCanvas.screenState);
		// After resume in a match no music loop is set.
		assertNull("no loop in a match", GameDriver.field("loopingMusic"));
		MatchTest.leaveMatch();
	}

	@Test
	public void helpHasFivePagesFromOptionsAndFromThePauseMenu()
	{
		openOptions();
		for(int i = 0; i < 3; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals("help is open", 39, integer("pendingAction"));
		assertEquals(0, integer("cursorIndex"));
		for(int page = 1; page <= 5; page++)
		{
			GameDriver.press(GameDriver.RIGHT);
			// Five steps right wrap back to page 0.
			assertEquals("page after " + page + " steps right", page % 5, integer("cursorIndex"));
		}
		GameDriver.press(GameDriver.LEFT);
		assertEquals("left from the first page is the fifth", 4, integer("cursorIndex"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(28, GameCanvas.screenState);
		assertEquals(0, integer("pendingAction"));
		assertEquals("back on the help row", 3, integer("cursorIndex"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);

		startDrill();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(45);
		for(int i = 0; i < 4; i++)
		{
			// Row 4 of the pause menu is help, one row lower than in the options.
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(39, integer("pendingAction"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, integer("cursorIndex"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(45, GameCanvas.screenState);
		assertEquals(0, integer("pendingAction"));
		assertEquals("back on the help row", 4, integer("cursorIndex"));
		assertEquals("the pause still returns to the drill", 14, integer("pausedScreen"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(14, GameCanvas.screenState);
		quitDrill();
	}

	@Test
	public void cheatCodesOnTheMainMenu()
	{
		GameDriver.toMainMenu();
		int money = integer("playerMoney");
		// This code adds 1000, the next 10000: 1000 + 10000 is the 11000 checked below.
		GameDriver.type("#97642");
		assertEquals(money + 1000, integer("playerMoney"));
		GameDriver.type("#12489");
		assertEquals(money + 11000, integer("playerMoney"));
		GameDriver.type("#86421");
		assertEquals("all album photos", 35, integer("albumPhotoCount"));
		assertEquals(3, integer("highestUnlockedDrill"));
		assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true}, (boolean[]) GameDriver.field("characterUnlocked"));
		assertArrayEquals(new boolean[] {true, true, true, true, true}, (boolean[]) GameDriver.field("beachUnlocked"));
		assertFalse(((String) GameDriver.field("playerName")).length() == 0);
		boolean demo = bool("demoMode");
		// The demo code toggles, so typing it twice restores the mode.
		GameDriver.type("#13499");
		assertEquals(!demo, bool("demoMode"));
		GameDriver.type("#13499");
		assertEquals(demo, bool("demoMode"));
		assertEquals(8, GameCanvas.screenState);
	}

	@Test
	public void systemPauseInADrillOpensThePauseMenuAndResumeGoesBack()
	{
		// Not on the drill's intro page: the game simply waits there.
		GameDriver.chooseDrill(0, 0);
		GameDriver.waitForState(14);
		GameDriver.waitFor("the drill's intro", () -> integer("drillPhase") == 0);
		systemPause();
		GameDriver.frames(3);
		assertEquals(14, GameCanvas.screenState);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the drill running", () -> integer("drillPhase") == 2);

		systemPause();
		GameDriver.waitForState(45);
		assertEquals(14, integer("pausedScreen"));
		assertEquals("the cursor is on resume", 0, integer("cursorIndex"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameCanvas.screenState);
		assertEquals("the drill goes on", 2, integer("drillPhase"));
		quitDrill();
	}

	@Test
	public void systemPauseInACareerMatchAndInTheHubOpensThePauseMenuAndResumeGoesBack()
	{
		// Not in the tutorial (its offer included).
		toTutorialOffer();
		systemPause();
		GameDriver.frames(3);
		assertEquals(11, GameCanvas.screenState);
		// "No" to the tutorial: the match itself.
		GameDriver.refuseTutorial();
		GameDriver.waitFor("the first serve", () -> GameCanvas.gameMode == 1 && GameCanvas.screenPhase == 0);
		// pauseApp alone: the frame counter must not move until startApp.
		host().pauseApp();
		GameDriver.frames(3);
		int frame = GameCanvas.frameCounter;
		GameDriver.frames(20);
		assertEquals("the match holds still while paused", frame, GameCanvas.frameCounter);
		resume();
		GameDriver.waitForState(45);
		assertEquals(11, integer("pausedScreen"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(11, GameCanvas.screenState);
		GameDriver.waitFor("the match playing on", () -> GameCanvas.frameCounter != frame);

		// The match won with its code, "continue" leads to the hub.
		GameDriver.type("#24764");
		GameDriver.waitFor("the result", () -> GameCanvas.screenPhase == 6);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(22);
		systemPause();
		GameDriver.waitForState(45);
		assertEquals(22, integer("pausedScreen"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(22);

		// From the hub the pause menu has no "quit" row (5); "main menu" (6) and yes lead back.
		systemPause();
		GameDriver.waitForState(45);
		// Five presses down from row 0 land on row 6, since the hub has no row 5.
		for(int i = 0; i < 5; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(6, integer("cursorIndex"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(41, integer("pendingAction"));
		// Up moves to "yes" before confirming.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(8);
	}

	// Rules the jobs above do not reach.

	@Test
	public void theSaveRecordRoundTripsThroughTheRecordStore() throws Exception
	{
		GameDriver.toMainMenu();
		int money = integer("playerMoney");
		String name = (String) GameDriver.field("playerName");
		// Copies of every field changed here, written back in the finally block.
		int[] timers = ((int[]) GameDriver.field("highestUnlockedDifficulty")).clone();
		boolean flag = ((boolean[]) GameDriver.field("rewardedDrillDifficulties"))[9];
		int[] row = ((int[][]) GameDriver.field("albumPhotos"))[34].clone();
		try
		{
			// A sum with high bits in every byte, a name of the full 10 letters, the drill levels kept out of order.
			set("playerMoney", Integer.valueOf(0x0180ff7f));
			set("playerName", "ABCDEFGHIJ");
			set("highestUnlockedDifficulty", new int[] {0, 1, 2, -1});
			((boolean[]) GameDriver.field("rewardedDrillDifficulties"))[9] = !flag;
			int[] photo = {1, 2, 3, 4, 5, 6, 7, 35, 4, 1};
			((int[][]) GameDriver.field("albumPhotos"))[34] = photo.clone();
			call("syncRecordStore", true);

			byte[] record = readRecord();
			// 433 bytes: the name at 7 to 16, money at 27 to 30, the four drill levels at 56 to
			// 59.
			assertEquals(433, record.length);
			assertArrayEquals(new byte[] {0x01, (byte) 0x80, (byte) 0xff, 0x7f}, new byte[] {record[27], record[28], record[29], record[30]});
			assertEquals("ABCDEFGHIJ", new String(record, 7, 10, "ISO-8859-1"));
			// The levels are not stored in index order: element 3 first, then elements 0, 2 and 1.
			assertArrayEquals("hitTimers 3, 0, 2, 1", new byte[] {-1, 0, 2, 1}, new byte[] {record[56], record[57], record[58], record[59]});

			set("playerMoney", Integer.valueOf(0));
			set("playerName", "");
			set("highestUnlockedDifficulty", new int[4]);
			((boolean[]) GameDriver.field("rewardedDrillDifficulties"))[9] = flag;
			((int[][]) GameDriver.field("albumPhotos"))[34] = new int[10];
			// The fields were cleared first, so the values checked below can only come from the
			// record.
			call("syncRecordStore", false);
			assertEquals(0x0180ff7f, integer("playerMoney"));
			assertEquals("ABCDEFGHIJ", GameDriver.field("playerName"));
			assertArrayEquals(new int[] {0, 1, 2, -1}, (int[]) GameDriver.field("highestUnlockedDifficulty"));
			assertEquals(!flag, ((boolean[]) GameDriver.field("rewardedDrillDifficulties"))[9]);
			assertArrayEquals(photo, ((int[][]) GameDriver.field("albumPhotos"))[34]);

			// A short name is padded with spaces in the record and comes back trimmed; an empty photo slot
			// (-1 first) is not counted.
			set("playerName", "ANN");
			((int[][]) GameDriver.field("albumPhotos"))[34][0] = -1;
			call("syncRecordStore", true);
			// "ANN" is padded with seven spaces to the full 10.
			assertEquals("ANN       ", new String(readRecord(), 7, 10, "ISO-8859-1"));
			int size = integer("albumPhotoCount");
			call("syncRecordStore", false);
			assertEquals("ANN", GameDriver.field("playerName"));
			// Slot 34 now starts with -1, so the count drops by one.
			assertEquals(size - 1, integer("albumPhotoCount"));
		}
		finally
		{
			set("playerMoney", Integer.valueOf(money));
			set("playerName", name);
			set("highestUnlockedDifficulty", timers);
			((boolean[]) GameDriver.field("rewardedDrillDifficulties"))[9] = flag;
			((int[][]) GameDriver.field("albumPhotos"))[34] = row;
			// Writes the saved values back and reads them again, so memory and record agree for
			// the next test.
			call("syncRecordStore", true);
			call("syncRecordStore", false);
		}
	}

	@Test
	public void aCheatIsOnlyItsDigitsAfterHashAndMatchCodesNeedAMatch()
	{
		GameDriver.toMainMenu();
		int money = integer("playerMoney");
		// Digits typed before, with no '#', spoil the code.
		GameDriver.type("197642");
		assertEquals(money, integer("playerMoney"));
		GameDriver.type("#97642");
		assertEquals(money + 1000, integer("playerMoney"));
		// Key 0 is no digit of the codes: it leaves the typed digits as they were.
		GameDriver.type("#9764020");
		assertEquals(money + 2000, integer("playerMoney"));
		// The match codes do nothing outside a match.
		int[] sets = ((int[]) GameDriver.field("setsWon")).clone();
		GameDriver.type("#24764");
		GameDriver.type("#948323");
		assertArrayEquals(sets, (int[]) GameDriver.field("setsWon"));
		assertEquals(8, GameCanvas.screenState);
	}

	@Test
	public void optionsCursorWrapsAndResetDataNoKeepsTheProgress()
	{
		GameDriver.toMainMenu();
		GameDriver.type("#97642");
		int money = integer("playerMoney");
		assertNotEquals(0, money);
		openOptions();
		GameDriver.press(GameDriver.UP);
		// Up from row 0 wraps to row 4.
		assertEquals("up from the first row is reset data", 4, integer("cursorIndex"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, integer("cursorIndex"));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(40, integer("pendingAction"));
		// The cursor starts on 1 ("no"), so fire answers no.
		assertEquals("the question starts on no", 1, integer("optionIndex"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, integer("pendingAction"));
		assertEquals(money, integer("playerMoney"));
		assertFalse("no reset notice", bool("resetNoticeShown"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	/** Main menu -> Options. */
	static void openOptions()
	{
		GameDriver.chooseMenu(9);
		GameDriver.waitForState(28);
	}

	/** The first drill, started and running. */
	static void startDrill()
	{
		GameDriver.chooseDrill(0, 0);
		GameDriver.waitForState(14);
		GameDriver.waitFor("the drill's intro", () -> integer("drillPhase") == 0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the drill running", () -> integer("drillPhase") == 2);
	}

	/** Pause menu (opened if need be), "quit drill", yes: the drill list, then back to the main menu. */
	static void quitDrill()
	{
		if(GameCanvas.screenState != 45)
		{
			GameDriver.press(GameDriver.SOFT_LEFT);
			GameDriver.waitForState(45);
		}
		while(integer("cursorIndex") != 5)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(47, integer("pendingAction"));
		// Up moves to "yes".
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(13);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	/** Main menu, a new career (first difficulty, names "A", default skills, first partner): the first match, which
	 *  opens on the tutorial's offer. */
	static void toTutorialOffer()
	{
		GameDriver.newCareer();
		GameDriver.waitFor("the tutorial offer", () -> GameCanvas.gameMode == 3 && GameCanvas.tutorialStep == 0);
	}

	static byte[] readRecord() throws Exception
	{
		// false: the store is not created here; the save data is record 1.
		RecordStore store = RecordStore.openRecordStore("PBV", false);
		try
		{
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	static int integer(String name)
	{
		return ((Integer) GameDriver.field(name)).intValue();
	}

	static boolean bool(String name)
	{
		return ((Boolean) GameDriver.field(name)).booleanValue();
	}

	static void set(String name, Object value)
	{
		try
		{
			// The fields are static, hence the null target.
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void call(String method, boolean argument)
	{
		try
		{
			// true writes the fields to the record store, false reads them back.
			Method m = GameCanvas.class.getDeclaredMethod(method, boolean.class);
			m.setAccessible(true);
			m.invoke(null, Boolean.valueOf(argument));
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The phone pauses the MIDlet (a call, say) and resumes it, through the host's calls that the emulator's window makes
	 * when it is minimised and restored.
	 */
	static void systemPause()
	{
		host().pauseApp();
		// Three frames while paused, before the resume.
		GameDriver.frames(3);
		resume();
	}

	static MIDletAccess host()
	{
		return MIDletBridge.getMIDletAccess(GloftBVB.midlet);
	}

	static void resume()
	{
		try
		{
			host().startApp();
		}
		catch(MIDletStateChangeException e)
		{
			throw new RuntimeException(e);
		}
	}
}
