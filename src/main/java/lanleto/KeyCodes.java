package lanleto;

public interface KeyCodes {
	/**
	 * Key code values kept in a fixed order; callers index into it, so entries must not be
	 * reordered.
	 */
	public static final int[] soundResourceIds = {96, 97, 101, 100, 90, 93, 98, 99, 94, 95, 91, 92};
}
