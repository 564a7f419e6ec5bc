package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.DatabaseMaster;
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

/** J13: the downloads screen and a comic's download tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsShowRunPauseAndOpen() {
        addDownload(1, 1, 1);
        TaskActivity tasks = openTasks();
        RecyclerView list = tasks.findViewById(R.id.recycler);
        waitFor(() -> count(list) == 3);
        assertEquals("1 Paused  0/0, 2 Paused  0/0, 3 Paused  0/0", rows(list));

        tasks.findViewById(R.id.fab).performClick();
        DownloadServiceTest.deliverStart();
        // Chapter 3 still waits behind the other two: a tap takes it out of the queue.
        click(list, 2);
        waitFor(() -> rows(list).equals("1 Done  4/4, 2 Done  4/4, 3 Paused  0/0"));
        assertEquals(1, TaskManager.getInstance().listByComicId(1).get(2).getState().intValue());

        click(list, 0);
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        Intent reader = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        Comic comic = (Comic) reader.getSerializableExtra("Comic");
        assertEquals("0 1 1 3 true", reader.getIntExtra("ChapterIndex", -1) + " " + reader.getIntExtra("OriginComicId", -1)
                + " " + comic.comicId + " " + comic.chapters.size() + " " + comic.chapters.get(0).isComplete);
    }

    /** Taps by state, sort, and "continue" from the history. */
    @Test
    public void tapsSortAndContinue() {
        addDownload(0, 5, 3);
        TaskActivity tasks = openTasks();
        RecyclerView list = tasks.findViewById(R.id.recycler);
        waitFor(() -> count(list) == 3);
        tasks.findViewById(R.id.title).performClick();
        assertEquals(tasks.getString(R.string.has_no_history), ShadowToast.getTextOfLatestToast());

        click(list, 1);
        List<?> queued = (List<?>) shadowOf(app).getNextStartedService().getSerializableExtra("TASKS");
        assertEquals("1 2", queued.size() + " " + ((Task) queued.get(0)).getIndex());
        click(list, 2);
        assertEquals("1 Done  4/4, 2 Waiting  0/0, 3 Waiting  0/0", rows(list));
        click(list, 1);
        assertEquals("1 Done  4/4, 2 Paused  0/0, 3 Waiting  0/0", rows(list));

        shadowOf(tasks).clickMenuItem(R.id.sort);
        assertEquals("3 Waiting  0/0, 2 Paused  0/0, 1 Done  4/4", rows(list));

        history(2);
        tasks.findViewById(R.id.title).performClick();
        assertEquals("Has no downloaded chapters", ShadowToast.getTextOfLatestToast());
        history(1);
        tasks.findViewById(R.id.title).performClick();
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        assertEquals(0, shadowOf(tasks).getNextStartedActivity().getIntExtra("ChapterIndex", -1));
    }

    /** A swiped task goes with its folder; the last one takes the comic's record and folder along. */
    @Test
    public void swipeDeletes() throws Exception {
        addDownload(0, 0);
        for (int index = 1; index <= 2; index++) {
            Download.getChapterDir(1, 1, index).createFile("image/png", "001");
        }
        TaskActivity tasks = openTasks();
        RecyclerView list = tasks.findViewById(R.id.recycler);
        waitFor(() -> count(list) == 2);

        swipe(list, 0);
        assertEquals("2 Done  4/4", rows(list));
        assertEquals(1, TaskManager.getInstance().listByComicId(1).size());
        assertNull(Download.getComicDir(1).findFile("1_1"));
        assertTrue(DownloadManager.getInstance().queryBy(1) != null);

        swipe(list, 0);
        assertEquals(0, TaskManager.getInstance().listByComicId(1).size());
        assertNull(DownloadManager.getInstance().queryBy(1));
        assertFalse(new File(app.getExternalFilesDir(null), "comics/1").exists());
        assertTrue(tasks.isFinishing());
    }

    @After
    public void stopService() {
        DownloadServiceTest.destroyService();
    }

    /** The comic's record and one task per chapter in the given states, as the detail screen adds them. */
    private static void addDownload(int... states) {
        com.drateza.comic.dao.Download download = new com.drateza.comic.dao.Download();
        download.setComicId(1);
        download.setTitle("Moonlit Blade");
        download.setScore(4.6f);
        download.setCreateTime(new Date());
        DownloadManager.getInstance().insert(download);
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            Task task = new Task();
            task.setComicId(1);
            task.setSourceId(1);
            task.setSourceName("PaperLeaf");
            task.setIndex(i + 1);
            task.setPath(String.valueOf(i + 1));
            task.setTitle("Moonlit Blade Chapter " + (i + 1));
            task.setState(states[i]);
            task.setProgress(states[i] == 0 ? 4 : 0);
            task.setMax(states[i] == 0 ? 4 : 0);
            task.setCreateTime(new Date());
            tasks.add(task);
        }
        TaskManager.getInstance().insertInTx(tasks);
    }

    /** Drawer "download", then the comic's row on the downloads screen. */
    private TaskActivity openTasks() {
        DownloadServiceTest.bindDownloadService();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.download));
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView comics = downloads.findViewById(R.id.recycler);
        assertEquals(1, count(comics));
        click(comics, 0);
        return Robolectric.buildActivity(TaskActivity.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
    }

    private static void history(int index) {
        DatabaseMaster.instance().getSourceHistoryDao().insert(new SourceHistory(null, 1, 1, index, 0, "", 0L,
                System.currentTimeMillis() + index, 0L));
    }

    private static void click(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(RecyclerView list) {
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            rows.add(title.substring(title.length() - 1) + " " + ((TextView) row.findViewById(R.id.state)).getText());
        }
        return String.join(", ", rows);
    }

    /** Drags the row aside with the finger, as a user swipes it away. */
    private static void swipe(RecyclerView list, int position) {
        layout(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 45, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 460, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
