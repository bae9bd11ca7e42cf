/*
 * Holds the state of a level split into six rooms, mostly in static tables, and swaps the active
 * room when units cross an edge. loadEntityMap builds, for every room, a list of 27-byte entity
 * rows (cellCoords) and a 23x16 grid (animFrames) from a level resource. For levels 2 to 4 it also
 * scatters extra entities at random cells that pass the terrainCost and isCellFree tests.
 * loadLevel then switches to one room: it chooses a tile image set, calls loadTerrain, moves the
 * first one or two unit rows into the new room's table and resets the occupancy grids. loadLevel
 * reads cellCoords and animFrames, so loadEntityMap must have run for the current level first.
 */
package unnamed;

import com.torretia.framework.GameModel;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameState extends GameModel {
    /**
     * Set to System.currentTimeMillis() as the last step of every room switch in loadLevel.
     */
    public static long lastUpdateTime = 0L;
    public static long bonusTimer = 0L;
    public static long lastTick = 0L;
    /**
     * Read by loadLevel: 1 carries a second unit row and moves two rows at an edge, 4 with
     * carryOver keeps the new room's own row 0, and 5 in room 5 stamps occupancy cells.
     */
    public byte phase = 1;
    public static boolean needsRedraw = true;
    /**
     * The spawn loops reject any cell whose value here is greater than or equal to blockThreshold,
     * indexed as terrainCost[row][column].
     */
    public static byte[][] terrainCost = (byte[][])null;
    public static byte blockThreshold = 0;
    /**
     * After loadLevel this is the same array object as cellCoords[room], so writes through units
     * change that room's stored rows.
     */
    public static byte[][] units = (byte[][])null;
    /**
     * One array of entity rows per room, six rooms, each row 27 bytes as built in loadEntityMap;
     * index 0 and 1 hold the rows that loadLevel carries between rooms.
     */
    public static byte[][][] cellCoords = (byte[][][])null;
    public boolean dirty = true;
    /**
     * Seeded from the clock, so random spawn cells and entity fields differ from run to run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Points at the animFrames grid of the active room after loadLevel.
     */
    public static byte[][] currentPlacement = (byte[][])null;
    /**
     * A [6][23][16] grid per level, indexed [room][row][column]; levels 3 and 4 mark their spawn
     * cells with 1 and 2 respectively.
     */
    public static byte[][][] animFrames = (byte[][][])null;
    /**
     * Written into column 4 of the moved unit rows when they enter from the high edge.
     */
    public static byte defaultSpeed = 31;
    /**
     * currentType and currentState2 are refreshed from units[0][1] and units[0][2] at the end of
     * each loadLevel.
     */
    public static byte currentType = 3;
    public static byte currentState2 = 3;
    /**
     * Reallocated as an empty 23x16 grid on every room switch, together with alternateGrid.
     */
    public static byte[][] occupancy = (byte[][])null;
    public static byte[][] alternateGrid = (byte[][])null;
    /**
     * 127 is the largest value a byte can hold, used here to stamp cells of occupancy.
     */
    public static byte blankValue = 127;
    /**
     * Stays true only while loadLevel runs, including during the view refresh it triggers.
     */
    public boolean exitRequested = false;

    /**
     * levelIndex is a room index into cellCoords and animFrames, 0 to 5. Room 0 uses tile set 0,
     * rooms 1 to 3 use set 1, and rooms 4 and 5 use set 2; for example, room 2 calls
     * loadTileSet(1).
     */
    private void loadLevel(byte levelIndex, boolean carryOver) {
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
                units[0][2] = 3;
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
        currentType = units[0][1];
        currentState2 = units[0][2];
        needsRedraw = true;
        this.dirty = true;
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
                    } while(terrainCost[6][spawnX] >= blockThreshold || !isCellFree(1, spawnX, 6));

                    this.initUnit(10, 2, spawnX, 6, 1, 11);
                    this.initUnitFull(11, 2, spawnX, 6, spawnX, 6, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[18][provinceId] >= blockThreshold || !isCellFree(1, provinceId, 18));

                    this.initUnit(12, 2, provinceId, 18, 1, 13);
                    this.initUnitFull(13, 2, provinceId, 18, provinceId, 18, 2, 1);
                    this.fillRegion((byte)2, spawnX, 6);
                    this.fillRegion((byte)2, provinceId, 18);

                    this.loadTerrain(true, (byte)3);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[4][spawnX] >= blockThreshold || !isCellFree(1, spawnX, 4));

                    this.initUnit(11, 3, spawnX, 4, 1, 12);
                    this.initUnitFull(12, 3, spawnX, 4, spawnX, 4, 2, 1);

                    do {
                        provinceId = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[20][provinceId] >= blockThreshold || !isCellFree(1, provinceId, 20));

                    this.initUnit(13, 3, provinceId, 20, 1, 14);
                    this.initUnitFull(14, 3, provinceId, 20, provinceId, 20, 2, 1);
                    this.fillRegion((byte)3, spawnX, 4);
                    this.fillRegion((byte)3, provinceId, 20);

                    this.loadTerrain(true, (byte)4);

                    do {
                        spawnX = Math.abs(random.nextInt()) % 8 + 4;
                    } while(terrainCost[18][spawnX] >= blockThreshold || !isCellFree(1, spawnX, 18));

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

}
