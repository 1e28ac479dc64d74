import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resource /sound[id].wav through javax.microedition.media, one at a time. Where
 * no sound can be played it keeps quiet.
 */
public class SoundPlayer {
    private static Player player;

    public static void play(int id) {
        play(id, 1);
    }

    /** Plays sound id, repeated count times. */
    public static synchronized void play(int id, int count) {
        // Any sound still playing is closed first, so at most one plays.
        stop();
        try {
            InputStream is = SoundPlayer.class.getResourceAsStream("/sound" + id + ".wav");
            player = Manager.createPlayer(is, "audio/x-wav");
            player.setLoopCount(count);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
