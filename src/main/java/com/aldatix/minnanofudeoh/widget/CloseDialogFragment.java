/*
 * Shows a confirmation dialog with a cancel button and a close button, built from string
 * resources. The close button dismisses the dialog and then notifies a DialogViewCallback. That
 * callback comes from newInstance, or from the hosting activity when the field is empty.
 */
package com.aldatix.minnanofudeoh.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.aldatix.minnanofudeoh.R;

/**
 * 注文キャンセルダイアログ
 * 
 *
 */
public class CloseDialogFragment extends DialogFragment {

    /** ダイアログ */
    private DialogViewCallback mCallback = null;

    /**
     * ダイアログコンストラクタ
     * 
     * @return CloseDialogFragment
     */
    public static CloseDialogFragment newInstance(DialogViewCallback callback) {
        CloseDialogFragment fragment = new CloseDialogFragment();
        // The callback is kept only in this field; nothing is put in the arguments bundle. A
        // fragment recreated with its activity takes the activity as callback in onCreateDialog.
        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is not restored when the fragment is recreated, so the activity is used as the
        // callback whenever it implements the interface.
        if (mCallback == null && getActivity() instanceof DialogViewCallback) {
            mCallback = (DialogViewCallback) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_confirmation);
        builder.setMessage(R.string.msg_cancel_print_order);
        builder.setNegativeButton(R.string.action_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button only dismisses and never reaches the callback.
                    CloseDialogFragment.this.dismiss();
                }
        });
        builder.setPositiveButton(R.string.action_close,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the callback runs, so the callback acts with
                    // the dialog already closing.
                    CloseDialogFragment.this.dismiss();
                    mCallback.dialogCallback();
                }
        });

        return builder.create();
    }

    /**
     * Single hook run on the positive button. The host activity may implement it so it is found
     * again after recreation.
     */
    public interface DialogViewCallback {

        /**
         * onPositive
         * 
         */
        public void dialogCallback();
    }
}
