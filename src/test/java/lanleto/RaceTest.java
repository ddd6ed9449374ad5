package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The race screen (screen 1): a quick race starts from the showroom, loads its track and drives
 * (the car drives on by itself, LEFT/RIGHT steer, DOWN brakes); the pause menu's "Quit race"
 * leaves it back to the front end.
 */
public class RaceTest {
	private static final int SOFT_RIGHT = -7;

	private static int node(RaceCanvas canvas) {
		try {
			return canvas.getScreen().resources.currentNode();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Test
	public void quickRaceStartsDrivesAndQuitsToTheMenu() throws Exception {
		RaceCanvas canvas = Phone.at(9);
		Phone.fire(canvas);
		for (int i = 0; i < 300 && !(canvas.getScreen() instanceof RaceScene && node(canvas) == 41); i++) {
			if (node(canvas) == 48) {
				Phone.fire(canvas); // the race type's message before the start lights
			}
			Thread.sleep(50);
		}
		assertTrue(canvas.getScreen() instanceof RaceScene);
		assertEquals(41, node(canvas));
		RaceScene race = (RaceScene) canvas.getScreen();
		int start = race.getPlayer().getTrackPos();
		Thread.sleep(3000);
		assertTrue(race.getPlayer().getTrackPos() != start);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		Phone.key(canvas, SOFT_RIGHT);
		assertEquals(52, Phone.next(canvas, new int[] { 52 }));
		Phone.press(canvas, Canvas.DOWN);
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		// "Quit the race?" is asked only when the race has no place to keep (RaceScene.setShort 46)
		Thread.sleep(300);
		if (node(canvas) == 56) {
			Phone.fire(canvas);
		}
		for (int i = 0; i < 200 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			Thread.sleep(50);
		}
		assertTrue(canvas.getScreen() instanceof GameplayScreen);
		assertTrue(Phone.next(canvas, new int[] { 8, 7, 35, 9 }) >= 7);
	}

	/**
	 * A quick race driven to its end, steering to stay in the middle of the road: contacts with
	 * other cars must not leave the player stopped in a crash (the race would never end); the
	 * results (units 42-47) come and lead back to the front end.
	 */
	@Test
	public void quickRaceRunsToItsResultsAndBackToTheMenu() throws Exception {
		RaceCanvas canvas = Phone.at(9);
		Phone.fire(canvas);
		for (int i = 0; i < 300 && !(canvas.getScreen() instanceof RaceScene && node(canvas) == 41); i++) {
			if (node(canvas) == 48) {
				Phone.fire(canvas);
			}
			Thread.sleep(50);
		}
		assertEquals(41, node(canvas));
		Car player = ((RaceScene) canvas.getScreen()).getPlayer();
		int held = 0;
		for (int i = 0; i < 6000 && node(canvas) == 41; i++) {
			int mid = (player.getMinLateral() + player.getMaxLateral()) / 2;
			int band = (player.getMaxLateral() - player.getMinLateral()) / 6;
			int lateral = player.getLateralPos();
			int want = lateral > mid + band ? Canvas.LEFT : lateral < mid - band ? Canvas.RIGHT : 0;
			if (want != held) {
				if (held != 0) {
					canvas.keyReleased(canvas.getKeyCode(held));
				}
				if (want != 0) {
					canvas.keyPressed(canvas.getKeyCode(want));
				}
				held = want;
			}
			Thread.sleep(50);
		}
		if (held != 0) {
			canvas.keyReleased(canvas.getKeyCode(held));
		}
		int results = node(canvas);
		assertTrue("race ended at unit " + results, results >= 42 && results <= 47);
		for (int i = 0; i < 100 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			Phone.fire(canvas);
			Thread.sleep(200);
		}
		assertTrue(canvas.getScreen() instanceof GameplayScreen);
	}
}
