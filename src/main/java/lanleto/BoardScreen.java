/*
 * Runs one screen of the game on top of ActionTrack units. onTick drives a staged asset load in
 * units 4 and 6, then picks the next move, and in unit 28 animates a focus point over a map of 24
 * board slots. Commands arrive through onCommand and setSpecial, which change the current car
 * slot, the board selection, a cursor over 23 entries and settings, mostly by calling game and
 * resources. The drawing callbacks getLabelText, getItemState, drawFrame and drawSprite read the
 * same fields back, so slot, selected, cursorIndex, the move fields and the message buffer are
 * shared between input handling, ticking and drawing. Messages and paths polled from the game are
 * shown through units 33 and 34, and a path is replayed node by node before the focus settles on
 * the selected slot.
 */
package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * game, renderer, resources and input are not declared here, so they come from GameScreen, whose
 * constructor takes them.
 */
final class BoardScreen extends GameScreen {

    static {
        int[][] t = {
                {72089, 6553, 0, 0, 6553, 0},
                {34078, 7864, 38010, 0, 3276, -6553},
                {-19005, 7864, 26214, 16384, -3932, -19660},
                {-29491, 6553, -42598, -6553, 4587, -30801},
                {-29491, 16384, 45875, 0, 6553, 0}
        };
    }

    /**
     * Board slot index the focus moves to in unit 28; board navigation copies it into
     * game.selectedSlot.
     */
    private int selected = 0;
    /**
     * Map image drawn behind the slot markers in drawFrame kind 3; loaded in the second loading
     * stage and cleared in dispose.
     */
    private Image backgroundImage;
    /**
     * Icons for drawFrame kind 4, picked by the current slot's type: 38 uses leftIcon, 39
     * rightIcon, any other type defaultIcon.
     */
    private Image leftIcon;
    private Image rightIcon;
    private Image defaultIcon;
    /**
     * Next slot checked by the image stage; GameCanvas.slotData holds two entries per slot, the
     * image id at 2 * index and the flags word after it.
     */
    private int scanIndex;
    /**
     * loadedCount counts flagged images loaded so far and flaggedCount the slots whose flags have
     * bit 2; their ratio moves progress from the second stage bound up to 70.
     */
    private int loadedCount;
    /**
     * Loading percentage from 0 to 100, also shown by label 67; onStart, and onResume in units 4
     * and 6, set it back to 0 to restart the load.
     */
    private int progress;
    private int flaggedCount;
    private int delayTicks = 0;
    /**
     * Car slot whose image is held through FrameRenderer, or -1 for none; selectSlot and cycleCar
     * release the old image before it changes.
     */
    private byte slot = -1;
    /**
     * Upgrade row 0 to 3 set by command 28, or -1 for none; labels 79 to 83 read it.
     */
    private byte selectedUpgrade = -1;
    private boolean firstLoad = false;
    /**
     * Part id drawn for the car in drawSprite kind 6, taken from getSlotHint in selectSlot;
     * cycleCar sets it to -1 while a change is queued.
     */
    private int carIconId = -1;
    private boolean pauseShown = false;
    /**
     * Unit seen on the previous tick, used to detect the tick on which unit 51 is left.
     */
    private int lastState = -1;
    /**
     * Read once when the screen is built; paint and the clip reset in drawFrame use these values.
     */
    private final int screenWidth = game.getScreenWidth();
    private final int screenHeight = game.getScreenHeight();
    /**
     * Map point shown at the middle of the map view; drawFrame kind 3 shifts the background so
     * this point lands at the clip center.
     */
    private int focusX;
    private int focusY;
    /**
     * Linear focus move from moveStart to moveTarget over moveDuration ms; moveElapsed at or past
     * moveDuration means the focus rests on the target.
     */
    private int moveDuration;
    private int moveStartX;
    private int moveStartY;
    private int moveTargetX;
    private int moveTargetY;
    private int moveElapsed;
    /**
     * pathActive is set while a polled path is replayed, pathHolding marks the 800 ms pause at a
     * node, and pathIndex is the node in pathNodes being approached or held.
     */
    private boolean pathActive;
    private boolean pathHolding;
    private int pathIndex = 0;
    private int[] pathNodes;
    /**
     * Round id handed to game.startRound, either at once or when unit 51 is left.
     */
    private int pendingAction = -1;
    /**
     * Index 0 to 22 into the cursor ring; moves keep it on entries where GameCanvas.isSlotFree(1
     * << index) is true, and leave it in place when no other entry is free.
     */
    private int cursorIndex = 0;
    /**
     * Shared text returned by labels 98 and 99; tryStartPath fills it with a polled message,
     * requestAction with string 101.
     */
    private TextBuilder textBuffer = new TextBuilder(256);
    /**
     * Set while a message is shown in unit 33, so a second message replaces that unit instead of
     * pushing another; command 30 clears it.
     */
    private boolean hasPending;
    /**
     * Blink timer in ms, set to 600 by startBlink; while it runs, item 22 flashes.
     */
    private int messageTimer;
    private boolean holdMove;
    /**
     * Car slot queued by cycleCar and applied in onNodeAnimationEnd, or -1 for none; queuedDelta
     * keeps the direction of the change.
     */
    private int queuedCar = -1;
    private int queuedDelta = 0;

    public BoardScreen(RaceCanvas game, WrappedText renderer, ActionTrack resources, Animator input) {
        super(game, renderer, resources, input);
        // If entry 0 is not free, rotateCursor moves forward to the next free one; with none free
        // it returns 0 and the cursor stays there.
        if (!GameCanvas.isSlotFree(1 << cursorIndex)) {
            cursorIndex = rotateCursor(0, 1);
        }
        // firstLoad comes from !game.isReady(). It widens the first two loading stages to 50 and 60
        // instead of 10 and 20, and sends the finished load to setMode(8) and move 2.
        firstLoad = !game.isReady();
    }

    public final void onStart() {
        // Zero makes onTick run the load again from its first stage.
        progress = 0;
    }

    /**
     * pauseShown makes this run once until state 51 is left again. Units 0 to 5 fall through and
     * do nothing; every other unit starts attack 51.
     */
    public final void onPause() {
        // advanceGameState runs on every pause, even while pauseShown is already set.
        game.advanceGameState();
        if (!pauseShown) {
            pauseShown = true;
            switch (resources.currentUnit) {
                default:
                    resources.requestPush(51);
                    return;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
            }
        }
    }

    public final void onResume() {
        // Re-entering loading units 4 or 6 restarts progress, so every stage, including the image
        // scan, runs again.
        switch (resources.currentUnit) {
            case 4:
            case 6:
                progress = 0;
                return;
            case 5:
            default:
        }
    }

    public final void dispose() {
        GameCanvas canvas = game;
        // The car image is released before the short wait; the other images are only dropped as
        // references.
        if (slot != -1) {
            FrameRenderer.releaseImage(canvas.getSlotImageId(slot));
        }
        GameCanvas.waitFor(2L);
        backgroundImage = null;
        leftIcon = null;
        rightIcon = null;
        defaultIcon = null;
        canvas.setActive(false);
    }

    /**
     * Called with the elapsed ms; does the work of the current unit, staged loading in 4 and 6,
     * input visibility in most units and the focus move in 28, then checks whether unit 51 was
     * left.
     */
    public final void onTick(int ms) {
        GameCanvas canvas = game;
        // currentUnit is read below only after updateUnit has run for this tick.
        resources.updateUnit(ms);
        if (messageTimer > 0) {
            messageTimer -= ms;
            // refreshCurrent runs only once per expiry, because holdMove is cleared right
            // after it.
            if (messageTimer <= 0 && holdMove) {
                resources.refreshCurrent();
                holdMove = false;
            }
        }
        int state;
        switch (state = resources.currentUnit) {
            case 4:
            case 6:
                GameCanvas gameCanvas = game;
                // Stage bounds: a normal load spends 0 to 10 on advanceLoading, 10 to 20 on asset
                // setup and 20 to 70 on images; a first load uses 0 to 50, 50 to 60 and 60 to 70.
                int firstStage = !firstLoad ? 10 : 50;
                int secondStage = !firstLoad ? 20 : 60;
                // A 10 ms sleep and a yield on every loading tick give other threads time between
                // load steps.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                Thread.yield();
                if (progress < firstStage) {
                    int advanceLoading = gameCanvas.advanceLoading();
                    // Results up to 100 are scaled into the first stage: with firstStage 10, a
                    // result of 40 gives progress 4. A result above 100 adds one per tick until
                    // the stage bound is reached.
                    if (advanceLoading <= 100) {
                        progress = (advanceLoading * firstStage) / 100;
                        break;
                    } else {
                        progress++;
                        break;
                    }
                } else if (progress < secondStage) {
                    // Done in a single tick: mode 2, the map and icon images, and a count of slots
                    // whose flags have bit 2, which the image stage needs as its total.
                    gameCanvas.setMode(2);
                    backgroundImage = ImageLoader.loadAssetImage(61);
                    ImageLoader.loadAssetImage(76);
                    leftIcon = ImageLoader.loadAssetImage(66);
                    rightIcon = ImageLoader.loadAssetImage(67);
                    defaultIcon = ImageLoader.loadAssetImage(68);
                    // Resetting the counters lets a restarted load scan every slot again.
                    loadedCount = 0;
                    flaggedCount = 0;
                    scanIndex = 0;
                    for (int slotIdx = 0; slotIdx < gameCanvas.slotCount; slotIdx++) {
                        if ((GameCanvas.slotData[(slotIdx << 1) + 1] & 2) != 0) {
                            flaggedCount++;
                        }
                    }
                    progress = secondStage;
                    break;
                } else {
                    if (progress < 70) {
                        if (delayTicks > 0) {
                            delayTicks -= ms;
                            break;
                        }
                        // load at most one image per tick
                        boolean loaded = false;
                        // Slots without bit 2 are passed within the same tick, so one tick may
                        // step over several of them before loading a single flagged image.
                        while (!loaded && scanIndex < gameCanvas.slotCount) {
                            int dataIdx = scanIndex << 1;
                            int imageId = (int) GameCanvas.slotData[dataIdx];
                            long flags = GameCanvas.slotData[dataIdx + 1];
                            boolean retry = false;
                            if ((flags & 2) != 0) {
                                if (FrameRenderer.loadImage(imageId)) {
                                    loaded = true;
                                    loadedCount++;
                                } else {
                                    // A failed load leaves scanIndex on the same slot, so the next
                                    // tick tries that image again instead of skipping it.
                                    retry = true;
                                    break;
                                }
                            }
                            if (!retry) {
                                scanIndex++;
                                delayTicks = 0;
                            }
                        }
                        if (flaggedCount > 0) {
                            // Scales loadedCount over flaggedCount into the room left below 70.
                            // Normal load with 3 flagged and 1 loaded: 20 + (12800 * 1) / 768 = 20
                            // + 16 = 36; all 3 loaded gives 70. The << 8 on both sides cancels
                            // out.
                            progress = secondStage + (((70 - secondStage) << 8) * loadedCount) / (flaggedCount << 8);
                            break;
                        } else {
                            // With no flagged slots there is nothing to load, so the image stage
                            // ends at once.
                            progress = 70;
                            break;
                        }
                    } else if (progress < 80) {
                        // 80 and then 100 are reached on successive ticks, so each value is shown
                        // once before the screen moves on.
                        progress = 80;
                        break;
                    } else if (progress < 100) {
                        progress = 100;
                        break;
                    } else if (progress >= 100) {
                        ActionTrack resources = this.resources;
                        int unitAux = this.resources.getUnitAux(9);
                        // Entry 3 of the child list chosen by getUnitAux(9) is cleared before the
                        // next move is picked.
                        resources.childLists[unitAux][3] = 0;
                        // firstLoad is checked first and cleared here, so this branch runs at most
                        // once per hard-mode load.
                        if (firstLoad) {
                            gameCanvas.setMode(8);
                            firstLoad = false;
                            this.resources.startMove(2);
                            break;
                        } else if (gameCanvas.isHeld() || gameCanvas.isLinked()) {
                            int nextAction = game.getNextAction();
                            if (nextAction != -1) {
                                this.resources.startMove(nextAction);
                                break;
                            } else {
                                this.resources.startMove(26);
                                break;
                            }
                        } else if (game.canSkip()) {
                            this.resources.startMove(5);
                            break;
                        } else {
                            this.resources.startMove(8);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            case 10:
            case 27:
            case 35:
                // Input shows in units 10, 27 and 35 only while the current car slot is occupied.
                input.setShown(game.isSlotOccupied(slot));
                break;
            case 24:
                // Unit 24 calls clearSlot on every tick it stays current.
                canvas.clearSlot();
                break;
            case 26:
            case 29:
            case 30:
            case 33:
            case 34:
            default:
                input.setShown(true);
                break;
            case 28:
                moveElapsed += ms;
                // fractionOf places moveElapsed within 0 to moveDuration, and lerp applies that
                // fraction to the start-to-target distance on each axis.
                int clamp = MathUtil.fractionOf(0, moveDuration, moveElapsed);
                focusX = moveStartX + MathUtil.lerp(clamp, moveTargetX - moveStartX);
                focusY = moveStartY + MathUtil.lerp(clamp, moveTargetY - moveStartY);
                // On reaching a path node, the focus first holds for 800 ms (pathHolding set,
                // start equal to target), then moves to the next node. After the last node it
                // moves to the selected slot.
                if (moveElapsed > moveDuration) {
                    // Clamping keeps the focus on the target on later ticks; with no path active
                    // nothing else changes and the move simply rests.
                    moveElapsed = moveDuration;
                    if (pathActive) {
                        if (pathHolding) {
                            pathHolding = false;
                            pathIndex++;
                            if (pathIndex == pathNodes.length) {
                                pathActive = false;
                                beginMove(selected);
                            } else {
                                beginMove(pathNodes[pathIndex]);
                            }
                        } else {
                            pathHolding = true;
                            moveStartX = moveTargetX;
                            moveStartY = moveTargetY;
                            moveDuration = 800;
                            moveElapsed = 0;
                        }
                    }
                }
                // Input shows only when the selected board slot is unlocked.
                input.setShown(game.isUnlocked(selected));
                break;
        }
        // Runs on the tick the unit leaves state 51. It clears pauseShown and starts the round
        // queued in pendingAction.
        if (lastState == 51 && lastState != state) {
            pauseShown = false;
            game.startRound(pendingAction);
        }
        lastState = state;
    }

    public final void paint(Graphics graphics) {
        resources.render(graphics, screenWidth, screenHeight);
    }

    private void beginMove(int target) {
        // Starts a 400 ms move from wherever the focus is now, which may be part way along an
        // earlier move, to the map point of board slot target.
        moveStartX = focusX;
        moveStartY = focusY;
        moveTargetX = game.getSlotX(target);
        moveTargetY = game.getSlotY(target);
        moveDuration = 400;
        moveElapsed = 0;
    }

    public final void onNodeEnter(int key) {
        GameCanvas canvas = game;
        switch (key) {
            case 3:
                canvas.setFlag(8);
                return;
            case 6:
                canvas.requestRedraw();
                return;
            // With pauseShown set, the round is deferred until state 51 is left (see onTick).
            // Otherwise it starts at once.
            case 7:
            case 8:
                renderer.refresh();
                pendingAction = 1;
                if (pauseShown) {
                    resources.requestPush(51);
                    return;
                } else {
                    game.startRound(pendingAction);
                    return;
                }
            case 10:
                // Unit 10 picks the car slot in order: a pending slot from the canvas, then the
                // default slot if one is set, then slot 0.
                if (canvas.getPendingSlot() != -1) {
                    selectSlot(canvas.getPendingSlot());
                    return;
                } else if (GameCanvas.isDefaultSet()) {
                    selectSlot(GameCanvas.getDefaultSlot());
                    return;
                } else {
                    selectSlot(0);
                    return;
                }
            case 27:
                selectSlot(GameCanvas.getDefaultSlot());
                // Entering unit 27 also clears the upgrade choice, so labels 79 to 82 mark no row.
                selectedUpgrade = -1;
                return;
            case 35:
                selectSlot(GameCanvas.getDefaultSlot());
                return;
            case 28:
                // Unit 28 starts round 1 at once and places the focus directly on
                // game.selectedSlot; elapsed equals duration, so onTick shows it at the target
                // with no animation, and old path state is dropped.
                pendingAction = 1;
                game.startRound(pendingAction);
                selected = game.getCurrentSlot();
                if (selected == 24) {
                    selected = 0;
                    game.setCommand(3, 0);
                }
                selected = game.selectedSlot;
                moveTargetX = game.getSlotX(selected);
                moveTargetY = game.getSlotY(selected);
                moveStartX = moveTargetX;
                moveStartY = moveTargetY;
                moveDuration = 400;
                moveElapsed = 400;
                pathActive = false;
                pathHolding = false;
                game.setBlocked(true);
                return;
            case 4:
            case 5:
            default:
        }
    }

    public final void onNodeOnTop(int score) {
    }

    public final void onNodeReady(int timer) {
        // Unit 23 goes on to move 8 as soon as its node is ready.
        switch (resources.currentUnit) {
            case 23:
                resources.startMove(8);
                break;
            default:
                break;
        }
        // This switch reads currentUnit again after the one above. Units 26, 28 and 30 ask for
        // actions 3, 4 and 6 through requestAction, where a pending message or path comes first.
        switch (resources.currentUnit) {
            case 26:
                requestAction(3);
                break;
            case 28:
                requestAction(4);
                break;
            case 30:
                requestAction(6);
                break;
            default:
                break;
        }
        // A unit with an aux entry at timer starts a blink without the refresh that release adds.
        if (resources.getUnitAux(timer) != -1) {
            startBlink(false);
        }
    }

    /**
     * Applies the slot queued by cycleCar. The tick direction follows the sign of queuedDelta:
     * positive uses 10, zero or negative uses 8.
     */
    public final void onNodeAnimationEnd() {
        if (queuedCar != -1) {
            if (queuedCar != -1) {
                selectSlot(queuedCar);
                if (queuedDelta > 0) {
                    resources.tickUnit(10);
                } else {
                    resources.tickUnit(8);
                }
                queuedCar = -1;
            }
        }
    }

    public final int getEnterAction(int index) {
        // Always -2, whatever the index.
        return -2;
    }

    public final int getExitAction(int index) {
        // -5 while resources report a delay; otherwise -1 for indices 2, 3, 5, 55 and 56 and -3
        // for any other.
        if (resources.isDelayed()) {
            return -5;
        }
        switch (index) {
            case 2:
            case 3:
            case 5:
            case 55:
            case 56:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isActive() {
        // True from release until the blink timer runs out and onTick refreshes the unit.
        return holdMove;
    }

    public final void release() {
        startBlink(true);
    }

    private void selectSlot(int slotId) {
        // Choosing the slot already held does nothing, so its image is neither released nor loaded
        // again.
        if (slotId != slot) {
            input.stop();
            GameCanvas canvas = game;
            if (slot != -1) {
                FrameRenderer.releaseImage(canvas.getSlotImageId(slot));
            }
            int i = 0;
            // After 8 failed tries, the slot is still switched and carIconId still updated, even
            // though the image may not be loaded.
            while (i < 8 && !FrameRenderer.loadImage(canvas.getSlotImageId(slotId))) {
                i++;
                GameCanvas.yieldAndSleep();
            }
            carIconId = canvas.getSlotHint(slotId);
            slot = (byte) slotId;
        }
    }

    private void chooseEvent(int newSelected, int command) {
        // Keeps selected and the game's command in step; each call in this class passes command 1,
        // 2 or 3.
        GameCanvas canvas = game;
        selected = newSelected;
        canvas.setCommand(command, selected);
    }

    private void persistSelection() {
        // Sends the current board selection to the game; setSpecial calls it after chooseEvent in
        // commands 22, 34, 35 and 43.
        game.refreshSlot(selected);
    }

    /**
     * A pending message takes priority over a path. The first message uses requestPush(33); a
     * message arriving while one is pending uses requestReplace(33). A path is polled only when there
     * is no message, and clearPending runs in that case even when no path came back.
     */
    private boolean tryStartPath() {
        PackedString message;
        if ((message = game.pollMessage()) != null) {
            if (hasPending) {
                resources.requestReplace(33);
            } else {
                resources.requestPush(33);
            }
            textBuffer.setLength(0);
            textBuffer.append(message);
            hasPending = true;
            return true;
        } else {
            int[] path;
            if ((path = game.pollPath()) != null) {
                pathActive = true;
                pathIndex = 0;
                pathNodes = path;
                // Movement starts at node 0. onTick walks the rest using pathIndex.
                beginMove(pathNodes[0]);
            }
            game.clearPending();
            return false;
        }
    }

    private void requestAction(int action) {
        // A message or path takes this turn, and the action is not requested in the same call.
        if (tryStartPath()) {
            return;
        }
        // A locked action does nothing; otherwise it is requested, unit 34 is pushed and
        // textBuffer gets string 101 for labels 98 and 99.
        if (!GameCanvas.isSlotLocked(action)) {
            game.requestAction(action);
            resources.requestPush(34);
            textBuffer.setLength(0);
            textBuffer.append(renderer.getString(101));
        }
    }

    public final void onKeys(int[] pointers) {
        // Keys are dropped here while resources are busy.
        if (resources.isBusy()) {
            return;
        }
        resources.handleInput(pointers);
    }

    private static int rotateCursor(int cursor, int steps) {
        // Moves steps entries round the 23-entry ring, counting only free ones, and stops early if
        // a step comes back to the start. If stepOf(1) is 1 and only entries 0 and 5 are free,
        // rotateCursor(0, 1) returns 5, while rotateCursor(0, 2) reaches 5, then wraps round to 0
        // and returns 0.
        int stepSize = MathUtil.stepOf(steps);
        int abs = Math.abs(steps);
        int next = cursor;
        while (abs > 0) {
            do {
                next = (next + stepSize) % 23;
                // A negative remainder is set to 22, the last entry.
                if (next < 0) {
                    next = 22;
                }
            } while (cursor != next && !GameCanvas.isSlotFree(1 << next));
            if (cursor == next) {
                return next;
            }
            abs--;
        }
        return next;
    }

    public final PackedString getLabelText(int id) {
        // A fresh builder is taken per call, but ids 98 and 99 return the shared textBuffer and
        // several ids return renderer strings instead of the builder.
        PackedString text = renderer.newBuilder();
        // Id 4 is answered here, before the switch, with the first slot number.
        if (id == 4) {
            game.appendNumber(game.getFirstSlot(), text);
            return text;
        } else if (id >= 34 && id <= 57) {
            GameCanvas.appendText(GameCanvas.getSlotName(id - 34), text);
            return text;
        } else {
            if (id >= 10 && id <= 33) {
                int slotIdx = id - 10;
                GameCanvas canvas;
                if ((canvas = game).isUnlocked(slotIdx)) {
                    return renderer.getString(GameCanvas.getImageIdFor(canvas.getSlotIconId(slotIdx)));
                }
                return renderer.getString(118);
            }
            switch (id) {
                case 4:
                    game.appendNumber(GameCanvas.getTrailingId(), text);
                    return text;
                case 5:
                    game.appendNumber(game.getSlotValue(slot), text);
                    return text;
                case 8:
                    game.appendName(GameCanvas.getNameId(), true, text);
                    return text;
                case 58:
                    game.appendName(GameCanvas.getDescId(), true, text);
                    return text;
                case 63:
                case 96:
                    return game.buildStatus(resources.currentUnit);
                case 65:
                case 66:
                    return renderer.getStatusText(text);
                case 67:
                    return GameCanvas.formatProgress(progress, text);
                case 79: {
                    // Ids 79 to 82 show upgrade rows 0 to 3 of the current car, each marked when
                    // it is selectedUpgrade.
                    byte option = GameCanvas.getSlotByte(slot, 0);
                    game.appendOption(option, selectedUpgrade == 0, text);
                    return text;
                }
                case 80: {
                    byte option = GameCanvas.getSlotByte(slot, 1);
                    game.appendOption(option, selectedUpgrade == 1, text);
                    return text;
                }
                case 81: {
                    byte option = GameCanvas.getSlotByte(slot, 2);
                    game.appendOption(option, selectedUpgrade == 2, text);
                    return text;
                }
                case 82: {
                    byte option = GameCanvas.getSlotByte(slot, 3);
                    game.appendOption(option, selectedUpgrade == 3, text);
                    return text;
                }
                case 83: {
                    byte option;
                    // A row level below 4 shows the chain value for level + 1, so level 2 shows
                    // getSlotChain(slot, row, 3); level 4 or more shows string 6.
                    if ((option = GameCanvas.getSlotByte(slot, selectedUpgrade)) < 4) {
                        game.appendNumber(game.getSlotChain(slot, selectedUpgrade, option + 1), text);
                        return text;
                    } else if (option >= 4) {
                        return renderer.getString(6);
                    } else {
                        return text;
                    }
                }
                case 95:
                    game.appendNumber(game.getSlotExtra(slot), text);
                    return text;
                case 98:
                case 99:
                    // The buffer itself is returned, so the text changes whenever tryStartPath or
                    // requestAction refills it.
                    return textBuffer;
                case 114:
                    // An empty slot reads as string 118, a space and a one-based position: slot 2
                    // of 5 gives 3/5 after the string.
                    if (game.isSlotOccupied(slot)) {
                        return renderer.getString(game.getSlotTitleId(slot));
                    }
                    text.append(renderer.getString(118));
                    text.append(" ");
                    text.append(slot + 1);
                    text.append("/");
                    text.append(game.getTotalSlots());
                    return text;
                case 117:
                    return GameMidlet.makeText(0, 0, null);
                case 118:
                    return GameMidlet.makeText(1, 0, null);
                case 119:
                    return GameMidlet.makeText(2, 0, null);
                case 120:
                    return GameMidlet.makeText(3, 0, null);
                case 121:
                    return GameMidlet.makeText(4, 0, null);
                case 129:
                    return text;
                case 160:
                    return game.getLabel(cursorIndex);
                case 161:
                    // Outside fast mode, cursor entries 7, 15 and 18 show strings 136, 153 and 160
                    // instead of their alt labels.
                    if (GameCanvas.isFastMode()) {
                        return game.getAltLabel(cursorIndex);
                    } else {
                        switch (cursorIndex) {
                            default:
                                return game.getAltLabel(cursorIndex);
                            case 7:
                                return renderer.getString(136);
                            case 15:
                                return renderer.getString(153);
                            case 18:
                                return renderer.getString(160);
                        }
                    }
                case 163:
                    // Ids 163 to 167 label the entries two and one before the cursor, the cursor,
                    // and one and two after it, skipping entries that are not free.
                    return game.getLabel(rotateCursor(cursorIndex, -2));
                case 164:
                    return game.getLabel(rotateCursor(cursorIndex, -1));
                case 165:
                    return game.getLabel(cursorIndex);
                case 166:
                    return game.getLabel(rotateCursor(cursorIndex, 1));
                case 167:
                    return game.getLabel(rotateCursor(cursorIndex, 2));
                case 170:
                    if (game.isSlotOccupied(slot)) {
                        return text.append("");
                    }
                    return renderer.getString(118);
                case 181:
                    if (game.isSlotOccupied(slot)) {
                        text.append(renderer.getString(188));
                        text.append(" :");
                        return text;
                    }
                    return text.append("");
                case 182:
                    if (game.isSlotOccupied(slot)) {
                        // The tier comes from the slot's value at index level - 1, shifted right
                        // 12 bits: a value of 0x3000 gives tier 3.
                        text.append(GameCanvas.getTierText(game.getSlotValueAt(slot, (byte) (game.getSlotLevel(slot) - 1)) >> 12));
                        text.append(" ");
                        if (GameCanvas.isFastMode()) {
                            renderer.append(renderer.getString(220));
                        } else {
                            renderer.append(renderer.getString(221));
                        }
                        return text;
                    }
                    return text.append("");
                case 183:
                    if (game.isSlotOccupied(slot)) {
                        text.append(renderer.getString(78));
                        text.append(" :");
                        return text;
                    }
                    return text.append("");
                default:
                    // Any id not listed goes to game.buildText with the fresh builder.
                    return game.buildText(id, text);
            }
        }
    }

    /**
     * Either call restarts the 600 ms timer. When it runs out with visible set, onTick refreshes
     * the current unit.
     */
    private void startBlink(boolean visible) {
        messageTimer = 600;
        holdMove = visible;
    }

    public final int getItemState(int key) {
        switch (key) {
            case 1:
                // testCondition returns true for 1 and 19, so items 1 and 3 always report -1; it
                // returns false for 3, so item 2 reports 0.
                if (testCondition(1)) {
                    return -1;
                }
                break;
            case 2:
                if (testCondition(3)) {
                    return -1;
                }
                break;
            case 3:
                if (testCondition(19)) {
                    return -1;
                }
                break;
            case 18:
                // Items 18 and 19 hide when the renderer cannot move back or forward.
                if (!renderer.canMove(-1)) {
                    return -1;
                }
                break;
            case 19:
                if (!renderer.canMove(1)) {
                    return -1;
                }
                break;
            case 22: {
                boolean hidden;
                // Item 22 switches every 100 ms: at 550 ms left, 550 / 100 = 5 is odd and it is
                // hidden; at 450 ms it shows.
                if (messageTimer > 0) {
                    // blink while the message timer runs
                    hidden = messageTimer / 100 % 2 != 0;
                } else {
                    int state = resources.currentUnit;
                    // With no timer running, it hides while the current unit has an aux entry and
                    // resources are busy.
                    hidden = resources.getUnitAux(state) != -1 && resources.isBusy();
                }
                if (hidden) {
                    return -1;
                }
                break;
            }
            case 23:
            case 24:
                // Items 23 and 24 hide unless the slot list holds two or more cars.
                if (!hasMultipleCars()) {
                    return -1;
                }
                break;
        }
        // 0 is returned for any key not hidden above, including keys with no case.
        return 0;
    }

    public final void drawFrame(Graphics graphics, int kind, int x, int y, int w, int h) {
        switch (kind) {
            case 1:
                game.drawScene(graphics, x, y, w, h);
                return;
            case 3:
                // The background is placed so the focus lands at the clip center; x, y, w and h
                // act as left, top, right and bottom, as the clip size w - x, h - y shows. With x
                // 0 and w 240, focusX 300 gives originX 120 - 300 = -180.
                int originX = (w - x >> 1) + x - focusX;
                int originY = (h - y >> 1) + y - focusY;
                graphics.setClip(x, y, w - x, h - y);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits
                // at the origin.
                graphics.drawImage(backgroundImage, originX, originY, 20);
                for (int slotIdx = 0; slotIdx < 24; slotIdx++) {
                    // Each marker is 8 by 8 pixels, shifted by 4 so its center lies on the slot's
                    // map point.
                    int px = originX + game.getSlotX(slotIdx) - 4;
                    int py = originY + game.getSlotY(slotIdx) - 4;
                    int idx = slotIdx;
                    GameCanvas canvas = game;
                    boolean grayed;
                    if (!canvas.isUnlocked(idx)) {
                        grayed = true;
                    } else if (pathActive) {
                        int k = pathIndex + 1;
                        while (true) {
                            if (k < pathNodes.length) {
                                if (pathNodes[k] == idx) {
                                    grayed = true;
                                    break;
                                }
                            } else {
                                if (pathNodes[pathIndex] == idx) {
                                    // flash
                                    grayed = !(pathHolding && moveElapsed / 200 % 2 == 0);
                                } else {
                                    grayed = false;
                                }
                                break;
                            }
                            k++;
                        }
                    } else if (pathIndex == 0) {
                        int[] path = game.pollPath();
                        grayed = false;
                        for (int k = 0; path != null && k < path.length; k++) {
                            if (path[k] == idx) {
                                grayed = true;
                                break;
                            }
                        }
                    } else {
                        grayed = false;
                    }
                    // Gray marks locked or pending nodes; otherwise isSelectable picks between the
                    // two other colors.
                    graphics.setColor(grayed ? 8684676 : canvas.isSelectable(idx) ? 1128703 : 65280);
                    // The four lines leave the corner pixels empty, giving a rounded outline.
                    graphics.drawLine(px + 1, py, px + 6, py);
                    graphics.drawLine(px + 1, py + 7, px + 6, py + 7);
                    graphics.drawLine(px, py + 1, px, py + 6);
                    graphics.drawLine(px + 7, py + 1, px + 7, py + 6);
                    // A slot that is on gets a 4 by 4 center in the marker color inside a black
                    // ring; a slot that is off is filled black inside the outline.
                    if (game.isSlotOn(slotIdx)) {
                        graphics.fillRect(px + 2, py + 2, 4, 4);
                        graphics.setColor(0);
                        graphics.drawRect(px + 1, py + 1, 5, 5);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(px + 1, py + 1, 6, 6);
                    }
                }
                // The clip goes back to the whole screen for later drawing.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                return;
            case 4:
                if (game.getSlotType(game.getCurrentSlot()) == 38) {
                    graphics.drawImage(leftIcon, x, y, 20);
                    return;
                } else if (game.getSlotType(game.getCurrentSlot()) == 39) {
                    graphics.drawImage(rightIcon, x, y, 20);
                    return;
                } else {
                    graphics.drawImage(defaultIcon, x, y, 20);
                    return;
                }
            case 5:
                renderer.drawPagedText(x, y, w, h, 23);
                return;
            case 6:
                renderer.drawPagedText(x, y, w, h, 26);
                return;
            default:
        }
    }

    public final void drawSprite(Graphics graphics, int kind, int x, int y) {
        GameCanvas canvas = game;
        switch (kind) {
            default:
                return;
            case 2:
                resources.animator.drawFrame(graphics, 38, 0, 0, screenWidth, screenHeight, 0);
                return;
            case 3:
                canvas.drawScene(graphics);
                return;
            case 6:
                if (game.isSlotOccupied(slot)) {
                    // The car part is drawn only for an occupied slot.
                    FrameRenderer.drawPart(graphics, carIconId, 0, x, y);
                }
                return;
            case 10:
            case 11:
            case 15:
                return;
            case 19:
                if (game.isUnlocked(game.getCurrentSlot())) {
                    return;
                } else {
                    FrameRenderer.drawPart(graphics, 228, 0, x, y);
                    return;
                }
            case 30:
                if (game.isSlotOccupied(slot)) {
                    // Four 5-pixel segments, 6 pixels apart, sit on a black 25 by 5 backing.
                    // Segment 0 is always lit; segments 1, 2 and 3 light when energy exceeds
                    // 98304, 131072 and 163840, so 140000 lights segments 0 to 2 and dims 3.
                    int energy = game.getSlotEnergy(slot);
                    graphics.setColor(0);
                    graphics.fillRect(x - 1, y - 1, 25, 5);
                    graphics.setColor(5089957);
                    graphics.fillRect(x, y, 5, 3);
                    for (int i = 1; i < 4; i++) {
                        switch (i) {
                            case 1:
                                if (energy > 98304) {
                                    graphics.setColor(5089957);
                                    break;
                                } else {
                                    graphics.setColor(5006701);
                                    break;
                                }
                            case 2:
                                if (energy > 131072) {
                                    graphics.setColor(5089957);
                                    break;
                                } else {
                                    graphics.setColor(5006701);
                                    break;
                                }
                            case 3:
                                if (energy > 163840) {
                                    graphics.setColor(5089957);
                                    break;
                                } else {
                                    graphics.setColor(5006701);
                                    break;
                                }
                            case 4:
                                if (energy >= 196608) {
                                    graphics.setColor(5089957);
                                    break;
                                } else {
                                    graphics.setColor(5006701);
                                    break;
                                }
                        }
                        graphics.fillRect(x + i * 6, y, 5, 3);
                    }
                    return;
                }
                return;
            case 22:
                // With the entry's flag set, the mask 0x480600 picks frame 2 for entries 9, 10, 19
                // and 22 and frame 1 for the rest; without the flag, frame 0. Kind 22 uses part
                // 248, kinds 24 to 28 part 249.
                if (game.hasFlag(1 << cursorIndex)) {
                    if ((0x480600 & 1 << cursorIndex) == 0) {
                        FrameRenderer.drawPart(graphics, 248, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 248, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 248, 0, x, y);
                    return;
                }
            case 24: {
                int pos;
                // Kinds 24 to 28 show the entries at offsets -2, -1, 0, +1 and +2, wrapped into 0
                // to 22 by adding or subtracting 23, so cursor 1 in kind 24 gives 22; free state
                // is not checked here.
                if ((pos = cursorIndex - 2) < 0) {
                    pos += 23;
                }
                if (game.hasFlag(1 << pos)) {
                    if ((0x480600 & 1 << pos) == 0) {
                        FrameRenderer.drawPart(graphics, 249, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 249, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 249, 0, x, y);
                    return;
                }
            }
            case 25: {
                int pos;
                if ((pos = cursorIndex - 1) < 0) {
                    pos += 23;
                }
                if (game.hasFlag(1 << pos)) {
                    if ((0x480600 & 1 << pos) == 0) {
                        FrameRenderer.drawPart(graphics, 249, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 249, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 249, 0, x, y);
                    return;
                }
            }
            case 26:
                if (game.hasFlag(1 << cursorIndex)) {
                    if ((0x480600 & 1 << cursorIndex) == 0) {
                        FrameRenderer.drawPart(graphics, 249, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 249, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 249, 0, x, y);
                    return;
                }
            case 27: {
                int pos;
                if ((pos = cursorIndex + 1) >= 23) {
                    pos -= 23;
                }
                if (game.hasFlag(1 << pos)) {
                    if ((0x480600 & 1 << pos) == 0) {
                        FrameRenderer.drawPart(graphics, 249, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 249, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 249, 0, x, y);
                    return;
                }
            }
            case 28: {
                int pos;
                if ((pos = cursorIndex + 2) >= 23) {
                    pos -= 23;
                }
                if (game.hasFlag(1 << pos)) {
                    if ((0x480600 & 1 << pos) == 0) {
                        FrameRenderer.drawPart(graphics, 249, 1, x, y);
                        return;
                    } else {
                        FrameRenderer.drawPart(graphics, 249, 2, x, y);
                        return;
                    }
                } else {
                    FrameRenderer.drawPart(graphics, 249, 0, x, y);
                    return;
                }
            }
            case 29:
                // Part 228 is drawn when the car slot is empty, as kind 19 draws it when the
                // current board slot is locked.
                if (game.isSlotOccupied(slot)) {
                    return;
                } else {
                    FrameRenderer.drawPart(graphics, 228, 0, x, y);
                    return;
                }
        }
    }

    public final boolean testCondition(int key) {
        switch (key) {
            case 3:
                return false;
            default:
                return true;
        }
    }

    private boolean hasMultipleCars() {
        return game.getSlotList().length > 1;
    }

    private void cycleCar(int dir) {
        GameCanvas canvas;
        byte[] list = (canvas = game).getSlotList();
        int total = canvas.getTotalSlots();
        int idx = 0;
        // Finds the current slot's position in the list; if it is absent, idx ends at total.
        while (idx < total && list[idx] != slot) {
            idx++;
        }
        int next;
        // Wraps at both ends: with total 3, position 2 and dir 1 give 0, and position 0 and dir -1
        // give 2. An absent slot gives 0 for dir 1 and the last position for dir -1.
        if ((next = idx + dir) < 0) {
            next = total - 1;
        } else if (next >= total) {
            next = 0;
        }
        // With one car nothing is queued and the image stays held; only the cursor mode is set.
        if (hasMultipleCars()) {
            if (slot != -1) {
                // The old image is released now, and carIconId is cleared so nothing draws with it
                // until reset() selects the queued slot.
                carIconId = -1;
                FrameRenderer.releaseImage(game.getSlotImageId(slot));
            }
            queuedCar = list[next];
            queuedDelta = dir;
            // Unit tick 9 for forward and 11 for back; the slot itself changes later in
            // onNodeAnimationEnd.
            if (dir > 0) {
                resources.tickUnit(9);
            } else {
                resources.tickUnit(11);
            }
        }
        game.setCursorMode(6);
    }

    // GameScreen's name for setSpecial.
    public final void onCommand(int key, short data) {
        setSpecial(key, data);
    }

    public final void setSpecial(int key, short data) {
        // The loop lets a key hand over to another: 10 becomes 11 without a default slot, 24
        // becomes 22 while animating, and 36 becomes 35 after setting the flag; each sets data to
        // 0 first.
        while (true) {
            GameCanvas canvas = game;
            ActionTrack res = resources;
            switch (key) {
                case 5:
                    // Only data 0 pauses; move 4 starts either way.
                    if (data == 0) {
                        canvas.setPaused(true);
                    }
                    res.startMove(4);
                    return;
                case 6:
                    res.startMove(data);
                    return;
                case 7:
                    renderer.scroll(1);
                    game.setCursorMode(6);
                    return;
                case 8:
                    renderer.scroll(-1);
                    game.setCursorMode(6);
                    return;
                case 9:
                    res.startMove(8);
                    return;
                case 10:
                    // With a default slot set, unit 15 is pushed instead of resetting at once.
                    if (GameCanvas.isDefaultSet()) {
                        res.requestPush(15);
                        return;
                    }
                    data = 0;
                    key = 11;
                    continue;
                case 11:
                    GameCanvas gameCanvas = game;
                    // The order is game state, slots, base slot, then save, so the saved state is
                    // the reset one.
                    gameCanvas.resetGame();
                    gameCanvas.clearSlots();
                    gameCanvas.setSlot(GameCanvas.getSlotBase());
                    gameCanvas.saveGame();
                    // A reset started from unit 15 uses requestReplace(16); from anywhere else it uses
                    // requestPush(16).
                    if (res.currentUnit == 15) {
                        res.requestReplace(16);
                    } else {
                        res.requestPush(16);
                    }
                    return;
                case 12:
                    canvas.resetGame();
                    chooseEvent(0, 3);
                    canvas.saveGame();
                    res.startMove(8);
                    return;
                case 13:
                    canvas.clearSlot();
                    return;
                case 14:
                    canvas.setPaused(true);
                    return;
                case 15:
                    canvas.setPaused(false);
                    return;
                case 16:
                    canvas.setSoundEnabled(!GameCanvas.isSoundOn());
                    return;
                case 17:
                    canvas.setVibrationEnabled(!GameCanvas.isVibrationOn());
                    return;
                case 18:
                    canvas.setFastMode(!GameCanvas.isFastMode());
                    return;
                case 19:
                    // Language and limit are saved at once; unit 0 goes on with move 1, any other
                    // unit with move 11.
                    GameMidlet.applyLanguage(data);
                    game.setLimit(data);
                    game.saveSettings();
                    if (res.currentUnit == 0) {
                        res.startMove(1);
                        return;
                    } else {
                        res.startMove(11);
                        return;
                    }
                case 20:
                    cycleCar(1);
                    return;
                case 21:
                    cycleCar(-1);
                    return;
                case 22:
                    // While animating, slot 0 is used; otherwise an occupied car slot is marked,
                    // saved and replaced by the default slot. With neither, the break leads to the
                    // plain return.
                    if (canvas.isAnimating()) {
                        canvas.setSlot(0);
                        chooseEvent(selected, 3);
                        persistSelection();
                        return;
                    } else if (game.isSlotOccupied(slot)) {
                        GameCanvas.markSlot(slot);
                        canvas.saveGame();
                        canvas.setSlot(GameCanvas.getDefaultSlot());
                        chooseEvent(selected, 3);
                        persistSelection();
                        return;
                    }
                    break;
                case 24:
                    if (canvas.isAnimating()) {
                        data = 0;
                        key = 22;
                        continue;
                    }
                    res.startMove(27);
                    return;
                case 28:
                    // data becomes the upgrade row, which command 29 then applies to the current
                    // car.
                    selectedUpgrade = (byte) data;
                    return;
                case 29:
                    game.applySlot(slot, selectedUpgrade);
                    res.mode = 3;
                    return;
                case 30:
                    // Dismisses a message: if another message or a path follows, tryStartPath
                    // shows it and the unit stays; otherwise mode 3 is set and hasPending cleared.
                    if (!tryStartPath()) {
                        res.mode = 3;
                        hasPending = false;
                    }
                    return;
                case 31:
                    res.startMove(28);
                    return;
                case 32:
                    // Commands 32 and 33 push units 17 and 16 and reset timers unless the game is
                    // transitioning, when moves 9 and 28 start instead.
                    if (!GameCanvas.isTransitioning()) {
                        res.requestPush(17);
                        GameCanvas.resetTimers();
                    } else {
                        res.startMove(9);
                    }
                    return;
                case 33:
                    if (!GameCanvas.isTransitioning()) {
                        res.requestPush(16);
                        GameCanvas.resetTimers();
                    } else {
                        res.startMove(28);
                    }
                    return;
                case 34:
                    canvas.setSlot(0);
                    canvas.setFlag(false);
                    chooseEvent(24, 1);
                    // The first state found among 11, 17 and 16 picks action 11, 19 or 18; with
                    // none of them, 26.
                    if (res.hasState((short) 11)) {
                        game.setAction(11);
                    } else if (res.hasState((short) 17)) {
                        game.setAction(19);
                    } else if (res.hasState((short) 16)) {
                        game.setAction(18);
                    } else {
                        game.setAction(26);
                    }
                    persistSelection();
                    return;
                case 35:
                    // Needs animation or an occupied car slot; while animating, slot 0 is used
                    // instead of the car slot.
                    if (!canvas.isAnimating() && !canvas.isSlotOccupied(slot)) {
                        break;
                    }
                    canvas.setSlot(canvas.isAnimating() ? 0 : (int) slot);
                    chooseEvent(canvas.getActionId(), 2);
                    canvas.setAction(8);
                    persistSelection();
                    return;
                case 36:
                    game.setFlag(true);
                    data = 0;
                    key = 35;
                    continue;
                case 37:
                    game.setFlag(false);
                    canvas.setSlot(GameCanvas.getDefaultSlot());
                    res.startMove(data);
                    return;
                case 42:
                    chooseEvent(data, 3);
                    return;
                case 43:
                    canvas.setSlot(GameCanvas.getDefaultSlot());
                    chooseEvent(selected, 3);
                    persistSelection();
                    return;
                case 44:
                    res.startMove(canvas.getNextAction());
                    return;
                case 48:
                    // Board moves 48 to 51 are ignored during a path or while resources are not
                    // idle. Each picks a neighbor, stores it in selected and game.selectedSlot,
                    // and starts a 400 ms focus move.
                    if (!pathActive && res.isIdle()) {
                        selected = game.getPrevSlot(selected);
                        chooseEvent(selected, 3);
                        game.selectedSlot = selected;
                        beginMove(selected);
                    }
                    return;
                case 49:
                    if (!pathActive && res.isIdle()) {
                        selected = game.getNextSlot(selected);
                        chooseEvent(selected, 3);
                        game.selectedSlot = selected;
                        beginMove(selected);
                    }
                    return;
                case 50:
                    if (!pathActive && res.isIdle()) {
                        selected = game.getSkipSlot(selected);
                        chooseEvent(selected, 3);
                        game.selectedSlot = selected;
                        beginMove(selected);
                    }
                    return;
                case 51:
                    if (!pathActive && res.isIdle()) {
                        selected = game.getJumpSlot(selected);
                        chooseEvent(selected, 3);
                        game.selectedSlot = selected;
                        beginMove(selected);
                    }
                    return;
                case 52:
                    // Confirms the board slot only when it is unlocked and no path runs; the flag
                    // records whether it is selectable, and the current unit is passed as the
                    // action before move 29.
                    if (!pathActive && canvas.isUnlocked(selected)) {
                        chooseEvent(selected, 3);
                        canvas.setFlag(canvas.isSelectable(selected));
                        game.setAction(res.currentUnit);
                        res.startMove(29);
                    }
                    return;
                case 53:
                case 55:
                    game.setCursorMode(6);
                    // Steps back to the previous free entry, wrapping from 0 to 22; if a full
                    // circle finds none, the loop ends on the start and the cursor stays.
                    int previous = cursorIndex;
                    do {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 22;
                        }
                    } while (previous != cursorIndex && !GameCanvas.isSlotFree(1 << cursorIndex));
                    return;
                case 54:
                case 56:
                    game.setCursorMode(6);
                    // Steps forward to the next free entry, wrapping from 22 to 0; coming back to
                    // the start ends the search with the cursor unchanged.
                    int initial = cursorIndex;
                    do {
                        cursorIndex++;
                        if (cursorIndex >= 23) {
                            cursorIndex = 0;
                        }
                        if (initial == cursorIndex) {
                            return;
                        }
                    } while (!GameCanvas.isSlotFree(1 << cursorIndex));
                    return;
                default:
                    break;
            }
            return;
        }
    }
}
