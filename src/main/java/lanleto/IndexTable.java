/*
 * Exposes one shared array of seven sound resource ids to implementers.
 */
package lanleto;

public interface IndexTable {
	int soundResourceIds[] = {137,138,140,138,135,136,139};
}
