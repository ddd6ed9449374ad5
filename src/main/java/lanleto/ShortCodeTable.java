/*
 * Supplies one constant array of short ids to any class that implements it.
 */
package lanleto;

public interface ShortCodeTable {

    short[] slotImageIds = { 3, 113, 13, 124, 15, 14, 16, 5, 12, 11, 10, 9, 8, 7, 6, 70, 25, 27, 26, 17, 24, 23, 22, 21, 20, 19, 18, 36, 38, 37, 28, 35, 34, 33, 32, 31, 30, 29, 47, 49, 48, 39, 46, 45, 44, 43, 42, 41, 40, 77, 94, 112, 75, 74, 90, 92, 89, 91, 93, 88, 123, };
}
