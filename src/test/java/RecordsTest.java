/*
 * Checks the saved records: the high score table in recordLevels, recordTimes and recordBuses, the
 * unlocked count in byte 0 of record 2 and the sound setting in byte 0 of record 1. findRank
 * decides whether resultLevel and resultTime earn a row, and insertScore puts them there.
 * saveScores and loadRecord write the store and read it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting, and the records that survive a restart. */
public class RecordsTest {

    @Test
    public void quitSavesTheRecordsAndEndsTheMidlet() throws Exception {
        Phone.toTitle();
        Phone.set("unlockedLevels", 3);
        // Menu item 5 quits; the saved count of 3 is read from the store the stopped canvas still
        // holds.
        Phone.press('8', '2', -5);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        assertEquals(3, ((javax.microedition.rms.RecordStore) Phone.get("recordStore")).getRecord(2)[0]);
    }

    @Test
    public void soundTableAndUnlockedLevelsSurviveARestart() throws Exception {
        // A fresh home folder with the file option gives an on-disk record store that starts empty
        // and outlives the restart below.
        File home = new File("target/phone-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.toTitle("--rms", "file");
        Phone.call("resetRecords");
        ((int[]) Phone.get("recordTimes"))[0] = 1234;
        Phone.set("unlockedLevels", 3);
        Phone.call("saveScores");
        // Options, the sound dialog, then '6' and -7 turn sound off and save it.
        Phone.press('8', '2', '2', '2', -5, -5, '6', -7);
        assertEquals(0, Phone.i("sound_Switch"));
        // a new process: the static setting starts from its default again
        Phone.set("sound_Switch", true);
        Phone.toTitle("--rms", "file");
        assertEquals(0, Phone.i("sound_Switch"));
        assertEquals(1234, Phone.at("recordTimes", 0));
        assertEquals(3, Phone.i("unlockedLevels"));
        // In level select the cursor stops at index 2, the last of three unlocked levels, even
        // after a third '6'.
        Phone.press(-7, '8', -5, '6', '6', '6');
        assertEquals(2, Phone.i("menuIndex"));
    }

    @Test
    public void emptyStoreGetsTheDefaultsWhichAFirstClearedLevelBeats() throws Exception {
        Phone.toTitle();
        assertEquals(1, Phone.i("unlockedLevels"));
        assertEquals(4, Phone.i("highlightRow"));
        Phone.set("resultLevel", 0);
        Phone.set("resultTime", 5958);
        // On an empty store the default rows let a first-level time of 5958 rank but not 5959.
        assertTrue((Boolean) Phone.call("findRank"));
        Phone.set("resultTime", 5959);
        assertFalse((Boolean) Phone.call("findRank"));
    }

    @Test
    public void aResultGoesInAtItsRankAndPushesTheRowsBelowDown() throws Exception {
        Phone.toTitle();
        int[] levels = (int[]) Phone.get("recordLevels");
        int[] times = (int[]) Phone.get("recordTimes");
        // rows: level 2 at 100, level 1 at 100, level 1 at 300, level 0 at 100
        levels[0] = 2; times[0] = 100;
        levels[1] = 1; times[1] = 100;
        levels[2] = 1; times[2] = 300;
        levels[3] = 0; times[3] = 100;
        Phone.set("resultLevel", 1);
        Phone.set("resultTime", 200);
        Phone.set("resultBus", 1);
        // Rows go by level downward, then by time upward, so level 1 at 200 lands between level 1
        // at 100 and level 1 at 300, in row 2, and the old row 2 moves down to row 3.
        assertTrue((Boolean) Phone.call("findRank"));
        Phone.call("insertScore");
        assertEquals(2, Phone.i("highlightRow"));
        assertEquals(200, times[2]);
        assertEquals(1, Phone.at("recordBuses", 2));
        assertEquals(300, times[3]);
        assertEquals(1, levels[3]);
        assertEquals(100, times[1]);
        // the table and the unlocked levels read back as they were written
        Phone.set("unlockedLevels", 2);
        Phone.call("saveScores");
        // Clearing a time and the count before loadRecord shows that both come back from the
        // store.
        times[2] = 0;
        Phone.set("unlockedLevels", 1);
        Phone.call("loadRecord");
        assertEquals(200, Phone.at("recordTimes", 2));
        assertEquals(2, Phone.i("unlockedLevels"));
    }
}
