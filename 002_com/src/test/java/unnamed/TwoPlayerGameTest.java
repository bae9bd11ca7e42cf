package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TwoPlayerGameTest {

	@Test
	public void twoPlayersPlayARegularGameToTheResults() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.twoPlayerGame();
		assertEquals(6, game.state);
		boolean blockedShown = false;
		for (int moves = 0; game.state == 6 && moves < 100;) {
			if (BlokusGameScreen.messagePending) {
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
