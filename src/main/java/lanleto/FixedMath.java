package lanleto;

/**
 * All values are 16.16 fixed point, so 1 << 16 represents 1.0; the private constructor keeps this
 * a pure static utility.
 */
public abstract class FixedMath
{
	private FixedMath() {}
	
	// return (x * y) >> 16  in conventional integer arithmetic
	public static final int mul16(int x, int y)
	{
		// Widening to long keeps the full 64-bit product; for example 2.0 * 3.0 is 131072 *
		// 196608, which overflows int before the shift.
		long X = x;
		long Y = y;
		return (int)((X * Y) >> 16);
	}
	
	// return (x * y) >> 15  in conventional integer arithmetic
	public static final int mul15(int x, int y)
	{
		long X = x;
		long Y = y;
		return (int)((X * Y) >> 15);
	}
	
	// return ((x << 16) / y) in conventional integer arithmetic
	public static final int div16(int x, int y)
	{
		long X = x;
		long Y = y;
		// Shifting in long lets x exceed 1.0 without overflow; y of zero throws
		// ArithmeticException.
		return (int)((X << 16) / Y);
	}
	
	// return the dot product of two 3-dimensional vectors
	public static final int dot3(int[] u, int[] v)
	{
		long x = (long) u[0] * (long) v[0];
		long y = (long) u[1] * (long) v[1];
		long z = (long) u[2] * (long) v[2];
		// The sum is taken before the single shift so rounding happens once, not per component.
		return (int)((x + y + z) >> 16);
	}
	
	// return the square of the length of the vector <x,y>
	public static final int lengthSq2(int x, int y)
	{
		long lx = x;
		long ly = y;
		return (int)((lx * lx + ly * ly) >> 16);
	}
	
	// compute the length of <x,y>
	public static final int hypot(int x, int y)
	{
		long lx = x;
		long ly = y;
		// The squared length is narrowed to int before the root, so components beyond about 181.0
		// wrap.
		return sqrt((int)((lx * lx + ly * ly) >> 16));
	}
	
	// return the square of the magnitude of the 3D vector u
	public static final int normSq3(int[] u)
	{
		return dot3(u, u);
	}
	
	// return the square of the magnitude of the 4D vector u
	public static final int normSq4(int[] u)
	{
		long x = (long) u[0] * (long) u[0];
		long y = (long) u[1] * (long) u[1];
		long z = (long) u[2] * (long) u[2];
		long w = (long) u[3] * (long) u[3];
		return (int)((x + y + z + w) >> 16);
	}
	
	// convert an angle in degrees to radians (x * PI / 180)
	public static final int degToRad(int x)
	{
		// 1144 is PI / 180 in 16.16, so 180.0 maps to roughly 205920, close to the PI constant
		// 205887.
		return mul16(x, 1144);
	}
	
	// wrap the value 'a' into the interval [ -PI, PI ]
	public static final int wrapAngle(int a)
	{
		// 205887 is PI and 411775 is 2 * PI in 16.16; a single pass subtracts whole turns, so
		// results can still lie just outside the interval.
		if (a > 205887)
		{
			a -= 411775 * Math.max(1, a / 411775);
		}
		
		else if (a < -205887)
		{
			a += 411775 * Math.max(1, (-a / 411775));
		}

		return a;
	}
	
	// compute the cosine of theta (radians, fixed point)
	public static final int cos(int theta)
	{
		// Only the magnitude is used, which makes the result even in theta.
		theta = ((theta >= 0) ? 1 : -1) * theta;
		theta <<= 1;
		theta = mul16(theta, 20861); // theta * 2 / PI: the angle in quarter turns
		// 0x3FFFF keeps four quarter turns, so bits 16 and 17 give the quadrant and the low 16
		// bits the position within it.
		theta &= 0x3FFFF; // keep one full turn
		
		int quadrant = (theta >> 16);
		int x = (theta & 0xFFFF);
		int sign = 1;
		
		if ((quadrant & 1) != 0)
		{
			sign = -1;
			// Odd quadrants mirror the fraction so the series is always evaluated on the rising
			// side.
			x = (1 << 16) - x;
		}
		
		if ((quadrant & 2) != 0)
		{
			sign = -sign;
		}
		
		x = mul16(x, 205887);
		// x is now twice the angle in the quadrant (the fraction times PI, not PI/2); halving it
		// gives the angle in radians.
		x = (x >> 1);
		
		final int xsq = mul16(
			x,
			x);
		
		// terms of the cosine series, scaled by 4
		final int x2 = xsq << 1;
		
		final int x4 = mul16(
			mul16(xsq, x2),
			5461);
		
		final int x6 = mul16(
			mul16(xsq, x4),
			2185);
		
		x = ((1 << 18) - x2
			+ x4
			- x6
			+ mul16(mul16(xsq, x6), 1170)) * sign;
		
		// The series was accumulated at 4.0 scale (1 << 18) to keep precision; this shift returns
		// to 16.16.
		return (x >> 2);
	}
	
	// arccos of the inputs just above -1.0 (x = -65535 .. -65531)
	private static final int[] arcTableHigh = {
		205525, 205375, 205260, 205163, 205077
	};
	
	/**
	 * These lookups cover the last few inputs next to +1 and -1, where the series and the
	 * reflection are least accurate.
	 */
	private static final int[] arcTableLow = {
		362, 512, 627, 724, 809
	};
	
	/**
	 * Returns arccos in 16.16 radians; inputs at or beyond the ends are clamped to PI or 0.
	 */
	private static int acos(int x)
	{
		// resolve a special case
		if (x <= -(1 << 16))
		{
			return 205887; // PI
		}
		
		// table lookups for values next to -1 and 1
		if ((x + ((1 << 16) - 1)) < arcTableHigh.length)
		{
			return arcTableHigh[x + ((1 << 16) - 1)];
		}
		
		else if (x >= (1 << 16))
		{
			return 0;
		}
		
		else if ((((1 << 16) - 1) - x) < arcTableLow.length)
		{
			return arcTableLow[((1 << 16) - 1) - x];
		}
		
		else
		{
			long lx = x;
			long xsq = lx * lx;
			
			if (x > 46661) // use PI/2 - arccos(sqrt(1 - xsq));
			{
				// 46661 is about 0.712; above that, the reflection through sqrt(1 - x^2) lands
				// back in the polynomial range. Adding 1 << 15 rounds to nearest.
				return 102944 - acos(sqrt((int) (((1L << 32) - xsq + (1 << 15)) >> 16)));
			}
			
			else if (x < -46661) // use PI/2 + arccos(sqrt(1 - xsq));
			{
				return 102944 + acos(sqrt((int) (((1L << 32) - xsq + (1 << 15)) >> 16)));
			}
			
			else // use the polynomial
			{
				final int x2 = (int) ((xsq + (1 << 15)) >> 16);
				
				final int x3 = mul16(x,
					x2);
				
				final int x5 = mul16(x3,
					x2);
				
				final int x7 = mul16(x5,
					x2);
				
				// This is PI/2 minus the arcsine series, with 10923, 4915 and 2926 being 1/6, 3/40
				// and 5/112 in 16.16.
				return (-x
					- mul16(10923, x3)
					- mul16(4915, x5)
					- mul16(2926, x7) + 102944);
			}
		}
	}
	
	// compute the sine of theta, as the cosine of (theta - PI/2)
	public static final int sin(int theta)
	{
		return cos(theta - 102944);
	}
	
	// the angle of (x, y) from the +y axis toward +x, that is atan2(x, y)
	public static final int angleOf(int x, int y)
	{
		// On the y axis (x == 0) the result is 0 or PI by the sign of y, and (0,0) gives 0.
		if (x == 0)
		{
			return y < 0 ? 205887 : 0;
		}
		
		if (y == 0)
		{
			return (x < 0) ? -102944 : 102944;
		}
		
		// by now we know that x and y are non-zero
		
		int a = hypot(x, y);
		int absY = (y < 0) ? -y : y;
		// The normalised |y| is fed to acos, so the result is measured from the axis that x ==
		// 0 maps to 0.
		a = (a > 0) ? div16(absY, a) : absY;
		a = acos(a);
		
		if (x < 0 && y < 0) // Q3
		{
			a -= 205887;
		}
		
		else if (x < 0 && y > 0) // Q2
		{
			a = -a;
		}
		
		else if (x > 0 && y < 0) // Q4
		{
			a = 205887 - a;
		}
		
		/*
		 * Otherwise this case is in Q1, and doesn't require special treatment.
		 */
		
		return a;
	}
	
	// a lookup table for integer square roots
	private static final int[] sqrtTable = {
		0, 256, 362, 443,
		512, 572, 627, 677,
		724, 768, 810, 849,
		887, 923, 958, 991,
		1024, 1056, 1086, 1116,
		1145, 1173, 1201, 1227,
		1254, 1280, 1305, 1330,
		1355, 1378, 1402, 1425,
		1448, 1471, 1493, 1515,
		1536, 1557, 1578, 1599,
		1619, 1639, 1659, 1679,
		1698, 1717, 1736, 1755
	};
	
	private static final int sqrtTableSize = sqrtTable.length;
	private static final int sqrtTableLimit = sqrtTable[sqrtTableSize - 1];
	
	// compute the square root of x
	public static final int sqrt(int x)
	{
		// Negative input returns 0 instead of failing.
		if (x < 0)
		{
			return 0;
		}
		
		else if (x < sqrtTableSize)
		{
			return sqrtTable[x];
		}
		
		int sx = x;
		
		if (x < sqrtTableLimit)
		{
			// Small values are scaled up by 4 so the search range starting at sqrtTableLimit still
			// contains the root; halving r afterwards undoes it.
			sx <<= 2;
		}
		
		else if (x > 0x400000) // 64.0 in fixed point
		{
			// Values above 64.0 are divided by 4 and the root is doubled afterwards.
			sx >>= 2;
		}
		
		int r = 0;
		
		// close to 1.0 the root is approximated by (1 + sx) / 2
		if (sx > 65200 && sx < 65800)
		{
			r = ((sx) + (1 << 16)) >> 1;
		}
		
		else
		{
			// binary search for the root
			int low = sqrtTableLimit;
			int high = (sx >> 3) + (2 << 16);
			// The upper bound is capped at 128.0 so that r * r in mul16 cannot overflow int.
			if (high > (1 << 16) << 7) high = (1 << 16) << 7;
			r = (( high + low ) >> 1 );
			
			// Thirteen halvings of the interval give the precision used here.
			for (int i = 0; i < 13; i+= 1)
			{
				int one = mul16(r, r);
				
				if (one > sx)
					high = r;
				
				else
					low = r;
				
				r = (high + low) >> 1;
			}
		}
		
		if (x < sqrtTableLimit)
		{
			r >>= 1;
		}
		
		else if (x > 0x400000) // 64.0 in fixed point
		{
			r <<= 1;
		}
		
		return r;
	}
	
	// scale u in place to unit length, in integer fixed point
	public static final void normalize3(int[] u)
	{
		int r = 0;
		int g = dot3(u, u);
		g = sqrt(g);
		
		if (g > 0)
			r = div16((1 << 16), g);
		
		u[0] = mul16(u[0], r);
		u[1] = mul16(u[1], r);
		u[2] = mul16(u[2], r);
		
		// When a vector lies along one axis, rounding could leave that component just short of
		// 1.0, so it is snapped to exactly plus or minus 1.0.
		if (u[0] == 0 && u[1] == 0 && (Math.abs(u[2]) != (1 << 16)))
		{
			u[2] = (u[2] < 0) ? -(1 << 16) : (1 << 16);
		}
		
		else if (u[0] == 0 && u[2] == 0 && (Math.abs(u[1]) != (1 << 16)))
		{
			u[1] = (u[1] < 0) ? -(1 << 16) : (1 << 16);
		}
		
		else if (u[1] == 0 && u[2] == 0 && (Math.abs(u[0]) != (1 << 16)))
		{
			u[0] = (u[0] < 0) ? -(1 << 16) : (1 << 16);
		}
	}
	
	// a cubic blending function in Hermite form
	public static final int smoothStep(int a, int b, int x)
	{
		if (x < a)
			return 0;
		else if (x >= b)
			return (1 << 16);
		else
		{
			// Requires b > a; at this point x is reduced to a fraction in [0, 1).
			x = div16(x - a, b - a);
			final int xsq = mul16(x, x);
			
			// This is 3t^2 - 2t^3, which goes from 0 to 1.0 with zero slope at both ends.
			return (
				3 *
				xsq
				- 2 *
				mul16(xsq,
					x));
		}
	}
	
	// return the ratio (x - a) / (b - a)
	public static int ratio(int a, int b, int x)
	{
		if (x < a)
		{
			return 0;
		}
		
		else if (x >= b)
		{
			return (1 << 16);
		}
		
		return div16(x - a, b - a);
	}
	
	// return the angle whose tangent is x / y
	public static final int atan2(int x, int y)
	{
		return angleOf(x, y);
	}
	
	// a linear interpolation routine
	public static int lerp(int x, int y, int blend)
	{
		// A blend of 0 returns x and 1 << 16 returns y; values outside that range extrapolate.
		return x + mul16(y - x, blend);
	}
}
