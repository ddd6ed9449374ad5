/*
 * Loads fonts and string data, then fetches, builds, wraps and draws text through the static
 * engine that the nested forwarder calls. loadStrings must run first: it loads string data from
 * resource 102, builds one engine font per KeyTable entry into resources and applies the stored
 * language index. The engine keeps a single current font, so every draw, measure or layout method
 * selects resources[font] first. Strings come from a ring of ten scratch builders in
 * getTextBuffer, or are assembled in a 25-builder pool through nextText and the append methods.
 * layoutText records wrapped lines in charBuffer, which drawCharBuffer and drawPagedText read.
 */
package lanleto;

import javax.microedition.lcdui.Image;

public final class TextRenderer implements GameConfig, Assets {

	/**
	 * A ring of 25 builders of capacity 200 handed out by nextText; each is handed out again 25
	 * calls later, so callers must not hold one past that.
	 */
	private TextBuilder[] textPool;
	private TextBuilder activeText;
	private TextBuilder currentText;
	private Object[] resources;
	/**
	 * A ring of ten builders that getTextBuffer fills in turn; the eleventh call overwrites the
	 * first one's text.
	 */
	private TextBuilder[] scratchTexts;
	private int poolIndex;
	private int bufferIndex;
	/**
	 * Slot 0 holds the line count of the last layout. The following slots hold one character
	 * position per line, which drawPagedText reads as that line's first character.
	 */
	private short[] charBuffer;
	private int[] lineStarts;
	private int[] lineLengths;
	private int lastLayoutId = -1;
	private int pageCount;
	private int pageIndex;

	public TextRenderer() {
		if (this.scratchTexts == null) {
			this.scratchTexts = new TextBuilder[10];
			for (int i = 0; i < 10; i++)
				this.scratchTexts[i] = new TextBuilder();
		}
		this.textPool = new TextBuilder[25];
		for (int i = 0; i < 25; i++)
			this.textPool[i] = new TextBuilder(200);
	}

	/**
	 * Returns true when the stored language index could not be resolved and index 0 was used
	 * instead.
	 */
	public final boolean loadStrings() {
		GameCanvas c = GameCanvas.getInstance();
		ImageLoader ldr = c.getLoader();
		// Engine data must be loaded before findIndex and the font builds below, which depend on
		// it; the byte[] overload of select handles it.
		braceCloseText.select(ldr.getResource(102));
		boolean missing = false;
		// The canvas cursor is moved to the resolved index only while the language is applied, and
		// is restored at the end.
		int cursorBefore = c.getCursorPos();
		int pos = cursorBefore + 0;
		pos = braceCloseText.findIndex(pos);
		if (pos < 0) {
			missing = true;
			pos = 0;
		}
		int n = KeyTable.fontDataIds.length;
		Object[] res = new Object[n];
		this.resources = res;
		// Pairs fontImageIds[i] with fontDataIds[i], so fontImageIds must be at least as long as
		// fontDataIds.
		for (int i = 0; i < n; i++)
			res[i] = braceCloseText.combine(ImageLoader.loadFontImage(KeyTable.fontImageIds[i]), ldr.getResource(KeyTable.fontDataIds[i]));
		GameCanvas.getInstance().setCursorPos(pos);
		braceCloseText.setFont(pos);
		braceCloseText.setAlign(1);
		this.currentText = null;
		c.setCursorPos(cursorBefore);
		return missing;
	}

	public final void drawStringAt(int textId, int font, int x, int y, int align) {
		if (textId != -1) {
			TextBuilder txt = getTextBuffer(textId);
			braceCloseText.select(this.resources[font]);
			drawText(txt, font, x, y, align);
		}
	}

	public final void drawText(TextBuilder t, int font, int x, int y, int align) {
		if (t != null) {
			braceCloseText.select(this.resources[font]);
			// Bit 2 means vertical centring. y moves up by half of line pitch minus glyph height,
			// so pitch 14 and height 10 give y - 2, and the bit is cleared before the engine sees
			// the anchor.
			if ((align & 2) != 0) {
				y -= (braceCloseText.getWidth() - braceCloseText.getHeight() >> 1);
				align &= ~2;
			}
			braceCloseText.drawText(t, x, y, align);
		}
	}

	public final int fontLinePitch(int idx) {
		braceCloseText.select(this.resources[idx]);
		return braceCloseText.getWidth();
	}

	/**
	 * Negative ids give a new empty builder. Ids 0 and 1 are fetched with the engine's current
	 * language passed explicitly, other ids without it, and the result sits in a scratch slot that
	 * stays valid for the next nine calls.
	 */
	public final TextBuilder getTextBuffer(int idx) {
		if (idx >= 0) {
			TextBuilder buf = this.scratchTexts[this.bufferIndex];
			this.bufferIndex = (this.bufferIndex + 1) % 10;
		if (idx <= 1)return braceCloseText.newTextWithFont(braceCloseText.defaultFont(), idx, buf);
		return braceCloseText.newText(idx, buf);
		}
		return new TextBuilder("");
	}

	public final int measureString(TextBuilder str, int font) {
		braceCloseText.select(this.resources[font]);
		return braceCloseText.measure(str);
	}

	// Takes the next builder from the ring pool, empties it and makes it the one the append methods write to.
	public final TextBuilder nextText() {
		int next;
		if ((next = this.poolIndex + 1) >= 25)
			next = 0;
		this.activeText = this.textPool[next];
		this.activeText.setLength(0);
		this.poolIndex = next;
		return this.activeText;
	}

	public final void appendTextId(int textId) {
		this.activeText.add(getTextBuffer(textId));
	}

	public final void appendText(TextBuilder text) {
		this.activeText.add(text);
	}

	public final void appendString(String s) {
		TextBuilder text = this.activeText;
		int len = s.length();
		int start = text.getLength();
		text.setLength(start + len);
		for (int i = 0; i != len; i++)
			text.setCharAt(start + i, s.charAt(i));
	}

	public final void appendNumber(int value) {
		TextBuilder text;
		int pos = (text = this.activeText).getLength();
		if (value == 0) {
			text.setLength(pos + 1);
			text.setCharAt(pos, '0');
			return;
		}
		if (value < 0) {
			text.setLength(pos + 1);
			text.setCharAt(pos++, '-');
			value = -value;
		}
		boolean started = false;
		// Ten places cover every positive int. Leading zeros are skipped until the first non-zero
		// digit, so -305 writes '-', then '3', '0', '5'.
		for (int place = 1000000000; place > 0; place /= 10) {
			int digit;
			if ((digit = value / place) != 0 || started) {
				started = true;
				text.setLength(pos + 1);
				text.setCharAt(pos++, (char) ('0' + digit));
			}
			value -= digit * place;
		}
	}

	public final void initCharBuffer() {
		this.charBuffer = new short[255];
		this.charBuffer[0] = 0;
	}

	/**
	 * Selects the font, wraps the duplicate of txt to firstLineWidth into charBuffer and returns
	 * the line count from slot 0.
	 */
	public final int layoutText(TextBuilder txt, int fontId, int firstLineWidth) {
		braceCloseText.select(this.resources[fontId]);
		TextBuilder copy = txt.duplicateBuilder();
		this.currentText = copy;
		braceCloseText.layout(copy, this.charBuffer, firstLineWidth);
		return this.charBuffer[0];
	}

	public final void drawCharBuffer(int fontId, int x, int y, int align) {
		braceCloseText.select(this.resources[fontId]);
		braceCloseText.drawChars(this.currentText, this.charBuffer, 1, this.charBuffer[0], x, y, align);
	}

	// A backslash followed by a base-36 digit is replaced by the matching entry of args; "\\\\" yields a backslash.
	public final void formatText(TextBuilder out, TextBuilder in, int[] args) {
		int outPos = 0;
		int inLen = in.getLength();
		boolean escape = false;
		for (int inIdx = 0; inIdx < inLen; inIdx++) {
			char ch = in.charAt(inIdx);
			if (escape) {
				if (ch == '\\') {
					out.setCharAt(outPos++, ch);
				} else {
					// A base-36 digit picks the argument: '0' to '9' give 0 to 9 and 'a' gives 10.
					// Any other character gives -1, and the array access throws.
					int argIdx = Character.digit(ch, 36);
					out.setLength(outPos);
					int value = args[argIdx];
					TextBuilder dst = out;
					getTextBuffer(3);
					boolean negative = value < 0;
					if (negative)
						value = -value;
					int writePos = dst.getLength();
					if (value == 0) {
						dst.setCharAt(writePos++, '0');
					} else {
						int place = 1000000000;
						boolean started = false;
						while (place > 0) {
							int digit;
							if ((digit = value / place) != 0 || started) {
								// The sign goes just before the first non-zero digit, so -42
								// becomes '-', '4', '2', and zero takes the branch above without a
								// sign.
								if (negative && !started)
									dst.setCharAt(writePos++, '-');
								started = true;
								dst.setCharAt(writePos++, (char) ('0' + digit));
							}
							value -= digit * place;
							place /= 10;
						}
					}
					dst.setLength(writePos);
					outPos = out.getLength();
				}
				escape = false;
			} else if (ch == '\\') {
				escape = true;
			} else {
				out.setCharAt(outPos++, ch);
			}
		}
		out.setLength(outPos);
	}

	public final void invalidateLayout() {
		lastLayoutId = -1;
	}

	/**
	 * Builds the page table only when textId differs from the last one. A repeat call re-wraps the
	 * same text, because charBuffer and currentText may have been overwritten since, and keeps the
	 * current page. Text 23 gets the canvas text argument appended.
	 */
	public final void drawPagedText(int x, int y, int clipRight, int clipBottom, int textId) {
		int height;
		int width;
		if (this.lastLayoutId != textId) {
			height = clipBottom - y;
			width = clipRight - x;
			TextBuilder tb = getTextBuffer(textId);
			if (textId == 23) {
				tb = tb.append(GameCanvas.getInstance().getTextArgument());
			}
			int totalLines = layoutText(tb, 2, width);
			// clipBottom - y must be at least one line pitch, or the divisions below throw
			// ArithmeticException.
			int linesPerPage = height / fontLinePitch(2);
			this.lineStarts = new int[totalLines / linesPerPage + 1];
			this.lineLengths = new int[totalLines / linesPerPage + 1];
			int lineCount = 0;
			int written = 0;
			int line = 1;
			while (line < totalLines + 1) {
				// A line starting with '|' is skipped when it would open a page, so no page begins
				// with one.
				if (lineCount == 0 && this.currentText.charAt(this.charBuffer[line]) == '|') {
					line++;
				} else {
					if (lineCount == 0)
						this.lineStarts[written] = line - 1;
					line++;
					lineCount++;
					if (lineCount == linesPerPage) {
						this.lineLengths[written] = lineCount;
						written++;
						lineCount = 0;
					}
				}
			}
			// For example, 7 lines at 3 per page give pages starting at 0, 3 and 6 with lengths 3,
			// 3 and 2. The last page stores one more line than it holds, and the clamp below cuts
			// the count to 7 - 6 = 1.
			if (lineCount != 0) {
				this.lineLengths[written] = lineCount + 1;
				written++;
			}
			this.pageCount = written;
			this.pageIndex = 0;
			this.lastLayoutId = textId;
		} else {
			TextBuilder tb = getTextBuffer(this.lastLayoutId);
			if (this.lastLayoutId == 23) {
				tb = tb.append(GameCanvas.getInstance().getTextArgument());
			}
			layoutText(tb, 2, clipRight - x);
		}
		int start = this.lineStarts[this.pageIndex];
		int count = this.lineLengths[this.pageIndex];
		int i = start;
		int drawX = x;
		int drawY = y;
		braceCloseText.select(this.resources[2]);
		count = Math.min(this.charBuffer[0] - start, count);
		braceCloseText.drawChars(this.currentText, this.charBuffer, 1 + i, count, drawX, drawY, 20);
	}

	public final void scrollPage(int direction) {
		this.pageIndex += direction;
		if (this.pageIndex < 0)
			this.pageIndex = 0;
		if (this.pageIndex >= this.pageCount)
			this.pageIndex = this.pageCount - 1;
	}

	public final boolean hasPage(int offsetFromCurrent) {
		int candidate = this.pageIndex + offsetFromCurrent;
		if (candidate >= 0 && candidate < this.pageCount)
			return true;
		return false;
	}

	public final TextBuilder formatPageInfo(TextBuilder out) {
		// The two-int array is borrowed from IntArrayPool and returned right after formatting.
		// Text 7 receives the page number and the page count, for example 2 and 5 on the second of
		// five pages.
		int[] args = IntArrayPool.getInstance().allocate(2);
		args[0] = this.pageIndex + 1;
		args[1] = this.pageCount;
		formatText(out, getTextBuffer(7), args);
		IntArrayPool.getInstance().release();
		return out;
	}

	/**
	 * This build's name for the text engine: each member forwards to CharCodec.
	 */
	private static final class braceCloseText {

		static void select(byte[] header) {
			CharCodec.loadData(header);
		}

		static void select(Object font) {
			CharCodec.selectFont(font);
		}

		static int findIndex(int stored) {
			return CharCodec.resolveIndex(stored);
		}

		static Object combine(Image image, byte[] data) {
			return CharCodec.createFont(image, data);
		}

		static void setFont(int language) {
			CharCodec.setCurrent(language);
		}

		static void setAlign(int what) {
			CharCodec.release(what);
		}

		/**
		 * getWidth forwards the line pitch and getHeight the glyph height; the centring in
		 * drawText and fontLinePitch both depend on that pairing.
		 */
		static int getWidth() {
			return CharCodec.getLinePitch();
		}

		static int getHeight() {
			return CharCodec.getGlyphHeight();
		}

		static void drawText(PackedString text, int x, int y, int anchor) {
			CharCodec.drawTextAt(text, x, y, anchor);
		}

		// No running counterpart: CharCodec keeps the glyph advances to itself.
		static int measure(PackedString text) {
			return 0;
		}

		static void layout(PackedString text, short[] lines, int width) {
			CharCodec.wrapText(text, lines, width);
		}

		static void drawChars(PackedString text, short[] lines, int first, int count, int x, int y, int anchor) {
			CharCodec.drawChars(text, lines, first, count, x, y, anchor);
		}

		static TextBuilder newText(int id, TextBuilder buffer) {
			CharCodec.prepareBuffer(id, buffer);
			return buffer;
		}

		static TextBuilder newTextWithFont(int language, int id, TextBuilder buffer) {
			CharCodec.prepareBuffer(language, id, buffer);
			return buffer;
		}

		static int defaultFont() {
			return CharCodec.getCurrentLanguage();
		}
	}
}
