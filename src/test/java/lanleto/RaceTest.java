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
	/**
	 * The right soft key: in a race it opens the pause menu (node 52).
	 */
	private static final int SOFT_RIGHT = -7;

	private static java.lang.reflect.Field field(String name) throws Exception {
		java.lang.reflect.Field field = RaceScene.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static int node(RaceCanvas canvas) {
		try {
			// Throws while a screen switch is under way; -1 is returned then.
			return canvas.getScreen().resources.currentNode();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Test
	public void quickRaceStartsDrivesAndQuitsToTheMenu() throws Exception {
		RaceCanvas canvas = Phone.at(9);
		Phone.fire(canvas);
		// Up to 300 × 50 ms = 15 s for the race to load and drive (unit 41).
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
		// No key is held, so a moved track position shows the car drives on by itself.
		Thread.sleep(3000);
		assertTrue(race.getPlayer().getTrackPos() != start);
		int lateral = race.getPlayer().getLateralPos();
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		// Speed read after steering, so braking is measured against the speed the car had then.
		int speed = race.getPlayer().speed();
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		assertTrue("LEFT steers", race.getPlayer().getLateralPos() != lateral);
		assertTrue("DOWN brakes", race.getPlayer().speed() < speed);
		// hiding the window pauses the race; back, it shows the pause menu
		canvas.hideNotify();
		int held = race.getPlayer().getTrackPos();
		Thread.sleep(500);
		// While hidden the position must not change.
		assertEquals(held, race.getPlayer().getTrackPos());
		canvas.showNotify();
		// Shown again, the race comes back at the pause menu, not at driving.
		assertEquals(52, Phone.next(canvas, new int[] { 52 }));
		Phone.fire(canvas); // Resume
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		// Restart: the race starts again from its grid, with its cars placed anew
		int reached = race.getPlayer().getTrackPos();
		Phone.key(canvas, SOFT_RIGHT);
		assertEquals(52, Phone.next(canvas, new int[] { 52 }));
		// DOWN from Resume selects Restart.
		Phone.press(canvas, Canvas.DOWN);
		Phone.fire(canvas);
		race = started(canvas);
		int restarted = race.getPlayer().getTrackPos();
		// Back on the grid, behind the position reached before.
		assertTrue(restarted < reached);
		Thread.sleep(1000);
		assertTrue("drives again", race.getPlayer().getTrackPos() > restarted);
		Phone.key(canvas, SOFT_RIGHT);
		assertEquals(52, Phone.next(canvas, new int[] { 52 }));
		Phone.press(canvas, Canvas.DOWN); // from Restart, where the menu was left
		Phone.fire(canvas);
		// "Quit the race?" is asked only when the race has no place to keep (RaceScene.onCommand 46)
		for (int i = 0; i < 200 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			if (node(canvas) == 56) {
				Phone.fire(canvas);
			}
			Thread.sleep(50);
		}
		assertTrue(canvas.getScreen() instanceof GameplayScreen);
		// Any of the listed nodes passes; >= 7 only rejects a timeout's -1.
		assertTrue(Phone.next(canvas, new int[] { 8, 7, 35, 9 }) >= 7);
	}

	/**
	 * At the event list: closes its one-time hint or a message, then starts the event as the
	 * list's entry does (GameplayScreen.onCommand 33 and 34).
	 */
	private static void startEvent(RaceCanvas canvas, int event) throws InterruptedException {
		// At most 20 rounds of 500 ms; stops once the race screen is up or the flow waits to hand
		// over its screen switch.
		for (int i = 0; i < 20 && !(canvas.getScreen() instanceof RaceScene) && !canvas.getScreen().resources.isWaiting(); i++) {
			// 36 is the event list itself; 46 and 47 are closed with FIRE.
			if (Phone.waitForNode(canvas, new int[] { 36, 46, 47 }) == 36) {
				canvas.getScreen().onCommand(33, (short) event);
				canvas.getScreen().onCommand(34, (short) 0);
			} else {
				Phone.fire(canvas);
			}
			Thread.sleep(500);
		}
	}

	/** The race's message before the start lights, as started() read it. */
	private static String message;

	/** Waits for the race to drive (unit 41), closing the race's message before the start lights. */
	private static RaceScene started(RaceCanvas canvas) throws InterruptedException {
		// Up to 600 × 50 ms = 30 s.
		for (int i = 0; i < 600 && !(canvas.getScreen() instanceof RaceScene && node(canvas) == 41); i++) {
			if (node(canvas) == 48) {
				// Read before FIRE closes it; the tests compare it with the race type's rule.
				message = Phone.label(canvas, 112);
				Phone.fire(canvas);
			}
			Thread.sleep(50);
		}
		assertEquals(41, node(canvas));
		return (RaceScene) canvas.getScreen();
	}

	/**
	 * Steers as a player does until the race leaves the driving units: in the middle of the road,
	 * and past a car close ahead on its other side.
	 */
	private static int driveToTheEnd(RaceCanvas canvas, Car player) throws Exception {
		// One bit per car index, so a car seen on many frames counts once (at most 32 cars).
		Car[] cars = (Car[]) field("cars").get(canvas.getScreen());
		int traffic = 0;
		int held = 0;
		// Up to 6000 × 50 ms = 5 minutes of driving.
		for (int i = 0; i < 6000 && node(canvas) == 41; i++) {
			for (int c = 0; c < cars.length; c++) {
				// the traffic (cars of types 4-7) stands ahead of the player; cars of types 5-7
				// are drawn with a car's model (flag 1) when on screen, and gone once the race finds
				// them 20.0 behind (a car placed this frame is measured in the next)
				if (cars[c].isActive() && cars[c].getMode() >= 4 && cars[c].getMode() <= 7) {
					if (cars[c].isOnScreen() && cars[c].hasFlag(1)) {
						traffic |= 1 << c;
					}
					// In 16.16, -1310720 - 196608 is -(20.0 + 3.0): the 3.0 covers the frame in
					// which a car passes 20.0 behind before it is measured.
					assertTrue(cars[c].getMode() == 4 || cars[c].getRelativeDistance() > -1310720 - 196608);
				}
			}
			// With a lateral range of -3.0..3.0, mid is 0 and band 1.0: the car steers only once
			// it is more than 1.0 off the middle.
			int mid = (player.getMinLateral() + player.getMaxLateral()) / 2;
			int band = (player.getMaxLateral() - player.getMinLateral()) / 6;
			Car ahead = player.getLeader();
			// A car ahead within 0.8 sideways (52428) is passed 0.9 (58982) to its other side,
			// held to a 0.1 band (6554).
			if (ahead != null && player.distanceTo(ahead) > 0 && Math.abs(ahead.getLateralPos() - player.getLateralPos()) < 52428) {
				mid = ahead.getLateralPos() > 0 ? ahead.getLateralPos() - 58982 : ahead.getLateralPos() + 58982;
				band = 6554;
			}
			int lateral = player.getLateralPos();
			int want = lateral > mid + band ? Canvas.LEFT : lateral < mid - band ? Canvas.RIGHT : 0;
			// Keys change only when the wanted direction does, so a held key stays down as a
			// player holds it.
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
		// Released so no key stays down for the results or later tests.
		if (held != 0) {
			canvas.keyReleased(canvas.getKeyCode(held));
		}
		// The number of distinct traffic cars drawn with a model.
		return Integer.bitCount(traffic);
	}

	/**
	 * A career's first event driven to its end (contacts with other cars must not leave the
	 * player stopped, or the race would never end), with traffic on the road: the player has run the track's laps, the
	 * place pays the event's prize (1000, halved for each place down), gives its stars (first 7,
	 * second 3, third 1), the race time becomes the track's best time, nfsdat holds them, and the
	 * results lead back to the front end.
	 */
	@Test
	public void careerEventRunsToItsResultsPaysAndSaves() throws Exception {
		RaceCanvas canvas = Phone.start();
		// Clears the career earlier tests left, so balance, flags and saves start known.
		canvas.resetGame();
		canvas.unlock();
		int money = RaceCanvas.getBalance();
		canvas = Phone.at(36);
		startEvent(canvas, 0);
		Car player = started(canvas).getPlayer();
		assertTrue("traffic drawn on the road", driveToTheEnd(canvas, player) > 0);
		int results = node(canvas);
		assertTrue("race ended at unit " + results, results >= 42 && results <= 47);
		int place = player.getPlace();
		// lap 0 is the run from the grid to the line; the race ends in the player's last lap
		assertTrue("lap " + player.getLap() + ", place " + place, player.getLap() >= canvas.getLapCount());
		// Up to 10 s for the results nodes 45-47 before the prize and save are checked.
		for (int i = 0; i < 100 && (node(canvas) < 45 || node(canvas) > 47); i++) {
			Thread.sleep(100);
		}
		int[] prizes = { 1000, 500, 250, 0 };
		int[] stars = { 7, 3, 1, 0 };
		// Place is 0 for first; any place past third uses index 3, which pays nothing.
		assertEquals("place " + place, money + prizes[Math.min(place, 3)], RaceCanvas.getBalance());
		assertEquals(stars[Math.min(place, 3)], RaceCanvas.getFlagBits(0));
		byte[] record = Phone.record("nfsdat");
		// The balance is kept big-endian in bytes 13-16 of the save.
		assertEquals(RaceCanvas.getBalance(), (record[13] & 255) << 24 | (record[14] & 255) << 16 | (record[15] & 255) << 8 | record[16] & 255);
		// The track's best time, big-endian in bytes 91-94.
		int best = (record[91] & 255) << 24 | (record[92] & 255) << 16 | (record[93] & 255) << 8 | record[94] & 255;
		// Only a top-three finish must have written it; above 10000 rules out an unset value.
		assertTrue("best time " + best, place > 2 || best > 10000);
		// the results screen draws the race's outcome, time, medal and prize
		PackedString time = new PackedString(12);
		canvas.formatTime(player.getTime() + player.getExtraTime(), 0, time);
		String medal = place > 2 ? "Event failed | Time | " + time + " | Medal | -"
				: "Event complete | Time | " + time + " | Medal | " + new String[] { "Gold", "Silver", "Bronze" }[place];
		String shown = Phone.drawn(canvas, 66);
		// indexOf > 0 also asks for labels drawn before these.
		assertTrue(shown, shown.indexOf(medal + " |") > 0 && shown.indexOf("| Prize | " + RaceCanvas.appendNumber(prizes[Math.min(place, 3)]) + " |") > 0);
		// FIRE held down as a player may press it through the switch to the front end
		int fire = canvas.getKeyCode(Canvas.FIRE);
		// Up to 5000 press and release pairs 5 ms apart; presses during the switch must not stop
		// it.
		for (int i = 0; i < 5000 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			canvas.keyPressed(fire);
			canvas.keyReleased(fire);
			Thread.sleep(5);
		}
		assertTrue(canvas.getScreen() instanceof GameplayScreen);
	}

	/**
	 * The Street Series' final (event 7, a speed trap) won with gold after seven gold events: its
	 * message says its rule; its HUD line shows the track's best total and this race's total, which
	 * the results show as the total the medal was given for and which becomes the track's best; its
	 * stars make 24, and back in the front end the rating-up popup shows the new rating.
	 */
	@Test
	public void aFinalWonRaisesTheRatingInTheFrontEnd() throws Exception {
		RaceCanvas canvas = Phone.start();
		canvas.resetGame();
		canvas.unlock();
		for (int e = 0; e < 7; e++) {
			// Events 0-6 won with gold, as the final asks.
			canvas.setFlagBit(e, (byte) 7);
		}
		RaceCanvas.addCoins(100000);
		// The coins added above cover the purchase.
		canvas.buyCar((byte) 3); // the fastest car, for the speed trap's gold
		canvas = Phone.at(36);
		startEvent(canvas, 7);
		RaceScene race = started(canvas);
		assertEquals("Pass each speed trap as fast as you can: the speeds add up to your total.", message);
		// Set after the race has started, so the HUD reads it as the track's record.
		canvas.updateBestMax(100); // the track's best total from an earlier race
		// Label 103 is the HUD line: Total is 0 before the first trap.
		assertEquals("Record 100 Total 0", Phone.label(canvas, 103));
		driveToTheEnd(canvas, race.getPlayer());
		for (int i = 0; i < 100 && (node(canvas) < 45 || node(canvas) > 47); i++) {
			Thread.sleep(100);
		}
		assertEquals("gold", 7, RaceCanvas.getFlagBits(7));
		int total = 0;
		int[] traps = (int[]) field("checkpointSpeeds").get(race);
		for (int t = 0; t < traps.length; t++) {
			total += traps[t];
		}
		String shown = Phone.drawn(canvas, 66);
		// The traps' speeds are summed as stored, then shown in display units.
		total = RaceCanvas.toDisplayUnits(total);
		// A total above 100 replaces the record, so Record and Total show the same number.
		assertTrue(shown, total > 100 && shown.startsWith("Record " + total + " Total " + total + " | ")
				&& shown.indexOf("| Speed total | " + total + " ") > 0);
		for (int i = 0; i < 20 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			if (canvas.getScreen() instanceof RaceScene) {
				Phone.fire(canvas);
			}
			// FIRE once a second while the race screen still shows its results.
			Thread.sleep(1000);
		}
		assertEquals(48, Phone.waitForNode(canvas, new int[] { 48 }));
		assertEquals("Bronze rating in Street Series", Phone.label(canvas, 129));
	}

	/**
	 * A career whose events before the given one are won, at that event's start as the event list
	 * starts it, past the race type's message.
	 */
	private static RaceScene careerRace(int event) throws Exception {
		RaceCanvas canvas = Phone.start();
		canvas.resetGame();
		canvas.unlock();
		for (int e = 0; e < event; e++) {
			canvas.setFlagBit(e, (byte) 7);
		}
		canvas = Phone.at(36);
		startEvent(canvas, event);
		RaceScene race = started(canvas);
		// Up to 1.5 s for a message that appears only after the race screen is up.
		for (int i = 0; i < 30 && node(canvas) != 48; i++) {
			Thread.sleep(50); // the message of a race type that starts without the lights
		}
		if (node(canvas) == 48) {
			Phone.fire(canvas);
		}
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		return race;
	}

	/** Waits for the race's results (nodes 45-47); returns the unit the race ended in (42-44). */
	private static int results(RaceCanvas canvas) throws InterruptedException {
		int end = -1;
		for (int i = 0; i < 300 && (node(canvas) < 45 || node(canvas) > 47); i++) {
			end = node(canvas) >= 42 && node(canvas) <= 44 ? node(canvas) : end;
			Thread.sleep(50);
		}
		return end;
	}

	/** The racers other than the player, placed before the line on their last lap but one. */
	private static Car[] racers(RaceScene race) throws Exception {
		Car[] cars = (Car[]) field("cars").get(race);
		// Room for three opponents; a slot not filled stays null.
		Car[] racers = new Car[3];
		for (int c = 0, n = 0; c < cars.length; c++) {
			if (cars[c].isActive() && cars[c].isRacer() && cars[c] != race.getPlayer()) {
				racers[n++] = cars[c];
			}
		}
		return racers;
	}

	/** Puts a car the given distance before the line, armed to count the lap it then ends. */
	private static void beforeTheLine(Car car, int distance, int lap) {
		// Each call adds one lap, up to lap - 1: for lap 1 the count stays 0.
		while (car.getLapCount() < lap - 1) {
			car.resetLapTimer();
		}
		// Track positions run to the line at its length, so length - distance is that far before
		// it.
		car.placeAt(car.getTrack().getLength() - distance, car.getLateralPos());
		// Armed, so crossing the line ends a lap.
		car.setLapArmed(true);
	}

	/**
	 * On the grid every racer, in the back row or not, runs the player's first lap (they are all
	 * spread ahead of the line); a racer backing up (more than 4.0 ahead of a stopped player) ends
	 * no lap; a racer dropped from the race frees its car for the traffic and takes the last place.
	 */
	@Test
	public void lapsCountFromTheGridAndOnlyAcrossTheLine() throws Exception {
		RaceScene race = careerRace(0);
		RaceCanvas canvas = RaceCanvas.getInstance();
		Car player = race.getPlayer();
		Car[] racers = racers(race);
		for (int r = 0; r < 3; r++) {
			assertEquals(player.getLapCount(), racers[r].getLapCount());
		}
		// DOWN held keeps the player stopped at 300.0 while the racers stand 8.0, 10.0 and 12.0
		// ahead: more than 4.0, so they back up.
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		player.placeAt(300 << 16, player.getLateralPos());
		for (int r = 0; r < 3; r++) {
			racers[r].placeAt(308 + 2 * r << 16, racers[r].getLateralPos());
		}
		Thread.sleep(3000);
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		for (int r = 0; r < 3; r++) {
			// Backing up, none of them ends a lap.
			assertEquals(0, racers[r].getLapCount());
		}
		racers[0].despawn();
		assertTrue(!racers[0].isActive());
		// One frame or more for the places to be worked out again.
		Thread.sleep(200);
		assertEquals("a dropped racer takes the last place", 3, racers[0].getPlace());
	}

	/**
	 * In an elimination (race type 2) the last car is out when the car before it ends the lap: the
	 * player, last when the third car ends lap 1, is out and the race ends without a medal; with no
	 * lap driven, the track's best lap stays.
	 */
	@Test
	public void inAnEliminationTheLastCarIsOutWhenTheOneBeforeItEndsItsLap() throws Exception {
		RaceScene race = careerRace(2);
		RaceCanvas canvas = RaceCanvas.getInstance();
		// Set after the race has started, so it lands on this race's track.
		canvas.updateBestAux(45000); // the track's best lap from an earlier race
		Car[] racers = racers(race);
		// the racers 2.0 apart, so that none runs into another; they keep pace with the player
		for (int r = 0; r < 3; r++) {
			// Racers 1.0, 3.0 and 5.0 before the line, the player 12.0: it is last when the third
			// crosses.
			beforeTheLine(racers[r], (2 * r + 1) * 65536, 1);
		}
		beforeTheLine(race.getPlayer(), 12 * 65536, 1);
		assertEquals("Each lap the last car is out. Stay in to the end.", message);
		// 43 is the unit this test expects a race to end in once the player is out.
		assertEquals(43, results(canvas));
		// No stars, since no medal.
		assertEquals(0, RaceCanvas.getFlagBits(2));
		java.lang.reflect.Field best = RaceCanvas.class.getDeclaredField("bestAux");
		java.lang.reflect.Field track = RaceCanvas.class.getDeclaredField("selectedIndex");
		best.setAccessible(true);
		track.setAccessible(true);
		// The best lap is kept per track, indexed by the selected track.
		assertEquals("out with no lap driven, the best lap stays", 45000, ((int[]) best.get(null))[track.getInt(canvas)]);
	}

	/**
	 * A time attack (race type 4) ends with the player's laps and is ranked by its time, not its
	 * place: last on the road by laps, in under 98 s, the player wins gold and the full prize.
	 */
	@Test
	public void aTimeAttackIsRankedByItsTime() throws Exception {
		RaceScene race = careerRace(4);
		int money = RaceCanvas.getBalance();
		Car[] racers = racers(race);
		for (int r = 0; r < 3; r++) {
			// Two laps each put every racer ahead of the player by laps.
			racers[r].recordLap();
			racers[r].recordLap();
		}
		// The player ends its last lap now, well inside 98 s.
		beforeTheLine(race.getPlayer(), 65536, RaceCanvas.getInstance().getLapCount());
		assertEquals(42, results(RaceCanvas.getInstance()));
		assertEquals(7, RaceCanvas.getFlagBits(4));
		assertEquals(money + 1000, RaceCanvas.getBalance());
	}

	/**
	 * A duel (race type 5) is won by filling the gauge against the rival, which rises while the
	 * player is in contact with it: the rival keeps to its speed limit (6.25), so the player can
	 * catch it, and a full gauge ends the race, ranked by its time (gold).
	 */
	@Test
	public void aDuelIsWonByFillingTheGaugeAgainstTheRival() throws Exception {
		RaceScene race = careerRace(5);
		Car player = race.getPlayer();
		Car rival = racers(race)[0];
		Thread.sleep(2500);
		// 409600 is 6.25 in 16.16.
		assertTrue("the rival keeps to its speed limit", rival.speed() <= 409600);
		// 99.0, so a short contact fills the gauge.
		field("gaugeLevel").setInt(race, 99 << 16);
		for (int i = 0; i < 40 && node(RaceCanvas.getInstance()) == 41; i++) {
			// Put 0.5 (32768) behind the rival in its lane every 20 ms, keeping the contact.
			player.placeAt(rival.getTrackPos() - 32768, rival.getLateralPos());
			Thread.sleep(20);
		}
		assertEquals(44, results(RaceCanvas.getInstance()));
		assertEquals(7, RaceCanvas.getFlagBits(5));
	}

	/**
	 * Against the clock (race type 6) the race runs for the event's time limit (120 s) and ends
	 * when it runs out; each lap is a stage, and one stage gives bronze.
	 */
	@Test
	public void againstTheClockTheRaceEndsWhenTheEventsTimeRunsOut() throws Exception {
		RaceScene race = careerRace(6);
		int clock = field("timeLeft").getInt(race);
		// A few seconds of the 120 s may have run before the race drives.
		assertTrue("clock " + clock, clock > 110000 && clock <= 120000);
		// a lap is a stage: counted, and the race runs on to its clock
		beforeTheLine(race.getPlayer(), 65536, 2);
		for (int i = 0; i < 100 && field("stageCount").getInt(race) == 0; i++) {
			Thread.sleep(50);
		}
		// 500 left runs out within a second.
		field("timeLeft").setInt(race, 500);
		assertEquals(42, results(RaceCanvas.getInstance()));
		assertEquals(1, RaceCanvas.getFlagBits(6));
	}

	/**
	 * The nitro (UP) fires while its meter is above 20.0 and the race holds a charge: the race
	 * takes the car's nitro level (here 1) as its charges, and each nitro spends one and burns the
	 * meter down.
	 */
	@Test
	public void nitroSpendsTheCarsChargesAndBurnsTheMeter() throws Exception {
		RaceCanvas canvas = Phone.start();
		canvas.resetGame();
		canvas.unlock();
		canvas.upgrade(0, 3);
		canvas = Phone.at(36);
		startEvent(canvas, 0);
		Car player = started(canvas).getPlayer();
		fireNitro(canvas, player);
		assertTrue("the nitro fires", player.isBoosting() && player.isAirborne());
		// read while it burns: a hit ends the boost and events refill the meter
		Thread.sleep(300);
		int left = field("nitroMeter").getInt(canvas.getScreen());
		// Between 20.0 and 100.0 in 16.16 (1310720 and 6553600).
		assertTrue("the meter burns: " + left, left < 6553600 && left > 1310720);
		for (int i = 0; i < 100 && player.isBoosting(); i++) {
			Thread.sleep(100);
		}
		fireNitro(canvas, player);
		// The one charge is spent, so UP fires nothing.
		assertTrue("no charge left", !player.isBoosting());
	}

	/**
	 * Presses UP as a player does until the nitro fires, a few times at most: a key is not read
	 * while the car is in a contact's action.
	 */
	private static void fireNitro(RaceCanvas canvas, Car player) throws InterruptedException {
		for (int i = 0; i < 8 && !player.isBoosting(); i++) {
			canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
			Thread.sleep(300);
			canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
			Thread.sleep(100);
		}
	}

	/**
	 * The tutorial (race type 7) runs its script: its first step's message, then the race drives,
	 * and reaching speed, braking, steering and passing three cars each bring the next step's
	 * message; its own nitro charge fires, the nitro's end brings the car placed ahead, and the
	 * race's end returns to the front end.
	 */
	@Test
	public void tutorialRunsItsSteps() throws Exception {
		Phone.start().resetGame(); // a new player: no car owned
		RaceCanvas canvas = Phone.at(18);
		Phone.fire(canvas);
		for (int i = 0; i < 600 && !(canvas.getScreen() instanceof RaceScene && node(canvas) == 48); i++) {
			Thread.sleep(50);
		}
		assertEquals(48, Phone.waitForNode(canvas, new int[] { 48 }));
		Car player = ((RaceScene) canvas.getScreen()).getPlayer();
		// The car stands while the first message is shown.
		assertEquals("the race waits for the message", 0, player.speed());
		Thread.sleep(300);
		Phone.fire(canvas);
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		assertEquals("the next step waits for speed", 48, Phone.waitForNode(canvas, new int[] { 48 }));
		// 400 << 10 = 409600, 6.25 in 16.16.
		assertTrue(player.speed() >= 400 << 10);
		Phone.fire(canvas);
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals("braking brings the steering step", 48, Phone.waitForNode(canvas, new int[] { 48 }));
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		Thread.sleep(300);
		Phone.fire(canvas);
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		Phone.press(canvas, Canvas.LEFT);
		assertEquals("steering brings the next step", 48, Phone.waitForNode(canvas, new int[] { 48 }));
		Phone.fire(canvas);
		assertEquals("the three cars passed, the nitro step", 48, Phone.next(canvas, new int[] { 48 }));
		assertEquals("Press UP to fire the nitro.", Phone.label(canvas, 112));
		Phone.fire(canvas);
		assertEquals(41, Phone.next(canvas, new int[] { 41 }));
		fireNitro(canvas, player); // the tutorial's own nitro charge
		assertTrue(player.isBoosting());
		// the nitro's end ends the step; the next waits for the car placed 10.0 ahead to be 9.0 ahead
		Thread.sleep(5000);
		assertEquals(48, Phone.waitForNode(canvas, new int[] { 48 }));
		assertEquals("A car ahead: catch it.", Phone.label(canvas, 112));
		// 9 << 16 is 9.0.
		assertTrue(((Car) field("leadCar").get(canvas.getScreen())).getRelativeDistance() < 9 << 16);
		// the race's end, as its laps end it (unit 42): the front end at the node the tutorial's end
		// names (24, the own cars), prepared with a car though none is owned; BACK leaves it
		Phone.fire(canvas);
		// Ends the race as its last lap would, without driving the laps.
		canvas.getScreen().resources.requestReplace(42);
		for (int i = 0; i < 400 && !(canvas.getScreen() instanceof GameplayScreen); i++) {
			Thread.sleep(50);
		}
		assertEquals(24, Phone.waitForNode(canvas, new int[] { 24 }));
		assertEquals("BMW M3 E92", Phone.label(canvas, 114));
		Phone.key(canvas, SOFT_RIGHT);
		assertTrue("BACK leaves it (to the garage, its hint or messages)", Phone.next(canvas, new int[] { 23, 46, 47 }) != 24);
	}
}
