package feed.reader.app.util;

import android.content.Context;
import android.media.AudioManager;

@SuppressWarnings("unused")
public class VolumeController {

    /**
     * Guards the lazy creation of the shared AudioManager across threads.
     */
    private static final Object lock = new Object();
    private static AudioManager audioManager;

    /**
     * The first non-null context creates the cached manager, and later contexts are ignored. The
     * result stays null until a non-null context has been supplied.
     */
    private static AudioManager getAudioManager(@androidx.annotation.Nullable Context context) {
        synchronized (lock) {
            if (audioManager == null && context != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            return audioManager;
        }
    }

    /**
     * Moves the music stream volume one step up or down. It never plays a sound or vibrates, and
     * it shows the system volume panel only when showUi is true.
     */
    public static void adjustVolume(Context context, boolean raise, boolean showUi) {
        int direction = AudioManager.ADJUST_LOWER;
        if (raise) {
            direction = AudioManager.ADJUST_RAISE;
        }
        int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        if (showUi) {
            flags |= AudioManager.FLAG_SHOW_UI;
        }

        AudioManager manager = getAudioManager(context);
        manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
    }
}
