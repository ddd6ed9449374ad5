package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * Race scene: resolves the texts shown for display codes, tells which commands are
 * available and draws the mini-map.
 */
final class RaceScene extends Scene {
   private static final int[] workInts = new int[4];
   private static final int[] spareInts = new int[4];
   private static SceneData sceneData = new SceneData();
   private static int sharedCounter;
   private int stateCounter;
   private static short[] shortTable;
   /**
    * 4194304 / 655360 is 64 / 10, so this is 6.4 as 16.16 fixed point (about 419430).
    */
   private static final int DEFAULT_RATIO = MathUtil.div(4194304, 655360);
   private static final short[] FRAME_IDS = {165, 158, 151, 144, 200, 172, 179, 186, 193};
   private static final short[] FRAME_IDS_ALT;
   private static final int[][] FRAME_GRID;
   private int offsetX;
   private int offsetY;
   private int targetX;
   private int targetY;
   private int selectedIndex = -1;
   private int waitTicks = 0;
   private int elapsedTicks;
   private int stepIndex = 0;
   private short tileFrom;
   private short tileTo;
   private static int instanceCount;
   private int phase;
   private boolean active;
   private Car targetCar;
   private int arrayLength;
   private int raceMode;
   private byte subMode;
   private MiniMap hudLayer;
   private Transform menuLayer;
   private boolean isFocused;
   private int angle;
   private Car playerCar;
   private Car[] cars;
   private Car[] rivals;
   private int trackIndex;
   private int jumpTarget;
   private byte difficulty;
   private RaceRecord raceRecord;
   private long startTime;
   private boolean started;
   private AnimatedSprite introSprite;
   private AnimatedSprite dustSprite;
   private int bestLap;
   private int bytesB;
   private final TextBuilder effectQueue = new TextBuilder(32);
   private final TextBuilder eventQueue = new TextBuilder(32);
   private int boostBase;
   private int basketballMode;
   private int effectVolume;
   private int distanceTravelled;
   private TextBuilder hudText;
   private boolean disabled;
   private static final TextBuilder tempBuffer;
   private int donateCooldown;
   private boolean challengeFailed;

   /**
    * Returns the text shown for the given display code.
    */
   public final TextBuilder getImage(int key) {
      StringTable cat = this.renderer;
      TextBuilder result = cat.newBuilder();
      switch (key) {
         case 101 : {
            cat.appendNumber(this.playerCar.getTopSpeed() >> 12);
            result.append(" ");
            if (GameCanvas.isMetric()) {
               cat.append(this.renderer.getString(220));
            } else {
               cat.append(this.renderer.getString(221));
            }
            return result;
         }
         case 103 : {
            int[] save = this.game.getRecord(this.game.getCurrentTrack());
            switch (this.raceMode) {
               case 0 : {
                  TextBuilder nS = cat.newBuilder();
                  result = cat.newBuilder();
                  result.append(cat.getString(195));
                  result.append(" ");
                  this.game.formatTime(this.getBandCount(), 0, nS);
                  result.append(nS);
                  result.append(" ");
                  result.append(this.buildSpeedScreen());
                  result.append(" ");
                  result.append(cat.getString(226));
                  return result;
               }
               case 1 :
               case 2 : {
                  TextBuilder nb = cat.newBuilder();
                  result = cat.newBuilder();
                  result.append(cat.getString(195));
                  result.append(" ");
                  this.game.formatTime(this.getBandCount(), 0, nb);
                  result.append(nb);
                  result.append(" ");
                  result.append(this.buildSpeedScreen());
                  result.append(" ");
                  result.append(this.buildLapScreen());
                  return result;
               }
               case 3 : {
                  result = cat.newBuilder();
                  result.append(cat.getString(196));
                  result.append(" ");
                  result.append(GameCanvas.toDisplayUnits(save[2]) >> 16);
                  result.append(" ");
                  result.append(cat.getString(29));
                  result.append(" ");
                  TextBuilder ns = cat.newBuilder();
                  int tIdx = GameCanvas.toDisplayUnits(this.getTotalPositive());
                  this.game.formatDistance(tIdx, false, ns);
                  result.append(ns);
                  return result;
               }
               case 4 :
               case 5 : {
                  TextBuilder nb = cat.newBuilder();
                  result = cat.newBuilder();
                  result.append(cat.getString(195));
                  result.append(" ");
                  this.game.formatTime(this.getBandCount(), 0, nb);
                  result.append(nb);
                  return result;
               }
               case 6 : {
                  TextBuilder spMark = cat.newBuilder();
                  result = cat.newBuilder();
                  result.append(cat.getString(195));
                  result.append(" ");
                  this.game.formatTime(this.bestLap, 0, spMark);
                  result.append(spMark);
                  result.append(" ");
                  result.append(cat.getString(183));
                  result.append(" ");
                  result.append(this.bytesB);
                  result.append(" ");
                  return result;
               }
               case 7 : {
                  if (this.arrayLength > 0) {
                     int[] cntString = ArrayPool.getInstance().obtain(2);
                     cntString[0] = this.arrayLength;
                     // The second format argument is 5 once phase is past 23 and 8 otherwise.
                     cntString[1] = this.phase > 23 ? 5 : 8;
                     cat.format(result, cat.getString(228), cntString);
                     // Each obtain from the pool is paired with this release. It must run before
                     // returning so the pool is not left holding the array.
                     ArrayPool.getInstance().release();
                  } else {
                     result.append("");
                  }

                  return result;
               }
               default : {
                  return result;
               }
            }
         }
         case 168 : {
            switch (this.raceMode) {
               case 0 :
                  // share of the route already driven, in percent
                  result.append(MathUtil.mul(this.playerCar == null ? 0 : this.playerCar.isFinished() ? 65536
                        : MathUtil.div(this.playerCar.getDistance(), this.playerCar.getRoute().getLength()),
                        6553600) >> 16);
                  result.append("%");
                  return result;
               default :
                  return result.append("");
            }
         }
         case 153 : {
            if (this.getRank() != -1) {
               result = this.game.formatRank(this.getRank(), result);
            }
            return result;
         }
         case 104 : {
            cat.appendNumber(0);
            return result;
         }
         case 106 : {
            switch (this.basketballMode) {
               case 3 :
               case 4 :
                  return this.hudText;
               default :
                  return result;
            }
         }
         case 105 : {
            return cat.getString(207).bind(this.boostBase);
         }
         case 107 : {
            return this.eventQueue;
         }
         case 169 : {
            return this.effectQueue;
         }
         case 157 : {
            result.append("");
            return result;
         }
         case 158 : {
            result.append("");
            return result;
         }
         case 140 : {
            return result.append(this.renderer.getString(195));
         }
         case 147 : {
            this.game.formatTime(this.getBandCount(), 0, result);
            return result;
         }
         case 141 : {
            return result.append(this.renderer.getString(194));
         }
         case 148 : {
            byte rk;
            // Only ranks 1 to 3 get their own strings (119 to 121). Any other rank, including -1
            // for no rank, falls back to string 6.
            if ((rk = this.getRank()) == 3) {
               return this.renderer.getString(121);
            } else if (rk == 2) {
               return this.renderer.getString(120);
            } else {
               return rk == 1 ? this.renderer.getString(119) : this.renderer.getString(6);
            }
         }
         case 142 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 4 :
               case 5 :
               case 6 :
                  result.append(this.renderer.getString(188));
                  break;
               case 3 :
                  result.append(this.renderer.getString(189));
            }
            return result;
         }
         case 149 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 4 :
               case 5 :
               case 6 :
                  cat.appendNumber(GameCanvas.toDisplayUnits(this.playerCar.getAverageSpeed() >> 12));
                  cat.append(" ");
                  if (GameCanvas.isMetric()) {
                     result.append(this.renderer.getString(220));
                  } else {
                     result.append(this.renderer.getString(221));
                  }
                  break;
               case 3 :
                  TextBuilder tmp = this.renderer.newBuilder();
                  int carIndex = GameCanvas.toDisplayUnits(this.getTotalPositive());
                  this.game.formatDistance(carIndex, false, tmp);
                  result.append(tmp);
                  result.append(" ");
                  if (GameCanvas.isMetric()) {
                     result.append(this.renderer.getString(220));
                  } else {
                     result.append(this.renderer.getString(221));
                  }
            }

            return result;
         }
         case 143 : {
            switch (this.raceMode) {
               case 1 :
               case 2 :
                  result.append(this.renderer.getString(177));
                  break;
               default :
                  result.append("");
            }
            return result;
         }
         case 150 : {
            switch (this.raceMode) {
               case 1 :
               case 2 :
                  this.game.formatTime(this.jumpTarget, 0, result);
                  break;
               default :
                  result.append("");
            }

            return result;
         }
         case 144 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
                  result.append(this.renderer.getString(186));
                  break;
               case 5 :
               case 6 :
                  result.append(this.renderer.getString(187));
            }
            return result;
         }
         case 151 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  // The fall-through into default only reaches break. Modes outside 0-6 leave the
                  // text empty.
                  this.game.formatNumber(this.distanceTravelled, result);
               default :
                  break;
            }

            return result;
         }
         case 145 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  result.append(this.renderer.getString(185));
               default :
                  break;
            }
            return result;
         }
         case 152 : {
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  this.game.formatNumber(this.effectVolume, result);
               default :
                  break;
            }

            return result;
         }
         case 146 : {
            if (this.disabled) {
               return result.append("");
            }
            switch (this.raceMode) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 5 :
                  // For modes 0-3 and 5, string 184 is shown when the track needs a higher rating
                  // than the current one or a better (smaller) rank than the current one. Modes 4
                  // and 6 check only the rating.
                  if (GameCanvas.requiredRating(this.game.getCurrentTrack()) > this.game.currentRating) {
                     return result.append(this.renderer.getString(184));
                  }

                  if (GameCanvas.requiredRank(this.game.getCurrentTrack()) < this.game.currentRank) {
                     return result.append(this.renderer.getString(184));
                  }
                  break;
               case 4 :
               case 6 :
                  if (GameCanvas.requiredRating(this.game.getCurrentTrack()) > this.game.currentRating) {
                     return result.append(this.renderer.getString(184));
                  }
            }

            return result.append("");
         }
         case 159 : {
            if (this.getRank() == -1) {
               result.append(this.renderer.getString(192));
            } else {
               result.append(this.renderer.getString(193));
            }

            return result;
         }
         case 66 : {
            return this.renderer.appendHeader(result);
         }
         case 67 : {
            return GameCanvas.formatLaps(this.getLapsRemaining, result);
         }
         case 86 : {
            int cType;
            // Places are zero-based. The first three have their own strings and the rest are shown
            // as place + 1, so place 3 reads 4.
            switch (cType = this.playerCar.getPlace()) {
               case 0 : {
                  this.renderer.appendString(179);
                  return result;
               }
               case 1 : {
                  this.renderer.appendString(180);
                  return result;
               }
               case 2 : {
                  this.renderer.appendString(181);
                  return result;
               }
               default : {
                  this.renderer.appendNumber(cType + 1);
                  return result;
               }
            }
         }
         case 88 : {
            return this.renderer.getString(195);
         }
         case 89 : {
            if (this.game.isCareerMode()) {
               int engDamagePercentLvl = this.effectVolume;
               this.game.formatNumber(engDamagePercentLvl, result);
            }
            // The cases that break instead of returning end at the final return result below.
            break;
         }
         case 92 : {
            this.renderer.appendNumber(0);
            break;
         }
         case 93 : {
            this.game.appendTime(this.jumpTarget, result);
            break;
         }
         case 96 :
         case 110 : {
            if (this.phase != 0) {
               this.renderer.appendString(this.getScreenId());
            }
            break;
         }
         case 97 :
         case 109 : {
            if (this.phase != 0) {
               this.renderer.appendString(79);
            }
            break;
         }
         case 100 : {
            GameCanvas.appendTier(this.getSpeedTier(), result);
            break;
         }
         case 108 : {
            return this.raceMode == 7 ? this.renderer.getString(214) : this.renderer.getString(48);
         }
         case 112 : {
            if (this.resources.screenId == 48) {
               this.renderer.appendString(this.getScreenId());
               break;
            }
            if (this.resources.screenId != 55 && this.resources.screenId != 56 && this.resources.screenId != 57) {
               break;
            }
            // The check above limits screenId to 55, 56 or 57 here, so stringId is always set
            // before the lookup.
            int stringId = -1;
            switch (this.resources.screenId) {
               case 55 :
                  stringId = 47;
                  break;
               case 56 :
                  stringId = 198;
                  break;
               case 57 :
                  stringId = 52;
                  break;
               default :
                  break;
            }
            return cat.getString(stringId);
         }
         case 113 : {
            if (this.resources.screenId == 48) {
               this.renderer.appendString(79);
               break;
            }
            switch (this.resources.screenId) {
               case 55 :
               case 56 :
                  return cat.getString(205);
               case 57 :
                  return cat.getString(48);
               default :
                  // Other screens get the shared static buffer rather than a fresh builder.
                  return tempBuffer;
            }
         }
         // Codes not handled here are resolved by the game object into result.
         default : {
            return this.game.getText(key, result);
         }
      }

      return result;
   }

   /**
    * The stat keys are single bits (1 << 20, 1 << 7, 1 << 18). The career value is written only in
    * career mode, and the car stats are skipped while stats are locked.
    */
   private void applyFlags() {
      if (this.game.isCareerMode()) {
         this.game.setStat(1048576, this.game.getCareerValue());
      }

      if (!this.game.isStatsLocked()) {
         this.game.setStat(128, this.playerCar.getPrimaryStat());
         this.game.setStat(262144, this.playerCar.getSecondaryStat());
      }
   }

   private void setBusy(boolean challengeFailed) {
      // Starts a 600-tick cooldown. getCount hides command 22 in alternating 100-tick blocks while
      // it runs.
      this.donateCooldown = 600;
      this.challengeFailed = challengeFailed;
   }

   /**
    * Returns -1 when the command is unavailable in the current state and 0 otherwise. Command 3 is
    * never available.
    */
   public final int getCount(int command) {
      int dc = this.resources.screenId;
      switch (command) {
         case 3 :
            return -1;
         case 18 :
            if (!this.renderer.canMove(-1)) {
               return -1;
            }
            break;
         case 19 :
            if (!this.renderer.canMove(1)) {
               return -1;
            }
            break;
         case 21 :
            if (dc != 41 && dc != 39 && dc != 49) {
               return -1;
            }
            break;
         case 22 : {
            int shown;
            if (this.donateCooldown > 0) {
               // blinks in steps of 100 ticks while the cooldown runs
               if (this.donateCooldown / 100 % 2 != 0) {
                  shown = 0;
               } else {
                  shown = 1;
               }
            } else {
               // With no cooldown running, the command is hidden while the current screen is
               // listed in resources and they are active.
               int currentId = this.resources.screenId;
               if (this.resources.indexOf(currentId) != -1 && this.resources.isActive()) {
                  shown = 0;
               } else {
                  shown = 1;
               }
            }
            if (shown == 0) {
               return -1;
            }
            break;
         }
         case 25 :
            if (this.raceMode == 7) {
               return -1;
            }
            break;
         case 26 :
            // Command 26 is offered only in career mode and never in race mode 7.
            if (this.raceMode != 7 && this.game.isCareerMode()) {
               break;
            }
            return -1;
         default :
            break;
      }
      return 0;
   }

   public final void drawFrame(final Graphics graphics, int part, int left, int top, int right, int bottom) {
      switch (part) {
         case 2 : {
            int height = bottom - top;
            int width = right - left;
            if (this.isFocused) {
               // The sprite is only requested until it is ready, so the focused frame is missing
               // until then. The unfocused frame is drawn straight away. Both use the same -6
               // offset around the box.
               if (this.dustSprite.isReady()) {
                  this.dustSprite.draw(graphics, left - 6, top - 6);
               } else {
                  // While the sprite is not ready the request is repeated on each draw and nothing
                  // is painted for the focused frame.
                  this.dustSprite.request(255, 4);
               }
            } else {
               FrameRenderer.draw(graphics, 254, 0, left - 6, top - 6);
            }

            // the mini-map zooms out as the car gets faster
            int speed;
            int zoom;
            // Fixed-point 16.16 zoom that falls linearly with speed, capped at 0.8 (52428). At
            // speed 0 it is 1.5 (98304). 8738 is about 2/15 and -45876 about -0.7, so at speed 7.5
            // (491520) it gives 1.5 - 1.0*0.7 = 0.8. The curve therefore meets the cap with no
            // jump.
            if ((speed = this.playerCar.getSpeed()) < 491520) {
               zoom = 98304 + MathUtil.mul(MathUtil.mul(speed, 8738), -45876);
            } else {
               zoom = 52428;
            }

            int carX = this.playerCar.getPosition().getX();
            int carY = this.playerCar.getPosition().getY();
            // The caller's clip is saved here and put back after painting. The map is then cut to
            // the box, and later drawing keeps the clip it had before.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            this.menuLayer.reset();
            // Order matters. The map is scaled by -zoom, which mirrors both axes, and then shifted
            // by +car*zoom, so the car's own position maps to zero. It is then rotated by angle
            // and moved to the box centre, where the marker below is drawn. The shifts are 16.16,
            // hence the << 16.
            this.menuLayer.translate((left << 16) + (width >> 1 << 16), (top << 16) + (height >> 1 << 16));
            this.menuLayer.rotate(this.angle);
            this.menuLayer.translate(MathUtil.mul(carX, zoom), MathUtil.mul(carY, zoom));
            this.menuLayer.scale(-zoom, -zoom);
            this.hudLayer.setTransform(this.menuLayer);
            graphics.setClip(left, top, width, height);
            this.hudLayer.paint(graphics);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(16776960);
            // A 3x3 yellow (0xFFFF00) dot for the player. The -1 puts its middle pixel on the box
            // centre, where the transform above places the car.
            graphics.fillRect(left + (width >> 1) - 1, top + (height >> 1) - 1, 3, 3);
            return;
         }
         case 6 : {
            this.renderer.drawBox(left, top, right, bottom, 26);
            break;
         }
         default :
            break;
      }
   }
}
