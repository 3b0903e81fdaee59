import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a room, whatever its class: the type id (its index in the sprite table) picks
 * the behaviour. Positions are 8-bit fixed point at the actor's bottom centre.
 */
final class Actor {

    // Type ids
    private static final int HERO = 0;
    private static final int BONUS = 1;
    private static final int BLACK_HOLE = 3;
    private static final int BOMB_MONSTER = 4;
    private static final int CRAWL_MONSTER = 5;
    private static final int FLY_MONSTER = 6;
    private static final int ONE_WAY_DOOR = 8;
    private static final int SWITCH = 12;
    private static final int AIR_STREAM = 13;
    private static final int ELEVATOR = 20;
    private static final int MAGIC_RING = 21;
    private static final int FRAGILE_BRICK = 22;
    private static final int TIME_GATE = 23;
    private static final int WHIRLWIND = 24;
    private static final int BOSS1 = 25;
    private static final int BOSS2 = 26;
    private static final int BOSS2_LAST = 27;
    private static final int EFFECT = 28;
    private static final int KEY = 29;
    private static final int KEY_DOOR = 30;
    private static final int HINT = 32;
    private static final int CAMERA_CONTROL = 36;
    private static final int ENTRY_POINT = 37;
    private static final int SCENE_TRIGGER = 39;

    // Key masks as GameCanvas.keyToMask gives them
    private static final int KEY_UP = 1;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_1 = 32;
    private static final int KEY_3 = 128;
    private static final int KEY_7 = 2048;
    private static final int KEY_FIRE = 1048576;
    private static final int JUMP_KEYS = KEY_UP | KEY_1 | KEY_3;

    private static final int DYING = 58;
    private static final int JUMP_SPEED = 11;

    static Actor hero;
    /** Key bits (1, 2, 4, 8) picked up in this level */
    static int keys;
    /** Gate bits of the magic rings picked up in this level */
    static int gate;
    static int bonusCount;
    static boolean doorOpen;
    static boolean lockCameraY;
    static boolean holdCamera;
    /** The hero takes at most one hit a frame; GameCanvas clears this after the actors' turn */
    static boolean touchedThisFrame;
    static short[] tempRect = new short[4];
    private static short[] otherRect = new short[4];
    private static short[] areaRect = new short[4];
    /** Solid actor found by the last blocked() call, or null for a tile */
    private static Actor blocker;
    /** Set while look-around (state 36) is open, so the key 7 that closes it does not reopen it */
    private static boolean lookingAround;

    int actorId;
    int typeId;
    int posX;
    int posY;
    int status;
    int savedStatus;
    int scriptIndex = -1;
    int scriptStep;
    int drawLayer;
    SpriteType aniType;
    Actor target;
    int aiState;
    int linkedShell = -1;
    int edgeHits;
    int stateFlags;

    private int shell;
    private boolean active;
    private boolean facingLeft;
    private int action;
    private int aniFrame;
    private int[] params = new int[0];
    private int velX;
    private int velY;
    private int jumpDx;
    private boolean onGround;
    /** The solid actor the hero stands on */
    private Actor platform;
    private boolean lifted;
    private int invulnerable;
    private int timer;
    private int hitPoints;
    /** Flying after the hero fired it */
    private boolean fired;
    /** Hit by a fired object; removes itself on its next turn */
    private boolean doomed;

    static void resetStatics() {
        hero = null;
        lockCameraY = false;
        holdCamera = false;
        touchedThisFrame = false;
        lookingAround = false;
    }

    static void resetStatics2() {
        doorOpen = false;
    }

    boolean activate(int shell, int actorId) {
        if (active) {
            return false;
        }
        reset();
        active = true;
        this.shell = shell;
        this.actorId = actorId;
        status = 1;
        return true;
    }

    boolean deactivate() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    void reset() {
        active = false;
        status = 0;
        savedStatus = 0;
        scriptIndex = -1;
        scriptStep = 0;
        drawLayer = 0;
        target = null;
        aiState = 0;
        edgeHits = 0;
        stateFlags = 0;
        velX = 0;
        velY = 0;
        jumpDx = 0;
        onGround = false;
        platform = null;
        lifted = false;
        invulnerable = 0;
        timer = 0;
        fired = false;
        doomed = false;
        action = 0;
        aniFrame = 0;
    }

    /** Read the actor's record: type, position, facing and parameters. */
    void load(int id) {
        byte[] data = GameCanvas.actorData;
        int pos = GameCanvas.actorOffsets[id];
        typeId = GameCanvas.readUnsigned(data, pos + 2, 2);
        place(data, pos);
        // The record is its length + 6 bytes long; the parameters start after the spawn rect.
        params = new int[(GameCanvas.readUnsigned(data, pos, 2) - 16) >> 1];
        // Example: a length field of 24 gives (24 - 16) >> 1 = 4 parameters at pos + 22 to pos +
        // 29, the last bytes of the 30-byte record.
        for (int i = 0; i < params.length; i++) {
            params[i] = GameCanvas.combineBytes(data[pos + 22 + 2 * i], data[pos + 23 + 2 * i]);
        }
        aniType = GameCanvas.spriteTypes[typeId];
        // Types 33 and up keep whatever image their sprite type already holds.
        if (typeId < 33) {
            aniType.image = GameCanvas.classImages[typeId];
        }
        drawLayer = typeId == HERO ? 2 : 1;
        setAction(0);
        // A forced spawn is spent once the actor it names has loaded.
        if (GameCanvas.forceSpawnActor == id) {
            GameCanvas.forceSpawnActor = -1;
        }
        // Bosses take their hit points from the first parameter, and each fired hit takes one.
        if (typeId >= BOSS1 && typeId <= BOSS2_LAST) {
            hitPoints = params[0];
        }
        if (typeId == HERO) {
            loadHero(data);
        }
    }

    /** Take position and facing from the record at pos. */
    private void place(byte[] data, int pos) {
        // Record positions are whole pixels, and shifting by 8 makes them fixed point.
        posX = GameCanvas.combineBytes(data[pos + 8], data[pos + 9]) << 8;
        posY = GameCanvas.combineBytes(data[pos + 10], data[pos + 11]) << 8;
        facingLeft = GameCanvas.combineBytes(data[pos + 12], data[pos + 13]) != 0;
    }

    private void loadHero(byte[] data) {
        hero = this;
        // Code 31 starts the level at the hero's own place; any other code is the entry point
        // the hero came in by.
        if (GameCanvas.levelCode != 31) {
            // The loop does not stop at a match, so the last entry point with this code wins.
            for (int id = 0; id < GameCanvas.actorOffsets.length; id++) {
                int pos = GameCanvas.actorOffsets[id];
                if (GameCanvas.readUnsigned(data, pos + 2, 2) == ENTRY_POINT
                        && GameCanvas.combineBytes(data[pos + 22], data[pos + 23]) == GameCanvas.levelCode) {
                    place(data, pos);
                }
            }
        }
        // The look-ahead is set straight to its full 48 px on the side he faces, rather than
        // drifting there as turn() does.
        GameCanvas.cameraShiftX = facingLeft ? -48 : 48;
        GameCanvas.cameraShiftFrames = -1;
        GameCanvas.updateCamera(false);
    }

    /**
     * Every action change restarts at its first frame.
     */
    void setAction(int newAction) {
        action = newAction;
        aniFrame = 0;
    }

    private int frame() {
        byte[] frames = aniType.actions[action];
        // The modulo keeps the index inside the action even if aniFrame has run past its length.
        return frames[aniFrame % frames.length];
    }

    /** Step the animation; true when the action has just played to its end. */
    private boolean animate() {
        if (++aniFrame >= aniType.actions[action].length) {
            aniFrame = 0;
            return true;
        }
        return false;
    }

    /** The actor's box: its frame around the bottom centre, or the spawn rect for area types. */
    private short[] box(short[] rect) {
        // Area types use their spawn rect, 4 shorts per actor id, and ignore position and frame.
        if (typeId == BLACK_HOLE || typeId == HINT || typeId == CAMERA_CONTROL || typeId == ENTRY_POINT
                || typeId == SCENE_TRIGGER) {
            System.arraycopy(GameCanvas.actorRects, actorId << 2, rect, 0, 4);
            return rect;
        }
        // Example: bottom centre (100, 200) and a frame 20 wide and 30 high give the box (90, 170)
        // to (110, 200). Right and bottom are exclusive.
        int f = frame() << 2;
        int width = aniType.frameRects[f + 3];
        rect[0] = (short) ((posX >> 8) - width / 2);
        rect[1] = (short) ((posY >> 8) - aniType.frameRects[f + 2]);
        rect[2] = (short) (rect[0] + width);
        rect[3] = (short) (posY >> 8);
        return rect;
    }

    private boolean touchesHero(int margin) {
        // The hero never touches himself, and a hidden or dying hero touches nothing.
        if (hero == null || hero == this || hero.status == 0 || hero.action == DYING) {
            return false;
        }
        hero.box(otherRect);
        // The margin grows the hero's box on every side, so an actor he only stands beside can
        // still count.
        otherRect[0] -= margin;
        otherRect[1] -= margin;
        otherRect[2] += margin;
        otherRect[3] += margin;
        return GameCanvas.rectsOverlap(box(tempRect), otherRect);
    }

    /** True if solid tiles (1, or 10 outside the map) or a solid actor cover part of the area. */
    private boolean blocked(int x1, int y1, int x2, int y2) {
        blocker = null;
        // Tiles are 16 px and x2, y2 are exclusive, so x 30 to 33 checks columns 1 and 2.
        for (int row = y1 >> 4; row <= (y2 - 1) >> 4; row++) {
            for (int col = x1 >> 4; col <= (x2 - 1) >> 4; col++) {
                // col << 12 turns a tile column into a fixed-point pixel x: 16 px a tile, then 8
                // fraction bits.
                int tile = GameCanvas.getNeighbourTiles(col << 12, row << 12, 0)[0];
                if (tile == 1 || tile == 10) {
                    return true;
                }
            }
        }
        areaRect[0] = (short) x1;
        areaRect[1] = (short) y1;
        areaRect[2] = (short) x2;
        areaRect[3] = (short) y2;
        // Actors are checked only after every tile is clear, so blocker stays null when a tile
        // stops the move. Hidden and fired actors never block.
        for (int s = GameCanvas.firstActive; s >= 0; s = GameCanvas.actorNext[s]) {
            Actor a = GameCanvas.actors[s];
            if (a != this && a.status != 0 && !a.fired && (SpriteType.classFlags[a.typeId] & 0x01) != 0
                    && GameCanvas.rectsOverlap(areaRect, a.box(otherRect))) {
                blocker = a;
                return true;
            }
        }
        return false;
    }

    /** Move dx pixels, one at a time; true if something solid stopped the move. */
    private boolean moveX(int dx) {
        // It moves one pixel at a time so no step skips a wall thinner than dx. A dx of 0 moves
        // nothing and returns false.
        short[] r = box(new short[4]);
        int step = dx > 0 ? 1 : -1;
        for (; dx != 0; dx -= step) {
            // The probe is the one-pixel column just outside the leading edge.
            int col = step > 0 ? r[2] : r[0] - 1;
            if (blocked(col, r[1], col + 1, r[3])) {
                // Bit 0x100 marks a horizontal stop, and updateHero clears it each frame.
                stateFlags |= 0x100;
                return true;
            }
            posX += step << 8;
            GameCanvas.shiftRect(r, step, 0);
        }
        return false;
    }

    private boolean moveY(int dy) {
        short[] r = box(new short[4]);
        int step = dy > 0 ? 1 : -1;
        for (; dy != 0; dy -= step) {
            int row = step > 0 ? r[3] : r[1] - 1;
            // A vertical stop leaves stateFlags alone.
            if (blocked(r[0], row, r[2], row + 1)) {
                return true;
            }
            posY += step << 8;
            GameCanvas.shiftRect(r, 0, step);
        }
        return false;
    }

    /** Take the actor out for the rest of the room; logged classes stay gone for the level. */
    private void remove() {
        // Spawned actors have a negative id and no flag slot. For the others, bit 0x04 marks the
        // record as removed.
        if (actorId >= 0) {
            GameCanvas.actorFlags[actorId] |= 0x04;
        }
        GameCanvas.deactivateActor(shell);
    }

    void update() {
        // This is checked before status, so a doomed actor goes even while hidden.
        if (doomed) {
            remove();
            return;
        }
        if (status == 0) {
            return;
        }
        // A fired object runs no type behaviour and never hurts the hero.
        if (fired) {
            updateFired();
            return;
        }
        switch (typeId) {
            case HERO:
                updateHero();
                return;
            case BONUS:
                if (touchesHero(0)) {
                    bonusCount++;
                    GameCanvas.needsRedraw = true;
                    GameCanvas.playSound(1);
                    remove();
                }
                return;
            case KEY:
            case MAGIC_RING:
                if (touchesHero(0)) {
                    if (typeId == KEY) {
                        // Keys and rings OR their parameter bits into the level-wide masks.
                        keys |= params[0];
                    } else {
                        gate |= params[0];
                    }
                    GameCanvas.playSound(1);
                    remove();
                }
                return;
            case BLACK_HOLE:
                if (touchesHero(0)) {
                    // params[0] and params[1] become the next room and level code, and the
                    // fade-out carries the change.
                    GameCanvas.roomIndex = params[0];
                    GameCanvas.nextLevelCode = params[1];
                    GameCanvas.roomId = 0;
                    GameCanvas.startFadeOut();
                }
                return;
            case TIME_GATE:
                // Every gate bit in params[0] must be held, and the touch is checked only then.
                if ((gate & params[0]) == params[0] && touchesHero(0)) {
                    GameCanvas.levelIndex++;
                    GameCanvas.roomIndex = 0;
                    GameCanvas.changeState(32);
                }
                return;
            case KEY_DOOR:
                // One shared key bit is enough.
                if ((keys & params[0]) != 0 && touchesHero(1)) {
                    GameCanvas.playSound(5);
                    remove();
                }
                return;
            case SWITCH:
                // aiState 1 makes the switch work only once.
                if (aiState == 0 && touchesHero(0)) {
                    aiState = 1;
                    doorOpen = true;
                    GameCanvas.playSound(5);
                    if (params[0] >= 0) {
                        // Clearing bit 0x04 undoes an earlier removal of actor params[0] and
                        // forces it to spawn. A negative parameter names no actor.
                        GameCanvas.actorFlags[params[0]] &= ~0x04;
                        GameCanvas.forceSpawnActor = params[0];
                    }
                }
                return;
            case ONE_WAY_DOOR:
                // doorOpen is shared by every one-way door, and only resetStatics2 clears it.
                if (doorOpen) {
                    remove();
                }
                return;
            case ELEVATOR:
                updateElevator();
                return;
            case FRAGILE_BRICK:
                // The count starts when the hero first stands on the brick and goes on after he
                // leaves. It breaks on the 10th frame.
                if ((timer > 0 || hero != null && hero.platform == this) && ++timer >= 10) {
                    GameCanvas.playSound(6);
                    remove();
                }
                return;
            case AIR_STREAM:
            case WHIRLWIND:
                if (touchesHero(0)) {
                    // lifted makes the hero rise 3 px on his next turn.
                    hero.lifted = true;
                }
                return;
            case CAMERA_CONTROL:
                if (touchesHero(0)) {
                    applyCameraControl();
                    remove();
                }
                return;
            case HINT:
                updateHint();
                return;
            case SCENE_TRIGGER:
                updateTrigger();
                return;
            case EFFECT:
                if (hero != null) {
                    posX = hero.posX;
                    // The effect stays 32 px above the hero's feet.
                    posY = hero.posY - (32 << 8);
                }
                return;
            case BOMB_MONSTER:
            case CRAWL_MONSTER:
                walk();
                break;
            case FLY_MONSTER:
                patrol();
                break;
            case BOSS1:
            case BOSS2:
            case BOSS2_LAST:
                // Hit points are checked before moving, so the boss goes on the turn after its
                // last hit.
                if (hitPoints <= 0) {
                    // The arena lock ends with its boss
                    GameCanvas.lockLeft = -1;
                    GameCanvas.lockRight = -1;
                    remove();
                    return;
                }
                patrol();
                break;
            default:
                break;
        }
        // Only the types that break out of the switch can hurt. Every case that returns never
        // does.
        if ((SpriteType.classFlags[typeId] & 0x02) != 0 && touchesHero(0)) {
            hero.hurt();
        }
    }

    private void updateHero() {
        // The wall bit only marks this frame's stop.
        stateFlags &= ~0x100;
        // Invulnerability counts down even while dying.
        if (invulnerable > 0) {
            invulnerable--;
        }
        if (action == DYING) {
            if (animate()) {
                die();
            }
            return;
        }
        // While look-around is open the hero stands still.
        if (GameCanvas.state == 36) {
            return;
        }
        if (lookingAround) {
            lookingAround = false;
        } else if (GameCanvas.isKeyPressed(KEY_7)) {
            lookingAround = true;
            GameCanvas.changeState(36);
            return;
        }
        int dx = 0;
        // Left wins when both are held, and walking is 3 px a frame.
        if (GameCanvas.isKeyDown(KEY_LEFT)) {
            dx = -3;
            turn(true);
        } else if (GameCanvas.isKeyDown(KEY_RIGHT)) {
            dx = 3;
            turn(false);
        }
        if (onGround) {
            // On the ground the jump drift ends. Keys 1 and 3 jump left and right with 3 px of
            // drift.
            jumpDx = 0;
            if (GameCanvas.isKeyPressed(KEY_UP)) {
                jump(0);
            } else if (GameCanvas.isKeyPressed(KEY_1)) {
                jump(-3);
            } else if (GameCanvas.isKeyPressed(KEY_3)) {
                jump(3);
            }
        } else if (aiState == 1 && (GameCanvas.doubleTapKeys & JUMP_KEYS) != 0) {
            // Long jump: a double tap in the air fires the held object down and the hero jumps off it
            fire(0, 1);
            // A fresh -11 gives a full second jump from where he is.
            velY = -JUMP_SPEED;
        }
        if (GameCanvas.isKeyPressed(KEY_FIRE)) {
            if (aiState == 1) {
                fire(facingLeft ? -1 : 1, 0);
            } else {
                absorb();
            }
        }
        if (dx == 0) {
            // A held direction overrides the jump drift.
            dx = jumpDx;
        }
        if (lifted) {
            velY = -3;
            lifted = false;
        } else {
            // Gravity adds 1 px a frame, up to 8. A jump from -11 is at -10 when first applied, so
            // it rises 10 + 9 + ... + 1 = 55 px, from y 288 to 233.
            if (++velY > 8) {
                velY = 8;
            }
            // Floating: a held jump key slows the fall to 1 px a frame
            if (!onGround && velY > 1 && GameCanvas.isKeyDown(JUMP_KEYS)) {
                velY = 1;
            }
        }
        moveX(dx);
        // A stop either way, landing or hitting his head, ends the vertical speed.
        if (moveY(velY)) {
            velY = 0;
        }
        short[] r = box(new short[4]);
        // Ground is the pixel row just under the box, and it counts only when not rising. platform
        // is null on a tile.
        onGround = velY >= 0 && blocked(r[0], r[3], r[2], r[3] + 1);
        platform = onGround ? blocker : null;
        // The view's edge (auto-scroll, arena lock) can push the hero into a wall: he steps back
        // out, and that wall has stopped him.
        for (int i = 0; i < 16 && blocked(r[0], r[1], r[2], r[3]); i++) {
            stateFlags |= 0x100;
            posX -= 1 << 8;
            GameCanvas.shiftRect(r, -1, 0);
        }
        // Tile 2 at the feet or 15 px up hurts.
        if (GameCanvas.getTileId(posX, posY - (1 << 8)) == 2 || GameCanvas.getTileId(posX, posY - (15 << 8)) == 2) {
            hurt();
        }
        // Actions: 0 stand, 1 walk, 2 rise, 3 fall.
        int next = !onGround ? (velY < 0 ? 2 : 3) : dx != 0 ? 1 : 0;
        // hurt() above may have started the dying action, which must not be replaced.
        if (action == DYING) {
            return;
        }
        if (next != action) {
            setAction(next);
        } else {
            animate();
        }
    }

    private void jump(int dx) {
        velY = -JUMP_SPEED;
        jumpDx = dx;
        onGround = false;
        if (dx != 0) {
            turn(dx < 0);
        }
        GameCanvas.playSound(0);
    }

    /** Turn the hero; the camera's look-ahead drifts 4 px a frame to 48 px the way he faces. */
    private void turn(boolean left) {
        if (left == facingLeft) {
            return;
        }
        facingLeft = left;
        // Example: from +48, turning left gives distance -96, step -4 and 23 frames.
        int distance = (left ? -48 : 48) - GameCanvas.cameraShiftX;
        GameCanvas.cameraShiftStep = distance > 0 ? 4 : -4;
        GameCanvas.cameraShiftFrames = Math.abs(distance) / 4 - 1;
    }

    /** Take the nearest absorbable actor within 48 px ahead of the hero. */
    private void absorb() {
        // The zone reaches 48 px past the front edge and is as high as the hero's box.
        short[] zone = box(new short[4]);
        if (facingLeft) {
            zone[2] = zone[0];
            zone[0] -= 48;
        } else {
            zone[0] = zone[2];
            zone[2] += 48;
        }
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int s = GameCanvas.firstActive; s >= 0; s = GameCanvas.actorNext[s]) {
            Actor a = GameCanvas.actors[s];
            if (a != this && a.status != 0 && !a.fired && (SpriteType.classFlags[a.typeId] & 0x04) != 0
                    && GameCanvas.rectsOverlap(zone, a.box(otherRect))) {
                // The nearest is picked by centre distance. On a tie, the first in the active list
                // stays.
                int distance = Math.abs(a.posX - posX);
                if (distance < best) {
                    best = distance;
                    nearest = a;
                }
            }
        }
        if (nearest == null) {
            return;
        }
        target = nearest;
        aiState = 1;
        // Status 0 takes the held object out of updates and collisions, and layer -1 out of
        // drawing. Flag 0x20 marks it held.
        nearest.status = 0;
        nearest.drawLayer = -1;
        if (nearest.actorId >= 0) {
            GameCanvas.actorFlags[nearest.actorId] |= 0x20;
        }
        GameCanvas.playSound(2);
    }

    /** Send the held object off 6 px a frame: sideways (dirX) or down (dirY). */
    private void fire(int dirX, int dirY) {
        Actor object = target;
        aiState = 0;
        target = null;
        object.status = 1;
        object.drawLayer = 1;
        object.fired = true;
        object.velX = dirX * 6;
        object.velY = dirY * 6;
        object.facingLeft = dirX < 0;
        short[] r = box(new short[4]);
        short[] o = object.box(otherRect);
        // The object starts beside the hero, half of both widths from his centre: widths 16 and 24
        // put it 20 px away. Fired down, it starts one object height below his feet.
        object.posX = posX + (dirX * (r[2] - r[0] + o[2] - o[0]) / 2 << 8);
        object.posY = dirY > 0 ? posY + (o[3] - o[1] << 8) : posY;
        GameCanvas.playSound(3);
    }

    /** A fired object: the first breakable actor or boss it meets, a solid tile or the view's edge ends it. */
    private void updateFired() {
        // A fired object moves its full 6 px at once, without the pixel-by-pixel test.
        posX += velX << 8;
        posY += velY << 8;
        short[] r = box(new short[4]);
        for (int s = GameCanvas.firstActive; s >= 0; s = GameCanvas.actorNext[s]) {
            Actor a = GameCanvas.actors[s];
            if (a == this || a == hero || a.status == 0 || a.fired || a.doomed || !GameCanvas.rectsOverlap(r, a.box(otherRect))) {
                continue;
            }
            if (a.typeId >= BOSS1 && a.typeId <= BOSS2_LAST) {
                // A boss loses one hit point per fired object, and the object goes at once.
                a.hitPoints--;
                remove();
                return;
            }
            if ((SpriteType.classFlags[a.typeId] & 0x08) != 0) {
                // Removing another actor here could break the update loop, so it goes on its turn.
                a.doomed = true;
                GameCanvas.playSound(6);
                remove();
                return;
            }
        }
        int cameraX = GameCanvas.cameraX;
        int cameraY = GameCanvas.cameraY;
        // The view is 240 by 288 px from the camera.
        if (r[2] <= cameraX || r[0] >= cameraX + 240 || r[1] >= cameraY + 288 || r[3] <= cameraY
                || blocked(r[0], r[1], r[2], r[3])) {
            remove();
        }
    }

    private void hurt() {
        // He takes at most one hit a frame, and none while blinking, dying or in a cutscene.
        if (touchedThisFrame || invulnerable > 0 || action == DYING || GameCanvas.cutsceneActive) {
            return;
        }
        touchedThisFrame = true;
        GameCanvas.health--;
        GameCanvas.needsRedraw = true;
        GameCanvas.playSound(4);
        if (GameCanvas.health <= 0) {
            setAction(DYING);
        } else {
            // He gets 20 frames of blinking and no damage.
            invulnerable = 20;
        }
    }

    /** The dying action has ended: a life less, then game over or the room again. */
    private void die() {
        GameCanvas.lives--;
        GameCanvas.needsRedraw = true;
        if (GameCanvas.lives <= 0) {
            GameCanvas.changeState(37);
            return;
        }
        // A new life starts with 3 health and replays the current level code.
        GameCanvas.health = 3;
        GameCanvas.nextLevelCode = GameCanvas.levelCode;
        GameCanvas.roomId = 0;
        GameCanvas.startFadeOut();
    }

    /** Walk 1 px a frame and turn at a wall or where the floor ends. */
    private void walk() {
        // The box is taken before the move, so the floor probe is the column just ahead of where
        // he stood.
        short[] r = box(new short[4]);
        int ahead = facingLeft ? r[0] - 1 : r[2];
        // He turns at a wall or where there is no floor under the next pixel.
        if (moveX(facingLeft ? -1 : 1) || !blocked(ahead, r[3], ahead + 1, r[3] + 1)) {
            facingLeft = !facingLeft;
        }
    }

    /** Go left and right 1 px a frame inside the spawn rect. */
    private void patrol() {
        // Patrol ignores walls. Only the spawn rect's edges turn it, after the step that reaches
        // them.
        posX += (facingLeft ? -1 : 1) << 8;
        short[] r = box(new short[4]);
        int i = actorId << 2;
        if (facingLeft ? r[0] <= GameCanvas.actorRects[i] : r[2] >= GameCanvas.actorRects[i + 2]) {
            facingLeft = !facingLeft;
        }
    }

    /** Go up and down 1 px a frame inside the spawn rect, carrying the hero who stands on it. */
    private void updateElevator() {
        if (velY == 0) {
            // A still elevator starts upward.
            velY = -1;
        }
        short[] r = box(new short[4]);
        int i = actorId << 2;
        // It reverses before a step would leave the spawn rect.
        if (r[1] + velY < GameCanvas.actorRects[i + 1] || r[3] + velY > GameCanvas.actorRects[i + 3]) {
            velY = -velY;
        }
        posY += velY << 8;
        if (hero != null && hero.platform == this) {
            // The hero rides along by the same amount, without a wall check.
            hero.posY += velY << 8;
        }
    }

    /** Parameters: kind (0 auto-scroll, 1 arena lock, 2 height limit), a, b, c. */
    private void applyCameraControl() {
        // Any kind other than 0 and 1 sets the height limit.
        switch (params[0]) {
            case 0:
                GameCanvas.autoScroll = true;
                GameCanvas.scrollStopX = params[1];
                break;
            case 1:
                GameCanvas.lockLeft = params[1];
                GameCanvas.lockRight = params[2];
                holdCamera = params[3] != 0;
                break;
            default:
                lockCameraY = true;
                GameCanvas.cameraYLimit = params[1];
                break;
        }
    }

    /** The banner runs the hint's text while the hero touches it. */
    private void updateHint() {
        boolean touching = touchesHero(0);
        if (touching && aiState == 0) {
            aiState = 1;
            GameCanvas.titleText = GameCanvas.strings[params[0]];
            GameCanvas.titleTextWidth = GameCanvas.SMALL_FONT.stringWidth(GameCanvas.titleText);
            // The text starts at x 230.
            GameCanvas.titleX = 230;
            GameCanvas.showTitle = true;
        } else if (!touching && aiState == 1) {
            aiState = 0;
            GameCanvas.showTitle = false;
        }
    }

    /** The hero entering the trigger starts its scene; the trigger goes when the scene ends. */
    private void updateTrigger() {
        if (aiState == 1) {
            if (GameCanvas.activeScene < 0) {
                remove();
            }
            return;
        }
        // Only one scene runs at a time.
        if (GameCanvas.activeScene >= 0 || !touchesHero(0)) {
            return;
        }
        int scene = GameCanvas.findScene(actorId);
        if (scene < 0) {
            return;
        }
        // With no free shell, the trigger waits and tries again next frame.
        Actor effect = GameCanvas.activateActor(-1, false);
        if (effect == null) {
            return;
        }
        effect.typeId = EFFECT;
        effect.aniType = GameCanvas.spriteTypes[EFFECT];
        effect.aniType.image = GameCanvas.classImages[EFFECT];
        effect.drawLayer = 3;
        // One update puts the effect over the hero before it is first drawn.
        effect.update();
        linkedShell = effect.shell;
        aiState = 1;
        GameCanvas.activeScene = scene;
        GameCanvas.cutsceneActive = true;
        GameCanvas.sceneTrackActor = actorId;
        GameCanvas.followActor = this;
    }

    /** Follow the scene script: each step's action and facing from its time on, straight moves between steps. */
    void updateScripted() {
        // Steps are 8 bytes: time (2), action, x (2), y (2), facing.
        byte[] script = GameCanvas.sceneScripts[GameCanvas.activeScene][scriptIndex];
        int steps = script.length >> 3;
        int time = GameCanvas.sceneTime;
        int step = scriptStep;
        // This skips to the last step whose time has come, and scriptStep never goes back.
        while (step + 1 < steps && time >= GameCanvas.readUnsigned(script, step + 1 << 3, 2)) {
            step++;
        }
        int at = step << 3;
        // The scene's first frame always applies the step's action and facing.
        if (step != scriptStep || time == 0) {
            scriptStep = step;
            setAction(script[at + 2] & 0xff);
            facingLeft = script[at + 7] != 0;
        } else {
            animate();
        }
        int x = GameCanvas.combineBytes(script[at + 3], script[at + 4]);
        int y = GameCanvas.combineBytes(script[at + 5], script[at + 6]);
        if (step + 1 < steps) {
            int t0 = GameCanvas.readUnsigned(script, at, 2);
            int t1 = GameCanvas.readUnsigned(script, at + 8, 2);
            // Example: x 100 at time 10 and x 140 at time 20 give x 120 at time 15.
            if (t1 > t0 && time > t0) {
                x += (GameCanvas.combineBytes(script[at + 11], script[at + 12]) - x) * (time - t0) / (t1 - t0);
                y += (GameCanvas.combineBytes(script[at + 13], script[at + 14]) - y) * (time - t0) / (t1 - t0);
            }
        }
        posX = x << 8;
        posY = y << 8;
    }

    void renderSelf(Graphics g) {
        // The hero blinks while he cannot be hurt
        if (invulnerable > 0 && (invulnerable & 2) != 0) {
            return;
        }
        int f = frame();
        int rect = f << 2;
        aniType.renderFrame(f, (posX >> 8) - aniType.frameRects[rect + 3] / 2 - GameCanvas.cameraX,
                (posY >> 8) - aniType.frameRects[rect + 2] - GameCanvas.cameraY, facingLeft, false);
    }
}
