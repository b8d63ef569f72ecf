/*
 * Edits one stored feed through a dialog: its title, its auto-update and thumbnail switches, and
 * its category. onCreate loads the feed by id and the ordered categories from DatabaseHelper,
 * inflates the form, and fills it and the category spinner; onCreateDialog only wraps that view.
 * Save starts a background thread that writes each field with its own UPDATE on the feed table,
 * waits, and then toggles the refresh-all preference. The add-category button opens a second
 * dialog built from the same layout with the extra fields hidden; it inserts a new category only
 * when no existing title matches, and then rebuilds the spinner.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Article;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.util.AppPreferences;

import java.util.List;

import org.fenmero.kenya.R;

public class FeedPreferenceFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Loaded by id in onCreate; its feed id is the WHERE key of every UPDATE this class runs.
     */
    private Article feed;
    /**
     * Spinner positions follow this list's order; it is replaced with a fresh query after a
     * category is added.
     */
    private List<FeedOptions> categories;

    private EditText titleEdit;
    private Switch autoUpdateSwitch, showThumbsSwitch;
    private Spinner categorySpinner;
    private View dialogView;
    private DatabaseHelper database;
    private CategoryAdapter categoryAdapter;

    /**
     * Only the feed id is passed, and onCreate loads the feed itself from the database.
     */
    public static FeedPreferenceFragment newInstance(long feedId) {
        FeedPreferenceFragment fragment = new FeedPreferenceFragment();
        Bundle args = new Bundle();
        args.putLong("feedId", feedId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint({"InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DatabaseHelper.getInstance(getActivity());
        assert getArguments() != null;
        long feedId = getArguments().getLong("feedId");
        feed = database.getFeed(feedId);
        categories = database.getCategoriesOrdered();
        dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_feed_preference, null);

        titleEdit = (EditText) dialogView.findViewById(R.id.title_edit_text);
        autoUpdateSwitch = (Switch) dialogView.findViewById(R.id.auto_update_switch);
        showThumbsSwitch = (Switch) dialogView.findViewById(R.id.show_thumbs_switch);
        categorySpinner = (Spinner) dialogView.findViewById(R.id.category_spinner);
        ImageButton addCategoryButton = (ImageButton) dialogView.findViewById(R.id.button_new_category);
        addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCategoryDialog();
            }
        });
        // The form starts from the stored values, so saving without any edits writes the same
        // values back.
        titleEdit.setText(feed.getTitle());
        autoUpdateSwitch.setChecked(feed.isAutoUpdate());
        showThumbsSwitch.setChecked(feed.isShowThumbnails());
        populateCategories();
    }

    /**
     * Builds a title array in the same order as categories, so spinner position i is
     * categories[i]. With no categories the spinner gets no adapter.
     */
    public void populateCategories() {
        if (categories != null && !categories.isEmpty() && categorySpinner != null) {
            String[] titles = new String[categories.size()];
            for (int i = 0; i < categories.size(); i++) {
                titles[i] = (categories.get(i)).getTitle();
            }
            categoryAdapter = new CategoryAdapter(getActivity(), titles);
            categorySpinner.setAdapter(categoryAdapter);

            if (feed != null) {
                for (int i = 0; i < categories.size(); i++) {
                    // Every match sets the selection, so the last match wins.
                    if (feed.getCategoryId() == (categories.get(i)).getId()) {
                        categorySpinner.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * The title is trimmed before it is written; a blank title leaves the stored title unchanged.
     */
    public void updateFeedTitle() {
        try {
            if (titleEdit != null) {
                String title = titleEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(title.trim())) {
                    SQLiteStatement statement = database.getDatabase()
                            .compileStatement("UPDATE feed SET title = ? WHERE _id = ?");
                    statement.bindString(1, title);
                    statement.bindLong(2, feed.getFeedId());
                    statement.execute();
                    statement.close();
                }
            }
        } catch (Exception e) {
            timber.log.Timber.d("updateFeedTitle() run() error= %s", e.getMessage());
        }
    }

    /**
     * Stores the switch as an integer, 1 when checked and 0 when not.
     */
    public void updateAutoUpdate() {
        try {
            if (autoUpdateSwitch != null) {
                SQLiteStatement statement = database.getDatabase()
                        .compileStatement("UPDATE feed SET auto_update = ? WHERE _id = ?");
                statement.bindLong(1, autoUpdateSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, feed.getFeedId());
                statement.execute();
                statement.close();
            }
        } catch (Exception e) {
            timber.log.Timber.d("updateFeedAutoUpdate() run() error= %s", e.getMessage());
        }
    }

    /**
     * Stores the switch as an integer in show_thumbnails, 1 when checked and 0 when not.
     */
    public void updateShowThumbnails() {
        try {
            if (showThumbsSwitch != null) {
                SQLiteStatement statement = database.getDatabase()
                        .compileStatement("UPDATE feed SET show_thumbnails = ? WHERE _id = ?");
                statement.bindLong(1, showThumbsSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, feed.getFeedId());
                statement.execute();
                statement.close();
            }
        } catch (Exception e) {
            timber.log.Timber.d("updateFeedShowThumbs() run() error= %s", e.getMessage());
        }
    }

    /**
     * Runs on the save thread. It re-queries the categories and matches the spinner's selected
     * title string against each title, so every category whose title equals the selection writes
     * its id, and the last one written stays.
     */
    public void updateCategory() {
        try {
            if (categorySpinner != null) {
                List<FeedOptions> categories = database.getCategoriesOrdered();
                if (categories != null && !categories.isEmpty()) {
                    for (FeedOptions item : categories) {
                        if (categorySpinner.getSelectedItem().equals(item.getTitle())) {
                            SQLiteStatement statement = database.getDatabase()
                                    .compileStatement("UPDATE feed SET category_id = ? WHERE _id = ?");
                            statement.bindLong(1, item.getId());
                            statement.bindLong(2, feed.getFeedId());
                            statement.execute();
                            statement.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            timber.log.Timber.d("updateFeedCategory() run() error= %s", e.getMessage());
        }
    }

    @SuppressLint({"InflateParams"})
    public void showAddCategoryDialog() {
        if (getActivity() == null) {
            return;
        }
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_feed_preference, null);

        final EditText editText = (EditText) view.findViewById(R.id.title_edit_text);
        // Reuses the feed form only for its title field, hiding the rest of the layout.
        view.findViewById(R.id.others).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.category));
        builder.setView(view);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    List<FeedOptions> categories = database.getCategoriesOrdered();
                    boolean matchFound = false;
                    if (categories != null && !categories.isEmpty()) {
                        for (int i = 0; i < categories.size(); i++) {
                            // The comparison ignores case, so an existing "News" blocks adding
                            // "news".
                            if ((categories.get(i)).getTitle().equalsIgnoreCase(title)) {
                                matchFound = true;
                            }
                        }
                    }
                    if (!matchFound) {
                        long lastInsertId = database.insertCategory(new FeedOptions(title));
                        // Only a positive insert id counts as success here.
                        if (lastInsertId > 0) {
                            FeedOptions categoryItem = database.getCategory(lastInsertId);
                            // The spinner is rebuilt with the new category, also when it was
                            // still empty.
                            if (categoryItem != null) {
                                // Clears the old list and then swaps in a fresh query, so the
                                // spinner's titles and ids come from the database again.
                                FeedPreferenceFragment.this.categories.clear();
                                FeedPreferenceFragment.this.categories = database.getCategoriesOrdered();
                                populateCategories();
                            }
                        }
                    }
                }
            }
        });
        // The empty handler just lets the dialog close itself.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(feed.getTitle());
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The writes run off the main thread, and the dialog is dismissed right away
                    // without waiting for them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (feed != null) {
                                updateFeedTitle();
                                updateAutoUpdate();
                                updateShowThumbnails();
                                updateCategory();
                                try {
                                    // Waits 1000 ms after the four updates before toggling the
                                    // preference; an interrupt only cuts the wait short.
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }
                                // Uses the application context, because the fragment may already
                                // be dismissed when the thread gets here.
                                AppPreferences.toggleRefreshAll(MyApplication.getInstance().getApplicationContext());
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    timber.log.Timber.d("onClick() error= %s", e.getMessage());
                }
                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Adds ThemedSpinnerAdapter support to the spinner's adapter; the Helper keeps the drop-down
     * theme and provides the inflater used for drop-down rows.
     */
    private static class CategoryAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper dropDownHelper;

        CategoryAdapter(Context context, String[] categories) {
            super(context, android.R.layout.simple_list_item_1, categories);
            dropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its text is set again.
            if (convertView == null) {
                convertView = dropDownHelper.getDropDownViewInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView categoryText = (TextView) convertView.findViewById(android.R.id.text1);
            categoryText.setText(getItem(position));
            return convertView;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return dropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            dropDownHelper.setDropDownViewTheme(theme);
        }
    }
}
