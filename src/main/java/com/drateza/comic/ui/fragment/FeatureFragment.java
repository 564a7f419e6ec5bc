/*
 * Shows a home feed in one RecyclerView that can switch to video search results. Each resume saves
 * the list's scroll state and asks the presenter for favorites. Either favorite callback then
 * requests the feed, so onFeatureLoadSuccess builds its rows already knowing the comics list, and
 * it restores the saved scroll position. A search submitted from the menu goes through the same
 * presenter, and onQuerySuccess swaps the RecyclerView over to the search adapter. The swipe
 * layout ignores gestures and serves only as a loading spinner.
 */
package com.drateza.comic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.AdManager;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.log.Logger;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.FeaturePage;
import com.drateza.comic.model.SearchItem;
import com.drateza.comic.model.Subject;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.FeaturePresenter;
import com.drateza.comic.ui.activity.FavoriteActivity;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.activity.MoreActivity;
import com.drateza.comic.ui.activity.YoutubePlayerActivity;
import com.drateza.comic.ui.adapter.HomePageAdapter;
import com.drateza.comic.ui.adapter.SearchResultAdapter;
import com.drateza.comic.ui.adapter.entity.FeatureItem;
import com.drateza.comic.ui.iview.IFeatureView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.api.services.youtube.model.SearchResult;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeatureFragment extends BaseFragment implements IFeatureView, BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemClickListener {

    private static final String TAG = "FeatureFragment";

    /**
     * Kept disabled from setupViews on, so only the load and query callbacks switch its refreshing
     * state on and off.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    RecyclerView recyclerView;

    /**
     * Feed adapter; each successful feed load clears it and refills it from featureItems.
     */
    HomePageAdapter homePageAdapter;

    /**
     * Search adapter; onItemClick reads its items from here, so item clicks only come from search
     * results.
     */
    SearchResultAdapter searchResultAdapter;

    private FeaturePresenter featurePresenter;

    /**
     * Last feed shown; its notification is compared with the next load's so the same link is not
     * opened twice.
     */
    private FeaturePage featurePage;

    private CookieFetcher cookieFetcher;

    /**
     * Favorites from the latest successful favorites load; null until then and left unchanged when
     * a later load fails.
     */
    private List<Comic> comics;

    /**
     * Layout manager state taken in onResume before the reload and restored after the rebuilt feed
     * is attached, so a reload keeps the scroll position; initData clears it.
     */
    private Parcelable recyclerState;

    /**
     * One list reused and rebuilt by every feed load; the adapter is refilled from it.
     */
    private List<FeatureItem> featureItems = new ArrayList<>();

    @Override
    protected int resLayout() {
        return R.layout.fragment_feature;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        Context context = view.getContext();

        int id = view.getId();
        if (id == R.id.more) {

            try {
                HashMap<String, String> eventAttributes = new HashMap<>(1);
                Intent intent = new Intent();
                if (((FeatureItem) adapter.getItem(position)).getContent() instanceof Subject) {
                    Subject subject = (Subject) ((FeatureItem) adapter.getItem(position)).getContent();

                    // Ad subjects return here, before the launch and the analytics event.
                    if (subject.ads != null) {
                        if (!TextUtils.isEmpty(subject.callToAction)) {
                            Utils.openWithBrowser(getContext(), subject.actionUrl);
                        }

                        return;
                    }

                    String actionUrl = subject.actionUrl;
                    if (!TextUtils.isEmpty(actionUrl)) {
                        // A non-empty actionUrl with any other scheme matches neither branch, so
                        // no browser or store is opened.
                        if (actionUrl.startsWith("http://") || actionUrl.startsWith("https://")) {
                            Utils.openWithBrowser(getContext(), actionUrl);
                        } else if (actionUrl.startsWith("market://")) {
                            Utils.openWithMarket(getContext(), actionUrl);
                        }
                    } else {
                        intent.putExtra("query", subject.query);
                        intent.putExtra("title", subject.name);
                        intent.setClass(view.getContext(), MoreActivity.class);
                    }

                    eventAttributes.put("title", subject.name);
                } else {
                    intent.setClass(view.getContext(), FavoriteActivity.class);
                }

                ComicApplication.launch(view.getContext(), intent);
                MobclickAgent.onEvent(context, "Action_More", eventAttributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only searchResultAdapter registers this listener, so position indexes that adapter; only
        // a YouTube SearchResult opens the player with its video id.
        SearchItem searchItem = searchResultAdapter.getItem(position);

        if (searchItem.getContent() instanceof SearchResult) {
            SearchResult searchResult = (SearchResult) searchItem.getContent();
            Intent intent = new Intent();
            intent.setClass(getActivity(), YoutubePlayerActivity.class);
            intent.putExtra("VIDEO_ID", searchResult.getId().getVideoId());
            startActivity(intent);
        }
    }

    @Override
    protected void setupViews() {
        setTitle(getString(R.string.Hot));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Disabled so a pull cannot start a refresh; setRefreshing still shows the spinner.
        swipeRefreshLayout.setEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        homePageAdapter = new HomePageAdapter();
        homePageAdapter.setOnItemChildClickListener(this);

        searchResultAdapter = new SearchResultAdapter();
        searchResultAdapter.setOnItemClickListener(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feature, menu);
        // SearchView submits no empty or blank text.
        ((SearchView) menu.findItem(R.id.action_video_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Runs the presenter search; onQuerySuccess later replaces the feed with the
                // results. Returning false leaves the SearchView's default submit handling in
                // place.
                featurePresenter.query(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    protected BasePresenter initPresenter() {
        // Attaching this view routes the presenter's callbacks into the IFeatureView methods
        // below.
        featurePresenter = new FeaturePresenter();
        featurePresenter.attachView(this);
        return featurePresenter;
    }

    @Override
    public void changeThemeColor(int color) {

    }

    @Override
    protected void initData() {
        // One fetcher is shared with the feed adapter and released in onDestroy.
        cookieFetcher = new CookieFetcher();
        homePageAdapter.setCookieFetcher(cookieFetcher);

        // Cleared so the first feed is not scrolled to an old position.
        recyclerState = null;
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onFeaturePreload() {
        // The spinner stays on until a feed success or failure callback clears it.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onFeatureLoadSuccess(FeaturePage featurePage) {

        if (featurePage != null) {
            Constant.enableReward = featurePage.enableReward;

            if (!TextUtils.isEmpty(featurePage.notification)
                    && (this.featurePage == null || !featurePage.notification.equals(this.featurePage.notification))) {
                // Opened once for each new notification, not again when onResume reloads the feed.
                Utils.openWithBrowser(getContext(), featurePage.notification);
            }

            PreferenceManagerWrapper.instance(getContext()).setStore(featurePage.store);

            //保存支持的语言列表
            try {
                // Only a non-empty list overwrites the stored JSON, so an empty or missing list
                // keeps the previous value.
                if (featurePage.languages != null && featurePage.languages.size() > 0) {
                    String languages = new Gson().toJson(featurePage.languages);
                    PreferenceManagerWrapper.instance(getContext()).setSupportedLanguage(languages);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            featureItems.clear();
            // Assigned only after the notification check, which needs the previous page.
            this.featurePage = featurePage;

            FeatureItem headerItem = new FeatureItem(1, featurePage.header);
            featureItems.add(headerItem);

            // The favorites row needs three or more comics; comics stays null until a favorites
            // load succeeds.
            if (null != comics && comics.size() >= 3) {
                FeatureItem favoriteItem = new FeatureItem(7, comics);
                featureItems.add(favoriteItem);
            }

            for (Subject subject : featurePage.subjects) {
                FeatureItem subjectItem = new FeatureItem(2, subject);
                featureItems.add(subjectItem);
            }

            // Ad rows are skipped for VIP users.
            if (null != featurePage.adSubjects && !AdManager.isVip()) {
                for (Subject subject : featurePage.adSubjects) {
                    FeatureItem adItem = new FeatureItem(3, subject);
                    // Example: a header, a favorites row and three subjects make 5 rows. An ad
                    // with index 2 goes between the favorites row and the first subject, and index
                    // 5 or -1 is appended. Each insert grows the list, so later ads' indexes count
                    // the earlier ads too.
                    if (subject.index >= 0 && subject.index < featureItems.size()) {
                        featureItems.add(subject.index, adItem);
                    } else {
                        featureItems.add(adItem);
                    }
                }
            }

            // Clearing first keeps reloads from duplicating rows.
            homePageAdapter.clear();
            homePageAdapter.addData(featureItems);
            // Re-attaching also switches the view back from search results to the feed.
            recyclerView.setAdapter(homePageAdapter);

            if (null != recyclerState && null != recyclerView.getLayoutManager()) {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
            }
        }

        // Also reached for a null page, so the spinner never stays on after a callback.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFeatureLoadFailed(Throwable e) {
        // Logs under MainActivity's simple name, hides the spinner and shows a short toast; the
        // current list stays as it was.
        Logger.d(MainActivity.class.getSimpleName(), "error = %s", e.getMessage());
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(ComicApplication.sInstance, R.string.load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onQuerySuccess(List<SearchResult> results) {
        // Each result is wrapped as a type 1 SearchItem.
        List<SearchItem> searchItems = new ArrayList<>(results.size());
        for (SearchResult searchResult : results) {
            SearchItem searchItem = new SearchItem(1, searchResult);
            searchItems.add(searchItem);
        }

        // Each query's results replace the earlier ones.
        searchResultAdapter.setNewData(searchItems);
        // The feed stays hidden until the next feed load attaches homePageAdapter again.
        recyclerView.setAdapter(searchResultAdapter);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onQueryFailed(Throwable e) {
        // Only the spinner is cleared; the list and adapter are left unchanged.
        Logger.d(TAG, e.getMessage());
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Saved before the reload starts, and restored in onFeatureLoadSuccess. The layout manager
        // is set in setupViews.
        recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
        // Starts the favorites-then-feed chain; the feed is requested from the favorite callbacks,
        // not here.
        featurePresenter.loadFavorites();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the fetcher created in initData and shared with homePageAdapter.
        cookieFetcher.onDestroy();
    }

    @Override
    public void blockAd() {
        // Only the adapter drops its ad rows; featureItems still holds them, and the next load
        // checks AdManager.isVip() again.
        homePageAdapter.removeAds();
        super.blockAd();
    }

    @Override
    public void onFavoriteLoadSuccess(List<Comic> comics) {
        this.comics = comics;
        // The feed is requested only after comics is set, so the favorites row uses this list.
        featurePresenter.loadFeature();
    }

    @Override
    public void onFavoriteLoadFailed(Throwable e) {
        Logger.d(MainActivity.class.getSimpleName(), "error = %s", e.getMessage());
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(ComicApplication.sInstance, R.string.load_failed, Toast.LENGTH_SHORT).show();
        // The feed still loads after a failure, with the previous comics value; the spinner is
        // cleared even though this load follows.
        featurePresenter.loadFeature();
    }
}
