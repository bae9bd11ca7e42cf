package unnamed;

/**
 * One game piece in a 7 × 7 grid, indexed [x][y] with the grid centre at (3, 3); an occupied
 * square holds 1. Ids 0 to 20 are the 21 pieces in size order (0 the single square, 1 the two
 * squares, 2 and 3 three, 4 to 8 four, 9 to 20 five squares); any other id, such as 22, is an
 * empty grid that stands for "no piece". The base shapes lie wide along x, and each matches its
 * symmetry kind in BlokusGameScreen.pieceTypes, so every set in rotationSets gives distinct
 * orientations.
 */
public final class Level {

	/**
	 * Squares of each piece as digit pairs x, y.
	 */
	private static final String[] SHAPES = { "33", "3343", "233343", "332334", "13233343", "23334324",
			"23334334", "33433444", "33432434", "1323334353", "1323334314", "1323333444", "2333432434",
			"2232423334", "1323334324", "2343243444", "2232333444", "2223333444", "2232424344", "3242233334",
			"3223334334" };

	public byte[][] cells = new byte[7][7];
	/**
	 * The same array as cells; the view reads it under this name.
	 */
	public byte[][] tiles = cells;

	public Level(byte id) {
		if (id < 0 || id >= SHAPES.length)
			return;
		String shape = SHAPES[id];
		for (int i = 0; i < shape.length(); i += 2)
			cells[shape.charAt(i) - '0'][shape.charAt(i + 1) - '0'] = 1;
	}
}
