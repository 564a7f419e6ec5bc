/*
 * Tests the comic query lists built on BaseQueryActivity (MoreActivity and SearchActivity):
 * paging, sorting and display switching through the filter drawer, tag links, the empty state and
 * the search forms. start builds an activity from a query intent and waits until its swipe refresh
 * ends, so the first page is loaded before any assertion. ids turns the adapter into comic ids,
 * with 0 for an ad. Row and started-intent helpers come from FeatureFragmentTest.
 */
package com.drateza.comic.ui.activity;

import static com.drateza.comic.ui.fragment.FeatureFragmentTest.nextStarted;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.row;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.adapter.HorizComicWithAdAdapter;
import com.drateza.comic.ui.adapter.QuickBaseMultiAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseQueryActivityTest extends AppTestBase {

    private static <T extends BaseQueryActivity> T start(Class<T> type, Intent intent) {
        // setClass points the intent at the requested activity, so callers pass only the extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Refreshing stops when the first page has been loaded.
        waitFor(() -> !activity.mSwipeRefresh.isRefreshing());
        return activity;
    }

    private static Intent query(String query, String title) {
        return new Intent().putExtra("query", query).putExtra("title", title);
    }

    /** The listed comic ids, an ad as 0. */
    private static List<Integer> ids(BaseQueryActivity activity) {
        List<Integer> ids = new ArrayList<>();
        // Each adapter item is a ComicAdItem whose content is either a Comic or an Ad.
        for (Object item : ((QuickBaseMultiAdapter<?, ?>) activity.mRecyclerView.getAdapter()).getData()) {
            Object content = ((ComicAdItem) item).getContent();
            ids.add(content instanceof Ad ? 0 : ((Comic) content).comicId);
        }
        return ids;
    }

    private static void tapFilter(BaseQueryActivity activity, int position) {
        // Clicks the drawer row at the given position; the meaning of each position depends on the
        // screen.
        row(activity.filters, position).performClick();
    }

    /** A fling to the end of the list, left to settle. */
    private static void scrollToBottom(RecyclerView list) {
        // 5000 pixels is more than the list's length, so the fling reaches the end and triggers
        // the next page.
        list.smoothScrollBy(0, 5000);
        // Two seconds of main-looper time let the fling settle and the load-more callback fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A query's pages; the drawer sorts by update time both ways and switches to the list; a tag opens its list. */
    @Test
    public void queryListPagesSortsSwitchesAndOpensTags() {
        MoreActivity more = start(MoreActivity.class, query("comics?q[s]=updated_at+desc", "Latest"));
        assertEquals("Latest", more.getTitle().toString());
        // The first page is 8, 6, 4, 2, shown in a grid.
        assertEquals(Arrays.asList(8, 6, 4, 2), ids(more));
        assertTrue(more.mRecyclerView.getLayoutManager() instanceof GridLayoutManager);

        // Position 2 flips the update-time sort, reversing the loaded page to 2, 4, 6, 8.
        tapFilter(more, 2);
        assertEquals(Arrays.asList(2, 4, 6, 8), ids(more));
        // The next page comes sorted the same way.
        scrollToBottom(more.mRecyclerView);
        waitFor(() -> ids(more).size() == 8);
        assertEquals(Arrays.asList(2, 4, 6, 8, 7, 5, 3, 1), ids(more));
        tapFilter(more, 2);
        // Tapping again reverses the whole loaded list: 2, 4, 6, 8, 7, 5, 3, 1 becomes 8, 6, 4, 2,
        // 1, 3, 5, 7.
        assertEquals(Arrays.asList(8, 6, 4, 2, 1, 3, 5, 7), ids(more));
        scrollToBottom(more.mRecyclerView);
        // A third page does not exist, which the screen reports with a toast.
        assertEquals(more.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());

        // On this screen, position 7 switches to the list display, which uses a different adapter
        // and layout manager.
        tapFilter(more, 7);
        assertTrue(more.mRecyclerView.getAdapter() instanceof HorizComicWithAdAdapter);
        assertFalse(more.mRecyclerView.getLayoutManager() instanceof GridLayoutManager);
        // Sky Bakery's second tag.
        ((ViewGroup) row(more.mRecyclerView, 0).findViewById(R.id.tags_container)).getChildAt(1).performClick();
        Intent tag = nextStarted(MoreActivity.class.getName());
        // The tag's query is built from the tag name, and its title is the name itself.
        assertEquals("comics?&q[tags_name_in][]=Romance", tag.getStringExtra("query"));
        assertEquals("Romance", tag.getStringExtra("title"));
    }

    /** The next page reaches the shown list after a switch: to the list (more), to the grid (search). */
    @Test
    public void nextPageReachesTheOtherDisplayMode() {
        MoreActivity more = start(MoreActivity.class, query("comics?q[s]=updated_at+desc", "Latest"));
        // The display is switched before paging, so the second page must go to the list adapter.
        tapFilter(more, 7);
        scrollToBottom(more.mRecyclerView);
        waitFor(() -> ids(more).size() == 8);
        SearchActivity search = start(SearchActivity.class, query("comics?q[s]=updated_at+desc", "Latest"));
        // On the search screen, position 6 switches to the grid.
        tapFilter(search, 6);
        assertEquals(Arrays.asList(8, 6, 4, 2), ids(search));
        scrollToBottom(search.mRecyclerView);
        waitFor(() -> ids(search).size() == 8);
    }

    /** No results show the tips and no_fount. */
    @Test
    public void noResultsShowTips() {
        // This tag query yields no comics, so the tips view and the toast appear.
        MoreActivity more = start(MoreActivity.class, query("comics?q[tags_name_in][]=Horror", "Horror"));
        assertEquals(View.VISIBLE, more.tips.getVisibility());
        assertEquals(more.getString(R.string.no_fount), ShadowToast.getTextOfLatestToast());
    }

    /** Main menu search → keyword and a tag → search results, ads mixed in; an author tap on the detail screen searches by author. */
    @Test
    public void searchByKeywordTagsAndAuthor() {
        // Clearing the cached tags lets the wait below confirm that MainActivity loaded them
        // again.
        Constant.tags = null;
        MainActivity main = startMain();
        waitFor(() -> Constant.tags != null);
        shadowOf(main).clickMenuItem(R.id.action_search);
        AdvancedSearchActivity advanced = Robolectric.buildActivity(AdvancedSearchActivity.class,
                nextStarted(AdvancedSearchActivity.class.getName())).setup().get();
        ((EditText) advanced.findViewById(R.id.keyword)).setText("blade");
        ((CheckBox) ((ViewGroup) advanced.findViewById(R.id.search_tags)).getChildAt(0)).setChecked(true);
        // The search is run with the keyword and the first tag checkbox selected.
        advanced.findViewById(R.id.search).performClick();
        Intent found = nextStarted(SearchActivity.class.getName());
        // The keyword becomes a name_cont term and the checked tag a tags_name_in term; the title
        // joins both with a comma.
        assertEquals("comics?q[name_cont]=blade&q[tags_name_in][]=Action", found.getStringExtra("query"));
        assertEquals("blade, Action", found.getStringExtra("title"));
        // Fewer than four results: the ad goes last.
        assertEquals(Arrays.asList(1, 5, 0), ids(start(SearchActivity.class, found)));

        Comic comic = new Comic();
        comic.comicId = 3;
        comic.name = "Iron Orchard";
        comic.author = "Aiko Mori";
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("Comic", comic)).setup().get();
        // Tapping the author opens a search by that author.
        detail.findViewById(R.id.author).performClick();
        Intent byAuthor = nextStarted(SearchActivity.class.getName());
        // The space in the author's name is encoded as "+".
        assertEquals("comics?q[author_eq]=Aiko+Mori", byAuthor.getStringExtra("query"));
        // Four results: the ad goes third.
        assertEquals(Arrays.asList(1, 3, 0, 5, 6), ids(start(SearchActivity.class, byAuthor)));
    }
}
