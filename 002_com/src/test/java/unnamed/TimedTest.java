/*
 * Runs a timed two-player game from the Play menu and checks GameSession.timeLeft, in
 * milliseconds. It must fall while the game plays, hold still after hideNotify pauses it, and fall
 * again after the left soft key continues. Its end must show "Time Is Up!" and start B's turn with
 * a full clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TimedTest {

	@Test
	public void theTurnTimeCountsDownStandsStillWhilePausedAndItsEndForfeitsTheTurn() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM5); // Play
		assertTrue(Harness.waitState(16, 5000));
		Harness.key(Canvas.KEY_NUM8); // Timed
		Harness.key(Canvas.KEY_NUM5);
		Harness.keys(Canvas.KEY_NUM8, 2); // 2 Players
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(14, game.state);
		Harness.key(Canvas.KEY_NUM2); // the shortest time
		Harness.key(Canvas.KEY_NUM5);
		Harness.keys(BoardView.fireKey, 4);
		assertEquals(6, game.state);
		assertTrue(GameSession.turnLimitSeconds > 20);
		Thread.sleep(1000);
		long left = GameSession.timeLeft;
		// With a 30 s limit, for example, one second of play must leave less than 29 500.
		assertTrue(left < GameSession.turnLimitSeconds * 1000L - 500L);

		game.view.hideNotify();
		Thread.sleep(1000);
		// 200 ms of slack for timing while paused.
		assertTrue(Math.abs(left - GameSession.timeLeft) < 200L);
		Harness.key(Harness.LEFT_SOFT);
		Thread.sleep(500);
		assertTrue(GameSession.timeLeft < left - 300L);

		// The last seconds of A's turn run out: "Time Is Up!", and B's turn begins in full.
		GameSession.timeLeft = 1500L;
		// The game thread counts the last 1.5 s down, so the test only polls against a 5 s
		// deadline.
		long end = System.currentTimeMillis() + 5000L;
		while (!game.timeUpShown && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("Time Is Up!", GameSession.messageText);
		Harness.key(Canvas.KEY_NUM5);
		if (BlokusGameScreen.messagePending) // B's "Turn" message
			Harness.key(Canvas.KEY_NUM5);
		assertEquals(2, GameSession.turn);
		// A never placed a piece, so all 21 remain.
		assertEquals(21, ComputerTest.piecesLeft(GameSession.piecesA));
		assertTrue(GameSession.timeLeft > GameSession.turnLimitSeconds * 1000L - 2000L);
	}
}
