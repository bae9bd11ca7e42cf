package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9, phases 3 and 4: from a saved phase 3 in room 1, Flynn picks up the tools of rooms 1 and
 * 0 and takes them to the fuse box, which saves phase 4 and shows its story; Jones then picks up
 * the ingredients of the cargo hold and brings them to the red spot, which saves phase 5. The
 * tools and ingredients lie in every room; the counts of the rooms not walked here are given.
 */
public class CollectTest {

    static GameState game;

    @Test
    public void toolsAndIngredientsEndTheirPhases() throws Exception {
        Pilot.continueFrom(3, 1);
        game = Pilot.game;
        assertEquals(3, game.phase);
        assertEquals("tool pickup is on", 1, GameState.stageFlags[2]);
        GameState.toolCount = 5;
        collect(1);
        Pilot.walkTo(11, 22);
        game.view.keyPressed(Pilot.DOWN);
        for (int i = 0; i < 300 && (game.levelIndex != 0 || GameState.units != GameState.cellCoords[0] || game.exitRequested); i++) {
            Pilot.sleep(10);
        }
        game.view.keyReleased(Pilot.DOWN);
        collect(1);
        assertEquals("nine tools", 1, GameState.stageFlags[3]);
        Pilot.tryWalkTo(13, 3);
        Pilot.stepUntilDialog(Pilot.UP);
        Pilot.closeDialogs();
        assertSaved(4);
        Pilot.story();
        assertEquals("Jones in the cargo hold", 5, game.levelIndex);
        assertEquals(1, Pilot.player()[0]);
        GameState.ingredientCount = 7;
        collect(2);
        assertEquals("nine ingredients", 1, GameState.stageFlags[5]);
        Pilot.tryWalkTo(13, 4);
        Pilot.closeDialogs();
        assertSaved(5);
    }

    /** Walks onto each marker of a kind in the room; each one is taken. */
    static void collect(int kind) throws Exception {
        for (int r = 0; r < 23; r++) {
            for (int c = 0; c < 16; c++) {
                if (GameState.currentPlacement[r][c] == kind) {
                    int count = GameState.toolCount + GameState.ingredientCount;
                    Pilot.walkTo(c, r);
                    // The step that brought him here may have ended on the cell's edge: a step
                    // within the cell takes what lies there.
                    for (int i = 0; i < 5 && GameState.currentPlacement[r][c] != 0; i++) {
                        Pilot.hold(Pilot.player()[3] >= 16 ? Pilot.LEFT : Pilot.RIGHT, 100);
                    }
                    assertTrue("taken at " + c + "," + r + ": " + Pilot.where(), GameState.currentPlacement[r][c] == 0
                            && (GameState.toolCount + GameState.ingredientCount == count + 1 || GameState.stageFlags[kind * 2 + 1] == 1));
                }
            }
        }
    }

    static void assertSaved(int phase) throws Exception {
        assertTrue("the phase change shows the story: " + Pilot.where(), Harness.waitState(11, 10000));
        assertEquals(phase, game.phase);
        for (int i = 0; i < 200 && Harness.record("soap_rms")[1] != phase; i++) {
            Pilot.sleep(50);
        }
        assertEquals("phase " + phase + " is saved", phase, Harness.record("soap_rms")[1]);
    }
}
