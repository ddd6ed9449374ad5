/*
 * Builds a 3D path from points added one at a time. recomputeTangents then gives each point a unit
 * tangent from its neighbours and, for a closed path, adds the closing segment; evaluate reads
 * what it fills, so it must run after the last addPoint. evaluate maps a distance to a segment
 * through findSegment and interpolates position and derivative with a cubic Hermite curve. Each
 * slot keeps an anchor distance and lazily caches the point, derivative and segment for it,
 * recomputed only after the anchor changes. Scratch vectors are static and shared by all
 * instances.
 */
package lanleto;

/**
 * A closed or open path through up to 500 control points, joined by cubic Hermite segments and
 * addressed by distance along the path; it also keeps a fixed number of slots (20 by default) that
 * cache a position for an anchor distance.
 */
public final class Track {

    /**
     * x, y, z of each point, three ints per point, so point i starts at i * 3.
     */
    private int[] points;
    private int[] tangents;
    /**
     * Each point's unit tangent multiplied by the length of the segment leaving it, the Hermite
     * start tangent for that segment.
     */
    private int[] startTangents;
    /**
     * segLengths[i] is the length from point i to the next one, or to point 0 for the closing
     * segment; it stays 0 for the last point of an open track.
     */
    private int[] segLengths;
    /**
     * Reciprocal of each segment length, fixed-point with 65536 as one, used by evaluate to turn a
     * distance into a fraction of the segment.
     */
    private int[] segScales;
    private int[] cumDistances;
    private byte[] bends;
    private byte[] segmentFlags;
    private byte[] tags;
    /**
     * Sum of segment lengths, including the closing one once recomputeTangents(true) has run.
     */
    private int totalLength;
    private int count;
    /**
     * Segment index found for each slot's anchor; valid only while the slot's dirty bit is clear.
     */
    private int[] slotSegments = new int[20];
    private int[] anchors = new int[20];
    private int[][] slotPoints = new int[20][3];
    private int[][] slotTangents = new int[20][3];
    private int[][] coeffsC = new int[20][3];
    /**
     * Bit 0 set means the slot's cached point, tangent and segment must be recomputed before they
     * are read.
     */
    private byte[] dirtyFlags = new byte[20];
    private int slotCount;
    /**
     * evaluate overwrites A through D and the tangent code uses A to C, so findClosest hands E and
     * F to evaluate as outputs to keep them from being overwritten.
     */
    private static int[] tmpVecA = new int[3];
    private static int[] tmpVecB = new int[3];
    private static int[] tmpVecC = new int[3];
    private static int[] tmpVecD = new int[3];
    private static int[] tmpVecE = new int[3];
    private static int[] tmpVecF = new int[3];

    /**
     * Keeps the 20-slot arrays from the field initializers.
     */
    public Track() {
        reset();
    }

    /** A track with room for `slots` cars (the race builds 30). */
    public Track(int slots) {
        // Replaces the default 20-slot arrays; slots is how many allocSlot can hand out.
        slotSegments = new int[slots];
        anchors = new int[slots];
        slotPoints = new int[slots][3];
        slotTangents = new int[slots][3];
        coeffsC = new int[slots][3];
        dirtyFlags = new byte[slots];
        reset();
    }

    /**
     * Fresh storage for up to 500 points; totalLength is cleared by the next first addPoint, and
     * slotCount and the slot arrays are left as they are.
     */
    public final void reset() {
        points = new int[1500];
        tangents = new int[1500];
        startTangents = new int[1500];
        segLengths = new int[500];
        segScales = new int[500];
        cumDistances = new int[500];
        bends = new byte[500];
        segmentFlags = new byte[500];
        tags = new byte[500];
        count = 0;
    }

    /**
     * A 501st point runs past the arrays and throws.
     */
    public final void addPoint(int x, int y, int z, int bend, int pieceFlags, int tag) {
        int[] pts = points;
        int[] lens = segLengths;
        int[] invs = segScales;
        if (count == 0) {
            totalLength = 0;
        } else {
            int prev;
            int prevOffset;
            prevOffset = (prev = count - 1) * 3;
            int[] tmpVecA;
            (tmpVecA = Track.tmpVecA)[0] = pts[prevOffset] - x;
            tmpVecA[1] = pts[prevOffset + 1] - y;
            tmpVecA[2] = pts[prevOffset + 2] - z;
            int len = FixedMath.sqrt(FixedMath.normSq3(tmpVecA));
            // Lengths and reciprocals are indexed by the segment's starting point, which is only
            // now known to have a successor.
            lens[prev] = len;
            invs[prev] = FixedMath.div16(65536, len);
            // Running total, so segments of 100 then 50 give the three points cumulative distances
            // 0, 100 and 150.
            totalLength += len;
        }
        int offset;
        offset = (count) * 3;
        pts[offset] = x;
        pts[offset + 1] = y;
        pts[offset + 2] = z;
        // Stored as bytes, so values outside -128..127 wrap; getDistanceForTag compares against
        // these truncated values.
        bends[count] = (byte) bend;
        segmentFlags[count] = (byte) pieceFlags;
        tags[count] = (byte) tag;
        // Distance from the first point to this one, so getSegmentStart(0) is always 0.
        cumDistances[count] = totalLength;
        count++;
    }

    /**
     * Needs at least one point, since with count 0 the expression 1 % count throws. Each closed
     * call adds the closing segment to totalLength.
     */
    public final void recomputeTangents(boolean closed) {
        int[] pts = points;
        int[] tans = tangents;
        int[] startTangents = this.startTangents;
        int[] lens = segLengths;
        int[] prevDir = tmpVecA;
        int[] nextDir = tmpVecB;
        int[] avg = tmpVecC;
        int i = 1 % count;
        // Starts at 1 and wraps through 0 so index 0 is visited last; the loop runs exactly count
        // times (a single point is index 0 alone).
        do {
            // Indices wrap, so on a closed track point 0's previous neighbour is the last point.
            int next = (i + 1) % count;
            int prev;
            prev = (i - 1 + count) % count;
            int cur;
            int off;
            cur = (i) * 3;
            off = next * 3;
            int off2;
            off2 = prev * 3;
            // prevDir holds the unit direction toward the next point; an open track's last point
            // has none, so it is zero.
            if (!closed && i == count - 1) {
                prevDir[0] = 0;
                prevDir[1] = 0;
                prevDir[2] = 0;
            } else {
                prevDir[0] = pts[off] - pts[cur];
                prevDir[1] = pts[off + 1] - pts[cur + 1];
                prevDir[2] = pts[off + 2] - pts[cur + 2];
                FixedMath.normalize3(prevDir);
            }
            // nextDir holds the unit direction toward the previous point; zero for an open track's
            // first point.
            if (!closed && i == 0) {
                nextDir[0] = 0;
                nextDir[1] = 0;
                nextDir[2] = 0;
            } else {
                nextDir[0] = pts[off2] - pts[cur];
                nextDir[1] = pts[off2 + 1] - pts[cur + 1];
                nextDir[2] = pts[off2 + 2] - pts[cur + 2];
                FixedMath.normalize3(nextDir);
            }
            // Outgoing plus incoming direction, normalized, so the tangent bisects the turn: for
            // (0,0,0), (10,0,0), (10,0,10) the middle point gets (0,0,1) - (-1,0,0) = (1,0,1)
            // before normalizing. At an open end only one term is nonzero.
            avg[0] = prevDir[0] - nextDir[0];
            avg[1] = prevDir[1] - nextDir[1];
            avg[2] = prevDir[2] - nextDir[2];
            FixedMath.normalize3(avg);
            System.arraycopy(avg, 0, tans, cur, 3);
        } while ((i = (i + 1) % count) != 1 % count);
        // Closing segment from the last point back to point 0, which addPoint had no way to
        // measure.
        if (closed) {
            int last;
            int off;
            off = (last = (count - 1)) * 3;
            int[] tmps;
            (tmps = tmpVecA)[0] = pts[0] - pts[off];
            tmps[1] = pts[1] - pts[off + 1];
            tmps[2] = pts[2] - pts[off + 2];
            int len;
            len = FixedMath.sqrt(FixedMath.normSq3(tmps));
            lens[last] = len;
            segScales[last] = FixedMath.div16(65536, len);
            totalLength += len;
        }
        // Runs after the closing length is known so the last point can use it; on an open track
        // that length is 0 and the last start tangent becomes zero.
        for (i = 0; i < count; i++) {
            int off;
            int len = lens[i];
            off = (i) * 3;
            startTangents[off] = FixedMath.mul16(tans[off], len);
            startTangents[off + 1] = FixedMath.mul16(tans[off + 1], len);
            startTangents[off + 2] = FixedMath.mul16(tans[off + 2], len);
        }
    }

    public final int getLength() {
        return totalLength;
    }

    public final int getSegmentCount() {
        return count;
    }

    public final int getSegmentStart(int i) {
        return cumDistances[(i)];
    }

    /**
     * Distance of the first point carrying tag; 0 when none has it, which looks the same as a tag
     * on point 0.
     */
    public final int getDistanceForTag(int tag) {
        for (int i = 0; i < count; i++) {
            if (tags[i] == tag) {
                return cumDistances[i];
            }
        }
        return 0;
    }

    public final int getBend(int i) {
        return bends[(i)];
    }

    public final int getSegmentFlags(int i) {
        return segmentFlags[(i)];
    }

    public final int getTag(int i) {
        return tags[(i)];
    }

    /**
     * Hands out the next slot (20, or the count given to the constructor) with a zero anchor and
     * marks it for recomputation; slots are never freed and one call too many throws.
     */
    public final int allocSlot() {
        int i;
        i = slotCount++;
        slotSegments[i] = 0;
        anchors[i] = 0;
        slotPoints[i][0] = 0;
        slotPoints[i][1] = 0;
        slotPoints[i][2] = 0;
        slotTangents[i][0] = 0;
        slotTangents[i][1] = 0;
        slotTangents[i][2] = 0;
        coeffsC[i][0] = 0;
        coeffsC[i][1] = 0;
        coeffsC[i][2] = 0;
        dirtyFlags[i] = 1;
        return i;
    }

    /**
     * Recomputes first if the anchor changed since the last read.
     */
    public final int getSlotSegment(int i) {
        updateSlot(i);
        return slotSegments[(i)];
    }

    /**
     * Only a real change sets the dirty bit, so setting the same distance again keeps the cached
     * values.
     */
    public final void setAnchor(int i, int value) {
        int wrapped;
        wrapped = wrapDistance(value);
        if(anchors[i]!= wrapped) {
            anchors[i] = wrapped;
            dirtyFlags[i] |= 1;
        }
    }

    /**
     * Folds by at most one lap: with totalLength 1000, 1200 becomes 200 and -300 becomes 700, but
     * 2500 only becomes 1500. A value equal to totalLength is kept, not turned into 0.
     */
    public final int wrapDistance(int i) {
        if (i > totalLength) {
            i -= totalLength;
        }

        if (i < 0) {
            i += totalLength;
        }

        return i;
    }

    public final int getAnchor(int i) {
        return anchors[(i)];
    }

    /**
     * Returns the slot's own cached array, which the next update of that slot overwrites.
     */
    public final int[] getSlotPoint(int i) {
        updateSlot(i);
        return slotPoints[(i)];
    }

    public final int[] getSlotTangent(int i) {
        updateSlot(i);
        return slotTangents[(i)];
    }

    /**
     * Signed shorter way around the loop from one slot to another. With totalLength 1000, anchors
     * 900 and 100 give -800, below -500, so 1000 is added for 200 ahead.
     */
    public final int distanceBetween(int from, int to) {
        int start;
        int diff;
        start = anchors[from];
        if ((diff = anchors[to] - start) > totalLength >> 1) {
            diff -= totalLength;
        } else if (diff < (-totalLength) >> 1) {
            diff += totalLength;
        }
        return diff;
    }

    /**
     * A delta of more than a lap is folded only once, as in wrapDistance.
     */
    public final void shiftAnchor(int i, int delta) {
        setAnchor(i, anchors[i] + delta);
    }

    /**
     * evaluate writes straight into the slot's cached arrays, then bit 0 is cleared.
     */
    private void updateSlot(int i) {
        if ((dirtyFlags[i] & 1) != 0) {
            slotSegments[i] = evaluate(anchors[i], slotPoints[i], slotTangents[i]);
            int i0 = i;
            dirtyFlags[i0] = (byte) (dirtyFlags[i0] & ~1);
        }
    }

    // Binary-searches the section between the given tag and the next one for the point
    // nearest to (x, z); out[1] gets its distance, out[0] the signed sideways offset.
    public final void findClosest(int[] out, int x, int z, int tag) {
        int next;
        int lastTag;
        int lo;
        next = tag + 1;
        // Tags are read as running from 0 up to the last point's tag, so the tag after the last
        // wraps to 0: with tags 0..7, tag 7 is followed by 0.
        lastTag = tags[(count - 1)] + 1;
        if (next >= lastTag) {
            next -= lastTag;
        }
        lo = getDistanceForTag(tag);
        int hi = getDistanceForTag(next);
        // No later section start, whether next is 0 or its tag is absent, makes the section run to
        // the end of the lap.
        if (hi == 0) {
            hi = totalLength;
        }
        int[] bufA;
        int[] bufB;
        bufA = tmpVecE;
        bufB = tmpVecF;
        int mid;
        // Compares squared x–z distances of the two ends, not the middle, and moves the farther
        // end to the midpoint until the ends are within 65.
        do {
            evaluate(lo, bufA, null);
            evaluate(hi, bufB, null);
            int distLo;
            int distHi;
            distLo = FixedMath.lengthSq2(bufA[0] - x, bufA[2] - z);
            distHi = FixedMath.lengthSq2(bufB[0] - x, bufB[2] - z);
            // Parsed as (hi + lo) >> 1, since + binds tighter than >>.
            mid = hi + lo >> 1;
            if (distLo < distHi) {
                hi = mid;
            } else {
                lo = mid;
            }
        } while (Math.abs(lo - hi) > 65);
        mid = hi + lo >> 1;
        out[1] = mid;
        // bufB now receives the derivative at mid, used only for its x and z direction.
        evaluate(mid, bufA, bufB);
        int dx = bufA[0] - x;
        int dz = bufA[2] - z;
        int lateral;
        lateral = FixedMath.hypot(dx, dz);
        // The sign of the 2D cross product of the offset (curve point minus query) with the
        // tangent gives the side; the magnitude stays the hypot distance.
        if (FixedMath.mul16(dx, bufB[2]) - FixedMath.mul16(dz, bufB[0]) < 0) {
            lateral = -lateral;
        }
        out[0] = lateral;
    }

    /**
     * Sums lengths from segment 0 until the one containing t, linear in count. With lengths 100,
     * 50, 80 and t 120: 100 < 120 moves on, 150 >= 120 stops at segment 1. A t on a boundary stays
     * in the earlier segment, and t 0 gives segment 0.
     */
    public final int findSegment(int t) {
        int[] lens = segLengths;
        int n = count;
        int acc = 0;
        int seg = 0;
        while (acc + lens[seg] < t) {
            acc += lens[seg];
            if (++seg == n) {
                seg = 0;
            }
        }
        return seg;
    }

    // Evaluates the cubic Hermite segment containing distance t; fills the position
    // and/or derivative when the arrays are given and returns the segment index.
    public final int evaluate(int t, int[] pos, int[] tan) {
        int seg;
        int i;
        int nextSeg;
        seg = findSegment(t);
        nextSeg = seg + 1;
        // The closing segment of a closed track ends at point 0.
        i = nextSeg >= count ? 0 : nextSeg;
        int segOff;
        int nextOff;
        segOff = (seg) * 3;
        nextOff = (i) * 3;
        int frac;
        // Fraction across the segment, 0 at its start and 65536 at its end.
        frac = FixedMath.mul16(t - cumDistances[(seg)], segScales[(seg)]);
        int[] tans = tangents;
        int[] scaled = tmpVecA;
        int[] points1 = tmpVecB;
        int[] endPt =  tmpVecC;
        int[] endTan =  tmpVecD;
        int segLen;
        segLen = segLengths[(seg)];
        // End tangent is the next point's unit tangent scaled by this segment's length, matching
        // how the start tangent in startTangents was built.
        scaled[0] = FixedMath.mul16(tans[nextOff], segLen);
        scaled[1] = FixedMath.mul16(tans[nextOff + 1], segLen);
        scaled[2] = FixedMath.mul16(tans[nextOff + 2], segLen);
        System.arraycopy(points, nextOff, endPt, 0, 3);
        System.arraycopy(points, segOff, points1, 0, 3);
        // endTan receives this segment's start tangent.
        System.arraycopy(startTangents, segOff, endTan, 0, 3);
        int y;
        int z;
        if (pos != null) {
            int p0x;
            int p1x;
            int t0x;
            int t1x;
            p0x = points1[0];
            y = points1[1];
            z = points1[2];
            int p1y;
            p1x = endPt[0];
            p1y = endPt[1];
            int p1z;
            p1z = endPt[2];
            int t0y;
            t0x = endTan[0];
            t0y = endTan[1];
            int t0z;
            t0z = endTan[2];
            int t1y;
            t1x = scaled[0];
            t1y = scaled[1];
            int t1z;
            t1z = scaled[2];
            // Per axis, with start tangent t0 and end tangent t1: cubic = 2p0 - 2p1 + t0 + t1 and
            // square = -3p0 + 3p1 - 2t0 - t1, so the curve is cubic*s^3 + square*s^2 + t0*s + p0.
            int cubicX;
            cubicX = (p0x << 1) + p1x * -2 + t0x + t1x;
            int cubicY;
            cubicY = (y << 1) + p1y * -2 + t0y + t1y;
            int cubicZ;
            cubicZ = (z << 1) + p1z * -2 + t0z + t1z;
            int sqX;
            sqX = p0x * -3 + p1x * 3 + t0x * -2 - t1x;
            int sqY;
            sqY = y * -3 + p1y * 3 + t0y * -2 - t1y;
            int sqZ;
            sqZ = z * -3 + p1z * 3 + t0z * -2 - t1z;
            long frac2;
            // Powers of the fraction stay fixed-point ints; their products with the coefficients
            // are taken in long so they fit before the single >> 16.
            frac2 = FixedMath.mul16(frac, frac);
            long frac3;
            frac3 = FixedMath.mul16(frac, (int) frac2);
            long fracLin;
            fracLin = frac;
            // At fraction 0 this gives p0; at 65536 the terms sum to p1 - p0, giving p1.
            pos[0] = (int) (frac3 * cubicX + frac2 * sqX + fracLin * t0x >> 16) + p0x;
            pos[1] = (int) (frac3 * cubicY + frac2 * sqY + fracLin * t0y >> 16) + y;
            pos[2] = (int) (frac3 * cubicZ + frac2 * sqZ + fracLin * t0z >> 16) + z;
        }
        if (tan != null) {
            int p0x;
            int p1x;
            int t0x;
            int t1x;
            p0x = points1[0];
            y = points1[1];
            z = points1[2];
            int p1y;
            p1x = endPt[0];
            p1y = endPt[1];
            int p1z;
            p1z = endPt[2];
            int t0y;
            t0x = endTan[0];
            t0y = endTan[1];
            int t0z;
            t0z = endTan[2];
            int t1y;
            t1x = scaled[0];
            t1y = scaled[1];
            int t1z;
            t1z = scaled[2];
            // Coefficients are 3 × cubic and 2 × square of the position curve. The derivative is
            // per unit of the fraction, so its length grows with segment length and is not a unit
            // vector.
            int quadX;
            quadX = p0x * 6 + p1x * -6 + t0x * 3 + t1x * 3;
            int quadY;
            quadY = y * 6 + p1y * -6 + t0y * 3 + t1y * 3;
            int quadZ;
            quadZ = z * 6 + p1z * -6 + t0z * 3 + t1z * 3;
            int linX;
            linX = p0x * -6 + p1x * 6 + t0x * -4 + t1x * -2;
            int linY;
            linY = y * -6 + p1y * 6 + t0y * -4 + t1y * -2;
            int linZ;
            linZ = z * -6 + p1z * 6 + t0z * -4 + t1z * -2;
            long frac2;
            frac2 = FixedMath.mul16(frac, frac);
            long fracLin;
            fracLin = frac;
            // At fraction 0 the derivative equals the start tangent t0.
            tan[0] = (int) (frac2 * quadX + fracLin * linX >> 16) + t0x;
            tan[1] = (int) (frac2 * quadY + fracLin * linY >> 16) + t0y;
            tan[2] = (int) (frac2 * quadZ + fracLin * linZ >> 16) + t0z;
        }
        return seg;
    }

    // RaceScene.sumTrackSegments: the index of the last point.
    public final int getLastIndex() {
        // -1 when the track has no points.
        return count - 1;
    }

    // RaceScene.updateScenery: the zone of a section tag. The track file numbers its zones by
    // section, so a tag is its own zone.
    public final int getZone(int tag) {
        return tag;
    }

    // RaceScene spawns: a distance ahead brought back onto the lap.
    public final int edgeAt(int distance) {
        return wrapDistance(distance);
    }

    // RaceScene.fillCorners: the car's distance on the lap.
    public final int getBaseLane(int distance) {
        return wrapDistance(distance);
    }

    // RaceScene track loader: the reversed flag is already in the points (the loader flips
    // their signs), so the tangents are built as for any track.
    public final void recomputeTangents(boolean closed, boolean reversed) {
        recomputeTangents(closed);
    }

    // RaceScene track loader: on a reversed track the sideways offset changes side.
    public final void findClosest(int[] out, int x, int z, int tag, boolean reversed) {
        findClosest(out, x, z, tag);
        if (reversed) {
            out[0] = -out[0];
        }
    }
}
