/*
 * Checks Trick.sensingTrick on single samples at rest, where the contacted cup or spike and the
 * tilt the filter takes from the accelerometer pick the trick. Each case first feeds a sample with
 * no contact. Under version 2 proximity is the rise over the lowest reading, so the raw values
 * given become the proximity.
 */
package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What one sample is sensed as, from its contacts and the orientation the filter gives it.
 */
public class TrickTest {

    /**
     * With x, y and z all equal to this, the accel is 1 g and about 54.7 degrees from each axis,
     * so no axis lies clearly up.
     */
    private static final double S = Math.sqrt(1.0 / 3.0);

    /**
     * The trick sensed from a sample at rest with the given raw proximity and accel, after a first
     * sample with no contact.
     */
    private static Trick sensed(int bigCup, int smallCup, int baseCup, int spike, double ax, double ay, double az) {
        Player player = new Player();
        // This sample fixes the lowest readings at zero, and it passes the same accel so the
        // filter already holds the tilt.
        player.hold(1, 0, 0, 0, 0, ax, ay, az);
        return Trick.sensingTrick(player.hold(1, bigCup, smallCup, baseCup, spike, ax, ay, az));
    }

    @Test
    public void aCupContactIsReadByTheAspect() {
        assertEquals(Trick.bigCup, sensed(800, 0, 0, 0, 0, 0, 1));
        assertEquals(Trick.lunar, sensed(800, 0, 0, 0, 0, 0, -1));
        assertEquals(Trick.downBigCup, sensed(800, 0, 0, 0, 0, -1, 0));
        assertEquals(Trick.thumbTrap, sensed(800, 0, 0, 0, 0, 1, 0));
        assertEquals(Trick.scoopingGoldfishStance, sensed(800, 0, 0, 0, 1, 0, 0));
        assertEquals(Trick.sideBigCup, sensed(800, 0, 0, 0, S, S, S));

        assertEquals(Trick.smallCup, sensed(0, 800, 0, 0, 0, 0, -1));
        assertEquals(Trick.smallCupLunar, sensed(0, 800, 0, 0, 0, 0, 1));
        assertEquals(Trick.baseCup, sensed(0, 0, 800, 0, 0, -1, 0));
        assertEquals(Trick.lighthouse, sensed(0, 0, 800, 0, 0, 1, 0));
        assertEquals(Trick.sideBaseCup, sensed(0, 0, 800, 0, 0, 0, 1));
        // the big cup wins over the small one
        assertEquals(Trick.bigCup, sensed(800, 800, 0, 0, 0, 0, 1));
    }

    @Test
    public void aSpikeContactIsReadByItsAngle() {
        double tilt = Math.toRadians(70);
        // A tilt of 70 degrees from upright still reads as spike, and 110 degrees reads as
        // airplane.
        assertEquals(Trick.spike, sensed(0, 0, 0, 600, Math.sin(tilt), Math.cos(tilt), 0));
        // Spike contact lying with z up is the side spike.
        assertEquals(Trick.sideSpike, sensed(0, 0, 0, 600, 0, 0, 1));
        tilt = Math.toRadians(110);
        assertEquals(Trick.airplane, sensed(0, 0, 0, 600, Math.sin(tilt), Math.cos(tilt), 0));
    }

    @Test
    public void partialReadingsGiveTheBalancedPositionsOrApprox() {
        assertEquals(Trick.hanging, sensed(20, 20, 0, 20, 0, 1, 0));
        assertEquals(Trick.dragonfly, sensed(20, 20, 0, 20, 1, 0, 0));
        assertEquals(Trick.bodyCatch, sensed(20, 20, 0, 0, 1, 0, 0));
        assertEquals(Trick.bird, sensed(20, 0, 0, 20, 0, 1, 0));
        assertEquals(Trick.stilt, sensed(20, 0, 0, 20, 0, -1, 0));
        assertEquals(Trick.underbird, sensed(20, 0, 0, 0, 0, 0, 1));
        assertEquals(Trick.axe, sensed(20, 0, 0, 0, 0, 1, 0));
        assertEquals(Trick.bigWing, sensed(20, 0, 0, 0, 1, 0, 0));
        assertEquals(Trick.smallCupAxe, sensed(0, 20, 0, 0, 0, 0, 1));
        assertEquals(Trick.handlestall, sensed(0, 0, 30, 0, 1, 0, 0));
        assertEquals(Trick.tap, sensed(0, 0, 30, 0, 0, 1, 0));
        // A base reading of 10 instead of 30 in the same level pose turns handlestall into slip
        // stop special.
        assertEquals(Trick.slipStopSpecial, sensed(0, 0, 10, 0, 1, 0, 0));
        assertEquals(Trick.spikeTap, sensed(0, 0, 0, 20, 0, 1, 0));
        // On the big cup alone, 800 gives the landing, 100 gives approx, 20 gives the partial
        // positions and 5 gives nothing.
        assertEquals(Trick.approx, sensed(100, 0, 0, 0, 0, 0, 1));
        assertEquals(Trick.none, sensed(5, 0, 0, 0, 0, 0, 1));
        // The same partial big cup and spike readings that give bird with y up match nothing when
        // lying level.
        assertEquals(Trick.none, sensed(20, 0, 0, 20, 1, 0, 0));
    }
}
