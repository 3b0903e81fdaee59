/*
 * Drives the pause menu's items in one game: resume, sound toggle, help, and the restart and
 * main-menu items behind their confirm question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /** Open the pause menu and move its cursor down to an item. */
    static void pauseAt(int item) throws Exception {
        // The left soft key in play opens the pause menu, state 11. The cursor starts at item 0,
        // and each down moves it one item.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("state", 11, Phone.num("GameCanvas.state"));
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void pauseMenuResumesTogglesHelpsAndAsksBeforeRestartOrMenu() throws Exception {
        Phone.newGame();
        pauseAt(0);
        Phone.press(Phone.OK);
        assertEquals(10, Phone.num("GameCanvas.state"));

        boolean sound = Phone.flag("GameCanvas.soundOn");
        pauseAt(1);
        Phone.press(Phone.OK);
        // Toggling sound leaves the pause menu open, so the cursor can move on from item 1 to
        // help.
        assertEquals(!sound, Phone.flag("GameCanvas.soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(22, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        // Leaving help returns to the pause menu, not to play.
        assertEquals(11, Phone.num("GameCanvas.state"));

        // Restart: the right soft key cancels, OK reloads the level
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        // State 39 is the confirm question. Its right soft key goes back to the pause menu, and
        // pressing it again resumes play.
        assertEquals(39, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Phone.num("GameCanvas.state"));
        // The hero is moved away from the entry point, so the return to x 56 shows that the level
        // really reloaded.
        Phone.placeHero(100, 288);
        pauseAt(3);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // Confirming goes through state 9 before play resumes.
        assertEquals(9, Phone.num("GameCanvas.state"));
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(56, Phone.heroX());

        pauseAt(4);
        Phone.press(Phone.OK);
        assertEquals(39, Phone.num("GameCanvas.state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.num("GameCanvas.state"));
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // The final two OKs open and confirm the question, which leads to the main menu, state 7.
        assertEquals(7, Phone.num("GameCanvas.state"));
    }
}
