/*
 * Holds one row of the DOWNLOAD table as a plain bean: the DAO builds it through the full
 * constructor when reading a cursor, fills it through the setters when refreshing, and reads every
 * field through the getters when binding an insert or update.
 */
package com.drateza.comic.dao;

import java.util.Date;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A comic with downloaded chapters, keyed by the origin comic id.
 */
@Entity
public class Download {

    /**
     * Null until the row is inserted; the DAO then writes the database-assigned row id back here,
     * and a non-null value is what marks the entity as already stored.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Stored as an INTEGER column and bound as a long; a null leaves the column NULL.
     */
    private Integer comicId;
    private String cover;
    private String trackUrl;
    private String title;
    private String desc;
    private String author;
    private String status;
    /**
     * Stored in a REAL column; a null value is kept as NULL rather than 0.
     */
    private Float score;
    private String genre;
    private String tags;
    /**
     * Both dates are persisted as epoch milliseconds, so a Date of 1000 ms reads back as new
     * Date(1000); null stays NULL.
     */
    private Date updateTime;
    private Date createTime;

    /**
     * The argument order must match the column order the DAO reads in, id first and createTime
     * thirteenth.
     */
    public Download(Long id, Integer comicId, String cover, String trackUrl, String title, String desc, String author, String status, Float score, String genre, String tags, Date updateTime, Date createTime) {
        this.id = id;
        this.comicId = comicId;
        this.cover = cover;
        this.trackUrl = trackUrl;
        this.title = title;
        this.desc = desc;
        this.author = author;
        this.status = status;
        this.score = score;
        this.genre = genre;
        this.tags = tags;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    public Download() {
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

    public String getCover() {
        return this.cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    public Date getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
