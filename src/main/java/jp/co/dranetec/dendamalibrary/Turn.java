/*
 * Immutable pair of doubles, turn and reverse, fixed at construction.
 */
package jp.co.dranetec.dendamalibrary;

class Turn {
    final double turn;
    final double reverse;
    Turn(double turn, double reverse) {
        this.turn = turn;
        this.reverse = reverse;
    }
}
