package com.drateza.comic.core;

import android.support.v4.provider.DocumentFile;

import com.drateza.comic.ComicApplication;

/**
 * Download folders under the storage root: one folder per comic ("<comicId>"), and in it one per
 * chapter ("<sourceId>_<index>"). Each folder is made when first asked for.
 */
public class Download {

    /**
     * Null when the folder can't be made.
     */
    public static DocumentFile getComicDir(long comicId) {
        return dir(ComicApplication.sInstance.getDocumentFile(), String.valueOf(comicId));
    }

    /**
     * Null when the folder can't be made.
     */
    public static DocumentFile getChapterDir(long comicId, long sourceId, long index) {
        return dir(getComicDir(comicId), sourceId + "_" + index);
    }

    private static DocumentFile dir(DocumentFile parent, String name) {
        if (parent == null) {
            return null;
        }
        DocumentFile dir = parent.findFile(name);
        if (dir == null) {
            dir = parent.createDirectory(name);
        }
        return dir;
    }
}
