package lanleto;

public interface KeyCodeTable {

    /**
     * Parallel to fontImageIds, entry by entry; both arrays must keep five entries in the same order.
     */
    short[] fontDataIds = { 126, 134, 128, 130, 132 };
    short[] fontImageIds = { 125, 133, 127, 129, 131 };
}
