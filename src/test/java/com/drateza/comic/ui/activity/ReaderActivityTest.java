/*
 * Robolectric tests of the reader screen: opening a chapter from the detail list, resuming at a
 * saved page, keeping the chapter across rotation, applying the reader settings result, and moving
 * to the next or previous chapter, whether online or downloaded. The helpers build a reader from
 * an intent and wait for its pages. They read the page adapter's data, fetch the single
 * SourceHistory row and send synthetic finger drags. Most tests run against comic 1, whose detail
 * list shows three chapters, and check what the reader records in history after each move.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.model.Comic;
import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Reading a chapter. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends AppTestBase {

    private static ReaderActivity read(Intent intent) {
        // setup() takes the activity through create, start and resume before the page list is
        // polled.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // The page list can still be empty when setup returns, so this polls until at least one
        // page is bound; the layout pass then attaches children for later lookups by position.
        waitFor(() -> count(pages(reader)) > 0);
        layout(pages(reader));
        return reader;
    }

    private static RecyclerView pages(ReaderActivity reader) {
        return reader.findViewById(R.id.pages);
    }

    private static List<?> urls(ReaderActivity reader) {
        // The adapter's data list holds one entry per page in display order, and tests match its
        // toString against path endings.
        return ((BaseQuickAdapter<?, ?>) pages(reader).getAdapter()).getData();
    }

    /** The one SourceHistory row: the reader keeps one per comic and source. */
    private static SourceHistory lastRead() {
        // get(0) throws on an empty table, so callers must first let the reader record a row.
        return DatabaseMaster.instance().getSourceHistoryDao().loadAll().get(0);
    }

    /** A finger drag over the pages: down, a move by `by` pixels, and a late lift (no fling). */
    private static void drag(RecyclerView list, float by) {
        // All three events share one down time. The lift comes 1000 ms after the press, so the
        // velocity is low and no fling starts.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        // The move shifts both x and y by `by`, so one helper works for vertical and horizontal
        // lists; a negative value drags up and left.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + by, 400 + by, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 400 + by, 400 + by, 0));
    }

    /** Drags on past the last page, once the shown pages have their images and the last is in view. */
    private static void dragPastTheEnd(RecyclerView list) {
        // Each poll scrolls and lays out again, because images arrive later. It passes only when
        // every attached child, each an ImageView, has a drawable and the list cannot scroll
        // further down.
        waitFor(() -> {
            list.scrollToPosition(count(list) - 1);
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((ImageView) list.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return !list.canScrollVertically(1);
        });
        // Moves the finger up 300 px at the end of the list, pulling beyond the last page.
        drag(list, -300);
    }

    @Test
    public void chapterTappedInTheListShowsItsPagesAndRecordsTheHistoryTheListMarks() {
        // The detail screen for comic 1 is opened the way the library opens it, and its chapter
        // list is awaited.
        ActivityController<DetailActivity> detail = DetailActivityTest.start(
                new Intent().putExtra("Comic", DetailActivityTest.entry(1, "Moonlit Blade")));
        RecyclerView chapters = detail.get().findViewById(R.id.recyclerview);
        waitFor(() -> count(chapters) == 3);
        layout(chapters);
        // Newest first: position 1 is chapter 2.
        chapters.getChildAt(1).performClick();
        // The tap started the reader; its intent is taken from the detail activity and used to
        // build the reader.
        ReaderActivity reader = read(shadowOf(detail.get()).getNextStartedActivity());

        assertEquals(4, count(pages(reader)));
        // Chapter 2 has four pages, and its first page path ends with comic 1, chapter 2, page 1.
        assertTrue(urls(reader).get(0).toString().endsWith("/images/pages/1/2/1.png"));
        // The history stores the chapter's index 2, not the list position 1 that was tapped.
        assertEquals(2, (int) HistoryManager.getInstance().queryByComicId(1).getIndex());
        SourceHistory read = lastRead();
        // The order is comic id, source id, chapter index, page; the reader opens at page 0.
        assertEquals(Arrays.asList(1, 1, 2, 0), Arrays.asList(read.getComicId(), read.getSourceId(), read.getIndex(), read.getPage()));

        // Back on the list, the chapter just read is the one marked.
        detail.pause().stop().restart().start().resume();
        layout(chapters);
        // Only position 1 (chapter 2) is marked, not position 0 (the newest chapter).
        assertTrue(DetailActivityTest.marked(chapters, 1) && !DetailActivityTest.marked(chapters, 0));
    }

    /** The reader opened at a position of the comic's chapters, as the chapter list opens it. */
    private static Intent chapter(int comicId, int position) {
        // Blocks on the first emission so the intent carries the same Comic the detail list would
        // pass.
        Comic comic = new RestClient().create().getComic(comicId).toBlocking().first();
        // ChapterIndex is a list position, so chapter(1, 1) opens chapter 2.
        return new Intent().putExtra("Comic", comic).putExtra("OriginComicId", comicId).putExtra("ChapterIndex", position);
    }

    @Test
    public void scrollModeOpensAtTheSavedPage() {
        long now = System.currentTimeMillis();
        // A saved row for comic 1, chapter 2, at page 2, written before the reader starts.
        DatabaseMaster.instance().getSourceHistoryDao().insert(new SourceHistory(null, 1, 1, 2, 2, "Chapter 2", 0L, now, now));
        RecyclerView list = pages(read(chapter(1, 1)));
        // Waits for the first visible child's image before reading the position, so the check runs
        // after the reader has placed the list.
        waitFor(() -> {
            layout(list);
            return ((ImageView) list.getChildAt(0)).getDrawable() != null;
        });
        // Position 2 is the third page, matching the saved zero-based page 2.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void turningTheDeviceKeepsTheChapterShown() {
        // The controller is kept, not just the activity, so a configuration change can be sent
        // later.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, chapter(1, 1)).setup();
        waitFor(() -> count(pages(controller.get())) > 0);
        dragPastTheEnd(pages(controller.get()));
        // Dragging past the end of chapter 2 moves to chapter 3 and records index 3.
        waitFor(() -> (int) lastRead().getIndex() == 3);
        // Switches the resource qualifiers to landscape; configurationChange then applies them to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        waitFor(() -> count(pages(controller.get())) > 0);
        // After turning, the reader shows chapter 3 again, not chapter 2 from its intent.
        assertTrue(urls(controller.get()).get(0).toString().endsWith("/images/pages/1/3/1.png"));
        assertEquals(3, (int) lastRead().getIndex());
    }

    @Test
    public void settingsResultIsSavedAndApplied() {
        ReaderActivity reader = read(chapter(1, 0));
        // By default the pages scroll vertically.
        assertTrue(pages(reader).getLayoutManager().canScrollVertically());

        // The menu item starts ReaderSettingsActivity. Its intent is handed back with the result
        // later so the reader can match the request.
        shadowOf(reader).clickMenuItem(R.id.reader_settings);
        Intent request = shadowOf(reader).getNextStartedActivity();
        ReaderSettingsActivity settings = Robolectric.buildActivity(ReaderSettingsActivity.class, request).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_rotation)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_direction)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.spinner_mode)).setSelection(1);
        ((CompoundButton) settings.findViewById(R.id.switch_custom)).setChecked(true);
        SeekBar brightness = settings.findViewById(R.id.seekBar);
        // Half of the maximum gives the brightness of 0.5 checked at the end.
        brightness.setProgress(brightness.getMax() / 2);
        layout(settings.getWindow().getDecorView());
        waitFor(() -> true);
        settings.findViewById(R.id.confirm).performClick();
        assertTrue(settings.isFinishing());
        // 10000 is the result code the settings screen sets, and it is passed on unchanged to the
        // reader.
        assertEquals(10000, shadowOf(settings).getResultCode());
        shadowOf(reader).receiveResult(request, 10000, shadowOf(settings).getResultIntent());

        PreferenceManagerWrapper prefs = PreferenceManagerWrapper.instance(reader);
        // Saved: landscape, right to left, one page at a time.
        assertEquals(Arrays.asList(0, 2, 2), Arrays.asList(prefs.getScreenOrientation(), prefs.getReadOrientation(), prefs.readMode()));
        // A saved screen orientation of 0 makes the reader request landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        LinearLayoutManager manager = (LinearLayoutManager) pages(reader).getLayoutManager();
        // Right to left shows as a horizontal, reversed layout.
        assertTrue(manager.canScrollHorizontally() && manager.getReverseLayout());
        // One page at a time attaches a fling listener to the list.
        assertNotNull(pages(reader).getOnFlingListener());
        assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void chaptersLoadOnlineOrDownloadedAndFollowOnDragsPastTheEnds() throws Exception {
        // Chapter 3 is downloaded: its finished task and its page files in the download folder.
        Task task = new Task(null, 1, 1, "PaperLeaf", 3, "3", "Chapter 3", null, 2, 2, 0, new Date(), new Date());
        TaskManager.getInstance().insertInTx(Collections.singletonList(task));
        // The folder Download uses for chapter 3, turned from its document URI into a File path.
        File folder = new File(Download.getChapterDir(1, 1, 3).getUri().getPath());
        // 002.png is created before 001.png, so the check that the first page ends with /001.png
        // shows the pages are ordered by name, not by creation order.
        assertTrue(new File(folder, "002.png").createNewFile() && new File(folder, "001.png").createNewFile());

        ReaderActivity reader = read(chapter(1, 1));
        RecyclerView list = pages(reader);
        dragPastTheEnd(list);
        // The downloaded chapter has two pages, one per file created above.
        waitFor(() -> urls(reader).size() == 2);
        assertTrue(urls(reader).get(0).toString().endsWith("/001.png"));
        assertEquals(3, (int) lastRead().getIndex());

        // Back from the first page: the previous chapter at its last page.
        waitFor(() -> {
            list.scrollToPosition(0);
            layout(list);
            // Scrolls back to the top until the list can no longer scroll up.
            return !list.canScrollVertically(-1);
        });
        // A positive drag pulls down past the first page.
        drag(list, 300);
        waitFor(() -> urls(reader).size() == 4);
        assertTrue(urls(reader).get(0).toString().endsWith("/images/pages/1/2/1.png"));
        // Chapter 2 is reopened at page 3, the last of its four zero-based pages.
        assertEquals(Arrays.asList(2, 3), Arrays.asList(lastRead().getIndex(), lastRead().getPage()));

        // A chapter that fails to load (comic 7 is gone) toasts load_failed.
        Comic gone = DetailActivityTest.entry(7, "Lost Signal");
        // A single blank Chapter gives the reader something to open for a comic that fails to
        // load.
        gone.chapters = new ArrayList<>(Collections.singletonList(new Chapter()));
        Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("Comic", gone)).setup();
        // The toast is checked through the first reader's resources; the second activity is not
        // kept.
        waitFor(() -> reader.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
