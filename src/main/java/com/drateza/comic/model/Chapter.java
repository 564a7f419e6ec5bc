package com.drateza.comic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One chapter of a comic. Parcelable for the chapter lists passed between screens, Serializable
 * because it is held inside Comic.
 */
public class Chapter implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the (source) comic the chapter belongs to. */
    public int comicId;
    /** Chapter number within the comic; also the chapter id of IApiService.getChapter. */
    public int index;
    /** Short name, e.g. "Chapter 12". */
    public String name;
    /** Optional title, e.g. "The Return". */
    public String title;
    public String trackUrl;
    /** Page image URLs; filled by IApiService.getChapter. */
    public ArrayList<String> pages;
    /** Set locally: a download task exists for the chapter. */
    public boolean isDownload;
    /** Set locally: that task is finished. */
    public boolean isComplete;

    public Chapter() {
    }

    protected Chapter(Parcel in) {
        comicId = in.readInt();
        index = in.readInt();
        name = in.readString();
        title = in.readString();
        trackUrl = in.readString();
        pages = in.createStringArrayList();
        isDownload = in.readByte() != 0;
        isComplete = in.readByte() != 0;
    }

    /**
     * Name and title together, e.g. "Chapter 12: The Return", or just the name without a title.
     */
    public String getFullName() {
        if (TextUtils.isEmpty(title)) {
            return name;
        }
        if (TextUtils.isEmpty(name)) {
            return title;
        }
        return name + ": " + title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(comicId);
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(trackUrl);
        dest.writeStringList(pages);
        dest.writeByte((byte) (isDownload ? 1 : 0));
        dest.writeByte((byte) (isComplete ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
