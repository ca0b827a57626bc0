/*
 * Checks the menu pages by pressing keys and reading gameState, menuIndex and other canvas fields
 * by reflection, while pixel paints the whole 176 by 208 screen into an off-screen image to check
 * what is drawn and record reads the canvas's record store. Menu items are reached by position:
 * from the title '8' opens the menu at item 0, and '8' and '2' move down and up with wrap-around.
 * So help is item 1, the ranking 2, options 3, recommend 4 and quit 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title, the main menu and the pages it opens. */
public class MenuTest {

    static int pixel(int x, int y) {
        // Painting into a fresh image of the screen's size lets a test sample pixels directly.
        Image img = Image.createImage(176, 208);
        Phone.canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record(int id) throws Exception {
        return ((RecordStore) Phone.get("recordStore")).getRecord(id);
    }

    @Test
    public void titleOpensMenuWhichWrapsAndGoesBack() throws Exception {
        Phone.toTitle();
        assertEquals(0xDCC850, pixel(88, 64));
        Phone.press('8');
        assertEquals(5, Phone.i("gameState"));
        assertEquals(0, Phone.i("menuIndex"));
        // '2' on item 0 wraps to the last of six items, 5.
        Phone.press('2');
        assertEquals(5, Phone.i("menuIndex"));
        Phone.press('8');
        assertEquals(0, Phone.i("menuIndex"));
        // Back from the menu is the title; both -5 and -7 on the title open state 11, where -7
        // returns to the menu.
        Phone.press(-7);
        assertEquals(4, Phone.i("gameState"));
        Phone.press(-5);
        assertEquals(11, Phone.i("gameState"));
        Phone.press(-7);
        assertEquals(5, Phone.i("gameState"));
        Phone.press(-7, -7);
        assertEquals(11, Phone.i("gameState"));
    }

    @Test
    public void helpPagesWrapToTheAboutImageAndGoBack() throws Exception {
        Phone.toTitle();
        Phone.press('8', '8', -5);
        assertEquals(6, Phone.i("gameState"));
        // '4' on the first help page wraps to the last one, 11, which shows the about image.
        Phone.press('4');
        assertEquals(11, Phone.i("menuIndex"));
        assertEquals(0x7850A0, pixel(88, 100));
        Phone.press('6');
        assertEquals(0, Phone.i("menuIndex"));
        Phone.press(-7);
        assertEquals(5, Phone.i("gameState"));
    }

    @Test
    public void rankingShowsTheTableAndGoesBack() throws Exception {
        Phone.toTitle();
        Phone.press('8', '8', '8', -5);
        assertEquals(8, Phone.i("gameState"));
        assertEquals(4, Phone.i("highlightRow"));
        // a digit strip whose 3-pixel cell d is coloured d << 16, and a first row of 1:05:42
        Image digits = Image.createImage(60, 30);
        Graphics g = digits.getGraphics();
        for (int x = 0; x < 60; x++) {
            g.setColor(x / 3 << 16);
            g.fillRect(x, 0, 1, 30);
        }
        ((Image[]) Phone.get("images"))[10] = digits;
        ((int[]) Phone.get("recordTimes"))[0] = 10542;
        // The first row's y is derived from softKeyTop as the table layout places it; each x below
        // falls in one of the six digit cells, and the red byte of the sampled pixel names the
        // strip cell drawn there.
        int y = Phone.i("softKeyTop") / 2 - 30 + 8 + 11 + 3;
        int[] shown = {pixel(92, y), pixel(96, y), pixel(102, y), pixel(106, y), pixel(112, y), pixel(116, y)};
        for (int i = 0; i < 6; i++) {
            assertEquals("digit " + i, new int[] {0, 1, 0, 5, 4, 2}[i], shown[i] >> 16);
        }
        Phone.press(-5);
        assertEquals(5, Phone.i("gameState"));
    }

    @Test
    public void soundOffIsSavedAndSilencesMusic() throws Exception {
        Phone.toTitle();
        // Three '2' presses from item 0 wrap to item 3, the options page, and -5 opens its sound
        // dialog.
        Phone.press('8', '2', '2', '2', -5);
        assertEquals(7, Phone.i("gameState"));
        Phone.press(-5);
        assertEquals(12, Phone.i("gameState"));
        assertEquals(0, Phone.i("optionSelection"));
        // '6' then -7 turns sound off, saves 0 in byte 0 of record 1 and returns to the options
        // page.
        Phone.press('6', -7);
        assertEquals(7, Phone.i("gameState"));
        assertEquals(0, Phone.i("sound_Switch"));
        assertEquals(0, record(1)[0]);
        // currentSound is cleared to -1 so the check after going back shows that the menu started
        // no music.
        Phone.set("currentSound", -1);
        Phone.press(-7);
        assertEquals(5, Phone.i("gameState"));
        assertEquals(-1, Phone.i("currentSound"));
        // Back in options, the dialog now opens on selection 1, and '4' with -7 turns sound on
        // again and saves 1.
        Phone.press('2', '2', '2', -5, -5);
        assertEquals(1, Phone.i("optionSelection"));
        Phone.press('4', -7);
        assertEquals(1, Phone.i("sound_Switch"));
        assertEquals(1, record(1)[0]);
    }

    @Test
    public void dataResetRestoresDefaultsOnlyOnYes() throws Exception {
        Phone.toTitle();
        ((int[]) Phone.get("recordLevels"))[0] = 2;
        Phone.set("unlockedLevels", 3);
        // '8' in options moves to the second item, the data reset, whose dialog opens on selection
        // 1.
        Phone.press('8', '2', '2', '2', -5, '8', -5);
        assertEquals(12, Phone.i("gameState"));
        assertEquals(1, Phone.i("optionSelection"));
        // -7 on selection 1 leaves the records and the unlocked count as they were.
        Phone.press(-7);
        assertEquals(7, Phone.i("gameState"));
        assertEquals(2, Phone.at("recordLevels", 0));
        assertEquals(3, Phone.i("unlockedLevels"));
        // '4' then -7 confirms the reset: row 0's level goes back to 0, one level is unlocked, and
        // 1 is saved in byte 0 of record 2.
        Phone.press('8', -5, '4', -7);
        assertEquals(0, Phone.at("recordLevels", 0));
        assertEquals(1, Phone.i("unlockedLevels"));
        assertEquals(1, record(2)[0]);
    }

    @Test
    public void optionsCursorWrapsOverItsTwoItems() throws Exception {
        Phone.toTitle();
        Phone.press('8', '2', '2', '2', -5);
        // The options cursor has two items, so two '8' presses return to 0 and one '2' wraps to 1.
        Phone.press('8', '8');
        assertEquals(0, Phone.i("menuIndex"));
        Phone.press('2');
        assertEquals(1, Phone.i("menuIndex"));
    }

    @Test
    public void recommendAsksThePlatformToOpenItsPage() throws Exception {
        final String[] asked = new String[1];
        // MicroEmulator reports the platform request as a message, and the listener keeps its
        // text.
        Message.addListener((level, title, text, error) -> asked[0] = text);
        Phone.toTitle();
        Phone.press('8', '2', '2', -5);
        assertEquals(9, Phone.i("gameState"));
        // The left soft key asks for the page; the pause gives the request time to be reported
        // before the check.
        Phone.press(-6);
        Thread.sleep(300);
        assertTrue(asked[0], asked[0].contains("http://wap.publisher.example/"));
        Phone.press(-7);
        assertEquals(5, Phone.i("gameState"));
    }
}
