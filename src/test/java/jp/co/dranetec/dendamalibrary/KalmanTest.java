/*
 * Checks the orientation filter end to end by feeding samples through Player, so the Kalman state
 * is attached to SensorData and read back as spike angle, aspect and heading. Samples at rest show
 * the accelerometer alone setting the tilt. Zero-g samples show the gyro carrying the state with
 * no correction. A return to 1 g shows the tilt corrected only by the gain's share while the
 * heading set by the gyro survives.
 */
package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The orientation filter, read through SensorData as the peripheral joins them.
 */
public class KalmanTest {

    @Test
    public void atRestTheAccelerometerGivesTheTilt() {
        // Each row is accel x, y, z in g, the expected spike angle in degrees, and the aspect. The
        // angle is the one between the device's y axis and up, so (0.6, 0.8, 0) gives acos(0.8) ≈
        // 36.87.
        Object[][] cases = {
                {0.0, 1.0, 0.0, 0.0, Aspect.spike},
                {0.0, -1.0, 0.0, 180.0, Aspect.baseCup},
                {0.0, 0.0, 1.0, 90.0, Aspect.bigCup},
                {0.0, 0.0, -1.0, 90.0, Aspect.smallCup},
                {1.0, 0.0, 0.0, 90.0, Aspect.horizontal},
                {0.6, 0.8, 0.0, 36.87, Aspect.spike},
        };
        for (Object[] c : cases) {
            Player player = new Player();
            SensorData first = player.hold(1, 0, 0, 0, 0, (double) c[0], (double) c[1], (double) c[2]);
            // The 49 further samples at rest must not drift. The gyro is zero, so prediction
            // leaves the state alone, and each correction pulls toward the same tilt.
            SensorData later = player.hold(50, 0, 0, 0, 0, (double) c[0], (double) c[1], (double) c[2]);
            for (SensorData data : new SensorData[]{first, later}) {
                assertEquals((double) c[3], data.spikeDegree(), 0.5);
                assertEquals(c[4], data.aspect());
                assertEquals(0.0, data.vertMove(), 1e-3);
                assertEquals(0.0, data.horzMove(), 1e-3);
            }
        }
        Player backhand = new Player();
        // Lying level, the sign of x decides the hand: -1 g along x is backhand and +1 g is not.
        assertTrue(backhand.hold(1, 0, 0, 0, 0, -1, 0, 0).backhand());
        assertFalse(new Player().hold(1, 0, 0, 0, 0, 1, 0, 0).backhand());
    }

    @Test
    public void aTwistAboutTheUprightSpikeKeepsItUpright() {
        Player player = new Player();
        player.hold(10, 0, 0, 0, 0, 0, 1, 0);
        for (int i = 0; i < 100; i++) {
            // A 120 deg/s rate about y turns the device about its own spike, which stays up while
            // the 1 g reading keeps correcting the tilt.
            SensorData data = player.sample(0, 0, 0, 600, 0, 1, 0, 0, 120, 0);
            assertEquals(0.0, data.spikeDegree(), 0.5);
            assertEquals(Trick.spike, Trick.sensingTrick(data));
        }
    }

    @Test
    public void inFlightTheGyroCarriesTheOrientation() {
        Player player = new Player();
        player.hold(10, 0, 0, 0, 0, 0, 1, 0);
        // one turn a second about the device's z axis, for half a second, falling free
        for (int i = 0; i < 50; i++) {
            // The accelerometer reads 0 g, outside the 0.2 band around 1 g, so no correction
            // applies. Fifty samples of 10 ms at 360 deg/s turn the spike 180 degrees, to point
            // down.
            player.sample(0, 0, 0, 0, 0, 0, 0, 0, 0, 360);
        }
        assertEquals(180.0, player.last.spikeDegree(), 2.0);
        assertEquals(Aspect.baseCup, player.last.aspect());
    }

    @Test
    public void theAccelerometerCorrectsTheTiltGraduallyAndKeepsTheHeading() {
        Player player = new Player();
        player.hold(10, 0, 0, 0, 0, 0, 1, 0);
        for (int i = 0; i < 25; i++) {
            player.sample(0, 0, 0, 0, 0, 0, 0, 0, 0, 360);
        }
        assertEquals(90.0, player.last.spikeDegree(), 2.0);
        // the accelerometer says upright: one sample moves the tilt only by the gain's share
        double once = player.hold(1, 0, 0, 0, 0, 0, 1, 0).spikeDegree();
        // After ten still samples the variance is near 0.01/10, and 25 flying samples add 25 ×
        // 0.001 × 0.01. The gain is then about 0.00125/0.01125 ≈ 0.11, so the tilt moves roughly a
        // tenth of the way, to near 80 degrees.
        assertTrue(once > 60 && once < 89.5);
        assertTrue(player.hold(100, 0, 0, 0, 0, 0, 1, 0).spikeDegree() < 5);

        // lying with the big cup up, turned a quarter about the vertical by the gyro alone
        player = new Player();
        double heading = player.hold(10, 0, 0, 0, 0, 0, 0, 1).horzDegree();
        for (int i = 0; i < 100; i++) {
            // Lying with z up, the gyro's z rate is about the vertical. One hundred samples of 10
            // ms at 90 deg/s give the quarter turn, and the accelerometer's correction keeps that
            // heading.
            player.sample(0, 0, 0, 0, 0, 0, 1, 0, 0, 90);
        }
        assertEquals(90.0, Math.abs(player.last.horzDegree() - heading), 2.0);
        assertEquals(90.0, player.last.spikeDegree(), 0.5);
    }
}
