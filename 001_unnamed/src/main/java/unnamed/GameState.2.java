/*
 * Runs the game model for a tile-based action game: per-frame player input and action handling,
 * new-game and continue flows, level loading, and loading and releasing images, sprites and dialog
 * strings. processInput reads the player's row of units, moves and clamps it against terrainCost,
 * counts pickups on currentPlacement, and turns requested actions into current ones. startNewGame
 * and continueGame reset shared static state, then call loadLevel, which rebuilds level data only
 * when the phase differs from loadedPhase. loadAssets must run before play because it builds the
 * back buffer and dialogShown, and unloadResources nulls the shared arrays and reallocates empty
 * ones.
 */
package unnamed;

import com.torretia.framework.GameModel;
import com.torretia.framework.GameView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends GameModel {
	public static long bonusTimer = 0L;
	public static long lastTick = 0L;
	public static long elapsedTime = 0L;
	
	public byte phase = 1;
	public byte loadedPhase = -1;
	public byte levelIndex = 0;
	public byte bonusFlag = 0;
	
	public static boolean needsRedraw = true;
	
	public static Image backBuffer;
	
	/**
	 * A neighbouring cell blocks movement when its value here is at least blockThreshold.
	 */
	public static byte[][] terrainCost = (byte[][]) null;
	public static byte blockThreshold = 0;
	
	// units[0] is the player
	public static byte[][] units = (byte[][]) null;
	/**
	 * Indexed by levelIndex in loadLevel, and units is set to that entry itself, so changes made
	 * through units also change cellCoords.
	 */
	public static byte[][][] cellCoords = (byte[][][]) null;
	
	public static byte energy = 40;
	public static byte energyEmpty = 0;
	
	public static boolean[] dialogShown;
	
	/**
	 * Flag bytes addressed only through the index fields below; 1 means set and 0 means cleared.
	 */
	public static byte[] expectedColors = new byte[8];
	// indices into expectedColors
	public static byte activeFlagIndex = 0;
	public static byte flagKeyA = 1;
	public static byte flagLevel3 = 2;
	public static byte flagKeyB = 3;
	public static byte flagLevel4 = 4;
	public static byte flagKeyC = 5;
	public static byte flagBonus = 6;
	public static byte activeSlot = 7;
	
	/**
	 * Holds twenty entries here, but continueGame replaces it with a longer array.
	 */
	public static int[] counters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public int choiceIndex = 0;
	
	public boolean dirty = true;
	
	public static boolean musicEnabled = true;
	
	public static int frameCounter;
	
	public static byte[][][] levelMaps;
	public static byte[] levelHeaders;
	public static boolean[] isMovable;
	public static boolean[] collected;
	public static boolean[] hasTargets;
	public static byte[][] enemyData;
	public static byte[][] itemData;
	/**
	 * Read at the player's row and column: 1 marks a key pickup in phase 3 and 2 a gem pickup in
	 * phase 4, and a collected cell is set back to 0.
	 */
	public static byte[][] currentPlacement = (byte[][]) null;
	public static byte[][][] animFrames = (byte[][][]) null;
	
	public static int bufferWidth;
	public static int bufferHeight;
	
	public static byte currentType = 3;
	public static byte currentState2 = 3;
	public static byte gridRows = 16;
	public static byte gridCols = 16;
	
	public static boolean wasMoving = false;
	
	public static byte accelCounter = 0;
	
	public static byte animTimer = 0;
	
	public static byte animFrame = 1;
	
	public static byte[][] occupancy = (byte[][]) null;
	public static byte[][] alternateGrid = (byte[][]) null;
	
	/**
	 * Collected keys; when it reaches keysNeeded, flagKeyB is set and the count restarts at 0.
	 */
	public static int keyCounter = 0;
	public static byte keysNeeded = 9;
	public static byte coinCount = 0;
	public static byte gemsNeeded = 9;
	
	public static boolean dialogOpen = false;
	
	public String[] dialogLines2;
	
	public static int bonusPoints = 0;
	
	public boolean hardMode = false;
	
	public boolean isLoading;
	
	public boolean hintsEnabled = true;
	
	/**
	 * Handles one input step for units[0]; column 13 holds the requested action and column 12 the
	 * current one. Key handling runs only when no dialog is open and neither column holds 6 or 7.
	 */
	private void processInput() {
		// Column, row and in-cell position are captured before the move, so the blocking checks
		// below use the cell the player stood in when the step began.
		byte col = units[0][1];
		byte row = units[0][2];
		byte worldX = units[0][3];
		byte worldY = units[0][4];
		if (!dialogOpen && units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7) {
			byte oldDir = units[0][5];
			boolean moved = false;
			if (lastKey == GameView.upKey || lastKey == '2') {
				// Steps by units[0][14]; while the current action is 21 or 6, the direction is
				// kept and moved stays false, so handleStep is not called.
				worldY -= units[0][14];
				if (units[0][12] != 21 && units[0][12] != 6) {
					units[0][5] = 0;
					moved = true;
				}
			} else if (lastKey == GameView.downKey || lastKey == '8') {
				worldY += units[0][14];
				if (units[0][12] != 21 && units[0][12] != 6) {
					units[0][5] = 1;
					moved = true;
				}
			} else if (lastKey == GameView.leftKey || lastKey == '4') {
				worldX -= units[0][14];
				if (units[0][12] != 21 && units[0][12] != 6) {
					units[0][5] = 2;
					moved = true;
				}
			} else if (lastKey == GameView.rightKey || lastKey == '6') {
				worldX += units[0][14];
				if (units[0][12] != 21 && units[0][12] != 6) {
					units[0][5] = 3;
					moved = true;
				}
			} else if (lastKey == GameView.toggleKey) {
				musicEnabled = !musicEnabled;
				lastKey = 0;
				return;
			}
			if (moved) {
				handleStep();
				// Turning resets columns 11 and 10, so the sequence for the new direction starts
				// over.
				if (oldDir != units[0][5]) {
					units[0][11] = 0;
					units[0][10] = 1;
				}
				if (phase == 3) {
					// Reads the player's cell after handleStep rather than the captured col and
					// row.
					if (expectedColors[flagLevel3] == 1 && currentPlacement[units[0][2]][units[0][1]] == 1) {
						keyCounter++;
						currentPlacement[units[0][2]][units[0][1]] = 0;
						if (keyCounter >= keysNeeded) {
							expectedColors[flagKeyB] = 1;
							keyCounter = 0;
						}
					}
				} else if (phase == 4 && expectedColors[flagLevel4] == 1
						&& currentPlacement[units[0][2]][units[0][1]] == 2) {
					coinCount++;
					currentPlacement[units[0][2]][units[0][1]] = 0;
					if (coinCount >= gemsNeeded) {
						expectedColors[flagKeyC] = 1;
						coinCount = 0;
					}
				}
				// True when the in-cell x or y lies between 12 and 20, that is within 4 of 16.
				if (Math.abs(units[0][3] - 16) < 5 || Math.abs(units[0][4] - 16) < 5) {
					updateHints();
				}
			} else if (wasMoving) {
				accelCounter = 8;
			}
			wasMoving = moved;
			if (lastKey == GameView.upKey || lastKey == '2' || lastKey == GameView.downKey || lastKey == '8') {
				if (units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
						&& tryVerticalAction()) {
					return;
				}
				if (units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
						&& units[0][13] != 21 && units[0][12] != 21) {
					units[0][13] = 1;
				}
			} else if (lastKey == GameView.leftKey || lastKey == '4' || lastKey == GameView.rightKey || lastKey == '6') {
				if (units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
						&& units[0][13] != 21 && units[0][12] != 21) {
					units[0][13] = 1;
				}
			} else if (lastKey == GameView.fireKey || lastKey == '5') {
				if (units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
						&& units[0][13] != 21 && units[0][12] != 21) {
					// Fire requests action 5 only while column 21 is 0; otherwise it requests 0.
					if (units[0][21] == 0) {
						units[0][13] = 5;
					} else {
						units[0][13] = 0;
					}
				}
			} else if (lastKey == '0') {
				if (units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
						&& units[0][13] != 21 && units[0][12] != 21) {
					// Key '0' requests action 4 only while energyEmpty and column 21 are both 0.
					if (energyEmpty == 0 && units[0][21] == 0) {
						units[0][13] = 4;
					} else {
						units[0][13] = 0;
					}
				}
			} else if ((units[0][12] != 4 || (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] >= units[0][8]))
					&& units[0][12] != 6 && units[0][13] != 7 && units[0][13] != 6 && units[0][13] != 7
					&& units[0][13] != 21 && units[0][12] != 21) {
				units[0][13] = 0;
			}
			// Clamps the in-cell position when the next cell is blocked; for example, a worldY of
			// 27 with a blocked cell below becomes 24.
			if (row + 1 < 23 && terrainCost[row + 1][col] >= blockThreshold && worldY > 24) {
				worldY = 24;
			}
			if (row - 1 >= 0 && terrainCost[row - 1][col] >= blockThreshold && worldY < 8) {
				worldY = 8;
			}
			if (col + 1 < 16 && terrainCost[row][col + 1] >= blockThreshold && worldX > 24) {
				worldX = 24;
			}
			if (col - 1 >= 0 && terrainCost[row][col - 1] >= blockThreshold && worldX < 8) {
				worldX = 8;
			}
			if (units[0][12] != 4 && units[0][12] != 5 && units[0][12] != 6 && units[0][12] != 7
					&& units[0][13] != 6 && units[0][13] != 7 && units[0][12] != 21 && units[0][13] != 21) {
				// Passes the clamped position on; skipped while the current action is 4 to 7 or
				// 21, so those animations hold the unit in place.
				adjustDestination((byte) 0, col, row, worldX, worldY, true);
			}
		}
		// the requested action (13) becomes the current one (12)
		switch (units[0][13]) {
		case 0:
			// Going from action 1 to 0 waits until the frame index is within the last three
			// frames.
			if (units[0][12] == 1 && units[0][13] == 0
					&& units[0][7] >= frameData[units[0][0]][units[0][6]].length - 3) {
				units[0][12] = units[0][13];
			}
			break;
		case 1:
		case 2:
		case 21:
			units[0][12] = units[0][13];
			break;
		case 4:
			if (units[0][12] != 7 && units[0][12] != 6 && units[0][12] != 11) {
				// Switching from 5 to 4 waits for 5's last frame with column 9 equal to column 8;
				// starting 4 from any other action restarts the frame index and column 9 at 0.
				// Case 5 mirrors this.
				if (units[0][12] == 5) {
					if (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == units[0][8]) {
						units[0][12] = units[0][13];
					}
				} else if (units[0][12] != 4) {
					units[0][12] = units[0][13];
					units[0][7] = 0;
					units[0][9] = 0;
				}
			}
			break;
		case 5:
			if (units[0][12] != 7 && units[0][12] != 6 && units[0][12] != 11) {
				if (units[0][12] == 4) {
					if (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == units[0][8]) {
						units[0][12] = units[0][13];
					}
				} else if (units[0][12] != 5) {
					units[0][12] = units[0][13];
					units[0][7] = 0;
					units[0][9] = 0;
				}
			}
			break;
		case 6:
			if (units[0][12] != 6 && units[0][12] != 7) {
				units[0][12] = units[0][13];
			}
			break;
		default:
			break;
		}

		// Only actions 4, 5 and 21 reach resetUnitState below; every other path returns first.
		switch (units[0][12]) {
		case 4:
			if (units[0][7] == frameData[units[0][0]][units[0][6]].length - 3 && units[0][9] == units[0][8]) {
				if (units[0][0] == 0) {
					// Subtracts 7 without going below zero: 40 becomes 33, and 5 becomes 0.
					energy = energy <= 7 ? (byte) 0 : (byte) (energy - 7);
				}
				engageTarget((byte) 0, (byte) 5);
				return;
			}
			if (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == units[0][8]) {
				break;
			}
			return;
		case 5:
			if (units[0][7] == frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == 0) {
				engageTarget((byte) 0, (byte) 3);
				break;
			}
			return;
		case 6:
			if (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == units[0][8]) {
				// When action 6 ends, both columns become 7, which blocks key handling from then
				// on.
				units[0][12] = 7;
				units[0][13] = 7;
				changeState(2);
				playTrack(2, 2);
			}
			return;
		case 7:
			return;
		case 21:
			if (units[0][7] >= frameData[units[0][0]][units[0][6]].length - 1 && units[0][9] == units[0][8]) {
				break;
			}
			return;
		default:
			return;
		}
		resetUnitState((byte) 0);
	}
	
	/**
	 * Clears progress flags and energy and saves before loading, so the stored record holds the
	 * fresh phase 1 values.
	 */
	private void startNewGame() {
		energy = 40;
		energyEmpty = 0;
		expectedColors[activeFlagIndex] = 0;
		expectedColors[flagKeyA] = 0;
		expectedColors[flagLevel3] = 0;
		expectedColors[flagKeyB] = 0;
		expectedColors[flagLevel4] = 0;
		expectedColors[flagKeyC] = 0;
		expectedColors[flagBonus] = 0;
		expectedColors[activeSlot] = 0;
		loadedPhase = -1;
		phase = 1;
		levelIndex = 0;
		bonusFlag = 0;
		musicEnabled = true;
		saveGame();
		loadLevel(phase);
		// With hints on it goes to state 13 and clears every shown mark; otherwise it goes to
		// state 11 and starts music 1.
		if (hintsEnabled) {
			changeState(13);
			for (int i = 0; i < dialogShown.length; i++) {
				dialogShown[i] = false;
			}
		} else {
			changeState(11);
			playMusic(1);
		}
	}
	
	/**
	 * Reads the saved progress from the record store; returns false if there is none.
	 */
	private boolean loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("soap_rms", true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return false;
			}
			// The stream wraps the same array that getRecord fills next, so the reads see the
			// record data. The four bytes are read in a fixed order, so the layout of record 1
			// must match it.
			byte[] data = new byte[store.getRecordSize(1)];
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);
			store.getRecord(1, data, 0);
			loadedPhase = input.readByte();
			phase = input.readByte();
			levelIndex = input.readByte();
			bonusFlag = input.readByte();
			input.close();
			byteStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// An exception partway through can leave some of the four fields already overwritten.
			return false;
		}
	}
	
	private void continueGame() {
		energy = 40;
		energyEmpty = 0;
		// Makes a fresh 21-entry counters array.
		counters = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		bonusPoints = 0;
		coinCount = 0;
		keyCounter = 0;
		units = (byte[][]) null;
		terrainCost = (byte[][]) null;
		currentPlacement = (byte[][]) null;
		expectedColors[activeFlagIndex] = 0;
		expectedColors[flagKeyA] = 0;
		expectedColors[flagLevel3] = 0;
		expectedColors[flagKeyB] = 0;
		expectedColors[flagLevel4] = 0;
		expectedColors[flagKeyC] = 0;
		expectedColors[flagBonus] = 0;
		expectedColors[activeSlot] = 0;
		musicEnabled = true;
		// The result is ignored; if no record exists, the current phase and levelIndex are kept.
		loadGame();
		// Setting loadedPhase to -1 makes loadLevel below always reload.
		loadedPhase = -1;
		bonusFlag = -100;
		loadLevel(phase);
		// Runs again after loadLevel, and setupStage follows with levelIndex, which is forced to 5
		// in phase 4.
		loadEntityMap((int) phase);
		if (phase == 4) {
			levelIndex = 5;
		}
		setupStage(levelIndex, true);
		if (phase == 2) {
			expectedColors[activeFlagIndex] = 1;
			// Phases 2, 3 and 4 each set their own flag and give bonusTimer the same starting
			// value.
			bonusTimer = 301000L;
		}
		if (phase == 3) {
			expectedColors[flagLevel3] = 1;
			bonusTimer = 301000L;
		}
		if (phase == 4) {
			expectedColors[flagLevel4] = 1;
			bonusTimer = 301000L;
		}
		changeState(11);
		playMusic(1);
		if (hintsEnabled) {
			for (int i = 0; i < dialogShown.length; i++) {
				dialogShown[i] = false;
			}
		}
	}
	
	private void loadLevel(byte level) {
		needsRedraw = true;
		dirty = true;
		this.phase = level;
		// Level data is rebuilt only when the phase changes, so calling this again for the same
		// phase only refreshes the timer, hardMode and the number images below.
		if (this.phase != loadedPhase) {
			loadTileData("/res/S" + level + ".sct");
			
			loadDialogs((int) level);
			resetLevelState(false, (byte) 0);
			
			loadEntityMap((int) level);
			
			units = cellCoords[levelIndex];
			loadedPhase = this.phase;
			
			switch (level) {
			case 3:
				setupStage(levelIndex, true);
				break;
			// Phase 4 sets levelIndex to 5 and falls through to the same setupStage call.
			case 4:
				levelIndex = 5;
			default:
				setupStage(levelIndex, true);
				break;
			}
		}
		
		// Runs for phases 2 to 4 even when nothing was reloaded.
		if (level > 1 && level < 5) {
			bonusTimer = 301000L;
			hardMode = false;
			spriteFrames[7] = loadImageSet("/numbers.cpf");
		}
		needsRedraw = true;
		dirty = true;
	}
	
	/**
	 * Called between heavy loads: it counts one more finished step, asks for garbage collection
	 * and refreshes the image cache.
	 */
	private void tickLoad() {
		pendingCount++;
		System.gc();
		ImageCache.refresh();
	}
	
	/**
	 * Loads the core game images.
	 */
	private void loadImages() {
		try {
			imageGroups[1] = new Image[1];
			imageGroups[1][0] = Image.createImage("/tool.png");
			imageGroups[2] = new Image[1];
			imageGroups[2][0] = Image.createImage("/serum.png");
			imageGroups[11] = new Image[1];
			imageGroups[11][0] = Image.createImage("/passenger.png");
			
			imageGroups[4] = loadImageSet("/hit.cpf");
			tickLoad();
			imageGroups[5] = new Image[8];
			imageGroups[5][0] = Image.createImage("/flynn_avatar.png");
			imageGroups[5][1] = Image.createImage("/jones_avatar.png");
			imageGroups[5][2] = Image.createImage("/taser_icon.png");
			// Entries 3, 4 and 7 reuse the images of groups 1, 2 and 11, so those groups must load
			// first.
			imageGroups[5][3] = imageGroups[1][0];
			imageGroups[5][4] = imageGroups[2][0];
			imageGroups[5][5] = Image.createImage("/game_over.png");
			imageGroups[5][6] = Image.createImage("/stomp_fx.png");
			imageGroups[5][7] = imageGroups[11][0];
			tickLoad();
			imageGroups[6] = loadImageSet("/spit.cpf");
			imageGroups[9] = loadImageSet("/chop.cpf");
			imageGroups[8] = loadImageSet("/place.cpf");
			imageGroups[3] = loadImageSet("/numbers.cpf");
			tickLoad();
			imageGroups[7] = new Image[1];
			imageGroups[7][0] = Image.createImage("/exc.png");
			tickLoad();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the sprite sheets (.cpf + .spr) of all characters.
	 */
	private void loadCharacterSprites() {
		byte[] remap = { 2, 5, 8, 11, 14, 18, 21, 24, 27, 30 };
		loadSpritesRemapped(0, "/flynn.cpf", "/flynn.spr", (byte[][]) null, remap, false);
		
		System.out.println("Flynn loaded");
		
		// Slot 1 shares slot 0's images, part table and frame-index table.
		spriteFrames[1] = spriteFrames[0];
		partTable[1] = partTable[0];
		frameIndexTable[1] = frameIndexTable[0];
		tickLoad();
		frameData[1] = new byte[16][];
		// Slot 1 gets entries 16 to 31 of slot 0's frame data, so slot 0 needs at least 32 entries
		// or arraycopy throws.
		System.arraycopy(frameData[0], 16, frameData[1], 0, 16);
		
		byte[] remap2 = { 2, 5, 8, 11, 14, 15 };
		loadSpritesRemapped(2, "/snake.cpf", "/snake.spr", (byte[][]) null, remap2, false);
		
		System.out.println("Snake Loaded");
		
		tickLoad();
		
		loadSpritesRemapped(3, "/snakeb.cpf", "/snakeb.spr", (byte[][]) null, remap2, false);
		
		tickLoad();
		
		// Slot 4 is loaded with an empty remap array.
		remap2 = new byte[0];
		loadSpritesRemapped(4, "/NPC.cpf", "/NPC.spr", (byte[][]) null, remap2, false);
		
		System.out.println("NPC Loaded");
		
		tickLoad();
		
		loadSprites(5, "/Kong.cpf", "/Kong.spr");
		
		tickLoad();	
		
		byte[] remap3 = { 0, 1, 2, 3, 4, 5, 6 };
		loadSpritesRemapped(6, "/hidden.cpf", "/hidden.spr", (byte[][]) null, remap3, false);
		
		System.out.println("Hidden Loaded");
		
		tickLoad();
	}
	
	/**
	 * Loads images, sprites and strings and sets up the back buffer.
	 */
	private void loadAssets() {
		isLoading = true;
		tickLoad();
		loadImages();
		loadCharacterSprites();
		loadDialogs(6);
		// For a screen 240 pixels wide this gives 204, and the back buffer is 272 by 384 on a 240
		// by 320 screen.
		frameCounter = Screen.screenWidth - 36;
		bufferWidth = Screen.screenWidth + 32;
		bufferHeight = Screen.screenHeight + 64;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		Screen.bufferGraphics = backBuffer.getGraphics();
		loadStrings("/res/S6.dlg");
		if (hintsEnabled) {
			dialogLines2 = loadStrings("/res/tt1.dlg");
			// dialogShown gets one mark per hint line, so continueGame and startNewGame can clear
			// it by index.
			dialogShown = new boolean[dialogLines2.length];
			for (int i = 0; i < dialogShown.length; i++) {
				dialogShown[i] = false;
			}
		}
		tickLoad();
		isLoading = false;
	}
	
	public final void unloadResources() {
		super.unloadResources();
		backBuffer = null;
		images = null;
		try {
			// Wrapped in try because imageGroups may already be null or shorter than 11 entries.
			imageGroups[10] = null;
		} catch (Exception e) {}
		imageGroups = (Image[][]) null;
		levelMaps = (byte[][][]) null;
		levelHeaders = null;
		isMovable = null;
		collected = null;
		hasTargets = null;
		enemyData = (byte[][]) null;
		itemData = (byte[][]) null;
		counters = null;
		occupancy = (byte[][]) null;
		alternateGrid = (byte[][]) null;
		units = (byte[][]) null;
		currentPlacement = (byte[][]) null;
		cellCoords = (byte[][][]) null;
		animFrames = (byte[][][]) null;
		pendingCount = 0;
		terrainCost = (byte[][]) null;
		// Puts back empty arrays of the configured sizes, so a later loadAssets can fill them
		// without null checks.
		images = new Image[imageCount];
		imageGroups = new Image[imageGroupCount][];
		allocateArrays();
		
		isLoading = false;
	}
}
