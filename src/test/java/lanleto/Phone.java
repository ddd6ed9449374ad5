package lanleto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the game once per test run in MicroEmulator's headless host (records in
 * memory), as a player starts it, and presses keys on the canvas.
 */
final class Phone {
	private static RaceCanvas canvas;

	static synchronized RaceCanvas start() throws InterruptedException {
		if (canvas == null) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.ea.nfs.MonkeyApp" });
				}
			});
			host.setDaemon(true);
			host.start();
			for (int i = 0; i < 200 && (RaceCanvas.getInstance() == null || RaceCanvas.getInstance().getScreen() == null); i++) {
				Thread.sleep(50);
			}
			canvas = RaceCanvas.getInstance();
		}
		return canvas;
	}

	static void press(RaceCanvas canvas, int gameAction) throws InterruptedException {
		int code = canvas.getKeyCode(gameAction);
		canvas.keyPressed(code);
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
			node = canvas.getScreen().resources.currentNode();
			for (int k = 0; k < nodes.length; k++) {
				if (node == nodes[k] && !canvas.getScreen().resources.isBusy()) {
					return node;
				}
			}
			Thread.sleep(50);
		}
		return node;
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}
}
