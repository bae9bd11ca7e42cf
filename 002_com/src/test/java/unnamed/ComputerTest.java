/*
 * Plays a whole Hard game against the computer by keys. The player's turns go through
 * Harness.playMove, and a pending message is dismissed with 5. A computer move counts when the
 * turn returns to 0 with fewer pieces in piecesB. The game must leave state 6 for 20, with the
 * computer blocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ComputerTest {

	/**
	 * Counts the true entries among the first 21, one for each piece still held.
	 */
	static int piecesLeft(boolean[] held) {
		int n = 0;
		for (int i = 0; i < 21; i++)
			if (held[i])
				n++;
		return n;
	}

	@Test
	public void theComputerPlaysItsTurnsToTheEndOfAHardGame() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM5); // Play
		assertTrue(Harness.waitState(16, 5000));
		Harness.key(Canvas.KEY_NUM5); // Regular
		Harness.key(Canvas.KEY_NUM8); // vs. AI
		Harness.key(Canvas.KEY_NUM5);
		Harness.key(Canvas.KEY_NUM5); // Single Play
		Harness.key(Canvas.KEY_NUM8); // Hard
		Harness.key(Canvas.KEY_NUM5);
		Harness.key(Canvas.KEY_NUM5); // player one's colour
		Harness.keys(BoardView.fireKey, 2); // name and avatar
		assertEquals(6, game.state);
		assertEquals(3, GameSession.difficulty);
		assertTrue(GameSession.playerBComputer);
		assertFalse(GameSession.playerAComputer);
		int computerMoves = 0;
		while (game.state == 6) {
			if (BlokusGameScreen.messagePending) {
				Harness.key(Canvas.KEY_NUM5);
			} else if (GameSession.turn == 0) {
				int left = piecesLeft(GameSession.piecesB);
				assertTrue(Harness.playMove());
				// A failed 20-second wait or an unchanged count adds nothing, so a computer pass
				// or the game's end is not counted as a move.
				if (Harness.waitTurn(0, 20000) && piecesLeft(GameSession.piecesB) < left) {
					computerMoves++;
					// Hard plays a five-square piece while it can.
					if (computerMoves == 1)
						assertEquals("5 squares × 2", 10, GameSession.scoreB);
				}
			} else {
				Thread.sleep(50);
			}
		}
		assertEquals(20, game.state);
		assertTrue(computerMoves > 5);
		assertTrue(GameSession.playerBBlocked);
	}
}
