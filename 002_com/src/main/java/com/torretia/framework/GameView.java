/*
 * A full-screen canvas that draws through its paintContent hook, passes raw key codes to the model
 * and probes which codes the handset uses for soft and direction keys. The model's loop calls
 * refresh every frame, which makes the pending paint finish before the loop goes on. keyPressed
 * only stores the code, and GameModel.tick consumes it. drawText and drawNumber render strings
 * from bitmap font strips: they clip to one cell and shift the strip so that the wanted glyph
 * falls inside it.
 */
package com.torretia.framework;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

  public GameModel model;

  /**
   * Static and set by mapSoftKeys during construction, so every view shares the result.
   */
  public static int softKeyLeft;
  public static int softKeyRight;

  /**
   * Defaults that stay in place when no key name matches in mapSoftKeys.
   */
  public static int upKey = -1;
  public static int leftKey = -3;
  public static int rightKey = -4;
  public static int downKey = -2;
  public static int fireKey = -5;

  public GameView(GameModel model) {
    // false keeps key events going to keyPressed.
    super(false);
    // Java-Bildschirm Modus an 	
	 setFullScreenMode(true); 
    this.model = model;
    mapSoftKeys();
  }

  public void paint(Graphics g) {
    paintContent(g);
  }

  public void paintContent(Graphics g){ }

  public final void refresh() {
    // repaint only queues a paint; serviceRepaints then blocks until it has run, so drawing keeps
    // pace with the game loop.
    repaint();
    // Before the canvas is shown (showNotify runs first) there is nothing to service, and
    // MicroEmulator would fail on its missing current screen.
    if (!isShown())
      return;
    serviceRepaints();
  }

  public int getWidth() {
    return super.getWidth();
  }

  public final void mapSoftKeys() {
    // Default
    softKeyLeft = -6;
    softKeyRight = -7;

    // Siemens
    try {
      // If this class exists, -1 and -4 are chosen and every name check below is skipped.
      Class.forName("com.siemens.mp.game.Light");
      softKeyLeft = -1;
      softKeyRight = -4;
      return;
    }
    catch (ClassNotFoundException e) {
    }
  
    // Softkeys mit den Codes 21/22 bzw. -6/-7 prüfen
    try {
      // getKeyName throws for codes the device does not know, and the catch absorbs this; a -6
      // match overrides a 21 match.
      if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
        softKeyLeft = 21;
        softKeyRight = 22;
      }
      if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
        softKeyLeft = -6;
        softKeyRight = -7;
      }
    }
    catch (Exception e) {
    }
  
    // Alle Tastencodes nach ihren Namen durchsuchen
    for (int i = -127; i < 127; i++) {
      // Every code from -127 to 126 is probed, and later matches overwrite earlier ones. Names
      // with SOFT or SELECTION set only soft keys (a 1 or LEFT marks the left key, a 2 or RIGHT
      // the right) and skip the direction checks. Other names are tested for UP, DOWN, LEFT,
      // RIGHT, then SELECT or FIRE, and the first match wins.
      try {
        if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0 || getKeyName(i).toUpperCase().indexOf("SELECTION") >= 0) {
          if (getKeyName(i).indexOf("1") >= 0 || getKeyName(i).toUpperCase().indexOf("LEFT") >= 0)
            softKeyLeft = i;
          if (getKeyName(i).indexOf("2") >= 0 || getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0)
            softKeyRight = i;
          continue;
        }
        
        if (getKeyName(i).toUpperCase().indexOf("UP") >= 0)
          upKey = i;
        else if (getKeyName(i).toUpperCase().indexOf("DOWN") >= 0)
          downKey = i;
        else if (getKeyName(i).toUpperCase().indexOf("LEFT") >= 0)
          leftKey = i;
        else if (getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0)
          rightKey = i;
        else if (getKeyName(i).toUpperCase().indexOf("SELECT") >= 0 || getKeyName(i).toUpperCase().indexOf("FIRE") >= 0)
          fireKey = i;
      }
      catch (Exception e) {
      }
    }
  }

  public void keyPressed(int keyCode) {
    // Only the latest press before the next tick is kept; the model clears it once processed.
    model.keyCode = keyCode;
  }

  public void keyReleased(int keyCode) { }

  public void hideNotify() { }

  /**
   * Cell width is one fifteenth of the first strip's width and is shared by all strips. Alignment
   * uses the string length, so a centred "AB" with cell 8 and spacing 1 moves x left by 9.
   */
  public final void drawText(Graphics g, Image[] fontImages, String text, int x, int y, int spacing, int anchor ) {
    byte[] b = text.getBytes();
    int charGap = 0;
    int position = 0;
    // Bounds of seven printable ASCII groups; group f is drawn from fontImages[f], and the
    // character's offset from range[f] is its cell index.
    int[] range = {
        0x21, 0x30, 0x3a, 0x41, 0x5b, 0x61, 0x7b, 0x7f
      };

    int width = fontImages[0].getWidth() / 15;
    int height = fontImages[0].getHeight();
    int xPos = 0;
    int yPos = 0;
    int charWidth = 0;
    int charWidthSum = 0;

    if ((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    if (((anchor & Graphics.HCENTER) != 0)) {
      charWidthSum = (text.length() * (width + spacing)) >> 1;
      x -= charWidthSum;
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      charWidthSum = (text.length() * (width + spacing));
      x -= charWidthSum;
    }


    // Each byte takes the cell at its own index, so spaces and unmatched characters leave gaps.
    for (int i = 0; i < b.length; i++) {
      xPos = i * (width + spacing);
      yPos = y;
      
      boolean ascii = b[i] > 0x20 && b[i] < 0x7f;
      
      if (ascii) {
        // Stops at the first group whose end lies above the byte; 'C' (0x43) lands in group 3 at
        // cell 2, so the strip is drawn two cells to the left inside the clip.
        for (int f = 0; true; f++) {
          int nsize = range[f + 1] - range[f];
          if (b[i] - range[f] >= nsize)
            continue;
    
          charWidth = b[i] - range[f];
          g.setClip(x + xPos, y, width, height);
          g.drawImage(fontImages[f], x + xPos - (charWidth * width), y, Graphics.TOP | Graphics.LEFT);
          break;
        }
      }
      else if (fontImages.length > 7) {
        char c = text.charAt(i);
        g.setClip(x + xPos, y, width, height);
        if (c > 0xbe && c < 0xe0) {
          charWidth = c - 191;
          g.drawImage(fontImages[7], x + xPos - (charWidth * width), y, Graphics.TOP | Graphics.LEFT);
        }
        else if (c > 0xdf && c < 0xfe) {
          charWidth = c - 224;
          g.drawImage(fontImages[8], x + xPos - (charWidth * width), y, Graphics.TOP | Graphics.LEFT);
        }
        else if (c == 0xa1) {
          charWidth = c - 161;
          g.drawImage(fontImages[9], x + xPos - (charWidth * width), y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // Resets the clip to the whole canvas, not to the caller's clip.
    g.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * The digit strip holds ten equal cells, 0 to 9 in order.
   */
  public static void drawNumber(Graphics g, Image fontImages, int number, int x, int y, int spacing, int anchor) {
    byte[] b = Integer.toString(number).getBytes();

    int charWidth = 0;
    int charWidthSum = 0;

    int width = fontImages.getWidth() / 10;
    int height = fontImages.getHeight();


    if ((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    if (((anchor & Graphics.HCENTER) != 0)) {
      // One cell per digit: 42 gives 2, 100 gives 3.
      charWidthSum = (b.length * (width + spacing)) >> 1;
      x -= charWidthSum;
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      charWidthSum = (b.length * (width + spacing));
      x -= charWidthSum;
    }

    // The caller's clip is restored after the digits.
    int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
    for (int i = 0; i < b.length; i++) {    	
      // Digit '7' gives cell 7, so the strip is drawn seven cells to the left of the clipped cell.
      charWidth = b[i] - 0x30;   
      g.setClip(x + i * (width + spacing), y, width, height);
      g.drawImage(fontImages, x + i * (width + spacing) - (charWidth * width), y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
    
}
