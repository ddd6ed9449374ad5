package lanleto;

/**
 * The type of the text tables in the other build. WrappedText, the running text table, and its
 * twin TextRenderer implement it; it declares nothing.
 */
public interface GameConfig {
}
