/*
 * Moves the title carousel with Harness keys to QUIT and checks that its "Quit Game?" submenu
 * opens and that the right soft key returns to the carousel (state 6) with the game still running.
 * It then answers YES and checks that the game thread and the MIDlet have ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import soap2.SnakesOnAPlane;

import com.torretia.framework.GameView;

/**
 * Job 6, QUIT: "Quit Game?" NO returns to the carousel, YES ends the MIDlet.
 */
public class QuitTest {

    @Test
    public void quitAsksThenYesEndsTheMidlet() throws Exception {
        Harness.start();
        GameState game = Harness.toMenu(false);
        Harness.key(GameView.leftKey);
        assertEquals("left from NEW GAME wraps to QUIT", 5, game.menuIndex);
        Harness.key(GameView.fireKey);
        assertTrue("\"Quit Game?\"", game.submenuOpen);
        Harness.key(GameView.softRightKey);
        assertFalse("NO returns to the carousel", game.submenuOpen);
        assertEquals(6, game.currentState);
        assertTrue(game.running);

        // The first fire reopens the prompt and the second answers YES.
        Harness.key(GameView.fireKey);
        Harness.key(GameView.fireKey);
        // The join is bounded to 5 s, so a loop that never ends fails the next check instead of
        // hanging the test.
        game.thread.join(5000);
        assertFalse("YES ends the game loop", game.thread.isAlive());
        assertFalse("and the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof SnakesOnAPlane);
    }
}
