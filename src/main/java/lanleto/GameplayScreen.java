/*
 * Runs a menu and loading flow on top of an ActionTrack of numbered nodes. It reacts to node
 * enter, ready and leave events, supplies label text, item visibility, sprites and frames for the
 * current node, and sends menu commands on to RaceCanvas. On nodes 4 and 6, ticks run a
 * step-by-step loader that loads flagged images one per tick, raises loadProgress to 100 and then
 * moves to a follow-up node. selectCar, stepSelection and onNodeAnimationEnd share selectedCar,
 * iconId and pendingCar, and release the previous car image before the next one loads. blinkTimer
 * and pendingAction make a short timer that flashes item 22 and, when armed, sets the track idle
 * once it runs out.
 */
package lanleto;

import javax.microedition.lcdui.Graphics;

final class GameplayScreen extends GameScreen {
   /**
    * Track index last passed to setTrack; finishSelection and command 34 read it back, so setTrack
    * must run before either of them.
    */
   private int trackIndex = -1;
   /**
    * Record the loader is scanning in RaceCanvas.flagTable, where each record takes two longs.
    */
   private int recordScanPos;
   /**
    * Flagged images loaded so far in the current load pass; used with flaggedCount to scale
    * progress.
    */
   private int loadedCount;
   /**
    * 0 starts a new pass, 10 to 30 covers image loading, and then it steps to 97 and 100; label 67
    * draws it as a progress bar.
    */
   private int loadProgress;
   /**
    * Number of records whose flags have bit 2 set, counted once at the start of each pass.
    */
   private int flaggedCount;
   /**
    * Counted down by delta before the next load step, and reset to 0 each time the scan moves past
    * a record.
    */
   private int pauseTicks = 0;
   /**
    * Car whose image is loaded now; -1 means none is loaded, so dispose and selectCar skip the
    * unload.
    */
   private byte selectedCar = -1;
   /**
    * Upgrade slot being shown, 0 to 3, or -1 for none; labels 79 to 83, sprite 8 and commands 12
    * and 28 read it.
    */
   private byte selectedSlot = -1;
   /**
    * Scene drawn by sprite 6; stepSelection sets it to -1 while a new car waits to be loaded.
    */
   private int iconId = -1;
   /**
    * One reused buffer for the text of nodes 46 and 47; labels 98 and 99 return this same object.
    */
   private PackedString messageBuffer = new PackedString(256);
   /**
    * Tells tryShowMessage whether a message node is already open, so it replaces that node rather
    * than stacking another.
    */
   private boolean messageShown;
   /**
    * Last result of pollRatingRise; while nonzero, the loader stops routing, and sprites 9 and 10
    * and label 129 show it.
    */
   private int resultCode;
   /**
    * Time left on the blink, in the same units as the tick delta.
    */
   private int blinkTimer;
   /**
    * When true, the track is set idle as the blink timer runs out.
    */
   private boolean pendingAction;
   /**
    * Car waiting to be selected when the slide animation ends; -1 when none is waiting.
    */
   private int pendingCar = -1;
   /**
    * Direction of the pending switch, which chooses the closing segment (10 for forward, 8 for
    * back).
    */
   private int pendingDelta = 0;

   static {
      int[][] table = {{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553},
            {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801},
            {-29491, 16384, 45875, 0, 6553, 0}};
   }

   private final RaceCanvas app;
   private final WrappedText textRenderer;
   private final ActionTrack track;
   private final Animator settings;

   public GameplayScreen(RaceCanvas canvas, WrappedText text, ActionTrack track, Animator settings) {
      super(canvas, text, track, settings);
      this.app = canvas;
      this.textRenderer = text;
      this.track = track;
      this.settings = settings;
      canvas.getWidth();
   }

   /**
    * A new pass starts on the next tick of a loading node, because loadProgress 0 sends onTick to
    * the counting step.
    */
   public final void onStart() {
      this.loadProgress = 0;
   }

   public final void onPause() {
   }

   public final void onResume() {
      // On resume, either loading node starts the loader again from scratch.
      switch (this.track.currentNode()) {
         case 4:
         case 6:
            this.loadProgress = 0;
            break;
         default:
            break;
      }
   }

   /**
    * Unloads the selected car's image only if one was loaded, then unloads image group 2 and asks
    * the canvas to collect garbage.
    */
   public final void dispose() {
      RaceCanvas canvas = this.app;
      if (this.selectedCar != -1) {
         SceneData.unloadImage(canvas.getCarImageId(this.selectedCar));
      }

      RaceCanvas.unloadImages(2L);
      canvas.collectGarbage(false);
   }

   /**
    * The track animation moves forward first, then the blink timer, then the work for the current
    * node.
    */
   public final void onTick(int delta) {
      RaceCanvas canvas = this.app;
      this.track.update(delta);
      // blinkTimer is counted down by the elapsed delta. The pending action fires only once, on
      // the tick where the timer first reaches zero or below, and only if it was armed.
      if (this.blinkTimer > 0) {
         this.blinkTimer -= delta;
         if (this.blinkTimer <= 0 && this.pendingAction) {
            this.track.setCurrentIdle();
            this.pendingAction = false;
         }
      }

      switch (this.track.currentNode()) {
         case 4:
         case 6:
            // On loading nodes each tick sleeps 10 ms and yields, which gives other threads time
            // while images load.
            ResourceLoader loader = canvas.getResources();

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
            }

            Thread.yield();
            // The first step counts flagged records; the record at index i has its image id at 2i
            // and its flags at 2i+1, and bit 2 marks an image to load.
            if (this.loadProgress <= 0) {
               this.loadedCount = 0;
               this.flaggedCount = 0;
               this.recordScanPos = 0;

               for (int index = 0; index < canvas.flagEntryCount; index++) {
                  if ((RaceCanvas.flagTable[(index << 1) + 1] & 2L) != 0L) {
                     this.flaggedCount++;
                  }
               }

               // A value of 10 marks counting as done, so the next tick starts loading.
               this.loadProgress = 10;
            } else if (this.loadProgress < 30) {
               if (this.pauseTicks > 0) {
                  this.pauseTicks -= delta;
               } else {
                  int loaded = 0;

                  // at most one image is loaded per tick; a failed load is retried on the next tick
                  while (loaded <= 0 && this.recordScanPos < canvas.flagEntryCount) {
                     // Example: record 3 starts at offset 6, with its image id at 6 and its flags
                     // at 7.
                     int offset = this.recordScanPos << 1;
                     int imageId = (int) RaceCanvas.flagTable[offset];
                     long recordFlags = RaceCanvas.flagTable[offset + 1];
                     boolean retry = false;
                     if ((recordFlags & 2L) != 0L) {
                        if (SceneData.loadImage(loader, imageId)) {
                           loaded++;
                           this.loadedCount++;
                        } else {
                           retry = true;
                           // The break leaves recordScanPos where it is, so the same record is
                           // tried again next tick.
                           break;
                        }
                     }

                     // Records without bit 2 are skipped in the same loop without loading
                     // anything.
                     if (!retry) {
                        this.recordScanPos++;
                        this.pauseTicks = 0;
                     }
                  }

                  // The product comes before the division to keep integer precision. Example: 3 of
                  // 8 loaded gives 10 + 60/8 = 17, and all 8 give 30. With no flagged records
                  // progress goes straight to 30, which avoids dividing by zero.
                  if (this.flaggedCount > 0) {
                     this.loadProgress = 10 + 20 * this.loadedCount / this.flaggedCount;
                  } else {
                     this.loadProgress = 30;
                  }
               }
            } else if (this.loadProgress < 97) {
               this.loadProgress = 97;
            } else if (this.loadProgress < 100) {
               this.loadProgress = 100;
            }

            // At 100 the screen moves on every tick until the node changes.
            if (this.loadProgress >= 100) {
               // A career or tutorial run goes to node 48 on a rating rise, otherwise to the node
               // from bitMask, or to node 22 when that is -1.
               if (canvas.isCareerSelection() || canvas.isTutorialSelection()) {
                  // The move waits for the node's animation, and a rise is reported only once: a
                  // rise already found keeps its move to node 48.
                  if (this.resultCode != 0) {
                     return;
                  }
                  this.resultCode = this.app.pollRatingRise();
                  if (this.resultCode != 0) {
                     this.track.enterNode(48);
                     return;
                  }

                  int nextNode = this.app.bitMask();
                  if (nextNode != -1) {
                     this.track.enterNode(nextNode);
                     return;
                  }

                  this.track.enterNode(22);
                  return;
               }

               // Any other run goes to node 5 when consumeFirst returns true, or else to soft-key
               // node 7 or 8.
               if (this.app.consumeFirst()) {
                  this.track.enterNode(5);
                  return;
               }

               this.track.enterNode(this.pickSoftKey());
            }
            return;
         case 20:
            // Node 20 halts the canvas on every tick it stays current.
            canvas.halt();
            break;
         default:
            break;
      }
   }

   public final void paint(Graphics graphics) {
      // The track always fills the whole canvas size.
      this.track.draw(graphics, this.app.getWidth(), this.app.getHeight());
   }

   /**
    * textRenderer.mode is reset to -1 on entry to every node, before the node's own setup.
    */
   public final void onNodeEnter(int key) {
      RaceCanvas canvas = this.app;
      this.textRenderer.mode = -1;
      switch (key) {
         case 4:
            // Node 4 swaps layout image group 8 for group 2 before its loader runs.
            canvas.unloadLayoutImages(8);
            canvas.loadLayoutImages(2);
            return;
         case 6:
            canvas.requestPaint();
            return;
         case 9:
            // Node 9 shows the car in the selected row when there is one, or car 0 while not
            // unlocked. Otherwise it falls through and uses the current car, as node 48 does.
            if (canvas.getSelectedRow() != -1) {
               this.selectCar(canvas.getSelectedRow());
               return;
            }

            if (!RaceCanvas.isUnlocked()) {
               this.selectCar(0);
               return;
            }
            // falls through
         case 48:
            this.selectCar(RaceCanvas.getCurrentCar());
            break;
         case 10:
            // Node 10 resets the child at node 10's own list index.
            this.track.resetChild(this.track.getListIndex(10));
            return;
         case 23:
            this.selectCar(RaceCanvas.getCurrentCar());
            return;
         case 24:
            // The garage and sale nodes clear the slot highlight; node 31 starts at slot 0, so the
            // upgrade labels have a slot to show.
            this.selectCar(RaceCanvas.getCurrentCar());
            this.selectedSlot = -1;
            return;
         case 25:
            this.selectCar(RaceCanvas.getCarsForSale()[0]);
            this.selectedSlot = -1;
            return;
         case 29:
            this.selectCar(RaceCanvas.getCurrentCar());
            this.selectedSlot = -1;
            return;
         case 31:
            this.selectCar(RaceCanvas.getCurrentCar());
            this.selectedSlot = 0;
            return;
         default:
            break;
      }
   }

   public final void onNodeOnTop(int key) {
   }

   /**
    * The first switch can change the node (19 moves to 7 or 8), so the second switch reads
    * currentNode again and acts on the new node.
    */
   public final void onNodeReady(int action) {
      switch (this.track.currentNode()) {
         case 19:
            this.track.enterNode(this.pickSoftKey());
            this.app.setSfxEnabled(true);
            break;
         default:
            break;
      }

      // Each of these nodes is tied to a hint slot that showHintOnce shows at most once.
      switch (this.track.currentNode()) {
         case 22:
            this.showHintOnce(4);
            break;
         case 23:
            this.showHintOnce(6);
            break;
         case 35:
            this.showHintOnce(5);
            break;
         case 36:
            this.showHintOnce(0);
            break;
         case 37:
            this.showHintOnce(1);
            break;
         case 38:
            this.showHintOnce(2);
            break;
         case 40:
            this.showHintOnce(7);
            break;
         default:
            break;
      }

      // Uses the action argument, not the node: if it has a list index, the blink starts without
      // being armed.
      if (this.track.getListIndex(action) != -1) {
         this.startBlink(false);
      }
   }

   /**
    * Leaving 48 checks for another rating rise and, if there is one, enters 48 again, so each
    * further rise gets shown as well.
    */
   public final void onNodeLeave(int node) {
      if (node == 48) {
         this.resultCode = this.app.pollRatingRise();
         if (this.resultCode != 0) {
            this.track.enterNode(48);
         }
      }
   }

   /**
    * The same condition is checked twice; the inner check never changes the result. Once applied,
    * pendingCar goes back to -1 so the switch happens only once.
    */
   public final void onNodeAnimationEnd() {
      if (this.pendingCar != -1) {
         if (this.pendingCar != -1) {
            this.selectCar(this.pendingCar);
            if (this.pendingDelta > 0) {
               this.track.playSegment(10);
            } else {
               this.track.playSegment(8);
            }

            this.pendingCar = -1;
         }
      }
   }

   /**
    * Every key gets -2 on entry.
    */
   public final int getEnterAction(int key) {
      return -2;
   }

   public final int getExitAction(int key) {
      // While the track waits, every key gets -5; otherwise keys 2, 3, 5, 67 and 68 get -1 and all
      // others get -3.
      if (this.track.isWaiting()) {
         return -5;
      }

      switch (key) {
         case 2:
         case 3:
         case 5:
         case 67:
         case 68:
            return -1;
         default:
            return -3;
      }
   }

   /**
    * True from release until the blink timer runs out.
    */
   public final boolean isActive() {
      return this.pendingAction;
   }

   /**
    * Arms a 600-unit blink that sets the track idle when it ends.
    */
   public final void release() {
      this.startBlink(true);
   }

   /**
    * Selecting the car already selected does nothing, so entering nodes again does not reload its
    * image. Otherwise it resets the animator and unloads the old image. It then tries to load the
    * new one up to 8 times, yielding between tries, and the selection moves even if every try
    * fails.
    */
   private void selectCar(int car) {
      if (car != this.selectedCar) {
         this.settings.reset();
         RaceCanvas canvas = this.app;
         if (this.selectedCar != -1) {
            SceneData.unloadImage(canvas.getCarImageId(this.selectedCar));
         }

         // up to 8 attempts to load the car image
         for (int attempt = 0; attempt < 8 && !SceneData.loadImage(canvas.getResources(), canvas.getCarImageId(car)); attempt++) {
            RaceCanvas.yieldAndSleep();
         }

         this.iconId = canvas.getCarSceneId(car);
         this.selectedCar = (byte) car;
      }
   }

   /**
    * A track with status 2 also saves its fixed car as the selected row before the level is chosen
    * with the given mode.
    */
   private void setTrack(int index, int mode) {
      RaceCanvas canvas = this.app;
      this.trackIndex = index;
      if (canvas.getStatus(index) == 2) {
         canvas.setSelectedRowSaved(canvas.getFixedCar(index));
      }

      canvas.selectLevel(mode, this.trackIndex);
   }

   /**
    * Reads the event car and flags for trackIndex, so setTrack must come first. It then puts the
    * track in wait mode 1 on node 49.
    */
   private void finishSelection() {
      RaceCanvas canvas = this.app;
      byte car = canvas.getEventTrack(this.trackIndex);
      canvas.setRowIndex(canvas.getFlags4(this.trackIndex));
      canvas.setSelectedIndex(car);
      this.track.setModeWait(1, 49);
   }

   /**
    * Pulls the next queued message. The first one pushes node 46, and later ones replace it so the
    * node stack does not grow. The text is copied into messageBuffer because labels 98 and 99
    * return that buffer. An empty queue returns false and leaves messageShown unchanged.
    */
   private boolean tryShowMessage() {
      PackedString message;
      if ((message = this.app.nextMessage()) != null) {
         if (this.messageShown) {
            this.track.requestReplace(46);
         } else {
            this.track.requestPush(46);
         }

         this.messageBuffer.setLength(0);
         this.messageBuffer.append(message);
         this.messageShown = true;
         return true;
      }

      return false;
   }

   /**
    * A queued message comes before any hint. Otherwise the slot's unlock bit is set before node 47
    * is pushed, so the hint never shows twice. Slots not listed in the switch leave textId at -1.
    */
   private void showHintOnce(int slot) {
      if (this.tryShowMessage()) {
         return;
      }

      if (!RaceCanvas.hasUnlockBit(slot)) {
         this.app.setUnlockBit(slot);
         this.track.requestPush(47);
         int textId = -1;
         switch (slot) {
            case 0:
               textId = 146;
               break;
            case 1:
               textId = 147;
               break;
            case 2:
               textId = 148;
               break;
            case 4:
               textId = 108;
               break;
            case 5:
               textId = 111;
               break;
            case 6:
               textId = 109;
               break;
            case 7:
               textId = 110;
               break;
            default:
               break;
         }

         this.messageBuffer.setLength(0);
         this.messageBuffer.append(this.textRenderer.getText(textId));
      }
   }

   public final void onKeys(int[] input) {
      // Input arriving while the track is busy is dropped, not queued.
      if (this.track.isBusy()) {
         return;
      }

      this.track.handleInput(input);
   }

   /**
    * Tier 1 falls through to the tier 2 check when series 1 is closed. Example: tier 1, series 1
    * closed and series 2 open gives text 132.
    */
   private PackedString bannerFor(int tier) {
      RaceCanvas canvas = this.app;
      WrappedText text = this.textRenderer;
      switch (tier) {
         case 0:
            return text.getText(130);
         case 1:
            if (canvas.isSeriesOpen(1)) {
               return text.getText(131);
            }
         case 2:
            return !canvas.isSeriesOpen(2) ? text.getText(133) : text.getText(132);
         default:
            return text.getText(133);
      }
   }

   public final PackedString getLabelText(int id) {
      // A pool buffer is taken first; branches that return a fixed text leave it unused.
      PackedString label = this.textRenderer.nextPoolBuffer();
      if (id == 4) {
         this.app.fillAmount(RaceCanvas.getBalance(), label);
         return label;
      }

      // Label 7 is only filled on nodes 36 to 38, one per group; other nodes get the empty buffer.
      if (id == 7) {
         RaceCanvas canvas = this.app;
         WrappedText text = this.textRenderer;
         int score = canvas.firstUnavailable();
         int group;
         boolean bonusActive;
         switch (this.track.currentNode()) {
            case 36:
               group = 0;
               bonusActive = canvas.isEventAvailable(7);
               break;
            case 37:
               group = 1;
               bonusActive = canvas.isEventAvailable(15);
               break;
            case 38:
               group = 2;
               bonusActive = canvas.isEventAvailable(23);
               break;
            default:
               return label;
         }

         // Once a group's final is done, it shows how many flag bits the next tier needs. Example:
         // tier 1 with 27 bits gives 32 - 27 = 5, put into text 137 with tier name 142. A tier
         // above 2 returns text 138.
         if (canvas.isSeriesFinalDone(group)) {
            PackedString amount = text.nextPoolBuffer();
            text.nextPoolBuffer();
            PackedString template = text.getText(137);
            int remaining;
            PackedString tierName;
            if (canvas.getTier(group) == 0) {
               remaining = 24 - canvas.countGroupFlagBits(group);
               tierName = text.getText(141);
            } else if (canvas.getTier(group) == 1) {
               remaining = 32 - canvas.countGroupFlagBits(group);
               tierName = text.getText(142);
            } else {
               if (canvas.getTier(group) != 2) {
                  return text.getText(138);
               }

               remaining = 40 - canvas.countGroupFlagBits(group);
               tierName = text.getText(143);
            }

            canvas.appendNumber(remaining, true, amount);
            label.append(template.substitute(new PackedString[]{tierName, amount}));
            return label;
         }

         if (bonusActive) {
            return text.getText(136);
         }

         // Otherwise it shows how many more flag bits in total reach the unlock threshold for the
         // first unavailable event.
         int target = canvas.getUnlockThreshold(score);
         text.formatTemplate(label, text.getText(135), new int[]{target - canvas.totalFlagBits()});
         return label;
      }

      // Ids 34 to 57 show flag bits 0 to 23.
      if (id >= 34 && id <= 57) {
         RaceCanvas.appendFlagsAll(RaceCanvas.getFlagBits(id - 34), label);
         return label;
      }

      // Ids 10 to 33 map to events 0 to 23; for example id 15 is event 5. Events that are not
      // available show text 134.
      if (id >= 10 && id <= 33) {
         int bonus = id - 10;
         RaceCanvas canvas = this.app;
         if (canvas.isEventAvailable(bonus)) {
            return this.textRenderer.getText(canvas.getListTextId(bonus));
         }

         return this.textRenderer.getText(134);
      }

      switch (id) {
         case 5:
            this.app.fillAmount(this.app.getCost(this.selectedCar), label);
            return label;
         case 8:
            this.app.appendNumber(RaceCanvas.getTotalScore(), true, label);
            return label;
         case 9:
            return this.app.getRatingLabel();
         case 58:
            this.app.appendNumber(RaceCanvas.maxBest(), true, label);
            return label;
         case 59:
            return this.formatValue(this.app.countGroupFlagBits(0));
         case 60:
            return this.formatValue(this.app.countGroupFlagBits(1));
         case 61:
            return this.formatValue(this.app.countGroupFlagBits(2));
         case 62:
            return this.formatValue(this.app.totalFlagBits());
         case 63:
         case 96:
            return this.app.getLabelFor(this.track.currentNode());
         case 65:
         case 66:
            return this.textRenderer.formatPageInfo(label);
         case 67:
            return RaceCanvas.appendProgressBar(this.loadProgress, label);
         // Labels 79 to 82 show slots 0 to 3 of the selected car, highlighted when that slot is
         // selected.
         case 79: {
            byte level = RaceCanvas.getSlotValue(this.selectedCar, 0);
            this.app.fillSlot(level, this.selectedSlot == 0, label);
            return label;
         }
         case 80: {
            byte level = RaceCanvas.getSlotValue(this.selectedCar, 1);
            this.app.fillSlot(level, this.selectedSlot == 1, label);
            return label;
         }
         case 81: {
            byte level = RaceCanvas.getSlotValue(this.selectedCar, 2);
            this.app.fillSlot(level, this.selectedSlot == 2, label);
            return label;
         }
         case 82: {
            byte level = RaceCanvas.getSlotValue(this.selectedCar, 3);
            this.app.fillSlot(level, this.selectedSlot == 3, label);
            return label;
         }
         // Below level 4 this shows the price of the next level (level 2 shows the cost of level
         // 3); at level 4 it shows text 28.
         case 83: {
            byte level;
            if ((level = RaceCanvas.getSlotValue(this.selectedCar, this.selectedSlot)) < 4) {
               this.app.fillAmount(this.app.costFor(this.selectedCar, this.selectedSlot, level + 1), label);
            } else if (level >= 4) {
               return this.textRenderer.getText(28);
            }

            return label;
         }
         case 95:
            this.app.fillAmount(this.app.itemValue(this.selectedCar), label);
            return label;
         case 98:
         case 99:
            return this.messageBuffer;
         case 114:
            return this.textRenderer.getText(this.app.getCarTitleId(this.selectedCar));
         case 117:
            return CharCodec.textFor(0, 0, null);
         case 118:
            return CharCodec.textFor(1, 0, null);
         case 119:
            return CharCodec.textFor(2, 0, null);
         case 120:
            return CharCodec.textFor(3, 0, null);
         case 121:
            return CharCodec.textFor(4, 0, null);
         case 123:
            return this.bannerFor(0);
         case 124:
            return this.bannerFor(1);
         case 125:
            return this.bannerFor(2);
         case 129:
            return this.app.buildRatingLabel(this.resultCode);
         default:
            return this.app.getPanelLabel(id, label);
      }
   }

   private PackedString formatValue(int value) {
      // Text 59 followed by the number, in a fresh pool buffer.
      return this.textRenderer.nextPoolBuffer().append(this.textRenderer.getText(59)).append(value);
   }

   /**
    * Values 0 to 4 pass through unchanged, and anything else becomes -1, the frame index given to
    * scenes 153 and 154.
    */
   private static int toLevel(int value) {
      switch (value) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         case 4:
            return 4;
         default:
            return -1;
      }
   }

   private void startBlink(boolean pending) {
      // 600 units give six 100-unit phases of the item 22 blink.
      this.blinkTimer = 600;
      this.pendingAction = pending;
   }

   /**
    * Returns -1 to hide or disable an item and 0 otherwise. Items 1, 2, 7 and 8 are hidden when
    * their testCondition holds, and items 18 and 19 are hidden when the text cannot scroll that
    * way.
    */
   public final int getItemState(int item) {
      switch (item) {
         case 1:
            if (this.testCondition(1)) {
               return -1;
            }
            break;
         case 2:
            if (this.testCondition(3)) {
               return -1;
            }
            break;
         case 7:
            if (this.testCondition(13)) {
               return -1;
            }
            break;
         case 8:
            if (this.testCondition(14)) {
               return -1;
            }
            break;
         case 18:
            if (!this.textRenderer.canScroll(-1)) {
               return -1;
            }
            break;
         case 19:
            if (!this.textRenderer.canScroll(1)) {
               return -1;
            }
            break;
         case 20:
            // Item 20 is hidden on nodes 43 and 44 while series 1 or series 2 is closed.
            switch (this.track.currentNode()) {
               case 43:
                  if (!this.app.isSeriesOpen(1)) {
                     return -1;
                  }
                  return 0;
               case 44:
                  if (!this.app.isSeriesOpen(2)) {
                     return -1;
                  }
                  return 0;
               default:
                  return 0;
            }
         case 22: {
            boolean visible;
            if (this.blinkTimer > 0) {
               // blinks every 100 ticks while the timer runs
               visible = this.blinkTimer / 100 % 2 == 0;
            } else {
               // When the blink ends, the item is hidden only while the track is busy on a node
               // that has a list index.
               int node = this.track.currentNode();
               visible = !(this.track.getListIndex(node) != -1 && this.track.isBusy());
            }

            if (!visible) {
               return -1;
            }
            break;
         }
         case 23:
         case 24:
            // Items 23 and 24 (the arrows for cycling cars) appear only when the node's list has
            // more than one car.
            if (!this.hasMultiple()) {
               return -1;
            }
            break;
         default:
            break;
      }

      return 0;
   }

   public final void drawFrame(Graphics graphics, int part, int x, int y, int width, int height) {
      switch (part) {
         // Part 1 draws the rating bars; parts 3 and 4 draw text lines with different last
         // arguments.
         case 1:
            this.app.drawRatingBars(graphics, x, y, width, height);
            return;
         case 3:
            this.textRenderer.drawLines(x, y, width, height, 40);
            return;
         case 4:
            this.textRenderer.drawLines(x, y, width, height, 43);
            break;
         default:
            break;
      }
   }

   public final void drawSprite(Graphics graphics, int icon, int x, int y) {
      RaceCanvas canvas = this.app;
      switch (icon) {
         case 2:
            // Icon 2 draws the renderer's scene 60 over the whole canvas, ignoring x and y.
            this.track.renderer.draw(graphics, 60, 0, 0, this.app.getWidth(), this.app.getHeight(), 0);
            return;
         case 3:
            canvas.paintLevel(graphics);
            return;
         case 6:
            SceneData.drawScene(graphics, this.iconId, 0, x, y);
            return;
         case 8:
            // The slot frame is drawn only while a slot is selected, with the slot number as the
            // frame.
            if (this.selectedSlot != -1) {
               SceneData.drawScene(graphics, 147, this.selectedSlot, x, y);
            }
            break;
         case 9:
            SceneData.drawScene(graphics, 153, toLevel(this.resultCode), x, y);
            return;
         case 10:
            SceneData.drawScene(graphics, 154, toLevel(this.resultCode), x, y);
            return;
         case 11:
            SceneData.drawScene(graphics, 153, toLevel(canvas.getTier(0)), x, y);
            return;
         case 12:
            SceneData.drawScene(graphics, 153, toLevel(canvas.getTier(1)), x, y);
            return;
         case 13:
            SceneData.drawScene(graphics, 153, toLevel(canvas.getTier(2)), x, y);
            return;
         case 14:
            // Icon 14 uses frame 4 when everything is maxed and frame 0 otherwise.
            if (canvas.allMaxed()) {
               SceneData.drawScene(graphics, 153, toLevel(4), x, y);
               return;
            }

            SceneData.drawScene(graphics, 153, toLevel(0), x, y);
            return;
         default:
            break;
      }
   }

   /**
    * Conditions 19 to 42 map to events 0 to 23. Condition 48 is always false, and unknown
    * conditions are true.
    */
   public final boolean testCondition(int condition) {
      RaceCanvas canvas = this.app;
      switch (condition) {
         case 1:
            return RaceCanvas.isUnlocked();
         case 3:
            return canvas.isDialogActive();
         case 13:
            // Condition 13 holds while fewer cars are counted than the canvas has; condition 14
            // holds while more than one is counted.
            if (RaceCanvas.getCount() < canvas.getCarCount()) {
               return true;
            }

            return false;
         case 14:
            if (RaceCanvas.getCount() > 1) {
               return true;
            }

            return false;
         case 17:
            return canvas.isSeriesOpen(1);
         case 18:
            return canvas.isSeriesOpen(2);
         case 19:
            return canvas.isEventAvailable(0);
         case 20:
            return canvas.isEventAvailable(1);
         case 21:
            return canvas.isEventAvailable(2);
         case 22:
            return canvas.isEventAvailable(3);
         case 23:
            return canvas.isEventAvailable(4);
         case 24:
            return canvas.isEventAvailable(5);
         case 25:
            return canvas.isEventAvailable(6);
         case 26:
            return canvas.isEventAvailable(7);
         case 27:
            return canvas.isEventAvailable(8);
         case 28:
            return canvas.isEventAvailable(9);
         case 29:
            return canvas.isEventAvailable(10);
         case 30:
            return canvas.isEventAvailable(11);
         case 31:
            return canvas.isEventAvailable(12);
         case 32:
            return canvas.isEventAvailable(13);
         case 33:
            return canvas.isEventAvailable(14);
         case 34:
            return canvas.isEventAvailable(15);
         case 35:
            return canvas.isEventAvailable(16);
         case 36:
            return canvas.isEventAvailable(17);
         case 37:
            return canvas.isEventAvailable(18);
         case 38:
            return canvas.isEventAvailable(19);
         case 39:
            return canvas.isEventAvailable(20);
         case 40:
            return canvas.isEventAvailable(21);
         case 41:
            return canvas.isEventAvailable(22);
         case 42:
            return canvas.isEventAvailable(23);
         case 48:
            return false;
         default:
            return true;
      }
   }

   /**
    * The list size for the current node; nodes not listed count 0 and so return false.
    */
   private boolean hasMultiple() {
      RaceCanvas canvas = this.app;
      int count = 0;
      switch (this.track.currentNode()) {
         case 9:
            count = canvas.getAllCarIds().length;
            break;
         case 24:
         case 29:
         case 31:
            count = RaceCanvas.getCount();
            break;
         case 25:
            count = canvas.countCarsForSale();
            break;
         default:
            break;
      }

      return count > 1;
   }

   /**
    * Sound track 6 plays even when the node has no list to cycle.
    */
   private void cycleSelection(int delta) {
      RaceCanvas canvas = this.app;
      switch (this.track.currentNode()) {
         case 9:
            byte[] options = canvas.getAllCarIds();
            this.stepSelection(options, options.length, delta);
            break;
         case 24:
         case 29:
         case 31:
            this.stepSelection(RaceCanvas.getRoster(), RaceCanvas.getCount(), delta);
            break;
         case 25:
            this.stepSelection(RaceCanvas.getCarsForSale(), canvas.countCarsForSale(), delta);
            break;
         default:
            break;
      }

      this.app.playTrack(6);
   }

   /**
    * Looks up the selected car's position. If the car is not in the list, index ends at count, so
    * +1 wraps to 0 and -1 lands on count - 1.
    */
   private void stepSelection(byte[] cars, int count, int delta) {
      int index;
      for (index = 0; index < count && cars[index] != this.selectedCar; index++) {
      }

      // wrap around at both ends
      int next;
      // Example: count 3 with the car at index 2 and delta +1 gives 3, which wraps to 0.
      if ((next = index + delta) < 0) {
         next = count - 1;
      } else if (next >= count) {
         next = 0;
      }

      // The old image is released right away, but the new car is only loaded later in
      // onNodeAnimationEnd. Until then iconId is -1.
      if (this.hasMultiple()) {
         if (this.selectedCar != -1) {
            this.iconId = -1;
            SceneData.unloadImage(this.app.getCarImageId(this.selectedCar));
         }

         this.pendingCar = cars[next];
         this.pendingDelta = delta;
         // Forward plays segment 9 and backward plays segment 11; onNodeAnimationEnd then plays 10
         // or 8.
         if (delta > 0) {
            this.track.playSegment(9);
            return;
         }

         this.track.playSegment(11);
      }
   }

   /**
    * The result serves as a node id and, in command 32, as a level: 7 while a dialog is active,
    * otherwise 8.
    */
   private short pickSoftKey() {
      if (this.app.isDialogActive()) {
         return 7;
      }

      return 8;
   }

   public final void onCommand(int command, short value) {
      // The loop lets a command run again under another number; only command 10 does this, as
      // command 13.
      while (true) {
         RaceCanvas canvas = this.app;
         switch (command) {
            case 5:
               canvas.setMusicEnabled(value == 0);
               this.track.enterNode(2);
               return;
            case 6: {
               boolean unlocked;
               switch (value) {
                  case 44:
                     unlocked = this.app.isSeriesOpen(1);
                     break;
                  case 45:
                     unlocked = this.app.isSeriesOpen(2);
                     break;
                  default:
                     unlocked = true;
                     break;
               }

               // A locked series leaves the switch through break, and the return after the switch
               // ends the command without doing anything.
               if (unlocked) {
                  this.track.enterNode(value);
                  return;
               }
               break;
            }
            case 7:
               this.textRenderer.scrollBy(1);
               this.app.playTrack(6);
               return;
            case 8:
               this.textRenderer.scrollBy(-1);
               this.app.playTrack(6);
               return;
            case 9:
               this.track.enterNode(this.pickSoftKey());
               return;
            case 10:
               if (RaceCanvas.isUnlocked()) {
                  this.track.requestPush(14);
                  return;
               }

               // not ready yet: run the full reset of command 13
               value = 0;
               command = 13;
               continue;
            case 11: {
               int balance = RaceCanvas.getBalance();
               int cost = canvas.getCost(this.selectedCar);
               int step = canvas.itemValue(RaceCanvas.getCurrentCar());
               // Example: balance 500, cost 700, trade value of current car 300 and one car owned
               // gives node 27; with two cars owned it gives node 28.
               if (balance >= cost) {
                  this.track.requestPush(26);
                  return;
               }

               if (balance + step >= cost && RaceCanvas.getCount() == 1) {
                  this.track.requestPush(27);
                  return;
               }

               this.track.requestPush(28);
               return;
            }
            case 12: {
               byte slot = this.selectedSlot;
               byte car = this.selectedCar;
               byte level = RaceCanvas.getSlotValue(car, slot);
               // A level equal to the slot's price list length counts as maxed (node 34);
               // otherwise it checks whether the next level is affordable.
               if (level == RaceCanvas.getUpgradePrices()[slot].length) {
                  this.track.requestPush(34);
                  return;
               }

               if (RaceCanvas.getBalance() < canvas.costFor(car, slot, level + 1)) {
                  this.track.requestPush(33);
                  return;
               }

               this.track.requestPush(32);
               return;
            }
            case 13:
               // Starts a new game: car 0 is bought, upgraded once in slot 3 and made current, and
               // then progress is saved. The order matters because the car must be owned before it
               // is upgraded or selected.
               canvas.resetGame();
               canvas.unlock();
               canvas.buyCar((byte) 0);
               canvas.upgrade(0, 3);
               canvas.setCurrentCar((byte) 0);
               canvas.setCarIndex(0);
               canvas.saveProgress();
               // On node 14 the result node replaces it instead of being stacked on top.
               if (this.track.currentNode() == 14) {
                  this.track.requestReplace(15);
                  return;
               }

               this.track.requestPush(15);
               return;
            case 14:
               canvas.resetGame();
               canvas.saveProgress();
               this.track.enterNode(this.pickSoftKey());
               return;
            case 15:
               canvas.halt();
               return;
            case 16:
               canvas.setMusicEnabled(!RaceCanvas.isMusicEnabled());
               return;
            case 17:
               canvas.setDialogVisible(true);
               return;
            case 18:
               canvas.setVibrationEnabled(!RaceCanvas.isVibrationEnabled());
               return;
            case 19:
               // The codec and canvas language change first and are saved, then the flow goes to
               // node 1 from node 0 or to node 10 from anywhere else.
               CharCodec.setCurrent(value);
               this.app.setLanguage(value);
               this.app.saveSettings();
               if (this.track.currentNode() == 0) {
                  this.track.enterNode(1);
                  return;
               }

               this.track.enterNode(10);
               return;
            case 20:
               this.cycleSelection(1);
               return;
            case 21:
               this.cycleSelection(-1);
               return;
            case 22:
               canvas.setCurrentCar(this.selectedCar);
               this.track.enterNode(23);
               return;
            case 24: {
               byte previousCar = RaceCanvas.getCurrentCar();
               canvas.buyCar(this.selectedCar);
               // On node 27 (a trade-in) the car that was replaced is sold. When no car is left for
               // sale, the flow goes straight to node 23.
               if (this.track.currentNode() == 27) {
                  canvas.sellCar(previousCar);
               }

               if (canvas.countCarsForSale() == 0) {
                  this.track.enterNode(23);
                  return;
               }

               this.selectCar(RaceCanvas.getCarsForSale()[0]);
               // After a purchase the first car still for sale becomes the selection, so its image
               // is loaded before track mode 3 is set.
               this.track.mode = 3;
               return;
            }
            case 25:
               canvas.sellCar(this.selectedCar);
               // Selling down to one car leaves for node 23; otherwise the first roster car is
               // selected.
               if (RaceCanvas.getCount() == 1) {
                  this.track.enterNode(23);
                  return;
               }

               this.selectCar(RaceCanvas.getRoster()[0]);
               this.track.mode = 3;
               return;
            case 27:
               this.selectedSlot = (byte) value;
               return;
            case 28:
               this.app.upgrade(this.selectedCar, this.selectedSlot);
               this.track.mode = 3;
               return;
            case 29:
               // When no message is left, track mode is set to 3 and messageShown is cleared, so
               // the next message pushes node 46 again.
               if (!this.tryShowMessage()) {
                  this.track.mode = 3;
                  this.messageShown = false;
               }
               return;
            case 30:
               this.track.enterNode(35);
               break;
            case 31:
               canvas.setCarIndex(0);
               // Command 31 uses track 24 in mode 1, with level 10 when the track contains node 10
               // and level 22 otherwise.
               this.setTrack(24, 1);
               if (this.track.contains((short) 10)) {
                  this.app.setLevel(10);
               } else {
                  this.app.setLevel(22);
               }

               this.finishSelection();
               return;
            case 32:
               canvas.setCarIndex(this.selectedCar);
               // Command 32 picks a random track in mode 2 for the selected car.
               this.setTrack(canvas.pickRandomItem(), 2);
               this.app.setLevel(this.pickSoftKey());
               this.finishSelection();
               return;
            case 33:
               // Command 33 only chooses the track; command 34 later reuses trackIndex with the
               // current car and calls finishSelection.
               this.setTrack(value, 3);
               this.app.setLevel(this.track.currentNode());
               return;
            case 34:
               canvas.setCarIndex(RaceCanvas.getCurrentCar());
               this.setTrack(this.trackIndex, 3);
               this.finishSelection();
               return;
            case 35:
               this.track.enterNode(canvas.bitMask());
               return;
            default:
               break;
         }

         return;
      }
   }
}
