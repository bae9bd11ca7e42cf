package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, checked through GameSession on a started MIDlet (it stays on
 * its first screens, which do not touch the session).
 */
public class RulesTest {

	static BlokusGameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Harness.start();
	}

	/** Places piece p, turned by the orientation code (-1: as it is), at the cursor for A (turn 1) or B (3). */
	static boolean place(int turn, int p, int code, int x, int y) {
		GameSession.turn = (byte) turn;
		GameSession.selectedPiece = (byte) p;
		GameSession.currentPiece = GameSession.pieces[p];
		if (code >= 0)
			BoardView.applyOrientation(code);
		game.cursorX = (byte) x;
		game.cursorY = (byte) y;
		return GameSession.placePiece();
	}

	static void newGame() {
		GameSession.clearGame();
		GameSession.gameMode = 1;
		GameSession.difficulty = 1;
	}

	@Test
	public void placementFollowsTheRules() {
		newGame();
		// The single square sits at (3, 3) of its grid: cursor (x, y) puts it on (x + 3, y + 3).
		assertFalse("first piece off the start point", place(1, 0, -1, 5, 5));
		assertTrue("first piece on the start point (9, 9)", place(1, 0, -1, 6, 6));
		assertFalse("A's start point is not B's", place(3, 0, -1, 6, 5));
		assertTrue("B starts on (4, 4)", place(3, 0, -1, 1, 1));
		// The domino covers (3, 3) and (4, 3) of its grid.
		assertFalse("overlap", place(1, 1, -1, 5, 6));
		assertFalse("own colour along an edge", place(1, 1, -1, 7, 6));
		assertFalse("no contact with the own colour", place(1, 1, -1, 8, 8));
		assertFalse("touching only the other colour", place(1, 1, -1, 2, 2));
		assertTrue("own colour at a corner only", place(1, 1, -1, 7, 7));
		assertEquals(1, GameSession.board[10][10]);
		assertEquals(1, GameSession.board[11][10]);
		assertFalse(GameSession.piecesA[1]);
		// The straight three, stood upright (x 3, y 2..4 of its grid).
		assertFalse("off the board", place(1, 2, 0, 9, 10));
		assertTrue("up to the board's edge", place(1, 2, 0, 9, 9));
		assertEquals(1, GameSession.board[12][13]);
		GameSession.board[7][8] = -1;
		assertTrue("other colours may touch along an edge", place(1, 0, -1, 5, 5));
	}

	@Test
	public void aPlayerWithNoPlaceLeftIsBlocked() {
		newGame();
		assertTrue(place(1, 0, -1, 6, 6));
		// A holds one more single square, and B takes three of its four corners.
		for (int i = 0; i < 21; i++)
			GameSession.piecesA[i] = i == 0;
		GameSession.board[8][8] = -1;
		GameSession.board[10][8] = -1;
		GameSession.board[8][10] = -1;
		GameSession.checkMovesA();
		assertFalse("one free corner is a move", GameSession.playerABlocked);
		GameSession.board[10][10] = -1;
		GameSession.checkMovesA();
		assertTrue(GameSession.playerABlocked);
		GameSession.checkMovesB();
		assertFalse(GameSession.playerBBlocked);
		for (int i = 0; i < 21; i++)
			GameSession.piecesB[i] = false;
		GameSession.checkMovesB();
		assertTrue("no pieces left", GameSession.playerBBlocked);
	}

	@Test
	public void scoresCountSquaresTimesTheMultipliersPlusTheBonuses() {
		newGame();
		GameSession.difficulty = 3;
		GameSession.gameMode = 2;
		assertTrue(place(1, 20, -1, 6, 6));
		assertEquals("5 squares × 2 (hard) × 1.5 (timed)", 15, GameSession.scoreA);
		GameSession.difficulty = 2;
		GameSession.gameMode = 1;
		for (int i = 1; i < 21; i++)
			GameSession.piecesA[i] = false;
		assertTrue(place(1, 0, -1, 4, 5));
		assertEquals("6 squares × 1.5, all placed and the single square last", 9 + 15 + 5, GameSession.scoreA);
		assertTrue(place(3, 20, -1, 1, 1));
		for (int i = 0; i < 21; i++)
			GameSession.piecesB[i] = i == 2;
		assertTrue(place(3, 2, -1, 4, 0));
		assertEquals("8 squares × 1.5, all placed", 12 + 15, GameSession.scoreB);
	}

	@Test
	public void everyOrientationSetIsDistinctAndLeavesTheBaseShapes() {
		for (int p = 0; p < 21; p++) {
			byte[] set = BlokusGameScreen.rotationSets[game.pieceTypes[p]];
			Hashtable seen = new Hashtable();
			for (int o = 0; o < set.length; o++) {
				GameSession.currentPiece = GameSession.pieces[p];
				BoardView.applyOrientation(set[o]);
				assertTrue("piece " + p + " orientation " + o, seen.put(shape(GameSession.currentPiece), "") == null);
			}
			// All eight turns give as many shapes as the set has (one for the symmetric pieces).
			Hashtable all = new Hashtable();
			for (int code = 0; code < 8; code++) {
				GameSession.currentPiece = GameSession.pieces[p];
				BoardView.applyOrientation(code);
				all.put(shape(GameSession.currentPiece), "");
			}
			assertEquals("piece " + p, Math.max(1, set.length), all.size());
			GameSession.currentPiece = GameSession.pieces[p];
			GameSession.rotatePiece();
			GameSession.flipPiece();
			GameSession.fixSymmetricFlip();
			for (int x = 0; x < 7; x++)
				assertArrayEquals("base shape " + p, new Level((byte) p).cells[x], GameSession.pieces[p].cells[x]);
		}
		for (int x = 0; x < 7; x++)
			assertArrayEquals(new byte[7], new Level((byte) 22).tiles[x]);
	}

	/** The squares of a piece moved to the top left corner, as text. */
	static String shape(Level piece) {
		int minX = 7, minY = 7;
		for (int x = 0; x < 7; x++)
			for (int y = 0; y < 7; y++)
				if (piece.cells[x][y] == 1) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
				}
		StringBuffer s = new StringBuffer();
		for (int x = minX; x < 7; x++)
			for (int y = minY; y < 7; y++)
				if (piece.cells[x][y] == 1)
					s.append(x - minX).append(y - minY).append(' ');
		return s.toString();
	}

	@Test
	public void aSavedGameLoadsBackAndResumes() {
		newGame();
		GameSession.opponentMode = 3;
		GameSession.playerAName = "Ann";
		GameSession.playerBName = "Bob";
		assertTrue(place(1, 20, -1, 6, 6));
		assertTrue(place(3, 19, 0, 1, 1));
		assertTrue(place(1, 1, -1, 4, 4));
		GameSession.turn = 2;
		int a = GameSession.scoreA;
		byte[][] board = new byte[14][];
		for (int x = 0; x < 14; x++)
			board[x] = (byte[]) GameSession.board[x].clone();
		assertTrue(game.saveGame());

		GameSession.clearGame();
		GameSession.playerAName = "";
		assertTrue(game.loadGame());
		assertEquals("Ann", GameSession.playerAName);
		assertEquals("Bob", GameSession.playerBName);
		assertEquals(a, GameSession.scoreA);
		assertEquals(2, GameSession.turn);
		for (int x = 0; x < 14; x++)
			assertArrayEquals(board[x], GameSession.board[x]);
		assertFalse(GameSession.piecesA[20]);
		assertFalse(GameSession.piecesB[19]);
		assertTrue(GameSession.piecesB[20]);
		// Entering the game screen keeps the loaded game and goes on with B's turn.
		game.session.prepare();
		assertEquals(2, GameSession.turn);
		assertEquals(1, GameSession.board[7][7]);
		assertTrue(place(3, 0, -1, 3, 2));
	}
}
