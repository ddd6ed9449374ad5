package lanleto;

/**
 * A 4x4 matrix in 16.16 fixed point that places track pieces: points are (x, y, z, w) columns
 * and every operation post-multiplies, so the last one called is applied to a point first.
 */
public final class Blitter {

    private final int[] m = new int[16];
    private final int[] row = new int[4];

    public Blitter() {
        reset();
    }

    public final void reset() {
        for (int i = 0; i < 16; i++) {
            // This is the identity: indices 0, 5, 10 and 15 are those with i % 5 == 0, and 65536
            // is 1.0.
            m[i] = (i % 5 == 0) ? 65536 : 0;
        }
    }

    // Moves by x along the x axis and z along the z axis.
    public final void translate(int x, int z) {
        for (int r = 0; r < 4; r++) {
            // Adds x times column 0 and z times column 2 into column 3, so the move is along the
            // axes as already rotated or mirrored.
            m[r * 4 + 3] += FixedMath.mul16(m[r * 4], x) + FixedMath.mul16(m[r * 4 + 2], z);
        }
    }

    // Mirrors the x axis.
    public final void mirror() {
        for (int r = 0; r < 4; r++) {
            m[r * 4] = -m[r * 4];
        }
    }

    // Turns about the y axis by an angle in 16.16 radians.
    public final void rotate(int angle) {
        int c = FixedMath.cos(angle);
        int s = FixedMath.sin(angle);
        for (int r = 0; r < 4; r++) {
            int x = m[r * 4];
            int z = m[r * 4 + 2];
            m[r * 4] = FixedMath.mul16(x, c) - FixedMath.mul16(z, s);
            m[r * 4 + 2] = FixedMath.mul16(x, s) + FixedMath.mul16(z, c);
        }
    }

    // Replaces the point (x, y, z, w) with the matrix times the point.
    public final void transform(int[] point) {
        for (int r = 0; r < 4; r++) {
            long sum = 0L;
            for (int k = 0; k < 4; k++) {
                sum += (long) m[r * 4 + k] * point[k];
            }
            // Each product of two 16.16 values is 32.32, so the sum is kept in a long and shifted
            // back. Results go to row so the whole point is read before any of it is overwritten.
            row[r] = (int) (sum >> 16);
        }
        System.arraycopy(row, 0, point, 0, 4);
    }
}
