package lanleto;

/**
 * The bounds of one track zone on the ground plane (x and z), as RaceScene's track loader fills
 * them and findZoneIndex reads them. Rect holds the same four ints under other names.
 */
final class VehicleModel {
    /**
     * All four are zero until the loader writes them; nothing here keeps min below max.
     */
    int minX;
    int minZ;
    int maxX;
    int maxZ;
}
