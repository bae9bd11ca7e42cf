/*
 * Advances one unit's state machine by one step. It reads and writes that unit's row in the shared
 * units table and marks the shared occupancy grids. It first picks a side in [5] from the terrain
 * beside the unit. Then, while [20] is positive and [21] is zero, it puts a requested state in
 * [13] based on the offset to a point. A first switch decides when the current state [12] takes
 * that request, usually only once the running animation has finished. A second switch runs the
 * effects of the current state. All grids are indexed [row][column], with the row from [2] and the
 * column from [1].
 */
package unnamed;

import com.torretia.framework.GameModel;

public final class GameState extends GameModel {
    public static long bonusTimer = 0L;
    public static long lastTick = 0L;
    /**
     * A neighbouring cell whose cost is below blockThreshold decides the unit's side in [5].
     */
    public static byte[][] terrainCost;
    public static byte blockThreshold = 0;
    public static byte[][] units;
    /**
     * Holds the unit index plus one for the unit standing in a cell and 0 for an empty cell, so
     * unit 0 is stored as 1.
     */
    public static byte[][] occupancy;
    /**
     * Uses the same unit-plus-one coding as occupancy; only state 11 with an odd [22] writes a
     * unit into it.
     */
    public static byte[][] alternateGrid;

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
                if ((int)this.units[unit][7] >= super.animations[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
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
                    if ((int)this.units[unit][7] >= super.animations[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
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
                if ((int)this.units[unit][7] >= super.animations[this.units[unit][0]][this.units[unit][6]].length - 1 && this.units[unit][9] == this.units[unit][8])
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
                        || (int)this.units[unit][7] < super.animations[this.units[unit][0]][this.units[unit][6]].length - 1 || this.units[unit][9] != this.units[unit][8])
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
}
