package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsAndReachesTheMainMenu() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		assertEquals(9, game.state);
	}
}
