package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5 from the main menu: Sounds On/Off saved in "settings" by Back; View Scores pages the six
 * tables; Clear Scores asks, then every table holds its defaults again.
 */
public class OptionsTest {

	/** A stored high-score table (record stores btg_rms0..5): three scores, three names. */
	static void table(int index, String name, int score) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 3; i++)
			out.writeInt(score - i);
		for (int i = 0; i < 3; i++) {
			out.writeByte(name.length());
			out.writeChars(name);
		}
		RecordStore rs = RecordStore.openRecordStore("btg_rms" + index, true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
	}

	@Test
	public void soundIsSavedScoresAreShownAndClearLoadsTheDefaults() throws Exception {
		BlokusGameScreen game = Harness.startAtMenu();
		// Scores won earlier in Regular Easy and in Timed Hard.
		table(0, "ANN", 300);
		table(5, "BO", 400);
		Harness.key(Canvas.KEY_NUM6);
		Harness.key(Canvas.KEY_NUM5); // Options
		assertTrue(Harness.waitState(9, 5000) && game.optionsMenuActive);
		Harness.key(Canvas.KEY_NUM5); // Sounds Off
		assertFalse(game.soundOn);

		Harness.key(Canvas.KEY_NUM8); // View Scores
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("ANN", game.scoreNames[0]);
		Harness.key(Harness.RIGHT_SOFT); // back before the first table
		assertTrue(game.optionsMenuActive);

		Harness.key(Canvas.KEY_NUM8); // Clear Scores
		Harness.key(Canvas.KEY_NUM5);
		assertTrue("Are you sure...?", game.confirmReset);
		Harness.panelOpen();
		Harness.key(Canvas.KEY_NUM5); // Yes
		assertTrue("Default high scores loaded.", game.resetDone);
		Harness.key(Harness.RIGHT_SOFT);

		Harness.key(Canvas.KEY_NUM2); // View Scores
		Harness.key(Canvas.KEY_NUM5);
		assertEquals("AI", game.scoreNames[0]);
		assertEquals(90, game.scoreList[0]);
		Harness.keys(Canvas.KEY_NUM5, 5);
		assertEquals(5, game.scorePage);
		assertEquals("AI", game.scoreNames[0]);
		assertEquals(210, game.scoreList[0]);
		Harness.key(Canvas.KEY_NUM5); // past the sixth table
		assertTrue(game.optionsMenuActive);

		Harness.key(Harness.RIGHT_SOFT); // Back saves the settings
		assertTrue(Harness.waitState(9, 5000));
		assertArrayEquals(new byte[] { 0, 0 }, RecordStore.openRecordStore("settings", false).getRecord(1));
	}
}
