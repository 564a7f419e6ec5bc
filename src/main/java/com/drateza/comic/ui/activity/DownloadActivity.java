/*
 * Reuses the favourites list but fills it from DownloadManager's saved downloads, without a
 * presenter. A tapped row opens TaskActivity with the chosen comic as the "COMIC" extra.
 */
package com.drateza.comic.ui.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.drateza.comic.R;
import com.drateza.comic.dao.Download;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Comics that have downloads, newest first. A row opens the comic's download tasks.
 */
public class DownloadActivity extends FavoriteActivity {

    @Override
    protected void setupViews() {
        super.setupViews();
        setTitle(R.string.nav_download);
        // Rows on this screen show no delete button.
        adapter.deletable = false;
    }

    @Override
    protected BasePresenter initPresenter() {
        // No presenter: load reads the saved downloads directly, so the parent's favoritePresenter
        // stays unset.
        return null;
    }

    @Override
    protected void load() {
        List<Comic> comics = new ArrayList<>();
        for (Download item : DownloadManager.getInstance().loadAll()) {
            Comic comic = new Comic();
            comic.comicId = item.getComicId();
            comic.name = item.getTitle();
            comic.cover = item.getCover();
            comic.description = item.getDesc();
            comic.author = item.getAuthor();
            comic.status = item.getStatus();
            comic.genre = item.getGenre();
            comic.ratings = item.getScore();
            comic.trackUrl = item.getTrackUrl();
            // The stored tags are one comma-separated string, e.g. "Action,Drama" becomes
            // {"Action", "Drama"}; an empty or null string gives no tags.
            comic.tags = TextUtils.isEmpty(item.getTags()) ? null : item.getTags().split(",");
            comics.add(comic);
        }
        onComicLoadSuccess(comics);
    }

    @Override
    protected void open(Comic comic) {
        Intent intent = new Intent();
        intent.putExtra("COMIC", comic);
        TaskActivity.launch(this, intent);
    }
}
