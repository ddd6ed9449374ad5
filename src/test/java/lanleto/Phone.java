package lanleto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the game once per test run in MicroEmulator's headless host (records in
 * memory), as a player starts it, and presses keys on the canvas.
 */
final class Phone {
	/**
	 * One game per test run: every test shares this canvas and whatever state earlier tests left
	 * in it.
	 */
	private static RaceCanvas canvas;

	static synchronized RaceCanvas start() throws InterruptedException {
		if (canvas == null) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.ea.nfs.MonkeyApp" });
				}
			});
			// A daemon, so the host's thread does not keep the test run alive after the last test.
			host.setDaemon(true);
			host.start();
			// Up to 200 × 50 ms = 10 s for the MIDlet to make its canvas and first screen; after
			// that the canvas may still be null.
			for (int i = 0; i < 200 && (RaceCanvas.getInstance() == null || RaceCanvas.getInstance().getScreen() == null); i++) {
				Thread.sleep(50);
			}
			canvas = RaceCanvas.getInstance();
		}
		return canvas;
	}

	/**
	 * Puts the front end of the running game (frame timer restarted if the game was halted) at a
	 * node, whatever earlier tests left, and waits for it.
	 */
	static RaceCanvas at(int node) throws InterruptedException {
		start();
		RaceCanvas canvas = RaceCanvas.getInstance();
		// the main menu first, then the node through the flow, so that the screen prepares the
		// node (GameplayScreen.onNodeEnter) before it is drawn, as when a player comes to it
		RaceCanvas.setPendingScreen(0, 8);
		if (!RaceCanvas.isRunningOf(canvas)) {
			paint(canvas);
			canvas.resumeGame(); // an ended MIDlet's canvas was hidden, which paused it
			canvas.startTimer();
		}
		Thread.sleep(100);
		waitForNode(canvas, new int[] { 8 });
		ActionTrack track = canvas.getScreen().resources;
		if (track.getListIndex(node) != -1) {
			track.resetChild(track.getListIndex(node)); // its list from the first entry
		}
		// the node's own preparation also before the move: a frame may draw the node between the
		// move and the flow's call of onNodeEnter, and the new screen has no car chosen yet
		canvas.getScreen().onNodeEnter(node);
		track.enterNode(node);
		Thread.sleep(100);
		waitForNode(canvas, new int[] { node });
		return canvas;
	}

	/**
	 * A frame runs only after the last one was painted. The shown canvas is painted by the host;
	 * once an exit has ended the MIDlet, or for a canvas the host never showed, frames are painted
	 * here into an image.
	 */
	private static void paint(final RaceCanvas canvas) {
		try {
			// setCurrent throws once the MIDlet has ended; the frames are then painted by the
			// thread below.
			Display.getDisplay(RaceCanvas.appOf(canvas)).setCurrent(canvas);
			return;
		} catch (RuntimeException ended) {
		}
		Thread painter = new Thread(new Runnable() {
			public void run() {
				Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
				// Stops once another canvas has taken this one's place, so an old painter never
				// drives a newer game.
				while (RaceCanvas.getInstance() == canvas) {
					try {
						if (RaceCanvas.isFramePending()) {
							canvas.paint(g);
						}
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						e.printStackTrace(); // as the host shows a failed paint, and goes on
					}
				}
			}
		});
		painter.setDaemon(true);
		painter.start();
	}

	/**
	 * After a race start was chosen: waits for the flow to hand the canvas a screen switch, with
	 * the frame loop paused and frames run here one by one so that the request is seen before the
	 * canvas takes it. Returns {screen id, first node}.
	 */
	static int[] raceRequest(RaceCanvas canvas) throws InterruptedException {
		for (int i = 0; i < 200 && !canvas.getScreen().resources.isWaiting(); i++) {
			Thread.sleep(10);
		}
		// The loop is paused so the request stays pending until read; tick(15) then runs one 15 ms
		// frame at a time, up to 300 frames.
		canvas.pauseGame();
		Thread.sleep(60);
		int[] request = RaceCanvas.pendingScreenOf();
		for (int i = 0; i < 300 && request[0] == -1; i++) {
			canvas.tick(15);
			request = RaceCanvas.pendingScreenOf();
		}
		// Resumed even when no request came ({-1, ...}), so later tests find the frame loop
		// running.
		canvas.resumeGame();
		return request;
	}

	/** Waits a moment for the flow to move, then for one of the nodes (see waitForNode). */
	static int next(RaceCanvas canvas, int[] nodes) throws InterruptedException {
		Thread.sleep(150);
		return waitForNode(canvas, nodes);
	}

	/** The text of the current screen's label (layout element kind 4). */
	static String label(RaceCanvas canvas, int id) {
		return canvas.getScreen().getLabelText(id).toString();
	}

	/** The labels (element kind 4) that a layout draws, as the current screen gives them. */
	static String drawn(RaceCanvas canvas, int layout) throws Exception {
		java.lang.reflect.Field table = Animator.class.getDeclaredField("elements");
		table.setAccessible(true);
		short[] e = ((short[][]) table.get(canvas.getScreen().input))[layout];
		StringBuffer out = new StringBuffer();
		// Each element takes 11 shorts: its kind at 0 and its label id at 8.
		for (int i = 0; i < e.length; i += 11) {
			if (e[i] == 4) {
				out.append(label(canvas, e[i + 8])).append(" | ");
			}
		}
		return out.toString();
	}

	static void press(RaceCanvas canvas, int gameAction) throws InterruptedException {
		key(canvas, canvas.getKeyCode(gameAction));
	}

	/** Presses a key by its code: -6 is the left soft key, -7 the right one (back). */
	static void key(RaceCanvas canvas, int code) throws InterruptedException {
		canvas.keyPressed(code);
		// A 60 ms gap after each edge lets a frame see the press before the release.
		Thread.sleep(60);
		canvas.keyReleased(code);
		Thread.sleep(60);
	}

	static void fire(RaceCanvas canvas) throws InterruptedException {
		press(canvas, Canvas.FIRE);
	}

	/** Waits up to ten seconds for the flow to stand at one of the nodes; returns the node. */
	static int waitForNode(RaceCanvas canvas, int[] nodes) throws InterruptedException {
		int node = -1;
		for (int i = 0; i < 200; i++) {
			GameScreen screen = canvas.getScreen();
			try {
				node = screen.resources.currentNode(); // a screen switch may be under way
			} catch (RuntimeException e) {
				node = -1;
			}
			for (int k = 0; k < nodes.length; k++) {
				// A node counts only once the flow is idle there, so callers never act during a
				// move.
				if (node == nodes[k] && !screen.resources.isBusy()) {
					return node;
				}
			}
			Thread.sleep(50);
		}
		// On timeout the last node seen goes back, possibly -1, for the caller's assertion to
		// catch.
		return node;
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// Record ids start at 1; the whole save is the first record.
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}
}
