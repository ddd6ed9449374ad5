package lanleto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ea.nfs.MonkeyApp;

/**
 * The other build's name for the canvas (BoardScreen, UnitController, TextRenderer,
 * GameTimerTask2). RaceCanvas is the one canvas and extends this class; each member here forwards
 * to the RaceCanvas member that does the same job. Members whose job the running canvas lacks
 * are marked "no running counterpart" and do the plainest thing their name says.
 */
public abstract class GameCanvas extends Canvas {

	// The flag table: resource ids and their group masks (RaceCanvas.flagTable), and its entry
	// count (RaceCanvas.flagEntryCount). Set when the one canvas is made, since RaceCanvas's statics
	// are not yet there while this class is initialised.
	public static long[] slotData;
	/**
	 * Entries before the -1 terminator.
	 */
	public final short slotCount;

	// The map event chosen last; no running counterpart (the running flow keeps the chosen event
	// as RaceCanvas.getCurrentIndex).
	public int selectedSlot;

	// No running counterpart: the front end's fast option is kept for this run only.
	private static boolean fastMode;

	protected GameCanvas() {
		// Each constructor call sets the static table again.
		slotData = RaceCanvas.flagTable;
		short count = 0;
		// Entries are pairs of longs (id, mask). Entry k starts at index 2k. The table must
		// contain -1 at an even index, or this runs past its end.
		while (slotData[count << 1] != -1L) {
			count++;
		}
		slotCount = count;
	}

	private RaceCanvas canvas() {
		// Every forwarding member relies on this cast, so a subclass other than RaceCanvas fails
		// with ClassCastException.
		return (RaceCanvas) this;
	}

	// Members that RaceCanvas has under the same name.
	public abstract void tick(int elapsedTime);

	public abstract void resetGame();

	public abstract void setPaused(boolean paused);

	public abstract boolean isUnlocked(int event);

	public abstract void setVibrationEnabled(boolean enabled);

	// The canvas, the frame timer and the MIDlet.
	public static GameCanvas getInstance() {
		return RaceCanvas.getInstance();
	}

	public static boolean isRunning(GameCanvas game) {
		return RaceCanvas.isRunningOf((RaceCanvas) game);
	}

	public static MonkeyApp getMidlet(GameCanvas game) {
		return RaceCanvas.appOf((RaceCanvas) game);
	}

	public static boolean isPaused(GameCanvas game) {
		return RaceCanvas.isPausedOf((RaceCanvas) game);
	}

	// GameTimerTask's isFramePending / markFramePending: a frame is waiting to be painted.
	public static boolean isDialogOpen() {
		return RaceCanvas.isFramePending();
	}

	public static void updateTimer() {
		RaceCanvas.markFramePending();
	}

	public static void yieldAndSleep() {
		RaceCanvas.yieldAndSleep();
	}

	public final int getScreenWidth() {
		return getWidth();
	}

	public final int getScreenHeight() {
		return getHeight();
	}

	public final GameScreen getState() {
		return canvas().getScreen();
	}

	public final void requestRedraw() {
		canvas().requestPaint();
	}

	public final void drawScene(Graphics g) {
		canvas().paintLevel(g);
	}

	public final void drawScene(Graphics g, int x1, int y1, int x2, int y2) {
		canvas().drawRatingBars(g, x1, y1, x2, y2);
	}

	// A screen switch asked for by the flow (ActionTrack's wait mode).
	public static void queueSound(int screenId, int node) {
		RaceCanvas.setPendingScreen(screenId, node);
	}

	// Resources, layout images and memory.
	public final ImageLoader getLoader() {
		return canvas().getResources();
	}

	public static void waitFor(long flags) {
		RaceCanvas.unloadImages(flags);
	}

	public final void setActive(boolean now) {
		canvas().collectGarbage(now);
	}

	// Layout image group mode is the one held: the other groups are unloaded, then it is loaded.
	public final void setMode(int mode) {
		// 14 covers groups 2, 4 and 8. Example: mode 2 unloads groups 4 and 8, then loads group 2.
		// Bit 0 is never unloaded here.
		canvas().unloadLayoutImages(14 & ~mode);
		canvas().loadLayoutImages(mode);
	}

	// The running canvas loads everything before any screen starts, so the load is complete.
	public final int advanceLoading() {
		return 100;
	}

	// No running counterpart: the pause needs nothing more than RaceCanvas.pauseGame does.
	public final void advanceGameState() {
	}

	// Sound, music and vibration.
	public final void playEffect(int track) {
		canvas().playTrack(track);
	}

	/**
	 * Plays a track exactly as playEffect does.
	 */
	public final void setCursorMode(int track) {
		canvas().playTrack(track);
	}

	public final void startRound(int track) {
		canvas().setTrack(track);
	}

	public static boolean isSoundOn() {
		return RaceCanvas.isMusicEnabled();
	}

	public final void setSoundEnabled(boolean enabled) {
		canvas().setMusicEnabled(enabled);
	}

	public static boolean isVibrationOn() {
		return RaceCanvas.isVibrationEnabled();
	}

	public static boolean isFastMode() {
		return fastMode;
	}

	public final void setFastMode(boolean fast) {
		fastMode = fast;
	}

	// Settings and progress records.
	public final void saveGame() {
		canvas().saveProgress();
	}

	public final int getCursorPos() {
		return canvas().getLanguage();
	}

	public final void setCursorPos(int language) {
		canvas().setLanguage(language);
	}

	public final void setLimit(short language) {
		// Does the same as setCursorPos.
		canvas().setLanguage(language);
	}

	public final String getTextArgument() {
		return canvas().getVersion();
	}

	public static boolean isDefaultSet() {
		return RaceCanvas.isUnlocked();
	}

	public final int getNextAction() {
		return canvas().bitMask();
	}

	public final void setAction(int node) {
		canvas().setLevel(node);
	}

	public final boolean canSkip() {
		return canvas().consumeFirst();
	}

	public final boolean isHeld() {
		return canvas().isCareerSelection();
	}

	public final boolean isLinked() {
		return canvas().isTutorialSelection();
	}

	public static boolean isSlotLocked(int bit) {
		return RaceCanvas.hasUnlockBit(bit);
	}

	public final void requestAction(int bit) {
		canvas().setUnlockBit(bit);
	}

	public final PackedString pollMessage() {
		return canvas().nextMessage();
	}

	public final boolean hasFlag(int mask) {
		return canvas().hasBits(mask);
	}

	// New game: the garage as a new career starts it, car 0 with its first upgrade, as
	// GameplayScreen's new game does between resetGame and saveProgress.
	public final void clearSlots() {
		RaceCanvas canvas = canvas();
		// The steps run in this order: unlock, buy car 0, upgrade it, then make it current.
		canvas.unlock();
		canvas.buyCar((byte) 0);
		canvas.upgrade(0, 3);
		canvas.setCurrentCar((byte) 0);
	}

	public static int getSlotBase() {
		return 0;
	}

	// Cars (the other build's slots).
	public static byte getDefaultSlot() {
		return RaceCanvas.getCurrentCar();
	}

	public static void markSlot(byte car) {
		RaceCanvas.getInstance().setCurrentCar(car);
	}

	public final int getPendingSlot() {
		return canvas().getSelectedRow();
	}

	public final void setSlot(int car) {
		canvas().setCarIndex(car);
	}

	public final byte[] getSlotList() {
		return canvas().getAllCarIds();
	}

	public final int getTotalSlots() {
		return canvas().getCarCount();
	}

	public final int getSlotImageId(int car) {
		return canvas().getCarImageId(car);
	}

	public final int getSlotHint(int car) {
		return canvas().getCarSceneId(car);
	}

	public final int getSlotTitleId(int car) {
		return canvas().getCarTitleId(car);
	}

	// The running build locks no car: every car of cars.bin is there.
	public final boolean isSlotOccupied(int car) {
		// Negative ids and ids at or past the car count are not occupied.
		return car >= 0 && car < canvas().getCarCount();
	}

	public final int getSlotValue(int car) {
		return canvas().getCost(car);
	}

	public final int getSlotExtra(byte car) {
		return canvas().itemValue(car);
	}

	public static byte getSlotByte(int car, int upgrade) {
		return RaceCanvas.getSlotValue(car, upgrade);
	}

	public final int getSlotChain(int car, int upgrade, int level) {
		return canvas().costFor(car, upgrade, level);
	}

	public final void applySlot(int car, int upgrade) {
		canvas().upgrade(car, upgrade);
	}

	public final void appendOption(int level, boolean hasExtra, PackedString buffer) {
		canvas().fillSlot(level, hasExtra, buffer);
	}

	// The car's class: its last slot value (cars.bin keeps it times 4096).
	public final int getSlotLevel(int car) {
		return canvas().getSlotBits(car).length;
	}

	public final int getSlotValueAt(int car, int slot) {
		// slot must be below getSlotLevel(car).
		return canvas().getSlotBits(car)[slot];
	}

	public static PackedString getTierText(int tier) {
		PackedString text = new PackedString(8);
		RaceCanvas.appendTier((byte) tier, text);
		return text;
	}

	// No running counterpart: cars have no energy rating.
	public final int getSlotEnergy(int car) {
		return 0;
	}

	// No running counterpart: no car is forced.
	public final boolean isAnimating() {
		return false;
	}

	// Events (the other build's map slots).
	public final void setCommand(int mode, int event) {
		canvas().selectLevel(mode, event);
	}

	public final int getCurrentSlot() {
		return canvas().getCurrentIndex();
	}

	public final int getActionId() {
		return canvas().pickRandomItem();
	}

	// GameplayScreen.finishSelection: the event's track and car row, then the race screen.
	public final void refreshSlot(int event) {
		RaceCanvas canvas = canvas();
		canvas.setRowIndex(canvas.getFlags4(event));
		canvas.setSelectedIndex(canvas.getEventTrack(event));
		// The event's row and track are set before the screen switch is asked for.
		canvas.getScreen().resources.setModeWait(1, 49);
	}

	public final int getSlotType(int event) {
		return canvas().getStatus(event);
	}

	public final int getSlotIconId(int event) {
		return canvas().getListTextId(event);
	}

	public static int getImageIdFor(int textId) {
		// A text id is used as its own image id.
		return textId;
	}

	public static byte getSlotName(int event) {
		return RaceCanvas.getFlagBits(event);
	}

	public static void appendText(byte flags, PackedString buffer) {
		RaceCanvas.appendFlagsAll(flags, buffer);
	}

	// An event with medals has been won.
	public final boolean isSelectable(int event) {
		return RaceCanvas.getFlagBits(event) != 0;
	}

	// No running counterpart: the running build has no career map, so events have no map
	// places, neighbours, marks or unlock paths.
	public final int getSlotX(int event) {
		return 0;
	}

	public final int getSlotY(int event) {
		return 0;
	}

	public final int getPrevSlot(int event) {
		// An event has no neighbours, so stepping in any direction stays on the same event.
		return event;
	}

	public final int getNextSlot(int event) {
		return event;
	}

	public final int getSkipSlot(int event) {
		return event;
	}

	public final int getJumpSlot(int event) {
		return event;
	}

	public final boolean isSlotOn(int event) {
		return false;
	}

	public final int[] pollPath() {
		// Callers get null, never an empty path.
		return null;
	}

	public final void clearPending() {
	}

	public final void setBlocked(boolean blocked) {
	}

	public final void setFlag(int flag) {
	}

	public final void setFlag(boolean flag) {
	}

	public static boolean isTransitioning() {
		return false;
	}

	public static void resetTimers() {
	}

	public final void clearSlot() {
	}

	// No running counterpart: the list of 23 entries has no texts and every entry is shown.
	public static boolean isSlotFree(int mask) {
		return true;
	}

	public final PackedString getLabel(int entry) {
		// Each call returns a new empty text.
		return new PackedString("");
	}

	public final PackedString getAltLabel(int entry) {
		return new PackedString("");
	}

	// Texts.
	public final int getFirstSlot() {
		return RaceCanvas.getBalance();
	}

	// Its case is never reached: label 4 returns the balance before it.
	public static int getTrailingId() {
		return RaceCanvas.getBalance();
	}

	public static int getNameId() {
		return RaceCanvas.getTotalScore();
	}

	public static int getDescId() {
		return RaceCanvas.maxBest();
	}

	public final void appendName(int value, boolean addSeparators, PackedString buffer) {
		canvas().appendNumber(value, addSeparators, buffer);
	}

	public final PackedString buildStatus(int node) {
		return canvas().getLabelFor(node);
	}

	public final PackedString buildText(int id, PackedString buffer) {
		return canvas().getPanelLabel(id, buffer);
	}

	public static PackedString formatProgress(int percent, PackedString buffer) {
		return RaceCanvas.appendProgressBar(percent, buffer);
	}
}
