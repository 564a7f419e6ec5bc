/*
 * Serves the main screen. It fetches tags from the API and caches them in preferences as Gson
 * JSON, opens the most recently read comic from history, and starts the share, settings and
 * permission flows. Network and permission work go through mCompositeSubscription, so detachView
 * ends them; the history lookup and the tag parsing run on the calling thread.
 */
package com.drateza.comic.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.dao.History;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.Tag;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.activity.SettingsActivity;
import com.drateza.comic.ui.iview.IMainView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The main screen's tags, drawer actions and time visit.
 */
public class MainPresenter extends BasePresenter<IMainView> {

    /**
     * The request goes out on the io scheduler; success or failure reaches IMainView on the main
     * thread.
     */
    public void loadTags() {
        IApiService service = new RestClient().create();
        mCompositeSubscription.add(service.getTags()
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tags -> {
                    if (mBaseView != null) {
                        mBaseView.onTagsLoadSuccess(tags);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onTagsLoadFailed(e);
                    }
                }));
    }

    /**
     * json is what storeTags saved.
     */
    public void restoreTags(String json) {
        // The anonymous TypeToken subclass keeps the List<Tag> element type that erasure would
        // lose, so Gson builds Tag objects rather than maps.
        List<Tag> tags = new Gson().fromJson(json, new TypeToken<List<Tag>>() {
        }.getType());
        mBaseView.restoreTagsFromLocal(tags);
    }

    public void storeTags(List<Tag> tags) {
        // Serialised with Gson so that restoreTags can parse it back with the same field names.
        PreferenceManagerWrapper.instance(ComicApplication.sInstance).storeTags(new Gson().toJson(tags));
    }

    /**
     * Opens the detail of the comic read most recently, or says there is none.
     */
    public void timeVisit(Activity activity) {
        // Queried synchronously; loadAll sorts by update time descending, so index 0 is the latest
        // read.
        List<History> histories = HistoryManager.getInstance().loadAll();
        if (histories.isEmpty()) {
            Toast.makeText(activity, R.string.has_no_history, Toast.LENGTH_SHORT).show();
            return;
        }
        // The Comic carries only the stored fields; its chapters stay null.
        Comic comic = HistoryPresenter.toComic(histories.get(0));
        DetailActivity.launch(activity, comic, "time_visit");
    }

    public void shareFile(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // A chooser, titled with the share_with string, lets the user pick the receiving app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
    }

    /**
     * Static, because it needs only the activity and not an attached view.
     */
    public static void settings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * The app's version name, e.g. "2.16.4".
     */
    public String getVersion() {
        ComicApplication app = mBaseView.getAppInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The user taps the header again once the permission is granted.
     */
    public void requestPermission(RxPermissions rxPermissions) {
        // The grant result is ignored; adding the subscription to mCompositeSubscription ends it
        // on detach.
        mCompositeSubscription.add(rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                }));
    }
}
