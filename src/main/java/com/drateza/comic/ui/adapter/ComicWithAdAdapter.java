package com.drateza.comic.ui.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.glide.GlideUrlWithComic;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;

import java.util.ArrayList;

/**
 * Grid cells: a comic (type 1) or an ad (type 3), each a cover with its name below.
 */
public class ComicWithAdAdapter extends QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> {
    private CookieFetcher cookieFetcher;

    public ComicWithAdAdapter() {
        super(new ArrayList<ComicAdItem>());
        addItemType(1, R.layout.item_comic);
        addItemType(3, R.layout.item_comic);
    }

    @Override
    protected void convert(BaseViewHolder helper, ComicAdItem item) {
        ImageView cover = helper.getView(R.id.cover);
        if (item.getContent() instanceof Comic) {
            Comic comic = (Comic) item.getContent();
            helper.setText(R.id.title, comic.name);
            loadCover(cover, comic);
        } else if (item.getContent() instanceof Ad) {
            Ad ad = (Ad) item.getContent();
            helper.setText(R.id.title, ad.title);
            Glide.with(cover.getContext()).load(ad.cover).centerCrop().into(cover);
        }
    }

    /**
     * Loads the comic's cover with its referer; a comic without a cover leaves the view empty, as a
     * recycled view must not keep the previous cover.
     */
    public static void loadCover(ImageView cover, Comic comic) {
        if (TextUtils.isEmpty(comic.cover)) {
            Glide.clear(cover);
            cover.setImageDrawable(null);
            return;
        }
        Glide.with(cover.getContext()).load(new GlideUrlWithComic(comic))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .into(cover);
    }

    public void setCookieFetcher(CookieFetcher cookieFetcher) {
        this.cookieFetcher = cookieFetcher;
    }
}
