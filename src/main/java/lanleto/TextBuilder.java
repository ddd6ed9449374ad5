package lanleto;

/**
 * The other build's name for PackedString (TextRenderer, BoardScreen): a PackedString, with
 * TextRenderer's names for PackedString's members.
 */
public final class TextBuilder extends PackedString {

	public TextBuilder() {
		super();
	}

	public TextBuilder(String s) {
		super(s);
	}

	public TextBuilder(int maxLength) {
		super(maxLength);
	}

	public final PackedString add(PackedString str) {
		return append(str);
	}

	/**
	 * Returns this typed as TextBuilder so chained calls keep the subclass, unlike add, which
	 * returns a PackedString.
	 */
	public final TextBuilder append(String str) {
		super.append(str);
		return this;
	}

	// A copy of this text (PackedString.duplicate) as a TextBuilder.
	public final TextBuilder duplicateBuilder() {
		PackedString copy = duplicate();
		TextBuilder text = new TextBuilder();
		// Takes the duplicate's fields by reference, so the new builder shares the duplicate's
		// data.
		text.data = copy.data;
		text.offset = copy.offset;
		text.length = copy.length;
		text.encoding = copy.encoding;
		return text;
	}
}
