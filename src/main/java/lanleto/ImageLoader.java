package lanleto;

import javax.microedition.lcdui.Image;

/**
 * The other build's name for the resource loader (BoardScreen, TextRenderer). Its ids are
 * Assets ids; each reaches the file of the same name through ResourceTable, and an id whose
 * file this build does not ship gives null. ResourceLoader extends this class.
 */
public abstract class ImageLoader {

	public abstract byte[] readResource(int index);

	/**
	 * The ResourceTable index of the file that Assets id names, or -1 when there is none.
	 */
	public static int resourceIndex(int assetId) {
		// An assetId outside Assets.paths throws. The search is linear and runs on every call, and
		// the first equal path wins.
		String path = Assets.paths[assetId];
		for (int i = 0; i < ResourceTable.resourcePaths.length; i++) {
			if (ResourceTable.resourcePaths[i].equals(path)) {
				return i;
			}
		}
		return -1;
	}

	public static Image loadAssetImage(int assetId) {
		int index = resourceIndex(assetId);
		return index < 0 ? null : ResourceLoader.loadImage(index);
	}

	// TextRenderer's name for loadAssetImage (the font images).
	public static Image loadFontImage(int assetId) {
		return loadAssetImage(assetId);
	}

	public final byte[] getResource(int assetId) {
		int index = resourceIndex(assetId);
		// -1 gives null without reading anything.
		return index < 0 ? null : readResource(index);
	}
}
