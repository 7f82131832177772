import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The match ball in a quick match: the game is driven from the main menu to the serve of a rally,
 * the players are frozen (so only the ball plays), and the serving side's serve is made as the
 * server would make it: the ball leaves the hand and is launched with the ball's own aiming calls.
 * The point decision is read from GameCanvas's match state.
 */
public class BallTest
{
	/** The served ball crosses the net, lands in the other court where it was predicted, and scores. */
	@Test
	public void servedBallLandsWherePredictedInTheOtherCourt() throws Exception
	{
		int side = toServe();
		int dir = side == 0 ? 1 : -1;
		ActorSprite ball = serve(side, dir * 12000, 0, 6976, 20, false);
		int predictedX = ball.pathPoints[4][0];
		int predictedZ = ball.pathPoints[4][1];
		// The prediction must be past the net in the direction of play (side 0 plays toward +x)
		// and inside COURT_X.
		assertTrue("predicted in the other court", predictedX * dir > 0 && Math.abs(predictedX) < ActorSprite.COURT_X);
		Flight flight = watch(ball);
		assertTrue("crossed the net", flight.crossed);
		assertTrue("over the net, apex " + flight.apex, flight.apex > ActorSprite.NET_TOP);
		assertEquals("landing x", predictedX, flight.landX);
		assertEquals("landing z", predictedZ, flight.landZ);
		assertPoint(side);
	}

	/** A serve into the net drops back on the server's side: the receivers score. */
	@Test
	public void serveIntoTheNetGivesThePointToTheReceivers() throws Exception
	{
		int side = toServe();
		int dir = side == 0 ? 1 : -1;
		ActorSprite ball = serve(side, 0, 2500, 6976, 14, true);
		Flight flight = watch(ball);
		assertTrue("never crossed", !flight.crossed);
		assertTrue("landed on the server's side", flight.landX * dir < 0);
		assertPoint(1 - side);
	}

	/** Back to the main menu through the pause menu ("main menu", yes), for the tests that follow. */
	@AfterClass
	public static void leaveMatch()
	{
		if(GameCanvas.screenState != 11)
		{
			return;
		}
		// Released so that later tests find the players moving.
		freezePlayers(false);
		GameDriver.quitToMainMenu();
		waitLong("the main menu", () -> GameCanvas.screenState == 8);
	}

	/**
	 * Main menu -> quick match -> player, partner, difficulty, beach -> match. Returns the serving
	 * side once a player holds the ball for the serve, with all four players frozen.
	 */
	private static int toServe()
	{
		if(GameCanvas.screenState != 11)
		{
			// From another screen left by an earlier test back to the menu, then its quick match entry.
			for(int i = 0; i < 8 && GameDriver.canvas != null && GameCanvas.screenState > 5
					&& GameCanvas.screenState != 8; i++)
			{
				GameDriver.press(GameDriver.SOFT_RIGHT);
				GameDriver.frames(10);
			}
			GameDriver.chooseMenu(1);
			GameDriver.waitForState(18);
			for(int i = 0; i < 40 && GameCanvas.screenState != 11; i++)
			{
				GameDriver.press(GameDriver.FIRE);
			}
			GameDriver.waitForState(11);
		}
		// The tutorial offered before a first match (or left running) is declined for a real match.
		for(int i = 0; i < 4 && GameCanvas.screenState == 11 && GameCanvas.gameMode == 3; i++)
		{
			if(GameCanvas.tutorialStep == 0)
			{
				if(GameCanvas.cursorIndex == 0)
				{
					GameDriver.press(GameDriver.DOWN);
				}
				GameDriver.press(GameDriver.FIRE);
			}
			else
			{
				GameDriver.press(GameDriver.SOFT_RIGHT);
			}
			GameDriver.frames(10);
		}
		for(int tries = 0; ; tries++)
		{
			// At most 40 rounds, so a match that never reaches a serve fails instead of looping.
			assertTrue("no serve phase", tries < 40);
			waitLong("a serve", () -> GameCanvas.gameMode != 3 && GameCanvas.screenPhase == 0
					&& GameCanvas.ball.holder != -1 || GameCanvas.screenPhase == 7);
			if(GameCanvas.screenPhase == 7)
			{
				// The teams are introduced first.
				GameDriver.press(GameDriver.FIRE);
				GameDriver.frames(5);
				continue;
			}
			// The serve state can change between the wait and the freeze, so it is checked again
			// after two frames; if it is gone, the players are released and the loop waits again.
			freezePlayers(true);
			GameDriver.frames(2);
			if(GameCanvas.screenPhase == 0 && GameCanvas.ball.holder != -1)
			{
				return GameCanvas.servingSide;
			}
			freezePlayers(false);
		}
	}

	private static void freezePlayers(boolean on)
	{
		for(int i = 0; i < 4; i++)
		{
			GameCanvas.actors[i].isFrozen = on;
		}
	}

	/**
	 * The serve of the side's server: the ball leaves the hand at the hitting point, the touch is
	 * recorded and the ball is launched toward (tx, ty, tz) with an apex h pixels up (or, when low, a
	 * flat flight of h frames), and the rally starts. The ball is held still while this is set up.
	 */
	private static ActorSprite serve(int side, int tx, int ty, int tz, int h, boolean low)
	{
		ActorSprite ball = GameCanvas.ball;
		int server = GameCanvas.sideServers[side];
		PlayerController p = GameCanvas.actors[server];
		int dir = side == 0 ? 1 : -1;
		// Frozen so no game tick moves the ball between leaving the hand and getting its launch
		// velocity; the one frame lets the freeze take effect.
		ball.isFrozen = true;
		GameDriver.frames(1);
		GameCanvas.detachBall();
		ball.setPosition(p.worldX + dir * 500, low ? 4000 : 8400, p.worldZ);
		ball.lastToucher = server;
		ball.touched = true;
		GameCanvas.recordTouch(0);
		GameCanvas.lastHitter = server;
		GameCanvas.lastHitCode = 7;
		int[] v = new int[3];
		// A low serve takes h as the flight time in frames; otherwise the time is derived from the
		// apex height h.
		ball.computeLaunchVelocity(v, tx, ty, tz, low ? h : ball.computeFlightTime(tx, tz, h));
		ball.setVelocity(v[0], v[1], v[2]);
		GameCanvas.serveStage = 7;
		GameCanvas.screenPhase = 1;
		ball.isFrozen = false;
		return ball;
	}

	static final class Flight
	{
		boolean crossed;
		int apex, landX, landZ;
	}

	/** Follows the ball frame by frame until the rally's point is decided (ball.state 2). */
	private static Flight watch(ActorSprite ball) throws InterruptedException
	{
		Flight flight = new Flight();
		// The side the ball starts on; a start exactly at x 0 counts as the positive side. Later
		// samples at x 0 are on the net line and never count as a crossing.
		int startSign = ball.worldX < 0 ? -1 : 1;
		// A wall-clock bound, so a point that is never decided fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 15000;
		int frame = -1;
		while(ball.state != 2)
		{
			assertTrue("the point was not decided", System.currentTimeMillis() < end);
			// Samples once per game frame; the 1 ms sleep only polls, so the apex and the crossing
			// are read at most once per tick.
			if(GameCanvas.frameCounter != frame)
			{
				frame = GameCanvas.frameCounter;
				flight.apex = Math.max(flight.apex, ball.altitude);
				if(ball.worldX != 0 && (ball.worldX < 0 ? -1 : 1) != startSign)
				{
					flight.crossed = true;
				}
			}
			Thread.sleep(1);
		}
		// The landing frame has decided the point; the next tick is a frame away.
		flight.landX = ball.worldX;
		flight.landZ = ball.worldZ;
		return flight;
	}

	/** The point went to the side: it serves next and the match moves on to show the point. */
	private static void assertPoint(int winner)
	{
		// The side that wins the point serves next.
		assertEquals("side that won the point", winner, GameCanvas.servingSide);
		assertEquals("next phase: the point call", 4, GameCanvas.pendingState);
		waitLong("the score banner", () -> GameCanvas.screenPhase == 2);
	}

	private static void waitLong(String what, GameDriver.Condition condition)
	{
		for(int i = 0; ; i++)
		{
			try
			{
				// Retries on timeout: a third failed wait rethrows, so the limit is three times
				// the driver's wait.
				GameDriver.waitFor(what, condition);
				return;
			}
			catch(AssertionError e)
			{
				if(i == 2)
				{
					throw e;
				}
			}
		}
	}
}
