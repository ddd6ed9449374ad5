package lanleto;

import java.util.TimerTask;


/**
 * Timer callback that advances the game one frame per tick, passing the real elapsed milliseconds.
 */
final class GameTimerTask extends TimerTask {
 private final RaceCanvas game;
 
 private long lastTime;
 
 GameTimerTask(RaceCanvas game) {
  this.game = game;
  this.lastTime = System.currentTimeMillis();
 }
 
 public final void run() {
  // Once the canvas stops running the task shuts the MIDlet down.
  if (!RaceCanvas.isRunningOf(this.game)) {
   RaceCanvas.appOf(this.game).destroyApp(true);
   return;
  } 
  if (!RaceCanvas.isPausedOf(this.game) && !RaceCanvas.isFramePending()) {
   RaceCanvas.markFramePending();
   long curTime = System.currentTimeMillis();
   this.game.tick((int)(curTime - this.lastTime));
   // lastTime moves on only for frames that ran, so the first frame after a pause or load gets the
   // whole gap as dt.
   this.lastTime = curTime;
   this.game.repaint();
  } 
 }
}
