package com.drateza.comic.presenter;

import com.drateza.comic.dao.Task;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.iview.ISectionlView;

import java.util.ArrayList;

/**
 * Relays the detail screen's events to its chapters tab: 123 detail loaded, 125 read, 126 sort,
 * 127 header colour, 128 download, 130 tasks added.
 */
public class SectionPresenter extends BasePresenter<ISectionlView> {

    @Override
    @SuppressWarnings("unchecked")
    protected void initSubscription() {
        super.initSubscription();
        addSubscription(123, event -> mBaseView.onDetailLoadSuccess((Comic) event.getContent()));
        addSubscription(125, event -> mBaseView.read());
        addSubscription(126, event -> mBaseView.reverse());
        addSubscription(127, event -> mBaseView.setColor((Integer) event.getContent()));
        addSubscription(128, event -> mBaseView.download());
        addSubscription(130, event -> mBaseView.onTaskAddSuccess((ArrayList<Task>) event.getContent()));
    }
}
