package lanleto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Core gameplay screen — handles the racing logic for a single stage.
 */
final class RaceScene extends GameScreen {

    /**
     * Shared work buffers for every instance. During loading, scratchA is both the per-point
     * transform buffer and the projection output, so neither use may hold data across the other.
     */
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static Cache cache = new Cache();
    private static int trackCacheCount;
    private int elapsed;
    private int contactTimer;
    private static short[] shiftedY;
    private static short[] shiftedW;
    private static final int FIXED_SCALE = MathUtil.div(64 << 16, 10 << 16);
    private static int trackPrevCount;
    private static int screenWidth;
    private static final short[] cosTable;
    private static final short[] atanTable;
    private int cameraMode;
    private int brakeForce;
    private int mode;
    private int[] carSpeeds;
    private int[] sceneFramesB;
    private int[] sceneFramesC;
    private int[] sceneFramesD;
    private int checkpoint;
    private int[] carDistances;
    private int queuedValue;
    private int[] carIds;
    private short[] shadowX;
    private int[] carLanes;
    private int drift;
    private int[] checkpointLaps;
    private int lastSegment = -1;
    private int durations = 0;
    private int vy = 0;
    private AnimSprite trackSoundA;
    private short[] fullWidth;
    private short[] maxBrightness;
    private int currentFrame;
    private int boundsTop;
    private int boundsBottom;
    private int brakeTimer;
    private int damageLevel;
    private int boostLevel;
    private AnimSprite layoutA;
    private AnimSprite hitSprite;
    private AnimSprite sparkSprite;
    private AnimSprite blankSprite;
    private AnimSprite smokeSprite;
    private AnimSprite flashSprite;
    private AnimSprite trackSoundB;
    private AnimSprite bonusSprite;
    private short primaryStat;
    private short secondaryStat;
    private static int carOffsetX;
    private int phase;
    private Car currentItem;
    private Car leadCar;
    private int horizonY;
    private int stageType;
    private byte segmentCount;
    private byte flagMask;
    private int pendingStart;
    private int bestTime;
    private SpriteRenderer hudLayer;
    private int[] iconIds;
    private int[] checkpointIds;
    private int[] maxValues;
    private int[] savedRow = new int[4];
    private Car playerCar;
    private int airTime;
    private byte totalLaps;
    private int checkpointIndex;
    private Track trackData;
    private VehicleModel[] vehicleModels;
    private int[] objX;
    private int[] objY;
    private short[] objSegment;
    private byte[] objType;
    private boolean[] objSpawned;
    private static int[][] marksTable;
    private int lapProgress;
    private int distance = 0;
    private int crashTimer2 = 0;
    private int bonusTime = 0;
    private TextBuilder effects;
    private long assetFlags;
    private int spawnTimer;
    private int loadStep;
    private int crashTimer;
    private boolean isBackPressed = false;
    private boolean isExiting;
    private boolean endReached = false;
    private AnimSprite mainSprite;
    private AnimSprite primaryTexture;
    private AnimSprite dustSprite;
    private static final int[] cornerOffsetsA;
    private int lapsRemaining;
    private int holdDepth;
    private boolean isMuted;
    private boolean isVibrating = false;
    private final TextBuilder textBuffer = new TextBuilder(32);
    private int effectCount;
    private int lowerBadgeCount;
    private boolean isSkidding;
    private int countdown3;
    private int messageTimer;
    private int cooldown2;
    private boolean flagged;

    /**
     * Per-frame driver. It runs timers, key shortcuts and music first, then the current screen
     * unit's logic, then sounds. The countdowns at the end run only while isActive() is false.
     */
    public final void update(int delta) {
        GameCanvas gameCanvas = super.game;
        this.screen.tick(delta);
        if (cooldown2 > 0) {
            cooldown2 -= delta;
            // Restores the screen once when the cooldown expires, and only if something set
            // flagged. Clearing flagged keeps it from restoring again on later frames.
            if (cooldown2 <= 0 && flagged) {
                this.screen.restore();
                flagged = false;
            }
        }
        if (this.screen.currentUnit == 41 || this.screen.currentUnit == 49) {
            if (gameCanvas.isKeyPressed(4)) {
                this.screen.switchTo(42);
            } else if (gameCanvas.isKeyPressed(5)) {
                // Stage type 4 sends the second key to unit 44; all other stage types go to unit
                // 43.
                this.screen.switchTo(stageType == 4 ? 44 : 43);
            }
        }
        // Music restarts on the first frame that lands on one of the listed units after muting.
        // Clearing isMuted means this happens only once per mute.
        if (isMuted) {
            switch (this.screen.currentUnit) {
                case 38:
                case 41:
                case 42:
                case 43:
                case 44:
                case 48:
                case 49:
                    super.game.playMusic(musicTrack());
                    isMuted = false;
                    isExiting = false;
                    break;
                default:
                    break;
            }
        }
        switch (this.screen.currentUnit) {
            case 36:
                // The loader does one step per update call, and only while no screen transition is
                // running. state climbs toward 100, and step 13 sets 100, which ends the loop
                // through this check.
                if (state < 100 && !this.screen.isTransitioning()) {
                    resetCounters();
                    switch (loadStep) {
                        case 0:
                            effects = textSource.createText();
                            state = 3;
                            ++loadStep;
                            break;

                        case 1:
                            state = 10;
                            ++loadStep;
                            break;

                        case 2:
                            // Track file layout, in the order read: a segment count byte; then per
                            // segment its position, angle, flags, type, value and short; then an
                            // object count; then per object its position and type. Reading out of
                            // this order shifts every later field.
                            try {
                                final short trackId = gameCanvas.trackResourceId();
                                final ImageLoader loader = gameCanvas.getImageLoader();
                                trackData.clear();
                                final InputStream stream = loader.openStream(trackId);
                                final DataInputStream dataInputStream = new DataInputStream(stream);
                                final int[] point = scratchA;
                                final int[][] corners = marksTable;
                                // Every per-segment array below is sized by this count. A
                                // segment's index is also its id in trackData.addPoint and in the
                                // interpolation loop.
                                segmentCount = dataInputStream.readByte();
                                carIds = new int[segmentCount];
                                shadowX = new short[segmentCount];
                                carLanes = new int[segmentCount];
                                // reversed and mirrored each flip the sign of a point's value. So
                                // do per-segment flips. Any two of them together cancel out.
                                final boolean reversed = gameCanvas.trackReversed(gameCanvas.currentTrack()) == 1;
                                final boolean mirrored = gameCanvas.trackMirrored(gameCanvas.currentTrack()) == 1;
                                vehicleModels = new VehicleModel[segmentCount];
                                final Cache matrix = cache;
                                for (int i = 0; i < segmentCount; ++i) {
                                    final int posX = dataInputStream.readInt();
                                    final int posZ = dataInputStream.readInt();
                                    final short angle = dataInputStream.readShort();
                                    final byte flags = dataInputStream.readByte();
                                    final boolean flipped = (flags & 0x1) != 0x0;
                                    final short type = ResourceIds.typeMap[dataInputStream.readShort()];
                                    carLanes[i] = type;
                                    // The matrix is shared and reset for every segment. The order
                                    // is translate, optional mirror, then rotate.
                                    matrix.reset();
                                    GameCanvas.translate(matrix, posX, posZ);
                                    if (flipped) {
                                        GameCanvas.mirror(matrix);
                                    }
                                    // The angle is shifted up by 16 bits and negated before
                                    // rotating.
                                    GameCanvas.rotate(matrix, -(angle << 16));
                                    carIds[i] = dataInputStream.readInt();
                                    shadowX[i] = dataInputStream.readShort();
                                    final int[][] points = gameCanvas.objectPoints(type);
                                    for (int j = 0; j < points.length; ++j) {
                                        System.arraycopy(points[j], 0, point, 0, 3);
                                        // w is 65536 so the translation part of the matrix is
                                        // applied to the point.
                                        point[3] = 65536;
                                        GameCanvas.transform(matrix, point);
                                        int value = points[j][3];
                                        if (flipped) {
                                            value = -value;
                                        }
                                        if (mirrored) {
                                            // Mirroring negates x after the transform, in world
                                            // space, and not through the matrix.
                                            point[0] = -point[0];
                                            value = -value;
                                        }
                                        if (reversed) {
                                            value = -value;
                                        }
                                        trackData.addPoint(point[0], point[1], point[2], value, flags, i);
                                    }
                                    // The object's bounds become four corners at y = 0: (b0, b1),
                                    // (b0, b3), (b2, b1) and (b2, b3). Each is transformed like
                                    // the points. After rotation any corner can be the extreme
                                    // one, which is why the min and max below look at all four.
                                    final int[] bounds = gameCanvas.objectBounds(type);
                                    corners[0][0] = bounds[0];
                                    corners[0][1] = 0;
                                    corners[0][2] = bounds[1];
                                    corners[0][3] = 65536;
                                    corners[1][0] = bounds[0];
                                    corners[1][1] = 0;
                                    corners[1][2] = bounds[3];
                                    corners[1][3] = 65536;
                                    corners[2][0] = bounds[2];
                                    corners[2][1] = 0;
                                    corners[2][2] = bounds[1];
                                    corners[2][3] = 65536;
                                    corners[3][0] = bounds[2];
                                    corners[3][1] = 0;
                                    corners[3][2] = bounds[3];
                                    corners[3][3] = 65536;
                                    GameCanvas.transform(matrix, corners[0]);
                                    GameCanvas.transform(matrix, corners[1]);
                                    GameCanvas.transform(matrix, corners[2]);
                                    GameCanvas.transform(matrix, corners[3]);
                                    // Mirrored tracks negate corner x after the transform,
                                    // matching the points above. Without this the boxes would sit
                                    // on the wrong side.
                                    if (mirrored) {
                                        corners[0][0] = -corners[0][0];
                                        corners[1][0] = -corners[1][0];
                                        corners[2][0] = -corners[2][0];
                                        corners[3][0] = -corners[3][0];
                                    }
                                    vehicleModels[i] = new VehicleModel();
                                    final int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
                                    final int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
                                    final int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
                                    final int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
                                    vehicleModels[i].minX = minX;
                                    vehicleModels[i].minZ = minZ;
                                    vehicleModels[i].maxX = maxX;
                                    vehicleModels[i].maxZ = maxZ;
                                }
                                resetCounters();
                                // When flag bit 0x2 is set, build gets false as its first
                                // argument. The same bit later takes start and end from marker
                                // objects.
                                trackData.build((flagMask & 0x2) == 0x0, reversed);
                                final int pointCount = trackData.pointCount();
                                checkpointLaps = new int[pointCount];
                                int segment = -1;
                                int nextSegment = -1;
                                int runLength = 0;
                                int runIndex = 0;
                                // Interpolate each point's value between its segment and the next one.
                                for (int i = 0; i < pointCount; ++i) {
                                    // A new segment starts a run. The inner loop counts that
                                    // segment's consecutive points, so points of one segment must
                                    // be contiguous. runLength is at least 1 because point i
                                    // itself counts.
                                    if (segment != trackData.segmentAt(i)) {
                                        // The modulo makes the last segment interpolate toward
                                        // segment 0.
                                        nextSegment = ((segment = trackData.segmentAt(i)) + 1) % segmentCount;
                                        runIndex = 0;
                                        runLength = 0;
                                        for (int j = i; j < pointCount && segment == trackData.segmentAt(j); ++j) {
                                            ++runLength;
                                        }
                                    }
                                    // Worked example: with run length 4, run index steps 0 to 3,
                                    // so the run's points take the segment's own value plus 0, 1,
                                    // 2 and 3 steps toward the next segment's value.
                                    final int step = MathUtil.div(carIds[nextSegment] - carIds[segment], runLength << 16);
                                    checkpointLaps[i] = carIds[segment] + step * runIndex;
                                    ++runIndex;
                                }
                                final short objectCount = dataInputStream.readShort();
                                final int[] projected = scratchA;
                                final int[] xs = new int[objectCount];
                                final int[] ys = new int[objectCount];
                                final byte[] types = new byte[objectCount];
                                final short[] segments = new short[objectCount];
                                final boolean[] spawned = new boolean[objectCount];
                                for (int i = 0; i < objectCount; ++i) {
                                    int objPosX = dataInputStream.readInt();
                                    final int objPosZ = dataInputStream.readInt();
                                    // Object types go through the same typeMap as segment types.
                                    types[i] = (byte) ResourceIds.typeMap[dataInputStream.readShort()];
                                    // Mirroring swaps type 11 with 12 and 13 with 14. Reversing
                                    // swaps only 13 with 14. So a track that is both mirrored and
                                    // reversed keeps 13 and 14 as they are, but still swaps 11 and
                                    // 12.
                                    if (mirrored) {
                                        objPosX = -objPosX;
                                        if (types[i] == 11) {
                                            types[i] = 12;
                                        } else if (types[i] == 12) {
                                            types[i] = 11;
                                        }
                                        if (types[i] == 13) {
                                            types[i] = 14;
                                        } else if (types[i] == 14) {
                                            types[i] = 13;
                                        }
                                    }
                                    if (reversed) {
                                        if (types[i] == 13) {
                                            types[i] = 14;
                                        } else if (types[i] == 14) {
                                            types[i] = 13;
                                        }
                                    }
                                    final byte zone;
                                    // An object outside every zone keeps segment 0, position (0,
                                    // 0) and spawned false, the array defaults.
                                    if ((zone = findZoneIndex(objPosX, objPosZ)) != -1) {
                                        segments[i] = (short) zone;
                                        trackData.project(projected, objPosX, objPosZ, zone, reversed);
                                        xs[i] = projected[0];
                                        ys[i] = projected[1];
                                        // Types 11 and 12 also get their projected x negated on
                                        // mirrored tracks, on top of the raw position flip above.
                                        if (mirrored && (types[i] == 11 || types[i] == 12)) {
                                            xs[i] = -xs[i];
                                        }
                                        spawned[i] = false;
                                    }
                                }
                                objX = xs;
                                objY = ys;
                                objSegment = segments;
                                objType = types;
                                objSpawned = spawned;
                                int start = 0;
                                int end = trackData.length();
                                // With flag bit 0x2, start and end come from the first type 18 and
                                // type 19 objects, and the stage has one lap. The track must then
                                // contain both types.
                                if ((flagMask & 0x2) != 0x0) {
                                    final int startIndex = GameCanvas.indexOf(18, objType);
                                    start = objY[startIndex];
                                    final int endIndex = GameCanvas.indexOf(19, objType);
                                    end = objY[endIndex];
                                    totalLaps = 1;
                                }
                                pendingStart = start;
                                bestTime = end;
                                final int checkpointCount;
                                // Only stage type 3 gets checkpoint arrays. iconIds holds the
                                // objType index of each type 21 object, in file order. Each search
                                // starts just after the previous match.
                                if (stageType == 3 && (checkpointCount = GameCanvas.checkpointCount(objType)) > 0) {
                                    iconIds = new int[checkpointCount];
                                    int index = -1;
                                    for (int i = 0; i < checkpointCount; ++i) {
                                        index = GameCanvas.indexOfFrom(21, objType, index + 1);
                                        iconIds[i] = index;
                                    }
                                    checkpointIds = new int[checkpointCount];
                                    maxValues = new int[checkpointCount];
                                }
                                // Counts objects of type 4 and 5 on the track, then adds the four
                                // counts from the game.
                                lapsRemaining = 0;
                                for (int i = 0; i < objType.length; ++i) {
                                    if (objType[i] == 4 || objType[i] == 5) {
                                        ++lapsRemaining;
                                    }
                                }
                                lapsRemaining += super.game.pickupCount();
                                lapsRemaining += super.game.bonusCount();
                                lapsRemaining += super.game.extraCount();
                                lapsRemaining += super.game.rewardCount();
                            } catch (IOException ex) {
                            }
                            // updateStage() runs before shiftedY is read below.
                            updateStage();
                            // The ratio of row 0 to row 63. screenWidth is the per-row step that
                            // spreads the rest of 1.0 over the 63 gaps between the 64 rows.
                            // carDistances has one slot per row.
                            trackPrevCount = MathUtil.div(shiftedY[0] << 16, shiftedY[63] << 16);
                            screenWidth = MathUtil.div(0x10000 - trackPrevCount, 63 << 16);
                            carDistances = new int[64];
                            carSpeeds = new int[16];
                            sceneFramesB = new int[16];
                            sceneFramesD = new int[16];
                            sceneFramesC = new int[16];
                            updateCamera();
                            updateEffects();
                            state = 35;
                            ++loadStep;
                            break;

                        case 3:
                            state = 40;
                            ++loadStep;
                            break;

                        case 4:
                            if (isStageReady(delta)) {
                                // Integer.MAX_VALUE keeps the spawn timer from running out during
                                // the remaining load steps.
                                spawnTimer = Integer.MAX_VALUE;
                                ++loadStep;
                            }
                            break;

                        // There is no break here. Step 5 runs on into step 6 in the same call, so
                        // state jumps from 60 to 75 at once and loadStep rises by two.
                        case 5:
                            super.game.loadGroup(4);
                            state = 60;
                            ++loadStep;

                        case 6:
                            crashTimer = 1;
                            state = 75;
                            ++loadStep;
                            break;

                        case 7:
                            state = 80;
                            ++loadStep;
                            break;

                        case 8:
                            state = 85;
                            ++loadStep;
                            break;

                        case 9:
                            state = 88;
                            ++loadStep;
                            break;

                        case 10: {
                            // Demo mode always loads the tables and values for car 3, whatever car
                            // is selected.
                            final int car = gameCanvas.isDemoMode() ? 3 : gameCanvas.selectedCar();
                            fullWidth = gameCanvas.firstCarTable(car);
                            maxBrightness = gameCanvas.secondCarTable(car);
                            primaryStat = gameCanvas.firstCarValue(car);
                            secondaryStat = gameCanvas.secondCarValue(car);
                            layoutA = new AnimSprite();
                            layoutA.load(143, 16);
                            layoutA.setLooping(false);
                            trackSoundA = new AnimSprite();
                            trackSoundA.load(fullWidth[4], 20);
                            trackSoundB = new AnimSprite();
                            trackSoundB.load(maxBrightness[4], 20);
                            // With no power-ups, bonusSprite is still created but never loaded, so
                            // later code can use it without a null check.
                            if (gameCanvas.powerUpCount() > 0) {
                                bonusSprite = new AnimSprite();
                                bonusSprite.load(200, 20);
                                bonusSprite.setLooping(false);
                            } else {
                                bonusSprite = new AnimSprite();
                            }
                            hitSprite = new AnimSprite();
                            hitSprite.load(142, 4);
                            hitSprite.setLooping(false);
                            sparkSprite = new AnimSprite();
                            sparkSprite.load(215, 4);
                            sparkSprite.setLooping(false);
                            flashSprite = new AnimSprite();
                            flashSprite.load(216, 4);
                            flashSprite.setLooping(false);
                            blankSprite = new AnimSprite();
                            smokeSprite = new AnimSprite();
                            smokeSprite.load(217, 4);
                            smokeSprite.setLooping(false);
                            mainSprite = new AnimSprite();
                            primaryTexture = new AnimSprite();
                            dustSprite = new AnimSprite();
                            initHud();
                            state = 90;
                            ++loadStep;
                            break;
                        }

                        case 11:
                            state = 93;
                            ++loadStep;
                            break;

                        case 12:
                            state = 99;
                            ++loadStep;
                            break;

                        case 13:
                            state = 100;
                            finishStage();
                            break;

                        // Any loadStep outside 0 to 13 restarts loading from step 0 with state 0.
                        default:
                            loadStep = 0;
                            state = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                }
                dialog.update(delta);
                break;

            case 37:
                this.screen.switchTo(38);
                break;

            case 38: {
                // Advances once the 3000 ms intro timer runs out.
                cameraMode = 3000;
                checkpoint = findCheckpoint();
                // brakeTimer counts milliseconds in the intro. Before 3000 ms it scales the
                // intro's progress to boostLevel, reaching 52 << 16 at the end.
                brakeTimer += delta;
                if (brakeTimer < cameraMode) {
                    boostLevel = MathUtil.mul(MathUtil.progress(0, cameraMode, brakeTimer), 52 << 16);
                } else {
                    // finishStage() runs on every frame that brakeTimer is at or past 3000 while
                    // this unit stays current.
                    finishStage();
                }
                refreshIntro();
                break;
            }
            case 39:
                updateRace(delta);
                break;

            case 41:
            case 49:
                // Only stage type 7 uses the phase script below. Every other stage type just runs
                // the race.
                if (stageType != 7) {
                    updateRace(delta);
                    break;
                }
                // In phase 0 the race does not update. The next check moves the script to phase 24
                // in demo mode, or to phase 1 otherwise.
                if (phase != 0) {
                    updateRace(delta);
                }
                if (countdown3 >= 0) {
                    countdown3 -= delta;
                }
                if (stageType == 7 && phase == 0) {
                    setStage(super.game.isDemoMode() ? 24 : 1);
                }
                switch (phase) {
                    case 1:
                        // Speed is compared with a 10-bit shift: 400 << 10 = 409600.
                        if (playerCar.speed() >= 400 << 10) {
                            setStage(3);
                        }
                        break;

                    case 2:
                        if (countdown3 <= 0) {
                            setStage(3);
                        }
                        break;

                    case 3:
                        if (playerCar.isGrounded() && playerCar.speed() < 240 << 10) {
                            setStage(4);
                        }
                        break;

                    case 4:
                        if (countdown3 <= 0) {
                            setStage(5);
                        }
                        break;

                    case 5:
                        // Here countdown3 must go below zero, not just reach it. So a phase that
                        // ends with countdown3 exactly 0 still waits one more tick.
                        if (isSkidding && countdown3 < 0) {
                            setStage(6);
                        }
                        break;

                    case 6:
                        if (countdown3 <= 0) {
                            setStage(7);
                        }
                        break;

                    case 7:
                        if (holdDepth == 0) {
                            setStage(8);
                        }
                        break;

                    case 8:
                        if (countdown3 <= 0) {
                            setStage(11);
                        }
                        break;

                    case 9:
                        if (isSkidding && countdown3 < 0) {
                            setStage(10);
                        }
                        break;

                    case 10:
                        if (countdown3 <= 0) {
                            setStage(11);
                        }
                        break;

                    case 11:
                        if (isSkidding && countdown3 < 0) {
                            setStage(12);
                        }
                        break;

                    case 12:
                        if (countdown3 <= 0) {
                            setStage(14);
                        }
                        break;

                    case 13:
                        // This phase waits until horizonY drops to 0 or below, or until airTime
                        // equals exactly 100 << 16.
                        if (horizonY > 0 && airTime != 100 << 16) {
                            break;
                        }
                        setStage(14);
                        break;

                    case 14:
                        if (currentItem.offsetX() < 9 << 16) {
                            setStage(15);
                        }
                        break;

                    case 15:
                        if (lapProgress > 0) {
                            setStage(16);
                        }
                        break;

                    case 16:
                        if (countdown3 <= 0) {
                            setStage(17);
                        }
                        break;

                    case 17:
                        if (countdown3 < 0) {
                            setStage(18);
                        }
                        break;

                    case 18:
                        if (countdown3 <= 0) {
                            setStage(19);
                        }
                        break;

                    case 19:
                        if (countdown3 < 0) {
                            setStage(20);
                        }
                        break;

                    case 20:
                        if (countdown3 <= 0) {
                            setStage(23);
                        }
                        break;

                    case 21:
                        // Passes once the heading is within 5 << 16 of zero on either side.
                        if (Math.abs(0 - playerCar.heading()) <= 5 << 16) {
                            setStage(22);
                        }
                        break;

                    case 22:
                        if (countdown3 <= 0) {
                            setStage(23);
                        }
                        break;

                    case 23:
                        // Phases 23 and 38 end the script. Phase 38 also calls
                        // GameCanvas.finishTutorial(). Both do their work on every frame while
                        // unit 41 or 49 is current.
                        if (this.screen.currentUnit == 41 || this.screen.currentUnit == 49) {
                            buildShapes();
                        }
                        break;

                    case 24:
                        if (countdown3 < 0) {
                            setStage(25);
                        }
                        break;

                    case 25:
                        if (countdown3 <= 0) {
                            setStage(26);
                        }
                        break;

                    case 26:
                        if (Math.abs(leadCar.offsetX()) < 8 << 16) {
                            setStage(28);
                        }
                        break;

                    case 28:
                        if (Math.abs(leadCar.offsetX()) < 87381) {
                            setStage(30);
                        }
                        break;

                    case 30:
                        if (distance > 20 << 16) {
                            setStage(31);
                        }
                        break;

                    case 31:
                        if (leadCar.offsetX() >= 2 << 16) {
                            setStage(36);
                        }
                        break;

                    case 32:
                        if (isSkidding && countdown3 < 0) {
                            setStage(33);
                        }
                        break;

                    case 33:
                        if (countdown3 <= 0) {
                            setStage(34);
                        }
                        break;

                    case 34:
                        if (isSkidding && countdown3 < 0) {
                            setStage(35);
                        }
                        break;

                    case 35:
                        if (countdown3 <= 0) {
                            setStage(36);
                        }
                        break;

                    case 36:
                        if (isSkidding && countdown3 < 0) {
                            setStage(37);
                        }
                        break;

                    case 37:
                        if (countdown3 <= 0) {
                            setStage(38);
                        }
                        break;

                    case 38:
                        if (this.screen.currentUnit == 41 || this.screen.currentUnit == 49) {
                            buildShapes();
                            GameCanvas.finishTutorial();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 42:
            case 43:
            case 44:
                // damageLevel counts milliseconds spent on the end screen. For 4000 ms the cars
                // keep moving; after that the stage finishes.
                damageLevel += delta;
                if (damageLevel < 4000) {
                    // The frame index uses time times 64: at 4000 ms that is 256000.
                    currentFrame = frameAt(damageLevel << 6);
                    // On stage type 4, unit 42 slows the player car. Every other case speeds it
                    // up.
                    if (stageType == 4 && this.screen.currentUnit == 42) {
                        playerCar.slowDown(1024);
                    } else {
                        playerCar.speedUp(1024);
                    }
                    updateCars(delta);
                    updateView(delta);
                    endReached = false;
                    break;
                }
                // endReached makes sure finishStage() runs only once after the 4000 ms. Each frame
                // before that resets it.
                if (!endReached) {
                    endReached = true;
                    finishStage();
                }
                break;

            case 50:
                gameCanvas.stopRace();
                this.screen.open(0, 6);
                break;

            default:
                break;
        }
        updateSounds(delta);

        if (!isActive()) {
            if (isVibrating) {
                isVibrating = false;
            }
            elapsed += delta;
            contactTimer += delta;
            // These timers count down only while the scene is not active. lowerBadgeCount and
            // effectCount are clamped at 0. messageTimer, checkpointIndex and bonusTime can end
            // below zero.
            if (messageTimer >= 0) {
                messageTimer -= delta;
            }
            if (lowerBadgeCount > 0) {
                lowerBadgeCount -= delta;
                if (lowerBadgeCount < 0) {
                    lowerBadgeCount = 0;
                }
            }
            if (effectCount > 0) {
                effectCount -= delta;
                if (effectCount < 0) {
                    effectCount = 0;
                }
            }
            if (checkpointIndex > 0) {
                checkpointIndex -= delta;
            }
            // crashTimer2 forms a sawtooth. It climbs by delta until it passes 300, then drops by
            // 600. For example, 310 drops to -290 and then climbs again.
            if (crashTimer2 > 300) {
                crashTimer2 -= 600;
            } else {
                crashTimer2 += delta;
            }
            if (bonusTime > 0) {
                bonusTime -= delta;
            }
            // Returning here means isVibrating is set only on frames when the scene is active.
            return;
        }
        if (!isVibrating) {
            isVibrating = true;
        }
    }
}
