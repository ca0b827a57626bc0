/*
 * Tests the pause menu that the left soft key opens during play, and the pause that follows when
 * another screen hides the canvas, reading gameState, gamePaused, isHidden and the car's position
 * by reflection.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu in play, and hiding the MIDlet during play. */
public class PauseTest {

    @Test
    public void pauseMenuOpensPagesComesBackResumesAndQuitsToTitle() throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        Phone.press(-6);
        assertEquals(10, Phone.i("gameState"));
        // Help opened from the pause menu returns to the pause menu on -7, not to the main menu.
        Phone.press('8', -5);
        assertEquals(6, Phone.i("gameState"));
        Phone.press(-7);
        assertEquals(10, Phone.i("gameState"));
        // -7 resumes play as state 17 with gamePaused cleared; later '2' wraps to the last pause
        // item, which quits to the title.
        Phone.press(-7);
        assertEquals(17, Phone.i("gameState"));
        assertEquals(0, Phone.i("gamePaused"));
        Phone.press(-6, '2', -5);
        assertEquals(4, Phone.i("gameState"));
    }

    @Test
    public void retryInPracticeRestartsTheLevel() throws Exception {
        Phone.toBriefing(0, 0);
        Phone.play();
        Phone.press('2');
        Phone.dismissTips();
        // -5 on the first pause item restarts the level with the car back at y 768.
        Phone.press(-6, -5);
        Phone.waitFor("gameScreen", 1, 5000);
        assertEquals(1, Phone.i("gameScreen"));
        assertEquals(768, Phone.y());
    }

    @Test
    public void hidingTheMidletDuringPlayPausesTheGameAndItsSound() throws Exception {
        Phone.toBriefing(1, 0);
        Phone.play();
        Phone.press('2');
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing a Form hides the canvas, and the game drops into the pause menu, state 10.
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        assertEquals(10, Phone.i("gameState"));
        assertEquals(1, Phone.i("isHidden"));
        Phone.set("currentSound", -1);
        // While hidden, playMidi starts nothing, so currentSound stays -1, and the car does not
        // move.
        Phone.call("playMidi", 4, false);
        assertEquals(-1, Phone.i("currentSound"));
        int y = Phone.y();
        Thread.sleep(500);
        assertEquals(y, Phone.y());
        // Showing the canvas again clears isHidden but leaves the pause menu open.
        display.setCurrent(Phone.canvas);
        Thread.sleep(500);
        assertEquals(0, Phone.i("isHidden"));
        assertEquals(10, Phone.i("gameState"));
    }
}
