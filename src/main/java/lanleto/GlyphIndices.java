/*
 * Eleven short values that implementers such as GameScreen inherit as glyphs.
 */
package lanleto;

public interface GlyphIndices {
	public static final short[] glyphs = {0, 1, 2, 3, 12, 14, 13, 11, 21, 22, 15};
}
