/*
 * Plays sounds through the Mobile Media API for SoundQueue's worker thread. The constructor notes
 * whether the device lists audio/x-wav. createPlayer turns sound bytes into a Player, load
 * realizes and prefetches it, startPlayer rewinds, sets loops and volume and starts it, and
 * stopPlayer tears it down. currentId records the playing sound only after a successful start and
 * returns to -1 only after a successful close.
 */
package lanleto;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundQueue extends SoundQueue {
    MediaSoundQueue() {
        String[] supported = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < supported.length; i++) {
            if (supported[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }

    // The first byte of the data selects the content type.
    protected final Object createPlayer(byte[] data) {
        String contentType = null;
        byte format = data[0];
        MediaSoundQueue queue = this;
        switch (format) {
            case 82:
                // The fallback type name is tried when the device does not list audio/x-wav.
                if (queue.wavSupported) {
                    contentType = "audio/x-wav";
                } else {
                    contentType = "audio/wav";
                }
                break;
            case 35:
                contentType = "audio/amr";
                break;
            case 77:
                contentType = "audio/midi";
                break;
        }
        String mimeType = contentType;
        // An unrecognised leading byte gives no player, and load, startPlayer and isPlaying then
        // meet a null currentPlayer.
        if (contentType == null) {
            return null;
        }
        Player player = null;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, mimeType);
            stream.close();
        } catch (Exception e) {
        }
        return player;
    }

    public final void load(int soundId) {
        // The base class picks cached or loaded bytes and builds the player, and may return early
        // if the id is already current. Realizing and prefetching here move that delay out of
        // startPlayer.
        super.load(soundId);
        try {
            Player p = (Player)getCurrentPlayer();
            p.realize();
            try {
                p.prefetch();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    protected final void startPlayer(int soundId) {
        Object player;
        if ((player = getCurrentPlayer()) == null) {
            return;
        }
        // Each step sits in its own try, so a failing loop count or volume control does not block
        // start.
        try {
            ((Player)player).setLoopCount(loopCount);
            ((Player)player).setMediaTime(0L);
        } catch (Exception e) {
        }
        try {
            ((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(getVolumePercent());
        } catch (Exception e) {
        }
        try {
            ((Player)player).start();
            currentId = soundId;
        } catch (Exception e) {
        }
    }

    protected final void stopPlayer() {
        if (currentId == -1) {
            return;
        }
        Player player;
        if ((player = (Player)getCurrentPlayer()) == null) {
            return;
        }
        try {
            // stop leaves the player prefetched, so deallocate then frees it before close.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
            currentPlayer = null;
        } catch (Exception e) {
            // On failure currentId is kept, so the player is treated as still current.
            return;
        }
        currentId = -1;
    }

    public final void vibratePhone() {
        Display.getDisplay(CharCodec.midletInstance).vibrate(250);
    }

    /**
     * Only meaningful while currentId is set; the cast assumes currentPlayer still holds a Player.
     */
    protected final boolean isPlaying() {
        if (currentId == -1) {
            return false;
        }
        return ((Player)getCurrentPlayer()).getState() == Player.STARTED;
    }
}
