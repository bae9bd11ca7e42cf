package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 7 from the main menu: Help pages forward and back to its Exit; About pages the six credit
 * pages.
 */
public class HelpAboutTest {

	@Test
	public void helpAndAboutPageAndReturnToTheMenu() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.keys(Canvas.KEY_NUM6, 2);
		Harness.key(Canvas.KEY_NUM5); // Help
		assertTrue(Harness.waitState(9, 5000) && game.rulesMenuActive);
		Harness.keys(Canvas.KEY_NUM5, 6);
		assertEquals("the last page, Exit", game.rulesPageMax, game.rulesPage);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(5, game.rulesPage);
		Harness.keys(Canvas.KEY_NUM5, 2);
		assertFalse(game.rulesMenuActive);
		assertTrue(Harness.waitState(9, 5000));

		Harness.key(Canvas.KEY_NUM6);
		Harness.key(Canvas.KEY_NUM5); // About
		assertTrue(Harness.waitState(8, 5000));
		Harness.keys(Canvas.KEY_NUM5, 5);
		assertEquals("the sixth page", 5, game.listIndex);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(4, game.listIndex);
		Harness.keys(Canvas.KEY_NUM5, 2);
		assertTrue(Harness.waitState(9, 5000));
	}
}
