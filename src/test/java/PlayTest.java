import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game of level 1: running, jumping, bonuses and the room exit, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Hold a key until the hero's x passes a bound (or 6 s). */
    static void runTo(int key, int x) throws Exception {
        // A key other than RIGHT counts as moving left, so the hold ends once x falls to the
        // bound; 300 sleeps of 20 ms cap it at 6 s.
        Phone.down(key);
        for (int i = 0; i < 300 && (key == Phone.RIGHT ? Phone.heroX() < x : Phone.heroX() > x); i++) {
            Phone.sleep(20);
        }
        Phone.up(key);
        Phone.sleep(200);
    }

    /** Lowest y the hero reaches in the next frames, then wait for him to land. */
    static int jumpApex(int key) throws Exception {
        Phone.down(key);
        int apex = Phone.heroY();
        for (int i = 0; i < 40; i++) {
            Phone.sleep(20);
            // The key is released after nine 20 ms sleeps, about 180 ms into the jump.
            if (i == 8) {
                Phone.up(key);
            }
            // Screen y grows downward, so the apex is the smallest y seen over 40 x 20 ms = 800
            // ms.
            apex = Math.min(apex, Phone.heroY());
        }
        Phone.sleep(1500);
        return apex;
    }

    /**
     * The tests run in name order and each relies on the game state the previous one leaves.
     */
    @Test
    public void a_newGameLoadsLevelOne() throws Exception {
        Phone.start();
        Phone.press(Phone.OK);
        assertEquals(7, Phone.num("GameCanvas.state"));
        Phone.press(Phone.OK);
        assertEquals(9, Phone.num("GameCanvas.state"));
        int progress = Phone.num("GameCanvas.loadingProgress");
        Phone.sleep(1000);
        assertTrue(Phone.num("GameCanvas.loadingProgress") > progress);
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(0, Phone.num("GameCanvas.levelIndex"));
        assertNotNull(Phone.hero());
        assertEquals(56, Phone.heroX());
        assertEquals(288, Phone.heroY());
    }

    @Test
    public void b_heroRunsJumpsLandsAndIsStoppedByWalls() throws Exception {
        runTo(Phone.LEFT, 0);
        assertEquals("the left wall (x 0-16) stops him", 26, Phone.heroX());
        runTo(Phone.RIGHT, 140);
        assertTrue(Phone.num("GameCanvas.cameraX") > 0);
        int x = Phone.heroX();
        int apex = jumpApex(Phone.UP);
        // 240 is the platform top (288 - 48), so the jump must rise above it.
        assertTrue("straight up, apex " + apex, apex < 240);
        assertEquals(x, Phone.heroX());
        assertEquals(288, Phone.heroY());
        // Up-right onto the platform at x 160-256, 48 px above the floor
        jumpApex(Phone.NUM3);
        assertEquals(240, Phone.heroY());
        assertTrue(Phone.heroX() > x + 20);
        // Up-left off it, back to the floor
        x = Phone.heroX();
        jumpApex(Phone.NUM1);
        assertTrue(Phone.heroX() < x - 20);
        assertEquals(288, Phone.heroY());
    }

    @Test
    public void c_bonusCountsInTheHud() throws Exception {
        int before = Phone.num("Actor.bonusCount");
        // The floor bonus went on the way; the other one is on the platform
        Phone.placeHero(170, 240);
        runTo(Phone.RIGHT, 210);
        assertEquals(before + 1, Phone.num("Actor.bonusCount"));
        Phone.sleep(100);
        // The units digit equals the count only while the count stays below 10.
        assertEquals(before + 1, Phone.num("GameCanvas.scoreUnitsDigit"));
    }

    @Test
    public void d_blackHoleLeadsToTheNextRoom() throws Exception {
        // 690 is just left of room 0's black hole, whose rect spans x 712-744.
        Phone.placeHero(690, 288);
        Phone.down(Phone.RIGHT);
        assertTrue(Phone.waitState(34, 3000));
        Phone.up(Phone.RIGHT);
        assertTrue(Phone.waitState(38, 5000));
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(1, Phone.num("GameCanvas.roomIndex"));
        assertEquals(1, Phone.num("GameCanvas.roomId"));
        // Room 1's entry point 0 is on the high ledge
        assertEquals(56, Phone.heroX());
        assertEquals(176, Phone.heroY());
    }

    @Test
    public void e_takenBonusStaysGoneInItsRoom() throws Exception {
        // Back to room 0 the way a black hole does it
        Phone.set("GameCanvas.roomIndex", Integer.valueOf(0));
        Phone.set("GameCanvas.nextLevelCode", Integer.valueOf(0));
        Phone.set("GameCanvas.roomId", Integer.valueOf(0));
        Phone.call("GameCanvas", "startFadeOut");
        Phone.sleep(500);
        assertTrue(Phone.waitState(10, 20000));
        assertEquals(56, Phone.heroX());
        // 2 is the floor bonus at x 120 plus the platform one at x 200.
        assertEquals(2, Phone.num("Actor.bonusCount"));
        assertNull("both bonuses of room 0 were taken", Phone.actorOfType(1));
    }
}
