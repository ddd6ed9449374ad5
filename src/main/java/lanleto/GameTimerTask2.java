/*
 * Drives the game loop from a java.util.Timer: each run either shuts the MIDlet down or ticks and
 * repaints the canvas.
 */
package lanleto;

import java.util.TimerTask;


final class GameTimerTask2 extends TimerTask {

	private final GameCanvas game;
	private long lastTime;

	GameTimerTask2(GameCanvas game) {
		this.game = game;
		lastTime = System.currentTimeMillis();
	}

	public final void run() {

		if (!GameCanvas.isRunning(game)) {
			GameCanvas.getMidlet(game).destroyApp(true);
			return;
		}

		if (!GameCanvas.isPaused(game) && !GameCanvas.isDialogOpen()) {

			GameCanvas.updateTimer();

			long currentTime = System.currentTimeMillis();
			// The delta spans back to the last tick that ran, paused time included.
			game.tick((int)(currentTime - lastTime));
			lastTime = currentTime;
			game.repaint();
		}
	}
}
