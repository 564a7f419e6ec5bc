/*
 * Reuses the editor dialog with its text field disabled, so the path is shown but cannot be typed.
 * The positive button asks for a folder grant through a document-tree picker instead. The result
 * comes back to the host activity under the request code from the arguments. If no app can handle
 * the picker, the host, which must implement DialogCaller, gets onDialogResult with null.
 */
package com.drateza.comic.ui.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.drateza.comic.R;
import com.drateza.comic.component.DialogCaller;

public class StorageEditorDialogFragment extends EditorDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        mEditText.setEnabled(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings_other_storage_edit_neutral), (dialogInterface, which) -> {
            int requestCode = getArguments().getInt(EXTRA_DIALOG_REQUEST_CODE);
            // ACTION_OPEN_DOCUMENT_TREE exists only from API 21, so older devices get a toast and
            // nothing is requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Toast.makeText(getActivity(), "暂时不支持5.0以下机型修改下载路径，我正在努力写代码中", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Intent grantIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Started from the activity, not the fragment, so the grant result goes to the
                // activity's onActivityResult.
                getActivity().startActivityForResult(grantIntent, requestCode);
            } catch (ActivityNotFoundException e) {
                ((DialogCaller) getActivity()).onDialogResult(requestCode, null);
            }
        });
        return dialog;
    }

    public static StorageEditorDialogFragment newInstance(int title, String content, int requestCode) {
        StorageEditorDialogFragment dialog = new StorageEditorDialogFragment();
        dialog.setArguments(createBundle(title, content, requestCode));
        return dialog;
    }
}
