package com.drateza.comic.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of a search result list; type 1 holds a video SearchResult.
 */
public class SearchItem implements MultiItemEntity {
    private int itemType;
    private Object content;

    public SearchItem(int itemType, Object content) {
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
