/*
 * Classifies a stream of SensorData samples into tricks. judge takes one sample at a time and
 * keeps a chain of TrickResult segments linked through prev; a new segment starts whenever the
 * sample's sensing pose changes. Once a segment has lasted minimumInterval, judgeTrick picks a
 * final trick from four inputs: the pose, the most recent judged result when it counts as directly
 * preceding (prevDirectResult), the samples gathered in the shared motion buffer, and the tap
 * starts gathered in taps. setFinalTrick commits a result, becomes the new lastJudged, and empties
 * motion and taps, so the next decision starts from fresh data. Samples must arrive in time order,
 * because durations are built by adding each sample's interval.
 */
package jp.co.dranetec.dendamalibrary;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static jp.co.dranetec.dendamalibrary.Trick.*;

class TrickContext {
    /**
     * Each segment must last this long before judgeTrick is tried on it, and a spike segment must
     * last this long before it can be judged as it ends. Durations here are in seconds:
     * prevDirectResult compares directInterval with timestamp differences divided by 1000.0.
     */
    static final double minimumInterval = 0.06;

    /**
     * Of this group, the baseball and trapeze bounds are used here. isBaseball and
     * isTrapezeAcrobats accept a motion buffer only when its interval lies inside the matching
     * [min, max] window, ends included.
     */
    static final double spikePassInterval = 0.15,
            trapezeMinInterval = 1.0, trapezeMaxInterval = 2.0,
            baseballMinInterval = 1.0, baseballMaxInterval = 2.0,
            orbitSwingInterval = 0.1, swingInterval = 0.06,
            swingStart = 0.3, swingEnd = 1.0, swingRangeInterval = 0.7;
    /**
     * A run of tap samples adds its first sample to taps only if the whole run sums to less than
     * tapMaxInterval. For example, 0.05 + 0.05 + 0.05 = 0.15 is accepted, while 0.25 is dropped.
     * turnTapMaxInterval is passed to every motion.tapTurn call.
     */
    static final double tapMaxInterval = 0.2,
            turnTapMaxInterval = 2.0;
    static final double stillInterval = 0.2;
    static final double poiseInterval = 0.2;

    /**
     * directInterval is the longest gap, in seconds, at which lastJudged still counts as the
     * direct predecessor, and it is also the window for the orbit check. jumpInterval is the
     * smallest motion span for a jump trick. gestureInterval caps how long an edge segment may be
     * for its samples to be carried into motion.
     */
    static final double directInterval = 1.2,
            orbitInterval = 0.2, jumpInterval = 0.2,
            gestureInterval = 0.1,
            cupPassInterval = 0.1,
            turnMaxInterval = 1.5,
            layingInterval = 0.5;

    static final double stanceInterval = 0.15;

    static final double finalInterval = 0.3;
    static final double flipMaxInterval = 1.0;


    /**
     * Chooses between kenflip and gunslinger variants where a vertical turn could mean either.
     * normal acts like kenflip in judgeTrick and in the spike-with-predecessor check, but acts
     * like gunslinger in the handlestall and bird spike branches, which test for kenflip
     * explicitly.
     */
    enum KenflipMode {
        normal,
        kenflip,
        gunslinger,
    }

    /**
     * Starts as a none segment with no predecessor, so judge can compare lastResult.sensingTrick
     * from the first sample on. Every later segment receives the one before it as prev.
     */
    TrickResult lastResult = new TrickResult(Trick.none, null);
    /**
     * The most recent result committed by setFinalTrick. It is the candidate predecessor for
     * prevDirectResult, and isBaseball, isTrapezeAcrobats and the turntable continuation check
     * read it.
     */
    TrickResult lastJudged = null;
    /**
     * Set when a repeated cup pose is closed to wait for an orbit decision, and when a spike
     * closes with no trick. setFinalTrick clears it. judgeFastSpikeTrick reads its motion when the
     * predecessor is baseCup or spike.
     */
    TrickResult lastDeferred = null;
    /**
     * The previous sample's sensing trick, stored after remapping. It gates approximate poses and
     * lets a run of sideSpike samples stay merged into a spike or airplane segment.
     */
    Trick lastSensingTrick = Trick.none;


    /**
     * The previous accepted sample. A tap run may start only when this sample was not itself a
     * tap, so a held tap opens only one run.
     */
    SensorData lastItem = null;

    /**
     * tapItem is the first sample of the open tap run. tapInterval is the run's summed duration,
     * including that first sample, and 0 means no run is open. taps holds the accepted run starts
     * since the last commit.
     */
    SensorData tapItem = null;
    double tapInterval = 0;
    List<SensorData> taps = new ArrayList<>();

    /**
     * When set, only the four cup and spike poses are sensed. judgeTrick reports them as soon as
     * the segment is long enough, and the fast-spike and laying checks are switched off.
     */
    boolean moshiKameMode = false;
    KenflipMode kenflipMode = KenflipMode.normal;

    /**
     * Motion buffer shared by every decision. It receives none samples and some short edge
     * segments, and setFinalTrick empties it, so its interval is the time since the last commit.
     */
    MotionData motion = new MotionData(this);

    TrickContext() {}

    /**
     * Returns the segment committed on this sample, or null. A sample without a quaternion is
     * ignored completely, so lastItem, the tap state and the pose history stay as they were.
     */
    TrickResult judge(@NonNull SensorData item) {
        if (item.quat == null) {
            return null;
        }

        Trick sensingTrick;

        // The checks run in order and the first match wins, so a sample that passes several tests
        // is sensed as the earliest one, bigCup before baseCup and so on.
        if (moshiKameMode) {
            if (item.bigCup()) {
                sensingTrick = bigCup;
            } else if (item.baseCup()) {
                sensingTrick = baseCup;
            } else if (item.spike()) {
                sensingTrick = spike;
            } else if (item.smallCup()) {
                sensingTrick = smallCup;
            } else {
                sensingTrick = Trick.none;
            }
        } else {
            sensingTrick = Trick.sensingTrick(item);
            // An approximate pose may continue a real pose but may not begin right after none. The
            // sequence none, approx reads as none, none, which keeps brief near-poses out of the
            // chain.
            if (sensingTrick.isApprox() && lastSensingTrick == Trick.none) {
                sensingTrick = Trick.none;
            }

            // A sideSpike sample that follows spike or airplane is folded into that pose.
            // lastSensingTrick then stores the folded value, so a whole run of sideSpike samples
            // stays inside the same spike or airplane segment.
            if (sensingTrick == sideSpike) {
                if (lastSensingTrick == spike) {
                    sensingTrick = spike;
                } else if (lastSensingTrick == airplane) {
                    sensingTrick = airplane;
                }
            }
        }

        lastSensingTrick = sensingTrick;

        if (item.tap()) {
            if (tapInterval > 0) {
                tapInterval += item.interval;
            } else if (lastItem != null && !lastItem.tap() && (lastResult.isNone() || lastItem.bigWing() || lastItem.smallWing())) {
                tapItem = item;
                tapInterval = item.interval;
            }
        } else if (tapInterval > 0) {
            // The run has just ended. Its start is kept only if the current pose is none and the
            // run lasted less than 0.2 s. The run state is reset either way.
            if (sensingTrick.isNone() && tapInterval < tapMaxInterval) {
                taps.add(tapItem);
            }
            tapItem = null;
            tapInterval = 0;
        }

        TrickResult resultForReturns = null;

        // Same pose as the current segment: extend it. A none sample also goes into the motion
        // buffer, so the time between tricks is recorded there.
        if (lastResult.sensingTrick == sensingTrick) {
            if (sensingTrick.isNone()) {
                append(item);
            }

            lastResult.append(item);

            if (!lastResult.judged) {
                // A still sample adds to both timers, a poise-only sample adds to poise and resets
                // still, and any other sample resets both. So still time is never more than poise
                // time within a segment.
                if (item.still()) {
                    lastResult.stillInterval += item.interval;
                    lastResult.poiseInterval += item.interval;
                } else if (item.poise()) {
                    lastResult.stillInterval = 0;
                    lastResult.poiseInterval += item.interval;
                } else {
                    lastResult.stillInterval = 0;
                    lastResult.poiseInterval = 0;
                }

                // judgeTrick is retried on each sample once the segment reaches 0.06 s. Retries
                // stop when it commits or sets judged.
                if (lastResult.interval() >= minimumInterval) {
                    resultForReturns = judgeTrick();
                }
            } else {
                // The segment is already judged, so only the poise timer runs. While the pose is
                // held, judgeLayingTrick may add a table-turn trick.
                lastResult.stillInterval = 0;

                if (item.poise()) {
                    lastResult.poiseInterval += item.interval;
                    if (lastResult.isPoise()) {
                        Trick trick = judgeLayingTrick();
                        if (trick != null) {
                            // The sample was just appended to the judged segment. It is taken back
                            // out and becomes the first sample of a new segment with the same
                            // pose, and that new segment carries the laying trick and links back
                            // to the judged one.
                            lastResult.motion.removeLast();

                            TrickResult t = lastResult;
                            lastResult = new TrickResult(sensingTrick, t);
                            lastResult.append(item);
                            setFinalTrick(lastResult, trick);

                            resultForReturns = lastResult;
                        }
                    }
                } else {
                    lastResult.poiseInterval = 0;
                }
            }
        } else {
            // The pose changed. The old segment is kept as prev of the new one, which starts with
            // this sample.
            TrickResult t = lastResult;
            lastResult = new TrickResult(sensingTrick, t);
            lastResult.append(item);

            // A spike segment that ends before it was judged gets one more chance as it closes. It
            // must have lasted at least 0.06 s, and the sample that ends it must not be large.
            if (t.sensingTrick == spike) {
                if (!t.judged && t.interval() >= minimumInterval && !item.isLarge()) {
                    resultForReturns = judgeFastSpikeTrick(t);
                }
            }

            if (sensingTrick.isNone()) {
                // The sample enters none with an empty motion buffer. If the segment just closed
                // was an uncommitted edge pose of at most 0.1 s, and came straight after a large
                // pose (or after an approx pose that followed a large one), its samples seed the
                // buffer. Motion checks then include the lead-in.
                if (motion.interval == 0 && t.isEdge() && t.finalTrick() == null && t.interval() <= gestureInterval) {
                    TrickResult ttt = t.prev;
                    if (ttt.isLarge() || (ttt.isApprox() && ttt.prev.isLarge())) {
                        motion.append(t.motion.items);
                    }
                }

                append(item);
            }
        }

        // Updated even when nothing was judged, so the tap rising-edge test always compares
        // adjacent samples.
        lastItem = item;

        return resultForReturns;
    }

    private void append(@NonNull SensorData item) {
        motion.append(item);
    }

    /**
     * Tries to give lastResult a final trick. It returns lastResult after setFinalTrick, or null
     * if no trick was found. Some null paths set judged so judge stops retrying; others leave the
     * segment open so the next sample retries. prevDirect is stored on the result while branches
     * run and is reset on the paths that reach the end without a trick.
     */
    private TrickResult judgeTrick() {
        if (lastResult.judged) {
            return null;
        }

        // Only a real pose can be judged. A none or approximate segment is marked judged at once.
        if (!lastResult.sensingTrick.isNone() && !lastResult.sensingTrick.isApprox()) {
            TrickResult prevDirect = prevDirectResult(lastResult);
            boolean prevNone = prevDirect == null;
            boolean prev = prevDirect != null;

            TrickResult t = lastResult.prev;
            if (t == null) {
                return null;
            }

            Trick finalTrick = null;

            // In this mode the four supported poses are committed as themselves as soon as they
            // reach the minimum interval. Any other pose returns null and stays open.
            if (moshiKameMode) {
                switch (lastResult.sensingTrick) {
                    case bigCup:
                    case smallCup:
                    case baseCup:
                    case spike:
                        setFinalTrick(lastResult, lastResult.sensingTrick);
                        lastResult.prevDirect = prevDirect;
                        return lastResult;
                    default:
                        return null;
                }
            } else {
                lastResult.prevDirect = prevDirect;

                switch (lastResult.sensingTrick) {
                    case bigCup:
                    case smallCup:
                    case baseCup:
                        // Scooping is checked before centrifugal, and both wait for poise. Without
                        // poise, the break leaves finalTrick null and the segment open, so a later
                        // sample retries. Both break before the fallback, so they never become a
                        // plain cup.
                        if (lastResult.isScoopingTrick()) {
                            if (lastResult.isPoise()) {
                                finalTrick = lastResult.sensingTrick.scoopingTrick();
                                lastResult.prevDirect = null;
                            }
                            break;
                        } else if (lastResult.isCentrifugalTrick()) {
                            if (lastResult.isPoise()) {
                                finalTrick = lastResult.sensingTrick.centrifugalTrick();
                            }
                            break;
                        } else if (prevNone) {
                            double threshold[] = new double[] {0.6, 0.9, 1.0};
                            Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.0);
                            MotionData.VerticalTurn turn09 = turns.get(threshold[1]);
                            MotionData.VerticalTurn turn06 = turns.get(threshold[0]);
                            MotionData.VerticalTurn turn10 = turns.get(threshold[2]);
                            if (turn10 != null && turn10.interval < threshold[2]) {
                                // Finger Juggle
                                // Finger Kenflip
                                // Gunslinger Kenflip
                                if (motion.isJuggle(turn10.startIndex)) {
                                    finalTrick = lastResult.sensingTrick.juggleTrick();
                                } else {
                                    if (kenflipMode == KenflipMode.gunslinger) {
                                        finalTrick = lastResult.sensingTrick.gunslingerTrick();
                                    } else {
                                        finalTrick = lastResult.sensingTrick.kenflipTrick();
                                    }
                                }
                            } else if (turn09 != null && turn09.interval < 1.0) {
                                if (motion.isJuggle(turn09.startIndex)) {
                                    finalTrick = lastResult.sensingTrick.kenflipTrick();
                                }
                            } else {
                                if (turn06 != null && kenflipMode == KenflipMode.gunslinger) {
                                    // Gunslinger
                                    finalTrick = lastResult.sensingTrick.gunslingerTrick();
                                } else if (motion.isFreeFall() && !motion.isNotFreeFall()) {
                                    finalTrick = lastResult.sensingTrick.freeFallTrick();
                                }
                            }
                        } else if (prevDirect.sensingTrick.isKenGrip()) {
                            // The turn threshold is 0.6, or 0.8 when a spike-aspect ken grip leads
                            // into baseCup. A turn found picks gunslinger or kenflip by mode, and
                            // a juggle shape then overrides that.
                            double turn = 0.6;
                            if (prevDirect.sensingTrick.aspect() == Aspect.spike && lastResult.sensingTrick == Trick.baseCup) {
                                turn = 0.8;
                            }
                            MotionData.VerticalTurn vt = motion.verticalTurn(turn, 1.0);
                            if (vt != null) {
                                if (kenflipMode == KenflipMode.gunslinger) {
                                    // Gunslinger Kenflip
                                    finalTrick = lastResult.sensingTrick.gunslingerTrick();
                                } else {
                                    // Kenflip
                                    finalTrick = lastResult.sensingTrick.kenflipTrick();
                                }

                                // Juggle
                                if (motion.isDirectJuggleStep2(vt.startIndex)) {
                                    finalTrick = lastResult.sensingTrick.juggleTrick();

                                    if (prevDirect.motion.isDirectJuggleStep1()) {
                                        finalTrick = lastResult.sensingTrick.juggleTrick();
                                    }
                                }
                            } else if (lastResult.isDirectSame()) {
                                if (taps.size() == 1 && lastResult.sensingTrick == bigCup) {
                                    finalTrick = tapBigCup;
                                } else if (motion.isOrbit(directInterval)) {
                                    finalTrick = orbit;
                                } else if (motion.interval >= jumpInterval) {
                                    finalTrick = lastResult.sensingTrick.jumpTrick();
                                } else {
                                    // orbit判定は次を待つ
                                    lastResult.judged = true;
                                    lastDeferred = lastResult;
                                    break;
                                }
                            } else if (taps.size() == 1 && lastResult.sensingTrick == baseCup && prevDirect.sensingTrick == bigCup) {
                                finalTrick = tapOn;
                            }
                        } else if (lastResult.sensingTrick == baseCup && prevDirect.sensingTrick.isTamaGrip()) {
                            finalTrick = fasthandBaseCup;
                        }

                        // A pick from the branches above wins. Otherwise the fallback always
                        // produces a trick, so a cup that reaches this point is always committed.
                        if (finalTrick != null) {
                            break;
                        }

                        // baseball is checked first, then trapeze for baseCup only, then the plain
                        // cup pose.
                        if (isBaseball()) {
                            finalTrick = lastResult.sensingTrick.baseballTrick();
                        } else if (lastResult.sensingTrick == baseCup && isTrapezeAcrobats()) {
                            finalTrick = trapezeAcrobats;
                        } else {
                            finalTrick = lastResult.sensingTrick;
                        }
                        break;

                    case spike:
                        // A spike is decided only once isFinal holds. t is the segment just before
                        // the spike, and downspike is read from it when that segment directly
                        // followed none.
                        if (lastResult.isFinal()) {
                            if (t.sensingTrick == sideSpike) {
                                if (t.isPreviousNone()) {
                                    finalTrick = downspike;
                                }
                            } else if (t.sensingTrick == airplane) {
                                if (t.finalTrick() == null) {
                                    if (t.isPreviousNone()) {
                                        finalTrick = downspike;
                                    } else if (t.prev != null && t.prev.sensingTrick == spike && t.prev.judged) {
                                        finalTrick = gunslinger;
                                    }
                                }
                            } else if (t.sensingTrick.isNone()) {
                                // The spike came straight out of none. It is a downspike when the
                                // last sample of that none segment sat at the lower or bottom
                                // spike level.
                                SensorData si = t.motion.lastItem();
                                if (si != null && (si.spikeLevel() == SpikeLevel.lower || si.spikeLevel() == SpikeLevel.bottom)) {
                                    finalTrick = downspike;
                                }
                            } else if (prevNone) {
                                // Kenflip
                                // Gunslinger
                                double threshold[] = new double[] {0.8, 1.0, 1.7, 1.9};
                                // Four vertical turn sizes within 4.0 s are checked in order: a
                                // 1.9 turn lasting over 0.6 s, a 1.0 turn lasting over 0.65 s (a
                                // juggle), a 0.8 turn faster than 0.59 s (gunslinger), then free
                                // fall.
                                Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn2(threshold, 4.0);
                                MotionData.VerticalTurn turn08 = turns.get(threshold[0]);
                                MotionData.VerticalTurn turn17 = turns.get(threshold[2]);
                                MotionData.VerticalTurn turn10 = turns.get(threshold[1]);
                                MotionData.VerticalTurn turn19 = turns.get(threshold[3]);
                                if (turn19 != null && turn19.interval > 0.6) {
                                    finalTrick = spacewalkSwapSpike;
                                } else if (turn10 != null && turn10.interval > 0.65) {
                                    if (motion.isJuggle(turn08.startIndex)) {
                                        finalTrick = lastResult.sensingTrick.juggleTrick();
                                    } else if (motion.isJuggleSpike(turn08.startIndex)) {
                                        finalTrick = lastResult.sensingTrick.juggleTrick();
                                    } else {
                                        finalTrick = lastResult.sensingTrick.juggleTrick();
                                    }
                                } else if (turn08 != null && turn08.interval < 0.59) {
                                    finalTrick = lastResult.sensingTrick.gunslingerTrick();
                                } else if (motion.isFreeFall() && !motion.isNotFreeFall()) {
                                    finalTrick = lastResult.sensingTrick.freeFallTrick();
                                }
                            }

                            if (finalTrick == downspike) {
                                // A downspike whose direct predecessor was hanging becomes
                                // hangingDownspike.
                                if (prev && (prevDirect.sensingTrick != airplane || !(motion.interval < 0.5))) {
                                    if (prevDirect.sensingTrick == hanging) {
                                        finalTrick = hangingDownspike;
                                    }
                                }
                            } else if (finalTrick == null) {
                                // With no pick yet, a spike after a spike in gunslinger shape is
                                // gunslinger. Everything else goes through the same fast-spike
                                // rules used when a spike ends early.
                                if (prev) {
                                    if (prevDirect.sensingTrick == spike) {
                                        if (lastResult.isGunslinger()) {
                                            finalTrick = gunslinger;
                                        }
                                    }
                                }

                                if (finalTrick == null) {
                                    finalTrick = judgeFastSpikeTrick(lastResult, prevDirect);
                                }
                            }
                        }
                        break;

                    case lighthouse:
                        // A lighthouse is decided only while still and defaults to itself. A tap
                        // turn needs at least 0.4 turn after the tap; the turn before the tap then
                        // grades it. For example, before 0.9 and after 0.5 gives
                        // oneTurnTapLighthouse.
                        if (lastResult.isStill()) {
                            finalTrick = lighthouse;
                            MotionData.TapTurn tapTurn = motion.tapTurn(taps, 1.5, turnTapMaxInterval);
                            if (tapTurn != null && tapTurn.turnAfter >= 0.4) {
                                if (tapTurn.turnBefore >= 1.5) {
                                    // 2回転ラッタ
                                    finalTrick = twoTurnTapLighthouse;
                                } else if (tapTurn.turnBefore >= 0.7) {
                                    // 1回転ラッタ
                                    finalTrick = oneTurnTapLighthouse;
                                } else {
                                    // ラッタ
                                    finalTrick = tapLighthouse;
                                }
                                break;
                            } else if (prevNone) {
                                // With no predecessor, a 1.7 turn within 1.5 s is checked before a
                                // 0.7 turn. With neither, the plain lighthouse stays. The break
                                // keeps the predecessor switch below from running without a
                                // prevDirect.
                                double threshold[] = new double[] {0.7, 1.7};
                                Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.5);
                                if (turns.get(threshold[1]) != null) {
                                    // 2回転ライター
                                    finalTrick = twoTurnLighthouse;
                                } else {
                                    MotionData.VerticalTurn turn07 = turns.get(threshold[0]);
                                    if (turn07 != null) {
                                        if (motion.isJuggle(turn07.startIndex)) {
                                            // Kenflip lighthouse
                                            finalTrick = kenflipLighthouse;
                                        } else {
                                            // 1回転ライター
                                            finalTrick = oneTurnLighthouse;
                                        }
                                    }
                                }
                                break;
                            }

                            double threshold[] = new double[] {0.5, 1.5};

                            // prevDirect is non-null here. Predecessor poses not listed keep the
                            // plain lighthouse.
                            switch (prevDirect.sensingTrick) {
                                case lighthouse: {
                                    // ダブルライターフリップ
                                    // ライターフリップ
                                    Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.2);
                                    if (turns.get(threshold[1]) != null) {
                                        finalTrick = doubleLighthouseFlip;
                                    } else if (turns.get(threshold[0]) != null) {
                                        finalTrick = lighthouseFlip;
                                    }
                                    break;
                                }
                                case airplane:
                                    if (motion.isTurn(1.0)) {
                                        // 1回転ビルトライター
                                        finalTrick = buildTheOneTurnLighthouse;
                                    } else {
                                        // ビルトライター
                                        finalTrick = buildTheLighthouse;
                                    }
                                    break;
                                case hanging: {
                                    Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.2);
                                    // Every branch below sets a trick, so a hanging predecessor
                                    // always replaces the plain lighthouse.
                                    finalTrick = null;
                                    if (turns.get(threshold[1]) != null) {
                                        finalTrick = hangingTwoTurnLighthouse;
                                    } else if (turns.get(threshold[0]) != null) {
                                        finalTrick = hangingOneTurnLighthouse;
                                    } else {
                                        finalTrick = hangingLighthouse;
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                    case airplane:
                        // An airplane is decided once it is final and not falling. Without a
                        // predecessor, a stuntplane result wins first, then a tap turn, then
                        // vertical turns.
                        if (lastResult.isFinal() && !lastResult.falling) {
                            if (prevNone) {
                                if (lastResult.judgeStuntplaneOrTurnover() == stuntplane) {
                                    if (motion.isTurn(0.7)) {
                                        // 1回転スタント
                                        finalTrick = oneTurnStuntplane;
                                    } else {
                                        // スタント
                                        finalTrick = stuntplane;
                                    }
                                    break;
                                }

                                double tapTurnThreshold = 0.7;
                                MotionData.TapTurn tapTurn = motion.tapTurn(taps, tapTurnThreshold, turnTapMaxInterval);
                                if (tapTurn != null) {
                                    // The tap turn is graded by turn before and after the tap. For
                                    // example, before 0.65 and after 0.3 fails the 0.7 test but
                                    // passes 0.6, giving oneTurnTapFallingIn.
                                    if (tapTurn.turnBefore >= tapTurnThreshold && tapTurn.turnAfter >= 1.0) {
                                        finalTrick = oneTurnTapReverseOneTurnFallingIn;
                                    } else if (tapTurn.turnBefore >= 0.6) {
                                        finalTrick = oneTurnTapFallingIn;
                                    } else if (tapTurn.turnAfter >= 1.0) {
                                        finalTrick = tapOneTurnFallingIn;
                                    } else {
                                        finalTrick = tapIn;
                                    }
                                    break;
                                }

                                // threshold[1] and threshold[3] are both 1.5, so turn15 and
                                // turn1515 read the same map entry.
                                double threshold[] = new double[] {1.0, 1.5, 2.0, 1.5, 2.5, 3.5};
                                Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 4.0);
                                MotionData.VerticalTurn turn20 = turns.get(threshold[2]);
                                MotionData.VerticalTurn turn10 = turns.get(threshold[0]);
                                MotionData.VerticalTurn turn15 = turns.get(threshold[1]);
                                MotionData.VerticalTurn turn25 = turns.get(threshold[4]);
                                MotionData.VerticalTurn turn35 = turns.get(threshold[5]);
                                MotionData.VerticalTurn turn1515 = turns.get(threshold[3]);
                                // Base choice: a 2.0 turn within 1.1 s, else a 1.0 turn within 0.9
                                // s, else a plain airplane only when the segment followed none.
                                if (turn20 != null && turn20.interval < 1.1) {
                                    // 2回転エアプレーン
                                    finalTrick = twoTurnAirplane;
                                } else if (turn10 != null && turn10.interval < 0.9) {
                                    // 1回転エアプレーン
                                    finalTrick = oneTurnAirplane;
                                } else {
                                    // エアプレーン
                                    if (lastResult.isPreviousNone()) {
                                        finalTrick = airplane;
                                    }
                                }

                                // Revert turns longer than 1.1 s then override the base choice.
                                // Because turn1515 is the same entry as turn15, spacewalk means a
                                // 1.5 turn lasting more than 0.9 s but no more than 1.1 s. With no
                                // revert turn, the segment is closed, so an empty base choice is
                                // not retried.
                                double revertTurnThreshold = 1.1;

                                if (turn35 != null && turn35.interval > revertTurnThreshold) {
                                    finalTrick = swirlToAirplane;
                                } else if (turn25 != null && turn25.interval > revertTurnThreshold) {
                                    finalTrick = swirlToAirplane;
                                } else if (turn15 != null && turn15.interval > revertTurnThreshold) {
                                    // スペースウォークへ
                                    finalTrick = swirlToAirplane;
                                    lastResult.secondTrick = spacewalk;
                                } else if (turn1515 != null && turn1515.interval > 0.9) {
                                    // スペースウォーク
                                    finalTrick = spacewalk;
                                    lastResult.secondTrick = swirlToAirplane;
                                } else {
                                    lastResult.judged = true;
                                }
                            } else {
                                // With a predecessor, the segment's own stuntplane or turnover
                                // reading comes first. A 0.7 turn upgrades a stuntplane to
                                // stuntplaneFlip when it follows another stuntplane-type final
                                // trick. Without that turn, a quick stuntplane (under 0.5 s) after
                                // a spike becomes turnover.
                                finalTrick = lastResult.judgeStuntplaneOrTurnover();
                                if (finalTrick == stuntplane) {
                                    if (motion.isTurn(0.7)) {
                                        switch (prevDirect.finalTrick()) {
                                            case stuntplane:
                                            case oneTurnStuntplane:
                                            case stuntplaneFlip:
                                                // スタントフリップ
                                                finalTrick = stuntplaneFlip;
                                                break;
                                            default:
                                                // 1回転スタント
                                                finalTrick = oneTurnStuntplane;
                                                break;
                                        }
                                    } else {
                                        if (prevDirect.sensingTrick == spike && motion.interval < 0.5) {
                                            finalTrick = turnover;
                                        }
                                    }
                                } else if (finalTrick == null) {
                                    // No own reading: the predecessor's pose decides. Each group
                                    // has its own tap and turn thresholds.
                                    switch (prevDirect.sensingTrick) {
                                        case bigCup:
                                        case smallCup:
                                        case baseCup:
                                        case bird:
                                        case smallCupBird:
                                        case underbird:
                                        case smallCupUnderbird:
                                        case dragonfly:
                                        case bodyCatch:
                                        case bigWing:
                                        case smallWing:
                                            finalTrick = fasthandAirplane;
                                            break;
                                        case spike:
                                            // A spike predecessor gives halfTurnSwapAirplane only
                                            // when the buffer spans at least 0.5 s and the segment
                                            // directly followed none.
                                            if (motion.interval < 0.5 || !lastResult.isPreviousNone()) {
                                                break;
                                            }
                                            finalTrick = halfTurnSwapAirplane;
                                            break;
                                        case lighthouse:
                                        case axe:
                                        case smallCupAxe: {
                                            // Tap turn threshold 0.5. Without taps, a 0.6 turn
                                            // makes oneTurnFallingIn.
                                            MotionData.TapTurn tapTurn = motion.tapTurn(taps, 0.5, turnTapMaxInterval);
                                            if (tapTurn != null) {
                                                if (tapTurn.turnBefore >= 0.5 && tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = oneTurnTapReverseOneTurnFallingIn;
                                                } else if (tapTurn.turnBefore >= 0.5) {
                                                    finalTrick = oneTurnTapFallingIn;
                                                } else if (tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = tapOneTurnFallingIn;
                                                } else {
                                                    finalTrick = tapFallingIn;
                                                }
                                            } else if (motion.isTurn(0.6)) {
                                                finalTrick = oneTurnFallingIn;
                                            } else {
                                                finalTrick = fallingIn;
                                            }
                                            break;
                                        }
                                        case airplane: {
                                            MotionData.TapTurn tapTurn = motion.tapTurn(taps, 1.0, turnTapMaxInterval);
                                            if (tapTurn != null) {
                                                if (tapTurn.turnBefore >= 1.0 && tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = oneTurnTapReverseJstick;
                                                } else if (tapTurn.turnBefore >= 1.0) {
                                                    finalTrick = oneTurnTapFallingIn;
                                                } else if (tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = tapReverseJstick;
                                                } else {
                                                    finalTrick = tapFallingIn;
                                                }
                                                break;
                                            }
                                            // The map keys are read with the same literals that
                                            // built the array. They are checked in order: double
                                            // turn, single turn, horizontal turn, twist, then
                                            // plain airplane.
                                            Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(new double[] {0.7, 1.6}, 1.2);
                                            if (turns.get(1.6) != null) {
                                                // ダブルJスティック
                                                finalTrick = doubleJstick;
                                            } else if (turns.get(0.7) != null) {
                                                // Jスティック
                                                finalTrick = jstick;
                                            } else if (motion.isHorizontalTurn(0.6, true, 1.2)) {
                                                finalTrick = ufo;
                                            } else if (motion.isTwist(1.5, 1.2)) {
                                                finalTrick = theDrill;
                                            } else if (lastResult.isPreviousNone()) {
                                                finalTrick = airplane;
                                            }
                                            break;
                                        }
                                        case hanging:
                                            if (motion.isTurn(1.0)) {
                                                finalTrick = hangingOneTurnAirplane;
                                            } else {
                                                finalTrick = hangingAirplane;
                                            }
                                            break;
                                        case lunar:
                                        case smallCupLunar:
                                        case stilt:
                                        case smallCupStilt: {
                                            // Tap turn threshold 1.0. Without taps, a 0.8 turn
                                            // makes oneTurnFallingIn.
                                            MotionData.TapTurn tapTurn = motion.tapTurn(taps, 1.0, turnTapMaxInterval);
                                            if (tapTurn != null) {
                                                if (tapTurn.turnBefore >= 1.0 && tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = oneTurnTapReverseOneTurnFallingIn;
                                                } else if (tapTurn.turnBefore >= 1.0) {
                                                    finalTrick = oneTurnTapFallingIn;
                                                } else if (tapTurn.turnAfter >= 1.0) {
                                                    finalTrick = tapOneTurnFallingIn;
                                                } else {
                                                    finalTrick = tapFallingIn;
                                                }
                                            } else if (motion.isTurn(0.8)) {
                                                finalTrick = oneTurnFallingIn;
                                            } else {
                                                finalTrick = fallingIn;
                                            }
                                            break;
                                        }
                                        case slipStopSpecial:
                                        case handlestall:
                                            if (motion.isHorizontalTurn(0.6, true, 1.2)) {
                                                finalTrick = ufo;
                                            } else {
                                                finalTrick = fasthandAirplane;
                                            }
                                            break;
                                        default:
                                            if (lastResult.isPreviousNone()) {
                                                finalTrick = airplane;
                                            }
                                            break;
                                    }
                                    // The segment is closed after this one attempt even when no
                                    // trick was chosen.
                                    lastResult.judged = true;
                                }
                            }
                        }
                        break;

                    case hanging:
                    case dragonfly:
                        // These poses are reported as themselves once poised, whatever came
                        // before.
                        if (lastResult.isPoise()) {
                            finalTrick = lastResult.sensingTrick;
                        }
                        break;

                    case lunar:
                    case smallCupLunar:
                        // A lunar is decided only while still. Without a predecessor it needs a
                        // 1.2 turn to count as oneTurnLunar. With an unrelated predecessor only
                        // 0.8 is needed.
                        if (lastResult.isStill()) {
                            if (prevNone) {
                                if (motion.isTurn(1.2)) {
                                    // 1回転ルナー
                                    finalTrick = oneTurnLunar;
                                } else {
                                    finalTrick = lastResult.sensingTrick;
                                }
                            } else if (lastResult.isDirectSame()) {
                                // A repeated lunar within 0.2 s of the last commit is closed with
                                // no trick.
                                if (motion.interval < 0.2) {
                                    lastResult.judged = true;
                                    return null;
                                }

                                // For example, a vertical turn that reaches 0.5 plus a twist of
                                // 0.6 gives lunarTreFlip. A twist of 0.5 with no 0.4 vertical turn
                                // gives lunarBarrelRoll.
                                double threshold[] = new double[] {0.4, 0.5};
                                Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.2);
                                double twistTurn = motion.twistTurn(0.5, 1.2);
                                // A vertical half turn picks a flip, with a twist for the
                                // tre-flip; a twist with no vertical motion at all is a barrel
                                // roll.
                                if (turns.get(threshold[1]) != null) {
                                    if (twistTurn >= 0.5) {
                                        // ルナートレフリップ
                                        finalTrick = lunarTreFlip;
                                    } else {
                                        // ルナーフリップ
                                        finalTrick = lunarFlip;
                                    }
                                } else if (turns.get(threshold[0]) == null && twistTurn >= 0.5) {
                                    // ルナーバレルロール
                                    finalTrick = lunarBarrelRoll;
                                } else {
                                    finalTrick = lastResult.sensingTrick;
                                }
                            } else if (lastResult.isDirectOpposite()) {
                                // Opposite direction: a twist of at least 0.1 with no 0.3 vertical
                                // turn within 1.2 s is a half-turn barrel roll. Otherwise the
                                // plain pose stays.
                                MotionData.VerticalTurn turn = motion.verticalTurn(0.3, 1.2);
                                double twistTurn = motion.twistTurn(0.1, 1.2);
                                if (turn == null && twistTurn >= 0.1) {
                                    // Half turn barrel roll
                                    finalTrick = lunarHalfTurnBarrelRoll;
                                } else {
                                    finalTrick = lastResult.sensingTrick;
                                }
                            } else if (prevDirect.finalTrick() == hanging) {
                                if (motion.isTurn(0.7)) {
                                    finalTrick = hangingOneTurnLunar;
                                } else {
                                    finalTrick = hangingLunar;
                                }
                            } else {
                                if (motion.isTurn(0.8)) {
                                    // 1回転ルナー
                                    finalTrick = oneTurnLunar;
                                } else {
                                    finalTrick = lastResult.sensingTrick;
                                }
                            }
                        }
                        break;

                    case stilt:
                    case smallCupStilt:
                        if (lastResult.isStill()) {
                            // stilt and smallCupStilt are both reported as stilt, then upgraded: a
                            // 1.3 turn with no predecessor, a 0.6 turn after the same pose, or any
                            // opposite predecessor.
                            finalTrick = stilt;
                            if (prevNone) {
                                if (motion.isTurn(1.3)) {
                                    finalTrick = oneTurnStilt;
                                }
                            } else if (lastResult.isDirectSame()) {
                                if (motion.isTurn(0.6)) {
                                    finalTrick = stiltFlip;
                                }
                            } else if (lastResult.isDirectOpposite()) {
                                finalTrick = overTheValleyStilt;
                            }
                        }
                        break;

                    case axe:
                    case smallCupAxe:
                        if (lastResult.isStill()) {
                            // Both axe poses report axe. A 1.0 turn without a predecessor gives
                            // oneTurnAxe, and an opposite predecessor gives overTheValleyAxe.
                            finalTrick = axe;
                            if (prevNone) {
                                if (motion.isTurn(1.0)) {
                                    finalTrick = oneTurnAxe;
                                }
                            } else if (lastResult.isDirectOpposite()) {
                                finalTrick = overTheValleyAxe;
                            }
                        }
                        break;

                    case slipStopSpecial:
                    case handlestall:
                    case bigWing:
                    case smallWing:
                        // With a predecessor, these poses are reported once still. Without one
                        // they need a pull-up; otherwise the segment is closed with no trick.
                        if (lastResult.isStill()) {
                            if (prev) {
                                finalTrick = lastResult.sensingTrick;
                            } else {
                                if (motion.isPullup()) {
                                    finalTrick = lastResult.sensingTrick;
                                    break;
                                }
                                lastResult.judged = true;
                            }
                        }
                        break;

                    case bird:
                    case smallCupBird:
                        if (lastResult.isStill()) {
                            if (prevNone) {
                                // A full spike-stick swing makes swingBird. A half swing keeps the
                                // plain pose and records swingBird as the second trick.
                                MotionData.SwingResult swingResult = motion.isSwing(MotionData.SwingType.spikeStick);
                                if (swingResult == MotionData.SwingResult.swing) {
                                    finalTrick = swingBird;
                                } else {
                                    if (swingResult == MotionData.SwingResult.halfSwing) {
                                        lastResult.secondTrick = swingBird;
                                    }
                                    finalTrick = lastResult.sensingTrick;
                                }
                            } else if (lastResult.isDirectSame()) {
                                if (prevDirect.motion.isEarthTurn()) {
                                    // アースターンバード
                                    finalTrick = earthTurnBird;
                                } else {
                                    finalTrick = lastResult.sensingTrick;
                                }
                            } else if (lastResult.isDirectOpposite() && prevDirect.motion.isEarthTurn(15)) {
                                finalTrick = oneTurnOverTheValley;
                            } else {
                                finalTrick = lastResult.sensingTrick;
                            }
                        }
                        break;

                    case underbird:
                    case smallCupUnderbird:
                        if (lastResult.isStill()) {
                            // アンダーバード
                            finalTrick = lastResult.sensingTrick;
                        }
                        break;

                    case bodyCatch:
                        if (lastResult.isPoise()) {
                            finalTrick = bodyCatch;
                            // bodyCatch needs poise. A horizontal turn after another bodyCatch
                            // makes it helicopter.
                            if (prev && prevDirect.sensingTrick == bodyCatch) {
                                if (motion.isHorizontalTurn(0.6, true, 1.2)) {
                                    finalTrick = helicopter;
                                }
                            }
                        }
                        break;

                    case thumbTrap:
                    case smallCupThumbTrap:
                        if (lastResult.isGesture()) {
                            // A gesture with no predecessor that shows a pull-up is flagged as not
                            // a gesture and left unjudged. One that directly followed none is a
                            // gesture cup. Any other gesture is closed with no trick.
                            if (prevNone && motion.isPullup()) {
                                lastResult.isNotGesture = true;
                            } else if (lastResult.isPreviousNone()) {
                                if (lastResult.sensingTrick == thumbTrap) {
                                    // gesture big cup
                                    finalTrick = gestureBigCup;
                                } else {
                                    // gesture small cup
                                    finalTrick = gestureSmallCup;
                                }
                            } else {
                                lastResult.judged = true;
                            }
                        } else if (lastResult.isFinal()) {
                            finalTrick = lastResult.sensingTrick;
                        }
                        break;

                    case scoopingGoldfishStance:
                    case smallCupScoopingGoldfishStance:
                    case baseCupScoopingGoldfishStance:
                        if (lastResult.isPoise()) {
                            finalTrick = lastResult.sensingTrick;
                        }
                        break;

                    default:
                        // Poses without a rule are closed at once, so they never reach the commit
                        // step.
                        lastResult.judged = true;
                        break;
                }

                // The only commit point outside moshiKame mode.
                if (finalTrick != null) {
                    setFinalTrick(lastResult, finalTrick);
                    return lastResult;
                }
            }

            lastResult.prevDirect = null;
        } else {
            lastResult.judged = true;
        }

        return null;
    }

    /**
     * Returns lastJudged if the motion buffer spans less than 1.2 s. Otherwise lastJudged still
     * counts when taps bridge the gap: each gap, from lastJudged's first sample to the first tap,
     * between taps, and from the last tap to t's first sample, must be under 1.2 s. For example,
     * lastJudged starts at 0.0, taps come at 1.0 and 2.0, and t starts at 3.0: every gap is 1.0,
     * so it counts. If t starts at 3.3, the last gap is 1.3 and the result is null.
     */
    private TrickResult prevDirectResult(TrickResult t) {
        TrickResult prevDirect;
        if (lastJudged == null) {
            prevDirect = null;
        } else if (!(motion.interval < directInterval)) {
            if (taps.size() > 0) {
                boolean tapped = true;
                SensorData ld = lastJudged.firstItem();
                for (SensorData tapItem : taps) {
                    if ((tapItem.date.getTime() - ld.date.getTime()) / 1000.0 >= directInterval) {
                        tapped = false;
                        break;
                    }
                    ld = tapItem;
                }
                if (tapped && (t.firstItem().date.getTime() - ld.date.getTime()) / 1000.0 < directInterval) {
                    prevDirect = lastJudged;
                } else {
                    prevDirect = null;
                }
            } else {
                prevDirect = null;
            }
        } else {
            prevDirect = lastJudged;
        }

        return prevDirect;
    }

    /**
     * Commits a trick. Clearing motion and taps here means the next decision measures only what
     * happened after this trick, so any motion check must run before this call.
     */
    private void setFinalTrick(TrickResult t, Trick finalTrick) {
        t.setFinalTrick(finalTrick);
        lastJudged = t;
        lastDeferred = null;
        motion.removeAll();
        taps.clear();
    }

    /**
     * Handles a spike segment that ends before it was judged. t is no longer lastResult, so its
     * own prevDirect is computed, and committing it makes t lastJudged even though a newer segment
     * is already open.
     */
    private TrickResult judgeFastSpikeTrick(TrickResult t) {
        if (moshiKameMode) {
            return null;
        }

        if (t.judged || t.sensingTrick != spike) {
            return null;
        }

        TrickResult prevDirect = prevDirectResult(t);

        Trick finalTrick = judgeFastSpikeTrick(t, prevDirect);

        if (finalTrick != null) {
            setFinalTrick(t, finalTrick);
            return t;
        } else {
            return null;
        }
    }

    /**
     * Applies the spike rules and returns the trick without committing it. It may set t.judged and
     * t.secondTrick. A spike that did not directly follow none can only become slipSpike after a
     * dragonfly; otherwise it is closed.
     */
    private Trick judgeFastSpikeTrick(TrickResult t, TrickResult prevDirect) {
        boolean prevNone = prevDirect == null,
                prev = prevDirect != null;

        Trick finalTrick = null;

        if (!t.isPreviousNone()) {
            if (prev && prevDirect.sensingTrick == dragonfly && t.isSlipSpike()) {
                finalTrick = slipSpike;
            } else {
                t.judged = true;
            }
        } else if (prev) {
            // The default, set before the predecessor switch, is kenflip or gunslinger spike when
            // a 0.6 turn appears within 1.2 s, otherwise a plain spike. Predecessor cases that
            // only break keep this default.
            double threshold[] = new double[] {0.6, 1.0, 1.2};

            Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1.2);
            if (turns.get(threshold[0]) != null) {
                finalTrick = kenflipMode == KenflipMode.gunslinger ? gunslingerSpike : kenflipSpike;
            } else {
                finalTrick = spike;
            }

            switch (prevDirect.sensingTrick) {
                case bigCup:
                    if (isBaseball()) {
                        finalTrick = baseballSpike;
                    }
                    break;

                case smallCup:
                    break;

                case baseCup:
                    // && binds tighter than ||, so this is: a deferred baseCup whose motion
                    // twists, or a predecessor whose motion twists.
                    if (lastDeferred != null && lastDeferred.sensingTrick == prevDirect.sensingTrick && lastDeferred.motion.isTwist(1.75, 0.0, true) ||
                            prevDirect.motion.isTwist(1.75, 0.0, true)) {
                        finalTrick = curlSpike;
                    }
                    break;

                case spike:
                    // Same precedence: a deferred spike with an earth turn, or a predecessor with
                    // one. A 0.6 vertical turn then picks whirlwind over earthTurn.
                    if (lastDeferred != null && lastDeferred.sensingTrick == prevDirect.sensingTrick && lastDeferred.motion.isEarthTurn() ||
                            prevDirect.motion.isEarthTurn()) {
                        if (turns.get(threshold[0]) != null) {
                            finalTrick = whirlwind;
                        } else {
                            // 地球儀
                            finalTrick = earthTurn;
                        }
                    } else {
                        finalTrick = flyingTop;
                        finalTrick = earthTurn;
                    }
                    break;

                case lighthouse:
                    finalTrick = tradespike;
                    break;

                case airplane:
                    // A 1.0 vertical turn after an airplane gives the one-and-a-half swap spike;
                    // otherwise it is the half-turn version.
                    if (turns.get(threshold[1]) != null) {
                        finalTrick = oneHalfTurnSwapSpike;
                    } else if (t.isPreviousNone()) {
                        finalTrick = halfTurnSwapSpike;
                    }
                    break;

                case hanging:
                    // ハンギングスパイク
                    finalTrick = hangingSpike;
                    break;

                case axe:
                case smallCupAxe:
                case lunar:
                case smallCupLunar:
                case stilt:
                case smallCupStilt:
                    // After these still poses, a 1.2 vertical turn gives the one-and-a-half swap
                    // spike; otherwise the spike is a tradespike.
                    if (turns.get(threshold[2]) != null) {
                        finalTrick = oneHalfTurnSwapSpike;
                    } else {
                        finalTrick = tradespike;
                    }
                    break;

                case lighthouseFlip:
                    break;

                case slipStopSpecial:
                    break;

                case handlestall:
                    // In kenflip mode the turn reports kenflipSpike and records gunslingerSpike as
                    // the second trick. In any other mode it reports gunslingerSpike only.
                    if (turns.get(threshold[0]) != null) {
                        if (kenflipMode == KenflipMode.kenflip) {
                            // Kenflip spike
                            finalTrick = kenflipSpike;
                            t.secondTrick = gunslingerSpike;
                        } else {
                            // Gunslinger spike
                            finalTrick = gunslingerSpike;
                        }
                    } else if (prevDirect.motion.isHandlestallToOneTurnSpike(15)) {
                        finalTrick = oneTurnSpike;
                    }
                    break;

                case ufo:
                    break;

                case bird:
                case smallCupBird:
                    // For a bird predecessor, curl is checked first, then the 0.6 turn, then the
                    // predecessor's earth turn.
                    if (prevDirect.motion.isTwist(1.75, 0.0, true)) {
                        finalTrick = birdCurlSpike;
                    } else if (turns.get(threshold[0]) != null) {
                        if (kenflipMode == KenflipMode.kenflip) {
                            // Kenflip spike
                            finalTrick = kenflipSpike;
                        } else {
                            // Gunslinger spike
                            finalTrick = gunslingerSpike;
                        }
                    } else if (prevDirect.motion.isEarthTurn(15)) {
                        finalTrick = oneTurnSpike;
                    }
                    break;

                case underbird:
                    break;

                case dragonfly:
                    if (t.isSlipSpike()) {
                        finalTrick = slipSpike;
                    }
                    break;

                case bodyCatch:
                    break;

                case thumbTrap:
                case smallCupThumbTrap:
                    break;

                case tapOn:
                    break;

                case scoopingGoldfishStance:
                    break;

                case smallCupScoopingGoldfishStance:
                    break;

                case baseCupScoopingGoldfishStance:
                    break;

                default:
                    break;
            }
        } else {
            // 1 appears twice, so turn10 and turn11 are the same map entry, and turn11 is non-null
            // inside the turn10 branch. A juggle lasting more than 0.15 s is juggleSpike.
            // Otherwise the result is kenflipSpike with gunslingerSpike as the second trick.
            double threshold[] = new double[] {0.7, 1, 1};
            Map<Double, MotionData.VerticalTurn> turns = motion.verticalTurn(threshold, 1);
            MotionData.VerticalTurn turn10 = turns.get(threshold[1]);
            MotionData.VerticalTurn turn07 = turns.get(threshold[0]);
            MotionData.VerticalTurn turn11 = turns.get(threshold[2]);

            if (turn10 != null) {
                if (motion.isJuggle(turn11.startIndex)) {
                    if (turn11 != null && turn11.interval > 0.15) {
                        // Juggle
                        finalTrick = juggleSpike;
                    } else {
                        // Kenflip
                        finalTrick = kenflipSpike;
                        t.secondTrick = gunslingerSpike;
                    }
                } else {
                    // Kenflip
                    finalTrick = kenflipSpike;
                    t.secondTrick = gunslingerSpike;
                }
            }

            MotionData.VerticalTurn tSpike = turns.get(threshold[0]);
            if (tSpike != null) {
                // The swing is measured from the start of the 0.7 turn. A full swing makes
                // gunslingerSwingSpike primary and moves the earlier pick, possibly null, into
                // secondTrick. A half swing only adds it as a second trick when a pick already
                // exists.
                MotionData.SwingResult swingResult = motion.isSwing(MotionData.SwingType.spikeStick, 0.7, 0, tSpike.startIndex);
                if (swingResult == MotionData.SwingResult.swing) {
                    t.secondTrick = finalTrick;
                    finalTrick = gunslingerSwingSpike;
                } else if (finalTrick != null && swingResult == MotionData.SwingResult.halfSwing) {
                    t.secondTrick = gunslingerSwingSpike;
                }
            }

            if (finalTrick == null) {
                // Fallback order: free fall, then baseball, then a full candle-stick swing, which
                // ends as spacewalkSwapSpike, then pullupSpike upgraded by a spike-stick swing.
                if (motion.isFreeFall()) {
                    finalTrick = fasterThanGravity;
                } else if (isBaseball()) {
                    finalTrick = baseballSpike;
                } else {
                    MotionData.SwingResult swingResult = motion.isSwing(MotionData.SwingType.candleStick);
                    if (swingResult == MotionData.SwingResult.swing) {
                        finalTrick = candleStickInwardSwingSpike;
                        finalTrick = spacewalkSwapSpike;
                    } else {
                        finalTrick = pullupSpike;
                        MotionData.SwingResult spikeSwingResult = motion.isSwing(MotionData.SwingType.spikeStick);
                        if (spikeSwingResult == MotionData.SwingResult.swing) {
                            finalTrick = swingSpike;
                        } else if (swingResult == MotionData.SwingResult.halfSwing) {
                            t.secondTrick = spacewalkSwapSpike;
                        } else if (spikeSwingResult == MotionData.SwingResult.halfSwing) {
                            t.secondTrick = swingSpike;
                        }
                    }
                }
            }
        }

        // A spike closed with no trick is kept as lastDeferred, so the next decision can still look
        // at its motion.
        if (t.judged && finalTrick == null) {
            lastDeferred = t;
        }

        return finalTrick;
    }

    /**
     * Runs only for a judged segment that keeps poise. It returns a table-turn trick or null and
     * commits nothing itself.
     */
    private Trick judgeLayingTrick() {
        if (moshiKameMode) {
            return null;
        }

        if (!lastResult.isPoise()) {
            return null;
        }

        Trick finalTrick = null;
        switch (lastResult.sensingTrick) {
            case bigCup:
            case smallCup:
                if (lastResult.isTableTurning()) {
                    // For example, a turn of 0.9 with a reverse of -0.85 passes both tests and
                    // gives turntableReverseTurntable. A turn of 0.9 alone continues a turntable
                    // committed less than 0.1 s earlier: the same direction gives turntable again,
                    // a changed direction gives the reverse combination.
                    Turn turn = lastResult.updateTableTurn(0.8, true);
                    if (turn.turn >= 0.8 && turn.reverse <= -0.8) {
                        // ターンテーブル→リバースターンテーブル
                        finalTrick = turntableReverseTurntable;
                    } else if (turn.turn >= 0.8 || turn.reverse <= -0.8) {
                        if (lastJudged != null && lastJudged.finalTrick() == turntable && motion.interval < 0.1) {
                            if (lastResult.nowDirection() == lastJudged.direction()) {
                                // ターンテーブル
                                finalTrick = turntable;
                            } else {
                                // ターンテーブルリバースターンテーブル
                                finalTrick = turntableReverseTurntable;
                            }
                        } else {
                            // ターンテーブル
                            finalTrick = turntable;
                        }
                    }
                }

                break;
            case lunar:
            case smallCupLunar:
                if (lastResult.isTableTurning()) {
                    // For a lunar, only the forward turn is read, and 0.8 of it makes
                    // lunarRover360.
                    Turn turn = lastResult.updateTableTurn(0.8, false);
                    if (turn.turn >= 0.8) {
                        // ルナーローバー360
                        finalTrick = lunarRover360;
                    }
                }

                break;
            case baseCup:
                break;
            default:
                break;
        }

        return finalTrick;
    }

    /**
     * True only when the last judged result was a big cup, the motion buffer spans 1.0 to 2.0 s,
     * and there was at most one tap. Exactly one tap is enough. With none, the segment history is
     * searched.
     */
    private boolean isBaseball() {
        if (lastJudged == null) {
            return false;
        }

        if (lastJudged.sensingTrick != bigCup) {
            return false;
        }

        if (motion.interval < baseballMinInterval) {
            return false;
        }

        if (motion.interval > baseballMaxInterval) {
            return false;
        }

        if (taps.size() > 1) {
            return false;
        }

        if (taps.size() == 1) {
            return true;
        }

        TrickResult tt = lastResult.prev;
        boolean isNone = false;

        // Look back to the last big cup for a tap that follows a none result
        while (tt != null && tt.sensingTrick != bigCup) {
            if (isNone) {
                SensorData si = tt.firstItem();
                if (si != null && si.tap()) {
                    return true;
                }
            } else if (tt.isNone()) {
                isNone = true;
            }

            tt = tt.prev;
        }

        return false;
    }

    /**
     * True when the last judged result was a spike and the motion buffer spans 1.0 to 2.0 s, ends
     * included. judgeTrick asks this only for baseCup.
     */
    private boolean isTrapezeAcrobats() {
        if (lastJudged == null) {
            return false;
        }

        if (lastJudged.sensingTrick != Trick.spike) {
            return false;
        }

        if (motion.interval < trapezeMinInterval) {
            return false;
        }

        if (motion.interval > trapezeMaxInterval) {
            return false;
        }

        return true;
    }
}
