/*
 * Parses hand-built notification payloads into SensorData and checks proximity, contact flags,
 * accel, gyro, timing and the aspect. Version 1 payloads are read as contact flags. Version 2
 * payloads are read as raw proximity measured against the lowest reading so far, and the first
 * sample sets those lowest readings.
 */
package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

/**
 * Reading the device's sensor notifications.
 */
public class SensorDataTest {

    private static void assertVector(double x, double y, double z, Vector3 v) {
        assertEquals(x, v.x, 1e-9);
        assertEquals(y, v.y, 1e-9);
        assertEquals(z, v.z, 1e-9);
    }

    private static void assertProximity(int bigCup, int smallCup, int baseCup, int spike, Proximity p) {
        assertEquals(bigCup, p.bigCup());
        assertEquals(smallCup, p.smallCup());
        assertEquals(baseCup, p.baseCup());
        assertEquals(spike, p.spike());
    }

    @Test
    public void v1ContactFlagsBecomeLargeReadings() {
        byte[] bytes = {0x0B, 0x32, 0x00, (byte) 0xE7, (byte) 0xFF, 0x64, 0x00,
                0x64, 0x00, 0x38, (byte) 0xFF, 0x2C, 0x01, 0, 0, 0, 0};
        SensorData data = new SensorData(new DataBuffer(bytes), 1, new Date(), null);
        // Under version 1 each set contact flag becomes a fixed large reading, 500 for a cup and
        // 250 for the spike, and an unset flag becomes 0.
        assertProximity(500, 500, 0, 250, data.prox);
        assertTrue(data.bigCup() && data.smallCup() && data.spike());
        assertFalse(data.baseCup());
        assertVector(0.5, -0.25, 1.0, data.accel);
        assertVector(10, -20, 30, data.gyro);

        // Sixteen bytes are too few to read, so the proximity and accel stay at zero, yet quat is
        // still non-null.
        SensorData tooShort = new SensorData(new DataBuffer(new byte[16]), 1, new Date(), null);
        assertProximity(0, 0, 0, 0, tooShort.prox);
        assertVector(0, 0, 0, tooShort.accel);
        assertNotNull(tooShort.quat);
    }

    @Test
    public void v2ProximityIsTheRiseOverTheLowestReadingAndTheFirstSampleSetsIt() {
        Date first = new Date(1_000_000);
        byte[] bytes = {100, 0, 50, 0, 30, 0, 20, 0, 0, 0x08, 0, 0, 0, (byte) 0xF8, (byte) 0xA4, 0, 0, 0, (byte) 0xA4, 0};
        SensorData data = new SensorData(new DataBuffer(bytes), 2, first, null);
        // With no previous sample the raw readings are themselves the lowest, so every rise is 0.
        assertProximity(0, 0, 0, 0, data.prox);
        assertProximity(100, 50, 30, 20, data.rowProx());
        assertVector(1.0, 0.0, -1.0, data.accel);
        assertVector(10.0, 0.0, 10.0, data.gyro);
        assertEquals(1, data.number);

        byte[] next = {(byte) 0xBC, 0x02, 40, 0, 30, 0, 25, 0, 0, 0, 0, 0, 0, 0x08, (byte) 0xA4, 0, 0, (byte) 0x80, 0, (byte) 0x80};
        SensorData later = new SensorData(new DataBuffer(next), 2, new Date(1_000_010), data);
        // Each rise is measured over the lowest raw reading so far. The big cup's 700 over 100
        // gives 600, the small cup's 40 below the earlier 50 gives 0, the base's 30 equals 30 for
        // 0, and the spike's 25 over 20 gives 5.
        assertProximity(600, 0, 0, 5, later.prox);
        assertProximity(700, 40, 30, 25, later.rowProx());
        assertTrue(later.bigCup());
        // The interval is the 10 ms between the two dates, in seconds, and number counts up from
        // the previous sample's.
        assertEquals(0.01, later.interval, 1e-9);
        assertEquals(2, later.number);
        // a saturated rate after a positive one is the top of the range, not the bottom
        assertVector(10.0, Short.MIN_VALUE / 16.4, Short.MAX_VALUE / 16.4, later.gyro);
    }

    @Test
    public void theAspectFollowsTheOrientationOnceItIsKnown() {
        SensorData data = new SensorData(new DataBuffer(new byte[20]), 2, new Date(), null);
        // Before a quaternion is set, the sample reads as the spike aspect.
        assertEquals(Aspect.spike, data.aspect());
        // (1, 0, 0, 0) is a half turn about x, so the spike points straight down.
        data.quat = new Quaternion(1, 0, 0, 0);
        assertEquals(180.0, data.spikeDegree(), 1e-9);
        assertEquals(Aspect.baseCup, data.aspect());
    }
}
