/*
 * Represents one row of the HISTORY table: a comic's descriptive fields plus an index and an
 * update time, under an auto-assigned key. HistoryDao builds it from a cursor through the full
 * constructor or fills it through setters, and reads its getters when binding statements. Fields
 * use boxed types so each can hold null and map to an SQL NULL.
 */
package com.drateza.comic.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A read comic: the chapter index read last and when.
 */
@Entity
public class History {

    /**
     * The key is null until the row is inserted. HistoryDao.updateKeyAfterInsert then copies
     * SQLite's row id here, and hasKey reports true from then on.
     */
    @Id(autoincrement = true)
    private Long id;
    private Integer comicId;
    private String coverUrl;
    private String trackUrl;
    private String title;
    private String desc;
    private String author;
    /**
     * This field is stored in a column quoted as "INDEX", because INDEX is an SQL keyword. It sits
     * between author and status, so every later column here is one position further on than the
     * matching column in Favorite.
     */
    private Integer index;
    private String status;
    private Float score;
    private String genre;
    private String tags;
    private Long comicUpdateTime;
    /**
     * Maps to column UPDATE_TIME, the last column, at ordinal 13 and bind index 14.
     */
    private Long updateTime;

    /**
     * The parameters follow the column order exactly, because readEntity supplies them by position
     * from cursor offsets offset+0 to offset+13. Moving one here without changing HistoryDao could
     * put values into the wrong fields, for example two adjacent String columns swapping.
     */
    public History(Long id, Integer comicId, String coverUrl, String trackUrl, String title, String desc, String author, Integer index, String status, Float score, String genre, String tags, Long comicUpdateTime, Long updateTime) {
        this.id = id;
        this.comicId = comicId;
        this.coverUrl = coverUrl;
        this.trackUrl = trackUrl;
        this.title = title;
        this.desc = desc;
        this.author = author;
        this.index = index;
        this.status = status;
        this.score = score;
        this.genre = genre;
        this.tags = tags;
        this.comicUpdateTime = comicUpdateTime;
        this.updateTime = updateTime;
    }

    /**
     * Creates an instance with every field null, including the key, so inserting it after the
     * setters have run creates a new row.
     */
    public History() {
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

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getTrackUrl() {
        return this.trackUrl;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Float getScore() {
        return this.score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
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
}
