package com.drateza.comic.ui.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.ui.adapter.entity.NavMenuItem;

import java.util.ArrayList;

/**
 * The filter drawer: headings (type 1), sort entries with their direction (3), display entries
 * with a check (4) and dividers (5).
 */
public class MenuAdapter extends QuickBaseMultiAdapter<NavMenuItem, BaseViewHolder> {

    public MenuAdapter() {
        super(new ArrayList<NavMenuItem>());
        addItemType(1, R.layout.item_heading);
        addItemType(3, R.layout.item_menu_sort);
        addItemType(4, R.layout.item_menu_display);
        addItemType(5, R.layout.item_divider);
    }

    @Override
    protected void convert(BaseViewHolder helper, NavMenuItem item) {
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.title, (String) item.getContent());
                break;
            case 3:
                NavMenuItem.SortState sortState = (NavMenuItem.SortState) item.getContent();
                helper.setText(R.id.title, sortState.title());
                // The arrow shows the direction; none is shown while the entry does not sort.
                helper.setVisible(R.id.state, sortState.sortMode() != 0);
                helper.setImageResource(R.id.state, sortState.sortMode() == 2
                        ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
                break;
            case 4:
                NavMenuItem.DisplayMode mode = (NavMenuItem.DisplayMode) item.getContent();
                helper.setText(R.id.title, mode.title());
                helper.setChecked(R.id.title, mode.checked());
                break;
            case 5:
                break;
        }
    }

    /**
     * Resets every other entry of the same action: other sort fields go back to none, other
     * display modes are unchecked. The entry at position keeps its state.
     */
    public void reset(int position, int action) {
        for (int i = 0; i < getData().size(); i++) {
            NavMenuItem item = getData().get(i);
            if (i == position || item.getAction() != action) continue;
            if (item.getContent() instanceof NavMenuItem.SortState) {
                ((NavMenuItem.SortState) item.getContent()).reset();
            } else if (item.getContent() instanceof NavMenuItem.DisplayMode) {
                ((NavMenuItem.DisplayMode) item.getContent()).reset();
            }
        }
    }
}
