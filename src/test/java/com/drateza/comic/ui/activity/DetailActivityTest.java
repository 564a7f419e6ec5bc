/*
 * Robolectric tests that drive the comic detail screen against the stub server in the inherited
 * server field. They check the info fields, the cover and fab, the source popup, favourites
 * mirrored to the cloud store, deep links, the report and gone dialogs, the chapters tab's marks,
 * sort and reader launch, and two stacked detail screens. entry builds a bare comic, and open goes
 * through DetailActivity.launch and hands the started intent to start. start holds background IO
 * work until the first layout is done, then waits for the mirrors to arrive. The tests share state
 * through the favourite, task and database singletons, and FavoriteActivityTest.cloudIds reads the
 * cloud side.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.common.Utils;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.adapter.ChapterAdapter;
import com.drateza.comic.ui.fragment.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubserver.StubServer;

/** The comic detail and its chapters tab. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppTestBase {

    /** A comic as a list entry carries it: no chapters, no mirrors. */
    static Comic entry(int id, String name) {
        // Only id, name and cover are set, so chapters and mirrors stay unset until the screen's
        // own request fills them; for id 5 the cover is the server's base URL followed by
        // images/covers/5.png.
        Comic comic = new Comic();
        comic.comicId = id;
        comic.name = name;
        comic.cover = server.baseUrl() + "images/covers/" + id + ".png";
        return comic;
    }

    static DetailActivity open(Comic comic) {
        // Going through launch tests the intent the app itself builds; it lands in the
        // application's started-activity queue, which the next line takes and passes to start.
        DetailActivity.launch(RuntimeEnvironment.getApplication(), comic, "test");
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
    }

    /**
     * On a device the first frame, which brings in the chapters tab, comes long before the
     * detail's reply; here the screen takes seconds to start, so background work waits for it.
     */
    static ActivityController<DetailActivity> start(Intent intent) {
        // The latch starts at one and opens only in the finally block, so every IO task posted
        // during setup waits until the decor view has been laid out.
        CountDownLatch firstFrame = new CountDownLatch(1);
        // Each command gets its own thread that blocks on the latch; an interrupt while waiting
        // drops the command without running it.
        Executor afterFirstFrame = command -> new Thread(() -> {
            try {
                firstFrame.await();
                command.run();
            } catch (InterruptedException ignored) {
            }
        }).start();
        // Replacing the IO scheduler through the hook routes every use of the IO scheduler made
        // while the hook is set to the held executor.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(afterFirstFrame));
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent);
        DetailActivity activity = controller.get();
        try {
            // setup takes the screen through create, start, resume and visible, and the layout of
            // the decor view afterwards is what the latch treats as the first frame.
            layout(controller.setup().get().getWindow().getDecorView());
        } finally {
            // The hook is reset before the latch opens, so work started later goes to the normal
            // IO scheduler; the finally block releases the waiting threads even when setup throws,
            // rather than leaving them blocked.
            RxJavaHooks.reset();
            firstFrame.countDown();
        }
        // Callers read the filled detail and the mirrors right away, so start returns only once
        // the reply has set both the comic and its mirror list.
        waitFor(() -> activity.getComic() != null && activity.getComic().mirrors != null);
        return controller;
    }

    private static String text(DetailActivity activity, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MenuItem menuItem(DetailActivity activity, int id) {
        // Reads the item from the toolbar's inflated menu; findItem gives null for an id the menu
        // lacks.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void showsInfoCoverMirrorsAndTogglesFavourite() throws Exception {
        // The entry carries only id and name, so author, status, genre and description below all
        // come from the server's detail reply.
        DetailActivity activity = open(entry(5, "Moonlit Blade"));
        assertEquals("Aiko Mori", text(activity, R.id.author));
        assertEquals(Utils.timeFormat(1709251200000L), text(activity, R.id.status));
        assertEquals("Action,Fantasy", text(activity, R.id.genre));
        assertTrue(text(activity, R.id.desc).startsWith("A young swordswoman"));
        // The cover loads, and once its palette is known (or the wait gives up) the tinted fab shows.
        waitFor(() -> activity.findViewById(R.id.mask).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) activity.findViewById(R.id.cover)).getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.fab)).getDrawable());

        // The switch source popup lists the mirrors, this source checked; picking the other loads it.
        activity.findViewById(R.id.switch_source).performClick();
        // The popup's item ids are the mirrors' comic ids: 5 is the comic opened, 1 the other
        // source.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        assertEquals("PaperLeaf", popup.getMenu().findItem(1).getTitle());
        assertTrue(popup.getMenu().findItem(5).isChecked() && !popup.getMenu().findItem(1).isChecked());
        // Firing id 1 picks the other source; the screen reloads and the shown comic's id becomes
        // 1, so the status switches to that mirror's time.
        popup.getMenu().performIdentifierAction(1, 0);
        waitFor(() -> activity.getComic().comicId == 1);
        assertEquals(Utils.timeFormat(1717200000000L), text(activity, R.id.status));
        // The same popup object is read again, so its check has moved from item 5 to item 1.
        assertTrue(popup.getMenu().findItem(1).isChecked());

        // The star adds the shown comic to the favourites and the cloud store, and removes it again.
        MenuItem star = menuItem(activity, R.id.favorite);
        // Called directly on the activity rather than through the toolbar; the favourite is keyed
        // on the shown comic, id 1, not the entry's 5.
        activity.onOptionsItemSelected(star);
        assertTrue(FavoriteManager.getInstance().isFavorite(1));
        // getCreatedFromResId tells which drawable resource the icon was built from, which is how
        // the star's state is checked.
        assertEquals(R.drawable.ic_fav_star_active, shadowOf(star.getIcon()).getCreatedFromResId());
        // The cloud write completes after the local one, so the test polls instead of asserting
        // once.
        waitFor(() -> FavoriteActivityTest.cloudIds().contains(1L));
        activity.onOptionsItemSelected(star);
        assertFalse(FavoriteManager.getInstance().isFavorite(1));
        assertEquals(R.drawable.ic_fav_star_unactive, shadowOf(star.getIcon()).getCreatedFromResId());
        waitFor(() -> !FavoriteActivityTest.cloudIds().contains(1L));
    }

    @Test
    public void deepLinksLoadTheComicAndOpenItsChapter() {
        // chapterIndex 2 in the link reaches the reader as ChapterIndex 1, one lower than the
        // link's number.
        DetailActivity activity = start(new Intent().setData(Uri.parse("comic://detail?mangaId=1&chapterIndex=2"))).get();
        assertEquals("Aiko Mori", text(activity, R.id.author));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((Comic) reader.getSerializableExtra("Comic")).comicId);
        assertEquals(1, reader.getIntExtra("ChapterIndex", 0));
        assertTrue(reader.getBooleanExtra("DeepLinkingOpening", false));

        // Deferred deep link extras: the comic alone, no chapter.
        DetailActivity second = start(new Intent().putExtra(DetailActivity.MANGA_ID, "8")).get();
        // Here the id went in as the string "8" under MANGA_ID; the author proves the comic loaded
        // from it.
        assertEquals("Mai Kondo", text(second, R.id.author));
        // With no chapter given, no reader is started.
        assertNull(shadowOf(second).getNextStartedActivity());

        // A favourite's detail that comes before the menu is made, its chapter index no number: shown, no reader.
        FavoriteManager.getInstance().addFavorite(entry(1, "Moonlit Blade"));
        // Only create runs here, so the comic can load before start and resume make the options
        // menu; the source popup and the active star must still come out right.
        ActivityController<DetailActivity> early = Robolectric.buildActivity(DetailActivity.class,
                new Intent().setData(Uri.parse("comic://detail?mangaId=1&chapterIndex=first"))).create();
        waitFor(() -> early.get().getComic() != null);
        early.start().resume().visible();
        early.get().findViewById(R.id.switch_source).performClick();
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        assertEquals(R.drawable.ic_fav_star_active, shadowOf(menuItem(early.get(), R.id.favorite).getIcon()).getCreatedFromResId());
        // chapterIndex "first" does not parse as a number, so no reader starts.
        assertNull(shadowOf(early.get()).getNextStartedActivity());
        // An id that is no number: nothing to show.
        assertTrue(Robolectric.buildActivity(DetailActivity.class, new Intent().setData(Uri.parse("comic://detail?mangaId=one")))
                .setup().get().isFinishing());
    }

    @Test
    public void reportAndGoneComicCloseTheScreen() {
        DetailActivity activity = open(entry(2, "Harbor Cats"));
        // The report reaches the server as comic 2 with reason offensive before the dialog shows;
        // OK on that dialog finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.offensive);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(server.getReports().contains(new StubServer.Report(2, "offensive")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // Comic 7 answers 410 Gone: the dialog's OK removes the favourite and closes the screen.
        Comic gone = entry(7, "Lost Signal");
        // Stored as a favourite first so the test can see the Gone path remove it.
        FavoriteManager.getInstance().addFavorite(gone);
        // Built directly, not through start, so nothing holds back the IO work here.
        DetailActivity goneActivity = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("Comic", gone)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(goneActivity::isFinishing);
        assertFalse(FavoriteManager.getInstance().isFavorite(7));
    }

    private static int index(RecyclerView list, int position) {
        // Returns the chapter's own index field from the adapter, which differs from the position
        // once the list is sorted.
        return ((ChapterAdapter) list.getAdapter()).getItem(position).index;
    }

    /** Whether the chapter cell is filled as the one read last. */
    static boolean marked(RecyclerView list, int position) {
        // Any background colour other than chapter_cell counts as marked; a background that is not
        // a ColorDrawable makes the cast throw.
        int cell = ContextCompat.getColor(list.getContext(), R.color.chapter_cell);
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor() != cell;
    }

    @Test
    public void chaptersTabMarksHistoryAndDownloadsSortsAndOpensTheReader() {
        // Comic 3 was last read on its other source, comic 6, at chapter 2; chapter 4 is downloaded, 3 queued.
        long now = System.currentTimeMillis();
        DatabaseMaster.instance().getSourceHistoryDao().insert(new SourceHistory(null, 3, 6, 2, 0, "Chapter 2", 0L, now, now));
        Task task = new Task(null, 3, 6, "InkHarbor", 4, "4", "Chapter 4", null, 4, 4, 0, new Date(), new Date());
        TaskManager.getInstance().insertInTx(Arrays.asList(task, new Task(null, 3, 6, "InkHarbor", 3, "3", "Chapter 3", null, 0, 0, 4, new Date(), new Date())));
        // Opening comic 3 ends with comic 6 shown, so the history moves the screen to the source
        // read last.
        DetailActivity activity = open(entry(3, "Iron Orchard"));
        assertEquals(6, activity.getComic().comicId);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Four rows means the chapter list for comic 6 has been bound.
        waitFor(() -> count(list) == 4);
        // The list is laid out so getChildAt returns the rows asserted below.
        layout(list);
        // Newest chapter first; chapter 2 (read last) filled, chapter 4 marked downloaded and done.
        assertEquals(4, index(list, 0));
        assertTrue(marked(list, 2) && !marked(list, 3));
        ImageView mark = list.getChildAt(0).findViewById(R.id.mark);
        // Row 0 is chapter 4, the downloaded one, and row 3, chapter 1, has no task and so no
        // visible mark.
        assertTrue(mark.getVisibility() == View.VISIBLE && list.getChildAt(3).findViewById(R.id.mark).getVisibility() != View.VISIBLE);
        assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The marks are tinted to show on the cell, finished and queued in different colours.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.download_done), PorterDuff.Mode.SRC_ATOP), mark.getColorFilter());
        // Row 1 is chapter 3, the queued task, whose mark gets the queued colour.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.download_queued), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) list.getChildAt(1).findViewById(R.id.mark)).getColorFilter());

        // Sort reverses; a tap opens the reader at that chapter.
        activity.onOptionsItemSelected(menuItem(activity, R.id.sort));
        // The reversed order is bound later, so the wait lasts until position 0 holds chapter 1.
        waitFor(() -> index(list, 0) == 1);
        layout(list);
        // The rows were rebound, so the layout above is needed before clicking position 0.
        list.getChildAt(0).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        Comic sent = (Comic) reader.getSerializableExtra("Comic");
        // ChapterIndex is a position in the sent comic's chapter list, not a chapter number, so it
        // is resolved through the list before comparing with 1.
        assertEquals(1, sent.chapters.get(reader.getIntExtra("ChapterIndex", -1)).index);
        assertEquals(6, sent.comicId);
        // The sent comic is the source shown, 6, while OriginComicId keeps the id the screen was
        // opened with, 3.
        assertEquals(3, reader.getIntExtra("OriginComicId", 0));

        // The fab continues from the history's chapter.
        activity.findViewById(R.id.fab).performClick();
        // The fab's start is not immediate, so the test waits for it to be queued; peek leaves it
        // for the next line to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        reader = shadowOf(activity).getNextStartedActivity();
        sent = (Comic) reader.getSerializableExtra("Comic");
        assertEquals(2, sent.chapters.get(reader.getIntExtra("ChapterIndex", -1)).index);
    }

    private static View videoTab(DetailActivity activity) {
        // Scans the attached fragments for the first VideoFragment and returns its view, or null
        // when none is found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** A detail screen opened over another acts on its own events only; its videos tab searches once. */
    @Test
    public void screenInFrontLeavesTheOneBelowAlone() {
        // The lower screen for comic 2 is started first, then paused and stopped so it sits behind
        // the new one.
        DetailActivity.launch(RuntimeEnvironment.getApplication(), entry(2, "Harbor Cats"), "test");
        ActivityController<DetailActivity> below = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        below.pause().stop();
        DetailActivity front = open(entry(8, "Sky Bakery"));
        waitFor(() -> count(front.findViewById(R.id.recyclerview)) == 3);
        // The lower screen keeps its own two chapters after the front one loads three.
        assertEquals(2, count(below.get().findViewById(R.id.recyclerview)));

        // One tap on download: one chapter picker, for the comic in front.
        shadowOf(front).clickMenuItem(R.id.download);
        // The condition is already true, so this wait only gives work queued by the tap its turn
        // before the picker is looked for.
        waitFor(() -> true);
        assertEquals("Sky Bakery", shadowOf(front).getNextStartedActivity().getStringExtra("COMIC_NAME"));
        // A second read returning null shows that exactly one picker was started, none for the
        // comic below.
        assertNull(shadowOf(front).getNextStartedActivity());

        // The videos tab lists its video once, however often it is selected; the screen below finds none.
        TabLayout tabs = front.findViewById(R.id.tab);
        // Tab 1 is the videos tab; its list fills with one video.
        tabs.getTabAt(1).select();
        RecyclerView videos = videoTab(front).findViewById(R.id.recyclerview);
        waitFor(() -> count(videos) == 1);
        tabs.getTabAt(0).select();
        // Leaving and reselecting the tab must not add rows; once its refresh ends the count is
        // checked to still be one.
        tabs.getTabAt(1).select();
        waitFor(() -> !((SwipeRefreshLayout) videoTab(front).findViewById(R.id.swipe)).isRefreshing());
        assertEquals(1, count(videos));
        // The lower screen's videos list stays empty, so the search in front did not feed it.
        assertEquals(0, count(videoTab(below.get()).findViewById(R.id.recyclerview)));
    }
}
