package lanleto;

/**
 * Gives the bytes of a sound by its sound index; the resource loader serves it.
 */
public interface SoundLoader {
	/**
	 * One sound index in, that sound's bytes out as one array.
	 */
	byte[] load(int soundIndex);
}
