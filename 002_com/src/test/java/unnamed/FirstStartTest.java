package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 11: "Enable Sounds?" opens the first start; No turns the sound off and saves it, so the
 * next start goes straight to the logos without asking, also past the low storage warning.
 */
public class FirstStartTest {

	@Test
	public void theSoundPromptOpensTheStartAndItsNoHoldsAtTheNextStart() throws Exception {
		BlokusGameScreen game = Harness.start();
		assertEquals("Enable Sounds?", 39, game.state);
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("only the soft keys answer", 39, game.state);
		Harness.key(Harness.RIGHT_SOFT); // No
		assertEquals("the first logo", 1, game.state);
		assertFalse(game.soundOn);

		Harness.key(-8); // the phone's clear key ends the MIDlet
		game = Harness.restart();
		assertTrue("no prompt with the sound off, state " + game.state, game.state < 4);
		assertFalse(game.soundOn);

		// Too little free storage: Continue on the warning goes on to the logos with the sound off.
		assertTrue(Harness.waitState(4, 15000));
		Harness.key(Canvas.KEY_NUM5);
		assertTrue("the main menu, whose backgrounds the warning draws", Harness.waitState(9, 5000));
		game.freeStorage = 0L;
		game.showFirstScreen();
		assertEquals("the storage warning", 42, game.state);
		Harness.key(Harness.LEFT_SOFT); // Continue
		assertEquals("the first logo", 1, game.state);
	}
}
