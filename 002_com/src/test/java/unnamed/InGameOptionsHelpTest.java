package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 5 and 7 in a game: Options and Help open from the game menu and return to the game.
 */
public class InGameOptionsHelpTest {

	@Test
	public void optionsAndHelpOpenInAGameAndReturnToIt() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.twoPlayerGame();
		Harness.key(Harness.LEFT_SOFT); // the game menu
		Harness.keys(Canvas.KEY_NUM2, 3); // Options
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(game.optionsMenuActive);
		Harness.key(Canvas.KEY_NUM5); // Sounds Off
		Harness.key(Harness.RIGHT_SOFT); // Back
		assertFalse(game.optionsMenuActive);
		assertFalse(game.soundOn);
		assertEquals(6, game.state);
		assertEquals("still player one's pick", 0, GameSession.turn);

		Harness.key(Harness.LEFT_SOFT);
		Harness.keys(Canvas.KEY_NUM2, 2); // Help
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(game.rulesMenuActive);
		Harness.keys(Canvas.KEY_NUM5, 7);
		assertFalse("past the last page", game.rulesMenuActive);
		assertEquals(6, game.state);
		Harness.key(Canvas.KEY_NUM5); // the single square goes to the board
		assertEquals(1, GameSession.turn);
	}
}
