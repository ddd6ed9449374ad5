/*
 * Declares one shared constant: a table of 34 short image ids.
 */
package lanleto;

public interface LookupTable {
    short[] slotImageIds = new short[]{5, 37, 71, 9, 81, 10, 11, 7, 8, 44, 14, 16, 15, 12, 13, 19, 21, 20, 17, 18, 54, 24, 26, 25, 22, 23, 28, 27, 30, 29, 57, 63, 65, 55};
}
