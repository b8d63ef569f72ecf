/*
 * Hosts the activity_manage_youtube layout under a toolbar titled with the preference string.
 * Tapping the up button goes back through onBackPressed.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import feed.reader.app.util.AppUtils;

import org.fenmero.kenya.R;

public class YoutubeTypeManagerActivity extends CommonActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the window mode is set before the
        // layout is inflated.
        AppUtils.setFullscreen(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_youtube);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.preference));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item == null) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button acts as back; every other item goes to the superclass.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
