package com.drateza.comic.ui.iview;

import com.drateza.comic.dao.Task;
import com.drateza.comic.model.Comic;

import java.util.ArrayList;

/**
 * The chapters tab. SectionPresenter drives it from the detail screen's RxBus events.
 */
public interface ISectionlView extends IBaseView {
    void onDetailLoadSuccess(Comic comic);

    void onDetailLoadFailed(Throwable t);

    void onTaskAddSuccess(ArrayList<Task> tasks);

    void onTaskAddFailed(Throwable t);

    void read();

    void reverse();

    void setColor(int color);

    void download();
}
