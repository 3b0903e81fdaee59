/*
 * Checks the title and the main menu's pages, sharing one game across the tests in name order.
 * Each test starts on the page where the previous one left off. It covers loading, page wrapping,
 * the sound toggle, the two help pages, About, and the cheat key sequence that unlocks all ten
 * levels in level select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title and the main menu's pages, one game for the whole class, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Phone.toPage gives up after seven presses, so the page is checked here.
     */
    static void toPage(int page) throws Exception {
        Phone.toPage(page);
        assertEquals(page, Phone.canvasNum("mainMenuIndex"));
    }

    @Test
    public void a_startLoadsAndAnyKeyOpensTheMenu() throws Exception {
        Phone.start();
        // State 26 is the title, shown once Phone.start has finished loading.
        assertEquals(26, Phone.num("GameCanvas.state"));
        assertEquals("按任意键", ((String[]) Phone.get("GameCanvas.strings"))[3]);
        assertEquals(40, ((Object[]) Phone.get("GameCanvas.spriteTypes")).length);
        assertNotNull(Phone.get("GameCanvas.sounds"));
        // The number key shows that any key, not just OK, opens the menu, state 7.
        Phone.press(Phone.NUM5);
        assertTrue(Phone.waitState(7, 2000));
    }

    @Test
    public void b_pagesTurnAndWrap() throws Exception {
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.canvasNum("mainMenuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.canvasNum("mainMenuIndex"));
        // The pages run from 0 to 6. From page 3, four presses go to 4, 5, 6 and then wrap to 0.
        toPage(3);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Phone.canvasNum("mainMenuIndex"));
    }

    @Test
    public void c_musicTogglesSound() throws Exception {
        boolean before = Phone.flag("GameCanvas.soundOn");
        toPage(3);
        Phone.press(Phone.OK);
        assertEquals(!before, Phone.flag("GameCanvas.soundOn"));
        // The left soft key toggles sound again and the game stays on the menu. The three lefts
        // then go from page 3 back to page 0 for the next test.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(before, Phone.flag("GameCanvas.soundOn"));
        assertEquals(7, Phone.num("GameCanvas.state"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void d_controlsHelpHasTwoPages() throws Exception {
        toPage(4);
        Phone.press(Phone.OK);
        assertEquals(22, Phone.num("GameCanvas.state"));
        assertEquals(0, Phone.num("GameCanvas.helpPage"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.num("GameCanvas.helpPage"));
        // The second page's first line holds the absorb help text.
        assertTrue(((String[]) Phone.get("GameCanvas.wrappedLines"))[0].indexOf("吸收") >= 0);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num("GameCanvas.helpPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.num("GameCanvas.state"));
    }

    @Test
    public void e_aboutShowsTheDeveloper() throws Exception {
        // The menu stayed on page 4; one more right is About
        Phone.press(Phone.RIGHT);
        assertEquals(5, Phone.canvasNum("mainMenuIndex"));
        Phone.press(Phone.OK);
        assertEquals(6, Phone.num("GameCanvas.state"));
        assertTrue(((String[]) Phone.get("GameCanvas.wrappedLines"))[0].startsWith("开发商"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.num("GameCanvas.state"));
        // From page 5 two rights go to 6 and wrap to 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
    }

    @Test
    public void f_cheatUnlocksAllLevels() throws Exception {
        assertEquals(0, Phone.num("GameCanvas.maxLevel"));
        // The cheat sequence is up, down, right, right. Its two rights also turn the pages from 0
        // to 2, so one left brings level select, page 1.
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(9, Phone.num("GameCanvas.maxLevel"));
        assertTrue(Phone.flag("GameCanvas.cheatsEnabled"));
        // Level select now runs through all ten levels and wraps
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.canvasNum("mainMenuIndex"));
        Phone.press(Phone.OK);
        assertEquals(8, Phone.num("GameCanvas.state"));
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        // Nine downs from level 1 reach the tenth, index 9, and one more wraps to 0.
        assertEquals(9, Phone.num("GameCanvas.menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num("GameCanvas.menuCursor"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.num("GameCanvas.state") == 8);
    }
}
