package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SetupTest {

	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, OK = Canvas.KEY_NUM5, FIRE = BoardView.fireKey,
			BACK = Harness.RIGHT_SOFT;

	/** Presses each key of the pairs {key, state} and checks the state the screen goes to. */
	static void go(int[] path) throws Exception {
		for (int i = 0; i < path.length; i += 2) {
			Harness.key(path[i]);
			assertTrue("key " + i / 2 + " to " + path[i + 1] + ", at " + Harness.game.state,
					Harness.waitState(path[i + 1], 30000));
		}
	}

	@Test
	public void everySetupScreenGoesOnAndBackAndAVsAiTimedGameTakesItsSettingsNameAndAvatar() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		go(new int[] { OK, 16, BACK, 9, OK, 16, DOWN, 16, OK, 11, BACK, 16, OK, 11,
				// 2 Players, timed: the time, then the names and avatars of both, and back again
				DOWN, 11, DOWN, 11, OK, 14, BACK, 11, OK, 14, OK, 37, BACK, 14, OK, 37, FIRE, 30, BACK, 37, FIRE, 30,
				FIRE, 38, BACK, 30, FIRE, 38, FIRE, 31, BACK, 38, BACK, 30, BACK, 37, BACK, 14, BACK, 11,
				// vs. AI: single play or the tournament's notice, difficulty, colour, time, name
				UP, 11, OK, 17, BACK, 11, OK, 17, DOWN, 17, OK, 36, BACK, 17, DOWN, 17, OK, 12, OK, 13, BACK, 12,
				UP, 12, OK, 13, DOWN, 13, OK, 14, BACK, 13, OK, 14, OK, 18, BACK, 14, DOWN, 14, OK, 18, FIRE, 21 });
		assertEquals("the default name", "Player", BlokusGameScreen.input);
		// Multi-tap: 5 5 5 is L, # ends it, 5 J, 6 M, * deletes; at most 15 letters.
		go(new int[] { BACK, 18, OK, 18, OK, 18, OK, 18, Canvas.KEY_POUND, 18, OK, 18, Canvas.KEY_NUM6, 18,
				Canvas.KEY_STAR, 18 });
		for (int i = 0; i < 15; i++)
			Harness.key(i % 2 == 0 ? UP : Canvas.KEY_NUM3);
		go(new int[] { FIRE, 21, DOWN, 21, DOWN, 21, FIRE, 6 });
		assertEquals(2, GameSession.gameMode);
		assertEquals(1, GameSession.difficulty);
		assertEquals(90, GameSession.turnLimitSeconds);
		assertTrue("the player took the second colour", GameSession.playerAComputer);
		assertFalse(GameSession.playerBComputer);
		assertEquals("LJADADADADADADA", GameSession.playerBName);
		assertEquals("AI", GameSession.playerAName);
		assertEquals(2, GameSession.avatarB);
		assertTrue(GameSession.avatarA != 2);
		assertTrue(game.images[6 + GameSession.avatarB] != null);
	}
}
