package com.drateza.comic.manager;

import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.History;
import com.drateza.comic.dao.HistoryDao;

import java.util.List;

/**
 * Read comics, one row per origin comic id, with the chapter index read last.
 */
public class HistoryManager {

    private static HistoryManager instance;

    private HistoryDao historyDao;

    private HistoryManager() {
        historyDao = DatabaseMaster.instance().getHistoryDao();
    }

    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }

        return instance;
    }

    /**
     * Most recently read first.
     */
    public List<History> loadAll() {
        return historyDao.queryBuilder()
                .orderDesc(HistoryDao.Properties.UpdateTime)
                .list();
    }

    /**
     * Returns null when the comic was never read.
     */
    public History queryByComicId(int comicId) {
        return historyDao.queryBuilder()
                .where(HistoryDao.Properties.ComicId.eq(comicId))
                .limit(1)
                .unique();
    }

    public void insert(History history) {
        historyDao.insert(history);
    }

    public void update(History history) {
        historyDao.update(history);
    }

    public void delete(History history) {
        historyDao.delete(history);
    }
}
