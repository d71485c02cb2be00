import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One of the two audio channels. It plays the sound attached to it, a TileGrid descriptor
 * (columns is the sound id, tileHeight its priority, flipX whether it loops), through an MMAPI
 * Player built from the sample bytes AppTHQDash keeps in cache[id].
 */
final class SoundChannel {
    public TileGrid clip;
    private Player player;
    private boolean paused;
    private int level = 100;

    final TileGrid getGrid() {
        return clip;
    }

    /**
     * Puts sound on the channel in place of whatever was playing on it.
     */
    final void attach(TileGrid sound) {
        stop();
        clip = sound;
    }

    /**
     * Starts the attached sound at volume level (0 to 100). time is the millisecond value the
     * queue entry carries (1000 for music); this channel does not use it. Returns false while
     * the sample bytes are not loaded, so the entry waits in the queue; a sample the device
     * cannot play counts as placed and stays silent.
     */
    final boolean canPlace(int time, int level) {
        byte[] data = (byte[]) AppTHQDash.cache[clip.columns];
        if (data == null) {
            return false;
        }
        stop();
        try {
            boolean wav = data.length > 3 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
            player = Manager.createPlayer(new ByteArrayInputStream(data), wav ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.setLoopCount(clip.flipX ? -1 : 1);
            moveTo(level);
            player.start();
        } catch (Exception e) {
            stop();
        }
        return true;
    }

    /**
     * True while the channel is busy: its sound is playing, or paused when includePaused is set.
     * A sound that has played to its end is released here, so the per-frame poll frees the
     * channel.
     */
    final boolean isReady(boolean includePaused) {
        if (player != null && !paused && player.getState() != Player.STARTED) {
            stop();
        }
        return player != null && (includePaused || !paused);
    }

    final void resume() {
        if (player != null && paused) {
            paused = false;
            try {
                player.start();
            } catch (Exception e) {
                stop();
            }
        }
    }

    final void setPaused(boolean pause) {
        if (!pause) {
            resume();
        } else if (player != null && !paused) {
            paused = true;
            try {
                player.stop();
            } catch (Exception e) {
                stop();
            }
        }
    }

    /**
     * Ends the sound and releases its player; the sound stays attached.
     */
    final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        paused = false;
    }

    /**
     * The volume level moveTo or canPlace last set, 0 to 100; a looping sound that is taken off
     * the channel is queued again at it.
     */
    final int getPosition() {
        return level;
    }

    /**
     * The priority of the attached sound: a channel may be taken over by a sound of at least
     * this priority.
     */
    final int getProgress() {
        return clip.tileHeight;
    }

    /**
     * Sets the volume level, 0 to 100.
     */
    final void moveTo(int level) {
        this.level = level;
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }
        }
    }
}
