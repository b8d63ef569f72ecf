/*
 * Gives subclasses a shared onCreate: it inflates the layout returned by getLayoutResId, installs
 * the view with id toolbar as the action bar, and makes each tap on that toolbar flip a stored
 * preference flag.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import timber.log.Timber;

import feed.reader.app.util.AppPreferences;

import org.fenmero.kenya.R;

public abstract class BaseActivity extends CommonActivity {
    public Toolbar toolbar;

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Any exception from the superclass, such as when the window already supplies an action
        // bar, is only logged, so onCreate carries on.
        try {
            super.setSupportActionBar(toolbar);
        } catch (Exception exp) {
            Timber.d("setSupportActionBar(): error= %s", exp.getMessage());
        }
    }

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero or less skips both setContentView and the toolbar setup.
        if (getLayoutResId() > 0) {
            setContentView(getLayoutResId());
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Each tap inverts the stored value, so false becomes true and the next
                        // tap sets false again.
                        AppPreferences.setToolbarClicked(BaseActivity.this, !AppPreferences.isToolbarClicked(BaseActivity.this));
                    }
                });
            }
        }
    }
}
