/*
 * Holds one TASK table row for a chapter download: which comic, source and chapter index, where it
 * is saved, its progress against max, and its state code. TaskDao copies the fields to and from
 * the table and stores the two Date fields as epoch milliseconds. It implements Serializable so a
 * whole task can be serialized, with a fixed serialVersionUID.
 */
package com.drateza.comic.dao;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A chapter download. State: 0 finished, 1 paused, 3 downloading, 4 handed to the
 * download service, 5 failed.
 */
@Entity
public class Task implements Serializable {

    /**
     * An explicit value stops the JVM from deriving one from the class shape, so adding a field
     * does not by itself make earlier serialized tasks unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until inserted; TaskDao then writes the row id back here.
     */
    @Id(autoincrement = true)
    private Long id;
    private Integer comicId;
    private Integer sourceId;
    private String sourceName;
    private Integer index;
    private String path;
    private String title;
    private String trackUrl;
    /**
     * Progress and max are boxed and may be null when never set; code computing a ratio must check
     * for null and for a max of 0.
     */
    private Integer progress;
    private Integer max;
    /**
     * One of the codes listed in the class comment, or null when none was set.
     */
    private Integer state;
    private Date createTime;
    private Date updateTime;

    public Task(Long id, Integer comicId, Integer sourceId, String sourceName, Integer index, String path, String title, String trackUrl, Integer progress, Integer max, Integer state, Date createTime, Date updateTime) {
        this.id = id;
        this.comicId = comicId;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.index = index;
        this.path = path;
        this.title = title;
        this.trackUrl = trackUrl;
        this.progress = progress;
        this.max = max;
        this.state = state;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    public Task() {
    }

    /**
     * Only state 0 counts as finished. A null state returns false instead of failing on unboxing,
     * and states 1, 3, 4 and 5 all return false.
     */
    public boolean isFinish() {
        return state != null && state == 0;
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

    public String getSourceName() {
        return this.sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTrackUrl() {
        return this.trackUrl;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    public Integer getProgress() {
        return this.progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getMax() {
        return this.max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getState() {
        return this.state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
