/*
 * Small stand-in for the Nokia UI API class of this name, written from its callers in this game
 * (GameCanvas only extends it) and the MIDP 2.0 API; it is not Nokia's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole display. Its arrow, select and soft keys reach keyPressed as
 * the codes -1..-7 the emulated device sends.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
