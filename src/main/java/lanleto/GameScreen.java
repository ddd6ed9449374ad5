package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens: holds shared game, renderer, unit and animator references and declares the
 * per-screen lifecycle, input and drawing calls.
 */
public abstract class GameScreen implements LookupTable, Assets, KeyCodes, GlyphIndices {

	protected final ActionTrack resources;
	protected final Animator input;
	protected final RaceCanvas game;
	protected final WrappedText renderer;
	protected int state;

	/**
	 * Consumes input when the pressed bits overlap flags or the held bits overlap mask: flags are
	 * reset and the held bits cleared, and true is returned; otherwise nothing changes.
	 */
	public final boolean handleKeys(int mask, int pressed, int held, int flags) {
		if ((pressed & flags) == 0 && (mask & held) == 0)
			return false;
		this.game.resetSoftKeys();
		this.game.clearKeyState(held);
		return true;
	}

	public abstract boolean isActive();
	public abstract void reset();
	public abstract void init();
	public abstract void release();
	public abstract int getIndex(int gameType);
	public abstract void setPointers(int[] screenPointer);
	public abstract void setState(int state);
	public abstract void setLevel(int level);
	public abstract void setScore(int score);
	public abstract void setTimer(int timer);
	public abstract void update();
	public abstract void setShort(int gameType, short index);
	public abstract int getCount(int gameType);
	public abstract int getValue(int gameType);
	public abstract void paint(Graphics g);
	public abstract void drawFrame(Graphics g, int x, int y, int index, int frameCount, int function); 
	public abstract PackedString getImage(int index);
	public abstract void drawSprite(Graphics g, int x, int y, int width);
	public abstract void show();
	public abstract void hide();

	/**
	 * Screen-specific test of whether the given key is pressed.
	 */
	public abstract boolean isPressed(int keyId);

	/**
	 * Called when the flow leaves a node; screens that keep no result for a node ignore it.
	 */
	public void onNodeLeave(int nodeId) {
	}

	/**
	 * UnitController's name for setTimer: the node has finished entering.
	 */
	public final void closeUnit(int nodeId) {
		setTimer(nodeId);
	}

	/**
	 * Stores the shared collaborators; subclasses receive them here and the references never
	 * change.
	 */
	protected GameScreen(RaceCanvas game, WrappedText renderer, ActionTrack resources, Animator input) {
		this.game = game;
		this.renderer = renderer;
		this.resources = resources;
		this.input = input;
	}
}
