/*
 * Continues into phase 1 in the cargo hold, walks Flynn to the safe spot, and checks that phase 2
 * is saved, shown and timed. It then overwrites the save with phase 5, room 0, returns to the menu
 * through the pause prompt and continues. Flynn fights the boss snake from one fixed cell and
 * steps onto the nest, which leads through the ending text to the ABOUT credits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 9, phases: Flynn brings Jones to the safe spot of phase 1, which saves phase 2 and shows its
 * story, then phase 2 plays with its timer; from a saved phase 5 Flynn walks into the side cabin,
 * tasers the boss snake, steps on its nest, and the ending text leads to the credits.
 */
public class PhaseTest {

    @Test
    public void safeSpotStartsPhaseTwoAndTheBossEndsTheGame() throws Exception {
        Pilot.continueFrom(1, 5);
        GameState game = Pilot.game;
        assertEquals(1, game.phase);
        assertEquals("the saved room, the cargo hold", 5, game.levelIndex);
        Pilot.closeDialogs();
        Pilot.walkTo(13, 7);
        // walkTo only reaches the cell; short up presses inside it carry Flynn onto the spot that
        // opens the dialog.
        Pilot.stepUntilDialog(Pilot.UP);
        Pilot.closeDialogs();
        assertTrue("the phase change shows the story", Harness.waitState(11, 10000));
        byte[] saved = Harness.record("soap_rms");
        // The save can land after the story appears, so the record is polled up to 200 times at 50
        // ms, about 10 s, for its phase byte to read 2.
        for (int i = 0; i < 200 && saved[1] != 2; i++) {
            Pilot.sleep(50);
            saved = Harness.record("soap_rms");
        }
        assertEquals(2, game.phase);
        assertEquals("phase 2 is saved", 2, saved[1]);
        assertEquals("in the room where it begins", 5, saved[2]);
        Pilot.story();
        assertTrue("phase 2 shows its timer", game.timerVisible);
        Pilot.closeDialogs();
        long timer = GameState.bonusTimer;
        Pilot.sleep(500);
        assertTrue("and runs it", GameState.bonusTimer < timer && timer > 290000L);
        assertEquals("passenger counting is on", 1, GameState.stageFlags[0]);

        Pilot.saveProgress(5, 0);
        Pilot.press(GameView.softRightKey);
        assertTrue(Harness.waitState(10, 10000));
        Pilot.press(GameView.softLeftKey);
        Pilot.skipTitleSlide();
        // With a save the carousel opens on CONTINUE, so fire loads the phase 5 record written
        // just before.
        Pilot.press(Pilot.FIRE);
        Pilot.story();
        assertEquals(5, game.phase);
        Pilot.closeDialogs();
        byte[] boss = GameState.units[2];
        assertEquals("the boss snake", 5, boss[0]);
        Pilot.walkTo(4, 8);
        Pilot.stepUntilDialog(Pilot.UP);
        Pilot.closeDialogs();
        Pilot.walkTo(4, 5);
        // Each pass does one thing: close a dialog, wait while Flynn's action is 21 or 4, walk
        // back to (4, 5) if he has moved, turn to face up, or taser. boss is the live unit array,
        // so its action byte reaching 7 ends the loop.
        for (int i = 0; i < 300 && boss[12] != 7 && game.currentState == 15; i++) {
            byte[] p = Pilot.player();
            if (GameState.dialogOpen) {
                Pilot.press(Pilot.FIRE);
            } else if (p[12] == 21 || p[12] == 4) {
                Pilot.sleep(20);
            } else if (p[1] != 4 || p[2] != 5) {
                Pilot.walkTo(4, 5);
            } else if (p[5] != 0) {
                Pilot.face(0);
            } else {
                Pilot.press(Pilot.TASER);
            }
        }
        assertEquals("the boss snake is dead", 7, boss[12]);
        Pilot.walkTo(3, 5);
        Pilot.walkTo(3, 4);
        Pilot.stepUntilDialog(Pilot.UP);
        assertEquals("the game is won", 1, GameState.stageFlags[7]);
        Pilot.closeDialogs();
        assertTrue("the ending text", Harness.waitState(9, 10000));
        for (int i = 0; i < 10 && game.currentState == 9; i++) {
            Pilot.press(Pilot.FIRE);
        }
        assertTrue("then the credits", Harness.waitState(6, 10000));
        assertEquals("ABOUT", 4, game.menuIndex);
        assertTrue(game.submenuOpen);
    }
}
