import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * J6, the tutorial offered at the first match of a new career: its four lessons (serve, receive, spike, block),
 * each waiting for the player's keys, then the real match.
 */
public class TutorialTest
{
	@Test
	public void theLessonsWaitForTheKeysAndTheMatchFollows()
	{
		resetData();
		newCareer();
		GameDriver.waitFor("the tutorial's question", () -> GameCanvas.gameMode == 3 && GameCanvas.pageCursor == 0);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the lesson list", 1, GameCanvas.pageCursor);
		for(int lesson = 0; lesson < 4; lesson++)
		{
			assertEquals("the next lesson is chosen", lesson, GameCanvas.cursorIndex);
			GameDriver.press(GameDriver.FIRE);
			assertEquals("the lesson's page", 2 + 2 * lesson, GameCanvas.pageCursor);
			GameDriver.press(GameDriver.FIRE);
			assertEquals("the practice", 3 + 2 * lesson, GameCanvas.pageCursor);
			if(lesson == 0)
			{
				// Without a key the serve is not hit.
				GameDriver.frames(40);
				assertEquals(2, GameCanvas.coinCount);
				assertEquals(0, GameCanvas.remainingTime);
			}
			else if(lesson == 1)
			{
				// Without a key the serve is not received: a failure, and the scene comes again.
				GameDriver.waitFor("the failed try", () -> GameCanvas.remainingTime == 2);
				GameDriver.waitFor("the new try", () -> GameCanvas.remainingTime == 0);
			}
			practice();
			assertTrue("lesson " + lesson + " done", ((boolean[]) GameDriver.field("activeFlags"))[lesson]);
			GameDriver.press(GameDriver.FIRE);
		}
		// After the last lesson the box offers the match: yes.
		GameDriver.waitFor("the real match", () -> GameCanvas.gameMode == 1 && GameCanvas.screenState == 11);
		MatchTest.waitForPhase(0);
		assertEquals(0, MatchTest.points(0) + MatchTest.points(1));
	}

	@After
	public void backToTheMainMenu()
	{
		MatchTest.Pilot.release();
		if(GameCanvas.screenState == 11 && GameCanvas.gameMode != 3)
		{
			MatchTest.leaveMatch();
		}
	}

	/** Plays the practice with the keys until it is done ("lesson done" box). */
	static void practice()
	{
		long end = System.currentTimeMillis() + 90000;
		while(GameCanvas.spriteMax2 == 0)
		{
			assertTrue("the lesson is done in time", System.currentTimeMillis() < end);
			MatchTest.Pilot.step(true);
		}
		MatchTest.Pilot.release();
		assertEquals(1, GameCanvas.remainingTime);
	}

	/** Options, reset data, yes: a new game. */
	static void resetData()
	{
		GameDriver.chooseMenu(9);
		GameDriver.waitForState(28);
		for(int i = 0; i < 4; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("no career", 0, GameCanvas.pageCursor);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	/** Career, difficulty, story, a player named with the keys, default stats, the coach, the partner. */
	static void newCareer()
	{
		GameDriver.chooseMenu(2);
		GameDriver.waitForState(15);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(16);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(17);
		GameDriver.press('2');
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press('3');
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		// Stats: the default share of the points.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		// The coach, then the partner.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(11);
	}
}
