/*
 * Lets the user edit one category's title, auto-update flag and expanded flag in a dialog.
 * onCreate loads the category by the id that newInstance stored. It inflates the shared feed
 * preference layout, hides the options that do not apply, and fills in the fields. onCreateDialog
 * wraps that prebuilt view in an AlertDialog. On Save, a worker thread runs three separate UPDATE
 * statements on the category table, waits one second, then toggles the refresh-all preference.
 * Each save method catches and logs its own exceptions, so a failed update does not stop the ones
 * after it.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import org.fenmero.kenya.R;
import timber.log.Timber;

public class CategoryEditDialog extends DialogFragment {
    /**
     * Set in onCreate only when arguments exist; onCreateDialog reads its title, and every save
     * method reads its id for the WHERE clause.
     */
    private FeedOptions category;
    private DatabaseHelper database;
    private TextInputEditText titleEdit;
    /**
     * Inflated once in onCreate; onCreateDialog passes this same instance to the builder rather
     * than inflating a new one.
     */
    private View dialogView;
    private Switch autoUpdateSwitch;
    private Switch expandedSwitch;

    /**
     * The id is kept in the fragment arguments under "categoryId", which onCreate reads back, so
     * the category can be reloaded when the fragment is recreated.
     */
    public static CategoryEditDialog newInstance(long categoryId) {
        CategoryEditDialog fragment = new CategoryEditDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("categoryId", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Puts an up or down arrow as the switch's start drawable to match the state; the three zeros
     * clear the top, end and bottom drawables. Relative drawables need API 17, so on older
     * versions the icon is left as it is.
     */
    private void updateExpandIcon(boolean expanded) {
        if (AppUtils.hasJellyBeanMr1()) {
            int icon;
            if (expanded) {
                icon = R.drawable.ic_expand_less_black_24dp;
            } else {
                icon = R.drawable.ic_expand_more_black_24dp;
            }
            this.expandedSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }

    @Override
    @SuppressLint({"InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.database = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null) {
            // The view is built here rather than in onCreateDialog() because onCreateDialog() hands it to the dialog builder
            // and reads category's title.
            this.category = this.database.getCategory(getArguments().getLong("categoryId"));
            this.dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_feed_preference, null);
            this.titleEdit = (TextInputEditText) this.dialogView.findViewById(R.id.title_edit_text);
            this.autoUpdateSwitch = (Switch) this.dialogView.findViewById(R.id.auto_update_switch);
            this.expandedSwitch = (Switch) this.dialogView.findViewById(R.id.category_expanded);
            // The layout is shared with other edit screens; thumbnails and the category picker are
            // hidden here, while the expanded switch is made visible below.
            this.dialogView.findViewById(R.id.show_thumbs_switch).setVisibility(View.GONE);
            this.dialogView.findViewById(R.id.category_container).setVisibility(View.GONE);
            this.titleEdit.setText(this.category.getTitle());
            this.autoUpdateSwitch.setChecked(this.category.isAutoUpdate());
            this.expandedSwitch.setVisibility(View.VISIBLE);
            this.expandedSwitch.setChecked(this.category.isExpanded());
            // The listener is attached after setChecked, so the initial value does not fire it;
            // the icon for the initial state is set explicitly below instead.
            this.expandedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean expanded) {
                    CategoryEditDialog.this.updateExpandIcon(expanded);
                }
            });
            updateExpandIcon(this.category.isExpanded());
        }
    }

    /**
     * Trims the input before saving, so "  News " is stored as "News"; an empty or whitespace-only
     * title leaves the stored title unchanged. The statement is closed in finally even when
     * execute throws, and the outer catch then logs the error.
     */
    public void saveTitle() {
        try {
            if (this.titleEdit != null) {
                String title = this.titleEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(title.trim())) {
                    SQLiteStatement statement = this.database.getDatabase().compileStatement("UPDATE category SET title = ? WHERE _id = ?");
                    statement.bindString(1, title);
                    statement.bindLong(2, this.category.getId());
                    try {
                        statement.execute();
                    } finally {
                        statement.close();
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("updateCategoryTitle() run() error= %s", e.getMessage());
        }
    }

    /**
     * Stores the switch as 1 or 0 in autoUpdate; the null check skips the write when onCreate had
     * no arguments and built no views.
     */
    public void saveAutoUpdate() {
        try {
            if (this.autoUpdateSwitch != null) {
                SQLiteStatement statement = this.database.getDatabase().compileStatement("UPDATE category SET autoUpdate = ? WHERE _id = ?");
                statement.bindLong(1, this.autoUpdateSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, this.category.getId());
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
            }
        } catch (Exception e) {
            Timber.d("updateCategoryAutoUpdate() run() error= %s", e.getMessage());
        }
    }

    /**
     * Same pattern as saveAutoUpdate, writing 1 or 0 into the isExpanded column for this
     * category's id.
     */
    public void saveExpanded() {
        try {
            if (this.expandedSwitch != null) {
                SQLiteStatement statement = this.database.getDatabase().compileStatement("UPDATE category SET isExpanded = ? WHERE _id = ?");
                statement.bindLong(1, this.expandedSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, this.category.getId());
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
            }
        } catch (Exception e) {
            Timber.d("updateCategoryAlwaysExpanded() run() error= %s", e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity there is no context for the builder, so the default Dialog is
        // returned.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(this.dialogView);
        builder.setTitle(this.category.getTitle());
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    // The writes run off the UI thread in a fixed order: title, auto update, then
                    // expanded. Only after all three does the refresh signal go out through
                    // AppPreferences.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (CategoryEditDialog.this.category != null) {
                                CategoryEditDialog.this.saveTitle();
                                CategoryEditDialog.this.saveAutoUpdate();
                                CategoryEditDialog.this.saveExpanded();
                                try {
                                    // Adds a one-second pause between the last write and the
                                    // refresh toggle; an interruption is ignored and the toggle
                                    // still happens.
                                    Thread.sleep(1000);
                                } catch (Exception ignored){}
                                AppPreferences.toggleRefreshAll(MyApplication.getInstance().getApplicationContext());
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Timber.d("onClick() error= %s", e.getMessage());
                }
                // Dismissal does not wait for the worker thread, so the dialog closes while the
                // updates may still be running.
                CategoryEditDialog.this.getDialog().dismiss();
            }
        });
        // A null listener means Cancel only closes the dialog and nothing is written.
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }
}
