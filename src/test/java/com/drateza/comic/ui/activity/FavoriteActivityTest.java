/*
 * Robolectric tests that seed the favourite and history tables directly and open the favourites,
 * history and backup screens through the main screen's drawer. They check the list order,
 * deletion, the comic handed to the detail screen and the copy kept in the cloud store. cloudIds
 * reads that copy from the favorites collection, filtered by the signed-in user's uid, and
 * DetailActivityTest uses it too.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.Favorite;
import com.drateza.comic.dao.History;
import com.drateza.comic.model.Comic;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Favourites, history and backup. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest extends AppTestBase {

    private static String uid() {
        // getCurrentUser must be non-null, so callers need the cloud sign-in to have finished.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The comic ids in this user's documents of the cloud store's favourites collection, sorted. */
    static List<Long> cloudIds() {
        // getResult is read right after get, so the query's task has to be complete already when
        // it is called.
        List<Long> ids = new ArrayList<>();
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("favorites")
                .whereEqualTo("firebase_uid", uid()).get().getResult()) {
            // The id is cast to Long, the type the store gives back for whole numbers.
            ids.add((Long) document.get("manga_id"));
        }
        // Sorting ascending lets callers compare with a sorted list whatever order the documents
        // came in.
        Collections.sort(ids);
        return ids;
    }

    /** Opens the main screen's drawer item and the screen it starts. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        waitFor(() -> true); // the app's start-up work, the cloud sign-in among it
        // A fresh main screen each time; its drawer item starts the target, which is then built
        // from that exact intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Favorite favorite(int comicId, String title, long createTime) {
        // Only the comic id, title and creation time are set; the list orders by that time.
        return new Favorite(null, comicId, null, null, title, null, null, null, 0f, null, null, 0L, createTime);
    }

    private static History history(int comicId, String title, long updateTime) {
        // Same pattern, with the update time passed last deciding the order.
        return new History(null, comicId, null, null, title, null, null, 1, null, 0f, null, null, 0L, updateTime);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Waits for at least one row and lays the list out so its children exist; only the rows
        // attached after layout are read.
        waitFor(() -> count(list) > 0);
        layout(list);
        for (int i = 0; i < count(list); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Deletes the first row, taps the next one, and returns the comic the detail opens with. */
    private static Comic deleteFirstAndOpen(Activity activity, RecyclerView list, int left) {
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // Waits until the row count drops to left before tapping, so the tap lands on the row that
        // moved up.
        waitFor(() -> count(list) == left);
        layout(list);
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return (Comic) detail.getSerializableExtra("Comic");
    }

    @Test
    public void favouritesNewestFirstDeleteOpenAndSyncWithTheCloud() {
        // Favourites stored while the cloud could not be reached, and a cloud copy deleted meanwhile.
        DatabaseMaster.instance().getFavoriteDao().insertInTx(favorite(2, "Harbor Cats", 1000),
                favorite(8, "Sky Bakery", 3000), favorite(1, "Moonlit Blade", 2000));
        // Rows were inserted out of time order; by creation time they run 8 (3000), 1 (2000), 2
        // (1000). With the pending-sync flag set and a cloud document for id 99 that is absent
        // locally, the cloud must end up holding exactly 1, 2 and 8, with the flag cleared.
        PreferenceManagerWrapper.instance(RuntimeEnvironment.getApplication()).setNeedsFavoriteSync(true);
        Map<String, Object> stale = new HashMap<>();
        stale.put("manga_id", 99);
        stale.put("firebase_uid", uid());
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        store.batch().set(store.collection("favorites").document(), stale).commit();

        FavoriteActivity activity = fromDrawer(R.id.favorite, FavoriteActivity.class);
        waitFor(() -> cloudIds().equals(Arrays.asList(1L, 2L, 8L)));
        assertFalse(PreferenceManagerWrapper.instance(activity).getNeedsFavoriteSync());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Sky Bakery", "Moonlit Blade", "Harbor Cats"), titles(list));

        // Deleting the first row removes comic 8, so the tapped first row is comic 1; the cloud
        // then drops 8 too.
        assertEquals(1, deleteFirstAndOpen(activity, list, 2).comicId);
        assertEquals(Arrays.asList("Moonlit Blade", "Harbor Cats"), titles(list));
        waitFor(() -> cloudIds().equals(Arrays.asList(1L, 2L)));
    }

    @Test
    public void historyNewestFirstDeleteAndOpen() {
        // By update time the order is 1 (3000), 8 (2000), 2 (1000); deleting comic 1 leaves comic
        // 8 first, which the tap opens.
        DatabaseMaster.instance().getHistoryDao().insertInTx(history(2, "Harbor Cats", 1000),
                history(1, "Moonlit Blade", 3000), history(8, "Sky Bakery", 2000));
        HistoryActivity activity = fromDrawer(R.id.history, HistoryActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Moonlit Blade", "Sky Bakery", "Harbor Cats"), titles(list));

        assertEquals(8, deleteFirstAndOpen(activity, list, 2).comicId);
        assertEquals(Arrays.asList("Sky Bakery", "Harbor Cats"), titles(list));
    }

    @Test
    public void backupShowsTheAccountAndCopiesTheFavouritesToTheCloud() {
        DatabaseMaster.instance().getFavoriteDao().insert(favorite(4, "Quiet Library", 1000));
        BackupActivity activity = fromDrawer(R.id.account, BackupActivity.class);
        // The account text must contain the uid the application reports.
        assertTrue(((TextView) activity.findViewById(R.id.account_id)).getText().toString().contains(ComicApplication.getUid()));

        activity.findViewById(R.id.backup).performClick();
        assertEquals(activity.getString(R.string.backup_started), ShadowToast.getTextOfLatestToast());
        // The toast shows at once while the copy to the cloud arrives later, so the cloud is
        // polled.
        waitFor(() -> cloudIds().equals(Collections.singletonList(4L)));
    }
}
