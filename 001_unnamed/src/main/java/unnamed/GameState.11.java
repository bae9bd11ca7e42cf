/*
 * Holds the model for a grid game: static shared grids, one byte record per unit, and the rules
 * that steer units, react to where the first unit stands and switch levels. The steering helpers
 * (faceTowards, updateUnitState and findSafeMove) read and write the unit records in units, and
 * check terrainCost and occupancy to decide whether a neighbouring cell is open. updateHints and
 * checkStageTransition compare units[0] with units[1] and the level tables. From that they promote
 * level entries, open one-time hint lines, or load the next or previous level. clearLevel drops
 * all level data. loadMusic must build the MIDI players once before playTrack or stopMusic can use
 * them.
 */
package unnamed;

import com.torretia.framework.GameModel;
import com.torretia.framework.GameView;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Almost all state is static, so every instance shares the same grids and unit records, and these
 * stay set until clearLevel replaces them with null.
 */
public final class GameState extends GameModel {

    public static Image backBuffer;
    /**
     * Indexed [row][column], that is terrainCost[y][x]; the steering helpers treat any cost below
     * blockThreshold as passable.
     */
    public static byte[][] terrainCost = null;
    public static byte blockThreshold = 0; // Terrain cost >= this = solid block


    public static byte energy = 40;

    public static String currentHint = null;

    /**
     * One byte array per unit. Besides the slots noted below, [0] is tested against 0 and 6 and
     * must be above 0 for a unit to turn, [12] limits which units faceTowards turns, [15]/[16]
     * hold a goal column and row compared with [1]/[2], [17] holds a patrol state, and [18]/[19]
     * hold a detour cell written by findSafeMove.
     */
    public static byte[][] units = null;

    /**
     * updateHints sets this to true whenever it moves a levelHeaders entry from 1 to 2; no code
     * here clears it.
     */
    public static boolean changed = false;
    /**
     * Row offset for each level, added to units[0][2] before comparing with enemyData. For
     * example, row 3 on level index 1 is matched as 95. The six entries cover the levelIndex range
     * 0 to 5 used by checkStageTransition.
     */
    private int[] rowOffsets = { 115, 92, 69, 46, 23, 0 };
    
    /**
     * Indexed by the even bytes of each itemData row; the odd byte beside each one is the value it
     * must equal.
     */
    public static byte[] expectedColors = new byte[8];

    // Unit arrays: [1]=gridX, [2]=gridY, [5]=direction (0=up, 1=down, 2=left, 3=right)

    public static byte[][] itemData;

    public byte menuIndex = 0;
    public int tickCount = 0;

    /**
     * Per-entry state; updateHints only acts on entries equal to 1 and raises them to 2.
     * collected, hasTargets, enemyData, itemData and this array share the same index.
     */
    public static byte[] levelHeaders;
    public static boolean[] collected;
    public static boolean[] hasTargets;
    /**
     * Each row holds flat (x, y) pairs, with y given in offset rows that include rowOffsets.
     */
    public static byte[][] enemyData;
    public static boolean[] dialogShown;
    /**
     * While true, updateHints opens no further hint.
     */
    public static boolean dialogOpen = false;

    public static byte[][] currentPlacement = null;

    /**
     * Only values 1 and 4 pick hints in updateHints. In phase 1, a level exit also requires
     * units[1] to stand next to units[0].
     */
    public byte phase = 1;
    /**
     * Ranges from 0 to 5; checkStageTransition moves it one step at a time and passes the new
     * value to loadLevel.
     */
    public byte levelIndex = 0;
    public static long cooldownTimer = 0;
    /**
     * checkStageTransition sets this to the index of the level being left, just before a level
     * change.
     */
    public byte bonusFlag = 0;
    public static long bonusTimer = 0;
    /**
     * checkStageTransition allows the bottom exit only when units[0][4] equals this value.
     */
    public static byte defaultSpeed = 31;
    public static byte accelCounter = 0;
    public static byte stepDelay = 9;

    /**
     * Each cell holds 0 when empty, a unit index plus one, or blankValue; readers subtract one to
     * reach the unit's row in units.
     */
    public static byte[][] occupancy = null; // For collision detection
    public static byte[][] alternateGrid = null;

    /**
     * Never treated as a unit number: hasAdjacentUnit skips it, and findAdjacentTarget returns
     * blankValue - 1 (126) for it.
     */
    public static byte blankValue = 127; // Special occupancy value

    public String[] dialogLines2;
    public static byte animTimer = 0;
    public static byte animFrame = 1;

    public boolean musicEnabled2 = true;
    public boolean hintsEnabled = true;

    /**
     * Eight slots, of which loadMusic fills 0 to 3; a slot stays null when its resource fails to
     * load.
     */
    public Player[] musicPlayers = null;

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
    private static void updateUnitState(byte unitIndex) {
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
        if (gridX + 1 < 23 && occupancy[gridY][gridX + 1] > 0 && occupancy[gridY][gridX + 1] != blankValue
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
        if (gridX - 1 > 0 && occupancy[gridY][gridX - 1] > 0) {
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

        if (gridX - 2 > 0 && occupancy[gridY][gridX - 2] > 0 && occupancy[gridY][gridX - 2] != blankValue) {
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
        for (int i = 0; i < collected.length; i++) {
            // Only entries that are already collected and still at state 1 are examined.
            if (collected[i] && levelHeaders[i] == 1) {
                for (int j = 0; j < enemyData[i].length; j += 2) {
                    // Rows are compared in offset coordinates: on level 0, local row 4 is matched
                    // as 119.
                    if (units[0][1] == enemyData[i][j] && units[0][2] + rowOffsets[levelIndex] == enemyData[i][j + 1]) {
                        if (hasTargets[i]) {
                            // Check if color matches expected
                            for (int k = 0; k < itemData[i].length - 2; k += 2) {
                                // A single matching (slot, value) pair is enough to promote the
                                // entry.
                                if (expectedColors[itemData[i][k]] == itemData[i][k + 1]) {
                                    levelHeaders[i] = 2;
                                    changed = true;
                                }
                            }
                        } else {
                            levelHeaders[i] = 2;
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
                // units[0] to reach rows 19, 17, 10, 15 and 13.
                if (levelIndex == 0) {
                    if (!dialogShown[0]) {
                        dialogShown[0] = true;
                        currentHint = dialogLines2[0];
                        dialogOpen = true;
                    }
                    if (!dialogShown[1] && units[0][2] == 19) {
                        dialogShown[1] = true;
                        currentHint = dialogLines2[1];
                        dialogOpen = true;
                    }
                    if (!dialogShown[2] && units[0][2] == 17) {
                        dialogShown[2] = true;
                        currentHint = dialogLines2[2];
                        dialogOpen = true;
                    }
                    if (!dialogShown[3] && units[0][2] == 10) {
                        dialogShown[3] = true;
                        currentHint = dialogLines2[3];
                        dialogOpen = true;
                    }
                    if (!dialogShown[7] && units[0][2] == 15) {
                        dialogShown[7] = true;
                        currentHint = dialogLines2[7];
                        dialogOpen = true;
                    }
                    if (!dialogShown[8] && units[0][2] == 13) {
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
                if (lastKey == 50 || lastKey == GameView.KEY_UP || lastKey == GameView.KEY_LEFT || lastKey == GameView.KEY_RIGHT || lastKey == 52 || lastKey == 54) {
                    return false;
                }
                // In phase 1, units[1] must be within one cell (Manhattan distance) of units[0];
                // otherwise true is returned and the level stays. Example: (4,22) and (4,20) are
                // distance 2 apart.
                if (phase == 1 && Math.abs(units[0][1] - units[1][1]) + Math.abs(units[0][2] - units[1][2]) > 1) {
                    return true;
                }
                // At level 0 there is no lower level, so false is returned after bonusFlag is set.
                bonusFlag = levelIndex;
                if (levelIndex > 0) {
                    loadLevel(--levelIndex, false);
                    return true;
                }
            }
            return false;
        }
        // The top exit needs row 2 or less, an exit column and units[0][4] of at most 8; these key
        // codes block it.
        if (lastKey == 56 || lastKey == GameView.KEY_DOWN || lastKey == GameView.KEY_LEFT || lastKey == GameView.KEY_RIGHT || lastKey == 52 || lastKey == 54) {
            return false;
        }
        if (phase == 1 && Math.abs(units[0][1] - units[1][1]) + Math.abs(units[0][2] - units[1][2]) > 1) {
            return true;
        }
        bonusFlag = levelIndex;
        // Example: leaving level 2 upward sets bonusFlag to 2 and loads level 3; at level 5, false
        // is returned.
        if (levelIndex < 5) {
            loadLevel(++levelIndex, false);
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
        tileImages = null;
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
        if (!musicEnabled2) {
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
        if (!musicEnabled2) {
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
     * Stops the same players as playTrack, leaving slot 0 out; musicPlayers must already exist.
     */
    private void stopMusic() {
        int i;
        for (i = 1; i < musicPlayers.length; i++) {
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
