package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * The other build's name for the text engine's static side (BoardScreen, UnitController): each
 * member forwards to CharCodec. The MIDlet itself is com.ea.nfs.MonkeyApp, kept as
 * CharCodec.midletInstance.
 */
public final class GameMidlet {

	private GameMidlet() {
	}

	// Text id of the given language (ids 0 and 1: the language's name texts).
	public static PackedString makeText(int language, int id, Object buffer) {
		// A buffer that is not a PackedString is replaced by a new one.
		return CharCodec.textFor(language, id, buffer);
	}

	// Makes the language current.
	public static void applyLanguage(int language) {
		// An unknown language is ignored. A known one reloads its strings file on every call.
		CharCodec.setCurrent(language);
	}

	// Sets the Graphics that text drawing goes to.
	public static void useGraphics(Graphics g) {
		CharCodec.setGraphics(g);
	}
}
