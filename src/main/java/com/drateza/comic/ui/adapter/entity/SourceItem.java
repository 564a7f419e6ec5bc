package com.drateza.comic.ui.adapter.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of the source list: type 1 the header (no content), type 2 a language heading (String),
 * type 3 a Source.
 */
public class SourceItem implements MultiItemEntity {
    private int itemType;
    private Object content;

    public SourceItem(int itemType, Object content) {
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
