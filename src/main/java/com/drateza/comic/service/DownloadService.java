/*
 * Runs each queued Task on a single worker thread: it fetches the chapter's page list, empties the
 * chapter folder, then writes the pages one by one into numbered files. The static sTasks map is
 * the state shared by start commands, the binder and the worker. Each state change is made under
 * the map's lock, and progress is saved only while the map still holds that same task object, so a
 * pause or onDestroy makes the worker stop at its next check. The service stops itself once the
 * map is empty.
 */
package com.drateza.comic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.Task;
import com.drateza.comic.log.Logger;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.rx.RxEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads queued chapter tasks one at a time on a worker thread. Each page is saved in the
 * chapter folder as 001, 002... (plus the image type's extension), so the folder keeps the page
 * order. Task states follow TaskActivity: 0 finished, 1 paused, 3 downloading, 4 queued, 5 failed.
 * Every change is saved and posted on RxBus with the task as content: 140 progress, 141 error,
 * 142 pause.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    private static final String EXTRA_TASKS = "TASKS";

    public static final int EVENT_PROCESS = 140;
    public static final int EVENT_ERROR = 141;
    public static final int EVENT_PAUSE = 142;

    /** Tasks queued or running, by id. A task taken out of this map stops at its next page. */
    private static final Map<Long, Task> sTasks = new ConcurrentHashMap<>();

    private final DownloadServiceBinder mBinder = new DownloadServiceBinder();
    private ExecutorService mExecutor;
    private IApiService mApiService;
    private OkHttpClient mClient;
    /**
     * Written by onStartCommand on the main thread and read by stopIfIdle on the worker thread,
     * hence volatile.
     */
    private volatile int mLastStartId;

    public static Intent createIntent(Context context, Task task) {
        ArrayList<Task> tasks = new ArrayList<>();
        tasks.add(task);
        return createIntent(context, tasks);
    }

    public static Intent createIntent(Context context, ArrayList<Task> tasks) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_TASKS, tasks);
        return intent;
    }

    public static boolean hasRunningTask() {
        return !sTasks.isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
        mApiService = new RestClient().create();
        mClient = new OkHttpClient();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that stopSelf(int) stops the service only if no newer start request has come in
        // since.
        mLastStartId = startId;
        ArrayList<Task> tasks = intent == null ? null : (ArrayList<Task>) intent.getSerializableExtra(EXTRA_TASKS);
        if (tasks != null) {
            for (Task task : tasks) {
                enqueue(task);
            }
        }
        // A start that leaves the map empty, for example one with no tasks, stops the service at
        // once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the map makes a running download find its task gone at the next update and
        // return without saving; shutdownNow drops the jobs still waiting in the executor.
        sTasks.clear();
        mExecutor.shutdownNow();
    }

    /**
     * Takes the task out of the queue, or stops it after the page being fetched. Either way it is
     * saved and posted as paused (1).
     */
    public void removeDownload(long taskId) {
        // Uses the same lock as update and the error path, so the worker cannot save progress or
        // an error for this task once it is marked paused.
        synchronized (sTasks) {
            Task task = sTasks.remove(taskId);
            if (task != null) {
                task.setState(1);
                save(task, EVENT_PAUSE);
            }
        }
    }

    /** A task already queued or running is not queued again. */
    private void enqueue(Task task) {
        synchronized (sTasks) {
            if (sTasks.containsKey(task.getId())) {
                return;
            }
            sTasks.put(task.getId(), task);
            task.setState(4);
            TaskManager.getInstance().update(task);
        }
        // The job runs outside the lock; a task paused before the worker reaches it is skipped by
        // download's first check.
        mExecutor.execute(() -> {
            try {
                download(task);
            } finally {
                // The two-argument remove drops the entry only if it still maps to this object, so
                // a newer Task with the same id, queued after a pause, stays in place.
                sTasks.remove(task.getId(), task);
                stopIfIdle();
            }
        });
    }

    private void download(Task task) {
        if (sTasks.get(task.getId()) != task) {
            return;
        }
        try {
            // Blocks the worker thread until the chapter and its page URLs arrive; any error goes
            // to the catch below, which marks the task failed (5).
            Chapter chapter = mApiService.getChapter(task.getSourceId(), task.getIndex()).toBlocking().first();
            List<String> pages = chapter.pages;
            int progress = 0;
            int max = pages.size();
            DocumentFile dir = Download.getChapterDir(task.getComicId(), task.getSourceId(), task.getIndex());
            if (dir == null) {
                throw new IOException("no chapter folder");
            }
            // A download that runs again starts from an empty folder.
            for (DocumentFile file : dir.listFiles()) {
                file.delete();
            }
            // The first update records max before any page is fetched; for a chapter with no
            // pages, progress 0 equals max 0, so the task is saved as finished (0) and the loop
            // never runs.
            if (!update(task, progress, max)) {
                return;
            }
            while (progress < max) {
                savePage(task, pages.get(progress), dir, progress + 1);
                progress++;
                // Checked after every page, so a pause takes effect once the current page has been
                // written.
                if (!update(task, progress, max)) {
                    return;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "task %s failed: %s", task.getId(), e);
            synchronized (sTasks) {
                // A task that was paused or cleared while its request failed keeps its paused
                // state and is not marked failed.
                if (sTasks.get(task.getId()) == task) {
                    task.setState(5);
                    save(task, EVENT_ERROR);
                }
            }
        }
    }

    private void savePage(Task task, String url, DocumentFile dir, int number) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        // The task's track URL, when set, is sent as the Referer of every page request.
        if (!TextUtils.isEmpty(task.getTrackUrl())) {
            builder.header("Referer", task.getTrackUrl());
        }
        // try-with-resources closes the response, and with it the body stream, on every path,
        // including the IOExceptions thrown below.
        try (Response response = mClient.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            MediaType type = body.contentType();
            // With no Content-Type the page is stored as image/png; otherwise parameters are
            // dropped, e.g. "image/jpeg; charset=x" becomes "image/jpeg".
            String mimeType = type == null ? "image/png" : type.type() + "/" + type.subtype();
            // "%03d" pads to three digits: page 7 becomes "007", while page 1234 stays "1234"; the
            // document provider may append the extension for the MIME type.
            DocumentFile file = dir.createFile(mimeType, String.format(Locale.US, "%03d", number));
            if (file == null) {
                throw new IOException("can't create page " + number);
            }
            try (InputStream in = body.byteStream();
                 OutputStream out = getContentResolver().openOutputStream(file.getUri())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * Saves and posts the progress: state 0 when progress reaches max, otherwise 3. Returns false,
     * saving nothing, when the task was taken out meanwhile.
     */
    private boolean update(Task task, int progress, int max) {
        synchronized (sTasks) {
            if (sTasks.get(task.getId()) != task) {
                return false;
            }
            task.setProgress(progress);
            task.setMax(max);
            // For example, progress 12 of max 20 saves state 3, and progress 20 of 20 saves state
            // 0.
            task.setState(progress == max ? 0 : 3);
            save(task, EVENT_PROCESS);
            return true;
        }
    }

    private void save(Task task, int event) {
        task.setUpdateTime(new Date());
        TaskManager.getInstance().update(task);
        RxBus.getInstance().post(new RxEvent(event, task));
    }

    private void stopIfIdle() {
        if (sTasks.isEmpty()) {
            // stopSelf(mLastStartId) is ignored when a newer start id has arrived, so a start
            // request that races with the finish of the last task keeps the service alive.
            stopSelf(mLastStartId);
        }
    }

    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
