package feed.reader.app.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Adjusts the music stream volume through a single AudioManager shared across the process.
 */
@SuppressWarnings("unused")
public class VolumeController {

    private static final Object lock = new Object();
    private static AudioManager audioManager;

    private static AudioManager getAudioManager(@androidx.annotation.Nullable Context context) {
        // The lock keeps concurrent first calls from racing on the lazy assignment. Once set, the
        // manager is reused for any later context.
        synchronized (lock) {
            if (audioManager == null && context != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            return audioManager;
        }
    }

    public static void adjustVolume(Context context, boolean raise, boolean showUi) {
        // Passes -1 to lower the volume by one step and 1 to raise it.
        int direction = -1;
        if (raise) {
            direction = 1;
        }
        int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        if (showUi) {
            flags |= AudioManager.FLAG_SHOW_UI;
        }

        AudioManager audioManager = getAudioManager(context);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
    }
}
