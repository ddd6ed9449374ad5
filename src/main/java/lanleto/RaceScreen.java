package lanleto;
import javax.microedition.lcdui.Image;

/**
 * Race screen state: the player car, the other cars, the track and per-race counters.
 * updatePhysics advances all of them by one frame.
 */
final class RaceScreen extends GameScreen {
    private static final int[] quadA = new int[4];
    private static final int[] quadB = new int[4];
    private static final int[] pointBuf = new int[2];
    private static Blitter blitter = new Blitter();
    private static int sharedTimer;
    private int raceTime;
    private int contactTimer;
    private static short[] shapeData;
    private static short[] frameData;
    private static final int UNIT_RATIO = MathUtil.div(4194304, 655360);
    private static int loadStep;
    private static int loadTotal;
    private static final short[] offsetsA;
    private static final short[] offsetsB;
    private static final short[] offsetsC;
    private static final short[] offsetsD;
    private int stage;
    private Image backgroundImage;
    private int[] lapTimes;
    private int viewX;
    private int viewY;
    private int[] pixelRow;
    private int[] pixelColumn;
    private int countdown;
    private int countdownStep;
    private int[] markerX;
    private int markerCount;
    private int[] markerY;
    private short[] frameOffsets;
    private int[] markerState;
    private int finishPosition;
    private int selectedIndex = -1;
    private Image overlayImage;
    private int flashTimer = 0;
    private int flashPhase = 0;
    private AnimSprite exhaustAnim;
    private short[] clipRects;
    private short[] clipSizes;
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;
    private int speedoX;
    private int speedoY;
    private int speedoRadius;
    private int messageTimer = 0;
    private boolean sparkFlipped = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private AnimSprite sparkAnim;
    private AnimSprite brakeLight;
    private AnimSprite hud;
    private AnimSprite smokeLatch;
    private AnimSprite nitroFlame;
    private AnimSprite brakeLatch;
    private short lastMessageId;
    private static int layoutWidth;
    private static int layoutHeight;
    private boolean finished;
    private Car rivalCar;
    private int roadMode;
    private int[] positions;
    private int[] cornersA = new int[4];
    private int[] cornersB = new int[4];
    private int[] bboxA = {0, 0, 0};
    // 玩家车辆
    private Car playerCar_master;
    private Car[] cars;
    private Car[] cars2;
    private int airTime;
    private boolean airborne2;
    private int airStartSpeed;
    private int cooldown;
    private boolean cleanRun;
    private int penaltyLevel;
    private int penaltyDelay;
    private Car finishSprite;
    // 当前轨道
    private Track track;
    private int[] checkpoints;
    private int rpm;
    private int acceleration;
    private int brake;
    private int counterSteer;
    private int turnRate;
    private int mass;
    private int brakePower;
    private int wheelSpin;
    private int lateralG;
    private int lapProgress;
    private Overlay overlay;
    private Car[] activeSprites = new Car[4];
    private int crashTimer;
    private boolean started = false;
    private boolean highSpeed;
    private boolean limitSoundPlayed = false;
    private int lastBrake = 0;
    private boolean collisionHandled;
    private static final int[] curveForce;
    private int hornCooldown;
    private int driftBoost;
    private int steerDir;
    private int driftFrames;
    private int gripFrames;

    /**
     * Runs one frame in a fixed order: player power and lateral motion, off-road and air state,
     * effect animations, then updateCars, sorting, and the pairwise car contact pass. Constants
     * read as 16.16 fixed point with 65536 as 1.0, as the 100 << 16 air cap and the 70% comment
     * show. The fractions quoted below follow that reading.
     */
    private void updatePhysics(int t) {
        RaceScreen self = this;
        Car m = this.playerCar_master;
        // 时间步长因子
        int s = t << 6;
        int velocity = self.playerCar_master.getSpeedFactor();

        int power = self.rpm;

        // The power ceiling is mass / speed factor, but never above mass << 3. A zero speed factor
        // would divide by zero, so that case takes the ceiling directly.
        int maxPower;
        if (velocity == 0) {
            maxPower = self.mass << 3;
        } else {
            maxPower = Math.min(MathUtil.div(self.mass, velocity), self.mass << 3);
        }

        // Keys 1 and 2 push power in opposite directions. With neither key down, power decays
        // toward zero by brakePower and is clamped so it never crosses zero. None of this runs
        // while flag 0x400 is set and the car is stopped.
        if (!self.playerCar_master.hasFlag(0x400) || self.playerCar_master.getSpeed() > 0) {
            if (self.isKeyDown(1)) {
                power -= MathUtil.mul(self.turnRate, s);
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
                power += MathUtil.mul(self.turnRate, s);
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
                        power -= MathUtil.mul(self.brakePower, s);
                        if (power < 0) {
                            power = 0;
                        }
                    } else { // power < 0
                        power += MathUtil.mul(self.brakePower, s);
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
        int tb = m.getOffset();
        int qb = m.getMinOffset();
        int vb = m.getMaxOffset();
        // 超出边界时衰减到70%
        if ((power > 0 && tb >= vb) || (power < 0 && tb <= qb)) {
            power = MathUtil.mul(power, 45875);
        }

        self.rpm = power;

        // Acceleration is one eighth of power with the opposite sign.
        self.acceleration = -(power >> 3);

        // 更新移动物体的状态
        m.updateMotion();

        // 计算转向角
        velocity = m.getSpeedFactor();
        // Must read the speed factor after updateMotion. The turn term is rpm / mass * speed
        // factor * 2.0 * s.
        int turn = MathUtil.mul(MathUtil.mul(MathUtil.mul(MathUtil.div(self.rpm, self.mass), velocity), 131072), s);

        int l = m.getCurve();
        int d;

        // 弯道产生的横向偏移
        if ((d = m.getCurve()) == 0) {
            d = 0;
        } else {
            // Curve force comes from curveForce indexed by |curve|, so every curve value must stay
            // within that table. The force is scaled by speed * ~0.148 and gets the sign opposite
            // to the curve.
            int speedPart = MathUtil.mul(m.getSpeed(), 9709);
            int force = MathUtil.mul(curveForce[Math.abs(d)], speedPart);
            d = d > 0 ? -force : force;
        }

        // d is now a per-frame target. lateralG is compared against it, so lateralG is held in the
        // same per-frame units.
        d = MathUtil.mul(d, s);

        // 转向加速  / 回正加速
        if ((l < 0 && self.isKeyDown(1)) || (l > 0 && self.isKeyDown(2))) {
            // Holding the key that matches the curve sign scales the curve force by counterSteer *
            // 0.8.
            d = MathUtil.mul(MathUtil.mul(d, self.counterSteer), 52428);
        }

        int v;
        // Approach rate of lateralG toward d: 0.225 per unit of s on a straight, 0.75 on a curve.
        if (l == 0) {
            v = 14745;
        } else {
            v = 49152;
        }

        // When the target flips sign, lateralG restarts from zero instead of unwinding through the
        // old direction.
        if ((d < 0 && self.lateralG > 0) || (d > 0 && self.lateralG < 0)) {
            self.lateralG = 0;
        }

        // Moves lateralG toward d by at most v * s and clamps it, so it never overshoots d.
        if (self.lateralG < d) {
            self.lateralG += MathUtil.mul(v, s);
            if (self.lateralG > d) {
                self.lateralG = d;
            }
        } else if (self.lateralG > d) {
            self.lateralG -= MathUtil.mul(v, s);
            if (self.lateralG < d) {
                self.lateralG = d;
            }
        }

        int oldD = m.getOffset();
        // Reduced grip halves the steering term only. The curve force and the push still apply in
        // full.
        int gripTurn = m.isGripReduced() ? (turn >> 1) : turn;
        int pos = oldD + gripTurn;

        pos = pos + self.lateralG + MathUtil.mul(m.getLateralPush(), s);
        // 处理漂移加成系数
        if (self.driftBoost != 0) {
            // A boost set by a boss side contact adds its share this frame. It then decays toward
            // zero by 0.6 per unit of s and never crosses zero.
            int boost = MathUtil.mul(self.driftBoost, s);
            pos = pos + boost;
            if (self.driftBoost > 0) {
                self.driftBoost -= MathUtil.mul(39321, s);
                if (self.driftBoost < 0) {
                    self.driftBoost = 0;
                }
            } else {
                self.driftBoost += MathUtil.mul(39321, s);
                if (self.driftBoost > 0) {
                    self.driftBoost = 0;
                }
            }
        }

        // Lateral speed is this frame's displacement divided by s, taken before driftBoost decays
        // further next frame.
        int offset = MathUtil.div(pos - oldD, s);
        m.setLateralSpeed(offset);

        self.updateSlide(m.getLateralSpeed());
        m.setOffset(pos);

        // 是否脱离道路
        boolean offRoad = false;
        // The road half-width is 72089 (~1.1) either side. The same bound is reused for the edge
        // effects below.
        if (!(pos >= -72089 && pos <= 72089)) {
            offRoad = true;
        }

        boolean drifting = false;

        // 漂移判断
        if ((l < 0 && pos < -32768) || (l > 0 && pos > 32768)) {
            // A drift is an offset beyond 0.5 on the same side as the curve sign.
            drifting = true;
        }

        // Any curve change resets both counters, including a return to a straight. Counting
        // happens only while on a curve.
        if (l != self.steerDir) {
            self.steerDir = l;
            self.driftFrames = 0;
            self.gripFrames = 0;
        }

        if (l != 0) {
            if (drifting) {
                self.driftFrames++;
            } else {
                self.gripFrames++;
            }
        }

        // Off road while lapProgress > 0 triggers the first active sprite with intensity above
        // ~0.1. It does this at most once, because collisionHandled is never cleared in this
        // method.
        if (offRoad) {
            m.setFlag(2048);
            if (self.lapProgress > 0) {
                boolean hit = self.collisionHandled;
                if (!hit) {
                    for (int i = 0; i < 4; i++) {
                        Car r;
                        if ((r = self.activeSprites[i]) != null && r.getIntensity() > 6553) {
                            r.trigger();
                            self.collisionHandled = true;
                            break;
                        }
                    }
                }
            }
        } else {
            m.clearFlag(2048);
        }

        // cooldown counts down in raw t, not in s units.
        if (self.cooldown > 0) {
            self.cooldown -= t;
            if (self.cooldown < 0) {
                self.cooldown = 0;
            }
        }

        // 跳跃
        // 起跳
        if (self.playerCar_master.isAirborne() && !self.airborne2 && self.crashTimer > 0) {
            // Takeoff is taken only on the rising edge, and only while crashTimer > 0. airborne2
            // keeps it from repeating each frame in the air.
            self.airborne2 = true;
            self.game.startSound(9, true);
            self.airStartSpeed = self.playerCar_master.getAirHeight();
            self.game.addStat(0x20000, 1);
        }
        else if (!self.playerCar_master.isAirborne()) {
            // Landing zeroes the shake offsets written while airborne.
            if (self.airborne2) {
                self.airborne2 = false; // 着陆判定
                for (int _a = 0; _a < 3; _a++)
                    self.bboxA[_a] = 0; // 清空空气浮动
            }

            // Air time recharges on the ground at 36044 per unit of s and is capped at 6553600
            // (100.0).
            if (self.canRecharge() && self.airTime < (100 << 16)) {
                // 上限为 100
                int charged = MathUtil.mul(36044, s);
                charged += self.airTime;
                if (charged > (100 << 16)) {
                    charged = (100 << 16);
                }
                self.airTime = charged;
            }
        } else {
            // In the air it drains about 30 times faster than it recharges (1091829 vs 36044).
            // Running out forces the car out of the airborne state.
            self.airTime -= MathUtil.mul(1091829, s);
            if (self.airTime < 0) {
                self.airTime = 0;
                self.playerCar_master.setAirborne(false); // 空中耗尽坠毁
            }

            // Compares heights in raw units. A drop of more than 1 below the takeoff height
            // counts.
            if (self.airStartSpeed - self.playerCar_master.getAirHeight() > 1) {
                self.game.addStat(0x10, 1); // 减速触发
            }
        }

        velocity = self.playerCar_master.getSpeedFactor();
        boolean airborne = self.playerCar_master.isAirborne();
        boolean fastAir = airborne && (velocity > 39321);

        // Starts on takeoff and stops on landing. Frames are advanced only while the car is
        // rising, so start and stop frames do not advance.
        if (airborne && !self.brakeLatch.isPlaying()) {
            self.brakeLatch.setPlaying(true);
        } else if (!airborne && self.brakeLatch.isPlaying()) {
            self.brakeLatch.setPlaying(false);
        } else if (airborne && self.playerCar_master.isRising()) {
            self.brakeLatch.update(t);
        }

        // Same latch pattern for fast air (speed factor above ~0.6), but it advances on every fast
        // airborne frame.
        if (fastAir && !self.smokeLatch.isPlaying()) {
            self.smokeLatch.setPlaying(true);
        } else if (!fastAir && self.smokeLatch.isPlaying()) {
            self.smokeLatch.setPlaying(false);
        } else if (fastAir) {
            self.smokeLatch.update(t);
        }

        if (airborne) {
            // If the lerp reaches its 12582912 end, each of the three offsets falls in ±1536
            // (12582912 >> 13).
            int shakeScale = MathUtil.lerp(0, 12582912, self.playerCar_master.getShakeLevel() << 6);
            for (int i = 0; i < 3; i++) {
                self.bboxA[i] = self.game.randomRange(-(shakeScale >> 13), shakeScale >> 13);
            }
        }

        // Effect flags in priority order: crashed or spinning, outside the road, slow braking,
        // fast cornering with the matching key.
        Car car6 = self.playerCar_master;
        int carCurve = car6.getCurve();
        int carOffset = car6.getOffset();

        boolean edgeLeft = false;
        boolean edgeRight = false;
        boolean slideRight = false;
        boolean slideLeft = false;

        if (car6.isCrashed() || car6.isSpinning()) {
            if (car6.isSpinning()) {
                slideRight = true;
                slideLeft = true;
            }
        } else if (carOffset < -72089 || carOffset > 72089) {
            // 出界
            if (car6.getSpeed() > 122880) {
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
        } else if (car6.isBraking() && !car6.isAccelerating() && car6.getSpeedFactor() < 13107) {
            slideRight = true;
            slideLeft = true;
        } else if (carCurve != 0 && car6.getSpeed() > 368640) {
            if (carCurve < -1 && self.isKeyDown(1)) {
                slideLeft = true;
            } else if (carCurve > 1 && self.isKeyDown(2)) {
                slideRight = true;
            }
        } else {
            slideRight = false;
            slideLeft = false;
        }

        // Edge effects drive hud and override brakeLight. Both animations are updated every frame,
        // playing or not.
        boolean leftEffect = edgeLeft || edgeRight;
        boolean rightEffect = slideRight || slideLeft;
        if (leftEffect && !self.hud.isPlaying()) {
            self.hud.setPlaying(true);
        }
        if (rightEffect && !leftEffect && !self.brakeLight.isPlaying()) {
            self.brakeLight.setPlaying(true);
        }

        if (!leftEffect && self.hud.isPlaying()) {
            self.hud.setPlaying(false);
        }
        if ((!rightEffect || leftEffect) && self.brakeLight.isPlaying()) {
            self.brakeLight.setPlaying(false);
        }
        self.brakeLight.update(t);
        self.hud.update(t);

        // Wheel spin restarts from zero when the key direction reverses. It grows by s per frame
        // while a key is held and is zero with no key.
        int p = self.wheelSpin;
        if (self.isKeyDown(1)) {
            if (p > 0) {
                p = 0;
            }
            p -= MathUtil.mul(65536, s);
        } else if (self.isKeyDown(2)) {
            if (p < 0) {
                p = 0;
            }
            p += MathUtil.mul(65536, s);
        } else {
            p = 0;
        }

        self.wheelSpin = p;

        // 记录最高速度
        int playerSpeed = m.getSpeed();
        // Only a new best speed adds to stat 0x8000, by speed >> 12. For example, 6.0 (393216)
        // adds 96.
        if (playerSpeed > m.getBestSpeed()) {
            m.setBestSpeed(playerSpeed);
            this.game.addStat(0x8000, playerSpeed >> 12);
        }

        if (this.raceInfo.eventType == 41 && playerSpeed == 0 && !m.hasFlag(0x400)) {
            this.game.startSound(7, true);
        }

        // Hysteresis: on above 9.0 while not airborne, off below 1.0, unchanged in between.
        if (playerSpeed > 589824 && !this.highSpeed && !this.airborne2) {
            this.highSpeed = true;
        } else if (this.highSpeed && playerSpeed < 65536) {
            this.highSpeed = false;
        }

        // updateCars runs before the sort. The contact pass then sees this frame's positions.
        updateCars(t);

        sortByPosition();

        if (this.cars2 != null) {
            sortDrawOrder();
        }

        RaceScreen race = this;
        Game game = this.game;
        Car[] all = race.cars;
        int count = all.length;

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

                            boolean hitPlayer = false;
                            if (a.isCollidable() && b.isCollidable()) {
                                final int SPEED_LIMIT = 196608;
                                final int DIST_LIMIT = 58982;

                                // Contact needs both elevations at most 196608 and b from 0 to 0.9
                                // ahead of a. The lateral gap must also be at most 0.9, and only
                                // then are the corners compared.
                                if (a.getElevation() > SPEED_LIMIT || b.getElevation() > SPEED_LIMIT) {
                                } else {
                                    int distZ = a.distanceTo(b);
                                    if (distZ > DIST_LIMIT || distZ < 0) {
                                    } else {
                                        int angleDiff = Math.abs(a.lateralDistanceTo(b));
                                        if (angleDiff > DIST_LIMIT) {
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
                                            hitPlayer = !(ca[1] > cb[3] || cb[1] > ca[3] || ca[0] > cb[2] || cb[0] > ca[2]);
                                        }
                                    }
                                }
                            }

                            // Any contact involving a human vibrates and sets hornCooldown, which
                            // blocks the near-miss event below.
                            if (hitPlayer) {
                                if (a.isHuman() || b.isHuman()) {
                                    game.vibrate();
                                    race.hornCooldown = 500;
                                }
                                if (b.hasFlag(1 << 4)) {
                                    int feel = b.getType();
                                    // Reduces to: a is human, or chase mode, or a has flag 1 and
                                    // b's type is neither 23 nor 24. When false, this contact
                                    // gives no sound, speed change or onCollide.
                                    notifyBoth = !(!a.isHuman() && !game.isChaseMode()
                                            && (!a.hasFlag(1) || a.isHuman() || feel == 24 || feel == 23));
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
                                        Car player = race.playerCar_master;
                                        if (a == player) {
                                            race.onPlayerHit();
                                            race.cleanRun = false;
                                        }
                                        int life = a.getSpeed();
                                        int x2 = a == player && b.hasStatus(Integer.MIN_VALUE) ? life
                                                : Math.max(0, MathUtil.mul(life, keep));
                                        int v1 = Math.max(0, MathUtil.mul(x2, factor));
                                        a.setSpeed(x2);
                                        b.setSpeed(v1);
                                        if (w > 32768) {
                                            a.playCrash(6, 1);
                                        }
                                        if (w > 0) {
                                            b.explode();
                                        }
                                    }
                                } else {
                                    Car player = race.playerCar_master;

                                    int widthA = a.getWidth();
                                    int lengthA = a.getLength();
                                    int widthB = b.getWidth();
                                    int lengthB = b.getLength();
                                    // The track joins end to start, so a gap longer than half the
                                    // track is taken the other way. For example, with length 1000,
                                    // dz 900 becomes -100.
                                    int trackLength = race.track.getLength();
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

                                    if ((a.isHuman() || b.isHuman()) && !race.sparkAnim.isPlaying()) {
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
                                        race.sparkAnim.setFrameRange(143, 16);
                                        race.sparkAnim.setPlaying(true);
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
                                            if (race.game.getLevel() < 40) {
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
                                        severity = a == race.playerCar_master ? crashA : crashB;

                                        int s1 = a.getSpeed();
                                        int s2 = b.getSpeed();

                                        // The same crash-11 condition gives the player a bonus
                                        // instead of onPlayerHit.
                                        if (a == player) {
                                            if (b.getBehavior() != 8 && b.getBehavior() != 9
                                                    ? b.getDirection() == 1 && race.playerCar_master.getSpeed() > 491520 : false) {
                                                race.playerCar_master.setCrashState(11);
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
                                                if (b != race.playerCar_master) {
                                                    newA = MathUtil.mul(s1, 19660);
                                                    newB = -MathUtil.mul(s1, 65536);
                                                    a.setSpeed(newA);
                                                    b.setSpeed(newB);
                                                    b.setDistance(a.getDistance() + (a.getHalfLength() + 6553));
                                                }
                                            } else {
                                                // 异向
                                                if (a == player) {
                                                    race.onPlayerHit();
                                                }
                                                // Opposite direction: a takes 0.9 of b's speed, and
                                                // b keeps its own speed plus 0.05 of a's.
                                                newA = Math.max(0, MathUtil.mul(s2, 58982));
                                                newB = s2 + Math.max(0, MathUtil.mul(s1, 3276));
                                                if (b != player) {
                                                    int deta1 = a.getOffset();
                                                    int deta2 = b.getOffset();
                                                    // The sideways push grows with the offset gap
                                                    // divided by 0.3, capped at 1.0, and points away
                                                    // from a. For example, a 0.15 gap gives half of 3.3,
                                                    // about 1.65.
                                                    int ratio = Math.min(MathUtil.div(Math.abs(deta1 - deta2), 19660), 65536);
                                                    if (deta1 > deta2) {
                                                        b.push(-MathUtil.mul(216268, ratio));
                                                    } else {
                                                        b.push(MathUtil.mul(216268, ratio));
                                                    }
                                                }
                                                a.setSpeed(newA);
                                                b.setSpeed(newB);
                                                b.setDistance(a.getDistance() + (a.getHalfLength() + 6553));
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
                                                base = s2;
                                            } else {
                                                heavy = b;
                                                other = a;
                                                base = s1;
                                            }
                                            int ns1 = MathUtil.mul(base, 52428);
                                            int ns2 = MathUtil.mul(base, 36044);
                                            if (Car.sameDirection(heavy, other)) {
                                                newB = -ns1;
                                            } else {
                                                newB = ns1 + MathUtil.mul(ns2, 19660);
                                            }
                                            // The heavy car is pushed by 2.2 * 0.16 * base, away
                                            // from the other car's offset. For example, base 6.0
                                            // gives ~2.11.
                                            int deta1 = heavy.getOffset();
                                            int deta2 = other.getOffset();
                                            int dy2 = MathUtil.mul(144179, MathUtil.mul(base, 10485));
                                            if (deta1 > deta2) {
                                                heavy.push(dy2);
                                            } else {
                                                heavy.push(-dy2);
                                            }
                                            if (a == heavy) {
                                                newA = newB;
                                                newB = ns2;
                                            } else {
                                                newA = ns2;
                                            }
                                            a.setSpeed(newA);
                                            b.setSpeed(newB);
                                            b.setDistance(a.getDistance() + (a.getHalfLength() + 6553));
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
                                        int delta1 = Math.abs(sideA - sideB);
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
                                        if (delta1 < 65536) {
                                            severity = 0;
                                        } else if (delta1 < 131072) {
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
                                        if (outer != null && race.game.getLevel() < 40 && outer.getSpeed() > 327680 && severity < 2) {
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
                                        Car other = a == race.playerCar_master ? b : a;
                                        boolean withPlayer = a == race.playerCar_master || b == race.playerCar_master;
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
                                    // method. The first contact after finishSprite is null only
                                    // records the car.
                                    if (involvesPlayer) {
                                        Car t7 = a == player ? b : a;
                                        if (t7 != race.finishSprite) {
                                            if (race.finishSprite != null && race.penaltyLevel < 5) {
                                                race.penaltyLevel += 2;
                                            } else if (race.penaltyLevel == 5) {
                                                race.penaltyLevel = 1;
                                            }
                                            race.penaltyDelay = 5000;

                                            race.finishSprite = t7;
                                        }
                                        // Event 4 is for traffic and event 6 for other cars. Both
                                        // carry the severity, and neither fires for a wrecked car.
                                        if (!t7.isWrecked()) {
                                            if (t7.isTraffic()) {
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
                                                race.applyFlag(reward);
                                            } else if (race.roadMode == 6) {
                                                race.applyFlag(0x280000);
                                            } else {
                                                race.applyFlag(0x120000);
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
                                    boolean power2 = false;

                                    if (a.isHuman()) {
                                        if (b.hasStatus(1) || b.isWrecked()) {
                                            power2 = false;
                                        } else if (a.getSpeed() >= 393216) {
                                            // Needs the human car at 6.0 or more. b must be within
                                            // 0.3 in distance (either side) and 0.7 laterally, and
                                            // must not be wrecked or status 1.
                                            boolean ttp = false;
                                            if (a.isCollidable() && b.isCollidable()) {
                                                int distX = Math.abs(a.distanceTo(b));
                                                if (distX > 19660) {
                                                    ttp = false;
                                                } else {
                                                    int distAngle = Math.abs(a.lateralDistanceTo(b));
                                                    ttp = distAngle <= 45875;
                                                }
                                            }
                                            if (ttp) {
                                                int totalSpeed;
                                                // Same direction adds the speeds and opposite
                                                // direction subtracts them. The result must exceed
                                                // 6.0 to fire event 1.
                                                if (Car.sameDirection(a, b)) {
                                                    totalSpeed = a.getSpeed() + b.getSpeed();
                                                } else {
                                                    totalSpeed = Math.abs(a.getSpeed() - b.getSpeed());
                                                }
                                                power2 = totalSpeed > 393216;
                                            } else {
                                                power2 = false;
                                            }
                                        } else {
                                            power2 = false;
                                        }
                                    }

                                    if (power2) {
                                        race.applyEvent(1, 0);
                                        race.hornCooldown = 500;
                                    }
                                }
                            }
                        }
                        step++;
                    }

                    // Target search runs only for flag 1 cars below elevation 196608 that still
                    // lack a leader or a side target. indexA and indexB hold the best lateral gap
                    // found so far in this frame.
                    int indexA = 0;
                    int indexB = 0;
                    if (a.hasFlag(1) && a.getElevation() < 196608
                            && (a.getLeader() == null || a.getSideTarget() == null) && a.hasFlag(14)) {
                        if (a.getDirection() == 0) {
                            // 向前寻找跟随目标
                            int v2 = 0;
                            // The forward scan has no count limit and stops on wrapping back to
                            // idx. The window is -0.9 < distance < 6.4 with a lateral gap under
                            // 0.8.
                            while (true) {
                                if (a.hasFlag(2) && a.getLeader() != null) {
                                    break;
                                }
                                int w = idx + v2 + 1;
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
                                                        indexB = y2;
                                                    } else if (y2 < indexB) {
                                                        a.setSideTarget(r);
                                                        indexB = y2;
                                                    }
                                                }
                                            } else if (a.getLeader() == null) {
                                                a.setLeader(r);
                                                indexA = y;
                                            } else if (y < indexA) {
                                                a.setLeader(r);
                                                indexA = y;
                                            }
                                        } else if (a.hasFlag(2)) {
                                            // A flag 2 car without flag 12 takes the first match.
                                            // The check at the top of the loop then ends the scan.
                                            a.setLeader(r);
                                        }
                                    }
                                }
                                v2++;
                            }
                        } else {
                            // 向后寻找跟随目标
                            int malSum = 0;
                            int v2 = 0;
                            // The backward scan stops after three flag 1 cars. It takes the first
                            // one from 0 to 6.4 behind with a lateral gap under 0.8.
                            while (malSum < 3) {
                                int w = idx - (v2 + 1);
                                if (w < 0) {
                                    w += count;
                                }
                                if (w == idx) {
                                    break;
                                }
                                Car r = all[w];
                                if (r.hasFlag(1)) {
                                    malSum++;
                                    int x = r.distanceTo(a);
                                    int y = Math.abs(r.lateralDistanceTo(a));
                                    if (x > 0 && x < 419430 && y < 52428) {
                                        a.setLeader(r);
                                        break;
                                    }
                                }
                                v2++;
                            }
                        }
                    }
                }
                // Runs for every active car after all of its pair checks and its target search.
                a.postUpdate();
            }
        }
    }

}
