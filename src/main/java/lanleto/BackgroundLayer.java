/*
 * Maps a few fixed key strings to frame images from SceneData and paints the whole canvas area in
 * one palette color. The key lookup and the fill do not depend on each other.
 */
package lanleto;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundLayer extends ScreenBase
	implements ShortCodeTable
{
	private static final String[] imageKeys = {
		"28182",
		"24171",
		"27282"
	};
	
	public BackgroundLayer(int screenWidth, int screenHeight)
	{
		super(screenWidth, screenHeight);
	}
	
	/**
	 * A key's position in imageKeys is the index passed to SceneData.getFrameImage. A key that is
	 * not listed gives null.
	 */
	public final Image loadImage(String key)
	{
		for (int i = imageKeys.length - 1; i != -1; i -= 1)
		{
			if (key.equals(imageKeys[i]))
				return SceneData.getFrameImage(i);
		}
		return null;
	}
	
	public final void paintBackground(Graphics g)
	{
		final Displayable canvas
			= RaceCanvas.getInstance();
		
		SceneData.setPaletteColor(g, 231);
		
		g.fillRect(0, 0,
			canvas.getWidth(),
			canvas.getHeight());
	}
}
