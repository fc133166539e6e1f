package jp.co.dranetec.dendamalibrary;

import java.util.Date;

/**
 * Orientation filter of the sensor samples: a Kalman filter whose state is the quaternion that
 * turns the device's axes into the world's, world y up, with its covariance. The gyro (deg/s)
 * predicts the state over the time since the last sample; the tilt that the accelerometer (in g)
 * measures corrects it, weighted by the Kalman gain, and the heading is kept from the prediction.
 * While the accelerometer feels far from 1 g (in flight, spinning) the gyro alone carries it.
 */
class Kalman {
    /**
     * Variance added per second of gyro integration, and the variance of the accelerometer's
     * tilt.
     */
    private static final double processNoise = 0.001;
    private static final double measurementNoise = 0.01;
    /**
     * The accelerometer is read as tilt only within this distance from 1 g.
     */
    private static final double gravityBand = 0.2;

    private boolean mRunning = false;
    private Quaternion mQuat = null;
    private Date mLastDate = null;
    /**
     * The covariance is this variance times the 4x4 identity: it starts so, the gyro's step turns
     * the state by an orthogonal map, and both noises are the same in every component.
     */
    private double mVariance = 0.0;

    /**
     * Begins afresh: the next sample's orientation comes from its accelerometer alone.
     */
    void start() {
        // Clearing the orientation makes the next sample seed from its accelerometer, so no turn
        // is carried over the pause.
        mRunning = true;
        mQuat = null;
        mLastDate = null;
    }

    void stop() {
        mRunning = false;
        mQuat = null;
        mLastDate = null;
    }

    /**
     * The orientation after this sample, or null while the filter is stopped.
     */
    Quaternion getMotion(Vector3 accel, Vector3 gyro, Date date) {
        if (!mRunning) {
            return null;
        }
        if (mQuat == null) {
            // Seeded from the identity, w last, so the first heading is zero: tilt keeps the
            // heading of the quaternion it turns.
            mQuat = tilt(accel, new Quaternion(0.0, 0.0, 0.0, 1.0));
            // The seed is one accelerometer reading, so it starts with that reading's variance.
            mVariance = measurementNoise;
        } else {
            // Clamped at zero so a clock stepping back adds no turn and no variance; samples 10 ms
            // apart give dt 0.01.
            predict(gyro, Math.max(0.0, (date.getTime() - mLastDate.getTime()) / 1000.0));
            double g = Math.sqrt(accel.x * accel.x + accel.y * accel.y + accel.z * accel.z);
            // Only between 0.8 and 1.2 g is the reading taken as gravity; outside, no correction
            // is made and the variance keeps growing.
            if (Math.abs(g - 1.0) < gravityBand) {
                correct(tilt(accel, mQuat));
            }
        }
        mLastDate = date;
        return new Quaternion(mQuat);
    }

    /**
     * Turns the state by the gyro's rates, given about the device's own axes, over dt seconds.
     */
    private void predict(Vector3 gyro, double dt) {
        double rate = Math.toRadians(Math.sqrt(gyro.x * gyro.x + gyro.y * gyro.y + gyro.z * gyro.z));
        // At zero rate there is no axis and s would divide by zero; the state stays, but the
        // variance still grows.
        if (rate > 0.0) {
            // s makes the rates times s the unit axis times sin(angle/2); 360 deg/s over 0.01 s
            // turns 3.6 degrees.
            double s = Math.sin(rate * dt / 2.0) / rate;
            // Multiplied on the right because the rates are about the device's axes.
            mQuat = mQuat.multiply(new Quaternion(Math.toRadians(gyro.x) * s, Math.toRadians(gyro.y) * s,
                    Math.toRadians(gyro.z) * s, Math.cos(rate * dt / 2.0)));
            mQuat.normalize();
        }
        mVariance += processNoise * dt;
    }

    /**
     * Moves the state toward the measured orientation by the Kalman gain.
     */
    private void correct(Quaternion measured) {
        double dot = 0.0;
        for (int i = 0; i < 4; i++) {
            dot += measured.data(i) * mQuat.data(i);
        }
        // q and -q are the same orientation; the measurement is flipped into q's hemisphere so the
        // blend cannot pass near zero.
        if (dot < 0.0) {
            measured = measured.multiply(-1.0);
        }
        // The gain lies in [0, 1); just after the seed, 0.01001 / 0.02001 gives about 0.5.
        double gain = mVariance / (mVariance + measurementNoise);
        // A straight blend, not a slerp, so the length is restored below.
        mQuat = mQuat.add(measured.sub(mQuat).multiply(gain));
        mQuat.normalize();
        // The variance shrinks by the gain's share: 0.01001 becomes about 0.005.
        mVariance *= 1.0 - gain;
    }

    /**
     * The orientation nearest q under which accel points straight up: q turned about a level
     * axis, by the roll and pitch of accel as q sees it, taken in a z-up frame whose x, y and z
     * are the world's x, -z and y, so q's heading stays.
     */
    private static Quaternion tilt(Vector3 accel, Quaternion q) {
        Vector3 up = q.rotate(accel);
        Quaternion level = new Quaternion();
        // Yaw is zero, so the level turn adds no heading of its own.
        level.fromEuler(new Vector3(Math.atan2(-up.z, up.y), Math.atan2(-up.x, Math.hypot(up.y, up.z)), 0.0));
        // Multiplied on the left: the level turn is about world axes, applied after q.
        return new Quaternion(level.x, level.z, -level.y, level.w).multiply(q);
    }
}
