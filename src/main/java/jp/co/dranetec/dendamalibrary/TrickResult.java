/*
 * Represents one sensed segment of motion: the trick the sensor classified, the samples appended
 * to it, and, once judged, its final trick. Results link backwards through prev, which leads to
 * each earlier result, and through prevDirect, which is set outside this class and skips ahead
 * over results. Series detection walks prevDirect against the tables below, while the context
 * checks (scooping, centrifugal, gunslinger, slip spike, stuntplane, table turning) walk prev.
 * Several checks keep their answer or partial sums in fields, so repeated calls reuse or extend
 * earlier work.
 */
package jp.co.dranetec.dendamalibrary;

public class TrickResult {
    /**
     * Upper bound for the proximity reading at the middle sample of the preceding dragonfly; at 40
     * or more isSlipSpike rejects the spike.
     */
    private static final int flyingPanMin = 40;
    /**
     * Minimum average of the sub-80 proximity readings that lets isSlipSpike accept a spike when
     * the short-list rule does not apply.
     */
    private static final int slipSpikeSmallMid = 15;
    /**
     * Each row is the series trick followed by its steps in performed order. Rows never get longer
     * further down (11 entries down to 3), and the first match wins, so a longer series beats a
     * shorter one with the same ending: aroundTheWorld wins over aroundThePrefecture, which ends
     * baseCup, spike too. midSeriesTrick's early break depends on this order.
     */
    private static final Trick[][] combinations = {
            {Trick.aroundTheGalaxy, Trick.dragonfly, Trick.bird, Trick.smallCup, Trick.bird, Trick.bigCup, Trick.bird, Trick.baseCup, Trick.bird, Trick.earthTurnBird, Trick.oneTurnSpike},
            {Trick.aroundTheGalaxy, Trick.dragonfly, Trick.bird, Trick.bigCup, Trick.bird, Trick.smallCup, Trick.bird, Trick.baseCup, Trick.bird, Trick.earthTurnBird, Trick.oneTurnSpike},
            {Trick.aroundTheGalaxy, Trick.dragonfly, Trick.smallCupBird, Trick.smallCup, Trick.smallCupBird, Trick.bigCup, Trick.smallCupBird, Trick.baseCup, Trick.smallCupBird, Trick.earthTurnBird, Trick.oneTurnSpike},
            {Trick.aroundTheGalaxy, Trick.dragonfly, Trick.smallCupBird, Trick.bigCup, Trick.smallCupBird, Trick.smallCup, Trick.smallCupBird, Trick.baseCup, Trick.smallCupBird, Trick.earthTurnBird, Trick.oneTurnSpike},
            {Trick.aroundUSA, Trick.smallCup, Trick.spike, Trick.earthTurn, Trick.bigCup, Trick.spike, Trick.earthTurn, Trick.baseCup, Trick.spike, Trick.earthTurn},
            {Trick.aroundUSA, Trick.bigCup, Trick.spike, Trick.earthTurn, Trick.smallCup, Trick.spike, Trick.earthTurn, Trick.baseCup, Trick.spike, Trick.earthTurn},
            {Trick.aroundTheCosmos, Trick.dragonfly, Trick.spike, Trick.smallCup, Trick.spike, Trick.bigCup, Trick.spike, Trick.baseCup, Trick.spike},
            {Trick.aroundTheCosmos, Trick.dragonfly, Trick.spike, Trick.bigCup, Trick.spike, Trick.smallCup, Trick.spike, Trick.baseCup, Trick.spike},
            {Trick.aroundOneTurnLunar, Trick.smallCup, Trick.oneTurnLunar, Trick.bigCup, Trick.oneTurnLunar, Trick.fasthandBaseCup, Trick.oneTurnLunar, Trick.fallingIn},
            {Trick.aroundOneTurnLunar, Trick.bigCup, Trick.oneTurnLunar, Trick.smallCup, Trick.oneTurnLunar, Trick.fasthandBaseCup, Trick.oneTurnLunar, Trick.fallingIn},
            {Trick.aroundWingwalker, Trick.smallCup, Trick.bigWing, Trick.bigCup, Trick.bigWing, Trick.baseCup, Trick.bigWing, Trick.spike},
            {Trick.aroundWingwalker, Trick.bigCup, Trick.bigWing, Trick.smallCup, Trick.bigWing, Trick.baseCup, Trick.bigWing, Trick.spike},
            {Trick.aroundEurope, Trick.smallCup, Trick.spike, Trick.bigCup, Trick.spike, Trick.baseCup, Trick.spike},
            {Trick.aroundEurope, Trick.bigCup, Trick.spike, Trick.smallCup, Trick.spike, Trick.baseCup, Trick.spike},
            {Trick.aroundKenflipEurope, Trick.smallCup, Trick.kenflipSpike, Trick.bigCup, Trick.kenflipSpike, Trick.baseCup, Trick.kenflipSpike},
            {Trick.aroundKenflipEurope, Trick.bigCup, Trick.kenflipSpike, Trick.smallCup, Trick.kenflipSpike, Trick.baseCup, Trick.kenflipSpike},
            {Trick.aroundDenmark, Trick.bigCup, Trick.kenflipSmallCup, Trick.fasthandAirplane, Trick.fasthandBaseCup, Trick.downspike},
            {Trick.aroundTheWorld, Trick.smallCup, Trick.bigCup, Trick.baseCup, Trick.spike},
            {Trick.aroundTheWorld, Trick.bigCup, Trick.smallCup, Trick.baseCup, Trick.spike},
            {Trick.aroundGunslinger, Trick.gunslingerSmallCup, Trick.gunslingerBigCup, Trick.gunslingerBaseCup, Trick.gunslingerSpike},
            {Trick.aroundGunslinger, Trick.gunslingerBigCup, Trick.gunslingerSmallCup, Trick.gunslingerBaseCup, Trick.gunslingerSpike},
            {Trick.reverseAroundTheWorld, Trick.smallCupLunar, Trick.lunar, Trick.lighthouse, Trick.fallingIn},
            {Trick.reverseAroundTheWorld, Trick.lunar, Trick.smallCupLunar, Trick.lighthouse, Trick.fallingIn},
            {Trick.aroundJapan, Trick.smallCup, Trick.bigCup, Trick.spike},
            {Trick.aroundJapan, Trick.bigCup, Trick.smallCup, Trick.spike},
            {Trick.birdOverTheValley, Trick.bird, Trick.smallCupBird, Trick.spike},
            {Trick.birdOverTheValley, Trick.smallCupBird, Trick.bird, Trick.spike},
            {Trick.swingBirdOverTheValley, Trick.swingBird, Trick.oneTurnOverTheValley, Trick.oneTurnSpike},
            {Trick.downspikeBaseCupDownspike, Trick.downspike, Trick.baseCup, Trick.downspike},
            {Trick.stuntplaneBuildTheLighthouseStuntplane, Trick.stuntplane, Trick.buildTheLighthouse, Trick.stuntplane},
            {Trick.everest, Trick.underbird, Trick.baseCup, Trick.smallCupUnderbird},
            {Trick.everest, Trick.smallCupUnderbird, Trick.baseCup, Trick.underbird},
            {Trick.aroundTheVillage, Trick.bigCup, Trick.spike},
            {Trick.aroundTheCity, Trick.smallCup, Trick.spike},
            {Trick.aroundTheTown, Trick.dragonfly, Trick.spike},
            {Trick.aroundThePrefecture, Trick.baseCup, Trick.spike},
            {Trick.underbirdOverTheValley, Trick.underbird, Trick.smallCupUnderbird},
            {Trick.underbirdOverTheValley, Trick.smallCupUnderbird, Trick.underbird},
            {Trick.stiltOverTheValley, Trick.stilt, Trick.overTheValleyStilt},
            {Trick.axeOverTheValley, Trick.axe, Trick.overTheValleyAxe},
            {Trick.slipStopSpecialHandlestall, Trick.slipStopSpecial, Trick.handlestall},
            {Trick.slipStopSpecialHandlestall, Trick.handlestall, Trick.slipStopSpecial}
    };
    /**
     * Series whose wing or dragonfly steps must be performed on opposite hand sides; matched by
     * matchTwoSides, with rows likewise ordered by non-increasing length.
     */
    private static final Trick[][] twoSides = {
            {Trick.aroundClock, Trick.bird, Trick.bigWing, Trick.underbird, Trick.bigWing, Trick.bird},
            {Trick.aroundClock, Trick.smallCupBird, Trick.smallWing, Trick.smallCupUnderbird, Trick.smallWing, Trick.smallCupBird},
            {Trick.slipSpikeBackhandSlipSpike, Trick.dragonfly, Trick.slipSpike, Trick.dragonfly, Trick.slipSpike}
    };
    
    /**
     * Phases of isCentrifugalTrick's backward walk: end before anything is seen, down after the
     * first side sense, top after the cup's top trick, up after a side sense that precedes the
     * top.
     */
    private enum CentrifugalLevel {
        end,
        down,
        top,
        up
    }
    
    /**
     * Null until setFinalTrick is called; series matching compares these judged tricks.
     */
    private Trick _finalTrick = null;
    public Trick secondTrick = null;
    /**
     * Both are set outside this class and read by isStill and isPoise against 0.2.
     */
    double stillInterval = 0;
    double poiseInterval = 0;
    /**
     * Stays true while the samples appended so far turn down; once a non-turnDown sample arrives
     * after the interval has grown past zero, it remains false.
     */
    boolean falling = false;
    boolean isNotGesture = false;
    /**
     * Set by setFinalTrick even when the trick passed is null; judgeStuntplaneOrTurnover reads it
     * on the previous result.
     */
    boolean judged = false;
    /**
     * Back link used for series matching and the direct same/opposite, gunslinger and slip spike
     * checks.
     */
    public TrickResult prevDirect = null;
    MotionData motion = new MotionData(null);
    /**
     * Cache for isScoopingTrick; null means not yet computed.
     */
    private Boolean scooping = null;
    /**
     * Cache for isCentrifugalTrick; null means not yet computed.
     */
    private Boolean centrifugal = null;
    /**
     * Created on the first updateTableTurn call; direction() reads the previous result's copy.
     */
    private TableTurn tableTurn = null;
    /**
     * Running gyro x sum and how many samples it covers, so isGunslingerTurn only adds samples
     * appended since its last call.
     */
    private double gyroXSum = 0;
    private int gyroXCount = 0;

    public final Trick sensingTrick;
    /**
     * The result sensed just before this one, or null for the first.
     */
    public final TrickResult prev;

    public Trick finalTrick() {
        return _finalTrick;
    }

    void setFinalTrick(Trick t) {
        _finalTrick = t;
        judged = true;
    }

    double interval() {
        return motion.interval;
    }

    /**
     * Null when no sample has been appended; isEdge and isLarge rely on this to answer false.
     */
    public SensorData firstItem() {
        if (motion.items.size() > 0) {
            return motion.items.get(0);
        } else {
            return null;
        }
    }

    TrickResult(Trick sensing, TrickResult prev) {
        sensingTrick = sensing;
        this.prev = prev;
    }

    void append(SensorData data) {
        if (interval() == 0 || falling) {
            falling = data.movement() == Movement.turnDown;
        }
        motion.append(data);
    }

    /**
     * Turn direction of the previous result: 0 when there is no previous result or it never
     * tracked a table turn, otherwise 1 or -1 as in TableTurn.direction.
     */
    int direction() {
        return prev != null && prev.tableTurn != null ? prev.tableTurn.direction() : 0;
    }
    
    int nowDirection() {
        return tableTurn != null ? tableTurn.direction() : 0;
    }

    /**
     * Returns the first series whose full row ends at this result. Only reverseAroundTheWorld is
     * matched on sensed tricks for its steps before the last, so its middle steps need not be
     * judged.
     */
    public Trick seriesTrick()
    {
        if (prevDirect == null) {
            return null;
        }
        for (Trick[] tricks : combinations) {
            Trick first = tricks[0];
            if (matchTricks(tricks, 0, first == Trick.reverseAroundTheWorld)) {
                return first;
            }
        }
        for (Trick[] tricks : twoSides) {
            Trick first = tricks[0];
            if (matchTwoSides(tricks, 0)) {
                return first;
            }
        }
        return null;
    }

    /**
     * Detects a series still in progress. Pass i drops the last i steps of every row (i from 1 to
     * 9) and matches the remaining prefix ending at this result, so a series nearer completion is
     * found first. Example at i = 1: the aroundTheWorld row of 5 keeps 3 steps (smallCup, bigCup,
     * baseCup) and is tried, while aroundJapan's row of 4 would keep only 2 and stops the scan.
     */
    public Trick midSeriesTrick()
    {
        if (prevDirect == null) {
            return null;
        }
        // The longest row has 11 entries, so this is 10 and the passes run for i from 1 to 9.
        int combiHalfCount = combinations[0].length - 1;
        for (int i = 1; i < combiHalfCount; ++i) {
            int count = -i;
            for (Trick[] tricks : combinations) {
                // Fewer than three remaining steps is too weak a prefix; since later rows are no
                // longer, breaking skips all of them.
                if (tricks.length - 1 + count <= 2) {
                    break;
                }
                Trick first = tricks[0];
                if (matchTricks(tricks, count, first == Trick.reverseAroundTheWorld)) {
                    return first;
                }
            }
            for (Trick[] tricks : twoSides) {
                if (tricks.length - 1 + count <= 2) {
                    break;
                }
                Trick first = tricks[0];
                if (matchTwoSides(tricks, count)) {
                    return first;
                }
            }
        }
        return null;
    }

    /**
     * Compares the row backwards: this result against tricks[len - 1], prevDirect against
     * tricks[len - 2], and so on down to tricks[1]; index 0, the series name, is never compared. A
     * negative offset drops that many trailing steps, and a positive one never matches. A missing
     * link before all steps are checked fails the match.
     */
    private boolean matchTricks(Trick tricks[], int offset, boolean canSense) {
        if (offset > 0) {
            return false;
        }
        int len = tricks.length + offset;
        TrickResult now = this;
        for (int i = 1; i < len; ++i) {
            if (now == null) {
                return false;
            }
            int lastIndex = len - i;
            Trick sense = tricks[lastIndex];
            // With canSense, only the row's true last step, which can be reached only at offset 0,
            // is compared as a judged trick. Example: reverseAroundTheWorld at offset 0 checks
            // fallingIn against the final trick, then lighthouse, lunar and smallCupLunar against
            // sensed tricks.
            if (canSense && lastIndex < tricks.length - 1) {
                if (now.sensingTrick != sense) {
                    return false;
                }
            } else {
                if (now._finalTrick != sense) {
                    return false;
                }
            }
            now = now.prevDirect;
        }
        return true;
    }

    /**
     * Matches the row against judged tricks the same way matchTricks does, and also checks hand
     * sides. The first wing or dragonfly step reached records its backhand flag, and every later
     * such step must have the other flag. A step without samples fails the match.
     */
    private boolean matchTwoSides(Trick tricks[], int offset) {
        if (offset > 0) {
            return false;
        }
        int len = tricks.length + offset;
        TrickResult now = this;
        Boolean right = null;
        for (int i = 1; i < len; ++i) {
            if (now == null) {
                return false;
            }
            Trick sense = tricks[len - i];
            if (now._finalTrick != sense) {
                return false;
            }
            switch (sense) {
                case bigWing:
                case smallWing:
                case dragonfly:
                    SensorData item = now.firstItem();
                    if (item == null) {
                        return false;
                    }
                    if (right != null) {
                        if (item.backhand() == right) {
                            return false;
                        }
                    } else {
                        right = item.backhand();
                    }
                    break;
                default:
                    break;
            }
            now = now.prevDirect;
        }
        return true;
    }

    /**
     * A completed series takes precedence over the single judged trick; an empty key means neither
     * exists.
     */
    public String trickKey() {
        Trick trick = seriesTrick();
        if (trick != null) {
            return trick.name();
        } else if (_finalTrick != null) {
            return _finalTrick.name();
        } else {
            return "";
        }
    }

    /**
     * Same precedence as trickKey, with 0 when there is neither a series nor a judged trick.
     */
    public int trickResId() {
        Trick trick = seriesTrick();
        if (trick != null) {
            return trick.resId;
        } else if (_finalTrick != null) {
            return _finalTrick.resId;
        } else {
            return 0;
        }
    }

    boolean isNone() {
        return sensingTrick.isNone();
    }

    /**
     * True only when this result sensed something and its first sample is an edge sample.
     */
    boolean isEdge() {
        SensorData first = firstItem();
        if (first != null) {
            return sensingTrick.isNone() || !first.isEdge() ? false : true;
        } else {
            return false;
        }
    }

    boolean isApprox() {
        return sensingTrick.isApprox();
    }

    boolean isLarge() {
        SensorData item = firstItem();
        return item != null ? item.isLarge() : false;
    }

    /**
     * Decides whether this result effectively follows a none result, looking past brief results in
     * between. A previous result shorter than the threshold (0.15 for spike, 0.1 otherwise) is
     * looked through when it is an edge, when it is approx (together with one more short edge
     * behind it), or when this result starts with a spike sample and it starts with a big or small
     * cup bird sample. Example: sensing spike, prev approx lasting 0.12, prev.prev none gives
     * true; sensing smallCup with the same prev gives false, because 0.12 is not below 0.1.
     */
    boolean isPreviousNone() {
        if (prev == null) {
            return false;
        }
        if (prev.isNone()) {
            return true;
        }
        double threshold = sensingTrick == Trick.spike ? 0.15 : 0.1;
        if (prev.interval() < threshold) {
            if (prev.isEdge()) {
                return prev.prev.isNone();
            } else if (prev.isApprox()) {
                TrickResult preNow = prev.prev;
                if (preNow.isNone()) {
                    return true;
                } else if (preNow.interval() < threshold) {
                    if (preNow.isEdge()) {
                        return preNow.prev.isNone();
                    }
                }
            }
            // Reached when the previous result was short but neither of the branches above
            // answered true.
            if (firstItem().spike()) {
                SensorData preItem = prev.firstItem();
                if (preItem.bigCupBird() || preItem.smallCupBird()) {
                    TrickResult preNow = prev.prev;
                    if (preNow.isNone()) {
                        return true;
                    } else if (preNow.interval() < threshold) {
                        if (preNow.isEdge()) {
                            return preNow.prev.isNone();
                        }
                    }
                }
            }
        }
        return false;
    }

    boolean inTapInterval()
    {
        return interval() < 0.2;
    }

    boolean isDirectSame() {
        return prevDirect != null && prevDirect.sensingTrick == sensingTrick;
    }

    boolean isDirectOpposite() {
        return prevDirect != null && prevDirect.sensingTrick == sensingTrick.oppositeTrick();
    }

    boolean isStill() {
        return stillInterval >= 0.2;
    }

    boolean isPoise() {
        return poiseInterval >= 0.2;
    }

    /**
     * A result lasting at least 0.3 is long enough to be judged on its own.
     */
    boolean isFinal() {
        return interval() >= 0.3;
    }

    /**
     * Shorter than 0.1, or flagged with isNotGesture, is not treated as a gesture.
     */
    boolean isGesture() {
        return !isNotGesture && interval() >= 0.1;
    }

    /**
     * Applies only to senses that have a scooping cup. Walking back through prev until a none
     * sense, results with the same scooping cup, approx results and edge results are passed over.
     * The first judged result sensed as this trick's scooping stance makes it true, an unjudged
     * stance result is also passed over, and any other sense stops the walk with false.
     */
    boolean isScoopingTrick() {
        if (scooping != null) {
            return scooping;
        }
        Trick t = sensingTrick.scoopingCup();
        if (t == null) {
            return false;
        }
        // Cached as false before walking, so a walk that finds nothing is not repeated.
        scooping = false;
        TrickResult now = prev;
        for (; now != null; now = now.prev) {
            Trick sense = now.sensingTrick;
            if (sense.isNone()) {
                break;
            }
            // May be null, in which case no earlier result can count as the stance.
            Trick scoopingStance = sensingTrick.scoopingStanceTrick();
            Trick scooping = sense.scoopingCup();
            if (scoopingStance == null || sense != scoopingStance) {
                if (scooping != null && scooping == t) {
                    continue;
                } else if (sense.isApprox() || now.isEdge()) {
                    continue;
                }
                break;
            }
            if (now.finalTrick() != null) {
                this.scooping = true;
                break;
            }
        }
        return scooping;
    }

    /**
     * Walking back from prev, expects one or more side senses of this cup, then the cup's top
     * trick, then at least one side sense, then a result with this same sensed trick. Example for
     * bigCup, newest first: sideBigCup, lunar, downBigCup, bigCup gives true. Any other sense, or
     * running out of results, gives false, and either answer is cached.
     */
    boolean isCentrifugalTrick() {
        if (centrifugal != null) {
            return centrifugal;
        }
        centrifugal = false;
        CentrifugalLevel level = CentrifugalLevel.end;
        TrickResult now = prev;
        for (; now != null; now = now.prev) {
            Trick sense = now.sensingTrick;
            switch (level) {
                case end:
                    if (isCentrifugalSide(sense)) {
                        level = CentrifugalLevel.down;
                    } else {
                        return false;
                    }
                    break;

                case down:
                    if (isCentrifugalTop(sense)) {
                        level = CentrifugalLevel.top;
                    } else if (isCentrifugalSide(sense)) {
                        continue;
                    } else {
                        return false;
                    }
                    break;

                case top:
                    if (isCentrifugalSide(sense)) {
                        level = CentrifugalLevel.up;
                    } else {
                        return false;
                    }
                    break;

                case up:
                    if (sense == sensingTrick) {
                        centrifugal = true;
                        return true;
                    } else if (isCentrifugalSide(sense)) {
                        continue;
                    } else {
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Side senses depend on this result's cup; only the three cups have lists, and baseCup has no
     * down variant among them.
     */
    private boolean isCentrifugalSide(Trick sense) {
        switch (sensingTrick) {
            case smallCup:
                switch (sense) {
                    case downSmallCup:
                    case smallCupScoopingGoldfishStance:
                    case sideSmallCup:
                        return true;
                    default:
                        return false;
                }
            case bigCup:
                switch (sense) {
                    case downBigCup:
                    case scoopingGoldfishStance:
                    case sideBigCup:
                        return true;
                    default:
                        return false;
                }
            case baseCup:
                switch (sense) {
                    case baseCupScoopingGoldfishStance:
                    case sideBaseCup:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;

        }
    }

    /**
     * The top trick for each cup: smallCupLunar for smallCup, lunar for bigCup, lighthouse for
     * baseCup.
     */
    private boolean isCentrifugalTop(Trick sense) {
        switch (sensingTrick) {
            case smallCup:
                return sense == Trick.smallCupLunar;
            case bigCup:
                return sense == Trick.lunar;
            case baseCup:
                return sense == Trick.lighthouse;
            default:
                return false;
        }
    }

    /**
     * Only an airplane sense is resolved here. After a side spike it is a stuntplane when that
     * spike followed a none. After a judged spike it is a turnover unless this motion's gyro x
     * shows a gunslinger turn. After an unjudged spike it is a stuntplane when the spike, or a
     * hanging result just before it, followed a none.
     */
    Trick judgeStuntplaneOrTurnover() {
        if (sensingTrick != Trick.airplane) {
            return null;
        }
        if (prev.sensingTrick == Trick.sideSpike) {
            return prev.isPreviousNone() ? Trick.stuntplane : null;
        } else if (prev.sensingTrick == Trick.spike) {
            if (prev.judged) {
                return isGunslingerTurn() ? null : Trick.turnover;
            } else {
                if (prev.isPreviousNone()) {
                    return Trick.stuntplane;
                } else if (prev.prev != null) {
                    TrickResult prev2 = prev.prev;
                    if (prev2.sensingTrick == Trick.hanging) {
                        return prev2.isPreviousNone() ? Trick.stuntplane : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the mean gyro x over all samples has magnitude of at least 300; for example 4
     * samples summing to -1400 give 350. Only samples past gyroXCount are added on each call.
     */
    boolean isGunslingerTurn() {
        int itemCount = motion.items.size();
        if (itemCount <= 0) {
            return false;
        }
        int i = gyroXCount;
        if (i < itemCount) {
            for (; i < itemCount; ++i) {
                gyroXSum += motion.items.get(i).gyro.x;
            }
            gyroXCount = itemCount;
        }
        return (Math.abs(gyroXSum) / itemCount) >= 300;
    }

    /**
     * Needs this result and prevDirect both sensed as spike. Walking back through prev, approx
     * results are skipped and airplane results noted; the first judged result must be a spike with
     * at least one airplane after it, and any other sense fails.
     */
    boolean isGunslinger() {
        if (sensingTrick != Trick.spike) {
            return false;
        }
        if (prevDirect.sensingTrick != Trick.spike) {
            return false;
        }
        boolean existAirplane = false;
        TrickResult now = prev;
        for (; now != null; now = now.prev) {
            if (now.finalTrick() != null) {
                return now.sensingTrick == Trick.spike && existAirplane;
            } else if (now.sensingTrick == Trick.airplane) {
                existAirplane = true;
            } else if (now.isApprox()) {
                continue;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Needs the preceding direct trick to be a judged dragonfly whose middle sample (index 2 of 5)
     * reads below flyingPanMin. Proximity readings under 80 are then collected from the unjudged
     * results back to the next judged one, which must also be a dragonfly.
     */
    boolean isSlipSpike() {
        if (prevDirect.finalTrick() != Trick.dragonfly) {
            return false;
        }
        int dfPoint = prevDirect.motion.items.size() / 2;
        if (prevDirect.motion.items.get(dfPoint).prox.spike() >= flyingPanMin) {
            return false;
        }
        int markCount = 0;
        double continueInterval = 0;
        int markSum = 0;
        TrickResult now = prev;
        for (; now != null; now = now.prev) {
            Trick t = now.finalTrick();
            if (t != null) {
                if (t == Trick.dragonfly) {
                    // With no item below 80 the ball did not slide: its average counts as 0.
                    int ave = markCount > 0 ? markSum / markCount : 0;
                    // 10以上で、かつ10個以下なら強制的にスリップとする
                    if (ave < 10 || markCount > 10) {
                        // Integer average. Example: 4 marks summing 52 average 13 and are
                        // accepted; 12 marks summing 168 average 14, and since there are more than
                        // 10 the average must reach 15, so they are rejected.
                        return ave >= slipSpikeSmallMid;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
            // The interval total is not reset between results, so more than 0.8 across all of them
            // rejects the spike.
            for (SensorData item : now.motion.items) {
                if (item.prox.spike() < 80) {
                    continueInterval += item.interval;
                    if (continueInterval > 0.8) {
                        return false;
                    }
                    markSum += item.prox.spike();
                    ++markCount;
                }
            }
        }
        return false;
    }

    /**
     * A judged result counts at once. Otherwise the walk back over the allowed in-between senses
     * must reach a result with this same sensed trick that is either judged or followed a none.
     * Example: smallCup with prev downSmallCup and a judged smallCup before it gives true.
     */
    boolean isTableTurning()
    {
        if (finalTrick() != null) {
            return true;
        }
        TrickResult now = this.prev;
        for (; now != null; now = now.prev) {
            Trick sense = now.sensingTrick;
            // Other senses between two of the same cup are allowed only for the listed tricks;
            // small cup and small-cup lunar share one list, big cup and lunar the other.
            if (sense != sensingTrick) {
                switch (sensingTrick) {
                    case smallCup:
                    case smallCupLunar:
                        switch (sense) {
                            case approx:
                            case smallCupThumbTrap:
                            case downSmallCup:
                            case sideSmallCup:
                            case smallCupScoopingGoldfishStance:
                                continue;
                            default:
                                return false;
                        }
                    case bigCup:
                    case lunar:
                        switch (sense) {
                            case approx:
                            case thumbTrap:
                            case downBigCup:
                            case sideBigCup:
                            case scoopingGoldfishStance:
                                continue;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            } else {
                if (now.finalTrick() != null) {
                    return true;
                } else if (now.isPreviousNone()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Integrates gyro z over the samples not yet seen, in degrees, where turns is scaled by 360
     * (0.5 becomes 180). On the first call for an unjudged result whose previous result is large
     * or approx, the previous result is brought up to date first and its running and peak degrees
     * are carried over, so one rotation can span both results. Returns the peaks in turns.
     */
    Turn updateTableTurn(double turns, boolean anySide) {
        double degrees = 360 * turns;
        TableTurn table;
        if (tableTurn != null) {
            table = tableTurn;
            // Once the break condition holds, no more samples are integrated; the peaks only grow,
            // so it keeps holding on later calls.
            if (tableTurn.shouldBreak(degrees, anySide)) {
                return tableTurn.turn(anySide);
            }
        } else {
            tableTurn = table = new TableTurn();
            if (finalTrick() == null && (prev.isLarge() || prev.isApprox())) {
                prev.updateTableTurn(turns, anySide);
                if (prev.tableTurn != null) {
                    table.plusDegree = prev.tableTurn.plusDegree;
                    table.minusDegree = prev.tableTurn.minusDegree;
                    table.degree = prev.tableTurn.degree;
                }
            }
        }
        int cnt = motion.items.size();
        // No new samples since the last call, so the stored peaks are returned unchanged.
        if (cnt <= table.count) {
            return table.turn(anySide);
        }
        int i = table.count;
        for (; i < cnt; ++i) {
            SensorData item = motion.items.get(i);
            // A sign change starts a new run, so degree measures only the current uninterrupted
            // rotation. Example: at 100 degrees a sample with z = -50 over 0.02 resets to 0 and
            // ends at -1.
            if ((table.degree > 0 && item.gyro.z < 0) || (table.degree < 0 && item.gyro.z > 0)) {
                table.degree = 0;
            }
            table.degree += item.gyro.z * item.interval;
            if (table.degree > table.plusDegree) {
                table.plusDegree = table.degree;
            } else if (table.degree < table.minusDegree) {
                table.minusDegree = table.degree;
            }
            if (table.shouldBreak(degrees, anySide)) {
                break;
            }
        }
        // Marks every sample as seen, including any after a break.
        table.count = cnt;
        return table.turn(anySide);
    }

    /**
     * Rotation state for one result: samples integrated so far, the current signed run, and the
     * largest positive and most negative runs in degrees.
     */
    private class TableTurn {
        int count = 0;
        double degree = 0;
        double plusDegree = 0;
        double minusDegree = 0;

        /**
         * With anySide both directions must reach degrees, otherwise either one is enough. Example
         * at 180: plus 190 and minus -40 break only when anySide is false.
         */
        boolean shouldBreak(double degrees, boolean anySide) {
            if (anySide) {
                return (plusDegree >= degrees && -minusDegree >= degrees);
            } else {
                return (plusDegree >= degrees || -minusDegree >= degrees);
            }
        }

        /**
         * With anySide both peaks are returned, the minus one still negative; otherwise only the
         * larger magnitude, as a positive value. Example: plus 270 and minus -450 give 1.25 and 0.
         */
        Turn turn(boolean anySide) {
            if (anySide) {
                return new Turn(plusDegree / 360, minusDegree / 360);
            } else if (plusDegree >= -minusDegree) {
                return new Turn(plusDegree / 360, 0);
            } else {
                return new Turn(-minusDegree / 360, 0);
            }
        }

        /**
         * Ties, including no rotation at all, count as -1.
         */
        int direction() {
            return plusDegree > -minusDegree ? 1 : -1;
        }
    }
}
