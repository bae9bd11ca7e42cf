package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.torretia.framework.GameView;

/**
 * The rules that play rests on, in one game continued from a saved phase 2 (so the record store is
 * read back): a wall stops a move, the exit at the foot of a room leads into the room below, a
 * passenger is freed by tasering the snake that holds it (a hit it lives through shows its hurt
 * animation), and when the phase timer runs out the game is over: CONTINUE restarts the phase from
 * the record with its count at zero, MENU leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    static GameState game;

    @BeforeClass
    public static void continuePhaseTwo() throws Exception {
        Pilot.continueFrom(2, 5);
        game = Pilot.game;
        Pilot.closeDialogs();
    }

    @Test
    public void a_wallStopsAMove() throws Exception {
        assertEquals("phase 2 read back from the record store", 2, game.phase);
        assertEquals("in its room", 5, game.levelIndex);
        byte[] player = Pilot.player();
        Pilot.walkTo(14, 4);
        Pilot.hold(Pilot.RIGHT, 800);
        assertEquals("the wall in column 15 holds Flynn in column 14", 14, player[1]);
        assertEquals("at the edge of his cell", 24, player[3]);
    }

    @Test
    public void b_exitLeadsToTheRoomBelow() throws Exception {
        Pilot.walkTo(11, 22);
        game.view.keyPressed(Pilot.DOWN);
        for (int i = 0; i < 300 && game.levelIndex == 5; i++) {
            Pilot.sleep(5);
        }
        game.view.keyReleased(Pilot.DOWN);
        Pilot.sleep(300);
        int row = Pilot.player()[2];
        assertEquals("through the door into room 4", 4, game.levelIndex);
        assertTrue("in at its top, row " + row, row <= 2);
    }

    @Test
    public void c_taserFreesAPassenger() throws Exception {
        byte[][] units = GameState.units;
        int passenger = 0;
        while (!(units[passenger] != null && units[passenger][0] == 4 && units[passenger][17] == 1)) {
            passenger++;
        }
        byte[] held = units[passenger];
        byte[] snake = units[held[15]];
        int side = Pilot.walkable(held[1] + 1, held[2]) ? 1 : -1;
        Pilot.walkTo(held[1] + side, held[2]);
        // Twice the health of the map's snakes, so the first taser hit leaves it alive.
        snake[20] = 10;
        boolean hurt = false;
        for (int i = 0; i < 20 && snake[12] != 10 && snake[12] != 7; i++) {
            Pilot.face(side > 0 ? 2 : 3);
            Pilot.press(Pilot.TASER);
            for (int j = 0; j < 60; j++) {
                hurt |= snake[12] == 9 && snake[6] == 17;
                Pilot.sleep(5);
            }
        }
        assertTrue("a hit that leaves the snake alive shows its hurt animation (action 9, code 17)", hurt);
        for (int i = 0; i < 40 && GameState.passengersFreed == 0; i++) {
            Pilot.sleep(50);
        }
        assertEquals("one passenger freed: " + Pilot.where(), 1, GameState.passengersFreed);
    }

    @Test
    public void d_timerRunsOut() throws Exception {
        GameState.bonusTimer = 1000L;
        assertTrue("game over when the phase timer runs out", Harness.waitState(2, 10000));
        Pilot.press(GameView.softLeftKey);
        Pilot.story();
        assertEquals("CONTINUE restarts phase 2", 2, game.phase);
        assertEquals("in the saved room", 5, game.levelIndex);
        assertEquals("with no passenger freed", 0, GameState.passengersFreed);
        assertTrue("a full timer", GameState.bonusTimer > 290000L);

        Pilot.closeDialogs();
        GameState.bonusTimer = 1000L;
        assertTrue(Harness.waitState(2, 10000));
        Pilot.press(GameView.softRightKey);
        assertTrue("MENU returns to the title menu", Harness.waitState(6, 10000));
    }
}
