/*
 * Receives the results of the detail screen's work: the loaded comic, tasks added for download and
 * the server's reply to a report, each with a matching failure callback.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.dao.Task;
import com.drateza.comic.model.Comic;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public interface IDetailView extends IBaseView {
    void onDetailLoadSuccess(Comic comic);

    void onDetailLoadFailed(Throwable t);

    void onTaskAddSuccess(ArrayList<Task> tasks);

    void onTaskAddFailed(Throwable t);

    void onReportedMangaSuccess(ResponseBody body);

    void onReportedMangaFailed(Throwable e);
}
