/*
 * Holds one row of the SOURCE_HISTORY table: where reading stopped for a comic in one source, kept
 * as a chapter index and page plus a title and three timestamps. SourceHistoryDao copies these
 * fields to and from the table in declaration order. It builds objects through the all-fields
 * constructor when loading rows and refreshes existing ones through the setters.
 */
package com.drateza.comic.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Reading position of a comic in one source (mirror): chapter index and page.
 */
@Entity
public class SourceHistory {

    /**
     * Stays null until the entity is inserted; SourceHistoryDao then writes the new row id here,
     * so a non-null id marks an object already stored.
     */
    @Id(autoincrement = true)
    private Long id;
    private Integer comicId;
    private Integer sourceId;
    /**
     * Boxed like every field, so an unset value is written to the table as NULL rather than 0.
     */
    private Integer index;
    private Integer page;
    private String title;
    /**
     * The three timestamps go into INTEGER columns exactly as held, with no unit conversion, so
     * every writer must use the same unit.
     */
    private Long comicUpdateTime;
    private Long updateTime;
    private Long createTime;

    public SourceHistory(Long id, Integer comicId, Integer sourceId, Integer index, Integer page, String title, Long comicUpdateTime, Long updateTime, Long createTime) {
        this.id = id;
        this.comicId = comicId;
        this.sourceId = sourceId;
        this.index = index;
        this.page = page;
        this.title = title;
        this.comicUpdateTime = comicUpdateTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    public SourceHistory() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getComicId() {
        return this.comicId;
    }

    public void setComicId(Integer comicId) {
        this.comicId = comicId;
    }

    public Integer getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(Integer sourceId) {
        this.sourceId = sourceId;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getPage() {
        return this.page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getComicUpdateTime() {
        return this.comicUpdateTime;
    }

    public void setComicUpdateTime(Long comicUpdateTime) {
        this.comicUpdateTime = comicUpdateTime;
    }

    public Long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
