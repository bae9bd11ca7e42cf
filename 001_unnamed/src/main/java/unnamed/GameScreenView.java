/*
 * Draws the game's screens on a MIDP canvas. drawContent runs once per frame and dispatches on
 * gameState.currentState to menu, dialog, story-text, splash and loading screens, or to drawGame
 * for play. drawGame rebuilds a cached floor layer only when GameState.viewChanged is set, then
 * paints units in two row-by-row passes so that walls and front tiles overlap them, followed by
 * the radar, HUD bars, hint panel, timer and goal counters. Text pages are word-wrapped from
 * GameState.currentPick, and the wrappers write GameState.lastSelected where a page stopped; the
 * story and help screens read it to decide on NEXT or SKIP. Layout numbers are static, derived
 * from the screen size in computeLayout, which the constructor and sizeChanged run before drawing
 * uses them.
 */
package unnamed;

import com.torretia.framework.GameFrameworkMIDlet;
import com.torretia.framework.GameModel;
import com.torretia.framework.GameView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the shared GameState it reads and mutates while drawing; the layout fields are static, so
 * every instance shares them.
 */
public final class GameScreenView
        extends GameView {
    /**
     * Model read by every draw method; drawing also writes to it (blinkOn, panelSlide, leftX,
     * rightX, menuScroll, lastPendingCount, minimapDirty), so each drawn frame changes state.
     */
    public GameState gameState;
    /**
     * Graphics that drawGame repaints the floor tiles into whenever GameState.viewChanged is set;
     * it must be non-null before state 15 is drawn with that flag set.
     */
    public static Graphics bufferGraphics;
    /**
     * Graphics the minimap cells are painted into when gameState.minimapDirty is set.
     */
    public static Graphics minimapGraphics;
    /**
     * Canvas size in pixels, written by the constructor and by sizeChanged; being static, the last
     * view created or resized decides it.
     */
    public static int screenWidth;
    public static int centerX;
    public static int screenHeight;
    /**
     * Loading-bar geometry, scaled in computeLayout from a 176 x 220 reference layout.
     */
    public static int barX;
    public static int barY;
    public static int barWidth;
    /**
     * barWidth split into 12 steps: barUnitWidth per pending step, and barRemainder added on the
     * last step, so a full bar fills barWidth exactly.
     */
    public static int barUnitWidth;
    public static int barRemainder;
    /**
     * Font.getFont(face, style, size) with face 0 the system face; style 1 is bold, size 0 medium
     * and size 8 small, so this is bold medium, boldFont is bold small and smallFont plain small.
     */
    private static final Font titleFont = Font.getFont(0, 1, 0);
    private static final Font boldFont = Font.getFont(0, 1, 8);
    private static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Soft-key captions picked by index throughout drawContent, e.g. 5 CONTINUE, 6 MENU, 7 NEXT, 8
     * SKIP; reordering them changes what those screens show.
     */
    public static final String[] menuLabels = new String[]{"SELECT", "TOGGLE", "BACK", "YES", "NO", "CONTINUE", "MENU", "NEXT", "SKIP", "MAP"};
    /**
     * Dialog lines picked by index; 1 and 8 are drawn on consecutive lines of the new-game screen
     * to form a single question.
     */
    public static final String[] dialogTexts = new String[]{"Quit Game?", "Delete Previous", "Game Over", "Game Paused. Return to Menu?", "Game Paused", "Enable Sounds?", "Enable Tutorial?", "Return to Menu?", "Saved Game?"};
    /**
     * Main menu entries indexed by gameState.menuIndex; entry 1 reuses the CONTINUE label, and the
     * submenu switch in drawContent depends on this order.
     */
    public static final String[] mainMenuItems = new String[]{"NEW GAME", menuLabels[5], "OPTIONS", "HELP", "ABOUT", "QUIT"};
    public static final String[] optionNames = new String[]{"Sound", "Tutorial"};
    public static final String[] onOffLabels = new String[]{"ON", "OFF"};
    /**
     * Loading captions chosen from pendingCount; several counts share a caption, e.g. counts 6 to
     * 8 all show index 5, and 12 or more show the last one.
     */
    public static final String[] loadingTexts = new String[]{"Initializing...", "Loading sounds...", "Loading items...", "Checking options...", "Spawning player...", "Assigning seats...", "Generating plane...", "Adding snakes..."};
    /**
     * Entry 0 is the help page, word-wrapped by drawWrappedText from the main menu.
     */
    private static final String[] helpText = new String[]{"Press 2,4,6,8 or the navigational joystick to move.  Hold 5 or the navigational button to use your stomp attack. Press 0 to use the special taser attack and deal more damage. Press the Right Soft Key to pause the game or exit to the main menu. Press the Left Soft Key to show or hide your plane map.", "boo"};
    // Lines starting with '%' are headings, "%%" adds extra spacing before them.
    private static final String[] creditLines = new String[]{"%%Licensed &", "%Published by", "Northwind Media", "%%Northwind Media AG", "Example Street 1", "00000 Sample City", "(Country)", "www.publisher.example", "%%Northwind Media LLC", "100 Example Avenue,", "1st floor", "Sample Town, ST ", "00000 (Country)", "www.publisher-us.example", "%%Programming", "Alex Rivera", "Sam Carter", "Jordan Lee", "Chris Morgan", "%%Art", "Taylor Brooks", "Casey Hill", "Robin Gray", "%%Sounds", "Drew Parker", "Pat Quinn", "%%QA Lead", "Jesse Reed", "%%Design", "Alex Rivera", "Taylor Brooks", "Kelly Stone", "%%Producer", "Riley Hart", "Avery Lane", "%%Snakes On A Plane", "%SoaP v" + GameFrameworkMIDlet.version, "Example Studio Inc.", "www.studio.example"};
    /**
     * 33 is Graphics.BOTTOM | Graphics.HCENTER; it is used for centred captions and for tile
     * images, so a tile's coordinates name its bottom-centre.
     */
    public static int textAnchor = 33;
    /**
     * These static initialisers run while screenWidth and screenHeight are still 0, so hudLeftY
     * starts at -25 and hudRightX at -20; computeLayout assigns the screen-based values before any
     * drawing uses them.
     */
    public static int hudLeftX = 20;
    public static int hudLeftY = screenHeight - 25;
    public static int hudRightX = screenWidth - 20;
    public static int hudRightY = screenHeight;
    public static int hudMidX = 27;
    public static int hudMidY = screenHeight - 15;
    /**
     * Tile rows drawn on each side of GameState.cameraRow; set by computeLayout.
     */
    public int rowCount;
    /**
     * Tile columns drawn on each side of GameState.cameraCol; set by computeLayout.
     */
    public int columnCount;
    /**
     * Pixel shift of the first drawn column so that the camera column lands in the middle; between
     * 24 and 55 after computeLayout.
     */
    public int offsetX;
    /**
     * Lines per page in drawPanel, reset from its mode on each call.
     */
    public int lineCount;
    /**
     * Panel box height in drawPanel, reset on each call.
     */
    public int boxHeight;

    /**
     * Full-screen mode is switched on before the size is read, so getWidth and getHeight report
     * the whole display; computeLayout then derives the layout values from those sizes.
     */
    public GameScreenView(GameState gameState) {
        super(gameState);
        Font.getFont(0, 3, 16);
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.gameState = gameState;
        this.computeLayout();
    }

    /**
     * Paints the current state once per frame. Outside loading and states 0 and 14 it first
     * toggles blinkOn, so blinking elements alternate colour between frames, then switches on
     * currentState; a state without a case paints nothing.
     */
    public final void drawContent(Graphics graphics) {
        if (!this.gameState.isLoading && this.gameState.currentState != 14 && this.gameState.currentState != 0) {
            this.gameState.blinkOn = !this.gameState.blinkOn;
            switch (this.gameState.currentState) {
                // Dripping red columns: each frame even columns (x = n * 10, 25 wide) grow 1 to 3
                // px, odd columns (x = 10 + n * 20, 10 wide) grow 2 to 3 px, and column 5 gains
                // another 1 to 2. Math.abs keeps the random remainder non-negative; a remainder of
                // -2 from nextInt() % 3 becomes 2, giving +3.
                case 2: {
                    int n;
                    graphics.setColor(0xFF0000);
                    graphics.setColor(0x880000);
                    for (n = 0; n < GameState.waveHeights.length; ++n) {
                        if (n % 2 == 0) {
                            graphics.fillRoundRect(n * 10, -40, 25, 20 + GameState.waveHeights[n], 30, 40);
                            int[] nArray = GameState.waveHeights;
                            int n2 = n;
                            nArray[n2] = nArray[n2] + (Math.abs(GameState.random.nextInt() % 3) + 1);
                        } else {
                            graphics.fillRoundRect(10 + n * 20, -40, 10, 20 + GameState.waveHeights[n], 20, 20);
                            int[] nArray = GameState.waveHeights;
                            int n3 = n;
                            nArray[n3] = nArray[n3] + (Math.abs(GameState.random.nextInt() % 2) + 2);
                            if (n == 5) {
                                int[] nArray2 = GameState.waveHeights;
                                int n4 = n;
                                nArray2[n4] = nArray2[n4] + (Math.abs(GameState.random.nextInt() % 2) + 1);
                            }
                        }
                        // Caps a column at screenHeight + 100 so heights stop growing once the
                        // drip is well past the bottom edge.
                        if (GameState.waveHeights[n] <= screenHeight + 100) continue;
                        GameState.waveHeights[n] = screenHeight + 100;
                    }
                    // Bottom band one text line plus 2 px tall, in the drip colour, behind the
                    // soft-key captions.
                    graphics.fillRect(0, screenHeight - this.gameState.lineHeight - 2, screenWidth, this.gameState.lineHeight + 2);
                    graphics.setColor(0xFFFFFF);
                    // Anchor 33 puts the bottom-centre of image 1 at 40% of the screen height,
                    // e.g. y = 88 on a 220 px screen.
                    graphics.drawImage(this.gameState.images[1], centerX, screenHeight * 4 / 10, 33);
                    this.drawSoftKeys(graphics, menuLabels[5], menuLabels[6]);
                    return;
                }
                // Pause notice one text line below the centre, with CONTINUE on the left key only.
                case -2: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(boldFont);
                    graphics.setColor(0xFFFFFF);
                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[4], centerX, (screenHeight >> 1) + this.gameState.lineHeight, textAnchor);
                    this.drawBorder(graphics);
                    this.drawSoftKeys(graphics, menuLabels[5], "");
                    return;
                }
                // States 3 to 5 show image 0 centred (anchor 3 is HCENTER | VCENTER) on a black or
                // white background.
                case 3: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.gameState.images[0], screenWidth >> 1, screenHeight >> 1, 3);
                    return;
                }
                case 4: {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.gameState.images[0], screenWidth >> 1, screenHeight >> 1, 3);
                    graphics.setColor(2368682);
                    return;
                }
                case 5: {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(this.gameState.images[0], screenWidth >> 1, screenHeight >> 1, 3);
                    return;
                }
                // Closing story page. drawWrappedText stores in GameState.lastSelected where the
                // page stopped; SKIP is added only when that value is non-negative and differs
                // from currentPick, the offset this page started at.
                case 9: {
                    String string = "The remaining snakes are quickly dispatched by Flynn and the other passengers. One of the rescued passengers turned out to be a rookie pilot and the plane was landed safely while emergency services arrived. Flynn and Jones have saved the day, and they aren't looking forward to the return flight to Hawaii. Maybe they'll take the cruise ship back...";
                    this.drawWrappedText(graphics, string);
                    graphics.setColor(0xFFFFFF);
                    this.drawSoftKeys(graphics, menuLabels[7], "");
                    if (GameState.currentPick != GameState.lastSelected && GameState.lastSelected >= 0) {
                        graphics.setColor(0xFFFFFF);
                        this.drawSoftKeys(graphics, "", menuLabels[8]);
                    }
                    return;
                }
                // Pause dialog asking whether to return to the menu: YES on the left key, NO on
                // the right.
                case 10: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(boldFont);
                    graphics.setColor(0xFFFFFF);
                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[4], centerX, screenHeight >> 1, textAnchor);
                    graphics.setColor(0xFFFFFF);
                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[7], centerX, (screenHeight >> 1) + this.gameState.lineHeight, textAnchor);
                    this.drawBorder(graphics);
                    this.drawSoftKeys(graphics, menuLabels[3], menuLabels[4]);
                    return;
                }
                // Main menu. While submenuOpen is false, a title animation advances one step per
                // frame through state kept in gameState: panelSlide widens a reveal band, then
                // leftX and rightX slide two images in, and only then is the menu caption drawn.
                case 6: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (!this.gameState.submenuOpen) {
                        graphics.drawImage(this.gameState.images[1], screenWidth >> 1, screenHeight - 58, 33);
                        // The two black rectangles leave visible the band from y = 95 - panelSlide
                        // to 55 + panelSlide: at panelSlide 20 it is empty, at 40 it spans y 55 to
                        // 95.
                        this.gameState.panelSlide += 2;
                        graphics.fillRect(0, 0, screenWidth, 95 - this.gameState.panelSlide);
                        graphics.fillRect(0, 55 + this.gameState.panelSlide, screenWidth, screenHeight);
                        // Nothing more is drawn until panelSlide reaches half the screen height;
                        // at 2 px per frame that takes 55 frames on a 220 px screen.
                        if (this.gameState.panelSlide < screenHeight >> 1) return;
                        {
                            int n = screenWidth - 14;
                            // Images 2 and 3 move 4 px per frame towards x = 14 and x =
                            // screenWidth - 14 and are clamped there; the caption appears only
                            // once both have arrived.
                            this.gameState.leftX += 4;
                            this.gameState.rightX -= 4;
                            if (this.gameState.leftX > 14) {
                                this.gameState.leftX = 14;
                            }
                            if (this.gameState.rightX < n) {
                                this.gameState.rightX = n;
                            }
                            graphics.drawImage(this.gameState.images[2], this.gameState.leftX, (screenHeight >> 1) - 23, 36);
                            graphics.drawImage(this.gameState.images[3], this.gameState.rightX, (screenHeight >> 1) - 12, 40);
                            if (this.gameState.leftX < 14) return;
                            if (this.gameState.rightX > n) return;
                        }
                        int n = 0;
                        graphics.setFont(titleFont);
                        graphics.setColor(0);
                        // Black outline drawn around the red menu caption.
                        graphics.drawString("<< " + mainMenuItems[this.gameState.menuIndex] + " >>", screenWidth >> 1, screenHeight - 41 + 1 + 20, 33);
                        graphics.drawString("<< " + mainMenuItems[this.gameState.menuIndex] + " >>", screenWidth >> 1, screenHeight - 41 - 1 + 20, 33);
                        graphics.drawString("<< " + mainMenuItems[this.gameState.menuIndex] + " >>", (screenWidth >> 1) + 1, screenHeight - 41 + 20, 33);
                        graphics.drawString("<< " + mainMenuItems[this.gameState.menuIndex] + " >>", (screenWidth >> 1) - 1, screenHeight - 41 + 20, 33);
                        graphics.setColor(0xFF0000);
                        // The red caption goes last, over four black copies offset by one pixel
                        // up, down, right and left; all five share the bottom-centre anchor at y =
                        // screenHeight - 21.
                        graphics.drawString("<< " + mainMenuItems[this.gameState.menuIndex] + " >>", screenWidth >> 1, screenHeight - 41 + 20, 33);
                        graphics.setFont(boldFont);
                        graphics.setColor(4802889);
                        this.drawSoftKeys(graphics, menuLabels[0], "");
                        return;
                    }
                    // Submenu for the entry at menuIndex; index 1 has no case here, so the switch
                    // draws nothing for it.
                    graphics.setColor(65280);
                    graphics.setFont(titleFont);
                    switch (this.gameState.menuIndex) {
                        // New game while a save exists: two lines forming one question, answered
                        // with YES or NO.
                        case 0: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setFont(boldFont);
                            graphics.setColor(4802889);
                            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[1], centerX, screenHeight >> 1, textAnchor);
                            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[8], centerX, (screenHeight >> 1) + this.gameState.lineHeight, textAnchor);
                            this.drawBorder(graphics);
                            this.drawSoftKeys(graphics, menuLabels[3], menuLabels[4]);
                            return;
                        }
                        // Help page; NEXT appears only while the wrapper reports text left after
                        // this page, using the same lastSelected test as the story screens.
                        case 3: {
                            this.drawWrappedText(graphics, helpText[0]);
                            graphics.setColor(0xFFFFFF);
                            if (GameState.currentPick != GameState.lastSelected && GameState.lastSelected >= 0) {
                                graphics.setColor(0xFFFFFF);
                                this.drawSoftKeys(graphics, menuLabels[7], "");
                            }
                            break;
                        }
                        case 5: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setFont(boldFont);
                            graphics.setColor(0xFFFFFF);
                            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[0], centerX, screenHeight >> 1, textAnchor);
                            this.drawBorder(graphics);
                            this.drawSoftKeys(graphics, menuLabels[3], menuLabels[4]);
                            return;
                        }
                        // Options: the row equal to optionsRow uses glyph set 0 and the other row
                        // glyph set 1, which marks the selection; each row shows ON or OFF from
                        // musicEnabled or hintsEnabled.
                        case 2: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // Row spacing is measured from titleFont, set just before this switch,
                            // plus 10 px, although the rows are then drawn in a smaller bold font.
                            int lineStep = graphics.getFont().getHeight() + 10;
                            int x = screenWidth >> 1;
                            int n = (screenHeight >> 1) - 20;
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(Font.getFont(0, 1, 8));
                            int n3 = this.gameState.optionsRow == 0 ? 0 : 1;
                            if (this.gameState.musicEnabled) {
                                this.drawLabeledImage(graphics, this.gameState.extraImageGroups[n3], optionNames[0] + ":  " + onOffLabels[0], x, n, 17);
                            } else {
                                this.drawLabeledImage(graphics, this.gameState.extraImageGroups[n3], optionNames[0] + ":  " + onOffLabels[1], x, n, 17);
                            }
                            n += lineStep;
                            graphics.setColor(0xFFFFFF);
                            graphics.setFont(Font.getFont(0, 1, 8));
                            int n4 = this.gameState.optionsRow == 1 ? 0 : 1;
                            if (this.gameState.hintsEnabled) {
                                this.drawLabeledImage(graphics, this.gameState.extraImageGroups[n4], optionNames[1] + ":  " + onOffLabels[0], x, n, 17);
                            } else {
                                this.drawLabeledImage(graphics, this.gameState.extraImageGroups[n4], optionNames[1] + ":  " + onOffLabels[1], x, n, 17);
                            }
                            graphics.setColor(4802889);
                            this.drawBorder(graphics);
                            this.drawSoftKeys(graphics, menuLabels[1], "");
                            break;
                        }
                        // Scrolling credits: the first line starts one step below the centre and
                        // everything moves up by menuScroll.
                        case 4: {
                            int n;
                            int n5;
                            graphics.setFont(smallFont);
                            int n6 = graphics.getFont().getHeight() + 2;
                            int n7 = screenWidth >> 1;
                            n5 = (screenHeight >> 1) + n6 - this.gameState.menuScroll;
                            for (n = 0; n < creditLines.length; ++n) {
                                int n9 = 0;
                                // A line starting with '%' is a heading drawn with glyph set 1; a
                                // second '%' adds two extra steps of spacing above it.
                                if (creditLines[n].charAt(0) == '%') {
                                    n9 = 1;
                                    if (creditLines[n].charAt(1) == '%') {
                                        n5 += n6 + n6;
                                    }
                                }
                                // The last four lines are held no higher than one step above the
                                // centre, so the closing block stops mid-screen while earlier
                                // lines scroll off the top.
                                if (n > creditLines.length - 5 && n5 <= (screenHeight >> 1) - n6) {
                                    n5 = (screenHeight >> 1) - n6;
                                }
                                // Lines more than 20 px outside the screen are not drawn but still
                                // advance y.
                                if (n5 >= -20 && n5 < screenHeight + 20) {
                                    int n10 = n9;
                                    // Strips the heading markers: lastIndexOf(37) finds the last
                                    // '%', so "%%Art" becomes "Art", while a plain line stays
                                    // whole because lastIndexOf returns -1.
                                    String string = creditLines[n].substring(creditLines[n].lastIndexOf(37) + 1);
                                    int n11 = n5;
                                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[n10], string, n7, n11, textAnchor);
                                }
                                n5 += n6;
                            }
                            // Scrolling goes on by 2 px per frame while the position after the
                            // last line lies below three steps above the centre.
                            if (n5 > (screenHeight >> 1) - n6 * 3) {
                                this.gameState.menuScroll += 2;
                            }
                            break;
                        }
                    }
                    // BACK on the right key for the submenus without a YES/NO pair; new game and
                    // quit have already drawn their keys.
                    if (this.gameState.menuIndex != 0 && this.gameState.menuIndex != 5) {
                        this.drawSoftKeys(graphics, "", menuLabels[2]);
                        return;
                    }
                    return;
                }
                // Story page for the current phase; a phase other than 1 to 5 gets no text, only
                // the keys.
                case 11: {
                    String string;
                    switch (this.gameState.phase) {
                        case 1: {
                            string = "FBI agent Nelville Flynn is on a routine assignment to escort ordinary Hawaiian teenager Sean Jones, to testify for a murder trial in Los Angeles. They are enjoying their 1st class accommodations aboard South Pacific Airline when suddenly...";
                            this.drawWrappedText(graphics, string);
                            break;
                        }
                        case 2: {
                            string = "Now that Jones is safe, go and save the other passengers by killing the snakes attacking them before time runs out. Passengers are marked as gold dots on your plane map.";
                            this.drawWrappedText(graphics, string);
                            break;
                        }
                        case 3: {
                            string = "You did it! The other passengers have been rescued. But wait... the snakes are now inside the plane's electrical system! You must find the repair tools before the system is destroyed and the plane crashes. Tools are marked as white dots on your plane map.";
                            this.drawWrappedText(graphics, string);
                            break;
                        }
                        case 4: {
                            string = "Meanwhile back at the cargo area, some of the rescued passengers were bitten by snakes. With Flynn busy collecting tools, Jones must cure the poisoned passengers by creating an antivenom. Find the ingredients to the antivenom before time runs out. Ingredients are marked as white dots on your plane map.";
                            this.drawWrappedText(graphics, string);
                            break;
                        }
                        case 5: {
                            string = "Well done! With complete ingredients, the antivenom can now be administered to the dying passengers. Jones hurries back to the cargo level. But back at the 1st class area...";
                            this.drawWrappedText(graphics, string);
                            break;
                        }
                    }
                    graphics.setColor(0xFFFFFF);
                    this.drawSoftKeys(graphics, menuLabels[7], "");
                    if (GameState.currentPick != GameState.lastSelected && GameState.lastSelected >= 0) {
                        graphics.setColor(0xFFFFFF);
                        this.drawSoftKeys(graphics, "", menuLabels[8]);
                    }
                    return;
                }
                case 13: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(boldFont);
                    graphics.setColor(0xFFFFFF);
                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[6], centerX, screenHeight >> 1, textAnchor);
                    this.drawBorder(graphics);
                    this.drawSoftKeys(graphics, menuLabels[3], menuLabels[4]);
                    return;
                }
                case 12: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(boldFont);
                    graphics.setColor(0xFFFFFF);
                    this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], dialogTexts[5], centerX, screenHeight >> 1, textAnchor);
                    this.drawBorder(graphics);
                    this.drawSoftKeys(graphics, menuLabels[3], menuLabels[4]);
                    return;
                }
                case 15: {
                    this.drawGame(graphics);
                    return;
                }
            }
            return;
        }
        // Reached for state 0: a plain loading caption one text line above the bar position.
        if (this.gameState.currentState == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[2], "Loading...", centerX, barY - 1 - this.gameState.lineHeight, textAnchor);
            return;
        }
        // Loading screen: redraw only when the loading step changed.
        if (this.gameState.lastPendingCount != ((GameModel) this.gameState).pendingCount) {
            // Recording the count means later frames skip repainting until pendingCount changes
            // again; the clip is reset to the full screen before clearing.
            this.gameState.lastPendingCount = ((GameModel) this.gameState).pendingCount;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            // Outline 1 px larger than the bar on every side; the bar itself is 8 px high.
            graphics.fillRect(barX - 1, barY - 1, barWidth + 2, 10);
            graphics.setColor(32512);
            // The fill grows by barUnitWidth per pending step, and from 12 on it is the full
            // barWidth including the remainder. Example at 176 px wide: barWidth 128, unit 10,
            // remainder 8, so count 5 gives 50 px and count 12 gives 128.
            int n = ((GameModel) this.gameState).pendingCount >= 12 ? 12 * barUnitWidth + barRemainder : ((GameModel) this.gameState).pendingCount * barUnitWidth;
            graphics.fillRect(barX, barY, n, 8);
            graphics.setFont(Font.getFont(0, 1, 8));
            String string = null;
            switch (((GameModel) this.gameState).pendingCount) {
                case 0: {
                    string = loadingTexts[0];
                    break;
                }
                case 1: {
                    string = loadingTexts[1];
                    break;
                }
                case 2: {
                    string = loadingTexts[2];
                    break;
                }
                case 3: {
                    string = loadingTexts[3];
                    break;
                }
                case 4:
                case 5: {
                    string = loadingTexts[4];
                    break;
                }
                case 6:
                case 7:
                case 8: {
                    string = loadingTexts[5];
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    string = loadingTexts[6];
                    break;
                }
                default: {
                    string = loadingTexts[7];
                }
            }
            // Caption centred one text line above the bar.
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[2], string, screenWidth >> 1, barY - 1 - this.gameState.lineHeight, 33);
        }
    }

    /**
     * Paints one frame of play. Visible tiles are rows cameraRow - rowCount to cameraRow +
     * rowCount - 1 and columns cameraCol - columnCount + 1 to cameraCol + columnCount - 1, limited
     * to the 23 x 16 grid; e.g. rowCount 5 with cameraRow 10 gives rows 5 to 14.
     */
    private void drawGame(Graphics graphics) {
        int n;
        int n2;
        int n3;
        int n4;
        int n5 = 0;
        int n6 = 0;
        int n7 = GameState.cameraRow - this.rowCount;
        int n8 = GameState.cameraRow + this.rowCount;
        int n9 = GameState.cameraCol - (this.columnCount - 1);
        int n10 = GameState.cameraCol + this.columnCount;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Rebuild the static floor layer in the off-screen buffer.
        if (GameState.viewChanged) {
            // Cleared first, so later frames reuse the cached layer until viewChanged is set
            // again.
            GameState.viewChanged = false;
            bufferGraphics.setClip(0, 0, GameState.bufferWidth, GameState.bufferHeight);
            bufferGraphics.setColor(460576);
            bufferGraphics.fillRect(0, 0, GameState.bufferWidth, GameState.bufferHeight);
            // offsetX lies between 24 and 55, so the byte cast keeps -offsetX exactly; it is the x
            // before the first column, since x grows by 32 before each tile is drawn.
            byte by = (byte)(-this.offsetX);
            for (n4 = n7; n4 < n8 && n4 < 23; ++n4) {
                // y advances before the negative-row checks, so rows above the map still take
                // their 32 px and later rows stay aligned.
                n5 += 32;
                if (n4 < -3) continue;
                n3 = by;
                if (n4 < 0) continue;
                // Columns likewise add 32 to x before negative columns are skipped.
                for (n2 = n9; n2 < n10 && n2 < 16; ++n2) {
                    n3 += 32;
                    if (n2 < -3) continue;
                    if (n2 < 0) continue;
                    switch (this.gameState.levelIndex) {
                        case 0: {
                            // Level 0 floor: values -1, 5, 6, 7 and 14 are left empty here; 5, 6,
                            // 7 and 14 are drawn over the units in the front-tile pass.
                            switch (GameState.terrainCost[n4][n2]) {
                                case -1: 
                                case 5: 
                                case 6: 
                                case 7: 
                                case 14: {
                                    break;
                                }
                                case 1: {
                                    // A cost-1 tile directly above a 5, 6 or 7 tile is drawn as
                                    // three pieces from group 9 instead of its own image; the row
                                    // < 22 test keeps row + 1 inside the 23 rows.
                                    if (n4 < 22 && (GameState.terrainCost[n4 + 1][n2] == 5 || GameState.terrainCost[n4 + 1][n2] == 6 || GameState.terrainCost[n4 + 1][n2] == 7)) {
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][0], n3, n5 - 21, textAnchor);
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][1], n3 - 13, n5 - 2, textAnchor);
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][1], n3 + 13, n5 - 2, textAnchor);
                                        break;
                                    }
                                    bufferGraphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n4][n2]], n3, n5, textAnchor);
                                    break;
                                }
                                default: {
                                    bufferGraphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n4][n2]], n3, n5, textAnchor);
                                }
                            }
                            break;
                        }
                        case 1: 
                        case 2: 
                        case 3: {
                            // Levels 1 to 3 work like level 0 with pieces 2 and 3 of group 9, and
                            // also leave value 15 to the front pass.
                            switch (GameState.terrainCost[n4][n2]) {
                                case -1: 
                                case 5: 
                                case 6: 
                                case 7: 
                                case 14: 
                                case 15: {
                                    break;
                                }
                                case 1: {
                                    if (n4 < 22 && (GameState.terrainCost[n4 + 1][n2] == 5 || GameState.terrainCost[n4 + 1][n2] == 6 || GameState.terrainCost[n4 + 1][n2] == 7)) {
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][2], n3, n5 - 21, textAnchor);
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][3], n3 - 13, n5 - 2, textAnchor);
                                        bufferGraphics.drawImage(this.gameState.imageGroups[9][3], n3 + 13, n5 - 2, textAnchor);
                                        break;
                                    }
                                    bufferGraphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n4][n2]], n3, n5, textAnchor);
                                    break;
                                }
                                default: {
                                    bufferGraphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n4][n2]], n3, n5, textAnchor);
                                }
                            }
                            break;
                        }
                        case 4: 
                        case 5: {
                            // Levels 4 and 5 skip -1, 6, 7 and 8 in the floor; 6, 7 and 8 are
                            // drawn in the front pass.
                            switch (GameState.terrainCost[n4][n2]) {
                                case -1: 
                                case 6: 
                                case 7: 
                                case 8: {
                                    break;
                                }
                                default: {
                                    bufferGraphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n4][n2]], n3, n5, textAnchor);
                                }
                            }
                            break;
                        }
                    }
                    // A positive animSet value adds overlay image animSet - 1 from group 8 on top
                    // of the floor tile.
                    if (this.gameState.animSet[n4][n2] > 0) {
                        bufferGraphics.drawImage(this.gameState.imageGroups[8][this.gameState.animSet[n4][n2] - 1], n3, n5, textAnchor);
                    }
                }
            }
        }
        // Anchor 20 is TOP | LEFT; the cached layer is shifted by the camera's in-tile offsets and
        // 16 px up, so scrolling within a tile needs no rebuild.
        graphics.drawImage(GameState.backBuffer, -GameState.cameraOffsetX, -(GameState.cameraOffsetY + 16), 20);
        // The unit passes use the same shift, so the first row's y after its increment is 16 -
        // cameraOffsetY, matching the layer.
        n5 = -GameState.cameraOffsetY - 16;
        n4 = -(this.offsetX + GameState.cameraOffsetX);
        for (n3 = n7; n3 < n8 && n3 < 23; ++n3) {
            n5 += 32;
            if (n3 < -3) continue;
            n2 = n4;
            if (n3 < 0) continue;
            for (n = n9; n < n10 && n < 16; ++n) {
                n2 += 32;
                if (n < -3) continue;
                if (n < 0) continue;
                // Collectables lie under the units: placement 1 in phase 3 and placement 2 in
                // phase 4, drawn 5 px higher.
                if (this.gameState.phase == 3) {
                    if (GameState.currentPlacement[n3][n] == 1) {
                        graphics.drawImage(this.gameState.imageGroups[1][0], n2, n5 - 5, textAnchor);
                    }
                } else if (this.gameState.phase == 4 && GameState.currentPlacement[n3][n] == 2) {
                    graphics.drawImage(this.gameState.imageGroups[2][0], n2, n5 - 5, textAnchor);
                }
                graphics.setColor(0xFF0000);
                // A cell's unit index is occupancy - 1, or alternateGrid - 1 when occupancy holds
                // none; cells equal to blankValue, or with neither grid positive, are skipped.
                // Example: occupancy 3 means units[2].
                if (GameState.occupancy[n3][n] <= 0 && GameState.alternateGrid[n3][n] <= 0 || GameState.occupancy[n3][n] == GameState.blankValue) continue;
                int n13 = GameState.occupancy[n3][n] - 1;
                if (n13 < 0) {
                    n13 = GameState.alternateGrid[n3][n] - 1;
                }
                // Types 0, 1 and 4 are left to the second pass, where they are depth-ordered
                // against each other.
                if (GameState.units[n13][0] == 0 || GameState.units[n13][0] == 1 || GameState.units[n13][0] == 4) continue;
                boolean bl = false;
                // Target ring when the player faces this cell.
                switch (GameState.units[0][5]) {
                    // units[0] is read as the player: index 1 is its column, 2 its row, 5 its
                    // facing; facing 0 targets the cell above, 1 below, 2 left and 3 right.
                    case 0: {
                        if (GameState.units[0][1] != n || GameState.units[0][2] - 1 != n3) break;
                        bl = true;
                        break;
                    }
                    case 1: {
                        if (GameState.units[0][1] != n || GameState.units[0][2] + 1 != n3) break;
                        bl = true;
                        break;
                    }
                    case 2: {
                        if (GameState.units[0][1] - 1 != n || GameState.units[0][2] != n3) break;
                        bl = true;
                        break;
                    }
                    case 3: {
                        if (GameState.units[0][1] + 1 != n || GameState.units[0][2] != n3) break;
                        bl = true;
                        break;
                    }
                }
                if (bl) {
                    int n14 = n2 + GameState.units[n13][3];
                    // A 32 x 16 ellipse around the unit, using units[3] and units[4] as its pixel
                    // offsets inside the cell.
                    graphics.drawArc(n14 - 32, n5 + GameState.units[n13][4] - 32 - 8, 32, 16, 0, 360);
                }
                // Units whose cell above is at or past blockThreshold are skipped here; the second
                // pass draws them after the tiles of the row above.
                if (GameState.terrainCost[GameState.units[n13][2] - 1][GameState.units[n13][1]] >= GameState.blockThreshold) continue;
                // Type 5 is drawn 16 px left and 48 px lower than its offsets; when units[12] is
                // 14 and units[7] is 2 or more, a group 6 image picked by units[7] parity follows,
                // 16 px lower per units[7] step and 8 px per units[9].
                if (GameState.units[n13][0] == 5) {
                    this.drawEntity(graphics, n13, GameState.units[n13][0], n2, n5, GameState.units[n13][3] - 16, GameState.units[n13][4] + 32 + 16);
                    if (GameState.units[n13][12] == 14 && GameState.units[n13][7] >= 2) {
                        graphics.drawImage(this.gameState.imageGroups[6][GameState.units[n13][7] % 2], n2 + GameState.units[n13][3] - 16, n5 + (GameState.units[n13][7] << 4) + (GameState.units[n13][9] << 3), 17);
                        continue;
                    }
                    continue;
                }
                if (GameState.units[n13][0] == 6) {
                    this.drawEntity(graphics, n13, GameState.units[n13][0], n2, n5, GameState.units[n13][3], GameState.units[n13][4] - 16);
                    continue;
                }
                // Units facing 0 or 1, and type 3 units, are drawn here; a sideways unit is
                // deferred when either diagonal neighbour in the row above blocks.
                if (GameState.units[n13][5] == 0 || GameState.units[n13][5] == 1 || GameState.units[n13][0] == 3) {
                    this.drawEntity(graphics, n13, GameState.units[n13][0], n2, n5, GameState.units[n13][3] - 16, GameState.units[n13][4]);
                    continue;
                }
                if (GameState.terrainCost[GameState.units[n13][2] - 1][GameState.units[n13][1] - 1] >= GameState.blockThreshold || GameState.terrainCost[GameState.units[n13][2] - 1][GameState.units[n13][1] + 1] >= GameState.blockThreshold) continue;
                this.drawEntity(graphics, n13, GameState.units[n13][0], n2, n5, GameState.units[n13][3] - 16, GameState.units[n13][4]);
            }
        }
        // The second pass repeats the rows plus one more below (n8 + 1), drawing the deferred
        // units and then each cell's front tiles so they cover what lies behind.
        n5 = -GameState.cameraOffsetY - 16;
        n4 = -(this.offsetX + GameState.cameraOffsetX);
        for (n3 = n7; n3 < n8 + 1 && n3 < 23; ++n3) {
            n5 += 32;
            if (n3 < -3) continue;
            n2 = n4;
            if (n3 < 0) continue;
            for (n = n9; n < n10 && n < 16; ++n) {
                n2 += 32;
                if (n < -3) continue;
                if (n < 0) continue;
                if ((GameState.occupancy[n3][n] > 0 || GameState.alternateGrid[n3][n] > 0) && GameState.occupancy[n3][n] != GameState.blankValue) {
                    int n15 = GameState.occupancy[n3][n] - 1;
                    if (n15 < 0) {
                        n15 = GameState.alternateGrid[n3][n] - 1;
                    }
                    // Types 0 and 1 fall to the else branch below; other types are handled here.
                    if (GameState.units[n15][0] != 0 && GameState.units[n15][0] != 1) {
                        // Type 4: when units[17] is set, the unit linked in units[15] is drawn 16
                        // px lower over it and becomes the subject of the health bar below.
                        if (GameState.units[n15][0] == 4) {
                            this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                            if (GameState.units[n15][17] != 0) {
                                this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                                this.drawEntity(graphics, GameState.units[n15][15], GameState.units[GameState.units[n15][15]][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4]);
                                n15 = GameState.units[n15][15];
                            } else {
                                this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                                // With the player in the same cell, whichever has the smaller
                                // units[4] is drawn first, so the one lower in the cell overlaps
                                // the other.
                                if (GameState.units[0][1] == GameState.units[n15][1] && GameState.units[0][2] == GameState.units[n15][2]) {
                                    if (GameState.units[0][4] >= GameState.units[n15][4]) {
                                        this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                                        this.drawEntity(graphics, 0, GameState.units[0][0], n2, n5, GameState.units[0][3] - 16, GameState.units[0][4] - 16);
                                    } else {
                                        this.drawEntity(graphics, 0, GameState.units[0][0], n2, n5, GameState.units[0][3] - 16, GameState.units[0][4] - 16);
                                        this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                                    }
                                } else {
                                    this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                                }
                            }
                        } else if (GameState.units[n15][0] != 6 && (GameState.terrainCost[GameState.units[n15][2] - 1][GameState.units[n15][1]] >= GameState.blockThreshold || GameState.terrainCost[GameState.units[n15][2] - 1][GameState.units[n15][1]] < GameState.blockThreshold && GameState.units[n15][5] != 0 && GameState.units[n15][5] != 1 && (GameState.terrainCost[GameState.units[n15][2] - 1][GameState.units[n15][1] - 1] >= GameState.blockThreshold || GameState.terrainCost[GameState.units[n15][2] - 1][GameState.units[n15][1] + 1] >= GameState.blockThreshold))) {
                            this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4]);
                        }
                    } else if (GameState.units[0][1] == GameState.units[1][1] && GameState.units[0][2] == GameState.units[1][2]) {
                        if (GameState.units[0][4] >= GameState.units[1][4]) {
                            if (GameState.units[1][0] == 1) {
                                this.drawEntity(graphics, 1, GameState.units[1][0], n2, n5, GameState.units[1][3] - 16, GameState.units[1][4] - 16);
                            }
                            this.drawEntity(graphics, 0, GameState.units[0][0], n2, n5, GameState.units[0][3] - 16, GameState.units[0][4] - 16);
                        } else {
                            this.drawEntity(graphics, 0, GameState.units[0][0], n2, n5, GameState.units[0][3] - 16, GameState.units[0][4] - 16);
                            if (GameState.units[1][0] == 1) {
                                this.drawEntity(graphics, 1, GameState.units[1][0], n2, n5, GameState.units[1][3] - 16, GameState.units[1][4] - 16);
                            }
                        }
                    } else {
                        // Otherwise the occupant is drawn on its own.
                        this.drawEntity(graphics, n15, GameState.units[n15][0], n2, n5, GameState.units[n15][3] - 16, GameState.units[n15][4] - 16);
                    }
                    // Health bar above enemies.
                    if (n15 != 0 && GameState.units[n15][0] != 1 && GameState.units[n15][12] != 7) {
                        // Vertical shift n16 and frame width n13 depend on the type, e.g. type 3
                        // gets a 32 px frame raised 32 px; the red fill is units[20] px wide
                        // inside the black frame.
                        int n13 = 0;
                        int n16 = 0;
                        switch (GameState.units[n15][0]) {
                            case 2: {
                                n16 = -16;
                                break;
                            }
                            case 3: {
                                n16 = -32;
                                break;
                            }
                            case 4: {
                                n16 = -48;
                                break;
                            }
                            case 5: {
                                n16 = -32;
                                break;
                            }
                        }
                        graphics.setColor(0);
                        switch (GameState.units[n15][0]) {
                            case 2: {
                                n13 = 7;
                                break;
                            }
                            case 3: {
                                n13 = 32;
                                break;
                            }
                            case 4: {
                                n13 = 42;
                                break;
                            }
                        }
                        // No bar for type 4, or when units[12] is 7, 11 or 6.
                        if (GameState.units[n15][0] != 4 && GameState.units[n15][12] != 7 && GameState.units[n15][12] != 11 && GameState.units[n15][12] != 6) {
                            graphics.fillRect(n2 + GameState.units[n15][3] - 32 + 0, n5 + GameState.units[n15][4] - 32 - 16 + n16, n13, 5);
                            graphics.setColor(0xFF0000);
                            graphics.fillRect(n2 + GameState.units[n15][3] - 32 + 1 + 0, n5 + GameState.units[n15][4] - 32 - 16 + 1 + n16, GameState.units[n15][20], 3);
                        }
                    }
                }
                // Front tiles of this cell, painted after its units so they cover them; these are
                // the values the floor layer left out.
                switch (this.gameState.levelIndex) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        switch (GameState.terrainCost[n3][n]) {
                            case 5: 
                            case 6: 
                            case 7: 
                            case 14: 
                            case 15: {
                                graphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n3][n]], n2, n5, textAnchor);
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 5: {
                        switch (GameState.terrainCost[n3][n]) {
                            case 6: 
                            case 7: 
                            case 8: {
                                graphics.drawImage(this.gameState.imageGroups[10][GameState.terrainCost[n3][n]], n2, n5, textAnchor);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The minimap is rebuilt only when flagged: a yellow 34 x 48 frame and a 2 x 2 cell per
        // tile at (col * 2 + 1, row * 2 + 1), so a 23 x 16 grid fills 32 x 46 px inside it. Green
        // marks tiles below blockThreshold other than -1.
        if (this.gameState.minimapDirty) {
            this.gameState.minimapDirty = false;
            minimapGraphics.setColor(0xFF, 0xFF, 0);
            minimapGraphics.drawRect(0, 0, 33, 47);
            for (n3 = 0; n3 < GameState.terrainCost.length; ++n3) {
                for (n2 = 0; n2 < GameState.terrainCost[0].length; ++n2) {
                    if (GameState.terrainCost[n3][n2] < GameState.blockThreshold && GameState.terrainCost[n3][n2] != -1) {
                        minimapGraphics.setColor(0, 128, 0);
                    } else {
                        minimapGraphics.setColor(0);
                    }
                    minimapGraphics.fillRect((n2 << 1) + 1, (n3 << 1) + 1, 2, 2);
                }
            }
        }
        // Radar top depends on the level: 150 at level 0, dropping 30 per level to 0 at level 5.
        int n17 = 0;
        switch (this.gameState.levelIndex) {
            case 0: {
                n17 = 150;
                break;
            }
            case 1: {
                n17 = 120;
                break;
            }
            case 2: {
                n17 = 90;
                break;
            }
            case 3: {
                n17 = 60;
                break;
            }
            case 4: {
                n17 = 30;
                break;
            }
            case 5: {
                n17 = 0;
            }
        }
        // The radar image is drawn at the radar top, then the player as a 6 x 6 white cross at
        // radarX + column * 2, row * 2 below that top.
        if (GameState.radarVisible) {
            graphics.drawImage(((GameModel) this.gameState).extraImages[0], GameState.radarX, n17, 20);
            graphics.setColor(0xFFFFFF);
            n4 = GameState.radarX + (GameState.units[0][1] << 1);
            n3 = GameState.units[0][2] << 1;
            graphics.fillRect(n4 - 1, n3 + n17 + 1, 6, 2);
            graphics.fillRect(n4 + 1, n3 + n17 - 1, 2, 6);
            // Dots for the other units: yellow for types 0 and 1 and, in phase 2, for type 2 with
            // units[12] 8; dark green for type 4 unless units[12] is 8; red otherwise. Null slots
            // and units with units[12] 7 get no dot.
            for (n2 = 1; n2 < GameState.units.length; ++n2) {
                if (GameState.units[n2] == null) continue;
                int dotX = GameState.radarX + (GameState.units[n2][1] << 1);
                int dotY = GameState.units[n2][2] << 1;
                graphics.setColor(0xFF0000);
                if (GameState.units[n2][0] == 1 || GameState.units[n2][0] == 0) {
                    graphics.setColor(0xFFFF00);
                } else if (this.gameState.phase == 2 && GameState.units[n2][12] == 8 && GameState.units[n2][0] == 2) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0xFF0000);
                }
                if (GameState.units[n2][0] == 4 && GameState.units[n2][12] != 8) {
                    graphics.setColor(0, 100, 0);
                }
                if (GameState.units[n2][12] == 7) continue;
                graphics.fillRect(dotX + 1, dotY + n17 + 1, 2, 2);
            }
            // Phase 1 on level 5 adds a blinking X of five dots at radar column 13, row 4 (offsets
            // 26 and 8).
            if (this.gameState.phase == 1 && this.gameState.levelIndex == 5) {
                n3 = GameState.radarX + 26;
                if (this.gameState.blinkOn) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.fillRect(n3 + 1, 8 + n17 + 1, 2, 2);
                graphics.fillRect(n3 + 1 - 2, 8 + n17 + 1 - 2, 2, 2);
                graphics.fillRect(n3 + 1 + 2, 8 + n17 + 1 + 2, 2, 2);
                graphics.fillRect(n3 + 1 + 2, 8 + n17 + 1 - 2, 2, 2);
                graphics.fillRect(n3 + 1 - 2, 8 + n17 + 1 + 2, 2, 2);
            }
            // Phases 3 and 4 mark placements 1 and 2 on walkable tiles with white dots.
            if (this.gameState.phase == 3 || this.gameState.phase == 4) {
                for (n3 = 0; n3 < GameState.currentPlacement.length; ++n3) {
                    for (n2 = 0; n2 < GameState.currentPlacement[n3].length; ++n2) {
                        if (GameState.terrainCost[n3][n2] >= GameState.blockThreshold || GameState.currentPlacement[n3][n2] != 1 && GameState.currentPlacement[n3][n2] != 2) continue;
                        int dotX = GameState.radarX + (n2 << 1);
                        int dotY = n3 << 1;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(dotX + 1, dotY + n17 + 1, 2, 2);
                    }
                }
            }
        }
        // HUD icons use anchor 24, TOP | RIGHT, so each icon ends at its bar's left edge.
        if (this.gameState.phase != 4) {
            graphics.drawImage(this.gameState.imageGroups[5][0], hudLeftX, hudLeftY - 7, 24);
            graphics.drawImage(this.gameState.imageGroups[5][2], hudMidX, hudMidY, 24);
        }
        // Phases 1, 4 and 5 show a bar at the bottom right; it reads units[1] except in phase 4,
        // where it reads the player's units[0].
        if (this.gameState.phase == 1 || this.gameState.phase == 4 || this.gameState.phase == 5) {
            graphics.drawImage(this.gameState.imageGroups[5][1], hudRightX + 2, hudRightY, 36);
            graphics.setColor(40, 79, 79);
            graphics.drawRoundRect(hudRightX - 50, hudRightY - 10, 51, 9, 4, 4);
            if (this.gameState.phase >= 5) {
                graphics.setColor(0xFF, 0, 0);
                graphics.fillRoundRect(hudRightX + 1 - 5, hudRightY - 9, 5, 8, 3, 3);
            }
            n3 = this.gameState.phase == 4 ? 0 : 1;
            // Colour steps by value: 35 or more green, 26 to 34 orange, 11 to 25 darker orange, 1
            // to 10 red; at 0 nothing is filled.
            if (GameState.units[n3][20] >= 35) {
                graphics.setColor(70, 0xFF, 0);
            } else if (GameState.units[n3][20] > 25) {
                graphics.setColor(0xFF, 150, 0);
            } else if (GameState.units[n3][20] > 10) {
                graphics.setColor(0xFF, 100, 0);
            } else if (GameState.units[n3][20] > 0) {
                graphics.setColor(0xFF, 0, 0);
            }
            if (GameState.units[n3][20] > 0 && this.gameState.phase < 5) {
                // The fill grows leftwards from hudRightX + 1, e.g. value 20 spans hudRightX - 19
                // to hudRightX; from phase 5 on only the fixed 5 px red stub is drawn.
                graphics.fillRoundRect(hudRightX + 1 - GameState.units[n3][20], hudRightY - 9, GameState.units[n3][20], 8, 3, 3);
                graphics.fillRoundRect(hudRightX + 1 - 2, hudRightY - 9, 2, 6, 3, 3);
            }
        }
        // Player health bar at the bottom left, hidden in phase 4.
        if (this.gameState.phase != 4) {
            graphics.setColor(40, 79, 79);
            graphics.drawRoundRect(hudLeftX, hudLeftY, 51, 9, 4, 4);
            // Colour fades with health; shift binds looser than minus, so 50 - h << 4 means (50 -
            // h) * 16. Examples: h 40 gives red 160, h 30 gives green 255 - 80 = 175, h 20 gives
            // green 200 - 120 = 80.
            if (GameState.units[0][20] >= 35) {
                graphics.setColor(50 - GameState.units[0][20] << 4, 0xFF, 0);
            } else if (GameState.units[0][20] > 25) {
                graphics.setColor(0xFF, 0xFF - (50 - GameState.units[0][20] << 2), 0);
            } else if (GameState.units[0][20] > 10) {
                graphics.setColor(0xFF, 200 - (50 - GameState.units[0][20] << 2), 0);
            } else if (GameState.units[0][20] > 0) {
                graphics.setColor(0xFF, 0, 0);
            }
            if (GameState.units[0][20] > 0) {
                graphics.fillRoundRect(hudLeftX + 1, hudLeftY + 1, GameState.units[0][20], 8, 3, 3);
                graphics.fillRoundRect(hudLeftX + 1, hudLeftY + 1, 2, 6, 3, 3);
            }
            graphics.setColor(40, 79, 79);
            graphics.drawRoundRect(hudMidX, hudMidY + 3, 41, 6, 4, 4);
            // Energy bar: sky blue normally; while energyEmpty is non-zero it alternates red and
            // pink, and OVERHEAT blinks above it.
            if (GameState.energyEmpty == 0) {
                graphics.setColor(135, 206, 235);
            } else if (this.gameState.blinkOn) {
                graphics.setColor(0xFF, 0, 0);
            } else {
                graphics.setColor(200, 150, 150);
            }
            if (GameState.energy > 0) {
                graphics.fillRoundRect(hudMidX + 1, hudMidY + 4, GameState.energy, 5, 3, 3);
            }
            if (GameState.energyEmpty != 0) {
                if (this.gameState.blinkOn) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.drawString("OVERHEAT", screenWidth >> 1, screenHeight - 25, textAnchor);
            }
            if (this.gameState.phase == 1 && (GameState.units[1][12] == 22 || GameState.units[1][12] == 21)) {
                graphics.drawImage(this.gameState.imageGroups[7][0], centerX + 16, screenHeight - 2, 36);
            }
        }
        // The hint panel is drawn in mode 0 over the play view.
        if (GameState.dialogOpen && GameState.currentHint != null) {
            this.drawPanel(graphics, GameState.currentHint, 0);
        }
        // bonusTimer is in milliseconds; group 3 images 0 to 9 are digits and 10 the separator.
        // Example: 83500 ms gives 1 minute and 23 seconds, drawn as 1, separator, 2, 3.
        if ((this.gameState.phase == 2 || this.gameState.phase == 3 || this.gameState.phase == 4) && this.gameState.timerVisible) {
            n3 = (int)GameState.bonusTimer / 60000;
            n2 = (int)(GameState.bonusTimer % 60000L) / 1000;
            graphics.drawImage(this.gameState.imageGroups[3][n3], 100, 10, 17);
            graphics.drawImage(this.gameState.imageGroups[3][10], 109, 13, 17);
            graphics.drawImage(this.gameState.imageGroups[3][n2 / 10], 118, 10, 17);
            graphics.drawImage(this.gameState.imageGroups[3][n2 % 10], 127, 10, 17);
        }
        // Goal counters at the top left show needed minus done as one digit image, only while the
        // stage flag is 1 and its done flag 0; phase 2 also requires timerVisible, phases 3 and 4
        // do not.
        if (this.gameState.phase == 2 && this.gameState.timerVisible) {
            if (GameState.stageFlags[GameState.flagPassengers] != 1 || GameState.stageFlags[GameState.flagPassengersDone] != 0) return;
            graphics.drawImage(this.gameState.imageGroups[11][0], 5, 5, 20);
            graphics.drawImage(this.gameState.imageGroups[3][GameState.passengersNeeded - GameState.passengersFreed], 27, 10, 20);
            return;
        }
        if (this.gameState.phase == 3) {
            if (GameState.stageFlags[GameState.flagTools] != 1 || GameState.stageFlags[GameState.flagToolsDone] != 0) return;
            graphics.drawImage(this.gameState.imageGroups[5][3], 5, 5, 20);
            graphics.drawImage(this.gameState.imageGroups[3][GameState.toolsNeeded - GameState.toolCount], 27, 10, 20);
            return;
        }
        if (this.gameState.phase != 4) return;
        if (GameState.stageFlags[GameState.flagIngredients] != 1 || GameState.stageFlags[GameState.flagIngredientsDone] != 0) return;
        graphics.drawImage(this.gameState.imageGroups[5][4], 5, 5, 20);
        graphics.drawImage(this.gameState.imageGroups[3][GameState.ingredientsNeeded - GameState.ingredientCount], 27, 10, 20);
    }

    /**
     * Draws a text panel and word-wraps string into it from GameState.currentPick. Mode 0 is a
     * 4-line box inset 10 px and placed 5 px above the vertical centre; mode 1 is a 6-line
     * full-screen page on black. Word widths are length * charWidth, so wrapping assumes equal
     * glyph widths. The page ends by writing GameState.lastSelected.
     */
    private void drawPanel(Graphics graphics, String string, int n) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.getFont();
        switch (n) {
            case 0: {
                this.lineCount = 4;
                // Example: lineHeight 14 gives 4 * 14 + 15 = 71 px, and the box is drawn 5 px
                // taller still.
                this.boxHeight = this.gameState.lineHeight * this.lineCount + 15;
                n2 = 10;
                n3 = ((screenHeight - this.boxHeight) >> 1) - 5;
                n4 = 13487565;
                n5 = 16448250;
                break;
            }
            case 1: {
                this.lineCount = 6;
                this.boxHeight = screenHeight;
                n2 = 0;
                n3 = 0;
                n4 = 13487565;
                n5 = 16448250;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        graphics.setColor(n4);
        graphics.fillRoundRect(n2, n3, screenWidth - n2 - n2, this.boxHeight + 5, 10, 10);
        graphics.setColor(n5);
        graphics.drawRoundRect(n2, n3, screenWidth - n2 - n2, this.boxHeight + 5, 10, 10);
        int n7 = 6 + n2;
        int n8 = 6 + n3;
        n5 = 2368548;
        graphics.setColor(n5);
        int n6 = string.length();
        String string2 = null;
        int n11 = 0;
        int n12 = GameState.currentPick;
        while (n12 < n6) {
            int n13 = GameScreenView.nextWordEnd(string, n12);
            int n14 = (string2 = string.substring(n12, n13)).length() * this.gameState.charWidth;
            // "# " marks a forced page break.
            if (string2.endsWith("# ")) {
                // Start + 2 skips a two-character "# " word, so the next page begins just after
                // the marker.
                GameState.lastSelected = n12 + 2;
                return;
            }
            // A word wraps when it would reach within 6 px of the right inset; n11 counts wrapped
            // lines, and reaching lineCount ends the page with lastSelected at this undrawn word.
            if (n7 + n14 >= screenWidth - n2 - 6) {
                if (++n11 >= this.lineCount && n13 <= n6) {
                    GameState.lastSelected = n12;
                    return;
                }
                n7 = 6 + n2;
                n8 = n8 + this.gameState.lineHeight + 2;
            }
            n12 = n13;
            int n15 = n7;
            int n16 = n8;
            // Panel text uses glyph set 4.
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[4], string2, n15, n16, 0);
            n7 += n14;
        }
    }

    /**
     * Draws unit n through drawSprite at the cell position plus offsets n5 and n6 and per-type
     * shifts: type 2 48 px lower, type 3 32 px lower, type 6 facing 2 64 px left and facing 3 32
     * px right. The final boolean is true for units facing 3 unless units[12] is 6 or 7; for type
     * 6 facing decides it instead. units[6] and units[7] are passed through.
     */
    private void drawEntity(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = 0;
        int n8 = 0;
        boolean bl = false;
        if (GameState.units[n][5] == 3 && GameState.units[n][12] != 6 && GameState.units[n][12] != 7) {
            bl = true;
        }
        switch (GameState.units[n][0]) {
            case 1: {
                // For type 1 with units[12] and units[7] both 4, group 5 image 6 is drawn before
                // the sprite when facing 0, so it sits behind; facings 1 to 3 draw it after the
                // sprite, further below.
                if (GameState.units[n][12] != 4 || GameState.units[n][7] != 4) break;
                if (GameState.units[n][5] == 0) {
                    graphics.drawImage(this.gameState.imageGroups[5][6], n3 + 9 + n5, n4 - 24 + n6, textAnchor);
                }
                break;
            }
            case 2: {
                n8 = 48;
                break;
            }
            case 3: {
                n8 = 32;
                break;
            }
            case 6: {
                if (GameState.units[n][5] == 2) {
                    n7 = -64;
                    bl = true;
                    break;
                }
                if (GameState.units[n][5] != 3) break;
                n7 = 32;
                bl = false;
                break;
            }
        }
        this.drawSprite(graphics, n2, GameState.units[n][6], GameState.units[n][7], n3 + n5 + n7, n4 + n6 + n8, bl);
        // A units[24] of 1 adds group 4 image units[25] 40 px above the sprite position,
        // bottom-centred.
        if (GameState.units[n][24] == 1) {
            graphics.drawImage(this.gameState.imageGroups[4][GameState.units[n][25]], n3 + n5 + n7, n4 + n6 + n8 - 40, 33);
        }
        if (GameState.units[n][0] == 1 && GameState.units[n][12] == 4 && GameState.units[n][7] == 4) {
            switch (GameState.units[n][5]) {
                case 0: {
                    return;
                }
                case 1: {
                    graphics.drawImage(this.gameState.imageGroups[5][6], n3 - 6 + n5, n4 + 3 + n6, textAnchor);
                    return;
                }
                case 2: {
                    graphics.drawImage(this.gameState.imageGroups[5][6], n3 - 18 + n5, n4 - 15 + n6, textAnchor);
                    return;
                }
                case 3: {
                    graphics.drawImage(this.gameState.imageGroups[5][6], n3 + 18 + n5, n4 - 15 + n6, textAnchor);
                    return;
                }
            }
        }
    }

    /**
     * Tiles extraImages[1] across the top at y = 3 and just above the soft-key line; nothing is
     * drawn when that image is null. An exception while drawing one tile is caught and the loop
     * moves on to the next x.
     */
    private void drawBorder(Graphics graphics) {
        Image image;
        if ((image = ((GameModel) this.gameState).extraImages[1]) == null) return;
        for (int i = 0; i < screenWidth; i += image.getWidth()) {
            try {
                graphics.drawImage(image, i, 3, 20);
                graphics.drawImage(image, i, screenHeight - image.getHeight() - this.gameState.lineHeight - 3, 20);
                continue;
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Full-screen text page: clears to black, draws the border, then wraps string from
     * GameState.currentPick in grey from (12, 19), one lineHeight per line. A word wraps when x +
     * width reaches screenWidth - 12; a new line is allowed only while y is above screenHeight - 4
     * * lineHeight, e.g. y < 164 for 220 px and 14 px lines; otherwise lastSelected takes the
     * word's start and the page ends.
     */
    private void drawWrappedText(Graphics graphics, String string) {
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.getFont();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int n2 = 12;
        int n3 = 19;
        this.drawBorder(graphics);
        graphics.setColor(0xADADAD);
        int n4 = string.length();
        String string2 = null;
        int n5 = this.gameState.lineHeight;
        int n8 = GameState.currentPick;
        while (n8 < n4) {
            int n9 = GameScreenView.nextWordEnd(string, n8);
            int n10 = (string2 = string.substring(n8, n9)).length() * this.gameState.charWidth;
            if (string2.endsWith("# ")) {
                GameState.lastSelected = n8 + 2;
                return;
            }
            if (n2 + n10 >= screenWidth - 8 - 4) {
                if (n3 < screenHeight - n5 * 4) {
                    n2 = 12;
                    n3 += n5;
                } else {
                    GameState.lastSelected = n8;
                    return;
                }
            }
            n8 = n9;
            int n11 = n2;
            int n12 = n3;
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], string2, n11, n12, 20);
            n2 += n10;
        }
    }

    /**
     * Left caption at x 0, right caption right-aligned by its length * charWidth, both on the last
     * text line; an empty string leaves that side blank.
     */
    private void drawSoftKeys(Graphics graphics, String string, String string2) {
        graphics.setColor(0);
        if (!string.equals("")) {
            graphics.setColor(0xFFFFFF);
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], string, 0, screenHeight - this.gameState.lineHeight, 0);
        }
        if (!string2.equals("")) {
            graphics.setColor(0xFFFFFF);
            this.drawLabeledImage(graphics, this.gameState.extraImageGroups[0], string2, screenWidth - string2.length() * this.gameState.charWidth, screenHeight - this.gameState.lineHeight, 0);
        }
    }

    // Index just past the next space or newline, or the string length.
    private static int nextWordEnd(String string, int n) {
        // Example: in "go now", starting at 0 the loop returns 3, just past the space; starting at
        // 3 it runs off the end and returns 6.
        int n2 = string.length();
        int n3 = n;
        for (int i = n; i < n2; ++i) {
            ++n3;
            if (string.charAt(i) != ' ' && string.charAt(i) != '\n') continue;
            return n3;
        }
        return n3;
    }

    /**
     * Key presses go straight to GameView.
     */
    public final void keyPressed(int n) {
        super.keyPressed(n);
    }

    /**
     * Zeroes lastKey and pendingKey on release, so the model no longer sees a key as held.
     */
    public final void keyReleased(int n) {
        super.keyPressed(n);
        ((GameModel) this.gameState).lastKey = 0;
        ((GameModel) this.gameState).pendingKey = 0;
    }

    /**
     * Forwards to the inherited drawText, passing 0 between the position and the anchor.
     */
    private void drawLabeledImage(Graphics graphics, Image[] imageArray, String string, int n, int n2, int n3) {
        super.drawText(graphics, imageArray, string, n, n2, 0, n3);
    }

    /**
     * MIDP calls this when the canvas size changes; the layout is recomputed at once, while the
     * cached floor layer is not touched here.
     */
    public final void sizeChanged(int n, int n2) {
        screenWidth = n;
        screenHeight = n2;
        this.computeLayout();
    }

    /**
     * Derives the layout from the screen size. The loading-bar values scale a 176 x 220 layout: at
     * that size barX is 24, barY 130, barWidth 128, barUnitWidth 10 and barRemainder 8.
     */
    private void computeLayout() {
        barX = 24 * screenWidth / 176;
        barY = 130 * screenHeight / 220;
        barWidth = 128 * screenWidth / 176;
        barUnitWidth = barWidth / 12;
        barRemainder = barWidth % 12;
        centerX = screenWidth >> 1;
        hudLeftX = 20;
        hudLeftY = screenHeight - 25;
        hudRightX = screenWidth - 20;
        hudRightY = screenHeight;
        hudMidX = 27;
        hudMidY = screenHeight - 15;
        // Number of 32px tiles visible around the player on each side.
        this.columnCount = (centerX - 16) / 32 + 1;
        if ((centerX - 16) % 32 > 0) {
            ++this.columnCount;
        }
        // offsetX is 32 minus that remainder; if this leaves less than 24 px, one more column and
        // 32 more px are added. Example: remainder 8 gives 24 and stays; remainder 10 gives 22,
        // raised to 54 with an extra column.
        this.offsetX = 32 - (centerX - 16) % 32;
        if (this.offsetX < 24) {
            ++this.columnCount;
            this.offsetX += 32;
        }
        // Rows cover half the height plus one tile, rounded up: 220 px gives 142 / 32 = 4, plus 1
        // for the remainder, so 5.
        this.rowCount = ((screenHeight >> 1) + 32) / 32;
        if (((screenHeight >> 1) + 32) % 32 > 0) {
            ++this.rowCount;
        }
    }
}
