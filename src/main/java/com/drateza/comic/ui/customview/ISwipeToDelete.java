package com.drateza.comic.ui.customview;

import android.view.View;

/**
 * Told when a list row is swiped aside; the row at position is to be deleted.
 */
public interface ISwipeToDelete {
    void onSwipeToDelete(View view, int position);
}
