package lanleto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static Blitter blitter = new Blitter();
    private static int viewHeight;
    private int laneOffset;
    private int roadOffset;
    private static short[] scaleTable;
    private static short[] speedTable;
    private static short[] gearCurve;
    private static short[] angleTable2;
    private static final int projectionScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int depthRatio = FixedMath.div(4194304, 655360);
    private static int sharedTimer;
    private static int sharedFrame;
    private static final short[] SEGMENT_IDS = {221, 220, 219, 218, 216, 222, 223, 224, 225};
    private static final short[] delayValues = {165, 158, 151, 144, 200, 172, 179, 186, 193};
    private static final short[] SPRITE_TYPES;
    private static final short[] COLOR_TABLE;
    private static final short[] sinTable;
    private static final short[] atanTable;
    private static final short[] keyMapPause;
    private static final short[] iconFrames;
    private static final int[][] colorPalettes;
    private int menuMode;
    private Image panelImage;
    private int[] bandInfo;
    private int bandCount;
    private int brakeForce;
    private int colorA;
    private int colorB;
    private int carCount;
    private int[] carSpeeds;
    private int[] sceneFramesB;
    private int[] sceneFramesC;
    private int[] sceneFramesD;
    private int gear;
    private int engineRpm;
    private int[] carDistances;
    private int checkpoint;
    private int[] carIds;
    private short[] lanePattern;
    private int[] carLanes;
    private int drift;
    private int[] carScores;
    private int checkpointIndex = -1;
    private int lastCheckpoint = -1;
    private Image spriteSheet;
    private int scrollX = 0;
    private int scrollY = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    private int shakeTimer = 0;
    private int[] tanTable = null;
    private UnitSprite backgroundSprite;
    private short[] carFrames;
    private short[] carFrameSteps;
    private int horizonY;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private int boundsLeft;
    private int boundsTop;
    private int boundsRight;
    private int boundsBottom;
    private int laneShift = 0;
    private int laneTarget = 0;
    private boolean crashed = false;
    private int crashTimer = 0;
    private int crashAngle = 0;
    private UnitSprite speedSprite;
    private UnitSprite brakeSprite;
    private UnitSprite nitroSprite;
    private UnitSprite smokeSprite;
    private UnitSprite sparkSprite;
    private UnitSprite flameSprite;
    private UnitSprite arrowSprite;
    private UnitSprite flashSprite;
    private short steerAngle;
    private short pitch;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private int roadWidth;
    private boolean airborne;
    private Car leadCar;
    private Car trailingCar;
    private int podiumTimer;
    private int introTimer;
    private boolean nightMode;
    private int raceType;
    private byte density;
    private byte direction;
    private int slotOffset;
    private int blockCounter;
    private int nextSegment;
    private int laneAccumulate;
    private Menu penaltyMenu;
    private SpriteRenderer hudLayer;
    private boolean isPaused;
    private int[] iconIds;
    private int[] checkpointLaps;
    private int[] checkpointTimes;
    private int cameraAngle;
    private int angle = 0;
    private int startPosition;
    private int position;
    private int[] bboxA = new int[4];
    private int[] bboxB = new int[4];
    private int[] splitTimes = {0, 0, 0};
    private Car playerCar;
    private Car[] carPool;
    private int[][] drawQueue;
    private Car[] sortedCars;
    private Car[] aiCars;
    private Car frontRival;
    private Car aheadCar;
    private Car behindCar;
    private Car ghostCar;
    private int rivalGap;
    private boolean overtaking;
    private int boostTimer;
    private int boostLevel;
    private int boostCharge;
    private byte gameMode;
    private int damageLevel;
    private boolean collisionHandled;
    private int collisionTimerA;
    private int collisionTimerB;
    private int stepTimer;
    private Car pickupCar;
    private RaceData raceData;
    private VehicleModel[] vehicleModels;
    private int[] rotationBuffer;
    private int[] accelBuffer;
    private short[] segmentHeights;
    private byte[] cameraXOffsets;
    private boolean[] laneSmooth;
    private int rpm;
    private int currentLap;
    private int lapTime;
    private int wheelSpin;
    private int lateralG;
    private int activeCount;
    private int finishSteadyTime;
    private int finishDelay;
    private int resultDelay;
    private int[] frameTimes;
    private int modeCache;
    private int keyFlags;
    private int[] touchPoint = new int[2];
    private static int[][] transformMatrix;
    private int trackedCount;
    private short signalCode;
    private int distance = 0;
    private int throttleTime = 0;
    private int distanceMark = 0;
    private TextBuilder hudText;
    private int hudTimer;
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
    private int countdown;
    private int countdownTimer;
    private boolean isBackPressed = false;
    private boolean isExiting;
    private boolean isIntroPhaseFlag;
    private boolean blockInput = false;
    private byte pendingTrack = -1;
    private UnitSprite mainSprite;
    private UnitSprite primaryTexture;
    private UnitSprite dustSprite;
    private int nitroCharge;
    private static final int[] cornerOffsetsA;
    private static final int[] cornerOffsetsB;
    private int comboCount;
    private boolean isSkidding;
    private boolean spawnNew = false;
    private int effectCount = 0;
    private boolean allowSpawn;
    private static final int[] speedMultipliers;
    private int roadSpeed;
    private int slipX;
    private int startEnergy;
    private int energy;
    private int fadeState;
    private int fadeLevel;
    private int lightTimer;
    private int signalTimer;
    private boolean phaseActive;
    private int bonusScore;
    private int bars;
    private int stars;
    private int rivalCount;
    private int barCount;
    private int hitCount;
    private int hitTimer;
    private int scrollEase;
    private int scrollSpeed;
    private int lastSpawnIndex = -1;
    private int lastSegment = -1;
    private int boundOffset;
    private int centerShift;
    private int lanePull;
    private final int displayWidth = game.getWidth();
    private final int displayHeight = game.getHeight();
    private int infoX;
    private int infoY;
    private int[] infoPanelImages = new int[4];
    private int infoDuration = 4000;
    private int panelX;
    private int panelY;
    private boolean showInfo;
    private boolean isFinishing = false;
    private final TextBuilder effectQueue = new TextBuilder(32);
    private int effectVolume;
    private final TextBuilder eventQueue = new TextBuilder(32);
    private int lowerBadgeCount;
    private int badgeState;
    private int bonusTimer;
    private int badgeFrame;
    private int blinkTimer;
    private int currentStage;
    private boolean isFinalLap;
    private int boostBase;
    private static int scoreUnit;
    private int boostMode;
    private int currentShift;
    private int engineLoop;
    private TextBuilder engineText;
    private int speedCeiling;
    private int pitchAngle;
    private int stateMask;
    private boolean requiresReset;
    private static final TextBuilder emptyBuffer;
    private int distanceTravelled;
    private boolean disabled;

    static {
        short[] extraIds = {171, 164, 157, 150, 206, 178, 185, 192, 199};
        SPRITE_TYPES = new short[]{168, 161, 154, 147, 203, 175, 182, 189, 196};
        COLOR_TABLE = new short[]{170, 163, 156, 149, 205, 177, 184, 191, 198};
        short[] cosTable = {166, 159, 152, 145, 201, 173, 180, 187, 194};
        sinTable = new short[]{167, 160, 153, 146, 202, 174, 181, 188, 195};
        short[] laneTable = {169, 162, 155, 148, 204, 176, 183, 190, 197};
        atanTable = new short[]{137, 136, 135, 134, 142, 138, 139, 140, 141};
        keyMapPause = new short[]{210, 209, 208, 207, 215, 211, 212, 213, 214};
        iconFrames = new short[]{77, 76, 75, 74, 73, 72, 71, 70};
        colorPalettes = new int[][]{{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
                {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
                {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
        transformMatrix = new int[4][4];
        cornerOffsetsA = new int[]{-29491, -22937, 29491, 42598};
        cornerOffsetsB = new int[]{-22937, -16384, 22937, 16384};
        speedMultipliers = new int[]{0, 65536, 78643, 91750};
        scoreUnit = 1000;
        emptyBuffer = new TextBuilder("XXX");
        new TextBuilder(" ");
        new TextBuilder("/");
    }

    // Reads up to four tables of 64 shorts from resource 77.
    private final void loadShortTables() {
        try {
            InputStream stream = game.getSession().readResource(77);
            DataInputStream in;
            // The count is a signed byte, so zero or a negative value loads nothing and leaves
            // every table as it was.
            byte count = (in = new DataInputStream(stream)).readByte();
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
                        speedTable = table;
                        break;
                    case 2:
                        gearCurve = table;
                        break;
                    case 3:
                        angleTable2 = table;
                        break;
                    default:
                        break;
                }
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int getRaceType() {
        return raceType;
    }

    public final byte getDirection() {
        return direction;
    }

    public final int getCurrentLap() {
        return currentLap;
    }

    // True when the given key bit (1 or 2) is held and the opposite one is not.
    private boolean isOnlyKeyHeld(int key) {
        // Any key other than 1 is checked against bit 1, so key 2 means 2 is held and 1 is
        // released.
        int opposite = key == 1 ? 2 : 1;
        if ((keyFlags & key) != 0 && (keyFlags & opposite) == 0) {
            return true;
        }
        return false;
    }

    private void addDistance(int amount) {
        // setThrottle receives the running total, not the amount just added.
        distance += amount;
        setThrottle(distance);
    }

    public final int getDistance() {
        return distance;
    }

    private void attachCar(Car car) {
        playerCar.reset();
        // The player car is reset before its flag is set, so the flag is in place after the reset.
        // The given car only gets flag 32.
        playerCar.setFlags(2097152);
        car.setFlags(32);
        setThrottle(0);
        throttleTime = 0;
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
        // The throttle restarts from zero for the first tracked car, or while distance is
        // negative.
        if (distance < 0 || trackedCount == 1) {
            setThrottle(0);
            throttleTime = 0;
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
                // Each car is detached before its slot is emptied. The count and hit state are
                // reset once afterwards, and energy returns to startEnergy.
                trackedCars[i].detach();
                trackedCars[i] = null;
            }
        }
        trackedCount = 0;
        hitCount = 0;
        hitTimer = 0;
        energy = startEnergy;
        playSound(242, true);
    }

    public RaceScene(GameCanvas canvas, ScreenManager screens, InputState input, SoundSystem sound) {
        super(canvas, screens, input, sound);
        new TextBuilder(32);
        raceType = canvas.getRaceType();
        gameMode = canvas.getGameMode();
        direction = canvas.getTrackDirection(canvas.getTrackIndex());
        raceData = new RaceData();
        // carPool is always null at this point, so each scene builds 30 cars whose index equals
        // their slot; sortedCars gets the same size.
        if (carPool == null) {
            Car[] pool = new Car[30];
            for (int i = 0; i < 30; i++) {
                pool[i] = new Car(this);
                pool[i].setIndex(i);
            }
            carPool = pool;
            sortedCars = new Car[30];
        }
        setThrottle(0);
        // These sizes and centerX are static and shared by every scene. They are assigned before
        // initLayout is called, while viewHeight is assigned only after it. A width of 240 gives
        // centerX 120.
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        centerX = 0 + (screenWidth >> 1);
        initLayout();
        viewHeight = screenHeight;
    }

    public final void start() {
        resources.setState(36);
    }

    // Picks a random variant once and caches it.
    private final int pickVariant() {
        // -1 means not picked yet. Once set, the value is returned unchanged until variant goes
        // back to -1.
        if (variant != -1) {
            return variant;
        }
        // Results map 0 to 0, 1 to 3 and 2 to 2, so variant 1 is never picked here.
        switch (game.randomInt(0, 2)) {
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

    private static void collectGarbage() {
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
        GameCanvas canvas = game;
        byte environment = canvas.getEnvironment();
        // bandInfo is reallocated on every call.
        bandInfo = new int[48];
        switch (environment) {
            case 0:
                assetFlags |= 0x800L;
                colorA = 14922121;
                colorB = 13804414;
                break;
            case 1:
                assetFlags |= 0x200L;
                colorA = 6850074;
                colorB = 6389271;
                break;
            case 2:
                assetFlags |= 0x1000L;
                colorA = 11633507;
                colorB = 9990486;
                break;
            // An environment outside 0 to 2 adds no bit and leaves colorA and colorB as they were.
            default:
                break;
        }
        // A fixed level always uses the assets of level 3.
        int level = canvas.hasFixedLevel() ? 3 : canvas.getLevel();
        assetFlags |= canvas.getLevelAssets(level);
        if (rivalCount > 0) {
            // Asset flag 3 is only requested when there are rivals.
            assetFlags |= canvas.getAssetFlag(3);
        }
        canvas.refreshParts();
        int[] installed = canvas.getInstalledParts();
        int[] defaults = GameCanvas.getDefaultParts();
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
            while (loaded <= 0 && loadIndex < game.assetCount) {
                int entry = loadIndex << 1;
                // assetTable holds pairs: the resource id at 2*index and the flag bits at
                // 2*index+1.
                int resourceId = (int) GameCanvas.assetTable[entry];
                long flags = GameCanvas.assetTable[entry + 1];
                int failed = 0;
                if ((flags & assetFlags) != 0L) {
                    // Resource 79 always goes to panelImage, and entries with bit 0x20 go to
                    // spriteSheet. A later match of either replaces the earlier image.
                    if (resourceId == 79) {
                        panelImage = ImageLoader.loadImage(resourceId);
                        if (panelImage != null) {
                            loaded++;
                        } else {
                            failed = 1;
                        }
                    } else if ((flags & 0x20L) != 0L) {
                        spriteSheet = ImageLoader.loadImage(resourceId);
                        if (spriteSheet != null) {
                            loaded++;
                        } else {
                            failed = 1;
                        }
                    } else if (AssetCache.load(resourceId)) {
                        loaded++;
                    } else {
                        failed = 1;
                    }
                }
                if (failed == 0) {
                    loadIndex++;
                }
                // Progress runs from 40 to 50 using integer division. With 20 assets and loadIndex
                // 10 it is 45, and it reaches 50 only once every entry has been passed.
                loadProgress = 40 + 10 * loadIndex / game.assetCount;
            }
            // After a load pass, the next one waits until 64 units of elapsed time have been
            // subtracted.
            loadDelay = 64;
        } else {
            loadDelay -= elapsed;
        }
        // Completion is checked on every call, including calls spent only counting down the delay.
        if (loadProgress == 50) {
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
            int step = 17157 + i * range / 64;
            // Entry i is stored at slot 63-i. Slot 63 holds the tangent for the starting angle
            // 17157, and slot 0 holds the one nearest the end of the range.
            table[63 - i] = FixedMath.div(FixedMath.sin(step), FixedMath.cos(step));
        }
        tanTable = table;
    }

    private void resetRace() {
        bonusTimer = 0;
        GameCanvas.clearTimes(splitTimes);
        comboCount = 0;
        currentLap = 0;
        lapTime = 0;
        position = startPosition;
        keyFlags = 0;
        setSpeed(0);
        // The player car is left inactive and every effect sprite hidden.
        playerCar.setActive(false);
        flashSprite.setVisible(false);
        brakeSprite.setVisible(false);
        nitroSprite.setVisible(false);
        flameSprite.setVisible(false);
        smokeSprite.setVisible(false);
        sparkSprite.setVisible(false);
    }

    public final void onEnter() {
        if (isExiting) {
            return;
        }
        game.setPaused(true);
        int state;
        if ((state = resources.state) == 36) {
            // State 36 is the one set by start(). Entering then only records the back press and
            // does not push state 52.
            isBackPressed = true;
        }
        switch (state) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 48:
            case 49:
                // isExiting is set together with the push, so state 52 is pushed only once and
                // later calls return before pausing again.
                isExiting = true;
                resources.pushState(52);
                break;
            default:
                break;
        }
    }

    public final void onTick() {
        // This is set on every tick, whatever the state.
        isIntroPhaseFlag = true;
        switch (resources.state) {
            case 36:
                // In state 36 the countdown drops by one per tick until it reaches 3, and the next
                // tick forces it to 0. Starting at 5, it goes 4, 3, 0.
                if (countdown <= 3) {
                    countdown = 0;
                    return;
                }
                countdown--;
                break;
            default:
                break;
        }
    }

    public final void leave() {
        GameCanvas canvas = game;
        // Leaving stops all audio before the clock is set and the race is marked inactive.
        canvas.getAudio().stopAll();
        GameCanvas.setClock(-4L);
        canvas.setRaceActive(false);
    }
}
