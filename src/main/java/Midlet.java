/*
 * Creates the game canvas on the first start only, and calls start2 on every start, including
 * resumes.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        canvas.start2();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
