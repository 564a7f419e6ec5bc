package com.drateza.comic.presenter;

import com.drateza.comic.ui.iview.IRecordView;

/**
 * Base for the saved-comic lists (favourites, history).
 */
public class BaseRecordPresenter extends BasePresenter<IRecordView> {
}
