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
	public abstract void onNodeAnimationEnd();
	public abstract void onPause();
	public abstract void release();
	public abstract int getExitAction(int gameType);
	public abstract void onKeys(int[] screenPointer);
	public abstract void onTick(int state);
	public abstract void onNodeEnter(int level);
	public abstract void onNodeOnTop(int score);
	public abstract void onNodeReady(int timer);
	public abstract void onStart();
	public abstract void onCommand(int gameType, short index);
	public abstract int getItemState(int gameType);
	public abstract int getEnterAction(int gameType);
	public abstract void paint(Graphics g);
	public abstract void drawFrame(Graphics g, int x, int y, int index, int frameCount, int function); 
	public abstract PackedString getLabelText(int index);
	public abstract void drawSprite(Graphics g, int x, int y, int width);
	public abstract void onResume();
	public abstract void dispose();

	/**
	 * Screen-specific test of a flow condition: the flow skips a list entry whose condition fails.
	 */
	public abstract boolean testCondition(int keyId);

	/**
	 * Called when the flow leaves a node; screens that keep no result for a node ignore it.
	 */
	public void onNodeLeave(int nodeId) {
	}

	/**
	 * UnitController's name for onNodeReady: the node has finished entering.
	 */
	public final void closeUnit(int nodeId) {
		onNodeReady(nodeId);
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
