/*
 * Walks into the scene trigger of level 1's last room, first letting the scene play to its end and
 * then skipping it with the left soft key, as one game in name order. While the scene is on, it
 * checks the camera and follow target, the letterbox and the effect actor linked to the trigger.
 * After it ends, it checks the hero's end position and that the trigger is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scene of level 1's last room: played to its end, then skipped; in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest {

    /** From room 0 to room 3, then walk into the scene trigger (x 96-128). */
    static Object enterTrigger() throws Exception {
        Phone.takeExit(1);
        Phone.takeExit(2);
        Phone.takeExit(3);
        Object trigger = Phone.actorOfType(39);
        assertNotNull(trigger);
        // The right key is held until the scene starts, polled up to 100 × 20 ms, that is 2 s, and
        // then released.
        Phone.down(Phone.RIGHT);
        for (int i = 0; i < 100 && !Phone.flag("GameCanvas.cutsceneActive"); i++) {
            Phone.sleep(20);
        }
        Phone.up(Phone.RIGHT);
        return trigger;
    }

    @Test
    public void a_triggerStartsTheSceneThatPlaysToItsEnd() throws Exception {
        Phone.newGame();
        Object trigger = enterTrigger();
        assertTrue(Phone.flag("GameCanvas.cutsceneActive"));
        assertEquals(0, Phone.num("GameCanvas.activeScene"));
        // During the scene the camera tracks the trigger actor, both by its id and as the follow
        // target.
        int triggerId = ((Integer) Phone.of(trigger, "actorId")).intValue();
        assertEquals(triggerId, Phone.num("GameCanvas.sceneTrackActor"));
        assertSame(trigger, Phone.get("GameCanvas.followActor"));
        int effectShell = ((Integer) Phone.of(trigger, "linkedShell")).intValue();
        // linkedShell is an index into the actor array, which here holds a type 28 actor.
        Object effect = ((Object[]) Phone.get("GameCanvas.actors"))[effectShell];
        assertEquals(28, ((Integer) Phone.of(effect, "typeId")).intValue());
        Phone.sleep(1200);
        // Half way the hero walks from 112 to 160 and the camera follows the trigger's path
        int x = Phone.heroX();
        // Partway through the scene the hero has left 112 and is not yet past 160.
        assertTrue("hero at " + x, x > 112 && x <= 160);
        assertTrue(Phone.num("GameCanvas.cameraX") > 100);
        assertTrue("the letterbox grows", Phone.num("GameCanvas.letterboxHeight") > 20);
        // The game stays in the play state, 10, while the scene runs.
        assertTrue(Phone.waitState(10, 100));
        // Waits up to 200 × 20 ms, that is 4 s, for the scene to end.
        for (int i = 0; i < 200 && Phone.flag("GameCanvas.cutsceneActive"); i++) {
            Phone.sleep(20);
        }
        assertFalse(Phone.flag("GameCanvas.cutsceneActive"));
        assertEquals(160, Phone.heroX());
        assertEquals(288, Phone.heroY());
        assertFalse(((Boolean) Phone.of(effect, "active")).booleanValue());
        // A few more frames let the trigger actor be removed.
        Phone.sleep(200);
        assertNull("the trigger is gone", Phone.actorOfType(39));
        PlayTest.runTo(Phone.RIGHT, 200);
        assertTrue(Phone.heroX() >= 200);
    }

    @Test
    public void b_leftSoftKeySkipsTheScene() throws Exception {
        // Restarting the level brings the trigger back
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        assertTrue(Phone.waitState(10, 20000));
        Phone.sleep(300);
        enterTrigger();
        assertTrue(Phone.flag("GameCanvas.cutsceneActive"));
        Phone.sleep(300);
        // Skipping ends the scene at once and puts the hero straight at the scene's end point, x
        // 160.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("GameCanvas.cutsceneActive"));
        assertEquals(10, Phone.num("GameCanvas.state"));
        assertEquals(160, Phone.heroX());
    }
}
