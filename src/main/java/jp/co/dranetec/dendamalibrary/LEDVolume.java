package jp.co.dranetec.dendamalibrary;

/**
 * LED brightness; rawValue fills the low two bits of the version 2 LED byte.
 */
public enum LEDVolume {
    off(0),
    small(1),
    medium(2),
    large(3);

    /**
     * Kept within 0 to 3, so it fits the two bits without masking.
     */
    public final int rawValue;

    LEDVolume(int rawValue) {
        this.rawValue = rawValue;
    }
}
