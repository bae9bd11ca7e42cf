package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 3, CONTINUE: at the next start a saved game is found in record store soap_rms, CONTINUE
 * is offered and chosen first, and it reloads the saved phase and room, shows that phase's
 * story, then play with the phase's timer.
 */
public class ContinueTest {

    @Test
    public void continueReloadsTheSavedPhaseAndRoomAtTheNextStart() throws Exception {
        Harness.start();
        Harness.toMenu(false);
        Harness.quit();
        // a game saved in phase 3, room 2, as saveGame writes it
        RecordStore rs = RecordStore.openRecordStore("soap_rms", true);
        byte[] save = {-1, 3, 2, 0};
        rs.addRecord(save, 0, save.length);
        rs.closeRecordStore();

        Harness.restart();
        GameState game = Harness.toMenu(false);
        assertEquals("CONTINUE is offered first", 1, game.menuIndex);
        Harness.key(GameView.leftKey);
        assertEquals(0, game.menuIndex);
        Harness.key(GameView.rightKey);
        assertEquals("CONTINUE between NEW GAME and OPTIONS", 1, game.menuIndex);

        Harness.key(GameView.fireKey);
        assertTrue("the story", Harness.waitState(11, 10000));
        assertEquals("came through the loading", 14, game.previousState);
        assertEquals("the saved phase", 3, game.phase);
        assertEquals("the saved room", 2, game.levelIndex);
        for (int page = 0; game.currentState == 11; page++) {
            assertTrue("the story ends", page < 10);
            Harness.key(GameView.fireKey);
        }
        assertEquals("play", 15, game.currentState);
        assertTrue("phase 3 shows its timer", game.timerVisible);
        assertTrue("about 301 s", GameState.bonusTimer > 290000L && GameState.bonusTimer <= 301000L);
        assertEquals(2, game.levelIndex);
        assertEquals("the player stands in the room", 0, GameState.units[0][0]);
        assertArrayEquals("the save stays", save, Harness.record("soap_rms"));
    }
}
