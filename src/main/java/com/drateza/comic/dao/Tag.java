/*
 * Holds one TAG table row: a tag name plus the id key, which stays null until TagDao stores the
 * inserted row id in it.
 */
package com.drateza.comic.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A comic tag.
 */
@Entity
public class Tag {

    @Id(autoincrement = true)
    private Long id;
    private String name;

    public Tag(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Tag() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
