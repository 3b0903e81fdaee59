/*
 * Runs the whole game on one canvas. A thread requests a repaint every 80 ms, and paint() acts as
 * the per-frame tick: it takes one queued key snapshot, works out held, newly pressed and
 * double-tapped keys, then dispatches on `state` to draw and update menus, loading steps, play,
 * pause and end screens. During play, updateActors steps a pool of 40 actor shells kept in doubly
 * linked active and free lists. It spawns and despawns level actors by testing their rectangles
 * against the camera viewport, advances cutscene scripts, moves the camera, and redraws newly
 * exposed tiles into a wrapping 256x304 background buffer that renderWorld copies to the screen.
 * Level data comes from packed resource files (entry count, end-offset table, entries) and is
 * loaded in small steps over several frames so the progress bar can advance. Nearly all state is
 * static and shared with Actor and SpriteType.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Rebuilt from the screen Graphics at the start of every paint, so it is only valid for the
     * current frame.
     */
    public static DirectGraphics directGraphics;
    /**
     * DirectGraphics over the tile scratch image; drawTileRegion uses it only for horizontally
     * mirrored tiles, and plain tileGraphics for the rest.
     */
    private static DirectGraphics tileDirectGraphics;
    private static Graphics tileGraphics;
    /** 16x16 scratch image a single tile is composed in before it goes to the background buffer */
    private static Image tileScratch;

    /** Key sequence that unlocks all levels and the free camera */
    private int[] cheatSequence = { 1, 2, 8, 8 };
    /**
     * Index into cheatSequence of the next expected key mask. Through keyToMask the masks 1, 2, 8,
     * 8 mean up, down, right, right; any other press resets it to 0.
     */
    private static int cheatProgress;

    /** True: text is drawn with a system font; false: with the bitmap font sprite */
    private static boolean useSystemFont;

    /**
     * Nine menu backdrop pieces loaded from /bj01.png to /bj09.png. loadStep drops them at the
     * start of level loading, and every path back to the main menu reloads the missing ones.
     */
    private static Image[] splashImages;
    private static Image loadingImage;

    /**
     * While true, updateActors clears all input each frame, the HUD is hidden, and state 10 draws
     * letterbox bars; the left soft key skips the scene through finishScene.
     */
    static boolean cutsceneActive;

    /** Collected items: packed as (actorId << 8 | roomId) */
    private static int[] eventLog = new int[100];
    /**
     * Number of used entries in eventLog; the spawn pass scans only this many, and a full
     * clearLevelState resets it to 0.
     */
    private static int eventCount;

    private static Image logoImage;
    private static Image logoImage2;

    /**
     * The two tile sheets of the current level, for tile layers 0 and 1; loadStep loads them once
     * and a full clear sets the array back to null.
     */
    private static Image[] tileSheets;
    /**
     * Read in pairs: tile set k uses entries 2k and 2k+1 for layers 0 and 1, so set 2 uses "/t32"
     * and "/t31".
     */
    private static String[] tileSheetPaths = new String[] { "/t12", "/t11", "/t22", "/t21", "/t32", "/t31", "/wl" };
    /**
     * Tile set per level index 0 to 9; for example level 5 uses set 1.
     */
    private static byte[] levelTileSets = new byte[] { 0, 0, 0, 0, 1, 1, 1, 2, 2, 1 };

    /**
     * Indexed by class image slot. Neighbouring equal paths (slots 9/10, 26/27 and 29/30) share
     * one loaded image in loadClassImage.
     */
    private static String[] imagePaths = new String[] { "/ra", "/bonus", "/bomb_stone", "/black_hole", "/bomb_monster", "/crawl_monster", "/fly_monster", "/environment", "/one_way_door", "/small_large_stone", "/small_large_stone", "/vine_ladder", "/switch", "/air_stream", "/sharp_stump", "/air_pump", "/suck_stone", "/wood_box", "/flower_pot", "/direction", "/elevator", "/magic_ring", "/fragile_brick", "/time_gate", "/whirl_wind", "/boss1", "/boss2", "/boss2", "/effect", "/key_door", "/key_door", "/sting_ball", "/hint" };
    /**
     * Parallel to imagePaths. Slot 28 is always loaded and survives every clearLevelState; the
     * other slots are loaded only for rooms whose level mask has their bit.
     */
    static Image[] classImages = new Image[33];

    /**
     * Slot 0 holds "/cf" and slot 2 the second font sheet; drawText swaps sprite type 34's image
     * between them depending on the colour argument.
     */
    private static Image[] fontImages = new Image[3];

    /**
     * Loaded from "/a" in state 1. Several indices have fixed roles in this class: 33 holds HUD
     * icons, digits and arrows, 34 the bitmap font and the result animations, 38 the soft key
     * labels and menu arrows.
     */
    static SpriteType[] spriteTypes;

    /**
     * Raw bytes of the current room's actor file; actorOffsets point into it and parseLevelData
     * reads flags, rectangles and cutscene scripts from it.
     */
    static byte[] actorData;
    /**
     * Start offset of each actor record inside actorData, indexed by level actor id.
     */
    static int[] actorOffsets;
    /** 4 shorts per actor: x1, y1, x2, y2 */
    static short[] actorRects;

    private static int spriteTypeCount;

    /**
     * One-byte record kept in the "RA" record store: the highest level index reached.
     */
    private static byte[] saveData = new byte[1];

    /**
     * Highest unlocked level index; level select offers maxLevel + 1 entries, and the cheat sets
     * it to 9.
     */
    private static int maxLevel = 0;

    /**
     * Fixed pool of 40 reusable actor objects; a shell index is a position in this array.
     */
    static Actor[] actors;
    /**
     * Next link of whichever list a shell is in, the active list or the free list; -1 ends a list.
     */
    static short[] actorNext;
    /**
     * Previous link, kept so deactivateActor can unlink a shell from the middle of the active list
     * in constant time; -1 marks a list head.
     */
    private static short[] actorPrev;
    /**
     * Head of the active list, -1 when no actor is active; activateActor pushes new shells at the
     * head.
     */
    static int firstActive;
    /**
     * Head of the free list, -1 when all 40 shells are in use, which makes activateActor return
     * null.
     */
    private static int firstFree;
    /**
     * Per-frame draw order links, rebuilt from scratch in every renderWorld call.
     */
    private static short[] drawNext;
    /**
     * Shared cursor for the actor walks: updateActors reads the next link into it before updating
     * the current shell, so an actor that deactivates itself during update does not break the
     * walk.
     */
    private static int cursorActor;
    /** Ids handed out to actors that have no level record */
    private static int[] shellIds;
    /**
     * Number of shells on the active list; activate and deactivate keep it equal to the list
     * length.
     */
    private static int activeCount;

    /**
     * Layers 0 and 1 are drawn into the background buffer (drawTileRegion loops to layerCount -
     * 1); layer 2 is only read as collision data.
     */
    private static int layerCount = 3;
    /**
     * Layer size in tiles, read from the room file per layer.
     */
    private static int[] layerWidth;
    private static int[] layerHeight;
    private static byte[][] layerTiles;
    /**
     * Layer size in pixels, tiles times 16; updateCamera clamps against layer 0's values.
     */
    private static int[] layerPixelWidth;
    private static int[] layerPixelHeight;

    /**
     * When false, renderWorld fills the play area with black instead of copying the background
     * buffer.
     */
    private static boolean backgroundEnabled = true;
    /**
     * Makes the next updateDirtyRegion redraw the whole visible tile region instead of only the
     * newly exposed strips.
     */
    private static boolean forceRegionRedraw;
    // Tile region currently held in the background buffer
    private static int regionLeft;
    private static int regionRight;
    private static int regionTop;
    private static int regionBottom;
    /**
     * 256x304 pixels hold 16x19 tiles: one tile more than the 240x288 view needs in each
     * direction, since a view that is not tile-aligned spans 16 columns and 19 rows.
     */
    private static int bgBufferW;
    private static int bgBufferH;
    /**
     * Wrapping buffer: tile (col, row) always lives at (col*16 mod 256, row*16 mod 304), so
     * scrolling only needs the new edge tiles redrawn.
     */
    private static Image bgBuffer;
    private static Graphics bgGraphics;
    /**
     * Tiles per row in each tile sheet, sheet width divided by 16; used to turn a tile number into
     * a sheet position.
     */
    private static int[] tileSheetColumns;

    // Cutscenes
    private static int sceneCount;
    /**
     * Length of each cutscene in frames; updateActors ends the scene when sceneFrame reaches it.
     */
    private static short[] sceneDurations;
    private static byte[] sceneActorCounts;
    /**
     * Level actor ids taking part in each scene; an actor's position in this list is its
     * scriptIndex.
     */
    private static short[][] sceneActorIds;
    /**
     * One script per scene actor, 8 bytes per step; finishScene reads bytes 3-4 and 5-6 of the
     * last step as the hero's final x and y.
     */
    static byte[][][] sceneScripts;
    /**
     * Index of the running scene, or -1; it is set outside the shown code, and updateActors starts
     * the scene on the next frame.
     */
    static int activeScene;
    /**
     * -1 means the scene has been chosen but not started; the start frame sets it to 1 and every
     * later frame adds one.
     */
    static int sceneFrame;
    /**
     * Scene clock that advances 3 per frame, kept at 3 times sceneFrame.
     */
    static int sceneTime;
    /**
     * Level actor id whose linked shell finishScene deactivates; -1 when unused.
     */
    static int sceneTrackActor;
    /**
     * Actor the camera follows during a cutscene; updateActors makes it the camera target with
     * priority -5.
     */
    static Actor followActor;
    private static boolean sceneStarted;

    // Camera
    private static int cameraTargetX;
    /**
     * Explicit camera target in world pixels, -1 when unset; updateCamera uses it only while the
     * matching priority is negative, then resets both for the next frame.
     */
    private static int cameraTargetY;
    /**
     * Camera target priorities: 0 means follow the hero, a negative value means cameraTarget wins.
     * Callers claim a target only if their value is lower than the current one, as updateActors
     * does with -5.
     */
    private static int cameraPriorityX;
    private static int cameraPriorityY;
    /**
     * One-shot camera limits: when the view centre passes cameraMaxY or cameraMaxX, updateCamera
     * clamps the camera and then resets the limit to Integer.MAX_VALUE, so each limit acts for a
     * single frame.
     */
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraMinX;
    private static int cameraMaxX;
    /**
     * World pixel of the view's left (cameraX) and top (cameraY) edge; the play area on screen
     * starts 32 pixels down, below the HUD bar.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Smoothed camera step in pixels per frame, kept between frames so movement eases in and out.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /** Viewport rectangle [left, top, right, bottom], used for spawn/despawn culling */
    private static short[] cameraViewport = new short[4];
    /**
     * Point the look-around and free-camera states move with the keys; updateCamera centres on it
     * in state 36 and rewrites it to the camera centre after every update.
     */
    private static int viewCenterX;
    private static int viewCenterY;
    /**
     * Camera and hero confinement range in world pixels; it is active only when both are not -1,
     * and resetLevel sets both to -1.
     */
    static int lockLeft;
    static int lockRight;
    /**
     * Camera x from the end of the previous update; restored when the view's right edge reaches
     * lockRight, so the camera stops instead of passing the lock.
     */
    private static int lockedCameraX;
    private static boolean freeCameraMode = false;
    /**
     * While true, the camera moves right 3 pixels per frame on its own, and the hero is kept
     * between 10 pixels past the left edge and the right edge.
     */
    static boolean autoScroll = false;
    /**
     * When nonzero, auto-scroll stops once the view's right edge reaches this x.
     */
    static int scrollStopX;
    /**
     * Left limit for the camera and the hero after auto-scroll ends, so the player cannot walk
     * back; 0 disables it.
     */
    static int scrollMinX;
    /**
     * Extra camera offsets: cameraOffsetX is added after edge clamping of x, and cameraOffsetY to
     * both the hero target and the clamped y.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Horizontal camera drift: while cameraShiftFrames is 0 or more, each update adds
     * cameraShiftStep to cameraShiftX, which is added to the hero-following target x.
     */
    static int cameraShiftStep;
    static int cameraShiftFrames;
    static int cameraShiftX;
    /**
     * Set by updateCamera when the camera sits against a level edge; look-around hides the arrow
     * for that side.
     */
    private static boolean atLeftEdge;
    private static boolean atRightEdge;
    private static boolean atTopEdge;
    private static boolean atBottomEdge;
    /**
     * Lower bound for the view's bottom edge while Actor.lockCameraY is set; past it the camera y
     * reverts to savedCameraY.
     */
    static int cameraYLimit;
    private static int savedCameraY;

    /**
     * Number of actor records in the current room, read first from actorData.
     */
    private static int actorCount;
    /**
     * Flag bits per level actor. 0x10 keeps it spawned regardless of the view; 0x4 and 0x400 block
     * spawning; 0x20 blocks despawning. The spawn pass sets 0x400 for items already collected in
     * this room.
     */
    static int[] actorFlags;
    /**
     * Current level, 0 to 9; it picks the tile set, the level file "/l" + level and the title
     * string 51 + levelIndex.
     */
    static int levelIndex;
    /**
     * Copied from nextLevelCode when a room loads; a full clear puts it back to 31.
     */
    static int levelCode = 31;
    static int nextLevelCode;
    /**
     * Room within the current level; it selects the entry in the level's tile file and is added
     * into roomId.
     */
    static int roomIndex;
    /** Level actor id -> shell index, or -1 */
    private static short[] actorShells;
    private static int frameCounter;
    private static boolean cheatsEnabled = false;
    /**
     * This level actor id spawns even when off-screen, unless flag 0x400 is set; finishScene
     * resets it to -1.
     */
    static int forceSpawnActor = -1;
    /**
     * Screen shake: each update flips shakeAmplitude's sign and adds it to cameraY, so the view
     * alternates 4 pixels up and down until shakeFrames runs out.
     */
    private static boolean shaking = false;
    private static int shakeFrames = 0;
    private static int shakeAmplitude = 4;
    /**
     * Height of the cutscene letterbox bars; it grows 2 pixels per frame up to 33 and shrinks back
     * to 0 after the scene.
     */
    private static int letterboxHeight;
    /**
     * Ends the run loop, after which the MIDlet is destroyed.
     */
    static boolean exiting;
    private static long frameStartTime;

    // Sound
    private static int loadedMusicId = -1;
    /**
     * Last sound effect id started; playSoundEffect skips a replay of the same id while it is
     * still playing.
     */
    private static int playingSoundId = 0;
    /**
     * Eight effect slots filled by loadSounds(0).
     */
    private static Sound[] sounds;
    /**
     * Only one track is held at a time; switching ids closes the old player before the new one is
     * loaded.
     */
    private static Player musicPlayer;
    private static Sound activeSound = null;
    /**
     * Set when the canvas is hidden while sound was on, so the '#' key that resumes also turns
     * sound back on.
     */
    private boolean resumeSound = false;
    /**
     * Help screen page: 0 shows the controls text, 1 the absorb/shoot text.
     */
    private static int helpPage;

    static int extraCounter;
    /**
     * Lives are drawn as a digit in the HUD; health shows as up to three icons, one per point
     * above 0.
     */
    public static int lives;
    public static int health;
    /**
     * Enables the orange banner under the HUD with titleText scrolling left.
     */
    static boolean showTitle;
    static String titleText = "";
    static boolean drawingHud;
    /**
     * The top HUD bar is redrawn only when this is set; changeState and clearLevelState set it,
     * and drawHud clears it.
     */
    static boolean needsRedraw;
    private static boolean showInventory;
    /**
     * Digits of Actor.bonusCount shown in the HUD, filled by updateHudDigits.
     */
    private static int scoreUnitsDigit;
    private static int scoreTensDigit;
    /**
     * Banner text x moves 2 pixels left per frame and jumps back to 230 once the text is more than
     * 10 pixels past the left edge.
     */
    static int titleTextWidth;
    static int titleX;
    /**
     * Step counter shared by loadStep (state 9) and room loading (state 38), and the value the
     * progress bar shows; changeState resets it to 0.
     */
    private static int loadingProgress = 0;
    /**
     * Current screen, dispatched in paint: -1 free camera, 0 logo, 1 load data, 6 developer info,
     * 7 main menu, 8 level select, 9 load level, 10 play, 11 pause, 22 help, 26 press any key, 31
     * first screen, 32 level complete, 34 fade, 36 look around, 37 game over, 38 load room, 39
     * confirm, 40 ending, 44 exit prompt, 111 last screen, 112 link.
     */
    static int state;
    /**
     * State that info, help and level select go back to on the right soft key.
     */
    private static int returnState;
    /**
     * Frames spent in the current state. changeState zeroes it except for states 10 and 11, and
     * states 7 and 8 start at 7; it drives blinking, the menu build-up and key-held acceleration.
     */
    static int stateCounter = 0;
    static Graphics screenGraphics;
    /**
     * Time play last entered state 10; changeState adds the elapsed time to totalPlaytimeMs
     * whenever state 10 is left.
     */
    private static long startTime = 0L;
    private static long totalPlaytimeMs = 0L;
    private static long playMinutes = 0L;
    private static long playSeconds = 0L;
    /**
     * Baseline y of the level title drawn in states 9 and 40.
     */
    private static int titleY = 32;
    /**
     * Set by hideNotify; while set, paint draws only the resume prompt, and only the '#' key
     * clears it.
     */
    private boolean paused = false;
    private boolean resumePending = false;
    private static Image moreGamesImage = null;
    /**
     * Main menu position, 0 to 6, moved with left and right; position 2 shows an image instead of
     * a text item.
     */
    private int mainMenuIndex = 0;
    /**
     * Look-around arrow frame, toggling between 74 and 75 for horizontal or 78 and 79 for vertical
     * arrows every third frame.
     */
    private static int arrowFrame;
    private static int arrowTimer;

    // Fade-out effect
    private static int fadeGridSize;
    private static int fadeStep;
    private static int fadeX;
    private static int fadeY;

    // Bitmap font
    private static SpriteType fontSprite;
    /**
     * Glyph page: each page adds fontCharCount to the glyph index; drawText starts each call at
     * page 0.
     */
    private static int fontPage;
    /**
     * Bitmap-font glyph order: characters that are not ASCII letters or digits map to their index
     * in this string.
     */
    private static String fontChars = "";
    private static int fontCharCount;
    static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // Set from the start: MicroEmulator throws on setFont(null), which MIDP treats as the default font
    private static Font currentFont = SMALL_FONT;
    /**
     * Glyph indices of one line being drawn, filled during measuring and read back while drawing,
     * so one line can hold at most 200 characters.
     */
    private static short[] glyphIndices = new short[200];
    /**
     * Marks characters whose glyph is 0. Glyph 0 is the digit '0', but unknown characters also
     * become glyph 0; only the marked ones are drawn, so unknown characters leave a gap.
     */
    private static boolean[] glyphForced = new boolean[200];

    /**
     * Frame and delay counters of the result animations on the level complete and game over
     * screens.
     */
    private static int animFrame;
    private static int animTimer;
    /**
     * String indices of the six main menu items.
     */
    private static int[] mainMenuItems = new int[] { 20, 21, 22, 23, 24, 25 };
    /**
     * String indices of the pause menu items: resume, sound, help and two entries that lead to the
     * confirm screen.
     */
    private static int[] pauseMenuItems = new int[] { 9, 10, 11, 12, 13 };
    /**
     * Cursor moved by handleMenuNav; changeState resets it to 0.
     */
    private static int menuCursor;
    public static boolean soundOn;
    /**
     * Pause item chosen last, read by the confirm screen (state 39) to pick its prompt and action.
     */
    private static int selectedPauseItem;

    // Keys
    private static int keysHeld;
    /**
     * Key mask bits that went down this frame, computed in paint from the previous and current
     * snapshots.
     */
    private static int keysPressed;
    /**
     * Key mask pressed twice within three frames; it holds only on the frame of the second press.
     */
    static int doubleTapKeys;
    /**
     * Mask of the previous press and the frames since it, used for double-tap detection.
     */
    private static int lastTapKeys;
    private static int tapTimer;
    /**
     * Live key mask that keyPressed and keyReleased keep up to date; paint reads it when the queue
     * is empty.
     */
    private static int keyState;
    /**
     * Ring of key mask snapshots queued on every press and release, so a press and release that
     * both fall between two paints are still seen on separate frames.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;

    /**
     * Rooms per level. Their sum of 39 gives room ids 0 to 38, which fit in the 64-bit per-class
     * level masks.
     */
    private static byte[] levelRoomCounts = new byte[] { 4, 3, 4, 2, 4, 4, 4, 4, 8, 2 };
    /**
     * Global room id: rooms of all earlier levels plus roomIndex. It selects the actor file entry,
     * the class image mask bit and the collected-item log room.
     */
    static int roomId;
    /**
     * End-offset table of the last file opened with openPackedEntry, 4 bytes per entry; entrySize
     * reads it.
     */
    private static byte[] resourceIndex;
    private static int resourceCount;
    public static String[] strings;
    private static byte[] spriteTypeFlags;
    /**
     * Open only while state 1 parses sprite types, and set back to null afterwards.
     */
    private static DataInputStream spriteStream;
    private static Random random = new Random();
    /** Set while a tile is drawn into the scratch image */
    private static boolean drawingTile = false;
    private static Font measureFont;
    /**
     * Raw key code pressed since the previous paint; paint moves pendingKeyCode here and clears
     * it, so each press triggers raw-code checks on one frame only. 268435455 is the value
     * keyReleased stores.
     */
    private static int lastKeyCode = 268435455;
    private static int heldKeyCode = 268435455;
    /**
     * Raw code of the latest press, waiting for the next paint.
     */
    private static int pendingKeyCode = 268435455;
    /**
     * Raw code of the key currently down; paint copies it to heldKeyCode, which play uses to show
     * the inventory while the right soft key is held.
     */
    private static int currentKeyCode = 268435455;
    /**
     * Image of the last screen, loaded once on first display.
     */
    private static Image lastScreenImage;

    /**
     * Text wrapped into wrappedLines when the developer info screen (state 6) opens.
     */
    private static String developerInfo = "开发商：\n示例游戏\n工作室\n运营商：\n示例游戏\n工作室\n客服电话：\n000-00000000\n客服邮箱：\nsupport@studio.example\n";
    private static String helpText = "--基本操作--\n跑动：方向左右，4、6\n垂直跳：方向上，2\n斜跳：1、3\n空中漂浮：按住1、2、3\n左软键：游戏菜单\n右软键：收集状态\n";
    private static String actionHelpText = "--吸收/发射--\n吸收：确认键，5\n发射：吸收后按确认，5\n远距跳：吸收后，有节奏的双击1、2、3可以在跳跃中将吸收的东西发射出\n";
    /**
     * Lines shown by the info and help screens, produced by wrapText.
     */
    private static String[] wrappedLines;
    private static int lineHeight = 19;
    /**
     * Vertical scroll position of the info and help text; it advances 2 pixels per frame when the
     * text does not fit.
     */
    private static int scrollOffset = 0;
    private static Vector wrapBuffer = null;
    private static Font wrapFont = null;

    static {
        (new String[1])[0] = "racoon";
        measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        measureFont.getHeight();
        measureFont.stringWidth("的");
    }

    /**
     * Rebuilds the free list in order 0 to 39 and empties the active list. Each shell gets the id
     * -i-64, and getActorShell recovers the shell from such an id: shell 5 gets -69, and 69 & 0x3f
     * is 5.
     */
    private static void resetActorShells() {
        activeCount = 0;
        for (int i = 0; i < 40; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].linkedShell = -1;
            if (actors[i].aniType != null && actors[i].aniType.image != null) {
                actors[i].aniType.image = null;
            }
            actors[i].reset();
            // Each deactivation subtracts 64, so the low 6 bits of the id's magnitude still give
            // the shell while ids left over from earlier uses no longer match.
            shellIds[i] = -i - 64;
            actors[i].target = null;
        }
        actorPrev[0] = -1;
        actorNext[39] = -1;
        firstActive = -1;
        firstFree = 0;
    }

    /** Take a free shell and bind it to the given actor id (negative id: actor without level record). */
    static Actor activateActor(int actorId, boolean force) {
        // Pops from the head of the free list; an empty list (-1) means all 40 shells are busy.
        short shell = (short) firstFree;
        if (shell < 0) {
            return null;
        }
        // A level actor (id 0 or more) is normally bound only if it has no shell yet; force skips
        // that check.
        boolean allowed = actorId < 0 || force || actorShells[actorId] < 0;
        if (allowed && actors[shell].activate(shell, actorId)) {
            if (actorId >= 0) {
                actorShells[actorId] = shell;
            } else {
                // Actors without a level record take the shell's current generated id, so later
                // lookups by that id resolve through getActorShell.
                actorId = actors[shell].actorId = shellIds[shell];
            }
            // Unlinks the shell from the free list head, then pushes it onto the active list head.
            if ((firstFree = actorNext[shell]) >= 0) {
                actorPrev[firstFree] = -1;
            }
            actorNext[shell] = (short) firstActive;
            if (firstActive >= 0) {
                actorPrev[firstActive] = shell;
            }
            firstActive = shell;
            activeCount++;
            if (actorId >= 0) {
                // Loads the record data only after the shell is linked and mapped, so code run by
                // load can already find this actor through getActorShell.
                actors[shell].load(actorId);
            }
            return actors[shell];
        }
        return null;
    }

    /** Return an active shell to the free list. */
    static Actor deactivateActor(int shell) {
        if (actors[shell].deactivate()) {
            int actorId = actors[shell].actorId;
            // Classes with flag 0x80 log their removal, so the spawn pass keeps them gone in this
            // room; actor 12 removed in room 5 logs 12 << 8 | 5 = 3077.
            if ((SpriteType.classFlags[actors[shell].typeId] & 0x80) != 0) {
                eventLog[eventCount] = actorId << 8;
                eventLog[eventCount] |= roomId;
                eventCount++;
            }
            if (actorId >= 0) {
                actorShells[actorId] = -1;
            } else {
                // Changes the id of this shell, so stale references to the old id fail in
                // getActorShell.
                shellIds[shell] -= 64;
            }
            if (actorPrev[shell] >= 0) {
                actorNext[actorPrev[shell]] = actorNext[shell];
            } else {
                firstActive = actorNext[shell];
            }
            if (actorNext[shell] >= 0) {
                actorPrev[actorNext[shell]] = actorPrev[shell];
            }
            actorPrev[shell] = -1;
            actorNext[shell] = (short) firstFree;
            if (firstFree >= 0) {
                actorPrev[firstFree] = (short) shell;
            }
            firstFree = shell;
            activeCount--;
            return actors[shell];
        }
        return null;
    }

    /**
     * Level actors map through actorShells. A negative id is decoded from its low 6 bits and
     * accepted only if it equals the shell's current id: -69 maps to shell 5, and after that shell
     * is freed once its id is -133, so -69 returns -1.
     */
    static int getActorShell(int actorId) {
        if (actorId >= 0) {
            return actorShells[actorId];
        }
        int shell = -actorId & 0x3f;
        if (actorId == shellIds[shell]) {
            return shell;
        }
        return -1;
    }

    /**
     * Looks up an actor by id; a level actor that is not active is force-spawned, while a
     * generated id that no longer matches gives null.
     */
    private static Actor getActor(int actorId) {
        int shell = getActorShell(actorId);
        if (shell < 0) {
            if (actorId >= 0) {
                return activateActor(actorId, true);
            }
            return null;
        }
        return actors[shell];
    }

    /** Redraw the tiles that scrolled into the background buffer. */
    private static void updateDirtyRegion(int x, int y) {
        boolean forced = forceRegionRedraw;
        forceRegionRedraw = false;
        int left = x / 16;
        int right = left + 15;
        int top = y / 16;
        int bottom = top + 18;
        // A forced redraw fills the whole region and records it, so the strip checks below find
        // nothing to do.
        if (forced) {
            drawTileRegion(left, top, right, bottom);
            regionLeft = left;
            regionTop = top;
            regionRight = right;
            regionBottom = bottom;
        }
        // Horizontal strip first; the vertical strip below then uses the new left and right, so
        // corner tiles may be drawn twice but none are missed.
        if (regionLeft != left || regionRight != right) {
            int from;
            int to;
            // Moving right draws from past the old right edge to the new one; moving left draws
            // from the new left to the old left edge. A jump wider than the region still covers
            // the whole new region.
            if (regionLeft < left) {
                from = regionRight + 1;
                to = right;
            } else {
                from = left;
                to = regionLeft - 1;
            }
            drawTileRegion(from, top, to, bottom);
            regionLeft = left;
            regionRight = right;
        }
        if (regionTop != top || regionBottom != bottom) {
            int from;
            int to;
            if (regionTop < top) {
                from = regionBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = regionTop - 1;
            }
            drawTileRegion(left, from, right, to);
            regionTop = top;
            regionBottom = bottom;
        }
    }

    /**
     * Copies a rectangle from the background buffer by clipping to the destination and drawing the
     * whole buffer offset by the source position; anchor 20 is TOP|LEFT.
     */
    private static void drawClippedImage(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(bgBuffer, dstX - srcX, dstY - srcY, 20);
    }

    /** Draw the tiles of a region into the wrapping background buffer. */
    private static void drawTileRegion(int x0, int y0, int x1, int y1) {
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= layerWidth[0]) {
            x1 = layerWidth[0] - 1;
        }
        if (y1 >= layerHeight[0]) {
            y1 = layerHeight[0] - 1;
        }
        // Buffer position of the first row, wrapped: row 20 starts at 320 mod 304 = 16.
        int bufY = (y0 << 4) % bgBufferH;
        for (int row = y0; row <= y1; row++) {
            int bufX = (x0 << 4) % bgBufferW;
            for (int col = x0; col <= x1; col++) {
                // Limits drawing to this cell, so stamping the scratch image cannot touch
                // neighbouring cells.
                bgGraphics.setClip(bufX, bufY, 16, 16);
                for (int layer = 0; layer < layerCount - 1; layer++) {
                    if (layer != 2) {
                        int index = layerWidth[layer] * row + col;
                        int tile = layerTiles[layer][index] & 0xff;
                        int transform = 0;
                        // Low 7 bits are the tile number, the high bit means mirrored
                        // horizontally; tile number 127 means no tile and is skipped.
                        int tileNo = tile & 0x7f;
                        int srcY = tileNo / tileSheetColumns[layer] << 4;
                        // Tile n sits at column n mod columns and row n / columns of the sheet, 16
                        // pixels each: with 10 columns, tile 23 is at (48, 32).
                        int srcX = tileNo % tileSheetColumns[layer] << 4;
                        if ((tile & 0x80) != 0) {
                            transform = 8192;
                            // Mirroring flips the whole sheet, so the tile's x is measured from
                            // the right: in a 160-pixel sheet, tile x 48 becomes 160 - 48 - 16 =
                            // 96. Transform 8192 is DirectGraphics.FLIP_HORIZONTAL.
                            srcX = tileSheets[layer].getWidth() - srcX - 16;
                        }
                        if ((tile & 0x7f) != 127) {
                            if (layer == 0) {
                                drawingTile = true;
                            }
                            if (transform == 0) {
                                // Draws the sheet shifted so the wanted tile lands at the scratch
                                // origin; the scratch image clips everything else.
                                tileGraphics.drawImage(tileSheets[layer], -srcX, -srcY, 20);
                            } else {
                                tileDirectGraphics.drawImage(tileSheets[layer], -srcX, -srcY, 20, transform);
                            }
                            bgGraphics.drawImage(tileScratch, bufX, bufY, 20);
                            drawingTile = false;
                        }
                    }
                }
                // Advances one cell and wraps at the buffer width; rows wrap the same way below.
                bufX += 16;
                if (bufX >= bgBufferW) {
                    bufX -= bgBufferW;
                }
            }
            bufY += 16;
            if (bufY >= bgBufferH) {
                bufY -= bgBufferH;
            }
        }
    }

    /** Find the cutscene an actor takes part in, or -1. */
    static int findScene(int actorId) {
        for (int scene = 0; scene < sceneCount; scene++) {
            for (int i = 0; i < sceneActorCounts[scene]; i++) {
                if (sceneActorIds[scene][i] == actorId) {
                    return scene;
                }
            }
        }
        return -1;
    }

    /**
     * Ends the running cutscene: restores each scene actor's saved status and puts the hero at the
     * position of its script's last step, given in pixels and stored in 8.8 fixed point.
     */
    private static void finishScene() {
        needsRedraw = true;
        for (int i = 0; i < sceneActorCounts[activeScene]; i++) {
            short id = sceneActorIds[activeScene][i];
            Actor actor = getActor(id);
            actor.status = actor.savedStatus;
            actor.savedStatus = 0;
            if (actor == Actor.hero) {
                byte[] script = sceneScripts[activeScene][i];
                // Start of the last 8-byte step: a 24-byte script has 3 steps, so the last starts
                // at (3 - 1) << 3 = 16.
                int last = script.length / 8 - 1 << 3;
                Actor.hero.posX = combineBytes(script[last + 3], script[last + 4]) << 8;
                Actor.hero.posY = combineBytes(script[last + 5], script[last + 6]) << 8;
            }
        }
        activeScene = -1;
        sceneFrame = -1;
        // Frees the shell linked to the tracking actor's shell, if that actor is active.
        short shell = actorShells[sceneTrackActor];
        if (shell >= 0) {
            deactivateActor(actors[shell].linkedShell);
        }
        sceneTrackActor = -1;
        followActor = null;
        sceneStarted = false;
        cutsceneActive = false;
        forceSpawnActor = -1;
    }

    /** Move the camera toward the hero (or the cutscene focus). */
    static void updateCamera(boolean smooth) {
        int clamped = 0;
        if (Actor.lockCameraY) {
            savedCameraY = cameraY;
        }
        // Auto-scroll pushes the hero along: at or behind 10 pixels past the left edge they are
        // set to that point and edgeHits counts the push; past the right edge they are clamped.
        if (autoScroll) {
            if ((Actor.hero.posX >> 8) - 10 <= cameraX) {
                Actor.hero.posX = cameraX + 10 << 8;
                Actor.hero.edgeHits++;
                clamped = 1;
            } else if (Actor.hero.posX >> 8 >= cameraX + 240) {
                Actor.hero.posX = cameraX + 240 << 8;
            }
        }
        int targetX;
        int targetY;
        if (cutsceneActive) {
            targetX = cameraPriorityX < 0 ? cameraTargetX : followActor.posX >> 8;
            targetY = cameraPriorityY < 0 ? cameraTargetY : followActor.posY >> 8;
        } else {
            // Drift accumulates only when there is no fixed x offset and no auto-scroll, and for
            // one frame more than cameraShiftFrames.
            if (cameraOffsetX == 0 && cameraShiftFrames >= 0 && !autoScroll) {
                cameraShiftX += cameraShiftStep;
                cameraShiftFrames--;
            }
            targetX = cameraPriorityX < 0 ? cameraTargetX : (Actor.hero.posX >> 8) + cameraShiftX;
            targetY = cameraPriorityY < 0 ? cameraTargetY : (Actor.hero.posY >> 8) + cameraOffsetY;
        }
        // Look-around (state 36) pans the view center its keys move, not the hero's position.
        if (state == 36) {
            targetX = viewCenterX;
            targetY = viewCenterY;
        }
        targetX -= 120;
        if (targetX <= 0) {
            targetX = 0;
            atLeftEdge = true;
        } else {
            atLeftEdge = false;
        }
        int newX;
        // Past the right edge the camera is set to the last full view, layer width times 16 minus
        // 240; cameraOffsetX is dropped in that case.
        if ((newX = targetX + cameraOffsetX) >= layerPixelWidth[0] - 240) {
            newX = (layerWidth[0] << 4) - 240;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }
        if (state != 36) {
            targetY -= 176;
        } else {
            targetY -= 144;
        }
        if (targetY <= 0) {
            targetY = 0;
            atTopEdge = true;
        } else {
            atTopEdge = false;
        }
        int newY;
        // Same clamp for y: the last full view starts at the layer height in pixels minus 288.
        if ((newY = targetY + cameraOffsetY) >= layerPixelHeight[0] - 288) {
            newY = (layerHeight[0] << 4) - 288;
            atBottomEdge = true;
        } else {
            atBottomEdge = false;
        }
        if (smooth) {
            // Step = (distance + previous step) / 4. With distance 100 from rest the step is 25;
            // the next frame, distance 75 gives (75 + 25) / 4 = 25 again, so the camera eases in.
            cameraVelX = newX - cameraX + cameraVelX;
            cameraVelY = newY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;
            // Horizontal speed is capped at 30 pixels per frame in play and 200 during cutscenes;
            // vertical speed is not capped.
            if (!cutsceneActive) {
                if (cameraVelX < -30) {
                    cameraVelX = -30;
                }
                if (cameraVelX > 30) {
                    cameraVelX = 30;
                }
            } else {
                if (cameraVelX < -200) {
                    cameraVelX = -200;
                }
                if (cameraVelX > 200) {
                    cameraVelX = 200;
                }
            }
            // During auto-scroll x is driven only by the fixed 3-pixel advance below, never by the
            // hero.
            if (!autoScroll) {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            if (!autoScroll) {
                cameraX = newX;
            }
            cameraY = newY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        if (autoScroll) {
            // Scrolling stops at the level's right end or at scrollStopX; scrollMinX then pins the
            // camera so it cannot go back.
            if (cameraX + 240 < (layerWidth[0] << 4) - 1) {
                if (scrollStopX != 0) {
                    if (cameraX + 240 < scrollStopX) {
                        cameraX += 3;
                    } else {
                        autoScroll = false;
                        scrollMinX = cameraX;
                    }
                } else {
                    cameraX += 3;
                }
            } else {
                autoScroll = false;
                scrollMinX = cameraX;
            }
        }
        // View-centre limits: the centre may not go above 0 or left of 0, nor past cameraMaxY or
        // cameraMaxX. The max limits reset to Integer.MAX_VALUE after clamping, so they apply for
        // one frame.
        if (cameraY + 144 < 0) {
            cameraY = -144;
            cameraMinY = 0;
        }
        if (cameraY + 144 > cameraMaxY) {
            cameraY = cameraMaxY - 144;
            cameraMaxY = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < 0) {
            cameraX = -120;
            cameraMinX = 0;
        }
        if (cameraX + 120 > cameraMaxX) {
            cameraX = cameraMaxX - 120;
            cameraMaxX = Integer.MAX_VALUE;
        }
        if (shaking) {
            // Runs for shakeFrames + 1 frames; flipping the sign makes the offset alternate.
            shaking = --shakeFrames >= 0;
            shakeAmplitude = -shakeAmplitude;
            cameraY += shakeAmplitude;
        }
        // With a lock both camera and hero stay inside the range; reaching the right end restores
        // last frame's camera x instead of clamping.
        if (lockLeft != -1 && lockRight != -1) {
            if (cameraX <= lockLeft) {
                cameraX = lockLeft;
            }
            if (cameraX + 240 >= lockRight) {
                cameraX = lockedCameraX;
            }
            if (Actor.hero.posX >> 8 <= lockLeft) {
                Actor.hero.posX = lockLeft << 8;
            }
            if (Actor.hero.posX >> 8 >= lockRight) {
                Actor.hero.posX = lockRight << 8;
            }
            if (!Actor.holdCamera) {
                cameraY -= 10;
            }
        }
        // Recorded after all x changes, for the lock check of the next frame.
        lockedCameraX = cameraX;
        cameraViewport[0] = (short) cameraX;
        cameraViewport[1] = (short) cameraY;
        cameraViewport[2] = (short) (cameraX + 240);
        cameraViewport[3] = (short) (cameraY + 288);
        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + 144;
        // Target claims last one frame; callers must claim again each frame before the update.
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
        // An auto-scroll that pinned the hero this frame while hero state flag 0x100 is set stops
        // and gives the hero action 58.
        if (autoScroll && Actor.hero.edgeHits > 0 && (Actor.hero.stateFlags & 0x100) != 0 && clamped != 0) {
            autoScroll = false;
            Actor.hero.setAction(58);
        }
        // Undoes this frame's vertical movement if the view's bottom went past cameraYLimit.
        if (Actor.lockCameraY && cameraViewport[3] > cameraYLimit) {
            cameraY = savedCameraY;
        }
        // After auto-scroll, neither camera nor hero may go left of the point where it stopped.
        if (scrollMinX != 0) {
            if (cameraX <= scrollMinX) {
                cameraX = scrollMinX;
            }
            if (Actor.hero.posX >> 8 <= scrollMinX) {
                Actor.hero.posX = scrollMinX << 8;
            }
        }
    }

    /** Reinitialize actors and camera state for a new level. */
    static void resetLevel() {
        Actor.lockCameraY = false;
        autoScroll = false;
        scrollStopX = 0;
        scrollMinX = 0;
        Actor.resetStatics();
        Actor.resetStatics2();
        forceRegionRedraw = true;
        resetActorShells();
        Actor.hero = null;
        frameCounter = 0;
        activeScene = -1;
        sceneFrame = -1;
        sceneTrackActor = -1;
        followActor = null;
        sceneStarted = false;
        for (int id = 0; id < actorCount; id++) {
            actorShells[id] = -1;
        }
        Actor.doorOpen = false;
        cameraMinY = 0;
        cameraMaxY = Integer.MAX_VALUE;
        cameraMinX = 0;
        cameraMaxX = Integer.MAX_VALUE;
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
        lockLeft = -1;
        lockRight = -1;
        shaking = false;
        System.gc();
    }

    /** Per-frame update: active actors, cutscene progress, spawning and despawning. */
    static void updateActors() {
        // Input is fully cleared during a running cutscene, queued snapshots too, so keys pressed
        // during it do not act afterwards.
        if (cutsceneActive && sceneStarted) {
            keysHeld = 0;
            keysPressed = 0;
            doubleTapKeys = 0;
            lastTapKeys = 0;
            tapTimer = 0;
            keyState = 0;
            for (int i = 0; i < 6; i++) {
                keyQueue[i] = 0;
            }
            keyQueueHead = 0;
            keyQueueTail = 0;
        }
        // The next shell is read before the update, since an update may deactivate its own shell.
        for (int shell = firstActive; shell >= 0; shell = cursorActor) {
            cursorActor = actorNext[shell];
            Actor actor = actors[shell];
            // Scene actors run their script; an actor with a script index that is not listed in
            // the active scene does nothing this frame.
            if (cutsceneActive && actor.scriptIndex >= 0 && sceneStarted) {
                for (int i = 0; i < sceneActorCounts[activeScene]; i++) {
                    if (sceneActorIds[activeScene][i] == actor.actorId) {
                        actor.updateScripted();
                    }
                }
            } else {
                actor.update();
            }
        }
        if (activeScene >= 0) {
            // Start frame: clears every script index, gives each scene actor its index, saves and
            // zeroes its status and runs its first step. Scene actors that are not active are
            // force-spawned by getActor.
            if (sceneFrame < 0) {
                for (int shell = firstActive; shell >= 0; shell = actorNext[shell]) {
                    actors[shell].scriptIndex = -1;
                }
                sceneFrame = 0;
                sceneTime = 0;
                for (int i = 0; i < sceneActorCounts[activeScene]; i++) {
                    short id = sceneActorIds[activeScene][i];
                    Actor actor = getActor(id);
                    actor.scriptIndex = i;
                    actor.scriptStep = 0;
                    actor.savedStatus = actor.status;
                    actor.status = 0;
                    actor.updateScripted();
                }
                sceneFrame = 1;
                sceneTime = 3;
                sceneStarted = true;
            } else {
                sceneTime += 3;
                // The scene ends on the frame sceneFrame reaches the duration: with 50, that is 49
                // frames after the start frame.
                if (++sceneFrame >= sceneDurations[activeScene]) {
                    finishScene();
                }
            }
        }
        Actor.touchedThisFrame = false;
        for (int id = 0; id < actorCount; id++) {
            int flags = actorFlags[id];
            short shell = actorShells[id];
            boolean spawn = true;
            if (shell < 0) {
                // An inactive record spawns when flagged 0x10 or overlapping the view, unless flag
                // 0x4 or 0x400 is set, or when it is the forced spawn and 0x400 is not set.
                if (((flags & 0x10) != 0 || rectsOverlap(cameraViewport, readActorRect(id, Actor.tempRect))) && (flags & 4) == 0 && (flags & 0x400) == 0
                        || forceSpawnActor == id && (flags & 0x400) == 0) {
                    // Actor 0 skips the collected-item check; others found in the log for this
                    // room get 0x400 and never spawn again here.
                    if (id != 0) {
                        // Items already collected in this room stay gone
                        for (int i = 0; i < eventCount; i++) {
                            if (eventLog[i] >> 8 == id && (eventLog[i] & 0xff) == roomId) {
                                actorFlags[id] |= 0x400;
                                spawn = false;
                                break;
                            }
                        }
                    }
                    if (spawn) {
                        // Spawning may fail when the pool is full; the check repeats next frame.
                        activateActor(id, false);
                    }
                }
            } else {
                Actor actor;
                // Despawns only off-view actors without the 0x10 and 0x20 flags, and resets the
                // shell's actor once it is freed.
                if ((flags & 0x10) == 0 && !rectsOverlap(cameraViewport, readActorRect(id, Actor.tempRect)) && (flags & 0x20) == 0 && (actor = deactivateActor(shell)) != null) {
                    actor.reset();
                }
            }
        }
        // Claims the camera for the scene focus with priority -5 unless a lower claim was already
        // made this frame.
        if (followActor != null && sceneStarted) {
            int focusX = followActor.posX >> 8;
            if (-5 < cameraPriorityX) {
                cameraPriorityX = -5;
                cameraTargetX = focusX;
            }
            int focusY = followActor.posY >> 8;
            if (-5 < cameraPriorityY) {
                cameraPriorityY = -5;
                cameraTargetY = focusY;
            }
        }
        updateCamera(true);
        updateDirtyRegion(cameraX, cameraY);
        frameCounter++;
    }

    /** Draw the background buffer and all visible actors sorted by draw layer. */
    private static void renderWorld(Graphics graphics) {
        int viewX = cameraX;
        int viewY = cameraY;
        if (!backgroundEnabled) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 32, 240, 288);
            graphics.fillRect(0, 32, 240, 288);
        } else {
            // Buffer positions of the view edges; when right or bottom is not greater than left or
            // top, the view wraps in that direction and is copied in two or four pieces.
            int left = viewX % bgBufferW;
            int top = viewY % bgBufferH;
            int right = (viewX + 240) % bgBufferW;
            int bottom = (viewY + 288) % bgBufferH;
            if (right > left) {
                if (bottom > top) {
                    drawClippedImage(graphics, left, top, 240, 288, 0, 32);
                } else {
                    drawClippedImage(graphics, left, top, 240, 288 - bottom, 0, 32);
                    drawClippedImage(graphics, left, 0, 240, bottom, 0, 320 - bottom);
                }
            } else if (bottom > top) {
                // Example: camera x 200 gives left 200 and right 440 mod 256 = 184, so 56 columns
                // come from x 200 to 255 and the remaining 184 from x 0.
                drawClippedImage(graphics, left, top, 240 - right, 288, 0, 32);
                drawClippedImage(graphics, 0, top, right, 288, 240 - right, 32);
            } else {
                drawClippedImage(graphics, left, top, 240 - right, 288 - bottom, 0, 32);
                drawClippedImage(graphics, left, 0, 240 - right, bottom, 0, 320 - bottom);
                drawClippedImage(graphics, 0, top, right, 288 - bottom, 240 - right, 32);
                drawClippedImage(graphics, 0, 0, right, bottom, 240 - right, 320 - bottom);
            }
        }

        // Insertion-sort active actors into a draw list; negative layers are skipped
        int head = -1;
        for (int shell = firstActive; shell >= 0; shell = actorNext[shell]) {
            int layer;
            if ((layer = actors[shell].drawLayer) >= 0) {
                int cur = head;
                int prev = -1;
                // Finds the first entry with a layer at least as high; the new actor goes before
                // it, so actors with equal layers are ordered by the active list walk.
                for (; cur >= 0 && actors[cur].drawLayer < layer; cur = drawNext[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = shell;
                } else {
                    drawNext[prev] = (short) shell;
                }
                drawNext[shell] = (short) cur;
            }
        }

        cursorActor = head;
        // Moves the camera 32 pixels up for actor drawing, so actors land below the HUD bar like
        // the background; it is restored right after.
        cameraY -= 32;
        while (cursorActor >= 0) {
            // Actors of types 36, 37, 39 and 3, and actors without an animation type, are not
            // drawn here.
            if (actors[cursorActor].typeId != 36 && actors[cursorActor].typeId != 37 && actors[cursorActor].typeId != 39 && actors[cursorActor].typeId != 3 && actors[cursorActor].aniType != null) {
                actors[cursorActor].renderSelf(graphics);
            }
            cursorActor = drawNext[cursorActor];
        }
        cameraY += 32;
    }

    /**
     * Get the collision tiles at a position and the two tiles above it.
     */
    public static byte[] getNeighbourTiles(int posX, int posY, int typeFilter) {
        byte[] tiles = new byte[] { -1, -1, -1, -1, -1, -1 };
        // A negative position maps to tile -1 explicitly; integer division would round -1 to -15
        // pixels to tile 0 and wrongly land inside the map.
        int col = posX < 0 ? -1 : (posX >> 8) / 16;
        int row = posY < 0 ? -1 : (posY >> 8) / 16;
        for (int i = 0; i <= 2; i++) {
            tiles[i] = -1;
            int index = tileIndexAt(col, row - i);
            if (index >= 0) {
                tiles[i] = layerTiles[2][index];
            } else {
                tiles[i] = 10;
            }
        }
        return tiles;
    }

    /**
     * Get the collision tile at a position.
     */
    public static int getTileId(int posX, int posY) {
        int col = (posX >> 8) / 16;
        int row = (posY >> 8) / 16;
        int index = tileIndexAt(col, row);
        if (index < 0) {
            return 10;
        }
        return layerTiles[2][index];
    }

    /**
     * Convert (x, y) tile coordinates to a flat map index, or -1 if out of bounds.
     */
    private static int tileIndexAt(int x, int y) {
        if (x < 0 || x >= layerWidth[2] || y < 0 || y >= layerHeight[2]) {
            return -1;
        }
        return y * layerWidth[2] + x;
    }

    /**
     * Copy an actor's initial bounding box into the scratch rect.
     */
    private static short[] readActorRect(int actorId, short[] rect) {
        rect[0] = actorRects[actorId << 2];
        rect[1] = actorRects[(actorId << 2) + 1];
        rect[2] = actorRects[(actorId << 2) + 2];
        rect[3] = actorRects[(actorId << 2) + 3];
        return rect;
    }

    public GameCanvas() {
        String vendor = RA.context.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            vendor.indexOf("examplevendor");
        }
        // Starts at state 31, so the first frame shows the loading text before the data load in
        // state 1.
        state = 31;
    }

    /**
     * Allocate the actor pool and background buffer, then start the game thread.
     */
    final void initialize() {
        actors = new Actor[40];
        actorNext = new short[40];
        actorPrev = new short[40];
        drawNext = new short[40];
        shellIds = new int[40];
        for (int i = 0; i < 40; i++) {
            actors[i] = new Actor();
        }
        bgBufferW = 256;
        bgBufferH = 304;
        if (bgBuffer == null) {
            bgBuffer = Image.createImage(bgBufferW, bgBufferH);
        }
        bgGraphics = bgBuffer.getGraphics();
        tileScratch = Image.createImage(16, 16);
        tileGraphics = tileScratch.getGraphics();
        tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);
        loadingProgress = 0;
        new Thread(this).start();
    }

    /**
     * Main game thread: one repaint every 80 ms.
     */
    public final void run() {
        while (!exiting) {
            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStartTime + 80L && System.currentTimeMillis() >= frameStartTime);
        }
        RA.context.destroyApp(true);
    }

    /**
     * Load sounds: ids up to 7 are effects (all loaded from startIdx), higher ids are a MIDI track.
     */
    private static void loadSounds(int startIdx) {
        try {
            DataInputStream dataStream = openPackedEntry("/sound", startIdx);
            if (sounds == null) {
                sounds = new Sound[8];
            }
            // Loop bound: up to slot 7 for effects; for music, end equals the start, so the
            // do-while body runs once.
            int end = startIdx > 7 ? startIdx : 7;
            do {
                byte[] data = new byte[entrySize(startIdx)];
                dataStream.readFully(data);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                if (startIdx > 7) {
                    musicPlayer = Manager.createPlayer(input, "audio/midi");
                    musicPlayer.realize();
                    loadedMusicId = startIdx;
                } else {
                    sounds[startIdx] = new Sound(data, 5);
                }
            } while (++startIdx < end);
            dataStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a sound: ids above 7 switch and start the music player; ids up to 7 stop the current
     * effect and play the new one.
     */
    private static void playSoundEffect(int soundId, int loops) {
        // state 0: the sound is still playing
        if (soundId <= 7 && soundId == playingSoundId && sounds[soundId].getState() == 0) {
            return;
        }
        if (soundId > 7) {
            // Switching tracks stops and closes the old player; a new track is loaded only when
            // the id differs from the loaded one.
            if (soundId != loadedMusicId && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (MediaException e) {
                }
                musicPlayer.close();
            }
            if (soundId != loadedMusicId) {
                loadSounds(soundId);
            }
        } else {
            stopSound(0, true);
        }
        // Returns without playing when the needed effect slot is empty, or when no music player
        // exists.
        if (soundId < 8 && (sounds == null || sounds[soundId] == null) || musicPlayer == null) {
            return;
        }
        try {
            if (soundId > 7) {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
                return;
            }
            activeSound = sounds[soundId];
            // Negative loop counts become 0 before reaching Sound.play.
            activeSound.play(loops < 0 ? 0 : loops);
            playingSoundId = soundId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play a sound if sound is on; id 12 is the menu music and plays with loop count 0.
     */
    static void playSound(int soundId) {
        // Every sound request goes through here, so turning sound off silences all later effects
        // and music requests.
        if (!soundOn) {
            return;
        }
        if (soundId == 12) {
            playSoundEffect(soundId, -1);
            return;
        }
        playSoundEffect(soundId, 1);
    }

    /**
     * Stop the music (id above 7) or the playing sound effect.
     */
    private static void stopSound(int soundId, boolean fadeOut) {
        if (soundId < 0) {
            return;
        }
        try {
            if (soundId > 7) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                }
                return;
            }
            if (activeSound == null) {
                return;
            }
            if (activeSound.getState() != 0) {
                return;
            }
            activeSound.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the canvas is hidden: pauses, silences sound but remembers to restore it, moves
     * active play to the pause menu, and drops the live key mask so keys held at that moment do
     * not stick.
     */
    protected final void hideNotify() {
        paused = true;
        resumePending = false;
        if (soundOn) {
            resumeSound = true;
            soundOn = false;
            stopSound(8, true);
            playingSoundId = 0;
        }
        if (state == 10) {
            changeState(11);
        }
        keyState = 0;
    }

    /**
     * Keeps the canvas paused if a resume was pending; otherwise the pause prompt stays until '#'
     * is pressed.
     */
    protected final void showNotify() {
        if (resumePending) {
            paused = true;
        }
    }

    /**
     * Change the game state.
     */
    static void changeState(int newState) {
        if (newState == 6) {
            wrappedLines = wrapText(developerInfo, '\n', 220);
        }
        if (newState == 22) {
            wrappedLines = wrapText(helpText, '\n', 220);
        }
        if (newState == 10) {
            startTime = System.currentTimeMillis();
        }
        // Play time counts only while in state 10; leaving it adds the elapsed time.
        if (state == 10) {
            totalPlaytimeMs = totalPlaytimeMs + System.currentTimeMillis() - startTime;
        }
        if (newState == 32) {
            // Result time as minutes and seconds, capped at 60:00: 125400 ms gives 125 s, shown as
            // 2:05.
            playSeconds = totalPlaytimeMs / 1000L;
            playMinutes = playSeconds / 60L;
            playSeconds %= 60L;
            if (playMinutes >= 60L) {
                playMinutes = 60L;
                playSeconds = 0L;
            }
        }
        state = newState;
        // States 10 and 11 keep the frame counter, so pausing and resuming does not restart timing
        // that depends on it.
        if (newState != 11 && newState != 10) {
            stateCounter = 0;
        }
        menuCursor = 0;
        loadingProgress = 0;
        switch (newState) {
            case 9:
                animFrame = 42;
                // Entering level loading saves progress when this level is higher than any reached
                // before, creating record 1 on first save and overwriting it afterwards.
                if (maxLevel < levelIndex) {
                    maxLevel = levelIndex;
                    try {
                        RecordStore store = RecordStore.openRecordStore("RA", true);
                        saveData[0] = (byte) maxLevel;
                        if (store.getNumRecords() == 0) {
                            store.addRecord(saveData, 0, 1);
                        } else {
                            store.setRecord(1, saveData, 0, 1);
                        }
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 32:
                playSound(8);
                animFrame = 90;
                break;
            case 37:
                animFrame = 80;
                break;
            default:
                break;
        }
        animTimer = 0;
        needsRedraw = true;
        helpPage = 0;
        // The menu and level select start with the counter past 6, so drawMenuBackground shows the
        // complete picture at once instead of building it up.
        if (newState == 7 || newState == 8) {
            stateCounter = 7;
        }
    }

    /**
     * Draw the in-game HUD: lives, health, score, inventory and the scrolling title.
     */
    private static void drawHud() {
        drawingHud = true;
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 32);
            spriteTypes[33].renderFrame(17, 1, 3, false, false);
            spriteTypes[33].renderFrame(10, 33, 7, false, false);
            spriteTypes[33].renderFrame(lives, 47, 6, false, false);
            if (health > 0) {
                spriteTypes[33].renderFrame(11, 88, 5, false, false);
            }
            if (health > 1) {
                spriteTypes[33].renderFrame(11, 110, 5, false, false);
            }
            if (health > 2) {
                spriteTypes[33].renderFrame(11, 132, 5, false, false);
            }
            // The bonus label moves left as the count gets a tens digit: a count of 7 shows one
            // digit, 27 shows "2" then "7".
            if (scoreTensDigit == 0) {
                spriteTypes[33].renderFrame(18, 169, 3, false, false);
                spriteTypes[33].renderFrame(10, 189, 7, false, false);
            } else if (scoreTensDigit == 1) {
                spriteTypes[33].renderFrame(18, 161, 3, false, false);
                spriteTypes[33].renderFrame(10, 181, 7, false, false);
                spriteTypes[33].renderFrame(scoreTensDigit, 196, 6, false, false);
            } else {
                spriteTypes[33].renderFrame(18, 157, 3, false, false);
                spriteTypes[33].renderFrame(10, 177, 7, false, false);
                spriteTypes[33].renderFrame(scoreTensDigit, 192, 6, false, false);
            }
            spriteTypes[33].renderFrame(scoreUnitsDigit, 204, 6, false, false);
            needsRedraw = false;
        }
        // Inventory panel: collected keys from the bits of Actor.keys, gate pieces from
        // Actor.gate, and the icon of the object the hero holds when aiState is 1.
        if (showInventory) {
            spriteTypes[33].renderFrame(16, 14, 283, false, false);
            if ((Actor.keys & 1) != 0) {
                spriteTypes[33].renderFrame(12, 20, 289, false, false);
            }
            if ((Actor.keys & 4) != 0) {
                spriteTypes[33].renderFrame(14, 20, 302, false, false);
            }
            if ((Actor.keys & 2) != 0) {
                spriteTypes[33].renderFrame(13, 33, 289, false, false);
            }
            if ((Actor.keys & 8) != 0) {
                spriteTypes[33].renderFrame(15, 33, 302, false, false);
            }
            spriteTypes[33].renderFrame(31, 71, 290, false, false);
            if ((Actor.gate & 1) != 0) {
                spriteTypes[33].renderFrame(28, 76, 293, false, false);
            }
            if ((Actor.gate & 2) != 0) {
                spriteTypes[33].renderFrame(29, 107, 291, false, false);
            }
            if ((Actor.gate & 8) != 0) {
                spriteTypes[33].renderFrame(30, 140, 294, false, false);
            }
            if (Actor.hero.aiState == 1) {
                spriteTypes[33].renderFrame(27, 190, 278, false, false);
                if (Actor.hero.target.typeId == 5) {
                    spriteTypes[33].renderFrame(19, 208, 292, false, false);
                } else if (Actor.hero.target.typeId == 6) {
                    spriteTypes[33].renderFrame(20, 208, 292, false, false);
                } else if (Actor.hero.target.typeId == 4) {
                    spriteTypes[33].renderFrame(21, 208, 292, false, false);
                } else if (Actor.hero.target.typeId == 16) {
                    spriteTypes[33].renderFrame(23, 208, 292, false, false);
                } else if (Actor.hero.target.typeId == 19) {
                    spriteTypes[33].renderFrame(24, 208, 292, false, false);
                }
            } else {
                spriteTypes[33].renderFrame(25, 190, 278, false, false);
            }
        }
        spriteTypes[33].renderFrame(32, 2, 312, false, false);
        if (showTitle) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0xEE7100);
            screenGraphics.fillRect(0, 33, 240, 20);
            if (titleX < -titleTextWidth - 10) {
                titleX = 230;
            }
            screenGraphics.setColor(0xFFC700);
            Font font = screenGraphics.getFont();
            screenGraphics.setFont(SMALL_FONT);
            // The banner text moves 2 pixels left each call; the caller's font is restored
            // afterwards.
            screenGraphics.drawString(titleText, titleX -= 2, 34, 0);
            screenGraphics.setFont(font);
        }
        drawingHud = false;
    }

    /**
     * Splits the bonus count into two digits: 27 gives tens 2 and units 7.
     */
    private static void updateHudDigits() {
        scoreTensDigit = Actor.bonusCount / 10;
        scoreUnitsDigit = Actor.bonusCount - scoreTensDigit * 10;
    }

    /**
     * Load the bitmap font images.
     */
    private static void loadFontImages() {
        try {
            if (fontImages[0] == null) {
                fontImages[0] = Image.createImage("/cf");
            }
            if (fontImages[2] == null) {
                fontImages[2] = Image.createImage("/Chinese_01.png");
            }
        } catch (Exception e) {
        }
        spriteTypes[34].image = fontImages[0];
    }

    /** Draw centered outlined text; the position and colors are fixed. */
    private static void drawOutlinedText(Graphics graphics, String text, int color, int outline, int x, int y, int anchor) {
        graphics.setColor(65535);
        graphics.drawString(text, 121, 160, 17);
        graphics.drawString(text, 120, 161, 17);
        graphics.drawString(text, 119, 160, 17);
        graphics.drawString(text, 120, 159, 17);
        graphics.setColor(0);
        graphics.drawString(text, 120, 160, 17);
    }

    /**
     * One game frame. Reads input, then runs the screen selected by state. The frame counter
     * advances only when the state did not change this frame.
     */
    protected final void paint(Graphics gr) {
        // While paused only the resume prompt is drawn, and no game logic runs.
        if (paused) {
            gr.setColor(0x000000);
            gr.fillRect(0, 0, 240, 320);
            drawOutlinedText(gr, "按#键返回", 65535, 0, 120, 160, 17);
            return;
        }
        try {
            screenGraphics = gr;
            directGraphics = DirectUtils.getDirectGraphics(gr);

            int currentKeys;
            // One queued snapshot per frame; the live mask is used only when nothing is queued.
            if (keyQueueTail == keyQueueHead) {
                currentKeys = keyState;
            } else {
                currentKeys = keyQueue[keyQueueHead];
                keyQueueHead = (keyQueueHead + 1) % 6;
            }
            // Newly pressed bits: held 0b0100 and now 0b0110 give pressed 0b0010.
            keysPressed = ~keysHeld & currentKeys;
            keysHeld = currentKeys;
            tapTimer++;
            if (keysPressed != 0) {
                // A second press of the same keys within three frames counts as a double tap.
                // lastTapKeys is then cleared, so a third press starts over.
                if (lastTapKeys != 0 && tapTimer < 4 && lastTapKeys == keysPressed) {
                    doubleTapKeys = keysPressed;
                    lastTapKeys = 0;
                } else {
                    tapTimer = 0;
                    doubleTapKeys = 0;
                    lastTapKeys = keysPressed;
                }
            } else if (doubleTapKeys != 0) {
                doubleTapKeys = 0;
            }

            int preState = state;
            // Raw-code checks see each press on one frame: the pending code moves to lastKeyCode
            // and is cleared.
            lastKeyCode = pendingKeyCode;
            pendingKeyCode = 0;
            heldKeyCode = currentKeyCode;

            // States 111 and 112 are handled before the main switch, which has no case for them.
            switch (state) {
                case 111:
                    drawLogoScreen(gr);
                    break;
                case 112:
                    openStoreLink();
                    break;
                default:
                    break;
            }

            switch (state) {
                // Free camera: the step grows by 2 pixels per frame held, up to 72 pixels, and
                // moves both the hero and the view centre; NUM9 returns to play.
                case -1: {
                    // free camera
                    if (stateCounter > 36) {
                        stateCounter = 36;
                    }
                    int step = stateCounter << 1;
                    if (isKeyPressed(8192)) {
                        changeState(10);
                    } else if (isKeyDown(4)) {
                        Actor.hero.posX -= step << 8;
                        viewCenterX -= step;
                    } else if (isKeyDown(8)) {
                        Actor.hero.posX += step << 8;
                        viewCenterX += step;
                    } else if (isKeyDown(1)) {
                        Actor.hero.posY -= step << 8;
                        viewCenterY -= step;
                    } else if (isKeyDown(2)) {
                        Actor.hero.posY += step << 8;
                        viewCenterY += step;
                    } else {
                        stateCounter = 0;
                    }
                    updateCamera(false);
                    updateDirtyRegion(cameraX, cameraY);
                    renderWorld(gr);
                    break;
                }
                // Draws the wait message, then continues into the logo screen below.
                case 42:
                    gr.setColor(0xffffff);
                    gr.fillRect(0, 0, 240, 320);
                    gr.setFont(currentFont);
                    currentFont = SMALL_FONT;
                    drawOutlinedText(gr, "请稍后...", 65535, 0, 120, 160, 17);
                    // falls through to the logo screen
                case 0:
                    gr.setColor(0xffffff);
                    gr.fillRect(0, 0, 240, 320);
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo1.png");
                    }
                    gr.drawImage(logoImage, 120, 160, 3);
                    // The second logo appears after 20 frames, and after 40 the game moves on to
                    // state 31.
                    if (stateCounter > 20) {
                        if (logoImage2 == null) {
                            logoImage2 = Image.createImage("/logo2.png");
                        }
                        gr.drawImage(logoImage2, 120, 160, 3);
                    }
                    if (stateCounter > 40) {
                        changeState(31);
                    }
                    break;
                // Loads all startup data in this one frame. Strings come from "/s" (count, then
                // UTF strings); sprite types come from "/a": a flag byte and a level mask per
                // type, then the sprite data of each type.
                case 1:
                    // load strings, sprite types, sounds and menu images
                    try {
                        DataInputStream stringStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
                        int count = stringStream.readUnsignedShort();
                        strings = new String[count];
                        for (int i = 0; i < count; i++) {
                            strings[i] = stringStream.readUTF();
                        }
                        stringStream.close();
                    } catch (Exception e) {
                    }
                    // Switching to the press-any-key state here takes effect for the next frame;
                    // the rest of this case still runs in this frame.
                    changeState(26);

                    spriteStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                    spriteTypeCount = spriteStream.readUnsignedShort();
                    spriteTypeFlags = new byte[spriteTypeCount];
                    SpriteType.levelMasks = new long[spriteTypeCount];
                    for (int i = 0; i < spriteTypeCount; i++) {
                        spriteTypeFlags[i] = spriteStream.readByte();
                        SpriteType.levelMasks[i] = spriteStream.readLong();
                    }
                    spriteTypes = new SpriteType[spriteTypeCount];
                    SpriteType.classFlags = new int[spriteTypeCount];
                    for (int i = 0; i < spriteTypeCount; i++) {
                        // A shared type copies the object of the type given by the low 7 bits, so
                        // that type must appear earlier in the file.
                        if ((spriteTypeFlags[i] & 0x80) != 0) {
                            // shares the sprite data of another type
                            spriteTypes[i] = spriteTypes[spriteTypeFlags[i] & 0x7f];
                            SpriteType.classFlags[i] = spriteStream.readInt();
                        } else {
                            spriteStream.readUnsignedShort();
                            SpriteType spriteType = new SpriteType();
                            spriteTypes[i] = spriteType;
                            spriteType.load(spriteStream);
                            SpriteType.classFlags[i] = spriteType.flags;
                        }
                    }
                    spriteStream.close();
                    spriteStream = null;

                    spriteTypes[38].image = Image.createImage("/sign");
                    spriteTypes[33].image = Image.createImage("/if");
                    loadSounds(0);
                    loadingImage = Image.createImage("/loading.png");
                    splashImages = new Image[9];
                    for (int i = 1; i < 10; i++) {
                        if (splashImages[i - 1] == null) {
                            splashImages[i - 1] = Image.createImage("/bj0" + i + ".png");
                        }
                    }
                    try {
                        // Reads the saved highest level if a record exists; without one maxLevel
                        // stays 0.
                        RecordStore store = RecordStore.openRecordStore("RA", true);
                        if (store.getNumRecords() != 0) {
                            store.getRecord(1, saveData, 0);
                            maxLevel = saveData[0];
                        }
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadFontImages();
                    break;
                // Developer info: the text area starts 29 pixels down and is 262 high, 12 lines at
                // 21 pixels; shorter text stands still.
                case 6: {
                    // developer info
                    if (splashImages[0] != null) {
                        gr.drawImage(splashImages[0], 0, 0, 20);
                    }
                    int linesY = lineHeight + 10;
                    int linesH = 320 - (lineHeight + 10) - linesY;
                    boolean doScroll = linesH / (lineHeight + 2) < wrappedLines.length;
                    gr.setClip(0, linesY, 240, linesH);
                    // Scrolls 2 pixels per frame; once scrolled past the text, it restarts below
                    // the area so it enters from the bottom.
                    if (doScroll && (scrollOffset += 2) / 20 > wrappedLines.length) {
                        scrollOffset = -linesH;
                    }
                    drawTextLines(gr, wrappedLines, 120, linesY - scrollOffset, 17, 15890233, 2236962);
                    gr.setClip(0, 0, 240, 320);
                    drawSoftKeys(2, -1);
                    switch (lastKeyCode) {
                        case -7:
                            changeState(returnState);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Main menu: tracks the cheat sequence, draws the current item, moves through the
                // 7 positions with left and right, and acts on the fire or left soft key.
                case 7: {
                    // main menu
                    playSound(12);
                    // Pressing the expected key advances the sequence and the fourth match enables
                    // cheats; any other press resets it.
                    if (isKeyPressed(cheatSequence[cheatProgress])) {
                        if (cheatProgress++ >= 3) {
                            cheatsEnabled = true;
                            maxLevel = 9;
                            cheatProgress = 0;
                        }
                    } else if (isKeyPressedNow()) {
                        cheatProgress = 0;
                    }
                    drawMenuBackground();
                    if (mainMenuIndex <= 1) {
                        drawMenuItem(gr, mainMenuItems, mainMenuIndex, 120, 268, 16777215);
                    } else if (mainMenuIndex == 2) {
                        if (moreGamesImage == null) {
                            try {
                                moreGamesImage = Image.createImage("/moregame.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        gr.drawImage(moreGamesImage, 120, 268, 17);
                        drawArrowButtons(25, 272);
                    } else if (mainMenuIndex >= 3) {
                        drawMenuItem(gr, mainMenuItems, mainMenuIndex - 1, 120, 268, 16777215);
                    }
                    drawSoftKeys(-1, 1);
                    handleMenuNav(mainMenuItems.length);
                    if (lastKeyCode != -3 && lastKeyCode != KEY_NUM4) {
                        if (lastKeyCode == -4 || lastKeyCode == KEY_NUM6) {
                            mainMenuIndex++;
                            if (mainMenuIndex > 6) {
                                mainMenuIndex = 0;
                            }
                        }
                    } else {
                        mainMenuIndex--;
                        if (mainMenuIndex < 0) {
                            mainMenuIndex = 6;
                        }
                    }
                    if (lastKeyCode == -5 || lastKeyCode == -6) {
                        switch (mainMenuIndex) {
                            case 0:
                                resetLives();
                                changeState(9);
                                playSound(11);
                                break;
                            case 1:
                                resetLives();
                                returnState = state;
                                changeState(8);
                                break;
                            case 2:
                                changeState(112);
                                break;
                            case 3:
                                if (!(soundOn = !soundOn)) {
                                    stopSound(8, true);
                                    playingSoundId = 0;
                                    break;
                                }
                                playSound(12);
                                break;
                            case 4:
                                returnState = state;
                                stopSound(8, true);
                                changeState(22);
                                break;
                            case 5:
                                returnState = state;
                                stopSound(8, true);
                                changeState(6);
                                break;
                            case 6:
                                stopSound(8, true);
                                changeState(44);
                                break;
                            default:
                                break;
                        }
                    }
                    screenGraphics.setClip(0, 0, 240, 320);
                    break;
                }
                // Level select: the cursor runs from 0 to maxLevel, fire or left soft starts that
                // level, and the right soft key returns to the menu.
                case 8: {
                    // level select
                    if (splashImages[0] != null) {
                        gr.drawImage(splashImages[0], 0, 0, 20);
                    }
                    drawMenuBackground();
                    drawText("关卡 " + (menuCursor + 1), 0, 120, 268, 1, 2, 80, true, 0, 0, true);
                    drawArrowButtons(25, 272);
                    handleMenuNav(maxLevel + 1);
                    switch (lastKeyCode) {
                        case -7:
                            changeState(7);
                            menuCursor = 1;
                            break;
                        case -6:
                        case -5:
                            levelIndex = menuCursor;
                            changeState(9);
                            playSound(11);
                            break;
                        default:
                            break;
                    }
                    drawSoftKeys(2, 1);
                    break;
                }
                // Level loading screen: the title is drawn in the outline colour at four one-pixel
                // offsets and then in black on top, and each frame runs one loadStep.
                case 9: {
                    // level title while loading
                    drawBackgroundTiles();
                    useSystemFont = true;
                    drawText(strings[51 + levelIndex], 0, 121, titleY, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[51 + levelIndex], 0, 119, titleY, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[51 + levelIndex], 0, 120, titleY + 1, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[51 + levelIndex], 0, 120, titleY - 1, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[51 + levelIndex], 0, 120, titleY, 1, 20, 240, true, 0, 0, false);
                    useSystemFont = false;
                    spriteTypes[33].renderFrame(34, 58, 256, false, false);
                    drawProgressBar(false);
                    loadStep(levelIndex);
                    break;
                }
                // Play: handles the pause, skip and inventory keys, then updates, draws the world
                // and the HUD, and animates the cutscene letterbox.
                case 10: {
                    // playing
                    if (isKeyPressed(8192) && cheatsEnabled) {
                        changeState(-1);
                    } else if (heldKeyCode == -7) {
                        // The inventory shows while the right soft key is held down, using the raw
                        // held code.
                        showInventory = true;
                    } else {
                        showInventory = false;
                    }
                    if (!cutsceneActive && lastKeyCode == -6) {
                        changeState(11);
                    }
                    // During a cutscene the left soft key ends the scene instead of pausing.
                    if (cutsceneActive && lastKeyCode == -6) {
                        finishScene();
                    }
                    updateActors();
                    renderWorld(gr);
                    updateHudDigits();
                    if (!cutsceneActive) {
                        drawHud();
                    }
                    gr.setClip(0, 0, 240, 320);
                    if (cutsceneActive) {
                        // letterbox bars during cutscenes
                        if ((letterboxHeight += 2) >= 33) {
                            letterboxHeight = 33;
                        }
                        gr.setColor(0x000000);
                        gr.fillRect(0, 0, 240, letterboxHeight);
                        gr.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
                        if (letterboxHeight >= 33) {
                            gr.setColor(0xffffff);
                            Font font = screenGraphics.getFont();
                            screenGraphics.setFont(SMALL_FONT);
                            gr.drawString(strings[8], 2, 287, 0);
                            screenGraphics.setFont(font);
                        }
                        break;
                    }
                    if ((letterboxHeight -= 2) < 0) {
                        letterboxHeight = 0;
                    }
                    break;
                }
                // Pause menu over the frozen world. Items 12 and 13 go to the confirm screen,
                // which reads selectedPauseItem.
                case 11: {
                    // pause menu
                    renderWorld(gr);
                    drawPauseMenu(70);
                    handleMenuNav(pauseMenuItems.length);
                    drawSoftKeys(2, 1);
                    int item = pauseMenuItems[menuCursor];
                    if (lastKeyCode == -6 || lastKeyCode == -5 || lastKeyCode == KEY_NUM5) {
                        switch (item) {
                            case 9:
                                changeState(10);
                                break;
                            case 10:
                                soundOn = !soundOn;
                                break;
                            case 11:
                                returnState = state;
                                changeState(22);
                                break;
                            case 12:
                                changeState(39);
                                break;
                            case 13:
                                changeState(39);
                                break;
                            case 20:
                                resetLives();
                                changeState(9);
                                playSound(11);
                                break;
                            case 21:
                                resetLives();
                                returnState = state;
                                changeState(8);
                                break;
                            case 22:
                                if (!(soundOn = !soundOn)) {
                                    stopSound(8, true);
                                    break;
                                }
                                playSound(12);
                                break;
                            case 23:
                                returnState = state;
                                changeState(22);
                                break;
                            case 24:
                                returnState = state;
                                changeState(6);
                                break;
                            case 25:
                                changeState(44);
                                break;
                            default:
                                break;
                        }
                        selectedPauseItem = item;
                    }
                    // state == 11 guards against acting again after an item already changed the
                    // state this frame.
                    if (lastKeyCode == -7 && state == 11) {
                        changeState(10);
                    }
                    break;
                }
                // Help text over the menu backdrop or the dimmed world; the left soft key switches
                // between the two help pages.
                case 22: {
                    // help text
                    if (splashImages[0] != null) {
                        gr.drawImage(splashImages[0], 0, 0, 20);
                    } else {
                        renderWorld(gr);
                        drawStripes(gr, 2, 8421504);
                        clearBorders();
                    }
                    // The text starts 49 pixels down, leaving room for the soft key line.
                    int linesY = lineHeight + 10 + 20;
                    int linesH = 320 - (lineHeight + 10) - linesY;
                    boolean doScroll = linesH / (lineHeight + 2) < wrappedLines.length;
                    gr.setClip(0, linesY, 240, linesH);
                    if (doScroll && (scrollOffset += 2) / 20 > wrappedLines.length) {
                        scrollOffset = -linesH;
                    }
                    drawTextLines(gr, wrappedLines, 120, linesY - scrollOffset, 17, 15890233, 2236962);
                    gr.setClip(0, 0, 240, 320);
                    drawSoftKeys(2, 0);
                    switch (lastKeyCode) {
                        case -7:
                            changeState(returnState);
                            break;
                        case -6:
                            if (helpPage == 1) {
                                wrappedLines = wrapText(helpText, '\n', 220);
                                helpPage = 0;
                                break;
                            }
                            wrappedLines = wrapText(actionHelpText, '\n', 220);
                            helpPage = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 26:
                    // "press any key"
                    drawMenuBackground();
                    // Blinks: the prompt is hidden on every fifth frame.
                    if (stateCounter % 5 != 0) {
                        drawText(strings[3], 0, 120, 268, 1, 1, 80, false, 0, 0, false);
                    }
                    playSound(12);
                    if (isKeyPressedNow()) {
                        returnState = state;
                        changeState(7);
                    }
                    break;
                // Draws the loading message and moves to state 1; the heavy loading runs on the
                // next frame, after this message is on screen.
                case 31:
                    gr.setColor(0);
                    gr.fillRect(0, 0, 240, 320);
                    gr.setColor(255, 255, 255);
                    gr.drawString("加载中，请稍候...", 120, 160, 17);
                    changeState(1);
                    break;
                // Level complete: dimmed world, an animation cycling frames 90 to 95 every other
                // frame, bonus count out of 40 and the play time.
                case 32: {
                    // level complete
                    renderWorld(screenGraphics);
                    drawStripes(screenGraphics, 2, 8421504);
                    clearBorders();
                    spriteTypes[34].renderFrame(animFrame, 75, 95, false, false);
                    if (animTimer <= 0) {
                        animTimer++;
                    } else {
                        if (animFrame >= 95) {
                            animFrame = 90;
                        } else {
                            animFrame++;
                        }
                        animTimer = 0;
                    }
                    drawText(strings[31], 0, 22, 131, 4, 2, 80, true, 0, 0, true);
                    String collected = "" + Actor.bonusCount;
                    drawText(collected + "/" + "40", 0, 218, 131, 8, 2, 80, true, 0, 0, true);
                    drawText(strings[32], 0, 22, 199, 4, 2, 80, true, 0, 0, true);
                    String separator;
                    // Pads the seconds: 2 minutes 5 seconds shows as 2:05.
                    if (playSeconds < 10L) {
                        separator = ":0";
                    } else {
                        separator = ":";
                    }
                    drawText("" + playMinutes + separator + playSeconds, 0, 218, 199, 8, 2, 80, true, 0, 0, true);
                    drawSoftKeys(-1, 0);
                    // Mask 1180160 includes the fire and left soft key masks. After level index 9
                    // the ending follows; otherwise the next level loads.
                    if (isKeyPressed(1180160)) {
                        if (levelIndex >= 10) {
                            clearLevelState(true);
                            changeState(40);
                            break;
                        }
                        changeState(9);
                    }
                    break;
                }
                // Fade-out runs until 32 steps are done, then the next room loads.
                case 34:
                    if (fadeStep >= 32) {
                        changeState(38);
                    }
                    drawFadeOut();
                    break;
                // Look around: the view centre moves up to 18 pixels per frame in one direction at
                // a time, NUM7 returns to play, and arrows show every direction that is not at a
                // level edge.
                case 36: {
                    // look around
                    if (stateCounter > 18) {
                        stateCounter = 18;
                    }
                    int step = stateCounter;
                    // Leaving forces a full background redraw, since the camera may now be far
                    // from the buffered region.
                    if (isKeyPressed(2048)) {
                        freeCameraMode = false;
                        forceRegionRedraw = true;
                        changeState(10);
                    } else if (isKeyPressed(4)) {
                        arrowFrame = 74;
                        arrowTimer = 0;
                    } else if (isKeyPressed(8)) {
                        arrowFrame = 74;
                        arrowTimer = 0;
                    } else if (isKeyPressed(1)) {
                        arrowFrame = 78;
                        arrowTimer = 0;
                    } else if (isKeyPressed(2)) {
                        arrowFrame = 78;
                        arrowTimer = 0;
                    }
                    if (isKeyDown(4)) {
                        viewCenterX -= step;
                    } else if (isKeyDown(8)) {
                        viewCenterX += step;
                    } else if (isKeyDown(1)) {
                        viewCenterY -= step;
                    } else if (isKeyDown(2)) {
                        viewCenterY += step;
                    } else {
                        stateCounter = 0;
                    }
                    // Jumps the camera straight to the view centre, then runs a normal actor frame
                    // so the world keeps moving.
                    updateCamera(false);
                    updateDirtyRegion(cameraX, cameraY);
                    updateActors();
                    renderWorld(gr);
                    updateHudDigits();
                    needsRedraw = true;
                    drawHud();
                    if (!atLeftEdge) {
                        if (isKeyDown(4)) {
                            spriteTypes[33].renderFrame(arrowFrame, 5, 160, false, false);
                            // Arrows flip between their two frames every third frame; all four
                            // directions share one timer.
                            if (arrowTimer < 2) {
                                arrowTimer++;
                            } else {
                                if (arrowFrame == 74) {
                                    arrowFrame = 75;
                                } else {
                                    arrowFrame = 74;
                                }
                                arrowTimer = 0;
                            }
                        } else {
                            spriteTypes[33].renderFrame(74, 5, 160, false, false);
                        }
                    }
                    if (!atRightEdge) {
                        if (isKeyDown(8)) {
                            spriteTypes[33].renderFrame(arrowFrame, 235, 160, true, false);
                            if (arrowTimer < 2) {
                                arrowTimer++;
                            } else {
                                if (arrowFrame == 74) {
                                    arrowFrame = 75;
                                } else {
                                    arrowFrame = 74;
                                }
                                arrowTimer = 0;
                            }
                        } else {
                            spriteTypes[33].renderFrame(74, 235, 160, true, false);
                        }
                    }
                    if (!atTopEdge) {
                        if (isKeyDown(1)) {
                            spriteTypes[33].renderFrame(arrowFrame, 120, 5, false, false);
                            if (arrowTimer < 2) {
                                arrowTimer++;
                            } else {
                                if (arrowFrame == 78) {
                                    arrowFrame = 79;
                                } else {
                                    arrowFrame = 78;
                                }
                                arrowTimer = 0;
                            }
                        } else {
                            spriteTypes[33].renderFrame(78, 120, 5, false, false);
                        }
                    }
                    if (!atBottomEdge) {
                        if (isKeyDown(2)) {
                            spriteTypes[33].renderFrame(arrowFrame, 120, 315, false, true);
                            if (arrowTimer < 2) {
                                arrowTimer++;
                                break;
                            }
                            if (arrowFrame == 78) {
                                arrowFrame = 79;
                            } else {
                                arrowFrame = 78;
                            }
                            arrowTimer = 0;
                            break;
                        }
                        spriteTypes[33].renderFrame(78, 120, 315, false, true);
                    }
                    break;
                }
                // Game over: animation frames 80 to 85 every other frame, the message, and the
                // choice handled by handleGameOverInput.
                case 37: {
                    // game over
                    renderWorld(screenGraphics);
                    drawStripes(screenGraphics, 2, 8421504);
                    clearBorders();
                    spriteTypes[34].renderFrame(animFrame, 71, 140, false, false);
                    if (animTimer <= 0) {
                        animTimer++;
                    } else {
                        if (animFrame >= 85) {
                            animFrame = 80;
                        } else {
                            animFrame++;
                        }
                        animTimer = 0;
                    }
                    drawText(strings[28], 0, 120, 170, 1, 2, 80, true, 0, 0, true);
                    drawSoftKeys(2, 1);
                    handleGameOverInput();
                    break;
                }
                // Room change, one step per frame. Progress 0 to 20 counts up by 5; at 20 the old
                // room is freed and the room id set; at 21 tiles and actors load; 22 to 54 load
                // class images 0 to 32; at 70 the records are parsed and the room reset; then the
                // count runs to 100 and play resumes.
                case 38:
                    // load the next room of the current level
                    drawProgressBar(true);
                    try {
                        if (loadingProgress < 20) {
                            loadingProgress += 5;
                        } else if (loadingProgress == 20) {
                            levelCode = nextLevelCode;
                            clearLevelState(false);
                            // computeRoomId adds to roomId, so roomId must have been set to
                            // the base before this call.
                            computeRoomId();
                            loadingProgress = 21;
                        } else if (loadingProgress == 21) {
                            loadTileLayers(levelIndex);
                            loadActorData();
                            loadingProgress = 22;
                        } else if (loadingProgress < 70) {
                            if (loadingProgress - 22 < 33) {
                                loadClassImage(loadingProgress - 22);
                                loadingProgress++;
                            } else {
                                loadingProgress++;
                            }
                        } else if (loadingProgress == 70) {
                            parseLevelData();
                            actorShells = new short[actorCount];
                            resetLevel();
                            updateActors();
                            loadingProgress++;
                        } else if (loadingProgress < 100) {
                            loadingProgress += 5;
                        } else if (loadingProgress >= 100) {
                            // startFadeOut resets the fade fields and sets state 34; the following
                            // changeState(10) leaves the game in play.
                            startFadeOut();
                            changeState(10);
                        }
                        System.gc();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                // Confirmation over the dimmed world; the prompt depends on which pause item led
                // here.
                case 39:
                    // confirmation from the pause menu
                    renderWorld(gr);
                    drawStripes(gr, 2, 8421504);
                    clearBorders();
                    drawSoftKeys(2, 1);
                    switch (selectedPauseItem) {
                        case 12:
                            drawText(strings[18], 0, 120, 160, 1, 20, 240, true, 0, 0, true);
                            break;
                        case 13:
                            drawText(strings[19], 0, 120, 145, 1, 20, 240, true, 0, 0, true);
                            break;
                        case 14:
                            drawText(strings[17], 0, 120, 160, 1, 20, 240, true, 0, 0, true);
                            break;
                        default:
                            break;
                    }
                    handleConfirmInput();
                    break;
                // Ending: level title string 61 with an outline, and handleEndingInput to return
                // to the menu.
                case 40: {
                    // ending
                    drawBackgroundTiles();
                    useSystemFont = true;
                    drawText(strings[61], 0, 121, titleY, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[61], 0, 119, titleY, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[61], 0, 120, titleY + 1, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[61], 0, 120, titleY - 1, 1, 20, 240, true, 0, 15890233, false);
                    drawText(strings[61], 0, 120, titleY, 1, 20, 240, true, 0, 2236962, false);
                    drawText(strings[61], 0, 120, titleY, 1, 20, 240, true, 0, 2236962, false);
                    useSystemFont = false;
                    drawSoftKeys(-1, 0);
                    handleEndingInput();
                    break;
                }
                // Quit screen: stops the music by closing the player, and exits on the right soft
                // or '#' key (mask 65536).
                case 43:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(currentFont);
                    currentFont = SMALL_FONT;
                    screenGraphics.drawString("进入", 2, 300, 20);
                    screenGraphics.drawString("退出", 240 - currentFont.stringWidth("退出") - 1, 300, 20);
                    if (soundOn) {
                        soundOn = false;
                        musicPlayer.close();
                    }
                    if (isKeyPressed(65536)) {
                        RA.context.destroyApp(true);
                    }
                    break;
                // Exit prompt from the main menu: the right soft key goes back, the left soft key
                // silences sound and shows the last screen.
                case 44:
                    // exit confirmation
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(currentFont);
                    currentFont = SMALL_FONT;
                    screenGraphics.drawString("是否确定退出", 120 - (currentFont.stringWidth("是否确定退出") >> 1), 160, 20);
                    screenGraphics.drawString("确认", 2, 300, 20);
                    screenGraphics.drawString("返回", 240 - currentFont.stringWidth("退出") - 1, 300, 20);
                    switch (lastKeyCode) {
                        case -7:
                            changeState(7);
                            break;
                        case -6:
                            soundOn = false;
                            stopSound(8, true);
                            playingSoundId = 0;
                            changeState(111);
                            break;
                        default:
                            break;
                    }
                    break;
                // Exit prompt with mask input: mask 1179648 (fire or left soft key) exits, mask
                // 65536 returns to the pause menu.
                case 45:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(currentFont);
                    currentFont = SMALL_FONT;
                    screenGraphics.drawString("是否确定退出", 120 - (currentFont.stringWidth("是否确定退出") >> 1), 160, 20);
                    screenGraphics.drawString("确认", 2, 300, 20);
                    screenGraphics.drawString("返回", 240 - currentFont.stringWidth("退出") - 1, 300, 20);
                    if (isKeyPressed(1179648)) {
                        RA.context.destroyApp(true);
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        changeState(11);
                    }
                    break;
                // Exit screen with the logo; it closes the music player and quits on the right
                // soft or '#' key.
                case 120:
                    gr.setColor(255, 255, 255);
                    gr.fillRect(0, 0, getWidth(), getHeight());
                    try {
                        gr.drawImage(Image.createImage("/logo1.png"), 120, 160, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gr.setColor(0, 0, 0);
                    gr.drawString("退出", getWidth(), getHeight(), 40);
                    if (soundOn) {
                        soundOn = false;
                        musicPlayer.close();
                    }
                    if (isKeyPressed(65536)) {
                        RA.context.destroyApp(true);
                    }
                    break;
                default:
                    break;
            }

            // Counts frames in the same state only: not on a frame that changed the state, not in
            // the pause menu, and not past the cap.
            if (preState != state || stateCounter > 268435455 || state == 11) {
                return;
            }
            stateCounter++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ending: confirm frees all level data, reloads the menu backdrop that level loading dropped,
     * and returns to the main menu with its music.
     */
    private static void handleEndingInput() {
        if (isKeyPressed(1180160)) {
            clearLevelState(true);
            try {
                for (int i = 1; i < 10; i++) {
                    if (splashImages[i - 1] == null) {
                        splashImages[i - 1] = Image.createImage("/bj0" + i + ".png");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            levelIndex = 0;
            changeState(7);
            playSound(12);
        }
    }

    /**
     * Builds the title picture piece by piece over the first six frames of a state; from frame 7
     * on the full picture is drawn.
     */
    private static void drawMenuBackground() {
        screenGraphics.drawImage(splashImages[0], 0, 0, 0);
        screenGraphics.drawImage(splashImages[3], 0, 262, 0);
        switch (stateCounter) {
            case 0:
                return;
            case 1:
                screenGraphics.drawImage(splashImages[2], 156, 123, 0);
                return;
            case 2:
                screenGraphics.drawImage(splashImages[2], 101, 123, 0);
                return;
            case 3:
                screenGraphics.drawImage(splashImages[2], 52, 123, 0);
                screenGraphics.drawImage(splashImages[5], 84, 234, 0);
                return;
            case 4:
                screenGraphics.drawImage(splashImages[2], 62, 123, 0);
                screenGraphics.drawImage(splashImages[5], 94, 234, 0);
                screenGraphics.drawImage(splashImages[8], 93, 194, 0);
                screenGraphics.drawImage(splashImages[8], 71, 189, 0);
                return;
            case 5:
                screenGraphics.drawImage(splashImages[2], 62, 123, 0);
                screenGraphics.drawImage(splashImages[5], 94, 234, 0);
                screenGraphics.drawImage(splashImages[7], 39, 146, 0);
                screenGraphics.drawImage(splashImages[8], 51, 174, 0);
                return;
            case 6:
                screenGraphics.drawImage(splashImages[2], 62, 123, 0);
                screenGraphics.drawImage(splashImages[5], 94, 234, 0);
                screenGraphics.drawImage(splashImages[6], 30, 104, 0);
                screenGraphics.drawImage(splashImages[7], 39, 146, 0);
                screenGraphics.drawImage(splashImages[8], 93, 194, 0);
                screenGraphics.drawImage(splashImages[8], 71, 189, 0);
                screenGraphics.drawImage(splashImages[8], 51, 174, 0);
                return;
            default:
                screenGraphics.drawImage(splashImages[1], 9, 22, 0);
                screenGraphics.drawImage(splashImages[2], 62, 123, 0);
                screenGraphics.drawImage(splashImages[5], 94, 234, 0);
                screenGraphics.drawImage(splashImages[6], 30, 104, 0);
                screenGraphics.drawImage(splashImages[7], 39, 146, 0);
                screenGraphics.drawImage(splashImages[8], 93, 194, 0);
                screenGraphics.drawImage(splashImages[8], 71, 189, 0);
                screenGraphics.drawImage(splashImages[8], 51, 174, 0);
                return;
        }
    }

    /**
     * Covers the HUD area (33 pixels) and everything from y 287 down with black over a dimmed
     * world.
     */
    private static void clearBorders() {
        screenGraphics.setColor(0x000000);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.fillRect(0, 0, 240, 33);
        screenGraphics.fillRect(0, 287, 240, 320);
    }

    /**
     * Game over: confirm restarts the current level with full lives, while the right soft key
     * frees the level and returns to the main menu.
     */
    private void handleGameOverInput() {
        if (isKeyPressed(1180160)) {
            resetLives();
            changeState(9);
            return;
        }
        if (isKeyPressed(65536)) {
            clearLevelState(true);
            try {
                for (int i = 1; i < 10; i++) {
                    if (splashImages[i - 1] == null) {
                        splashImages[i - 1] = Image.createImage("/bj0" + i + ".png");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            levelIndex = 0;
            changeState(7);
            playSound(12);
        }
    }

    /**
     * Starts the block fade: 21 blocks per side cover 320 pixels at a 17-pixel pitch, starting
     * from (8, 8).
     */
    static void startFadeOut() {
        fadeStep = 0;
        fadeX = 8;
        fadeY = 8;
        fadeGridSize = Math.max(240, 320) / 16 + 1;
        changeState(34);
    }

    /** One step of the diagonal block fade to black. */
    private static void drawFadeOut() {
        screenGraphics.setColor(0x000000);
        fadeStep++;
        int rowX = fadeX;
        int rowY = fadeY;
        int size = fadeStep;
        for (int row = 0; row < fadeGridSize; row++) {
            int x = rowX;
            int y = rowY;
            for (int col = 0; col < fadeGridSize; col++) {
                if (size <= 16 && x < 240 && y < 320) {
                    screenGraphics.fillRect(x, y, size, size);
                }
                x += 17;
                y++;
                if (--size <= 0) {
                    break;
                }
            }
            // At step 3: row 0 draws sizes 3, 2, 1 and row 1 starts at size 2; a row whose size is
            // 0 ends the pass.
            size = fadeStep - row - 1;
            rowX++;
            rowY += 17;
            if (size <= 0) {
                break;
            }
        }
        fadeX--;
        fadeY--;
    }

    /**
     * Draw text with the system font or the bitmap font; lines break at '|' or after lineWidth characters.
     * Returns true if the last line ended above the screen.
     */
    private static boolean drawText(String str, int offset, int x, int y, int anchor, int maxLines, int lineWidth, boolean splitOnBar, int spacing, int color, boolean bigFont) {
        fontPage = 0;
        screenGraphics.setClip(0, 0, 240, 320);
        if (useSystemFont) {
            screenGraphics.setColor(color);
            if (bigFont) {
                currentFont = largeFont;
            } else {
                currentFont = SMALL_FONT;
            }
            screenGraphics.setFont(currentFont);
        } else {
            // In bitmap mode, colour 1 selects the second font sheet, which is how the pause menu
            // marks the item under the cursor.
            if (color == 1) {
                spriteTypes[34].image = fontImages[2];
            } else {
                spriteTypes[34].image = fontImages[0];
            }
            fontChars = "0123456789:?!./新游戏继续音乐开关操作于退出重始返回主菜单时间重来是否播放按任意键失败载入中恭喜过奖励卡";
            fontCharCount = fontChars.length();
            fontSprite = spriteTypes[34];
        }

        int end = 0;
        int length = str.length();
        for (; maxLines > 0; maxLines--) {
            if (splitOnBar) {
                while (end < length && str.charAt(end) != '|') {
                    end++;
                }
            } else if ((end += lineWidth) < length) {
                while (end > offset && str.charAt(end) != ' ') {
                    end--;
                }
                if (end > offset) {
                    end++;
                }
            } else {
                end = length;
            }

            // Stops once a line would start below the screen.
            if (y > 320) {
                return false;
            }

            // Draw the line only if it's not above the screen
            if (y > 0) {
                int drawX = x;
                int glyph = 0;
                int width = 0;
                for (int i = offset; i < end; i++) {
                    try {
                        glyphForced[i] = false;
                        char c = str.charAt(i);
                        if (!useSystemFont) {
                            // Letters map case-insensitively to glyphs 10 to 35, digits to 0 to 9,
                            // other characters to their index in fontChars; unknown characters
                            // become glyph 0 without being forced.
                            if (c >= 'a' && c <= 'z') {
                                glyph = c - 'a' + 10;
                            } else if (c >= 'A' && c <= 'Z') {
                                glyph = c - 'A' + 10;
                            } else if (c >= '0' && c <= '9') {
                                glyph = c - '0';
                            } else {
                                glyph = fontChars.indexOf(c);
                            }
                            if (glyph == 0) {
                                glyphForced[i] = true;
                            } else if (glyph < 0) {
                                glyph = 0;
                            }
                            glyphIndices[i - offset] = (short) (glyph + fontPage * fontCharCount);
                        }
                        if (glyph >= 0 && anchor != 4) {
                            if (useSystemFont) {
                                // System font width per character is charWidth - 1 + 1, so the
                                // line width is the sum of character widths.
                                width += currentFont.charWidth(c) - 1;
                            } else {
                                // Bitmap width comes from the glyph's frame rectangle, 4 values
                                // per frame with the width last, plus one pixel of spacing.
                                width += fontSprite.frameRects[(glyph + fontPage * fontCharCount << 2) + 3];
                            }
                            width++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (anchor == 8) {
                    drawX = x - width;
                } else if (anchor == 1) {
                    drawX = x - width / 2;
                }
                if (useSystemFont) {
                    screenGraphics.setFont(currentFont);
                    screenGraphics.drawString(str.substring(offset, end), drawX, y, 20);
                } else {
                    for (int i = offset; i < end; i++) {
                        short glyphIndex = glyphIndices[i - offset];
                        // Index 0 of a page is drawn only when forced, so unknown characters leave
                        // a gap as wide as glyph 0.
                        if (glyphIndex % fontCharCount != 0 || glyphForced[i]) {
                            fontSprite.renderFrame(glyphIndex, drawX, y, false, false);
                        }
                        if (glyphIndex >= 0) {
                            drawX += fontSprite.frameRects[(glyphIndex << 2) + 3];
                            drawX++;
                        }
                    }
                }
            }

            if (end == length) {
                if (y < 0) {
                    return true;
                }
                return false;
            }
            // A '|' break skips the bar character so the next line starts after it.
            y += 26;
            if (splitOnBar) {
                end++;
            }
            offset = end;
        }

        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Bar mode draws a framed bar with a fill 22 + 165 * progress / 100 pixels wide: 22 at 0 and
     * 187 at 100. Block mode clears the screen and shows ten zigzag blocks.
     */
    private static void drawProgressBar(boolean blocks) {
        if (!blocks) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0xFA4D00);
            screenGraphics.drawLine(15, 286, 209, 286);
            screenGraphics.drawLine(15, 291, 209, 291);
            screenGraphics.drawLine(14, 287, 14, 289);
            screenGraphics.drawLine(210, 287, 210, 289);
            screenGraphics.drawLine(15, 286, 15, 291);
            screenGraphics.drawLine(209, 286, 209, 291);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(16, 287, 193, 4);
            screenGraphics.drawLine(15, 288, 15, 289);
            screenGraphics.drawLine(209, 288, 209, 289);
            screenGraphics.setColor(0xFA4D00);
            screenGraphics.fillRect(18, 288, 22 + 165 * loadingProgress / 100, 2);
            return;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 320);
        int x = 9;
        int y = 281;
        int dy = 6;
        for (int i = 0; i < 10; i++) {
            // Block i appears once progress reaches 10i + 1, so the first shows at 1 and the last
            // at 91.
            if (loadingProgress / (i * 10 + 1) > 0) {
                spriteTypes[33].renderFrame(35, x, y, false, false);
            }
            x += 25;
            dy = -dy;
            y += dy;
        }
    }

    /**
     * Tiles the loading picture 7 by 9 at 44 by 52 pixels, which covers the whole screen.
     */
    private static void drawBackgroundTiles() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 7; col++) {
                screenGraphics.drawImage(loadingImage, col * 44, row * 52, 0);
            }
        }
    }

    /**
     * Frame index 0 to 2 of sprite type 38 for each soft key label; -1 leaves that side empty.
     */
    private static void drawSoftKeys(int mRight, int mLeft) {
        if (mLeft >= 0 && mLeft <= 2) {
            spriteTypes[38].renderFrame(mLeft, 2, 305, false, false);
        }
        if (mRight >= 0 && mRight <= 2) {
            spriteTypes[38].renderFrame(mRight, 226, 305, false, false);
        }
    }

    /** Blinking left/right arrows around a menu item. */
    private static void drawArrowButtons(int x, int baseY) {
        // The arrows move 2 pixels on alternate frames.
        int diff = stateCounter % 2 == 0 ? 2 : 0;
        spriteTypes[38].renderFrame(3, 25 - diff, baseY, false, false);
        spriteTypes[38].renderFrame(3, diff + 215, baseY, true, false);
    }

    /**
     * Draws one menu item centred at the bottom with arrows on both sides; item 2 gets the on or
     * off string appended.
     */
    private void drawMenuItem(Graphics gr, int[] menuItems, int index, int x, int y, int color) {
        gr.setColor(0xffffff);
        String menuItemStr = strings[menuItems[index]].toUpperCase();
        if (index == 2) {
            if (soundOn) {
                menuItemStr = menuItemStr + strings[4];
            } else {
                menuItemStr = menuItemStr + strings[5];
            }
        }
        drawText(menuItemStr, 0, 120, 268, 1, 1, 80, false, 0, 0, true);
        drawArrowButtons(25, 272);
    }

    /**
     * Pause menu over dimmed stripes: items 30 pixels apart from y 70, the sound item with its on
     * or off suffix, and the item under the cursor drawn with the second font sheet.
     */
    private void drawPauseMenu(int top) {
        drawStripes(screenGraphics, 2, 8421504);
        clearBorders();
        int offsetY = 0;
        for (int i = 0; i < pauseMenuItems.length; i++) {
            String label = strings[pauseMenuItems[i]].toUpperCase();
            if (i == 1) {
                if (soundOn) {
                    label = label + strings[4];
                } else {
                    label = label + strings[5];
                }
            }
            int highlight;
            if (menuCursor == i) {
                highlight = 1;
            } else {
                highlight = 0;
            }
            drawText(label, 0, 120, offsetY + 70, 1, 1, 80, false, 0, highlight, true);
            offsetY += 30;
        }
    }

    /** Gray diagonal stripes over the whole screen. */
    private static void drawStripes(Graphics gr, int step, int color) {
        gr.setColor(8421504);
        int size = Math.max(320, 240);
        for (int i = 0; i < size; i += 2) {
            gr.drawLine(i, 0, size, size - i);
            gr.drawLine(0, i, size - i, size);
            gr.drawLine(size - i, 0, 0, size - i);
            gr.drawLine(size, i, i, size);
        }
    }

    /**
     * Move the menu cursor with up/left (5) or down/right (10).
     */
    private static boolean handleMenuNav(int itemCount) {
        if (isKeyPressed(5)) {
            if (--menuCursor < 0) {
                menuCursor = itemCount - 1;
            }
            // In the main menu, with no level beyond the first unlocked, index 1 is skipped in
            // either direction.
            if (maxLevel == 0 && menuCursor == 1 && state == 7) {
                menuCursor = 0;
            }
            return true;
        }
        if (isKeyPressed(10)) {
            if (++menuCursor >= itemCount) {
                menuCursor = 0;
            }
            if (maxLevel == 0 && menuCursor == 1 && state == 7) {
                menuCursor = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Confirm runs the chosen pause item: 12 reloads the level, 13 frees everything and returns to
     * the menu, 14 opens the exit prompt. The right soft key returns to the pause menu.
     */
    private static void handleConfirmInput() {
        if (isKeyPressed(1180160)) {
            switch (selectedPauseItem) {
                case 12:
                    changeState(9);
                    return;
                case 13: {
                    clearLevelState(true);
                    try {
                        for (int i = 1; i < 10; i++) {
                            if (splashImages[i - 1] == null) {
                                splashImages[i - 1] = Image.createImage("/bj0" + i + ".png");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    levelIndex = 0;
                    changeState(7);
                    playSound(12);
                    return;
                }
                case 14:
                    changeState(44);
                    System.out.println(" 3333333333333333 ");
                    break;
                default:
                    break;
            }
            return;
        }
        if (lastKeyCode == -7) {
            changeState(11);
        }
    }

    private static void resetLives() {
        lives = 3;
        health = 3;
    }

    /**
     * Ring of 6 holding at most 5 snapshots; when it is full the snapshot is dropped and false is
     * returned.
     */
    private static boolean queueKey(int key) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = key;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    static boolean isKeyDown(int key) {
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on any frame where at least one key went down.
     */
    private static boolean isKeyPressedNow() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean hasKeysHeld() {
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    /** True if the key was pressed this frame. */
    static boolean isKeyPressed(int key) {
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * '#' while paused only resumes, turning sound back on if it was on when hidden and restarting
     * the menu music on menu screens. Every other press adds its mask to the live state and queues
     * the new snapshot.
     */
    protected final void keyPressed(int keycode) {
        pendingKeyCode = keycode;
        currentKeyCode = keycode;
        if (paused && keycode == KEY_POUND) {
            paused = false;
            if (resumeSound) {
                soundOn = true;
                if (state == 26 || state == 7) {
                    playSound(12);
                }
                resumeSound = false;
            }
            return;
        }
        int mask = keyToMask(keycode);
        queueKey(keyState |= mask);
    }

    /**
     * Removes the key's mask from the live state and queues the snapshot; the raw codes go back to
     * the released value.
     */
    protected final void keyReleased(int keycode) {
        pendingKeyCode = 268435455;
        currentKeyCode = 268435455;
        queueKey(keyState &= ~keyToMask(keycode));
    }

    private static int keyToMask(int key) {
        switch (key) {
            case -7:
            case KEY_POUND:
                return 65536;
            case -6:
            case KEY_STAR:
                return 131072;
            case -5:
            case KEY_NUM5:
                return 1048576;
            case -4:
            case KEY_NUM6:
                return 8;
            case -3:
            case KEY_NUM4:
                return 4;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Load the three tile layers of a level room.
     */
    private static void loadTileLayers(int level) throws IOException {
        DataInputStream stream = openPackedEntry("/l" + level, roomIndex);
        int size = entrySize(roomIndex);
        byte[] data = new byte[size];
        stream.readFully(data, 0, size);
        stream.close();
        System.gc();
        int pos = 0;
        pos++;
        layerTiles = new byte[3][];
        layerWidth = new int[3];
        layerHeight = new int[3];
        layerPixelWidth = new int[3];
        layerPixelHeight = new int[3];
        for (int i = 0; i < 3; i++) {
            layerWidth[i] = readShortAt(data, pos);
            pos += 2;
            layerHeight[i] = readShortAt(data, pos);
            pos += 2;
            layerPixelWidth[i] = layerWidth[i] << 4;
            layerPixelHeight[i] = layerHeight[i] << 4;
            pos++;
            pos++;
            layerTiles[i] = new byte[layerWidth[i] * layerHeight[i]];
            copyBytes(data, pos, layerTiles[i]);
            pos += layerTiles[i].length;
        }
        System.gc();
    }

    /** Load the actor records of the current room. */
    private static void loadActorData() throws IOException {
        DataInputStream stream = openPackedEntry("/c", roomId);
        int size = entrySize(roomId);
        actorData = new byte[size];
        stream.readFully(actorData, 0, size);
        stream.close();
        System.gc();
    }

    /** Parse actor records (offsets, flags, bounding boxes) and cutscene scripts. */
    public static void parseLevelData() {
        actorOffsets = new int[actorCount = readUnsigned(actorData, 0, 2)];
        int pos = 2;
        actorRects = new short[actorCount << 2];
        actorFlags = new int[actorCount];
        for (int id = 0; id < actorCount; id++) {
            actorOffsets[id] = pos;
            actorFlags[id] = (short) readUnsigned(actorData, pos + 4, 4);
            actorRects[id << 2] = (short) readUnsigned(actorData, pos + 14, 2);
            actorRects[(id << 2) + 1] = (short) readUnsigned(actorData, pos + 16, 2);
            actorRects[(id << 2) + 2] = (short) readUnsigned(actorData, pos + 18, 2);
            actorRects[(id << 2) + 3] = (short) readUnsigned(actorData, pos + 20, 2);
            pos += 6 + readUnsigned(actorData, pos, 2);
        }
        // After the records: a scene count byte, then per scene a duration short, an actor count
        // byte, and per actor an id short, a step count byte and 8 bytes per step.
        if ((sceneCount = actorData[pos]) != 0) {
            pos++;
            sceneDurations = new short[sceneCount];
            sceneActorCounts = new byte[sceneCount];
            sceneActorIds = new short[sceneCount][];
            sceneScripts = new byte[sceneCount][][];
            for (int scene = 0; scene < sceneCount; scene++) {
                sceneDurations[scene] = readShortAt(actorData, pos);
                pos += 2;
                byte count = actorData[pos];
                pos++;
                sceneActorCounts[scene] = count;
                sceneActorIds[scene] = new short[count];
                sceneScripts[scene] = new byte[count][];
                for (int i = 0; i < count; i++) {
                    sceneActorIds[scene][i] = readShortAt(actorData, pos);
                    pos += 2;
                    byte steps = actorData[pos];
                    pos++;
                    sceneScripts[scene][i] = new byte[steps << 3];
                    copyBytes(actorData, pos, sceneScripts[scene][i]);
                    pos += sceneScripts[scene][i].length;
                }
            }
        }
    }

    private static byte[] copyBytes(byte[] src, int srcStartPos, byte[] dest) {
        System.arraycopy(src, srcStartPos, dest, 0, dest.length);
        return dest;
    }

    /**
     * Big-endian signed short: bytes 0xFF, 0xFE give -2.
     */
    private static short readShortAt(byte[] data, int pos) {
        return (short) ((data[pos] << 8) + (data[pos + 1] & 255));
    }

    /**
     * Open a packed resource file, read its offset table and skip to the given entry.
     */
    private static DataInputStream openPackedEntry(String path, int index) throws IOException {
        // Packed files start with an entry count and a table of 4-byte end offsets; entry n starts
        // at the end of entry n - 1. The table is kept for entrySize.
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        resourceCount = stream.readUnsignedShort();
        resourceIndex = new byte[resourceCount << 2];
        stream.readFully(resourceIndex, 0, resourceCount << 2);
        int skip = 0;
        if (index > 0) {
            skip = readUnsigned(resourceIndex, index - 1 << 2, 4);
        }
        stream.skip(skip);
        return stream;
    }

    /** One step of level loading; the progress is also the progress bar value. */
    private static int loadStep(int level) {
        try {
            if (loadingProgress <= 0) {
                for (int i = 0; i < 9; i++) {
                    if (splashImages[i] != null) {
                        splashImages[i] = null;
                    }
                }
                // A full clear resets roomId and roomIndex to 0, so computeRoomId at step 19
                // starts from zero.
                clearLevelState(true);
                loadingProgress = 1;
            } else if (loadingProgress < 2) {
                loadFontImages();
                loadingProgress = 2;
            } else if (loadingProgress < 19) {
                loadingProgress = 19;
            } else if (loadingProgress < 20) {
                if (tileSheets == null) {
                    tileSheets = new Image[2];
                    tileSheetColumns = new int[2];
                    tileSheets[0] = Image.createImage(tileSheetPaths[levelTileSets[levelIndex] << 1]);
                    tileSheetColumns[0] = tileSheets[0].getWidth() / 16;
                    tileSheets[1] = Image.createImage(tileSheetPaths[(levelTileSets[levelIndex] << 1) + 1]);
                    tileSheetColumns[1] = tileSheets[1].getWidth() / 16;
                }
                loadingProgress = 20;
                computeRoomId();
            } else if (loadingProgress < 60) {
                if (loadingProgress - 20 < 33) {
                    loadClassImage(loadingProgress - 20);
                    loadingProgress++;
                } else {
                    loadingProgress++;
                }
            } else if (loadingProgress < 68) {
                loadingProgress = 68;
            } else if (loadingProgress < 69) {
                loadingProgress++;
            } else if (loadingProgress < 70) {
                loadingProgress = 70;
            } else if (loadingProgress < 71) {
                loadingProgress = 72;
            } else if (loadingProgress < 72) {
                loadingProgress = 73;
            } else if (loadingProgress < 79) {
                loadingProgress++;
            } else if (loadingProgress < 80) {
                loadTileLayers(level);
                loadActorData();
                parseLevelData();
                loadingProgress = 80;
            } else if (loadingProgress < 99) {
                loadingProgress++;
            } else if (loadingProgress < 100) {
                actorShells = new short[actorCount];
                loadingProgress = 100;
            } else if (loadingProgress == 100) {
                resetLevel();
                updateActors();
                changeState(10);
                playSound(9);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loadingProgress;
    }

    /** Free level data; a full clear also resets progress and the level images. */
    private static void clearLevelState(boolean full) {
        actorFlags = null;
        actorShells = null;
        sceneDurations = null;
        sceneActorCounts = null;
        sceneActorIds = null;
        sceneScripts = null;
        activeScene = -1;
        sceneFrame = -1;
        sceneTrackActor = -1;
        sceneStarted = false;
        resetActorShells();
        layerTiles = null;
        showTitle = false;
        titleText = "";
        if (full) {
            tileSheets = null;
            for (int i = 0; i < classImages.length; i++) {
                // Class image 28 is kept in every clear and always loaded by loadClassImage.
                if (i != 28) {
                    classImages[i] = null;
                }
            }
            eventCount = 0;
            eventLog = new int[100];
            Actor.keys = 0;
            Actor.gate = 0;
            Actor.bonusCount = 0;
            roomId = 0;
            roomIndex = 0;
            levelCode = 31;
            totalPlaytimeMs = 0L;
            startTime = 0L;
            playMinutes = 0L;
            playSeconds = 0L;
        } else {
            for (int i = 0; i < spriteTypeCount; i++) {
                if (i != 33 && i != 34 && i != 38) {
                    spriteTypes[i].image = null;
                }
            }
            for (int i = 0; i < classImages.length; i++) {
                if (i != 28) {
                    classImages[i] = null;
                }
            }
        }
        actorData = null;
        actorOffsets = null;
        actorRects = null;
        layerTiles = null;
        layerWidth = null;
        layerHeight = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        autoScroll = false;
        scrollStopX = 0;
        scrollMinX = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        Actor.doorOpen = false;
        needsRedraw = true;
        // Health carries over between rooms: it is reset everywhere except during room loading
        // (state 38).
        if (state != 38) {
            health = 3;
        }
        Actor.resetStatics();
        Actor.resetStatics2();
    }

    /** Load the image of an actor class if the current room uses it. */
    private static void loadClassImage(int index) throws IOException {
        if ((SpriteType.levelMasks[index] & 1L << roomId) == 0L && index != 28) {
            classImages[index] = null;
        } else if (classImages[index] == null) {
            // A slot with the same path as the previous slot shares its image rather than loading
            // it twice.
            if (index > 0 && imagePaths[index - 1].compareTo(imagePaths[index]) == 0) {
                if (classImages[index - 1] != null) {
                    classImages[index] = classImages[index - 1];
                } else {
                    classImages[index] = Image.createImage(imagePaths[index]);
                }
            } else {
                classImages[index] = Image.createImage(imagePaths[index]);
            }
        }
    }

    /** Add the room counts of all earlier levels and the room index to the global room id. */
    private static void computeRoomId() {
        for (int i = 0; i < levelRoomCounts.length; i++) {
            if (i < levelIndex) {
                roomId += levelRoomCounts[i];
            }
        }
        roomId += roomIndex;
    }

    /**
     * Big-endian unsigned read of count bytes: 0x01, 0x02 gives 258.
     */
    static int readUnsigned(byte[] data, int pos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | data[pos + i] & 255;
        }
        return value;
    }

    /**
     * Signed 16-bit join; finishScene uses it for script coordinates before shifting them into 8.8
     * fixed point.
     */
    static short combineBytes(byte b1, byte b2) {
        return (short) (b1 << 8 | b2 & 255);
    }

    /** Size of an entry in the last opened resource file. */
    private static int entrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readUnsigned(resourceIndex, index - 1 << 2, 4);
        }
        return readUnsigned(resourceIndex, index << 2, 4) - start;
    }

    /**
     * Check if two rectangles intersect (half-open: an edge touch does not count).
     */
    static boolean rectsOverlap(short[] rectA, short[] rectB) {
        if (rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1]) {
            return true;
        }
        return false;
    }

    static void shiftRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    static int randomRange(int a, int b) {
        return Math.abs(random.nextInt()) % 21;
    }

    /**
     * These readers turn a failed read into an unchecked throw of the same exception, so callers
     * need no throws clause.
     */
    static byte readSignedByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int readUnsignedByte(DataInputStream stream) {
        try {
            return stream.readByte() & 0xff;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int readUnsignedShort(DataInputStream stream) {
        try {
            // Big-endian unsigned 16 bits: 0x80, 0x01 gives 32769; readShort below gives -32767
            // for the same bytes.
            return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static short readShort(DataInputStream stream) {
        try {
            return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static int readInt(DataInputStream stream) {
        try {
            return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                    | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Read len bytes into the start of buffer; returns the count or -1 on error.
     */
    static int readBytesInto(DataInputStream dataStream, byte[] buffer, int bufOffset, int len) {
        if (buffer == null) {
            return -1;
        }
        if (len > buffer.length) {
            return -1;
        }
        int countRead = 0;
        while (countRead < len) {
            try {
                buffer[countRead] = dataStream.readByte();
                countRead++;
            } catch (Exception e) {
                return -1;
            }
        }
        return countRead;
    }

    /** Draw a part of an image with horizontal/vertical flipping. */
    static void drawFlippedImage(DirectGraphics directGraphics, Image image, int cropX, int cropY, int width, int height, int flags, int x, int y, Graphics g) {
        int flipH;
        int flipV;
        if (SpriteType.midpFlip) {
            flipH = (flags & 2) != 0 ? 1 : 0;
            flipV = (flags & 1) != 0 ? 1 : 0;
        } else {
            flipH = (flags & 0x2000) != 0 ? 1 : 0;
            flipV = (flags & 0x4000) != 0 ? 1 : 0;
        }
        int transform = (flipH != 0 ? 8192 : 0) | (flipV != 0 ? 16384 : 0);
        int drawX;
        if ((transform & 0x2000) == 0 && transform != 180) {
            drawX = x - cropX;
        } else {
            drawX = x - (image.getWidth() - cropX - width);
        }
        int drawY;
        if ((transform & 0x4000) == 0 && transform != 180) {
            drawY = y - cropY;
        } else {
            drawY = y - (image.getHeight() - cropY - height);
        }
        // Untransformed draws while a tile is composed use the plain Graphics passed in.
        if (transform == 0 && drawingTile) {
            g.drawImage(image, drawX, drawY, 20);
            return;
        }
        directGraphics.drawImage(image, drawX, drawY, 20, transform);
    }

    /**
     * Asks the platform to open the more-games page, then ends the MIDlet whether or not the
     * request worked.
     */
    private static void openStoreLink() {
        try {
            RA.context.platformRequest("http://games.example/more");
        } catch (Exception e) {
        }
        RA.context.notifyDestroyed();
    }

    /**
     * Last screen: the right soft key quits, the left soft key goes to state 112, which opens the
     * link on the next frame.
     */
    private static void drawLogoScreen(Graphics gr) {
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        if (lastScreenImage == null) {
            try {
                lastScreenImage = Image.createImage("/logoGJ/last.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        gr.drawImage(lastScreenImage, 120, 160, 3);
        gr.setColor(0xffffff);
        gr.drawString("确认", 2, 318, 36);
        gr.drawString("退出", 238, 318, 40);
        switch (lastKeyCode) {
            case -7:
                RA.context.notifyDestroyed();
                break;
            case -6:
                changeState(112);
                return;
            default:
                break;
        }
    }

    /** Draw centered outlined lines; the colors are fixed. */
    private static void drawTextLines(Graphics gr, String[] lines, int x, int y, int anchor, int outline, int color) {
        for (int i = 0; i < lines.length; i++) {
            gr.setFont(wrapFont);
            gr.setColor(15890233);
            gr.drawString(lines[i], 119, y + 20 * i, 17);
            gr.drawString(lines[i], 121, y + 20 * i, 17);
            gr.drawString(lines[i], 120, y - 1 + i * 20, 17);
            gr.drawString(lines[i], 120, y + 1 + i * 20, 17);
            gr.setColor(2236962);
            gr.drawString(lines[i], 120, y + 20 * i, 17);
        }
    }

    /**
     * Split text into lines at newlines and where the pixel width exceeds the limit.
     */
    private static String[] wrapText(String text, char newline, int maxWidth) {
        int pos = 0;
        int lineStart = 0;
        int width = 0;
        int length = text.length();
        wrapFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (wrapBuffer == null) {
            wrapBuffer = new Vector();
        }
        wrapBuffer.removeAllElements();
        while (pos < length) {
            char c = text.charAt(pos);
            width += wrapFont.charWidth(c);
            if (c == newline) {
                wrapBuffer.addElement(text.substring(lineStart, pos));
                width = 0;
                pos++;
                lineStart = pos;
            } else if (width > maxWidth) {
                wrapBuffer.addElement(text.substring(lineStart, pos));
                width = wrapFont.charWidth(c);
                lineStart = pos++;
            } else {
                pos++;
            }
        }
        wrapBuffer.addElement(text.substring(lineStart, pos));
        int size = wrapBuffer.size();
        String[] lines = new String[size];
        for (int i = 0; i < size; i++) {
            lines[i] = (String) wrapBuffer.elementAt(i);
        }
        wrapBuffer.removeAllElements();
        wrapBuffer = null;
        System.gc();
        return lines;
    }

    /**
     * Throws the given exception unchanged. The declared RuntimeException return lets callers
     * write throw rethrow(t), so their methods need no return after the catch.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
