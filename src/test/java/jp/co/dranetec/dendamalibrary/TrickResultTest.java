/*
 * Builds TrickResult chains by hand, without samples, and checks series recognition and labels.
 * seriesTrick finds the longest known series ending at a result by walking prevDirect links, and
 * midSeriesTrick finds one whose beginning matches so far. trickKey and trickResId label a result
 * by its series, or else by its final trick, and Robolectric supplies the application resources
 * the string lookup reads.
 */
package jp.co.dranetec.dendamalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Series of tricks, and the label of a result (job 19).
 */
@RunWith(RobolectricTestRunner.class)
public class TrickResultTest {

    /**
     * Judged results, each linked directly to the one before it; the last is returned.
     */
    private static TrickResult chain(Trick... tricks) {
        TrickResult result = null;
        for (Trick trick : tricks) {
            result = next(result, trick, trick);
        }
        return result;
    }

    /**
     * The sensed trick goes to the constructor with prev, and the judged one is set as final.
     * prevDirect is set separately, and series follow prevDirect, as the unlinked case below
     * shows.
     */
    private static TrickResult next(TrickResult prev, Trick sensed, Trick judged) {
        TrickResult result = new TrickResult(sensed, prev);
        result.setFinalTrick(judged);
        result.prevDirect = prev;
        return result;
    }

    /**
     * A wing held level, forehand or backhand.
     */
    private static TrickResult wing(TrickResult prev, boolean backhand) {
        // Appends one still sample with level accel so the wing carries the hand it was held with;
        // -1 g along x reads as backhand.
        TrickResult result = next(prev, Trick.bigWing, Trick.bigWing);
        result.append(new Player().hold(1, 20, 0, 0, 0, backhand ? -1 : 1, 0, 0));
        return result;
    }

    @Test
    public void theLongestSeriesEndingInTheResultIsFound() {
        // Big cup then spike is a two-step series, and the four steps given make around the world.
        assertEquals(Trick.aroundTheVillage, chain(Trick.bigCup, Trick.spike).seriesTrick());
        assertEquals(Trick.aroundTheWorld, chain(Trick.smallCup, Trick.bigCup, Trick.baseCup, Trick.spike).seriesTrick());
        // Order matters: spike then big cup is no series, and a single trick is none either.
        assertNull(chain(Trick.spike, Trick.bigCup).seriesTrick());
        assertNull(chain(Trick.spike).seriesTrick());
        TrickResult unlinked = next(chain(Trick.bigCup), Trick.spike, Trick.spike);
        unlinked.prevDirect = null;
        assertNull(unlinked.seriesTrick());
    }

    @Test
    public void aSeriesUnderWayIsFoundByItsBeginning() {
        TrickResult result = chain(Trick.smallCup, Trick.bigCup, Trick.baseCup);
        // Three of the four steps are not yet a series, but they begin one.
        assertNull(result.seriesTrick());
        assertEquals(Trick.aroundTheWorld, result.midSeriesTrick());
        assertNull(chain(Trick.bigCup, Trick.smallCup).midSeriesTrick());
    }

    @Test
    public void reverseAroundTheWorldMatchesWhatWasSensedBeforeItsLastStep() {
        TrickResult result = next(null, Trick.smallCupLunar, Trick.oneTurnLunar);
        result = next(result, Trick.lunar, Trick.lunarFlip);
        result = next(result, Trick.lighthouse, Trick.lighthouseFlip);
        // The earlier steps match by their sensed trick, and the last step matches by its final
        // one. Airplane sensed but falling in judged completes the series, while the swapped pair
        // does not.
        assertEquals(Trick.reverseAroundTheWorld, next(result, Trick.airplane, Trick.fallingIn).seriesTrick());
        assertNull(next(result, Trick.fallingIn, Trick.airplane).seriesTrick());
    }

    @Test
    public void aroundTheClockTakesTheWingsOnAlternateHands() {
        TrickResult alternate = chain(Trick.bird);
        alternate = next(wing(alternate, false), Trick.underbird, Trick.underbird);
        // The series is bird, forehand wing, underbird, backhand wing, bird. The same pattern with
        // both wings forehand gives no series.
        assertEquals(Trick.aroundClock, next(wing(alternate, true), Trick.bird, Trick.bird).seriesTrick());

        TrickResult sameHand = chain(Trick.bird);
        sameHand = next(wing(sameHand, false), Trick.underbird, Trick.underbird);
        assertNull(next(wing(sameHand, false), Trick.bird, Trick.bird).seriesTrick());
    }

    @Test
    public void theLabelIsTheSeriesOrTheFinalTrick() {
        TrickResult series = chain(Trick.bigCup, Trick.spike);
        assertEquals("aroundTheVillage", series.trickKey());
        assertEquals("Around the village", RuntimeEnvironment.getApplication().getString(series.trickResId()));
        TrickResult single = chain(Trick.smallCup);
        assertEquals("smallCup", single.trickKey());
        assertEquals("Small cup", RuntimeEnvironment.getApplication().getString(single.trickResId()));
        // A result with no final trick has an empty key and resource id 0.
        TrickResult unjudged = new TrickResult(Trick.approx, null);
        assertEquals("", unjudged.trickKey());
        assertEquals(0, unjudged.trickResId());
    }
}
