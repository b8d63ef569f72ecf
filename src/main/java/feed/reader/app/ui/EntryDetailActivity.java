package feed.reader.app.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feed.reader.app.ui.fragments.EntryPagerFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.fenmero.kenya.R;

/**
 * Reads entries: hosts EntryPagerFragment, which takes this activity's intent extras (position,
 * entry_id, id, is_category, search_query) and reports the shown page back through
 * updateEntryPosition and setAdPageVisible.
 */
public class EntryDetailActivity extends AppCompatActivity {
    /**
     * The same tag is used to add the pager and to find it again in onKeyDown.
     */
    private static final String PAGER_TAG = "entry_pager";

    /**
     * This holds the last value reported, so the menu is rebuilt only when the value changes.
     */
    private boolean adPageVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it.
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a configuration change the fragment manager restores the pager itself.
        if (savedInstanceState == null) {
            // Adding the pager under PAGER_TAG is what lets onKeyDown find it later.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.entry_pager_container, new EntryPagerFragment(), PAGER_TAG)
                    .commit();
        }
    }

    /**
     * Shows "n of m" for the cursor row (0-based) of the shown entry.
     */
    public void updateEntryPosition(int position, int count) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The position is 0-based, e.g. row 0 of 12 is shown as "1 of 12".
            actionBar.setTitle(getString(R.string.entry_detail_position, position + 1, count));
        }
    }

    /**
     * An ad page has no entry, so the entry actions are hidden while one is shown.
     */
    public void setAdPageVisible(boolean visible) {
        if (adPageVisible != visible) {
            adPageVisible = visible;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only these three items follow the ad state. The null checks let the menu resource leave
        // any of them out.
        for (int id : new int[]{R.id.menu_font_size, R.id.menu_share, R.id.menu_open_in_browser}) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(!adPageVisible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down moves to the next entry, volume up to the previous one.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && AppPreferences.isUseVolumeKeysToNavigate(this)) {
            // With no pager found, the key falls through to super and keeps its normal volume
            // action.
            EntryPagerFragment pager = (EntryPagerFragment) getSupportFragmentManager().findFragmentByTag(PAGER_TAG);
            if (pager != null) {
                pager.selectAdjacentEntry(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                // Returning true consumes the key, so the volume does not change.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
