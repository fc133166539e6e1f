/*
 * Names the trick position a sample shows, and fromData picks one from a SensorData by testing its
 * contact predicates in a fixed priority order, returning at the first that holds. Firm contacts
 * come first, then partial-contact patterns, which aspect and backhand refine where a pattern has
 * a front and a back side. null means no position was recognised.
 */
package jp.co.dranetec.dendamalibrary;

public enum SensingTama {
    bigCup,
    smallCup,
    baseCup,
    spike,

    bigCupBird,
    smallCupBird,
    bigCupUnderbird,
    smallCupUnderbird,

    slipStop,
    backSlipStop,
    handlestall,
    backHandlestall,

    bigWing,
    smallWing,
    backBigWing,
    backSmallWing,
    dragonfly,
    backDragonfly,
    bodyCatch,
    backBodyCatch,
    hanging;

    /**
     * Order matters where predicates overlap: every handlestall reading (base 20 to 59) also
     * passes slipStop (8 to 59), so handlestall must be tested first. For example, bigCup and
     * smallCup both at 30 with spike at 5, horizontal and not backhand, fails every firm test and
     * spikeSide, then matches crosspiece and gives bodyCatch.
     */
    public static SensingTama fromData(SensorData data) {
        if (data.bigCup()) {
            return bigCup;
        }

        if (data.smallCup()) {
            return smallCup;
        }

        if (data.baseCup()) {
            return baseCup;
        }

        if (data.spike()) {
            return spike;
        }

        if (data.spikeSide()) {
            // Only the spike-up and horizontal aspects name a position here; any other aspect ends
            // the search with null and skips the later rules.
            switch(data.aspect()) {
                case spike:
                    return hanging;
                case horizontal:
                    if (data.backhand()) {
                        return backDragonfly;
                    }
                    return dragonfly;
                default:
                    return null;
            }
        }

        if (data.crosspiece()) {
            switch(data.aspect()) {
                case spike:
                    return hanging;
                case horizontal:
                    if (data.backhand()) {
                        return backBodyCatch;
                    }
                    return bodyCatch;
                default:
                    return null;
            }
        }

        if (data.bigCupBird()) {
            return bigCupBird;
        }

        if (data.smallCupBird()) {
            return smallCupBird;
        }

        if (data.bigWing()) {
            // Any aspect other than horizontal, unknown included, counts as under-bird.
            if (data.aspect() != Aspect.horizontal) {
                return bigCupUnderbird;
            } else if (data.backhand()) {
                return backBigWing;
            }
            return bigWing;
        }

        if (data.smallWing()) {
            if (data.aspect() != Aspect.horizontal) {
                return smallCupUnderbird;
            } else if (data.backhand()) {
                return backSmallWing;
            }
            return smallWing;
        }

        if (data.handlestall()) {
            if (data.backhand()) {
                return backHandlestall;
            }
            return handlestall;
        }

        if (data.slipStop()) {
            if (data.backhand()) {
                return backSlipStop;
            }
            return slipStop;
        }

        // A spike-head reading gives null, as does a reading that no rule matches.
        if (data.spikeHead()) {
            return null;
        }

        return null;
    }


}
