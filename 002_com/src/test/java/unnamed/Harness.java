package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Lanvilia.Lanvilia_2;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and drives it through its view.
 */
public final class Harness {

	public static BlokusGameScreen game;

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/**
	 * Starts the MIDlet and waits until its screen runs.
	 */
	public static BlokusGameScreen start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Lanvilia.Lanvilia_2" });
		long end = System.currentTimeMillis() + 20000L;
		while (game == null || game.state == 0) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("the MIDlet did not start");
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Lanvilia_2)
				game = ((Lanvilia_2) midlet).game;
			Thread.sleep(20);
		}
		return game;
	}

	/**
	 * Starts the MIDlet and skips the logos and the title to the main menu.
	 */
	public static BlokusGameScreen startAtMenu() throws Exception {
		start();
		long end = System.currentTimeMillis() + 20000L;
		while (game.state != 9) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("no main menu, state " + game.state);
			if (game.state < 5)
				key(Canvas.KEY_NUM5);
			Thread.sleep(50);
		}
		return game;
	}

	/**
	 * Presses and releases a key as the phone's keypad would, and waits until the game loop has
	 * handled it.
	 */
	public static void key(int keyCode) throws InterruptedException {
		game.view.keyPressed(keyCode);
		game.view.keyReleased(keyCode);
		long end = System.currentTimeMillis() + 5000L;
		while (game.keyCode != 0 && System.currentTimeMillis() < end)
			Thread.sleep(2);
		Thread.sleep(30);
	}

	public static void keys(int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			key(keyCode);
	}

	/**
	 * Waits for a state of the screen; false if it does not come within ms.
	 */
	public static boolean waitState(int state, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (game.state != state) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * Waits until it is the turn t; false if it does not come within ms.
	 */
	public static boolean waitTurn(int t, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (GameSession.turn != t) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}
}
