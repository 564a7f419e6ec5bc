/*
 * Receives the task list, newly added tasks and deleted ids, plus progress, error and pause events
 * for single tasks keyed by their id.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.dao.Task;

import java.util.List;

public interface ITaskView extends IBaseView {
    void onLoadSuccess(List<Task> tasks);

    void onLoadFailed(Throwable e);

    void onTaskAdd(List<Task> tasks);

    void onTaskDeleteSuccess(List<Long> ids);

    void onTaskDeleteFail();

    void onTaskProcess(long taskId, int progress, int max);

    void onTaskError(long taskId);

    void onTaskPause(long taskId);
}
