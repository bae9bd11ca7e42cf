package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 1, the start: "Enable Sounds?", the three logos, the title slide and the carousel.
 */
public class MenuTest {

    /**
     * YES plays the intro and saves sound on; the first logo gives way after its 3 s, the other
     * two to a key; the title opens and slides in, and a key meanwhile only ends the slide; the
     * carousel steps over CONTINUE while no game is saved, wrapping at both ends.
     */
    @Test
    public void startShowsLogosTitleAndCarouselWithoutContinue() throws Exception {
        GameState game = Harness.start();
        assertTrue(Harness.waitState(12, 20000));
        Thread.sleep(200); // a frame or more on the prompt, as a player answers
        long pressed = System.currentTimeMillis();
        Harness.key(GameView.softLeftKey);
        assertEquals("YES leads to the first logo", 3, game.currentState);
        assertTrue(game.musicEnabled);
        assertEquals("the intro track plays", Player.STARTED, game.musicPlayers[0].getState());
        assertArrayEquals("sound on and tutorial on are saved", new byte[] {1, 1}, Harness.record("soap_settings"));

        assertTrue("the first logo leaves by itself", Harness.waitState(4, 5000));
        // its 3 s count from the frame before YES, starting the music included
        assertTrue("the first logo stays its 3 s", System.currentTimeMillis() - pressed > 2800);
        Harness.key(GameView.fireKey);
        assertEquals(5, game.currentState);
        Harness.key(GameView.fireKey);
        assertEquals("the title screen", 6, game.currentState);

        int startX = game.leftX;
        long end = System.currentTimeMillis() + 10000;
        while (game.leftX < startX + 8) {
            assertTrue("the panels open, then the titles slide in", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertTrue(game.leftX < 14);
        Harness.key(GameView.fireKey);
        assertEquals(6, game.currentState);
        assertFalse("a key during the slide chooses nothing", game.submenuOpen);
        assertEquals("it ends the slide", 14, game.leftX);
        assertEquals(GameScreenView.screenWidth - 14, game.rightX);

        assertEquals("no save: NEW GAME first", 0, game.menuIndex);
        int[] right = {2, 3, 4, 5, 0};
        for (int i = 0; i < right.length; i++) {
            Harness.key(GameView.rightKey);
            assertEquals("right, step " + i, right[i], game.menuIndex);
        }
        Harness.key(GameView.leftKey);
        assertEquals("left wraps to QUIT", 5, game.menuIndex);
        Harness.key(GameView.leftKey);
        Harness.key(GameView.leftKey);
        Harness.key(GameView.leftKey);
        Harness.key(GameView.leftKey);
        assertEquals("left from OPTIONS steps over CONTINUE", 0, game.menuIndex);
        assertEquals(6, game.currentState);
        assertFalse(game.submenuOpen);
    }
}
