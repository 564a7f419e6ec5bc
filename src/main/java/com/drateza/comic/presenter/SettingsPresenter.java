/*
 * Moves downloaded comic folders from the app's storage root into another DocumentFile tree off
 * the main thread and reports the outcome to ISettingsView. moveFiles copies each top-level folder
 * with the recursive copy and deletes the originals afterwards. copy recreates directories under
 * the destination, merging into any that has the same name, and streams each file's bytes through
 * the ContentResolver.
 */
package com.drateza.comic.presenter;

import android.content.ContentResolver;
import android.support.v4.provider.DocumentFile;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.ui.iview.ISettingsView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsPresenter extends BasePresenter<ISettingsView> {

    /**
     * Moves every folder under the storage root (the downloaded comics) into dest: all are copied,
     * and only then deleted from the old root, so a failed move keeps every download there.
     */
    public void moveFiles(DocumentFile dest) {
        mCompositeSubscription.add(Observable.fromCallable(() -> {
            DocumentFile[] dirs = ComicApplication.sInstance.getDocumentFile().listFiles();
            for (DocumentFile dir : dirs) {
                // Plain files at the root are neither copied nor deleted.
                if (dir.isDirectory()) {
                    copy(dir, dest);
                }
            }
            // Reached only when every copy succeeded, since an IOException from copy ends the
            // callable before this loop.
            for (DocumentFile dir : dirs) {
                if (dir.isDirectory()) {
                    dir.delete();
                }
            }
            return dest;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(moved -> {
                    if (mBaseView != null) {
                        mBaseView.onFileMoveSuccess();
                    }
                }, e -> {
                    e.printStackTrace();
                    if (mBaseView != null) {
                        mBaseView.onExecuteFail();
                    }
                }));
    }

    private static void copy(DocumentFile from, DocumentFile toParent) throws IOException {
        if (from.isDirectory()) {
            DocumentFile dir = toParent.findFile(from.getName());
            if (dir == null) {
                dir = toParent.createDirectory(from.getName());
            }
            // createDirectory returns null on failure; throwing here stops the move before
            // anything is deleted.
            if (dir == null) {
                throw new IOException("can't create " + from.getName());
            }
            for (DocumentFile child : from.listFiles()) {
                copy(child, dir);
            }
            return;
        }
        // octet-stream keeps the name as it is: no extension is added.
        DocumentFile file = toParent.createFile("application/octet-stream", from.getName());
        if (file == null) {
            throw new IOException("can't create " + from.getName());
        }
        ContentResolver resolver = ComicApplication.sInstance.getContentResolver();
        // Both streams close when the block ends, even on an exception.
        try (InputStream in = resolver.openInputStream(from.getUri());
             OutputStream out = resolver.openOutputStream(file.getUri())) {
            // Copies in 8 KiB chunks and writes only count bytes of each chunk, so a last read of
            // 100 bytes writes 100, not 8192; read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
