package com.drateza.comic.ui.iview;

import com.drateza.comic.model.Comic;

import java.util.List;

/**
 * A list of saved comics (favourites or history).
 */
public interface IRecordView extends IBaseView {
    void onComicLoadSuccess(List<Comic> comics);

    void onComicLoadFailed(Throwable e);

    void onDeleteSuccess();
}
