package com.drateza.comic.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drateza.comic.AppTestBase;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J25: the database the app opens at start, and its upgrade paths from older versions. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseMasterTest extends AppTestBase {
    private static final String NAME = "com.drateza.comic.db";
    // Tables of versions 4 and 5 (FAVORITE also of 6) with the columns the migrations read.
    private static final String FAVORITE_OLD = "CREATE TABLE FAVORITE (_id INTEGER PRIMARY KEY AUTOINCREMENT, COMIC_ID INTEGER,"
            + " COVER_URL TEXT, TRACK_URL TEXT, TITLE TEXT, DESC TEXT, AUTHOR TEXT, STATUS TEXT, SCORE REAL, GENRE TEXT, CREATE_TIME INTEGER)";
    private static final String HISTORY_OLD = "CREATE TABLE HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, COMIC_ID INTEGER, COVER_URL TEXT,"
            + " TRACK_URL TEXT, TITLE TEXT, DESC TEXT, AUTHOR TEXT, \"INDEX\" INTEGER, STATUS TEXT, SCORE REAL, GENRE TEXT, TAGS TEXT, UPDATE_TIME INTEGER)";
    private static final String SOURCE_HISTORY_OLD = "CREATE TABLE SOURCE_HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, COMIC_ID INTEGER,"
            + " SOURCE_ID INTEGER, \"INDEX\" INTEGER, PAGE INTEGER, TITLE TEXT, UPDATE_TIME INTEGER, CREATE_TIME INTEGER)";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesSchema7() throws Exception {
        DaoSession session = DatabaseMaster.instance().getDaoSession();
        assertEquals(7, ((SQLiteDatabase) session.getDatabase().getRawDatabase()).getVersion());
        assertEquals("[DOWNLOAD, FAVORITE, HISTORY, SEARCH, SOURCE_HISTORY, TAG, TASK]", tables(session.getDatabase().getRawDatabase()));
        Favorite favorite = new Favorite(null, 1, "c", "t", "Moonlit Blade", "d", "a", "s", 4.5f, "g", "Action", 5L, 6L);
        DatabaseMaster.instance().getFavoriteDao().insert(favorite);
        clearSingletons();
        DatabaseMaster.instance().init(app);
        Favorite read = DatabaseMaster.instance().getFavoriteDao().load(favorite.getId());
        assertEquals("Moonlit Blade Action 5 6", read.getTitle() + " " + read.getTags() + " " + read.getComicUpdateTime() + " " + read.getCreateTime());
    }

    /** 6→7 through DatabaseMaster: FAVORITE rebuilt keeping its rows, the other tables untouched. */
    @Test
    public void upgradeFrom6KeepsRows() throws Exception {
        SQLiteDatabase db = replaceDatabase();
        StandardDatabase old = new StandardDatabase(db);
        db.execSQL(FAVORITE_OLD);
        HistoryDao.createTable(old, false);
        SourceHistoryDao.createTable(old, false);
        TaskDao.createTable(old, false);
        SearchDao.createTable(old, false);
        DownloadDao.createTable(old, false);
        TagDao.createTable(old, false);
        insertRecords(db);
        db.execSQL("INSERT INTO TASK (_id, COMIC_ID, SOURCE_ID, \"INDEX\", STATE) VALUES (2, 1, 1, 3, 0)");
        db.setVersion(6);
        db.close();

        DatabaseMaster.instance().init(app);
        DatabaseMaster master = DatabaseMaster.instance();
        Favorite favorite = master.getFavoriteDao().load(5L);
        assertEquals("1 Moonlit Blade  0 1000 4.5", favorite.getComicId() + " " + favorite.getTitle() + " " + favorite.getTags()
                + " " + favorite.getComicUpdateTime() + " " + favorite.getCreateTime() + " " + favorite.getScore());
        assertEquals(Integer.valueOf(2), master.getHistoryDao().load(3L).getIndex());
        assertEquals(Integer.valueOf(3), master.getSourceHistoryDao().load(4L).getPage());
        assertEquals(Integer.valueOf(3), master.getTaskDao().load(2L).getIndex());
    }

    /** Any other step (5→7, 4→7) and a downgrade empty every table. */
    @Test
    public void otherVersionsReset() throws Exception {
        for (int version : new int[]{5, 4, 8}) {
            SQLiteDatabase db = replaceDatabase();
            db.execSQL(FAVORITE_OLD);
            db.execSQL(HISTORY_OLD);
            db.execSQL(SOURCE_HISTORY_OLD);
            TaskDao.createTable(new StandardDatabase(db), false);
            insertRecords(db);
            db.execSQL("INSERT INTO TASK (_id, COMIC_ID) VALUES (2, 1)");
            db.setVersion(version);
            db.close();

            DatabaseMaster.instance().init(app);
            DatabaseMaster master = DatabaseMaster.instance();
            assertEquals(version + "", 0, master.getFavoriteDao().count() + master.getHistoryDao().count()
                    + master.getSourceHistoryDao().count() + master.getTaskDao().count());
            master.getTagDao().insert(new Tag(null, "Action"));
        }
    }

    /** The steps to 5 and 6 keep the rows (the helper is asked for them as a later schema would). */
    @Test
    public void upgradesTo5And6KeepRows() throws Exception {
        java.lang.reflect.Constructor<?> constructor = Class.forName(DatabaseMaster.class.getName() + "$MigrationOpenHelper")
                .getDeclaredConstructor(android.content.Context.class, String.class, SQLiteDatabase.CursorFactory.class);
        constructor.setAccessible(true);
        DaoMaster.OpenHelper helper = (DaoMaster.OpenHelper) constructor.newInstance(app, "old.db", null);
        for (int[] step : new int[][]{{4, 5}, {4, 6}, {5, 6}}) {
            app.deleteDatabase("old.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
            db.execSQL(FAVORITE_OLD);
            db.execSQL(HISTORY_OLD);
            db.execSQL(SOURCE_HISTORY_OLD);
            if (step[0] == 5) {
                TagDao.createTable(new StandardDatabase(db), false);
            }
            insertRecords(db);
            helper.onUpgrade(new StandardDatabase(db), step[0], step[1]);

            String label = step[0] + "->" + step[1];
            assertTrue(label, tables(db).contains("TAG"));
            assertEquals(label, "Moonlit Blade 1000 2 Action 2000 3 1 3000", row(db, "SELECT f.TITLE, f.CREATE_TIME, h.\"INDEX\","
                    + " h.TAGS, h.UPDATE_TIME, s.PAGE, s.SOURCE_ID, s.CREATE_TIME FROM FAVORITE f, HISTORY h, SOURCE_HISTORY s"
                    + " WHERE f._id = 5 AND h._id = 3 AND s._id = 4"));
            if (step[1] == 6) {
                assertEquals(label, "0 0 0", row(db, "SELECT f.COMIC_UPDATE_TIME, h.COMIC_UPDATE_TIME, s.COMIC_UPDATE_TIME"
                        + " FROM FAVORITE f, HISTORY h, SOURCE_HISTORY s"));
            }
            db.close();
        }
    }

    /** Closes the app's database and puts an empty one in its place, to be built at an old version. */
    private SQLiteDatabase replaceDatabase() throws Exception {
        DatabaseMaster.instance().getDaoSession().getDatabase().close();
        clearSingletons();
        app.deleteDatabase(NAME);
        return SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(NAME), null);
    }

    private static void insertRecords(SQLiteDatabase db) {
        db.execSQL("INSERT INTO FAVORITE (_id, COMIC_ID, TITLE, SCORE, CREATE_TIME) VALUES (5, 1, 'Moonlit Blade', 4.5, 1000)");
        db.execSQL("INSERT INTO HISTORY (_id, COMIC_ID, TITLE, \"INDEX\", TAGS, UPDATE_TIME) VALUES (3, 1, 'Moonlit Blade', 2, 'Action', 2000)");
        db.execSQL("INSERT INTO SOURCE_HISTORY (_id, COMIC_ID, SOURCE_ID, \"INDEX\", PAGE, UPDATE_TIME, CREATE_TIME) VALUES (4, 1, 1, 2, 3, 2000, 3000)");
    }

    private static String row(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            assertTrue(cursor.moveToFirst());
            List<String> values = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                values.add(cursor.getString(i));
            }
            return String.join(" ", values);
        }
    }

    private static String tables(Object db) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = ((SQLiteDatabase) db).rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names.toString();
    }
}
