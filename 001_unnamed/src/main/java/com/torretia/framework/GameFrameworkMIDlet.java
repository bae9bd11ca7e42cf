package com.torretia.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet lifecycle controller for a simple game app.
 * <p/>
 * Responsibilities:
 * <ul>
 *   <li>Hold the {@link GameModel} (game logic / update loop)</li>
 *   <li>Attaching a {@link GameView} (canvas / renderer) to the current {@link Display}</li>
 *   <li>Holding the {@link RecordStore} used for persistence</li>
 * </ul>
 * <p/>
 * Lifecycle notes:
 * <ul>
 *   <li>{@link #startApp()} reads the MIDlet version while no model exists yet.</li>
 *   <li>{@link #pauseApp()} does nothing.</li>
 *   <li>{@link #destroyApp(boolean)} performs no cleanup.</li>
 * </ul>
 */
public class GameFrameworkMIDlet extends MIDlet {

    /**
     * Stays null unless another class assigns it, so startApp() reads the version on every call
     * until a model is set.
     */
    public GameModel model;
    public RecordStore gameRS;
    /**
     * Static, so it outlives this instance and is shared by every class that reads it.
     */
    public static String version;

    public void startApp() {
        if (model == null) {
            // Null if the descriptor or manifest has no MIDlet-Version attribute.
            version = getAppProperty("MIDlet-Version");
        }
    }

    public void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Attaches the provided game view to the active Display.
     *
     * @param view the GameView to display
     */
    public void attachDisplay(GameView view) {
        // The view only becomes visible once it is set on this MIDlet's Display.
        Display.getDisplay(this).setCurrent(view);
    }
}
