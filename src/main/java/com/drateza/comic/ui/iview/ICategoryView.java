/*
 * Receives the category load: a call before it starts, then either the categories or the error.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.model.Category;

import java.util.List;

public interface ICategoryView extends IBaseView {
    void onPreLoad();

    void onCategoryLoadSuccess(List<Category> categories);

    void onCategoryLoadFailed(Throwable t);
}
