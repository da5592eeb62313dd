/*
 * Runs the game world: it holds the players, enemies and per-stage state, routes each key press by
 * the current stage, advances one update step per frame in updateFrame and queues that frame's
 * sprites in render. A level is built by calling stepLoad once per frame: phase 0 resets shared
 * state, phase 1 loads enemies and the map, phase 41 builds the players from playerTable and phase
 * 42 reports completion. During play, trigger boxes in checkTriggers set nextScript and
 * sceneLocked, and updateFrame then calls runScript each frame to move actors on a frame counter
 * and hand dialog chapters to GameCanvas. Several fields are static, so their values outlive a
 * single GameWorld and carry between levels unless loadLevel or stepLoad resets them; the GameMap
 * arrays sprites, movers and walkers are read and written here as well.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
   /**
    * Taken from GameCanvas.instance in the constructor and used for sound playback and for the
    * slot rectangles drawn in drawPickup.
    */
   GameCanvas canvas;
   GameMap map;
   /**
    * One Player2 per playerTable row, index for index. loadLevel rebuilds the whole array, and
    * every loop that pairs players[i] with playerTable[i] relies on that matching.
    */
   Player2[] players;
   /**
    * Built by loadEnemies with one Enemy per enemySpawns row. Several stages read fixed indices,
    * such as enemies[0] in stages 4 and 5 and enemies[2] in stage 5, so their spawn lists must
    * keep those rows.
    */
   Enemy[] enemies;
   GameStage[] stages;
   int spareIntA;
   int spareIntB;
   /**
    * hitWidth and hitHeight are scratch sizes written by findSpriteOfType and updateSwitches just
    * before each overlap test; nothing reads them between calls.
    */
   int hitWidth;
   int hitHeight;
   int spareIntC;
   /**
    * Order of player indices that the scripts use to address the party. Levels with a single
    * player row set entries 1 to 4 to -1.
    */
   public static byte[] playerOrder = new byte[]{0, 1, 2, 3, 4};
   /**
    * Index of the player that receives key presses and that hitTest and the camera follow; most
    * action checks (checkGrab, checkThrow, checkLink and others) also require it to be 0. Scripts
    * switch it for a while, for example to 1 during script 8.
    */
   public static byte activePlayer = 0;
   short[][] enemySpawns;
   short[][] tileMap;
   /**
    * Holds the records added by addEffectEntry; stepLoad replaces it with an empty Vector on each
    * load.
    */
   Vector sceneList;
   /**
    * Selects the branch taken in handleKey, updateFrame, render and checkTriggers, and is the
    * level number passed to every loader in stepLoad.
    */
   byte stage;
   byte spareByteA;
   static Random rng = new Random();
   /**
    * Cleared by loadEnemies and stepLoad, and set only by drawCredits when its counter reaches
    * 105.
    */
   public static boolean levelEnded = false;
   byte spareByteB;
   /**
    * Frames of camera shake left; clampCamera spends one per frame, and scripts 17, 20 and 27
    * start it.
    */
   public static byte shakeTimer = 0;
   public static final byte ROLE_0 = 0;
   public static final byte ROLE_1 = 1;
   public static final byte ROLE_2 = 2;
   public static final byte ROLE_3 = 3;
   public static final byte ROLE_4 = 4;
   public static final byte ROLE_5 = 5;
   public static final byte ROLE_6 = 6;
   public static final byte ROLE_8 = 8;
   public static final byte ROLE_11 = 11;
   boolean enabled = true;
   /**
    * Static, so it outlives one level. Each row holds 13 shorts for one player: columns 0 and 1
    * are x and y, 3 the state and 4 the direction (as written by setSlotRaw), and column 11 must
    * equal 1 for tickPlayers and renderPlayers to touch that player. The row is handed whole to
    * Player2.init.
    */
   public static short[][] playerTable;
   /**
    * loadLevel sets roleA and pushStrength to 5 in the five-player levels and to 1 in the
    * single-player ones; startGrab compares pushStrength with a mover's weight in column 6.
    */
   public static byte roleA = 5;
   public static byte pushStrength = 5;
   /**
    * While true, render adds the status image in the walking stages; script 0 switches it on at
    * frame 257, the frame chapter 9 is queued, and off at frame 258.
    */
   boolean overlayOn = false;
   public static byte spareStaticByte = -1;
   public static final byte SLOT_A = 0;
   public static final byte SLOT_B = 1;
   /**
    * Set by the item scripts 1, 4, 5, 6, 15 and 16 to the values 0 to 5.
    */
   byte itemType = 0;
   /**
    * One-shot flags in 31 rows; only column 1 is read or written outside stepLoad, which clears
    * both columns. checkTriggers marks its own rows, and checkSlots writes the row named by a
    * sprite's column 5.
    */
   public static byte[][] flags = new byte[31][2];
   boolean spareFlag = false;
   short spareShort;
   byte spareDir;
   boolean spareFlagB = false;
   byte spareByteC;
   byte spareByteD;
   /**
    * frameTimer counts frames of the running script and goes back to 0 once it reaches frameLimit,
    * which each script sets again on every call.
    */
   int frameTimer = 0;
   int frameLimit = 0;
   /**
    * While true, updateFrame calls runScript(nextScript) every frame, handleKey drops input in the
    * walking stages and render skips drawPickup. runScript clears it when frameTimer reaches
    * frameLimit.
    */
   boolean sceneLocked = false;
   /**
    * Stage 2 adds to it on correct presses. Stage 7 counts it down one per frame from 350, and
    * updateHud stores -1 as a marker once the time-out banner has been shown.
    */
   short distanceLeft;
   byte spareByteE;
   byte cycleIndex;
   /**
    * Source rectangles {x, y, width, height} for the runner; drawCycle picks one with the
    * cycleFrames values 0 to 2.
    */
   byte[][] cycleSprites = new byte[][]{{40, 0, 23, 52}, {23, 0, 17, 56}, {0, 0, 23, 53}};
   public final byte stateOne = 0;
   public final byte stateTwo = 1;
   public final byte stateThree = 2;
   public final byte stateFour = 3;
   public final byte stateFive = 4;
   public final byte pickSlotA = 0;
   public final byte pickSlotB = 1;
   public final byte pickSlotC = 2;
   public final byte pickSlotD = 3;
   short spareShortB = 0;
   boolean spareFlagC = false;
   boolean spareFlagD = false;
   /**
    * Stage-2 frame counter advanced in updateFrame; a grid row starts falling on the frame its
    * column 6 equals this value.
    */
   short sceneTick = 0;
   /**
    * Index of the last grid row seen in state 1. It starts at -1 and is not cleared when that row
    * leaves state 1, which is why handleKey and inJumpWindow also check the row's state.
    */
   byte activeEntry = -1;
   /**
    * Stage-2 rows of 10 shorts: 0 x, 1 y, 2 kind, 3 state (0 waiting, 1 active, 2 scored, 3
    * failed), 4 blink toggle, 6 start tick, 7 falling flag, 8 decoration variant and 9 the runner
    * phase applied when the row reaches runnerY. Within this class the state only moves forward,
    * from 0 to 1 and then to 2 or 3.
    */
   short[][] gridSprites;
   /**
    * Stage-2 falling rows of {x, y, kind, active}; kinds 0 to 3 pick images 45 to 48 in
    * updateSpawns.
    */
   short[][] fallingSprites;
   byte spriteId;
   byte[][] digitRects;
   byte[][] bigDigitRects;
   byte cyclePhase = 0;
   public final byte cycleA = 0;
   public final byte cycleB = 1;
   public final byte cycleC = 2;
   public final byte cycleD = 3;
   /**
    * Runner position in stage 2. drawCycle moves runnerX, while runnerY stays at 160 and is the
    * line every grid row is measured against.
    */
   short runnerX = 78;
   short runnerY = 160;
   byte cycleSprite = 0;
   /**
    * Per-frame x and y offsets for the runner, rebuilt by drawCycle for the current phase.
    */
   byte[][] cycleOffsets;
   byte[] cycleFrames;
   /**
    * Stage-7 meters: [0] sideways from -6 to 6, [1] vertical from 2 to 8, and [2] the zone push
    * that updateMeter sets to -5, 0 or 5.
    */
   byte[] slideForce = new byte[3];
   /**
    * Set to 1 by handleKey in stage 7, one entry per key pair, and read by updateMeter.
    */
   byte[] keyFlags = new byte[3];
   byte nextScript;
   int[] targetPoint;
   /**
    * updateFrame turns velocity into motionVector through speedTable and keeps the sign: a
    * velocity of 3 gives 3 and -5 gives -6. Each velocity magnitude must stay at or below 7, the
    * last speedTable index.
    */
   byte[] motionVector = new byte[]{0, 0};
   byte[] velocity = new byte[]{0, 0};
   byte[] speedTable = new byte[]{0, 1, 2, 3, 5, 6, 7, 8};
   /**
    * True while player 0 is floating. updateFrame clears it on every scripted frame, checkGrab
    * refuses to grab while it is set, and drawPickup shows the landing hint when map.canLand()
    * also holds.
    */
   boolean floating = false;
   boolean spareFlagE = false;
   /**
    * bannerShowing, bannerFrame and bannerKind drive drawBanner; the kind picks one of seven rects
    * in image 38 and bannerFrame counts the 12 frames of its rise.
    */
   boolean bannerShowing = false;
   byte bannerFrame = 0;
   byte bannerKind = 0;
   /**
    * Entries 0 and 1 give -1 and entries 2 and 3 give +1, so signTable[randomUpTo(3)] is an even
    * pick of sign in seedSlots.
    */
   public static final byte[] signTable = new byte[]{-1, -1, 1, 1};
   /**
    * Raised by drawBanner when a kind 0 or 1 banner ends; checkGoal then ends stage 4.
    */
   boolean endCard = false;
   /**
    * Thrown-object record used by updateProjectile; index 2 starts at 3, the waiting phase that
    * handleKey requires before stage 4 accepts its first press.
    */
   short[] projectile = new short[]{0, 0, 3, 0, 0, 0, 0, 0, 0};
   short hurlTargetX;
   short hurlTargetY;
   /**
    * Largest horizontal move per flight step, and the divisor flightSteps uses for long throws.
    */
   byte slopeLimit = 12;
   /**
    * Throw-sequence flags for stages 4 and 5: aiming is the first phase (target line or angle
    * ring), hurlPhase the second (circle or power bar), hurlArmed keeps the chosen line drawn and
    * hurlLanded the final circle; hurlTick and hurlAnim time the two phases.
    */
   boolean hurlLanded = false;
   byte hurlAnim = 0;
   boolean hurlPhase = false;
   boolean hurlArmed = false;
   byte hurlTick = 0;
   boolean aiming = false;
   /**
    * Stage-5 results: aim[0] is the angle locked from the ring and aim[1] the power locked from
    * the bar, filled by handleKey or by the time-outs in drawRing and drawHurlBar.
    */
   int[] aim = new int[2];
   byte sideFlag = 0;
   /**
    * Throws left in stage 4; handleKey spends one when aiming starts and drawBackdrop draws one
    * icon for each.
    */
   byte livesLeft = 3;
   /**
    * Cloud offsets for drawClouds; each wraps back by exactly the spacing of its copies, so the
    * layers scroll without a visible jump.
    */
   short cloudY1 = -80;
   short cloudY2 = -30;
   short cloudY3 = -102;
   byte cloudSpeed = 4;
   byte[] spareBytes = new byte[2];
   /**
    * While true, updateFrame stops ticking players and enemies and stops the follow camera in the
    * walking stages, and checkJump, checkThrow, checkLink, onGround and checkReady return false.
    * Scripts set it around camera pans.
    */
   boolean cutscene = false;
   boolean targetHit = false;
   int spareIntD;
   int spareIntE;
   /**
    * Set back to -1 by pressSwitch once the camera reaches the switch.
    */
   byte pendingChoice = -1;
   boolean hurlReady = false;
   int spareIntF;
   /**
    * Offsets between the player and the held mover recorded by startGrab: x when facing 0 or 1, y
    * when facing 2 or 3.
    */
   int pushOffsetX = 0;
   int pushOffsetY = 0;
   /**
    * When true, updateFrame skips map animations and enemy updates in the walking stages; stepLoad
    * clears it.
    */
   public static boolean hudHidden = false;
   public static boolean linking = false;
   boolean fixedDepth = false;
   byte spareKind = 2;
   /**
    * Mover index chosen by checkGrab and used by startGrab to index GameMap.movers.
    */
   byte heldMover = 0;
   /**
    * Copy of GameCanvas.selectedSlot refreshed on each walking-stage frame; checkGrab needs it to
    * be 0.
    */
   byte slotInUse = 0;
   /**
    * hintActive is set by drawPickup when any action applies; hintVisible turns on the countdown
    * in the same method.
    */
   boolean hintActive = false;
   boolean hintVisible = false;
   /**
    * Frame counter whose use depends on the stage: the stage-7 meter pacing, the drawPickup
    * countdown, updateSpawns' modulo gates and the credits timeline.
    */
   short tick = 0;
   /**
    * Six {x, y, width, height} rectangles; drawPickup blinks between entries 0 and 1.
    */
   byte[][] hintFrames = new byte[][]{{0, 0, 12, 13}, {13, 0, 12, 12}, {0, 14, 12, 13}, {13, 14, 12, 12}, {0, 28, 12, 13}, {13, 28, 12, 12}};
   byte[] hintRect;
   byte hintIndex = 0;
   /**
    * Current step of stepLoad. Its reset only happens when this is 0, and at 42 stepLoad returns
    * true without doing anything.
    */
   int loadPhase = 0;
   /**
    * Set when a stage ends as lost, by updateGridRows, by drawBanner for kind 0, by checkHazards
    * and by updateHud; stepLoad clears it.
    */
   boolean levelLost = false;
   public static final byte SUB_0 = 0;
   public static final byte SUB_1 = 1;
   public static final byte SUB_2 = 2;
   public static final byte SUB_3 = 3;
   public static final byte SUB_4 = 4;
   public static final byte CODE_0 = 0;
   public static final byte CODE_1 = 1;
   public static final byte CODE_2 = 2;
   public static final byte CODE_4 = 4;
   public static final byte CODE_5 = 5;
   public static final byte CODE_6 = 6;
   public static final byte CODE_7 = 7;
   public static final byte CODE_8 = 8;
   public static final byte CODE_9 = 9;
   public static final byte CODE_13 = 13;
   public static final byte CODE_14 = 14;
   public static final byte CODE_15 = 15;
   public static final byte CODE_16 = 16;
   public static final byte CODE_17 = 17;
   public static final byte CODE_18 = 18;
   public static final byte CODE_19 = 19;
   public static final byte CODE_20 = 20;
   public static final byte CODE_21 = 21;
   public static final byte CODE_22 = 22;
   /**
    * Pending animated effects as int[5] arrays, static and so shared by all instances; drawEffects
    * plays and removes them and stepLoad empties the queue.
    */
   public static Vector effectQueue = new Vector();
   boolean ready = false;

   /**
    * GameCanvas.instance must already be set, since the world keeps it for sounds and slot images;
    * the map is created with the screen's size.
    */
   public GameWorld() {
      this.canvas = GameCanvas.instance;
      this.map = new GameMap(this, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
   }

   /**
    * Releases go to the active player in every stage, unlike presses.
    */
   public void handleKeyRelease(int key) {
      this.players[activePlayer].keyReleased(key);
   }

   /**
    * Presses are routed by stage: walking stages forward them to the active player, stage 2 judges
    * the active grid row, stages 4 and 5 drive the press-by-press throwing mini-games and stage 7
    * only raises keyFlags.
    */
   public void handleKey(int key) {
      switch(this.stage) {
      case 0:
      case 1:
      case 3:
      case 6:
      case 8:
         // While a script runs, presses are dropped so they cannot move the player in the middle
         // of a scene.
         if (!this.sceneLocked) {
            this.players[activePlayer].keyPressed(key);
         }
         break;
      case 2:
         // A press counts only while the row is active (state 1); once judged it moves to state 2
         // or 3, and later presses do nothing until another row activates.
         if (this.activeEntry != -1 && this.gridSprites[this.activeEntry][3] == 1) {
            short kind = this.gridSprites[this.activeEntry][2];
            // Each key pair matches one kind: 53 or -5 kind 3, 54 or -4 kind 2, 52 or -3 kind 1,
            // 50 or -1 kind 0. The digit drawGrid shows on a row is the one whose character code
            // is in its pair, so kind 0 shows 2 and accepts 50. A match adds to distanceLeft,
            // marks state 2 and plays burst 17; any other kind marks state 3 with banner 4.
            switch(key) {
            case -5:
            case 53:
               this.bannerShowing = true;
               this.bannerFrame = 0;
               if (kind == 3) {
                  // The bonus is 5 inside the tight jump window (0..16 px above runnerY) and 2
                  // otherwise. The banner kind follows the same test.
                  this.distanceLeft = (short)(this.distanceLeft + (this.inJumpWindow() ? 5 : 2));
                  this.bannerKind = (byte)(this.inJumpWindow() ? 3 : 6);
                  addEffect(this.gridSprites[this.activeEntry][0] - 4, this.gridSprites[this.activeEntry][1] + 4, 17, 0);
                  this.gridSprites[this.activeEntry][3] = 2;
                  if (GameCanvas.soundOn) {
                     this.canvas.sound.play(2);
                  }
               } else {
                  this.gridSprites[this.activeEntry][3] = 3;
                  this.bannerKind = 4;
               }
               break;
            case -4:
            case 54:
               this.bannerShowing = true;
               this.bannerFrame = 0;
               if (kind == 2) {
                  this.distanceLeft = (short)(this.distanceLeft + (this.inJumpWindow() ? 5 : 2));
                  this.bannerKind = (byte)(this.inJumpWindow() ? 3 : 6);
                  addEffect(this.gridSprites[this.activeEntry][0] - 4, this.gridSprites[this.activeEntry][1] + 4, 17, 0);
                  this.gridSprites[this.activeEntry][3] = 2;
                  if (GameCanvas.soundOn) {
                     this.canvas.sound.play(2);
                  }
               } else {
                  this.gridSprites[this.activeEntry][3] = 3;
                  this.bannerKind = 4;
               }
               break;
            case -3:
            case 52:
               this.bannerShowing = true;
               this.bannerFrame = 0;
               if (kind == 1) {
                  this.distanceLeft = (short)(this.distanceLeft + (this.inJumpWindow() ? 5 : 2));
                  this.bannerKind = (byte)(this.inJumpWindow() ? 3 : 6);
                  addEffect(this.gridSprites[this.activeEntry][0] - 4, this.gridSprites[this.activeEntry][1] + 4, 17, 0);
                  this.gridSprites[this.activeEntry][3] = 2;
                  if (GameCanvas.soundOn) {
                     this.canvas.sound.play(2);
                  }
               } else {
                  this.gridSprites[this.activeEntry][3] = 3;
                  this.bannerKind = 4;
               }
               break;
            case -1:
            case 50:
               this.bannerShowing = true;
               this.bannerFrame = 0;
               if (kind == 0) {
                  this.distanceLeft = (short)(this.distanceLeft + (this.inJumpWindow() ? 5 : 2));
                  this.bannerKind = (byte)(this.inJumpWindow() ? 3 : 6);
                  addEffect(this.gridSprites[this.activeEntry][0] - 4, this.gridSprites[this.activeEntry][1] + 4, 17, 0);
                  this.gridSprites[this.activeEntry][3] = 2;
                  if (GameCanvas.soundOn) {
                     this.canvas.sound.play(2);
                  }
               } else {
                  this.gridSprites[this.activeEntry][3] = 3;
                  this.bannerKind = 4;
               }
               break;
            default:
               break;
            }
         }
         break;
      case 4:
         switch(key) {
         case -5:
         case 53:
            // The first press starts aiming only when the last projectile has finished (phase 3),
            // enemy 0 is in mode 87 and a throw remains; the throw is spent at once, whether or
            // not it later hits.
            if (!this.aiming && !this.hurlPhase && this.projectile[2] == 3 && this.enemies[0].kind == 87 && this.livesLeft > 0) {
               this.hurlTick = 0;
               this.aiming = true;
               this.players[0].dirX = 0;
               this.players[0].setState((byte)39);
               --this.livesLeft;
            } else if (this.aiming && !this.hurlPhase) {
               this.hurlTargetX = (short)(GameMap.viewX + 8 + (this.hurlTick <= 20 ? this.hurlTick * 8 : (40 - this.hurlTick) * 8));
               this.aiming = false;
               this.hurlAnim = 0;
               this.hurlPhase = true;
               this.hurlArmed = true;
               if (GameCanvas.soundOn) {
                  this.canvas.sound.play(2);
               }
            } else if (this.hurlPhase) {
               short half = (short)((64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8)) / 2);
               if (this.hurlTargetX <= this.players[0].x + 8 - half || this.hurlTargetX >= this.players[0].x + 8 + half) {
                  this.hurlTargetX = (short)(this.hurlTargetX > this.players[0].x + 8 ? this.players[0].x + 8 + half : this.players[0].x + 8 - half);
                  this.hurlTargetY = (short)(this.players[0].y - 16);
               } else {
                  this.hurlTargetY = (short)(this.players[0].y - 16 - integerSqrt(half * half - (this.hurlTargetX - this.players[0].x - 8) * (this.hurlTargetX - this.players[0].x - 8)) / 1000L);
               }

               this.hurlPhase = false;
               addEffect(this.hurlTargetX - 3, this.hurlTargetY + 3, 17, 0);
               this.players[0].dirX = 0;
               this.players[0].setState((byte)40);
               this.hurlLanded = true;
               if (GameCanvas.soundOn) {
                  this.canvas.sound.play(2);
               }
            }
            break;
         case -4:
         case 54:
            // Walking is refused while the throw poses (states 39 and 40) play; this pair sets
            // dirX 3 and the next one dirX 2.
            if (this.players[0].state != 39 && this.players[0].state != 40) {
               this.players[0].dirX = 3;
               this.players[0].setState((byte)41);
            }
            break;
         case -3:
         case 52:
            if (this.players[0].state != 39 && this.players[0].state != 40) {
               this.players[0].dirX = 2;
               this.players[0].setState((byte)41);
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(key) {
         case -5:
         case 53:
            // Presses outside the ring and bar phases are ignored.
            if (!this.aiming && !this.hurlPhase) {
               break;
            }

            if (this.aiming) {
               this.aiming = false;
               this.hurlPhase = true;
               // hurlTick runs 0..35 in drawRing, so this folds it into a triangle that peaks near
               // tick 17/18, giving an angle of up to 180 degrees. Tick 5 and tick 31 both give 50.
               this.aim[0] = (this.hurlTick >= 18 ? 36 - this.hurlTick : this.hurlTick) * 10;
               if (GameCanvas.soundOn) {
                  this.canvas.sound.play(2);
               }
            } else if (this.hurlPhase) {
               this.hurlPhase = false;
               // Power folds hurlAnim into a triangle like the angle does: hurlAnim 30 gives (48 -
               // 30) * 3 = 54, and the peak at 24 gives 72.
               this.aim[1] = (this.hurlAnim >= 24 ? 48 - this.hurlAnim : this.hurlAnim) * 3;
               if (GameCanvas.soundOn) {
                  this.canvas.sound.play(2);
               }
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         switch(key) {
         case -5:
         case 53:
            // Stage 7 only records presses; updateMeter turns keyFlags into meter changes on the
            // following frames.
            this.keyFlags[2] = 1;
            break;
         case -4:
         case 54:
            this.keyFlags[1] = 1;
            break;
         case -3:
         case 52:
            this.keyFlags[0] = 1;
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
    * This overwrites x, y, column 4 (dirX) and column 3 (state) of one playerTable row. state
    * passes through a byte cast, so it must fit -128..127.
    */
   public void setSlotRaw(int slot, int x, int y, byte dir, int state) {
      playerTable[slot][0] = (short)x;
      playerTable[slot][1] = (short)y;
      playerTable[slot][4] = dir;
      playerTable[slot][3] = (byte)state;
   }

   /**
    * Each case fills the static playerTable with one row per character and places the active
    * player with setSlotRaw, which overwrites that row's position, direction and state. Level 3,
    * for example, moves row 0 from x 840 to 864 and turns it to direction 3. The rows are then
    * wrapped one to one in new Player2 objects.
    */
   public void loadLevel(int level) {
      switch(level) {
      case 0:
         playerTable = new short[][]{{96, 480, 0, 5, 1, 1, 0, 4, 0, 2, 4, 1, 4}, {96, 640, 1, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {112, 480, 2, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {80, 480, 3, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {64, 480, 4, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}};
         roleA = 5;
         pushStrength = 5;
         activePlayer = 1;
         playerOrder = new byte[]{0, 1, 2, 3, 4};
         this.setSlotRaw(activePlayer, 96, 640, (byte)0, 5);
         break;
      // Level 1 keeps roleA, pushStrength, activePlayer and playerOrder from before, so setSlotRaw
      // places whichever player was active.
      case 1:
         playerTable = new short[][]{{80, 128, 0, 5, 0, 1, 0, 4, 0, 2, 4, 1, 4}, {48, 112, 1, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {64, 96, 2, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {96, 96, 3, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}, {112, 112, 4, 5, 1, 1, 0, 4, 0, 3, 4, 1, 4}};
         this.setSlotRaw(activePlayer, 80, 128, (byte)0, 5);
         break;
      // Level 2 is the falling-grid stage: a single off-screen player row plus that stage's
      // tables, the eight falling rows, two digit sets 7 and 8 px wide, and the grid rows, whose
      // column 6 start ticks rise from 20 to 1090 and whose last row has kind 4.
      case 2:
         playerTable = new short[][]{{-80, -128, 0, 5, 0, 0, 0, 4, 0, 2, 4, 1, 4}};
         roleA = 1;
         pushStrength = 1;
         activePlayer = 0;
         // Entries 1 to 4 of -1 mark that only players[0] exists in this level.
         playerOrder = new byte[]{0, -1, -1, -1, -1};
         this.setSlotRaw(activePlayer, 0, 0, (byte)0, 5);
         this.fallingSprites = new short[][]{{0, -20, 0, 0}, {0, -20, 0, 0}, {0, -20, 1, 0}, {0, -20, 1, 0}, {0, -20, 2, 0}, {0, -20, 2, 0}, {0, -20, 3, 0}, {0, -20, 3, 0}};
         this.digitRects = new byte[][]{{0, 0, 7, 13}, {7, 0, 7, 13}, {14, 0, 7, 13}, {21, 0, 7, 13}, {28, 0, 7, 13}, {35, 0, 7, 13}, {42, 0, 7, 13}, {49, 0, 7, 13}, {56, 0, 7, 13}, {63, 0, 7, 13}};
         this.bigDigitRects = new byte[][]{{0, 0, 8, 15}, {8, 0, 8, 15}, {16, 0, 8, 15}, {24, 0, 8, 15}, {32, 0, 8, 15}, {40, 0, 8, 15}, {48, 0, 8, 15}, {56, 0, 8, 15}, {64, 0, 8, 15}, {72, 0, 8, 15}};
         this.gridSprites = new short[][]{{78, -20, 0, 0, 0, 0, 20, 0, 0, 0}, {78, -20, 0, 0, 0, 0, 50, 0, 0, 0}, {78, -20, 2, 0, 0, 0, 80, 0, 0, 2}, {110, -20, 0, 0, 0, 0, 110, 0, 0, 0}, {110, -20, 1, 0, 0, 0, 140, 0, 0, 1}, {78, -20, 1, 0, 0, 0, 170, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 200, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 230, 0, 1, 3}, {78, -20, 3, 0, 0, 0, 250, 0, 0, 3}, {78, -20, 0, 0, 0, 0, 270, 0, 0, 0}, {78, -20, 2, 0, 0, 0, 290, 0, 0, 2}, {110, -20, 1, 0, 0, 0, 310, 0, 0, 1}, {78, -20, 0, 0, 0, 0, 330, 0, 0, 0}, {78, -20, 3, 0, 0, 0, 350, 0, 0, 3}, {78, -20, 0, 0, 0, 0, 365, 0, 0, 0}, {78, -20, 3, 0, 0, 0, 380, 0, 0, 3}, {78, -20, 1, 0, 0, 0, 400, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 415, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 430, 0, 0, 3}, {78, -20, 1, 0, 0, 0, 443, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 456, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 470, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 483, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 496, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 510, 0, 0, 3}, {78, -20, 0, 0, 0, 0, 530, 0, 0, 0}, {78, -20, 0, 0, 0, 0, 550, 0, 0, 0}, {78, -20, 2, 0, 0, 0, 580, 0, 0, 2}, {110, -20, 0, 0, 0, 0, 610, 0, 0, 0}, {110, -20, 1, 0, 0, 0, 640, 0, 0, 1}, {78, -20, 1, 0, 0, 0, 670, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 700, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 730, 0, 1, 3}, {78, -20, 3, 0, 0, 0, 750, 0, 0, 3}, {78, -20, 0, 0, 0, 0, 770, 0, 0, 0}, {78, -20, 2, 0, 0, 0, 790, 0, 0, 2}, {110, -20, 1, 0, 0, 0, 810, 0, 0, 1}, {78, -20, 0, 0, 0, 0, 830, 0, 0, 0}, {78, -20, 3, 0, 0, 0, 850, 0, 0, 3}, {78, -20, 0, 0, 0, 0, 865, 0, 0, 0}, {78, -20, 3, 0, 0, 0, 880, 0, 0, 3}, {78, -20, 1, 0, 0, 0, 900, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 915, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 930, 0, 0, 3}, {78, -20, 1, 0, 0, 0, 943, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 956, 0, 0, 2}, {78, -20, 3, 0, 0, 0, 970, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 983, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 996, 0, 0, 3}, {78, -20, 3, 0, 0, 0, 1010, 0, 0, 3}, {78, -20, 1, 0, 0, 0, 1030, 0, 0, 1}, {46, -20, 2, 0, 0, 0, 1050, 0, 0, 2}, {78, -20, 0, 0, 0, 0, 1070, 0, 0, 0}, {78, -20, 4, 0, 0, 0, 1090, 0, 0, 0}};
         break;
      case 3:
         playerTable = new short[][]{{840, 528, 0, 5, 0, 1, 0, 4, 0, 2, 4, 1, 4}, {912, 528, 1, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {912, 520, 2, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {912, 536, 3, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {888, 528, 4, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}};
         roleA = 5;
         pushStrength = 5;
         activePlayer = 0;
         playerOrder = new byte[]{0, 1, 2, 3, 4};
         this.setSlotRaw(activePlayer, 864, 528, (byte)3, 5);
         break;
      case 4:
         playerTable = new short[][]{{-80, -128, 0, 5, 0, 0, 0, 4, 0, 2, 4, 1, 4}};
         roleA = 1;
         pushStrength = 1;
         activePlayer = 0;
         playerOrder = new byte[]{0, -1, -1, -1, -1};
         this.setSlotRaw(activePlayer, 80, 160, (byte)0, 5);
         break;
      case 5:
         playerTable = new short[][]{{-80, -128, 0, 45, 0, 1, 0, 4, 0, 2, 4, 1, 4}};
         roleA = 1;
         pushStrength = 1;
         activePlayer = 0;
         playerOrder = new byte[]{0, -1, -1, -1, -1};
         this.setSlotRaw(activePlayer, 80, 982, (byte)1, 46);
         break;
      case 6:
         playerTable = new short[][]{{240, 688, 0, 5, 1, 0, 0, 4, 0, 2, 4, 1, 4}, {220, 704, 1, 5, 3, 0, 0, 4, 0, 3, 4, 1, 4}, {272, 704, 2, 5, 2, 0, 0, 4, 0, 3, 4, 1, 4}, {224, 720, 3, 5, 0, 0, 0, 4, 0, 3, 4, 1, 4}, {256, 720, 4, 5, 0, 0, 0, 4, 0, 3, 4, 1, 4}};
         roleA = 5;
         pushStrength = 5;
         activePlayer = 0;
         playerOrder = new byte[]{0, 1, 2, 3, 4};
         this.setSlotRaw(activePlayer, 240, 688, (byte)1, 5);
         break;
      // Level 7 also starts the stage-7 countdown at 350 and zeroes the three meters.
      case 7:
         playerTable = new short[][]{{-80, -128, 0, 5, 0, 1, 0, 4, 0, 2, 4, 1, 4}};
         this.digitRects = new byte[][]{{0, 0, 7, 13}, {7, 0, 7, 13}, {14, 0, 7, 13}, {21, 0, 7, 13}, {28, 0, 7, 13}, {35, 0, 7, 13}, {42, 0, 7, 13}, {49, 0, 7, 13}, {56, 0, 7, 13}, {63, 0, 7, 13}};
         roleA = 1;
         pushStrength = 1;
         activePlayer = 0;
         playerOrder = new byte[]{0, -1, -1, -1, -1};
         this.setSlotRaw(activePlayer, 96, 32, (byte)1, 45);
         this.distanceLeft = 350;
         this.slideForce = new byte[]{0, 0, 0};
         break;
      case 8:
         playerTable = new short[][]{{416, 1024, 0, 5, 3, 1, 0, 4, 0, 2, 4, 1, 4}, {448, 1024, 1, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {528, 220, 2, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {544, 192, 3, 5, 2, 1, 0, 4, 0, 3, 4, 1, 4}, {544, 224, 4, 5, 2, 1, 0, 4, 0, 3, 1, 1, 4}};
         roleA = 5;
         pushStrength = 5;
         activePlayer = 0;
         playerOrder = new byte[]{0, 1, 2, 3, 4};
         this.setSlotRaw(activePlayer, 416, 1024, (byte)3, 5);
         break;
      // Level 9 keeps the row's own position; there is no setSlotRaw call.
      case 9:
         playerTable = new short[][]{{416, 1024, 0, 5, 3, 1, 0, 4, 0, 2, 4, 1, 4}};
         roleA = 1;
         pushStrength = 1;
         activePlayer = 0;
         playerOrder = new byte[]{0, -1, -1, -1, -1};
         break;
      default:
         break;
      }

      // An unknown level leaves the previous static playerTable in place, so the players are
      // rebuilt from it; the failure message prints only when no level has set the table yet.
      if (playerTable != null) {
         this.players = new Player2[playerTable.length];

         for(int i = 0; i < playerTable.length; ++i) {
            this.players[i] = new Player2(this);
            this.players[i].init(playerTable[i]);
         }
      } else {
         System.out.println("Load role Data Fail");
      }

   }

   /**
    * Called from render while overlayOn is true; the image sits at a fixed offset from the view
    * origin at depth 9000.
    */
   public void drawStatus() {
      SpriteRenderer.addImage(72, GameMap.viewX + 44, GameMap.viewY + 30, 20, (byte)0, 9000);
   }

   /**
    * Each spawn row is handed to Enemy.loadParams. Levels with no real enemy still get one row
    * parked at -100, -100, so the enemies array is never empty for the loops and the enemies[0]
    * lookups.
    */
   public void loadEnemies(int level) {
      levelEnded = false;
      this.enemies = null;
      this.enemySpawns = null;
      switch(level) {
      case 0:
         this.enemySpawns = new short[][]{{-8, 460, 1, 5, 2, 32, 672, 1, -1}, {112, 648, 0, 5, 2, 112, 648, 1, -1}, {128, 192, 0, 5, 2, 128, 192, 1, -1}, {480, 144, 0, 5, 2, 480, 144, 1, -1}, {640, 608, 0, 5, 2, 640, 608, 1, -1}};
         break;
      case 1:
      case 2:
      case 6:
      case 7:
      case 9:
         this.enemySpawns = new short[][]{{-100, -100, 0, 5, 2, 112, 648, 1, -1}};
         break;
      case 3:
         this.enemySpawns = new short[][]{{736, 528, 5, 5, 3, 112, 648, 1, -1}, {941, 352, 6, 5, 0, 112, 648, 1, -1}, {950, -5, 3, 3, 2, 112, 648, 1, -1}};
         break;
      case 4:
         this.enemySpawns = new short[][]{{61, 88, 3, 5, 2, 112, 648, 1, -1}};
         break;
      // Level 5 needs at least three rows, since checkHazards reads enemies[0] and moves
      // enemies[2].
      case 5:
         this.enemySpawns = new short[][]{{58, 1120, 4, 5, 0, 112, 648, 1, -1}, {116, 1125, 4, 5, 0, 112, 648, 1, -1}, {-100, -100, 7, 5, 0, 112, 648, 1, -1}};
         break;
      case 8:
         this.enemySpawns = new short[][]{{496, 220, 8, 5, 2, 112, 648, 1, -1}, {464, 75, 3, 3, 2, 112, 648, 1, -1}};
         break;
      default:
         break;
      }

      if (this.enemySpawns != null) {
         this.enemies = new Enemy[this.enemySpawns.length];

         for(int i = 0; i < this.enemySpawns.length; ++i) {
            this.enemies[i] = new Enemy(this);
            this.enemies[i].loadParams(this.enemySpawns[i]);
         }
      } else {
         System.out.println("Load Enemy Data Fail");
      }

   }

   /**
    * Every enemy is ticked; there is no per-enemy active flag as tickPlayers has.
    */
   public void tickEnemies() {
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].update();
         }
      }

   }

   /**
    * Only players whose playerTable column 11 is 1 are updated; the loop length comes from
    * playerTable, which loadLevel keeps the same length as players.
    */
   public void tickPlayers() {
      if (this.players != null) {
         for(int i = 0; i < playerTable.length; ++i) {
            if (playerTable[i][11] == 1) {
               this.players[i].update();
            }
         }
      }

   }

   public void renderPlayers() {
      if (this.players != null) {
         for(int i = 0; i < playerTable.length; ++i) {
            if (playerTable[i][11] == 1) {
               this.players[i].render();
            }
         }
      }

   }

   public void renderEnemies(Graphics g) {
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].render();
         }
      }

   }

   /**
    * Each trigger fires once. Its flag column 1 is set so the box is ignored on later frames, and
    * flags are cleared only in stepLoad. Setting sceneLocked makes updateFrame run the script in
    * nextScript.
    */
   public void checkTriggers() {
      // The usual pattern is to stop the active player with state 5, pick nextScript and lock the
      // scene. Several boxes also raise GameCanvas.maxSlot (0 to 5 across stages 0 and 1), and
      // drawPickup shows the slot icon once it is 0 or more.
      switch(this.stage) {
      case 0:
         if (this.hitTest(80, 448, 48, 16) && flags[2][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 1;
            this.sceneLocked = true;
            flags[2][1] = 1;
            GameCanvas.maxSlot = 0;
         }

         // This box queues dialog chapter 14 through queueScene without locking the scene.
         if (this.hitTest(256, 256, 48, 48) && flags[4][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.queueScene(14);
            flags[4][1] = 1;
         }

         if (this.hitTest(224, 368, 64, 4) && flags[5][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 4;
            this.sceneLocked = true;
            flags[5][1] = 1;
            GameCanvas.maxSlot = 1;
            this.spareKind = 2;
         }

         if (this.hitTest(364, 624, 4, 96) && flags[6][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 5;
            this.sceneLocked = true;
            GameCanvas.maxSlot = 2;
            flags[6][1] = 1;
         }

         if (this.hitTest(528, 448, 16, 48) && flags[7][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 7;
            this.sceneLocked = true;
            flags[7][1] = 1;
         }

         if (this.hitTest(368, 468, 64, 4) && flags[8][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 6;
            this.sceneLocked = true;
            flags[8][1] = 1;
            GameCanvas.maxSlot = 3;
         }

         // This fires without a hitbox, once the player is idle (state 5) and mover 1 has left y
         // 400.
         if (flags[9][1] != 1 && this.players[activePlayer].state == 5 && GameMap.movers[1][1] != 400) {
            this.nextScript = 8;
            this.sceneLocked = true;
            flags[9][1] = 1;
         }

         if (this.hitTest(464, 336, 16, 32) && flags[16][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 13;
            this.sceneLocked = true;
            flags[16][1] = 1;
         }

         // Without flag 11 the gate plays script 10, moves mover 1 to y 368 and leaves flag 10
         // clear, so it can fire again; moving mover 1 off y 400 also lets the flag-9 test above
         // pass on a later idle frame. With flag 11 it plays script 9 and closes.
         if (this.hitTest(560, 176, 16, 16) && flags[10][1] != 1) {
            if (flags[11][1] == 1) {
               this.players[activePlayer].setState((byte)5);
               this.nextScript = 9;
               this.sceneLocked = true;
               flags[10][1] = 1;
            } else {
               this.players[activePlayer].setState((byte)5);
               this.nextScript = 10;
               this.sceneLocked = true;
               GameMap.movers[1][1] = 368;
            }
         }

         // Flag 11, the key for script 9 above, is set once rows 12 to 15 are all set, which
         // checkSlots can do through a sprite's column 5. This runs after the gate, so the gate
         // sees the new flag on the next frame.
         if (flags[12][1] == 1 && flags[13][1] == 1 && flags[14][1] == 1 && flags[15][1] == 1) {
            flags[11][1] = 1;
         }
         break;
      case 1:
         if (this.hitTest(112, 608, 16, 16) && flags[17][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 15;
            this.sceneLocked = true;
            flags[17][1] = 1;
            GameCanvas.maxSlot = 4;
         }

         if (this.hitTest(336, 144, 32, 8) && flags[18][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 16;
            this.sceneLocked = true;
            flags[18][1] = 1;
            GameCanvas.maxSlot = 5;
         }

         if (this.hitTest(768, 480, 16, 16) && flags[19][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 17;
            this.sceneLocked = true;
            flags[19][1] = 1;
            GameCanvas.maxSlot = 5;
         }
         break;
      case 3:
         if (this.hitTest(880, 336, 16, 64) && flags[28][1] != 1) {
            this.players[activePlayer].setState((byte)5);
            this.nextScript = 20;
            this.sceneLocked = true;
            flags[28][1] = 1;
         }
         break;
      case 6:
         // Flag 27 is set once rows 21 to 26 are all set, and it decides which script the box
         // below plays.
         if (flags[21][1] == 1 && flags[22][1] == 1 && flags[23][1] == 1 && flags[24][1] == 1 && flags[25][1] == 1 && flags[26][1] == 1) {
            flags[27][1] = 1;
         }

         // No flag guards this box, so the map's spawn list is replaced on every frame the player
         // stands in it.
         if (this.hitTest(114, 894, 12, 12)) {
            this.map.spawnPoints = new short[][]{{224, 432, 0}};
         }

         // Script 25 is picked when flag 27 is set or a script is already running, and only then
         // is flag 29 set; otherwise script 24 runs and the box stays live.
         if (this.hitTest(432, 352, 16, 16) && flags[29][1] != 1) {
            if (flags[27][1] == 1 || this.sceneLocked) {
               this.nextScript = 25;
               this.sceneLocked = true;
               flags[29][1] = 1;
            } else {
               this.nextScript = 24;
               this.sceneLocked = true;
            }

            this.players[activePlayer].setState((byte)5);
         }
         break;
      case 8:
         // Unlike the other boxes, this one does not set the player's state before starting script
         // 27.
         if (this.hitTest(416, 224, 32, 16) && flags[30][1] != 1) {
            this.nextScript = 27;
            this.sceneLocked = true;
            flags[30][1] = 1;
         }
         break;
      default:
         break;
      }

   }

   // Walks a player (target 0) towards a coordinate along its direction and stops it once reached;
   // for target 1 the enemy is simply switched to the given state.
   public void checkGateWithEnemy(int from, int to, int target, int index, byte state, byte dir, int stopAt) {
      // For players the method acts only on frames strictly between from and to. Directions 0 and
      // 2 finish when y or x has come down to stopAt, 1 and 3 when it has gone up to it; before
      // that the target gets state and dir, after it state 5. The position is read from
      // players[activePlayer] while the state goes to players[index]. Example: dir 0, stopAt 432
      // and y 440 start the walk, and y 432 stops it.
      if (target == 0) {
         if (this.frameTimer > from && this.frameTimer < to) {
            if (this.players[activePlayer].y != stopAt && this.players[activePlayer].x != stopAt) {
               if ((dir == 0 && this.players[activePlayer].y <= stopAt || dir == 1 && this.players[activePlayer].y >= stopAt || dir == 2 && this.players[activePlayer].x <= stopAt || dir == 3 && this.players[activePlayer].x >= stopAt) && this.players[index].state == state) {
                  this.players[index].setState((byte)5);
               } else if (this.players[index].state != state && (dir == 0 && this.players[activePlayer].y > stopAt || dir == 1 && this.players[activePlayer].y < stopAt || dir == 2 && this.players[activePlayer].x > stopAt || dir == 3 && this.players[activePlayer].x < stopAt)) {
                  this.players[index].setState(state);
                  this.players[index].dirX = dir;
               }
            } else {
               this.players[index].setState((byte)5);
            }
         }
      } else if (this.enemies[index].kind != state && this.frameTimer > from && this.frameTimer < to) {
         this.enemies[index].setMode(state);
         this.enemies[index].dirX = dir;
      }

   }

   /**
    * A window gate: on each frame strictly between from and to the target gets state and dir
    * unless it already has that state, so repeating the call every frame is harmless.
    * checkGateSimple(5, 11, ...) acts on frames 6 to 10, and a checkGate at 11 usually ends the
    * move.
    */
   public void checkGateSimple(int from, int to, int target, int index, byte state, byte dir) {
      if (target == 0) {
         if (this.frameTimer > from && this.frameTimer < to && this.players[index].state != state) {
            this.players[index].setState(state);
            this.players[index].dirX = dir;
         }
      } else if (this.frameTimer > from && this.frameTimer < to && this.enemies[index].kind != state) {
         this.enemies[index].setMode(state);
         this.enemies[index].dirX = dir;
      }

   }

   /**
    * Fires on exactly one frame. The player branch sets the state without comparing, while the
    * enemy branch skips a mode already held in kind.
    */
   public void checkGate(int frame, int target, int index, byte state, byte dir) {
      if (target == 0) {
         if (this.frameTimer == frame) {
            this.players[index].setState(state);
            this.players[index].dirX = dir;
         }
      } else if (this.enemies[index].kind != state && this.frameTimer == frame) {
         this.enemies[index].setMode(state);
         this.enemies[index].dirX = dir;
      }

   }

   /**
    * queueScene switches GameCanvas to STATE_DIALOG, and runScript does not advance frameTimer in
    * that state, so the next frame-numbered step waits until the dialog state is left.
    */
   public void queueSceneIf(int frame, int scene) {
      if (this.frameTimer == frame) {
         this.queueScene(scene);
      }

   }

   /**
    * The target box is shrunk by one pixel on each side before comparing with the player's 16 by
    * 16 box: hitTest(80, 448, 48, 16) tests against (81, 447, 46, 14).
    */
   public boolean hitTest(int x, int y, int w, int h) {
      return SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x + 1, y - 1, w - 2, h - 2);
   }

   // Runs one frame of a scripted cutscene; each entry fires at a given frame count.
   public void runScript(byte scriptId) {
      // Frames do not advance while a dialog is showing, so every step after a queueSceneIf is
      // delayed until the dialog closes.
      if (GameCanvas.currentState != GameCanvas.STATE_DIALOG) {
         ++this.frameTimer;
      }

      // Every call re-runs all steps of the script; each step checks frameTimer itself, so steps
      // are keyed to frame numbers rather than executed in sequence.
      switch(scriptId) {
      case 0:
         this.frameLimit = 272;
         // Script 0 is the long opening scene: the players walk and turn in turn, enemy 0 is
         // removed with a burst at frame 212, and dialog chapters 0 to 10 are queued between
         // moves.
         this.checkGate(5, 0, 1, (byte)5, (byte)2);
         this.checkGateSimple(5, 11, 0, 1, (byte)4, (byte)2);
         this.checkGate(11, 0, 1, (byte)5, (byte)2);
         this.checkGate(12, 0, 1, (byte)5, (byte)3);
         this.checkGateSimple(12, 18, 0, 1, (byte)4, (byte)3);
         this.checkGate(18, 0, 1, (byte)5, (byte)3);
         this.checkGate(25, 0, 1, (byte)5, (byte)0);
         this.queueSceneIf(28, 0);
         this.checkGate(35, 0, 1, (byte)5, (byte)1);
         this.queueSceneIf(36, 1);
         this.checkGate(39, 0, 1, (byte)5, (byte)0);
         this.queueSceneIf(40, 2);
         this.checkGateSimple(40, 76, 0, 4, (byte)4, (byte)1);
         this.checkGateSimple(48, 76, 0, 3, (byte)4, (byte)1);
         this.checkGateSimple(44, 76, 0, 2, (byte)4, (byte)1);
         this.checkGate(76, 0, 3, (byte)5, (byte)1);
         this.checkGate(76, 0, 4, (byte)5, (byte)1);
         this.checkGate(76, 0, 2, (byte)5, (byte)3);
         this.checkGateSimple(76, 82, 0, 2, (byte)4, (byte)3);
         this.checkGate(82, 0, 2, (byte)5, (byte)1);
         this.queueSceneIf(85, 3);
         this.checkGateSimple(96, 130, 0, 0, (byte)4, (byte)1);
         this.checkGate(130, 0, 0, (byte)5, (byte)1);
         this.checkGate(130, 0, 2, (byte)5, (byte)2);
         this.checkGate(130, 0, 4, (byte)5, (byte)3);
         this.queueSceneIf(131, 4);
         this.checkGate(132, 0, 0, (byte)5, (byte)0);
         this.checkGate(137, 0, 0, (byte)5, (byte)2);
         this.checkGate(142, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(145, 5);
         this.checkGateSimple(146, 152, 0, 0, (byte)4, (byte)3);
         this.checkGate(152, 0, 0, (byte)5, (byte)1);
         this.checkGateSimple(152, 160, 0, 0, (byte)4, (byte)1);
         this.checkGate(160, 0, 0, (byte)5, (byte)1);
         this.checkGateSimple(146, 159, 0, 1, (byte)4, (byte)0);
         this.checkGate(159, 0, 1, (byte)5, (byte)2);
         this.checkGateSimple(159, 177, 0, 1, (byte)4, (byte)2);
         this.checkGate(177, 0, 1, (byte)5, (byte)0);
         this.checkGateSimple(146, 150, 0, 2, (byte)4, (byte)0);
         this.checkGate(150, 0, 2, (byte)5, (byte)2);
         this.checkGateSimple(150, 172, 0, 2, (byte)4, (byte)2);
         this.checkGate(172, 0, 2, (byte)5, (byte)0);
         this.checkGateSimple(146, 153, 0, 3, (byte)4, (byte)1);
         this.checkGate(153, 0, 3, (byte)5, (byte)2);
         this.checkGateSimple(153, 162, 0, 3, (byte)4, (byte)2);
         this.checkGate(162, 0, 3, (byte)5, (byte)0);
         this.checkGateSimple(146, 149, 0, 4, (byte)4, (byte)0);
         this.checkGate(149, 0, 4, (byte)5, (byte)2);
         this.checkGateSimple(149, 159, 0, 4, (byte)4, (byte)2);
         this.checkGate(159, 0, 4, (byte)5, (byte)0);
         this.queueSceneIf(178, 6);
         this.checkGateSimple(180, 210, 1, 0, (byte)4, (byte)2);
         this.checkGate(210, 1, 0, (byte)5, (byte)2);
         this.queueSceneIf(211, 7);
         if (this.frameTimer == 212) {
            addEffect(this.enemies[0].x + 15, this.enemies[0].y - 15, 14, 0);
            this.enemies[0].x = -100;
            this.enemies[0].y = -100;
         }

         // Players 1 to 4 walk in direction 3 on frames 226 to 244 and stop facing 1 at frame 245.
         for(int i = 1; i < this.players.length; ++i) {
            this.checkGateSimple(225, 245, 0, i, (byte)4, (byte)3);
            this.checkGate(245, 0, i, (byte)5, (byte)1);
         }

         this.checkGateSimple(245, 251, 0, 4, (byte)4, (byte)2);
         this.checkGate(251, 0, 4, (byte)5, (byte)1);
         this.checkGateSimple(245, 251, 0, 3, (byte)4, (byte)3);
         this.checkGate(251, 0, 3, (byte)5, (byte)1);
         this.checkGate(251, 0, 0, (byte)5, (byte)0);
         this.queueSceneIf(253, 8);
         this.queueSceneIf(257, 9);
         if (this.frameTimer == 257) {
            this.overlayOn = true;
         }

         if (this.frameTimer == 258) {
            this.overlayOn = false;
         }

         this.checkGateSimple(260, 270, 0, 1, (byte)4, (byte)1);
         this.checkGateSimple(260, 270, 0, 2, (byte)4, (byte)1);
         this.checkGateSimple(260, 266, 0, 3, (byte)4, (byte)2);
         this.checkGateSimple(260, 266, 0, 4, (byte)4, (byte)3);
         if (this.frameTimer == 264) {
            this.players[3].hidden = true;
            this.players[4].hidden = true;
         }

         if (this.frameTimer == 267) {
            this.players[1].hidden = true;
            this.players[2].hidden = true;
            activePlayer = 0;
            playerOrder = new byte[]{0, 1, 2, 3, 4};
         }

         this.checkGate(270, 0, 0, (byte)5, (byte)0);
         this.checkGate(270, 0, 1, (byte)5, (byte)1);
         this.checkGate(270, 0, 2, (byte)5, (byte)1);
         this.checkGate(270, 0, 3, (byte)5, (byte)1);
         this.checkGate(270, 0, 4, (byte)5, (byte)1);
         this.queueSceneIf(271, 10);
         break;
      case 1:
         // Script 1 gathers the party on the active player, fans them out, holds player 0 in state
         // 36 on frames 42 to 79, then hides the four followers two at a time at frames 89 and 95.
         this.frameLimit = 100;
         this.itemType = 0;
         this.checkGateWithEnemy(5, 15, 0, activePlayer, (byte)4, (byte)0, 432);
         this.checkGate(15, 0, activePlayer, (byte)5, (byte)0);
         if (this.frameTimer == 15) {
            // At frame 15 the followers are stacked on the active player, so they start from its
            // position when they become visible at frame 16.
            for(int i = 1; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].x = this.players[activePlayer].x;
               this.players[playerOrder[i]].y = this.players[activePlayer].y;
            }
         }

         if (this.frameTimer == 16) {
            for(int i = 1; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].hidden = false;
            }
         }

         this.checkGateSimple(15, 21, 0, playerOrder[1], (byte)4, (byte)2);
         this.checkGateSimple(15, 21, 0, playerOrder[2], (byte)4, (byte)3);
         this.checkGateSimple(15, 21, 0, playerOrder[3], (byte)4, (byte)1);
         this.checkGateSimple(15, 21, 0, playerOrder[4], (byte)4, (byte)1);
         this.checkGate(21, 0, playerOrder[1], (byte)5, (byte)0);
         this.checkGate(21, 0, playerOrder[2], (byte)5, (byte)0);
         this.checkGate(21, 0, playerOrder[3], (byte)5, (byte)2);
         this.checkGate(21, 0, playerOrder[4], (byte)5, (byte)3);
         this.checkGateSimple(21, 27, 0, playerOrder[3], (byte)4, (byte)2);
         this.checkGateSimple(21, 27, 0, playerOrder[4], (byte)4, (byte)3);
         this.checkGate(27, 0, playerOrder[3], (byte)5, (byte)0);
         this.checkGate(27, 0, playerOrder[4], (byte)5, (byte)0);
         this.queueSceneIf(35, 11);
         this.checkGate(41, 0, playerOrder[1], (byte)5, (byte)3);
         this.checkGate(41, 0, playerOrder[3], (byte)5, (byte)3);
         this.checkGate(41, 0, playerOrder[2], (byte)5, (byte)2);
         this.checkGate(41, 0, playerOrder[4], (byte)5, (byte)2);
         this.checkGateSimple(41, 80, 0, 0, (byte)36, (byte)2);
         this.checkGate(80, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(83, 12);
         this.checkGateSimple(85, 91, 0, playerOrder[1], (byte)4, (byte)3);
         this.checkGateSimple(85, 91, 0, playerOrder[2], (byte)4, (byte)2);
         this.checkGateSimple(85, 91, 0, playerOrder[3], (byte)4, (byte)0);
         this.checkGateSimple(85, 91, 0, playerOrder[4], (byte)4, (byte)0);
         this.checkGate(91, 0, playerOrder[1], (byte)5, (byte)3);
         this.checkGate(91, 0, playerOrder[2], (byte)5, (byte)2);
         this.checkGate(91, 0, playerOrder[3], (byte)5, (byte)3);
         this.checkGate(91, 0, playerOrder[4], (byte)5, (byte)2);
         if (this.frameTimer == 89) {
            this.players[playerOrder[1]].hidden = true;
            this.players[playerOrder[2]].hidden = true;
         }

         this.checkGateSimple(91, 97, 0, playerOrder[3], (byte)4, (byte)3);
         this.checkGateSimple(91, 97, 0, playerOrder[4], (byte)4, (byte)2);
         this.checkGate(97, 0, playerOrder[3], (byte)5, (byte)3);
         this.checkGate(97, 0, playerOrder[4], (byte)5, (byte)2);
         if (this.frameTimer == 95) {
            this.players[playerOrder[3]].hidden = true;
            this.players[playerOrder[4]].hidden = true;
         }

         this.queueSceneIf(99, 13);
         break;
      case 2:
      case 3:
      default:
         break;
      case 4:
         // Scripts 4, 5, 6, 15 and 16 share one shape: set itemType, queue a chapter, hold player
         // 0 in state 36 for about 40 frames, stop it facing 1 and queue a closing chapter.
         this.frameLimit = 45;
         this.checkGate(1, 0, activePlayer, (byte)5, (byte)1);
         this.itemType = 1;
         this.queueSceneIf(3, 19);
         this.checkGateSimple(3, 42, 0, 0, (byte)36, (byte)2);
         this.checkGate(42, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(43, 20);
         break;
      case 5:
         this.frameLimit = 42;
         this.itemType = 2;
         this.queueSceneIf(1, 21);
         this.checkGateSimple(1, 40, 0, 0, (byte)36, (byte)2);
         this.checkGate(40, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(41, 22);
         break;
      case 6:
         this.frameLimit = 43;
         this.itemType = 3;
         this.queueSceneIf(1, 26);
         this.checkGateSimple(2, 41, 0, 0, (byte)36, (byte)2);
         this.checkGate(41, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(42, 27);
         break;
      case 7:
         this.frameLimit = 87;
         this.checkGateSimple(1, 15, 0, activePlayer, (byte)4, (byte)2);
         this.checkGate(15, 0, activePlayer, (byte)5, (byte)2);
         if (this.frameTimer == 15) {
            // The party is gathered on the active player, then the order and active player are
            // reset to 0 and everyone is hidden; frame 16 reveals players 0 and 1 only.
            for(int i = 0; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].x = this.players[activePlayer].x;
               this.players[playerOrder[i]].y = this.players[activePlayer].y;
               this.players[playerOrder[i]].dirX = this.players[activePlayer].dirX;
            }

            playerOrder = new byte[]{0, 1, 2, 3, 4};
            activePlayer = 0;

            for(int i = 0; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].hidden = true;
            }
         }

         if (this.frameTimer == 16) {
            this.players[0].hidden = false;
            this.players[1].hidden = false;
         }

         this.checkGateSimple(15, 24, 0, 1, (byte)4, (byte)3);
         this.checkGate(24, 0, 1, (byte)5, (byte)2);
         // cutscene stops the player and enemy ticks and the follow camera in updateFrame while
         // moveCameraTo pans the view; it is cleared at frame 66.
         if (this.frameTimer >= 25 && this.frameTimer <= 50) {
            this.cutscene = true;
            this.moveCameraTo(448, 512);
         }

         this.queueSceneIf(50, 23);
         if (this.frameTimer >= 51 && this.frameTimer <= 65) {
            this.cutscene = true;
            this.moveCameraTo(528, 464);
         }

         if (this.frameTimer == 66) {
            this.cutscene = false;
         }

         this.checkGate(66, 0, 1, (byte)5, (byte)1);
         this.checkGate(66, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(67, 24);
         this.checkGateWithEnemy(68, 82, 0, 1, (byte)4, (byte)1, 460);
         this.checkGate(82, 0, 1, (byte)5, (byte)2);
         this.queueSceneIf(86, 25);
         break;
      case 8:
         this.frameLimit = 150;
         this.queueSceneIf(1, 28);
         if (this.frameTimer >= 2 && this.frameTimer <= 30) {
            this.cutscene = true;
            this.moveCameraTo(480, 400);
         }

         // Control passes to player 1 for frames 31 to 140, so hitTest and the positions read by
         // checkGateWithEnemy use player 1 until activePlayer returns to 0 at frame 141.
         if (this.frameTimer == 31) {
            this.cutscene = false;
            activePlayer = 1;
         }

         this.queueSceneIf(45, 29);
         this.checkGateSimple(46, 58, 0, 1, (byte)4, (byte)2);
         this.checkGate(58, 0, 1, (byte)5, (byte)0);
         this.checkGateWithEnemy(58, 90, 0, 1, (byte)4, (byte)0, 352);
         this.checkGate(90, 0, 1, (byte)5, (byte)3);
         this.checkGateSimple(90, 98, 0, 1, (byte)4, (byte)3);
         this.checkGate(98, 0, 1, (byte)5, (byte)2);
         if (this.frameTimer >= 99 && this.frameTimer <= 140) {
            this.cutscene = true;
            this.moveCameraTo(448, 320);
         }

         if (this.frameTimer == 141) {
            this.cutscene = false;
            activePlayer = 0;
         }
         break;
      case 9:
         this.frameLimit = 185;
         this.checkGateSimple(1, 23, 0, activePlayer, (byte)4, (byte)3);
         this.checkGate(23, 0, activePlayer, (byte)5, (byte)1);
         this.checkGateSimple(23, 28, 0, activePlayer, (byte)4, (byte)1);
         this.checkGate(28, 0, activePlayer, (byte)5, (byte)1);
         if (this.frameTimer == 28) {
            for(int i = 0; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].x = this.players[activePlayer].x;
               this.players[playerOrder[i]].y = this.players[activePlayer].y;
               this.players[playerOrder[i]].dirX = this.players[activePlayer].dirX;
               this.players[playerOrder[i]].hidden = false;
            }

            activePlayer = 0;
         }

         this.checkGateSimple(28, 38, 0, 1, (byte)4, (byte)1);
         this.checkGateSimple(28, 38, 0, 2, (byte)4, (byte)1);
         this.checkGateSimple(28, 38, 0, 3, (byte)4, (byte)1);
         this.checkGateSimple(28, 38, 0, 4, (byte)4, (byte)1);
         this.checkGate(38, 0, 1, (byte)5, (byte)1);
         this.checkGate(38, 0, 2, (byte)5, (byte)1);
         this.checkGate(38, 0, 3, (byte)5, (byte)1);
         this.checkGate(38, 0, 4, (byte)5, (byte)1);
         this.checkGateSimple(38, 50, 0, 1, (byte)4, (byte)2);
         this.checkGateSimple(38, 50, 0, 2, (byte)4, (byte)3);
         this.checkGate(50, 0, 1, (byte)5, (byte)3);
         this.checkGate(50, 0, 2, (byte)5, (byte)2);
         this.checkGateSimple(38, 48, 0, 3, (byte)4, (byte)1);
         this.checkGateSimple(38, 48, 0, 4, (byte)4, (byte)1);
         this.checkGate(48, 0, 3, (byte)5, (byte)3);
         this.checkGate(48, 0, 4, (byte)5, (byte)2);
         this.checkGateSimple(48, 56, 0, 3, (byte)4, (byte)3);
         this.checkGateSimple(48, 56, 0, 4, (byte)4, (byte)2);
         this.checkGate(56, 0, 3, (byte)5, (byte)0);
         this.checkGate(56, 0, 4, (byte)5, (byte)0);
         this.queueSceneIf(58, 32);
         // Frames 60 to 170 swap GameMap.sprites rows 0 and 1 in and out at (624, 240), with a
         // burst at 624, 230 before each change; column 3 is set at frames 95, 126 and 170.
         if (this.frameTimer == 60) {
            addEffect(624, 230, 14, 0);
         }

         if (this.frameTimer == 61) {
            GameMap.sprites[1][0] = 624;
            GameMap.sprites[1][1] = 240;
         }

         this.queueSceneIf(65, 33);
         this.checkGateSimple(65, 70, 0, 0, (byte)4, (byte)1);
         this.checkGate(70, 0, 0, (byte)5, (byte)1);
         this.checkGateSimple(80, 85, 0, 0, (byte)4, (byte)0);
         this.checkGate(85, 0, 0, (byte)5, (byte)1);
         if (this.frameTimer == 95) {
            GameMap.sprites[1][3] = 0;
         }

         this.queueSceneIf(120, 34);
         if (this.frameTimer == 125) {
            addEffect(624, 230, 14, 0);
         }

         if (this.frameTimer == 126) {
            GameMap.sprites[1][0] = -100;
            GameMap.sprites[1][1] = -100;
            GameMap.sprites[1][3] = 1;
         }

         this.queueSceneIf(137, 35);
         if (this.frameTimer == 140) {
            addEffect(624, 230, 14, 0);
         }

         if (this.frameTimer == 144) {
            GameMap.sprites[0][0] = 624;
            GameMap.sprites[0][1] = 240;
         }

         this.queueSceneIf(150, 36);
         this.checkGateSimple(151, 161, 0, 0, (byte)4, (byte)1);
         this.checkGateSimple(151, 161, 0, 1, (byte)4, (byte)3);
         this.checkGateSimple(151, 161, 0, 2, (byte)4, (byte)2);
         this.checkGateSimple(151, 161, 0, 3, (byte)4, (byte)0);
         this.checkGateSimple(151, 161, 0, 4, (byte)4, (byte)0);
         if (this.frameTimer == 159) {
            for(int i = 0; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].hidden = true;
            }
         }

         if (this.frameTimer == 161) {
            for(int i = 0; i < playerOrder.length; ++i) {
               this.checkGate(161, 0, i, (byte)5, (byte)1);
            }
         }

         if (this.frameTimer == 170) {
            GameMap.sprites[0][3] = 0;
         }
         break;
      case 10:
         // Script 10 snaps the player to x 544, walks it in direction 2 on frames 2 to 8 and
         // queues chapter 31 at frame 10.
         this.frameLimit = 11;
         if (this.frameTimer == 1) {
            this.players[activePlayer].x = 544;
         }

         this.checkGateSimple(1, 9, 0, activePlayer, (byte)4, (byte)2);
         this.checkGate(9, 0, activePlayer, (byte)5, (byte)2);
         this.queueSceneIf(10, 31);
         break;
      case 11:
         // Scripts 11, 12, 21 and 22 only queue one chapter at frame 1 and end at frame 2.
         this.frameLimit = 2;
         this.queueSceneIf(1, 45);
         break;
      case 12:
         this.frameLimit = 2;
         this.queueSceneIf(1, 44);
         break;
      case 13:
         this.frameLimit = 25;
         this.checkGateSimple(1, 8, 0, 0, (byte)4, (byte)3);
         this.checkGate(8, 0, 0, (byte)5, (byte)3);
         this.queueSceneIf(10, 30);
         this.checkGateSimple(11, 18, 0, 1, (byte)4, (byte)0);
         this.checkGate(18, 0, 1, (byte)5, (byte)2);
         this.checkGateSimple(18, 24, 0, 1, (byte)4, (byte)2);
         if (this.frameTimer == 23) {
            this.players[1].hidden = true;
         }

         this.checkGate(24, 0, 1, (byte)5, (byte)2);
         break;
      case 14:
         this.frameLimit = 16;
         this.queueSceneIf(1, 37);
         this.checkGateSimple(1, 9, 0, 2, (byte)4, (byte)1);
         this.checkGateSimple(1, 9, 0, 3, (byte)4, (byte)1);
         this.checkGate(9, 0, 2, (byte)5, (byte)1);
         this.checkGate(9, 0, 3, (byte)5, (byte)1);
         if (this.frameTimer == 9) {
            this.players[2].hidden = true;
            this.players[3].hidden = true;
         }

         if (this.frameTimer == 11) {
            this.players[1].hidden = true;
            this.players[4].hidden = true;
         }

         this.checkGateSimple(1, 5, 0, 1, (byte)4, (byte)1);
         this.checkGateSimple(1, 5, 0, 4, (byte)4, (byte)1);
         this.checkGate(5, 0, 1, (byte)5, (byte)3);
         this.checkGate(5, 0, 4, (byte)5, (byte)2);
         this.checkGateSimple(5, 11, 0, 1, (byte)4, (byte)3);
         this.checkGateSimple(5, 11, 0, 4, (byte)4, (byte)2);
         this.checkGate(11, 0, 1, (byte)5, (byte)3);
         this.checkGate(11, 0, 4, (byte)5, (byte)2);
         this.checkGate(15, 0, 0, (byte)5, (byte)1);
         break;
      case 15:
         this.frameLimit = 43;
         this.itemType = 4;
         this.queueSceneIf(1, 38);
         this.checkGateSimple(2, 41, 0, 0, (byte)36, (byte)2);
         this.checkGate(41, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(42, 39);
         break;
      case 16:
         this.frameLimit = 43;
         this.itemType = 5;
         this.queueSceneIf(1, 40);
         this.checkGateSimple(2, 41, 0, 0, (byte)36, (byte)2);
         this.checkGate(41, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(42, 41);
         break;
      case 17:
         this.frameLimit = 54;
         this.checkGateSimple(1, 8, 0, activePlayer, (byte)4, (byte)1);
         this.checkGate(8, 0, activePlayer, (byte)5, (byte)1);
         if (this.frameTimer == 8) {
            for(int i = 0; i < playerOrder.length; ++i) {
               this.players[playerOrder[i]].x = this.players[activePlayer].x;
               this.players[playerOrder[i]].y = this.players[activePlayer].y;
               this.players[playerOrder[i]].dirX = this.players[activePlayer].dirX;
               this.players[playerOrder[i]].hidden = false;
            }

            activePlayer = 0;
         }

         this.checkGateSimple(8, 18, 0, 1, (byte)4, (byte)1);
         this.checkGateSimple(8, 18, 0, 2, (byte)4, (byte)1);
         this.checkGateSimple(8, 18, 0, 3, (byte)4, (byte)1);
         this.checkGateSimple(8, 18, 0, 4, (byte)4, (byte)1);
         this.checkGate(18, 0, 1, (byte)5, (byte)1);
         this.checkGate(18, 0, 2, (byte)5, (byte)1);
         this.checkGate(18, 0, 3, (byte)5, (byte)1);
         this.checkGate(18, 0, 4, (byte)5, (byte)1);
         this.checkGateSimple(18, 30, 0, 1, (byte)4, (byte)2);
         this.checkGateSimple(18, 30, 0, 2, (byte)4, (byte)3);
         this.checkGate(30, 0, 1, (byte)5, (byte)3);
         this.checkGate(30, 0, 2, (byte)5, (byte)2);
         this.checkGateSimple(18, 28, 0, 3, (byte)4, (byte)1);
         this.checkGateSimple(18, 28, 0, 4, (byte)4, (byte)1);
         this.checkGate(28, 0, 3, (byte)5, (byte)3);
         this.checkGate(28, 0, 4, (byte)5, (byte)2);
         this.checkGateSimple(28, 36, 0, 3, (byte)4, (byte)3);
         this.checkGateSimple(28, 36, 0, 4, (byte)4, (byte)2);
         this.checkGate(36, 0, 3, (byte)5, (byte)0);
         this.checkGate(36, 0, 4, (byte)5, (byte)0);
         this.queueSceneIf(40, 42);
         if (this.frameTimer == 41) {
            shakeTimer = 10;
         }

         this.checkGate(43, 0, 0, (byte)5, (byte)3);
         this.checkGate(43, 0, 1, (byte)5, (byte)3);
         this.checkGate(43, 0, 2, (byte)5, (byte)3);
         this.checkGate(43, 0, 3, (byte)5, (byte)3);
         this.checkGate(43, 0, 4, (byte)5, (byte)3);
         this.queueSceneIf(53, 43);
         break;
      case 18:
         this.frameLimit = 55;
         this.queueSceneIf(1, 46);
         if (this.frameTimer >= 2 && this.frameTimer <= 20) {
            // Frames 2 to 20 draw a view-centred disc whose angle grows 20 per frame from 0 to
            // 360, frames 21 to 35 cover the view with a box, and frames 36 to 54 run the disc
            // back down to 0.
            SpriteRenderer.addRoundShape((byte)2, GameMap.viewX - 150 + GameMap.viewWidth / 2, GameMap.viewY - 150 + GameMap.viewHeight / 2, 300, 300, 0, (this.frameTimer - 2) * 20, true, 20, 0, 9999);
         }

         if (this.frameTimer == 22) {
            // The destination depends on the stage, and stage 8 picks one of two by whether player
            // 0 is below y 560. The view is recentred at once, while the box covers the screen.
            switch(this.stage) {
            case 3:
               this.players[0].x = 592;
               this.players[0].y = 480;
               break;
            case 6:
               this.players[0].x = 752;
               this.players[0].y = 752;
               break;
            case 8:
               if (this.players[0].y > 560) {
                  this.players[0].x = 784;
                  this.players[0].y = 816;
               } else {
                  this.players[0].x = 736;
                  this.players[0].y = 656;
               }
               break;
            default:
               break;
            }

            GameMap.setViewOrigin(this.map.clampViewX(this.players[0].x + 8), this.map.clampViewY(this.players[0].y - 8));
         }

         if (this.frameTimer >= 21 && this.frameTimer <= 35) {
            SpriteRenderer.addBoxShape((byte)1, GameMap.viewX, GameMap.viewY, 300, 300, true, 20, 0, 9999);
         }

         if (this.frameTimer >= 36 && this.frameTimer <= 54) {
            this.cutscene = false;
            SpriteRenderer.addRoundShape((byte)2, GameMap.viewX - 150 + GameMap.viewWidth / 2, GameMap.viewY - 150 + GameMap.viewHeight / 2, 300, 300, 0, (54 - this.frameTimer) * 20, true, 20, 0, 9999);
         }
         break;
      case 19:
         // Script 19 walks the whole party in direction 2 on frames 6 to 29, removes enemy 0 at
         // frame 45 with a burst, and hides player 4 at frame 57 and players 1 to 3 at frame 65.
         this.frameLimit = 66;
         this.queueSceneIf(1, 53);

         for(int i = 0; i < this.players.length; ++i) {
            this.checkGateSimple(5, 30, 0, i, (byte)4, (byte)2);
            this.checkGate(30, 0, i, (byte)5, (byte)2);
         }

         this.queueSceneIf(38, 54);
         if (this.frameTimer == 45) {
            addEffect(this.enemies[0].x, this.enemies[0].y - 15, 14, 0);
            this.enemies[0].x = -100;
            this.enemies[0].y = -100;
         }

         this.checkGate(55, 0, 0, (byte)5, (byte)3);
         this.checkGateSimple(55, 57, 0, 4, (byte)4, (byte)2);
         this.checkGate(57, 0, 4, (byte)5, (byte)2);
         if (this.frameTimer == 57) {
            this.players[4].hidden = true;
         }

         // This loop covers players 1 to 3 of the five; player 4 has its own steps above.
         for(int i = 1; i < this.players.length - 1; ++i) {
            this.checkGateSimple(55, 65, 0, i, (byte)4, (byte)2);
            this.checkGate(65, 0, i, (byte)5, (byte)2);
            if (this.frameTimer == 65) {
               this.players[i].hidden = true;
            }
         }
         break;
      case 20:
         // Script 20 gathers the party on player 0, brings enemy 0 in at (908, 320) at frame 40,
         // then repeats the disc-and-box cover from frames 70 to 122 to move everyone and the
         // view, and ends with a shake and two enemy moves.
         this.frameLimit = 160;
         this.checkGateWithEnemy(0, 15, 0, 0, (byte)4, (byte)1, 336);
         this.checkGateSimple(14, 20, 0, 0, (byte)4, (byte)3);
         this.checkGate(20, 0, 0, (byte)5, (byte)3);
         if (this.frameTimer == 21) {
            for(int i = 0; i < this.players.length; ++i) {
               this.players[i].hidden = false;
               if (i != 0) {
                  this.players[i].x = this.players[0].x;
                  this.players[i].y = this.players[0].y;
               }
            }
         }

         for(int i = 1; i < this.players.length - 1; ++i) {
            this.checkGateSimple(20, 25, 0, i, (byte)4, (byte)2);
            this.checkGate(25, 0, i, (byte)5, (byte)3);
         }

         this.checkGateSimple(20, 25, 0, 4, (byte)4, (byte)1);
         this.checkGate(25, 0, 4, (byte)5, (byte)3);
         this.checkGateSimple(25, 30, 0, 2, (byte)4, (byte)1);
         this.checkGate(30, 0, 2, (byte)5, (byte)3);
         this.checkGateSimple(25, 30, 0, 3, (byte)4, (byte)0);
         this.checkGate(30, 0, 3, (byte)5, (byte)3);
         if (this.frameTimer == 40) {
            this.enemies[0].x = 908;
            this.enemies[0].y = 320;
            addEffect(this.enemies[0].x, this.enemies[0].y - 15, 14, 0);
         }

         this.checkGateSimple(50, 60, 1, 0, (byte)87, (byte)3);
         this.queueSceneIf(60, 55);
         if (this.frameTimer >= 70 && this.frameTimer <= 88) {
            SpriteRenderer.addRoundShape((byte)2, GameMap.viewX - 150 + GameMap.viewWidth / 2, GameMap.viewY - 150 + GameMap.viewHeight / 2, 300, 300, 0, (this.frameTimer - 70) * 20, true, 20, 0, 9999);
         }

         // At frame 90, behind the box drawn on frames 89 to 103, the party is placed in a fixed
         // formation around (960, 112) with players 1 to 4 facing 0, and the view is recentred.
         if (this.frameTimer == 90) {
            this.players[0].dirX = 1;
            this.players[0].x = 960;
            this.players[0].y = 112;
            this.players[1].x = 936;
            this.players[1].y = 128;
            this.players[2].x = 984;
            this.players[2].y = 128;
            this.players[3].x = 952;
            this.players[3].y = 144;
            this.players[4].x = 968;
            this.players[4].y = 144;

            for(int i = 1; i < this.players.length; ++i) {
               this.players[i].dirX = 0;
            }

            GameMap.setViewOrigin(this.map.clampViewX(this.players[0].x + 8), this.map.clampViewY(this.players[0].y - 8));
         }

         if (this.frameTimer >= 89 && this.frameTimer <= 103) {
            SpriteRenderer.addBoxShape((byte)1, GameMap.viewX, GameMap.viewY, 300, 300, true, 20, 0, 9999);
         }

         if (this.frameTimer >= 104 && this.frameTimer <= 122) {
            this.cutscene = false;
            SpriteRenderer.addRoundShape((byte)2, GameMap.viewX - 150 + GameMap.viewWidth / 2, GameMap.viewY - 150 + GameMap.viewHeight / 2, 300, 300, 0, (122 - this.frameTimer) * 20, true, 20, 0, 9999);
         }

         this.queueSceneIf(125, 56);
         if (this.frameTimer == 126) {
            shakeTimer = 6;
         }

         this.checkGate(129, 0, 0, (byte)5, (byte)0);
         this.checkGateSimple(130, 144, 1, 2, (byte)4, (byte)1);
         this.checkGateSimple(143, 180, 1, 2, (byte)87, (byte)1);
         this.queueSceneIf(155, 57);
         break;
      case 21:
         this.frameLimit = 2;
         this.queueSceneIf(1, 58);
         break;
      case 22:
         this.frameLimit = 2;
         this.queueSceneIf(1, 59);
         break;
      case 23:
         this.frameLimit = 8;
         this.queueSceneIf(1, 60);
         this.checkGateSimple(2, 7, 0, 1, (byte)4, (byte)3);
         this.checkGate(7, 0, 1, (byte)5, (byte)3);
         this.checkGateSimple(2, 7, 0, 2, (byte)4, (byte)2);
         this.checkGate(7, 0, 2, (byte)5, (byte)2);
         this.checkGateSimple(2, 7, 0, 3, (byte)4, (byte)0);
         this.checkGate(7, 0, 3, (byte)5, (byte)0);
         this.checkGateSimple(2, 7, 0, 4, (byte)4, (byte)0);
         this.checkGate(7, 0, 4, (byte)5, (byte)0);
         if (this.frameTimer == 7) {
            for(int i = 1; i < this.players.length; ++i) {
               this.players[i].hidden = true;
            }
         }
         break;
      case 24:
         this.frameLimit = 8;
         if (this.frameTimer == 1) {
            this.players[0].x = 432;
            this.players[0].y = 376;
         }

         this.checkGateSimple(1, 6, 0, 0, (byte)4, (byte)1);
         this.checkGate(6, 0, 0, (byte)5, (byte)1);
         this.queueSceneIf(7, 61);
         break;
      case 25:
         this.frameLimit = 31;
         this.checkGateSimple(0, 15, 0, 0, (byte)4, (byte)0);
         this.checkGate(15, 0, 0, (byte)5, (byte)1);
         if (this.frameTimer == 15) {
            // The chained assignments put players 1 and 3 8 px left of player 0 and players 2 and
            // 4 8 px right of it, all 16 px lower.
            this.players[1].x = this.players[3].x = this.players[0].x - 8;
            this.players[1].y = this.players[3].y = this.players[0].y + 16;
            this.players[2].x = this.players[4].x = this.players[0].x + 8;
            this.players[2].y = this.players[4].y = this.players[0].y + 16;

            for(int i = 1; i < this.players.length; ++i) {
               this.players[i].hidden = false;
            }
         }

         this.checkGateSimple(15, 21, 0, 2, (byte)4, (byte)3);
         this.checkGate(21, 0, 2, (byte)5, (byte)2);
         this.checkGateSimple(15, 21, 0, 1, (byte)4, (byte)2);
         this.checkGate(21, 0, 1, (byte)5, (byte)3);
         this.checkGateSimple(15, 21, 0, 3, (byte)4, (byte)1);
         this.checkGate(21, 0, 3, (byte)5, (byte)0);
         this.checkGateSimple(15, 21, 0, 4, (byte)4, (byte)1);
         this.checkGate(21, 0, 4, (byte)5, (byte)0);
         this.queueSceneIf(30, 62);
         break;
      case 26:
         this.frameLimit = 8;
         this.queueSceneIf(1, 63);
         this.checkGateSimple(1, 7, 0, 1, (byte)4, (byte)2);
         this.checkGate(7, 0, 1, (byte)5, (byte)2);
         if (this.frameTimer == 7) {
            this.players[1].hidden = true;
         }
         break;
      case 27:
         // Script 27 brings player 1 out of player 0 at frame 18, then from frame 35 drives
         // enemies 0 and 1 with two shakes (5 and 65 frames) before the players walk off on frames
         // 181 to 188.
         this.frameLimit = 192;
         this.checkGateSimple(0, 7, 0, 0, (byte)4, (byte)0);
         this.checkGate(7, 0, 0, (byte)5, (byte)3);
         this.checkGateSimple(7, 18, 0, 0, (byte)4, (byte)3);
         this.checkGate(18, 0, 0, (byte)5, (byte)3);
         if (this.frameTimer == 18) {
            this.players[1].x = this.players[0].x;
            this.players[1].y = this.players[0].y;
            this.players[1].hidden = false;
         }

         this.checkGateSimple(18, 25, 0, 1, (byte)4, (byte)2);
         this.checkGate(25, 0, 1, (byte)5, (byte)3);
         this.queueSceneIf(30, 64);
         if (this.frameTimer == 31) {
            shakeTimer = 5;
         }

         this.checkGate(35, 0, 0, (byte)5, (byte)0);
         this.checkGate(35, 0, 1, (byte)5, (byte)0);
         // target 1 addresses enemy 0 here; from frame 35 on, the script moves enemies 0 and 1
         // while the two players stand.
         this.checkGate(35, 1, 0, (byte)5, (byte)0);
         this.checkGateSimple(35, 49, 1, 1, (byte)4, (byte)1);
         this.checkGateSimple(48, 85, 1, 1, (byte)87, (byte)1);
         this.queueSceneIf(83, 65);
         this.checkGateSimple(84, 200, 1, 1, (byte)14, (byte)1);
         this.queueSceneIf(124, 66);
         if (this.frameTimer == 125) {
            shakeTimer = 65;
         }

         this.checkGateSimple(124, 129, 1, 0, (byte)4, (byte)1);
         this.checkGate(129, 1, 0, (byte)5, (byte)2);
         this.checkGateSimple(129, 180, 1, 0, (byte)4, (byte)2);
         this.checkGate(180, 1, 0, (byte)5, (byte)1);

         for(int i = 0; i < 2; ++i) {
            this.checkGateSimple(180, 189, 0, i, (byte)4, (byte)3);
            this.checkGate(189, 0, i, (byte)5, (byte)3);
         }

         this.queueSceneIf(190, 67);
         break;
      }

      // When frameTimer reaches frameLimit the scene unlocks and the counter resets. Scripts 0 to
      // 8, 10, 11, 18, 19, 21 and 26 return to play; 9, 17, 20, 25 and 27 end the stage; the rest
      // (12 to 16 and 22 to 24) leave GameCanvas's state as it is.
      if (this.frameTimer >= this.frameLimit) {
         this.sceneLocked = false;
         this.frameTimer = 0;
         switch(scriptId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 10:
         case 11:
         case 18:
         case 19:
         case 21:
         case 26:
            GameCanvas.setState(GameCanvas.STATE_PLAY);
            break;
         case 9:
         case 17:
         case 20:
         case 25:
         case 27:
            GameCanvas.setState(GameCanvas.STATE_STAGE_OVER);
            break;
         default:
            break;
         }
      }

   }

   public void drawDistance() {
      SpriteRenderer.addImage(-2, 140, 23, 36, (byte)0, 5000);
      // distanceLeft can be -1 after the stage-7 time-out, so negatives show as 0.
      drawSpriteRow(this.distanceLeft >= 0 ? this.distanceLeft : 0, 165, 20 + GameMap.viewY, this.digitRects, 50, 5001);
   }

   public void render(Graphics g) {
      // Effects from effectQueue are drawn and advanced on every render, whatever the stage.
      drawEffects(g);
      switch(this.stage) {
      case 0:
      case 1:
      case 3:
      case 6:
      case 8:
         this.map.paintView(g);
         this.renderPlayers();
         this.renderEnemies(g);
         this.drawPlayerSprites();
         // The action hint is shown only in normal play with no script running; its checks also
         // write heldMover and walkers[0].
         if (GameCanvas.currentState == GameCanvas.STATE_PLAY && !this.sceneLocked) {
            this.drawPickup(g, GameMap.viewX, GameMap.viewY);
         }

         if (this.overlayOn) {
            this.drawStatus();
         }
         break;
      case 2:
         this.drawClouds();
         this.drawCycle();
         this.drawGrid();
         this.drawDistance();
         this.drawBanner();
         // updateSpawns moves and respawns the falling rows, so in stage 2 that motion happens
         // during render rather than updateFrame.
         this.updateSpawns();
         break;
      case 4:
         this.drawBackdrop();
         this.renderPlayers();
         // updateProjectile, drawFade and drawHurl also advance their counters, so the stage-4
         // throw timing moves once per render call.
         this.updateProjectile();
         this.drawHighlights();
         this.renderEnemies(g);
         if (this.aiming) {
            this.drawFade();
         }

         if (this.hurlPhase) {
            this.drawHurl();
         }

         this.drawBanner();
         break;
      case 5:
         this.renderPlayers();
         this.renderEnemies(g);
         this.map.drawSprites();
         this.drawWater();
         // drawRing and drawHurlBar also advance hurlTick and hurlAnim and time out when no key is
         // pressed.
         if (this.aiming) {
            this.drawRing();
         }

         if (this.hurlPhase) {
            this.drawHurlBar();
         }

         this.drawBanner();
         break;
      case 7:
         this.map.paintView(g);
         this.renderPlayers();
         this.drawBanner();
         break;
      case 9:
         this.drawCredits();
         break;
      default:
         break;
      }

   }

   /**
    * The tight window is the row being 0..16 px above runnerY while still active. Scoring uses
    * this, and the 48 px activation band in updateGridRows is wider.
    */
   public boolean inJumpWindow() {
      if (this.activeEntry != -1 && this.runnerY - this.gridSprites[this.activeEntry][1] <= 16 && this.runnerY - this.gridSprites[this.activeEntry][1] >= 0 && this.gridSprites[this.activeEntry][3] == 1) {
         return true;
      } else {
         return false;
      }
   }

   public void updateGridRows() {
      // Each frame, rows whose start tick has come move down 4 px, so a row from y -20 reaches
      // runnerY 160 on its 45th move. Rows entering the 48 px band above runnerY turn active, and
      // activeEntry ends on the highest-numbered active row.
      for(int i = 0; i < this.gridSprites.length; ++i) {
         // The loss test looks only at the last row: it reaching runnerY while distanceLeft is 200
         // or less ends the stage as lost.
         if (this.gridSprites[this.gridSprites.length - 1][1] == this.runnerY && this.distanceLeft <= 200) {
            this.levelLost = true;
            this.bannerKind = 0;
            this.bannerShowing = true;
         }

         // If the last row passes runnerY without a banner showing, the run ends through state 15.
         if (!this.bannerShowing && this.gridSprites[this.gridSprites.length - 1][1] > this.runnerY) {
            GameCanvas.setState(GameCanvas.STATE_STAGE_OVER);
         }

         // A row at runnerY hands its column 9 to setCyclePhase, choosing how the runner moves for
         // that row.
         if (this.gridSprites[i][1] == this.runnerY) {
            this.setCyclePhase((byte)this.gridSprites[i][9]);
         }

         if (this.gridSprites[i][6] == this.sceneTick) {
            this.gridSprites[i][7] = 1;
         }

         if (this.gridSprites[i][7] == 1) {
            this.gridSprites[i][1] += 4;
         }

         // An active row that moves below runnerY without a press is marked missed.
         if (this.gridSprites[i][1] > this.runnerY && this.gridSprites[i][3] == 1) {
            this.gridSprites[i][3] = 3;
         }

         // Moving 4 px a frame, a row stays active on the 13 positions from 48 to 0 px above
         // runnerY; only the last five (16, 12, 8, 4 and 0 px above) fall inside inJumpWindow's
         // higher bonus.
         if (this.runnerY - this.gridSprites[i][1] <= 48 && this.runnerY - this.gridSprites[i][1] >= 0 && this.gridSprites[i][3] == 0) {
            this.gridSprites[i][3] = 1;
         }

         if (this.gridSprites[i][3] == 1) {
            this.activeEntry = (byte)i;
         }
      }

   }

   private void updateSpawns() {
      // stepLoad zeroes tick and nothing increments it in stage 2, so it stays 0 and every
      // modulo gate below passes.
      this.tick = this.tick >= 1000 ? 0 : this.tick;
      if (this.tick % 10 == 0 && this.fallingSprites[0][3] != 1) {
         this.fallingSprites[0][3] = 1;
         // Row 0 is staggered against row 1: when row 1 is at y 40 or less, row 0 restarts 60 to
         // 160 px above it (row 1 at 10 gives -50 to -150); otherwise it restarts between -20 and
         // -220. Its x falls in 40 to 84.
         this.fallingSprites[0][0] = (short)(40 + this.randomUpTo(44));
         this.fallingSprites[0][1] = (short)(this.fallingSprites[1][1] <= 40 ? this.fallingSprites[1][1] - 60 - this.randomUpTo(100) : -20 - this.randomUpTo(200));
      }

      if (this.tick % 18 == 0) {
         if (this.fallingSprites[1][3] != 1) {
            this.fallingSprites[1][3] = 1;
            this.fallingSprites[1][0] = (short)(40 + this.randomUpTo(44));
            this.fallingSprites[1][1] = (short)(this.fallingSprites[0][1] <= 40 ? this.fallingSprites[0][1] - 60 - this.randomUpTo(100) : -20 - this.randomUpTo(200));
         } else if (this.fallingSprites[0][3] != 1) {
            this.fallingSprites[0][3] = 1;
            this.fallingSprites[0][0] = (short)(40 + this.randomUpTo(44));
            this.fallingSprites[0][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      // The remaining pairs (2 and 3, 4 and 5, 6 and 7) are each fed by two modulo gates that try
      // one row and fall back to its partner, so a pair refills only while one of its rows is
      // idle. Their x ranges are 40 to 122, 40 to 109 and 40 to 117.
      if (this.tick % 20 == 0) {
         if (this.fallingSprites[2][3] != 1) {
            this.fallingSprites[2][3] = 1;
            this.fallingSprites[2][0] = (short)(40 + this.randomUpTo(82));
            this.fallingSprites[2][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[3][3] != 1) {
            this.fallingSprites[3][3] = 1;
            this.fallingSprites[3][0] = (short)(40 + this.randomUpTo(82));
            this.fallingSprites[3][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      if (this.tick % 30 == 0) {
         if (this.fallingSprites[3][3] != 1) {
            this.fallingSprites[3][3] = 1;
            this.fallingSprites[3][0] = (short)(40 + this.randomUpTo(82));
            this.fallingSprites[3][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[2][3] != 1) {
            this.fallingSprites[2][3] = 1;
            this.fallingSprites[2][0] = (short)(40 + this.randomUpTo(82));
            this.fallingSprites[2][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      if (this.tick % 35 == 0) {
         if (this.fallingSprites[4][3] != 1) {
            this.fallingSprites[4][3] = 1;
            this.fallingSprites[4][0] = (short)(40 + this.randomUpTo(69));
            this.fallingSprites[4][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[5][3] != 1) {
            this.fallingSprites[5][3] = 1;
            this.fallingSprites[5][0] = (short)(40 + this.randomUpTo(69));
            this.fallingSprites[5][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      if (this.tick % 25 == 0) {
         if (this.fallingSprites[5][3] != 1) {
            this.fallingSprites[5][3] = 1;
            this.fallingSprites[5][0] = (short)(40 + this.randomUpTo(69));
            this.fallingSprites[5][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[4][3] != 1) {
            this.fallingSprites[4][3] = 1;
            this.fallingSprites[4][0] = (short)(40 + this.randomUpTo(69));
            this.fallingSprites[4][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      if (this.tick % 20 == 0) {
         if (this.fallingSprites[6][3] != 1) {
            this.fallingSprites[6][3] = 1;
            this.fallingSprites[6][0] = (short)(40 + this.randomUpTo(77));
            this.fallingSprites[6][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[7][3] != 1) {
            this.fallingSprites[7][3] = 1;
            this.fallingSprites[7][0] = (short)(40 + this.randomUpTo(77));
            this.fallingSprites[7][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      if (this.tick % 60 == 0) {
         if (this.fallingSprites[6][3] != 1) {
            this.fallingSprites[6][3] = 1;
            this.fallingSprites[6][0] = (short)(40 + this.randomUpTo(77));
            this.fallingSprites[6][1] = (short)(-20 - this.randomUpTo(200));
         } else if (this.fallingSprites[7][3] != 1) {
            this.fallingSprites[7][3] = 1;
            this.fallingSprites[7][0] = (short)(40 + this.randomUpTo(77));
            this.fallingSprites[7][1] = (short)(-20 - this.randomUpTo(200));
         }
      }

      for(int i = 0; i < this.fallingSprites.length; ++i) {
         if (this.fallingSprites[i][3] == 1) {
            this.fallingSprites[i][1] += 4;
         }

         // A row that has fallen 50 px past the view's height stops moving but keeps its y until
         // it is respawned.
         if (this.fallingSprites[i][1] >= GameMap.viewHeight + 50) {
            this.fallingSprites[i][3] = 0;
         }

         // A kind outside 0 to 3 keeps whatever spriteId the previous row set.
         switch(this.fallingSprites[i][2]) {
         case 0:
            this.spriteId = 45;
            break;
         case 1:
            this.spriteId = 46;
            break;
         case 2:
            this.spriteId = 47;
            break;
         case 3:
            this.spriteId = 48;
            break;
         default:
            break;
         }

         // Every row is queued, idle ones included, at their last y.
         SpriteRenderer.addImage(this.spriteId, this.fallingSprites[i][0], this.fallingSprites[i][1], 36, (byte)0, 20);
      }

   }

   public void drawGrid() {
      // Rects 0 to 2 are the waiting tiles, 3 to 5 the active ones and 6 the larger 22 by 22
      // failed tile; kinds 1 and 2 share rects 1 and 4, with kind 2 passing transform 1 while
      // waiting or active. Scored rows (state 2) draw no tile, though kinds 1 to 3 still add their
      // decoration, and kind 4 draws nothing.
      byte[][] rects = new byte[][]{{0, 0, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {16, 0, 16, 16}, {16, 16, 16, 16}, {16, 32, 16, 16}, {32, 0, 22, 22}};

      for(int i = 0; i < this.gridSprites.length; ++i) {
         // Only rows between y 0 and 270 are drawn.
         if (this.gridSprites[i][1] >= 0 && this.gridSprites[i][1] <= 270) {
            switch(this.gridSprites[i][2]) {
            case 0:
               switch(this.gridSprites[i][3]) {
               case 0:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[0], 36, (byte)0, 99);
                  break;
               case 1:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[3], 36, (byte)0, 99);
                  // While active, the row also shows its key digit, switching each frame between
                  // digitRects and the larger bigDigitRects (image 50 or 51) through column 4.
                  // Kind 0 shows digit 2, kind 1 digit 4, kind 2 digit 6 and kind 3 digit 5.
                  SpriteRenderer.addImageBytes(this.gridSprites[i][4] == 0 ? 50 : 51, this.gridSprites[i][0] + (this.gridSprites[i][4] == 0 ? -3 : -4), this.gridSprites[i][1] + (this.gridSprites[i][4] == 0 ? 6 : 7), this.gridSprites[i][4] == 0 ? this.digitRects[2] : this.bigDigitRects[2], 36, (byte)0, 100);
                  this.gridSprites[i][4] = (short)((this.gridSprites[i][4] + 1) % 2);
                  break;
               case 3:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 11, this.gridSprites[i][1] + 11, rects[6], 36, (byte)0, 99);
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch(this.gridSprites[i][3]) {
               case 0:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[1], 36, (byte)0, 99);
                  break;
               case 1:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[4], 36, (byte)0, 99);
                  SpriteRenderer.addImageBytes(this.gridSprites[i][4] == 0 ? 50 : 51, this.gridSprites[i][0] + (this.gridSprites[i][4] == 0 ? -3 : -4), this.gridSprites[i][1] + (this.gridSprites[i][4] == 0 ? 6 : 7), this.gridSprites[i][4] == 0 ? this.digitRects[4] : this.bigDigitRects[4], 36, (byte)0, 100);
                  this.gridSprites[i][4] = (short)((this.gridSprites[i][4] + 1) % 2);
                  break;
               case 3:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 11, this.gridSprites[i][1] + 11, rects[6], 36, (byte)0, 99);
                  break;
               default:
                  break;
               }

               // Column 8 picks an extra decoration: kinds 1 and 2 add image 57 when it is 0; kind
               // 3 adds image 58 for 0 and 1, and image 56 as well for 1.
               switch(this.gridSprites[i][8]) {
               case 0:
                  SpriteRenderer.addImage(57, this.gridSprites[i][0] - 18, this.gridSprites[i][1] - 20, 36, (byte)0, 30);
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(this.gridSprites[i][3]) {
               case 0:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[1], 36, (byte)1, 99);
                  break;
               case 1:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[4], 36, (byte)1, 99);
                  SpriteRenderer.addImageBytes(this.gridSprites[i][4] == 0 ? 50 : 51, this.gridSprites[i][0] + (this.gridSprites[i][4] == 0 ? -3 : -4), this.gridSprites[i][1] + (this.gridSprites[i][4] == 0 ? 6 : 7), this.gridSprites[i][4] == 0 ? this.digitRects[6] : this.bigDigitRects[6], 36, (byte)0, 100);
                  this.gridSprites[i][4] = (short)((this.gridSprites[i][4] + 1) % 2);
                  break;
               case 3:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 11, this.gridSprites[i][1] + 11, rects[6], 36, (byte)0, 99);
                  break;
               default:
                  break;
               }

               switch(this.gridSprites[i][8]) {
               case 0:
                  SpriteRenderer.addImage(57, this.gridSprites[i][0] - 18, this.gridSprites[i][1] - 20, 36, (byte)0, 30);
                  break;
               default:
                  break;
               }
               break;
            case 3:
               switch(this.gridSprites[i][3]) {
               case 0:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[2], 36, (byte)0, 99);
                  break;
               case 1:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 8, this.gridSprites[i][1] + 8, rects[5], 36, (byte)0, 99);
                  SpriteRenderer.addImageBytes(this.gridSprites[i][4] == 0 ? 50 : 51, this.gridSprites[i][0] + (this.gridSprites[i][4] == 0 ? -3 : -4), this.gridSprites[i][1] + (this.gridSprites[i][4] == 0 ? 6 : 7), this.gridSprites[i][4] == 0 ? this.digitRects[5] : this.bigDigitRects[5], 36, (byte)0, 100);
                  break;
               case 3:
                  SpriteRenderer.addImageBytes(53, this.gridSprites[i][0] - 11, this.gridSprites[i][1] + 11, rects[6], 36, (byte)0, 99);
                  break;
               default:
                  break;
               }

               switch(this.gridSprites[i][8]) {
               case 0:
                  SpriteRenderer.addImage(58, this.gridSprites[i][0] - 48, this.gridSprites[i][1] - 6, 36, (byte)0, 30);
                  break;
               case 1:
                  SpriteRenderer.addImage(58, this.gridSprites[i][0] - 48, this.gridSprites[i][1] - 6, 36, (byte)0, 30);
                  SpriteRenderer.addImage(56, this.gridSprites[i][0] + 37, this.gridSprites[i][1], 36, (byte)0, 30);
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The restart at index 0 matters because drawCycle indexes the new phase's tables with
    * cycleIndex, and the phases have 4, 8 or 9 frames.
    */
   public void setCyclePhase(byte phase) {
      this.cycleIndex = 0;
      this.cyclePhase = phase;
   }

   /**
    * Phase 1 moves runnerX left and phase 2 moves it right, by 4 px per frame for 8 frames, so 32
    * px each. Phase 3 is a 9-frame hop whose y offset peaks at -27. Any phase falls back to phase
    * 0 when its frames run out.
    */
   public void drawCycle() {
      switch(this.cyclePhase) {
      case 0:
         this.cycleFrames = new byte[]{1, 2, 1, 0};
         this.cycleOffsets = new byte[][]{{1, 1, 1, -5}, {3, 1, 3, 1}};
         break;
      case 1:
         this.cycleFrames = new byte[]{1, 2, 1, 0, 1, 2, 1, 0};
         this.cycleSprite = this.cycleFrames[this.cycleIndex];
         this.cycleOffsets = new byte[][]{{1, 1, 1, -5, 1, 1, 1, -5}, {3, 1, 3, 1, 3, 1, 3, 1}};
         this.runnerX = (short)(this.runnerX - 4);
         break;
      case 2:
         this.cycleFrames = new byte[]{1, 2, 1, 0, 1, 2, 1, 0};
         this.cycleOffsets = new byte[][]{{1, 1, 1, -5, 1, 1, 1, -5}, {3, 1, 3, 1, 3, 1, 3, 1}};
         this.runnerX = (short)(this.runnerX + 4);
         break;
      case 3:
         this.cycleFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
         this.cycleOffsets = new byte[][]{{1, 1, 1, 1, 1, 1, 1, 1, 1}, {-7, -14, -21, -27, -27, -27, -21, -14, -7}};
         break;
      default:
         break;
      }

      // Image 55 is drawn at the runner's own position, and image 54 with the phase's x and y
      // offsets for this frame.
      this.cycleSprite = this.cycleFrames[this.cycleIndex];
      SpriteRenderer.addImage(55, this.runnerX - 10, this.runnerY + 6, 36, (byte)0, 49);
      SpriteRenderer.addImageBytes(54, this.runnerX - 10 + this.cycleOffsets[0][this.cycleIndex], this.runnerY + 6 + this.cycleOffsets[1][this.cycleIndex], this.cycleSprites[this.cycleSprite], 36, (byte)0, 50);
      ++this.cycleIndex;
      if (this.cycleIndex >= this.cycleFrames.length) {
         this.setCyclePhase((byte)0);
      }

   }

   public void drawPlayerSprites() {
      Player2.drawEffects();
   }

   public void updateFrame() {
      // The script runs first and the stage logic below still runs in the same frame. While
      // scripted, floating is dropped and player 0 is reset to 16 by 16.
      if (this.sceneLocked) {
         this.runScript(this.nextScript);
         this.floating = false;
         this.players[0].height = 16;
         this.players[0].width = 16;
      }

      switch(this.stage) {
      case 0:
      case 1:
      case 3:
      case 6:
      case 8:
         // updateAll handles the sprite slots and pressure plates before checkTriggers looks at
         // the trigger boxes.
         this.updateAll();
         this.checkTriggers();
         // The selected slot becomes slotInUse, and checkGrab only acts in slot 0.
         this.slotInUse = GameCanvas.selectedSlot;
         if (!hudHidden) {
            this.map.updateAnimations();
         }

         if (!this.cutscene) {
            if (!hudHidden) {
               this.tickEnemies();
            }

            this.tickPlayers();
         }

         if (!this.cutscene) {
            this.map.scrollToward(this.players[activePlayer].x + GameMap.tileWidth / 2, this.players[activePlayer].y + GameMap.tileWidth / 2);
         }

         // clampCamera runs after the follow scroll, so the shake offset and the vertical clamp
         // apply to this frame's view.
         this.clampCamera();
         this.motionVector[0] = (byte)((this.velocity[0] >= 0 ? 1 : -1) * this.speedTable[this.velocity[0] >= 0 ? this.velocity[0] : -this.velocity[0]]);
         this.motionVector[1] = (byte)((this.velocity[1] >= 0 ? 1 : -1) * this.speedTable[this.velocity[1] >= 0 ? this.velocity[1] : -this.velocity[1]]);
         // Velocity decays by one per frame towards 0. The last axis that is still moving sets
         // Player2.canMoveX or canMoveY.
         if (this.velocity[0] > 0) {
            --this.velocity[0];
            Player2.canMoveX = true;
            Player2.canMoveY = false;
         }

         if (this.velocity[0] < 0) {
            ++this.velocity[0];
            Player2.canMoveX = true;
            Player2.canMoveY = false;
         }

         if (this.velocity[1] > 0) {
            --this.velocity[1];
            Player2.canMoveX = false;
            Player2.canMoveY = true;
         }

         if (this.velocity[1] < 0) {
            ++this.velocity[1];
            Player2.canMoveX = false;
            Player2.canMoveY = true;
         }
         break;
      case 2:
         // Stage 2 pins the view at the origin and steps sceneTick before updateGridRows, so a row
         // with start tick 20 begins moving on the frame sceneTick becomes 20.
         GameMap.viewX = 0;
         GameMap.viewY = 0;
         ++this.sceneTick;
         this.updateGridRows();
         break;
      case 4:
         GameMap.viewX = 0;
         GameMap.viewY = 0;
         this.tickPlayers();
         this.tickEnemies();
         // checkGoal ends the stage once the end card has been raised and its banner is gone.
         this.checkGoal();
         break;
      case 5:
         GameMap.viewX = 0;
         // Stage 5 sets the map offset and a size of 11 by 65 tiles on every frame; players and
         // enemies freeze while the angle ring or the power bar is up or a script runs.
         this.map.offsetY = 140;
         GameMap.mapSize[0] = 11;
         GameMap.mapSize[1] = 65;
         if (!this.cutscene) {
            this.map.scrollToward(this.players[0].x + GameMap.tileWidth / 2, this.players[0].y + GameMap.tileWidth / 2);
         }

         if (!this.aiming && !this.hurlPhase && !this.sceneLocked) {
            this.tickPlayers();
            this.tickEnemies();
         }

         this.checkHazards();
         break;
      case 7:
         if (!this.cutscene) {
            this.map.scrollToward(this.players[activePlayer].x + GameMap.tileWidth / 2, this.players[activePlayer].y + GameMap.tileWidth / 2);
         }

         if (!this.sceneLocked) {
            this.updateHud();
            // tick wraps from 48 to 0, a 49-frame cycle that updateMeter uses for its
            // every-fourth-tick step.
            this.tick = (short)(this.tick >= 48 ? 0 : this.tick + 1);
            // slideForce[1] is raised to at least 2 before updateMeter runs.
            this.slideForce[1] = (byte)Math.max(2, this.slideForce[1]);
            this.updateMeter();
            this.tickPlayers();
         }
         break;
      default:
         break;
      }
   }

   private void drawMeter() {
      if (this.stage == 7) {
         if (this.slideForce[0] >= 0) {
            SpriteRenderer.addBoxShape((byte)1, GameMap.viewX + GameMap.viewWidth / 2, GameMap.viewY + GameMap.viewHeight / 2, this.slideForce[0] * 8, 2, true, 36, 65280, 9999);
         } else {
            SpriteRenderer.addBoxShape((byte)1, GameMap.viewX + GameMap.viewWidth / 2 + this.slideForce[0] * 8, GameMap.viewY + GameMap.viewHeight / 2, -this.slideForce[0] * 8, 2, true, 36, 65280, 9999);
         }

         SpriteRenderer.addBoxShape((byte)1, GameMap.viewX + GameMap.viewWidth / 2 - 1, GameMap.viewY + GameMap.viewHeight / 2, 2, this.slideForce[1] * 6, true, 20, 16711680, 9999);
      }

   }

   /**
    * slideForce[0] is the sideways meter, clamped to -6..6 and decaying to 0 without keys.
    * slideForce[1] is the vertical meter, 2..8, rising once every 4 ticks while the third key is
    * held. slideForce[2] is set to ±5 by the zone overlaps below; a later zone overrides an earlier
    * one.
    */
   private void updateMeter() {
      if (this.stage == 7) {
         GameMap.scrollStep = 8;
         this.slideForce[2] = 0;
         // The zone test uses a 28 by 40 box starting 6 px left of and 12 px below the player's x
         // and y; zones tested later overwrite earlier ones.
         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 48, 416, 128, 48)) {
            this.slideForce[2] = -5;
         }

         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 48, 528, 128, 48)) {
            this.slideForce[2] = -5;
         }

         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 0, 704, 144, 48)) {
            this.slideForce[2] = 5;
         }

         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 112, 864, 64, 64)) {
            this.slideForce[2] = -5;
         }

         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 0, 1008, 144, 48)) {
            this.slideForce[2] = 5;
         }

         if (SpriteRenderer.overlaps(this.players[0].x - 6, this.players[0].y + 12, 28, 40, 0, 1312, 176, 48)) {
            this.slideForce[2] = 5;
         }

         // While keyFlags[0] is 1 the sideways meter drops one per frame to -6, and keyFlags[1]
         // raises it to 6; with both set the two steps cancel. From 0, six frames of keyFlags[0]
         // reach -6.
         if (this.keyFlags[0] == 1 && this.slideForce[0] > -6) {
            --this.slideForce[0];
         }

         if (this.keyFlags[1] == 1 && this.slideForce[0] < 6) {
            ++this.slideForce[0];
         }

         if (this.keyFlags[0] == 0 && this.keyFlags[1] == 0) {
            if (this.slideForce[0] > 0) {
               --this.slideForce[0];
            }

            if (this.slideForce[0] < 0) {
               ++this.slideForce[0];
            }
         }

         // Going from 2 to 8 takes six steps, one on each tick divisible by 4, so about 24 frames;
         // without keyFlags[2] it falls one per frame back to 2.
         if (this.keyFlags[2] == 1) {
            if (this.slideForce[1] < 8 && this.tick % 4 == 0) {
               ++this.slideForce[1];
            }
         } else if (this.slideForce[1] > 2) {
            --this.slideForce[1];
         }

      }
   }

   /**
    * Each banner slides up for 12 frames. Kinds 2 and 5 then chain into kind 0. Kind 3 chains into
    * kind 1 in stage 4 only. Kinds 0 and 1 raise endCard, and kind 0 also marks the level
    * lost.
    */
   private void drawBanner() {
      if (this.bannerShowing) {
         byte[][] rects = new byte[][]{{0, 0, 99, 21}, {0, 21, 99, 21}, {0, 42, 99, 13}, {0, 55, 99, 13}, {0, 68, 99, 13}, {0, 81, 99, 13}, {0, 94, 99, 13}};
         // The banner is centred horizontally by half its rect width, and its y drops one pixel
         // per frame from the view's middle. Kinds 0 and 1 use rects 21 px tall, the others 13.
         SpriteRenderer.addImageBytes(38, GameMap.viewX + GameMap.viewWidth / 2 - rects[this.bannerKind][2] / 2, GameMap.viewY + GameMap.viewHeight / 2 - this.bannerFrame, rects[this.bannerKind], 36, (byte)0, 9999);
         ++this.bannerFrame;
         if (this.bannerFrame >= 12) {
            this.bannerFrame = 0;
            if (this.bannerKind != 2 && this.bannerKind != 5) {
               if (this.bannerKind == 3) {
                  if (this.stage == 4) {
                     this.bannerKind = 1;
                  } else {
                     this.bannerShowing = false;
                  }
               } else if (this.bannerKind != 1 && this.bannerKind != 0) {
                  this.bannerShowing = false;
               } else {
                  this.bannerShowing = false;
                  if (this.bannerKind == 0) {
                     this.levelLost = true;
                  }

                  this.endCard = true;
               }
            } else {
               this.bannerKind = 0;
            }
         }

      }
   }

   /**
    * Fills the first 17 GameMap.sprites rows with type 85 at random spots: x 22 to 138 and y near
    * 30 + 55 * i, offset by up to 5 px either way (row 2 lands between 135 and 145). Column 3 gets
    * 0, 1 or 2 and columns 4 to 12 are zeroed, so each row needs at least 13 entries.
    */
   public void seedSlots() {
      for(int i = 0; i < 17; ++i) {
         GameMap.sprites[i][0] = (short)(22 + this.randomUpTo(116));
         GameMap.sprites[i][1] = (short)(30 + 55 * i + signTable[this.randomUpTo(3)] * this.randomUpTo(5));
         GameMap.sprites[i][2] = 85;
         GameMap.sprites[i][3] = (short)this.randomUpTo(2);

         for(int a = 4; a < 13; ++a) {
            GameMap.sprites[i][a] = 0;
         }
      }

   }

   /**
    * Touching any sprite's 20 by 35 box, an x of 8 or less or of viewWidth - 24 or more, or a y at
    * or below 40 px above enemy 0 puts player 0 in state 47; the stage ends lost once that state
    * reaches step 9 without a banner.
    */
   private void checkHazards() {
      for(int i = 0; i < GameMap.sprites.length; ++i) {
         if (SpriteRenderer.overlaps(this.players[0].x, this.players[0].y, 16, 16, GameMap.sprites[i][0], GameMap.sprites[i][1], 20, 35) && this.players[0].state != 47) {
            this.players[0].setState((byte)47);
         }
      }

      if ((this.players[0].x <= 8 || this.players[0].x >= GameMap.viewWidth - 24) && this.players[0].state != 47) {
         this.players[0].setState((byte)47);
      }

      if (this.enemies[0].y - 40 <= this.players[0].y && this.players[0].state != 47) {
         this.players[0].setState((byte)47);
      }

      // Reaching y 0 or less without a banner is the finish: player 0 takes state 46, enemies[2]
      // is placed at (19, viewHeight + 86) in mode 44 once, and the stage ends when that enemy has
      // reached y 0.
      if (this.players[0].y <= 0 && !this.bannerShowing) {
         if (this.players[0].state != 46) {
            this.players[0].setState((byte)46);
         }

         if (this.enemies[2].kind != 44) {
            this.enemies[2].x = 19;
            this.enemies[2].y = GameMap.viewHeight + 86;
            this.enemies[2].setMode((byte)44);
         }

         if (this.enemies[2].y <= 0) {
            GameCanvas.currentState = GameCanvas.STATE_STAGE_OVER;
         }
      } else if (this.players[0].state == 47 && this.players[0].step == 9 && !this.bannerShowing) {
         GameCanvas.currentState = GameCanvas.STATE_STAGE_OVER;
         this.levelLost = true;
      }

   }

   private void checkGoal() {
      // The landing counts only when enemy 0 is in mode 4 at animation step 11 and overlaps the
      // player.
      if (this.enemies[0].kind == 4 && this.enemies[0].step == 11 && SpriteRenderer.overlaps(this.enemies[0].x, this.enemies[0].y, 54, 15, this.players[0].x, this.players[0].y, 16, 8)) {
         this.bannerKind = 5;
         this.bannerShowing = true;
         addEffect(this.players[0].x + 2, this.players[0].y - 20, 1, 0);
      }

      // endCard is raised by drawBanner when a kind 0 or 1 banner finishes, so the stage ends only
      // after that banner is gone.
      if (this.endCard && !this.bannerShowing) {
         GameCanvas.setState(GameCanvas.STATE_STAGE_OVER);
      }

   }

   /**
    * This animates the thrown object. projectile[0..1] holds the position, [2] the phase (0 flying,
    * 1 bouncing after a miss, 2 idle draw, 3 waiting), [3] the step counter, [4] the flight's
    * step count and [5..6] the velocity. Phase 3 is what handleKey requires before a new throw
    * can start.
    */
   private void updateProjectile() {
      byte[][] frames = new byte[][]{{0, 8, 8, 8}, {8, 6, 12, 12}, {21, 2, 20, 17}, {43, 0, 22, 25}, {0, 0, 0, 0}};
      byte steps = (byte)this.flightSteps(this.projectile[0], this.hurlTargetX);
      switch(this.projectile[2]) {
      case 0:
         // The step count and the velocity are computed once, on step 0. The flight therefore keeps
         // the target it had at launch, even if hurlTargetX/Y change later.
         if (this.projectile[3] == 0) {
            this.projectile[4] = steps;
            this.projectile[5] = (short)this.clampedStep(this.projectile[0], this.hurlTargetX, steps);
            this.projectile[6] = (short)(this.arcStep(this.projectile[1], this.hurlTargetY, steps) * -1);
         }

         // Moves begin on step 1 and the vertical speed grows by one each step, which makes the
         // arc. With 11 steps the object moves on counter values 1 to 12, and at 13 it is snapped
         // onto the target so rounding in the per-step values does not show.
         if (this.projectile[3] > 0) {
            this.projectile[0] += this.projectile[5];
            this.projectile[1] += this.projectile[6];
            ++this.projectile[6];
         }

         ++this.projectile[3];
         if (this.projectile[3] >= this.projectile[4] + 2) {
            this.projectile[0] = this.hurlTargetX;
            this.projectile[1] = this.hurlTargetY;
            // A hit needs enemy 0 in mode 87 and the landing point inside a 20 by 25 box offset
            // from the enemy; it switches the enemy to mode 14, shows banner 3 and returns
            // straight to phase 3. A miss bounces (phase 1) with banner 4, or banner 2 when no
            // throws are left.
            if (this.enemies[0].kind == 87 && SpriteRenderer.overlaps(this.projectile[0], this.projectile[1], 1, 1, this.enemies[0].x + 17, this.enemies[0].y - 25, 20, 25)) {
               this.enemies[0].setMode((byte)14);
               this.bannerKind = 3;
               this.bannerShowing = true;
               this.hurlArmed = false;
               this.hurlLanded = false;
               this.hurlTick = 0;
               this.hurlAnim = 0;
               this.projectile[3] = 0;
               this.projectile[2] = 3;
            } else {
               this.projectile[3] = 0;
               this.projectile[2] = 1;
               if (this.livesLeft > 0) {
                  this.bannerKind = 4;
               } else {
                  this.bannerKind = 2;
               }

               this.bannerShowing = true;
            }
         }

         SpriteRenderer.addImageBytes(35, this.projectile[0] - 6, this.projectile[1] + 6, frames[1], 36, (byte)0, 500);
         break;
      case 1:
         // The bounce plays eight frames; after the first three it alternates frames 3 and 4, and
         // frames[4] has zero size.
         byte[] seq = new byte[]{1, 2, 3, 4, 3, 4, 3, 4};
         byte[][] offs = new byte[][]{{-6, -10, -10, 0, -10, 0, -10, 0}, {6, 7, 14, 0, 14, 0, 14, 0, 14, 0}};
         ++this.projectile[3];
         // The reset to 0 happens before the draw below, so projectile[3] never indexes past seq.
         if (this.projectile[3] >= seq.length) {
            this.projectile[3] = 0;
            this.projectile[2] = 3;
            this.hurlArmed = false;
            this.hurlLanded = false;
            this.hurlTick = 0;
            this.hurlAnim = 0;
         }

         SpriteRenderer.addImageBytes(35, this.projectile[0] + offs[0][this.projectile[3]], this.projectile[1] + offs[1][this.projectile[3]], frames[seq[this.projectile[3]]], 36, (byte)0, 500);
         break;
      case 2:
         SpriteRenderer.addImageBytes(35, this.projectile[0] - 6, this.projectile[1] + 6, frames[1], 36, (byte)0, 500);
         break;
      default:
         break;
      }

   }

   /**
    * This is the initial vertical speed for an arc whose speed grows by 1 each step, chosen so
    * that it covers target - start in steps moves. For example, steps 11 and a target 40 px above
    * give (121 + 80) / 22 = 9, which updateProjectile negates to -9.
    */
   public int arcStep(int start, int target, int steps) {
      return (steps * steps - (target - start) * 2) / (2 * steps);
   }

   /**
    * Throws shorter than 120 px take 11 steps; longer ones take distance / 12 + 1, which keeps
    * clampedStep at or below slopeLimit. A 60 px throw takes 11 steps of 5 px and a 150 px throw
    * 13 steps of 11 px.
    */
   public int flightSteps(int from, int to) {
      int steps;
      if (Math.abs((to - from) / 10) < this.slopeLimit) {
         steps = 11;
      } else {
         steps = Math.abs(to - from) / this.slopeLimit + 1;
      }

      return steps;
   }

   // Newton iteration; the result is the square root of value scaled by 1000.
   public static final long integerSqrt(long value) {
      if (value > 0L) {
         // Scaling by 1,000,000 makes the root come out multiplied by 1000, so integerSqrt(5184)
         // returns 72000. The loop stops when a step no longer lowers the guess and returns the
         // last lowered one.
         long scaled = value * 1000000L;
         long guess = 1000000L;
         long previous;
         do {
            previous = guess;
            guess = scaled / guess + guess >> 1;
         } while (guess < previous);

         return previous;
      } else {
         return 0L;
      }
   }

   /**
    * This is the per-step horizontal move, clamped to ±slopeLimit. Together with the step count
    * from flightSteps, it makes long throws take more frames instead of moving faster. divisor must be
    * non-zero; flightSteps never returns less than 1.
    */
   public int clampedStep(int from, int to, int divisor) {
      int step = (to - from) / divisor;
      if (step > this.slopeLimit) {
         step = this.slopeLimit;
      }

      if (step < -this.slopeLimit) {
         step = -this.slopeLimit;
      }

      return step;
   }

   private void drawHurl() {
      // The circle's diameter is 64 plus 8 px per hurlAnim tick, peaking at 256 on tick 24 and
      // shrinking back, centred on the player's x + 8, y - 16, the circle handleKey measures
      // against. At tick 48 the third press is made automatically.
      SpriteRenderer.addRoundShape((byte)2, this.players[0].x + 8 - (64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8)) / 2, this.players[0].y - 16 - (64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8)) / 2, 64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8), 64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8), 0, 180, false, 20, 65280, 9999);
      ++this.hurlAnim;
      if (this.hurlAnim >= 48) {
         this.handleKey(53);
      }

   }

   private void drawHurlBar() {
      SpriteRenderer.addBoxShape((byte)1, this.players[0].x - 18, this.players[0].y + 11, 50, 5, false, 36, 0, 5001);
      SpriteRenderer.addBoxShape((byte)1, this.players[0].x - 18, this.players[0].y + 11, 50, 5, true, 36, 16777215, 5000);
      // The fill grows 2 px per tick to 48 px at tick 24 inside the 50 px frame, then shrinks; at
      // tick 48 the power is drawn at random from 0 to 72, the same range a press can give.
      SpriteRenderer.addBoxShape((byte)1, this.players[0].x - 17, this.players[0].y + 11, this.hurlAnim >= 24 ? (48 - this.hurlAnim) * 2 : this.hurlAnim * 2, 4, true, 36, 16711680, 5001);
      ++this.hurlAnim;
      if (this.hurlAnim >= 48) {
         this.hurlPhase = false;
         this.aim[1] = this.randomUpTo(72);
      }

   }

   private void drawHighlights() {
      if (this.hurlArmed) {
         // Once armed, the line stays at the position of the last hurlTick, which drawFade no
         // longer advances.
         SpriteRenderer.addBoxShape((byte)1, GameMap.viewX + 8 + (this.hurlTick <= 20 ? this.hurlTick * 8 : (40 - this.hurlTick) * 8), GameMap.viewY + GameMap.viewHeight, 1, GameMap.viewHeight, true, 36, 16711680, 9999);
      }

      if (this.hurlLanded) {
         // After landing, the circle stays at the size it had at the third press, since hurlAnim
         // no longer advances.
         SpriteRenderer.addRoundShape((byte)2, this.players[0].x + 8 - (64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8)) / 2, this.players[0].y - 16 - (64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8)) / 2, 64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8), 64 + (this.hurlAnim <= 24 ? this.hurlAnim * 8 : (48 - this.hurlAnim) * 8), 0, 180, false, 20, 16711680, 9999);
      }

   }

   private void drawFade() {
      // The target line sweeps right 8 px per tick from viewX + 8 to viewX + 168 at tick 20, then
      // back; at tick 40 time runs out with the line back at the start, and the throw moves to the
      // circle phase with that target.
      SpriteRenderer.addBoxShape((byte)1, GameMap.viewX + 8 + (this.hurlTick <= 20 ? this.hurlTick * 8 : (40 - this.hurlTick) * 8), GameMap.viewY + GameMap.viewHeight, 1, GameMap.viewHeight, true, 36, 65280, 9999);
      ++this.hurlTick;
      if (this.hurlTick >= 40) {
         this.aiming = false;
         this.hurlTargetX = (short)(GameMap.viewX + 8);
         this.hurlPhase = true;
         this.hurlArmed = true;
      }

   }

   private void drawRing() {
      int[] colors = new int[]{65280, 65314, 65348, 65382, 65416, 65450, 65484, 65518, 65535, 1175278, 2285021, 4508876, 6728362, 8947848, 11167334, 13386820, 15606306, 16711680};
      // Three concentric arcs of 45, 43 and 41 px share one angle and one colour, both taken from
      // a triangle on hurlTick that peaks at 17, giving at most 170 and the last of the 18
      // colours.
      SpriteRenderer.addRoundShape((byte)2, this.players[0].x - 15, this.players[0].y - 43, 45, 45, 0, this.hurlTick <= 17 ? this.hurlTick * 10 : (35 - this.hurlTick) * 10, false, 20, colors[this.hurlTick <= 17 ? this.hurlTick : 35 - this.hurlTick], 5000);
      SpriteRenderer.addRoundShape((byte)2, this.players[0].x - 14, this.players[0].y - 42, 43, 43, 0, this.hurlTick <= 17 ? this.hurlTick * 10 : (35 - this.hurlTick) * 10, false, 20, colors[this.hurlTick <= 17 ? this.hurlTick : 35 - this.hurlTick], 5000);
      SpriteRenderer.addRoundShape((byte)2, this.players[0].x - 13, this.players[0].y - 41, 41, 41, 0, this.hurlTick <= 17 ? this.hurlTick * 10 : (35 - this.hurlTick) * 10, false, 20, colors[this.hurlTick <= 17 ? this.hurlTick : 35 - this.hurlTick], 5000);
      ++this.hurlTick;
      // A timeout stores a random angle of 30..150 degrees in steps of 10, in the same scale as the
      // pressed value.
      if (this.hurlTick >= 35) {
         this.aiming = false;
         this.hurlPhase = true;
         this.aim[0] = 30 + this.randomUpTo(12) * 10;
      }

   }

   private void drawBackdrop() {
      SpriteRenderer.addImage(34, GameMap.viewX, GameMap.viewY, 20, (byte)0, 10);
      SpriteRenderer.addImage(31, GameMap.viewX, GameMap.viewY + 49, 20, (byte)0, 9);
      SpriteRenderer.addImage(31, GameMap.viewX + 88, GameMap.viewY + 49, 20, (byte)1, 9);
      SpriteRenderer.addImage(33, GameMap.viewX, GameMap.viewY + 157, 20, (byte)0, 10);
      SpriteRenderer.addImage(33, GameMap.viewX + 88, GameMap.viewY + 157, 20, (byte)0, 10);
      SpriteRenderer.addImage(37, GameMap.viewX, GameMap.viewY + GameMap.viewHeight, 36, (byte)0, 10);
      SpriteRenderer.addImage(58, GameMap.viewX, GameMap.viewY + 65, 36, (byte)0, 10);
      SpriteRenderer.addImage(46, GameMap.viewX + 5, GameMap.viewY + 131, 36, (byte)0, 10);
      SpriteRenderer.addImage(46, GameMap.viewX + 125, GameMap.viewY + 67, 36, (byte)0, 10);
      SpriteRenderer.addImage(46, GameMap.viewX + 145, GameMap.viewY + 167, 36, (byte)0, 10);
      SpriteRenderer.addImage(48, GameMap.viewX + 59, GameMap.viewY + 123, 36, (byte)0, 10);
      SpriteRenderer.addImage(48, GameMap.viewX + 59, GameMap.viewY + 123, 36, (byte)0, 10);
      SpriteRenderer.addImage(48, GameMap.viewX + 145, GameMap.viewY + 153, 36, (byte)0, 10);

      // One icon per remaining throw, 12 px apart, starting at viewX + 136.
      for(int i = 0; i < this.livesLeft; ++i) {
         SpriteRenderer.addImageRegion(35, GameMap.viewX + 136 + i * 12, GameMap.viewY + GameMap.viewHeight - 4, 0, 8, 8, 8, 36, (byte)0, 500);
      }

      // sideFlag picks source x 0 or 40 of image 12.
      SpriteRenderer.addImageRegion(12, GameMap.viewX, GameMap.viewY + GameMap.viewHeight - 6, this.sideFlag == 0 ? 0 : 40, 0, 39, 41, 36, (byte)0, 10);
   }

   private void drawClouds() {
      // Image 44 is tiled two across and four down, 133 and 80 px apart.
      for(int y = 0; y < 4; ++y) {
         for(int x = 0; x < 2; ++x) {
            SpriteRenderer.addImage(44, GameMap.viewX + 133 * x, GameMap.viewY + this.cloudY1 + 80 * y, 20, (byte)0, 10);
         }
      }

      for(int i = 0; i < 3; ++i) {
         SpriteRenderer.addImage(49, GameMap.viewX + 142, GameMap.viewY + this.cloudY2 + 156 * i, 36, (byte)0, 10);
         SpriteRenderer.addImage(49, GameMap.viewX, GameMap.viewY + this.cloudY3 + 156 * i, 36, (byte)1, 10);
      }

      // Each offset resets by the spacing of its copies before advancing 4 px: cloudY1 repeats
      // every 20 frames over 80 px, and cloudY2 and cloudY3 every 39 frames over 156 px.
      if (this.cloudY1 >= 0) {
         this.cloudY1 = -80;
      }

      if (this.cloudY2 >= 126) {
         this.cloudY2 = -30;
      }

      if (this.cloudY3 >= 54) {
         this.cloudY3 = -102;
      }

      this.cloudY1 += this.cloudSpeed;
      this.cloudY2 += this.cloudSpeed;
      this.cloudY3 += this.cloudSpeed;
   }

   private void drawWater() {
      // Five copies of image 39, 220 px apart from the top.
      for(int i = 0; i < 5; ++i) {
         SpriteRenderer.addImage(39, 0, 0 + 220 * i, 20, (byte)0, 10);
      }

   }

   /**
    * The credits run on tick. The title shows from 10 to 80 and the fade bars from 50 to 60.
    * The black cover runs from 61 to 110, and the title slides out in 5-frame steps from 80 to 99.
    * At 105 the state changes and the counter resets.
    */
   private void drawCredits() {
      ++this.tick;
      GameMap.setViewOrigin(0, 0);
      SpriteRenderer.addImage(52, 0, (GameMap.viewY + GameMap.viewHeight + 138) / 2, 36, (byte)0, 50);
      if (this.tick >= 10 && this.tick < 80) {
         SpriteRenderer.addImageRegion(114, (GameMap.viewX + GameMap.viewWidth - 138) / 2, (GameMap.viewY + GameMap.viewHeight + 34) / 2, 0, 0, 138, 34, 36, (byte)0, 200);
      }

      if (this.tick >= 50 && this.tick <= 60) {
         this.drawFadeBars((byte)(this.tick - 50));
      }

      if (this.tick > 60 && this.tick <= 110) {
         SpriteRenderer.addBoxShape((byte)1, 0, 0, GameMap.viewWidth, GameMap.viewHeight, true, 20, 0, 100);
      }

      if (this.tick >= 80 && this.tick <= 99) {
         // The title's source y moves down 34 px every 5 ticks, so rows 0 to 3 cover ticks 80 to
         // 99.
         SpriteRenderer.addImageRegion(114, (GameMap.viewX + GameMap.viewWidth - 138) / 2, (GameMap.viewY + GameMap.viewHeight + 34) / 2, 0, 34 * ((this.tick - 80) / 5), 138, 34, 36, (byte)0, 200);
      }

      if (this.tick >= 105) {
         GameCanvas.currentState = GameCanvas.STATE_STAGE_OVER;
         levelEnded = true;
         this.tick = 0;
      }

   }

   /**
    * mode is tick - 50, from 0 to 10: 1 and 2 draw a horizontal line every 4 px, 3 and 4 every 3,
    * 5 and 6 every 2, 7 and 8 add vertical lines every 2 px, and 9 and 10 fill the view. Mode 0
    * draws nothing.
    */
   private void drawFadeBars(byte mode) {
      switch(mode) {
      case 1:
      case 2:
         for(int i = 0; i < GameMap.viewHeight / 4; ++i) {
            SpriteRenderer.addRect((byte)3, 0, GameMap.viewY + 1 + i * 4, GameMap.viewWidth, GameMap.viewY + 1 + i * 4, 36, 0, 100);
         }
         break;
      case 3:
      case 4:
         for(int i = 0; i < GameMap.viewHeight / 3; ++i) {
            SpriteRenderer.addRect((byte)3, 0, GameMap.viewY + 1 + i * 3, GameMap.viewWidth, GameMap.viewY + 1 + i * 3, 36, 0, 100);
         }
         break;
      case 5:
      case 6:
         for(int i = 0; i < GameMap.viewHeight / 2; ++i) {
            SpriteRenderer.addRect((byte)3, 0, GameMap.viewY + 1 + i * 2, GameMap.viewWidth, GameMap.viewY + 1 + i * 2, 36, 0, 100);
         }
         break;
      case 7:
      case 8:
         for(int i = 0; i < GameMap.viewHeight / 2; ++i) {
            SpriteRenderer.addRect((byte)3, 0, GameMap.viewY + 1 + i * 2, GameMap.viewWidth, GameMap.viewY + 1 + i * 2, 36, 0, 100);
         }

         for(int i = 0; i < GameMap.viewWidth / 2; ++i) {
            SpriteRenderer.addRect((byte)3, i * 2, GameMap.viewY, i * 2, GameMap.viewHeight, 20, 0, 100);
         }
         break;
      case 9:
      case 10:
         SpriteRenderer.addBoxShape((byte)1, 0, 0, GameMap.viewWidth, GameMap.viewHeight, true, 20, 0, 100);
         break;
      default:
         break;
      }

   }

   /**
    * distanceLeft counts down one per frame. Reaching 0 above y 1750 shows banner 0, sets the -1
    * marker and then loses the level. Reaching y 1750 with distance left ends the run as won.
    */
   private void updateHud() {
      if (this.distanceLeft > 0) {
         --this.distanceLeft;
      }

      this.drawDistance();
      // The centre digit is slideForce[1]; the left digit shows the size of a negative sideways
      // meter and the right one a positive meter, the other side showing 0. A slideForce[0] of -3
      // shows 3 on the left and 0 on the right.
      SpriteRenderer.addImageRegion(53, 20, GameMap.viewY + GameMap.viewHeight - 3, 16, 16, 16, 16, 36, (byte)0, 5000);
      SpriteRenderer.addImageRegion(53, GameMap.viewWidth - 20 - 16, GameMap.viewY + GameMap.viewHeight - 3, 16, 16, 16, 16, 36, (byte)1, 5000);
      SpriteRenderer.addImageRegion(53, GameMap.viewWidth / 2 + 8, GameMap.viewY + GameMap.viewHeight - 3, 16, 0, 16, 16, 36, (byte)2, 5000);
      drawSpriteRow(this.slideForce[1], GameMap.viewWidth / 2 - 8, GameMap.viewY + GameMap.viewHeight - 3, this.digitRects, 50, 5000);
      drawSpriteRow(this.slideForce[0] <= 0 ? -this.slideForce[0] : 0, 5, GameMap.viewY + GameMap.viewHeight - 3, this.digitRects, 50, 5000);
      drawSpriteRow(this.slideForce[0] > 0 ? this.slideForce[0] : 0, GameMap.viewWidth - 13, GameMap.viewY + GameMap.viewHeight - 3, this.digitRects, 50, 5000);
      // Reaching y 1750 with time left ends the stage without setting levelLost.
      if (this.players[0].y >= 1750 && this.distanceLeft > 0) {
         GameCanvas.currentState = GameCanvas.STATE_STAGE_OVER;
      }

      if (this.distanceLeft == 0 && this.players[0].y < 1750) {
         this.bannerShowing = true;
         this.bannerKind = 0;
         this.bannerFrame = 0;
         this.distanceLeft = -1;
      }

      if (this.distanceLeft == -1 && !this.bannerShowing) {
         GameCanvas.currentState = GameCanvas.STATE_STAGE_OVER;
         this.levelLost = true;
      }

   }

   public static void drawSprite(int spriteId, int x, int y, byte[] rect, int depth) {
      SpriteRenderer.addImageBytes(spriteId, x, y, rect, 36, (byte)0, depth);
   }

   // Draws a number right-aligned, one digit rect per decimal place.
   public static void drawSpriteRow(int value, int x, int y, byte[][] rects, int spriteId, int depth) {
      // Draws the last digit at x, then recurses with the remaining digits one digit-width further
      // left: 350 with 7 px digits puts 0 at x, 5 at x - 7 and 3 at x - 14. value must not be
      // negative, which is why drawDistance clamps it.
      drawSprite(spriteId, x, y, rects[value % 10], depth);
      if (value / 10 > 0) {
         drawSpriteRow(value / 10, x - rects[value % 10][2], y, rects, spriteId, depth);
      }

   }

   public void queueScene(int scene) {
      // Switching to STATE_DIALOG also pauses runScript's frame counter, and dialogIndex starts
      // the chapter at 0.
      GameCanvas.animFrame = 0;
      GameCanvas.currentState = GameCanvas.STATE_DIALOG;
      GameCanvas.dialogChapter = (short)scene;
      GameCanvas.dialogIndex = 0;
   }

   public void clampCamera() {
      // Each shake frame moves the view 2 px down on even counts and up on odd ones, relative to
      // wherever the follow put it; shakeTimer 10 gives -2, +2, -2 and so on for ten frames. The
      // clamp then keeps viewY between 0 and the map's height in pixels minus the view height.
      if (shakeTimer > 0) {
         --shakeTimer;
         short shakenY;
         if (shakeTimer % 2 == 0) {
            shakenY = (short)(GameMap.viewY + 2);
         } else {
            shakenY = (short)(GameMap.viewY - 2);
         }

         GameMap.viewY = shakenY;
      }

      GameMap.viewY = (short)Math.max(GameMap.viewY, 0);
      GameMap.viewY = (short)Math.min(GameMap.viewY, GameMap.mapSize[1] * GameMap.tileHeight - GameMap.viewHeight);
   }

   // Scrolls towards the given point; returns true once the view has nearly reached it.
   public boolean moveCameraTo(int x, int y) {
      this.map.scrollToward(x, y);
      Player2.canMoveX = true;
      Player2.canMoveY = true;
      // The view origin this scroll aims for is the point minus the map offset, clamped to the
      // map; arrival means both axes are within 6 px of it. Both Player2 move flags are set on
      // every call.
      short leftX = (short)Math.max((short)(x - this.map.offsetX), 0);
      short targetX = (short)Math.min(leftX, GameMap.mapSize[0] * GameMap.tileWidth - GameMap.viewWidth);
      short topY = (short)Math.max((short)(y - this.map.offsetY), 0);
      short targetY = (short)Math.min(topY, GameMap.mapSize[1] * GameMap.tileHeight - GameMap.viewHeight);
      if (Math.abs(GameMap.viewX - targetX) < 6) {
         if (Math.abs(GameMap.viewY - targetY) < 6) {
            return true;
         }
      }

      return false;
   }

   public int randomUpTo(int max) {
      // The modulus max + 1 makes max itself reachable, so 40 + randomUpTo(44) can land on 84.
      return Math.abs(rng.nextInt()) % (max + 1);
   }

   private void checkSlots() {
      // This returns early only when both enemies and GameMap.sprites are null.
      if (this.enemies == null) {
         if (GameMap.sprites == null) {
            return;
         }
      }

      // For types 81 and 75 findSpriteOfType returns only rows still in state 0; the row is then
      // given state 1 through setSpriteState, its column 4 becomes the dialog chapter and its
      // column 5 names the flag row set to 1.
      if (this.findSpriteOfType((byte)81) != -1) {
         int slot = this.findSpriteOfType((byte)81);
         this.players[activePlayer].setState((byte)5);
         this.map.setSpriteState((byte)slot, (byte)1);
         this.queueScene(GameMap.sprites[slot][4]);
         flags[GameMap.sprites[slot][5]][1] = 1;
         if (GameCanvas.soundOn) {
            this.canvas.sound.play(2);
         }
      }

      if (this.findSpriteOfType((byte)75) != -1) {
         int slot = this.findSpriteOfType((byte)75);
         this.players[activePlayer].setState((byte)5);
         this.map.setSpriteState((byte)slot, (byte)1);
         this.queueScene(GameMap.sprites[slot][4]);
         flags[GameMap.sprites[slot][5]][1] = 1;
         if (GameCanvas.soundOn) {
            this.canvas.sound.play(2);
         }
      }

      // Touching a type-78 sprite in state 1 starts script 18, the screen-covering move.
      if (this.findSpriteOfType((byte)78) != -1) {
         this.players[activePlayer].setState((byte)5);
         this.nextScript = 18;
         this.sceneLocked = true;
      }

   }

   private void noop() {
   }

   public void pressSwitch(byte slot) {
      // Acts only while hurlReady is set and no target has been hit. Each call pans towards the
      // sprite, and on arrival the sprite gets state 0 and column 8 = 1, targetHit is set and
      // hurlReady and pendingChoice are cleared.
      if (!this.targetHit && this.hurlReady) {
         this.cutscene = true;
         Player2.canMoveX = true;
         Player2.canMoveY = true;
         short targetX = GameMap.sprites[slot][0];
         if (this.moveCameraTo(targetX, GameMap.sprites[slot][1])) {
            this.map.setSpriteState(slot, (byte)0);
            GameMap.sprites[slot][8] = 1;
            this.targetHit = true;
            this.hurlReady = false;
            this.pendingChoice = -1;
         }
      }

   }

   private void checkTeleports() {
      if (this.enemies == null) {
         if (GameMap.sprites == null) {
            return;
         }
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.players[activePlayer].state == 8 && this.enemies[i].kind != 7 && (activePlayer == 0 && (this.players[activePlayer].frameId == 16 || this.players[activePlayer].frameId == 20 || this.players[activePlayer].frameId == 24) || activePlayer == 1 && (this.players[activePlayer].frameId == 19 || this.players[activePlayer].frameId == 23 || this.players[activePlayer].frameId == 27) || activePlayer == 2 && (this.players[activePlayer].frameId == 25 || this.players[activePlayer].frameId == 31 || this.players[activePlayer].frameId == 36))) {
            byte frm = this.enemies[i].frameCount;
         }
      }

   }

   public void updateAll() {
      // Called on each walking-stage frame by updateFrame, before checkTriggers.
      this.checkTeleports();
      this.checkSlots();
      this.updateSwitches();
      this.noop();
   }

   /**
    * The player is placed on the far side of the mover, based on facing, and pushOffsetX/Y record
    * the offset so the player can be carried. Push speed 2 is used when pushStrength is at least
    * the mover's weight (column 6).
    */
   public void startGrab() {
      switch(this.players[activePlayer].dirX) {
      case 0:
         this.players[activePlayer].y = GameMap.movers[this.heldMover][1] + this.players[activePlayer].height;
         this.pushOffsetX = this.players[activePlayer].x - GameMap.movers[this.heldMover][0];
         break;
      case 1:
         this.players[activePlayer].y = GameMap.movers[this.heldMover][1] - 32;
         this.pushOffsetX = this.players[activePlayer].x - GameMap.movers[this.heldMover][0];
         break;
      case 2:
         this.players[activePlayer].x = GameMap.movers[this.heldMover][0] + 32;
         this.pushOffsetY = GameMap.movers[this.heldMover][1] - this.players[activePlayer].y;
         break;
      case 3:
         this.players[activePlayer].x = GameMap.movers[this.heldMover][0] - this.players[activePlayer].width;
         this.pushOffsetY = GameMap.movers[this.heldMover][1] - this.players[activePlayer].y;
         break;
      default:
         break;
      }

      if (pushStrength >= GameMap.movers[this.heldMover][6]) {
         Player2.pushSpeed = 2;
      } else {
         Player2.pushSpeed = 0;
      }

      this.players[activePlayer].setState((byte)87);
      // The mover's column 7 is set to 1 and the player enters state 87 for the push.
      GameMap.movers[this.heldMover][7] = 1;
   }

   public boolean checkJump() {
      // Needs player 0 idle with slot 3 selected and facing 0 or 1: a type-77 sprite must touch
      // the point just ahead, and the point 32 px further on must be walkable.
      if (this.cutscene) {
         return false;
      } else if (activePlayer == 0 && GameCanvas.selectedSlot == 3 && this.players[activePlayer].state == 5 && (this.players[activePlayer].dirX == 0 || this.players[activePlayer].dirX == 1)) {
         int x = this.players[activePlayer].x;
         int y = this.players[activePlayer].y;
         switch(this.players[activePlayer].dirX) {
         case 0:
            if (this.map.findSpriteAt(x + 8, y - 17, (byte)77) != -1 && this.map.isWalkable(x + 8, y - 49)) {
               return true;
            }
            break;
         case 1:
            if (this.map.findSpriteAt(x + 8, y + 1, (byte)77) != -1 && this.map.isWalkable(x + 8, y + 33)) {
               return true;
            }
            break;
         default:
            break;
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean onGround() {
      // Stages 1, 3, 6 and 8 only: true when any of the four corners of player 0's 16 px box is a
      // safe spot, whereas checkReady needs all four corners, each inset by one pixel.
      if (!this.cutscene && (this.stage == 1 || this.stage == 3 || this.stage == 6 || this.stage == 8)) {
         if (activePlayer == 0 && (this.map.isSafeSpot(this.players[activePlayer].x, this.players[activePlayer].y) || this.map.isSafeSpot(this.players[activePlayer].x + 16, this.players[activePlayer].y) || this.map.isSafeSpot(this.players[activePlayer].x, this.players[activePlayer].y - 16) || this.map.isSafeSpot(this.players[activePlayer].x + 16, this.players[activePlayer].y - 16))) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean checkReady() {
      if (!this.cutscene && (this.stage == 1 || this.stage == 3 || this.stage == 6 || this.stage == 8)) {
         if (activePlayer == 0 && this.map.isSafeSpot(this.players[activePlayer].x + 1, this.players[activePlayer].y - 1) && this.map.isSafeSpot(this.players[activePlayer].x + 15, this.players[activePlayer].y - 1) && this.map.isSafeSpot(this.players[activePlayer].x + 1, this.players[activePlayer].y - 15) && this.map.isSafeSpot(this.players[activePlayer].x + 15, this.players[activePlayer].y - 15)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean checkThrow() {
      // Needs player 0 idle with slot 2 selected: a type-47 sprite just ahead and a walkable point
      // 64 px beyond that probe; facing 3 also needs no mover at the landing point.
      if (this.cutscene) {
         return false;
      } else if (activePlayer == 0 && GameCanvas.selectedSlot == 2 && this.players[activePlayer].state == 5) {
         int x = this.players[activePlayer].x;
         int y = this.players[activePlayer].y;
         switch(this.players[activePlayer].dirX) {
         case 0:
            if (this.map.findSpriteAt(x + 8, y - 17, (byte)47) != -1 && this.map.isWalkable(x + 8, y - 81)) {
               return true;
            }
            break;
         case 1:
            if (this.map.findSpriteAt(x + 8, y + 1, (byte)47) != -1 && this.map.isWalkable(x + 8, y + 65)) {
               return true;
            }
            break;
         case 2:
            if (this.map.findSpriteAt(x - 1, y - 8, (byte)47) != -1 && this.map.isWalkable(x - 65, y - 8)) {
               return true;
            }
            break;
         case 3:
            if (this.map.findSpriteAt(x + 17, y - 8, (byte)47) != -1 && this.map.isWalkable(x + 81, y - 8) && this.map.areaAt(x + 81, y - 8) == -1) {
               return true;
            }
            break;
         default:
            break;
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean checkLink() {
      // Needs player 0 idle with slot 1, map.hitTestRect false for its box and a hole just ahead.
      // On success the hole's tile goes into walkers[0]: x rounded down to the tile, y rounded
      // down plus one tile. With 16 px tiles, x + 8 = 75 and y - 17 = 100 give (64, 112).
      if (this.cutscene) {
         return false;
      } else if (activePlayer == 0 && GameCanvas.selectedSlot == 1 && this.players[activePlayer].state == 5 && !this.map.hitTestRect(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, true)) {
         int x = this.players[activePlayer].x;
         int y = this.players[activePlayer].y;
         switch(this.players[activePlayer].dirX) {
         case 0:
            if (this.map.isOverHole(x + 8, y - 17)) {
               GameMap.walkers[0][0] = (short)((x + 8) / GameMap.tileWidth * GameMap.tileWidth);
               GameMap.walkers[0][1] = (short)((y - 17) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth);
               return true;
            }
            break;
         case 1:
            if (this.map.isOverHole(x + 8, y + 1)) {
               GameMap.walkers[0][0] = (short)((x + 8) / GameMap.tileWidth * GameMap.tileWidth);
               GameMap.walkers[0][1] = (short)((y + 1) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth);
               return true;
            }
            break;
         case 2:
            if (this.map.isOverHole(x - 1, y - 8)) {
               GameMap.walkers[0][0] = (short)((x - 1) / GameMap.tileWidth * GameMap.tileWidth);
               GameMap.walkers[0][1] = (short)((y - 8) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth);
               return true;
            }
            break;
         case 3:
            if (this.map.isOverHole(x + 17, y - 8)) {
               GameMap.walkers[0][0] = (short)((x + 17) / GameMap.tileWidth * GameMap.tileWidth);
               GameMap.walkers[0][1] = (short)((y - 8) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth);
               return true;
            }
            break;
         default:
            break;
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean checkGrab() {
      // Needs player 0 idle in slot 0 and not floating. Both probe points along the facing edge
      // must find a mover, and the mover at the first point must have column 10 other than 1 and
      // column 8 other than 2. heldMover is written even when those column checks then fail.
      if (this.players[activePlayer].state == 5 && activePlayer == 0 && this.slotInUse == 0 && !this.floating) {
         switch(this.players[activePlayer].dirX) {
         case 0:
            if (this.map.areaAt(this.players[activePlayer].x + 1, this.players[activePlayer].y - 16 - 2) != -1) {
               if (this.map.areaAt(this.players[activePlayer].x + GameMap.tileWidth - 1, this.players[activePlayer].y - 16 - 2) != -1) {
                  this.heldMover = (byte)this.map.areaAt(this.players[activePlayer].x + 1, this.players[activePlayer].y - 16 - 2);
                  if (GameMap.movers[this.heldMover][10] != 1) {
                     if (GameMap.movers[this.heldMover][8] != 2) {
                        return true;
                     }
                  }
               }
            }
            break;
         case 1:
            if (this.map.areaAt(this.players[activePlayer].x + 1, this.players[activePlayer].y + 2) != -1 && this.map.areaAt(this.players[activePlayer].x + 16 - 1, this.players[activePlayer].y + 2) != -1) {
               this.heldMover = (byte)this.map.areaAt(this.players[activePlayer].x + 1, this.players[activePlayer].y + 2);
               if (GameMap.movers[this.heldMover][10] != 1) {
                  if (GameMap.movers[this.heldMover][8] != 2) {
                     return true;
                  }
               }
            }
            break;
         case 2:
            if (this.map.areaAt(this.players[activePlayer].x - 2, this.players[activePlayer].y - 1) != -1 && this.map.areaAt(this.players[activePlayer].x - 2, this.players[activePlayer].y - 16 + 1) != -1) {
               this.heldMover = (byte)this.map.areaAt(this.players[activePlayer].x - 2, this.players[activePlayer].y - 1);
               if (GameMap.movers[this.heldMover][10] != 1) {
                  if (GameMap.movers[this.heldMover][8] != 2) {
                     return true;
                  }
               }
            }
            break;
         case 3:
            if (this.map.areaAt(this.players[activePlayer].x + 16 + 2, this.players[activePlayer].y - 1) != -1 && this.map.areaAt(this.players[activePlayer].x + 16 + 2, this.players[activePlayer].y - 16 + 1) != -1) {
               this.heldMover = (byte)this.map.areaAt(this.players[activePlayer].x + 16 + 2, this.players[activePlayer].y - 1);
               if (GameMap.movers[this.heldMover][10] != 1) {
                  if (GameMap.movers[this.heldMover][8] != 2) {
                     return true;
                  }
               }
            }
            break;
         default:
            break;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * The first action that applies, in this priority order, picks the hint icon. The can* checks
    * have side effects (heldMover, walkers[0]), so their order matters.
    */
   final void drawPickup(Graphics g, int baseX, int baseY) {
      if (this.checkGrab()) {
         this.hintRect = new byte[]{0, 0, 16, 16};
         this.hintActive = true;
      } else if (this.checkThrow()) {
         this.hintRect = new byte[]{32, 0, 16, 16};
         this.hintActive = true;
      } else if (this.checkLink()) {
         this.hintRect = new byte[]{16, 0, 16, 16};
         this.hintActive = true;
      } else if (this.checkJump()) {
         this.hintRect = new byte[]{48, 0, 16, 16};
         this.hintActive = true;
      } else if (this.checkReady()) {
         this.hintRect = new byte[]{80, 0, 16, 16};
         this.hintActive = true;
      } else if (this.floating && this.map.canLand()) {
         this.hintRect = new byte[]{64, 0, 16, 16};
         this.hintActive = true;
      } else {
         this.hintActive = false;
      }

      if (this.hintActive) {
         // The icon shows frame 0 for four frames and frame 1 for two, then repeats.
         byte[] seq = new byte[]{0, 0, 0, 0, 1, 1};
         SpriteRenderer.addImageBytes(83, baseX + GameMap.viewWidth - 15, baseY + GameMap.viewHeight - 5, this.hintFrames[seq[this.hintIndex]], 36, (byte)0, 9000);
         SpriteRenderer.addImageBytes(79, baseX + GameMap.viewWidth - 35, baseY + GameMap.viewHeight - 5, this.hintRect, 36, (byte)0, 9000);
         ++this.hintIndex;
         if (this.hintIndex >= seq.length) {
            this.hintIndex = 0;
         }
      } else {
         SpriteRenderer.addImageBytes(83, baseX + GameMap.viewWidth - 15, baseY + GameMap.viewHeight - 5, this.hintFrames[0], 36, (byte)0, 9000);
      }

      if (this.hintVisible) {
         if (!this.cutscene) {
            // While the hint counter is shown, tick counts down here outside cutscenes and is
            // drawn as three digits.
            --this.tick;
         }

         this.drawNumber(this.tick, baseX + 5, baseY + GameMap.viewHeight - 5);
      }

      // The slot icon appears once maxSlot is 0 or more and shows the rectangle for the selected
      // slot.
      if (GameCanvas.maxSlot >= 0) {
         SpriteRenderer.addImage(-17, baseX + GameMap.viewWidth - 35, baseY + 30, 36, (byte)0, 9000);
         SpriteRenderer.addImageBytes(63, baseX + GameMap.viewWidth - 28, baseY + 25, this.canvas.marbleRects[GameCanvas.selectedSlot], 36, (byte)0, 9000);
      }

   }

   /**
    * Draws value as three digits with digits[10] between the tens and the ones, 10 px apart: 125
    * gives 1, 2, the separator, then 5. value must stay within 0 to 999 for the digit lookups to
    * stay inside the table.
    */
   public void drawNumber(short value, int x, int y) {
      byte[][] digits = new byte[][]{{0, 0, 8, 10}, {8, 0, 8, 10}, {16, 0, 8, 10}, {24, 0, 8, 10}, {32, 0, 8, 10}, {40, 0, 8, 10}, {48, 0, 8, 10}, {56, 0, 8, 10}, {64, 0, 8, 10}, {72, 0, 8, 10}, {80, 0, 8, 10}};
      byte hundreds = (byte)(value / 100);
      byte tens = (byte)(value % 100 / 10);
      byte ones = (byte)(value % 10);
      SpriteRenderer.addImageBytes(82, x, y, digits[hundreds], 36, (byte)0, 9000);
      SpriteRenderer.addImageBytes(82, x + 10, y, digits[tens], 36, (byte)0, 9000);
      SpriteRenderer.addImageBytes(82, x + 20, y, digits[10], 36, (byte)0, 9000);
      SpriteRenderer.addImageBytes(82, x + 30, y, digits[ones], 36, (byte)0, 9000);
   }

   // Loads the level in steps across frames; returns true when finished.
   public boolean stepLoad() {
      // Phase 0 resets state, 1 loads enemies and the map, 41 builds the players and 42 reports
      // completion; phases 2 to 40 only count, so a load spans 43 calls. At 42 loadPhase is not
      // advanced, so later calls keep returning true.
      switch(this.loadPhase) {
      case 0:
         this.runnerX = 78;
         this.runnerY = 160;
         GameMap.setViewOrigin(0, 0);

         // All 31 flag rows are cleared, so every one-shot trigger can fire again after a reload.
         for(int i = 0; i < 31; ++i) {
            for(int j = 0; j < 2; ++j) {
               flags[i][j] = 0;
            }
         }

         this.spareKind = 2;
         this.floating = false;
         levelEnded = false;
         this.levelLost = false;
         hudHidden = false;
         this.sceneLocked = false;
         this.frameTimer = 0;
         this.tick = 0;
         this.velocity = new byte[]{0, 0};
         GameCanvas.selectedSlot = 0;
         GameCanvas.frameTicks = 0;
         this.sceneList = null;
         this.sceneList = new Vector();
         effectQueue.removeAllElements();
         // The stage-2 tables are dropped here; loadLevel recreates them only for the levels that
         // use them.
         this.gridSprites = null;
         this.digitRects = null;
         this.bigDigitRects = null;
         this.fallingSprites = null;
         break;
      case 1:
         // Cached images are cleared with an empty keep list before this stage's enemies and map
         // are loaded.
         SpriteRenderer.clearImagesExcept(new int[0]);
         this.loadEnemies(this.stage);
         this.map.loadLevel(this.stage);
         System.gc();
         break;
      case 41:
         this.loadLevel(this.stage);
         System.gc();
         break;
      case 42:
         return true;
      default:
         break;
      }

      ++this.loadPhase;
      return false;
   }

   // Queue entries are {x, y, frame, type, flip}.
   public static void drawEffects(Graphics g) {
      // Each call draws the current frame of every effect and advances it, so a type-17 effect
      // lasts six calls. Entries past their last frame are removed and i is stepped back so the
      // next entry is not skipped.
      for(int i = 0; i < effectQueue.size(); ++i) {
         int[] fx = (int[])effectQueue.elementAt(i);
         int imageId = -1;
         byte[] frameSeq = null;
         short[][] frames = null;
         short[] offsetY = null;
         byte[] offsetX = null;
         int depth = 0;
         switch(fx[3]) {
         case 1:
            frames = new short[][]{{0, 0, 11, 11}, {59, 16, 18, 17}, {0, 12, 24, 21}, {25, 11, 32, 32}, {12, 0, 32, 11}, {45, 0, 32, 10}, {0, 0, 0, 0}};
            frameSeq = new byte[]{0, 1, 2, 3, 4, 5, 6};
            offsetY = new short[]{0, 3, 5, 10, 2, 5, 0};
            offsetX = new byte[]{0, -4, -7, -11, -11, -11, 0};
            imageId = 60;
            // For most types depth is the effect's y plus a per-type offset; type 17 uses the
            // fixed 9999.
            depth = fx[1] + 100;
            break;
         case 14:
            frames = new short[][]{{0, 9, 28, 24}, {29, 0, 32, 33}, {62, 3, 36, 30}, {99, 4, 36, 29}};
            frameSeq = new byte[]{0, 1, 2, 3};
            offsetX = new byte[]{0, -3, -4, -4};
            offsetY = new short[]{0, 0, -1, -2};
            imageId = 116;
            depth = fx[1] + 200;
            break;
         case 15:
            frames = new short[][]{{0, 0, 7, 7}, {7, 0, 25, 25}, {32, 0, 37, 37}, {69, 0, 43, 44}, {0, 37, 41, 41}, {41, 43, 29, 29}};
            frameSeq = new byte[]{0, 1, 2, 3, 4, 5};
            break;
         case 16:
            frames = new short[][]{{0, 0, 12, 12}, {13, 0, 16, 16}, {30, 0, 20, 20}, {51, 0, 19, 19}, {71, 0, 18, 16}};
            frameSeq = new byte[]{0, 1, 2, 3, 4};
            offsetX = new byte[]{0, -2, -4, -4, -3};
            offsetY = new short[]{0, 2, 4, 3, 3};
            imageId = 1;
            depth = fx[1] + 200;
            break;
         case 17:
            frames = new short[][]{{0, 0, 7, 7}, {7, 0, 25, 25}, {32, 0, 37, 37}, {69, 0, 43, 43}, {0, 37, 41, 41}, {41, 43, 29, 29}};
            frameSeq = new byte[]{0, 1, 2, 3, 4, 5};
            offsetX = new byte[]{0, -9, -15, -18, -17, -11};
            offsetY = new short[]{0, 9, 15, 18, 17, 11};
            imageId = 14;
            depth = 9999;
            break;
         case 18:
            frames = new short[][]{{0, 0, 71, 30}, {0, 30, 71, 30}, {0, 60, 71, 27}, {0, 0, 0, 0}};
            frameSeq = new byte[]{0, 1, 2, 3};
            offsetX = new byte[]{0, 0, 0, 0};
            offsetY = new short[]{0, 0, 0, 0};
            imageId = 32;
            depth = fx[1] + 30;
            break;
         case 19:
            frames = new short[][]{{0, 0, 7, 16}, {0, 0, 0, 0}};
            frameSeq = new byte[]{0, 1, 0, 1, 0, 0, 0, 0, 0};
            offsetX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
            offsetY = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
            imageId = 9;
            depth = fx[1] + 200;
            break;
         case 20:
            frames = new short[][]{{3, 25, 17, 17}, {0, 0, 24, 24}, {25, 0, 34, 34}, {60, 0, 41, 41}, {0, 0, 0, 0}};
            frameSeq = new byte[]{0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0, 4};
            offsetX = new byte[]{0, -4, -9, -12, -12, -12, -12, -12, -12, -12, -12, -12, -12, -12, -12, -12, -12, -9, -4, 0, 0};
            offsetY = new short[]{0, 3, 8, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 8, 3, 0, 0};
            imageId = 117;
            depth = fx[1] + 48;
            break;
         case 21:
            frames = new short[][]{{0, 30, 21, 29}, {21, 30, 19, 28}, {40, 30, 15, 22}};
            frameSeq = new byte[]{0, 1, 2};
            offsetX = new byte[]{0, 1, 3};
            offsetY = new short[]{0, 0, -4};
            imageId = 15;
            depth = fx[1] + 48;
            break;
         case 22:
            frames = new short[][]{{0, 0, 21, 30}, {21, 0, 19, 28}, {40, 0, 15, 22}};
            frameSeq = new byte[]{2, 1, 0};
            offsetX = new byte[]{3, 1, 0};
            offsetY = new short[]{-4, 0, 0};
            imageId = 15;
            depth = fx[1] + 48;
            break;
         default:
            break;
         }

         SpriteRenderer.addImageShorts(imageId, fx[0] + offsetX[fx[2]], fx[1] + offsetY[fx[2]], frames[frameSeq[fx[2]]], 36, (byte)fx[4], depth);
         ++fx[2];
         if (fx[2] >= frameSeq.length) {
            effectQueue.removeElementAt(i);
            --i;
         }
      }

   }

   /**
    * New effects start at frame 0, and mode is passed through as the transform byte when drawn.
    */
   public static void addEffect(int x, int y, int type, int mode) {
      effectQueue.addElement(new int[]{x, y, 0, type, mode});
   }

   /**
    * Stores a 9-int record in sceneList, which stepLoad recreates for each load; index 3 holds -1
    * when usePartner is true and 1 otherwise.
    */
   public void addEffectEntry(int x, int y, int frame, boolean usePartner, int kind, int valueA, int valueB, int valueC, int valueD) {
      int[] e = new int[9];
      e[0] = x;
      e[1] = y;
      e[2] = frame;
      e[3] = usePartner ? -1 : 1;
      e[4] = kind;
      e[5] = valueA;
      e[6] = valueB;
      e[7] = valueC;
      e[8] = valueD;
      this.sceneList.addElement(e);
   }

   public void flushEffects() {
      this.sortEffects();
      int count = this.sceneList.size();

      for(int i = 0; i < count; ++i) {
         int[] e = (int[])this.sceneList.elementAt(i);
      }

   }

   public void sortEffects() {
      for(int i = this.sceneList.size() - 1; i >= 0; --i) {
         int[] e = (int[])this.sceneList.elementAt(i);
      }

   }

   // Type-7 sprites are pressure plates, held down by a player or a heavy enough mover.
   public void updateSwitches() {
      if (GameMap.sprites == null) {
         return;
      } else {
         for(int i = 0; i < GameMap.sprites.length; ++i) {
            if (GameMap.sprites[i][2] == 7) {
               boolean pressed = false;
               short x = GameMap.sprites[i][0];
               short y = GameMap.sprites[i][1];
               this.hitWidth = 32;
               this.hitHeight = 32;
               // pad is (32 - 24) / 2 = 4, so a player's 16 by 8 box is tested against the 24 by
               // 24 square inset 4 px into the plate. Hidden players do not count.
               int pad = (this.hitWidth - 24) / 2;

               for(int p = 0; p < this.players.length; ++p) {
                  if (SpriteRenderer.overlaps(this.players[p].x, this.players[p].y, 16, 8, x + pad, y - pad, 24, 24) && !this.players[p].hidden) {
                     pressed = true;
                     break;
                  }
               }

               byte mover;
               // Movers are probed at four inner corners and the first corner that finds one
               // decides: its weight in column 6 must exceed the plate's column 11, so a plate
               // with 4 there needs weight 5 or more.
               if (this.map.areaAt(x + pad, y - pad) != -1) {
                  mover = (byte)this.map.areaAt(x + pad, y - pad);
                  int weight = GameMap.movers[mover][6];
                  if (weight >= GameMap.sprites[i][11] + 1) {
                     pressed = true;
                  }
               } else if (this.map.areaAt(x + this.hitWidth - pad, y - pad) != -1) {
                  mover = (byte)this.map.areaAt(x + this.hitWidth - pad, y - pad);
                  int weight = GameMap.movers[mover][6];
                  if (weight >= GameMap.sprites[i][11] + 1) {
                     pressed = true;
                  }
               } else if (this.map.areaAt(x + pad, y - this.hitHeight + pad) != -1) {
                  mover = (byte)this.map.areaAt(x + pad, y - this.hitHeight + pad);
                  int weight = GameMap.movers[mover][6];
                  if (weight >= GameMap.sprites[i][11] + 1) {
                     pressed = true;
                  }
               } else if (this.map.areaAt(x + this.hitWidth - pad, y - this.hitHeight + pad) != -1) {
                  mover = (byte)this.map.areaAt(x + this.hitWidth - pad, y - this.hitHeight + pad);
                  int weight = GameMap.movers[mover][6];
                  if (weight >= GameMap.sprites[i][11] + 1) {
                     pressed = true;
                  }
               }

               // A pressed plate sets its column 3 to 1 and its free sibling's to 0; releasing
               // reverses both, except that the sibling is not set back while map.isPlayerCaught()
               // is true.
               if (pressed) {
                  GameMap.sprites[i][3] = 1;
                  if (this.map.findFreeSibling((byte)i) != -1) {
                     int target = this.map.findFreeSibling((byte)i);
                     if (GameMap.sprites[target][3] != 0) {
                        GameMap.sprites[target][3] = 0;
                     }
                  }
               } else {
                  GameMap.sprites[i][3] = 0;
                  if (this.map.findFreeSibling((byte)i) != -1) {
                     int target = this.map.findFreeSibling((byte)i);
                     if (GameMap.sprites[target][3] != 1 && !this.map.isPlayerCaught()) {
                        GameMap.sprites[target][3] = 1;
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Returns the first sprite of that type whose type-specific test passes, or -1; types without a
    * case never match. Each case sets hitWidth and hitHeight for its box, placed relative to the
    * sprite's x and y.
    */
   public int findSpriteOfType(byte type) {
      if (GameMap.sprites == null) {
         return -1;
      } else {
         for(int i = 0; i < GameMap.sprites.length; ++i) {
            if (GameMap.sprites[i][2] == type) {
               short x = GameMap.sprites[i][0];
               short y = GameMap.sprites[i][1];
               switch(type) {
               case 68:
                  this.hitWidth = 16;
                  this.hitHeight = 16;
                  // Type 68 matches in state 1 when it lies in the 48 by 48 area that starts 16 px
                  // left of sprite 0, or when idle player 0 stands on it.
                  int areaX = GameMap.sprites[0][0] - 16;
                  if (SpriteRenderer.overlaps(areaX, GameMap.sprites[0][1] + 16, 48, 48, x, y, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 1) {
                        return i;
                     }
                  }

                  if (activePlayer == 0 && this.players[activePlayer].state == 5 && SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x, y, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 1) {
                        return i;
                     }
                  }
                  break;
               case 72:
                  this.hitWidth = 16;
                  this.hitHeight = 16;
                  // Type 72 counts only while player 2 is the active player.
                  if (activePlayer == 2 && SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x, y, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 1) {
                        return i;
                     }
                  }
                  break;
               case 75:
                  // Types 75 and 81 match only in state 0, and types 68, 72 and 78 only in state
                  // 1; type 75 uses a 4 px box at x + 6, y - 6.
                  this.hitWidth = 4;
                  this.hitHeight = 4;
                  if (SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x + 6, y - 6, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 0) {
                        return i;
                     }
                  }
                  break;
               case 78:
                  this.hitWidth = 12;
                  this.hitHeight = 12;
                  if (SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x + 2, y - 2, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 1) {
                        return i;
                     }
                  }
                  break;
               case 81:
                  this.hitWidth = 10;
                  this.hitHeight = 10;
                  if (SpriteRenderer.overlaps(this.players[activePlayer].x, this.players[activePlayer].y, 16, 16, x + 3, y - 3, this.hitWidth, this.hitHeight)) {
                     if (GameMap.sprites[i][3] == 0) {
                        return i;
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }

         return -1;
      }
   }

   public short[][] loadShorts2D(String path) {
      // The stream holds a signed short row count followed by four shorts per row, in
      // DataInputStream's big-endian order. On an exception the array is returned as filled so
      // far, or null if it was never allocated.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      short[][] data = null;

      try {
         short rows = in.readShort();
         data = new short[rows][4];

         for(int i = 0; i < rows; ++i) {
            data[i][0] = in.readShort();
            data[i][1] = in.readShort();
            data[i][2] = in.readShort();
            data[i][3] = in.readShort();
         }

         in.close();
         return data;
      } catch (IOException e) {
         e.printStackTrace();
      } catch (Exception e) {
      }

      return data;
   }

   public byte[][] loadBytes2D(String path) {
      // The stream holds a row-count byte, then for each row a byte n followed by n * 5 bytes, so
      // n of 3 gives a 15-byte row. Counts are signed, so a negative one throws, and the catch
      // returns null or the rows read so far.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      byte[][] data = null;

      try {
         byte rows = in.readByte();
         data = new byte[rows][];

         for(int i = 0; i < rows; ++i) {
            int length = in.readByte() * 5;
            data[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               data[i][j] = in.readByte();
            }
         }

         in.close();
         return data;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }
}
