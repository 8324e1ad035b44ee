/*
 * Runs a pooled set of moving objects (the player, two attached side pieces, pickups, hazards and
 * one-shot effects) in a world that wraps horizontally every 1920 units. bind must fill the pool
 * before start resets it and creates the player and side pieces, and setCourse fills the shared
 * tuning values. Each frame, updateWorld turns the three input slots into changes to tilt, power
 * and fuel. It then ticks every live object through a per-state machine, removes the dead ones and
 * clears the input. sortDrawOrder then links live objects by layer and worldY, and paintAll walks
 * that list through the scroller.
 */
import javax.microedition.lcdui.Graphics;

public final class Ship extends Animation
   implements Config,SpeedTable,Resources {

   private static Game game;
   private static Scroller view;
   /**
    * Fixed pool of reusable objects. Live ones sit at indices below poolCount and dead ones are
    * swapped past it, so allocating never creates objects.
    */
   private static Ship[] pool = new Ship[32];
   /**
    * Head of the list built by sortDrawOrder through nextDrawn and walked by paintAll.
    */
   private static Ship drawHead;
   private static int poolCount;
   public static Ship player;
   /**
    * Effect object that follows the player while it climbs. It is created and removed only in the
    * player's phase 3 or its out-of-fuel step.
    */
   private static Ship bonus;
   /**
    * One record per type: byte 0 is the state, 1 and 2 are the size in quarter units, 3 the layer,
    * 4 and 5 the velocity, 6 the swing spread, 7 the weight and 8 the hit damage. Length-prefixed
    * frame records start at byte 9.
    */
   public static byte[][] sceneData;

   private static boolean started,nearEnd,bonusPending;
   public static boolean pastStart,warning,finished,ended;
   private static boolean alarm,barrage,aimed;
   private static int deathTimer,spawnIndex,spawnDelay,sideShots,sideDir;
   private static int pauseTimer,freezeTimer;
   /**
    * Slot 0 is the steering sign, and slots 1 and 2 trigger the shot and the charge when positive;
    * updateWorld zeroes all three after each frame.
    */
   private static int[] input = new int[3];

   private static Ship leftSide,rightSide;
   private static Sprite[] parts = new Sprite[4];
   /**
    * Indexed by type. loadAllFrames fills types 1 to 18 except those whose scene state is 3.
    */
   private static Sprite[][] frameSets = new Sprite[19][];
   private static Sprite[] effectFrames;

   /**
    * state picks the tick branch: 0 player, 1 side piece, 2 pickup, 3 hazard, 4 paired obstacle, 5
    * knocked away, 10 one-shot effect.
    */
   private int state, kind;
   private byte[] data;
   private Sprite[] frameList;
   private int frameIndex;
   public int weight;
   private int width, height;
   public int screenX, screenY;
   private int layer, phase, stage, waitTicks;
   private int worldX;
   public int worldY;
   /**
    * anchorX is where the object was placed and is the centre of a hazard's swing; frameField is
    * the last frame record loaded, or -1 after reset.
    */
   private int velX, velY, anchorX, frameField;
   private Animation headSprite, tailSprite;
   private boolean flipped, paired, priority, dead;
   private Ship nextDrawn, partner;

   /**
    * Pool objects are reused, so setKind and spawn call this first to drop every per-object value
    * left by the previous user.
    */
   private final void reset() {
      data = null;
      phase = stage = waitTicks = frameIndex = 0;
      frameList = null;
      width = height = 0;
      layer = 3;
      velX = velY = 0;
      headSprite = tailSprite = null;
      flipped = priority = paired = dead = false;
      partner = null;
      frameField = -1;
      load(null, 1);
   }

   /**
    * Sizes are stored divided by four, so data[1] = 10 gives a width of 40. A non-null frames
    * array overrides the type's shared set.
    */
   public final void setKind(int type, Sprite[] frames) {
      reset();
      data = sceneData[type];
      frameList = frames != null ? frames : frameSets[type];
      state = data[0];
      kind = type;
      weight = data[7];
      width = data[1] << 2;
      height = data[2] << 2;
      layer = data[3];
      velX = data[4];
      velY = data[5];
   }

   /**
    * Turns the object into a state-10 effect. Layer 0 sorts last, so it is painted on top.
    */
   private final void clearState() {
      state = 10;
      kind = -1;
      layer = 0;
   }

   private final void updateScreenPos() {
      // World units map to screen units at 6/16, so the full 1920 width becomes 720.
      screenX = worldX * 6 / 16;
      screenY = worldY * 6 / 16;
   }

   private final void placeAt(int dx, int dy) {
      anchorX = worldX = dx;
      worldY = dy;
      updateScreenPos();
   }

   private final void followFrom(Ship other) {
      placeAt(other.worldX, other.worldY);
   }

   /**
    * Wraps x only once per step, so a worldX of 1910 with velX 20 becomes 10. velX must stay below
    * 1920 in magnitude.
    */
   private final void advance() {
      worldX += velX;
      worldY += velY;
      if(worldX < 0) worldX += 1920;
      if(worldX >= 1920) worldX -= 1920;
   }

   private final void reverseVelX() {
      velX = -velX;
      flipped = true;
   }

   /**
    * a_x is an offset from the player's x and a_y is an absolute y.
    */
   public final void moveBy(int a_x, int a_y) {
      int wx = player.worldX + a_x;
      if(wx >= 1920) wx -= 1920;
      else if (wx < 0) wx += 1920;
      int xSpread = data[6] << 2;

      // Only objects that drift sideways without swinging get a random direction, biased by
      // whether they already head toward the player.
      if(velX != 0 && xSpread == 0) {
         int dx = wrapDelta(player.worldX);
         boolean chance = GameCanvas.chanceOf(3);
         if(dx * velX > 0)
            { if(chance) reverseVelX(); }
         else if(!chance) reverseVelX();

         // The shift operator binds after the addition. With powerMax 350 and a player velY of 20,
         // div is (21 + 20) >> 1 = 20. A gap of 600 then gives 30 steps, so x is moved back by 30
         // * velX.
         int div = (powerMax >> 4) + player.velY >> 1;
         wx -= velX * ((a_y - player.worldY) / div);
      }

      placeAt(wx, a_y);
      setFrame(0);
      if(state == 3) tailSprite = loadFrame(2, null);

      // This kind gets a second object of KIND_PART at the same spot. The two are removed together
      // once paired.
      if(kind == KIND_HULK) {
         partner = allocate();
         partner.setKind(KIND_PART, null);
         partner.placeAt(wx, a_y);
         partner.setFrame(0);
      }
   }

   /**
    * Returns worldX shifted by one world width so it lies within 960 of tx. For example, worldX
    * 100 against tx 1800 gives 2020.
    */
   private final int nearestWrapX(int tx) {
      int dx;
      if(Math.abs(dx = tx - worldX) < 960)
         return worldX;
      return dx > 0 ? worldX + 1920 : worldX - 1920;
   }

   /**
    * Signed shortest horizontal distance to tx: from 100 to 1800 the result is -220, not 1700.
    */
   private final int wrapDelta(int tx) {
      int dx = tx - worldX;
      if(dx >= 960) return dx - 1920;
      if(-dx >= 960) return dx + 1920;
      return dx;
   }

   /**
    * Treats x as the centre and worldY as the low edge of each box, and compares on the nearest
    * wrapped copy so boxes that straddle the seam still meet.
    */
   private final boolean collides(Ship other) {
      int halfW = (width>>1)+(other.width>>1);
      int near = nearestWrapX(other.worldX);
      return other.worldX + halfW > near
         && other.worldX < near + halfW
         && worldY + height > other.worldY
         && other.worldY + other.height > worldY;
   }

   /**
    * Each record's first byte is its total length, including the length, flags and play-mode
    * bytes, which is why 3 is subtracted. A negative idx loads an empty animation, and a record
    * past the end returns null. A passed-in Animation is reused.
    */
   private final Animation loadFrame(int idx, Animation s) {
      byte[] imgData = null;
      int playmode = 1;
      int flags = 0;

      if(idx >= 0) {
         int offset = 9;
         while(--idx >= 0) offset += data[offset];
         if(offset >= data.length) return null;
         int len = data[offset++]-1-1-1;
         flags = data[offset++];
         playmode = data[offset++];
         imgData = new byte[len];
         for(int i = 0; i < len; ++i) imgData[i] = data[offset++];
      }

      if(s == null) s = new Animation();
      s.load(imgData, playmode);
      s.setFlags(flags);
      return s;
   }

   /**
    * frameID selects which sprite in frameList is drawn, and newFrame selects which animation
    * record drives it.
    */
   private final void setStage(int frameID, int newFrame) {
      frameIndex = frameID;
      setFrame(newFrame);
   }

   private final void setFrame(int idx) {
      loadFrame(idx, this);
      frameField = idx;
   }

   /**
    * Objects marked dead do nothing until the pool loop moves them past poolCount.
    */
   private final void tick() {
      if(dead) return;
      animate();

      switch(state) {

      case 0:
         switch(phase) {
         case 0:
            // The player waits here until the side pieces finish their intro and set started.
            if(started) {
               Ship fx = spawn(3, worldX, worldY);
               fx.setPlayMode(2, 1);
               fx.layer = 4;
               phase = 3;
               waitTicks = 4;
            }
            break;

         case 3:
            // With power 350 the player rises 21 units per tick. The first 4 ticks after launch
            // skip every check below.
            velX = tilt >> 4;
            velY = power >> 4;
            advance();
            if(waitTicks > 0) { --waitTicks; break; }
            if(worldY >= 1200) pastStart = true;
            // 200000 equals PRIZE_Y. deathTimer lets updateWorld call onReachTop after 24 frames.
            if(worldY >= 200000) { deathTimer = 24; phase = 4; break; }

            // bonusPending is set when fuel first reaches zero. It shows effect 5 once, and
            // otherwise effect 4 loops until warning removes it.
            if(bonusPending) {
               if(bonus == null) (bonus = spawn(5, worldX, worldY)).layer = 4;
               else if(bonus.animDone) {
                  bonus.dead = true;
                  bonus = null;
                  bonusPending = false;
               }
            } else if(warning) {
               if(bonus != null) { bonus.dead = true; bonus = null; }
            } else if(bonus == null) {
               (bonus = spawn(4, worldX, worldY)).setPlayMode(2, 0);
               bonus.layer = 4;
               spawnIndex = 0;
               spawnDelay = 0;
            }

            if(warning) {
               // drop a cycling sequence of pickups while fuel lasts
               if(fuel > 0 && --spawnDelay <= 0) {
                  // Cycles through effect frames 6,7,6,6,7 with waits of 2,3,2,4,3 ticks and
                  // scatters each one up to 32 units to either side.
                  int next = spawnKinds[spawnIndex];
                  spawnDelay = spawnDelays[spawnIndex];
                  if(++spawnIndex >= 5) spawnIndex = 0;
                  spawn(next, worldX + GameCanvas.randomInt(64) - 32, worldY - 24).setPlayMode(3, 1);
               }
               // Once both fuel and power are gone, the climb ends: finished stops hazards and
               // pickups, and the player dies two ticks later.
               if(fuel == 0 && power == 0) {
                  if(bonus != null) { bonus.dead = true; bonus = null; }
                  spawnAbove(0);
                  finished = true;
                  waitTicks = 2;
                  phase = 5;
               }
            }
            break;

         case 4:
            advance();
            break;

         case 5:
            if(--waitTicks <= 0) dead = true;
            break;
         }

         // Releases one coin per tick after a hit that cost more money than was held. Each coin
         // alternates sides and moves 12 to 23 units faster sideways than the player.
         if(sideShots > 0) {
            Ship shot = spawnKind(7);
            shot.followFrom(this);
            shot.setFrame(0);
            shot.velX = velX + sideDir * (12 + GameCanvas.randomInt(12));
            shot.velY = 32 + GameCanvas.randomInt(32);
            sideDir = -sideDir;
            --sideShots;
         }
         if(bonus != null) bonus.followFrom(this);
         break;

      case 1:
         boolean pos = true;
         // A positive pauseTimer freezes side pieces completely, including their position sync.
         if(pauseTimer <= 0) {
            if(headSprite != null) headSprite.animate();
            if(tailSprite != null) tailSprite.animate();

            switch(phase) {
            case 0:
               // Intro sequence: frame 2, then frame 3 with the head and tail sub-sprites, then
               // the idle frame 6. Each step waits for the previous animation to finish.
               if(stage == 0) { setStage(0,2); ++stage; }
               else if(stage == 1 && animDone) {
                  setStage(0,3);
                  headSprite = loadFrame(4, headSprite);
                  tailSprite = loadFrame(5, tailSprite);
                  ++stage;
               }
               else if(stage == 2 && animDone) {
                  setStage(1,6);
                  phase = 1;
                  view.extendHold(40);
                  waitTicks = 12;
               }
               break;

            case 1:
               // Setting started here is what lets the player launch in its phase 0.
               if(--waitTicks <= 0) { phase = 2; started = true; }
               break;

            case 2:
               if(pastStart) { setStage(2,8); phase = 3; }
               break;

            case 3:
               // On finish, each piece flies off sideways, kind 2 to the positive side. The pieces
               // start at velY 64 and slow by 8 per tick for 16 ticks.
               if(finished) {
                  game.playFinishSound();
                  velX = kind==2 ? HORIZ_SPEED : -HORIZ_SPEED;
                  velY = VERT_SPEED;
                  headSprite = tailSprite = null;
                  setStage(4,12);
                  phase = 6;
                  waitTicks = 16;
                  break;
               }
               // barrage and alarm last one frame, since updateWorld clears them, so each trigger
               // restarts the reaction.
               if(barrage) {
                  setStage(3,9);
                  headSprite = loadFrame(10, headSprite);
                  tailSprite = loadFrame(11, tailSprite);
                  break;
               }
               if(alarm) { setStage(2,8); break; }
               if(animDone) setStage(1,6);
               boolean full = power == powerMax;
               // Switches to frame 7 only from idle frame 6 while power sits exactly at its
               // maximum.
               if(frameField == 6 && full) setStage(1,7);
               break;

            case 6:
               pos = false;
               advance();
               if(--waitTicks <= 0) {
                  velX = 0; velY = -HORIZ_SPEED;
                  setStage(5,13); phase = 7; waitTicks = 40;
               } else velY -= VERT_SPEED_MOD;
               break;

            case 7:
               advance();
               if(headSprite != null)
                  worldX += headSprite.anchorOffset << 2;
               // After the flight animation, pieces with more than two frames switch to frame 14,
               // and every piece gets head record 15.
               if(animDone && headSprite == null) {
                  Sprite fr = frameList[frameIndex];
                  if(fr.getFrameCount() > 2) setStage(5,14);
                  headSprite = loadFrame(15, headSprite);
               }
               // onFuelOut is reported once, after 40 ticks, by whichever piece gets there first.
               if(!ended && --waitTicks <= 0) {
                  game.onFuelOut(); ended = true;
               }
               pos = false;
               break;
            }
            // While attached, a piece copies the player's position; once detached, it uses its
            // own.
            if(pos) syncToParts();
            else updateScreenPos();
         }
         // Returns instead of breaking because the position was already set above.
         return;

      case 2:
         if(finished) break;
         // Anything 400 or more units behind the player is dropped.
         if(worldY + APPEAR_OFFSET < player.worldY) { dead = true; break; }

         if(kind == 6) {
            int dami;
            // Only on courses past index 0, and only for objects 1 to 600 ahead, does kind 6 drift
            // toward the player. For example, dx 100, range 200 and distance 300 give h = 2 + (2 +
            // 2) = 6.
            if(courseIndex > 0
               && (dami = worldY - player.worldY) > 0
               && dami <= 600) {

               int hscale = 600 - dami;
               int dx = wrapDelta(player.worldX);
               int range;
               if(Math.abs(dx) < (range = magnetRange[courseIndex])) {
                  int h = (dx<<2) / range;
                  if(dx < 0)
                     h = h - (2 + (hscale<<2) / 600);
                  else
                     h = h + (2 + (hscale<<2) / 600);
                  if(Math.abs(dx) <= 8) h = 0;
                  worldX += h;
               }
            }
         }

         // Kinds 5 and 6 pay their weight in money; the others add 150 fuel, capped at 5200.
         if(collides(player)) {
            if(kind == 5 || kind == 6)
               game.addMoney(weight);
            else if((fuel += CAN_FUEL) >= 5200)
               fuel = 5200;

            // Kind 5 stays in place as an effect and sets the alarm; other pickups leave effect 2
            // and vanish.
            if(kind == 5) {
               clearState();
               setFrame(1);
               triggerAlarm();
            }
            else { spawnAbove(2); dead = true; }
         }
         break;

      case 3: // hazards
         if(worldY + APPEAR_OFFSET < player.worldY) { dead = true; break; }

         if(tailSprite != null) {
            tailSprite.animate();
            worldY += tailSprite.anchorOffset << 2;
         }
         advance();
         int hSpread;
         // Bounces at anchorX plus or minus the spread, reflecting the overshoot. With anchor 500,
         // spread 40 and x 545, x becomes 540 and velX reverses.
         if((hSpread = data[6] << 2) > 0) {
            int off = worldX - anchorX;
            if(velX < 0 && -off >= hSpread)
               { worldX += hSpread + off; velX = -velX; }
            else if(velX > 0 && off >= hSpread)
               { worldX += hSpread - off; velX = -velX; }
         }

         if(!finished) {
            // A charge clears hazards within 500 units sideways, plus half their width, and within
            // a 1200-tall band starting 160 below the player.
            if(aimed) {
               int halfW = 500 + (width >> 1);
               int near = nearestWrapX(player.worldX);
               if(player.worldX + halfW > near
                  && player.worldX < near + halfW
                  && worldY + height > player.worldY - 160
                  && player.worldY - 160 + 1200 > worldY) {
                  Ship sh = spawnAbove(1);
                  // The priority effect is the only kind drawn when sortDrawOrder is called with a
                  // positive argument.
                  sh.priority = true;
                  velX = 0;
                  velY = VERT_SPEED;
                  setFrame(1);
                  state = 5;
                  break;
               }
            }

            if(collides(player)) {
               int hurt = data[8];
               if(!game.hasShield()) {
                  view.extendHold(8);
                  // Armour level indexes every penalty table. The speed kept is in sixteenths, so
                  // a table value of 8 halves powerMax.
                  if((fuel -= hitFuelLoss[armourLevel]) < 0) fuel = 0;
                  power = powerMax * hitSpeedKept[armourLevel] >> 4;
                  shakeTimer = shakeDuration[armourLevel];
                  if(boostTimer > 0) {
                     boostTimer = 0;
                     game.stopMovement();
                  }
                  hurt = hurt * hitMoneyLoss[armourLevel];
                  int pen = game.addMoney(-hurt);
                  // A negative result turns into coins, limited by the armour's limit. With a
                  // limit of 5, -3 gives 3 coins and -8 gives 5.
                  if(pen < 0) {
                     int max = hitCoinLimit[armourLevel];
                     if(-max < pen) max = -pen;
                     sideShots += max;
                     sideDir = GameCanvas.coinFlip() ? -1 : 1;
                  }
                  game.vibrateLong();
                  barrage = true;
               }

               // impact effect between the two bounding boxes
               Ship tent = player, bul = this;
               int middle, centerY;
               int near = nearestWrapX(tent.worldX);
               if(tent.worldX < near)
                  middle = near + tent.worldX + tent.width - bul.width >> 1;
               else
                  middle = near + tent.worldX + bul.width - tent.width >> 1;

               if(tent.worldY < bul.worldY)
                  centerY = bul.worldY + tent.worldY + tent.height >> 1;
               else
                  centerY = bul.worldY + tent.worldY + bul.height >> 1;

               // The impact effect sits midway between the two boxes on the wrapped copy nearest
               // the player.
               spawn(1, middle, centerY);

               near = nearestWrapX(player.worldX);
               // The hazard is knocked away from the player's side at 12 units per tick on top of
               // the player's sideways speed.
               velX = player.velX + (player.worldX < near ? ACTOR_SPEED_X : -ACTOR_SPEED_X);
               velY = VERT_SPEED;
               setFrame(1);
               state = 5;
            }
         }
         break;

      case 4:
         if(worldY + APPEAR_OFFSET < player.worldY) { dead = true; break; }

         if(kind == KIND_HULK) {
            // On the first contact both halves switch to frame 1, and both die when this one's
            // animation ends.
            if(paired) {
               if(animDone) partner.dead = dead = true;
            } else if(collides(player)) {
               game.resetPosition();
               resetPower();
               setFrame(1);
               partner.setFrame(1);
               paired = true;
            }
         }
         break;

      case 5:
         if(animDone || worldY + APPEAR_OFFSET < player.worldY) {
            dead = true;
            break;
         }
         advance();
         // Knocked-away objects slow by 8 per tick and then reverse, but never move faster than 96
         // in the negative direction.
         velY -= VERT_SPEED_MOD;
         if(velY < -96) velY = -96;
         break;

      case 10:
         // The bonus is left alive here because the player removes it itself.
         if(animDone && this != bonus) dead = true;
         break;
      }

      updateScreenPos();
   }

   /**
    * Offsets from the head and tail sub-sprites are in quarter units and scale by the same 6/16 as
    * world positions.
    */
   private final void syncToParts() {
      worldX = player.worldX;
      worldY = player.worldY;
      int xOff = headSprite == null ? 0 : headSprite.anchorOffset << 2;
      int yOff = tailSprite == null ? 0 : tailSprite.anchorOffset << 2;
      screenX = player.screenX + (xOff * 6 / 16);
      screenY = player.screenY + (yOff * 6 / 16);
   }


   /**
    * Must run before start, since allocation takes existing objects from the pool.
    */
   public static void bind(Game g) {
      game = g;

      int i = 32;
      while(--i >= 0) pool[i] = new Ship();
   }

   public static void updateWorld() {
      // requestPause skips whole frames, including all input.
      if(freezeTimer > 0) { --freezeTimer; return; }
      if(pauseTimer > 0) --pauseTimer;

      if(started && deathTimer <= 0 && !finished) {
         if(input[1] > 0)
            if(game.tryConsumeShot()) resetPower();

         if(input[2] > 0)
            if(game.tryConsumeCharge()) { view.extendHold(12); aimed = true; }

         int dir = input[0];
         int oldTilt = tilt, accel = 0;

         int fwd = thrustA, bwd = thrustB, lat = thrustC;
         // Boost multiplies each thrust by 1.5, so 80 becomes 120.
         if(boostTimer > 0) { fwd += fwd>>1; bwd += bwd>>1; lat += lat>>1; }

         // Steering toward the current lean adds fwd, clamped at MAX_TILT: with tilt 390 and fwd
         // 80, only 10 is added. Steering against the lean adds lat, and no input eases back by
         // bwd.
         if(oldTilt < 0) {
            int step = -MAX_TILT - oldTilt;
            if(dir < 0) {
               if(step < 0)
                  { accel = -fwd; if(accel < step) accel = step; }
            } else if(dir > 0) accel = lat;
            else accel = bwd;
         } else if(oldTilt > 0) {
            int step = MAX_TILT - oldTilt;
            if(dir > 0) {
               if(step > 0) { accel = fwd; if(accel > step) accel = step; }
            } else if(dir < 0) accel = -lat;
            else accel = -bwd;
         } else {
            if(dir > 0) accel = fwd;
            else if(dir < 0) accel = -fwd;
         }

         if(!pastStart) accel = 0;
         tilt += accel;

         // Easing back without input snaps to zero rather than overshooting: a tilt of 10 minus 12
         // gives 0, not -2.
         if(dir == 0 && (tilt < 0 && oldTilt > 0 || tilt > 0 && oldTilt < 0))
            tilt = 0;

         // Before the start line power climbs by 100 per frame; after it, shake holds power, a
         // running boost counts down, and otherwise power recharges or drains.
         if(!pastStart) {
            if((power += KICKOFF_COST) > powerMax) power = powerMax;
         } else {
            if(shakeTimer > 0) --shakeTimer;
            else if(boostTimer > 0) {
               if(--boostTimer == 0) game.stopMovement();
            }
            else if(fuel > 0) {
               if(power <= powerMax) {
                  if((power += rechargeRate) > powerMax)
                     power = powerMax;
               } else if((power -= OVERCHARGE_COST) < powerMax)
                  power = powerMax;
            } else if((power -= DECAY_COST) < 0) power = 0;

            // Fuel burns once every 15 frames, never during boost. level is the number of burns
            // left: with decayRate 53 and 150 fuel it is 2, which sets warning.
            if(pulseTimer > 0) --pulseTimer;
            else {
               pulseTimer = PULSE_INTERVAL;
               if(boostTimer <= 0) {
                  if(fuel > 0) {
                     if((fuel -= decayRate) <= 0) {
                        bonusPending = true;
                        fuel = 0;
                     }
                  }
                  int level = fuel/decayRate;
                  if(!nearEnd) nearEnd = (level <= WARN_LEVEL_1);
                  if(!warning) warning = (level <= WARN_LEVEL_2);
               }
            }
         }
      }

      if(deathTimer > 0 && --deathTimer <= 0) { game.onReachTop(); return; }

      player.tick();
      // Ticks from the top down, so an entry swapped in from the end was already ticked this
      // frame. Objects spawned during the loop land at or past poolCount and first tick next
      // frame.
      int i = poolCount;
      while(--i >= 0) {
         Ship s;
         // The player is ticked separately above and is never swapped out here.
         if((s = pool[i]) != player) {
            s.tick();
            if(s.dead) { pool[i] = pool[--poolCount]; pool[poolCount] = s; }
         }
      }

      view.tick(player.screenX, player.screenY);
      Background.update(player);
      SpriteRenderer.advanceFrames();

      i = 3; while(--i >= 0) input[i] = 0;
      alarm = barrage = aimed = false;
   }

   /**
    * Builds a list ordered from higher layer to lower, and by rising worldY within a layer, so
    * lower layers and larger worldY are painted last.
    */
   public static void sortDrawOrder(int requirePriority) {
      drawHead = null;
      int i = poolCount;
      while(--i >= 0) {
         Ship s;
         if((s = pool[i]).dead) continue;
         if(requirePriority > 0 && !s.priority) continue;

         // insert into the list ordered by layer, then by depth
         Ship best = s, holder = null, s2 = drawHead;
         while(true) {
            int earlier = 0, depth = 0;
            if(s2 != null) {
               earlier = s2.worldY - best.worldY;
               depth = s2.layer - best.layer;
            }
            // An empty tail also ends the search, since both differences are then 0.
            if(depth < 0 || depth == 0 && earlier >= 0) break;
            holder = s2;
            s2 = s2.nextDrawn;
         }

         best.nextDrawn = s2;
         if(holder == null) drawHead = best;
         else holder.nextDrawn = best;
      }
   }

   /**
    * The player, kind 0, is drawn as its four part sprites at one point. Each sprite gets the
    * object's anchorOffset as the fourth argument.
    */
   public static void paintAll(Graphics g) {
      Ship sp = drawHead;
      while(sp != null) {
         int px = view.toScreenX(sp.screenX);
         int py = view.toScreenY(sp.screenY);
         int width = sp.anchorOffset;
         if(sp.kind == 0) {
            parts[0].draw(g, px, py, 0);
            parts[1].draw(g, px, py, 0);
            parts[2].draw(g, px, py, 0);
            parts[3].draw(g, px, py, 0);
         } else if(sp.kind == KIND_HULK && !sp.paired) {
            sp.frameList[0].draw(g, px, py, 0);
            sp.frameList[1].draw(g, px, py, width);
         } else if(sp.state == 10 && sp.frameIndex == 3) {
            sp.frameList[sp.frameIndex].draw(g, px, py, width);
            sp.frameList[sp.frameIndex].draw(g, px, py, width, true);
         } else {
            sp.frameList[sp.frameIndex].draw(g, px, py, width, sp.flipped);
         }
         sp = sp.nextDrawn;
      }
   }

   /**
    * Returns the next slot without resetting it, so the caller must set it up.
    */
   public static Ship allocate() { return pool[poolCount++]; }

   public static Ship spawnKind(int type) {
      Ship s = allocate(); s.setKind(type, null); return s;
   }

   /**
    * Despite its name, the argument is an effect-set frame index. The effect appears half the
    * object's height further along y.
    */
   private Ship spawnAbove(int state) {
      return spawn(state, worldX, worldY + (height >> 1));
   }

   // one-shot effect using a frame from the shared effect set
   private static Ship spawn(int type, int a_x, int a_y) {
      // Plays the chosen effect-set frame once with flags 1. The object's state is 10, so it dies
      // when its animation ends.
      Ship s = pool[poolCount++]; s.reset(); s.clearState();
      s.frameList = effectFrames;
      s.frameIndex = type;
      int frames = s.frameList[s.frameIndex].getFrameCount();
      s.animData = null;
      s.frameCount = frames;
      s.setPlayMode(1, 0);
      s.setFlags(1);
      s.placeAt(a_x, a_y);
      return s;
   }

   /**
    * Empties the pool and puts the player at x 960, the middle of the wrapped width. The two side
    * pieces then take their positions from the player.
    */
   public static void start(Scroller scroller) {
      view = scroller;
      poolCount = 0;

      (player = spawnKind(0)).placeAt(960, 0);
      bonus = null;

      (leftSide = spawnKind(1)).setStage(0, 0);
      leftSide.headSprite = leftSide.loadFrame(1,null);
      leftSide.syncToParts();

      (rightSide = spawnKind(2)).setStage(0, 0);
      rightSide.headSprite = rightSide.loadFrame(1,null);
      rightSide.syncToParts();

      started = pastStart = nearEnd = warning = bonusPending = false;
      finished = ended = false;
      alarm = barrage = aimed = false;
      sideShots = deathTimer = freezeTimer = pauseTimer = 0;
      int i = 3; while(--i >= 0) input[i] = 0;
   }

   public static void setInput(int idx, int value) { input[idx] = value; }

   /**
    * The alarm is only raised after the start line and before warning; it lasts one frame.
    */
   public static void triggerAlarm() { if(pastStart && !warning) alarm = true; }

   public static void requestPause() {
      int pause = 12;
      // Extends the freeze to 12 frames but never shortens a longer one.
      if(pause > freezeTimer) freezeTimer = pause;
   }

   /**
    * Scales m by progress toward PRIZE_Y, clamped at full: a y of 50000 with m 1000 gives 250.
    * long arithmetic keeps the product from overflowing.
    */
   public static int scaledDistance(long m) {
      int ly = player.worldY;
      if(ly > PRIZE_Y) ly = PRIZE_Y;
      return (int)(ly * m / PRIZE_Y);
   }

   /**
    * 5200 is the fuel cap, so 2600 fuel with w 100 gives 50.
    */
   public static int fuelRatio(int w) { return fuel * w / 5200; }

   /**
    * Boosted power can pass 900, so the result can exceed w.
    */
   public static int powerRatio(int w) { return power * w / 900; }

   public static boolean isNearEnd() { return nearEnd && !finished; }


   /**
    * Returns an array of sprites loaded from the sprite data.
    * Loads frames of the given sprite type.
    *
    * @param spriteType sprite type
    * @return an array of sprites loaded from the sprite data
    */
   public static Sprite[] loadFrameSet(int spriteType) {
      // Reads sprites one after another from the game's stream, so the order of calls decides
      // which data each set gets.
      int length = frameCounts[spriteType];
      Sprite[] result = new Sprite[length];

      for(int i = 0; i < length; ++i) {
         Sprite s = game.readSprite(frameWidths[spriteType][i], frameHeights[spriteType][i]);
         s.setOffset(offsetX[spriteType][i], offsetY[spriteType][i]);
         result[i] = s;
      }

      return result;
   }

   /**
    * Reads sets 1 to 18, skipping those with scene state 3, and then set 19 for effects. The
    * stream must hold them in that order.
    */
   public static void loadAllFrames() {
      for(int i = 1; i < 19; ++i) {
         if(sceneData[i][0] != 3)
            frameSets[i] = loadFrameSet(i);
      }

      effectFrames = loadFrameSet(19);
   }

   /**
    * Each slot group holds six records: it skips to the level's record and then past the rest, so
    * the next group starts cleanly. Levels must be 0 to 5.
    */
   private static Sprite loadSprite(int slot, int xCoord, int yCoord) {
      game.skipRecords(slot);
      Sprite s = game.readSprite(xCoord, yCoord);
      game.skipRecords(5 - slot);

      return s;
   }

   public static void loadParts() throws java.io.IOException {
      int i = 4; while(--i >= 0) parts[i] = null;

      GameCanvas.collectGarbage();

      // Groups are read in nose, armour, engine, fins order, matching the stream.
      parts[0] = loadSprite(noseLevel, 51, 30);
      parts[0].setOffset(25, 86);
      parts[1] = loadSprite(armourLevel, 39, 40);
      parts[1].setOffset(19, 56);
      parts[2] = loadSprite(engineLevel, 41, 26);
      parts[2].setOffset(20, 16);
      parts[3] = loadSprite(finsLevel, 75, 63);
      parts[3].setOffset(37, 61);
   }

   public static void setCourse(int[] info) {
      // info slots 0 to 3 hold part levels, 6 and 7 select the tank and pump fuel use, and 8 holds
      // the course index. Fuel starts at zero until addFuel.
      fuel = tilt = power = pulseTimer = shakeTimer = boostTimer = 0;
      noseLevel = info[0]; armourLevel = info[1]; engineLevel = info[2]; finsLevel = info[3];
      courseIndex = info[8];
      decayRate = DEFAULT_DECAY_RATE + tankFuelUse[info[6]] + pumpFuelUse[info[7]];
      rechargeRate = DEFAULT_RECHARGE + noseRecharge[noseLevel]+engineRecharge[engineLevel];
      powerMax = DEFAULT_POWER_MAX + noseTopSpeed[noseLevel] + engineTopSpeed[engineLevel];
      thrustA = DEFAULT_THRUST_A + finsSteer[finsLevel];
      thrustB = DEFAULT_THRUST_B + finsTurnBack[finsLevel];
      thrustC = DEFAULT_THRUST_C + finsReverse[finsLevel];
   }

   public static void addFuel(int amount) { fuel += amount; }

   private static void resetPower() {
      // Boost overcharges power: with powerMax 350 it becomes 350 + 131 + 130 = 611, which then
      // drains at 20 per frame once boost ends. Clearing warning lets the bonus effect return.
      power = powerMax + (powerMax * 6 >> 4) + 130;
      boostTimer = boostDuration[noseLevel];
      shakeTimer = 0;
      warning = false;
   }

   /**
    * One cycle of five used by the player's low-fuel drops; the two arrays are read with the same
    * index.
    */
   private static final int[] spawnDelays = {2, 3, 2, 4, 3};
   private static final int[] spawnKinds = {6, 7, 6, 6, 7};

   private static final int KIND_HULK = 3;
   private static final int KIND_PART = 4;

   private static final int MAX_TILT = 400;
   private static final int KICKOFF_COST = 100;
   private static final int DEFAULT_DECAY_RATE = 53;
   private static final int OVERCHARGE_COST = 20;
   private static final int CAN_FUEL = 150;
   private static final int PRIZE_Y = 200000;
   private static final int ACTOR_SPEED_X = 12;
   private static final int DEFAULT_RECHARGE = 20;
   private static final int DEFAULT_THRUST_A = 80;
   private static final int DEFAULT_THRUST_B = 12;
   private static final int DEFAULT_THRUST_C = 24;
   private static final int DEFAULT_POWER_MAX = 350;
   private static final int DECAY_COST = 50;
   private static final int PULSE_INTERVAL = 14;
   private static final int WARN_LEVEL_1 = 5;
   private static final int WARN_LEVEL_2 = 2;
   /**
    * Distance behind the player at which objects in states 2 to 5 are removed.
    */
   private static final int APPEAR_OFFSET = 400;
   private static final int HORIZ_SPEED = 12;
   private static final int VERT_SPEED = 64;
   private static final int VERT_SPEED_MOD = 8;

   public static int noseLevel, armourLevel, engineLevel, finsLevel;
   /**
    * Per-run values shared by every object: tilt and power drive the player's velocity, and fuel
    * burns over time.
    */
   private static int courseIndex, fuel, decayRate, tilt, power;
   private static int thrustA, thrustB, thrustC;
   private static int rechargeRate, powerMax, pulseTimer, shakeTimer, boostTimer;
}
