package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Lanvilia.Lanvilia_2;

/**
 * Job 10: Quit in the main menu asks "Are you sure you want to quit?"; No stays, Yes ends the
 * MIDlet.
 */
public class QuitTest {

	@Test
	public void quitAsksThenYesEndsTheMidlet() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		Harness.key(Canvas.KEY_NUM4);
		assertEquals("left from Play wraps to Quit", 4, game.mainMenuIndex);
		Harness.key(Canvas.KEY_NUM5);
		assertTrue("Are you sure you want to quit?", BlokusGameScreen.quitConfirmShown);
		Harness.panelOpen();
		Harness.key(Harness.RIGHT_SOFT); // No
		assertFalse(BlokusGameScreen.quitConfirmShown);
		assertEquals(9, game.state);

		Harness.key(Canvas.KEY_NUM5);
		Harness.panelOpen();
		Harness.key(Canvas.KEY_NUM5); // Yes
		game.thread.join(5000);
		assertFalse("Yes ends the game loop", game.thread.isAlive());
		assertFalse("and the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof Lanvilia_2);
	}
}
