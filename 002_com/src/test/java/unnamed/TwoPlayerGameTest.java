/*
 * Plays a Regular two-player game from setup to the results screen with Harness.playMove. It
 * checks that every placement raises the combined score and that, with no difficulty, that score
 * equals the squares on the board. A blocked message must appear, and both players must be blocked
 * at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TwoPlayerGameTest {

	@Test
	public void twoPlayersPlayARegularGameToTheResults() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		// Past the difficulty screen of vs. AI (Medium on entry) and back to 2 Players.
		SetupTest.go(new int[] { SetupTest.OK, 16, SetupTest.OK, 11, SetupTest.DOWN, 11, SetupTest.OK, 17,
				SetupTest.OK, 12, SetupTest.BACK, 17, SetupTest.BACK, 11, SetupTest.DOWN, 11, SetupTest.OK, 37 });
		Harness.namesAndAvatars();
		assertTrue(Harness.playMove());
		// Cells of 1 and -1 are A's and B's squares.
		int squares = 0;
		for (int i = 0; i < 14; i++)
			for (int j = 0; j < 14; j++)
				squares += Math.abs(GameSession.board[i][j]) == 1 ? 1 : 0;
		assertEquals("one point a square, with no difficulty", squares, GameSession.scoreA + GameSession.scoreB);
		boolean blockedShown = false;
		// Two players hold 21 pieces each, so the cap of 100 only stops an endless loop.
		for (int moves = 0; game.state == 6 && moves < 100;) {
			if (BlokusGameScreen.messagePending) {
				// A message ending in turnMessages[2] marks the blocked notice.
				blockedShown |= GameSession.messageText.endsWith(GameText.turnMessages[2]);
				Harness.key(Canvas.KEY_NUM5);
			} else {
				int before = GameSession.scoreA + GameSession.scoreB;
				assertTrue(Harness.playMove());
				assertTrue("a placed piece scores", GameSession.scoreA + GameSession.scoreB > before);
				moves++;
			}
		}
		assertTrue(blockedShown);
		assertEquals(20, game.state);
		assertTrue(GameSession.playerABlocked && GameSession.playerBBlocked);
		Harness.key(Harness.RIGHT_SOFT); // Back to the menu
		assertTrue(Harness.waitState(9, 10000));
	}
}
