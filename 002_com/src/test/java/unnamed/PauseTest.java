package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 9: hiding the app in a game shows "Game Paused, Continue Game?"; the game keys wait until
 * the left soft key continues.
 */
public class PauseTest {

	@Test
	public void aHiddenGameWaitsForTheLeftSoftKey() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.twoPlayerGame();
		game.view.hideNotify();
		assertTrue("Game Paused, Continue Game?", BlokusGameScreen.transitioning);
		Harness.key(Canvas.KEY_NUM8);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("no piece picked while paused", 0, GameSession.selectedPiece);
		assertFalse(game.pieceSelecting);

		Harness.key(Harness.LEFT_SOFT); // Continue
		assertFalse(BlokusGameScreen.transitioning);
		Harness.key(Canvas.KEY_NUM8);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(1, GameSession.selectedPiece);
		assertTrue("the orientation menu of the domino", game.pieceSelecting);
	}
}
