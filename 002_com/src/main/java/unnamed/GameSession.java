package unnamed;

import java.util.Random;

/**
 * The rules of play: the 14 × 14 board, the two players' pieces, turns, placement, scores and
 * the end of a game. Player A (player one) starts at (9, 9), player B at (4, 4). The board and
 * every piece grid are indexed [x][y]; a board cell holds 1 for A, -1 for B, and the free start
 * points hold 2 (A) and -2 (B).
 */
public final class GameSession implements Runnable {

	private static BlokusGameScreen screen;
	private static final Random random = new Random();

	/**
	 * -1 no turn yet, 0 A picks a piece, 1 A places it, 2 B picks, 3 B places, 4 game over.
	 */
	public static byte turn = -1;
	public static byte savedTurn;
	public static byte gamePhase;
	/**
	 * 0 when A moves first, 1 when B does.
	 */
	public static byte firstTurn;
	public static boolean placing;
	public static int endCount;
	public static boolean newRound;
	public static boolean showTurnA;
	public static boolean showTurnB;
	public static int turnInfoA;
	public static int turnInfoB;
	public static String playerAName = "Player 1";
	public static String playerBName = "Player 2";
	public static boolean playerAComputer;
	public static boolean playerBComputer;
	/**
	 * Avatar of each player, 0 to 4.
	 */
	public static byte avatarA = 0;
	public static byte avatarB = 1;
	/**
	 * A blocked player is shown with the second face of the avatar.
	 */
	public static boolean aAltAvatar;
	public static boolean bAltAvatar;
	/**
	 * The side picked on "Player Color" (true: player one's colour) and the side in force.
	 */
	public static boolean swapChoice = true;
	public static boolean swapState = true;
	/**
	 * 1 Regular, 2 Timed, 3 Tutorial.
	 */
	public static byte gameMode = 1;
	/**
	 * 1 Quick Play, 2 vs. AI, 3 2 Players, 4 the demo.
	 */
	public static byte opponentMode = 1;
	public static boolean singleMatch = true;
	public static byte difficulty = 1;
	public static byte timeLimit;
	/**
	 * Seconds a timed turn may last.
	 */
	public static final int[] timeLimits = { 30, 60, 90 };
	public static int turnLimitSeconds = timeLimits[0];
	/**
	 * Milliseconds left in the current turn; the worker counts it down.
	 */
	public static volatile long timeLeft;
	public static int scoreA;
	public static int scoreB;
	public static Level[] pieces = new Level[21];
	public static Level currentPiece;
	public static byte selectedPiece;
	/**
	 * true while the player still holds the piece.
	 */
	public static boolean[] piecesA;
	public static boolean[] piecesB;
	public static boolean[] currentPieces;
	public static byte[][] board;
	/**
	 * Tutorial target cells: 8, 9, 7 and 10 mark where the steps place their pieces.
	 */
	public static byte[][] tutorialTargets;
	/**
	 * The piece at the cursor, indexed [x + 4][y + 4]: 1 for A, -1 for B.
	 */
	public static byte[][] highlights;
	public static boolean blinkOn;
	public static boolean boardChanged;
	public static boolean turnChanged;
	public static String messageText = "";
	public static boolean playerABlocked;
	public static boolean playerBBlocked;
	public static boolean playerABlockedShown;
	public static boolean playerBBlockedShown;
	public static byte tutorialStep;
	public static boolean tutorialWaiting;
	public static boolean popupShown;
	public static boolean computerMoving;
	public static int tournamentGame;
	public static int[][] tournamentScores;
	public static Thread worker;
	public static boolean workerRequested;

	/**
	 * Set by restorePieces, so prepare keeps a loaded game.
	 */
	private static boolean resumed;

	/**
	 * Tutorial target cells as hex digit pairs x, y, for the marks 7 to 10: the two squares at
	 * steps 10 to 12, the cross on A's start point at steps 3 and 4, B's first piece at steps 7
	 * and 8, and piece 18 at steps 15 and 16.
	 */
	private static final String[] TARGETS = { "7787", "8998999aa9", "3343444554", "a5a6a7b7c7" };

	/**
	 * Counts the moves the computer has begun; leaving a game moves it on, which ends the move
	 * under way.
	 */
	private static volatile int moveId;
	/**
	 * The side (1 A, -1 B) the worker is to find a move for; 0 when it has found it.
	 */
	private static volatile byte searchFor;
	private static Level chosen;
	private static byte chosenPiece;
	static int chosenX;
	static int chosenY;
	private static long messageSince;
	private static final byte[][] seen = new byte[14][14];
	private static byte stamp;

	public GameSession(BlokusGameScreen screen) {
		GameSession.screen = screen;
		for (byte i = 0; i < 21; i++)
			pieces[i] = new Level(i);
		newBoard();
	}

	private static void newBoard() {
		board = new byte[14][14];
		board[9][9] = 2;
		board[4][4] = -2;
		tutorialTargets = new byte[14][14];
		highlights = new byte[22][22];
		piecesA = new boolean[21];
		piecesB = new boolean[21];
		for (byte i = 0; i < 21; i++) {
			piecesA[i] = true;
			piecesB[i] = true;
		}
		currentPieces = piecesA;
		currentPiece = new Level((byte) 22);
		scoreA = 0;
		scoreB = 0;
		playerABlocked = false;
		playerBBlocked = false;
		playerABlockedShown = false;
		playerBBlockedShown = false;
		aAltAvatar = false;
		bAltAvatar = false;
		endCount = 0;
		placing = false;
		resumed = false;
		turn = -1;
	}

	/**
	 * Clears what the screen leaves set from an earlier game.
	 */
	private static void resetScreenFlags() {
		screen.gameStarted = false;
		BlokusGameScreen.saveRequested = false;
		BlokusGameScreen.messagePending = false;
		screen.swapPrompt = false;
		screen.swapPending = false;
		screen.bothOut = false;
		screen.fullRedraw = false;
		screen.timeUpShown = false;
		screen.pieceSelecting = false;
		screen.gameMenuOpen = false;
		screen.showingInfo = false;
		screen.pendingMessage = "";
		messageText = "";
		showTurnA = false;
		showTurnB = false;
	}

	/**
	 * Sets up the game on entering the game screen, or keeps the one loadGame restored.
	 */
	public void prepare() {
		resetScreenFlags();
		popupShown = false;
		computerMoving = false;
		turnLimitSeconds = timeLimits[timeLimit];
		if (resumed) {
			resumed = false;
			startTurn(turn);
			return;
		}
		newBoard();
		tutorialStep = 0;
		tutorialWaiting = false;
		if (opponentMode != 2)
			singleMatch = true;
		newRound = !singleMatch;

		if (opponentMode == 4) {
			// The demo: the computer plays both sides of a regular game.
			gameMode = 1;
			playerAComputer = true;
			playerBComputer = true;
			playerAName = "AI";
			playerBName = "AI";
			difficulty = 2;
			firstTurn = 0;
			pickAvatars((byte) random.nextInt(5));
		} else if (gameMode == 3) {
			// The tutorial: one player moves both colours through its steps.
			playerAComputer = false;
			playerBComputer = false;
			firstTurn = 0;
			selectedPiece = 20;
			tutorialWaiting = true;
			BlokusGameScreen.messagePending = true;
			for (int mark = 0; mark < TARGETS.length; mark++)
				for (int i = 0; i < TARGETS[mark].length(); i += 2)
					tutorialTargets[Character.digit(TARGETS[mark].charAt(i), 16)][Character
							.digit(TARGETS[mark].charAt(i + 1), 16)] = (byte) (7 + mark);
		} else if (opponentMode == 3) {
			// Two players: no difficulty, so no multiplier from a screen or game before.
			difficulty = 1;
			playerAComputer = false;
			playerBComputer = false;
			if (screen.state == 31)
				firstTurn = 0;
		} else {
			if (opponentMode == 1) {
				// Quick Play draws every setting.
				difficulty = (byte) (1 + random.nextInt(3));
				timeLimit = (byte) random.nextInt(3);
				turnLimitSeconds = timeLimits[timeLimit];
				swapChoice = random.nextInt(2) == 0;
				firstTurn = (byte) random.nextInt(2);
				pickAvatars((byte) random.nextInt(5));
				nameSides("Player");
			} else if (screen.state == 21) {
				// vs. AI straight from the profile: the name and avatar just chosen.
				firstTurn = 0;
				pickAvatars(screen.avatarIndex);
				nameSides(BlokusGameScreen.input);
			} else if (swapChoice != swapState) {
				// A rematch on the other side; the screen has swapped the avatars already.
				String name = playerAName;
				playerAName = playerBName;
				playerBName = name;
			}
			swapState = swapChoice;
			playerAComputer = !swapChoice;
			playerBComputer = swapChoice;
		}
		turnInfoA = firstTurn == 0 ? 1 : 0;
		turnInfoB = 1 - turnInfoA;
	}

	/**
	 * Gives the human side the avatar and the computer another one.
	 */
	private static void pickAvatars(byte human) {
		byte other = (byte) ((human + 1 + random.nextInt(4)) % 5);
		avatarA = swapChoice ? human : other;
		avatarB = swapChoice ? other : human;
	}

	private static void nameSides(String human) {
		playerAName = swapChoice ? human : "AI";
		playerBName = swapChoice ? "AI" : human;
	}

	/**
	 * Starts the worker: it finds the computer's moves and counts the turn time down.
	 */
	public void startWorker() {
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (workerRequested) {
			if (searchFor != 0) {
				choose(searchFor);
				searchFor = 0;
			}
			long now = System.currentTimeMillis();
			if ((screen.state == 6 || screen.state == 19) && turn >= 0 && turn < 4 && gameMode != 3
					&& !(playerABlocked && playerBBlocked) && !held()) {
				long second = timeLeft / 1000L;
				timeLeft -= now - last;
				// The score panel shows the seconds.
				if (timeLeft / 1000L != second)
					BlokusGameScreen.redrawScorePanel = true;
			}
			last = now;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * true while the game is paused, or a menu, a message or the opponent's pieces are shown: the
	 * turn time stands still and the computer waits.
	 */
	private static boolean held() {
		return popupShown || BlokusGameScreen.transitioning || BlokusGameScreen.messagePending
				|| BlokusGameScreen.quitConfirmShown || screen.gameMenuOpen || screen.optionsMenuActive
				|| screen.rulesMenuActive || screen.scoresMenuActive || screen.showingInfo;
	}

	/**
	 * Every game key of the tutorial comes here first. [5] closes its text box and moves on to the
	 * next step, unless the screen moves that step on itself (7, 8 and 16). The steps the
	 * screen never moves on move here: 10 to 11 in the orientation menu, 12 to 13 once [5] is
	 * pressed with the two squares where indicated, and at 14 [0] on the board counts one up,
	 * because the screen counts one down as it returns the piece.
	 */
	public void onTutorialKey(int action) {
		if (tutorialWaiting) {
			if (action != 16 || tutorialStep == 27)
				return;
			if (tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 16
					|| GameText.tutorialSteps[tutorialStep].length() == 0) {
				tutorialWaiting = false;
				return;
			}
			tutorialStep++;
			tutorialWaiting = GameText.tutorialSteps[tutorialStep].length() != 0;
			return;
		}
		if (tutorialStep == 10 && screen.pieceSelecting) {
			tutorialStep = 11;
		} else if (tutorialStep == 12 && action == 16 && onTarget(7)) {
			tutorialStep = 13;
			tutorialWaiting = true;
			BlokusGameScreen.messagePending = true;
		} else if (tutorialStep == 14 && (action == 4096 || action == 65536) && (turn == 1 || turn == 3)
				&& !screen.pieceSelecting) {
			tutorialStep++;
		}
	}

	/**
	 * Turn t begins. A new picking phase (0 or 2) starts with no piece, a held piece under the
	 * tray cursor and a full turn time. The first turn of a game goes to B when B moves first.
	 */
	public static void startTurn(byte t) {
		if (turn == -1 && t == 0 && firstTurn == 1)
			t = 2;
		turn = t;
		if (t == 0 || t == 2) {
			currentPieces = t == 0 ? piecesA : piecesB;
			currentPiece = new Level((byte) 22);
			highlights = new byte[22][22];
			for (int n = 0; n < 21 && !currentPieces[selectedPiece]; n++)
				selectedPiece = (byte) ((selectedPiece + 1) % 21);
			timeLeft = turnLimitSeconds * 1000L;
			BlokusGameScreen.redrawScorePanel = true;
			turnChanged = true;
			screen.gameStarted = false;
		}
		// A tutorial step that waits shows its text.
		if (gameMode == 3 && tutorialWaiting && GameText.tutorialSteps[tutorialStep].length() != 0)
			BlokusGameScreen.messagePending = true;
	}

	/**
	 * The computer plays side 0 (A) or 2 (B): the worker finds a move while the hourglass turns,
	 * then the piece is picked, shown at the start corner, moved to its place and placed through
	 * the screen's own keys. It waits while the game is paused or the player has a menu or a
	 * message open (in the demo it closes messages itself), and stops at once when the game is
	 * left.
	 */
	public static void beginGame(byte side) {
		if (held()) {
			// Not yet: the game loop goes on with the player's keys, and the move starts again on a
			// later frame. In the demo the computer closes a message once it has been read.
			long now = System.currentTimeMillis();
			if (!BlokusGameScreen.messagePending || !playerAComputer || !playerBComputer)
				messageSince = now;
			else if (now - messageSince > 1500L && !popupShown && !BlokusGameScreen.transitioning)
				screen.handleGameKey(16);
			screen.gameStarted = false;
			return;
		}
		int id = moveId;
		computerMoving = true;
		searchFor = (byte) (side == 0 ? 1 : -1);
		long ready = System.currentTimeMillis() + 600L;
		while (searchFor != 0 || System.currentTimeMillis() < ready || popupShown || BlokusGameScreen.transitioning)
			if (!frame(id))
				return;
		if (chosen == null) {
			// No move: the side is blocked and passes.
			if (side == 0)
				checkMovesA();
			else
				checkMovesB();
			computerMoving = false;
			startTurn((byte) (2 - side));
			return;
		}
		selectedPiece = chosenPiece;
		screen.handleGameKey(16);
		currentPiece = chosen;
		startTurn((byte) (side + 1));
		setPreview(screen.cursorX, screen.cursorY);
		while (screen.cursorX != chosenX || screen.cursorY != chosenY || popupShown || BlokusGameScreen.transitioning) {
			if (!frame(id))
				return;
			if (!popupShown && !BlokusGameScreen.transitioning)
				setPreview((byte) (screen.cursorX + sign(chosenX - screen.cursorX)),
						(byte) (screen.cursorY + sign(chosenY - screen.cursorY)));
		}
		// Two more frames at its place, then it waits for a menu or message opened meanwhile.
		for (int wait = 2; wait > 0 || popupShown || BlokusGameScreen.transitioning; wait--)
			if (!frame(id))
				return;
		screen.handleGameKey(16);
		computerMoving = false;
	}

	private static int sign(int n) {
		return n > 0 ? 1 : n < 0 ? -1 : 0;
	}

	/**
	 * One frame of the computer's move; false once the game has been left.
	 */
	private static boolean frame(int id) {
		BlokusGameScreen.redrawAvatars = true;
		BlokusGameScreen.redrawPanel = true;
		screen.view.refresh();
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
		}
		if (id == moveId)
			return true;
		computerMoving = false;
		return false;
	}

	/**
	 * Finds the move of side mark: Easy takes any legal move, Medium one with the biggest piece,
	 * Hard with the biggest piece the one that leaves the most free corners to go on from. Equal
	 * moves are drawn by lot.
	 */
	private static void choose(byte mark) {
		boolean[] held = mark == 1 ? piecesA : piecesB;
		chosen = null;
		int best = -1, equal = 0;
		for (byte i = 0; i < 21; i++) {
			if (!held[i])
				continue;
			Level piece = pieces[i];
			int size = 0;
			for (int x = 0; x < 7; x++)
				for (int y = 0; y < 7; y++)
					size += piece.cells[x][y];
			for (int k = 0; k < 8; k++) {
				piece = turned(piece, k == 4 ? 2 : 0);
				for (int x = -5; x < 14; x++)
					for (int y = -5; y < 14; y++) {
						if (!fits(piece, x, y, mark, held))
							continue;
						int value = difficulty < 2 ? 0 : size * 100 + (difficulty < 3 ? 0 : openCorners(piece, x, y, mark));
						if (value > best) {
							best = value;
							equal = 0;
						}
						if (value == best && random.nextInt(++equal) == 0) {
							chosen = piece;
							chosenPiece = i;
							chosenX = x;
							chosenY = y;
						}
					}
			}
		}
	}

	/**
	 * Free cells at a corner of the piece placed at (cx, cy) where side mark could go on.
	 */
	private static int openCorners(Level piece, int cx, int cy, byte mark) {
		stamp++;
		int count = 0;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++) {
				if (piece.cells[i][j] != 1)
					continue;
				for (int d = 0; d < 4; d++) {
					int x = cx + i + (d < 2 ? 1 : -1), y = cy + j + (d % 2 == 0 ? 1 : -1);
					if (x < 0 || y < 0 || x > 13 || y > 13 || board[x][y] == 1 || board[x][y] == -1
							|| seen[x][y] == stamp || covers(piece, x - cx, y - cy) || isMark(x - 1, y, mark)
							|| isMark(x + 1, y, mark) || isMark(x, y - 1, mark) || isMark(x, y + 1, mark)
							|| covers(piece, x - cx - 1, y - cy) || covers(piece, x - cx + 1, y - cy)
							|| covers(piece, x - cx, y - cy - 1) || covers(piece, x - cx, y - cy + 1))
						continue;
					seen[x][y] = stamp;
					count++;
				}
			}
		return count;
	}

	private static boolean covers(Level piece, int i, int j) {
		return i >= 0 && j >= 0 && i < 7 && j < 7 && piece.cells[i][j] == 1;
	}

	/**
	 * Shows currentPiece with the top left of its grid at (x, y), moved as little as needed to
	 * keep the piece on the board.
	 */
	public static void setPreview(byte x, byte y) {
		byte[][] cells = currentPiece.cells;
		int minX = 7, minY = 7, maxX = -1, maxY = -1;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				if (cells[i][j] == 1) {
					minX = Math.min(minX, i);
					maxX = Math.max(maxX, i);
					minY = Math.min(minY, j);
					maxY = Math.max(maxY, j);
				}
		byte[][] shown = new byte[22][22];
		if (maxX >= 0) {
			x = (byte) Math.max(-minX, Math.min(13 - maxX, x));
			y = (byte) Math.max(-minY, Math.min(13 - maxY, y));
			screen.cursorX = x;
			screen.cursorY = y;
			for (int i = minX; i <= maxX; i++)
				for (int j = minY; j <= maxY; j++)
					if (cells[i][j] == 1)
						shown[x + i + 4][y + j + 4] = (byte) (turn <= 1 ? 1 : -1);
		}
		highlights = shown;
		boardChanged = false;
		turnChanged = false;
	}

	/**
	 * Places currentPiece at the cursor for the player placing (turn 1 is A, 3 is B), if the rules
	 * allow it.
	 */
	public static boolean placePiece() {
		byte mark = (byte) (turn == 1 ? 1 : -1);
		boolean[] held = mark == 1 ? piecesA : piecesB;
		int x = screen.cursorX, y = screen.cursorY;
		if (!fits(currentPiece, x, y, mark, held))
			return false;
		if (gameMode == 3 && !onTarget(tutorialStep == 4 ? 8 : tutorialStep == 8 ? 9 : 10))
			return false;

		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				if (currentPiece.cells[i][j] == 1)
					board[x + i][y + j] = mark;
		held[selectedPiece] = false;

		// One point a square, times the difficulty (1, 1.5, 2) and, in a timed game, 1.5.
		int squares = 0;
		for (int i = 0; i < 14; i++)
			for (int j = 0; j < 14; j++)
				if (board[i][j] == mark)
					squares++;
		int score = squares * (difficulty + 1) * (gameMode == 2 ? 3 : 2) / 4;
		if (piecesLeft(held) == 0)
			score += selectedPiece == 0 ? 20 : 15;
		if (mark == 1)
			scoreA = score;
		else
			scoreB = score;

		highlights = new byte[22][22];
		boardChanged = true;
		return true;
	}

	private static int piecesLeft(boolean[] held) {
		int n = 0;
		for (int i = 0; i < 21; i++)
			if (held[i])
				n++;
		return n;
	}

	private static boolean isMark(int x, int y, byte mark) {
		return x >= 0 && y >= 0 && x < 14 && y < 14 && board[x][y] == mark;
	}

	/**
	 * The rules: on the board and on free cells; no own cell along an edge; the first piece
	 * covers the player's start point, every later one touches an own cell at a corner.
	 */
	private static boolean fits(Level piece, int cx, int cy, byte mark, boolean[] held) {
		boolean first = piecesLeft(held) == 21;
		int startXY = mark == 1 ? 9 : 4;
		boolean linked = false;
		boolean any = false;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++) {
				if (piece.cells[i][j] != 1)
					continue;
				int x = cx + i, y = cy + j;
				if (x < 0 || y < 0 || x > 13 || y > 13 || board[x][y] == 1 || board[x][y] == -1)
					return false;
				if (isMark(x - 1, y, mark) || isMark(x + 1, y, mark) || isMark(x, y - 1, mark)
						|| isMark(x, y + 1, mark))
					return false;
				if (first ? x == startXY && y == startXY
						: isMark(x - 1, y - 1, mark) || isMark(x + 1, y - 1, mark) || isMark(x - 1, y + 1, mark)
								|| isMark(x + 1, y + 1, mark))
					linked = true;
				any = true;
			}
		return any && linked;
	}

	/**
	 * true when the piece at the cursor covers exactly the tutorial cells marked target.
	 */
	private static boolean onTarget(int target) {
		int cells = 0, hits = 0;
		for (int i = 0; i < 14; i++)
			for (int j = 0; j < 14; j++)
				if (tutorialTargets[i][j] == target)
					cells++;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				if (currentPiece.cells[i][j] == 1) {
					int x = screen.cursorX + i, y = screen.cursorY + j;
					if (x < 0 || y < 0 || x > 13 || y > 13 || tutorialTargets[x][y] != target)
						return false;
					hits++;
				}
		return hits == cells;
	}

	/**
	 * A copy of the piece turned a quarter clockwise (0) or anticlockwise (1), or mirrored left to
	 * right (2) or top to bottom (3), about the grid centre.
	 */
	private static Level turned(Level piece, int how) {
		Level out = new Level((byte) 22);
		for (int x = 0; x < 7; x++)
			for (int y = 0; y < 7; y++)
				if (piece.cells[x][y] == 1) {
					if (how == 0)
						out.cells[6 - y][x] = 1;
					else if (how == 1)
						out.cells[y][6 - x] = 1;
					else if (how == 2)
						out.cells[6 - x][y] = 1;
					else
						out.cells[x][6 - y] = 1;
				}
		return out;
	}

	public static void rotatePiece() {
		currentPiece = turned(currentPiece, 0);
	}

	public static void flipPiece() {
		currentPiece = turned(currentPiece, 2);
	}

	/**
	 * A flip that left a symmetric piece as it was inverts it top to bottom instead.
	 */
	public static void fixSymmetricFlip() {
		currentPiece = turned(currentPiece, 3);
	}

	/**
	 * With rotatePiece and flipPiece, the steps BoardView.applyOrientation combines into the eight
	 * orientations of a piece.
	 */
	public static void rotatePieceBack() {
		currentPiece = turned(currentPiece, 1);
	}

	/**
	 * true if some held piece fits somewhere in some orientation.
	 */
	private static boolean hasMove(byte mark, boolean[] held) {
		for (byte i = 0; i < 21; i++) {
			if (!held[i])
				continue;
			Level piece = pieces[i];
			for (int k = 0; k < 8; k++) {
				piece = turned(piece, k == 4 ? 2 : 0);
				for (int x = -5; x < 14; x++)
					for (int y = -5; y < 14; y++)
						if (fits(piece, x, y, mark, held))
							return true;
			}
		}
		return false;
	}

	public static void checkMovesA() {
		playerABlocked = !hasMove((byte) 1, piecesA);
		aAltAvatar = playerABlocked;
	}

	public static void checkMovesB() {
		playerBBlocked = !hasMove((byte) -1, piecesB);
		bAltAvatar = playerBBlocked;
	}

	/**
	 * Before A's next turn: the turn count and, for a human in a two-player or timed game, the
	 * "Turn N" message.
	 */
	public static void prepareTurnA() {
		turnInfoA++;
		showTurnA = !playerAComputer && (opponentMode == 3 || gameMode == 2);
	}

	public static void prepareTurnB() {
		turnInfoB++;
		showTurnB = !playerBComputer && (opponentMode == 3 || gameMode == 2);
	}

	/**
	 * Rebuilds what loadGame does not read, once board and piece flags are back.
	 */
	public static void restorePieces() {
		for (byte i = 0; i < 21; i++)
			pieces[i] = new Level(i);
		currentPiece = new Level((byte) 22);
		highlights = new byte[22][22];
		tutorialTargets = new byte[14][14];
		checkMovesA();
		checkMovesB();
		playerABlockedShown = playerABlocked;
		playerBBlockedShown = playerBBlocked;
		endCount = 0;
		swapChoice = !playerAComputer;
		swapState = swapChoice;
		resumed = true;
	}

	/**
	 * Ends the game in progress: the computer stops and the board is cleared.
	 */
	public static void clearGame() {
		moveId++;
		newBoard();
	}

	/**
	 * Clears the tutorial, messages and turn state before the menus.
	 */
	public static void resetSession() {
		tutorialStep = 0;
		tutorialWaiting = false;
		popupShown = false;
		computerMoving = false;
		newRound = false;
		turn = -1;
		resetScreenFlags();
	}

	public static void resetGame() {
		clearGame();
		resetSession();
	}

	/**
	 * Leaving the demo: the computer's move under way stops.
	 */
	public static void setPhase(byte phase) {
		gamePhase = phase;
		moveId++;
	}
}
