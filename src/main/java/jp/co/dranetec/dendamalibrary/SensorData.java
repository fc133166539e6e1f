/*
 * Decodes one motion-sensor sample from a DataBuffer in the layout of protocol version 1 or 2,
 * then derives contact and pose judgements from it. Each sample is chained to the one before it.
 * The constructor uses the previous sample for the time interval, the running sample number, the
 * version-2 proximity baseline and the version-2 gyro extreme handling. Proximity predicates read
 * the baseline-corrected prox, and orientation queries rotate local axes by quat. A buffer shorter
 * than its version's length, or an unknown version, gives all-zero readings.
 */
package jp.co.dranetec.dendamalibrary;

import java.util.Date;

public class SensorData {
    /**
     * Sequence number: 1 for a sample with no predecessor, otherwise one more than the previous
     * sample's.
     */
    final int number;
    final int ver;
    /**
     * Seconds since the previous sample's date, or 0.0 for the first sample.
     */
    final double interval;
    final Date date;
    public final Proximity prox;
    public final Vector3 accel;
    public final Vector3 gyro;
    /**
     * Orientation used by spikeCoord, aspect, backhand and handAccel. It is null unless assigned,
     * except after a short buffer, where it is an all-zero quaternion. Assign it before the first
     * orientation query, because answers computed with a quaternion are cached and never
     * recomputed.
     */
    public Quaternion quat = null;
    private boolean mStill = false;
    private boolean mPoise = false;
    /**
     * Lazy caches, filled on first query and only while quat is non-null.
     */
    private Vector3 mSpikeCoord = null;
    private SpikeLevel mSpikeLevel = null;
    private Aspect mAspect = null;
    private Vector3 mHandAccel = null;
    private Double mHorzMove = null;
    /**
     * Each length is the minimum buffer limit for its version, and a shorter buffer yields zeroed
     * readings. Raw shorts are divided by a base unit: a v1 accel of 100 or a v2 accel of 2048
     * becomes 1.0.
     */
    private final static int dataLengthV1 = 17;
    private final static double accelBaseUnitV1 = 100.0;
    private final static double gyroBaseUnitV1 = 10.0;
    private final static int dataLengthV2 = 20;
    private final static double accelBaseUnitV2 = 2048.0;
    private final static double gyroBaseUnitV2 = 16.4;

    /**
     * lastData should be the sample just before this one in the same stream, since its number,
     * date, gyro and minProx are carried forward.
     */
    SensorData(DataBuffer buffer, int version, Date sampleDate, SensorData lastData) {
        ver = version;
        date = sampleDate;
        if (lastData != null) {
            // Difference of the dates' milliseconds, in seconds; e.g. samples 20 ms apart give
            // 0.02.
            interval = (date.getTime() - lastData.date.getTime()) / 1000.0;
            number = lastData.number + 1;
        } else {
            interval = 0.0;
            number = 1;
        }

        switch (version) {
            case 1:
                if (buffer.limit() < dataLengthV1) {
                    prox = new Proximity();
                    accel = new Vector3();
                    gyro = new Vector3();
                    quat = new Quaternion();
                    break;
                }

                // sensingStateFlag
                {
                    // Version 1 only has on/off contact bits, so each set bit is mapped to the
                    // least value that passes isLarge or isSpike.
                    int flag = buffer.getByteToInt();

                    int bigCup = (SensingFlag.bigCup.rawValue & flag) != 0 ? Proximity.largeMin : 0;
                    int smallCup = (SensingFlag.smallCup.rawValue & flag) != 0 ? Proximity.largeMin : 0;
                    int baseCup = (SensingFlag.baseCup.rawValue & flag) != 0 ? Proximity.largeMin : 0;
                    int spike = (SensingFlag.spike.rawValue & flag) != 0 ? Proximity.spikeLargeMin : 0;

                    prox = new Proximity(bigCup, smallCup, baseCup, spike);
                }

                // Java evaluates the arguments left to right, so after the flag byte the next
                // three shorts are accel X, Y, Z and the following three are gyro X, Y, Z.
                accel = new Vector3(
                        buffer.getShortToDouble() / accelBaseUnitV1,
                        buffer.getShortToDouble() / accelBaseUnitV1,
                        buffer.getShortToDouble() / accelBaseUnitV1);

                gyro = new Vector3(
                        buffer.getShortToDouble() / gyroBaseUnitV1,
                        buffer.getShortToDouble() / gyroBaseUnitV1,
                        buffer.getShortToDouble() / gyroBaseUnitV1);

                initStillness();
                break;

            case 2:
                if (buffer.limit() < dataLengthV2) {
                    prox = new Proximity();
                    accel = new Vector3();
                    gyro = new Vector3();
                    quat = new Quaternion();
                    break;
                }

                // Four raw readings in Proximity slot order, before baseline correction.
                Proximity latestProx = new Proximity(
                    buffer.getShortToInt(),
                    buffer.getShortToInt(),
                    buffer.getShortToInt(),
                    buffer.getShortToInt());

                // minProxの算出
                if (lastData != null) {
                    // Each channel's baseline is the lowest raw value seen along the chain, so
                    // prox = raw − baseline is never negative. For example, with baseline 120 a
                    // raw 150 gives prox 30 (small), while a raw 110 lowers the baseline to 110
                    // and gives prox 0.
                    for (int i = 0; i <= Proximity.maxIndex; i++) {
                        // minProx is this object's own field, and it already exists here because
                        // field initialisers run before the constructor body.
                        minProx.data[i] = Math.min(lastData.minProx.data[i], latestProx.data[i]);
                    }
                    prox = latestProx.sub(minProx);
                } else {
                    // The first sample becomes its own baseline, so its corrected reading is all
                    // zero.
                    minProx = new Proximity(latestProx);
                    prox = new Proximity();
                }

                accel = new Vector3(
                        buffer.getShortToDouble() / accelBaseUnitV2,
                        buffer.getShortToDouble() / accelBaseUnitV2,
                        buffer.getShortToDouble() / accelBaseUnitV2);

                // The previous gyro values let gyroValueV2 recover a positive extreme; the first
                // sample has no previous values.
                if (lastData != null) {
                    gyro = new Vector3(
                        gyroValueV2(buffer.getShort(), lastData.gyro.x),
                        gyroValueV2(buffer.getShort(), lastData.gyro.y),
                        gyroValueV2(buffer.getShort(), lastData.gyro.z));
                } else {
                    gyro = new Vector3(
                            gyroValueV2(buffer.getShort(), null),
                            gyroValueV2(buffer.getShort(), null),
                            gyroValueV2(buffer.getShort(), null));
                }

                // This call must follow the accel and gyro assignments and precede the refresh
                // below, which reads mPoise.
                initStillness();

                // minProxのリフレッシュ
                do {
                    // do/while(false) lets break serve as an early exit. The refresh runs only on
                    // samples 10, 20, 30 and so on, only with a predecessor, only when not poised,
                    // and only when every corrected channel is below noneMax.
                    if (lastData == null) {
                        break;
                    }
                    if ((number % 10) != 0) {
                        break;
                    }
                    if (!mPoise
                            && prox.bigCup() < Proximity.noneMax
                            && prox.smallCup() < Proximity.noneMax
                            && prox.baseCup() < Proximity.noneMax
                            && prox.spike() < Proximity.noneMax
                    ) {
                        // For each channel whose raw value sits above the previous baseline, the
                        // baseline rises by one and prox falls by one, keeping prox + minProx
                        // equal to the raw value. For example, baseline 100 with raw 104 turns
                        // prox 4 into 3 and the baseline into 101, so the baseline creeps toward a
                        // resting value by one every ten samples.
                        for (int i = 0; i <= Proximity.maxIndex; i++) {
                            if (lastData.minProx.data[i] < latestProx.data[i]) {
                                minProx.data[i] = lastData.minProx.data[i] + 1;
                                prox.data[i]--;
                            }
                        }
                    }
                } while (false);
                break;

            default:
                prox = new Proximity();
                accel = new Vector3();
                gyro = new Vector3();
                quat = new Quaternion();
                break;
        }
    }

    /**
     * Divides by 16.4. A raw Short.MIN_VALUE that follows a positive previous value is read as
     * Short.MAX_VALUE, so the sign is kept. For example, a previous 1990.0 and a raw −32768 give
     * 32767 / 16.4 ≈ 1998.0 rather than about −1998.0. Without a previous value the raw value is
     * used as is.
     */
    private double gyroValueV2(short rawValue, Double prevValue) {
        Short v;
        if ((prevValue != null) && (rawValue == Short.MIN_VALUE) && (prevValue > 0.0)) {
            v = Short.MAX_VALUE;
        } else {
            v = rawValue;
        }
        return v.doubleValue() / gyroBaseUnitV2;
    }

    /**
     * Poise needs an acceleration magnitude strictly between 0.8 and 1.2 and every gyro axis below
     * 30 in size. Still uses the tighter 0.9 to 1.1 and 20, and it is tested only inside poise, so
     * still implies poise. For example, magnitude 1.15 with gyro 10 on each axis is poised but not
     * still.
     */
    private void initStillness() {
        double g = Math.sqrt(Math.pow(accel.x, 2) + Math.pow(accel.y, 2) + Math.pow(accel.z, 2));
        boolean poise = (0.8 < g) && (g < 1.2)
                && (Math.abs(gyro.x) < 30)
                && (Math.abs(gyro.y) < 30)
                && (Math.abs(gyro.z) < 30);
        if (poise) {
            mPoise = true;
            boolean still = (0.9 < g) && (g < 1.1)
                    && (Math.abs(gyro.x) < 20)
                    && (Math.abs(gyro.y) < 20)
                    && (Math.abs(gyro.z) < 20);
            if (still) {
                mStill = true;
            }
        }
    }

    public boolean still() {
        return mStill;
    }

    public boolean poise() {
        return mPoise;
    }

    private boolean isV1() {
        return ver == 1;
    }

    private boolean isV2() {
        return ver == 2;
    }

    /**
     * Per-channel baseline subtracted from raw version-2 readings. It stays all zero for version 1
     * and for zeroed samples, where rowProx equals prox.
     */
    private Proximity minProx = new Proximity();

    /**
     * Rebuilds the raw reading as the corrected value plus the baseline.
     */
    public Proximity rowProx() {
        return prox.add(minProx);
    }

    /**
     * Firm contact means a corrected reading of at least 500, or at least 250 for the spike.
     */
    public boolean bigCup() {
        return Proximity.isLarge(prox.bigCup());
    }

    public boolean smallCup() {
        return Proximity.isLarge(prox.smallCup());
    }

    public boolean baseCup() {
        return Proximity.isLarge(prox.baseCup());
    }

    public boolean spike() {
        return Proximity.isSpike(prox.spike());
    }

    // 以下　センサ値から自動推定

    public boolean spikeSide() {
        // Partial patterns grade bigCup, smallCup and spike on their own bands. spikeSide and
        // crosspiece differ only in whether spike is small (10 to 79) or none (below 10), and the
        // same holds for bigCupBird against bigWing.
        return Proximity.isSmall(prox.bigCup())
                && Proximity.isSmall(prox.smallCup())
                && Proximity.isSpikeSmall(prox.spike());
    }

    public boolean crosspiece() {
        return Proximity.isSmall(prox.bigCup())
                && Proximity.isSmall(prox.smallCup())
                && Proximity.isNone(prox.spike());
    }

    public boolean bigCupBird() {
        return Proximity.isSmall(prox.bigCup())
                && Proximity.isNone(prox.smallCup())
                && Proximity.isSpikeSmall(prox.spike());
    }

    public boolean smallCupBird() {
        return Proximity.isNone(prox.bigCup())
                && Proximity.isSmall(prox.smallCup())
                && Proximity.isSpikeSmall(prox.spike());
    }

    public boolean bigWing() {
        return Proximity.isSmall(prox.bigCup())
                && Proximity.isNone(prox.smallCup())
                && Proximity.isNone(prox.spike());
    }

    public boolean smallWing() {
        return Proximity.isNone(prox.bigCup())
                && Proximity.isSmall(prox.smallCup())
                && Proximity.isNone(prox.spike());
    }

    /**
     * The handlestall band of 20 to 59 lies inside slipStop's 8 to 59, so a base reading of 30
     * passes both.
     */
    public boolean handlestall() {
        return Proximity.isBaseCupMedium(prox.baseCup());
    }

    public boolean slipStop() {
        return Proximity.isBaseCupSmall(prox.baseCup());
    }

    public boolean spikeHead() {
        return Proximity.isNone(prox.bigCup())
                && Proximity.isNone(prox.smallCup())
                && Proximity.isSpikeSmall(prox.spike());
    }

    public boolean tap() {
        return slipStop();
    }

    public boolean bigCupApprox() {
        return Proximity.isApprox(prox.bigCup());
    }

    public boolean smallCupApprox() {
        return Proximity.isApprox(prox.smallCup());
    }

    public boolean baseCupApprox() {
        return Proximity.isApprox(prox.baseCup());
    }

    public boolean spikeApprox() {
        return Proximity.isSpikeApprox(prox.spike());
    }

    /**
     * True when any channel passes its firm-contact threshold.
     */
    public boolean isLarge() {
        return (bigCup() || smallCup() || baseCup() || spike());
    }

    public boolean isEdge() {
        return (bigWing() || smallWing() || slipStop() || spikeHead());
    }


    /**
     * The spike axis is local +Y rotated into the frame quat maps to; without quat the upright (0,
     * 1, 0) is returned and not cached.
     */
    public Vector3 spikeCoord() {
        if (quat == null) {
            return new Vector3(0.0, 1.0, 0.0);
        }
        if (mSpikeCoord == null) {
            Vector3 p = new Vector3(0.0, 1.0, 0.0);
            mSpikeCoord = quat.rotate(p);
        }
        return mSpikeCoord;
    }

    public double spikeDegree() {
        // Angle of the spike from vertical in degrees: 0 upright, 180 inverted. The coordinate is
        // kept within -1..1, which rounding can pass.
        return Math.acos(Math.max(-1.0, Math.min(1.0, spikeCoord().y))) * 180 / Math.PI;
    }

    /**
     * 45-degree bands centred on 0, 45, 90, 135 and 180; e.g. 100 degrees gives middle and 160
     * gives bottom.
     */
    public SpikeLevel spikeLevel() {
        if (mSpikeLevel == null) {
            double d = spikeDegree();
            SpikeLevel level;
            if (d < 22.5) {
                level = SpikeLevel.top;
            } else if (d < 67.5) {
                level = SpikeLevel.upper;
            } else if (d < 112.5) {
                level = SpikeLevel.middle;
            } else if (d < 157.5) {
                level = SpikeLevel.lower;
            } else {
                level = SpikeLevel.bottom;
            }
            // Without a quaternion the level is the upright default's, and is not cached.
            if (quat == null) {
                return level;
            }
            mSpikeLevel = level;
        }
        return mSpikeLevel;
    }

    /**
     * Heading of the spike around the vertical: d is its angle from +Z, mirrored to 360 − d when x
     * is not positive. For example, spikeCoord (−1, 0, 0) gives d = 90, mirrored to 270, and a
     * spike along +Z gives 360.
     */
    public double horzDegree() {
        double d = Math.acos(Math.max(-1.0, Math.min(1.0, spikeCoord().z))) * 180 / Math.PI;
        boolean right = spikeCoord().x > 0;
        return right ? d : 360 - d;
    }

    /**
     * An axis counts as vertical when its horizontal squared length is at most 0.5, i.e. within 45
     * degrees of vertical. The spike axis is checked first, then local Z for the cups, then local
     * X for horizontal. The result is cached only with a quaternion; without one the spike test
     * uses the upright default.
     */
    public Aspect aspect() {
        if (mAspect != null) {
            return mAspect;
        }

        Vector3 sc = spikeCoord();
        if (((sc.x * sc.x) + (sc.z * sc.z)) <= 0.5) {
            Aspect aspect;
            if (sc.y > 0.0) {
                aspect = Aspect.spike;
            } else {
                aspect = Aspect.baseCup;
            }
            // Without a quaternion the aspect is the upright default's, and is not cached.
            if (quat == null) {
                return aspect;
            }
            mAspect = aspect;
            return mAspect;
        }

        if (quat == null) {
            return Aspect.unknown;
        }

        // A rotated local +Z that points up gives bigCup, and one that points down gives smallCup.
        Vector3 sc2 = quat.rotate(new Vector3(0.0, 0.0, 1.0));
        if (((sc2.x * sc2.x) + (sc2.z * sc2.z)) <= 0.5) {
            if (sc2.y > 0.0) {
                mAspect = Aspect.bigCup;
            } else {
                mAspect = Aspect.smallCup;
            }
            return mAspect;
        }

        Vector3 sc3 = quat.rotate(new Vector3(1.0, 0.0, 0.0));
        if (((sc3.x * sc3.x) + (sc3.z * sc3.z)) <= 0.5) {
            mAspect = Aspect.horizontal;
        } else {
            mAspect = Aspect.unknown;
        }
        return mAspect;
    }

    public boolean backhand() {
        if (aspect() != Aspect.horizontal) {
            return false;
        }
        // aspect() reaches horizontal only by rotating with quat; backhand means the rotated local
        // +X points downward.
        Vector3 sc3 = quat.rotate(new Vector3(1.0, 0.0, 0.0));
        return sc3.y < 0.0;
    }

    /**
     * Acceleration rotated from sensor axes into the frame quat maps to, or the raw accel,
     * uncached, when there is no quat.
     */
    public Vector3 handAccel() {
        if (quat == null) {
            return accel;
        }

        if (mHandAccel == null) {
            mHandAccel = quat.rotate(accel);
        }
        return mHandAccel;
    }

    double horzMove() {
        if (mHorzMove == null) {
            Vector3 g = handAccel();
            double move = Math.sqrt(Math.pow(g.x, 2) + Math.pow(g.z, 2));
            // Without a quaternion the acceleration is unrotated, and the result is not cached.
            if (quat == null) {
                return move;
            }
            mHorzMove = move;
        }
        return mHorzMove;
    }

    /**
     * Subtracts 1.0, the magnitude initStillness treats as rest, from the vertical component; the
     * result is recomputed on each call.
     */
    double vertMove() {
        Vector3 g = handAccel();
        return g.y - 1.0;
    }

    /**
     * Still wins first. Otherwise the vertical change must exceed 0.1 in size; then the horizontal
     * size picks snap (above 4.0) or swing (above 2.0) before the vertical sign picks turnUp
     * (above 0.3) or turnDown (below −0.3). For example, vertMove 0.5 with horzMove 1.0 gives
     * turnUp, while vertMove 0.2 with horzMove 1.0 gives unknown.
     */
    public Movement movement() {
        if (still()) {
            return Movement.still;
        }
        if (Math.abs(vertMove()) > 0.1) {
            if (horzMove() > 4.0) {
                return Movement.snap;
            } else if (horzMove() > 2.0) {
                return Movement.swing;
            } else if (vertMove() > 0.3) {
                return Movement.turnUp;
            } else if (vertMove() < -0.3) {
                return Movement.turnDown;
            }
        }
        return Movement.unknown;
    }
}
