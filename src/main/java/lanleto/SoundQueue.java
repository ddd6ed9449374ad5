/*
 * Plays sounds on a single background thread. play and stop append requests to a locked queue and
 * notify it, and run drains the queue under the same lock, stopping the old player before loading
 * and starting a new one. Subclasses supply the player through createPlayer, startPlayer,
 * stopPlayer and isPlaying, while this class caches sound bytes by id and keeps the shared volume,
 * loop and mode settings. The only instance is a MediaSoundQueue whose constructor starts the
 * thread.
 */
package lanleto;

import java.util.Vector;

public class SoundQueue extends Thread {
    /**
     * maxVolume is the full volume scale. Volume is remaining / maxVolume as a percentage, for
     * example 60/60 gives 100.
     */
    private static int maxVolume = 60;
    /**
     * Declared after maxVolume so that the constructor's remaining = maxVolume sees 60 and not 0.
     */
    private static final SoundQueue instance = new MediaSoundQueue();
    // Pending requests: {0, id} plays, {1, id} stops.
    private Vector requests;
    private int remaining;
    protected boolean wavSupported;
    protected int currentId;
    protected int loopCount;
    private int mode;
    private boolean enabled;
    private SoundLoader loader;
    protected Object currentPlayer;
    /**
     * cacheData and cacheKeys are parallel: the bytes for a key sit at the key's index, and this
     * class never removes entries.
     */
    private Vector cacheData;
    private Vector cacheKeys;

    public static final SoundQueue getInstance() {
        return instance;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setLoopCount(int count) {
        loopCount = count;
    }

    /**
     * For example remaining 30 gives 30 * 100 / 60 = 50.
     */
    public final int getVolumePercent() {
        return remaining * 100 / maxVolume;
    }

    public void load(int soundId) {
        // A sound that is already current keeps its player.
        if (currentId == soundId) {
            return;
        }
        byte[] data;
        SoundQueue d1 = this;
        if (cacheKeys.contains(new Integer(soundId))) {
            data = (byte[])d1.cacheData.elementAt(d1.cacheKeys.indexOf(new Integer(soundId)));
        } else {
            data = d1.loader.load(soundId);
            d1.cacheData.addElement(data);
            d1.cacheKeys.addElement(new Integer(soundId));
        }
        currentPlayer = createPlayer(data);
    }

    public final void play(int id) {
        synchronized (requests) {
            // In mode 1 a play is dropped while anything plays or waits, so a running sound is
            // never cut off.
            if (mode == 1 && (isPlaying() || !requests.isEmpty())) {
                return;
            }
            requests.addElement(new int[]{0, id});
            requests.notify();
        }
    }

    public final void stop(int id) {
        synchronized (requests) {
            requests.addElement(new int[]{1, id});
            requests.notify();
        }
    }

    /**
     * run ignores the id of a stop request and stops whatever plays.
     */
    public final void stopAll() {
        if (currentId == -1) {
            return;
        }
        stop(currentId);
    }

    public void vibratePhone() {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public final void setLoader(SoundLoader loader) {
        this.loader = loader;
    }

    protected SoundQueue() {
        requests = new Vector();
        remaining = maxVolume;
        wavSupported = false;
        currentId = -1;
        loopCount = 1;
        mode = 0;
        enabled = true;
        new Vector();
        loader = null;
        cacheData = new Vector();
        cacheKeys = new Vector();
        // The thread starts inside the constructor, so a subclass's fields may not be set when run
        // first takes the lock.
        start();
    }

    protected Object createPlayer(byte[] data) {
        return null;
    }

    /**
     * Playback work happens while the lock is held, so play and stop calls block until the current
     * request finishes. A play is skipped when sound is disabled, or in mode 1 while a sound is
     * playing.
     */
    public void run() {
        while (true) {
            synchronized (requests) {
                while (!requests.isEmpty()) {
                    int[] request;
                    if ((request = (int[])requests.elementAt(0))[0] == 0) {
                        int id = request[1];
                        SoundQueue d1 = this;
                        if (d1.enabled && (!d1.isPlaying() || d1.mode != 1)) {
                            d1.stopPlayer();
                            d1.load(id);
                            d1.startPlayer(id);
                        }
                    } else {
                        stopPlayer();
                    }
                    requests.removeElementAt(0);
                }
                try {
                    requests.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected boolean isPlaying() {
        return false;
    }

    protected void startPlayer(int id) {
    }

    protected final Object getCurrentPlayer() {
        return currentPlayer;
    }

    protected void stopPlayer() {
    }
}
