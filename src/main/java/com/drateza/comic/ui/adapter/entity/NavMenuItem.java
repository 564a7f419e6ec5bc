package com.drateza.comic.ui.adapter.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of the filter drawer. Type 1 is a heading (String), 3 a sort entry (SortState, action 0),
 * 4 a display entry (DisplayMode, action 1) and 5 a divider. Entries of one action form a group in
 * which one entry is active at a time.
 */
public class NavMenuItem implements MultiItemEntity {
    private int itemType;
    /**
     * -1 for rows that are not entries.
     */
    private int action;
    private Object content;

    public NavMenuItem(int itemType, Object content) {
        this(itemType, -1, content);
    }

    public NavMenuItem(int itemType, int action, Object content) {
        this.itemType = itemType;
        this.action = action;
        this.content = content;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public int getAction() {
        return action;
    }

    public Object getContent() {
        return content;
    }

    /**
     * Sorting by one field. The mode cycles 0 (none) → 1 (ascending) → 2 (descending) → 0 on each
     * changeState.
     */
    public static class SortState {
        private int sortMode;
        private final int sortField;
        private final String title;

        public SortState(int sortMode, int sortField, String title) {
            this.sortMode = sortMode;
            this.sortField = sortField;
            this.title = title;
        }

        public void changeState() {
            sortMode = (sortMode + 1) % 3;
        }

        /**
         * Back to none, when another field is chosen.
         */
        public void reset() {
            sortMode = 0;
        }

        public int sortMode() {
            return sortMode;
        }

        public int sortField() {
            return sortField;
        }

        public String title() {
            return title;
        }
    }

    /**
     * A display mode (1 grid, 0 list); the checked one is shown.
     */
    public static class DisplayMode {
        private final int mode;
        private final String title;
        private boolean checked;

        public DisplayMode(int mode, String title) {
            this(mode, title, false);
        }

        public DisplayMode(int mode, String title, boolean checked) {
            this.mode = mode;
            this.title = title;
            this.checked = checked;
        }

        public boolean checked() {
            return checked;
        }

        public void setChecked() {
            checked = true;
        }

        /**
         * Unchecked, when another mode is chosen.
         */
        public void reset() {
            checked = false;
        }

        public int mode() {
            return mode;
        }

        public String title() {
            return title;
        }
    }
}
