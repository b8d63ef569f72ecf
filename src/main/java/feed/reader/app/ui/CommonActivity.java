package feed.reader.app.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens (BaseActivity, Explore, YouTube search and the
 * YouTube type manager). Subclasses use the plain AppCompatActivity API on it; onResume and
 * onSaveInstanceState keep their protected access so subclasses may override them either way.
 */
public abstract class CommonActivity extends AppCompatActivity {
}
