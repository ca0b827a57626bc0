/*
 * Drives level mode through the canvas's private state: Phone reaches a briefing, keys are
 * pressed, and fields such as money, gameScreen and currentStation are read or forced by
 * reflection. The result helper plays level 1, overwrites the money and jumps straight to screen
 * 3. That lets the win, fail and game-over branches run without driving a whole route.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level mode: the fee, a station stop with boarding, the result screen and name entry. */
public class LevelModeTest {

    @Test
    public void feeIsPaidAndPassengersBoardAtTheFirstStation() throws Exception {
        Phone.toBriefing(1, 0);
        assertEquals(500, Phone.at("money", 0));
        // Level 1 holds 500 at the briefing, and starting play takes a fee of 100, leaving 400.
        Phone.play();
        assertEquals(400, Phone.at("money", 0));
        // '2' starts the bus and two '5' presses speed it up; the drive ends once the car's pixel
        // y is below 1180, then '0' brakes and the test waits for zero speed so the bus halts at
        // the station before '9' opens the doors.
        Phone.press('2', '5', '5');
        assertTrue(Phone.drive((x, y) -> y < 1180, 30000));
        Phone.press('0');
        assertTrue(Phone.drive((x, y) -> Phone.at("carSpeed", 0) == 0, 5000));
        assertEquals(1, Phone.i("atStation"));
        Phone.press('9');
        assertEquals(1, Phone.i("doorsOpen"));
        assertTrue(Phone.drive((x, y) -> Phone.i("passengers") > 0, 10000));
    }

    @Test
    public void theLevelEndsAtTheLastStationWithNobodyAboard() throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        byte[] data = (byte[]) Phone.get("stationData");
        // stationData has seven bytes per station, so length / 7 - 1 is the last index; bytes 1
        // and 2 become pixels as b1 * 16 - 8 and 448 + b2 * 16, shifted left 8 for the car's
        // fixed-point coordinates.
        int last = data.length / 7 - 1;
        ((int[]) Phone.get("carX"))[0] = (data[last * 7 + 1] * 16 - 8) << 8;
        ((int[]) Phone.get("carY"))[0] = (448 + data[last * 7 + 2] * 16) << 8;
        // With nobody aboard, reaching the last station brings screen 3.
        Phone.waitFor("gameScreen", 3, 5000);
        assertEquals(3, Phone.i("gameScreen"));
        assertEquals(last, Phone.i("currentStation"));
    }

    /** Plays level 1 up to its result screen with the money given, then confirms it. */
    static void result(int money) throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        ((int[]) Phone.get("money"))[0] = money;
        // Calling switchScreen(3) directly skips the route; -7 then confirms the result screen.
        Phone.call("switchScreen", 3);
        Phone.press(-7);
    }

    @Test
    public void belowTheFeeIsGameOverAndBelowTheTargetFailsKeepingTheMoney() throws Exception {
        // 99 is below the fee of 100 and gives game over, screen 4; 600 fails with screen 7 and
        // keeps the money in slot 1.
        result(99);
        assertEquals(4, Phone.i("gameScreen"));
        result(600);
        assertEquals(7, Phone.i("gameScreen"));
        assertEquals(600, Phone.at("money", 1));
        // Two -7 presses leave the fail screens for the briefing, and starting from there resets
        // money to 500.
        Phone.press(-7, -7);
        Phone.waitFor("gameScreen", 1, 5000);
        Phone.press(-7);
        assertEquals(500, Phone.at("money", 0));
    }

    @Test
    public void aWinEntersTheNameIntoTheTableAndUnlocksTheNextLevel() throws Exception {
        result(1200);
        assertEquals(5, Phone.i("gameScreen"));
        // '0' clears the second letter to -1; the keys that follow store the name 2, 25, 0 in the
        // top row, which becomes the highlighted row.
        Phone.press('6', '6', -7, '6', -7, '0');
        assertEquals(-1, Phone.at("nameLetters", 1));
        Phone.press('4', -7, -7, -7);
        assertEquals(6, Phone.i("gameScreen"));
        assertArrayEquals(new int[] {2, 25, 0}, ((int[][]) Phone.get("recordNames"))[0]);
        assertEquals(0, Phone.i("highlightRow"));
        // Winning level 1 unlocks level 2, and the count is saved in byte 0 of record 2.
        assertEquals(2, Phone.i("unlockedLevels"));
        assertEquals(2, ((javax.microedition.rms.RecordStore) Phone.get("recordStore")).getRecord(2)[0]);
        Phone.press(-7);
        Phone.waitFor("gameScreen", 1, 5000);
        assertEquals(1, Phone.i("level"));
    }

    @Test
    public void passingTheFourthLevelKeepsFourUnlockedAndEndsTheGame() throws Exception {
        Phone.toBriefing(1, 0);
        // Level index 3 is the fourth level; after the win the unlocked count stays at 4 and the
        // next press ends the game on screen 9.
        Phone.set("unlockedLevels", 4);
        Phone.set("level", 3);
        ((int[]) Phone.get("recordLevels"))[3] = 9;
        Phone.play();
        ((int[]) Phone.get("money"))[0] = 5000;
        Phone.call("switchScreen", 3);
        Phone.press(-7);
        assertEquals(6, Phone.i("gameScreen"));
        assertEquals(4, Phone.i("unlockedLevels"));
        Phone.press(-7);
        assertEquals(9, Phone.i("gameScreen"));
    }
}
