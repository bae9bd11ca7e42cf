/*
 * Runs the game's per-tick attack logic for one unit and handles game-state changes and the saving
 * of two settings. updateUnit works in three phases: it picks an attack request from the unit's
 * distance to a target, promotes that request to the unit's current state only at safe animation
 * points, then acts on the current state. Hits cut the value in field 20 of row 0 of units, push
 * that row's position, and call adjustDestination. Each tick ends by writing the unit's footprint
 * into occupancy. onStateChange loads music and images for each new state, and loadSettings and
 * saveSettings keep two boolean flags in record 1 of a record store.
 */
package unnamed;

import com.torretia.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// This file shows part of the GameState class: unit attack handling, state changes,
// unit setup, and loading and saving of settings. The rest of the class is in other files.
// Used here, declared in other parts:
//   public final void unloadResources()
//   private void loadAssets()
//   private void loadMusic()
//   private static void resetUnitState(byte)
public final class GameState
        extends GameModel {
    /**
     * Set to 3000 whenever states 0, 3, 4, 5, 6 or 14 are entered.
     */
    public static long bonusTimer = 0L;

    public static long lastTick = 0L;
    public static long cooldownTimer = 0L;
    public byte bonusFlag = 0;

    public int headX = 0;
    public int headY = 0;
    public int headLane = 0;

    public static byte flagBonus = 6;

    /**
     * Starts with 20 zeros, but states 2 and 11 replace it with a new 21-element zero array, so
     * its length after those states is 21.
     */
    public static int[] counters = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };

    public int cursor = 0;
    /**
     * States -2, 10, 11, 12 and 13 reset this to 0 and lastSelected to -1.
     */
    public static int currentPick = 0;
    public static int lastSelected = 0;
    public static byte currentType = 3;
    /**
     * Set to true on every knockback step in updateUnit; nothing here sets it back to false.
     */
    public static boolean chasing = false;

    public static byte animFrame = 1;
    /**
     * Indexed [row][column], using field 2 of a unit as the row and field 1 as the column. A cell
     * holds 0 when empty, unit + 1 for the unit standing on it, or blankValue for the cells
     * bordering a unit.
     */
    public static byte occupancy[][] = (byte[][]) null;
    /**
     * Same indexing as occupancy; in state 11 a unit's cell here switches between 0 and unit + 1
     * from one tick to the next.
     */
    public static byte alternateGrid[][] = (byte[][]) null;
    /**
     * Written into the five cells bordering each active unit, so it marks them as taken without
     * naming any unit.
     */
    public static byte blankValue = 127;
    public boolean musicEnabled2 = true;
    public boolean hintsEnabled = true;

    /**
     * One byte row per unit. Fields used here: 0 and 6 select the frame list in frameData, 7 is
     * the frame index, 8 and 9 are the end test for a frame, 1 and 2 are the column and row, 3 and
     * 4 hold the position that knockback moves, 12 is the current state, 13 the requested state,
     * 15 the knockback step count, 17 the hit direction code, and 20 the value that hits reduce.
     */
    public static byte[][] units = (byte[][]) null;


    /**
     * Indexed [level][unit][field]; filled by initUnit and initUnitFull.
     */
    public static byte[][][] cellCoords = (byte[][][]) null;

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
                counters = new int[]{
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
                    headX = -(images[2].getWidth() + 14);
                    headY = GameScreenView.screenWidth + (images[3].getWidth() + 14);
                    headLane = 0;

                } catch (IOException e) {
                    e.printStackTrace();
                }
                bonusTimer = 3000L;
                break;
            case 9:
                playTrack(2, 3);
                break;
            case 11:
                currentPick = 0;
                lastSelected = -1;
                counters = new int[]{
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

            musicEnabled2 = true;
            // the first stored value belongs to musicEnabled2, which is always reset to true
            in.readBoolean();
            hintsEnabled = in.readBoolean();

            in.close();
            byteIn.close();
            rs.closeRecordStore();
            res = true;
        } catch (Exception e) {
            musicEnabled2 = true;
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

            out.writeBoolean(musicEnabled2);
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
            res = false;
        }

        return res;
    }
}
