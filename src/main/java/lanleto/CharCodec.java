package lanleto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The font and text engine: languages from /hdr, one strings file per language, bitmap fonts
 * (.rff glyph rectangles into a PNG), word-wrapping and line drawing. All data is big-endian;
 * the formats are written out by src/data/text_data.py.
 * <p>
 * /hdr: u8 languageCount, then per language three strings (u8 byteLength, 8-bit chars): the
 * language's text 0 (its name), its text 1 and the name of its strings file under /nfs/.
 * Strings file: u16 count, then per id u8 encoding (PackedString: 1 = 8-bit, 0 = 16-bit), u16
 * length in chars, u32 byte offset into this file. .rff: u8 linePitch, u8 glyphHeight, u8 gap,
 * u8 blankWidth, u8 glyphCount, then per glyph u8 code, u16 x, u8 y, u8 w, u8 h in the PNG.
 * The 8-bit code page is ISO-8859-1.
 */
public final class CharCodec {
	/**
	 * Set by init; nothing in this class reads it.
	 */
	public static MIDlet midletInstance;

	/**
	 * One shared empty array backs every empty text, so empty texts never allocate.
	 */
	private static final byte[] NO_BYTES = new byte[0];
	private static byte[] header;
	private static int languageCount;
	private static int[] headerOffsets; // per language: offset of its text 0, text 1, file name
	/**
	 * Stays 0 until setCurrent accepts a language.
	 */
	private static int current;
	private static byte[] strings;
	private static int stringCount;
	private static Graphics graphics;
	private static final Font DEFAULT = new Font(null, null);
	private static Font font = DEFAULT;

	/** A bitmap font: glyph rectangles in an image, indexed by character code 0..255. */
	private static final class Font {
		Image image;
		int pitch = 10, height = 8, gap = 1, blank = 4;
		short[] x = new short[256];
		short[] y = new short[256];
		byte[] w = new byte[256];
		byte[] h = new byte[256];

		Font(Image image, byte[] rff) {
			this.image = image;
			// A header shorter than five bytes keeps the defaults (pitch 10, height 8, gap 1,
			// blank 4) and gives no glyphs.
			if (rff == null || rff.length < 5) return;
			// Only header values 1..127 replace a default. A zero byte, or one of 128 or more
			// (negative as a Java byte), keeps it.
			if (rff[0] > 0) pitch = rff[0] & 0xFF;
			if (rff[1] > 0) height = rff[1] & 0xFF;
			// Unlike the other metrics, the gap may be 0.
			gap = rff[2] & 0xFF;
			if (rff[3] > 0) blank = rff[3] & 0xFF;
			int count = rff[4] & 0xFF;
			// A count larger than the data stops at the last whole 6-byte record. A later record
			// for the same code overwrites an earlier one.
			for (int i = 0, p = 5; i < count && p + 6 <= rff.length; i++, p += 6) {
				int code = rff[p] & 0xFF;
				int gx = ((rff[p + 1] & 0xFF) << 8) | (rff[p + 2] & 0xFF);
				// A glyph outside the image is left out, since drawRegion would throw.
				if (image != null && (gx + (rff[p + 4] & 0xFF) > image.getWidth()
						|| (rff[p + 3] & 0xFF) + (rff[p + 5] & 0xFF) > image.getHeight())) continue;
				x[code] = (short) gx;
				y[code] = (short) (rff[p + 3] & 0xFF);
				// A width of 0 means "no glyph": advance and drawRange skip such codes.
				w[code] = rff[p + 4];
				h[code] = rff[p + 5];
			}
		}

		/** Pixel advance of one character: its glyph width plus the gap, or the blank width. */
		int advance(char c) {
			// Example: a glyph 5 wide with gap 1 advances 6. Codes of 256 and above, and codes
			// without a glyph, advance by the blank width.
			if (c < 256 && w[c] != 0) return (w[c] & 0xFF) + gap;
			return blank;
		}
	}

	public static void init(MIDlet midlet) { midletInstance = midlet; }

	/** Reads the language table; null or a short array means no languages. */
	public static void loadData(byte[] hdr) {
		// The array is kept even if parsing fails below. languageCount then stays 0, so nothing
		// reads it.
		header = hdr;
		languageCount = 0;
		if (hdr == null || hdr.length < 1) return;
		int count = hdr[0] & 0xFF;
		int[] offsets = new int[count * 3];
		int p = 1;
		for (int i = 0; i < count * 3; i++) {
			// If any of the count*3 strings runs past the end, the whole table is rejected and no
			// language is available.
			if (p >= hdr.length || p + 1 + (hdr[p] & 0xFF) > hdr.length) return;
			offsets[i] = p;
			// Example: a 3-char string at p = 1 puts the next one at p = 5.
			p += 1 + (hdr[p] & 0xFF);
		}
		headerOffsets = offsets;
		languageCount = count;
	}

	/** Returns stored when it names a language of /hdr, otherwise -1. */
	public static int resolveIndex(int stored) {
		return stored >= 0 && stored < languageCount ? stored : -1;
	}

	/** Builds a font handle; missing parts give a font that draws nothing but has metrics. */
	public static Object createFont(Image image, byte[] data) {
		return new Font(image, data);
	}

	/** Makes language the current one and loads its strings file; an unknown language is ignored. */
	public static void setCurrent(int language) {
		if (resolveIndex(language) < 0) return;
		current = language;
		// The language switches before loading. If the load fails, it has only texts 0 and 1.
		strings = null;
		stringCount = 0;
		int p = headerOffsets[language * 3 + 2];
		String name = new String(header, p + 1, header[p] & 0xFF);
		try {
			InputStream in = CharCodec.class.getResourceAsStream("/nfs/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
			in.close();
			byte[] data = out.toByteArray();
			// Fewer than two bytes throws here and lands in the catch.
			int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			// Seven index bytes per id follow the count. Example: 10 ids need at least 72 bytes.
			if (2 + count * 7 > data.length) return;
			strings = data;
			stringCount = count;
		} catch (Throwable t) {
			strings = null;
			stringCount = 0;
		}
	}

	/** Nothing is held only for loading: the header and the strings stay in use. */
	public static void release(int what) { }

	/** Sets the Graphics that later drawing goes to; it does not clear anything. */
	public static void setGraphics(Graphics g) { graphics = g; }

	public static void selectFont(Object handle) {
		font = handle instanceof Font ? (Font) handle : DEFAULT;
	}

	/** The selected font's line pitch. */
	public static int getLinePitch() { return font.pitch; }

	/** The selected font's glyph height. */
	public static int getGlyphHeight() { return font.height; }

	public static void drawTextAt(PackedString text, int x, int y, int anchor) {
		if (text != null) drawRange(text, 0, text.getLength(), x, y, anchor);
	}

	/**
	 * Word-wraps text to width pixels: lines[0] = line count, lines[k] = first char of line k.
	 * '\n' ends a line; '|' (paragraph mark) ends a line and stands alone on the next one.
	 */
	public static void wrapText(PackedString text, short[] lines, int width) {
		int n = text == null ? 0 : text.getLength();
		int count = 0;
		int i = 0;
		// lines[0] holds the count, so at most lines.length - 1 lines are made. Any text after
		// them is not wrapped.
		while (i < n && count < lines.length - 1) {
			int start = i;
			lines[++count] = (short) start;
			int lineWidth = 0;
			int lastSpace = -1;
			while (i < n) {
				char c = text.charAt(i);
				// The newline stays at the end of its line. drawChars trims it.
				if (c == '\n') { i++; break; }
				if (c == '|') {
					// A mark in mid-line ends the line and is left to start the next one. At a
					// line start it is taken into that line.
					if (i == start) i++;
					break;
				}
				int a = font.advance(c);
				// The i > start test keeps at least one char per line, even one wider than width,
				// so the loop always advances.
				if (lineWidth + a > width && i > start) {
					// Breaks after the last space if there is one past the line start. Otherwise a
					// word is split where it overflows.
					if (lastSpace > start) i = lastSpace + 1;
					break;
				}
				if (c == ' ') lastSpace = i;
				lineWidth += a;
				i++;
			}
			while (i < n && text.charAt(i) == ' ') i++;
		}
		// Empty or null text gives 0 lines.
		lines[0] = (short) count;
	}

	/** Draws wrapped lines first..first+count-1 one line pitch apart. */
	public static void drawChars(PackedString text, short[] lines, int first, int count, int x, int y, int anchor) {
		if (text == null) return;
		int n = text.getLength();
		for (int k = first; k < first + count && k <= lines[0]; k++, y += font.pitch) {
			int start = lines[k];
			// The last line runs to the end of the text.
			int end = k < lines[0] ? lines[k + 1] : n;
			// The paragraph mark that wrapText keeps at a line start is not drawn.
			if (start < end && text.charAt(start) == '|') start++;
			while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) end--;
			drawRange(text, start, end, x, y, anchor);
		}
	}

	/**
	 * Points buffer at text id of language. Ids 0 and 1 of every language come from /hdr; other
	 * ids are available for the current language only, any other gives empty text.
	 */
	public static PackedString prepareBuffer(int language, int id, PackedString buffer) {
		if (buffer == null) buffer = new PackedString();
		if ((id == 0 || id == 1) && resolveIndex(language) >= 0) {
			int p = headerOffsets[language * 3 + id];
			return point(buffer, header, p + 1, header[p] & 0xFF, 1);
		}
		// Ids above 1 of a language other than the current one give empty text.
		if (id > 1 && language == current) return prepareBuffer(id, buffer);
		return point(buffer, NO_BYTES, 0, 0, 1);
	}

	/** Points buffer at text id of the current language; -1 or an unknown id gives empty text. */
	public static PackedString prepareBuffer(int id, PackedString buffer) {
		if (buffer == null) buffer = new PackedString();
		// Ids 0 and 1 always come from /hdr, even when the strings file has entries for them.
		if (id == 0 || id == 1) return prepareBuffer(current, id, buffer);
		// With no strings file loaded, stringCount is 0, so the null strings array is never read.
		if (id < 0 || id >= stringCount) return point(buffer, NO_BYTES, 0, 0, 1);
		// Example: id 3's index entry starts at byte 2 + 3*7 = 23.
		int p = 2 + id * 7;
		byte[] d = strings;
		int length = ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF);
		int offset = ((d[p + 3] & 0xFF) << 24) | ((d[p + 4] & 0xFF) << 16)
				| ((d[p + 5] & 0xFF) << 8) | (d[p + 6] & 0xFF);
		return point(buffer, d, offset, length, d[p]);
	}

	/** As prepareBuffer(language, id, buffer); a null buffer gives a new PackedString. */
	public static PackedString textFor(int language, int id, Object buffer) {
		return prepareBuffer(language, id, buffer instanceof PackedString ? (PackedString) buffer : null);
	}

	/** The language that texts 0 and 1 are taken from: the current one. */
	public static int getCurrentLanguage() { return current; }

	/** Unicode to the 8-bit code page (ISO-8859-1); characters beyond it become '?'. */
	public static short encodeChar(short c) {
		// Negative shorts (chars from 0x8000 up) also become '?'.
		return c >= 0 && c <= 0xFF ? c : (short) '?';
	}

	/** The 8-bit code page (ISO-8859-1) to Unicode. */
	public static short decodeChar(short c) {
		return (short) (c & 0xFF);
	}

	private static PackedString point(PackedString buffer, byte[] data, int offset, int length, int encoding) {
		buffer.data = data;
		buffer.offset = offset;
		buffer.length = (short) length;
		buffer.encoding = (byte) (encoding & 0x7F);
		return buffer;
	}

	/** Draws chars start..end-1 of text as one line, placed by a MIDP anchor. */
	private static void drawRange(PackedString text, int start, int end, int x, int y, int anchor) {
		Font f = font;
		// With no Graphics or no font image, nothing is drawn. Positions are not computed either.
		if (graphics == null || f.image == null) return;
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			int width = 0;
			for (int i = start; i < end; i++) width += f.advance(text.charAt(i));
			// The gap after the last glyph is not part of the width. Example: glyphs 5 and 4 wide
			// with gap 1 give 6 + 5 - 1 = 10.
			if (width > 0) width -= f.gap;
			// Example: HCENTER with width 10 starts 5 pixels left of x.
			x -= (anchor & Graphics.RIGHT) != 0 ? width : width >> 1;
		}
		// BOTTOM and BASELINE both put the bottom of the glyph cell at y.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= f.height;
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c < 256 && f.w[c] != 0) {
				int gh = f.h[c] & 0xFF;
				// A glyph shorter than the font height is aligned to the bottom of the cell.
				graphics.drawRegion(f.image, f.x[c], f.y[c], f.w[c] & 0xFF, gh, 0,
						x, y + f.height - gh, Graphics.TOP | Graphics.LEFT);
			}
			x += f.advance(c);
		}
	}
}
