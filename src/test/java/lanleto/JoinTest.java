package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The other build's image loader (issue 6) reaches the files the running build ships under the same names. */
public class JoinTest {

	@Test
	public void assetIdsReachTheFilesOfTheSameName() {
		assertEquals("/animdata.bin", ResourceTable.resourcePaths[ImageLoader.resourceIndex(0)]);
		assertEquals("/flow.bin", ResourceTable.resourcePaths[ImageLoader.resourceIndex(47)]);
		// A name this build does not ship maps to -1, and loading it then gives null instead of
		// failing.
		assertEquals("this build ships no map.png", -1, ImageLoader.resourceIndex(61));
		assertNull(ImageLoader.loadAssetImage(61));
	}
}
