package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The other build's names (issue 6) reach the running classes. */
public class JoinTest {

	@Test
	public void assetIdsReachTheFilesOfTheSameName() {
		assertEquals("/animdata.bin", ResourceTable.resourcePaths[ImageLoader.resourceIndex(0)]);
		assertEquals("/flow.bin", ResourceTable.resourcePaths[ImageLoader.resourceIndex(47)]);
		assertEquals("this build ships no map.png", -1, ImageLoader.resourceIndex(61));
		assertNull(ImageLoader.loadImage(61));
	}

	@Test
	public void aTextBuilderIsAPackedString() {
		TextBuilder text = new TextBuilder(16);
		assertSame(text, text.append("ab"));
		text.add(new PackedString("cd"));
		assertEquals("abcd", text.getChars().toString());
	}

	@Test
	public void mathUtilIsFixedMath() {
		assertEquals(32768, MathUtil.clamp(0, 400, 200));
		assertEquals(65536, MathUtil.clamp(0, 400, 500));
		assertEquals(50, MathUtil.lerp(32768, 100));
		assertEquals(-1, MathUtil.stepOf(-3));
	}

	@Test
	public void theCanvasAndTheFlowAnswerToTheOtherNames() throws Exception {
		Phone.start();
		RaceCanvas canvas = RaceCanvas.getInstance();
		assertSame(canvas, GameCanvas.getInstance());
		assertSame(canvas.getResources(), canvas.getLoader());
		assertEquals(canvas.recordCount, canvas.slotCount);
		Animator layouts = new Animator(new DataInputStream(canvas.getResources().openResource(79)), null);
		ActionTrack flow = new ActionTrack(new DataInputStream(canvas.getResources().openResource(73)), layouts);
		assertSame(layouts, flow.animator);
		assertEquals("no node yet", -1, flow.currentUnit);
		assertEquals(flow.getNodeParam(10), flow.getUnitAux(10));
		int[][] frontEndLists = flow.stateTable;
		flow.useTable(1);
		assertTrue("the race table's lists", frontEndLists != null && flow.stateTable != frontEndLists);
	}
}
