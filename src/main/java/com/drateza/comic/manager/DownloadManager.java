package com.drateza.comic.manager;

import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.Download;
import com.drateza.comic.dao.DownloadDao;

import java.util.List;

/**
 * Comics that have downloaded chapters, one record per origin comic id.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private DownloadDao downloadDao;

    private DownloadManager() {
        downloadDao = DatabaseMaster.instance().getDownloadDao();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    /**
     * Newest first, as the downloads screen lists them.
     */
    public List<Download> loadAll() {
        return downloadDao.queryBuilder()
                .orderDesc(DownloadDao.Properties.CreateTime)
                .list();
    }

    /**
     * Returns null when the comic has no record.
     */
    public Download queryBy(int comicId) {
        return downloadDao.queryBuilder()
                .where(DownloadDao.Properties.ComicId.eq(comicId))
                .limit(1)
                .unique();
    }

    public void insert(Download download) {
        downloadDao.insert(download);
    }

    public void delete(Download download) {
        downloadDao.delete(download);
    }

    /**
     * Runs the writes in one database transaction.
     */
    public void runInTx(Runnable runnable) {
        DatabaseMaster.instance().getDaoSession().runInTx(runnable);
    }
}
