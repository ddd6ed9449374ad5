/*
 * Drives a first start through the key harness. Phone.waitForNode waits until the screen reaches
 * one of the given nodes: 0, the language choice; 1, the music prompt; 7 or 8, the main menu. It
 * checks the settings and progress records that each step and halt() write. A second start on the
 * same app then has to read the stored language and go straight to the music prompt.
 */
package lanleto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunChoosesLanguageAndExitSavesSettingsAndProgress() throws Exception {
		RaceCanvas canvas = Phone.start();
		assertEquals("a first run opens on the language choice", 0, Phone.waitForNode(canvas, new int[] { 0 }));

		// DOWN then FIRE picks the second language, which the 9-byte settings record keeps at
		// index 8.
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		assertEquals("the music prompt follows", 1, Phone.waitForNode(canvas, new int[] { 1 }));
		byte[] settings = Phone.record("nfsset");
		assertEquals(9, settings.length);
		assertEquals("the second language is stored", 1, settings[8]);

		Phone.fire(canvas);
		int menu = Phone.waitForNode(canvas, new int[] { 7, 8 });
		assertEquals("the main menu follows the loading screens", true, menu == 7 || menu == 8);

		canvas.halt();
		// This gives halt() time to write both records before they are read back.
		Thread.sleep(300);
		DataInputStream set = new DataInputStream(new ByteArrayInputStream(Phone.record("nfsset")));
		assertEquals(173, set.readInt());
		DataInputStream progress = new DataInputStream(new ByteArrayInputStream(Phone.record("nfsdat")));
		assertEquals(173, progress.readInt());
		assertEquals("one count per event", 25, progress.readByte());

		// The next start reads the stored language and skips the language choice.
		RaceCanvas.init(RaceCanvas.appOf(canvas));
		RaceCanvas next = RaceCanvas.getInstance();
		next.startGameSession();
		// After 15 ticks the new session should already be on node 1, because the language is
		// known.
		next.tick(15);
		assertEquals(1, next.getScreen().resources.currentNode());
	}
}
