/*
 * Motion categories of a sample that MotionStep patterns match against.
 */
package jp.co.dranetec.dendamalibrary;

public enum Movement{
	unknown,
	still,
	turnUp,
	turnDown,
	swing,
	snap
}
