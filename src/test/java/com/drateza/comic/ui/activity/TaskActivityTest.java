/*
 * Drives the download screens end to end under Robolectric. openTasks stores a download record and
 * one task per chapter, binds the download service, then goes through the drawer, the downloads
 * list and the comic's row to reach TaskActivity. The tests then tap rows, the fab, the title and
 * the sort menu, or swipe rows. They read the results back through rows(), the task and download
 * managers and the chapter folders on disk. The service is held and released through
 * DownloadServiceTest helpers, and it is destroyed after each test so the next test binds it
 * afresh.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.service.DownloadServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The downloads screen and a comic's download tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends AppTestBase {

    @Test
    public void downloadsRunPauseAndOpen() throws Exception {
        // All three chapters start in state 1, which the rows show as Paused with 0 of 0 pages.
        TaskActivity tasks = openTasks(1, 1, 1);
        RecyclerView list = tasks.findViewById(R.id.recycler);
        assertEquals("1 Paused  0/0, 2 Paused  0/0, 3 Paused  0/0", rows(list));

        // The latch keeps the service's worker from running until it is counted down, so chapter 3
        // is still queued when it is tapped below.
        CountDownLatch hold = DownloadServiceTest.holdWorker();
        ImageView fab = tasks.findViewById(R.id.fab);
        assertNotNull(fab.getDrawable());
        // The fab queues every chapter, and deliverStart hands the resulting start intent to the
        // bound service.
        fab.performClick();
        DownloadServiceTest.deliverStart();
        // Chapter 3 still waits behind the other two: a tap takes it out of the queue.
        click(list, 2);
        // Releasing the worker lets chapters 1 and 2 finish with 4 of 4 pages each.
        hold.countDown();
        waitFor(() -> rows(list).equals("1 Done  4/4, 2 Done  4/4, 3 Paused  0/0"));
        // The stored state of chapter 3 is back to 1, the same value openTasks used for Paused.
        assertEquals(1, TaskManager.getInstance().listByComicId(1).get(2).getState().intValue());

        // Tapping a finished chapter opens the reader rather than changing its state.
        click(list, 0);
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        Intent reader = shadowOf(tasks).getNextStartedActivity();
        Comic comic = (Comic) reader.getSerializableExtra("Comic");
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Expected: chapter index 0, origin comic id 1, comic id 1, three chapters, and the first
        // chapter marked complete.
        assertEquals("0 1 1 3 true", reader.getIntExtra("ChapterIndex", -1) + " " + reader.getIntExtra("OriginComicId", -1)
                + " " + comic.comicId + " " + comic.chapters.size() + " " + comic.chapters.get(0).isComplete);
    }

    /** Taps by state, sort, continue from the history, and swipes that delete. */
    @Test
    public void tapsSortContinueAndSwipe() throws Exception {
        // Chapter 1 is done (state 0, 4 of 4 pages, one image on disk), chapter 2 has state 5 and
        // chapter 3 has state 3.
        TaskActivity tasks = openTasks(0, 5, 3);
        RecyclerView list = tasks.findViewById(R.id.recycler);

        click(list, 1);
        // Tapping chapter 2 starts the service with only that one task, whose index is 2.
        List<?> queued = (List<?>) shadowOf(tasks).getNextStartedService().getSerializableExtra("TASKS");
        assertEquals("1 2", queued.size() + " " + ((Task) queued.get(0)).getIndex());
        click(list, 2);
        // After these taps chapter 2 shows Waiting, and chapter 3, which started in state 3, shows
        // Paused.
        assertEquals("1 Done  4/4, 2 Waiting  0/0, 3 Paused  0/0", rows(list));
        // A second tap on chapter 2 turns it to Paused, as the sorted rows show.
        click(list, 1);
        // Sort reverses the rows, so chapter 3 comes first, and the swipes below rely on that
        // order.
        shadowOf(tasks).clickMenuItem(R.id.sort);
        assertEquals("3 Paused  0/0, 2 Paused  0/0, 1 Done  4/4", rows(list));

        // A history entry for index 2 on source 1 is not enough to continue, so the title tap only
        // shows a toast.
        history(2, 1, 1L);
        tasks.findViewById(R.id.title).performClick();
        assertEquals("Has no downloaded chapters", ShadowToast.getTextOfLatestToast());
        // the latest chapter read, on another source of the comic
        history(1, 2, 2L);
        tasks.findViewById(R.id.title).performClick();
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        // The newer entry (time 2 against 1) wins, and the reader opens at chapter index 0.
        assertEquals(0, shadowOf(tasks).getNextStartedActivity().getIntExtra("ChapterIndex", -1));

        // A file in chapter 3's folder lets the test check that the swipe deletes that chapter's
        // files.
        Download.getChapterDir(1, 1, 3).createFile("image/png", "001");
        // After sorting, the first row is chapter 3, and removing it leaves chapter 1's image in
        // place.
        swipe(list);
        assertEquals("2 Paused  0/0, 1 Done  4/4", rows(list));
        assertEquals("[001.png]", DownloadServiceTest.names(Download.getChapterDir(1, 1, 1)));
        assertEquals("[]", DownloadServiceTest.names(Download.getChapterDir(1, 1, 3)));
        assertEquals(2, TaskManager.getInstance().listByComicId(1).size());
        swipe(list);
        // One task is still left, so the screen stays open.
        assertFalse(tasks.isFinishing());
        swipe(list);
        // With the last task gone, the comic's download record and its comics/1 folder go too, and
        // the screen finishes.
        assertEquals(0, TaskManager.getInstance().listByComicId(1).size());
        assertEquals(null, DownloadManager.getInstance().queryBy(1));
        assertFalse(new File(tasks.getExternalFilesDir(null), "comics/1").exists());
        assertTrue(tasks.isFinishing());
    }

    @After
    public void stopService() {
        // Destroys the service that openTasks bound, so it does not carry over into the next test.
        DownloadServiceTest.destroyService();
    }

    /**
     * Adds the comic's record and a task per chapter in these states, as the detail screen does, and
     * opens them: drawer "download", then the comic's row on the downloads screen.
     */
    private static TaskActivity openTasks(int... states) {
        // Fully qualified because the core Download class is imported under the same simple name.
        com.drateza.comic.dao.Download download = new com.drateza.comic.dao.Download();
        download.setComicId(1);
        download.setTitle("Moonlit Blade");
        download.setScore(4.6f);
        DownloadManager.getInstance().insert(download);
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            // Only state 0 gets 4 of 4 pages; any other state gets 0 of 0.
            tasks.add(new Task(null, 1, 1, "PaperLeaf", i + 1, "" + (i + 1), "Moonlit Blade Chapter " + (i + 1), null,
                    states[i] == 0 ? 4 : 0, states[i] == 0 ? 4 : 0, states[i], new Date(), null));
            if (states[i] == 0) {
                // Done chapters get one image in their folder so they count as downloaded on disk.
                Download.getChapterDir(1, 1, i + 1).createFile("image/png", "001");
            }
        }
        TaskManager.getInstance().insertInTx(tasks);

        // The service is bound before the screens start so that their taps reach it.
        DownloadServiceTest.bindDownloadService();
        MainActivity main = drawer(R.id.download);
        // The drawer item starts DownloadActivity; its intent is taken from the main screen's
        // shadow and built here by hand.
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView comics = downloads.findViewById(R.id.recycler);
        assertEquals(1, count(comics));
        click(comics, 0);
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
        // Task rows load after setup, so the wait ends once there is one row per given state.
        waitFor(() -> count(activity.findViewById(R.id.recycler)) == states.length);
        return activity;
    }

    /** The main screen, with this drawer item chosen. */
    static MainActivity drawer(int item) {
        // The permission is granted before setup so MainActivity starts without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(item));
        return main;
    }

    private static void history(int index, int source, long time) {
        // Writes one source-history row with the given index, source and time; the other
        // constructor arguments are fixed.
        DatabaseMaster.instance().getSourceHistoryDao().insert(new SourceHistory(null, 1, source, index, 0, "", 0L, time, 0L));
    }

    private static void click(RecyclerView list, int position) {
        // Without a layout pass the view holder for the position may not exist, and the lookup
        // would return null.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling the main looper runs the work the tap posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row: the chapter number and its state text. */
    private static String rows(RecyclerView list) {
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            // Only the title's last character is kept, so "Moonlit Blade Chapter 3" gives "3";
            // this works only for chapters 1 to 9.
            rows.add(title.substring(title.length() - 1) + " " + ((TextView) row.findViewById(R.id.state)).getText());
        }
        return String.join(", ", rows);
    }

    /** The finger drags the first row aside. */
    private static void swipe(RecyclerView list) {
        layout(list);
        // getChildAt(0) is the topmost attached row, which is adapter position 0 only while the
        // list is not scrolled.
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 45 px, one every 20 ms, carry the finger from x 10 to x 460, far enough
            // for the swipe to delete the row.
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, 10 + i * 45, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 460, y, 0));
        // Two seconds of looper time let the swipe animation end and the deletion it triggers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
