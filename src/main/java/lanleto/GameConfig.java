package lanleto;

/**
 * The text table's type in the other build (the first commit's WrappedText implemented
 * Layoutable at the same place). WrappedText, the running text table, and its twin TextRenderer
 * implement it; it declares nothing.
 */
public interface GameConfig {
}
