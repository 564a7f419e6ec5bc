/*
 * Shows a list of comics in a RecyclerView through RecordAdapter and reloads it on every onResume.
 * A row tap goes to open and a delete-button tap goes to delete. load, open and delete are the
 * hooks that subclasses override; the default versions go through FavoritePresenter, which answers
 * through onComicLoadSuccess, onComicLoadFailed or onDeleteSuccess.
 */
package com.drateza.comic.ui.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.FavoritePresenter;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.QuickBaseAdapter;
import com.drateza.comic.ui.iview.IRecordView;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites, newest first. A row opens the comic's detail; its delete button removes it.
 * HistoryActivity and DownloadActivity reuse this list with their own load, open and delete.
 */
public class FavoriteActivity extends BaseActivity implements IRecordView {
    /**
     * Package-private so that a subclass in this package can set deletable before rows are bound.
     */
    RecordAdapter adapter;
    private FavoritePresenter favoritePresenter;

    @Override
    protected int layoutRes() {
        return R.layout.activity_favorite;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.favourites);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordAdapter();
        adapter.setOnItemClickListener((a, view, position) -> open(adapter.getItem(position)));
        // Child clicks arrive only from views registered with addOnClickListener in convert, which
        // here is just the delete button.
        adapter.setOnItemChildClickListener((a, view, position) -> delete(adapter.getItem(position)));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected BasePresenter initPresenter() {
        favoritePresenter = new FavoritePresenter();
        // Attached before onResume first calls load, so the presenter's callbacks have a view to
        // reach.
        favoritePresenter.attachView(this);
        return favoritePresenter;
    }

    /**
     * Read again on every return, as the opened screen may have changed the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    protected void load() {
        favoritePresenter.loadData();
    }

    protected void open(Comic comic) {
        DetailActivity.launch(this, comic, "favorite");
    }

    protected void delete(Comic comic) {
        favoritePresenter.deleteFavorite(comic);
    }

    @Override
    public void onComicLoadSuccess(List<Comic> comics) {
        // setNewData replaces the whole list, so an empty result clears the screen.
        adapter.setNewData(comics);
    }

    @Override
    public void onComicLoadFailed(Throwable e) {
        toast(R.string.load_failed);
    }

    @Override
    public void onDeleteSuccess() {
        // After a delete the whole list is read again; no row is removed locally.
        load();
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    /**
     * A row: cover, name and, when deletable, a delete button.
     */
    static class RecordAdapter extends QuickBaseAdapter<Comic, BaseViewHolder> {
        boolean deletable = true;

        RecordAdapter() {
            // Starts empty; rows appear once onComicLoadSuccess passes data.
            super(R.layout.item_record, new ArrayList<>());
        }

        @Override
        protected void convert(BaseViewHolder helper, Comic comic) {
            helper.setText(R.id.title, comic.name);
            helper.setVisible(R.id.delete, deletable);
            helper.addOnClickListener(R.id.delete);
            ComicWithAdAdapter.loadCover(helper.getView(R.id.cover), comic);
        }
    }
}
