/*
 * Holds one DAO per entity for a single unit of work. The constructor copies each DAO
 * configuration from the map built by DaoMaster, gives the copy its own identity cache of the
 * requested type, builds the DAO on it and registers it under its entity class. The getters then
 * expose those fixed DAOs, and clear empties every cache.
 */
package com.drateza.comic.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies; the identity caches live on these, which is why clear works through the
     * configurations rather than the DAOs.
     */
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig historyDaoConfig;
    private final DaoConfig sourceHistoryDaoConfig;
    private final DaoConfig searchDaoConfig;
    private final DaoConfig downloadDaoConfig;
    private final DaoConfig taskDaoConfig;
    private final DaoConfig tagDaoConfig;

    private final FavoriteDao favoriteDao;
    private final HistoryDao historyDao;
    private final SourceHistoryDao sourceHistoryDao;
    private final TaskDao taskDao;
    private final SearchDao searchDao;
    private final DownloadDao downloadDao;
    private final TagDao tagDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);
        // Cloned so this session's identity cache is separate from other sessions built from the
        // same map; the map must hold an entry for every DAO class, or get returns null and clone
        // throws.
        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);
        historyDaoConfig=daoConfigMap.get(HistoryDao.class).clone();
        historyDaoConfig.initIdentityScope(type);
        sourceHistoryDaoConfig = daoConfigMap.get(SourceHistoryDao.class).clone();
        sourceHistoryDaoConfig.initIdentityScope(type);
        searchDaoConfig = daoConfigMap.get(SearchDao.class).clone();
        searchDaoConfig.initIdentityScope(type);
        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);
        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        taskDaoConfig.initIdentityScope(type);
        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        historyDao = new HistoryDao(historyDaoConfig, this);
        sourceHistoryDao = new SourceHistoryDao(sourceHistoryDaoConfig, this);
        taskDao = new TaskDao(taskDaoConfig, this);
        searchDao = new SearchDao(searchDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        // Maps each entity class to its DAO so the base session's generic calls that take an
        // entity object can find the matching DAO.
        registerDao(Favorite.class, favoriteDao);
        registerDao(History.class, historyDao);
        registerDao(SourceHistory.class, sourceHistoryDao);
        registerDao(Task.class, taskDao);
        registerDao(Search.class, searchDao);
        registerDao(Download.class, downloadDao);
        registerDao(Tag.class, tagDao);
    }

    /**
     * Drops cached entities in all seven scopes, so later loads read current rows from the
     * database instead of returning previously loaded objects.
     */
    public void clear() {
        favoriteDaoConfig.clearIdentityScope();
        historyDaoConfig.clearIdentityScope();
        sourceHistoryDaoConfig.clearIdentityScope();
        taskDaoConfig.clearIdentityScope();
        searchDaoConfig.clearIdentityScope();
        downloadDaoConfig.clearIdentityScope();
        tagDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the same DAO instance for the whole life of the session.
     */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public HistoryDao getHistoryDao() {
        return historyDao;
    }

    public SourceHistoryDao getSourceHistoryDao() {
        return sourceHistoryDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public SearchDao getSearchDao() {
        return searchDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }
}
