package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The race screen: draws the sky, the road, the cars, roadside props and the HUD elements.
final class RaceScene extends GameScreen {
    private static final int[] SEGMENT_COUNT = new int[4];
    private static final int[] SEGMENT_LENGTH = new int[4];
    private static final int[] tmpRange = new int[2];
    private static Cache cache = new Cache();
    private static int screenHeight;
    private int contactTimer;
    private static short[] shortTable;
    private static short[] speedTable;
    // Scale that turns a segment length into a number of screen lines.
    private static final int FIXED_SCALE = MathUtil.div(4194304, 655360);
    private static int frameCounter2;
    private static int frameTicks;

    // Player car animation tables, indexed by the current steering frame.
    private static final short[] SEGMENT_IDS = {221, 220, 219, 218, 216, 222, 223, 224, 225};
    private static final short[] delayValues = {165, 158, 151, 144, 200, 172, 179, 186, 193};
    private static final short[] SPRITE_TYPES;
    private static final short[] COLOR_TABLE;
    private static final short[] cosTable;
    private static final short[] iconFrames;
    private static final short[] keyMapPause;
    private static final short[] atanTable;

    // Sky gradient colours, one row per sky type.
    private static final int[][] colorPalette;
    private int cameraMode;
    private Image carImage;
    private int[] bandInfo;
    private int bandCount;
    private int brakeForce;
    private int bandTotal;
    private int[] carSpeeds;
    private int[] sceneFramesB;
    private int[] rangeA;
    private int[] rangeB;
    private int gear2;
    private int cameraY;
    private int[] carFrameZ;
    private int viewStart;
    private int viewEnd;
    private int[] segmentHeights;
    private int activeSlot = -1;
    private Image backgroundImage;
    private int srcACachedSegIdx = 0;
    private int carDrawEnd = 0;
    private int screenHelper2 = 0;
    private int screenHelper = 0;
    private int propDrawEnd = 0;
    private int[] arcTable = null;
    private AnimSprite engineSound;
    private short[] carFrames;
    private short[] carFrameSteps;
    private int currentFrame;
    private int frameTarget;
    private int frameTimer;
    private int distance;
    private int bonusTime;
    private int cameraHeading = 0;
    private int headingTarget = 0;
    private boolean crashed = false;
    private int gapDistance = 0;
    private int hudY = 0;
    private AnimSprite collisionLatch;
    private AnimSprite brakeLight;
    private AnimSprite hud;
    private AnimSprite smokeLatch;
    private AnimSprite driftIcon;
    private AnimSprite boostIcon;
    private AnimSprite sparkLatch;
    private AnimSprite brakeLatch;
    private short baseOffset;
    private short extraLength;
    private static int screenWidth;
    private static int carOffsetX;
    private int mode;
    private int[] checkpointLaps;
    private int checkpointIndex;
    private int checkpointTimer = 0;
    private int angle;
    private int cameraAngle;
    private int[] carFrameX = {0, 0, 0};
    private Car playerCar;
    private Car[] cars;
    private int[][] drawQueue;
    private Car[] cars2;
    private Car[] aiCars;
    private Car frontCar;
    private Car frontRival;
    private Car aheadCar;
    private Car behindCar;
    private int TCHs;
    private boolean timerRing;
    private int cooldown;
    private Track trackData;
    private int[] frameTimes = new int[2];
    private int boost;
    private int gaugeValue = 0;
    private int crashTimer2 = 0;
    private int gaugeTimer = 0;
    private Effect effect;
    private int crashTimer;
    private boolean isBoosted;
    private AnimSprite mainSprite;
    private int nitroCharge;
    private int indicatorCount;
    private final int displayWidth = game.getScreenWidth();
    private final int displayHeight = game.getScreenHeight();
    private int effectCount;
    private int lowerBadgeCount;
    private int lastCarState;
    private int badgeState;
    private int badgeFrame;
    private static int defaultBlinkTicks;
    private int blinkTimer;

    /**
     * element picks the part to draw. x and y are used only by the HUD elements; element 1 draws
     * the whole scene from the origin.
     */
    public final void paint(Graphics g, int element, int x, int y) {
        switch (element) {
            case 1: {
                int state = screen.state;
                boolean showTutorialArrow = !screen.hasFlag((short) 41);

                // The scene is redrawn unless one of the overlay states covers it.
                if (screen.isDirty() || isBoosted || state != 52 && state != 54 && state != 53) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    syncTrackPosition();

                    // Background strip, placed above the highest road band.
                    Image background = backgroundImage;
                    int bgWidth = background.getWidth();
                    int bgHeight = background.getHeight();
                    // Anchor 36 is BOTTOM|LEFT, so bgY is the strip's bottom edge. It is
                    // screenHeight - 64, plus 32 pixels for each unit that cameraY is above 1.0,
                    // rounded.
                    int bgY = 0 + screenHeight - 64 + (MathUtil.mul(cameraY - 65536, 2097152) + 32768 >> 16);
                    int maxTop = 0;
                    int[] bandPos = rangeB;
                    for (int i = 0; i < gear2; i++) {
                        if (bandPos[i] > maxTop) {
                            maxTop = bandPos[i];
                        }
                    }
                    // rangeB still holds the previous frame's band tops here, because they are
                    // recomputed below. The strip is pushed down so that its bottom never sits
                    // above the highest of them.
                    if (bgY < screenHeight - maxTop) {
                        bgY = screenHeight - maxTop;
                    }
                    int skyH;
                    if ((skyH = bgY - bgHeight) > 0) {
                        int[] pal = colorPalette[game.getSkyIndex()];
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
                    int srcX = (srcACachedSegIdx >> 16) - carFrameX[0];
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

                    // Before distance reaches cameraMode, a single 64-line band is used. Its top
                    // is 12 rows plus bonusTime, rounded.
                    if (distance < cameraMode) {
                        rangeA[0] = 64;
                        rangeB[0] = 12 + (bonusTime + 32768 >> 16);
                        gear2 = 1;
                    } else {
                        // Split the visible stretch of track into segments of constant height.
                        Track track = trackData;
                        int trackLen = track.getLength();
                        int numSegments = track.getSegmentCount();
                        int playerOffset = cameraHeading;
                        int segIdx = track.findSegment(playerCar.getPosition());
                        int segSize = 655360;
                        int scale = 65536;
                        int baseHeight = cameraY - 65536;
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
                        int[] segBounds = carSpeeds;
                        int[] curvatures = sceneFramesB;
                        int[] heights = segmentHeights;
                        // This fills one entry per segment inside the 10-unit window ahead of the
                        // camera: its length, and its height relative to cameraY - 1.0. The first
                        // entry always uses 1.0. A segment that ends exactly at the window edge is
                        // still taken in here, which can leave a final entry of length 0.
                        while (remainingLen <= segSize) {
                            segBounds[cacheIdx] = remainingLen;
                            curvatures[cacheIdx] = scale;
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
                            scale = heights[segIdx] - baseHeight;
                        }
                        segBounds[cacheIdx] = segSize;
                        curvatures[cacheIdx] = scale;
                        cacheIdx++;
                        gear2 = cacheIdx;

                        // Project the segments: line count and accumulated screen height of each.
                        int heightSum = 0;
                        int count = gear2;
                        int[] bandWidths = rangeA;
                        int[] bandTops = rangeB;
                        for (int i = 0; i < count; i++) {
                            int curvature = curvatures[i];
                            // FIXED_SCALE is 64/10 in 16.16, so the 10-unit window (655360)
                            // projects to about 64 lines in all. A 2.5-unit segment gives 16.0
                            // lines, and at curvature 1.0 it adds 16 to the running height.
                            int projected = MathUtil.mul(segBounds[i], FIXED_SCALE);
                            bandWidths[i] = projected + 32768 >> 16;
                            heightSum += MathUtil.mul(projected, curvature);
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
                    brakeForce = 0;
                    bandArr[1] = -1;

                    // Farthest visible car.
                    int playerPos = cameraHeading;
                    Car[] carList = cars2;
                    int farthest = -1;
                    int farthestIdx = -1;
                    int limit = arcTable[0];
                    for (int i = 0; i < 30; i++) {
                        int wrapDelta;
                        // Only cars within arcTable[0] of the camera, measured around the lap by
                        // wrapDistance, count, and on equal distance the later index wins.
                        // carDrawEnd stays -1 when none qualifies, which switches off car layout
                        // in the road walk.
                        if ((wrapDelta = wrapDistance(playerPos, carList[i].getPosition())) <= limit && wrapDelta >= farthest) {
                            farthest = wrapDelta;
                            farthestIdx = i;
                        }
                    }
                    carDrawEnd = farthestIdx;
                    screenHelper2 = carDrawEnd;

                    // Farthest visible roadside prop.
                    playerPos = cameraHeading;
                    farthest = -1;
                    farthestIdx = -1;
                    limit = arcTable[0];
                    for (int q = 0; q < 100; q++) {
                        int wrapDelta;
                        // Index 2 of each queue entry is the prop's track position. As with cars,
                        // -1 switches off prop layout.
                        if ((wrapDelta = wrapDistance(playerPos, drawQueue[q][2])) <= limit && wrapDelta >= farthest) {
                            farthest = wrapDelta;
                            farthestIdx = q;
                        }
                    }
                    propDrawEnd = farthestIdx;
                    screenHelper = propDrawEnd;

                    // The car's height, scaled by shortTable[32] and by 0.8 (52428/65536), shifts
                    // the road's left edge.
                    int altitudeFrac = MathUtil.mul(MathUtil.mul(playerCar.getHeight(), shortTable[32] << 15) + 32768, 52428) >> 16;
                    int leftTrackX = carFrameX[0] - altitudeFrac + carOffsetX;
                    int bandStart = 0;
                    int tPos = 0;
                    int[] screenYArr = arcTable;
                    int[] rangeBArr = rangeB;
                    int[] rangeAArr = rangeA;
                    int trackLenLocal = trackData.getLength();
                    Image roadImage = carImage;
                    int heading = cameraHeading;
                    // 78643/65536 is 1.2, so drawSegment gets the heading scaled by 1.2.
                    int headingScaled = MathUtil.mul(heading, 78643);
                    int[] carDistanceArr = carFrameZ;

                    // Walk the bands from far to near and draw the road line by line.
                    for (int depth = gear2 - 1; depth >= 0; depth--) {
                        int bandWidth;
                        if ((bandWidth = rangeAArr[depth]) > 0) {
                            int curveFrac = screenYArr[tPos];
                            int curveFracNext = 0;
                            // Lines run from 0 to 63; past the last line the next value is taken
                            // as 0.
                            if (tPos < 63) {
                                curveFracNext = screenYArr[tPos + 1];
                            }
                            int sortOffset = rangeBArr[depth];
                            int curveFracPrev = 0;
                            if (depth > 0) {
                                // This ends holding the top of the lowest-index band that sits
                                // higher than this one, or 0 if there is none.
                                for (int k = depth - 1; k >= 0; k--) {
                                    if (rangeBArr[k] > rangeBArr[depth]) {
                                        curveFracPrev = rangeBArr[k];
                                    }
                                }
                            }
                            // tPos is snapped back to bandStart so that the previous band's
                            // stepping does not carry over. curveFrac above was read where that
                            // band stopped.
                            tPos = bandStart;
                            int sortOffsetPrev = 0;
                            if (depth > 0) {
                                sortOffsetPrev = rangeBArr[depth - 1];
                            }
                            int adaptiveBandHeight = sortOffset - sortOffsetPrev;
                            int error = bandWidth;
                            int dw = bandWidth << 1;
                            int moves = adaptiveBandHeight << 1;
                            int screenYPos = 0 + screenHeight - sortOffset;
                            int screenYEnd = screenYPos + adaptiveBandHeight;
                            int moves_temp = screenYPos;
                            if (adaptiveBandHeight > 0) {
                                // With more rows than lines, the walk steps one row at a time and
                                // advances tPos when the error crosses. Only every second row,
                                // counted from the band's first row, calls drawSegment, while cars
                                // and props are placed once per line.
                                if (bandWidth < adaptiveBandHeight) {
                                    for (; screenYPos < screenYEnd; screenYPos++) {
                                        if ((screenYPos - moves_temp & 1) == 0) {
                                            drawSegment(g, roadImage, tPos, screenYPos, curveFracNext, leftTrackX, trackLenLocal, headingScaled, carDistanceArr);
                                        }
                                        if ((error += dw) >= moves) {
                                            if (screenHelper2 >= 0) {
                                                layoutSlots(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            if (screenHelper >= 0) {
                                                queueSegmentRange(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            error -= moves;
                                            tPos++;
                                            curveFrac = curveFracNext;
                                            if (tPos < 63) {
                                                curveFracNext = screenYArr[tPos + 1];
                                            } else {
                                                curveFracNext = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // With more lines than rows, the walk steps per line and moves
                                    // to the next row only when the error crosses. tPos is clamped
                                    // to speedTable's last index in this branch only.
                                    while (screenYPos < screenYEnd) {
                                        if (tPos >= speedTable.length) {
                                            tPos = speedTable.length - 1;
                                        }
                                        if ((error += moves) > dw) {
                                            if ((screenYPos - moves_temp & 1) == 0) {
                                                drawSegment(g, roadImage, tPos, screenYPos, curveFracNext, leftTrackX, trackLenLocal, headingScaled, carDistanceArr);
                                            }
                                            screenYPos++;
                                            error -= dw;
                                        }
                                        if (screenHelper2 >= 0) {
                                            layoutSlots(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                        }
                                        if (screenHelper >= 0) {
                                            queueSegmentRange(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                        }
                                        tPos++;
                                        curveFrac = curveFracNext;
                                        if (tPos < 63) {
                                            curveFracNext = screenYArr[tPos + 1];
                                            continue;
                                        }
                                        curveFracNext = 0;
                                    }
                                }
                            } else if (adaptiveBandHeight < 0) {
                                // A negative height makes the rows run upward. These bands never
                                // call drawSegment, but cars and props on their lines are still
                                // laid out.
                                int ih = -adaptiveBandHeight;
                                int iw2 = ih << 1;
                                if (bandWidth < ih) {
                                    for (; screenYPos > screenYEnd; screenYPos--) {
                                        if ((error += dw) >= iw2) {
                                            if (screenHelper2 >= 0) {
                                                layoutSlots(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            if (screenHelper >= 0) {
                                                queueSegmentRange(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            error -= iw2;
                                            tPos++;
                                            curveFrac = curveFracNext;
                                            if (tPos < 63) {
                                                curveFracNext = screenYArr[tPos + 1];
                                            } else {
                                                curveFracNext = 0;
                                            }
                                        }
                                    }
                                } else {
                                    while (screenYPos > screenYEnd) {
                                        if ((error += iw2) > dw) {
                                            if (screenHelper2 >= 0) {
                                                layoutSlots(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            if (screenHelper >= 0) {
                                                queueSegmentRange(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                            }
                                            screenYPos--;
                                            error -= dw;
                                        }
                                        tPos++;
                                        curveFrac = curveFracNext;
                                        if (tPos < 63) {
                                            curveFracNext = screenYArr[tPos + 1];
                                            continue;
                                        }
                                        curveFracNext = 0;
                                    }
                                }
                            } else if (adaptiveBandHeight == 0) {
                                // Flat band: skip its lines, then place cars and props once.
                                int curSegIdx = tPos + bandWidth;
                                for (; tPos < curSegIdx; tPos++) {
                                    curveFracNext = 0;
                                    if (tPos < 63) {
                                        curveFracNext = screenYArr[tPos + 1];
                                    }
                                }
                                if (screenHelper2 >= 0) {
                                    layoutSlots(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
                                }
                                if (screenHelper >= 0) {
                                    queueSegmentRange(tPos, screenYPos, leftTrackX, curveFracNext, curveFrac, curveFracPrev, heading, carDistanceArr);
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
                    Car[] drawCars = cars2;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Cars are drawn walking down from carDrawEnd to screenHelper2, wrapping
                    // round. When the two are equal the difference is 0, and the whole ring of
                    // drawCars.length is drawn.
                    if (carDrawEnd >= 0 && (carsLeft = carDrawEnd - screenHelper2) <= 0) {
                        carsLeft += drawCars.length;
                    }
                    // Props work the same way over the ring of 100 queue slots.
                    if (propDrawEnd >= 0 && (propsLeft = propDrawEnd - screenHelper) <= 0) {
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
                                        int frame;
                                        if ((frame = engineSound.sequence) != 90 && frame != 91) {
                                            if (frame != baseOffset && frame != extraLength) {
                                                short spin;
                                                if (MathUtil.wrapAngle(angle - cameraAngle) < 0) {
                                                    spin = baseOffset;
                                                } else {
                                                    spin = extraLength;
                                                }
                                                engineSound.setSequence(spin, 16);
                                            } else if (!engineSound.isActive()) {
                                                int next;
                                                if (frame == baseOffset) {
                                                    next = 90;
                                                } else {
                                                    next = 91;
                                                }
                                                engineSound.setSequence(next, 16);
                                            }
                                        }
                                        engineSound.draw(g, carX, carY);
                                        continue;
                                    }
                                    int i = currentFrame;
                                    // During a crash, the first three frames of the collision
                                    // effect go under the car. Later frames, and use outside a
                                    // crash, are drawn over it further down.
                                    if (collisionLatch.isActive() && crashed && collisionLatch.frame < 3) {
                                        collisionLatch.draw(g, gapDistance, hudY);
                                    }
                                    engineSound.setSequence(carFrames[i], 4);
                                    engineSound.draw(g, carX, carY);
                                    // Frames 0 and 8, the two ends of the 9-entry tables, get no
                                    // spark sequence.
                                    if (i != 0 && i != 8) {
                                        sparkLatch.setSequence(carFrameSteps[i], 4);
                                        if (playerCar.isSparking()) {
                                            sparkLatch.draw(g, carX, carY);
                                        }
                                    }
                                    if (smokeLatch.isActive()) {
                                        short e;
                                        if ((e = SEGMENT_IDS[i]) == -1) {
                                            smokeLatch.setActive(false);
                                        } else {
                                            smokeLatch.setSequence(e, 4);
                                            smokeLatch.draw(g, carX, carY);
                                        }
                                    }
                                    if (driftIcon.isActive()) {
                                        driftIcon.draw(g, carX, carY);
                                    }
                                    if (boostIcon.isActive()) {
                                        short e = SEGMENT_IDS[i];
                                        boostIcon.setSequence(e, 4);
                                        boostIcon.draw(g, carX, carY);
                                    }
                                    if (brakeLatch != null && brakeLatch.isActive()) {
                                        short[] table = delayValues;
                                        // Free ride falls to the default table. Every table is
                                        // indexed by the steering frame, so it needs an entry for
                                        // each frame the car can show.
                                        switch (game.isFreeRide() ? 3 : game.getRaceType()) {
                                            case 0:
                                                table = COLOR_TABLE;
                                                break;
                                            case 1:
                                                table = cosTable;
                                                break;
                                            case 2:
                                                table = SPRITE_TYPES;
                                                break;
                                            default:
                                                break;
                                        }
                                        brakeLatch.setSequence(table[i], 4);
                                        brakeLatch.draw(g, carX, carY);
                                    }
                                    short lightFrame;
                                    // A negative entry means this frame has no light overlay.
                                    if (brakeLight.isActive() && (lightFrame = iconFrames[i]) >= 0) {
                                        brakeLight.setSequence(lightFrame, 4);
                                        brakeLight.draw(g, carX, carY);
                                    }
                                    short hudFrame;
                                    // A negative entry means this frame has no overlay.
                                    if (hud.isActive() && (hudFrame = keyMapPause[i]) >= 0) {
                                        hud.setSequence(hudFrame, 4);
                                        hud.draw(g, carX, carY);
                                    }
                                    if (collisionLatch.isActive() && !crashed || collisionLatch.frame >= 3 && collisionLatch.isActive()) {
                                        collisionLatch.draw(g, gapDistance, hudY);
                                    }
                                    AnimSprite t;
                                    // The attached effect is drawn only when the car frame has an
                                    // anchor; getAnchor writes the offset into frameTimes.
                                    if ((t = playerCar.getEffect()) != null && t.isActive() && FrameRenderer.getAnchor(frameTimes, engineSound.sequence, engineSound.frame)) {
                                        t.draw(g, playerCar.getScreenX() + frameTimes[0], playerCar.getScreenY() + frameTimes[1]);
                                    }
                                    continue;
                                }
                                GameCanvas canvas = game;
                                if (pick.hasState(1)) {
                                    int ic = pick.getModel();
                                    // speedBand turns depth into the frame index, and the same
                                    // index picks the wheel sequence from atanTable.
                                    int mover = speedBand(pick.getDepth());
                                    short id2;
                                    // Types 7 and 9 take their sprite from getSpecialSprite.
                                    if (pick.getType() != 7 && pick.getType() != 9) {
                                        id2 = canvas.getCarSprite(ic);
                                    } else {
                                        id2 = canvas.getSpecialSprite(ic);
                                    }
                                    FrameRenderer.drawPart(g, id2, mover, pick.getScreenX(), pick.getScreenY());
                                    AnimSprite mark;
                                    // Only model 3 gets the extra mark, and not in turn states 1
                                    // and 2.
                                    if ((mark = pick.getEffect()) != null && ic == 3) {
                                        short wheelIndex = atanTable[mover];
                                        int turn;
                                        if ((turn = pick.getTurnState()) != 1 && turn != 2) {
                                            mark.setSequence(wheelIndex, 4);
                                            FrameRenderer.getAnchor(frameTimes, id2, mover);
                                            mark.draw(g, pick.getScreenX() + frameTimes[0], pick.getScreenY() + frameTimes[1]);
                                        }
                                    }
                                    continue;
                                }
                                FrameRenderer.drawPart(g, -1, speedBand(pick.getDepth()), pick.getScreenX(), pick.getScreenY());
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
                                    // Kind 1 props are scaled instead, by frameCounter2 plus size
                                    // times frameTicks in 16.16, on both axes.
                                    int p = frameCounter2 + MathUtil.mul(size << 16, frameTicks);
                                    FrameRenderer.drawScaledPart(g, spriteId, propX, propY, p, p, flip > 0);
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

                    if (screen.state == 41 || screen.state == 49) {
                        if (GameCanvas.isLabelsShown()) {
                            // A car ahead is labelled up to about 9.2 units away, a car behind
                            // within about 4.6. frontCar and frontRival get name tags only outside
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
                            if (frontRival != null && Math.abs(frontRival.getRelativeDistance()) < 301466 && !game.isFreeRide()) {
                                drawNameTag(g, frontRival);
                            }
                        }
                    }
                    // The full display clip is restored for whatever is drawn after the scene.
                    g.setClip(0, 0, displayWidth, displayHeight);
                    isBoosted = false;
                }
                if (state == 39) {
                    // Slide the sprite down from above the screen.
                    int size = FrameRenderer.getFrameHeight(226, 0);
                    // The sum is shifted before it is negated, so startY is the whole offset in
                    // 16.16. With a size of 20 and a top margin of 4, the sprite starts 34 pixels
                    // above the top.
                    int startY = -(FrameRenderer.getTopMargin() + (size >> 1) + size << 16);
                    int progress = MathUtil.progress(0, 1250, nitroCharge);
                    int spriteX = carOffsetX;
                    // The shift applies to the whole sum, so the sprite reaches y 0 when progress
                    // reaches 1.0.
                    int spriteY = startY + MathUtil.mul(progress, 0 - startY) >> 16;
                    mainSprite.draw(g, spriteX, spriteY);
                }
                if (showTutorialArrow) {
                    int off = overlay.getFrame(24, 0);
                    overlay.draw(g, 24, 0, 0, displayWidth, displayHeight, off);
                }
                switch (badgeState) {
                    case 1:
                    case 2:
                        overlay.draw(g, 37, 0, 0, displayWidth, displayHeight, badgeFrame);
                        break;
                    default:
                        break;
                }
                if (lowerBadgeCount > 0) {
                    overlay.draw(g, 36, 0, 0, displayWidth, displayHeight, 0);
                }
                if (effectCount > 0) {
                    overlay.draw(g, 89, 0, 0, displayWidth, displayHeight, 0);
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
                int accelHoldTicks = playerCar.getSpeed() << 4;
                int maxWheel = playerCar.getMaxSpeed() << 4;
                int frames = FrameRenderer.getFrameCount(265) - 1;
                int resolvedFrame;
                if (accelHoldTicks != 0) {
                    resolvedFrame = MathUtil.mul(MathUtil.div(accelHoldTicks, maxWheel), frames << 16) >> 16;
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
                int d;
                // The bar is hidden in alternate 200-tick periods while cooldown runs. d is TCHs
                // as a fraction of 100.0, times 10, so 50.0 lights 5 of the 10 cells. Cells are 5
                // by 3 pixels on a 6-pixel pitch.
                if ((cooldown <= 0 || cooldown / 200 % 2 != 0) && crashTimer > 0
                        && (d = MathUtil.mul(655360, MathUtil.div(TCHs, 6553600)) >> 16) >= 0) {
                    for (int x2 = 0; x2 < d; x2++) {
                        g.setColor(16746564);
                        g.fillRect(x + x2 * 6, y, 5, 3);
                    }
                    for (int x2 = d; x2 < 10; x2++) {
                        g.setColor(4473924);
                        g.fillRect(x + x2 * 6, y, 5, 3);
                    }
                }
                return;
            }
            case 8:
                // 1310720 is 20.0 in 16.16.
                if (TCHs > 1310720 && !timerRing) {
                    FrameRenderer.drawPart(g, 257, 1, x, y);
                    return;
                }
                FrameRenderer.drawPart(g, 257, 0, x, y);
                return;
            case 16:
                if (mode == 3) {
                    int index;
                    if ((index = checkpointIndex) < checkpointLaps.length && checkpointTimer > 0) {
                        int nearest = Integer.MAX_VALUE;
                        Car[] carList = cars;
                        for (int j2 = 0; j2 < carList.length; j2++) {
                            Car car;
                            if ((car = carList[j2]).isVisible() && car.getType() == 21) {
                                int gap = -car.getGap();
                                // Car 0 is taken whenever it qualifies; after that, the gap
                                // closest to zero wins and keeps its sign.
                                if (j2 == 0 || Math.abs(gap) < Math.abs(nearest)) {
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
                switch (mode) {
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
                    byte rank;
                    // Places map to frames in reverse: first place is frame 2 and third is frame
                    // 0. Other places draw nothing.
                    switch (rank = getRank()) {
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
                    // Blink when the place changes.
                    if (lastCarState != rank) {
                        // A rank change is noticed only while the badge is shown, so a change
                        // during a hidden blink phase is picked up on the next visible tick.
                        blinkTimer = defaultBlinkTicks;
                        lastCarState = rank;
                    }
                }
                return;
            case 20:
                return;
            case 21:
                return;
            case 23:
                switch (mode) {
                    case 0:
                        FrameRenderer.drawPart(g, 268, 0, x, y);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                if ((game.isFreeRide() && playerCar.hasState(2097152) || boost > 0 || gaugeTimer > 0) && screen.state == 41) {
                    int numFrames = FrameRenderer.getFrameCount(258);
                    int value = gaugeValue;
                    // Frames 0 to 3 show negative values and frame 4 upward positive ones. With 12
                    // frames span is 7: +50.0 gives 4 + 3 = 7 and -50.0 gives 3 - 1 = 2, while
                    // magnitudes of 100.0 or more clamp to frames 11 and 0.
                    int span = numFrames - 3 - 2;
                    int absDistance;
                    if (value < 0) {
                        absDistance = MathUtil.div(value, -6553600);
                    } else {
                        absDistance = MathUtil.div(value, 6553600);
                    }
                    int clamped = Math.min(absDistance, 65536);
                    int halfWayFrame;
                    if (value < 0) {
                        halfWayFrame = 3 - (clamped * 3 >> 16);
                    } else {
                        halfWayFrame = 4 + (clamped * span >> 16);
                    }
                    // crashTimer2 moves any middle frame up by one, while the first and last
                    // frames stay as they are.
                    if (halfWayFrame > 0 && halfWayFrame < numFrames - 1 && crashTimer2 > 0) {
                        halfWayFrame++;
                    }
                    FrameRenderer.drawPart(g, 258, halfWayFrame, x, y);
                    int halfWayFrameOuter = 0;
                    // 4915200 is 75.0 in 16.16.
                    if (gaugeValue > 4915200 && crashTimer2 > 0) {
                        halfWayFrameOuter++;
                    }
                    FrameRenderer.drawPart(g, 259, halfWayFrameOuter, x, y);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every key is reported as pressed, whatever key is passed.
     */
    public final boolean isPressed(int key) {
        return true;
    }

    public final void setShort(int key, short value) {
        GameCanvas canvas = game;
        switch (key) {
            case 7:
                manager.adjust(1);
                break;
            case 8:
                manager.adjust(-1);
                return;
            case 14:
                canvas.setSoundOn(true);
                return;
            case 15:
                canvas.setSoundOn(false);
                return;
            case 16:
                canvas.setVibrationOn(!GameCanvas.isVibrationOn());
                return;
            case 17:
                canvas.setLabelsShown(!GameCanvas.isLabelsShown());
                return;
            case 45:
                screen.open(40);
                return;
            case 46:
                // While accelerating, this goes straight back to the menu; otherwise screen 56 is
                // opened instead.
                if (isAccelerating()) {
                    returnToMenu();
                    return;
                }
                screen.switchTo(56);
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
}
