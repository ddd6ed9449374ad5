/*
 * Callers build a transform with reset, set, multiply, translate, scale and rotate, then apply it
 * to short coordinate pairs with transformPoints. Every product of two entries goes through
 * FixedMath.mul16. Each builder call updates the six fields in place, so the matrix depends on the
 * order of the calls.
 */
package lanleto;

/**
 * A 2D affine transform in 16.16 fixed point: x' = a*x + b*y + tx, y' = c*x + d*y + ty.
 * Every operation post-multiplies, so the last one called is applied to a point first.
 */
public final class Transform2D {

    /**
     * a and d start at 65536 (1.0 in 16.16), so a new transform and one after reset are the
     * identity.
     */
    private int a = 65536;
    private int b;
    private int c;
    private int d = 65536;
    private int tx;
    private int ty;

    public final void reset() {
        a = 65536;
        b = 0;
        c = 0;
        d = 65536;
        tx = 0;
        ty = 0;
    }

    public final void set(Transform2D other) {
        a = other.a;
        b = other.b;
        c = other.c;
        d = other.d;
        tx = other.tx;
        ty = other.ty;
    }

    // this = this * other
    public final void multiply(Transform2D other) {
        // All six results go into locals first because every product reads the old a to d; writing
        // a before computing nb would mix old and new entries.
        int na = FixedMath.mul16(a, other.a) + FixedMath.mul16(b, other.c);
        int nb = FixedMath.mul16(a, other.b) + FixedMath.mul16(b, other.d);
        int nc = FixedMath.mul16(c, other.a) + FixedMath.mul16(d, other.c);
        int nd = FixedMath.mul16(c, other.b) + FixedMath.mul16(d, other.d);
        // The other transform's offset is mapped through this linear part before tx is added, so
        // other acts on a point before this one does.
        int ntx = FixedMath.mul16(a, other.tx) + FixedMath.mul16(b, other.ty) + tx;
        int nty = FixedMath.mul16(c, other.tx) + FixedMath.mul16(d, other.ty) + ty;
        a = na;
        b = nb;
        c = nc;
        d = nd;
        tx = ntx;
        ty = nty;
    }

    public final void translate(int x, int y) {
        // The offset goes through the current linear part, so the move is in local units: with a =
        // d = 131072 (2.0), translate(65536, 0) adds 131072 to tx.
        tx += FixedMath.mul16(a, x) + FixedMath.mul16(b, y);
        ty += FixedMath.mul16(c, x) + FixedMath.mul16(d, y);
    }

    /**
     * sx scales the x column (a, c) and sy the y column (b, d); tx and ty stay, so the scaling
     * happens after the earlier translation.
     */
    public final void scale(int sx, int sy) {
        a = FixedMath.mul16(a, sx);
        c = FixedMath.mul16(c, sx);
        b = FixedMath.mul16(b, sy);
        d = FixedMath.mul16(d, sy);
    }

    // The angle is in 16.16 radians.
    public final void rotate(int angle) {
        int sinVal = FixedMath.sin(angle);
        int cosVal = FixedMath.cos(angle);
        // This is a multiply by [cos -sin; sin cos] with no offset, so tx and ty stay unchanged.
        int na = FixedMath.mul16(a, cosVal) + FixedMath.mul16(b, sinVal);
        int nb = FixedMath.mul16(b, cosVal) - FixedMath.mul16(a, sinVal);
        int nc = FixedMath.mul16(c, cosVal) + FixedMath.mul16(d, sinVal);
        int nd = FixedMath.mul16(d, cosVal) - FixedMath.mul16(c, sinVal);
        a = na;
        b = nb;
        c = nc;
        d = nd;
    }

    // Transforms count (x, y) pairs of whole units in place.
    public final void transformPoints(short[] points, int count) {
        for (int i = 0, k = 0; i < count; i++, k += 2) {
            // The coordinates are widened to long, so a * x is a long product and cannot overflow
            // int; the sum is in 16.16 and >> 16 gives whole units, e.g. a = 131072, x = 10, tx =
            // 0 gives 1310720 >> 16 = 20, then truncated to short.
            long x = points[k];
            long y = points[k + 1];
            points[k] = (short) ((a * x + b * y + tx) >> 16);
            points[k + 1] = (short) ((c * x + d * y + ty) >> 16);
        }
    }
}
