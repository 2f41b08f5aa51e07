/*
 * Stand-in for a phone maker's full-screen canvas API, which can't be had here: a plain lcdui
 * Canvas, so that Ganvas builds and runs on MicroEmulator.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
