/*
 * Shows video search results as list rows: each row's title and thumbnail come from the result's
 * snippet, and Glide loads the high-quality thumbnail into the cover view, center-cropped.
 */
package com.drateza.comic.ui.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.model.SearchItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.util.ArrayList;

/**
 * Video rows (type 1, a SearchResult): thumbnail and title.
 */
public class SearchResultAdapter extends QuickBaseMultiAdapter<SearchItem, BaseViewHolder> {

    public SearchResultAdapter() {
        super(new ArrayList<SearchItem>());
        addItemType(1, R.layout.item_video);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchItem item) {
        // The cast assumes every item holds a SearchResult, as the type 1 rows here do.
        SearchResult result = (SearchResult) item.getContent();
        helper.setText(R.id.title, result.getSnippet().getTitle());
        ImageView cover = helper.getView(R.id.cover);
        ThumbnailDetails thumbnails = result.getSnippet().getThumbnails();
        // A result with no thumbnail set, or none in the high size, gives a null url, which still
        // goes through the Glide load instead of throwing here.
        String url = thumbnails != null && thumbnails.getHigh() != null ? thumbnails.getHigh().getUrl() : null;
        Glide.with(cover.getContext()).load(url).centerCrop().into(cover);
    }
}
