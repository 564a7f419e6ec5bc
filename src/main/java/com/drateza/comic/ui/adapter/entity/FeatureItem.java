package com.drateza.comic.ui.adapter.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of the home feed; HomePageAdapter says what each type holds.
 */
public class FeatureItem implements MultiItemEntity {
    private int itemType;
    private Object content;

    public FeatureItem(int itemType, Object content) {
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
