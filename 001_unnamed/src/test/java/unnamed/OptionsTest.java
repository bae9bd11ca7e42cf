/*
 * Opens OPTIONS with sound on, turns Sound off and checks that every track has stopped, then turns
 * Tutorial off, reading the settings record after each change. After a restart, which keeps the
 * record stores, the tutorial setting is already loaded at the sound prompt, and NEW GAME skips
 * the tutorial question.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 4, OPTIONS: the Sound and Tutorial rows (Sound off stops the music), each change saved in record store soap_settings,
 * and the saved settings read back at the next start.
 */
public class OptionsTest {

    @Test
    public void optionsSaveEachChangeAndTheNextStartReadsThem() throws Exception {
        Harness.start();
        // Answering YES starts the music, so turning Sound off has tracks to stop.
        GameState game = Harness.toMenu(true);
        Harness.key(GameView.rightKey);
        assertEquals("OPTIONS", 2, game.menuIndex);
        Harness.key(GameView.fireKey);
        assertTrue(game.submenuOpen);
        assertEquals("the Sound row", 0, game.optionsRow);
        Harness.key(GameView.fireKey);
        assertFalse("Sound off", game.musicEnabled);
        for (int i = 0; i < 4; i++) {
            assertFalse("track " + i + " still plays", game.musicPlayers[i].getState() == Player.STARTED);
        }
        assertArrayEquals(new byte[] {0, 1}, Harness.record("soap_settings"));
        // The rows stop at their ends instead of wrapping: up from Sound stays at 0, and two downs
        // stop at Tutorial, row 1.
        Harness.key(GameView.upKey);
        assertEquals("no row above Sound", 0, game.optionsRow);
        Harness.key(GameView.downKey);
        Harness.key(GameView.downKey);
        assertEquals("the Tutorial row is the last", 1, game.optionsRow);
        Harness.key(GameView.fireKey);
        assertFalse("Tutorial off", game.hintsEnabled);
        assertArrayEquals(new byte[] {0, 0}, Harness.record("soap_settings"));
        Harness.key(GameView.softRightKey);
        assertFalse("BACK", game.submenuOpen);
        Harness.quit();

        game = Harness.restart();
        assertTrue("Sound is asked again at each start", Harness.waitState(12, 20000));
        assertFalse("the tutorial setting is read back", game.hintsEnabled);
        Harness.toMenu(false);
        // No game was ever saved in this run, so fire on NEW GAME starts at once without the
        // delete prompt.
        Harness.key(GameView.fireKey);
        assertTrue("no \"Enable Tutorial?\": straight to the story", Harness.waitState(11, 10000));
    }
}
