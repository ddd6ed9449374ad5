package lanleto;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen {
    private static final int[] quadBufferA = new int[4];
    private static final int[] quadBufferB = new int[4];
    private static SceneData sharedData = new SceneData();
    private static int frameTick;
    private int contactTimer;
    private static short[] segmentCurves;
    private static short[] segmentHeights;
    private static short[] segmentWidths;
    private static final int nearScale = MathUtil.div(65536, MathUtil.mul(131, 4194304));
    private static final int depthRatio = MathUtil.div(4194304, 655360);
    private static int screenWidth;
    private static int screenHeight;
    private static final short[] infoTextIds = {221, 220, 219, 218, 216, 222, 223, 224, 225};
    private static final short[] infoFrameIds = {165, 158, 151, 144, 200, 172, 179, 186, 193};
    private static final short[] resultTextIds;
    private static final short[] resultFrameIds;
    private static final short[] optionTextIds;
    private static final short[] optionFrameIds;
    private Image backgroundImage;
    private int[] lineBuffer;
    private int lineCount;
    private int lineStart;
    private int[] scanBuffer;
    private int horizonY;
    private int horizonX;
    private int[] roadColors;
    private int roadColorCount;
    private int[] grassColors;
    private int[] stripeColors;
    private int stripeIndex;
    private int[] sceneryIds;
    private int selectedIndex = -1;
    private Image overlayImage;
    private int[] cachedPixels = null;
    private Effect speedEffect;
    private int steerAngle;
    private int cameraY;
    private int cameraZ;
    private int shakeX;
    private int shakeY;
    private boolean overlayVisible = false;
    private Effect nitroEffect;
    private Effect smokeEffect;
    private Effect sparkEffect;
    private short currentTrackId;
    private static int savedLap;
    private static int savedTime;
    private int phase;
    private boolean introDone;
    private boolean countdownDone;
    private int mode;
    private byte flagMask;
    private int bestTime;
    private boolean overtakePending;
    private int[] checkpointIds;
    private int[] checkpointLaps;
    private int[] recordedSpeeds;
    private int checkpointCount;
    private int cameraX = 0;
    private int trackAngle;
    private int headingAngle;
    private int[] hudValues = new int[4];
    private int[] colorChannels = {0, 0, 0};
    private Car playerCar;
    private Car[] cars;
    private Car[] aiCars;
    private Car frontCar;
    private Car frontRival;
    private Car aheadCar;
    private Car behindCar;
    private boolean crashShown;
    private int jumpTarget;
    private byte maxLaps;
    private TrackData track;
    private int[] checkpointTimes;
    private int targetOffset;
    private int currentOffset;
    private static int[][] laneTables;
    private int opponentCount;
    private short lastTextId;
    private int distance = 0;
    private int bonusTime = 0;
    private boolean replayMode;
    private byte lastResult = -1;
    private boolean alertPlayed = false;
    private boolean collisionHandled;
    private int difficulty;
    private boolean isBoosting;
    private int resultTimer;
    private int sideCarCount;
    private int holdDepth;
    private int lockDepth;
    private int lastSpawnIndex = -1;
    private int boostTimer3 = -1;
    private int bonusScore;
    private int timeLeft;
    private int effectCount;
    private int badgeState;
    private static final TextBuilder emptyText;

    // Moves the steering offset toward its target and derives the player's heading from the track direction.
    private void updatePlayerHeading(int deltaMs) {
        Car player = this.playerCar;
        int[] direction = track.getDirection(player.getSegment());
        trackAngle = MathUtil.normalizeAngle(MathUtil.angleOf(direction[0], direction[2]));
        int remaining = targetOffset - currentOffset;
        int rate;
        // The offset moves at 80 once it is off zero and at 200 when leaving zero. The sign
        // follows the direction still to go.
        if (currentOffset != 0) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        // deltaMs << 16 puts the frame time in the same 65536-per-unit form as the other offsets.
        int step = MathUtil.mul(rate, deltaMs << 16);
        // Clamping keeps the step from overshooting the target. When remaining is 0, the step is
        // forced to 0.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        currentOffset += step;
        int heading = currentOffset + player.getYawOffset();
        headingAngle = MathUtil.normalizeAngle(trackAngle + heading);
        steerAngle = wrapAngle(MathUtil.normalizeAngle(trackAngle - headingAngle));
        if (isKeyHeld(1)) {
            // The sound plays once when key 1 or key 2 is first held. The flag is not cleared in
            // this method, so later presses stay silent.
            if (!alertPlayed) {
                canvas.playSound(7);
            }
            alertPlayed = true;
            // Returning here only skips the key-2 check, which would do the same thing.
            return;
        }
        if (isKeyHeld(2)) {
            if (!alertPlayed) {
                canvas.playSound(7);
            }
            alertPlayed = true;
        }
    }

    public final void clearCollisionHandled() {
        collisionHandled = false;
    }

    private Car spawnCar(int type, int lane, int speed, int laneOffset) {
        int slot = -1;

        Car chosen = null;
        // Takes the first inactive slot. The method returns null when every slot is active or
        // init() rejects the type.
        for (int i = 0; i < this.cars.length; ++i) {
            if (!this.cars[i].isActive()) {
                slot = i;
                break;
            }
        }

        if (slot != -1 && this.cars[slot].init(type)) {
            chosen = this.cars[slot];
            // A lane of -1 keeps whatever lane init() gave the car.
            if (lane != -1) {
                chosen.setLane(lane);
            }

            if (chosen.isPlayer()) {
                GameCanvas source = this.canvas;
                // Body first, then wheels, through the same setter.
                chosen.setLook(source.getPlayerBody());
                chosen.setLook(source.getPlayerWheels());
                chosen.setStats(source.getPlayerStats());
                chosen.setTuning(source.getPlayerTuning());
            } else if (chosen.hasFlag(1)) {
                GameCanvas source = this.canvas;
                int modelIndex = chosen.getModelIndex();
                chosen.setLook(source.getAiBody(modelIndex));
                chosen.setLook(source.getAiWheels(modelIndex));
                chosen.setStats(source.getAiStats(modelIndex));
                chosen.setTuning(source.getAiTuning(modelIndex));
            }

            chosen.place(speed, laneOffset);
            switch (type) {
                case 5: {
                    chosen.setMode((short) 1);
                }
            }
            // A racer spawned with negative speed does not start a lap.
            if (chosen.isRacer() && speed >= 0) {
                chosen.startLap();
            }
        }

        return chosen;
    }

    private final int randomDelay() {
        return MathUtil.mul(this.canvas.randomRange(4000, 15000), this.difficulty);
    }

    private final int randomSpeedOffset() {
        return MathUtil.mul(this.canvas.randomRange(786432, 5324800), this.difficulty);
    }

    private int randomInRange(int min, int max) {
        return this.canvas.randomRange(min, max);
    }

    private final void updateCars(int deltaMs) {
        // The two "left" and "right" variables hold the nearest racers at or ahead of and behind
        // the player. The front and rear variables hold the nearest flag-4 cars.
        Car frontEnemy = null;
        Car rearEnemy = null;
        Car leftEnemy = null;
        Car rightEnemy = null;
        int frontDist = Integer.MAX_VALUE;
        int rearDist = Integer.MIN_VALUE;
        int leftDist = Integer.MAX_VALUE;
        int rightDist = Integer.MIN_VALUE;
        // Recomputed on every frame from the loop below.
        this.isBoosting = false;

        for (int i = 0; i < this.cars.length; ++i) {
            Car car = this.cars[i];
            if (!car.isActive()) {
                continue;
            }
            // Read before update() so the lap and checkpoint tests can compare the positions
            // before and after this frame.
            int oldDist = car.getLastDistance();
            // once the player has finished, cars far behind are no longer updated
            if (this.playerCar.isFinished() && car != this.playerCar && car.getRelativeDistance() < -52428) {
                continue;
            }

            car.update(deltaMs);
            // update() can deactivate a car, and such a car is skipped for the rest of the frame.
            if (!car.isActive()) {
                continue;
            }

            int newDist = car.getDistance();
            // Lap tracking only runs in state 41.
            if (this.resources.currentState == 41) {
                // A lap counts in one of two cases. With flag bit 1, the car must be armed and its
                // distance must have wrapped (old greater than new). With flag bit 2, the new
                // distance must reach bestTime.
                if (this.maxLaps > 0 && car.isRacer() && !car.isFinished()
                        && ((this.flagMask & 1) != 0 && car.isLapArmed() && oldDist > newDist
                        || (this.flagMask & 2) != 0 && newDist >= this.bestTime)) {
                    car.resetLapTimer();
                    // Disarming makes one wrap count as one lap. The car re-arms below only after
                    // moving forward past sector 2.
                    car.setLapArmed(false);
                    int raceMode = this.mode;
                    int finishedLap = car.getLapCount();
                    boolean localPlayer = car == this.playerCar;
                    if (raceMode == 2 && finishedLap > 0) {
                        // Elimination step: when the car at grid index aiCars.length - finishedLap
                        // - 1 completes a lap, aiCars[finishedLap - 1] is removed. For example,
                        // with 6 AI cars and lap 2, grid index 3 triggers and aiCars[1] goes. If
                        // that car is the player, the race ends.
                        int gridLen = this.aiCars.length - finishedLap;
                        if (car.getGridIndex() == gridLen - 1) {
                            Car qualifyingCar = this.aiCars[finishedLap - 1];
                            if (qualifyingCar.isPlayer()) {
                                this.finishRace();
                            } else {
                                qualifyingCar.despawn();
                                if (this.lockDepth > 1) {
                                    TextBuilder message = this.texts.nextTextBuffer();
                                    // The pooled array must be released after formatting, before
                                    // any other acquire.
                                    int[] args = ArrayPool.instance().acquire(1);
                                    args[0] = this.lockDepth;
                                    TextBuilder template = this.texts.getText(246);
                                    this.texts.format(message, template, args);
                                    ArrayPool.instance().release();
                                    this.showMessage(message);
                                }
                            }
                        }
                    }

                    int lapTime = car.getLapTime();
                    // The crossing that completes lap 0 adds no time to the total.
                    if (finishedLap > 0) {
                        car.setTotalTime(car.getTotalTime() + lapTime);
                        car.recordLap();
                    }

                    // In mode 6 the lap count never finishes a car.
                    if (this.mode != 6) {
                        if (finishedLap >= this.maxLaps) {
                            car.finish();
                        }
                    }

                    if (localPlayer && finishedLap != 0 && raceMode != 5) {
                        // jumpTarget keeps the lowest lap time, and a value of zero or less means
                        // none is recorded yet.
                        if (this.jumpTarget <= 0 || lapTime < this.jumpTarget) {
                            this.jumpTarget = lapTime;
                        }

                        if (car.isFinished()) {
                            this.badgeState = 0;
                            this.resetState();
                            this.finishRace();
                        }

                        if (raceMode == 1) {
                            TextBuilder message = this.texts.nextTextBuffer();
                            if (finishedLap == this.maxLaps - 1) {
                                this.texts.appendText(191);
                            } else {
                                message = this.buildLapMessage();
                            }

                            // Once the car has finished, the lap message is not shown.
                            if (!car.isFinished()) {
                                this.showMessage(message);
                            }
                        } else if (raceMode == 3) {
                            if (this.getResultCode() == -1) {
                                this.resources.changeState(43);
                            } else {
                                this.resources.changeState(42);
                            }
                        } else if (raceMode == 4) {
                            if (this.getResultCode() == -1) {
                                this.postCommand(239, true);
                            } else {
                                this.postCommand(242, true);
                            }
                        }
                    }

                    // In mode 5, a lap completed by any other car sets the gauge to -6553600 and
                    // ends in state 43.
                    if (!localPlayer && raceMode == 5) {
                        this.setDistance(-6553600);
                        this.resources.changeState(43);
                    }
                }

                // Restarts the lap when the distance falls to less than half its old value. For
                // example, old 100 and new 40 gives 100 > 80. It also restarts on every frame
                // while flag bit 2 is set.
                if (oldDist > newDist << 1 || (this.flagMask & 2) != 0) {
                    car.startLap();
                }

                if (!car.isLapArmed() && car.isForward() && car.getSectorIndex() > 2) {
                    car.setLapArmed(true);
                }
            }

            if (car.isPlayer()) {
                if (this.checkpointIds != null) {
                    this.cameraX += deltaMs;
                    // Used as a cycling timer: it climbs by deltaMs and jumps to -200 once it
                    // exceeds 200.
                    this.cameraX = this.cameraX > 200 ? -200 : this.cameraX;
                    int[] laps = this.checkpointLaps;

                    for (int c = 0; c < this.checkpointIds.length; ++c) {
                        if (laps[c] <= 0) {
                            // Each checkpoint fires twice: a warning 1310720 before it and a pass
                            // 131072 before it. Each fires only on the frame the distance crosses
                            // that point.
                            int warnPos = this.checkpointTimes[this.checkpointIds[c]] - 1310720;
                            if (oldDist < warnPos && newDist >= warnPos) {
                                this.postCommand(257, true);
                            }

                            int passPos = this.checkpointTimes[this.checkpointIds[c]] - 131072;
                            if (oldDist < passPos && newDist >= passPos) {
                                // A speed of 409600 gives 100. The result is forced to at least 1,
                                // so laps[c] becomes positive and this checkpoint is never
                                // processed again.
                                int shifted = car.getSpeed() >> 12;
                                int value = shifted > 0 ? shifted : 1;

                                this.checkpointLaps[c] = value;
                                this.recordedSpeeds[this.checkpointCount] = value;
                                ++this.checkpointCount;
                                TextBuilder message = this.texts.nextTextBuffer();
                                this.texts.appendValue(GameCanvas.formatNumber(value));
                                this.texts.append(new TextBuilder(" "));
                                if (GameCanvas.usesMetricUnits()) {
                                    this.texts.append(this.texts.getText(220));
                                } else {
                                    this.texts.append(this.texts.getText(221));
                                }

                                this.effectCount = 0;
                                this.showMessage(message);
                                if (!this.canvas.isHintShown(8) && c < this.checkpointIds.length - 1 && this.getResultCode() == 3) {
                                    this.canvas.showHint(8);
                                }
                            }
                        }
                    }
                }

                this.updatePlayerHeading(deltaMs);
                car.applySteering();
            } else {
                int relDist = car.getRelativeDistance();
                int lateral = Math.abs(car.getLateralOffset());
                if (!car.isLaneFixed()) {
                    // A car counts as in lane while its lateral offset is under 655360.
                    car.setInLane(lateral < 655360);
                }

                if (car.hasFlag(4)) {
                    if (relDist >= 0 && (relDist < frontDist || frontEnemy == null)) {
                        frontEnemy = car;
                        frontDist = relDist;
                    } else if (relDist < 0 && (relDist > rearDist || rearEnemy == null)) {
                        rearEnemy = car;
                        rearDist = relDist;
                    }
                }

                if (car.isRacer()) {
                    if (relDist >= 0 && (relDist < leftDist || leftEnemy == null)) {
                        leftEnemy = car;
                        leftDist = relDist;
                    } else if (relDist < 0 && (relDist > rightDist || rightEnemy == null)) {
                        rightEnemy = car;
                        rightDist = relDist;
                    }
                }

                // True when a flag-1 car is strictly between 524288 and 786432 ahead, that is,
                // 655360 ± 131072.
                if (car.hasFlag(1) && relDist > 0 && Math.abs(relDist - 655360) < 131072) {
                    this.isBoosting = true;
                }

                // These cars are removed once more than 1310720 behind.
                if ((car.hasFlag(Integer.MIN_VALUE) || car.getKind() == 4 && car.getVariant() == 1) && relDist < -1310720) {
                    car.despawn();
                }

                if (!this.playerCar.isCrashing() && !this.canvas.isChallenge() && car.hasFlag(Integer.MIN_VALUE) && relDist < 0
                        && car.hasStatus(536870912)) {
                    // The award needs contactTimer above 250. The status bit is cleared either
                    // way, so each car is checked at most once per status set.
                    if (this.contactTimer > 250) {
                        if (car.getKind() == 24) {
                            this.canvas.addAward(33554432, 1);
                        } else if (car.getKind() == 23) {
                            this.canvas.addAward(16777216, 1);
                        }
                    }

                    car.clearStatus(536870912);
                }
            }

            // Cars skipped by the continue statements above keep their hit flag until a frame in
            // which they are processed.
            car.setHit(false);
        }

        if (this.resources.currentState == 41) {
            if (!this.canvas.isChallenge()) {
                if (this.opponentCount <= 0) {
                    if (this.overtakePending) {
                        this.overtakePending = false;
                    }
                } else {
                    int rate = this.canvas.getCatchUpRate(this.canvas.getCurrentLevel());
                    // A level rate of 0 falls back to 393216, and deltaMs above 5461 overflows the
                    // product below.
                    int catchUp = rate != 0 ? rate : 393216;
                    Car nearest;
                    if (rearEnemy != null && frontEnemy != null) {
                        // The nearest enemy is whichever has the smaller absolute gap, and ties go
                        // to the one in front.
                        nearest = Math.abs(rearEnemy.getRelativeDistance()) < Math.abs(frontEnemy.getRelativeDistance()) ? rearEnemy : frontEnemy;
                    } else if (rearEnemy != null) {
                        nearest = rearEnemy;
                    } else {
                        nearest = frontEnemy;
                    }

                    if (nearest != null) {
                        contact:
                        {
                            Car player = this.playerCar;
                            boolean inContact;
                            if (!player.isPlayer() && !nearest.isPlayer()) {
                                inContact = false;
                            } else {
                                Car playerSide = player.isPlayer() ? player : nearest;
                                // Contact needs a longitudinal gap of 98304 or less. After that,
                                // either the player-side car has flag 2048 or the lateral gap is
                                // 65536 or less.
                                if (Math.abs(player.distanceTo(nearest)) > 98304) {
                                    inContact = false;
                                } else if (!playerSide.hasFlag(2048)) {
                                    inContact = Math.abs(player.lateralDistanceTo(nearest)) <= 65536;
                                } else {
                                    inContact = true;
                                }
                            }

                            if (inContact) {
                                this.addSpeed(deltaMs * catchUp / 1000);
                                break contact;
                            }

                            if (this.mode != 4) {
                                int max = Math.max(frontEnemy != null ? frontDist : 0, rearEnemy != null ? -rearDist : 0);
                                if (max < 524288) {
                                    // Inside a gap of 524288 a negative gauge is reset to zero,
                                    // and a positive gauge is left unchanged.
                                    this.addSpeed(-Math.min(0, this.distance));
                                } else {
                                    max -= 524288;
                                    // Past a gap of 524288 the drain grows linearly and reaches
                                    // its cap once the excess is 262144. With deltaMs × 1048576 it
                                    // stays within int only while deltaMs is below 2048.
                                    this.addSpeed(-(deltaMs * (0 + MathUtil.mul(Math.min(65536, MathUtil.div(max, 262144)), 1048576)) / 1000));
                                }

                                // The gauge is floored at -5898240, but only while the gap is
                                // under 1179648.
                                if (this.distance < -5898240 && max < 1179648) {
                                    this.addSpeed(-5898240 - this.distance);
                                }
                            }
                        }

                        this.setClosing(isLeading(this.playerCar, nearest));
                        if (this.mode == 7) {
                            // Mode 7 holds the gauge within ±5898240 before the ±6553600 checks
                            // below.
                            this.setDistance(Math.min(this.distance, 5898240));
                            this.setDistance(Math.max(this.distance, -5898240));
                        }

                        // A player slower than 163840 within 524288 of the nearest enemy gains at
                        // twice the catch-up rate (divided by 500 instead of 1000).
                        if (this.playerCar.getSpeed() < 163840 && Math.abs(nearest.getRelativeDistance()) < 524288) {
                            this.addSpeed(deltaMs * catchUp / 500);
                        }

                        if (this.distance >= 6553600) {
                            this.resources.changeState(44);
                        } else if (this.distance <= -6553600) {
                            this.failRace();
                        }

                        if (this.opponentCount >= 2) {
                            for (int i = 0; i < this.cars.length; ++i) {
                                Car other = this.cars[i];
                                // With two or more opponents, flag-4 cars more than 1179648 behind
                                // are dropped. The nearest rear enemy is kept while nothing is in
                                // front, and nothing is dropped in mode 4.
                                if (other.isActive() && other.hasFlag(4) && other.getRelativeDistance() < -1179648
                                        && (other != rearEnemy || frontEnemy != null) && this.mode != 4) {
                                    this.onCarDropped(other);
                                    other.despawn();
                                }
                            }
                        }
                    }
                }
            } else if (this.mode == 5) {
                if (this.playerCar.hasStatus(2097152) && leftEnemy != null && this.aheadCar == null) {
                    this.pullTowards(leftEnemy);
                }

                int rate = this.canvas.getCatchUpRate(this.canvas.getCurrentLevel());
                int catchUp = rate != 0 ? rate : 1310720;
                if (rightEnemy != null && isInContact(this.playerCar, rightEnemy)) {
                    this.addSpeed(deltaMs * catchUp / 1000);
                } else if (leftEnemy != null && isInContact(this.playerCar, leftEnemy)) {
                    this.addSpeed(deltaMs * catchUp / 1000);
                } else {
                    int max = Math.max(leftEnemy != null ? leftDist : 0, rightEnemy != null ? -rightDist : 0);
                    if (max < 262144) {
                        this.addSpeed(-(deltaMs * 6553 / 1000));
                    } else {
                        int extra = MathUtil.mul(Math.min(65536, MathUtil.div(max - 262144, 393216)), 255591);
                        this.addSpeed(-(deltaMs * (6553 + extra) / 1000));
                    }
                }

                this.setClosing(isLeading(this.playerCar, rightEnemy != null ? rightEnemy : leftEnemy));
                if (this.distance >= 6553600) {
                    this.completeChallenge();
                } else if (this.distance <= -6553600) {
                    this.postCommand(243, true);
                    this.resources.changeState(43);
                }
            } else if (this.mode == 6 || this.mode == 7) {
                if (this.playerCar.hasStatus(2097152)) {
                    if (leftEnemy != null && leftEnemy.hasStatus(32) && Math.abs(leftEnemy.getRelativeDistance()) < 262144) {
                        this.pullTowards(leftEnemy);
                    }
                } else if (this.boostTimer3 >= 0 && (this.boostTimer3 -= deltaMs) < 0) {
                    this.boostTimer3 = -1;
                    this.playerCar.setStatus(2097152);
                    this.playerCar.refreshStatus();
                    if (this.effectCount > 0) {
                        this.bonusTime = this.effectCount;
                    }
                }

                boolean closing = false;
                if (this.playerCar.hasFlag(2097152)) {
                    int rate = this.canvas.getCatchUpRate(this.canvas.getCurrentLevel());
                    int catchUp = rate != 0 ? rate : 2293760;
                    if (rightEnemy != null && isInContact(this.playerCar, rightEnemy)) {
                        this.addSpeed(deltaMs * catchUp / 1000);
                        closing = true;
                    } else if (leftEnemy != null && isInContact(this.playerCar, leftEnemy)) {
                        this.addSpeed(deltaMs * catchUp / 1000);
                        closing = true;
                    } else {
                        int max = Math.max(leftEnemy != null ? leftDist : 0, rightEnemy != null ? -rightDist : 0);
                        if (max < 655360) {
                            this.addSpeed(0);
                        } else {
                            // The drain starts past a gap of 655360 and is capped once the excess
                            // reaches 655360.
                            int drop = deltaMs * (0 + MathUtil.mul(Math.min(65536, MathUtil.div(max - 655360, 655360)), 983040)) / 1000;
                            this.addSpeed(-drop);
                        }
                    }

                    if (this.mode == 7) {
                        if (this.phase < 36) {
                            this.setDistance(Math.min(this.distance, 5898240));
                        }

                        this.setDistance(Math.max(this.distance, -5898240));
                    }

                    if (this.distance >= 6553600) {
                        Car target = leftEnemy != null ? leftEnemy : rightEnemy;
                        if (target != null && !target.isCrashing()) {
                            // Crash type 13 when getChance() is below 50, otherwise 14.
                            target.startCrash(this.canvas.getChance() < 50 ? 13 : 14);
                        }
                    } else if (this.distance <= -6553600) {
                        // Setting 1 makes the timer expire on the next frame with a positive
                        // deltaMs, restoring the player's status bit.
                        this.boostTimer3 = 1;
                        Car target = leftEnemy != null ? leftEnemy : rightEnemy;
                        if (target != null) {
                            target.setStatus(32);
                            this.postCommand(242, true);
                            target.despawn();
                            this.bonusScore = this.canvas.randomRange(1000, 5000);
                        }
                    }
                }

                this.setClosing(closing);
                if (this.resources.currentState == 41 && this.mode != 7) {
                    // The clock runs only in state 41 outside mode 7. On expiry it is clamped to 0
                    // and the state moves to 42.
                    this.timeLeft -= deltaMs;
                    if (this.timeLeft <= 0) {
                        System.out.println("time up");
                        this.timeLeft = 0;
                        this.playerCar.setStatus(2097152);
                        this.playerCar.refreshStatus();
                        this.resources.changeState(42);
                    }
                }
            }
        }

        // Published only after every car has been scanned, so the fields always describe this
        // frame.
        this.frontCar = frontEnemy;
        this.frontRival = rearEnemy;
        this.aheadCar = leftEnemy;
        this.behindCar = rightEnemy;
    }

    public final void incrementHoldDepth() {
        holdDepth++;
    }

    public final void decrementHoldDepth() {
        holdDepth--;
    }

    public final void incrementLockDepth() {
        lockDepth++;
    }

    public final void decrementLockDepth() {
        lockDepth--;
    }

    private Car spawnRandomCar(int speed) {
        int[] lanes = this.canvas.getSpawnLanes();
        int laneCount = lanes.length;
        if (laneCount <= 0) {
            return null;
        }

        int lane = lanes[0];
        if (laneCount > 1) {
            // avoid repeating the lane used by the previous spawn
            while (true) {
                lane = lanes[this.canvas.randomRange(0, laneCount - 1)];
                // Rerolls while the lane repeats the previous spawn, and -1 means there is no
                // previous spawn. With a single lane, lanes[0] is reused every time.
                if (lane != this.lastSpawnIndex || this.lastSpawnIndex == -1) {
                    break;
                }
            }
        }

        Car car = this.spawnCar(3, lane, speed, this.canvas.randomRange(0, 52428));
        if (car != null) {
            int minSpeed = this.canvas.getMinSpawnGap();
            int maxSpeed = this.canvas.getMaxSpawnGap();
            car.setCruiseSpeed(this.canvas.randomRange(minSpeed, maxSpeed));
            car.resetLapTimer();
            // Remembered only when a car was actually spawned.
            this.lastSpawnIndex = lane;
        }

        return car;
    }

    private Car spawnSideCar(int speed) {
        int laneOffset = this.canvas.randomRange(0, 52428);
        // Counted before the spawn, so attempts that return null are included.
        this.sideCarCount++;
        return this.spawnCar(4, -1, speed, laneOffset);
    }

    private Car spawnLeadCar(int speed) {
        int offset;
        // Starts at +72089 or -72089 with equal odds.
        if (this.canvas.randomRange(0, 1) == 1) {
            offset = 72089;
        } else {
            offset = -72089;
        }

        Car car = this.spawnCar(5, -1, speed, offset);
        car.setMode((short) 1);
        // Counts every lead spawn.
        ++this.resultTimer;
        return car;
    }
}
