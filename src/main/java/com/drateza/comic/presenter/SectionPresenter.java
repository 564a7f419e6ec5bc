package com.drateza.comic.presenter;

import android.support.v4.app.Fragment;

import com.drateza.comic.dao.Task;
import com.drateza.comic.model.Comic;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.activity.DetailActivity;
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

    @Override
    protected boolean isOwn(RxEvent event) {
        return ofScreen((Fragment) mBaseView, event);
    }

    /**
     * Whether an event is for the detail screen that holds this tab. Its own events (123 to 131)
     * name no screen: one carrying a comic is this screen's when that is the comic it shows; one
     * carrying none comes from the user on the screen in front, so it is this screen's only while
     * the tab is resumed.
     */
    static boolean ofScreen(Fragment tab, RxEvent event) {
        if (event.getCode() < 123 || event.getCode() > 131) {
            return true;
        }
        Object content = event.getContent();
        return content instanceof Comic ? content == ((DetailActivity) tab.getActivity()).getComic() : tab.isResumed();
    }
}
