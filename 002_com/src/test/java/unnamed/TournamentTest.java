/*
 * Plays a vs. AI Regular tournament through its screens. Each of the three games ends at the
 * results, state 20, with its scores stored in tournamentScores[player][game] and the sums in the
 * fourth column. The rematch warning and colour picker then start a new tournament with the player
 * on the other side. playToResults drives every game: it closes messages, makes the human's moves
 * with Harness.playMove and waits for the computer's.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TournamentTest {

	/** Plays the game on screen to its results, the player's turns by keys. */
	static void playToResults(BlokusGameScreen game) throws Exception {
		// Turns 0 and 2 are where A and B pick a piece; any other case is left to the game thread,
		// polled every 20 ms.
		while (game.state == 6) {
			if (BlokusGameScreen.messagePending)
				Harness.key(Canvas.KEY_NUM5);
			else if (GameSession.turn == 0 && !GameSession.playerAComputer
					|| GameSession.turn == 2 && !GameSession.playerBComputer)
				assertTrue(Harness.playMove());
			else
				Thread.sleep(20);
		}
		assertEquals(20, game.state);
	}

	@Test
	public void aTournamentIsThreeGamesWithAWinnerAndARematchOnTheOtherSide() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM5); // Play
		assertTrue(Harness.waitState(16, 5000));
		Harness.key(Canvas.KEY_NUM5); // Regular
		Harness.key(Canvas.KEY_NUM8); // vs. AI
		Harness.key(Canvas.KEY_NUM5);
		Harness.key(Canvas.KEY_NUM8); // Tournament
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(36, game.state);
		// Two fire presses then finish the time and name screens.
		Harness.keys(Canvas.KEY_NUM5, 3); // the notice, Medium, player one's colour
		Harness.keys(BoardView.fireKey, 2);
		assertEquals(6, game.state);
		for (int n = 1; n <= 3; n++) {
			assertEquals("Tournament Game " + n, GameSession.messageText);
			playToResults(game);
			assertEquals(n, GameSession.tournamentGame);
			// Game n is stored in column n - 1, so game 1 fills column 0.
			assertEquals(GameSession.scoreA, GameSession.tournamentScores[0][n - 1]);
			assertEquals(GameSession.scoreB, GameSession.tournamentScores[1][n - 1]);
			if (n < 3)
				Harness.key(Canvas.KEY_NUM5); // Next Game
		}
		// Column 3 holds the total; games of 40, 35 and 50 give 125.
		for (int p = 0; p < 2; p++)
			assertEquals(GameSession.tournamentScores[p][0] + GameSession.tournamentScores[p][1]
					+ GameSession.tournamentScores[p][2], GameSession.tournamentScores[p][3]);
		// Rematch: the warning, then the colour picker; the player takes the other colour.
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(game.rematchWarning);
		Harness.key(Harness.LEFT_SOFT);
		assertTrue(game.swapPrompt);
		// Moving down chooses the second colour, so the computer takes A, as asserted below.
		Harness.key(Canvas.KEY_NUM8);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(6, game.state);
		// tournamentGame counts finished games: 0 when the new tournament starts, 1 after its
		// first game.
		assertEquals(0, GameSession.tournamentGame);
		assertTrue(GameSession.playerAComputer);
		assertFalse(GameSession.playerBComputer);
		assertFalse(game.swapPrompt);
		assertEquals("Tournament Game 1", GameSession.messageText);
		playToResults(game);
		assertEquals("the new tournament goes on", 1, GameSession.tournamentGame);
	}
}
