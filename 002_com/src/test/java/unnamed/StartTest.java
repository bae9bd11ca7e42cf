package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void logosPassByThemselvesAndTheTitleWaitsForAKey() throws Exception {
		BlokusGameScreen game = Harness.start();
		// On a phone that makes no MIDI player, Yes plays nothing and the logos still follow.
		Field players = BlokusGameScreen.class.getDeclaredField("players");
		players.setAccessible(true);
		players.set(game, new Player[BlokusGameScreen.musicFiles.length]);
		Harness.key(Harness.LEFT_SOFT); // Enable Sounds? Yes
		assertEquals(1, game.state);
		assertTrue("three logos of 3 s each", Harness.waitState(4, 15000));
		Thread.sleep(4500);
		assertEquals("Press Any Key", 4, game.state);
		Harness.key(Canvas.KEY_NUM1);
		assertTrue("the main menu after its intro", Harness.waitState(9, 5000));

		// A font strip of 64 colours and 390 pixels (size bytes 0xC0 and 0x86) loads and is
		// tinted as the fonts are: its last pixel is colour 12 of the palette.
		byte[][] palette = game.loadPalette("/wide.png");
		assertEquals(64, palette.length);
		byte[] data = game.loadImageData("/wide.png");
		assertEquals(12, data[8 + 1 + 389]);
		Image image = game.buildPngFromRows(data, palette);
		assertEquals(390, image.getWidth());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 389, 0, 1, 1);
		assertEquals(0xFF30CF0C, rgb[0]);
	}
}
