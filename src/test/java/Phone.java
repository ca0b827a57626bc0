import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it as a user: keys in, state out. */
public class Phone {

    public static GameCanvas canvas;

    public static void start(String... rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = rms.length > 0 ? new String[] {"--rms", rms[0], "--appclassloader", "system", "Midlet"}
                : new String[] {"--appclassloader", "system", "Midlet"};
        Headless.main(args);
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
            }
        }
    }

    /** From launch to the title screen, skipping the splash and the logo with a key each. */
    public static void toTitle() throws Exception {
        start();
        press(-5);
        press(-5);
        waitState(4, 20000);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(120);
        }
    }

    public static int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    public static void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    public static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }
}
