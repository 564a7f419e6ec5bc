package com.drateza.comic.manager;

import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.Task;
import com.drateza.comic.dao.TaskDao;

import java.util.List;

/**
 * Chapter download tasks, keyed by the origin comic id, the source (mirror) id and the chapter
 * index.
 */
public class TaskManager {

    private static TaskManager instance;

    private TaskDao taskDao;

    private TaskManager() {
        taskDao = DatabaseMaster.instance().getTaskDao();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }

        return instance;
    }

    /**
     * The task of one chapter of one source, or null when there is none.
     */
    public Task loadUnion(int comicId, int sourceId, int index) {
        return taskDao.queryBuilder()
                .where(TaskDao.Properties.ComicId.eq(comicId),
                        TaskDao.Properties.SourceId.eq(sourceId),
                        TaskDao.Properties.Index.eq(index))
                .limit(1)
                .unique();
    }

    /**
     * All tasks of a comic, grouped by source and in chapter order.
     */
    public List<Task> listByComicId(int comicId) {
        return taskDao.queryBuilder()
                .where(TaskDao.Properties.ComicId.eq(comicId))
                .orderAsc(TaskDao.Properties.SourceId, TaskDao.Properties.Index)
                .list();
    }

    /**
     * Each task gets its new id.
     */
    public void insertInTx(List<Task> tasks) {
        taskDao.insertInTx(tasks);
    }

    public void update(Task task) {
        taskDao.update(task);
    }

    public void delete(Task task) {
        taskDao.delete(task);
    }

    /**
     * Removes every task of the comic.
     */
    public void delete(int comicId) {
        taskDao.deleteInTx(listByComicId(comicId));
    }
}
