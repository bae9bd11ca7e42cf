package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The keys of a game (job 3) and its menu (job 4), in a two-player game. */
public class GameKeysTest {

	static void menu(int item) throws Exception {
		Harness.key(Harness.LEFT_SOFT);
		Harness.keys(item == 7 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8, item == 7 ? 1 : item);
		Harness.key(Canvas.KEY_NUM5);
		if (item == 7)
			Harness.panelOpen();
	}

	@Test
	public void trayOrientationsPlacingAndTheGameMenu() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.twoPlayerGame();
		assertEquals(6, game.state);
		assertEquals(0, GameSession.turn);
		// Tray: 8/2 step, 6/4 jump a column of seven.
		Harness.key(Canvas.KEY_NUM8);
		assertEquals(1, GameSession.selectedPiece);
		Harness.key(Canvas.KEY_NUM6);
		assertEquals(8, GameSession.selectedPiece);
		Harness.key(Canvas.KEY_NUM4);
		Harness.key(Canvas.KEY_NUM2);
		assertEquals(0, GameSession.selectedPiece);
		Harness.keys(Canvas.KEY_NUM6, 2); // piece 14
		// The orientation menu: 6 steps, 0 goes back to the tray, 5 takes the piece.
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(game.pieceSelecting);
		Harness.key(Canvas.KEY_NUM6);
		assertEquals(1, game.rotationIndex);
		Harness.key(Canvas.KEY_NUM0);
		assertFalse(game.pieceSelecting);
		assertEquals(0, GameSession.turn);
		Harness.keys(Canvas.KEY_NUM5, 2);
		assertEquals(1, GameSession.turn);
		// Placing: 7 rotates, 9 flips, 0 returns to the orientation menu.
		String shape = RulesTest.shape(GameSession.currentPiece);
		Harness.key(Canvas.KEY_NUM7);
		String turned = RulesTest.shape(GameSession.currentPiece);
		assertFalse(shape.equals(turned));
		Harness.key(Canvas.KEY_NUM9);
		assertFalse(turned.equals(RulesTest.shape(GameSession.currentPiece)));
		Harness.key(Canvas.KEY_NUM0);
		assertTrue(game.pieceSelecting);
		Harness.key(Canvas.KEY_NUM5);
		Harness.keys(Canvas.KEY_NUM2, 8); // far from the start point
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("Cannot place there.", GameSession.messageText);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("", GameSession.messageText);
		assertEquals(1, GameSession.turn);
		// 3 shows the opponent's pieces; any key closes them.
		Harness.key(Canvas.KEY_NUM3);
		assertTrue(game.showingInfo);
		Harness.key(Canvas.KEY_NUM1);
		assertFalse(game.showingInfo);

		// The game menu: Rotate, Flip, Return Piece, then Select Piece and Place Piece.
		menu(1);
		assertFalse(game.gameMenuOpen);
		assertFalse(shape.equals(RulesTest.shape(GameSession.currentPiece)));
		shape = RulesTest.shape(GameSession.currentPiece);
		menu(2);
		assertFalse(shape.equals(RulesTest.shape(GameSession.currentPiece)));
		menu(3);
		assertTrue(game.pieceSelecting);
		menu(3); // back to the tray
		assertFalse(game.pieceSelecting);
		menu(0); // Select Piece
		assertTrue(game.pieceSelecting);
		Harness.key(Canvas.KEY_NUM5);
		Harness.keys(Canvas.KEY_NUM2, 8);
		menu(4); // View Opponent Pieces
		assertTrue(game.showingInfo);
		Harness.key(Canvas.KEY_NUM5);
		menu(5); // Options, and back
		assertTrue(game.optionsMenuActive);
		Harness.key(Harness.RIGHT_SOFT);
		assertFalse(game.optionsMenuActive);
		menu(6); // Help, and back
		assertTrue(game.rulesMenuActive);
		Harness.key(Harness.RIGHT_SOFT);
		assertFalse(game.rulesMenuActive);
		assertEquals(1, GameSession.turn);
		menu(0); // Place Piece, where it cannot go
		assertEquals("Cannot place there.", GameSession.messageText);
		Harness.key(Canvas.KEY_NUM5);
		menu(7); // Quit? No
		assertTrue(BlokusGameScreen.quitConfirmShown);
		Harness.key(Harness.RIGHT_SOFT);
		assertFalse(BlokusGameScreen.quitConfirmShown);
		assertEquals(6, game.state);
		assertEquals(1, GameSession.turn);
		menu(7); // Quit? Yes
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(Harness.waitState(9, 5000));
		assertEquals(-1, GameSession.turn);
		assertEquals(0, GameSession.board[9][9] - 2);
	}
}
