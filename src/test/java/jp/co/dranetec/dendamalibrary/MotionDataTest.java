package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

/**
 * Measuring the spike's vertical turn over the buffered samples.
 */
public class MotionDataTest {

    @Test
    public void onlyVerticalTurnAddsTheArcUnseenWhereTheSpikePassesUpright() {
        MotionData motion = new MotionData(new TrickContext());
        SensorData last = null;
        long time = 1_000_000;
        // the spike tilts 20, 10, then 20 and 30 degrees the other way: 40 degrees seen, 30 unseen
        for (double degree : new double[]{20, 10, 20, 30}) {
            time += 10;
            // The zero bytes only fill the buffer; the orientation is set directly below, not by
            // the filter.
            last = new SensorData(new DataBuffer(new byte[20]), 2, new Date(time), last);
            double half = Math.toRadians(degree) / 2;
            // A turn about x by the given degrees: sine and cosine of half the angle, w last.
            last.quat = new Quaternion(Math.sin(half), 0, 0, Math.cos(half));
            motion.append(last);
        }
        // Both are asked over 0.1 with the second argument zero; the first finds a turn, the
        // second none.
        assertNotNull(motion.verticalTurn(0.1, 0.0));
        assertNull(motion.verticalTurn2(0.1, 0.0));
    }
}
