package com.drateza.comic.ui.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A horizontal row whose cells are sized so that three and a part of the fourth fit the screen
 * width less the list's own margins; the cut cell shows that the row scrolls. The screen width is
 * used because the list may not be measured yet when its first cells are laid out.
 */
public class FeaturedHorizontalLayoutManager extends LinearLayoutManager {
    private static final float CELLS_PER_SCREEN = 3.3f;
    private final Context context;
    private int leftMargin;
    private int rightMargin;

    public FeaturedHorizontalLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    public void setMarginsRecycler(int leftMargin, int rightMargin) {
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * Called for every cell before it is laid out; sets the cell's width.
     */
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        lp.width = (int) ((screenWidth - leftMargin - rightMargin) / CELLS_PER_SCREEN);
        return true;
    }
}
