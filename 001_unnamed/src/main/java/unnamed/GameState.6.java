/*
 * Runs the per-frame update of the game: onRender measures the time since its last call, counts
 * down the shared timers and dispatches on currentState, with state 15 doing the gameplay tick.
 * That tick reads input, advances unit animations and the energy meter, and eases a camera toward
 * the player. The camera is held as tile coordinates (currentType, currentState2) plus sub-tile
 * offsets (gridRows, gridCols). It also steps one line of the active script from levelMaps. Nearly
 * all state is static and shared. updateSpeed must run before moveTowardTarget each frame so that
 * the step size it picks is the one applied.
 */
package unnamed;

import com.torretia.framework.GameModel;
import javax.microedition.media.Player;

public final class GameState extends GameModel {

    /**
     * Zero marks "not yet measured", so the first onRender sees an elapsed time of zero instead of
     * the whole epoch.
     */
    public static long lastUpdateTime = 0L;
    /**
     * Millisecond countdowns; timer is frozen while exitRequested is set, timer2 always runs.
     */
    public static long timer = 0L;
    public static long elapsed = 0L;
    public static long timer2 = 0L;
    public boolean splashActive = false;
    public boolean newGame = true;
    public byte phase = 1;
    public byte levelIndex = 0;
    public byte stageMode = 0;
    public static boolean viewChanged = true;
    public static byte auxState = 0;

    /**
     * One byte row per unit; row 0 is the player, whose columns 1 and 3 pair with currentType and
     * gridRows, and columns 2 and 4 with currentState2 and gridCols.
     */
    public static byte[][] units = (byte[][]) null;
    /**
     * Energy meter kept between 0 and 40; tEnergy is 1 while it refills after running out.
     */
    public static byte energy = 40;
    public static byte tEnergy = 0;

    public static boolean[] hintShown;
    /**
     * Written by script opcode 12; the entry at gateHitIndex releases the camera hold in onRender
     * when it equals 1.
     */
    public static byte[] lastHits = new byte[8];
    public static byte selection = 0;
    public static byte gateHitIndex = 7;
    public byte menuOption = 0;
    public static String[] dialogLines = null;
    /**
     * Indexed as [script][line][field]; field 0 of a line is the opcode runScript switches on.
     */
    public static byte[][][] levelMaps;
    /**
     * Script status per index: 2 waits to start, 3 is running, 4 has finished, and 1 is written
     * when a script ends while isPaused is set.
     */
    public static byte[] flags;

    /**
     * Used as the largest sub-tile offset (0..31) when the camera steps back into the previous
     * tile.
     */
    public static byte defaultSpeed = 31;

    public static byte currentType = 3;
    public static byte currentState2 = 3;

    /**
     * Despite their names, gridRows and gridCols are the camera's sub-tile offsets, each kept in
     * 0..31 by moveTowardTarget.
     */
    public static byte gridRows = 16;
    public static byte gridCols = 16;
    public static boolean isChasing = false;
    /**
     * animSpeed is an acceleration level 0..3, animTimer a band derived from it, and animFrame the
     * offset step per frame that moveTowardTarget applies.
     */
    public static byte animSpeed = 0;
    public static byte animTimer = 0;
    public static byte animFrame = 1;
    public static byte[][] map = (byte[][]) null;
    public static boolean dialogOpen = false;
    /**
     * True while a script is running; it also keeps updateUnits from being called in state 15.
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
    public String[] dialogLines2;
    public static boolean isPaused = false;
    public static byte blockThreshold = 127;
    public boolean musicEnabled2 = true;
    public boolean flagHints = true;
    public Player[] music = null;
    public boolean exitRequested = false;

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
            timer -= elapsed;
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
                this.newGame = !hasSavedGame();

                if (!this.newGame) {
                    this.menuOption = 1;
                }


                if (musicEnabled2) {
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
                if (timer < 0L) {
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
                if (units[0][23] != 0 && lastHits[gateHitIndex] != 1) {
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
                    if (this.flagHints && this.dialogOpen == false && phase == 1 && this.levelIndex == 0 && !hintShown[0]) {
                        hintShown[0] = true;
                        this.hint = dialogLines2[0];
                        this.dialogOpen = true;
                    }

                    // In the last ten seconds of phases 2 to 4, timer2 is re-armed each time it
                    // runs out, giving a one-second tick; when timer itself runs out the game
                    // moves to state 2 and plays track 2.
                    if (timer < 10000L && (phase == 2 || phase == 3 || phase == 4)) {
                        if (timer2 < 0L) {
                            timer2 = 1000L;
                        }

                        if (timer < 0L) {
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
        if (tEnergy == 0) {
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
                tEnergy = 1;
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
                tEnergy = 0;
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
        if (isChasing) {
            if (units[0][1] > currentType) {
                if (units[0][1] - 1 != currentType || units[0][3] - gridRows > 4) {
                    b1 = 1;
                }
            } else if (units[0][1] < currentType && (units[0][1] + 1 != currentType || gridRows - units[0][3] > 4)) {
                b1 = 1;
            }

            if (units[0][2] > currentState2) {
                if (units[0][2] - 1 != currentState2 || units[0][4] - gridCols > 4) {
                    b1 = 1;
                }
            } else if (units[0][2] < currentState2 && (units[0][2] + 1 != currentState2 || gridCols - units[0][4] > 4)) {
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
    private static void moveTowardTarget(byte xSpeed, byte ySpeed, byte reachY, byte reachX) {
        if (xSpeed - currentType > 0) {
            gridRows += animFrame;
        } else if (xSpeed - currentType < 0) {
            gridRows -= animFrame;
        } else if (reachY > gridRows) {
            gridRows += animFrame;
            if (reachY < gridRows) {
                gridRows = reachY;
            }
        } else if (reachY < gridRows) {
            gridRows -= animFrame;
            if (reachY > gridRows) {
                gridRows = reachY;
            }
        }

        if (ySpeed - currentState2 > 0) {
            gridCols += animFrame;
        } else if (ySpeed - currentState2 < 0) {
            gridCols -= animFrame;
        } else if (reachX > gridCols) {
            gridCols += animFrame;
            if (reachX < gridCols) {
                gridCols = reachX;
            }
        } else if (reachX < gridCols) {
            gridCols -= animFrame;
            if (reachX > gridCols) {
                gridCols = reachX;
            }
        }

        // Carry the sub-tile offset over into the neighbouring tile
        if (gridRows < 0) {
            gridRows = defaultSpeed;
            if (currentType > 0) {
                currentType--;
                viewChanged = true;
            } else if (currentType == 0) {
                gridRows = 0;
            } else {
                currentType--;
                viewChanged = true;
            }
        } else if (gridRows >= 32) {
            gridRows = 0;
            if (currentType >= 15 && currentType == 15) {
                gridRows = defaultSpeed;
            } else {
                currentType++;
                viewChanged = true;
            }
        }

        if (gridCols < 0) {
            gridCols = defaultSpeed;
            if (currentState2 > 0) {
                currentState2--;
                viewChanged = true;
            } else if (currentState2 == 0) {
                gridCols = 0;
            } else {
                currentState2--;
                viewChanged = true;
            }
        } else if (gridCols >= 32) {
            gridCols = 0;
            if (currentState2 >= 22 && currentState2 == 22) {
                gridCols = defaultSpeed;
            } else {
                currentState2++;
                viewChanged = true;
            }
        }

        // Final clamp of the camera tiles to 0..22 and 0..15; viewChanged is raised whenever a
        // clamp applies.
        if (currentState2 < 0) {
            currentState2 = 0;
            viewChanged = true;
        } else if (currentState2 >= 23) {
            currentState2 = 22;
            viewChanged = true;
        }

        if (currentType < 0) {
            currentType = 0;
        } else if (currentType >= 16) {
            currentType = 15;
        } else {
            return;
        }

        viewChanged = true;
    }

    private static void startPendingScript() {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 2) {
                changed = true;
                flags[i] = 3;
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
        byte[] execLine = levelMaps[scriptIndex][executedLines];
        if (delay == 1) {
            byte newDelay;
            switch (execLine[0]) {
                case 2: {
                    if (execLine[2] >= 0) {
                        // Text indices in the script line count from 1; a negative index opens the
                        // dialog with no text. Delay 3 leaves the line waiting, presumably until
                        // the dialog is dismissed.
                        this.hint = dialogLines[execLine[2] - 1];
                    } else {
                        this.hint = null;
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
                    timer = 301000L;
                    newDelay = 4;
                    break;

                // Changes the level to execLine[1], refills energy and saves the game. This ends
                // the script directly, leaving its flag at 3, so startPendingScript will not start
                // it again.
                case 11: {
                    this.playMusic(5);
                    if (music != null && this.music[5] != null) {
                        this.changeState(11);
                    }
                    this.playMusic(1);
                    this.phase = execLine[1];
                    buffer.clear();

                    if (units[0][0] == 0 || units[0][0] == 1) {
                        units[0][20] = 50;
                    }

                    energy = 40;
                    tEnergy = 0;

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
                        currentType = 9;
                        currentState2 = 20;
                    }

                    delay = 4;
                    changed = false;
                    this.saveGame();
                    return;
                }

                case 12:
                    // Example: a line {12, 7, 1} sets lastHits[gateHitIndex] to 1, which releases
                    // the camera hold in onRender.
                    lastHits[execLine[1]] = execLine[2];
                    newDelay = 4;
                    break;

                case 13:
                    // Fills row 8 of the map with blockThreshold and sets the player's column 23;
                    // together with lastHits[gateHitIndex] not being 1, this holds the camera
                    // target on row 6.
                    map[8][1] = blockThreshold;
                    map[8][2] = blockThreshold;
                    map[8][3] = blockThreshold;
                    map[8][4] = blockThreshold;
                    map[8][5] = blockThreshold;
                    map[8][6] = blockThreshold;
                    map[8][6] = blockThreshold;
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
            if (executedLines < levelMaps[scriptIndex].length - 1) {
                executedLines++;
                delay = 1;
                return;
            }

            if (isPaused) {
                flags[scriptIndex] = 1;
                isPaused = false;
            } else {
                flags[scriptIndex] = 4;
            }

            changed = false;
            startPendingScript();
        } else if (delay == 0) {
            flags[scriptIndex] = 4;
            changed = false;
            startPendingScript();
        }

        return;
     }
}
