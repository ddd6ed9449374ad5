package lanleto;

/**
 * A command target that RaceCanvas.send hands values to.
 */
public interface ScreenCommand {
	void handle(int param);
	void handle(int param1, int param2);
	void reset();
	/**
	 * Takes several values at once; nothing here fixes the array's length.
	 */
	void handle(int[] params);
}
