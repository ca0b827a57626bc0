/*
 * Checks the rules under play, partly by calling private helpers through reflection and partly by
 * pressing and holding keys. It covers randomInt and chance, key repeat, a two-page tip, the
 * police chase, walls and the mini-map toggle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the jobs: chance, key repeat, tips, the police chase, walls and the mini-map. */
public class RulesTest {

    @Test
    public void randomIntExcludesItsUpperBoundAndChanceFollowsItsOdds() throws Exception {
        Phone.toTitle();
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 500; i++) {
            // randomInt(2, 5) gives only 2, 3 or 4, and each shows up within 500 draws; with equal
            // bounds it returns that bound, 7.
            int v = (Integer) Phone.call("randomInt", 2, 5);
            assertTrue(v >= 2 && v < 5);
            seen[v] = true;
        }
        assertTrue(seen[2] && seen[3] && seen[4]);
        assertEquals(7, Phone.call("randomInt", 7, 7));
        for (int i = 0; i < 100; i++) {
            // chance(0, 10) is never true and chance(10, 10) always is.
            assertFalse((Boolean) Phone.call("chance", 0, 10));
            assertTrue((Boolean) Phone.call("chance", 10, 10));
        }
    }

    @Test
    public void aHeldKeyRepeatsInPlayUntilReleased() throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        // Held for 1.5 s, '6' turns the bus more than two steps, so the key repeats; after release
        // the heading no longer changes.
        Phone.display().keyPressed('6');
        Thread.sleep(1500);
        Phone.display().keyReleased('6');
        int heading = Phone.at("carHeading", 0);
        assertTrue(String.valueOf(heading), heading > 2);
        Thread.sleep(500);
        assertEquals(heading, Phone.at("carHeading", 0));
    }

    @Test
    public void twoPageTipNeedsTwoPressesThenThePoliceCatchAStandingBus() throws Exception {
        Phone.toBriefing(0, 0);
        // Practice level 2 opens with tip 10, which has two pages: the first -7 keeps it shown,
        // and the second closes it and starts the chase.
        Phone.set("practiceLevel", 2);
        Phone.press(-7);
        assertEquals(10, Phone.i("tip"));
        Phone.press(-7);
        assertEquals(10, Phone.i("tip"));
        Phone.press(-7);
        assertEquals(-1, Phone.i("tip"));
        assertEquals(1, Phone.i("chased"));
        // The bus is never started, so the police catch it and fail screen 7 follows.
        Phone.waitFor("gameScreen", 7, 20000);
        assertEquals(7, Phone.i("gameScreen"));
    }

    @Test
    public void wallsStopTheBus() throws Exception {
        Phone.toBriefing(0, 0);
        Phone.play();
        Phone.press('2');
        Phone.dismissTips();
        // Four '4' presses turn the heading to 12, and the bus drives until a wall stops it
        // between x 96 and 184.
        Phone.press('4', '4', '4', '4', '5', '5');
        assertTrue(Phone.drive((x, y) -> Phone.at("carSpeed", 0) == 0, 20000));
        assertTrue(Phone.x() > 96 && Phone.x() < 184);
    }

    @Test
    public void poundShowsAndHidesTheMiniMapInLevelMode() throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        // '#' shows the map and pauses the timer, and a second '#' undoes both.
        Phone.press('#');
        assertEquals(1, Phone.i("miniMapShown"));
        assertEquals(1, Phone.i("timerPaused"));
        // Painting with the map shown checks that drawing it does not throw.
        MenuTest.pixel(88, 100);
        Phone.press('#');
        assertEquals(0, Phone.i("miniMapShown"));
        assertEquals(0, Phone.i("timerPaused"));
    }
}
