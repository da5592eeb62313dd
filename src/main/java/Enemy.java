/**
 * Runs one map enemy as a state machine that advances every tick and queues the enemy's sprites
 * for drawing. loadParams reads a spawn record and builds the shared sprite-rectangle table for
 * the enemy's frame group the first time that group is used. update then uses step as the
 * index into the current mode's data (sprite index) and table (offset) sequences, writing pose
 * and drawX/drawY. render reads those values to queue images, and the draw helpers assemble
 * multi-part poses. Every mode change goes through setMode, which resets step. The static game
 * reference and frameRects cache are shared by all instances.
 */
public final class Enemy extends GameObject
{
  /**
   * Shared by every enemy; only the first constructor call ever assigns it.
   */
  static GameWorld game;
  int speedX;
  int speedY;
  int radius;
  int hitSize;
  /**
   * One rectangle list per frame group, indexed by frame, with four shorts per rectangle in the
   * form SpriteRenderer.addImageShorts takes.
   */
  static short[][][] frameRects;
  /**
   * Position of the animated part, recomputed by update from x/y plus the current step's offset.
   * render uses drawX/drawY only for frames 3, 4, 5, 6, 8 and 9.
   */
  int drawX;
  int drawY;
  int lastX;
  int lastY;
  int xLimit;
  int yLimit;
  byte subState;
  byte kind7;
  
  /**
   * reactToNearby draws the mode from row 0 and dirX from row 1, each with its own random index.
   * Each value appears equally often in its row: row 0 holds four 5s and four 4s, and row 1 holds
   * two of each of 0 to 3.
   */
  byte[][] idleChoices =
  {
    {5,5,5,5,4,4,4,4},{0,0,2,2,1,1,3,3}
  };
  
  public static final byte DIR_0 = 0;
  public static final byte DIR_1 = 1;
  public static final byte DIR_2 = 2;
  
  byte[] buffer = new byte[4];
  public static byte SPEED_A = 2;
  public static byte SPEED_B = 16;
  
  byte sideFlag = 0;
  final byte[] dirDeltas = {-1,-1,-1,1,1,1};
  final byte[] frameDurations = {5,8,8,8,87,87};
  /**
   * Per-tick x step for frame 3's mode 4, computed when mode 8 finishes.
   */
  byte leapStepX;
  
  public static final byte STATE_0 = 0;
  public static final byte STATE_1 = 1;
  public static final byte STATE_2 = 2;
  public static final byte STATE_3 = 3;
  public static final byte STATE_4 = 4;
  public static final byte STATE_5 = 5;
  public static final byte STATE_6 = 6;
  public static final byte STATE_7 = 7;
  public static final byte STATE_8 = 8;
  public static final byte STATE_9 = 9;
  
  /**
   * Rectangle index into frameRects[frame], or the pose number passed to a draw helper,
   * chosen by update for this tick.
   */
  int pose;
  /**
   * Counts finished mode-8 windups for frame 3. At 2, the next end of idle goes to mode 87 and
   * clears the count.
   */
  byte leapCount = 0;
  byte timer2 = 0;
  
  static
  {
    // Twelve slots, filled by loadParams only for the groups that use rectangles. Slot 7 stays
    // null because frame 7 draws a whole image, and slot 2 stays null because frame 2 has no case.
    frameRects = new short[12][][];
  }
  
  /**
   * A later world passed here is ignored once game is set.
   */
  public Enemy(GameWorld world)
  {
    if (game == null) {
      game = world;
    }
  }
  
  /**
   * params must hold at least nine entries, in the order read below. Values are narrowed to byte
   * where the field is a byte.
   */
  public void loadParams(short[] params)
  {
    x = params[0];
    y = params[1];
    frame = (byte)params[2];
    kind = (byte)params[3];
    dirX = (byte)params[4];
    xLimit = params[5];
    yLimit = params[6];
    timer = params[7];
    kind7 = (byte)params[8];
    
    ammo = 1;
    alive = false;
    subState = 0;
    // A group's rectangle table is built only while its slot is null, so every enemy of that group
    // shares one array. The image returned by each getImage call is not kept.
    switch (frame)
    {
    case 0: 
      SpriteRenderer.getImage(-3);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0,0, 14, 9},{0, 9, 14, 10},{14, 0, 9, 12},{14, 12, 7, 5},{14, 17, 7, 3}};
      }
      // Frames 0, 1 and 3 copy timer into speed and set walkSpeed to 2. Frame 0's walking mode passes
      // walkSpeed to moveBy as its pixel step.
      speed = timer;
      walkSpeed = 2;
      break;
    case 1: 
      SpriteRenderer.getImage(17);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0, 0, 60, 55},{62, 0, 60, 54}};
      }
      speed = timer;
      walkSpeed = 2;
      break;
    case 3: 
      SpriteRenderer.getImage(30);
      if (frameRects[frame] == null) {
        frameRects[frame] = 
          new short[][]
          {
          {0,0, 42, 29},{42, 0, 26, 39},{68, 0, 40, 31},{108, 0, 36, 28},{144, 0, 12, 19},{147, 20, 18, 13},{0,30,17,36},{18,30,14,36},{32,40,18,13},{50,40,19,13},{32,54, 8, 7},{40,54, 8, 6},{50,54, 8, 6},{59,54, 8, 5},
          
          {68,54,1,1},{70,32, 26, 39},{97,32, 14, 42},{112,29, 17, 48},{130,29, 17, 46},
          {148,38, 11,28},{0,67,36,28},{0,137,36,28},{37,140,28, 16},{68,140, 15, 22},
          {0,96,26, 39},{37,63, 40, 75},{77,97,3,17},{80,78, 43, 69},{124,76, 42, 75}};
      }
      speed = timer;
      walkSpeed = 2;
      break;
    case 4: 
      SpriteRenderer.getImage(40);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0, 0, 44, 19},{0, 19, 39, 20},{44, 0, 6, 20},{0, 4, 1, 1},{39, 20, 11, 26}};
      }
      // Frames 4 to 9 leave speed and walkSpeed as they were.
      break;
    case 5: 
      SpriteRenderer.getImage(-6);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0, 0, 26, 32},{27, 0, 27, 32},{0, 33, 25, 32},{25, 33, 34, 31}};
      }
      break;
    case 6: 
      SpriteRenderer.getImage(-6);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0, 0, 40, 57},{41, 0, 21, 17},{42, 18, 15, 39},{63, 0, 19, 22},{63, 22, 8, 5},{61, 28, 4, 12},{58, 42, 13, 10},{72, 22, 9, 43},{82, 0, 7, 48},{83, 51, 6, 12},{0, 58, 20, 4},{20, 58, 1, 2},{25, 58, 11, 5},{0, 62, 21, 14},{20, 61, 1, 1},
          
          {21,65,20,21},{41,58, 24, 28},{66,66, 24, 11},{66,79,24,4}};
      }
      break;
    case 7: 
      SpriteRenderer.getImage(-6);
      break;
    case 8: 
      SpriteRenderer.getImage(20);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {25, 0, 23, 42},{26,42, 21, 42},{0, 0, 24,41},{49,0, 24,41},{1, 43, 23,41},{47,42, 24,41}};
      }
      break;
    case 9: 
      SpriteRenderer.getImage(22);
      if (frameRects[frame] == null) {
        frameRects[frame] = new short[][]
          {
          {0, 0, 16, 16},{16,0, 16,16},{32,0, 16,16}};
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * step is the index into the current mode's arrays. Resetting it keeps it in range when
   * the new sequence is shorter: leaving a 16-step mode at step 15 for a 4-step mode would
   * otherwise index past the end.
   */
  public void setMode(byte mode)
  {
    step = 0;
    kind = mode;
  }
  
  /**
   * The collision box spans x to x+width and y-height to y, so y is the bottom edge. Each axis is
   * tested on its own with two probe points on the leading edge.
   */
  public void moveBy(int dx, int dy)
  {
    GameMap map = game.map;
    // Width and height are overwritten on every call, so earlier values never affect the box.
    width = 14;
    height = 6;
    // On a blocked tile, snap to the tile edge instead of moving
    if (dx > 0) {
      if ((map.isWalkable(x + dx + width, y - height + 1)) && (map.isWalkable(x + dx + width, y - 1))) {
        x += dx;
      } else {
        // Places the right edge on the blocked tile's left boundary. For example, with a tile
        // width of 16, x=30 and dx=4: the probe at 48 is blocked, so x = 48/16*16 - 14 = 34 and
        // the right edge lands at 48.
        x = (x + dx + width) / GameMap.tileWidth * GameMap.tileWidth - width;
      }
    }
    if (dx < 0) {
      if ((map.isWalkable(x + dx, y - height + 1)) && (map.isWalkable(x + dx, y - 1))) {
        x += dx;
      } else {
        // Moves x to the start of the tile after the one holding the probe. With a tile width of
        // 16, x=18 and dx=-4: 14/16*16+16 = 16.
        x = (x + dx) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth;
      }
    }
    if (dy > 0) {
      if ((map.isWalkable(x + width - 1, y + dy)) && (map.isWalkable(x + 1, y + dy))) {
        y += dy;
      } else {
        // The bottom snaps to the start of the tile holding y+dy. With a tile width of 16, y=30
        // and dy=4: 34/16*16 = 32.
        y = (y + dy) / GameMap.tileWidth * GameMap.tileWidth;
      }
    }
    if (dy < 0) {
      if ((map.isWalkable(x + width - 1, y - height + dy)) && (map.isWalkable(x + 1, y - height + dy))) {
        y += dy;
      } else {
        // Sets the top edge y-height on the next tile boundary, then adds height back to get the
        // bottom.
        y = (y - height + dy) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth + height;
      }
    }
    // Only in GameCanvas state 7 is the position clamped to the map. The bounds multiply mapSize
    // by a fixed 16, not by tileWidth.
    if (GameCanvas.currentState == GameCanvas.STATE_PLAY)
    {
      x = ((short)Math.max(0, x));
      x = ((short)Math.min(x, GameMap.mapSize[0] * 16 - 16));
      y = ((short)Math.max(8, y));
      y = ((short)Math.min(y, GameMap.mapSize[1] * 16));
    }
  }
  
  /**
   * Compares the centre of obj's box with the active player's position shifted by (8,4). update
   * passes this, so setMode changes the same enemy whose kind is tested.
   */
  public void reactToNearby(GameObject obj, GameObject[] players)
  {
    int playerOffsetX = 8;int playerOffsetY = 4;
    int centerX = obj.x + obj.width / 2;
    int playerX = players[GameWorld.activePlayer].x + playerOffsetX;
    int centerY = obj.y - obj.height / 2;
    int playerY = players[GameWorld.activePlayer].y + playerOffsetY;
    
    switch (obj.kind)
    {
    case 5: 
      // A random mode and dirX are chosen only when a cycle starts (step 0), which happens right
      // after the idle loop wraps or setMode runs.
      if (step == 0)
      {
        setMode(idleChoices[0][game.randomUpTo(7)]);
        dirX = idleChoices[1][game.randomUpTo(7)];
      }
      // A player within 30 px on both axes replaces the random choice with mode 3 on the same
      // tick.
      if ((Math.abs(centerX - playerX) > 30) || (Math.abs(centerY - playerY) > 30)) {
        break;
      }
      setMode((byte)3);
      break;
    case 4: 
      if ((Math.abs(centerX - playerX) > 30) || (Math.abs(centerY - playerY) > 30)) {
        break;
      }
      setMode((byte)3);
      break;
    case 3: 
      // The enemy stays in mode 3 while the player is within half a view on both axes. Once either
      // axis reaches that distance it goes back to mode 5. With a viewWidth of 176, that happens
      // at 88 px horizontally.
      if ((Math.abs(centerX - playerX) < GameMap.viewWidth / 2) && (Math.abs(centerY - playerY) < GameMap.viewHeight / 2)) {
        break;
      }
      setMode((byte)5);
    }
  }
  
  /**
   * Advances one tick. The switch on frame picks the group, the switch on kind picks the mode, and
   * most modes then read data and table at step and increment step. When a sequence ends, the
   * mode loops (step 0), holds its last step, or moves on through setMode. A mode that a group
   * does not handle leaves pose and drawX/drawY unchanged.
   */
  public void update()
  {
    switch (frame)
    {
    case 0: 
      switch (kind)
      {
      case 3: 
        switch (dirX)
        {
        case 0: 
        case 2: 
          facingLeft = true;
          // Each row is a (dx, dy) pair added to x and y at that step. Over the sequence, dirX 0
          // or 2 moves x by 1 in total and dirX 1 or 3 moves it by 6, with y ending unchanged.
          table = new byte[][] { { 0, 0 }, { 0, 2 }, { 1, -2 }, { 0, 0 }, { 0, 0 } };
          break;
        case 1: 
        case 3: 
          facingLeft = false;
          table = new byte[][] { { 0, 0 }, {5,2 }, { 1, -2 }, { 0, 0 }, { 0, 0 } };
        }
        data = new byte[] { 1, 2, 3, 4, 4 };
        pose = data[step];
        
        x += table[step][0];
        y += table[step][1];
        if (++step < data.length) {
          break;
        }
        // Keeps step on the last step, so later ticks repeat pose 4 with a zero offset until
        // reactToNearby switches to mode 5.
        step = 4;
        
        break;
      case 4: 
        switch (dirX)
        {
        case 2: 
          facingLeft = true;
          // dirX 0 and 1 play the walk animation without moving.
          moveBy(-walkSpeed, 0);
          break;
        case 3: 
          facingLeft = false;
          moveBy(walkSpeed, 0);
        }
        data = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1 };
        pose = data[step];
        if (++step < data.length) {
          break;
        }
        // Eight steps make one walk, after which idle mode 5 starts again.
        step = 0;
        setMode((byte)5);
        
        break;
      case 5: 
        switch (dirX)
        {
        case 0: 
        case 2: 
          facingLeft = true;
          break;
        case 1: 
        case 3: 
          facingLeft = false;
        }
        data = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1 };
        pose = data[step];
        if (++step < data.length) {
          break;
        }
        step = 0;
      }
      // Runs after the mode step, so any mode it sets starts from step 0 on the next tick.
      reactToNearby(this, game.players);
      break;
    case 1: 
      switch (kind)
      {
      case 5: 
        data = new byte[] { 0, 0, 1, 1 };
        pose = data[step];
        if (++step < data.length) {
          break;
        }
        step = 0;
        
        break;
      case 4: 
        data = new byte[] { 0, 0, 1, 1 };
        pose = data[step];
        // Moves 4 px per tick with no map collision check.
        y += 4;
        if (++step < data.length) {
          break;
        }
        step = 0;
      }
      break;
    case 3: 
      switch (kind)
      {
      case 5: 
        // Frame 3 modes write game.sideFlag on every tick: 1 during modes 8 and 4, and 0 in modes
        // 5, 14, 2 and 87. Mode 3 leaves it unchanged.
        game.sideFlag = 0;
        data = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1 };
        // A single-row table holds one (dx, dy) pair used for every step.
        table = new byte[][] { { 2, -5 } };
        pose = data[step];
        drawX = x + table[0][0];
        drawY = y + table[0][1];
        if (++step < data.length) {
          break;
        }
        // Across the cycle 5 → 8 → 4 → 2 → 5, the first two ends of idle lead to the windup mode
        // 8. The third leads to mode 87 because leapCount has reached 2.
        if (leapCount >= 2) {
          setMode((byte)87);
          leapCount = 0;
        }
        else
        {
          setMode((byte)8);
        }
        break;
      case 8: 
        game.sideFlag = 1;
        data = new byte[] { 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1 };
        table = new byte[][] { { 6, 6, 2, 2, 2, 2, 6, 6, 2, 2, 2, 2, 6, 6, 2, 2 }, { -4, -4, -5, -5, -5, -5, -4, -4, -5, -5, -5, -5, -4, -4, -5, -5 } };
        // Spawns an effect at steps 0, 6 and 12, at a fixed offset from x,y.
        if ((step == 0) || (step == 6) || (step == 12))
        {
          GameWorld.addEffect(x - 8, y - 15, 18, 0);
        }
        pose = data[step];
        drawX = x + table[0][step];
        drawY = y + table[1][step];
        if (++step < data.length) {
          break;
        }
        // Spreads the horizontal gap to players[0] over mode 4's 12 steps. Player x 100 and enemy
        // x 40 give (108 - 67)/12 = 3, so the leap moves x by 36. The quotient must fit in a byte.
        leapStepX = ((byte)((game.players[0].x + 8 - (x + 27)) / 12));
        
        setMode((byte)4);
        leapCount++;
        break;
      case 14: 
        game.sideFlag = 0;
        data = new byte[] { 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
        table = new byte[][] { { 2, -4 } };
        pose = data[step];
        drawX = x + table[0][0];
        drawY = y + table[0][1];
        if (++step < data.length) {
          break;
        }
        // Holds the final step (pose 9). Nothing in update leaves mode 14.
        step = data.length - 1;
        
        break;
      case 2: 
        game.sideFlag = 0;
        data = new byte[] { 3, 3, 0, 0, 4, 4, 0, 0, 3, 3, 0, 0 };
        table = new byte[][] { { 4, 4, 2, 2, 2, 2, 2, 2, 4, 4, 2, 2 }, { -4, -4, -4, -4, -5, -5, -4, -4, -4, -4, -4, -4 } };
        pose = data[step];
        if (step == 0)
        {
          // Sets the screen shake on the first step, as mode 4 also does.
          GameWorld.shakeTimer = 10;
        }
        // Subtracts 6 per step, 72 over 12 steps, which undoes the 72 that mode 4 added. The round
        // trip therefore ends at the starting y, with x moved by 12*leapStepX.
        y -= 6;
        drawX = x + table[0][step];
        drawY = y + table[1][step];
        if (++step < data.length) {
          break;
        }
        setMode((byte)5);
        
        break;
      case 3: 
        pose = 0;
        drawX = x;
        drawY = y + 2;
        break;
      case 4: 
        game.sideFlag = 1;
        data = new byte[] { 3, 3, 0, 0, 4, 4, 0, 0, 3, 3, 0, 0 };
        table = new byte[][] { { 4, 4, 2, 2, 2, 2, 2, 2, 4, 4, 2, 2 }, { -4, -4, -4, -4, -5, -5, -4, -4, -4, -4, -4, -4 } };
        if (step == 0)
        {
          GameWorld.shakeTimer = 10;
        }
        if ((step == 2) || (step == 6)) {
          GameWorld.addEffect(x - 8, y - 15, 18, 0);
        }
        pose = data[step];
        x += leapStepX;
        y += 6;
        drawX = x + table[0][step];
        drawY = y + table[1][step];
        if (++step < data.length) {
          break;
        }
        setMode((byte)2);
        
        break;
      case 87: 
        game.sideFlag = 0;
        data = new byte[] { 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6 };
        table = new byte[][] { { 2, -4 } };
        // Cycles the 12-entry pose list eight times over 96 ticks using step % 12, then returns
        // to idle.
        pose = data[(step % 12)];
        drawX = x + table[0][0];
        drawY = y + table[0][1];
        if (++step < 96) {
          break;
        }
        setMode((byte)5);
        
        break;
      }
      break;
    
    case 4: 
      switch (kind)
      {
      case 5: 
        data = new byte[] { 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0 };
        table = new byte[][] { { -55, -55, -55, -55, -55, -55,-55, -55, -55, -55, -55, -55, -55, -55, -55, -55, -50, -55, -55, -50, -55, -55, -55, -55, -50, -55, -50, -55 } };
        pose = data[step];
        // Moves y by -5 every tick with no collision check. The sequence only changes pose and
        // the drawX offset (-55 or -50).
        y -= 5;
        drawX = x + table[0][step];
        drawY = y;
        if (++step < data.length) {
          break;
        }
        step = 0;
      }
      break;
    case 5: 
      switch (kind)
      {
      case 5: 
       
        // dirX 2 and 3 share this 36-step sprite sequence; only their offset tables differ.
        data = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2 };
        switch (dirX)
        {
        case 2: 
          facingLeft = true;
          table = new byte[][] { { -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -2, -2, -2, -2, -2, -2, -2 } };
          break;
        case 3: 
          facingLeft = false;
          table = new byte[][] { { -2, -2, -3, -3, -2, -2, -3, -3, -2, -2, -3, -3, -2, -2, -2, -2, -3, -3, -2, -2, -3, -3, -2, -2, -3, -3, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 } };
        }
        pose = data[step];
        drawX = x + table[0][step];
        drawY = y;
        if (++step < data.length) {
          break;
        }
        step = 0;
        
        break;
      case 87: 
        data = new byte[] { 0, 0, 3, 3, 0, 0, 3, 3 };
        switch (dirX)
        {
        case 2: 
          facingLeft = true;
          table = new byte[][] { { -3, -3, -11, -11, -3, -3, -11, -11 } };
          break;
        case 3: 
          facingLeft = false;
          table = new byte[][] { { -2, -2, -2, -2, -2, -2, -2, -2 } };
        }
        pose = data[step];
        drawX = x + table[0][step];
        drawY = y;
        if (++step < data.length) {
          break;
        }
        step = 0;
      }
      break;
    case 6: 
      switch (kind)
      {
      case 5: 
        // A 48-step loop with separate x and y offsets; the last eight steps switch to pose 2 at a
        // different offset.
        data = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2 };
        table = new byte[][] { { -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -19, -19, -19, -19, -19, -19, -19, -19 }, { 24, 24, 24, 24, 23, 23, 23, 23, 24, 24, 24, 24, 23, 23, 23, 23, 24, 24, 24, 24, 24, 24, 24, 24, 23, 23, 23, 23, 24, 24, 24, 24, 23, 23, 23, 23, 24, 24, 24, 24, 16, 16, 16, 16, 16, 16, 16, 16 } };
        pose = data[step];
        drawX = x + table[0][step];
        drawY = y + table[1][step];
        if (++step < data.length) {
          break;
        }
        step = 0;
      }
      break;
    case 7: 
      switch (kind)
      {
      case 44: 
        // Moves y by -6 every tick, and this mode has no end condition.
        y -= 6;
        break;
      }
      break;
    case 8: 
      switch (kind)
      {
      case 4: 
        switch (dirX)
        {
        case 2: 
          facingLeft = true;
          // Moves 4 px per tick in the direction dirX selects (2 lowers x, 3 raises x, 1 raises y)
          // without collision, looping over 8 steps.
          data = new byte[] { 5, 5, 1, 1, 4, 4, 1, 1 };
          pose = data[step];
          table = new byte[][] { { -4, -4, -3, -3, -5, -5, -3, -3 }, { -3, -3, -3, -3, -3, -3, -3, -3 } };
          x -= 4;
          break;
        case 3: 
          facingLeft = false;
          data = new byte[] { 5, 5, 1, 1, 4, 4, 1, 1 };
          pose = data[step];
          table = new byte[][] { { -4, -4, -2, -2, -3, -3, -2, -2 }, { -3, -3, -3, -3, -3, -3, -3, -3 } };
          x += 4;
          break;
        case 1: 
          facingLeft = false;
          data = new byte[] { 3, 3, 0, 0, 2, 2, 0, 0 };
          pose = data[step];
          table = new byte[][] { { -3, -3, -3, -3, -4, -4, -3, -3 }, { -2, -2, -3, -3, -2, -2, -3, -3 } };
          y += 4;
        }
        drawX = x + table[0][step];
        drawY = y + table[1][step];
        if (++step < data.length) {
          break;
        }
        step = 0;
        
        break;
      case 5: 
        switch (dirX)
        {
        case 2: 
          facingLeft = true;
          pose = 1;
          table = new byte[][] { { -3, -3 } };
          break;
        case 3: 
          facingLeft = false;
          pose = 1;
          table = new byte[][] { { -2, -3 } };
          break;
        case 1: 
          facingLeft = false;
          pose = 0;
          table = new byte[][] { { -3, -3 } };
        }
        // table[0] holds both offsets here, x first and then y.
        drawX = x + table[0][0];
        drawY = y + table[0][1];
      }
      break;
    case 9: 
      switch (kind)
      {
      case 5: 
        switch (dirX)
        {
        case 1: 
          facingLeft = false;
          pose = 0;
          table = new byte[][] { { 0, 0 } };
          break;
        case 2: 
          facingLeft = true;
          pose = 2;
          table = new byte[][] { { 0, 0 } };
          break;
        case 3: 
          facingLeft = false;
          pose = 2;
          table = new byte[][] { { 0, 0 } };
          break;
        case 0: 
          facingLeft = false;
          pose = 1;
          table = new byte[][] { { 0, 0 } };
        }
        drawX = x + table[0][0];
        drawY = y + table[0][1];
        break;
      case 44: 
        // Ten ticks add 20 to x and take 60 from y in total, then the mode changes to 5.
        facingLeft = false;
        pose = 1;
        y -= 6;
        x += 2;
        
        table = new byte[][] { { 0, 0 } };
        drawX = x + table[0][0];
        drawY = y + table[0][1];
        if (++step < 10) {
          break;
        }
        setMode((byte)5);
        
        break;
      }
      break;
    }
  }
  
  /**
   * Frames 3, 6, 8 and 9 first queue a fixed base image at x,y and then the animated part at
   * drawX/drawY. The last argument is the depth passed to the image call: drawY+30 or y+29/30 in
   * most cases, and a constant 5000 for frames 4 and 7. Frame 2 has no case and draws nothing.
   */
  public void render()
  {
    switch (frame)
    {
    case 0: 
      // facingLeft is passed as the flip argument, 0 when true. Mode 3 uses a fixed 29 in place of
      // y+29.
      SpriteRenderer.addImageShorts(-3, x, y, frameRects[0][pose], 36, facingLeft ? (byte)0 : (byte)1, kind == 3 ? 29 : y + 29);
      break;
    case 1: 
      SpriteRenderer.addImageShorts(17, x, y, frameRects[1][pose], 36, (byte)0, y + 29);
      break;
    case 3: 
      SpriteRenderer.addImage(36, x, y, 36, (byte)0, 30);
      drawGame2Dragon(drawX, drawY, pose, false, drawY + 30);
      break;
    case 4: 
      drawGame3Dragon(drawX, drawY, pose, false, 5000);
      break;
    case 5: 
      SpriteRenderer.addImageShorts(-6, drawX, drawY, frameRects[5][pose], 36, facingLeft ? (byte)0 : (byte)1, y + 29);
      break;
    case 6: 
      SpriteRenderer.addImage(6, x, y, 36, (byte)0, 30);
      drawBigDragon(drawX, drawY, pose, false, drawY + 30);
      break;
    case 7: 
      SpriteRenderer.addImage(26, x, y, 36, (byte)0, 5000);
      break;
    case 8: 
      SpriteRenderer.addImage(-5, x, y, 36, (byte)0, 30);
      
      // Frame 8 uses the opposite mapping: facingLeft gives flip 1.
      SpriteRenderer.addImageShorts(20, drawX, drawY, frameRects[8][pose], 36, facingLeft ? (byte)1 : (byte)0, y + 30);
      break;
    case 9: 
      SpriteRenderer.addImage(-5, x, y, 36, (byte)0, 30);
      SpriteRenderer.addImageShorts(22, drawX, drawY, frameRects[9][pose], 36, (byte)0, y + 30);
      break;
    default: 
      break;
    }
  }
  
  // Each part takes 5 bytes: rect index, x offset, y offset, mirrored x offset, flip flag
  private void drawGame2Dragon(int baseX, int baseY, int pose, boolean mirrored,  int depth)
  {
    // The frame 3 sequences keep pose within 0 to 9. Part indices reach
    // 28, which fits the 29 rectangles built for frame 3.
    byte[] parts = null;
    switch (pose)
    {
    case 0: 
      parts = new byte[] { 0, 4, -55, 5, 0, 1, 13, -21, 12, 0, 6, 3, -19, 31, 0, 10, 7, -13, 36, 0, 8, 0, 0, 33, 0, 7, 32, -19, 5, 0, 11, 32, -13, 11, 0, 9, 32, 0, 0, 0 };
      
      break;
    case 1: 
      parts = new byte[] { 2, 2, -54, 8, 0, 1, 12, -20, 12, 0, 6, 2, -18, 31, 0, 12, 7, -13, 35, 0, 8, 0, 0, 32, 0, 7, 31, -18, 5, 0, 13, 31, -13, 11, 0, 9, 31, 0, 0, 0, 14, 33, -12, 16, 0 };
      
      break;
    case 2: 
      parts = new byte[] { 13, 29, -13, 11, 0, 17, 0, -9, 31, 0, 15, 10, -18, 12, 0, 16, 29, -15, 5, 0, 3, 2, -57, 10, 0, 9, 29, 0, 0, 0, 14, 31, -12, 16, 0, 14, 32, -11, 15, 0, 14, 32, -10, 15, 0, 14, 35, -13, 12, 0 };
      
      break;
    case 3: 
      parts = new byte[] { 20, 2, -60, 5, 0, 18, 0, -14, 26, 0, 15, 10, -21, 7, 0, 19, 32, -32, 0, 0, 4, 29, -13, 2, 0, 5, 21, 0, 4, 0 };
      
      break;
    case 4: 
      parts = new byte[] { 18, 26, -14, 0, 1, 22, 0, -44, 15, 0, 23, 0, -22, 28, 0, 15, 8, -20, 9, 0, 21, 5, -60, 2, 0, 4, 2, -13, 29, 1, 5, 4, 0, 21, 1, 14, 9, -31, 33, 0, 14, 9, -30, 33, 0, 14, 9, -29, 33, 0 };
      
      break;
    case 5: 
      parts = new byte[] { 25, 2, -13, 9, 0, 26, 42, -37, 6, 0, 8, 0, 0, 33, 0, 9, 32, 0, 0, 0 };
      
      break;
    case 6: 
      parts = new byte[] { 27, 3, -13, 5, 0, 5, 0, 0, 33, 0, 9, 32, 0, 0, 0 };
      
      break;
    case 7: 
      parts = new byte[] { 0, 4, -55, 5, 0, 24, 13, -21, 12, 0, 6, 3, -19, 31, 0, 7, 32, -19, 5, 0, 10, 7, -13, 36, 0, 11, 32, -13, 11, 0, 8, 0, 0, 33, 0, 9, 32, 0, 0, 0 };
      
      break;
    case 8: 
      parts = new byte[] { 2, 3, -54, 8, 0, 24, 13, -20, 12, 0, 6, 3, -18, 31, 0, 7, 32, -18, 5, 0, 12, 7, -13, 36, 0, 8, 0, 0, 33, 0, 13, 32, -13, 11, 0, 9, 32, 0, 0, 0, 14, 34, -12, 16, 0 };
      
      break;
    case 9: 
      parts = new byte[] { 28, 2, -13, 7, 0, 8, 0, 0, 33, 0, 9, 32, 0, 0, 0 };
    }
    // Parts are queued in array order with one shared depth. All of them come from image 30 and
    // frameRects[frame], so this helper depends on frame being 3.
    for (int i = 0; i < parts.length; i += 5) {
      SpriteRenderer.addImageShorts(30, baseX + parts[(i + (mirrored ? 3 : 1))], baseY + parts[(i + 2)], frameRects[frame][parts[i]], 36, (byte)(mirrored ? parts[(i + 4)] ^ 0x1 : parts[(i + 4)]), depth);
    }
  }
  
  private void drawBigDragon(int baseX, int baseY, int pose, boolean mirrored, int depth)
  {
    // pose comes from frame 6's sequence (0 to 2). Part indices reach 17 of the 19 rectangles
    // built for frame 6.
    byte[] parts = null;
    switch (pose)
    {
    case 0: 
      parts = new byte[] { 5, 52, -53, 1, 0, 12, 44, -28, 2, 0, 10, 19, -29, 18, 0, 11, 39, -31, 17, 0, 1, 0, 0, 36, 0, 4, 21, -4, 28, 0, 17, 29, -90, 4, 0, 2, 36, -101, 6, 0, 0, 17, -33, 0, 0, 3, 21, -9, 17, 0 };
      
      break;
    case 1: 
      parts = new byte[] { 5, 52, -52, 1, 0, 10, 19, -28, 18, 0, 12, 44, -27, 2, 0, 17, 29, -88, 4, 0, 2, 36, -99, 6, 0, 3, 21, -9, 17, 0, 1, 0, 0, 36, 0, 4, 21, -4, 28, 0, 14, 39, -33, 17, 0, 0, 17, -31, 0, 0 };
      
      break;
    case 2: 
      parts = new byte[] { 5, 53, -45, 9, 0, 6, 32, -82, 21, 0, 16, 25, -25, 17, 0, 14, 41, -24, 24, 0, 12, 46, -20, 9, 0, 15, 21, -4, 25, 0, 13, 0, 0, 45, 0, 14, 20, -14, 45, 0, 8, 53, -82, 6, 0, 7, 45, -82, 12, 0, 11, 54, -93, 11, 0, 11, 54, -91, 11, 0, 11, 54, -89, 11, 0, 9, 60, -117, 0, 0, 0, 19, -25, 7, 0 };
    }
    // Reads frameRects[frame], so frame must be 6 for the indices to match.
    for (int i = 0; i < parts.length; i += 5) {
      SpriteRenderer.addImageShorts(5, baseX + parts[(i + (mirrored ? 3 : 1))], baseY + parts[(i + 2)], frameRects[frame][parts[i]], 36, (byte)(mirrored ? parts[(i + 4)] ^ 0x1 : parts[(i + 4)]), depth);
    }
  }
  
  private void drawGame3Dragon(int baseX, int baseY, int pose, boolean mirrored, int depth)
  {
    // pose is 0 or 1 from frame 4's sequence, and indices stay within frame 4's five rectangles.
    // Many parts come in pairs whose x offsets are swapped and whose flip flag is set, giving
    // mirrored halves of one shape.
    byte[] parts = null;
    switch (pose)
    {
    case 0: 
      parts = new byte[] { 3, 54, -46, 54, 0, 2, 49, -26, 54, 0, 2, 54, -26, 49, 1, 4, 44, 0, 54, 0, 4, 54, 0, 44, 1, 0, 0, -14, 65, 0, 0, 65, -14, 0, 1 };
      break;
    case 1: 
      parts = new byte[] { 2, 44, -26, 49, 0, 3, 49, -46, 49, 0, 2, 49, -26, 44, 1, 4, 39, 0, 49, 0, 4, 49, 0, 39, 1, 1, 0, -15, 60, 0, 1, 60, -15, 0, 1 };
    }
    // Reads frameRects[frame], so this helper depends on frame being 4.
    for (int i = 0; i < parts.length; i += 5) {
      SpriteRenderer.addImageShorts(40, baseX + parts[(i + (mirrored ? 3 : 1))], baseY + parts[(i + 2)], frameRects[frame][parts[i]], 36,  (byte)(mirrored ? parts[(i + 4)] ^ 0x1 : parts[(i + 4)]), depth);
    }
  }

}
