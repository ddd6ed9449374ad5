package lanleto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the maker's "more games" dialog library, the base class of BackgroundLayer. It is
 * not that library and opens no link: it shows the entries of /moregames one at a time (an image
 * key that the subclass turns into an image, and a caption), LEFT and RIGHT move between them, and
 * FIRE or either soft key closes the dialog.
 * /moregames: byte count, then per entry a UTF image key and a UTF caption; the rest is padding.
 */
public abstract class ScreenBase {
	private int width;
	private int height;
	private Object[] fonts;
	private String[] keys;
	private String[] captions;
	private int current;
	private boolean open;

	protected ScreenBase(int width, int height) {
		resize(width, height);
	}

	public abstract Image loadImage(String key);

	public abstract void paintBackground(Graphics g);

	/** True when the data gave at least one entry to show. */
	public boolean isShowing() {
		return keys != null && keys.length > 0;
	}

	public void setFonts(Object[] fonts) {
		this.fonts = fonts;
	}

	public void setData(byte[] data) {
		keys = null;
		captions = null;
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readUnsignedByte();
			String[] k = new String[count];
			String[] c = new String[count];
			for (int i = 0; i < count; i++) {
				k[i] = in.readUTF();
				c[i] = in.readUTF();
			}
			keys = k;
			captions = c;
		} catch (Exception e) {
			keys = null;
			captions = null;
		}
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void open() {
		current = 0;
		open = isShowing();
	}

	public void update() {
	}

	/** True while the dialog is open. */
	public boolean isActive() {
		return open;
	}

	public void draw(Graphics g) {
		paintBackground(g);
		if (!open) {
			return;
		}
		Image image = loadImage(keys[current]);
		if (image != null) {
			g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (fonts != null && fonts[0] != null) {
			CharCodec.setGraphics(g);
			CharCodec.selectFont(fonts[0]);
			CharCodec.drawTextAt(new PackedString(captions[current]), width >> 1, height - 8,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public void handleKey(int keyCode) {
		int action = 0;
		try {
			action = RaceCanvas.getInstance().getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (keyCode == -6 || keyCode == -7 || action == Canvas.FIRE) {
			open = false;
		} else if (action == Canvas.LEFT) {
			current = (current + keys.length - 1) % keys.length;
		} else if (action == Canvas.RIGHT) {
			current = (current + 1) % keys.length;
		}
	}
}
