import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The tutorial offered at the first match of a new career: its four lessons (serve, receive, spike, block),
 * each waiting for the player's keys, then the real match.
 */
public class TutorialTest
{
	@Test
	public void theLessonsWaitForTheKeysAndTheMatchFollows()
	{
		// Data is reset so the new career is a first one and the tutorial is offered.
		GameDriver.resetData();
		GameDriver.newCareer();
		GameDriver.waitFor("the tutorial's question", () -> GameCanvas.gameMode == 3 && GameCanvas.tutorialStep == 0);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the lesson list", 1, GameCanvas.tutorialStep);
		for(int lesson = 0; lesson < 4; lesson++)
		{
			assertEquals("the next lesson is chosen", lesson, GameCanvas.cursorIndex);
			GameDriver.press(GameDriver.FIRE);
			// After the list (step 1) each lesson takes two steps: lesson 3's page is 8 and its
			// practice 9.
			assertEquals("the lesson's page", 2 + 2 * lesson, GameCanvas.tutorialStep);
			GameDriver.press(GameDriver.FIRE);
			assertEquals("the practice", 3 + 2 * lesson, GameCanvas.tutorialStep);
			if(lesson == 0)
			{
				// Without a key the serve is not hit.
				GameDriver.frames(40);
				// Without a key, serveStage stays at 2 and no result comes.
				assertEquals(2, GameCanvas.serveStage);
				assertEquals(0, GameCanvas.lessonResult);
			}
			else if(lesson == 1)
			{
				// Without a key the serve is not received: a failure, and the scene comes again.
				GameDriver.waitFor("the failed try", () -> GameCanvas.lessonResult == 2);
				GameDriver.waitFor("the new try", () -> GameCanvas.lessonResult == 0);
			}
			practice();
			assertTrue("lesson " + lesson + " done", ((boolean[]) GameDriver.field("lessonsCompleted"))[lesson]);
			// Closes the "lesson done" box; the list's cursor then stands on the next lesson.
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
		// Only a real match is left; the tutorial (mode 3) is not.
		if(GameCanvas.screenState == 11 && GameCanvas.gameMode != 3)
		{
			MatchTest.leaveMatch();
		}
	}

	/** Plays the practice with the keys until it is done ("lesson done" box). */
	static void practice()
	{
		// Each practice gets 90 s of wall time.
		long end = System.currentTimeMillis() + 90000;
		while(GameCanvas.tutorialPopup == 0)
		{
			assertTrue("the lesson is done in time", System.currentTimeMillis() < end);
			MatchTest.Pilot.step(true);
		}
		// Lets go of any keys the pilot still holds.
		MatchTest.Pilot.release();
		assertEquals(1, GameCanvas.lessonResult);
	}
}
