package com.ea.nfs;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import lanleto.RaceCanvas;

/**
 * The MIDlet: starts the one RaceCanvas and hands it the display. destroyApp is public and may be
 * called again, since the frame timer calls it on every tick once the canvas stops running.
 */
public class MonkeyApp extends MIDlet {
	private boolean started;
	private boolean destroyed;

	protected void startApp() {
		// A later startApp follows a pause. The canvas and its timer already exist, so the canvas
		// is only shown again and resumed through showNotify.
		if (started) {
			RaceCanvas canvas = RaceCanvas.getInstance();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.showNotify();
			return;
		}
		started = true;
		RaceCanvas.init(this);
		RaceCanvas canvas = RaceCanvas.getInstance();
		// Full screen, so the two soft keys reach keyPressed.
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startGameSession();
		canvas.startTimer();
	}

	protected void pauseApp() {
		RaceCanvas canvas = RaceCanvas.getInstance();
		if (canvas != null) {
			canvas.pauseGame();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Repeat calls return here, so shutdown and notifyDestroyed run once for the life of the
		// MIDlet.
		if (destroyed) {
			return;
		}
		destroyed = true;
		RaceCanvas canvas = RaceCanvas.getInstance();
		if (canvas != null) {
			canvas.shutdown();
		}
		notifyDestroyed();
	}
}
