/*
 * Runs one frame of unit behaviour on a tile grid. Units are byte rows in units, and slot 0 is the
 * target that units default to. For each live slot, updateUnits first picks a target, then lets a
 * chooser (chooseApproachState for type 1, chooseMoveState for most other types) write an ordered
 * action into index 13. It then copies that order into the current action at index 12 and runs the
 * current action, which waits for the animation held in frameData and the counters at indices 7 to
 * 9. Occupancy lives in two grids indexed [y][x], where a cell holds slot + 1 and 0 means empty.
 */
package unnamed;

import com.torretia.framework.GameModel;

public final class GameState extends GameModel {

    public static long bonusTimer = 0L;
    public static long startTime = 0L;
    public static long pauseTime = 0L;
    /**
     * Above 1, type 1 units always get order 0 from chooseApproachState; at 4 or 5, no unit
     * retargets to slot 1.
     */
    public byte phase = 1;
    // grid of terrain costs
    public static byte[][] terrainCost = (byte[][]) null;
    /**
     * A terrainCost cell at or above this value counts as blocking; cells below it can be entered
     * as approach goals.
     */
    public static byte blockThreshold = 0;

    // per-unit data rows; slot 0 is the default target
    public static byte[][] units = (byte[][]) null;

    /**
     * Indexed by activeFlagIndex and flagKeyA; when the 1 in these entries moves from the active
     * index to the flagKeyA index, markSatisfiedRequirements is run.
     */
    public static byte[] expectedColors = new byte[8];
    public static byte activeFlagIndex = 0;
    public static byte flagKeyA = 1;
    public static byte gridRows = 16;
    public static byte gridCols = 16;

    // cells taken by units, stored as slot + 1
    public static byte[][] occupancy = (byte[][]) null;
    /**
     * A second grid with the same layout as occupancy; type 4 units and units in action 11 mark
     * their cell here instead of in occupancy.
     */
    public static byte[][] alternateGrid = (byte[][]) null;

    /**
     * Counts finished action-10 animations while the active expectedColors entry is 1; it is reset
     * to 0 once it reaches maxSwitchHits.
     */
    public static int energy2 = 0;
    /**
     * With the default 9, the ninth counted action-10 completion resets energy2 and moves the
     * flag.
     */
    public static byte maxSwitchHits = 9;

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
                // below; updateUnitState handles it fully.
                updateUnitState(startIndex, targetX, targetY, startX, startY, targetStartX, targetStartY, endY);
                continue;
            }
            if (units[startIndex][0] == 1) {
                chooseApproachState(startIndex, targetX, targetY, startX, startY, targetStartX, targetStartY, endX, endY);
            } else if (units[startIndex][0] == 5) {
                // Type 5 also returns to the loop early, so it never marks occupancy here.
                updateBulletState(startIndex, targetX, targetY, startX, startY);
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
                    chaseGoal(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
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
                    chooseApproachState((byte) 16, startY, units[startIndex][16], endY, startIndex, startX, endX,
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
                        chooseApproachState((byte) 16, startY, units[startIndex][19], endY, startIndex, startX, endX,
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
                    chaseGoal(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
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
                    chaseGoal(targetStartY, startY, targetY, endY, startIndex, startX, endX, targetX, targetStartX);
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
                        // flagKeyA is 1 and activeFlagIndex is 0.
                        if (expectedColors[activeFlagIndex] == 1) {
                            energy2++;

                            // When the count reaches the limit the 1 moves from the active entry
                            // to the flagKeyA entry, so later completions stop counting until
                            // something sets the active entry again.
                            if (energy2 >= maxSwitchHits) {
                                energy2 = 0;
                                expectedColors[flagKeyA] = 1;
                                expectedColors[activeFlagIndex] = 0;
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
                // At distance 2, a free target cell from isCellFree gives order 3; otherwise order
                // 1.
                if (isCellFree(index, targetX, targetY)) {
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
     * isEnemyOnPath reports an enemy, and order 0 when adjacent and nearly aligned. Otherwise it
     * aims at a cell next to slot 0 or at the target through isCellFree. It does nothing while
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

        if (isEnemyOnPath(posY, posX)) {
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
                                && occupancy[units[0][2] - 1][units[0][1]] == 0) {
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
                                && occupancy[units[0][2] - 1][units[0][1]] == 0) {
                            units[selectIndex][18] = (byte) (units[0][1] + 1);
                            units[selectIndex][19] = units[0][2];
                            units[selectIndex][13] = 3;
                        } else {
                            units[selectIndex][13] = 0;
                        }
                        return;
                    case 3:
                        if (terrainCost[units[0][2]][units[0][1] - 1] < blockThreshold
                                && occupancy[units[0][2] - 1][units[0][1]] == 0) {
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
            if (isCellFree(selectIndex, targX, targY)) {
                units[selectIndex][13] = 3;
            } else if (units[selectIndex][12] == 3) {
                // An approach in progress is kept instead of being cut back to order 1.
                return;
            } else {
                units[selectIndex][13] = 1;
            }
        }
    }
}
