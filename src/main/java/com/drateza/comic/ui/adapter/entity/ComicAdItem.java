package com.drateza.comic.ui.adapter.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A cell of a comic list: type 1 holds a Comic, type 3 an Ad.
 */
public class ComicAdItem implements MultiItemEntity {
    private int itemType;
    private Object content;

    public ComicAdItem(int itemType, Object content) {
        this.itemType = itemType;
        this.content = content;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public Object getContent() {
        return content;
    }
}
