import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The four training drills from the main menu: Training, the drill, its difficulty, the intro, the countdown,
 * the drill played with the keys until it is won (and one lost), the result and the way back to the drill list.
 */
public class DrillTest
{
	@Test
	public void theSprintIsWonByRunningAndJumping()
	{
		start(0, 0);
		// Actor 0 is the player.
		PlayerController runner = GameCanvas.actors[0];
		int jumps = 0;
		while(playing())
		{
			if(GameCanvas.sprintPrompt == 2 && !runner.airborne)
			{
				// "Jump": a hurdle is close ahead.
				tap(GameDriver.FIRE);
				jumps++;
			}
			else
			{
				// The legs: left and right in turn, as the hint asks.
				tap(GameCanvas.sprintPrompt == 1 ? GameDriver.RIGHT : GameDriver.LEFT);
			}
		}
		// At least one jump for each hurdle.
		assertTrue("hurdles jumped: " + jumps, jumps >= GameCanvas.playerHurdles.length);
		assertEquals("three heats won", 3, GameCanvas.playerHeatsWon);
		assertTrue(GameCanvas.opponentHeatsWon < 3);
		finish(true);
	}

	@Test
	public void theSprintIsLostStandingStill()
	{
		// At level 2 with no key pressed, the opponent takes all three heats.
		start(0, 2);
		while(playing())
		{
			GameDriver.frames(5);
		}
		assertEquals(3, GameCanvas.opponentHeatsWon);
		assertEquals(0, GameCanvas.playerHeatsWon);
		finish(false);
	}

	@Test
	public void theDanceIsWonByPressingEachStepOnItsBeat()
	{
		start(1, 0);
		int danced = 0;
		while(playing())
		{
			GameDriver.frames(1);
			int[] steps = GameCanvas.danceStepsByAge;
			// Steps are read at ages 11 to 13; a step's value is its digit key, e.g. 3 presses
			// '3'. One step is pressed per frame.
			for(int k = 11; k <= 13; k++)
			{
				if(steps[k] > 0)
				{
					tap('0' + steps[k]);
					danced++;
					break;
				}
			}
		}
		assertTrue("steps danced: " + danced, danced >= 6);
		assertEquals("no step missed", 0, GameCanvas.totalMisses);
		// The dance asks whether to dance a round: no.
		GameDriver.waitFor("the round question", () -> ((Integer) GameDriver.field("drillPhase")).intValue() == 6);
		assertTrue(GameCanvas.playerWon);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(13);
	}

	@Test
	public void thePowerGaugesAreWonByTimingTheKeys()
	{
		start(2, 0);
		while(playing())
		{
			GameDriver.frames(1);
			int gauge = ((Integer) GameDriver.field("playerGauge")).intValue();
			boolean ready = ((Boolean) GameDriver.field("playerGaugeReady")).booleanValue();
			// The keys are pressed only when the gauge is above 64.
			if(gauge > 64)
			{
				// Left scores when the gauge is ready, right makes it ready again.
				tap(ready ? GameDriver.LEFT : GameDriver.RIGHT);
			}
		}
		GameDriver.waitFor("the end of the drill", () -> ((Integer) GameDriver.field("drillPhase")).intValue() >= 4);
		finish(true);
	}

	@Test
	public void theBallsAreCaughtByRunningUnderThem()
	{
		start(3, 0);
		PlayerController catcher = GameCanvas.actors[0];
		while(playing())
		{
			GameDriver.frames(1);
			ActorSprite ball = nextBall(catcher);
			if(ball == null)
			{
				steer(0, 0);
				continue;
			}
			// Aims at pathPoints[4]; a gap of 600 or less on an axis releases that axis.
			int dx = ball.pathPoints[4][0] - catcher.worldX, dz = ball.pathPoints[4][1] - catcher.worldZ;
			steer(Math.abs(dx) > 600 ? dx : 0, Math.abs(dz) > 600 ? dz : 0);
			// FIRE is pressed once the ball is below altitude 5000.
			if(ball.altitude < 5000)
			{
				tap(GameDriver.FIRE);
			}
		}
		steer(0, 0);
		assertTrue("caught " + GameCanvas.hitCount, GameCanvas.hitCount >= 3);
		assertTrue("lives left", GameCanvas.catchLivesLeft > 0);
		finish(true);
	}

	/** Whatever a test left running, the next one starts from the main menu. */
	@After
	public void backToTheMainMenu()
	{
		// Arrows held by steer are released so none stays down into the next test.
		steer(0, 0);
		if(GameCanvas.screenState == 14)
		{
			OptionsTest.quitDrill();
		}
		else if(GameCanvas.screenState == 13)
		{
			GameDriver.press(GameDriver.SOFT_RIGHT);
			GameDriver.waitForState(8);
		}
	}

	/**
	 * Main menu (all drills unlocked with the cheat code), Training, drill stage at the difficulty, the intro, the
	 * countdown: the drill runs.
	 */
	static void start(int stage, int level)
	{
		GameDriver.chooseDrill(stage, level);
		assertEquals(level, GameCanvas.difficulty);
		if(stage == 1)
		{
			// The dance asks for the sound; without it the drill runs all the same.
			GameDriver.waitFor("the sound question", () -> GameCanvas.screenState == 48 || GameCanvas.screenState == 5);
			if(GameCanvas.screenState == 48)
			{
				GameDriver.press(GameDriver.FIRE);
			}
		}
		GameDriver.waitForState(14);
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the countdown's end", () -> ((Integer) GameDriver.field("drillPhase")).intValue() == 2);
		// Each drill must end within 120 seconds, which playing() checks.
		deadline = System.currentTimeMillis() + 120000;
	}

	static long deadline;

	static boolean playing()
	{
		assertTrue("the drill ends in time", System.currentTimeMillis() < deadline);
		int state = ((Integer) GameDriver.field("drillPhase")).intValue();
		// Phases 2 and 7 count as the drill being played.
		return GameCanvas.screenState == 14 && (state == 2 || state == 7);
	}

	/** The result banner, then back to the drill list. */
	static void finish(boolean won)
	{
		assertEquals("drill won", won, GameCanvas.playerWon);
		GameDriver.waitForState(13);
	}

	/** The falling ball of the pool that comes down first. */
	static ActorSprite nextBall(PlayerController catcher)
	{
		ActorSprite best = null;
		ActorSprite[] pool = GameCanvas.catchBalls;
		for(int i = 0; pool != null && i < pool.length; i++)
		{
			ActorSprite b = pool[i];
			// Only balls in state 0 with a holder; the lowest one comes down first.
			if(b != null && b.state == 0 && b.holder != -1 && (best == null || b.altitude < best.altitude))
			{
				best = b;
			}
		}
		return best;
	}

	/** A key pressed and released within one frame. */
	static void tap(int key)
	{
		// Unlike GameDriver.tap, this does not wait for the frame to read the key, so the loops
		// can act every frame.
		GameDriver.canvas.keyPressed(key);
		GameDriver.canvas.keyReleased(key);
		GameDriver.frames(1);
	}

	static int heldX, heldZ;

	/** Holds the arrows toward dx, dz (their signs; 0 releases). */
	static void steer(int dx, int dz)
	{
		int x = dx > 0 ? 1 : dx < 0 ? -1 : 0, z = dz > 0 ? 1 : dz < 0 ? -1 : 0;
		// Only a direction that changed is pressed or released; heldX and heldZ keep what is down
		// between calls.
		MatchTest.Pilot.hold(heldX, x, GameDriver.LEFT, GameDriver.RIGHT);
		MatchTest.Pilot.hold(heldZ, z, GameDriver.DOWN, GameDriver.UP);
		heldX = x;
		heldZ = z;
	}
}
