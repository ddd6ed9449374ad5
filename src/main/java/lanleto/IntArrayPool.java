package lanleto;

/**
 * A stack of reusable int arrays for short-lived argument lists: allocate hands out an array of
 * at least the asked length, and release gives back the one handed out last.
 */
public final class IntArrayPool {

    private static IntArrayPool instance;
    private final int[][] arrays = new int[8][];
    private int depth;

    public static IntArrayPool getInstance() {
        if (instance == null) {
            instance = new IntArrayPool();
        }
        return instance;
    }

    // The returned array holds zeros in its first n entries.
    public final int[] allocate(int n) {
        // More than eight allocations without release overflow the stack and throw.
        int[] array = arrays[depth];
        // A longer stored array is reused. Entries past n keep their old values.
        if (array == null || array.length < n) {
            array = new int[n];
            arrays[depth] = array;
        } else {
            for (int i = 0; i < n; i++) {
                array[i] = 0;
            }
        }
        depth++;
        return array;
    }

    public final void release() {
        // A release with nothing handed out is ignored. Releases must come in the reverse order of
        // allocations.
        if (depth > 0) {
            depth--;
        }
    }
}
