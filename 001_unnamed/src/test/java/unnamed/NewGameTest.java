/*
 * Drives NEW GAME twice from a fresh start. With no progress record it goes through the loading to
 * the tutorial prompt and saves phase 1, room 0, and YES there leads to the story and play. After
 * pausing back to the menu, NEW GAME asks to delete the save: NO returns to the carousel, and YES
 * starts over, where tutorial NO is saved along with sound off.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 2, NEW GAME: without a save it starts at once; over a save it first asks "Delete Previous
 * Saved Game?"; with the tutorial on it asks "Enable Tutorial?"; then the loading, the phase 1
 * story and play.
 */
public class NewGameTest {

    @Test
    public void newGameStartsAtOnceThenOverASaveAsksFirst() throws Exception {
        Harness.start();
        GameState game = Harness.toMenu(false);
        assertEquals(null, Harness.record("soap_rms"));
        Harness.key(GameView.fireKey);
        assertTrue("no save: straight on, tutorial on: \"Enable Tutorial?\"", Harness.waitState(13, 10000));
        assertEquals("came through the loading", 14, game.previousState);
        // Bytes 1 and 2 of the record hold the phase and the room.
        assertArrayEquals("phase 1, room 0 saved", new byte[] {-1, 1, 0, 0}, Harness.record("soap_rms"));

        Harness.key(GameView.fireKey);
        assertEquals("YES: the story", 11, game.currentState);
        assertTrue(game.hintsEnabled);
        assertEquals(1, game.phase);
        for (int page = 0; game.currentState == 11; page++) {
            assertTrue("the story ends", page < 10);
            Harness.key(GameView.fireKey);
        }
        assertEquals("play", 15, game.currentState);
        assertNotNull(GameState.units);
        assertEquals(0, game.levelIndex);

        // Fire closes any hint or dialog before the right soft key can open the pause prompt; the
        // bound of 20 presses keeps the loop from running on.
        for (int i = 0; game.currentState == 15; i++) {
            assertTrue("the pause is reached", i < 20);
            // hints and dialogs are closed first
            Harness.key(game.dialogOpen ? GameView.fireKey : GameView.softRightKey);
        }
        assertEquals("\"Return to Menu?\"", 10, game.currentState);
        Harness.key(GameView.softLeftKey);
        assertEquals(6, game.currentState);
        assertEquals("NEW GAME", 0, game.menuIndex);
        Harness.key(GameView.fireKey); // ends the title slide
        Harness.key(GameView.fireKey);
        assertEquals("a save: \"Delete Previous Saved Game?\"", 6, game.currentState);
        assertTrue(game.submenuOpen);
        Harness.key(GameView.softRightKey);
        assertEquals("NO returns to the carousel", 6, game.currentState);
        assertFalse(game.submenuOpen);

        // The first fire opens the delete prompt again, and the second answers it YES.
        Harness.key(GameView.fireKey);
        Harness.key(GameView.fireKey);
        assertTrue("YES starts over", Harness.waitState(13, 10000));
        Harness.key(GameView.softRightKey);
        assertEquals("tutorial NO: the story", 11, game.currentState);
        assertFalse(game.hintsEnabled);
        // Byte 0 is sound, off because toMenu answered NO; byte 1 is the tutorial.
        assertArrayEquals("sound off, tutorial off saved", new byte[] {0, 0}, Harness.record("soap_settings"));
        assertEquals(1, game.phase);
    }
}
