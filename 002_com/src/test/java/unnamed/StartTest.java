package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void logosPassByThemselvesAndTheTitleWaitsForAKey() throws Exception {
		BlokusGameScreen game = Harness.start();
		Harness.key(Harness.LEFT_SOFT); // Enable Sounds? Yes
		assertEquals(1, game.state);
		assertTrue("three logos of 3 s each", Harness.waitState(4, 15000));
		Thread.sleep(4500);
		assertEquals("Press Any Key", 4, game.state);
		Harness.key(Canvas.KEY_NUM1);
		assertTrue("the main menu after its intro", Harness.waitState(9, 5000));
	}
}
