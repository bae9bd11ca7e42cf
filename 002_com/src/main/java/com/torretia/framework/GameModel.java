/*
 * Runs a fixed-rate game loop on its own thread and builds palette-based PNG images in memory from
 * resource data. startThread launches run, which attaches the view and then, each frame, calls
 * tick (input and update hooks that subclasses override) and view.refresh, waiting out frameTime
 * before the next pass. loadPalette and loadImageData pull colour triples and row bytes out of
 * resource files. buildPngFromRows turns the triples into a palette chunk with packRows and passes
 * it, with the row bytes, to buildPng. buildPng wraps them in chunks with CRC-32 and Adler-32
 * checksums and decodes the result into an Image.
 */
package com.torretia.framework;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameModel implements Runnable {

  public GameFrameworkMIDlet midlet;
  public GameView            view;
  public Thread              thread;
  public long                frameTime;
  public boolean             running;
  /**
   * Raw key code written by GameView.keyPressed; cleared after every tick.
   */
  public int                 keyCode   = 0;
  /**
   * Key code seen by onInput; it keeps its value until a new press replaces it.
   */
  public int                 activeKey = 0;

  public int                 state     = 0;

  public int                 imageCount;
  public Image[] images;
  public int frameCounter;

  /**
   * Built on the first crc32 call and reused after that.
   */
  private long[] crcTable = null;

  public final byte[] trnsChunk = {
          0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
          };

  
  /**
   * Fixed bytes that buildPng writes first; each call overwrites offsets 16 to 23 with the image
   * width and height, so the content changes from call to call.
   */
  public byte[] pngHeader = {
          -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
          };
  
  public byte[] iendChunk = {
          0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 
          };
 

  public GameModel() {
  }

  public GameModel(GameFrameworkMIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Must run after imageCount is set; every slot starts out null.
   */
  public final void createImages() {
    images = new Image[imageCount];
  }

  public final void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  public void run() {
    running = true;
    midlet.attachDisplay(view);

    // The loop ends once running turns false, and the MIDlet then asks to be destroyed.
    while (running) {
      long deadline = System.currentTimeMillis() + frameTime;
      tick();
      view.refresh();
      // Yields until frameTime has passed since the frame began, so a slow frame gets no extra
      // wait; a frameTime of 0 means no waiting.
      while (deadline > System.currentTimeMillis()) {
        Thread.yield();
      }
    }
    midlet.notifyDestroyed();
  }

  public void tick() {
    processInput();
    updateGame();
  }

  private void processInput() {
    // A key stored before the hook runs reaches onInput through activeKey, and a key arriving
    // while it runs is copied afterwards; clearing keyCode then makes each press count once.
    if (keyCode != 0)
      activeKey = keyCode;
    onInput();
    if (keyCode != 0)
      activeKey = keyCode;
    keyCode = 0;
  }

  public void onInput(){ }

  private void updateGame() {
    onUpdate();
  }

  public void onUpdate(){ }

  public final Image buildPngFromRows(byte[] header, byte[][] paletteRows) {
    byte[] plteChunk = packRows(paletteRows);
    return buildPng(header, plteChunk);
  }

  /**
   * Produces a complete palette chunk: a 4-byte length of 3 per entry (16 entries give 48), the
   * type, the first three bytes of each row, and a CRC-32 over the type and entries only, which is
   * why paletteStart is taken after the length. Returns null on IOException.
   */
  public final byte[] packRows(byte[][] paletteRows) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int paletteSize = paletteRows.length;
      baos.write(intToBytes(paletteSize * 3));

      int paletteStart = baos.size();
      // chunk type "PLTE"
      baos.write(intToBytes(1347179589L));

      for (int i = 0; i < paletteSize; i++)
        for (int j = 0; j < 3; j++)
          baos.write(paletteRows[i][j]);

      long crc = crc32(baos.toByteArray(), paletteStart, baos.size() - paletteStart);
      baos.write(intToBytes(crc));

      return baos.toByteArray();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  public final Image buildPng(byte[] header, byte[] pltChunk) {
    Image output = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int width = 0, height = 0;
      // header begins with width, then height, as big-endian 4-byte values; they are decoded and
      // also copied into pngHeader.
      for (int i = 0; i < 0x4; i++) {
        width += (header[i] & 0xff) << (8 * (3 - i));
        height += (header[i + 0x4] & 0xff) << (8 * (3 - i));
        pngHeader[16 + i] = header[i];
        pngHeader[20 + i] = header[i + 0x4];
      }
  
      baos.write(pngHeader);
      // The CRC covers the 17 bytes from offset 12, which leaves out the leading length field.
      long crc = crc32(baos.toByteArray(), 12, 17);
      baos.write(intToBytes(crc));
      baos.write(pltChunk);
      baos.write(trnsChunk);
  
      // Each row holds one extra leading byte, so 10 by 4 pixels give 44 data bytes.
      int dataSize = (width + 1) * height;
      // The length adds 11 bytes around the raw data: three leading bytes, the 4-byte length and
      // complement pair, and the 4-byte Adler-32 sum, so 44 data bytes give 55.
      baos.write(intToBytes(dataSize + 11));
      int dataStart = baos.size();
  
      // chunk type "IDAT"
      baos.write(intToBytes(1229209940L));
      baos.write(0x78);
      baos.write(0xda);
      baos.write(1);
  
      int mask = 0xff;
      int shift = 8;
      // Only the low 16 bits of dataSize are stored, each followed by its bitwise complement, so
      // (width + 1) * height must stay at or below 65535.
      baos.write((byte) (dataSize & mask));
      baos.write((byte) ((dataSize >>> shift) & mask));
      baos.write((byte) ~(dataSize & mask));
      baos.write((byte) ~((dataSize >>> shift) & mask));
  
      int dataParseStart = baos.size();
      // Row bytes come after the first 8 bytes of header, which must hold at least dataSize of
      // them; otherwise the checksum loop throws and null is returned.
      baos.write(header, 0x8, header.length - 0x8);
  
      int c = 1;
      int d = 0;
      byte[] tempData = baos.toByteArray();
      // Adler-32 over the row bytes: c is one plus the byte sum and d sums the running c values,
      // both modulo 65521.
      for (int i = 0; i < dataSize; i++) {
        c = c + (tempData[dataParseStart + i] & 0xff);
        d = d + c;
        c = c % 65521;
        d = d % 65521;
      }
      baos.write(intToBytes((d << 16) | c));
  
      // This chunk's CRC starts at its type field, recorded as dataStart after the length was
      // written.
      crc = crc32(baos.toByteArray(), dataStart, baos.size() - dataStart);
      baos.write(intToBytes(crc));
      baos.write(iendChunk);
      
      // Any exception, including a failed decode by the platform, is printed and leaves output
      // null.
      output = Image.createImage(baos.toByteArray(), 0, baos.size());
      baos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return output;
  }

  /**
   * Converts a signed 32 bit integer into a byte array
   * containing four bytes. The array can then be written
   * to a <code>DataOutputStream</code> using
   * <code>write(byte[])</code>.
   *
   * @param v long Value to convert to a byte[].
   * @return byte[] Signed 32 bit representation of <code>v</code>. The
   * high order byte of <code>v</code> is stored in b[0],
   * and so on.
   */
  private static byte[] intToBytes(long v) {
    // Only the low 32 bits of v are kept, so unsigned CRC longs and negative ints are encoded the
    // same way.
    byte[] b = new byte[4];
    b[0] = (byte) ((v >>> 24) & 0xff);
    b[1] = (byte) ((v >>> 16) & 0xff);
    b[2] = (byte) ((v >>> 8) & 0xff);
    b[3] = (byte) (v & 0xff);
    return b;
  }

  /**
   * Calculates the CRC-32 checksum of part of a byte array.
   *
   * @param buffer byte[] Data to have the checksum calculated on.
   * @param off int Starting offset in the buffer.
   * @param len int Length of data in the buffer.
   * @return long CRC-32 checksum.
   */
  private long crc32(byte[] buffer, int off, int len) {
    if (crcTable == null) {
      crcTable = makeCrcTable();
    }
    // Table-driven CRC-32: start from all ones, fold in one byte per step, and invert at the end;
    // the final mask turns the signed int into an unsigned value.
    int crc = 0xffffffff;
    while (--len >= 0) {
      crc = (int) crcTable[(crc ^ buffer[off++]) & 0xff] ^ (crc >>> 8);
    }
    crc = crc ^ 0xffffffff;
    return (crc & 0xffffffffL);
  }

  /**
   * Builds the CRC-32 lookup table.
   *
   * @return long[]
   */
  private static long[] makeCrcTable() {
    long[] table = new long[256];
    for (int n = 0; n < 256; n++) {
      long k = n;
      for (int x = 0; x < 8; x++) {
        if ((k & 1) == 1) {
          k = 0xedb88320L ^ (k >> 1);
        } else {
          k = (k >> 1);
        }
      }
      table[n] = k;
    }
    return table;
  }
  
  /**
   * Reads a big-endian byte count placed right after the first 33 bytes, skips the next 4, then
   * reads count / 3 colour triples, so 48 gives 16 entries. On a read error it returns the array
   * as filled so far, or null if it was not yet made.
   */
  public final byte[][] loadPalette(String file) {
    byte[][] data = null;
    int size = 0;
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
    try {
      for (int i = 0; i < 33; i++)
        dis.readByte();      
      
      for (int i = 24; i >= 0; i -= 8)
        size += (dis.readByte() & 0xff) << i;
  
      int colors = size / 3;
      for (int x = 0; x < 4; x++)
        dis.readByte(); 
      data = new byte[colors][];
    
      for (int i = 0; i < colors; i++) {
        data[i] = new byte[3];
        data[i][0] = dis.readByte();
        data[i][1] = dis.readByte();
        data[i][2] = dis.readByte();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    try {
      dis.close();
    }
    catch (Exception e) {
    }
    return data;
  }
  
  /**
   * Returns width and height as 8 big-endian bytes followed by (width + 1) * height row bytes, the
   * layout buildPng expects as its header.
   */
  public final byte[] loadImageData(String file) {
    byte[] data = null;
    byte[] header = new byte[8];
    int size = 0, width = 0, height = 0;
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
    try {
      for (int i = 0; i < 16; i++)
        dis.readByte();
      
      // Width and height are the ints at offsets 16 and 20.
      width = dis.readInt();
      height = dis.readInt();
      
      for (int i = 0; i < 4; i++) {
        header[i] = (byte) ((width >> (8 * (3 - i))) & 0xff);
        header[i + 4] = (byte) ((height >> (8 * (3 - i))) & 0xff);
      }
            
      data = new byte[8 + (width + 1) * height];
      for (int i = 0; i < 8; i++)
        data[i] = header[i];
  
      // Skips offsets 24 to 32, so the next four bytes, at offset 33, are read as a length.
      for (int i = 24; i < 33; i++)
        dis.readByte();
      
      for (int i = 24; i >= 0; i -= 8)
        size += (dis.readByte() & 0xff) << i;
    
      // Skips that length plus 36 more bytes; a length of 48 moves the stream from offset 37 to
      // 121, and the row bytes there are copied unchanged.
      size += 36;
      for (int i = 0; i < size; i++)
        dis.readByte(); 
      
      for (int i = 8; i < data.length; i++)
        data[i] = dis.readByte();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    try {
      dis.close();
    }
    catch (Exception e) {
    }
    return data;
  }
}
