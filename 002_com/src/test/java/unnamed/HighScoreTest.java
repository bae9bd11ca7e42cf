package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest {

	/**
	 * A single timed game at Medium against the computer, set up by keys; the board is then set
	 * to its end: the player holds the single square, with the squares before it all in columns
	 * from the corner, and the computer holds nothing. The player places the square by keys.
	 */
	static void winWith(BlokusGameScreen game, int squares) throws Exception {
		SetupTest.go(new int[] { SetupTest.OK, 16, SetupTest.DOWN, 16, SetupTest.OK, 11, SetupTest.DOWN, 11,
				SetupTest.OK, 17, SetupTest.OK, 12, SetupTest.OK, 13, SetupTest.OK, 14, SetupTest.OK, 18,
				SetupTest.FIRE, 21, SetupTest.FIRE, 6 });
		for (int i = 0; i < 21; i++) {
			GameSession.piecesA[i] = i == 0;
			GameSession.piecesB[i] = false;
		}
		for (int i = 0; i < squares - 1; i++)
			GameSession.board[i / 14][i % 14] = 1;
		TournamentTest.playToResults(game);
		Harness.key(SetupTest.BACK);
		assertTrue(Harness.waitState(9, 30000));
	}

	@Test
	public void aWinThatBeatsTheThirdEntryIsRecordedInItsTableAndShownInViewScores() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		// 89 squares × 1.5 × 1.5 + 20 for all pieces, the last the single square
		winWith(game, 89);
		assertEquals(220, GameSession.scoreA);
		// 58 squares make 150, no more than the third entry now: not recorded
		winWith(game, 58);
		assertEquals(150, GameSession.scoreA);
		Harness.key(Canvas.KEY_NUM6); // Options
		Harness.key(SetupTest.OK);
		assertTrue(Harness.waitState(9, 30000));
		Harness.key(SetupTest.DOWN); // View Scores
		Harness.key(SetupTest.OK);
		int[][] tables = { { 90, 70, 50 }, { 130, 110, 90 }, { 170, 150, 130 }, { 130, 110, 90 }, { 220, 170, 150 } };
		for (int page = 0; page < 5; page++) {
			if (page > 0)
				Harness.key(SetupTest.OK);
			assertEquals(page, game.scorePage);
			assertArrayEquals("table " + page, tables[page], game.scoreList);
		}
		assertArrayEquals(new String[] { "Player", "AI", "AI" }, game.scoreNames);
	}
}
