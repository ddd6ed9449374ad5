package lanleto;

public interface KeyTable {
    /**
     * primaryKeys and secondaryKeys are parallel arrays with four entries each.
     */
    short[] primaryKeys = new short[]{83, 85, 87, 89};
    short[] secondaryKeys = new short[]{82, 84, 86, 88};
}
