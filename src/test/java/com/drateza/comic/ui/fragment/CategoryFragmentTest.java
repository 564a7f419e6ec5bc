/*
 * Opens the category screen from the drawer and checks its 3-column grid of nine entries against
 * the test server's data, reusing the drawer and row helpers of the other fragment tests. A tap on
 * a query category starts MoreActivity with that query and title. A tap on a link category starts
 * a view of its link, which nextStarted matches by data string. When the load fails, the test
 * looks for a shown dialog whose message is no_mangas.
 */
package com.drateza.comic.ui.fragment;

import static com.drateza.comic.ui.fragment.AllFragmentTest.openFromDrawer;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.nextStarted;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.row;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.startMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.activity.MoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest extends AppTestBase {

    /** A grid of categories; a tap opens its query in MoreActivity, or its link in the browser. */
    @Test
    public void categoriesOpenTheirListsOrLinks() {
        MainActivity activity = startMain();
        CategoryFragment fragment = openFromDrawer(activity, R.id.category, CategoryFragment.class);
        RecyclerView grid = fragment.mRecyclerView;
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        waitFor(() -> count(grid) == 9);

        // Position 1 is the Comedy category, and position 8 is the category with a link.
        row(grid, 1).performClick();
        Intent more = nextStarted(MoreActivity.class.getName());
        assertEquals("comics?q[tags_name_in][]=Comedy", more.getStringExtra("query"));
        assertEquals("Comedy", more.getStringExtra("title"));
        row(grid, 8).performClick();
        // A URL passed to nextStarted is compared with the intent's data, not with a class name.
        nextStarted("https://example.com/comic-news");
    }

    /** A failed load (after its retries) shows the no_mangas dialog. */
    @Test
    public void failedLoadShowsNoMangas() {
        MainActivity activity = startMain();
        RecyclerView feed = activity.findViewById(R.id.recyclerview);
        // The home feed must finish loading before the base URL changes, or its own load would
        // fail instead.
        waitFor(() -> count(feed) > 0);
        Constant.Api.API_BASE_URL = server.baseUrl() + "down/";
        openFromDrawer(activity, R.id.category, CategoryFragment.class);
        String noMangas = activity.getString(R.string.no_mangas);
        // All shown dialogs are searched rather than only the latest, and a dialog without a
        // message view is skipped.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(android.R.id.message) != null
                && noMangas.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
    }
}
