package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 7 from the main menu: Help pages forward, each section whole on its own pages, and back to
 * its Exit; About pages the six credit pages. A number of three digits is drawn where its anchor
 * puts it.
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
		// HELP fills pages 0-2, CONTROLS 3-4 and SCORING 5-6, each character once: a page shows
		// its section from where it starts to where the next page starts, or to the "# " that
		// ends the section, after which the cursor is 0.
		long end = System.currentTimeMillis() + 5000L;
		while (game.rulesNextStart != 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		int[] first = { 0, 3, 5, 7 };
		for (int section = 0; section < 3; section++) {
			String text = GameText.helpTexts[section * 2 + 1];
			String shown = "";
			for (int page = first[section]; page < first[section + 1]; page++) {
				int next = page < 6 ? game.rulesOffsets[page + 1] : game.rulesNextStart;
				shown += text.substring(game.rulesOffsets[page], next == 0 ? text.indexOf("# ") : next);
			}
			assertEquals(GameText.helpTexts[section * 2], text.substring(0, text.indexOf("# ")), shown);
		}
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(5, game.rulesPage);
		Harness.keys(Canvas.KEY_NUM5, 2);
		assertFalse(game.rulesMenuActive);
		assertTrue(Harness.waitState(9, 5000));

		Harness.key(Canvas.KEY_NUM6);
		Harness.key(Canvas.KEY_NUM5); // About
		assertTrue(Harness.waitState(8, 5000));
		Harness.keys(Canvas.KEY_NUM5, 5);
		assertEquals("the sixth page", 5, game.creditsPage);
		Harness.key(Harness.RIGHT_SOFT);
		assertEquals(4, game.creditsPage);
		Harness.keys(Canvas.KEY_NUM5, 2);
		assertTrue(Harness.waitState(9, 5000));

		// 100 centred at x 20 with digit cells 2 pixels wide takes x 17 to 22 in white on black,
		// and the clip is the caller's again afterwards.
		Image target = Image.createImage(40, 1);
		Graphics g = target.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 1);
		GameView.drawNumber(g, Image.createImage(20, 1), 100, 20, 0, 0, Graphics.HCENTER | Graphics.TOP);
		assertEquals(40, g.getClipWidth());
		int[] row = new int[40];
		target.getRGB(row, 0, 40, 0, 0, 40, 1);
		assertEquals(0xFF000000, row[16]);
		assertEquals(0xFFFFFFFF, row[17]);
		assertEquals(0xFFFFFFFF, row[22]);
		assertEquals(0xFF000000, row[23]);
	}
}
