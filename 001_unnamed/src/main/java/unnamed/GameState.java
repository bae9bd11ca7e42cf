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
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import soap2.SnakesOnAPlane;

public final class GameState extends GameModel
{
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
    public boolean mainMenuLoaded = false;
    /**
     * While true, the carousel skips item 1 and confirming item 0 goes straight to state 14; while
     * false, item 0 opens a submenu instead.
     */
    public boolean keepFire = true;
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
     * Eight bytes addressed by the SLOT_ constants; onUpdate reads only SLOT_LAST, where a value
     * of 1 lets the state 15 confirm move to state 9.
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
    public int colX = 0;
    public int colY = 0;
    public int colLane = 0;
    public static int[] scoreTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Carousel index in state 6, kept within 0..5 by the wrap-around in onUpdate.
     */
    public byte selected = 0;
    /**
     * Settings cursor for item 2, clamped so 0 toggles music and 1 toggles sound.
     */
    public int cursor1 = 0;
    public int menuScroll = 0;
    /**
     * currentPick and lastSelected form a pick-and-commit pair. A lastSelected of -1 means nothing
     * is pending. A confirm with a different non-negative lastSelected copies it into currentPick
     * and does not leave the screen.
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
    public static boolean[] collected;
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
     * BOSS and ANIM are reassigned in the constructor, and loadImages uses them as the lengths of
     * extraImages and of the first extraImageGroups array.
     */
    public static byte BOSS = 2;
    public static byte ANIM = 5;
    public boolean hardReset = false;
    public boolean isLoaded;
    public byte[][] pro_spr = (byte[][]) null;
    /**
     * Both are set in loadImages from the first font glyph image: the height, and a fifteenth of
     * the width, each narrowed to a byte.
     */
    public byte fontHeight;
    public byte charWidth;
    /**
     * These are toggled from the settings submenu and the state 12 and 13 prompts; every change is
     * followed by saveSettings.
     */
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    public Player[] musicPlayers = null;
    public boolean audioLoaded = false;

    /**
     * The frame and image counts are assigned before allocateImages, and loadImages runs only
     * after the view has been created.
     */
    public GameState(SnakesOnAPlane minigame)
    {
        super(minigame);
        this.imageCount = 10;
        this.imageGroupCount = 12;
        BOSS = 2;
        ANIM = 5;
        super.frameTime = 50L;
        super.frameIndex = 10;
        super.frameSize = 10;
        super.setCount = 10;
        allocateImages();
        view = new GameScreenView(this);
        loadImages();
    }

    private void loadImages()
    {
        // Slot 0 is a 34 by 48 mutable image whose Graphics is handed to GameScreenView as
        // minimapGraphics. Slot 1 holds the decal and stays null if loading it throws, because the
        // exception is only printed.
        super.extraImages = new Image[BOSS];
        extraImageGroups = new Image[ANIM][];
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
        // Replaces the array sized by ANIM with five groups, one per tint, each as long as the
        // glyph set.
        extraImageGroups = new Image[5][images.length];
        fontHeight = (byte) images[0].getHeight();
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
            if (pendingKey != GameView.KEY_SOFT_LEFT && pendingKey != GameView.KEY_FIRE && pendingKey != 53)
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
            if (pendingKey == GameView.KEY_SOFT_LEFT)
            {
                resetGame();
                return;
            }
            if (pendingKey == GameView.KEY_SOFT_RIGHT)
            {
                changeState(6);
                mainMenuLoaded = false;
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
            if (!mainMenuLoaded && (colX > 14 || colY < GameScreenView.COLOR_WIDTH - 14 || colLane < GameScreenView.HEIGHT >> 1))
            {
                // Non-confirm keys return without clearing pendingKey, so they stay pending while
                // the positions are still moving.
                if (pendingKey == 53 || pendingKey == GameView.KEY_FIRE || pendingKey == GameView.KEY_SOFT_LEFT)
                {
                    colX = 14;
                    colY = GameScreenView.COLOR_WIDTH - 14;
                    colLane = GameScreenView.HEIGHT >> 1;
                    pendingKey = 0;
                }
                return;
            }

            // Carousel phase. Moving left from 0 gives -1 and wraps to 5; moving right from 5
            // wraps to 0. With keepFire set, item 1 is stepped over: left from 2 lands on 1 and is
            // moved to 0, and right from 0 lands on 1 and is moved to 2.
            if (!mainMenuLoaded)
            {
                if (pendingKey == GameView.KEY_LEFT || pendingKey == 52)
                {
                    selected--;
                    if (selected < 0)
                    {
                        selected = 5;
                    }
                    if (keepFire && selected == 1)
                    {
                        selected = 0;
                    }
                }
                else if (pendingKey == GameView.KEY_RIGHT || pendingKey == 54)
                {
                    selected++;
                    if (selected > 5)
                    {
                        selected = 0;
                    }
                    if (keepFire && selected == 1)
                    {
                        selected = 2;
                    }
                }
                else if (pendingKey == GameView.KEY_FIRE || pendingKey == 53 || pendingKey == GameView.KEY_SOFT_LEFT)
                {
                    // Item 1 restarts the game and items 2 to 5 open their submenu, with item 3
                    // also clearing any pending pick; item 0 depends on keepFire.
                    switch (selected)
                    {
                    case 0:
                        if (!keepFire)
                        {
                            mainMenuLoaded = true;
                            break;
                        }
                        changeState(14);
                        updateFrame();
                        break;
                    case 1:
                        changeState(14);
                        resetGame();
                        break;
                    case 2:
                        mainMenuLoaded = true;
                        menuScroll = 0;
                        break;
                    case 3:
                        mainMenuLoaded = true;
                        menuScroll = 0;
                        currentPick = 0;
                        lastSelected = -1;
                        break;
                    case 4:
                        mainMenuLoaded = true;
                        menuScroll = 0;
                        break;
                    case 5:
                        mainMenuLoaded = true;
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
            if (pendingKey == GameView.KEY_SOFT_RIGHT)
            {
                mainMenuLoaded = false;
            }
            else if (selected == 2)
            {
                if (pendingKey == GameView.KEY_DOWN || pendingKey == 56)
                {
                    cursor1++;
                    if (cursor1 > 1)
                    {
                        cursor1 = 1;
                    }
                }
                else if (pendingKey == GameView.KEY_UP || pendingKey == 50)
                {
                    cursor1--;
                    if (cursor1 < 0)
                    {
                        cursor1 = 0;
                    }
                }
                else if (pendingKey == GameView.KEY_FIRE || pendingKey == GameView.KEY_SOFT_LEFT || pendingKey == 53)
                {
                    // Each toggle is saved at once. Music is then stopped whenever it is off, and
                    // any exception from stopMusic is ignored, so the toggle still stands.
                    if (cursor1 == 0)
                    {
                        musicEnabled = !musicEnabled;
                        saveSettings();
                    }
                    if (cursor1 == 1)
                    {
                        soundEnabled = !soundEnabled;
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
            else if (selected == 0)
            {
                if (pendingKey == GameView.KEY_SOFT_LEFT || pendingKey == GameView.KEY_FIRE || pendingKey == 53)
                {
                    changeState(14);
                    updateFrame();
                }
            }
            else if (selected == 3)
            {
                // Only a confirm with a pending pick has an effect here: it commits lastSelected
                // into currentPick and keeps the submenu open.
                if (currentPick != lastSelected && lastSelected >= 0 && (pendingKey == GameView.KEY_FIRE || pendingKey == 53 || pendingKey == GameView.KEY_SOFT_LEFT))
                {
                    if (currentPick != lastSelected && lastSelected >= 0)
                    {
                        currentPick = lastSelected;
                    }
                    else
                    {
                        currentPick = 0;
                        lastSelected = -1;
                        mainMenuLoaded = false;
                    }
                }
            }
            else if (selected == 5)
            {
                // Confirm calls clearLevel and stays in the submenu.
                if (pendingKey == GameView.KEY_SOFT_LEFT || pendingKey == GameView.KEY_FIRE || pendingKey == 53)
                {
                    clearLevel();
                }
                else if (pendingKey == GameView.KEY_SOFT_RIGHT)
                {
                    mainMenuLoaded = false;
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
            if (pendingKey != GameView.KEY_FIRE && pendingKey != 53 && pendingKey != GameView.KEY_SOFT_LEFT)
            {
                if (pendingKey != GameView.KEY_SOFT_RIGHT || currentPick == lastSelected || lastSelected < 0)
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
            selected = 4;
            menuScroll = 0;
            mainMenuLoaded = true;
            pendingKey = 0;
            return;
        // Soft-left returns to the carousel and soft-right goes to state 15; other keys stay
        // pending.
        case 10:
            if (pendingKey == GameView.KEY_SOFT_LEFT)
            {
                changeState(6);
                mainMenuLoaded = false;
                return;
            }
            if (pendingKey == GameView.KEY_SOFT_RIGHT)
            {
                changeState(15);
                return;
            }
            break;
        // The state moves to 15 on soft-right with a pending pick, or on confirm with none;
        // confirm with a pending pick only commits it. On leaving, levels 2 to 4 set bonusTime_T
        // to 301000 and set hardReset, other levels clear hardReset, and music is stopped. For
        // example, currLevelID 5 fails the less-than-5 test, so hardReset becomes false.
        case 11:
            if (pendingKey != GameView.KEY_SOFT_LEFT && pendingKey != GameView.KEY_FIRE && pendingKey != 53)
            {
                if (pendingKey == GameView.KEY_SOFT_RIGHT && currentPick != lastSelected && lastSelected >= 0)
                {
                    currentPick = 0;
                    lastSelected = -1;
                    changeState(15);
                    if (currLevelID > 1 && currLevelID < 5)
                    {
                        bonusTime_T = 301000L;
                        hardReset = true;
                    }
                    else
                    {
                        hardReset = false;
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
                if (currLevelID > 1 && currLevelID < 5)
                {
                    bonusTime_T = 301000L;
                    hardReset = true;
                }
                else
                {
                    hardReset = false;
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
                if (pendingKey != GameView.KEY_SOFT_LEFT && pendingKey != GameView.KEY_FIRE && pendingKey != 53)
                {
                    if (pendingKey == GameView.KEY_SOFT_RIGHT)
                    {
                        musicEnabled = false;
                        saveSettings();
                        changeState(3);
                    }
                }
                else
                {
                    playTrack(2, 3);
                    initAudio(0);
                    musicEnabled = true;
                    saveSettings();
                    changeState(3);
                }
                pendingKey = 0;
                lastKey = 0;
                return;
            }
            break;
        // Confirm enables sound and soft-right disables it. Both go to state 11, run initAudio(1)
        // and save; other keys stay pending.
        case 13:
            if (pendingKey != GameView.KEY_SOFT_LEFT && pendingKey != GameView.KEY_FIRE && pendingKey != 53)
            {
                if (pendingKey == GameView.KEY_SOFT_RIGHT)
                {
                    soundEnabled = false;
                    changeState(11);
                    initAudio(1);
                    saveSettings();
                    return;
                }
                break;
            }
            soundEnabled = true;
            changeState(11);
            initAudio(1);
            saveSettings();
            return;
        // While heliAssessScreen is set, every key press zeroes entry 13 of the first playerData
        // row, and entry 13 of the second row only when that row's entry 0 is 1.
        case 15:
            if (heliAssessScreen)
            {
                playerData[0][13] = 0;
                if (playerData[1][0] == 1)
                {
                    playerData[1][13] = 0;
                }
                // Confirm commits a pending pick. Otherwise it ends the assessment with heliAction
                // 4 and, when frameMap's last slot is 1, moves to state 9 with bonusTime_T 2000;
                // if that slot is not 1, the state stays 15.
                if (pendingKey == GameView.KEY_FIRE || pendingKey == 53 || pendingKey == GameView.KEY_SOFT_LEFT)
                {
                    if (currentPick != lastSelected && lastSelected >= 0)
                    {
                        currentPick = lastSelected;
                    }
                    else
                    {
                        currentPick = 0;
                        lastSelected = -1;
                        heliAssessScreen = false;
                        heliAction = 4;
                        if (frameMap[SLOT_LAST] == 1)
                        {
                            changeState(9);
                            bonusTime_T = 2000L;
                        }
                    }
                    pendingKey = 0;
                }
                // lastKey is cleared on every path, but a non-confirm pendingKey stays set.
                lastKey = 0;
                return;
            }
            // Outside the assessment, soft-right goes to state 10.
            if (pendingKey == GameView.KEY_SOFT_RIGHT)
            {
                changeState(10);
                return;
            }
            break;
        default:
            break;
        }
    }
}
