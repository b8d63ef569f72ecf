package feed.reader.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import timber.log.Timber;
import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.DatabaseManager;
import feed.reader.app.listeners.ItemChangeListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.fenmero.kenya.R;

public class NavigationDrawerFragment extends Fragment {

    private static final String[] syncActions = new String[]{
            "SYNC_FINISH",
    };

    private ItemChangeListener listener;
    private ExpandableListView drawerList;
    private ImageView allItemsIcon, youtubeIcon;
    private DrawerAdapter adapter;
    private View headerView, footerView;
    private int selectedPosition;

    private int selectedBackgroundColor;
    private int itemIconColor;
    private int selectedIconColor;
    private int itemTitleColor;
    private int selectedTitleColor;
    private int itemCountColor;
    private int selectedCountColor;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast is ignored unless isAdded() holds and isDetached() does not.
            if (!isAdded() || isDetached()) {
                return;
            }

            // The broadcast is also ignored when isResumed() does not hold.
            if (!isResumed()) {
                return;
            }

            if (intent != null) {
                String action = intent.getAction();
                if ("SYNC_FINISH".equals(action)) {
                    // A finished sync can change both the counts and the feed list, so the drawer
                    // is rebuilt before icons are checked.
                    reloadDrawer(getActivity());
                    checkFeedIcons();
                }
            }
        }
    };

    private void checkFeedIcons() {

        boolean bFindFavicon = AppPreferences.isFindFavicon(getActivity());
        if (bFindFavicon) {
            // The flag is cleared before fetching starts, so the icon search runs at most once per
            // flag set, even if it fails.
            AppPreferences.setFindFavicon(getActivity(), false);

            try {
                // The fetch starts its own thread and requests. This catch only covers errors
                // raised while starting it.
                fetchFeedIcons(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener
        = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            String[] keyArray = new String[]{"global_refresh"};
            // Only the global_refresh key triggers a rebuild. Other preference changes are
            // ignored.
            boolean isReloadNeeded = Arrays.asList(keyArray).indexOf(key) != -1;
            if (isReloadNeeded) {
                reloadDrawer(getActivity());
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The preference listener is registered on attach and unregistered on detach.
        AppPreferences.registerPreferenceChangeListener(
                context, preferenceListener);

        try {
            // If the host does not implement ItemChangeListener, listener stays null. The click
            // handlers then fail inside their try blocks and no selection is sent.
            listener = (ItemChangeListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();

        if (context == null) {
            return;
        }

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();

        // All lookups share one TypedValue. Each field has to be read right after its
        // resolveAttribute call, before the next lookup overwrites data.
        theme.resolveAttribute(R.attr.drawerSelectedItemBackground, typedValue, true);
        selectedBackgroundColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemIconColor, typedValue, true);
        itemIconColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemIconColor, typedValue, true);
        selectedIconColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemTitleColor, typedValue, true);
        itemTitleColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemTitleColor, typedValue, true);
        selectedTitleColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemCountColor, typedValue, true);
        itemCountColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemCountColor, typedValue, true);
        selectedCountColor = typedValue.data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.navigation_drawer_header, container, false);

        footerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.navigation_drawer_footer, container, false);

        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        allItemsIcon = headerView.findViewById(R.id.icon_all_items);
        youtubeIcon = headerView.findViewById(R.id.icon_youtube);

        ProgressBar progress = view.findViewById(R.id.progress);
        drawerList = view.findViewById(R.id.drawer_list);
        // The progress bar is shown until the adapter reports at least one group.
        drawerList.setEmptyView(progress);

        FrameLayout allItemsButton = headerView.findViewById(R.id.all_items);
        allItemsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String text = getString(R.string.nav_drawer_all_items);
                    AppUtils.showTooltip(getActivity(), text, false);
                } catch (Exception ignore) {
                }
                // Returning false lets the long click continue to the view's normal handling after
                // the tooltip is shown.
                return false;
            }
        });

        FrameLayout subscribeButton = headerView.findViewById(R.id.subscribe);
        subscribeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String text = getString(R.string.add);
                    AppUtils.showTooltip(getActivity(), text, false);
                } catch (Exception ignore) {
                }
                return false;
            }
        });

        FrameLayout youtubeButton = headerView.findViewById(R.id.youtube);
        youtubeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    AppUtils.showYoutubeInfo(getActivity());
                } catch (Exception ignore) {
                }
                return false;
            }
        });

        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View view, int groupPosition, long id) {
                FeedOptions category;
                int categoryId;
                int flatPosition;

                try {
                    long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                    flatPosition = parent.getFlatListPosition(packedPosition);

                    if (adapter != null) {
                        category = (FeedOptions) adapter.getGroup(groupPosition);
                        categoryId = category.getId();

                        listener.onItemChanged(flatPosition, categoryId, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the click, so a tap on the group row does not expand or
                // collapse it. Expansion is toggled only through the icon container listener in
                // getGroupView.
                return true;
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {
                Article article;
                int flatPosition;

                try {
                    long packedPosition = ExpandableListView.getPackedPositionForChild(
                            groupPosition, childPosition);
                    flatPosition = parent.getFlatListPosition(packedPosition);

                    if (adapter != null) {
                        article = (Article) adapter.getChild(groupPosition, childPosition);

                        listener.onItemChanged(flatPosition, article.getFeedId(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the default child click handling in place after the
                // listener has been told about the selection.
                return false;
            }
        });

        try {
            if (headerView != null) {
                // Header and footer are added as non-selectable rows. They still count in flat
                // positions, so group and child flat positions start after the header.
                drawerList.addHeaderView(headerView, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (footerView != null) {
                drawerList.addFooterView(footerView, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is registered for context menus only after header and footer are attached.
        registerForContextMenu(drawerList);

        reloadDrawer(getActivity());

        if (!AppPreferences.isSyncOnStartup(getActivity())) {
            // When sync runs on startup, the icon check is left to the SYNC_FINISH broadcast, so
            // it is not started twice.
            checkFeedIcons();
        }
    }

    private void saveCategoryExpanded(final Context context, final int categoryId, final boolean isExpanded) {
        try {
            // The update runs off the UI thread. Failures are only printed, so the on-screen state
            // and the stored state can differ.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                        SQLiteDatabase db = databaseHelper.getDatabase();
                        String sqlQuery = "UPDATE category SET isExpanded = ? WHERE _id = ?";
                        SQLiteStatement statement = db.compileStatement(sqlQuery);
                        statement.bindLong(1, isExpanded ? 1 : 0);
                        statement.bindLong(2, categoryId);
                        statement.execute();
                        // The statement is closed only after a successful execute. On failure, the
                        // catch skips the close.
                        statement.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchFeedIcon(final Context context, final Article feed) {
        try {
            // Icon lookups send no basic auth. Both timeouts are 10, passed with the client's
            // cookies.
            boolean isBasicAuth = false;
            okhttp3.OkHttpClient client = MyApplication.getInstance().getHttpClient();
            client = NetworkHelper.applyTimeoutsAndCookies(client, isBasicAuth, 10L, 10L);
            // The icon service is asked about the feed's site address taken from getSiteUrl, not
            // about the feed url.
            String url = AppUtils.getIconLookupUrl(feed.getSiteUrl());

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(okhttp3.HttpUrl.parse(url))
                    .build();

            okhttp3.Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        String iconsUrl = "";
                        if (response.isSuccessful()) {
                            JSONObject jObject = new JSONObject(response.body().string());

                            JSONArray jArray = null;
                            try {
                                jArray = jObject.getJSONArray("icons");
                            } catch (Exception ignore) {
                            }

                            // isNull(0) is true for an empty array as well as a null first entry,
                            // so the loop runs only when there is a first element.
                            if (jArray != null && !jArray.isNull(0)) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    try {
                                        JSONObject jIcon = jArray.getJSONObject(i);
                                        // The first entry with a non-empty url wins. Entries that
                                        // throw are skipped.
                                        iconsUrl = jIcon.getString("url").trim();
                                        if (!TextUtils.isEmpty(iconsUrl)) {
                                            break;
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        }

                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                        // The result is always written, even when the response failed. An empty
                        // string is then stored, so the feed is not looked up again with an empty
                        // value later.
                        databaseHelper.updateFeedIconData(feed.getFeedId(), iconsUrl);
                    } catch (Exception ignore) {
                    } finally {
                        try {
                            // The response body is closed in every path, so the connection is
                            // released even when parsing fails.
                            response.body().close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchFeedIcons(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                    final List<Article> allFeeds = databaseHelper.getAllFeeds();
                    // A null or empty feed list means there is nothing to look up.
                    if (allFeeds == null) {
                        return;
                    } else if (allFeeds.isEmpty()) {
                        return;
                    }

                    boolean isBasicAuth = false;
                    okhttp3.OkHttpClient client = MyApplication.getInstance().getHttpClient();
                    client = NetworkHelper.applyTimeoutsAndCookies(client, isBasicAuth, 10L, 10L);

                    for (final Article feed : allFeeds) {
                        // Feeds that have their own icon are skipped.
                        if (feed.hasIcon()) {
                            continue;
                        }

                        // The search uses the feed url, asking for 1 result.
                        String url = AppUtils.getFeedSearchUrl(feed.getUrl(), 1);

                        okhttp3.Request request = new okhttp3.Request.Builder()
                                .url(okhttp3.HttpUrl.parse(url))
                                .build();

                        // Calls are queued asynchronously, one per feed. Failures are silently
                        // dropped in the empty failure callback.
                        okhttp3.Call call = client.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                                try {
                                    if (response.isSuccessful()) {
                                        String iconUrl = "";
                                        JSONObject jObject = new JSONObject(response.body().string());

                                        JSONArray jArray = null;
                                        try {
                                            jArray = jObject.getJSONArray("results");
                                        } catch (Exception ignore) {
                                        }

                                        if (jArray != null && !jArray.isNull(0)) {
                                            try {
                                                JSONObject jResults = jArray.getJSONObject(0);
                                                try {
                                                    // Fields are tried in order visualUrl, iconUrl,
                                                    // logo, and the first non-empty one is used.
                                                    iconUrl = jResults.getString("visualUrl").trim();
                                                } catch (Exception ignore) {
                                                }

                                                if (TextUtils.isEmpty(iconUrl)) {
                                                    try {
                                                        iconUrl = jResults.getString("iconUrl").trim();
                                                    } catch (Exception ignore) {
                                                    }
                                                }

                                                if (TextUtils.isEmpty(iconUrl)) {
                                                    try {
                                                        iconUrl = jResults.getString("logo").trim();
                                                    } catch (Exception ignore) {
                                                    }
                                                }

                                                databaseHelper.updateFeedIconData(feed.getFeedId(), iconUrl);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // When the search gives no icon, the site-based lookup in
                                        // fetchFeedIcon is tried as a fallback.
                                        if (TextUtils.isEmpty(iconUrl)) {
                                            fetchFeedIcon(context, feed);
                                        } else {
                                            databaseHelper.updateFeedIconData(feed.getFeedId(), iconUrl);
                                        }
                                    }
                                } catch (Exception ignore) {
                                } finally {
                                    try {
                                        response.body().close();
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            IntentFilter intentFilter = new IntentFilter();
            // Each name in syncActions is added to one filter, so adding a new action name here
            // subscribes the receiver to it.
            for (String action : syncActions) {
                intentFilter.addAction(action);
            }

            assert getActivity() != null;

            // The receiver is registered in onStart() and unregistered in onStop(). The two must
            // stay paired, or unregisterReceiver throws; that error is caught and logged.
            getActivity().registerReceiver(syncReceiver, intentFilter);
        } catch (Exception e) {
            Timber.d("onStart() error= %s", e.getMessage());
        }

        // The drawer is reloaded every time onStart() runs, so counts changed elsewhere are shown.
        reloadDrawer(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        try {

            assert getActivity() != null;

            getActivity().unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Timber.d("onPause() error= %s", e.getMessage());
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;

        if (drawerList != null) {
            // setItemChecked uses the flat position, the same position the views compare against
            // for highlighting.
            drawerList.setItemChecked(selectedPosition, true);
        }

        try {
            if (allItemsIcon != null) {
                // Flat position 1 is the all-items row and 3 is the video row. Their header icons
                // are tinted to match the selection.
                allItemsIcon.setColorFilter(
                        (1 == this.selectedPosition)
                                ? selectedIconColor : itemIconColor);
            }

            if (youtubeIcon != null) {
                youtubeIcon.setColorFilter(
                        (3 == this.selectedPosition)
                                ? selectedIconColor : itemIconColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public long getFeedIdAtPosition(long packedPosition) {
        // -10000 is returned when the position is not a child row, when no feed is found, or when
        // the lookup fails. Callers compare against this exact value.
        long feedId = -10000L;

        try {
            int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
            if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                Article feed = (Article) adapter.getChild(groupPosition, childPosition);
                if (feed != null) {
                    feedId = feed.getFeedId();
                }
            }
        } catch (Exception e) {
            Timber.d("getFeedIdAtPosition() error= %s", e.getMessage());
        }

        return feedId;
    }

    public long getCategoryIdAtPosition(long packedPosition) {
        // -10000 is returned when the position is not a group row or the lookup fails. Otherwise
        // the group's category id is returned.
        long categoryId = -10000L;

        try {
            int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
            if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

                FeedOptions category = (FeedOptions) adapter.getGroup(groupPosition);
                if (category != null) {
                    categoryId = category.getId();
                }
            }
        } catch (Exception e) {
            Timber.d("getCategoryIdAtPosition() error= %s", e.getMessage());
        }

        return categoryId;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        try {
            long packedPosition;
            long groupPosition;
            long childPosition;
            int type;

            ExpandableListView.ExpandableListContextMenuInfo info
                    = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            packedPosition = info.packedPosition;

            type = ExpandableListView.getPackedPositionType(packedPosition);
            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                FeedOptions category = (FeedOptions) adapter.getGroup((int) groupPosition);
                if (category != null) {
                    int categoryId = category.getId();
                    // ids 1 to 3 are the built-in entries and get no menu
                    if (categoryId > 3) {
                        inflateContextMenu(menu);
                        menu.setHeaderTitle(category.getTitle());

                        MenuItem item = menu.findItem(R.id.context_nav_open_in_browser);
                        // Open-in-browser and unsubscribe apply only to single feeds, so they are
                        // hidden for categories.
                        if (item != null) {
                            item.setVisible(false);
                        }
                        item = menu.findItem(R.id.context_nav_un_subscribe);
                        if (item != null) {
                            item.setVisible(false);
                        }

                        // Id 4 may be edited through preferences but cannot be deleted or
                        // shared.
                        if (categoryId == 4) {
                            item = menu.findItem(R.id.context_nav_delete_category);
                            if (item != null) {
                                item.setVisible(false);
                            }
                            item = menu.findItem(R.id.context_nav_share);
                            if (item != null) {
                                item.setVisible(false);
                            }
                        }
                    }
                }
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                inflateContextMenu(menu);
                // Deleting a category makes no sense on a feed row, so that item is hidden.
                // Sharing is shown explicitly, because the menu resource may hide it by default.
                MenuItem item = menu.findItem(R.id.context_nav_delete_category);
                if (item != null) {
                    item.setVisible(false);
                }
                item = menu.findItem(R.id.context_nav_share);
                if (item != null) {
                    item.setVisible(true);
                }

                Article feed = (Article) adapter.getChild((int) groupPosition, (int) childPosition);
                if (feed != null) {
                    menu.setHeaderTitle(feed.getTitle());
                }
            }
        } catch (Exception ignore) {
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item == null) {
            return false;
        }

        // This cast assumes every item reaching here came from the drawer's expandable list menu.
        // Otherwise the cast throws before the switch.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());

        switch (item.getItemId()) {
            case R.id.context_nav_open_in_browser:
                try {
                    long packedPosition;
                    long feedId = -10000L;
                    final Article feed;

                    packedPosition = info.packedPosition;
                    feedId = getFeedIdAtPosition(packedPosition);

                    // The database is read only for a real feed id. -10000 means the tap was not
                    // on a feed row.
                    if (feedId != -10000L) {
                        feed = databaseHelper.getFeed(feedId);
                        if (feed != null) {
                            AppUtils.openUrlInBrowser(getActivity(), feed.getSiteUrl());
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            case R.id.context_nav_share:
                try {
                    long packedPosition;
                    long feedId = -10000L;
                    final Article feed;

                    packedPosition = info.packedPosition;
                    feedId = getFeedIdAtPosition(packedPosition);

                    if (feedId != -10000L) {
                        // Unlike the other cases, feed is not checked for null here. A missing
                        // feed throws, and false is returned.
                        feed = databaseHelper.getFeed(feedId);
                        String schemeKurasa = getString(R.string.scheme_kurasa);
                        String text = "";
                        Bundle data = AppUtils.buildShareBundle(
                                feed.getTitle(), feed.getSiteUrl(),
                                text, feed.getUrl(), schemeKurasa);

                        AppUtils.showShareDialog(getActivity(), getFragmentManager(), data);
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            case R.id.context_nav_un_subscribe:
                try {
                    long packedPosition;
                    long feedId = -10000L;
                    final Article feed;

                    packedPosition = info.packedPosition;
                    feedId = getFeedIdAtPosition(packedPosition);

                    if (feedId != -10000L) {
                        feed = databaseHelper.getFeed(feedId);
                        if (feed != null) {
                            String mesg = getString(R.string.delete_question, getString(R.string.delete));

                            if (getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(feed.getTitle())
                                        .setMessage(mesg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The delete runs only after the user confirms.
                                                // Cancel has no listener and just closes the dialog.
                                                DatabaseManager.deleteFeedFromDatabase(getActivity(), feed);
                                            }
                                        }).setNegativeButton(R.string.cancel, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            case R.id.context_nav_delete_category:
                try {
                    long packedPosition;
                    long categoryId;
                    final FeedOptions category;

                    packedPosition = info.packedPosition;
                    categoryId = getCategoryIdAtPosition(packedPosition);

                    if (categoryId != -10000L) {
                        category = databaseHelper.getCategory(categoryId);
                        if (category != null) {
                            if (getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(category.getTitle())
                                        .setMessage(getString(R.string.delete_question, getString(R.string.delete)))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The category is deleted only after the user
                                                // confirms in the dialog.
                                                DatabaseManager.deleteCategoryFromDatabase(getActivity(), category);
                                            }
                                        }).setNegativeButton(R.string.cancel, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            case R.id.context_nav_preference:
                try {
                    long packedPosition;
                    int type;

                    packedPosition = info.packedPosition;
                    type = ExpandableListView.getPackedPositionType(packedPosition);

                    // Preferences open the category editor for a group row and the feed preference
                    // screen for a child row.
                    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        long categoryId = getCategoryIdAtPosition(packedPosition);
                        if (categoryId != -10000L) {
                            CategoryEditDialog dialog = CategoryEditDialog.newInstance(categoryId);
                            dialog.show(getFragmentManager(), "fragCat");
                        }
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        long feedId = getFeedIdAtPosition(packedPosition);
                        if (feedId != -10000L) {
                            FeedPreferenceFragment fragment = FeedPreferenceFragment.newInstance(feedId);
                            fragment.show(getFragmentManager(), "fragFeed");
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void inflateContextMenu(ContextMenu menu) {
        try {
            assert getActivity() != null;

            // Menu inflation errors are logged and leave the menu empty, so onCreateContextMenu
            // still completes.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_navigation_drawer, menu);
        } catch (Exception e) {
            Timber.d("inflateContextMenu() error= %s", e.getMessage());
        }
    }


    private void reloadDrawer(final Context context) {
        try {
            // No reload is started unless isAdded() holds.
            if (!isAdded()) {
                return;
            }

            // Database queries run on a background thread so they never block the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The context can be null if the fragment has detached before the reload.
                        // The application context is then used so the database read can still run.
                        Context ctx = context != null ? context : MyApplication.getInstance().getApplicationContext();
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ctx);

                        final int allItemsCount = databaseHelper.getUnreadCount(false);
                        final int bookmarksCount = databaseHelper.getUnreadCount(true);

                        FeedOptions category;
                        final List<FeedOptions> categories = databaseHelper.getAllCategories();

                        final HashMap<FeedOptions, List<Article>> groups
                                = new HashMap<>();

                        // Each category maps to its own list, and an empty list is put in place of
                        // a missing or null one. This way getChildrenCount and getChild never read
                        // a null value for a known group.
                        if (categories != null && !categories.isEmpty()) {
                            for (int i = 0; i < categories.size(); i++) {
                                category = categories.get(i);
                                List<Article> children
                                        = databaseHelper.getFeedsWithUnread(category.getId());

                                if (children == null || children.isEmpty()) {
                                    children = new ArrayList<>();
                                }

                                groups.put(category, children);
                            }
                        }

                        // Results are posted back to the UI thread, because the adapter and the
                        // list view may only be touched there. If getActivity() is null by now, the loaded
                        // data is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // When there are no categories, the old adapter (if any)
                                        // stays in place. The list then keeps showing the previous
                                        // data, or the progress empty view.
                                        if (categories != null && !categories.isEmpty()) {
                                            // A new adapter is built on each reload rather than
                                            // updating the old one. Context menu lookups in other
                                            // methods use whichever adapter is current when they
                                            // run.
                                            adapter = new DrawerAdapter(getActivity(), categories, groups, allItemsCount, bookmarksCount);

                                            if (drawerList != null) {
                                                drawerList.setAdapter(adapter);

                                                try {
                                                    for (int i = 0; i < categories.size(); i++) {
                                                        FeedOptions category = categories.get(i);
                                                        // isExpanded decides which groups start expanded after
                                                        // every reload. Groups that are not flagged are
                                                        // shown collapsed, even if the user had expanded
                                                        // them before.
                                                        if (category.isExpanded()) {
                                                            drawerList.expandGroup(i);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class DrawerAdapter extends BaseExpandableListAdapter {

        private Context context;
        private LayoutInflater inflater;
        private int allItemsCount;
        private int bookmarksCount;

        private List<FeedOptions> groups;

        private HashMap<FeedOptions, List<Article>> childrenByGroup;

        DrawerAdapter(Context context,
                      List<FeedOptions> groups,
                      HashMap<FeedOptions, List<Article>> childrenByGroup,
                      int allItemsCount, int bookmarksCount) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.groups = groups;
            this.childrenByGroup = childrenByGroup;

            this.allItemsCount = allItemsCount;
            this.bookmarksCount = bookmarksCount;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves, so they stay stable only as long as the lists are
            // replaced with a new adapter and never changed in place.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            try {
                // Any bad index or missing group yields null instead of an exception.
                return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                return childrenByGroup.get(groups.get(groupPosition)).size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            try {
                return groups.get(groupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            try {
                return groups.size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.navigation_drawer_list_group, parent, false);
            }

            int flatPosition = -1;
            if (drawerList != null) {
                long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                flatPosition = drawerList.getFlatListPosition(packedPosition);
            }

            int count = 0;
            // The id defaults to 1, so a group that fails to load is drawn like the all-items
            // entry.
            int categoryId = 1;
            FeedOptions category = null;
            String title = "";

            try {
                category = (FeedOptions) getGroup(groupPosition);
                categoryId = category.getId();
                count = category.getUnreadCount();
                title = category.getTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A row is highlighted when its flat position equals selectedPosition. The header
            // counts in flat positions too.
            convertView.setBackgroundColor((flatPosition == selectedPosition)
                    ? selectedBackgroundColor : Color.TRANSPARENT);

            ImageView icon = convertView.findViewById(R.id.icon);
            if (icon != null) {
                int id = (categoryId == 1) ? R.drawable.ic_view_list_black_24dp :
                        (categoryId == 2) ? R.drawable.ic_bookmark_check_black_24dp :
                                (categoryId == 3) ? R.drawable.ic_ondemand_video_black_24dp :
                                        (isExpanded) ? R.drawable.ic_expand_less_black_24dp :
                                                R.drawable.ic_expand_more_black_24dp;
                icon.setImageResource(id);
                icon.setColorFilter((flatPosition == selectedPosition)
                        ? selectedIconColor : itemIconColor);
            }

            FrameLayout frameLayout = convertView.findViewById(R.id.icon_container);
            // Only groups with an id of 4 or higher get the expand/collapse handler. Ids 1 to 3
            // are fixed single entries with their own icons and no children to toggle.
            if (frameLayout != null && categoryId >= 4) {
                final int categoryIdToSave = categoryId;
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (drawerList != null) {
                            // Collapsing or expanding a group shifts the flat positions of every
                            // row below it. So a selection above 3 is reset to -2, which no row's
                            // flat position equals, and no row below is left highlighted at a
                            // stale position.
                            if (selectedPosition > 3) {
                                // -2 is never a valid flat position, so after this no group or
                                // child row matches selectedPosition.
                                selectedPosition = -2;
                            }

                            if (isExpanded) {
                                drawerList.collapseGroup(groupPosition);
                                // The category id is the row id stored in the category table,
                                // so it is used as the _id to persist the expanded state.
                                saveCategoryExpanded(context, categoryIdToSave, false);
                            } else {
                                drawerList.expandGroup(groupPosition);
                                saveCategoryExpanded(context, categoryIdToSave, true);
                            }
                        }
                    }
                });
            }

            TextView titleView = convertView.findViewById(R.id.title);
            if (titleView != null) {

                if (categoryId == 1) {
                    titleView.setText(context.getString(R.string.nav_drawer_all_items));
                } else if (categoryId == 2) {
                    titleView.setText(context.getString(R.string.nav_drawer_bookmarks));
                } else if (categoryId == 3) {
                    titleView.setText(context.getString(R.string.nav_drawer_youtube));
                } else {
                    try {
                        // Titles may contain HTML, so only the parsed text is shown. The raw title
                        // is used if parsing fails.
                        String newTitle = Jsoup.parse(title, "", Parser.htmlParser()).text();
                        titleView.setText(newTitle);
                    } catch (Exception e) {
                        titleView.setText(title);
                        e.printStackTrace();
                    }
                }

                titleView.setTextColor((flatPosition == selectedPosition)
                        ? selectedTitleColor : itemTitleColor);
            }

            TextView countView = convertView.findViewById(R.id.count);
            if (countView != null) {
                if (categoryId == 1) {
                    // Fixed entries show the totals loaded in reloadDrawer instead of the category
                    // count. The video entry shows 0 and so its count is hidden.
                    count = allItemsCount;
                } else if (categoryId == 2) {
                    count = bookmarksCount;
                } else if (categoryId == 3) {
                    count = 0;
                }

                String countText = String.valueOf(count);
                try {
                    // Counts above 1000 are capped in text. 1001 shows "999+", while 1000 still
                    // shows "1000".
                    if (count > 1000) {
                        countText = String.format(Locale.getDefault(), "%d%s", 999, "+");
                    } else {
                        countText = String.format(Locale.getDefault(), "%d", count);
                    }
                } catch (Exception ex) {
                    // If formatting fails for the default locale, the same format is retried with
                    // Locale.US. If that also fails, the plain String.valueOf text is kept.
                    try {
                        if (count > 1000) {
                            countText = String.format(Locale.US, "%d%s", 999, "+");
                        } else {
                            countText = String.format(Locale.US, "%d", count);
                        }
                    } catch (Exception ignore) {
                    }
                }
                countView.setText(countText);
                // Zero or negative counts keep their space but are not drawn, so the rows stay
                // aligned.
                countView.setVisibility((count <= 0) ? View.INVISIBLE : View.VISIBLE);
                countView.setTextColor((flatPosition == selectedPosition)
                        ? selectedCountColor : itemCountColor);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.navigation_drawer_list_child, parent, false);
            }

            int count = 0;
            Article feed = null;
            boolean hasIcon = false;
            String iconUrl = "";
            String title = "";
            String siteUrl = "";

            try {
                feed = (Article) getChild(groupPosition, childPosition);
                // For feed rows, the unread count is the count to show.
                count = feed.getUnreadCount();
                hasIcon = feed.hasIcon();
                iconUrl = feed.getIconUrl();
                title = feed.getTitle();
                siteUrl = feed.getSiteUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int flatPosition = -1;
            if (drawerList != null) {
                long packedPosition
                        = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                flatPosition = drawerList.getFlatListPosition(packedPosition);
            }

            convertView.setBackgroundColor((flatPosition == selectedPosition)
                    ? selectedBackgroundColor : Color.TRANSPARENT);

            ImageView icon = convertView.findViewById(R.id.icon);
            if (icon != null) {

                try {
                    String faviconUrl = AppUtils.getFaviconUrl(siteUrl);
                    // The row's icon is tagged with the favicon it now shows, so a load started for
                    // an earlier use of a recycled row can tell that it is stale.
                    icon.setTag(faviconUrl);

                    final Drawable placeholder = ContextCompat.getDrawable(context, R.drawable.ic_rss_feed_black_24dp);

                    // A feed with its own icon loads that image. Otherwise the favicon
                    // of the feed's site is used.
                    if (hasIcon) {
                        try {
                            if (!TextUtils.isEmpty(iconUrl)) {

                                assert placeholder != null;

                                // The placeholder is tinted in place with the item icon color
                                // before it is used.
                                DrawableCompat.setTint(placeholder, itemIconColor);
                                Picasso.get().load(iconUrl)
                                        .placeholder(R.drawable.ic_rss_feed_black_24dp)
                                        .error(R.drawable.ic_rss_feed_black_24dp)
                                        .into(icon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if ((!hasIcon || TextUtils.isEmpty(iconUrl)) && placeholder != null) {
                        DrawableCompat.setTint(placeholder, itemIconColor);

                        // The placeholder is shown at once, so a recycled row never keeps the
                        // previous feed's icon while the favicon loads.
                        icon.setImageDrawable(placeholder);
                        Picasso.get().load(faviconUrl).placeholder(placeholder).into(new Target() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                if (!faviconUrl.equals(icon.getTag())) return;
                                try {
                                    String hash = AppUtils.getBitmapHash(bitmap);
                                    // A bitmap whose hash matches this fixed value gets the tinted
                                    // placeholder instead of the downloaded image. Any other
                                    // bitmap is shown as loaded.
                                    if (hash.equalsIgnoreCase("f0e32a4d32a930e62ed57a9a1743a26a")) {
                                        icon.setImageDrawable(placeholder);
                                    } else {
                                        icon.setImageBitmap(bitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable errorDrawable) {
                                // Picasso holds its targets weakly, so the row holds this one
                                // to keep its callback from being dropped.
                                icon.setTag(R.id.icon, this);
                            }

                            @Override
                            public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
                                if (!faviconUrl.equals(icon.getTag())) return;
                                try {
                                    // On load failure the row falls back to the tinted
                                    // placeholder.
                                    icon.setImageDrawable(placeholder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TextView titleView = convertView.findViewById(R.id.title);
            if (titleView != null) {
                try {
                    String newTitle = Jsoup.parse(title, "", Parser.htmlParser()).text();
                    titleView.setText(newTitle);
                } catch (Exception e) {
                    titleView.setText(title);
                    e.printStackTrace();
                }

                titleView.setTextColor((flatPosition == selectedPosition)
                        ? selectedTitleColor : itemTitleColor);
            }

            TextView countView = convertView.findViewById(R.id.count);
            if (countView != null) {
                String countText = String.valueOf(count);

                try {
                    // If locale formatting fails, the count is shown as the plain String.valueOf
                    // text.
                    countText = String.format(Locale.getDefault(), "%d", count);
                } catch (Exception ignore) {
                }

                countView.setText(countText);

                countView.setVisibility((count <= 0) ? View.INVISIBLE : View.VISIBLE);
                countView.setTextColor((flatPosition == selectedPosition)
                        ? selectedCountColor : itemCountColor);
            }

            return convertView;
        }
    }
}
