/*
 * Feeds the home page list with FeatureItems of seven view types: a horizontal header of subjects
 * (1), horizontal comic rows for a subject (2) or for favourites (7), a grid of ads (3), a View
 * carried in the item (4) and two layouts that convert leaves unbound (5, 6). onCreateViewHolder
 * sets up each nested RecyclerView's layout manager once per holder, while convert fills it with a
 * freshly built child adapter on every bind. Every child click handler shares the itemClickLocked
 * flag, which blocks further clicks until enableItemClickedDelayed clears it 450 ms later.
 * removeAds drops types 3 to 6, and the CookieFetcher set from outside goes to each comic row
 * adapter built after it is set.
 */
package com.drateza.comic.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.GuiUtils;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.Subject;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.adapter.entity.FeatureItem;
import com.drateza.comic.ui.customview.FeaturedHorizontalLayoutManager;
import com.drateza.comic.ui.customview.SpacesItemDecoration;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomePageAdapter extends QuickBaseMultiAdapter<FeatureItem, BaseViewHolder> {
    /**
     * Cap on how many comics a subject or favourites row shows; a list of 25 shows its first 10, a
     * list of 4 shows all 4.
     */
    private static final int maxItemCount = 10;
    /**
     * Shared by every child adapter's click listener; a click sets it and enableItemClickedDelayed
     * clears it later, so a quick second tap on any row is ignored.
     */
    private boolean itemClickLocked = false;
    /**
     * Handed to each ComicWithAdAdapter built in convert; null until setCookieFetcher is called.
     */
    private CookieFetcher cookieFetcher;

    public HomePageAdapter() {
        // Starts empty; types 2, 3 and 7 share the subject layout but are set up differently in
        // onCreateViewHolder.
        super(new ArrayList<FeatureItem>());
        addItemType(1, R.layout.header);
        addItemType(2, R.layout.subject);
        addItemType(3, R.layout.subject);
        addItemType(7, R.layout.subject);
        addItemType(4, R.layout.ad);
        addItemType(5, R.layout.facebook_native_item);
        addItemType(6, R.layout.native_ad_item_for_reader);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout managers and the header decoration are added here once per new holder rather than
        // in convert, so rebinding a recycled holder does not stack another SpacesItemDecoration.
        BaseViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        switch (viewType) {
            case 1:
                RecyclerView headerRecyclerView = viewHolder.getView(R.id.header);
                headerRecyclerView.setHasFixedSize(true);
                LinearLayoutManager headerLayoutManager = new LinearLayoutManager(parent.getContext());
                headerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                headerRecyclerView.setLayoutManager(headerLayoutManager);
                int space = headerRecyclerView.getResources().getDimensionPixelOffset(R.dimen.space);
                headerRecyclerView.addItemDecoration(new SpacesItemDecoration(space));
                break;
            case 3:
                RecyclerView subItemsRecyclerView = viewHolder.getView(R.id.subItems);
                subItemsRecyclerView.setHasFixedSize(true);
                // The grid starts at 3 columns; convert narrows it to match the number of ads.
                GridLayoutManager adGridLayoutManager = new GridLayoutManager(parent.getContext(), 3);
                adGridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                subItemsRecyclerView.setLayoutManager(adGridLayoutManager);
                // Registers the "more" view so its clicks reach the adapter's child click
                // listener.
                viewHolder.addOnClickListener(R.id.more);
                break;
            case 2:
            case 7:
                subItemsRecyclerView = viewHolder.getView(R.id.subItems);
                subItemsRecyclerView.setHasFixedSize(true);
                FeaturedHorizontalLayoutManager horizontalLayoutManager = new FeaturedHorizontalLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false);
                // The subItems view's left and right margins are passed to the layout manager; the
                // cast needs its layout params to be RelativeLayout ones.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subItemsRecyclerView.getLayoutParams();
                horizontalLayoutManager.setMarginsRecycler(layoutParams.leftMargin, layoutParams.rightMargin);
                subItemsRecyclerView.setLayoutManager(horizontalLayoutManager);
                viewHolder.addOnClickListener(R.id.more);
                break;
        }
        return viewHolder;
    }

    @Override
    protected void convert(BaseViewHolder helper, FeatureItem item) {
        final Context context = helper.itemView.getContext();
        switch (helper.getItemViewType()) {
            case 2:
                RecyclerView subjectRecyclerView = helper.getView(R.id.subItems);
                // A new ComicWithAdAdapter is built on every bind, so a row scrolled out and back
                // in is rebuilt from subject.comics.
                final Subject subject = (Subject) item.getContent();
                String callToAction = subject.callToAction;
                // An empty callToAction falls back to the localized "more" string.
                helper.setText(R.id.more, TextUtils.isEmpty(callToAction) ? ComicApplication.sInstance.getString(R.string.more) : callToAction);
                final ComicWithAdAdapter topicAdapter = new ComicWithAdAdapter();
                topicAdapter.setCookieFetcher(this.cookieFetcher);
                int itemCount = subject.comics.size();
                itemCount = itemCount > maxItemCount ? maxItemCount : itemCount;
                List<ComicAdItem> comicAdItems = new ArrayList<>(itemCount);
                for (int i = 0; i < itemCount; i++) {
                    // Each comic is wrapped as item type 1 of the child adapter.
                    comicAdItems.add(new ComicAdItem(1, subject.comics.get(i)));
                }
                topicAdapter.addData(comicAdItems);
                subjectRecyclerView.setAdapter(topicAdapter);
                helper.setText(R.id.label, subject.name);
                helper.setTextColor(R.id.label, Utils.getThemeColor(context));
                helper.setTextColor(R.id.more, Utils.getThemeColor(context));
                topicAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                    // The lock is taken before the work and released in finally, after a delay, so
                    // a thrown exception still frees it.
                    if (!itemClickLocked) {
                        try {
                            itemClickLocked = true;
                            ComicAdItem comicAdItem = topicAdapter.getItem(position);
                            if (comicAdItem.getContent() instanceof Comic) {
                                Comic clickedComic = (Comic) comicAdItem.getContent();
                                // A comic with an actionUrl opens in the browser instead of the
                                // detail screen.
                                if (TextUtils.isEmpty(clickedComic.actionUrl)) {
                                    DetailActivity.launch(view.getContext(), clickedComic, "recommendations");
                                } else {
                                    Utils.openWithBrowser(view.getContext(), clickedComic.actionUrl);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            enableItemClickedDelayed();
                        }
                    }
                });
                break;
            case 3:
                RecyclerView adRecyclerView = helper.getView(R.id.subItems);
                final Subject adSubject = (Subject) item.getContent();
                // The more view is hidden when callToAction is empty and gets its text only
                // otherwise.
                helper.setVisible(R.id.more, !TextUtils.isEmpty(adSubject.callToAction));
                if (!TextUtils.isEmpty(adSubject.callToAction)) {
                    helper.setText(R.id.more, adSubject.callToAction);
                }
                GridLayoutManager adLayoutManager = (GridLayoutManager) adRecyclerView.getLayoutManager();
                // The column count equals the number of ads, from 1 up to a maximum of 3; for
                // example, 2 ads give 2 columns.
                if (adSubject.ads.size() < 3) {
                    adLayoutManager.setSpanCount(Math.max(adSubject.ads.size(), 1));
                } else {
                    adLayoutManager.setSpanCount(3);
                }
                // AdAdapter also receives the span count chosen above, so its items can match the
                // column count.
                final AdAdapter adAdapter = new AdAdapter(R.layout.ad_item, adLayoutManager.getSpanCount());
                adAdapter.addData(adSubject.ads);
                adRecyclerView.setAdapter(adAdapter);
                helper.setText(R.id.label, adSubject.name);
                helper.setTextColor(R.id.label, Utils.getThemeColor(context));
                helper.setTextColor(R.id.more, Utils.getThemeColor(context));
                adAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                    if (!itemClickLocked) {
                        try {
                            itemClickLocked = true;
                            Ad clickedAd = adAdapter.getItem(position);
                            // Opens the ad's trackUrl, then records the "Featured_Ad_Click" event;
                            // if opening throws, the event is not recorded.
                            Utils.openWithBrowser(view.getContext(), clickedAd.trackUrl);
                            MobclickAgent.onEvent(ComicApplication.sInstance, "Featured_Ad_Click");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            enableItemClickedDelayed();
                        }
                    }
                });
                break;
            case 1:
                RecyclerView recyclerView = helper.getView(R.id.header);
                // A header item's content is a list of subjects rather than a single subject.
                ArrayList<Subject> subjects = (ArrayList<Subject>) item.getContent();
                final HeaderAdapter subjectAdapter = new HeaderAdapter();
                subjectAdapter.addData(0, subjects);
                subjectAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                    if (!itemClickLocked) {
                        try {
                            itemClickLocked = true;
                            Subject clickedSubject = subjectAdapter.getItem(position);
                            if (TextUtils.isEmpty(clickedSubject.actionUrl)) {
                                // Without an actionUrl the subject's first comic opens with its
                                // cover replaced by the subject's cover, which writes into the
                                // Comic held in the subject's list; an empty comics list throws
                                // here and the catch absorbs it.
                                Comic comic = clickedSubject.comics.get(0);
                                comic.cover = clickedSubject.cover;
                                DetailActivity.launch(view.getContext(), comic, "recommendations");
                            } else {
                                Utils.openWithBrowser(view.getContext(), clickedSubject.actionUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            enableItemClickedDelayed();
                        }

                    }
                });
                recyclerView.setAdapter(subjectAdapter);
                break;
            case 4:
                ViewGroup viewGroup = helper.getView(R.id.ad_container);
                // The container is emptied and the native view is detached from any earlier parent
                // by clearing that parent, because a View can have only one parent and addView
                // throws otherwise.
                viewGroup.removeAllViews();
                View nativeView = (View) item.getContent();
                ViewParent parent = nativeView.getParent();
                if (parent != null) {
                    ViewGroup adParent = (ViewGroup) parent;
                    adParent.removeAllViews();
                }
                viewGroup.addView(nativeView);
                break;
            case 7:
                RecyclerView favouritesRecyclerView = helper.getView(R.id.subItems);
                // Favourites arrive as a plain comic list, so the label and more text come from
                // fixed string resources instead of subject fields.
                List<Comic> favourites = (List<Comic>) item.getContent();
                helper.setText(R.id.more, ComicApplication.sInstance.getString(R.string.more));
                final ComicWithAdAdapter favouriteAdapter = new ComicWithAdAdapter();
                favouriteAdapter.setCookieFetcher(this.cookieFetcher);
                int size = favourites.size();
                size = size > maxItemCount ? maxItemCount : size;
                List<ComicAdItem> favouriteItems = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    favouriteItems.add(new ComicAdItem(1, favourites.get(i)));
                }
                favouriteAdapter.addData(favouriteItems);
                favouritesRecyclerView.setAdapter(favouriteAdapter);
                helper.setText(R.id.label, ComicApplication.sInstance.getString(R.string.favourites));
                helper.setTextColor(R.id.label, Utils.getThemeColor(context));
                helper.setTextColor(R.id.more, Utils.getThemeColor(context));
                favouriteAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                    if (!itemClickLocked) {
                        try {
                            itemClickLocked = true;
                            ComicAdItem comicAdItem = favouriteAdapter.getItem(position);
                            if (comicAdItem.getContent() instanceof Comic) {
                                Comic clickedComic = (Comic) comicAdItem.getContent();
                                if (TextUtils.isEmpty(clickedComic.actionUrl)) {
                                    DetailActivity.launch(view.getContext(), clickedComic, "recommendations");
                                } else {
                                    Utils.openWithBrowser(view.getContext(), clickedComic.actionUrl);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            enableItemClickedDelayed();
                        }
                    }
                });
                break;
            // Types 5 and 6 get no binding here.
            case 6:
            case 5:
                break;
        }
    }

    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        // Only the last child gets offsets, 4 dp left and right and half of that top and bottom;
        // every other item keeps RecyclerView's zero offsets.
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                int dp4 = GuiUtils.dp2px(view.getContext(), 4);
                if (pos == itemCount - 1) {
                    // Integer division, so an odd value rounds down, e.g. 9 px gives 4.
                    int dp2 = dp4 / 2;
                    outRect.set(dp4, dp2, dp4, dp2);
                }
            }
        };
    }

    public void enableItemClickedDelayed() {
        // The no-argument Handler posts to the calling thread's looper, which is the main thread
        // for click callbacks, and the flag clears 450 ms later.
        new Handler().postDelayed(() -> itemClickLocked = false, 450);
    }

    /**
     * Removes types 3, 4, 5 and 6 in place during a single pass; e.g. types [1, 3, 4, 2] become
     * [1, 2].
     */
    public void removeAds() {
        for (int i = 0; i < getItemCount(); i++) {
            FeatureItem item = getItem(i);
            if (item.getItemType() == 3 || item.getItemType() == 4 ||
                    item.getItemType() == 5 || item.getItemType() == 6) {
                remove(i);
                // the next item has moved into this position
                i--;
            }
        }
    }

    /**
     * Only adapters built by later convert calls get the new fetcher; rows already bound keep the
     * one they were given.
     */
    public void setCookieFetcher(CookieFetcher cookieFetcher) {
        this.cookieFetcher = cookieFetcher;
    }
}
