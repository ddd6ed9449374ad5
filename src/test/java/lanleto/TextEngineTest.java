/*
 * Tests WrappedText's wrapping, text lookup, templates and right-anchored drawing, along with
 * CharCodec's language names and index check. Before each test the game is paused, because its
 * frames draw through the same engine and would change lineBreaks and the graphics target; after
 * each test it is resumed. measureWrapped returns a line count and leaves lineBreaks[2] holding
 * the index where the second line starts.
 */
package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The text engine's rules, through the text table as the game uses it. */
public class TextEngineTest {
	private WrappedText text;

	@Before
	public void start() throws Exception {
		text = Phone.start().getScreen().renderer;
		RaceCanvas.getInstance().pauseGame(); // the game's frames draw through the same engine
	}

	@After
	public void resume() {
		RaceCanvas.getInstance().resumeGame();
	}

	/**
	 * Copies the characters one by one into a String so they can be compared with assertEquals.
	 */
	private static String string(PackedString s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.getLength(); i++) {
			out.append(s.charAt(i));
		}
		return out.toString();
	}

	/** The narrowest width at which the text stands on one line in font 4. */
	private int widthOf(String s) {
		// Widens one pixel at a time from 1 until measureWrapped reports a single line. For "aaaa"
		// this gives the exact width of four a's, so five characters cannot fit on one line.
		int width = 1;
		while (text.measureWrapped(new PackedString(s), 4, width) > 1) {
			width++;
		}
		return width;
	}

	@Test
	public void wrapsAtSpacesAndCutsWordsLongerThanALine() {
		int width = widthOf("aaaa");
		assertEquals(2, text.measureWrapped(new PackedString("aaaa bbbb"), 4, width));
		// Index 5 is the first b of "aaaa bbbb"; the space ends the first line and does not start
		// the second.
		assertEquals("the second line starts at the second word", 5, text.lineBreaks[2]);
		assertEquals(1, text.measureWrapped(new PackedString("aaaa bbbb"), 4, 1000));
		assertEquals(2, text.measureWrapped(new PackedString("aaaaaaaa"), 4, width));
		// Eight a's with no space do not fit, so the word is cut after four characters.
		assertEquals("a long word is cut where the line is full", 4, text.lineBreaks[2]);
	}

	@Test
	public void newlineAndParagraphMarkBreakTheLine() {
		assertEquals(2, text.measureWrapped(new PackedString("ab\ncd"), 4, 1000));
		// The newline ends the first line, and the second line starts at 'c', just past it.
		assertEquals('c', text.text.charAt(text.lineBreaks[2]));
		int lines = text.measureWrapped(new PackedString("ab|cd"), 4, 1000);
		// Only two or more lines are required here, because the paragraph mark begins a line of
		// its own.
		assertTrue(lines >= 2);
		assertEquals("a paragraph mark opens its own line", '|', text.text.charAt(text.lineBreaks[2]));
	}

	@Test
	public void unknownIdsAreEmptyAndLanguageNamesComeFromTheHeader() {
		assertEquals(0, text.getText(-1).getLength());
		assertEquals(0, text.getText(30000).getLength());
		// Passing text id 0 gives each language's name: 0 is English and 1 is French.
		assertEquals("English", string(CharCodec.textFor(0, 0, null)));
		assertEquals("Fran\u00e7ais", string(CharCodec.textFor(1, 0, null)));
		assertEquals(-1, CharCodec.resolveIndex(-1));
		// Index 4 is kept, while 5 and -1 both give -1.
		assertEquals(4, CharCodec.resolveIndex(4));
		assertEquals(-1, CharCodec.resolveIndex(5));
	}

	@Test
	public void templateTakesNumbers() {
		PackedString page = new PackedString(20);
		// Text 29 is a template; the numbers 2 and 5 fill its places, giving "2/5".
		text.formatTemplate(page, text.getText(29), new int[] { 2, 5 });
		assertEquals("2/5", string(page));
		assertEquals("a negative number keeps its sign", "-305", string(RaceCanvas.appendNumber(-305)));
	}

	@Test
	public void rightAnchorEndsTheLineAtX() {
		// Draws on a black 100x20 image and then finds the leftmost and rightmost columns with any
		// non-black pixel.
		Image image = Image.createImage(100, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		CharCodec.setGraphics(g);
		text.drawText(new PackedString("88"), 0, 60, 2, Graphics.RIGHT | Graphics.TOP);
		int[] rgb = new int[100 * 20];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 20);
		int left = 100;
		int right = -1;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) != 0) {
				left = Math.min(left, i % 100);
				right = Math.max(right, i % 100);
			}
		}
		assertTrue("something is drawn", right >= 0);
		// With the RIGHT anchor at x = 60, the digits have to end within five columns to the left
		// of x and never touch column 60.
		assertTrue("nothing at or right of x", right < 60);
		assertTrue("the line ends close to x", right >= 55 && left < right);
	}
}
