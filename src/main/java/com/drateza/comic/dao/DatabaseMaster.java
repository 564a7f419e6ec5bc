/*
 * Keeps a single app-wide DaoSession for the comic database and exposes its DAOs. instance()
 * returns the lazily created singleton, init opens the database once through a custom open helper,
 * and the getters delegate to the session, so init must run before any getter or they dereference
 * a null session. The helper decides what happens when the stored schema version differs from
 * SCHEMA_VERSION: a few exact version steps copy user rows into rebuilt tables, while any other
 * upgrade and every downgrade drop and recreate all tables empty.
 */
package com.drateza.comic.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

public class DatabaseMaster {

    private static DatabaseMaster sInstance;

    private Context mContext;

    private DaoSession mDaoSession;

    private DatabaseMaster() {

    }

    /**
     * Creates the object on the first call and returns that same object afterwards; since the
     * constructor is private, this is the only instance, which is why init can mix fields of this
     * and sInstance.
     */
    public static DatabaseMaster instance() {
        if (sInstance == null) {
            sInstance = new DatabaseMaster();
        }
        return sInstance;
    }

    /**
     * Runs its body only while no session exists, so repeat calls do nothing and later contexts
     * are not stored. getWritableDatabase is where the helper runs onCreate, onUpgrade or
     * onDowngrade, so any migration below happens synchronously inside this call.
     */
    public void init(Context context) {
        if (sInstance.mDaoSession == null) {
            mContext = context;

            // The database file name is fixed, and a null cursor factory selects the default
            // cursors.
            DaoMaster.OpenHelper helper = new MigrationOpenHelper(sInstance.mContext, "com.drateza.comic.db", null);
            DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
            sInstance.mDaoSession = daoMaster.newSession();
        }
    }

    /**
     * Each getter forwards to the session and throws NullPointerException if init has not run.
     */
    public FavoriteDao getFavoriteDao() {
        return mDaoSession.getFavoriteDao();
    }

    public HistoryDao getHistoryDao() {
        return mDaoSession.getHistoryDao();
    }

    public TagDao getTagDao() {
        return mDaoSession.getTagDao();
    }

    public SourceHistoryDao getSourceHistoryDao() {
        return mDaoSession.getSourceHistoryDao();
    }

    public SearchDao getSearchDao() {
        return mDaoSession.getSearchDao();
    }

    public TaskDao getTaskDao() {
        return mDaoSession.getTaskDao();
    }

    public DownloadDao getDownloadDao() {
        return mDaoSession.getDownloadDao();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Upgrade helper that keeps user rows for the version steps it knows, and resets everything
     * otherwise. A known step whose old rows cannot be copied empties the tables it rebuilds.
     */
    private static final class MigrationOpenHelper extends DaoMaster.OpenHelper {

        public MigrationOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Matches only exact old/new pairs, so a jump such as 5 to 7 is not chained through 5→6
         * and 6→7 but falls to the last branch, dropping and recreating every table empty. With
         * SCHEMA_VERSION 7, a database at version 6 takes the FAVORITE-only path.
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // 4→5 only adds the TAG table and leaves every other table and its rows as they are.
            if (oldVersion == 4 && newVersion == 5) {
                createTagTable(db);
            } else if (oldVersion == 4 && newVersion == 6) {
                createTagTable(db);
                migrateRecordTables(db);
            } else if (newVersion == 6 && oldVersion == 5) {
                migrateRecordTables(db);
            } else if (newVersion == 7 && oldVersion == 6) {
                migrateFavoriteTable(db);
            } else {
                DaoMaster.dropAllTables(db, true);
                onCreate(db);
            }
        }

        /**
         * 创建标签表
         *
         * @param db
         */
        void createTagTable(Database db) {
            // If creating the table throws, the catch drops and recreates all tables, so every
            // user row is lost, not only tags.
            try {
                TagDao.createTable(db, false);
            } catch (Exception ex) {
                DaoMaster.dropAllTables(db, true);
                onCreate(db);
            }
        }

        /**
         * Rebuilds FAVORITE, HISTORY and SOURCE_HISTORY for the new schema. Each table is read
         * fully into memory, then dropped, recreated and refilled. The old _id values are kept. If a
         * read or insert fails, the three tables are recreated empty.
         */
        void migrateRecordTables(Database db) {
            // A session local to this call, used only so the DAOs' insertInTx can write the copied
            // rows.
            DaoSession daoSession = new DaoMaster(db).newSession();
            Cursor cursor = null;
            try {
                String sql = "select * from FAVORITE";

                cursor = db.rawQuery(sql, null);

                List<Favorite> favorites = new ArrayList<>();
                // moveToFirst is false for an empty table, so the loop is skipped and an empty
                // list is inserted after the rebuild.
                if (cursor.moveToFirst()) {
                    do {
                        Favorite favorite = new Favorite();
                        // Columns are looked up by name, so their position in the old table does
                        // not matter.
                        favorite.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        favorite.setComicId(cursor.getInt(cursor.getColumnIndex("COMIC_ID")));
                        favorite.setCoverUrl(cursor.getString(cursor.getColumnIndex("COVER_URL")));
                        favorite.setTrackUrl(cursor.getString(cursor.getColumnIndex("TRACK_URL")));
                        favorite.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
                        favorite.setDesc(cursor.getString(cursor.getColumnIndex("DESC")));
                        favorite.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
                        favorite.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
                        favorite.setScore(cursor.getFloat(cursor.getColumnIndex("SCORE")));
                        favorite.setGenre(cursor.getString(cursor.getColumnIndex("GENRE")));
                        // Every migrated row gets a comic update time of 0 rather than a value
                        // read from the old table.
                        favorite.setComicUpdateTime(0L);
                        favorite.setCreateTime(cursor.getLong(cursor.getColumnIndex("CREATE_TIME")));

                        favorites.add(favorite);
                    } while (cursor.moveToNext());
                }

                // The cursor is closed before its table is dropped, so no open read remains on
                // FAVORITE while it is replaced.
                cursor.close();
                FavoriteDao.dropTable(db, true);
                // Recreated from the DAO's current definition, so the new columns exist before the
                // rows are written back.
                FavoriteDao.createTable(db, true);
                // insertInTx writes the whole list in one transaction; if it throws, control goes
                // to the catch with the table left empty.
                daoSession.getFavoriteDao().insertInTx(favorites);

                sql = "select * from HISTORY";
                cursor = db.rawQuery(sql, null);

                List<History> histories = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        History history = new History();
                        history.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        history.setComicId(cursor.getInt(cursor.getColumnIndex("COMIC_ID")));
                        history.setCoverUrl(cursor.getString(cursor.getColumnIndex("COVER_URL")));
                        history.setTrackUrl(cursor.getString(cursor.getColumnIndex("TRACK_URL")));
                        history.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
                        history.setDesc(cursor.getString(cursor.getColumnIndex("DESC")));
                        history.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
                        history.setIndex(cursor.getInt(cursor.getColumnIndex("INDEX")));
                        history.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
                        history.setScore(cursor.getFloat(cursor.getColumnIndex("SCORE")));
                        history.setGenre(cursor.getString(cursor.getColumnIndex("GENRE")));
                        history.setTags(cursor.getString(cursor.getColumnIndex("TAGS")));
                        history.setComicUpdateTime(0L);
                        history.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
                        histories.add(history);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                HistoryDao.dropTable(db, true);
                HistoryDao.createTable(db, true);
                daoSession.getHistoryDao().insertInTx(histories);

                sql = "select * from SOURCE_HISTORY";
                cursor = db.rawQuery(sql, null);

                List<SourceHistory> sourceHistories = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        SourceHistory sourceHistory = new SourceHistory();
                        sourceHistory.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        sourceHistory.setComicId(cursor.getInt(cursor.getColumnIndex("COMIC_ID")));
                        sourceHistory.setSourceId(cursor.getInt(cursor.getColumnIndex("SOURCE_ID")));
                        sourceHistory.setIndex(cursor.getInt(cursor.getColumnIndex("INDEX")));
                        sourceHistory.setPage(cursor.getInt(cursor.getColumnIndex("PAGE")));
                        sourceHistory.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
                        sourceHistory.setComicUpdateTime(0L);
                        sourceHistory.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
                        sourceHistory.setCreateTime(cursor.getLong(cursor.getColumnIndex("CREATE_TIME")));
                        sourceHistories.add(sourceHistory);
                    } while (cursor.moveToNext());
                }
                SourceHistoryDao.dropTable(db, true);
                SourceHistoryDao.createTable(db, true);
                daoSession.getSourceHistoryDao().insertInTx(sourceHistories);
            } catch (Exception ex) {
                // A failure at any point resets all three tables, including ones already refilled
                // earlier in this method; for example, an error reading SOURCE_HISTORY also
                // empties FAVORITE and HISTORY.
                ex.printStackTrace();
                FavoriteDao.dropTable(db, true);
                FavoriteDao.createTable(db, true);
                HistoryDao.dropTable(db, true);
                HistoryDao.createTable(db, true);
                SourceHistoryDao.dropTable(db, true);
                SourceHistoryDao.createTable(db, true);
            } finally {
                // Closes whichever cursor was open when an exception struck, or the SOURCE_HISTORY
                // cursor on success.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * 6→7: only FAVORITE is rebuilt, adding TAGS and a comic update time of 0. The other
         * tables are kept as they are. If a read or insert fails, FAVORITE is recreated empty.
         */
        void migrateFavoriteTable(Database db) {
            // Same read, drop, recreate and refill sequence as the record migration, limited to
            // FAVORITE.
            DaoSession daoSession = new DaoMaster(db).newSession();
            Cursor cursor = null;
            try {
                String sql = "select * from FAVORITE";

                cursor = db.rawQuery(sql, null);

                List<Favorite> favorites = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        Favorite favorite = new Favorite();
                        favorite.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        favorite.setComicId(cursor.getInt(cursor.getColumnIndex("COMIC_ID")));
                        favorite.setCoverUrl(cursor.getString(cursor.getColumnIndex("COVER_URL")));
                        favorite.setTrackUrl(cursor.getString(cursor.getColumnIndex("TRACK_URL")));
                        favorite.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
                        favorite.setDesc(cursor.getString(cursor.getColumnIndex("DESC")));
                        favorite.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
                        favorite.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
                        favorite.setScore(cursor.getFloat(cursor.getColumnIndex("SCORE")));
                        favorite.setGenre(cursor.getString(cursor.getColumnIndex("GENRE")));
                        // Old rows get an empty tag string, not null.
                        favorite.setTags("");
                        favorite.setComicUpdateTime(0L);
                        favorite.setCreateTime(cursor.getLong(cursor.getColumnIndex("CREATE_TIME")));

                        favorites.add(favorite);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                FavoriteDao.dropTable(db, true);
                FavoriteDao.createTable(db, true);
                daoSession.getFavoriteDao().insertInTx(favorites);
            } catch (Exception ex) {
                // Only FAVORITE is reset on failure; HISTORY, SOURCE_HISTORY and the other tables
                // keep their rows.
                ex.printStackTrace();
                FavoriteDao.dropTable(db, true);
                FavoriteDao.createTable(db, true);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Any downgrade, whatever the versions, discards all rows; the raw SQLiteDatabase is
         * wrapped because dropAllTables takes greenDAO's Database type.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DaoMaster.dropAllTables(new StandardDatabase(db), true);
            onCreate(db);
        }
    }
}
