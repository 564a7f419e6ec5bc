package com.drateza.comic.glide;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.drateza.comic.model.Comic;

/**
 * A comic's cover URL. Cover hosts may refuse requests without a referer, so the comic's page
 * (trackUrl) is sent as the Referer when it has one.
 */
public class GlideUrlWithComic extends GlideUrl {

    public GlideUrlWithComic(Comic comic) {
        super(comic.cover, headers(comic));
    }

    private static Headers headers(Comic comic) {
        if (TextUtils.isEmpty(comic.trackUrl)) {
            return Headers.DEFAULT;
        }
        return new LazyHeaders.Builder().addHeader("Referer", comic.trackUrl).build();
    }
}
