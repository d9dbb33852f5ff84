/*
 * Builds File paths for saved and shared output on external storage, giving each call a fresh
 * random UUID name. generateSaveFile picks a public Downloads or Pictures subfolder from the
 * extension, and generateTempFile uses a "share" folder in the app's external cache. Both return
 * null when external storage is not mounted, and generateSaveFile also returns null on any
 * exception. Directories are created as a side effect, but the files themselves are only named,
 * not created.
 */
package com.aldatix.minnanofudeoh.utils;

import android.content.Context;
import android.os.Environment;

import com.aldatix.minnanofudeoh.R;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * 共通ユーティリティ
 */
public class CommonUtil {

    /**
     * 外部ストレージファイル作成
     * @param strFileExtension 拡張子
     * @return ファイル
     */
    public static File generateSaveFile(Context context, String strFileExtension) {
        try {
            String saveFileId = UUID.randomUUID().toString();
            String folderName = context.getString(R.string.folder_name);
            File directory = null;
            if (isExternalStorageWritable()) {
                // Only the suffix decides the folder: anything ending in "pdf" goes to
                // Downloads/<folder_name>, and every other extension goes to
                // Pictures/<folder_name>.
                if (strFileExtension.endsWith("pdf")) {
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + folderName + "/");
                } else {
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + folderName + "/");
                }
                // ディレクトリが存在しない場合、作成。
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String format;
                // Only pdf and jpg suffixes are kept. Any other extension, e.g. "webp", is named
                // .png. The result is "<folder_name>_<uuid>.<ext>".
                if (strFileExtension.endsWith("pdf")) {
                    format = "%s_%s.pdf";
                } else if (strFileExtension.endsWith("jpg")) {
                    format = "%s_%s.jpg";
                } else {
                    format = "%s_%s.png";
                }
                return new File(directory, String.format(Locale.US, format, folderName, saveFileId));
            }

            return null;
        } catch (Exception e) {
            Logger.d("generateSaveFile error : " + e.toString());
            return null;
        }
    }

    /**
     * 外部ストレージが書き込み可能か判定
     * @return 書き込み可能であれば true
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable, so MEDIA_MOUNTED_READ_ONLY and every other state
        // give false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 外部ストレージへの一時ファイル作成
     *
     * @return ファイル
     */
    public static File generateTempFile(Context context, String strFileExtension) {
        File ret = null;
        if (isExternalStorageWritable()) {
            String guid = UUID.randomUUID().toString();
            File externalCache = context.getExternalCacheDir();
            File directory = new File(externalCache, "share");
            // mkdir creates only the last level, "share", under the external cache dir, and does
            // nothing if it already exists.
            directory.mkdir();

            // The extension is used as given, e.g. "pdf" gives "Fudeoh_<uuid>.pdf".
            ret = new File(directory, String.format(Locale.US, "Fudeoh_%s.%s", guid, strFileExtension));
        }
        return ret;
    }
}
