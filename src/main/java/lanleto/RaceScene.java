package lanleto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen {
    private static final int[] scratchPoint = new int[4];
    private static final int[] scratchDirection = new int[4];
    private static final int[] scratchScreenPos = new int[2];
    private static Blitter blitter = new Blitter();
    private static int screenHeight;
    private int contactTimer;
    private int roadOffset2;
    private static short[] scaleTable;
    private static short[] stripeLeftOffsets;
    private static short[] altStripeWidths;
    private static short[] altStripeLeftOffsets;
    private static final int LATERAL_ROW_SCALE = FixedMath.div16(65536, FixedMath.mul16(131, 4194304));
    private static final int LINES_PER_UNIT = FixedMath.div16(4194304, 655360);
    private static int propScaleBase;
    private static int propScaleStep;
    private static final short[] FAST_NITRO_FRAMES = {221, 220, 219, 218, 216, 222, 223, 224, 225};
    private static final short[] NITRO_FRAMES_DEFAULT = {165, 158, 151, 144, 200, 172, 179, 186, 193};
    private static final short[] NITRO_FRAMES_TYPE2;
    private static final short[] NITRO_FRAMES_TYPE0;
    private static final short[] NITRO_FRAMES_TYPE1;
    private static final short[] SKID_FRAMES;
    private static final short[] OFF_ROAD_FRAMES;
    private static final short[] iconFrames;
    private static final int[][] colorPalettes;
    private int introDuration;
    private Image trackImage;
    private int[] bandInfo;
    private int bandCount;
    private int bandLineCount;
    private int oddStripeColor;
    private int evenStripeColor;
    private int lastBandColor;
    private int[] roadBandLengths;
    private int[] roadBandHeights;
    private int[] roadBandLines;
    private int[] roadBandTops;
    private int roadBandCount;
    private int cameraHeight;
    private int[] rowCurveOffsets;
    private int curveAhead;
    private int[] segmentHeights;
    private short[] segmentSceneryFlags;
    private int[] segmentTypes;
    private int queuedPropCount;
    private int[] pointHeights;
    private int lastBehindZone = -1;
    private int lastAheadZone = -1;
    private Image backgroundImage;
    private int backgroundScroll = 0;
    private int carDrawEnd = 0;
    private int carCursor = 0;
    private int propCursor = 0;
    private int propDrawEnd = 0;
    private int[] rowDepths = null;
    private AnimSprite carSprite;
    private short[] carFrames;
    private short[] sparkFrames;
    private int currentFrame;
    private int frameTarget;
    private int cameraY;
    private int cameraZ;
    private int bucketBound1;
    private int bucketBound2;
    private int bucketBound3;
    private int bucketBound4;
    private int cameraTrackPos = 0;
    private int playerLap = 0;
    private boolean crashed = false;
    private int sparkDrawX = 0;
    private int sparkDrawY = 0;
    private AnimSprite collisionSpark;
    private AnimSprite skidSprite;
    private AnimSprite offRoadSprite;
    private AnimSprite fastNitroSprite;
    private AnimSprite driftIcon;
    private AnimSprite boostIcon;
    private AnimSprite sparkLatch;
    private AnimSprite nitroSprite;
    private short negativeSpinSequence;
    private short positiveSpinSequence;
    private static int screenWidth;
    private static int savedHeight;
    private static int screenCenterX;
    private int phase;
    private boolean tutorialBoostUsed;
    private Car leadCar;
    private Car currentItem;
    private int tutorialTimer;
    private int tutorialStep;
    private boolean modeEventSent;
    private int raceType;
    private byte segmentCount;
    private byte flagMask;
    private int startDistance;
    private int finishDistance;
    private int finishSegment;
    private int laneAccumulate;
    private SceneNode minimapLayer;
    private boolean isFocused;
    private int[] checkpointIds;
    private int[] checkpointSpeeds;
    private int[] passSpeeds;
    private int passedCheckpoints;
    private int checkpointBlinkTimer = 0;
    private int angle;
    private int cameraAngle;
    private int[] nitroShakeOffsets = new int[4];
    private int[] bitMask = new int[4];
    private int[] shakeOffsets = {0, 0, 0};
    private Car playerCar;
    private Car[] cars;
    private int[][] drawQueue;
    private Car[] sortedCars;
    private Car[] aiCars;
    private Car rearRival;
    private Car aheadCar;
    private Car behindCar;
    private Car ghostCar;
    private int nitroMeter;
    private boolean nitroBurning;
    private int cooldown;
    private int boostLevel2;
    private int boostCharge;
    private byte gameMode;
    private int damageLevel2;
    private boolean collisionHandled2;
    private int collisionTimerA2;
    private int collisionTimerB2;
    private int stepTimer;
    private Car pickupCar;
    private VehicleModel[] zoneBounds;
    private int[] objX;
    private int[] objY;
    private short[] objSegment;
    private byte[] objType;
    private boolean[] objSpawned;
    private int steerPower;
    private int headingOffset;
    private int lapTime;
    private int counterSteer;
    private int brake;
    private int brakePower;
    private int mass;
    private int turnRate;
    private int resultDelay;
    private int[] shiftedGearLimits;
    private int lateralG;
    private int inputFlags;
    private int[] anchorOffset = new int[2];
    private static int[][] cornerPoints;
    private int trackedCount;
    private short playerHitCount;
    private int gaugeLevel = 0;
    private int gaugeBlinkTimer = 0;
    private int gaugeShowTime = 0;
    private PackedString effects2;
    private int countdown;
    /**
     * There are four slots, and trackedCount is the number of non-null entries.
     */
    private Car[] trackedCars = new Car[4];
    /**
     * This stays -1 until pickVariant chooses a value.
     */
    private int variant = -1;
    private long assetFlags;
    private int loadDelay;
    private int loadIndex;
    private int loadStep;
    private int raceLoaded;
    private boolean pausePending = false;
    private boolean interruptPaused;
    private boolean redrawScene;
    private boolean endReached = false;
    private byte startLightsPhase = -1;
    private AnimSprite startLights;
    private AnimSprite freerideArrow;
    private AnimSprite mapFocusFrame;
    private int startLightsTime;
    private static final int[] cornerOffsetsA;
    private static final int[] cornerOffsetsB;
    private int comboCount;
    private boolean highSpeed;
    private boolean limitSoundPlayed = false;
    private int effectCount2 = 0;
    private boolean collisionHandled;
    private static final int[] curveForce;
    private int holdDepth;
    private int trafficDensity;
    private int trafficGapScale;
    private int startLine;
    private int trafficOffBits;
    private int leftSpawnTimer;
    private int rightSpawnTimer;
    private int leftSpawnDistance;
    private boolean spawnPointBlocked;
    private int resultTimer2;
    private int roadDistance;
    private int spawnGapMin;
    private int fadeLevel;
    private int leadCarShare;
    private int leadCarCount;
    private int sideCarCount;
    private int lockDepth;
    private int scrollSpeed;
    private int lastSpawnIndex = -1;
    private int statusRestoreTimer = -1;
    private int randomSpawnDelay;
    private int timeLeft;
    private int stageCount;
    private final int displayWidth = game.getWidth();
    private final int displayHeight = game.getHeight();
    private int hornCooldown;
    private int driftBoost;
    private int[] viewportRect = new int[4];
    private int cycleTimer = 4000;
    private int stateBits;
    private int stateMask;
    private boolean isMuted;
    private boolean isVibrating = false;
    private final PackedString effectQueue = new PackedString(32);
    private int effectTime;
    private final PackedString eventQueue = new PackedString(32);
    private int eventTime;
    private int badgeState;
    private int bonusTimer;
    private int badgeFrame;
    private int blinkTimer;
    private int currentStage;
    private boolean isFinalLap;
    private int badgePoints;
    private static int scoreUnit;
    private int boostMode;
    private int pointsTotal;
    private int placeReward;
    private PackedString hudText;
    private int rewardBonus;
    private int messageTimer;
    private int stateMask2;
    private boolean challengeWon;
    private static final PackedString placeholderText;
    private int refreshCooldown;
    private boolean flagged;
    private int introTime;
    private int sideRunTime;
    private int penaltyLevel;
    private int penaltyDelay;
    private Car lastHitCar;
    private Track trackData;
    private int shakeTimer;
    private int rightSpawnDistance;
    private Car frontCar;
    private int fastestLap;
    private byte maxLaps;
   private int markerSegment;
    private int endScreenTime;
    private int introProgress;
    private Transform2D mapTransform;
    private boolean isRaining;
    private boolean phaseDone;
    private int phaseTimer;
    private int elapsed;
    private PackedString effects;
    private int shownRank;
    private int indicatorCount;
    private static int defaultBlinkTicks;
    private AnimSprite blankSprite;
    private byte totalLaps;
    private int pickupTotal;
    private boolean sparkFlipped = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private AnimSprite sparkAnim;
    private int roadMode;
    private int[] cornersA = new int[4];
    private int[] cornersB = new int[4];
    private int takeoffHeight;
    private boolean cleanRun;
    private int wheelSpin;
    private int lastBrake = 0;
    private int lastCurve;
    private int driftFrames;
    private int gripFrames;
   private int racerCount;

    static {
        NITRO_FRAMES_TYPE2 = new short[]{168, 161, 154, 147, 203, 175, 182, 189, 196};
        NITRO_FRAMES_TYPE0 = new short[]{170, 163, 156, 149, 205, 177, 184, 191, 198};
        NITRO_FRAMES_TYPE1 = new short[]{167, 160, 153, 146, 202, 174, 181, 188, 195};
        SKID_FRAMES = new short[]{137, 136, 135, 134, 142, 138, 139, 140, 141};
        OFF_ROAD_FRAMES = new short[]{210, 209, 208, 207, 215, 211, 212, 213, 214};
        iconFrames = new short[]{77, 76, 75, 74, 73, 72, 71, 70};
        colorPalettes = new int[][]{{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
                {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
                {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
        cornerPoints = new int[4][4];
        cornerOffsetsA = new int[]{-29491, -22937, 29491, 42598};
        cornerOffsetsB = new int[]{-22937, -16384, 22937, 16384};
        curveForce = new int[]{0, 65536, 78643, 91750};
        scoreUnit = 1000;
        placeholderText = new PackedString("XXX");
    }

    // Reads up to four tables of 64 shorts from resource 119 (trackimage.bin).
    private final void loadShortTables() {
        try {
            InputStream stream = game.getResources().openResource(119);
            DataInputStream in = new DataInputStream(stream);
            // The count is a signed byte, so zero or a negative value loads nothing and leaves
            // every table as it was.
            byte count = in.readByte();
            for (int i = 0; i < count; i++) {
                short[] table = new short[64];
                for (int index = 0; index < 64; index++) {
                    table[index] = in.readShort();
                }
                // Tables past the fourth are still read in full and then dropped.
                switch (i) {
                    case 0:
                        scaleTable = table;
                        break;
                    case 1:
                        stripeLeftOffsets = table;
                        break;
                    case 2:
                        altStripeWidths = table;
                        break;
                    case 3:
                        altStripeLeftOffsets = table;
                        break;
                    default:
                        break;
                }
            }
            in.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int getRaceType() {
        return raceType;
    }

    public final byte getDirection() {
        return flagMask;
    }

    public final int getHeadingOffset() {
        return headingOffset;
    }

    // True when the given key bit (1 or 2) is held and the opposite one is not.
    private boolean isKeyDown(int key) {
        // Any key other than 1 is checked against bit 1, so key 2 means 2 is held and 1 is
        // released.
        int opposite = key == 1 ? 2 : 1;
        if ((inputFlags & key) != 0 && (inputFlags & opposite) == 0) {
            return true;
        }
        return false;
    }

    private void addToGauge(int amount) {
        // setGauge receives the running total, not the amount just added.
        gaugeLevel += amount;
        setGauge(gaugeLevel);
    }

    public final int getGauge() {
        return gaugeLevel;
    }

    private void engageRival(Car car) {
        playerCar.reset();
        // The player car is reset before its flag is set, so the flag is in place after the reset.
        // The given car only gets flag 32.
        playerCar.setFlags(2097152);
        car.setFlags(32);
        setGauge(0);
        gaugeBlinkTimer = 0;
    }

    public final void addTrackedCar(Car car) {
        int added = 0;
        // At most four cars are tracked. When every slot is taken, the car is ignored and nothing
        // else changes.
        if (trackedCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (trackedCars[i] == null) {
                    trackedCars[i] = car;
                    trackedCount++;
                    added = 1;
                    break;
                }
            }
        }
        if (added == 0) {
            return;
        }
        // The gauge restarts from zero for the first tracked car, or while gaugeLevel is
        // negative.
        if (gaugeLevel < 0 || trackedCount == 1) {
            setGauge(0);
            gaugeBlinkTimer = 0;
        }
    }

    public final void removeTrackedCar(Car car) {
        // Only the first matching slot is cleared. A car that is not tracked leaves the count
        // unchanged.
        for (int i = 0; i < 4; i++) {
            if (trackedCars[i] == car) {
                trackedCars[i] = null;
                trackedCount--;
                return;
            }
        }
    }

    private void clearTrackedCars() {
        for (int i = 0; i < 4; i++) {
            if (trackedCars[i] != null) {
                // Each car is detached before its slot is emptied. trackedCount, leadCarCount and
                // sideCarCount are reset once afterwards, and startLine returns to trafficGapScale.
                trackedCars[i].detach();
                trackedCars[i] = null;
            }
        }
        trackedCount = 0;
        leadCarCount = 0;
        sideCarCount = 0;
        startLine = trafficGapScale;
        showText(242, true);
    }

    public RaceScene(RaceCanvas canvas, WrappedText textTable, ActionTrack flowMachine, Animator layoutRenderer) {
        super(canvas, textTable, flowMachine, layoutRenderer);
        new PackedString(32);
        raceType = canvas.getRaceType();
        gameMode = canvas.getGameMode();
        flagMask = canvas.getTrackDirection(canvas.getTrackIndex());
        // cars is always null at this point, so each scene builds 30 cars whose index equals
        // their slot; sortedCars gets the same size.
        if (cars == null) {
            Car[] pool = new Car[30];
            for (int i = 0; i < 30; i++) {
                pool[i] = new Car(this);
                pool[i].setIndex(i);
            }
            cars = pool;
            sortedCars = new Car[30];
        }
        setGauge(0);
        // screenWidth, savedHeight and screenCenterX are static and shared by every scene. They
        // are assigned before initViewport is called, while screenHeight is assigned only after it.
        // A width of 240 gives screenCenterX 120.
        screenWidth = displayWidth;
        savedHeight = displayHeight;
        screenCenterX = 0 + (screenWidth >> 1);
        initViewport();
        screenHeight = savedHeight;
    }

    public final void onStart() {
        resources.enterNode(36);
    }

    // Picks a random variant once and caches it.
    private final int pickVariant() {
        // -1 means not picked yet. Once set, the value is returned unchanged until variant goes
        // back to -1.
        if (variant != -1) {
            return variant;
        }
        // Results map 0 to 0, 1 to 3 and 2 to 2, so variant 1 is never picked here.
        switch (game.randomRange(0, 2)) {
            case 0:
                variant = 0;
                break;
            case 1:
                variant = 3;
                break;
            case 2:
                variant = 2;
                break;
            default:
                variant = 0;
                break;
        }
        return variant;
    }

    private static void pauseForGc() {
        System.gc();
        try {
            // Waits 100 ms after requesting collection. An interrupt only shortens the wait.
            Thread.sleep(100L);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    // Builds the bit mask of assets this race needs.
    private void collectAssetFlags() {
        // Bit 4 is always requested, and the other bits are added on top.
        assetFlags = 4L;
        game.resetAssets();
        RaceCanvas canvas = game;
        byte environment = canvas.getEnvironment();
        // bandInfo is reallocated on every call.
        bandInfo = new int[48];
        switch (environment) {
            case 0:
                assetFlags |= 0x800L;
                oddStripeColor = 14922121;
                evenStripeColor = 13804414;
                break;
            case 1:
                assetFlags |= 0x200L;
                oddStripeColor = 6850074;
                evenStripeColor = 6389271;
                break;
            case 2:
                assetFlags |= 0x1000L;
                oddStripeColor = 11633507;
                evenStripeColor = 9990486;
                break;
            // Environment 3 (the country tracks) takes skyline_italy, bit 0x400.
            case 3:
                assetFlags |= 0x400L;
                oddStripeColor = 7377216;
                evenStripeColor = 6324528;
                break;
            // An environment outside 0 to 3 adds no bit and leaves oddStripeColor and
            // evenStripeColor as they were.
            default:
                break;
        }
        // A fixed level always uses the assets of level 3.
        int level = canvas.hasFixedCar() ? 3 : canvas.getPlayerCar();
        assetFlags |= canvas.getCarAssets(level);
        if (fadeLevel > 0) {
            // Asset flag 3 is only requested when there are rivals.
            assetFlags |= canvas.getAssetFlag(3);
        }
        canvas.refreshParts();
        int[] installed = canvas.getInstalledParts();
        int[] defaults = RaceCanvas.getDefaultParts();
        for (int i = 0; i < installed.length; i++) {
            assetFlags |= canvas.getAssetFlag(installed[i]);
        }
        for (int i = 0; i < defaults.length; i++) {
            assetFlags |= canvas.getAssetFlag(defaults[i]);
        }
        if (raceType == 7) {
            assetFlags |= canvas.getAssetFlag(0);
        }
    }

    // Loads at most one needed asset per call, then waits before the next step.
    private boolean loadAssets(int elapsed) {
        if (loadDelay <= 0) {
            int loaded = 0;
            // Entries whose flags share no bit with assetFlags are passed over within the same
            // call, so one call can step over several entries before it loads one.
            while (loaded <= 0 && loadIndex < game.flagEntryCount) {
                int entry = loadIndex << 1;
                // RaceCanvas.flagTable holds pairs: the resource id at 2*index and the flag bits at
                // 2*index+1.
                int resourceId = (int) RaceCanvas.flagTable[entry];
                long flags = RaceCanvas.flagTable[entry + 1];
                int failed = 0;
                if ((flags & assetFlags) != 0L) {
                    // Resource 121 (track_packed.png) always goes to trackImage, and entries with bit
                    // 0x20 go to backgroundImage. A later match of either replaces the earlier image.
                    if (resourceId == 121) {
                        trackImage = ResourceLoader.loadImage(resourceId);
                        if (trackImage != null) {
                            loaded++;
                        } else {
                            failed = 1;
                        }
                    } else if ((flags & 0x20L) != 0L) {
                        backgroundImage = ResourceLoader.loadImage(resourceId);
                        if (backgroundImage != null) {
                            loaded++;
                        } else {
                            failed = 1;
                        }
                    } else if (SceneData.loadImage(game.getResources(), resourceId)) {
                        loaded++;
                    } else {
                        failed = 1;
                    }
                }
                if (failed == 0) {
                    loadIndex++;
                } else {
                    // a failed load is tried again in the next pass, after the delay
                    break;
                }
                // Progress runs from 40 to 50 using integer division. With 20 assets and loadIndex
                // 10 it is 45, and it reaches 50 only once every entry has been passed.
                state = 40 + 10 * loadIndex / game.flagEntryCount;
            }
            // After a load pass, the next one waits until 64 units of elapsed time have been
            // subtracted.
            loadDelay = 64;
        } else {
            loadDelay -= elapsed;
        }
        // Completion is checked on every call, including calls spent only counting down the delay.
        if (state == 50) {
            return true;
        }
        return false;
    }

    // Fills a 64-entry table of tangents, stored in reverse order.
    private void buildTanTable() {
        // The angles run from 17157 up to, but not including, the atan2 result; range is that
        // span.
        int range = FixedMath.atan2(851968, 65536) - 17157;
        int[] table = new int[64];
        for (int i = 0; i < 64; i++) {
            int theta = 17157 + i * range / 64;
            // Entry i is stored at slot 63-i. Slot 63 holds the tangent for the starting angle
            // 17157, and slot 0 holds the one nearest the end of the range.
            // The sine over the cosine: the tangent of the angle.
            table[63 - i] = FixedMath.div16(FixedMath.sin(theta), FixedMath.cos(theta));
        }
        rowDepths = table;
    }

    private void resetRaceState() {
        bonusTimer = 0;
        RaceCanvas.clearTimes(shakeOffsets);
        comboCount = 0;
        headingOffset = 0;
        lapTime = 0;
        cameraAngle = angle;
        inputFlags = 0;
        setSpeed(0);
        // The player car is left inactive and every effect sprite hidden.
        playerCar.setActive(false);
        nitroSprite.setPlaying(false);
        skidSprite.setPlaying(false);
        offRoadSprite.setPlaying(false);
        boostIcon.setPlaying(false);
        fastNitroSprite.setPlaying(false);
        driftIcon.setPlaying(false);
    }

    public final void onPause() {
        if (interruptPaused) {
            return;
        }
        game.setPaused(true);
        int curNode = resources.currentNode();
        if (curNode == 36) {
            // Node 36 is the one set by update(). An interrupt then only records a pending pause and
            // does not push state 52.
            pausePending = true;
        }
        switch (curNode) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 48:
            case 49:
                // interruptPaused is set together with the push, so state 52 is pushed only once and
                // later calls return before pausing again.
                interruptPaused = true;
                resources.requestPush(52);
                break;
            default:
                break;
        }
    }

    public final void onResume() {
        // This is set on every resume, whatever the state.
        redrawScene = true;
        switch (resources.currentNode()) {
            case 36:
                // In state 36 loadStep drops by one per tick until it reaches 3, and the next
                // tick forces it to 0. Starting at 5, it goes 4, 3, 0.
                if (loadStep <= 3) {
                    loadStep = 0;
                    return;
                }
                loadStep--;
                break;
            default:
                break;
        }
    }

    public final void dispose() {
        RaceCanvas canvas = game;
        // Leaving stops all audio before the clock is set and the race is marked inactive.
        canvas.getAudio().stopAll();
        RaceCanvas.setClock(-4L);
        canvas.setRaceActive(false);
    }

    /**
     * Clamps to ±6553600, which is ±100.0 when 65536 is one unit, and always resets gaugeShowTime to
     * 3000.
     */
    private void setGauge(int gauge) {
        gaugeLevel = Math.min(gauge, 6553600);
        gaugeLevel = Math.max(gaugeLevel, -6553600);
        gaugeShowTime = 3000;
    }

    private void updateRace(int dt) {
        // startLightsPhase runs -1 (idle), 0 (charge startLightsTime up to 1250), 1 (play startLights until it
        // stops, then requestReplace(0x29)), 2 (drain back to 0, then idle). The rest of the update
        // runs only while idle or draining. On the frame the drain reaches zero, startLightsPhase is
        // already -1 here, so that frame skips the rest.
        if (startLightsPhase != -1) {
            switch (startLightsPhase) {
                case 0:
                    startLightsTime += dt;
                    if (startLightsTime > 1250) {
                        startLightsTime = 1250;
                        startLightsPhase = 1;
                    }
                    break;

                case 1:
                    if (startLights.isActive()) {
                        startLights.update(dt);
                    } else {
                        startLightsPhase = 2;
                        resources.requestReplace(0x29);
                    }
                    break;

                case 2:
                    startLightsTime -= dt;
                    if (startLightsTime < 0) {
                        startLightsTime = 0;
                        startLightsPhase = -1;
                    }
                    break;
            }
            if (startLightsPhase != 2) {
                return;
            }
        }
        if (hornCooldown > 0) {
            hornCooldown -= dt;
        }
        // sideRunTime is a signed run length: it counts up while direction is 0 and down otherwise,
        // and restarts from 0 whenever the direction flips.
        if (playerCar.getDirection() == 0) {
            if (sideRunTime < 0) {
                sideRunTime = 0;
            }
            sideRunTime += dt;
        } else {
            if (sideRunTime > 0) {
                sideRunTime = 0;
            }
            sideRunTime -= dt;
        }
        if (resources.currentNode() == 0x29 || resources.currentNode() == 0x31) {
            if (raceType == 6) {
                if (lockDepth == 1) {
                    if (randomSpawnDelay > 0) {
                        randomSpawnDelay -= dt;
                    } else {
                        Car car = playerCar;
                        int playerTrackPos = car.getTrackPos();
                        Track track = car.getTrack();
                        // Picks a place 10.0 to 40.0 units (655360 to 2621440) ahead of the
                        // player.
                        int spawnPos = track.edgeAt(playerTrackPos + game.randomRange(655360, 2621440));
                        spawnRandomCar(spawnPos);
                    }
                }
            }
            if (raceType != 7) {
                // spawn traffic ahead of the player once enough road has been covered
                int frameTime = dt * 64;
                RaceCanvas gamecanvas = game;
                Car car = playerCar;
                int playerTrackPos = car.getTrackPos();
                int carSpeed = car.getSpeed();
                int travelled = FixedMath.mul16(carSpeed, frameTime);
                Track track1 = car.getTrack();
                int spawnPos = track1.edgeAt(playerTrackPos + 655360);
                int flags = track1.getSegmentFlags(track1.findSegment(spawnPos));
                // No traffic spawns while boosting or when the segment ahead has canSpawn bit 2 set.
                boolean canSpawn = !spawnPointBlocked && (flags & 2) == 0;
                roadDistance -= travelled;
                if (canSpawn && carSpeed > 409600 && !gamecanvas.isFrozen()) {
                    int trafficCount = sideCarCount + leadCarCount;
                    int trafficCap = gamecanvas.getSideCarCap() + gamecanvas.getLeadCarCap();
                    // sideCarCount's share of trafficCount as a 16.16 fraction. For example, sideCarCount 1
                    // and leadCarCount 3 give 65536 / 4 = 16384, a quarter. It is 0 when both are 0,
                    // which avoids dividing by zero.
                    int sideShare = trafficCount > 0 ? (sideCarCount << 16) / trafficCount : 0;
                    int didSpawn = 0;
                    if (roadDistance <= 0) {
                        if (trafficCount < trafficCap && (short) trackedCount > 0) {
                            if (gamecanvas.randomPercent() < 60) {
                                spawnLeadCar(spawnPos);
                                didSpawn = 1;
                            } else if (leadCarCount < gamecanvas.getLeadCarCap()) {
                                spawnLeadCar(spawnPos);
                                didSpawn = 1;
                            } else if (sideCarCount < gamecanvas.getSideCarCap()) {
                                spawnSideCar(spawnPos);
                                didSpawn = 1;
                            }
                        } else if (sideCarCount < gamecanvas.getSideCarCap() && sideShare <= 65536 - leadCarShare) {
                            if (rightSpawnTimer < 2000 || rightSpawnDistance < 0x60000) {
                                spawnSideCar(spawnPos);
                                didSpawn = 1;
                            }
                        } else if (leadCarCount < gamecanvas.getLeadCarCap()) {
                            spawnLeadCar(spawnPos);
                            didSpawn = 1;
                        }
                        // A spawn rearms both timers and the road distance, then re-sorts so the
                        // new car takes its place in order.
                        if (didSpawn != 0) {
                            rightSpawnTimer = randomDelay();
                            rightSpawnDistance = randomGap();
                            roadDistance = randomInRange(spawnGapMin, fadeLevel);
                            sortByPosition();
                        }
                    }
                }
                boolean noRoadside = (trafficOffBits & 1) != 0;
                int step = dt * 64;
                RaceCanvas gamecanvas1 = game;
                Car car1 = playerCar;
                int curPos = car1.getTrackPos();
                int curSpeed = car1.getSpeed();
                int curTravelled = FixedMath.mul16(curSpeed, step);
                Track track2 = car1.getTrack();
                int roadsidePos = track2.edgeAt(curPos + 655360);
                int roadsideFlags = track2.getSegmentFlags(track2.findSegment(roadsidePos));
                boolean roadsideClear = !spawnPointBlocked && (roadsideFlags & 2) == 0;
                if (!noRoadside && roadsideClear) {
                    if (curSpeed < 163840) {
                        leftSpawnTimer -= dt;
                    } else {
                        leftSpawnDistance -= curTravelled;
                    }
                    if (leftSpawnTimer <= 0 || leftSpawnDistance <= 0) {
                        // Lateral offset from -72089 to -19661, about -1.1 to -0.3. Type 6 below
                        // mirrors this on the other side.
                        spawnCar(7, -1, roadsidePos, -72089 + gamecanvas1.randomRange(0, 52428));
                        leftSpawnTimer = randomDelay();
                        leftSpawnDistance = randomGap();
                    }
                    if (curSpeed > 409600) {
                        if (curSpeed < 163840) {
                            rightSpawnTimer -= dt;
                        } else {
                            rightSpawnDistance -= curTravelled;
                        }
                        if (rightSpawnTimer <= 0 || rightSpawnDistance <= 0) {
                            spawnCar(6, -1, roadsidePos, 72089 - gamecanvas1.randomRange(0, 52428));
                            rightSpawnTimer = randomDelay();
                            rightSpawnDistance = randomGap();
                        }
                    }
                    sortByPosition();
                }
            }
            updatePhysics(dt);
            int dtFixed = FixedMath.mul16(dt << 16, 65);
            if (curveAhead != 0 && playerCar.getSpeed() > 0) {
                int scrollDelta = FixedMath.mul16(curveAhead << 12, playerCar.getGear());
                scrollDelta = FixedMath.mul16(scrollDelta, dtFixed);
                scrollRoad(scrollDelta);
            }
            curveAhead = sumTrackSegments();
            fillCurveOffsets();
            cameraHeight = computeTrackHeight();
            updateEffects(dt);
            // startShake sets 32768 and each frame removes dt * 64. At dt 16 that is 1024 per
            // frame, so the shake lasts 32 frames. Jitter is range >> 13, at most ±8, and shrinks
            // as the timer runs down.
            if (shakeTimer > 0) {
                shakeTimer -= dt << 6;
                shakeTimer = Math.max(0, shakeTimer);
                int range = FixedMath.ratio(0, 32768, shakeTimer);
                for (int i = 0; i < 3; i++) {
                    shakeOffsets[i] = game.randomRange(-range >> 13, range >> 13);
                }

            }
            updateScenery();

            // When the penalty delay runs out, the finish sprite is dropped and penaltyLevel
            // becomes 1. This happens only once, because the delay is then held at 0.
            if (penaltyDelay > 0) {
                penaltyDelay -= dt;
                if (penaltyDelay <= 0) {
                    lastHitCar = null;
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
        cameraTrackPos = playerCar.getTrackPos() - 52428;
        if (cameraTrackPos < 0) {
            cameraTrackPos += track.getLength();
        }
        playerLap = playerCar.getLap();
    }

    /**
     * Keeps backgroundScroll in [0, width << 16) even after large deltas. The background width must be
     * positive, or these loops never end.
     */
    private void scrollRoad(int delta) {
        backgroundScroll += delta;
        int width = backgroundImage.getWidth() << 16;
        while (backgroundScroll < 0) {
            backgroundScroll += width;
        }
        while (backgroundScroll >= width) {
            backgroundScroll -= width;
        }

    }

    private void fillCurveOffsets() {
        int bend = curveAhead;
        int v = FixedMath.mul16(playerCar.getX(), scaleTable[32] << 15) + 32768;
        v = FixedMath.mul16(v, 52428);
        v >>= 16;
        int delta = screenCenterX * v;

        // rowCurveOffsets needs at least 64 entries. The lateral term falls linearly from 64 * delta
        // to 1 * delta down the rows.
        for (int y = 0; y < 64; y++) {
            int off = 0;
            if (v != 0) {
                off = FixedMath.mul16((64 - y) * delta, LATERAL_ROW_SCALE) >> 16;
            }

            rowCurveOffsets[y] = (bend >> 4) + off;
            // Decays bend by about 7/8 per row, truncating each part: 1000 becomes 500 + 250 +
            // 125 = 875.
            bend = (bend >> 1) + (bend >> 2) + (bend >> 3);
        }


    }

    // weighted sum of segment values over the stretch of track ahead of the camera
    private int sumTrackSegments() {
        Track track = trackData;
        int weightSum = 0;
        // Integrates weights over the 10.0 units (655360) ahead of the camera. Each whole segment
        // adds weight * (length >> 11), and the partial last segment adds the remainder after the
        // loop.
        int distLeft = 655360;
        int dist = cameraTrackPos;
        int segmentIndex = playerLap;
        int lastIndex = track.getLastIndex();
        int segDz = track.getSegmentStart(segmentIndex + 1) - dist;
        if (segDz < 0) {
            segDz += track.getLength();
        }
        while (segDz < distLeft) {
            segDz = track.getSegmentStart(segmentIndex + 1) - dist;
            if (segDz < 0) {
                segDz += track.getLength();
            }
            weightSum = weightSum + (track.getBend(segmentIndex) * (segDz >> 11));
            distLeft -= segDz;
            dist += segDz;
            // An index past getLastIndex wraps by subtracting it, and dist moves back one track
            // length so segment distances stay small.
            if (++segmentIndex > lastIndex) {
                segmentIndex -= lastIndex;
                dist -= track.getLength();
            }
            segDz = track.getSegmentStart(segmentIndex + 1) - dist;
            if (segDz < 0) {
                segDz += track.getLength();
            }
        }
        return weightSum + (track.getBend(segmentIndex) * (distLeft >> 11));
    }

    private void updateEffects(int dt) {
        if (!playerCar.isStopped() || playerCar.getSpeed() != 0) {
            if (playerCar.isMoving() || playerCar.getSpeed() > 0) {
                carSprite.update(dt);
                sparkLatch.update(dt);
            }
        }
        if (collisionSpark.isActive()) {
            collisionSpark.update(dt);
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
    private void startShake() {
        if (shakeTimer > 0) {
            return;
        } else {
            shakeTimer = 32768;
            return;
        }
    }

    // Moves the steering offset toward its target and derives the player's heading from the track direction.
    private void updatePlayerHeading(int deltaMs) {
        Car player = this.playerCar;
        int[] direction = trackData.getSlotTangent(player.getAnchorSlot());
        angle = FixedMath.wrapAngle(FixedMath.angleOf(direction[0], direction[2]));
        int remaining = steerPower - headingOffset;
        int rate;
        // The offset moves at 80 once it is off zero and at 200 when leaving zero. The sign
        // follows the direction still to go.
        if (headingOffset != 0) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        // deltaMs << 16 puts the frame time in the same 65536-per-unit form as the other offsets.
        int step = FixedMath.mul16(rate, deltaMs << 16);
        // Clamping keeps the step from overshooting the target. When remaining is 0, the step is
        // forced to 0.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        headingOffset += step;
        int heading = headingOffset + player.getYawOffset();
        cameraAngle = FixedMath.wrapAngle(angle + heading);
        currentFrame = bucketOf(FixedMath.wrapAngle(angle - cameraAngle));
        if (isKeyDown(1)) {
            // The sound plays once when key 1 or key 2 is first held. The flag is not cleared in
            // this method, so later presses stay silent.
            if (!limitSoundPlayed) {
                game.playSound(7);
            }
            limitSoundPlayed = true;
            // Returning here only skips the key-2 check, which would do the same thing.
            return;
        }
        if (isKeyDown(2)) {
            if (!limitSoundPlayed) {
                game.playSound(7);
            }
            limitSoundPlayed = true;
        }
    }

    public final void clearCollisionHandled() {
        collisionHandled = false;
    }

    private Car spawnCar(int type, int lane, int trackPos, int laneOffset) {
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
                RaceCanvas source = this.game;
                // Body first, then wheels, through the same setter.
                chosen.setLook(source.getPlayerBody());
                chosen.setLook(source.getPlayerWheels());
                chosen.setStats(source.getPlayerStats());
                chosen.setTuning(source.getPlayerTuning());
                chosen.setGears(source.getSelectedGearCount(), source.getRaceGearAccels(), source.getRaceGearDowns(), source.getRaceGearTops());
            } else if (chosen.hasFlag(1)) {
                RaceCanvas source = this.game;
                int modelIndex = chosen.getModelIndex();
                chosen.setLook(source.getAiBody(modelIndex));
                chosen.setLook(source.getAiWheels(modelIndex));
                chosen.setStats(source.getAiStats(modelIndex));
                chosen.setTuning(source.getAiTuning(modelIndex));
                chosen.setGears(source.getType(modelIndex), source.getSlots(modelIndex), source.getSlotScales(modelIndex), source.getSlotBits(modelIndex));
            }

            chosen.place(trackPos, laneOffset);
            switch (type) {
                case 5: {
                    chosen.setVariant((short) 1);
                }
            }
            // A racer spawned at a negative track position does not start a lap.
            if (chosen.isRacer() && trackPos >= 0) {
                chosen.startLap();
            }
        }

        return chosen;
    }

    private final int randomDelay() {
        return FixedMath.mul16(this.game.randomRange(4000, 15000), this.trafficGapScale);
    }

    private final int randomGap() {
        return FixedMath.mul16(this.game.randomRange(786432, 5324800), this.trafficGapScale);
    }

    private int randomInRange(int min, int max) {
        return this.game.randomRange(min, max);
    }

    private final void updateCars(int deltaMs) {
        // aheadRacer and behindRacer hold the nearest racers at or ahead of and behind
        // the player. The front and rear variables hold the nearest flag-4 cars.
        Car frontEnemy = null;
        Car rearEnemy = null;
        Car aheadRacer = null;
        Car behindRacer = null;
        int frontDist = Integer.MAX_VALUE;
        int rearDist = Integer.MIN_VALUE;
        int aheadDist = Integer.MAX_VALUE;
        int behindDist = Integer.MIN_VALUE;
        // Recomputed on every frame from the loop below.
        this.spawnPointBlocked = false;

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
            if (this.resources.currentNode() == 41) {
                // A lap counts in one of two cases. With flag bit 1, the car must be armed and its
                // distance must have wrapped (new under half of old). With flag bit 2, the new
                // distance must reach finishDistance.
                if (this.maxLaps > 0 && car.isRacer() && !car.isFinished()
                        && ((this.flagMask & 1) != 0 && car.isLapArmed() && oldDist > newDist << 1
                        || (this.flagMask & 2) != 0 && newDist >= this.finishDistance)) {
                    car.resetLapTimer();
                    // Disarming makes one wrap count as one lap. The car re-arms below only after
                    // moving forward past sector 2.
                    car.setLapArmed(false);
                    int raceMode = this.raceType;
                    int finishedLap = car.getLapCount();
                    boolean localPlayer = car == this.playerCar;
                    if (raceMode == 2 && finishedLap > 0) {
                        // Elimination step: when the car at grid index aiCars.length - finishedLap
                        // - 1 completes a lap, aiCars[finishedLap - 1] is removed. For example,
                        // with 6 AI cars and lap 2, grid index 3 triggers and aiCars[1] goes. If
                        // that car is the player, the race ends.
                        int gridLen = this.aiCars.length - finishedLap;
                        if (car.getGridIndex() == gridLen - 1) {
                            Car eliminated = this.aiCars[finishedLap - 1];
                            if (eliminated.isPlayer()) {
                                this.finishRace();
                            } else {
                                eliminated.despawn();
                                if (gridLen > 1) {
                                    PackedString message = this.renderer.newBuilder();
                                    // The pooled array must be released after formatting, before
                                    // any other acquire.
                                    int[] args = IntArrayPool.getInstance().allocate(1);
                                    args[0] = gridLen;
                                    PackedString template = this.renderer.getText(246);
                                    this.renderer.format(message, template, args);
                                    IntArrayPool.getInstance().release();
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
                    if (this.raceType != 6) {
                        if (finishedLap >= this.maxLaps) {
                            car.finish();
                        }
                    }

                    if (localPlayer && finishedLap != 0 && raceMode != 5) {
                        // fastestLap keeps the lowest lap time, and a value of zero or less means
                        // none is recorded yet.
                        if (this.fastestLap <= 0 || lapTime < this.fastestLap) {
                            this.fastestLap = lapTime;
                        }

                        if (car.isFinished()) {
                            this.badgeState = 0;
                            this.resetState();
                            this.finishRace();
                        }

                        if (raceMode == 1) {
                            PackedString message = this.renderer.newBuilder();
                            if (finishedLap == this.maxLaps - 1) {
                                this.renderer.appendTextId(191);
                            } else {
                                message = this.buildLapText();
                            }

                            // Once the car has finished, the lap message is not shown.
                            if (!car.isFinished()) {
                                this.showMessage(message);
                            }
                        } else if (raceMode == 3) {
                            if (this.getRank() == -1) {
                                this.resources.requestReplace(43);
                            } else {
                                this.resources.requestReplace(42);
                            }
                        } else if (raceMode == 4) {
                            if (this.getRank() == -1) {
                                this.showText(239, true);
                            } else {
                                this.showText(242, true);
                            }
                        }
                        // in race type 6 each lap is a stage: it counts and the race runs on
                        if (raceMode == 6) {
                            this.onStageEnd();
                        }
                    }

                    // In mode 5, a lap completed by any other car sets the gauge to -6553600 and
                    // ends in state 43.
                    if (!localPlayer && raceMode == 5) {
                        this.setGauge(-6553600);
                        this.resources.requestReplace(43);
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
                    this.checkpointBlinkTimer += deltaMs;
                    // Used as a cycling timer: it climbs by deltaMs and jumps to -200 once it
                    // exceeds 200.
                    this.checkpointBlinkTimer = this.checkpointBlinkTimer > 200 ? -200 : this.checkpointBlinkTimer;
                    int[] laps = this.checkpointSpeeds;

                    for (int c = 0; c < this.checkpointIds.length; ++c) {
                        if (laps[c] <= 0) {
                            // Each checkpoint fires twice: a warning 1310720 before it and a pass
                            // 131072 before it. Each fires only on the frame the distance crosses
                            // that point.
                            int warnPos = this.objY[this.checkpointIds[c]] - 1310720;
                            if (oldDist < warnPos && newDist >= warnPos) {
                                this.showText(257, true);
                            }

                            int passPos = this.objY[this.checkpointIds[c]] - 131072;
                            if (oldDist < passPos && newDist >= passPos) {
                                // A speed of 409600 gives 100. The result is forced to at least 1,
                                // so laps[c] becomes positive and this checkpoint is never
                                // processed again.
                                int shifted = car.getSpeed() >> 12;
                                int value = shifted > 0 ? shifted : 1;

                                this.checkpointSpeeds[c] = value;
                                this.passSpeeds[this.passedCheckpoints] = value;
                                ++this.passedCheckpoints;
                                PackedString message = this.renderer.newBuilder();
                                this.renderer.appendValue(RaceCanvas.appendNumber(value));
                                this.renderer.append(new PackedString(" "));
                                if (RaceCanvas.usesMetricUnits()) {
                                    this.renderer.append(this.renderer.getText(220));
                                } else {
                                    this.renderer.append(this.renderer.getText(221));
                                }

                                this.effectTime = 0;
                                this.showMessage(message);
                                if (!this.game.isHintShown(8) && c < this.checkpointIds.length - 1 && this.getRank() == 3) {
                                    this.game.showHint(8);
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
                    if (relDist >= 0 && (relDist < aheadDist || aheadRacer == null)) {
                        aheadRacer = car;
                        aheadDist = relDist;
                    } else if (relDist < 0 && (relDist > behindDist || behindRacer == null)) {
                        behindRacer = car;
                        behindDist = relDist;
                    }
                }

                // True when a flag-1 car is strictly between 524288 and 786432 ahead, that is,
                // 655360 ± 131072.
                if (car.hasFlag(1) && relDist > 0 && Math.abs(relDist - 655360) < 131072) {
                    this.spawnPointBlocked = true;
                }

                // These cars are removed once more than 1310720 behind.
                if ((car.hasFlag(Integer.MIN_VALUE) || car.getKind() == 4 && car.getVariant() == 1) && relDist < -1310720) {
                    car.despawn();
                }

                if (!this.playerCar.isCrashing() && !this.game.isChallenge() && car.hasFlag(Integer.MIN_VALUE) && relDist < 0
                        && car.hasStatus(536870912)) {
                    // The award needs contactTimer above 250. The status bit is cleared either
                    // way, so each car is checked at most once per status set.
                    if (this.contactTimer > 250) {
                        if (car.getKind() == 24) {
                            this.game.addAward(33554432, 1);
                        } else if (car.getKind() == 23) {
                            this.game.addAward(16777216, 1);
                        }
                    }

                    car.clearStatus(536870912);
                }
            }

            // Cars skipped by the continue statements above keep their hit flag until a frame in
            // which they are processed.
            car.setHit(false);
        }

        if (this.resources.currentNode() == 41) {
            if (!this.game.isChallenge()) {
                if (this.trackedCount <= 0) {
                    if (this.isFocused) {
                        this.isFocused = false;
                    }
                } else {
                    int rate = this.game.getCatchUpRate(this.game.getCurrentLevel());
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
                                this.addToGauge(deltaMs * catchUp / 1000);
                                break contact;
                            }

                            if (this.raceType != 4) {
                                int max = Math.max(frontEnemy != null ? frontDist : 0, rearEnemy != null ? -rearDist : 0);
                                if (max < 524288) {
                                    // Inside a gap of 524288 a negative gauge is reset to zero,
                                    // and a positive gauge is left unchanged.
                                    this.addToGauge(-Math.min(0, this.gaugeLevel));
                                } else {
                                    max -= 524288;
                                    // Past a gap of 524288 the drain grows linearly and reaches
                                    // its cap once the excess is 262144. With deltaMs × 1048576 it
                                    // stays within int only while deltaMs is below 2048.
                                    this.addToGauge(-(deltaMs * (0 + FixedMath.mul16(Math.min(65536, FixedMath.div16(max, 262144)), 1048576)) / 1000));
                                }

                                // The gauge is floored at -5898240, but only while the gap is
                                // under 1179648.
                                if (this.gaugeLevel < -5898240 && max < 1179648) {
                                    this.addToGauge(-5898240 - this.gaugeLevel);
                                }
                            }
                        }

                        this.setClosing(isNear(this.playerCar, nearest));
                        if (this.raceType == 7) {
                            // Mode 7 holds the gauge within ±5898240 before the ±6553600 checks
                            // below.
                            this.setGauge(Math.min(this.gaugeLevel, 5898240));
                            this.setGauge(Math.max(this.gaugeLevel, -5898240));
                        }

                        // A player slower than 163840 within 524288 of the nearest enemy gains at
                        // twice the catch-up rate (divided by 500 instead of 1000).
                        if (this.playerCar.getSpeed() < 163840 && Math.abs(nearest.getRelativeDistance()) < 524288) {
                            this.addToGauge(deltaMs * catchUp / 500);
                        }

                        if (this.gaugeLevel >= 6553600) {
                            this.resources.requestReplace(44);
                        } else if (this.gaugeLevel <= -6553600) {
                            this.failRace();
                        }

                        if (this.trackedCount >= 2) {
                            for (int i = 0; i < this.cars.length; ++i) {
                                Car other = this.cars[i];
                                // With two or more opponents, flag-4 cars more than 1179648 behind
                                // are dropped. The nearest rear enemy is kept while nothing is in
                                // front, and nothing is dropped in mode 4.
                                if (other.isActive() && other.hasFlag(4) && other.getRelativeDistance() < -1179648
                                        && (other != rearEnemy || frontEnemy != null) && this.raceType != 4) {
                                    this.removeTrackedCar(other);
                                    other.despawn();
                                }
                            }
                        }
                    }
                }
            } else if (this.raceType == 5) {
                if (this.playerCar.hasStatus(2097152) && aheadRacer != null && this.aheadCar == null) {
                    this.engageRival(aheadRacer);
                }

                int rate = this.game.getCatchUpRate(this.game.getCurrentLevel());
                int catchUp = rate != 0 ? rate : 1310720;
                if (behindRacer != null && isInContact(this.playerCar, behindRacer)) {
                    this.addToGauge(deltaMs * catchUp / 1000);
                } else if (aheadRacer != null && isInContact(this.playerCar, aheadRacer)) {
                    this.addToGauge(deltaMs * catchUp / 1000);
                } else {
                    int max = Math.max(aheadRacer != null ? aheadDist : 0, behindRacer != null ? -behindDist : 0);
                    if (max < 262144) {
                        this.addToGauge(-(deltaMs * 6553 / 1000));
                    } else {
                        int extra = FixedMath.mul16(Math.min(65536, FixedMath.div16(max - 262144, 393216)), 255591);
                        this.addToGauge(-(deltaMs * (6553 + extra) / 1000));
                    }
                }

                this.setClosing(isNear(this.playerCar, behindRacer != null ? behindRacer : aheadRacer));
                if (this.gaugeLevel >= 6553600) {
                    this.completeChallenge();
                } else if (this.gaugeLevel <= -6553600) {
                    this.showText(243, true);
                    this.resources.requestReplace(43);
                }
            } else if (this.raceType == 6 || this.raceType == 7) {
                if (this.playerCar.hasStatus(2097152)) {
                    if (aheadRacer != null && aheadRacer.hasStatus(32) && Math.abs(aheadRacer.getRelativeDistance()) < 262144) {
                        this.engageRival(aheadRacer);
                    }
                } else if (this.statusRestoreTimer >= 0 && (this.statusRestoreTimer -= deltaMs) < 0) {
                    this.statusRestoreTimer = -1;
                    this.playerCar.setStatus(2097152);
                    this.playerCar.refreshStatus();
                    if (this.effectTime > 0) {
                        this.gaugeShowTime = this.effectTime;
                    }
                }

                boolean closing = false;
                if (this.playerCar.hasFlag(2097152)) {
                    int rate = this.game.getCatchUpRate(this.game.getCurrentLevel());
                    int catchUp = rate != 0 ? rate : 2293760;
                    if (behindRacer != null && isInContact(this.playerCar, behindRacer)) {
                        this.addToGauge(deltaMs * catchUp / 1000);
                        closing = true;
                    } else if (aheadRacer != null && isInContact(this.playerCar, aheadRacer)) {
                        this.addToGauge(deltaMs * catchUp / 1000);
                        closing = true;
                    } else {
                        int max = Math.max(aheadRacer != null ? aheadDist : 0, behindRacer != null ? -behindDist : 0);
                        if (max < 655360) {
                            this.addToGauge(0);
                        } else {
                            // The drain starts past a gap of 655360 and is capped once the excess
                            // reaches 655360.
                            int drop = deltaMs * (0 + FixedMath.mul16(Math.min(65536, FixedMath.div16(max - 655360, 655360)), 983040)) / 1000;
                            this.addToGauge(-drop);
                        }
                    }

                    if (this.raceType == 7) {
                        if (this.phase < 36) {
                            this.setGauge(Math.min(this.gaugeLevel, 5898240));
                        }

                        this.setGauge(Math.max(this.gaugeLevel, -5898240));
                    }

                    if (this.gaugeLevel >= 6553600) {
                        Car target = aheadRacer != null ? aheadRacer : behindRacer;
                        if (target != null && !target.isCrashing()) {
                            // Crash type 13 when game.randomPercent() is below 50, otherwise 14.
                            target.startCrash(this.game.randomPercent() < 50 ? 13 : 14);
                        }
                    } else if (this.gaugeLevel <= -6553600) {
                        // Setting 1 makes the timer expire on the next frame with a positive
                        // deltaMs, restoring the player's status bit.
                        this.statusRestoreTimer = 1;
                        Car target = aheadRacer != null ? aheadRacer : behindRacer;
                        if (target != null) {
                            target.setStatus(32);
                            this.showText(242, true);
                            target.despawn();
                            this.randomSpawnDelay = this.game.randomRange(1000, 5000);
                        }
                    }
                }

                this.setClosing(closing);
                if (this.resources.currentNode() == 41 && this.raceType != 7) {
                    // The clock runs only in state 41 outside mode 7. On expiry it is clamped to 0
                    // and the state moves to 42.
                    this.timeLeft -= deltaMs;
                    if (this.timeLeft <= 0) {
                        System.out.println("time up");
                        this.timeLeft = 0;
                        this.playerCar.setStatus(2097152);
                        this.playerCar.refreshStatus();
                        this.resources.requestReplace(42);
                    }
                }
            }
        }

        // Published only after every car has been scanned, so the fields always describe this
        // frame.
        this.frontCar = frontEnemy;
        this.rearRival = rearEnemy;
        this.aheadCar = aheadRacer;
        this.behindCar = behindRacer;
    }

    public final void incrementHoldDepth() {
        spawnGapMin++;
    }

    public final void decrementHoldDepth() {
        spawnGapMin--;
    }

    public final void incrementLockDepth() {
        fadeLevel++;
    }

    public final void decrementLockDepth() {
        fadeLevel--;
    }

    private Car spawnRandomCar(int trackPos) {
        int[] lanes = this.game.getSpawnLanes();
        int laneCount = lanes.length;
        if (laneCount <= 0) {
            return null;
        }

        int lane = lanes[0];
        if (laneCount > 1) {
            // avoid repeating the lane used by the previous spawn
            while (true) {
                lane = lanes[this.game.randomRange(0, laneCount - 1)];
                // Rerolls while the lane repeats the previous spawn, and -1 means there is no
                // previous spawn. With a single lane, lanes[0] is reused every time.
                if (lane != this.lastSpawnIndex || this.lastSpawnIndex == -1) {
                    break;
                }
            }
        }

        Car car = this.spawnCar(3, lane, trackPos, this.game.randomRange(0, 52428));
        if (car != null) {
            car.setCruiseSpeed(this.game.randomRange(this.game.getMinSpawnGap(), this.game.getMaxSpawnGap()));
            car.resetLapTimer();
            // Remembered only when a car was actually spawned.
            this.lastSpawnIndex = lane;
        }

        return car;
    }

    private Car spawnSideCar(int trackPos) {
        int laneOffset = this.game.randomRange(0, 52428);
        // Counted before the spawn, so attempts that return null are included.
        this.sideCarCount++;
        return this.spawnCar(4, -1, trackPos, laneOffset);
    }

    private Car spawnLeadCar(int trackPos) {
        int offset;
        // Starts at +72089 or -72089 with equal odds.
        if (this.game.randomRange(0, 1) == 1) {
            offset = 72089;
        } else {
            offset = -72089;
        }

        Car car = this.spawnCar(5, -1, trackPos, offset);
        if (car != null) {
            car.setVariant((short) 1);
        }
        // Counts every lead spawn.
        ++this.leadCarCount;
        return car;
    }

   private void queueSpriteQuad(
      int sprite1, int sprite2, int dist1, int dist2, int x1, int x2, int zoneTag)
   {
      this.queueSprite(sprite1, dist1, x1, zoneTag);
      this.queueSprite(sprite2, dist1, x2, zoneTag);
      this.queueSprite(sprite2, dist2, x1, zoneTag);
      this.queueSprite(sprite1, dist2, x2, zoneTag);
   }

   private void queueSprite(int sprite, int start, int lane, int zoneTag)
   {
      // Once 100 entries are queued, further sprites are dropped without any signal.
      if (this.queuedPropCount >= 100)
      {
         return;
      }
      // Scenery sprites fill the draw queue from its last slot downwards.
      int slot = 99 - this.queuedPropCount;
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
      entry[9] = zoneTag;
      this.queuedPropCount++;
   }

   private void queueSegmentRange(
      int layer,
      int screenY,
      int roadX,
      int startDist,
      int endDist,
      int startZ,
      int origin,
      int[] rowOffsets)
   {
      int first = this.propCursor;
      int slot = first;
      int[][] queue = this.drawQueue;
      int[] entry = queue[first];
      int scale = scaleTable[layer] << 15;
      int base = rowOffsets[layer];
      int dist = this.wrapDistance(origin, entry[2]);
      // Nothing is updated unless the entry at the cursor lies closer than rowDepths[0]. In that
      // case the cursor is stored back unchanged.
      if (dist < this.rowDepths[0])
      {
         // This walks the queue downward from the saved cursor and wraps from 0 to 99, treating
         // the array as a ring. It stops at the first entry whose distance falls outside
         // (startDist, endDist], or after a full lap back to the first slot, so no entry is
         // rewritten twice in one call.
         for (; dist > startDist && dist <= endDist;
              dist = this.wrapDistance(origin, (entry = queue[slot])[2]))
         {
            entry[7] = roadX +
               (FixedMath.mul16(FixedMath.mul16(entry[3], scale), 52428) >> 16) + base;
            entry[8] = screenY;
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
      this.propCursor = slot;
   }

   /**
    * This is a bubble sort ascending by position. Each pass fixes the largest remaining entry at
    * the end, so the scan range shrinks by one. An empty list falls straight through. Every
    * element must be non-null.
    */
   private void sortByPosition()
   {
      int inOrder = 0;
      Car[] list = this.sortedCars;
      int max = list.length - 1;
      while (inOrder == 0)
      {
         inOrder = 1;
         for (int i = 0; i < max; ++i)
         {
            int x = list[i].getPosition();
            if (list[i + 1].getPosition() < x)
            {
               Car temp = list[i];
               list[i] = list[i + 1];
               list[i + 1] = temp;
               inOrder = 0;
            }
         }
         max--;
      }
   }

   private void sortStandings()
   {
      Car[] standings = this.aiCars;
      int count = standings.length;
      int swapped = 0;
      int n = count - 1;
      while (swapped == 0)
      {
         swapped = 1;
         for (int i = 0; i < n; ++i)
         {
            int outOfOrder;
            int thisPos = standings[i].getPosition();
            int nextPos = standings[i + 1].getPosition();
            int curLap = standings[i].getLap();
            int nextLap = standings[i + 1].getLap();
            boolean curRet = standings[i].isRetired();
            boolean nextRet = standings[i + 1].isRetired();
            // Retired cars move toward index 0, below every car still racing. Two cars on the same
            // footing are compared by lap then position when flagMask bit 0 is set, and by
            // position alone otherwise.
            if (!curRet && nextRet)
            {
               outOfOrder = 1;
            }
            else if (!curRet || nextRet)
            {
               if ((this.flagMask & 0x1) != 0)
               {
                  if (nextLap < curLap)
                  {
                     outOfOrder = 1;
                  }
                  else if (curLap == nextLap && nextPos < thisPos)
                  {
                     outOfOrder = 1;
                  }
                  else
                  {
                     outOfOrder = 0;
                  }
               }
               else if (nextPos < thisPos)
               {
                  outOfOrder = 1;
               }
               else
               {
                  outOfOrder = 0;
               }
            }
            else
            {
               outOfOrder = 0;
            }
            if (outOfOrder != 0)
            {
               Car temp = standings[i];
               standings[i] = standings[i + 1];
               standings[i + 1] = temp;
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
         standings[i].setPlace(count - i - 1);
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
      int behindSection = track.getTag(behindSegment);
      int aheadSection = track.getTag(aheadSegment);
      int behindZone = track.getZone(behindSection);
      int aheadZone = track.getZone(aheadSection);
      boolean changed = false;
      // Leaving a zone at the behind point removes what it produced. Cars with flag 16 spawned
      // from that zone's objects are despawned, and queue entries tagged with the zone are
      // cleared.
      if (behindZone != this.lastBehindZone)
      {
         int oldZone = this.lastBehindZone;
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
            int count = this.queuedPropCount;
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
            this.queuedPropCount = count;
         }
         changed = true;
      }
      this.lastBehindZone = behindZone;
      if (aheadZone != this.lastAheadZone)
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
               (car = this.spawnCar(this.objType[i], -1, this.objY[i], this.objX[i])) != null)
            {
               car.setObjectIndex((short) i);
               this.objSpawned[i] = true;
            }
         }
         if (this.sortedCars != null && this.sortedCars[0] != null)
         {
            this.sortByPosition();
         }
         int segments = this.segmentCount;
         short[] flags = this.segmentSceneryFlags;
         int right = FixedMath.mul16(91749, 91750);
         int left = -right;
         int farRight = FixedMath.mul16(91749, 131072);
         int farLeft = -farRight;
         boolean reversed =
            1 == super.game.getTrackDirection(super.game.getTrackId());
         int start = track.getDistanceForTag(aheadZone);
         // On a reversed track the zone ends at the previous zone's start. When the bounding start
         // is lower, as for the last zone wrapping to zone 0, the zone is taken to run to the
         // track end instead.
         int length = (reversed ?
            track.getDistanceForTag((aheadZone + segments - 1) % segments) :
            track.getDistanceForTag((aheadZone + 1) % segments)) - start;
         if (length < 0)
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
         if (this.tutorialTimer != 6)
         {
            int markerPos = -1;
            // A finish position equal to the track length produces no finish marker. markerPos
            // stays -1 when neither marker falls in this zone.
            if (this.markerSegment == aheadZone && (this.flagMask & 2) == 0 &&
               this.playerCar.isRacing())
            {
               markerPos = this.startDistance;
            }
            else if (this.finishSegment == aheadZone &&
               this.finishDistance != this.trackData.getLength())
            {
               markerPos = this.finishDistance;
            }
            if (markerPos != -1)
            {
               this.queueSprite(245, markerPos, 0, aheadZone);
            }
         }
         changed = true;
      }
      this.lastAheadZone = aheadZone;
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
      int curNode = this.resources.currentNode();
      // Nothing is drawn in states 40 and 37.
      if (curNode != 40 && curNode != 37)
      {
         this.resources.draw(graphics, this.displayWidth, this.displayHeight);
         // Layout 68 is drawn over the whole screen while the fade level is below 100.
         if (this.fadeLevel < 100)
         {
            this.input.draw(graphics, 68, 0, 0,
                                     this.displayWidth, this.displayHeight, 0);
         }
      }
   }

   public final void onKeys(int[] keyBits)
   {
      this.resources.handleInput(keyBits);
      if (this.resources.isBusy())
      {
         return;
      }
      int pressed = keyBits[1];
      int held = keyBits[0];
      switch (this.resources.currentNode())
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
               // The car drives on by itself; DOWN brakes instead (below).
               player.setThrottle(!isKeyPressed(16640, pressed));
               if (isKeyPressed(32784, pressed))
               {
                  this.inputFlags |= 1;
               }
               if (isKeyPressed(65600, pressed))
               {
                  this.inputFlags |= 2;
               }
               // Boosting needs nitroMeter above 1310720 (20.0), a spare charge and no boost already
               // running. In the tutorial stage it also needs canBoost's phase window.
               if (this.handleKeys(pressed, held, 8196, 0) &&
                  this.nitroMeter > 1310720 && this.boostCharge > 0 &&
                  (this.resources.currentNode() == 41 || this.resources.currentNode() == 49) &&
                  !player.isBoosting() && this.canBoost())
               {
                  player.setBoosting(true);
                  // The nitro burns (Car.setAirborne) until the meter runs out, and spends a charge.
                  player.setAirborne(true);
                  this.boostCharge--;
                  if (this.raceType == 7 && this.phase == 11)
                  {
                     this.tutorialBoostUsed = true;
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
            if (this.raceType == 7)
            {
               switch (this.phase)
               {
                  case 5:
                     if (isKeyPressed(98640, pressed))
                     {
                        this.finishStage();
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
            if (this.handleKeys(pressed, held, 4128, 1))
            {
               this.quitRace();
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
      if (this.raceType == 7 && (this.phase < 11 || this.phase >= 24))
      {
         return false;
      }
      return true;
   }

   private static void separateCars(
      Car first, int limit, int gap, Car second, int extra, boolean toRight)
   {
      // The second car's limit is offset from the first's by gap plus extra, on the side given by
      // toRight. The drift speed grows with the heading difference, and its multiplier is capped
      // at 65536.
      int secondLimit = toRight ? limit + gap + extra : limit - gap - extra;
      int force = FixedMath.mul16(655360, Math.min(65536,
         FixedMath.mul16(Math.abs(first.getAngle() - second.getAngle()), 13429)));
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
         int scaledGap = FixedMath.mul16(gap, 98304);
         int scaledExtra = FixedMath.mul16(extra, 98304);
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

   private static boolean isInContact(Car car, Car other)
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
    * Unlike isInContact, this tolerates null cars and uses wider bounds.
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

   private static void applyHeavyImpact(Car car, Car other)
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
      int push = FixedMath.mul16(229376, FixedMath.div16(Math.min(speed, 614400), 614400));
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

   private void advanceDistance(int points)
   {
      // Zero points neither show nor count.
      if (points != 0)
      {
         // During an active bonus in mode 4 the shown value includes badgePoints, but only the raw
         // points are added to the total.
         if (4 == this.boostMode && this.badgeState != 0)
         {
            this.startBonusBadge(this.badgePoints + points);
         }
         else
         {
            this.startBonusBadge(points);
         }
         this.pointsTotal += points;
      }
   }

   private final void initViewport()
   {
      int width = this.displayWidth;
      int height = this.displayHeight;
      int[] rect = this.viewportRect;
      rect[2] = this.displayWidth;
      rect[3] = 0;
      rect[0] = width;
      rect[1] = height - this.viewportRect[3];
      this.renderer.setLayout(3);
   }

   private final void setStateBits(int bits)
   {
      if (bits == -1)
      {
         // For -1 this sets every bit except 0x200 and 0x200000, which are set only if stateMask
         // holds them. With stateMask 512, bit 0x200 is set too.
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
      switch (this.resources.currentNode())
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
      if ((this.resources.currentNode() == 41 || this.resources.currentNode() == 39) && this.raceType != 7)
      {
         this.setStateBits(1);
      }
      if (!this.shouldPause())
      {
         // The cycle timer repeats with a period of 4000 and never stays negative.
         this.cycleTimer -= elapsed;
         if (this.cycleTimer < 0)
         {
            this.cycleTimer += 4000;
         }
         if (this.badgeState != 0)
         {
            if (this.badgeState == 2)
            {
               int frame = this.badgeFrame;
               int lastFrame = this.input.getDuration(37, frame);
               int nextFrame;
               // The bonus animation advances by the elapsed time and is clamped at its last
               // frame. Reaching that frame ends the bonus.
               if (lastFrame <= frame + elapsed)
               {
                  nextFrame = lastFrame;
                  this.badgeState = 0;
               }
               else
               {
                  nextFrame = frame + elapsed;
               }
               this.badgeFrame = nextFrame;
            }
         }
      }
      switch (this.tutorialTimer)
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
            if (this.raceType == 7)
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

   private PackedString buildPlaceText()
   {
      WrappedText store = this.renderer;
      PackedString text = store.newBuilder();
      int place = this.playerCar.getPlace() + 1;
      int total = this.racerCount;
      // The place is clamped to the range 1 to racerCount, so an out-of-range getPlace never shows.
      int shown = Math.min(Math.max(place, 1), total);
      // The obtain and release calls are paired around the format call and must stay balanced.
      int[] args = IntArrayPool.getInstance().allocate(2);
      args[0] = shown;
      args[1] = total;
      store.format(text, store.getText(204), args);
      IntArrayPool.getInstance().release();
      return text;
   }

   private PackedString buildLapText()
   {
      WrappedText store = this.renderer;
      PackedString text = store.newBuilder();
      int lap = this.playerCar.getLap() + 1;
      byte laps = this.maxLaps;
      // The lap is clamped to the range 1 to maxLaps, so the text never shows a lap past the last.
      int shown = Math.min(Math.max(lap, 1), laps);
      int[] args = IntArrayPool.getInstance().allocate(2);
      args[0] = shown;
      args[1] = laps;
      store.format(text, store.getText(203), args);
      IntArrayPool.getInstance().release();
      return text;
   }

    private boolean shouldPause() {
        switch (resources.currentNode()) {
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 57:
                // The isMuted latch stops sounds only on the first call in these units. Later
                // calls still pause. Unit 48 pauses without touching sound.
                if (this.isMuted) {
                    return true;
                }
                super.game.stopSounds();
                this.isMuted = true;
                return true;
            case 48:
                return true;
            default:
                return false;
        }
    }

    private void showMessage(PackedString message) {
        // A queued message is dropped, not delayed, while an immediate effect still has time left.
        if (this.effectTime <= 0) {
            this.eventQueue.setLength(0);
            this.eventQueue.append(message);
            this.eventTime = 3000;
        }
    }

    public final void queueText(int id) {
        showText(id, false);
    }

    private void showText(int id, boolean immediate) {
        PackedString text = renderer.newBuilder();
        renderer.appendTextId(id);
        if (immediate) {
            // An immediate command replaces the effect text and zeroes eventTime, so it also
            // hides any queued message.
            this.effectQueue.setLength(0);
            this.effectQueue.append(text);
            this.effectTime = 3000;
            this.eventTime = 0;
        } else {
            showMessage(text);
        }
    }

    private final int getTotalPositive() {
        int total = 0;
        for (int i = 0; i < checkpointSpeeds.length; i++) {
            // Only positive entries count. An empty array sums to 0.
            total += checkpointSpeeds[i] > 0 ? checkpointSpeeds[i] : 0;
        }
        return total;
    }

    private final void startBonusBadge(int base) {
        this.badgePoints = base;
        this.boostMode = 4;
        this.badgeState = 2;
        this.badgeFrame = 0;
    }

    private void buildShapes() {
        int isPointToPoint = this.flagMask & 0x02;
        Track track = this.trackData;
        // One shape for the outline, one for the start line, and one more when flag 0x02 is set.
        // Race type 6 draws no start line, so it needs one slot fewer.
        int count = isPointToPoint != 0 ? 3 : 2;
        if (this.raceType == 6) {
            count--;
        }
        short[][] shapes = new short[count][];
        int[] colors = new int[count];
        int[] points = RaceScene.scratchPoint;
        int[] rotated = RaceScene.scratchDirection;
        int shapeIndex = 0;
        int pointCount = track.getSegmentCount();
        // Shift binds looser than +, so this is (pointCount + extra) * 2 shorts, one x/z pair per
        // point. With 10 points on a closed track that is 22 shorts. The extra pair repeats the
        // first point so the outline closes.
        shapes[0] = new short[pointCount + (isPointToPoint != 0 ? 0 : 1) << 1];
        colors[0] = 13421772;
        int index = 0;
        for (int p = 0; p < pointCount; p++) {
            track.evaluate(track.getSegmentStart(p), points, null);
            shapes[0][index] = (short) (points[0] >> 16);
            shapes[0][index + 1] = (short) (points[2] >> 16);
            index += 2;
        }
        if (isPointToPoint == 0) {
            shapes[0][index] = shapes[0][0];
            shapes[0][index + 1] = shapes[0][1];
        }
        shapeIndex++;
        if (this.raceType != 6) {
            shapes[shapeIndex] = new short[4];
            colors[shapeIndex] = 16777215;
            track.evaluate(this.startDistance, points, rotated);
            FixedMath.normalize3(rotated);
            // The line is centred on the projected point and drawn perpendicular to the rotated
            // direction: (x + dz*k, z - dx*k) with k = ±229376 (±3.5 in 16.16). That gives a
            // 7-unit bar. The shift keeps only the integer part.
            shapes[shapeIndex][0] = (short) (points[0] + FixedMath.mul16(rotated[2], -229376) >> 16);
            shapes[shapeIndex][1] = (short) (points[2] - FixedMath.mul16(rotated[0], -229376) >> 16);
            shapes[shapeIndex][2] = (short) (points[0] + FixedMath.mul16(rotated[2], 229376) >> 16);
            shapes[shapeIndex][3] = (short) (points[2] - FixedMath.mul16(rotated[0], 229376) >> 16);
            shapeIndex++;
        }
        if (isPointToPoint != 0) {
            shapes[shapeIndex] = new short[4];
            colors[shapeIndex] = 16777215;
            track.evaluate(this.finishDistance, points, rotated);
            FixedMath.normalize3(rotated);
            shapes[shapeIndex][0] = (short) (points[0] + FixedMath.mul16(rotated[2], -229376) >> 16);
            shapes[shapeIndex][1] = (short) (points[2] - FixedMath.mul16(rotated[0], -229376) >> 16);
            shapes[shapeIndex][2] = (short) (points[0] + FixedMath.mul16(rotated[2], 229376) >> 16);
            shapes[shapeIndex][3] = (short) (points[2] - FixedMath.mul16(rotated[0], 229376) >> 16);
        }
        this.minimapLayer = new SceneNode();
        this.minimapLayer.setPolylines(shapes, colors);
        this.mapTransform = new Transform2D();
        Car[] carList = this.cars;
        // Car sprites join the same layer but start hidden. They must be refreshed before being
        // hidden.
        for (int i = 0; i < carList.length; i++) {
            SceneNode sprite = carList[i].getSprite();
            this.minimapLayer.addChild(sprite);
            sprite.setPointMarker();
            sprite.setVisible(false);
        }
    }

    private void setClosing(boolean focused) {
        if (this.isFocused != focused) {
            this.isFocused = focused;
        }
    }

    private final void computePosition(int[] r, Car car) {
        r[0] = car.getX();
        int lane = car.getLane();
        // The tag sits 3 pixels above the sprite's scaled extent.
        int extent = FrameRenderer.getExtent(super.game.getCarPartId(lane), distanceBand(car.getSpeed())) + 3;
        r[1] = car.getY() - extent;
    }

    private final void drawNameTag(Graphics graphics, Car car) {
        int[] pos = RaceScene.scratchPoint;
        if (car == this.behindCar) {
            computePinnedPos(pos, car);
        } else {
            computePosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        FrameRenderer.drawPart(graphics, 227, 0, x, y);
        if (this.raceType != 7) {
            // Position is 0-based, so 1 is added for display. Race type 7 shows no number.
            int num = car.getPlace() + 1;
            PackedString text = renderer.newBuilder();
            super.game.appendNumber(num, false, text);
            renderer.drawText(text, 2, x, y - 2, 0x21);
        }
    }

    private void computePinnedPos(int[] r, Car car) {
        int pinnedY = this.displayHeight - FrameRenderer.getExtent(227, 0);
        int dy = car.getDepth() - this.playerCar.getDepth();
        // Adding 0x8000 before the 16-bit shift rounds to nearest instead of truncating.
        int offset = FixedMath.mul16(RaceScene.scaleTable[63] << 0xf, dy) + 0x8000 >> 0x10;
        int x = (screenWidth >> 1) + offset;
        // The marker x is centred at screenWidth / 2 and clamped to [0, screenWidth - 1]. If
        // screenWidth is 0, x ends at -1.
        if (x < 0) {
            x = 0;
        } else if (x >= 0 + screenWidth) {
            x = 0 + screenWidth - 1;
        }
        // A car less than 0xcccc (0.8 in 16.16) behind the player is drawn at its own on-screen
        // position. Only cars further back are pinned to the screen edge.
        if (this.playerCar.getDistance() - car.getDistance() < 0xcccc) {
            computePosition(r, car);
            return;
        }
        r[0] = x;
        r[1] = pinnedY;
    }

    private void drawLabel(Graphics graphics, Car car) {
        int[] pos = RaceScene.scratchPoint;
        if (car == this.behindCar) {
            computePinnedPos(pos, car);
        } else {
            computePosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        FrameRenderer.drawPart(graphics, 227, 0, x, y);
        // The angle is shown with its low 12 bits dropped.
        int value = car.getAngle() >> 12;
        PackedString text = renderer.newBuilder();
        super.game.appendNumber(value, false, text);
        text.append(" ");
        text.append(getLabelText(132));
        renderer.drawText(text, 2, x, y - 2, 0x21);
    }

    private void drawFreerideLabel(Graphics graphics, Car car) {
        // computePosition and computePinnedPos write only r[0] and r[1], so the 2-slot scratch is
        // enough.
        int[] pos = RaceScene.scratchScreenPos;
        if (car != this.behindCar && car != this.rearRival) {
            computePosition(pos, car);
        } else {
            computePinnedPos(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        // An arrow that is not ready starts its animation and is not drawn this frame.
        if (this.freerideArrow.isActive()) {
            this.freerideArrow.draw(graphics, x, y);
            return;
        }
        this.freerideArrow.setSequence(247, 4);
    }

    private byte findZoneIndex(int x, int y) {
        // Bounds are inclusive and the first matching zone wins. -1 means the point lies in no
        // zone. segmentCount must not exceed zoneBounds.length.
        for (byte zone = 0; zone < this.segmentCount; zone++) {
            VehicleModel candidate = this.zoneBounds[zone];
            if (x >= candidate.minX && x <= candidate.maxX && y >= candidate.minZ && y <= candidate.maxZ) {
                return zone;
            }
        }
        return -1;
    }

    public final Car getPlayer() {
        return this.playerCar;
    }

    public final Track getTrack() {
        return this.trackData;
    }

    public final void onPlayerHit() {
        this.playerHitCount++;
        applyEvent(5, 0);
    }

    public final void onStageEnd() {
        applyEvent(7, 0);
        // Race type 6 does not end here. It sets lastSpawnIndex to 1500, waits 1000 to 5000 ms
        // before the next random car and counts the stage for ranking.
        if (this.raceType == 6) {
            this.lastSpawnIndex = 1500;
            this.randomSpawnDelay = super.game.randomRange(1000, 5000);
            this.stageCount++;
            return;
        }
        if (this.raceType != 7) {
            resources.requestReplace(42);
            return;
        }
        finishStage();
    }

    private void returnToMenu() {
        // The delayed start happens only when resources are idle, so repeated calls while busy do
        // nothing.
        if (resources.isIdle()) {
            super.game.stopSounds();
            resources.setModeWait(0, 6);
        }
    }

    private void finishRace() {
        if (isRaceWon()) {
            resources.requestReplace(42);
        } else {
            resources.requestReplace(43);
        }
        if (this.raceType != 7) {
            if (this.isRaining) {
                super.game.clearBits(0x4000);
            }
            // Bit 0x40 is applied only at rank 3, only when it is not already set, and only when
            // the steer/grip ratio shifted by 6 is positive.
            if (this.behindCar != null && !super.game.hasBits(0x40) && getRank() == 3) {
                int value = FixedMath.div16(Math.abs(this.behindCar.getSteer()), this.behindCar.getGrip()) >> 6;
                if (value > 0) {
                    super.game.applyBits(0x40, value);
                }
            }
            // Every rank posts exactly one immediate command. A rank of -1 takes the default.
            switch (getRank()) {
                case 1:
                    showText(249, true);
                    return;
                case 2:
                    showText(248, true);
                    return;
                case 3:
                    showText(247, true);
                    return;
                default:
                    showText(239, true);
                    return;
            }
        }
    }

    private final void advanceNode() {
        switch (resources.currentNode()) {
            case 36:
                resources.enterNode(40);
                this.modeEventSent = false;
                break;
            case 38:
                if (this.raceType == 7 || this.raceType == 5 || this.raceType == 4 || this.raceType == 6) {
                    if (this.raceType == 6) {
                        // The time limit is multiplied by 1000. A limit of 0 falls back to 240000.
                        this.timeLeft = super.game.getTimeLimit(super.game.getLevelIndex()) * 1000;
                        if (this.timeLeft == 0) {
                            this.timeLeft = 1000 * 240;
                        }
                    }
                    resources.requestReplace(41);
                    break;
                }
                resources.requestReplace(39);
                break;
            case 39:
                resources.requestReplace(41);
                break;
            case 42:
            case 43:
            case 44:
                // Only race type 7 can end at menu or freeze; other types always go on to skill 46
                // or 47.
                if (this.raceType != 7) {
                    if (super.game.isLastStage()) {
                        resources.requestReplace(47);
                    } else {
                        resources.requestReplace(46);
                    }
                } else if (super.game.isReversed()) {
                    returnToMenu();
                } else {
                    super.game.stopSounds();
                    super.game.setFrozen(true);
                    super.game.returnToFrontEnd(24);
                }
                break;
            default:
                break;
        }
    }

    public final void checkLapEnd() {
        // Ends the stage only in race type 7, phase 11, once tutorialBoostUsed has been set; setPhase(11)
        // clears it.
        if (raceType == 7 && this.phase == 11 && this.tutorialBoostUsed) {
            finishStage();
        }
    }

    public final boolean isIntroPhase() {
        // Phases 31 to 34 inclusive count as the intro.
        if (this.raceType == 7 && this.phase >= 31 && this.phase < 35) {
            return true;
        }
        return false;
    }

    public final boolean isReadyPhase() {
        if (this.raceType == 7 && this.phase == 32) {
            return true;
        }
        return false;
    }

    public final boolean isFinishPhase() {
        if (this.raceType == 7 && this.phase == 34) {
            return true;
        }
        return false;
    }

    public final void finishStage() {
        // Runs once until setPhase clears phaseDone again. Only phases 5 and 11 start a 2000
        // countdown here.
        if (this.phaseDone) {
            return;
        }
        switch (phase) {
            case 5:
            case 11:
                phaseTimer = 2000;
                break;
        }
        this.phaseDone = true;
    }

    private final void setPhase(int newPhase) {
        // Odd stages generally start attack 48 and count one more step in tutorialStep. Even stages
        // only load phaseTimer. Stages 1 and 24 reset tutorialStep to 1. Stages with no case, such
        // as 21 and 22, still become the phase.
        switch (newPhase) {
            case 1:
                this.tutorialStep = 1;
                resources.requestPush(48);
                this.nitroMeter = 0x640000;
                break;
            case 2:
                this.phaseTimer = 2000;
                break;
            case 3:
                resources.requestPush(48);
                this.tutorialStep++;
                break;
            case 4:
                this.phaseTimer = 2000;
                break;
            case 5:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                break;
            case 6:
                this.phaseTimer = 2000;
                break;
            case 7: {
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                Car player = this.playerCar;
                int baseDistance = player.getDistance();
                // Three rivals are spawned starting 10.0 (0xa0000) ahead of the player, each 2.0
                // back from the previous one. They are re-sorted so ranking includes them.
                int edge = player.getRoad().edgeAt(baseDistance + 0xa0000);
                int count = 3;
                while (--count >= 0) {
                    spawnCar(7, -1, edge, -0xcccc);
                    edge -= 0x20000;
                }
                sortByPosition();
                break;
            }
            case 8:
                this.phaseTimer = 2000;
                break;
            case 9:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                break;
            case 10:
                this.phaseTimer = 2000;
                break;
            case 11:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                this.tutorialBoostUsed = false;
                this.nitroMeter = 0x640000;
                this.cooldown = 1000;
                break;
            case 12:
                this.phaseTimer = 2000;
                break;
            case 13:
                resources.requestPush(48);
                this.tutorialStep++;
                this.tutorialTimer = 0xc0000;
                break;
            case 14: {
                this.phaseTimer = 2000;
                Car player = this.playerCar;
                int baseDistance = player.getDistance();
                this.leadCar = spawnLeadCar(player.getRoad().edgeAt(baseDistance + 0xa0000));
                break;
            }
            case 15:
                resources.requestPush(48);
                this.tutorialStep++;
                break;
            case 16:
                this.phaseTimer = 4000;
                break;
            case 17:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseTimer = 5000;
                break;
            case 18:
                this.phaseTimer = 2000;
                break;
            case 19:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseTimer = 5000;
                break;
            case 20:
                this.phaseTimer = 2000;
                break;
            case 23:
                resources.requestPush(48);
                break;
            case 24: {
                resources.requestPush(48);
                this.tutorialStep = 1;
                this.phaseTimer = 5000;
                this.nitroMeter = 0;
                Car player = this.playerCar;
                int baseDistance = player.getDistance();
                // This spawn is 40.0 (0x280000) ahead of the player.
                this.currentItem = spawnRandomCar(player.getRoad().edgeAt(baseDistance + 0x280000));
                break;
            }
            case 25:
                this.phaseTimer = 2000;
                break;
            case 26:
                resources.requestPush(48);
                this.tutorialStep++;
                break;
            case 27:
                this.phaseTimer = 2000;
                break;
            case 28:
                resources.requestPush(48);
                this.tutorialStep++;
                break;
            case 29:
                this.phaseTimer = 2000;
                break;
            case 30:
                resources.requestPush(48);
                this.tutorialStep++;
                break;
            case 31:
                this.phaseTimer = 2000;
                break;
            case 32:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                break;
            case 33:
                this.phaseTimer = 2000;
                break;
            case 34:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                break;
            case 35:
                this.phaseTimer = 2000;
                break;
            case 36:
                resources.requestPush(48);
                this.tutorialStep++;
                this.phaseDone = false;
                break;
            case 37:
                this.phaseTimer = 2000;
                break;
            case 38:
                resources.requestPush(48);
                this.phaseTimer = 5000;
                break;
        }
        this.phase = newPhase;
    }

    private final int getHintTextId() {
        if (this.raceType != 7) {
            switch (this.raceType) {
                case 0:
                    return 103;
                case 1:
                    return 104;
                case 2:
                    return 325;
                case 3:
                    return 326;
                case 4:
                    return 106;
                case 5:
                    return 105;
                case 6:
                    return 107;
            }
        } else {
            // Each pair of phases shares one text. Phases with no case, including 0, return -1.
            switch (this.phase) {
                case 1:
                case 2:
                    return 81;
                case 3:
                case 4:
                    return 82;
                case 5:
                case 6:
                    return 83;
                case 7:
                case 8:
                    return 84;
                case 9:
                case 10:
                    return 85;
                case 11:
                case 12:
                    return 86;
                case 13:
                case 14:
                    return 87;
                case 15:
                case 16:
                    return 88;
                case 17:
                case 18:
                    return 89;
                case 19:
                case 20:
                    return 90;
                case 21:
                case 22:
                    return 91;
                case 23:
                    return 92;
                case 24:
                case 25:
                    return 93;
                case 26:
                case 27:
                    return 94;
                case 28:
                case 29:
                    return 95;
                case 30:
                case 31:
                    return 96;
                case 32:
                case 33:
                    return 97;
                case 34:
                case 35:
                    return 98;
                case 36:
                case 37:
                    return 99;
                case 38:
                    return 100;
            }
        }
        return -1;
    }

    private byte getStarBits() {
        // Ranks 1, 2 and 3 map to 1, 3 and 7, so each rank sets one more low bit. Rank -1 gives 0.
        byte stars = 0;
        switch (getRank()) {
            case 1:
                stars = 1;
                break;
            case 2:
                stars = 3;
                break;
            case 3:
                stars = 7;
                break;
        }
        return stars;
    }

    private boolean isRaceWon() {
        // Button 5 overrides button 4. With neither held, any valid rank counts as won.
        if (super.game.isButtonHeld(5)) {
            return false;
        }
        if (super.game.isButtonHeld(4)) {
            return true;
        }
        if (getRank() != -1) {
            return true;
        }
        return false;
    }

    private byte getRank() {
        int type = this.raceType;
        int place = this.playerCar.getPlace();
        byte levelIndex = super.game.getLevelIndex();
        boolean newRecord = super.game.isNewRecord(levelIndex);
        byte rank = -1;
        // Ranking needs gaugeLevel within ±6553600 (±100.0 in 16.16). With a new record, only the
        // lower bound applies, and race type 6 ignores even that. Without one, only the upper
        // bound applies. Outside the range the rank is -1.
        if ((newRecord && (this.gaugeLevel > -6553600 || type == 6)) || (!newRecord && this.gaugeLevel < 6553600)) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                    // Position is 0-based, so first place gives rank 3. Fourth place and below
                    // give -1.
                    rank = place == 0 ? 3 : place == 1 ? 2 : place == 2 ? 1 : (byte) -1;
                    break;
                case 3: {
                    int totalPositive = getTotalPositive();
                    int[] thresholds = super.game.getCurrentMedalTargets(super.game.getLevelIndex());
                    // Thresholds are 16.16 fixed point and are compared by their integer part.
                    // Index 2 is the strictest.
                    rank = totalPositive >= thresholds[2] >> 0x10 ? 3 : totalPositive >= thresholds[1] >> 0x10 ? 2 : totalPositive >= thresholds[0] >> 0x10 ? 1 : (byte) -1;
                    break;
                }
                case 4:
                case 5: {
                    // The score is truncated to whole thousands and lower is better. For example,
                    // 45999 counts as 45000 and meets a threshold of 45.
                    int score = getRaceTime() / 1000 * 1000;
                    int[] thresholds = super.game.getCurrentMedalTargets(super.game.getLevelIndex());
                    rank = score <= (thresholds[2] >> 0x10) * 1000 ? 3 : score <= (thresholds[1] >> 0x10) * 1000 ? 2 : score <= (thresholds[0] >> 0x10) * 1000 ? 1 : (byte) -1;
                    break;
                }
                case 6: {
                    int[] thresholds = super.game.getCurrentMedalTargets(super.game.getLevelIndex());
                    // In race type 6 the rank counts stage ends; onStageEnd increments stageCount. Any
                    // other race type, including 7, gets -1.
                    rank = this.stageCount >= thresholds[2] >> 0x10 ? 3 : this.stageCount >= thresholds[1] >> 0x10 ? 2 : this.stageCount >= thresholds[0] >> 0x10 ? 1 : (byte) -1;
                    break;
                }
            }
        }
        return rank;
    }

    public final void addPenalty() {
        applyEvent(3, 0);
    }

    public final void applyEvent(int kind, int arg) {
        int distanceDelta = 0;
        int timeDelta = 0;
        int messageId = 0;
        int showMessage = 0;
        // Each case either leaves with "break events", which skips the scoring below, or with a
        // plain break, which falls into it. Case 4 takes the plain break only when the player is
        // not spinning. A spinning player gets nothing from kind 4.
        events: {
            switch (kind) {
                case 1:
                    if (super.game.isReversed()) {
                        timeDelta = 0;
                        distanceDelta -= 10;
                        messageId = 234;
                        break events;
                    }
                    // Time deltas are 16.16 fixed point: 655360 = 10.0, 327680 = 5.0, 0x140000 =
                    // 20.0, 0x320000 = 50.0, 0x640000 = 100.0. In reversed mode every time gain is
                    // 0 except kind 7, which adds 100.0.
                    timeDelta = 655360;
                    distanceDelta += 10;
                    messageId = 234;
                    break events;
                case 2: {
                    int gain = super.game.getStepValue(arg);
                    if (super.game.isReversed()) {
                        timeDelta = 0;
                        distanceDelta = 0 - gain;
                        messageId = 253;
                    } else {
                        timeDelta = 327680;
                        distanceDelta = gain;
                        messageId = 254;
                    }
                    this.countdown++;
                    super.game.applyBits(0x800000, 1);
                    break events;
                }
                case 3:
                    if (!super.game.isReversed()) {
                        timeDelta = 0x140000;
                        distanceDelta += 50;
                        messageId = 238;
                        break events;
                    }
                    timeDelta = 0;
                    distanceDelta -= 50;
                    messageId = 256;
                    break events;
                case 4:
                    if (!this.playerCar.isSpinning()) {
                        if (super.game.isReversed()) {
                            distanceDelta -= 20;
                            timeDelta = 0;
                            messageId = 256;
                        }
                        super.game.applyBits(4, 1);
                        break;
                    }
                    break events;
                case 5:
                    if (!super.game.isReversed()) {
                        timeDelta = 0x320000;
                        distanceDelta += 500;
                        messageId = 240;
                        break events;
                    }
                    timeDelta = 0;
                    distanceDelta -= 500;
                    messageId = 256;
                    break events;
                case 6:
                    break;
                // Outside reversed mode kind 7 leaves both deltas at 0, so it only sets bit 0x400.
                case 7:
                    if (super.game.isReversed()) {
                        distanceDelta = 0;
                        timeDelta = 0x640000;
                        messageId = 231;
                    }
                    super.game.applyBits(0x400, 1);
                    break events;
                default:
                    break events;
            }
            // only kinds 4 and 6 continue here
            if (!super.game.isReversed()) {
                switch (arg) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        distanceDelta += 20;
                        break;
                    case 7:
                        distanceDelta = 0;
                        break;
                    default:
                        break;
                }
                messageId = 252;
                showMessage = 1;
            }
        }
        if (timeDelta != 0) {
            if (!isRaceActive()) {
                // The clamp to 0x640000 (100.0 in 16.16) comes after tutorialTimer has already taken
                // the full delta, so tutorialTimer can keep dropping while nitroMeter sits at its cap.
                // When the race is not active the delta is zeroed first, so both stay unchanged.
                timeDelta = 0;
            }
            int newAirTime = this.nitroMeter + timeDelta;
            this.tutorialTimer -= timeDelta;
            if (newAirTime > 0x640000) {
                newAirTime = 0x640000;
            }
            // The cooldown restarts only when nitroMeter actually moves. A bonus that arrives at the
            // cap of 100.0 leaves the cooldown running down.
            if (newAirTime != this.nitroMeter) {
                this.cooldown = 1000;
                this.nitroMeter = newAirTime;
            }
            // An event that changes only time posts its sound as an immediate command. One that
            // also changes distance reports through hudText below instead, so it never posts here.
            if (distanceDelta == 0) {
                showText(messageId, true);
            }
        }
        if (distanceDelta != 0) {
            // While badgeState is 2, which startBonusBadge() sets, events that reach the post-switch scoring
            // still add distance but skip the hudText update.
            if (this.badgeState == 2 && showMessage != 0) {
                advanceDistance(distanceDelta);
                return;
            }
            advanceDistance(distanceDelta);
            if (messageId != 0) {
                this.hudText = new PackedString("\\0");
                this.hudText = this.hudText.substitutePacked(renderer.getText(messageId));
            }
        }
    }

    private final int getRaceTime() {
        // Mode 2 falls through the empty case into the code below; every other mode returns time
        // plus extra time.
        switch (raceType) {
            default: {
                return playerCar.getTime() + playerCar.getExtraTime();
            }
            case 2: 
        }
        Car car = playerCar;
        // In mode 2 a car with no checks counts its extra time only, and a finished car counts its
        // time only.
        if (car.getCheckCount() == 0) {
            return car.getExtraTime();
        }
        return car.isFinished() ? car.getTime() : car.getTime() + car.getExtraTime();
    }

    private void drawSegment(Graphics g, Image img, int segment, int scanline, int lineDist, int xOffset, int lapLength, int stripeOffset, int[] offsets) {
        int stripe = stripeOffset + lineDist;
        // Wraps by one lapLength only, so stripeOffset + lineDist must stay below twice lapLength.
        if (stripe > lapLength) {
            stripe -= lapLength;
        }
        int baseX = xOffset + offsets[segment];
        short srcX = 0;
        // Counts the screen lines drawn since the last colour change; each call draws two.
        bandLineCount += 2;
        int prevColor = this.lastBandColor;
        int color;
        int drawX;
        short width;
        // Alternate stripes take their row from the mirrored half of the strip image
        if ((stripe >> 16 & 1) == 0) {
            color = this.evenStripeColor;
            drawX = baseX - stripeLeftOffsets[segment];
            width = scaleTable[segment];
        } else {
            // Segments run from 0 to 63, so the mirror of segment 10 is 53.
            int mirrored = 63 - segment;
            color = oddStripeColor;
            drawX = baseX - altStripeLeftOffsets[segment];
            srcX = scaleTable[mirrored];
            width = altStripeWidths[segment];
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
        int[] bands = this.bandInfo;
        // bandInfo holds three ints per band: colour, first scanline and line count. A -1 in slot
        // 1 means no band has started yet, so the first call only records its scanline.
        if (bands[1] == -1) {
            bands[1] = scanline;
        } else if (color != prevColor) {
            // On a colour change the finished band gets the previous colour and the lines counted
            // so far. The next band's start scanline is written one entry ahead.
            int base = bandCount * 3;
            bands[base] = prevColor;
            bands[base + 2] = bandLineCount;
            bands[base + 1 + 3] = scanline;
            bandLineCount = 0;
            bandCount++;
        }
        // Keeps this call's colour so the next call can detect a change.
        this.lastBandColor = color;
    }

    private void layoutSlots(int segment, int scanline, int centerX, int minDist, int maxDist, int clipRows, int viewPos, int[] offsets) {
        int startSlot = carCursor;
        // carCursor keeps the slot where the last call stopped, so successive scanlines resume the
        // walk instead of restarting it.
        int slot = startSlot;
        Car[] sorted = this.sortedCars;
        int laneScale = scaleTable[segment] << 15;
        int segmentOffset = offsets[segment];
        int distance;
        // Walk backwards through the sorted cars, placing those within the visible range
        if ((distance = wrapDistance(viewPos, sorted[startSlot].getTrackPos())) < rowDepths[0]) {
            // Stops at the first car outside (minDist, maxDist]; cars past it are left for later
            // calls.
            for (; distance > minDist && distance <= maxDist; distance = wrapDistance(viewPos, sorted[slot].getTrackPos())) {
                Car car = sorted[slot];
                if (car.isActive()) {
                    // laneScale is the segment width shifted left 15, which is half of it in
                    // 16.16. An offset of 0.4 (26214) on width 64 gives 0.4 × 32 × 0.8, about 10
                    // pixels from centre.
                    car.setScreenX(centerX + (FixedMath.mul16(FixedMath.mul16(car.getLaneOffset(), laneScale), 52428) >> 16) + segmentOffset);
                    car.setScreenY(scanline);
                    car.setDepth(distance);
                    car.setClipBottom(clipRows);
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
        carCursor = slot;
    }

    /**
     * Nine buckets symmetric about zero, with 4 as the centre band [-bucketBound1, bucketBound1]. A
     * value exactly on a bound falls into the inner bucket on either side. With bounds 100, 300,
     * 700 and 1100, -500 gives 2 and 700 gives 6. The bounds must ascend.
     */
    private int bucketOf(int value) {
        if (value < -bucketBound4) {
            return 0;
        } else if (value < -bucketBound3) {
            return 1;
        } else if (value < -bucketBound2) {
            return 2;
        } else if (value < -bucketBound1) {
            return 3;
        } else if (value <= bucketBound1) {
            return 4;
        } else if (value <= bucketBound2) {
            return 5;
        } else if (value <= bucketBound3) {
            return 6;
        } else {
            return value <= bucketBound4 ? 7 : 8;
        }
    }

    /**
     * Larger values give lower bands, from 0 to 7. Each test is strict, so a value equal to a
     * threshold drops to the next band; 61800 or less gives 7.
     */
    private static int distanceBand(int viewDist) {
        if (viewDist > 394723) {
            return 0;
        } else if (viewDist > 274006) {
            return 1;
        } else if (viewDist > 202309) {
            return 2;
        } else if (viewDist > 153288) {
            return 3;
        } else if (viewDist > 116523) {
            return 4;
        } else if (viewDist > 86966) {
            return 5;
        } else {
            return viewDist > 61800 ? 6 : 7;
        }
    }

    private int computeTrackHeight() {
        Track track = trackData;
        Car car = playerCar;
        int pos = car.getTrackPos();
        int segment = track.findSegment(pos);
        int[] segHeights = pointHeights;
        int next = segment + 1;
        int remaining;
        int segHeight;
        int nextSegHeight;
        int result;
        // Distance left to the next segment start; the last segment measures to the track length.
        if (next == track.getSegmentCount()) {
            remaining = track.getLength() - pos;
        } else {
            remaining = track.getSegmentStart(next) - pos;
        }

        // Farther than 5.0 (327680) from the segment end, the segment's own height is used; inside
        // that, it blends linearly into the next. With 1.0 left the weight is 4.0/5.0, giving
        // segHeight + 0.8 × (next − segHeight). At 0 it equals the next height, so there is no jump.
        if (remaining > 327680) {
            result = segHeights[segment];
        } else {
            // The last segment blends into segment 0, matching the lap wrap.
            if (segment == track.getSegmentCount() - 1) {
                nextSegHeight = segHeights[0];
            } else {
                nextSegHeight = segHeights[next];
            }

            segHeight = segHeights[segment];
            remaining = 327680 - remaining;
            result = segHeight + FixedMath.mul16(nextSegHeight - segHeight, FixedMath.div16(remaining, 327680));
        }

        return result;
    }

    /**
     * Forward distance from a to b around the loop. It adds the length once, so both inputs must
     * already lie in [0, length); equal inputs give 0.
     */
    private int wrapDistance(int a, int b) {
        int distance = b - a;
        if (distance < 0) {
            distance += trackData.getLength();
        }

        return distance;
    }

    private void showFirstRaceHint() {
        // modeEventSent latches the trigger, so repeated calls send event 48 once. Mode 7, and any mode
        // whose flag is set, never sends it.
        if (raceType != 7 && !super.game.isModeFlagSet(raceType) && !modeEventSent) {
            modeEventSent = true;
            resources.requestPush(48);
            super.game.setModeFlag(raceType);
        }

    }

    public final void onNodeEnter(int unitId) {
        RaceCanvas canvas = super.game;
        renderer.clear();
        switch (unitId) {
            // Tears the race down: drops the road row and band arrays and effects, unloads, then leaves.
            case 36:
                loadStep = -1;
                state = 0;
                loadIndex = 0;
                loadDelay = 0;
                rowCurveOffsets = null;
                roadBandLengths = null;
                roadBandHeights = null;
                roadBandTops = null;
                roadBandLines = null;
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
                if (pausePending && state == 100) {
                    pausePending = false;
                    interruptPaused = true;
                    resources.requestPush(52);
                    return;
                }
                break;
            case 39:
                int carIndex = cars.length - 1;

                while(carIndex >= 0) {
                    cars[carIndex].setHighlighted(false);
                    --carIndex;
                }

                startLightsPhase = 0;
                startLightsTime = 0;
                startLights.setSequence(226, 16);
                showFirstRaceHint();
                return;
            case 40: {
                resources.requestPush(37);
                resetTimers();
                setCountdown(0);
                gaugeBlinkTimer = 0;
                gaugeShowTime = 0;
                lastSpawnIndex = -1;
                randomSpawnDelay = 0;
                stageCount = 0;
                leadCarCount = 0;
                sideCarCount = 0;
                hornCooldown = 0;
                rewardBonus = 0;
                canvas = super.game;
                boostCharge = canvas.getRemainingUses();
                Car[] allCars = cars;
                // Assumes cars holds at least 30 entries.
                for (int i = 0; i < 30; i++) {
                    if (allCars[i].isActive()) {
                        allCars[i].resetState();
                    }
                }
                int raceMode = raceType;
                trafficDensity = canvas.getTrafficDensity();
                startLine = trafficOffBits = canvas.getStartValue();
                int[] opponents = canvas.getOpponents();
                int opponentCount = opponents.length;
                int start = startDistance;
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
                        int step = FixedMath.div16(canvas.getGridEnd() - pos, opponentCount - 1 << 16);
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
                        Car opponent = spawnCar(1, ids[index], gridPos[gridSlot], gridX[gridSlot]);
                        if (opponent != null) {
                            // The grid slot only places the car; its track position is then
                            // replaced by the spread value.
                            opponent.setTrackPos(startPositions[index]);
                            // and its lap as for a car spawned there: at or past the start, lap 0 is done
                            if (startPositions[index] >= start) {
                                opponent.startLap();
                            }
                            if (raceType == 5) {
                                opponent.setSpeedLimit(409600);
                                opponent.setTargetSpeed(409600);
                            }
                        }
                        if ((flagMask & 2) != 0 && opponent != null) {
                            opponent.markSpecial();
                        }
                        index++;
                        gridSlot++;
                    }
                    if (aiCars == null) {
                        aiCars = new Car[opponentCount + 1];
                    }
                    // the cars of the HUD's place (buildPlaceText's "Pos x/y")
                    racerCount = aiCars.length;
                }
                if (raceMode == 4) {
                    // Mode 4 adds one more car 2.0 behind the player.
                    Car extra = spawnCar(4, -1, playerPos - 131072, 52428);
                    sideCarCount++;
                    extra.setKind((short) 3);
                    extra.setSpeedLimit(655360);
                    extra.setTargetSpeed(655360);
                }
                Track track = trackData;
                markerSegment = track.getTag(track.findSegment(startDistance));
                finishSegment = track.getTag(track.findSegment(finishDistance));
                // With traffic, trafficGapScale is the reciprocal of trafficDensity; with none, the start and
                // finish lines fall back to 3.
                if (trafficDensity > 0) {
                    trafficGapScale = FixedMath.div16(65536, trafficDensity);
                    leftSpawnTimer = randomDelay();
                    leftSpawnDistance = randomGap();
                    rightSpawnTimer = randomDelay();
                    rightSpawnDistance = randomGap();
                } else {
                    trafficOffBits = 3;
                    startLine = 3;
                }
                int span = finishDistance - startDistance;
                int total = canvas.getPrimaryCount() + canvas.getSecondaryCount();
                if (total > 0) {
                    int spacing = span / (total + 2);
                    // spacing is the span split into total + 2 parts, and jitter is a quarter of
                    // it. A span of 1000 with three items gives spacing 200 and a range of 150 to
                    // 250.
                    int jitter = spacing >> 2;
                    spawnGapMin = spacing - jitter;
                    fadeLevel = spacing + jitter;
                    roadDistance = randomInRange(spawnGapMin, fadeLevel);
                    if (total > 0) {
                        // Share of secondary items in 16.16: 1 of 4 gives 16384.
                        leadCarShare = (canvas.getSecondaryCount() << 16) / total;
                    } else {
                        leadCarShare = 0;
                    }
                }
                int[][] queue = drawQueue;
                // The queue is allocated once and reused; -1 in columns 0 and 9 marks an entry
                // empty.
                if (queue == null) {
                    queue = new int[100][10];
                    drawQueue = queue;
                }
                for (int i = 0; i < 100; i++) {
                    queue[i][0] = -1;
                    queue[i][9] = -1;
                }
                queuedPropCount = 0;
                resetObjects();
                elapsed = 0;
                phase = 0;
                if (checkpointSpeeds != null) {
                    RaceCanvas.clearInts(checkpointSpeeds);
                    RaceCanvas.clearInts(passSpeeds);
                }
                passedCheckpoints = 0;
                startLightsPhase = -1;
                nitroMeter = 6553600;
                nitroBurning = false;
                cooldown = 0;
                isRaining = true;
                highSpeed = false;
                sideRunTime = 0;
                penaltyLevel = 1;
                RaceCanvas.clearFlags(objSpawned);
                steerPower = 0;
                headingOffset = 0;
                lapTime = 0;
                cameraAngle = 0;
                lateralG = 0;
                countdown = 0;
                super.game.attachEffects(0, effects);
                collisionSpark.setPlaying(false);
                sparkLatch.setSequence(sparkFrames[4], 20);
                nitroSprite.setPlaying(false);
                skidSprite.setPlaying(false);
                offRoadSprite.setPlaying(false);
                boostIcon.setPlaying(false);
                if (raceType == 7 && phase == 9) {
                    skipIntro();
                }
                canvas = super.game;
                Car player = playerCar;
                counterSteer = canvas.getThrottleLimit();
                // Reciprocal of the throttle limit, so the limit must not be zero.
                brake = FixedMath.div16(65536, counterSteer);
                brakePower = canvas.getBrakePower();
                mass = canvas.getMass();
                turnRate = canvas.getEngineForce();
                // Scales brake power by 45875/65536, about 0.7.
                brakePower = FixedMath.mul16(brakePower, 45875);
                // With t = mass/32 the bounds are t, 3t, 7t and 11t, so mass 3200 gives 100, 300,
                // 700 and 1100.
                int threshold = mass >> 5;
                bucketBound1 = threshold;
                bucketBound2 = bucketBound1 + (threshold << 1);
                bucketBound3 = bucketBound2 + (threshold << 2);
                bucketBound4 = bucketBound3 + (threshold << 2);
                int[] gearLimits = new int[canvas.getGearCount()];
                // The first two entries are zero and the rest are shifted by two, so gearLimits[2]
                // holds getGearLimit(0). The gear count must be at least 2.
                gearLimits[0] = 0;
                gearLimits[1] = 0;
                for (int i = 2; i < gearLimits.length; i++) {
                    gearLimits[i] = player.getGearLimit(i - 2);
                }
                shiftedGearLimits = gearLimits;
                int[] gearRatios = new int[canvas.getGearCount()];
                for (int i = 0; i < gearRatios.length; i++) {
                    gearRatios[i] = FixedMath.div16(65536, player.getGearLimit(i) - shiftedGearLimits[i]);
                }
                updateCamera(0);
                int aiIndex = 0;
                // sortedCars takes cars in reverse order before sorting; aiCars collects the AI cars in
                // that same order.
                for (int i = 0; i < cars.length; i++) {
                    Car car = cars[cars.length - i - 1];
                    sortedCars[i] = car;
                    if (aiCars != null && car.isAiControlled()) {
                        aiCars[aiIndex] = car;
                        aiIndex++;
                    }
                }
                sortByPosition();
                if (aiCars != null) {
                    sortStandings();
                }
                for (int i = 0; i < cars.length; i++) {
                    Car car = cars[i];
                    if (car.isActive()) {
                        car.setScreenY(0);
                    }
                }
                cameraAngle = angle;
                collisionHandled = false;
                driftBoost = 0;
                shownRank = 0;
                effectTime = 0;
                resetEffects();
                stateMask = 0;
                setStateBits(-1);
                setLastCurve(0);
                resetRaceState();
                playerCar.prepare();
                isFocused = false;
                resetHud();
                curveAhead = sumTrackSegments();
                resetScores();
                endScreenTime = 0;
                // The start bonus applies only in state 100 when no exit is pending.
                if (state == 100 && !interruptPaused) {
                    super.game.applyStartBonus(computeStartValue());
                }
                super.game.clearSlot(5);
                super.game.clearSlot(4);
                pointsTotal = getRank();
                return;
            }
            case 41:
                setStateBits(131072);
                showFirstRaceHint();
                return;
            case 42:
                challengeWon = false;
                stopSounds();
                resetRaceState();
                if (raceType == 6) {
                    showText(244, true);
                }
                return;
            case 43:
                challengeWon = false;
                stopSounds();
                resetRaceState();
                if (raceType == 5) {
                    showText(243, true);
                    return;
                }

                if (raceType == 2) {
                    showText(236, true);
                    return;
                }
                return;
            case 44:
                // challengeWon suppresses the record and jump submissions when the race ends.
                challengeWon = true;
                stopSounds();
                resetRaceState();
                showText(231, true);
                super.game.startTimer(2097152, 1);
                return;
            case 45:
            case 46:
            case 47: {
                canvas = super.game;
                super.game.setRaceRunning(false);
                if (canvas.hasProfile()) {
                    byte eventId = canvas.getEventId();
                    byte bestPlace = RaceCanvas.getBestPlace(eventId);
                    int previousReward = canvas.getReward(eventId, bestPlace);
                    byte place = this.getRank();
                    // Reward for this place plus badges, never below zero. Only the gain over the
                    // reward for the best earlier place is paid: 500 before and 800 now adds 300.
                    placeReward = Math.max(0, canvas.getReward(eventId, place) + rewardBonus);
                    if (placeReward > previousReward) {
                        canvas.addCoins(placeReward - previousReward);
                    }

                    if (this.isRaceWon()) {
                        canvas.completeEvent(super.game.getEventId());
                        byte unlock = canvas.getUnlockFor(eventId);
                        if (unlock != -1 && !canvas.isUnlocked(unlock)) {
                            canvas.unlock(unlock);
                        }
                    }

                    canvas.setLastPlace(place);
                    canvas.setEventRating(eventId, this.getStarBits());
                    canvas.recordPlace(place);
                    canvas.updateStats(place);
                    // Skipped when the challenge was won; the result itself is submitted
                    // regardless.
                    if (!challengeWon) {
                        canvas.submitRecord(this.getRaceTime());
                        canvas.submitJumpValue(fastestLap);
                    }

                    canvas.submitResult(this.getRaceTime());
                    switch (raceType) {
                        case 3:
                            canvas.submitExtraScore(getTotalPositive());
                            break;
                        case 6:
                            canvas.submitCounter(stageCount);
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

    public final void onNodeOnTop(int id) {
        id = resources.getNodeRef(id);
        switch (id) {
            // Categories 19, 24 and 35 mute sound; all others enable it.
            case 19:
            case 24:
            case 35:
                resources.cached = false;
                return;
            default:
                resources.cached = true;
        }
    }

    public final void onNodeReady(int id) {
        if (resources.getListIndex(id) != -1) {
            refresh(false);
        }

        if (id == 52) {
            redrawScene = true;
        }

    }

    public final void onNodeAnimationEnd() {
    }

    public final int getEnterAction(int unitId) {
        switch (unitId) {
            case 36:
                return -4;
            case 37:
            case 39:
            case 41:
                return -1;
            case 52:
                // Unit 52 returns -1 only while interruptPaused is set; otherwise it falls through to -2.
                if (interruptPaused) {
                    return -1;
                }
            default:
                return -2;
        }
    }

    public final int getExitAction(int unitId) {
        // While resources are busy, every unit gets -5.
        if (resources.isBusy()) {
            return -5;
        } else {
            switch (unitId) {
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

   /**
    * Returns the text shown for the given display code.
    */
   public final PackedString getLabelText(int key) {
      WrappedText texts = this.renderer;
      PackedString result = texts.newBuilder();
      switch (key) {
         case 101 : {
            texts.appendNumber(this.playerCar.getTopSpeed() >> 12);
            result.append(" ");
            if (RaceCanvas.isMetric()) {
               texts.append(this.renderer.getText(220));
            } else {
               texts.append(this.renderer.getText(221));
            }
            return result;
         }
         case 103 : {
            int[] trackRecord = this.game.getRecord(this.game.getCurrentTrack());
            switch (this.raceType) {
               case 0 : {
                  PackedString timeText = texts.newBuilder();
                  result = texts.newBuilder();
                  result.append(texts.getText(195));
                  result.append(" ");
                  this.game.formatTime(this.getRaceTime(), 0, timeText);
                  result.append(timeText);
                  result.append(" ");
                  result.append(this.buildPlaceText());
                  result.append(" ");
                  result.append(texts.getText(226));
                  return result;
               }
               case 1 :
               case 2 : {
                  PackedString timeText = texts.newBuilder();
                  result = texts.newBuilder();
                  result.append(texts.getText(195));
                  result.append(" ");
                  this.game.formatTime(this.getRaceTime(), 0, timeText);
                  result.append(timeText);
                  result.append(" ");
                  result.append(this.buildPlaceText());
                  result.append(" ");
                  result.append(this.buildLapText());
                  return result;
               }
               case 3 : {
                  result = texts.newBuilder();
                  result.append(texts.getText(196));
                  result.append(" ");
                  result.append(RaceCanvas.toDisplayUnits(trackRecord[2]) >> 16);
                  result.append(" ");
                  result.append(texts.getText(327));
                  result.append(" ");
                  PackedString distText = texts.newBuilder();
                  this.game.formatSpeed(RaceCanvas.toDisplayUnits(this.getTotalPositive()), false, distText);
                  result.append(distText);
                  return result;
               }
               case 4 :
               case 5 : {
                  PackedString timeText = texts.newBuilder();
                  result = texts.newBuilder();
                  result.append(texts.getText(195));
                  result.append(" ");
                  this.game.formatTime(this.getRaceTime(), 0, timeText);
                  result.append(timeText);
                  return result;
               }
               case 6 : {
                  PackedString timeText = texts.newBuilder();
                  result = texts.newBuilder();
                  result.append(texts.getText(195));
                  result.append(" ");
                  this.game.formatTime(this.timeLeft, 0, timeText);
                  result.append(timeText);
                  result.append(" ");
                  result.append(texts.getText(183));
                  result.append(" ");
                  result.append(this.stageCount);
                  result.append(" ");
                  return result;
               }
               case 7 : {
                  if (this.tutorialStep > 0) {
                     int[] formatArgs = IntArrayPool.getInstance().allocate(2);
                     formatArgs[0] = this.tutorialStep;
                     // The second format argument is 5 once phase is past 23 and 8 otherwise.
                     formatArgs[1] = this.phase > 23 ? 5 : 8;
                     texts.format(result, texts.getText(228), formatArgs);
                     // Each obtain from the pool is paired with this release. It must run before
                     // returning so the pool is not left holding the array.
                     IntArrayPool.getInstance().release();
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
            switch (this.raceType) {
               case 0 :
                  // share of the route already driven, in percent
                  result.append(FixedMath.mul16(this.playerCar == null ? 0 : this.playerCar.isFinished() ? 65536
                        : FixedMath.div16(this.playerCar.getDistance(), this.playerCar.getRoute().getLength()),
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
            texts.appendNumber(0);
            return result;
         }
         case 106 : {
            switch (this.boostMode) {
               case 3 :
               case 4 :
                  return this.hudText;
               default :
                  return result;
            }
         }
         case 105 : {
            return texts.getText(207).bind(this.badgePoints);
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
            return result.append(this.renderer.getText(195));
         }
         case 147 : {
            this.game.formatTime(this.getRaceTime(), 0, result);
            return result;
         }
         case 141 : {
            return result.append(this.renderer.getText(194));
         }
         case 148 : {
            byte medal = this.getRank();
            // Only ranks 1 to 3 get their own strings (119 to 121). Any other rank, including -1
            // for no rank, falls back to string 6.
            if (medal == 3) {
               return this.renderer.getText(121);
            } else if (medal == 2) {
               return this.renderer.getText(120);
            } else {
               return medal == 1 ? this.renderer.getText(119) : this.renderer.getText(6);
            }
         }
         case 142 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 4 :
               case 5 :
               case 6 :
                  result.append(this.renderer.getText(188));
                  break;
               case 3 :
                  result.append(this.renderer.getText(189));
            }
            return result;
         }
         case 149 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 4 :
               case 5 :
               case 6 :
                  texts.appendNumber(RaceCanvas.toDisplayUnits(this.playerCar.getAverageSpeed() >> 12));
                  texts.append(" ");
                  if (RaceCanvas.isMetric()) {
                     result.append(this.renderer.getText(220));
                  } else {
                     result.append(this.renderer.getText(221));
                  }
                  break;
               case 3 :
                  PackedString distText = this.renderer.newBuilder();
                  this.game.formatSpeed(RaceCanvas.toDisplayUnits(this.getTotalPositive()), false, distText);
                  result.append(distText);
                  result.append(" ");
                  if (RaceCanvas.isMetric()) {
                     result.append(this.renderer.getText(220));
                  } else {
                     result.append(this.renderer.getText(221));
                  }
            }

            return result;
         }
         case 143 : {
            switch (this.raceType) {
               case 1 :
               case 2 :
                  result.append(this.renderer.getText(177));
                  break;
               default :
                  result.append("");
            }
            return result;
         }
         case 150 : {
            switch (this.raceType) {
               case 1 :
               case 2 :
                  this.game.formatTime(this.fastestLap, 0, result);
                  break;
               default :
                  result.append("");
            }

            return result;
         }
         case 144 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
                  result.append(this.renderer.getText(186));
                  break;
               case 5 :
               case 6 :
                  result.append(this.renderer.getText(187));
            }
            return result;
         }
         case 151 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  // The fall-through into default only reaches break. Modes outside 0-6 leave the
                  // text empty.
                  this.game.appendNumber(this.placeReward, result);
               default :
                  break;
            }

            return result;
         }
         case 145 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  result.append(this.renderer.getText(185));
               default :
                  break;
            }
            return result;
         }
         case 152 : {
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 4 :
               case 5 :
               case 6 :
                  this.game.appendNumber(this.pointsTotal, result);
               default :
                  break;
            }

            return result;
         }
         case 146 : {
            if (this.challengeWon) {
               return result.append("");
            }
            switch (this.raceType) {
               case 0 :
               case 1 :
               case 2 :
               case 3 :
               case 5 :
                  // For modes 0-3 and 5, string 184 is shown when the track needs a higher rating
                  // than the current one or a better (smaller) rank than the current one. Modes 4
                  // and 6 check only the rating.
                  if (RaceCanvas.requiredRating(this.game.getCurrentTrack()) > this.game.currentRating) {
                     return result.append(this.renderer.getText(184));
                  }

                  if (RaceCanvas.requiredRank(this.game.getCurrentTrack()) < this.game.currentRank) {
                     return result.append(this.renderer.getText(184));
                  }
                  break;
               case 4 :
               case 6 :
                  if (RaceCanvas.requiredRating(this.game.getCurrentTrack()) > this.game.currentRating) {
                     return result.append(this.renderer.getText(184));
                  }
            }

            return result.append("");
         }
         case 159 : {
            if (this.getRank() == -1) {
               result.append(this.renderer.getText(192));
            } else {
               result.append(this.renderer.getText(193));
            }

            return result;
         }
         case 66 : {
            return this.renderer.formatPageInfo(result);
         }
         case 67 : {
            return RaceCanvas.formatLaps(this.pickupTotal, result);
         }
         case 86 : {
            int playerPlace = this.playerCar.getPlace();
            // Places are zero-based. The first three have their own strings and the rest are shown
            // as place + 1, so place 3 reads 4.
            switch (playerPlace) {
               case 0 : {
                  this.renderer.appendTextId(179);
                  return result;
               }
               case 1 : {
                  this.renderer.appendTextId(180);
                  return result;
               }
               case 2 : {
                  this.renderer.appendTextId(181);
                  return result;
               }
               default : {
                  this.renderer.appendNumber(playerPlace + 1);
                  return result;
               }
            }
         }
         case 88 : {
            return this.renderer.getText(195);
         }
         case 89 : {
            if (this.game.isCareerMode()) {
               this.game.appendNumber(this.pointsTotal, result);
            }
            // The cases that break instead of returning end at the final return result below.
            break;
         }
         case 92 : {
            this.renderer.appendNumber(0);
            break;
         }
         case 93 : {
            this.game.appendTime(this.fastestLap, result);
            break;
         }
         case 96 :
         case 110 : {
            if (this.phase != 0) {
               this.renderer.appendTextId(this.getHintTextId());
            }
            break;
         }
         case 97 :
         case 109 : {
            if (this.phase != 0) {
               this.renderer.appendTextId(79);
            }
            break;
         }
         case 100 : {
            RaceCanvas.appendTier(this.getStarBits(), result);
            break;
         }
         case 108 : {
            return this.raceType == 7 ? this.renderer.getText(214) : this.renderer.getText(48);
         }
         case 112 : {
            if (this.resources.currentNode() == 48) {
               this.renderer.appendTextId(this.getHintTextId());
               break;
            }
            if (this.resources.currentNode() != 55 && this.resources.currentNode() != 56 && this.resources.currentNode() != 57) {
               break;
            }
            // The check above limits the current node to 55, 56 or 57 here, so stringId is always set
            // before the lookup.
            int stringId = -1;
            switch (this.resources.currentNode()) {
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
            return texts.getText(stringId);
         }
         case 113 : {
            if (this.resources.currentNode() == 48) {
               this.renderer.appendTextId(79);
               break;
            }
            switch (this.resources.currentNode()) {
               case 55 :
               case 56 :
                  return texts.getText(205);
               case 57 :
                  return texts.getText(48);
               default :
                  // Other screens get the shared static buffer rather than a fresh builder.
                  return placeholderText;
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

   private void refresh(boolean nowActive) {
      // Starts a 600-tick cooldown. getItemState hides command 22 in alternating 100-tick blocks while
      // it runs.
      this.refreshCooldown = 600;
      this.flagged = nowActive;
   }

   /**
    * Returns -1 when the command is unavailable in the current state and 0 otherwise. Command 3 is
    * never available.
    */
   public final int getItemState(int command) {
      int curNode = this.resources.currentNode();
      switch (command) {
         case 3 :
            return -1;
         case 18 :
            if (!this.renderer.canScroll(-1)) {
               return -1;
            }
            break;
         case 19 :
            if (!this.renderer.canScroll(1)) {
               return -1;
            }
            break;
         case 21 :
            if (curNode != 41 && curNode != 39 && curNode != 49) {
               return -1;
            }
            break;
         case 22 : {
            int shown;
            if (this.refreshCooldown > 0) {
               // blinks in steps of 100 ticks while the cooldown runs
               if (this.refreshCooldown / 100 % 2 != 0) {
                  shown = 0;
               } else {
                  shown = 1;
               }
            } else {
               // With no cooldown running, the command is hidden while the current screen is
               // listed in resources and they are active.
               int currentId = this.resources.currentNode();
               if (this.resources.getListIndex(currentId) != -1 && this.resources.isBusy()) {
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
            if (this.raceType == 7) {
               return -1;
            }
            break;
         case 26 :
            // Command 26 is offered only in career mode and never in race mode 7.
            if (this.raceType != 7 && this.game.isCareerMode()) {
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
               if (this.mapFocusFrame.isActive()) {
                  this.mapFocusFrame.draw(graphics, left - 6, top - 6);
               } else {
                  // While the sprite is not ready the request is repeated on each draw and nothing
                  // is painted for the focused frame.
                  this.mapFocusFrame.setSequence(255, 4);
               }
            } else {
               FrameRenderer.drawPart(graphics, 254, 0, left - 6, top - 6);
            }

            // the mini-map zooms out as the car gets faster
            int speed = this.playerCar.getSpeed();
            int zoom;
            // Fixed-point 16.16 zoom that falls linearly with speed, capped at 0.8 (52428). At
            // speed 0 it is 1.5 (98304). 8738 is about 2/15 and -45876 about -0.7, so at speed 7.5
            // (491520) it gives 1.5 - 1.0*0.7 = 0.8. The curve therefore meets the cap with no
            // jump.
            if (speed < 491520) {
               zoom = 98304 + FixedMath.mul16(FixedMath.mul16(speed, 8738), -45876);
            } else {
               zoom = 52428;
            }

            int carX = this.playerCar.getWorldX();
            int carY = this.playerCar.getWorldZ();
            // The caller's clip is saved here and put back after painting. The map is then cut to
            // the box, and later drawing keeps the clip it had before.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            this.mapTransform.reset();
            // Order matters. The map is scaled by -zoom, which mirrors both axes, and then shifted
            // by +car*zoom, so the car's own position maps to zero. It is then rotated by angle
            // and moved to the box centre, where the marker below is drawn. The shifts are 16.16,
            // hence the << 16.
            this.mapTransform.translate((left << 16) + (width >> 1 << 16), (top << 16) + (height >> 1 << 16));
            this.mapTransform.rotate(this.angle);
            this.mapTransform.translate(FixedMath.mul16(carX, zoom), FixedMath.mul16(carY, zoom));
            this.mapTransform.scale(-zoom, -zoom);
            this.minimapLayer.transform(this.mapTransform);
            graphics.setClip(left, top, width, height);
            this.minimapLayer.paint(graphics);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(16776960);
            // A 3x3 yellow (0xFFFF00) dot for the player. The -1 puts its middle pixel on the box
            // centre, where the transform above places the car.
            graphics.fillRect(left + (width >> 1) - 1, top + (height >> 1) - 1, 3, 3);
            return;
         }
         case 6 : {
            this.renderer.drawLines(left, top, right, bottom, 26);
            break;
         }
         default :
            break;
      }
   }

    /**
     * element picks the part to draw. x and y are used only by the HUD elements; element 1 draws
     * the whole scene from the origin.
     */
    public final void drawSprite(Graphics g, int element, int x, int y) {
        switch (element) {
            case 1: {
                int curNode = resources.currentNode();
                boolean showTutorialArrow = !resources.contains((short) 41);

                // The scene is redrawn unless one of the overlay states covers it.
                if (resources.isDirty() || redrawScene || curNode != 52 && curNode != 54 && curNode != 53) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    syncTrackPosition();

                    // Background strip, placed above the highest road band.
                    Image background = backgroundImage;
                    int bgWidth = background.getWidth();
                    int bgHeight = background.getHeight();
                    // Anchor 36 is BOTTOM|LEFT, so bgY is the strip's bottom edge. It is
                    // screenHeight - 64, plus 32 pixels for each unit that cameraHeight is above 1.0,
                    // rounded.
                    int bgY = 0 + screenHeight - 64 + (FixedMath.mul16(cameraHeight - 65536, 2097152) + 32768 >> 16);
                    int maxTop = 0;
                    int[] bandPos = roadBandTops;
                    for (int i = 0; i < roadBandCount; i++) {
                        if (bandPos[i] > maxTop) {
                            maxTop = bandPos[i];
                        }
                    }
                    // roadBandTops still holds the previous frame's band tops here, because they are
                    // recomputed below. The strip is pushed down so that its bottom never sits
                    // above the highest of them.
                    if (bgY < screenHeight - maxTop) {
                        bgY = screenHeight - maxTop;
                    }
                    int skyH = bgY - bgHeight;
                    if (skyH > 0) {
                        int[] pal = colorPalettes[game.getSkyIndex()];
                        int palLen = pal.length;
                        int bandH = 3;
                        int stripY = skyH - 3;
                        // Sky gradient: each strip is twice as high as the one below it.
                        for (int i = 0; i < palLen; i++) {
                            g.setColor(pal[i] >> 16 & 0xff, pal[i] >> 8 & 0xff, pal[i] & 0xff);
                            g.fillRect(0, stripY, screenWidth, bandH);
                            bandH <<= 1;
                            stripY -= bandH;
                        }
                        // The rest of the sky takes the last colour.
                        g.fillRect(0, stripY, screenWidth, bandH);
                    }
                    // The two loops bring srcX into 0..bgWidth-1 from either side, even when the
                    // offset spans several widths.
                    int srcX = (backgroundScroll >> 16) - shakeOffsets[0];
                    while (srcX < 0) {
                        srcX += bgWidth;
                    }
                    while (srcX >= bgWidth) {
                        srcX -= bgWidth;
                    }
                    int dstX = 0;
                    // The first piece runs from srcX to the image edge, then whole copies follow
                    // until the screen width is covered. The do-while always draws at least once.
                    do {
                        g.drawRegion(background, srcX, 0, bgWidth - srcX, bgHeight, 0, dstX, bgY, 36);
                        dstX += bgWidth - srcX;
                        srcX = 0;
                    } while (dstX < screenWidth);

                    // Before introTime reaches introDuration, a single 64-line band is used. Its top
                    // is 12 rows plus introProgress, rounded.
                    if (introTime < introDuration) {
                        roadBandLines[0] = 64;
                        roadBandTops[0] = 12 + (introProgress + 32768 >> 16);
                        roadBandCount = 1;
                    } else {
                        // Split the visible stretch of track into segments of constant height.
                        Track track = trackData;
                        int trackLen = track.getLength();
                        int numSegments = track.getSegmentCount();
                        int playerOffset = cameraTrackPos;
                        int segIdx = track.findSegment(playerCar.getPosition());
                        int segSize = 655360;
                        int segRelHeight = 65536;
                        int baseHeight = cameraHeight - 65536;
                        int cacheIdx = 0;
                        int nextIdx;
                        int remainingLen;
                        // This is the distance from the camera to the next segment start. The last
                        // segment runs to the track end, and a negative result means the start
                        // lies past the wrap, so one track length is added.
                        if ((nextIdx = segIdx + 1) == numSegments) {
                            remainingLen = trackLen - playerOffset;
                        } else if ((remainingLen = track.getSegmentStart(nextIdx) - playerOffset) < 0) {
                            remainingLen += trackLen;
                        }
                        int[] segLengths = roadBandLengths;
                        int[] relHeights = roadBandHeights;
                        int[] heights = pointHeights;
                        // This fills one entry per segment inside the 10-unit window ahead of the
                        // camera: its length, and its height relative to cameraHeight - 1.0. The first
                        // entry always uses 1.0. A segment that ends exactly at the window edge is
                        // still taken in here, which can leave a final entry of length 0.
                        while (remainingLen <= segSize) {
                            segLengths[cacheIdx] = remainingLen;
                            relHeights[cacheIdx] = segRelHeight;
                            cacheIdx++;
                            segSize -= remainingLen;
                            playerOffset += remainingLen;
                            // On wrapping past the last segment, playerOffset drops by one track
                            // length so that later distances stay relative to the lap start.
                            if (++segIdx >= numSegments) {
                                segIdx -= numSegments;
                                playerOffset -= trackLen;
                            }
                            if ((nextIdx = segIdx + 1) == numSegments) {
                                remainingLen = trackLen - playerOffset;
                            } else if ((remainingLen = track.getSegmentStart(nextIdx) - playerOffset) < 0) {
                                remainingLen += trackLen;
                            }
                            segRelHeight = heights[segIdx] - baseHeight;
                        }
                        segLengths[cacheIdx] = segSize;
                        relHeights[cacheIdx] = segRelHeight;
                        cacheIdx++;
                        roadBandCount = cacheIdx;

                        // Project the segments: line count and accumulated screen height of each.
                        int heightSum = 0;
                        int count = roadBandCount;
                        int[] bandWidths = roadBandLines;
                        int[] bandTops = roadBandTops;
                        for (int i = 0; i < count; i++) {
                            int relHeight = relHeights[i];
                            // LINES_PER_UNIT is 64/10 in 16.16, so the 10-unit window (655360)
                            // projects to about 64 lines in all. A 2.5-unit segment gives 16.0
                            // lines, and at relHeight 1.0 it adds 16 to the running height.
                            int projected = FixedMath.mul16(segLengths[i], LINES_PER_UNIT);
                            bandWidths[i] = projected + 32768 >> 16;
                            heightSum += FixedMath.mul16(projected, relHeight);
                            bandTops[i] = heightSum + 32768 >> 16;
                        }
                    }

                    // Colour bands queued by the previous frame: colour, top, height per band.
                    int bands = bandCount;
                    int[] bandArr = bandInfo;
                    for (int i = 0; i < bands; i++) {
                        int idx = i * 3;
                        int color = bandArr[idx];
                        int top = bandArr[idx + 1];
                        int height;
                        // The second-to-last band always stretches to the bottom of the screen,
                        // whatever height was queued for it.
                        if (i != bands - 2) {
                            height = bandArr[idx + 2];
                        } else {
                            height = screenHeight - top;
                        }
                        g.setColor(color);
                        g.fillRect(0, top, screenWidth, height);
                    }
                    // The queue is emptied after drawing so that each queued band is painted once.
                    bandCount = 0;
                    bandLineCount = 0;
                    bandArr[1] = -1;

                    // Farthest visible car.
                    int playerPos = cameraTrackPos;
                    Car[] carList = sortedCars;
                    int farthest = -1;
                    int farthestIdx = -1;
                    int limit = rowDepths[0];
                    for (int i = 0; i < 30; i++) {
                        int wrapDelta = wrapDistance(playerPos, carList[i].getPosition());
                        // Only cars within rowDepths[0] of the camera, measured around the lap by
                        // wrapDistance, count, and on equal distance the later index wins.
                        // carDrawEnd stays -1 when none qualifies, which switches off car layout
                        // in the road walk.
                        if (wrapDelta <= limit && wrapDelta >= farthest) {
                            farthest = wrapDelta;
                            farthestIdx = i;
                        }
                    }
                    carDrawEnd = farthestIdx;
                    carCursor = carDrawEnd;

                    // Farthest visible roadside prop.
                    playerPos = cameraTrackPos;
                    farthest = -1;
                    farthestIdx = -1;
                    limit = rowDepths[0];
                    for (int q = 0; q < 100; q++) {
                        int wrapDelta = wrapDistance(playerPos, drawQueue[q][2]);
                        // Index 2 of each queue entry is the prop's track position. As with cars,
                        // -1 switches off prop layout.
                        if (wrapDelta <= limit && wrapDelta >= farthest) {
                            farthest = wrapDelta;
                            farthestIdx = q;
                        }
                    }
                    propDrawEnd = farthestIdx;
                    propCursor = propDrawEnd;

                    // The car's height, scaled by scaleTable[32] and by 0.8 (52428/65536), shifts
                    // the road's centre.
                    int altitudeFrac = FixedMath.mul16(FixedMath.mul16(playerCar.getHeight(), scaleTable[32] << 15) + 32768, 52428) >> 16;
                    int roadCenterX = shakeOffsets[0] - altitudeFrac + screenCenterX;
                    int bandStart = 0;
                    int tPos = 0;
                    int[] lineDists = rowDepths;
                    int[] rangeBArr = roadBandTops;
                    int[] rangeAArr = roadBandLines;
                    int trackLenLocal = trackData.getLength();
                    Image roadImage = trackImage;
                    int heading = cameraTrackPos;
                    // 78643/65536 is 1.2, so drawSegment gets the heading scaled by 1.2.
                    int headingScaled = FixedMath.mul16(heading, 78643);
                    int[] carDistanceArr = rowCurveOffsets;

                    // Walk the bands from far to near and draw the road line by line.
                    for (int depth = roadBandCount - 1; depth >= 0; depth--) {
                        int bandWidth = rangeAArr[depth];
                        if (bandWidth > 0) {
                            int lineDist = lineDists[tPos];
                            int nextLineDist = 0;
                            // Lines run from 0 to 63; past the last line the next value is taken
                            // as 0.
                            if (tPos < 63) {
                                nextLineDist = lineDists[tPos + 1];
                            }
                            int bandTop = rangeBArr[depth];
                            int clipRows = 0;
                            if (depth > 0) {
                                // This ends holding the top of the lowest-index band that sits
                                // higher than this one, or 0 if there is none.
                                for (int k = depth - 1; k >= 0; k--) {
                                    if (rangeBArr[k] > rangeBArr[depth]) {
                                        clipRows = rangeBArr[k];
                                    }
                                }
                            }
                            // tPos is snapped back to bandStart so that the previous band's
                            // stepping does not carry over. lineDist above was read where that
                            // band stopped.
                            tPos = bandStart;
                            int prevBandTop = 0;
                            if (depth > 0) {
                                prevBandTop = rangeBArr[depth - 1];
                            }
                            int adaptiveBandHeight = bandTop - prevBandTop;
                            int error = bandWidth;
                            int dw = bandWidth << 1;
                            int dh = adaptiveBandHeight << 1;
                            int screenYPos = 0 + screenHeight - bandTop;
                            int screenYEnd = screenYPos + adaptiveBandHeight;
                            int firstRow = screenYPos;
                            if (adaptiveBandHeight > 0) {
                                // With more rows than lines, the walk steps one row at a time and
                                // advances tPos when the error crosses. Only every second row,
                                // counted from the band's first row, calls drawSegment, while cars
                                // and props are placed once per line.
                                if (bandWidth < adaptiveBandHeight) {
                                    for (; screenYPos < screenYEnd; screenYPos++) {
                                        if ((screenYPos - firstRow & 1) == 0) {
                                            drawSegment(g, roadImage, tPos, screenYPos, nextLineDist, roadCenterX, trackLenLocal, headingScaled, carDistanceArr);
                                        }
                                        if ((error += dw) >= dh) {
                                            if (carCursor >= 0) {
                                                layoutSlots(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            if (propCursor >= 0) {
                                                queueSegmentRange(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            error -= dh;
                                            tPos++;
                                            lineDist = nextLineDist;
                                            if (tPos < 63) {
                                                nextLineDist = lineDists[tPos + 1];
                                            } else {
                                                nextLineDist = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // With more lines than rows, the walk steps per line and moves
                                    // to the next row only when the error crosses. tPos is clamped
                                    // to stripeLeftOffsets's last index in this branch only.
                                    while (screenYPos < screenYEnd) {
                                        if (tPos >= stripeLeftOffsets.length) {
                                            tPos = stripeLeftOffsets.length - 1;
                                        }
                                        if ((error += dh) > dw) {
                                            if ((screenYPos - firstRow & 1) == 0) {
                                                drawSegment(g, roadImage, tPos, screenYPos, nextLineDist, roadCenterX, trackLenLocal, headingScaled, carDistanceArr);
                                            }
                                            screenYPos++;
                                            error -= dw;
                                        }
                                        if (carCursor >= 0) {
                                            layoutSlots(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                        }
                                        if (propCursor >= 0) {
                                            queueSegmentRange(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                        }
                                        tPos++;
                                        lineDist = nextLineDist;
                                        if (tPos < 63) {
                                            nextLineDist = lineDists[tPos + 1];
                                            continue;
                                        }
                                        nextLineDist = 0;
                                    }
                                }
                            } else if (adaptiveBandHeight < 0) {
                                // A negative height makes the rows run upward. These bands never
                                // call drawSegment, but cars and props on their lines are still
                                // laid out.
                                int ih = -adaptiveBandHeight;
                                int dhUp = ih << 1;
                                if (bandWidth < ih) {
                                    for (; screenYPos > screenYEnd; screenYPos--) {
                                        if ((error += dw) >= dhUp) {
                                            if (carCursor >= 0) {
                                                layoutSlots(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            if (propCursor >= 0) {
                                                queueSegmentRange(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            error -= dhUp;
                                            tPos++;
                                            lineDist = nextLineDist;
                                            if (tPos < 63) {
                                                nextLineDist = lineDists[tPos + 1];
                                            } else {
                                                nextLineDist = 0;
                                            }
                                        }
                                    }
                                } else {
                                    while (screenYPos > screenYEnd) {
                                        if ((error += dhUp) > dw) {
                                            if (carCursor >= 0) {
                                                layoutSlots(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            if (propCursor >= 0) {
                                                queueSegmentRange(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                            }
                                            screenYPos--;
                                            error -= dw;
                                        }
                                        tPos++;
                                        lineDist = nextLineDist;
                                        if (tPos < 63) {
                                            nextLineDist = lineDists[tPos + 1];
                                            continue;
                                        }
                                        nextLineDist = 0;
                                    }
                                }
                            } else if (adaptiveBandHeight == 0) {
                                // Flat band: skip its lines, then place cars and props once.
                                int bandEnd = tPos + bandWidth;
                                for (; tPos < bandEnd; tPos++) {
                                    nextLineDist = 0;
                                    if (tPos < 63) {
                                        nextLineDist = lineDists[tPos + 1];
                                    }
                                }
                                if (carCursor >= 0) {
                                    layoutSlots(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                }
                                if (propCursor >= 0) {
                                    queueSegmentRange(tPos, screenYPos, roadCenterX, nextLineDist, lineDist, clipRows, heading, carDistanceArr);
                                }
                            }
                            bandStart += bandWidth;
                        }
                    }

                    // Draw cars and props from far to near, whichever is farther first.
                    int carsLeft = 0;
                    int carIdx = carDrawEnd;
                    int propsLeft = 0;
                    int propIdx = propDrawEnd;
                    int clipBottom = 0;
                    Car[] drawCars = sortedCars;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Cars are drawn walking down from carDrawEnd to carCursor, wrapping
                    // round. When the two are equal the difference is 0, and the whole ring of
                    // drawCars.length is drawn.
                    if (carDrawEnd >= 0 && (carsLeft = carDrawEnd - carCursor) <= 0) {
                        carsLeft += drawCars.length;
                    }
                    // Props work the same way over the ring of 100 queue slots.
                    if (propDrawEnd >= 0 && (propsLeft = propDrawEnd - propCursor) <= 0) {
                        propsLeft += 100;
                    }
                    while (carsLeft > 0 || propsLeft > 0) {
                        Car pick = null;
                        int pickSlot = -1;
                        boolean useCar = true;
                        if (carsLeft > 0 && propsLeft > 0) {
                            int propDepth = drawQueue[propIdx][6];
                            // On equal depth the prop is drawn first, so the car covers it.
                            if (drawCars[carIdx].getDepth() <= propDepth) {
                                useCar = false;
                            }
                        } else if (propsLeft > 0) {
                            useCar = false;
                        }
                        if (useCar) {
                            pick = drawCars[carIdx];
                            carsLeft--;
                            if (--carIdx < 0) {
                                carIdx += drawCars.length;
                            }
                        } else {
                            pickSlot = propIdx;
                            propsLeft--;
                            if (--propIdx < 0) {
                                propIdx += 100;
                            }
                        }
                        if (pick != null) {
                            // setClip is called only when the clip changes. Each car can cut
                            // getClipBottom rows off the bottom of the screen, and props drawn
                            // afterwards keep the last car's clip.
                            if (clipBottom != pick.getClipBottom()) {
                                clipBottom = pick.getClipBottom();
                                g.setClip(0, 0, screenWidth, screenHeight - clipBottom);
                            }
                            if (useCar && pick.isVisible() && pick.isOnScreen()) {
                                if (pick.getType() == 0) {
                                    // The player's car with its effects.
                                    int carX = pick.getScreenX();
                                    int carY = pick.getScreenY();
                                    // While spinning, the spin sequence is picked from the sign of
                                    // the heading difference. Once it finishes, the car switches
                                    // to 90 or 91, which are then left running. The other effects
                                    // are skipped.
                                    if (playerCar.isSpinning()) {
                                        int frame = carSprite.sequence;
                                        if (frame != 90 && frame != 91) {
                                            if (frame != negativeSpinSequence && frame != positiveSpinSequence) {
                                                short spin;
                                                if (FixedMath.wrapAngle(angle - cameraAngle) < 0) {
                                                    spin = negativeSpinSequence;
                                                } else {
                                                    spin = positiveSpinSequence;
                                                }
                                                carSprite.setSequence(spin, 16);
                                            } else if (!carSprite.isActive()) {
                                                int next;
                                                if (frame == negativeSpinSequence) {
                                                    next = 90;
                                                } else {
                                                    next = 91;
                                                }
                                                carSprite.setSequence(next, 16);
                                            }
                                        }
                                        carSprite.draw(g, carX, carY);
                                        continue;
                                    }
                                    int steerFrame = currentFrame;
                                    // During a crash, the first three frames of the collision
                                    // effect go under the car. Later frames, and use outside a
                                    // crash, are drawn over it further down.
                                    if (collisionSpark.isActive() && crashed && collisionSpark.frame < 3) {
                                        collisionSpark.draw(g, sparkDrawX, sparkDrawY);
                                    }
                                    carSprite.setSequence(carFrames[steerFrame], 4);
                                    carSprite.draw(g, carX, carY);
                                    // Frames 0 and 8, the two ends of the 9-entry tables, get no
                                    // spark sequence.
                                    if (steerFrame != 0 && steerFrame != 8) {
                                        sparkLatch.setSequence(sparkFrames[steerFrame], 4);
                                        if (playerCar.isSparking()) {
                                            sparkLatch.draw(g, carX, carY);
                                        }
                                    }
                                    if (fastNitroSprite.isActive()) {
                                        short fastNitroSeq = FAST_NITRO_FRAMES[steerFrame];
                                        if (fastNitroSeq == -1) {
                                            fastNitroSprite.setPlaying(false);
                                        } else {
                                            fastNitroSprite.setSequence(fastNitroSeq, 4);
                                            fastNitroSprite.draw(g, carX, carY);
                                        }
                                    }
                                    if (driftIcon.isActive()) {
                                        driftIcon.draw(g, carX, carY);
                                    }
                                    if (boostIcon.isActive()) {
                                        short boostSeq = FAST_NITRO_FRAMES[steerFrame];
                                        boostIcon.setSequence(boostSeq, 4);
                                        boostIcon.draw(g, carX, carY);
                                    }
                                    if (nitroSprite != null && nitroSprite.isActive()) {
                                        short[] table = NITRO_FRAMES_DEFAULT;
                                        // Free ride falls to the default table. Every table is
                                        // indexed by the steering frame, so it needs an entry for
                                        // each frame the car can show.
                                        switch (game.isFreeRide() ? 3 : game.getRaceType()) {
                                            case 0:
                                                table = NITRO_FRAMES_TYPE0;
                                                break;
                                            case 1:
                                                table = NITRO_FRAMES_TYPE1;
                                                break;
                                            case 2:
                                                table = NITRO_FRAMES_TYPE2;
                                                break;
                                            default:
                                                break;
                                        }
                                        nitroSprite.setSequence(table[steerFrame], 4);
                                        nitroSprite.draw(g, carX, carY);
                                    }
                                    short skidFrame;
                                    // A negative entry means this frame has no skid overlay.
                                    if (skidSprite.isActive() && (skidFrame = SKID_FRAMES[steerFrame]) >= 0) {
                                        skidSprite.setSequence(skidFrame, 4);
                                        skidSprite.draw(g, carX, carY);
                                    }
                                    short offRoadFrame;
                                    // A negative entry means this frame has no overlay.
                                    if (offRoadSprite.isActive() && (offRoadFrame = OFF_ROAD_FRAMES[steerFrame]) >= 0) {
                                        offRoadSprite.setSequence(offRoadFrame, 4);
                                        offRoadSprite.draw(g, carX, carY);
                                    }
                                    if (collisionSpark.isActive() && !crashed || collisionSpark.frame >= 3 && collisionSpark.isActive()) {
                                        collisionSpark.draw(g, sparkDrawX, sparkDrawY);
                                    }
                                    AnimSprite carEffect = playerCar.getEffect();
                                    // The attached effect is drawn only when the car frame has an
                                    // anchor; getAnchor writes the offset into anchorOffset.
                                    if (carEffect != null && carEffect.isActive() && FrameRenderer.getAnchor(anchorOffset, carSprite.sequence, carSprite.frame)) {
                                        carEffect.draw(g, playerCar.getScreenX() + anchorOffset[0], playerCar.getScreenY() + anchorOffset[1]);
                                    }
                                    continue;
                                }
                                RaceCanvas canvas = game;
                                if (pick.hasState(1)) {
                                    int carModel = pick.getModel();
                                    // distanceBand turns depth into the frame index, and the same
                                    // index picks the mark sequence from iconFrames.
                                    int depthFrame = distanceBand(pick.getDepth());
                                    short partId;
                                    // Types 7 and 9 take their sprite from getSpecialSprite.
                                    if (pick.getType() != 7 && pick.getType() != 9) {
                                        partId = canvas.getCarSprite(carModel);
                                    } else {
                                        partId = canvas.getSpecialSprite(carModel);
                                    }
                                    FrameRenderer.drawPart(g, partId, depthFrame, pick.getScreenX(), pick.getScreenY());
                                    AnimSprite mark = pick.getEffect();
                                    // Only model 3 gets the extra mark, and not in turn states 1
                                    // and 2.
                                    if (mark != null && carModel == 3) {
                                        short wheelIndex = iconFrames[depthFrame];
                                        int turn = pick.getTurnState();
                                        if (turn != 1 && turn != 2) {
                                            mark.setSequence(wheelIndex, 4);
                                            FrameRenderer.getAnchor(anchorOffset, partId, depthFrame);
                                            mark.draw(g, pick.getScreenX() + anchorOffset[0], pick.getScreenY() + anchorOffset[1]);
                                        }
                                    }
                                    continue;
                                }
                                FrameRenderer.drawPart(g, -1, distanceBand(pick.getDepth()), pick.getScreenX(), pick.getScreenY());
                            }
                            continue;
                        }
                        if (pickSlot != -1) {
                            // Prop entry: sprite, kind, flip, size, depth, x, y.
                            int[] entry = drawQueue[pickSlot];
                            int spriteId = entry[0];
                            int kind = entry[1];
                            int propDepth = entry[6];
                            int size = entry[4];
                            int propX = entry[7];
                            int propY = entry[8];
                            int flip = entry[3];
                            if (spriteId >= 0) {
                                if (kind == 1) {
                                    // Kind 1 props are scaled instead, by propScaleBase plus size
                                    // times propScaleStep in 16.16, on both axes.
                                    int propScale = propScaleBase + FixedMath.mul16(size << 16, propScaleStep);
                                    FrameRenderer.drawScaledPart(g, spriteId, propX, propY, propScale, propScale, flip > 0);
                                    continue;
                                }
                                int k = propDepth;
                                // Props pick a frame by depth. Above about 8.2 units they get
                                // frame 0, then one frame per unit down to 3.0; frame 6 covers 3.0
                                // to 1.0 and frame 7 is closer. A prop at depth 4.5 gets frame 4.
                                FrameRenderer.drawPart(g, spriteId,
                                        propDepth > 537591 ? 0
                                        : k > 458752 ? 1
                                        : k > 393216 ? 2
                                        : k > 327680 ? 3
                                        : k > 262144 ? 4 : k > 196608 ? 5 : k > 65536 ? 6 : 7, propX, propY);
                            }
                        }
                    }

                    if (resources.currentNode() == 41 || resources.currentNode() == 49) {
                        if (RaceCanvas.isLabelsShown()) {
                            // A car ahead is labelled up to about 9.2 units away, a car behind
                            // within about 4.6. frontCar and rearRival get name tags only outside
                            // free ride.
                            if (aheadCar != null && Math.abs(aheadCar.getRelativeDistance()) < 602932) {
                                if (!game.isFreeRide()) {
                                    drawLabel(g, aheadCar);
                                } else {
                                    drawFreerideLabel(g, aheadCar);
                                }
                            }
                            if (behindCar != null && Math.abs(behindCar.getRelativeDistance()) < 301466) {
                                if (!game.isFreeRide()) {
                                    drawLabel(g, behindCar);
                                } else {
                                    drawFreerideLabel(g, behindCar);
                                }
                            }
                            if (frontCar != null && Math.abs(frontCar.getRelativeDistance()) < 301466 && !game.isFreeRide()) {
                                drawNameTag(g, frontCar);
                            }
                            if (rearRival != null && Math.abs(rearRival.getRelativeDistance()) < 301466 && !game.isFreeRide()) {
                                drawNameTag(g, rearRival);
                            }
                        }
                    }
                    // The full display clip is restored for whatever is drawn after the scene.
                    g.setClip(0, 0, displayWidth, displayHeight);
                    redrawScene = false;
                }
                if (curNode == 39) {
                    // Slide the sprite down from above the screen.
                    int size = FrameRenderer.getExtent(226, 0);
                    // The sum is shifted before it is negated, so startY is the whole offset in
                    // 16.16. With a size of 20 and a top margin of 4, the sprite starts 34 pixels
                    // above the top.
                    int startY = -(FrameRenderer.getTopMargin() + (size >> 1) + size << 16);
                    int progress = FixedMath.ratio(0, 1250, startLightsTime);
                    // The shift applies to the whole sum, so the sprite reaches y 0 when progress
                    // reaches 1.0.
                    int spriteY = startY + FixedMath.mul16(progress, 0 - startY) >> 16;
                    startLights.draw(g, screenCenterX, spriteY);
                }
                if (showTutorialArrow) {
                    int off = input.getDuration(24, 0);
                    input.draw(g, 24, 0, 0, displayWidth, displayHeight, off);
                }
                switch (badgeState) {
                    case 1:
                    case 2:
                        input.draw(g, 37, 0, 0, displayWidth, displayHeight, badgeFrame);
                        break;
                    default:
                        break;
                }
                if (eventTime > 0) {
                    input.draw(g, 36, 0, 0, displayWidth, displayHeight, 0);
                }
                if (effectTime > 0) {
                    input.draw(g, 89, 0, 0, displayWidth, displayHeight, 0);
                }
                return;
            }
            case 3:
                game.paintOverlay(g);
                return;
            case 4: {
                // Both values are shifted by 4, which cancels in the ratio. The frame is the speed
                // fraction of the last index plus one, capped at the last index. With 11 frames at
                // half speed that is 5 + 1 = 6, and only a speed of exactly 0 shows frame 0.
                int scaledSpeed = playerCar.getSpeed() << 4;
                int scaledMaxSpeed = playerCar.getMaxSpeed() << 4;
                int frames = FrameRenderer.getFrameCount(265) - 1;
                int resolvedFrame;
                if (scaledSpeed != 0) {
                    resolvedFrame = FixedMath.mul16(FixedMath.div16(scaledSpeed, scaledMaxSpeed), frames << 16) >> 16;
                    if (++resolvedFrame > frames) {
                        resolvedFrame = frames;
                    }
                } else {
                    resolvedFrame = 0;
                }
                FrameRenderer.drawPart(g, 265, resolvedFrame, x, y);
                return;
            }
            case 7: {
                int litCells;
                // The bar is hidden in alternate 200-tick periods while cooldown runs. litCells is nitroMeter
                // as a fraction of 100.0, times 10, so 50.0 lights 5 of the 10 cells. Cells are 5
                // by 3 pixels on a 6-pixel pitch.
                if ((cooldown <= 0 || cooldown / 200 % 2 != 0) && raceLoaded > 0
                        && (litCells = FixedMath.mul16(655360, FixedMath.div16(nitroMeter, 6553600)) >> 16) >= 0) {
                    for (int cell = 0; cell < litCells; cell++) {
                        g.setColor(16746564);
                        g.fillRect(x + cell * 6, y, 5, 3);
                    }
                    for (int cell = litCells; cell < 10; cell++) {
                        g.setColor(4473924);
                        g.fillRect(x + cell * 6, y, 5, 3);
                    }
                }
                return;
            }
            case 8:
                // 1310720 is 20.0 in 16.16.
                if (nitroMeter > 1310720 && !nitroBurning) {
                    FrameRenderer.drawPart(g, 257, 1, x, y);
                    return;
                }
                FrameRenderer.drawPart(g, 257, 0, x, y);
                return;
            case 16:
                if (phase == 3) {
                    int index = passedCheckpoints;
                    if (index < checkpointSpeeds.length && checkpointBlinkTimer > 0) {
                        int nearest = Integer.MAX_VALUE;
                        Car[] carList = cars;
                        for (int carNo = 0; carNo < carList.length; carNo++) {
                            Car car = carList[carNo];
                            if (car.isVisible() && car.getType() == 21) {
                                int gap = -car.getGap();
                                // Car 0 is taken whenever it qualifies; after that, the gap
                                // closest to zero wins and keeps its sign.
                                if (carNo == 0 || Math.abs(gap) < Math.abs(nearest)) {
                                    nearest = gap;
                                }
                            }
                        }
                        // A gap between 2.0 and 10.0 shows the next checkpoint's frame early.
                        if (nearest > 131072 && nearest < 655360) {
                            index++;
                        }
                    }
                    FrameRenderer.drawPart(g, 266, index, x, y);
                    return;
                }
                break;
            case 17:
                switch (phase) {
                    case 2:
                        for (int i = 0; i < indicatorCount; i++) {
                            // Frame i + 4 is the highlighted version for the current gear, and the
                            // indicators are stacked 10 pixels apart.
                            if (i == playerCar.getGear()) {
                                FrameRenderer.drawPart(g, 251, i + 4, x, y + i * 10);
                            } else {
                                FrameRenderer.drawPart(g, 251, i, x, y + i * 10);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 18:
                if (blinkTimer <= 0 || blinkTimer / 200 % 2 != 0) {
                    byte rank = getRank();
                    // Ranks map to frames in reverse: rank 3 (first place) is frame 0 and rank 1 is
                    // frame 2. Rank -1 draws nothing.
                    switch (rank) {
                        case 1:
                            FrameRenderer.drawPart(g, 256, 2, x, y);
                            break;
                        case 2:
                            FrameRenderer.drawPart(g, 256, 1, x, y);
                            break;
                        case 3:
                            FrameRenderer.drawPart(g, 256, 0, x, y);
                            break;
                        default:
                            break;
                    }
                    // Blink when the rank changes.
                    if (shownRank != rank) {
                        // A rank change is noticed only while the badge is shown, so a change
                        // during a hidden blink phase is picked up on the next visible tick.
                        blinkTimer = defaultBlinkTicks;
                        shownRank = rank;
                    }
                }
                return;
            case 20:
                return;
            case 21:
                return;
            case 23:
                switch (phase) {
                    case 0:
                        FrameRenderer.drawPart(g, 268, 0, x, y);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                if ((game.isFreeRide() && playerCar.hasState(2097152) || trackedCount > 0 || gaugeShowTime > 0) && resources.currentNode() == 41) {
                    int numFrames = FrameRenderer.getFrameCount(258);
                    int value = gaugeLevel;
                    // Frames 0 to 3 show negative values and frame 4 upward positive ones. With 12
                    // frames span is 7: +50.0 gives 4 + 3 = 7 and -50.0 gives 3 - 1 = 2, while
                    // magnitudes of 100.0 or more clamp to frames 11 and 0.
                    int span = numFrames - 3 - 2;
                    int absDistance;
                    if (value < 0) {
                        absDistance = FixedMath.div16(value, -6553600);
                    } else {
                        absDistance = FixedMath.div16(value, 6553600);
                    }
                    int clamped = Math.min(absDistance, 65536);
                    int gaugeFrame;
                    if (value < 0) {
                        gaugeFrame = 3 - (clamped * 3 >> 16);
                    } else {
                        gaugeFrame = 4 + (clamped * span >> 16);
                    }
                    // gaugeBlinkTimer moves any middle frame up by one, while the first and last
                    // frames stay as they are.
                    if (gaugeFrame > 0 && gaugeFrame < numFrames - 1 && gaugeBlinkTimer > 0) {
                        gaugeFrame++;
                    }
                    FrameRenderer.drawPart(g, 258, gaugeFrame, x, y);
                    int gaugeOuterFrame = 0;
                    // 4915200 is 75.0 in 16.16.
                    if (gaugeLevel > 4915200 && gaugeBlinkTimer > 0) {
                        gaugeOuterFrame++;
                    }
                    FrameRenderer.drawPart(g, 259, gaugeOuterFrame, x, y);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every key is reported as pressed, whatever key is passed.
     */
    public final boolean testCondition(int key) {
        return true;
    }

    public final void onCommand(int commandId, short value) {
        RaceCanvas canvas = game;
        switch (commandId) {
            case 7:
                renderer.scrollBy(1);
                break;
            case 8:
                renderer.scrollBy(-1);
                return;
            case 14:
                canvas.setSoundOn(true);
                return;
            case 15:
                canvas.setSoundOn(false);
                return;
            case 16:
                canvas.setVibrationEnabled(!RaceCanvas.isVibrationEnabled());
                return;
            case 17:
                canvas.setLabelsShown(!RaceCanvas.isLabelsShown());
                return;
            case 45:
                resources.enterNode(40);
                return;
            case 46:
                // When the race was won, this goes straight back to the menu; otherwise screen 56 is
                // opened instead.
                if (isRaceWon()) {
                    returnToMenu();
                    return;
                }
                resources.requestReplace(56);
                return;
            case 47:
                // The race is ended before the menu is entered.
                game.endRace();
                returnToMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame driver. It runs timers, key shortcuts and music first, then the current screen
     * unit's logic, then sounds. The countdowns at the end run only while isActive() is false.
     */
    public final void onTick(int delta) {
        RaceCanvas gameCanvas = super.game;
        this.resources.update(delta);
        if (refreshCooldown > 0) {
            refreshCooldown -= delta;
            // Restores the screen once when the cooldown expires, and only if something set
            // flagged. Clearing flagged keeps it from restoring again on later frames.
            if (refreshCooldown <= 0 && flagged) {
                this.resources.setCurrentIdle();
                flagged = false;
            }
        }
        if (this.resources.currentNode() == 41 || this.resources.currentNode() == 49) {
            if (gameCanvas.isKeyPressed(4)) {
                this.resources.requestReplace(42);
            } else if (gameCanvas.isKeyPressed(5)) {
                // Stage type 4 sends the second key to unit 44; all other stage types go to unit
                // 43.
                this.resources.requestReplace(raceType == 4 ? 44 : 43);
            }
        }
        // Music restarts on the first frame that lands on one of the listed units after muting.
        // Clearing isMuted means this happens only once per mute.
        if (isMuted) {
            switch (this.resources.currentNode()) {
                case 38:
                case 41:
                case 42:
                case 43:
                case 44:
                case 48:
                case 49:
                    super.game.playMusic(pickVariant());
                    isMuted = false;
                    interruptPaused = false;
                    break;
                default:
                    break;
            }
        }
        switch (this.resources.currentNode()) {
            case 36:
                // The loader does one step per update call, and only while no screen transition is
                // running. state climbs toward 100, and step 13 sets 100, which ends the loop
                // through this check.
                if (state < 100 && !this.resources.isBusy()) {
                    pauseForGc();
                    switch (loadStep) {
                        case 0:
                            effects2 = renderer.newBuilder();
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
                                final ResourceLoader loader = gameCanvas.getImageLoader();
                                trackData.reset();
                                final InputStream stream = loader.openResource(trackId);
                                final DataInputStream dataInputStream = new DataInputStream(stream);
                                final int[] point = scratchPoint;
                                final int[][] corners = cornerPoints;
                                // Every per-segment array below is sized by this count. A
                                // segment's index is also its id in trackData.addPoint and in the
                                // interpolation loop.
                                segmentCount = dataInputStream.readByte();
                                segmentHeights = new int[segmentCount];
                                segmentSceneryFlags = new short[segmentCount];
                                segmentTypes = new int[segmentCount];
                                // reversed and mirrored each flip the sign of a point's value. So
                                // do per-segment flips. Any two of them together cancel out.
                                final boolean reversed = gameCanvas.trackReversed(gameCanvas.currentTrack()) == 1;
                                final boolean mirrored = gameCanvas.trackMirrored(gameCanvas.currentTrack()) == 1;
                                zoneBounds = new VehicleModel[segmentCount];
                                final Blitter matrix = blitter;
                                for (int i = 0; i < segmentCount; ++i) {
                                    final int posX = dataInputStream.readInt();
                                    final int posZ = dataInputStream.readInt();
                                    final short angle = dataInputStream.readShort();
                                    final byte flags = dataInputStream.readByte();
                                    final boolean flipped = (flags & 0x1) != 0x0;
                                    final short type = ResourceIds.typeMap[dataInputStream.readShort()];
                                    segmentTypes[i] = type;
                                    // The matrix is shared and reset for every segment. The order
                                    // is translate, optional mirror, then rotate.
                                    matrix.reset();
                                    matrix.translate(posX, posZ);
                                    if (flipped) {
                                        matrix.mirror();
                                    }
                                    // The angle is shifted up by 16 bits and negated before
                                    // rotating.
                                    matrix.rotate(-(angle << 16));
                                    segmentHeights[i] = dataInputStream.readInt();
                                    segmentSceneryFlags[i] = dataInputStream.readShort();
                                    final int[][] points = gameCanvas.objectPoints(type);
                                    for (int j = 0; j < points.length; ++j) {
                                        System.arraycopy(points[j], 0, point, 0, 3);
                                        // w is 65536 so the translation part of the matrix is
                                        // applied to the point.
                                        point[3] = 65536;
                                        matrix.transform(point);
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
                                    matrix.transform(corners[0]);
                                    matrix.transform(corners[1]);
                                    matrix.transform(corners[2]);
                                    matrix.transform(corners[3]);
                                    // Mirrored tracks negate corner x after the transform,
                                    // matching the points above. Without this the boxes would sit
                                    // on the wrong side.
                                    if (mirrored) {
                                        corners[0][0] = -corners[0][0];
                                        corners[1][0] = -corners[1][0];
                                        corners[2][0] = -corners[2][0];
                                        corners[3][0] = -corners[3][0];
                                    }
                                    zoneBounds[i] = new VehicleModel();
                                    final int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
                                    final int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
                                    final int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
                                    final int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
                                    zoneBounds[i].minX = minX;
                                    zoneBounds[i].minZ = minZ;
                                    zoneBounds[i].maxX = maxX;
                                    zoneBounds[i].maxZ = maxZ;
                                }
                                pauseForGc();
                                // When flag bit 0x2 is set, recomputeTangents gets false as its first
                                // argument. The same bit later takes start and end from marker
                                // objects.
                                trackData.recomputeTangents((flagMask & 0x2) == 0x0, reversed);
                                final int pointCount = trackData.getSegmentCount();
                                pointHeights = new int[pointCount];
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
                                    if (segment != trackData.getTag(i)) {
                                        // The modulo makes the last segment interpolate toward
                                        // segment 0.
                                        nextSegment = ((segment = trackData.getTag(i)) + 1) % segmentCount;
                                        runIndex = 0;
                                        runLength = 0;
                                        for (int j = i; j < pointCount && segment == trackData.getTag(j); ++j) {
                                            ++runLength;
                                        }
                                    }
                                    // Worked example: with run length 4, run index steps 0 to 3,
                                    // so the run's points take the segment's own value plus 0, 1,
                                    // 2 and 3 steps toward the next segment's value.
                                    final int step = FixedMath.div16(segmentHeights[nextSegment] - segmentHeights[segment], runLength << 16);
                                    pointHeights[i] = segmentHeights[segment] + step * runIndex;
                                    ++runIndex;
                                }
                                final short objectCount = dataInputStream.readShort();
                                final int[] projected = scratchPoint;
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
                                    final byte zone = findZoneIndex(objPosX, objPosZ);
                                    // An object outside every zone keeps segment 0, position (0,
                                    // 0) and spawned false, the array defaults.
                                    if (zone != -1) {
                                        segments[i] = zone;
                                        trackData.findClosest(projected, objPosX, objPosZ, zone, reversed);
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
                                int end = trackData.getLength();
                                totalLaps = super.game.getLapCount();
                                // With flag bit 0x2, start and end come from the first type 18 and
                                // type 19 objects, and the stage has one lap. The track must then
                                // contain both types.
                                if ((flagMask & 0x2) != 0x0) {
                                    final int startIndex = RaceCanvas.indexOfByte(18, objType);
                                    start = objY[startIndex];
                                    final int endIndex = RaceCanvas.indexOfByte(19, objType);
                                    end = objY[endIndex];
                                    totalLaps = 1;
                                }
                                // the lap count the race and its HUD read
                                maxLaps = totalLaps;
                                startDistance = start;
                                finishDistance = end;
                                final int checkpointCount;
                                // Only stage type 3 gets checkpoint arrays. checkpointIds holds the
                                // objType index of each type 21 object, in file order. Each search
                                // starts just after the previous match.
                                if (raceType == 3 && (checkpointCount = RaceCanvas.checkpointCount(objType)) > 0) {
                                    checkpointIds = new int[checkpointCount];
                                    int index = -1;
                                    for (int i = 0; i < checkpointCount; ++i) {
                                        index = RaceCanvas.indexOfFrom(21, objType, index + 1);
                                        checkpointIds[i] = index;
                                    }
                                    checkpointSpeeds = new int[checkpointCount];
                                    passSpeeds = new int[checkpointCount];
                                }
                                // Counts objects of type 4 and 5 on the track, then adds the four
                                // counts from the game.
                                pickupTotal = 0;
                                for (int i = 0; i < objType.length; ++i) {
                                    if (objType[i] == 4 || objType[i] == 5) {
                                        ++pickupTotal;
                                    }
                                }
                                pickupTotal += super.game.pickupCount();
                                pickupTotal += super.game.bonusCount();
                                pickupTotal += super.game.extraCount();
                                pickupTotal += super.game.rewardCount();
                                dataInputStream.close();
                            } catch (IOException ex) {
                            }
                            // loadShortTables() fills scaleTable before it is read below.
                            loadShortTables();
                            // propScaleBase is the ratio of row 0 to row 63, and propScaleStep is the per-row step
                            // that spreads the rest of 1.0 over the 63 gaps between the 64 rows.
                            // rowCurveOffsets has one slot per row.
                            propScaleBase = FixedMath.div16(scaleTable[0] << 16, scaleTable[63] << 16);
                            propScaleStep = FixedMath.div16(0x10000 - propScaleBase, 63 << 16);
                            rowCurveOffsets = new int[64];
                            roadBandLengths = new int[16];
                            roadBandHeights = new int[16];
                            roadBandTops = new int[16];
                            roadBandLines = new int[16];
                            buildTanTable();
                            collectAssetFlags();
                            state = 35;
                            ++loadStep;
                            break;

                        case 3:
                            state = 40;
                            ++loadStep;
                            break;

                        case 4:
                            if (loadAssets(delta)) {
                                // Integer.MAX_VALUE keeps the spawn timer from running out during
                                // the remaining load steps.
                                loadDelay = Integer.MAX_VALUE;
                                ++loadStep;
                            }
                            break;

                        // There is no break here. Step 5 runs on into step 6 in the same call, so
                        // state jumps from 60 to 75 at once and loadStep rises by two.
                        case 5:
                            super.game.loadLayoutImages(4);
                            state = 60;
                            ++loadStep;

                        case 6:
                            raceLoaded = 1;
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
                            carFrames = gameCanvas.firstCarTable(car);
                            sparkFrames = gameCanvas.secondCarTable(car);
                            negativeSpinSequence = gameCanvas.firstCarValue(car);
                            positiveSpinSequence = gameCanvas.secondCarValue(car);
                            collisionSpark = new AnimSprite();
                            collisionSpark.setSequence(143, 16);
                            collisionSpark.setPlaying(false);
                            // The contact spark of the car physics is this sprite.
                            sparkAnim = collisionSpark;
                            carSprite = new AnimSprite();
                            carSprite.setSequence(carFrames[4], 20);
                            boostIcon = new AnimSprite();
                            boostIcon.setSequence(sparkFrames[4], 20);
                            // With no power-ups, sparkLatch is still created but gets no sequence, so
                            // later code can use it without a null check.
                            if (gameCanvas.powerUpCount() > 0) {
                                sparkLatch = new AnimSprite();
                                sparkLatch.setSequence(200, 20);
                                sparkLatch.setPlaying(false);
                            } else {
                                sparkLatch = new AnimSprite();
                            }
                            skidSprite = new AnimSprite();
                            skidSprite.setSequence(142, 4);
                            skidSprite.setPlaying(false);
                            offRoadSprite = new AnimSprite();
                            offRoadSprite.setSequence(215, 4);
                            offRoadSprite.setPlaying(false);
                            driftIcon = new AnimSprite();
                            driftIcon.setSequence(216, 4);
                            driftIcon.setPlaying(false);
                            blankSprite = new AnimSprite();
                            // The nitro overlay: its sequence is chosen per steering frame
                            // where it is drawn.
                            nitroSprite = new AnimSprite();
                            fastNitroSprite = new AnimSprite();
                            fastNitroSprite.setSequence(217, 4);
                            fastNitroSprite.setPlaying(false);
                            startLights = new AnimSprite();
                            freerideArrow = new AnimSprite();
                            mapFocusFrame = new AnimSprite();
                            buildShapes();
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
                            advanceNode();
                            break;

                        // Any loadStep outside 0 to 13 restarts loading from step 0 with state 0.
                        default:
                            loadStep = 0;
                            state = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                }
                input.update(delta);
                break;

            case 37:
                this.resources.requestReplace(38);
                break;

            case 38: {
                // Advances once the 3000 ms intro timer runs out.
                introDuration = 3000;
                roadBandCount = sumTrackSegments();
                // introTime counts milliseconds in the intro. Before 3000 ms it scales the
                // intro's progress to introProgress, reaching 52 << 16 at the end.
                introTime += delta;
                if (introTime < introDuration) {
                    introProgress = FixedMath.mul16(FixedMath.ratio(0, introDuration, introTime), 52 << 16);
                } else {
                    // advanceNode() runs on every frame that introTime is at or past 3000 while
                    // this unit stays current.
                    advanceNode();
                }
                fillCurveOffsets();
                break;
            }
            case 39:
                updateRace(delta);
                break;

            case 41:
            case 49:
                // Only stage type 7 uses the phase script below. Every other stage type just runs
                // the race.
                if (raceType != 7) {
                    updateRace(delta);
                    break;
                }
                // In phase 0 the race does not update. The next check moves the script to phase 24
                // in demo mode, or to phase 1 otherwise.
                if (phase != 0) {
                    updateRace(delta);
                }
                if (phaseTimer >= 0) {
                    phaseTimer -= delta;
                }
                if (raceType == 7 && phase == 0) {
                    setPhase(super.game.isDemoMode() ? 24 : 1);
                }
                switch (phase) {
                    case 1:
                        // Speed is compared with a 10-bit shift: 400 << 10 = 409600.
                        if (playerCar.speed() >= 400 << 10) {
                            setPhase(3);
                        }
                        break;

                    case 2:
                        if (phaseTimer <= 0) {
                            setPhase(3);
                        }
                        break;

                    case 3:
                        if (playerCar.isGrounded() && playerCar.speed() < 240 << 10) {
                            setPhase(4);
                        }
                        break;

                    case 4:
                        if (phaseTimer <= 0) {
                            setPhase(5);
                        }
                        break;

                    case 5:
                        // Here phaseTimer must go below zero, not just reach it. So a phase that
                        // ends with phaseTimer exactly 0 still waits one more tick.
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(6);
                        }
                        break;

                    case 6:
                        if (phaseTimer <= 0) {
                            setPhase(7);
                        }
                        break;

                    case 7:
                        if (holdDepth == 0) {
                            setPhase(8);
                        }
                        break;

                    case 8:
                        if (phaseTimer <= 0) {
                            setPhase(11);
                        }
                        break;

                    case 9:
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(10);
                        }
                        break;

                    case 10:
                        if (phaseTimer <= 0) {
                            setPhase(11);
                        }
                        break;

                    case 11:
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(12);
                        }
                        break;

                    case 12:
                        if (phaseTimer <= 0) {
                            setPhase(14);
                        }
                        break;

                    case 13:
                        // This phase waits until tutorialTimer drops to 0 or below, or until nitroMeter
                        // equals exactly 100 << 16.
                        if (tutorialTimer > 0 && nitroMeter != 100 << 16) {
                            break;
                        }
                        setPhase(14);
                        break;

                    case 14:
                        if (leadCar.offsetX() < 9 << 16) {
                            setPhase(15);
                        }
                        break;

                    case 15:
                        if (trackedCount > 0) {
                            setPhase(16);
                        }
                        break;

                    case 16:
                        if (phaseTimer <= 0) {
                            setPhase(17);
                        }
                        break;

                    case 17:
                        if (phaseTimer < 0) {
                            setPhase(18);
                        }
                        break;

                    case 18:
                        if (phaseTimer <= 0) {
                            setPhase(19);
                        }
                        break;

                    case 19:
                        if (phaseTimer < 0) {
                            setPhase(20);
                        }
                        break;

                    case 20:
                        if (phaseTimer <= 0) {
                            setPhase(23);
                        }
                        break;

                    case 21:
                        // Passes once the heading is within 5 << 16 of zero on either side.
                        if (Math.abs(0 - playerCar.heading()) <= 5 << 16) {
                            setPhase(22);
                        }
                        break;

                    case 22:
                        if (phaseTimer <= 0) {
                            setPhase(23);
                        }
                        break;

                    case 23:
                        // Phases 23 and 38 end the script. Phase 38 also calls
                        // RaceCanvas.finishTutorial(). Both do their work on every frame while
                        // unit 41 or 49 is current.
                        if (this.resources.currentNode() == 41 || this.resources.currentNode() == 49) {
                            returnToMenu();
                        }
                        break;

                    case 24:
                        if (phaseTimer < 0) {
                            setPhase(25);
                        }
                        break;

                    case 25:
                        if (phaseTimer <= 0) {
                            setPhase(26);
                        }
                        break;

                    case 26:
                        if (Math.abs(leadCar.offsetX()) < 8 << 16) {
                            setPhase(28);
                        }
                        break;

                    case 28:
                        if (Math.abs(leadCar.offsetX()) < 87381) {
                            setPhase(30);
                        }
                        break;

                    case 30:
                        if (gaugeLevel > 20 << 16) {
                            setPhase(31);
                        }
                        break;

                    case 31:
                        if (leadCar.offsetX() >= 2 << 16) {
                            setPhase(36);
                        }
                        break;

                    case 32:
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(33);
                        }
                        break;

                    case 33:
                        if (phaseTimer <= 0) {
                            setPhase(34);
                        }
                        break;

                    case 34:
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(35);
                        }
                        break;

                    case 35:
                        if (phaseTimer <= 0) {
                            setPhase(36);
                        }
                        break;

                    case 36:
                        if (phaseDone && phaseTimer < 0) {
                            setPhase(37);
                        }
                        break;

                    case 37:
                        if (phaseTimer <= 0) {
                            setPhase(38);
                        }
                        break;

                    case 38:
                        if (this.resources.currentNode() == 41 || this.resources.currentNode() == 49) {
                            returnToMenu();
                            RaceCanvas.finishTutorial();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 42:
            case 43:
            case 44:
                // endScreenTime counts milliseconds spent on the end screen. For 4000 ms the cars
                // keep moving; after that the stage finishes.
                endScreenTime += delta;
                if (endScreenTime < 4000) {
                    // The frame index uses time times 64: at 4000 ms that is 256000.
                    currentFrame = bucketOf(endScreenTime << 6);
                    // On stage type 4, unit 42 slows the player car. Every other case speeds it
                    // up.
                    if (raceType == 4 && this.resources.currentNode() == 42) {
                        playerCar.slowDown(1024);
                    } else {
                        playerCar.speedUp(1024);
                    }
                    updateCars(delta);
                    updateView(delta);
                    endReached = false;
                    break;
                }
                // endReached makes sure advanceNode() runs only once after the 4000 ms. Each frame
                // before that resets it.
                if (!endReached) {
                    endReached = true;
                    advanceNode();
                }
                break;

            case 50:
                gameCanvas.stopRace();
                this.resources.setModeWait(0, 6);
                break;

            default:
                break;
        }
        updateStateBits(delta);

        if (!isActive()) {
            if (isVibrating) {
                isVibrating = false;
            }
            elapsed += delta;
            contactTimer += delta;
            // These timers count down only while the scene is not active. eventTime and
            // effectTime are clamped at 0. messageTimer, cooldown, gaugeBlinkTimer and gaugeShowTime
            // can end below zero.
            if (messageTimer >= 0) {
                messageTimer -= delta;
            }
            if (eventTime > 0) {
                eventTime -= delta;
                if (eventTime < 0) {
                    eventTime = 0;
                }
            }
            if (effectTime > 0) {
                effectTime -= delta;
                if (effectTime < 0) {
                    effectTime = 0;
                }
            }
            if (cooldown > 0) {
                cooldown -= delta;
            }
            // gaugeBlinkTimer forms a sawtooth. It climbs by delta until it passes 300, then drops by
            // 600. For example, 310 drops to -290 and then climbs again.
            if (gaugeBlinkTimer > 300) {
                gaugeBlinkTimer -= 600;
            } else {
                gaugeBlinkTimer += delta;
            }
            if (gaugeShowTime > 0) {
                gaugeShowTime -= delta;
            }
            // Returning here means isVibrating is set only on frames when the scene is active.
            return;
        }
        if (!isVibrating) {
            isVibrating = true;
        }
    }

    /**
     * Runs one frame in a fixed order: player power and lateral motion, off-road and air state,
     * effect animations, then updateCars, sorting, and the pairwise car contact pass. Constants
     * read as 16.16 fixed point with 65536 as 1.0, as the 100 << 16 air cap and the 70% comment
     * show. The fractions quoted below follow that reading.
     */
    private void updatePhysics(int t) {
        RaceScene self = this;
        Car userCar = this.playerCar;
        // 时间步长因子
        int timeStep = t << 6;
        int speedFactor = self.playerCar.getSpeedFactor();

        int power = self.steerPower;

        // The power ceiling is mass / speed factor, but never above mass << 3. A zero speed factor
        // would divide by zero, so that case takes the ceiling directly.
        int maxPower;
        if (speedFactor == 0) {
            maxPower = self.mass << 3;
        } else {
            maxPower = Math.min(FixedMath.div16(self.mass, speedFactor), self.mass << 3);
        }

        // Keys 1 and 2 push power in opposite directions. With neither key down, power decays
        // toward zero by brakePower and is clamped so it never crosses zero. None of this runs
        // while flag 0x400 is set and the car is stopped.
        if (!self.playerCar.hasFlag(0x400) || self.playerCar.getSpeed() > 0) {
            if (self.isKeyDown(1)) {
                power -= FixedMath.mul16(self.turnRate, timeStep);
                if (power < -maxPower) {
                    power = -maxPower;
                    // Sound 7 plays once per stretch at the cap. The latch stays set until the
                    // check below clears it.
                    if (!self.limitSoundPlayed) {
                        self.game.playSound(7);
                    }
                    self.limitSoundPlayed = true;
                }
            } else if (self.isKeyDown(2)) {
                power += FixedMath.mul16(self.turnRate, timeStep);
                if (power > maxPower) {
                    power = maxPower;
                    if (!self.limitSoundPlayed) {
                        self.game.playSound(7);
                    }
                    self.limitSoundPlayed = true;
                }
            } else {
                if (power != 0) {
                    if (power > 0) {
                        power -= FixedMath.mul16(self.brakePower, timeStep);
                        if (power < 0) {
                            power = 0;
                        }
                    } else { // power < 0
                        power += FixedMath.mul16(self.brakePower, timeStep);
                        if (power > 0) {
                            power = 0;
                        }
                    }
                }
            }

            // The latch clears when brake changes sign from its previous frame value or is zero. A
            // new limit hit can then sound again.
            if ((self.lastBrake < 0 && self.brake > 0) || (self.lastBrake > 0 && self.brake < 0) || self.brake == 0) {
                self.limitSoundPlayed = false;
            }

            self.lastBrake = self.brake;
        }

        // The 70% cut applies only when power pushes further past the bound on its own side. Power
        // pointing back toward the range is left unchanged.
        int offsetNow = userCar.getOffset();
        int minOffset = userCar.getMinOffset();
        int maxOffset = userCar.getMaxOffset();
        // 超出边界时衰减到70%
        if ((power > 0 && offsetNow >= maxOffset) || (power < 0 && offsetNow <= minOffset)) {
            power = FixedMath.mul16(power, 45875);
        }

        self.steerPower = power;

        // The heading offset is one eighth of the steering power, with the opposite sign.
        self.headingOffset = -(power >> 3);

        // 更新移动物体的状态
        userCar.updateMotion();

        // 计算转向角
        speedFactor = userCar.getSpeedFactor();
        // Must read the speed factor after updateMotion. The turn term is steerPower / mass * speed
        // factor * 2.0 * timeStep.
        int turn = FixedMath.mul16(FixedMath.mul16(FixedMath.mul16(FixedMath.div16(self.steerPower, self.mass), speedFactor), 131072), timeStep);

        int curve = userCar.getCurve();
        int lateralTarget = userCar.getCurve();

        // 弯道产生的横向偏移
        if (lateralTarget == 0) {
            lateralTarget = 0;
        } else {
            // Curve force comes from curveForce indexed by |curve|, so every curve value must stay
            // within that table. The force is scaled by speed * ~0.148 and gets the sign opposite
            // to the curve.
            int speedPart = FixedMath.mul16(userCar.getSpeed(), 9709);
            int force = FixedMath.mul16(curveForce[Math.abs(lateralTarget)], speedPart);
            lateralTarget = lateralTarget > 0 ? -force : force;
        }

        // lateralTarget is now a per-frame target. lateralG is compared against it, so lateralG is held in the
        // same per-frame units.
        lateralTarget = FixedMath.mul16(lateralTarget, timeStep);

        // 转向加速  / 回正加速
        if ((curve < 0 && self.isKeyDown(1)) || (curve > 0 && self.isKeyDown(2))) {
            // Holding the key that matches the curve sign scales the curve force by counterSteer *
            // 0.8.
            lateralTarget = FixedMath.mul16(FixedMath.mul16(lateralTarget, self.counterSteer), 52428);
        }

        int approachRate;
        // Approach rate of lateralG toward lateralTarget: 0.225 per unit of timeStep on a straight, 0.75 on a curve.
        if (curve == 0) {
            approachRate = 14745;
        } else {
            approachRate = 49152;
        }

        // When the target flips sign, lateralG restarts from zero instead of unwinding through the
        // old direction.
        if ((lateralTarget < 0 && self.lateralG > 0) || (lateralTarget > 0 && self.lateralG < 0)) {
            self.lateralG = 0;
        }

        // Moves lateralG toward lateralTarget by at most approachRate * timeStep and clamps it, so it never overshoots lateralTarget.
        if (self.lateralG < lateralTarget) {
            self.lateralG += FixedMath.mul16(approachRate, timeStep);
            if (self.lateralG > lateralTarget) {
                self.lateralG = lateralTarget;
            }
        } else if (self.lateralG > lateralTarget) {
            self.lateralG -= FixedMath.mul16(approachRate, timeStep);
            if (self.lateralG < lateralTarget) {
                self.lateralG = lateralTarget;
            }
        }

        int oldOffset = userCar.getOffset();
        // Reduced grip halves the steering term only. The curve force and the push still apply in
        // full.
        int gripTurn = userCar.isGripReduced() ? (turn >> 1) : turn;
        int pos = oldOffset + gripTurn;

        pos = pos + self.lateralG + FixedMath.mul16(userCar.getLateralPush(), timeStep);
        // 处理漂移加成系数
        if (self.driftBoost != 0) {
            // A boost set by a boss side contact adds its share this frame. It then decays toward
            // zero by 0.6 per unit of timeStep and never crosses zero.
            int boost = FixedMath.mul16(self.driftBoost, timeStep);
            pos = pos + boost;
            if (self.driftBoost > 0) {
                self.driftBoost -= FixedMath.mul16(39321, timeStep);
                if (self.driftBoost < 0) {
                    self.driftBoost = 0;
                }
            } else {
                self.driftBoost += FixedMath.mul16(39321, timeStep);
                if (self.driftBoost > 0) {
                    self.driftBoost = 0;
                }
            }
        }

        // Lateral speed is this frame's displacement divided by timeStep, taken before driftBoost
        // decays further next frame.
        userCar.setLateralSpeed(FixedMath.div16(pos - oldOffset, timeStep));

        self.scrollRoad(userCar.getLateralSpeed());
        userCar.setOffset(pos);

        // 是否脱离道路
        boolean offRoad = false;
        // The road half-width is 72089 (~1.1) either side. The same bound is reused for the edge
        // effects below.
        if (!(pos >= -72089 && pos <= 72089)) {
            offRoad = true;
        }

        boolean drifting = false;

        // 漂移判断
        if ((curve < 0 && pos < -32768) || (curve > 0 && pos > 32768)) {
            // A drift is an offset beyond 0.5 on the same side as the curve sign.
            drifting = true;
        }

        // Any curve change resets both counters, including a return to a straight. Counting
        // happens only while on a curve.
        if (curve != self.lastCurve) {
            self.lastCurve = curve;
            self.driftFrames = 0;
            self.gripFrames = 0;
        }

        if (curve != 0) {
            if (drifting) {
                self.driftFrames++;
            } else {
                self.gripFrames++;
            }
        }

        // Off road while trackedCount > 0 triggers the first tracked car with intensity above
        // ~0.1. It does this at most once, because collisionHandled is never cleared in this
        // method.
        if (offRoad) {
            userCar.setFlag(2048);
            if (self.trackedCount > 0) {
                if (!self.collisionHandled) {
                    for (int i = 0; i < 4; i++) {
                        Car r = self.trackedCars[i];
                        if (r != null && r.getIntensity() > 6553) {
                            r.trigger();
                            self.collisionHandled = true;
                            break;
                        }
                    }
                }
            }
        } else {
            userCar.clearFlag(2048);
        }

        // cooldown counts down in raw t, not in timeStep units.
        if (self.cooldown > 0) {
            self.cooldown -= t;
            if (self.cooldown < 0) {
                self.cooldown = 0;
            }
        }

        // Nitro start
        if (self.playerCar.isAirborne() && !self.nitroBurning && self.raceLoaded > 0) {
            // Nitro start is taken only on the rising edge, and only while raceLoaded > 0. nitroBurning
            // keeps it from repeating each frame in the air.
            self.nitroBurning = true;
            self.game.startSound(9, true);
            self.takeoffHeight = self.playerCar.getAirHeight();
            self.game.addStat(0x20000, 1);
        }
        else if (!self.playerCar.isAirborne()) {
            // When the nitro stops, the shake offsets written while it burned are zeroed.
            if (self.nitroBurning) {
                self.nitroBurning = false; // nitro ended
                for (int axis = 0; axis < 3; axis++)
                    self.nitroShakeOffsets[axis] = 0; // clear the nitro shake
            }

            // The nitro meter recharges while the nitro is off, at 36044 per unit of timeStep, and is
            // capped at 6553600 (100.0).
            if (self.canBoost() && self.nitroMeter < (100 << 16)) {
                // 上限为 100
                int charged = FixedMath.mul16(36044, timeStep);
                charged += self.nitroMeter;
                if (charged > (100 << 16)) {
                    charged = (100 << 16);
                }
                self.nitroMeter = charged;
            }
        } else {
            // While the nitro burns the meter drains about 30 times faster than it recharges (1091829
            // vs 36044). Running out ends the nitro.
            self.nitroMeter -= FixedMath.mul16(1091829, timeStep);
            if (self.nitroMeter < 0) {
                self.nitroMeter = 0;
                self.playerCar.setAirborne(false); // the meter ran out
            }

            // Compares heights in raw units. A drop of more than 1 below the takeoff height
            // counts.
            if (self.takeoffHeight - self.playerCar.getAirHeight() > 1) {
                self.game.addStat(0x10, 1); // 减速触发
            }
        }

        speedFactor = self.playerCar.getSpeedFactor();
        boolean airborne = self.playerCar.isAirborne();
        boolean fastAir = airborne && (speedFactor > 39321);

        // Starts on takeoff and stops on landing. Frames are advanced only while the car is
        // rising, so start and stop frames do not advance.
        if (airborne && !self.nitroSprite.isActive()) {
            self.nitroSprite.setPlaying(true);
        } else if (!airborne && self.nitroSprite.isActive()) {
            self.nitroSprite.setPlaying(false);
        } else if (airborne && self.playerCar.isRising()) {
            self.nitroSprite.update(t);
        }

        // Same latch pattern for fast air (speed factor above ~0.6), but it advances on every fast
        // airborne frame.
        if (fastAir && !self.fastNitroSprite.isActive()) {
            self.fastNitroSprite.setPlaying(true);
        } else if (!fastAir && self.fastNitroSprite.isActive()) {
            self.fastNitroSprite.setPlaying(false);
        } else if (fastAir) {
            self.fastNitroSprite.update(t);
        }

        if (airborne) {
            // If the lerp reaches its 12582912 end, each of the three offsets falls in ±1536
            // (12582912 >> 13).
            int shakeScale = FixedMath.lerp(0, 12582912, self.playerCar.getShakeLevel() << 6);
            for (int i = 0; i < 3; i++) {
                self.nitroShakeOffsets[i] = self.game.randomRange(-(shakeScale >> 13), shakeScale >> 13);
            }
        }

        // Effect flags in priority order: crashed or spinning, outside the road, slow braking,
        // fast cornering with the matching key.
        Car ownCar = self.playerCar;
        int carCurve = ownCar.getCurve();
        int carOffset = ownCar.getOffset();

        boolean edgeLeft = false;
        boolean edgeRight = false;
        boolean slideRight = false;
        boolean slideLeft = false;

        if (ownCar.isCrashed() || ownCar.isSpinning()) {
            if (ownCar.isSpinning()) {
                slideRight = true;
                slideLeft = true;
            }
        } else if (carOffset < -72089 || carOffset > 72089) {
            // 出界
            if (ownCar.getSpeed() > 122880) {
                // Edge effects need speed above 122880 (1.875). Going more than 0.3 past the edge
                // sets both edge flags.
                if (carOffset < -72089) {
                    int excess = -72089 - carOffset;
                    edgeLeft = true;
                    if (excess > 19660) edgeRight = true;
                } else {
                    int excess = carOffset - 72089;
                    edgeRight = true;
                    if (excess > 19660) edgeLeft = true;
                }
            }
        } else if (ownCar.isBraking() && !ownCar.isAccelerating() && ownCar.getSpeedFactor() < 13107) {
            slideRight = true;
            slideLeft = true;
        } else if (carCurve != 0 && ownCar.getSpeed() > 368640) {
            if (carCurve < -1 && self.isKeyDown(1)) {
                slideLeft = true;
            } else if (carCurve > 1 && self.isKeyDown(2)) {
                slideRight = true;
            }
        } else {
            slideRight = false;
            slideLeft = false;
        }

        // Edge effects drive offRoadSprite and override skidSprite. Both animations are updated every frame,
        // playing or not.
        boolean edgeEffect = edgeLeft || edgeRight;
        boolean slideEffect = slideRight || slideLeft;
        if (edgeEffect && !self.offRoadSprite.isActive()) {
            self.offRoadSprite.setPlaying(true);
        }
        if (slideEffect && !edgeEffect && !self.skidSprite.isActive()) {
            self.skidSprite.setPlaying(true);
        }

        if (!edgeEffect && self.offRoadSprite.isActive()) {
            self.offRoadSprite.setPlaying(false);
        }
        if ((!slideEffect || edgeEffect) && self.skidSprite.isActive()) {
            self.skidSprite.setPlaying(false);
        }
        self.skidSprite.update(t);
        self.offRoadSprite.update(t);

        // Wheel spin restarts from zero when the key direction reverses. It grows by timeStep per frame
        // while a key is held and is zero with no key.
        int newSpin = self.wheelSpin;
        if (self.isKeyDown(1)) {
            if (newSpin > 0) {
                newSpin = 0;
            }
            newSpin -= FixedMath.mul16(65536, timeStep);
        } else if (self.isKeyDown(2)) {
            if (newSpin < 0) {
                newSpin = 0;
            }
            newSpin += FixedMath.mul16(65536, timeStep);
        } else {
            newSpin = 0;
        }

        self.wheelSpin = newSpin;

        // 记录最高速度
        int playerSpeed = userCar.getSpeed();
        // Only a new best speed adds to stat 0x8000, by speed >> 12. For example, 6.0 (393216)
        // adds 96.
        if (playerSpeed > userCar.getBestSpeed()) {
            userCar.setBestSpeed(playerSpeed);
            this.game.addStat(0x8000, playerSpeed >> 12);
        }

        if (this.resources.currentNode() == 41 && playerSpeed == 0 && !userCar.hasFlag(0x400)) {
            this.game.startSound(7, true);
        }

        // Hysteresis: on above 9.0 while not airborne, off below 1.0, unchanged in between.
        if (playerSpeed > 589824 && !this.highSpeed && !this.nitroBurning) {
            this.highSpeed = true;
        } else if (this.highSpeed && playerSpeed < 65536) {
            this.highSpeed = false;
        }

        // updateCars runs before the sort. The contact pass then sees this frame's positions.
        updateCars(t);

        sortByPosition();

        if (this.aiCars != null) {
            sortStandings();
        }

        RaceScene race = this;
        RaceCanvas game = this.game;
        Car[] all = race.cars;
        int count = all.length;
        // The player's side limits from a contact hold for the next frame's steering; the pass
        // below sets them again while the cars still touch.
        race.playerCar.prepare();

        // Each active car without flag 1 << 4 checks the next three active cars in array order.
        // Indices wrap, so the last cars are paired with the first. Flag 1 << 4 cars can still be
        // the b side. postUpdate runs for every active car either way.
        for (int idx = 0; idx < count; idx++) {
            Car a = all[idx];
            if (a.isActive()) {
                if (!a.hasFlag(1 << 4)) {
                    int checked = 0;
                    int step = 0;
                    // 与后面最多3辆有效车辆做碰撞检测
                    while (checked < 3) {
                        // The loop stops if the scan wraps back to idx. With four or fewer active
                        // cars, the same pair can be tested from both ends in one frame.
                        int j = idx + step + 1;
                        if (j >= count) {
                            j -= count;
                        }
                        if (j == idx) break;
                        Car b = all[j];
                        if (b.isActive()) {
                            boolean notifyBoth = true;
                            checked++;

                            boolean touching = false;
                            if (a.isCollidable() && b.isCollidable()) {
                                final int ELEVATION_LIMIT = 196608;
                                final int DIST_LIMIT = 58982;

                                // Contact needs both elevations at most 196608 and b from 0 to 0.9
                                // ahead of a. The lateral gap must also be at most 0.9, and only
                                // then are the corners compared.
                                if (a.getElevation() > ELEVATION_LIMIT || b.getElevation() > ELEVATION_LIMIT) {
                                } else {
                                    int distZ = a.distanceTo(b);
                                    if (distZ > DIST_LIMIT || distZ < 0) {
                                    } else {
                                        int lateralGap = Math.abs(a.lateralDistanceTo(b));
                                        if (lateralGap > DIST_LIMIT) {
                                        } else {
                                            // Overwrites the shared corner buffers. The overlap
                                            // test below must read them before the next pair
                                            // refills them.
                                            race.fillCorners(a, race.cornersA);
                                            race.fillCorners(b, race.cornersB);

                                            int[] ca = race.cornersA;
                                            int[] cb = race.cornersB;

                                            // Treats [0],[1] as minima and [2],[3] as maxima.
                                            // Touching edges count as overlap.
                                            touching = !(ca[1] > cb[3] || cb[1] > ca[3] || ca[0] > cb[2] || cb[0] > ca[2]);
                                        }
                                    }
                                }
                            }

                            // Any contact involving a human vibrates and sets hornCooldown, which
                            // blocks the near-miss event below.
                            if (touching) {
                                if (a.isHuman() || b.isHuman()) {
                                    game.vibrate();
                                    race.hornCooldown = 500;
                                }
                                if (b.hasFlag(1 << 4)) {
                                    int typeB = b.getType();
                                    // Reduces to: a is human, or chase mode, or a has flag 1 and
                                    // b's type is neither 23 nor 24. When false, this contact
                                    // gives no sound, speed change or onCollide.
                                    notifyBoth = !(!a.isHuman() && !game.isChaseMode()
                                            && (!a.hasFlag(1) || a.isHuman() || typeB == 24 || typeB == 23));
                                    if (notifyBoth) {
                                        if (b.getType() == 24) {
                                            race.game.playSound(11);
                                        } else {
                                            race.game.playSound(10);
                                        }
                                        a.setHit(true);
                                        b.setHit(true);
                                        // a keeps (1 - w) of its speed and b gets a's new speed *
                                        // 1.1, or 0 when w is 0. For example, w = 0.25 and a at
                                        // 6.0 give a 4.5 and b ~4.95. The player keeps full speed
                                        // against a car with status Integer.MIN_VALUE.
                                        int w = race.game.getDamageRatio(b.getType());
                                        int keep = 65536 - w;
                                        int factor = w > 0 ? 72089 : 0;
                                        Car player = race.playerCar;
                                        if (a == player) {
                                            race.onPlayerHit();
                                            race.cleanRun = false;
                                        }
                                        int speedOfA = a.getSpeed();
                                        int newSpeedA = a == player && b.hasStatus(Integer.MIN_VALUE) ? speedOfA
                                                : Math.max(0, FixedMath.mul16(speedOfA, keep));
                                        int newSpeedB = Math.max(0, FixedMath.mul16(newSpeedA, factor));
                                        a.setSpeed(newSpeedA);
                                        b.setSpeed(newSpeedB);
                                        if (w > 32768) {
                                            a.playCrash(6, 1);
                                        }
                                        if (w > 0) {
                                            b.explode();
                                        }
                                    }
                                } else {
                                    Car player = race.playerCar;

                                    int widthA = a.getWidth();
                                    int lengthA = a.getLength();
                                    int widthB = b.getWidth();
                                    int lengthB = b.getLength();
                                    // The track joins end to start, so a gap longer than half the
                                    // track is taken the other way. For example, with length 1000,
                                    // dz 900 becomes -100.
                                    int trackLength = race.trackData.getLength();
                                    int dx = b.getPosX() - a.getPosX();
                                    int dz = b.getPosZ() - a.getPosZ();

                                    // 赛道首尾相接，取较短的距离
                                    if (Math.abs(dz) > (trackLength >> 1)) {
                                        if (dz > 0) {
                                            dz -= trackLength;
                                        } else {
                                            dz += trackLength;
                                        }
                                    }
                                    boolean involvesPlayer = false;
                                    if (a == player || b == player) {
                                        involvesPlayer = true;
                                    }

                                    a.setHit(true);
                                    b.setHit(true);

                                    if ((a.isHuman() || b.isHuman()) && !race.sparkAnim.isActive()) {
                                        // The spark sits midway between the two screen x values
                                        // and 12 above b's screen y. It is mirrored when a is the
                                        // human car, and skipped while the previous spark still
                                        // plays.
                                        race.sparkX = a.getScreenX() + b.getScreenX() >> 1;
                                        if (a.isHuman()) {
                                            race.sparkFlipped = true;
                                            race.sparkY = b.getScreenY() - 12;
                                        } else if (b.isHuman()) {
                                            race.sparkFlipped = false;
                                            race.sparkY = b.getScreenY() - 12;
                                        }
                                        race.sparkAnim.setSequence(143, 16);
                                        race.sparkAnim.setPlaying(true);
                                        // drawn where the spark sprite is drawn
                                        race.sparkDrawX = race.sparkX;
                                        race.sparkDrawY = race.sparkY;
                                    }

                                    int severity;
                                    // Lateral overlap (|dx| below the mean width) with a
                                    // longitudinal gap above the mean length is a nose-to-tail
                                    // hit. Everything else is handled as a side hit.
                                    if (Math.abs(dx) < widthA + widthB >> 1 && Math.abs(dz) > lengthA + lengthB >> 1) {
                                        // 正面追尾
                                        int offsetA = a.getOffset();
                                        int offsetB = b.getOffset();
                                        int crashA;
                                        int crashB;
                                        int dirA;
                                        int dirB;
                                        // Same direction: b's crash code is 5 below level 40 and 6
                                        // from level 40. Both cars fall toward the side b is on.
                                        if (Car.sameDirection(a, b)) {
                                            crashA = 6;
                                            if (race.game.getPlayerCar() < 40) {
                                                crashB = 5;
                                            } else {
                                                crashB = 6;
                                            }
                                            dirB = dirA = offsetB > offsetA ? 1 : 0;
                                            // a gets crash code 11 when it has flag 1 << 2 and is
                                            // above 7.5 against a direction-1 car whose behavior
                                            // is not 8 or 9.
                                            if (a.hasFlag(1 << 2)) {
                                                if (b.getBehavior() != 8 && b.getBehavior() != 9
                                                        ? b.getDirection() == 1 && a.getSpeed() > 491520 : false) {
                                                    crashA = 11;
                                                }
                                            }
                                        } else {
                                            crashA = 6;
                                            crashB = 7;
                                            dirA = offsetB < offsetA ? 1 : 0;
                                            dirB = dirA == 0 ? 1 : 0;
                                        }

                                        // Flag 1 << 23 cars take applyHeavyImpact instead of a
                                        // crash animation. -1 marks the animation as skipped.
                                        if (a.hasFlag(1 << 23) || b.hasFlag(1 << 23)) {
                                            if (a.hasFlag(1 << 23)) {
                                                applyHeavyImpact(a, b);
                                                crashA = -1;
                                            }
                                            if (b.hasFlag(1 << 23)) {
                                                applyHeavyImpact(b, a);
                                                crashB = -1;
                                            }
                                        }

                                        if (crashA != -1) {
                                            a.playCrash(crashA, dirA);
                                        }
                                        if (crashB != -1) {
                                            b.playCrash(crashB, dirB);
                                        }
                                        // Holds the player's code when a is the player, otherwise
                                        // b's code, even if b is not the player. The boss reward
                                        // check below ignores code 7.
                                        severity = a == race.playerCar ? crashA : crashB;

                                        int speedOfA = a.speed();
                                        int speedOfB = b.speed();

                                        // The same crash-11 condition gives the player a bonus
                                        // instead of onPlayerHit.
                                        if (a == player) {
                                            if (b.getBehavior() != 8 && b.getBehavior() != 9
                                                    ? b.getDirection() == 1 && race.playerCar.getSpeed() > 491520 : false) {
                                                race.playerCar.setCrashState(11);
                                                race.game.addBonus(8192);
                                            } else {
                                                race.onPlayerHit();
                                            }
                                        }

                                        int newB;
                                        int newA;
                                        if (!a.hasFlag(1 << 23) && !b.hasFlag(1 << 23)) {
                                            // Same direction with b not the player: a keeps 0.3 of
                                            // its speed and b gets a's full speed negated. b is
                                            // placed half a's length plus 0.1 ahead. For example,
                                            // a at 6.0 gives a ~1.8 and b -6.0. When b is the
                                            // player, speeds are left alone.
                                            if (Car.sameDirection(a, b)) {
                                                if (b != race.playerCar) {
                                                    newA = FixedMath.mul16(speedOfA, 19660);
                                                    newB = -FixedMath.mul16(speedOfA, 65536);
                                                    a.setSpeed(newA);
                                                    b.setSpeed(newB);
                                                    b.setDepth(a.getDistance() + (a.getHalfLength() + 6553));
                                                }
                                            } else {
                                                // 异向
                                                // (the player as a took its hit or bonus above)
                                                if (b == player) {
                                                    race.onPlayerHit();
                                                }
                                                // Opposite direction: a takes 0.9 of b's speed, and
                                                // b keeps its own speed plus 0.05 of a's.
                                                newA = Math.max(0, FixedMath.mul16(speedOfB, 58982));
                                                newB = speedOfB + Math.max(0, FixedMath.mul16(speedOfA, 3276));
                                                if (b != player) {
                                                    int lateralA = a.getOffset();
                                                    int lateralB = b.getOffset();
                                                    // The sideways push grows with the offset gap
                                                    // divided by 0.3, capped at 1.0, and points away
                                                    // from a. For example, a 0.15 gap gives half of 3.3,
                                                    // about 1.65.
                                                    int ratio = Math.min(FixedMath.div16(Math.abs(lateralA - lateralB), 19660), 65536);
                                                    if (lateralA > lateralB) {
                                                        b.push(-FixedMath.mul16(216268, ratio));
                                                    } else {
                                                        b.push(FixedMath.mul16(216268, ratio));
                                                    }
                                                }
                                                a.setSpeed(newA);
                                                b.setSpeed(newB);
                                                b.setDepth(a.getDistance() + (a.getHalfLength() + 6553));
                                            }
                                        } else {
                                            // 重型车辆参与碰撞
                                            Car heavy;
                                            // base is the other car's speed. The other car ends at
                                            // 0.55 * base. The heavy car gets -0.8 * base in the
                                            // same direction, or 0.965 * base in the opposite
                                            // direction.
                                            Car other;
                                            int base;
                                            if (a.hasFlag(1 << 23)) {
                                                heavy = a;
                                                other = b;
                                                base = speedOfB;
                                            } else {
                                                heavy = b;
                                                other = a;
                                                base = speedOfA;
                                            }
                                            int heavySpeed = FixedMath.mul16(base, 52428);
                                            int otherSpeed = FixedMath.mul16(base, 36044);
                                            if (Car.sameDirection(heavy, other)) {
                                                newB = -heavySpeed;
                                            } else {
                                                newB = heavySpeed + FixedMath.mul16(otherSpeed, 19660);
                                            }
                                            // The heavy car is pushed by 2.2 * 0.16 * base, away
                                            // from the other car's offset. For example, base 6.0
                                            // gives ~2.11.
                                            int heavyOffset = heavy.getOffset();
                                            int otherOffset = other.getOffset();
                                            int heavyPush = FixedMath.mul16(144179, FixedMath.mul16(base, 10485));
                                            if (heavyOffset > otherOffset) {
                                                heavy.push(heavyPush);
                                            } else {
                                                heavy.push(-heavyPush);
                                            }
                                            if (a == heavy) {
                                                newA = newB;
                                                newB = otherSpeed;
                                            } else {
                                                newA = otherSpeed;
                                            }
                                            a.setSpeed(newA);
                                            b.setSpeed(newB);
                                            b.setDepth(a.getDistance() + (a.getHalfLength() + 6553));
                                        }
                                    } else {
                                        // 侧面碰撞
                                        int curveA = a.getCurve();
                                        int offsetA = a.getOffset();
                                        int offsetB = b.getOffset();
                                        int sideA = a.getLateralSpeed();
                                        int sideB = b.getLateralSpeed();
                                        int absA = Math.abs(sideA);
                                        int absB = Math.abs(sideB);
                                        int sideSpeedDiff = Math.abs(sideA - sideB);
                                        Car left;
                                        Car right;
                                        if (offsetA > offsetB) {
                                            left = b;
                                            right = a;
                                        } else {
                                            left = a;
                                            right = b;
                                        }
                                        Car outer = null;
                                        if (curveA > 0) {
                                            outer = left;
                                        } else if (curveA < 0) {
                                            outer = right;
                                        }

                                        // Side severity comes from the lateral speed difference:
                                        // below 1.0 gives 0, below 2.0 gives 1, else 2.
                                        if (sideSpeedDiff < 65536) {
                                            severity = 0;
                                        } else if (sideSpeedDiff < 131072) {
                                            severity = 1;
                                        } else {
                                            severity = 2;
                                        }

                                        // The car moving sideways faster drops one level. -1 means
                                        // its animation is skipped.
                                        int levelA = severity;
                                        int levelB = severity;
                                        if (absA > absB) {
                                            levelA--;
                                        } else if (absB > absA) {
                                            levelB--;
                                        }

                                        // Below level 40, the outer car on a curve gets level 2
                                        // when faster than 5.0 and severity is under 2. The outer
                                        // car is the left car when curve > 0 and the right car
                                        // when curve < 0.
                                        if (outer != null && race.game.getPlayerCar() < 40 && outer.getSpeed() > 327680 && severity < 2) {
                                            if (a == outer) {
                                                levelA = 2;
                                            } else {
                                                levelB = 2;
                                            }
                                        }

                                        if (a.hasFlag(1 << 23)) {
                                            applyHeavyImpact(a, b);
                                        } else if (b.hasFlag(1 << 23)) {
                                            applyHeavyImpact(b, a);
                                        } else {
                                            int dirA;
                                            int dirB;
                                            if (a == left) {
                                                dirA = 1;
                                                dirB = 0;
                                            } else {
                                                dirA = 0;
                                                dirB = 1;
                                            }
                                            if (levelA != -1) {
                                                a.playCrash(levelA, dirA);
                                            }
                                            if (levelB != -1) {
                                                b.playCrash(levelB, dirB);
                                            }
                                        }

                                        // 横向分离两车
                                        int posA = a.getOffset();
                                        // A player in a side contact with a boss gets a driftBoost
                                        // away from it when above 1.875. The boost is 1.5, or 1.8
                                        // when the non-player car is a boss with flag 1 << 24.
                                        int posB = b.getOffset();
                                        Car other = a == race.playerCar ? b : a;
                                        boolean withPlayer = a == race.playerCar || b == race.playerCar;
                                        boolean withBoss = a.isBoss() || b.isBoss();
                                        boolean heavyBoss = other.isBoss() && other.hasFlag(1 << 24);
                                        if (withPlayer && withBoss) {
                                            int ps = player.getSpeed();
                                            int push = 98304;
                                            if (heavyBoss) {
                                                push = 117964;
                                            }
                                            int own = a == player ? posA : posB;
                                            int opp = a == player ? posB : posA;
                                            if (ps > 122880) {
                                                if (own > opp) {
                                                    race.driftBoost = push;
                                                } else {
                                                    race.driftBoost = -push;
                                                }
                                            }
                                        }
                                        // The boolean is true exactly when the car passed first
                                        // has the smaller offset. Which car goes first depends on
                                        // which one is the player and on heavyBoss. For two
                                        // non-player cars, the one nearer the player's offset goes
                                        // first.
                                        int halfA = widthA >> 1;
                                        int halfB = widthB >> 1;
                                        if (posA < posB) {
                                            if (a == player) {
                                                if (!heavyBoss) {
                                                    separateCars(a, posA, halfA, b, halfB, true);
                                                } else {
                                                    separateCars(b, posB, halfB, a, halfA, false);
                                                }
                                            } else if (b == player) {
                                                if (!heavyBoss) {
                                                    separateCars(b, posB, halfB, a, halfA, false);
                                                } else {
                                                    separateCars(a, posA, halfA, b, halfB, true);
                                                }
                                            } else {
                                                int px = player.getOffset();
                                                if (Math.abs(px - posA) < Math.abs(px - posB)) {
                                                    separateCars(a, posA, halfA, b, halfB, true);
                                                } else {
                                                    separateCars(b, posB, halfB, a, halfA, false);
                                                }
                                            }
                                        } else if (a == player) {
                                            if (!heavyBoss) {
                                                separateCars(a, posA, halfA, b, halfB, false);
                                            } else {
                                                separateCars(b, posB, halfB, a, halfA, true);
                                            }
                                        } else if (b == player) {
                                            if (heavyBoss) {
                                                separateCars(a, posA, halfA, b, halfB, false);
                                            } else {
                                                separateCars(b, posB, halfB, a, halfA, true);
                                            }
                                        } else {
                                            int px = player.getOffset();
                                            if (Math.abs(px - posA) < Math.abs(px - posB)) {
                                                separateCars(a, posA, halfA, b, halfB, false);
                                            } else {
                                                separateCars(b, posB, halfB, a, halfA, true);
                                            }
                                        }
                                        // Lateral speeds are zeroed after separation, so neither
                                        // car keeps sliding into the other next frame.
                                        a.setLateralSpeed(0);
                                        b.setLateralSpeed(0);
                                    }

                                    // Penalty changes only when the player hits a car different
                                    // from the last one. Starting from 1 it cycles 1, 3, 5, 1.
                                    // Starting from 0 it goes 2, 4, 6 and then stays at 6 in this
                                    // method. The first contact after lastHitCar is null only
                                    // records the car.
                                    if (involvesPlayer) {
                                        Car otherCar = a == player ? b : a;
                                        if (otherCar != race.lastHitCar) {
                                            if (race.lastHitCar != null && race.penaltyLevel < 5) {
                                                race.penaltyLevel += 2;
                                            } else if (race.penaltyLevel == 5) {
                                                race.penaltyLevel = 1;
                                            }
                                            race.penaltyDelay = 5000;

                                            race.lastHitCar = otherCar;
                                        }
                                        // Event 4 is for traffic and event 6 for other cars. Both
                                        // carry the severity, and neither fires for a wrecked car.
                                        if (!otherCar.isWrecked()) {
                                            if (otherCar.isTraffic()) {
                                                race.applyEvent(4, severity);
                                            } else {
                                                race.applyEvent(6, severity);
                                            }
                                        }
                                        race.cleanRun = false;
                                    }

                                    // The reward needs contactTimer ≥ 500 and severity not 7.
                                    // Outside chase mode, any boss contact resets contactTimer
                                    // after the check, so rewards need that much time between boss
                                    // contacts.
                                    if (involvesPlayer) {
                                        boolean bossMode = false;
                                        boolean resetTimer = false;
                                        if (game.isChaseMode()) {
                                            if (a.isTarget() || b.isTarget()) {
                                                bossMode = true;
                                                if (race.contactTimer >= 500) {
                                                    game.addStat(512, 1);
                                                }
                                            }
                                        } else {
                                            Car bossCar = a.isBoss() ? a : b.isBoss() ? b : null;
                                            if (bossCar != null) {
                                                resetTimer = true;
                                                bossMode = bossCar.hasFlag(1 << 24);
                                            }
                                        }
                                        if (bossMode && race.contactTimer >= 500 && severity != 7) {
                                            int reward = game.getReward(game.getRewardTier());
                                            if (reward != 0) {
                                                race.setStateBits(reward);
                                            } else if (race.roadMode == 6) {
                                                race.setStateBits(0x280000);
                                            } else {
                                                race.setStateBits(0x120000);
                                            }
                                        }
                                        if (resetTimer) {
                                            race.contactTimer = 0;
                                        }
                                    }

                                    // Sound 8 plays for every contact handled in this branch.
                                    game.playSound(8);
                                }
                                // onCollide runs in both directions unless the flag 1 << 4 branch
                                // cleared notifyBoth.
                                if (notifyBoth) {
                                    a.onCollide(b);
                                    b.onCollide(a);
                                }
                            } else {
                                // Near miss, not contact. hornCooldown is only set in this method,
                                // never counted down here.
                                if (race.hornCooldown <= 0) {
                                    boolean nearMiss = false;

                                    if (a.isHuman()) {
                                        if (b.hasStatus(1) || b.isWrecked()) {
                                            nearMiss = false;
                                        } else if (a.getSpeed() >= 393216) {
                                            // Needs the human car at 6.0 or more. b must be within
                                            // 0.3 in distance (either side) and 0.7 laterally, and
                                            // must not be wrecked or status 1.
                                            boolean inRange = false;
                                            if (a.isCollidable() && b.isCollidable()) {
                                                int trackGap = Math.abs(a.distanceTo(b));
                                                if (trackGap > 19660) {
                                                    inRange = false;
                                                } else {
                                                    int lateralGap = Math.abs(a.lateralDistanceTo(b));
                                                    inRange = lateralGap <= 45875;
                                                }
                                            }
                                            if (inRange) {
                                                int totalSpeed;
                                                // Same direction adds the speeds and opposite
                                                // direction subtracts them. The result must exceed
                                                // 6.0 to fire event 1.
                                                if (Car.sameDirection(a, b)) {
                                                    totalSpeed = a.getSpeed() + b.getSpeed();
                                                } else {
                                                    totalSpeed = Math.abs(a.getSpeed() - b.getSpeed());
                                                }
                                                nearMiss = totalSpeed > 393216;
                                            } else {
                                                nearMiss = false;
                                            }
                                        } else {
                                            nearMiss = false;
                                        }
                                    }

                                    if (nearMiss) {
                                        race.applyEvent(1, 0);
                                        race.hornCooldown = 500;
                                    }
                                }
                            }
                        }
                        step++;
                    }

                    // Target search runs only for flag 1 cars below elevation 196608 that still
                    // lack a leader or a side target. leaderGap and sideTargetGap hold the best lateral gap
                    // found so far in this frame.
                    int leaderGap = 0;
                    int sideTargetGap = 0;
                    if (a.hasFlag(1) && a.getElevation() < 196608
                            && (a.getLeader() == null || a.getSideTarget() == null) && a.hasFlag(14)) {
                        if (a.getDirection() == 0) {
                            // 向前寻找跟随目标
                            int scanStep = 0;
                            // The forward scan has no count limit and stops on wrapping back to
                            // idx. The window is -0.9 < distance < 6.4 with a lateral gap under
                            // 0.8.
                            while (true) {
                                if (a.hasFlag(2) && a.getLeader() != null) {
                                    break;
                                }
                                int w = idx + scanStep + 1;
                                if (w >= count) {
                                    w -= count;
                                }
                                if (w == idx) {
                                    break;
                                }
                                Car r = all[w];
                                if (r.hasFlag(1)) {
                                    int x = a.distanceTo(r);
                                    int y = Math.abs(r.lateralDistanceTo(a));
                                    if (x > -58982 && x < 419430 && y < 52428) {
                                        // Flag 12 cars take as side target the laterally nearest
                                        // flag 2 car that is neither flag 12 nor human. Any other
                                        // match becomes the laterally nearest leader.
                                        if (a.hasFlag(12)) {
                                            if (!r.hasFlag(12) && !r.isHuman()) {
                                                if (r.hasFlag(2)) {
                                                    int y2 = Math.abs(a.lateralDistanceTo(r));
                                                    if (a.getSideTarget() == null) {
                                                        a.setSideTarget(r);
                                                        sideTargetGap = y2;
                                                    } else if (y2 < sideTargetGap) {
                                                        a.setSideTarget(r);
                                                        sideTargetGap = y2;
                                                    }
                                                }
                                            } else if (a.getLeader() == null) {
                                                a.setLeader(r);
                                                leaderGap = y;
                                            } else if (y < leaderGap) {
                                                a.setLeader(r);
                                                leaderGap = y;
                                            }
                                        } else if (a.hasFlag(2)) {
                                            // A flag 2 car without flag 12 takes the first match.
                                            // The check at the top of the loop then ends the scan.
                                            a.setLeader(r);
                                        }
                                    }
                                }
                                scanStep++;
                            }
                        } else {
                            // 向后寻找跟随目标
                            int racersSeen = 0;
                            int scanStep = 0;
                            // The backward scan stops after three flag 1 cars. It takes the first
                            // one from 0 to 6.4 behind with a lateral gap under 0.8.
                            while (racersSeen < 3) {
                                int w = idx - (scanStep + 1);
                                if (w < 0) {
                                    w += count;
                                }
                                if (w == idx) {
                                    break;
                                }
                                Car r = all[w];
                                if (r.hasFlag(1)) {
                                    racersSeen++;
                                    int x = r.distanceTo(a);
                                    int y = Math.abs(r.lateralDistanceTo(a));
                                    if (x > 0 && x < 419430 && y < 52428) {
                                        a.setLeader(r);
                                        break;
                                    }
                                }
                                scanStep++;
                            }
                        }
                    }
                }
                // Runs for every active car after all of its pair checks and its target search.
                a.postUpdate();
            }
        }
    }

    // ---- Callbacks from Car, and small helpers of the race's units ----

    private int activeCarCount;

    // Car's constructor: the shared track, built before the first car asks for it.
    public final Track getTrackPath() {
        if (trackData == null) {
            trackData = new Track(30);
        }
        return trackData;
    }

    // Car.init: the reference car for the relative distances.
    public final Car getLeader() {
        return playerCar;
    }

    // Car.init / Car.stopCar: count of active cars.
    public final void onCarActivated() {
        activeCarCount++;
    }

    public final void onCarStopped() {
        if (activeCarCount > 0) {
            activeCarCount--;
        }
    }

    // Car.computeFootprintWidth/computeFootprintLength: the player's heading offset.
    public final int getRaceOffset() {
        return headingOffset;
    }

    // Car.advance: bit 2 = point-to-point track (distance clamped).
    public final int getRaceFlags() {
        return flagMask;
    }

    // Car.advance: the player has crossed the line.
    public final boolean isFinished() {
        return playerCar != null && playerCar.isFinished();
    }

    // Car.advance/tryLaunch: the result units 42-47 are running.
    public final boolean isRaceOver() {
        int node = resources.currentNode();
        return node >= 42 && node <= 47;
    }

    // Car.advance/tryLaunch: the player left the road after the race.
    public final void onCrash() {
        crashed = true;
    }

    // Car.advance: the race type (mode 4 holds the traffic speed).
    public final int getRaceMode() {
        return raceType;
    }

    // Car.advance: the demo drives itself.
    public final boolean isUserControlled() {
        return !game.isDemoMode();
    }

    // Car.advance: a fast car closes in behind the player.
    public final void onCarApproach(Car car) {
        behindCar = car;
    }

    // Car.endBoost: a boost ran out (in the tutorial's nitro step, the step ends).
    public final void onBoostEnded() {
        checkLapEnd();
    }

    // Car.setPhase: a car enters its racing phase for the first time.
    public final void registerCar(Car car) {
        addTrackedCar(car);
    }

    // resetRaceState: the player's speed.
    private void setSpeed(int value) {
        if (playerCar != null) {
            playerCar.setSpeed(value);
        }
    }

    // applyEvent: the driving units 41 and 49.
    private boolean isRaceActive() {
        int node = resources.currentNode();
        return node == 41 || node == 49;
    }

    // onNodeEnter(40): the race timers back to zero (raceLoaded is the HUD's flag, set once loaded).
    private void resetTimers() {
        introTime = 0;
        messageTimer = 0;
        spawnGapMin = 0;
        leadCarShare = 0;
        sideCarCount = 0;
        resultTimer2 = 0;
        lapTime = 0;
    }

    private void setCountdown(int value) {
        countdown = value;
    }

    // onNodeEnter(40): every roadside object can spawn again.
    private void resetObjects() {
        if (objSpawned != null) {
            RaceCanvas.clearFlags(objSpawned);
        }
        lastSpawnIndex = -1;
    }

    // onNodeEnter(40), tutorial phase 9: no fly-in, the camera starts behind the car.
    private void skipIntro() {
        introDuration = 0;
        phaseTimer = 0;
    }

    // onNodeEnter(40): the camera to the player car.
    private void updateCamera(int dt) {
        syncTrackPosition();
        cameraHeight = computeTrackHeight();
    }

    // onNodeEnter(40): the effect sprites stopped and hidden.
    private void resetEffects() {
        effectCount2 = 0;
        sparkFlipped = false;
        sparkX = 0;
        sparkY = 0;
        if (sparkAnim != null) {
            sparkAnim.setPlaying(false);
        }
    }

    private void setLastCurve(int value) {
        lastCurve = value;
    }

    // onNodeEnter(40): the HUD state.
    private void resetHud() {
        badgeState = 0;
        badgeFrame = 0;
        blinkTimer = 0;
        eventTime = 0;
        indicatorCount = 0;
        isFinalLap = false;
    }

    private void resetScores() {
        randomSpawnDelay = 0;
        comboCount = 0;
        placeReward = 0;
        cleanRun = true;
    }

    // onNodeEnter(40): the start bonus, from the nitro charge at the start.
    private int computeStartValue() {
        return startLightsTime;
    }

    // Units 42-44: the view follows the cars that keep driving.
    private void updateView(int dt) {
        syncTrackPosition();
        cameraHeight = computeTrackHeight();
        updateEffects(dt);
    }

    // Units 42-44: every race sound stops.
    private void stopSounds() {
        game.stopSounds();
    }

    // updateCars, when a racer finishes: the shown rank and the kept state bits are cleared.
    private void resetState() {
        shownRank = 0;
        stateMask = 0;
    }

    // Duel/pursuit gauge at -100: the race is lost (unit 43).
    private void failRace() {
        showText(243, true);
        resources.requestReplace(43);
    }

    // Duel/pursuit gauge at +100: the challenge is won (unit 44).
    private void completeChallenge() {
        showText(231, true);
        resources.requestReplace(44);
    }

    // Pause unit 47: end the race and go back to the menu.
    private void quitRace() {
        resources.requestReplace(50);
    }
}
