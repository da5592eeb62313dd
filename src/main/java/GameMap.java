/*
 * Holds one level at a time and answers the game's questions about it. It keeps a tile grid read
 * from a map resource and static tables of sprites, pushable movers, link blocks and walkers, plus
 * spawn points; loadLevel rebuilds these for each map id. Each frame goes through paintView, which
 * copies the visible part of a wrapping tile buffer to the screen. It then queues sprite, walker,
 * link block, mover and spawn marker images through SpriteRenderer, and several of them advance
 * their animation or position as they are queued. The passability and hit queries read the same
 * tables, and boxAt and findSpriteAt leave their last box size in hitWidth and hitHeight. The
 * constructor must run first, because it fixes the view size that the buffer and the scroll limits
 * depend on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏地图类 - 管理关卡生命周期、实体、图块
public final class GameMap {
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    // 移动物体状态常量
    public static final byte STATE_0 = 0;
    /**
     * drawMovers switches on movers[i][8] using STATE_1 and STATE_3 to STATE_7, and
     * updateAnimations returns sprites to STATE_0. The declarations are not in numeric order,
     * which has no effect because only the values are compared.
     */
    public static final byte STATE_1 = 1;
    public static final byte STATE_3 = 3;
    public static final byte STATE_2 = 2;
    public static final byte STATE_5 = 5;
    public static final byte STATE_4 = 4;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    public static final byte STATE_10 = 10;

    public static final byte PHASE_2 = 2;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2B = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;

    // 实体类型常量
    public static final byte ENTITY_0 = 0;
    /**
     * Sprite type codes, matched against column 2 of a sprites row in updateAnimations and
     * drawSprites. boxAt, findSpriteAt, isPlayerCaught and the loadLevel tables write the same
     * numbers as plain literals, so changing a value here would not reach them.
     */
    public static final byte ENTITY_2 = 2;
    public static final byte ENTITY_3 = 3;
    public static final byte ENTITY_6 = 6;
    public static final byte ENTITY_7 = 7;
    public static final byte ENTITY_26 = 26;
    public static final byte ENTITY_47 = 47;
    public static final byte ENTITY_49 = 49;
    public static final byte ENTITY_60 = 60;
    public static final byte ENTITY_61 = 61;
    public static final byte ENTITY_62 = 62;
    public static final byte ENTITY_63 = 63;
    public static final byte ENTITY_64 = 64;
    public static final byte ENTITY_65 = 65;
    public static final byte ENTITY_66 = 66;
    public static final byte ENTITY_67 = 67;
    public static final byte ENTITY_68 = 68;
    public static final byte ENTITY_70 = 70;
    public static final byte ENTITY_71 = 71;
    public static final byte ENTITY_72 = 72;
    public static final byte ENTITY_73 = 73;
    public static final byte ENTITY_74 = 74;
    public static final byte ENTITY_75 = 75;
    public static final byte ENTITY_76 = 76;
    public static final byte ENTITY_77 = 77;
    public static final byte ENTITY_78 = 78;
    public static final byte ENTITY_79 = 79;
    public static final byte ENTITY_81 = 81;
    public static final byte ENTITY_82 = 82;
    public static final byte ENTITY_83 = 83;
    public static final byte ENTITY_84 = 84;
    public static final byte ENTITY_85 = 85;
    /**
     * canRelease uses CELL_1 to CELL_3 as its direction cases, with a literal 0 for the first
     * direction.
     */
    public static final byte CELL_0 = 0;
    public static final byte CELL_1 = 1;
    public static final byte CELL_2 = 2;
    public static final byte CELL_3 = 3;
    public static final byte CELL_4 = 4;
    public static final byte CELL_5 = 5;
    public static final byte CELL_6 = 6;
    public static final byte CELL_7 = 7;
    public static final byte CELL_8 = 8;
    public static final byte CELL_9 = 9;
    /**
     * Viewport size in pixels, set by the constructor. Both fields are static, so a second GameMap
     * overwrites the first one's values. They set the buffer size in initBuffer and the upper
     * scroll limits.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Tile size in pixels. initBuffer resets both to 16 and loadMap then replaces them with the
     * values in the map resource. The buffer is therefore always sized for 16-pixel tiles, while
     * the tile lookups use the file's size.
     */
    static byte tileWidth;
    static byte tileHeight;
    static int[] mapSize = new int[2]; // mapSize[0] = 宽度(列), mapSize[1] = 高度(行)
    /**
     * Attribute words read from the map resource, one per tile kind, indexed by the low six bits
     * of a tile byte. isOpen, isSafeSpot and isWalkable test bits 13, 14 and 15 of an entry
     * through SpriteRenderer.isBitSet.
     */
    short[] tileAttributes;
    /**
     * Image names read with the attributes, one per tile kind. loadLevel hands them to
     * SpriteRenderer.loadPageImages right after loadMap.
     */
    String[] tileNames;
    /**
     * Twelve layer slots, each null until assigned.
     */
    static short[][][] tileLayers = new short[12][][];
    /**
     * World position of the view's top-left corner, shared by every instance. drawBuffered,
     * scrollToward, the clamp methods and several sprite types read it. scrollToward keeps it
     * between 0 and the map size minus the view size.
     */
    static int viewX;
    static int viewY;
    /**
     * Scratch output of boxAt, findSpriteAt and isPlayerCaught. Each writes the box size of the
     * sprite it is testing, so after a hit these hold that sprite's box until the next such call.
     * moveMover depends on this.
     */
    int hitWidth;
    int hitHeight;
    /**
     * Column-major tile grid with mapSize[1] bytes per column. It is null after releaseTiles and
     * for levels that load no map file, and isWalkable and isOpen then allow every point.
     */
    byte[] tileMap;
    /**
     * Level sprite table, one row per sprite: [0] x and [1] y of the bottom-left corner, with hit
     * boxes reaching up and right from it; [2] type; [3] state; [4] a frame counter or a width;
     * [5] a frame or a height; [6] a group or variant; [7] the group role flag; [8] a hit flag;
     * [11] a counter refilled from [10]. Rows hold 12 or 13 entries, and no code here reads past
     * index 11.
     */
    public static short[][] sprites;
    /**
     * Set by loadLevel to the requested id and used there as the switch key.
     */
    byte mapId; // 当前关卡索引
    /**
     * Shared game object, stored by the constructor. The hit, animation and mover methods read and
     * write its fields.
     */
    static GameWorld game;
    /**
     * Largest number of pixels scrollToward moves the view per call on each axis.
     */
    public static byte scrollStep = 6;
    /**
     * Screen position the scroll target is kept at. The clamp methods and scrollToward subtract
     * these from the target, and loadLevel resets them to 88 and 140.
     */
    int offsetX;
    int offsetY;
    byte[][] frameTable;
    byte spareByteS;
    byte spareByteR;
    /**
     * Pushable blocks, one int row each: [0] left x; [1] bottom y; [2] and [3] the leftmost left
     * edge and rightmost right edge; [4] and [5] the highest top edge and lowest bottom edge; [6]
     * a draw variant; [7] a flag that resetMovers clears; [8] the state; [9] steps taken in the
     * current push; [10] a flag that hides the body in drawMovers. Each block is two tiles wide
     * and two tiles tall.
     */
    public static int[][] movers;
    /**
     * Rows of {x, y, 0}. drawPlayerMarker overwrites the current row with the player's position,
     * and hitTestRect treats each row as a passable 16-pixel cell. Null for levels that have none.
     */
    public short[][] spawnPoints;
    /**
     * Row of spawnPoints that drawPlayerMarker records into and draws. It recomputes this every
     * frame, so a value set by loadLevel only lasts until the next paint.
     */
    byte spawnIndex = 0;
    byte[] stepSigns = {-1, -1, -1, -1, 1, 1, 1, 1};
    byte layerFlagA = 0;
    byte layerFlagB = 0;
    /**
     * Four link blocks as {x, y, mode, step, frame}. Mode 0 grows the block and lets point tests
     * pass its cell; mode 1 shrinks it to an empty frame. The table is static and replaced by
     * loadLevel.
     */
    public static short[][] linkBlocks;
    /**
     * Four walkers as {x, y, animation step}, drawn by updateWalkers while GameWorld.linking is
     * set.
     */
    public static short[][] walkers;
    /**
     * Walker that updateWalkers treats as the lead: each frame it moves every walker with a higher
     * index onto this one. Starts at -1.
     */
    byte linkIndex = -1;
    int spareIntA;
    int spareIntB;
    /**
     * Transform passed with a type 61 sprite's image. drawSprites sets it from the sprite's state
     * just before the draw.
     */
    byte shotDirection = 0;
    /**
     * Off-screen image holding the tiles around the view. It is addressed by world position modulo
     * its size, so it can wrap in both directions.
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    /**
     * When true, the next drawBuffered fills the whole visible tile range instead of only the
     * newly exposed rows and columns. initBuffer sets it.
     */
    boolean needsRedraw;
    /**
     * Tile range already painted into buffer, inclusive at both ends. drawBuffered compares it
     * with the new range to find what still has to be painted.
     */
    int cachedTileX;
    int cachedTileY;
    int cachedEndX;
    int cachedEndY;

    public void releaseTiles() {
        // Once the grid is dropped, isWalkable and isOpen pass every point until loadMap fills it
        // again. System.gc only asks the VM to collect.
        tileMap = null;
        System.gc();
    }
    /**
     *   构造地图渲染器
     *
     *   功能定位：
     *   1. 保存当前视口宽高；
     *   2. 以 (0, 0) 作为初始视角原点；
     *   3. 记录游戏对象并创建图块缓冲。
     *
     *   参数：
     *   - world：游戏对象引用；
     *   - width：视口宽度；
     *   - height：视口高度。
     */
    public GameMap(GameWorld world, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        setViewOrigin(0, 0);
        game = world;
        // initBuffer must run after the view size is stored, since the buffer dimensions are
        // derived from viewWidth and viewHeight.
        initBuffer();
    }
    /**
     *   设置世界视角原点
     *
     *   参数：
     *   - x：视角起始 X。
     *   - y：视角起始 Y。
     */
    public static void setViewOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }
    /**
     *   判断同组内是否没有其它处于激活状态的精灵
     *
     *   参数：
     *   - index：当前检查的精灵索引。
     *
     *   返回：
     *   - true：同组中没有其它 [7]==1 且状态不为 2 的精灵；否则 false。
     */
    public boolean isAlone(int index) {
        // A row is read through sprites[index] on every pass, so index must be valid. A table
        // where no other row shares the group returns true.
        for (int other = 0; other < sprites.length; other++) {
            if (sprites[other][6] == sprites[index][6]
                    && sprites[other][7] == 1
                    && other != index
                    && sprites[other][3] != 2) {
                return false;
            }
        }
        return true;
    }
    /**
     *   重置与指定精灵同组的激活精灵
     *
     *   对同组中 [7]==1 的精灵清零进度、恢复计数并切换到给定状态，
     *   同时隐藏提示。
     *
     *   参数：
     *   - index：目标精灵索引。
     *   - state：要切换到的状态值。
     */
    public void resetGroup(int index, byte state) {
        // Unlike isAlone, this includes the row at index itself when its [7] is 1. For example, in
        // map 0, calling it for row 2 (group 11, [7] 1) resets only row 2, because row 3 in that
        // group has [7] 0.
        for (int other = 0; other < sprites.length; other++) {
            if (sprites[other][6] == sprites[index][6]
                    && sprites[other][7] == 1) {
                sprites[other][4] = 0;
                // [11] is refilled from [10] before the state changes, so a countdown such as the
                // one in updateAnimations starts over.
                sprites[other][11] = sprites[other][10];
                game.hintVisible = false;
                setSpriteState((byte) other, state);
            }
        }
    }
    /**
     *   载入指定关卡
     *
     *   释放旧地图、重建图块缓冲、载入移动平台，
     *   再按关卡预载图像、读取地图文件并初始化精灵表与重生点。
     *
     *   参数：
     *   - id：待加载的关卡索引。
     */
    public void loadLevel(int id) {
        mapId = (byte) id;
        releaseTiles();
        // initBuffer also resets the tile size to 16 and forces a full buffer repaint, so the map
        // read below starts from a fresh buffer.
        initBuffer();
        // loadMovers picks its table by game.stage, not by id, so the two must agree for the
        // movers to match the map.
        loadMovers();
        game.overlayOn = false;
        // Default screen position of the scroll target, the same for every level.
        offsetX = 88;
        offsetY = 140;
        // Link block and walker slots start at -100, -100 so they sit off the map until placed. The
        // slot counts are fixed at four.
        linkBlocks = new short[][]{{-100, -100, 1, 0, 0}, {-100, -100, 1, 0, 0}, {-100, -100, 1, 0, 0},
                {-100, -100, 1, 0, 0}};
        walkers = new short[][]{{-100, -100, 0}, {-100, -100, 0}, {-100, -100, 0}, {-100, -100, 0}};
        // Each case preloads images, optionally reads a map file and replaces the sprite table.
        // Ids outside 0 to 9 keep the previous level's sprites and spawnPoints and leave tileMap
        // null. Cases 2, 4, 5 and 9 read no map file, so tileMap stays null for them as well.
        switch (mapId) {
            case 0: {
                // maxSlot becomes -1 for map 0, 3 for map 1 and 5 for maps 3, 6 and 8; other ids
                // leave it unchanged.
                GameCanvas.maxSlot=-1;
                // Each getImage call here discards its result and is made only for its effect
                // inside SpriteRenderer. Some ids appear more than once in the list.
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(10);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(7);
                SpriteRenderer.getImage(-19);
                SpriteRenderer.getImage(-20);
                SpriteRenderer.getImage(14);
                SpriteRenderer.getImage(18);
                SpriteRenderer.getImage(23);
                SpriteRenderer.getImage(28);
                SpriteRenderer.getImage(29);
                SpriteRenderer.getImage(60);
                SpriteRenderer.getImage(61);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(62);
                SpriteRenderer.getImage(63);
                SpriteRenderer.getImage(78);
                SpriteRenderer.getImage(80);
                SpriteRenderer.getImage(-7);
                SpriteRenderer.getImage(116);
                SpriteRenderer.getImage(-4);
                SpriteRenderer.getImage(-5);
                SpriteRenderer.getImage(-9);
                SpriteRenderer.getImage(-10);
                SpriteRenderer.getImage(-14);
                SpriteRenderer.getImage(-15);
                SpriteRenderer.getImage(-16);
                SpriteRenderer.getImage(-17);
                SpriteRenderer.getImage(27);
                SpriteRenderer.getImage(64);
                SpriteRenderer.getImage(66);
                SpriteRenderer.getImage(65);
                SpriteRenderer.getImage(67);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(69);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(-7);
                SpriteRenderer.getImage(7);
                SpriteRenderer.getImage(-18);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(117);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(76);
                SpriteRenderer.getImage(79);
                SpriteRenderer.getImage(9);
                // loadMap must come before loadPageImages because it is loadMap that fills
                // tileNames from the map resource.
                loadMap("map0.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                // With no spawn table, drawPlayerMarker draws nothing and the spawn branch of
                // hitTestRect is always false.
                spawnPoints = null;
                // Rows 2 and 3 show how groups work: they share [6] = 11, row 2 (type 7) has [7] =
                // 1 and row 3 (type 6) has [7] = 0, so findFreeSibling(2) returns 3. The type 75
                // rows use [6] values 0 to 3 as their drawing region. The type 49 row stores a 64
                // x 32 hit box in [4] and [5], matching the 4 x 2 tiles drawn for its state 8.
                sprites = new short[][]{{-30, 9, 74, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {-30, 9, 73, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {384, 368, 7, 0, 0, 0, 11, 1, 0, 0, 0, 0, 0},
                        {464, 400, 6, 1, 0, 0, 11, 0, 0, 0, 0, 0, 0},
                        {496, 368, 7, 0, 0, 0, 12, 1, 0, 0, 0, 0, 0},
                        {446, 336, 3, 1, 0, 0, 12, 0, 0, 0, 0, 0, 0},
                        {272, 240, 75, 0, 15, 12, 0, 0, 0, 0, 0, 0, 0},
                        {304, 624, 75, 0, 16, 13, 1, 0, 0, 0, 0, 0, 0},
                        {672, 592, 75, 0, 17, 14, 2, 0, 0, 0, 0, 0, 0},
                        {496, 160, 75, 0, 18, 15, 3, 0, 0, 0, 0, 0, 0},
                        {80, 720, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {128, 720, 62, 5, 33, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 720, 62, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {256, 672, 62, 5, 50, 0, 0, 0, 0, 0, 0, 0, 0},
                        {256, 672, 62, 5, 47, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 720, 62, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {368, 688, 62, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {544, 704, 62, 5, 40, 0, 0, 0, 0, 0, 0, 0, 0},
                        {560, 704, 62, 5, 38, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 704, 62, 5, 38, 0, 0, 0, 0, 0, 0, 0, 0},
                        {-16, 640, 60, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {16, 576, 60, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {-16, 496, 60, 4, 40, 0, 0, 0, 0, 0, 0, 0, 0},
                        {-16, 496, 60, 4, 43, 0, 0, 0, 0, 0, 0, 0, 0},
                        {-16, 416, 60, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0},
                        {16, 336, 60, 4, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {16, 320, 60, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0},
                        {-16, 224, 60, 4, 30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {22, 19, 61, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {80, 608, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {144, 448, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 196, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 272, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0},
                        {288, 512, 66, 1, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 528, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {400, 480, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 624, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 448, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {48, 272, 63, 1, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 112, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {336, 656, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {480, 672, 63, 1, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 656, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {672, 656, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {48, 144, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 304, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 656, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {128, 672, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 432, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {144, 528, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {336, 128, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 272, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {220, 576, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {288, 336, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {304, 596, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {336, 368, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 304, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {432, 224, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {512, 144, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {672, 176, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {448, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 368, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 576, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {464, 640, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 560, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 400, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {368, 624, 47, 0, 64, 96, 0, 0, 0, 0, 0, 0, 0},
                        {368, 464, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 96, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 688, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {288, 688, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 624, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {512, 480, 7, 0, 0, 0, 10, 1, 0, 0, 0, 0, 0},
                        {448, 512, 3, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0},
                        {176, 96, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {448, 160, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 224, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {368, 304, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {144, 320, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 320, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {304, 384, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 384, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {220, 528, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 560, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {608, 608, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {160, 640, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 672, 71, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                break;
            }
            case 1: {
                SpriteRenderer.getImage(64);
                SpriteRenderer.getImage(66);
                SpriteRenderer.getImage(65);
                SpriteRenderer.getImage(67);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(69);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(-7);
                SpriteRenderer.getImage(7);
                SpriteRenderer.getImage(-18);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(117);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(76);
                SpriteRenderer.getImage(79);
                SpriteRenderer.getImage(0);
                SpriteRenderer.getImage(9);
                loadMap("map1.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                // Two spawn rows. drawPlayerMarker switches to the second once player 0 reaches x
                // 528 while game.stage is 1.
                spawnPoints = new short[][]{{336, 192, 0}, {624, 368, 0}};
                spawnIndex = 0;
                // Map 1 also resets the active player to 0 before building its table.
                GameWorld.activePlayer = 0;
                GameCanvas.maxSlot = 3;
                // Four groups, 10 to 13, each pair a type 7 row with [7] = 1 and a type 6 or type
                // 3 row with [7] = 0.
                sprites = new short[][]{{128, 400, 7, 0, 0, 0, 10, 1, 0, 0, 0, 0, 0}, {48, 432, 6, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0},
                        {288, 368, 7, 0, 0, 0, 11, 1, 0, 0, 0, 0, 0},
                        {240, 432, 3, 1, 0, 0, 11, 0, 0, 0, 0, 0, 0},
                        {176, 512, 7, 0, 0, 0, 12, 1, 0, 0, 0, 0, 0},
                        {272, 272, 6, 1, 0, 0, 12, 0, 0, 0, 0, 0, 0},
                        {512, 288, 7, 0, 0, 0, 13, 1, 0, 0, 0, 0, 0},
                        {624, 160, 6, 1, 0, 0, 13, 0, 0, 0, 0, 0, 0},
                        {176, 464, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {736, 320, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 624, 47, 0, 64, 96, 0, 0, 0, 0, 0, 0, 0},
                        };
                break;
            }
            case 2: {
                // No map file is read for this id. The table holds one type 70 sprite at the
                // origin, and the game fields below are reset on each entry.
                spawnPoints = null;
                SpriteRenderer.getImage(44);
                SpriteRenderer.getImage(45);
                SpriteRenderer.getImage(48);
                SpriteRenderer.getImage(49);
                SpriteRenderer.getImage(50);
                SpriteRenderer.getImage(51);
                SpriteRenderer.getImage(53);
                SpriteRenderer.getImage(54);
                SpriteRenderer.getImage(56);
                SpriteRenderer.getImage(57);
                SpriteRenderer.getImage(58);
                sprites = new short[][]{{0, 0, 70, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        };
                game.sceneTick = 0;
                game.distanceLeft = 0;
                game.bannerShowing = false;
                game.bannerFrame = 0;
                break;
            }
            case 3: {
                SpriteRenderer.getImage(1);
                SpriteRenderer.getImage(4);
                SpriteRenderer.getImage(10);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(7);
                SpriteRenderer.getImage(-19);
                SpriteRenderer.getImage(-20);
                SpriteRenderer.getImage(14);
                SpriteRenderer.getImage(18);
                SpriteRenderer.getImage(23);
                SpriteRenderer.getImage(29);
                SpriteRenderer.getImage(60);
                SpriteRenderer.getImage(61);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(62);
                SpriteRenderer.getImage(63);
                SpriteRenderer.getImage(78);
                SpriteRenderer.getImage(80);
                SpriteRenderer.getImage(-7);
                SpriteRenderer.getImage(116);
                SpriteRenderer.getImage(-4);
                SpriteRenderer.getImage(-5);
                SpriteRenderer.getImage(-9);
                SpriteRenderer.getImage(-10);
                SpriteRenderer.getImage(-15);
                SpriteRenderer.getImage(-16);
                SpriteRenderer.getImage(-17);
                SpriteRenderer.getImage(64);
                SpriteRenderer.getImage(66);
                SpriteRenderer.getImage(65);
                SpriteRenderer.getImage(67);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(69);
                SpriteRenderer.getImage(2);
                SpriteRenderer.getImage(-7);
                SpriteRenderer.getImage(7);
                SpriteRenderer.getImage(-18);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(117);
                SpriteRenderer.getImage(68);
                SpriteRenderer.getImage(76);
                SpriteRenderer.getImage(79);
                SpriteRenderer.getImage(9);
                SpriteRenderer.getImage(113);
                loadMap("map3.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                spawnIndex = 0;
                // A single spawn row, used both by the marker and by the spawn hit test.
                spawnPoints = new short[][]{{320, 112, 0}};
                // The first row is type 84, which drawSprites queues with layer y - 18 rather than
                // y + 30. The three type 49 rows in state 7 store a 32 x 64 box, matching the 2 x
                // 4 tiles drawn for that state. The differing [4] values on the type 78 rows put
                // neighbouring rows out of step.
                sprites = new short[][]{{983, 400, 84, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {304, 144, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {240, 192, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1024, 192, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 220, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {944, 224, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {688, 256, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {736, 272, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 304, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {192, 352, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 368, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {256, 384, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 384, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {784, 384, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {544, 400, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {848, 400, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 416, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {608, 416, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {352, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {672, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {944, 432, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {416, 448, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {240, 464, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {528, 480, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {640, 480, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {768, 496, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {160, 512, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {48, 544, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {512, 560, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {944, 560, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {304, 592, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {592, 592, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 608, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {176, 144, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 220, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {464, 220, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {592, 220, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {400, 288, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 288, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {704, 288, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 336, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {384, 336, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 336, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {816, 368, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {304, 400, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {608, 400, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 400, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {736, 448, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 464, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {896, 464, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 480, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {384, 528, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 528, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {960, 624, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {976, 624, 62, 5, 33, 0, 0, 0, 0, 0, 0, 0, 0}, {784, 640, 62, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {688, 608, 62, 5, 15, 0, 0, 0, 0, 0, 0, 0, 0}, {576, 656, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {592, 656, 62, 5, 33, 0, 0, 0, 0, 0, 0, 0, 0}, {608, 656, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {368, 624, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0}, {384, 624, 62, 5, 33, 0, 0, 0, 0, 0, 0, 0, 0},
                        {400, 624, 62, 5, 30, 0, 0, 0, 0, 0, 0, 0, 0}, {112, 640, 62, 5, 12, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 336, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {64, 352, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 576, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {64, 592, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 608, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {608, 608, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {928, 592, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {944, 576, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1008, 432, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1008, 448, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1024, 352, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {992, 176, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 400, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {32, 640, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {432, 640, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {736, 640, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1008, 624, 67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {22, 19, 61, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {688, 560, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {64, 224, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {832, 336, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {736, 160, 47, 1, 64, 64, 0, 0, 0, 0, 0, 0, 0},
                        {112, 160, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {96, 576, 7, 0, 0, 0, 10, 1, 0, 0, 0, 0, 0},
                        {128, 464, 6, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0}, {0, 240, 7, 0, 0, 0, 11, 1, 0, 0, 0, 0, 0},
                        {192, 128, 3, 1, 0, 0, 11, 0, 0, 0, 0, 0, 0}, {832, 160, 7, 0, 0, 0, 12, 1, 0, 0, 0, 0, 0},
                        {704, 224, 6, 1, 0, 0, 12, 0, 0, 0, 0, 0, 0}, {352, 128, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {352, 144, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {352, 160, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {432, 112, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {432, 128, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 160, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {560, 144, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {656, 144, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {672, 112, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {720, 112, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {720, 144, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {720, 160, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {560, 384, 78, 0, 7, 0, 0, 0, 0, 0, 0, 0},
                        {576, 384, 78, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0}, {592, 384, 78, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0},
                        {560, 288, 78, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0}, {576, 288, 78, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0},
                        {592, 288, 78, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0}, {432, 336, 78, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0},
                        {448, 336, 78, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0}, {448, 512, 78, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0},
                        {464, 512, 78, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0}, {480, 512, 78, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0},
                        {400, 544, 78, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0}, {400, 560, 78, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0},
                        {400, 576, 78, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0},
                      };
                GameCanvas.maxSlot=5;
                break;
            }
            case 4: {
                // No map file is read. Besides one type 70 sprite, this id sets
                // GameWorld.playerTable and resets the hurl and aiming fields on game, including
                // livesLeft = 3.
                spawnPoints = null;
                SpriteRenderer.getImage(30);
                SpriteRenderer.getImage(31);
                SpriteRenderer.getImage(32);
                SpriteRenderer.getImage(33);
                SpriteRenderer.getImage(58);
                SpriteRenderer.getImage(56);
                SpriteRenderer.getImage(46);
                SpriteRenderer.getImage(38);
                SpriteRenderer.getImage(12);
                sprites = new short[][]{{0, 0, 70, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        };
                GameWorld.playerTable = new short[][]{{-80, -128, 0, 5, 0, 0, 0, 4, 0, 2, 4, 1, 4}, {-48, -112, 1, 5, 1, 0, 0, 4, 0, 3, 4, 1, 4}, {-64, -96, 2, 5, 1, 0, 0, 4, 0, 3, 4, 1, 4},
                        {-96, -96, 3, 5, 1, 0, 0, 4, 0, 3, 4, 1, 4}, {-112, -112, 4, 5, 0, 0, 0, 4, 0, 3, 4, 1, 4}};
                game.hurlArmed = false;
                game.hurlLanded = false;
                game.hurlTick = 0;
                game.hurlAnim = 0;
                game.aiming = false;
                game.hurlPhase = false;
                game.endCard = false;
                game.livesLeft = 3;
                game.projectile = new short[]{0, 0, 3, 0, 0, 0, 0, 0, 0};
                break;
            }
            case 5: {
                spawnPoints = null;
                SpriteRenderer.getImage(39);
                SpriteRenderer.getImage(40);
                SpriteRenderer.getImage(41);
                SpriteRenderer.getImage(26);
                game.hurlAnim = 0;
                game.hurlTick = 0;
                game.aiming = false;
                game.hurlPhase = false;
                game.bannerShowing = false;
                game.spareBytes = new byte[]{0, 0};
                game.aim = new int[]{0, 0};
                // Seventeen rows of zeros. Type 0 has no case in drawSprites or boxAt, so nothing
                // is drawn or hit until the rows are filled. game.seedSlots is called only after
                // the table exists.
                sprites = new short[17][13];
                game.seedSlots();
                break;
            }
            case 6: {
                loadMap("map6.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                spawnPoints = null;
                // Six type 81 rows, each with distinct [4] and [5] values, lead the table;
                // drawSprites draws them only while [3] is 0. The type 49 rows appear both in
                // state 8 with a 64 x 32 box and in state 7 with a 32 x 64 box.
                sprites = new short[][]{{464, 784, 81, 0, 47, 21, 0, 0, 0, 0, 0, 0, 0},
                        {320, 400, 81, 0, 48, 22, 0, 0, 0, 0, 0, 0, 0},
                        {128, 976, 81, 0, 49, 23, 0, 0, 0, 0, 0, 0, 0},
                        {832, 976, 81, 0, 50, 24, 0, 0, 0, 0, 0, 0, 0},
                        {864, 592, 81, 0, 51, 25, 0, 0, 0, 0, 0, 0, 0},
                        {576, 304, 81, 0, 52, 26, 0, 0, 0, 0, 0, 0, 0},
                        {352, 256, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {464, 240, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {832, 288, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 320, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {608, 384, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {368, 416, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {544, 464, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {720, 464, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 496, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {480, 512, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 512, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {128, 608, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 640, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {112, 688, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 688, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {384, 704, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 736, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {864, 752, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {80, 848, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {544, 848, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {752, 848, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {220, 864, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 880, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {688, 880, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {352, 896, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 912, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 912, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {160, 928, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {768, 928, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {240, 992, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {576, 992, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {768, 1008, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {688, 1024, 65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 752, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 704, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {544, 688, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 944, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {144, 768, 7, 0, 0, 0, 10, 1, 0, 0, 0, 0, 0},
                        {48, 864, 6, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0},
                        {528, 576, 7, 0, 0, 0, 11, 1, 0, 0, 0, 0, 0},
                        {640, 496, 3, 1, 0, 0, 11, 0, 0, 0, 0, 0, 0},
                        {16, 1024, 7, 0, 0, 0, 12, 1, 0, 0, 0, 0, 0},
                        {112, 896, 3, 1, 0, 0, 12, 0, 0, 0, 0, 0, 0},
                        {624, 1008, 7, 0, 0, 0, 13, 1, 0, 0, 0, 0, 0},
                        {688, 928, 3, 1, 0, 0, 13, 0, 0, 0, 0, 0, 0},
                        {848, 512, 7, 0, 0, 0, 14, 1, 0, 0, 0, 0, 0},
                        {816, 384, 6, 1, 0, 0, 14, 0, 0, 0, 0, 0, 0},
                        {624, 416, 7, 0, 0, 0, 15, 1, 0, 0, 0, 0, 0},
                        {672, 464, 6, 1, 0, 0, 15, 0, 0, 0, 0, 0, 0},
                        {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {22, 19, 61, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {1, 19, 61, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {528, 384, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {32, 672, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {96, 736, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {32, 768, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {592, 960, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {784, 528, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {816, 592, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {656, 784, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {784, 496, 47, 1, 64, 64, 0, 0, 0, 0, 0, 0, 0},
                        {624, 784, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 768, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 752, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 736, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 784, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 768, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 752, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {704, 736, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {220, 352, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 352, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {240, 352, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 288, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {176, 272, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {112, 336, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {112, 320, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 384, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {80, 384, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 384, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {32, 448, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {48, 448, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        };
                GameCanvas.maxSlot=5;
                // The spawn table is assigned after the sprite table, replacing the null set at
                // the top of this case.
                spawnPoints = new short[][]{{224, 432, 0}};
                spawnIndex = 0;
                break;
            }
            case 7: {
                SpriteRenderer.getImage(8);
                SpriteRenderer.getImage(43);
                SpriteRenderer.getImage(53);
                SpriteRenderer.getImage(51);
                SpriteRenderer.getImage(-2);
                loadMap("map7.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                // Type 82 rows restart their frame counter every 8 frames, so [4] values 0, 3 and
                // 6 along a row of three put them at different points of the same animation. State
                // 3 uses the table with negative x shifts and state 4 the one with positive
                // shifts.
                sprites = new short[][]{{96, 416, 82, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {144, 416, 82, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 416, 82, 3, 6, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 528, 82, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {144, 528, 82, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 528, 82, 3, 6, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 704, 82, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 704, 82, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 704, 82, 4, 6, 0, 0, 0, 0, 0, 0, 0, 0},
                        {160, 864, 82, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {192, 864, 82, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 1008, 82, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 1008, 82, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 1008, 82, 4, 6, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 1312, 82, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {64, 1312, 82, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 1312, 82, 4, 6, 0, 0, 0, 0, 0, 0, 0, 0},
                        {128, 1312, 82, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                };
                spawnPoints = null;
                break;
            }
            case 8: {
                loadMap("map8.dat");
                SpriteRenderer.loadPageImages(tileNames, 1);
                // Six groups, 10 to 15, again pair a type 7 row ([7] = 1) with a type 3 or 6 row
                // ([7] = 0). The type 83 rows use states 0, 3 and 2, and drawSprites has a tile
                // layout for each of them.
                sprites = new short[][]{{624, 960, 7, 0, 0, 0, 10, 1, 0, 0, 0, 0, 0},
                        {656, 1024, 3, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0},
                        {416, 608, 7, 0, 0, 0, 11, 1, 0, 0, 0, 0, 0},
                        {528, 672, 3, 1, 0, 0, 11, 0, 0, 0, 0, 0, 0},
                        {816, 176, 7, 0, 0, 0, 12, 1, 0, 0, 0, 0, 0},
                        {752, 144, 6, 1, 0, 0, 12, 0, 0, 0, 0, 0, 0},
                        {304, 416, 7, 0, 0, 0, 13, 1, 0, 0, 0, 0, 0},
                        {224, 496, 6, 1, 0, 0, 13, 0, 0, 0, 0, 0, 0},
                        {0, 768, 7, 0, 0, 0, 14, 1, 0, 0, 0, 0, 0},
                        {128, 784, 6, 1, 0, 0, 14, 0, 0, 0, 0, 0, 0},
                        {688, 816, 7, 0, 0, 0, 15, 1, 0, 0, 0, 0, 0},
                        {640, 784, 3, 1, 0, 0, 15, 0, 0, 0, 0, 0, 0},
                        {224, 1072, 49, 7, 32, 64, 0, 0, 0, 0, 0, 0, 0},
                        {48, 352, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {256, 656, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {800, 220, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {720, 220, 49, 8, 64, 32, 0, 0, 0, 0, 0, 0, 0},
                        {448, 608, 49, 4, 32, 32, 0, 0, 0, 0, 0, 0, 0},
                        {624, 288, 49, 4, 32, 32, 0, 0, 0, 0, 0, 0, 0},
                        {48, 320, 47, 1, 64, 64, 0, 0, 0, 0, 0, 0, 0},
                        {192, 320, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {220, 320, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {224, 320, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {272, 384, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {240, 432, 79, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {400, 384, 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {96, 192, 83, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {80, 624, 83, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {624, 512, 83, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {720, 752, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {720, 736, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {672, 752, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {672, 736, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 816, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 800, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 784, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {496, 768, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 816, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 800, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 784, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {416, 768, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 816, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {320, 800, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {768, 448, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {784, 448, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {800, 448, 78, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
                        {768, 400, 78, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0},
                        {784, 400, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {752, 400, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {768, 352, 78, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0},
                        {784, 352, 78, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                        {800, 352, 78, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0},
                        };
                GameCanvas.maxSlot=5;
                spawnPoints = new short[][]{{220, 272, 0}};
                spawnIndex = 0;
                break;
            }
            case 9: {
                SpriteRenderer.getImage(39);
                // The lone sprite, in group 10, sits at -100, -100, the same off-map spot
                // loadLevel uses for link blocks that have not been placed.
                sprites = new short[][]{{-100, -100, 3, 1, 0, 0, 10, 0, 0, 0, 0, 0, 0}};
                SpriteRenderer.getImage(52);
                SpriteRenderer.getImage(114);
                break;
            }
        }
    }

    public void clearScreen(Graphics graphics) {
        // Fills a screen-sized rectangle with color 0, black in RGB, with its corner at the view
        // origin in world coordinates.
        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }
    /**
     *   执行场景渲染流程
     *
     *   流程要点：
     *   1. 以当前视角绘制缓冲中的背景图块；
     *   2. 调用 paintLevel 提交精灵、敌人、平台与重生点标记的绘制命令。
     *
     *   参数：
     *   - graphics：当前帧使用的图形上下文。
     */
    public void paintView(Graphics graphics) {
        drawBuffered(graphics, viewX, viewY);
        // paintLevel only queues drawing commands after the tile background is blitted.
        // updateWalkers, updateLinkBlocks and drawMovers also advance their state each frame, so this
        // runs once per frame.
        paintLevel();
    }
    public void paintLevel() {
        // Images are queued in this order: sprites, walkers, link blocks, movers, then the spawn
        // marker. drawMovers is where pushed blocks actually move, through updateMovers.
        drawSprites();
        updateWalkers();
        updateLinkBlocks();
        drawMovers();
        drawPlayerMarker();
    }
    // 以 offsetX 为偏移计算视角 X，并限制在地图范围内
    public int clampViewX(int x) {
        // Example: x = 300 and offsetX = 88 give 212. With a 50-column map of 16-pixel tiles and a
        // 176-pixel view the upper bound is 624, so 212 stands. x = 50 gives -38, which is raised
        // to 0. The lower bound is applied first, so a map narrower than the view yields a
        // negative result.
        return (short) Math.min((short) Math.max((short) (x - offsetX), 0), mapSize[0] * tileWidth - viewWidth);
    }

    // 以 offsetY 为偏移计算视角 Y，并限制在地图范围内
    public int clampViewY(int y) {
        // Works like clampViewX on the vertical axis, using offsetY and the map's row count.
        return (short) Math.min((short) Math.max((short) (y - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
    }

    /**
     *   让视角逐步逼近目标坐标
     *
     *   功能定位：
     *   1. 水平/垂直方向分别受 Player2.canMoveX/canMoveY 开关控制；
     *   2. 每次最多移动 scrollStep 像素，距离不足时直接对齐；
     *   3. 结果限制在地图范围之内。
     *
     *   参数：
     *   - targetX：目标世界坐标 X。
     *   - targetY：目标世界坐标 Y。
     */
    public void scrollToward(int targetX, int targetY) {
        // Example on x: target 400, viewX 200 and offsetX 88 leave a gap of 112, so viewX steps to
        // 206. Once the gap is 6 or less, viewX jumps straight to 400 - 88 = 312. Clamping happens
        // after the step, so a target near the map edge stops the view at the edge.
        if (Player2.canMoveX) {
            if (Math.abs(targetX - viewX - offsetX) > scrollStep) {
                if (targetX - viewX - offsetX >= scrollStep) {
                    viewX += scrollStep;
                } else {
                    viewX -= scrollStep;
                }
            } else {
                viewX = (short) (targetX - offsetX);
            }
            viewX = (short) Math.max(viewX, 0);
            viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - viewWidth);
        }
        // The vertical axis works the same way with offsetY and the row count, and
        // Player2.canMoveY gates it separately from the horizontal axis.
        if (Player2.canMoveY) {
            if (Math.abs(targetY - viewY - offsetY) > scrollStep) {
                if (targetY - viewY - offsetY >= scrollStep) {
                    viewY += scrollStep;
                } else {
                    viewY -= scrollStep;
                }
            } else {
                viewY = (short) (targetY - offsetY);
            }
            viewY = (short) Math.max(viewY, 0);
            viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - viewHeight);
        }
    }
    /**
     *   判断给定世界坐标是否位于地图区域内并落在类型 49 的精灵上
     *
     *   参数：
     *   - x：目标世界坐标 X。
     *   - y：目标世界坐标 Y。
     *
     *   返回：
     *   - true：坐标在范围内且命中该类精灵；否则 false。
     */
    public boolean isOverHole(int x, int y) {
        // A point passes the bounds test only with y from 8 to mapSize[1] * tileWidth and x from 0
        // to one tile short of the map width. findSpriteAt then needs a type 49 sprite whose box
        // strictly contains the point.
        if (y < 8 || y > mapSize[1] * tileWidth || x < 0 || x > mapSize[0] * tileWidth - tileWidth
                || findSpriteAt(x, y, (byte) 49) == -1) {
            return false;
        }
        return true;
    }
    /**
     *   判断给定位置是否为安全立足点
     *
     *   功能定位：
     *   1. 查询所在图块属性第 14 位；
     *   2. 确保该坐标没有其它精灵占据。
     *
     *   参数：
     *   - x：世界坐标 X。
     *   - y：世界坐标 Y。
     *
     *   返回：
     *   - true：位置可立足且无精灵；false：不适合落脚。
     */
    public boolean isSafeSpot(int x, int y) {
        // For an off-map point tileAt gives -1, whose low six bits make attribute index 63. boxAt
        // must also report no sprite at the point.
        if (SpriteRenderer.isBitSet(tileAttributes[getTileIndex(tileAt(x, y))], (byte) 14) && boxAt(x, y) == -1) {
            return true;
        }
        return false;
    }
    /**
     *   判断某坐标是否可通行
     *
     *   功能定位：
     *   1. 若地图未加载则直接允许通过；
     *   2. 越界或图块属性第 15 位置位时允许通过；
     *   3. 命中敌人或重生点区域时同样视为可通行。
     *
     *   参数：
     *   - x：检测的世界 X 坐标。
     *   - y：检测的世界 Y 坐标。
     *
     *   返回：
     *   - true：允许通行；false：存在阻挡。
     */
    public boolean isWalkable(int x, int y) {
        // tileMap is checked before tileAt, which reads tileMap.length. In the test below, tileAt
        // != -1 comes first, so off-map points never index tileAttributes. The two hitTestRect
        // calls pass width and height 0, which puts both in point mode: the first checks link
        // blocks, the second spawn cells.
        if (tileMap == null) {
            return true;
        }
        // A point blocks only when it is on the map, its tile lacks attribute bit 15, and it hits
        // neither a link block cell nor a spawn cell.
        if (tileAt(x, y) != -1
                && !SpriteRenderer.isBitSet(tileAttributes[getTileIndex(tileAt(x, y))], (byte) 15)
                && !hitTestRect(x, y, 0, 0, true)
                && !hitTestRect(x, y, 0, 0, false)) {
            return false;
        }
        return true;
    }
    /**
     *   判定给定位置是否允许角色进入
     *
     *   图块属性第 15 或 13 位置位、越界或命中敌人时允许进入。
     *
     *   参数：
     *   - x, y：世界坐标。
     *
     *   返回：若可进入返回 true。
     */
    public boolean isOpen(int x, int y) {
        // The order of checks is the same as in isWalkable. A tile with either bit 15 or bit 13
        // set lets the point through.
        if (tileMap == null) {
            return true;
        }
        // This allows more than isWalkable through attribute bit 13, but it checks only link block
        // cells, not spawn cells.
        if (tileAt(x, y) != -1
                && !SpriteRenderer.isBitSet(tileAttributes[getTileIndex(tileAt(x, y))], (byte) 15)
                && !SpriteRenderer.isBitSet(tileAttributes[getTileIndex(tileAt(x, y))], (byte) 13)
                && !hitTestRect(x, y, 0, 0, true)) {
            return false;
        }
        return true;
    }
    /**
     *   获取指定坐标对应的图块字节
     *
     *   功能定位：
     *   1. 根据世界坐标与块尺寸换算索引（按列存储）；
     *   2. 越界时返回 -1；
     *   3. 否则返回原始图块字节。
     *
     *   参数：
     *   - x：世界坐标 X。
     *   - y：世界坐标 Y。
     */
    private byte tileAt(int x, int y) {
        // The grid is column-major. With mapSize[1] = 40 rows and 16-pixel tiles, x = 35 and y =
        // 70 give 2 * 40 + 4 = 84. The explicit x < 0 and y < 0 tests are needed because integer
        // division truncates toward zero, so x = -5 would still give column 0. The y bound keeps a
        // y past the last row from spilling into the next column.
        int index = x / tileWidth * mapSize[1] + y / tileHeight;
        if (index < 0 || index >= tileMap.length || y >= mapSize[1] * tileHeight || y < 0
                || x > mapSize[0] * tileWidth || x < 0) {
            return -1;
        }
        return tileMap[index];
    }
    /**
     *   查找与目标精灵同组且 [7]==0 的精灵
     *
     *   参数：
     *   - index：目标精灵索引。
     *
     *   返回：
     *    值 -1 表示没有找到，其它为该精灵索引。
     */
    public int findFreeSibling(byte index) {
        // A null table returns -1 before sprites[index] is read. Otherwise the first row in
        // index's [6] group with [7] == 0 wins, which is index itself when its own [7] is 0.
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][6] == sprites[index][6] && sprites[i][7] == 0) {
                return i;
            }
        }
        return -1;
    }
    /**
     *   从图块字节中提取第 6~7 位的朝向编码（0-3），供绘制图块时使用。
     */
    public static int getOrientation(int value) {
        // The shift is signed, but masking with 3 keeps only bits 6 and 7. Tile byte 0x85 is -123
        // as a byte; -123 >> 6 is -2, and -2 & 3 is 2, the same as bits 7 and 6 read as binary 10.
        return value >> 6 & 3;
    }
    /**
     *   提取图块字节第 6 位的标志，返回 0 或 1。
     */
    public static int getFlipFlag(int value) {
        // For any value in byte range, shifting left by one and then right by seven equals
        // shifting right by six, so the mask keeps bit 6. Example: 0x45 (69) gives 138 >> 7 = 1.
        return (value << 1) >> 7 & 1;
    }
    /**
     *   屏蔽高位标志，仅保留 0~63 的图块索引。
     */
    public static int getTileIndex(int value) {
        // A tile byte of -1, the off-map result of tileAt, gives 63.
        return value & 63;
    }
    /**
     * Applied to the map's column and row counts so sizes up to 255 survive being read as signed
     * bytes: -56 becomes 200.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }
    /**
     *   按视角视差横向平铺背景图
     *
     *   参数：
     *   - image：图像资源索引。
     *   - y：绘制的 Y 坐标。
     *   - speed：视差速度（相对视角 X 的百分比）。
     *   - layer：渲染层级。
     */
    public static void drawTiledBackground(int image, int y, int speed, int layer) {
        int width = SpriteRenderer.getImage(image).getWidth();
        int height = SpriteRenderer.getImage(image).getHeight();
        // Two copies beyond the view width are added so partial images at both edges are covered.
        int count = viewWidth / width + 2;
        int x;
        // The start is viewX * speed / 100. It then moves right in whole image widths until it is
        // less than one width left of viewX. Example: viewX 300, speed 50 and width 64 start at
        // 150 and stop at 278, 22 pixels left of the view. With speed 100 the start is viewX
        // itself and the loop body never runs.
        for (x = viewX * speed * 10 / 1000; viewX - x >= width; x += width) {
        }
        for (int i = 0; i < count; i++) {
            // Anchor 20 is the value of Graphics.TOP | LEFT, so y is the top of each copy.
            SpriteRenderer.addImageRegion(image, x + i * width, y, 0, 0, width, height, 20, (byte) 0, layer);
        }
    }
    /**
     *   按倍率缩放坐标绘制一组图像，超出视角右侧即停止
     *
     *   参数：
     *   - image：图像资源索引。
     *   - rows：包含 X/Y 坐标的布置表。
     *   - useEnemies：未使用。
     *   - layer：渲染层级。
     *   - scale：坐标倍率。
     */
    public void drawRowSpritesScaled(int image, short[][] rows, boolean useEnemies, int layer, int scale) {
        short imgW = (short) SpriteRenderer.getImage(image).getWidth();
        short imgH = (short) SpriteRenderer.getImage(image).getHeight();
        for (int i = 0; i < rows.length; i++) {
            int x = rows[i][0] * scale;
            int y = rows[i][1] * scale;
            // Rows must be sorted by scaled x. The first row whose x lies past the view's right
            // edge ends the whole call, while rows that end left of viewX are skipped.
            if (x <= viewX + viewWidth) {
                if (x + imgW < viewX) {
                    continue;
                }
                SpriteRenderer.addImageRegion(image, x, y, 0, 0, imgW, imgH, 20, (byte) 0, layer);
                continue;
            }
            return;
        }
    }
    /**
     *   按布置表横向重复绘制图像，超出视角右侧即停止
     *
     *   参数：
     *   - image：图像资源索引。
     *   - rows：每行为 X、Y 与可选的重复次数。
     *   - useEnemies：未使用。
     *   - layer：渲染层级。
     */
    public void drawRowSprites(int image, short[][] rows, boolean useEnemies, int layer) {
        short imgW = (short) SpriteRenderer.getImage(image).getWidth();
        short imgH = (short) SpriteRenderer.getImage(image).getHeight();
        for (int i = 0; i < rows.length; i++) {
            byte copies;
            // Only the first row's length decides whether rows carry a copies column, so a table
            // must be consistent: either every row has two entries or every row has three.
            if (rows[0].length == 2) {
                copies = 1;
            } else {
                copies = (byte) rows[i][2];
            }
            // As in drawRowSpritesScaled, rows must be in ascending x because the first row past
            // the right edge returns. A row counts as off the left side only when all its copies
            // end before viewX.
            if (rows[i][0] <= viewX + viewWidth) {
                if (rows[i][0] + imgW * copies < viewX) {
                    continue;
                }
                for (int j = 0; j < copies; j++) {
                    // Here the anchor argument is 36, the value of Graphics.BOTTOM | LEFT, where
                    // drawTiledBackground passes 20; copies are laid 16 bits of width apart, one
                    // image width each.
                    SpriteRenderer.addImageRegion(image,
                            rows[i][0] + j * imgW,
                            rows[i][1],
                            0, 0, imgW, imgH, 36, (byte) 0, layer);
                }
            } else {
                return;
            }
        }
    }
    /**
     *   查询指定坐标的图块编号（低 6 位）
     *
     *   参数：
     *   - x：世界坐标 X。
     *   - y：世界坐标 Y。
     */
    public int tileNumberAt(int x, int y) {
        // Applies the same mask as getTileIndex, so an off-map point yields 63 here too.
        return getTileNumber(tileAt(x, y));
    }
    public static int getTileNumber(int value) {
        return value & 63;
    }
    public int areaAt(int x, int y) {
        if (movers == null) {
            return -1;
        }
        for (int i = 0; i < movers.length; i++) {
            // Each mover is treated as a 32 x 32 box running right from its left x and up from its
            // bottom y, with strict bounds. The first mover containing the point is returned.
            if (x > movers[i][0] && x < movers[i][0] + 32 && y < movers[i][1] && y > movers[i][1] - 32) {
                return i;
            }
        }
        return -1;
    }
    public int findOtherMover(int index, int x, int y) {
        if (movers == null) {
            return -1;
        }
        for (int i = 0; i < movers.length; i++) {
            // Uses the same box test as areaAt but skips the mover at index, so a block does not
            // find itself.
            if (x > movers[i][0] && x < movers[i][0] + 32 && y < movers[i][1] && y > movers[i][1] - 32
                    && i != index) {
                return i;
            }
        }
        return -1;
    }

    public int findMoverAtRect(int x, int y, int width, int height) {
        if (movers == null) {
            return -1;
        }
        for (int i = 0; i < movers.length; i++) {
            // Rectangle version of the lookup: the first mover whose 32 x 32 box
            // SpriteRenderer.overlaps matches against the given rectangle is returned.
            if (SpriteRenderer.overlaps(movers[i][0], movers[i][1], 32, 32, x, y, width, height)) {
                return i;
            }
        }
        return -1;
    }

    public void loadMap(String path) {
        // Both arrays are cleared first, so a read that fails partway leaves them null or partly
        // filled rather than holding the previous level's data.
        tileMap = null;
        tileAttributes = null;
        // Resource layout: column count and row count as unsigned bytes, tile width and height as
        // signed bytes, then columns * rows tile bytes in column order. A short count of tile
        // kinds follows, then for each kind a one-byte name length, the name bytes and a short of
        // attributes.
        DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream(path)
        );
        try {
            mapSize[0] = toUnsigned(stream.readByte());
            mapSize[1] = toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // The grid holds columns * rows bytes, so a file with a zero count gives an empty grid
            // and tileAt then reports every point as off the map.
            tileMap = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(tileMap);
            short count = stream.readShort();
            tileNames = new String[count];
            tileAttributes = new short[count];
            for (int i = 0; i < count; i++) {
                // Each name length is read as a signed byte.
                byte[] nameBytes = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                // The name is decoded with the platform's default character encoding.
                tileNames[i] = new String(nameBytes);
                tileAttributes[i] = stream.readShort();
            }
        } catch (IOException ex) {
            // A read error is only printed; loadLevel carries on with whatever was read.
            ex.printStackTrace();
        } finally {
            try {
                // The stream is closed in every case, and an error while closing is ignored.
                stream.close();
            } catch (IOException ex) {
            }
        }
    }
    public void updateAnimations() {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            // Only types 2, 3 and 6 are advanced here; every other type is animated in
            // drawSprites, if at all.
            switch (sprites[i][2]) {
                case ENTITY_2:
                    switch (sprites[i][3]) {
                        case 0:
                            // [5] takes the frame for step [4], and [4] advances through the eight
                            // steps only while [8] is 0, so setting [8] freezes the frame.
                            // Example: [4] = 6 gives frame 3, and if not frozen [4] becomes 7.
                            byte[] steps = {1, 1, 2, 2, 1, 1, 3, 3};
                            sprites[i][5] = steps[sprites[i][4]];
                            if (sprites[i][8] == 0) {
                                if (++sprites[i][4] >= steps.length) {
                                    sprites[i][4] = 0;
                                }
                            }
                            break;
                        case 1:
                            sprites[i][4] = 0;
                            sprites[i][5] = 4;
                            break;
                        case 2:
                            sprites[i][4] = 0;
                            sprites[i][5] = 4;
                            if (!game.targetHit) {
                                // While game.targetHit is false, [11] counts down once per call,
                                // and reaching 0 returns the sprite to state 0. resetGroup refills
                                // [11] from [10].
                                if (--sprites[i][11] <= 0) {
                                    setSpriteState((byte) i, STATE_0);
                                }
                            }
                            break;
                    }
                    break;
                case ENTITY_3:
                case ENTITY_6:
                    // [4] is a level from 0 to 3 that drawSprites uses to pick a region. State 0
                    // lowers it by one per call and state 1 raises it by one.
                    switch (sprites[i][3]) {
                        case 0:
                            if (sprites[i][4] > 0) {
                                sprites[i][4]--;
                            }
                            // With [8] set and the level at its end, the camera is sent toward the
                            // active player on every call. Only when game.moveCameraTo returns
                            // true are all hit flags, game.targetHit, game.cutscene and this row's
                            // [8] cleared.
                            if (sprites[i][4] == 0 && sprites[i][8] == 1) {
                                if (game.moveCameraTo(
                                        game.players[GameWorld.activePlayer].x,
                                        game.players[GameWorld.activePlayer].y
                                )) {
                                    clearHitFlags();
                                    game.targetHit = false;
                                    sprites[i][8] = 0;
                                    game.cutscene = false;
                                }
                            }
                            break;
                        case 1:
                            if (sprites[i][4] < 3) {
                                sprites[i][4]++;
                            }
                            if (sprites[i][4] == 3 && sprites[i][8] == 1) {
                                if (game.moveCameraTo(
                                        game.players[GameWorld.activePlayer].x,
                                        game.players[GameWorld.activePlayer].y
                                )) {
                                    clearHitFlags();
                                    game.targetHit = false;
                                    sprites[i][8] = 0;
                                    game.cutscene = false;
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }
    public void clearHitFlags() {
        // Clears [8] on every row, so sprites must not be null.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][8] = 0;
        }
    }
    public void setSpriteState(byte index, byte state) {
        sprites[index][3] = state;
    }
    /**
     *   判断当前角色与当前移动平台在指定方向上的距离是否达到阈值
     *
     *   参数：
     *   - dir：方向（0-3）。
     *
     *   返回：
     *   - true：达到阈值；false：距离不足。
     */
    public boolean canRelease(byte dir) {
        // Every case indexes movers with game.heldMover, so a mover must be held. Example for dir
        // 0: a mover y of 400 and a player y of 410 differ by 10, which is at least 8, so the
        // result is true. Dir 1 needs the player 32 above the mover's y, dir 2 the player 32 right
        // of its x, and dir 3 the player 16 left of it.
        switch (dir) {
            case 0:
                if (game.players[GameWorld.activePlayer].y - movers[game.heldMover][1] >= 8) return true;
                break;
            case CELL_1:
                if (movers[game.heldMover][1] - game.players[GameWorld.activePlayer].y >= 32) return true;
                break;
            case CELL_2:
                if (game.players[GameWorld.activePlayer].x - movers[game.heldMover][0] >= 32) return true;
                break;
            case CELL_3:
                if (movers[game.heldMover][0] - game.players[GameWorld.activePlayer].x >= 16) return true;
                break;
        }
        return false;
    }
    /**
     *   清空所有移动平台的 [7] 标志，并重置游戏对象的选择计数。
     */
    public void resetMovers() {
        // Clears [7] on every mover, so movers must not be null here. The two push offsets on game
        // are zeroed along with it.
        for (int i = 0; i < movers.length; i++) {
            movers[i][7] = 0;
        }
        game.pushOffsetX = 0;
        game.pushOffsetY = 0;
    }
    /**
     *   设置指定移动平台的状态并清零移动计数
     *
     *   参数：
     *   - index：平台索引。
     *   - state：目标状态值。
     */
    public void setMoverState(int index, byte state) {
        // Zeroing [9] means a new push in updateMovers always counts its eight steps from 0.
        movers[index][9] = 0;
        movers[index][8] = state;
    }
    public boolean isPlayerCaught() {
        for (int i = 0; i < sprites.length; i++) {
            for (int j = 0; j < game.players.length; j++) {
                // Only types 3 and 6 in state 0 can catch a player; boxAt counts the same types
                // only in state 1. The catch box is 30 x 14 for type 3 and 14 x 30 for type 6,
                // shifted one pixel right and one up from the sprite's corner, and is tested
                // against the 16 x 8 box of each player whose alive flag is set.
                if (sprites[i][3] == 0
                        && (sprites[i][2] == 3 || sprites[i][2] == 6)) {
                    switch (sprites[i][2]) {
                        case 3:
                            // These writes reuse the shared hitWidth and hitHeight, so a caller
                            // relying on boxAt's last size must not call this in between.
                            hitWidth = 30;
                            hitHeight = 14;
                            break;
                        case 6:
                            hitWidth = 14;
                            hitHeight = 30;
                            break;
                    }
                    if (SpriteRenderer.overlaps(sprites[i][0] + 1, sprites[i][1] - 1, hitWidth, hitHeight,
                            game.players[j].x, game.players[j].y, 16, 8)
                            && game.players[j].alive) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public boolean canLand() {
        // Only players[0] is examined, whatever GameWorld.activePlayer is.
        int x = game.players[0].x;
        int y = game.players[0].y;
        // Only a player in state 42, the floating form, can land. It can when all four probes
        // around it are passable but no mover touches it and the probes are not all on sprites.
        if (game.players[0].state != 42) {
            return false;
        }
        // The four probes at (x - 4, y + 4), (x - 4, y - 8), (x + 8, y + 4) and (x + 8, y - 8)
        // must all pass isWalkable. The mover test then uses a 16 x 16 rectangle placed at the
        // lower-left probe.
        if (isWalkable(x - 4, y + 4)
                && isWalkable(x - 4, y - 8)
                && isWalkable(x + 8, y + 4)
                && isWalkable(x + 8, y - 8)) {
            if (findMoverAtRect(x - 4, y + 4, 16, 16) != -1) {
                return false;
            } else if (boxAt(x - 4, y + 4) != -1
                    && boxAt(x - 4, y - 8) != -1
                    && boxAt(x + 8, y + 4) != -1
                    && boxAt(x + 8, y - 8) != -1) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    /**
     *   按类型和坐标查找精灵（仅类型 47、49、77）
     *
     *   参数：
     *   - x：世界坐标 X。
     *   - y：世界坐标 Y。
     *   - type：精灵类型。
     *
     *   返回：
     *    值 -1 表示未命中，其它为精灵索引。
     */
    public int findSpriteAt(int x, int y, byte type) {
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < sprites.length; i++) {
            // hitWidth and hitHeight are written for every row of the requested type that is
            // tried, so after a miss they hold the last such row's box.
            if (sprites[i][2] == type) {
                switch (type) {
                    case 47:
                    case 49:
                        // Types 47 and 49 carry their box in [4] and [5]. Example: the map 0 type
                        // 49 row at (224, 400) with a 64 x 32 box matches x from 225 to 287 and y
                        // from 369 to 399, because all bounds are strict.
                        hitWidth = sprites[i][4];
                        hitHeight = sprites[i][5];
                        if (x > sprites[i][0] && x < sprites[i][0] + hitWidth && y < sprites[i][1]
                                && y > sprites[i][1] - hitHeight) {
                            return i;
                        }
                        break;
                    case 77:
                        hitWidth = 32;
                        hitHeight = 32;
                        // A type 77 box is shifted 16 pixels right of the anchor.
                        // boxAt uses an unshifted 64-wide box for the same type.
                        if (x > sprites[i][0] + 16 && x < sprites[i][0] + 16 + hitWidth
                                && y < sprites[i][1] && y > sprites[i][1] - hitHeight) {
                            return i;
                        }
                        break;
                }
            }
        }
        return -1;
    }
    /**
     *   遍历精灵表执行点碰撞测试
     *
     *   功能定位：
     *   1. 根据精灵类型确定碰撞盒尺寸（存入 hitWidth/hitHeight）；
     *   2. 检查点是否落入精灵矩形区域；
     *   3. 部分类型仅在状态 [3]==1 时参与检测。
     *
     *   参数：
     *   - x：测试 X 坐标。
     *   - y：测试 Y 坐标。
     *
     *   返回：
     *    值 -1 表示未命中，其它为精灵索引。
     */
    public int boxAt(int x, int y) {
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < sprites.length; i++) {
            // The first switch picks the box size and the second decides whether the type is
            // tested at all. Every type tested in the second switch gets a size in the first, so
            // no size left over from an earlier call is ever used. A row whose type appears in
            // neither switch is skipped.
            switch (sprites[i][2]) {
                case 2:
                case 68:
                case 72:
                case 79:
                    hitWidth = 16;
                    hitHeight = 16;
                    break;
                case 3:
                    hitWidth = 16;
                    hitHeight = 32;
                    break;
                case 6:
                    hitWidth = 32;
                    hitHeight = 16;
                    break;
                case 26:
                case 47:
                    hitWidth = sprites[i][4];
                    hitHeight = sprites[i][5];
                    break;
                case 71:
                    hitWidth = 50;
                    hitHeight = 32;
                    break;
                case 77:
                    hitWidth = 64;
                    hitHeight = 32;
                    break;
            }
            switch (sprites[i][2]) {
                // Types 2, 47, 71, 77 and 79 block in any state.
                case 2:
                case 47:
                case 71:
                case 77:
                case 79:
                    if (x > sprites[i][0] && x < sprites[i][0] + hitWidth
                            && y < sprites[i][1] && y > sprites[i][1] - hitHeight) {
                        return i;
                    }
                    break;
                // Types 3, 6, 26, 68 and 72 block only while [3] is 1. Example: map 1 row 1, a
                // type 6 at (48, 432) in state 1, has a 32 x 16 box and matches x from 49 to 79
                // and y from 417 to 431.
                case 3:
                case 6:
                case 26:
                case 68:
                case 72:
                    if (x > sprites[i][0] && x < sprites[i][0] + hitWidth
                            && y < sprites[i][1] && y > sprites[i][1] - hitHeight
                            && sprites[i][3] == 1) {
                        return i;
                    }
                    break;
            }
        }
        return -1;
    }
    /**
     *   根据游戏阶段载入预设的移动平台表，部分阶段没有平台。
     */
    public void loadMovers() {
        // The table is chosen by game.stage. Stages 2, 4, 5 and 7 have no movers, and a stage
        // outside 0 to 8 keeps the previous table. Every row starts in state 7, which updateMovers
        // leaves still and drawMovers draws. Example: stage 0's first row sits at x 96 with limits
        // 80 and 176; the block is two tiles wide, so its x can run from 80 to 144.
        switch (game.stage) {
            case 0:
                GameMap.movers = new int[][]{{96, 400, 80, 176, 368, 400, 1, 0, 7, 0, 0}, {384, 400, 384, 416, 336, 400, 1, 0, 7, 0, 0}};
                break;
            case 1:
                GameMap.movers = new int[][]{{128, 368, 128, 160, 336, 400, 1, 0, 7, 0, 0}, {220, 512, 176, 240, 480, 512, 1, 0, 7, 0, 0}, {288, 400, 288, 320, 336, 400, 1, 0, 7, 0, 0}, {544, 288, 512, 608, 256, 288, 1, 0, 7, 0, 0}};
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                GameMap.movers = null;
                break;
            case 3:
                GameMap.movers = new int[][]{{160, 576, 96, 192, 544, 576, 1, 0, 7, 0, 0}, {96, 240, 0, 128, 220, 240, 1, 0, 7, 0, 0}, {832, 128, 832, 864, 96, 160, 1, 0, 7, 0, 0}};
                break;
            case 6:
                GameMap.movers = new int[][]{{112, 800, 112, 176, 736, 800, 1, 0, 7, 0, 0}, {48, 1024, 16, 80, 992, 1024, 1, 0, 7, 0, 0}, {624, 928, 624, 672, 896, 1008, 1, 0, 7, 0, 0}, {528, 544, 528, 560, 512, 576, 1, 0, 7, 0, 0}, {848, 544, 848, 880, 480, 544, 1, 0, 7, 0, 0}, {656, 416, 624, 688, 384, 416, 1, 0, 7, 0, 0}};
                break;
            case 8:
                GameMap.movers = new int[][]{{0, 800, 0, 32, 736, 800, 1, 0, 7, 0, 0}, {304, 386, 304, 336, 352, 416, 1, 0, 7, 0, 0}, {448, 672, 384, 480, 576, 672, 1, 0, 7, 0, 0}, {688, 784, 688, 720, 752, 816, 1, 0, 7, 0, 0}, {816, 240, 784, 848, 144, 240, 1, 0, 7, 0, 0}, {592, 960, 592, 656, 928, 960, 1, 0, 7, 0, 0}};
                break;

        }
    }
    public void updateMovers() {
        if (movers == null) {
            return;
        }
        for (int i = 0; i < movers.length; i++) {
            // States 3 to 6 push left, right, up and down by 2 pixels per call. After eight calls,
            // 16 pixels or one tile at the default size, the block returns to state 7; moveMover
            // can end the push earlier. Other states, including 7, do not move.
            switch (movers[i][8]) {
                case 3:
                    moveMover(i, -2, 0);
                    if (++movers[i][9] >= 8) {
                        setMoverState(i, (byte) 7);
                    }
                    break;
                case 4:
                    moveMover(i, 2, 0);
                    if (++movers[i][9] >= 8) {
                        setMoverState(i, (byte) 7);
                    }
                    break;
                case 5:
                    moveMover(i, 0, -2);
                    if (++movers[i][9] >= 8) {
                        setMoverState(i, (byte) 7);
                    }
                    break;
                case 6:
                    moveMover(i, 0, 2);
                    if (++movers[i][9] >= 8) {
                        setMoverState(i, (byte) 7);
                    }
                    break;
            }
        }
    }
    public void moveMover(int index, int dx, int dy) {
        if (movers == null) {
            return;
        }
        // x and y are read once here. Every probe and the final move use these original values, so
        // a snap written earlier in the call does not shift later probes. The block spans 2 *
        // tileWidth in both directions, and tileWidth is used for its height too.
        int x = movers[index][0];
        int y = movers[index][1];
        if (dx < 0) {
            // Leftward probes sit on the leading edge x + dx, at 1 pixel, one tile and just under
            // two tiles above the bottom. A blocking tile snaps x to the right side of that tile:
            // x 112 with dx -2 gives 110 / 16 * 16 + 16 = 112, so the block stays put.
            if (!isWalkable(x + dx, y - 1)
                    || !isWalkable(x + dx, y - 2 * tileWidth + 1)
                    || !isWalkable(x + dx, y - tileWidth + 1)) {
                movers[index][0] = (x + dx) / tileWidth * tileWidth + tileWidth;
                setMoverState(index, (byte) 7);
            }
            // Another mover in the way snaps this one against that mover's right edge, two tiles
            // right of its x.
            if (findOtherMover(index, x + dx, y - 1) != -1) {
                int hit = findOtherMover(index, x + dx, y - 1);
                movers[index][0] = movers[hit][0] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + dx, y - 2 * tileWidth + 1) != -1) {
                int hit = findOtherMover(index, x + dx, y - 2 * tileWidth + 1);
                movers[index][0] = movers[hit][0] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // boxAt leaves hitWidth and hitHeight set to the box of the sprite it hit,
            // because it returns right after the match. The snap below reads hitWidth immediately,
            // so no other hit test may run in between.
            if (boxAt(x + dx, y - 1) != -1) {
                int hit = boxAt(x + dx, y - 1);
                movers[index][0] = sprites[hit][0] + hitWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + dx, y - 2 * tileWidth + 1) != -1) {
                int hit = boxAt(x + dx, y - 2 * tileWidth + 1);
                movers[index][0] = sprites[hit][0] + hitWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + dx, y - tileWidth + 1) != -1) {
                int hit = boxAt(x + dx, y - tileWidth + 1);
                movers[index][0] = sprites[hit][0] + hitWidth;
                setMoverState(index, (byte) 7);
            }
            // The left limit [2] bounds the block's left edge.
            if (x + dx < movers[index][2]) {
                movers[index][0] = movers[index][2];
                setMoverState(index, (byte) 7);
            }
            // The move happens only when none of the tests above fired, so a snap and a move never
            // combine in one call.
            if (isWalkable(x + dx, y - 1)
                    && isWalkable(x + dx, y - 2 * tileWidth + 1)
                    && isWalkable(x + dx, y - tileWidth + 1)
                    && findOtherMover(index, x + dx, y - 1) == -1
                    && findOtherMover(index, x + dx, y - 2 * tileWidth + 1) == -1
                    && boxAt(x + dx, y - 1) == -1
                    && boxAt(x + dx, y - 2 * tileWidth + 1) == -1
                    && boxAt(x + dx, y - tileWidth + 1) == -1
                    && x + dx >= movers[index][2]) {
                movers[index][0] += dx;
            }
        }
        if (dx > 0) {
            // Rightward probes use the leading right edge x + 2 * tileWidth + dx. A wall snaps the
            // block so its right edge meets the wall: x 144, dx 2 and a blocking tile at 176 give
            // 178 / 16 * 16 - 32 = 144.
            if (!isWalkable(x + 2 * tileWidth + dx, y - 1)
                    || !isWalkable(x + 2 * tileWidth + dx, y - 2 * tileWidth + 1)
                    || !isWalkable(x + 2 * tileWidth + dx, y - tileWidth + 1)) {
                movers[index][0] = (x + 2 * tileWidth + dx) / tileWidth * tileWidth - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 2 * tileWidth + dx, y - 1) != -1) {
                int hit = findOtherMover(index, x + 2 * tileWidth + dx, y - 1);
                movers[index][0] = movers[hit][0] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 2 * tileWidth + dx, y - 2 * tileWidth + 1) != -1) {
                int hit = findOtherMover(index, x + 2 * tileWidth + dx, y - 2 * tileWidth + 1);
                movers[index][0] = movers[hit][0] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // A sprite box in the way snaps the block to two tiles left of that sprite's x.
            if (boxAt(x + 2 * tileWidth + dx, y - 1) != -1) {
                int hit = boxAt(x + 2 * tileWidth + dx, y - 1);
                movers[index][0] = sprites[hit][0] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + 2 * tileWidth + dx, y - 2 * tileWidth + 1) != -1) {
                int hit = boxAt(x + 2 * tileWidth + dx, y - 2 * tileWidth + 1);
                movers[index][0] = sprites[hit][0] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + 2 * tileWidth + dx, y - tileWidth + 1) != -1) {
                int hit = boxAt(x + 2 * tileWidth + dx, y - tileWidth + 1);
                movers[index][0] = sprites[hit][0] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // [3] bounds the right edge, so the block's x can reach at most [3] - 2 * tileWidth.
            if (x + 2 * tileWidth + dx > movers[index][3]) {
                movers[index][0] = movers[index][3] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (isWalkable(x + 2 * tileWidth + dx, y - 1)
                    && isWalkable(x + 2 * tileWidth + dx, y - 2 * tileWidth + 1)
                    && isWalkable(x + 2 * tileWidth + dx, y - tileWidth + 1)
                    && findOtherMover(index, x + 2 * tileWidth + dx, y - 1) == -1
                    && findOtherMover(index, x + 2 * tileWidth + dx, y - 2 * tileWidth + 1) == -1
                    && boxAt(x + 2 * tileWidth + dx, y - 1) == -1
                    && boxAt(x + 2 * tileWidth + dx, y - 2 * tileWidth + 1) == -1
                    && boxAt(x + 2 * tileWidth + dx, y - tileWidth + 1) == -1
                    && x + 2 * tileWidth + dx <= movers[index][3]) {
                movers[index][0] += dx;
            }
        }
        if (dy < 0) {
            // Upward probes sit on the leading top edge y - 2 * tileWidth + dy, at x + 1, x +
            // tileWidth - 1 and x + 2 * tileWidth - 1. A wall snaps the bottom to three tiles
            // below the top of the blocking row: y 400 and dy -2 give 366 / 16 * 16 + 48 = 400, no
            // change.
            if (!isWalkable(x + 1, y - 2 * tileWidth + dy)
                    || !isWalkable(x + 2 * tileWidth - 1, y - 2 * tileWidth + dy)
                    || !isWalkable(x + tileWidth - 1, y - 2 * tileWidth + dy)) {
                movers[index][1] = (y - 2 * tileWidth + dy) / tileWidth * tileWidth + 3 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 1, y - 2 * tileWidth + dy) != -1) {
                int hit = findOtherMover(index, x + 1, y - 2 * tileWidth + dy);
                movers[index][1] = movers[hit][1] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 2 * tileWidth - 1, y - 2 * tileWidth + dy) != -1) {
                int hit = findOtherMover(index, x + 2 * tileWidth - 1, y - 2 * tileWidth + dy);
                movers[index][1] = movers[hit][1] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // A sprite above snaps the block so its top meets the sprite's bottom y.
            if (boxAt(x + 1, y - 2 * tileWidth + dy) != -1) {
                int hit = boxAt(x + 1, y - 2 * tileWidth + dy);
                movers[index][1] = sprites[hit][1] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + 2 * tileWidth - 1, y - 2 * tileWidth + dy) != -1) {
                int hit = boxAt(x + 2 * tileWidth - 1, y - 2 * tileWidth + dy);
                movers[index][1] = sprites[hit][1] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + tileWidth - 1, y - 2 * tileWidth + dy) != -1) {
                int hit = boxAt(x + tileWidth - 1, y - 2 * tileWidth + dy);
                movers[index][1] = sprites[hit][1] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // [4] bounds the top edge, so y cannot go above [4] + 2 * tileWidth.
            if (y - 2 * tileWidth + dy < movers[index][4]) {
                movers[index][1] = movers[index][4] + 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (isWalkable(x + 1, y - 2 * tileWidth + dy)
                    && isWalkable(x + 2 * tileWidth - 1, y - 2 * tileWidth + dy)
                    && isWalkable(x + tileWidth - 1, y - 2 * tileWidth + dy)
                    && findOtherMover(index, x + 1, y - 2 * tileWidth + dy) == -1
                    && findOtherMover(index, x + 2 * tileWidth - 1, y - 2 * tileWidth + dy) == -1
                    && boxAt(x + 1, y - 2 * tileWidth + dy) == -1
                    && boxAt(x + 2 * tileWidth - 1, y - 2 * tileWidth + dy) == -1
                    && boxAt(x + tileWidth - 1, y - 2 * tileWidth + dy) == -1
                    && y - 2 * tileWidth + dy >= movers[index][4]) {
                movers[index][1] += dy;
            }
        }
        if (dy > 0) {
            // Downward probes sit at the bottom edge y + dy. A wall snaps y to the top of the
            // blocking row: y 400 and dy 2 give 402 / 16 * 16 = 400.
            if (!isWalkable(x + 1, y + dy)
                    || !isWalkable(x + 2 * tileWidth - 1, y + dy)
                    || !isWalkable(x + tileWidth - 1, y + dy)) {
                movers[index][1] = (y + dy) / tileWidth * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 1, y + dy) != -1) {
                int hit = findOtherMover(index, x + 1, y + dy);
                movers[index][1] = movers[hit][1] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            if (findOtherMover(index, x + 2 * tileWidth - 1, y + dy) != -1) {
                int hit = findOtherMover(index, x + 2 * tileWidth - 1, y + dy);
                movers[index][1] = movers[hit][1] - 2 * tileWidth;
                setMoverState(index, (byte) 7);
            }
            // This snap reads hitHeight from the boxAt call just made, placing the block's bottom
            // at the top of that sprite's box.
            if (boxAt(x + 1, y + dy) != -1) {
                int hit = boxAt(x + 1, y + dy);
                movers[index][1] = sprites[hit][1] - hitHeight;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + 2 * tileWidth - 1, y + dy) != -1) {
                int hit = boxAt(x + 2 * tileWidth - 1, y + dy);
                movers[index][1] = sprites[hit][1] - hitHeight;
                setMoverState(index, (byte) 7);
            }
            if (boxAt(x + tileWidth - 1, y + dy) != -1) {
                int hit = boxAt(x + tileWidth - 1, y + dy);
                movers[index][1] = sprites[hit][1] - hitHeight;
                setMoverState(index, (byte) 7);
            }
            // [5] is the lowest the block's bottom may go.
            if (y + dy > movers[index][5]) {
                movers[index][1] = movers[index][5];
                setMoverState(index, (byte) 7);
            }
            if (isWalkable(x + 1, y + dy)
                    && isWalkable(x + 2 * tileWidth - 1, y + dy)
                    && isWalkable(x + tileWidth - 1, y + dy)
                    && findOtherMover(index, x + 1, y + dy) == -1
                    && findOtherMover(index, x + 2 * tileWidth - 1, y + dy) == -1
                    && boxAt(x + 1, y + dy) == -1
                    && boxAt(x + 2 * tileWidth - 1, y + dy) == -1
                    && boxAt(x + tileWidth - 1, y + dy) == -1
                    && y + dy <= movers[index][5]) {
                movers[index][1] += dy;
            }
        }
    }
    // 按玩家位置更新当前重生点，并绘制重生点标记
    public void drawPlayerMarker() {
        if (spawnPoints == null) {
            return;
        }
        // The row is chosen again every frame from player 0's x: 528 or more while game.stage is 1
        // selects row 1, and anything else selects row 0.
        if (game.players[0].x >= 528 && game.stage == 1) {
            spawnIndex = 1;
        } else {
            spawnIndex = 0;
        }
        // The current position is recorded only when recording is allowed and the player is moving
        // or is not in state 4.
        if (game.onGround() && (game.players[0].state != 4 || game.motionVector[0] != 0 || game.motionVector[1] != 0)) {
            spawnPoints[spawnIndex][0] = (short) game.players[0].x;
            spawnPoints[spawnIndex][1] = (short) game.players[0].y;
        }
        // The marker is queued at the recorded point, 13 pixels left and 11 pixels down, on layer
        // 22.
        SpriteRenderer.addImage(24, spawnPoints[spawnIndex][0] - 13, spawnPoints[spawnIndex][1] + 11, 36, (byte) 0, 22);
    }
    public void drawMovers() {
        if (movers == null) {
            return;
        }
        // Each entry is a four-byte sub-rectangle of image 10: a 45 x 50 body, which is drawn 6
        // pixels left of the block's x, and two smaller parts.
        byte[][] regions = {{0, 1, 45, 50}, {45, 18, 12, 9}, {45, 1, 18, 16}};
        // Movers are moved before they are drawn, so each frame shows the position after this
        // frame's push step.
        updateMovers();
        for (int i = 0; i < movers.length; i++) {
            switch (movers[i][8]) {
                // State 1 shows only regions[2]. States 3 to 7 show the body unless [10] is 1,
                // plus regions[1] when [6] is 2 or regions[2] when [6] is 3. Any other state draws
                // nothing. Layers are y + 30, as for most sprites.
                case STATE_1:
                    SpriteRenderer.addImageBytes(10,
                            movers[i][0],
                            movers[i][1],
                            regions[2],
                            36,
                            (byte) 0, movers[i][1] + 30);
                    break;
                case STATE_3:
                case STATE_4:
                case STATE_5:
                case STATE_6:
                case STATE_7:
                    if (movers[i][10] != 1) {
                        SpriteRenderer.addImageBytes(10,
                                movers[i][0] - 6,
                                movers[i][1],
                                regions[0],
                                36,
                                (byte) 0, movers[i][1] + 30);
                    }
                    if (movers[i][6] == 2) {
                        SpriteRenderer.addImageBytes(10,
                                movers[i][0] + 8,
                                movers[i][1] - 15,
                                regions[1],
                                36,
                                (byte) 0, movers[i][1] + 30);
                    }
                    if (movers[i][6] == 3) {
                        SpriteRenderer.addImageBytes(10,
                                movers[i][0] + 6,
                                movers[i][1] - 17,
                                regions[2],
                                36,
                                (byte) 0, movers[i][1] + 30);
                    }
                    break;
            }
        }
    }
    /**
     * With a zero width or height this is a point test against 16 x 16 cells. Any other size is a
     * rectangle overlap against 14 x 14 boxes inset by one pixel. Link blocks only count in point
     * mode while their [2] is 0. With no spawn table, the spawn branch is always false.
     */
    public boolean hitTestRect(int x, int y, int width, int height, boolean useLinkBlocks) {
        if (useLinkBlocks) {
            for (int i = 0; i < linkBlocks.length; i++) {
                // Rectangle mode tests every link block whatever its mode, using a 14 x 14 box one
                // pixel right of and above its corner.
                if (width != 0 && height != 0) {
                    if (SpriteRenderer.overlaps(
                            linkBlocks[i][0] + 1, linkBlocks[i][1] - 1, 14, 14,
                            x, y, width, height
                    )) {
                        return true;
                    }
                } else if (linkBlocks[i][2] == 0
                        && x >= linkBlocks[i][0]
                        && x <= linkBlocks[i][0] + 16
                        && y >= linkBlocks[i][1] - 16
                        && y <= linkBlocks[i][1]) {
                    return true;
                }
            }
            return false;
        } else if (spawnPoints != null) {
            for (int i = 0; i < spawnPoints.length; i++) {
                if (width != 0 && height != 0) {
                    if (SpriteRenderer.overlaps(
                            spawnPoints[i][0] + 1, spawnPoints[i][1] - 1, 14, 14,
                            x, y, width, height
                    )) {
                        return true;
                    }
                } else if (x >= spawnPoints[i][0]
                        && x <= spawnPoints[i][0] + 16
                        && y >= spawnPoints[i][1] - 16
                        && y <= spawnPoints[i][1]) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Mode 0 makes updateLinkBlocks play its frames from empty to the full block and lets point
     * tests pass the cell; mode 1 plays them the other way. Step and frame return to 0 so the new
     * animation starts at its first step.
     */
    public void setLinkMode(byte state) {
        for (int i = 0; i < linkBlocks.length; i++) {
            // Only link blocks not already in the requested state restart their animation. Repeated
            // calls do not reset a running one.
            if (linkBlocks[i][2] != state) {
                linkBlocks[i][3] = 0;
                linkBlocks[i][4] = 0;
                linkBlocks[i][2] = state;
            }
        }
    }
    public void updateLinkBlocks() {
        // Six regions of image 2; the last one is zero-sized, so a block showing frame 5 draws
        // nothing. Mode 0 walks frames 5 down to 0 and mode 1 walks 0 up to 5, each holding its
        // final frame. After loadLevel's mode 1, every block therefore ends hidden.
        byte[][] frames = {{0, 0, 16, 16}, {17, 0, 16, 16}, {34, 0, 19, 18}, {0, 17, 20, 18}, {21, 18, 24, 20},
                {0, 0, 0, 0}};
        for (int i = 0; i < linkBlocks.length; i++) {
            if (linkBlocks[i][2] == 0) {
                byte[] steps = {5, 4, 3, 2, 1, 0};
                // offsets[0] and offsets[1] are the x and y shifts for each step. Example: step 1
                // shows frame 4, which is 24 x 20, moved 4 left and 2 up.
                byte[][] offsets = {{0, -4, -2, -2, 0, 0}, {0, -2, -1, -1, 0, 0}};
                linkBlocks[i][4] = steps[linkBlocks[i][3]];
                // At the start of state 0 each block copies the position of the walker with the
                // same index. This requires at least as many walkers as link blocks.
                if (linkBlocks[i][3] == 0) {
                    for (int j = 0; j < walkers.length; j++) {
                        if (i == j) {
                            linkBlocks[i][0] = walkers[j][0];
                            linkBlocks[i][1] = walkers[j][1];
                        }
                    }
                }
                SpriteRenderer.addImageBytes(2,
                        linkBlocks[i][0] + offsets[0][linkBlocks[i][3]],
                        linkBlocks[i][1] + offsets[1][linkBlocks[i][3]],
                        frames[linkBlocks[i][4]],
                        36,
                        (byte) 0, 24);
                // The frame index stops at the last step instead of wrapping, so the animation
                // plays once per setLinkMode.
                if (++linkBlocks[i][3] >= steps.length) {
                    linkBlocks[i][3] = (short) (steps.length - 1);
                }
            } else if (linkBlocks[i][2] == 1) {
                byte[] steps = {0, 1, 2, 3, 4, 5};
                // Mode 1 uses the same frames in rising order with its own shifts. Modes other
                // than 0 and 1 draw nothing.
                byte[][] offsets = {{0, 0, -2, -2, -4, 0}, {0, 0, -1, -1, -2, 0}};
                linkBlocks[i][4] = steps[linkBlocks[i][3]];
                SpriteRenderer.addImageBytes(2,
                        linkBlocks[i][0] + offsets[0][linkBlocks[i][3]],
                        linkBlocks[i][1] + offsets[1][linkBlocks[i][3]],
                        frames[linkBlocks[i][4]],
                        36,
                        (byte) 0, 24);
                if (++linkBlocks[i][3] >= steps.length) {
                    linkBlocks[i][3] = (short) (steps.length - 1);
                }
            }
        }
    }

    public void updateWalkers() {
        if (!GameWorld.linking) {
            return;
        }
        // Three 16 x 16 regions of image 62, shown in the order 0, 1, 2, 1. [2] counts through
        // those four steps and wraps to 0.
        byte[][] regions = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
        byte[] frameIdx = {0, 1, 2, 1};
        for (int i = 0; i < walkers.length; i++) {
            // Walkers after linkIndex are placed on the focused walker each frame, so they stack
            // at its position.
            if (i > linkIndex) {
                walkers[i][0] = walkers[linkIndex][0];
                walkers[i][1] = walkers[linkIndex][1];
            }
            SpriteRenderer.addImageBytes(62,
                    walkers[i][0],
                    walkers[i][1],
                    regions[frameIdx[walkers[i][2]]],
                    36,
                    (byte) 0, 25);
            if (++walkers[i][2] >= frameIdx.length) {
                walkers[i][2] = 0;
            }
        }
    }
    /**
     *   绘制当前关卡内所有精灵
     *
     *   功能定位：
     *   1. 遍历精灵数组并按类型分别处理；
     *   2. 根据状态选择子图、翻转方式和叠层顺序；
     *   3. 推进部分类型的动画帧。
     */
    public void drawSprites() {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            switch (sprites[i][2]) {
                case ENTITY_3:
                    // Type 3 draws the region chosen by [4] twice, the second copy 16 pixels
                    // higher, so [4] must be 0 to 3. The layer is 21 when [4] is 0, otherwise each
                    // copy's y + 30.
                    byte[][] regions = {{48, 23, 16, 16}, {32, 9, 16, 30}, {16, 0, 16, 39}, {0, 0, 16, 39}};
                    SpriteRenderer.addImageBytes(4,
                            sprites[i][0],
                            sprites[i][1],
                            regions[sprites[i][4]],
                            36,
                            (byte) 0, sprites[i][4] == 0 ? 21 : sprites[i][1] + 30);
                    SpriteRenderer.addImageBytes(4,
                            sprites[i][0],
                            sprites[i][1] - 16,
                            regions[sprites[i][4]],
                            36,
                            (byte) 0, sprites[i][4] == 0 ? 21 : sprites[i][1] - 16 + 30);
                    break;
                case ENTITY_6:
                    // Type 6 uses the same regions as type 3 but places the second copy 16 pixels
                    // to the right.
                    byte[][] regions1 = {{48, 23, 16, 16}, {32, 9, 16, 30}, {16, 0, 16, 39}, {0, 0, 16, 39}};
                    SpriteRenderer.addImageBytes(4,
                            sprites[i][0],
                            sprites[i][1],
                            regions1[sprites[i][4]],
                            36,
                            (byte) 0, sprites[i][4] == 0 ? 21 : sprites[i][1] + 30);
                    SpriteRenderer.addImageBytes(4,
                            sprites[i][0] + 16,
                            sprites[i][1],
                            regions1[sprites[i][4]],
                            36,
                            (byte) 0, sprites[i][4] == 0 ? 21 : sprites[i][1] + 30);
                    break;
                case ENTITY_7:
                    // Regions come in pairs selected by [11]: the first of the pair in state 0 and
                    // the second otherwise, so [11] must be 0 to 2. Example: [11] = 1 in state 1
                    // picks regions7[3], {32, 32, 32, 32}.
                    byte[][] regions7 = {{0, 0, 32, 32}, {0, 32, 32, 32}, {32, 0, 32, 32}, {32, 32, 32, 32}, {64, 0, 32, 32}, {64, 32, 32, 32}};
                    SpriteRenderer.addImageBytes(11,
                            sprites[i][0],
                            sprites[i][1],
                            sprites[i][3] == 0 ? regions7[sprites[i][11] * 2] : regions7[sprites[i][11] * 2 + 1],
                            36,
                            (byte) 0, 25);
                    break;

                case ENTITY_47:
                    // Type 47 is built from 16 x 16 tiles of image 7: order picks each tile's
                    // region and offsets gives its transform argument. State 0 lays 4 columns by 6
                    // rows starting 80 above y, 64 x 96 like its [4] and [5] hit box. State 1 lays
                    // 4 by 4 starting 48 above, 64 x 64.
                    byte[][] regions47 = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16},
                            {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}};
                    switch (sprites[i][3]) {
                        case 0:
                            byte[][] order = {{0, 1, 2, 4}, {5, 7, 7, 5}, {6, 7, 7, 6}, {5, 7, 7, 5}, {6, 7, 7, 6}, {0, 1, 2, 4}};
                            byte[][] offsets = {{0, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {2, 2, 2, 2}};
                            for (int j = 0; j < 6; j++) {
                                for (int k = 0; k < 4; k++) {
                                    SpriteRenderer.addImageBytes(7,
                                            sprites[i][0] + k * 16,
                                            sprites[i][1] + -80 + j * 16,
                                            regions47[order[j][k]],
                                            36,
                                            offsets[j][k], 21);
                                }
                            }
                            break;
                        case 1:
                            byte[][] order1 = {{0, 1, 2, 4}, {5, 7, 7, 5}, {6, 7, 7, 6}, {0, 1, 2, 4}};
                            byte[][] offsets1 = {{0, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {2, 2, 2, 2}};
                            for (int j = 0; j < 4; j++) {
                                for (int k = 0; k < 4; k++) {
                                    SpriteRenderer.addImageBytes(7,
                                            sprites[i][0] + k * 16,
                                            sprites[i][1] + -48 + j * 16,
                                            regions47[order1[j][k]],
                                            36,
                                            offsets1[j][k], 21);
                                }
                            }
                            break;
                    }
                    break;
                case ENTITY_49:
                    // Type 49 tiles come from image 42 on stage 8 and from image -7 elsewhere.
                    // State 4 draws 2 x 2 tiles (32 x 32), state 7 two columns of four rising from
                    // y (32 x 64), and state 8 two rows of four (64 x 32). These are the sizes the
                    // level tables store in [4] and [5]; other states draw nothing.
                    byte[][] regions49 = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {0, 16, 16, 16},
                            {16, 16, 16, 16}, {32, 16, 16, 16}};
                    switch (sprites[i][3]) {
                        case 4:
                            byte[] order = {0, 0, 5, 5};
                            byte[] offsets = {0, 1, 0, 1};
                            for (int j = 0; j < order.length; j++) {
                                if (j < 2) {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0] + j * 16,
                                            sprites[i][1] + -16,
                                            regions49[order[j]],
                                            36,
                                            offsets[j], 21);
                                } else {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0] + (j - 2) * 16,
                                            sprites[i][1],
                                            regions49[order[j]],
                                            36,
                                            offsets[j], 21);
                                }
                            }
                            break;
                        case 7:
                            byte[] order2 = {5, 3, 3, 0, 5, 3, 3, 0};
                            byte[] offsets2 = {0, 0, 0, 0, 1, 1, 1, 1};
                            for (int j = 0; j < order2.length; j++) {
                                if (j < 4) {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0],
                                            sprites[i][1] - j * 16,
                                            regions49[order2[j]],
                                            36,
                                            offsets2[j], 21);
                                } else {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0] + 16,
                                            sprites[i][1] - (j - 4) * 16,
                                            regions49[order2[j]],
                                            36,
                                            offsets2[j], 21);
                                }
                            }
                            break;
                        case 8:
                            byte[] order3 = {0, 2, 2, 0, 5, 2, 2, 5};
                            byte[] offsets3 = {0, 0, 0, 1, 0, 2, 2, 1};
                            for (int j = 0; j < order3.length; j++) {
                                if (j < 4) {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0] + j * 16,
                                            sprites[i][1] + -16,
                                            regions49[order3[j]],
                                            36,
                                            offsets3[j], 21);
                                } else {
                                    SpriteRenderer.addImageBytes(game.stage == 8 ? 42 : -7,
                                            sprites[i][0] + (j - 4) * 16,
                                            sprites[i][1],
                                            regions49[order3[j]],
                                            36,
                                            offsets3[j], 21);
                                }
                            }
                            break;
                    }
                    break;
                case ENTITY_60:
                case ENTITY_82:
                    // Four regions of image -19 (image 43 for type 82) shrink over four pairs of
                    // frames while offsets6 moves them, and a frame is drawn only while [4] is
                    // below 8. Type 60 counts to 60 before wrapping, so it shows for 8 frames and
                    // hides for 52; type 82 wraps at 8 and never hides.
                    byte[][] regions6 = {{0, 0, 18, 46}, {18, 3, 16, 40}, {34, 5, 10, 35}, {44, 8, 7, 29}};
                    byte[] order6 = {0, 0, 1, 1, 2, 2, 3, 3};
                    byte[][] offsets6 = {{0, 5, 13, 17, 25, 35, 41, 42}, {0, 0, -2, -2, -5, -5, -8, -8}};
                    // The default offsets equal state 4's, so every state except 3 moves with
                    // positive x. State 3 mirrors the x shifts, and only state 4 draws with
                    // transform 0.
                    switch (sprites[i][3]) {
                        case 3:
                            offsets6 = new byte[][]{{0, -5, -11, -15, -17, -19, -22, -23}, {0, 0, -2, -2, -5, -5, -8, -8}};
                            break;
                        case 4:
                            offsets6 = new byte[][]{{0, 5, 13, 17, 25, 35, 41, 42}, {0, 0, -2, -2, -5, -5, -8, -8}};
                            break;
                    }
                    if (sprites[i][4] < 8) {
                        SpriteRenderer.addImageBytes(sprites[i][2] == 82 ? 43 : -19,
                                sprites[i][0] + offsets6[0][sprites[i][4]],
                                sprites[i][1] + offsets6[1][sprites[i][4]],
                                regions6[order6[sprites[i][4]]],
                                36,
                                sprites[i][3] == 4 ? (byte) 0 : (byte) 1, 21);
                    }
                    if (++sprites[i][4] >= (sprites[i][2] == 82 ? 8 : 60)) {
                        sprites[i][4] = 0;
                    }
                    break;
                case ENTITY_61:
                    // [4] runs a 30-step cycle. At step 1 the sprite is placed at random around
                    // the view and given a state and a speed in [6]. At step 2, if
                    // SpriteRenderer.overlaps matches the rectangle one view-height below the
                    // view, the cycle resets to 0, so the next frame reaches step 1 again and
                    // picks a new place.
                    if (sprites[i][4] == 1) {
                        sprites[i][0] = (short) (viewX - 100 + game.randomUpTo(350));
                        sprites[i][1] = (short) (viewY - 100 + game.randomUpTo(390));
                        sprites[i][3] = (short) (game.randomUpTo(3) + 3);
                        sprites[i][6] = (short) (game.randomUpTo(15) + 15);
                    }
                    if (sprites[i][4] == 2) {
                        if (SpriteRenderer.overlaps(sprites[i][0] + 25, sprites[i][1] - 25, 1, 1, viewX, viewY + viewHeight, viewWidth, viewHeight)) {
                            sprites[i][4] = 0;
                        }
                    }
                    // From step 3 on, the sprite moves [6] pixels on both axes per frame along the
                    // diagonal set by its state, and shotDirection carries the matching transform
                    // to the draw.
                    if (sprites[i][4] > 2) {
                        switch (sprites[i][3]) {
                            case 3:
                                shotDirection = 2;
                                sprites[i][0] -= sprites[i][6];
                                sprites[i][1] -= sprites[i][6];
                                break;
                            case 4:
                                shotDirection = 1;
                                sprites[i][0] += sprites[i][6];
                                sprites[i][1] += sprites[i][6];
                                break;
                            case 5:
                                shotDirection = 3;
                                sprites[i][0] += sprites[i][6];
                                sprites[i][1] -= sprites[i][6];
                                break;
                            case 6:
                                shotDirection = 0;
                                sprites[i][0] -= sprites[i][6];
                                sprites[i][1] += sprites[i][6];
                                break;
                        }
                        SpriteRenderer.addImage(18, sprites[i][0], sprites[i][1], 36, shotDirection, 5000);
                    }
                    if (++sprites[i][4] >= 30) {
                        sprites[i][4] = 0;
                    }
                    break;
                case ENTITY_62:
                    // Type 62 is type 60's animation turned on its side. State 5 moves up with
                    // transform 0, state 6 moves down, and any other state keeps the default
                    // offsets; every state except 5 uses transform 2. It hides for 52 of every 60
                    // frames.
                    byte[][] regions62 = {{0, 33, 46, 18}, {3, 17, 40, 16}, {5, 7, 35, 10}, {8, 0, 29, 7}};
                    byte[] order62 = {0, 0, 1, 1, 2, 2, 3, 3};
                    byte[][] offsets62 = {{0, 5, 13, 17, 25, 35, 41, 42}, {0, 0, -2, -2, -5, -5, -8, -8}};
                    switch (sprites[i][3]) {
                        case 5:
                            offsets62 = new byte[][]{{0, 0, 2, 2, 5, 5, 8, 8}, {0, -5, -13, -17, -25, -35, -41, -42}};
                            break;
                        case 6:
                            offsets62 = new byte[][]{{0, 0, 2, 2, 5, 5, 8, 8}, {0, 5, 11, 15, 17, 19, 22, 23}};
                            break;
                    }
                    if (sprites[i][4] < 8) {
                        SpriteRenderer.addImageBytes(-20,
                                sprites[i][0] + offsets62[0][sprites[i][4]],
                                sprites[i][1] + offsets62[1][sprites[i][4]],
                                regions62[order62[sprites[i][4]]],
                                36,
                                sprites[i][3] == 5 ? (byte) 0 : (byte) 2, 30);
                    }
                    if (++sprites[i][4] >= 60) {
                        sprites[i][4] = 0;
                    }
                    break;
                case ENTITY_63:
                    // Type 63 uses transform 0 in state 0 and transform 1 otherwise.
                    SpriteRenderer.addImage(-9,
                            sprites[i][0],
                            sprites[i][1],
                            36,
                            sprites[i][3] == 0 ? (byte) 0 : (byte) 1,
                            25);
                    break;
                case ENTITY_64:
                    SpriteRenderer.addImage(-10,
                            sprites[i][0],
                            sprites[i][1],
                            36,
                            (byte) 0,
                            25);
                    break;
                case ENTITY_65:
                    // Types 65 and 66 are both drawn 18 left and 16 up from their corner. Type 65
                    // takes layer y + 30; type 66 uses a fixed layer 25 and transform 2 when its
                    // state is not 0.
                    SpriteRenderer.addImage(-15,
                            sprites[i][0] - 18,
                            sprites[i][1] - 16,
                            36,
                            (byte) 0,
                            sprites[i][1] + 30);
                    break;
                case ENTITY_66:
                    SpriteRenderer.addImage(29,
                            sprites[i][0] - 18,
                            sprites[i][1] - 16,
                            36,
                            sprites[i][3] == 0 ? (byte) 0 : (byte) 2,
                            25);
                    break;
                case ENTITY_67:
                    // Eight steps over three 20 x 23 regions, in the order 0, 0, 1, 1, 2, 2, 1, 1,
                    // so [4] wraps at 8.
                    byte[][] regions67 = {{0, 0, 20, 23}, {20, 0, 20, 23}, {40, 0, 20, 23}};
                    byte[] order67 = {0, 0, 1, 1, 2, 2, 1, 1};
                    SpriteRenderer.addImageBytes(-4,
                            sprites[i][0],
                            sprites[i][1],
                            regions67[order67[sprites[i][4]]],
                            36,
                            (byte) 0, 30);
                    if (++sprites[i][4] >= order67.length) {
                        sprites[i][4] = 0;
                    }
                    break;
                case ENTITY_70:
                    SpriteRenderer.addImage(76,
                            sprites[i][0],
                            sprites[i][1] - 16,
                            36,
                            (byte) 0,
                            21);
                    break;
                case ENTITY_71:
                    SpriteRenderer.addImage(-14,
                            sprites[i][0],
                            sprites[i][1],
                            36,
                            (byte) 0,
                            sprites[i][1] + 30);
                    break;
                case ENTITY_73:
                    // In state 0 a 13-step cycle draws the body and three moving parts: one using
                    // offsets rows 0 and 1, a mirrored one using rows 2 and 3 with transform 1,
                    // and a lower part using row 4. Region 4 is zero-sized, so a step that selects
                    // it draws nothing for that part.
                    byte[][] regions73 = {{0, 0, 39, 38}, {39, 0, 9, 8}, {39, 9, 7, 7}, {39, 17, 19, 4}, {0, 0, 0, 0}};
                    switch (sprites[i][3]) {
                        case 0:
                            byte[][] order = {{1, 2, 4, 1, 2, 4, 1, 2, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3}};
                            byte[][] offsets = {{-13, -15, 0, -13, -15, 0, -13, -15, 0, 0, 0, 0, 0},
                                    {-26, -30, 0, -26, -30, 0, -26, -30, 0, 0, 0, 0, 0},
                                    {36, 40, 0, 36, 40, 0, 36, 40, 0, 0, 0, 0, 0},
                                    {-26, -30, 0, -26, -30, 0, -26, -30, 0, 0, 0, 0, 0},
                                    {0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -2, 1, 4}};
                            SpriteRenderer.addImageBytes(28,
                                    sprites[i][0] - 3,
                                    sprites[i][1],
                                    regions73[0],
                                    36,
                                    (byte) 0, sprites[i][1] + 30);
                            SpriteRenderer.addImageBytes(28,
                                    sprites[i][0] + offsets[0][sprites[i][4]],
                                    sprites[i][1] + offsets[1][sprites[i][4]], regions73[order[0][sprites[i][4]]],
                                    36,
                                    (byte) 0, sprites[i][1] + 30);
                            SpriteRenderer.addImageBytes(28,
                                    sprites[i][0] + offsets[2][sprites[i][4]],
                                    sprites[i][1] + offsets[3][sprites[i][4]], regions73[order[0][sprites[i][4]]],
                                    36,
                                    (byte) 1, sprites[i][1] + 30);
                            SpriteRenderer.addImageBytes(28,
                                    sprites[i][0] + 7,
                                    sprites[i][1] + offsets[4][sprites[i][4]], regions73[order[1][sprites[i][4]]],
                                    36,
                                    (byte) 1, sprites[i][1] + 30);
                            if (++sprites[i][4] >= order[0].length) {
                                sprites[i][4] = 0;
                            }
                            break;
                        case 1:
                            SpriteRenderer.addImageBytes(28,
                                    sprites[i][0] - 3,
                                    sprites[i][1],
                                    regions73[0],
                                    36,
                                    (byte) 0, sprites[i][1] + 30);
                            break;
                    }
                    break;

                case ENTITY_74:
                    // In state 0 the large region rises 5 pixels per frame, from 0 to 50 above its
                    // rest position, then holds there, because [4] is clamped to the last step
                    // instead of wrapping. State 1 draws it at rest, without the thin third part.
                    byte[][] regions74 = {{0, 0, 50, 50}, {12, 50, 25, 20}, {50, 3, 4, 43}};
                    switch (sprites[i][3]) {
                        case 0:
                            byte[] steps = {0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -50};
                            SpriteRenderer.addImageBytes(61,
                                    sprites[i][0] - 9,
                                    sprites[i][1] - 8 + steps[sprites[i][4]],
                                    regions74[0],
                                    36,
                                    (byte) 0, sprites[i][1] + 32);
                            SpriteRenderer.addImageBytes(61,
                                    sprites[i][0] + 3,
                                    sprites[i][1] - 5,
                                    regions74[1],
                                    36,
                                    (byte) 0, sprites[i][1] + 31);
                            SpriteRenderer.addImageBytes(61,
                                    sprites[i][0] + 14,
                                    sprites[i][1] - 15,
                                    regions74[2],
                                    36,
                                    (byte) 0, sprites[i][1] + 31);
                            if (++sprites[i][4] >= steps.length) {
                                sprites[i][4] = (short) (steps.length - 1);
                            }
                            break;
                        case 1:
                            SpriteRenderer.addImageBytes(61,
                                    sprites[i][0] - 9,
                                    sprites[i][1] - 8,
                                    regions74[0],
                                    36,
                                    (byte) 0, sprites[i][1] + 32);
                            SpriteRenderer.addImageBytes(61,
                                    sprites[i][0] + 3,
                                    sprites[i][1] - 5,
                                    regions74[1],
                                    36,
                                    (byte) 0, sprites[i][1] + 31);
                            break;
                    }
                    break;

                case ENTITY_75:
                    byte[][] regions75 = {{0, 0, 15, 15}, {40, 0, 16, 16}, {26, 0, 14, 16}, {15, 2, 11, 11}};
                    // Drawn only while [3] is 0, with [6] picking one of four regions, so [6] must
                    // be 0 to 3.
                    if (sprites[i][3] == 0) {
                        SpriteRenderer.addImageBytes(27,
                                sprites[i][0],
                                sprites[i][1],
                                regions75[sprites[i][6]],
                                36,
                                (byte) 0, 21);
                    }
                    break;
                case ENTITY_77:
                    // Uses image -12 on stage 8 and image -18 elsewhere.
                    SpriteRenderer.addImage(game.stage == 8 ? -12 : -18,
                            sprites[i][0],
                            sprites[i][1],
                            36,
                            (byte) 0, sprites[i][1] + 29);
                    break;
                case ENTITY_78:
                    // Type 78 alternates between 25 frames in state 0 with a 16 x 16 part and 5
                    // frames in state 1 with a 16 x 25 part, restarting the counter each time. A
                    // loaded [4] of 20 therefore switches after 5 frames, so different loaded
                    // values put neighbouring rows out of step.
                    switch (sprites[i][3]) {
                        case 0:
                            SpriteRenderer.addImageRegion(-13,
                                    sprites[i][0],
                                    sprites[i][1],
                                    0,
                                    9,
                                    16,
                                    16,
                                    36,
                                    (byte) 0, 21);
                            if (++sprites[i][4] >= 25) {
                                sprites[i][4] = 0;
                                sprites[i][3] = 1;
                            }
                            break;
                        case 1:
                            SpriteRenderer.addImageRegion(-13,
                                    sprites[i][0],
                                    sprites[i][1],
                                    16,
                                    0,
                                    16,
                                    25,
                                    36,
                                    (byte) 0, sprites[i][1] + 29);
                            if (++sprites[i][4] >= 5) {
                                sprites[i][4] = 0;
                                sprites[i][3] = 0;
                            }
                            break;
                    }
                    break;
                case ENTITY_79:
                    // Five regions shown in turn, with a one-pixel shift to the left on steps 2
                    // and 3; [4] wraps from 4 back to 0.
                    byte[][] regions79 = {{0, 0, 15, 15}, {16, 0, 15, 16}, {32, 0, 15, 15}, {48, 0, 15, 15}, {64, 0, 14, 15}};
                    byte[] order79 = {0, 0, -1, -1, 0};
                    SpriteRenderer.addImageBytes(19,
                            sprites[i][0] + order79[sprites[i][4]],
                            sprites[i][1],
                            regions79[sprites[i][4]],
                            36,
                            (byte) 0, 21);
                    sprites[i][4] = (short) (sprites[i][4] >= 4 ? 0 : sprites[i][4] + 1);
                    break;
                case ENTITY_81:
                    if (sprites[i][3] == 0) {
                        SpriteRenderer.addImage(-21,
                                sprites[i][0],
                                sprites[i][1],
                                36,
                                (byte) 0,
                                21);
                    }
                    break;
                case ENTITY_83:
                    byte[][] regions83 = {{0, 0, 16, 48}, {16, 0, 16, 48}, {32, 0, 16, 48}, {48, 0, 16, 48},
                            {64, 0, 16, 48}};
                    byte[][] order83 = new byte[0][];
                    switch (sprites[i][3]) {
                        case 0:
                            order83 = new byte[][]{{0, 1, 0}, {0, 0, 1}};
                            break;
                        // State 1 falls through into state 2, and state 3 into state 4. Any other
                        // state leaves the table empty and would fail on order83[0].
                        case 1:
                        case 2:
                            order83 = new byte[][]{{4}, {0}};
                            break;
                        case 3:
                        case 4:
                            order83 = new byte[][]{{2, 2}, {0, 1}};
                            break;
                    }
                    // Row 0 of the table lists regions and row 1 the matching transforms, drawn
                    // left to right 16 pixels apart. State 0 shows regions 0, 1, 0 with transforms
                    // 0, 0, 1; states 3 and 4 show region 2 twice with transforms 0 and 1.
                    for (int j1 = 0; j1 < order83[0].length; j1++) {
                        SpriteRenderer.addImageBytes(16,
                                sprites[i][0] + j1 * 16,
                                sprites[i][1],
                                regions83[order83[0][j1]],
                                36,
                                order83[1][j1], 21);
                    }
                    break;
                case ENTITY_84:
                    // Type 84 uses layer y - 18, where most types use y + 30 or a fixed value.
                    SpriteRenderer.addImage(113,
                            sprites[i][0],
                            sprites[i][1],
                            36,
                            (byte) 0,
                            sprites[i][1] - 18);
                    break;
                case ENTITY_85:
                    // [3] picks both the region and the offsets, so it must be 0 to 2.
                    byte[][] regions85 = {{0, 0, 42, 90}, {42, 0, 32, 78}, {74, 0, 33, 70}};
                    byte[] offsets85 = {0};
                    switch (sprites[i][3]) {
                        case 0:
                            offsets85 = new byte[]{-13, 7};
                            break;
                        case 1:
                            offsets85 = new byte[]{-5, 7};
                            break;
                        case 2:
                            offsets85 = new byte[]{-7, 4};
                            break;
                    }
                    SpriteRenderer.addImageBytes(41,
                            sprites[i][0] + offsets85[0],
                            sprites[i][1] + offsets85[1],
                            regions85[sprites[i][3]],
                            36,
                            (byte) 0, sprites[i][1] + 30);
                    break;
            }
        }
    }
    void initBuffer() {
        buffer = null;
        needsRedraw = true;
        // The tile size is forced to 16 before the buffer is sized; loadMap can change it
        // afterwards.
        tileWidth = 16;
        tileHeight = 16;
        // The width is viewWidth rounded down to whole tiles, plus two tiles: 176 gives 208 and
        // 170 gives 192. That equals the viewWidth / 16 + 2 columns that drawBuffered keeps
        // painted.
        bufferWidth = viewWidth - viewWidth % tileWidth + tileWidth * 2;
        bufferHeight = viewHeight - viewHeight % tileHeight + tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    void drawBufferPart(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Clipping to the destination and drawing the whole buffer shifted by the source offset
        // copies just the source rectangle. The clip stays set afterwards.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
    }
    /**
     *   使用环形图块缓冲绘制当前视角
     *
     *   功能定位：
     *   1. 首次绘制时填满缓冲；
     *   2. 视角跨越图块时只补画新露出的行列；
     *   3. 将缓冲按环绕方式分块裁剪绘制到屏幕。
     *
     *   参数：
     *   - graphics：目标图形上下文。
     *   - x：视角水平坐标。
     *   - y：视角垂直坐标。
     */
    void drawBuffered(Graphics graphics, int x, int y) {
        Graphics bufGraphics = buffer.getGraphics();
        // The visible range spans viewWidth / tileWidth + 2 columns, one more than fits, so a view
        // that is not aligned to the grid is still covered.
        int tileX = x / tileWidth;
        int endTileX = tileX + viewWidth / tileWidth + 1;
        int tileY = y / tileHeight;
        int endTileY = tileY + viewHeight / tileHeight + 1;
        if (needsRedraw) {
            needsRedraw = false;
            drawBufferTiles(bufGraphics, tileX, tileY, endTileX, endTileY);
            cachedTileX = tileX;
            cachedTileY = tileY;
            cachedEndX = endTileX;
            cachedEndY = endTileY;
        }
        // When the view has moved into a new column, only the columns between the old and new
        // ranges are painted, over the new row range. Scrolling right paints cachedEndX + 1 to
        // endTileX; scrolling left paints tileX to cachedTileX - 1. The row pass below does the
        // same vertically over the new column range.
        if (cachedTileX != tileX) {
            int from;
            int to;
            if (cachedTileX < tileX) {
                from = cachedEndX + 1;
                to = endTileX;
            } else {
                from = tileX;
                to = cachedTileX - 1;
            }
            drawBufferTiles(bufGraphics, from, tileY, to, endTileY);
            cachedTileX = tileX;
            cachedEndX = endTileX;
        }
        if (cachedTileY != tileY) {
            int from;
            int to;
            if (cachedTileY < tileY) {
                from = cachedEndY + 1;
                to = endTileY;
            } else {
                from = tileY;
                to = cachedTileY - 1;
            }
            drawBufferTiles(bufGraphics, tileX, from, endTileX, to);
            cachedTileY = tileY;
            cachedEndY = endTileY;
        }
        // Buffer positions are world positions modulo the buffer size, so x and y must not be
        // negative. When the view's end wraps past the buffer edge, the screen is assembled from
        // two or four pieces. Example: buffer 208, view 176 and x 100 give srcX 100 and srcEndX
        // 68, so 108 pixels come from buffer x 100 and the last 68 from buffer x 0, placed at
        // screen x 108.
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int srcEndX = (x + viewWidth) % bufferWidth;
        int srcEndY = (y + viewHeight) % bufferHeight;
        if (srcEndX > srcX) {
            if (srcEndY > srcY) {
                drawBufferPart(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
            } else {
                drawBufferPart(graphics, srcX, srcY, viewWidth, viewHeight - srcEndY, 0, 0);
                drawBufferPart(graphics, srcX, 0, viewWidth, srcEndY, 0, viewHeight - srcEndY);
            }
        } else if (srcEndY > srcY) {
            drawBufferPart(graphics, srcX, srcY, viewWidth - srcEndX, viewHeight, 0, 0);
            drawBufferPart(graphics, 0, srcY, srcEndX, viewHeight, viewWidth - srcEndX, 0);
        } else {
            drawBufferPart(graphics, srcX, srcY, viewWidth - srcEndX, viewHeight - srcEndY, 0, 0);
            drawBufferPart(graphics, srcX, 0, viewWidth - srcEndX, srcEndY, 0, viewHeight - srcEndY);
            drawBufferPart(graphics, 0, srcY, srcEndX, viewHeight - srcEndY, viewWidth - srcEndX, 0);
            drawBufferPart(graphics, 0, 0, srcEndX, srcEndY, viewWidth - srcEndX, viewHeight - srcEndY);
        }
    }
    void drawBufferTiles(Graphics graphics, int tileX0, int tileY0, int tileX1, int tileY1) {
        // Pixel positions start at the range's world position modulo the buffer and wrap back to 0
        // at the buffer edge, matching how drawBuffered reads the buffer.
        int pixelY = tileY0 * tileHeight % bufferHeight;
        for (int ty = tileY0; ty <= tileY1; ty++) {
            int pixelX = tileX0 * tileWidth % bufferWidth;
            for (int tx = tileX0; tx <= tileX1; tx++) {
                // tileAt receives each tile's top-left world point and returns -1 for tiles off
                // the map.
                byte tile = tileAt(tx * tileWidth, ty * tileHeight);
                int number = getTileNumber(tile);
                int orient = getOrientation(tile);
                if (tile != -1) {
                    graphics.setClip(pixelX, pixelY, tileWidth, tileHeight);
                    // The image index is SpriteRenderer.PAGE_SIZE plus the tile number, and bits 6
                    // and 7 of the tile byte are passed as its orientation.
                    SpriteRenderer.drawImageAnchored(graphics,
                            SpriteRenderer.PAGE_SIZE + number,
                            pixelX,
                            pixelY,
                            0, 0,
                            tileWidth,
                            tileHeight,
                            20, orient);
                } else {
                    graphics.setClip(pixelX, pixelY, tileWidth, tileHeight);
                    // Off-map cells are filled with a single solid color instead of an image.
                    graphics.setColor(9755647);
                    graphics.fillRect(pixelX, pixelY, tileWidth, tileHeight);
                }
                pixelX += tileWidth;
                if (pixelX >= bufferWidth) {
                    pixelX -= bufferWidth;
                }
            }
            pixelY += tileHeight;
            if (pixelY >= bufferHeight) {
                pixelY -= bufferHeight;
            }
        }
    }

}
