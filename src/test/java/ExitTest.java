/*
 * Picks the last main-menu page and walks the exit questions both ways: one answer returns to the
 * menu, the other leads to a last screen that stops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstThenQuitsFromTheLastScreen() throws Exception {
        Phone.start();
        Phone.press(Phone.OK);
        Phone.press(Phone.LEFT);
        // Turning left from page 0 wraps to page 6, the last one.
        assertEquals(6, Phone.canvasNum("mainMenuIndex"));
        Phone.press(Phone.OK);
        assertEquals(44, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_LEFT);
        // From the main menu the left soft key reopens the question, state 44. Pressing it again
        // moves on to state 111.
        assertEquals(44, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(111, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        // The right soft key on state 111 stops the game, so the current MIDlet is no longer RA.
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RA"));
    }
}
