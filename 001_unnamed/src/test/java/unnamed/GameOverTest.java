package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 10, game over: Flynn leaves Jones in the aisle where a snake patrols; when Jones dies the
 * game is over, and CONTINUE restarts the saved phase from its first room.
 */
public class GameOverTest {

    @Test
    public void jonesDiesAndContinueRestartsThePhase() throws Exception {
        GameState game = Pilot.toMenu();
        Pilot.newGame();
        Pilot.walkTo(12, 15);
        assertTrue("Jones falls to the snake: " + Pilot.where(), Harness.waitState(2, 60000));
        assertEquals("Jones is dead", 0, GameState.units[1][20]);

        Pilot.press(GameView.softLeftKey);
        assertTrue("CONTINUE shows the saved phase's story", Harness.waitState(11, 20000));
        assertEquals(1, game.phase);
        Pilot.story();
        assertEquals("back in the first room", 0, game.levelIndex);
        assertEquals("Jones lives again", 50, GameState.units[1][20]);
        byte[] player = Pilot.player();
        assertEquals("Flynn at the start", 12, player[1]);
        assertEquals(20, player[2]);
        assertEquals(50, player[20]);
    }
}
