/*
 * Fakes idle time at the main menu by moving startTime back: 170 seconds leave state 9, ten more
 * start the demo (state 19), and a key ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DemoTest {

	@Test
	public void theComputerPlaysBothSidesAfterThreeIdleMinutesUntilAKey() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		game.startTime -= 170000L;
		Thread.sleep(1000);
		assertEquals("not before three minutes", 9, game.state);
		game.startTime -= 10000L;
		assertTrue(Harness.waitState(19, 2000));
		long end = System.currentTimeMillis() + 30000L;
		// More than 19 left means that side has not yet placed two pieces; the loop gives up after
		// 30 seconds.
		while ((ComputerTest.piecesLeft(GameSession.piecesA) > 19 || ComputerTest.piecesLeft(GameSession.piecesB) > 19)
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("both sides move", System.currentTimeMillis() < end);
		Harness.key(Canvas.KEY_NUM1);
		assertTrue(Harness.waitState(9, 5000));
		assertFalse(GameSession.computerMoving);
		assertEquals(21, ComputerTest.piecesLeft(GameSession.piecesA));
	}
}
