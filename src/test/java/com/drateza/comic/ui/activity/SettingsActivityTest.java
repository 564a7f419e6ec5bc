/*
 * Robolectric tests of the settings screen reached from the main drawer. They cover theme colour,
 * the storage folder and the other preferences. The storage test holds a running download so the
 * change is refused, then moves the downloads to a documents provider that runs out of room, then
 * to one that works. Helpers open settings through the drawer, click preferences by key through
 * the PreferenceFragment's list, pick entries in dialogs and search view trees by type. Two nested
 * ContentProviders serve files under the cache folder as a documents tree, and the @After step
 * tears down the download service.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.service.DownloadService;
import com.drateza.comic.service.DownloadServiceTest;
import com.flask.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import rx.Subscription;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {
    /**
     * The application context used for preferences, colours and starting the service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings; the theme test reads it to check that the main screen was recoloured
     * too.
     */
    private MainActivity main;

    @Test
    public void themeColourRecoloursOpenScreens() {
        SettingsActivity settings = openSettings();
        click(settings, "CHANGE_THEME");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be laid out so the picker has a width to aim the touch at.
        layout(dialog.getWindow().getDecorView());
        ColorPickerView picker = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        // A lone lift at 35% of the picker's width picks a colour; the test needs only one that
        // differs from the default.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, picker.getWidth() * 0.35f, 1, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so open screens apply the new colour.
        shadowOf(Looper.getMainLooper()).idle();

        int colour = PreferenceManagerWrapper.instance(app).getThemeColor();
        assertNotEquals(app.getColor(R.color.theme_color), colour);
        assertEquals(colour, settings.getWindow().getStatusBarColor());
        assertEquals(colour, main.getWindow().getStatusBarColor());
    }

    /** Refused while downloads run; a failed move keeps the old folder; a move to the picked folder. */
    @Test
    public void storageFolderChange() throws Exception {
        // Binds the download service through the DownloadServiceTest helpers, which the latch and
        // start calls below rely on.
        DownloadServiceTest.bindDownloadService();
        ArrayList<Task> tasks = new ArrayList<>();
        for (int index = 1; index <= 3; index++) {
            // Three tasks, one per index 1 to 3, each with four pages once downloaded.
            tasks.add(new Task(null, index, 1, null, index, null, null, null, 0, 0, 4, null, null));
        }
        TaskManager.getInstance().insertInTx(tasks);
        SettingsActivity settings = openSettings();
        // The latch keeps the worker waiting, so a task is still running when STORAGE is tapped.
        CountDownLatch hold = DownloadServiceTest.holdWorker();
        app.startService(DownloadService.createIntent(app, tasks));
        DownloadServiceTest.deliverStart();
        click(settings, "STORAGE");
        // While downloads run, the storage preference only shows the restart_app toast.
        assertEquals(settings.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());
        hold.countDown();
        // Releases the worker and waits until no task runs, so every chapter's files exist before
        // any move.
        waitFor(() -> !DownloadService.hasRunningTask());
        // The current storage root URI, which the editor must show.
        String oldRoot = ComicApplication.sInstance.getDocumentFile().getUri().toString();

        // A card that is full once one comic (6 folders and files) is on it: no download is lost.
        Robolectric.setupContentProvider(Full.class, "full.folders");
        // The Full provider accepts six creations and then fails.
        pickFolder(settings, oldRoot, DocumentsContract.buildTreeDocumentUri("full.folders", app.getCacheDir().getPath()));
        waitFor(() -> settings.getString(R.string.move_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The saved storage stays null, so the old folder is still in use.
        assertNull(PreferenceManagerWrapper.instance(app).getMangaStorage());
        for (int index = 1; index <= 3; index++) {
            // Every chapter still has all four pages after the failed move.
            assertEquals("[001.png, 002.png, 003.png, 004.png]", DownloadServiceTest.names(Download.getChapterDir(index, 1, index)));
        }

        Robolectric.setupContentProvider(Folders.class, "test.folders");
        // A tree URI whose document id is the cache folder path, as the Folders provider expects.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folders", app.getCacheDir().getPath());
        pickFolder(settings, oldRoot, tree);
        waitFor(() -> settings.getString(R.string.move_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tree.toString(), PreferenceManagerWrapper.instance(app).getMangaStorage());
        // After a successful move the old comics/1 folder under external files is gone.
        assertFalse(new File(app.getExternalFilesDir(null), "comics/1").exists());
        // Chapter files are read through the new root.
        assertEquals("[001.png, 002.png, 003.png, 004.png]", DownloadServiceTest.names(Download.getChapterDir(2, 1, 2)));
    }

    /** Languages saved by the home feed, a reading preference, feedback, backup and privacy policy. */
    @Test
    public void otherPreferences() {
        // The JSON map of languages, as the home feed saves it.
        PreferenceManagerWrapper.instance(app).setSupportedLanguage("{\"en\":\"English\"}");
        SettingsActivity settings = openSettings();
        int[] events = {0};
        // Counts events of type 132 posted on RxBus while the language is picked.
        Subscription subscription = RxBus.getInstance().toObservable(132).subscribe(event -> events[0]++);
        // The same entry is picked twice, yet one event is expected, so picking the language
        // already set posts nothing.
        for (int i = 0; i < 2; i++) {
            click(settings, "PREF_LANGUAGE");
            choose(1);
        }
        subscription.unsubscribe();
        assertEquals("en 1", PreferenceManagerWrapper.instance(app).getPreferLanguage() + " " + events[0]);
        click(settings, "READ_MODE");
        choose(1);
        // Entry 1 of the read mode list is page mode.
        assertEquals(PreferenceManagerWrapper.READ_MODE_PAGE, PreferenceManagerWrapper.instance(app).readMode());

        click(settings, "FEEDBACK");
        // Feedback opens the store details page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, "BACKUP");
        assertEquals(BackupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "PRIVACY_POLICY");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @After
    public void stopService() {
        // Runs after each test so a service from one test cannot carry into the next.
        DownloadServiceTest.destroyService();
    }

    private SettingsActivity openSettings() {
        // Opens the main screen and taps the settings drawer item; the intent it started then
        // builds SettingsActivity.
        main = TaskActivityTest.drawer(R.id.setttings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idles the main looper so the preference fragment is attached before clicks look it up.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** The storage editor shows the folder; its button opens the system's folder picker, which answers with the tree. */
    private static void pickFolder(SettingsActivity settings, String oldRoot, Uri tree) {
        // The storage preference opens an appcompat AlertDialog titled with the setting name and
        // holding the current root in an EditText.
        click(settings, "STORAGE");
        android.support.v7.app.AlertDialog editor = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = editor.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(settings.getString(R.string.settings_other_storage) + " " + oldRoot,
                title.getText() + " " + find(editor.getWindow().getDecorView(), EditText.class).getText());
        // The positive button launches the system folder picker.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is started for a result with ACTION_OPEN_DOCUMENT_TREE and request code 3.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE + " 3", picker.intent.getAction() + " " + picker.requestCode);
        // Answers with the tree URI and read and write grant flags.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    private static void click(SettingsActivity settings, String key) {
        // The list items are Preference objects, matched by identity against findPreference.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("Settings_Fragment");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // Clicks every row holding the preference, with a null view, then idles the looper
                // so dialogs and toasts appear.
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry in a list preference's dialog. */
    private static void choose(int item) {
        // Then idles the main looper so the pick is handled before the test checks it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search: the view itself is returned first when it matches, otherwise
        // children are searched in order. Null is returned when nothing matches.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** The folder picked in the system's folder picker, as a documents provider: the ids are file paths. */
    public static class Folders extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Document ids are absolute file paths.
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI ending in /children lists the folder's files; any other URI gives one row for
            // the document itself. Folders get the directory MIME type and files get image/png.
            for (File child : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child.getPath()).add(Document.COLUMN_DISPLAY_NAME, child.getName())
                        .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "image/png");
            }
            return cursor;
        }

        /** DocumentsContract.createDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Handles createDocument by reading the parent URI, display name and MIME type from
            // the extras; the method name is not checked.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File file = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A directory MIME type makes a folder, anything else makes an empty file; an
                // IOException becomes an IllegalStateException.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document's URI is built on the parent's tree, with the file path as its id.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string, such as "r" or "w", is parsed into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Folders on a card with room for six folders and files. */
    public static class Full extends Folders {
        /**
         * The number of creations left before the card is full.
         */
        private int room = 6;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Calls with room 6 down to 1 succeed and the seventh sees 0 and returns null, so that
            // creation fails partway through the move.
            return room-- > 0 ? super.call(method, arg, extras) : null;
        }
    }
}
