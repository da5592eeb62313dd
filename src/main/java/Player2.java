/*
 * Moves, animates and draws one character on a tile map, and turns key presses into changes of its
 * state. update() runs once per tick. It picks a frame table by role, state and dirX, moves the
 * body through walk, moveByForce, floatMove or slide, and records drawX, drawY and the shadow
 * position that render() later passes to SpriteRenderer. The movement methods probe points just
 * ahead of the body against the GameMap walkability, box and area queries. When a probe is blocked
 * they snap the coordinate to the blocking edge and clear the shared canMoveX or canMoveY flag.
 * keyPressed and keyReleased change state through setState, which resets step, so the next update
 * starts the new animation at its first entry. Many fields are static and shared by every
 * instance: the world, the move flags, cooldown, the last transition and the effects list that
 * addEffect fills and updateEffects and drawEffects advance and draw.
 */
import java.util.Vector;

public final class Player2 extends GameObject {
    /**
     * Pixels moved per tick in states 10 and 11, where update passes it to walk with a sign chosen
     * by dirX. It is static, so changing it changes the push and pull speed of every instance at
     * once.
     */
    public static byte pushSpeed = 2;
    /**
     * Role numbers, as init, update and drawFrame switch on them.
     */
    public static final byte ROLE_0 = 0;
    public static final byte ROLE_1 = 1;
    public static final byte ROLE_2 = 2;
    public static final byte ROLE_3 = 3;
    public static final byte ROLE_4 = 4;
    /**
     * Static, so the last constructor call sets the world for every instance. Every method reads
     * the map, stage, forces, players and room index through it.
     */
    public static GameWorld game;
    /**
     * Cleared by the movement methods when a probe blocks that axis. update then overwrites both
     * flags after each walk call, so after a tick they mostly show which axis was being moved
     * rather than whether the move was blocked.
     */
    public static boolean canMoveX = true;
    public static boolean canMoveY = true;
    public static boolean blocked = false;
    public static int selectedIndex = -1;
    /**
     * Copied from the init record (entry 8) and not read again in this class.
     */
    byte variant;
    /**
     * Copied from the init record (entry 11), like variant.
     */
    byte group;
    /**
     * Shared list of int[10] records created by addEffect. updateEffects and drawEffects read [0]
     * and [1] as position, [2] as kind, [4] and [5] as the per-tick velocity, [8] as the frame
     * counter and [9] as the current frame index.
     */
    static Vector effects = new Vector<>();
    /**
     * Per-role clip tables indexed by role 0 to 4. They are instance fields, so each instance
     * loads its own copy the first time init sees that role, and reuses it on later init calls.
     * drawFrame looks up clip rectangles here by the clip byte of each part record.
     */
    short[][][] clipData = new short[5][][];
    /**
     * Per-role frame lists. Each frame is a byte run of 5-byte part records, which drawFrame walks
     * to compose the body.
     */
    byte[][][] frameData = new byte[5][][];
    /**
     * Grid size used by every snap formula of the form p / tileSize * tileSize. With 16, a probe
     * at 37 snaps down to 32, because integer division drops the remainder.
     */
    int tileSize = 16;
    /**
     * Sprite origin that update computes as x and y plus the per-step offsets from table. render
     * reads it on the following render.
     */
    int drawX;
    int drawY;
    int spareX;
    int spareY;
    int spareW;
    int spareH;
    /**
     * Static copies of the last transition, written by setState on whichever instance changed
     * state most recently.
     */
    public static byte previousState;
    public static byte currentState;
    /**
     * update resets these to 0 each tick and the active state branch adds x and y to them. A state
     * branch that never adds leaves the shadow at 0, 0 for that tick.
     */
    int shadowX;
    int shadowY;
    /**
     * Static and decremented by every instance's update, so with two instances updating it falls
     * by two per tick. init sets it back to 0 for all of them.
     */
    static byte cooldown;
    boolean ready;
    /**
     * While true, keyPressed returns before changing anything. keyReleased does not check it.
     */
    static boolean inputLocked = false;
    /**
     * Frame chosen by update from data[step]. It is passed to drawFrame, or in role 0 state 8 it
     * indexes attackFrames in render.
     */
    byte frameId;
    byte role;
    boolean skipDraw;
    /**
     * Arrow kinds passed to drawArrows in states 11 and 10. update sets them from dirX before each
     * use.
     */
    byte pullArrow = 0;
    byte pushArrow = 0;
    /**
     * keyPressed counts this down by one per press until it reaches 0.
     */
    byte keyDelay = 1;
    /**
     * Set by keyReleased in state 10 or 11. update lets the current 8-step cycle finish, then
     * switches to state 87 and clears the flag, so a push or pull stops only at a cycle boundary.
     */
    boolean stopPush = false;
    /**
     * setFacing copies the old facing here before storing the new one.
     */
    byte lastFacing = 1;
    byte facing = 1;
    /**
     * Cycles 0 to 3 inside drawBubbles, one step per call.
     */
    byte bubbleFrame = 0;

    /**
     * Writes the static world reference, so constructing another instance points every existing
     * instance at the new world too.
     */
    public Player2(GameWorld world) {
        game = world;
    }

    /**
     * Unpacks a record of at least 13 shorts: 0 and 1 position, 2 role, 3 state, 4 dirX, 5 and 6
     * booleans (nonzero is true), 7 walkSpeed, 8 variant, 9 ammo, 10 timer, 11 group, 12 speed. It then
     * fixes damage, frame and the 16 by 16 size and loads the assets for the role. A role outside
     * 0 to 4 falls to default and loads nothing. Must run before update or render, because drawFrame
     * indexes the tables loaded here.
     */
    public void init(short[] values) {
        x = values[0];
        y = values[1];
        role = (byte) values[2];
        state = (byte) values[3];
        dirX = (byte) values[4];
        alive = values[5] != 0;
        hidden = values[6] != 0;
        walkSpeed = (byte) values[7];
        variant = (byte) values[8];
        // The byte cast keeps only the low 8 bits and sign-extends them, so a stored 255 becomes
        // -1 and a stored 200 becomes -56.
        ammo = (byte) values[9];
        timer = values[10];
        group = (byte) values[11];
        // Same narrowing as ammo. update forces state 7 when speed is 0 or below, so a stored 128
        // reads back as -128 and sends the character to state 7 on its first update.
        speed = (byte) values[12];
        damage = 10;
        frame = 10;
        // cooldown is static, so this reset clears it for every instance, not just this one.
        cooldown = 0;
        width = 16;
        height = 16;
        // Each role requests its sprite images from SpriteRenderer before the null check, so the
        // images are requested on every init, while the data files load only once per instance and
        // role.
        switch (role) {
            case ROLE_0: {
                SpriteRenderer.getImage(118);
                SpriteRenderer.getImage(119);
                if (clipData[role] == null) {
                    clipData[role] = game.loadShorts2D("role0ClipData.dat");
                    frameData[role] = game.loadBytes2D("eFrame0.dat");
                }
                break;
            }
            case ROLE_1: {
                SpriteRenderer.getImage(121);
                if (clipData[role] == null) {
                    clipData[role] = game.loadShorts2D("role1ClipData.dat");
                    frameData[role] = game.loadBytes2D("eFrame1.dat");
                }
                break;
            }
            case ROLE_2: {
                SpriteRenderer.getImage(123);
                if (clipData[role] == null) {
                    clipData[role] = game.loadShorts2D("role2ClipData.dat");
                    frameData[role] = game.loadBytes2D("eFrame2.dat");
                }
                break;
            }
            case ROLE_3: {
                SpriteRenderer.getImage(125);
                if (clipData[role] == null) {
                    clipData[role] = game.loadShorts2D("role3ClipData.dat");
                    frameData[role] = game.loadBytes2D("eFrame3.dat");
                }
                break;
            }
            case ROLE_4: {
                SpriteRenderer.getImage(127);
                if (clipData[role] == null) {
                    clipData[role] = game.loadShorts2D("role4ClipData.dat");
                    frameData[role] = game.loadBytes2D("eFrame4.dat");
                }
                break;
            }
            default:
                break;
        }
    }

    // True when the point lies outside the current room area (never while walking).
    public boolean outsideArea(int px, int py) {
        // In this class the only callers are the state 10 and 11 branches of walk, where this
        // early return never fires. It matters only for callers that run while state is 4.
        if (state == 4) {
            return false;
        }
        // Reads the held mover's row as [2] minimum x, [3] maximum x, [4] minimum y and
        // [5] maximum y, all inclusive, so a point on an edge counts as inside. Example: with
        // [2]=32 and [3]=160, px=160 is inside and px=161 is outside.
        if (px <= GameMap.movers[game.heldMover][3] && px >= GameMap.movers[game.heldMover][2]
                && py <= GameMap.movers[game.heldMover][5] && py >= GameMap.movers[game.heldMover][4]) {
            return false;
        }
        return true;
    }

    /**
     * Stage 7 movement. It probes three points on the leading edge with isWalkable, over a body
     * that reaches from x-6 to x+22 horizontally and from y-27 to y+12 vertically, larger than the
     * 16-pixel box used elsewhere. There is no branch for negative dy, so upward movement is
     * ignored. A blocked axis snaps to the tile edge, clears its move flag and sets
     * game.slideForce[2].
     */
    public void slide(int dx, int dy) {
        GameMap map = game.map;
        if (game.stage != 7) {
            return;
        }
        if (dx > 0) {
            // All three points at the right edge x+22+dx, at heights y+11, y-27 and y+8, must be
            // walkable before x moves by the full dx.
            if (map.isWalkable(x + 22 + dx, y + 11) && map.isWalkable(x + 22 + dx, y - 27) && map.isWalkable(x + 22 + dx, y + 8)) {
                x += dx;
            } else {
                // Snaps so the right probe edge sits one pixel left of the blocking tile. Example:
                // x=100, dx=4 gives a probe at 126, 126/16*16=112, and 112-22-1=89, so the edge
                // x+22 lands at 111.
                x = (x + 22 + dx) / tileSize * tileSize - 22 - 1;
                canMoveX = false;
                // update's state 45 adds slideForce[2] to the horizontal force it passes back into
                // slide, so a blockage here changes the next tick's push.
                game.slideForce[2] = 2;
            }
        }
        if (dx < 0) {
            if (map.isWalkable(x - 6 + dx, y + 11) && map.isWalkable(x - 6 + dx, y - 27) && map.isWalkable(x - 6 + dx, y + 8)) {
                x += dx;
            } else {
                // Snaps so the left probe edge lands inside the tile after the blocking one.
                // Example: x=40, dx=-4 gives a probe at 30, 30/16*16=16, and 16+16+7=39, so the
                // edge x-6 is at 33.
                x = (x - 6 + dx) / tileSize * tileSize + tileSize + 7;
                canMoveX = false;
                game.slideForce[2] = 2;
            }
        }
        if (dy > 0) {
            if (map.isWalkable(x - 5, y + 12 + dy) && map.isWalkable(x + 8, y + 12 + dy) && map.isWalkable(x + 21, y + 12 + dy)) {
                y += dy;
            } else {
                // Snaps so the foot probe y+12 rests one pixel above the blocking row. Example:
                // y=50, dy=3 gives a probe at 65, 65/16*16=64, and 64-13=51, so y+12 is 63.
                y = (y + 12 + dy) / tileSize * tileSize - 13;
                canMoveY = false;
                game.slideForce[2] = 2;
            }
        }
        // The clamp runs after both axes, so x stays in 7 to GameMap.viewWidth-23 even when the probes find
        // walkable ground beyond the map sides. The upper bound matches the x+22 probe edge.
        x = Math.max(7, x);
        x = Math.min(GameMap.viewWidth - 23, x);
    }

    /**
     * Applies an outside push, which update passes in as game.motionVector for role 0 every tick, but
     * only in stages 1, 3, 6 and 8. The 16 by 16 box covers x to x+width-1 horizontally and
     * y-height to y-1 vertically, so y is one past the bottom row. Each direction tests two
     * corners of its leading side with isSafeSpot. When blocked it snaps and sets the matching
     * game.velocity component to 0.
     */
    public void moveByForce(int dx, int dy) {
        GameMap map = game.map;
        if (game.stage != 1 && game.stage != 3 && game.stage != 6 && game.stage != 8) {
            return;
        }
        if (dx > 0) {
            // Both right-side corners, one pixel inside the bottom and top rows, must be safe
            // spots before x steps.
            if (map.isSafeSpot(x + width + dx, y - 1) && map.isSafeSpot(x + width + dx, y - height + 1)) {
                x += dx;
            } else {
                // Snaps the right edge to the tile boundary. Example: x=30, dx=4 gives
                // 50/16*16=48, and 48-16=32, so x+width touches 48.
                x = (x + width + dx) / tileSize * tileSize - width;
                canMoveX = false;
                game.velocity[0] = 0;
            }
        }
        if (dx < 0) {
            if (map.isSafeSpot(x + dx, y - 1) && map.isSafeSpot(x + dx, y - height + 1)) {
                x += dx;
            } else {
                // Snaps the left edge to the start of the tile after the blocking one. Example:
                // x=20, dx=-6 gives 14/16*16=0, and 0+16=16.
                x = (x + dx) / tileSize * tileSize + tileSize;
                canMoveX = false;
                game.velocity[0] = 0;
            }
        }
        if (dy > 0) {
            if (map.isSafeSpot(x + 1, y + dy) && map.isSafeSpot(x + width - 1, y + dy)) {
                y += dy;
            } else {
                // Snaps y to the top of the blocking row, which puts the last covered row y-1 just
                // above it. Example: y=60, dy=5 gives 65/16*16=64.
                y = (y + dy) / tileSize * tileSize;
                canMoveY = false;
                game.velocity[1] = 0;
            }
        }
        if (dy < 0) {
            if (map.isSafeSpot(x + 1, y - height + dy) && map.isSafeSpot(x + width - 1, y - height + dy)) {
                y += dy;
            } else {
                // Snaps the top edge below the blocking row. Example: y=40, dy=-6, height 16 gives
                // 18/16*16=16, and 16+16+16=48, so the top y-height sits at 32, right after the
                // blocked row 16 to 31.
                y = (y - height + dy) / tileSize * tileSize + tileSize + height;
                canMoveY = false;
                game.velocity[1] = 0;
            }
        }
    }

    /**
     * Movement while game.floating is set. It probes with isOpen instead of isWalkable and also
     * stops at boxes and areas. For each axis an if/else chain runs first: a box hit, then an area
     * inside open tiles, then a closed tile each snap the position, clear the axis flag and switch
     * to state 42. A second full test then decides whether to step, using the possibly snapped
     * coordinate. setState resets step, which update's state 43 relies on when it reads data[step]
     * straight after this call.
     */
    public void floatMove(int dx, int dy) {
        GameMap map = game.map;
        if (!game.floating) {
            return;
        }
        if (dx > 0) {
            // Boxes are checked before areas and tiles. A box at the top or bottom leading corner
            // stops the body at that box's GameMap.sprites x minus width.
            if (map.boxAt(x + width + dx, y - height + 1) != -1) {
                int box = map.boxAt(x + width + dx, y - height + 1);
                x = GameMap.sprites[box][0] - width;
                canMoveX = false;
                setState((byte) 42);
            } else if (map.boxAt(x + width + dx, y - 1) != -1) {
                int box = map.boxAt(x + width + dx, y - 1);
                x = GameMap.sprites[box][0] - width;
                canMoveX = false;
                setState((byte) 42);
            } else if (map.isOpen(x + width + dx, y - 1) && map.isOpen(x + width + dx, y - height + 1)) {
                // A tile can be open and still hold an area, so areas are checked only inside open
                // ground. Either corner's hit stops the body at areas[area][0] minus width.
                if (map.areaAt(x + width + dx, y - height + 1) != -1) {
                    int area = map.areaAt(x + width + dx, y - height + 1);
                    x = GameMap.movers[area][0] - width;
                    canMoveX = false;
                    setState((byte) 42);
                } else if (map.areaAt(x + width + dx, y - 1) != -1) {
                    int area = map.areaAt(x + width + dx, y - 1);
                    x = GameMap.movers[area][0] - width;
                    canMoveX = false;
                    setState((byte) 42);
                }
            } else {
                // Neither open nor boxed: snaps to the tile grid the same way moveByForce does.
                x = (x + width + dx) / tileSize * tileSize - width;
                canMoveX = false;
                setState((byte) 42);
            }
            // Steps only when every leading probe is open and free of areas and boxes. The test
            // runs again on the x the chain above may have changed, so after a snap it usually
            // fails and no extra step is added.
            if (map.isOpen(x + width + dx, y - 1) && map.isOpen(x + width + dx, y - height + 1) && map.areaAt(x + width + dx, y - 1) == -1
                    && map.areaAt(x + width + dx, y - height + 1) == -1 && map.boxAt(x + width + dx, y - height + 1) == -1
                    && map.boxAt(x + width + dx, y - 1) == -1) {
                x += dx;
            }
        }
        if (dx < 0) {
            if (map.boxAt(x + dx, y - height + 1) != -1) {
                int box = map.boxAt(x + dx, y - height + 1);
                // Moving left into a box places x at the box's x plus map.hitWidth, touching its
                // right side.
                x = GameMap.sprites[box][0] + map.hitWidth;
                canMoveX = false;
                setState((byte) 42);
            } else if (map.boxAt(x + dx, y - 1) != -1) {
                int box = map.boxAt(x + dx, y - 1);
                x = GameMap.sprites[box][0] + map.hitWidth;
                canMoveX = false;
                setState((byte) 42);
            } else if (map.isOpen(x + dx, y - 1) && map.isOpen(x + dx, y - height + 1)) {
                if (map.areaAt(x + dx, y - height + 1) != -1) {
                    int area = map.areaAt(x + dx, y - height + 1);
                    // An area to the left puts x two tiles (32 with tileSize 16) to the right of
                    // areas[area][0].
                    x = GameMap.movers[area][0] + 2 * tileSize;
                    canMoveX = false;
                    setState((byte) 42);
                } else if (map.areaAt(x + dx, y - 1) != -1) {
                    int area = map.areaAt(x + dx, y - 1);
                    x = GameMap.movers[area][0] + 2 * tileSize;
                    canMoveX = false;
                    setState((byte) 42);
                }
            } else {
                // Closed tile on the left: x moves to the start of the next tile.
                x = (x + dx) / tileSize * tileSize + tileSize;
                canMoveX = false;
                setState((byte) 42);
            }
            if (map.isOpen(x + dx, y - 1) && map.isOpen(x + dx, y - height + 1) && map.areaAt(x + dx, y - 1) == -1
                    && map.areaAt(x + dx, y - height + 1) == -1 && map.boxAt(x + dx, y - height + 1) == -1 && map.boxAt(x + dx, y - 1) == -1) {
                x += dx;
            }
        }
        if (dy > 0) {
            if (map.boxAt(x + 1, y + dy) != -1) {
                int box = map.boxAt(x + 1, y + dy);
                // Moving down onto a box stops at the box's y minus map.hitHeight.
                y = GameMap.sprites[box][1] - map.hitHeight;
                canMoveY = false;
                setState((byte) 42);
            } else if (map.boxAt(x + width - 1, y + dy) != -1) {
                int box = map.boxAt(x + width - 1, y + dy);
                y = GameMap.sprites[box][1] - map.hitHeight;
                canMoveY = false;
                setState((byte) 42);
            } else if (map.isOpen(x + 1, y + dy) && map.isOpen(x + width - 1, y + dy)) {
                if (map.areaAt(x + 1, y + dy) != -1) {
                    int area = map.areaAt(x + 1, y + dy);
                    // An area below stops y two tiles above areas[area][1].
                    y = GameMap.movers[area][1] - 2 * tileSize;
                    canMoveY = false;
                    setState((byte) 42);
                } else if (map.areaAt(x + width - 1, y + dy) != -1) {
                    int area = map.areaAt(x + width - 1, y + dy);
                    y = GameMap.movers[area][1] - 2 * tileSize;
                    canMoveY = false;
                    setState((byte) 42);
                }
            } else {
                // Closed row below: y snaps to that row's top, with the same formula moveByForce
                // uses.
                y = (y + dy) / tileSize * tileSize;
                canMoveY = false;
                setState((byte) 42);
            }
            if (map.isOpen(x + 1, y + dy) && map.isOpen(x + width - 1, y + dy) && map.areaAt(x + 1, y + dy) == -1
                    && map.areaAt(x + width - 1, y + dy) == -1 && map.boxAt(x + 1, y + dy) == -1 && map.boxAt(x + width - 1, y + dy) == -1) {
                y += dy;
            }
        }
        if (dy < 0) {
            if (map.boxAt(x + 1, y - height + dy) != -1) {
                int box = map.boxAt(x + 1, y - height + dy);
                // Moving up into a box puts y at the box's y plus height, so the top edge meets
                // it.
                y = GameMap.sprites[box][1] + height;
                canMoveY = false;
                setState((byte) 42);
            } else if (map.boxAt(x + width - 1, y - height + dy) != -1) {
                int box = map.boxAt(x + width - 1, y - height + dy);
                y = GameMap.sprites[box][1] + height;
                canMoveY = false;
                setState((byte) 42);
            } else if (map.isOpen(x + 1, y - height + dy) && map.isOpen(x + width - 1, y - height + dy)) {
                if (map.areaAt(x + 1, y - height + dy) != -1) {
                    int area = map.areaAt(x + 1, y - height + dy);
                    // An area above puts y at areas[area][1] plus height.
                    y = GameMap.movers[area][1] + height;
                    canMoveY = false;
                    setState((byte) 42);
                } else if (map.areaAt(x + width - 1, y - height + dy) != -1) {
                    int area = map.areaAt(x + width - 1, y - height + dy);
                    y = GameMap.movers[area][1] + height;
                    canMoveY = false;
                    setState((byte) 42);
                }
            } else {
                // Closed row above: the top edge moves to just below it, as in moveByForce.
                y = (y - height + dy) / tileSize * tileSize + tileSize + height;
                canMoveY = false;
                setState((byte) 42);
            }
            if (map.isOpen(x + 1, y - height + dy) && map.isOpen(x + width - 1, y - height + dy) && map.areaAt(x + 1, y - height + dy) == -1
                    && map.areaAt(x + width - 1, y - height + dy) == -1 && map.boxAt(x + 1, y - height + dy) == -1
                    && map.boxAt(x + width - 1, y - height + dy) == -1) {
                y += dy;
            }
        }
        // In state 7 the position is clamped to the map: x to 0 through mapSize[0]*16-8 and y to
        // 16 through mapSize[1]*16, so the top y-height is never above 0. Example: mapSize[0]=20
        // allows x up to 312.
        if (GameCanvas.currentState == GameCanvas.STATE_PLAY) {
            x = (short) Math.max(0, x);
            x = (short) Math.min(x, GameMap.mapSize[0] * 16 - 8);
            y = (short) Math.max(16, y);
            y = (short) Math.min(y, GameMap.mapSize[1] * 16);
        }
    }

    /**
     * Moves the character by dx and dy, with collision rules that depend on state. State 4 tests
     * the 16 by 16 body. States 10 and 11 also test a two-tile region offset from the body by
     * game.pushOffsetX or game.pushOffsetY. Any other state does nothing. In each case several
     * independent blocking checks run in sequence, each able to overwrite x or y, so the last
     * matching one wins, and a final combined test decides whether to add the full dx or dy to the
     * result. In state 4 every block also calls setState(5), which resets step.
     */
    public void walk(int dx, int dy) {
        GameMap map = game.map;
        // No voluntary movement happens while either velocity component is nonzero, as after the
        // state 8 action, until moveByForce zeroes it against a wall.
        if (game.velocity[0] == 0 && game.velocity[1] == 0) {
            if (dx > 0) {
                switch (state) {
                    case 4:
                        // First snap is against a closed tile at the right edge, with the same
                        // formula moveByForce uses.
                        if (!map.isWalkable(x + width + dx, y - 1) || !map.isWalkable(x + width + dx, y - height + 1)) {
                            x = (x + width + dx) / tileSize * tileSize - width;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        // An area ahead stops the right edge at areas[area][0], one column before
                        // the area's x.
                        if (map.areaAt(x + width + dx, y - height + 1) != -1) {
                            int area = map.areaAt(x + width + dx, y - height + 1);
                            x = GameMap.movers[area][0] - width;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + width + dx, y - 1) != -1) {
                            int area = map.areaAt(x + width + dx, y - 1);
                            x = GameMap.movers[area][0] - width;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        // A box ahead stops the right edge at the box's x.
                        if (map.boxAt(x + width + dx, y - height + 1) != -1) {
                            int box = map.boxAt(x + width + dx, y - height + 1);
                            x = GameMap.sprites[box][0] - width;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + width + dx, y - 1) != -1) {
                            int box = map.boxAt(x + width + dx, y - 1);
                            x = GameMap.sprites[box][0] - width;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        // Repeats every probe at the corrected x. Only when all are walkable and
                        // free of areas and boxes does x advance by dx.
                        if (map.isWalkable(x + width + dx, y - 1) && map.isWalkable(x + width + dx, y - height + 1)
                                && map.areaAt(x + width + dx, y - 1) == -1 && map.areaAt(x + width + dx, y - height + 1) == -1
                                && map.boxAt(x + width + dx, y - height + 1) == -1 && map.boxAt(x + width + dx, y - 1) == -1) {
                            x += dx;
                        }
                        break;
                    // State 10 moving right: the leading edge is 3*tileSize ahead of x (48
                    // pixels), probed at y+pushOffsetY-1, y+pushOffsetY-tileSize+1 and
                    // y+pushOffsetY-2*tileSize+1, so a column two tiles tall is tested.
                    case 10:
                        if (!map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - 1)
                                || !map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                || !map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize + 1)) {
                            // Snaps so the leading edge meets the tile line. Example: x=100, dx=2
                            // gives a probe at 150, 150/16*16=144, and 144-48=96.
                            x = (x + tileSize * 3 + dx) / tileSize * tileSize - 3 * tileSize;
                            canMoveX = false;
                        }
                        if (map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1) != -1) {
                            int box = map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1);
                            x = GameMap.sprites[box][0] - tileSize * 3;
                            canMoveX = false;
                        }
                        if (map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1) {
                            int box = map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1);
                            x = GameMap.sprites[box][0] - tileSize * 3;
                            canMoveX = false;
                        }
                        if (map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize + 1) != -1) {
                            int box = map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize + 1);
                            x = GameMap.sprites[box][0] - tileSize * 3;
                            canMoveX = false;
                        }
                        // Area checks use only the bottom and top probes of the column, while
                        // tiles and boxes use all three.
                        if (map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1) != -1) {
                            int area = map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1);
                            x = GameMap.movers[area][0] - 3 * tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1) {
                            int area = map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1);
                            x = GameMap.movers[area][0] - 3 * tileSize;
                            canMoveX = false;
                        }
                        // Keeps the leading edge inside the current room. The room test uses y-1
                        // and does not add pushOffsetY. On failure x becomes movers[heldMover][3]
                        // minus three tiles.
                        if (outsideArea(x + tileSize * 3 + dx, y - 1)) {
                            x = GameMap.movers[game.heldMover][3] - 3 * tileSize;
                            canMoveX = false;
                        }
                        // Same probes again at the corrected x. Any blocked, boxed, area or
                        // out-of-room point cancels the step.
                        if (map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - 1) && map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                && map.isWalkable(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize + 1)
                                && map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1) == -1
                                && map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1
                                && map.boxAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize + 1) == -1
                                && map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - 1) == -1
                                && map.areaAt(x + tileSize * 3 + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1
                                && !outsideArea(x + tileSize * 3 + dx, y - 1)) {
                            x += dx;
                        }
                        break;
                    // State 11 moving right: probes the column at x+dx, shifted by pushOffsetY,
                    // and the body's right edge x+width+dx. Either blockage snaps x.
                    case 11:
                        if (!map.isWalkable(x + dx, y + game.pushOffsetY - 1) || !map.isWalkable(x + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                || !map.isWalkable(x + dx, y + game.pushOffsetY - tileSize + 1)) {
                            // Snaps x down to the tile line through x+dx. Example: x=70, dx=2
                            // gives 72/16*16=64.
                            x = (x + dx) / tileSize * tileSize;
                            canMoveX = false;
                        }
                        if (!map.isWalkable(x + width + dx, y - 1) || !map.isWalkable(x + width + dx, y - height + 1)) {
                            x = (x + width + dx) / tileSize * tileSize - width;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + dx, y + game.pushOffsetY - 1) != -1) {
                            int area = map.areaAt(x + dx, y + game.pushOffsetY - 1);
                            // An area hit by the column sets x to the area's x itself.
                            x = GameMap.movers[area][0];
                            canMoveX = false;
                        }
                        if (map.areaAt(x + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1) {
                            int area = map.areaAt(x + dx, y + game.pushOffsetY - tileSize * 2 + 1);
                            x = GameMap.movers[area][0];
                            canMoveX = false;
                        }
                        if (map.areaAt(x + width + dx, y - 1) != -1) {
                            int area = map.areaAt(x + width + dx, y - 1);
                            // An area hit by the body's right edge stops x one tile before the
                            // area's x.
                            x = GameMap.movers[area][0] - tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + width + dx, y - height + 1) != -1) {
                            int area = map.areaAt(x + width + dx, y - height + 1);
                            x = GameMap.movers[area][0] - tileSize;
                            canMoveX = false;
                        }
                        // The room test here uses x+dx and y-1 and clamps x to
                        // movers[heldMover][3].
                        if (outsideArea(x + dx, y - 1)) {
                            x = GameMap.movers[game.heldMover][3];
                            canMoveX = false;
                        }
                        // Final test repeats every tile and area probe at the corrected x before
                        // stepping.
                        if (map.isWalkable(x + dx, y + game.pushOffsetY - 1) && map.isWalkable(x + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                && map.isWalkable(x + dx, y + game.pushOffsetY - tileSize + 1) && map.isWalkable(x + width + dx, y - 1)
                                && map.isWalkable(x + width + dx, y - height + 1) && map.areaAt(x + dx, y + game.pushOffsetY - 1) == -1
                                && map.areaAt(x + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1 && map.areaAt(x + width + dx, y - 1) == -1
                                && map.areaAt(x + width + dx, y - height + 1) == -1 && !outsideArea(x + dx, y - 1)) {
                            x += dx;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Moving left mirrors the rightward rules, with probes at x+dx on the left edge of the
            // body.
            if (dx < 0) {
                switch (state) {
                    case 4:
                        if (!map.isWalkable(x + dx, y - 1) || !map.isWalkable(x + dx, y - height + 1)) {
                            // Snaps the left edge to the start of the tile after the blocking one.
                            // Example: x=33, dx=-2 gives 31/16*16=16, and 16+16=32.
                            x = (x + dx) / tileSize * tileSize + tileSize;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + dx, y - height + 1) != -1) {
                            int area = map.areaAt(x + dx, y - height + 1);
                            // An area to the left places x two tiles to the right of
                            // areas[area][0], the same rule floatMove uses.
                            x = GameMap.movers[area][0] + 2 * tileSize;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + dx, y - 1) != -1) {
                            int area = map.areaAt(x + dx, y - 1);
                            x = GameMap.movers[area][0] + 2 * tileSize;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + dx, y - height + 1) != -1) {
                            int box = map.boxAt(x + dx, y - height + 1);
                            // A box to the left places x at the box's x plus map.hitWidth.
                            x = GameMap.sprites[box][0] + map.hitWidth;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + dx, y - 1) != -1) {
                            int box = map.boxAt(x + dx, y - 1);
                            x = GameMap.sprites[box][0] + map.hitWidth;
                            canMoveX = false;
                            setState((byte) 5);
                        }
                        // Final all-clear test for the leftward step at the corrected x.
                        if (map.isWalkable(x + dx, y - 1) && map.isWalkable(x + dx, y - height + 1) && map.areaAt(x + dx, y - 1) == -1
                                && map.areaAt(x + dx, y - height + 1) == -1 && map.boxAt(x + dx, y - height + 1) == -1
                                && map.boxAt(x + dx, y - 1) == -1) {
                            x += dx;
                        }
                        break;
                    // State 10 moving left: the leading edge is two tiles left of x. Tile and box
                    // blockages share one combined test and one snap.
                    case 10:
                        if (!map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - 1)
                                || !map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                || !map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize + 1)
                                || map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - 1) != -1
                                || map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1
                                || map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize + 1) != -1) {
                            // Example: x=100, dx=-2 probes 66, 66/16*16=64, and 64+48=112, so the
                            // leading edge x-32 sits at 80, the start of the tile after the
                            // blocked one.
                            x = (x - tileSize * 2 + dx) / tileSize * tileSize + 3 * tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - 1) != -1) {
                            int area = map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - 1);
                            // An area to the left puts x four tiles (64) past areas[area][0].
                            x = GameMap.movers[area][0] + 4 * tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1) {
                            int area = map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1);
                            x = GameMap.movers[area][0] + 4 * tileSize;
                            canMoveX = false;
                        }
                        if (outsideArea(x - tileSize * 2 + dx, y - 1)) {
                            // Leaving the room on the left clamps x to movers[heldMover][2] plus
                            // two tiles.
                            x = GameMap.movers[game.heldMover][2] + 2 * tileSize;
                            canMoveX = false;
                        }
                        // Repeats the leftward probes at the corrected x before stepping.
                        if (map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - 1) && map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                && map.isWalkable(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize + 1)
                                && map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - 1) == -1
                                && map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1
                                && map.boxAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize + 1) == -1
                                && map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - 1) == -1
                                && map.areaAt(x - tileSize * 2 + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1
                                && !outsideArea(x - tileSize * 2 + dx, y - 1)) {
                            x += dx;
                        }
                        break;
                    // State 11 moving left: probes the column at x+width+dx, shifted by
                    // pushOffsetY, and the body's left edge x+dx.
                    case 11:
                        if (!map.isWalkable(x + width + dx, y + game.pushOffsetY - 1) || !map.isWalkable(x + width + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                || !map.isWalkable(x + width + dx, y + game.pushOffsetY - tileSize + 1)) {
                            // Snaps x down to the tile line through x+width+dx.
                            x = (x + width + dx) / tileSize * tileSize;
                            canMoveX = false;
                        }
                        if (!map.isWalkable(x + dx, y - 1) || !map.isWalkable(x + dx, y - height + 1)) {
                            x = (x + dx) / tileSize * tileSize + tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + width + dx, y + game.pushOffsetY - 1) != -1) {
                            int area = map.areaAt(x + width + dx, y + game.pushOffsetY - 1);
                            // Column area hits put x one tile past the area's x, and body-edge
                            // hits two tiles past it.
                            x = GameMap.movers[area][0] + tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + width + dx, y + game.pushOffsetY - tileSize * 2 + 1) != -1) {
                            int area = map.areaAt(x + width + dx, y + game.pushOffsetY - tileSize * 2 + 1);
                            x = GameMap.movers[area][0] + tileSize;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + dx, y - 1) != -1) {
                            int area = map.areaAt(x + dx, y - 1);
                            x = GameMap.movers[area][0] + tileSize * 2;
                            canMoveX = false;
                        }
                        if (map.areaAt(x + dx, y - height + 1) != -1) {
                            int area = map.areaAt(x + dx, y - height + 1);
                            x = GameMap.movers[area][0] + tileSize * 2;
                            canMoveX = false;
                        }
                        if (outsideArea(x + height + dx, y - 1)) {
                            x = GameMap.movers[game.heldMover][2] - tileSize;
                            canMoveX = false;
                        }
                        // Repeats every probe at the corrected x before the leftward step.
                        if (map.isWalkable(x + width + dx, y + game.pushOffsetY - 1) && map.isWalkable(x + width + dx, y + game.pushOffsetY - tileSize * 2 + 1)
                                && map.isWalkable(x + width + dx, y + game.pushOffsetY - tileSize + 1) && map.isWalkable(x + dx, y - 1)
                                && map.isWalkable(x + dx, y - height + 1) && map.areaAt(x + width + dx, y + game.pushOffsetY - 1) == -1
                                && map.areaAt(x + width + dx, y + game.pushOffsetY - tileSize * 2 + 1) == -1 && map.areaAt(x + dx, y - 1) == -1
                                && map.areaAt(x + dx, y - height + 1) == -1 && !outsideArea(x + width + dx, y - 1)) {
                            x += dx;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Downward moves test the bottom edge y+dy at x+1 and x+width-1, one pixel inside each
            // side of the body.
            if (dy > 0) {
                switch (state) {
                    case 4:
                        if (!map.isWalkable(x + 1, y + dy) || !map.isWalkable(x + width - 1, y + dy)) {
                            // y snaps to the top of the blocking row, so the bottom row y-1 sits
                            // just above it. Example: y=60, dy=5 gives 64.
                            y = (y + dy) / tileSize * tileSize;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + 1, y + dy) != -1) {
                            int area = map.areaAt(x + 1, y + dy);
                            // An area below stops y two tiles above areas[area][1].
                            y = GameMap.movers[area][1] - 2 * tileSize;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + width - 1, y + dy) != -1) {
                            int area = map.areaAt(x + width - 1, y + dy);
                            y = GameMap.movers[area][1] - 2 * tileSize;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + 1, y + dy) != -1) {
                            int box = map.boxAt(x + 1, y + dy);
                            // A box below stops y at the box's y minus map.hitHeight.
                            y = GameMap.sprites[box][1] - map.hitHeight;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + width - 1, y + dy) != -1) {
                            int box = map.boxAt(x + width - 1, y + dy);
                            y = GameMap.sprites[box][1] - map.hitHeight;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        // Final all-clear test for the downward step.
                        if (map.isWalkable(x + 1, y + dy) && map.isWalkable(x + width - 1, y + dy) && map.areaAt(x + 1, y + dy) == -1
                                && map.areaAt(x + width - 1, y + dy) == -1 && map.boxAt(x + 1, y + dy) == -1
                                && map.boxAt(x + width - 1, y + dy) == -1) {
                            y += dy;
                        }
                        break;
                    // State 10 moving down: the region spans x-pushOffsetX to
                    // x-pushOffsetX+2*tileSize horizontally, and its leading edge is
                    // y+2*tileSize+dy. Tiles and boxes share one test and one snap.
                    case 10:
                        if (!map.isWalkable(x - game.pushOffsetX + 1, y + tileSize * 2 + dy)
                                || !map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy)
                                || !map.isWalkable(x - game.pushOffsetX + tileSize - 1, y + tileSize * 2 + dy)
                                || map.boxAt(x - game.pushOffsetX + 1, y + tileSize * 2 + dy) != -1
                                || map.boxAt(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy) != -1
                                || map.boxAt(x - game.pushOffsetX + tileSize - 1, y + tileSize * 2 + dy) != -1) {
                            // Example: y=100, dy=2 probes 134, 134/16*16=128, and 128-32=96.
                            y = (y + tileSize * 2 + dy) / tileSize * tileSize - tileSize * 2;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + 1, y + tileSize * 2 + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + 1, y + tileSize * 2 + dy);
                            // An area below puts y four tiles above areas[area][1].
                            y = GameMap.movers[area][1] - 4 * tileSize;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy);
                            y = GameMap.movers[area][1] - 4 * tileSize;
                            canMoveY = false;
                        }
                        // The room test here uses x+1 without pushOffsetX, and clamps y to
                        // movers[heldMover][5] minus two tiles.
                        if (outsideArea(x + 1, y + tileSize * 2 + dy)) {
                            y = GameMap.movers[game.heldMover][5] - 2 * tileSize;
                            canMoveY = false;
                        }
                        // Repeats the downward region probes at the corrected y before stepping.
                        if (map.isWalkable(x - game.pushOffsetX + 1, y + tileSize * 2 + dy) && map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy)
                                && map.isWalkable(x - game.pushOffsetX + tileSize - 1, y + tileSize * 2 + dy)
                                && map.boxAt(x - game.pushOffsetX + 1, y + tileSize * 2 + dy) == -1
                                && map.boxAt(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy) == -1
                                && map.boxAt(x - game.pushOffsetX + tileSize - 1, y + tileSize * 2 + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + 1, y + tileSize * 2 + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + tileSize * 2 + dy) == -1
                                && !outsideArea(x + 1, y + tileSize * 2 + dy)) {
                            y += dy;
                        }
                        break;
                    // State 11 moving down: tests the region's top row at y-height+dy and the
                    // body's bottom edge at y+dy.
                    case 11:
                        if (!map.isWalkable(x - game.pushOffsetX + 1, y - height + dy) || !map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y - height + dy)) {
                            // Snaps the region top to the tile line and adds height back.
                            y = (y - height + dy) / tileSize * tileSize + height;
                            canMoveY = false;
                        }
                        if (!map.isWalkable(x + 1, y + dy) || !map.isWalkable(x + width - 1, y + dy)) {
                            y = (y + dy) / tileSize * tileSize;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + 1, y - height + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + 1, y - height + dy);
                            // Region area hits set y to areas[area][1] minus two tiles plus
                            // height, and body-edge hits set it to areas[area][1] minus two tiles.
                            y = GameMap.movers[area][1] - tileSize * 2 + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height + dy);
                            y = GameMap.movers[area][1] - tileSize * 2 + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x + 1, y + dy) != -1) {
                            int area = map.areaAt(x + 1, y + dy);
                            y = GameMap.movers[area][1] - 2 * tileSize;
                            canMoveY = false;
                        }
                        if (map.areaAt(x + width - 1, y + dy) != -1) {
                            int area = map.areaAt(x + width - 1, y + dy);
                            y = GameMap.movers[area][1] - 2 * tileSize;
                            canMoveY = false;
                        }
                        // Leaving the room clamps y to movers[heldMover][5] plus height.
                        if (outsideArea(x + 1, y - height + dy)) {
                            y = GameMap.movers[game.heldMover][5] + height;
                            canMoveY = false;
                        }
                        // Final combined test for the state 11 downward step.
                        if (map.isWalkable(x - game.pushOffsetX + 1, y - height + dy) && map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y - height + dy)
                                && map.isWalkable(x + 1, y + dy) && map.isWalkable(x + width - 1, y + dy)
                                && map.areaAt(x - game.pushOffsetX + 1, y - height + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height + dy) == -1 && map.areaAt(x + 1, y + dy) == -1
                                && map.areaAt(x + width - 1, y + dy) == -1 && !outsideArea(x + 1, y - height + dy)) {
                            y += dy;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Upward moves test the top edge y-height+dy, one pixel inside each side.
            if (dy < 0) {
                switch (state) {
                    case 4:
                        if (!map.isWalkable(x + 1, y - height + dy) || !map.isWalkable(x + width - 1, y - height + dy)) {
                            // Snaps the top edge below the blocking row, as in moveByForce.
                            y = (y - height + dy) / tileSize * tileSize + tileSize + height;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + 1, y - height + dy) != -1) {
                            int area = map.areaAt(x + 1, y - height + dy);
                            // An area or box above places y at its y plus height, so the top edge
                            // meets it.
                            y = GameMap.movers[area][1] + height;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.areaAt(x + width - 1, y - height + dy) != -1) {
                            int area = map.areaAt(x + width - 1, y - height + dy);
                            y = GameMap.movers[area][1] + height;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + 1, y - height + dy) != -1) {
                            int box = map.boxAt(x + 1, y - height + dy);
                            y = GameMap.sprites[box][1] + height;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        if (map.boxAt(x + width - 1, y - height + dy) != -1) {
                            int box = map.boxAt(x + width - 1, y - height + dy);
                            y = GameMap.sprites[box][1] + height;
                            canMoveY = false;
                            setState((byte) 5);
                        }
                        // Final all-clear test for the upward step.
                        if (map.isWalkable(x + 1, y - height + dy) && map.isWalkable(x + width - 1, y - height + dy)
                                && map.areaAt(x + 1, y - height + dy) == -1 && map.areaAt(x + width - 1, y - height + dy) == -1
                                && map.boxAt(x + 1, y - height + dy) == -1 && map.boxAt(x + width - 1, y - height + dy) == -1) {
                            y += dy;
                        }
                        break;
                    // State 10 moving up: the leading edge is y-height-2*tileSize+dy, 48 pixels
                    // above y when dy is 0.
                    case 10:
                        if (!map.isWalkable(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy)
                                || !map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy)
                                || !map.isWalkable(x - game.pushOffsetX + tileSize - 1, y - height - tileSize * 2 + dy)
                                || map.boxAt(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy) != -1
                                || map.boxAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy) != -1
                                || map.boxAt(x - game.pushOffsetX + tileSize - 1, y - height - tileSize * 2 + dy) != -1) {
                            // Example: y=100, dy=-2 probes 50, 50/16*16=48, and 48+48+16=112, so
                            // the region top y-48 sits at 64, just below the blocked row 48 to 63.
                            y = (y - height - tileSize * 2 + dy) / tileSize * tileSize + tileSize * 3 + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy);
                            // An area above puts y two tiles plus height below areas[area][1].
                            y = GameMap.movers[area][1] + 2 * tileSize + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy);
                            y = GameMap.movers[area][1] + 2 * tileSize + height;
                            canMoveY = false;
                        }
                        if (outsideArea(x + 1, y - height - tileSize * 2 + dy)) {
                            // Leaving the room clamps y to movers[heldMover][4] plus two tiles plus
                            // height.
                            y = GameMap.movers[game.heldMover][4] + 2 * tileSize + height;
                            canMoveY = false;
                        }
                        // Repeats the upward region probes at the corrected y.
                        if (map.isWalkable(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy)
                                && map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy)
                                && map.isWalkable(x - game.pushOffsetX + tileSize - 1, y - height - tileSize * 2 + dy)
                                && map.boxAt(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy) == -1
                                && map.boxAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy) == -1
                                && map.boxAt(x - game.pushOffsetX + tileSize - 1, y - height - tileSize * 2 + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + 1, y - height - tileSize * 2 + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y - height - tileSize * 2 + dy) == -1
                                && !outsideArea(x + 1, y - height - tileSize * 2 + dy)) {
                            y += dy;
                        }
                        break;
                    // State 11 moving up: tests the region's bottom at y+dy and the body's top at
                    // y-height+dy.
                    case 11:
                        if (!map.isWalkable(x - game.pushOffsetX + 1, y + dy) || !map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y + dy)
                                || !map.isWalkable(x - game.pushOffsetX + tileSize - 1, y + dy)) {
                            // Snaps y to the start of the tile after the one through y+dy.
                            y = (y + dy) / tileSize * tileSize + tileSize;
                            canMoveY = false;
                        }
                        if (!map.isWalkable(x + 1, y - height + dy) || !map.isWalkable(x + tileSize - 1, y - height + dy)) {
                            y = (y - height + dy) / tileSize * tileSize + tileSize + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + 1, y + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + 1, y + dy);
                            // Region area hits set y to the area's y, and body-top hits set it to
                            // the area's y plus height.
                            y = GameMap.movers[area][1];
                            canMoveY = false;
                        }
                        if (map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + dy) != -1) {
                            int area = map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + dy);
                            y = GameMap.movers[area][1];
                            canMoveY = false;
                        }
                        if (map.areaAt(x + 1, y - height + dy) != -1) {
                            int area = map.areaAt(x + 1, y - height + dy);
                            y = GameMap.movers[area][1] + height;
                            canMoveY = false;
                        }
                        if (map.areaAt(x + width - 1, y - height + dy) != -1) {
                            int area = map.areaAt(x + width - 1, y - height + dy);
                            y = GameMap.movers[area][1] + height;
                            canMoveY = false;
                        }
                        // Leaving the room clamps y to movers[heldMover][4].
                        if (outsideArea(x + 1, y + dy)) {
                            y = GameMap.movers[game.heldMover][4];
                            canMoveY = false;
                        }
                        // Final combined test for the state 11 upward step.
                        if (map.isWalkable(x - game.pushOffsetX + 1, y + dy) && map.isWalkable(x - game.pushOffsetX + tileSize * 2 - 1, y + dy)
                                && map.isWalkable(x + 1, y - height + dy) && map.isWalkable(x + tileSize - 1, y - height + dy)
                                && map.areaAt(x - game.pushOffsetX + 1, y + dy) == -1
                                && map.areaAt(x - game.pushOffsetX + tileSize * 2 - 1, y + dy) == -1 && map.areaAt(x + 1, y - height + dy) == -1
                                && map.areaAt(x + width - 1, y - height + dy) == -1 && !outsideArea(x + 1, y + dy)) {
                            y += dy;
                        }
                        break;
                    default:
                        break;
                }
            }
            // In state 7 the position is clamped to the map. x tops out at mapSize[0]*16-16 here,
            // versus -8 in floatMove.
            if (GameCanvas.currentState == GameCanvas.STATE_PLAY) {
                x = (short) Math.max(0, x);
                x = (short) Math.min(x, GameMap.mapSize[0] * 16 - 16);
                y = (short) Math.max(16, y);
                y = (short) Math.min(y, GameMap.mapSize[1] * 16);
            }
        }
    }

    /**
     * Queues the shadow, the body and stage-specific extras for SpriteRenderer, using the
     * positions update computed. The only state it changes is bubbleFrame, through drawBubbles.
     * depth is 30+y, so drawing order follows vertical position, unless game.fixedDepth pins it to
     * 40.
     */
    public void render() {
        // Source rectangles {x, y, w, h} in image 119, used for role 0 in state 8 facing dirX 2 or
        // 3 and indexed by frameId.
        byte[][] attackFrames = {{0, 0, 32, 33}, {32, 0, 32, 33}};
        int depth;
        if (!game.fixedDepth) {
            depth = 30 + y;
        } else {
            depth = 40;
        }
        // hidden and skipDraw both suppress all drawing. States 26 and 47 set skipDraw to hide the
        // body or make it blink.
        if (!hidden && !skipDraw) {
            // The shadow image depends on floating, and there is no shadow in stage 5 when not
            // floating. It is drawn at shadowX, shadowY, which stay 0, 0 if the current state did
            // not set them.
            if (!game.floating) {
                if (game.stage != 5) {
                    SpriteRenderer.addImage(-5, shadowX, shadowY, 36, (byte) 0, 25);
                }
            } else {
                SpriteRenderer.addImage(-8, shadowX, shadowY, 36, (byte) 0, 25);
            }
            // This case draws one whole image from attackFrames instead of composing parts with
            // drawFrame.
            if (role == ROLE_0 && state == 8 && (dirX == 2 || dirX == 3)) {
                // facingLeft is passed as the flip flag. update sets it true only for dirX 2, so
                // sprites facing that way are drawn mirrored.
                SpriteRenderer.addImageBytes(119, drawX, drawY, attackFrames[frameId], 36, facingLeft ? (byte) 1 : (byte) 0, depth);
            } else {
                drawFrame(drawX, drawY, frameId, facingLeft, depth);
            }
            // Stage 7 adds an image under the body that alternates with game.tick parity. Even
            // ticks draw 32 wide from u=0 at x-7, and odd ticks draw 37 wide from u=33 at x-10.
            if (game.stage == 7) {
                SpriteRenderer.addImageRegion(8, x - (game.tick % 2 == 0 ? 7 : 10), y + 13, game.tick % 2 == 0 ? 0 : 33, 0,
                        game.tick % 2 == 0 ? 32 : 37, 55, 36, (byte) 0, 24);
            }
            // The bubbles follow player 0, not this instance, and each draw call advances them one
            // frame.
            if (game.stage == 5) {
                drawBubbles(game.players[0].x, game.players[0].y);
            }
        }
    }

    /**
     * Queues arrow sprites from image 23 around px, py. kind picks the layout, and tick drives a
     * two-frame shake through tick % 2. Kinds 0 and 1 draw one arrow, at px-13 or flipped at
     * px+20. Kind 2 draws both at the fixed depth 9002. Kind 3 draws arrows[2] without shake, and
     * kind 4 slides arrows[3] down using tick directly as an index, so tick must then be 0 to 11.
     */
    public static void drawArrows(int px, int py, int kind, int tick) {
        byte[][] arrows = {{0, 3, 9, 11}, {12, 0, 12, 17}, {25, 0, 16, 17}, {42, 1, 7, 11}};
        switch (kind) {
            case 0: {
                // Row [0] holds x offsets and row [1] y offsets per tick parity, so on odd ticks
                // this arrow shifts 3 left and 1 down.
                byte[][] shake = {{0, -3}, {0, 1}};
                // arrows[tick % 2] alternates between the first two source rectangles. Depth is
                // py+200.
                SpriteRenderer.addImageBytes(23, px - 13 + shake[0][tick % 2], py - 20 + shake[1][tick % 2], arrows[tick % 2], 36, (byte) 0, py + 200);
                break;
            }
            case 1: {
                byte[][] shake = {{0, 3}, {0, 1}};
                SpriteRenderer.addImageBytes(23, px + 20 + shake[0][tick % 2], py - 20 + shake[1][tick % 2], arrows[tick % 2], 36, (byte) 1, py + 200);
                break;
            }
            case 2: {
                byte[][] shake = {{0, -3, 0, 3}, {0, 1, 0, 1}};
                // The right arrow reads shake columns 2 and 3, so on odd ticks the pair spreads
                // apart, the left one 3 to the left and the right one 3 to the right, both 1 down.
                SpriteRenderer.addImageBytes(23, px - 13 + shake[0][tick % 2], py - 20 + shake[1][tick % 2], arrows[tick % 2], 36, (byte) 0, 9002);
                SpriteRenderer.addImageBytes(23, px + 20 + shake[0][tick % 2 + 2], py - 20 + shake[1][tick % 2 + 2], arrows[tick % 2], 36, (byte) 1, 9002);
                break;
            }
            case 3:
                // update's state 36 passes its step as tick, but this kind ignores it.
                SpriteRenderer.addImageBytes(23, px, py, arrows[2], 36, (byte) 0, py + 200);
                break;
            case 4:
                // The drop table reaches 14 at tick 6 and holds there. Example: tick 3 draws 6
                // pixels below py.
                SpriteRenderer.addImageBytes(23, px, py + (new byte[]{0, 4, 6, 8, 10, 12, 14, 14, 14, 14, 14, 14})[tick], arrows[3], 36, (byte) 0,
                        py + 200);
                break;
            default:
                break;
        }
    }

    /**
     * Advances this instance by one tick. It decrements the shared cooldown, forces state 7 when
     * speed is 0 or below, then dispatches on role and state. Each state branch picks per-dirX
     * data (a frame id per step) and table (per-step x and y offsets in rows [0] and [1], or a
     * single {x, y} pair), sets facingLeft as render's flip flag, possibly moves, then writes the
     * shadow and draw positions and advances step. Looping states wrap step to 0. One-shot states
     * call setState at the end, which also resets step. Role 0 handles many states, while roles 1
     * to 4 handle only states 4 and 5.
     */
    public void update() {
        // Cleared each tick so that only the active state branch places the shadow.
        shadowX = 0;
        shadowY = 0;
        if (cooldown > 0) {
            cooldown--;
        }
        // When speed is 0 or below, any state other than 7 is replaced and speed is clamped to 0.
        // No role handles state 7 below, so the character keeps its last draw position from then
        // on.
        if (speed <= 0 && state != 7) {
            speed = 0;
            setState((byte) 7);
        }
        switch (role) {
            case ROLE_0:
                // Role 0 gets the wind every tick before its state logic, whatever its state.
                // moveByForce itself does nothing outside stages 1, 3, 6 and 8.
                moveByForce(game.motionVector[0], game.motionVector[1]);
                switch (state) {
                    case 4:
                        // dirX is the facing. As the walk calls below show, 0 and 1 move on y (0
                        // toward smaller y) and 2 and 3 move on x (2 toward smaller x). Only dirX
                        // 2 sets facingLeft, so only that facing is mirrored.
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-3, -3, -3, -3, -3, -3, -3, -3}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-3, -3, -3, -3, -3, -3, -3, -3}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                table = new byte[][]{{-5, -5, -5, -5, -5, -5, -5, -5}, {-4, -4, -3, -3, -4, -4, -3, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-4, -4, -3, -3, -4, -4, -3, -3}};
                                break;
                            default:
                                break;
                        }
                        // setState resets step on entry, and it wraps at data.length below, so
                        // data[step] stays inside this 8-entry table while in state 4.
                        frameId = data[step];
                        // walkSpeed is in pixels per tick. Example: walkSpeed 2
                        // facing dirX 3 calls walk(2, 0). The flags are then overwritten to the
                        // axis being moved, replacing whatever walk set.
                        if (dirX == 1) {
                            walk(0, walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 0) {
                            walk(0, -walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 2) {
                            walk(-walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        } else if (dirX == 3) {
                            walk(walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        }
                        // The shadow is placed under the new x and y, after the move.
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        // The walk cycle loops until a key release or a blockage in walk sets
                        // state 5.
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    case 5:
                        // State 5 is a 13-step loop of a single frame for each facing, with one
                        // fixed {x, y} offset.
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
                                table = new byte[][]{{-3, -4}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                table = new byte[][]{{-3, -3}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
                                table = new byte[][]{{-5, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
                                table = new byte[][]{{-3, -3}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    // State 8 is a one-shot action. At step 3, if all four corners of the 16 by 16
                    // box are safe spots, it sets game.velocity to 7 opposite the facing and adds
                    // a kind 0 effect moving 10 pixels per tick in the facing direction. Example:
                    // dirX 3 sets velocity[0] to -7 and the effect's x velocity to +10. While
                    // velocity is nonzero, walk does nothing.
                    case 8:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{50, 50, 50, 51, 51};
                                table = new byte[][]{{-3, -3, -3, -3, -3}, {-2, -2, -2, -2, -2}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{48, 48, 48, 49, 49};
                                table = new byte[][]{{-8, -8, -8, -9, -9}, {-2, -2, -2, -2, -2}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{0, 0, 0, 1, 1, 6};
                                table = new byte[][]{{-13, -13, -13, -13, -13, -5}, {-2, -2, -2, -2, -2, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{0, 0, 0, 1, 1, 6};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3}, {-2, -2, -2, -2, -2, -3}};
                                break;
                            default:
                                break;
                        }
                        if (step == 3 && game.map.isSafeSpot(x + 1, y - 1) && game.map.isSafeSpot(x + 15, y - 1) && game.map.isSafeSpot(x + 1, y - 15)
                                && game.map.isSafeSpot(x + 15, y - 15)) {
                            switch (dirX) {
                                case 0:
                                    game.velocity[1] = 7;
                                    game.velocity[0] = 0;
                                    // The arguments fill effect[0] to effect[9]: position, kind 0,
                                    // 0, velocity (0, -10), 5, 5, frame counter 0 and frame 0.
                                    addEffect(x + 8, y - 24, 0, 0, 0, -10, 5, 5, 0, 0);
                                    break;
                                case 1:
                                    game.velocity[1] = -7;
                                    game.velocity[0] = 0;
                                    addEffect(x + 8, y, 0, 0, 0, 10, 5, 5, 0, 0);
                                    break;
                                case 2:
                                    game.velocity[1] = 0;
                                    game.velocity[0] = 7;
                                    addEffect(x - 6, y - 20, 0, 0, -10, 0, 5, 5, 0, 0);
                                    break;
                                case 3:
                                    game.velocity[1] = 0;
                                    game.velocity[0] = -7;
                                    addEffect(x + 25, y - 20, 0, 0, 10, 0, 5, 5, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            // After its last frame the action returns to state 5, and setState
                            // resets step.
                            setState((byte) 5);
                        }
                        break;
                    // State 10 loops while pushing. Before walking it sets the held mover's
                    // entry [1] or [0] from the body position (y+32 or y-16 on y, x-32 or
                    // x+16 on x), so that mover moves along with the character. Example: dirX 3
                    // with x=100 stores 116 in movers[heldMover][0]. walk then moves pushSpeed
                    // toward the facing.
                    case 10:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{12, 12, 13, 13, 14, 14, 13, 13};
                                table = new byte[][]{{-4, -4, -3, -3, -4, -4, -3, -3}, {-1, -1, -4, -4, -1, -1, -4, -4}};
                                pushArrow = 2;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{9, 9, 10, 10, 11, 11, 10, 10};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-3, -3, -3, -3, -3, -3, -3, -3}};
                                pushArrow = 2;
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{16, 16, 15, 15, 17, 17, 15, 15};
                                table = new byte[][]{{-10, -10, -6, -6, -11, -11, -6, -6},
                                        {-2, -2, -3, -3, -2, -2, -3, -3}};
                                pushArrow = 1;
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{16, 16, 15, 15, 17, 17, 15, 15};
                                table = new byte[][]{{-1, -1, -3, -3, 0, 0, -3, -3}, {-2, -2, -3, -3, -2, -2, -3, -3}};
                                pushArrow = 0;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (dirX == 1) {
                            GameMap.movers[game.heldMover][1] = y + 32;
                            walk(0, pushSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 0) {
                            GameMap.movers[game.heldMover][1] = y - 16;
                            walk(0, -pushSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 2) {
                            GameMap.movers[game.heldMover][0] = x - 32;
                            walk(-pushSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        } else if (dirX == 3) {
                            GameMap.movers[game.heldMover][0] = x + 16;
                            walk(pushSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        }
                        // Sound 3 plays once per 8-step cycle, at step 4, when sound is on.
                        if (step == 4) {
                            if (GameCanvas.soundOn) {
                                SoundPlayer.play(3);
                            }
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        // Arrows are queued from update, not render, with step as the tick for the
                        // shake.
                        drawArrows(x, y, pushArrow, step);
                        // The stop request is honoured only when the cycle wraps, and it leaves
                        // the character in the holding state 87.
                        if (++step >= data.length) {
                            step = 0;
                            if (stopPush) {
                                setState((byte) 87);
                                stopPush = false;
                            }
                        }
                        break;
                    // State 11 loops while pulling. It uses the same area updates as state 10, but
                    // walk moves opposite the facing. Example: dirX 2 calls walk(+pushSpeed, 0).
                    case 11:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{12, 12, 13, 13, 14, 14, 13, 13};
                                table = new byte[][]{{-4, -4, -3, -3, -4, -4, -3, -3}, {-1, -1, -4, -4, -1, -1, -4, -4}};
                                pullArrow = 2;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{9, 9, 10, 10, 11, 11, 10, 10};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-3, -3, -3, -3, -3, -3, -3, -3}};
                                pullArrow = 2;
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{56, 56, 58, 58, 57, 57, 58, 58};
                                table = new byte[][]{{3, 3, -1, -1, 4, 4, -1, -1}, {-2, -2, -3, -3, -2, -2, -3, -3}};
                                pullArrow = 1;
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{56, 56, 58, 58, 57, 57, 58, 58};
                                table = new byte[][]{{-11, -11, -7, -7, -12, -12, -7, -7},
                                        {-2, -2, -3, -3, -2, -2, -3, -3}};
                                pullArrow = 0;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (dirX == 1) {
                            GameMap.movers[game.heldMover][1] = y + 32;
                            walk(0, -pushSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 0) {
                            GameMap.movers[game.heldMover][1] = y - 16;
                            walk(0, pushSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 2) {
                            GameMap.movers[game.heldMover][0] = x - 32;
                            walk(pushSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        } else if (dirX == 3) {
                            GameMap.movers[game.heldMover][0] = x + 16;
                            walk(-pushSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        }
                        // Same once-per-cycle sound as state 10.
                        if (step == 4) {
                            if (GameCanvas.soundOn) {
                                SoundPlayer.play(3);
                            }
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        // pullArrow uses the same kind per facing that pushArrow does.
                        drawArrows(x, y, pullArrow, step);
                        if (++step >= data.length) {
                            step = 0;
                            if (stopPush) {
                                setState((byte) 87);
                                stopPush = false;
                            }
                        }
                        break;
                    // State 25 is a 13-step one-shot. Step 0 stores targetPoint as the body
                    // position plus a facing offset (80 pixels, or 72 upward). Step 2 spawns
                    // effect 19 and sound 5 there. Steps 6 to 11 move the body toward it and draw
                    // a line between the two. At the end the state returns to 5.
                    case 25:
                        {
                            byte[] offset = {0};
                            switch (dirX) {
                                case 0:
                                    facingLeft = false;
                                    data = new byte[]{33, 33, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 3};
                                    table = new byte[][]{{-4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4},
                                            {-2, -2, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -4}};
                                    offset = new byte[]{0, -72};
                                    break;
                                case 1:
                                    facingLeft = false;
                                    data = new byte[]{31, 31, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 0};
                                    table = new byte[][]{{-4, -4, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -3},
                                            {1, 1, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3}};
                                    offset = new byte[]{0, 80};
                                    break;
                                case 2:
                                    facingLeft = true;
                                    data = new byte[]{35, 35, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 6};
                                    table = new byte[][]{{-13, -13, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5},
                                            {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -3}};
                                    offset = new byte[]{-80, 0};
                                    break;
                                case 3:
                                    facingLeft = false;
                                    data = new byte[]{35, 35, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 6};
                                    table = new byte[][]{{-5, -5, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -3},
                                            {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -3}};
                                    offset = new byte[]{80, 0};
                                    break;
                                default:
                                    break;
                            }
                            frameId = data[step];
                            if (step == 0) {
                                // targetPoint lives on the world, so any other code reading it
                                // sees this character's target for the rest of the action.
                                game.targetPoint = new int[]{x + offset[0], y + offset[1]};
                            }
                            if (step > 0) {
                                // The target marker is queued every step after step 0, at depth
                                // targetPoint y plus 30.
                                SpriteRenderer.addImageRegion(9, game.targetPoint[0], game.targetPoint[1], 7, 0, 16, 16, 36, (byte) 0, game.targetPoint[1] + 30);
                            }
                            if (step == 2) {
                                GameWorld.addEffect(x + offset[0] + 4, y + offset[1] - 7, 19, 0);
                                if (GameCanvas.soundOn) {
                                    SoundPlayer.play(5);
                                }
                            }
                            // Pulled towards the target point during the middle frames.
                            if (step >= 6 && step <= 11) {
                                // Indexed by step-6 for steps 6 to 11. The entries add up to
                                // 12+12+14+14+14+14=80 pixels of travel.
                                byte[] pull = {12, 12, 14, 14, 14, 14};
                                switch (dirX) {
                                    case 0:
                                        y -= pull[step - 6];
                                        break;
                                    case 1:
                                        y += pull[step - 6];
                                        break;
                                    case 2:
                                        x -= pull[step - 6];
                                        break;
                                    case 3:
                                        x += pull[step - 6];
                                        break;
                                    default:
                                        break;
                                }
                                SpriteRenderer.addRect((byte) 3, game.targetPoint[0] + 7, game.targetPoint[1] - 10, x + 7, y - 10, 36, 10049797, 22);
                            }
                            shadowX += x;
                            shadowY += y;
                            drawX = x + table[0][step];
                            drawY = y + table[1][step];
                            if (++step >= data.length) {
                                setState((byte) 5);
                            }
                            break;
                        }
                    // State 26 is a 21-step one-shot handled for dirX 0 and 1. Step 0 spawns
                    // effect 20 at the body, step 8 plays sound 5, and step 10 spawns a second
                    // effect. Steps 10 to 13 move 12 pixels per tick (48 in all), up for dirX 0
                    // and down for dirX 1. At the end the state returns to 5.
                    case 26:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                                table = new byte[][]{{-3}, {-4}};
                                if (step == 0) {
                                    GameWorld.addEffect(x, y - 29, 20, 0);
                                }
                                if (step == 10) {
                                    GameWorld.addEffect(x - 3, y - 21, 21, 0);
                                }
                                // The break here leaves the dirX switch before the skipDraw=false
                                // line below, so the body stays hidden during steps 10 to 13 and
                                // reappears at step 14.
                                if (step >= 10 && step <= 13) {
                                    y -= 12;
                                    skipDraw = true;
                                    break;
                                }
                                skipDraw = false;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
                                table = new byte[][]{{-3}, {-3}};
                                if (step == 0) {
                                    GameWorld.addEffect(x, y + 19, 20, 0);
                                }
                                if (step == 10) {
                                    GameWorld.addEffect(x - 3, y + 27, 22, 0);
                                }
                                if (step >= 10 && step <= 13) {
                                    y += 12;
                                    skipDraw = true;
                                    break;
                                }
                                skipDraw = false;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (step == 8) {
                            if (GameCanvas.soundOn) {
                                SoundPlayer.play(5);
                            }
                        }
                        shadowX += x;
                        shadowY += y;
                        // Each table row has one entry, so the offset is fixed for the whole
                        // action.
                        drawX = x + table[0][0];
                        drawY = y + table[1][0];
                        if (++step >= data.length) {
                            setState((byte) 5);
                        }
                        break;
                    // State 36 is a 37-step one-shot. From step 18 it shows a kind 3 arrow beside
                    // the body. From step 25 it adds the item image chosen by game.itemType, which
                    // must be 0 to 5, and the x offset changes from -3 to -6. At the end the state
                    // returns to 5.
                    case 36:
                        data = new byte[]{0, 0, 18, 18, 19, 19, 18, 18, 19, 19, 18, 18, 19, 19, 18, 18, 19, 19, 20, 20, 20,
                                20, 20, 20, 20, 21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22, 22};
                        table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3,
                                -3, -3, -3, -3, -3, -3, -3, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6}, {-3}};
                        facingLeft = false;
                        if (step >= 25) {
                            byte[][] items = {{42, 0, 21, 17}, {105, 0, 21, 17}, {63, 0, 21, 17}, {0, 0, 21, 17},
                                    {84, 0, 21, 17}, {21, 0, 21, 17}};
                            SpriteRenderer.addImageBytes(63, x - 5 - 10, y - 18, items[game.itemType], 36, (byte) 0, y + 31);
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        // The y offset comes from the one-entry row [1], so it stays at -3 while
                        // only x follows the step.
                        drawY = y + table[1][0];
                        if (step >= 18) {
                            drawArrows(x + 19, y - 28, 3, step);
                        }
                        if (++step >= data.length) {
                            setState((byte) 5);
                        }
                        break;
                    // State 39 is a held pose with no step counter. In stage 4 dirX is forced to 0
                    // and projectile is rewritten every tick with a point 18 right and 16 above the
                    // body, and with [2]=2.
                    case 39:
                        if (game.stage == 4) {
                            dirX = 0;
                        }
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                frameId = 25;
                                table = new byte[][]{{-3, -3}};
                                break;
                            case 1:
                                facingLeft = false;
                                frameId = 23;
                                table = new byte[][]{{-4, -3}};
                                break;
                            case 2:
                                facingLeft = true;
                                frameId = 27;
                                table = new byte[][]{{-3, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                frameId = 27;
                                table = new byte[][]{{-5, -3}};
                                break;
                            default:
                                break;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        if (game.stage == 4) {
                            game.projectile[0] = (short) (x + 18);
                            game.projectile[1] = (short) (y - 16);
                            game.projectile[3] = 0;
                            game.projectile[2] = 2;
                        }
                        break;
                    // State 40 is a 5-step one-shot. In stage 4, step 1 writes projectile like state
                    // 39 but with [2]=0. It then returns to state 5.
                    case 40:
                        if (game.stage == 4) {
                            dirX = 0;
                        }
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{25, 25, 26, 26, 26};
                                table = new byte[][]{{-3, -3, -3, -3, -3}, {-3, -3, -3, -3, -3}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{23, 23, 24, 24, 24};
                                table = new byte[][]{{-4, -4, -3, -3, -3}, {-3, -3, -3, -3, -3}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{27, 27, 28, 28, 28};
                                table = new byte[][]{{-3, -3, -6, -6, -6}, {-3, -3, -3, -3, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{27, 27, 28, 28, 28};
                                table = new byte[][]{{-5, -5, -3, -3, -3}, {-3, -3, -3, -3, -3}};
                                break;
                            default:
                                break;
                        }
                        if (game.stage == 4 && step == 1) {
                            game.projectile[0] = (short) (x + 18);
                            game.projectile[1] = (short) (y - 16);
                            game.projectile[3] = 0;
                            game.projectile[2] = 0;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            setState((byte) 5);
                        }
                        break;
                    // State 41 sets tables only for dirX 2 and 3 and moves 4 pixels per tick, kept
                    // roughly within 0 to 160. Example: x=158 steps to 162, and the next tick sets
                    // it to 160 because the x<160 test fails. The loop ends only from keyReleased
                    // in stage 4.
                    case 41:
                        switch (dirX) {
                            case 2:
                                facingLeft = true;
                                data = new byte[]{54, 54, 55, 55};
                                table = new byte[][]{{-6, -6, -6, -6}, {-1, -1, -1, -1}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{54, 54, 55, 55};
                                table = new byte[][]{{-5, -5, -6, -6}, {-1, -1, -1, -1}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (dirX == 2) {
                            if (x > 0) {
                                x -= 4;
                            } else {
                                x = 0;
                            }
                        } else if (dirX == 3) {
                            if (x < 160) {
                                x += 4;
                            } else {
                                x = 160;
                            }
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    // State 42 is the floating idle: one fixed frame per facing and a fixed -3, -1
                    // offset. step toggles between 0 and 1 but no table is read.
                    case 42:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                frameId = 65;
                                break;
                            case 1:
                                facingLeft = false;
                                frameId = 62;
                                break;
                            case 2:
                                facingLeft = true;
                                frameId = 67;
                                break;
                            case 3:
                                facingLeft = false;
                                frameId = 67;
                                break;
                            default:
                                break;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x - 3;
                        drawY = y - 1;
                        if (++step >= 2) {
                            step = 0;
                        }
                        break;
                    // State 43 moves while floating, 2 pixels per tick in the facing direction.
                    // When floatMove hits something it switches to state 42 and resets step, so
                    // frameId below reads data[0] and the next tick runs the idle branch.
                    case 43:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{64, 64, 65, 65, 66, 66, 65, 65};
                                floatMove(0, -2);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{61, 61, 62, 62, 63, 63, 62, 62};
                                floatMove(0, 2);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{68, 68, 67, 67, 69, 69, 67, 67};
                                floatMove(-2, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{68, 68, 67, 67, 69, 69, 67, 67};
                                floatMove(2, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x - 3;
                        drawY = y - 1;
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    // State 44 is a launched flight. At step 0 the velocity comes from game.canvas
                    // cos and sin of game.aim[0], times game.aim[1], divided by 8000 and narrowed
                    // to byte. Example: a cos result of 4000 with aim[1]=10 gives 40000/8000=5
                    // pixels per tick on x. Steps 1 to 8 apply the velocity, then the state moves
                    // to 46.
                    case 44:
                        facingLeft = false;
                        frameId = 60;
                        if (step == 0) {
                            game.velocity[0] = (byte) (game.canvas.cos(game.aim[0]) * game.aim[1] / 8000);
                            game.velocity[1] = (byte) (game.canvas.sin(game.aim[0]) * game.aim[1] / 8000);
                            // A vertical speed of 0 or less becomes 1, so y always decreases
                            // during the flight.
                            game.velocity[1] = (byte) Math.max(1, game.velocity[1]);
                        }
                        if (step > 0) {
                            x += game.velocity[0];
                            y -= game.velocity[1];
                        }
                        // x is clamped to 0 through GameMap.viewWidth-16 every step. y has no clamp here.
                        x = Math.min(GameMap.viewWidth - 16, x);
                        x = Math.max(0, x);
                        canMoveX = false;
                        canMoveY = true;
                        shadowX += x;
                        shadowY += y;
                        drawX = x - 4;
                        drawY = y - 2;
                        if (++step >= 9) {
                            setState((byte) 46);
                        }
                        break;
                    // State 45 slides every tick using slideForce[0]+slideForce[2] on x and
                    // slideForce[1] on y. No branch here leaves the state.
                    case 45:
                        facingLeft = false;
                        frameId = 0;
                        slide(game.slideForce[0] + game.slideForce[2], game.slideForce[1]);
                        shadowX += x;
                        shadowY += y;
                        canMoveX = false;
                        canMoveY = true;
                        drawX = x - 3;
                        drawY = y - 3;
                        break;
                    // State 46 waits between flights, and only acts in state 7 while
                    // game.levelLost is false. At step 1, if player 0's y is positive, it starts
                    // aiming and resets hurlTick and hurlAnim. At step 2 it returns to
                    // state 44 if that y is still positive, and otherwise resets step and keeps
                    // waiting.
                    case 46:
                        facingLeft = false;
                        frameId = 60;
                        shadowX += x;
                        shadowY += y;
                        drawX = x - 4;
                        drawY = y - 2;
                        if (GameCanvas.currentState == GameCanvas.STATE_PLAY && !game.levelLost) {
                            if (step == 1 && game.players[0].y > 0) {
                                game.aiming = true;
                                game.hurlTick = 0;
                                game.hurlAnim = 0;
                            }
                            if (++step >= 2) {
                                if (game.players[0].y > 0) {
                                    setState((byte) 44);
                                } else {
                                    step = 0;
                                }
                            }
                        }
                        break;
                    // State 47 blinks the body, sets game.bannerShowing at step 8 and then holds.
                    case 47:
                        facingLeft = false;
                        frameId = 59;
                        shadowX += x;
                        shadowY += y;
                        drawX = x - 4;
                        drawY = y - 2;
                        // Blink on odd steps.
                        if (step != 1 && step != 3 && step != 5 && step != 7) {
                            skipDraw = false;
                        } else {
                            skipDraw = true;
                        }
                        // The ending flags are set once, because step never returns to 8.
                        if (step == 8) {
                            game.bannerShowing = true;
                            game.bannerFrame = 0;
                        }
                        // step stays parked at 9, so the blink test keeps the body visible
                        // afterwards.
                        if (++step >= 9) {
                            step = 9;
                        }
                        break;
                    // State 87 holds the pose after a push or pull stops. It keeps the room's
                    // areas entry in line with the body without moving. keyPressed leaves it for
                    // 10 or 11 on a key for the facing axis, or for 5 through the -5/53 release
                    // path.
                    case 87:
                        switch (dirX) {
                            case 0:
                                {
                                    facingLeft = false;
                                    frameId = 13;
                                    table = new byte[][]{{-3, -4}};
                                    GameMap.movers[game.heldMover][1] = y - 16;
                                    break;
                                }
                            case 1:
                                {
                                    facingLeft = false;
                                    frameId = 10;
                                    table = new byte[][]{{-3, -3}};
                                    GameMap.movers[game.heldMover][1] = y + 32;
                                    break;
                                }
                            case 2:
                                {
                                    facingLeft = true;
                                    frameId = 15;
                                    table = new byte[][]{{-6, -4}};
                                    GameMap.movers[game.heldMover][0] = x - 32;
                                    break;
                                }
                            case 3:
                                {
                                    facingLeft = false;
                                    frameId = 15;
                                    table = new byte[][]{{-3, -3}};
                                    GameMap.movers[game.heldMover][0] = x + 16;
                                    break;
                                }
                            default:
                                break;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        break;
                    default:
                        break;
                }
                break;
            // Roles 1 and 3 choose tables first and then walk by walkSpeed along the facing axis, so a
            // dirX outside 0 to 3 keeps the previous tables and does not move.
            case ROLE_1:
                switch (state) {
                    case 4:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{6, 6, 7, 7, 8, 8, 7, 7};
                                table = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -3, -3, -1, -1, -3, -3}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{2, 2, 4, 4, 3, 3, 4, 4};
                                table = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{11, 11, 12, 12, 13, 13, 12, 12};
                                table = new byte[][]{{-3, -3, 0, 0, -3, -3, 0, 0}, {-2, -2, 0, 0, -1, -1, 0, 0}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{11, 11, 12, 12, 13, 13, 12, 12};
                                table = new byte[][]{{-2, -2, -2, -2, -2, -2, -2, -2}, {-2, -2, 0, 0, -1, -1, 0, 0}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (dirX == 1) {
                            walk(0, walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 0) {
                            walk(0, -walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 2) {
                            walk(-walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        } else if (dirX == 3) {
                            walk(walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    case 5:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
                                table = new byte[][]{{-1, -2}};
                                break;
                            case 1:
                                facingLeft = false;
                                // Frame 1 appears only at steps 9 and 12 of this 13-step idle
                                // loop.
                                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1};
                                table = new byte[][]{{-1, -2}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 10};
                                table = new byte[][]{{-2, -2}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 10};
                                table = new byte[][]{{-2, -2}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Role 2 calls walk inside the dirX switch, so an unknown dirX neither moves nor
            // replaces data.
            case ROLE_2:
                switch (state) {
                    case 4:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                table = new byte[][]{{-4, -4, -4, -4, -3, -3, -4, -4}, {-3, -3, -3, -3, -3, -3, -3, -3}};
                                walk(0, -walkSpeed);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                                table = new byte[][]{{-4, -4, -4, -4, -3, -3, -4, -4}, {-1, -1, -3, -3, -1, -1, -3, -3}};
                                walk(0, walkSpeed);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                table = new byte[][]{{-4, -4, -1, -1, -4, -4, -1, -1}, {-3, -3, -4, -4, -3, -3, -4, -4}};
                                walk(-walkSpeed, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                table = new byte[][]{{-3, -3, -1, -1, -3, -3, -1, -1}, {-3, -3, -4, -4, -3, -3, -4, -4}};
                                walk(walkSpeed, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    // Role 2 idles on a single frame with no step counter.
                    case 5:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                frameId = 3;
                                table = new byte[][]{{-4, -2}};
                                break;
                            case 1:
                                facingLeft = false;
                                frameId = 0;
                                table = new byte[][]{{-4, -2}};
                                break;
                            case 2:
                                facingLeft = true;
                                frameId = 6;
                                table = new byte[][]{{-1, -3}};
                                break;
                            case 3:
                                facingLeft = false;
                                frameId = 6;
                                table = new byte[][]{{-1, -3}};
                                break;
                            default:
                                break;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        break;
                    default:
                        break;
                }
                break;
            case ROLE_3:
                switch (state) {
                    case 4:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{6, 6, 7, 7, 8, 8, 7, 7};
                                table = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {-1, -1, -1, -1, -1, -1, -1, -1}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{2, 2, 3, 3, 4, 4, 3, 3};
                                table = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {-1, -1, -1, -1, -1, -1, -1, -1}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{11, 11, 12, 12, 13, 13, 12, 12};
                                table = new byte[][]{{-3, -3, -1, -1, -2, -2, -1, -1}, {-2, -2, -2, -2, -2, -2, -2, -2}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{11, 11, 12, 12, 13, 13, 12, 12};
                                table = new byte[][]{{-1, -1, -1, -1, -3, -3, -1, -1}, {-2, -2, -2, -2, -2, -2, -2, -2}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        if (dirX == 1) {
                            walk(0, walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 0) {
                            walk(0, -walkSpeed);
                            canMoveX = false;
                            canMoveY = true;
                        } else if (dirX == 2) {
                            walk(-walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        } else if (dirX == 3) {
                            walk(walkSpeed, 0);
                            canMoveX = true;
                            canMoveY = false;
                        }
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    case 5:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
                                table = new byte[][]{{0, -2}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1};
                                table = new byte[][]{{0, -2}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 10};
                                table = new byte[][]{{-2, -2}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 10};
                                table = new byte[][]{{0, -2}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Role 4 also walks inside the dirX switch, like role 2.
            case ROLE_4:
                switch (state) {
                    case 4:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{9, 9, 8, 8, 10, 10, 8, 8};
                                table = new byte[][]{{-2, -2, -2, -2, -2, -2, -2, -2}, {-3, -3, -4, -4, -3, -3, -4, -4}};
                                walk(0, -walkSpeed);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{2, 2, 0, 0, 3, 3, 0, 0};
                                table = new byte[][]{{-3, -3, -3, -3, -3, -3, -3, -3}, {-2, -2, -3, -3, -2, -2, -3, -3}};
                                walk(0, walkSpeed);
                                canMoveX = false;
                                canMoveY = true;
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{5, 5, 4, 4, 6, 6, 4, 4};
                                table = new byte[][]{{0, 0, 0, 0, -1, -1, 0, 0}, {-2, -2, -2, -2, -2, -2, -2, -2}};
                                walk(-walkSpeed, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{5, 5, 4, 4, 6, 6, 4, 4};
                                table = new byte[][]{{-2, -2, -2, -2, -2, -2, -2, -2}, {-2, -2, -2, -2, -2, -2, -2, -2}};
                                walk(walkSpeed, 0);
                                canMoveX = true;
                                canMoveY = false;
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][step];
                        drawY = y + table[1][step];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    case 5:
                        switch (dirX) {
                            case 0:
                                facingLeft = false;
                                data = new byte[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
                                table = new byte[][]{{-2, -3}};
                                break;
                            case 1:
                                facingLeft = false;
                                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                table = new byte[][]{{-3, -3}};
                                break;
                            case 2:
                                facingLeft = true;
                                data = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                                table = new byte[][]{{0, -2}};
                                break;
                            case 3:
                                facingLeft = false;
                                data = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                                table = new byte[][]{{-2, -2}};
                                break;
                            default:
                                break;
                        }
                        frameId = data[step];
                        shadowX += x;
                        shadowY += y;
                        drawX = x + table[0][0];
                        drawY = y + table[0][1];
                        if (++step >= data.length) {
                            step = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key for the selected player, game.players[GameWorld.activePlayer]. Several
     * tests still read this instance's dirX, and setFacing updates this instance. When not
     * linking, the -5/53 pair runs context actions and direction keys turn or walk. When linking,
     * direction keys extend or retract the chain in GameMap.walkers by 16 pixels and -5/53 ends
     * linking.
     */
    public void keyPressed(int key) {
        if (inputLocked) {
            return;
        }
        // Counts down one per press and never goes below 0.
        if (keyDelay > 0) {
            keyDelay--;
        }
        byte current = GameWorld.activePlayer;
        // This block runs first. When it starts linking it returns, so the link handling below
        // never acts on the same key that began it.
        if (!GameWorld.linking) {
            switch (key) {
                case -5:
                case 53:
                    if (!game.floating) {
                        // From state 5 the -5/53 pair tries grab, link, throw (state 25) and jump
                        // (state 26) in that order, and the first check that passes wins. Only if
                        // none match, selectedSlot is 5 and checkReady passes does it start state 8.
                        if (game.players[current].state == 5) {
                            if (game.checkGrab()) {
                                game.startGrab();
                                break;
                            }
                            if (game.checkLink()) {
                                // Link mode starts with state 39 holding the pose and linkIndex at
                                // 0. The map's link mode is set to 1.
                                game.players[current].setState((byte) 39);
                                GameWorld.linking = true;
                                game.map.linkIndex = 0;
                                game.map.setLinkMode((byte) 1);
                                return;
                            }
                            if (game.checkThrow()) {
                                game.players[current].setState((byte) 25);
                                break;
                            }
                            if (game.checkJump()) {
                                game.players[current].setState((byte) 26);
                                break;
                            }
                            if (GameCanvas.selectedSlot == 5 && game.players[current].state == 5 && game.checkReady()) {
                                game.players[current].setState((byte) 8);
                            }
                            break;
                        }
                        // From state 87 the key returns to state 5 when canRelease allows it for
                        // the current facing. It then clears entry [7] of the held mover and
                        // resets the movers.
                        if (game.players[current].state == 87 && game.map.canRelease(game.players[current].dirX)) {
                            game.players[current].setState((byte) 5);
                            GameMap.movers[game.heldMover][7] = 0;
                            game.map.resetMovers();
                        }
                        break;
                    }
                    // While floating, the key acts only when the map reports canLand. Player 0
                    // is aligned to a 4-pixel grid and reset to 16 by 16. Example: x=37 becomes
                    // (33/4)*4=32 and y=37 becomes (41/4)*4=40.
                    if (game.map.canLand()) {
                        GameWorld.addEffect(game.players[0].x - 9, game.players[0].y - 9, 14, 0);
                        game.players[0].x = (game.players[0].x - 4) / 4 * 4;
                        game.players[0].y = (game.players[0].y + 4) / 4 * 4;
                        game.floating = false;
                        game.players[0].width = 16;
                        game.players[0].height = 16;
                        game.players[current].setState((byte) 5);
                    }
                    break;
                case -4:
                case 54:
                    if (!game.floating) {
                        if (game.players[current].state == 5) {
                            if (game.checkReady()) {
                                // With checkReady passing, the first press only turns to dirX 3
                                // (state 5 again, which restarts the idle loop), and a press while
                                // already facing that way starts state 4. Without checkReady one
                                // press both turns and walks.
                                if (dirX == 3) {
                                    game.players[current].setState((byte) 4);
                                } else {
                                    game.players[current].dirX = 3;
                                    game.players[current].setState((byte) 5);
                                }
                            } else {
                                game.players[current].dirX = 3;
                                game.players[current].setState((byte) 4);
                            }
                            setFacing((byte) 3);
                        }
                        // From state 87, the key on the held axis chooses pull (11) when the
                        // facing is the other way and push (10) when it is the same. Example:
                        // facing 2 gives 11 and facing 3 gives 10.
                        if (game.players[current].state == 87 && game.players[current].dirX == 2) {
                            game.players[current].setState((byte) 11);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 3) {
                            game.players[current].setState((byte) 10);
                        }
                        break;
                    }
                    // While floating, direction keys act only from state 42, setting the facing
                    // and starting state 43.
                    if (game.players[current].state == 42) {
                        game.players[current].dirX = 3;
                        setFacing((byte) 3);
                        game.players[current].setState((byte) 43);
                    }
                    break;
                case -3:
                case 52:
                    if (!game.floating) {
                        // Same turn-then-walk rule for dirX 2, except that setFacing is called in
                        // every branch instead of once afterwards.
                        if (game.players[current].state == 5) {
                            if (game.checkReady()) {
                                if (dirX == 2) {
                                    setFacing((byte) 2);
                                    game.players[current].setState((byte) 4);
                                } else {
                                    game.players[current].dirX = 2;
                                    setFacing((byte) 2);
                                    game.players[current].setState((byte) 5);
                                }
                            } else {
                                game.players[current].dirX = 2;
                                setFacing((byte) 2);
                                game.players[current].setState((byte) 4);
                            }
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 2) {
                            game.players[current].setState((byte) 10);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 3) {
                            game.players[current].setState((byte) 11);
                        }
                        break;
                    }
                    if (game.players[current].state == 42) {
                        game.players[current].dirX = 2;
                        setFacing((byte) 2);
                        game.players[current].setState((byte) 43);
                    }
                    break;
                case -2:
                case 56:
                    if (!game.floating) {
                        // Same turn-then-walk rule for dirX 1.
                        if (game.players[current].state == 5) {
                            if (game.checkReady()) {
                                if (dirX == 1) {
                                    game.players[current].setState((byte) 4);
                                } else {
                                    game.players[current].dirX = 1;
                                    game.players[current].setState((byte) 5);
                                }
                            } else {
                                game.players[current].dirX = 1;
                                game.players[current].setState((byte) 4);
                            }
                            setFacing((byte) 1);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 0) {
                            game.players[current].setState((byte) 11);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 1) {
                            game.players[current].setState((byte) 10);
                        }
                        break;
                    }
                    if (game.players[current].state == 42) {
                        game.players[current].dirX = 1;
                        setFacing((byte) 1);
                        game.players[current].setState((byte) 43);
                    }
                    break;
                case -1:
                case 50:
                    if (!game.floating) {
                        // Same turn-then-walk rule for dirX 0.
                        if (game.players[current].state == 5) {
                            if (game.checkReady()) {
                                if (dirX == 0) {
                                    game.players[current].setState((byte) 4);
                                } else {
                                    game.players[current].dirX = 0;
                                    game.players[current].setState((byte) 5);
                                }
                            } else {
                                game.players[current].dirX = 0;
                                game.players[current].setState((byte) 4);
                            }
                            setFacing((byte) 0);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 0) {
                            game.players[current].setState((byte) 10);
                        }
                        if (game.players[current].state == 87 && game.players[current].dirX == 1) {
                            game.players[current].setState((byte) 11);
                        }
                        break;
                    }
                    if (game.players[current].state == 42) {
                        game.players[current].dirX = 0;
                        setFacing((byte) 0);
                        game.players[current].setState((byte) 43);
                    }
                    break;
                // Key 48 opens state 30 with menu index 0, but only from state 5 and when
                // GameCanvas.maxSlot is 0 or more.
                case 48:
                    if (game.players[current].state == 5) {
                        if (GameCanvas.maxSlot >= 0) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.currentState = GameCanvas.STATE_BAG;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameWorld.linking) {
            short[][] links = GameMap.walkers;
            byte linkIndex = game.map.linkIndex;
            // Keys act only while linkIndex is below GameMap.walkers.length.
            if (linkIndex < GameMap.walkers.length) {
                switch (key) {
                    case -5:
                    case 53:
                        // Ending the link plays state 40, sets link mode 0 and puts linkIndex at
                        // -1.
                        if (game.players[current].state == 39) {
                            game.players[current].setState((byte) 40);
                            game.map.setLinkMode((byte) 0);
                            GameWorld.linking = false;
                            game.map.linkIndex = -1;
                        }
                        break;
                    case -4:
                    case 54:
                        // Stepping back onto the previous link undoes it.
                        if (linkIndex > 0 && links[linkIndex][0] + 16 == links[linkIndex - 1][0]) {
                            GameMap.walkers[linkIndex][0] += 16;
                            game.map.linkIndex--;
                            return;
                        }
                        // If the probed cell next to the current link is free and the current link
                        // is not the last, the next link's x grows by 16 and becomes current.
                        // Example: a current link at (64, 96) probes isOverHole(88, 88).
                        if (game.map.isOverHole(links[linkIndex][0] + 24, links[linkIndex][1] - 8) && linkIndex != GameMap.walkers.length - 1) {
                            GameMap.walkers[linkIndex + 1][0] += 16;
                            game.map.linkIndex++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (linkIndex > 0 && links[linkIndex][0] - 16 == links[linkIndex - 1][0]) {
                            GameMap.walkers[linkIndex][0] -= 16;
                            game.map.linkIndex--;
                            return;
                        }
                        // Mirror of the previous case. Here the probe is 8 to the left and the
                        // next link's x shrinks by 16.
                        if (game.map.isOverHole(links[linkIndex][0] - 8, links[linkIndex][1] - 8) && linkIndex != GameMap.walkers.length - 1) {
                            GameMap.walkers[linkIndex + 1][0] -= 16;
                            game.map.linkIndex++;
                        }
                        break;
                    case -2:
                    case 56:
                        // Retracts when the previous link sits 16 further along y, undoing the
                        // last step before any extension is tried.
                        if (linkIndex > 0 && links[linkIndex][1] + 16 == links[linkIndex - 1][1]) {
                            GameMap.walkers[linkIndex][1] += 16;
                            game.map.linkIndex--;
                            return;
                        }
                        // Extends along +y, probing 8 right and 8 below the current link.
                        if (game.map.isOverHole(links[linkIndex][0] + 8, links[linkIndex][1] + 8) && linkIndex != GameMap.walkers.length - 1) {
                            GameMap.walkers[linkIndex + 1][1] += 16;
                            game.map.linkIndex++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (linkIndex > 0 && links[linkIndex][1] - 16 == links[linkIndex - 1][1]) {
                            GameMap.walkers[linkIndex][1] -= 16;
                            game.map.linkIndex--;
                            return;
                        }
                        // Extends along -y, probing 24 above the current link.
                        if (game.map.isOverHole(links[linkIndex][0] + 8, links[linkIndex][1] - 24) && linkIndex != GameMap.walkers.length - 1) {
                            GameMap.walkers[linkIndex + 1][1] -= 16;
                            game.map.linkIndex++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ignores the key value except in stage 7. In stages 0, 1, 3, 6 and 8, a release ends walking
     * (4 to 5) and, in state 10 or 11, requests a stop through stopPush. While floating it ends
     * state 43 for 42. In stage 4 it ends state 41, setting dirX to 0. In stage 7 it clears
     * game.keyFlags by key group.
     */
    public void keyReleased(int key) {
        switch (game.stage) {
            case 0:
            case 1:
            case 3:
            case 6:
            case 8:
                if (!game.floating) {
                    if (state == 4) {
                        setState((byte) 5);
                    }
                    // Only states 10 and 11 reach the stopPush line. The stop then takes effect
                    // when update wraps the cycle.
                    if (state != 10 && state != 11) {
                        break;
                    }
                    stopPush = true;
                    break;
                }
                if (state == 43) {
                    setState((byte) 42);
                }
                break;
            case 4:
                if (state == 41) {
                    dirX = 0;
                    setState((byte) 5);
                }
                break;
            case 7:
                switch (key) {
                    case -5:
                    case 53:
                        // The -5/53 pair clears slide key [2], and the other paired codes clear
                        // [0] and [1].
                        game.keyFlags[2] = 0;
                        return;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        game.keyFlags[0] = 0;
                        game.keyFlags[1] = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Composes frame frameIdx from this role's frameData as 5-byte part records. When flip is set,
     * the mirrored x offset is used and the record's flip flag is inverted with XOR 1. For role 0
     * the clip index and x offset are read as unsigned through SpriteRenderer.toUnsignedByte, so
     * values above 127 work. Other roles read them as signed bytes. Example: the record
     * {5, 10, -3, 20, 0} drawn flipped at (100, 50) places clip 5 at (120, 47) with flag 1.
     */
    private void drawFrame(int screenX, int screenY, int frameIdx, boolean flip, int depth) {
        byte[] parts = frameData[role][frameIdx];
        int imageIndex = 0;
        switch (role) {
            case ROLE_0:
                imageIndex = 118;
                break;
            case ROLE_1:
                imageIndex = 121;
                break;
            case ROLE_2:
                imageIndex = 123;
                break;
            case ROLE_3:
                imageIndex = 125;
                break;
            case ROLE_4:
                imageIndex = 127;
                break;
            default:
                break;
        }
        // Each part is 5 bytes: clip, x, y, flipped x, flip flag.
        for (int i = 0; i < parts.length; i += 5) {
            SpriteRenderer.addImageShorts(
                imageIndex,
                screenX + (role == ROLE_0 ? SpriteRenderer.toUnsignedByte(parts[i + (flip ? 3 : 1)]) : parts[i + (flip ? 3 : 1)]),
                screenY + parts[i + 2],
                clipData[role][role == ROLE_0 ? SpriteRenderer.toUnsignedByte(parts[i]) : parts[i]],
                36,
                (byte) (flip ? parts[i + 4] ^ 1 : parts[i + 4]),
                depth
            );
        }
    }

    /**
     * Every transition resets step, so the next update starts the new state's table at entry 0.
     * Setting the current state again restarts its animation. previousState and currentState are
     * static, so they always show the last instance to change state.
     */
    public void setState(byte next) {
        step = 0;
        previousState = state;
        currentState = next;
        state = currentState;
    }

    /**
     * Changes only this instance's facing fields, even when keyPressed is acting on a different
     * selected player.
     */
    public void setFacing(byte facing) {
        lastFacing = this.facing;
        this.facing = facing;
    }

    /**
     * Walks the list backwards, so removeElementAt(i) shifts only entries already visited. A kind
     * 0 effect moves by its velocity and takes its frame from its counter, then is removed once
     * the counter reaches 6, so it lives for six updates. Example: velocity 10 moves it 60 pixels
     * in total. Other kinds stay in the list unchanged.
     */
    public static void updateEffects() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            switch (effect[2]) {
                case 0:
                    {
                        byte[] frames = {0, 1, 2, 3, 4, 5};
                        effect[0] += effect[4];
                        effect[1] += effect[5];
                        // The frame is taken before the counter advances, so effects still in the
                        // list after an update show frames 0 to 4.
                        effect[9] = frames[effect[8]];
                        if (++effect[8] >= frames.length) {
                            effects.removeElementAt(i);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Draws above px, py, with depth py+31. It advances one frame per call, so the bubble speed
     * follows the draw rate.
     */
    private void drawBubbles(int px, int py) {
        byte[][] bubbles = {{0, 0, 11, 7}, {12, 0, 11, 7}, {24, 0, 11, 7}, {36, 0, 11, 7}};
        SpriteRenderer.addImageBytes(25, px + 2, py - 28, bubbles[bubbleFrame], 36, (byte) 0, py + 31);
        if (++bubbleFrame >= bubbles.length) {
            bubbleFrame = 0;
        }
    }

    /**
     * Advances the effects first, so calling this is what moves and expires them. size is read
     * after the update, so removed entries are never drawn.
     */
    public static void drawEffects() {
        updateEffects();
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            int[] effect = (int[]) effects.elementAt(i);
            switch (effect[2]) {
                case 0:
                    {
                        byte[][] frames = {{0, 0, 14, 14}, {0, 14, 21, 21}, {21, 0, 30, 30}, {51, 0, 37, 37},
                                {88, 0, 44, 44}, {0, 0, 0, 0}};
                        // Kind 0 draws frames[effect[9]] from image 0, shifted left and down by
                        // half the frame width. Example: frame 2, 30 wide, draws at x-15, y+15
                        // with depth 200 plus y.
                        SpriteRenderer.addImageBytes(0, effect[0] - frames[effect[9]][2] / 2, effect[1] + frames[effect[9]][2] / 2, frames[effect[9]], 36, (byte) 0, 200 + effect[1]);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Appends the arguments in order as one record. updateEffects reads kind, the velocity and
     * frameCounter as the starting frame counter, so for kind 0 frameCounter must be 0 to 5.
     */
    public void addEffect(int px, int py, int kind, int unused3, int velocityX, int velocityY, int unused6, int unused7, int frameCounter, int frame) {
        effects.addElement(new int[] { px, py, kind, unused3, velocityX, velocityY, unused6, unused7, frameCounter, frame });
    }
}
