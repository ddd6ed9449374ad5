package lanleto;

public interface KeyTable {
    /**
     * fontDataIds and fontImageIds are parallel arrays with four entries each.
     */
    short[] fontDataIds = new short[]{83, 85, 87, 89};
    short[] fontImageIds = new short[]{82, 84, 86, 88};
}
