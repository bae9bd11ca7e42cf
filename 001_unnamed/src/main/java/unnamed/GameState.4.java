/*
 * Loads the data for a tile-based game level and saves a small progress record. Level metadata,
 * per-level maps, dialogue strings and terrain grids are read from bundled binary resources into
 * mostly static arrays, which every instance shares. loadLevel picks a terrain grid and its
 * walkable threshold, then scatters random decorations over walkable cells. fillRegion and
 * addRoute grow the per-slot lists in cellCoords, and isCellFree checks those lists for taken
 * positions. Progress is four bytes kept in the record store, written by saveGame and probed by
 * existsSave.
 */
package unnamed;

import com.torretia.framework.GameModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameState extends GameModel
{

    public static long bonusTimer = 0L;
    public static long cooldownTimer = 0L;
    public boolean keepPlaying = true;
    public byte phase = 1;
    public byte lastDirection = -1;
    public byte levelIndex = 0;
    public byte bonusFlag = 0;
    /**
     * Terrain grid indexed [row][column]; a cell is open when its value is below blockThreshold,
     * and loadLevel also requires it to be non-negative.
     */
    public static byte[][] terrainCost = (byte[][])null;
    public static byte blockThreshold = 0;
    /**
     * For each slot, a growing list of 27-byte entries built by addRoute; bytes 1 and 2 of each
     * entry hold the column and row that isCellFree matches.
     */
    public static byte[][][] cellCoords = (byte[][][])null;
    /**
     * Indexed by the first byte of an itemData entry; loadTileData compares the looked-up value
     * with the second byte.
     */
    public static byte expectedColors[] = new byte[8];
    public static byte flagKeyB = 3;
    public static String dialogLines[] = null;

    public static Random random;
    /**
     * levelMaps and the arrays below are parallel, one slot per level, all sized from the first
     * byte of the resource read by loadTileData.
     */
    public static byte levelMaps[][][];
    public static byte levelHeaders[];
    public static boolean isMovable[];
    public static boolean collected[];
    public static boolean hasTargets[];
    public static byte enemyData[][];
    public static byte itemData[][];
    public byte animSet[][] = (byte[][])null;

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
        Object obj = null;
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
        Object obj = null;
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
            // Resource layout: a level count, then per level a movable flag, an enemy block, a
            // target block and the map rows; every count and length is one signed byte.
            levelMaps = new byte[datainputstream.readByte()][][];
            levelHeaders = new byte[levelMaps.length];
            isMovable = new boolean[levelMaps.length];
            collected = new boolean[levelMaps.length];
            hasTargets = new boolean[levelMaps.length];
            enemyData = new byte[levelMaps.length][];
            itemData = new byte[levelMaps.length][];
            for(int i = 0; i < levelMaps.length; i++)
            {
                levelHeaders[i] = 1;
                if(datainputstream.readByte() > 0)
                    isMovable[i] = true;
                if(isMovable[i])
                    levelHeaders[i] = 2;
                if(datainputstream.readByte() > 0)
                {
                    collected[i] = true;
                    byte byte0 = datainputstream.readByte();
                    // Two bytes per enemy; e.g. a count of 3 gives a 6-byte array filled at 0,1
                    // then 2,3 then 4,5.
                    enemyData[i] = new byte[byte0 << 1];
                    for(byte byte1 = 0; byte1 < byte0; byte1++)
                    {
                        enemyData[i][byte1 << 1] = datainputstream.readByte();
                        enemyData[i][(byte1 << 1) + 1] = datainputstream.readByte();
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
                    hasTargets[i] = true;
                    byte byte2 = datainputstream.readByte();
                    // Four slots per target, but only the first two are read; the rest stay zero.
                    itemData[i] = new byte[byte2 << 2];
                    for(byte byte3 = 0; byte3 < byte2; byte3++)
                    {
                        itemData[i][byte3 << 2] = datainputstream.readByte();
                        itemData[i][(byte3 << 2) + 1] = datainputstream.readByte();
                    }

                    if(isMovable[i])
                    {
                        // A movable level with targets keeps header 2 only if every pair the loop
                        // visits matches expectedColors. With one target the array is 4 long, so
                        // only i1 = 0 is visited: if expectedColors[itemData[i][0]] equals
                        // itemData[i][1], both counters reach 1 and the header becomes 2.
                        levelHeaders[i] = 1;
                        int ai[] = {
                            0, 0
                        };
                        for(int i1 = 0; i1 < itemData[i].length - 2; i1 += 2)
                        {
                            ai[1]++;
                            if(expectedColors[itemData[i][i1]] == itemData[i][i1 + 1])
                                ai[0]++;
                        }

                        if(ai[1] == ai[0])
                            levelHeaders[i] = 2;
                    }
                } else
                {
                    // Without targets, one count byte still follows and is skipped.
                    datainputstream.readByte();
                }
                byte byte4 = datainputstream.readByte();
                levelMaps[i] = new byte[byte4][];
                for(byte byte5 = 0; byte5 < byte4; byte5++)
                {
                    byte byte6 = datainputstream.readByte();
                    levelMaps[i][byte5] = new byte[byte6];
                    datainputstream.read(levelMaps[i][byte5]);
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

	private void loadLevel(boolean flag, byte byte0)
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
        byte abyte0[][] = (byte[][])null;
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

    private static boolean existsSave()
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
        keepPlaying = false;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        Object obj = null;
        Object obj1 = null;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("soap_rms", true);
            // Four bytes in this fixed order; whatever reads the save must use the same order.
            dataoutputstream.writeByte(lastDirection);
            dataoutputstream.writeByte(phase);
            dataoutputstream.writeByte(levelIndex);
            dataoutputstream.writeByte(bonusFlag);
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
            return false;
        }
        return true;
    }
}
