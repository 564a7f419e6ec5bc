/*
 * Holds one row of the SEARCH table, an auto-assigned key and a nullable keyword, which SearchDao
 * reads and writes through the constructor, getters and setters.
 */
package com.drateza.comic.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A search keyword.
 */
@Entity
public class Search {

    @Id(autoincrement = true)
    private Long id;
    private String keyword;

    public Search(Long id, String keyword) {
        this.id = id;
        this.keyword = keyword;
    }

    public Search() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
