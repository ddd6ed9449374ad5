package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: draws the road strip by strip while recording colour bands, places cars on
 * scanlines, and runs the race lifecycle from the events passed to setLevel.
 */
final class RaceScene extends GameScreen {

    private static final int[] quadBufferA = new int[4];
    private static final int[] quadBufferB = new int[4];
    private static final int[] pairBuffer = new int[2];
    private static Blitter blitter = new Blitter();
    private static int bytesA;
    private int elapsed;
    private int contactTimer;
    private static short[] scaleTable;
    private static short[] speedTable;
    private static short[] gearCurve;
    private static short[] angleTable2;
    private static final int bytesA2 = MathUtil.fixedDiv(65536, MathUtil.fixedMul(131, 4194304));
    /**
     * 64.0 / 10.0 in 16.16, that is 6.4 (419430).
     */
    private static final int FIXED_SCALE = MathUtil.fixedDiv(4194304, 655360);
    private static int firstGear;
    private static int lastGear;
    private static final short[] SEGMENT_IDS = new short[] {221, 220, 219, 218, 216, 222, 223, 224, 225};
    private static final short[] delayValues = new short[] {165, 158, 151, 144, 200, 172, 179, 186, 193};
    private static final short[] SPRITE_TYPES;
    private static final short[] COLOR_TABLE;
    private static final short[] cosTable;
    private static final short[] atanTable;
    private Image carImage;
    private int[] bandInfo;
    private int bandCount;
    private int brakeForce;
    private int colorA;
    private int colorB;
    private int carCount;
    private int[] carSpeeds;
    private int[] rangeA;
    private int[] rangeB;
    private int[] rangeC;
    private int gear2;
    private int cameraPos;
    private int[] carDistances;
    private int checkpoint;
    private int drift;
    private int[] carScores;
    private int lastSegment = -1;
    private int lapCount = 0;
    private int[] arcTable = null;
    private short[] carFrameSteps;
    private int boundsLeft;
    private int boundsTop;
    private int boundsRight;
    private int boundsBottom;
    private int damageLevel;
    private int cameraHeading = 0;
    private int coolDown = 0;
    private boolean crashed = false;
    private AnimSprite collisionLatch;
    private AnimSprite brakeLight;
    private AnimSprite hud;
    private AnimSprite smokeLatch;
    private AnimSprite boostIcon;
    private AnimSprite sparkLatch;
    private AnimSprite brakeLatch;
    private int phase;
    private Car currentItem;
    private boolean airborne;
    private int mode;
    private byte flagMask;
    private int pendingStart;
    private int pendingSegment;
    private int bestTime;
    private int nitroCount;
    private boolean isFocused;
    private int[] checkpointIds;
    private int[] checkpointLaps;
    private int[] checkpointTimes;
    private int cameraX;
    private int angle;
    private int cameraAngle;
    private int[] selectedRow = new int[4];
    private int[] bitMask = new int[] {0, 0, 0};
    private Car playerCar;
    private Car[] cars;
    private int[][] drawQueue;
    private Car[] cars2;
    private Car[] aiCars;
    private int airTime;
    private boolean airborne2;
    private int cooldown;
    private int jumpTarget;
    private boolean isRaining;
    private int fogDensity;
    private int penaltyLevel;
    private Track trackData;
    private int[] objX;
    private int[] objY;
    private short[] objSegment;
    private byte[] objType;
    private boolean[] objSpawned;
    private int rpm;
    private int desiredX;
    private int gear;
    private int throttle;
    private int brake;
    private int brakePower;
    private int mass;
    private int engineForce;
    private int[] wheelAngles;
    private int lateralG;
    private int[] frameTimes = new int[2];
    private int crashTimer2 = 0;
    private int bonusTime = 0;
    private Effects effects;
    private int countdown;
    private int spawnTimer;
    private int spawnIndex;
    private int loadStep;
    private boolean isBackPressed = false;
    private boolean isExiting;
    private boolean isBoosted;
    private byte inputMode = -1;
    private AnimSprite mainSprite;
    private AnimSprite primaryTexture;
    private int nitroCharge;
    private boolean highSpeed;
    private boolean collisionHandled;
    private int slipX;
    private int difficulty;
    private int startLine;
    private int finishLine;
    private int collisionTimerA;
    private int collisionTimerB;
    private int boostTimer2;
    private int boostMax;
    private int roadDistance;
    private int lightTimer;
    private int fadeLevel;
    private int signalTimer;
    private int leftCount;
    private int resultTimer;
    private int boostTimer3 = -1;
    private int bonusScore;
    private int bytesB;
    private int hornCooldown;
    private int driftBoost;
    private int stateMask;
    private int effectCount;
    private int lastCarState;
    private int effectVolume;
    private int distanceTravelled;
    private int lowerBadgeCount;
    private boolean disabled;
    private boolean flagged;

    // ── Methods ──

    private final int computeCarOffset() {
        int offset;
        // Mode 2 falls through the empty case into the code below; every other mode returns time
        // plus extra time.
        switch (mode) {
            default: {
                offset = playerCar.getTime() + playerCar.getExtraTime();
                return offset;
            }
            case 2: 
        }
        Car car = playerCar;
        // In mode 2 a car with no checks counts its extra time only, and a finished car counts its
        // time only.
        if (car.getCheckCount() == 0) {
            offset = car.getExtraTime();
            return offset;
        }
        offset = car.isFinished() ? car.getTime() : car.getTime() + car.getExtraTime();
        return offset;
    }

    private void drawSegment(Graphics g, Image img, int segment, int scanline, int cameraY, int xOffset, int xScale, int yOffset, int[] offsets) {
        int stripe;
        // Wraps by one xScale only, so yOffset + cameraY must stay below twice xScale.
        if ((stripe = yOffset + cameraY) > xScale) {
            stripe -= xScale;
        }
        int baseX = xOffset + offsets[segment];
        short srcX = 0;
        // Counts the screen lines drawn since the last colour change; each call draws two.
        brakeForce += 2;
        int prevColor = this.carCount;
        int color;
        int drawX;
        short width;
        // Alternate stripes take their row from the mirrored half of the strip image
        if ((stripe >> 16 & 1) == 0) {
            color = this.colorB;
            drawX = baseX - speedTable[segment];
            width = scaleTable[segment];
        } else {
            // Segments run from 0 to 63, so the mirror of segment 10 is 53.
            int mirrored = 63 - segment;
            color = colorA;
            drawX = baseX - angleTable2[segment];
            srcX = scaleTable[mirrored];
            width = gearCurve[segment];
            segment = mirrored;
        }
        // Two segments share one image row: segment 53 reads row 26.
        int srcY = segment >> 1;
        if (width > 0) {
            // The same one-pixel row is drawn on two scanlines. Anchor 20 is TOP|LEFT.
            g.drawRegion(img, srcX, srcY, width, 1, 0, drawX, scanline, 20);
            g.drawRegion(img, srcX, srcY, width, 1, 0, drawX, scanline + 1, 20);
        }
        // Record where the colour changes so the bands can be filled later
        int[] bands;
        // bandInfo holds three ints per band: colour, first scanline and line count. A -1 in slot
        // 1 means no band has started yet, so the first call only records its scanline.
        if ((bands = this.bandInfo)[1] == -1) {
            bands[1] = scanline;
        } else if (color != prevColor) {
            // On a colour change the finished band gets the previous colour and the lines counted
            // so far. The next band's start scanline is written one entry ahead.
            int base = bandCount * 3;
            bands[base] = prevColor;
            bands[base + 2] = brakeForce;
            bands[base + 1 + 3] = scanline;
            brakeForce = 0;
            bandCount++;
        }
        // Keeps this call's colour so the next call can detect a change.
        this.carCount = color;
    }

    private void layoutSlots(int segment, int scanline, int centerX, int minDist, int maxDist, int scale, int viewPos, int[] offsets) {
        int startSlot;
        // lapCount keeps the slot where the last call stopped, so successive scanlines resume the
        // walk instead of restarting it.
        int slot = startSlot = lapCount;
        Car[] sorted = this.cars2;
        int laneScale = scaleTable[segment] << 15;
        int segmentOffset = offsets[segment];
        int distance;
        // Walk backwards through the sorted cars, placing those within the visible range
        if ((distance = wrapDistance(viewPos, sorted[startSlot].getTrackPos())) < arcTable[0]) {
            // Stops at the first car outside (minDist, maxDist]; cars past it are left for later
            // calls.
            for (; distance > minDist && distance <= maxDist; distance = wrapDistance(viewPos, sorted[slot].getTrackPos())) {
                Car car;
                if ((car = sorted[slot]).isActive()) {
                    // laneScale is the segment width shifted left 15, which is half of it in
                    // 16.16. An offset of 0.4 (26214) on width 64 gives 0.4 × 32 × 0.8, about 10
                    // pixels from centre.
                    car.setScreenX(centerX + (MathUtil.fixedMul(MathUtil.fixedMul(car.getLaneOffset(), laneScale), 52428) >> 16) + segmentOffset);
                    car.setScreenY(scanline);
                    car.setDistance(distance);
                    car.setScale(scale);
                }
                if (--slot < 0) {
                    slot += sorted.length;
                }
                // Stops after one full pass of the array, so the loop ends even when every car is
                // in range.
                if (startSlot == slot) {
                    break;
                }
            }
        }
        lapCount = slot;
    }

    /**
     * Nine buckets symmetric about zero, with 4 as the centre band [-boundsLeft, boundsLeft]. A
     * value exactly on a bound falls into the inner bucket on either side. With bounds 100, 300,
     * 700 and 1100, -500 gives 2 and 700 gives 6. The bounds must ascend.
     */
    private int bucketOf(int value) {
        if (value < -boundsBottom) {
            return 0;
        } else if (value < -boundsRight) {
            return 1;
        } else if (value < -boundsTop) {
            return 2;
        } else if (value < -boundsLeft) {
            return 3;
        } else if (value <= boundsLeft) {
            return 4;
        } else if (value <= boundsTop) {
            return 5;
        } else if (value <= boundsRight) {
            return 6;
        } else {
            return value <= boundsBottom ? 7 : 8;
        }
    }

    /**
     * Faster speeds give lower bands, from 0 to 7. Each test is strict, so a speed equal to a
     * threshold drops to the next band; 61800 or less gives 7.
     */
    private static int speedBand(int speed) {
        if (speed > 394723) {
            return 0;
        } else if (speed > 274006) {
            return 1;
        } else if (speed > 202309) {
            return 2;
        } else if (speed > 153288) {
            return 3;
        } else if (speed > 116523) {
            return 4;
        } else if (speed > 86966) {
            return 5;
        } else {
            return speed > 61800 ? 6 : 7;
        }
    }

    private int computeTrackOffset() {
        Track track = trackData;
        Car car = playerCar;
        int pos = car.getTrackPos();
        int segment = track.segmentAt(pos);
        int[] scores = carScores;
        int next = segment + 1;
        int remaining;
        int score;
        int nextScore;
        int result;
        // Distance left to the next segment start; the last segment measures to the track length.
        if (next == track.getSegmentCount()) {
            remaining = track.getLength() - pos;
        } else {
            remaining = track.getSegmentStart(next) - pos;
        }

        // Farther than 5.0 (327680) from the segment end, the segment's own score is used; inside
        // that, it blends linearly into the next. With 1.0 left the weight is 4.0/5.0, giving
        // score + 0.8 × (next − score). At 0 it equals the next score, so there is no jump.
        if (remaining > 327680) {
            result = scores[segment];
        } else {
            // The last segment blends into segment 0, matching the lap wrap.
            if (segment == track.getSegmentCount() - 1) {
                nextScore = scores[0];
            } else {
                nextScore = scores[next];
            }

            score = scores[segment];
            remaining = 327680 - remaining;
            result = score + MathUtil.fixedMul(nextScore - score, MathUtil.fixedDiv(remaining, 327680));
        }

        return result;
    }

    /**
     * Forward distance from a to b around the loop. It adds the length once, so both inputs must
     * already lie in [0, length); equal inputs give 0.
     */
    private int wrapDistance(int a, int b) {
        int distance;
        if ((distance = b - a) < 0) {
            distance += trackData.getLength();
        }

        return distance;
    }

    private void sendPendingEvent() {
        // airborne latches the trigger, so repeated calls send event 48 once. Mode 7, and any mode
        // whose flag is set, never sends it.
        if (mode != 7 && !super.game.isModeFlagSet(mode) && !airborne) {
            airborne = true;
            resources.trigger(48);
        }

    }

    public final void setLevel(int event) {
        GameCanvas canvas = super.game;
        renderer.clear();
        switch (event) {
            // Tears the race down: drops the per-car arrays and effects, unloads, then leaves.
            case 36:
                loadStep = -1;
                state = 0;
                spawnIndex = 0;
                spawnTimer = 0;
                carDistances = null;
                carSpeeds = null;
                rangeA = null;
                rangeC = null;
                rangeB = null;
                if (effects != null) {
                    effects = null;
                }
                super.game.unload(true);
                canvas.leaveRace();
                return;
            case 37:
                return;
            case 38:
                // Acts only on a pending back press in state 100, and consumes it.
                if (isBackPressed && state == 100) {
                    isBackPressed = false;
                    isExiting = true;
                    resources.trigger(52);
                    return;
                }
                break;
            case 39:
                int carIndex = cars.length - 1;

                while(carIndex >= 0) {
                    cars[carIndex].setHighlighted(false);
                    --carIndex;
                }

                inputMode = 0;
                nitroCharge = 0;
                mainSprite.play(226, 16);
                sendPendingEvent();
                return;
            case 40: {
                resources.trigger(37);
                resetTimers();
                setCountdown(0);
                crashTimer2 = 0;
                bonusTime = 0;
                boostTimer3 = -1;
                bonusScore = 0;
                bytesB = 0;
                leftCount = 0;
                resultTimer = 0;
                hornCooldown = 0;
                lowerBadgeCount = 0;
                canvas = super.game;
                Car[] allCars = cars;
                // Assumes cars holds at least 30 entries.
                for (int i = 0; i < 30; i++) {
                    if (allCars[i].isActive()) {
                        allCars[i].resetState();
                    }
                }
                int raceMode = mode;
                slipX = canvas.getTrafficCount();
                startLine = finishLine = canvas.getStartValue();
                int[] opponents = canvas.getOpponents();
                int opponentCount = opponents.length;
                int start = pendingStart;
                // Four grid slots: two lanes at ±0.4 (26214) and two rows, with the back row 1.2
                // (78643) behind the start. The player takes a front slot, and opponents fill the
                // rest in order, skipping it.
                int[] gridX = {26214, -26214, 26214, -26214};
                int[] gridPos = {start, start, start - 78643, start - 78643};
                int playerSlot = super.game.isGridLeft() ? 0 : 1;
                int playerX = gridX[playerSlot];
                int playerPos = gridPos[playerSlot];
                // Mode 5 puts the player 1.0 ahead with a single opponent; modes 6 and 7 race with
                // none.
                switch (raceMode) {
                    case 5:
                        playerPos += 65536;
                        opponentCount = 1;
                        break;
                    case 6:
                    case 7:
                        opponentCount = 0;
                        break;
                    default:
                        break;
                }
                playerCar = spawnCar(0, -1, playerPos, playerX);
                canvas.onPlayerCreated();
                if ((flagMask & 2) != 0) {
                    playerCar.markSpecial();
                }
                if (opponentCount > 0) {
                    int[] startPositions = new int[opponentCount];
                    int[] ids = new int[opponentCount];
                    if (opponentCount > 1) {
                        for (int i = 0; i < opponentCount; i++) {
                            startPositions[i] = -1;
                        }
                        int pos = canvas.getGridStart();
                        // Precedence gives (opponentCount − 1) << 16, so positions run evenly from
                        // grid start to grid end. A start of 0, an end of 10.0 and three opponents
                        // give 0, 5.0 and 10.0.
                        int step = MathUtil.fixedDiv(canvas.getGridEnd() - pos, opponentCount - 1 << 16);
                        // Spread the opponents over the grid in random order
                        for (int i = 0; i < opponentCount; i++) {
                            // A slot marked -1 is free; a taken slot is probed forward with wrap.
                            // A free slot always remains, because fewer than opponentCount slots
                            // have been filled.
                            int slot = canvas.randomRange(0, opponentCount - 1);
                            while (startPositions[slot] != -1) {
                                if (++slot == opponentCount) {
                                    slot = 0;
                                }
                            }
                            startPositions[slot] = pos;
                            ids[slot] = opponents[i];
                            pos += step;
                        }
                    } else {
                        startPositions[0] = canvas.getGridEnd();
                        ids[0] = opponents[0];
                    }
                    int gridSlot = 0;
                    int index = 0;
                    while (index < opponentCount) {
                        if (gridSlot == playerSlot) {
                            gridSlot++;
                        }
                        Car opponent;
                        if ((opponent = spawnCar(3, ids[index], gridPos[gridSlot], gridX[gridSlot])) != null) {
                            // The grid slot only places the car; its track position is then
                            // replaced by the spread value.
                            opponent.setTrackPos(startPositions[index]);
                            if (mode == 5) {
                                opponent.setSpeedLimit(409600);
                                opponent.setTargetSpeed(409600);
                            }
                        }
                        if ((flagMask & 2) != 0) {
                            opponent.markSpecial();
                        }
                        index++;
                        gridSlot++;
                    }
                    if (aiCars == null) {
                        aiCars = new Car[opponentCount + 1];
                    }
                }
                if (raceMode == 4) {
                    // Mode 4 adds one more car 2.0 behind the player.
                    Car extra = spawnCar(4, -1, playerPos - 131072, 52428);
                    resultTimer++;
                    extra.setKind((short) 3);
                    extra.setSpeedLimit(655360);
                    extra.setTargetSpeed(655360);
                }
                Track track = trackData;
                pendingSegment = track.getSegmentId(track.segmentAt(pendingStart));
                nitroCount = track.getSegmentId(track.segmentAt(bestTime));
                // With traffic, difficulty is the reciprocal of slipX; with none, the start and
                // finish lines fall back to 3.
                if (slipX > 0) {
                    difficulty = MathUtil.fixedDiv(65536, slipX);
                    collisionTimerA = nextGap();
                    boostTimer2 = nextDelay();
                    collisionTimerB = nextGap();
                    boostMax = nextDelay();
                } else {
                    finishLine = 3;
                    startLine = 3;
                }
                int span = bestTime - pendingStart;
                int total;
                if ((total = canvas.getPrimaryCount() + canvas.getSecondaryCount()) > 0) {
                    int spacing;
                    // spacing is the span split into total + 2 parts, and jitter is a quarter of
                    // it. A span of 1000 with three items gives spacing 200 and a range of 150 to
                    // 250.
                    int jitter = (spacing = span / (total + 2)) >> 2;
                    lightTimer = spacing - jitter;
                    fadeLevel = spacing + jitter;
                    roadDistance = randomBetween(lightTimer, fadeLevel);
                    if (total > 0) {
                        // Share of secondary items in 16.16: 1 of 4 gives 16384.
                        signalTimer = (canvas.getSecondaryCount() << 16) / total;
                    } else {
                        signalTimer = 0;
                    }
                }
                int[][] queue;
                // The queue is allocated once and reused; -1 in columns 0 and 9 marks an entry
                // empty.
                if ((queue = drawQueue) == null) {
                    queue = new int[100][10];
                    drawQueue = queue;
                }
                for (int i = 0; i < 100; i++) {
                    queue[i][0] = -1;
                    queue[i][9] = -1;
                }
                drift = 0;
                resetObjects();
                elapsed = 0;
                phase = 0;
                if (checkpointLaps != null) {
                    GameCanvas.clearInts(checkpointLaps);
                    GameCanvas.clearInts(checkpointTimes);
                }
                cameraX = 0;
                inputMode = -1;
                airTime = 6553600;
                airborne2 = false;
                cooldown = 0;
                isRaining = true;
                highSpeed = false;
                fogDensity = 0;
                penaltyLevel = 1;
                GameCanvas.clearFlags(objSpawned);
                rpm = 0;
                desiredX = 0;
                gear = 0;
                cameraAngle = 0;
                lateralG = 0;
                countdown = 0;
                super.game.attachEffects(0, effects);
                collisionLatch.setVisible(false);
                sparkLatch.play(carFrameSteps[4], 20);
                brakeLatch.setVisible(false);
                brakeLight.setVisible(false);
                hud.setVisible(false);
                boostIcon.setVisible(false);
                if (mode == 7 && phase == 9) {
                    skipIntro();
                }
                canvas = super.game;
                Car player = playerCar;
                throttle = canvas.getThrottleLimit();
                // Reciprocal of the throttle limit, so the limit must not be zero.
                brake = MathUtil.fixedDiv(65536, throttle);
                brakePower = canvas.getBrakePower();
                mass = canvas.getMass();
                engineForce = canvas.getEngineForce();
                // Scales brake power by 45875/65536, about 0.7.
                brakePower = MathUtil.fixedMul(brakePower, 45875);
                // With t = mass/32 the bounds are t, 3t, 7t and 11t, so mass 3200 gives 100, 300,
                // 700 and 1100.
                int threshold = mass >> 5;
                boundsLeft = threshold;
                boundsTop = boundsLeft + (threshold << 1);
                boundsRight = boundsTop + (threshold << 2);
                boundsBottom = boundsRight + (threshold << 2);
                int[] gearLimits = new int[canvas.getGearCount()];
                // The first two entries are zero and the rest are shifted by two, so gearLimits[2]
                // holds getGearLimit(0). The gear count must be at least 2.
                gearLimits[0] = 0;
                gearLimits[1] = 0;
                for (int i = 2; i < gearLimits.length; i++) {
                    gearLimits[i] = player.getGearLimit(i - 2);
                }
                wheelAngles = gearLimits;
                int[] gearRatios = new int[canvas.getGearCount()];
                for (int i = 0; i < gearRatios.length; i++) {
                    gearRatios[i] = MathUtil.fixedDiv(65536, player.getGearLimit(i) - wheelAngles[i]);
                }
                updateCamera(0);
                int aiIndex = 0;
                // cars2 takes cars in reverse order before sorting; aiCars collects the AI cars in
                // that same order.
                for (int i = 0; i < cars.length; i++) {
                    Car car = cars[cars.length - i - 1];
                    cars2[i] = car;
                    if (aiCars != null && car.isAiControlled()) {
                        aiCars[aiIndex] = car;
                        aiIndex++;
                    }
                }
                sortCars();
                if (aiCars != null) {
                    sortAiCars();
                }
                for (int i = 0; i < cars.length; i++) {
                    Car car;
                    if ((car = cars[i]).isActive()) {
                        car.setScreenY(0);
                    }
                }
                cameraAngle = angle;
                collisionHandled = false;
                driftBoost = 0;
                lastCarState = 0;
                effectCount = 0;
                resetEffects();
                stateMask = 0;
                setOverlay(-1);
                setSteer(0);
                resetInput();
                playerCar.prepare();
                isFocused = false;
                resetHud();
                checkpoint = computeCheckpoint();
                resetScores();
                damageLevel = 0;
                // The start bonus applies only in state 100 when no exit is pending.
                if (state == 100 && !isExiting) {
                    super.game.applyStartBonus(computeStartValue());
                }
                super.game.clearSlot(5);
                super.game.clearSlot(4);
                effectVolume = getPlace();
                return;
            }
            case 41:
                setOverlay(131072);
                sendPendingEvent();
                return;
            case 42:
                disabled = false;
                stopSounds();
                resetInput();
                if (mode == 6) {
                    showMessage(244, true);
                }
                return;
            case 43:
                disabled = false;
                stopSounds();
                resetInput();
                if (mode == 5) {
                    showMessage(243, true);
                    return;
                }

                if (mode == 2) {
                    showMessage(236, true);
                    return;
                }
                return;
            case 44:
                // disabled suppresses the record and jump submissions when the race ends.
                disabled = true;
                stopSounds();
                resetInput();
                showMessage(231, true);
                super.game.startTimer(2097152, 1);
                return;
            case 45:
            case 46:
            case 47: {
                canvas = super.game;
                super.game.setRunning(false);
                if (canvas.hasProfile()) {
                    byte eventId = canvas.getEventId();
                    byte bestPlace = GameCanvas.getBestPlace(eventId);
                    int previousReward = canvas.getReward(eventId, bestPlace);
                    byte place = this.getPlace();
                    // Reward for this place plus badges, never below zero. Only the gain over the
                    // reward for the best earlier place is paid: 500 before and 800 now adds 300.
                    distanceTravelled = Math.max(0, canvas.getReward(eventId, place) + lowerBadgeCount);
                    if (distanceTravelled > previousReward) {
                        canvas.addMoney(distanceTravelled - previousReward);
                    }

                    if (this.isWinner()) {
                        canvas.completeEvent(super.game.getEventId());
                        byte unlock = canvas.getUnlockFor(eventId);
                        if (unlock != -1 && !canvas.isUnlocked(unlock)) {
                            canvas.unlock(unlock);
                        }
                    }

                    canvas.setLastPlace(place);
                    canvas.setEventRating(eventId, this.getRating());
                    canvas.recordPlace(place);
                    canvas.updateStats(place);
                    // Skipped once the race was disabled; the result itself is submitted
                    // regardless.
                    if (!disabled) {
                        canvas.submitRecord(this.computeCarOffset());
                        canvas.submitJumpValue(jumpTarget);
                    }

                    canvas.submitResult(this.computeCarOffset());
                    switch (mode) {
                        case 3:
                            canvas.submitExtraScore(getModeScore());
                            break;
                        case 6:
                            canvas.submitCounter(bytesB);
                            break;
                        default:
                            break;
                    }
                }

                canvas.finishEvent();
                break;
            }
            default:
                break;
        }

    }

    public final void setScore(int id) {
        id = resources.getCategory(id);
        switch (id) {
            // Categories 19, 24 and 35 mute sound; all others enable it.
            case 19:
            case 24:
            case 35:
                resources.soundEnabled = false;
                return;
            default:
                resources.soundEnabled = true;
        }
    }

    public final void setTimer(int id) {
        if (resources.findSlot(id) != -1) {
            refresh(false);
        }

        if (id == 52) {
            isBoosted = true;
        }

    }

    public final void reset() {
    }

    public final int getValue(int event) {
        switch (event) {
            case 36:
                return -4;
            case 37:
            case 39:
            case 41:
                return -1;
            case 52:
                // Event 52 returns -1 only while exiting; otherwise it falls through to -2.
                if (isExiting) {
                    return -1;
                }
            default:
                return -2;
        }
    }

    public final int getIndex(int event) {
        // While resources are busy, every event gets -5.
        if (resources.isBusy()) {
            return -5;
        } else {
            switch (event) {
                case 37:
                case 39:
                case 41:
                case 55:
                case 56:
                    return -1;
                default:
                    return -3;
            }
        }
    }

    public final boolean isActive() {
        return flagged;
    }

    public final void release() {
        refresh(true);
    }

}
