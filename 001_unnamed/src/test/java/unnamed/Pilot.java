package unnamed;

import javax.microedition.rms.RecordStore;

import com.torretia.framework.GameView;

/**
 * Plays the game by keys for the play tests: through the menus into a game, along the plane's
 * aisles and against the snakes next to the player. It reads the map and the units as a player
 * sees them on the screen; it never moves a unit itself.
 */
final class Pilot {

    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, TASER = 48;

    /** Facing codes of units[i][5]: 0 up, 1 down, 2 left, 3 right. */
    static final int[] COL_STEP = {0, 0, -1, 1}, ROW_STEP = {-1, 1, 0, 0}, KEY = {UP, DOWN, LEFT, RIGHT};

    static GameState game;

    private Pilot() {
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void hold(int key, long ms) {
        game.view.keyPressed(key);
        sleep(ms);
        game.view.keyReleased(key);
        sleep(40);
    }

    static void press(int key) throws Exception {
        Harness.key(key);
        sleep(60);
    }

    static byte[] player() {
        return GameState.units[0];
    }

    /** Starts the MIDlet and goes to the title menu, sound off. */
    static GameState toMenu() throws Exception {
        Harness.start();
        game = Harness.toMenu(false);
        return game;
    }

    /** Back on the title screen, ends its slide-in with 5 as a player may. */
    static void skipTitleSlide() throws Exception {
        must(Harness.waitState(6, 10000), "no title screen: " + where());
        press(FIRE);
    }

    /** NEW GAME from the menu, NO to "Enable Tutorial?", the story paged through, into play. */
    static void newGame() throws Exception {
        press(FIRE);
        must(Harness.waitState(13, 20000), "no tutorial prompt");
        press(GameView.softRightKey);
        story();
    }

    /** Pages through the story of the current phase with 5 until play (state 15) begins. */
    static void story() throws Exception {
        must(Harness.waitState(11, 20000), "no story page, state " + game.currentState);
        for (int i = 0; i < 10 && game.currentState == 11; i++) {
            press(FIRE);
        }
        must(Harness.waitState(15, 10000), "the story did not lead to play");
        sleep(200);
    }

    /** Writes the progress record as saveGame does: loaded phase, phase, room, room left. */
    static void saveProgress(int phase, int room) throws Exception {
        RecordStore store = RecordStore.openRecordStore("soap_rms", true);
        byte[] record = {(byte) phase, (byte) phase, (byte) room, 0};
        if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
        } else {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /**
     * Starts a new game (which saves, so the menu offers CONTINUE), stores the given progress,
     * returns to the menu by the pause prompt and continues from there into the saved phase.
     */
    static void continueFrom(int phase, int room) throws Exception {
        toMenu();
        newGame();
        saveProgress(phase, room);
        closeDialogs();
        press(GameView.softRightKey);
        must(Harness.waitState(10, 10000), "no pause prompt");
        press(GameView.softLeftKey);
        skipTitleSlide();
        for (int i = 0; i < 6 && game.menuIndex != 1; i++) {
            press(LEFT);
        }
        press(FIRE);
        story();
    }

    /** Closes open dialogs and hints with 5, page by page. */
    static void closeDialogs() throws Exception {
        for (int i = 0; i < 12 && GameState.dialogOpen; i++) {
            press(FIRE);
        }
    }

    static boolean walkable(int col, int row) {
        return col >= 0 && col < 16 && row >= 0 && row < 23 && GameState.terrainCost[row][col] >= 0
                && GameState.terrainCost[row][col] < GameState.blockThreshold && !hiddenSnake(col, row);
    }

    /** A hidden snake (phase 3) holds the cell: the player's blows pass it by, so walks go round it. */
    static boolean hiddenSnake(int col, int row) {
        int cell = GameState.occupancy[row][col];
        return cell > 0 && cell != GameState.blankValue && GameState.units[cell - 1][0] == 6;
    }

    /** Steps from every walkable cell to (col, row), -1 where it cannot be reached. */
    static int[][] distances(int col, int row) {
        int[][] dist = new int[23][16];
        for (int r = 0; r < 23; r++) {
            for (int c = 0; c < 16; c++) {
                dist[r][c] = -1;
            }
        }
        int[] queue = new int[23 * 16];
        int head = 0, tail = 0;
        dist[row][col] = 0;
        queue[tail++] = row * 16 + col;
        while (head < tail) {
            int c = queue[head] % 16, r = queue[head++] / 16;
            for (int d = 0; d < 4; d++) {
                int nc = c + COL_STEP[d], nr = r + ROW_STEP[d];
                if (walkable(nc, nr) && dist[nr][nc] < 0) {
                    dist[nr][nc] = dist[r][c] + 1;
                    queue[tail++] = nr * 16 + nc;
                }
            }
        }
        return dist;
    }

    /** The facing towards the first cell of a shortest walk along dist, or -1. */
    static int firstStep(int[][] dist) {
        byte[] p = player();
        int best = -1;
        for (int d = 0; d < 4; d++) {
            int nc = p[1] + COL_STEP[d], nr = p[2] + ROW_STEP[d];
            if (walkable(nc, nr) && dist[nr][nc] >= 0 && (best < 0 || dist[nr][nc] < dist[p[2] + ROW_STEP[best]][p[1] + COL_STEP[best]])) {
                best = d;
            }
        }
        return best;
    }

    /** The facing towards a living snake next to the player, or -1. */
    static int snakeNextTo() {
        byte[] p = player();
        for (int d = 0; d < 4; d++) {
            int c = p[1] + COL_STEP[d], r = p[2] + ROW_STEP[d];
            if (c >= 0 && c < 16 && r >= 0 && r < 23) {
                int cell = GameState.occupancy[r][c];
                if (cell > 1 && cell != GameState.blankValue) {
                    byte[] unit = GameState.units[cell - 1];
                    if ((unit[0] == 2 || unit[0] == 3) && unit[20] > 0) {
                        return d;
                    }
                }
            }
        }
        return -1;
    }

    /** Turns to a facing with a short press towards it. */
    static void face(int facing) {
        if (player()[5] != facing) {
            hold(KEY[facing], 40);
        }
    }

    /** Walks to (col, row) as tryWalkTo does; fails the test with where play stands if it cannot. */
    static void walkTo(int col, int row) throws Exception {
        must(tryWalkTo(col, row), "could not walk to " + col + "," + row + ": " + where());
    }

    /**
     * Walks to (col, row) along the aisles, closing dialogs and tasering any snake that stands
     * next to the player on the way. False if play ends or the cell is not reached.
     */
    static boolean tryWalkTo(int col, int row) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (game.currentState != 15) {
                return false;
            }
            if (GameState.dialogOpen) {
                press(FIRE);
                continue;
            }
            byte[] p = player();
            if (p[12] == 21 || p[12] == 4 || p[12] == 5) {
                sleep(20);
                continue;
            }
            int snake = snakeNextTo();
            if (snake >= 0) {
                face(snake);
                press(TASER);
                continue;
            }
            if (p[1] == col && p[2] == row) {
                return true;
            }
            int[][] dist = distances(col, row);
            int step = firstStep(dist);
            if (step < 0) {
                return false;
            }
            // Holds the key along the straight stretch of the walk, so Flynn gets up to speed.
            int c = p[1] + COL_STEP[step], r = p[2] + ROW_STEP[step];
            while (walkable(c + COL_STEP[step], r + ROW_STEP[step]) && dist[r + ROW_STEP[step]][c + COL_STEP[step]] == dist[r][c] - 1) {
                c += COL_STEP[step];
                r += ROW_STEP[step];
            }
            game.view.keyPressed(KEY[step]);
            long end = System.currentTimeMillis() + 3000L;
            while (System.currentTimeMillis() < end && !(p[1] == c && p[2] == r) && snakeNextTo() < 0 && !GameState.dialogOpen
                    && p[12] != 21 && game.currentState == 15) {
                sleep(10);
            }
            game.view.keyReleased(KEY[step]);
            sleep(40);
        }
        return false;
    }

    /** Steps on within the current cell, short presses of one key, until a dialog opens. */
    static void stepUntilDialog(int key) {
        for (int i = 0; i < 30 && !GameState.dialogOpen; i++) {
            hold(key, 80);
            sleep(40);
        }
        must(GameState.dialogOpen, "no dialog opened: " + where());
    }

    /** Where play stands, for failure messages. */
    static String where() {
        if (GameState.units == null) {
            return "state " + game.currentState;
        }
        byte[] p = player();
        return "state " + game.currentState + ", phase " + game.phase + ", room " + game.levelIndex + ", player at "
                + p[1] + "," + p[2] + " (" + p[3] + "," + p[4] + ") action " + p[12] + " health " + p[20]
                + ", unit 1 type " + GameState.units[1][0] + " at " + GameState.units[1][1] + "," + GameState.units[1][2]
                + " health " + GameState.units[1][20];
    }

    static void must(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
