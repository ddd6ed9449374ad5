package lanleto;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The layout renderer's timing and drawing rules on the game's own layouts2.bin. */
public class LayoutRendererTest {
	private Animator layouts;

	@Before
	public void start() throws Exception {
		layouts = Phone.start().getScreen().input;
	}

	@Test
	public void durationsComeFromTheSegmentHoldingTheTime() {
		assertEquals("the logo splash runs two seconds", 2000, layouts.getDuration(2, 0));
		// A segment's end is exclusive: at 2000 ms the two-second splash has run out.
		assertEquals("past its end nothing runs", -1, layouts.getDuration(2, 2000));
		assertEquals("a menu is static", -1, layouts.getDuration(7, 0));
		assertEquals("a car slide starts at its segment", 1000, layouts.getStartFrame(9, 8));
		assertEquals(-1, layouts.getStartFrame(7, 8));
	}

	@Test
	public void theChildTimeDrawsThatEntryHighlighted() throws Exception {
		// The highlight bar is tied to item state 22, hidden while the flow is busy,
		RaceCanvas canvas = Phone.start();
		for (int i = 0; i < 200 && canvas.getScreen().resources.isBusy(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(700); // and it blinks for 600 ms after the last test's choice
		Image image = Image.createImage(240, 320);
		// The time at which entry 2 of list 0 is current, so that entry is drawn as the chosen
		// one.
		layouts.draw(image.getGraphics(), 0, 0, 0, 240, 320, layouts.getChildFrame(0, 2));
		int[] pixel = new int[1];
		// Entries are 24 px apart from y = 70, sampled 2 px into the bar: entry 2 at y = 70 + 48 +
		// 2 = 120.
		image.getRGB(pixel, 0, 1, 20, 70 + 2 * 24 + 2, 1, 1);
		assertEquals("entry 2 has the highlight bar", 0xe09010, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 20, 70 + 2, 1, 1);
		assertEquals("entry 0 has the plain bar", 0x2c3454, pixel[0] & 0xffffff);
	}
}
