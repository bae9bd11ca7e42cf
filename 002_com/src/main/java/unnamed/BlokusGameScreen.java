/*
 * Runs the game's screens as a numbered state machine kept in state. onInput runs each loop: it
 * refreshes the screen timer, sends the mapped key to handleKey and applies timed screen changes.
 * onUpdate moves on from screen 0 and starts computer turns. Within this class, state changes only
 * through setScreen, which first calls loadScreenResources to swap the images array and restart
 * the timer. Board, players and turns live in GameSession's static fields, which the key handlers
 * change and then flag for drawing through the static redraw flags. Settings, six high-score
 * tables and one saved game are kept in RMS record stores, each written and read field by field in
 * a fixed order.
 */
package unnamed;

import Lanvilia.Lanvilia_2;

import com.torretia.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BlokusGameScreen extends GameModel {

	/**
	 * loadFonts fills seven images per array, one per /fonts/N.png file: three arrays tinted to
	 * one colour each, and fontImages holding the files as they are.
	 */
	public Image[] fontLightImages;
	public Image[] fontImages;
	public Image[] fontGoldImages;
	public Image[] fontPurpleImages;
	/**
	 * One tinted copy of /fonts/1.png, made after the seven-file loop.
	 */
	public Image redFontImage;
	/**
	 * Slot 2 holds bg.png and slots 0 and 1 hold bg1.png and bg2.png; the array is dropped on
	 * screen 1 and loaded again when the splash screen takes a key.
	 */
	public Image[] menuBackgrounds;

	/**
	 * Scratch buffers for tintFont that hold one font file's bytes and palette only while that
	 * file is tinted; they are nulled right after so the memory can be collected.
	 */
	public byte[] fontPngBytes;
	public byte[][] fontPalette;
	/**
	 * Glyph size, taken from fontLightImages[0] at the end of loadFonts.
	 */
	public static byte fontHeight;
	public static byte fontWidth;

	public GameSession session;
	/**
	 * Milliseconds since startTime, refreshed at the start of every onInput; processInput restarts
	 * the count, so on menu screens it measures time since the last key or screen change.
	 */
	public long elapsedMillis;
	public long startTime = System.currentTimeMillis();
	/**
	 * Main menu item, wrapping over mainMenuItems; screen 10 reads it again to decide where the
	 * transition leads.
	 */
	public byte mainMenuIndex;
	public byte creditsPage;
	public byte rulesStepCount;
	public byte menuCursor;
	public byte menuScroll;
	public byte optionsIndex;
	/**
	 * A position in currentRotations, not an orientation code; the code applyOrientation receives
	 * is currentRotations[rotationIndex].
	 */
	public byte rotationIndex = 0;
	/**
	 * Symmetry kind of the selected piece, copied from pieceTypes; it decides which orientations
	 * handleBoardKey can step through.
	 */
	public byte pieceType = 0;
	public byte avatarIndex = 0;
	public byte rulesPage = 0;
	public byte rulesPageMax = 0;
	public boolean rulesLateSection = false;
	public int[] rulesOffsets;
	public boolean soundOn = true;
	/**
	 * The constructor forces both to false after loading settings; with keysOptionEnabled false
	 * the options cursor skips item 1.
	 */
	public boolean keysOn = false;
	public boolean keysOptionEnabled = false;
	public static boolean quitConfirmShown = false;
	/**
	 * Marks a message box that the fire key must dismiss before play goes on; while it is set,
	 * updateElapsed stamps pauseTime again on every loop.
	 */
	public static boolean messagePending = false;
	/**
	 * Set by commitMove when neither player can move; endTurn then shows the final message through
	 * applyTurn(7) and deletes the saved game.
	 */
	public static boolean saveRequested = false;
	public boolean optionsMenuActive = false;
	public boolean rulesMenuActive = false;
	public boolean scoresMenuActive = false;
	/**
	 * While set, the next game key only closes the info overlay.
	 */
	public boolean showingInfo = false;
	/**
	 * confirmReset is the prompt for clearing the high scores and resetDone the notice shown after
	 * it.
	 */
	public boolean confirmReset = false;
	public boolean resetDone = false;
	public boolean timeUpShown = false;
	public boolean showHud = true;
	public boolean gameMenuOpen = false;
	/**
	 * While true, handleGameKey sends keys to handleBoardKey, which picks the orientation of the
	 * chosen piece.
	 */
	public boolean pieceSelecting = false;
	/**
	 * Board position passed to GameSession.setPreview; a chosen piece starts at 6,6 for player A
	 * and 1,1 for player B.
	 */
	public byte cursorX;
	public byte cursorY;
	/**
	 * While set, the quit and reset prompts ignore every key; this class only ever sets it to
	 * true.
	 */
	public boolean needsRedraw = false;
	/**
	 * Guards onUpdate so beginGame runs only once when a computer moves first.
	 */
	public boolean gameStarted = false;
	/**
	 * Prefix placed before some image paths; with the empty default those paths start at the
	 * resource root.
	 */
	public String themeFolder = "";
	public int offsetX;
	public int offsetY;

	// Rotation symmetry kinds, used as indices into rotationSets
	public byte symNone = 0;
	public byte symTwo = 1;
	public byte symFlip = 2;
	public byte symFour = 3;
	public byte symEight = 4;
	/**
	 * One symmetry kind for each piece index 0 to 20; symNone pieces skip the orientation choice
	 * entirely, and symEight pieces use all eight entries of rotationSets[4].
	 */
	public byte[] pieceTypes = { symNone, symTwo, symTwo, symFlip, symTwo, symEight, symFour, symNone, symFlip, symTwo,
			symEight, symEight, symEight, symFour, symEight, symFour, symFlip, symFour, symFlip, symEight, symNone };

	/**
	 * Multi-tap state for name entry: the last digit pressed (-1 for none), how many times it was
	 * pressed in a row, and the letter it selects, not yet added to input.
	 */
	public static int lastKeyDigit = -1;
	public static int keyPressIndex;
	public static String pendingChar = "";
	public Lanvilia_2 midlet = null;
	/**
	 * While set, only the left soft key (512) is acted on, and it only clears this flag and the
	 * popup.
	 */
	public static boolean transitioning = false;
	public long pauseTime;
	public byte hourglassFrame = 0;

	/**
	 * Static dirty flags for the drawn areas; handlers set only the areas they changed, and
	 * setRedrawAll sets every one except redrawScreen.
	 */
	public static boolean redrawPanel = true;
	public static boolean redrawBoard = true;
	public static boolean redrawAvatars = true;
	public static boolean redrawScorePanel = true;
	public static boolean redrawStatus = true;
	public static boolean redrawGrid = true;
	public static boolean redrawOptions = true;
	public static boolean redrawHelp = true;
	public static boolean redrawScreen = true;

	/**
	 * True while loadScreenResources swaps images.
	 */
	public boolean busy = false;
	public boolean isLocked = false;
	public String pendingMessage = "";
	/**
	 * players holds one Player per entry of musicFiles, created once; player is the one most
	 * recently started.
	 */
	private Player[] players;
	private Player player;
	/**
	 * playMusic takes an index into this array: 0 on the first logo screen, 1 after a won game, 2
	 * after a piece is placed.
	 */
	public static final String[] musicFiles = { "/title.mid", "/win.mid", "/place.mid" };
	public byte setupIndex = 0;
	/**
	 * Orientation codes for each symmetry kind, indexed by the values of pieceTypes; the empty set
	 * for symNone is never stepped through, because such pieces skip handleBoardKey.
	 */
	public static final byte[][] rotationSets = { new byte[0], { 0, 1 }, { 0, 1, 4, 5 }, { 0, 3, 2, 1 },
			{ 0, 3, 2, 1, 7, 6, 5, 4 } };
	/**
	 * Set to rotationSets[pieceType] when a human player picks a piece from the tray.
	 */
	public byte[] currentRotations;
	/**
	 * rulesStart is where the shown rules page begins, and rulesNextStart is stored as the start
	 * of the next page entered; rulesOffsets keeps each page's start so that going back restores
	 * it.
	 */
	public int rulesStart = 0;
	public int rulesNextStart = 0;
	public boolean rulesEarlySection = true;
	/**
	 * Blocked notices from a single commitMove call; bothOut is set only when both notices came in
	 * the same call.
	 */
	public boolean playerAOut = false;
	public boolean playerBOut = false;
	public boolean bothOut = false;
	public boolean fullRedraw = false;
	public static String input = "";
	/**
	 * swapPrompt reuses the swap handler on the end screen; swapPending marks the tournament as
	 * over once its scores are recorded, and rematchWarning is a notice shown before the swap
	 * prompt.
	 */
	public boolean swapPrompt = false;
	public boolean swapPending = false;
	public boolean rematchWarning = false;
	/**
	 * The table last read by loadScores, best first; allScoreNames and allScores hold two tables
	 * side by side for the high-score view.
	 */
	public String[] scoreNames = new String[3];
	public String[] allScoreNames = new String[6];
	public int[] scoreList = new int[3];
	public int[] allScores = new int[6];
	/**
	 * Score table 0 to 5 shown while scoresMenuActive is set.
	 */
	public byte scorePage = 0;
	/**
	 * Free bytes reported by the settings store; it stays 0 if opening the store fails, and
	 * showFirstScreen then shows the low storage screen.
	 */
	public long freeStorage = 0L;
	/**
	 * Key bitmasks kept by BoardView: the actions still held down, and every action pressed plus
	 * 0x8000.
	 */
	public int heldActions;
	public int pressedActions;

	public BlokusGameScreen(Lanvilia_2 midlet) {
		super(midlet);
		this.midlet = midlet;
		// The images array gets 17 slots: 0 to 5 for logos, the timer and hourglass frames, and 6
		// + avatar and 11 + avatar for the two avatar image sets, with avatars 0 to 4.
		imageCount = 17;
		frameTime = 0L;
		createImages();
		initMusic();
		loadFonts();
		view = new BoardView(this);
		session = new GameSession(this);

		// loadSettings sets freeStorage and soundOn, both of which showFirstScreen reads, so it
		// must run before that call.
		initRulesOffsets();
		loadSettings();

		// Forced off after the stored values are read, so the stored keys setting has no effect at
		// start.
		keysOn = false;
		keysOptionEnabled = false;
		// One row per player: slots 0 to 2 hold each tournament game's score and slot 3 the
		// running total.
		GameSession.tournamentScores = new int[2][4];
		showFirstScreen();
	}

	/**
	 * Shows the low storage warning or the sound prompt.
	 */
	public final void showFirstScreen() {
		// Under 5000 free bytes, the warning screen 42 comes first; its soft key then continues
		// the way this method would have.
		if (freeStorage < 5000L) {
			setScreen(42);
			return;
		}
		// If neither branch applies, state is left unchanged; when it is 0, onUpdate then moves to
		// screen 1.
		if (soundOn) {
			setScreen(39);
		}
	}

	private void initRulesOffsets() {
		// Seven rules pages, 0 to 6; each gets one start offset, all 0 until handleStepKey fills
		// them.
		rulesPageMax = 6;
		rulesOffsets = new int[rulesPageMax + 1];

		for (int i = 0; i < rulesPageMax + 1; i++) {
			rulesOffsets[i] = 0;
		}
	}

	private boolean loadSettings() {
		try {
			// Opening with create set makes the store when it is missing, so a first run reaches
			// the record count check with an empty store and keeps the field defaults.
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			freeStorage = rs.getSizeAvailable();
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}
			// The stream wraps _byData before getRecord fills it; this works because
			// ByteArrayInputStream reads the array it was given rather than a copy.
			byte[] _byData = new byte[rs.getRecordSize(1)];
			ByteArrayInputStream bais = new ByteArrayInputStream(_byData);
			DataInputStream dis = new DataInputStream(bais);
			rs.getRecord(1, _byData, 0);

			soundOn = dis.readBoolean();
			keysOn = dis.readBoolean();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			soundOn = true;
			keysOn = true;
			return false;
		}
	}

	private boolean saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// Record 1 holds exactly two booleans, sound and then keys, in the order loadSettings
			// reads them; the first save adds the record and later saves overwrite it.
			RecordStore rs = RecordStore.openRecordStore("settings", true);

			dos.writeBoolean(soundOn);
			dos.writeBoolean(keysOn);

			dos.flush();
			byte[] _byData = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, _byData, 0, _byData.length);
			} else {
				rs.addRecord(_byData, 0, _byData.length);
			}
			baos.reset();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void loadFonts() {
		fontLightImages = new Image[7];
		fontGoldImages = new Image[7];
		fontPurpleImages = new Image[7];
		fontImages = new Image[7];
		for (byte b = 0; b < 7; b++) {
			// The bytes and the palette must be loaded before tintFont runs, because
			// buildPngFromRows reads fontPngBytes as well as the palette passed in.
			fontPngBytes = loadImageData("/fonts/" + b + ".png");
			fontPalette = loadPalette("/fonts/" + b + ".png");
			fontLightImages[b] = tintFont(fontPalette, 16509144);
			fontGoldImages[b] = tintFont(fontPalette, 16763904);
			fontPurpleImages[b] = tintFont(fontPalette, 10027161);
			try {
				fontImages[b] = Image.createImage("/fonts/" + b + ".png");
			} catch (Exception e) {
			}
			fontPngBytes = null;
			fontPalette = null;
		}
		System.gc();
		fontPngBytes = loadImageData("/fonts/1.png");
		fontPalette = loadPalette("/fonts/1.png");
		redFontImage = tintFont(fontPalette, 16711680);
		fontPngBytes = null;
		fontPalette = null;
		System.gc();
		// Each glyph is taken as one fifteenth of the strip's width, so a strip 150 pixels wide
		// gives fontWidth 10; the height is the whole strip.
		fontWidth = (byte) (fontLightImages[0].getWidth() / 15);
		fontHeight = (byte) fontLightImages[0].getHeight();
		loadMenuBackgrounds();
	}

	private void loadMenuBackgrounds() {
		menuBackgrounds = new Image[3];
		// All three loads share one try, so a failure leaves that slot and every later one null;
		// bg.png into slot 2 is tried first.
		try {
			menuBackgrounds[2] = Image.createImage("/mainmenu/bg.png");
			menuBackgrounds[0] = Image.createImage("/mainmenu/bg1.png");
			menuBackgrounds[1] = Image.createImage("/mainmenu/bg2.png");
		} catch (Exception e) {
		}
	}

	private void releaseBackgrounds() {
		menuBackgrounds = null;
		System.gc();
	}

	private void updateElapsed() {
		// While a message is pending, pauseTime is stamped on every loop, so it keeps the time of
		// the last loop that showed one; when it is 0 it is stamped once.
		if (messagePending || pauseTime == 0L) {
			pauseTime = System.currentTimeMillis();
		}
		elapsedMillis = System.currentTimeMillis() - startTime;
	}

	/**
	 * Restarts the screen timer.
	 */
	public final void processInput() {
		// Restarts the count that the timed screen changes and the idle timeout measure.
		startTime = System.currentTimeMillis();
		elapsedMillis = System.currentTimeMillis() - startTime;
	}

	/**
	 * Stops the music that is playing.
	 */
	public final void updateGame() {
		// Only a player in the STARTED state is stopped; stop errors are ignored and the player
		// stays set for releasePlayer.
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private boolean releasePlayer() {
		// If stop or deallocate throws, false is returned and player stays set, so playMusic plays
		// nothing new. A deallocated player is realized again by playMusic before its next start.
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player = null;
			} catch (MediaException e) {
				return false;
			}
		}
		return true;
	}

	private void loadMusic() {
		// One MIDI player per file, created up front; an exception ends the loop and leaves that
		// entry and every later one null, which playMusic checks.
		players = new Player[musicFiles.length];
		try {
			for (int z = 0; z < musicFiles.length; z++) {
				InputStream _is = getClass().getResourceAsStream(musicFiles[z]);
				players[z] = Manager.createPlayer(_is, "audio/midi");
			}
		} catch (Exception e) {
		}
	}

	private void playMusic(byte music) {
		// The previous player is stopped and released first. An out-of-range index, or a tune
		// the device made no player for (loadMusic leaves it null), then leaves silence.
		if (releasePlayer() && music < musicFiles.length && players[music] != null) {
			try {
				player = players[music];
				// The same Player objects are reused for every play; realize brings one back after
				// releasePlayer deallocated it.
				player.realize();
				player.start();
			} catch (MediaException e) {
			}
		}
	}

	private void initMusic() {
		loadMusic();
	}

	/**
	 * Handles the pressed key and the timed screen changes of every game loop.
	 */
	public final void onInput() {
		// The timer is updated first so that the timed checks below see this loop's time.
		updateElapsed();

		if (keyCode != 0) {
			handleKey(mapKeyToAction(activeKey));
		}

		switch (state) {
		case 1:
			// Each logo screen stays three seconds, unless a key skips it through handleKey.
			if (elapsedMillis > 3000L) {
				setScreen(2);
			}
			break;
		case 2:
			if (elapsedMillis > 3000L) {
				setScreen(3);
			}
			break;
		case 3:
			if (elapsedMillis > 3000L) {
				setScreen(4);
			}
			break;
		case 4:
			break;
		case 5:
			// The wait ends when elapsedMillis / 10 reaches half the view width plus 24 (−72 +
			// 96); with a view 240 pixels wide that is 144, so 1440 ms after the screen was
			// entered.
			if (elapsedMillis / 10L >= (view.getWidth() >> 1) - 72 + 96) {
				setScreen(9);
			}
			break;
		case 6:
		case 19:
			// A turn of −1 means no turn has begun; the first loop on the game screen starts turn
			// 0, player A's piece selection.
			if (GameSession.turn == -1) {
				GameSession.startTurn((byte) 0);
			}
			// In game mode 2, running out of time shows the notice, and playTurn then holds the
			// loop until it is dismissed before passing the turn.
			if (GameSession.gameMode == 2 && GameSession.timeLeft <= 0L) {
				timeUp();
				playTurn();
			}
			// While GameSession.placing is set, keyCode is cleared, so a key read during the
			// placement is dropped.
			if (GameSession.placing) {
				keyCode = 0;
			}
			break;
		case 9:
			// Three minutes without a key on this screen, and with no submenu open, moves to
			// screen 19. Key handlers call processInput, which restarts elapsedMillis.
			if (elapsedMillis > 180000L && !optionsMenuActive && !rulesMenuActive && !quitConfirmShown && !scoresMenuActive) {
				setScreen(19);
			}
			break;
		case 10:
			// After the same delay as screen 5, the main menu choice takes effect: 0 starts a
			// game, 1 opens options, 2 the rules and 3 the credits.
			if (elapsedMillis / 10L >= (view.getWidth() >> 1) - 72 + 96) {
				switch (mainMenuIndex) {
				case 0:
					// With a saved game, screen 40 asks whether to continue it; otherwise any
					// leftover save is deleted and setup starts on screen 16 with the default
					// modes.
					if (hasGameSave()) {
						setScreen(40);
					} else {
						deleteGameSave();
						GameSession.gameMode = 1;
						GameSession.difficulty = 1;
						GameSession.opponentMode = 1;
						GameSession.timeLimit = 0;
						setScreen(16);
					}
					break;
				case 1:
					optionsMenuActive = true;
					setScreen(9);
					break;
				case 2:
					rulesMenuActive = true;
					setScreen(9);
					break;
				case 3:
					setScreen(8);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	private Image tintFont(byte[][] fontRows, int color) {
		// Every palette entry is replaced by the same colour, so every palette index maps to that
		// one colour. The top 8 of the 24 colour bits go to slot 0; for example 0x123456 gives
		// entries 0x12, 0x34 and 0x56. The copied old values are overwritten at once, so only the
		// number of entries in fontRows matters.
		byte[][] newFontRows = new byte[fontRows.length][3];
		for (int i = 0; i < newFontRows.length; i++) {
			newFontRows[i][0] = fontRows[i][0];
			newFontRows[i][1] = fontRows[i][1];
			newFontRows[i][2] = fontRows[i][2];
			newFontRows[i][0] = (byte) ((color & 16711680) >>> 16);
			newFontRows[i][1] = (byte) ((color & 65280) >>> 8);
			newFontRows[i][2] = (byte) (color & 255);
		}
		return buildPngFromRows(fontPngBytes, newFontRows);
	}

	/**
	 * Moves on from the first screen and starts computer turns when due.
	 */
	public final void onUpdate() {
		switch (state) {
		case 0:
			// Screen 0 is left on the first update.
			setScreen(1);
			break;
		case 6:
			if (GameSession.gameMode == 3) {
				// At these tutorial steps the board and screen are redrawn on every update; the
				// even steps do so only while a message is up.
				if (GameSession.tutorialStep == 3 || (GameSession.tutorialStep == 4 && messagePending)
						|| GameSession.tutorialStep == 5 || (GameSession.tutorialStep == 6 && messagePending)
						|| GameSession.tutorialStep == 9 || (GameSession.tutorialStep == 10 && messagePending)
						|| GameSession.tutorialStep == 15 || (GameSession.tutorialStep == 16 && messagePending)) {
					redrawBoard = true;
					redrawScreen = true;
					view.refresh();
				}
				if (GameSession.tutorialStep == 7 || GameSession.tutorialStep == 11) {
					redrawScreen = true;
					view.refresh();
				}
			}
			// A new tournament round puts up its title message and skips the computer start check
			// until endTurn clears newRound.
			if (!GameSession.singleMatch && GameSession.newRound) {
				GameSession.messageText = "Tournament Game " + (GameSession.tournamentGame + 1);
				messagePending = true;
				break;
			}
			// When a computer moves first (turn 0 is player A, turn 2 player B), beginGame runs
			// once; gameStarted keeps it from running again.
			if (((GameSession.turn == 0 && GameSession.playerAComputer)
					|| (GameSession.turn == 2 && GameSession.playerBComputer)) && !gameStarted) {
				gameStarted = true;
				GameSession.beginGame(GameSession.turn);
			}
			break;
		case 19:
			if (((GameSession.turn == 0 && GameSession.playerAComputer)
					|| (GameSession.turn == 2 && GameSession.playerBComputer)) && !gameStarted) {
				gameStarted = true;
				GameSession.beginGame(GameSession.turn);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the resources of a screen.
	 * @param screen
	 */
	private void loadScreenResources(int screen) {

		busy = true;
		// Asking for the screen already shown loads nothing and leaves the timer running.
		if (screen == state)
			return;

		// The screen timer restarts on every real screen change; the timed changes in onInput
		// count from here.
		processInput();
		switch (screen) {
		case 1: {
			// The logo screens drop the menu backgrounds; a key on screen 4 loads them again.
			releaseBackgrounds();
			resetFontImages();
			try {
				images[0] = Image.createImage("/mobliss.png");
			} catch (Exception _e) {
			}
			if (soundOn) {
				// updateGame stops any tune that is playing before the title tune starts.
				updateGame();
				playMusic((byte) 0);
			}
			break;
		}
		case 2: {
			resetFontImages();
			try {
				images[0] = Image.createImage("/educationalinsight.png");
			} catch (Exception _e) {
			}
			break;
		}
		case 3: {
			resetFontImages();
			try {
				images[0] = Image.createImage("/torretia.png");
			} catch (Exception _e) {
			}
			break;
		}
		case 4: {
			resetFontImages();
			try {
				images[0] = Image.createImage("/mainmenu/blokus.png");
				images[1] = Image.createImage("/mainmenu/to_go.png");
				images[2] = Image.createImage("/mainmenu/splash.png");
			} catch (Exception _e) {
			}
			break;
		}
		case 19: {
			// Screen 19 sets its own piece and opponent mode, then falls through to load
			// everything screen 6 loads.
			GameSession.selectedPiece = 0;
			GameSession.opponentMode = 4;
		}
		case 6: {
			transitioning = false;
			resetFontImages();
			session.prepare();
			// The worker is started only when none exists; later entries to the game screen reuse
			// it.
			if (GameSession.worker == null) {
				GameSession.workerRequested = true;
				session.startWorker();
			}
			try {
				images[0] = Image.createImage("/logo.png");
				images[1] = Image.createImage("/timer.png");
				// Each avatar's two images go to slots 6 + avatar and 11 + avatar; with avatars 1
				// and 3 those are slots 7, 12, 9 and 14. All loads share one try, so a failed file
				// leaves every later slot null.
				images[6 + GameSession.avatarA] = Image.createImage("/" + (GameSession.avatarA + 1) + "a.png");
				images[11 + GameSession.avatarA] = Image.createImage("/" + (GameSession.avatarA + 1) + "b.png");
				images[6 + GameSession.avatarB] = Image.createImage("/" + (GameSession.avatarB + 1) + "a.png");
				images[11 + GameSession.avatarB] = Image.createImage("/" + (GameSession.avatarB + 1) + "b.png");
				images[2] = Image.createImage("/hg1.png");
				images[3] = Image.createImage("/hg2.png");
				images[4] = Image.createImage("/hg3.png");
				images[5] = Image.createImage("/hg4.png");
			} catch (Exception _e) {
			}
			break;
		}
		case 8: {
			creditsPage = 0;
			break;
		}
		case 12: {
			// Entering the difficulty screen resets the choice to 2 each time, and entering the
			// timer screen resets timeLimit to 1.
			GameSession.difficulty = 2;
			break;
		}
		case 14: {
			GameSession.timeLimit = 1;
			break;
		}
		case 18:
		case 37:
		case 38: {
			// Each name entry screen starts with empty input.
			input = "";
			break;
		}
		case 20: {
			// The end screen is only set up when it is entered from the game; setScreen likewise
			// refuses the switch from anywhere else.
			if (this.state != 6)
				return;

			if (!swapPrompt) {
				if (!GameSession.singleMatch) {
					// The game's scores go into slot tournamentGame and are added to the totals in
					// slot 3. tournamentGame stops rising at 3, and a pending swap sets it to 3 at
					// once, marking the tournament as over.
					GameSession.tournamentScores[0][GameSession.tournamentGame] = GameSession.scoreA;
					GameSession.tournamentScores[1][GameSession.tournamentGame] = GameSession.scoreB;
					GameSession.tournamentScores[0][3] += GameSession.scoreA;
					GameSession.tournamentScores[1][3] += GameSession.scoreB;

					if (GameSession.tournamentGame < 3)
						GameSession.tournamentGame++;

					if (swapPending)
						GameSession.tournamentGame = 3;
				}

				// The win tune plays, with sound on, when a human beats the computer, that is A
				// over a computer B with opponentMode below 3, or B over a computer A in any mode.
				// It also plays for any result when opponentMode is 3.
				if (((GameSession.opponentMode < 3 && GameSession.scoreA > GameSession.scoreB && GameSession.playerBComputer)
						|| (GameSession.scoreB > GameSession.scoreA && GameSession.playerAComputer)) ? soundOn
						: (GameSession.opponentMode == 3 && soundOn)) {
					updateGame();
					playMusic((byte) 1);
				}
			}
		}
		// Screen 20 falls through to here, so the end screen also clears both message texts and
		// loads the menu title and theme avatar images.
		case 5:
		case 9: {
			GameSession.messageText = "";
			pendingMessage = "";
			resetFontImages();
			try {
				images[0] = Image.createImage("/mainmenu/blokus.png");
				images[1] = Image.createImage("/mainmenu/to_go.png");
				images[6] = Image.createImage(themeFolder + "/1a.png");
				images[7] = Image.createImage(themeFolder + "/2a.png");
				images[8] = Image.createImage(themeFolder + "/3a.png");
				images[9] = Image.createImage(themeFolder + "/4a.png");
				images[10] = Image.createImage(themeFolder + "/5a.png");
			} catch (Exception _e) {
			}
			break;
		}
		default:
			break;
		}
		busy = false;
	}

	private void resetFontImages() {
		// Drops every image at once and makes an empty array of imageCount slots; each screen then
		// fills only the slots it uses.
		images = null;
		images = new Image[imageCount];
		System.gc();
	}

	private void timeUp() {
		// Closes the menu and the orientation choice and resets the cursor before the time notice
		// is shown.
		gameMenuOpen = false;
		cursorY = 0;
		cursorX = 0;
		messagePending = true;
		pieceSelecting = false;
		timeUpShown = true;
		showMessage("Time Is Up!");
	}

	public final void showMessage(String text) {
		// Only one message can wait: while one is shown, the new text goes to pendingMessage and
		// replaces any text already waiting there; endTurn moves it up when the shown one is
		// dismissed.
		if (GameSession.messageText == "") {
			GameSession.messageText = text;
			return;
		}
		pendingMessage = text;
	}

	private void showTimedMessage(String name) {
		// The player's name followed by turnMessages[2]; it hides the HUD until the message is
		// dismissed.
		showMessage(name + GameText.turnMessages[2]);
		messagePending = true;
		showHud = false;
	}

	private void playTurn() {
		// Called after time runs out. It keeps refreshing the view until the fire key reaches
		// endTurn, which clears messagePending, or until the game screen is left; it then moves
		// selectedPiece onto a piece the player still has and passes the turn through commitMove.
		do {
			view.refresh();
			if (mapKeyToAction(keyCode) == 16) {
				endTurn();
			}

			if (state != 6)
				messagePending = false;
		} while (messagePending);

		while (!GameSession.piecesA[GameSession.selectedPiece] && GameSession.turn == 0) {
			GameSession.selectedPiece++;
			if (GameSession.selectedPiece > 20)
				GameSession.selectedPiece = 0;
		}

		while (!GameSession.piecesB[GameSession.selectedPiece] && GameSession.turn == 2) {
			GameSession.selectedPiece++;
			if (GameSession.selectedPiece > 20)
				GameSession.selectedPiece = 0;
		}

		commitMove();
	}

	/**
	 * Maps a key code to an action bit; digits stay raw on the name entry screens.
	 */
	public final int mapKeyToAction(int keycode) {
		// Digits 1 to 9 become one bit each, key 1 bit 0 up to key 9 bit 8. So keys 2, 4, 6, 8 and
		// 5 give 2, 8, 32, 128 and 16, the same bits as up, left, right, down and fire, while 7
		// gives 64 (rotate) and 9 gives 256 (flip) in handleGameKey.
		if (keycode >= Canvas.KEY_NUM1 && keycode <= Canvas.KEY_NUM9) {
			if (state != 18 && state != 37 && state != 38) {
				return 1 << (keycode - Canvas.KEY_NUM1);
			}
			// On the three name entry screens the raw key code is kept, so handleNameEntryKey can
			// subtract 48 to get the digit.
			return keycode;
		}
		if (keycode == Canvas.KEY_STAR) {
			return 2048;
		}
		if (keycode == Canvas.KEY_POUND) {
			return 8192;
		}
		if (keycode == Canvas.KEY_NUM0) {
			if (state != 18 && state != 37 && state != 38) {
				return 4096;
			}
			return keycode;
		}
		if (keycode == BoardView.upKey)
			return 2;
		if (keycode == BoardView.downKey)
			return 128;
		if (keycode == BoardView.leftKey)
			return 8;
		if (keycode == BoardView.rightKey)
			return 32;
		if (keycode == BoardView.fireKey)
			return 16;
		if (keycode == BoardView.softKeyLeft)
			return 512;
		if (keycode == BoardView.softKeyRight)
			return 1024;
		// Codes −8 and −11 both map to 65536, which the handlers treat like the right soft key, as
		// back.
		if (keycode == -8)
			return 65536;
		if (keycode == -11)
			return 65536;
		// Unknown keys give −1, which no handler case matches.
		return -1;
	}

	private void handleKey(int action) {
		// During a transition off the game screen, only the left soft key acts, and it only ends
		// the transition; the game screen handles the same case inside handleGameKey, after the
		// tutorial checks.
		if (transitioning && state != 6) {
			if (action == 512) {
				transitioning = false;
				GameSession.popupShown = false;
				if (!rulesMenuActive) {
					showHud = false;
					redrawStatus = true;
					requestRedraw();
				}
				view.refresh();
			}
			return;
		}
		switch (state) {
		case 1:
		case 2:
		case 3:
			// A key skips the rest of a logo's three seconds.
			advanceScreen();
			break;
		case 4:
			loadMenuBackgrounds();
			setScreen(5);
			break;
		case 6:
			handleGameKey(action);
			break;
		case 8:
			handleListKey(action);
			break;
		case 9:
			handleHomeKey(action);
			break;
		case 11:
			handlePlayersKey(action);
			break;
		case 12:
			handleDifficultyKey(action);
			break;
		case 13:
			handleSwapKey(action);
			break;
		case 14:
			handleTimerKey(action);
			break;
		case 16:
			handleNavKey(action);
			break;
		case 17:
			handleModeSelectKey(action);
			break;
		case 18:
		case 37:
		case 38:
			handleNameEntryKey(action);
			break;
		case 19:
			// Any key on screen 19 clears the game and returns to the menu.
			leaveScreen();
			break;
		case 20:
			handleTournamentKey(action);
			break;
		case 21:
		case 30:
		case 31:
			handleSetupKey(action);
			break;
		case 36:
			handleTournamentInfoKey(action);
			break;
		case 39:
			handleSoundOptionKey(action);
			break;
		case 40:
			handleConfirmKey(action);
			break;
		case 42:
			handleLowMemoryKey(action);
			break;
		default:
			break;
		}
	}

	private void handleSetupKey(int action) {
		// Avatar choice on three screens: 21 for the single human player, 30 for player A and 31
		// for player B; up and down cycle avatarIndex through 0 to 4.
		processInput();
		switch (action) {
		case 2:
			avatarIndex--;
			if (avatarIndex < 0)
				avatarIndex = 4;

			// On the second player's avatar screen, the first player's avatar is skipped. For
			// example, with avatarA 2, going up from 3 lands on 1.
			if (state == 31 && GameSession.avatarA == avatarIndex)
				avatarIndex--;

			if (avatarIndex < 0)
				avatarIndex = 4;
			break;
		case 16:
		case 512:
			if (state == 30) {
				input = GameSession.playerBName;
				GameSession.avatarA = avatarIndex;

				// Player B's avatar starts at 0, or at 1 when A took 0, so the two start out
				// different.
				byte freeAvatar = 0;
				if (GameSession.avatarA == 0) {
					freeAvatar = 1;
				}
				avatarIndex = freeAvatar;

				keyCode = 0;
				setScreen(38);
			} else {
				if (state == 31) {
					GameSession.avatarB = avatarIndex;
					avatarIndex = 0;
					keyCode = 0;
				} else {
					// Screen 21 starts a new tournament from game 0 unless a single match was
					// chosen.
					if (!GameSession.singleMatch) {
						GameSession.tournamentGame = 0;
						GameSession.tournamentScores = new int[2][4];
					}
				}
				setScreen(6);
			}
			break;
		case 128:
			avatarIndex++;
			if (avatarIndex >= 5)
				avatarIndex = 0;

			// Going down, A's avatar is skipped the same way: with avatarA 2, going down from 1
			// lands on 3.
			if (state == 31 && GameSession.avatarA == avatarIndex)
				avatarIndex++;

			if (avatarIndex >= 5)
				avatarIndex = 0;
			break;
		case 1024:
		case 65536:
			if (state == 30)
				setScreen(37);
			else if (state == 31)
				setScreen(38);
			else if (state == 21)
				setScreen(18);
			break;
		}
	}

	private void handleTournamentInfoKey(int action) {
		processInput();
		switch (action) {
		// Tournament info screen 36: fire goes on to difficulty, back returns to the match type
		// choice.
		case 16:
		case 512:
			setScreen(12);
			break;
		case 1024:
		case 65536:
			setScreen(17);
			break;
		}
	}

	private void advanceScreen() {
		// Screens 1 to 3 are consecutive, so the next logo is simply state + 1.
		setScreen(state + 1);
	}

	private void handleHomeKey(int action) {
		// Open submenus take keys before the main menu, in this order: scores, options, rules,
		// then the quit prompt.
		if (scoresMenuActive) {
			handleScrollKey(action);
			return;
		}
		if (optionsMenuActive) {
			handleOptionsKey(action);
			return;
		}
		if (rulesMenuActive) {
			handleStepKey(action);
			return;
		}
		if (quitConfirmShown) {
			if (!needsRedraw) {
				if (action == 512 || action == 16) {
					quitConfirmShown = false;
					// Confirming quit clears running and stops the music.
					running = false;
					updateGame();
					return;
				}
				if (action == 1024 || action == 65536) {
					quitConfirmShown = false;
					processInput();
				}
			}
			return;
		}

		processInput();
		switch (action) {
		// Left and right move through the main menu items with wraparound; items 0 to 3 go through
		// transition screen 10, and item 4 asks whether to quit.
		case 8:
			mainMenuIndex--;
			if (mainMenuIndex < 0)
				mainMenuIndex = (byte) (GameText.mainMenuItems.length - 1);
			break;
		case 16:
		case 512:
			switch (mainMenuIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				setScreen(10);
				break;
			case 4:
				if (!quitConfirmShown) {
					quitConfirmShown = true;
					needsRedraw = true;
				}
				break;
			}
			break;
		case 32:
			mainMenuIndex++;
			if (mainMenuIndex >= GameText.mainMenuItems.length)
				mainMenuIndex = 0;
			break;
		}
	}

	private void handlePlayersKey(int action) {
		processInput();
		// opponentMode wraps over 1 to 3. Fire with 1 starts the game at once, with 2 goes to the
		// match type screen 17, and with 3 goes to the timer (in game mode 2) or to player A's
		// name.
		switch (action) {
		case 2:
			GameSession.opponentMode--;
			if (GameSession.opponentMode < 1)
				GameSession.opponentMode = 3;
			break;
		case 16:
		case 512:
			switch (GameSession.opponentMode) {
			case 1:
				setScreen(6);
				break;
			case 2:
				setScreen(17);
				break;
			case 3:
				if (GameSession.gameMode == 2)
					setScreen(14);
				else
					setScreen(37);
				break;
			}
			break;
		case 128:
			GameSession.opponentMode++;
			if (GameSession.opponentMode > 3)
				GameSession.opponentMode = 1;
			break;
		case 1024:
		case 65536:
			setScreen(16);
			break;
		}
	}

	private void handleListKey(int action) {
		// Fire past the last page, or back before the first, leaves for screen 5; with four lines,
		// fire on page 3 makes 4, which is over the maximum of 3.
		final byte maxIndex = (byte) (GameText.creditsLines.length - 1);

		switch (action) {
		case 16:
		case 512:
			creditsPage++;
			if (creditsPage <= maxIndex)
				return;
			break;
		case 1024:
		case 65536:
			creditsPage--;
			if (creditsPage >= 0)
				return;
			break;
		default:
			return;
		}

		setScreen(5);
	}

	private void updateCursorPreview() {
		// Applies the orientation again and moves the preview to the cursor, so every rotation
		// step shows at once.
		GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
		BoardView.applyOrientation(currentRotations[rotationIndex]);
		GameSession.setPreview(cursorX, cursorY);
	}

	/**
	 * Keys while a rotation of the selected piece is being chosen.
	 */
	private void handleBoardKey(int action) {
		redrawScreen = true;
		redrawPanel = true;
		switch (action) {
		// Up and down act only on eight-orientation pieces and jump four entries between the first
		// and second half: index 1 goes to 5, and 6 goes to 2.
		case 2:
			if (pieceType != symEight)
				return;
			rotationIndex -= 4;
			if (rotationIndex < 0)
				rotationIndex += 8;
			updateCursorPreview();
			break;
		case 4:
			showingInfo = true;
			redrawScreen = true;
			break;
		case 8:
			// Left steps back inside a group of four; at the start of a group it wraps to the
			// group's end, 0 to 3 or 4 to 7, or toggles 0 to 1 for two-orientation pieces.
			if ((rotationIndex % 4) != 0) {
				rotationIndex = (byte) (rotationIndex - 1);
			} else if (pieceType == symTwo) {
				rotationIndex = (byte) (rotationIndex + 1);
			} else {
				rotationIndex = (byte) (rotationIndex + 3);
			}

			if (rotationIndex < 0)
				rotationIndex = 3;
			updateCursorPreview();
			break;
		case 16:
			// Tutorial steps 7 and 11 accept only orientation 0 and 1 respectively; any other
			// choice shows a hint and resets the index.
			if (GameSession.gameMode == 3) {
				if (GameSession.tutorialStep == 7) {
					if (rotationIndex != 0) {
						messagePending = true;
						showMessage("Press [5] to select this piece.");
						rotationIndex = 0;
						return;
					}
					GameSession.tutorialStep++;
					GameSession.tutorialWaiting = true;
				} else if (GameSession.tutorialStep == 11) {
					if (rotationIndex != 1) {
						messagePending = true;
						showMessage("Press [5] to select this piece.");
						rotationIndex = 1;
						return;
					}
					GameSession.tutorialStep++;
				}
			}

			pieceSelecting = false;
			redrawBoard = true;
			GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
			BoardView.applyOrientation(currentRotations[rotationIndex]);
			// The choice moves the turn from selecting (0 or 2) to placing (1 or 3) and puts the
			// piece at that player's start position.
			if (GameSession.turn == 0) {
				cursorX = 6;
				cursorY = 6;
				GameSession.startTurn((byte) 1);
			} else if (GameSession.turn == 2) {
				cursorX = 1;
				cursorY = 1;
				GameSession.startTurn((byte) 3);
			}
			redrawStatus = true;
			showHud = false;
			requestRedraw();
			GameSession.setPreview(cursorX, cursorY);
			redrawPanel = true;
			break;
		case 32:
			// For two-orientation pieces, right toggles 0 and 1; otherwise it steps forward in the
			// group of four, wrapping 3 to 0 or 7 to 4, so a symFlip piece with four entries
			// cycles 0, 1, 2, 3.
			if (pieceType == symTwo) {
				if ((rotationIndex % 2) != 1) {
					rotationIndex = (byte) (rotationIndex + 1);
				} else {
					rotationIndex = 0;
				}
			} else if ((rotationIndex % 4) != 3) {
				rotationIndex = (byte) (rotationIndex + 1);
			} else if (rotationIndex >= 0 && rotationIndex < 4) {
				rotationIndex = 0;
			} else {
				rotationIndex = 4;
			}
			updateCursorPreview();
			break;
		case 128:
			if (pieceType != symEight)
				return;
			rotationIndex += 4;
			if (rotationIndex > 7)
				rotationIndex -= 8;
			updateCursorPreview();
			break;
		case 512:
			menuCursor = 0;
			menuScroll = 0;
			redrawGrid = true;
			gameMenuOpen = true;
			break;
		case 4096:
		case 65536:
			// Back returns to the tray: the held piece becomes a new Level(22), as after a
			// placement, and the turn goes from placing to selecting. Tutorial steps 7, 10 and 11
			// refuse this and only redraw; steps 14 and 15 advance and preselect piece 18, and
			// other tutorial steps go back one.
			cursorY = 0;
			cursorX = 0;
			if (GameSession.tutorialStep != 7 && GameSession.tutorialStep != 10 && GameSession.tutorialStep != 11) {
				if (GameSession.gameMode == 3) {
					if (GameSession.tutorialStep >= 14 && GameSession.tutorialStep <= 15) {
						GameSession.tutorialStep++;
						GameSession.tutorialWaiting = true;
						GameSession.selectedPiece = 18;
					} else {
						GameSession.tutorialStep--;
					}
				}

				GameSession.currentPiece = new Level((byte) 22);
				if (GameSession.turn == 1) {
					GameSession.startTurn((byte) 0);
				} else if (GameSession.turn == 3) {
					GameSession.startTurn((byte) 2);
				}
				pieceSelecting = false;
				redrawScreen = true;
				redrawBoard = true;
				redrawStatus = true;
				showHud = false;
				requestRedraw();
				return;
			}
			redrawScreen = true;
			redrawBoard = true;
			redrawStatus = true;
			showHud = false;
			requestRedraw();
			break;
		default:
			break;
		}
	}

	public final void endTurn() {
		// Dismisses the shown message, then works through what was waiting: a queued
		// pendingMessage, a new round notice, the end of the game, a both-blocked notice and a
		// save request.
		messagePending = false;
		showHud = false;
		redrawStatus = true;
		requestRedraw();
		view.refresh();
		GameSession.messageText = "";

		if (timeUpShown) {
			timeUpShown = false;
		}

		if (GameSession.showTurnA) {
			GameSession.showTurnA = false;
		}

		if (GameSession.showTurnB) {
			GameSession.showTurnB = false;
		}

		// A waiting message becomes the shown one, so dismissing one message can reveal the next.
		if (pendingMessage.length() != 0) {
			messagePending = true;
			GameSession.messageText = pendingMessage;
			pendingMessage = "";
		}

		if (GameSession.newRound) {
			GameSession.newRound = false;
			messagePending = true;
			GameSession.showTurnA = true;
			showMessage(GameSession.turn == 2
					? GameSession.playerBName + GameText.turnMessages[0] + GameSession.turnInfoB
					: GameSession.playerAName + GameText.turnMessages[0] + GameSession.turnInfoA);
			view.refresh();
		}

		// Once both players are blocked, the second endTurn that sees it ends the game: the
		// current turn is kept in savedTurn, turn becomes 4 and end screen 20 opens.
		if (GameSession.playerABlocked && GameSession.playerBBlocked && state == 6 && !bothOut) {
			GameSession.endCount++;
			if (GameSession.endCount == 2) {
				GameSession.savedTurn = GameSession.turn;
				GameSession.turn = 4;
				setScreen(20);
			}
		}

		if (bothOut) {
			bothOut = false;
			showTimedMessage(GameSession.playerBName);
		}

		// After the final message is put up, the saved game is deleted, since the game is over.
		if (saveRequested) {
			applyTurn((byte) 7);
			deleteGameSave();
		}

		requestRedraw();
		view.refresh();
	}

	private static void setRedrawAll(boolean status) {
		// Sets every dirty flag except redrawScreen; the options and rules handlers call it with
		// false and then set only their own areas.
		redrawOptions = status;
		redrawGrid = status;
		redrawStatus = status;
		redrawScorePanel = status;
		redrawAvatars = status;
		redrawHelp = status;
		redrawStatus = status;
		redrawBoard = status;
		redrawPanel = status;
	}

	private void handleLowMemoryKey(int action) {
		switch (action) {
		case 512:
			// Goes on as the start would have without the warning: to the sound prompt, or with
			// the sound off to the first logo.
			setScreen(soundOn ? 39 : 1);
			break;
		default:
			break;
		}
	}

	private void handleSoundOptionKey(int action) {
		// Only the off answer is written to the settings store here; both answers then go to the
		// first logo screen, which plays the title tune only with sound on.
		switch (action) {
		case 512:
			soundOn = true;
			break;
		case 1024:
		case 65536:
			soundOn = false;
			saveSettings();
			break;
		default:
			return;
		}
		setScreen(1);
	}

	private void handleConfirmKey(int action) {
		switch (action) {
		case 512:
			// Continue loads the saved game and opens the game screen; back deletes the save and
			// starts setup with default modes.
			loadGame();
			setScreen(6);
			break;
		case 1024:
		case 65536: {
			deleteGameSave();
			GameSession.opponentMode = 1;
			GameSession.difficulty = 1;
			GameSession.gameMode = 1;
			GameSession.timeLimit = 0;

			setScreen(16);
			break;
		}
		default:
			return;
		}
	}

	private void handleStepKey(int action) {
		// Clears every area flag so that only the rules text and the status area are redrawn.
		setRedrawAll(false);
		redrawStatus = true;
		redrawHelp = true;
		switch (action) {
		case 16:
		case 512:
			rulesStepCount++;
			rulesPage++;

			if (rulesPage <= rulesPageMax) {
				// The start rulesNextStart holds is recorded for the page being entered, so going
				// back to it later restores the same text.
				rulesOffsets[rulesPage] = rulesNextStart;

				// rulesEarlySection ends on entering page 3 and rulesLateSection begins on
				// entering page 5; going back they switch on reaching pages 2 and 4, so pages 0 to
				// 2, 3 to 4 and 5 to 6 form three sections.
				if (!rulesLateSection && rulesEarlySection && rulesPage == 3) {
					rulesEarlySection = !rulesEarlySection;
				} else if (!rulesLateSection && !rulesEarlySection && rulesPage == 5) {
					rulesLateSection = true;
				}
				rulesStart = rulesOffsets[rulesPage];
			}

			// Past page 6 the rules close: the theme images return to slots 0 and 1 and every
			// rules field goes back to its start value.
			if (rulesPage > rulesPageMax) {
				try {
					images[0] = Image.createImage(themeFolder + "/logo.png");
					images[1] = Image.createImage(themeFolder + "/timer.png");
				} catch (Exception _e) {
				}
				rulesNextStart = 0;
				rulesPage = 0;
				rulesStart = 0;
				rulesEarlySection = true;
				rulesLateSection = false;
				rulesMenuActive = false;
				requestRedraw();
				// In the game the rules close in place; from the menu they return to screen 5.
				if (state != 6)
					setScreen(5);
			}
			break;
		case 1024:
		case 65536:
			rulesPage--;
			if (rulesPage >= 0) {
				rulesStart = rulesOffsets[rulesPage];

				if (!rulesLateSection && !rulesEarlySection && rulesPage == 2) {
					rulesEarlySection = !rulesEarlySection;
				} else if (rulesLateSection && rulesPage == 4) {
					rulesLateSection = false;
				}
			}

			// Back before page 0 closes the rules the same way as going past the last page.
			if (rulesPage < 0) {
				try {
					images[0] = Image.createImage(themeFolder + "/logo.png");
					images[1] = Image.createImage(themeFolder + "/timer.png");
				} catch (Exception _e) {
				}
				rulesStart = 0;
				rulesPage = 0;
				rulesEarlySection = true;
				rulesLateSection = false;
				rulesMenuActive = false;
				requestRedraw();
				if (state != 6)
					setScreen(5);
			}
			break;
		default:
			break;
		}
	}

	private static void clampCursorForward() {
		// Steps selectedPiece forward, wrapping 21 back to 0, until it names a piece the selecting
		// player still has; the loop for the other player does nothing because its turn check
		// fails.
		while (!GameSession.piecesA[GameSession.selectedPiece] && GameSession.turn == 0) {
			GameSession.selectedPiece++;
			if (GameSession.selectedPiece > 20)
				GameSession.selectedPiece -= 21;
		}
		while (!GameSession.piecesB[GameSession.selectedPiece] && GameSession.turn == 2) {
			GameSession.selectedPiece++;
			if (GameSession.selectedPiece > 20)
				GameSession.selectedPiece -= 21;
		}
		redrawScreen = true;
		redrawBoard = true;
	}

	private static void clampCursorBackward() {
		// Same as clampCursorForward but stepping backward, wrapping −1 to 20.
		while (!GameSession.piecesA[GameSession.selectedPiece] && GameSession.turn == 0) {
			GameSession.selectedPiece--;
			if (GameSession.selectedPiece < 0)
				GameSession.selectedPiece = 20;
		}
		while (!GameSession.piecesB[GameSession.selectedPiece] && GameSession.turn == 2) {
			GameSession.selectedPiece--;
			if (GameSession.selectedPiece < 0)
				GameSession.selectedPiece = 20;
		}
		redrawScreen = true;
		redrawBoard = true;
	}

	public final void handleGameKey(int action) {
		// In the tutorial, session.onTutorialKey sees every key first. At step 27 only the menu's
		// item 7 works, and while the tutorial waits no key reaches the game below.
		if (GameSession.gameMode == 3) {
			if (gameMenuOpen && (GameSession.tutorialWaiting || messagePending) && GameSession.tutorialStep != 27) {
				return;
			}

			session.onTutorialKey(action);

			if (GameSession.tutorialStep == 27) {
				if (gameMenuOpen) {
					switch (action) {
					case 16:
					case 512:
						if ((menuCursor + menuScroll) == 7) {
							GameSession.tutorialWaiting = false;
							GameSession.tutorialStep = 0;
							setScreen(9);
						}
						break;
					default:
						break;
					}
					return;
				}

				if (action == 512) {
					menuScroll = 0;
					menuCursor = 0;
					gameMenuOpen = true;
				}
				return;
			}

			if (GameSession.tutorialWaiting)
				return;
		}

		// The checks run from the topmost layer down: transition popup, info, quit prompt, scores,
		// options, rules, game menu, message box, orientation choice, then board or tray. A key
		// reaches only the first layer that is open.
		if (transitioning) {
			if (action == 512) {
				transitioning = false;
				GameSession.popupShown = false;
				if (!rulesMenuActive) {
					showHud = false;
					redrawStatus = true;
					requestRedraw();
				}
				view.refresh();
			}
			return;
		}

		if (showingInfo) {
			showingInfo = false;

			redrawStatus = true;
			showHud = false;
			requestRedraw();
			return;
		}

		if (quitConfirmShown) {
			if (!needsRedraw) {
				// Confirming quit in a game clears the game and the session and returns to screen
				// 5.
				if (action == 512 || action == 16) {
					quitConfirmShown = false;
					GameSession.clearGame();
					GameSession.resetSession();
					processInput();
					updateGame();
					setScreen(5);
					return;
				}
				if (action == 1024 || action == 65536) {
					quitConfirmShown = false;
					redrawStatus = true;
					showHud = false;
					messagePending = false;
					GameSession.messageText = "";
					pendingMessage = "";
					requestRedraw();
				}
			}
			return;
		}

		if (scoresMenuActive) {
			handleScrollKey(action);
			return;
		}

		if (optionsMenuActive) {
			handleOptionsKey(action);
			return;
		}

		if (rulesMenuActive) {
			handleStepKey(action);
			return;
		}

		if (gameMenuOpen) {
			showHud = false;
			if (GameSession.tutorialStep != 27)
				handleActionKey(action);
			return;
		}

		if (messagePending) {
			if (action == 16) {
				endTurn();
			}
			return;
		}

		if (pieceSelecting) {
			handleBoardKey(action);
			return;
		}

		// Turns 1 and 3 are placement; any turn outside 0 to 3, such as the 4 set at game end,
		// ignores keys.
		if (GameSession.turn != 0 && GameSession.turn != 2) {
			if (GameSession.turn != 1 && GameSession.turn != 3)
				return;

			// placing the selected piece on the board
			switch (action) {
			case 2:
				// Cursor moves are frozen while GameSession.placing is set; setPreview after this
				// switch receives the new position.
				if (!GameSession.placing)
					cursorY--;

				redrawPanel = true;
				break;
			case 4:
				showingInfo = true;
				redrawScreen = true;
				break;
			case 8:
				if (!GameSession.placing)
					cursorX--;

				redrawPanel = true;
				break;
			case 16:
				if (GameSession.gameMode == 3) {
					if (GameSession.tutorialStep == 14) {
						messagePending = true;
						showMessage("Press [0] to return to piece selector.");
						return;
					}
					if (GameSession.tutorialStep == 12) {
						messagePending = true;
						showMessage("Position where indicated and press [5] to place this piece.");
						return;
					}
				}
				// A successful placement plays the place tune, empties the held piece and passes
				// the turn through commitMove.
				if (GameSession.placePiece()) {
					if (soundOn) {
						updateGame();
						playMusic((byte) 2);
					}

					cursorY = 0;
					cursorX = 0;
					GameSession.currentPiece = new Level((byte) 22);
					GameSession.selectedPiece = 0;

					if (GameSession.gameMode == 3) {
						if (GameSession.tutorialStep == 4) {
							GameSession.tutorialStep++;
							GameSession.selectedPiece = 19;
							GameSession.tutorialWaiting = true;
						} else if (GameSession.tutorialStep == 8) {
							GameSession.tutorialStep++;
							GameSession.selectedPiece = 1;
							GameSession.tutorialWaiting = true;
						} else if (GameSession.tutorialStep == 16) {
							GameSession.tutorialStep++;
							GameSession.tutorialWaiting = true;
						}
					}

					// placing is set only around commitMove, which is when onInput drops keys.
					GameSession.placing = true;
					commitMove();
					GameSession.placing = false;
					redrawScreen = true;
					redrawBoard = true;
					redrawPanel = true;
					redrawScorePanel = true;
					view.refresh();
					break;
				}

				// A refused placement at tutorial steps 4, 8 and 16 gives a positioning hint;
				// elsewhere it gives turnMessages[1].
				if (GameSession.gameMode == 3
						&& (GameSession.tutorialStep == 4 || GameSession.tutorialStep == 8 || GameSession.tutorialStep == 16)) {
					messagePending = true;
					showMessage(GameSession.tutorialStep == 8
							? "Use [7] and [9] to position where indicated and press [5] to place this piece."
							: "Position where indicated and press [5] to place this piece.");
					redrawStatus = true;
					showHud = false;
					requestRedraw();
					return;
				}
				messagePending = true;
				showMessage(GameText.turnMessages[1]);
				redrawStatus = true;
				showHud = false;
				requestRedraw();
				break;
			case 32:
				if (!GameSession.placing)
					cursorX++;

				redrawPanel = true;
				break;
			case 64:
				GameSession.rotatePiece();
				redrawPanel = true;
				redrawScreen = true;
				break;
			case 128:
				if (!GameSession.placing)
					cursorY++;

				redrawPanel = true;
				break;
			case 256:
				GameSession.flipPiece();
				// For pieces 1, 6 and 13, the 7×7 cells are compared with their top-to-bottom
				// mirror, row r against row 6 − r; when every row matches,
				// GameSession.fixSymmetricFlip is called.
				if (GameSession.selectedPiece == 1 || GameSession.selectedPiece == 6 || GameSession.selectedPiece == 13) {
					// these pieces need a fix when the flip left them unchanged
					boolean symmetric = true;
					for (byte row = 0; row < 7; row++) {
						for (byte col = 0; col < 7; col++) {
							if (GameSession.currentPiece.cells[row][col] != GameSession.currentPiece.cells[6 - row][col]) {
								symmetric = false;
								break;
							}
						}
					}
					if (symmetric) {
						GameSession.fixSymmetricFlip();
					}
				}
				redrawPanel = true;
				redrawScreen = true;
				break;
			case 512:
				if ((GameSession.turn == 1 && !GameSession.playerAComputer)
						|| (GameSession.turn == 3 && !GameSession.playerBComputer)) {
					gameMenuOpen = true;
					menuScroll = 0;
					menuCursor = 0;
					redrawGrid = true;
				}
				break;
			case 4096:
			case 65536: {
				if (GameSession.gameMode == 3) {
					if (GameSession.tutorialStep == 8 || GameSession.tutorialStep == 4 || GameSession.tutorialStep == 7
							|| GameSession.tutorialStep == 11 || GameSession.tutorialStep == 12) {
						break;
					}
					GameSession.tutorialStep--;
				}
				// Pieces that have orientations go back to the orientation choice with the last
				// rotationIndex applied again; symNone pieces go straight back to the tray.
				if (pieceType != symNone) {
					GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
					BoardView.applyOrientation(currentRotations[rotationIndex]);
					pieceType = pieceTypes[GameSession.selectedPiece];
					pieceSelecting = true;
					redrawScreen = true;
					redrawPanel = true;
					pieceSelecting = true;
					break;
				}
				cursorY = 0;
				cursorX = 0;
				GameSession.currentPiece = new Level((byte) 22);
				if (GameSession.turn == 1) {
					GameSession.startTurn((byte) 0);
				} else if (GameSession.turn == 3) {
					GameSession.startTurn((byte) 2);
				}
				redrawScreen = true;
				redrawBoard = true;
				redrawPanel = true;
				break;
			}
			default:
				break;
			}
			// The preview is moved to the cursor after every placement key, including keys that
			// did nothing.
			GameSession.setPreview(cursorX, cursorY);
			return;
		}

		// choosing a piece from the tray
		switch (action) {
		case 2:
			// Up and down step through the 21 pieces one at a time, skipping used ones through the
			// clamp helpers.
			GameSession.selectedPiece--;
			if (GameSession.selectedPiece < 0)
				GameSession.selectedPiece = 20;
			clampCursorBackward();
			break;
		case 4:
			showingInfo = true;
			redrawScreen = true;
			break;
		// Left and right jump seven places, trying at most three times; since 3 × 7 = 21, the
		// third try comes back to the start, so from piece 3 right tries 10, 17 and 3. If nothing
		// was found, the selection moves seven places once more and clampCursorForward walks on to
		// the next owned piece.
		case 8: {
			boolean found = false;
			byte previous = GameSession.selectedPiece;
			if (GameSession.turn == 0) {
				for (byte n = 0; n < 3; n++) {
					GameSession.selectedPiece -= 7;
					if (GameSession.selectedPiece < 0)
						GameSession.selectedPiece += 21;
					if (GameSession.piecesA[GameSession.selectedPiece]) {
						found = true;
						break;
					}
				}
			}
			if (GameSession.turn == 2) {
				for (byte n = 0; n < 3; n++) {
					GameSession.selectedPiece -= 7;
					if (GameSession.selectedPiece < 0)
						GameSession.selectedPiece += 21;
					if (GameSession.piecesB[GameSession.selectedPiece]) {
						found = true;
						break;
					}
				}
			}
			if (previous == GameSession.selectedPiece) {
				found = false;
				GameSession.selectedPiece -= 7;
				if (GameSession.selectedPiece < 0)
					GameSession.selectedPiece += 21;
			}
			if (!found)
				clampCursorForward();
			redrawScreen = true;
			redrawBoard = true;
			break;
		}
		case 16:
			// A used piece cannot be chosen.
			if (!GameSession.piecesA[GameSession.selectedPiece] && GameSession.turn == 0)
				return;
			if (!GameSession.piecesB[GameSession.selectedPiece] && GameSession.turn == 2)
				return;

			// The tutorial forces a piece at each step: 20 at step 4, 19 at step 6, 1 at step 10
			// and 18 at step 16; pressing fire on another piece shows a hint and moves the
			// selection there.
			if (GameSession.gameMode == 3) {
				if (GameSession.tutorialStep == 4) {
					if (GameSession.selectedPiece != 20) {
						messagePending = true;
						showMessage("Press [5] to select this piece.");
						GameSession.selectedPiece = 20;
						return;
					}
				} else if (GameSession.tutorialStep == 6) {
					if (GameSession.selectedPiece != 19) {
						messagePending = true;
						showMessage("Press [5] to select this piece.");
						GameSession.selectedPiece = 19;
						return;
					}
				} else if (GameSession.tutorialStep == 10) {
					if (GameSession.selectedPiece != 1) {
						messagePending = true;
						showMessage("Press [5] to select this piece.");
						GameSession.selectedPiece = 1;
						return;
					}
				} else if (GameSession.tutorialStep == 16 && GameSession.selectedPiece != 18) {
					messagePending = true;
					showMessage("Press [5] to select this piece.");
					GameSession.selectedPiece = 18;
					return;
				}
			}

			// For a computer player, fire only takes the piece and sets the start position; the
			// turn is not moved on to placement here.
			if ((GameSession.turn == 0 && GameSession.playerAComputer)
					|| (GameSession.turn == 2 && GameSession.playerBComputer)) {
				GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
				if (GameSession.turn == 0) {
					cursorX = 6;
					cursorY = 6;
				} else if (GameSession.turn == 2) {
					cursorX = 1;
					cursorY = 1;
				}
			} else {
				// A human player's choice opens the orientation choice at index 0; symNone pieces
				// skip it and go straight to placement, like handleBoardKey's fire.
				rotationIndex = 0;
				pieceType = pieceTypes[GameSession.selectedPiece];
				pieceSelecting = true;
				if (GameSession.gameMode == 3) {
					if (GameSession.tutorialStep == 6) {
						GameSession.tutorialStep++;
						GameSession.tutorialWaiting = true;
						messagePending = true;
					} else if (GameSession.tutorialStep == 9) {
						GameSession.tutorialStep++;
					}
				}
				currentRotations = rotationSets[pieceType];
				if (pieceType == symNone) {
					pieceSelecting = false;
					GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
					if (GameSession.turn == 0) {
						cursorX = 6;
						cursorY = 6;
						GameSession.startTurn((byte) 1);
					} else if (GameSession.turn == 2) {
						cursorX = 1;
						cursorY = 1;
						GameSession.startTurn((byte) 3);
					}
					GameSession.setPreview(cursorX, cursorY);
				} else {
					redrawScreen = true;
				}
			}
			redrawBoard = true;
			redrawPanel = true;
			redrawScreen = true;
			requestRedraw();
			view.refresh();
			break;
		case 32: {
			boolean found = false;
			byte previous = GameSession.selectedPiece;
			if (GameSession.turn == 0) {
				for (byte n = 0; n < 3; n++) {
					GameSession.selectedPiece += 7;
					if (GameSession.selectedPiece > 20)
						GameSession.selectedPiece -= 21;
					if (GameSession.piecesA[GameSession.selectedPiece]) {
						found = true;
						break;
					}
				}
			}
			if (GameSession.turn == 2) {
				for (byte n = 0; n < 3; n++) {
					GameSession.selectedPiece += 7;
					if (GameSession.selectedPiece > 20)
						GameSession.selectedPiece -= 21;
					if (GameSession.piecesB[GameSession.selectedPiece] && GameSession.turn == 2) {
						found = true;
						break;
					}
				}
			}
			if (previous == GameSession.selectedPiece) {
				GameSession.selectedPiece += 7;
				if (GameSession.selectedPiece > 20)
					GameSession.selectedPiece -= 21;
				found = false;
			}
			if (!found)
				clampCursorForward();
			redrawScreen = true;
			redrawBoard = true;
			break;
		}
		case 128:
			GameSession.selectedPiece++;
			if (GameSession.selectedPiece > 20)
				GameSession.selectedPiece = 0;
			clampCursorForward();
			break;
		case 512:
			if ((GameSession.turn == 0 && !GameSession.playerAComputer)
					|| (GameSession.turn == 2 && !GameSession.playerBComputer)) {
				menuScroll = 0;
				menuCursor = 0;
				redrawGrid = true;
				gameMenuOpen = true;
			}
			break;
		default:
			break;
		}
	}

	private void commitMove() {
		// Passes the turn: from A's turns (0 or 1), B is tried first and A again only if B is
		// blocked; from B's turns (2 or 3), the reverse. checkMovesA and checkMovesB may change
		// GameSession.turn, so it is restored after each. When neither can move, saveRequested is
		// set for endTurn.
		byte currentTurn = GameSession.turn;
		if (GameSession.turn != 1 && GameSession.turn != 0) {
			if (GameSession.turn == 3 || GameSession.turn == 2) {
				// A player's moves are checked only until the blocked notice has been shown; after
				// that the stored blocked flag decides.
				if (!GameSession.playerABlockedShown) {
					GameSession.checkMovesA();
					GameSession.turn = currentTurn;
				}
				if (!GameSession.playerABlocked) {
					GameSession.prepareTurnA();
					applyTurn((byte) 0);
				} else {
					if (!GameSession.playerBBlockedShown) {
						GameSession.checkMovesB();
						GameSession.turn = currentTurn;
					}
					if (!GameSession.playerBBlocked) {
						GameSession.prepareTurnB();
						applyTurn((byte) 2);
					} else {
						saveRequested = true;
					}
					redrawStatus = true;
					requestRedraw();
					view.refresh();
				}
			}
		} else {
			if (!GameSession.playerBBlockedShown) {
				GameSession.checkMovesB();
				GameSession.turn = currentTurn;
			}
			if (!GameSession.playerBBlocked) {
				GameSession.prepareTurnB();
				applyTurn((byte) 2);
			} else {
				if (!GameSession.playerABlockedShown) {
					GameSession.checkMovesA();
					GameSession.turn = currentTurn;
				}
				if (!GameSession.playerABlocked) {
					GameSession.prepareTurnA();
					applyTurn((byte) 0);
				} else {
					saveRequested = true;
				}
				redrawStatus = true;
				requestRedraw();
				view.refresh();
			}
		}
		view.refresh();

		// Each blocked notice shows once. In game mode 2, when the other player is human and can
		// still move, that player's turn message is queued after it.
		if (GameSession.playerABlocked && !GameSession.playerABlockedShown) {
			showTimedMessage(GameSession.playerAName);
			GameSession.playerABlockedShown = true;
			playerAOut = true;

			if (!GameSession.playerBBlocked && GameSession.gameMode == 2 && !GameSession.playerBComputer) {
				GameSession.showTurnB = true;
				showMessage(GameSession.playerBName + GameText.turnMessages[0] + GameSession.turnInfoB);
				messagePending = true;
			}

			requestRedraw();
			view.refresh();
		}

		if (GameSession.playerBBlocked && !GameSession.playerBBlockedShown) {
			showTimedMessage(GameSession.playerBName);
			GameSession.playerBBlockedShown = true;
			playerBOut = true;

			if (!GameSession.playerABlocked && GameSession.gameMode == 2 && !GameSession.playerAComputer) {
				GameSession.showTurnA = true;
				showMessage(GameSession.playerAName + GameText.turnMessages[0] + GameSession.turnInfoA);
				messagePending = true;
			}

			requestRedraw();
			view.refresh();
		}
		// playerAOut and playerBOut last only for this call; bothOut is set only when both notices
		// came in the same pass, and endTurn consumes it.
		if (playerAOut && playerBOut)
			bothOut = true;

		playerAOut = false;
		playerBOut = false;
	}

	private void applyTurn(byte notification) {
		// Notification 7 with both players blocked shows the final message and starts no turn.
		// Otherwise, outside the tutorial, A's turn message, or failing that B's, is shown when no
		// message is up, and GameSession.startTurn then receives the notification, 0 for A's
		// selection and 2 for B's.
		if (notification == 7 && GameSession.playerABlocked && GameSession.playerBBlocked) {
			messagePending = true;
			fullRedraw = true;
			showMessage(GameText.turnMessages[3]);
			return;
		}
		if (GameSession.gameMode != 3) {
			if (GameSession.showTurnA && !messagePending) {
				showMessage(GameSession.playerAName + GameText.turnMessages[0] + GameSession.turnInfoA);
				redrawAvatars = true;
				messagePending = true;
			}
			if (GameSession.showTurnB && !messagePending) {
				showMessage(GameSession.playerBName + GameText.turnMessages[0] + GameSession.turnInfoB);
				redrawAvatars = true;
				messagePending = true;
			}
		}
		view.refresh();
		GameSession.startTurn(notification);
	}

	/**
	 * Leaves redrawStatus, redrawOptions and redrawHelp alone, which is why callers set
	 * redrawStatus themselves.
	 */
	public static void requestRedraw() {
		redrawScorePanel = true;
		redrawBoard = true;
		redrawPanel = true;
		redrawScreen = true;
		redrawAvatars = true;
		redrawGrid = true;
	}

	private void handleScrollKey(int action) {
		redrawStatus = true;

		switch (action) {
		case 16:
		case 512:
			// Fire and back page through the six tables 0 to 5; going past either end closes the
			// scores and reopens the options. loadScores runs after the switch, so on leaving,
			// table 0 is read again.
			scorePage++;
			if (scorePage > 5) {
				scorePage = 0;
				scoresMenuActive = false;
				optionsMenuActive = true;
			}
			break;
		case 1024:
		case 65536:
			scorePage--;
			if (scorePage < 0) {
				scorePage = 0;
				scoresMenuActive = false;
				optionsMenuActive = true;
			}
			break;
		default:
			break;
		}
		loadScores(scorePage);
	}

	private void handleOptionsKey(int action) {
		setRedrawAll(false);
		redrawStatus = true;
		redrawOptions = true;
		// While the reset prompt is up, fire or the left soft key deletes the scores and back
		// cancels; in the game both answers also call endTurn.
		if (confirmReset) {
			if (!needsRedraw) {
				if (action != 1024 && action != 65536) {
					if (action == 512 || action == 16) {
						confirmReset = false;

						if (state == 6) {
							endTurn();
						}
						// The reset deletes all six score stores, btg_rms0 to btg_rms5; a missing
						// store only prints a trace, and loadScores later falls back to the
						// default tables.
						for (byte z = 0; z < 6; z++) {
							try {
								RecordStore.deleteRecordStore("btg_rms" + z);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						resetDone = true;
					}
				} else {
					confirmReset = false;

					if (state == 6) {
						endTurn();
					}
				}
			}
			return;
		}

		// The done notice closes on fire or the right soft key; on the game screen every key here
		// also calls endTurn.
		if (resetDone) {
			if (action == 1024 || action == 16) {
				resetDone = false;
			}

			if (state == 6) {
				endTurn();
			}
			return;
		}

		switch (action) {
		// Up and down wrap over items 0 to 3 and skip item 1 while the keys option is disabled: up
		// from 2 lands on 0, and down from 0 lands on 2.
		case 2:
			optionsIndex--;
			if (!keysOptionEnabled && optionsIndex == 1)
				optionsIndex = 0;

			if (optionsIndex < 0)
				optionsIndex = 3;
			break;
		case 16:
		case 512:
			switch (optionsIndex) {
			case 0:
				soundOn = !soundOn;
				if (!soundOn)
					updateGame();
				break;
			case 1:
				keysOn = !keysOn;
				break;
			case 2:
				// The high-score view loads tables 0 and 3 side by side into allScores, then the
				// table for the current page.
				loadScoreboard((byte) 0);
				loadScores(scorePage);
				optionsMenuActive = false;
				scorePage = 0;
				scoresMenuActive = true;
				break;
			case 3:
				processInput();
				if (!confirmReset) {
					confirmReset = true;
					needsRedraw = true;
				}
				break;
			default:
				break;
			}
			break;
		case 128:
			optionsIndex++;
			if (!keysOptionEnabled && optionsIndex == 1)
				optionsIndex = 2;

			if (optionsIndex > 3)
				optionsIndex = 0;
			break;
		case 1024:
		case 65536:
			// Leaving options reloads the two title slots and saves both settings; on the game
			// screen endTurn closes the options message.
			try {
				images[0] = Image.createImage("/logo.png");
				images[1] = Image.createImage("/timer.png");
			} catch (Exception _e) {
			}
			processInput();
			saveSettings();
			optionsMenuActive = false;
			if (state == 6) {
				endTurn();
			}
			showHud = false;
			requestRedraw();
			if (state != 6)
				setScreen(5);
			break;
		default:
			break;
		}
	}

	/**
	 * Keys of the in-game menu.
	 */
	public final void handleActionKey(int action) {
		byte itemCount = 0;
		// itemCount stays 0 if the menu is closed, in which case the scroll wrap below would leave
		// items out of range.
		if (gameMenuOpen) {
			itemCount = (byte) GameText.inGameMenuItems.length;
		}

		switch (action) {
		// The menu shows four rows: menuCursor is the row and menuScroll the first item shown, so
		// the item is their sum. Up from the first item jumps to the last window; with eight items
		// that is cursor 3, scroll 4, item 7.
		case 2:
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 0;
				menuScroll--;
				if ((menuCursor + menuScroll) < 0) {
					menuCursor = 3;
					menuScroll = (byte) (itemCount - 4);
				}
			}
			redrawGrid = true;
			break;
		case 16: {
			if (!gameMenuOpen) {
				break;
			}

			// Items 0 to 3 close the menu and replay fire, rotate (64), flip (256) and back (4096)
			// through handleGameKey; items 1 to 3 do so only during placement, and item 3 during
			// orientation choice goes to handleBoardKey instead.
			switch (menuCursor + menuScroll) {
			case 0:
				if (!GameSession.popupShown && !GameSession.tutorialWaiting && !messagePending) {
					gameMenuOpen = false;
					redrawStatus = true;
					showHud = false;
					requestRedraw();
					handleGameKey(16);
				}
				break;
			case 1:
				if ((GameSession.turn == 1 || GameSession.turn == 3) && !GameSession.popupShown
						&& !GameSession.tutorialWaiting && !messagePending) {
					gameMenuOpen = false;
					redrawStatus = true;
					showHud = false;
					requestRedraw();
					handleGameKey(64);
				}
				break;
			case 2:
				if ((GameSession.turn == 1 || GameSession.turn == 3) && !GameSession.popupShown
						&& !GameSession.tutorialWaiting && !messagePending) {
					gameMenuOpen = false;
					redrawStatus = true;
					showHud = false;
					requestRedraw();
					handleGameKey(256);
				}
				break;
			case 3:
				if ((GameSession.turn == 1 || GameSession.turn == 3) && !GameSession.popupShown
						&& !GameSession.tutorialWaiting && !messagePending) {
					gameMenuOpen = false;
					redrawStatus = true;
					showHud = false;
					requestRedraw();
					handleGameKey(4096);
					break;
				}
				if (pieceSelecting) {
					gameMenuOpen = false;
					handleBoardKey(4096);
				}
				break;
			case 4:
				// Items 4 to 6 open info, options and rules, only outside the tutorial and with no
				// popup, tutorial wait or message up.
				if (GameSession.gameMode != 3 && !GameSession.popupShown && !GameSession.tutorialWaiting
						&& !messagePending) {
					gameMenuOpen = false;
					showingInfo = true;
					redrawStatus = true;
					showHud = false;
					requestRedraw();
				}
				break;
			case 5:
				if (GameSession.gameMode != 3 && !GameSession.popupShown && !GameSession.tutorialWaiting
						&& !messagePending) {
					gameMenuOpen = false;
					try {
						images[0] = Image.createImage("/mainmenu/blokus.png");
						images[1] = Image.createImage("/mainmenu/to_go.png");
					} catch (Exception _e) {
					}
					optionsMenuActive = true;
					setRedrawAll(false);
					redrawStatus = true;
					redrawOptions = true;
				}
				break;
			case 6:
				if (GameSession.gameMode != 3 && !GameSession.popupShown && !GameSession.tutorialWaiting
						&& !messagePending) {
					gameMenuOpen = false;
					try {
						images[0] = Image.createImage(themeFolder + "/mainmenu/blokus.png");
						images[1] = Image.createImage(themeFolder + "/mainmenu/to_go.png");
					} catch (Exception _e) {
					}
					rulesMenuActive = true;
					setRedrawAll(false);
					redrawStatus = true;
					redrawHelp = true;
				}
				break;
			case 7:
				// Outside the tutorial, item 7 opens the quit prompt; in the tutorial it clears
				// the game at once and returns to screen 5.
				if (GameSession.gameMode != 3) {
					gameMenuOpen = false;
					quitConfirmShown = true;
					if (!GameSession.popupShown) {
						needsRedraw = true;
						processInput();
					}
					GameSession.tutorialWaiting = false;
					showHud = false;
					redrawStatus = true;
					requestRedraw();
					break;
				}
				gameMenuOpen = false;
				GameSession.tutorialWaiting = false;
				GameSession.clearGame();
				GameSession.resetSession();
				processInput();
				setScreen(5);
				break;
			default:
				break;
			}
			break;
		}
		case 128:
			menuCursor++;
			// Down past the fourth row scrolls; past the last item both values return to 0.
			if (menuCursor > 3) {
				menuCursor = 3;
				menuScroll++;
				if ((menuCursor + menuScroll) > (itemCount - 1)) {
					menuCursor = 0;
					menuScroll = 0;
				}
			}
			redrawGrid = true;
			break;
		case 512:
			// The left soft key acts as fire on the selected item.
			handleActionKey(16);
			break;
		case 1024:
			GameSession.popupShown = false;
			showHud = false;
			gameMenuOpen = false;
			redrawStatus = true;
			requestRedraw();
			break;
		default:
			break;
		}
	}

	private void handleNameEntryKey(int action) {
		processInput();
		// Digit keys arrive here as raw codes, so subtracting 48 gives the digit; other actions
		// give values outside 0 to 9.
		final int mapped = action - 48;
		String txt = "";

		// a different key commits the pending character
		if ((lastKeyDigit != mapped) ^ (lastKeyDigit == -1)) {
			input += pendingChar;
			pendingChar = "";
		}

		switch (action) {
		case 1:
			return;

		case 16:
		case 512: {
			// Fire adds the pending letter, substitutes a default name for empty input, and moves
			// on: 18 to avatar screen 21, 37 to 30, and 38 to 31.
			input += pendingChar;
			if (state == 18) {
				if (input.length() == 0)
					input = "Player";

				setScreen(21);
				keyPressIndex = -1;
			}
			if (state == 37) {
				if (input.length() == 0)
					input = "Player 1";

				GameSession.playerAName = input;
				input = "";
				setScreen(30);
				keyPressIndex = -1;
			}
			if (state == 38) {
				if (input.length() == 0)
					input = "Player 2";

				GameSession.playerBName = input;
				input = "";
				setScreen(31);
				keyPressIndex = -1;
				return;
			}
			break;
		}
		case 1024:
		case 65536: {
			// Back from name entry returns to the timer screen in game mode 2, otherwise to the
			// previous setup screen; back from player B's name returns to A's avatar.
			if (state == 18) {
				if (GameSession.gameMode == 2)
					setScreen(14);
				else
					setScreen(13);
			} else if (state == 37) {
				if (GameSession.gameMode == 2)
					setScreen(14);
				else
					setScreen(11);
			} else {
				avatarIndex = 0;
				setScreen(30);
			}
			keyPressIndex = -1;
			return;
		}
		case 2048: {
			// Star deletes the last committed character; pound commits the pending letter without
			// waiting for another key.
			if (input.length() > 0)
				input = input.substring(0, input.length() - 1);
			keyPressIndex = -1;
			return;
		}
		case 8192: {
			input += pendingChar;
			pendingChar = "";
			keyPressIndex = -1;
			return;
		}
		default: {
			// Letter keys stop working once input holds 15 characters.
			if (input.length() > 14)
				return;

			if (action == 4096) {
				String space = GameText.keypadLetters[0];
				try {
					pendingChar = "" + space.charAt(0);
				} catch (Exception e) {
				}

				handleNameEntryKey(8192);
				return;
			}

			// A new digit starts at its first letter; the same digit again steps to the next
			// letter of keypadLetters[digit], wrapping at the end, so pressing 2 three times picks
			// the third letter of keypadLetters[2].
			if (mapped >= 0 && mapped <= GameText.keypadLetters.length) {
				if (mapped != lastKeyDigit) {
					keyPressIndex = 0;
					lastKeyDigit = mapped;
				} else {
					keyPressIndex++;
					if (keyPressIndex >= GameText.keypadLetters[lastKeyDigit].length())
						keyPressIndex = 0;
				}
			} else
				lastKeyDigit = -1;
			if (lastKeyDigit != -1)
				txt = GameText.keypadLetters[lastKeyDigit];

			// pendingChar holds the letter being chosen; an index out of range leaves it
			// unchanged.
			try {
				pendingChar = "" + txt.charAt(keyPressIndex);
			} catch (Exception e) {
			}
			break;
		}
		}
	}

	private void handleDifficultyKey(int action) {
		processInput();
		// difficulty wraps over 1 to 3; fire starts the game against the computer (opponentMode 1)
		// and otherwise goes to screen 13.
		switch (action) {
		case 2:
			GameSession.difficulty--;
			if (GameSession.difficulty < 1)
				GameSession.difficulty = 3;
			break;
		case 16:
		case 512:
			if (GameSession.opponentMode == 1)
				setScreen(6);
			else
				setScreen(13);
			break;
		case 128:
			GameSession.difficulty++;
			if (GameSession.difficulty > 3)
				GameSession.difficulty = 1;
			break;
		case 1024:
		case 65536:
			if (GameSession.opponentMode == 1)
				setScreen(11);
			else if (GameSession.singleMatch)
				setScreen(17);
			else
				setScreen(17);
			break;
		}
	}

	private void handleNavKey(int action) {
		processInput();
		// gameMode runs from 1 to gameTypeOneLabels.length − 1, so label entry 0 is never chosen;
		// modes 1 and 2 go to the opponent screen, and 3 starts the tutorial at once.
		switch (action) {
		case 2:
			GameSession.gameMode--;
			if (GameSession.gameMode < 1)
				GameSession.gameMode = (byte) (GameText.gameTypeOneLabels.length - 1);
			break;
		case 16:
		case 512:
			switch (GameSession.gameMode) {
			case 1:
			case 2:
				setScreen(11);
				break;
			case 3:
				setScreen(6);
				break;
			}
			break;
		case 128:
			GameSession.gameMode++;
			if (GameSession.gameMode > GameText.gameTypeOneLabels.length - 1)
				GameSession.gameMode = 1;
			break;
		case 1024:
		case 65536:
			setScreen(5);
			break;
		}
	}

	private void handleModeSelectKey(int action) {
		processInput();

		// Up and down toggle between a single match and a tournament; a tournament passes through
		// info screen 36 before difficulty.
		switch (action) {
		case 2:
		case 128:
			GameSession.singleMatch = !GameSession.singleMatch;
			break;
		case 16:
		case 512:
			if (GameSession.singleMatch)
				setScreen(12);
			else {
				setupIndex = 0;
				setScreen(36);
			}
			break;
		case 1024:
		case 65536:
			setScreen(11);
			break;
		}
	}

	private void handleSwapKey(int action) {
		// Up and down toggle swapChoice. Outside the end screen, fire goes on to the timer in game
		// mode 2 and to name entry otherwise.
		processInput();
		switch (action) {
		case 2:
		case 128:
			GameSession.swapChoice = !GameSession.swapChoice;
			break;
		case 16:
		case 512:
			if (swapPrompt) {
				// Swapping exchanges both image slot pairs, the two avatars and who moves first.
				if (GameSession.swapChoice != GameSession.swapState) {
					Image image = images[6 + GameSession.avatarB];
					images[6 + GameSession.avatarB] = images[6 + GameSession.avatarA];
					images[6 + GameSession.avatarA] = image;

					Image image2 = images[11 + GameSession.avatarB];
					images[11 + GameSession.avatarB] = images[11 + GameSession.avatarA];
					images[11 + GameSession.avatarA] = image2;
					byte avatar = GameSession.avatarB;
					GameSession.avatarB = GameSession.avatarA;
					GameSession.avatarA = avatar;
					// After the swap, whichever side moved first now moves second.
					GameSession.firstTurn = GameSession.firstTurn == 0 ? (byte) 1 : (byte) 0;
				}
				GameSession.tournamentGame = 0;
				GameSession.tournamentScores = new int[2][4];
				setScreen(6);
			} else if (GameSession.gameMode == 2)
				setScreen(14);
			else
				setScreen(18);
			break;
		case 1024:
		case 65536:
			// Back from the swap prompt closes it and, in a tournament, marks the tournament as
			// over.
			if (swapPrompt) {
				swapPrompt = false;
				if (!GameSession.singleMatch)
					GameSession.tournamentGame = 3;
			} else
				setScreen(12);
			break;
		}
	}

	private void handleTimerKey(int action) {
		// timeLimit wraps over 0 to 2.
		processInput();
		switch (action) {
		case 2:
			GameSession.timeLimit--;
			if (GameSession.timeLimit < 0)
				GameSession.timeLimit = 2;
			break;
		case 16:
		case 512:
			if (GameSession.opponentMode == 3)
				setScreen(37);
			else
				setScreen(18);
			break;
		case 128:
			GameSession.timeLimit++;
			if (GameSession.timeLimit > 2)
				GameSession.timeLimit = 0;
			break;
		case 1024:
		case 65536:
			if (GameSession.opponentMode == 3)
				setScreen(11);
			else
				setScreen(13);
			break;
		}
	}

	private void leaveScreen() {
		// Clears the game before leaving screen 19 for the menu.
		GameSession.clearGame();

		setScreen(5);
		view.refresh();
	}

	private void handleTournamentKey(int action) {
		if (rematchWarning) {
			// The left soft key dismisses the warning but keeps swapPrompt, so the next keys
			// choose the swap; back drops both.
			if (action == 512) {
				rematchWarning = false;
			} else if (action == 1024 || action == 65536) {
				rematchWarning = false;
				swapPrompt = false;
			}
			return;
		}
		if (swapPrompt) {
			handleSwapKey(action);
			return;
		}
		switch (action) {
		case 16:
		case 512:
			deleteGameSave();
			if (GameSession.opponentMode == 3) {
				GameSession.singleMatch = true;
				setScreen(6);
			} else if (GameSession.singleMatch || GameSession.tournamentGame >= 3) {
				rematchWarning = true;
				swapPrompt = true;
				swapPending = true;
			} else
				setScreen(6);
			break;
		case 1024:
		case 65536:
			if (GameSession.opponentMode == 2 && GameSession.gameMode < 3 && GameSession.singleMatch) {
				// Tables go from 0 to 5 by mode and difficulty: game mode 2 at difficulty 3 gives
				// (2 − 1) × 3 + 3 − 1 = 5.
				byte table = (byte) ((GameSession.gameMode - 1) * 3 + GameSession.difficulty - 1);

				loadScores(table);
				// A human winner enters the table only with a score above the third entry.
				if (GameSession.scoreA > GameSession.scoreB && !GameSession.playerAComputer
						&& GameSession.scoreA > scoreList[2]) {
					insertScore((byte) 1);
				}
				if (GameSession.scoreB > GameSession.scoreA && !GameSession.playerBComputer
						&& GameSession.scoreB > scoreList[2]) {
					insertScore((byte) 2);
				}

				saveScores(table);
			}
			deleteGameSave();
			// An unfinished tournament stays on the end screen; a finished one switches back to
			// single matches and returns to the menu.
			if (GameSession.singleMatch)
				setScreen(5);
			else if (GameSession.tournamentGame < 3)
				break;
			else {
				GameSession.singleMatch = true;
				setScreen(5);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the resources of a screen, then makes it the current one.
	 * The game end screen is only entered from the game.
	 *
	 * @param screen
	 */
	public final void setScreen(int screen) {
		// Resources load before state changes, so loadScreenResources still sees the old screen in
		// state, which its early return and the end screen check depend on.
		loadScreenResources(screen);

		if (state != 6 && screen == 20) {
			return;
		}
		state = screen;
	}

	private void insertScore(byte player) {
		// Inserts the winner into the three-entry table, shifting lower entries down and dropping
		// the last. On a tie the new score goes above the old one: with 100, 80, 60 and a new 80,
		// the table becomes 100, new 80, old 80.
		String name = "";
		int score = 0;

		int newScore = GameSession.scoreA;
		boolean isSet = false;
		String newName = GameSession.playerAName;
		if (player == 2) {
			newScore = GameSession.scoreB;
			newName = GameSession.playerBName;
		}

		for (byte rank = 0; rank < 3; rank++) {
			if (isSet) {
				String name2 = scoreNames[rank];
				int score2 = scoreList[rank];
				scoreNames[rank] = name;
				scoreList[rank] = score;
				name = name2;
				score = score2;
			}

			if (newScore >= scoreList[rank] && !isSet) {
				name = scoreNames[rank];
				score = scoreList[rank];
				scoreNames[rank] = newName;
				scoreList[rank] = newScore;
				isSet = true;
			}
		}
	}

	private boolean loadScoreboard(byte index) {
		// Table index fills the first half of allScores and index + 3 the second; the only call
		// passes 0, pairing tables 0 and 3. scoreList is left holding table index + 3.
		allScoreNames = new String[6];
		allScores = new int[6];
		loadScores(index);
		System.arraycopy(scoreNames, 0, allScoreNames, 0, 3);
		System.arraycopy(scoreList, 0, allScores, 0, 3);
		loadScores((byte) (index + 3));
		System.arraycopy(scoreNames, 0, allScoreNames, 3, 3);
		System.arraycopy(scoreList, 0, allScores, 3, 3);
		return true;
	}

	private boolean loadScores(byte mode) {
		RecordStore rs = null;
		byte[] _byData;
		ByteArrayInputStream bais;
		DataInputStream dis;

		try {
			// Opening with create set makes an empty store when it is missing; getRecordSize then
			// throws and the defaults below are used.
			rs = RecordStore.openRecordStore("btg_rms" + mode, true);
			_byData = new byte[rs.getRecordSize(1)];
			bais = new ByteArrayInputStream(_byData);
			dis = new DataInputStream(bais);
			rs.getRecord(1, _byData, 0);

			// Record 1 holds three ints, best first, then each name as a length byte followed by
			// that many chars.
			scoreList[0] = dis.readInt();
			scoreList[1] = dis.readInt();
			scoreList[2] = dis.readInt();

			byte len;
			for (byte rank = 0; rank < 3; rank++) {
				len = dis.readByte();
				scoreNames[rank] = "";
				for (byte i = 0; i < len; i++) {
					scoreNames[rank] += dis.readChar();
				}
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			// no stored table yet: fill it with default scoreNames
			scoreList = new int[3];
			scoreNames = new String[3];

			// Default tables go up by 40 per step: tables 0 to 2 start at 50 and tables 3 to 5 at
			// 90. Table 4 gives 90 + 40 = 130, so its ranks hold 170, 150 and 130.
			int scoreBase;
			int offset;
			if (mode >= 3) {
				scoreBase = 90;
				offset = mode - 3;
			} else {
				scoreBase = 50;
				offset = mode;
			}

			int score = scoreBase + (offset * 40);
			for (byte rank = 0; rank < 3; rank++) {
				scoreList[rank] = score + ((2 - rank) * 20);
				scoreNames[rank] = "AI";
			}

			try {
				// rs is null when opening failed; the exception this throws is caught and ignored.
				rs.closeRecordStore();
			} catch (Exception _e) {
			}
			return false;
		}
	}

	private boolean saveScores(byte mode) {
		byte[] _byData;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			RecordStore rs = RecordStore.openRecordStore("btg_rms" + mode, true);

			// The layout must match loadScores: three ints, then each name as a length byte
			// followed by writeChars' two bytes per character.
			for (byte rank = 0; rank < 3; rank++)
				dos.writeInt(scoreList[rank]);

			for (byte rank = 0; rank < 3; rank++) {
				dos.writeByte(scoreNames[rank].length());
				dos.writeChars(scoreNames[rank]);
			}

			dos.flush();
			_byData = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, _byData, 0, _byData.length);
			} else {
				rs.addRecord(_byData, 0, _byData.length);
			}
			baos.reset();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean deleteGameSave() {
		// Returns false when no saved game exists or it can't be deleted.
		try {
			RecordStore.deleteRecordStore("btg_game");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasGameSave() {
		try {
			// Opening without create throws when the store is missing, which gives false.
			RecordStore rs = RecordStore.openRecordStore("btg_game", false);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final boolean saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore rs = null;

		try {
			// The field order must match loadGame exactly: names, scores, avatars, both turnInfo
			// values, gamePhase, board, turn, pieces, settings and tournament.
			rs = RecordStore.openRecordStore("btg_game", true);

			// Player A
			dos.writeByte(GameSession.playerAName.length());
			dos.writeChars(GameSession.playerAName);

			// Player B
			dos.writeByte(GameSession.playerBName.length());
			dos.writeChars(GameSession.playerBName);

			// Scores
			dos.writeInt(GameSession.scoreA);
			dos.writeInt(GameSession.scoreB);

			// Colors
			dos.writeByte(GameSession.avatarA);
			dos.writeByte(GameSession.avatarB);

			dos.writeInt(GameSession.turnInfoA);
			dos.writeInt(GameSession.turnInfoB);

			dos.writeByte(GameSession.gamePhase);

			// Board
			for (byte x = 0; x < 14; x++) {
				for (byte y = 0; y < 14; y++) {
					dos.writeByte(GameSession.board[x][y]);
				}
			}

			// Turn is stored as 0 for turns below 2 and 2 otherwise, so a game saved during a
			// placement reopens at that player's piece selection.
			dos.writeByte(GameSession.turn < 2 ? 0 : 2);

			// The two players' piece flags are interleaved, A then B for each of the 21 pieces.
			for (byte x = 0; x < 21; x++) {
				dos.writeBoolean(GameSession.piecesA[x]);
				dos.writeBoolean(GameSession.piecesB[x]);
			}

			// Settings
			dos.writeByte(GameSession.gameMode);
			dos.writeByte(GameSession.opponentMode);
			dos.writeBoolean(GameSession.singleMatch);
			dos.writeByte(GameSession.difficulty);
			dos.writeBoolean(GameSession.playerAComputer);
			dos.writeBoolean(GameSession.playerBComputer);
			dos.writeByte(GameSession.timeLimit);

			// Tournament
			dos.writeInt(GameSession.tournamentGame);

			for (byte x = 0; x < 2; x++) {
				for (byte y = 0; y < 4; y++) {
					dos.writeInt(GameSession.tournamentScores[x][y]);
				}
			}

			dos.flush();
			byte[] _byData = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, _byData, 0, _byData.length);
			} else {
				rs.addRecord(_byData, 0, _byData.length);
			}
			baos.reset();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				// rs is still null when opening the store failed.
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception _e) {
			}
			return false;
		}
	}

	public final boolean loadGame() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("btg_game", false);

			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}

			// Record 1 is read in the order saveGame wrote it; a short or damaged record throws,
			// and false is returned.
			byte[] _byData = new byte[rs.getRecordSize(1)];
			ByteArrayInputStream bais = new ByteArrayInputStream(_byData);
			DataInputStream dis = new DataInputStream(bais);
			rs.getRecord(1, _byData, 0);

			// Names
			for (byte x = 0; x < 2; x++) {
				byte lenName = dis.readByte();
				String name = "";
				for (byte y = 0; y < lenName; y++) {
					name += dis.readChar();
				}

				if (x == 0)
					GameSession.playerAName = name;
				else
					GameSession.playerBName = name;
			}

			// Scores
			GameSession.scoreA = dis.readInt();
			GameSession.scoreB = dis.readInt();

			// Colors
			GameSession.avatarA = dis.readByte();
			GameSession.avatarB = dis.readByte();

			GameSession.turnInfoA = dis.readInt();
			GameSession.turnInfoB = dis.readInt();

			GameSession.gamePhase = dis.readByte();

			// Board
			GameSession.board = new byte[14][14];
			for (byte x = 0; x < 14; x++)
				for (byte y = 0; y < 14; y++) {
					GameSession.board[x][y] = dis.readByte();
				}

			GameSession.turn = dis.readByte();
			GameSession.piecesA = new boolean[21];
			GameSession.piecesB = new boolean[21];
			for (byte x = 0; x < 21; x++) {
				GameSession.piecesA[x] = dis.readBoolean();
				GameSession.piecesB[x] = dis.readBoolean();
			}

			// currentPieces points at the flags of the player whose turn was stored.
			GameSession.currentPieces = GameSession.turn == 0 ? GameSession.piecesA : GameSession.piecesB;

			// Settings
			GameSession.gameMode = dis.readByte();
			GameSession.opponentMode = dis.readByte();
			GameSession.singleMatch = dis.readBoolean();
			GameSession.difficulty = dis.readByte();
			GameSession.playerAComputer = dis.readBoolean();
			GameSession.playerBComputer = dis.readBoolean();
			GameSession.timeLimit = dis.readByte();

			// Tournament
			GameSession.tournamentGame = dis.readInt();

			GameSession.tournamentScores = new int[2][4];
			for (byte x = 0; x < 2; x++)
				for (byte y = 0; y < 4; y++)
					GameSession.tournamentScores[x][y] = dis.readInt();

			// restorePieces runs only after every field has been read.
			GameSession.restorePieces();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				// rs is still null when opening the store failed.
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception _e) {
			}
			return false;
		}
	}
}
