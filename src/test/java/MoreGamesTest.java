/*
 * Opens the More Games page, page 2, and checks that the game moves to state 112 and stops the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheLinkAndQuits() throws Exception {
        Phone.start();
        Phone.press(Phone.OK);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two rights from page 0 reach page 2.
        assertEquals(2, Phone.canvasNum("mainMenuIndex"));
        Phone.press(Phone.OK);
        Phone.sleep(500);
        assertEquals(112, Phone.num("GameCanvas.state"));
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RA"));
    }
}
