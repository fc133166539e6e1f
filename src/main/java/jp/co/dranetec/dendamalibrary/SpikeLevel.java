/*
 * Five tilt bands for the spike, from upright top to inverted bottom.
 */
package jp.co.dranetec.dendamalibrary;

public enum SpikeLevel {
    top,
    upper,
    middle,
    lower,
    bottom
}
