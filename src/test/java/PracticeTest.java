/*
 * Plays practice level 1 through real key presses. stopBeforeLight drives the bus up to the light,
 * brakes, and restarts it at the start of a chosen light phase. The green and red tests then check
 * the win and fail screens, and a third test checks the speed, steering and brake keys one by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Practice mode, level 1: the light, driving, tips, and the win and lose screens. */
public class PracticeTest {

    /** Starts level 1, drives up to the light and stops there, then waits for the phase asked for. */
    static void stopBeforeLight(int phase) throws Exception {
        Phone.toBriefing(0, 0);
        Phone.play();
        // '2' starts the bus, three '5' presses speed it up, and the drive ends once the car's y
        // is below 730.
        Phone.press('2');
        Phone.dismissTips();
        Phone.press('5', '5', '5');
        assertTrue(Phone.drive((x, y) -> y < 730, 20000));
        Phone.press('0');
        assertTrue(Phone.drive((x, y) -> Phone.at("carSpeed", 0) == 0, 5000));
        // Waiting for the phase to change and then to come back makes the bus restart at the start
        // of that phase rather than near its end.
        Phone.drive((x, y) -> Phone.i("lightPhase") != phase, 8000);
        Phone.drive((x, y) -> Phone.i("lightPhase") == phase, 8000);
        Phone.press('2', '5', '5');
    }

    @Test
    public void greenLightThenGoalWinsAndNextLevelFollows() throws Exception {
        stopBeforeLight(0);
        // Below y 690 the bus is past the light; four '6' presses turn the heading from 0 to 4,
        // and the goal is reached beyond x 544.
        assertTrue(Phone.drive((x, y) -> y < 690, 5000));
        Phone.press('6', '6', '6', '6', '5', '5', '5');
        assertEquals(4, Phone.at("carHeading", 0));
        Phone.drive((x, y) -> Phone.i("gameScreen") == 6, 30000);
        assertEquals(6, Phone.i("gameScreen"));
        assertTrue(Phone.x() > 544);
        Phone.press(-7);
        Phone.waitFor("gameScreen", 1, 5000);
        assertEquals(1, Phone.i("practiceLevel"));
    }

    @Test
    public void redLightFailsAndContinuePromptRetriesOrLeaves() throws Exception {
        // In phase 1 the fail screen 7 follows, with the car's y below 704.
        stopBeforeLight(1);
        Phone.drive((x, y) -> Phone.i("gameScreen") == 7, 8000);
        assertEquals(7, Phone.i("gameScreen"));
        assertTrue(Phone.y() < 704);
        // -7 on the fail screen opens the continue prompt, 8, and -7 there retries the same
        // practice level.
        Phone.press(-7);
        assertEquals(8, Phone.i("gameScreen"));
        Phone.press(-7);
        Phone.waitFor("gameScreen", 1, 5000);
        assertEquals(1, Phone.i("gameScreen"));
        assertEquals(0, Phone.i("practiceLevel"));
    }

    @Test
    public void drivingKeysStartSpeedTurnSlowAndBrake() throws Exception {
        Phone.toBriefing(0, 0);
        Phone.play();
        assertEquals(0, Phone.at("carSpeed", 0));
        Phone.press('2');
        // the first start raises the tip that tells to speed up; -7 dismisses it
        assertEquals(1, Phone.i("tip"));
        Phone.press(-7);
        assertEquals(-1, Phone.i("tip"));
        int slow = Phone.at("carSpeed", 0);
        assertTrue(slow > 0);
        Phone.press('5', '5');
        Thread.sleep(500);
        int fast = Phone.at("carSpeed", 0);
        assertTrue(fast > slow);
        Phone.press('8', '8');
        Thread.sleep(500);
        assertTrue(Phone.at("carSpeed", 0) < fast);
        Phone.press('4');
        // Headings wrap over 16 steps: '4' from 0 gives 15, and two '6' presses then give 1.
        assertEquals(15, Phone.at("carHeading", 0));
        Phone.press('6', '6');
        assertEquals(1, Phone.at("carHeading", 0));
        Phone.press('0');
        assertTrue(Phone.drive((x, y) -> Phone.at("carSpeed", 0) == 0, 5000));
        int y = Phone.y();
        Thread.sleep(500);
        assertEquals(y, Phone.y());
    }
}
