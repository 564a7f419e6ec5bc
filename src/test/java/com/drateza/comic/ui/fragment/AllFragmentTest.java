/*
 * Opens the all-comics and latest-updates screens from MainActivity's drawer and checks what the
 * test server's pages fill their lists with. openFromDrawer selects a drawer item, runs the main
 * looper so the fragment transaction commits, and returns the fragment in the content area.
 * comicIds reads comic ids straight from the adapter's data. The paging test also drives pull to
 * refresh through the refresh layout's private listener, and the failure test points the API base
 * URL at a path that fails.
 */
package com.drateza.comic.ui.fragment;

import static com.drateza.comic.ui.fragment.FeatureFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllFragmentTest extends AppTestBase {

    /** Taps a drawer item of MainActivity and returns the fragment it puts in the content area. */
    static <T> T openFromDrawer(MainActivity activity, int itemId, Class<T> type) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        // Selecting the item only schedules the fragment change; without idling, findFragmentById
        // may still return the old fragment or null.
        shadowOf(Looper.getMainLooper()).idle();
        // type.cast throws ClassCastException if the drawer item put a fragment of another type
        // there.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    private static List<Integer> comicIds(RecyclerView grid) {
        List<Integer> ids = new ArrayList<>();
        for (ComicAdItem item : ((ComicWithAdAdapter) grid.getAdapter()).getData()) {
            // Every item's content must be a Comic; an item with other content throws
            // ClassCastException here.
            ids.add(((Comic) item.getContent()).comicId);
        }
        return ids;
    }

    /** A 3-column grid; the bottom loads the next page up to the last; pull to refresh reloads page 1. */
    @Test
    public void allComicsPageThroughAGridAndRefresh() throws Exception {
        MainActivity activity = startMain();
        AllFragment fragment = openFromDrawer(activity, R.id.all, AllFragment.class);
        RecyclerView grid = fragment.mRecyclerView;
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Page 1 leaves the bottom in view, so page 2, the last, follows.
        waitFor(() -> count(grid) == 8);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), comicIds(grid));
        // Scrolled to the bottom of the last page.
        grid.scrollBy(0, 1000);
        assertEquals(activity.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());

        // Records where each inserted range starts, to tell a reload at position 0 from an append
        // after it.
        List<Integer> insertedAt = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                insertedAt.add(positionStart);
            }
        });
        // The listener is private, so reflection fetches it and calls onRefresh the way a pull
        // gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.mSwipeRefresh)).onRefresh();
        // Page 1 replaces the list, then page 2 is appended again.
        waitFor(() -> insertedAt.size() == 2);
        // Page 1's four comics go in at position 0, then page 2's four go in at position 4.
        assertEquals(Arrays.asList(0, 4), insertedAt);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), comicIds(grid));
    }

    /** The latest updates, newest first. */
    @Test
    public void latestUpdatesComeNewestFirst() {
        MainActivity activity = startMain();
        LatestUpdatesFragment fragment = openFromDrawer(activity, R.id.latest_updates, LatestUpdatesFragment.class);
        assertEquals(activity.getString(R.string.title_latest_updates), activity.getTitle().toString());
        waitFor(() -> count(fragment.mRecyclerView) == 8);
        assertEquals(Arrays.asList(8, 6, 4, 2, 1, 3, 5, 7), comicIds(fragment.mRecyclerView));
    }

    /** A load that fails (after its retries) toasts load_failed. */
    @Test
    public void failedLoadToastsLoadFailed() {
        MainActivity activity = startMain();
        RecyclerView feed = activity.findViewById(R.id.recyclerview);
        // The home feed is waited for first, so that only the drawer screen's load meets the
        // changed base URL.
        waitFor(() -> count(feed) > 0);
        // From here on, requests go to the "down/" path of the test server, which the test expects
        // to fail.
        Constant.Api.API_BASE_URL = server.baseUrl() + "down/";
        openFromDrawer(activity, R.id.all, AllFragment.class);
        waitFor(() -> activity.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
