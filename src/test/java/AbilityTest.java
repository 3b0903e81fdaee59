/*
 * End-to-end checks of the hero's abilities, driving the running game through Phone: key presses
 * and releases, real-time sleeps, hero placement, and actor fields read by name. The methods share
 * one game, so the alphabetical order is required. Only a_ starts a new game; b_ leaves the hero
 * holding the stone that c_ fires; d_ to f_ continue from where the hero ends up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's abilities in level 1's first room, in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AbilityTest {

    static int x(Object actor) throws Exception {
        // Positions are 8-bit fixed point, so the shift gives whole pixels.
        return ((Integer) Phone.of(actor, "posX")).intValue() >> 8;
    }

    static int heroInt(String name) throws Exception {
        return ((Integer) Phone.of(Phone.hero(), name)).intValue();
    }

    /** Stand the hero 30 px left of an actor on the floor, facing right, and absorb it. */
    static Object absorbOfType(int typeId) throws Exception {
        Object object = Phone.actorOfType(typeId);
        // Absorb scans 48 px ahead of the hero's box, so an object 30 px to his right is inside
        // that zone.
        Phone.placeHero(x(object) - 30, 288);
        // The pause lets the placed hero settle on the floor before the key press.
        Phone.sleep(100);
        Phone.press(Phone.OK);
        return object;
    }

    @Test
    public void a_holdingAJumpKeyFloats() throws Exception {
        Phone.newGame();
        // UP first jumps the hero from the floor; once he is falling, holding it caps his fall
        // speed at 1 px a frame.
        Phone.down(Phone.UP);
        Phone.sleep(2000);
        int y = Phone.heroY();
        Phone.sleep(800);
        int fall = Phone.heroY() - y;
        Phone.up(Phone.UP);
        assertTrue("about 10 frames at 1 px: " + fall, fall >= 5 && fall <= 15);
        Phone.sleep(1500);
        assertEquals(288, Phone.heroY());
    }

    @Test
    public void b_absorbTakesTheNearestAbsorbableAhead() throws Exception {
        Object stone = absorbOfType(16);
        assertEquals(1, heroInt("aiState"));
        assertSame(stone, Phone.of(Phone.hero(), "target"));
        assertEquals(0, ((Integer) Phone.of(stone, "status")).intValue());
        assertEquals(-1, ((Integer) Phone.of(stone, "drawLayer")).intValue());
        int id = ((Integer) Phone.of(stone, "actorId")).intValue();
        // Absorbing marks the object's record with bit 0x20, alongside status 0 and draw layer -1.
        assertTrue((((int[]) Phone.get("GameCanvas.actorFlags"))[id] & 0x20) != 0);
        Phone.down(Phone.SOFT_RIGHT);
        Phone.sleep(200);
        assertTrue(Phone.flag("GameCanvas.showInventory"));
        Phone.up(Phone.SOFT_RIGHT);
        Phone.sleep(200);
    }

    @Test
    public void c_longJumpOnADoubleTapOnly() throws Exception {
        // A single press in the air floats and keeps the stone
        Phone.press(Phone.UP);
        Phone.sleep(500);
        Phone.down(Phone.UP);
        Phone.sleep(1000);
        assertTrue("floating: " + Phone.heroY(), Phone.heroY() < 260);
        Phone.up(Phone.UP);
        assertEquals(1, heroInt("aiState"));
        Phone.sleep(2000);
        assertEquals(288, Phone.heroY());
        // Jump, then the same key again within 4 frames
        Phone.down(Phone.UP);
        Phone.sleep(100);
        Phone.up(Phone.UP);
        Phone.sleep(60);
        // Releasing and pressing again quickly counts as a double tap in the air. The stone is
        // fired downward and the hero's vertical speed is reset to -11, which carries him above a
        // single jump's peak.
        Phone.down(Phone.UP);
        int apex = 288;
        for (int i = 0; i < 60; i++) {
            Phone.sleep(20);
            apex = Math.min(apex, Phone.heroY());
        }
        Phone.up(Phone.UP);
        assertEquals(0, heroInt("aiState"));
        assertTrue("higher than one jump (233): " + apex, apex < 225);
        Phone.sleep(2500);
        // The stone was fired downward and is removed when it hits a solid tile.
        assertNull("the stone hit the floor", Phone.actorOfType(16));
    }

    @Test
    public void d_firedMonsterBreaksTheWoodBoxForTheRoom() throws Exception {
        Phone.moveHero(290, 288);
        absorbOfType(5);
        assertEquals(1, heroInt("aiState"));
        Object box = Phone.actorOfType(17);
        int boxId = ((Integer) Phone.of(box, "actorId")).intValue();
        Phone.moveHero(430, 288);
        Phone.press(Phone.NUM5);
        Phone.sleep(600);
        assertEquals(0, heroInt("aiState"));
        assertNull(Phone.actorOfType(17));
        assertNull(Phone.actorOfType(5));
        // A fired object that meets a breakable actor dooms it. The box then removes itself on its
        // own turn and sets bit 0x04, which keeps it out for the rest of the room.
        assertTrue((((int[]) Phone.get("GameCanvas.actorFlags"))[boxId] & 0x04) != 0);
    }

    @Test
    public void e_keyDoorStopsTheHeroUntilHeHasItsKey() throws Exception {
        Phone.moveHero(640, 288);
        Phone.down(Phone.RIGHT);
        Phone.sleep(1200);
        // The hero's x is his centre, so 662 means his right edge touches the door at 672.
        assertEquals("stopped at the door (x 672)", 662, Phone.heroX());
        assertTrue((heroInt("stateFlags") & 0x100) != 0);
        Phone.up(Phone.RIGHT);
        Phone.sleep(300);
        // Each hero update clears 0x100 at its start, and the flag is set again only while a move
        // is blocked.
        assertEquals(0, heroInt("stateFlags") & 0x100);
        // The key (bit 1) is at x 600
        Phone.placeHero(580, 288);
        // Picking up the key sets key bit 1. The door checks with a 1 px margin, so it still opens
        // while the hero stands pressed against it.
        PlayTest.runTo(Phone.RIGHT, 690);
        assertEquals(1, Phone.num("Actor.keys"));
        assertNull(Phone.actorOfType(29));
        assertNull(Phone.actorOfType(30));
        assertTrue(Phone.heroX() > 680);
    }

    @Test
    public void f_harmfulActorTakesOneHealthThenSpares() throws Exception {
        int health = Phone.num("GameCanvas.health");
        // The sharp stump at x 540
        Phone.moveHero(500, 288);
        Phone.down(Phone.RIGHT);
        Phone.sleep(700);
        Phone.up(Phone.RIGHT);
        assertEquals(health - 1, Phone.num("GameCanvas.health"));
        assertTrue(heroInt("invulnerable") > 0);
        Phone.placeHero(540, 288);
        // The hit left him invulnerable for 20 frames, so standing on the stump costs no more
        // health.
        Phone.sleep(400);
        assertEquals("no damage while he blinks", health - 1, Phone.num("GameCanvas.health"));
    }
}
