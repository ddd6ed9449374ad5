package lanleto;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen {

    private static final int[] scratchA = new int[4];
    private static final int[] scratchC = new int[2];

    private static Blitter blitter = new Blitter();
    private static int frameCounter;
    private int contactTimer;

    private static short[] scaleTable;
    private static final int FIXED_ONE = MathUtil.fixedDiv(65536, MathUtil.fixedMul(131, 0x400000));
    private static int frameCounter2;
    private static int frameTicks;
    private static final short[] SEGMENT_IDS = {
        221, 220, 219, 218, 216, 222, 223, 224, 225
    };
    private static final short[] delayValues = {
        0xA5, 0x9E, 0x97, 0x90, 0xC8, 0xAC, 0xB3, 0xBA, 0xC1
    };
    private static final short[] COLOR_TABLE;
    private static final short[] cosTable;
    private static final short[] atanTable;
    private Image overlayImage;
    private int brakeForce;
    private int cameraPos;
    private int[] carDistances;
    private int checkpoint;
    private int drift;
    private int lastSegment = -1;
    private Image backgroundImage;
    private int roadOffset = 0;
    private int lapCount = 0;
    private int position = 0;
    private AnimSprite engineSound;
    private int boundsTop;
    private int boundsBottom;
    private int brakeTimer;
    private int cameraHeading = 0;
    private int coolDown = 0;
    private boolean crashed = false;
    private AnimSprite collisionLatch;
    private AnimSprite driftIcon;
    private AnimSprite sparkLatch;
    private short baseOffset;
    private static int carOffsetX;
    private boolean airborne;
    private int raceStage;
    private int[] nitroBurst = {0, 0, 0};
    private Car playerCar;
    private int fogDensity;
    private int penaltyLevel;
    private int penaltyDelay;
    private Car finishSprite;
    private Track trackData;
    private int lapProgress;
    private int distance = 0;
    private int bonusTime = 0;
    private byte inputMode = -1;
    private AnimSprite mainSprite;
    private int nitroCharge;
    private static final int[] cornerOffsetsA;
    private static final int[] cornerOffsetsB;
    private int boostTimer;
    private int finishLine;
    private int collisionTimerA;
    private int collisionTimerB;
    private int boostTimer2;
    private int boostMax;
    private boolean isBoosting;
    private int roadDistance;
    private int lightTimer;
    private int fadeLevel;
    private int signalTimer;
    private int leftCount;
    private int resultTimer;
    private int lockDepth;
    private int bonusScore;
    private int hornCooldown;

    /**
     * Clamps to ±6553600, which is ±100.0 when 65536 is one unit, and always resets bonusTime to
     * 3000.
     */
    private void setThrottle(int throttle) {
        distance = Math.min(throttle, 6553600);
        distance = Math.max(distance, -6553600);
        bonusTime = 3000;
    }

    private void updatePhysics(int dt) {
        // inputMode runs -1 (idle), 0 (charge nitroCharge up to 1250), 1 (play mainSprite until it
        // stops, then startSkill(0x29)), 2 (drain back to 0, then idle). The rest of the update
        // runs only while idle or draining. On the frame the drain reaches zero, inputMode is
        // already -1 here, so that frame skips the rest.
        if (inputMode != -1) {
            switch (inputMode) {
                case 0:
                    nitroCharge += dt;
                    if (nitroCharge > 1250) {
                        nitroCharge = 1250;
                        inputMode = 1;
                    }
                    break;

                case 1:
                    if (mainSprite.isActive()) {
                        mainSprite.update(dt);
                    } else {
                        inputMode = 2;
                        resources.startSkill(0x29);
                    }
                    break;

                case 2:
                    nitroCharge -= dt;
                    if (nitroCharge < 0) {
                        nitroCharge = 0;
                        inputMode = -1;
                    }
                    break;
            }
            if (inputMode != 2) {
                return;
            }
        }
        if (hornCooldown > 0) {
            hornCooldown -= dt;
        }
        // fogDensity is a signed run length: it counts up while direction is 0 and down otherwise,
        // and restarts from 0 whenever the direction flips.
        if (playerCar.getDirection() == 0) {
            if (fogDensity < 0) {
                fogDensity = 0;
            }
            fogDensity += dt;
        } else {
            if (fogDensity > 0) {
                fogDensity = 0;
            }
            fogDensity -= dt;
        }
        if (resources.currentUnit == 0x29 || resources.currentUnit == 0x31) {
            if (raceStage == 6) {
                if (lockDepth == 1) {
                    if (bonusScore > 0) {
                        bonusScore -= dt;
                    } else {
                        Car car = playerCar;
                        int i = car.getTrackPos();
                        Track track = car.getTrack();
                        // Picks a segment 10.0 to 40.0 units (655360 to 2621440) ahead of the
                        // player.
                        int j = track.getSegmentAt(i + game.randomRange(655360, 2621440));
                        spawnRandomCar(j);
                    }
                }
            }
            if (raceStage != 7) {
                // spawn traffic ahead of the player once enough road has been covered
                int k = dt * 64;
                GameCanvas gamecanvas = game;
                Car car = playerCar;
                int l = car.getTrackPos();
                int i1 = car.getSpeed();
                int j1 = MathUtil.fixedMul(i1, k);
                Track track1 = car.getTrack();
                int k1 = track1.getSegmentAt(l + 655360);
                int flags = track1.getSegmentFlags(track1.getSegmentStart(k1));
                // No traffic spawns while boosting or when the segment ahead has flag bit 2 set.
                boolean flag = !isBoosting && (flags & 2) == 0;
                roadDistance -= j1;
                if (flag && i1 > 409600 && !gamecanvas.isFrozen()) {
                    int l1 = resultTimer + leftCount;
                    int i2 = gamecanvas.getLeftCap() + gamecanvas.getRightCap();
                    // resultTimer's share of l1 as a 16.16 fraction. For example, resultTimer 1
                    // and leftCount 3 give 65536 / 4 = 16384, a quarter. It is 0 when both are 0,
                    // which avoids dividing by zero.
                    int l2 = l1 > 0 ? (resultTimer << 16) / l1 : 0;
                    int k2 = 0;
                    if (roadDistance <= 0) {
                        if (l1 < i2 && (short) lapProgress > 0) {
                            if (gamecanvas.randomPercent() < 60) {
                                spawnLeadCar(k1);
                                k2 = 1;
                            } else if (leftCount < gamecanvas.getRightCap()) {
                                spawnLeadCar(k1);
                                k2 = 1;
                            } else if (resultTimer < gamecanvas.getLeftCap()) {
                                spawnSideCar(k1);
                                k2 = 1;
                            }
                        } else if (resultTimer < gamecanvas.getLeftCap() && l2 <= 65536 - signalTimer) {
                            if (collisionTimerB < 2000 || boostMax < 0x60000) {
                                spawnSideCar(k1);
                                k2 = 1;
                            }
                        } else if (leftCount < gamecanvas.getRightCap()) {
                            spawnLeadCar(k1);
                            k2 = 1;
                        }
                        // A spawn rearms both timers and the road distance, then re-sorts so the
                        // new car takes its place in order.
                        if (k2 != 0) {
                            collisionTimerB = randomDelay();
                            boostMax = randomSpeedOffset();
                            roadDistance = randomInRange(lightTimer, fadeLevel);
                            sortByPosition();
                        }
                    }
                }
                boolean flag1 = (finishLine & 1) != 0;
                int step = dt * 64;
                GameCanvas gamecanvas1 = game;
                Car car1 = playerCar;
                int j2 = car1.getTrackPos();
                int k3 = car1.getSpeed();
                int l3 = MathUtil.fixedMul(k3, step);
                Track track2 = car1.getTrack();
                int i4 = track2.getSegmentAt(j2 + 655360);
                int flags1 = track2.getSegmentFlags(track2.getSegmentStart(i4));
                boolean flag2 = !isBoosting && (flags1 & 2) == 0;
                if (!flag1 && flag2) {
                    if (k3 < 163840) {
                        collisionTimerA -= dt;
                    } else {
                        boostTimer2 -= l3;
                    }
                    if (collisionTimerA <= 0 || boostTimer2 <= 0) {
                        // Lateral offset from -72089 to -19661, about -1.1 to -0.3. Type 6 below
                        // mirrors this on the other side.
                        spawnCar(7, -1, i4, -72089 + gamecanvas1.randomRange(0, 52428));
                        collisionTimerA = randomDelay();
                        boostTimer2 = randomSpeedOffset();
                    }
                    if (k3 > 409600) {
                        if (k3 < 163840) {
                            collisionTimerB -= dt;
                        } else {
                            boostMax -= l3;
                        }
                        if (collisionTimerB <= 0 || boostMax <= 0) {
                            spawnCar(6, -1, i4, 72089 - gamecanvas1.randomRange(0, 52428));
                            collisionTimerB = randomDelay();
                            boostMax = randomSpeedOffset();
                        }
                    }
                    sortByPosition();
                }
            }
            updatePhysics2(dt);
            Object obj2 = this;
            int one = MathUtil.fixedMul(dt << 16, 65);
            if (checkpoint != 0 && playerCar.getSpeed() > 0) {
                int zNormal = MathUtil.fixedMul(checkpoint << 12, playerCar.getGear());
                zNormal = MathUtil.fixedMul(zNormal, one);
                scrollRoad(zNormal);
            }
            checkpoint = sumTrackSegments();
            fillCurveOffsets();
            cameraPos = computeBrakeForce();
            updateEffects(dt);
            int dt6 = dt << 6;
            // startBoost sets 32768 and each frame removes dt * 64. At dt 16 that is 1024 per
            // frame, so the shake lasts 32 frames. Jitter is range >> 13, at most ±4, and shrinks
            // as the timer runs down.
            if (boostTimer > 0) {
                boostTimer -= dt6;
                boostTimer = Math.max(0, boostTimer);
                int range = MathUtil.clamp(0, 32768, boostTimer);
                for (int i = 0; i < 3; i++) {
                    nitroBurst[i] = ((GameScreen) (obj2)).game.randomRange(-range >> 13, range >> 13);
                }

            }
            updateSegmentSprites();

            // When the penalty delay runs out, the finish sprite is dropped and penaltyLevel
            // becomes 1. This happens only once, because the delay is then held at 0.
            if (penaltyDelay > 0) {
                penaltyDelay -= dt;
                if (penaltyDelay < 0) {
                    finishSprite = null;
                    penaltyDelay = 0;
                    penaltyLevel = 1;
                }
            }
        }
    }

    private void syncTrackPosition() {
        Track track = trackData;
        // The camera sits 52428 (about 0.8) behind the car. It wraps to the end of the track when
        // that goes below zero.
        cameraHeading = playerCar.getTrackPos() - 52428;
        if (cameraHeading < 0) {
            cameraHeading += track.getLength();
        }
        coolDown = playerCar.getLap();
    }

    /**
     * Keeps roadOffset in [0, width << 16) even after large deltas. The background width must be
     * positive, or these loops never end.
     */
    private void scrollRoad(int delta) {
        roadOffset += delta;
        int width = backgroundImage.getWidth() << 16;
        while (roadOffset < 0) {
            roadOffset += width;
        }
        while (roadOffset >= width) {
            roadOffset -= width;
        }

    }

    private void fillCurveOffsets() {
        int level = checkpoint;
        int v = MathUtil.fixedMul(playerCar.getX(), scaleTable[32] << 15) + 32768;
        v = MathUtil.fixedMul(v, 52428);
        v >>= 16;
        int delta = carOffsetX * v;

        // carDistances needs at least 64 entries. The lateral term falls linearly from 64 * delta
        // to 1 * delta down the rows.
        for (int y = 0; y < 64; y++) {
            int off = 0;
            if (v != 0) {
                off = MathUtil.fixedMul((64 - y) * delta, FIXED_ONE) >> 16;
            }

            carDistances[y] = (level >> 4) + off;
            // Decays level by about 7/8 per row, truncating each part: 1000 becomes 500 + 250 +
            // 125 = 875.
            level = (level >> 1) + (level >> 2) + (level >> 3);
        }


    }

    // weighted sum of segment values over the stretch of track ahead of the camera
    private int sumTrackSegments() {
        Track track = trackData;
        int v = 0;
        // Integrates weights over the 10.0 units (655360) ahead of the camera. Each whole segment
        // adds weight * (length >> 11), and the partial last segment adds the remainder after the
        // loop.
        int posZ = 655360;
        int dist = cameraHeading;
        int segmentIndex = coolDown;
        int playerSegStart = track.getLastIndex();
        int segDz = track.getPoint(segmentIndex + 1) - dist;
        if (segDz < 0) {
            segDz += track.getLength();
        }
        while (segDz < posZ) {
            segDz = track.getPoint(segmentIndex + 1) - dist;
            if (segDz < 0) {
                segDz += track.getLength();
            }
            v = v + (track.getWeight(segmentIndex) * (segDz >> 11));
            posZ -= segDz;
            dist += segDz;
            // An index past getLastIndex wraps by subtracting it, and dist moves back one track
            // length so segment distances stay small.
            if (++segmentIndex > playerSegStart) {
                segmentIndex -= playerSegStart;
                dist -= track.getLength();
            }
            segDz = track.getPoint(segmentIndex + 1) - dist;
            if (segDz < 0) {
                segDz += track.getLength();
            }
        }
        return v + (track.getWeight(segmentIndex) * (posZ >> 11));
    }

    private void updateEffects(int dt) {
        if (!playerCar.isStopped() || playerCar.getSpeed() != 0) {
            if (playerCar.isMoving() || playerCar.getSpeed() > 0) {
                engineSound.update(dt);
                sparkLatch.update(dt);
            }
        }
        if (collisionLatch.isActive()) {
            collisionLatch.update(dt);
        }
        if (driftIcon.isActive()) {
            driftIcon.update(dt);
        }
    }

    private void fillCorners(Car car, int[] corners) {
        int baseY = trackData.getBaseLane(car.getY());
        int baseX = car.getX();
        int[] table = null;
        // The offset table is indexed [0], [2] for X and [1], [3] for Y, relative to the car's
        // base lane. corners must hold at least four entries.
        if (car.hasFlag(1)) {
            table = game.getSegmentData(car.getModelId());
        } else {
            switch (car.getType()) {
                default:
                    // These are fresh copies, so the shared offset arrays are never written
                    // through table.
                    table = new int[]{cornerOffsetsB[0], cornerOffsetsB[1], cornerOffsetsB[2], cornerOffsetsB[3]};
                    break;

                case 23:
                case 24:
                    table = new int[]{cornerOffsetsA[0], cornerOffsetsA[1], cornerOffsetsA[2], cornerOffsetsA[3]};
                    break;
            }
        }
        corners[1] = baseY + table[1];
        corners[3] = baseY + table[3];
        corners[2] = baseX + table[2];
        corners[0] = baseX + table[0];
    }

    /**
     * Does not restart or extend a boost that is still running.
     */
    private void startBoost() {
        if (boostTimer > 0) {
            return;
        } else {
            boostTimer = 32768;
            return;
        }
    }
}
