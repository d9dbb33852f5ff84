/*
 * Builds an alert dialog whose title, message, button labels and flags are stored in the arguments
 * bundle by newInstance and read back in onCreateDialog. Each shorter overload passes down to the
 * six-argument newInstance, filling in null labels and a visible negative button. The positive
 * button exists only when a callback is known. The callback is held in a field, and a stored flag
 * lets a recreated dialog bind to its activity instead.
 */
package com.aldatix.minnanofudeoh.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.aldatix.minnanofudeoh.R;

/**
 * MessageDialogFragment
 * 
 *
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Not saved in the bundle; it is lost on recreation unless onCreateDialog takes the activity.
     */
    private DialogViewCallback mCallback = null;

    /**
     * インスタンス生成
     * 
     * @param title
     * @param message
     * @return MessageDialogFragment
     */
    public static MessageDialogFragment newInstance(final String title,
            final String message) {
        // With no callback, the dialog shows only the negative button, labelled with the default
        // close text.
        return newInstance(null, title, message, null, null);
    }

    /**
     * インスタンス生成
     * 
     * @param callback
     * @param title
     * @param message
     * @return MessageDialogFragment
     */
    public static MessageDialogFragment newInstance(
            final DialogViewCallback callback, final String title,
            final String message) {
        return newInstance(callback, title, message, null, null);
    }

    /**
     * インスタンス生成
     * 
     * @param title
     * @param message
     * @param negativeButtonTitle
     * @param positiveButtonTitle
     * @return MessageDialogFragment
     */
    public static MessageDialogFragment newInstance(final String title,
            final String message, final String negativeButtonTitle,
            final String positiveButtonTitle) {
        return newInstance(null, title, message, negativeButtonTitle,
                positiveButtonTitle);
    }

    /**
     * インスタンス生成
     * 
     * @param callback
     * @param title
     * @param message
     * @param negativeButtonTitle
     * @param positiveButtonTitle
     * @return MessageDialogFragment
     */
    public static MessageDialogFragment newInstance(
            final DialogViewCallback callback, final String title,
            final String message, final String negativeButtonTitle,
            final String positiveButtonTitle) {
        // The negative button stays visible by default.
        return newInstance(callback, title, message, negativeButtonTitle,
                positiveButtonTitle, false);
    }

    /**
     * インスタンス生成
     * 
     * @param callback
     * @param title
     * @param message
     * @param negativeButtonTitle
     * @param positiveButtonTitle
     * @param hiddenNegativeButton
     * @return mfd
     */
    public static MessageDialogFragment newInstance(
            final DialogViewCallback callback, final String title,
            final String message, final String negativeButtonTitle,
            final String positiveButtonTitle, final boolean hiddenNegativeButton) {
        MessageDialogFragment mfd = new MessageDialogFragment();
        if (callback != null) {
            mfd.mCallback = callback;
        }

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putBoolean("hiddenNegativeButton", hiddenNegativeButton);
        // Kept so that a dialog recreated with its activity takes the activity as callback again.
        arguments.putBoolean("hasCallback", callback != null);

        // A null or empty label is left out of the bundle, so onCreateDialog's default applies;
        // for example, "" becomes the R.string.action_close text.
        if (negativeButtonTitle != null && negativeButtonTitle.length() > 0) {
            arguments.putString("negativeButtonTitle", negativeButtonTitle);
        }

        if (positiveButtonTitle != null && positiveButtonTitle.length() > 0) {
            arguments.putString("positiveButtonTitle", positiveButtonTitle);
        }

        mfd.setArguments(arguments);

        return mfd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /* 引数取得 */
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        // Bundle.getString with a default returns the default when the key is absent, so the
        // resource strings stand in for omitted labels.
        final String negativeButtonTitle =
                getArguments().getString("negativeButtonTitle",
                        getString(R.string.action_close));
        final String positiveButtonTitle =
                getArguments().getString("positiveButtonTitle",
                        getString(R.string.action_view));

        // Defaults to false when the key is missing.
        final boolean hiddenNegativeButton =
                getArguments().getBoolean("hiddenNegativeButton");

        // hasCallback must be true, so an instance made without a callback gets no positive button
        // just because its activity implements the interface.
        if (mCallback == null && getArguments().getBoolean("hasCallback")
                && getActivity() instanceof DialogViewCallback) {
            mCallback = (DialogViewCallback) getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);

        // When hidden is true and there is no callback, the dialog is built with no buttons at
        // all.
        if (!hiddenNegativeButton) {
            builder.setNegativeButton(negativeButtonTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
        }

        // The positive button is tied to the callback: without one, no positive button is added.
        if (mCallback != null) {
            builder.setPositiveButton(positiveButtonTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed first, then the callback is notified.
                            dismiss();
                            mCallback.dialogCallback();
                        }
                    });
        }

        return builder.create();
    }

    public interface DialogViewCallback {

        /**
         * onPositive
         * 
         */
        public void dialogCallback();
    }
}
