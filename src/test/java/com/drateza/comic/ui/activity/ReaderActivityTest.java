package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** J14 reading a chapter. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends AppTestBase {

    private static ReaderActivity read(Intent intent) {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitFor(() -> count(pages(reader)) > 0);
        layout(pages(reader));
        return reader;
    }

    private static RecyclerView pages(ReaderActivity reader) {
        return reader.findViewById(R.id.pages);
    }

    private static List<?> urls(ReaderActivity reader) {
        return ((BaseQuickAdapter<?, ?>) pages(reader).getAdapter()).getData();
    }

    private static SourceHistory lastRead(int comicId) {
        return DatabaseMaster.instance().getSourceHistoryDao().queryBuilder()
                .where(com.drateza.comic.dao.SourceHistoryDao.Properties.ComicId.eq(comicId)).unique();
    }

    /** A finger drag over the pages, forward (up or left) or back. */
    private static void drag(RecyclerView list, boolean forward) {
        long t = SystemClock.uptimeMillis();
        float from = 400, to = forward ? 100 : 700;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, to, to, 0));
    }

    @Test
    public void chapterTappedInTheListShowsItsPagesAndRecordsTheHistoryTheListMarks() {
        ActivityController<DetailActivity> detail = DetailActivityTest.start(new Intent(RuntimeEnvironment.getApplication(),
                DetailActivity.class).putExtra("Comic", DetailActivityTest.entry(1, "Moonlit Blade")));
        RecyclerView chapters = detail.get().findViewById(R.id.recyclerview);
        waitFor(() -> count(chapters) == 3);
        layout(chapters);
        // Newest first: position 1 is chapter 2.
        chapters.findViewHolderForAdapterPosition(1).itemView.performClick();
        ReaderActivity reader = read(shadowOf(detail.get()).getNextStartedActivity());

        assertEquals(4, count(pages(reader)));
        assertTrue(urls(reader).get(0).toString().endsWith("/images/pages/1/2/1.png"));
        assertEquals("Chapter 2: Silver Night", reader.getTitle().toString());
        assertNotNull(pages(reader).findViewHolderForAdapterPosition(0));
        assertEquals(2, (int) HistoryManager.getInstance().queryByComicId(1).getIndex());
        SourceHistory read = lastRead(1);
        assertEquals(1, (int) read.getSourceId());
        assertEquals(2, (int) read.getIndex());
        assertEquals(0, (int) read.getPage());

        // Back on the list, the chapter just read is the one marked.
        detail.pause().stop().restart().start().resume();
        layout(chapters);
        int cell = ContextCompat.getColor(reader, R.color.chapter_cell);
        assertTrue(((ColorDrawable) chapters.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor() != cell);
        assertEquals(cell, ((ColorDrawable) chapters.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    /** The reader opened at a position of the comic's chapters, as the chapter list opens it. */
    private static ReaderActivity read(int comicId, int position) {
        Comic comic = new RestClient().create().getComic(comicId).toBlocking().first();
        return read(new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.readerMode())
                .putExtra("Comic", comic).putExtra("OriginComicId", comicId).putExtra("ChapterIndex", position));
    }

    @Test
    public void settingsResultIsSavedAndApplied() {
        ReaderActivity reader = read(1, 0);
        LinearLayoutManager manager = (LinearLayoutManager) pages(reader).getLayoutManager();
        assertEquals(LinearLayoutManager.VERTICAL, manager.getOrientation());

        shadowOf(reader).clickMenuItem(R.id.reader_settings);
        Intent request = shadowOf(reader).getNextStartedActivity();
        ReaderSettingsActivity settings = Robolectric.buildActivity(ReaderSettingsActivity.class, request).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_rotation)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_direction)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.spinner_mode)).setSelection(1);
        ((android.widget.CompoundButton) settings.findViewById(R.id.switch_custom)).setChecked(true);
        ((android.widget.SeekBar) settings.findViewById(R.id.seekBar)).setProgress(
                ((android.widget.SeekBar) settings.findViewById(R.id.seekBar)).getMax() / 2);
        layout(settings.getWindow().getDecorView());
        waitFor(() -> true);
        settings.findViewById(R.id.confirm).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(10000, shadowOf(settings).getResultCode());
        shadowOf(reader).receiveResult(request, 10000, shadowOf(settings).getResultIntent());

        PreferenceManagerWrapper prefs = PreferenceManagerWrapper.instance(reader);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs.getScreenOriention());
        assertEquals(PreferenceManagerWrapper.READER_TURN_RTL, prefs.getReadOrientation());
        assertEquals(PreferenceManagerWrapper.READ_MODE_PAGE, prefs.readMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        manager = (LinearLayoutManager) pages(reader).getLayoutManager();
        assertEquals(LinearLayoutManager.HORIZONTAL, manager.getOrientation());
        assertTrue(manager.getReverseLayout());
        assertNotNull(pages(reader).getOnFlingListener());
        assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void chaptersLoadOnlineOrDownloadedAndFollowOnDragsPastTheEnds() throws Exception {
        // Chapter 3 is downloaded: its finished task and its page files in the download folder.
        Task task = new Task(null, 1, 1, "PaperLeaf", 3, "3", "Chapter 3", null, 2, 2, 0, new Date(), new Date());
        TaskManager.getInstance().insertInTx(Collections.singletonList(task));
        File folder = new File(Download.getChapterDir(1, 1, 3).getUri().getPath());
        assertTrue(new File(folder, "002.png").createNewFile() && new File(folder, "001.png").createNewFile());

        ReaderActivity reader = read(1, 1);
        RecyclerView list = pages(reader);
        list.scrollToPosition(3);
        layout(list);
        drag(list, true);
        waitFor(() -> urls(reader).size() == 2);
        assertTrue(urls(reader).get(0).toString().endsWith("/001.png"));
        assertEquals(3, (int) lastRead(1).getIndex());

        // Back from the first page: the previous chapter at its last page.
        layout(list);
        drag(list, false);
        waitFor(() -> urls(reader).size() == 4);
        assertTrue(urls(reader).get(0).toString().endsWith("/images/pages/1/2/1.png"));
        assertEquals(2, (int) lastRead(1).getIndex());
        assertEquals(3, (int) lastRead(1).getPage());

        // A chapter that fails to load (comic 7 is gone) toasts load_failed.
        Comic gone = DetailActivityTest.entry(7, "Lost Signal");
        gone.chapters = new ArrayList<>(Collections.singletonList(new Chapter()));
        Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("Comic", gone)).setup();
        waitFor(() -> reader.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
