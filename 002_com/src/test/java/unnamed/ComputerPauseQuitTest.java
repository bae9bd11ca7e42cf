package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ComputerPauseQuitTest {

	/** Counts the pieces both players have placed. */
	static int placed() {
		return 42 - ComputerTest.piecesLeft(GameSession.piecesA) - ComputerTest.piecesLeft(GameSession.piecesB);
	}

	/** Plays the player's turns until the computer is in the middle of its move. */
	static void untilTheComputerMoves() throws Exception {
		// A move that is still being placed (its sound may take a while) has ended already.
		while (GameSession.computerMoving)
			Thread.sleep(20);
		while (!GameSession.computerMoving || (GameSession.turn < 2 ? !GameSession.playerAComputer : !GameSession.playerBComputer)) {
			if (GameSession.turn == 0 && !GameSession.playerAComputer || GameSession.turn == 2 && !GameSession.playerBComputer)
				assertTrue(Harness.playMove());
			Thread.sleep(20);
		}
	}

	/** Waits for the computer's move to be placed, one piece more than before. */
	static void placesItsPiece(int before) throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (placed() == before && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(before + 1, placed());
	}

	@Test
	public void theComputerWaitsWhilePausedAndStopsAtOnceOnQuit() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM5); // Play
		assertTrue(Harness.waitState(16, 5000));
		Harness.keys(Canvas.KEY_NUM5, 2); // Regular, Quick Play
		assertEquals(6, game.state);
		assertTrue(GameSession.playerAComputer != GameSession.playerBComputer);
		untilTheComputerMoves();
		// The phone hides the game while the computer thinks: nothing moves until it is resumed.
		int before = placed();
		game.view.hideNotify();
		Thread.sleep(3000);
		assertEquals(before, placed());
		Harness.key(Harness.LEFT_SOFT);
		placesItsPiece(before);
		// The game menu opened just as the piece reaches its place: it is placed once the menu closes.
		untilTheComputerMoves();
		before = placed();
		while (GameSession.turn % 2 == 0 || game.cursorX != GameSession.chosenX || game.cursorY != GameSession.chosenY)
			Thread.sleep(2);
		Harness.key(Harness.LEFT_SOFT);
		assertTrue(game.gameMenuOpen);
		Thread.sleep(1000);
		assertEquals(before, placed());
		Harness.key(Harness.RIGHT_SOFT);
		placesItsPiece(before);
		// The game menu opened during the computer's move offers Quit, which ends the game at once.
		untilTheComputerMoves();
		Harness.key(Harness.LEFT_SOFT);
		assertTrue(game.gameMenuOpen);
		assertTrue("opened during the computer's move", GameSession.popupShown);
		Harness.key(Canvas.KEY_NUM2); // Quit, the last item
		Harness.key(Canvas.KEY_NUM5);
		Harness.key(Canvas.KEY_NUM5); // Yes
		assertTrue(Harness.waitState(9, 5000));
		assertFalse(GameSession.computerMoving);
		assertEquals(0, placed());
		Thread.sleep(1500);
		assertEquals(9, game.state);
		assertEquals(0, placed());
	}
}
