package jp.co.dranetec.dendamalibrary;

import java.util.Date;

/**
 * Orientation filter of the sensor samples: a Kalman filter whose state is the quaternion that
 * turns the device's axes into the world's, world y up, with its 4x4 covariance. The gyro (deg/s)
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
    private double[][] mCovariance = null;

    /**
     * Begins afresh: the next sample's orientation comes from its accelerometer alone.
     */
    void start() {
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
            mQuat = tilt(accel, new Quaternion(0.0, 0.0, 0.0, 1.0));
            mCovariance = scaled(identity(), measurementNoise);
        } else {
            predict(gyro, Math.max(0.0, (date.getTime() - mLastDate.getTime()) / 1000.0));
            double g = Math.sqrt(accel.x * accel.x + accel.y * accel.y + accel.z * accel.z);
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
        Quaternion step = new Quaternion(0.0, 0.0, 0.0, 1.0);
        if (rate > 0.0) {
            double s = Math.sin(rate * dt / 2.0) / rate;
            step = new Quaternion(Math.toRadians(gyro.x) * s, Math.toRadians(gyro.y) * s,
                    Math.toRadians(gyro.z) * s, Math.cos(rate * dt / 2.0));
        }
        mQuat = mQuat.multiply(step);
        mQuat.normalize();

        // the transition matrix: column j is the unit quaternion j turned by the step
        double[][] f = new double[4][4];
        for (int j = 0; j < 4; j++) {
            Quaternion column = unit(j).multiply(step);
            for (int i = 0; i < 4; i++) {
                f[i][j] = column.data(i);
            }
        }
        mCovariance = add(product(product(f, mCovariance), transposed(f)), scaled(identity(), processNoise * dt));
    }

    /**
     * Moves the state toward the measured orientation by the Kalman gain.
     */
    private void correct(Quaternion measured) {
        double dot = 0.0;
        for (int i = 0; i < 4; i++) {
            dot += measured.data(i) * mQuat.data(i);
        }
        if (dot < 0.0) {
            measured = measured.multiply(-1.0);
        }
        double[][] gain = product(mCovariance, inverse(add(mCovariance, scaled(identity(), measurementNoise))));
        Quaternion innovation = measured.sub(mQuat);
        double[] change = new double[4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                change[i] += gain[i][j] * innovation.data(j);
            }
        }
        mQuat = mQuat.add(new Quaternion(change[1], change[2], change[3], change[0]));
        mQuat.normalize();
        mCovariance = product(add(identity(), scaled(gain, -1.0)), mCovariance);
    }

    /**
     * The orientation nearest q under which accel points straight up: q turned about a level
     * axis, by the roll and pitch of accel as q sees it, taken in a z-up frame whose x, y and z
     * are the world's x, -z and y, so q's heading stays.
     */
    private static Quaternion tilt(Vector3 accel, Quaternion q) {
        Vector3 up = q.rotate(accel);
        Quaternion level = new Quaternion();
        level.fromEuler(new Vector3(Math.atan2(-up.z, up.y), Math.atan2(-up.x, Math.hypot(up.y, up.z)), 0.0));
        return new Quaternion(level.x, level.z, -level.y, level.w).multiply(q);
    }

    /**
     * The quaternion whose data(index) is 1.
     */
    private static Quaternion unit(int index) {
        return new Quaternion(index == 1 ? 1.0 : 0.0, index == 2 ? 1.0 : 0.0, index == 3 ? 1.0 : 0.0, index == 0 ? 1.0 : 0.0);
    }

    private static double[][] identity() {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            m[i][i] = 1.0;
        }
        return m;
    }

    private static double[][] scaled(double[][] a, double s) {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = a[i][j] * s;
            }
        }
        return m;
    }

    private static double[][] add(double[][] a, double[][] b) {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = a[i][j] + b[i][j];
            }
        }
        return m;
    }

    private static double[][] product(double[][] a, double[][] b) {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    m[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return m;
    }

    private static double[][] transposed(double[][] a) {
        double[][] m = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = a[j][i];
            }
        }
        return m;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting; the innovation covariance it is given is
     * positive definite.
     */
    private static double[][] inverse(double[][] a) {
        double[][] m = scaled(a, 1.0);
        double[][] inv = identity();
        for (int c = 0; c < 4; c++) {
            int pivot = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(m[r][c]) > Math.abs(m[pivot][c])) {
                    pivot = r;
                }
            }
            double[] t = m[c]; m[c] = m[pivot]; m[pivot] = t;
            t = inv[c]; inv[c] = inv[pivot]; inv[pivot] = t;
            double d = m[c][c];
            for (int j = 0; j < 4; j++) {
                m[c][j] /= d;
                inv[c][j] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c) {
                    double factor = m[r][c];
                    for (int j = 0; j < 4; j++) {
                        m[r][j] -= factor * m[c][j];
                        inv[r][j] -= factor * inv[c][j];
                    }
                }
            }
        }
        return inv;
    }
}
