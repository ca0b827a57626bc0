/*
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM and drives it through its
 * display. Keys go in as press and release pairs, and state comes out by reflection on the private
 * fields and methods of the GameCanvas found on the display. Every helper works on the static
 * canvas that start sets, so start must run first. The navigation helpers build on each other:
 * toTitle, then toBriefing, then play.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it as a user: keys in, state out. */
public class Phone {

    public static GameCanvas canvas;

    /** Starts the MIDlet as the host does; a canvas left from an earlier start is stopped first. */
    public static void start(String... args) throws Exception {
        if (canvas != null) {
            set("gameState", 100);
            canvas = null;
        }
        // The system class loader option makes the MIDlet use this test's GameCanvas class, so the
        // instanceof check below can match and reflection through GameCanvas.class applies to the
        // shown canvas.
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "Midlet";
        Headless.main(all);
        // Polls every 50 ms for at most 200 rounds, about ten seconds; canvas stays null if no
        // GameCanvas is shown by then.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
            }
        }
    }

    /** From launch to the title screen, skipping the splash and the logo with a key each. */
    public static void toTitle(String... args) throws Exception {
        start(args);
        press(-5, -5);
        waitFor("gameState", 4, 20000);
        Thread.sleep(500);
    }

    /** From the title through mode select (item 0 practice, 1 level mode) to the briefing. */
    public static void toBriefing(int mode, int level) throws Exception {
        toTitle();
        // -7 on the title opens mode select; in level mode '8' and -5 pick item 1, and each '6'
        // steps one level on.
        press(-7);
        if (mode == 1) {
            press('8', -5);
            for (int i = 0; i < level; i++) {
                press('6');
            }
        }
        // Two select presses confirm and lead to the briefing, screen 1.
        press(-5, -5);
        waitFor("gameScreen", 1, 5000);
    }

    /** Briefing to driving: the right soft key starts play, then every tip is dismissed. */
    public static void play() throws Exception {
        press(-7);
        dismissTips();
    }

    public static void dismissTips() throws Exception {
        // Stops after 20 presses so a tip that never clears cannot hang a test; tip -1 means none
        // is shown.
        for (int i = 0; i < 20 && i("tip") > -1; i++) {
            press(-7);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            DisplayAccess display = display();
            // Releasing right after pressing gives a single press with no held-key repeat; the 300
            // ms pause gives the game loop time to act.
            display.keyPressed(key);
            display.keyReleased(key);
            Thread.sleep(300);
        }
    }

    public static void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Returns without failing on timeout; callers assert the value afterwards.
        while (i(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Waits while the game runs, up to ms, until the player's car passes a test. */
    public static boolean drive(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok(x(), y())) {
                return true;
            }
            // Tips are dismissed only on screen 2, so a tip raised mid-drive does not stall the
            // game while the check waits.
            if (i("gameScreen") == 2 && i("tip") > -1) {
                press(-7);
            }
            Thread.sleep(5);
        }
        return false;
    }

    public interface Check {
        boolean ok(int x, int y) throws Exception;
    }

    public static int x() throws Exception {
        // Car coordinates keep 8 fraction bits, so shifting right by 8 gives pixels: 196608 >> 8
        // is 768.
        return at("carX", 0) >> 8;
    }

    public static int y() throws Exception {
        return at("carY", 0) >> 8;
    }

    public static int i(String name) throws Exception {
        Object v = get(name);
        // Boolean fields read as 1 or 0 so flags compare like ints; any other type must be a
        // Number.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public static int at(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(name), index);
    }

    public static Object get(String name) throws Exception {
        // Static fields ignore the instance, so their values outlive a restart in the same JVM.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // The first declared method with that name and argument count is taken; invoke unboxes
            // the boxed arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
