/*
 * Drives a download end to end under Robolectric. The detail screen loads three chapters, and its
 * download menu opens the chapter picker. The two picked chapters come back as a result, and the
 * detail screen then starts DownloadService. The service is created by hand and its binder handed
 * to the app's bound connections (bindDownloadService), and each queued start is delivered with
 * deliverStart. sService and sStartId are static state shared by these helpers, and stopService
 * clears it after each test.
 */
package com.drateza.comic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.activity.ChapterActivity;
import com.drateza.comic.ui.activity.DetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Chapters picked through the detail screen's download item are downloaded by DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTestBase {
    /**
     * The service instance that bindDownloadService created; null when none is running.
     */
    private static DownloadService sService;
    /**
     * Incremented for each delivered start, so onStartCommand gets a new start id on every call,
     * as it does on the platform.
     */
    private static int sStartId;

    @Test
    public void downloadFromDetailMenu() {
        bindDownloadService();
        Comic comic = new Comic();
        comic.comicId = 1;
        comic.name = "Moonlit Blade";
        // On the platform the screen is laid out in the step that resumes it, before a network
        // answer can be handled; Robolectric idles between the steps, so io work waits till then.
        CountDownLatch visible = new CountDownLatch(1);
        // A cached pool gives each io task its own thread, so tasks blocked on the latch do not
        // hold back one another.
        Executor held = Executors.newCachedThreadPool();
        // While the activity is being set up, every io task waits on the latch before it runs, so
        // network answers arrive only after the screen has been laid out.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(run -> held.execute(() -> {
            try {
                visible.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run.run();
        })));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("Comic", comic)).setup().get();
        // The hook is reset before the latch is released, so later io work runs on the normal
        // scheduler while the tasks already scheduled go on after countDown.
        RxJavaHooks.reset();
        visible.countDown();
        RecyclerView chapters = detail.findViewById(R.id.recyclerview);
        waitFor(() -> count(chapters) == 3);

        shadowOf(detail).clickMenuItem(R.id.download);
        // Idling runs the posted menu handling, so the picker's start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // This intent is used twice: to build the picker and to route its result back to the
        // request it answers.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        ChapterActivity chapterActivity = Robolectric.buildActivity(ChapterActivity.class, pick.intent).setup().get();
        ListView list = chapterActivity.findViewById(R.id.chapters);
        // Laying out the list creates its rows, so getChildAt returns views to click.
        layout(list);
        // Newest first, as the chapters tab lists them: chapter 3, then chapter 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // With newest first, position 2 is chapter 1, and position 0 was chapter 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        chapterActivity.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chapterActivity).getResultCode());
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chapterActivity).getResultIntent());

        // The detail screen starts the service asynchronously, so the test waits for the request
        // to be queued.
        waitFor(() -> shadowOf(detail).peekNextStartedService() != null);
        assertEquals(detail.getString(R.string.task_add_success), ShadowToast.getTextOfLatestToast());
        deliverStart();
        // The test waits until both new tasks are marked finished.
        waitFor(() -> TaskManager.getInstance().listByComicId(1).stream().filter(Task::isFinish).count() == 2);
        List<Task> tasks = TaskManager.getInstance().listByComicId(1);
        // Tasks come back as chapter 1, then chapter 3, and chapter 3's task finished with all 4
        // of its pages.
        assertEquals("1 3 4/4", tasks.get(0).getIndex() + " " + tasks.get(1).getIndex() + " " + tasks.get(1).getProgress() + "/" + tasks.get(1).getMax());
        // Chapter 1's task has the lower id even though chapter 3 was picked first.
        assertTrue(tasks.get(0).getId() < tasks.get(1).getId());
        assertEquals("Moonlit Blade", DownloadManager.getInstance().queryBy(1).getTitle());
        // The chapter's folder holds one file per page, named by a three-digit page number.
        assertEquals("[001.png, 002.png, 003.png, 004.png]", names(Download.getChapterDir(1, 1, 3)));
        // The chapters tab marks the chapters it has just queued.
        layout(chapters);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Positions 0 to 2 are chapters 3, 2 and 1, so "+-+" means chapters 3 and 1 are marked
            // and chapter 2 is not.
            marks.append(chapters.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mark).getVisibility() == View.VISIBLE ? "+" : "-");
        }
        assertEquals("+-+", marks.toString());
        // The picker offers again only the chapter not queued yet.
        shadowOf(detail).clickMenuItem(R.id.download);
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = Robolectric.buildActivity(ChapterActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get().findViewById(R.id.chapters);
        assertEquals("1 Chapter 2: Silver Night", again.getCount() + " " + again.getItemAtPosition(0));
    }

    @After
    public void stopService() {
        // Resetting here also covers a test that failed before its own reset of the io hook.
        RxJavaHooks.reset();
        destroyService();
    }

    public static void destroyService() {
        // The null check makes repeated calls do nothing once the service is gone.
        if (sService != null) {
            sService.onDestroy();
            sService = null;
        }
    }

    /** Creates DownloadService, as the platform does for the app's bindService, and hands its binder to the app. */
    public static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        // create() runs onCreate; the idle that follows lets main-looper work posted during
        // creation run before the binder is handed out.
        sService = Robolectric.buildService(DownloadService.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every connection the app registered through bindService receives the service's binder,
        // standing in for the platform's bind.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, DownloadService.class), sService.onBind(intent));
        }
        // Clearing the recorded starts means a later getNextStartedService returns only starts
        // made after binding.
        shadowOf(app).clearStartedServices();
    }

    /** Holds the service's worker until the latch is released, so that a test acts while tasks wait. */
    public static CountDownLatch holdWorker() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The service's private executor field is read by reflection.
        Field executor = DownloadService.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((Executor) executor.get(sService)).execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** Delivers the latest startService to the service, through a parcel as the platform does. */
    public static void deliverStart() {
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back gives the service a separate copy, as
        // a start that crosses a process boundary would.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        sService.onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, ++sStartId);
        // recycle returns the parcel to the pool once the intent has been read from it.
        parcel.recycle();
    }

    /** The names of the files in a folder, sorted. */
    public static String names(DocumentFile dir) {
        List<String> names = new ArrayList<>();
        for (DocumentFile file : dir.listFiles()) {
            names.add(file.getName());
        }
        // Sorting with a null comparator uses the names' natural order, so the result does not
        // depend on listing order.
        names.sort(null);
        return names.toString();
    }
}
