import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The quick match, played from the main menu with the keys against the AI (the tutorial that the first match of
 * a new game offers is declined): the serve stages, rallies, points, sets (shortened with the set-point cheat), the
 * result, "play again" and the way back to the main menu. Then the rules the match rests on: a second touch in a
 * row, a fourth touch on one side, a serve out.
 */
public class MatchTest
{
	@Test
	public void quickMatchIsPlayedToItsResultThenAgainThenLeft()
	{
		startQuickMatch();
		// The player serves and plays rallies with the keys until points are counted.
		int humanTouches = 0;
		// Starts at -1 so actor 0's first touch counts; after that each new hitCounter value
		// counts once, however many frames the ball keeps actor 0 as its last toucher.
		int lastTouchSerial = -1;
		// The loop also ends after 150 s; the two asserts below then report which condition was
		// not met.
		long end = System.currentTimeMillis() + 150000;
		while((points(0) + points(1) < 2 || humanTouches == 0) && System.currentTimeMillis() < end)
		{
			Pilot.step();
			if(GameCanvas.ball.lastToucher == 0 && GameCanvas.actors[0].hitCounter != lastTouchSerial)
			{
				lastTouchSerial = GameCanvas.actors[0].hitCounter;
				int code = GameCanvas.lastHitCode;
				// Touches with hit code 5 or 7 are not counted as played in a rally.
				if(code != 5 && code != 7)
				{
					humanTouches++;
				}
			}
		}
		// Lets go of any held direction so it does not carry into the cheat phase.
		Pilot.release();
		assertTrue("the player played the ball in a rally", humanTouches > 0);
		assertTrue("points were counted: " + points(0) + ":" + points(1), points(0) + points(1) >= 2);

		// Two set points for side 0 end the match with its win.
		winSet();
		// The new set starts in phase 0, and only then is the score checked at 0:0.
		waitForPhase(0);
		assertEquals(1, sets(0));
		assertEquals("a new set starts at 0:0", 0, points(0) + points(1));
		winSet();
		waitForPhase(6);
		assertEquals(2, sets(0));

		// "Play again": a new match from 0:0.
		GameDriver.press(GameDriver.FIRE);
		// Both conditions are needed: the set count is back to 0 and the result screen has gone.
		GameDriver.waitFor("a new match", () -> sets(0) == 0 && GameCanvas.screenPhase != 6);
		waitForPhase(0);
		// The loss cheat, then the way back to the main menu.
		GameDriver.type("#948323");
		waitForPhase(6);
		assertEquals(2, sets(1));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	@Test
	public void aSecondTouchInARowLosesThePoint()
	{
		startQuickMatch();
		int before = points(1);
		// The ball comes over onto actor 0, which passes it; the ball is sent straight back up over it, and it
		// plays it again.
		ballOnPlayer(2, 0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the first touch", () -> GameCanvas.ball.lastToucher == 0 && GameCanvas.touchCount == 1);
		// Sent straight up, the ball comes back down onto actor 0 with no one else in its path.
		GameCanvas.ball.setVelocity(0, 800, 0);
		// The second fire waits for the descent, so it is a touch on the returning ball.
		GameDriver.waitFor("the ball coming down", () -> GameCanvas.ball.velocityY < 0);
		GameDriver.press(GameDriver.FIRE);
		faultBy(0);
		// A point to either side ends the wait, so a point to side 0 is reported by the assert
		// rather than by a timeout.
		GameDriver.waitFor("the point", () -> points(1) > before || points(0) > 0);
		assertEquals(before + 1, points(1));
	}

	@Test
	public void aFourthTouchOnASideLosesThePoint()
	{
		startQuickMatch();
		int before = points(1);
		// Three touches made, the last by the partner: actor 0's touch is the fourth.
		ballOnPlayer(1, 3);
		GameDriver.press(GameDriver.FIRE);
		faultBy(0);
		GameDriver.waitFor("the point", () -> points(1) > before || points(0) > 0);
		assertEquals(before + 1, points(1));
	}

	@Test
	public void aServeOutOfTheCourtLosesThePoint()
	{
		startQuickMatch();
		int before = points(1);
		waitForServe();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the aim", () -> GameCanvas.serveStage == 3);
		// The aim goes far beyond the other baseline.
		GameDriver.canvas.keyPressed(GameDriver.RIGHT);
		// Pilot's own serves stop the aim at 16000; 30000 is held on purpose to carry the aim
		// beyond the baseline.
		GameDriver.waitFor("aim beyond the baseline", () -> GameCanvas.serveAimX >= 30000);
		GameDriver.canvas.keyReleased(GameDriver.RIGHT);
		// Two frames let the release register before fire locks the aim.
		GameDriver.frames(2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the power sweep", () -> GameCanvas.serveStage == 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the serve", () -> GameCanvas.screenPhase == 1);
		// The receivers leave the ball alone (the AI may misread a ball that goes out and play it).
		GameCanvas.actors[2].isFrozen = GameCanvas.actors[3].isFrozen = true;
		GameDriver.waitFor("the point", () -> points(1) > before || points(0) > 0);
		// Unfrozen before the asserts, so the next rally has all four players.
		GameCanvas.actors[2].isFrozen = GameCanvas.actors[3].isFrozen = false;
		assertEquals(before + 1, points(1));
		assertEquals("the other side serves", 1, GameCanvas.servingSide);
	}

	@Test
	public void aSpikePointIsReplayedStepByStepUntilFireEndsIt()
	{
		startQuickMatch();
		// Auto-replay is on: a point won by actor 0's spike is replayed on one roll in two.
		for(int tries = 0; tries < 12 && GameCanvas.screenPhase != 3; tries++)
		{
			int before = points(0);
			waitForServe();
			GameDriver.frames(20);
			// The rally phase is set before the ball is detached and placed, as in ballOnPlayer.
			GameCanvas.screenPhase = 1;
			GameCanvas.detachBall();
			GameCanvas.ball.setPosition(9000, 1500, 6976);
			GameCanvas.ball.setVelocity(0, -400, 0);
			GameCanvas.ball.lastToucher = 0;
			GameCanvas.lastHitCode = 4;
			GameCanvas.touchCount = 0;
			// Direction 1 for a ball last touched by side 0, the same rule ballOnPlayer derives
			// with last >> 1.
			GameCanvas.kickDirection = 1;
			GameDriver.waitFor("the replay or the next serve", () -> GameCanvas.screenPhase == 3
					|| points(0) > before && GameCanvas.screenPhase == 0);
		}
		assertEquals("the replay", 3, GameCanvas.screenPhase);
		// The replay's read index must move between the two reads while the replay plays.
		int step = ((Integer) GameDriver.field("replayReadIndex")).intValue();
		GameDriver.frames(10);
		assertTrue("the replay plays", step != ((Integer) GameDriver.field("replayReadIndex")).intValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(3);
		assertEquals("fire ends the replay", 0, GameCanvas.screenPhase);
		assertEquals("side 0 serves", 0, GameCanvas.servingSide);
	}

	/** Whatever a test left running, the next one starts from the main menu. */
	@After
	public void backToTheMainMenu()
	{
		Pilot.release();
		// Only a match (state 11) needs leaving; other tests end on the main menu themselves.
		if(GameCanvas.screenState == 11)
		{
			leaveMatch();
		}
	}

	/** Main menu, quick match, the first free player and partner, the first difficulty and beach. */
	static void startQuickMatch()
	{
		GameDriver.chooseMenu(1);
		GameDriver.waitForState(18);
		GameDriver.press(GameDriver.FIRE);
		// The two presses take the first free player and the first partner.
		GameDriver.press(GameDriver.FIRE);
		// The two opponents are rolled, then the difficulty is chosen.
		long end = System.currentTimeMillis() + 20000;
		// Fire every 10 frames until the opponents' roll is past; after 20 s the wait for state 44
		// reports the failure.
		while(GameCanvas.screenState == 18 && System.currentTimeMillis() < end)
		{
			GameDriver.frames(10);
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitForState(44);
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(11);
		// The first match of a new game offers the tutorial: no.
		GameDriver.waitFor("the match", () -> GameCanvas.gameMode == 0 || GameCanvas.tutorialStep == 0);
		if(GameCanvas.gameMode == 3)
		{
			GameDriver.refuseTutorial();
			GameDriver.waitFor("the match without the tutorial", () -> GameCanvas.gameMode == 0);
		}
		waitForPhase(0);
	}

	/** The pause menu's "main menu" entry, confirmed. */
	static void leaveMatch()
	{
		Pilot.release();
		// On the result screen the right soft key leads straight to the main menu; elsewhere the
		// pause menu is used.
		if(GameCanvas.screenPhase == 6)
		{
			GameDriver.press(GameDriver.SOFT_RIGHT);
			GameDriver.waitForState(8);
			return;
		}
		GameDriver.quitToMainMenu();
		GameDriver.waitForState(8);
	}

	static void waitForServe()
	{
		// moveTarget null: actor 0 has stopped walking to its serve spot.
		GameDriver.waitFor("side 0 to serve", () -> GameCanvas.screenPhase == 0 && GameCanvas.serveStage == 2
				&& GameCanvas.sideServers[GameCanvas.servingSide] == 0 && GameCanvas.actors[0].moveTarget == null);
	}

	/**
	 * Puts a rally in play where the ball falls onto actor 0, the last touch having been made by player last with
	 * the given number of touches on side 0.
	 */
	static void ballOnPlayer(int last, int touches)
	{
		waitForServe();
		GameDriver.frames(20);
		PlayerController p = GameCanvas.actors[0];
		GameCanvas.screenPhase = 1;
		GameCanvas.detachBall();
		// Dropped from height 9000 with a velocity of -1, the ball falls onto actor 0's own
		// position.
		GameCanvas.ball.setPosition(p.worldX, 9000, p.worldZ);
		GameCanvas.ball.setVelocity(0, -1, 0);
		GameCanvas.ball.lastToucher = last;
		GameCanvas.touchCount = touches;
		// Toucher 0 or 1 is side 0 and gives 1, toucher 2 or 3 gives 0: ballOnPlayer(2, 0) gives
		// 0, ballOnPlayer(1, 3) gives 1.
		GameCanvas.kickDirection = last >> 1 == 0 ? 1 : 0;
	}

	/** The rally ends on player p's touch, the ball still in the air: a fault, not a ball on the ground. */
	static void faultBy(int p)
	{
		// Altitude above 1000 at the rally's end tells a fault from a ball that landed.
		GameDriver.waitFor("the rally's end", () -> GameCanvas.ball.state == 2);
		assertEquals("the last touch", p, GameCanvas.ball.lastToucher);
		assertTrue("the ball is in the air", GameCanvas.ball.altitude > 1000);
	}

	/**
	 * The set-point cheat for side 0, then the point that wins the set; typed again if a serve of the other side
	 * took the ball away from it.
	 */
	static void winSet()
	{
		int won = sets(0);
		// Up to three tries, since a serve by the other side can take the set point away before it
		// is played.
		for(int tries = 0; tries < 3 && sets(0) == won; tries++)
		{
			waitForPhase(0);
			GameDriver.type("#44689");
			// The point, its banner and perhaps its replay.
			long end = System.currentTimeMillis() + 60000;
			// Waits while the point, its banner and any replay run; stops on the set, on phase 0
			// or after 60 s.
			while(sets(0) == won && GameCanvas.screenPhase != 0 && System.currentTimeMillis() < end)
			{
				GameDriver.frames(2);
			}
			GameDriver.frames(5);
		}
		assertEquals("the set", won + 1, sets(0));
	}

	static void waitForPhase(int phase)
	{
		long end = System.currentTimeMillis() + 60000;
		while(GameCanvas.screenPhase != phase && System.currentTimeMillis() < end)
		{
			GameDriver.frames(2);
		}
		assertEquals("match phase", phase, GameCanvas.screenPhase);
	}

	static int points(int side)
	{
		return field("teamPoints")[side];
	}

	static int sets(int side)
	{
		return field("setsWon")[side];
	}

	static int[] field(String name)
	{
		int[] value = (int[]) GameDriver.field(name);
		// An unset array reads as 0:0.
		return value != null ? value : new int[2];
	}

	/**
	 * Plays actor 0 the way a player would: serves through the serve stages, runs under the balls that come to it
	 * and presses fire when the hint window opens.
	 */
	static final class Pilot
	{
		/**
		 * heldX and heldZ hold the direction now pressed (-1, 0 or 1); firedFor starts at -1,
		 * which no serial equals.
		 */
		static int heldX, heldZ, firedFor = -1;

		static void step()
		{
			step(false);
		}

		/** One frame of play; everyBall: actor 0 plays every ball of its side (the tutorial). */
		static void step(boolean everyBall)
		{
			GameDriver.frames(1);
			PlayerController p = GameCanvas.actors[0];
			ActorSprite ball = GameCanvas.ball;
			if(GameCanvas.screenPhase == 0 && GameCanvas.sideServers[GameCanvas.servingSide] == 0)
			{
				serve();
				return;
			}
			if(GameCanvas.screenPhase != 1 || ball.state != 0)
			{
				steer(0, 0);
				return;
			}
			int last = ball.lastToucher;
			// The ball is side 0's when its path point 3 has a negative x.
			boolean ours = ball.pathPoints[3][0] < 0;
			// Never right after its own touch; after the partner's touch it always plays;
			// otherwise the nearer to path point 1, a tie going to actor 0.
			boolean mine = ours && last != 0
					&& (everyBall || last == 1 || nearer(p, GameCanvas.actors[1], ball.pathPoints[1]));
			if(!mine)
			{
				steer(0, 0);
				return;
			}
			if(p.airborne)
			{
				// The spike goes to a deep corner.
				steer(1, p.worldZ < 6976 ? 1 : -1);
				return;
			}
			// Under the spike point for the third touch, the set point for the second, the pass point for the first.
			int[] target = GameCanvas.touchCount >= 2 ? ball.pathPoints[0]
					: GameCanvas.touchCount == 1 ? ball.pathPoints[3] : ball.pathPoints[1];
			int dx = target[0] - p.worldX, dz = target[1] - p.worldZ;
			// A 400 dead zone stops the player near the target instead of stepping back and forth.
			steer(Math.abs(dx) > 400 ? (dx > 0 ? 1 : -1) : 0, Math.abs(dz) > 400 ? (dz > 0 ? 1 : -1) : 0);
			// One serial per touch: hitCounter 3 and touchCount 1 give 301, so fire goes once per
			// touch while touchCount stays under 100.
			int serial = p.hitCounter * 100 + GameCanvas.touchCount;
			// Fire only in the countdown window 8 to 18 and while actor 0 has no action running.
			if(ball.receptionCountdown > 7 && ball.receptionCountdown < 19 && firedFor != serial && p.currentAction == -1)
			{
				firedFor = serial;
				GameDriver.canvas.keyPressed(GameDriver.FIRE);
				GameDriver.canvas.keyReleased(GameDriver.FIRE);
			}
		}

		static boolean nearer(PlayerController a, PlayerController b, int[] at)
		{
			// Squares are taken in long: a difference of 50000 squared is 2.5 billion, past the
			// int range.
			long da = (long) (a.worldX - at[0]) * (a.worldX - at[0]) + (long) (a.worldZ - at[1]) * (a.worldZ - at[1]);
			long db = (long) (b.worldX - at[0]) * (b.worldX - at[0]) + (long) (b.worldZ - at[1]) * (b.worldZ - at[1]);
			return da <= db;
		}

		/**
		 * Fire through the stages: the aim moved to a deep corner of the other court, the power near the top of the
		 * sweep, the hit at the perfect moment.
		 */
		static void serve()
		{
			boolean fire = false;
			switch(GameCanvas.serveStage)
			{
				case 2:
					// A press every sixth frame, so a single press is not lost.
					fire = GameCanvas.frameCounter % 6 == 0;
					break;
				case 3:
					// The depth target switches every 200 frames between the far corner (z up to
					// 9600) and the near one (z down to 4200).
					boolean far = GameCanvas.frameCounter / 200 % 2 == 0;
					int x = GameCanvas.serveAimX < 16000 ? 1 : 0;
					int z = far ? (GameCanvas.serveAimZ < 9600 ? 1 : 0) : (GameCanvas.serveAimZ > 4200 ? -1 : 0);
					steer(x, z);
					// Fire only once both aim coordinates have reached their targets.
					fire = x == 0 && z == 0;
					break;
				case 4:
					fire = GameCanvas.servePowerLevel >= 8;
					break;
				case 6:
					fire = GameCanvas.serveTiming == 6;
					break;
				default:
					break;
			}
			if(fire)
			{
				// The direction is released first, so no key is held into the next stage.
				steer(0, 0);
				GameDriver.canvas.keyPressed(GameDriver.FIRE);
				GameDriver.canvas.keyReleased(GameDriver.FIRE);
				GameDriver.frames(1);
			}
		}

		static void steer(int x, int z)
		{
			// Left and down are the negative directions, right and up the positive ones.
			hold(heldX, x, GameDriver.LEFT, GameDriver.RIGHT);
			hold(heldZ, z, GameDriver.DOWN, GameDriver.UP);
			heldX = x;
			heldZ = z;
		}

		static void hold(int was, int now, int negative, int positive)
		{
			// An unchanged direction sends no key event, so a held key is not pressed again every
			// frame.
			if(was == now)
			{
				return;
			}
			if(was != 0)
			{
				GameDriver.canvas.keyReleased(was < 0 ? negative : positive);
			}
			if(now != 0)
			{
				GameDriver.canvas.keyPressed(now < 0 ? negative : positive);
			}
		}

		static void release()
		{
			steer(0, 0);
		}
	}
}
