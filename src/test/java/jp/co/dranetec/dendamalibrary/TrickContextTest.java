/*
 * Feeds runs of samples through Player and checks which results the trick context records. A
 * contact must last long enough to count, and moshiKame mode narrows the positions judged. A thumb
 * trap from no contact is reported as a gesture, while an earlier pull-up or dragonfly changes
 * what a later contact is judged as.
 */
package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/**
 * Judging tricks from a run of samples.
 */
public class TrickContextTest {

    @Test
    public void aContactShorterThanTheMinimumIsNoTrick() {
        Player player = new Player();
        player.hold(5, 0, 0, 0, 0, 0, 0, 1);
        // Five samples (50 ms) of big cup contact are too short to record anything, while the
        // seven later samples are judged.
        player.hold(5, 800, 0, 0, 0, 0, 0, 1);
        player.hold(20, 0, 0, 0, 0, 0, 0, 1);
        assertEquals(Collections.emptyList(), player.results);

        player.hold(7, 800, 0, 0, 0, 0, 0, 1);
        assertEquals(List.of(Trick.bigCup), player.finalTricks());
    }

    @Test
    public void moshiKameModeJudgesOnlyTheFourBasicPositions() {
        Player normal = new Player();
        normal.hold(5, 0, 0, 0, 0, 0, 0, -1);
        normal.hold(30, 800, 0, 0, 0, 0, 0, -1);
        // Big cup contact with z pointing down is the lunar aspect in normal mode.
        assertEquals(List.of(Trick.lunar), normal.finalTricks());

        Player moshiKame = new Player();
        moshiKame.context.moshiKameMode = true;
        moshiKame.hold(5, 0, 0, 0, 0, 0, 0, -1);
        moshiKame.hold(30, 800, 0, 0, 0, 0, 0, -1);
        moshiKame.hold(5, 0, 0, 0, 0, 0, 0, -1);
        // In moshiKame mode the lunar landing is reported as the big cup, and the partial hanging
        // readings after it give no result.
        moshiKame.hold(30, 20, 20, 0, 20, 0, 1, 0);
        assertEquals(List.of(Trick.bigCup), moshiKame.finalTricks());
    }

    @Test
    public void aThumbTrapHeldBrieflyFromNothingIsAGesture() {
        Player big = new Player();
        big.hold(5, 0, 0, 0, 0, 0, 1, 0);
        big.hold(9, 800, 0, 0, 0, 0, 1, 0);
        // Nine samples of thumb trap give no result yet; the gesture is recorded only as the
        // contact goes on.
        assertEquals(Collections.emptyList(), big.results);
        big.hold(30, 800, 0, 0, 0, 0, 1, 0);
        assertEquals(List.of(Trick.gestureBigCup), big.finalTricks());

        Player small = new Player();
        small.hold(5, 0, 0, 0, 0, 0, 1, 0);
        small.hold(30, 0, 800, 0, 0, 0, 1, 0);
        assertEquals(List.of(Trick.gestureSmallCup), small.finalTricks());
    }

    @Test
    public void aThumbTrapAfterAPullUpIsNoGestureButTheHeldPosition() {
        Player player = new Player();
        player.hold(5, 0, 0, 0, 0, 0, 1, 0);
        // 2.5 g along y for 100 ms is the pull-up. The big cup contact that starts 250 ms later is
        // judged as the held thumb trap once it has lasted long enough, not as the gesture.
        player.hold(10, 0, 0, 0, 0, 0, 2.5, 0);
        player.hold(25, 0, 0, 0, 0, 0, 1, 0);
        player.hold(25, 800, 0, 0, 0, 0, 1, 0);
        assertEquals(Collections.emptyList(), player.results);
        player.hold(10, 800, 0, 0, 0, 0, 1, 0);
        assertEquals(List.of(Trick.thumbTrap), player.finalTricks());
    }

    @Test
    public void aSpikeStraightFromADragonflyWithoutSlidingIsNoSlipSpike() {
        Player player = new Player();
        player.hold(5, 0, 0, 0, 0, 1, 0, 0);
        player.hold(25, 20, 20, 0, 20, 1, 0, 0);
        assertEquals(List.of(Trick.dragonfly), player.finalTricks());
        // turned spike up in 0.2 s, the ball near the spike all the while
        for (int i = 0; i < 20; i++) {
            // The ball stays near the spike, reading 100, while the gyro alone turns the device,
            // since the accelerometer reads 0 g.
            player.sample(0, 0, 0, 100, 0, 0, 0, 0, 0, -450);
        }
        player.hold(40, 0, 0, 0, 600, 0, 1, 0);
        // The spike landing adds no result after the dragonfly.
        assertEquals(List.of(Trick.dragonfly), player.finalTricks());
    }
}
