package com.drateza.comic.component;

import android.os.Bundle;

/**
 * Implemented by an activity that opens dialogs and gets their results back by request code.
 */
public interface DialogCaller {
    void onDialogResult(int requestCode, Bundle bundle);
}
