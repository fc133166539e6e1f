/*
 * Bit masks for the four contact flags packed into one status byte.
 */
package jp.co.dranetec.dendamalibrary;

public enum SensingFlag {
    bigCup(0b00000001),
    smallCup(0b00000010),
    baseCup(0b00000100),
    spike(0b00001000);

    public final int rawValue;

    SensingFlag(int rawValue) {
        this.rawValue = rawValue;
    }
}
