/*
 * Receives the tag list from the server or its error, and tags restored from local storage.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.model.Tag;

import java.util.List;

public interface IMainView extends IBaseView {
    void onTagsLoadSuccess(List<Tag> result);

    void onTagsLoadFailed(Throwable throwable);

    void restoreTagsFromLocal(List<Tag> tags);
}
