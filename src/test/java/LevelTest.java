import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level complete, saved progress, level select and the ending, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /** From play, through the pause menu's main-menu entry and its confirm question. */
    static void toMainMenu() throws Exception {
        // Pause menu item 4 leads to state 39, the question OK answers.
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.OK);
        assertEquals(39, Phone.num("GameCanvas.state"));
        Phone.press(Phone.OK);
        assertTrue(Phone.waitState(7, 2000));
    }

    /** Walk into the time gate at the right end of the last room. */
    static void enterGate() throws Exception {
        // The gate is at the right end, so the hero keeps his height and only x is moved.
        Phone.placeHero(690, Phone.heroY());
        Phone.down(Phone.RIGHT);
        assertTrue(Phone.waitState(32, 3000));
        Phone.up(Phone.RIGHT);
    }

    @Test
    public void a_timeGateCompletesTheLevelAndSavesProgress() throws Exception {
        Phone.newGame();
        Phone.takeExit(1);
        // Level 1's gate wants the magic ring behind the switch of room 1
        // The camera needs a few frames to bring the switch into view and spawn it
        Phone.placeHero(200, 448);
        Phone.sleep(1500);
        Phone.placeHero(250, 448);
        Phone.sleep(500);
        // Actor.gate holds 1 once the ring has been picked up.
        assertEquals(1, Phone.num("Actor.gate"));
        Phone.takeExit(2);
        Phone.takeExit(3);
        enterGate();
        // levelIndex moves on as soon as the gate is entered, before OK on the results screen.
        assertEquals(1, Phone.num("GameCanvas.levelIndex"));
        Phone.sleep(500);
        assertEquals(32, Phone.num("GameCanvas.state"));
        assertTrue(Phone.num("GameCanvas.playSeconds") > 0 || Phone.num("GameCanvas.playMinutes") > 0);
        Phone.press(Phone.OK);
        assertEquals(9, Phone.num("GameCanvas.state"));
        assertEquals(1, Phone.num("GameCanvas.maxLevel"));
        // Progress is written to saveData as well as to maxLevel. Both read 1 here.
        assertEquals(1, ((byte[]) Phone.get("GameCanvas.saveData"))[0]);
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(0, Phone.num("GameCanvas.roomIndex"));
        // roomIndex starts again at 0 in the new level, while roomId reads 4.
        assertEquals(4, Phone.num("GameCanvas.roomId"));
    }

    @Test
    public void b_levelSelectOffersTheLevelsReached() throws Exception {
        toMainMenu();
        Phone.toPage(1);
        Phone.press(Phone.OK);
        assertEquals(8, Phone.num("GameCanvas.state"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("GameCanvas.menuCursor"));
        Phone.press(Phone.DOWN);
        // With maxLevel 1 the cursor wraps after two entries.
        assertEquals("only levels 1 and 2", 0, Phone.num("GameCanvas.menuCursor"));
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(1, Phone.num("GameCanvas.levelIndex"));
    }

    @Test
    public void c_theTenthLevelEndsTheGame() throws Exception {
        toMainMenu();
        Phone.cheat();
        // Level index 9 is the tenth level. It can be reached here only because of the cheat.
        Phone.selectLevel(9);
        assertEquals(9, Phone.num("GameCanvas.levelIndex"));
        Phone.takeExit(1);
        enterGate();
        Phone.press(Phone.OK);
        // After the tenth level, OK leads to state 40 instead of 9. The next OK goes back to the
        // menu with levelIndex reset to 0.
        assertEquals(40, Phone.num("GameCanvas.state"));
        Phone.press(Phone.OK);
        assertEquals(7, Phone.num("GameCanvas.state"));
        assertEquals(0, Phone.num("GameCanvas.levelIndex"));
    }
}
