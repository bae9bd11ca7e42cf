/*
 * Drives a new game through Pilot from the title menu into its first room, then checks walking,
 * stomping, the taser and the plane map by reading GameState and the player's byte array as the
 * game thread changes them. Keys go in through the game view or Pilot helpers, and each check
 * polls with short sleeps up to a bound, since the game loop runs on its own thread. The steps
 * depend on their order: the dialogs must close before walking, and the overheat check builds on
 * the shots fired before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 7, play: in the first room of a new game the opening dialog pages and closes with 5, the
 * player walks, stomps while 5 is held, fires the taser with 0 until it overheats, and the left
 * soft key hides and shows the plane map.
 */
public class PlayTest {

    @Test
    public void walksStompsTasersAndTogglesTheMap() throws Exception {
        GameState game = Pilot.toMenu();
        Pilot.newGame();
        assertTrue("the phase 1 script opens its dialog", GameState.dialogOpen);
        Pilot.closeDialogs();
        assertFalse("5 pages and closes the dialog", GameState.dialogOpen);

        // The checks below read this same array again after keys are held, without calling
        // player() again.
        byte[] player = Pilot.player();
        int col = player[1];
        Pilot.hold(Pilot.LEFT, 500);
        assertTrue("4 walks left, column " + player[1], player[1] < col);
        assertEquals("facing left", 2, player[5]);

        game.view.keyPressed(Pilot.FIRE);
        boolean stomped = false;
        // Polls every 40 ms, at most 200 times (about 8 s), for action 5 while 5 stays pressed;
        // the key is released either way.
        for (int i = 0; i < 200 && !stomped; i++) {
            Pilot.sleep(40);
            stomped = player[12] == 5;
        }
        game.view.keyReleased(Pilot.FIRE);
        assertTrue("holding 5 stomps (action 5)", stomped);
        Pilot.sleep(500);

        assertEquals("full taser charge", 40, GameState.energy);
        Pilot.press(Pilot.TASER);
        // Waits at most 60 × 50 ms and stops as soon as the charge leaves 40, so the shot is seen
        // without a fixed delay.
        for (int i = 0; i < 60 && GameState.energy == 40; i++) {
            Pilot.sleep(50);
        }
        assertTrue("0 fires the taser, charge " + GameState.energy, GameState.energy < 40);
        // Fires every 150 ms, at most 30 shots, until energyEmpty reports the overheat.
        for (int i = 0; i < 30 && GameState.energyEmpty == 0; i++) {
            Pilot.press(Pilot.TASER);
            Pilot.sleep(150);
        }
        assertEquals("the taser overheats when its charge is spent", 1, GameState.energyEmpty);
        int charge = GameState.energy;
        Pilot.press(Pilot.TASER);
        Pilot.sleep(300);
        // Greater or equal, because the charge may refill during the 300 ms but must not drop.
        assertTrue("no shot while overheated, the charge refills", GameState.energy >= charge);

        // Compares against the starting value, so the check holds whether the map starts shown or
        // hidden.
        boolean map = GameState.radarVisible;
        Pilot.press(GameView.softLeftKey);
        for (int i = 0; i < 60 && GameState.radarVisible == map; i++) {
            Pilot.sleep(50);
        }
        assertEquals("the left soft key toggles the plane map", !map, GameState.radarVisible);
        Pilot.press(GameView.softLeftKey);
        for (int i = 0; i < 60 && GameState.radarVisible != map; i++) {
            Pilot.sleep(50);
        }
        assertEquals(map, GameState.radarVisible);
        assertEquals("still playing", 15, game.currentState);
    }
}
