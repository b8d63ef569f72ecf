/*
 * Checks that DraggableTypeAdapter.saveOrder writes the adapter's current order into
 * youtube_type._order. Three rows A, B and C are given _order 0 to 2, and the adapter list is
 * built from them. After each drag, the titles read back in _order order must match the adapter's
 * order.
 */
package feed.reader.app.ui.fragments;

import static org.junit.Assert.assertEquals;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.adapters.DraggableTypeAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Story;

/** DraggableTypeAdapter.saveOrder keeps youtube_type._order in step over several drags. */
@RunWith(RobolectricTestRunner.class)
public class TypeOrderTest {

    /**
     * order() joins the titles read in stored order, so "ABC" means A, then B, then C.
     */
    private static final String QUERY = "SELECT * FROM youtube_type ORDER BY _order";

    private static String order(DatabaseHelper db) {
        StringBuilder titles = new StringBuilder();
        for (Story story : db.getYouTubeTypesByQuery(QUERY)) titles.append(story.getTitle());
        return titles.toString();
    }

    @Test
    public void saveOrderWritesEachDragsOrder() throws Exception {
        DialogHost.resetDatabase();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        String[] titles = {"A", "B", "C"};
        for (int i = 0; i < titles.length; i++) {
            long id = db.insertYouTubeType(new Story("UC" + titles[i], titles[i], true, false, 0));
            // _order is set explicitly, so the starting order is A, B, C whatever
            // insertYouTubeType stored.
            db.getDatabase().execSQL("UPDATE youtube_type SET _order = ? WHERE _id = ?", new Object[]{i, id});
        }
        // Built as YoutubeTypeManagerFrag builds it: (row index, display title).
        ArrayList<Pair<Long, String>> list = new ArrayList<>();
        List<Story> rows = db.getYouTubeTypesByQuery(QUERY);
        // Each pair holds the row's index in the ordered query and its title.
        for (int i = 0; i < rows.size(); i++) list.add(new Pair<>((long) i, rows.get(i).getTitle()));
        DraggableTypeAdapter adapter = new DraggableTypeAdapter(RuntimeEnvironment.getApplication(), list, 0, 0, true);

        // Moving item 0 to position 2 turns ABC into BCA.
        adapter.changeItemPosition(0, 2);
        adapter.saveOrder(RuntimeEnvironment.getApplication());
        assertEquals("BCA", order(db));

        // The second drag starts from BCA: moving item 0 to position 1 gives CBA, so saveOrder
        // must work from the order left by the first save.
        adapter.changeItemPosition(0, 1);
        adapter.saveOrder(RuntimeEnvironment.getApplication());
        assertEquals("CBA", order(db));
    }
}
