/*
 * Checks that a two-player game, saved when the MIDlet is destroyed, comes back from Play with the
 * same turn, scores, opponent mode and board. Declining the offer deletes the save and opens the
 * setup. The test plays three moves, snapshots the static GameSession fields that the game screen
 * shares, and runs exitAndPlay before comparing. It then plays once more and repeats the exit,
 * this time answering No.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveResumeTest {

	@Test
	public void aGameSavedOnExitResumesFromThePlayMenu() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.twoPlayerGame();
		// Only real placements count toward the three; a pending message box is closed with [5]
		// instead, however many appear between moves.
		for (int moves = 0; moves < 3;) {
			if (BlokusGameScreen.messagePending) {
				Harness.key(Canvas.KEY_NUM5);
			} else {
				assertTrue(Harness.playMove());
				moves++;
			}
		}
		// Closes a trailing message so the snapshot is taken with no box open.
		if (BlokusGameScreen.messagePending)
			Harness.key(Canvas.KEY_NUM5);
		byte turn = GameSession.turn;
		int scoreA = GameSession.scoreA, scoreB = GameSession.scoreB;
		byte mode = GameSession.opponentMode;
		// Each row is cloned, so later writes to the live board cannot change the snapshot.
		byte[][] board = new byte[14][];
		for (int x = 0; x < 14; x++)
			board[x] = (byte[]) GameSession.board[x].clone();

		exitAndPlay(game);
		Harness.key(Harness.LEFT_SOFT); // Resume Current Game? Yes
		assertEquals(6, game.state);
		assertEquals(turn, GameSession.turn);
		assertEquals(scoreA, GameSession.scoreA);
		assertEquals(scoreB, GameSession.scoreB);
		assertEquals(mode, GameSession.opponentMode);
		for (int x = 0; x < 14; x++)
			assertArrayEquals(board[x], GameSession.board[x]);
		// The resumed game must still accept a move before the second exit.
		assertTrue(Harness.playMove());
		exitAndPlay(game);
		Harness.key(Harness.RIGHT_SOFT); // No: the save is deleted, the setup begins
		assertTrue(Harness.waitState(16, 5000));
		assertFalse(BlokusGameScreen.hasGameSave());
	}

	/** The phone closes the game (it saves), the player quits to the menu, then chooses Play. */
	static void exitAndPlay(BlokusGameScreen game) throws Exception {
		Thread.sleep(300);
		if (BlokusGameScreen.messagePending)
			Harness.key(Canvas.KEY_NUM5);
		// destroyApp(false) is the path that writes the save; the screen remains, and the game
		// menu's Quit then leads back to state 9.
		game.midlet.destroyApp(false);
		Harness.key(Harness.LEFT_SOFT);
		Harness.key(Canvas.KEY_NUM2); // Quit
		Harness.key(Canvas.KEY_NUM5);
		Harness.panelOpen();
		Harness.key(Canvas.KEY_NUM5); // Yes
		assertTrue(Harness.waitState(9, 5000));
		Harness.key(Canvas.KEY_NUM5); // Play
		// State 40 is where Play goes while a save exists; the caller answers its question with a
		// soft key.
		assertTrue(Harness.waitState(40, 5000));
	}
}
