package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest {

	static void step(int expected) {
		assertEquals(expected, GameSession.tutorialStep);
	}

	/** Closes text boxes with [5] up to step last, checking that each shows. */
	static void read(int last) throws Exception {
		while (GameSession.tutorialStep < last) {
			assertTrue("text of step " + GameSession.tutorialStep, BlokusGameScreen.messagePending);
			Harness.key(Canvas.KEY_NUM5);
		}
	}

	@Test
	public void theTutorialRunsThroughAllItsStepsBackToTheMenu() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM5); // Play
		assertTrue(Harness.waitState(16, 5000));
		Harness.keys(Canvas.KEY_NUM8, 2); // Tutorial
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(6, game.state);
		read(4);
		// Step 4: the cross, selected, lies on the start point at once.
		Harness.key(Canvas.KEY_NUM5);
		assertEquals(1, GameSession.turn);
		Harness.key(Canvas.KEY_NUM5);
		step(5);
		assertEquals(1, GameSession.board[9][9]);
		assertEquals("player two's turn", 2, GameSession.turn);
		read(6);
		// Step 6: piece 19 is selected; step 7 asks for its first orientation.
		Harness.key(Canvas.KEY_NUM5);
		step(7);
		Harness.key(Canvas.KEY_NUM5); // closes the box
		Harness.key(Canvas.KEY_NUM5); // takes orientation 0
		step(8);
		Harness.key(Canvas.KEY_NUM5); // closes the box
		Harness.key(Canvas.KEY_NUM5);
		assertTrue("not yet where indicated", BlokusGameScreen.messagePending);
		Harness.key(Canvas.KEY_NUM5);
		Harness.key(Canvas.KEY_NUM7);
		Harness.key(Canvas.KEY_NUM5);
		step(9);
		assertEquals(-1, GameSession.board[4][4]);
		Harness.key(Canvas.KEY_NUM5); // closes the box
		step(10);
		// Another piece gets a hint and the two squares are put under the cursor.
		Harness.key(Canvas.KEY_NUM8);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("Press [5] to select this piece.", GameSession.messageText);
		assertFalse(game.pieceSelecting);
		assertEquals(1, GameSession.selectedPiece);
		Harness.key(Canvas.KEY_NUM5); // closes the hint
		Harness.key(Canvas.KEY_NUM5); // selects the two squares
		assertTrue(game.pieceSelecting);
		step(10);
		Harness.key(Canvas.KEY_NUM6); // orientation 1
		step(11);
		Harness.key(Canvas.KEY_NUM5);
		step(12);
		Harness.key(Canvas.KEY_NUM5);
		assertTrue("[5] away from the target only hints", BlokusGameScreen.messagePending);
		Harness.key(Canvas.KEY_NUM5);
		step(12);
		Harness.keys(Canvas.KEY_NUM4, 2);
		Harness.keys(Canvas.KEY_NUM2, 2);
		Harness.key(Canvas.KEY_NUM5);
		step(13);
		Harness.key(Canvas.KEY_NUM5);
		step(14);
		// Step 14: [0] returns the piece to the orientations, [0] again to the tray.
		Harness.key(Canvas.KEY_NUM0);
		step(14);
		assertTrue(game.pieceSelecting);
		Harness.key(Canvas.KEY_NUM0);
		step(15);
		assertEquals(0, GameSession.turn);
		assertEquals(18, GameSession.selectedPiece);
		Harness.key(Canvas.KEY_NUM5);
		step(16);
		Harness.key(Canvas.KEY_NUM5); // selects piece 18
		Harness.key(Canvas.KEY_NUM5); // orientation 0
		Harness.keys(Canvas.KEY_NUM6, 2);
		Harness.keys(Canvas.KEY_NUM2, 3);
		Harness.key(Canvas.KEY_NUM5);
		step(17);
		assertFalse(GameSession.piecesA[18]);
		read(27);
		Harness.key(Canvas.KEY_NUM5);
		step(27);
		// Step 27: only the menu's Quit, its last item, leaves.
		Harness.key(Harness.LEFT_SOFT);
		assertTrue(game.gameMenuOpen);
		Harness.key(Canvas.KEY_NUM2);
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(Harness.waitState(9, 5000));
		step(0);
	}
}
