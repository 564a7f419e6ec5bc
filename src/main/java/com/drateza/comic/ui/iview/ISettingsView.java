/*
 * Told when a file move has finished, or that an operation failed.
 */
package com.drateza.comic.ui.iview;

public interface ISettingsView extends IBaseView {
    void onFileMoveSuccess();

    void onExecuteFail();
}
