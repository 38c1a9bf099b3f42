// Stands in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas (not served by any registry),
// written on MIDP 2.0: a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
