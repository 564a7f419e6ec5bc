/*
 * Checks the app's SQLite schema and its upgrade paths by building database files with raw SQL and
 * comparing query output as space-joined strings. Each test creates the current greenDAO tables or
 * the older OLD_TABLES definitions, or a mix of both, and fills them through insertRows. It then
 * either lets DatabaseMaster open the file or calls the app's migration open helper directly,
 * which it obtains by reflection. The shared ROWS query and KEPT string compare the same three
 * inserted records before and after a migration. The test that reopens DatabaseMaster closes its
 * session and calls clearSingletons before init, so that init opens the rebuilt file.
 */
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

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** The database opened at start, and its upgrades from databases built at older versions. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseMasterTest extends AppTestBase {
    // The record tables of versions 4 and 5 (FAVORITE also of 6), with the columns the migrations read.
    private static final String[] OLD_TABLES = {
            "CREATE TABLE FAVORITE (_id INTEGER PRIMARY KEY, COMIC_ID INTEGER, COVER_URL TEXT, TRACK_URL TEXT,"
                    + " TITLE TEXT, DESC TEXT, AUTHOR TEXT, STATUS TEXT, SCORE REAL, GENRE TEXT, CREATE_TIME INTEGER)",
            "CREATE TABLE HISTORY (_id INTEGER PRIMARY KEY, COMIC_ID INTEGER, COVER_URL TEXT, TRACK_URL TEXT, TITLE TEXT,"
                    + " DESC TEXT, AUTHOR TEXT, \"INDEX\" INTEGER, STATUS TEXT, SCORE REAL, GENRE TEXT, TAGS TEXT, UPDATE_TIME INTEGER)",
            "CREATE TABLE SOURCE_HISTORY (_id INTEGER PRIMARY KEY, COMIC_ID INTEGER, SOURCE_ID INTEGER, \"INDEX\" INTEGER,"
                    + " PAGE INTEGER, TITLE TEXT, UPDATE_TIME INTEGER, CREATE_TIME INTEGER)"};
    /**
     * Joins the three rows that insertRows writes (ids 5, 3 and 4) into one result row, so a
     * single comparison covers every column a migration must carry over in all three tables.
     */
    private static final String ROWS = "SELECT f.TITLE, f.SCORE, f.CREATE_TIME, h.\"INDEX\", h.TAGS, h.UPDATE_TIME, s.SOURCE_ID,"
            + " s.PAGE, s.CREATE_TIME FROM FAVORITE f, HISTORY h, SOURCE_HISTORY s WHERE f._id = 5 AND h._id = 3 AND s._id = 4";
    /**
     * The ROWS result for those rows, in order: the favorite's title, score and create time; the
     * history's index, tags and update time; the source history's source id, page and create time.
     */
    private static final String KEPT = "Moonlit Blade 4.5 1000 2 Action 2000 1 3 3000";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesSchema7() {
        // The raw database behind the DAO session that DatabaseMaster has already opened for the
        // test application.
        SQLiteDatabase db = (SQLiteDatabase) DatabaseMaster.instance().getDaoSession().getDatabase().getRawDatabase();
        assertEquals(7, db.getVersion());
        // The GLOB on an upper-case first letter leaves out SQLite's and Android's own lower-case
        // tables such as android_metadata; sorting makes the joined list stable.
        assertEquals("DOWNLOAD FAVORITE HISTORY SEARCH SOURCE_HISTORY TAG TASK", row(db,
                "SELECT group_concat(name, ' ') FROM (SELECT name FROM sqlite_master WHERE type = 'table'"
                        + " AND name GLOB '[A-Z]*' ORDER BY name)"));
        // Inserting the old-style rows into the fresh schema shows that its tables still have
        // every column ROWS reads.
        insertRows(db);
        assertEquals(KEPT, row(db, ROWS));
    }

    /** Through DatabaseMaster: 6→7 rebuilds FAVORITE and keeps every row; 5→7 and a downgrade empty all tables. */
    @Test
    public void openingOlderDatabases() throws Exception {
        // 6 is one version behind, 5 is two behind, and 8 is above the current 7, so opening it is
        // a downgrade.
        for (int version : new int[]{6, 5, 8}) {
            // Closing the open connection and clearing singletons before deleting the file makes
            // the later init open a new connection on the rebuilt file.
            DatabaseMaster.instance().getDaoSession().getDatabase().close();
            clearSingletons();
            app.deleteDatabase("com.drateza.comic.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.drateza.comic.db"), null);
            DaoMaster.createAllTables(new StandardDatabase(db), false);
            // A version-6 file differs only in FAVORITE, the first entry; older files also have
            // the old HISTORY and SOURCE_HISTORY, so the loop swaps one table or all three.
            for (int i = 0; i < (version == 6 ? 1 : 3); i++) {
                // The third space-separated word of each CREATE TABLE statement is the table name,
                // for example FAVORITE.
                db.execSQL("DROP TABLE " + OLD_TABLES[i].split(" ")[2]);
                db.execSQL(OLD_TABLES[i]);
            }
            insertRows(db);
            // The TASK row shows whether tables outside the migration survive: it counts toward
            // the 4 expected for version 6 and must be gone for 5 and 8.
            db.execSQL("INSERT INTO TASK (_id, COMIC_ID, \"INDEX\") VALUES (2, 1, 3)");
            // The stored version is what SQLiteOpenHelper compares with the schema version to
            // choose between onUpgrade and onDowngrade on the next open.
            db.setVersion(version);
            db.close();

            DatabaseMaster.instance().init(app);
            db = (SQLiteDatabase) DatabaseMaster.instance().getDaoSession().getDatabase().getRawDatabase();
            // One number sums the row counts of five tables, so a single assertion checks kept or
            // emptied data across them all.
            String rows = row(db, "SELECT (SELECT count(*) FROM FAVORITE) + (SELECT count(*) FROM HISTORY)"
                    + " + (SELECT count(*) FROM SOURCE_HISTORY) + (SELECT count(*) FROM TASK) + (SELECT count(*) FROM TAG)");
            // For 6, the three inserted rows plus the task give 4. The version is the assertion
            // message, so a failure names its case.
            assertEquals(version + "", version == 6 ? "4" : "0", rows);
            if (version == 6) {
                assertEquals(KEPT, row(db, ROWS));
                // The rebuilt FAVORITE fills the new TAGS with an empty string and
                // COMIC_UPDATE_TIME with 0, so the joined row reads " 0".
                assertEquals(" 0", row(db, "SELECT TAGS, COMIC_UPDATE_TIME FROM FAVORITE"));
            }
        }
    }

    /** The steps to 5 and 6, which a schema of 5 or 6 would ask of the app's open helper, keep the rows. */
    @Test
    public void upgradesTo5And6() throws Exception {
        // One helper serves every step; each call works on the database passed to onUpgrade, not
        // on the helper's own file.
        DaoMaster.OpenHelper helper = migrationHelper();
        // Each pair is a from and a to version; 4 to 6 runs both steps in one call.
        for (int[] step : new int[][]{{4, 5}, {4, 6}, {5, 6}}) {
            app.deleteDatabase("old.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
            for (String table : OLD_TABLES) {
                db.execSQL(table);
            }
            // A version-5 database already has TAG, so it is created here only for steps that
            // start at 5; steps from 4 must create it themselves.
            if (step[0] == 5) {
                TagDao.createTable(new StandardDatabase(db), false);
            }
            insertRows(db);
            // Calling onUpgrade directly runs exactly the requested step, with no version stamp
            // involved.
            helper.onUpgrade(new StandardDatabase(db), step[0], step[1]);

            String label = step[0] + "->" + step[1];
            // TAG must exist and be empty after every step, whether the step created it or it was
            // already there.
            assertEquals(label, "0", row(db, "SELECT count(*) FROM TAG"));
            assertEquals(label, KEPT, row(db, ROWS));
            if (step[1] == 6) {
                // Each of the three record tables gains COMIC_UPDATE_TIME, filled with 0 for the
                // old rows.
                assertEquals(label, "0 0 0", row(db, "SELECT f.COMIC_UPDATE_TIME, h.COMIC_UPDATE_TIME, s.COMIC_UPDATE_TIME"
                        + " FROM FAVORITE f, HISTORY h, SOURCE_HISTORY s"));
            }
            // Closing before the next round lets deleteDatabase remove the file.
            db.close();
        }
    }

    /** A step that cannot read an old table rebuilds, empty, the tables it migrates, and keeps the others. */
    @Test
    public void unreadableOldTable() throws Exception {
        DaoMaster.OpenHelper helper = migrationHelper();
        for (int version : new int[]{5, 6}) {
            app.deleteDatabase("old.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
            // The test starts from the current schema and then swaps in old tables that each lack
            // one column the migration reads.
            DaoMaster.createAllTables(new StandardDatabase(db), false);
            // 5: HISTORY lacks TAGS, read after FAVORITE is migrated; 6: FAVORITE lacks GENRE
            for (int i = 0; i < (version == 6 ? 1 : 3); i++) {
                db.execSQL("DROP TABLE " + OLD_TABLES[i].split(" ")[2]);
                // Removing the column from the old definition leaves a table that the migration's
                // read fails on.
                db.execSQL(OLD_TABLES[i].replace(version == 6 ? " GENRE TEXT," : " TAGS TEXT,", ""));
            }
            // These rows set only the id and comic id, which exist in every variant of the tables.
            db.execSQL("INSERT INTO FAVORITE (_id, COMIC_ID) VALUES (5, 1)");
            db.execSQL("INSERT INTO HISTORY (_id, COMIC_ID) VALUES (3, 1)");
            db.execSQL("INSERT INTO TASK (_id, COMIC_ID, \"INDEX\") VALUES (2, 1, 3)");
            helper.onUpgrade(new StandardDatabase(db), version, version + 1);

            // the DAOs read every column of the current schema
            DaoSession session = new DaoMaster(new StandardDatabase(db)).newSession();
            // For 6 only FAVORITE is rebuilt empty; HISTORY keeps its row and TASK its task. For
            // 5, FAVORITE and HISTORY end empty. SOURCE_HISTORY never had a row here, and TASK
            // keeps its row in both cases.
            assertEquals(version + "", version == 6 ? "0 1 0 1" : "0 0 0 1", session.getFavoriteDao().loadAll().size() + " "
                    + session.getHistoryDao().loadAll().size() + " " + session.getSourceHistoryDao().loadAll().size() + " "
                    + session.getTaskDao().loadAll().size());
            db.close();
        }
    }

    /** The app's open helper, on a database of its own. */
    private DaoMaster.OpenHelper migrationHelper() throws Exception {
        // The helper is a nested class of DatabaseMaster, so it is looked up by its binary name
        // with "$" and its non-public constructor is opened by reflection.
        Constructor<?> constructor = Class.forName(DatabaseMaster.class.getName() + "$MigrationOpenHelper")
                .getDeclaredConstructor(android.content.Context.class, String.class, SQLiteDatabase.CursorFactory.class);
        constructor.setAccessible(true);
        // A null cursor factory means the default cursors.
        return (DaoMaster.OpenHelper) constructor.newInstance(app, "old.db", null);
    }

    /**
     * Uses only columns present in both the old and the current definitions, so the same rows fit
     * either schema.
     */
    private static void insertRows(SQLiteDatabase db) {
        db.execSQL("INSERT INTO FAVORITE (_id, COMIC_ID, TITLE, SCORE, CREATE_TIME) VALUES (5, 1, 'Moonlit Blade', 4.5, 1000)");
        db.execSQL("INSERT INTO HISTORY (_id, COMIC_ID, \"INDEX\", TAGS, UPDATE_TIME) VALUES (3, 1, 2, 'Action', 2000)");
        db.execSQL("INSERT INTO SOURCE_HISTORY (_id, COMIC_ID, SOURCE_ID, \"INDEX\", PAGE, UPDATE_TIME, CREATE_TIME) VALUES (4, 1, 1, 2, 3, 2000, 3000)");
    }

    /** The first row's values, joined by spaces. */
    private static String row(SQLiteDatabase db, String sql) {
        // Try-with-resources closes the cursor; the assertion fails the test when the query
        // returns no row.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            assertTrue(cursor.moveToFirst());
            List<String> values = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                values.add(cursor.getString(i));
            }
            // A SQL NULL comes back from getString as null, which String.join writes as "null".
            return String.join(" ", values);
        }
    }
}
