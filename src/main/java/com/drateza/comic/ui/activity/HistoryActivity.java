package com.drateza.comic.ui.activity;

import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.HistoryPresenter;

/**
 * Read comics, most recently read first. A row opens the comic's detail; its delete button
 * removes it from the history.
 */
public class HistoryActivity extends FavoriteActivity {
    private HistoryPresenter historyPresenter;

    @Override
    protected void setupViews() {
        super.setupViews();
        setTitle(R.string.nav_history);
    }

    @Override
    protected BasePresenter initPresenter() {
        historyPresenter = new HistoryPresenter();
        historyPresenter.attachView(this);
        return historyPresenter;
    }

    @Override
    protected void load() {
        historyPresenter.loadData();
    }

    @Override
    protected void open(Comic comic) {
        DetailActivity.launch(this, comic, "history");
    }

    @Override
    protected void delete(Comic comic) {
        historyPresenter.deleteHistory(comic);
    }
}
