package lanleto;

public interface KeyCodes {
	/**
	 * Sound index to the Assets id of its file, in IndexTable order (music 0-3, effects 4-6), then
	 * the race sounds 7 to 11; nothing reads it.
	 */
	public static final int[] soundResourceIds = {96, 97, 101, 100, 90, 93, 98, 99, 94, 95, 91, 92};
}
