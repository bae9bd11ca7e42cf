/*
 * Holds the game's shared state and turns each pending key press into menu, settings, pause and
 * screen transitions, using a state machine driven by currentState. The constructor sizes the
 * image tables, builds the GameScreenView and then loads a minimap canvas, a decal and five
 * color-tinted copies of the font. onUpdate handles input: it does nothing until pendingKey is
 * nonzero, then dispatches on currentState, usually clears pendingKey, and may call changeState,
 * audio and save helpers. Most fields are static, so every reader shares their values no matter
 * which GameState instance set them.
 */
package unnamed;

import com.torretia.framework.GameModel;
import com.torretia.framework.GameView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import soap2.SnakesOnAPlane;

public final class GameState extends GameModel
{
    /**
     * Set to System.currentTimeMillis() as the last step of every room switch in setupStage.
     */
    /**
     * Zero marks "not yet measured", so the first onRender sees an elapsed time of zero instead of
     * the whole epoch.
     */
    public static long lastUpdateTime = 0L;
    /**
     * onUpdate writes bonusTime_T in two places: 301000 when leaving state 11 on levels 2 to 4,
     * and 2000 when state 15 moves on to state 9.
     */
    public static long bonusTime_T = 0L;
    public static long tick = 0L;
    public static long lastLevelLoadTimer = 0L;
    public int lastState = -1;
    /**
     * In state 6, false means the top-level carousel is active and true means the submenu of the
     * selected item is open; soft-right sets it back to false.
     */
    public boolean submenuOpen = false;
    /**
     * While true, the carousel skips item 1 and confirming item 0 goes straight to state 14; while
     * false, item 0 opens a submenu instead.
     */
    public boolean noSavedGame = true;
    public byte currLevelID = 1;
    public byte previousLevelID = -1;
    public byte difficulty_level = 0;
    public byte skipLevelCaptions = 0;
    public static boolean isScreenRedrawed = true;
    public static Image canvasMem;
    public static byte[][] decryptMap = (byte[][]) null;
    public static byte cheatDropCode = 0;
    public static byte[][] playerData = (byte[][]) null;
    public static byte[][][] sequenceMap = (byte[][][]) null;
    public static byte enemyState = 40;
    public static byte introStateTimer = 0;
    public static boolean[] noSequence;
    /**
     * Not read; the game's flag bytes are stageFlags.
     */
    public static byte[] frameMap = new byte[8];
    // indexes into frameMap
    public static byte SLOT_FIRST = 0;
    public static byte SLOT_SECOND = 1;
    public static byte SLOT_THIRD = 2;
    public static byte SLOT_FOURTH = 3;
    public static byte SLOT_FIFTH = 4;
    public static byte SLOT_SIXTH = 5;
    public static byte SLOT_SEVENTH = 6;
    public static byte SLOT_LAST = 7;
    /**
     * In state 6, these three positions must reach 14, COLOR_WIDTH minus 14 and half of HEIGHT
     * before menu input is accepted; a confirm key jumps them there.
     */
    public int leftX = 0;
    public int rightX = 0;
    public int panelSlide = 0;
    public static int[] scoreTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Carousel index in state 6, kept within 0..5 by the wrap-around in onUpdate.
     */
    public byte selected = 0;
    /**
     * Settings cursor for item 2, clamped so 0 toggles music and 1 toggles sound.
     */
    public int optionsRow = 0;
    public int menuScroll = 0;
    /**
     * currentPick and lastSelected form a pick-and-commit pair. A lastSelected of -1 means nothing
     * is pending. A confirm with a different non-negative lastSelected copies it into currentPick
     * and does not leave the screen.
     */
    /**
     * States -2, 10, 11, 12 and 13 reset this to 0 and lastSelected to -1.
     */
    public static int currentPick = 0;
    public static int lastSelected = 0;
    public static String[] formTopic = null;
    public boolean introPending = true;
    public static boolean firstLaunch = true;
    public static int introSequenceIndex;
    /**
     * Seeded from the clock, so the sequence differs between launches.
     */
    public static Random rand = new Random(System.currentTimeMillis());
    public static byte[][][] decryptMap3;
    public static byte[] enemyCart;
    public static boolean[] hasTriggers;
    public static boolean[] spoiled;
    public static boolean[] cannotEndGame;
    public static byte[][] milkData;
    public static byte[][] animData;
    public static byte[][] animMark = (byte[][]) null;
    public static byte[][][] animObject = (byte[][][]) null;
    public static byte initColorMotion = 31;
    public static int oldHiScore;
    public static int truckWidth;
    public static byte animType = 3;
    public static byte currentPathIdx = 3;
    public static byte pathTimer = 16;
    public static byte pathSpeed = 16;
    public static boolean horizontalPassage = false;
    public static byte allowExitPathTimer = 0;
    public static byte truckType = 0;
    public static byte truckUpdate = 1;
    public static byte[][] waypoints = (byte[][]) null;
    public static byte[][] wayPointLocation = (byte[][]) null;
    public static int keyCount = 0;
    public static byte redCartexTimer = 9;
    public static byte redCartexKnifeCount = 0;
    public static byte heliCoolDownTimer = 9;
    public static boolean heliAssessScreen = false;
    public static boolean tunnelMode = false;
    public static byte tunnelTimer = 0;
    private int[] barOffsets = {115, 92, 69, 46, 23, 0};
    public static byte heliSec = 0;
    public static byte playerPathTimer = 0;
    public static byte heliAction = 0;
    public static String statusText = null;
    public String[] textLines;
    public static boolean noMove = false;
    public static byte colTime = 127;
    public static int bonusTimerLimit = 0;
    public static byte basketLimit = 9;
    public boolean hiscore_saved = false;
    /**
     * Both are reassigned in the constructor, and loadUiImages uses them as the lengths of
     * extraImages and of the first extraImageGroups array.
     */
    public static byte extraImageCount = 2;
    public static byte extraGroupCount = 5;
    public boolean timerVisible = false;
    public boolean isLoaded;
    public byte[][] pro_spr = (byte[][]) null;
    /**
     * Both are set in loadImages from the first font glyph image: the height, and a fifteenth of
     * the width, each narrowed to a byte.
     */
    public byte lineHeight;
    public byte charWidth;
    /**
     * These are toggled from the settings submenu and the state 12 and 13 prompts; every change is
     * followed by saveSettings.
     */
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    /**
     * Eight slots, of which loadMusic fills 0 to 3; a slot stays null when its resource fails to
     * load.
     */
    public Player[] musicPlayers = null;
    public boolean audioLoaded = false;
    /**
     * Set to 3000 whenever states 0, 3, 4, 5, 6 or 14 are entered.
     */
    public static long bonusTimer = 0L;
    public static long lastTick = 0L;
    public static long elapsedTime = 0L;
    /**
     * Read by setupStage: 1 carries a second unit row and moves two rows at an edge, 4 with
     * carryOver keeps the new room's own row 0, and 5 in room 5 stamps occupancy cells.
     */
    /**
     * Above 1, type 1 units always get order 0 from chooseApproachState; at 4 or 5, no unit
     * retargets to slot 1.
     */
    /**
     * Only values 1 and 4 pick hints in updateHints. In phase 1, a level exit also requires
     * units[1] to stand next to units[0].
     */
    public byte phase = 1;
    public byte loadedPhase = -1;
    /**
     * Ranges from 0 to 5; checkStageTransition moves it one step at a time and passes the new
     * value to setupStage.
     */
    public byte levelIndex = 0;
    /**
     * checkStageTransition sets this to the index of the level being left, just before a level
     * change.
     */
    public byte previousRoom = 0;
    public static boolean needsRedraw = true;
    public static Image backBuffer;

    /**
     * A neighbouring cell blocks movement when its value here is at least blockThreshold.
     */
    /**
     * The spawn loops reject any cell whose value here is greater than or equal to blockThreshold,
     * indexed as terrainCost[row][column].
     */
    /**
     * Terrain grid indexed [row][column]; a cell is open when its value is below blockThreshold,
     * and loadTerrain also requires it to be non-negative.
     */
    // grid of terrain costs
    /**
     * A neighbouring cell whose cost is below blockThreshold decides the unit's side in [5].
     */
    /**
     * Indexed [row][column]; a cell can be entered only while its value here is below
     * blockThreshold.
     */
    /**
     * Indexed [row][column], that is terrainCost[y][x]; the steering helpers treat any cost below
     * blockThreshold as passable.
     */
    public static byte[][] terrainCost = (byte[][])null;
    /**
     * A terrainCost cell at or above this value counts as blocking; cells below it can be entered
     * as approach goals.
     */
    public static byte blockThreshold = 0;

    // units[0] is the player
    /**
     * After setupStage this is the same array object as cellCoords[room], so writes through units
     * change that room's stored rows.
     */

    /**
     * Starts null, so updateStates throws a NullPointerException until a table is assigned. Null
     * rows inside the table are skipped, and rows whose type byte is 4 are left untouched.
     */
    /**
     * One byte row per unit; row 0 is the player, whose columns 1 and 3 pair with cameraCol and
     * cameraOffsetX, and columns 2 and 4 with cameraRow and cameraOffsetY.
     */
    // per-unit data rows; slot 0 is the default target
    /**
     * One byte row per unit. Fields used here: 0 and 6 select the frame list in frameData, 7 is
     * the frame index, 8 and 9 are the end test for a frame, 1 and 2 are the column and row, 3 and
     * 4 hold the position that knockback moves, 12 is the current state, 13 the requested state,
     * 15 the knockback step count, 17 the hit direction code, and 20 the value that hits reduce.
     */
    /**
     * One byte record per unit: slot 0 is the type, 1 and 2 the column and row, 3 and 4 the offsets
     * inside the cell, 5 the direction (0 looks at row − 1, 1 at row + 1, 2 at column − 1, 3 at
     * column + 1), 14 the step per move and 20 the value that damage is subtracted from.
     */
    /**
     * One byte array per unit. Besides the slots noted below, [0] is tested against 0 and 6 and
     * must be above 0 for a unit to turn, [12] limits which units faceTowards turns, [15]/[16]
     * hold a goal column and row compared with [1]/[2], [17] holds a patrol state, and [18]/[19]
     * hold a detour cell written by findSafeMove.
     */
    public static byte[][] units = (byte[][]) null;
    /**
     * Indexed by levelIndex in loadLevel, and units is set to that entry itself, so changes made
     * through units also change cellCoords.
     */
    /**
     * One array of entity rows per room, six rooms, each row 27 bytes as built in loadEntityMap;
     * index 0 and 1 hold the rows that setupStage carries between rooms.
     */
    /**
     * For each slot, a growing list of 27-byte entries built by addRoute; bytes 1 and 2 of each
     * entry hold the column and row that isCellFree matches.
     */
    /**
     * Indexed [level][unit][field]; filled by initUnit and initUnitFull.
     */
    public static byte[][][] cellCoords = (byte[][][])null;
    /**
     * Energy meter kept between 0 and 40; tEnergy is 1 while it refills after running out.
     */
    public static byte energy = 40;
    public static byte energyEmpty = 0;
    public static boolean[] dialogShown;

    /**
     * Flag bytes addressed only through the index fields below; 1 means set and 0 means cleared.
     */
    /**
     * Indexed by the first byte of a conditions entry; loadTileData compares the looked-up value
     * with the second byte.
     */
    /**
     * Indexed by flagPassengers and flagPassengersDone; when the 1 in these entries moves from the active
     * index to the flagPassengersDone index, markSatisfiedRequirements is run.
     */
    /**
     * Indexed by the key bytes of conditions, so those keys must lie in 0 to 7.
     */

    /**
     * Indexed by the even bytes of each conditions row; the odd byte beside each one is the value it
     * must equal.
     */
    public static byte[] stageFlags = new byte[8];
    // indices into stageFlags
    public static byte flagPassengers = 0;
    public static byte flagPassengersDone = 1;
    public static byte flagTools = 2;
    public static byte flagToolsDone = 3;
    public static byte flagIngredients = 4;
    public static byte flagIngredientsDone = 5;
    public static byte flagSpare = 6;
    public static byte flagGameWon = 7;

    /**
     * Holds twenty entries here, but continueGame replaces it with a longer array.
     */
    public static int[] counters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int choiceIndex = 0;
    public boolean minimapDirty = true;
    public static boolean radarVisible = true;
    public static int radarX;
    /**
     * scripts and the arrays below are parallel, one slot per level, all sized from the first
     * byte of the resource read by loadTileData.
     */
    /**
     * Indexed as [script][line][field]; field 0 of a line is the opcode runScript switches on.
     */
    public static byte[][][] scripts;
    /**
     * Per-entry state; updateHints only acts on entries equal to 1 and raises them to 2.
     * hasTriggers, hasConditions, triggerCells, conditions and this array share the same index.
     */
    public static byte[] scriptStatus;
    public static boolean[] autoStart;
    public static boolean[] hasConditions;
    /**
     * Each row holds flat (x, y) pairs, with y given in offset rows that include rowOffsets.
     */
    public static byte[][] triggerCells;
    // Unit arrays: [1]=gridX, [2]=gridY, [5]=direction (0=up, 1=down, 2=left, 3=right)
    public static byte[][] conditions;
    /**
     * Read at the player's row and column: 1 marks a tool in phase 3 and 2 an ingredient in
     * phase 4, and a collected cell is set back to 0.
     */
    /**
     * Points at the animFrames grid of the active room after setupStage.
     */
    public static byte[][] currentPlacement = (byte[][]) null;
    /**
     * A [6][23][16] grid per level, indexed [room][row][column]; levels 3 and 4 mark their spawn
     * cells with 1 and 2 respectively.
     */
    public static byte[][][] animFrames = (byte[][][]) null;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * cameraCol and cameraRow are refreshed from units[0][1] and units[0][2] at the end of
     * each setupStage.
     */
    public static byte cameraCol = 3;
    public static byte cameraRow = 3;
    /**
     * The camera's sub-tile offsets, each kept in 0..31 by moveTowardTarget.
     */
    public static byte cameraOffsetX = 16;
    public static byte cameraOffsetY = 16;
    public static boolean wasMoving = false;
    public static byte accelCounter = 0;
    public static byte animTimer = 0;
    public static byte animFrame = 1;
    /**
     * Reallocated as an empty 23x16 grid on every room switch, together with alternateGrid.
     */
    // cells taken by units, stored as slot + 1
    /**
     * Holds the unit index plus one for the unit standing in a cell and 0 for an empty cell, so
     * unit 0 is stored as 1.
     */
    /**
     * Indexed [row][column], using field 2 of a unit as the row and field 1 as the column. A cell
     * holds 0 when empty, unit + 1 for the unit standing on it, or blankValue for the cells
     * bordering a unit.
     */
    /**
     * Holds unit index plus one for each occupied cell, 0 for empty, or replacementUnit as a marker
     * that engageTarget resolves to unit 2; alternateGrid is written in step with it.
     */
    /**
     * Each cell holds 0 when empty, a unit index plus one, or blankValue; readers subtract one to
     * reach the unit's row in units.
     */
    public static byte[][] occupancy = (byte[][]) null;
    /**
     * A second grid with the same layout as occupancy; type 4 units and units in action 11 mark
     * their cell here instead of in occupancy.
     */
    /**
     * Uses the same unit-plus-one coding as occupancy; only state 11 with an odd [22] writes a
     * unit into it.
     */
    /**
     * Same indexing as occupancy; in state 11 a unit's cell here switches between 0 and unit + 1
     * from one tick to the next.
     */
    public static byte[][] alternateGrid = (byte[][]) null;

    /**
     * Collected tools; when it reaches toolsNeeded, flagToolsDone is set and the count restarts at 0.
     */
    public static int toolCount = 0;
    public static byte toolsNeeded = 9;
    public static byte ingredientCount = 0;
    public static byte ingredientsNeeded = 9;
    /**
     * While true, updateHints opens no further hint.
     */
    public static boolean dialogOpen = false;
    public String[] dialogLines2;
    public static int bonusPoints = 0;
    public boolean hardMode = false;
    public boolean isLoading;
    public boolean hintsEnabled = true;
    /**
     * Seeded from the clock, so random spawn cells and entity fields differ from run to run.
     */

    /**
     * Seeded with the clock at class load, so random positions differ between runs. updateStates
     * draws from it only when a unit's state changes under an action outside the reset list.
     */
    public static Random random;
    /**
     * Written into column 4 of the moved unit rows when they enter from the high edge.
     */
    /**
     * Used as the largest sub-tile offset (0..31) when the camera steps back into the previous
     * tile.
     */
    /**
     * Offset a unit gets when it enters a cell through the low side, or keeps when a move out
     * through the high side is refused; it is the last value of the 0 to 31 cell range.
     */
    /**
     * checkStageTransition allows the bottom exit only when units[0][4] equals this value.
     */
    public static byte defaultSpeed = 31;
    /**
     * 127 is the largest value a byte can hold, used here to stamp cells of occupancy.
     */
    /**
     * Written into the five cells bordering each active unit, so it marks them as taken without
     * naming any unit.
     */
    /**
     * Never treated as a unit number: hasAdjacentUnit skips it, and findAdjacentTarget returns
     * blankValue - 1 (126) for it.
     */
    public static byte blankValue = 127;
    /**
     * Stays true only while setupStage runs, including during the view refresh it triggers.
     */
    public boolean exitRequested = false;
    public static long cooldownTimer = 0L;
    public boolean keepPlaying = true;
    public byte lastDirection = -1;
    public static String dialogLines[] = null;
    public byte animSet[][] = (byte[][])null;
    public static byte defaultSetting = 7;
    /**
     * Millisecond countdowns; timer is frozen while exitRequested is set, timer2 always runs.
     */
    public static long timer = 0L;
    public static long elapsed = 0L;
    public static long timer2 = 0L;
    public boolean splashActive = false;
    public boolean newGame = true;
    public byte stageMode = 0;
    public static boolean viewChanged = true;
    public static byte auxState = 0;
    public static byte tEnergy = 0;
    public static boolean[] hintShown;
    /**
     * Not read; script opcode 12 writes stageFlags.
     */
    public static byte[] lastHits = new byte[8];
    public static byte selection = 0;
    public static byte gateHitIndex = 7;
    public byte menuOption = 0;
    /**
     * Script status per index: 2 waits to start, 3 is running, 4 has finished, and 1 is written
     * when a script ends while isPaused is set.
     */
    public static byte[] flags;
    public static boolean isChasing = false;
    /**
     * animSpeed is an acceleration level 0..3, animTimer a band derived from it, and animFrame the
     * offset step per frame that moveTowardTarget applies.
     */
    public static byte animSpeed = 0;
    public static byte[][] map = (byte[][]) null;
    /**
     * True while a script is running; it also keeps updateUnits from being called in state 15.
     */
    /**
     * updateHints sets this to true whenever it moves a scriptStatus entry from 1 to 2; no code
     * here clears it.
     */
    public static boolean changed = false;
    public static byte energyDelay = 0;
    public static byte scriptIndex = 0;
    public static byte executedLines = 0;
    /**
     * Status of the current script line: 1 execute it, 3 wait, 4 done and move on, 0 end the
     * script.
     */
    public static byte delay = 0;
    public static String hint = null;
    public static boolean isPaused = false;
    public boolean musicEnabled2 = true;
    public boolean flagHints = true;
    public Player[] music = null;
    public static long startTime = 0L;
    public static long pauseTime = 0L;
    /**
     * Counts finished action-10 animations while the active stageFlags entry is 1; it is reset
     * to 0 once it reaches passengersNeeded.
     */
    public static int passengersFreed = 0;
    /**
     * With the default 9, the ninth counted action-10 completion resets passengersFreed and moves the
     * flag.
     */
    public static byte passengersNeeded = 9;
    public int headX = 0;
    public int headY = 0;
    public int headLane = 0;
    /**
     * Starts with 20 zeros, but states 2 and 11 replace it with a new 21-element zero array, so
     * its length after those states is 21.
     */
    public static int[] waveHeights = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };
    public int cursor = 0;
    /**
     * Set to true on every knockback step in updateUnit; nothing here sets it back to false.
     */
    public static boolean chasing = false;
    /**
     * Cell marker; engageTarget reads a neighbour index of replacementUnit − 1 (126) as unit 2.
     */
    public static byte replacementUnit = 127;
    public static String currentHint = null;
    /**
     * Row offset for each level, added to units[0][2] before comparing with triggerCells. For
     * example, row 3 on level index 1 is matched as 95. The six entries cover the levelIndex range
     * 0 to 5 used by checkStageTransition.
     */
    private int[] rowOffsets = { 115, 92, 69, 46, 23, 0 };
    public byte menuIndex = 0;
    public int tickCount = 0;
    public static byte stepDelay = 9;
    /**
     * The loading step the view drew last; it redraws the loading screen only when pendingCount
     * has moved on.
     */
    public int lastPendingCount;
    /**
     * Flipped by the view once per frame; blinking HUD elements alternate with it.
     */
    public boolean blinkOn;

    /**
     * The frame and image counts are assigned before allocateImages, and loadImages runs only
     * after the view has been created.
     */
    public GameState(SnakesOnAPlane minigame)
    {
        super(minigame);
        this.imageCount = 10;
        this.imageGroupCount = 12;
        extraImageCount = 2;
        extraGroupCount = 5;
        super.frameTime = 50L;
        super.frameIndex = 10;
        super.frameSize = 10;
        super.setCount = 10;
        allocateImages();
        view = new GameScreenView(this);
        loadUiImages();
    }

    private void loadUiImages()
    {
        // Slot 0 is a 34 by 48 mutable image whose Graphics is handed to GameScreenView as
        // minimapGraphics. Slot 1 holds the decal and stays null if loading it throws, because the
        // exception is only printed.
        super.extraImages = new Image[extraImageCount];
        extraImageGroups = new Image[extraGroupCount][];
        super.extraImages[0] = Image.createImage(34, 48);
        GameScreenView.minimapGraphics = super.extraImages[0].getGraphics();
        try {
            super.extraImages[1] = Image.createImage("/decal.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The font file is read three ways: as an image set for the glyph count and size, as a
        // palette, and chunk by chunk for raw glyph data.
        final Image[] images = loadImageSet("/font.cpf");
        // Replaces the array sized by extraGroupCount with five groups, one per tint, each as long as the
        // glyph set.
        extraImageGroups = new Image[5][images.length];
        lineHeight = (byte) images[0].getHeight();
        charWidth = (byte) (images[0].getWidth() / 15);
        final byte[][] imagePalette = loadPalette("/font.cpf");
        // Each glyph chunk is rendered five times, with only palette row 1 changed between
        // renders. Groups 0 to 4 therefore hold white, pink, green, blue and gray copies of the
        // same glyph at the same index. Every tint writes all three components, so no tint
        // inherits values from the one before it.
        for (int i = 0; i < images.length; i++) {
            final byte[] nextImageRawData = loadChunk("/font.cpf", i);
            // white
            imagePalette[1][2] = (imagePalette[1][1] = (imagePalette[1][0] = -1));
            extraImageGroups[0][i] = createPngImage(nextImageRawData, imagePalette);
            // blue
            imagePalette[1][0] = 36;
            imagePalette[1][1] = 36;
            imagePalette[1][2] = -86;
            extraImageGroups[3][i] = createPngImage(nextImageRawData, imagePalette);
            // green
            imagePalette[1][0] = (imagePalette[1][2] = 0);
            imagePalette[1][1] = 127;
            extraImageGroups[2][i] = createPngImage(nextImageRawData, imagePalette);
            // pink
            imagePalette[1][0] = -56;
            imagePalette[1][1] = -106;
            imagePalette[1][2] = -106;
            extraImageGroups[1][i] = createPngImage(nextImageRawData, imagePalette);
            // gray
            imagePalette[1][0] = (imagePalette[1][1] = (imagePalette[1][2] = 36));
            extraImageGroups[4][i] = createPngImage(nextImageRawData, imagePalette);
        }
    }

    /**
     * Returns at once when pendingKey is zero. Branches that consume the key set pendingKey to 0.
     * Branches that end in break leave it set, so the same key is still pending on the next call.
     * Raw codes 53, 52, 54, 50 and 56 are accepted alongside the fire, left, right, up and down
     * key constants.
     */
    public final void onUpdate()
    {
        if (pendingKey == 0)
        {
            return;
        }
        switch (currentState)
        {
        // Confirm keys leave this state by restoring previousState and clearing paused; other keys
        // are left pending.
        case -2:
            if (pendingKey != GameView.softLeftKey && pendingKey != GameView.fireKey && pendingKey != 53)
            {
                break;
            }
            lastKey = 0;
            pendingKey = 0;
            paused = false;
            currentState = previousState;
            break;
        // Any key is discarded in these states.
        case 0:
        case 14:
            pendingKey = 0;
            return;
        // Soft-left restarts through resetGame; soft-right goes to state 6 with the carousel
        // rather than a submenu.
        case 2:
            if (pendingKey == GameView.softLeftKey)
            {
                continueGame();
                return;
            }
            if (pendingKey == GameView.softRightKey)
            {
                changeState(6);
                submenuOpen = false;
                return;
            }
            break;
        // Any key advances one state, so 3 leads to 4, then 5, then 6; pendingKey is not cleared
        // here.
        case 3:
        case 4:
        case 5:
            if (pendingKey != 0)
            {
                changeState(currentState + 1);
                return;
            }
            break;
        case 6:
            // the menu slides in; a confirm key skips the animation
            if (!submenuOpen && (leftX < 14 || rightX > GameScreenView.screenWidth - 14 || panelSlide < GameScreenView.screenHeight >> 1))
            {
                // Non-confirm keys return without clearing pendingKey, so they stay pending while
                // the positions are still moving.
                if (pendingKey == 53 || pendingKey == GameView.fireKey || pendingKey == GameView.softLeftKey)
                {
                    leftX = 14;
                    rightX = GameScreenView.screenWidth - 14;
                    panelSlide = GameScreenView.screenHeight >> 1;
                    pendingKey = 0;
                }
                return;
            }

            // Carousel phase. Moving left from 0 gives -1 and wraps to 5; moving right from 5
            // wraps to 0. With noSavedGame set, item 1 is stepped over: left from 2 lands on 1 and is
            // moved to 0, and right from 0 lands on 1 and is moved to 2.
            if (!submenuOpen)
            {
                if (pendingKey == GameView.leftKey || pendingKey == 52)
                {
                    menuIndex--;
                    if (menuIndex < 0)
                    {
                        menuIndex = 5;
                    }
                    if (noSavedGame && menuIndex == 1)
                    {
                        menuIndex = 0;
                    }
                }
                else if (pendingKey == GameView.rightKey || pendingKey == 54)
                {
                    menuIndex++;
                    if (menuIndex > 5)
                    {
                        menuIndex = 0;
                    }
                    if (noSavedGame && menuIndex == 1)
                    {
                        menuIndex = 2;
                    }
                }
                else if (pendingKey == GameView.fireKey || pendingKey == 53 || pendingKey == GameView.softLeftKey)
                {
                    // Item 1 restarts the game and items 2 to 5 open their submenu, with item 3
                    // also clearing any pending pick; item 0 depends on noSavedGame.
                    switch (menuIndex)
                    {
                    case 0:
                        if (!noSavedGame)
                        {
                            submenuOpen = true;
                            break;
                        }
                        changeState(14);
                        startNewGame();
                        break;
                    case 1:
                        changeState(14);
                        continueGame();
                        break;
                    case 2:
                        submenuOpen = true;
                        menuScroll = 0;
                        break;
                    case 3:
                        submenuOpen = true;
                        menuScroll = 0;
                        currentPick = 0;
                        lastSelected = -1;
                        break;
                    case 4:
                        submenuOpen = true;
                        menuScroll = 0;
                        break;
                    case 5:
                        submenuOpen = true;
                        break;
                    default:
                        break;
                    }
                }
                // The key is consumed whatever it was, including keys that match no branch.
                pendingKey = 0;
                lastKey = 0;
                return;
            }

            // Submenu phase: soft-right returns to the carousel whichever item is open.
            if (pendingKey == GameView.softRightKey)
            {
                submenuOpen = false;
            }
            else if (menuIndex == 2)
            {
                if (pendingKey == GameView.downKey || pendingKey == 56)
                {
                    optionsRow++;
                    if (optionsRow > 1)
                    {
                        optionsRow = 1;
                    }
                }
                else if (pendingKey == GameView.upKey || pendingKey == 50)
                {
                    optionsRow--;
                    if (optionsRow < 0)
                    {
                        optionsRow = 0;
                    }
                }
                else if (pendingKey == GameView.fireKey || pendingKey == GameView.softLeftKey || pendingKey == 53)
                {
                    // Each toggle is saved at once. Music is then stopped whenever it is off, and
                    // any exception from stopMusic is ignored, so the toggle still stands.
                    if (optionsRow == 0)
                    {
                        musicEnabled = !musicEnabled;
                        saveSettings();
                    }
                    if (optionsRow == 1)
                    {
                        hintsEnabled = !hintsEnabled;
                        saveSettings();
                    }
                    try
                    {
                        if (!musicEnabled)
                        {
                            stopMusic();
                        }
                    }
                    catch (Exception _ex)
                    {
                    }
                }
            }
            else if (menuIndex == 0)
            {
                if (pendingKey == GameView.softLeftKey || pendingKey == GameView.fireKey || pendingKey == 53)
                {
                    changeState(14);
                    startNewGame();
                }
            }
            else if (menuIndex == 3)
            {
                // Only a confirm with a pending pick has an effect here: it commits lastSelected
                // into currentPick and keeps the submenu open.
                if (currentPick != lastSelected && lastSelected >= 0 && (pendingKey == GameView.fireKey || pendingKey == 53 || pendingKey == GameView.softLeftKey))
                {
                    if (currentPick != lastSelected && lastSelected >= 0)
                    {
                        currentPick = lastSelected;
                    }
                    else
                    {
                        currentPick = 0;
                        lastSelected = -1;
                        submenuOpen = false;
                    }
                }
            }
            else if (menuIndex == 5)
            {
                // Confirm calls clearLevel and stays in the submenu.
                if (pendingKey == GameView.softLeftKey || pendingKey == GameView.fireKey || pendingKey == 53)
                {
                    clearLevel();
                }
                else if (pendingKey == GameView.softRightKey)
                {
                    submenuOpen = false;
                }
            }
            pendingKey = 0;
            return;
        // Confirm with a pending pick commits it and stays in this state. Confirm with nothing
        // pending, or soft-right while a pick is pending, drops the pick and returns to state 6
        // with item 4's submenu open at the top. For example, with currentPick 0 and lastSelected
        // 2, soft-right resets them to 0 and -1 and leaves. All other keys are consumed with no
        // effect.
        case 9:
            if (pendingKey != GameView.fireKey && pendingKey != 53 && pendingKey != GameView.softLeftKey)
            {
                if (pendingKey != GameView.softRightKey || currentPick == lastSelected || lastSelected < 0)
                {
                    pendingKey = 0;
                    return;
                }
            }
            else if (currentPick != lastSelected && lastSelected >= 0)
            {
                currentPick = lastSelected;
                pendingKey = 0;
                return;
            }
            currentPick = 0;
            lastSelected = -1;
            changeState(6);
            menuIndex = 4;
            menuScroll = 0;
            submenuOpen = true;
            pendingKey = 0;
            return;
        // Soft-left returns to the carousel and soft-right goes to state 15; other keys stay
        // pending.
        case 10:
            if (pendingKey == GameView.softLeftKey)
            {
                changeState(6);
                submenuOpen = false;
                return;
            }
            if (pendingKey == GameView.softRightKey)
            {
                changeState(15);
                return;
            }
            break;
        // The state moves to 15 on soft-right with a pending pick, or on confirm with none;
        // confirm with a pending pick only commits it. On leaving, phases 2 to 4 set bonusTimer
        // to 301000 and set timerVisible, other phases clear timerVisible, and music is stopped. For
        // example, phase 5 fails the less-than-5 test, so timerVisible becomes false.
        case 11:
            if (pendingKey != GameView.softLeftKey && pendingKey != GameView.fireKey && pendingKey != 53)
            {
                if (pendingKey == GameView.softRightKey && currentPick != lastSelected && lastSelected >= 0)
                {
                    currentPick = 0;
                    lastSelected = -1;
                    changeState(15);
                    if (phase > 1 && phase < 5)
                    {
                        bonusTimer = 301000L;
                        timerVisible = true;
                    }
                    else
                    {
                        timerVisible = false;
                    }
                    stopMusic();
                }
            }
            else if (currentPick != lastSelected && lastSelected >= 0)
            {
                currentPick = lastSelected;
            }
            else
            {
                currentPick = 0;
                lastSelected = -1;
                changeState(15);
                if (phase > 1 && phase < 5)
                {
                    bonusTimer = 301000L;
                    timerVisible = true;
                }
                else
                {
                    timerVisible = false;
                }
                stopMusic();
            }
            pendingKey = 0;
            return;
        // Confirm starts a track, initializes audio with 0 and enables music, while soft-right
        // disables music. Both save and go to state 3; any other key is consumed without leaving.
        case 12:
            if (pendingKey != 0)
            {
                if (pendingKey != GameView.softLeftKey && pendingKey != GameView.fireKey && pendingKey != 53)
                {
                    if (pendingKey == GameView.softRightKey)
                    {
                        musicEnabled = false;
                        saveSettings();
                        changeState(3);
                    }
                }
                else
                {
                    playTrack(2, 3);
                    playMusic(0);
                    musicEnabled = true;
                    saveSettings();
                    changeState(3);
                }
                pendingKey = 0;
                lastKey = 0;
                return;
            }
            break;
        // Confirm turns the tutorial hints on and soft-right turns them off. Both go to state 11,
        // run playMusic(1) and save; other keys stay pending.
        case 13:
            if (pendingKey != GameView.softLeftKey && pendingKey != GameView.fireKey && pendingKey != 53)
            {
                if (pendingKey == GameView.softRightKey)
                {
                    hintsEnabled = false;
                    changeState(11);
                    playMusic(1);
                    saveSettings();
                    return;
                }
                break;
            }
            hintsEnabled = true;
            changeState(11);
            playMusic(1);
            saveSettings();
            return;
        // While dialogOpen is set, every key press zeroes entry 13 of the first units
        // row, and entry 13 of the second row only when that row's entry 0 is 1.
        case 15:
            if (dialogOpen)
            {
                units[0][13] = 0;
                if (units[1][0] == 1)
                {
                    units[1][13] = 0;
                }
                // Confirm commits a pending pick. Otherwise it closes the dialog with delay
                // 4 and, when stageFlags[flagGameWon] is 1, moves to state 9 with bonusTimer 2000;
                // if that slot is not 1, the state stays 15.
                if (pendingKey == GameView.fireKey || pendingKey == 53 || pendingKey == GameView.softLeftKey)
                {
                    if (currentPick != lastSelected && lastSelected >= 0)
                    {
                        currentPick = lastSelected;
                    }
                    else
                    {
                        currentPick = 0;
                        lastSelected = -1;
                        dialogOpen = false;
                        delay = 4;
                        if (stageFlags[flagGameWon] == 1)
                        {
                            changeState(9);
                            playTrack(2, 3);
                            bonusTimer = 2000L;
                        }
                    }
                    pendingKey = 0;
                }
                // lastKey is cleared on every path, but a non-confirm pendingKey stays set.
                lastKey = 0;
                return;
            }
            // Outside the assessment, soft-right goes to state 10.
            if (pendingKey == GameView.softRightKey)
            {
                changeState(10);
                return;
            }
            break;
        default:
            break;
        }
    }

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
            } else if (lastKey == GameView.softLeftKey) {
                radarVisible = !radarVisible;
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
                    if (stageFlags[flagTools] == 1 && currentPlacement[units[0][2]][units[0][1]] == 1) {
                        toolCount++;
                        currentPlacement[units[0][2]][units[0][1]] = 0;
                        if (toolCount >= toolsNeeded) {
                            stageFlags[flagToolsDone] = 1;
                            toolCount = 0;
                        }
                    }
                } else if (phase == 4 && stageFlags[flagIngredients] == 1
                        && currentPlacement[units[0][2]][units[0][1]] == 2) {
                    ingredientCount++;
                    currentPlacement[units[0][2]][units[0][1]] = 0;
                    if (ingredientCount >= ingredientsNeeded) {
                        stageFlags[flagIngredientsDone] = 1;
                        ingredientCount = 0;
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
                        && checkStageTransition()) {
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
     * Called for every step the player takes. From then on the camera speeds up whenever the
     * player is a tile or more ahead of it (updateSpeed), as it does after a knockback.
     */
    private static void handleStep() {
        chasing = true;
    }

    /**
     * Clears progress flags and energy and saves before loading, so the stored record holds the
     * fresh phase 1 values.
     */
    private void startNewGame() {
        energy = 40;
        energyEmpty = 0;
        ingredientCount = 0;
        toolCount = 0;
        passengersFreed = 0;
        stageFlags[flagPassengers] = 0;
        stageFlags[flagPassengersDone] = 0;
        stageFlags[flagTools] = 0;
        stageFlags[flagToolsDone] = 0;
        stageFlags[flagIngredients] = 0;
        stageFlags[flagIngredientsDone] = 0;
        stageFlags[flagSpare] = 0;
        stageFlags[flagGameWon] = 0;
        loadedPhase = -1;
        phase = 1;
        levelIndex = 0;
        previousRoom = 0;
        radarVisible = true;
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
            previousRoom = input.readByte();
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
        waveHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        bonusPoints = 0;
        ingredientCount = 0;
        toolCount = 0;
        passengersFreed = 0;
        units = (byte[][]) null;
        terrainCost = (byte[][]) null;
        currentPlacement = (byte[][]) null;
        stageFlags[flagPassengers] = 0;
        stageFlags[flagPassengersDone] = 0;
        stageFlags[flagTools] = 0;
        stageFlags[flagToolsDone] = 0;
        stageFlags[flagIngredients] = 0;
        stageFlags[flagIngredientsDone] = 0;
        stageFlags[flagSpare] = 0;
        stageFlags[flagGameWon] = 0;
        radarVisible = true;
        // The result is ignored; if no record exists, the current phase and levelIndex are kept.
        loadGame();
        // Setting loadedPhase to -1 makes loadLevel below always reload.
        loadedPhase = -1;
        previousRoom = -100;
        loadLevel(phase);
        // Runs again after loadLevel, and setupStage follows with levelIndex, which is forced to 5
        // in phase 4.
        loadEntityMap((int) phase);
        if (phase == 4) {
            levelIndex = 5;
        }
        setupStage(levelIndex, true);
        if (phase == 2) {
            stageFlags[flagPassengers] = 1;
            // Phases 2, 3 and 4 each set their own flag and give bonusTimer the same starting
            // value.
            bonusTimer = 301000L;
        }
        if (phase == 3) {
            stageFlags[flagTools] = 1;
            bonusTimer = 301000L;
        }
        if (phase == 4) {
            stageFlags[flagIngredients] = 1;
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
        viewChanged = true;
        minimapDirty = true;
        this.phase = level;
        // Level data is rebuilt only when the phase changes, so calling this again for the same
        // phase only refreshes the timer, timerVisible and the number images below.
        if (this.phase != loadedPhase) {
            loadTileData("/res/S" + level + ".sct");

            loadDialogs((int) level);
            loadTerrain(false, (byte) 0);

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
            timerVisible = false;
            spriteFrames[7] = loadImageSet("/numbers.cpf");
        }
        viewChanged = true;
        minimapDirty = true;
    }

    /**
     * Called between heavy loads: it counts one more finished step, asks for garbage collection
     * and refreshes the image cache.
     */
    private void tickLoad() {
        pendingCount++;
        System.gc();
        view.refresh();
    }

    /**
     * Loads the core game images.
     */
    private void loadGameImages() {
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
        loadSpritesRemapped(0, "/flynn.cpf", "/flynn.spr", null, remap, false);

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
        loadSpritesRemapped(2, "/snake.cpf", "/snake.spr", null, remap2, false);

        System.out.println("Snake Loaded");

        tickLoad();

        loadSpritesRemapped(3, "/snakeb.cpf", "/snakeb.spr", null, remap2, false);

        tickLoad();

        // Slot 4 is loaded with an empty remap array.
        remap2 = new byte[0];
        loadSpritesRemapped(4, "/NPC.cpf", "/NPC.spr", null, remap2, false);

        System.out.println("NPC Loaded");

        tickLoad();

        loadSprites(5, "/Kong.cpf", "/Kong.spr");

        tickLoad();	

        byte[] remap3 = { 0, 1, 2, 3, 4, 5, 6 };
        loadSpritesRemapped(6, "/hidden.cpf", "/hidden.spr", null, remap3, false);

        System.out.println("Hidden Loaded");

        tickLoad();
    }

    /**
     * Loads images, sprites and strings and sets up the back buffer.
     */
    private void loadAssets() {
        isLoading = true;
        tickLoad();
        loadGameImages();
        loadCharacterSprites();
        loadDialogs(6);
        // For a screen 240 pixels wide this gives 204, and the back buffer is 272 by 384 on a 240
        // by 320 screen.
        radarX = GameScreenView.screenWidth - 36;
        bufferWidth = GameScreenView.screenWidth + 32;
        bufferHeight = GameScreenView.screenHeight + 64;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        GameScreenView.bufferGraphics = backBuffer.getGraphics();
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
        scripts = null;
        scriptStatus = null;
        autoStart = null;
        hasTriggers = null;
        hasConditions = null;
        triggerCells = null;
        conditions = null;
        waveHeights = null;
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

    /*
     * Holds the state of a level split into six rooms, mostly in static tables, and swaps the active
     * room when units cross an edge. loadEntityMap builds, for every room, a list of 27-byte entity
     * rows (cellCoords) and a 23x16 grid (animFrames) from a level resource. For levels 2 to 4 it also
     * scatters extra entities at random cells that pass the terrainCost and isCellFree tests.
     * setupStage then switches to one room: it chooses a tile image set, calls loadTerrain, moves the
     * first one or two unit rows into the new room's table and resets the occupancy grids. setupStage
     * reads cellCoords and animFrames, so loadEntityMap must have run for the current level first.
     */
    /**
     * levelIndex is a room index into cellCoords and animFrames, 0 to 5. Room 0 uses tile set 0,
     * rooms 1 to 3 use set 1, and rooms 4 and 5 use set 2; for example, room 2 calls
     * loadTileSet(1).
     */
    private void setupStage(byte levelIndex, boolean carryOver) {
        this.exitRequested = true;
        if (levelIndex <= 0) {
            this.loadTileSet((byte)0);
        } else if (levelIndex <= 3) {
            this.loadTileSet((byte)1);
        } else {
            this.loadTileSet((byte)2);
        }

        this.loadTerrain(false, (byte)0);
        // units still refers to the old room's table here, so this stores the old row 0 array
        // object into the new room's slot 0. Both rooms then share one byte[]. Phase 4 with
        // carryOver skips this, and the new room keeps its own row 0.
        if (this.phase != 4 || !carryOver) {
            cellCoords[levelIndex][0] = units[0];
        }

        // The second row moves with the first only in phase 1, and only when its byte 0 is 1.
        if (this.phase == 1 && units[1][0] == 1) {
            cellCoords[levelIndex][1] = units[1];
        }

        // From here on units and currentPlacement alias the new room's tables, so the edge moves
        // below change the room's stored rows.
        units = cellCoords[levelIndex];
        currentPlacement = animFrames[levelIndex];
        // Entering at one edge places the units at the opposite edge.
        if (units[0][2] <= 2 && (units[0][1] == 4 || units[0][1] == 5 || units[0][1] == 11 || units[0][1] == 10)) {
            // In phase 1 both rows go to column-2 value 22 and column-4 value 0. Row 1 takes the
            // neighbouring column-1 value of row 0: 4 gives 5, 10 gives 11, 5 gives 4 and 11 gives
            // 10.
            if (this.phase == 1) {
                units[0][2] = 22;
                units[0][4] = 0;
                units[1][2] = 22;
                units[1][4] = 0;
                if (units[0][1] == 4 || units[0][1] == 10) {
                    units[1][1] = (byte)(units[0][1] + 1);
                    units[1][3] = 16;
                } else {
                    units[1][1] = (byte)(units[0][1] - 1);
                    units[1][3] = 16;
                }
            } else {
                units[0][2] = 22;
                units[0][4] = 0;
            }
        } else if (units[0][2] >= 22 && (units[0][1] == 4 || units[0][1] == 5 || units[0][1] == 11 || units[0][1] == 10)) {
            if (this.phase == 1) {
                units[0][2] = 1;
                units[0][4] = defaultSpeed;
                units[1][2] = 1;
                units[1][4] = defaultSpeed;
                if (units[0][1] == 4 || units[0][1] == 10) {
                    units[1][1] = (byte)(units[0][1] + 1);
                    units[1][3] = 16;
                } else {
                    units[1][1] = (byte)(units[0][1] - 1);
                    units[1][3] = 16;
                }
            } else {
                units[0][2] = 1;
                units[0][4] = defaultSpeed;
            }
        }

        // Fresh grids on every entry, so no marks survive from the previous room; the 23x16 size
        // matches the animFrames grids.
        occupancy = new byte[23][16];
        alternateGrid = new byte[23][16];
        // Only room 5 entered in phase 5 gets this fixed block of blankValue cells, in rows 3 to 9
        // and columns 1 to 4, indexed [row][column].
        if (levelIndex == 5 && this.phase == 5) {
            occupancy[3][2] = blankValue;
            occupancy[4][2] = blankValue;
            occupancy[5][2] = blankValue;
            occupancy[6][2] = blankValue;
            occupancy[7][2] = blankValue;
            occupancy[8][2] = blankValue;
            occupancy[9][2] = blankValue;
            occupancy[8][1] = blankValue;
            occupancy[8][1] = blankValue;
            occupancy[3][3] = blankValue;
            occupancy[4][3] = blankValue;
            occupancy[4][3] = blankValue;
            occupancy[3][4] = blankValue;
            occupancy[4][4] = blankValue;
        }

        // These are copied after the edge moves, so they reflect the repositioned values.
        cameraCol = units[0][1];
        cameraRow = units[0][2];
        viewChanged = true;
        this.minimapDirty = true;
        // The refresh runs while exitRequested is still true; the flag is cleared only after the
        // timestamp is taken.
        this.view.refresh();
        lastUpdateTime = System.currentTimeMillis();
        this.exitRequested = false;
    }

    /**
     * Rebuilds image group 10 for a tile set. It clears the slot first, so the previous set's
     * array is no longer referenced from there while new images load. A tileType outside 0 to 2
     * leaves the slot null.
     */
    private void loadTileSet(byte tileType) {
        this.imageGroups[10] = null;
        Image[] tileImages;
        switch (tileType) {
            case 0:
                this.imageGroups[10] = this.loadImages("/T1");
                break;
            case 1:
                // Set 1 takes 16 slots: 0 to 6 from T2, 8 to 13 from T1 entries 8 to 13, and 14
                // and 15 from T2 entries 8 and 9; slot 7 stays null. T1 must have at least 14
                // images and T2 at least 10.
                this.imageGroups[10] = this.loadImages("/T1");
                tileImages = this.loadImages("/T2");
                Image[] combinedTiles = new Image[16];
                System.arraycopy(tileImages, 0, combinedTiles, 0, 7);
                System.arraycopy(this.imageGroups[10], 8, combinedTiles, 8, 6);
                combinedTiles[14] = tileImages[8];
                combinedTiles[15] = tileImages[9];
                this.imageGroups[10] = combinedTiles;
                return;
            case 2:
                // The slot briefly holds T1 and then T3 as a source for copying. The result puts
                // T3 entries 0 to 13 in slots 0 to 13 and T1 entries 8 to 13 in slots 14 to 19.
                this.imageGroups[10] = this.loadImages("/T1");
                Image[] highLevelTiles = new Image[20];
                System.arraycopy(this.imageGroups[10], 8, highLevelTiles, 14, 6);
                this.imageGroups[10] = this.loadImages("/T3");
                System.arraycopy(this.imageGroups[10], 0, highLevelTiles, 0, 14);
                this.imageGroups[10] = highLevelTiles;
        }
    }

    // Reads the entity tables of all six rooms, then places the level's random spawns.
    private void loadEntityMap(int levelIndex) {
        // Any failure, such as a missing resource or a short stream, is only printed, and the
        // static tables stay as far as they were built.
        try {
            InputStream rawStream = this.getClass().getResourceAsStream("/res/entitymap" + levelIndex + ".ent");
            DataInputStream dataStream = new DataInputStream(rawStream);
            cellCoords = new byte[6][][];
            animFrames = new byte[6][23][16];

            for(int group = 0; group <= 5; ++group) {
                // Each room begins with a one-byte entry count. readByte is signed, so a count
                // above 127 comes back negative and makes the array allocation throw.
                byte entryCount = dataStream.readByte();
                cellCoords[group] = new byte[entryCount][];

                for(int i = 0; i < entryCount; ++i) {
                    // Each entry reads 10 bytes from the stream. Array initializers evaluate left
                    // to right, so the bytes land in indices 0, 1, 2, 12, 13, 15, 16, 17, 20 and
                    // 23, in that order. Indices 3 and 4 are fixed at 16, index 8 at 4, index 14
                    // at 2, and the rest start at 0.
                    byte[] entryData = new byte[]{dataStream.readByte(), dataStream.readByte(), dataStream.readByte(), 16, 16, 0, 0, 0, 4, 0, 0, 0, dataStream.readByte(), dataStream.readByte(), 2, dataStream.readByte(), dataStream.readByte(), dataStream.readByte(), 0, 0, dataStream.readByte(), 0, 0, dataStream.readByte(), 0, 0, 0};
                    // Index 6 is still 0 here, so index 7 is chosen within the length of
                    // frameData[type][0].
                    entryData[7] = (byte)(Math.abs(random.nextInt()) % super.frameData[entryData[0]][entryData[6]].length);
                    // Because index 8 is always 4 at this point, index 9 ends up in the range 0 to
                    // 3.
                    entryData[9] = (byte)(Math.abs(random.nextInt()) % entryData[8]);
                    entryData[5] = entryData[0] == 5 ? (byte)1 : (byte)(Math.abs(random.nextInt()) % 4);
                    // Type 4 entries re-pick index 6 after index 7 was already bounded by row 0's
                    // frame count.
                    if (entryData[0] == 4) {
                        entryData[6] = (byte)(Math.abs(random.nextInt()) % super.frameData[entryData[0]].length);
                    }

                    cellCoords[group][i] = entryData;
                }
            }

            int spawnX;
            int priceIndex1;
            int provinceId;
            // Levels other than 2, 3 and 4 add no spawns and go straight to closing the stream.
            switch (levelIndex) {
                case 2:
                    // In level 2 each room's loadTerrain call comes before its picks, and the
                    // retry loops then read terrainCost. A pick repeats until the cell's cost is
                    // below blockThreshold and isCellFree accepts it. If no column in that row
                    // qualifies, the loop never ends.
                    this.loadTerrain(true, (byte)0);

                    do {
                        // This gives a column from 4 to 11: a value of 13 gives 13 % 8 + 4 = 9.
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[6][spawnX] >= blockThreshold || !isCellFree(0, spawnX, 6));

                    this.initUnit(8, 0, spawnX, 6, 1, 9);
                    this.initUnitFull(9, 0, spawnX, 6, spawnX, 6, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[12][provinceId] >= blockThreshold || !isCellFree(0, provinceId, 12));

                    this.initUnit(10, 0, provinceId, 12, 1, 11);
                    this.initUnitFull(11, 0, provinceId, 12, provinceId, 12, 2, 1);
                    // Both cells are handed to fillRegion only after both spawns are placed; the
                    // calls take the column before the row.
                    this.fillRegion((byte)0, spawnX, 6);
                    this.fillRegion((byte)0, provinceId, 12);

                    this.loadTerrain(true, (byte)1);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[4][spawnX] >= blockThreshold || !isCellFree(1, spawnX, 4));

                    this.initUnit(9, 1, spawnX, 4, 1, 10);
                    this.initUnitFull(10, 1, spawnX, 4, spawnX, 4, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(1, provinceId, 16));

                    this.initUnit(11, 1, provinceId, 16, 1, 12);
                    this.initUnitFull(12, 1, provinceId, 16, provinceId, 16, 2, 1);
                    this.fillRegion((byte)1, spawnX, 4);
                    this.fillRegion((byte)1, provinceId, 16);

                    this.loadTerrain(true, (byte)2);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[6][spawnX] >= blockThreshold || !isCellFree(2, spawnX, 6));

                    this.initUnit(10, 2, spawnX, 6, 1, 11);
                    this.initUnitFull(11, 2, spawnX, 6, spawnX, 6, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(2, provinceId, 18));

                    this.initUnit(12, 2, provinceId, 18, 1, 13);
                    this.initUnitFull(13, 2, provinceId, 18, provinceId, 18, 2, 1);
                    this.fillRegion((byte)2, spawnX, 6);
                    this.fillRegion((byte)2, provinceId, 18);

                    this.loadTerrain(true, (byte)3);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[4][spawnX] >= blockThreshold || !isCellFree(3, spawnX, 4));

                    this.initUnit(11, 3, spawnX, 4, 1, 12);
                    this.initUnitFull(12, 3, spawnX, 4, spawnX, 4, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[20][provinceId] >= blockThreshold || !isCellFree(3, provinceId, 20));

                    this.initUnit(13, 3, provinceId, 20, 1, 14);
                    this.initUnitFull(14, 3, provinceId, 20, provinceId, 20, 2, 1);
                    this.fillRegion((byte)3, spawnX, 4);
                    this.fillRegion((byte)3, provinceId, 20);

                    this.loadTerrain(true, (byte)4);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[18][spawnX] >= blockThreshold || !isCellFree(4, spawnX, 18));

                    this.initUnit(5, 4, spawnX, 18, 1, 6);
                    this.initUnitFull(6, 4, spawnX, 18, spawnX, 18, 2, 1);
                    this.fillRegion((byte)4, spawnX, 18);

                    // Room 5 gets a loadTerrain call but no spawns. Case 2 has no break and falls
                    // through into default, which closes the stream.
                    this.loadTerrain(false, (byte)5);

                default:
                    dataStream.close();
                    break;

                // No loadTerrain call precedes these picks, so they test terrainCost as it stands.
                // Level 3 marks each picked cell with 1 in animFrames, indexed
                // [room][row][column], and passes it to setCellCoords.
                case 3:
                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[6][spawnX] >= blockThreshold || !isCellFree(0, spawnX, 6));

                    animFrames[0][6][spawnX] = 1;
                    this.setCellCoords(6, 0, spawnX, 6);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[10][provinceId] >= blockThreshold || !isCellFree(0, provinceId, 10));

                    animFrames[0][10][provinceId] = 1;
                    this.setCellCoords(7, 0, provinceId, 10);

                    // These three calls place units at random columns 1 to 14 in rows 6, 10 and 20
                    // without any cost or free-cell check.
                    this.initUnit(9, 1, Math.abs(random.nextInt()) % 14 + 1, 6, 0, 0);
                    this.initUnit(10, 1, Math.abs(random.nextInt()) % 14 + 1, 10, 0, 0);
                    this.initUnit(11, 1, Math.abs(random.nextInt()) % 14 + 1, 20, 0, 0);

                    // From room 1 onward the pick covers columns 1 to 14, whereas room 0 used
                    // columns 4 to 11.
                    do {
                        priceIndex1 = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[6][priceIndex1] >= blockThreshold || !isCellFree(1, priceIndex1, 6));

                    animFrames[1][6][priceIndex1] = 1;
                    this.setCellCoords(12, 1, priceIndex1, 6);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[14][spawnX] >= blockThreshold || !isCellFree(1, spawnX, 14));

                    animFrames[1][14][spawnX] = 1;
                    this.setCellCoords(13, 1, spawnX, 14);

                    this.initUnit(6, 2, Math.abs(random.nextInt()) % 14 + 1, 6, 0, 0);
                    this.initUnit(7, 2, Math.abs(random.nextInt()) % 14 + 1, 10, 0, 0);
                    this.initUnit(8, 2, Math.abs(random.nextInt()) % 14 + 1, 20, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[10][provinceId] >= blockThreshold || !isCellFree(2, provinceId, 10));

                    animFrames[2][10][provinceId] = 1;
                    this.setCellCoords(9, 2, provinceId, 10);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(2, provinceId, 18));

                    animFrames[2][18][provinceId] = 1;
                    this.setCellCoords(10, 2, provinceId, 18);

                    this.initUnit(8, 3, Math.abs(random.nextInt()) % 14 + 1, 6, 0, 0);
                    this.initUnit(9, 3, Math.abs(random.nextInt()) % 14 + 1, 10, 0, 0);
                    this.initUnit(10, 3, Math.abs(random.nextInt()) % 14 + 1, 20, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[6][provinceId] >= blockThreshold || !isCellFree(3, provinceId, 6));

                    animFrames[3][6][provinceId] = 1;
                    this.setCellCoords(11, 3, provinceId, 6);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(3, provinceId, 16));

                    animFrames[3][16][provinceId] = 1;
                    this.setCellCoords(12, 3, provinceId, 16);

                    this.initUnit(9, 4, Math.abs(random.nextInt()) % 14 + 1, 6, 0, 0);
                    this.initUnit(10, 4, Math.abs(random.nextInt()) % 14 + 1, 10, 0, 0);
                    this.initUnit(11, 4, Math.abs(random.nextInt()) % 14 + 1, 20, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[8][provinceId] >= blockThreshold || !isCellFree(4, provinceId, 8));

                    animFrames[4][8][provinceId] = 1;
                    this.setCellCoords(12, 4, provinceId, 8);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(4, provinceId, 16));

                    animFrames[4][16][provinceId] = 1;
                    this.setCellCoords(13, 4, provinceId, 16);

                    this.initUnit(10, 5, Math.abs(random.nextInt()) % 14 + 1, 6, 0, 0);
                    this.initUnit(11, 5, Math.abs(random.nextInt()) % 14 + 1, 10, 0, 0);
                    this.initUnit(12, 5, Math.abs(random.nextInt()) % 14 + 1, 20, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(5, provinceId, 16));

                    animFrames[5][16][provinceId] = 1;
                    this.setCellCoords(13, 5, provinceId, 16);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(5, provinceId, 18));

                    animFrames[5][18][provinceId] = 1;
                    this.setCellCoords(14, 5, provinceId, 18);

                    dataStream.close();
                    break;

                // Level 4 mirrors level 3 but marks cells with 2, and rooms 2 and 3 get units at
                // fixed cells instead of random ones.
                case 4:
                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[6][spawnX] >= blockThreshold || !isCellFree(0, spawnX, 6));

                    animFrames[0][6][spawnX] = 2;
                    this.setCellCoords(12, 0, spawnX, 6);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[10][provinceId] >= blockThreshold || !isCellFree(0, provinceId, 10));

                    animFrames[0][10][provinceId] = 2;
                    this.setCellCoords(13, 0, provinceId, 10);

                    do {
                        priceIndex1 = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[6][priceIndex1] >= blockThreshold || !isCellFree(1, priceIndex1, 6));

                    animFrames[1][6][priceIndex1] = 2;
                    this.setCellCoords(12, 1, priceIndex1, 6);

                    do {
                        priceIndex1 = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[14][priceIndex1] >= blockThreshold || !isCellFree(1, priceIndex1, 14));

                    animFrames[1][14][priceIndex1] = 2;
                    this.setCellCoords(13, 1, priceIndex1, 14);

                    // Fixed positions, given as column then row: column 8 in row 3 and column 14
                    // in row 21.
                    this.initUnit(10, 2, 8, 3, 0, 0);
                    this.initUnit(11, 2, 14, 21, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[10][provinceId] >= blockThreshold || !isCellFree(2, provinceId, 10));

                    animFrames[2][10][provinceId] = 2;
                    this.setCellCoords(12, 2, provinceId, 10);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(2, provinceId, 18));

                    animFrames[2][18][provinceId] = 2;
                    this.setCellCoords(13, 2, provinceId, 18);

                    this.initUnit(9, 3, 12, 3, 0, 0);
                    this.initUnit(10, 3, 1, 21, 0, 0);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[6][provinceId] >= blockThreshold || !isCellFree(3, provinceId, 6));

                    animFrames[3][6][provinceId] = 2;
                    this.setCellCoords(11, 3, provinceId, 6);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(3, provinceId, 16));

                    animFrames[3][16][provinceId] = 2;
                    this.setCellCoords(12, 3, provinceId, 16);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[8][provinceId] >= blockThreshold || !isCellFree(4, provinceId, 8));

                    animFrames[4][8][provinceId] = 2;
                    this.setCellCoords(11, 4, provinceId, 8);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(4, provinceId, 16));

                    animFrames[4][16][provinceId] = 2;
                    this.setCellCoords(12, 4, provinceId, 16);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[16][provinceId] >= blockThreshold || !isCellFree(5, provinceId, 16));

                    animFrames[5][16][provinceId] = 2;
                    this.setCellCoords(4, 5, provinceId, 16);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 14 + 1;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(5, provinceId, 18));

                    animFrames[5][18][provinceId] = 2;
                    this.setCellCoords(5, 5, provinceId, 18);
                    dataStream.close();
            }

        } catch (Exception ex) {
            // Only the stack trace is reported, and the method returns normally to its caller.
            ex.printStackTrace();
        }
    }

    /*
     * Loads the data for a tile-based game level and saves a small progress record. Level metadata,
     * per-level maps, dialogue strings and terrain grids are read from bundled binary resources into
     * mostly static arrays, which every instance shares. loadTerrain picks a terrain grid and its
     * walkable threshold, then scatters random decorations over walkable cells. fillRegion and
     * addRoute grow the per-slot lists in cellCoords, and isCellFree checks those lists for taken
     * positions. Progress is four bytes kept in the record store, written by saveGame and probed by
     * hasSavedGame.
     */
    static { 
        random = new Random(System.currentTimeMillis());
    }

    // Adds a route entry for every free neighbour of the given cell.
    private void fillRegion(byte byte0, int i, int j)
    {
        // Column is i and row is j, matching the [row][column] order of terrainCost. There is no
        // bounds check, so the cell must lie at least one step inside every edge, or indexing
        // throws.
        if(terrainCost[j][i - 1] < blockThreshold && isCellFree(byte0, i - 1, j))
            addRoute(byte0, (byte)(i - 1), (byte)j);
        if(terrainCost[j][i + 1] < blockThreshold && isCellFree(byte0, i + 1, j))
            addRoute(byte0, (byte)(i + 1), (byte)j);
        if(terrainCost[j - 1][i] < blockThreshold && isCellFree(byte0, i, j - 1))
            addRoute(byte0, (byte)i, (byte)(j - 1));
        if(terrainCost[j + 1][i] < blockThreshold && isCellFree(byte0, i, j + 1))
            addRoute(byte0, (byte)i, (byte)(j + 1));
    }

    private void addRoute(byte byte0, byte byte1, byte byte2)
    {
        byte abyte0[];
        // Fixed template: byte 0 is 2, bytes 1-2 and 15-16 carry the position, byte 8 is 4 and
        // byte 20 is 5; the random bytes are set below.
        abyte0 = (new byte[] {
            2, byte1, byte2, 16, 16, 0, 0, 0, 4, 0,
            0, 0, 0, 0, 2, byte1, byte2, 0, 0, 0,
            5, 0, 0, 0, 0, 0, 0
        });
        // Byte 6 is still 0 here, so this picks an index below frameData[2][0].length.
        abyte0[7] = (byte)(Math.abs(random.nextInt()) % frameData[abyte0[0]][abyte0[6]].length);
        // Byte 8 is 4, so byte 9 lands in 0 to 3, as does byte 5 on the next line.
        abyte0[9] = (byte)(Math.abs(random.nextInt()) % abyte0[8]);
        abyte0[5] = (byte)(Math.abs(random.nextInt()) % 4);
        // Append the new entry to the list for this slot
        byte abyte1[][] = cellCoords[byte0];
        // Arrays cannot grow, so a one-longer copy replaces the old list on every add.
        cellCoords[byte0] = new byte[abyte1.length + 1][];
        System.arraycopy(abyte1, 0, cellCoords[byte0], 0, abyte1.length);
        cellCoords[byte0][abyte1.length] = abyte0;
    }

    private static boolean isCellFree(int i, int j, int k)
    {
        byte abyte0[][];
        abyte0 = cellCoords[i];
        boolean flag = true;
        // Scans every entry without stopping early; any entry with the same column and row marks
        // the cell as taken.
        for(int l = 0; l < abyte0.length; l++)
            if(abyte0[l][1] == j && abyte0[l][2] == k)
                flag = false;

        return flag;
    }

    private void loadTileData(String s)
    {
        InputStream inputstream = getClass().getResourceAsStream(s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
            // Resource layout: a script count, then per script an autostart flag, a trigger block, a
            // condition block and the script lines; every count and length is one signed byte.
            scripts = new byte[datainputstream.readByte()][][];
            scriptStatus = new byte[scripts.length];
            autoStart = new boolean[scripts.length];
            hasTriggers = new boolean[scripts.length];
            hasConditions = new boolean[scripts.length];
            triggerCells = new byte[scripts.length][];
            conditions = new byte[scripts.length][];
            for(int i = 0; i < scripts.length; i++)
            {
                scriptStatus[i] = 1;
                if(datainputstream.readByte() > 0)
                    autoStart[i] = true;
                if(autoStart[i])
                    scriptStatus[i] = 2;
                if(datainputstream.readByte() > 0)
                {
                    hasTriggers[i] = true;
                    byte byte0 = datainputstream.readByte();
                    // Two bytes per trigger cell; e.g. a count of 3 gives a 6-byte array filled at 0,1
                    // then 2,3 then 4,5.
                    triggerCells[i] = new byte[byte0 << 1];
                    for(byte byte1 = 0; byte1 < byte0; byte1++)
                    {
                        triggerCells[i][byte1 << 1] = datainputstream.readByte();
                        triggerCells[i][(byte1 << 1) + 1] = datainputstream.readByte();
                    }

                } else
                {
                    // With the flag off, three bytes still follow and must be consumed to stay
                    // aligned with the next field.
                    datainputstream.readByte();
                    datainputstream.readByte();
                    datainputstream.readByte();
                }
                if(datainputstream.readByte() > 0)
                {
                    hasConditions[i] = true;
                    byte byte2 = datainputstream.readByte();
                    // Four slots per condition, but only the first two are read; the rest stay zero.
                    conditions[i] = new byte[byte2 << 2];
                    for(byte byte3 = 0; byte3 < byte2; byte3++)
                    {
                        conditions[i][byte3 << 2] = datainputstream.readByte();
                        conditions[i][(byte3 << 2) + 1] = datainputstream.readByte();
                    }

                    if(autoStart[i])
                    {
                        // An autostart script with conditions keeps status 2 only if every pair the loop
                        // visits matches stageFlags. With one target the array is 4 long, so
                        // only i1 = 0 is visited: if stageFlags[conditions[i][0]] equals
                        // conditions[i][1], both counters reach 1 and the header becomes 2.
                        scriptStatus[i] = 1;
                        int ai[] = {
                            0, 0
                        };
                        for(int i1 = 0; i1 < conditions[i].length - 2; i1 += 2)
                        {
                            ai[1]++;
                            if(stageFlags[conditions[i][i1]] == conditions[i][i1 + 1])
                                ai[0]++;
                        }

                        if(ai[1] == ai[0])
                            scriptStatus[i] = 2;
                    }
                } else
                {
                    // Without conditions, one count byte still follows and is skipped.
                    datainputstream.readByte();
                }
                byte byte4 = datainputstream.readByte();
                scripts[i] = new byte[byte4][];
                for(byte byte5 = 0; byte5 < byte4; byte5++)
                {
                    byte byte6 = datainputstream.readByte();
                    scripts[i][byte5] = new byte[byte6];
                    datainputstream.readFully(scripts[i][byte5]);
                }

            }

            // Reached only when the whole resource was read; a failed read goes to the empty catch
            // and leaves the arrays filled up to that point.
            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    private void loadDialogs(int i)
    {
        // Dialogue format: a short line count, then that many strings in the
        // DataOutputStream.writeUTF encoding.
        String s = "/res/S" + i + ".dlg";
        InputStream inputstream = getClass().getResourceAsStream(s);
        try
        {
            DataInputStream datainputstream;
            dialogLines = new String[(datainputstream = new DataInputStream(inputstream)).readShort()];
            for(int j = 0; j < dialogLines.length; j++)
                dialogLines[j] = datainputstream.readUTF();

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception e) { }
        // Called whether or not the read succeeded.
        tickLoad();
        return;
    }

    private void loadTerrain(boolean flag, byte byte0)
    {
        // When flag is true the level comes from byte0, otherwise from levelIndex; a value outside
        // 0 to 5 leaves terrainCost and blockThreshold unchanged.
        switch(flag ? byte0 : levelIndex)
        {
        case 0: // '\0'
            blockThreshold = 2;
            terrainCost = loadMap("/res/maps/soap_firstclass.bin");
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            blockThreshold = 2;
            terrainCost = loadMap("/res/maps/soap_tourist.bin");
            // These patches test levelIndex, not the selected value, so they follow levelIndex
            // even when flag picks the level. Each one writes the pair 14, 15 into two adjacent
            // columns of a row.
            if(levelIndex == 1)
            {
                terrainCost[19][4] = 14;
                terrainCost[19][5] = 15;
                terrainCost[5][10] = 14;
                terrainCost[5][11] = 15;
            } else
            if(levelIndex == 2)
            {
                terrainCost[11][4] = 14;
                terrainCost[11][5] = 15;
                terrainCost[19][10] = 14;
                terrainCost[19][11] = 15;
            } else
            if(levelIndex == 3)
            {
                terrainCost[15][4] = 14;
                terrainCost[15][5] = 15;
                terrainCost[9][10] = 14;
                terrainCost[9][11] = 15;
            }
            break;

        case 4: // '\004'
            blockThreshold = 6;
            terrainCost = loadMap("/res/maps/soap_cargo1.bin");
            break;

        case 5: // '\005'
            blockThreshold = 6;
            terrainCost = loadMap("/res/maps/soap_cargo2.bin");
            break;
        }

        // Indexed like terrainCost, so the terrain grid must be at least 23 rows by 16 columns.
        animSet = new byte[23][16];
        for(int col = 0; col < 23; col++)
        {
            for(int row = 0; row < 16; row++)
                animSet[col][row] = 0;

        }

        // Place 15 random decorations on walkable cells
        for(int l = 0; l < 15; l++)
        {
            byte byte2 = 0;
            byte byte3 = 0;
            // The modulo comes before abs, so the result is 0 to 22; e.g. a draw of -30 gives -30
            // % 23 = -7, then 7.
            byte2 = (byte)Math.abs(random.nextInt() % 23);
            // Redraws until the cell is non-negative and below blockThreshold; if no such cell
            // exists in the 23 by 16 area, the loop never ends.
            for(byte3 = (byte)Math.abs(random.nextInt() % 16); (terrainCost[byte2][byte3] >= blockThreshold || terrainCost[byte2][byte3] < 0); byte3 = (byte)Math.abs(random.nextInt() % 16))
                byte2 = (byte)Math.abs(random.nextInt() % 23);
            // Stores an index below imageGroups[8].length; a later pick of the same cell
            // overwrites it.
            animSet[byte2][byte3] = (byte)Math.abs(random.nextInt() % imageGroups[8].length);
        }
    }

    private byte[][] loadMap(String s)
    {
        InputStream inputstream = getClass().getResourceAsStream(s);
        byte abyte0[][] = null;
        try
        {
            DataInputStream datainputstream;
            // The header is width then height, followed by height rows of width bytes, giving a
            // [row][column] array.
            byte byte0 = (datainputstream = new DataInputStream(inputstream)).readByte();
            abyte0 = new byte[datainputstream.readByte()][byte0];
            for(byte byte1 = 0; byte1 < abyte0.length; byte1++)
            {
                for(byte byte2 = 0; byte2 < byte0; byte2++)
                    abyte0[byte1][byte2] = datainputstream.readByte();

            }

            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception) { }
        // Null if reading failed before the array was allocated.
        return abyte0;
    }

    private static boolean hasSavedGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("soap_rms", true);
            if(recordstore.getNumRecords() <= 0)
            {
                recordstore.closeRecordStore();
                return false;
            } else
            {
                // Reads record 1 into a throwaway buffer only to confirm it can be read; any
                // exception reports no save.
                recordstore.getRecord(1, new byte[recordstore.getRecordSize(1)], 0);
                recordstore.closeRecordStore();
                return true;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    private boolean saveGame()
    {
        // Cleared before anything is written, so it stays false even when saving fails.
        noSavedGame = false;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("soap_rms", true);
            // Four bytes in this fixed order; whatever reads the save must use the same order.
            dataoutputstream.writeByte(loadedPhase);
            dataoutputstream.writeByte(phase);
            dataoutputstream.writeByte(levelIndex);
            dataoutputstream.writeByte(previousRoom);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // Overwrites record 1 when the store already has records and otherwise adds one, so a
            // single record holds the save.
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
            bytearrayoutputstream.reset();
            dataoutputstream.close();
            bytearrayoutputstream.close();
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // A failed write still closes the store opened above.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception closeFailed) { }
            return false;
        }
        return true;
    }

    /*
     * Keeps the shared unit table as a static array of byte rows, and on each call of updateStates
     * derives each unit's state code at index 6 from the bytes at indexes 0, 12 and 5. When that code
     * differs from its previous value, the method re-seeds indexes 7, 8 and 9. For some actions index
     * 7 becomes a random position in the matching frameData row inherited from GameModel, and for
     * others it becomes zero. A final pass pins indexes 7 and 9 for actions 7 and 11 whether or not
     * the state moved. The units array must be assigned before updateStates runs, and every row it
     * visits needs at least 13 bytes, or 14 where index 13 is read.
     */
    /**
     * Extends GameModel to read its frameData table, which is indexed first by unit type and then by
     * state code; the length of the selected row bounds the random value stored at index 7.
     */

    // Recomputes index 6 of every unit from its type (index 0), action (index 12)
    // and direction (index 5), and resets the timing bytes when it changes.
    private void updateStates()
    {
        // Each row is handled on its own without reading any other row, so the order of units does
        // not affect the result.
        for(int i = 0; i < units.length; i++)
        {
            if( units[i] != null && units[i][0] != 4 )
            {          
                // Saved before the switches overwrite index 6, so the change test further down can
                // tell whether a new state was chosen.
                byte stateCheck = units[i][6];
                // Any type, action or direction not matched by a case leaves index 6 as it was. In
                // that case the change block below does not touch indexes 7, 8 and 9 for that row.
                switch( units[i][0] )
                {
                    case 0:
                    case 1:
                        // For types 0 and 1, each action group picks a block of three state codes
                        // and the direction picks one code within it. Direction 1 gives the first
                        // code, direction 0 the second, and directions 2 and 3 share the third.
                        // For example, action 1 with direction 0 yields 3 + 1 = 4.
                        switch( units[i][12] )
                        {
                            case 0:
                            case 22:
                                // A direction outside 0 to 3 matches nothing here, so the state
                                // keeps its old value even though the action matched.
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 5:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            // These actions ignore direction and always map to the single code 15.
                            case 6:
                            case 7:
                                units[i][6] = 15;
                            break;
                            // Action 21 takes the block 12 to 14 with the same direction pattern,
                            // so direction 2 gives 14.
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 2:
                        // Type 2 uses the same three-code blocks as types 0 and 1, with some
                        // differences. Action 2 joins the 3 to 5 block, action 22 is not handled,
                        // and actions 6 to 11 map to fixed codes.
                        switch( units[i][12] )
                        {
                            case 0:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 2:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 5:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            case 6:
                            case 11:
                                units[i][6] = 15;
                            break;
                            // When index 13 equals 10, action 7 switches from code 15 to 18, the
                            // same code action 10 produces. The final block below follows the same
                            // test and sets index 7 to 2 instead of 1.
                            case 7:
                                units[i][6] = 15;
                                if( units[i][13] == 10 )
                                {
                                    units[i][6] = 18;
                                }
                            break;
                            case 8:
                                units[i][6] = 16;
                            break;
                            case 9:
                                units[i][6] = 17;
                            break;
                            case 10:
                                units[i][6] = 18;
                            break;
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 3:
                        // Type 3 follows the same direction pattern, but here action 20 selects
                        // the block 9 to 11 instead of action 5, and action 7 joins 6 and 11 at
                        // code 15.
                        switch( units[i][12] )
                        {
                            case 0:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 1; break;
                                    case 1: units[i][6] = 0; break;
                                    case 2:
                                    case 3: units[i][6] = 2; break;
                                }
                            break;
                            case 1:
                            case 2:
                            case 3:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 4; break;
                                    case 1: units[i][6] = 3; break;
                                    case 2:
                                    case 3: units[i][6] = 5; break;
                                }
                            break;
                            case 4:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 7; break;
                                    case 1: units[i][6] = 6; break;
                                    case 2:
                                    case 3: units[i][6] = 8; break;
                                }
                            break;
                            case 6:
                            case 7:
                            case 11:
                                units[i][6] = 15;
                            break;
                            case 20:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 10; break;
                                    case 1: units[i][6] = 9; break;
                                    case 2:
                                    case 3: units[i][6] = 11; break;
                                }
                            break;
                            case 21:
                                switch( units[i][5] )
                                {
                                    case 0: units[i][6] = 13; break;
                                    case 1: units[i][6] = 12; break;
                                    case 2:
                                    case 3: units[i][6] = 14; break;
                                }
                            break;
                        }
                    break;
                    case 4:
                        units[i][6] = 0;
                    break;
                    case 5:
                        // Type 5 ignores direction entirely, and the action alone picks one of
                        // five codes; for example, action 13 gives 2. Any other action keeps the
                        // old code.
                        switch( units[i][12] )
                        {
                            case 0: units[i][6] = 0; break;
                            case 6: units[i][6] = 4; break;
                            case 12: units[i][6] = 1; break;
                            case 13: units[i][6] = 2; break;
                            case 14: units[i][6] = 3; break;
                        }
                    break;
                    case 6:
                        // Type 6 also ignores direction. Actions 6, 7 and 11 share code 5, while
                        // actions 15 to 19 map to codes 1, 2, 3, 4 and 0 in that order.
                        switch( units[i][12] )
                        {
                            case 0: units[i][6] = 6; break;
                            case 6: units[i][6] = 5; break;
                            case 7:
                            case 11: units[i][6] = 5; break;
                            case 15: units[i][6] = 1; break;
                            case 16: units[i][6] = 2; break;
                            case 17: units[i][6] = 3; break;
                            case 18: units[i][6] = 4; break;
                            case 19: units[i][6] = 0; break;
                        }
                    break;
                }

                // Only a real change of state code re-seeds indexes 7, 8 and 9; repeating the same
                // action and direction on later calls leaves them as they are in this block.
                if( stateCheck != units[i][6] )
                {
                    // For the listed actions, index 7 restarts at 0 and index 9 is cleared. Every
                    // other action, including 0, 1, 2, 3, 7, 19 and 22, takes the default branch
                    // and gets a random index 7 instead.
                    switch( units[i][12] )
                    {
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                        case 21:
                            units[i][7] = 0;
                            units[i][9] = 0;
                        break;
                        default:
                            // Picks a value from 0 up to one less than the length of
                            // frameData[type][newState]; a row of length 6, for instance, gives 0
                            // to 5. The new state code must therefore be a valid index into
                            // frameData for that type.
                            units[i][7] = (byte) ( Math.abs( random.nextInt() ) % super.frameData[ units[i][0] ][ units[i][6] ].length );
                            // Index 9 is drawn below index 8 as it stood before this change, so
                            // this test must run before index 8 is rewritten; an old index 8 of 4
                            // gives index 9 in 0 to 3. The zero case is split off because a modulo
                            // by zero would throw an ArithmeticException.
                            if( units[i][8] == 0 )
                            {
                                units[i][9] = 0;
                            }
                            else
                            {
                                units[i][9] = (byte) ( Math.abs( random.nextInt() ) % units[i][8] );
                            }
                            // This assignment comes after index 9 has used the old value of index
                            // 8. The type switch that follows assigns index 8 again for types 0,
                            // 1, 2, 3, 5 and 6.
                            units[i][8] = 4;
                        break;
                    }

                    // Index 8 is chosen per type from the current action. Because this runs after
                    // both reset branches, it decides index 8 whichever branch was taken.
                    switch( units[i][0] )
                    {
                        // Types 0 and 1 give 0 for actions 4 and 5 and 4 for all other actions;
                        // the two cases test the same pair in a different order.
                        case 0:
                            if( units[i][12] != 4 && units[i][12] != 5 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 0;
                            }
                        break;
                        case 1:
                            if( units[i][12] != 5 && units[i][12] != 4 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 0;
                            }
                        break;
                        // Type 2 gives 4 for actions 0, 6, 8, 9, 10 and 21, and 1 for every other
                        // action; for example, action 3 yields 1.
                        case 2:
                            if( units[i][12] != 6 && units[i][12] != 9 && units[i][12] != 8 && units[i][12] != 10
                                    && units[i][12] != 0 && units[i][12] != 21 )
                            {
                                units[i][8] = 1;
                            }
                            else
                            {
                                units[i][8] = 4;
                            }
                        break;
                        // Type 3 has three outcomes: 1 for actions 1, 2, 4 and 21, 2 for action 0,
                        // and 4 for anything else, such as action 6.
                        case 3:
                            if( units[i][12] != 4 && units[i][12] != 21 && units[i][12] != 2 && units[i][12] != 1 )
                            {
                                if( units[i][12] == 0 )
                                {
                                    units[i][8] = 2;
                                }
                                else
                                {
                                    units[i][8] = 4;
                                }
                            }
                            else
                            {
                                units[i][8] = 1;
                            }
                        break;
                        // Type 5 gives 1 for actions 12, 13 and 14 and 4 otherwise, including
                        // action 0.
                        case 5:
                            if( units[i][12] != 13 && units[i][12] != 14 && units[i][12] != 12 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 1;
                            }
                        break;
                        // Type 6 gives 2 for actions 15 to 18 and 4 otherwise, so action 19 gets
                        // 4.
                        case 6:
                            if( units[i][12] != 15 && units[i][12] != 16 && units[i][12] != 17 && units[i][12] != 18 )
                            {
                                units[i][8] = 4;
                            }
                            else
                            {
                                units[i][8] = 2;
                            }
                        break;
                    }
                }

                // Runs on every call, not only on a state change. For actions 7 and 11 it
                // overrides any random index 7 chosen above and resets index 9 to zero each time.
                if( units[i][12] == 7 || units[i][12] == 11 )
                {
                    // A type with no case here keeps its index 7, but index 9 is still cleared
                    // after the switch.
                    switch( units[i][0] )
                    {
                        case 0:
                        case 1:
                            units[i][7] = 1;
                        break;
                        case 2:
                        case 3:
                            units[i][7] = 1;
                            // With index 13 at 10, types 2 and 3 use position 2 rather than 1. For
                            // type 2 under action 7, this pairs with the state code 18 chosen
                            // above.
                            if( units[i][13] == 10 )
                            {
                                units[i][7] = 2;
                            }
                        break;
                        // Type 5 uses position 4 here. No action of type 5 maps to a new code when
                        // it is 7 or 11, so this position applies under whatever state code the
                        // unit already held.
                        case 5:
                            units[i][7] = 4;
                        break;
                        case 6:
                            units[i][7] = 1;
                        break;
                    }
                    units[i][9] = 0;
                }
            }
        }
    }

    /*
     * Runs the per-frame update of the game: onRender measures the time since its last call, counts
     * down the shared timers and dispatches on currentState, with state 15 doing the gameplay tick.
     * That tick reads input, advances unit animations and the energy meter, and eases a camera toward
     * the player. The camera is held as tile coordinates (cameraCol, cameraRow) plus sub-tile
     * offsets (cameraOffsetX, cameraOffsetY). It also steps one line of the active script from scripts. Nearly
     * all state is static and shared. updateSpeed must run before moveTowardTarget each frame so that
     * the step size it picks is the one applied.
     */
    /**
     * Because lastUpdateTime is taken before the pause check, a paused game still consumes elapsed
     * time without counting timers down further. Example: last update at 1000 ms and now 1040 ms
     * gives elapsed 40, so timer drops by 40 unless exitRequested is set and timer2 drops by 40
     * regardless.
     */
    public final void onRender() {
        if (!this.running) {
            return;
        }

        // exitRequested is only cleared again at the end of a state-15 tick, so once set it keeps
        // the main timer stopped until gameplay resets it.
        if (this.currentState == 10) {
            this.exitRequested = true;
        }

        if (this.dialogOpen || this.currentState == -2) {
            this.exitRequested = true;
        }

        if (lastUpdateTime == 0L) {
            lastUpdateTime = System.currentTimeMillis();
        }

        elapsed = System.currentTimeMillis() - lastUpdateTime;
        if (this.exitRequested == false) {
            bonusTimer -= elapsed;
        }

        timer2 -= elapsed;
        lastUpdateTime = System.currentTimeMillis();

        if (this.paused) {
            return;
        }

        switch (this.currentState) {
            case 0: {
                this.loadSettings();
                // A saved game selects menu option 1 instead of starting a new game.
                this.noSavedGame = !hasSavedGame();

                if (!this.noSavedGame) {
                    this.menuIndex = 1;
                }

                if (musicEnabled) {
                    this.changeState(12);
                } else {
                    this.changeState(3);
                }

                return;
            }

            case 3:
            case 4:
            case 5:
                // States 3, 4 and 5 each last until timer goes negative, then hand over to the
                // next state number; leaving 5 ends the splash.
                if (bonusTimer < 0L) {
                    if (this.currentState == 5) {
                        this.splashActive = false;
                    }

                    this.changeState(this.currentState + 1);
                    return;
                }
                break;

            case 14:
                break;

            case 15:
                this.processInput();
                // With a dialog open, units, states and animations are frozen, but the camera and
                // scripts below still run.
                if (!this.dialogOpen) {
                    if (!changed) {
                        updateUnits();
                    }

                    this.updateStates();
                    this.advanceAnimations();
                }

                // While the gate is closed the camera is held on row 6
                if (units[0][23] != 0 && stageFlags[flagGameWon] != 1) {
                    updateSpeed();
                    // Column 3 of the player row is passed as the target offset for the row axis;
                    // a fixed offset of 16 is used for the other axis.
                    this.moveTowardTarget(units[0][1], (byte) 6, units[0][3], (byte) 16);
                } else {
                    updateSpeed();
                    this.moveTowardTarget(units[0][1], units[0][2], units[0][3], units[0][4]);
                }

                // Runs before runScript so a script whose flag became 2 this frame starts
                // executing in the same frame.
                startPendingScript();
                if (this.currentState == 15) {
                    if (changed) {
                        this.runScript();
                    }
                    // Mirrors the dialog state so the main timer pauses exactly while a dialog is
                    // shown.
                    this.exitRequested = this.dialogOpen;

                    // The first-level hint is shown once per session, tracked by hintShown[0], and
                    // only when hints are enabled and no dialog is open.
                    if (this.hintsEnabled && this.dialogOpen == false && phase == 1 && this.levelIndex == 0 && !dialogShown[0]) {
                        dialogShown[0] = true;
                        this.currentHint = dialogLines2[0];
                        this.dialogOpen = true;
                    }

                    // In the last ten seconds of phases 2 to 4, timer2 is re-armed each time it
                    // runs out, giving a one-second tick; when timer itself runs out the game
                    // moves to state 2 and plays track 2.
                    if (bonusTimer < 10000L && (phase == 2 || phase == 3 || phase == 4)) {
                        if (timer2 < 0L) {
                            timer2 = 1000L;
                        }

                        if (bonusTimer < 0L) {
                            this.changeState(2);
                            this.playTrack(2, 2);
                        }
                    }
                }
                break;

            default:
                break;
        }

        return;
    }

    /**
     * Called once per gameplay frame; besides unit frames it also refills the energy meter and
     * sets the movement speed of units 0 and 1.
     */
    private void advanceAnimations() {
        for (int i = 0; i < units.length; i++) {
            if(units[i] == null){
                continue;
            }
            // Column 24 marks a one-shot effect: column 26 alternates 0 and 1, so column 25
            // advances every second call and the effect stops once it has stepped past the last
            // image of imageGroups[4].
            if (units[i][24] == 1) {
                if (units[i][26] >= 1) {
                    units[i][26] = 0;
                    units[i][25]++;
                    if (units[i][25] >= imageGroups[4].length) {
                        units[i][24] = 0;
                    }
                } else {
                    units[i][26]++;
                }
            }

            if (units[i][0] != 4) {
                // Column 8 is a frame delay: with 0 the frame advances every call, otherwise
                // column 9 counts up to it. Example: delay 4 lets column 9 go 0..4, so the frame
                // advances once in five calls; it wraps to 0 at the end of the sequence for the
                // unit's type (column 0) and animation (column 6).
                if (units[i][8] == 0) {
                    units[i][7]++;
                    if (units[i][7] >= super.frameData[units[i][0]][units[i][6]].length) {
                        units[i][7] = 0;
                    }
                    units[i][9] = 0;
                } else if (units[i][9] >= units[i][8]) {
                    units[i][9] = 0;
                    units[i][7]++;
                    if (units[i][7] >= super.frameData[units[i][0]][units[i][6]].length) {
                        units[i][7] = 0;
                    }
                } else {
                    units[i][9]++;
                }

                // Column 21 is a counter that drops by one each time column 22 counts down to
                // zero, after which column 22 restarts at 5.
                if (units[i][21] > 0) {
                    units[i][22]--;
                    if (units[i][22] <= 0) {
                        units[i][21]--;
                        units[i][22] = 5;
                    }
                }
            }
        }

        // Normal mode refills one point whenever energyDelay has counted down from 5, that is one
        // point every six calls, capped at 40; reaching 0 switches to exhausted mode.
        if (energyEmpty == 0) {
            if (energy > 0) {
                if (energyDelay > 0) {
                    energyDelay--;
                } else {
                    if (energy < 0) {
                        energy = 0;
                    }

                    if (energy < 40) {
                        energy++;
                    }

                    energyDelay = 5;
                }
            } else {
                energy = 0;
                energyEmpty = 1;
            }
        } else {
            if (energy < 0) {
                energy = 0;
            }

            if (energy < 40) {
                if (energyDelay > 0) {
                    energyDelay--;
                } else {
                    if (energy < 40) {
                        energy++;
                    }

                    energyDelay = 5;
                }
            } else {
                energyEmpty = 0;
            }
        }

        // The player's speed is not updated while its column 12 is 4 or 5, and unit 1 is updated
        // only when its type is 1 and the phase is not 4.
        if (units[0][12] != 4 && units[0][12] != 5) {
            updateSnakeFrame(0);
        }

        if (units[1][0] == 1 && this.phase != 4) {
            updateSnakeFrame(1);
        }

    }

    /**
     * Column 12 drives acceleration: values 1 and 3 raise column 11 by one per call up to 4, and 0
     * resets it. Example from 0: after two calls column 11 is 2 and the speed level in column 10
     * becomes 2; after four calls it is 4 and the level becomes 3. Other values of column 12 keep
     * the current level.
     */
    private static void updateSnakeFrame(final int i) {
        if (units[i][12] == 1 || units[i][12] == 3) {
            units[i][11]++;

            if (units[i][11] > 4) {
                units[i][11] = 4;
            }

            if (units[i][11] == 0) {
                units[i][10] = 1;
            } else if (units[i][11] == 2) {
                units[i][10] = 2;
            } else if (units[i][11] == 4) {
                units[i][10] = 3;
            } else if (units[i][11] == 15) {
                units[i][10] = 3;
            }
        } else if (units[i][12] == 0) {
            units[i][11] = 0;
            units[i][10] = 0;
        }

        // Speed level decides step size and frame delay
        switch (units[i][10]) {
            case 0:
                units[i][14] = 1;
                units[i][8] = 6;
                break;

            case 1:
                units[i][14] = 2;
                units[i][8] = 4;
                break;

            case 2:
                units[i][14] = 4;
                units[i][8] = 1;
                break;

            case 3:
                // At the top level the frame delay is 0, so advanceAnimations steps the frame on
                // every call.
                units[i][14] = 8;
                units[i][8] = 0;
                break;

            default:
                break;
        }
    }

    /**
     * The player counts as far away when its tile differs from the camera tile by two or more on
     * either axis, or by one with an offset gap above 4.
     */
    private static void updateSpeed() {
        byte b1 = 0;

        // The camera speeds up while the player is away from its view tile
        if (chasing) {
            if (units[0][1] > cameraCol) {
                if (units[0][1] - 1 != cameraCol || units[0][3] - cameraOffsetX > 4) {
                    b1 = 1;
                }
            } else if (units[0][1] < cameraCol && (units[0][1] + 1 != cameraCol || cameraOffsetX - units[0][3] > 4)) {
                b1 = 1;
            }

            if (units[0][2] > cameraRow) {
                if (units[0][2] - 1 != cameraRow || units[0][4] - cameraOffsetY > 4) {
                    b1 = 1;
                }
            } else if (units[0][2] < cameraRow && (units[0][2] + 1 != cameraRow || cameraOffsetY - units[0][4] > 4)) {
                b1 = 1;
            }
        }

        // Accelerating jumps straight to a step of 8: from level 0 one call gives level 1, band 2
        // and animFrame 8.
        if (b1 != 0) {
            animSpeed++;
            if (animSpeed > 3) {
                animSpeed = 3;
            }

            if (animSpeed == 0) {
                animTimer = 1;
            } else if (animSpeed == 1) {
                animTimer = 2;
            } else if (animSpeed == 2 || animSpeed == 3) {
                animTimer = 3;
            }

            switch (animTimer) {
                case 0:
                    animFrame = 2;
                    break;

                case 1:
                    animFrame = 4;
                    break;

                case 2:
                    animFrame = 8;
                    break;

                case 3:
                    animFrame = 8;
                    break;

                default:
                    break;
            }
        } else {
            animSpeed--;
            if (animSpeed < 0) {
                animSpeed = 0;
            }

            if (animSpeed == 0) {
                animTimer = 1;
            } else if (animSpeed == 2) {
                animTimer = 2;
            } else if (animSpeed == 4 || animSpeed == 8) {
                animTimer = 3;
            }

            switch (animTimer) {
                case 0:
                    animFrame = 1;
                    break;

                case 1:
                    animFrame = 1;
                    break;

                case 2:
                    animFrame = 2;
                    break;

                case 3:
                    animFrame = 4;
                    break;

                default:
                    break;
            }
        }

        return;
    }

    /**
     * On each axis the camera moves by animFrame toward the target tile, letting the offset run
     * past its range so the carry below can change tiles. Once on the target tile it approaches
     * the target offset without overshooting. Example: offset 10, target 14, step 8 gives 18,
     * which is clamped to 14.
     */
    private static void moveTowardTarget(byte targetCol, byte targetRow, byte targetOffsetX, byte targetOffsetY) {
        if (targetCol - cameraCol > 0) {
            cameraOffsetX += animFrame;
        } else if (targetCol - cameraCol < 0) {
            cameraOffsetX -= animFrame;
        } else if (targetOffsetX > cameraOffsetX) {
            cameraOffsetX += animFrame;
            if (targetOffsetX < cameraOffsetX) {
                cameraOffsetX = targetOffsetX;
            }
        } else if (targetOffsetX < cameraOffsetX) {
            cameraOffsetX -= animFrame;
            if (targetOffsetX > cameraOffsetX) {
                cameraOffsetX = targetOffsetX;
            }
        }

        if (targetRow - cameraRow > 0) {
            cameraOffsetY += animFrame;
        } else if (targetRow - cameraRow < 0) {
            cameraOffsetY -= animFrame;
        } else if (targetOffsetY > cameraOffsetY) {
            cameraOffsetY += animFrame;
            if (targetOffsetY < cameraOffsetY) {
                cameraOffsetY = targetOffsetY;
            }
        } else if (targetOffsetY < cameraOffsetY) {
            cameraOffsetY -= animFrame;
            if (targetOffsetY > cameraOffsetY) {
                cameraOffsetY = targetOffsetY;
            }
        }

        // Carry the sub-tile offset over into the neighbouring tile
        if (cameraOffsetX < 0) {
            cameraOffsetX = defaultSpeed;
            if (cameraCol > 0) {
                cameraCol--;
                viewChanged = true;
            } else if (cameraCol == 0) {
                cameraOffsetX = 0;
            } else {
                cameraCol--;
                viewChanged = true;
            }
        } else if (cameraOffsetX >= 32) {
            cameraOffsetX = 0;
            if (cameraCol >= 15 && cameraCol == 15) {
                cameraOffsetX = defaultSpeed;
            } else {
                cameraCol++;
                viewChanged = true;
            }
        }

        if (cameraOffsetY < 0) {
            cameraOffsetY = defaultSpeed;
            if (cameraRow > 0) {
                cameraRow--;
                viewChanged = true;
            } else if (cameraRow == 0) {
                cameraOffsetY = 0;
            } else {
                cameraRow--;
                viewChanged = true;
            }
        } else if (cameraOffsetY >= 32) {
            cameraOffsetY = 0;
            if (cameraRow >= 22 && cameraRow == 22) {
                cameraOffsetY = defaultSpeed;
            } else {
                cameraRow++;
                viewChanged = true;
            }
        }

        // Final clamp of the camera tiles to 0..22 and 0..15; viewChanged is raised whenever a
        // clamp applies.
        if (cameraRow < 0) {
            cameraRow = 0;
            viewChanged = true;
        } else if (cameraRow >= 23) {
            cameraRow = 22;
            viewChanged = true;
        }

        if (cameraCol < 0) {
            cameraCol = 0;
        } else if (cameraCol >= 16) {
            cameraCol = 15;
        } else {
            return;
        }

        viewChanged = true;
    }

    private static void startPendingScript() {
        for (int i = 0; i < scriptStatus.length; i++) {
            if (scriptStatus[i] == 2) {
                changed = true;
                scriptStatus[i] = 3;
                scriptIndex = (byte) i;
                executedLines = 0;
                delay = 1;
                break;
            }
        }

        return;
    }

    /**
     * Executes at most one script line per call, then uses delay to decide whether to stay on the
     * line, move to the next one or end the script.
     */
    private void runScript() {
        byte[] execLine = scripts[scriptIndex][executedLines];
        if (delay == 1) {
            byte newDelay;
            switch (execLine[0]) {
                case 2: {
                    if (execLine[2] >= 0) {
                        // Text indices in the script line count from 1; a negative index opens the
                        // dialog with no text. Delay 3 leaves the line waiting, presumably until
                        // the dialog is dismissed.
                        this.currentHint = dialogLines[execLine[2] - 1];
                    } else {
                        this.currentHint = null;
                    }
                    dialogOpen = true;
                    newDelay = 3;
                    break;
                }

                case 3:
                    // Step stays pending until it is resumed
                    return;

                case 4:
                    // Starts the 301-second countdown that onRender checks in phases 2 to 4.
                    bonusTimer = 301000L;
                    newDelay = 4;
                    break;

                // Changes the level to execLine[1], refills energy and saves the game. This ends
                // the script directly, leaving its flag at 3, so startPendingScript will not start
                // it again.
                case 11: {
                    this.playMusic(5);
                    this.changeState(11);
                    this.playMusic(1);
                    this.phase = execLine[1];

                    if (units[0][0] == 0 || units[0][0] == 1) {
                        units[0][20] = 50;
                    }

                    energy = 40;
                    energyEmpty = 0;

                    if (execLine[1] == 5) {
                        this.levelIndex = 0;
                        this.stageMode = 1;
                        units[0][20] = 50;
                    }

                    this.loadLevel(execLine[1]);
                    // Level 5 places the player on tile (9, 20) and moves the camera tiles there
                    // at once, so the camera does not scroll in from its old position.
                    if (execLine[1] == 5) {
                        units[0][0] = 0;
                        units[0][20] = 50;
                        units[0][1] = 9;
                        units[0][2] = 20;
                        cameraCol = 9;
                        cameraRow = 20;
                    }

                    delay = 4;
                    changed = false;
                    this.saveGame();
                    return;
                }

                case 12:
                    // Example: a line {12, 7, 1} sets stageFlags[flagGameWon] to 1, which releases
                    // the camera hold in onRender.
                    stageFlags[execLine[1]] = execLine[2];
                    newDelay = 4;
                    break;

                case 13:
                    // Fills row 8 of the map with blockThreshold and sets the player's column 23;
                    // together with stageFlags[flagGameWon] not being 1, this holds the camera
                    // target on row 6.
                    terrainCost[8][1] = blockThreshold;
                    terrainCost[8][2] = blockThreshold;
                    terrainCost[8][3] = blockThreshold;
                    terrainCost[8][4] = blockThreshold;
                    terrainCost[8][5] = blockThreshold;
                    terrainCost[8][6] = blockThreshold;
                    terrainCost[8][6] = blockThreshold;
                    units[0][23] = 1;
                    newDelay = 4;
                    break;

                default:
                    newDelay = 4;
                    break;

                case 16:
                    newDelay = 3;
                    break;
            }

            delay = newDelay;
        }

        // After the last line the flag becomes 1 if isPaused was set, and 4 otherwise; the next
        // pending script is started at once so scripts can run back to back.
        if (delay == 4) {
            if (executedLines < scripts[scriptIndex].length - 1) {
                executedLines++;
                delay = 1;
                return;
            }

            if (isPaused) {
                scriptStatus[scriptIndex] = 1;
                isPaused = false;
            } else {
                scriptStatus[scriptIndex] = 4;
            }

            changed = false;
            startPendingScript();
        } else if (delay == 0) {
            scriptStatus[scriptIndex] = 4;
            changed = false;
            startPendingScript();
        }

        return;
     }

    /*
     * Runs one frame of unit behaviour on a tile grid. Units are byte rows in units, and slot 0 is the
     * target that units default to. For each live slot, updateUnits first picks a target, then lets a
     * chooser (chooseApproachState for type 1, chooseMoveState for most other types) write an ordered
     * action into index 13. It then copies that order into the current action at index 12 and runs the
     * current action, which waits for the animation held in frameData and the counters at indices 7 to
     * 9. Occupancy lives in two grids indexed [y][x], where a cell holds slot + 1 and 0 means empty.
     */
    /**
     * Updates units each frame.
     */
    private void updateUnits() {
        // slot 0 is the default target; updates start at slot 1
        for (byte startIndex = 1; startIndex < units.length; startIndex++) {
            // Empty slots are skipped, so units may contain null rows between live ones.
            if (units[startIndex] == null) {
                continue;
            }

            // type 4 only marks its cell on one of the two grids
            if (units[startIndex][0] == 4) {
                // Index 17 picks the grid: 1 marks occupancy and clears alternateGrid, anything
                // else does the reverse, so the cell is only ever listed in one of the two.
                if (units[startIndex][17] == 1) {
                    occupancy[units[startIndex][2]][units[startIndex][1]] = (byte) (startIndex + 1);
                    alternateGrid[units[startIndex][2]][units[startIndex][1]] = 0;
                } else {
                    alternateGrid[units[startIndex][2]][units[startIndex][1]] = (byte) (startIndex + 1);
                    occupancy[units[startIndex][2]][units[startIndex][1]] = 0;
                }
                continue;
            }

            // Indices 1 and 2 are the cell column and row; indices 3 and 4 are the offsets inside
            // the cell, which are compared against 16 as the centred value.
            byte startX = units[startIndex][1];
            byte startY = units[startIndex][2];
            byte endX = units[startIndex][3];
            byte endY = units[startIndex][4];

            // these will change depending on the proximity of targets
            byte targetX = units[0][1];
            // Slot 0 supplies the default target cell and its in-cell offsets.
            byte targetY = units[0][2];
            byte targetStartX = units[0][3];
            byte targetStartY = units[0][4];

            // target slot 1 instead when it is a type 1 unit at least as close as slot 0
            if (phase != 5 && phase != 4
                    && startIndex != 1
                    && units[1][0] == 1
                    && Math.abs(units[0][1] - startX) + Math.abs(units[0][2] - startY) >=
                    Math.abs(units[1][1] - startX) + Math.abs(units[1][2] - startY)
                    && units[1][12] != 7) {
                // Slot 1 wins ties: a unit at (5,5) with slot 0 at (8,5) (distance 3) and slot 1
                // at (5,7) (distance 2) targets slot 1, and equal distances also pick slot 1.
                targetX = units[1][1];
                targetY = units[1][2];
                targetStartX = units[1][3];
                targetStartY = units[1][4];
            }

            // Update logic per entity type
            if (units[startIndex][0] == 6) {
                // Type 6 skips the order transfer, the action switch and the occupancy marking
                // below; stepUnit handles it fully.
                stepUnit(startIndex, targetX, targetY, startX, startY, targetStartX, targetStartY, endY);
                continue;
            }
            if (units[startIndex][0] == 1) {
                chooseApproachState(startIndex, targetX, targetY, startX, startY, targetStartX, targetStartY, endX, endY);
            } else if (units[startIndex][0] == 5) {
                // Type 5 also returns to the loop early, so it never marks occupancy here.
                updateUnit(startIndex, targetX, targetY, startX, startY);
                continue;
            } else {
                // Every other type, including 2 and 3, goes through chooseMoveState, which writes
                // index 13 only when its gates pass.
                chooseMoveState(startIndex, targetX, targetY, startX, startY);
            }

            // take over the ordered action (index 13) as the current action (index 12)
            switch (units[startIndex][13]) {
                // These orders replace the current action straight away, even when it is 7 or 11;
                // orders 7 and 11 are not copied here, and actions 7 and 11 are set directly on
                // index 12.
                case 0:
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 20:
                case 21:
                    units[startIndex][12] = units[startIndex][13];
                    break;
                // The frame index and counter (7 and 9) are cleared only when the action changes,
                // so a repeated order 4 does not restart a running animation.
                case 4:
                    if (units[startIndex][12] != 4) {
                        units[startIndex][12] = units[startIndex][13];
                        units[startIndex][7] = 0;
                        units[startIndex][9] = 0;
                    }
                    break;
                case 5:
                    if (units[startIndex][12] != 5) {
                        units[startIndex][12] = units[startIndex][13];
                        units[startIndex][7] = 0;
                        units[startIndex][9] = 0;
                    }
                    break;
                // Actions 6 and 7 are not overwritten by order 6, so an animation already in
                // progress or finished is not restarted.
                case 6:
                    if (units[startIndex][12] != 6 && units[startIndex][12] != 7) {
                        units[startIndex][12] = units[startIndex][13];
                    }
                    break;
                case 10:
                    if (units[startIndex][12] != 10 && units[startIndex][12] != 7) {
                        units[startIndex][12] = units[startIndex][13];
                    }
                    break;
                // Order 22 cannot interrupt action 6, 7 or 21.
                case 22:
                    if (units[startIndex][12] != 6 && units[startIndex][12] != 7
                            && units[startIndex][12] != 21) {
                        units[startIndex][12] = units[startIndex][13];
                    }
                    break;
                default:
                    break;
            }

            // Execute the current action
            switch (units[startIndex][12]) {
                // A unit with index 17 equal to 0 only turns to face its target; type 1 units
                // always move.
                case 1:
                    if (units[startIndex][17] == 0 && units[startIndex][0] != 1) {
                        faceTowards(startIndex, startX, startY, targetX, targetY);
                        break;
                    }
                    moveUnit(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
                    break;
                // updateTarget fills indices 15 and 16 with the goal column and row used just
                // below.
                case 2: {
                    if (units[startIndex][17] == 0 && units[startIndex][0] != 1) {
                        faceTowards(startIndex, startX, startY, targetX, targetY);
                        break;
                    }
                    updateTarget(startIndex);
                    byte goalX = units[startIndex][15];
                    moveUnit((byte) 16, startY, units[startIndex][16], endY, startIndex, startX, endX,
                            goalX, (byte) 16);
                    break;
                }
                case 3:
                    if (units[startIndex][17] == 0 && units[startIndex][0] != 1) {
                        faceTowards(startIndex, startX, startY, targetX, targetY);
                        break;
                    }
                    // The goal cell comes from indices 18 and 19, which chooseApproachState sets
                    // when it picks order 3.
                    if (units[startIndex][12] == 3) {
                        moveUnit((byte) 16, startY, units[startIndex][19], endY, startIndex, startX, endX,
                                units[startIndex][18], (byte) 16);
                        // goal cell reached
                        if (units[startIndex][19] == units[startIndex][2]
                                && units[startIndex][18] == units[startIndex][1]
                                && Math.abs(units[startIndex][3] - 16) < 3
                                && Math.abs(units[startIndex][4] - 16) < 3) {
                            // Reached means the same cell with both offsets within 2 of 16 (14 to
                            // 18); order 0 is then copied into the action on the next frame.
                            units[startIndex][13] = 0;
                        }
                    }
                    break;
                case 4:
                    // animation finished
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        // engageTarget gets an amount by unit type: type 1 gives 3, type 2 gives
                        // 5, type 3 gives 7, and any other type gives 0.
                        int val = 0;
                        switch (units[startIndex][0]) {
                            case 1:
                                val = 3;
                                break;
                            case 2:
                                val = 5;
                                break;
                            case 3:
                                val = 7;
                                break;
                            default:
                                break;
                        }
                        // Runs once, on the frame the last animation frame has finished;
                        // resetUnitState then restarts the unit, and it still chases or faces its
                        // target in the same pass.
                        engageTarget(startIndex, (byte) val);
                        resetUnitState(startIndex);
                    }
                    // Face or chase still runs after the hit check, so the unit keeps tracking
                    // while the animation plays.
                    if (units[startIndex][17] == 0 && units[startIndex][0] != 1) {
                        faceTowards(startIndex, startX, startY, targetX, targetY);
                        break;
                    }
                    moveUnit(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
                    break;
                // Same as action 4, kept apart so order 5 animations can differ from order 4 while
                // giving the same result.
                case 5:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        int val = 0;
                        switch (units[startIndex][0]) {
                            case 1:
                                val = 3;
                                break;
                            case 2:
                                val = 5;
                                break;
                            case 3:
                                val = 7;
                                break;
                            default:
                                break;
                        }
                        engageTarget(startIndex, (byte) val);
                        resetUnitState(startIndex);
                    }
                    if (units[startIndex][17] == 0 && units[startIndex][0] != 1) {
                        faceTowards(startIndex, startX, startY, targetX, targetY);
                        break;
                    }
                    moveUnit(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
                    break;
                // When the animation ends the unit moves to action and order 11, with index 21 set
                // to 5 and index 22 set to 6 as the starting values for action 11.
                case 6:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        units[startIndex][12] = 11;
                        units[startIndex][13] = 11;
                        units[startIndex][21] = 5;
                        units[startIndex][22] = 6;
                        if (units[startIndex][0] == 1) {
                            changeState(2);
                            playTrack(2, 2);
                            // Returning here ends the whole frame, so later slots are not updated
                            // and this unit's cell is not marked this frame.
                            return;
                        }
                    }
                    break;
                // After the animation, order 8 is set; action 9 itself is not changed here, and
                // the next frame's order transfer copies the 8 in.
                case 9:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        units[startIndex][13] = 8;
                    }
                    break;
                // On the last frame the unit goes to action 7, so it is no longer marked on the
                // grid below.
                case 10:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        units[startIndex][12] = 7;

                        // Only counts while the active flag entry is 1; with the defaults,
                        // flagPassengersDone is 1 and flagPassengers is 0.
                        if (stageFlags[flagPassengers] == 1) {
                            passengersFreed++;

                            // When the count reaches the limit the 1 moves from the active entry
                            // to the flagPassengersDone entry, so later completions stop counting until
                            // something sets the active entry again.
                            if (passengersFreed >= passengersNeeded) {
                                passengersFreed = 0;
                                stageFlags[flagPassengersDone] = 1;
                                stageFlags[flagPassengers] = 0;
                                markSatisfiedRequirements();
                            }
                        }

                        // As in action 6, a type 1 unit ends the frame with changeState(2) and
                        // playTrack(2, 2).
                        if (units[startIndex][0] == 1) {
                            changeState(2);
                            playTrack(2, 2);
                            return;
                        }
                    }
                    break;
                // Index 21 reaching 0 ends action 11 by moving the unit to action and order 7 and
                // clearing its cell from both grids.
                case 11:
                    if (units[startIndex][21] == 0) {
                        units[startIndex][12] = 7;
                        units[startIndex][13] = 7;
                        occupancy[units[startIndex][2]][units[startIndex][1]] = 0;
                        alternateGrid[units[startIndex][2]][units[startIndex][1]] = 0;
                        break;
                    }
                    // another unit on the same cell
                    if (occupancy[units[startIndex][2]][units[startIndex][1]] != 0
                            && occupancy[units[startIndex][2]][units[startIndex][1]] != startIndex + 1) {
                        // The cell is left as it is, because it belongs to the other unit.
                        units[startIndex][12] = 7;
                        units[startIndex][13] = 7;
                        break;
                    }
                    // Index 22 starts at 6 when action 11 begins; on even values the unit is clear
                    // of both grids, and on odd values it is listed only in alternateGrid.
                    if (units[startIndex][22] % 2 == 0) {
                        occupancy[units[startIndex][2]][units[startIndex][1]] = 0;
                        alternateGrid[units[startIndex][2]][units[startIndex][1]] = 0;
                        break;
                    }
                    occupancy[units[startIndex][2]][units[startIndex][1]] = 0;
                    alternateGrid[units[startIndex][2]][units[startIndex][1]] = (byte) (startIndex + 1);
                    break;
                // The unit returns to its normal state only after the full animation has played.
                case 20:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        resetUnitState(startIndex);
                    }
                    break;
                // At the end, index 21 is set to 1 and index 22 to 5, and the unit goes to action
                // and order 0.
                case 21:
                    if (units[startIndex][7] >= super.frameData[units[startIndex][0]][units[startIndex][6]].length - 1
                            && units[startIndex][9] == units[startIndex][8]) {
                        units[startIndex][13] = 0;
                        units[startIndex][12] = 0;
                        units[startIndex][22] = 5;
                        units[startIndex][21] = 1;
                    }
                    break;
                default:
                    break;
            }

            // mark the unit's cell unless its action takes it off the grid
            if (units[startIndex][12] != 7
                    && units[startIndex][12] != 11
                    && units[startIndex][12] != 8
                    && units[startIndex][12] != 9
                    && units[startIndex][12] != 10) {
                // The current cell is written but a cell left earlier is not cleared here, so
                // stale marks must be cleared elsewhere.
                occupancy[units[startIndex][2]][units[startIndex][1]] = (byte) (startIndex + 1);
            }
        }
    }

    /**
     * Picks the order for non-type-1 units from the Manhattan distance to the target: 1 means
     * attack (4 or 5), 2 means approach (3) or reposition (1), and more than 2 means order 2. It
     * does nothing while index 20 is 0 or less, or while action 8, 9, 10, 20 or 21 is running.
     */
    private void chooseMoveState(byte index, byte targetX, byte targetY, byte curX, byte curY) {
        int distance = Math.abs(targetX - curX) + Math.abs(targetY - curY);

        // state is 0 only while index 20 is positive; only then can an order change.
        int state = (units[index][20] > 0) ? 0 : 1;

        if (state == 0
                && units[index][12] != 8
                && units[index][12] != 9
                && units[index][12] != 10
                && units[index][12] != 20) {
            if (units[index][12] == 21) {
                return;
            }

            // Adjacent units with index 21 at 0 get order 4; adjacent units with a non-zero index
            // 21 fall to order 0 below.
            if (distance == 1 && units[index][21] == 0) {
                units[index][13] = 4;

                // For type 2, facing 0 looks at rows y+1 and y+2, 1 at y-1 and y-2, 2 at x+1 and
                // x+2, and 3 at x-1 and x-2; the second cell is tested only inside the bound
                // shown, so a unit facing 2 at x=14 tests only x+15.
                if (units[index][0] == 2) {
                    // only switch to order 5 when a blocking cell lies in the facing direction
                    switch (units[index][5]) {
                        case 0:
                            if (terrainCost[curY + 1][curX] >= blockThreshold
                                    || curY + 2 < 23 && terrainCost[curY + 2][curX] >= blockThreshold) {
                                break;
                            }
                            return;
                        case 1:
                            if (terrainCost[curY - 1][curX] >= blockThreshold
                                    || curY - 2 >= 0 && terrainCost[curY - 2][curX] >= blockThreshold) {
                                break;
                            }
                            return;
                        case 2:
                            if (terrainCost[curY][curX + 1] >= blockThreshold
                                    || curX + 2 < 16 && terrainCost[curY][curX + 2] >= blockThreshold) {
                                break;
                            }
                            return;
                        case 3:
                            if (terrainCost[curY][curX - 1] >= blockThreshold
                                    || curX - 2 >= 0 && terrainCost[curY][curX - 2] >= blockThreshold) {
                                break;
                            }
                            return;
                        default:
                            return;
                    }

                    // Reached only through a break above, meaning a blocking cell was found; in
                    // every other case order 4 stays in place.
                    units[index][13] = 5;
                    return;
                }
            } else if (distance == 1 && units[index][21] != 0) {
                // Adjacent but index 21 is non-zero, so the unit stands instead of attacking.
                units[index][13] = 0;
            } else if (distance > 1 && distance <= 2) {
                // At distance 2, a detour cell from findSafeMove gives order 3; otherwise order
                // 1.
                if (findSafeMove(index, targetX, targetY)) {
                    units[index][13] = 3;
                } else {
                    units[index][13] = 1;
                }
            } else {
                // Distance 0 and a unit already in action 3 keep their orders; only distances
                // above 2 reach order 2.
                if (distance <= 2 || units[index][12] == 3) {
                    return;
                }
                units[index][13] = 2;
            }
        }
    }

    /**
     * Chooses the order for type 1 units. It gives order 0 in any phase above 1, order 22 when
     * hasAdjacentUnit reports an enemy, and order 0 when adjacent and nearly aligned. Otherwise it
     * aims at a cell next to slot 0 or at the target through findSafeMove. It does nothing while
     * index 20 is 0 or less, or while the unit is in action 21.
     */
    private void chooseApproachState(byte selectIndex, byte targX, byte targY, byte posY, byte posX,
                                     byte posStartX, byte posStartY, byte state, byte orderIndex) {

        if (phase > 1) {
            units[selectIndex][13] = 0;
            return;
        }

        // From updateUnits, posY and posX get the unit's column and row, so difference is the
        // Manhattan distance to the target.
        int difference = Math.abs(targX - posY) + Math.abs(targY - posX);
        // airborne is 0 only while index 20 is positive; any other value stops the method before
        // an order is set.
        int airborne = (units[selectIndex][20] > 0) ? 0 : 1;
        int combatMode = (units[selectIndex][12] == 21) ? 1 : 0;

        if (airborne != 0 || combatMode != 0) {
            return;
        }

        if (hasAdjacentUnit(posY, posX)) {
            units[selectIndex][13] = 22;
        } else if (difference == 1 && (Math.abs(posStartX - state) < 3 || Math.abs(posStartY - orderIndex) < 3)) {
            // Adjacent and within 2 of the target's in-cell offset on either axis, so the unit
            // stops; for example, offsets 15 and 17 differ by 2, which is under 3.
            units[selectIndex][13] = 0;
        } else {
            // Distance 0, or adjacent but not yet aligned, keeps the current order.
            if (difference <= 1) {
                return;
            }

            // diagonal to slot 0: aim at the cell in front of it
            if (Math.abs(targX - posY) == 1 && Math.abs(targY - posX) == 1) {
                // Slot 0's facing picks the cell: 0 is the row below it, 1 the row above, 2 the
                // next column right and 3 the next column left. For example, slot 0 at (5,5)
                // facing 0 gives goal (5,6) when that terrain is below blockThreshold. This branch
                // always uses slot 0 even when the target is slot 1.
                switch (units[0][5]) {
                    case 0:
                        if (terrainCost[units[0][2] + 1][units[0][1]] < blockThreshold
                                && occupancy[units[0][2] + 1][units[0][1]] == 0) {
                            // Indices 18 and 19 hold the goal column and row that action 3 walks
                            // to.
                            units[selectIndex][18] = units[0][1];
                            units[selectIndex][19] = (byte) (units[0][2] + 1);
                            units[selectIndex][13] = 3;
                        } else {
                            units[selectIndex][13] = 0;
                        }
                        return;
                    case 1:
                        if (terrainCost[units[0][2] - 1][units[0][1]] < blockThreshold
                                && occupancy[units[0][2] - 1][units[0][1]] == 0) {
                            units[selectIndex][18] = units[0][1];
                            units[selectIndex][19] = (byte) (units[0][2] - 1);
                            units[selectIndex][13] = 3;
                        } else {
                            units[selectIndex][13] = 0;
                        }
                        return;
                    case 2:
                        if (terrainCost[units[0][2]][units[0][1] + 1] < blockThreshold
                                && occupancy[units[0][2]][units[0][1] + 1] == 0) {
                            units[selectIndex][18] = (byte) (units[0][1] + 1);
                            units[selectIndex][19] = units[0][2];
                            units[selectIndex][13] = 3;
                        } else {
                            units[selectIndex][13] = 0;
                        }
                        return;
                    case 3:
                        if (terrainCost[units[0][2]][units[0][1] - 1] < blockThreshold
                                && occupancy[units[0][2]][units[0][1] - 1] == 0) {
                            units[selectIndex][18] = (byte) (units[0][1] - 1);
                            units[selectIndex][19] = units[0][2];
                            units[selectIndex][13] = 3;
                        } else {
                            units[selectIndex][13] = 0;
                        }
                        return;
                    default:
                        return;
                }
            }

            // When not diagonal, a free target cell gives order 3, and an unfree one gives order 1
            // unless the unit is already walking in action 3.
            if (findSafeMove(selectIndex, targX, targY)) {
                units[selectIndex][13] = 3;
            } else if (units[selectIndex][12] == 3) {
                // An approach in progress is kept instead of being cut back to order 1.
                return;
            } else {
                units[selectIndex][13] = 1;
            }
        }
    }

    /*
     * Advances one unit's state machine by one step. It reads and writes that unit's row in the shared
     * units table and marks the shared occupancy grids. It first picks a side in [5] from the terrain
     * beside the unit. Then, while [20] is positive and [21] is zero, it puts a requested state in
     * [13] based on the offset to a point. A first switch decides when the current state [12] takes
     * that request, usually only once the running animation has finished. A second switch runs the
     * effects of the current state. All grids are indexed [row][column], with the row from [2] and the
     * column from [1].
     */
    private void stepUnit(byte unit, byte maxCharge, byte maxHealth, byte x, byte y, byte facing, byte direction, byte unitId)
    {
        // These are offsets from (x, y) to (maxCharge, maxHealth); for example, maxCharge 7 and x
        // 5 give dx 2.
        int dx = maxCharge - x;
        int dy = maxHealth - y;
        Math.abs(dx);
        int absDy = Math.abs(dy);
        int directionDelta = direction - unitId;
        // Reads the columns on both sides of the unit, so its column must be at least 1 and below
        // the row length minus 1, or the lookup throws; the column+1 neighbour wins when both
        // qualify, and [5] keeps its value when neither does.
        if (this.terrainCost[this.units[unit][2]][this.units[unit][1] + 1] < this.blockThreshold)
        {
            this.units[unit][5] = 3;
        }
        else if (this.terrainCost[this.units[unit][2]][this.units[unit][1] - 1] < this.blockThreshold)
        {
            this.units[unit][5] = 2;
        }

        // Both sides are evaluated, as in the original non-short-circuit check
        if (this.units[unit][20] > 0 & this.units[unit][21] == 0)
        {
            if (this.units[unit][5] == 3)
            {
                // Only offsets of 1 or 2 columns on the unit's own row pick 15 to 18; other
                // same-row offsets leave [13] as it was. Example: dx 2 with facing 20 gives 18.
                if (absDy == 0)
                {
                    if (dx == 2 || dx == 1)
                    {
                        if (dx == 1)
                        {
                            if (facing <= 16)
                            {
                                this.units[unit][13] = 15;
                            }
                            else
                            {
                                this.units[unit][13] = 16;
                            }
                        }
                        else if (dx == 2)
                        {
                            if (facing <= 16)
                            {
                                this.units[unit][13] = 17;
                            }
                            else
                            {
                                this.units[unit][13] = 18;
                            }
                        }
                    }
                }
                else if ((absDy == 1 || absDy == 2) && (dx == 2 || dx == 1))
                {
                    this.units[unit][13] = 19;
                }
                else
                {
                    this.units[unit][13] = 0;
                }
            }
            else if (this.units[unit][5] == 2)
            {
                // Mirrors side 3 with negative dx, but facing is tested with >=, so a facing of
                // exactly 16 gives 15 or 17 on either side.
                if (absDy == 0)
                {
                    if (dx == -2 || dx == -1)
                    {
                        if (dx == -1)
                        {
                            if (facing >= 16)
                            {
                                this.units[unit][13] = 15;
                            }
                            else
                            {
                                this.units[unit][13] = 16;
                            }
                        }
                        else if (dx == -2)
                        {
                            if (facing >= 16)
                            {
                                this.units[unit][13] = 17;
                            }
                            else
                            {
                                this.units[unit][13] = 18;
                            }
                        }
                    }
                }
                else if ((absDy == 1 || absDy == 2) && (dx == -2 || dx == -1))
                {
                    this.units[unit][13] = 19;
                }
                else
                {
                    this.units[unit][13] = 0;
                }
            }
        }

        // Decides whether the current state in [12] takes the request in [13].
        switch (this.units[unit][13])
        {
            case 0:
            case 19:
                // The animation counts as finished when frame [7] has reached the last index of
                // the frame array for set [0] and animation [6], and [9] equals [8]; only then
                // does the change take effect, so a request can wait several calls.
                if ((int)this.units[unit][7] >= super.frameData[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
                {
                    this.units[unit][12] = this.units[unit][13];
                }

                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                break;

            case 15:
            case 16:
            case 17:
            case 18:
                // While the unit is already in a 15 to 18 state, a new one of these waits for the
                // animation to finish.
                if (this.units[unit][12] != 19 && this.units[unit][12] != 0)
                {
                    if ((int)this.units[unit][7] >= super.frameData[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
                    {
                        this.units[unit][12] = this.units[unit][13];
                    }

                    break;
                }

                // Switching straight from an idle or moving state restarts the animation
                this.units[unit][12] = this.units[unit][13];
                this.units[unit][7] = 0;
                this.units[unit][9] = 0;
                break;

            case 6:
                // Request 6 is ignored while the unit is already in 6 or 7; request 7 always takes
                // over.
                if (this.units[unit][12] != 6 && this.units[unit][12] != 7)
                {
                    this.units[unit][12] = this.units[unit][13];
                }

                break;

            case 7:
                this.units[unit][12] = this.units[unit][13];
                break;
        }

        // Runs the effects of the current state, which may itself move [12] on.
        switch (this.units[unit][12])
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 12:
            case 13:
            case 14:
            default:
                break;

            case 6:
                if ((int)this.units[unit][7] >= super.frameData[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
                {
                    // After the 6 animation ends, the unit enters 11 with [21] set to 5 and [22]
                    // set to 6.
                    this.units[unit][12] = 11;
                    this.units[unit][13] = 11;
                    this.units[unit][21] = 5;
                    this.units[unit][22] = 6;
                }

                break;

            case 11:
                // State 11 ends in state 7 once [21] reaches 0, clearing both grid cells.
                if (this.units[unit][21] == 0)
                {
                    this.units[unit][12] = 7;
                    this.units[unit][13] = 7;
                    this.occupancy[this.units[unit][2]][this.units[unit][1]] = 0;
                    this.alternateGrid[this.units[unit][2]][this.units[unit][1]] = 0;
                }
                else if (this.occupancy[this.units[unit][2]][this.units[unit][1]] == 0 || this.occupancy[this.units[unit][2]][this.units[unit][1]] == unit + 1)
                {
                    // Reached only when the cell is free or already holds this unit. An even [22]
                    // leaves both grids empty; an odd one moves the unit's mark into
                    // alternateGrid. Example: [22] of 6 clears both.
                    if (this.units[unit][22] % 2 == 0)
                    {
                        this.occupancy[this.units[unit][2]][this.units[unit][1]] = 0;
                        this.alternateGrid[this.units[unit][2]][this.units[unit][1]] = 0;
                    }
                    else
                    {
                        this.occupancy[this.units[unit][2]][this.units[unit][1]] = 0;
                        this.alternateGrid[this.units[unit][2]][this.units[unit][1]] = (byte)(unit + 1);
                    }
                }
                else
                {
                    // Another unit holds the cell, so this unit drops to 7 without touching either
                    // grid.
                    this.units[unit][12] = 7;
                    this.units[unit][13] = 7;
                }

                break;

            case 15:
            case 16:
            case 17:
            case 18:
                // Passes only when the animation has finished and frame [7] is not 1; otherwise
                // the unit keeps waiting.
                if (this.units[unit][7] == 1 && this.units[unit][9] == this.units[unit][8]
                        || (int)this.units[unit][7] < super.frameData[this.units[unit][0]][this.units[unit][6]].length - 1 || this.units[unit][9] != this.units[unit][8])
                {
                    break;
                }

                // Calls engageTarget with 5 and then resetUnitState, once per finished animation.
                this.engageTarget(unit, (byte)5);
                resetUnitState(unit);
                break;

            case 19:
                // Moves [4] one step in the direction of dy's sign, or of directionDelta's sign
                // when dy is 0, clamped to 4..24; for example, [4] of 24 with dy 3 rises to 25 and
                // is clamped back to 24.
                if (dy > 0)
                {
                    ++this.units[unit][4];

                    if (this.units[unit][4] > 24)
                    {
                        this.units[unit][4] = 24;
                    }
                }
                else if (dy < 0)
                {
                    --this.units[unit][4];

                    if (this.units[unit][4] < 4)
                    {
                        this.units[unit][4] = 4;
                    }
                }
                else if (directionDelta > 0)
                {
                    ++this.units[unit][4];

                    if (this.units[unit][4] > 24)
                    {
                        this.units[unit][4] = 24;
                    }
                }
                else if (directionDelta < 0)
                {
                    --this.units[unit][4];

                    if (this.units[unit][4] < 4)
                    {
                        this.units[unit][4] = 4;
                    }
                }

                break;
        }

        // Every state except 6, 7 and 11 marks the unit in occupancy again on each call; those
        // three set or release the cell themselves, so this line does not overwrite cells that
        // state 11 cleared.
        if (this.units[unit][12] != 7 && this.units[unit][12] != 6 && this.units[unit][12] != 11)
        {
            this.occupancy[this.units[unit][2]][this.units[unit][1]] = (byte)(unit + 1);
        }
    }

    /*
     * Runs the game's per-tick attack logic for one unit and handles game-state changes and the saving
     * of two settings. updateUnit works in three phases: it picks an attack request from the unit's
     * distance to a target, promotes that request to the unit's current state only at safe animation
     * points, then acts on the current state. Hits cut the value in field 20 of row 0 of units, push
     * that row's position, and call adjustDestination. Each tick ends by writing the unit's footprint
     * into occupancy. onStateChange loads music and images for each new state, and loadSettings and
     * saveSettings keep two boolean flags in record 1 of a record store.
     */
    // This part of the GameState class: unit attack handling, state changes,
    // unit setup, and loading and saving of settings.
    // Used here, declared in other parts:
    //   public final void unloadResources()
    //   private void loadAssets()
    //   private void loadMusic()
    //   private static void resetUnitState(byte)
    /**
     * Stores x and y in fields 1 and 2. Field 15 gets value only when flag is 1. Otherwise field
     * 17 is cleared and field 15 keeps its old value. Every argument is cast to byte, so values
     * outside -128..127 wrap.
     */
    private static void initUnit(int unit, int level, int x, int y, int flag, int value) {
        cellCoords[level][unit][1] = (byte) x;
        cellCoords[level][unit][2] = (byte) y;

        if (flag == 1) {
            cellCoords[level][unit][17] = (byte) flag;
            cellCoords[level][unit][15] = (byte) value;
        } else {
            cellCoords[level][unit][17] = 0;
        }
    }

    /**
     * Writes the position and fields 15 to 17 in one call. A resetFlag of 1 also sets fields 12
     * and 13 to 8, and any other value leaves them as they were.
     */
    private static void initUnitFull(int unit, int level, int x, int y, int field15, int field16, int field17, int resetFlag) {
        cellCoords[level][unit][1] = (byte) x;
        cellCoords[level][unit][2] = (byte) y;
        cellCoords[level][unit][15] = (byte) field15;
        cellCoords[level][unit][16] = (byte) field16;
        cellCoords[level][unit][17] = (byte) field17;

        if (resetFlag == 1) {
            cellCoords[level][unit][12] = 8;
            cellCoords[level][unit][13] = 8;
        }
    }

    /**
     * Runs one tick for a unit at (x, y) against a target at (targetX, targetY). Damage and
     * knockback always land on row 0 of units, whatever the unit index is.
     */
    private void updateUnit(byte unit, byte x, byte y, byte targetX, byte targetY) {
        int dx = Math.abs(x - targetX);
        int dy = Math.abs(y - targetY);

        // A new attack is chosen only while field 20 is positive and field 21 is zero. In the same
        // column, a gap of at most 2 rows asks for 12 and a gap of 3 or 4 rows asks for 14. A
        // column gap of 1 or 2 with at most 2 rows asks for 13. Anything else asks for 0. Example:
        // unit at (5,5) and target at (6,4) gives dx 1 and dy 1, so it asks for 13.
        if ((units[unit][20] > 0) & (units[unit][21] == 0)) {
            if (dx == 0) {
                if ((dy <= 2)) {
                    units[unit][13] = 12;
                } else if ((dy <= 4) && (dy > 2)) {
                    units[unit][13] = 14;
                } else {
                    units[unit][13] = 0;
                }
            } else if (((dx == 1) || (dx == 2)) && (dy <= 2)) {
                units[unit][13] = 13;
            } else {
                units[unit][13] = 0;
            }
        }

        // Moves the request in field 13 into the current state in field 12 only at safe points.
        // Attack requests 12 to 14 take over at once from state 0, but from another attack only on
        // that attack's last frame. Request 6 is ignored while the state is already 6 or 7.
        // Request 7 always applies and clears field 23 of row 0.
        switch (units[unit][13]) {
            case 0: {
                // The animation counts as finished when the frame index has reached the last index
                // of its frameData list and field 9 equals field 8.
                if ((units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8]))
                    units[unit][12] = units[unit][13];
                break;
            }
            case 6: {
                if ((units[unit][12] != 6) && (units[unit][12] != 7))
                    units[unit][12] = units[unit][13];
                break;
            }
            case 7: {
                units[unit][12] = units[unit][13];
                units[0][23] = 0;
                break;
            }
            case 12: {
                if (((units[unit][12] == 13) || (units[unit][12] == 14) || (units[unit][12] == 12)) && (units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8])) {
                    units[unit][12] = units[unit][13];
                } else if (units[unit][12] == 0) {
                    units[unit][12] = units[unit][13];
                }
                break;
            }
            case 13: {
                if (((units[unit][12] == 12) || (units[unit][12] == 14) || (units[unit][12] == 13)) && (units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8])) {
                    units[unit][12] = units[unit][13];
                } else if (units[unit][12] == 0) {
                    units[unit][12] = units[unit][13];
                }
                break;
            }
            case 14: {
                if (((units[unit][12] == 13) || (units[unit][12] == 12) || (units[unit][12] == 14)) && (units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8])) {
                    units[unit][12] = units[unit][13];
                } else if (units[unit][12] == 0) {
                    units[unit][12] = units[unit][13];
                }
                break;
            }
        }

        // Acts on the current state that the step above settled on.
        switch (units[unit][12]) {
            case 11: {
                // With field 21 at zero, the unit moves to state 7 and its cell is cleared from
                // both grids. If another unit has taken its cell, it moves to state 7 without
                // clearing. Otherwise the parity of field 22 decides whether alternateGrid shows
                // the unit on this tick.
                if (units[unit][21] == 0) {
                    units[unit][12] = 7;
                    units[unit][13] = 7;
                    occupancy[units[unit][2]][units[unit][1]] = 0;
                    alternateGrid[units[unit][2]][units[unit][1]] = 0;
                } else if ((occupancy[units[unit][2]][units[unit][1]] != 0) && (occupancy[units[unit][2]][units[unit][1]] != unit + 1)) {
                    units[unit][12] = 7;
                    units[unit][13] = 7;
                } else if (units[unit][22] % 2 == 0) {
                    occupancy[units[unit][2]][units[unit][1]] = 0;
                    alternateGrid[units[unit][2]][units[unit][1]] = 0;
                } else {
                    occupancy[units[unit][2]][units[unit][1]] = 0;
                    alternateGrid[units[unit][2]][units[unit][1]] = (byte) (unit + 1);
                }
                break;
            }
            case 6: {
                // When the state-6 animation ends, the unit moves into state 11 with field 21 set
                // to 5 and field 22 set to 6.
                if ((units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8])) {
                    units[unit][12] = 11;
                    units[unit][13] = 11;
                    units[unit][21] = 5;
                    units[unit][22] = 6;
                }
                break;
            }
            case 12: {
                // The hit lands on frame 2 only, and only if row 0 has not been hit yet (field 17
                // is 0) and the target is still in the same column within 2 rows. Example: field
                // 20 at 12 drops to 7 and forces state 21, while 4 drops to -1, is clamped to 0
                // and asks for state 6.
                if ((units[unit][7] == 2) && (units[unit][9] == units[unit][8])) {
                    if ((units[0][17] == 0) && (dx == 0) && (dy <= 2)) {
                        units[0][17] = 1;

                        units[0][20] = (byte) (units[0][20] - 5);
                        units[0][24] = 1;
                        units[0][25] = 0;
                        units[0][26] = 0;

                        if (units[0][20] <= 0) {
                            units[0][20] = 0;
                            units[0][13] = 6;
                        } else {
                            units[0][12] = 21;
                            units[0][13] = 21;
                        }
                    }
                }
                // From frame 2 on, each tick while field 17 is 1 pushes row 0 by adding 12 to
                // field 4, for 7 steps at most (field 15 counts 0 to 6), so the push totals 84.
                // The old cell is cleared before adjustDestination runs. The byte cast wraps if
                // the sum passes 127.
                if (units[unit][7] >= 2) {
                    if (units[0][17] == 1) {
                        if (units[0][15] < 7) {
                            chasing = true;
                            units[0][4] = (byte) (units[0][4] + 12);
                            units[0][15] = (byte) (units[0][15] + 1);
                            occupancy[units[0][2]][units[0][1]] = 0;
                            alternateGrid[units[0][2]][units[0][1]] = 0;
                            adjustDestination((byte) 0, x, y, units[0][3], units[0][4], false);
                        } else {
                            units[0][15] = units[0][17] = 0;
                        }
                    }
                }
                // This end test compares field 9 with field 8 minus 1, not with field 8 as the
                // other tests do. After the reset, row 0's hit flag and step count are cleared so
                // a later attack can hit again.
                if ((units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8] - 1)) {
                    resetUnitState(unit);
                    units[0][17] = 0;
                    units[0][15] = 0;
                }
                break;
            }
            case 13: {
                // The hit frame depends on which side the target is on: frame 6 when the target is
                // to the right or in the same column, frame 8 when it is to the left.
                if ((((units[unit][7] == 6) && (targetX - x >= 0)) || ((units[unit][7] == 8) && (targetX - x < 0))) && (units[unit][9] == units[unit][8])) {
                    if ((units[0][17] == 0)) {
                        // Turns the target's offset into a direction code from 1 to 13 for the
                        // knockback below. Offsets (0,-2) and (0,-1) share code 4. An offset
                        // within range that is not listed leaves field 17 at 0, but the 10 points
                        // of damage are still taken. Example: target at x+2, y-1 gives code 1.
                        if ((dx <= 2) && (dy <= 2)) {
                            if (targetX - x == 2 && targetY - y == -1) {
                                units[0][17] = 1;
                            } else if (targetX - x == 2 && targetY - y == -2) {
                                units[0][17] = 2;
                            } else if (targetX - x == 1 && targetY - y == -2) {
                                units[0][17] = 3;
                            } else if (targetX - x == 0 && targetY - y == -2) {
                                units[0][17] = 4;
                            } else if (targetX - x == 0 && targetY - y == -1) {
                                units[0][17] = 4;
                            } else if (targetX - x == -1 && targetY - y == -2) {
                                units[0][17] = 5;
                            } else if (targetX - x == -2 && targetY - y == -2) {
                                units[0][17] = 6;
                            } else if (targetX - x == -2 && targetY - y == -1) {
                                units[0][17] = 7;
                            } else if (targetX - x == 1 && targetY - y == -1) {
                                units[0][17] = 8;
                            } else if (targetX - x == -1 && targetY - y == -1) {
                                units[0][17] = 9;
                            } else if (targetX - x == 2 && targetY - y == 1) {
                                units[0][17] = 10;
                            } else if (targetX - x == 2 && targetY - y == 0) {
                                units[0][17] = 11;
                            } else if (targetX - x == -2 && targetY - y == 1) {
                                units[0][17] = 12;
                            } else if (targetX - x == -2 && targetY - y == 0) {
                                units[0][17] = 13;
                            }

                            units[0][20] = (byte) (units[0][20] - 10);
                            units[0][24] = 1;
                            units[0][25] = 0;
                            units[0][26] = 0;

                            if (units[0][20] <= 0) {
                                units[0][20] = 0;
                                units[0][13] = 6;
                            } else {
                                units[0][12] = 21;
                                units[0][13] = 21;
                            }
                        } else {
                            // The target is out of range when the hit frame comes, so any pending
                            // knockback is cancelled.
                            units[0][17] = 0;
                            units[0][15] = 0;
                        }
                    }
                }

                // After frame 6, each tick moves fields 3 and 4 of row 0 by the offset for its
                // direction code. Example: code 2 adds 12 to both. Codes 2 and 8 push the same
                // way, and so do codes 6 and 9.
                if (units[unit][7] > 6) {
                    if (units[0][15] < 7) {
                        chasing = true;
                        switch (units[0][17]) {
                            case 0: {
                                // offsets the step increment below, so the count stays the same
                                units[0][15] = (byte) (units[0][15] - 1);
                                break;
                            }
                            case 1: {
                                units[0][3] = (byte) (units[0][3] + 8);
                                units[0][4] = (byte) (units[0][4] + 16);
                                break;
                            }
                            case 2: {
                                units[0][3] = (byte) (units[0][3] + 12);
                                units[0][4] = (byte) (units[0][4] + 12);
                                break;
                            }
                            case 3: {
                                units[0][3] = (byte) (units[0][3] + 16);
                                units[0][4] = (byte) (units[0][4] + 8);
                                break;
                            }
                            case 4: {
                                units[0][3] = (byte) (units[0][3] + 16);
                                break;
                            }
                            case 5: {
                                units[0][3] = (byte) (units[0][3] + 16);
                                units[0][4] = (byte) (units[0][4] - 8);
                                break;
                            }
                            case 6: {
                                units[0][3] = (byte) (units[0][3] + 12);
                                units[0][4] = (byte) (units[0][4] - 12);
                                break;
                            }
                            case 7: {
                                units[0][3] = (byte) (units[0][3] + 8);
                                units[0][4] = (byte) (units[0][4] - 16);
                                break;
                            }
                            case 8: {
                                units[0][3] = (byte) (units[0][3] + 12);
                                units[0][4] = (byte) (units[0][4] + 12);
                                break;
                            }
                            case 9: {
                                units[0][3] = (byte) (units[0][3] + 12);
                                units[0][4] = (byte) (units[0][4] - 12);
                                break;
                            }
                            case 10: {
                                units[0][3] = (byte) (units[0][3] - 8);
                                units[0][4] = (byte) (units[0][4] + 16);
                                break;
                            }
                            case 11: {
                                units[0][4] = (byte) (units[0][4] + 12);
                                break;
                            }
                            case 12: {
                                units[0][3] = (byte) (units[0][3] - 8);
                                units[0][4] = (byte) (units[0][4] - 16);
                                break;
                            }
                            case 13: {
                                units[0][4] = (byte) (units[0][4] - 12);
                                break;
                            }
                        }
                        units[0][15] = (byte) (units[0][15] + 1);
                    } else {
                        // After 7 steps the direction code and step count are cleared, so later
                        // ticks take the code-0 path.
                        units[0][17] = units[0][15] = 0;
                    }

                    // Runs on every tick past frame 6, even after the steps are used up, so
                    // adjustDestination keeps being called with the final position.
                    occupancy[units[0][2]][units[0][1]] = 0;
                    alternateGrid[units[0][2]][units[0][1]] = 0;
                    adjustDestination((byte) 0, x, y, units[0][3], units[0][4], false);
                }

                if ((units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8] - 1)) {
                    resetUnitState(unit);
                    units[0][17] = 0;
                    units[0][15] = 0;
                }
                break;
            }
            case 14: {
                // Damage for the long attack lands only when its animation ends, and only if the
                // target is still in the same column, 3 or 4 rows away. The reset runs before the
                // damage is applied.
                if ((units[unit][7] >= frameData[units[unit][0]][units[unit][6]].length - 1) && (units[unit][9] == units[unit][8] - 1)) {
                    resetUnitState(unit);
                    if ((dx == 0) && (dy <= 4) && (dy > 2)) {
                        units[0][20] = (byte) (units[0][20] - 3);
                        units[0][24] = 1;
                        units[0][25] = 0;
                        units[0][26] = 0;

                        if (units[0][20] <= 0) {
                            units[0][20] = 0;
                            units[0][13] = 6;
                        } else {
                            units[0][12] = 21;
                            units[0][13] = 21;
                        }
                    }
                }
                break;
            }
        }

        // Except in states 11 and 7, the unit writes unit + 1 into its own cell and blankValue
        // into its left and right neighbours and the three cells in the row above. State 7 clears
        // those same six cells. The unit must not be on row 0, column 0 or the last column, or
        // these writes go outside the arrays.
        if ((units[unit][12] != 11) && (units[unit][12] != 7)) {
            occupancy[units[unit][2]][units[unit][1]] = (byte) (unit + 1);
            occupancy[units[unit][2] - 1][units[unit][1] - 1] = blankValue;
            occupancy[units[unit][2] - 1][units[unit][1]] = blankValue;
            occupancy[units[unit][2] - 1][units[unit][1] + 1] = blankValue;
            occupancy[units[unit][2]][units[unit][1] - 1] = blankValue;
            occupancy[units[unit][2]][units[unit][1] + 1] = blankValue;
        } else if (units[unit][12] == 7) {
            occupancy[units[unit][2]][units[unit][1]] = 0;
            occupancy[units[unit][2] - 1][units[unit][1] - 1] = 0;
            occupancy[units[unit][2] - 1][units[unit][1]] = 0;
            occupancy[units[unit][2] - 1][units[unit][1] + 1] = 0;
            occupancy[units[unit][2]][units[unit][1] - 1] = 0;
            occupancy[units[unit][2]][units[unit][1] + 1] = 0;
        }
    }

    /**
     * Does nothing when newState equals currentState. Otherwise the first switch loads music for
     * every state except 3, 4 and 5, and the second switch does the setup for the new state.
     */
    public final void onStateChange(int newState) {
        if (newState == currentState)
            return;

        switch (newState) {
            case 3:
            case 4:
            case 5:
                break;
            default:
                loadMusic();
                break;
        }

        switch (newState) {
            case -2:
            case 10:
            case 12:
            case 13:
                currentPick = 0;
                lastSelected = -1;
                break;
            // Resources are unloaded before allocateImages runs, so the images are reallocated
            // from scratch.
            case 0:
                bonusTimer = 3000L;
                unloadResources();
                allocateImages();
                break;
            // A failed image load is only printed, so slot 1 keeps whatever it held before.
            case 2:
                waveHeights = new int[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0
                };
                try {
                    images[1] = Image.createImage("/game_over.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // States 3, 4 and 5 each unload resources, load one logo into slot 0 and restart the
            // timer. They differ only in the image path.
            case 3:
                unloadResources();
                try {
                    images[0] = Image.createImage("/logo_newline.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                bonusTimer = 3000L;
                break;

            case 4:
                unloadResources();
                try {
                    images[0] = Image.createImage("/logo_mindmatics.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                bonusTimer = 3000L;
                break;

            case 5:
                unloadResources();
                try {
                    images[0] = Image.createImage("/logo_torretia.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                bonusTimer = 3000L;
                break;

            // If any of the four loads throws, the later loads and the head positions are skipped.
            // headX starts off the left edge by image 2's width plus 14. headY, despite its name,
            // comes from the screen width: it starts past the right edge by image 3's width plus
            // 14. Example: width 176 and image widths of 100 give headX -114 and headY 290.
            case 6:
                unloadResources();
                try {
                    images[1] = Image.createImage("/logo_soap.png");
                    images[2] = Image.createImage("/title_snakes.png");
                    images[3] = Image.createImage("/title_onaplane.png");
                    images[4] = Image.createImage("/logo_copyright.png");

                    System.out.println(previousState);
                    leftX = -(images[2].getWidth() + 14);
                    rightX = GameScreenView.screenWidth + (images[3].getWidth() + 14);
                    panelSlide = 0;

                } catch (IOException e) {
                    e.printStackTrace();
                }
                bonusTimer = 3000L;
                break;
            case 11:
                currentPick = 0;
                lastSelected = -1;
                waveHeights = new int[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0
                };
                break;
            // pendingCount is set to zero before loadAssets runs.
            case 14:
                unloadResources();
                bonusTimer = 3000L;
                super.pendingCount = 0;

                loadAssets();
                break;
            case 15:
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when record 1 was read. An empty store returns false and leaves both flags
     * as they were. Any exception resets both flags to true and returns false.
     */
    private boolean loadSettings() {
        boolean res = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("soap_settings", true /* createIfNecessary */);

            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return res;
            }

            // The buffer is sized from record 1 and the stream is built over the same array, so
            // the getRecord call after it fills the bytes that the stream will read.
            byte[] tempRecord = new byte[rs.getRecordSize(1)];
            ByteArrayInputStream byteIn = new ByteArrayInputStream(tempRecord);
            DataInputStream in = new DataInputStream(byteIn);

            rs.getRecord(1, tempRecord, 0);

            musicEnabled = true;
            // the first stored value belongs to musicEnabled2, which is always reset to true
            in.readBoolean();
            hintsEnabled = in.readBoolean();

            in.close();
            byteIn.close();
            rs.closeRecordStore();
            res = true;
        } catch (Exception e) {
            musicEnabled = true;
            hintsEnabled = true;
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    /**
     * Writes the two flags in the order loadSettings reads them back. Record 1 is replaced if the
     * store has any records, otherwise it is added as the first record. Returns false and prints
     * the error on any exception.
     */
    private boolean saveSettings() {
        boolean res = false;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        byte[] settingsParam = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("soap_settings", true /* createIfNecessary */);

            out.writeBoolean(musicEnabled);
            out.writeBoolean(hintsEnabled);

            out.flush();
            settingsParam = byteOut.toByteArray();

            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, settingsParam, 0, settingsParam.length);
            } else {
                rs.addRecord(settingsParam, 0, settingsParam.length);
            }

            byteOut.reset();
            out.close();
            byteOut.close();
            rs.closeRecordStore();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write still closes the store opened above.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception closeFailed) {
            }
            res = false;
        }

        return res;
    }

    /*
     * Keeps a grid game's shared state in static arrays and updates it: units move over a 23-row by
     * 16-column grid whose cells are 32 offset steps wide, occupy cells, and hit each other. Every
     * unit is a byte record in units, and its cell is also written into occupancy and alternateGrid as
     * index plus one, so both movement and targeting find neighbours by reading the grids. moveUnit
     * steps a unit's offsets toward a target, then adjustDestination clamps them against neighbours
     * and carries the unit between cells. engageTarget reads the same grids to choose whom a unit
     * hits, then applies damage and state codes, while markSatisfiedRequirements separately compares
     * stageFlags with conditions to mark script statuses.
     */
    /**
     * Every field is static, so all instances and helpers share one set of grid and unit data.
     */
    /**
     * Writes only slots 1 and 2 of the cell entry and leaves slot 0 alone; ints are narrowed to
     * bytes, so values outside −128 to 127 wrap.
     */
    private static void setCellCoords(int column, int row, int x, int y)
    {
        cellCoords[row][column][1] = (byte)x;
        cellCoords[row][column][2] = (byte)y;
    }

    /**
     * Marks requirement i as done (header 2) when every compared key/value pair of conditions[i]
     * matches stageFlags, and sets changed. Only entries with hasConditions set, header 1 and no
     * trigger cells are tested.
     */
    private static void markSatisfiedRequirements()
    {
        for (int i = 0; i < hasConditions.length; i++)
            if ((hasConditions[i]) && (scriptStatus[i] == 1) && (!hasTriggers[i]))
            {
                int j = 0;
                int k = 0;
                // Stops before the final two bytes: for a length of 6 the pairs at 0 and 2 are compared
                // and the pair at 4 is not. With length 2 or less nothing is compared, k and j stay 0 and
                // the entry is marked at once.
                for (int m = 0; m < conditions[i].length - 2; m += 2)
                {
                    k++;
                    if (stageFlags[conditions[i][m]] == conditions[i][(m + 1)])
                        j++;
                }
                if (k == j)
                {
                    scriptStatus[i] = 2;
                    changed = true;
                }
            }
    }

    /**
     * Sets slots 22 and 13 to defaults, picks slot 21 by type, then copies slot 13 into 12 so both
     * state slots hold the same code; type 4 and unlisted types keep their slot 21.
     */
    private static void resetUnitState(byte unit)
    {
        units[unit][22] = 5;
        units[unit][13] = 0;
        switch (units[unit][0])
        {
        case 0:
            units[unit][21] = 1;
            units[unit][22] = 5;
            break;
        case 1:
            units[unit][21] = 1;
            units[unit][22] = 5;
            break;
        case 2:
            units[unit][21] = 5;
            break;
        case 3:
            units[unit][21] = 5;
            break;
        case 5:
            units[unit][21] = 5;
            break;
        // Type 6 has no break and falls into the empty case 4, ending with slot 21 at 10 and state 19.
        case 6:
            units[unit][21] = 10;
            units[unit][13] = 19;
        case 4:
        }
        units[unit][12] = units[unit][13];
    }

    /**
     * Moves a unit one step of units[unit][14] on each axis toward the target cell and offset, lets
     * adjustDestination clamp the result and carry the unit into another cell, then calls
     * faceTowards.
     */
    private void moveUnit(byte targetOffsetY, byte row, byte targetRow, byte offsetY, int unit, byte column, byte offsetX, byte targetColumn, byte targetOffsetX)
    {
        // Horizontal step: move across cells, or settle on the target offset inside the same column
        if (targetColumn - column > 0)
            units[unit][3] = (byte)(units[unit][3] + units[unit][14]);
        else if (targetColumn - column < 0)
            units[unit][3] = (byte)(units[unit][3] - units[unit][14]);
        else if (targetOffsetX > offsetX)
        {
            // Already in the target column: step toward the target offset without passing it, e.g.
            // offset 10, step 4 and target 12 give 14, which is clamped back to 12.
            units[unit][3] += units[unit][14];
            if (targetOffsetX < units[unit][3])
                units[unit][3] = targetOffsetX;
        }
        else if (targetOffsetX < offsetX)
        {
            units[unit][3] -= units[unit][14];
            if (targetOffsetX > units[unit][3])
                units[unit][3] = targetOffsetX;
        }

        // Vertical step
        if (targetRow - row > 0)
            units[unit][4] = (byte)(units[unit][4] + units[unit][14]);
        else if (targetRow - row < 0)
            units[unit][4] = (byte)(units[unit][4] - units[unit][14]);
        else if (targetOffsetY > offsetY)
        {
            units[unit][4] += units[unit][14];
            if (targetOffsetY < units[unit][4])
                units[unit][4] = targetOffsetY;
        }
        else if (targetOffsetY < units[unit][4])
        {
            units[unit][4] -= units[unit][14];
            if (targetOffsetY > units[unit][4])
                units[unit][4] = targetOffsetY;
        }

        // Offsets may now lie outside 0 to 31; adjustDestination turns that into a cell change or a
        // clamp and writes the column, row and offsets back into the record.
        adjustDestination((byte)unit, column, row, units[unit][3], units[unit][4], true);
        faceTowards(unit, column, row, targetColumn, targetRow);
    }

    /**
     * Finishes a move: optionally stops the unit from passing the offset of the unit in the cell
     * ahead, then carries offsets outside 0 to 31 into a neighbour cell when terrain and occupancy
     * allow, and writes the final cell and offsets into units and both grids.
     */
    private static void adjustDestination(byte unit, byte column, byte row, byte offsetX, byte offsetY, boolean checkNeighbours)
    {
        if (checkNeighbours)
        {
            // For unit 0 the cell ahead is chosen by slot 5 and only occupancy is read; cells holding 2
            // (unit 1) or the marker are skipped, so their offsets never limit unit 0. The grid value
            // minus one is the neighbour's index in units.
            if (unit == 0)
            {
                switch (units[unit][5])
                {
                case 0:
                    if ((row - 1 > 0) && (occupancy[(row - 1)][column] != replacementUnit) && (occupancy[(row - 1)][column] != 2) && (occupancy[(row - 1)][column] > 0)
                            && (offsetY < units[(occupancy[(row - 1)][column] - 1)][4]))
                        offsetY = units[(occupancy[(row - 1)][column] - 1)][4];
                    break;
                case 1:
                    if ((row + 1 < 23) && (occupancy[(row + 1)][column] != replacementUnit) && (occupancy[(row + 1)][column] != 2) && (occupancy[(row + 1)][column] > 0)
                            && (offsetY > units[(occupancy[(row + 1)][column] - 1)][4]))
                        offsetY = units[(occupancy[(row + 1)][column] - 1)][4];
                    break;
                case 2:
                    if ((column - 1 > 0) && (occupancy[row][(column - 1)] > 0) && (occupancy[row][(column - 1)] != replacementUnit) && (occupancy[row][(column - 1)] != 2)
                            && (offsetX < units[(occupancy[row][(column - 1)] - 1)][3]))
                        offsetX = units[(occupancy[row][(column - 1)] - 1)][3];
                    break;
                case 3:
                    if ((column + 1 < 16) && (occupancy[row][(column + 1)] > 0) && (occupancy[row][(column + 1)] != replacementUnit) && (occupancy[row][(column + 1)] != 2)
                            && (offsetX > units[(occupancy[row][(column + 1)] - 1)][3]))
                        offsetX = units[(occupancy[row][(column + 1)] - 1)][3];
                    break;
                default:
                    break;
                }
            }
            else if (units[unit][0] != 1)
            {
                // Other units, unless type 1, check both grids and do not skip value 2; type 1 units other
                // than unit 0 skip neighbour clamping entirely.
                switch (units[unit][5])
                {
                case 0:
                    if (row - 1 > 0)
                    {
                        if ((occupancy[(row - 1)][column] != replacementUnit) && (occupancy[(row - 1)][column] > 0) && (offsetY < units[(occupancy[(row - 1)][column] - 1)][4]))
                            offsetY = units[(occupancy[(row - 1)][column] - 1)][4];
                        if ((alternateGrid[(row - 1)][column] != replacementUnit) && (alternateGrid[(row - 1)][column] > 0) && (offsetY < units[(alternateGrid[(row - 1)][column] - 1)][4]))
                            offsetY = units[(alternateGrid[(row - 1)][column] - 1)][4];
                    }
                    break;
                case 1:
                    if (row + 1 < 23)
                    {
                        if ((occupancy[(row + 1)][column] != replacementUnit) && (occupancy[(row + 1)][column] > 0) && (offsetY > units[(occupancy[(row + 1)][column] - 1)][4]))
                            offsetY = units[(occupancy[(row + 1)][column] - 1)][4];
                        if ((alternateGrid[(row + 1)][column] != replacementUnit) && (alternateGrid[(row + 1)][column] > 0) && (offsetY > units[(alternateGrid[(row + 1)][column] - 1)][4]))
                            offsetY = units[(alternateGrid[(row + 1)][column] - 1)][4];
                    }
                    break;
                case 2:
                    if (column - 1 > 0)
                    {
                        if ((occupancy[row][(column - 1)] > 0) && (occupancy[row][(column - 1)] != replacementUnit) && (offsetX < units[(occupancy[row][(column - 1)] - 1)][3]))
                            offsetX = units[(occupancy[row][(column - 1)] - 1)][3];
                        if ((alternateGrid[row][(column - 1)] > 0) && (alternateGrid[row][(column - 1)] != replacementUnit) && (offsetX < units[(alternateGrid[row][(column - 1)] - 1)][3]))
                            offsetX = units[(alternateGrid[row][(column - 1)] - 1)][3];
                    }
                    break;
                case 3:
                    if (column + 1 < 16)
                    {
                        if ((occupancy[row][(column + 1)] > 0) && (occupancy[row][(column + 1)] != replacementUnit) && (offsetX > units[(occupancy[row][(column + 1)] - 1)][3]))
                            offsetX = units[(occupancy[row][(column + 1)] - 1)][3];
                        if ((alternateGrid[row][(column + 1)] > 0) && (alternateGrid[row][(column + 1)] != replacementUnit) && (offsetX > units[(alternateGrid[row][(column + 1)] - 1)][3]))
                            offsetX = units[(alternateGrid[row][(column + 1)] - 1)][3];
                    }
                    break;
                default:
                    break;
                }
            }
        }

        // Horizontal offset left the cell: step into the neighbouring column if it is free
        if (offsetX < 0)
        {
            // Leaving through the low side puts the unit at the far edge (31) of the new cell; if the
            // move is refused the offset is reset to 0 instead.
            offsetX = defaultSpeed;
            if (column > 0)
            {
                if ((terrainCost[row][(column - 1)] < blockThreshold) && (occupancy[row][(column - 1)] == 0))
                {
                    // The old cell is cleared in both grids before moving; the new cell is written once at
                    // the end.
                    occupancy[row][column] = 0;
                    alternateGrid[row][column] = 0;
                    column = (byte)(column - 1);
                }
                else if ((unit != 0) || (occupancy[row][(column - 1)] != 2) || (units[1][0] != 1))
                {
                    offsetX = 0;
                }
                else
                {
                    // Unit 0 may also step into a cell holding 2, which is unit 1, when unit 1 is type 1,
                    // even though the terrain or occupancy check failed.
                    occupancy[row][column] = 0;
                    alternateGrid[row][column] = 0;
                    column = (byte)(column - 1);
                }
            }
            else if (column == 0)
            {
                offsetX = 0;
            }
            else
            {
                occupancy[row][column] = 0;
                alternateGrid[row][column] = 0;
                column = (byte)(column - 1);
            }
        }
        else if (offsetX >= 32)
        {
            // Crossing the high side starts the next cell at 0 and drops any excess: offset 33 at column
            // 4 becomes 0 at column 5 if that cell can be entered, else 31 at column 4.
            offsetX = 0;
            boolean blocked;
            // Column 15 is the last column, so a crossing there is always refused.
            if (column < 15)
                blocked = ((terrainCost[row][(column + 1)] >= blockThreshold) || (occupancy[row][(column + 1)] != 0))
                        && ((unit != 0) || (occupancy[row][(column + 1)] != 2) || (units[1][0] != 1));
            else
                blocked = (column == 15);
            if (blocked)
            {
                offsetX = defaultSpeed;
            }
            else
            {
                occupancy[row][column] = 0;
                alternateGrid[row][column] = 0;
                column = (byte)(column + 1);
            }
        }

        // Vertical offset left the cell: step into the neighbouring row if it is free
        if (offsetY < 0)
        {
            offsetY = defaultSpeed;
            if (row > 0)
            {
                if ((terrainCost[(row - 1)][column] < blockThreshold) && (occupancy[(row - 1)][column] == 0))
                {
                    occupancy[row][column] = 0;
                    alternateGrid[row][column] = 0;
                    row = (byte)(row - 1);
                }
                else if ((unit != 0) || (occupancy[(row - 1)][column] != 2) || (units[1][0] != 1))
                {
                    offsetY = 0;
                }
                else
                {
                    occupancy[row][column] = 0;
                    alternateGrid[row][column] = 0;
                    row = (byte)(row - 1);
                }
            }
            else if (row == 0)
            {
                offsetY = 0;
            }
            else
            {
                occupancy[row][column] = 0;
                alternateGrid[row][column] = 0;
                row = (byte)(row - 1);
            }
        }
        else if (offsetY >= 32)
        {
            offsetY = 0;
            boolean blocked;
            // Row 22 is the last row, so a crossing there is always refused; otherwise the same terrain,
            // occupancy and unit 1 rule as for columns applies.
            if (row < 22)
                blocked = ((terrainCost[(row + 1)][column] >= blockThreshold) || (occupancy[(row + 1)][column] != 0))
                        && ((unit != 0) || (occupancy[(row + 1)][column] != 2) || (units[1][0] != 1));
            else
                blocked = (row == 22);
            if (blocked)
            {
                offsetY = defaultSpeed;
            }
            else
            {
                occupancy[row][column] = 0;
                alternateGrid[row][column] = 0;
                row = (byte)(row + 1);
            }
        }

        // Keep the cell inside the 23 x 16 grid
        if (row < 0)
            row = 0;
        else if (row >= 23)
            row = 22;
        if (column < 0)
            column = 0;
        else if (column >= 16)
            column = 15;

        // The unit's cell is rewritten even when it did not move, so both grids always hold index plus
        // one at its current cell.
        occupancy[row][column] = ((byte)(unit + 1));
        alternateGrid[row][column] = ((byte)(unit + 1));
        units[unit][1] = column;
        units[unit][2] = row;
        units[unit][3] = offsetX;
        units[unit][4] = offsetY;
    }

    /**
     * Chooses whom the attacker hits from the cells in the direction of slot 5, adjusts damage when
     * unit 0 attacks, then subtracts it from the target's slot 20 and sets state codes. Every early
     * return means no hit at all.
     */
    private void engageTarget(byte unit, byte damage)
    {
        int i = 0;
        byte dealt = (byte)(0 + damage);
        byte column = units[unit][1];
        byte row = units[unit][2];
        int target = -1;
        switch (units[unit][5])
        {
        case 0:
            // Types other than 0 and 1 test unit 0's recorded column and row first, so they hit it even
            // when the grid cell does not show it, and only then read the grid.
            if ((units[unit][0] != 0) && (units[unit][0] != 1))
            {
                if (row - 1 >= 0)
                {
                    if ((row - 1 == units[0][2]) && (column == units[0][1]))
                    {
                        target = 0;
                        break;
                    }
                    if (occupancy[(row - 1)][column] > 0)
                        target = occupancy[(row - 1)][column] - 1;
                }
                break;
            }
            if (row - 1 >= 0)
            {
                // For types 0 and 1 an empty cell ahead defers to findAdjacentTarget; a type 6 neighbour
                // cancels the hit and a type 1 neighbour also defers.
                if (occupancy[(row - 1)][column] <= 0)
                {
                    target = findAdjacentTarget(column, row);
                    break;
                }
                // The marker minus one is no valid units index, so the type checks are skipped for it and
                // the marker is resolved after the switch.
                if ((target = occupancy[(row - 1)][column] - 1) != replacementUnit - 1)
                {
                    if (units[target][0] == 6)
                        return;
                    if (units[target][0] == 1)
                        target = findAdjacentTarget(column, row);
                }
            }
            break;
        case 1:
            if ((units[unit][0] != 0) && (units[unit][0] != 1))
            {
                if (row + 1 < 23)
                {
                    if ((row + 1 == units[0][2]) && (column == units[0][1]))
                    {
                        target = 0;
                        break;
                    }
                    if (occupancy[(row + 1)][column] > 0)
                        target = occupancy[(row + 1)][column] - 1;
                }
                break;
            }
            if (row + 1 < 23)
            {
                if (occupancy[(row + 1)][column] <= 0)
                {
                    target = findAdjacentTarget(column, row);
                    break;
                }
                if ((target = occupancy[(row + 1)][column] - 1) != replacementUnit - 1)
                {
                    if (units[target][0] == 6)
                        return;
                    if (units[target][0] == 1)
                        target = findAdjacentTarget(column, row);
                }
            }
            break;
        case 2:
            if ((units[unit][0] != 0) && (units[unit][0] != 1))
            {
                // Type 6 reaches two cells sideways: the adjacent cell first, then the one beyond when the
                // adjacent cell is empty.
                if (units[unit][0] == 6)
                {
                    if (column - 1 >= 0)
                    {
                        if (occupancy[row][(column - 1)] > 0)
                        {
                            target = occupancy[row][(column - 1)] - 1;
                            break;
                        }
                        if ((column - 2 >= 0) && (occupancy[row][(column - 2)] > 0))
                            target = occupancy[row][(column - 2)] - 1;
                    }
                    break;
                }
                if (column - 1 >= 0)
                {
                    if ((row == units[0][2]) && (column - 1 == units[0][1]))
                    {
                        target = 0;
                        break;
                    }
                    if (occupancy[row][(column - 1)] > 0)
                        target = occupancy[row][(column - 1)] - 1;
                }
                break;
            }
            if (column - 1 >= 0)
            {
                if (occupancy[row][(column - 1)] > 0)
                {
                    // Types 0 and 1 facing sideways: an adjacent type 6 cancels the hit and other adjacent
                    // units are hit; two cells away, only a type 6 unit is hit.
                    if (((target = occupancy[row][(column - 1)] - 1) != replacementUnit - 1) && (units[target][0] == 6))
                        return;
                }
                else if ((column - 2 >= 0) && (occupancy[row][(column - 2)] > 0) && (occupancy[row][(column - 2)] != replacementUnit))
                {
                    target = occupancy[row][(column - 2)] - 1;
                    if (units[target][0] != 6)
                        return;
                }
            }
            break;
        case 3:
            if ((units[unit][0] != 0) && (units[unit][0] != 1))
            {
                if (units[unit][0] == 6)
                {
                    if (column + 1 < 16)
                    {
                        if (occupancy[row][(column + 1)] > 0)
                        {
                            target = occupancy[row][(column + 1)] - 1;
                            break;
                        }
                        if ((column + 2 < 16) && (occupancy[row][(column + 2)] > 0))
                            target = occupancy[row][(column + 2)] - 1;
                    }
                    break;
                }
                if (column + 1 < 16)
                {
                    if ((row == units[0][2]) && (column + 1 == units[0][1]))
                    {
                        target = 0;
                        break;
                    }
                    if (occupancy[row][(column + 1)] > 0)
                        target = occupancy[row][(column + 1)] - 1;
                }
                break;
            }
            if (column + 1 < 16)
            {
                if (occupancy[row][(column + 1)] > 0)
                {
                    if (((target = occupancy[row][(column + 1)] - 1) != replacementUnit - 1) && (units[target][0] == 6))
                        return;
                }
                else if ((column + 2 < 16) && (occupancy[row][(column + 2)] > 0) && (occupancy[row][(column + 2)] != replacementUnit))
                {
                    target = occupancy[row][(column + 2)] - 1;
                    if (units[target][0] != 6)
                        return;
                }
            }
            break;
        default:
            break;
        }

        // A cell marked with the special value stands for unit 2
        if (target == replacementUnit - 1)
        {
            // The marker resolves to unit 2, which is hit only when it is type 5 and the attacker's row
            // is exactly one greater than unit 2's row.
            target = 2;
            if (units[2][0] != 5)
                return;
            if (row - units[2][2] != 1)
                return;
        }

        // When set, stops the surviving target from being switched to state 21 below.
        int absorbed = 0;
        // Damage rules for unit 0 depend on the target's type and on both units' state codes in slot
        // 12; other attackers always deal full damage.
        if ((unit == 0) && (target != -1) && (target > -1))
        {
            if (units[target][0] == 4)
            {
                if (units[unit][12] == 5)
                    return;
            }
            else if (units[target][0] == 6)
            {
                if (units[unit][12] == 4)
                    return;
                if ((units[target][12] != 15) && (units[target][12] != 16) && (units[target][12] != 17) && (units[target][12] != 18))
                    return;
                absorbed = 1;
            }
            else if (units[target][0] == 1)
            {
                return;
            }
            else if (units[target][0] == 2)
            {
                // A type 2 target takes full damage only when the attacker is in state 4, the target in
                // state 4 or 5 and its slot 7 is at least 5; otherwise damage is halved, e.g. 7 becomes 3.
                if (units[unit][12] == 4)
                {
                    if ((units[target][12] != 4) && (units[target][12] != 5))
                        dealt = (byte)(dealt >> 1);
                    else if (units[target][7] < 5)
                        dealt = (byte)(dealt >> 1);
                }
                else
                {
                    dealt = (byte)(dealt >> 1);
                }
                absorbed = 1;
            }
            else if (units[target][0] == 3)
            {
                // Against type 3, attacker state 4 on a target in state 4 moves it to state 20 with full
                // damage; a target already in 20 takes half from attacker state 4 and full from state 5,
                // and other attacker states deal full damage.
                if (units[unit][12] == 4)
                {
                    if (units[target][12] == 4)
                    {
                        units[target][12] = 20;
                        units[target][13] = 20;
                        absorbed = 1;
                    }
                    else
                    {
                        dealt = (byte)(dealt >> 1);
                        if (units[target][12] == 20)
                            absorbed = 1;
                    }
                }
                else if (units[unit][12] == 5)
                {
                    if (units[target][12] == 4)
                    {
                        dealt = (byte)(dealt >> 1);
                        absorbed = 1;
                    }
                    else if (units[target][12] != 20)
                    {
                        dealt = (byte)(dealt >> 1);
                    }
                    if (units[target][12] == 20)
                        absorbed = 1;
                }
            }
        }

        if (target > -1)
        {
            // A type 4 target with slot 17 set passes the hit to the unit whose index is in its slot 15;
            // that unit takes damage unless in state 7 or 10, then goes to state 10 at zero or 9
            // otherwise.
            if ((units[target][0] == 4) && (units[target][17] == 1))
            {
                // The hit goes to the linked unit instead
                target = units[target][15];
                if ((units[target][12] == 7) || (units[target][12] == 10))
                    return;
                units[target][20] -= dealt;
                if (units[target][20] <= 0)
                {
                    units[target][20] = 0;
                    units[target][13] = 10;
                }
                else
                {
                    units[target][13] = 9;
                }
            }
            else
            {
                // Slot 20 is a byte, so the subtraction narrows; e.g. 5 minus 10 gives −5, which is
                // clamped to 0 below.
                units[target][20] -= dealt;
                if (units[target][20] <= 0)
                {
                    units[target][20] = 0;
                    // Targets already in state 7, 6 or 11 are left as they are and also skip the slot resets
                    // at the end.
                    if ((units[target][12] == 7) || (units[target][12] == 6) || (units[target][12] == 11))
                        return;
                    units[target][13] = 6;
                }
                else if ((absorbed == 0) && (units[target][0] != 5))
                {
                    // A surviving target that did not absorb the hit, and is not type 5, enters state 21 in
                    // both slots 12 and 13.
                    units[target][12] = 21;
                    units[target][13] = 21;
                }
            }
            // Every hit that gets this far sets slot 24 and zeroes 25 and 26 on the unit that took the
            // damage, a redirected one included.
            units[target][24] = 1;
            units[target][25] = 0;
            units[target][26] = 0;
        }
    }

    /*
     * Holds the model for a grid game: static shared grids, one byte record per unit, and the rules
     * that steer units, react to where the first unit stands and switch levels. The steering helpers
     * (faceTowards, updateTarget and findSafeMove) read and write the unit records in units, and
     * check terrainCost and occupancy to decide whether a neighbouring cell is open. updateHints and
     * checkStageTransition compare units[0] with units[1] and the level tables. From that they promote
     * level entries, open one-time hint lines, or load the next or previous level. clearLevel drops
     * all level data. loadMusic must build the MIDI players once before playTrack or stopMusic can use
     * them.
     */
    /**
     * Almost all state is static, so every instance shares the same grids and unit records, and these
     * stay set until clearLevel replaces them with null.
     */
    /**
     * Turns the unit toward (toX, toY) along the axis with the larger distance. Ties pick the
     * vertical axis, and equal positions leave [5] unchanged. Example: from (3,3) to (7,5), dx 4
     * beats dy 2, so [5] becomes 3. Units with [0] <= 0, or with [12] outside 1 to 5, are left as
     * they are.
     */
    private static void faceTowards(int unitIndex, byte fromX, byte fromY, byte toX, byte toY) {
        if (units[unitIndex][0] <= 0) {
            return;
        }
        if (units[unitIndex][12] != 1 && units[unitIndex][12] != 2 && units[unitIndex][12] != 4 && units[unitIndex][12] != 5 && units[unitIndex][12] != 3) {
            return;
        }
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            if (toX > fromX) units[unitIndex][5] = 3;
            else if (toX < fromX) units[unitIndex][5] = 2;
        } else {
            if (toY > fromY) units[unitIndex][5] = 1;
            else if (toY < fromY) units[unitIndex][5] = 0;
        }
    }

    /**
     * Patrol step. States 1 and 2 move back and forth between columns 4 and 11 through [15];
     * states 3 and 4 move between rows 4 and 18 through [16]. Reaching the goal with [3] at 16 or
     * more flips the state, and a blocked or occupied next cell flips it early.
     */
    private static void updateTarget(byte unitIndex) {
        if (units[unitIndex][15] == units[unitIndex][1] && units[unitIndex][16] == units[unitIndex][2]
                && units[unitIndex][3] >= 16 && units[unitIndex][3] >= 16) {
            // State 1 becomes 2 with goal column 11, and state 2 becomes 1 with column 4. Likewise
            // state 3 becomes 4 with row 4, and state 4 becomes 3 with row 18.
            if (units[unitIndex][17] == 1) {
                units[unitIndex][17] = 2;
                units[unitIndex][15] = 11;
            } else if (units[unitIndex][17] == 2) {
                units[unitIndex][17] = 1;
                units[unitIndex][15] = 4;
            } else if (units[unitIndex][17] == 3) {
                units[unitIndex][17] = 4;
                units[unitIndex][16] = 4;
            } else if (units[unitIndex][17] == 4) {
                units[unitIndex][17] = 3;
                units[unitIndex][16] = 18;
            }
            return;
        }

        // When the goal is in the same column, only vertical moves are checked and the method
        // returns either way, so the row test below runs only when the columns differ.
        if (units[unitIndex][15] == units[unitIndex][1]) {
            switch (units[unitIndex][5]) {
            case 0:
                // Moving up toward row 4 (state 4) into a solid or occupied cell turns the unit
                // back toward row 18; moving down in state 3 does the reverse.
                if ((terrainCost[units[unitIndex][2] - 1][units[unitIndex][1]] >= blockThreshold
                        || occupancy[units[unitIndex][2] - 1][units[unitIndex][1]] > 0)
                        && units[unitIndex][17] == 4) {
                    units[unitIndex][17] = 3;
                    units[unitIndex][16] = 18;
                }
                return;
            case 1:
                if ((terrainCost[units[unitIndex][2] + 1][units[unitIndex][1]] >= blockThreshold
                        || occupancy[units[unitIndex][2] + 1][units[unitIndex][1]] > 0)
                        && units[unitIndex][17] == 3) {
                    units[unitIndex][17] = 4;
                    units[unitIndex][16] = 4;
                }
                return;
            }
            return;
        }

        // The same rule applies along a row: moving left in state 1 into a blocked cell switches
        // to state 2 and column 11, and moving right in state 2 switches back.
        if (units[unitIndex][16] == units[unitIndex][2]) {
            switch (units[unitIndex][5]) {
            case 2:
                if ((terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] >= blockThreshold
                        || occupancy[units[unitIndex][2]][units[unitIndex][1] - 1] > 0)
                        && units[unitIndex][17] == 1) {
                    units[unitIndex][17] = 2;
                    units[unitIndex][15] = 11;
                }
                return;
            case 3:
                if ((terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] >= blockThreshold
                        || occupancy[units[unitIndex][2]][units[unitIndex][1] + 1] > 0)
                        && units[unitIndex][17] == 2) {
                    units[unitIndex][17] = 1;
                    units[unitIndex][15] = 4;
                }
                return;
            }
        }
    }

    /**
     * Looks for a detour only when the target lies straight ahead, more than one cell away, and
     * the very next cell is solid in terrainCost; occupancy is not consulted. On success it writes
     * the detour cell into [18]/[19] and returns true. Otherwise it returns false and leaves them
     * unchanged.
     */
    private static boolean findSafeMove(int unitIndex, byte targetX, byte targetY) {
        int direction = 0;

        // The dominant axis is chosen as in faceTowards. A unit already on the target keeps
        // direction 0, and the distance test in case 0 then fails, so the result is false.
        if (Math.abs(targetX - units[unitIndex][1]) > Math.abs(targetY - units[unitIndex][2])) {
            if (targetX > units[unitIndex][1]) direction = 3;
            else if (targetX < units[unitIndex][1]) direction = 2;
        } else {
            if (targetY > units[unitIndex][2]) direction = 1;
            else if (targetY < units[unitIndex][2]) direction = 0;
        }

        switch (direction) {
        // Going up, it tries the diagonal cell up-left, then up-right, then a two-column sidestep
        // two rows up on each side. Example: unit at (5,10), target (5,6), (5,9) solid; if (4,10)
        // and (4,9) are open, the detour becomes (4,9).
        case 0:
            if (targetX == units[unitIndex][1] && units[unitIndex][2] - targetY > 1
                    && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1]] >= blockThreshold) {
                if (terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] - 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 1);
                    return true;
                } else if (terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] + 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 1);
                    return true;
                } else if (units[unitIndex][1] - 2 >= 0
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] < blockThreshold
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] - 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] - 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 2][units[unitIndex][1] - 2] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 2);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 2);
                    return true;
                } else if (units[unitIndex][1] + 2 < 16
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] < blockThreshold
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] + 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] + 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 2][units[unitIndex][1] + 2] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 2);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 2);
                    return true;
                }
            }
            break;

        // Mirror of case 0 going down, with the sidestep cells taken one and two rows below.
        case 1:
            if (targetX == units[unitIndex][1] && targetY - units[unitIndex][2] > 1
                    && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1]] >= blockThreshold) {
                if (terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] - 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 1);
                    return true;
                } else if (terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] + 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 1);
                    return true;
                } else if (units[unitIndex][1] - 2 >= 0
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] < blockThreshold
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] - 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] - 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 2][units[unitIndex][1] - 2] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 2);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 2);
                    return true;
                } else if (units[unitIndex][1] + 2 < 16
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] < blockThreshold
                        && terrainCost[units[unitIndex][2]][units[unitIndex][1] + 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] + 2] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 2][units[unitIndex][1] + 2] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 2);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 2);
                    return true;
                }
            }
            break;

        // The horizontal cases try only a one-cell diagonal, first above and then below; there is
        // no two-cell sidestep.
        case 2:
            if (targetY == units[unitIndex][2] && units[unitIndex][1] - targetX > 1
                    && terrainCost[units[unitIndex][2]][units[unitIndex][1] - 1] >= blockThreshold) {
                if (terrainCost[units[unitIndex][2] - 1][units[unitIndex][1]] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] - 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 1);
                    return true;
                } else if (terrainCost[units[unitIndex][2] + 1][units[unitIndex][1]] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] - 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] - 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 1);
                    return true;
                }
            }
            break;

        case 3:
            if (targetY == units[unitIndex][2] && targetX - units[unitIndex][1] > 1
                    && terrainCost[units[unitIndex][2]][units[unitIndex][1] + 1] >= blockThreshold) {
                if (terrainCost[units[unitIndex][2] - 1][units[unitIndex][1]] < blockThreshold
                        && terrainCost[units[unitIndex][2] - 1][units[unitIndex][1] + 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] - 1);
                    return true;
                } else if (terrainCost[units[unitIndex][2] + 1][units[unitIndex][1]] < blockThreshold
                        && terrainCost[units[unitIndex][2] + 1][units[unitIndex][1] + 1] < blockThreshold) {
                    units[unitIndex][18] = (byte) (units[unitIndex][1] + 1);
                    units[unitIndex][19] = (byte) (units[unitIndex][2] + 1);
                    return true;
                }
            }
            break;
        }

        return false;
    }

    /**
     * Returns true when any of the four neighbours in occupancy holds a unit whose [0] is neither
     * 0 nor 6; empty cells and blankValue cells never count. It checks left, right, up and down,
     * and stops at the first hit.
     */
    private static boolean hasAdjacentUnit(byte gridX, byte gridY) {
        if (gridX - 1 >= 0 && occupancy[gridY][gridX - 1] > 0 && occupancy[gridY][gridX - 1] != blankValue
                && units[occupancy[gridY][gridX - 1] - 1][0] != 0 && units[occupancy[gridY][gridX - 1] - 1][0] != 6) {
            return true;
        }
        if (gridX + 1 < 16 && occupancy[gridY][gridX + 1] > 0 && occupancy[gridY][gridX + 1] != blankValue
                && units[occupancy[gridY][gridX + 1] - 1][0] != 0 && units[occupancy[gridY][gridX + 1] - 1][0] != 6) {
            return true;
        }
        if (gridY - 1 >= 0 && occupancy[gridY - 1][gridX] > 0 && occupancy[gridY - 1][gridX] != blankValue
                && units[occupancy[gridY - 1][gridX] - 1][0] != 0 && units[occupancy[gridY - 1][gridX] - 1][0] != 6) {
            return true;
        }
        if (gridY + 1 < 23 && occupancy[gridY + 1][gridX] > 0 && occupancy[gridY + 1][gridX] != blankValue
                && units[occupancy[gridY + 1][gridX] - 1][0] != 0 && units[occupancy[gridY + 1][gridX] - 1][0] != 6) {
            return true;
        }
        return false;
    } 

    /**
     * Scans the same row one cell left, one right, two left and two right, and returns the first
     * hit. A hit is blankValue - 1 for a blankValue cell at distance one, or the unit index when
     * that unit's [0] is 6. Any other unit does not stop the scan, and -1 means nothing matched.
     */
    private static int findAdjacentTarget(byte gridX, byte gridY) {
        int unitId = 0;
        if (gridX - 1 >= 0 && occupancy[gridY][gridX - 1] > 0) {
            // Occupancy stores the index plus one, so a stored 3 means units[2].
            unitId = occupancy[gridY][gridX - 1] - 1;
            if (unitId == blankValue - 1) {
                return unitId;
            }
            if (units[unitId][0] == 6) {
                return unitId;
            }
        }

        if (gridX + 1 < 16 && occupancy[gridY][gridX + 1] > 0) {
            unitId = occupancy[gridY][gridX + 1] - 1;
            if (unitId == blankValue - 1) {
                return unitId;
            }
            if (units[unitId][0] == 6) {
                return unitId;
            }
        }

        if (gridX - 2 >= 0 && occupancy[gridY][gridX - 2] > 0 && occupancy[gridY][gridX - 2] != blankValue) {
            unitId = occupancy[gridY][gridX - 2] - 1;
            if (unitId == blankValue - 1) {
                return unitId;
            }
            if (units[unitId][0] == 6) {
                return unitId;
            }
        }

        if (gridX + 2 < 16 && occupancy[gridY][gridX + 2] > 0 && occupancy[gridY][gridX + 2] != blankValue) {
            unitId = occupancy[gridY][gridX + 2] - 1;
            if (unitId == blankValue - 1) {
                return unitId;
            }
            if (units[unitId][0] == 6) {
                return unitId;
            }
        }

        return -1;
    } 

    private void updateHints() {
        // Check item collection progress
        for (int i = 0; i < hasTriggers.length; i++) {
            // Only scripts with trigger cells that are still at state 1 are examined.
            if (hasTriggers[i] && scriptStatus[i] == 1) {
                for (int j = 0; j < triggerCells[i].length; j += 2) {
                    // Rows are compared in offset coordinates, read unsigned: on level 0, local
                    // row 4 is matched as 119 and row 13 as 128.
                    if (units[0][1] == triggerCells[i][j] && units[0][2] + rowOffsets[levelIndex] == (triggerCells[i][j + 1] & 0xFF)) {
                        if (hasConditions[i]) {
                            // Check if color matches expected
                            for (int k = 0; k < conditions[i].length - 2; k += 2) {
                                // A single matching (slot, value) pair is enough to promote the
                                // entry.
                                if (stageFlags[conditions[i][k]] == conditions[i][k + 1]) {
                                    scriptStatus[i] = 2;
                                    changed = true;
                                }
                            }
                        } else {
                            scriptStatus[i] = 2;
                            changed = true;
                        }
                        // Stops at the first coordinate pair that matches units[0]; the remaining
                        // pairs of that row are not checked.
                        break;
                    }
                }
            }
        }

        // Each hint fires only once: its dialogShown flag is set together with currentHint and
        // dialogOpen, and nothing here clears the flag.
        if (hintsEnabled && !dialogOpen) {
            if (phase == 1) {
                // On level 0, hint 0 opens on the first eligible call; the others wait for
                // units[0] to reach rows 19, 17, 10, 15 and 13. One hint opens per call, so none
                // is marked shown without being displayed.
                if (levelIndex == 0) {
                    if (!dialogShown[0]) {
                        dialogShown[0] = true;
                        currentHint = dialogLines2[0];
                        dialogOpen = true;
                    } else if (!dialogShown[1] && units[0][2] == 19) {
                        dialogShown[1] = true;
                        currentHint = dialogLines2[1];
                        dialogOpen = true;
                    } else if (!dialogShown[2] && units[0][2] == 17) {
                        dialogShown[2] = true;
                        currentHint = dialogLines2[2];
                        dialogOpen = true;
                    } else if (!dialogShown[3] && units[0][2] == 10) {
                        dialogShown[3] = true;
                        currentHint = dialogLines2[3];
                        dialogOpen = true;
                    } else if (!dialogShown[7] && units[0][2] == 15) {
                        dialogShown[7] = true;
                        currentHint = dialogLines2[7];
                        dialogOpen = true;
                    } else if (!dialogShown[8] && units[0][2] == 13) {
                        dialogShown[8] = true;
                        currentHint = dialogLines2[8];
                        dialogOpen = true;
                    }
                } else if (levelIndex == 1) {
                    if (!dialogShown[4] && units[0][2] == 19) {
                        dialogShown[4] = true;
                        currentHint = dialogLines2[4];
                        dialogOpen = true;
                    }
                }
                if (levelIndex == 2) {
                    if (!dialogShown[5] && units[0][2] == 16) {
                        dialogShown[5] = true;
                        currentHint = dialogLines2[5];
                        dialogOpen = true;
                    }
                }
                return;
            }
            // Phase 4 opens hint 6 once, whatever the level and position.
            if (phase == 4) {
                if (!dialogShown[6]) {
                    dialogShown[6] = true;
                    currentHint = dialogLines2[6];
                    dialogOpen = true;
                }
            }
        }
    }

    /**
     * Decides whether units[0] takes a level exit in column 4, 5, 10 or 11. It returns true when
     * the level changes or when phase 1 holds the exit back. It returns false when no exit
     * applies, a listed key code blocks it, or no further level exists.
     */
    private boolean checkStageTransition() {
        // This test is the negation of the top exit, so the inner branch handles the bottom exit:
        // row 22 or more, an exit column, and units[0][4] equal to defaultSpeed.
        if (units[0][2] > 2 || (units[0][1] != 4 && units[0][1] != 5 && units[0][1] != 11 && units[0][1] != 10) || units[0][4] > 8) {
            if (units[0][2] >= 22 && (units[0][1] == 4 || units[0][1] == 5 || units[0][1] == 11 || units[0][1] == 10) && units[0][4] == defaultSpeed) {
                // While lastKey is one of these codes, the bottom transition does not happen.
                if (lastKey == 50 || lastKey == GameView.upKey || lastKey == GameView.leftKey || lastKey == GameView.rightKey || lastKey == 52 || lastKey == 54) {
                    return false;
                }
                // In phase 1, units[1] must be within one cell (Manhattan distance) of units[0];
                // otherwise true is returned and the level stays. Example: (4,22) and (4,20) are
                // distance 2 apart.
                if (phase == 1 && Math.abs(units[0][1] - units[1][1]) + Math.abs(units[0][2] - units[1][2]) > 1) {
                    return true;
                }
                // At level 0 there is no lower level, so false is returned after previousRoom is set.
                previousRoom = levelIndex;
                if (levelIndex > 0) {
                    setupStage(--levelIndex, false);
                    return true;
                }
            }
            return false;
        }
        // The top exit needs row 2 or less, an exit column and units[0][4] of at most 8; these key
        // codes block it.
        if (lastKey == 56 || lastKey == GameView.downKey || lastKey == GameView.leftKey || lastKey == GameView.rightKey || lastKey == 52 || lastKey == 54) {
            return false;
        }
        if (phase == 1 && Math.abs(units[0][1] - units[1][1]) + Math.abs(units[0][2] - units[1][2]) > 1) {
            return true;
        }
        previousRoom = levelIndex;
        // Example: leaving level 2 upward sets previousRoom to 2 and loads level 3; at level 5, false
        // is returned.
        if (levelIndex < 5) {
            setupStage(++levelIndex, false);
            return true;
        }
        return false;
    }

    /**
     * Reads a resource laid out as a big-endian short count followed by that many readUTF strings.
     * Any exception is swallowed: a missing resource or a negative count yields null, and a
     * failure midway leaves the remaining entries null.
     */
    private String[] loadStrings(String path) {
        String[] strings = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            short count = stream.readShort();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }
        return strings;
    }

    /**
     * Marks the model not running and drops the level's images, grids and unit records before
     * unloadResources. The steering and level methods dereference these arrays, so a level must be
     * loaded again before they run.
     */
    private void clearLevel() {
        running = false;
        backBuffer = null;
        imageGroups[10] = null;
        occupancy = null;
        alternateGrid = null;
        units = null;
        currentPlacement = null;
        terrainCost = null;

        unloadResources();
    }

    /**
     * Builds the player array only on the first call; later calls keep the existing players. Each
     * track has its own try, so one failed resource leaves only that slot null.
     */
    private void loadMusic() {
        String midiType = "audio/midi";
        if (musicPlayers == null) {
            // Slots 4 to 7 stay null here.
            musicPlayers = musicPlayers = new Player[8];

            try {
                musicPlayers[0] = Manager.createPlayer(getClass().getResourceAsStream("intro.mid"), midiType);
            } catch (Exception e) {
            }

            try {
                musicPlayers[1] = Manager.createPlayer(getClass().getResourceAsStream("story.mid"), midiType);
            } catch (Exception e) {
            }

            try {
                musicPlayers[2] = Manager.createPlayer(getClass().getResourceAsStream("gameover.mid"), midiType);
            } catch (Exception e) {
            }

            try {
                musicPlayers[3] = Manager.createPlayer(getClass().getResourceAsStream("ending.mid"), midiType);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays a track once, with no looping.
     */
    private void playMusic(int track) {
        if (!musicEnabled) {
            return;
        }
        playTrack(1, track);
    }

    /**
     * Stops every player from slot 1 upward, then rewinds the chosen one and starts it with the
     * given loop count. loadMusic must have run, and the slot must hold a player. In state 15,
     * only track 2 may start.
     */
    private void playTrack(int loopCount, int trackIndex) {
        int i;
        if (!musicEnabled) {
            return;
        }
        if (currentState == 15 && trackIndex != 2) {
            return;
        }
        for (i = 1; i < musicPlayers.length; i++) {
            if (musicPlayers[i] != null) {
                try {
                    musicPlayers[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Player player = musicPlayers[trackIndex];
        try {
            // realize and prefetch bring the player to the prefetched state before start; their
            // failures are ignored, and start is still attempted.
            player.realize();
        } catch (Exception e2) {
        }
        try {
            player.prefetch();
        } catch (Exception e3) {
        }
        // The loop count is set before start; 1 plays the track a single time.
        player.setLoopCount(loopCount);
        try {
            // Rewinding to 0 makes a track that played before restart from its beginning.
            player.setMediaTime(0);
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        try {

            player.start();
        } catch (Exception e5) {
            e5.printStackTrace();
        }
    }

    /**
     * Stops every player, the intro in slot 0 too; musicPlayers must already exist.
     */
    private void stopMusic() {
        int i;
        for (i = 0; i < musicPlayers.length; i++) {
            if (musicPlayers[i] != null) {
                try {
                    musicPlayers[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
