package com.drateza.comic.ui.fragment;

import com.drateza.comic.R;

/**
 * The comics grid fed by the latest updates: MainActivity gives it COMICS_LOAD_BY 1, so its
 * AllPresenter loads the update list. Being its own class, it replaces the all-comics grid in the
 * content area instead of being taken for it.
 */
public class LatestUpdatesFragment extends AllFragment {

    @Override
    protected void setupViews() {
        super.setupViews();
        setTitle(getString(R.string.title_latest_updates));
    }
}
