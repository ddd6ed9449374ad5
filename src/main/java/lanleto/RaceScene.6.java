package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceScene extends GameScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static Blitter blitter = new Blitter();
    private static short[] scaleTable;
    private static short[] gearCurve;
    private static short[] angleTable2;
    private static final int FIXED_SCALE = MathUtil.divide(4194304, 655360);
    private static int frameCounter2;
    private static final short[] SPRITE_TYPES;
    private int cameraMode;
    private Image carImage;
    private int[] carXs;
    private int gear2;
    private int bandCount;
    private int[] carSpeeds;
    private int[] sceneFramesB;
    private int carCount;
    private int checkpoint;
    private int drift;
    private int currentSection;
    private int lastSegment = -1;
    private int lapCount = 0;
    private AnimSprite engineSound;
    private int boundsBottom;
    private int brakeTimer;
    private int damageLevel;
    private int boostLevel;
    private AnimSprite smokeLatch;
    private static int penaltyCount;
    private int phase;
    private boolean isPaused;
    private Car leadCar;
    private Car currentItem;
    private int horizonY;
    private int arrayLength;
    private boolean airborne;
    private int raceType;
    private byte segmentCount;
    private byte flagMask;
    private int pendingStart;
    private int bestTime;
    private SpriteRenderer hudLayer;
    private Transform menuLayer;
    private boolean isFocused;
    private int[] checkpointLaps;
    private Car playerCar;
    private Car[] cars;
    private Car[] rankedCars;
    private Car frontRival;
    private Car behindCar;
    private int airTime;
    private int cooldown;
    private int jumpTarget;
    private boolean isRaining;
    private Track trackData;
    private Zone[] vehicleModels;
    private short crashed;
    private int distance = 0;
    private int countdown;
    private AnimSprite primaryTexture;
    private int boostTimer3 = -1;
    private int bonusScore;
    private int bestLap;
    private int bytesB;
    private final int displayHeight = super.game.getDisplayHeight();
    private boolean isMuted;
    private final TextBuilder effectQueue = new TextBuilder(32);
    private int effectCount;
    private final TextBuilder eventQueue = new TextBuilder(32);
    private int scoreBoostCount;
    private int badgeState;
    private int badgeFrame;
    private int boostBase;
    private int boostMode;
    private boolean isSkidding;
    private int countdown3;
    private TextBuilder hudText;

    private boolean shouldPause() {
        switch (resources.currentUnit) {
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

    private void enqueueMessage(TextBuilder message) {
        // A queued message is dropped, not delayed, while an immediate effect still has time left.
        if (this.effectCount <= 0) {
            this.eventQueue.setLength(0);
            this.eventQueue.append(message);
            this.scoreBoostCount = 3000;
        }
    }

    public final void playSound(int id) {
        postCommand(id, false);
    }

    private void postCommand(int id, boolean immediate) {
        TextBuilder text = renderer.nextTextBuffer();
        renderer.appendText(id);
        if (immediate) {
            // An immediate command replaces the effect text and zeroes scoreBoostCount, so it also
            // hides any queued message.
            this.effectQueue.setLength(0);
            this.effectQueue.append(text);
            this.effectCount = 3000;
            this.scoreBoostCount = 0;
        } else {
            enqueueMessage(text);
        }
    }

    private final int getTotalPositive() {
        int total = 0;
        for (int i = 0; i < checkpointLaps.length; i++) {
            // Only positive entries count. An empty array sums to 0.
            total += checkpointLaps[i] > 0 ? checkpointLaps[i] : 0;
        }
        return total;
    }

    private final void reset(int base) {
        this.boostBase = base;
        this.boostMode = 4;
        this.badgeState = 2;
        this.badgeFrame = 0;
    }

    private void buildShapes() {
        int hasBottom = this.flagMask & 0x02;
        Track track = this.trackData;
        // One shape for the outline, one for the start line, and one more when flag 0x02 is set.
        // Race type 6 draws no start line, so it needs one slot fewer.
        int count = hasBottom != 0 ? 3 : 2;
        if (this.raceType == 6) {
            count--;
        }
        short[][] shapes = new short[count][];
        int[] colors = new int[count];
        int[] points = RaceScene.scratchA;
        int[] rotated = RaceScene.scratchB;
        int shapeIndex = 0;
        int pointCount;
        // Shift binds looser than +, so this is (pointCount + extra) * 2 shorts, one x/z pair per
        // point. With 10 points and no bottom flag that is 22 shorts. The extra pair repeats the
        // first point so the outline closes.
        shapes[0] = new short[(pointCount = track.getPointCount()) + (hasBottom != 0 ? 0 : 1) << 1];
        colors[0] = 13421772;
        int index = 0;
        for (int p = 0; p < pointCount; p++) {
            track.projectPoint(track.getPointId(p), points, null);
            shapes[0][index] = (short) (points[0] >> 16);
            shapes[0][index + 1] = (short) (points[2] >> 16);
            index += 2;
        }
        if (hasBottom == 0) {
            shapes[0][index] = shapes[0][0];
            shapes[0][index + 1] = shapes[0][1];
        }
        shapeIndex++;
        if (this.raceType != 6) {
            shapes[shapeIndex] = new short[4];
            colors[shapeIndex] = 16777215;
            track.projectPoint(this.pendingStart, points, rotated);
            MathUtil.rotate(rotated);
            // The line is centred on the projected point and drawn perpendicular to the rotated
            // direction: (x + dz*k, z - dx*k) with k = ±229376 (±3.5 in 16.16). That gives a
            // 7-unit bar. The shift keeps only the integer part.
            shapes[shapeIndex][0] = (short) (points[0] + MathUtil.multiply(rotated[2], -229376) >> 16);
            shapes[shapeIndex][1] = (short) (points[2] - MathUtil.multiply(rotated[0], -229376) >> 16);
            shapes[shapeIndex][2] = (short) (points[0] + MathUtil.multiply(rotated[2], 229376) >> 16);
            shapes[shapeIndex][3] = (short) (points[2] - MathUtil.multiply(rotated[0], 229376) >> 16);
            shapeIndex++;
        }
        if (hasBottom != 0) {
            shapes[shapeIndex] = new short[4];
            colors[shapeIndex] = 16777215;
            track.projectPoint(this.bestTime, points, rotated);
            MathUtil.rotate(rotated);
            shapes[shapeIndex][0] = (short) (points[0] + MathUtil.multiply(rotated[2], -229376) >> 16);
            shapes[shapeIndex][1] = (short) (points[2] - MathUtil.multiply(rotated[0], -229376) >> 16);
            shapes[shapeIndex][2] = (short) (points[0] + MathUtil.multiply(rotated[2], 229376) >> 16);
            shapes[shapeIndex][3] = (short) (points[2] - MathUtil.multiply(rotated[0], 229376) >> 16);
        }
        this.hudLayer = new SpriteRenderer();
        this.hudLayer.setShapes(shapes, colors);
        this.menuLayer = new Transform();
        Car[] carList = this.cars;
        // Car sprites join the same layer but start hidden. They must be refreshed before being
        // hidden.
        for (int i = 0; i < carList.length; i++) {
            SpriteRenderer sprite = carList[i].getSprite();
            this.hudLayer.addChild(sprite);
            sprite.refresh();
            sprite.setVisible(false);
        }
    }

    private void setPaused(boolean focused) {
        if (this.isFocused != focused) {
            this.isFocused = focused;
        }
    }

    private final void computePosition(int[] r, Car car) {
        r[0] = car.getX();
        int lane = car.getLane();
        // The tag sits 3 pixels above the sprite's scaled extent.
        int extent = FrameRenderer.getExtent(super.game.getSpriteWidth(lane), speedBand(car.getSpeed())) + 3;
        r[1] = car.getY() - extent;
    }

    private final void drawNameTag(Graphics graphics, Car car) {
        int[] pos = RaceScene.scratchA;
        if (car == this.behindCar) {
            computeCameraPos(pos, car);
        } else {
            computePosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        FrameRenderer.drawPart(graphics, 227, 0, x, y);
        if (this.raceType != 7) {
            // Position is 0-based, so 1 is added for display. Race type 7 shows no number.
            int num = car.getPosition() + 1;
            TextBuilder text = renderer.nextTextBuffer();
            super.game.appendNumber(num, false, text);
            renderer.drawText(text, 2, x, y - 2, 0x21);
        }
    }

    private void computeCameraPos(int[] r, Car car) {
        int extent = this.displayHeight - FrameRenderer.getExtent(227, 0);
        int dy = car.getDepth() - this.playerCar.getDepth();
        // Adding 0x8000 before the 16-bit shift rounds to nearest instead of truncating.
        int offset = MathUtil.multiply(RaceScene.scaleTable[63] << 0xf, dy) + 0x8000 >> 0x10;
        int x;
        // The marker x is centred at penaltyCount / 2 and clamped to [0, penaltyCount - 1]. If
        // penaltyCount is 0, x ends at -1.
        if ((x = (penaltyCount >> 1) + offset) < 0) {
            x = 0;
        } else if (x >= 0 + penaltyCount) {
            x = 0 + penaltyCount - 1;
        }
        // A car less than 0xcccc (0.8 in 16.16) behind the player is drawn at its own on-screen
        // position. Only cars further back are pinned to the screen edge.
        if (this.playerCar.getDistance() - car.getDistance() < 0xcccc) {
            computePosition(r, car);
            return;
        }
        r[0] = x;
        r[1] = extent;
    }

    private void drawLabel(Graphics graphics, Car car) {
        int[] pos = RaceScene.scratchA;
        if (car == this.behindCar) {
            computeCameraPos(pos, car);
        } else {
            computePosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        FrameRenderer.drawPart(graphics, 227, 0, x, y);
        // The angle is shown with its low 12 bits dropped.
        int value = car.getAngle() >> 12;
        TextBuilder text = renderer.nextTextBuffer();
        super.game.appendNumber(value, false, text);
        text.append(" ");
        text.append(getImage(132));
        renderer.drawText(text, 2, x, y - 2, 0x21);
    }

    private void drawArrow(Graphics graphics, Car car) {
        // computePosition and computeCameraPos write only r[0] and r[1], so the 2-slot scratch is
        // enough.
        int[] pos = RaceScene.scratchC;
        if (car != this.behindCar && car != this.frontRival) {
            computePosition(pos, car);
        } else {
            computeCameraPos(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        // An arrow that is not ready starts its animation and is not drawn this frame.
        if (this.primaryTexture.isReady()) {
            this.primaryTexture.draw(graphics, x, y);
            return;
        }
        this.primaryTexture.play(247, 4);
    }

    private byte findZoneIndex(int x, int y) {
        // Bounds are inclusive and the first matching zone wins. -1 means the point lies in no
        // zone. segmentCount must not exceed vehicleModels.length.
        for (byte zone = 0; zone < this.segmentCount; zone++) {
            Zone candidate = this.vehicleModels[zone];
            if (x >= candidate.left && x <= candidate.right && y >= candidate.top && y <= candidate.bottom) {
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

    public final void addBonus() {
        this.crashed++;
        applyEvent(5, 0);
    }

    public final void onStageEnd() {
        applyEvent(7, 0);
        // Race type 6 does not end here. It reloads the timer and a random bonus of 1000 to 5000
        // and counts the stage for ranking.
        if (this.raceType == 6) {
            this.boostTimer3 = 1500;
            this.bonusScore = super.game.randomBetween(1000, 5000);
            this.bytesB++;
            return;
        }
        if (this.raceType != 7) {
            resources.startSkill(42);
            return;
        }
        finishStage();
    }

    private void returnToMenu() {
        // The delayed start happens only when resources are idle, so repeated calls while busy do
        // nothing.
        if (resources.isIdle()) {
            super.game.stopSounds();
            resources.startDelayed(0, 6);
        }
    }

    private void handleDriveKeys() {
        if (isAccelerating()) {
            resources.startSkill(42);
        } else {
            resources.startSkill(43);
        }
        if (this.raceType != 7) {
            if (this.isRaining) {
                super.game.clearBits(0x4000);
            }
            int value;
            // Bit 0x40 is applied only at rank 3, only when it is not already set, and only when
            // the steer/grip ratio shifted by 6 is positive.
            if (this.behindCar != null && !super.game.hasBits(0x40) && getRank() == 3) {
                if ((value = MathUtil.divide(Math.abs(this.behindCar.getSteer()), this.behindCar.getGrip()) >> 6) > 0) {
                    super.game.applyBits(0x40, value);
                }
            }
            // Every rank posts exactly one immediate command. A rank of -1 takes the default.
            switch (getRank()) {
                case 1:
                    postCommand(249, true);
                    return;
                case 2:
                    postCommand(248, true);
                    return;
                case 3:
                    postCommand(247, true);
                    return;
                default:
                    postCommand(239, true);
                    return;
            }
        }
    }

    private final void handleStateKeys() {
        switch (resources.currentUnit) {
            case 36:
                resources.startMove(40);
                this.airborne = false;
                break;
            case 38:
                if (this.raceType == 7 || this.raceType == 5 || this.raceType == 4 || this.raceType == 6) {
                    if (this.raceType == 6) {
                        // The time limit is multiplied by 1000. A limit of 0 falls back to 240000.
                        this.bestLap = super.game.getTimeLimit(super.game.getLevelIndex()) * 1000;
                        if (this.bestLap == 0) {
                            this.bestLap = 1000 * 240;
                        }
                    }
                    resources.startSkill(41);
                    break;
                }
                resources.startSkill(39);
                break;
            case 39:
                resources.startSkill(41);
                break;
            case 42:
            case 43:
            case 44:
                // Only race type 7 can end at menu or freeze; other types always go on to skill 46
                // or 47.
                if (this.raceType != 7) {
                    if (super.game.isLastStage()) {
                        resources.startSkill(47);
                    } else {
                        resources.startSkill(46);
                    }
                } else if (super.game.isReversed()) {
                    returnToMenu();
                } else {
                    super.game.stopSounds();
                    super.game.setFrozen(true);
                    super.game.sendCommand(24);
                }
                break;
            default:
                break;
        }
    }

    public final void checkLapEnd() {
        // Ends the stage only in race type 7, phase 11, once isPaused has been set; setStage(11)
        // clears it.
        if (raceType == 7 && this.phase == 11 && this.isPaused) {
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
        // Runs once until setStage clears isSkidding again. Only phases 5 and 11 start a 2000
        // countdown here.
        if (this.isSkidding) {
            return;
        }
        switch (phase) {
            case 5:
            case 11:
                countdown3 = 2000;
                break;
        }
        this.isSkidding = true;
    }

    private final void setStage(int stage) {
        UnitController resources = this.resources;
        // Odd stages generally start attack 48 and count one more step in arrayLength. Even stages
        // only load countdown3. Stages 1 and 24 reset arrayLength to 1. Stages with no case, such
        // as 21 and 22, still become the phase.
        switch (stage) {
            case 1:
                this.arrayLength = 1;
                resources.startAttack(48);
                this.airTime = 0x640000;
                break;
            case 2:
                this.countdown3 = 2000;
                break;
            case 3:
                resources.startAttack(48);
                this.arrayLength++;
                break;
            case 4:
                this.countdown3 = 2000;
                break;
            case 5:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                break;
            case 6:
                this.countdown3 = 2000;
                break;
            case 7: {
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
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
                this.countdown3 = 2000;
                break;
            case 9:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                break;
            case 10:
                this.countdown3 = 2000;
                break;
            case 11:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                this.isPaused = false;
                this.airTime = 0x640000;
                this.cooldown = 1000;
                break;
            case 12:
                this.countdown3 = 2000;
                break;
            case 13:
                resources.startAttack(48);
                this.arrayLength++;
                this.horizonY = 0xc0000;
                break;
            case 14: {
                this.countdown3 = 2000;
                Car player = this.playerCar;
                int baseDistance = player.getDistance();
                this.leadCar = spawnLeadCar(player.getRoad().edgeAt(baseDistance + 0xa0000));
                break;
            }
            case 15:
                resources.startAttack(48);
                this.arrayLength++;
                break;
            case 16:
                this.countdown3 = 4000;
                break;
            case 17:
                resources.startAttack(48);
                this.arrayLength++;
                this.countdown3 = 5000;
                break;
            case 18:
                this.countdown3 = 2000;
                break;
            case 19:
                resources.startAttack(48);
                this.arrayLength++;
                this.countdown3 = 5000;
                break;
            case 20:
                this.countdown3 = 2000;
                break;
            case 23:
                resources.startAttack(48);
                break;
            case 24: {
                resources.startAttack(48);
                this.arrayLength = 1;
                this.countdown3 = 5000;
                this.airTime = 0;
                Car player = this.playerCar;
                int baseDistance = player.getDistance();
                // This spawn is 40.0 (0x280000) ahead of the player.
                this.currentItem = spawnRandomCar(player.getRoad().edgeAt(baseDistance + 0x280000));
                break;
            }
            case 25:
                this.countdown3 = 2000;
                break;
            case 26:
                resources.startAttack(48);
                this.arrayLength++;
                break;
            case 27:
                this.countdown3 = 2000;
                break;
            case 28:
                resources.startAttack(48);
                this.arrayLength++;
                break;
            case 29:
                this.countdown3 = 2000;
                break;
            case 30:
                resources.startAttack(48);
                this.arrayLength++;
                break;
            case 31:
                this.countdown3 = 2000;
                break;
            case 32:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                break;
            case 33:
                this.countdown3 = 2000;
                break;
            case 34:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                break;
            case 35:
                this.countdown3 = 2000;
                break;
            case 36:
                resources.startAttack(48);
                this.arrayLength++;
                this.isSkidding = false;
                break;
            case 37:
                this.countdown3 = 2000;
                break;
            case 38:
                resources.startAttack(48);
                this.countdown3 = 5000;
                break;
        }
        this.phase = stage;
    }

    private final int getScreenId() {
        if (this.raceType != 7) {
            switch (this.raceType) {
                case 0:
                    return 103;
                case 1:
                    return 104;
                case 2:
                    return 108;
                case 3:
                    return 109;
                case 4:
                    return 106;
                case 5:
                    return 105;
                case 6:
                    return 107;
            }
        } else {
            // Each pair of phases shares one screen. Phases with no case, including 0, return -1.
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

    private byte getSpeedTier() {
        // Ranks 1, 2 and 3 map to 1, 3 and 7, so each rank sets one more low bit. Rank -1 gives 0.
        byte tier = 0;
        switch (getRank()) {
            case 1:
                tier = 1;
                break;
            case 2:
                tier = 3;
                break;
            case 3:
                tier = 7;
                break;
        }
        return tier;
    }

    private boolean isAccelerating() {
        // Button 5 overrides button 4. With neither held, any valid rank counts as accelerating.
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
        int place = this.playerCar.getPosition();
        byte levelIndex = super.game.getLevelIndex();
        boolean newRecord = super.game.isNewRecord(levelIndex);
        byte rank = -1;
        // Ranking needs distance within ±6553600 (±100.0 in 16.16). With a new record, only the
        // lower bound applies, and race type 6 ignores even that. Without one, only the upper
        // bound applies. Outside the range the rank is -1.
        if ((newRecord && (this.distance > -6553600 || type == 6)) || (!newRecord && this.distance < 6553600)) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                    // Position is 0-based, so first place gives rank 3. Fourth place and below
                    // give -1.
                    rank = place == 0 ? 3 : place == 1 ? (byte) 2 : place == 2 ? (byte) 1 : (byte) -1;
                    break;
                case 3: {
                    int totalPositive = getTotalPositive();
                    int[] thresholds = super.game.getThresholds(super.game.getLevelIndex());
                    // Thresholds are 16.16 fixed point and are compared by their integer part.
                    // Index 2 is the strictest.
                    rank = totalPositive >= thresholds[2] >> 0x10 ? 3 : totalPositive >= thresholds[1] >> 0x10 ? 2 : totalPositive >= thresholds[0] >> 0x10 ? 1 : (byte) -1;
                    break;
                }
                case 4:
                case 5: {
                    // The score is truncated to whole thousands and lower is better. For example,
                    // 45999 counts as 45000 and meets a threshold of 45.
                    int score = getTotalScore() / 1000 * 1000;
                    int[] thresholds = super.game.getThresholds(super.game.getLevelIndex());
                    rank = score <= (thresholds[2] >> 0x10) * 1000 ? 3 : score <= (thresholds[1] >> 0x10) * 1000 ? 2 : score <= (thresholds[0] >> 0x10) * 1000 ? 1 : (byte) -1;
                    break;
                }
                case 6: {
                    int[] thresholds = super.game.getThresholds(super.game.getLevelIndex());
                    // In race type 6 the rank counts stage ends; onStageEnd increments bytesB. Any
                    // other race type, including 7, gets -1.
                    rank = this.bytesB >= thresholds[2] >> 0x10 ? 3 : this.bytesB >= thresholds[1] >> 0x10 ? 2 : this.bytesB >= thresholds[0] >> 0x10 ? 1 : (byte) -1;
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
        int soundId = 0;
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
                        soundId = 234;
                        break events;
                    }
                    // Time deltas are 16.16 fixed point: 655360 = 10.0, 327680 = 5.0, 0x140000 =
                    // 20.0, 0x320000 = 50.0, 0x640000 = 100.0. In reversed mode every time gain is
                    // 0 except kind 7, which adds 100.0.
                    timeDelta = 655360;
                    distanceDelta += 10;
                    soundId = 234;
                    break events;
                case 2: {
                    int gain = super.game.getStepValue(arg);
                    if (super.game.isReversed()) {
                        timeDelta = 0;
                        distanceDelta = 0 - gain;
                        soundId = 253;
                    } else {
                        timeDelta = 327680;
                        distanceDelta = gain;
                        soundId = 254;
                    }
                    this.countdown++;
                    super.game.applyBits(0x800000, 1);
                    break events;
                }
                case 3:
                    if (!super.game.isReversed()) {
                        timeDelta = 0x140000;
                        distanceDelta += 50;
                        soundId = 238;
                        break events;
                    }
                    timeDelta = 0;
                    distanceDelta -= 50;
                    soundId = 256;
                    break events;
                case 4:
                    if (!this.playerCar.isSpinning()) {
                        if (super.game.isReversed()) {
                            distanceDelta -= 20;
                            timeDelta = 0;
                            soundId = 256;
                        }
                        super.game.applyBits(4, 1);
                        break;
                    }
                    break events;
                case 5:
                    if (!super.game.isReversed()) {
                        timeDelta = 0x320000;
                        distanceDelta += 500;
                        soundId = 240;
                        break events;
                    }
                    timeDelta = 0;
                    distanceDelta -= 500;
                    soundId = 256;
                    break events;
                case 6:
                    break;
                // Outside reversed mode kind 7 leaves both deltas at 0, so it only sets bit 0x400.
                case 7:
                    if (super.game.isReversed()) {
                        distanceDelta = 0;
                        timeDelta = 0x640000;
                        soundId = 231;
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
                soundId = 252;
                showMessage = 1;
            }
        }
        if (timeDelta != 0) {
            if (!isRaceActive()) {
                // The clamp to 0x640000 (100.0 in 16.16) comes after horizonY has already taken
                // the full delta, so horizonY can keep dropping while airTime sits at its cap.
                // When the race is not active the delta is zeroed first, so both stay unchanged.
                timeDelta = 0;
            }
            int newAirTime = this.airTime + timeDelta;
            this.horizonY -= timeDelta;
            if (newAirTime > 0x640000) {
                newAirTime = 0x640000;
            }
            // The cooldown restarts only when airTime actually moves. A bonus that arrives at the
            // cap of 100.0 leaves the cooldown running down.
            if (newAirTime != this.airTime) {
                this.cooldown = 1000;
                this.airTime = newAirTime;
            }
            // An event that changes only time posts its sound as an immediate command. One that
            // also changes distance reports through hudText below instead, so it never posts here.
            if (distanceDelta == 0) {
                postCommand(soundId, true);
            }
        }
        if (distanceDelta != 0) {
            // While badgeState is 2, which reset() sets, events that reach the post-switch scoring
            // still add distance but skip the hudText update.
            if (this.badgeState == 2 && showMessage != 0) {
                advanceDistance(distanceDelta);
                return;
            }
            advanceDistance(distanceDelta);
            if (soundId != 0) {
                this.hudText = new TextBuilder("\\0");
                this.hudText = this.hudText.appendBuffer(renderer.getTextBuffer(soundId));
            }
        }
    }
}
