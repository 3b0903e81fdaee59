import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Starts the real RA in MicroEmulator's headless device in this JVM, presses its keys and reads
 * the game's statics through the MIDlet's class loader (the game runs only inside it).
 */
final class Phone {

    // Key codes of the emulated phone
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The arrows and soft keys use the device's negative codes. Digits, * and # use their
     * character codes, for example '1' = 49.
     */
    static final int NUM1 = 49, NUM3 = 51, NUM5 = 53, NUM7 = 55, NUM9 = 57, STAR = 42, HASH = 35;

    static ClassLoader loader;

    static void start() throws Exception {
        // The game starts only once per JVM. Later calls reuse it, so test classes go on from
        // whatever state the last one left.
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // This is a 240 × 320 screen, the width CameraTest subtracts.
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "RA" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The title appears in state 26 before loading has finished.
        waitState(26, 20000);
        // Loading goes on in the frame that showed the title; the font image is its last step
        for (int i = 0; i < 250 && !loaded(); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean loaded() throws Exception {
        Object[] types = (Object[]) get("GameCanvas.spriteTypes");
        return types != null && types[34] != null && of(types[34], "image") != null;
    }

    static Class<?> type(String name) throws Exception {
        // Classes have to come from the MIDlet's loader. The test's own loader would make separate
        // copies with their own statics.
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of GameCanvas or Actor, e.g. get("GameCanvas.state"). */
    static Object get(String path) throws Exception {
        int dot = path.indexOf('.');
        // The path is split at the first dot. Statics are read with a null target.
        return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
    }

    static int num(String path) throws Exception {
        // Reading through Number lets byte, short and int fields all work.
        return ((Number) get(path)).intValue();
    }

    static boolean flag(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.indexOf('.');
        // The value's box has to match the field's type or widen to it. For example, an Integer
        // fits an int field but not a short field.
        field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
    }

    static Object hero() throws Exception {
        return get("Actor.hero");
    }

    /** A field of an actor object, e.g. of(hero(), "posX"). */
    static Object of(Object actor, String name) throws Exception {
        // getDeclaredField looks only at the actor's own class, so a field declared in a
        // superclass is not found.
        return field(actor.getClass(), name).get(actor);
    }

    static int heroX() throws Exception {
        return ((Integer) of(hero(), "posX")).intValue() >> 8;
    }

    static int heroY() throws Exception {
        return ((Integer) of(hero(), "posY")).intValue() >> 8;
    }

    /** Put the hero somewhere in the room, in pixels (tests use it to skip walking). */
    static void placeHero(int x, int y) throws Exception {
        Object hero = hero();
        // Pixels are shifted into fixed point, so x 690 becomes 176640.
        field(hero.getClass(), "posX").set(hero, Integer.valueOf(x << 8));
        field(hero.getClass(), "posY").set(hero, Integer.valueOf(y << 8));
    }

    /** Place the hero and give the camera time to follow, so the actors there spawn. */
    static void moveHero(int x, int y) throws Exception {
        placeHero(x, y);
        Thread.sleep(700);
    }

    static Object call(String typeName, String method) throws Exception {
        Method m = type(typeName).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** The first live actor of a type, or null. */
    static Object actorOfType(int typeId) throws Exception {
        Object[] actors = (Object[]) get("GameCanvas.actors");
        short[] next = (short[]) get("GameCanvas.actorNext");
        // Live actors form a list chained through actorNext from firstActive. A negative slot ends
        // the list.
        for (int s = num("GameCanvas.firstActive"); s >= 0; s = next[s]) {
            if (((Integer) of(actors[s], "typeId")).intValue() == typeId) {
                return actors[s];
            }
        }
        return null;
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Press and release. Keys reach the game through the emulator's event queue and a slow frame
     * could miss a short press, so each event waits until it has arrived (currentKeyCode) and a
     * frame has read it (pendingKeyCode cleared).
     */
    static void press(int key) throws Exception {
        down(key);
        waitFor("GameCanvas.currentKeyCode", key, 3000);
        // 160 ms keeps the key down long enough for a frame to read it.
        Thread.sleep(160);
        waitFor("GameCanvas.pendingKeyCode", 0, 3000);
        up(key);
        // After the release, this waits for currentKeyCode to return to the value it holds when no
        // key is down.
        waitFor("GameCanvas.currentKeyCode", 268435455, 3000);
        waitFor("GameCanvas.pendingKeyCode", 0, 3000);
    }

    static void hold(int key, long ms) throws Exception {
        down(key);
        Thread.sleep(ms);
        up(key);
    }

    static void sleep(long ms) throws Exception {
        Thread.sleep(ms);
    }

    static boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (num("GameCanvas.state") == state) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a state reached at the very end still counts.
        return num("GameCanvas.state") == state;
    }

    /** Wait until a static holds a value, e.g. waitFor("GameCanvas.lockLeft", 300, 3000). */
    static boolean waitFor(String path, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Compared as text, so an int matches a short or byte field
        while (!String.valueOf(get(path)).equals(String.valueOf(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return String.valueOf(get(path)).equals(String.valueOf(value));
    }

    /** From the title: to the main menu, then a new game of level 1 until play begins. */
    static void newGame() throws Exception {
        start();
        press(OK);
        // The results of these waits are ignored here. A miss shows up in the caller's next
        // assertion.
        waitState(7, 3000);
        press(OK);
        waitState(10, 20000);
        // The hero needs a frame to find the floor before he can jump
        Thread.sleep(300);
    }

    static void cheat() throws Exception {
        press(UP);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
    }

    /** Turn the main menu's pages right until the given one shows. */
    static void toPage(int page) throws Exception {
        // Seven presses make one full turn of the seven pages, so a page that doesn't exist ends
        // the loop without an error.
        for (int i = 0; i < 7 && canvasNum("mainMenuIndex") != page; i++) {
            press(RIGHT);
        }
    }

    /** Main menu page 1 (level select), then down to the level and OK. */
    static void selectLevel(int level) throws Exception {
        toPage(1);
        press(OK);
        waitState(8, 3000);
        // The cursor starts on the first level, index 0.
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(OK);
        waitState(10, 20000);
    }

    /** Walk into the room's exit from just before it (past level 1's key door) and wait for the next room. */
    static void takeExit(int roomIndex) throws Exception {
        // x 700 is just before the exit. y is kept so the hero stays on his floor.
        placeHero(700, heroY());
        down(RIGHT);
        // State 34 shows between rooms, and state 10 returns once the next room has loaded.
        waitState(34, 5000);
        up(RIGHT);
        waitState(10, 20000);
        Thread.sleep(300);
        if (num("GameCanvas.roomIndex") != roomIndex) {
            throw new AssertionError("in room " + num("GameCanvas.roomIndex") + ", not " + roomIndex);
        }
    }

    /** The game canvas itself, for its instance fields. */
    static Object canvas() {
        // This is the canvas only while it is the Displayable being shown.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static int canvasNum(String name) throws Exception {
        Object canvas = canvas();
        return ((Number) field(canvas.getClass(), name).get(canvas)).intValue();
    }
}
