package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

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
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "Lanvilia.Lanvilia_2" });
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
	 * Starts the MIDlet again in the same emulator, whose record stores stay, as a phone starts
	 * the game anew once the last run has ended.
	 */
	public static BlokusGameScreen restart() throws Exception {
		Object last = game.midlet;
		game.thread.join(5000);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000L;
		while (game.midlet == last || game.state == 0) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("the MIDlet did not start again");
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != last && midlet instanceof Lanvilia_2 && ((Lanvilia_2) midlet).game != null)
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
			if (game.state < 5 || game.state == 39)
				key(game.state == 39 ? LEFT_SOFT : Canvas.KEY_NUM5);
			Thread.sleep(50);
		}
		return game;
	}

	/**
	 * Presses and releases a key as the phone's keypad would, and waits until the game loop has
	 * handled it. The key goes in only while the loop thread is parked outside the step that reads
	 * and then clears the key; holding the lock that ends a repaint's wait keeps it there.
	 */
	public static void key(int keyCode) throws Exception {
		Field field = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
		field.setAccessible(true);
		Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
		dispatcher.setAccessible(true);
		Object lock = field.get(dispatcher.get(Display.getDisplay(game.midlet)));
		long end = System.currentTimeMillis() + 5000L;
		for (boolean pressed = false; !pressed; Thread.sleep(1)) {
			synchronized (lock) {
				if (atRest() || System.currentTimeMillis() > end) {
					game.view.keyPressed(keyCode);
					game.view.keyReleased(keyCode);
					pressed = true;
				}
			}
		}
		end = System.currentTimeMillis() + 5000L;
		while ((game.keyCode != 0 || !atRest()) && System.currentTimeMillis() < end)
			Thread.sleep(2);
	}

	/**
	 * true while the loop thread is parked and not between reading and clearing a key (except in
	 * the wait for [5] after "Time Is Up!", which reads the key itself).
	 */
	private static boolean atRest() {
		if (game.thread.getState() == Thread.State.RUNNABLE)
			return false;
		StackTraceElement[] stack = game.thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getMethodName().equals("playTurn"))
				return true;
			if (stack[i].getMethodName().equals("processInput"))
				return false;
		}
		return true;
	}

	/**
	 * From the main menu into a Regular 2 Players game with the default names and avatars, until
	 * player one picks a piece.
	 */
	public static void twoPlayerGame() throws Exception {
		key(Canvas.KEY_NUM5); // Play
		if (!waitState(16, 5000))
			throw new IllegalStateException("no Game Type screen, state " + game.state);
		key(Canvas.KEY_NUM5); // Regular
		keys(Canvas.KEY_NUM8, 2); // 2 Players
		key(Canvas.KEY_NUM5);
		namesAndAvatars();
	}

	/**
	 * Takes the default names and avatars of both players, until player one picks a piece.
	 */
	public static void namesAndAvatars() throws Exception {
		keys(BoardView.fireKey, 4);
		if (!waitTurn(0, 5000))
			throw new IllegalStateException("no game, state " + game.state);
	}

	/**
	 * Waits until a confirmation panel has grown open (it takes no keys while it grows).
	 */
	public static void panelOpen() throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (game.needsRedraw && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	public static void keys(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(keyCode);
	}

	/**
	 * Waits for a state of the screen; false if it does not come within ms.
	 */
	public static boolean waitState(int state, long ms) throws Exception {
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
	public static boolean waitTurn(int t, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameSession.turn != t) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * Plays one move for the side whose turn it is by keys: finds a held piece, an orientation
	 * from its menu and a cursor where the rules let it go, then picks, turns, moves and places it.
	 * Returns false if no such move exists.
	 */
	public static boolean playMove() throws Exception {
		int[] move = findMove();
		if (move == null)
			return false;
		while (GameSession.selectedPiece != move[0])
			key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		if (move[1] >= 4)
			key(Canvas.KEY_NUM8);
		while (game.rotationIndex != move[1] && game.pieceType != game.symNone)
			key(Canvas.KEY_NUM6);
		if (game.pieceType != game.symNone)
			key(Canvas.KEY_NUM5);
		while (game.cursorX < move[2])
			key(Canvas.KEY_NUM6);
		while (game.cursorX > move[2])
			key(Canvas.KEY_NUM4);
		while (game.cursorY < move[3])
			key(Canvas.KEY_NUM8);
		while (game.cursorY > move[3])
			key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		return true;
	}

	/**
	 * {piece, orientation index, cursor x, cursor y} of a legal move of the side picking a piece
	 * (turn 0 or 2), the biggest piece first; null if there is none.
	 */
	public static int[] findMove() {
		byte mark = (byte) (GameSession.turn == 0 ? 1 : -1);
		boolean[] held = mark == 1 ? GameSession.piecesA : GameSession.piecesB;
		boolean first = true;
		for (int i = 0; i < 21; i++)
			first &= held[i];
		Level saved = GameSession.currentPiece;
		try {
			for (int p = 20; p >= 0; p--) {
				if (!held[p])
					continue;
				byte[] set = BlokusGameScreen.rotationSets[game.pieceTypes[p]];
				for (int o = 0; o < Math.max(1, set.length); o++) {
					GameSession.currentPiece = GameSession.pieces[p];
					if (set.length > 0)
						BoardView.applyOrientation(set[o]);
					byte[][] cells = GameSession.currentPiece.cells;
					for (int x = -6; x < 14; x++)
						for (int y = -6; y < 14; y++)
							if (legal(cells, x, y, mark, first))
								return new int[] { p, o, x, y };
				}
			}
			return null;
		} finally {
			GameSession.currentPiece = saved;
		}
	}

	/**
	 * The placement rules, as the tutorial states them.
	 */
	public static boolean legal(byte[][] cells, int cx, int cy, byte mark, boolean first) {
		byte[][] b = GameSession.board;
		boolean ok = false;
		int start = mark == 1 ? 9 : 4;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++) {
				if (cells[i][j] != 1)
					continue;
				int x = cx + i, y = cy + j;
				if (x < 0 || y < 0 || x > 13 || y > 13 || b[x][y] == 1 || b[x][y] == -1)
					return false;
				for (int d = 0; d < 4; d++) {
					int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if (nx >= 0 && ny >= 0 && nx < 14 && ny < 14 && b[nx][ny] == mark)
						return false;
					int dx = x + (d < 2 ? 1 : -1), dy = y + (d % 2 == 0 ? 1 : -1);
					if (!first && dx >= 0 && dy >= 0 && dx < 14 && dy < 14 && b[dx][dy] == mark)
						ok = true;
				}
				if (first && x == start && y == start)
					ok = true;
			}
		return ok;
	}
}
