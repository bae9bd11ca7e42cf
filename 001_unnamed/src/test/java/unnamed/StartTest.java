package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The MIDlet starts its game thread, which leaves the loading state 0 for the "Enable Sounds?"
 * prompt (state 12); the model decodes the images of its packs, also those 256 or more pixels
 * wide.
 */
public class StartTest {

    @Test
    public void startsThroughLoadingToSoundPrompt() throws Exception {
        GameState game = Harness.start();
        assertTrue("no \"Enable Sounds?\" prompt, state " + game.currentState, Harness.waitState(12, 20000));
        assertEquals("entered from the loading state", 0, game.previousState);
        assertTrue(game.thread.isAlive());

        // An image 384 (0x180) pixels wide, one row of colour 0 after its filter byte, as the
        // image packs hold them: its size bytes are 0, 0, 1, -128 and 0, 0, 0, 1.
        byte[] data = new byte[8 + 1 + 384];
        data[2] = 1;
        data[3] = (byte) 0x80;
        data[7] = 1;
        Image wide = game.createPngImage(data, new byte[][] {{0, 0, 0}});
        assertNotNull("an image 256 or more pixels wide decodes", wide);
        assertEquals(384, wide.getWidth());
    }
}
