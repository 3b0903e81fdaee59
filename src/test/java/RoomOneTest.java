/*
 * Drives one game session through room 1 of level 1, with the tests run in name order: a_ starts a
 * new game and takes exit 1, and every later test moves on from wherever the previous one left the
 * hero and the actors. Positions are read with Phone.heroX/heroY in pixels. Actor fields are read
 * and written by name through reflection. Actor posX and posY hold pixels shifted left by 8, so
 * each read shifts right by 8 and each write shifts left by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1's second room: switch, doors, ring, solid actors, enemies and hazards, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomOneTest {

    /**
     * Top of the floor in room 1: MakeResources builds it as a 48 x 30 tile room, and (30 - 2) *
     * 16 = 448.
     */
    static final int FLOOR = 448;

    /**
     * Casts the named field's value to Integer, so it is only meant for int fields such as posX or
     * actorId.
     */
    static int num(Object actor, String name) throws Exception {
        return ((Integer) Phone.of(actor, name)).intValue();
    }

    /**
     * Sets the named field on the actor's runtime class; reflection unboxes the Integer into an
     * int field.
     */
    static void put(Object actor, String name, int value) throws Exception {
        Phone.field(actor.getClass(), name).set(actor, Integer.valueOf(value));
    }

    @Test
    public void a_switchOpensTheDoorAndBringsTheHiddenRing() throws Exception {
        Phone.newGame();
        Phone.takeExit(1);
        // The one-way door at x 300 is solid
        Phone.moveHero(270, FLOOR);
        // The door stands at x 300 with a 16 px frame, so its left edge is 292; the hero is 20 px
        // wide, so he stops at 292 - 10 = 282.
        PlayTest.runTo(Phone.RIGHT, 320);
        assertEquals(282, Phone.heroX());
        // The ring is added with the HIDDEN record flag, so it has no actor before the switch is
        // pressed.
        assertNull(Phone.actorOfType(21));
        // Walking onto the switch at x 200 must open the door, reset forceSpawnActor to -1, remove
        // the door actor and bring in the ring.
        Phone.moveHero(200, FLOOR);
        assertTrue(Phone.flag("Actor.doorOpen"));
        assertEquals(-1, Phone.num("GameCanvas.forceSpawnActor"));
        assertNull(Phone.actorOfType(8));
        Object ring = Phone.actorOfType(21);
        assertNotNull(ring);
        int ringId = num(ring, "actorId");
        // Once the ring is out, the HIDDEN bit (0x04) of its entry in actorFlags is clear.
        assertEquals(0, ((int[]) Phone.get("GameCanvas.actorFlags"))[ringId] & 0x04);
        // With the door gone, the run passes the ring at 250; collecting it raises the gate count
        // to 1 and removes the ring.
        PlayTest.runTo(Phone.RIGHT, 320);
        assertEquals(1, Phone.num("Actor.gate"));
        assertNull(Phone.actorOfType(21));
        assertTrue(Phone.heroX() >= 320);
    }

    @Test
    public void b_elevatorCarriesTheHeroUpAndDown() throws Exception {
        Phone.moveHero(380, FLOOR);
        Object elevator = Phone.actorOfType(20);
        // The elevator frame is 12 px high and its y is its bottom, so its top surface lies 12 px
        // above posY.
        int top = (num(elevator, "posY") >> 8) - 12;
        Phone.placeHero(380, top);
        Phone.sleep(300);
        int y = Phone.heroY();
        Phone.sleep(800);
        int moved = Phone.heroY() - y;
        // Over about 800 ms the hero must ride between 6 and 14 px in either direction.
        assertTrue("about 10 px in 10 frames: " + moved, Math.abs(moved) >= 6 && Math.abs(moved) <= 14);
        assertEquals((num(elevator, "posY") >> 8) - 12, Phone.heroY(), 1);
        // The elevator's rect spans floor - 128 to floor, so its bottom stays between 448 - 128 +
        // 12 = 332 and 448.
        assertTrue(num(elevator, "posY") >> 8 >= FLOOR - 128 + 12 && num(elevator, "posY") >> 8 <= FLOOR);
    }

    @Test
    public void c_fragileBrickBreaksUnderTheHero() throws Exception {
        Phone.moveHero(460, FLOOR);
        assertNotNull(Phone.actorOfType(22));
        // The brick's bottom is floor - 32 and its frame is 16 px high, so its top is floor - 48 =
        // 400.
        Phone.placeHero(460, FLOOR - 48);
        Phone.sleep(400);
        assertEquals("he stands on it", FLOOR - 48, Phone.heroY());
        Phone.sleep(1200);
        // After standing on it for about 1.6 s in all, the brick must be gone and the hero back on
        // the floor.
        assertNull(Phone.actorOfType(22));
        assertEquals(FLOOR, Phone.heroY());
    }

    @Test
    public void d_airStreamLiftsTheHero() throws Exception {
        Phone.moveHero(530, FLOOR);
        int y = Phone.heroY();
        Phone.sleep(400);
        // After 400 ms in the stream, the hero must be at least 9 px higher, since a smaller y is
        // higher up.
        assertTrue("3 px a frame: " + (y - Phone.heroY()), y - Phone.heroY() >= 9);
    }

    @Test
    public void e_monstersWalkAndFlyAndTurn() throws Exception {
        Phone.moveHero(560, FLOOR);
        Object fly = Phone.actorOfType(6);
        Object bomb = Phone.actorOfType(4);
        int flyX = num(fly, "posX") >> 8;
        int bombX = num(bomb, "posX") >> 8;
        Phone.sleep(800);
        int step = Math.abs((num(bomb, "posX") >> 8) - bombX);
        assertTrue("1 px a frame: " + step, step >= 6 && step <= 14);
        assertTrue((num(fly, "posX") >> 8) != flyX);
        for (int i = 0; i < 30; i++) {
            Phone.sleep(100);
            int x = num(fly, "posX") >> 8;
            // The fly's rect runs from 570 to 690, and its frame is 20 px wide; the bounds 569 and
            // 691 leave one pixel of slack.
            assertTrue("inside its rect: " + x, x - 10 >= 569 && x + 10 <= 691);
        }
        // The bomb monster turns at the right wall, and at the end of the high ledge
        put(bomb, "posX", 738 << 8);
        Phone.field(bomb.getClass(), "facingLeft").set(bomb, Boolean.FALSE);
        Phone.sleep(800);
        assertEquals(Boolean.TRUE, Phone.of(bomb, "facingLeft"));
        // The high ledge covers x 16-143 with its top at y 176; the bomb must turn before its
        // centre passes 144 - 10 = 134.
        put(bomb, "posX", 128 << 8);
        put(bomb, "posY", 176 << 8);
        Phone.field(bomb.getClass(), "facingLeft").set(bomb, Boolean.FALSE);
        Phone.sleep(800);
        assertEquals(Boolean.TRUE, Phone.of(bomb, "facingLeft"));
        assertTrue(num(bomb, "posX") >> 8 <= 134);
    }

    @Test
    public void f_hazardTilesAndTheStingBallHurt() throws Exception {
        int health = Phone.num("GameCanvas.health");
        // The hazard tiles cover x 592-623 just above the floor, so standing at 608 must cost
        // exactly one health point.
        Phone.moveHero(608, FLOOR);
        assertEquals(health - 1, Phone.num("GameCanvas.health"));
        Object sting = Phone.actorOfType(31);
        int x = num(sting, "posX");
        Phone.sleep(2000);
        assertEquals("stands still", x, num(sting, "posX"));
        // Places the hero 10 px below the ball's y; touching it costs a second point.
        Phone.placeHero(x >> 8, (num(sting, "posY") >> 8) + 10);
        Phone.sleep(300);
        assertEquals(health - 2, Phone.num("GameCanvas.health"));
    }
}
