// Stand-in for Nokia's FullCanvas, which no registry serves: a Canvas that turns full-screen mode on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines key constants such as KEY_SOFTKEY1, which this stub leaves out.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
