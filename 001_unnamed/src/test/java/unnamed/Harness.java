package unnamed;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.torretia.framework.GameView;

import soap2.SnakesOnAPlane;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and drives it through its view.
 */
public final class Harness {

    public static GameState game;

    /**
     * Starts the MIDlet and waits until its game thread runs.
     */
    public static GameState start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "soap2.SnakesOnAPlane"});
        return started(null, "the game thread did not start");
    }

    /**
     * Waits until a game other than last runs its game thread.
     */
    private static GameState started(GameState last, String failure) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (game == last || game.thread == null || !game.running) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(failure);
            }
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof SnakesOnAPlane) {
                game = (GameState) ((SnakesOnAPlane) midlet).model;
            }
            Thread.sleep(10);
        }
        return game;
    }

    /**
     * Presses a key by its key code on the game's view, waits until the game loop has taken it,
     * then releases it. Hold it instead with game.view.keyPressed alone.
     */
    public static void key(int keyCode) throws Exception {
        game.view.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 2000L;
        while (game.pendingKey != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        game.view.keyReleased(keyCode);
    }

    /**
     * Waits for a state; false if it does not come within ms.
     */
    public static boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (game.currentState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * Answers "Enable Sounds?" (YES or NO), skips the three logos and the title slide by the fire
     * key, and returns once the carousel takes keys.
     */
    public static GameState toMenu(boolean sound) throws Exception {
        if (!waitState(12, 60000)) {
            throw new IllegalStateException("no \"Enable Sounds?\" prompt, state " + game.currentState);
        }
        key(sound ? GameView.softLeftKey : GameView.softRightKey);
        for (int i = 0; i < 3 && game.currentState != 6; i++) {
            key(GameView.fireKey);
        }
        if (!waitState(6, 20000)) {
            throw new IllegalStateException("no title screen, state " + game.currentState);
        }
        while (game.leftX != 14 || game.rightX != GameScreenView.screenWidth - 14) {
            key(GameView.fireKey);
        }
        return game;
    }

    /**
     * Starts the MIDlet again in the same emulator, so the record stores of the last run stay,
     * as on a phone where the game is started anew. The last run must have ended.
     */
    public static GameState restart() throws Exception {
        GameState last = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(last, "the game did not start again");
    }

    /**
     * Record 1 of a record store, null if there is none. MicroEmulator shares one store object
     * with a single open flag between all who open it, so this leaves it open (a close here while
     * the game saves would fail the game's save) and reads again if the game closes it meanwhile.
     */
    public static byte[] record(String store) throws Exception {
        for (int i = 0;; i++) {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(5);
            }
        }
    }

    /**
     * From the carousel: QUIT, "Quit Game?" YES; waits until the game loop has ended.
     */
    public static void quit() throws Exception {
        while (game.menuIndex != 5) {
            key(GameView.leftKey);
        }
        key(GameView.fireKey);
        key(GameView.fireKey);
        game.thread.join(5000);
    }
}
