// Stands in for the phone's Nokia UI class com.nokia.mid.ui.DirectUtils (not served by any registry),
// written on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
