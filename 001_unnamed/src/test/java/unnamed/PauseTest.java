package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 8, pause: the right soft key asks "Return to Menu?" with the phase timer stopped, NO plays
 * on, YES goes to the title menu; hiding the app during play shows "Game Paused" until CONTINUE.
 */
public class PauseTest {

    @Test
    public void pausesResumesAndReturnsToTheMenu() throws Exception {
        GameState game = Pilot.toMenu();
        Pilot.newGame();
        Pilot.closeDialogs();

        Pilot.press(GameView.softRightKey);
        assertTrue("the right soft key asks \"Return to Menu?\"", Harness.waitState(10, 10000));
        long timer = GameState.bonusTimer;
        Pilot.sleep(600);
        assertEquals("the timer stands still while paused", timer, GameState.bonusTimer);
        Pilot.press(GameView.softRightKey);
        assertTrue("NO returns to play", Harness.waitState(15, 10000));
        Pilot.sleep(300);
        assertTrue("the timer runs again", GameState.bonusTimer < timer);

        game.view.hideNotify();
        assertEquals("hidden during play: \"Game Paused\"", -2, game.currentState);
        Pilot.sleep(100);
        timer = GameState.bonusTimer;
        Pilot.sleep(600);
        assertEquals(timer, GameState.bonusTimer);
        Pilot.press(Pilot.FIRE);
        assertTrue("CONTINUE resumes play", Harness.waitState(15, 10000));
        assertFalse(game.paused);

        Pilot.press(GameView.softRightKey);
        assertTrue(Harness.waitState(10, 10000));
        Pilot.press(GameView.softLeftKey);
        assertTrue("YES returns to the menu", Harness.waitState(6, 10000));
        assertFalse("the carousel, no submenu", game.submenuOpen);
    }
}
