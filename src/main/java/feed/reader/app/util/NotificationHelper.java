/*
 * Builds and posts the app's notifications through a single channel with the id "default". The
 * constructor creates that channel on Oreo and later. Notifications built by buildNotification
 * name the same id, so an instance should be constructed before anything is posted. The system
 * managers are fetched lazily and cached per instance. Color, sound, vibration and LED settings
 * are read from AppPreferences each time a notification is built.
 */
package feed.reader.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import feed.reader.app.common.Theme;

import org.fenmero.kenya.R;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;
    private NotificationManagerCompat compatManager;

    public NotificationHelper(Context context) {
        super(context);

        // Channels exist only from Oreo onwards; on older versions the channel id passed to the
        // builder has no effect.
        if (AppUtils.isOreoOrLater()) {
            NotificationChannel channel = new NotificationChannel("default",
                    getString(R.string.default_app), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager().createNotificationChannel(channel);
        }
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager;
    }

    private NotificationManagerCompat getCompatManager() {
        if (compatManager == null)
            compatManager = NotificationManagerCompat.from(this);

        return compatManager;
    }

    public void showNotification(int id, NotificationCompat.Builder builder) {
        getCompatManager().notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        getCompatManager().cancel(id);
    }

    /**
     * Returns the builder without posting it, so callers can adjust it before passing it to
     * showNotification.
     */
    public NotificationCompat.Builder buildNotification(PendingIntent pendingIntent, String text, boolean playSound) {
        Context ctx = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setPriority(Notification.PRIORITY_DEFAULT);

        //set bg color for the compat notification
        try {
            // The stored theme name must match a Theme enum constant. Otherwise valueOf throws,
            // the error is printed and the notification gets no accent color. The LIGHT theme also
            // gets no color.
            if (!AppPreferences.getAppTheme(getApplicationContext()).equals(Theme.LIGHT.name()))
                builder.setColor(ContextCompat.getColor(ctx, (Theme.valueOf(AppPreferences.getAppTheme(ctx))).getColorRes()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //set ringtone
        if (playSound) {
            String tone = AppPreferences.getNotificationRingtone(ctx);
            // A null or empty ringtone preference leaves the sound unset even when playSound is
            // true.
            if (!TextUtils.isEmpty(tone))
                builder.setSound(Uri.parse(tone));
        }

        //set vibrate
        if (AppPreferences.isNotificationVibrate(ctx)) {
            // The pattern means no initial delay, then one vibration lasting 1000 ms.
            builder.setVibrate(new long[] { 0, 1000 } );
        }

        //set led
        if (AppPreferences.isNotificationLed(ctx)) {
            try {
                // The LED uses the theme color for every theme, including LIGHT, blinking 2000 ms
                // on and 3000 ms off. An unknown theme name skips the lights.
                builder.setLights(ContextCompat.getColor(ctx, (Theme.valueOf(AppPreferences.getAppTheme(ctx))).getColorRes()),
                        2000, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return builder;
    }
}
