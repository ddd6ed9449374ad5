/*
 * Checks the rules of RaceCanvas's game state: prices, upgrade levels, resale and the coin cap;
 * which events and series open as stars and finals are earned; and where each value lands in the
 * saved progress record. Every test begins with fresh(), so all of them work on the one instance
 * RaceCanvas.getInstance() returns, reset to a new game. The record tests save progress, then walk
 * the stored bytes in order with a DataInputStream, so each skipBytes count depends on the fields
 * read before it.
 */
package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** RaceCanvas's rules that the front end's jobs rest on, with the data of make_data.py. */
public class RulesTest {

	/**
	 * The canvas Phone.start() returns is replaced by RaceCanvas.getInstance(), and resetGame puts
	 * that instance back to a new game, so the later balance sums start at 13500 whatever earlier
	 * tests did.
	 */
	private static RaceCanvas fresh() throws Exception {
		RaceCanvas canvas = Phone.start();
		canvas = RaceCanvas.getInstance();
		canvas.resetGame();
		return canvas;
	}

	@Test
	public void pricesRefundsAndTheTopUpgradeLevel() throws Exception {
		RaceCanvas canvas = fresh();
		assertEquals("car 0 + its nitro level 1 + 5000", 8000 + 500 + 5000, RaceCanvas.getBalance());
		// costFor takes car, slot and level: level 2 of slot 0 on car 1 costs 1250.
		assertEquals("level 2 of engine on car 1 (x1.25)", 1250, canvas.costFor(1, 0, 2));
		canvas.buyCar((byte) 1);
		assertEquals(13500 - 9000, RaceCanvas.getBalance());
		canvas.upgrade(1, 0);
		canvas.upgrade(1, 0);
		// The two engine upgrades cost 625 and then 1250, leaving 4500 - 1875 = 2625.
		assertEquals(4500 - 625 - 1250, RaceCanvas.getBalance());
		// Worked value: (9000 + 1250) / 2 = 5125, which the sale below adds back, giving 2625 +
		// 5125 = 7750.
		assertEquals("half of price and upgrades", (9000 + 1250) / 2, canvas.itemValue((byte) 1));
		canvas.sellCar((byte) 1);
		assertEquals(2625 + 5125, RaceCanvas.getBalance());
		assertEquals("a sold car loses its upgrades", 0, RaceCanvas.getSlotValue(1, 0));
		assertEquals(0, RaceCanvas.getCount());

		RaceCanvas.addCoins(100000);
		// Five calls are made but the slot stops at level 4, and the balance falls by only 5000 in
		// total, so the call past the cap charges nothing.
		for (int i = 0; i < 5; i++) {
			canvas.upgrade(0, 2);
		}
		assertEquals("four levels at most", 4, RaceCanvas.getSlotValue(0, 2));
		assertEquals(7750 + 100000 - 5000, RaceCanvas.getBalance());
		// The balance is capped: adding 200000000 leaves 99999999.
		RaceCanvas.addCoins(200000000);
		assertEquals(99999999, RaceCanvas.getBalance());
	}

	@Test
	public void eventsOpenByStarsAndSeriesByTheirFinalAndRatingsRise() throws Exception {
		RaceCanvas canvas = fresh();
		assertTrue(canvas.isEventAvailable(0));
		assertTrue("the tutorial", canvas.isEventAvailable(24));
		assertFalse(canvas.isEventAvailable(1));
		assertEquals(1, canvas.firstUnavailable());
		// The flag value for event 0 is a bit set; 3 is two bits, which is enough to open event 1.
		canvas.setFlagBit(0, (byte) 3);
		assertTrue("two stars open event 1", canvas.isEventAvailable(1));
		assertFalse(canvas.isEventAvailable(2));
		assertFalse(canvas.isEventAvailable(8));
		assertFalse(canvas.isSeriesOpen(1));
		assertEquals(0, canvas.getTier(0));

		// Finishing event 7 is what opens series 1 and event 8 inside it.
		canvas.markEventDone(7);
		assertTrue("the Street final opens the Pro Series", canvas.isSeriesOpen(1));
		assertTrue(canvas.isEventAvailable(8));
		assertFalse(canvas.isSeriesOpen(2));
		for (int e = 1; e < 8; e++) {
			canvas.setFlagBit(e, (byte) 7);
		}
		// Worked count: 2 bits for event 0 plus 3 bits (value 7) for each of events 1 to 7 gives 2
		// + 21 = 23, one short of tier 1.
		assertEquals(23, canvas.countGroupFlagBits(0));
		assertEquals(0, canvas.getTier(0));
		// setFlagBit merges bits: 3 combined with 4 gives 7, which is three stars, making the
		// total 24. If the value were replaced, event 0 would keep one star and the total would be
		// 22.
		canvas.setFlagBit(0, (byte) 4);
		assertEquals("24 stars", 1, canvas.getTier(0));
		assertEquals("rating 1 reported once", 1, canvas.pollRatingRise());
		assertEquals(0, canvas.pollRatingRise());
		assertEquals("Bronze rating in Street Series", canvas.buildRatingLabel(1).toString());
	}

	@Test
	public void progressRecordLayout() throws Exception {
		RaceCanvas canvas = fresh();
		canvas.unlock();
		canvas.buyCar((byte) 2);
		canvas.upgrade(2, 1);
		canvas.setFlagBit(3, (byte) 5);
		canvas.markEventDone(7);
		canvas.saveProgress();
		byte[] record = Phone.record("nfsdat");
		assertEquals("4+1+4+1 + 4 cars + 4 + 16 + 4 + 25 events + 20+5+4 + 25 tracks x 12", 391, record.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// Fields are read in stored order; the skips step over bytes this test does not check, so
		// the readable fields sit at offsets 0, 4, 5, 8, 13, 25, 26, 33 and 40.
		assertEquals(173, in.readInt());
		assertEquals(25, in.readByte());
		assertTrue("career", in.readBoolean());
		in.skipBytes(2);
		assertEquals("current car", 2, in.readByte());
		assertEquals(2, in.readByte());
		assertEquals(-1, in.readByte());
		in.skipBytes(2);
		// Balance at offset 13: 13500 - 4000 for car 2 - 750 for its first gearbox level = 8750.
		assertEquals(13500 - 4000 - 750, in.readInt());
		in.skipBytes(8);
		assertEquals(0, in.readByte());
		assertEquals("car 2's gearbox", 1, in.readByte());
		in.skipBytes(6);
		// Event 7 done sets bit 7 of the int at offset 33, which is 128.
		assertEquals("events done", 1 << 7, in.readInt());
		in.skipBytes(3);
		// Offset 40 holds event 3's stars, the value 5 that setFlagBit stored.
		assertEquals("event 3's stars", 5, in.readByte());
	}

	/**
	 * The rules a race's results (RaceScene, units 45-47) rest on: a place's share of the event's
	 * prize, stars that add up and never drop (a replay then pays only the gain over the best
	 * place), and the best time, which only a placed, faster race replaces.
	 */
	@Test
	public void raceResultsPayTheGainKeepTheStarsAndTheBestTime() throws Exception {
		RaceCanvas canvas = fresh();
		canvas.unlock();
		// getReward takes the event and the place; place -1 means the race was not placed.
		assertEquals(1000, canvas.getReward((byte) 0, (byte) 3));
		assertEquals(250, canvas.getReward((byte) 0, (byte) 1));
		assertEquals("no place, no prize", 0, canvas.getReward((byte) 0, (byte) -1));
		canvas.setEventRating((byte) 0, (byte) 3);
		canvas.setEventRating((byte) 0, (byte) 1);
		assertEquals("second place's stars stay", 3, RaceCanvas.getFlagBits(0));
		assertEquals(2, RaceCanvas.getBestPlace((byte) 0));

		// submitRecord stores a time for the selected event, and only when setLastPlace gave a
		// real place. The unplaced 50000 is ignored, 60000 is stored, and the slower 70000 does
		// not replace it.
		canvas.setSelectedIndex((byte) 0);
		canvas.setLastPlace((byte) -1);
		canvas.submitRecord(50000);
		canvas.setLastPlace((byte) 1);
		canvas.submitRecord(60000);
		canvas.submitRecord(70000);
		canvas.saveProgress();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("nfsdat")));
		// Event 0's best time is the int at offset 91 of the progress record.
		in.skipBytes(91);
		assertEquals("the placed race's time, not the slower one", 60000, in.readInt());
	}
}
