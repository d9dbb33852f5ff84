/*
 * Runs a two-step rating prompt. showAppRatingDialog shows a rating dialog whose positive button
 * opens the app's store listing through a market: URI and whose negative button opens a feedback
 * dialog. The feedback dialog's positive button opens the feedback web form with the installed
 * version name appended as a URL-encoded ver parameter. Both dialogs are platform DialogFragments,
 * shown through the activity's FragmentManager under fixed tags and not cancelable.
 */
package com.aldatix.minnanofudeoh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.aldatix.minnanofudeoh.R;

import java.net.URLEncoder;
import java.util.Locale;

public class EvalDialogUtil {

    /**
     * Appends "&ver=<versionName>" to the feedback URL. For example, version "1.2 b" becomes
     * "&ver=1.2+b", since URLEncoder encodes a space as "+". Any exception, including a missing
     * package or a null versionName rejected by URLEncoder, yields null.
     */
    private static String getAppFeedbackURL(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionParam = String.format(Locale.ROOT, "&ver=%s", URLEncoder.encode(packageInfo.versionName, "utf-8") );
            String feedbackUrl = String.format(Locale.ROOT, "%s%s", Const.APP_FEEDBACK_URL, versionParam);
            Logger.d(feedbackUrl);
            return feedbackUrl;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showAppRatingDialog(Activity activity){
        DialogFragment dialog = new AppRatingDialogFragment();
        // setCancelable(false) blocks dismissal by back press or outside touch, so the dialog
        // closes only through one of its buttons.
        dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), "appRatingDialog");
    }

    private static void showAppFeedbackDialog(Activity activity){
        DialogFragment dialog = new AppFeedbackDialogFragment();
        dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), "appFeedbackDialog");
    }

    /**
     * アプリ評価ダイアログ
     */
    public static class AppRatingDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_app_rating);
            builder.setNegativeButton(R.string.action_app_rating_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The follow-up dialog is shown on the same activity that hosts this rating
                    // dialog.
                    EvalDialogUtil.showAppFeedbackDialog(getActivity());
                }
            });
            builder.setPositiveButton(R.string.action_app_rating_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final String appPackageName = getActivity().getPackageName();
                    // The store listing is addressed by this app's own package name, read from the
                    // hosting activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * アプリ評価ダイアログ（アプリ評価ダイアログ後のフォローアップ）
     */
    public static class AppFeedbackDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_app_feedback);
            // A null listener makes the negative button simply dismiss the dialog.
            builder.setNegativeButton(R.string.action_app_feedback_no, null);
            builder.setPositiveButton(R.string.action_app_feedback_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String feedbackUrl = EvalDialogUtil.getAppFeedbackURL(getActivity());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
