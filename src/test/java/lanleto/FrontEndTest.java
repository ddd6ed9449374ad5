/*
 * The tests share one running game started by Phone, so each one first moves the front end to a
 * known node with Phone.at or newCareer and does not rely on what an earlier test left. A test
 * presses keys as a player would, waits for the flow to reach a node, then checks label texts, the
 * node reached, static RaceCanvas state or bytes of the "nfsset" and "nfsdat" records. The
 * after-class hook leaves the game at the language list for later test classes.
 */
package lanleto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The front end's jobs, each tried with the keys a player presses, from a node that Phone.at puts
 * the running game at; the records show the results. Race starts stop at the canvas's request for
 * screen 1 (the race screen is not joined yet).
 */
public class FrontEndTest {
	private static final int BACK = -7;
	/**
	 * Screen 1 and first node 49, the pair Phone.raceRequest returns when a race start is chosen.
	 */
	private static final int[] RACE = { 1, 49 };

	/** Leaves the game as a first run meets it (language list, no race mode) for other tests. */
	@AfterClass
	public static void firstRunAgain() throws Exception {
		Phone.at(0).selectLevel(0, 0);
	}

	/** A new career as command 13 makes it: car 0 with nitro level 1 and 5000 left. */
	private static RaceCanvas newCareer() throws Exception {
		RaceCanvas canvas = Phone.at(7);
		canvas.resetGame();
		canvas.unlock();
		canvas.buyCar((byte) 0);
		// This raises car 0's slot 3 to level 1; that is why the fourth upgrade byte reads 1 in a
		// new career's record.
		canvas.upgrade(0, 3);
		return canvas;
	}

	/** nfsdat up to the upgrades: {selected car, owned 0..3, coins, upgrades of car 0..3 (16)}. */
	private static int[] progress() throws Exception {
		// The bytes after these eight are, in order, the selected car (offset 8), four owned slots
		// (9-12), the coins int (13-16) and sixteen upgrade bytes, so out[5] is the balance.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("nfsdat")));
		in.skipBytes(8);
		int[] out = new int[22];
		out[0] = in.readByte();
		for (int i = 1; i <= 4; i++) {
			out[i] = in.readByte();
		}
		out[5] = in.readInt();
		for (int i = 6; i < 22; i++) {
			out[i] = in.readByte();
		}
		return out;
	}

	/**
	 * The first FIRE must open the popup node and the second must confirm it and land on the back
	 * node; each wait fails the test through assertEquals if the flow stops elsewhere.
	 */
	private static void fireAndPop(RaceCanvas canvas, int popup, int back) throws Exception {
		Phone.fire(canvas);
		assertEquals(popup, Phone.next(canvas, new int[] { popup }));
		Phone.fire(canvas);
		assertEquals(back, Phone.next(canvas, new int[] { back }));
	}

	@Test
	public void optionsToggleMusicVibrationLanguageAndScrollHelp() throws Exception {
		// At the options node the first row toggles music, which the record stores at byte 4 and
		// label 1 shows; byte 6 holds vibration and byte 8 the language index.
		RaceCanvas canvas = Phone.at(10);
		boolean music = RaceCanvas.isMusicEnabled();
		Phone.fire(canvas);
		assertEquals(music ? 0 : 1, Phone.record("nfsset")[4]);
		assertEquals(music ? "Off" : "On", Phone.label(canvas, 1));
		canvas.setSfxEnabled(true);
		assertEquals("On", Phone.label(canvas, 2));
		boolean vibration = RaceCanvas.isVibrationEnabled();
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		assertEquals(vibration ? 0 : 1, Phone.record("nfsset")[6]);
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		// The third row opens the language list (node 11); its second entry stores language 1, and
		// entry 0 chosen from node 11 stores 0 again.
		assertEquals(11, Phone.next(canvas, new int[] { 11 }));
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		assertEquals("back to the options", 10, Phone.next(canvas, new int[] { 10 }));
		assertEquals("French stored", 1, Phone.record("nfsset")[8]);
		Phone.fire(Phone.at(11));
		assertEquals(0, Phone.record("nfsset")[8]);

		canvas = Phone.at(12);
		Thread.sleep(200);
		// Label 65 is the help page counter; DOWN pages forward and stops at the last page.
		assertEquals("1/2", Phone.label(canvas, 65));
		Phone.press(canvas, Canvas.DOWN);
		assertEquals("2/2", Phone.label(canvas, 65));
		Phone.press(canvas, Canvas.DOWN);
		assertEquals("the last page stays", "2/2", Phone.label(canvas, 65));
		Phone.key(canvas, BACK);
		assertEquals(7, Phone.next(canvas, new int[] { 7 }));
	}

	@Test
	public void moreGamesDialogTakesTheKeysAndClosesToTheMenu() throws Exception {
		// UP twice from the menu's first entry reaches the entry that opens the dialog, which then
		// takes RIGHT and DOWN without closing; FIRE closes it back to node 7.
		RaceCanvas canvas = Phone.at(7);
		Phone.press(canvas, Canvas.UP);
		Phone.press(canvas, Canvas.UP);
		Phone.fire(canvas);
		Thread.sleep(200);
		assertTrue(RaceCanvas.isDialogOpenOf(canvas));
		Phone.press(canvas, Canvas.RIGHT);
		Phone.press(canvas, Canvas.DOWN);
		assertTrue("the dialog keeps the keys", RaceCanvas.isDialogOpenOf(canvas));
		Phone.fire(canvas);
		assertEquals(7, Phone.next(canvas, new int[] { 7 }));
		assertFalse(RaceCanvas.isDialogOpenOf(canvas));
	}

	@Test
	public void newGameAsksBeforeOverwritingAndResetEmptiesProgress() throws Exception {
		RaceCanvas canvas = Phone.at(7);
		// After resetGame the main menu's first entry goes straight to node 15; a career with
		// extra coins makes the second entry ask first (node 14).
		canvas.resetGame();
		canvas = Phone.at(7);
		Phone.fire(canvas);
		assertEquals("no career yet: no question", 15, Phone.next(canvas, new int[] { 15 }));
		assertArrayEquals(new int[] { 0, 0, -1, -1, -1, 5000, 0, 0, 0, 1 }, Arrays.copyOf(progress(), 10));

		RaceCanvas.addCoins(700);
		canvas = Phone.at(7);
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		assertEquals(14, Phone.next(canvas, new int[] { 14 }));
		Phone.key(canvas, BACK);
		assertEquals(7, Phone.next(canvas, new int[] { 7 }));
		assertEquals("No keeps the career", 5700, RaceCanvas.getBalance());
		fireAndPop(canvas, 14, 15);
		assertEquals(5000, progress()[5]);

		canvas = Phone.at(10);
		for (int i = 0; i < 4; i++) {
			Phone.press(canvas, Canvas.DOWN);
		}
		fireAndPop(canvas, 16, 7);
		// The reset popup (node 16) empties every owned slot to -1 and locks the game again.
		assertArrayEquals(new int[] { 0, -1, -1, -1, -1, 13500, 0, 0, 0, 0 }, Arrays.copyOf(progress(), 10));
		assertFalse(RaceCanvas.isUnlocked());
	}

	@Test
	public void dealershipBuysWithMoneyOrTradeInAndRefusesTooLittle() throws Exception {
		RaceCanvas canvas = newCareer();
		// newCareer leaves 5000 coins and the BMW; node 25 is the dealership, label 114 the car
		// name and label 5 its price.
		canvas = Phone.at(25);
		assertEquals("Lamborghini Gallardo", Phone.label(canvas, 114));
		assertEquals("$9,000", Phone.label(canvas, 5));
		Phone.fire(canvas);
		assertEquals("5000 + the BMW's 4250 pays for it", 27, Phone.next(canvas, new int[] { 27 }));
		Phone.key(canvas, BACK);
		assertEquals(25, Phone.next(canvas, new int[] { 25 }));
		Phone.press(canvas, Canvas.RIGHT);
		assertEquals(25, Phone.next(canvas, new int[] { 25 }));
		assertEquals("Mitsubishi Lancer Evo X", Phone.label(canvas, 114));
		fireAndPop(canvas, 26, 25);
		assertEquals(2, RaceCanvas.getCurrentCar());
		fireAndPop(canvas, 28, 25);
		int[] record = progress();
		assertEquals(2, record[0]);
		// The Lancer cost 4000 here: 5000 before, 1000 left, with cars 0 and 2 owned and car 2
		// selected.
		assertArrayEquals(new int[] { 0, 2, -1, -1, 1000 }, Arrays.copyOfRange(record, 1, 6));
	}

	@Test
	public void garageMakesACarCurrentAndSellsOne() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas.buyCar((byte) 2);
		canvas = Phone.at(24);
		assertEquals("Mitsubishi Lancer Evo X", Phone.label(canvas, 114));
		Phone.press(canvas, Canvas.RIGHT);
		assertEquals(24, Phone.next(canvas, new int[] { 24 }));
		assertEquals("BMW M3 E92", Phone.label(canvas, 114));
		Phone.fire(canvas);
		// Either the garage (23) or a hint (47) may follow the choice, so both are accepted.
		Phone.next(canvas, new int[] { 23, 47 });
		assertEquals(0, progress()[0]);

		canvas = Phone.at(29);
		Phone.press(canvas, Canvas.LEFT);
		assertEquals(29, Phone.next(canvas, new int[] { 29 }));
		// Node 29 sells a car: label 95 is what the sale pays, and node 30 asks before the sale.
		assertEquals("$2,000", Phone.label(canvas, 95));
		Phone.fire(canvas);
		assertEquals(30, Phone.next(canvas, new int[] { 30 }));
		Phone.fire(canvas);
		Phone.next(canvas, new int[] { 23, 47 });
		assertArrayEquals(new int[] { 0, 0, -1, -1, -1, 3000 }, Arrays.copyOf(progress(), 6));
	}

	@Test
	public void tunerShopBuysUpgradesUpToTheTopLevel() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas = Phone.at(31);
		// Three DOWNs reach the nitro row; label 83 shows the next level's price.
		for (int i = 0; i < 3; i++) {
			Phone.press(canvas, Canvas.DOWN);
		}
		assertEquals("nitro level 2", "$1,000", Phone.label(canvas, 83));
		for (int i = 0; i < 3; i++) {
			// Three purchases take nitro from level 1 to 4 and the balance from 5000 to 500; at
			// the top level the price shows "--" and FIRE gives popup 34.
			fireAndPop(canvas, 32, 31);
		}
		assertEquals("--", Phone.label(canvas, 83));
		fireAndPop(canvas, 34, 31);
		assertEquals("the top level costs nothing more", 500, RaceCanvas.getBalance());
		for (int i = 0; i < 3; i++) {
			Phone.press(canvas, Canvas.UP);
		}
		fireAndPop(canvas, 32, 31);
		// Row 0's upgrade takes the last 500, so the next purchase shows popup 33 instead of 32.
		fireAndPop(canvas, 33, 31);
		int[] record = progress();
		assertEquals(0, record[5]);
		assertArrayEquals(new int[] { 1, 0, 0, 4 }, Arrays.copyOfRange(record, 6, 10));
	}

	@Test
	public void careerShowsLockedEventsAndAsksForTheRace() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas = Phone.at(43);
		Phone.press(canvas, Canvas.RIGHT);
		assertEquals("the Pro Series is locked", 43, Phone.next(canvas, new int[] { 43 }));
		Phone.fire(canvas);
		// The first visit to the event list may show a one-time hint (47) before node 36.
		if (Phone.next(canvas, new int[] { 36, 47 }) == 47) {
			Phone.fire(canvas);
			Phone.next(canvas, new int[] { 36 });
		}
		assertEquals("Harbour Sprint", Phone.label(canvas, 10));
		assertEquals("Locked", Phone.label(canvas, 11));
		assertEquals("2 points to go", Phone.label(canvas, 7));
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		assertArrayEquals(RACE, Phone.raceRequest(canvas));
		assertTrue(canvas.isCareerSelection());
		assertEquals(0, canvas.getCurrentIndex());
		assertEquals(0, canvas.getSelectedRow());
	}

	/**
	 * An event's goals (labels 74 to 76, gold to bronze) as its race type names them: places for
	 * races (0, 1) and the clock (6), its targets in metres for status 2, medals for the speed
	 * trap, the time attack and the duel (3 to 5).
	 */
	@Test
	public void anEventsGoalsShowByItsRaceType() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas = Phone.at(36);
		String[] gold = { "1st place", "1st place", "3 m", "Gold", "Gold", "Gold", "1st place" };
		for (int e = 0; e < gold.length; e++) {
			// Command 33 chooses event e in the list, so label 74 shows that event's gold goal.
			canvas.getScreen().onCommand(33, (short) e);
			assertEquals("event " + e, gold[e], Phone.label(canvas, 74));
		}
		assertEquals("3rd place", Phone.label(canvas, 76));
		// the list draws the chosen event's goals and prize
		String shown = Phone.drawn(canvas, 69);
		// The drawn labels are joined with " | ", so the goals show bronze to gold and then the
		// prize as consecutive pieces.
		assertTrue(shown, shown.indexOf("| 3rd place | 2nd place | 1st place |") > 0 && shown.indexOf("| $1,000 |") > 0);
	}

	@Test
	public void tutorialAndQuickRaceAskForTheRace() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas = Phone.at(10);
		for (int i = 0; i < 3; i++) {
			Phone.press(canvas, Canvas.DOWN);
		}
		Phone.fire(canvas);
		// The third options row leads to node 18, whose FIRE starts the tutorial with index 24
		// current.
		assertEquals(18, Phone.next(canvas, new int[] { 18 }));
		Phone.fire(canvas);
		assertArrayEquals(RACE, Phone.raceRequest(canvas));
		assertTrue(canvas.isTutorialSelection());
		assertEquals(24, canvas.getCurrentIndex());

		canvas = Phone.at(9);
		// In the quick race showroom (node 9) RIGHT moves to car 1, which becomes the selected row
		// of the race request.
		Phone.press(canvas, Canvas.RIGHT);
		assertEquals(9, Phone.next(canvas, new int[] { 9 }));
		assertEquals("Lamborghini Gallardo", Phone.label(canvas, 114));
		Phone.fire(canvas);
		assertArrayEquals(RACE, Phone.raceRequest(canvas));
		assertEquals("the car shown", 1, canvas.getSelectedRow());
		assertTrue("an open event", canvas.isEventAvailable(canvas.getCurrentIndex()));
	}

	@Test
	public void hintsShowOnceAndMessagesPopUpWhenTheirConditionHolds() throws Exception {
		RaceCanvas canvas = newCareer();
		canvas = Phone.at(22);
		assertEquals(47, Phone.next(canvas, new int[] { 47 }));
		// Label 99 holds the hint's text; after it is closed once, a later visit to node 22 skips
		// it.
		assertEquals("Race events earn money and stars. Stars open new events and series.", Phone.label(canvas, 99));
		Phone.fire(canvas);
		assertEquals(22, Phone.next(canvas, new int[] { 22 }));
		canvas = Phone.at(22);
		assertEquals("the hint is shown once", 22, Phone.next(canvas, new int[] { 22, 47 }));

		// Setting event 0's flag bits to 3 raises the message node 46; the loop fires until no
		// message is left.
		canvas.setFlagBit(0, (byte) 3);
		canvas = Phone.at(22);
		assertEquals(46, Phone.next(canvas, new int[] { 46 }));
		assertEquals("New items available!", Phone.label(canvas, 98));
		while (Phone.next(canvas, new int[] { 22, 46 }) == 46) {
			Phone.fire(canvas);
		}
		assertEquals(22, Phone.next(canvas, new int[] { 22 }));
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		RaceCanvas canvas = Phone.at(7);
		Phone.key(canvas, BACK);
		// BACK on the main menu asks to exit (node 17); FIRE ends the game, after which both
		// records start with the int 173.
		assertEquals(17, Phone.next(canvas, new int[] { 17 }));
		Phone.fire(canvas);
		Thread.sleep(500);
		assertFalse(RaceCanvas.isRunningOf(canvas));
		assertEquals(173, new DataInputStream(new ByteArrayInputStream(Phone.record("nfsset"))).readInt());
		assertEquals(173, new DataInputStream(new ByteArrayInputStream(Phone.record("nfsdat"))).readInt());
	}
}
