package com.torretia.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * GameView is the Canvas/Display layer of the game stack.
 * <p/>
 * Responsibilities:
 * <ul>
 *   <li>Own and render UI/game content on the screen</li>
 *   <li>Detect platform key codes for soft and directional keys</li>
 *   <li>Forward user input to the associated {@link GameModel}</li>
 *   <li>Draw sprites and text using loaded image resources</li>
 * </ul>
 */
public class GameView extends Canvas {

    public GameModel model;

    // ---- Soft key codes ----
    public static int softLeftKey;
    public static int softRightKey;

    // ---- Common device key codes (fallbacks) ----
    public static int fireKey = -5;
    public static int upKey = -1;
    public static int downKey = -2;
    public static int leftKey = -3;
    public static int rightKey = -4;

    public GameView(GameModel model) {
        super();
        // Must run before detectKeys() and drawing, since full-screen mode changes the canvas
        // size.
        setFullScreenMode(true);
        this.model = model;
        detectKeys();
    }

    public final void paint(Graphics g) {
        drawContent(g);
    }

    /** Render hook: concrete views should draw their content here (e.g., Sprite calls, text...). */
    public void drawContent(Graphics g) {
        // Subclasses should override and use (Graphics) to render specific elements.
    }

    /**
     * Requests a repaint of the display and services the repaint queue immediately.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /** Detect useful key codes across different phone vendors via name scanning. */
    public final void detectKeys() {
        // These defaults are kept when no later probe matches.
        softLeftKey = -6;
        softRightKey = -7;

        // Siemens phones use -1 and -4 for the soft keys.
        try {
            // This class exists only on Siemens devices, and finding it skips all name probing.
            Class.forName("com.siemens.mp.game.Light");
            softLeftKey = -1;
            softRightKey = -4;
            return;
        } catch (ClassNotFoundException cnfe) {
        }

        // Probe getKeyName() looking for strings (platform-specific).
        try {
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = 21;
                softRightKey = 22;
            }
            // Checked after 21, so -6/-7 wins when both are named as soft keys.
            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = -6;
                softRightKey = -7;
            }
        } catch (Exception e) {
        }

        int count;
        // A later match overrides an earlier one; getKeyName throws for invalid codes, which is
        // caught per code.
        for (count = -127; count < 127; count++) {
            try {
                // A name holding SOFT or SELECTION counts as a soft key, so it never also sets a
                // direction.
                if (getKeyName(count).toUpperCase().indexOf("SOFT") >= 0 || getKeyName(count).toUpperCase().indexOf("SELECTION") >= 0) {
                    // Soft key names.
                    if (getKeyName(count).indexOf("1") >= 0 || getKeyName(count).toUpperCase().indexOf("LEFT") >= 0) {
                        softLeftKey = count;
                    }
                    if (getKeyName(count).indexOf("2") >= 0 || getKeyName(count).toUpperCase().indexOf("RIGHT") >= 0) {
                        softRightKey = count;
                    }
                } else {
                    // Directional and fire key names.
                    if (getKeyName(count).toUpperCase().indexOf("UP") >= 0) {
                        upKey = count;
                    } else if (getKeyName(count).toUpperCase().indexOf("DOWN") >= 0) {
                        downKey = count;
                    } else if (getKeyName(count).toUpperCase().indexOf("LEFT") >= 0) {
                        leftKey = count;
                    } else if (getKeyName(count).toUpperCase().indexOf("RIGHT") >= 0) {
                        rightKey = count;
                    } else if (getKeyName(count).toUpperCase().indexOf("SELECT") >= 0 || getKeyName(count).toUpperCase().indexOf("FIRE") >= 0) {
                        fireKey = count;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void keyPressed(int key) {
        // Only the latest key per frame is kept; GameModel consumes it on the game thread.
        model.pendingKey = key;
    }

    public void keyReleased(int key) {
    }

    /** Suspend the game (state 15) when the app is hidden; -2 is the suspended state. */
    public final void hideNotify() {
        // Only state 15 is suspended; other states keep running while hidden.
        if ((model.currentState != -2) && (model.currentState == 15)) {
            model.paused = true;
            // Drops any key pressed before hiding so it isn't replayed on return.
            model.pendingKey = 0;
            model.previousState = model.currentState;
            model.currentState = -2;
        }
    }

    /**
     * Draws a sprite using the model part/action tables at (x,y).
     *
     * @param g graphics context
     * @param set sprite set index
     * @param frame frame index (row in frameData)
     * @param loop position within the frame
     * @param x screen x (horizontal center)
     * @param y screen y (bottom)
     * @param mirror true to horizontally flip
     */
    public final void drawSprite(Graphics g, int set, int frame, int loop, int x, int y, boolean mirror) {
        int part;
        byte[] frames = model.frameData[set][frame];
        // A frame entry picks an action, and the action lists its parts.
        short[] parts = model.frameIndexTable[set][frames[loop]];

        for (int pcs = 0; pcs < parts.length; pcs++) {
            // Each part packs the image index and the x/y offsets.
            part = model.partTable[set][parts[pcs]];
            // The mask undoes the sign extension done when the part was loaded.
            int imagePart = ((part >> 16) & 255);
            // dx and dy become signed bytes again, in the range -128..127.
            byte dx = (byte) ((part >> 8) & 255);
            byte dy = (byte) ((part) & 255);
            if (mirror) {
                g.drawRegion(model.spriteFrames[set][imagePart], 0, 0,
                        model.spriteFrames[set][imagePart].getWidth(),
                        model.spriteFrames[set][imagePart].getHeight(),
                        Sprite.TRANS_MIRROR, x + dx, y - dy, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawImage(model.spriteFrames[set][imagePart], x - dx, y - dy, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws text using image fonts packaged by character ranges.
     * <p/>
     * <b>Details:</b>
     * <ul>
     *   <li>Images 0-6 hold the ASCII ranges '!'-'/', '0'-'9', ':'-'@', 'A'-'Z', '['-'`', 'a'-'z', '{'-'~'.</li>
     *   <li>If more than 7 images are given, image 7 holds characters 191-223,
     *       image 8 characters 224-253 and image 9 the character 161.</li>
     *   <li>Each image is 15 glyphs wide.</li>
     * </ul>
     *
     * @param g graphics
     * @param imgGroup array of font images (grouped by glyph ranges)
     * @param str string to render
     * @param x x anchor
     * @param y y anchor; top edge unless BOTTOM is set in 'anchor'
     * @param kern horizontal spacing (pixels between chars)
     * @param anchor alignment flags (Graphics.HCENTER, Graphics.RIGHT, Graphics.BOTTOM)
     */
    public final void drawText(Graphics g, Image[] imgGroup, String str, int x, int y, int kern, int anchor) {
        // Uses the platform default encoding, so non-ASCII bytes may not match charAt() positions.
        byte[] bytes = str.getBytes();
        int rangeStart = 0;

        // Range boundaries; the final 127 only closes the last range and is never used as a group.
        int[] str_per_font = {'!', '0', ':', 'A', '[', 'a', '{', 127};
        // Glyph width is taken from image 0 alone, so all font images must use the same cell
        // width.
        int cWidth = imgGroup[0].getWidth() / 15;
        int cHeight = imgGroup[0].getHeight();
        int dist = 0;
        int index = 0;
        int chr = 0;

        // Vertical anchor.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cHeight;
        }
        // Horizontal anchor.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Width uses the string length, with kern counted once per character.
            dist = str.length() * (cWidth + kern);
            x -= dist >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            dist = str.length() * (cWidth + kern);
            x -= dist;
        }

        for (int asc = 0; asc < bytes.length; asc++) {
            if ((bytes[asc] > 32) && (bytes[asc] < 127)) {
                // Choose which font group to use based on character range.
                for (int i1 = 0; i1 < str_per_font.length; i1++) {
                    // Ranges are tested in order; the range is fixed by the first one whose end
                    // lies past the byte.
                    dist = str_per_font[i1 + 1] - str_per_font[i1];
                    rangeStart = str_per_font[i1];
                    index = bytes[asc] - rangeStart;
                    int clipX = x + (asc) * (cWidth + kern);
                    if (index < dist) {
                        // The clip shows one glyph cell; the image is shifted left by index cells.
                        g.setClip(clipX, y, cWidth, cHeight);
                        g.drawImage(imgGroup[i1], clipX - (index) * cWidth, y,
                            Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
            } else {
                if (imgGroup.length > 7) {
                    // Single-byte encodings only: for multibyte text asc no longer matches the
                    // char index.
                    chr = (int) str.charAt(asc);
                    // The clip and the images are placed with kern, as in the first branch.
                    g.setClip(x + (asc) * (cWidth + kern), y, cWidth, cHeight);
                    if ((chr > 190) && (chr < 224)) {
                        index = chr - 191;
                        g.drawImage(imgGroup[7], x + (asc) * (cWidth + kern)
                            - (index) * cWidth, y,
                            Graphics.TOP | Graphics.LEFT);
                    } else if ((chr > 223) && (chr < 254)) {
                        index = chr - 224;
                        g.drawImage(imgGroup[8], x + (asc) * (cWidth + kern) - (index)
                            * cWidth, y, Graphics.TOP | Graphics.LEFT);
                    } else if (chr == 161) {
                        index = chr - 161;
                        g.drawImage(imgGroup[9], x + (asc) * (cWidth + kern) - (index)
                            * cWidth, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Restore full-screen clip.
        g.setClip(0, 0, getWidth(), getHeight());
    }

}
