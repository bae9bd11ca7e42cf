/*
 * Opens HELP from a fresh start's carousel and pages it with the fire key, checking that each page
 * begins where the previous one ended and that the last page stays open on fire. It then opens
 * ABOUT and checks that the scroll offset keeps growing and starts lower when ABOUT is reopened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torretia.framework.GameView;

/**
 * Job 5: HELP pages its text, ABOUT scrolls the credits; BACK returns to the carousel.
 */
public class HelpAboutTest {

    @Test
    public void helpPagesAndAboutScrollsThenBackReturns() throws Exception {
        Harness.start();
        GameState game = Harness.toMenu(false);
        // With no save the carousel steps over CONTINUE, so two right presses go from NEW GAME at
        // 0, through 2, to HELP at 3.
        Harness.key(GameView.rightKey);
        Harness.key(GameView.rightKey);
        assertEquals("HELP", 3, game.menuIndex);
        Harness.key(GameView.fireKey);
        assertTrue(game.submenuOpen);
        Thread.sleep(200);
        // Paging goes on while the page end lastSelected differs from the page start currentPick;
        // the bound of 10 pages stops a help that never ends.
        for (int page = 0; GameState.lastSelected >= 0 && GameState.currentPick != GameState.lastSelected; page++) {
            assertTrue("the help ends", page < 10);
            int next = GameState.lastSelected;
            Harness.key(GameView.fireKey);
            assertEquals("NEXT shows the text from where the page ended", next, GameState.currentPick);
            Thread.sleep(200);
        }
        Harness.key(GameView.fireKey);
        assertTrue("the last page stays", game.submenuOpen);
        Harness.key(GameView.softRightKey);
        assertFalse("BACK", game.submenuOpen);
        assertEquals(6, game.currentState);

        Harness.key(GameView.rightKey);
        assertEquals("ABOUT", 4, game.menuIndex);
        Harness.key(GameView.fireKey);
        assertTrue(game.submenuOpen);
        Thread.sleep(500);
        int scroll = game.menuScroll;
        assertTrue("the credits scroll", scroll > 0);
        Thread.sleep(300);
        assertTrue("and go on scrolling", game.menuScroll > scroll);
        Harness.key(GameView.softRightKey);
        assertFalse("BACK", game.submenuOpen);
        Harness.key(GameView.fireKey);
        assertTrue("the credits start again from the top", game.menuScroll < scroll);
    }
}
