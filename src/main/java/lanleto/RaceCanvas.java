/*
 * Acts as the game's single canvas and its shared store of state. The private constructor reads
 * the car, track, spline, event and tuner tables from numbered resources and the saved records,
 * and init keeps the one instance that getInstance and the static accessors use. startTimer
 * schedules a task that drives tick. Each tick drains the key events queued by keyPressed and
 * keyReleased into a key mask, performs any screen switch requested through setPendingScreen, then
 * passes keys and the clamped elapsed time to the current GameScreen; paint draws either the
 * dialog or that screen. The other members hold career progress (coins, owned cars, upgrades,
 * event stars, records), derive ratings and unlock messages from it, format numbers and times into
 * PackedString buffers, and pass the race screen its settings through prepareRace. Many setters
 * that change progress or settings write the matching record store at once.
 */
package lanleto;

import com.ea.nfs.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RaceCanvas extends GameCanvas implements SequenceTable, IndexTable,
		ShortCodeTable, ResourceTable, KeyCodeTable {
	/**
	 * The application object; it supplies the descriptor's version property and the Display that
	 * vibrate uses.
	 */
	private MonkeyApp app;
	/**
	 * Set by startTimer and cleared by shutdown and halt; paint draws the current screen only
	 * while it is true.
	 */
	private boolean running;
	/**
	 * The active screen; it is replaced only inside tick, when a pending screen switch is handled.
	 */
	private GameScreen screen;
	/**
	 * Set by pauseGame and setPaused; showNotify resumes the game and restarts the timer only when
	 * this is true.
	 */
	private boolean paused;
	/**
	 * False until startGameSession finishes; while it is false, paint first fills the whole canvas
	 * with palette colour 231.
	 */
	private boolean ready;
	/**
	 * Created lazily by openDialog and set back to null by tick on every screen switch, so screen
	 * 0 builds a fresh dialog through openDialog.
	 */
	private BackgroundLayer dialog = null;
	/**
	 * While true, the dialog takes over painting and key input, and tick stops ticking the screen.
	 */
	private boolean dialogOpen = false;

	public final String getVersion() {
		// Reads the version through the platform's getAppProperty on the application descriptor.
		return app.getAppProperty("MIDlet-Version");
	}

	public final boolean isDialogActive() {
		// Reports false until openDialog has created the dialog, so callers need no null check.
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Creates the dialog only once; later calls return at once. Dialog slots 0 to 3 share font 4
	 * and slot 4 uses font 3, so textTable.fontHandles must already hold at least five entries.
	 */
	private void openDialog() {
		if (dialog != null) {
			return;
		}
		// Sized to the canvas here; setDialogVisible and startGameSession resize it again before
		// it is used.
		dialog = new BackgroundLayer(getWidth(), getHeight());
		Object[] fonts = textTable.fontHandles;
		Object[] dialogFonts = new Object[5];
		dialogFonts[0] = fonts[4];
		dialogFonts[1] = fonts[4];
		dialogFonts[2] = fonts[4];
		dialogFonts[3] = fonts[4];
		dialogFonts[4] = fonts[3];
		dialog.setFonts(dialogFonts);
		// Resource 142 is read whole into a byte array and handed to the dialog as its content.
		byte[] dialogData = resources.readResource(142);
		dialog.setData(dialogData);
		// Collects garbage and pauses 15 ms after the allocations above.
		yieldAndSleep();
	}

	/**
	 * dialogOpen becomes true only when the caller asks for the dialog and the dialog also reports
	 * that it is showing. Showing unloads layout image group 2 before loading image group 16. Hiding
	 * does the reverse: it unloads the images first, then reloads group 2, so both groups are
	 * never resident together.
	 */
	public final void setDialogVisible(boolean dialogVisible) {
		// Because && short-circuits, hiding never touches dialog and works while it is still null;
		// showing needs the dialog created by openDialog first.
		dialogOpen = dialogVisible && dialog.isShowing();
		if (dialogVisible) {
			unloadLayoutImages(2);
			yieldAndSleep();
			loadImages(16L);
			// Resized just before open, so the dialog matches the canvas size at the moment it is
			// shown.
			dialog.resize(getWidth(), getHeight());
			dialog.open();
		} else {
			// tick calls this branch when the dialog stops being active, which puts layout group 2
			// back for the screen underneath.
			unloadImages(16L);
			yieldAndSleep();
			loadLayoutImages(2);
		}
	}

	/**
	 * The loader that every table reader and image load goes through; the constructor creates it
	 * before any table is read.
	 */
	private ResourceLoader resources = null;

	public final ResourceLoader getResources() {
		return resources;
	}

	public final SoundQueue getSound() {
		return sound;
	}

	/**
	 * Index of the looping track set by setTrack, or -1 when none; playTrack refuses to start a
	 * one-shot track while this is not -1.
	 */
	private int currentTrack;
	private SoundQueue sound;
	private Random random;
	/**
	 * Text, fonts and pooled buffers shared by the screens, the Animator and the formatting
	 * methods below.
	 */
	private WrappedText textTable;
	/**
	 * Node controller for the screens; tick resets and re-pushes it on each screen switch, and
	 * keyPressed ignores keys while it is busy or on nodes 2 to 6.
	 */
	private ActionTrack hud;
	/**
	 * The Animator that paintLevel draws and that loadLayoutImages and unloadLayoutImages fill and
	 * empty.
	 */
	private Animator level;
	/**
	 * Set by collectGarbage(false); at the end of the next tick one yieldAndSleep runs and the
	 * flag is cleared.
	 */
	private boolean needsRefresh;
	private static RaceCanvas instance = null;
	/**
	 * Static, so startTimer can cancel the previous Timer before it schedules a new one.
	 */
	private static Timer timer = null;
	/**
	 * Set by markFramePending and cleared on both exits of paint.
	 */
	private static boolean framePending = false;
	/**
	 * Bit mask of the keys held now, using the bit values from mapKeyToMask.
	 */
	private int keyState;
	/**
	 * Bit 1 mirrors the 131072 key and bit 2 the 262144 key; the screen receives it as
	 * screenKeys[0].
	 */
	private int softKeyBits;
	/**
	 * Queue of at most eight events per frame: a positive entry is a pressed key mask and a
	 * negative entry a released one. Events past the eighth are dropped.
	 */
	private int[] keyEvents;
	/**
	 * Reused pair passed to screen.onKeys: index 0 holds softKeyBits and index 1 the full
	 * keyState.
	 */
	private int[] screenKeys = new int[2];
	/**
	 * Number of queued entries in keyEvents; tick and resumeGame reset it to 0.
	 */
	private static int keyEventCount;

	/**
	 * Must run before getInstance or any static member that reads instance, such as isLabelsShown,
	 * toDisplayUnits, appendNumber(int) or getCurrentMedalTargets.
	 */
	public static void init(MonkeyApp midlet) {
		instance = new RaceCanvas(midlet);
	}

	/**
	 * Returns null until init has run.
	 */
	public static RaceCanvas getInstance() {
		return instance;
	}

	/**
	 * Construction order matters. The resource header, index and colours are read before any table
	 * loader. The item and layout tables are read before resetGame, which sizes its arrays from
	 * carImageIds and eventCount. Settings are read before progress.
	 */
	private RaceCanvas(MonkeyApp midlet) {
		CharCodec.init(midlet);
		app = midlet;
		running = false;

		keyEvents = new int[8];
		keyEventCount = 0;
		needsRefresh = false;
		resources = new ResourceLoader();
		textTable = new WrappedText();
		sound = SoundQueue.getInstance();
		// Sound starts disabled; of the methods shown, only setMusicEnabled enables it again
		// through setEnabled.
		sound.setEnabled(false);
		sound.setLoader(resources);
		// preloadSounds needs the loader set on the line above.
		preloadSounds();
		// -1 means no looping track is set, which lets the first playTrack call go ahead.
		currentTrack = -1;
		random = new Random();
		ready = false;
		short count;
		// Counts the id/mask pairs in flagTable up to the -1 terminator. The pair count is stored
		// in flagEntryCount.
		for (count = 0; flagTable[count << 1] != -1L; count++) {
		}
		// flagEntryCount is final and is assigned only here.
		flagEntryCount = count;
		SceneData.loadScenes(resources);
		SceneData.loadFrames(resources);
		SceneData.loadPalette(resources);
		// resetGame later needs trackCount from loadTracks, carImageIds and costs from loadCars,
		// and eventCount from loadEvents, so all of these must run before it.
		loadTracks();
		loadSplines();
		loadCars();
		loadObjects();
		WrappedText textTable1 = textTable;
		// Gives the text table a 255-entry lineBreaks array whose first entry is 0.
		textTable1.lineBreaks = new short[255];
		textTable1.lineBreaks[0] = 0;
		// Fills upgradePrices, which resetGame reads through costFor when it sets the starting
		// balance.
		loadTunerShop();
		loadEvents();
		RaceCanvas raceCanvas = this;
		RecordStore recordStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dis = null;
		try {
			// Opening with false throws RecordStoreNotFoundException when no settings were ever
			// saved; that case loads defaults without writing them.
			recordStore = RecordStore.openRecordStore("nfsset", false);
			byte[] data = recordStore.getRecord(1);
			byteStream = new ByteArrayInputStream(data);
			dis = new DataInputStream(byteStream);
			int version = dis.readInt();
			// 173 marks the layout that saveSettings writes; any other stored version resets to
			// defaults and rewrites the record in the current layout.
			if (version == 173) {
				// The stored music flag is still read so that the following fields line up, and
				// music then always starts off.
				musicEnabled = dis.readBoolean();
				musicEnabled = false;
				sfxEnabled = dis.readBoolean();
				vibrationEnabled = dis.readBoolean();
				settingByte = dis.readByte();
				raceCanvas.languageIndex = dis.readByte();
			} else {
				raceCanvas.resetDefaults();
				raceCanvas.saveSettings();
			}
		} catch (RecordStoreNotFoundException notFound) {
			raceCanvas.resetDefaults();
		} catch (Exception ignore) {
		}
		try {
			// When the store was not found, dis and byteStream are still null, and the resulting
			// exception is caught here just like a real close failure.
			dis.close();
		} catch (Exception ignore) {
		}
		try {
			byteStream.close();
		} catch (Exception ignore) {
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignore) {
			}
		}
		// resetGame allocates and clears the progress arrays, which loadProgress then fills in
		// place from the saved record.
		resetGame();
		loadProgress();
		// With mask 1, only one flagTable entry matches, resource 74, because every other group
		// mask in the table is even.
		loadImages(1L);
		// The Animator is built from resource 79 and keeps the text table for its drawing.
		level = new Animator(new DataInputStream(
				resources.openResource(79)), textTable);
		// Mask 11 has bits 1, 2 and 8, so the layout entries for resources 87, 1, 2 and 71 are
		// loaded and resource 80 (group 4) is not.
		loadLayoutImages(11);
		// The ActionTrack reads resource 73 and is given the Animator, so it must be built after
		// it.
		hud = new ActionTrack(new DataInputStream(
				resources.openResource(73)), level);
	}

	/**
	 * Synchronized with tick and paint, so no frame runs while the fonts and text are being
	 * replaced.
	 */
	public final synchronized void startGameSession() {
		WrappedText table = textTable;
		RaceCanvas raceCanvas = instance;
		ResourceLoader res = raceCanvas.resources;
		// Resource 141 is passed to CharCodec before the stored language index is resolved against
		// it.
		CharCodec.loadData(res.readResource(141));
		// A negative stored index is clamped to 0 for the font and data load. The unclamped value
		// is then written back with setLanguage, so -1 survives. A -1 here sends the menu into
		// screen argument 0 instead of 1.
		int storedIndex = CharCodec.resolveIndex(raceCanvas.languageIndex);
		int clampedLanguage = storedIndex;
		if (clampedLanguage < 0) {
			clampedLanguage = 0;
		}
		// One font is built per entry of fontDataIds; fontImageIds must have at least as many
		// entries.
		int fontCount = KeyCodeTable.fontDataIds.length;
		Object[] fonts = new Object[fontCount];
		table.fontHandles = fonts;
		int i = 0;
		while (i < fontCount) {
			// Each font pairs an image loaded by id with the data resource at the same position.
			fonts[i] = CharCodec.createFont(
					ResourceLoader.loadImage(KeyCodeTable.fontImageIds[i]),
					res.readResource(KeyCodeTable.fontDataIds[i]));
			i++;
		}
		// Each setLanguage call also rewrites the progress record.
		instance.setLanguage((byte) clampedLanguage);
		// The codec switches to the clamped language; slots 2 and 1 are then released and the
		// cached text is dropped.
		CharCodec.setCurrent(clampedLanguage);
		CharCodec.release(2);
		CharCodec.release(1);
		table.text = null;
		// The unclamped index is written back, which saves the progress record a second time.
		raceCanvas.setLanguage((byte) storedIndex);
		int screenArg = 1;
		if (this.languageIndex == -1) {
			screenArg = 0;
		}
		// Only requests screen 0; the switch itself happens on the next tick.
		setPendingScreen(0, screenArg);
		// Does nothing if the dialog already exists, and the resize then matches it to the canvas.
		openDialog();
		dialog.resize(getWidth(), getHeight());
		paused = false;
		// Set last, so paint keeps clearing to colour 231 until all of the setup above has
		// finished.
		ready = true;
	}

	/**
	 * The screen is disposed before both records are saved; sounds are stopped last.
	 */
	public final void shutdown() {
		running = false;
		if (screen != null) {
			screen.dispose();
		}
		saveSettings();
		saveProgress();
		collectGarbage(true);
		sound.stopAll();
	}

	/**
	 * Platform callback when the canvas becomes visible; it resumes only if pauseGame or setPaused
	 * marked the game paused.
	 */
	public final void showNotify() {
		if (paused) {
			resumeGame();
			startTimer();
		}
	}

	public final void hideNotify() {
		// Platform callback when the canvas is hidden; it pauses every time, even if the game is
		// already paused.
		pauseGame();
	}

	/**
	 * Any older timer is cancelled before the new one is created, so only one GameTimerTask schedule
	 * is ever active. The period is 15 ms with no initial delay.
	 */
	public final void startTimer() {
		// running is set before scheduling, so paint draws the screen from the first frame on.
		running = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
			// The collect-and-sleep pause comes after the cancel and before the new Timer is
			// created.
			yieldAndSleep();
		}
		timer = new Timer();
		GameTimerTask task = new GameTimerTask(this);
		// java.util.Timer's schedule with a period repeats with a fixed delay: no initial delay,
		// then 15 ms between runs.
		timer.schedule(task, 0L, 0x0fL);
	}

	/**
	 * Synchronized with keyPressed, keyReleased and paint, so the key queue and the screen cannot
	 * change partway through a frame.
	 */
	public final synchronized void tick(int elapsedTime) {
		int[] events = keyEvents;
		// Releases are applied before presses. A key pressed and released within one frame
		// therefore ends up set in keyState, the screen sees it for this frame, and clearKeyState
		// at the end removes it.
		int i = keyEventCount - 1;
		while (i >= 0) {
			if (events[i] < 0) {
				// Releasing either soft key, or the 524288 key, also clears softKeyBits.
				keyState &= ~(-events[i]);
				if ((-events[i]) == 131072 || (-events[i]) == 262144
						|| (-events[i]) == 524288) {
					softKeyBits = 0;
				}
			}
			i--;
		}
		// Presses are ORed in after the releases; for example, pressing FIRE queues 4096 and sets
		// that bit here.
		i = keyEventCount - 1;
		while (i >= 0) {
			if (events[i] > 0) {
				keyState |= events[i];
				// Soft keys are mirrored into softKeyBits: 262144 sets bit 2 and 131072 sets bit
				// 1.
				if (events[i] == 262144) {
					softKeyBits |= 2;
				} else if (events[i] == 131072) {
					softKeyBits |= 1;
				}
			}
			i--;
		}
		// collects the keys released during this frame
		int releasedMask = 0;
		// Only the first pass of the outer loop sees any events, because the inner loop zeroes
		// each entry after reading it. That pass ORs every released mask together. With i equal to
		// 1 there, a later press removes its bits only when the mask gathered so far is exactly 2,
		// the KEY_NUM1 bit.
		i = 1;
		while (i <= 18) {
			int j = 0;
			while (j < keyEventCount) {
				if (events[j] < 0) {
					releasedMask |= -events[j];
				} else if (releasedMask == 1 << i && events[j] > 0) {
					releasedMask &= ~events[j];
				}
				events[j] = 0;
				j++;
			}
			i++;
		}
		// The queue is empty again, ready for the key callbacks of the next frame.
		keyEventCount = 0;
		int step = elapsedTime;
		// frameCounter adds up the raw, unclamped time; playTrack resets it to 0.
		frameCounter += elapsedTime;
		boolean dialogRunning;
		// While the dialog is active, it is updated instead of the screen; the screen gets no keys
		// or ticks and a pending switch waits.
		if (dialogOpen) {
			dialog.update();
			if (dialog.isActive()) {
				dialogRunning = true;
			} else {
				// The dialog has finished, so it is hidden, which swaps image group 16 out and
				// layout group 2 back in.
				setDialogVisible(false);
				dialogRunning = false;
			}
		} else {
			dialogRunning = false;
		}
		if (!dialogRunning) {
			// Long stalls are clamped: an elapsed time of 650 ms reaches the screen as a step of
			// 200.
			if (elapsedTime > 200) {
				step = 200;
			}
			// A switch requested with setPendingScreen is handled here, at the start of a frame
			// and outside the dialog.
			if (pendingScreenId != -1) {
				int localScreenId = pendingScreenId;
				int localScreenArg = pendingScreenArg;
				if (screen != null) {
					// Mask 14 covers bits 2, 4 and 8, so all five layout entries are unloaded
					// before the old screen is disposed.
					unloadLayoutImages(14);
					dialogOpen = false;
					// Dropping the dialog forces screen 0 to build a new one through openDialog.
					dialog = null;
					yieldAndSleep();
					screen.dispose();
					screen = null;
					level.setScreen(null);
					ActionTrack hudView = hud;
					hudView.clear();
					hudView.gameScreen = null;
				}
				// Memory is collected after the old screen has been released and before the new
				// screen's images load.
				collectGarbage(true);
				switch (localScreenId) {
				case 0:
					// Mask 2 loads the layout resources 87, 1 and 2.
					loadLayoutImages(2);
					hud.useTable(0);
					screen = new GameplayScreen(this, textTable, hud, level);
					// hud.cached is set true for screen 0 and false for screen 1.
					hud.cached = true;
					openDialog();
					break;
				case 1:
					// Mask 4 loads only layout resource 80.
					loadLayoutImages(4);
					// The race reads its own nodes (flow.bin's second table), its start from the
					// event or quick race that the front end chose.
					hud.useTable(1);
					// The race settings are copied before RaceScene is constructed, so the new
					// screen reads this event's values.
					prepareRace();
					screen = new RaceScene(this, textTable, hud, level);
					hud.cached = false;
					// The front end names the race's first node 49 (its own numbering); the race
					// numbers its loading node 36 (RaceScene.onStart enters it).
					localScreenArg = 36;
					break;
				default:
					break;
				}
				// The Animator, the hud and the screen are linked before onStart; the hud's stack
				// is reset to depth 0 and then holds only the start node, which is pushed and
				// selected.
				level.setScreen(screen);
				ActionTrack hudRef = hud;
				hudRef.gameScreen = screen;
				hudRef.depth = 0;
				hudRef.push(localScreenArg);
				hudRef.select(localScreenArg);
				screen.onStart();
				// Keys are cleared so that a key held across the switch does not act on the new
				// screen.
				keyState = 0;
				resetSoftKeys();
				repaint();
				// The request is cleared only after the new screen has started; keyPressed drops
				// presses until this point.
				RaceCanvas.pendingScreenId = -1;
				RaceCanvas.pendingScreenArg = -1;
			}
			if (screen != null) {
				// The screen receives the keys first and then the time step.
				screenKeys[1] = keyState;
				screenKeys[0] = softKeyBits;
				screen.onKeys(screenKeys);
				screen.onTick(step);
			}
		}
		// Keys released this frame are removed only after the screen has seen them, so a tap
		// shorter than one frame still registers once.
		clearKeyState(releasedMask);
		// A deferred collection from collectGarbage(false) runs here, once per request.
		if (needsRefresh) {
			yieldAndSleep();
			needsRefresh = false;
		}
	}

	/**
	 * Stops sound and clears running; paused and the timer stay as they are.
	 */
	public final void halt() {
		sound.stopAll();
		running = false;
	}

	public final void pauseGame() {
		// Keys are cleared so nothing counts as held after a resume; the screen is told about the
		// pause before sound stops.
		resetSoftKeys();
		keyState = 0;
		if (screen != null) {
			screen.onPause();
		}
		sound.stopAll();
		paused = true;
	}

	public final void resumeGame() {
		if (screen != null) {
			screen.onResume();
		}
		resetSoftKeys();
		keyState = 0;
		// Emptying the queue discards any key events that arrived while the game was hidden.
		keyEventCount = 0;
		paused = false;
	}

	public final boolean isPaused() {
		return paused;
	}

	// startGameSession has run: fonts, texts and the first screen are set up.
	public final boolean isReady() {
		return ready;
	}

	/**
	 * Synchronized with tick, so a frame never paints a screen halfway through being switched.
	 */
	public final synchronized void paint(Graphics g) {
		RaceCanvas raceCanvas = this;
		Graphics graphics = g;
		boolean drawDialog = false;
		if (raceCanvas.dialogOpen) {
			// When the dialog is open, it alone is drawn and paint returns before CharCodec
			// receives the Graphics.
			raceCanvas.dialog.draw(graphics);
			framePending = false;
			drawDialog = true;
		}
		if (drawDialog) {
			return;
		}
		Graphics graphics2 = g;
		CharCodec.setGraphics(graphics2);
		if (!ready) {
			// Before startGameSession completes, every paint clears the canvas to palette colour
			// 231.
			SceneData.setPaletteColor(graphics2, 231);
			graphics2.fillRect(0, 0, getWidth(), getHeight());
		}
		if (screen != null && running) {
			// The level layer is drawn under the screen only after requestPaint, and once per
			// request.
			if (needsPaint) {
				paintLevel(graphics2);
				needsPaint = false;
			}
			screen.paint(graphics2);
		}
		// framePending is cleared on both exits.
		framePending = false;
	}

	/**
	 * Maps raw codes -7 and -6 to the soft-key bits 262144 and 131072, digits 0 to 9 to bits 1 to
	 * 512, # to 1024 and * to 2048. Other codes go through getGameAction to the direction and fire
	 * bits, and anything else gives 0, which the callers drop.
	 */
	private int mapKeyToMask(int keyCode) {
		int keyMask = 0;
		switch (keyCode) {
		case -7:
			keyMask = 262144;
			break;
		case -6:
			keyMask = 0x020000;
			break;
		case KEY_NUM0:
			keyMask = 1;
			break;
		case KEY_NUM1:
			keyMask = 2;
			break;
		case KEY_NUM2:
			keyMask = 4;
			break;
		case KEY_NUM3:
			keyMask = 8;
			break;
		case KEY_NUM4:
			keyMask = 16;
			break;
		case KEY_NUM5:
			keyMask = 32;
			break;
		case KEY_NUM6:
			keyMask = 64;
			break;
		case KEY_NUM7:
			keyMask = 128;
			break;
		case KEY_NUM8:
			keyMask = 256;
			break;
		case KEY_NUM9:
			keyMask = 512;
			break;
		case KEY_STAR:
			keyMask = 2048;
			break;
		case KEY_POUND:
			keyMask = 1024;
			break;
		default:
			switch (getGameAction(keyCode)) {
			case UP:
				keyMask = 8192;
				break;
			case DOWN:
				keyMask = 16384;
				break;
			case RIGHT:
				keyMask = 65536;
				break;
			case LEFT:
				keyMask = 32768;
				break;
			case FIRE:
				keyMask = 4096;
				break;
			default:
				keyMask = 0;
				break;
			}
			break;
		}
		return keyMask;
	}

	public final synchronized void keyPressed(int keyCode) {
		// Code -10 is ignored before any other check.
		if (keyCode == -10) {
			return;
		}
		// A press during a screen switch is dropped: the switch empties the hud's stack.
		if (pendingScreenId != -1) {
			return;
		}
		// Presses are ignored while the hud is on nodes 2 to 6.
		switch (hud.currentNode()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return;
		}
		RaceCanvas raceCanvas = this;
		boolean dialogHandled = false;
		if (raceCanvas.dialogOpen) {
			raceCanvas.dialog.handleKey(keyCode);
			dialogHandled = true;
		}
		if (dialogHandled) {
			return;
		}
		// A busy hud drops the press rather than queueing it.
		if (hud.isBusy()) {
			return;
		}
		int keyMask = mapKeyToMask(keyCode);
		// A full queue of eight drops the press without an error.
		if (keyMask != 0 && keyEventCount < keyEvents.length) {
			keyEvents[keyEventCount++] = keyMask;
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		// Releases skip every filter in keyPressed, so a key held across a dialog or a screen
		// switch is still released from keyState.
		int keyMask = mapKeyToMask(keyCode);
		if (keyMask != 0 && keyEventCount < keyEvents.length) {
			keyEvents[keyEventCount++] = -keyMask;
		}
	}

	public final void clearKeyState(int keysToClear) {
		// Clears the given bits at once, outside the queue; tick uses it for the frame's released
		// keys.
		keyState &= ~keysToClear;
	}

	public final void resetSoftKeys() {
		// Clears both soft-key bits and the 524288 bit in keyState.
		softKeyBits = 0;
		clearKeyState(524288);
	}

	/**
	 * Single-character glyph strings: appendFlagsLow uses star and plus, appendFlagsHigh
	 * underscore and caret, fillSlot the braces and bar, and appendProgressBar has its own pair
	 * further down.
	 */
	private static final PackedString plusText = new PackedString("+");
	private static final PackedString starText = new PackedString("*");
	private static final PackedString caretText = new PackedString("^");
	private static final PackedString underscoreText = new PackedString("_");
	private final PackedString braceOpenText = new PackedString("{");
	private final PackedString barText = new PackedString("|");
	private final PackedString braceCloseText = new PackedString("}");

	static {
		new PackedString("[");
		new PackedString("\\");
		new PackedString("]");
		new PackedString("~");
	}

	/**
	 * Writes from position 0 and skips leading zeros. With separators, text 24 follows the digit
	 * written at 10^9, 10^6 or 10^3, so 1234567 becomes 1, separator, 234, separator, 567. Zero
	 * gives "0", and a minus sign goes just before the first digit.
	 */
	public final void appendNumber(int value, boolean addSeparators,
			PackedString buffer) {
		PackedString separator = textTable.getText(24);
		boolean negative = value < 0;
		if (negative) {
			value = -value;
		}
		int writeIndex = 0;
		if (value == 0) {
			buffer.setCharAt(0, '0');
			writeIndex = 1;
		} else {
			boolean digitWritten = false;
			int divisor = 1000000000;
			while (divisor > 0) {
				int digit = value / divisor;
				if (digit != 0 || digitWritten) {
					if (negative && !digitWritten) {
						buffer.setCharAt(writeIndex++, '-');
					}
					digitWritten = true;
					buffer.setCharAt(writeIndex, (char) (digit + '0'));
					writeIndex++;
					if (addSeparators && (divisor == 1000000000
							|| divisor == 1000000 || divisor == 1000)) {
						// The length is set before appending so the separator lands right after
						// the last digit; writeIndex then jumps to the new end, because the
						// separator may be longer than one character.
						buffer.setLength(writeIndex);
						buffer.append(separator);
						writeIndex = buffer.getLength();
					}
				}
				value -= digit * divisor;
				divisor /= 10;
			}
		}
		// The final length drops anything an earlier, longer value left in the buffer.
		buffer.setLength(writeIndex);
	}

	/**
	 * For example, 3723456 ms with 2 decimals splits into 1 hour, 2 minutes, 3 seconds and 456 ms.
	 * The fraction scale drops to 10, which gives 45, so the result is 01:02, text 23, 03, text
	 * 25, 45. The fraction is truncated, not rounded.
	 */
	public final void appendTime(int milliseconds, int decimals,
			PackedString buffer) {
		boolean negative = false;
		if (milliseconds < 0) {
			milliseconds = -milliseconds;
			negative = true;
		}
		int totalSeconds = milliseconds / 1000;
		int totalMinutes = totalSeconds / 60;
		int hours = totalMinutes / 60;
		int remainderMs = milliseconds % 1000;
		int secondsInMinute = totalSeconds % 60;
		int minutesInHour = totalMinutes % 60;
		int fractionDigits = decimals;
		// More than 3 decimals are capped at 3; 0 or a negative value means no fraction part.
		if (fractionDigits > 3) {
			fractionDigits = 3;
		}
		int fractionScale = 1000;
		int digitIndex = 0;
		while (digitIndex < fractionDigits) {
			fractionScale /= 10;
			digitIndex++;
		}
		int fractionValue = remainderMs / fractionScale;
		// A single pool buffer is reused for each part; every appendNumber call overwrites it from
		// position 0.
		PackedString numberBuffer = textTable.nextPoolBuffer();
		buffer.setLength(0);
		if (negative) {
			buffer.setCharAt(0, '-');
			buffer.setLength(1);
		}
		// Hours appear only when nonzero, padded to two digits and followed by a colon.
		if (hours > 0) {
			appendNumber(hours, false, numberBuffer);
			if (numberBuffer.getLength() == 1) {
				buffer.setCharAt(buffer.getLength(), '0');
				buffer.setLength(buffer.getLength() + 1);
			}
			buffer.append(numberBuffer);
			buffer.setCharAt(buffer.getLength(), ':');
			buffer.setLength(buffer.getLength() + 1);
		}
		appendNumber(minutesInHour, false, numberBuffer);
		if (numberBuffer.getLength() == 1) {
			buffer.setCharAt(buffer.getLength(), '0');
			buffer.setLength(buffer.getLength() + 1);
		}
		buffer.append(numberBuffer);
		PackedString separatorText = textTable.getText(23);
		buffer.append(separatorText);
		appendNumber(secondsInMinute, false, numberBuffer);
		if (numberBuffer.getLength() == 1) {
			buffer.setCharAt(buffer.getLength(), '0');
			buffer.setLength(buffer.getLength() + 1);
		}
		buffer.append(numberBuffer);
		if (fractionDigits > 0) {
			appendNumber(fractionValue, false, numberBuffer);
			PackedString dotText = textTable.getText(25);
			buffer.append(dotText);
			int fractionLength = numberBuffer.getLength();
			// The fraction is left-padded with zeros: 50 ms with 2 decimals gives 50 / 10 = 5,
			// written as "05".
			if (fractionLength < fractionDigits) {
				int padIndex = 0;
				while (padIndex + fractionLength < fractionDigits) {
					buffer.setCharAt(buffer.getLength() + padIndex, '0');
					padIndex++;
				}
				buffer.setLength(buffer.getLength() + padIndex);
			}
			buffer.append(numberBuffer);
		}
	}

	public final void appendTimeOrDash(int milliseconds, PackedString buffer) {
		// -1 means no time yet and shows text 28; any other value is formatted with one decimal.
		if (milliseconds == -1) {
			buffer.setLength(0);
			buffer.append(textTable.getText(28));
		} else {
			appendTime(milliseconds, 1, buffer);
		}
	}

	public static int fixedSecondsToMillis(int scoreValue) {
		// Keeps only the upper 16 bits: 163840 >> 16 is 2, which gives 2000; the low 16 bits are
		// discarded.
		return (scoreValue >> 16) * 1000;
	}

	/**
	 * The number is formatted with separators and any minus sign is shifted off, so text 27 is
	 * filled with the bare amount. The minus sign is then put in front of the whole filled text,
	 * so -1500 becomes '-' followed by text 27 holding 1, separator, 500.
	 */
	public final void fillAmount(int value, PackedString buffer) {
		appendNumber(value, true, buffer);
		boolean negative = value < 0;
		if (negative) {
			int length = buffer.getLength();
			int i = 0;
			while (i < length - 1) {
				buffer.setCharAt(i, buffer.charAt(i + 1));
				i++;
			}
			buffer.setLength(length - 1);
		}
		PackedString prefix = textTable.getText(27);
		PackedString joined = prefix.substitutePacked(buffer);
		buffer.setLength(0);
		if (negative) {
			buffer.setCharAt(0, '-');
			buffer.setLength(1);
		}
		buffer.append(joined);
	}

	public static void appendFlagsAll(byte flags, PackedString buffer) {
		// Writes nine characters: seven from the low bits, then two from bits 8 and 16, which the
		// low part has already covered.
		appendFlagsLow(flags, buffer);
		appendFlagsHigh(flags, buffer);
	}

	public static void appendFlagsLow(byte flags, PackedString buffer) {
		// Checks bits 1 to 64, seven characters in all; flags 5 gives star, plus, star, then four
		// pluses.
		for (int bit = 1; bit < 8; ) {
			if ((bit & flags) != 0) {
				buffer.append(starText);
			} else {
				buffer.append(plusText);
			}
			bit <<= 1;
		}
	}

	public static void appendFlagsHigh(byte flags, PackedString buffer) {
		// Stops before 32, so only bits 8 and 16 are checked and exactly two characters are
		// written.
		for (int bit = 8; bit < 32; ) {
			if ((bit & flags) != 0) {
				buffer.append(underscoreText);
			} else {
				buffer.append(caretText);
			}
			bit <<= 1;
		}
	}

	/**
	 * Writes upgradeLevel closing braces, then the bar if there is room, then opening braces to
	 * fill four cells: level 2 with the extra slot gives "}}|{". Levels above 4 write that many
	 * closing braces and no filler.
	 */
	public final void fillSlot(int upgradeLevel, boolean hasExtraSlot,
			PackedString buffer) {
		buffer.setLength(0);
		for (int i1 = 0; i1 < upgradeLevel; i1++) {
			buffer.append(braceCloseText);
		}
		int finalCount = upgradeLevel;
		if (hasExtraSlot && finalCount < 4) {
			buffer.append(barText);
			finalCount++;
		}
		for (int i1 = finalCount; i1 < 4; i1++) {
			buffer.append(braceOpenText);
		}
	}

	public final void paintLevel(Graphics g) {
		getHeight();
		// Draws the level over the full canvas size.
		level.draw(g, 61, 0, 0, getWidth(), getHeight(), 0);
	}

	public final void requestPaint() {
		needsPaint = true;
	}

	public static final void yieldAndSleep() {
		// Runs the garbage collector, yields, then sleeps 15 ms; an interrupt only shortens the
		// sleep.
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(15L);
		} catch (InterruptedException ignore) {
		}
	}

	public final void collectGarbage(boolean now) {
		// true collects at once and cancels any deferred request; false defers the collection to
		// the end of the next tick.
		if (now) {
			yieldAndSleep();
			needsRefresh = false;
		} else {
			needsRefresh = true;
		}
	}

	public final GameScreen getScreen() {
		return screen;
	}

	private boolean needsPaint;
	private static int pendingScreenId;
	private static int pendingScreenArg;
	private boolean[] visitedFlags;
	private int frameCounter;

	/**
	 * Takes effect at the start of the next tick that is not held by the dialog; a second call
	 * before then replaces the first request.
	 */
	public static void setPendingScreen(int screenId, int data) {
		RaceCanvas.pendingScreenId = screenId;
		RaceCanvas.pendingScreenArg = data;
	}

	/**
	 * Both ends are inclusive: the sign bit of nextInt is masked off and the result reduced modulo
	 * max - min + 1. max must be at least min, because max equal to min - 1 makes the modulus 0
	 * and % throws ArithmeticException.
	 */
	public final int randomRange(int min, int max) {
		int range = max - min + 1;
		int rand = random.nextInt() & 0x7fffffff;
		rand %= range;
		return min + rand;
	}

	public final int randomPercent() {
		return randomRange(0, 99);
	}

	public final void setSfxEnabled(boolean enabled) {
		// Each change is written to the settings record at once.
		sfxEnabled = enabled;
		saveSettings();
	}

	public final void disableSfx() {
		sfxEnabled = false;
		saveSettings();
	}

	/**
	 * Pairs of level resource id and group mask, terminated by -1. These are used by
	 * loadLayoutImages and unloadLayoutImages.
	 */
	private static short[] layoutImageGroups = new short[] { 87, 2, 1, 2, 2, 2,
			80, 4, 71, 8, -1 };
	/**
	 * Number of id and mask pairs in flagTable before the -1 terminator, counted by the
	 * constructor.
	 */
	public final short flagEntryCount;
	// pairs of resource id and group mask, terminated by -1
	public static final long[] flagTable = new long[] { 74L, 1L, 121L, 4L, 114L, 544L, 116L, 1056L, 115L, 2080L, 117L, 4128L, 5L, 3298534883328L, 6L,
			2199023271936L, 7L, 2199023288320L, 8L, 2199023321088L, 9L, 2199023386624L, 10L, 2199023517696L, 11L,
			2199023779840L, 12L, 2199024304128L, 17L, 206158430208L, 18L, 137438969856L, 19L, 137438986240L, 20L,
			137439019008L, 21L, 137439084544L, 22L, 137439215616L, 23L, 137439477760L, 24L, 137440002048L, 28L,
			201326592L, 29L, 134234112L, 30L, 134250496L, 31L, 134283264L, 32L, 134348800L, 33L, 134479872L, 34L,
			134742016L, 35L, 135266304L, 39L, 824633720832L, 40L, 549755830272L, 41L, 549755846656L, 42L,
			549755879424L, 43L, 549755944960L, 44L, 549756076032L, 45L, 549756338176L, 46L, 549756862464L, 13L,
			1099511627776L, 14L, 1099511627776L, 25L, 68719476736L, 26L, 68719476736L, 36L, 67108864L, 37L,
			67108864L, 47L, 274877906944L, 48L, 274877906944L, 94L, 4L, 113L, 4L, 75L, 4L, 123L, 2L, 70L, 4L, 112L,
			4L, 16L, 4L, 77L, 4L, 3L, 4L, 124L, 4L, 88L, 16L, 89L, 16L, 90L, 16L, 91L, 16L, 92L, 16L, 93L, 16L, -1L };

	public static boolean isMusicEnabled() {
		// Static and read by other classes without an instance.
		return musicEnabled;
	}

	public final void setMusicEnabled(boolean enabled) {
		// Turning music off only disables the queue and keeps currentTrack. Turning it on restarts
		// that looping track, or plays track 4 once when none is set.
		musicEnabled = enabled;
		sound.setEnabled(enabled);
		if (enabled) {
			if (currentTrack != -1) {
				setTrack(currentTrack);
			} else {
				playTrack(4);
			}
		}
		saveSettings();
	}

	private void preloadSounds() {
		int index = 0;
		// The loop index is the track index; entries with resource id -1 have no sound and are
		// skipped.
		while (index < IndexTable.soundResourceIds.length) {
			int trackIndex = index;
			if (IndexTable.soundResourceIds[trackIndex] != -1) {
				sound.load(trackIndex);
			}
			index++;
		}
	}

	/**
	 * Plays a track once. It returns silently when the index is out of range, the track has no
	 * resource, a looping track is set, or music is off.
	 */
	public final void playTrack(int trackIndex) {
		if (IndexTable.soundResourceIds.length <= trackIndex) {
			return;
		}
		if (IndexTable.soundResourceIds[trackIndex] < 0) {
			return;
		}
		if (currentTrack != -1) {
			return;
		}
		if (!musicEnabled) {
			return;
		}
		yieldAndSleep();
		sound.setLoopCount(1);
		sound.play(trackIndex);
		// frameCounter restarts whenever a one-shot track begins.
		frameCounter = 0;
	}

	public final void setTrack(int trackIndex) {
		// The old loop is stopped only when a different track is chosen; setting the same index
		// again does not stop it.
		if (currentTrack != trackIndex && currentTrack != -1) {
			sound.stop(currentTrack);
		}
		// The index is stored even if nothing plays, so setMusicEnabled(true) can start it later;
		// -1 clears it and sets the loop count back to 1.
		currentTrack = trackIndex;
		if (trackIndex == -1) {
			sound.setLoopCount(1);
			return;
		}
		if (IndexTable.soundResourceIds.length <= trackIndex
				|| IndexTable.soundResourceIds[trackIndex] >= 0 && musicEnabled) {
			yieldAndSleep();
			// Loop count -1 is set before play, unlike the single count that playTrack uses.
			sound.setLoopCount(-1);
			sound.play(trackIndex);
		}
	}

	public final void stopTrack() {
		// Only acts when a looping track is set; afterwards playTrack may start one-shot tracks
		// again.
		if (currentTrack != -1) {
			sound.stop(currentTrack);
			currentTrack = -1;
			yieldAndSleep();
		}
	}

	public static final long getAssetFlag(long flagId) {
		// Linear search over the id slots; it returns the first match, or 0 when the id is not in
		// the table.
		for (int index = 0; flagTable[index << 1] != -1L; index++) {
			if (flagTable[index << 1] == flagId) {
				return flagTable[(index << 1) + 1];
			}
		}
		return 0L;
	}

	public static final int levelFromFlags(long flags) {
		// Returns 5, 17, 28 or 39 only when the masked bits equal exactly one of four values; any
		// other combination, including a mix, gives -1.
		long masked = flags & 0x2aaa8000000L;
		if (masked == 2199023255552L) {
			return 5;
		}
		if (masked == 137438953472L) {
			return 17;
		}
		if (masked == 134217728L) {
			return 28;
		}
		if (masked == 549755813888L) {
			return 39;
		}
		return -1;
	}

	/**
	 * Loads every flagTable entry whose mask shares a bit with flags.
	 */
	private void loadImages(long flags) {
		ResourceLoader res = resources;
		for (int index = 0; flagTable[index << 1] != -1L; index++) {
			if ((flagTable[(index << 1) + 1] & flags) != 0L) {
				int resourceId = (int) flagTable[index << 1];
				boolean success = SceneData.loadImage(res, resourceId);
				// Each failed load is retried after a 16 ms sleep and a collection until
				// SceneData.loadImage reports success.
				while (!success) {
					try {
						Thread.sleep(16L);
						System.gc();
					} catch (InterruptedException ignore) {
					}
					success = SceneData.loadImage(res, resourceId);
				}
			}
		}
	}

	/**
	 * Mask -1 unloads every entry and 0 unloads none.
	 */
	public static void unloadImages(long flags) {
		for (int index = 0; flagTable[index << 1] != -1L; index++) {
			if ((flagTable[(index << 1) + 1] & flags) != 0L) {
				SceneData.unloadImage((int) flagTable[index << 1]);
			}
		}
	}

	public final void loadLayoutImages(int groupFlags) {
		// A pause runs before the loop and again before each matching load.
		yieldAndSleep();
		for (int index = 0; layoutImageGroups[index] != -1; index += 2) {
			if ((layoutImageGroups[index + 1] & groupFlags) != 0) {
				yieldAndSleep();
				level.load(layoutImageGroups[index]);
			}
		}
	}

	public final void unloadLayoutImages(int groupFlags) {
		for (int index = 0; layoutImageGroups[index] != -1; index += 2) {
			if ((layoutImageGroups[index + 1] & groupFlags) != 0) {
				level.unload(layoutImageGroups[index]);
			}
		}
		// Memory is collected once, after all matching layout entries are unloaded.
		yieldAndSleep();
	}

	public static final void clearFlags(boolean[] flags) {
		int index = 0;
		while (index < flags.length) {
			flags[index] = false;
			index++;
		}
	}

	private static void clearBytes(byte[] data) {
		int index = 0;
		while (index < data.length) {
			data[index] = 0;
			index++;
		}
	}

	public static final void clearInts(int[] data) {
		int index = 0;
		while (index < data.length) {
			data[index] = 0;
			index++;
		}
	}

	/**
	 * The byte is widened before the comparison, so only values from -128 to 127 can match;
	 * indexOfByte(-1, ownedCars) finds the first empty slot.
	 */
	public static final int indexOfByte(int value, byte[] data) {
		byte[] bytes = data;
		int target = value;
		int index = 0;
		while (index < bytes.length) {
			if (bytes[index] == target) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private static int[] copyArray(int[] source) {
		// A null source gives null; otherwise a new array of the same length holding the same
		// values.
		if (source == null) {
			return null;
		}
		int[] array = new int[source.length];
		System.arraycopy(source, 0, array, 0, source.length);
		return array;
	}

	/**
	 * Settings are static and written by saveSettings; progress is written by saveProgress.
	 */
	private static boolean musicEnabled;
	private static boolean sfxEnabled;
	private static boolean vibrationEnabled;
	/**
	 * Saved with the progress record; set by markDataLoaded and cleared by resetGame.
	 */
	private static boolean dataLoaded;
	/**
	 * Saved only in the settings layout, as a byte, so -1 reads back as -1.
	 */
	private int languageIndex;
	private static byte settingByte;

	/**
	 * Only sets the flag; it reaches storage with the next saveProgress.
	 */
	public static void markDataLoaded() {
		dataLoaded = true;
	}

	/**
	 * languageIndex -1 marks that no choice has been made yet. startGameSession uses it to open the
	 * menu with argument 0.
	 */
	private void resetDefaults() {
		musicEnabled = false;
		sfxEnabled = true;
		vibrationEnabled = true;
		settingByte = 0;
		languageIndex = -1;
	}

	public final void resetGame() {
		// Every per-car array below is sized from the car count in cars.bin, and every per-event
		// array from eventCount.
		int levelCountLocal = carImageIds.length;
		// Arrays are allocated only once and then cleared in place on each reset.
		if (visitedFlags == null) {
			visitedFlags = new boolean[4];
		}
		byte index = 0;
		while (index < 4) {
			visitedFlags[index] = false;
			index++;
		}
		unlockedFlag = false;
		unlockBits = 0;
		currentCar = 0;
		// Starting coins are car 0's price, plus car 0's level-1 price for upgrade 3, plus 5000.
		coins = costs[0] + costFor(0, 3, 1) + 5000;
		if (bestTimes == null) {
			bestTimes = new int[trackCount];
		}
		clearInts(bestTimes);
		if (bestAux == null) {
			bestAux = new int[trackCount];
		}
		clearInts(bestAux);
		if (bestMax == null) {
			bestMax = new int[trackCount];
		}
		clearInts(bestMax);
		bitMask = 0;
		if (flagBits == null) {
			flagBits = new byte[eventCount];
		}
		clearBytes(flagBits);
		if (recordValues == null) {
			recordValues = new int[5];
		}
		clearInts(recordValues);
		if (recordTiers == null) {
			recordTiers = new byte[5];
		}
		clearBytes(recordTiers);
		totalScore = 0;
		if (ownedCars == null) {
			ownedCars = new byte[levelCountLocal];
		}
		if (itemOrder == null) {
			itemOrder = new byte[levelCountLocal];
		}
		byte itemIndex = 0;
		while (itemIndex < levelCountLocal) {
			// -1 marks an empty slot in the owned list; the for-sale list starts with every car id
			// in order.
			ownedCars[itemIndex] = -1;
			itemOrder[itemIndex] = itemIndex;
			itemIndex++;
		}
		ownedCarCount = 0;
		if (upgradeLevels == null) {
			upgradeLevels = new byte[levelCountLocal][4];
		}
		int upgradeIndex = 0;
		while (upgradeIndex < levelCountLocal) {
			clearBytes(upgradeLevels[upgradeIndex]);
			upgradeIndex++;
		}
		// Ratings and messages are recomputed from the cleared state, so nextMessage reports
		// nothing about the reset itself.
		dataLoaded = false;
		computeRecordStats();
		computeRatings();
		refreshMessages();
	}

	private void loadProgress() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dis = null;
		try {
			// Opening with false means that a first run takes the not-found branch: it resets the
			// data without writing a record.
			recordStore = RecordStore.openRecordStore("nfsdat", false);
			byte[] data = recordStore.getRecord(1);
			byteStream = new ByteArrayInputStream(data);
			dis = new DataInputStream(byteStream);
			int version = dis.readInt();
			byte itemKinds = dis.readByte();
			// The record is accepted only if both the version and the stored event count match;
			// otherwise progress is reset and rewritten in the current layout.
			if (version == 173 && itemKinds == eventCount) {
				unlockedFlag = dis.readBoolean();
				unlockBits = dis.readByte();
				dataLoaded = dis.readBoolean();
				currentCar = dis.readByte();
				// The order of reads must match the order of writes in saveProgress field for
				// field.
				int levelCountLocal = carImageIds.length;
				byte index = 0;
				while (index < levelCountLocal) {
					// Each owned item is removed from the available order list and counted in
					// ownedCarCount.
					ownedCars[index] = dis.readByte();
					if (ownedCars[index] != -1) {
						// ownedCarCount starts from the 0 left by resetGame, which the constructor
						// runs first.
						ownedCarCount++;
						removeByte(itemOrder, ownedCars[index]);
					}
					index++;
				}
				coins = dis.readInt();
				int i = 0;
				while (i < levelCountLocal) {
					int upgradeIndex = 0;
					while (upgradeIndex < 4) {
						upgradeLevels[i][upgradeIndex] = dis.readByte();
						upgradeIndex++;
					}
					i++;
				}
				bitMask = dis.readInt();
				i = 0;
				while (i < eventCount) {
					flagBits[i] = dis.readByte();
					i++;
				}
				i = 0;
				while (i < 5) {
					recordValues[i] = dis.readInt();
					i++;
				}
				i = 0;
				while (i < 5) {
					recordTiers[i] = dis.readByte();
					i++;
				}
				totalScore = dis.readInt();
				i = 0;
				while (i < trackCount) {
					bestTimes[i] = dis.readInt();
					bestAux[i] = dis.readInt();
					bestMax[i] = dis.readInt();
					i++;
				}
				// Stats, ratings and messages are rebuilt from the loaded data, so saved progress
				// is not reported as new.
				computeRecordStats();
				computeRatings();
				refreshMessages();
			} else {
				resetGame();
				saveProgress();
			}
		} catch (RecordStoreNotFoundException notFound) {
			resetGame();
		} catch (Exception ignore) {
		}
		try {
			dis.close();
		} catch (Exception ignore) {
		}
		try {
			byteStream.close();
		} catch (Exception ignore) {
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * The layout is version, three flags, settingByte and languageIndex, and must stay in step with
	 * the constructor's reader. Record 1 is added when the store is empty and overwritten
	 * otherwise. The result is false if any step, including closing, threw.
	 */
	public final boolean saveSettings() {
		boolean failed = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		try {
			dos.writeInt(173);
			dos.writeBoolean(musicEnabled);
			dos.writeBoolean(sfxEnabled);
			dos.writeBoolean(vibrationEnabled);
			dos.writeByte(settingByte);
			dos.writeByte(languageIndex);
			byte[] data = byteStream.toByteArray();
			// Opening with true creates the store when it is missing.
			recordStore = RecordStore.openRecordStore("nfsset", true);
			int numRecords = recordStore.getNumRecords();
			if (numRecords == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignore) {
			failed = true;
		}
		try {
			dos.close();
		} catch (Exception ignore) {
			failed = true;
		}
		try {
			byteStream.close();
		} catch (Exception ignore) {
			failed = true;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignore) {
				failed = true;
			}
		}
		if (failed) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the version, the event count, the unlock flag, the unlock bits, the data flag and the
	 * current car. Then come one owned-car byte per car, the coins, four upgrade levels per car,
	 * the event-done mask, one star byte per event, five record ints, five tier bytes and the
	 * total score. Last come the best time, best lap and best max for each track. Returns false if
	 * any step threw.
	 */
	public final boolean saveProgress() {
		boolean failed = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		try {
			int levelCountLocal = carImageIds.length;
			dos.writeInt(173);
			dos.writeByte(eventCount);
			dos.writeBoolean(unlockedFlag);
			dos.writeByte(unlockBits);
			dos.writeBoolean(dataLoaded);
			dos.writeByte(currentCar);
			int index = 0;
			while (index < levelCountLocal) {
				dos.writeByte(ownedCars[index]);
				index++;
			}
			dos.writeInt(coins);
			index = 0;
			while (index < levelCountLocal) {
				int upgradeIndex = 0;
				while (upgradeIndex < 4) {
					dos.writeByte(upgradeLevels[index][upgradeIndex]);
					upgradeIndex++;
				}
				index++;
			}
			dos.writeInt(bitMask);
			index = 0;
			while (index < eventCount) {
				dos.writeByte(flagBits[index]);
				index++;
			}
			index = 0;
			while (index < 5) {
				dos.writeInt(recordValues[index]);
				index++;
			}
			index = 0;
			while (index < 5) {
				dos.writeByte(recordTiers[index]);
				index++;
			}
			dos.writeInt(totalScore);
			index = 0;
			while (index < trackCount) {
				dos.writeInt(bestTimes[index]);
				dos.writeInt(bestAux[index]);
				dos.writeInt(bestMax[index]);
				index++;
			}
			byte[] data = byteStream.toByteArray();
			recordStore = RecordStore.openRecordStore("nfsdat", true);
			int numRecords = recordStore.getNumRecords();
			if (numRecords == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignore) {
			failed = true;
		}
		try {
			dos.close();
		} catch (Exception ignore) {
			failed = true;
		}
		try {
			byteStream.close();
		} catch (Exception ignore) {
			failed = true;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignore) {
				failed = true;
			}
		}
		if (failed) {
			return false;
		}
		return true;
	}

	public final void setLanguage(int languageIndex) {
		// languageIndex belongs to the settings layout, so it reaches storage at the next
		// saveSettings; this call rewrites the progress record.
		this.languageIndex = languageIndex;
		saveProgress();
	}

	// The stored language (-1 until one is chosen).
	public final int getLanguage() {
		return languageIndex;
	}

	private static int[][] upgradePrices;
	private static int[][] upgradeScales;

	private void loadTunerShop() {
		try {
			// Resource 122 is opened once for the group count, then again to read the groups.
			InputStream stats = resources.openResource(122);
			DataInputStream dis = new DataInputStream(stats);
			byte workingGroupCount = dis.readByte();
			dis.close();
			System.gc();
			short[] stageIds = new short[workingGroupCount];
			int[][] base = new int[workingGroupCount][];
			int[][] coordsTable = new int[workingGroupCount][];
			stats = resources.openResource(122);
			dis = new DataInputStream(stats);
			workingGroupCount = dis.readByte();
			int group = 0;
			while (group < workingGroupCount) {
				// Each group holds a stage id, a level count, and an int price and an int scale
				// for each level; the stage ids stay in this method.
				stageIds[group] = dis.readShort();
				byte pointCount = dis.readByte();
				base[group] = new int[pointCount];
				coordsTable[group] = new int[pointCount];
				int point = 0;
				while (point < pointCount) {
					base[group][point] = dis.readInt();
					coordsTable[group][point] = dis.readInt();
					point++;
				}
				group++;
			}
			// The fields are assigned only after a complete read, so a failure leaves their
			// earlier values.
			upgradePrices = base;
			upgradeScales = coordsTable;
			dis.close();
		} catch (Exception ignore) {
		}
	}

	public static int[][] getUpgradePrices() {
		return upgradePrices;
	}

	public static byte getSlotValue(int selectedIndex, int upgradeIndex) {
		return upgradeLevels[selectedIndex][upgradeIndex];
	}

	public final void upgrade(int selectedIndex, int upgradeIndex) {
		// The next level is applied only while it is within the price table for that upgrade; at
		// the top level nothing changes, but the record is still saved.
		byte nextLevel = (byte) (upgradeLevels[selectedIndex][upgradeIndex] + 1);
		if (nextLevel <= upgradePrices[upgradeIndex].length) {
			// The balance is not checked here, so the caller must check it before calling.
			coins -= costFor(selectedIndex, upgradeIndex, nextLevel);
			upgradeLevels[selectedIndex][upgradeIndex] = nextLevel;
		}
		saveProgress();
	}

	/**
	 * The level starts at 1. For example, level 1 reads upgradePrices[upgradeIndex][0], scaled by the
	 * item's costScale.
	 */
	public final int costFor(int selectedIndex, int upgradeIndex, int level) {
		// level must be at least 1; level 0 would index -1.
		int baseValue = upgradePrices[upgradeIndex][level - 1];
		int scale = costScales[selectedIndex];
		return FixedMath.mul16(baseValue, scale);
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public final void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
		saveSettings();
	}

	private static boolean unlockedFlag;

	public static boolean isUnlocked() {
		return unlockedFlag;
	}

	public final void unlock() {
		unlockedFlag = true;
		saveProgress();
	}

	private static byte unlockBits;

	public static boolean hasUnlockBit(int bitIndex) {
		// Only bits 0 to 7 fit in the byte; setUnlockBit with an index of 8 or more changes
		// nothing after the cast.
		if ((unlockBits & 1 << bitIndex) != 0) {
			return true;
		}
		return false;
	}

	public final void setUnlockBit(int bitIndex) {
		unlockBits |= 1 << bitIndex;
		saveProgress();
	}

	private static byte currentCar;

	public static byte getCurrentCar() {
		return currentCar;
	}

	public final void setCurrentCar(byte value) {
		currentCar = value;
		saveProgress();
	}

	private static int coins;

	public static int getBalance() {
		return coins;
	}

	public static int maxBest() {
		// Returns the largest entry, or 0 when every entry is 0 or less.
		int[] bestMaxLocal = bestMax;
		int result = 0;
		int index = bestMaxLocal.length - 1;
		while (index >= 0) {
			if (bestMaxLocal[index] > result) {
				result = bestMaxLocal[index];
			}
			index--;
		}
		return result;
	}

	private static int[] recordValues;
	private static byte[] recordTiers;

	public final void pushRecord(int hiPart, int loPart, byte tier) {
		// The five-entry history shifts right by one and the oldest entry is lost.
		System.arraycopy(recordValues, 0, recordValues, 1, 4);
		System.arraycopy(recordTiers, 0, recordTiers, 1, 4);
		// The packed value holds hi in the upper and lo in the lower 16 bits: hi 3 and lo 1 give
		// 196609. totalScore gets their plain sum.
		int packed = hiPart << 16;
		packed &= ~0xffff;
		packed |= (loPart & 0xffff);
		recordValues[0] = packed;
		recordTiers[0] = tier;
		totalScore += hiPart + loPart;
		computeRecordStats();
	}

	private static byte[] flagBits;

	public final void setFlagBit(int index, byte bit) {
		// Stars only accumulate through OR, and every change is saved.
		flagBits[index] |= bit;
		saveProgress();
	}

	public static byte getFlagBits(int itemIndex) {
		return flagBits[itemIndex];
	}

	private static int countBits(int itemIndex) {
		int count = 0;
		byte mask = flagBits[itemIndex];
		int bit = 1;
		// Checks eight bits only, so a negative star byte still counts just its low eight bits.
		while (bit < 256) {
			if ((bit & mask) != 0) {
				count++;
			}
			bit <<= 1;
		}
		return count;
	}

	public final int countGroupFlagBits(int kind) {
		int total = 0;
		int i = 0;
		while (i < eventCount) {
			// Adds up the stars of every event whose kind equals the argument.
			if (kinds[i] == kind) {
				total += countBits(i);
			}
			i++;
		}
		return total;
	}

	public final int totalFlagBits() {
		int total = 0;
		int i = 0;
		while (i < eventCount) {
			total += countBits(i);
			i++;
		}
		return total;
	}

	private static int[] bestTimes;
	private static int[] bestAux;
	private static int[] bestMax;

	public final void updateBestTime(int time) {
		// All three updates use selectedIndex. For times, lower is better and a value of 0 or less
		// means no record yet.
		int previous = bestTimes[selectedIndex];
		if (previous <= 0 || time < previous) {
			bestTimes[selectedIndex] = time;
		}
	}

	public final void updateBestAux(int value) {
		int previous = bestAux[selectedIndex];
		// Lower is better, and 0 means no record yet.
		if (previous == 0 || value < previous) {
			bestAux[selectedIndex] = value;
		}
	}

	public final void updateBestMax(int value) {
		int previous = bestMax[selectedIndex];
		// Higher is better, and 0 means no record yet.
		if (previous == 0 || value > previous) {
			bestMax[selectedIndex] = value;
		}
	}

	private static byte ownedCarCount;
	private static byte[] ownedCars;
	private static byte[] itemOrder;
	private static byte[][] upgradeLevels;

	/**
	 * Spends the item cost, moves the id from the available list to the owned list, and selects
	 * it. Saving happens through setCurrentCar.
	 */
	public final void buyCar(byte itemId) {
		// The balance is not checked here, so the caller must check it before calling.
		coins -= costs[itemId];
		appendByte(ownedCars, itemId);
		removeByte(itemOrder, itemId);
		ownedCarCount++;
		setCurrentCar(itemId);
	}

	/**
	 * Refunds half the purchase and upgrade value, returns the id to the available list, selects
	 * the first owned item and clears all four upgrade levels of the sold one.
	 */
	public final void sellCar(byte itemId) {
		// The refund is worked out before the upgrade levels are cleared, because itemValue reads
		// those levels.
		int refund = itemValue(itemId);
		coins += refund;
		appendByte(itemOrder, itemId);
		removeByte(ownedCars, itemId);
		ownedCarCount--;
		// After removal, slot 0 holds the first remaining owned car, or -1 when none is left.
		setCurrentCar(ownedCars[0]);
		byte[] levels = upgradeLevels[itemId];
		int index = levels.length - 1;
		while (index >= 0) {
			levels[index] = 0;
			index--;
		}
		// Saved again: setCurrentCar saved before the sold car's upgrades were cleared.
		saveProgress();
	}

	/**
	 * Adds the car's price to the scaled price of each upgrade's current level (not the levels
	 * below it) and halves the total. A price of 10000 and one upgrade costing 3000 after scaling
	 * give 6500.
	 */
	public final int itemValue(byte itemId) {
		int[][] thresholdsLocal = upgradePrices;
		int costScale = costScales[itemId];
		int sum = costs[itemId];
		int upgradeIndex = 0;
		while (upgradeIndex < 4) {
			byte level = upgradeLevels[itemId][upgradeIndex];
			if (level > 0) {
				sum += FixedMath.mul16(thresholdsLocal[upgradeIndex][level - 1], costScale);
			}
			upgradeIndex++;
		}
		sum >>= 1;
		return sum;
	}

	public static byte[] getRoster() {
		return ownedCars;
	}

	public static byte getCount() {
		return ownedCarCount;
	}

	public static byte[] getCarsForSale() {
		return itemOrder;
	}

	public final byte countCarsForSale() {
		return (byte) (carImageIds.length - ownedCarCount);
	}

	public final byte[] getAllCarIds() {
		return allCarIds;
	}

	private static void appendByte(byte[] data, byte value) {
		int index = 0;
		// Writes the value into the first -1 slot.
		while (data[index] != -1 && index < data.length) {
			index++;
		}
		data[index] = value;
	}

	private void removeByte(byte[] data, byte value) {
		// The list length is the car count; if the value is absent, the array is left unchanged.
		int length = carImageIds.length;
		int foundIndex = -1;
		int index = 0;
		while (index < length) {
			if (data[index] == value) {
				foundIndex = index;
				break;
			}
			index++;
		}
		if (foundIndex < 0) {
			return;
		}
		// Later entries shift left by one and the last slot becomes -1.
		index = foundIndex;
		while (index < ownedCars.length - 1) {
			data[index] = data[index + 1];
			index++;
		}
		data[length - 1] = -1;
	}

	private byte rowIndex;
	private int selectedIndex;

	public final void setRowIndex(int rowIndex) {
		this.rowIndex = (byte) rowIndex;
	}

	public final byte getRowIndex() {
		return rowIndex;
	}

	public static void addCoins(int amount) {
		coins += amount;
		// Capped at 99999999 on the way up; there is no lower bound.
		if (coins > 99999999) {
			coins = 99999999;
		}
	}

	private byte trackCount;
	private byte[] trackTypes;
	private short[] trackResourceIds;
	private byte[] trackFlags;
	// tracks.bin's int per track: a circuit race's laps.
	private int[] trackLaps;

	/**
	 * Reads the count first, then reopens the resource and skips the count byte before reading the
	 * records. Each record is a type byte, an id short, a flags byte and an int, the laps, kept in
	 * trackLaps. An IO error leaves the fields as they were.
	 */
	private void loadTracks() {
		try {
			InputStream stats = resources.openResource(120);
			DataInputStream dis = new DataInputStream(stats);
			trackCount = dis.readByte();
			dis.close();
			System.gc();
			byte[] typeBuffer = new byte[trackCount];
			short[] idBuffer = new short[trackCount];
			byte[] flagBuffer = new byte[trackCount];
			int[] lapsBuffer = new int[trackCount];
			stats = resources.openResource(120);
			dis = new DataInputStream(stats);
			dis.readByte();
			byte index = 0;
			while (index < trackCount) {
				typeBuffer[index] = dis.readByte();
				idBuffer[index] = dis.readShort();
				flagBuffer[index] = dis.readByte();
				lapsBuffer[index] = dis.readInt();
				index++;
			}
			trackTypes = typeBuffer;
			trackResourceIds = idBuffer;
			trackFlags = flagBuffer;
			trackLaps = lapsBuffer;
			dis.close();
		} catch (IOException ignore) {
		}
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final byte getSelectedType() {
		return trackTypes[selectedIndex];
	}

	public final short getSelectedId() {
		return trackResourceIds[selectedIndex];
	}

	public final byte getItemFlags(int itemIndex) {
		return trackFlags[itemIndex];
	}

	public static PackedString appendProgressBar(int percent, PackedString buffer) {
		// Seventeen cells: 50 percent gives 850 / 100 = 8 bars and 9 braces. Over 100 percent,
		// only bars are written, more than 17 of them.
		int filled = (percent * 17) / 100;
		int index = 0;
		while (index < filled) {
			buffer.append(pipeHeaderText);
			index++;
		}
		index = filled;
		while (index < 17) {
			buffer.append(braceHeaderText);
			index++;
		}
		return buffer;
	}

	private static final PackedString braceHeaderText = new PackedString("{");
	private static final PackedString pipeHeaderText = new PackedString("|");

	private int[][] layoutA;
	private int[][][] layoutB;

	private void loadSplines() {
		try {
			InputStream stats = resources.openResource(118);
			DataInputStream dis = new DataInputStream(stats);
			// Read in one pass: for each piece type, four bound ints, then a row count, and per
			// row three ints plus a byte that is widened to int.
			byte levelCountLocal = dis.readByte();
			int[][] left = new int[levelCountLocal][4];
			int[][][] right = new int[levelCountLocal][][];
			byte index = 0;
			while (index < levelCountLocal) {
				left[index][0] = dis.readInt();
				left[index][1] = dis.readInt();
				left[index][2] = dis.readInt();
				left[index][3] = dis.readInt();
				byte rowCount = dis.readByte();
				right[index] = new int[rowCount][4];
				byte row = 0;
				while (row < rowCount) {
					right[index][row][0] = dis.readInt();
					right[index][row][1] = dis.readInt();
					right[index][row][2] = dis.readInt();
					right[index][row][3] = dis.readByte();
					row++;
				}
				index++;
			}
			layoutA = left;
			layoutB = right;
			dis.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Both getters index by piece type and return the loaded arrays themselves, not copies.
	 */
	public final int[] getPieceBounds(int pieceType) {
		return layoutA[pieceType];
	}

	public final int[][] getPiecePoints(int pieceType) {
		return layoutB[pieceType];
	}

	private byte[] allCarIds;
	// cars.bin's first short per car: the race's part of the car seen at a distance.
	private short[] carParts;
	private short[] carImageIds;
	private int[] xs;
	private int[] ys;
	private short[] carSceneIds;
	private short[] carTitleIds;
	private short[] offsets;
	private short[][] frames;
	private short[][] frames2;
	private short[] lengths;
	private short[] lengths2;
	private int[] costs;
	private int[] costScales;
	private int[][] sprites;
	private int[] dx;
	private int[] dy;
	private int[] maxValues;
	private int[] stepsA;
	private int[] stepsB;
	private int[] stepsC;
	private byte[] typeBytes;
	private int[][] slots;
	private int[][] slotBits;
	private int[][] slotScales;

	private void loadCars() {
		try {
			InputStream stats = resources.openResource(4);
			DataInputStream dis = new DataInputStream(stats);
			// The count is read as an unsigned byte, so up to 255 cars.
			int layoutCount = dis.readUnsignedByte();
			dis.close();
			System.gc();
			byte[] ids = new byte[layoutCount];
			short[] shortA = new short[layoutCount];
			short[] shortB = new short[layoutCount];
			int[] intA = new int[layoutCount];
			int[] intB = new int[layoutCount];
			short[] shortC = new short[layoutCount];
			short[] shortD = new short[layoutCount];
			short[] shortE = new short[layoutCount];
			short[] shortF = new short[layoutCount];
			short[][] shortsA = new short[layoutCount][];
			short[][] shortsB = new short[layoutCount][];
			short[] shortG = new short[layoutCount];
			short[] shortH = new short[layoutCount];
			int[] intC = new int[layoutCount];
			int[] intD = new int[layoutCount];
			int[] intE = new int[layoutCount];
			int[][] intsA = new int[layoutCount][];
			int[] intF = new int[layoutCount];
			int[] intG = new int[layoutCount];
			int[] intH = new int[layoutCount];
			int[] intI = new int[layoutCount];
			int[] intJ = new int[layoutCount];
			int[] intK = new int[layoutCount];
			byte[] bytes = new byte[layoutCount];
			int[][] intsB = new int[layoutCount][];
			int[][] intsC = new int[layoutCount][];
			int[][] intsD = new int[layoutCount][];
			stats = resources.openResource(4);
			dis = new DataInputStream(stats);
			layoutCount = dis.readUnsignedByte();
			int index = 0;
			while (index < layoutCount) {
				// A car's id is simply its position in the file.
				ids[index] = (byte) index;
				shortA[index] = dis.readShort();
				shortB[index] = dis.readShort();
				intA[index] = dis.readInt();
				intB[index] = dis.readInt();
				shortC[index] = dis.readShort();
				shortD[index] = dis.readShort();
				shortE[index] = dis.readShort();
				shortF[index] = dis.readShort();
				short[] framesLocal = new short[9];
				int f = 0;
				while (f < 9) {
					framesLocal[f] = dis.readShort();
					f++;
				}
				shortsA[index] = framesLocal;
				short[] frames2Local = new short[9];
				f = 0;
				while (f < 9) {
					frames2Local[f] = dis.readShort();
					f++;
				}
				shortsB[index] = frames2Local;
				shortG[index] = dis.readShort();
				shortH[index] = dis.readShort();
				intC[index] = dis.readInt();
				intD[index] = dis.readInt();
				intE[index] = dis.readInt();
				int[] spriteLocal = new int[4];
				f = 0;
				while (f < 4) {
					spriteLocal[f] = dis.readInt();
					// Each box coordinate is scaled by mul16 with 78643 as it is read; the two
					// extents are then taken from the scaled box.
					spriteLocal[f] = FixedMath.mul16(spriteLocal[f], 78643);
					f++;
				}
				intsA[index] = spriteLocal;
				intF[index] = spriteLocal[3] - spriteLocal[1];
				intG[index] = spriteLocal[2] - spriteLocal[0];
				intH[index] = dis.readInt();
				intI[index] = dis.readInt();
				intJ[index] = dis.readInt();
				intK[index] = dis.readInt();
				byte slotCountLocal = dis.readByte();
				bytes[index] = slotCountLocal;
				intsB[index] = new int[slotCountLocal];
				intsC[index] = new int[slotCountLocal];
				intsD[index] = new int[slotCountLocal];
				f = 0;
				while (f < slotCountLocal) {
					intsB[index][f] = dis.readInt();
					// Each slot's second value is multiplied by 4096. The scale for slot 0 is 0,
					// and every later slot's scale is derived from the previous slot's multiplied
					// value.
					intsD[index][f] = 4096 * dis.readInt();
					if (f == 0) {
						intsC[index][f] = 0;
					} else {
						intsC[index][f] = FixedMath.mul16(intsD[index][f - 1], 0xd555);
					}
					f++;
				}
				index++;
			}
			// The fields are assigned only after every car has been read.
			allCarIds = ids;
			carParts = shortA;
			carImageIds = shortB;
			xs = intA;
			ys = intB;
			carSceneIds = shortC;
			carTitleIds = shortE;
			offsets = shortF;
			frames = shortsA;
			frames2 = shortsB;
			lengths = shortG;
			lengths2 = shortH;
			costs = intC;
			costScales = intD;
			sprites = intsA;
			dy = intF;
			dx = intG;
			maxValues = intH;
			stepsA = intI;
			stepsB = intJ;
			stepsC = intK;
			typeBytes = bytes;
			slots = intsB;
			slotScales = intsC;
			slotBits = intsD;
			dis.close();
		} catch (Exception ignore) {
		}
	}

	public final int getCarCount() {
		return carImageIds.length;
	}

	public final short getCarImageId(int index) {
		return carImageIds[index];
	}

	public final int pickRandomItem() {
		// Returns the target-th available event with status 0 or 1, where target is between 0 and
		// eventCount inclusive. The walk starts at index 1 and wraps, so target 0 returns index 0
		// without checks. With events 1 and 3 qualifying, target 2 returns 3.
		int target = randomRange(0, eventCount);
		int i = 0;
		while (target > 0) {
			i++;
			if (i >= 0 + eventCount) {
				i = 0;
			}
			byte itemStatus = status[i];
			if (itemStatus == 1 || itemStatus == 0) {
				if (isEventAvailable(i)) {
					target--;
				}
			}
		}
		return i;
	}

	public final int getCost(int selectedIndex) {
		return costs[selectedIndex];
	}

	public final short getCarSceneId(int selectedIndex) {
		return carSceneIds[selectedIndex];
	}

	public final short getCarTitleId(int selectedIndex) {
		return carTitleIds[selectedIndex];
	}

	public final short getOffset(int selectedIndex) {
		return offsets[selectedIndex];
	}

	public final short[] getFrames(int selectedIndex) {
		return frames[selectedIndex];
	}

	public final long getXScaled(int selectedIndex) {
		// The stored int is widened to long before the shift of 26, so the high bits are kept.
		return ((long) xs[selectedIndex]) << 26;
	}

	public final long getYScaled(int selectedIndex) {
		return ((long) ys[selectedIndex]) << 26;
	}

	public final short[] getFrames2(int selectedIndex) {
		return frames2[selectedIndex];
	}

	public final short getLength(int selectedIndex) {
		return lengths[selectedIndex];
	}

	public final short getLength2(int selectedIndex) {
		return lengths2[selectedIndex];
	}

	public final int[] getSprite(int selectedIndex) {
		return sprites[selectedIndex];
	}

	public final int getDx(int selectedIndex) {
		return dx[selectedIndex];
	}

	public final int getDy(int selectedIndex) {
		return dy[selectedIndex];
	}

	public final byte getSelectedGearCount() {
		// Reads the slot count of the car in selectedRow, not in selectedIndex.
		int selectedRow = this.selectedRow;
		return typeBytes[selectedRow];
	}

	public final byte getType(int selectedIndex) {
		return typeBytes[selectedIndex];
	}

	public final int[] getSlots(int selectedIndex) {
		return slots[selectedIndex];
	}

	public final int[] getSlotScales(int selectedIndex) {
		return slotScales[selectedIndex];
	}

	public final int[] getSlotBits(int selectedIndex) {
		return slotBits[selectedIndex];
	}

	private short[] strengths;
	private short[] costTable;
	private short[] speedTable;
	private int[] durations;

	private void loadObjects() {
		try {
			InputStream stats = resources.openResource(95);
			DataInputStream dis = new DataInputStream(stats);
			// Resource 95 gives the count on the first read; the second read gives a short, a
			// byte, a short and an int for each entry.
			byte ratingCount = dis.readByte();
			dis.close();
			System.gc();
			strengths = new short[ratingCount];
			costTable = new short[ratingCount];
			speedTable = new short[ratingCount];
			durations = new int[ratingCount];
			stats = resources.openResource(95);
			dis = new DataInputStream(stats);
			byte storedCount = dis.readByte();
			int index = 0;
			while (index < storedCount) {
				strengths[index] = dis.readShort();
				// A byte is read here and stored in the short table.
				costTable[index] = dis.readByte();
				speedTable[index] = dis.readShort();
				durations[index] = dis.readInt();
				index++;
			}
			dis.close();
		} catch (Exception ignore) {
		}
	}

	public final int getCostEntry(int selectedIndex) {
		return costTable[selectedIndex];
	}

	public final int getDuration(int selectedIndex) {
		return durations[selectedIndex];
	}

	private int selectedRow;
	private int savedRow;

	public final int getSelectedRow() {
		return selectedRow;
	}

	public final void setCarIndex(int selectedRow) {
		this.selectedRow = selectedRow;
	}

	public final void setSelectedRowSaved(int selectedRow) {
		// Only one earlier row is kept; a second call before restoreRow overwrites it.
		savedRow = this.selectedRow;
		this.selectedRow = selectedRow;
	}

	public final void restoreRow() {
		selectedRow = savedRow;
	}

	private byte eventCount;
	private byte[] kinds;
	private byte[] categories;
	private byte[] unlockThreshold;
	private byte[] status;
	private byte[] index4;
	private short[] timers;
	private short[] iconIds;
	private byte[] flags4;
	private int[] vx;
	private int[] timeLimits;
	private int[] vz;
	private int[][] colors;
	private int[] ww;
	private int[] zz;
	private int[] limits;
	private byte[] types4;
	private int[][] data7;
	private short[][][][] shapeData;

	/**
	 * The stream is read twice: the first pass takes only the count and sets eventCount. Some
	 * fields are read and skipped, such as the byte before count4. shapeData gets five empty
	 * entries per kind.
	 */
	private void loadEvents() {
		try {
			InputStream stats = resources.openResource(72);
			DataInputStream dis = new DataInputStream(stats);
			byte kindCount = dis.readByte();
			eventCount = kindCount;
			dis.close();
			System.gc();
			kinds = new byte[kindCount];
			categories = new byte[kindCount];
			unlockThreshold = new byte[kindCount];
			status = new byte[kindCount];
			index4 = new byte[kindCount];
			timers = new short[kindCount];
			iconIds = new short[kindCount];
			flags4 = new byte[kindCount];
			vx = new int[kindCount];
			timeLimits = new int[kindCount];
			vz = new int[kindCount];
			data7 = new int[kindCount][];
			colors = new int[kindCount][3];
			ww = new int[kindCount];
			zz = new int[kindCount];
			limits = new int[kindCount];
			types4 = new byte[kindCount];
			shapeData = new short[kindCount][][][];
			stats = resources.openResource(72);
			dis = new DataInputStream(stats);
			dis.readByte();
			byte index = 0;
			while (index < kindCount) {
				kinds[index] = dis.readByte();
				categories[index] = dis.readByte();
				unlockThreshold[index] = dis.readByte();
				status[index] = dis.readByte();
				// A short is read here and kept as a byte.
				index4[index] = (byte) dis.readShort();
				timers[index] = dis.readShort();
				iconIds[index] = dis.readShort();
				flags4[index] = dis.readByte();
				vx[index] = dis.readInt();
				timeLimits[index] = dis.readInt();
				vz[index] = dis.readInt();
				int y0 = 0;
				while (y0 < 3) {
					colors[index][y0] = dis.readInt();
					y0++;
				}
				zz[index] = dis.readInt();
				limits[index] = dis.readInt();
				types4[index] = dis.readByte();
				ww[index] = dis.readShort();
				shapeData[index] = new short[5][][];
				dis.readByte();
				byte count4 = dis.readByte();
				data7[index] = new int[count4];
				int n2 = 0;
				while (n2 < count4) {
					data7[index][n2] = dis.readShort();
					n2++;
				}
				index++;
			}
			dis.close();
		} catch (Exception ignore) {
		}
	}

	public final byte getStatus(int selectedIndex) {
		return status[selectedIndex];
	}

	public final byte getEventTrack(int selectedIndex) {
		return index4[selectedIndex];
	}

	public final short getListTextId(int selectedIndex) {
		return timers[selectedIndex];
	}

	public final byte getFlags4(int selectedIndex) {
		return flags4[selectedIndex];
	}

	/**
	 * Halved once the event is done (isEventDone).
	 */
	public final int getPrize(int selectedIndex) {
		if (isEventDone(selectedIndex)) {
			// Integer division, so an odd prize rounds down.
			return vx[selectedIndex] / 2;
		}
		return vx[selectedIndex];
	}

	public final int[] getMedalTargets(int selectedIndex) {
		return colors[selectedIndex];
	}

	public final int getVz(int selectedIndex) {
		return zz[selectedIndex];
	}

	public final int getLimit(int selectedIndex) {
		return limits[selectedIndex];
	}

	public final int getFixedCar(int selectedIndex) {
		return ww[selectedIndex];
	}

	public final byte getTypes4(int selectedIndex) {
		return types4[selectedIndex];
	}

	public final byte getCurrentStatus() {
		byte selectedEvent = this.selectedEvent;
		return status[selectedEvent];
	}

	private static int seriesNameId(int selectedIndex) {
		// Series 0, 1 and 2 map to text ids 130 to 132; any other value gives -1.
		int iconId = -1;
		switch (selectedIndex) {
		case 0:
			iconId = 130;
			break;
		case 1:
			iconId = 131;
			break;
		case 2:
			iconId = 132;
			break;
		}
		return iconId;
	}

	public final int getCurrentTimeLimit() {
		return timeLimits[selectedEvent];
	}

	public final int getCurrentVz() {
		return vz[selectedEvent];
	}

	public final int[] getCurrentData7() {
		return data7[selectedEvent];
	}

	private int mode;
	private byte selectedEvent;
	private int maxSpeed;
	private int minSpeed;
	private int speedRange;
	private int accel;
	private int[] rangeA;
	private int[] rangeB;
	private int[] rangeC;
	private int scale;

	/**
	 * Takes speed and slot tables from selectedRow and the item from itemIndex. Ranges A and B are
	 * copies so scaling does not touch the tables. In mode 3 they are scaled by the row's upgrade
	 * levels, only for the first getSelectedGearCount() slots. Items with status 2 always use the level
	 * 1 value for upgrade 3.
	 */
	public final void selectLevel(int mode, int itemIndex) {
		this.mode = mode;
		selectedEvent = (byte) itemIndex;
		int selected = selectedRow;
		maxSpeed = maxValues[selected];
		minSpeed = stepsA[selected];
		speedRange = stepsB[selected];
		accel = stepsC[selected];
		// rangeC is not copied and still points into the car's table, because nothing below scales
		// it.
		rangeA = copyArray(slots[selected]);
		rangeC = slotScales[selected];
		rangeB = copyArray(slotBits[selected]);
		scale = 65536;
		if (isCareerSelection()) {
			// Both speeds scale with the row's upgrade 2 level; the gear ranges use upgrades 1 and
			// 0.
			maxSpeed = FixedMath.mul16(maxSpeed, getUpgradeScale(2));
			minSpeed = FixedMath.mul16(minSpeed, getUpgradeScale(2));
			int aScale = getUpgradeScale(1);
			int bScale = getUpgradeScale(0);
			byte typeValue = getSelectedGearCount();
			int typeIndex = 0;
			while (typeIndex < typeValue) {
				rangeA[typeIndex] = FixedMath.mul16(rangeA[typeIndex], aScale);
				rangeB[typeIndex] = FixedMath.mul16(rangeB[typeIndex], bScale);
				typeIndex++;
			}
			scale = getUpgradeScale(3);
		} else {
			scale = upgradeScaleValue(3, 1);
		}
		// This override runs after the mode branch, so it applies in career mode as well.
		if (status[selectedEvent] == 2) {
			scale = upgradeScaleValue(3, 1);
		}
	}

	public final int getMaxSpeed() {
		return maxSpeed;
	}

	public final int getMinSpeed() {
		return minSpeed;
	}

	public final int getSpeedRange() {
		return speedRange;
	}

	public final int getAccel() {
		return accel;
	}

	public final int getRemainingUses() {
		// Status 2 always gives 1; otherwise it is the selected row's upgrade 3 level.
		if (status[selectedEvent] == 2) {
			return 1;
		}
		return upgradeLevels[selectedRow][3];
	}

	public final int getScale() {
		return scale;
	}

	public final int[] getRaceGearAccels() {
		return rangeA;
	}

	public final int[] getRaceGearDowns() {
		return rangeC;
	}

	public final int[] getRaceGearTops() {
		return rangeB;
	}

	private int getUpgradeScale(int upgradeIndex) {
		return upgradeScaleValue(upgradeIndex, upgradeLevels[selectedRow][upgradeIndex]);
	}

	/**
	 * Level 0 means not upgraded and gives 65536. Level n reads upgradeScales[upgradeIndex][n - 1].
	 */
	private static int upgradeScaleValue(int upgradeIndex, int level) {
		if (level > 0) {
			return upgradeScales[upgradeIndex][level - 1];
		}
		return 65536;
	}

	public final boolean isCareerSelection() {
		if (mode == 3) {
			return true;
		}
		return false;
	}

	public final boolean isTutorialSelection() {
		if (mode == 1) {
			return true;
		}
		return false;
	}

	public final byte getCurrentIndex() {
		return selectedEvent;
	}

	public static void send(ScreenCommand command, int param1) {
		command.handle(param1);
	}

	public static void send(ScreenCommand command, int param1, int param2) {
		command.handle(param1, param2);
	}

	public static void send(ScreenCommand command) {
		command.reset();
	}

	public static void send(ScreenCommand command, int[] params) {
		command.handle(params);
	}

	private int bitMask;

	public final void markEventDone(int bitIndex) {
		// Negative indexes are ignored; Java uses only the low five bits of the shift count, so
		// index 33 sets bit 1.
		if (bitIndex >= 0) {
			bitMask |= (1 << bitIndex);
		}
	}

	private boolean isEventDone(int flag) {
		if ((bitMask & (1 << flag)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Kinds 0 and 24 are always available. Kinds 8 and 16 open once the series final before them
	 * (7, 15) is done. All others need enough total flag bits to reach their unlock threshold.
	 */
	public final boolean isEventAvailable(int itemKind) {
		// itemKind is an event index here and is also used to index unlockThreshold.
		if (itemKind == 0) {
			return true;
		}
		if (itemKind == 24) {
			return true;
		}
		// Only indexes 8 and 16 reach this test, because 24 returns earlier.
		if (isSeriesFinal(itemKind - 1)) {
			return isEventDone(itemKind - 1);
		}
		if (totalFlagBits() >= unlockThreshold[itemKind]) {
			return true;
		}
		return false;
	}

	public final boolean isSeriesOpen(int selectedIndex) {
		int limit;
		byte[] categoriesLocal = categories;
		// The limit is one more than the kind of the highest-indexed done event with category 3.
		// When there is none, only series 0 is open. A done category-3 event of kind 1 opens
		// series 0 to 2.
		int i = eventCount - 1;
		for (;;) {
			if (i < 0) {
				limit = 0;
				break;
			}
			if (categoriesLocal[i] == 3 && isEventDone(i)) {
				limit = kinds[i] + 1;
				break;
			}
			i--;
		}
		if (selectedIndex <= limit) {
			return true;
		}
		return false;
	}

	public final int firstUnavailable() {
		// Returns the first of events 0 to 23 that is not available, or -1 when all of them are.
		for (int i = 0; i <= 23; i++) {
			if (!isEventAvailable(i)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSeriesFinal(int itemKind) {
		switch (itemKind) {
		case 7:
		case 15:
		case 23:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Finds the first kind of 7, 15 or 23 whose kind value equals selectedIndex. When none
	 * matches, found is -1 and isEventDone tests bit 31.
	 */
	public final boolean isSeriesFinalDone(int selectedIndex) {
		int found;
		int i = 0;
		for (;;) {
			if (i < eventCount) {
				if (!isSeriesFinal(i) || kinds[i] != selectedIndex) {
					i++;
					continue;
				}
				found = i;
			} else {
				found = -1;
			}
			break;
		}
		return isEventDone(found);
	}

	public final int getUnlockThreshold(int selectedIndex) {
		return unlockThreshold[selectedIndex];
	}

	/**
	 * Rating 0 until the series final is done, then 1, 2 or 3 at 24, 32 or 40 collected bits of that kind.
	 */
	public final int getTier(int selectedIndex) {
		if (!isSeriesFinalDone(selectedIndex)) {
			return 0;
		}
		int count = countGroupFlagBits(selectedIndex);
		if (count >= 40) {
			return 3;
		}
		if (count >= 32) {
			return 2;
		}
		if (count >= 24) {
			return 1;
		}
		return 0;
	}

	private int[] ratings;
	private int ratingIndex;
	private boolean maxedFlag;

	private void computeRatings() {
		// Takes a snapshot of the three series tiers and of the all-maxed state; pollRatingRise
		// compares against it.
		ratings = new int[3];
		int i = 0;
		while (i < 3) {
			ratings[i] = getTier(i);
			i++;
		}
		maxedFlag = allMaxed();
	}

	/**
	 * Reports one rise per call: it stores the new tier and ratingIndex for buildRatingLabel and
	 * returns that tier. When nothing rose and all three series reach tier 3 for the first time,
	 * it returns 4 once. Otherwise it returns 0.
	 */
	public final int pollRatingRise() {
		int i = 0;
		while (i < 3) {
			int rating = getTier(i);
			if (rating > ratings[i]) {
				ratingIndex = i;
				return (ratings[i] = rating);
			}
			i++;
		}
		if (!allMaxed() || maxedFlag) {
			return 0;
		}
		maxedFlag = true;
		return 4;
	}

	public final boolean allMaxed() {
		int i = 0;
		for (;;) {
			if (i < 3) {
				if (getTier(i) != 3) {
					break;
				}
				i++;
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Result 4 gives text 140. Any other value fills text 139 with a rating text (141 to 143) and
	 * the series name of the last rise. The result is the shared messageBuffer.
	 */
	public final PackedString buildRatingLabel(int statusVar) {
		WrappedText textTable = this.textTable;
		PackedString template;
		if (statusVar == 4) {
			template = textTable.getText(140);
		} else {
			PackedString typeText = textTable.getText(139);
			PackedString iconText = textTable.getText(seriesNameId(ratingIndex));
			int ratingTextId = -1;
			switch (ratings[ratingIndex]) {
			case 1:
				ratingTextId = 141;
				break;
			case 2:
				ratingTextId = 142;
				break;
			case 3:
				ratingTextId = 143;
				break;
			default:
				break;
			}
			PackedString ratingText = textTable.getText(ratingTextId);
			template = typeText.substitute(new PackedString[] { ratingText, iconText });
		}
		messageBuffer.setLength(0);
		messageBuffer.append(template);
		return messageBuffer;
	}

	private boolean[] wasAvailable;
	private boolean[] wasOpen;
	private int lastMessage;
	private final PackedString messageBuffer = new PackedString(256);

	/**
	 * Snapshot of which events are available and which series are open, so nextMessage reports only changes
	 * made after this point.
	 */
	private void refreshMessages() {
		wasAvailable = new boolean[eventCount];
		int i = 0;
		while (i < eventCount) {
			wasAvailable[i] = isEventAvailable(i);
			i++;
		}
		wasOpen = new boolean[3];
		i = 0;
		while (i < 3) {
			wasOpen[i] = isSeriesOpen(i);
			i++;
		}
		lastMessage = computeRatingIndex();
	}

	/**
	 * Returns at most one message per call, by priority: a newly opened series, then newly
	 * unlocked items, then the one-time flag-23 notice, then a change of rating label. Returns
	 * null when nothing changed. The returned buffer is shared and is overwritten by the next
	 * call.
	 */
	public final PackedString nextMessage() {
		WrappedText textTable = this.textTable;
		boolean messageFound = false;
		int statusIndex = 0;
		// The loop keeps going after a match, so every newly opened series is marked; only the
		// last one stays in the buffer.
		while (statusIndex < 3) {
			if (!wasOpen[statusIndex] && isSeriesOpen(statusIndex)) {
				wasOpen[statusIndex] = true;
				PackedString statusText = textTable.getText(seriesNameId(statusIndex));
				messageBuffer.setLength(0);
				messageBuffer.append(textTable.getText(228).substitutePacked(statusText));
				messageFound = true;
			}
			statusIndex++;
		}
		boolean updateMessage = false;
		int kindIndex = 0;
		// Newly available events are marked even when a series message wins, so their notice is
		// never shown on a later call.
		while (kindIndex < eventCount) {
			if (!wasAvailable[kindIndex] && isEventAvailable(kindIndex)) {
				wasAvailable[kindIndex] = true;
				if (isSeriesOpen(kinds[kindIndex])) {
					updateMessage = true;
				}
			}
			kindIndex++;
		}
		if (messageFound) {
			return messageBuffer;
		}
		if (updateMessage) {
			messageBuffer.setLength(0);
			messageBuffer.append(textTable.getText(227));
			return messageBuffer;
		}
		// The flag-23 notice sets unlock bit 3 and saves, so it is shown only once.
		if (isEventDone(23) && !allMaxed() && !hasUnlockBit(3)) {
			setUnlockBit(3);
			messageBuffer.setLength(0);
			messageBuffer.append(textTable.getText(144));
			return messageBuffer;
		}
		int newIndex = computeRatingIndex();
		if (newIndex != lastMessage) {
			lastMessage = newIndex;
			PackedString message = textTable.getText(229).substitutePacked(this.textTable.getText(newIndex));
			messageBuffer.setLength(0);
			messageBuffer.append(message);
			return messageBuffer;
		}
		return null;
	}

	private int loWinCount;
	private int hiWinCount;
	private int tierSum;
	private int negativeTierCount;

	/**
	 * Over the last five records: loWinCount counts records where lo beats hi and hiWinCount the reverse.
	 * tierSum sums the tiers and negativeTierCount counts negative tiers.
	 */
	private void computeRecordStats() {
		int local0 = 0;
		int local1 = 0;
		int local2 = 0;
		int local3 = 0;
		int recordIndex = 0;
		while (recordIndex < 5) {
			int value = recordValues[recordIndex];
			// hi uses an arithmetic shift and keeps its sign; lo is read as unsigned 16 bits.
			int hi = value >> 16;
			int lo = value & 0xffff;
			int tier = recordTiers[recordIndex];
			if (hi > lo) {
				local1++;
			}
			if (lo > hi) {
				local0++;
			}
			if (tier < 0) {
				local3++;
			}
			local2 += tier;
			recordIndex++;
		}
		loWinCount = local0;
		hiWinCount = local1;
		tierSum = local2;
		negativeTierCount = local3;
	}

	public final void drawRatingBars(Graphics graphics, int x1, int y1,
			int x2, int y2) {
		// Draws a diamond of two triangles around the box centre. For a box from 0,0 to 100,100
		// the centre is 51,51, and loWinCount 2 moves the left corner to 51 - 50*2/5 = 31.
		int centerX = (x1 + x2) / 2 + 1;
		int centerY = (y1 + y2) / 2 + 1;
		int halfWidth = (x2 - x1) / 2;
		int halfHeight = (y2 - y1) / 2;
		int leftX = centerX - (halfWidth * loWinCount / 5);
		int rightX = centerX + (halfWidth * hiWinCount / 5);
		// The upward extent never goes below the centre, even when tierSum is negative.
		int topY = centerY - Math.max(0, (halfHeight * tierSum) / 5 / 3);
		int bottomY = centerY + (halfHeight * negativeTierCount / 5);
		// An extent of zero becomes 5 pixels, so the shape stays visible.
		if (leftX == centerX) {
			leftX -= 5;
		}
		if (rightX == centerX) {
			rightX += 5;
		}
		if (topY == centerY) {
			topY -= 5;
		}
		if (bottomY == centerY) {
			bottomY += 5;
		}
		SceneData.setPaletteColor(graphics, 232);
		graphics.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
		graphics.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
	}

	private static int totalScore;

	public static int getTotalScore() {
		return totalScore;
	}

	/**
	 * The tier balance picks the column: positive when the tier sum exceeds three times the
	 * negative count, negative when more than two tiers are negative. A lead of two or more in
	 * loWinCount or hiWinCount picks the row. A balanced neutral result above scoreThreshold gives text
	 * 349 instead of 344.
	 */
	private int computeRatingIndex() {
		// For example, tierSum 7 against negativeTierCount 1 gives +1. hiWinCount 3 against
		// loWinCount 1 leads by two, which gives 190 and so text 340.
		int ratingKind = 0;
		if (tierSum > negativeTierCount * 3) {
			ratingKind = +1;
		} else if (negativeTierCount > 2) {
			ratingKind = -1;
		}
		int statusIndex = 0;
		if (hiWinCount > loWinCount + 1) {
			switch (ratingKind) {
			case -1:
				statusIndex = 196;
				break;
			case 0:
				statusIndex = 193;
				break;
			case 1:
				statusIndex = 190;
				break;
			}
		} else if (loWinCount > hiWinCount + 1) {
			switch (ratingKind) {
			case -1:
				statusIndex = 198;
				break;
			case 0:
				statusIndex = 195;
				break;
			case 1:
				statusIndex = 192;
				break;
			}
		} else {
			switch (ratingKind) {
			case -1:
				statusIndex = 197;
				break;
			case 0:
				if (totalScore > scoreThreshold) {
					statusIndex = 199;
				} else {
					statusIndex = 194;
				}
				break;
			case 1:
				statusIndex = 191;
				break;
			}
		}
		// The rating names are texts 340-349: texts 190-196 are the race's result words.
		return statusIndex + 150;
	}

	private static int scoreThreshold = 100000;

	public final PackedString getRatingLabel() {
		WrappedText textTable = this.textTable;
		int statusIndex = computeRatingIndex();
		return textTable.getText(statusIndex);
	}

	public final PackedString getLabelFor(int selectedIndex) {
		WrappedText textTable = this.textTable;
		switch (selectedIndex) {
		case 14:
			return textTable.getText(73);
		case 15:
			return textTable.getText(75);
		case 16:
			return textTable.getText(74);
		case 17:
			return textTable.getText(69);
		case 18:
			return textTable.getText(77);
		case 26:
			return textTable.getText(70);
		case 27:
			return textTable.getText(71);
		case 28:
			return textTable.getText(217);
		case 30:
			return textTable.getText(72);
		case 32:
			return textTable.getText(70);
		case 33:
			return textTable.getText(217);
		case 34:
			return textTable.getText(53);
		default:
			// Indexes not listed get a new placeholder string on each call.
			return new PackedString("XXX");
		}
	}

	private PackedString appendMeter(int selectedIndex, PackedString buffer) {
		int value;
		// Index 1 shows the zz value and every other index the limits value, with the template
		// chosen by the event's types4.
		if (selectedIndex == 1) {
			value = zz[selectedEvent];
		} else {
			value = limits[selectedEvent];
		}
		// A types4 value outside 0 to 2 leaves text id 0.
		int valueTypeId = 0;
		switch (types4[selectedEvent]) {
		case 0:
			valueTypeId = 168;
			break;
		case 1:
			valueTypeId = 166;
			break;
		case 2:
			valueTypeId = 167;
			break;
		}
		textTable.formatTemplate(buffer, textTable.getText(valueTypeId), new int[] { value });
		return buffer;
	}

	/**
	 * Status 2 and 8 values are shown from the upper 16 bits of each medal target. Status 7 values
	 * are shown as times through fixedSecondsToMillis with 2 decimals. Unknown statuses give text 41.
	 */
	private PackedString appendValue(byte slot, PackedString buffer) {
		byte statusVar = status[selectedEvent];
		WrappedText textTable = this.textTable;
		int[] colorsRow = colors[selectedEvent];
		switch (statusVar) {
		case 0:
		case 1:
		case 6:
			// These statuses show fixed text for slots 1 to 3; any other slot returns the buffer
			// unchanged.
			if (slot == 3) {
				return textTable.getText(159);
			}
			if (slot == 2) {
				return textTable.getText(160);
			}
			if (slot == 1) {
				return textTable.getText(161);
			}
			return buffer;
		case 3:
		case 4:
		case 5:
			if (slot == 3) {
				return textTable.getText(163);
			}
			if (slot == 2) {
				return textTable.getText(164);
			}
			if (slot == 1) {
				return textTable.getText(165);
			}
			return buffer;
		case 2:
			if (slot == 3) {
				textTable.formatTemplate(buffer, textTable.getText(208), new int[] { colorsRow[2] >> 16 });
			} else if (slot == 2) {
				textTable.formatTemplate(buffer, textTable.getText(208), new int[] { colorsRow[1] >> 16 });
			} else if (slot == 1) {
				textTable.formatTemplate(buffer, textTable.getText(208), new int[] { colorsRow[0] >> 16 });
			}
			return buffer;
		case 7:
			if (slot == 3) {
				appendTime(fixedSecondsToMillis(colorsRow[2]), 2, buffer);
			} else if (slot == 2) {
				appendTime(fixedSecondsToMillis(colorsRow[1]), 2, buffer);
			} else if (slot == 1) {
				appendTime(fixedSecondsToMillis(colorsRow[0]), 2, buffer);
			}
			return buffer;
		case 8:
			if (slot == 3) {
				textTable.formatTemplate(buffer, textTable.getText(162), new int[] { colorsRow[2] >> 16 });
			} else if (slot == 2) {
				textTable.formatTemplate(buffer, textTable.getText(162), new int[] { colorsRow[1] >> 16 });
			} else if (slot == 1) {
				textTable.formatTemplate(buffer, textTable.getText(162), new int[] { colorsRow[0] >> 16 });
			}
			return buffer;
		}
		return textTable.getText(41);
	}

	public final PackedString getPanelLabel(int selectedIndex, PackedString buffer) {
		switch (selectedIndex) {
		case 1:
			// Cases 1 to 3 show text 32 when the setting is on and text 31 when it is off.
			if (musicEnabled) {
				return textTable.getText(32);
			}
			return textTable.getText(31);
		case 2:
			if (sfxEnabled) {
				return textTable.getText(32);
			}
			return textTable.getText(31);
		case 3:
			if (vibrationEnabled) {
				return textTable.getText(32);
			}
			return textTable.getText(31);
		case 68: {
			byte selected = selectedEvent;
			return textTable.getText(iconIds[selected]);
		}
		case 69: {
			byte selected = selectedEvent;
			return textTable.getText(seriesNameId(kinds[selected]));
		}
		case 70: {
			int statusIndex;
			switch (getSelectedType()) {
			case 0:
				statusIndex = 225;
				break;
			case 1:
				statusIndex = 223;
				break;
			case 2:
				statusIndex = 224;
				break;
			case 3:
				statusIndex = 226;
				break;
			default:
				statusIndex = -1;
				break;
			}
			return textTable.getText(statusIndex);
		}
		case 71: {
			byte selected = selectedEvent;
			return textTable.getText(timers[selected]);
		}
		case 72:
			if (isCareerSelection()) {
				// In career mode this appends the nine star characters of the selected event;
				// otherwise the buffer comes back unchanged.
				byte slot = selectedEvent;
				appendFlagsAll(flagBits[slot], buffer);
			}
			return buffer;
		case 73: {
			// Appends to the caller's buffer without clearing it; the two times are built in a
			// pool buffer first.
			PackedString outBuffer = buffer;
			WrappedText table = this.textTable;
			if (mode == 2) {
				return table.getText(106);
			}
			PackedString scratch = table.nextPoolBuffer();
			byte idx = selectedEvent;
			int typeId = index4[idx];
			outBuffer.append(table.getText(152));
			outBuffer.append(": ");
			appendTimeOrDash(bestTimes[typeId], scratch);
			outBuffer.append(scratch);
			outBuffer.append("   ");
			outBuffer.append(table.getText(155));
			outBuffer.append(": ");
			appendTimeOrDash(bestAux[typeId], scratch);
			outBuffer.append(scratch);
			outBuffer.append("   ");
			outBuffer.append(table.getText(154));
			outBuffer.append(": ");
			// The best max is appended as a plain number.
			outBuffer.append(bestMax[typeId]);
			return outBuffer;
		}
		case 74:
			return appendValue((byte) 3, buffer);
		case 75:
			return appendValue((byte) 2, buffer);
		case 76:
			return appendValue((byte) 1, buffer);
		case 77:
			return appendMeter(2, buffer);
		case 78:
			return appendMeter(1, buffer);
		case 122:
			if (isCareerSelection()) {
				// The prize is already halved for a finished event, and it is shown only in career
				// mode.
				fillAmount(getPrize(selectedEvent), buffer);
			}
			return buffer;
		default:
			return new PackedString("XXX");
		}
	}

	private boolean firstFlag = true;
	private int nextNode;

	public final boolean consumeFirst() {
		// Returns true once, on the first call, and false after that.
		if (firstFlag) {
			firstFlag = false;
			return true;
		}
		return false;
	}

	public final int bitMask() {
		// Returns the node stored by setLevel.
		return nextNode;
	}

	public final void setLevel(int value) {
		this.nextNode = value;
	}

	/** The screen switch asked for and not yet made: screen id (-1 none) and its first node. */
	static int[] pendingScreenOf() {
		// A new two-element snapshot is built on each call.
		return new int[] { pendingScreenId, pendingScreenArg };
	}

	static boolean isDialogOpenOf(RaceCanvas raceCanvas) {
		return raceCanvas.dialogOpen;
	}

	static boolean isRunningOf(RaceCanvas raceCanvas) {
		return raceCanvas.running;
	}

	static MonkeyApp appOf(RaceCanvas raceCanvas) {
		return raceCanvas.app;
	}

	static boolean isPausedOf(RaceCanvas raceCanvas) {
		return raceCanvas.paused;
	}

	static boolean isFramePending() {
		return framePending;
	}

	static boolean markFramePending() {
		// Always returns true.
		framePending = true;
		return true;
	}

	// ---- Members the race (RaceScene, Car) calls ----

	// Race settings: prepareRace copies the front end's choice here as the race screen is built.
	private int raceType;
	private byte gameMode;
	private int trackIndex;
	private int trackFileId;
	private byte environment;
	private byte theme;
	private int skyIndex;
	private byte levelIndex;
	private int currentLevel;
	private byte eventId;
	private int selectedCarIndex;
	private boolean reversedTrack;
	private boolean freeRide;
	private boolean demoMode;
	private boolean careerMode = true;
	private boolean frozen;
	private boolean raceActive;
	private boolean gridLeft = true;
	private boolean statsLocked;
	private boolean metricUnits = true;
	private boolean labelsShown = true;
	private int bits;
	private int hintBits;
	private int modeFlags;
	private int[] stats = new int[32];
	private int[] awards = new int[32];
	private int rewardTier;
	private int startBonus;
	private int bonus;
	private PackedString[] effects = new PackedString[4];
	private byte lastPlace = -1;
	private byte[] eventRatings = new byte[64];
	private static byte[] bestPlaces = new byte[64];
	private static long clock;
	private static final int[] DEFAULT_PARTS = {0, 0, 0, 0};
	private int[] installedParts = DEFAULT_PARTS;
	public int currentRating;
	public int currentRank;

	/**
	 * The race's settings from what the front end chose before it asked for screen 1:
	 * selectLevel (mode 1 tutorial, 2 quick race, 3 career; the event), the car row and the
	 * event's track (tracks.bin item: type = environment, id = track file, flags = direction).
	 * The race's part renderer is loaded here too.
	 */
	private void prepareRace() {
		// The event, the track index from setSelectedIndex, and the car row are copied at the
		// moment of the switch. The tutorial (mode 1) gets race type 7, and other modes get the
		// event's status.
		eventId = selectedEvent;
		trackIndex = selectedIndex;
		trackFileId = trackResourceIds[trackIndex];
		environment = trackTypes[trackIndex];
		reversedTrack = trackReversed(trackIndex) == 1;
		raceType = mode == 1 ? 7 : status[eventId];
		gameMode = (byte) mode;
		careerMode = mode == 3;
		levelIndex = kinds[eventId];
		currentLevel = levelIndex;
		selectedCarIndex = selectedRow;
		// When the first load reports false, it is retried once.
		if (!FrameRenderer.loadCommands(resources)) {
			FrameRenderer.loadCommands(resources);
		}
		FrameRenderer.loadPalette(resources);
		FrameRenderer.loadRegions(resources);
	}

	// RaceScene constructor: the race type, game mode, track and its direction.
	public final int getRaceType() {
		return raceType;
	}

	public final byte getGameMode() {
		return gameMode;
	}

	public final int getTrackIndex() {
		return trackIndex;
	}

	// RaceScene.placeObjects: the track index (the track file's id is trackResourceId).
	public final int getTrackId() {
		return trackIndex;
	}

	// RaceScene track loader: the current track.
	public final int currentTrack() {
		return trackIndex;
	}

	public final int getCurrentTrack() {
		return trackIndex;
	}

	// RaceScene constructor: bit 0 circuit, bit 1 point-to-point; 1 = reversed for trackReversed.
	public final byte getTrackDirection(int track) {
		// Keeps the low two bits; trackReversed tests bit value 4 and trackMirrored bit value 8.
		// Flags 6 give direction 2 and reversed 1.
		return (byte) (trackFlags[track] & 3);
	}

	public final int trackReversed(int track) {
		return (trackFlags[track] & 4) != 0 ? 1 : 0;
	}

	public final int trackMirrored(int track) {
		return (trackFlags[track] & 8) != 0 ? 1 : 0;
	}

	// RaceScene track loader: the laps of the race on the current track.
	public final byte getLapCount() {
		// The lap count is truncated to a byte.
		return (byte) trackLaps[trackIndex];
	}

	public final boolean isReversed() {
		return reversedTrack;
	}

	// RaceScene track loader: the track file's ResourceTable id (50-55, 57-69, 81-86).
	public final short trackResourceId() {
		return trackResourceIds[trackIndex];
	}

	// RaceScene track loader: the loader the track file is read through.
	public final ResourceLoader getImageLoader() {
		return getResources();
	}

	// RaceScene track loader: the piece geometry (x, y, z, value per point) and its bounds.
	// splines.bin: per piece type its bounds (getPieceBounds) and its points (getPiecePoints).
	public final int[][] objectPoints(short type) {
		return getPiecePoints(type);
	}

	public final int[] objectBounds(short type) {
		return getPieceBounds(type);
	}

	public final int getObjectFlags(byte type) {
		return 0;
	}

	public final byte getEnvironment() {
		return environment;
	}

	public final byte getTheme() {
		return theme;
	}

	public final int getSkyIndex() {
		return skyIndex;
	}

	public final byte getLevelIndex() {
		return levelIndex;
	}

	public final int getCurrentLevel() {
		return currentLevel;
	}

	// RaceScene.collectAssetFlags: the car whose images the race loads (the player's).
	public final int getPlayerCar() {
		return selectedCarIndex;
	}

	public final boolean hasFixedCar() {
		return demoMode;
	}

	// RaceScene.collectAssetFlags: the assets each car needs.
	// The car-th car's image set: the flag bits of its base image, the car-th base in flagTable
	// (the entries whose bits name a base, levelFromFlags).
	public final long getCarAssets(int car) {
		int found = -1;
		// Counts the flagTable entries whose id equals the value levelFromFlags gives for their
		// own mask, and returns the mask of the car-th match; 0 when there are fewer.
		for (int index = 0; flagTable[index << 1] != -1L; index++) {
			int base = levelFromFlags(flagTable[(index << 1) + 1]);
			if (base == flagTable[index << 1] && ++found == car) {
				return flagTable[(index << 1) + 1];
			}
		}
		return 0L;
	}

	public final void resetAssets() {
		unloadImages(-1L);
	}

	public final void unload(boolean all) {
		unloadImages(all ? -1L : 0L);
	}

	public final void refreshParts() {
		installedParts = DEFAULT_PARTS;
	}

	public final int[] getInstalledParts() {
		return installedParts;
	}

	public static int[] getDefaultParts() {
		return DEFAULT_PARTS;
	}

	// Race modes.
	public final boolean isFreeRide() {
		return freeRide;
	}

	public final boolean isDemoMode() {
		return demoMode;
	}

	public final boolean isCareerMode() {
		return careerMode;
	}

	public final boolean isChallenge() {
		// Types 4 to 7 are challenges; 6 and 7 are also chases.
		return raceType >= 4 && raceType <= 7;
	}

	public final boolean isChaseMode() {
		return raceType == 6 || raceType == 7;
	}

	public final boolean isLastStage() {
		return levelIndex >= getCarCount() - 1;
	}

	public final boolean isModeFlagSet(int mode) {
		// One bit per mode index, kept in memory only.
		return (modeFlags & (1 << mode)) != 0;
	}

	// RaceScene: a race type's message (node 48) is shown before its first race only.
	public final void setModeFlag(int mode) {
		modeFlags |= 1 << mode;
	}

	// A career race's results reach the player's progress; a quick race and the tutorial pay nothing.
	public final boolean hasProfile() {
		return careerMode;
	}

	public final boolean isStatsLocked() {
		return statsLocked;
	}

	public final boolean isFrozen() {
		return frozen;
	}

	public final void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public final void setRaceActive(boolean active) {
		raceActive = active;
	}

	// RaceScene.onPause, the race's side of pauseGame: the canvas is marked paused, so that
	// showNotify resumes it (pauseGame calls the screen, so this must not call pauseGame).
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	// RaceScene results (45-47): the race has stopped running.
	public final void setRaceRunning(boolean running) {
		raceActive = running;
	}

	// The player's car and the opponents' cars (look, stats, tuning tables).
	public final int selectedCar() {
		return selectedCarIndex;
	}

	public final int getPlayerBody() {
		return selectedCarIndex;
	}

	public final int getPlayerWheels() {
		return selectedCarIndex;
	}

	public final int[] getPlayerStats() {
		return getSlots(selectedCarIndex);
	}

	public final int[] getPlayerTuning() {
		return getSlotScales(selectedCarIndex);
	}

	public final int getAiBody(int model) {
		return model;
	}

	public final int getAiWheels(int model) {
		return model;
	}

	public final int[] getAiStats(int model) {
		return getSlots(model);
	}

	public final int[] getAiTuning(int model) {
		return getSlotScales(model);
	}

	public final short[] firstCarTable(int car) {
		return getFrames(car);
	}

	public final short[] secondCarTable(int car) {
		return getFrames2(car);
	}

	public final short firstCarValue(int car) {
		return getLength(car);
	}

	public final short secondCarValue(int car) {
		return getLength2(car);
	}

	// The car seen at a distance: one frame per distance band (RaceScene.distanceBand).
	public final short getCarSprite(int model) {
		return carParts[model];
	}

	public final short getSpecialSprite(int model) {
		return carParts[model];
	}

	// RaceScene.computePosition: the part whose extent puts a car's name tag above it.
	public final int getCarPartId(int model) {
		return carParts[model];
	}

	public final int[] getSegmentData(int model) {
		return getSprite(model);
	}

	// Car.setModel: the car's footprint bounds.
	// right: the length along the road, left: the width across it (cars.bin's box, x 1.2).
	public final int rightBoundAt(int model) {
		return getDy(model);
	}

	public final int leftBoundAt(int model) {
		return getDx(model);
	}

	public final int getDamageRatio(int type) {
		// Type 3 gives 32768 and every other type 65536.
		return type == 3 ? 32768 : 65536;
	}

	// Physics constants from the selected car.
	public final int getThrottleLimit() {
		return getMinSpeed();
	}

	public final int getBrakePower() {
		return getAccel();
	}

	public final int getMass() {
		return getScale();
	}

	public final int getEngineForce() {
		return getSpeedRange();
	}

	// cars.bin: the selected car's slot count is its gear count.
	public final int getGearCount() {
		return getSelectedGearCount();
	}

	public final boolean isLowGrip() {
		return environment == 2;
	}

	// The race's traffic: at most two side cars and three lead cars a race (RaceScene's spawn
	// counts), spread over the track in getPrimaryCount + getSecondaryCount + 2 parts.
	public final int getSideCarCap() {
		return 2;
	}

	public final int getLeadCarCap() {
		return 3;
	}

	// Grid, opponents and traffic.
	public final int getGridStart() {
		return 0;
	}

	public final int getGridEnd() {
		return 0x60000;
	}

	public final boolean isGridLeft() {
		return gridLeft;
	}

	// The opponents' car models: every cars.bin car but the player's, at most three.
	public final int[] getOpponents() {
		// Takes the first cars in id order, skipping the player's, at most three: with five cars
		// and player car 1 this gives 0, 2, 3. With one car the array is empty.
		int count = Math.min(3, getCarCount() - 1);
		int[] models = new int[Math.max(count, 0)];
		for (int car = 0, i = 0; i < models.length; car++) {
			if (car != selectedCarIndex) {
				models[i++] = car;
			}
		}
		return models;
	}

	// The traffic's density (1.0): the parked cars' spacing is divided by it.
	public final int getTrafficDensity() {
		return 65536;
	}

	public final int getStartValue() {
		return 0;
	}

	public final int getPrimaryCount() {
		return getSideCarCap();
	}

	public final int getSecondaryCount() {
		return getLeadCarCap();
	}

	// RaceScene.spawnRandomCar: the models a random car takes (Car.setLane).
	public final int[] getSpawnLanes() {
		return getOpponents();
	}

	public final int getMinSpawnGap() {
		return getMinSpeed();
	}

	public final int getMaxSpawnGap() {
		return getMaxSpeed();
	}

	// RaceScene's gauge: no level of this build's data sets its own rate, so the race's own
	// rates apply (0).
	public final int getCatchUpRate(int level) {
		return 0;
	}

	// RaceScene, race type 6: the event's time limit in seconds (0: the race's 240).
	public final int getTimeLimit(int level) {
		return getCurrentTimeLimit();
	}

	public final int getStepValue(int step) {
		return step;
	}

	public final void onPlayerCreated() {
		raceActive = true;
	}

	public final int pickupCount() {
		return 0;
	}

	public final int bonusCount() {
		return 0;
	}

	public final int extraCount() {
		return 0;
	}

	public final int rewardCount() {
		return 0;
	}

	public final int powerUpCount() {
		return 0;
	}

	// The race's developer shortcuts: keypad 4 ends a race as won and 5 as lost (RaceScene.onTick,
	// isRaceWon). 4 and 5 also steer and boost, so a player's game has them off.
	private static final boolean SHORTCUTS = false;

	public final boolean isButtonHeld(int button) {
		// Both tests are constant false while SHORTCUTS is false; isButtonHeld also needs the
		// key's bit.
		return SHORTCUTS && (keyState & (1 << button)) != 0;
	}

	public final boolean isKeyPressed(int button) {
		return SHORTCUTS && ((softKeyBits & (1 << button)) != 0 || (keyState & (1 << button)) != 0);
	}

	// Sound and vibration.
	// The race's effect sounds (7 tires squeal, 8 impact, 9 nitro, 10 break, 11 bursting tire)
	// are Assets sounds that the ResourceTable build has no file for (its IndexTable holds 7
	// sounds): those are not played, as the sound thread would stop on them.
	public final void playSound(int id) {
		// Ids past the end of soundResourceIds are ignored.
		if (id < IndexTable.soundResourceIds.length) {
			getSound().play(id);
		}
	}

	public final void startSound(int id, boolean loop) {
		playSound(id);
	}

	public final void playMusic(int track) {
		playTrack(track);
	}

	public final void stopSounds() {
		stopTrack();
		getSound().stopAll();
	}

	public final SoundQueue getAudio() {
		return getSound();
	}

	public final void setSoundOn(boolean on) {
		setSfxEnabled(on);
	}

	public final void vibrate() {
		if (isVibrationEnabled()) {
			// Vibrates for 100 ms through the platform Display, only when vibration is enabled.
			javax.microedition.lcdui.Display.getDisplay(appOf(this)).vibrate(100);
		}
	}

	// RaceScene pause menu 17: name labels on and off.
	public final void setLabelsShown(boolean shown) {
		labelsShown = shown;
	}

	public static boolean isLabelsShown() {
		return instance.labelsShown;
	}

	public static boolean isMetric() {
		return instance.metricUnits;
	}

	public static boolean usesMetricUnits() {
		return instance.metricUnits;
	}

	// 16.16 km/h to the shown units (mph when not metric).
	public static int toDisplayUnits(int value) {
		// Metric values pass through unchanged; otherwise they are scaled by mul16 with 40722.
		return instance.metricUnits ? value : FixedMath.mul16(value, 40722);
	}

	// Random helpers.
	public final int randomInRange(int min, int max) {
		return randomRange(min, max);
	}

	// A 16.16 factor between 0.5 and 1.5.
	public final int randomFactor() {
		return randomRange(32768, 98304);
	}

	// Bits, hints, stats and awards.
	public final void applyBits(int mask, int value) {
		// A nonzero value sets the mask bits and zero clears them.
		bits = value != 0 ? bits | mask : bits & ~mask;
	}

	public final boolean hasBits(int mask) {
		return (bits & mask) != 0;
	}

	public final void clearBits(int mask) {
		bits &= ~mask;
	}

	public final boolean isHintShown(int hint) {
		return (hintBits & (1 << hint)) != 0;
	}

	public final void showHint(int hint) {
		hintBits |= 1 << hint;
	}

	/**
	 * Gives the position of the highest set bit: 12 gives 3. A mask of 0, 1 or any negative value
	 * gives 0.
	 */
	private static int bitIndex(int mask) {
		int i = 0;
		while (mask > 1 && i < 31) {
			mask >>>= 1;
			i++;
		}
		return i;
	}

	public final void setStat(int mask, int value) {
		// The bit position picks the slot, so setStat(4, v) writes stats[2].
		stats[bitIndex(mask)] = value;
	}

	public final void addStat(int mask, int amount) {
		stats[bitIndex(mask)] += amount;
	}

	public final void addAward(int mask, int amount) {
		awards[bitIndex(mask)] += amount;
	}

	public final void clearSlot(int slot) {
		stats[slot] = 0;
	}

	public final int getCareerValue() {
		return getTotalScore();
	}

	public final void addBonus(int amount) {
		bonus += amount;
	}

	public final void applyStartBonus(int value) {
		startBonus = value;
	}

	public final void attachEffects(int slot, PackedString text) {
		effects[slot] = text;
	}

	// RaceScene, the tutorial's end: the front end's node, entered after its loading node (6) as
	// after every race, so that the node is prepared as the flow prepares it.
	public final void returnToFrontEnd(int command) {
		setLevel(command);
		setPendingScreen(0, 6);
	}

	// Results and career.
	public final byte getEventId() {
		return eventId;
	}

	// The best place so far, from the event's saved stars (bits 1, 2, 4: third, second, first).
	public static byte getBestPlace(byte event) {
		byte stars = getFlagBits(event);
		return (byte) ((stars & 4) != 0 ? 3 : (stars & 2) != 0 ? 2 : (stars & 1) != 0 ? 1 : 0);
	}

	// RaceScene results: the money for a place of the event (RaceScene.getRank: 3 first, 2
	// second, 1 third, -1 or 0 none): the event's prize (events.bin), halved for each place down.
	public final int getReward(byte event, byte place) {
		// Place 3 earns the full prize, 2 half and 1 a quarter: a prize of 8000 gives 8000, 4000
		// and 2000. A place of 0 or less earns nothing.
		return place <= 0 ? 0 : vx[event] >> (3 - place);
	}

	public final int getReward(int tier) {
		// 100 per tier.
		return 100 * tier;
	}

	public final int getRewardTier() {
		return rewardTier;
	}

	// Events open by their stars and their series' final (isEventAvailable), not one by one.
	public final byte getUnlockFor(byte event) {
		return -1;
	}

	public final boolean isUnlocked(int event) {
		return isEventAvailable(event);
	}

	public final void unlock(int event) {
	}

	public final void setLastPlace(byte place) {
		lastPlace = place;
	}

	// The stars of the place (RaceScene.getStarBits: 1, 3 or 7), added to the event's stars and saved.
	public final void setEventRating(byte event, byte rating) {
		eventRatings[event] = rating;
		// A rating of 0 or less is kept only in memory and adds no stars.
		if (rating > 0) {
			setFlagBit(event, rating);
		}
	}

	// The best place (a RaceScene rank: higher is better, 0 none yet) of the event.
	public final void recordPlace(byte place) {
		// bestPlaces is static and never saved.
		if (place > bestPlaces[eventId]) {
			bestPlaces[eventId] = place;
		}
	}

	public final void updateStats(byte place) {
		// Counts a race in stats slot 0, and a place of 3 in slot 1.
		addStat(1, 1);
		if (place == 3) {
			addStat(2, 1);
		}
	}

	// RaceScene.getRank: in the race types 4-7 the gauge is won at +100 and lost at -100; in the
	// others a full gauge is lost.
	public final boolean isNewRecord(byte level) {
		return isChallenge();
	}

	// A placed race's time is the track's best time when it is lower.
	public final void submitRecord(int value) {
		// Counted only after a placed finish with a positive time.
		if (lastPlace > 0 && value > 0) {
			updateBestTime(value);
		}
	}

	// The race's best lap; 0 when no lap was driven, which leaves the track's best lap as it is.
	public final void submitJumpValue(int value) {
		if (value > 0) {
			updateBestAux(value);
		}
	}

	// The race's time and stage count: the track's record keeps its time (submitRecord), nothing
	// keeps these.
	public final void submitResult(int value) {
	}

	public final void submitExtraScore(int value) {
		updateBestMax(value);
	}

	public final void submitCounter(int value) {
	}

	// A track's record as the progress record keeps it: best time, best lap, best speed total;
	// the total in 16.16 km/h, as the race's HUD reads it (it is kept in whole km/h).
	public final int[] getRecord(int track) {
		// The third value is shifted left 16 to give the form the race reads.
		return new int[] { bestTimes[track], bestAux[track], bestMax[track] << 16 };
	}

	// RaceScene results: the event is done (a series' final opens the next series, isSeriesOpen).
	public final void completeEvent(byte event) {
		markEventDone(event);
	}

	// RaceScene.getRank (score and time races): the event's medal targets, index 2 the gold.
	public static int[] getCurrentMedalTargets(int level) {
		// The argument is ignored; the targets come from the event that prepareRace stored.
		return instance.colors[instance.eventId];
	}

	public final void finishEvent() {
		saveProgress();
	}

	public static int requiredRating(int track) {
		return 0;
	}

	public static int requiredRank(int track) {
		return 0;
	}

	public static void finishTutorial() {
	}

	// Leaving the race.
	// RaceScene.onNodeEnter(36), as a race starts loading: what an earlier race left is dropped.
	public final void leaveRace() {
		// Clears the race flags, stats, awards and bonuses left by the previous race.
		raceActive = false;
		frozen = false;
		clearInts(stats);
		clearInts(awards);
		bonus = 0;
		startBonus = 0;
	}

	public final void endRace() {
		raceActive = false;
		// Requests screen 0 at node 6; the switch happens on the next tick.
		setPendingScreen(0, 6);
	}

	public final void stopRace() {
		raceActive = false;
		stopSounds();
	}

	public final void paintOverlay(Graphics g) {
		paintLevel(g);
	}

	public final void startTimer(int mask, int value) {
		applyBits(mask, value);
	}

	// Text.
	public final PackedString getText(int id, PackedString result) {
		// Appends the text to result instead of replacing it.
		return result.append(textTable.getText(id));
	}

	public final void formatTime(int milliseconds, int decimals, PackedString buffer) {
		appendTime(milliseconds, decimals, buffer);
	}

	public final void appendTime(int milliseconds, PackedString buffer) {
		appendTimeOrDash(milliseconds, buffer);
	}

	public final void appendNumber(int value, PackedString buffer) {
		appendNumber(value, false, buffer);
	}

	public static PackedString appendNumber(int value) {
		// A new 12-character buffer on each call; it needs init to have run.
		PackedString buffer = new PackedString(12);
		instance.appendNumber(value, false, buffer);
		return buffer;
	}

	// A value already in the shown units (both callers convert the speed total).
	public final void formatSpeed(int value, boolean withUnit, PackedString buffer) {
		appendNumber(value, false, buffer);
	}

	/** A rank (1 bronze .. 3 gold) as stars, as the event list shows an event's stars. */
	public final PackedString formatRank(byte rank, PackedString buffer) {
		// The low rank bits are set: rank 2 gives 3, which shows as two stars and five pluses.
		appendFlagsLow((byte) ((1 << rank) - 1), buffer);
		return buffer;
	}

	public static PackedString formatLaps(int laps, PackedString buffer) {
		return buffer.append(laps);
	}

	public static void appendTier(byte tier, PackedString buffer) {
		// Shows the tier plus one, so tier 0 appears as 1.
		buffer.append(tier + 1);
	}

	// Arrays and the clock.
	public static void clearTimes(int[] times) {
		clearInts(times);
	}

	public static void setClock(long time) {
		clock = time;
	}

	public static int checkpointCount(byte[] types) {
		int count = 0;
		for (int i = 0; i < types.length; i++) {
			// Counts the entries equal to 21.
			if (types[i] == 21) {
				count++;
			}
		}
		return count;
	}

	public static int indexOfFrom(int value, byte[] data, int from) {
		// A start at or past the end gives -1; a negative start throws.
		for (int i = from; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
