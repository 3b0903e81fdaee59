/*
 * Drives level 1's last room as one continuing game, so the NAME_ASCENDING order matters: only a_
 * calls newGame, and b_ and c_ start where the previous test left the hero. a_ walks to the gate
 * without the ring, b_ wins the boss fight by absorbing and firing stones, and c_ sets the ring
 * flag directly before walking through the gate. Every step goes through Phone, which moves the
 * hero, presses keys and reads the game's statics by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1's last room: the time gate's ring, the arena lock and the boss, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    /**
     * Positions are fixed point with 8 fraction bits, so shifting right by 8 gives pixels: a posX
     * of 115200 is x 450.
     */
    static int x(Object actor) throws Exception {
        return ((Integer) Phone.of(actor, "posX")).intValue() >> 8;
    }

    @Test
    public void a_gateWantsItsRing() throws Exception {
        Phone.newGame();
        Phone.takeExit(1);
        Phone.takeExit(2);
        Phone.takeExit(3);
        Phone.moveHero(690, 288);
        PlayTest.runTo(Phone.RIGHT, 740);
        Phone.sleep(500);
        // Without the ring the gate does not end the level, so the state stays at 10, the play
        // state newGame waits for, and does not become 32 as in LevelTest.enterGate.
        assertEquals(10, Phone.num("GameCanvas.state"));
    }

    @Test
    public void b_firedStonesBeatTheBossAndLiftTheArenaLock() throws Exception {
        Phone.moveHero(315, 288);
        // The control spawns once the camera has brought it into view
        assertTrue(Phone.waitFor("GameCanvas.lockLeft", 300, 3000));
        assertTrue(Phone.flag("Actor.holdCamera"));
        assertEquals(560, Phone.num("GameCanvas.lockRight"));
        Object boss = Phone.actorOfType(25);
        // Each round absorbs a stone, fires it with OK and gives it 1500 ms to fly and land before
        // the hit points are read.
        for (int hits = 1; hits <= 3; hits++) {
            AbilityTest.absorbOfType(16);
            assertEquals(1, ((Integer) Phone.of(Phone.hero(), "aiState")).intValue());
            // With a half width of 20 on each side of its x, the boss must stay between 440 and
            // 530, which is inside the 300 to 560 lock.
            assertTrue("walks inside its rect", x(boss) - 20 >= 440 && x(boss) + 20 <= 530);
            Phone.press(Phone.OK);
            Phone.sleep(1500);
            if (hits < 3) {
                // Hit points go down by one for each stone, from 3: after hit 1 the boss has 2.
                // The third hit removes it, which the null check after the loop shows.
                assertEquals(3 - hits, ((Integer) Phone.of(boss, "hitPoints")).intValue());
            }
        }
        assertNull(Phone.actorOfType(25));
        assertEquals(-1, Phone.num("GameCanvas.lockLeft"));
        assertEquals(-1, Phone.num("GameCanvas.lockRight"));
    }

    @Test
    public void c_gateLetsTheHeroThroughWithTheRing() throws Exception {
        // Room 1's ring (its pick-up is RoomOneTest's)
        Phone.set("Actor.gate", Integer.valueOf(1));
        Phone.moveHero(690, 288);
        Phone.down(Phone.RIGHT);
        assertTrue(Phone.waitState(32, 3000));
        Phone.up(Phone.RIGHT);
    }
}
