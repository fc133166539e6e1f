/*
 * Holds four proximity readings, one per contact point, in the fixed array order bigCup, smallCup,
 * baseCup, spike, and grades a single reading against fixed thresholds. add and sub return new
 * objects and leave both operands unchanged, while the package-private setters and direct data
 * access change the reading in place. The static tests form overlapping bands, so one value can
 * pass several of them at once.
 */
package jp.co.dranetec.dendamalibrary;

public class Proximity {
    /**
     * Slots start at zero, so the no-argument constructor gives an all-zero reading; indexes 0 to
     * 3 match maxIndex.
     */
    int[] data = new int[]{0, 0, 0, 0};

    Proximity() {
    }

    Proximity(int bigCup, int smallCup, int baseCup, int spike) {
        data[0] = bigCup;
        data[1] = smallCup;
        data[2] = baseCup;
        data[3] = spike;
    }

    Proximity(Proximity p) {
        data[0] = p.bigCup();
        data[1] = p.smallCup();
        data[2] = p.baseCup();
        data[3] = p.spike();
    }

    public int bigCup() {
        return data[0];
    }

    void setBigCup(int v) {
        data[0] = v;
    }

    public int smallCup() {
        return data[1];
    }

    void setSmallCup(int v) {
        data[1] = v;
    }

    public int baseCup() {
        return data[2];
    }

    void setBaseCup(int v) {
        data[2] = v;
    }

    public int spike() {
        return data[3];
    }

    void setSpike(int v) {
        data[3] = v;
    }

    public Proximity add(Proximity p) {
        return new Proximity(bigCup() + p.bigCup(), smallCup() + p.smallCup(), baseCup() + p.baseCup(), spike() + p.spike());
    }

    public Proximity sub(Proximity p) {
        return new Proximity(bigCup() - p.bigCup(), smallCup() - p.smallCup(), baseCup() - p.baseCup(), spike() - p.spike());
    }

    /**
     * noneMax (6) is stricter than isNone, which accepts anything below smallMin (10).
     */
    static final int noneMax = 6;
    static final int smallMin = 10;
    static final int smallMax = 60;
    static final int largeMin = 500;

    static final int baseCupMediumMin = 20;
    static final int baseCupSmallMin = 8;

    static final int spikeSmallMin = 10;
    static final int spikeSmallMax = 80;
    static final int spikeLargeMin = 250;

    static boolean isLarge(int v) {
        return largeMin <= v;
    }

    static boolean isSpike(int v) {
        return spikeLargeMin <= v;
    }

    /**
     * Cup bands: below 10 is none, 10 to 59 small, 60 and up approx, and 500 and up large; e.g. 30
     * is small only, while 600 is both approx and large.
     */
    static boolean isSmall(int v) {
        return smallMin <= v && v < smallMax;
    }

    /**
     * Spike bands: 10 to 79 is small, 80 and up approx, and 250 and up large.
     */
    static boolean isSpikeSmall(int v) {
        return spikeSmallMin <= v && v < spikeSmallMax;
    }

    static boolean isNone(int v) {
        return v < smallMin;
    }

    /**
     * Base cup bands overlap: 8 to 59 is small and 20 to 59 medium, so 30 passes both while 12
     * passes only small.
     */
    static boolean isBaseCupSmall(int v) {
        return baseCupSmallMin <= v && v < smallMax;
    }

    static boolean isBaseCupMedium(int v) {
        return baseCupMediumMin <= v && v < smallMax;
    }

    static boolean isApprox(int v) {
        return smallMax <= v;
    }

    static boolean isSpikeApprox(int v) {
        return spikeSmallMax <= v;
    }

    static final int maxIndex = 3;
}
