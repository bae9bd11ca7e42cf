/*
 * Draws every screen of a two-player board game on a MIDP canvas and turns key events into state
 * on the BlokusGameScreen app and the static GameSession. keyPressed maps a raw key to an action
 * bit and routes it through the pause overlay, the tutorial handler and the in-game menu handler.
 * It then ORs the bit into the app's held and pressed action masks, and keyReleased clears it from
 * the held mask. paintContent dispatches on app.state to a draw method; the in-game screen
 * repaints only the parts whose static redraw flags are set and clears most of those flags as it
 * goes. Text is drawn from bitmap font arrays picked by exact colour values, and drawWrappedText
 * pages long text through app.rulesStart, app.rulesNextStart and the static lineCount.
 */
package unnamed;

import Lanvilia.Lanvilia_2;

import com.torretia.framework.GameView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView extends GameView {

	public BlokusGameScreen app;

	/**
	 * Static, 24 pixels: the side of the large box in drawSelectBox and the row pitch of boxes in
	 * drawOptionList and drawOptions; drawSmallBox and drawMiniCell use fixed sizes instead.
	 */
	public static short boxSize = 24;
	/**
	 * Top-left of the 124-pixel board frame; the constructor's call to updateLayout replaces these
	 * starting values before anything is drawn.
	 */
	public int boardX = 48;
	public int boardY = 43;
	/**
	 * Scratch colours that drawCell assigns on every call before drawing, so they carry nothing
	 * from one cell to the next.
	 */
	public int cellFill;
	public int cellShadow;
	public int cellLight;
	/**
	 * Set only around the tutorial target pass in drawBoard; while true, drawCell ignores the team
	 * brightness and uses its fixed tutorial colours.
	 */
	public boolean grayCells = false;
	public short screenHeight;
	public short screenWidth;
	public short midY;
	public short midX;
	/**
	 * Static start positions for the two sliding images of drawIntroAnimation, recomputed from
	 * midX by updateLayout.
	 */
	public static int introLeftX = 35;
	public static int introRightX = 105;
	/**
	 * Static count of wrapped lines written by drawWrappedText; drawMessageBox and
	 * drawTutorialStep read it right after measureMessage to size their panels.
	 */
	public static int lineCount = 0;
	/**
	 * Top-left of the column of remaining pieces drawn by drawTray; set only in updateLayout.
	 */
	public int sidebarX;
	public int sidebarY;

	// player one cell colors (bright and dim)
	public int p1Fill = 16770410;
	public int p1Shadow = 15508297;
	public int p1Light = 16775366;
	public int p1FillDim = 16766019;
	public int p1ShadowDim = 14648602;
	public int p1LightDim = 16772530;

	// player two cell colors (bright and dim)
	public int p2Fill = 12149239;
	public int p2Shadow = 8343195;
	public int p2Light = 16504831;
	public int p2FillDim = 9320140;
	public int p2ShadowDim = 5514096;
	public int p2LightDim = 13675754;

	/**
	 * Reads the canvas size before switching to full-screen mode; if that switch changes the size,
	 * sizeChanged stores the new size and runs updateLayout again.
	 */
	public BoardView(BlokusGameScreen midlet) {
		super(midlet);
		this.app = midlet;
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		this.setFullScreenMode(true);
		updateLayout();
	}

	// handles state when size changes
	public final void sizeChanged(int w, int h) {
		screenWidth = (short) w;
		screenHeight = (short) h;
		updateLayout();
	}

	/**
	 * Keeps the board and sidebar anchored 168 pixels above the bottom edge and the board 128
	 * pixels from the right. On a 240x320 screen: midX 120, midY 160, boardX 240 - 120 - 8 = 112,
	 * boardY 320 - 168 + 3 = 155, sidebarY 320 - 168 + 22 = 174, so the 124-pixel frame ends at x
	 * 236.
	 */
	private void updateLayout() {
		midY = (short) (screenHeight >> 1);
		midX = (short) (screenWidth >> 1);

		// These fields are static, so every instance shares them and the last layout wins; with
		// midX 120 they become 82 and 167.
		introLeftX = midX - 38;
		introRightX = midX + 47;

		sidebarX = 2;
		sidebarY = (screenHeight - 168) + 22;
		boardX = screenWidth - 120 - 8;
		boardY = (short) ((screenHeight - 168) + 3);
	}

	/**
	 * The order matters. Unmapped keys leave all state untouched. The pause overlay consumes the
	 * resume action. The raw code is checked for -8 before the mapped action is routed. The
	 * actions used here are single bits, so they can be OR-ed into heldActions and pressedActions.
	 */
	public final void keyPressed(int keyCode) {

		int mappedKeyCode;
		// mapKeyToAction gives -1 for keys with no action, and returning here also skips the raw
		// -8 test below, so that key has an effect only if it maps to an action.
		if ((mappedKeyCode = app.mapKeyToAction(keyCode)) == -1) {
			return;
		}

		// While paused, action 512 clears the overlay, asks for a status redraw and returns before
		// the key reaches any handler or mask; every other action falls through to the normal
		// handling below.
		if (BlokusGameScreen.transitioning && mappedKeyCode == 512) {
			BlokusGameScreen.transitioning = false;
			GameSession.popupShown = false;
			app.showHud = false;
			BlokusGameScreen.redrawStatus = true;
			BlokusGameScreen.requestRedraw();
			refresh();
			return;
		}

		// In state 19 any mapped key first runs processInput, then sets phase 6 and clears
		// computerMoving, and only afterwards is the key itself routed.
		if (app.state == 19) {
			app.processInput();
			GameSession.setPhase((byte) 6);
			GameSession.computerMoving = false;
		}

		// The switch tests the raw keyCode, not the action. For -8 the game is saved only in state
		// 6 outside game mode 3, while app.running is cleared in any state; the key is still
		// stored and routed below.
		switch (keyCode) {
		case -8: {
			if (app.state == 6 && GameSession.gameMode != 3) {
				app.saveGame();
			}
			app.running = false;
			break;
		}
		}

		app.keyCode = keyCode;
		app.activeKey = keyCode;
		// handleGameKey runs for tutorialStep 17 and above, step 27 included, and for steps up to
		// 14 only while tutorialWaiting or messagePending is set; steps 15 and 16 never reach it.
		// handleGameKey itself acts only in game mode 3 and state 6.
		if (GameSession.tutorialStep >= 16
				|| (GameSession.tutorialStep != 27 &&
						(GameSession.tutorialWaiting || BlokusGameScreen.messagePending))) {
			if (GameSession.tutorialStep != 15
					&& (GameSession.tutorialStep != 16)) {
				handleGameKey(mappedKeyCode);
			}
		}

		// At tutorial step 27 the menu handler is skipped; handleMenuKey also does nothing in game
		// mode 3, so both handlers can see the same key only outside the tutorial.
		if (GameSession.tutorialStep != 27) {
			handleMenuKey(mappedKeyCode);
		}

		// pressedActions keeps every action pressed, with 0x8000 marking that a key came. heldActions holds
		// only the actions still down and is cleared bit by bit in keyReleased.
		app.pressedActions |= mappedKeyCode;
		app.pressedActions |= 0x8000;
		app.heldActions |= mappedKeyCode;

	}

	// key handling while the tutorial (mode 3) runs
	private void handleGameKey(int action) {
		// Action 512 opens the in-game menu when no menu and no quit confirmation is showing,
		// resetting menuScroll and menuCursor and raising redrawGrid so drawInGame paints the
		// menu; if the computer is moving it also sets popupShown. Once the menu is open every
		// action goes to app.handleActionKey instead.
		if (GameSession.gameMode == 3 && app.state == 6) {
			if (!app.gameMenuOpen && action == 512 && !BlokusGameScreen.quitConfirmShown) {
				if (!GameSession.popupShown && !app.gameMenuOpen) {
					if (GameSession.computerMoving) {
						GameSession.popupShown = true;
					}
					app.menuScroll = 0;
					app.menuCursor = 0;
					BlokusGameScreen.redrawGrid = true;
					app.gameMenuOpen = true;
					refresh();
				}
			} else if (app.gameMenuOpen) {
				app.handleActionKey(action);
				refresh();
			}
			// keyCode is dropped only when either player is computer-controlled, while activeKey
			// is cleared every time this block runs.
			if (GameSession.playerAComputer || GameSession.playerBComputer) {
				app.keyCode = 0;
			}
			app.activeKey = 0;
		}
	}

	/**
	 * Acts only outside game mode 3, in state 6, and only while GameSession.computerMoving is set;
	 * in that case every key ends with keyCode and activeKey cleared, whichever branch ran.
	 */
	private void handleMenuKey(int action) {
		if (GameSession.gameMode != 3 && (app.state == 6) && GameSession.computerMoving) {
			// Opening the menu here always sets popupShown, which makes drawGameMenu dim every
			// item except item 7 outside the tutorial.
			if (!app.gameMenuOpen && action == 512 && !BlokusGameScreen.quitConfirmShown) {
				if (!GameSession.popupShown) {
					app.menuScroll = 0;
					app.menuCursor = 0;
					BlokusGameScreen.redrawGrid = true;
					app.gameMenuOpen = true;
					GameSession.popupShown = true;
					refresh();
				}
			} else if (app.gameMenuOpen) {
				app.handleActionKey(action);
				refresh();
			} else if (!app.gameMenuOpen && BlokusGameScreen.quitConfirmShown) {
				// Actions 512 and 16 confirm and 1024 cancels; any other action leaves the
				// confirmation on screen and only clears the stored key.
				if (action == 512 || action == 16) {
					// quit confirmed
					GameSession.popupShown = false;
					BlokusGameScreen.quitConfirmShown = false;
					BlokusGameScreen.messagePending = false;
					// Cleared with the literal "" so drawMessageBox's reference test sees no message.
					// The message must be cleared before resetGame and the switch to screen 5.
					GameSession.messageText = "";
					app.pendingMessage = "";
					app.updateGame();
					GameSession.resetGame();
					app.setScreen(5);
				} else if (action == 1024) {
					// quit cancelled
					app.showHud = false;
					GameSession.popupShown = false;
					BlokusGameScreen.quitConfirmShown = false;
					BlokusGameScreen.redrawStatus = true;
					BlokusGameScreen.redrawBoard = true;
					BlokusGameScreen.redrawScreen = true;
					GameSession.messageText = "";
					BlokusGameScreen.messagePending = false;
					app.pendingMessage = "";
					BlokusGameScreen.requestRedraw();
					refresh();
				}
			}
			app.keyCode = 0;
			app.activeKey = 0;
		}
	}

	public final void keyReleased(int keyCode) {
		int mappedKeyCode;
		if ((mappedKeyCode = app.mapKeyToAction(keyCode)) == -1) {
			return;
		}
		// Only the released action leaves heldActions; pressedActions keeps it.
		app.heldActions &= ~mappedKeyCode;
		// Any mapped release clears activeKey, even while another mapped key is still down and
		// still set in heldActions.
		app.activeKey = 0;
	}

	public final void paintContent(Graphics g) {

		// The pause overlay is checked before app.busy and the state, so it shows over any
		// state. States without a case draw nothing and leave the last frame.
		if (BlokusGameScreen.transitioning) {
			g.setClip(0, 0, getWidth(), getHeight());
			this.drawBackdrop(g);
			this.drawTiles(g);
			this.drawWrappedText(g, "Game Paused, Continue Game?", 5, midY - BlokusGameScreen.fontHeight, 4013373, 16763904, true);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Continue", "");
			return;
		}

		// While app.busy is set nothing is drawn and the clip is left as the previous frame set
		// it, since the reset at the end is skipped too.
		if (app.busy) {
			return;
		}

		switch (app.state) {
		case 1:
			drawLoading(g);
			break;
		case 2:
			drawTitle(g);
			break;
		case 3:
			drawIntro(g);
			break;
		case 4:
			drawIntroAnimation(g);
			break;
		case 5:
			drawMenuIntro(g);
			break;
		case 6:
		case 19:
			drawInGame(g);
			break;
		case 8:
			drawCredits(g);
			break;
		case 9:
			drawMainMenu(g);
			break;
		case 10:
			drawMenuOutro(g);
			break;
		case 11:
			drawOpponentMenu(g);
			break;
		case 12:
			drawDifficultyMenu(g);
			break;
		case 13:
			drawColorPicker(g);
			break;
		case 14:
			drawTimeDurationMenu(g);
			break;
		case 16:
			drawGameModeMenu(g);
			break;
		case 17:
			drawMatchMenu(g);
			break;
		case 18:
		case 37:
		case 38:
			drawNameProfile(g);
			break;
		case 20:
			drawResults(g);
			break;
		case 21:
		case 30:
		case 31:
			drawAvatarProfile(g);
			break;
		case 36:
			drawTournamentInfo(g);
			break;
		case 39:
			drawSoundPrompt(g);
			break;
		case 40:
			drawResumePrompt(g);
			break;
		case 42:
			drawStorageWarning(g);
			break;
		default:
			break;
		}
		// Several draw methods narrow the clip and return without restoring it, so the full-screen
		// clip is restored once after every state here.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns the index just past the first space or newline at or after start, so the separator
	 * stays with its word, or text.length() when there is none. On "ab cd": from 0 it returns 3,
	 * giving the word "ab "; from 3 it returns 5, giving "cd". When start is already at the end it
	 * returns start.
	 */
	private static int wordEnd(final String text, final int start) {
		final int n = text.length();
		int i = start;
		for (int j = start; j < n; j++) {
			i++;
			if (text.charAt(j) == ' ' || text.charAt(j) == '\n') {
				return i;
			}
		}
		return i;
	}

	// runs the wrapping pass with an empty clip to count the message lines
	private void measureMessage(final Graphics g, final int x) {
		g.setClip(0, 0, 1, 1);
		// The colour 291 matches none of the colours drawText maps to a font set, and neither
		// shadow branch. No glyphs are drawn; only lineCount and app.rulesNextStart change.
		this.drawWrappedText(g, GameSession.messageText, x, 0, 291, 291, true);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fills the whole screen with 16509144, the same value drawText treats as the light font
	 * colour.
	 */
	private void clearBackground(Graphics g) {
		g.setColor(16509144);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * When the canvas is shown again the stored key is dropped, redrawStatus makes drawInGame
	 * repaint the backdrop, and showHud false makes the next board repaint use the full-screen
	 * clip rather than the cursor window.
	 */
	public final void showNotify() {
		app.keyCode = 0;
		app.showHud = false;
		BlokusGameScreen.redrawStatus = true;
		BlokusGameScreen.requestRedraw();
		refresh();
	}

	/**
	 * updateGame runs on every hide; in states above 5 hiding also raises the pause overlay, which
	 * paintContent draws until keyPressed sees action 512. States 1 to 5 are left as they were.
	 */
	public final void hideNotify() {
		refresh();
		app.updateGame();
		app.keyCode = 0;
		if (app.state > 5) {
			GameSession.popupShown = true;
			app.showHud = false;
			BlokusGameScreen.redrawStatus = true;
			BlokusGameScreen.transitioning = true;
			BlokusGameScreen.requestRedraw();
			refresh();
		}
	}

	private void drawText(final Graphics g, final String s, int x, int y,
			final int anchor, final int shadowColor, final int color) {
		// The anchor bits match the MIDP Graphics constants BOTTOM 32, HCENTER 1, RIGHT 8 and
		// VCENTER 2, applied using the fixed font cell; LEFT 4 and TOP 16 need no shift. Example:
		// anchor 33 with a 5-character string and fontWidth 8 moves x left by 20 and y up by one
		// fontHeight.
		if ((anchor & 0x20) == 0x20) {
			y -= BlokusGameScreen.fontHeight;
		}
		if ((anchor & 0x1) == 0x1) {
			x -= s.length() * BlokusGameScreen.fontWidth >> 1;
		}
		if ((anchor & 0x8) == 0x8) {
			x -= s.length() * BlokusGameScreen.fontWidth;
		}
		if ((anchor & 0x2) == 0x2) {
			y -= BlokusGameScreen.fontHeight >> 1;
		}

		// Only two shadow values draw a shadow, one pixel down and right: 4013373 with fontImages
		// and 16509144 with fontLightImages; any other value, such as -1 from drawScorePanel,
		// draws none.
		if (shadowColor == 4013373) {
			drawText(g, app.fontImages, s, x + 1, y + 1, 0, 20);
		} else if (shadowColor == 16509144) {
			drawText(g, app.fontLightImages, s, x + 1, y + 1, 0, 20);
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		// The text colour must be one of 16509144, 10027161, 16763904, 4013373 or 1118481 to pick
		// a font set; any other value draws no text at all.
		if (color == 16509144) {
			drawText(g, app.fontLightImages, s, x, y, 0, 20);
		} else if (color == 10027161) {
			drawText(g, app.fontPurpleImages, s, x, y, 0, 20);
		} else if (color == 16763904) {
			drawText(g, app.fontGoldImages, s, x, y, 0, 20);
		} else if (color == 4013373 || color == 1118481) {
			drawText(g, app.fontImages, s, x, y, 0, 20);
		}

		// A leading '^' is drawn a second time from fontGoldImages at the string's start, over the
		// glyph the colour branch already put there.
		if ((s.length() > 0) && (s.charAt(0) == '^')) {
			this.drawText(g, app.fontGoldImages, String.valueOf(s.charAt(0)), x, y, 0, 20);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The loading, title and intro states draw the same frame: the screen filled with 16777215 and
	 * images[0] centred; only the contents of images[0] can differ between them.
	 */
	private void drawLoading(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(app.images[0], screenWidth >>> 1, screenHeight >>> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawTitle(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(app.images[0], screenWidth >>> 1, screenHeight >>> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawIntro(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(app.images[0], screenWidth >>> 1, screenHeight >>> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawIntroAnimation(Graphics g) {
		g.drawImage(app.images[2], 0, 0, Graphics.LEFT | Graphics.TOP);
		// Timeline in ms: before 1000 only images[2] is drawn; 1000 to 1500 images[0] slides left
		// at one pixel per 5 ms, from screenWidth - introRightX + 100 to screenWidth -
		// introRightX; 1500 to 2500 it holds; 2500 to 3000 images[1] slides right from introLeftX
		// - 100 to introLeftX; after that both hold.
		if (app.elapsedMillis < 1500L) {
			if (app.elapsedMillis < 1000L) {
				return;
			}
			g.drawImage(app.images[0],
					screenWidth - ((int) app.elapsedMillis - 1000) / 5 - (introRightX - 100),
					midY - 20, Graphics.LEFT | Graphics.VCENTER);
			return;
		} else if (app.elapsedMillis < 3000L) {
			if (app.elapsedMillis >= 2500L) {
				g.drawImage(app.images[1],
						((int) app.elapsedMillis - 2500) / 5 - (100 - introLeftX),
						midY + 1, Graphics.LEFT | Graphics.VCENTER);
			}
			g.drawImage(app.images[0], screenWidth - introRightX,
					midY - 20, Graphics.LEFT | Graphics.VCENTER);
			return;
		} else {
			g.drawImage(app.images[1], introLeftX, midY + 1,
					Graphics.LEFT | Graphics.VCENTER);
			g.drawImage(app.images[0], screenWidth - introRightX,
					midY - 20, Graphics.LEFT | Graphics.VCENTER);

			// From 4000 ms the prompt shows while elapsedMillis / 500 is even, so it is visible
			// from 4000 to 4499, hidden from 4500 to 4999, and so on.
			if ((app.elapsedMillis >= 4000L) && (app.elapsedMillis / 500L % 2L == 0L)) {
				drawText(g, "Press Any Key", midX, screenHeight - 40, 33, 4013373, 16509144);
				drawText(g, "to Continue", midX, screenHeight - 40 + BlokusGameScreen.fontHeight, 33, 4013373, 16509144);
			}
		}
	}

	private void drawSoundPrompt(Graphics g) {
		drawBackdrop(g);
		drawText(g, "Enable Sounds?", midX, midY, 3, 4013373, 16763904);
		drawBottomBar(g);
		drawSoftKeys(g, "Yes", "No");
	}

	private void drawResumePrompt(Graphics g) {
		drawHeader(g);
		drawText(g, "Resume Current Game?", midX, midY, 3, 4013373, 16763904);
		drawBottomBar(g);
		drawSoftKeys(g, "Yes", "No");
	}

	/**
	 * step is elapsedMillis / 10, so the sliding box at x = 12 + step moves one pixel every 10 ms
	 * and reaches slot start + 24n exactly when step reaches left + 24n, the moment a fixed box
	 * appears in that slot. With midX 120: left 48, start 60, and at 480 ms the sliding box sits
	 * at x 60 as the first fixed box appears.
	 */
	private void drawMenuIntro(Graphics g) {
		int y = midY - 10;
		int step = (int) app.elapsedMillis / 10;
		int left = midX - 72;
		int start = 12 + left;
		int x = 12 + step;
		boolean alt = true;

		// After 5 seconds only a 56-pixel band from y - 4 is repainted; once step reaches left +
		// 96 the row is no longer drawn and only the header is painted.
		if (step > 500) {
			g.setClip(0, y - 4, screenWidth, 56);
		}

		this.drawHeader(g);

		if (step < left + 0) {
			drawSmallBox(g, x, y, true);
		} else if (step < left + 24) {
			drawSmallBox(g, x, y, false);
			drawSmallBox(g, start + 0, y, true);
		} else if (step < left + 48) {
			drawSmallBox(g, x, y, true);
			// alt flips before each draw, so counting down from 1 gives the box at start + 24
			// player two's colours and the box at start player one's.
			for (byte j = 1; j >= 0; j--) {
				alt = !alt;
				drawSmallBox(g, start + j * 24, y, alt);
			}
		} else if (step < left + 72) {
			drawSmallBox(g, x, y, false);
			// With three boxes alt has to start from false so that the slot at start still ends on
			// true; the two- and four-box branches start from the initial true and flip an even
			// number of times.
			alt = false;
			for (byte j = 2; j >= 0; j--) {
				alt = !alt;
				drawSmallBox(g, start + j * 24, y, alt);
			}
		} else if (step < left + 96) {
			drawSmallBox(g, x, y, true);
			for (byte j = 3; j >= 0; j--) {
				alt = !alt;
				drawSmallBox(g, start + j * 24, y, alt);
			}
		}

	}

	/**
	 * The reverse of drawMenuIntro. A box moves right from start + 10 + step, and every 24 steps
	 * the leftmost remaining box of the row disappears.
	 */
	private void drawMenuOutro(Graphics g) {
		int y = midY - 10;
		int step = (int) app.elapsedMillis / 10;
		int left = midX - 72;
		int start = 12 + left;

		// The band clip starts after 100 ms here, unlike the 5-second delay of drawMenuIntro.
		if (step > 10) {
			g.setClip(0, y - 4, screenWidth, 56);
		}

		this.drawHeader(g);

		// The phase boundaries depend on left and so on screen width. With midX 120 (left 48,
		// start 60), step 50 falls in the second branch: the moving box at x 120 in player two's
		// colours and fixed boxes at 108, 132 and 156.
		if (step < left + 0) {
			drawSmallBox(g, start + step + 10, y, true);
			drawSmallBox(g, start + 24, y, false);
			drawSmallBox(g, start + 48, y, true);
			drawSmallBox(g, start + 72, y, false);
			drawSmallBox(g, start + 96, y, true);
		} else if (step < left + 24) {
			drawSmallBox(g, start + step + 10, y, false);
			drawSmallBox(g, start + 48, y, true);
			drawSmallBox(g, start + 72, y, false);
			drawSmallBox(g, start + 96, y, true);
		} else if (step < left + 48) {
			drawSmallBox(g, start + step + 10, y, true);
			drawSmallBox(g, start + 72, y, false);
			drawSmallBox(g, start + 96, y, true);
		} else if (step < left + 72) {
			drawSmallBox(g, start + step + 10, y, false);
			drawSmallBox(g, start + 96, y, true);
		} else if (step < left + 96) {
			drawSmallBox(g, start + step + 10, y, true);
		}

	}

	private void drawMainMenu(Graphics g) {
		int y = midY - 10;
		int left = midX - 72;
		drawHeader(g);

		g.setClip(0, y - 10, screenWidth, 72);

		// Checked in the order rules, scores, options; the first flag set draws its own full page,
		// soft keys included, and returns before the menu row is drawn.
		if (app.rulesMenuActive) {
			drawHelpPage(g);
			return;
		}

		if (app.scoresMenuActive) {
			drawHighScores(g);
			return;
		}

		if (app.optionsMenuActive) {
			drawOptions(g);
			return;
		}

		// The caption sits a quarter of the screen plus 28 pixels above the bottom, top-centre
		// anchored; on a 320-pixel screen that is y 212.
		this.drawText(g, GameText.mainMenuItems[app.mainMenuIndex], midX, screenHeight - (screenHeight >> 2) - 28, 17, 4013373, 16763904);

		// Five slots at a 24-pixel pitch, even indices in player one's colours. The selected slot
		// uses the 24-pixel select box moved 4 left and 4 up, which keeps its centre on the
		// 16-pixel small box: both centre at x + 11, y + 8.
		for (byte i = 0; i < 5; i++) {
			if (i != app.mainMenuIndex) {
				drawSmallBox(g, 12 + left + i * 24, y, i % 2 == 0);
			} else {
				drawSelectBox(g, 12 + left + i * 24 - 4, y - 4, i % 2 == 0);
			}
		}

		this.drawBottomBar(g);

		// The quit confirmation draws its own Yes and No soft keys over the bar in place of
		// Select.
		if (BlokusGameScreen.quitConfirmShown) {
			this.drawQuitConfirm(g);
		} else {
			this.drawSoftKeys(g, "Select", "");
		}

	}

	private void drawStorageWarning(Graphics g) {
		this.drawBackdrop(g);
		this.drawWrappedText(g, "This device does not have 5K of free data storage.", 10, midY - BlokusGameScreen.fontHeight - 0, 4013373, 16763904, false);
		this.drawBottomBar(g);
		this.drawSoftKeys(g, "Continue", "");
	}

	/**
	 * The page text is GameText.tournamentHelpText[app.setupIndex], wrapped left-aligned from x 2
	 * and paged through app.rulesStart like any wrapped text.
	 */
	private void drawTournamentInfo(Graphics g) {
		drawHeader(g);
		drawWrappedText(g, GameText.tournamentHelpText[app.setupIndex], 2, 70 - BlokusGameScreen.fontHeight, 4013373, 16763904, false);
		drawBottomBar(g);
		drawSoftKeys(g, "Next Page", "Back");
	}

	// title line followed by a list of options with a marker box each
	private void drawOptionList(Graphics g, String[] labels, byte selected) {
		// labels[0] is the title and items start at index 1, so selected is compared with the
		// label index and callers pass a 1-based selection.
		this.drawWrappedText(g, labels[0], 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);

		for (byte i = 1; i < labels.length; i++) {
			if (i == selected) {
				// Row i puts its box at y midY + (i - 3) * 24 + 25 and its bottom-left-anchored
				// label at midY + (i - 2) * (fontHeight + 12) + 15. With midY 160 and fontHeight
				// 12, item 1 has its box from 137 to 153 and its label from 139 to 151. Odd items
				// get player two's colours.
				drawSelectBox(g, (midX >> 1) - 10 - 4, midY + (i - 3) * boxSize + 20 + 5 - 4, (i - 1) % 2 == 1);
			} else {
				drawSmallBox(g, (midX >> 1) - 10, midY + (i - 3) * boxSize + 20 + 5, (i - 1) % 2 == 1);
			}
			this.drawText(g, labels[i], screenWidth / 3 + 4, midY + (i - 2) * (BlokusGameScreen.fontHeight + 12) + 15, 36, 4013373, 16763904);
		}
	}

	private void drawOpponentMenu(Graphics g) {
		this.drawHeader(g);
		this.drawOptionList(g, GameText.gameTypeTwoLabels, GameSession.opponentMode);
		this.drawBottomBar(g);
		if (GameSession.opponentMode == 1) {
			this.drawSoftKeys(g, "Start", "Back");
		} else {
			this.drawSoftKeys(g, "Select", "Back");
		}
	}

	private void drawDifficultyMenu(Graphics g) {
		this.drawHeader(g);
		this.drawOptionList(g, GameText.difficultyLabels, GameSession.difficulty);
		this.drawBottomBar(g);
		// The soft key follows opponentMode here too, not the difficulty being shown.
		if (GameSession.opponentMode == 1) {
			this.drawSoftKeys(g, "Start", "Back");
		} else {
			this.drawSoftKeys(g, "Select", "Back");
		}
	}

	private void drawGameModeMenu(Graphics g) {
		drawHeader(g);
		drawOptionList(g, GameText.gameTypeOneLabels, GameSession.gameMode);
		drawBottomBar(g);
		drawSoftKeys(g, "Select", "Back");
	}

	private void drawTimeDurationMenu(Graphics g) {
		drawHeader(g);
		String[] labels = new String[4];
		labels[0] = "Max Time Duration";
		labels[1] = GameSession.timeLimits[0] + " Seconds";
		labels[2] = GameSession.timeLimits[1] + " Seconds";
		labels[3] = GameSession.timeLimits[2] + " Seconds";
		// timeLimit is 0-based while the list is 1-based, so timeLimit 2 selects labels[3]; the
		// labels are rebuilt from GameSession.timeLimits on every paint.
		drawOptionList(g, labels, (byte) (GameSession.timeLimit + 1));
		drawBottomBar(g);
		drawSoftKeys(g, "Select", "Back");
	}

	private void drawCredits(final Graphics g) {
		// Centres the page's block of lines on midY and moves it 5 down: 8 lines at fontHeight 12
		// with midY 160 give 160 - 48 + 5 = 117.
		int top = midY - GameText.creditsLines[app.creditsPage].length * BlokusGameScreen.fontHeight / 2 + 5;
		this.drawHeader(g);
		// The clip runs from two lines above top down to screenHeight minus the height of
		// menuBackgrounds[0], the top of the bottom tile band.
		g.setClip(0, top - BlokusGameScreen.fontHeight * 2, screenWidth,
				screenHeight + BlokusGameScreen.fontHeight * 2 - top - app.menuBackgrounds[0].getHeight());
		for (byte i = 0; i < GameText.creditsLines[app.creditsPage].length; i++) {
			int lineY = top + 0 + i * BlokusGameScreen.fontHeight;
			// Heading rows are fixed indices per page and have to follow any change to
			// GameText.creditsLines.
			if (app.creditsPage == 0 && i == 1) {
				this.drawText(g, "BTG v" + Lanvilia_2.version + " " + GameText.creditsLines[app.creditsPage][i],
						midX, lineY, 17, 4013373, 16763904);
			} else if ((app.creditsPage == 0) && (i == 0 || i == 2 || i == 3 || i == 6)
					|| (app.creditsPage == 1) && (i == 0 || i == 1 || i == 5)
					|| (app.creditsPage == 2) && (i == 0 || i == 6)
					|| (app.creditsPage == 3) && (i == 0 || i == 1 || i == 6)
					|| (app.creditsPage == 4) && (i == 0 || i == 4 || i == 7)
					|| (app.creditsPage == 5) && (i == 0 || i == 4)) {
				// section headings
				this.drawText(g, GameText.creditsLines[app.creditsPage][i], midX, lineY, 17, 4013373, 10027161);
			} else {
				this.drawText(g, GameText.creditsLines[app.creditsPage][i], midX, lineY, 17, 4013373, 16763904);
			}
		}
		this.drawBottomBar(g);
		// The last page of GameText.creditsLines shows Exit instead of Next Page.
		if (app.creditsPage != GameText.creditsLines.length - 1) {
			this.drawSoftKeys(g, "Next Page", "Back");
		} else {
			this.drawSoftKeys(g, "Exit", "Back");
		}
	}

	private void drawInGame(Graphics g) {
		// A board or turn change, or a pending full redraw, clears showHud so the board repaint
		// below uses the full-screen clip instead of the 60-pixel window around the cursor.
		if (GameSession.boardChanged || GameSession.turnChanged || app.fullRedraw) {
			app.showHud = false;
		}
		if (BlokusGameScreen.transitioning) {
			drawBackdrop(g);
			drawTiles(g);
			drawWrappedText(g, "Game Paused, Continue Game?", 5, midY - BlokusGameScreen.fontHeight, 4013373, 16763904, true);
			drawBottomBar(g);
			drawSoftKeys(g, "Continue", "");
			return;
		}
		// redrawStatus is cleared as soon as the backdrop is drawn; most later flags are likewise
		// cleared right after their own part is painted.
		if (BlokusGameScreen.redrawStatus) {
			drawBackdrop(g);
			BlokusGameScreen.redrawStatus = false;
		}
		// With the scores page active the rest of the frame is skipped, so no later flag is
		// cleared, redrawBoard included.
		if (app.scoresMenuActive) {
			drawHighScores(g);
			return;
		}
		if (BlokusGameScreen.redrawPanel) {
			// The cursor window applies on turn 1 or 3, and on turn 0 or 2 only while a piece
			// orientation is being chosen; on other turns the current clip is kept for drawBoard.
			if (GameSession.turn == 1 || GameSession.turn == 3
					|| GameSession.turn == 0 && app.pieceSelecting
					|| GameSession.turn == 2 && app.pieceSelecting) {
				// The window is 60 pixels square with its left edge at boardX + col * 8 - 27; with
				// cursorX 3 (col 7) that is boardX + 29, and the same formula sets the top edge
				// from cursorY.
				byte col = (byte) (app.cursorX + 4);
				byte row = (byte) (app.cursorY + 4);
				if (app.showHud) {
					// only repaint the area around the cursor
					g.setClip(boardX + 3 + (col * 8 - 28) - 2, boardY + 2 + (row * 8 - 28) - 2, 60, 60);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			drawBoard(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			BlokusGameScreen.redrawPanel = false;
			// showHud is set after every board repaint, so the next one is limited to the cursor
			// window until something clears showHud again.
			app.showHud = true;
			if (app.fullRedraw) {
				app.fullRedraw = false;
			}
		}
		if (BlokusGameScreen.redrawBoard) {
			drawTray(g);
		}
		// The piece panel is skipped while any overlay menu is active, and redrawScreen then stays
		// set, so the panel is painted on the first frame after the overlay closes.
		if (!app.optionsMenuActive && !app.rulesMenuActive && !app.scoresMenuActive && BlokusGameScreen.redrawScreen) {
			drawPiecePanel(g);
			BlokusGameScreen.redrawScreen = false;
		}
		if (BlokusGameScreen.redrawScorePanel) {
			drawScorePanel(g);
			BlokusGameScreen.redrawScorePanel = false;
		}
		if (BlokusGameScreen.redrawAvatars) {
			drawAvatars(g);
			BlokusGameScreen.redrawAvatars = false;
		}
		// Without the game menu, redrawGrid draws the Menu soft key on a panel four characters
		// wide at the bottom left; this method never clears redrawGrid.
		if (!app.gameMenuOpen && BlokusGameScreen.redrawGrid) {
			drawPanel(g, 1, screenHeight - BlokusGameScreen.fontHeight, 4 * BlokusGameScreen.fontWidth + 9, BlokusGameScreen.fontHeight);
			drawSoftKeys(g, "Menu", "");
		}
		// The message box comes after the board, tray and panels so it lies over them, and the
		// game menu after it.
		if (BlokusGameScreen.messagePending) {
			drawMessageBox(g);
		}
		if (app.gameMenuOpen && BlokusGameScreen.redrawGrid) {
			drawGameMenu(g);
			drawBottomBar(g);
			drawSoftKeys(g, "Select", "Back");
		}
		// The quit confirmation takes priority; the options and help pages are repainted only when
		// it is not showing and their own redraw flag is set.
		if (BlokusGameScreen.quitConfirmShown) {
			drawQuitConfirm(g);
		} else if (app.optionsMenuActive && BlokusGameScreen.redrawOptions) {
			drawOptions(g);
		} else if (app.rulesMenuActive && BlokusGameScreen.redrawHelp) {
			drawHelpPage(g);
		}
		// redrawBoard is cleared here rather than after drawTray, so it stays set through
		// every step of this frame.
		BlokusGameScreen.redrawBoard = false;
	}

	private void drawMatchMenu(Graphics g) {
		drawHeader(g);
		// singleMatch selects item 1, otherwise item 2.
		drawOptionList(g, GameText.gameTypeThreeLabels, (byte) (GameSession.singleMatch ? 1 : 2));
		drawBottomBar(g);
		drawSoftKeys(g, "Select", "Back");
	}

	private void drawAvatarProfile(final Graphics g) {
		this.drawHeader(g);
		// State 21 and 30 draw the avatar as loaded, any other state mirrors it; the title names
		// the profile by the same states.
		if (app.state == 21) {
			this.drawText(g, "Player Profile - Avatar", midX, midY - (BlokusGameScreen.fontHeight + 20), 33, 4013373, 10027161);
		} else if (app.state == 30) {
			this.drawText(g, "Player 1 Profile - Avatar", midX, midY - (BlokusGameScreen.fontHeight + 20), 33, 4013373, 10027161);
		} else {
			this.drawText(g, "Player 2 Profile - Avatar", midX, midY - (BlokusGameScreen.fontHeight + 20), 33, 4013373, 10027161);
		}
		// A 36x38 panel centred on midX frames the avatar, with the up arrow 3 pixels above the
		// panel's top and the down arrow 41 below it, just under the 38-pixel panel.
		drawPanel(g, midX - 18, midY - 20 + BlokusGameScreen.fontHeight + 0, 36, 38);
		drawArrowUp(g, midX - 1, midY - 20 + BlokusGameScreen.fontHeight + 0 - 3);
		drawArrowDown(g, midX - 1, midY - 20 + BlokusGameScreen.fontHeight + 0 + 41);
		if (app.state != 21 && app.state != 30) {
			// second player's avatar is drawn mirrored
			g.drawRegion(
				app.images[6 + app.avatarIndex], 0, 0,
				app.images[6 + app.avatarIndex].getWidth(), app.images[6 + app.avatarIndex].getHeight(),
				2, midX, midY - 18 + BlokusGameScreen.fontHeight + 0, 17);
		} else {
			g.drawImage(app.images[6 + app.avatarIndex], midX, midY - 18 + BlokusGameScreen.fontHeight + 0, 17);
		}
		drawBottomBar(g);
		// With opponentMode 2 the left soft key reads Start only in state 21; otherwise it reads
		// Start only in state 31.
		if (GameSession.opponentMode == 2) {
			if (app.state == 21) {
				this.drawSoftKeys(g, "Start", "Back");
			} else {
				this.drawSoftKeys(g, "Select", "Back");
			}
		} else if (app.state == 31) {
			this.drawSoftKeys(g, "Start", "Back");
		} else {
			this.drawSoftKeys(g, "Select", "Back");
		}
	}

	/**
	 * The top box is always player one's colours and the bottom player two's; swapChoice decides
	 * which one is drawn large. The large box is offset by -4 on both axes so it keeps the small
	 * box's centre: small at midY - 8 centres on midY, large at midY - 12 also does.
	 */
	private void drawColorPicker(final Graphics g) {
		this.drawHeader(g);
		drawWrappedText(g, "Player Color", 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);
		if (GameSession.swapChoice) {
			drawSelectBox(g, midX - 8 - 4 - 1, midY - 8 - 4, true);
			drawSmallBox(g, midX - 8 - 1, midY + 16, false);
		} else {
			drawSmallBox(g, midX - 8 - 1, midY - 8, true);
			drawSelectBox(g, midX - 8 - 4 - 1, midY + 16 - 4, false);
		}
		this.drawBottomBar(g);
		this.drawSoftKeys(g, "Select", "Back");
	}

	private void drawNameProfile(final Graphics g) {
		this.drawHeader(g);

		if (app.state == 18) {
			this.drawWrappedText(g, "Player Profile - Name", 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight,
					4013373, 10027161, true);
		} else if (app.state == 37) {
			this.drawWrappedText(g, "Player 1 Profile - Name", 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight,
					4013373, 10027161, true);
		} else if (app.state == 38) {
			this.drawWrappedText(g, "Player 2 Profile - Name", 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight,
					4013373, 10027161, true);
		}
		// Anchor 24 is TOP and RIGHT, so "Name: " ends at midX - 42, where the 120-pixel input
		// panel begins.
		this.drawText(g, "Name: ", midX - 60 + 18, midY - BlokusGameScreen.fontHeight / 2 + 3 - 15, 24, 4013373, 16763904);
		drawPanel(g, midX - 60 + 18, midY - BlokusGameScreen.fontHeight / 2 - 15, 120, BlokusGameScreen.fontHeight + 5);
		// The field shows input, then pendingChar, then an underscore as a cursor, in the light
		// font 9 pixels inside the panel.
		this.drawText(g, new StringBuffer().append(BlokusGameScreen.input).append(BlokusGameScreen.pendingChar).append("_").toString(),
				midX - 60 + 18 + 9, midY - BlokusGameScreen.fontHeight / 2 + 3 - 15, 20, 4013373, 16509144);
		this.drawText(g, GameText.inputHintTexts[2], 12, midY - 15 + 15, 20, 4013373, 16763904);
		this.drawText(g, GameText.inputHintTexts[0], 12, midY - 15 + 15 + BlokusGameScreen.fontHeight, 20, 4013373, 16763904);
		this.drawText(g, GameText.inputHintTexts[1], 12, midY - 15 + 15 + BlokusGameScreen.fontHeight * 2, 20, 4013373, 16763904);
		this.drawBottomBar(g);
		this.drawSoftKeys(g, "Select", "Back");
	}

	private void drawResults(final Graphics g) {
		// The rematch warning writes messageText directly and returns before the header is drawn,
		// so its box is painted over whatever the previous frame left.
		if (app.rematchWarning) {
			GameSession.messageText = "Playing a rematch will not record your score from the previous game.";
			drawMessageBox(g);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Rematch", "Back");
			return;
		}
		if (app.swapPrompt) {
			drawColorPicker(g);
			return;
		}
		String mesg = "";
		this.drawHeader(g);
		// The result names the human side: when player A has more points but is
		// computer-controlled, the line says player B lost, and likewise the other way round.
		// Equal scores give a draw.
		if (GameSession.singleMatch) {
			if (GameSession.scoreA > GameSession.scoreB) {
				if (GameSession.playerAComputer) {
					mesg = GameSession.playerBName + " Lost!";
				} else {
					mesg = GameSession.playerAName + " Won!";
				}
			} else if (GameSession.scoreA < GameSession.scoreB) {
				if (GameSession.playerBComputer) {
					mesg = GameSession.playerAName + " Lost!";
				} else {
					mesg = GameSession.playerBName + " Won!";
				}
			} else if (GameSession.scoreA == GameSession.scoreB) {
				mesg = "It's a Draw!";
			}

			this.drawWrappedText(g, mesg, 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);
			drawSelectBox(g, screenWidth / 3 - 4, midY - boxSize + 10 - 4 - 5, true);
			this.drawText(g, ":" + GameSession.scoreA, screenWidth / 3 + boxSize + 5, midY - boxSize + 10 - 4, 20, 4013373, 16763904);
			drawSelectBox(g, screenWidth / 3 - 4, midY + boxSize + 10 - 4 - 20, false);
			this.drawText(g, ":" + GameSession.scoreB, screenWidth / 3 + boxSize + 5, midY + boxSize + 10 - 4 - 15, 20, 4013373, 16763904);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Rematch", "Back");
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Rematch", "Back");
			return;
		}
		// Below tournament game 3 only the game's header and Next Game are shown; at game 3 the
		// totals in index 3 of each tournamentScores row decide the winner with the same
		// computer-player rule as a single match.
		if (GameSession.tournamentGame < 3) {
			this.drawWrappedText(g, "Tournament Game " + GameSession.tournamentGame + " Results", 10,
					midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Next Game", "");
		} else {
			if (GameSession.tournamentScores[0][3] > GameSession.tournamentScores[1][3]) {
				if (GameSession.playerAComputer) {
					mesg = GameSession.playerBName + " Lost the Tournament!";
				} else {
					mesg = GameSession.playerAName + " Won the Tournament!";
				}
			} else if (GameSession.tournamentScores[0][3] < GameSession.tournamentScores[1][3]) {
				if (GameSession.playerBComputer) {
					mesg = GameSession.playerAName + " Lost the Tournament!";
				} else {
					mesg = GameSession.playerBName + " Won the Tournament!";
				}
			} else if (GameSession.tournamentScores[0][3] == GameSession.tournamentScores[1][3]) {
				mesg = "It's a Draw!";
			}
			this.drawWrappedText(g, mesg, 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Rematch", "Back");
		}

		// The score table puts names at x 100 and 160, then one row per game played so far and a
		// Total row from index 3, each one fontHeight lower. After game 2 with fontHeight 12 the
		// rows sit at offsets 22 and 34 and Total at 46, all added to screenHeight / 3 + 20.
		int totalY = 10;
		this.drawText(g, GameSession.playerAName, 100, screenHeight / 3 + 20 + 10, 33, 4013373, 16763904);
		this.drawText(g, GameSession.playerBName, 160, screenHeight / 3 + 20 + 10, 33, 4013373, 16763904);
		for (int k2 = 0; k2 < GameSession.tournamentGame; k2++) {
			totalY += BlokusGameScreen.fontHeight;
			this.drawText(g, "Game " + (k2 + 1), 30, screenHeight / 3 + 20 + totalY, 33, 4013373, 16763904);
			this.drawText(g, "" + GameSession.tournamentScores[0][k2], 100, screenHeight / 3 + 20 + totalY, 33, 4013373, 16763904);
			this.drawText(g, "" + GameSession.tournamentScores[1][k2], 160, screenHeight / 3 + 20 + totalY, 33, 4013373, 16763904);
		}
		totalY += BlokusGameScreen.fontHeight;
		this.drawText(g, "Total", 30, screenHeight / 3 + 20 + totalY, 33, 4013373, 10027161);
		this.drawText(g, "" + GameSession.tournamentScores[0][3], 100, screenHeight / 3 + 20 + totalY, 33, 4013373, 10027161);
		this.drawText(g, "" + GameSession.tournamentScores[1][3], 160, screenHeight / 3 + 20 + totalY, 33, 4013373, 10027161);
	}

	// word-wraps text; "| " ends a line, "# " ends the page
	private void drawWrappedText(final Graphics g, final String s,
			final int x, final int y, final int shadowColor, final int color, final boolean centered) {
		final int length = s.length();
		int lineX = x;
		int lineY = y;
		String line = "";
		int lines = 0;
		// Wrapping starts at app.rulesStart so a long text can be paged. A page stops at "# ",
		// or in the rules menu before a line that would reach the bottom tile band.
		// app.rulesNextStart then holds where the next page starts.
		int pos = app.rulesStart;
		while (pos < length) {
			int end = wordEnd(s, pos);
			String word = s.substring(pos, end);
			// The fit test leaves out a trailing space, or the two characters of a trailing "| ",
			// so separators never force a wrap. With fontWidth 6, "word " measures 24 pixels and
			// "end| " 18.
			int wordWidth = (word.endsWith("| ") ? word.length() - 2
					: word.endsWith(" ") ? word.length() - 1 : word.length()) * BlokusGameScreen.fontWidth;

			// The "# " word is not drawn. rulesNextStart becomes pos + 2, just past the marker
			// when it stands as a word of its own, and the rules menu resets it to 0.
			if (word.endsWith("# ")) {
				app.rulesNextStart = pos + 2;
				if (app.rulesMenuActive) {
					app.rulesNextStart = 0;
				}
				break;
			}

			// The right margin equals x, plus 4 while a message box or the reset confirmation is
			// up. With x 8, margin 4 and screenWidth 240, a word wraps once lineX plus its width
			// reaches 228.
			int margin = 0;
			if (BlokusGameScreen.messagePending || app.confirmReset) {
				margin = 4;
			}
			if (lineX + wordWidth >= screenWidth - (x + margin)) {
				// lines counts breaks made in this call; the static lineCount is also incremented
				// at each break but is overwritten with lines at the end.
				lines++;
				if (app.rulesMenuActive && y + (lines + 1) * BlokusGameScreen.fontHeight > screenHeight - app.menuBackgrounds[0].getHeight()
						&& end <= length) {
					app.rulesNextStart = pos;
					break;
				}
				// Centred text collects words into line and draws it at midX only when a line is
				// finished; left-aligned text is drawn word by word at lineX.
				if (centered) {
					drawText(g, line, midX, lineY, 17, shadowColor, color);
					line = "";
				}
				lineX = x;
				lineY += BlokusGameScreen.fontHeight;
				lineCount++;
			}
			pos = end;
			String piece = word.endsWith("| ") ? word.substring(0, word.length() - 2) : word;
			if (centered) {
				line = line + piece;
			} else {
				drawText(g, piece, lineX, lineY, 20, shadowColor, color);
			}
			lineX += (word.endsWith("| ") ? word.length() - 1 : word.length()) * BlokusGameScreen.fontWidth;
			if (!word.endsWith("| ")) {
				continue;
			}
			// A word ending in "| " forces a break after it, and the page limit here applies in
			// any menu, not only in the rules menu.
			if (centered) {
				drawText(g, line, midX, lineY, 17, shadowColor, color);
				line = "";
			}
			lineX = x;
			lineY += BlokusGameScreen.fontHeight;
			lineCount++;
			lines++;
			if (y + (lines + 1) * BlokusGameScreen.fontHeight > screenHeight - app.menuBackgrounds[0].getHeight() && end <= length) {
				app.rulesNextStart = pos;
				break;
			}
		}

		// The last centred line is drawn here, even when it is empty.
		if (centered) {
			drawText(g, line, midX, lineY, 17, shadowColor, color);
		}
		// lineCount ends as the number of breaks, so text that fits on one line leaves 0;
		// drawMessageBox adds 2 to it for the panel height.
		lineCount = lines;
	}

	/**
	 * Bevelled 16-pixel square 3 pixels right of startX in dim colours: light left and top edges,
	 * a 15x15 fill, shadow right and bottom edges. first picks player one's set, otherwise player
	 * two's.
	 */
	private void drawSmallBox(Graphics g, int startX, int startY, boolean first) {
		startX += 3;
		if (first) {
			g.setColor(p1LightDim);
			g.drawLine(startX, startY, startX, startY + 16 - 1);
			g.drawLine(startX, startY, startX + 16, startY);
			g.setColor(p1FillDim);
			g.fillRect(startX + 1, startY + 1, 15, 15);
			g.setColor(p1ShadowDim);
		} else {
			g.setColor(p2LightDim);
			g.drawLine(startX, startY, startX, startY + 16 - 1);
			g.drawLine(startX, startY, startX + 16, startY);
			g.setColor(p2FillDim);
			g.fillRect(startX + 1, startY + 1, 15, 15);
			g.setColor(p2ShadowDim);
		}
		g.drawLine(startX + 16 - 1, startY + 1, startX + 16 - 1, startY + 16 - 1);
		g.drawLine(startX + 16 - 1, startY + 16 - 1, startX, startY + 16 - 1);
	}

	/**
	 * The same bevel as drawSmallBox at boxSize pixels, plus an animated shine, so at 24 pixels it
	 * can stand in for a highlighted slot.
	 */
	private void drawSelectBox(Graphics g, int startX, int startY,
			boolean first) {
		startX += 3;
		if (first) {
			g.setColor(p1LightDim);
			g.drawLine(startX, startY, startX, startY + boxSize - 1);
			g.drawLine(startX, startY, startX + boxSize, startY);
			g.setColor(p1FillDim);
			g.fillRect(startX + 1, startY + 1, boxSize - 1, boxSize - 1);
			g.setColor(p1ShadowDim);
		} else {
			g.setColor(p2LightDim);
			g.drawLine(startX, startY, startX, startY + boxSize - 1);
			g.drawLine(startX, startY, startX + boxSize, startY);
			g.setColor(p2FillDim);
			g.fillRect(startX + 1, startY + 1, boxSize - 1, boxSize - 1);
			g.setColor(p2ShadowDim);
		}
		g.drawLine(startX + boxSize - 1, startY + 1, startX + boxSize - 1, startY + boxSize - 1);
		g.drawLine(startX + boxSize - 1, startY + boxSize - 1, startX, startY + boxSize - 1);
		// shine sweeping across the box
		if (app.elapsedMillis % 2000L < 500L) {
			if (first) {
				g.setColor(p1Light);
			} else {
				g.setColor(p2Light);
			}
			g.setClip(startX, startY, boxSize, boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 5, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 5, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 3, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 3, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 2, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 2, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 1, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) - 1, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10), startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10), startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 1, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 1, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 2, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 2, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 3, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 3, startY + boxSize);
			g.drawLine(startX + boxSize + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 5, startY, startX + (boxSize - (int) app.elapsedMillis % 2000 / 10) + 5, startY + boxSize);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	private void drawMessageBox(final Graphics g) {

		// In state 6, a waiting tutorial step with non-empty text replaces the message with the
		// tutorial panel.
		if ((app.state == 6) && GameSession.tutorialWaiting
				&& GameText.tutorialSteps[GameSession.tutorialStep].length() != 0) {
			drawTutorialStep(g);
			return;
		}

		// Measuring must come before the height is computed, because the height depends on
		// lineCount. The pass starts at app.rulesStart like the visible one and can set
		// app.rulesNextStart the same way.
		this.measureMessage(g, 8);

		// The panel is two font lines taller than the number of breaks: a message that wrapped
		// twice gives lineCount 2 and a height of 4 * fontHeight, centred on midY.
		int height = BlokusGameScreen.fontHeight * (lineCount + 2);

		if (GameSession.messageText != "") {
			// While needsRedraw is set the panel grows and no text is drawn: x falls from 30 by 1
			// pixel per 8 ms and the width rises from screenWidth - 60 by 1 per 4 ms. At 200 ms
			// that gives x 5 and width screenWidth - 10, the final panel.
			if (app.needsRedraw) {
				// panel still growing
				drawPanel(g, 30 - (int) app.elapsedMillis / 8, midY - (height >> 1),
						screenWidth - 10 - 50 + (int) app.elapsedMillis / 4, height);
				return;
			}
			drawPanel(g, 5, midY - (height >> 1), screenWidth - 10, height);
			this.drawWrappedText(g, GameSession.messageText, 8, midY - (height >> 1) + 5, 4013373, 16509144, true);
		}

	}

	/**
	 * Copies the current step's text into messageText on every paint, measures it and draws a
	 * panel 5 pixels in. The text starts at x 14, so lines wrap at screenWidth - 14, or 4 pixels
	 * earlier while messagePending is set.
	 */
	private void drawTutorialStep(final Graphics g) {

		GameSession.messageText = GameText.tutorialSteps[GameSession.tutorialStep];
		this.measureMessage(g, 8);
		// These steps get one extra line of panel height on top of the measured count.
		if ((GameSession.tutorialStep == 2) || (GameSession.tutorialStep == 3)
				|| (GameSession.tutorialStep == 7) || (GameSession.tutorialStep == 17)
				|| (GameSession.tutorialStep == 19) || (GameSession.tutorialStep == 22)
				|| (GameSession.tutorialStep == 21) || (GameSession.tutorialStep == 23)
				|| (GameSession.tutorialStep == 26) || (GameSession.tutorialStep == 27)) {
			lineCount++;
		}
		int height = BlokusGameScreen.fontHeight * (lineCount + 2);
		drawPanel(g, 5, midY - (height >> 1), screenWidth - 10, height);
		this.drawWrappedText(g, GameSession.messageText, 14, midY - (height >> 1) + 5, 4013373, 16509144, true);
	}

	/**
	 * One font line high along the bottom edge: two nested rounded rects and an outline, with the
	 * soft key labels of drawSoftKeys drawn into this strip.
	 */
	private void drawBottomBar(final Graphics g) {
		g.setColor(2370392);
		int top = screenHeight - BlokusGameScreen.fontHeight;
		g.fillRoundRect(0, top, screenWidth, BlokusGameScreen.fontHeight, 2, 2);
		g.setColor(5931171);
		g.fillRoundRect(2, top + 2, screenWidth - 4, BlokusGameScreen.fontHeight - 4, 2, 2);
		g.setColor(10270931);
		g.drawLine(0, top + BlokusGameScreen.fontHeight, 0, top);// left
		g.drawLine(0, top, 0 + screenWidth - 2, top);// top
		g.drawLine(0 + screenWidth - 2, top, 0 + screenWidth - 2, top + BlokusGameScreen.fontHeight - 2);// right
		g.drawLine(0 + screenWidth - 2, top + BlokusGameScreen.fontHeight - 2, 2, top + BlokusGameScreen.fontHeight - 2);// bottom
	}

	/**
	 * Empty labels are skipped. Anchor 36 (BOTTOM and LEFT) puts the left label at x 6, and anchor
	 * 40 (BOTTOM and RIGHT) ends the right one at screenWidth - 5, both resting on the last pixel
	 * row.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		if (left.length() > 0) {
			drawText(g, left, 6, screenHeight - 1, 36, 4013373, 16509144);
		}
		if (right.length() > 0) {
			drawText(g, right, screenWidth - 5, screenHeight - 1, 40, 4013373, 16509144);
		}
	}

	/**
	 * Each do-while draws at least one tile and continues while x is at most screenWidth, so a row
	 * can overhang the right edge. The top row of menuBackgrounds[1] steps by the width of
	 * menuBackgrounds[0]; that image is also drawn along the bottom only in state 6 with an
	 * overlay menu active, or in state 39.
	 */
	private void drawBackdrop(final Graphics g) {
		this.clearBackground(g);

		int x = 0;
		do {
			g.drawImage(app.menuBackgrounds[2], x, screenHeight, 36);
		} while ((x += app.menuBackgrounds[2].getWidth()) <= screenWidth);
		int x2 = 0;
		do {
			g.drawImage(app.menuBackgrounds[1], x2, 0, 20);
			if (app.state == 6 && (app.rulesMenuActive || app.optionsMenuActive || app.scoresMenuActive) || app.state == 39) {
				g.drawImage(app.menuBackgrounds[0], x2, screenHeight, 36);
			}
		} while ((x2 += app.menuBackgrounds[0].getWidth()) <= screenWidth);
	}

	/**
	 * Draws the bottom band of menuBackgrounds[0]; its height is what drawWrappedText,
	 * drawCredits, drawHelpPage and drawOptions subtract as the bottom limit for text.
	 */
	private void drawTiles(final Graphics g) {
		int x = 0;
		do {
			g.drawImage(app.menuBackgrounds[0], x, screenHeight, 36);
		} while ((x += app.menuBackgrounds[0].getWidth()) <= screenWidth);
	}

	// redraw behind header
	private void drawHeader(final Graphics g) {
		this.clearBackground(g);
		this.drawBackdrop(g);
		this.drawTiles(g);
		g.drawImage(app.images[1], 15, 37, 20);
		g.drawImage(app.images[0], 5, 2, 20);
	}

	/**
	 * A 3-pixel-tall arrow head one pixel beside x, with its tip a further pixel out and one pixel
	 * lower, pointing left or right.
	 */
	private static void drawArrow(final Graphics g, final int x, final int y,
			final boolean pointsLeft) {
		g.setColor(15260703);
		if (pointsLeft) {
			g.drawLine(x - 1, y + 1, x - 1, y + 3);
			g.drawLine(x - 2, y + 2, x - 2, y + 2);
		} else {
			g.drawLine(x + 1, y + 1, x + 1, y + 3);
			g.drawLine(x + 2, y + 2, x + 2, y + 2);
		}
	}

	/**
	 * A 3-pixel base at startY - 1 with a one-pixel tip above it at startX + 2; drawArrowDown
	 * mirrors it below startY.
	 */
	private static void drawArrowUp(Graphics g, int startX, int startY) {
		g.setColor(15260703);
		g.drawLine(startX + 1, startY - 1, startX + 3, startY - 1);
		g.drawLine(startX + 2, startY - 2, startX + 2, startY - 2);
	}

	private static void drawArrowDown(Graphics g, int startX, int startY) {
		g.setColor(15260703);
		g.drawLine(startX + 1, startY + 1, startX + 3, startY + 1);
		g.drawLine(startX + 2, startY + 2, startX + 2, startY + 2);
	}

	/**
	 * Shared panel: outer fill, inner fill inset by 2 and a one-pixel outline whose right and
	 * bottom edges sit 2 pixels in. The tray, avatar frames, score boxes, message box and game
	 * menu all use it.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(4722);
		g.fillRoundRect(x, y, width, height, 2, 2);
		g.setColor(2260164);
		g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
		g.setColor(6925795);
		g.drawLine(x, y + height, x, y); // left
		g.drawLine(x, y, x + width - 2, y); // top
		g.drawLine(x + width - 2, y, x + width - 2, y + height - 2); // right
		g.drawLine(x + width - 2, y + height - 2, x + 2, y + height - 2); // bottom
	}

	// frame around the board
	private static void drawButton(Graphics g, int startX, int startY, int w, int h) {
		// Layered rounded rects in three greys at insets of 0, 2, 5 and 7 pixels; at 124x124 the
		// innermost fill is 110 wide and 111 high, starting 7 pixels in.
		g.setColor(4539717);
		g.fillRoundRect(startX, startY, w, h, 5, 5);
		g.setColor(13092807);
		g.fillRoundRect(startX, startY, w - 2, h - 2, 5, 5);
		g.setColor(9868950);
		g.fillRoundRect(startX + 2, startY + 2, w - 4, h - 4, 5, 5);
		g.setColor(13092807);
		g.fillRoundRect(startX + 5, startY + 5, w - 10 >> 1, h - 9, 5, 5);
		g.setColor(4539717);
		g.fillRoundRect(startX + 5, startY + 5, w - 10, h - 12, 5, 5);
		g.setColor(13092807);
		g.fillRoundRect(startX + 5 + (w - 10 >> 1) - 5, startY + 7, (w - 10 >> 1) + 5, h - 11, 5, 5);
		g.setColor(9868950);
		g.fillRoundRect(startX + 7, startY + 7, w - 14, h - 13, 5, 5);
	}

	private void drawBoard(final Graphics g) {

		drawButton(g, boardX, boardY, 124, 124);

		// offsetX and offsetY start at -8 and grow by 8 before use, so cell (k, t) sits at boardX
		// + 8k + 6, boardY + 8t + 6, and the 14x14 grid spans pixels 6 to 118 inside the 124-pixel
		// frame.
		int offsetX = -8;
		for (byte k = 0; k < 14; k++) {
			offsetX += 8;
			int offsetY = -8;
			for (byte t = 0; t < 14; t++) {
				offsetY += 8;

				// cell background (dark outline, light fill)
				g.setColor(4539717);
				g.fillRoundRect(boardX + offsetX + 6, boardY + offsetY + 6, 7, 7, 1, 1);
				g.setColor(13092807);
				g.fillRoundRect(boardX + offsetX + 7, boardY + offsetY + 7, 6, 6, 1, 1);

				if (GameSession.gameMode == 3) {
					// tutorial target cells
					grayCells = true;
					// Target values 7 to 10 light a cell only during their listed steps; every
					// call in this switch runs with grayCells on, so drawCell uses its fixed
					// tutorial colours.
					switch (GameSession.tutorialTargets[k][t]) {
					case 7: {
						if ((GameSession.tutorialStep == 10)
								|| (GameSession.tutorialStep == 11)
								|| (GameSession.tutorialStep == 12)) {
							drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, true, true, 8);
						}
						break;
					}
					case 8: {
						if ((GameSession.tutorialStep == 3) || (GameSession.tutorialStep == 4)) {
							drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, true, true, 8);
						}
						break;
					}
					case 9: {
						if ((GameSession.tutorialStep == 7)
								|| (GameSession.tutorialStep == 8)) {
							drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, false, true, 8);
						}
						break;
					}
					case 10: {
						if ((GameSession.tutorialStep == 15)
								|| (GameSession.tutorialStep == 16)) {
							drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, true, true, 8);
						}
						break;
					}
					default:
						break;
					}
					grayCells = false;
				}

				// Board value 1 draws a dim player-one cell and -1 a dim player-two cell. Values 2
				// and 5 paint a start square only at (9, 9), -2 and -5 only at (4, 4), and 6 at
				// either; other values leave the empty cell.
				switch (GameSession.board[k][t]) {
				case -5:
				case -2: {
					// starting cell of player two
					if ((k == 4) && (t == 4)) {
						g.setColor(p2Fill);
						g.fillRect(boardX + offsetX + 7, boardY + offsetY + 7, 6, 6);
					}
					break;
				}
				case -1: {
					drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, false, false, 8);
					break;
				}
				case 1: {
					drawCell(g, boardX + offsetX + 6, boardY + offsetY + 6, true, false, 8);
					break;
				}
				case 2:
				case 5: {
					// starting cell of player one
					if ((k == 9) && (t == 9)) {
						g.setColor(p1Fill);
						g.fillRect(boardX + offsetX + 7, boardY + offsetY + 7, 6, 6);
					}
					break;
				}
				case 6: {
					if ((k == 9) && (t == 9)) {
						g.setColor(p1Fill);
						g.fillRect(boardX + offsetX + 7, boardY + offsetY + 7, 6, 6);
						break;
					}
					if ((k == 4) && (t == 4)) {
						g.setColor(p2Fill);
						g.fillRect(boardX + offsetX + 7, boardY + offsetY + 7, 6, 6);
					}
					break;
				}
				default:
					break;
				}

			}
		}

		// piece being placed
		if (GameSession.turn == 1 || GameSession.turn == 3) {
			// blinkOn toggles on every board repaint, so a computer player's preview shows on
			// every other repaint; it is held on while a save is requested or either player is
			// out.
			GameSession.blinkOn = !GameSession.blinkOn;
			if (BlokusGameScreen.saveRequested || app.playerAOut || app.playerBOut) {
				GameSession.blinkOn = true;
			}
			for (byte k = 0; k < 14; k++) {
				for (byte t = 0; t < 14; t++) {
					// highlights is read as [x + 4][y + 4], the reverse of the loop's [k][t]
					// order, so indices 3 to 18 are read and each neighbour test at plus or minus
					// one stays inside that border.
					switch (GameSession.highlights[t + 4][k + 4]) {
					case -1: {
						// For -1 cells a one-pixel red edge is drawn on every side whose neighbour
						// is not -1, outlining the shape; the outline is left out while an
						// orientation is being chosen.
						g.setColor(16711680);

						if (!app.pieceSelecting) {
							if (GameSession.highlights[t + 3][k + 4] != -1) {
								g.fillRect(boardX + t * 8 + 5, boardY + k * 8 + 6, 1, 8);
							}
							if (GameSession.highlights[t + 5][k + 4] != -1) {
								g.fillRect(boardX + (t + 1) * 8 + 6, boardY + k * 8 + 6, 1, 8);
							}
							if (GameSession.highlights[t + 4][k + 3] != -1) {
								g.fillRect(boardX + t * 8 + 6, boardY + k * 8 + 5, 8, 1);
							}
							if (GameSession.highlights[t + 4][k + 5] != -1) {
								g.fillRect(boardX + t * 8 + 6, boardY + (k + 1) * 8 + 6, 8, 1);
							}
						}

						// Player two's preview blinks only when player two is computer-controlled;
						// the case below does the same for player one with playerAComputer.
						if ((GameSession.playerBComputer && GameSession.blinkOn)
								|| (!GameSession.playerBComputer)) {
							drawCell(g, boardX + t * 8 + 6, boardY + k * 8 + 6, false, true, 8);
						}
						break;
					}
					case 1: {
						if (!app.pieceSelecting) {
							g.setColor(16711680);

							if (GameSession.highlights[t + 3][k + 4] != 1) {
								g.fillRect(boardX + t * 8 + 5, boardY + k * 8 + 6, 1, 8);
							}
							if (GameSession.highlights[t + 5][k + 4] != 1) {
								g.fillRect(boardX + (t + 1) * 8 + 6, boardY + k * 8 + 6, 1, 8);
							}
							if (GameSession.highlights[t + 4][k + 3] != 1) {
								g.fillRect(boardX + t * 8 + 6, boardY + k * 8 + 5, 8, 1);
							}
							if (GameSession.highlights[t + 4][k + 5] != 1) {
								g.fillRect(boardX + t * 8 + 6, boardY + (k + 1) * 8 + 6, 8, 1);
							}
						}

						if ((GameSession.playerAComputer && GameSession.blinkOn)
								|| (!GameSession.playerAComputer)) {
							drawCell(g, boardX + t * 8 + 6, boardY + k * 8 + 6, true, true, 8);
						}
						break;
					}
					default:
						break;
					}
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Uses the mini-cell grid of drawTray: 12 pixels per column, 16 per row and 3 per cell.
	 * Drawn only while computerMoving is false.
	 */
	private static void drawCursor(Graphics g, byte column, int baseX,
			byte cellX, int baseY, byte cellY, byte row) {
		if (!GameSession.computerMoving) {
			// The 5x5 rectangle starts at -2 while drawMiniCell starts at -1 with a 3-pixel cell,
			// so it frames the mini cell with one pixel to spare on each side.
			g.drawRect(baseX + cellX * 3 + column * 12 - 2, baseY + cellY * 3 + row * 16 - 2, 4, 4);
		}
	}

	// highlight of the selected in-game menu row
	private void drawCursorPreview(Graphics g, int startX, int width) {
		// rowIndex is the visible row 0–3, not the item. The y equals drawGameMenu's row y,
		// screenHeight - (5 - i) * fontHeight - 8.
		g.setColor(6925795);
		g.fillRect(startX, screenHeight - (6 - app.menuCursor - 1) * BlokusGameScreen.fontHeight - 8,
				width, BlokusGameScreen.fontHeight);
	}

	private void drawQuitConfirm(final Graphics g) {
		// needsRedraw is cleared once 200 ms have passed, which ends the panel growth in
		// drawMessageBox.
		if ((app.elapsedMillis >= 200L) || (!app.needsRedraw)) {
			app.needsRedraw = false;
		}
		// The text is written to both pendingMessage and messageText on every paint, just before
		// drawMessageBox measures and draws it.
		app.pendingMessage = "Are you sure you want to quit?";
		GameSession.messageText = "Are you sure you want to quit?";
		this.drawMessageBox(g);
		this.drawBottomBar(g);
		this.drawSoftKeys(g, "Yes", "No");
	}

	private void drawDefaultScoresNotice(final Graphics g) {
		// The same growth rule as drawQuitConfirm, without soft keys; drawOptions draws them after
		// calling this.
		if ((app.elapsedMillis >= 200L) || (!app.needsRedraw)) {
			app.needsRedraw = false;
		}
		GameSession.messageText = "Default high scores loaded.";
		this.drawMessageBox(g);
	}

	private void drawClearScoresNotice(final Graphics g) {
		if ((app.elapsedMillis >= 200L) || (!app.needsRedraw)) {
			app.needsRedraw = false;
		}
		GameSession.messageText = "Are you sure you want to clear high scores?";
		this.drawMessageBox(g);
	}

	/**
	 * 3x3 mini cell: the shadow colour fills all nine pixels, the fill the top-left 2x2, and the
	 * light colour the single top-left pixel.
	 */
	private void drawMiniCell(Graphics g, int x, int y, boolean first) {
		if (first) {
			g.setColor(p1ShadowDim);
			g.fillRect(x, y, 3, 3);
			g.setColor(p1FillDim);
			g.fillRect(x, y, 2, 2);
			g.setColor(p1LightDim);
		} else {
			g.setColor(p2ShadowDim);
			g.fillRect(x, y, 3, 3);
			g.setColor(p2FillDim);
			g.fillRect(x, y, 2, 2);
			g.setColor(p2LightDim);
		}
		g.fillRect(x, y, 1, 1);
	}

	/**
	 * Each case turns GameSession.currentPiece, and flipPiece runs after every value, including
	 * values with no case, such as 3.
	 */
	public static void applyOrientation(final int orientation) {
		// Every value ends with the flipPiece call below, so case 4 calls flipPiece twice in
		// total, cases 0 to 2 rotate and then flip once, and cases 5 to 7 flip, rotate and flip
		// again.
		switch (orientation) {
		case 0: {
			GameSession.rotatePiece();
			break;
		}
		case 1: {
			GameSession.rotatePiece();
			GameSession.rotatePiece();
			break;
		}
		case 2: {
			GameSession.rotatePieceBack();
			break;
		}
		case 4: {
			GameSession.flipPiece();
			break;
		}
		case 5: {
			GameSession.flipPiece();
			GameSession.rotatePiece();
			break;
		}
		case 6: {
			GameSession.flipPiece();
			GameSession.rotatePieceBack();
			GameSession.rotatePieceBack();
			break;
		}
		case 7: {
			GameSession.flipPiece();
			GameSession.rotatePieceBack();
			break;
		}
		default: {
			break;
		}
		}
		GameSession.flipPiece();
	}

	/**
	 * Bevelled square of side size: light left and top edges, a (size - 1) fill one pixel in,
	 * shadow right and bottom edges. The colours come from isPrimaryTeam and bright, and grayCells
	 * overrides bright. At size 8 the fill is 7x7 from x + 1.
	 */
	private void drawCell(Graphics g, int x, int y, boolean isPrimaryTeam,
			boolean bright, int size) {
		if (isPrimaryTeam) {
			if (!grayCells) {
				if (bright) {
					cellFill = p1Fill;
					cellShadow = p1Shadow;
					cellLight = p1Light;
				} else {
					cellFill = p1FillDim;
					cellShadow = p1ShadowDim;
					cellLight = p1LightDim;
				}
			} else {
				cellShadow = 10327160;
				cellFill = 14798217;
				cellLight = 12095068;
			}
		} else if (!grayCells) {
			if (bright) {
				cellFill = p2Fill;
				cellShadow = p2Shadow;
				cellLight = p2Light;
			} else {
				cellFill = p2FillDim;
				cellShadow = p2ShadowDim;
				cellLight = p2LightDim;
			}
		} else {
			cellShadow = 11173578;
			cellFill = 11173578;
			cellLight = 7691395;
		}

		g.setColor(cellLight);
		g.drawLine(x, y, x, y + size - 1);// left
		g.drawLine(x, y, x + size, y);// top
		g.setColor(cellFill);
		g.fillRect(x + 1, y + 1, size - 1, size - 1); // fill
		g.setColor(cellShadow);
		g.drawLine(x + size - 1, y + 1, x + size - 1, y + size - 1);// right
		g.drawLine(x + size - 1, y + size - 1, x, y + size - 1);// bottom
	}

	private void drawPiecePanel(final Graphics g) {
		// A 131x40 panel at the bottom right, 4 pixels above the bottom edge; 240x320 puts it at
		// (108, 280).
		int startX = screenWidth - 132;
		int startY = screenHeight - 36 - 4;
		drawPanel(g, startX, startY, 131, 40);

		startX += 6;

		// isLocked leaves just the empty panel for one paint and is cleared here.
		if (app.isLocked) {
			app.isLocked = false;
			return;
		}

		// Lays out 21 pieces in 3 rows of 7 at a 17-pixel column and 11-pixel row pitch, index row
		// * 7 + column. With turn 0 or 1 it shows pieces flagged in piecesB in player two's
		// colours, otherwise pieces flagged in piecesA in player one's.
		if (app.showingInfo) {
			// overview of every piece already used
			int totalOffset = 0;
			startX--;
			startY -= 10;
			for (byte j = 0; j < 3; j++) {
				for (byte k = 0; k < 7; k++) {
					if (GameSession.piecesB[totalOffset] && GameSession.turn <= 1) {
						for (byte p = 0; p < 7; p++) {
							for (byte q = 0; q < 7; q++) {
								if (GameSession.pieces[totalOffset].tiles[q][p] == 1) {
									drawMiniCell(g, startX + q * 3 + k * 17 - 2, startY + p * 3 + j * 11 + 8, false);
								}
							}
						}
					}
					if (GameSession.piecesA[totalOffset] && GameSession.turn > 1) {
						for (byte p = 0; p < 7; p++) {
							for (byte q = 0; q < 7; q++) {
								if (GameSession.pieces[totalOffset].tiles[q][p] == 1) {
									drawMiniCell(g, startX + q * 3 + k * 17 - 2, startY + p * 3 + j * 11 + 8, true);
								}
							}
						}
					}
					totalOffset++;
				}
			}
			return;
		}

		if (GameSession.gameMode == 3 && (GameSession.tutorialStep == 7 && BlokusGameScreen.messagePending
				|| GameSession.tutorialStep == 11 && BlokusGameScreen.messagePending)) {
			GameSession.blinkOn = !GameSession.blinkOn;
		}

		// Up to four orientations side by side, 30 pixels apart, or 36 with an extra 18-pixel
		// indent when pieceType equals symTwo. A rotationIndex above 3 shows orientations 4 to 7
		// instead of 0 to 3.
		if (app.pieceSelecting) {
			int orientationPerRow = 30;

			if (app.pieceType == app.symEight) {
				drawArrowDown(g, startX + 65 - 8, screenHeight - 7);
				drawArrowUp(g, startX + 65 - 8, startY + 6);
			}
			drawArrow(g, startX, startY + 20 - 2, true);
			drawArrow(g, startX + 131 - 13, startY + 20 - 2, false);

			if (app.pieceType == app.symTwo) {
				orientationPerRow = 36;
				startX += 18;
			}

			g.setColor(16711680);
			for (byte p = 0; p < 4; p++) {
				// Stops at the number of orientations in currentRotations, so a piece with two
				// shows two; a return also skips the drawing of the single piece below.
				if (p >= app.currentRotations.length) {
					return;
				}
				int orientationBonus = 0;
				byte offsetY = 2;
				int extra = 0;

				GameSession.currentPiece = GameSession.pieces[GameSession.selectedPiece];
				if (app.rotationIndex > 3) {
					orientationBonus = 4;
				}

				// For pieces 4, 9, 10, 11 and 14 orientation 0 is drawn 5 pixels higher (offsetY
				// -3 instead of 2). For pieces above 9 orientation 4 moves up the same way and
				// orientations 3 and 7 move 5 left. Piece 9 is also moved 4 down.
				if ((GameSession.selectedPiece == 4) || (GameSession.selectedPiece == 9)
						|| (GameSession.selectedPiece == 10) || (GameSession.selectedPiece == 11)
						|| (GameSession.selectedPiece == 14)) {
					if (p + orientationBonus == 0) {
						offsetY = -3;
					}
					if (GameSession.selectedPiece > 9 && p + orientationBonus == 4) {
						offsetY = -3;
					}
					if (GameSession.selectedPiece > 9
							&& (p + orientationBonus == 3 || p + orientationBonus == 7)) {
						extra = -5;
					}
				}
				if (GameSession.selectedPiece == 9) {
					offsetY += 4;
				}
				applyOrientation(app.currentRotations[p + orientationBonus]);

				// outline of the selected orientation
				for (byte k = 0; k < 7; k++) {
					for (byte t = 0; t < 7; t++) {
						// Both tests reduce to tiles == 1. playerType 0 or 1 picks player one's
						// colours and above 1 picks player two's; the same holds in the loop below
						// and in drawTray.
						if ((GameSession.currentPiece.tiles[k][t] == 1 && GameSession.turn <= 1)
								|| (-1 * GameSession.currentPiece.tiles[k][t] == -1 && GameSession.turn > 1)) {
							g.setColor(16711680);
							// The red outline marks only app.rotationIndex. In tutorial steps 7 and
							// 11 with a message shown, it blinks with blinkOn.
							if (app.rotationIndex == p + orientationBonus) {
								if (GameSession.gameMode == 3
										&& (GameSession.tutorialStep == 7 && BlokusGameScreen.messagePending
												|| GameSession.tutorialStep == 11 && BlokusGameScreen.messagePending)
										&& !GameSession.blinkOn) {
									continue;
								}
								// The 8x8 outline starts one pixel before each 6-pixel cell,
								// leaving a one-pixel gap on each side of the cell.
								g.drawRect(startX + extra + (k - 1) * 6 - 1, startY + offsetY + (t - 1) * 6 + 4, 7, 7);
							}
						}
					}
				}
				for (byte k = 0; k < 7; k++) {
					for (byte t = 0; t < 7; t++) {
						if (GameSession.currentPiece.tiles[k][t] == 1 && GameSession.turn <= 1) {
							drawCell(g, startX + extra + (k - 1) * 6, startY + offsetY + (t - 1) * 6 + 5, true, false, 6);
						} else if (-1 * GameSession.currentPiece.tiles[k][t] == -1 && GameSession.turn > 1) {
							drawCell(g, startX + extra + (k - 1) * 6, startY + offsetY + (t - 1) * 6 + 5, false, false, 6);
						}
					}
				}

				// One pitch per drawn orientation; with the symTwo pitch of 36 and four
				// orientations the last starts 108 pixels past the first.
				startX += orientationPerRow;
			}
			return;
		}

		// Otherwise one piece is drawn 40 pixels in. On turns other than 1 and 3 it reads
		// pieces[selectedPiece] as tiles[k][j], the transpose of the currentPiece tiles[j][k] used
		// on turns 1 and 3, while both are drawn at the same (j, k) position.
		for (byte j = 0; j < 7; j++) {
			for (byte k = 0; k < 7; k++) {
				if (GameSession.turn != 1 && GameSession.turn != 3) {
					if (GameSession.pieces[GameSession.selectedPiece].tiles[k][j] == 1
							&& GameSession.turn <= 1) {
						drawCell(g, startX + (j - 1) * 6 + 40, startY + (k - 1) * 6 + 5, true, false, 6);
					} else if (-1 * GameSession.pieces[GameSession.selectedPiece].tiles[k][j] == -1
							&& GameSession.turn > 1) {
						drawCell(g, startX + (j - 1) * 6 + 40, startY + (k - 1) * 6 + 5, false, false, 6);
					}
				} else {
					if (GameSession.currentPiece.tiles[j][k] == 1 && GameSession.turn <= 1) {
						drawCell(g, startX + (j - 1) * 6 + 40, startY + (k - 1) * 6 + 5, true, false, 6);
					} else if (-1 * GameSession.currentPiece.tiles[j][k] == -1 && GameSession.turn > 1) {
						drawCell(g, startX + (j - 1) * 6 + 40, startY + (k - 1) * 6 + 5, false, false, 6);
					}
				}
			}
		}
	}

	// column of remaining pieces
	private void drawTray(final Graphics g) {
		int startX = sidebarX - 2;
		int offsetY = sidebarY + 16;

		// A 42x132 panel with images[0] centred (anchor 3, HCENTER and VCENTER) on its top edge at
		// ((sidebarX + 42) >> 1) + 2, which is x 24 for sidebarX 2.
		drawPanel(g, sidebarX - 1, sidebarY, 42, 132);

		g.drawImage(app.images[0], (sidebarX + 42 >> 1) + 2, sidebarY, 3);

		if ((GameSession.gameMode == 3) && ((GameSession.tutorialStep == 3)
				|| ((GameSession.tutorialStep == 4) && BlokusGameScreen.messagePending)
				|| (GameSession.tutorialStep == 5)
				|| ((GameSession.tutorialStep == 6) && BlokusGameScreen.messagePending)
				|| (GameSession.tutorialStep == 9)
				|| ((GameSession.tutorialStep == 10) && BlokusGameScreen.messagePending)
				|| (GameSession.tutorialStep == 15)
				|| ((GameSession.tutorialStep == 16) && BlokusGameScreen.messagePending)
				|| ((GameSession.tutorialStep == 25) && BlokusGameScreen.messagePending))) {
			GameSession.blinkOn = !GameSession.blinkOn;
		}

		int pieceID = 0;
		// 21 pieces in 3 columns of 7, pieceID = column * 7 + row. Each 7x7 tile grid is drawn as
		// 3-pixel mini cells, with columns 12 pixels apart and rows 16.
		for (byte k = 0; k < 3; k++) {
			for (byte j = 0; j < 7; j++) {
				for (byte p = 0; p < 7; p++) {
					for (byte t = 0; t < 7; t++) {
						// The cursor frames each tile of the selected piece only on a human
						// player's turn 0 or 2, and not while an orientation is being chosen.
						if ((GameSession.pieces[pieceID].tiles[p][t] == 1
								|| -1 * GameSession.pieces[pieceID].tiles[p][t] == -1)
								&& GameSession.selectedPiece == pieceID
								&& (GameSession.turn == 0 && !GameSession.playerAComputer
										|| GameSession.turn == 2 && !GameSession.playerBComputer)
								&& !app.pieceSelecting) {
							g.setColor(16711680);
							if (GameSession.gameMode == 3) {
								// In the tutorial the cursor blinks with blinkOn during steps 3,
								// 5, 9 and 15, and steps 4, 6, 10 and 16 while a message is
								// pending; in other steps it is steady.
								if (GameSession.selectedPiece != pieceID
										|| GameSession.tutorialStep != 3
										&& (GameSession.tutorialStep != 4 || !BlokusGameScreen.messagePending)
										&& GameSession.tutorialStep != 5
										&& (GameSession.tutorialStep != 6 || !BlokusGameScreen.messagePending)
										&& GameSession.tutorialStep != 9
										&& (GameSession.tutorialStep != 10 || !BlokusGameScreen.messagePending)
										&& GameSession.tutorialStep != 15
										&& (GameSession.tutorialStep != 16 || !BlokusGameScreen.messagePending)) {
									drawCursor(g, k, startX, t, offsetY, p, j);
								} else if (GameSession.blinkOn) {
									drawCursor(g, k, startX, t, offsetY, p, j);
								}
							} else {
								drawCursor(g, k, startX, t, offsetY, p, j);
							}
						}
					}
				}
				// Only one set is drawn, chosen by turn: piecesA in player one's colours on turns
				// 0 and 1, piecesB in player two's on turns 2 and 3.
				if (GameSession.piecesA[pieceID] && GameSession.turn <= 1) {
					for (byte p = 0; p < 7; p++) {
						for (byte t = 0; t < 7; t++) {
							if (GameSession.pieces[pieceID].tiles[p][t] == 1) {
								drawMiniCell(g, startX + t * 3 + k * 12 - 1, offsetY + p * 3 + j * 16 - 1, true);
							}
						}
					}
				}
				if (GameSession.piecesB[pieceID] && GameSession.turn > 1) {
					for (byte p = 0; p < 7; p++) {
						for (byte t = 0; t < 7; t++) {
							if (-1 * GameSession.pieces[pieceID].tiles[p][t] == -1) {
								drawMiniCell(g, startX + t * 3 + k * 12 - 1, offsetY + p * 3 + j * 16 - 1, false);
							}
						}
					}
				}
				pieceID++;
			}
		}
	}

	private void drawHelpPage(Graphics g) {
		// The title is bottom-anchored and the body top-anchored at the same y, startY -
		// fontHeight = 65, so the title ends where the body starts.
		int startY = 65 + BlokusGameScreen.fontHeight;

		drawHeader(g);

		g.setClip(0, startY - BlokusGameScreen.fontHeight * 2, screenWidth,
				screenHeight + BlokusGameScreen.fontHeight * 2 - startY - app.menuBackgrounds[0].getHeight());
		// rulesLateSection alone picks texts 4 and 5; otherwise rulesEarlySection picks texts 0
		// and 1, and neither flag picks texts 2 and 3.
		if (app.rulesEarlySection && !app.rulesLateSection) {
			drawText(g, GameText.helpTexts[0], screenWidth >> 1, startY - BlokusGameScreen.fontHeight, 33, 4013373, 10027161);
			drawWrappedText(g, GameText.helpTexts[1], 2, startY - BlokusGameScreen.fontHeight, 4013373, 16763904, false);
		} else if (!app.rulesEarlySection && !app.rulesLateSection) {
			drawText(g, GameText.helpTexts[2], screenWidth >> 1, startY - BlokusGameScreen.fontHeight, 33, 4013373, 10027161);
			drawWrappedText(g, GameText.helpTexts[3], 2, startY - BlokusGameScreen.fontHeight, 4013373, 16763904, false);
		} else if (app.rulesLateSection) {
			drawText(g, GameText.helpTexts[4], screenWidth >> 1, startY - BlokusGameScreen.fontHeight, 33, 4013373, 10027161);
			drawWrappedText(g, GameText.helpTexts[5], 2, startY - BlokusGameScreen.fontHeight, 4013373, 16763904, false);
		}

		this.drawBottomBar(g);
		// The last page, rulesPage equal to rulesPageMax, offers Exit instead of Next Page.
		if (app.rulesPage != app.rulesPageMax) {
			this.drawSoftKeys(g, "Next Page", "Back");
		} else {
			this.drawSoftKeys(g, "Exit", "Back");
		}
	}

	private void drawHighScores(final Graphics g) {
		this.drawHeader(g);
		g.setClip(0, midY - 19 - (BlokusGameScreen.fontHeight << 1), screenWidth, 70);
		g.setColor(6925795);

		drawText(g, GameText.scoreHeaders[5], midX, midY - 19 - (BlokusGameScreen.fontHeight << 1), 17, 4013373, 10027161);
		// scorePage 0 to 5 picks its two header lines: scorePage % 3 + 2 and scorePage / 3, so
		// page 4 shows headers 3 and 1; the last page, 5 and above, shows Exit.
		drawText(g, GameText.scoreHeaders[app.scorePage % 3 + 2], midX, midY - 19 - BlokusGameScreen.fontHeight, 17, 4013373, 16763904);
		drawText(g, GameText.scoreHeaders[app.scorePage / 3], midX, midY - 19, 17, 4013373, 16763904);
		drawText(g, GameText.scoreHeaders[6], (midX >> 1) + 10, midY + 8 - BlokusGameScreen.fontHeight, 17, 4013373, 16763904);
		drawText(g, GameText.scoreHeaders[7], midX + (midX >> 1) - 10, midY + 8 - BlokusGameScreen.fontHeight, 17, 4013373, 16763904);
		for (byte i = 0; i < 3; i++) {
			// Three rows from app.scoreNames and app.scoreList, centred a quarter of the width in
			// from each side.
			drawText(g, app.scoreNames[i], (midX >> 1) + 10, midY + 8 + i * BlokusGameScreen.fontHeight, 17, 4013373, 16763904);
			drawText(g, app.scoreList[i] + "", midX + (midX >> 1) - 10, midY + 8 + i * BlokusGameScreen.fontHeight, 17, 4013373, 16763904);
		}

		// The clear-scores confirmation is drawn over the table whenever confirmReset is set.
		if (app.confirmReset) {
			drawClearScoresNotice(g);
		}

		this.drawBottomBar(g);
		if (app.scorePage >= 5) {
			this.drawSoftKeys(g, "Exit", "Back");
		} else {
			this.drawSoftKeys(g, "Next Page", "Back");
		}
	}

	private void drawOptions(final Graphics g) {
		int step = BlokusGameScreen.fontHeight + 12;
		int y = midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight;

		this.drawHeader(g);

		g.setClip(0, y, screenWidth, screenHeight - y - app.menuBackgrounds[0].getHeight());

		drawWrappedText(g, "OPTIONS", 10, midY - (BlokusGameScreen.fontHeight + 20) - BlokusGameScreen.fontHeight, 4013373, 10027161, true);

		// Row 1 is skipped and rows 2 and 3 move up one place, so three boxes are drawn.
		// app.optionsIndex is still compared with the unshifted i.
		for (byte i = 0; i < 4; i++) {
			if (i == 1) {
				continue;
			}

			byte index = i;
			if (i == 2 || index == 3) {
				index--;
			}

			if (i == app.optionsIndex) {
				drawSelectBox(g, (midX >> 1) + 0 - 10 - 4, midY + (index - 2) * boxSize + 0 + 20 - 4, index % 2 == 1);
			} else {
				drawSmallBox(g, (midX >> 1) + 0 - 10, midY + 0 + (index - 2) * boxSize + 20, index % 2 == 1);
			}
		}

		// The sound row joins item 1 with item 3 when sound is on and item 4 when off; the three
		// rows sit step = fontHeight + 12 apart from midY - step + 10.
		if (app.soundOn) {
			this.drawText(g, GameText.optionsMenuItems[1] + " " + GameText.optionsMenuItems[3], screenWidth / 3 + 4, midY + -1 * step + 10, 36, 4013373, 16763904);
		} else if (!app.soundOn) {
			this.drawText(g, GameText.optionsMenuItems[1] + " " + GameText.optionsMenuItems[4], screenWidth / 3 + 4, midY + -1 * step + 10, 36, 4013373, 16763904);
		}

		this.drawText(g, GameText.optionsMenuItems[5], screenWidth / 3 + 4, midY + 0 * step + 10, 36, 4013373, 16763904);
		this.drawText(g, GameText.optionsMenuItems[6], screenWidth / 3 + 4, midY + 1 * step + 10, 36, 4013373, 16763904);

		// confirmReset takes priority over resetDone, and each returns with its own soft keys.
		if (app.confirmReset) {
			drawClearScoresNotice(g);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "Yes", "No");
			return;
		}

		if (app.resetDone) {
			drawDefaultScoresNotice(g);
			this.drawBottomBar(g);
			this.drawSoftKeys(g, "", "Back");
			return;
		}

		this.drawBottomBar(g);
		// optionsIndex 0 and 1 both show Toggle, 2 View and 3 Clear; any other value leaves the
		// bar without labels.
		switch (app.optionsIndex) {
		case 0:
		case 1: {
			this.drawSoftKeys(g, "Toggle", "Back");
			break;
		}
		case 2: {
			this.drawSoftKeys(g, "View", "Back");
			break;
		}
		case 3: {
			this.drawSoftKeys(g, "Clear", "Back");
			break;
		}
		default:
			return;
		}
	}

	// player avatars at the top of the screen
	private void drawAvatars(final Graphics g) {
		// The panels sit 62 pixels either side of midX, 36x38 at y 2; midX 120 puts them at x 40
		// and 164.
		int startX = midX - 62;
		int endX = midX + 62;

		drawPanel(g, endX - 18, 2, 36, 38);
		drawPanel(g, startX - 18, 2, 36, 38);
		// aAltAvatar and bAltAvatar switch the image set from images[6] to images[11], and the
		// avatar index is added to the base.
		int firstSet = !GameSession.aAltAvatar ? 6 : 11;
		g.drawImage(app.images[firstSet + GameSession.avatarA], startX, 4, 17);
		int secondSet = !GameSession.bAltAvatar ? 6 : 11;
		Image secondAvatar = app.images[secondSet + GameSession.avatarB];
		// second avatar is drawn mirrored
		g.drawRegion(secondAvatar, 0, 0, secondAvatar.getWidth(),
				app.images[secondSet + GameSession.avatarB].getHeight(), 2, endX, 4, 17);

		if (GameSession.computerMoving && !BlokusGameScreen.messagePending && GameSession.gameMode != 3) {
			// hourglassFrame cycles 0–11. Frames 0–7 step through images[2] to images[5] twice, and
			// frames 8–11 hold images[2].
			app.hourglassFrame++;
			if (app.hourglassFrame >= 12) {
				app.hourglassFrame = 0;
			}
			byte subOffset = 0;
			if (app.hourglassFrame < 8) {
				subOffset = (byte) (app.hourglassFrame % 4);
			}

			// animated avatar for the computer player that is thinking
			if ((GameSession.turn == 1 || GameSession.turn == 0) && GameSession.playerAComputer) {
				drawPanel(g, startX - 18, 2, 36, 38);
				g.drawImage(app.images[2 + subOffset], startX, 4, 17);
			} else if ((GameSession.turn == 3 || GameSession.turn == 2) && GameSession.playerBComputer) {
				drawPanel(g, endX - 18, 2, 36, 38);
				g.drawImage(app.images[2 + subOffset], endX, 4, 17);
			}
		}
	}

	// in-game menu list
	private void drawGameMenu(final Graphics g) {
		// A panel five font lines plus 2 pixels high whose top sits 6 font lines and 3 pixels
		// above the bottom, with scroll arrows centred at its top and bottom.
		drawPanel(g, 5, screenHeight - 6 * BlokusGameScreen.fontHeight - 3, screenWidth - 20, 5 * BlokusGameScreen.fontHeight + 2);

		drawCursorPreview(g, 7, screenWidth - 24);
		drawArrowUp(g, 2 + (screenWidth - 20 >> 1), screenHeight - 6 * BlokusGameScreen.fontHeight + 3);
		drawArrowDown(g, 2 + (screenWidth - 20 >> 1), screenHeight - BlokusGameScreen.fontHeight - 7);

		// Four rows from app.menuScroll; the bound checks only i against the array length, so
		// menuScroll + 3 must stay below GameText.inGameMenuItems.length.
		for (byte i = 0; i < 4 && i < GameText.inGameMenuItems.length; i++) {
			int item = i + app.menuScroll;
			int y = screenHeight - (5 - i) * BlokusGameScreen.fontHeight - 8;
			String label = GameText.inGameMenuItems[item];
			boolean dimmed;

			// Outside the tutorial with no popup, item 0 becomes "Select Piece (5)" and stays
			// enabled on turn 0 or 2 or while choosing an orientation. Items 1 to 3 are dimmed on
			// turn 0 or 2 when not choosing, and items 1 and 2 while choosing.
			if (GameSession.gameMode != 3 && !GameSession.popupShown) {
				if (item == 0 && (GameSession.turn == 0 || GameSession.turn == 2 || app.pieceSelecting)) {
					label = "Select Piece (5)";
					dimmed = false;
				} else {
					dimmed = item < 4 && (GameSession.turn == 0 || GameSession.turn == 2) && !app.pieceSelecting
							|| item < 3 && app.pieceSelecting;
				}
			} else if (GameSession.gameMode != 3) {
				dimmed = item != 7;
			} else if (GameSession.tutorialStep <= 16 && !GameSession.tutorialWaiting && !BlokusGameScreen.messagePending) {
				if (item == 3 && (GameSession.tutorialStep == 8 || GameSession.tutorialStep == 4
						|| GameSession.tutorialStep == 7 || GameSession.tutorialStep == 11
						|| GameSession.tutorialStep == 12 || GameSession.tutorialStep == 10
						|| GameSession.tutorialStep == 15 || GameSession.tutorialStep == 16)
						|| item == 6 || item == 5 || item == 4
						|| item == 0 && GameSession.tutorialStep == 27) {
					dimmed = true;
				} else if (item == 0 && (GameSession.turn == 0 || GameSession.turn == 2 || app.pieceSelecting)) {
					label = "Select Piece (5)";
					dimmed = false;
				} else if (item < 4 && (GameSession.turn == 0 || GameSession.turn == 2) && !app.pieceSelecting
						|| item < 3 && app.pieceSelecting) {
					dimmed = true;
				} else {
					dimmed = (item == 1 || item == 2) && (GameSession.turn == 1 || GameSession.turn == 3)
							&& app.pieceTypes[GameSession.selectedPiece] == 0;
				}
			} else {
				dimmed = item != 7;
			}

			// Dimmed rows use text colour 4013373 with shadow 16763904, which drawText draws from
			// fontImages with no shadow; enabled rows are light text with a fontImages shadow.
			if (dimmed) {
				drawText(g, label, 9, y, 20, 16763904, 4013373);
			} else {
				drawText(g, label, 9, y, 20, 4013373, 16509144);
			}
		}
	}

	private void drawScorePanel(final Graphics g) {
		// Two 32x32 panels centred 26 pixels either side of midX, each holding an 8-pixel cell
		// over an 8x8 black square offset by one pixel, and the score below it.
		drawPanel(g, midX - 26 - 16, 8, 32, 32);
		drawPanel(g, midX + 26 - 16, 8, 32, 32);

		g.setColor(0);
		g.fillRect(midX - 26 - 4 + 1, 16, 8, 8);
		g.fillRect(midX + 26 - 4 + 1, 16, 8, 8);
		this.drawCell(g, midX - 26 - 4, 15, true, false, 8);
		this.drawCell(g, midX + 26 - 4, 15, false, false, 8);

		this.drawText(g, "" + GameSession.scoreA, midX - 26, 25, 17, 4013373, 16509144);
		this.drawText(g, "" + GameSession.scoreB, midX + 26, 25, 17, 4013373, 16509144);
		drawPanel(g, midX - 11, 4, 22, 36);
		g.drawImage(app.images[1], midX, 4, 17);
		// In game mode 2 the clock shows timeLeft in whole seconds, clamped to 0 and
		// turnLimitSeconds. Below 20 it is drawn by drawNumber with redFontImage, so 19500 ms
		// shows 19 in red; otherwise as light text with no shadow.
		if (GameSession.gameMode == 2) {
			long sec;
			if ((sec = GameSession.timeLeft / 1000L) <= 0L) {
				sec = 0L;
			}
			if (sec >= GameSession.turnLimitSeconds) {
				sec = GameSession.turnLimitSeconds;
			}
			if (sec < 20L) {
				this.drawNumber(g, app.redFontImage, (int) sec, midX, 23, 0, 17);
				g.setClip(0, 0, screenWidth, screenHeight);
				return;
			}
			this.drawText(g, sec + "", midX, 23, 17, -1, 16509144);
		} else if ((GameSession.turn == 1 || GameSession.turn == 0) && GameSession.playerAComputer
				|| (GameSession.turn == 3 || GameSession.turn == 2) && GameSession.playerBComputer) {
			long sec;
			if ((sec = GameSession.timeLeft / 1000L) <= 0L) {
				sec = 0L;
			}
			if (sec >= GameSession.turnLimitSeconds) {
				sec = GameSession.turnLimitSeconds;
			}
			if (app.state != 19 && GameSession.gameMode != 3) {
				this.drawText(g, sec + "", midX, 23, 17, -1, 16509144);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

}
