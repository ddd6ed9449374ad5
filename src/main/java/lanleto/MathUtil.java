package lanleto;

/**
 * The other build's name for the fixed-point maths (BoardScreen): fractionOf and lerp forward to
 * FixedMath.
 */
public final class MathUtil {

	private MathUtil() {
	}

	// x between a and b as a 16.16 fraction, 0 below a and 1.0 from b on.
	public static int fractionOf(int a, int b, int x) {
		return FixedMath.ratio(a, b, x);
	}

	// The 16.16 fraction blend of value.
	public static int lerp(int blend, int value) {
		// In 16.16, 1.0 is 65536, so a blend of 32768 is one half.
		return FixedMath.lerp(0, value, blend);
	}

	// The sign of value as -1, 0 or 1.
	public static int stepOf(int value) {
		// Zero gives 0.
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}
}
