/*
 * Tests the home feed that MainActivity shows on start, and holds the helpers startMain, row and
 * nextStarted that the other fragment tests import. The test waits until the feed's adapter is a
 * HomePageAdapter with rows, then checks its row types, the preferences it stores and the screens
 * each row's buttons start. Other tests hand the fragment a page directly, remove the ad rows with
 * a test purchase, and run a video search that swaps in a SearchResultAdapter.
 */
package com.drateza.comic.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.core.AdManager;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.FeaturePage;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.activity.FavoriteActivity;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.activity.MoreActivity;
import com.drateza.comic.ui.activity.YoutubePlayerActivity;
import com.drateza.comic.ui.adapter.HomePageAdapter;
import com.drateza.comic.ui.adapter.SearchResultAdapter;
import com.drateza.comic.ui.adapter.entity.FeatureItem;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureFragmentTest extends AppTestBase {

    /** MainActivity as after the first run: legal terms agreed, location prompt answered. */
    public static MainActivity startMain() {
        // Both preferences are set before the activity is built, so MainActivity starts past the
        // legal terms and the location prompt.
        PreferenceManagerWrapper prefs = PreferenceManagerWrapper.instance(RuntimeEnvironment.getApplication());
        prefs.setAgreeWithLegal(true);
        prefs.setShowLocationPrompt(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The row at this position, bound. */
    public static View row(RecyclerView list, int position) {
        // Scrolling first attaches the position and layout then binds it, so the holder lookup
        // does not return null for rows off screen.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The latest started activity (its class, or its data for a link); an empty intent, which starts nothing on a device, is passed over. */
    public static Intent nextStarted(String className) {
        Intent intent;
        do {
            // Starts are read from the application's shadow, so starts made by any activity or
            // fragment are seen.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Fails the test if the queue runs out before an intent with a component or data turns
            // up.
            assertNotNull("nothing started", intent);
        } while (intent.getComponent() == null && intent.getData() == null);
        assertEquals(className, intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName());
        return intent;
    }

    private static RecyclerView feed(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // A search swaps in another adapter, so the adapter type is checked as well as the row
        // count.
        waitFor(() -> list.getAdapter() instanceof HomePageAdapter && count(list) > 0);
        return list;
    }

    private static void addFavourites(int count) {
        // Ids run from 1 to count, each saved with the name Favourite and its id.
        for (int id = 1; id <= count; id++) {
            Comic comic = new Comic();
            comic.comicId = id;
            comic.name = "Favourite " + id;
            FavoriteManager.getInstance().addFavorite(comic);
        }
    }

    private static List<Integer> rowTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (FeatureItem item : ((HomePageAdapter) list.getAdapter()).getData()) {
            types.add(item.getItemType());
        }
        return types;
    }

    /** Header, favourites, ads and subjects; store and languages saved; each row's links. */
    @Test
    public void feedShowsRowsAndOpensTheirScreens() {
        addFavourites(3);
        MainActivity activity = startMain();
        RecyclerView list = feed(activity);
        // The ad subject goes in at its index 2.
        assertEquals(Arrays.asList(1, 7, 3, 2, 2, 2, 2), rowTypes(list));
        // Row 0 is the header, which is itself a list holding three items.
        assertEquals(3, count((RecyclerView) row(list, 0)));
        PreferenceManagerWrapper prefs = PreferenceManagerWrapper.instance(activity);
        // Loading the feed also saves the store link and the list of supported languages.
        assertEquals("market://details?id=com.drateza.comic", prefs.getStoreURL());
        assertTrue(prefs.getSupportedLanguage().contains("Español"));

        // Row 1 is the favourites row, and its more button opens FavoriteActivity.
        View favourites = row(list, 1);
        favourites.findViewById(R.id.more).performClick();
        nextStarted(FavoriteActivity.class.getName());

        View action = row(list, 3);
        assertEquals("Action", ((TextView) action.findViewById(R.id.label)).getText().toString());
        action.findViewById(R.id.more).performClick();
        Intent more = nextStarted(MoreActivity.class.getName());
        assertEquals("comics?q[tags_name_in][]=Action", more.getStringExtra("query"));
        assertEquals("Action", more.getStringExtra("title"));
        RecyclerView comics = action.findViewById(R.id.subItems);
        layout(comics);
        // The second comic in the Action row has comic id 3.
        comics.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(3, ((Comic) nextStarted(DetailActivity.class.getName()).getSerializableExtra("Comic")).comicId);

        // 12 comics, 10 shown; its link is a market one.
        View popular = row(list, 6);
        assertEquals(10, count(popular.findViewById(R.id.subItems)));
        popular.findViewById(R.id.more).performClick();
        nextStarted("market://details?id=com.drateza.comic.extra");
        // Row 2 is the ad row, and its more button opens the sponsor's link.
        row(list, 2).findViewById(R.id.more).performClick();
        nextStarted("https://example.com/sponsor");
    }

    /** The home feed's other branches: two favourites give no favourites row, and a VIP (a purchase) gets no ad rows. */
    @Test
    public void fewFavouritesAndVipLeaveTheirRowsOut() throws Exception {
        addFavourites(2);
        // A test purchase with purchase state 0; the test waits below until AdManager reports VIP
        // before it reads the rows.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"feed\",\"purchaseState\":0}", ""));
        try {
            RecyclerView list = feed(startMain());
            waitFor(AdManager::isVip);
            // Two favourites give no favourites row, and a VIP gets no ad row.
            assertEquals(Arrays.asList(1, 2, 2, 2, 2), rowTypes(list));
        } finally {
            // The purchase is cleared even if an assertion fails, so later tests do not start as
            // VIP.
            BillingClient.clearTestPurchases();
        }
    }

    /** A notification opens once, not again when the feed reloads; an ad subject without ads still binds. */
    @Test
    public void notificationOpensOnceAndEmptyAdRowBinds() {
        MainActivity activity = startMain();
        RecyclerView list = feed(activity);
        FeatureFragment fragment = (FeatureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Gson's lenient parsing accepts the unquoted names and single quotes. The page has a
        // notification, no header or subjects, and one ad subject at index 1 with no ads.
        FeaturePage page = new Gson().fromJson("{notification: 'https://example.com/news', header: [], subjects: [],"
                + " adSubjects: [{name: 'Sponsored', index: 1, ads: []}]}", FeaturePage.class);
        fragment.onFeatureLoadSuccess(page);
        nextStarted("https://example.com/news");
        // Delivering the same page again must not open the notification a second time.
        fragment.onFeatureLoadSuccess(page);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The empty ad subject still gets a row at its index 1, labelled with its name.
        assertEquals("Sponsored", ((TextView) row(list, 1).findViewById(R.id.label)).getText().toString());
    }

    /** The feed's video search item lists the results; a tap plays one. */
    @Test
    public void videoSearchListsResultsAndPlaysOne() {
        MainActivity activity = startMain();
        RecyclerView list = feed(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_video_search).getActionView();
        // The search view is expanded first; setQuery with submit set to true then runs the
        // search.
        search.setIconified(false);
        search.setQuery("Moonlit Blade", true);
        waitFor(() -> list.getAdapter() instanceof SearchResultAdapter);
        assertEquals(2, count(list));
        View row = row(list, 0);
        assertEquals("Moonlit Blade chapter 1 review", ((TextView) row.findViewById(R.id.title)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.cover);
        // The thumbnail loads after binding, so the test waits for its drawable.
        waitFor(() -> thumbnail.getDrawable() != null);
        row.performClick();
        // The player receives the video's id as VIDEO_ID.
        assertEquals("mblade00001", nextStarted(YoutubePlayerActivity.class.getName()).getStringExtra("VIDEO_ID"));
    }
}
