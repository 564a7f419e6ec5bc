/*
 * Drives a feature screen with three independent loads: the feature page from the app's API, the
 * saved favorites list, and a video search by keyword. An RxEvent with code 132 reloads the
 * favorites whenever it arrives. The favorites load sorts newest first and rebuilds Comic objects
 * field by field. Each result reaches the view on the main thread through paired success and
 * failure callbacks that check mBaseView. searchVideos is static so it can build its request
 * without a presenter, and only query uses it here.
 */
package com.drateza.comic.presenter;

import android.text.TextUtils;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.Constant;
import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.common.Utils;
import com.drateza.comic.dao.Favorite;
import com.drateza.comic.log.Logger;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.iview.IFeatureView;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FeaturePresenter extends BasePresenter<IFeatureView> {
    FavoriteManager favoriteManager;

    @Override
    protected void initSubscription() {
        super.initSubscription();
        // Events under code 132 rerun loadFavorites, so this depends on favoriteManager having
        // been set by onViewAttach.
        addSubscription(132, new Action1<RxEvent>() {
            @Override
            public void call(RxEvent event) {
                loadFavorites();
            }
        });
    }

    @Override
    protected void onViewAttach() {
        super.onViewAttach();
        favoriteManager = FavoriteManager.getInstance();
    }

    public void loadFeature() {
        // Unlike the other callbacks, this one has no null check, so loadFeature must only be
        // called while a view is attached. It runs synchronously before the request starts.
        mBaseView.onFeaturePreload();

        IApiService service = new RestClient().create();
        // Failures are retried twice, three seconds apart, before onFeatureLoadFailed is called.
        mCompositeSubscription.add(service.getFeaturePage()
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(featurePage -> {
                    if (mBaseView != null) {
                        mBaseView.onFeatureLoadSuccess(featurePage);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onFeatureLoadFailed(e);
                    }
                }));
    }

    public void loadFavorites() {
        // loadAll runs on the calling thread. Ordering and conversion match
        // FavoritePresenter.loadData, but the result goes to the favorite callbacks of this view.
        mCompositeSubscription.add(Observable.from(favoriteManager.loadAll())
                .toSortedList((favorite, favorite2) -> favorite2.getCreateTime().compareTo(favorite.getCreateTime()))
                .map(list -> {
                    List<Comic> comicList = new ArrayList<>();
                    for (Favorite item : list) {
                        Comic comic = new Comic();
                        comic.pkId = item.getId();
                        comic.comicId = item.getComicId();
                        comic.description = item.getDesc();
                        comic.author = item.getAuthor();
                        comic.name = item.getTitle();
                        comic.cover = item.getCoverUrl();
                        comic.status = item.getStatus();
                        comic.genre = item.getGenre();
                        comic.ratings = item.getScore();
                        comic.trackUrl = item.getTrackUrl();
                        comic.updateAt = item.getComicUpdateTime() == null ? 0 : item.getComicUpdateTime().longValue();
                        comic.tags = TextUtils.isEmpty(item.getTags()) ? null : item.getTags().split(",");
                        comicList.add(comic);
                    }
                    return comicList;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    if (mBaseView != null) {
                        mBaseView.onFavoriteLoadSuccess(list);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onFavoriteLoadFailed(e);
                    }
                }));
    }

    /**
     * Runs the search on the io scheduler. The list, or the error, is handed to the view on the
     * main thread.
     */
    public void query(String keyword) {
        mCompositeSubscription.add(searchVideos(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SearchResult>>() {
                    @Override
                    public void call(List<SearchResult> list) {
                        if (mBaseView != null) {
                            mBaseView.onQuerySuccess(list);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mBaseView != null) {
                            mBaseView.onQueryFailed(throwable);
                        }
                    }
                }));
    }

    /**
     * The video search request, shared with YoutubePresenter. The client is built on the calling
     * thread; the request runs where the caller subscribes.
     */
    static Observable<List<SearchResult>> searchVideos(String keyword) {
        // A new client is built on each call. The initializer runs for every HTTP request and adds
        // the app's package name and the Utils.getSHA1 value as headers, which Google APIs use to
        // match a key restricted to an Android app.
        YouTube youTube = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                String androidPackage = ComicApplication.sInstance.getPackageName();
                String androidCert = Utils.getSHA1(ComicApplication.sInstance);
                request.getHeaders().set("X-Android-Package", androidPackage);
                request.getHeaders().set("X-Android-Cert", androidCert);
            }
        }).setRootUrl(Constant.YoutubeApi.ROOT_URL).setApplicationName("MangaMonster").build();

        // Nothing goes over the network until subscription, and each new subscription sends its
        // own request.
        return Observable.create(new Observable.OnSubscribe<List<SearchResult>>() {
            @Override
            public void call(Subscriber<? super List<SearchResult>> subscriber) {
                try {
                    // Asks for the id and snippet parts and at most 50 results in one page; no
                    // further pages are requested.
                    YouTube.Search.List request = youTube.search().list("id, snippet").setMaxResults(50L);
                    request.setKey(Constant.YoutubeApi.KEY);
                    request.setType("video");
                    // The fields mask trims each item to the video id, title, description and high
                    // thumbnail URL, so other snippet fields come back null.
                    request.setFields("items(id/videoId,snippet/title,snippet/description,snippet/thumbnails/high/url)");
                    request.setQ(keyword);

                    SearchListResponse response = request.execute();
                    List<SearchResult> searchResultList = response.getItems();
                    // Emits the whole list as a single item once its size has been logged.
                    Logger.d(FeaturePresenter.class.getSimpleName(), "result = %s", searchResultList.size());
                    subscriber.onNext(searchResultList);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException is caught here and sent to onError; the view then receives
                    // it through onQueryFailed.
                    subscriber.onError(e);
                }
            }
        });
    }
}
