/*
 * Builds an AlertDialog around a single EditText filled from arguments made by createBundle. The
 * positive button packs the typed text into a new Bundle and passes it, with the request code, to
 * the host activity's onDialogResult; the negative button only closes. Arguments must be set
 * before the dialog is created, and the host activity must implement DialogCaller or OK throws a
 * ClassCastException.
 */
package com.drateza.comic.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.drateza.comic.R;
import com.drateza.comic.component.DialogCaller;

/**
 * A dialog with one text field. OK hands the text back to the activity (a DialogCaller) under
 * EXTRA_DIALOG_RESULT_VALUE, with the request code from the arguments.
 */
public class EditorDialogFragment extends DialogFragment {

    /**
     * These keys serve both the argument bundle and, for the result value, the bundle sent back.
     */
    public static final String EXTRA_DIALOG_TITLE = "cookacg.intent.extra.EXTRA_DIALOG_TITLE";
    public static final String EXTRA_DIALOG_CONTENT = "cookacg.intent.extra.EXTRA_DIALOG_CONTENT";
    public static final String EXTRA_DIALOG_REQUEST_CODE = "cookacg.intent.extra.EXTRA_DIALOG_REQUEST_CODE";
    public static final String EXTRA_DIALOG_RESULT_VALUE = "cookacg.intent.extra.EXTRA_DIALOG_RESULT_VALUE";

    /**
     * Kept as a field so the OK callback reads what the user typed at the moment of the click.
     */
    protected EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null when none were set, and the next lines would then throw.
        Bundle arguments = getArguments();
        mEditText = new EditText(getActivity());
        mEditText.setText(arguments.getString(EXTRA_DIALOG_CONTENT));
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getInt(EXTRA_DIALOG_TITLE))
                .setView(mEditText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_DIALOG_RESULT_VALUE, mEditText.getText().toString());
                    ((DialogCaller) getActivity()).onDialogResult(arguments.getInt(EXTRA_DIALOG_REQUEST_CODE), bundle);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The arguments: the title's string id, the field's text and the request code.
     */
    protected static Bundle createBundle(int title, String content, int requestCode) {
        // The title travels as an int resource id, matching the getInt read in onCreateDialog.
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_DIALOG_TITLE, title);
        bundle.putString(EXTRA_DIALOG_CONTENT, content);
        bundle.putInt(EXTRA_DIALOG_REQUEST_CODE, requestCode);
        return bundle;
    }
}
