/*
 * Simulates one car per frame for the race: update keeps the lap clocks and the previous track
 * position, then calls advance, which measures the gap to the leader and moves the car's slot on
 * the shared Track by its speed. advance then runs the mode's choices (0 player, 1 opponent, 3
 * traffic), and for flag 1 cars applies acceleration, gear shifts, sideways steering and contact
 * pushes. Crashes and swerves are keyframed actions from actionTable, blended by actionProgress
 * and followed by a recovery that winds the spin angle back to zero. Most state lives in the int
 * flags word. Neighbours reported through setFrontCar and setRearCar are used by the next advance
 * and cleared at its end. init must run before advance, and the lower half maps the many names the
 * race uses onto the same fields and keeps lap, time and screen records.
 */
package lanleto;

// Simulation of a single car (player or opponent): track position, speed,
// steering, boost and the keyframed crash/spin actions.
public final class Car
        implements SequenceTable, IndexTable, ShortCodeTable, ResourceTable {

    /**
     * Set through setIndex; rankAgainst hands this value and the other car's to
     * trackData.distanceBetween when choosing which neighbour to pass.
     */
    private int index;
    /**
     * Owning race: it supplies the track, the leader, race flags and race mode, and is called when
     * the car activates, stops, crashes, ends a boost, approaches the leader or enters phase 3.
     */
    private RaceScene session;
    /**
     * Reference car for the gap held in speed: advance sets speed to
     * leader.getSegmentDistance(this) for every mode but 0, and opponents and traffic set their
     * target speed and passing limits from it. init takes it from session.getLeader(), and a mode
     * 0 car points it at itself.
     */
    private Car leader;
    /**
     * -1 means stopped (isAlive false, isRetired true). init accepts 0 to 8 and 13 and sends any
     * other value to stopCar. advance has mode logic only for 0, 1 and 3; the other accepted modes
     * share only the physics and action code.
     */
    private int mode;
    /**
     * Packed states, read by hasFlag (any bit of a mask) and lacksFlag (none of them). Besides the
     * named constants, literal bits are used: 1 runs the speed and steering block of advance, 8
     * active, 16 removed when its action ends, 64 brake, 128 sideways steering, 0x400 forced
     * slowdown, 0x800 and 0x1000 off-road slowdown, 0x40000 action running, 524288 recovery, and
     * 131072 set by startRollover. stopCar, init and setPhase(7) wipe the whole word.
     */
    private int flags;

    /**
     * Set by setAirborne and read by isAirborne and isAccelerating; for the player it makes the
     * car gain speed just as the open throttle does.
     */
    private static final int NOS_BURNING = 0x200;
    /**
     * For the player a boost raises acceleration and the speed ceiling; for other modes it raises
     * the goal speed. setBoosting only sets it while boostTimer is above zero.
     */
    private static final int BOOSTING = 0x2000;
    /**
     * Set by setFrontCar and setRearCar and cleared at the end of every advance, so it lasts one
     * frame and makes opponents and traffic compute a passing line.
     */
    private static final int APPROACHING = 0x8000;
    /**
     * Set by setDamaged and explode and read by isDamaged and isWrecked.
     */
    private static final int DAMAGED = 0x08000000;

    /**
     * Stage of the car's scripted behaviour, changed only through setPhase (init and stopCar zero
     * it). Phase 6 holds the gear and makes an opponent drop 163840 below the leader; phase 7
     * wipes speed and flags and removes the car from isCollidable.
     */
    private short phase;

    private int elapsed;

    private int elapsedTicks;

    private int targetSpeed;
    private int lateralSpeed;

    private int heading;

    private int steerInput;

    /**
     * Model id used to look up the body size through the canvas. After init, -1 means none, and
     * refreshBounds then leaves carWidth and carLength as they were. getTrackIndex, getModel and
     * getModelId all return it.
     */
    private int model;

    /**
     * Body size read from the canvas bounds for the model. extentAcross and extentAlong swap the
     * two while spinAngle turns the car sideways, and the footprint methods project them by the
     * angle.
     */
    private int carWidth;
    private int carLength;

    /**
     * Brake flashing countdown in ticks. While it is positive, advance turns the brake bit on for
     * the upper half of each 360-tick cycle and sets it for good when the timer runs out. A
     * rollover entering recovery and the player's swerves set 1080, which is three cycles.
     */
    private int turnTimer;

    /**
     * Track shared by the race's cars. This car's place on it is the slot allocated once in the
     * constructor, so every position read and write goes through anchorSlot.
     */
    private Track trackData;

    private int anchorSlot;

    /**
     * Speed along the track, despite the name (getSpeed and speed() return it). advance scales it
     * into the anchor's move each frame. Negative values move the car backwards, and sameDirection
     * and isForward compare its sign.
     */
    private int offset;

    /**
     * Speed that non-player cars accelerate or brake toward in advance. Opponents set it from the
     * leader's speed and traffic from centerOffset, and the passing logic may lower it.
     */
    private int targetOffset;

    /**
     * Acceleration of the current gear, taken from lanePositions by selectLane and
     * setLanePositions. advance adds it times dt while speeding up, and non-player cars subtract
     * it while above their goal.
     */
    private int steerLimit;

    /**
     * Starting deceleration of a forced slowdown (flag 0x400): advance copies it into rollOffset
     * when rollOffset is -1. init sets 0x60000, and setPhase sets 0x68000 when the car leaves
     * phase 4.
     */
    private int defaultGrip;

    /**
     * Growth of rollOffset per unit of dt during a forced slowdown, so the car brakes harder the
     * longer it lasts. setSteering replaces it unless given 0.
     */
    private int steerRate;

    /**
     * Current deceleration of the forced slowdown. -1 marks that none is running, and advance puts
     * it back to -1 on each frame flag 0x400 is clear, so the next slowdown starts again from
     * defaultGrip.
     */
    private int rollOffset;

    /**
     * Per-dt speed loss during a rollover. startRollover sets it to the speed divided by the
     * length of action 11's first key, so the player's speed reaches zero as that key ends.
     */
    private int peakOffset;

    /**
     * Boost time left; the player spends it by dt and traffic by ticks. endBoost refills it to
     * 196608, and setBoosting will not start a boost once it is at or below zero.
     */
    private int boostTimer;
    /**
     * Reciprocal of the top gear's top speed, set by setLaneRightBounds; getSpeedRatio multiplies
     * the speed by it.
     */
    private int inverseTopSpeed;

    /**
     * Track position at the start of the current advance, before this frame's move.
     */
    private int anchorPos;

    /**
     * Place across the road, 0 at the centre (getOffset, getX and their aliases return it).
     * advance clamps it to ±91749 outside a rollover and sets the off-road slowdown bits beyond
     * ±72089.
     */
    private int lateralPos;
    /**
     * Lateral position that sideways steering moves toward. Traffic and opponents choose it each
     * frame in advance; placeAt and setTargetX set it directly.
     */
    private int targetLateral;

    /**
     * Sideways steering speed, computed each frame from the distance to targetLateral and capped
     * by steerSpeed; updateTilt reads it together with sideVelocity.
     */
    private int lateralVelocity;

    /**
     * Cap on the sideways steering speed, and the divisor of the lateral motion in updateTilt.
     * Traffic switches it between baseSteer and slowSteer.
     */
    private int steerSpeed;

    /**
     * Push from contacts (addImpulse, push). advance adds it to lateralPos every frame and shrinks
     * it toward zero by 524288 per unit of dt; sideways steering pauses while it is not zero.
     */
    private int sideVelocity;

    /**
     * Lateral limits for non-player cars, set by the race through setMinX and setMaxX. They stay
     * until advance clamps to one of them, after which both go back to ±91749.
     */
    private int minLateral;
    private int maxLateral;

    /**
     * Lateral position at the start of the last advance, kept before any steering or push moved
     * it.
     */
    private int prevLateral;

    /**
     * Random lateral target for traffic on straights, drawn by randomInRange(-39321, 39321) and
     * kept while flag 0x2000000 stays set and randomLateralTimer is not negative.
     */
    private int jitter;

    /**
     * Index of the current gear into the three gear arrays; selectLane changes it, and the race
     * reads it as getGear.
     */
    private int currentLane;
    private int laneCount;

    /**
     * Per-gear acceleration (lanePositions), downshift speed (laneLefts) and top speed
     * (laneRights), each indexed by gear. init sets them to null, so the gears must be given again
     * after init before advance picks a gear.
     */
    private int[] lanePositions;

    private int[] laneLefts;
    private int[] laneRights;

    /**
     * Downshift speed and top speed of the current gear. The car drops a gear below leftLimit and
     * climbs one after holding rightLimit for a while; for the player rightLimit is also the speed
     * ceiling.
     */
    private int leftLimit;
    private int rightLimit;

    /**
     * dt gathered while holding the current gear's top speed. Reaching 16384, or 3276 while
     * boosting, shifts up and clears it.
     */
    private int laneChangeTimer;

    /**
     * Ticks the player has driven since resetPitTimer; they are not counted while a pit stop
     * (0x4000) is on.
     */
    private int pitTimer;

    private int checkpoint;
    private int counter;

    private int boostStrength;

    /**
     * Track distance from the leader to this car, positive when this car is ahead, recomputed at
     * the start of every advance and 0 for the player. getReverseSpeed returns its negation.
     */
    private int speed;

    /**
     * Countdown until traffic picks a new random lateral target on a straight. It only runs for
     * steering cars outside actions and recovery, and a negative value forces a new pick. setPhase
     * sets 4000 or 7000.
     */
    private int randomLateralTimer;

    /**
     * Difficulty weight given to setSpeedLevel, never below 0. Traffic also tests it against 6553
     * and 26214 (0.1 and 0.4).
     */
    private int speedLevel;

    /**
     * Traffic starts with flag 0x100 (faster acceleration) and this 2000-tick countdown; when the
     * countdown runs out, advance clears that flag.
     */
    private int cooldown;

    /**
     * While positive, traffic keeps its current lateral target and steering speed. init draws 2000
     * to 3000 ticks, and tryLaunch sets 500.
     */
    private int spawnDelay;

    /**
     * Side chosen for passing: 0 none, 1 toward lower lateral values, 2 toward higher. It is kept
     * between frames, so the car sticks to a side until its target changes.
     */
    private int lastSide;

    /**
     * Counted by the bump cycle: each time the 300-tick bumpTimer expires, crashCount rises, and
     * the timer is re-armed until crashCount reaches 4.
     */
    private int crashCount;

    private int bumpTimer;
    private Car frontCar;
    private Car rearCar;
    /**
     * Car passed on the last choosePassingLateral call; a different target resets lastSide so the
     * side is chosen anew.
     */
    private Car previousTarget;

    /**
     * Hits counted for flag 4 cars by startAction; each hit also restarts the bump cycle.
     */
    private int strikeCount;
    /**
     * Ticks after an action starts (1000) during which a flag 4 car is not turned into action 11
     * or 12 again; advance counts it down to 0.
     */
    private int spinCooldown;

    /**
     * Row of actionTable being played, or -1 when none. A repeated call with the running action is
     * ignored, except for actions 0 and 1.
     */
    private int actionType;

    /**
     * Rotation of the body, with 411775 as a full turn, the value the recovery code normalises by.
     * Actions set it from their keys, and recovery winds it back to zero.
     */
    private int spinAngle;

    /**
     * Second value of the running action's key, blended each frame like spinAngle and held from
     * the last key when the action completes.
     */
    private int curvature;

    /**
     * Third value of the action's key. Outside actions, advance pulls it back to zero at 65536 per
     * unit of dt.
     */
    private int yawOffset;

    /**
     * dt summed since the current action or recovery began. advance adds to it every frame, and
     * startAction and startRecovery zero it; keys and the end braking are timed against it.
     */
    private int actionProgress;

    /**
     * Deceleration per unit of dt while an action runs. startAction zeroes it first and sets it
     * only for actions 1 to 4.
     */
    private int brakeForce;

    /**
     * Progress after which advance brings the speed down so it reaches zero around actionEnd.
     * actionEnd -1 means no such braking, and it also lets a car rolling backwards leave its
     * action for recovery.
     */
    private int actionLimit;

    private int actionEnd;

    /**
     * 0 mirrors the keys (spin, yaw and drift negated); any other value plays them as written.
     */
    private int actionDirection;

    /**
     * Angle added to spinAngle by getSpinAngle while flag 8388608 is set; advance moves bumpOffset
     * into it bit by bit.
     */
    private int extraShift;

    /**
     * Angle still to be moved into extraShift; advance moves a share of it each frame and stops at
     * zero.
     */
    private int bumpOffset;

    /**
     * Lean target and eased lean computed by updateTilt, reported by getHeight and its aliases.
     */
    private int tiltTarget;
    private int tiltCurrent;

    /**
     * Event id held for the race, -1 after init.
     */
    private short queuedEvent;

    /**
     * Track marker for this car, placed and coloured by updateMarkers.
     */
    private SceneNode markers = new SceneNode();

    /**
     * Difficulty-scaled tuning, each value blended by setSpeedLevel. Traffic uses all of them but
     * turboLimit for its speed, steering and line choices; turboLimit multiplies the acceleration
     * of any non-player car with flag 0x100.
     */
    private int baseSteer;
    private int slowSteer;
    private int brakeLowSpeed;
    private int brakeHighSpeed;
    private int reverseSteerLow;
    private int reverseSteerHigh;
    private int driftLow;
    private int driftHigh;
    private int throttleLow;
    private int throttleHigh;
    private int turboLimit;
    private int collisionPush;
    private int rebound;
    private int reboundMax;
    private int centerOffset;

    /**
     * Ticks traffic waits after a boost before trying another; set to 10000 when a boost ends.
     */
    private int boostRest;

    /**
     * Ticks until traffic's next boost draw after a failed one (3000).
     */
    private int boostRetryTimer;

    /**
     * Distance weight per track bend, indexed by the absolute bend value in advance, so bends must
     * lie within ±3.
     */
    private static final int[] steerFactors = {0x0A3D, 0x147A, 0x1EB8, 0x2666};

    // Action keyframe table, 6 ints per key:
    // { duration, curvature, spinAngle, yawOffset, lateral drift per tick, - }
    private static final int[][] actionTable = {
            {9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0,
                    -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0,
                    0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0,
                    40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0,
                    0, 10000, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0,
                    -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
            {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
            {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0,
                    0, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0,
                    -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0,
                    -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
            {20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0,
                    -20000, 0},
            {131072, 0, 0, 0, 0, 0},
            {131072, 0, 0, 0, 0, 0},
    };

    /**
     * True when any bit of the mask is set, so a multi-bit mask like 0x1800 means either of its
     * bits.
     */
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * True only when every bit of the mask is clear: lacksFlag(0xC0000) means neither an action
     * nor a recovery.
     */
    private boolean lacksFlag(int flag) {
        return (flags & flag) == 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final int getTargetSpeed() {
        return targetSpeed;
    }

    public final int getLateralSpeed() {
        return lateralSpeed;
    }

    public final int getHeading() {
        return heading;
    }

    public final int getSteerInput() {
        return steerInput;
    }

    public final void setTargetSpeed(int value) {
        targetSpeed = value;
    }

    public final void setLateralSpeed(int value) {
        lateralSpeed = value;
    }

    public final void setHeading(int value) {
        heading = value;
    }

    public final void setSteerInput(int value) {
        steerInput = value;
    }

    public final void setBraking(boolean on) {
        if (on) setFlag(64);
        else clearFlag(64);
    }

    public final boolean isBraking() {
        return hasFlag(64);
    }

    public final int getAnchorPos() {
        return anchorPos;
    }

    public final int getPrevLateral() {
        return prevLateral;
    }

    public final void setAirborne(boolean on) {
        if (on) setFlag(NOS_BURNING);
        else clearFlag(NOS_BURNING);
    }

    public final boolean isAirborne() {
        return hasFlag(NOS_BURNING);
    }

    public final void setStuck(boolean on) {
        if (on) setFlag(0x400);
        else clearFlag(0x400);
    }

    public final boolean isSpinning() {
        return hasFlag(0x400);
    }

    public final void setLateralVelocity(int value) {
        lateralVelocity = value;
    }

    public final int getLateralVelocity() {
        return lateralVelocity;
    }

    public final void setLateralPos(int value) {
        lateralPos = value;
    }

    public final int getLateralPos() {
        return lateralPos;
    }

    public final int getMinLateral() {
        return minLateral;
    }

    public final int getMaxLateral() {
        return maxLateral;
    }

    public final int getSideVelocity() {
        return sideVelocity;
    }

    public final void setSideVelocity(int value) {
        sideVelocity = value;
    }

    public final void resetPitTimer() {
        pitTimer = 0;
    }

    public final int getPitTimer() {
        return pitTimer;
    }

    public final void setCheckpoint(int value) {
        checkpoint = value;
    }

    public final int getCheckpoint() {
        return checkpoint;
    }

    public final void incrementCounter() {
        counter++;
    }

    public final int getCounter() {
        return counter;
    }

    public final void setDamaged() {
        flags |= DAMAGED;
    }

    public final boolean isDamaged() {
        return (flags & DAMAGED) != 0;
    }

    public final boolean isSlipping() {
        return hasFlag(0x10000000);
    }

    public final void setRecovering(boolean on) {
        if (on) {
            flags |= 0x10000000;
        } else {
            flags &= ~0x10000000;
        }
    }

    /**
     * Flag 0x4000 stops pitTimer and removes the car from isCollidable. setBoosting(false) goes
     * through endBoost, so the boost timer is refilled even if no boost was running.
     */
    public final void beginPitStop() {
        setFlag(0x4000);
        setBoosting(false);
    }

    public final boolean isPitStopping() {
        return hasFlag(0x4000);
    }

    // The race (RaceScene) reads a car's speed as getSpeed; the gap to the leader is getRelativeDistance.
    public final int getSpeed() {
        return offset;
    }

    public final int getReverseSpeed() {
        return -speed;
    }

    public final int getLateralGapToLeader() {
        return lateralDistanceTo(leader);
    }

    // The race reads distanceTo as the track distance to the other car (ahead > 0); the lateral
    // gap is lateralDistanceTo.
    public final int distanceTo(Car other) {
        return getSegmentDistance(other);
    }

    // The race (RaceScene's physics and contacts) reads and moves the car's place across the road
    // as its "offset"; the speed is speed()/setSpeed.
    public final int getOffset() {
        return lateralPos;
    }

    public final boolean isChangingLane() {
        return hasFlag(0x20000);
    }

    public final boolean isBoosting() {
        return hasFlag(BOOSTING);
    }

    /**
     * A boost starts only while boostTimer is positive. Every other call, a refused start
     * included, ends the boost through endBoost, which refills the timer and notifies the race for
     * an active car.
     */
    public final void setBoosting(boolean on) {
        if (on && boostTimer > 0) {
            setFlag(BOOSTING);
        } else {
            endBoost();
        }
    }

    public final int getBoostTimer() {
        return boostTimer;
    }

    public final void setBoostTimer(int value) {
        boostTimer = value;
    }

    public final void setBlocked(boolean on) {
        if (on) setFlag(0x10000);
        else clearFlag(0x10000);
    }

    /**
     * Blends each tuning field between two ends by speedLevel, 0 giving the first and 65536 the
     * second. At 32768, baseSteer lies halfway between 0x6666 and 0x10000, at 45875. Negative
     * levels count as 0, and throttleLow and throttleHigh have equal ends, so the level leaves
     * them unchanged.
     */
    public final void setSpeedLevel(int value) {
        speedLevel = value;
        if (speedLevel < 0) {
            speedLevel = 0;
        }
        baseSteer = FixedMath.lerp(0x6666, 0x10000, speedLevel);
        slowSteer = FixedMath.lerp(0x13333, 0x20000, speedLevel);
        brakeLowSpeed = FixedMath.lerp(0x10000, 0x48000, speedLevel);
        brakeHighSpeed = FixedMath.lerp(0x140000, 0x1d0000, speedLevel);
        reverseSteerLow = FixedMath.lerp(0xE666, 63569, speedLevel);
        reverseSteerHigh = FixedMath.lerp(55705, 0xe147, speedLevel);
        driftLow = FixedMath.lerp(0x60000, 0x79999, speedLevel);
        driftHigh = FixedMath.lerp(0x1e0000, 0xa0000, speedLevel);
        throttleLow = FixedMath.lerp(66191, 66191, speedLevel);
        throttleHigh = FixedMath.lerp(77987, 77987, speedLevel);
        turboLimit = FixedMath.lerp(0x19999, 99614, speedLevel);
        collisionPush = FixedMath.lerp(0x10000, 0x10CCC, speedLevel);
        rebound = FixedMath.lerp(52428, 6553, speedLevel);
        reboundMax = FixedMath.lerp(91750, 0x6666, speedLevel);
        centerOffset = FixedMath.lerp(0x7E000, 0xc0000, speedLevel);
    }

    /**
     * Stores the model and re-reads the body size from the canvas.
     */
    public final void setModel(int value) {
        model = value;
        refreshBounds();
    }

    public final void setIndex(int value) {
        index = value;
    }

    public final int getIndex() {
        return index;
    }

    public final void setQueuedEvent(short event) {
        queuedEvent = event;
    }

    public final short getQueuedEvent() {
        return queuedEvent;
    }

    public final SceneNode getMarkers() {
        return markers;
    }

    public final int getPhase() {
        return phase;
    }

    public final int getTrackIndex() {
        return model;
    }

    public final void setBumpOffset(int value) {
        bumpOffset = value;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isIdle() {
        return mode == 0;
    }

    /**
     * The player always counts as active, other cars only through flag 8. init and stopCar check
     * it to tell the race when a car joins or leaves.
     */
    public final boolean isActive() {
        return isIdle() || hasFlag(8);
    }

    public final void setOffset(int value) {
        lateralPos = value;
    }

    /**
     * Speed as a share of the top gear's top speed. With a top of 3145728, inverseTopSpeed is
     * 1365, and a speed of 1572864 gives about 32760, half of 65536. Before the gears are set
     * inverseTopSpeed is 0, so the ratio is 0.
     */
    public final int getSpeedRatio() {
        return FixedMath.mul16(offset, inverseTopSpeed);
    }

    public final int getCurrentLane() {
        return currentLane;
    }

    public final int getBoostStrength() {
        return boostStrength;
    }

    public final void setBoostStrength(int value) {
        boostStrength = value;
    }

    public final boolean isInAction() {
        return hasFlag(0x40000);
    }

    // Construction
    public Car(RaceScene session) {
        // The track slot is allocated once here and kept for the car's life; init reuses it, so
        // one Car can be restarted in different modes.
        index = 0;
        this.session = session;
        mode = -1;
        phase = 0;
        elapsedTicks = 0;
        elapsed = 0;
        this.trackData = session.getTrackPath();
        this.anchorSlot = this.trackData.allocSlot();
    }

    /**
     * Resets the simulation and lap state, applies the mode's starting flags and speeds, and
     * returns false after stopCar for a mode without a case. Mode 0 gets 65 (physics and brake),
     * mode 1 gets 137 (physics, active, steering), and mode 3 gets 393 (those three plus faster
     * acceleration under 0x100).
     */
    public final boolean init(int mode) {
        RaceCanvas canvas = RaceCanvas.getInstance();
        this.mode = mode;
        phase = 0;
        elapsed = 0;
        elapsedTicks = 0;
        model = -1;
        carWidth = 0;
        carLength = 0;
        offset = 0;
        targetOffset = 0;
        steerLimit = 0;
        defaultGrip = 0x60000;
        rollOffset = -1;
        steerRate = 0x10000;
        boostTimer = 0x30000;
        inverseTopSpeed = 0;
        speedLimit = 0;
        anchorPos = 0;
        lateralPos = 0;
        targetLateral = 0;
        lateralVelocity = 0;
        steerSpeed = 0x10000;
        sideVelocity = 0;
        minLateral = 0;
        maxLateral = 0;
        prevLateral = 0;
        currentLane = 0;
        laneCount = 1;
        lanePositions = null;
        laneLefts = null;
        laneRights = null;
        leftLimit = 0;
        rightLimit = 0;
        laneChangeTimer = 0;
        pitTimer = 0;
        checkpoint = 0;
        counter = 0;
        boostStrength = 0;
        speed = 0;
        flags = 0;
        randomLateralTimer = -1;
        speedLevel = 0;
        lastSide = 0;
        frontCar = null;
        strikeCount = 0;
        spinCooldown = 0;
        actionType = -1;
        spinAngle = 0;
        curvature = 0;
        yawOffset = 0;
        actionProgress = 0;
        actionLimit = 0;
        actionEnd = 0;
        actionDirection = 0;
        extraShift = 0;
        bumpOffset = 0;
        tiltTarget = 0;
        tiltCurrent = 0;
        queuedEvent = -1;
        objectIndex = -1;
        cooldown = 0;
        resetLateralBounds();
        // The session's leader must exist before init: modes other than 0 steer by it, and mode 1
        // starts 8192 faster than its speed.
        leader = this.session.getLeader();
        switch (mode) {
            default: {
                stopCar();
                return false;
            }
            case 0: {
                setFlag(65);
                this.model = 0;
                // The player is its own leader, so advance keeps its speed field at 0.
                this.leader = this;
                break;
            }
            case 1: {
                Car leaderCar = this.leader;
                this.model = 0;
                setFlag(137);
                targetOffset = leaderCar.offset + 8192;
                offset = leaderCar.offset + 8192;
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                // Traffic waits 2000 to 3000 ticks before choosing lateral targets, starts at
                // lateral -45875, steers at up to 72089 and keeps its fast acceleration for 2000
                // ticks.
                spawnDelay = canvas.randomInRange(2000, 3000);
                setFlag(393);
                lateralPos = -45875;
                steerSpeed = 72089;
                cooldown = 2000;
                defaultGrip = rollOffset << 1;
                break;
            }
            // The race's traffic ahead of the player (RaceScene.spawnLeadCar, and the parked cars
            // at either side of the road): standing cars of the field (1, drawn with a random
            // car's model as RaceScene.spawnRandomCar's) that the race updates and collides (8),
            // removed once 20.0 behind the player.
            case 5:
            case 6:
            case 7:
                // Modes 5 to 7 take a random entry of the canvas's spawn list as their model.
                int[] models = canvas.getSpawnLanes();
                model = models[canvas.randomInRange(0, models.length - 1)];
                // No break: after the sign bit, 8 and 1, these modes also take the flag 16 and
                // zero speed of modes 4, 8 and 13, which lack flag 1 and so skip the speed and
                // steering block of advance.
                setFlag(Integer.MIN_VALUE | 8 | 1);
            case 4:
            case 8:
            case 13: {
                offset = 0;
                setFlag(16);
                break;
            }
        }
        // The size is read only after the switch, once modes 5 to 7 have chosen their model; modes
        // that set no model keep -1 and the earlier size.
        refreshBounds();
        clearLaps();
        throttle = false;
        // Told only after the flags are set, because isActive depends on flag 8 or mode 0.
        if (isActive()) {
            session.onCarActivated();
        }
        return true;
    }

    private final void refreshBounds() {
        RaceCanvas canvas = session.game;
        if (model != -1) {
            carLength = canvas.rightBoundAt(model);
            carWidth = canvas.leftBoundAt(model);
        }
    }

    /**
     * Tilt eases toward a value from lateral motion divided by steerSpeed, at 0x8000 per unit of dt.
     */
    private final void updateTilt(int ticks) {
        // dt is ticks times 64, so 1024 ticks make 65536 (1.0) and 16 ticks make 1024. The lean
        // target is -0x3244 times the lateral motion over steerSpeed: sliding at exactly
        // steerSpeed gives -12868, and with dt 1024 the lean moves 512 toward it per frame.
        int dt = ticks << 6;
        tiltTarget = -FixedMath.mul16(0x3244, FixedMath.div16(
                lateralVelocity + sideVelocity, steerSpeed));
        int rate = FixedMath.mul16(0x8000, dt);
        if (tiltTarget < tiltCurrent) {
            if ((tiltCurrent -= rate) < tiltTarget) {
                tiltCurrent = tiltTarget;
            }
        } else if ((tiltCurrent += rate) > tiltTarget) {
            tiltCurrent = tiltTarget;
        }
    }

    /**
     * The target is set together with the position so that sideways steering does not pull the car
     * back toward an older target.
     */
    public final void placeAt(int anchor, int pos) {
        trackData.setAnchor(anchorSlot, anchor);
        lateralPos = pos;
        targetLateral = pos;
    }

    /**
     * In the eighth of a turn before the quarter and three-quarter points the car is sideways, so
     * its length serves as its width across the road.
     */
    private int extentAcross() {
        int absShift = Math.abs(spinAngle);
        if ((absShift > 51472 && absShift < 102944) || (absShift > 257359 && absShift < 308831)) {
            return carLength;
        }
        return carWidth;
    }

    /**
     * Extent of the turned body on one axis: twice |halfWidth·cos + halfLength·sin| of the spin
     * angle, with the race's offset added for the player. At angle 0 this is carWidth; past 6553
     * of angle the result is scaled by 55705 (0.85). getLength and getHalfLength return it.
     */
    public final int computeFootprintWidth() {
        int halfCarWidth = carWidth >> 1;
        int halfCarLength = carLength >> 1;
        int offset = getSpinAngle();
        if (isIdle()) {
            offset += session.getRaceOffset();
        }
        int absOffset = Math.abs(offset);
        int scale = 0x10000;
        if (absOffset > 6553) {
            scale = 55705;
        }
        int cosVal = FixedMath.cos(absOffset);
        int sinVal = FixedMath.sin(absOffset);
        int result = Math.abs(FixedMath.mul16(FixedMath.mul16(halfCarWidth, cosVal) + FixedMath.mul16(halfCarLength, sinVal), scale)) << 1;
        return result;
    }

    /**
     * Counterpart of extentAcross: the car's width while it is sideways, its length otherwise.
     */
    public final int extentAlong() {
        int absShift = Math.abs(spinAngle);
        if ((absShift > 51472 && absShift < 102944) || (absShift > 257359 && absShift < 308831)) {
            return carWidth;
        }
        return carLength;
    }

    /**
     * Twice |halfLength·cos − halfWidth·sin| of the same angle, without the 0.85 scaling; at angle
     * 0 it equals carLength, and getWidth returns it.
     */
    public final int computeFootprintLength() {
        int halfCarWidth = carWidth >> 1;
        int halfCarLength = carLength >> 1;
        int offset = getSpinAngle();
        if (isIdle()) {
            offset += session.getRaceOffset();
        }
        int absOffset = Math.abs(offset);
        int sinVal = FixedMath.sin(absOffset);
        int cosVal = FixedMath.cos(absOffset);
        int result = Math.abs(-FixedMath.mul16(halfCarWidth, sinVal) + FixedMath.mul16(halfCarLength, cosVal)) << 1;
        return result;
    }

    /**
     * extraShift counts only while flag 8388608 is set; the footprint methods and getAngle read
     * the angle through here.
     */
    public final int getSpinAngle() {
        return hasFlag(8388608) ? spinAngle + extraShift : spinAngle;
    }

    public final int getTrackSegment() {
        return trackData.getSlotSegment(anchorSlot);
    }

    public final int getTrackTag() {
        return trackData.getTag(getTrackSegment());
    }

    /**
     * Bend of the segment under the car: its sign gives the side and its size indexes
     * steerFactors; 0 is a straight.
     */
    public final int getTrackSign() {
        int position = trackData.getSlotSegment(anchorSlot);
        return trackData.getBend(position);
    }

    public final int getTrackOffset() {
        return trackData.getAnchor(anchorSlot);
    }

    /**
     * The race is told before the flags are wiped, since isActive reads them; the marker then
     * refreshes with mode -1, which hides it.
     */
    public final void stopCar() {
        if (isActive()) {
            session.onCarStopped();
        }
        mode = -1;
        phase = 0;
        clearFlag(64);
        // Clearing the flags (8 too) frees its slot: a stopped car neither counts as active nor
        // stands in another's way.
        flags = 0;
        updateMarkers();
    }

    public final boolean isAlive() {
        return mode != -1;
    }

    /**
     * Stops the brake flashing and leaves the brake bit set.
     */
    public final void resetTurn() {
        turnTimer = 0;
        setBraking(true);
    }

    /**
     * Runs one frame of ticks: measures the leader gap, moves along the track, flashes the brake
     * and runs the mode's choices. For flag 1 cars it then applies speed, gears, steering and
     * pushes, and finally actions, recovery, bumps and the approach report. Neighbour fields set
     * since the last call are used here and cleared at the end.
     */
    public final void advance(int ticks) {
        // The gap is measured first so this frame's choices use it; the leader measures to this
        // car, so a positive value means this car is ahead.
        if (mode == 0) {
            speed = 0;
        } else {
            speed = leader.getSegmentDistance(this);
        }
        int dt = ticks << 6;
        Track path = this.trackData;
        int trackLen = path.getLength();
        anchorPos = getTrackOffset();
        prevLateral = lateralPos;
        int steer = getTrackSign();
        int steeringMod = offset;
        // On a bend the speed used to move along the track depends on the side: a car on the side
        // matching the bend's sign covers more, the other side less. Example: speed 262144,
        // lateral 65536, bend 2: weight 46812, factor 5617, adjust 22468, about 8.6 percent.
        if (steer != 0) {
            int lateral = lateralPos;
            int weight = FixedMath.mul16(Math.abs(lateral), 0xB6DC);
            int adjust = FixedMath.mul16(steeringMod, FixedMath.mul16(steerFactors[Math.abs(steer)], weight));
            if ((steer > 0 && lateral > 0) || (steer < 0 && lateral < 0)) {
                steeringMod += adjust;
            } else {
                steeringMod -= adjust;
            }
        }
        // 0xE666 (0.9) scales speed into distance: a speed of 262144 at dt 1024 moves the anchor
        // 3686.
        int move = FixedMath.mul16(dt, FixedMath.mul16(steeringMod, 0xE666));
        // With race flag 2 the anchor stays inside 0 to trackLen, since the move is cut at either
        // end.
        if ((session.getRaceFlags() & 2) != 0) {
            if (anchorPos + move > trackLen) {
                move = trackLen - anchorPos;
            } else if (anchorPos + move < 0) {
                move = -anchorPos;
            }
        }
        path.shiftAnchor(anchorSlot, move);
        elapsedTicks += ticks;
        elapsed += ticks;
        // The brake bit follows the flashing: with turnTimer 1000, 1000 % 360 = 280 turns it on;
        // at 900 the remainder 180 turns it off.
        if (turnTimer > 0) {
            setBraking((turnTimer % 360) > 180);
            turnTimer -= ticks;
            if (turnTimer <= 0) {
                turnTimer = 0;
                setBraking(true);
            }
        }
        switch (mode) {
            default: {
                break;
            }
            case 0: {
                if (lacksFlag(0x4000)) {
                    pitTimer += ticks;
                }
                // The player's boost runs on dt; when it is used up, endBoost ends it and notifies
                // the race.
                if (hasFlag(BOOSTING)) {
                    boostTimer -= dt;
                    if (boostTimer <= 0) {
                        boostTimer = 196608;
                        endBoost();
                    }
                }
                // onCrash is called only when the player is beyond ±72089 and the race is finished
                // or over; otherwise the case ends here.
                if ((lateralPos >= -72089 && lateralPos <= 72089) || (!session.isFinished() && !session.isRaceOver())) {
                    break;
                }
                session.onCrash();
                break;
            }
            case 1: {
                int leaderOffset = leader.offset;
                targeting:
                {
                    if (phase != 6) {
                        int lane;
                        // Picks the lowest gear whose top speed is above the current speed, or
                        // else the last gear: tops {100, 200, 300} and speed 150 give gear 1.
                        for (lane = 0; lane < laneCount && laneRights[lane] <= offset; ++lane) {
                        }
                        if (lane == laneCount) {
                            lane = laneCount - 1;
                        }
                        selectLane(lane);
                        // Behind the leader or up to 0x20000 ahead, the target is 40960 above the
                        // leader speed; from 0x20000 to 0x40000 ahead it falls to the leader speed;
                        // further ahead the car holds 40960 under the leader.
                        int gap = -speed + 0x40000;
                        if (gap > 0) {
                            targetOffset = FixedMath.lerp(leaderOffset, leaderOffset + 40960,
                                    FixedMath.div16(Math.min(gap, 131072), 131072));
                        } else {
                            targetOffset = leaderOffset - 40960;
                        }
                    } else {
                        // In phase 6 the opponent aims 163840 below the leader and is stopped once
                        // it falls more than 196608 behind; the labelled break skips the lateral
                        // target but still runs updateTilt.
                        targetOffset = leaderOffset - 163840;
                        if (-speed > 196608) {
                            stopCar();
                            break targeting;
                        }
                    }
                    // Without a neighbour the opponent holds a fixed line at 19661.
                    targetLateral = 19661;
                    clearFlag(0x400);
                    // A passing line replaces the target only if it moves further toward the
                    // chosen side: side 1 only lowers it, side 2 only raises it.
                    if (hasFlag(APPROACHING)) {
                        int passLateral = choosePassingLateral();
                        if ((lastSide == 1 && targetLateral > passLateral) || (lastSide == 2 && targetLateral < passLateral)) {
                            targetLateral = passLateral;
                        }
                    } else {
                        lastSide = 0;
                    }
                }
                updateTilt(ticks);
                break;
            }
            case 3: {
                RaceCanvas canvas = RaceCanvas.getInstance();
                // approach is positive while the traffic car is behind the leader and negative
                // while it is ahead.
                int approach = -speed;
                int absApproach = Math.abs(approach);
                // holdSpeed is 1 when the traffic car is close to the leader (inside driftLow
                // behind or brakeLowSpeed ahead), or ahead of it in race mode 4; then the speed is
                // not blended.
                int holdSpeed = ((approach <= 0 || absApproach >= driftLow)
                        && (approach >= 0 || absApproach >= brakeLowSpeed)
                        && (session.getRaceMode() != 4 || approach >= 0)) ? 0 : 1;
                int blend = 0;
                if (holdSpeed == 0) {
                    if (approach > 0) {
                        // blend weighs where the distance lies between the two thresholds for its
                        // side, and feeds both the speed factor and the bend inset below.
                        blend = FixedMath.ratio(driftLow, driftHigh, absApproach);
                    } else {
                        blend = FixedMath.ratio(brakeLowSpeed, brakeHighSpeed, absApproach);
                    }
                }
                int absGap = Math.abs(getLateralGapToLeader());
                // Traffic cruises at centerOffset, scaled when far from the leader: far behind by
                // throttleLow to throttleHigh (faster), far ahead by reverseSteerLow to
                // reverseSteerHigh (0.9 to 0.85 at level 0). At level 0, fully far behind, 516096
                // times 77987 gives 614147.
                targetOffset = centerOffset;
                if (cooldown > 0) {
                    cooldown -= ticks;
                    if (cooldown <= 0) {
                        clearFlag(0x100);
                    }
                }
                if (holdSpeed == 0) {
                    int factor;
                    if (approach > 0) {
                        factor = FixedMath.lerp(throttleLow, throttleHigh, blend);
                    } else {
                        factor = FixedMath.lerp(reverseSteerLow, reverseSteerHigh, blend);
                    }
                    targetOffset = FixedMath.mul16(targetOffset, factor);
                } else if (approach > 0 && !leader.hasFlag(BOOSTING) && speedLevel >= 6553 && lacksFlag(APPROACHING) && absGap > 32768) {
                    // Close behind the leader, with level at least 6553, no neighbour reported,
                    // the leader not boosting and more than 32768 between them across the road,
                    // traffic speeds up by collisionPush.
                    targetOffset = FixedMath.mul16(targetOffset, collisionPush);
                }
                if (spawnDelay > 0) {
                    spawnDelay -= ticks;
                } else {
                    int sign = getTrackSign();
                    int inset = 0;
                    if (sign != 0) {
                        // On bends the line is set in from the road edge at 72089. The inset
                        // starts at the middle of rebound and reboundMax and blends toward
                        // reboundMax when ahead, toward rebound when behind. At level 0 the middle
                        // is 72089, so on a bend with sign above zero the target is 0, far ahead
                        // -19661 and far behind 19661.
                        int middle = rebound + (reboundMax - rebound >> 1);
                        if (approach < 0) {
                            inset = FixedMath.lerp(middle, reboundMax, blend);
                        } else {
                            inset = FixedMath.lerp(middle, rebound, blend);
                        }
                    }
                    if (sign > 0) {
                        // A bend drops the kept random line, so the next straight draws a new one.
                        clearFlag(0x2000000);
                        targetLateral = 72089 - inset;
                    } else if (sign < 0) {
                        clearFlag(0x2000000);
                        targetLateral = inset - 72089;
                    } else {
                        // On straights a random lateral target is picked once and kept until
                        // randomLateralTimer goes negative.
                        if (!hasFlag(0x2000000) || randomLateralTimer < 0) {
                            jitter = canvas.randomInRange(-39321, 39321);
                            setFlag(0x2000000);
                            randomLateralTimer = canvas.randomInRange(1000, 4000);
                        }
                        targetLateral = jitter;
                    }
                    // Normal steering speed; it is lowered to slowSteer only when a passing line
                    // is taken.
                    steerSpeed = baseSteer;
                    clearFlag(0x400);
                    // Traffic considers passing only when less than 196608 behind the leader or
                    // anywhere ahead of it.
                    if (hasFlag(APPROACHING) && approach < 196608) {
                        int passLateral = choosePassingLateral();
                        if ((lastSide == 1 && targetLateral > passLateral) || (lastSide == 2 && targetLateral < passLateral)) {
                            targetLateral = passLateral;
                            steerSpeed = slowSteer;
                        }
                    }
                }
                updateTilt(ticks);
                // Traffic boosts only from level 26214 (0.4), or when the canvas does not report
                // low grip.
                if (speedLevel >= 26214 || !this.session.game.isLowGrip()) {
                    // A boost lasts 4000 ticks and is followed by 10000 ticks of rest. After that,
                    // while ahead of the leader by less than 262144 or anywhere behind it, each
                    // try draws randomInRange(0, 99) and boosts below 10, or else waits 3000
                    // ticks.
                    if (hasFlag(BOOSTING)) {
                        boostTimer -= ticks;
                        if (boostTimer <= 0) {
                            clearFlag(BOOSTING);
                            boostRest = 10000;
                        }
                    } else if (boostRest <= 0) {
                        int closing = -speed;
                        if ((closing < 0 && closing > -262144) || closing > 0) {
                            if (boostRetryTimer <= 0) {
                                if (RaceCanvas.getInstance().randomInRange(0, 99) < 10) {
                                    setFlag(BOOSTING);
                                    boostTimer = 4000;
                                } else {
                                    boostRetryTimer = 3000;
                                }
                            } else {
                                boostRetryTimer -= ticks;
                            }
                        }
                    } else {
                        boostRest -= ticks;
                    }
                }
                break;
            }
        }
        // stopCar above can end the car this frame; nothing more runs for it.
        if (!isAlive()) {
            return;
        }
        // The random lateral timer counts down only for steering cars not in an action or recovery.
        if (hasFlag(128) && lacksFlag(0xC0000) && randomLateralTimer >= 0) {
            randomLateralTimer -= ticks;
        }
        // Flag 1 cars get speed, gear, steering and push physics; the others only take part in the
        // actions, recovery and bumps below.
        if (hasFlag(1)) {
            // Player speed: gear acceleration up to the gear's top speed, then changed in order by
            // rollover, boost, forced slowdown, throttle, off-road, brake and action.
            if (isIdle()) {
                int accelRate = steerLimit;
                int speedCeiling = rightLimit;
                // During a rollover the player is forced into the slowdown and also loses
                // peakOffset per dt, floored at 0.
                if (hasFlag(131072)) {
                    setFlag(0x400);
                    offset -= FixedMath.mul16(peakOffset, dt);
                    if (offset < 0) {
                        offset = 0;
                    }
                }
                // A boost in a user-controlled race triples acceleration and raises the ceiling by
                // 78643 (1.2); otherwise both are scaled further by the canvas's random factor. A
                // race that is over gives the same values without a boost.
                if (hasFlag(BOOSTING)) {
                    if (session.isUserControlled()) {
                        accelRate = FixedMath.mul16(steerLimit, 196608);
                        speedCeiling = FixedMath.mul16(speedCeiling, 78643);
                    } else {
                        int factor = RaceCanvas.getInstance().randomFactor();
                        int boosted = FixedMath.mul16(196608, factor);
                        accelRate = FixedMath.mul16(steerLimit, boosted);
                        speedCeiling = FixedMath.mul16(speedCeiling, FixedMath.mul16(78643, factor));
                    }
                } else if (session.isRaceOver()) {
                    accelRate = FixedMath.mul16(steerLimit, 196608);
                    speedCeiling = FixedMath.mul16(speedCeiling, 78643);
                }
                // Forced slowdown: the deceleration starts at defaultGrip and grows by steerRate
                // per dt. With 0x60000 and dt 1024, the first frame's deceleration is 394240 and
                // the speed drops by 6160.
                if (hasFlag(0x400)) {
                    if (rollOffset == -1) {
                        rollOffset = defaultGrip;
                    }
                    rollOffset += FixedMath.mul16(steerRate, dt);
                    offset -= FixedMath.mul16(rollOffset, dt);
                    if (offset < 0) {
                        offset = 0;
                    }
                } else if ((throttle || hasFlag(NOS_BURNING)) && !hasFlag(131072) && offset < speedCeiling) {
                    // Throttle or flag 0x200 adds speed, but not during a rollover and not above
                    // the ceiling, and the result is capped at it.
                    offset += FixedMath.mul16(accelRate, dt);
                    if (offset > speedCeiling) {
                        offset = speedCeiling;
                    }
                }
                if (!hasFlag(0x400)) {
                    rollOffset = -1;
                }
                // Slightly off-road (0x800), the speed falls at 131072 per dt but not below 327680
                // (5.0).
                if (hasFlag(0x800) && offset > 327680) {
                    offset -= FixedMath.mul16(131072, dt);
                    if (offset < 327680) {
                        offset = 327680;
                    }
                }
                // The player's brake (DOWN, flag 64): the speed falls at the car's brake power.
                if (hasFlag(64) && offset > 0) {
                    offset -= FixedMath.mul16(session.game.getBrakePower(), dt);
                    if (offset < 0) {
                        offset = 0;
                    }
                }
                // The action's braking applies on top of the other losses.
                if (hasFlag(0x40000)) {
                    offset -= FixedMath.mul16(brakeForce, dt);
                    if (offset < 0) {
                        offset = 0;
                    }
                }
                // Speed above the ceiling, for example after a boost ends or a speedUp, eases down
                // by 65536 per dt on each frame it is above.
                if (offset > speedCeiling) {
                    offset -= FixedMath.mul16(65536, dt);
                }
            } else {
                // Non-player cars move toward a goal: targetOffset, capped by speedLimit when that
                // is set.
                int accelRate = steerLimit;
                int goal = targetOffset;
                if (speedLimit > 0 && goal > speedLimit) {
                    goal = speedLimit;
                }
                // Flag 0x100 multiplies acceleration by turboLimit; otherwise a boost raises the
                // goal by 72089 (1.1) and doubles acceleration.
                if (hasFlag(0x100)) {
                    accelRate = FixedMath.mul16(steerLimit, turboLimit);
                } else if (hasFlag(BOOSTING)) {
                    goal = FixedMath.mul16(targetOffset, 72089);
                    accelRate = FixedMath.mul16(steerLimit, 131072);
                }
                // The forced slowdown pulls the speed toward zero from either sign and never past
                // it.
                if (hasFlag(0x400)) {
                    if (rollOffset == -1) {
                        rollOffset = defaultGrip;
                    }
                    rollOffset += FixedMath.mul16(steerRate, dt);
                    if (offset > 0) {
                        offset -= FixedMath.mul16(rollOffset, dt);
                        if (offset < 0) {
                            offset = 0;
                        }
                    } else {
                        offset += FixedMath.mul16(rollOffset, dt);
                        if (offset > 0) {
                            offset = 0;
                        }
                    }
                } else if (offset > goal) {
                    // Above the goal the car slows at its plain gear acceleration, without
                    // turboLimit or boost; below it, it accelerates at accelRate. Both stop at the
                    // goal.
                    offset -= FixedMath.mul16(steerLimit, dt);
                    if (offset < goal) {
                        offset = goal;
                    }
                } else {
                    offset += FixedMath.mul16(accelRate, dt);
                    if (offset > goal) {
                        offset = goal;
                    }
                }
                if (!hasFlag(0x400)) {
                    rollOffset = -1;
                }
                // The off-road slowdown floors at 163840; far off-road (0x1000) loses 262144 per
                // dt, slightly off-road 131072.
                if (hasFlag(0x1800) && offset > 163840) {
                    int slowdown = hasFlag(0x1000) ? 262144 : 131072;
                    offset -= FixedMath.mul16(slowdown, dt);
                    if (offset < 163840) {
                        offset = 163840;
                    }
                }
                // Action braking moves the speed toward zero from either sign.
                if (hasFlag(0x40000)) {
                    if (offset > 0) {
                        offset -= FixedMath.mul16(brakeForce, dt);
                        if (offset < 0) {
                            offset = 0;
                        }
                    } else {
                        offset += FixedMath.mul16(brakeForce, dt);
                        if (offset > 0) {
                            offset = 0;
                        }
                    }
                }
            }
            // Shift to the next lane after holding the lane's top speed long enough
            if (phase != 6 && !hasFlag(2)) {
                // An upshift waits at the gear's top: the speed is held at rightLimit while
                // laneChangeTimer gathers dt. 16384 of dt is 256 ticks, and 3276 about 51 while
                // boosting. Below leftLimit the car drops a gear at once; flag 2 and phase 6 keep
                // the gear.
                if (offset >= rightLimit && currentLane < laneCount - 1) {
                    int shiftDelay = hasFlag(BOOSTING) ? 3276 : 16384;
                    if (laneChangeTimer >= shiftDelay) {
                        if (currentLane < laneCount - 1) {
                            selectLane(currentLane + 1);
                        }
                        laneChangeTimer = 0;
                    } else {
                        offset = rightLimit;
                        laneChangeTimer += dt;
                    }
                } else if (offset < leftLimit && currentLane > 0) {
                    if (currentLane > 0) {
                        selectLane(currentLane - 1);
                    }
                }
            }
            // Non-player cars are held inside the race-given lateral limits, which then go back to
            // ±91749.
            if (!isIdle()) {
                if (lateralPos < minLateral) {
                    lateralPos = minLateral;
                    resetLateralBounds();
                } else if (lateralPos > maxLateral) {
                    lateralPos = maxLateral;
                    resetLateralBounds();
                }
            }
            // Sideways steering only runs with no side push in progress; velocity is proportional
            // to distance to target, capped at steerSpeed, and reset to zero when it points the wrong
            // way.
            if (hasFlag(128) && lacksFlag(0xC0000) && sideVelocity == 0) {
                int distance = Math.abs(targetLateral - lateralPos);
                // Below 16384 of speed no sideways steering happens.
                if (offset >= 16384) {
                    if (lateralPos < targetLateral) {
                        if (lateralVelocity < 0) {
                            lateralVelocity = 0;
                        } else {
                            // The steering speed scales with the distance: 187250 (about 2.86)
                            // times the distance, capped at 1.0. The full steerSpeed applies from
                            // about 22937 away, and a distance of 11468 gives half.
                            int factor = FixedMath.mul16(distance, 187250);
                            if (factor > 65536) {
                                factor = 65536;
                            }
                            lateralVelocity = FixedMath.mul16(steerSpeed, factor);
                            // During a rollover the sideways speed is reduced by 1966 per dt.
                            if (hasFlag(131072)) {
                                lateralVelocity -= FixedMath.mul16(1966, dt);
                            }
                        }
                        // A blocked car (0x10000) keeps its computed velocity but does not move
                        // sideways; a move stops at the target.
                        if (lacksFlag(0x10000)) {
                            lateralPos += FixedMath.mul16(lateralVelocity, dt);
                            if (lateralPos > targetLateral) {
                                lateralPos = targetLateral;
                            }
                        }
                    } else if (lateralPos > targetLateral) {
                        if (lateralVelocity > 0) {
                            lateralVelocity = 0;
                        } else {
                            int factor = FixedMath.mul16(distance, 187250);
                            if (factor > 65536) {
                                factor = 65536;
                            }
                            lateralVelocity = -FixedMath.mul16(steerSpeed, factor);
                            if (hasFlag(131072)) {
                                lateralVelocity += FixedMath.mul16(1966, dt);
                            }
                        }
                        if (lacksFlag(0x10000)) {
                            lateralPos += FixedMath.mul16(lateralVelocity, dt);
                            if (lateralPos < targetLateral) {
                                lateralPos = targetLateral;
                            }
                        }
                    }
                    // Within ±72089 both off-road bits clear; up to ±91749 sets 0x800; beyond that
                    // sets 0x1000.
                    if (lateralPos >= -72089 && lateralPos <= 72089) {
                        clearFlag(0x1800);
                    } else if (lateralPos >= -91749 && lateralPos <= 91749) {
                        setFlag(0x800);
                    } else {
                        setFlag(0x1000);
                    }
                }
            }
            // The contact push always applies and then decays by 524288 (8.0) per dt: a push of
            // 65536 at dt 1024 loses 8192 a frame and ends after 8 frames.
            lateralPos += FixedMath.mul16(sideVelocity, dt);
            if (sideVelocity != 0) {
                if (sideVelocity > 0) {
                    sideVelocity -= FixedMath.mul16(524288, dt);
                    if (sideVelocity < 0) {
                        sideVelocity = 0;
                    }
                } else {
                    sideVelocity += FixedMath.mul16(524288, dt);
                    if (sideVelocity > 0) {
                        sideVelocity = 0;
                    }
                }
            }
            // The road-edge clamp is lifted during a rollover.
            if (lacksFlag(131072)) {
                if (lateralPos < -91749) {
                    lateralPos = -91749;
                } else if (lateralPos > 91749) {
                    lateralPos = 91749;
                }
            }
        }
        spinCooldown -= ticks;
        if (spinCooldown < 0) {
            spinCooldown = 0;
        }
        // Progress runs every frame; it only matters while an action or recovery runs.
        actionProgress += dt;
        boolean physicsOn = hasFlag(1);
        // A car rolling backwards in an action with no end braking leaves the action straight for
        // recovery and keeps its current progress.
        if (physicsOn && hasFlag(0x40000) && offset < 0 && actionEnd == -1) {
            clearFlag(0x40000);
            setFlag(524288);
        }
        // Yaw returns to zero at 65536 per dt once no action runs.
        if (lacksFlag(0x40000) && physicsOn) {
            if (yawOffset != 0) {
                if (yawOffset < 0) {
                    yawOffset += FixedMath.mul16(65536, dt);
                    if (yawOffset > 0) {
                        yawOffset = 0;
                    }
                } else if (yawOffset > 0) {
                    yawOffset -= FixedMath.mul16(65536, dt);
                    if (yawOffset < 0) {
                        yawOffset = 0;
                    }
                }
            }
        }
        // Recovery (flag 524288) winds spinAngle back to the nearer multiple of 411775, here
        // treated as a full turn, at a rate that scales with offset.
        if (hasFlag(524288)) {
            boolean recovered = false;
            // A rollover entering recovery first flashes the brake for 1080 ticks and drops its
            // rollover bit; the angle unwinds from the next frame.
            if (hasFlag(131072)) {
                turnTimer = 1080;
                clearFlag(131072);
            } else {
                if (spinAngle != 0) {
                    // Normalises into [0, 411775): -100000 becomes 311775, which then winds
                    // forward to a full turn.
                    spinAngle %= 411775;
                    if (spinAngle < 0) {
                        spinAngle = 411775 + spinAngle;
                    }
                    int shiftTarget;
                    int dir;
                    // Past half a turn (205887) the angle winds forward to a full turn, otherwise
                    // back to 0.
                    if (spinAngle > 205887) {
                        shiftTarget = 411775;
                        dir = 1;
                    } else {
                        shiftTarget = 0;
                        dir = -1;
                    }
                    // The rate is a full turn times speed/8 per unit of dt: at speed 262144 and dt
                    // 1024 the angle moves 3217 per frame, and at speed 0 it does not move.
                    int shiftDelta = FixedMath.mul16(411775,
                            FixedMath.mul16(offset, 8192));
                    shiftDelta = FixedMath.mul16(shiftDelta, dt) * dir;
                    spinAngle += shiftDelta;
                    // These ranges cover every angle strictly inside the half being wound, so
                    // while winding the car also slides sideways by 196608 times speed/8 per dt,
                    // in the direction it turns.
                    if ((dir == -1 && Math.abs(spinAngle - 102944) < 102944)
                            || (dir == 1 && Math.abs(spinAngle - 308831) < 102944)) {
                        int lateralBoost = FixedMath.mul16(196608,
                                FixedMath.mul16(offset, 8192));
                        lateralBoost = FixedMath.mul16(lateralBoost, dt) * dir;
                        lateralPos += lateralBoost;
                    }
                    // Reaching or passing the target ends the recovery; the angle is then set to
                    // exactly 0, the same heading as a full turn.
                    if ((dir == 1 && spinAngle >= shiftTarget) || (dir == -1 && spinAngle <= 0)) {
                        recovered = true;
                    }
                } else {
                    recovered = true;
                }
                if (recovered) {
                    spinAngle = 0;
                    clearFlag(0xC0000);
                }
            }
        } else if (hasFlag(0x40000)) {
            // Keys are walked from the start, adding up durations until the first key that ends
            // after the current progress; the last passed key gives the start values and that key
            // the end values of the blend.
            int keyStart = 0;
            int keyEnd = 0;
            int prevShift = 0;
            int prevCurvature = 0;
            int prevYaw = 0;
            if (!hasFlag(67108864)) {
                int[] keys = actionTable[actionType];
                int key = 0;
                while (key < keys.length) {
                    // Example, action 6 (keys of 5096, 5096 and 10000) at progress 7000: the first
                    // key ends at 5096 and is passed, the second ends at 10192, so the blend is
                    // (7000 - 5096)/5096, about 24486 of 65536.
                    if ((keyEnd += keys[key]) <= actionProgress) {
                        keyStart = keyEnd;
                        prevShift = keys[key + 2];
                        prevCurvature = keys[key + 1];
                        prevYaw = keys[key + 3];
                        key += 6;
                        continue;
                    }
                    int nextShift = keys[key + 2];
                    int nextCurvature = keys[key + 1];
                    int nextYaw = keys[key + 3];
                    int drift = keys[key + 4];
                    // Direction 0 mirrors the spin, yaw and drift at both ends of the blend.
                    if (actionDirection == 0) {
                        nextShift = -nextShift;
                        nextYaw = -nextYaw;
                        drift = -drift;
                        prevShift = -prevShift;
                        prevYaw = -prevYaw;
                    }
                    int progress = FixedMath.div16(actionProgress - keyStart, keys[key]);
                    spinAngle = FixedMath.lerp(prevShift, nextShift, progress);
                    curvature = FixedMath.lerp(prevCurvature, nextCurvature, progress);
                    yawOffset = FixedMath.lerp(prevYaw, nextYaw, progress);
                    // Field 4 of the key is a sideways drift per unit of dt, applied while that
                    // key plays.
                    lateralPos += FixedMath.mul16(drift, dt);
                    break;
                }
                // Falling off the end of the key list means the action ran its full length; the
                // last key's values are held and the car moves to recovery via startRecovery.
                if (key == keys.length) {
                    // Flag 16 cars (modes 4 to 8 and 13) are removed when their action finishes
                    // instead of recovering.
                    if (hasFlag(16)) {
                        stopCar();
                    } else {
                        // The car holds the last key's values, mirrored for direction 0, and
                        // recovery starts from them.
                        int last = keys.length - 6;
                        spinAngle = keys[last + 2];
                        curvature = keys[last + 1];
                        yawOffset = keys[last + 3];
                        if (actionDirection == 0) {
                            spinAngle = -spinAngle;
                            curvature = -curvature;
                            yawOffset = -yawOffset;
                        }
                        clearFlag(0x40000);
                        startRecovery();
                    }
                    actionType = -1;
                } else if (actionProgress > actionLimit && actionEnd != -1 && offset > 0) {
                    // After actionLimit the speed shrinks by dt over the progress left, reaching
                    // zero around actionEnd. For a swerve (end 98304) at progress 49152 and dt
                    // 1024, one forty-eighth of the speed goes each frame; once no progress is
                    // left, it is set to 0.
                    int remaining = actionEnd - actionProgress;
                    if (remaining > 0) {
                        offset -= FixedMath.mul16(offset, FixedMath.div16(dt, remaining));
                        if (offset < 0) {
                            offset = 0;
                        }
                    } else {
                        offset = 0;
                    }
                }
            } else {
                // With no keys to play, the action ends at once in recovery. The player's swerves
                // 3 and 4 also start the brake flashing, and actions 11 and 12 put flag 4 cars
                // into phase 6.
                clearFlag(0x40000);
                startRecovery();
                if (isIdle() && (actionType == 3 || actionType == 4)) {
                    turnTimer = 1080;
                }
                if ((actionType == 11 || actionType == 12) && hasFlag(4)) {
                    setPhase((short) 6);
                }
                actionType = -1;
                clearFlag(67108864);
            }
        }
        // A bumpTimer of 300 expires four times, adding one to crashCount each time, and then
        // stays at or below 0 until the next strike.
        if (bumpTimer > 0) {
            bumpTimer -= ticks;
            if (bumpTimer <= 0) {
                crashCount++;
                if (crashCount < 4) {
                    bumpTimer += 300;
                }
            }
        }
        if (hasFlag(8388608) && bumpOffset != 0) {
            // 823550 is two full turns, so each unit of dt moves twice bumpOffset into extraShift:
            // a bumpOffset of 411775 at dt 1024 moves 12867. The step shares bumpOffset's sign, so
            // subtracting it shrinks the offset toward zero from either side.
            int step = FixedMath.mul16(FixedMath.mul16(823550, FixedMath.div16(bumpOffset, 411775)), dt);
            extraShift += step;
            if (bumpOffset > 0) {
                bumpOffset -= step;
                if (bumpOffset < 0) {
                    bumpOffset = 0;
                }
            } else {
                bumpOffset -= step;
                if (bumpOffset > 0) {
                    bumpOffset = 0;
                }
            }
        }
        // A fast non-player car (over 368640) just ahead of the leader, under 262144 along and
        // 26214 across, is reported to the race, but not while the race is finished or the leader
        // is in an action.
        if (!this.session.isFinished() && !leader.hasFlag(0x40000)) {
            if (hasFlag(1) && mode != 0 && offset > 368640) {
                int gap = speed;
                int lateralGap = Math.abs(getLateralGapToLeader());
                if (gap > 0 && gap < 262144 && lateralGap < 26214) {
                    this.session.onCarApproach(this);
                }
            }
        }
        // Neighbour data lasts one advance; the passing logic runs again next frame only if
        // neighbours are reported again.
        clearFlag(APPROACHING);
        frontCar = null;
        rearCar = null;
    }

    /**
     * Phase 6 holds the gear and, for an opponent, starts the fall back and removal.
     */
    public final void triggerCollision() {
        setPhase((short) 6);
    }

    /**
     * Phase 5 has no entry step in setPhase, so this only restarts elapsed and records the phase.
     */
    public final void triggerBump() {
        setPhase((short) 5);
    }

    private int rankAgainst(Car other) {
        return trackData.distanceBetween(index, other.index);
    }

    /**
     * Picks the neighbour to pass (the one rankAgainst puts nearer, or the only one set), chooses
     * or keeps a side, may lower the target speed or force a slowdown, and returns the lateral
     * line for that side. It reads frontCar and rearCar as filled for this frame.
     */
    private final int choosePassingLateral() {
        Car target;
        if (frontCar != null && rearCar != null) {
            target = rankAgainst(frontCar) <= rankAgainst(rearCar)
                    ? frontCar
                    : rearCar;
        } else if (frontCar != null) {
            target = frontCar;
        } else {
            target = rearCar;
        }
        Car other = target == frontCar ? rearCar : frontCar;
        // A new target drops the old side choice.
        if (target != this.previousTarget) {
            lastSide = 0;
        }
        this.previousTarget = target;
        int trackGap = getSegmentDistance(target);
        int lateralGap = lateralDistanceTo(target);
        int absLateralGap = Math.abs(lateralGap);
        int otherGap = other != null ? lateralDistanceTo(other) : 0;
        int offsetDiff = target.offset - offset;
        // Half the sum of this car's width and the target's extent across: lateral gaps below it
        // mean the bodies overlap across the road.
        int clearance = carWidth + target.extentAcross() >> 1;
        int side = lastSide;
        boolean swapped = false;
        // A side is chosen only when none is held, and not when the target is at least as fast and
        // more than 196608 away; then side stays 0 and the car keeps its own line.
        if (side == 0 && !(offsetDiff >= 0 && trackGap > 196608)) {
            // When nearly level (under 0x4CCC across) the side is random; otherwise the car goes
            // to the side away from the target, since a negative gap means the target sits at
            // lower lateral values.
            if (absLateralGap < 0x4CCC) {
                if (RaceCanvas.getInstance().randomPercent() >= 50) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (lateralGap < 0) {
                side = 2;
            } else {
                side = 1;
            }
            // If the other neighbour sits on the chosen side, the side flips and the flip is
            // remembered.
            if (other != null
                    && ((otherGap < 0 && side == 1) || (otherGap > 0 && side == 2))) {
                side = flipSide(side);
                swapped = true;
            }
        }
        int wanted = passingLateral(target, side);
        // A line beyond ±52428 is too far out. After a flip, the car matches the target's speed
        // and slows hard; when far back (over 131072) it tries the other side if that line fits;
        // close up it drops to 45875 (0.7) of the target's speed.
        if (wanted < -52428 || wanted > 52428) {
            if (swapped) {
                targetOffset = target.offset;
                setFlag(0x400);
            } else if (trackGap > 131072) {
                int flipped = flipSide(side);
                int alternative = passingLateral(target, flipped);
                if (alternative > -52428 && alternative < 52428) {
                    side = flipped;
                }
            } else {
                targetOffset = FixedMath.mul16(target.offset, 45875);
            }
        }
        int ownOffset = offset;
        int closing;
        // A fast car (over 204800) overlapping the target across the road that would close the gap
        // in under half a unit of time sets the forced slowdown: a gap of 100000 at a closing
        // speed of 262144 gives 25000, below 32768.
        if (ownOffset > 204800 && Math.abs(lateralGap) < clearance
                && (closing = ownOffset - target.offset) > 0 && FixedMath.div16(trackGap, closing) < 32768) {
            setFlag(0x400);
        }
        int result = passingLateral(target, side);
        // The side is kept for the next frame, so the car stays on it while the target stays the
        // same.
        lastSide = side;
        return result;
    }

    /**
     * Any side other than 2, 0 included, becomes 2.
     */
    private static int flipSide(int side) {
        return side == 2 ? 1 : 2;
    }

    /**
     * Side 1 and 2 place the car 26214 beyond the target's full width on each side; any other side
     * keeps the current position.
     */
    private final int passingLateral(Car target, int side) {
        int targetLateralPos = target.lateralPos;
        int halfWidth = target.extentAcross();
        int result;
        // Example: a target at 0 with an extent of 20000 gives -46214 for side 1 and 46214 for
        // side 2.
        switch (side) {
            case 1: {
                result = targetLateralPos - halfWidth - 26214;
                break;
            }
            case 2: {
                result = targetLateralPos + halfWidth + 26214;
                break;
            }
            default: {
                result = lateralPos;
                break;
            }
        }
        return result;
    }

    /**
     * Each call marks the car as approached for this frame; calling both setters stores both
     * neighbours.
     */
    public final void setFrontCar(Car frontCar) {
        setFlag(APPROACHING);
        this.frontCar = frontCar;
    }

    public final void setRearCar(Car rearCar) {
        setFlag(APPROACHING);
        this.rearCar = rearCar;
    }

    public final Car getFrontCar() {
        return frontCar;
    }

    public final Car getRearCar() {
        return rearCar;
    }

    /**
     * Always refills the timer and clears the bit, then notifies the race for an active car,
     * whether or not a boost was running.
     */
    private void endBoost() {
        boostTimer = 196608;
        clearFlag(BOOSTING);
        if (isActive()) {
            session.onBoostEnded();
        }
    }

    public final int getLaneRightAt(int lane) {
        return laneRights[lane];
    }

    /**
     * Must be set before setLaneRightBounds, which reads the last gear through it.
     */
    public final void setLaneCount(byte laneCount) {
        this.laneCount = laneCount;
    }

    /**
     * Takes effect at once for the current gear, so currentLane must be a valid index of the
     * array.
     */
    public final void setLanePositions(int[] lanePositions) {
        this.lanePositions = lanePositions;
        steerLimit = lanePositions[currentLane];
    }

    public final void setLaneLeftBounds(int[] laneLefts) {
        this.laneLefts = laneLefts;
        leftLimit = laneLefts[currentLane];
    }

    public final void setLaneRightBounds(int[] laneRights) {
        this.laneRights = laneRights;
        rightLimit = laneRights[currentLane];
        // inverseTopSpeed is the reciprocal of the last lane's right bound, so getSpeedRatio gives
        // 65536 at that top speed; laneCount must be set first.
        inverseTopSpeed = FixedMath.div16(65536, this.laneRights[laneCount - 1]);
    }

    /**
     * All three gear values change together; i must be inside the arrays.
     */
    private void selectLane(int i) {
        leftLimit = laneLefts[i];
        rightLimit = laneRights[i];
        steerLimit = lanePositions[i];
        currentLane = i;
    }

    /**
     * elapsed restarts with every phase change. Leaving phase 4 restores the slowdown tuning
     * (defaultGrip 0x68000, steerRate 65536); then the new phase's entry step runs, and phase is
     * written last.
     */
    private void setPhase(short newPhase) {
        elapsed = 0;
        switch (phase) {
            case 4: {
                this.defaultGrip = 0x68000;
                steerRate = 65536;
                break;
            }
        }
        switch (newPhase) {
            case 2: {
                targetOffset = 409600;
                targetLateral = 45875;
                break;
            }
            case 4: {
                randomLateralTimer = 4000;
                break;
            }
            case 3: {
                // The race is called only the first time the car enters phase 3; flag 0x200000
                // remembers it.
                if (lacksFlag(0x200000)) {
                    session.registerCar(this);
                }
                setFlag(0x200000);
                randomLateralTimer = 7000;
                break;
            }
            case 7: {
                // Phase 7 zeroes the speed and every flag, which stops flag 1 physics, and holds
                // the current line.
                offset = 0;
                flags = 0;
                targetLateral = lateralPos;
                break;
            }
        }
        phase = newPhase;
    }

    public final void setMinLateral(int i) {
        minLateral = i;
    }

    public final void setMaxLateral(int i) {
        maxLateral = i;
    }

    /**
     * Full road width; advance restores these after clamping to narrower race-given limits.
     */
    public final void resetLateralBounds() {
        minLateral = -91749;
        maxLateral = 91749;
    }

    /**
     * Swerves are actions 2, 3 and 4 while an action runs.
     */
    public final boolean isInSwerve() {
        return hasFlag(0x40000)
                && (actionType == 3 || actionType == 4 || actionType == 2);
    }

    public final void setTrackPosition(int position) {
        trackData.setAnchor(anchorSlot, position);
    }

    /**
     * Starts an action from actionTable: sets its braking and end timing, clears recovery, zeroes
     * progress and blocks flag 4 conversions for 1000 ticks. A call with the running action does
     * nothing, except for 0 and 1, which restart.
     */
    public final void startAction(int action, int direction) {
        int limit = 0;
        int end = -1;
        this.brakeForce = 0;
        if (actionType == action) {
            switch (action) {
                default: {
                    return;
                }
                case 0:
                case 1: {
                    break;
                }
            }
        }
        // Flag 4 cars hit off cooldown while less than 1.0 behind the player, or ahead of it, are
        // turned into action 11 or 12 at random and put into phase 6.
        if (hasFlag(4) && spinCooldown <= 0 && -speed < 65536) {
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6: {
                    // Contact actions 0 to 4 and 6 count as strikes and restart the bump cycle.
                    ++strikeCount;
                    bumpTimer = 300;
                    crashCount = 0;
                    break;
                }
            }
            if (strikeCount >= 0 && (phase != 6 || phase == 7)) {
                action = this.session.game.randomPercent() < 50
                        ? 11 : 12;
                setPhase((short) 6);
            }
        }
        switch (action) {
            case 1: {
                // Per-dt braking: 32768 (0.5) for action 1 and 98304 (1.5) for actions 2 to 4.
                brakeForce = 32768;
                break;
            }
            case 2: {
                brakeForce = 98304;
                break;
            }
            case 3:
            case 4: {
                brakeForce = 98304;
                limit = 0;
                end = 98304;
                // Swerves 3 and 4 raise the speed by 30 percent (85196) at once and brake to zero
                // over 98304 of progress.
                offset = FixedMath.mul16(offset, 85196);
                break;
            }
            case 11:
            case 12: {
                // Actions 11 and 12 end any boost first.
                setBoosting(false);
                limit = 131072;
                end = 1800;
                break;
            }
        }
        // A new action cancels a recovery in progress and the skip-keys bit.
        clearFlag(67633152);
        setFlag(0x40000);
        actionProgress = 0;
        actionType = action;
        actionDirection = direction;
        actionLimit = limit;
        actionEnd = end;
        if (actionTable[action].length == 1) {
            setFlag(67108864);
        }
        spinCooldown = 1000;
    }

    /**
     * Callers clear 0x40000 first; the recovery's timing restarts from zero.
     */
    private final void startRecovery() {
        setFlag(524288);
        actionProgress = 0;
    }

    /**
     * 4341760 (0x424000) combines the flags 0x4000, 0x20000 and 0x400000; any of them makes the
     * car not collidable, as an action (0x40000) does for a flag-16 car.
     */
    public final boolean isCollidable() {
        // Stopped cars, modes 28, 32 and 33, and phase 7 are excluded as well.
        return !hasFlag(4341760) && mode != -1
                && mode != 32 && mode != 28 && mode != 33
                && phase != 7
                && (!hasFlag(16) || !hasFlag(0x40000));
    }

    /**
     * Zeroes the body angles, marks the rollover and plays action 11 as written. peakOffset is
     * then the speed over 131072 (the key's length): a speed of 262144 gives 131072 per unit of dt
     * and is gone after 131072 of progress.
     */
    public final void startRollover() {
        curvature = 0;
        spinAngle = 0;
        yawOffset = 0;
        setFlag(131072);
        startAction(11, 1);
        peakOffset = FixedMath.div16(offset, actionTable[11][0]);
    }

    /**
     * For the player this ends in onCrash only once the race is over; traffic gets a 500-tick hold
     * of its lateral target.
     */
    public final void tryLaunch() {
        switch (mode) {
            case 0: {
                if (this.session.isRaceOver()) {
                    this.session.onCrash();
                }
                break;
            }
            case 3: {
                spawnDelay = 500;
                break;
            }
        }
    }

    /**
     * Plays action 10 as written.
     */
    public final void startCrashRecovery() {
        startAction(10, 1);
    }

    public final Track getTrackData() {
        return trackData;
    }

    /**
     * Places the marker at the x and z of the car's track point. Opponents and traffic show it in
     * one colour and modes 32 and 33 in another; the player's marker is hidden but still placed,
     * and any other mode hides it.
     */
    public final void updateMarkers() {
        int[] coeffs = trackData.getSlotPoint(anchorSlot);
        SceneNode marks = markers;
        if (mode != 1 && mode != 3) {
            if (mode == 0) {
                marks.setVisible(false);
                marks.setOffset(coeffs[0], coeffs[2]);
            } else if (mode == 32) {
                marks.setOffset(coeffs[0], coeffs[2]);
                marks.setVisible(true);
                marks.setColor(0xCC00FF);
            } else if (mode == 33) {
                marks.setOffset(coeffs[0], coeffs[2]);
                marks.setVisible(true);
                marks.setColor(0xCC00FF);
            } else {
                marks.setVisible(false);
            }
        } else {
            marks.setVisible(true);
            marks.setColor(0xFF0000);
            marks.setOffset(coeffs[0], coeffs[2]);
        }
    }

    /**
     * Measured between the two cars' slots on the shared track.
     */
    public final int getSegmentDistance(Car other) {
        return trackData.distanceBetween(anchorSlot, other.anchorSlot);
    }

    // ---- Race bookkeeping, and the names the race calls this car's members by ----

    private int place;
    /**
     * Laps completed through recordLap, which counts a check at the same time.
     */
    private int lap;
    /**
     * Clock of the lap in progress, in the units update receives; it stops once the car has
     * finished.
     */
    private int lapTime;
    private int totalTime;
    private int raceTime;
    private int extraTime;
    private int checkCount;
    private boolean lapArmed;
    private boolean finished;
    private boolean retired;
    private int lastDistance;
    private int screenX;
    private int screenY;
    private int viewDistance;
    private int clipBottom;
    /**
     * Race status bits kept apart from flags; bit 32 lets refreshStatus retire the car.
     */
    private int status;
    private boolean hit;
    private short kind;
    private int variant;
    private short objectIndex;
    private int look;
    private int[] stats;
    private int[] tuning;
    private int bestSpeed;
    private int topSpeed;
    private int travelled;
    private boolean highlighted;
    private boolean special;
    private int speedLimit;
    private int crashState;
    private boolean laneFixed;
    private boolean inLane;
    private int lane;
    private int airHeight;
    private int prevAirHeight;
    private Car sideTarget;
    private AnimSprite effect;

    // RaceScene.updateCars: the distance from the player (the speed field holds that distance).
    public final int getRelativeDistance() {
        return speed;
    }

    // The tutorial's steps: how far the car is ahead of the player.
    public final int offsetX() {
        return speed;
    }

    // RaceScene.updateCars, lap checks: the car's distance along the track.
    public final int getDistance() {
        return getTrackOffset();
    }

    // RaceScene.sortByPosition, sortStandings, updateScenery and drawSprite: the car's distance
    // along the track.
    public final int getPosition() {
        return getTrackOffset();
    }

    // RaceScene.layoutSlots (the view walk), updateRace, syncTrackPosition and computeTrackHeight:
    // the car's distance along the track.
    public final int getTrackPos() {
        return getTrackOffset();
    }

    // RaceScene.updateCars: the distance before this frame's update (lap wrap test).
    public final int getLastDistance() {
        return lastDistance;
    }

    // RaceScene.updateCars: keeps the previous distance and the clocks, then runs the simulation.
    public final void update(int deltaMs) {
        // Records lastDistance before advance moves the car. Only forward steps under half the
        // track length add to travelled, so a lap wrap, a large negative step, and backward moves
        // do not count.
        lastDistance = getTrackOffset();
        // The clocks stop once finish has been called.
        if (!finished) {
            lapTime += deltaMs;
            raceTime += deltaMs;
        }
        int before = getTrackOffset();
        advance(deltaMs);
        int step = getTrackOffset() - before;
        if (step > 0 && step < trackData.getLength() >> 1) {
            travelled += step;
        }
        // Highest speed seen since clearLaps.
        if (offset > topSpeed) {
            topSpeed = offset;
        }
    }

    // RaceScene lap bookkeeping.
    public final int getLap() {
        return lap;
    }

    // The start/finish line crossings before the one being counted (RaceScene.updateCars reads it
    // after resetLapTimer): 0 is the crossing that ends lap 0, the run from the grid to the line.
    public final int getLapCount() {
        return crossings - 1;
    }

    // The car is on the line side of the start: its lap 0 is done (spawnCar, for a car placed at
    // or past the start; RaceScene.updateCars after each wrap and, point to point, every frame).
    public final void startLap() {
        // Only lifts the count from 0, so repeated calls do not add crossings.
        if (crossings == 0) {
            crossings = 1;
        }
    }

    // A new race for this car: its laps, clocks and records from nothing (init).
    private void clearLaps() {
        // Place, best speed and status bits survive; only the lap and time records restart.
        crossings = 0;
        lap = 0;
        lapTime = 0;
        lastLapTime = 0;
        totalTime = 0;
        raceTime = 0;
        extraTime = 0;
        checkCount = 0;
        finished = false;
        retired = false;
        lapArmed = false;
        travelled = 0;
        topSpeed = 0;
    }

    private int crossings;
    private int lastLapTime;

    public final boolean isLapArmed() {
        return lapArmed;
    }

    public final void setLapArmed(boolean armed) {
        lapArmed = armed;
    }

    // A line crossing: the lap that ends here keeps its time (getLapTime) and the next lap's clock
    // starts.
    public final void resetLapTimer() {
        // The crossing is counted, the finished lap's time is kept for getLapTime, and the lap
        // clock restarts at 0.
        crossings++;
        lastLapTime = lapTime;
        lapTime = 0;
    }

    // The time of the lap that ended at the last crossing.
    public final int getLapTime() {
        return lastLapTime;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final void setTotalTime(int time) {
        totalTime = time;
    }

    // One more lap done, and one more check; resetLapTimer starts the clock of the next lap.
    public final void recordLap() {
        // The lap and check counts always move together here.
        lap++;
        checkCount++;
    }

    public final void finish() {
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    // Eliminated (elimination mode) or stopped out of the race.
    public final boolean isRetired() {
        return retired || mode < 0;
    }

    // Time since the start, and the time added by penalties.
    public final int getTime() {
        return raceTime;
    }

    public final int getExtraTime() {
        return extraTime;
    }

    public final int getCheckCount() {
        return checkCount;
    }

    // Moving forward along the track: the last step did not go back.
    public final boolean isForward() {
        return offset >= 0;
    }

    // The section of the track the car is in (the tag of its segment).
    public final int getSectorIndex() {
        return getTrackTag();
    }

    public final int getPlace() {
        return place;
    }

    public final void setPlace(int place) {
        this.place = place;
    }

    // RaceScene's elimination: the car's place in the race (0 the leader).
    public final int getGridIndex() {
        return place;
    }

    // RaceScene.spawnCar: an opponent's lane argument is its car model (getOpponents' ids).
    public final void setLane(int lane) {
        this.lane = lane;
        setModel(lane);
    }

    public final int getLane() {
        return lane;
    }

    // Screen placement, written by the view walk and read by the draw.
    public final void setScreenX(int x) {
        screenX = x;
    }

    public final void setScreenY(int y) {
        screenY = y;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final int getScreenY() {
        return screenY;
    }

    public final void setDepth(int distance) {
        viewDistance = distance;
    }

    public final int getDepth() {
        return viewDistance;
    }

    public final void setClipBottom(int clipBottom) {
        this.clipBottom = clipBottom;
    }

    // The view walk's rows hidden below a nearer crest (layoutSlots hands them in as setClipBottom).
    public final int getClipBottom() {
        return clipBottom;
    }

    // Placed by the view walk this frame (setScreenY(0) clears it).
    public final boolean isOnScreen() {
        return screenY > 0;
    }

    public final boolean isVisible() {
        // The && binds first: active cars without flag 16, or any car not stopped and not retired.
        return isActive() && !hasFlag(0x10) || mode >= 0 && !retired;
    }

    // Kind of car: the race's "type" and "kind" are the mode set by init.
    public final int getType() {
        return getMode();
    }

    public final int getKind() {
        // A kind of 0 means none was set, so the mode is used.
        return kind != 0 ? kind : mode;
    }

    public final void setKind(short kind) {
        this.kind = kind;
    }

    public final int getVariant() {
        return variant;
    }

    public final int getModel() {
        return model;
    }

    public final int getModelId() {
        return model;
    }

    public final int getModelIndex() {
        return getTrackIndex();
    }

    public final int getBehavior() {
        return actionType;
    }

    // RaceScene.spawnCar: a lead car's variant (1).
    public final void setVariant(short newVariant) {
        variant = newVariant;
    }

    // The player's car (mode 0).
    public final boolean isHuman() {
        return isIdle();
    }

    public final boolean isPlayer() {
        return isIdle();
    }

    public final boolean isPlayerDriven() {
        return isIdle();
    }

    // RaceScene's racers list (opponents and the player, sorted for the places).
    public final boolean isAiControlled() {
        return isRacer();
    }

    /**
     * The player and opponents are the race's racers; traffic and standing cars are not.
     */
    public final boolean isRacer() {
        return mode == 0 || mode == 1;
    }

    public final boolean isRacing() {
        return isRacer() && !finished;
    }

    public final boolean isTraffic() {
        return mode == 3;
    }

    public final boolean isBoss() {
        return special;
    }

    public final boolean isTarget() {
        return special && mode != 0;
    }

    public final void markSpecial() {
        special = true;
    }

    // Status bits kept apart from the simulation flags.
    public final boolean hasStatus(int bits) {
        return (status & bits) != 0;
    }

    // The race's "state" and "flags" are the simulation flags (1: a car of the field, drawn with
    // its model).
    public final boolean hasState(int bits) {
        return hasFlag(bits);
    }

    public final void setStatus(int bits) {
        status |= bits;
    }

    public final void setFlags(int bits) {
        setFlag(bits);
    }

    public final void clearStatus(int bits) {
        status &= ~bits;
    }

    // Status bit 32 marks a car to be retired once it is behind the player.
    public final void refreshStatus() {
        // Once set, retired stays until init runs clearLaps.
        if ((status & 32) != 0 && speed < 0) {
            retired = true;
        }
    }

    public final void setHit(boolean hit) {
        this.hit = hit;
    }

    public final boolean isCrashing() {
        return isInAction();
    }

    public final boolean isCrashed() {
        return isInAction() && actionType >= 13;
    }

    public final boolean isWrecked() {
        return isDamaged();
    }

    public final void startCrash(int action) {
        // Direction 1, keys as written, whenever lastSide is not negative.
        startAction(action, lastSide >= 0 ? 1 : -1);
    }

    public final void playCrash(int action, int direction) {
        startAction(action, direction);
    }

    public final void setCrashState(int action) {
        // Records the action and plays it as written.
        crashState = action;
        startAction(action, 1);
    }

    // A hit standing car (RaceScene's contacts) rolls away; a flag 16 car is removed when the
    // action ends.
    public final void explode() {
        setDamaged();
        startAction(11, 1);
    }

    public final void despawn() {
        stopCar();
    }

    public final void detach() {
        stopCar();
    }

    public final void reset() {
        // Restarts the car as the player.
        init(0);
    }

    /**
     * The race-level marks are cleared first, then stopCar notifies the race and wipes the
     * simulation flags.
     */
    public final void resetState() {
        status = 0;
        hit = false;
        highlighted = false;
        special = false;
        kind = 0;
        variant = 0;
        crashState = 0;
        // The race's setup resets the cars of a race that restarts, and then places new ones.
        stopCar();
    }

    public final void setActive(boolean active) {
        // Changes bit 8 directly, without the session calls that init and stopCar make.
        if (active) {
            setFlag(8);
        } else {
            clearFlag(8);
        }
    }

    public final void setHighlighted(boolean on) {
        highlighted = on;
    }

    public final boolean isStopped() {
        return offset == 0;
    }

    public final boolean isMoving() {
        return offset > 0;
    }

    public final void place(int anchor, int lateral) {
        placeAt(anchor, lateral);
    }

    public final void setTrackPos(int position) {
        setTrackPosition(position);
    }

    public final Track getTrack() {
        return getTrackData();
    }

    public final Track getRoute() {
        return getTrackData();
    }

    public final Track getRoad() {
        return getTrackData();
    }

    public final int getAnchorSlot() {
        return anchorSlot;
    }

    // Speed (offset here) and its limits.
    public final int speed() {
        return offset;
    }

    public final void setSpeed(int value) {
        offset = value;
    }

    // The player's throttle: the race keeps it open while the player drives and does not brake
    // (RaceScene.onKeys); the car then gains speed up to its gear's top.
    private boolean throttle;

    public final void setThrottle(boolean open) {
        throttle = open;
    }

    public final int getSpeedFactor() {
        return getSpeedRatio();
    }

    // The fastest the race lets this car drive (the duel's rival, RaceScene's race type 5).
    public final void setSpeedLimit(int limit) {
        speedLimit = limit;
    }

    public final void setCruiseSpeed(int value) {
        setTargetSpeed(value);
    }

    public final void slowDown(int amount) {
        // Floors at 0, so a car rolling backwards ends up stopped.
        offset -= amount;
        if (offset < 0) {
            offset = 0;
        }
    }

    public final void speedUp(int amount) {
        // No cap here; a player left above its ceiling is eased back down by advance.
        offset += amount;
    }

    public final int getTopSpeed() {
        return topSpeed;
    }

    public final int getMaxSpeed() {
        return rightLimit;
    }

    public final int getBestSpeed() {
        return bestSpeed;
    }

    public final void setBestSpeed(int value) {
        bestSpeed = value;
    }

    // Distance covered over the race time, in distance units per second.
    public final int getAverageSpeed() {
        // Long arithmetic keeps travelled × 1000 from overflowing: 500000 over 10000 ms gives
        // 50000 per second, and the result is 0 before any time has passed.
        return raceTime > 0 ? (int) (((long) travelled * 1000) / raceTime) : 0;
    }

    public final int getGear() {
        return getCurrentLane();
    }

    public final int getGearLimit(int gear) {
        return getLaneRightAt(gear);
    }

    // Lateral place: the race's "x", "offset" and "lane offset" are the lateral position.
    public final int getX() {
        return getLateralPos();
    }

    public final int getLateralOffset() {
        return getLateralPos();
    }

    public final int getLaneOffset() {
        return getLateralPos();
    }

    public final int getPosX() {
        return getLateralPos();
    }

    public final int getY() {
        return getTrackOffset();
    }

    public final int getPosZ() {
        return getTrackOffset();
    }

    public final int getMinOffset() {
        return getMinLateral();
    }

    public final int getMaxOffset() {
        return getMaxLateral();
    }

    public final void setMinX(int x) {
        setMinLateral(x);
    }

    public final void setMaxX(int x) {
        setMaxLateral(x);
    }

    public final int getTargetX() {
        return targetLateral;
    }

    public final void setTargetX(int x) {
        targetLateral = x;
    }

    public final void setDriftSpeed(int value) {
        setLateralVelocity(value);
    }

    public final void addImpulse(int value) {
        setSideVelocity(getSideVelocity() + value);
    }

    public final void push(int value) {
        setSideVelocity(getSideVelocity() + value);
    }

    public final int getLateralPush() {
        return getSideVelocity();
    }

    public final int lateralDistanceTo(Car other) {
        return other.lateralPos - lateralPos;
    }

    public final boolean isLaneFixed() {
        return laneFixed;
    }

    public final void setInLane(boolean on) {
        // Only traffic can be lane-fixed; for other modes inLane is stored but laneFixed stays
        // false.
        inLane = on;
        laneFixed = on && mode == 3;
    }

    // Steering and heading.
    public final int getDirection() {
        // The centre counts as side 1.
        return lateralPos >= 0 ? 1 : 0;
    }

    public final int heading() {
        return getHeading();
    }

    public final int getAngle() {
        return getSpinAngle();
    }

    public final int getYawOffset() {
        return yawOffset;
    }

    public final int getTurnState() {
        return turnTimer;
    }

    public final int getCurve() {
        return getTrackSign();
    }

    public final int getSteer() {
        return getSteerInput();
    }

    public final int getGrip() {
        return defaultGrip;
    }

    public final boolean isGripReduced() {
        return isSlipping();
    }

    public final void setSteering(int steer, int rate) {
        setSteerInput(steer);
        // A rate of 0 keeps the previous steerRate.
        steerRate = rate != 0 ? rate : steerRate;
    }

    public final void applySteering() {
        resetTurn();
    }

    public final boolean isInputLocked() {
        return isInAction() || isSpinning();
    }

    public final void clearControls() {
        setSteerInput(0);
        setBraking(false);
    }

    public final boolean isAccelerating() {
        return isAirborne();
    }

    public final boolean isGrounded() {
        return !isAirborne();
    }

    // Footprint: across and along the road.
    public final int getWidth() {
        return computeFootprintLength();
    }

    public final int getLength() {
        return computeFootprintWidth();
    }

    public final int getHalfLength() {
        return computeFootprintWidth() >> 1;
    }

    // The lean of the body from its sideways motion (tiltCurrent, which updateTilt eases for
    // opponents and traffic only), read by the race as a height.
    public final int getHeight() {
        return tiltCurrent;
    }

    public final int getElevation() {
        return tiltCurrent;
    }

    public final int getAirHeight() {
        return tiltCurrent;
    }

    /**
     * Compares with the value seen on the previous call and then stores the current one, so a
     * second call in the same frame returns false.
     */
    public final boolean isRising() {
        boolean rising = tiltCurrent > prevAirHeight;
        prevAirHeight = tiltCurrent;
        return rising;
    }

    public final int getShakeLevel() {
        return bumpTimer;
    }

    public final int getIntensity() {
        return Math.abs(getSideVelocity());
    }

    public final void trigger() {
        triggerBump();
    }

    public final boolean isSparking() {
        return hit;
    }

    public final AnimSprite getEffect() {
        return effect;
    }

    public final int getGap() {
        return getLateralGapToLeader();
    }

    // Per-frame neighbours.
    public final Car getLeader() {
        return getFrontCar();
    }

    public final void setLeader(Car car) {
        setFrontCar(car);
    }

    public final Car getSideTarget() {
        return sideTarget;
    }

    public final void setSideTarget(Car car) {
        sideTarget = car;
    }

    // A contact: a traffic car falls back and is removed (phase 6); the player and the racers
    // drive on (phase 6 would hold them in their gear and drop them from the race).
    public final void onCollide(Car other) {
        hit = true;
        if (isTraffic()) {
            triggerCollision();
        }
    }

    public final void updateMotion() {
        // Only refreshes the marker; the motion itself happens in advance.
        updateMarkers();
    }

    // After the race's neighbour search: the leader found stays for the next advance, which
    // steers by it and then clears it (and the approaching flag) itself.
    public final void postUpdate() {
        sideTarget = null;
    }

    public final void prepare() {
        // Returns the race-given lateral limits to the full road width.
        resetLateralBounds();
    }

    public final SceneNode getSprite() {
        return getMarkers();
    }

    public final short getObjectIndex() {
        return objectIndex;
    }

    public final void setObjectIndex(short index) {
        objectIndex = index;
    }

    // Looks and stats from the canvas's car tables.
    public final void setLook(int value) {
        look = value;
    }

    public final void setStats(int[] values) {
        stats = values;
    }

    public final void setTuning(int[] values) {
        tuning = values;
    }

    // The gears from cars.bin (RaceCanvas.loadCars): their count, then per gear the
    // acceleration, the downshift speed and the top speed; the count goes first.
    public final void setGears(byte count, int[] accel, int[] down, int[] top) {
        setLaneCount(count);
        setLanePositions(accel);
        setLaneLeftBounds(down);
        setLaneRightBounds(top);
    }

    public final int getPrimaryStat() {
        // Missing or short stats read as 0.
        return stats != null && stats.length > 0 ? stats[0] : 0;
    }

    public final int getSecondaryStat() {
        return stats != null && stats.length > 1 ? stats[1] : 0;
    }

    // Both moving the same way along the track.
    public static boolean sameDirection(Car a, Car b) {
        // A speed of 0 counts as forward.
        return (a.offset >= 0) == (b.offset >= 0);
    }

    public static boolean isSameDirection(Car a, Car b) {
        return sameDirection(a, b);
    }

    // RaceScene minimap: the car's place in track coordinates (x and z of the spline point).
    public final int getWorldX() {
        // Evaluates the track curve at the car's position on each call into a fresh array;
        // getWorldZ repeats the evaluation.
        int[] pos = new int[3];
        trackData.evaluate(getTrackOffset(), pos, null);
        return pos[0];
    }

    public final int getWorldZ() {
        int[] pos = new int[3];
        trackData.evaluate(getTrackOffset(), pos, null);
        return pos[2];
    }
}
