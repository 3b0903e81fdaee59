/*
 * Drives the loss of the last health point on room 1's hazard tiles, in name order. With lives
 * left, the room reloads at its entry with full health. With the last life, a game over screen
 * appears, where OK retries level 1 with full lives and the right soft key goes to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing the last health point: a life less and the room again, or game over; in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    /** With one health point left, step onto room 1's hazard tiles. */
    static void lastHit(int lives) throws Exception {
        // Sets health to 1 before the hazard, so a single hit brings it to 0.
        Phone.set("GameCanvas.lives", Integer.valueOf(lives));
        Phone.set("GameCanvas.health", Integer.valueOf(1));
        Phone.moveHero(608, 448);
        // Action 58 follows the fatal hit. moveHero's 700 ms wait gives the frames time to apply
        // it.
        assertEquals(58, ((Integer) Phone.of(Phone.hero(), "action")).intValue());
        assertEquals(0, Phone.num("GameCanvas.health"));
    }

    @Test
    public void a_dyingReloadsTheRoomAtItsEntry() throws Exception {
        Phone.newGame();
        Phone.takeExit(1);
        lastHit(3);
        // State 34 comes first, and the lives go from 3 to 2.
        assertTrue(Phone.waitState(34, 3000));
        assertEquals(2, Phone.num("GameCanvas.lives"));
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(1, Phone.num("GameCanvas.roomIndex"));
        assertEquals(3, Phone.num("GameCanvas.health"));
        // The room reloads with the hero back at its entry point, x 56 and y 176.
        assertEquals(56, Phone.heroX());
        assertEquals(176, Phone.heroY());
    }

    @Test
    public void b_gameOverRetriesTheLevelWithFullLives() throws Exception {
        lastHit(1);
        // With 1 life the hit leads to state 37 instead of a reload.
        assertTrue(Phone.waitState(37, 3000));
        Phone.press(Phone.OK);
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(3, Phone.num("GameCanvas.lives"));
        assertEquals(3, Phone.num("GameCanvas.health"));
        // Retrying goes back to the level's first room as well as resetting lives and health.
        assertEquals(0, Phone.num("GameCanvas.levelIndex"));
        assertEquals(0, Phone.num("GameCanvas.roomIndex"));
    }

    @Test
    public void c_gameOverRightSoftKeyReturnsToTheMenu() throws Exception {
        Phone.takeExit(1);
        lastHit(1);
        assertTrue(Phone.waitState(37, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.num("GameCanvas.state"));
    }
}
