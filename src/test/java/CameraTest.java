/*
 * Plays level 1's first rooms in one continuing game and checks the camera's behaviour, so the
 * tests must run in name order. a_ enables the main-menu cheat and starts play. It then checks the
 * hint banner, the look-ahead shift, key 7's look-around and key 9's free camera. Hiding the
 * canvas behind another screen must pause the game. Later rooms check the camera's height limit
 * and the auto scroll. Each check reads GameCanvas statics through Phone after keys are pressed or
 * held and frames have had time to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Hint banner, look-ahead, look-around, free camera, pause on hide and camera controls; in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

    @Test
    public void a_hintRunsItsBannerWhileTouched() throws Exception {
        // The main-menu cheat first, for the free camera below
        Phone.start();
        Phone.press(Phone.OK);
        // The cheat has to be entered on the main menu, before play starts, for key 9 to work in
        // d_.
        Phone.cheat();
        Phone.toPage(0);
        Phone.press(Phone.OK);
        // State 10 is play. The load can take seconds, hence the 20 s limit.
        assertTrue(Phone.waitState(10, 20000));
        Phone.sleep(300);
        assertFalse(Phone.flag("GameCanvas.showTitle"));
        PlayTest.runTo(Phone.RIGHT, 90);
        // The banner shows only while the hero is in the span between x 90 and x 170.
        assertTrue(Phone.flag("GameCanvas.showTitle"));
        String text = (String) Phone.get("GameCanvas.titleText");
        // The banner's text is entry 33 of the game's string table.
        assertEquals(((String[]) Phone.get("GameCanvas.strings"))[33], text);
        assertTrue(Phone.num("GameCanvas.titleTextWidth") > 100);
        assertTrue(Phone.num("GameCanvas.titleX") < 230);
        PlayTest.runTo(Phone.RIGHT, 170);
        assertFalse(Phone.flag("GameCanvas.showTitle"));
    }

    @Test
    public void b_cameraLooksAheadTheWayTheHeroFaces() throws Exception {
        // After running right the view leads the hero by 48 pixels.
        assertEquals(48, Phone.num("GameCanvas.cameraShiftX"));
        Phone.hold(Phone.LEFT, 200);
        // The shift moves 4 pixels a frame, so going from 48 to -48 takes 24 frames. The 2500 ms
        // sleep leaves room for them.
        assertEquals(-4, Phone.num("GameCanvas.cameraShiftStep"));
        Phone.sleep(2500);
        assertEquals(-48, Phone.num("GameCanvas.cameraShiftX"));
        Phone.hold(Phone.RIGHT, 200);
        Phone.sleep(2500);
        assertEquals(48, Phone.num("GameCanvas.cameraShiftX"));
    }

    @Test
    public void c_key7LooksAroundWhileTheHeroStays() throws Exception {
        int x = Phone.heroX();
        int cameraX = Phone.num("GameCanvas.cameraX");
        Phone.press(Phone.NUM7);
        // State 36 is the look-around mode. The hero's position is not changed while it lasts.
        assertEquals(36, Phone.num("GameCanvas.state"));
        // The view itself pans, up to the room's right edge, with the hero left behind
        Phone.hold(Phone.RIGHT, 3500);
        assertTrue(Phone.flag("GameCanvas.atRightEdge"));
        // The camera can go no further than the first layer's width minus the 240-pixel screen
        // width.
        int edgeX = ((int[]) Phone.get("GameCanvas.layerPixelWidth"))[0] - 240;
        assertEquals(edgeX, Phone.num("GameCanvas.cameraX"));
        assertTrue("panned past the hero: " + edgeX, edgeX > x + 120);
        int cameraY = Phone.num("GameCanvas.cameraY");
        Phone.hold(Phone.UP, 400);
        assertTrue(Phone.num("GameCanvas.cameraY") < cameraY);
        // The hero did not move, although the arrow keys were held for almost four seconds.
        assertEquals(x, Phone.heroX());
        Phone.press(Phone.NUM7);
        Phone.sleep(1500);
        assertEquals(10, Phone.num("GameCanvas.state"));
        // After leaving look-around, the camera returns within 4 pixels of where it was.
        assertTrue("back with the hero", Math.abs(Phone.num("GameCanvas.cameraX") - cameraX) < 4);
    }

    @Test
    public void d_key9IsTheFreeCameraAfterTheCheat() throws Exception {
        Phone.press(Phone.NUM9);
        // Free camera is state -1. Gravity does not pull the hero down while it lasts.
        assertEquals(-1, Phone.num("GameCanvas.state"));
        int y = Phone.heroY();
        Phone.hold(Phone.UP, 400);
        assertTrue("no gravity, he goes up", Phone.heroY() < y - 10);
        Phone.press(Phone.NUM9);
        assertEquals(10, Phone.num("GameCanvas.state"));
        Phone.sleep(1500);
    }

    @Test
    public void e_anotherScreenPausesBehindThePressHashScreen() throws Exception {
        // Showing any other Displayable hides the game canvas, in the same way an incoming call
        // would.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.sleep(400);
        // Hiding the canvas opens the pause menu, state 11.
        assertEquals(11, Phone.num("GameCanvas.state"));
        display.setCurrent(canvas);
        Phone.sleep(400);
        // When the canvas comes back, it sets its paused flag. OK then does nothing, and only #
        // clears the flag.
        assertTrue(((Boolean) Phone.field(canvas.getClass(), "paused").get(canvas)).booleanValue());
        Phone.press(Phone.OK);
        assertEquals(11, Phone.num("GameCanvas.state"));
        Phone.press(Phone.HASH);
        assertFalse(((Boolean) Phone.field(canvas.getClass(), "paused").get(canvas)).booleanValue());
        assertEquals(11, Phone.num("GameCanvas.state"));
        // Only after # does the right soft key leave the pause menu for play.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Phone.num("GameCanvas.state"));
    }

    @Test
    public void f_heightLimitKeepsTheViewAboveIt() throws Exception {
        Phone.takeExit(1);
        assertTrue(Phone.flag("Actor.lockCameraY"));
        // In room 1 the camera's vertical movement is bounded by a limit at y 464.
        assertEquals(464, Phone.num("GameCanvas.cameraYLimit"));
        PlayTest.runTo(Phone.RIGHT, 170);
        Phone.sleep(3500);
        assertEquals(448, Phone.heroY());
        // The view's bottom edge, cameraY plus 288, stays at or above the limit, here with the
        // hero standing at y 448.
        assertTrue(Phone.num("GameCanvas.cameraY") + 288 <= 464);
    }

    @Test
    public void g_autoScrollPushesAndCrushesTheHero() throws Exception {
        Phone.takeExit(2);
        assertFalse(Phone.flag("GameCanvas.autoScroll"));
        PlayTest.runTo(Phone.RIGHT, 110);
        assertTrue(Phone.flag("GameCanvas.autoScroll"));
        // Walking past x 110 in room 2 starts a scroll that is set to stop at x 740.
        assertEquals(740, Phone.num("GameCanvas.scrollStopX"));
        int cameraX = Phone.num("GameCanvas.cameraX");
        int x = Phone.heroX();
        Phone.sleep(2500);
        assertTrue(Phone.num("GameCanvas.cameraX") >= cameraX + 20);
        assertTrue("pushed by the view's edge", Phone.heroX() > x);
        // Standing still, he is crushed against the wall at x 224
        for (int i = 0; i < 300 && ((Integer) Phone.of(Phone.hero(), "action")).intValue() != 58; i++) {
            Phone.sleep(20);
        }
        assertEquals(58, ((Integer) Phone.of(Phone.hero(), "action")).intValue());
        assertFalse(Phone.flag("GameCanvas.autoScroll"));
        // Being crushed ends the scroll, and the game goes through state 34 as when leaving a
        // room.
        assertTrue(Phone.waitState(34, 3000));
    }
}
