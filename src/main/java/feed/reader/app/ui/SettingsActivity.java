/*
 * Shows the preference screen and keeps six preference summaries in step with their stored values
 * through one shared static change listener. bindPreferenceSummary attaches that listener and runs
 * it once, so summaries are correct as soon as the screen opens. A separate shared-preferences
 * listener, registered in onCreate and removed in onDestroy, reschedules the periodic sync job and
 * enables or disables the interval preference when sync settings change.
 */
package feed.reader.app.ui;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import feed.reader.app.jobs.PeriodicSyncJob;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import java.util.Arrays;

import org.fenmero.kenya.R;

/**
 * Settings preferences
 *
 */
public class SettingsActivity extends ToolbarPreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final String strValue = value.toString();
            CharSequence summary = null;

            // A list preference shows the display entry matching the stored value, for example a
            // value at index 2 of the entry values shows the entry at index 2; a value not in the
            // list gives -1 and clears the summary.
            if (preference instanceof ListPreference) {
                final ListPreference listPreference = (ListPreference) preference;
                final int index = listPreference.findIndexOfValue(strValue);
                if (index >= 0) {
                    summary = listPreference.getEntries()[index];
                }
            } else if (preference instanceof RingtonePreference) {
                // Both ringtone branches that set the summary return early, so the final
                // setSummary only runs when the ringtone cannot be resolved, clearing the summary.
                if (TextUtils.isEmpty(strValue)) {
                    // empty values correspond to 'silent' sound and no ringtone
                    preference.setSummary(R.string.pref_ringtone_silent);
                    return true;
                } else {
                    final Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(strValue));

                    if (ringtone == null) {
                        summary = null; // clear the summary
                    } else {
                        // set the summary to reflect the new ringtone display name
                        final String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                        return true;
                    }
                }
            } else {
                // Any other preference type shows its raw stored string.
                summary = strValue;
            }

            preference.setSummary(summary);
            // Always returns true, so every new value is accepted and saved.
            return true;
        }
    }; // preferenceChangeListener

    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        // Reads the stored value as a string with "" as the default, so an unset preference gets
        // the same summary handling as an empty value.
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "")); // sync with previous value
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Turning sync on or off or changing the interval both reschedule the job and
                    // refresh whether the interval can be edited.
                    final String[] switchSyncFilter = { "synchronization", "sync_interval_minutes" };
                    final boolean switchSync = Arrays.asList(switchSyncFilter).indexOf(key) != -1;

                    if (switchSync) {
                        PeriodicSyncJob.schedulePeriodicJob();
                        setSyncIntervalEnabled(AppPreferences.isAutoSync(SettingsActivity.this));
                    }
                }
            };

    private void setSyncIntervalEnabled(boolean enabled) {
        final Preference pref = findPreference("sync_interval_minutes");
        pref.setEnabled(enabled);
    }

    private void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        initActionBar();

        // bind the summaries of EditText/List/Dialog/Ringtone preferences to their values. When the value change, the summary is updated
        bindPreferenceSummary(findPreference("synchronization"));
        bindPreferenceSummary(findPreference("sync_interval_minutes"));

        bindPreferenceSummary(findPreference("notifications_ringtone"));
        bindPreferenceSummary(findPreference("items_storage_limit"));

        bindPreferenceSummary(findPreference("entry_detail_font_size"));
        bindPreferenceSummary(findPreference("youtube_player_options"));

        AppPreferences.registerPreferenceChangeListener(this, sharedPrefsListener);
        // Sets the initial enabled state, since the listener above fires only on later changes.
        setSyncIntervalEnabled(AppPreferences.isAutoSync(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is not handled and is reported as not consumed.
        if (item == null) {
            return false; // condition error
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        AppPreferences.unregisterPreferenceChangeListener(this, sharedPrefsListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to AppUtils, and resume also calls refreshOnResume.
        AppUtils.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.activityResumed();
        AppUtils.refreshOnResume(this);
    }

}
