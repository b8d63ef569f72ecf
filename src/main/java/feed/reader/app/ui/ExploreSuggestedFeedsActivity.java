/*
 * Shows suggested content for one locale, with a toolbar spinner that switches between topics. The
 * topic Category list comes from the intent on first creation, or from saved state after
 * recreation, and its names fill the spinner through ThemedArrayAdapter. Each spinner selection
 * replaces the container fragment: a topic whose name matches the YouTube service string loads a
 * YouTube list, and any other topic loads a feeds list for that locale and topic index. Adds,
 * clicks and context menus from those fragments come back through the listener interfaces and lead
 * to undo snackbars, previews and share dialogs.
 */
package feed.reader.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import feed.reader.app.database.DatabaseManager;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Category;
import feed.reader.app.models.Feed;
import feed.reader.app.models.Story;
import feed.reader.app.ui.fragments.ExploreFeedsFragment;
import feed.reader.app.ui.fragments.ExplorePreviewFragment;
import feed.reader.app.ui.fragments.ExploreYoutubeFragment;
import feed.reader.app.ui.fragments.ExploreYoutubePreviewFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.fenmero.kenya.R;

import timber.log.Timber;

public class ExploreSuggestedFeedsActivity extends CommonActivity implements FeedEventListener, ItemActionListener {
    /**
     * Spinner labels, index-aligned with topicList; saved and restored along with it.
     */
    private String[] topicNames;
    /**
     * Index of the selected topic in both topicNames and topicList; the feeds fragment receives it
     * as the topic.
     */
    private int topicPosition;
    /**
     * Taken from the first category's id and passed unchanged to every fragment this screen
     * creates.
     */
    private int localePosition;
    /**
     * Starts empty, so it is non-null when the intent has no extras; topicNames then becomes a
     * zero-length array.
     */
    private List<Category> topicList = new ArrayList<>();
    private ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created there use it.
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_feed);

        // Implementing Toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Anchor for the undo snackbar; with no such view no snackbar is shown.
        rootView = findViewById(R.id.viewRoot);

        // On first creation get values from intent
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // get the list of topics and their positions
                topicList = (List<Category>) intent.getSerializableExtra("topicList");
                localePosition = topicList.get(0).getCategoryId();
                // Defaults to the first topic when no position is given.
                topicPosition = intent.getIntExtra("topicPosition", 0);
            }

            if (topicList != null) {
                // separate topic names
                topicNames = new String[topicList.size()];
                for (int i = 0; i < topicList.size(); i++) {
                    topicNames[i] = topicList.get(i).getName();
                }
            }
        } else {
            // restore the values
            localePosition = savedInstanceState.getInt("localePosition");
            topicPosition = savedInstanceState.getInt("topicPosition");
            topicList = (List<Category>) savedInstanceState.getSerializable("topicList");
            topicNames = savedInstanceState.getStringArray("topicNames");

            // "topicNames" could be null or empty - rebuild it from topicList
            if ((topicNames == null || topicNames.length == 0)) {
                if (topicList != null && topicList.size() > 0) {
                    // separate topic names
                    topicNames = new String[topicList.size()];
                    for (int i = 0; i < topicList.size(); i++) {
                        topicNames[i] = topicList.get(i).getName();
                    }
                }
            }
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Spinner spinner = findViewById(R.id.spinner);
            if (spinner != null) {
                // if topic names is valid, create themed array and assign to the spinner
                if (topicNames != null) {
                    // Init spinner adapter
                    spinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), topicNames));
                }
                // set the saved spinner selection
                spinner.setSelection(topicPosition);

                // add listener to spinner changer
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // refresh spinner position
                        topicPosition = position;
                        FragmentTransaction transaction;
                        Fragment fragment;
                        String fragTag;
                        // The kind of list is chosen by the topic's display name, compared
                        // case-insensitively with the YouTube service string, not by its index or
                        // id.
                        if (topicNames[topicPosition].equalsIgnoreCase(getString(R.string.youtube_api_service))) {
                            transaction = getSupportFragmentManager().beginTransaction();
                            fragment = ExploreYoutubeFragment.newInstanceForLocale(localePosition);
                            fragTag = "suggestedYoutubeFrag";
                        } else {
                            transaction = getSupportFragmentManager().beginTransaction();
                            fragment = ExploreFeedsFragment.newInstanceForTopic(localePosition, topicPosition);
                            fragTag = "suggestedFeedsFrag";
                        }
                        // replace drops whatever fragment the container held, so each selection
                        // builds a new fragment and only one topic list exists at a time.
                        transaction.replace(R.id.container, fragment, fragTag).commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });
            }
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Exactly one of article and story is expected to be non-null, and isFeed tells which one. Undo
     * deletes what was just added from the database.
     */
    private void showUndoSnackbar(final Article article, final Story story, final boolean isFeed) {
        try {
            if (rootView != null) {
                // isFeed picks which argument supplies the name; the other one is not read.
                String name = isFeed ? article.getTitle() : story.getTitle();
                String title = getString(R.string.added, name);
                final Snackbar snackbar = Snackbar.make(rootView,
                        title,
                        Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.txt_undo),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Undo deletes the exact Article or Story captured when
                                        // the snackbar was made; the refresh toggle set by the
                                        // caller stays as it is.
                                        if (isFeed) {
                                            DatabaseManager.deleteFeedFromDatabase(ExploreSuggestedFeedsActivity.this, article);
                                        } else {
                                            DatabaseManager.deleteYouTubeTypeFromDatabase(ExploreSuggestedFeedsActivity.this, story);
                                        }
                                    }
                                });

                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.app_primary_material_orange));
                snackbar.show();
            }
        } catch (Exception e) {
            Timber.w("insertFeedback() error= %s", e.getMessage());
        }
    }

    @Override
    public void onFeedAdded(Article article) {
        // Undo in the snackbar does not reverse this toggle or the favicon flag below.
        AppPreferences.toggleRefreshAll(this);
        showUndoSnackbar(article, null, true);
        AppPreferences.setFindFavicon(this, true);
    }

    @Override
    public void onFeedClicked(Feed feed) {
        try {
            // While offline no preview is shown, and no message is given.
            if (NetworkHelper.isConnected(this)) {
                ExplorePreviewFragment fragment = ExplorePreviewFragment.newInstance(feed);
                fragment.show(getSupportFragmentManager(), "preview");
            }
        } catch (Exception e) {
            Timber.w("onFeedClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onExploreFeedContextMenuCreated(Feed feed) {
        try {
            String title = feed.getTitle();
            String link = feed.getLink();
            String iconUrl = feed.getIconUrl();
            String feedUrl = feed.getUrl();
            String subTitle = getString(R.string.scheme_kurasa);
            Bundle bundle = AppUtils.buildShareBundle(title, link, iconUrl, feedUrl, subTitle);

            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.w("onExploreFeedContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeClicked(Story story) {
        try {
            if (NetworkHelper.isConnected(this)) {
                ExploreYoutubePreviewFragment fragment = ExploreYoutubePreviewFragment.newInstance(story);
                fragment.show(getSupportFragmentManager(),
                        "youTubeTypePreview");
            }
        } catch (Exception e) {
            Timber.w("onYouTubeTypeClicked() error= %s", e.getMessage());
        }
    }

    @Override
    public void onYouTubeTypeAdded(Story story) {
        AppPreferences.toggleRefreshAll(this);
        showUndoSnackbar(null, story, false);
    }

    @Override
    public void onYoutubeContextMenuCreated(Story story) {
        try {
            String channelUrl;
            String subTitle;
            // isChannel picks a channel URL, otherwise a playlist URL, both built from the same
            // YouTube id.
            if (story.isChannel()) {
                channelUrl = AppUtils.getChannelUrl(story.getYoutubeId());
                subTitle = getString(R.string.scheme_channel);
            } else {
                channelUrl = AppUtils.getPlaylistUrl(story.getYoutubeId());
                subTitle = getString(R.string.scheme_playlist);
            }
            // The raw id goes in the argument where feed shares pass the feed URL.
            Bundle bundle = AppUtils.buildShareBundle(story.getTitle(), channelUrl, story.getThumbnailUrl(),
                    story.getYoutubeId(), subTitle);
            AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
        } catch (Exception e) {
            Timber.w("onYoutubeContextMenuCreated() error= %s", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // An exception from the default back handling is logged, and the activity stays open.
            super.onBackPressed();
        } catch (Exception e) {
            Timber.w("onBackPressed() error= %s", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as not handled.
        if (item == null) {
            return false;
        }

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // close activity when back button is pressed
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save spinner value
        outState.putInt("localePosition", localePosition);
        outState.putInt("topicPosition", topicPosition);
        // The cast needs the list object itself to be Serializable; it is the initial ArrayList or
        // whatever list the intent carried.
        outState.putSerializable("topicList", (Serializable) topicList);
        outState.putStringArray("topicNames", topicNames);
    }

    /**
     * Spinner passes its popup theme through setDropDownViewTheme, and the Helper then inflates
     * drop-down rows with that theme, while the closed view uses the toolbar context given to the
     * constructor.
     */
    private static class ThemedArrayAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper helper;

        ThemedArrayAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            helper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only new rows are inflated, through the themed inflater.
            if (convertView == null) {
                LayoutInflater inflater = helper.getDropDownViewInflater();
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return convertView;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return helper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            helper.setDropDownViewTheme(theme);
        }
    }
}
