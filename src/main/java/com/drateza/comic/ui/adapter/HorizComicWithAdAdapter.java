/*
 * Binds comic rows and ad rows into one shared row layout, choosing how to bind each item by the
 * class of its content rather than by its type number. Comic rows reuse
 * ComicWithAdAdapter.loadCover for the cover. They also build one inflated tag view per non-empty
 * tag, and each tag view hands its text to the ITagView given at construction. Ad rows blank the
 * author and load the ad cover directly. getComics filters the current data down to comic items,
 * and getItemDecoration supplies the spacing between rows.
 */
package com.drateza.comic.ui.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.common.GuiUtils;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.iview.ITagView;

import java.util.ArrayList;
import java.util.List;

/**
 * List rows: a comic (type 1) with cover, name, author and its tags, each tag passed to the
 * ITagView when tapped; or an ad (type 3) with cover and title.
 */
public class HorizComicWithAdAdapter extends QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> {
    /**
     * Set once at construction and called by every tag's click handler, so it must be non-null
     * before any tag is tapped.
     */
    private final ITagView tagView;
    private CookieFetcher cookieFetcher;

    public HorizComicWithAdAdapter(ITagView tagView) {
        super(new ArrayList<ComicAdItem>());
        this.tagView = tagView;
        // Both types use the same layout; the type number keeps them in separate recycling pools,
        // while convert decides what to bind from the content's class.
        addItemType(1, R.layout.item_comic_row);
        addItemType(3, R.layout.item_comic_row);
    }

    @Override
    protected void convert(BaseViewHolder helper, ComicAdItem item) {
        ImageView cover = helper.getView(R.id.cover);
        LinearLayout tagsContainer = helper.getView(R.id.tags_container);
        // Cleared first, so a recycled row does not keep the previous comic's tags.
        tagsContainer.removeAllViews();
        if (item.getContent() instanceof Comic) {
            Comic comic = (Comic) item.getContent();
            helper.setText(R.id.title, comic.name);
            helper.setText(R.id.author, comic.author);
            // Shared with the grid adapter, so a comic with an empty cover clears the view here
            // too instead of showing a recycled image.
            ComicWithAdAdapter.loadCover(cover, comic);
            // A comic with null tags shows no tags, because the container was already emptied
            // above.
            if (comic.tags != null) {
                LayoutInflater inflater = LayoutInflater.from(tagsContainer.getContext());
                for (final String tag : comic.tags) {
                    // Null and empty tags are skipped; for example, tags "action", "" and null
                    // produce a single tag view.
                    if (TextUtils.isEmpty(tag)) continue;
                    // Inflated with the container as parent but not attached, so the layout params
                    // suit the LinearLayout; addView below attaches it.
                    View view = inflater.inflate(R.layout.tag, tagsContainer, false);
                    TextView tv = view.findViewById(R.id.tag);
                    tv.setText(tag);
                    // Each listener captures its own iteration's tag, so a tap reports that tag
                    // and not the last one in the loop.
                    view.setOnClickListener(v -> tagView.onTagClicked(tag));
                    tagsContainer.addView(view);
                }
            }
        } else if (item.getContent() instanceof Ad) {
            Ad ad = (Ad) item.getContent();
            helper.setText(R.id.title, ad.title);
            // Cleared so that a recycled comic row does not keep its author text under an ad.
            helper.setText(R.id.author, "");
            Glide.with(cover.getContext()).load(ad.cover).centerCrop().into(cover);
        }
    }

    /**
     * The comic items only, ads left out, in list order.
     */
    public List<ComicAdItem> getComics() {
        // A new list on every call, so adding to or removing from it leaves the adapter's data
        // unchanged, though the items are the same objects.
        List<ComicAdItem> comics = new ArrayList<>();
        for (ComicAdItem item : getData()) {
            if (item.getContent() instanceof Comic) {
                comics.add(item);
            }
        }
        return comics;
    }

    /**
     * 4dp at the sides and 2dp above and below every row.
     */
    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Computed per row from the view's context. If dp2px returns 8, the row gets 8 on
                // the left and right and 4 above and below, so two neighbouring rows sit 8 apart;
                // an odd value such as 9 gives 4 above and below after integer division.
                int dp4 = GuiUtils.dp2px(view.getContext(), 4);
                outRect.set(dp4, dp4 / 2, dp4, dp4 / 2);
            }
        };
    }

    public void setCookieFetcher(CookieFetcher cookieFetcher) {
        this.cookieFetcher = cookieFetcher;
    }
}
