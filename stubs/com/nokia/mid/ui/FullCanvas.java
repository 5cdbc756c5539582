// Stand-in for Nokia UI's FullCanvas, which no registry serves: a MIDP Canvas that puts itself in
// full-screen mode, so the game draws over the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
