/*
 * Declares one shared array of eight short values named order.
 */
package lanleto;

public interface SequenceTable {
	short order[] = {1,4,5,0,3,2,29,30};
}
