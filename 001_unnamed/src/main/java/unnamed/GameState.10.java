/*
 * Keeps a grid game's shared state in static arrays and updates it: units move over a 23-row by
 * 16-column grid whose cells are 32 offset steps wide, occupy cells, and hit each other. Every
 * unit is a byte record in units, and its cell is also written into occupancy and alternateGrid as
 * index plus one, so both movement and targeting find neighbours by reading the grids. moveUnit
 * steps a unit's offsets toward a target, then adjustDestination clamps them against neighbours
 * and carries the unit between cells. engageTarget reads the same grids to choose whom a unit
 * hits, then applies damage and state codes, while markSatisfiedRequirements separately compares
 * expectedColors with itemData to mark level headers.
 */
package unnamed;

import com.torretia.framework.GameModel;

/**
 * Every field is static, so all instances and helpers share one set of grid and unit data.
 */
public final class GameState extends GameModel
{
  public static long bonusTimer = 0L;
  public static long lastTick = 0L;
  /**
   * Indexed [row][column]; a cell can be entered only while its value here is below
   * blockThreshold.
   */
  public static byte[][] terrainCost = (byte[][])null;
  public static byte blockThreshold = 0;
  /**
   * One byte record per unit: slot 0 is the type, 1 and 2 the column and row, 3 and 4 the offsets
   * inside the cell, 5 the direction (0 looks at row − 1, 1 at row + 1, 2 at column − 1, 3 at
   * column + 1), 14 the step per move and 20 the value that damage is subtracted from.
   */
  public static byte[][] units = (byte[][])null;
  public static byte[][][] cellCoords = (byte[][][])null;
  /**
   * Indexed by the key bytes of itemData, so those keys must lie in 0 to 7.
   */
  public static byte[] expectedColors = new byte[8];
  public static byte[] levelHeaders;
  public static boolean[] collected;
  public static boolean[] hasTargets;
  public static byte[][] itemData;
  /**
   * Offset a unit gets when it enters a cell through the low side, or keeps when a move out
   * through the high side is refused; it is the last value of the 0 to 31 cell range.
   */
  public static byte defaultSpeed = 31;
  public static byte gridCols = 16;
  /**
   * Holds unit index plus one for each occupied cell, 0 for empty, or replacementUnit as a marker
   * that engageTarget resolves to unit 2; alternateGrid is written in step with it.
   */
  public static byte[][] occupancy = (byte[][])null;
  public static byte[][] alternateGrid = (byte[][])null;
  public static boolean changed = false;
  /**
   * Cell marker; engageTarget reads a neighbour index of replacementUnit − 1 (126) as unit 2.
   */
  public static byte replacementUnit = 127;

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
   * Marks requirement i as done (header 2) when every compared key/value pair of itemData[i]
   * matches expectedColors, and sets changed. Only entries with hasTargets set, header 1 and not
   * collected are tested.
   */
  private static void markSatisfiedRequirements()
  {
    for (int i = 0; i < hasTargets.length; i++)
      if ((hasTargets[i]) && (levelHeaders[i] == 1) && (!collected[i]))
      {
        int j = 0;
        int k = 0;
        // Stops before the final two bytes: for a length of 6 the pairs at 0 and 2 are compared
        // and the pair at 4 is not. With length 2 or less nothing is compared, k and j stay 0 and
        // the entry is marked at once.
        for (int m = 0; m < itemData[i].length - 2; m += 2)
        {
          k++;
          if (expectedColors[itemData[i][m]] == itemData[i][(m + 1)])
            j++;
        }
        if (k == j)
        {
          levelHeaders[i] = 2;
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
}
