/*
 * Declares six aspect values, with unknown first at ordinal zero.
 */
package jp.co.dranetec.dendamalibrary;

public enum Aspect {
    unknown,
    bigCup,
    smallCup,
    baseCup,
    spike,
    horizontal,
}
