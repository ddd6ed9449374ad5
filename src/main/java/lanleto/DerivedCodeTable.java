/*
 * Adds nothing to KeyCodeTable; implementing it gives the same constants.
 */
package lanleto;

public interface DerivedCodeTable extends KeyCodeTable {
}
