/*
 * Builds every data file the game reads and writes them under src/main/resources. main writes the
 * string table "s" and the "sound" pack first. It then builds each room of the 10 levels as a
 * Room: level 1 comes from levelOneRoom and every other level from plainRoom. The tile data of
 * each level goes to "l0" to "l9", and the actor data of all rooms goes to one file "c" in a
 * single running room order. For each actor type, a bitmask records the rooms in that same order
 * where the type appears. writeSprites turns those masks into the sprite table "a", and
 * writeImages writes the PNGs last. Every packed file is framed by writePacked, and every binary
 * field is big-endian, as DataOutputStream writes it, except inside the WAV data.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into src/main/resources (formats: shared design notes).
 * Run from the project root: java tools/MakeResources.java
 * Art is missing, so each image is a placeholder of one flat colour, a different one per file.
 */
public class MakeResources {

    /**
     * The path is relative, so it resolves against the working directory.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * Rooms per level; they add up to 39. Each room takes one bit of a long mask in main, so the
     * total must stay at 64 or less.
     */
    static final int[] ROOM_COUNTS = { 4, 3, 4, 2, 4, 4, 4, 4, 8, 2 };

    // Type ids
    static final int HERO = 0, BONUS = 1, BOMB_STONE = 2, BLACK_HOLE = 3, BOMB_MONSTER = 4, CRAWL_MONSTER = 5,
            FLY_MONSTER = 6, ONE_WAY_DOOR = 8, SMALL_STONE = 9, LARGE_STONE = 10, SWITCH = 12, AIR_STREAM = 13,
            SHARP_STUMP = 14, SUCK_STONE = 16, WOOD_BOX = 17, ELEVATOR = 20, MAGIC_RING = 21, FRAGILE_BRICK = 22,
            TIME_GATE = 23, WHIRLWIND = 24, BOSS1 = 25, KEY = 29, KEY_DOOR = 30, STING_BALL = 31, HINT = 32,
            CAMERA_CONTROL = 36, ENTRY_POINT = 37, SCENE_TRIGGER = 39;

    // Record flags
    static final int HIDDEN = 0x04, ALWAYS_LIVE = 0x10, STAYS_LIVE = 0x20;

    /** Frame size (width, height) of the class sprites 0-32; all frames of a type share it. */
    static final int[][] SIZES = { { 20, 30 }, { 12, 12 }, { 24, 24 }, { 32, 48 }, { 20, 20 }, { 24, 16 }, { 20, 16 },
            { 16, 16 }, { 16, 96 }, { 16, 16 }, { 32, 32 }, { 16, 64 }, { 16, 8 }, { 32, 96 }, { 16, 16 }, { 24, 24 },
            { 20, 20 }, { 24, 24 }, { 16, 20 }, { 16, 16 }, { 48, 12 }, { 12, 12 }, { 32, 16 }, { 32, 48 }, { 32, 96 },
            { 40, 40 }, { 48, 48 }, { 48, 48 }, { 24, 24 }, { 12, 12 }, { 16, 96 }, { 16, 16 }, { 16, 16 } };
    /**
     * Image file per type id 0-32. When neighbouring ids share a name (9 and 10, 26 and 27, 29 and
     * 30), writeImages writes that file once.
     */
    static final String[] IMAGE_PATHS = { "ra", "bonus", "bomb_stone", "black_hole", "bomb_monster", "crawl_monster",
            "fly_monster", "environment", "one_way_door", "small_large_stone", "small_large_stone", "vine_ladder",
            "switch", "air_stream", "sharp_stump", "air_pump", "suck_stone", "wood_box", "flower_pot", "direction",
            "elevator", "magic_ring", "fragile_brick", "time_gate", "whirl_wind", "boss1", "boss2", "boss2", "effect",
            "key_door", "key_door", "sting_ball", "hint" };
    /** Class flags: 0x01 solid, 0x02 harmful, 0x04 absorbable, 0x08 breakable, 0x80 logged when removed */
    static final int[] CLASS_FLAGS = new int[40];
    static {
        // Pairs of { type id, class flags }; for example, BOMB_MONSTER 0x0e is harmful, absorbable
        // and breakable, and KEY_DOOR 0x81 is solid and logged.
        int[][] flags = { { BONUS, 0x80 }, { BOMB_STONE, 0x09 }, { BOMB_MONSTER, 0x0e }, { CRAWL_MONSTER, 0x0e },
                { FLY_MONSTER, 0x0e }, { ONE_WAY_DOOR, 0x01 }, { SMALL_STONE, 0x09 }, { LARGE_STONE, 0x01 },
                { SHARP_STUMP, 0x02 }, { SUCK_STONE, 0x04 }, { WOOD_BOX, 0x09 }, { 19, 0x04 }, { ELEVATOR, 0x01 },
                { MAGIC_RING, 0x80 }, { FRAGILE_BRICK, 0x01 }, { BOSS1, 0x82 }, { 26, 0x82 }, { 27, 0x82 }, { KEY, 0x80 },
                { KEY_DOOR, 0x81 }, { STING_BALL, 0x02 }, { SCENE_TRIGGER, 0x80 } };
        // Types not listed keep the flags 0. Ids must stay below 40, the array's length.
        for (int i = 0; i < flags.length; i++) {
            CLASS_FLAGS[flags[i][0]] = flags[i][1];
        }
    }

    public static void main(String[] args) throws IOException {
        // Both directories must exist before any FileOutputStream opens a file in them; logoGJ
        // holds last.png.
        OUT.mkdirs();
        new File(OUT, "logoGJ").mkdirs();
        writeStrings();
        writeSounds();
        List<List<byte[]>> levels = new ArrayList<>();
        List<byte[]> actorRooms = new ArrayList<>();
        long[] masks = new long[40];
        // Numbers the rooms across all levels; it gives each room's position in "c" and its bit in
        // masks.
        int globalRoom = 0;
        for (int level = 0; level < 10; level++) {
            List<byte[]> rooms = new ArrayList<>();
            for (int room = 0; room < ROOM_COUNTS[level]; room++) {
                // Level 1 has 4 rooms, matching levelOneRoom's cases 0, 1, 2 and default. In the
                // other levels, only the last room gets a time gate instead of an exit.
                Room r = level == 0 ? levelOneRoom(room) : plainRoom(room, room == ROOM_COUNTS[level] - 1);
                rooms.add(r.tiles());
                actorRooms.add(r.actorBytes());
                for (Rec rec : r.recs) {
                    // Sets this room's bit for each type placed in it; several records of one type
                    // set the same bit.
                    masks[rec.type] |= 1L << globalRoom;
                }
                globalRoom++;
            }
            writePacked("l" + level, rooms);
        }
        // "c" holds the actor data of all 39 rooms, in the same order as the bits in masks.
        writePacked("c", actorRooms);
        writeSprites(masks);
        writeImages();
    }

    // ---------------------------------------------------------------- rooms

    /** One actor record; parameters follow the fixed fields. */
    static class Rec {
        /**
         * facing is never assigned here, so it is written as 0. x, y is the anchor; x1, y1 to x2,
         * y2 is the spawn rect.
         */
        int type, flags, x, y, facing, x1, y1, x2, y2;
        int[] params;
    }

    static class Room {
        /**
         * Width and height in 16 px tiles. collision holds one byte per tile in row-major order: 0
         * is empty, 1 is solid, 2 is a hazard.
         */
        final int w, h;
        final byte[] collision;
        final List<Rec> recs = new ArrayList<>();
        final List<int[][]> scenes = new ArrayList<>();

        Room(int w, int h) {
            this.w = w;
            this.h = h;
            collision = new byte[w * h];
            // The floor is the two bottom rows, and the end walls cover full columns. Later fill
            // calls can overwrite them.
            fill(0, h - 2, w - 1, h - 1, 1); // floor
            fill(0, 0, 0, h - 1, 1); // walls at both ends
            fill(w - 1, 0, w - 1, h - 1, 1);
        }

        /**
         * Both corners are inclusive. There is no bounds check, so a column or row outside the
         * room throws or wraps into another row.
         */
        void fill(int c0, int r0, int c1, int r1, int value) {
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    collision[r * w + c] = (byte) value;
                }
            }
        }

        int floorY() {
            // Pixel y of the floor's top: a 20-row room gives 18 * 16 = 288, the hero's y in
            // PlayTest.
            return (h - 2) * 16;
        }

        /** Adds a record; its spawn rect is its frame around the bottom centre. Returns its id. */
        int add(int type, int flags, int x, int y, int... params) {
            // Types from 33 up have no SIZES entry and get a 16 x 16 frame. For example, BONUS at
            // (120, 284) gets the rect 114-126 by 272-284.
            int[] size = type < SIZES.length ? SIZES[type] : new int[] { 16, 16 };
            return addRect(type, flags, x, y, x - size[0] / 2, y - size[1], x - size[0] / 2 + size[0], y, params);
        }

        int addRect(int type, int flags, int x, int y, int x1, int y1, int x2, int y2, int... params) {
            Rec rec = new Rec();
            rec.type = type;
            // Logged classes must not despawn, or leaving the view would count them as taken.
            rec.flags = flags | ((CLASS_FLAGS[type] & 0x80) != 0 ? STAYS_LIVE : 0);
            rec.x = x;
            rec.y = y;
            rec.x1 = x1;
            rec.y1 = y1;
            rec.x2 = x2;
            rec.y2 = y2;
            rec.params = params;
            recs.add(rec);
            // The id is the record's index, so the order of add calls fixes the ids that params
            // and scenes refer to.
            return recs.size() - 1;
        }

        /** Hero (id 0) and the entry point with code 0, both at x on the floor or at y. */
        void start(int x, int y) {
            // Must come first in a room so that the hero gets id 0, which the scenes use for him.
            add(HERO, ALWAYS_LIVE, x, y);
            addRect(ENTRY_POINT, 0, x, y, x - 8, y - 16, x + 8, y, 0);
        }

        /** A black hole at the right end leading to the given room, entering by code 0. */
        void exit(int toRoom) {
            // 40 px from the right end: 48 * 16 - 40 = 728, giving a rect 712-744 by floor - 48 to
            // floor. Its params are the target room and entry code 0.
            int x = w * 16 - 40;
            addRect(BLACK_HOLE, 0, x, floorY(), x - 16, floorY() - 48, x + 16, floorY(), toRoom, 0);
        }

        /**
         * A leading 0 byte, then three layers, each with u16 width, u16 height and u16 0 followed
         * by one byte per tile. Layer 0 is all zeros. Layer 1 maps empty to 127 and every other
         * value to value - 1, so solid becomes 0 and hazard becomes 1. Layer 2 is the raw
         * collision.
         */
        byte[] tiles() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeByte(0);
                for (int layer = 0; layer < 3; layer++) {
                    out.writeShort(w);
                    out.writeShort(h);
                    out.writeShort(0);
                    for (int i = 0; i < w * h; i++) {
                        if (layer == 0) {
                            out.writeByte(0);
                        } else if (layer == 1) {
                            out.writeByte(collision[i] == 0 ? 127 : collision[i] - 1);
                        } else {
                            out.writeByte(collision[i]);
                        }
                    }
                }
            } catch (IOException e) {
                // Writing to a ByteArrayOutputStream does not fail on I/O, so this rethrow only
                // keeps the signature free of IOException.
                throw new RuntimeException(e);
            }
            return bytes.toByteArray();
        }

        /**
         * A u16 record count, then each record as a u16 size word, the fixed fields, and one u16
         * per parameter. After the records come the scenes.
         */
        byte[] actorBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeShort(recs.size());
                for (Rec r : recs) {
                    out.writeShort(16 + 2 * r.params.length);
                    out.writeShort(r.type);
                    out.writeInt(r.flags);
                    out.writeShort(r.x);
                    out.writeShort(r.y);
                    out.writeShort(r.facing);
                    out.writeShort(r.x1);
                    out.writeShort(r.y1);
                    out.writeShort(r.x2);
                    out.writeShort(r.y2);
                    for (int p : r.params) {
                        out.writeShort(p);
                    }
                }
                out.writeByte(scenes.size());
                // A scene: { {duration}, {actor id, then per step: time, action, x, y, facing}... }
                for (int[][] scene : scenes) {
                    // Per scene: u16 duration, a byte count of actors, then per actor its u16 id,
                    // a byte step count, and steps of u16 time, byte action, u16 x, u16 y and byte
                    // facing. Each step takes five ints in the array, so 15 values make 3 steps.
                    out.writeShort(scene[0][0]);
                    out.writeByte(scene.length - 1);
                    for (int i = 1; i < scene.length; i++) {
                        int[] actor = scene[i];
                        out.writeShort(actor[0]);
                        out.writeByte((actor.length - 1) / 5);
                        for (int s = 1; s < actor.length; s += 5) {
                            out.writeShort(actor[s]);
                            out.writeByte(actor[s + 1]);
                            out.writeShort(actor[s + 2]);
                            out.writeShort(actor[s + 3]);
                            out.writeByte(actor[s + 4]);
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return bytes.toByteArray();
        }
    }

    /** The room every level is made of: floor, a platform, a wall to jump over, bonuses, an exit. */
    static Room plainRoom(int room, boolean last) {
        // 48 x 20 tiles, so floor is 288.
        Room r = new Room(48, 20);
        int floor = r.floorY();
        // Row 15 has its top at y 240, and columns 10-15 span x 160-255.
        r.fill(10, 15, 15, 15, 1); // platform 48 px above the floor
        // Rows 16-17 in columns 24-25 (x 384-415) stand 32 px above the floor.
        r.fill(24, 16, 25, 17, 1); // wall 32 px high
        r.start(56, floor);
        r.add(BONUS, 0, 120, floor - 4);
        // Sits on the platform's top, y 240, less 4 px.
        r.add(BONUS, 0, 200, 15 * 16 - 4);
        r.add(BONUS, 0, 500, floor - 4);
        if (last) {
            // The last room has no black hole; it ends with a time gate instead.
            r.add(TIME_GATE, 0, 720, floor, 0);
        } else {
            r.exit(room + 1);
        }
        return r;
    }

    /** Level 1: each ability, item, door and enemy in the order a player meets them. */
    static Room levelOneRoom(int room) {
        Room r;
        int floor;
        switch (room) {
            case 0:
                r = new Room(48, 20);
                floor = r.floorY();
                r.fill(10, 15, 15, 15, 1);
                r.fill(24, 16, 25, 17, 1);
                r.start(56, floor);
                r.addRect(HINT, 0, 100, floor, 80, floor - 64, 144, floor, 33);
                r.add(BONUS, 0, 120, floor - 4);
                r.add(SUCK_STONE, 0, 140, floor);
                r.add(BONUS, 0, 200, 15 * 16 - 4);
                r.add(CRAWL_MONSTER, 0, 330, floor);
                r.add(WOOD_BOX, 0, 470, floor);
                r.add(SHARP_STUMP, 0, 540, floor);
                // The key and the key door carry the same parameter, 1.
                r.add(KEY, 0, 600, floor - 4, 1);
                r.add(KEY_DOOR, 0, 680, floor, 1);
                r.exit(1);
                return r;
            case 1:
                // Taller room: it starts on a high ledge under a camera height limit
                r = new Room(48, 30);
                floor = r.floorY();
                // The ledge covers columns 1-8 of row 11: x 16-143, with its top at y 176, where
                // the hero starts.
                r.fill(1, 11, 8, 11, 1);
                r.start(56, 176);
                r.addRect(CAMERA_CONTROL, 0, 64, 176, 16, 100, 140, 176, 2, floor + 16, 0, 0);
                // Keeps the ring's id so that the switch can name it as its parameter. HIDDEN
                // keeps the ring out until the switch is pressed, as RoomOneTest checks.
                int ring = r.add(MAGIC_RING, HIDDEN, 250, floor - 4, 1);
                r.add(SWITCH, 0, 200, floor, ring);
                r.add(ONE_WAY_DOOR, 0, 300, floor);
                // The rect from floor - 128 to floor sets the elevator's travel range.
                r.addRect(ELEVATOR, 0, 380, floor, 356, floor - 128, 404, floor);
                r.add(FRAGILE_BRICK, 0, 460, floor - 32);
                r.add(AIR_STREAM, 0, 530, floor);
                // The rect from x 570-690 by y 358-408 bounds where the fly moves.
                r.addRect(FLY_MONSTER, 0, 620, floor - 60, 570, floor - 90, 690, floor - 40);
                r.add(BOMB_MONSTER, 0, 650, floor);
                // Row 27 lies just above the floor rows 28-29; columns 37-38 span x 592-623.
                r.fill(37, r.h - 3, 38, r.h - 3, 2); // hazard tiles on the floor
                r.add(STING_BALL, 0, 640, floor - 100);
                r.exit(2);
                return r;
            case 2:
                r = new Room(48, 20);
                floor = r.floorY();
                r.fill(14, 16, 15, 17, 1); // the wall auto-scroll can crush the hero against
                r.fill(20, 15, 25, 15, 1);
                r.start(56, floor);
                r.addRect(CAMERA_CONTROL, 0, 128, floor, 112, 0, 144, floor, 0, 740, 0, 0);
                r.add(BOMB_STONE, 0, 330, floor);
                r.add(SMALL_STONE, 0, 420, floor);
                r.add(LARGE_STONE, 0, 480, floor);
                r.add(WHIRLWIND, 0, 600, floor);
                r.add(BONUS, 0, 650, floor - 4);
                r.exit(3);
                return r;
            default:
                r = new Room(48, 20);
                floor = r.floorY();
                r.fill(36, 16, 37, 17, 1);
                r.fill(38, 15, 41, 15, 1);
                r.start(56, floor);
                // The scene below refers to the trigger by this id.
                int trigger = r.addRect(SCENE_TRIGGER, 0, 112, floor, 96, 0, 128, floor);
                // The camera follows the trigger's path to the arena and back; the hero walks on.
                r.scenes.add(new int[][] { { 40 }, { trigger, 0, 0, 112, floor, 0, 60, 0, 420, floor, 0, 120, 0, 160, floor, 0 },
                        { 0, 0, 1, 112, floor, 0, 60, 0, 160, floor, 0 } });
                // The arena is a little wider than the screen (the camera keeps its last x once the
                // view reaches the right bound): stones to fire on the left, the boss on the right
                r.addRect(CAMERA_CONTROL, 0, 320, floor, 300, 0, 330, floor, 1, 300, 560, 1);
                r.add(SUCK_STONE, 0, 345, floor);
                r.add(SUCK_STONE, 0, 370, floor);
                r.add(SUCK_STONE, 0, 395, floor);
                r.add(SUCK_STONE, 0, 420, floor);
                // Parameter 3 is passed through as the boss record's only parameter.
                r.addRect(BOSS1, 0, 480, floor, 440, floor - 60, 530, floor, 3);
                r.add(TIME_GATE, 0, 720, floor, 1);
                return r;
        }
    }

    // ---------------------------------------------------------------- packed files, strings, sounds

    /** u16 count, count x u32 end offsets (from the end of the table), then the entries. */
    static void writePacked(String name, List<byte[]> entries) throws IOException {
        // The offsets are cumulative: entries of 10, 20 and 5 bytes give 10, 30 and 35. An empty
        // entry repeats the previous offset.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, name)));
        out.writeShort(entries.size());
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        out.close();
    }

    static void writeStrings() throws IOException {
        // 62 strings, indices 0-61. Indices left unset stay as empty strings, so every slot can
        // still be written.
        String[] s = new String[62];
        java.util.Arrays.fill(s, "");
        s[3] = "按任意键";
        s[4] = "开";
        s[5] = "关";
        s[8] = "按左软键跳过";
        s[9] = "继续";
        s[10] = "音乐";
        s[11] = "操作";
        s[12] = "重新开始";
        s[13] = "返回主菜单";
        s[17] = "是否退出?";
        s[18] = "是否重新开始?";
        s[19] = "是否返回主菜单?";
        s[20] = "新游戏";
        s[21] = "继续游戏";
        s[22] = "音乐";
        s[23] = "操作";
        s[24] = "关于";
        s[25] = "退出";
        s[28] = "失败";
        s[31] = "奖励";
        s[32] = "时间";
        s[33] = "按确认键或5吸收前方的怪物，再按一次发射出去";
        s[34] = "下落时按住跳跃键可以在空中漂浮";
        s[35] = "拿到钥匙才能打开钥匙门";
        s[36] = "踩下开关，门就会打开";
        s[37] = "集齐魔法戒指才能通过时间之门";
        // Indices 38-50 all share one warning text.
        for (int i = 38; i <= 50; i++) {
            s[i] = "小心前方的危险";
        }
        String[] names = { "森林", "山谷", "洞穴", "河流", "沙漠", "雪山", "古城", "天空", "火山", "时间之塔" };
        String[] numbers = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
        for (int i = 0; i < 10; i++) {
            // Indices 51-60 are the level titles, one per level, built from numbers[i] and
            // names[i].
            s[51 + i] = "第" + numbers[i] + "关 " + names[i];
        }
        s[61] = "恭喜过关！|你穿过了所有的时间之门|感谢游玩";
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "s")));
        out.writeShort(s.length);
        for (String str : s) {
            // writeUTF writes a u16 byte length followed by modified UTF-8.
            out.writeUTF(str);
        }
        out.close();
    }

    /** 7 WAV effects, an unused entry, then 5 MIDI tracks, each one short tone. */
    static void writeSounds() throws IOException {
        // Indices 0-6 are tones from 440 to 1100 Hz in 110 Hz steps. Index 7 is empty. Indices
        // 8-12 are MIDI notes 60, 62 and so on up to 68.
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            entries.add(wav(440 + 110 * i));
        }
        entries.add(new byte[0]);
        for (int i = 0; i < 5; i++) {
            entries.add(midi(60 + 2 * i));
        }
        writePacked("sound", entries);
    }

    static byte[] wav(int hz) throws IOException {
        int rate = 8000;
        // 8000 samples a second for a tenth of a second gives 800 one-byte samples.
        int n = rate / 10;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // RIFF header fields are little-endian, while DataOutputStream writes big-endian, hence
        // every reverseBytes. 36 + n is the file length after the first 8 bytes.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format 1, mono, a byte rate equal to the sample rate, block align 1, and 8 bits per
        // sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // Unsigned 8-bit samples centred on 128 with an amplitude of 60, so values stay within
            // 68-188.
            out.writeByte((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return bytes.toByteArray();
    }

    static byte[] midi(int note) throws IOException {
        byte[] track = { 0, (byte) 0xc0, 0, 0, (byte) 0x90, (byte) note, 100, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0, 0,
                (byte) 0xff, 0x2f, 0 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Standard MIDI header: 6 bytes long, format 0, one track, 480 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sprite table and images

    /** Frames as { x, y, height, width }; actions as frame lists. */
    static byte[] spriteBody(int flags, int[][] frames, int[][] actions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An int of flags, a u16 frame count, then four u16 per frame, with height before width,
        // then a byte action count and per action a byte length and byte frame indices.
        out.writeInt(flags);
        out.writeShort(frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                out.writeShort(v);
            }
        }
        out.writeByte(actions.length);
        for (int[] a : actions) {
            out.writeByte(a.length);
            for (int v : a) {
                out.writeByte(v);
            }
        }
        return bytes.toByteArray();
    }

    static int[][] sameFrames(int count, int w, int h) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            // The order is height, then width, to match spriteBody's { x, y, height, width }.
            frames[i] = new int[] { 0, 0, h, w };
        }
        return frames;
    }

    /**
     * Writes "a": u16 40, then for each class a share byte and its room mask, then per class
     * either its bare flags int (if shared) or a u16 length and a sprite body.
     */
    static void writeSprites(long[] masks) throws IOException {
        // The effect image (28) is always kept; the hero's class is in every room anyway.
        masks[28] = -1L;
        int[] share = new int[40];
        // The high bit 0x80 marks a shared sprite, and the low bits name the class whose sprite is
        // used.
        share[27] = 0x80 | 26; // boss 2's second form draws with the first one's sprite
        share[35] = 0x80 | 7;
        share[36] = 0x80 | 3; // camera control, entry point and trigger are never drawn
        share[37] = 0x80 | 3;
        share[39] = 0x80 | 3;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "a")));
        out.writeShort(40);
        for (int i = 0; i < 40; i++) {
            out.writeByte(share[i]);
            out.writeLong(masks[i]);
        }
        for (int i = 0; i < 40; i++) {
            // Shared classes carry no body, only their class flags.
            if (share[i] != 0) {
                out.writeInt(CLASS_FLAGS[i]);
                continue;
            }
            byte[] body;
            if (i == HERO) {
                // 59 actions of one frame; 1 (run) alternates, 58 (dying) lasts 16 frames
                int[][] actions = new int[59][];
                for (int a = 0; a < 59; a++) {
                    actions[a] = new int[] { 0 };
                }
                actions[1] = new int[] { 0, 1 };
                actions[58] = new int[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
                // The hero has two 20 x 30 frames; every action other than 1 and 58 shows frame 0.
                body = spriteBody(0, sameFrames(2, 20, 30), actions);
            } else if (i < 33) {
                // Types 1-32 get one frame of their SIZES entry and their class flags.
                body = spriteBody(CLASS_FLAGS[i], sameFrames(1, SIZES[i][0], SIZES[i][1]), new int[][] { { 0 } });
            } else if (i == 33) {
                body = spriteBody(0, hudFrames(), new int[][] { { 0 } });
            } else if (i == 34) {
                // glyphs 0-58, game over 80-85, level complete 90-95
                int[][] frames = sameFrames(96, 0, 0);
                for (int f = 0; f < 96; f++) {
                    // Frames 59-79 and 86-89 stay 0 x 0.
                    if (f <= 58) {
                        frames[f] = new int[] { 0, 0, 14, 12 };
                    } else if (f >= 80 && f <= 85) {
                        frames[f] = new int[] { 0, 0, 24, 100 };
                    } else if (f >= 90) {
                        frames[f] = new int[] { 0, 0, 30, 90 };
                    }
                }
                body = spriteBody(0, frames, new int[][] { { 0 } });
            } else if (i == 38) {
                int[][] frames = { { 0, 0, 12, 12 }, { 0, 0, 12, 12 }, { 0, 0, 12, 12 }, { 0, 0, 16, 10 } };
                body = spriteBody(0, frames, new int[][] { { 0 } });
            } else {
                body = spriteBody(CLASS_FLAGS[i], sameFrames(1, 0, 0), new int[][] { { 0 } });
            }
            out.writeShort(body.length);
            out.write(body);
        }
        out.close();
    }

    /** HUD frames by the numbers drawHud and the menus draw; unused ones are empty. */
    static int[][] hudFrames() {
        // 80 frames, all empty until set. Frames 0-9 are 10 x 14, and 19-24 are 16 x 16. Each
        // sized entry is { frame, width, height } and is applied last, so it overrides earlier
        // values.
        int[][] frames = sameFrames(80, 0, 0);
        int[][] sized = { { 10, 10, 14 }, { 11, 18, 16 }, { 12, 12, 12 }, { 13, 12, 12 }, { 14, 12, 12 }, { 15, 12, 12 },
                { 16, 212, 34 }, { 17, 28, 26 }, { 18, 18, 20 }, { 25, 46, 40 }, { 27, 46, 40 }, { 28, 14, 14 },
                { 29, 14, 14 }, { 30, 14, 14 }, { 31, 100, 20 }, { 32, 20, 8 }, { 34, 124, 24 }, { 35, 20, 20 },
                { 74, 10, 16 }, { 75, 10, 16 }, { 78, 16, 10 }, { 79, 16, 10 } };
        for (int i = 0; i < 10; i++) {
            frames[i] = new int[] { 0, 0, 14, 10 };
        }
        for (int i = 19; i <= 24; i++) {
            frames[i] = new int[] { 0, 0, 16, 16 };
        }
        for (int[] s : sized) {
            frames[s[0]] = new int[] { 0, 0, s[2], s[1] };
        }
        return frames;
    }

    /**
     * Goes up by one with each image written, so the order of image calls decides each file's
     * colour.
     */
    static int colourIndex;

    static void image(String path, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Golden-angle hues keep neighbouring files apart
        int rgb = Color.HSBtoRGB((colourIndex++ * 0.618034f) % 1f, 0.6f, 0.85f) & 0xffffff;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        // ImageIO writes PNG data even to names with no extension, such as "t11".
        ImageIO.write(img, "png", new File(OUT, path));
    }

    static void writeImages() throws IOException {
        String[] sheets = { "t11", "t12", "t21", "t22", "t31", "t32", "wl" };
        for (String s : sheets) {
            image(s, 64, 64);
        }
        for (int i = 0; i < IMAGE_PATHS.length; i++) {
            // The second file of a shared pair is skipped, because the first one is written large
            // enough for both.
            if (i > 0 && IMAGE_PATHS[i].equals(IMAGE_PATHS[i - 1])) {
                continue;
            }
            int w = SIZES[i][0];
            int h = SIZES[i][1];
            // Takes the larger frame of the pair: 9 (16 x 16) and 10 (32 x 32) give 32 x 32, and
            // 29 (12 x 12) and 30 (16 x 96) give 16 x 96.
            if (i + 1 < IMAGE_PATHS.length && IMAGE_PATHS[i].equals(IMAGE_PATHS[i + 1])) {
                w = Math.max(w, SIZES[i + 1][0]);
                h = Math.max(h, SIZES[i + 1][1]);
            }
            image(IMAGE_PATHS[i], w, h);
        }
        image("if", 212, 40);
        image("cf", 100, 30);
        image("Chinese_01.png", 100, 30);
        image("sign", 12, 16);
        image("loading.png", 44, 52);
        int[][] splash = { { 240, 320 }, { 222, 96 }, { 120, 60 }, { 240, 58 }, { 60, 40 }, { 60, 30 }, { 40, 40 }, { 30, 30 },
                { 12, 12 } };
        for (int i = 0; i < 9; i++) {
            // Writes bj01.png to bj09.png, each sized from the matching row of splash.
            image("bj0" + (i + 1) + ".png", splash[i][0], splash[i][1]);
        }
        image("logo1.png", 120, 80);
        image("logo2.png", 100, 60);
        image("moregame.png", 120, 24);
        // This goes into the logoGJ directory that main creates first.
        image("logoGJ/last.png", 160, 120);
    }
}
