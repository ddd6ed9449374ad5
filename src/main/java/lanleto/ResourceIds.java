package lanleto;

/**
 * The map from the type index stored in a track file to the object type that RaceScene's track
 * loader works with (0-3 pieces, 4 and 5 collectables, 11-14 mirrored/reversed pairs, 18 start,
 * 19 finish, 21 checkpoint, ...). The track files are written with the object types themselves,
 * so the map is the identity over the 64 indices that a track file may hold.
 */
final class ResourceIds {
    /**
     * Only 64 entries: an index outside 0..63 throws ArrayIndexOutOfBoundsException here instead
     * of mapping to anything.
     */
    static final short[] typeMap = new short[64];

    static {
        for (short i = 0; i < 64; i++) {
            typeMap[i] = i;
        }
    }

    private ResourceIds() {
    }
}
