package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
        long end = System.currentTimeMillis() + 20000L;
        while (game == null || game.thread == null || !game.running) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game thread did not start");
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
}
