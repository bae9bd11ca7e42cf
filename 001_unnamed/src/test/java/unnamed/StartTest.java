package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts its game thread, which leaves the loading state 0 for the "Enable Sounds?"
 * prompt (state 12).
 */
public class StartTest {

    @Test
    public void startsThroughLoadingToSoundPrompt() throws Exception {
        GameState game = Harness.start();
        assertTrue("no \"Enable Sounds?\" prompt, state " + game.currentState, Harness.waitState(12, 20000));
        assertEquals("entered from the loading state", 0, game.previousState);
        assertTrue(game.thread.isAlive());
    }
}
