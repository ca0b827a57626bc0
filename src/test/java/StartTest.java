/*
 * Starts the MIDlet without pressing keys and checks that gameState advances by itself from 1 to
 * 2, 3 and 4. At the title, loading has counted at least 84 images in optionSelection and sound 0
 * is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletGoesFromSplashAndLogoThroughLoadingToTitle() throws Exception {
        Phone.start();
        assertEquals(1, Phone.i("gameState"));
        Phone.waitFor("gameState", 2, 6000);
        assertEquals(2, Phone.i("gameState"));
        Phone.waitFor("gameState", 3, 4000);
        Phone.waitFor("gameState", 4, 20000);
        Thread.sleep(500);
        assertEquals(4, Phone.i("gameState"));
        // all 84 images were read from the two archives, each one a step of the loading bar
        assertTrue(Phone.i("optionSelection") >= 84);
        assertEquals(0, Phone.i("currentSound"));
    }
}
