package jp.co.dranetec.dendamalibrary;

/**
 * LED colours. v2Flag is the 3-bit colour code of version 2 (blue 1, green 2, red 4); version 1
 * has a single colour bit above the three cup bits, set for every colour but black.
 */
public enum LEDColor {
    black(0),
    blue(1),
    green(2),
    cyan(3),
    red(4),
    purple(5),
    yellow(6),
    white(7);

    public final int v1Flag;
    public final int v2Flag;

    LEDColor(int v2Flag) {
        this.v2Flag = v2Flag;
        // Every colour but black sets the one version 1 bit, 0b1000, so cyan and red read alike
        // there.
        this.v1Flag = v2Flag != 0 ? 0b1000 : 0;
    }
}
