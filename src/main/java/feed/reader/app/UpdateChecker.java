package feed.reader.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import feed.reader.app.util.AppPreferences;

import org.fenmero.kenya.R;

/**
 * The app rater MainActivity runs once per start: it counts launches and keeps the date of the
 * first launch in the app-rater preferences, and after enough launches and days asks the user to
 * rate the app. "No thanks" turns the rater off (is_disable_app_rater); "rate" opens the store page.
 */
public class UpdateChecker {

    /**
     * Both thresholds must hold together: 5 counted launches and 3 days since the first counted
     * launch.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 5;
    static final int DAYS_UNTIL_PROMPT = 3;

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Counts this launch; shows the rating dialog when both thresholds are reached, or at once when
     * force is true.
     */
    public void check(boolean force) {
        // Once the rater is disabled by "rate" or "no thanks", launches stop being counted and
        // force has no effect.
        if (AppPreferences.isDisableAppRater(activity)) {
            return;
        }

        // Counted before the test below, so the 5th call is the first one that can prompt.
        long launchCount = AppPreferences.getAppRaterLaunchCount(activity) + 1;
        AppPreferences.setAppRaterLaunchCount(activity, launchCount);

        long firstLaunch = AppPreferences.getAppRaterDateFirstLaunch(activity);
        // 0 means no first launch is stored yet, and this launch becomes the first.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            AppPreferences.setAppRaterDateFirstLaunch(activity, firstLaunch);
        }

        // For example, a first launch at T is due at T + 3 × 86,400,000 ms = T + 259,200,000 ms.
        // The int times long product is computed in long.
        long dueTime = firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS;
        // Dismissing the dialog without a choice resets nothing, so it shows again on every later
        // launch.
        if (force || (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= dueTime)) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        // Showing a dialog on a finishing activity can leak its window. The launch is already
        // counted, so the dialog comes on a later launch.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_rater_title)
                .setMessage(R.string.app_rater_message)
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disabled before the store is opened, so the prompt never returns even if
                        // opening fails.
                        AppPreferences.setIsDisableAppRater(activity, true);
                        openStorePage();
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts counting again from now.
                        AppPreferences.setAppRaterLaunchCount(activity, 0);
                        AppPreferences.setAppRaterDateFirstLaunch(activity, System.currentTimeMillis());
                    }
                })
                .setNegativeButton(R.string.app_rater_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.setIsDisableAppRater(activity, true);
                    }
                })
                .show();
    }

    private void openStorePage() {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
