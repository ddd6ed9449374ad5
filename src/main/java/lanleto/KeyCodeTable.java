package lanleto;

public interface KeyCodeTable {

    /**
     * Parallel to codes, entry by entry; both arrays must keep five entries in the same order.
     */
    short[] altCodes = { 126, 134, 128, 130, 132 };
    short[] codes = { 125, 133, 127, 129, 131 };
}
