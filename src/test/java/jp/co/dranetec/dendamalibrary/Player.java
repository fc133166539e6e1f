/*
 * Plays the library as the peripheral would, one synthetic sample at a time. Each sample is
 * encoded as version 2 bytes, parsed into SensorData linked to the one before it, given the
 * filter's orientation, then judged, and any result is collected. The clock, the previous sample
 * and the filter are shared across calls, so one Player must be fed its samples in time order.
 */
package jp.co.dranetec.dendamalibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plays sensor samples 10 ms apart, joined as DranetecPeripheral joins them: SensorData from the
 * device's bytes, the Kalman filter's orientation, then the trick context's judgement.
 */
class Player {
    final Kalman kalman = new Kalman();
    final TrickContext context = new TrickContext();
    final List<TrickResult> results = new ArrayList<>();
    SensorData last = null;
    /**
     * Each sample advances this clock by 10 ms, the interval over which the filter integrates the
     * gyro.
     */
    private long time = 1_000_000;

    Player() {
        // Without start the filter returns null for every sample.
        kalman.start();
    }

    SensorData sample(int bigCup, int smallCup, int baseCup, int spike, double ax, double ay, double az, double gx, double gy, double gz) {
        time += 10;
        byte[] bytes = StandInDevice.sample(false, bigCup, smallCup, baseCup, spike, ax, ay, az, gx, gy, gz);
        SensorData data = new SensorData(new DataBuffer(bytes), 2, new Date(time), last);
        // The orientation is set on the sample before it is judged, since sensing reads it.
        data.quat = kalman.getMotion(data.accel, data.gyro, data.date);
        last = data;
        TrickResult result = context.judge(data);
        if (result != null) {
            results.add(result);
        }
        return data;
    }

    /**
     * n samples held still.
     */
    SensorData hold(int n, int bigCup, int smallCup, int baseCup, int spike, double ax, double ay, double az) {
        for (int i = 0; i < n; i++) {
            sample(bigCup, smallCup, baseCup, spike, ax, ay, az, 0, 0, 0);
        }
        return last;
    }

    List<Trick> finalTricks() {
        List<Trick> tricks = new ArrayList<>();
        for (TrickResult result : results) {
            tricks.add(result.finalTrick());
        }
        return tricks;
    }
}
