package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen
{
   private static final int[] scratchA = new int[4];
   private static final int[] scratchB = new int[4];
   private static final int[] scratchC = new int[2];
   private static Blitter blitter = new Blitter();
   private static int clockTimer;
   private static short[] scaleTable;
   private static short[] angleTable;
   private static final int BASE_SCALE = MathUtil.div(65536, MathUtil.mul(131, 4194304));
   private static final int FIXED_SCALE = MathUtil.div(4194304, 655360);
   private static int frameCounter;
   private static final short[] SEGMENT_IDS = new short[]{
      221, 220, 219, 218, 216, 222, 223, 224, 225
   };
   private static final short[] SPRITE_TYPES;
   private static final short[] SPRITE_FRAMES;
   private int offsetX;
   private Image carImage;
   private int[] bandInfo;
   private int rotX;
   private int[] carSpeeds;
   private int offsetY;
   private int rotY;
   private int cameraPos;
   private short[] segmentFlags;
   private int queuedCount;
   private int lastSegment = -1;
   private int lastBackground = -1;
   private int queueCursor = 0;
   private int[] arcTable = null;
   private int boundsLeft;
   private int boundsTop;
   private int boundsRight;
   private int boundsBottom;
   private int brakeTimer;
   private boolean crashed = false;
   private AnimSprite hud;
   private short baseOffset;
   private short extraLength;
   private static int raceCounter;
   private int phase;
   private boolean boostTriggered;
   private Car leadCar;
   private int stage;
   private byte segmentCount;
   private byte flagMask;
   private int markerPosition;
   private int markerSegment;
   private int finishPosition;
   private int finishSegment;
   private int[] bitMask = new int[]{
      0, 0, 0
   };
   private Car playerCar;
   private Car[] cars;
   private int[][] drawQueue;
   private Car[] cars2;
   private Car[] aiCars;
   private Car aheadCar;
   private int currentSpeed;
   private int airStartSpeed;
   private byte maxLaps;
   private Track trackData;
   private int[] objX;
   private int[] objY;
   private short[] objSegment;
   private byte[] objType;
   private boolean[] objSpawned;
   private int inputFlags;
   private int boostCharges;
   private boolean isPaused;
   private int carCount;
   private final int displayWidth = super.game.getScreenWidth();
   private final int displayHeight = super.game.getScreenHeight();
   private int[] bufferPoints = new int[4];
   private int cycleTimer = 4000;
   private int stateBits;
   private int stateMask;
   private int bonusState;
   private int bonusFrame;
   private int bonusBase;
   private int bonusMode;
   private int scoreTotal;

   private void queueSpriteQuad(
      int sprite1, int sprite2, int dist1, int dist2, int x1, int x2, int layer)
   {
      this.queueSprite(sprite1, dist1, x1, layer);
      this.queueSprite(sprite2, dist1, x2, layer);
      this.queueSprite(sprite2, dist2, x1, layer);
      this.queueSprite(sprite1, dist2, x2, layer);
   }

   private void queueSprite(int sprite, int start, int lane, int layer)
   {
      // Once 100 entries are queued, further sprites are dropped without any signal.
      if (this.queuedCount >= 100)
      {
         return;
      }
      // Scenery sprites fill the draw queue from its last slot downwards.
      int slot = 99 - this.queuedCount;
      int[] entry = this.drawQueue[slot];
      entry[0] = sprite;
      entry[1] = 1;
      entry[2] = start;
      entry[3] = lane;
      entry[4] = 0;
      entry[5] = 0;
      entry[6] = 0;
      entry[7] = 0;
      entry[8] = 0;
      entry[9] = layer;
      this.queuedCount++;
   }

   private void queueSegmentRange(
      int layer,
      int sprite,
      int lane,
      int startDist,
      int endDist,
      int startZ,
      int origin,
      int[] cons)
   {
      int first = this.queueCursor;
      int slot = first;
      int[][] queue = this.drawQueue;
      int[] entry = queue[first];
      int scale = scaleTable[layer] << 15;
      int base = cons[layer];
      int dist = this.distanceAhead(origin, entry[2]);
      // Nothing is updated unless the entry at the cursor lies closer than arcTable[0]. In that
      // case the cursor is stored back unchanged.
      if (dist < this.arcTable[0])
      {
         // This walks the queue downward from the saved cursor and wraps from 0 to 99, treating
         // the array as a ring. It stops at the first entry whose distance falls outside
         // (startDist, endDist], or after a full lap back to the first slot, so no entry is
         // rewritten twice in one call.
         for (; dist > startDist && dist <= endDist;
              dist = this.distanceAhead(origin, (entry = queue[slot])[2]))
         {
            entry[7] = lane +
               (MathUtil.mul(MathUtil.mul(entry[3], scale), 52428) >> 16) + base;
            entry[8] = sprite;
            entry[6] = dist;
            entry[5] = startZ;
            entry[4] = layer;
            if (--slot < 0)
            {
               slot += 100;
            }
            if (first == slot)
            {
               break;
            }
         }
      }
      // The cursor is left on the first slot that failed the range test, so the next call resumes
      // there instead of rescanning.
      this.queueCursor = slot;
   }

   /**
    * This is a bubble sort ascending by position. Each pass fixes the largest remaining entry at
    * the end, so the scan range shrinks by one. An empty list falls straight through. Every
    * element must be non-null.
    */
   private void sortByPosition()
   {
      int swapper = 0;
      Car[] list = this.cars2;
      int max = list.length - 1;
      while (swapper == 0)
      {
         swapper = 1;
         for (int i = 0; i < max; ++i)
         {
            int x = list[i].getPosition();
            if (list[i + 1].getPosition() < x)
            {
               Car temp = list[i];
               list[i] = list[i + 1];
               list[i + 1] = temp;
               swapper = 0;
            }
         }
         max--;
      }
   }

   private void sortDrawOrder()
   {
      Car[] cards = this.aiCars;
      int count = cards.length;
      int swapped = 0;
      int n = count - 1;
      while (swapped == 0)
      {
         swapped = 1;
         for (int i = 0; i < n; ++i)
         {
            int onTrack;
            int x = cards[i].getPosition();
            int nextPos = cards[i + 1].getPosition();
            int curLap = cards[i].getLap();
            int nextLap = cards[i + 1].getLap();
            boolean curRet = cards[i].isRetired();
            boolean nextRet = cards[i + 1].isRetired();
            // Retired cars move toward index 0, below every car still racing. Two cars on the same
            // footing are compared by lap then position when flagMask bit 0 is set, and by
            // position alone otherwise.
            if (curRet && !nextRet)
            {
               onTrack = 1;
            }
            else if (curRet || !nextRet)
            {
               if ((this.flagMask & 0x1) != 0)
               {
                  if (nextLap < curLap)
                  {
                     onTrack = 1;
                  }
                  else if (curLap == nextLap && nextPos < x)
                  {
                     onTrack = 1;
                  }
                  else
                  {
                     onTrack = 0;
                  }
               }
               else if (nextPos < x)
               {
                  onTrack = 1;
               }
               else
               {
                  onTrack = 0;
               }
            }
            else
            {
               onTrack = 0;
            }
            if (onTrack != 0)
            {
               Car temp = cards[i];
               cards[i] = cards[i + 1];
               cards[i + 1] = temp;
               swapped = 0;
            }
         }
         --n;
      }
      int before = this.playerCar.getPlace();
      for (int i = 0; i < count; ++i)
      {
         // The last index gets place 0, so the leader is place 0 and retired cars take the highest
         // numbers.
         cards[i].setPlace(count - i - 1);
      }
      // State bits are raised only when the player's place actually changes this call.
      if (before != this.playerCar.getPlace())
      {
         this.setStateBits(this.stateMask);
      }
   }

   private void updateScenery()
   {
      Track track = this.trackData;
      int position = this.playerCar.getPosition();
      // The behind point trails the car by 52428 and the ahead point leads the behind point by
      // 655360. Zones are tracked separately at each point, so despawning and spawning happen at
      // different times.
      int behindSegment = track.findSegment(position - 52428);
      int aheadSegment = track.findSegment(position - 52428 + 655360);
      int behindSection = track.getSection(behindSegment);
      int aheadSection = track.getSection(aheadSegment);
      int behindZone = track.getZone(behindSection);
      int aheadZone = track.getZone(aheadSection);
      boolean changed = false;
      // Leaving a zone at the behind point removes what it produced. Cars with flag 16 spawned
      // from that zone's objects are despawned, and queue entries tagged with the zone are
      // cleared.
      if (behindZone != this.lastSegment)
      {
         int oldZone = this.lastSegment;
         Car[] all = this.cars;
         for (int i = 0; i < all.length; i++)
         {
            Car car = all[i];
            short objectIndex = car.getObjectIndex();
            if (car.isActive() && car.hasFlag(16) && objectIndex >= 0 &&
               this.objSegment[objectIndex] == oldZone)
            {
               car.despawn();
            }
         }
         // oldZone is -1 before the first zone change, and entries cleared earlier also carry -1,
         // so this guard stops the scan from matching them.
         if (oldZone >= 0)
         {
            int[][] queue = this.drawQueue;
            int count = this.queuedCount;
            for (int i = 0; i < 100; i++)
            {
               int[] entry = queue[i];
               if (entry[9] == oldZone)
               {
                  entry[0] = -1;
                  entry[2] = 0;
                  entry[9] = -1;
                  count--;
               }
            }
            this.queuedCount = count;
         }
         changed = true;
      }
      this.lastSegment = behindZone;
      if (aheadZone != this.lastBackground)
      {
         int objectCount = this.objX.length;
         for (int i = 0; i < objectCount; i++)
         {
            Car car;
            if (this.objSegment[i] == aheadZone &&
               (super.game.getObjectFlags(this.objType[i]) & 0x10) == 0 &&
               (this.objType[i] != 4 && this.objType[i] != 5 || !this.objSpawned[i]) &&
               this.objType[i] != 11 && this.objType[i] != 12 &&
               this.objType[i] != 13 && this.objType[i] != 14 &&
               (car = this.spawnObject(this.objType[i], -1, this.objY[i], this.objX[i])) != null)
            {
               car.setObjectIndex((short) i);
               this.objSpawned[i] = true;
            }
         }
         if (this.cars2 != null && this.cars2[0] != null)
         {
            this.sortByPosition();
         }
         int segments = this.segmentCount;
         short[] flags = this.segmentFlags;
         int right = MathUtil.mul(91749, 91750);
         int left = -right;
         int farRight = MathUtil.mul(91749, 131072);
         int farLeft = -farRight;
         boolean reversed =
            1 == super.game.getTrackDirection(super.game.getTrackId());
         int start = track.getZoneStart(aheadZone);
         int length;
         // On a reversed track the zone ends at the previous zone's start. When the bounding start
         // is lower, as for the last zone wrapping to zone 0, the zone is taken to run to the
         // track end instead.
         if ((length = (reversed ?
            track.getZoneStart((aheadZone + segments - 1) % segments) :
            track.getZoneStart((aheadZone + 1) % segments)) - start) < 0)
         {
            length = track.getLength() - start;
         }
         // The sprite anchors split the zone into quarters. For example, start 1000 and length 400
         // give quarter 1100, middle 1200 and threeQuarter 1300.
         int middle = start + (length >> 1);
         int quarter = start + (length >> 2);
         int threeQuarter = middle + (length >> 2);
         short sceneryFlags = flags[aheadZone];
         if ((sceneryFlags & 1) != 0)
         {
            switch (super.game.getTheme())
            {
               case 1:
                  this.queueSprite(230, quarter, farLeft, aheadZone);
                  this.queueSprite(230, threeQuarter, farRight, aheadZone);
                  break;
               case 2:
               {
                  int firstSprite = 230;
                  int secondSprite = 231;
                  this.queueSprite(230, start, farRight, aheadZone);
                  this.queueSprite(231, quarter, farLeft, aheadZone);
                  // Odd zones swap sides or sprites, so the scenery alternates from one zone to
                  // the next.
                  if ((aheadZone & 1) != 0)
                  {
                     firstSprite = 232;
                     secondSprite = 230;
                  }
                  this.queueSprite(firstSprite, middle, farRight, aheadZone);
                  this.queueSprite(secondSprite, threeQuarter, farLeft, aheadZone);
                  break;
               }
               default:
                  break;
            }
         }
         if ((sceneryFlags & 2) != 0)
         {
            switch (super.game.getTheme())
            {
               case 0:
               {
                  int side = left;
                  if ((aheadZone & 1) == 0)
                  {
                     side = right;
                  }
                  this.queueSprite(243, start, side, aheadZone);
                  this.queueSprite(243, quarter, side, aheadZone);
                  this.queueSprite(243, middle, side, aheadZone);
                  this.queueSprite(243, threeQuarter, side, aheadZone);
                  break;
               }
               case 1:
                  this.queueSpriteQuad(243, 243, quarter - 78643, threeQuarter - 78643,
                                       left, right, aheadZone);
                  break;
               case 2:
                  this.queueSpriteQuad(233, 233, quarter - 78643, threeQuarter - 78643,
                                       left, right, aheadZone);
                  break;
               default:
                  break;
            }
         }
         byte theme;
         if ((sceneryFlags & 4) != 0 &&
            ((theme = super.game.getTheme()) == 2 || theme == 1))
         {
            int spritePos = start;
            for (int i = 0; i < 6; i++)
            {
               spritePos += 65536;
               this.queueSprite(240, spritePos, left, aheadZone);
            }
         }
         if ((sceneryFlags & 8) != 0)
         {
            int sprite = 229;
            switch (super.game.getTheme())
            {
               case 0:
                  sprite = 235;
                  break;
               case 1:
                  sprite = 244;
                  break;
               case 2:
                  sprite = 234;
                  break;
               default:
                  break;
            }
            this.queueSprite(sprite, start, left, aheadZone);
            this.queueSprite(sprite, middle, right, aheadZone);
            this.queueSprite(sprite, quarter, left, aheadZone);
            this.queueSprite(sprite, threeQuarter, right, aheadZone);
         }
         if ((sceneryFlags & 0x10) != 0)
         {
            if (super.game.getTheme() == 0)
            {
               if ((aheadZone & 1) == 0)
               {
                  this.queueSprite(237, quarter, left, aheadZone);
                  this.queueSprite(238, threeQuarter, right, aheadZone);
               }
               else
               {
                  this.queueSprite(237, quarter, right, aheadZone);
                  this.queueSprite(238, threeQuarter, left, aheadZone);
               }
            }
            else if ((aheadZone & 1) == 0)
            {
               this.queueSprite(241, quarter, left, aheadZone);
               this.queueSprite(242, threeQuarter, right, aheadZone);
            }
            else
            {
               this.queueSprite(241, quarter, right, aheadZone);
               this.queueSprite(242, threeQuarter, left, aheadZone);
            }
         }
         if ((sceneryFlags & 0x20) != 0)
         {
            if ((aheadZone & 1) == 0)
            {
               this.queueSprite(236, quarter, left, aheadZone);
               this.queueSprite(236, threeQuarter, right, aheadZone);
            }
            else
            {
               this.queueSprite(236, quarter, right, aheadZone);
               this.queueSprite(236, threeQuarter, left, aheadZone);
            }
         }
         if ((sceneryFlags & 0x40) != 0)
         {
            this.queueSpriteQuad(246, 246, quarter - 78643, threeQuarter - 78643,
                                 left, right, aheadZone);
         }
         if (this.stage != 6)
         {
            int markerPos = -1;
            // A finish position equal to the track length produces no finish marker. markerPos
            // stays -1 when neither marker falls in this zone.
            if (this.markerSegment == aheadZone && (this.flagMask & 2) == 0 &&
               this.playerCar.isRacing())
            {
               markerPos = this.markerPosition;
            }
            else if (this.finishSegment == aheadZone &&
               this.finishPosition != this.trackData.getLength())
            {
               markerPos = this.finishPosition;
            }
            if (markerPos != -1)
            {
               this.queueSprite(245, markerPos, 0, aheadZone);
            }
         }
         changed = true;
      }
      this.lastBackground = aheadZone;
      // The queue is bubble-sorted ascending by distance, and only on a zone change. New entries
      // are written before this sort, so it must stay after both the removal and the queueing
      // blocks.
      if (changed)
      {
         // Keep the draw queue ordered by distance.
         int[][] queue = this.drawQueue;
         int sorted = 0;
         while (sorted == 0)
         {
            sorted = 1;
            for (int i = 0; i < 99; i++)
            {
               int[] entry = queue[i];
               int[] next = queue[i + 1];
               if (entry[2] > next[2])
               {
                  queue[i] = next;
                  queue[i + 1] = entry;
                  sorted = 0;
               }
            }
         }
      }
   }

   public final void paint(Graphics graphics)
   {
      int state;
      // Nothing is drawn in states 40 and 37.
      if ((state = this.resources.state) != 40 && state != 37)
      {
         this.resources.paint(graphics, this.displayWidth, this.displayHeight);
         // Sprite 68 is drawn over the whole screen while the fade level is below 100.
         if (this.fadeLevel < 100)
         {
            this.renderer.drawSprite(graphics, 68, 0, 0,
                                     this.displayWidth, this.displayHeight, 0);
         }
      }
   }

   public final void handleKeypad(int[] times)
   {
      this.resources.handleInput(times);
      if (this.resources.isBlocking())
      {
         return;
      }
      int pressed = times[1];
      int held = times[0];
      switch (this.resources.state)
      {
         case 36:
         case 37:
            return;
         case 41:
         case 49:
         {
            Car player = this.playerCar;
            if (!player.isInputLocked())
            {
               // Controls and inputFlags are cleared on every call, so a key counts only while it
               // appears in the pressed mask.
               player.clearControls();
               player.setBraking(false);
               this.inputFlags = 0;
               if (isKeyPressed(32784, pressed))
               {
                  this.inputFlags |= 1;
               }
               if (isKeyPressed(65600, pressed))
               {
                  this.inputFlags |= 2;
               }
               // Boosting needs speed above 1310720, a spare charge and no boost already running.
               // In the tutorial stage it also needs canBoost's phase window.
               if (this.checkKeys(pressed, held, 8196, 0) &&
                  this.currentSpeed > 1310720 && this.boostCharges > 0 &&
                  (this.resources.state == 41 || this.resources.state == 49) &&
                  !player.isBoosting() && this.canBoost())
               {
                  player.setBoosting(true);
                  if (this.stage == 7 && this.phase == 11)
                  {
                     this.boostTriggered = true;
                  }
               }
               if (isKeyPressed(16640, pressed))
               {
                  if (player.getSpeed() >> 12 > 0)
                  {
                     super.game.playSound(7);
                  }
                  player.setBraking(true);
               }
            }
            // In the tutorial stage input ends here after the tutorial step check, so the code
            // after the switch is skipped.
            if (this.stage == 7)
            {
               switch (this.phase)
               {
                  case 5:
                     if (isKeyPressed(98640, pressed))
                     {
                        this.advanceTutorial();
                     }
                     break;
                  default:
                     break;
               }
               return;
            }
            break;
         }
         case 47:
            if (this.checkKeys(pressed, held, 4128, 1))
            {
               this.onSelect();
            }
            break;
         default:
            break;
      }
   }

   private static boolean isKeyPressed(int mask, int keys)
   {
      if ((mask & keys) != 0)
      {
         return true;
      }
      return false;
   }

   private boolean canBoost()
   {
      // In the tutorial stage boosting is allowed only in phases 11 through 23.
      if (this.stage == 7 && (this.phase < 11 || this.phase >= 24))
      {
         return false;
      }
      return true;
   }

   private static void alignCars(
      Car first, int limit, int gap, Car second, int extra, boolean toRight)
   {
      // The second car's limit is offset from the first's by gap plus extra, on the side given by
      // toRight. The drift speed grows with the heading difference, and its multiplier is capped
      // at 65536.
      int secondLimit = toRight ? limit + gap + extra : limit - gap - extra;
      int force = MathUtil.mul(655360, Math.min(65536,
         MathUtil.mul(Math.abs(first.getAngle() - second.getAngle()), 13429)));
      if (toRight)
      {
         first.setMaxX(limit);
         second.setMinX(secondLimit);
         second.setDriftSpeed(force);
      }
      else
      {
         first.setMinX(limit);
         second.setMaxX(secondLimit);
         second.setDriftSpeed(-force);
      }
      // The shift binds after the addition, so this tests against a quarter of the two cars'
      // combined length, not the second car's length shifted by two.
      if (first.distanceTo(second) < first.getLength() + second.getLength() >> 2)
      {
         int x = first.getX();
         int target = second.getTargetX();
         int scaledGap = MathUtil.mul(gap, 98304);
         int scaledExtra = MathUtil.mul(extra, 98304);
         if (toRight && x + scaledGap > target - scaledExtra)
         {
            second.setTargetX(x + scaledGap + scaledExtra);
            return;
         }
         if (!toRight && x - scaledGap < target + scaledExtra)
         {
            second.setTargetX(x - scaledGap - scaledExtra);
         }
      }
   }

   private static boolean isClose(Car car, Car other)
   {
      // Only pairs that include a player-driven car are ever tested.
      if (!car.isPlayerDriven() && !other.isPlayerDriven())
      {
         return false;
      }
      if (Math.abs(car.distanceTo(other)) > 78643)
      {
         return false;
      }
      if (Math.abs(car.lateralDistanceTo(other)) > 45875)
      {
         return false;
      }
      return true;
   }

   /**
    * Unlike isClose, this tolerates null cars and uses wider bounds.
    */
   private static boolean isNear(Car car, Car other)
   {
      if (car != null && other != null)
      {
         if (!car.isPlayerDriven() && !other.isPlayerDriven())
         {
            return false;
         }
         if (Math.abs(car.distanceTo(other)) > 196608)
         {
            return false;
         }
         if (Math.abs(car.lateralDistanceTo(other)) > 131072)
         {
            return false;
         }
         return true;
      }
      return false;
   }

   private static void pushApart(Car car, Car other)
   {
      int x = car.getX();
      int otherX = other.getX();
      int speed = other.getSpeed();
      if (!Car.isSameDirection(car, other))
      {
         speed -= car.getSpeed();
      }
      // The push grows with the other car's speed, or with the speed difference when the cars face
      // different directions, and is capped at speed 614400. With equal x no impulse is applied,
      // but steering is still reset.
      int push = MathUtil.mul(229376, MathUtil.div(Math.min(speed, 614400), 614400));
      if (x > otherX)
      {
         car.addImpulse(-push);
      }
      else if (x < otherX)
      {
         car.addImpulse(push);
      }
      car.setSteering(0, 0);
   }

   private void addScore(int points)
   {
      // Zero points neither show nor count.
      if (points != 0)
      {
         // During an active bonus in mode 4 the shown value includes bonusBase, but only the raw
         // points are added to the total.
         if (4 == this.bonusMode && this.bonusState != 0)
         {
            this.showScore(this.bonusBase + points);
         }
         else
         {
            this.showScore(points);
         }
         this.scoreTotal += points;
      }
   }

   private final void initViewport()
   {
      int width = this.displayWidth;
      int height = this.displayHeight;
      int[] rect = this.bufferPoints;
      rect[2] = this.displayWidth;
      rect[3] = 0;
      rect[0] = width;
      rect[1] = height - this.bufferPoints[3];
      this.texts.setLayout(3);
   }

   private final void setStateBits(int bits)
   {
      if (bits == -1)
      {
         // For -1 this clears bits 0x200 and 0x200000, except those also set in stateMask. With
         // stateMask 512, bit 0x200 survives.
         bits &= 0xffdffdff | this.stateMask;
      }
      this.stateBits |= bits;
   }

   private final void clearStateBits(int bits)
   {
      this.stateBits &= ~bits;
   }

   private final void updateStateBits(int elapsed)
   {
      switch (this.resources.state)
      {
         // These states reset the bits and return early. State 39 instead falls through to the
         // common updates.
         case 36:
            this.stateBits = 0;
            this.setStateBits(262144);
            return;
         case 38:
            this.stateBits = 0;
            this.setStateBits(393216);
            return;
         case 39:
            this.setStateBits(131072);
            break;
         case 42:
            this.stateBits = 0;
            this.setStateBits(131072);
            return;
         case 50:
            this.stateBits = 0;
            return;
         default:
            break;
      }
      this.setStateBits(16);
      if ((this.resources.state == 41 || this.resources.state == 39) && this.stage != 7)
      {
         this.setStateBits(1);
      }
      if (!this.isFrozen())
      {
         // The cycle timer repeats with a period of 4000 and never stays negative.
         this.cycleTimer -= elapsed;
         if (this.cycleTimer < 0)
         {
            this.cycleTimer += 4000;
         }
         if (this.bonusState != 0)
         {
            if (this.bonusState == 2)
            {
               int frame = this.bonusFrame;
               int lastFrame;
               int nextFrame;
               // The bonus animation advances by the elapsed time and is clamped at its last
               // frame. Reaching that frame ends the bonus.
               if ((lastFrame = this.renderer.getAnimEnd(37, frame)) <= frame + elapsed)
               {
                  nextFrame = lastFrame;
                  this.bonusState = 0;
               }
               else
               {
                  nextFrame = frame + elapsed;
               }
               this.bonusFrame = nextFrame;
            }
         }
      }
      switch (this.stage)
      {
         case 7:
            this.stateMask = 0;
            if (this.phase > 0)
            {
               this.setStateBits(524288);
            }
            else
            {
               this.clearStateBits(524288);
            }
            if (this.stage == 7)
            {
               this.clearStateBits(1048576);
            }
            break;
         default:
            this.stateMask = 512;
            this.setStateBits(this.stateMask);
            break;
      }
      this.clearStateBits(2);
      if (this.playerCar != null)
      {
         this.setStateBits(4);
      }
   }

   private Text buildPlaceText()
   {
      TextStore store = this.texts;
      Text text = store.createText();
      int place = this.playerCar.getPlace() + 1;
      int total = this.carCount;
      // The place is clamped to the range 1 to carCount, so an out-of-range getPlace never shows.
      int shown = Math.min(Math.max(place, 1), total);
      // The obtain and release calls are paired around the format call and must stay balanced.
      int[] args = IntArrayPool.getInstance().obtain(2);
      args[0] = shown;
      args[1] = total;
      store.format(text, store.getString(204), args);
      IntArrayPool.getInstance().release();
      return text;
   }

   private Text buildLapText()
   {
      TextStore store = this.texts;
      Text text = store.createText();
      int lap = this.playerCar.getLap() + 1;
      byte laps = this.maxLaps;
      // The lap is clamped to the range 1 to maxLaps, so the text never shows a lap past the last.
      int shown = Math.min(Math.max(lap, 1), laps);
      int[] args = IntArrayPool.getInstance().obtain(2);
      args[0] = shown;
      args[1] = laps;
      store.format(text, store.getString(203), args);
      IntArrayPool.getInstance().release();
      return text;
   }
}
