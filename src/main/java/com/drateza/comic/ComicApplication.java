package com.drateza.comic;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;

import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.StringUtils;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.log.Logger;
import com.drateza.comic.manager.FirebaseManager;
import com.drateza.comic.service.DownloadService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.UUID;

public class ComicApplication extends Application {
    private static final String TAG = "ComicApplication";
    /** Preference key of the anonymous id. */
    private static final String UID_KEY = "userId";
    /** Folder of the app's external files used as the storage root when none was chosen. */
    private static final String DEFAULT_STORAGE_DIR = "comics";

    public static ComicApplication sInstance;
    public static FirebaseAnalytics sAnalytics;

    private DocumentFile mRootDocumentFile;
    private DownloadService.DownloadServiceBinder mDownloadBinder;

    private final ServiceConnection mDownloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadBinder = (DownloadService.DownloadServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadBinder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sAnalytics = FirebaseAnalytics.getInstance(this);

        DatabaseMaster.instance().init(this);
        EventTracker.getInstance().init(this);
        FirebaseManager.getInstance().signIn();

        // MainActivity asks for a rating once this passes 9.
        PreferenceManagerWrapper preferences = PreferenceManagerWrapper.instance(this);
        preferences.setLaunchTime(preferences.launchTimes() + 1);

        initRootDocumentFile();
        bindService(new Intent(this, DownloadService.class), mDownloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * An anonymous id for this installation, made on first use and kept in the preferences.
     */
    public static String getUid() {
        PreferenceManagerWrapper preferences = PreferenceManagerWrapper.instance(sInstance);
        String uid = preferences.getString(UID_KEY, null);
        if (StringUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            preferences.putString(UID_KEY, uid);
        }
        return uid;
    }

    /**
     * Starts an activity; from a context that is not an activity it starts in a new task.
     */
    public static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The storage root for downloads.
     */
    public DocumentFile getDocumentFile() {
        if (mRootDocumentFile == null) {
            initRootDocumentFile();
        }
        return mRootDocumentFile;
    }

    /**
     * Reads the storage root again: the folder tree chosen in the settings (its URI is saved), or
     * else a folder of the app's external files.
     */
    public void initRootDocumentFile() {
        String storage = PreferenceManagerWrapper.instance(this).getMangaStorage();
        if (!StringUtils.isEmpty(storage)) {
            mRootDocumentFile = DocumentFile.fromTreeUri(this, Uri.parse(storage));
        } else {
            File dir = new File(getExternalFilesDir(null), DEFAULT_STORAGE_DIR);
            dir.mkdirs();
            mRootDocumentFile = DocumentFile.fromFile(dir);
        }
        Logger.d(TAG, "storage root = %s", mRootDocumentFile.getUri());
    }

    /**
     * The DownloadService binder, or null until the service is bound.
     */
    public DownloadService.DownloadServiceBinder getDownloader() {
        return mDownloadBinder;
    }
}
