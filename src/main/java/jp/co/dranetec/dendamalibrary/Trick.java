/*
 * Enumerates trick states, each tied to an Android string resource id or to 0, and classifies a
 * SensorData reading into one of them. sensingTrick is the entry point: it tests grip predicates
 * on the reading in a fixed priority order and then, within the first matching grip, picks a trick
 * from the reading's Aspect or spike angle. The instance helpers then work on a trick: aspect()
 * gives back the orientation it implies, the grip predicates sort it into groups, and the mapping
 * methods derive a named variant from a basic cup or spike trick, returning null where no variant
 * exists. The enum keeps no mutable state of its own.
 */
package jp.co.dranetec.dendamalibrary;

public enum Trick {
    /**
     * none is the result when no grip matches or when a matched grip meets an aspect it has no
     * case for; approx is the result when only an approximate cup or spike test holds. Both pass 0
     * instead of a string resource.
     */
    none(0),
    approx(0),
    bigCup(R.string.bigCup),
    smallCup(R.string.smallCup),
    baseCup(R.string.baseCup),
    spike(R.string.spike),
    bigWing(R.string.bigWing),
    smallWing(R.string.smallWing),
    handlestall(R.string.handlestall),
    slipStopSpecial(R.string.slipStopSpecial),
    bird(R.string.bird),
    smallCupBird(R.string.smallCupBird),
    dragonfly(R.string.dragonfly),
    bodyCatch(R.string.bodyCatch),
    lunar(R.string.lunar),
    smallCupLunar(R.string.smallCupLunar),
    lighthouse(R.string.lighthouse),
    airplane(R.string.airplane),
    underbird(R.string.underbird),
    smallCupUnderbird(R.string.smallCupUnderbird),
    axe(R.string.axe),
    smallCupAxe(R.string.smallCupAxe),
    stilt(R.string.stilt),
    smallCupStilt(R.string.smallCupStilt),
    thumbTrap(R.string.thumbTrap),
    smallCupThumbTrap(R.string.smallCupThumbTrap),
    tap(R.string.tap),
    spikeTap(R.string.spikeTap),
    /**
     * Orientation variants that sensingTrick returns for a cup or spike grip whose aspect is not
     * that grip's main case; like the gesture entries below, they carry 0 instead of a resource
     * id.
     */
    downBigCup(0),
    sideBigCup(0),
    downSmallCup(0),
    sideSmallCup(0),
    sideBaseCup(0),
    sideSpike(0),
    scoopingGoldfishStance(R.string.scoopingGoldfishStance),
    smallCupScoopingGoldfishStance(R.string.smallCupScoopingGoldfishStance),
    baseCupScoopingGoldfishStance(R.string.baseCupScoopingGoldfishStance),
    hanging(R.string.hanging),
    gestureBigCup(0),
    gestureSmallCup(0),
    gestureBaseCup(0),
    orbit(R.string.orbit),
    fasthandBaseCup(R.string.fasthandBaseCup),
    trapezeAcrobats(R.string.trapezeAcrobats),
    baseballBigCup(R.string.baseballBigCup),
    baseballSmallCup(R.string.baseballSmallCup),
    baseballBaseCup(R.string.baseballBaseCup),
    baseballSpike(R.string.baseballSpike),
    scoopingGoldfish(R.string.scoopingGoldfish),
    smallCupScoopingGoldfish(R.string.smallCupScoopingGoldfish),
    baseCupScoopingGoldfish(R.string.baseCupScoopingGoldfish),
    freeFallBigCup(R.string.freeFallBigCup),
    freeFallSmallCup(R.string.freeFallSmallCup),
    freeFallBaseCup(R.string.freeFallBaseCup),
    centrifugalForce(R.string.centrifugalForce),
    smallCupCentrifugalForce(R.string.smallCupCentrifugalForce),
    baseCupCentrifugalForce(R.string.baseCupCentrifugalForce),
    bigCupJump(R.string.bigCupJump),
    smallCupJump(R.string.smallCupJump),
    baseCupJump(R.string.baseCupJump),
    turntable(R.string.turntable),
    turntableReverseTurntable(R.string.turntableReverseTurntable),
    pullupSpike(R.string.pullupSpike),
    fasterThanGravity(R.string.fasterThanGravity),
    candleStickSpike(R.string.candleStickSpike),
    oneTurnSpike(R.string.oneTurnSpike),
    flyingTop(R.string.flyingTop),
    curlSpike(R.string.curlSpike),
    birdCurlSpike(R.string.birdCurlSpike),
    slipSpike(R.string.slipSpike),
    slipSpikeBackhandSlipSpike(R.string.slipSpikeBackhandSlipSpike),
    tradespike(R.string.tradespike),
    halfTurnSwapSpike(R.string.halfTurnSwapSpike),
    oneHalfTurnSwapSpike(R.string.oneHalfTurnSwapSpike),
    gunslinger(R.string.gunslinger),
    gunslingerSpike(R.string.gunslingerSpike),
    swingSpike(R.string.swingSpike),
    gunslingerSwingSpike(R.string.gunslingerSwingSpike),
    candleStickInwardSwingSpike(R.string.candleStickInwardSwingSpike),
    downspike(R.string.downspike),
    earthTurn(R.string.earthTurn),
    whirlwind(R.string.whirlwind),
    hangingSpike(R.string.hangingSpike),
    hangingAirplane(R.string.hangingAirplane),
    hangingOneTurnAirplane(R.string.hangingOneTurnAirplane),
    hangingLighthouse(R.string.hangingLighthouse),
    hangingOneTurnLighthouse(R.string.hangingOneTurnLighthouse),
    hangingTwoTurnLighthouse(R.string.hangingTwoTurnLighthouse),
    hangingLunar(R.string.hangingLunar),
    hangingOneTurnLunar(R.string.hangingOneTurnLunar),
    hangingDownspike(R.string.hangingDownspike),
    kenflipBigCup(R.string.kenflipBigCup),
    kenflipSmallCup(R.string.kenflipSmallCup),
    kenflipBaseCup(R.string.kenflipBaseCup),
    kenflipSpike(R.string.kenflipSpike),
    kenflipLighthouse(R.string.kenflipLighthouse),
    gunslingerBigCup(R.string.gunslingerBigCup),
    gunslingerSmallCup(R.string.gunslingerSmallCup),
    gunslingerBaseCup(R.string.gunslingerBaseCup),
    juggleBigCup(R.string.juggleBigCup),
    juggleSmallCup(R.string.juggleSmallCup),
    juggleBaseCup(R.string.juggleBaseCup),
    juggleSpike(R.string.juggleSpike),
    oneTurnLunar(R.string.oneTurnLunar),
    lunarFlip(R.string.lunarFlip),
    lunarHalfTurnBarrelRoll(R.string.lunarHalfTurnBarrelRoll),
    lunarBarrelRoll(R.string.lunarBarrelRoll),
    lunarTreFlip(R.string.lunarTreFlip),
    lunarRover360(R.string.lunarRover360),
    oneTurnLighthouse(R.string.oneTurnLighthouse),
    twoTurnLighthouse(R.string.twoTurnLighthouse),
    lighthouseFlip(R.string.lighthouseFlip),
    doubleLighthouseFlip(R.string.doubleLighthouseFlip),
    buildTheLighthouse(R.string.buildTheLighthouse),
    buildTheOneTurnLighthouse(R.string.buildTheOneTurnLighthouse),
    tapLighthouse(R.string.tapLighthouse),
    oneTurnTapLighthouse(R.string.oneTurnTapLighthouse),
    twoTurnTapLighthouse(R.string.twoTurnTapLighthouse),
    oneTurnAirplane(R.string.oneTurnAirplane),
    twoTurnAirplane(R.string.twoTurnAirplane),
    swirlToAirplane(R.string.swirlToAirplane),
    jstick(R.string.jstick),
    doubleJstick(R.string.doubleJstick),
    tapReverseJstick(R.string.tapReverseJstick),
    oneTurnTapReverseJstick(R.string.oneTurnTapReverseJstick),
    ufo(R.string.ufo),
    swingUFO(R.string.swingUFO),
    theDrill(R.string.theDrill),
    halfTurnSwapAirplane(R.string.halfTurnSwapAirplane),
    fallingIn(R.string.fallingIn),
    oneTurnFallingIn(R.string.oneTurnFallingIn),
    tapFallingIn(R.string.tapFallingIn),
    tapOneTurnFallingIn(R.string.tapOneTurnFallingIn),
    oneTurnTapFallingIn(R.string.oneTurnTapFallingIn),
    oneTurnTapReverseOneTurnFallingIn(R.string.oneTurnTapReverseOneTurnFallingIn),
    fasthandAirplane(R.string.fasthandAirplane),
    stuntplane(R.string.stuntplane),
    oneTurnStuntplane(R.string.oneTurnStuntplane),
    stuntplaneFlip(R.string.stuntplaneFlip),
    swingBird(R.string.swingBird),
    earthTurnBird(R.string.earthTurnBird),
    oneTurnOverTheValley(R.string.oneTurnOverTheValley),
    birdCentrifugalForce(R.string.birdCentrifugalForce),
    oneTurnStilt(R.string.oneTurnStilt),
    stiltFlip(R.string.stiltFlip),
    overTheValleyStilt(R.string.overTheValleyStilt),
    oneTurnAxe(R.string.oneTurnAxe),
    overTheValleyAxe(R.string.overTheValleyAxe),
    helicopter(R.string.helicopter),
    tapBigCup(R.string.tapBigCup),
    tapOn(R.string.tapOn),
    tapIn(R.string.tapIn),
    turnover(R.string.turnover),
    reverseTurnover(R.string.reverseTurnover),
    spacewalk(R.string.spacewalk),
    spacewalkSwapSpike(R.string.spacewalkSwapSpike),
    aroundTheVillage(R.string.aroundTheVillage),
    aroundTheTown(R.string.aroundTheTown),
    aroundTheCity(R.string.aroundTheCity),
    aroundThePrefecture(R.string.aroundThePrefecture),
    aroundJapan(R.string.aroundJapan),
    aroundTheWorld(R.string.aroundTheWorld),
    aroundEurope(R.string.aroundEurope),
    aroundTheCosmos(R.string.aroundTheCosmos),
    aroundUSA(R.string.aroundUSA),
    aroundDenmark(R.string.aroundDenmark),
    aroundTheGalaxy(R.string.aroundTheGalaxy),
    aroundGunslinger(R.string.aroundGunslinger),
    aroundKenflipEurope(R.string.aroundKenflipEurope),
    aroundOneTurnLunar(R.string.aroundOneTurnLunar),
    aroundWingwalker(R.string.aroundWingwalker),
    aroundClock(R.string.aroundClock),
    downspikeBaseCupDownspike(R.string.downspikeBaseCupDownspike),
    reverseAroundTheWorld(R.string.reverseAroundTheWorld),
    stuntplaneBuildTheLighthouseStuntplane(R.string.stuntplaneBuildTheLighthouseStuntplane),
    birdOverTheValley(R.string.birdOverTheValley),
    swingBirdOverTheValley(R.string.swingBirdOverTheValley),
    underbirdOverTheValley(R.string.underbirdOverTheValley),
    everest(R.string.everest),
    stiltOverTheValley(R.string.stiltOverTheValley),
    axeOverTheValley(R.string.axeOverTheValley),
    slipStopSpecialHandlestall(R.string.slipStopSpecialHandlestall);

    /**
     * String resource id for the trick, or 0 for entries built without one: none, approx, and the
     * down, side and gesture variants.
     */
    public final int resId;

    Trick(int resId) {
        this.resId = resId;
    }

    /**
     * Classifies one sensor reading. The grip predicates are tried in this order and the first
     * true one decides the branch, so a reading that meets several, say both bigCup() and
     * smallCup(), is treated as the earlier one. Inside a branch, aspect() picks the trick, with a
     * fallback for aspects the branch does not list. Example: bigCup() true with aspect smallCup
     * gives lunar, while the same aspect under smallCup() gives smallCup. The approximate tests
     * are consulted only after every exact grip has failed.
     */
    public static Trick sensingTrick(final SensorData data) {
        if (data.bigCup()) {
            // Aspects without a case here, unknown included, end in sideBigCup rather than none,
            // so once this grip is confirmed the branch never returns none; the next two cup
            // branches behave the same way with their own side variant.
            switch (data.aspect()) {
                case bigCup: return bigCup;
                case smallCup: return lunar;
                case baseCup: return downBigCup;
                case spike: return thumbTrap;
                case horizontal: return scoopingGoldfishStance;
                default: return sideBigCup;
            }
        } else if (data.smallCup()) {
            switch (data.aspect()) {
                case bigCup: return smallCupLunar;
                case smallCup: return smallCup;
                case baseCup: return downSmallCup;
                case spike: return smallCupThumbTrap;
                case horizontal: return smallCupScoopingGoldfishStance;
                default: return sideSmallCup;
            }
        } else if (data.baseCup()) {
            // Only the baseCup, spike and horizontal aspects are singled out; bigCup and smallCup
            // aspects fall to sideBaseCup together with unknown.
            switch (data.aspect()) {
                case baseCup: return baseCup;
                case spike: return lighthouse;
                case horizontal: return baseCupScoopingGoldfishStance;
                default: return sideBaseCup;
            }
        } else if (data.spike()) {
            // This branch ignores aspect() and splits on the angle alone: 80 or less gives spike,
            // 100 or more gives airplane, and the band between, e.g. 90, gives sideSpike. Both
            // bounds are inclusive, so exactly 80 still counts as spike and exactly 100 as
            // airplane.
            double degree = data.spikeDegree();
            if (degree <= 80) {
                return spike;
            } else if (degree >= 100) {
                return airplane;
            } else {
                return sideSpike;
            }
        } else if (data.spikeSide()) {
            // From this branch through the wing branches, an aspect without a case returns none
            // even though a grip was found.
            switch (data.aspect()) {
                case spike: return hanging;
                case horizontal: return dragonfly;
                default: return none;
            }
        } else if (data.crosspiece()) {
            switch (data.aspect()) {
                case spike: return hanging;
                case horizontal: return bodyCatch;
                default: return none;
            }
        } else if (data.bigCupBird()) {
            switch (data.aspect()) {
                case baseCup: return stilt;
                case spike: return bird;
                default: return none;
            }
        } else if (data.smallCupBird()) {
            switch (data.aspect()) {
                case baseCup: return smallCupStilt;
                case spike: return smallCupBird;
                default: return none;
            }
        } else if (data.bigWing()) {
            switch (data.aspect()) {
                // Cases fall through in pairs: bigCup and baseCup aspects both give underbird,
                // while smallCup and spike aspects both give axe.
                case bigCup:
                case baseCup: return underbird;
                case smallCup:
                case spike: return axe;
                case horizontal: return bigWing;
                default: return none;
            }
        } else if (data.smallWing()) {
            switch (data.aspect()) {
                // The pairing is the reverse of the bigWing branch: bigCup with spike gives
                // smallCupAxe, and smallCup with baseCup gives smallCupUnderbird.
                case bigCup:
                case spike: return smallCupAxe;
                case smallCup:
                case baseCup: return smallCupUnderbird;
                case horizontal: return smallWing;
                default: return none;
            }
        } else if (data.handlestall()) {
            // Any aspect other than baseCup or spike, unknown included, keeps the grip's own trick
            // instead of none; the slipStop branch below follows the same rule with
            // slipStopSpecial.
            switch (data.aspect()) {
                case baseCup:
                case spike: return tap;
                default: return handlestall;
            }
        } else if (data.slipStop()) {
            switch (data.aspect()) {
                case baseCup:
                case spike: return tap;
                default: return slipStopSpecial;
            }
        } else if (data.spikeHead()) {
            // Every listed case falls through to default, so this branch returns spikeTap whatever
            // the aspect is.
            switch (data.aspect()) {
                case unknown:
                case bigCup:
                case smallCup:
                case baseCup:
                case spike:
                case horizontal:
                default: return spikeTap;
            }
        } else if (data.bigCupApprox() ||
                   data.smallCupApprox() ||
                   data.baseCupApprox() ||
                   data.spikeApprox()) {
            return approx;
        } else {
            return none;
        }
    }

    /**
     * Gives the orientation implied by a sensed trick. For tricks that sensingTrick reaches from
     * exactly one aspect case, this returns that aspect, e.g. lunar comes from a big-cup grip with
     * smallCup aspect and maps back to Aspect.smallCup. Tricks reachable from several aspects,
     * such as underbird, axe, tap or handlestall, and every derived trick, fall to unknown.
     * airplane is chosen by spike angle, not by aspect, yet maps to baseCup.
     */
    Aspect aspect() {
        switch(this) {
            case bigCup:
            case smallCupLunar: return Aspect.bigCup;
            case smallCup:
            case lunar: return Aspect.smallCup;
            case baseCup:
            case downBigCup:
            case downSmallCup:
            case airplane:
            case stilt:
            case smallCupStilt: return Aspect.baseCup;
            case spike:
            case thumbTrap:
            case smallCupThumbTrap:
            case lighthouse:
            case hanging:
            case bird:
            case smallCupBird: return Aspect.spike;
            case scoopingGoldfishStance:
            case smallCupScoopingGoldfishStance:
            case baseCupScoopingGoldfishStance:
            case dragonfly:
            case bodyCatch:
            case smallWing:
            case bigWing: return Aspect.horizontal;
            default: return Aspect.unknown;
        }
    }

    boolean isNone() {
        return this == none;
    }

    boolean isApprox() {
        return this == approx;
    }

    /**
     * Groups basic cup, spike, wing, bird, underbird and stance tricks.
     */
    boolean isKenGrip() {
        switch (this) {
            case bigCup:
            case smallCup:
            case baseCup:
            case spike:
            case bigWing:
            case smallWing:
            case bird:
            case smallCupBird:
            case dragonfly:
            case bodyCatch:
            case underbird:
            case smallCupUnderbird:
            case scoopingGoldfishStance:
            case smallCupScoopingGoldfishStance:
            case baseCupScoopingGoldfishStance:
                return true;
            default: return false;
        }
    }

    /**
     * No trick appears in both this list and isKenGrip's, so at most one of the two is true; none,
     * approx, tap, thumbTrap, hanging and the side and down variants are in neither.
     */
    boolean isTamaGrip() {
        switch (this) {
            case lunar:
            case smallCupLunar:
            case lighthouse:
            case airplane:
            case axe:
            case smallCupAxe:
            case stilt:
            case smallCupStilt:
                return true;
            default: return false;
        }
    }

    /**
     * True for exactly the three values that scoopingStanceTrick can return.
     */
    boolean isScoopingGoldfishStance() {
        switch (this) {
            case scoopingGoldfishStance:
            case smallCupScoopingGoldfishStance:
            case baseCupScoopingGoldfishStance:
                return true;
            default: return false;
        }
    }

    /**
     * The variant mappers below share one shape: each is defined only for the basic tricks it
     * lists and returns null for everything else, so a caller has to check the result. This one
     * and the freeFall, kenflip, gunslinger and juggle mappers accept spike as well as the three
     * cups; the scoopingStance, scooping, sideCup, centrifugal and jump mappers cover the cups
     * only.
     */
    Trick baseballTrick() {
        switch (this) {
            case bigCup: return baseballBigCup;
            case smallCup: return baseballSmallCup;
            case baseCup: return baseballBaseCup;
            case spike: return baseballSpike;
            default: return null;
        }
    }

    Trick scoopingStanceTrick() {
        switch (this) {
            case bigCup: return scoopingGoldfishStance;
            case smallCup: return smallCupScoopingGoldfishStance;
            case baseCup: return baseCupScoopingGoldfishStance;
            default: return null;
        }
    }

    Trick scoopingTrick() {
        switch (this) {
            case bigCup: return scoopingGoldfish;
            case smallCup: return smallCupScoopingGoldfish;
            case baseCup: return baseCupScoopingGoldfish;
            default: return null;
        }
    }

    /**
     * Gives the same side variant that sensingTrick returns for a cup grip whose aspect has no
     * case in that branch.
     */
    Trick sideCupTrick() {
        switch (this) {
            case bigCup: return sideBigCup;
            case smallCup: return sideSmallCup;
            case baseCup: return sideBaseCup;
            default: return null;
        }
    }

    Trick centrifugalTrick() {
        switch (this) {
            case bigCup: return centrifugalForce;
            case smallCup: return smallCupCentrifugalForce;
            case baseCup: return baseCupCentrifugalForce;
            default: return null;
        }
    }

    /**
     * spike maps to fasterThanGravity, which has no freeFall prefix in its name.
     */
    Trick freeFallTrick() {
        switch (this) {
            case bigCup: return freeFallBigCup;
            case smallCup: return freeFallSmallCup;
            case baseCup: return freeFallBaseCup;
            case spike: return fasterThanGravity;
            default: return null;
        }
    }

    Trick kenflipTrick() {
        switch (this) {
            case bigCup: return kenflipBigCup;
            case smallCup: return kenflipSmallCup;
            case baseCup: return kenflipBaseCup;
            case spike: return kenflipSpike;
            default: return null;
        }
    }

    Trick gunslingerTrick() {
        switch (this) {
            case bigCup: return gunslingerBigCup;
            case smallCup: return gunslingerSmallCup;
            case baseCup: return gunslingerBaseCup;
            case spike: return gunslingerSpike;
            default: return null;
        }
    }

    Trick juggleTrick() {
        switch (this) {
            case bigCup: return juggleBigCup;
            case smallCup: return juggleSmallCup;
            case baseCup: return juggleBaseCup;
            case spike: return juggleSpike;
            default: return null;
        }
    }

    Trick jumpTrick() {
        switch (this) {
            case bigCup: return bigCupJump;
            case smallCup: return smallCupJump;
            case baseCup: return baseCupJump;
            default: return null;
        }
    }

    /**
     * 大皿と小皿等の対の技を返す
     * 一部の技は一対でないため null を返す場合もある
     * @return 対の技
     */
    Trick oppositeTrick() {
        // The pairs are symmetric: applying oppositeTrick twice returns the starting trick in
        // every non-null case. baseCup and spike have no partner, so they give null like any other
        // unlisted trick.
        switch (this) {
            case bigCup: return smallCup;
            case smallCup: return bigCup;
            case lunar: return smallCupLunar;
            case smallCupLunar: return lunar;
            case bird: return smallCupBird;
            case smallCupBird: return bird;
            case underbird: return smallCupUnderbird;
            case smallCupUnderbird: return underbird;
            case axe: return smallCupAxe;
            case smallCupAxe: return axe;
            case stilt: return smallCupStilt;
            case smallCupStilt: return stilt;
            default: return null;
        }
    }

    /**
     * 技で使っている皿を返す
     * @return 皿の技、該当しない場合は null
     */
    Trick scoopingCup() {
        // Acts as the inverse of scoopingStanceTrick and sideCupTrick for the three cups:
        // bigCup.scoopingStanceTrick() is scoopingGoldfishStance, which maps back to bigCup here.
        // thumbTrap, which sensingTrick returns for a big-cup grip with spike aspect, also
        // resolves to bigCup. sideSpike and the lunar tricks are not listed and give null.
        switch (this) {
            case bigCup:
            case downBigCup:
            case sideBigCup:
            case thumbTrap:
            case scoopingGoldfishStance: return bigCup;
            case smallCup:
            case downSmallCup:
            case sideSmallCup:
            case smallCupThumbTrap:
            case smallCupScoopingGoldfishStance: return smallCup;
            case baseCup:
            case sideBaseCup:
            case baseCupScoopingGoldfishStance: return baseCup;
            default: return null;
        }
    }
}
