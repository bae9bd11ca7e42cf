package com.torretia.framework;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameModel is the core logic/engine component of the game stack.
 * <p>
 * The model owns the game thread, handles input processing, updates state on
 * a fixed frame schedule, and triggers view repaints via {@link GameView#refresh()}.
 * </p>
 *
 * <p>
 * Key responsibilities:
 * <ul>
 *   <li>Fixed-rate update loop via {@link #run()} and {@link #update()}</li>
 *   <li>Input capture and mapping to state logic (see {@link #onUpdate()})</li>
 *   <li>Screen/state transitions (see {@link #onStateChange(int)})</li>
 *   <li>Resource loading helpers for images, palettes, sprite frames</li>
 * </ul>
 * </p>
 *
 * <p>
 * <strong>Usage notes:</strong>
 * <ul>
 *   <li>Override {@link #onUpdate()} for logic and {@link #onRender()} for
 *       any render-critical setup.</li>
 *   <li>Rendering and input painting happen in {@link GameView}.</li>
 * </ul>
 * </p>
 */
public class GameModel implements Runnable {
    /**
     * Built lazily on the first crc32() call and reused for every image after that.
     */
    private long[] crcTable = null;

    // ==== Engine/thread control ==============================================
    public Thread thread;                 // Game loop thread (created in startThread()).
    public long frameTime;                // Target frame duration in milliseconds.
    public boolean running;               // True while the main loop continues.
    /**
     * Set by GameView.hideNotify() and read once per frame by run().
     */
    public boolean paused;                // Set by the view when the app is hidden during play.

    // ==== Input & state ======================================================
    public int lastKey = 0;               // Most recently processed key (persisted for multi-frame logic).
    public int pendingKey = 0;            // Latest key event captured but not yet processed.
    /**
     * -2 marks the suspended state, set here by run() or by GameView.hideNotify().
     */
    public int currentState = 0;          // Current screen state (-2 while suspended).
    /**
     * -1 means there is no state to return to; both run() and changeState() test for it.
     */
    public int previousState = -1;        // Last state before a transition (-1 if none).
    public int subState;

    // ==== Image and sprite asset containers (engine-level) ===================
    public int imageCount;                // Total number of images in `images`.
    public int imageGroupCount;           // Number of groups in `imageGroups`.
    public Image[] images;                // Flat array containing any loaded images.
    public Image[][] imageGroups;         // Grouped images (indexed by [groupIndex][imageIndex]).
    public Image[] extraImages;
    public Image[][] extraImageGroups;

    // Sprite data structures
    public int frameIndex;
    public int frameSize;
    public int setCount;                 // Number of sprite sets
    /**
     * Holds shorts read as signed 16-bit values, so part indices above 32767 come out negative.
     */
    public short[][][] frameIndexTable;  // [setIndex][actionIndex][partIndex] -> part index
    /**
     * Each entry packs (image << 16) | (dx << 8) | dy; the image byte is sign-extended when it is
     * read.
     */
    public int[][] partTable;            // [setIndex][partIndex] -> part descriptor (image + offsets)
    public byte[][][] frameData;         // [setIndex][frameIndex][loopIndex] -> action index
    public Image[][] spriteFrames;       // [setIndex][imageIndex] -> sprite image

    // tRNS chunk written after the palette of every reconstructed PNG.
    public final byte[] transparencyChunk = {0, 0, 0, 1, 't', 'R', 'N', 'S', 0, '@', (byte) 230, (byte) 216, 'f'};

    public GameView view;
    public GameFrameworkMIDlet midlet;
    /**
     * Loading steps done so far; the view draws its loading bar from it.
     */
    public int pendingCount;

    public GameModel() {
    }

    /**
     * Typical constructor: bind the model to its MIDlet.
     * @param midlet owning MIDlet
     */
    public GameModel(GameFrameworkMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Allocates top-level arrays for images and grouped images.
     */
    public final void allocateImages() {
        images = new Image[imageCount];
        imageGroups = new Image[imageGroupCount][];
        // Sprite tables are sized by setCount, so set setCount before calling this.
        allocateArrays();
    }

    /**
     * Allocates engine-owned sprite structures.
     */
    public final void allocateArrays() {
        spriteFrames = new Image[setCount][];
        frameData = new byte[setCount][][];
        frameIndexTable = new short[setCount][][];
        partTable = new int[setCount][];
    }

    /**
     * Releases heavy resources (useful for memory pressure on midp).
     */
    public void unloadResources() {
        // Every reference is dropped before allocateImages() runs, so any loaded content is lost
        // and the arrays come back empty.
        images = null;
        imageGroups = null;
        spriteFrames = null;
        frameData = null;
        partTable = null;
        frameIndexTable = null;
        frameData = null;
        partTable = null;
        frameIndexTable = null;
        // Hint the GC to collect unreachable resources.
        System.gc();
        // Recreate the empty arrays.
        allocateImages();
    }

    /**
     * Starts the game once the model has built its view: runs the game loop on its own thread.
     */
    public void init() {
        startThread();
    }

    /**
     * Launches the model’s internal game loop as a separate thread.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Fixed-step loop with timestamp targeting for 'even' frame pacing.
     */
    public final void run() {
        // Runs on the game thread, so view and midlet must already be set before startThread().
        running = true;
        paused = false;
        midlet.attachDisplay(view);

        while (running) {
            // Switch to the suspended state (-2) once paused.
            if ((paused) && (previousState == -1)) {
                previousState = currentState;
                currentState = -2;
            }

            // Use timestamp-based scheduling to maintain timing
            // consistency even if update() occasionally slows down.
            long next = System.currentTimeMillis() + frameTime;
            update();
            // serviceRepaints() inside refresh() blocks, so painting ends before the wait starts.
            view.refresh();

            // Wait out the time left in the frame.
            while (next > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // Destroy the MIDlet once the loop ends.
        ((MIDlet) midlet).notifyDestroyed();
    }

    /**
     * One logical frame update:
     * 1) gather input/update state via onUpdate()
     * 2) run onRender()
     */
    private void update() {
        processInput();
        updateFrame();
    }

    /**
     * Transfer pendingKey -> lastKey, call onUpdate(), then clear pendingKey.
     */
    private void processInput() {
        int key = pendingKey;
        // If an event is waiting, move it into lastKey for processing.
        if (pendingKey != 0) {
            // Lets onUpdate() see the new key in lastKey while pendingKey still holds it.
            lastKey = pendingKey;
        }

        // Let concrete models implement behavior.
        onUpdate();

        // Save the processed key (even though it's reset next).
        if (pendingKey != 0) {
            // Catches a key that onUpdate() wrote into pendingKey itself.
            lastKey = pendingKey;
        }

        // Clear pending event after handling; a key pressed on the UI thread meanwhile stays
        // pending for the next frame.
        if (pendingKey == key) {
            pendingKey = 0;
        }
    }

    /** Hook: override in subclasses for gameplay/logic. */
    public void onUpdate() {
        // Default: no input handling. Subclass should define behavior here.
    }

    /**
     * Post-update hook for rendering preparation: invokes onRender() after onUpdate().
     */
    private void updateFrame() {
        onRender();
    }

    /** Hook: override in subclasses for pre-render work (fx, physics steps, etc.). */
    public void onRender() {
        // Default: nothing. Drawing belongs in GameView.drawContent().
    }

    /**
     * State transition entry point used by the game flow.
     * Switching to the previous state returns to it without calling onStateChange().
     *
     * @param n the new screen value.
     */
    public final void changeState(int n) {
        // Passing the previous state resumes it; the suspended state -2 returns this way.
        if (n == previousState) {
            currentState = previousState;
            // Clear previousState so it doesn't get clobbered again.
            previousState = -1;
        } else {
            // Let subclasses prepare the new state before switching.
            onStateChange(n);
            previousState = currentState;
            currentState = n;
        }
    }

    /** Hook: override in subclasses for custom state setup (reset model fields, difficulty, etc.). */
    public void onStateChange(int state) {
        // Default: do nothing. Subclass should initialize state-specific data here.
    }

    /**
     * Loads the images <dir>/0.png, <dir>/1.png, ... up to the first missing one.
     */
    public final Image[] loadImages(String dir) {
        InputStream stream = null;
        int total = -1;
        Image[] images = null;

        // Count how many files exist as <dir>/0.png, <dir>/1.png, ...
        try {
            // Probes 0.png, 1.png, ... until the first missing file, so the files must be numbered
            // without gaps. If only 0.png and 1.png exist, total ends at 2.
            do {
                total++;
                stream = getClass().getResourceAsStream(dir + "/" + total + ".png");
                if (stream != null) {
                    stream.close();
                }
            } while (stream != null);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Allocate array and load each found file.
        images = new Image[total];

        try {
            for (int i = 0; i < total; i++) {
                // If one file fails to load, the rest stay null and the array is still returned.
                images[i] = Image.createImage(dir + "/" + i + ".png");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return images;
    }

    /**
     * Loads a single chunk (by index) from an image pack: the color table and the
     * u16 chunk count are skipped, then length-prefixed chunks up to the wanted one.
     * @param file resource path
     * @param chunkNum chunk index
     * @return raw chunk bytes (null if file is null or on early read error)
     */
    public final byte[] loadChunk(String file, int chunkNum) {
        if (file == null) {
            return null;
        }
        DataInputStream dis = null;
        byte[] chunk = null;

        try {
            dis = new DataInputStream(getClass().getResourceAsStream(file));
            // Skips the color table, which is 3 bytes (RGB) per color.
            int off = dis.readShort() * 3;
            dis.skipBytes(off);
            // The chunk count is read and ignored, so an index beyond the count is not checked
            // here.
            dis.readShort();
            for (int i = 0; i < chunkNum; i++) {
                dis.skipBytes(dis.readInt());
            }
            chunk = new byte[dis.readInt()];
            dis.readFully(chunk);
            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return chunk;
    }

    /**
     * Loads all images of a single image pack; see {@link #loadPaletteImages(String[], byte[][])}.
     */
    public final Image[] loadImageSet(String str) {
        return loadPaletteImages(new String[]{str}, null);
    }

    /**
     * Loads and decodes image packs, each with its own color table (optionally remapped).
     *
     * <p>Images are returned in one flattened array, in the order they appear in the files.</p>
     *
     * <h2>Expected layout of each pack</h2>
     * <pre>
     * u16 color_count
     * color_count * (R, G, B) bytes
     * u16 image_count
     * image_count * { u32 length, byte[length] data }
     * </pre>
     * Each image's data starts with its 4-byte big-endian width and height, followed by
     * the raw palette-indexed scanlines; see {@link #createPngImage(byte[], byte[][])}.
     *
     * @param resources array of resource paths to image packs.
     * @param remap instructions for remapping palette values; rows come in pairs { FROM, TO, FROM, TO, ... }.
     * @return a flattened array of all decoded images, or <code>null</code>
     *         if <code>resources</code> is <code>null</code> or reading fails.
     */
    public final Image[] loadPaletteImages(String[] resources, byte[][] remap) {
        if (resources == null) {
            return null;
        }
        Image[][] pngImages = new Image[resources.length][];
        Image[] rgbImages = null;
        int count = 0;

        try {
            for (int str = 0; str < resources.length; str++) {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resources[str]));
                byte[] data = null;

                // Read the color table shared by all images of this pack.
                short colors = dis.readShort();
                // A negative count read from the file makes this allocation throw.
                byte[][] colorTable = new byte[colors][3];

                for (int i = 0; i < colors; i++) {
                    for (int sh = 0; sh < 3; sh++) {
                        colorTable[i][sh] = dis.readByte();
                    }
                }
                if (remap != null) {
                    // Remapping changes the table in place before any image of this pack is built.
                    colorTable = remapPalette(colorTable, remap);
                }

                // Get number of images.
                short pngCount = dis.readShort();
                pngImages[str] = new Image[pngCount];

                // Read and decode each image.
                int rgbLen;
                for (int i = 0; i < pngCount; i++) {
                    rgbLen = dis.readInt();

                    data = new byte[rgbLen];
                    dis.readFully(data);
                    // Convert image.
                    pngImages[str][i] = createPngImage(data, colorTable);
                    data = null;
                    // Each encoded buffer is dropped right away to limit peak heap use on the
                    // handset.
                    System.gc();
                }

                // A failed image is still counted, and its slot holds null.
                count += pngImages[str].length;
                dis.close();
                dis = null;
            }

            // Copies png images to flat array
            rgbImages = new Image[count];
            count = 0;
            for (int j = 0; j < pngImages.length; j++) {
                for (int k = 0; k < pngImages[j].length; k++) {
                    rgbImages[count] = pngImages[j][k];
                    count++;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Null if any pack fails to read, even when earlier packs loaded.
        return rgbImages;
    }

    /**
     * Loads a raw palette chunk:
     * <pre>
     * [0..1]  u16 color_count
     * then count * 3 bytes (R,G,B)
     * </pre>
     * @param path resource path
     * @return 2D array of RGB triplets
     */
    public final byte[][] loadPalette(String path) {
        if (path == null) {
            return null;
        }
        DataInputStream dis = null;
        byte[][] colorTable = null;

        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            short colors = dis.readShort();
            // Each row is one RGB triplet.
            colorTable = new byte[colors][3];
            for (int i = 0; i < colors; i++) {
                for (int sh = 0; sh < 3; sh++) {
                    colorTable[i][sh] = dis.readByte();
                }
            }
            dis.close();
            dis = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return colorTable;
    }

    /**
     * Builds a palette PNG in memory and decodes it.
     * Writes the chunks SIGNATURE, IHDR, PLTE, tRNS, IDAT (one stored DEFLATE block), IEND.
     *
     * @param data 4-byte width and 4-byte height, followed by the raw scanline data
     * @param colorTable palette written to the PLTE chunk
     * @return Image created from the reconstructed PNG bytes, or null on error
     */
    public final Image createPngImage(byte[] data, byte[][] colorTable) {
        Image rgbImage = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] pngSig = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

            byte[] ihdr = {0, 0, 0, 0x0D, 'I', 'H', 'D', 'R',
                    0, 0, 0, 0,
                    0, 0, 0, 0, 0x08, 0x03,
                    0x00, 0x00, 0x00};

            byte[] iend = {0x00, 0x00, 0x00, 0x00, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

            int plteLen = colorTable.length * 3;
            int width, height;
            width = height = 0;

            // Copy width and height into the IHDR chunk.
            for (int dW = 0, dH = 4; dW < 4; dW++, dH++) {
                // The bytes are signed, so each is masked to its unsigned value before it is
                // shifted into place.
                width += (data[dW] & 0xFF) << 8 * (3 - dW);
                height += (data[dH] & 0xFF) << 8 * (3 - dH);
                // IHDR gets the raw bytes, the same big-endian size as computed here.
                ihdr[8 + dW] = data[dW];
                ihdr[12 + dW] = data[dH];
            }

            // Write PNG signature.
            baos.write(pngSig);

            // Write header and its CRC.
            baos.write(ihdr);
            // The IHDR CRC covers the type and data (17 bytes) starting after the 8-byte signature
            // and 4-byte length.
            baos.write(toBigEndian(crc32(baos.toByteArray(), 12, 17)));

            // Palette length: 3 bytes (RGB) per color.
            baos.write(toBigEndian(plteLen));
            // The PLTE CRC starts at the chunk type, which is the next thing written.
            int plteCRCPos = baos.size();

            // Write palette.
            baos.write(toBigEndian(0x504c5445));
            for (int i = 0; i < colorTable.length; i++) {
                for (int sh = 0; sh < 3; sh++) {
                    baos.write(colorTable[i][sh]);
                }
            }

            // Write palette crc and transparency chunk.
            baos.write(toBigEndian(crc32(baos.toByteArray(), plteCRCPos, baos.size() - plteCRCPos)));
            // Fixed bytes; written after PLTE, as PNG requires for a tRNS chunk in a palette
            // image.
            baos.write(transparencyChunk);

            // Write IDAT.
            // Each scanline has one filter byte plus one byte per pixel.
            int scanlineLen = width * height + height;
            // IDAT data adds 2 zlib header bytes, 5 stored-block header bytes and a 4-byte
            // Adler-32, so 11 more bytes.
            baos.write(toBigEndian(scanlineLen + 11));
            int idatCRCPos = baos.size();

            // Write IDAT chunk type.
            baos.write(toBigEndian(0x49444154));

            // Write zlib header and stored block header.
            baos.write(0x78);
            baos.write(0xDA);
            // BFINAL=1 with type 0: one final, uncompressed block. Its 16-bit length limits the
            // data to 65535 bytes.
            baos.write(0x01);

            // Stored block length and its one's complement.
            int trueLen = scanlineLen;
            int lenvar1 = trueLen & 0xff;
            // The stored length is little-endian, the opposite of the PNG chunk fields.
            baos.write((byte) lenvar1);
            baos.write((byte) (trueLen >>> 8 & 0xff));
            // NLEN must be the one's complement of LEN, or decoders reject the block.
            baos.write((byte) (~lenvar1));
            baos.write((byte) (~(trueLen >>> 8)));

            // Write data.
            int dataPos = baos.size();
            // The source is assumed to already hold one filter byte per row; data.length - 8
            // should equal scanlineLen.
            baos.write(data, 8, data.length - 8);

            // Adler-32 checksum of the uncompressed data.
            int s1, s2, add, add2;
            s1 = 1;
            s2 = 0;
            byte[] write = baos.toByteArray();
            for (int i = 0; i < scanlineLen; i++) {
                add = write[dataPos + i] & 0xff;
                add2 = s1 + add;
                // Reducing each step keeps s1 and s2 below 65521, so int arithmetic does not
                // overflow.
                s1 = add2 % 65521;
                s2 = (s2 + add2) % 65521;
            }
            add = (s2 << 16) | s1;

            // Write Adler-32 and IDAT crc.
            baos.write(toBigEndian(add));
            // The IDAT CRC runs from the chunk type through the Adler-32.
            baos.write(toBigEndian(crc32(baos.toByteArray(), idatCRCPos, baos.size() - idatCRCPos)));

            // Write IEND.
            baos.write(iend);

            // Decode the PNG bytes into an image.
            rgbImage = Image.createImage(baos.toByteArray(), 0, baos.size());

            // Close the stream.
            baos.close();
            baos = null;
            pngSig = null;
            ihdr = null;
            iend = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rgbImage;
    }

    /** Converts a 32-bit integer to big-endian byte[4]. */
    private static byte[] toBigEndian(long num) {
        byte[] word = new byte[4];
        word[0] = (byte) ((num >>> 24) & 0xFF);
        word[1] = (byte) ((num >>> 16) & 0xFF);
        word[2] = (byte) ((num >>> 8) & 0xFF);
        word[3] = (byte) (num & 0xFF);
        return word;
    }

    /**
     * Computes CRC32 of a byte range [offset, offset+len).
     * (Classic PNG CRC-32 implementation)
     */
    private long crc32(byte[] x, int off, int len) {
        if (crcTable == null) {
            crcTable = buildCrcTable();
        }

        int crc = 0xFFFFFFFF;

        while (--len >= 0) {
            // The byte is sign-extended, but & 0xFF keeps only its low 8 bits, so the table index
            // is still 0..255.
            crc = (int) crcTable[(crc ^ x[off++]) & 0xFF] ^ crc >>> 8;
        }

        // Masked to an unsigned 32-bit value held in a long.
        return ~crc & 0xFFFFFFFFL;
    }

    /** Builds the CRC-32 lookup table for the reflected polynomial 0xEDB88320. */
    private static long[] buildCrcTable() {
        long[] crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = (long) n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = (0xedb88320L ^ (c >> 1));
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
        return crcTable;
    }

    /**
     * Utility: remaps a color table using (from,to) pairs from an array of paired entries.
     *
     * Matching entries are replaced in place.
     *
     * @param colorTable the color table to work with.
     * @param paletteRemap table whose rows are pairs: [SourceRGB, DestinationRGB].
     * @return remapped color table.
     */
    public static byte[][] remapPalette(byte[][] colorTable, byte[][] paletteRemap) {
        // Rows are read in pairs; an odd-length array throws on its last row.
        for (int i = 0; i < paletteRemap.length; i += 2) {
            for (int clr = 0; clr < colorTable.length; clr++) {
                if (colorTable[clr][0] == paletteRemap[i][0]
                        && colorTable[clr][1] == paletteRemap[i][1]
                        && colorTable[clr][2] == paletteRemap[i][2]) {
                    // A later pair can match a color an earlier pair already wrote.
                    colorTable[clr][0] = paletteRemap[i + 1][0];
                    colorTable[clr][1] = paletteRemap[i + 1][1];
                    colorTable[clr][2] = paletteRemap[i + 1][2];
                }
            }
        }
        return colorTable;
    }

    /**
     * Loads sprite metadata (parts, actions, frames) and associated image groups.
     * @param set target set index (matches [set][...] in arrays)
     * @param imagePath path to an image set
     * @param dataPath path to the metadata file for the same set
     * @return true on success
     */
    public final boolean loadSprites(int set, String imagePath, String dataPath) {
        return loadSpriteParts(set, new String[]{imagePath}, dataPath, null, null, false);
    }

    /**
     * Variant supporting a palette remap.
     */
    public final boolean loadSpritesRemapped(int set, String imagePath, String dataPath,
                                             byte[][] paletteRemap, byte[] rgbArr, boolean redTint) {
        return loadSpriteParts(set, new String[]{imagePath}, dataPath, paletteRemap, rgbArr, redTint);
    }

    /**
     * Internal worker that loads metadata and image sets using a palette table.
     *
     * NOTE: rgbArr and red are not used.
     */
    public final boolean loadSpriteParts(int set, String[] imagePaths, String dataPath,
                                         byte[][] paletteRemap, byte[] rgbArr, boolean red) {
        try {
            loadSpriteData(set, dataPath);
            // Metadata is loaded first; if images then fail, the set keeps the new tables with
            // null frames.
            spriteFrames[set] = loadPaletteImages(imagePaths, paletteRemap);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return spriteFrames[set] != null;
    }

    /**
     * Reads metadata for a sprite set from a packaged file:
     * <pre>
     * 1) u8 nActions
     *    Each action: u8 nParts, then nParts * u16 partIndex (pointer into partTable)
     * 2) u16 nParts
     *    Each part:     s8 image#, u8 dx, u8 dy  -> packed into a single int:
     *                   (image<<16) | (dx<<8) | dy
     * 3) u8 nFrames
     *    Each frame: u8 length, then that many action index bytes
     * </pre>
     *
     * @param set set index to populate
     * @param name resource path
     */
    public final void loadSpriteData(int set, String name) {
        // A missing resource makes this throw at construction; the try below does not catch it.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            int actionLen;

            // Read action table: each action lists indices into partTable.
            frameIndexTable[set] = new short[actionLen = (dis.readByte() & 0xFF)][];
            for (int act = 0; act < actionLen; act++) {
                short[] actionArr = frameIndexTable[set][act] = new short[dis.readByte() & 0xFF];
                for (int limb = 0; limb < actionArr.length; limb++) {
                    actionArr[limb] = dis.readShort();
                }
            }

            // Read parts: each part is { imageIdx, dx, dy } packed in one int.
            partTable[set] = new int[dis.readShort() & 0xFFFF];
            for (int i = 0; i < partTable[set].length; i++) {
                int packed;
                partTable[set][i] = 0;
                // Sign-extended, so an image byte of 128 or more sets the upper bits; GameView
                // masks them off.
                packed = dis.readByte() << 16;
                packed |= ((dis.readByte() & 0xFF) << 8);
                packed |= (dis.readByte() & 0xFF);
                partTable[set][i] = packed;
            }

            // Read frames: each frame lists action indices.
            frameData[set] = new byte[actionLen = (dis.readByte() & 0xFF)][];
            for (int i = 0; i < actionLen; i++) {
                byte[] byteArr = frameData[set][i] = new byte[dis.readByte() & 0xFF];
                for (int j = 0; j < byteArr.length; j++) {
                    // Action indices are signed bytes, so values above 127 index as negative.
                    byteArr[j] = dis.readByte();
                }
            }
            dis.close();
        } catch (IOException ioe) {
            // Passed on, so loadSpriteParts reports the failure.
            throw new RuntimeException(ioe.toString());
        }
    }
}
