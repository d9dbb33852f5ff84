/*
 * Downloads one URL to a given file on a background thread while a horizontal progress dialog
 * shows percent done, then hands a result code and the target file to the callback. onPreExecute
 * builds the dialog, and doInBackground calls connect to open both streams into shared fields
 * before copying in 1 KB chunks. onProgressUpdate and onPostExecute update and dismiss the dialog
 * on the UI thread. Cookies the WebView CookieManager holds for the URL are sent with the request.
 * The execute arguments are ignored, because the URL comes from the constructor.
 */
package com.aldatix.minnanofudeoh.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.aldatix.minnanofudeoh.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * PDFファイルダウンロード
 */
public class FileDownload extends AsyncTask<String,Integer,Integer> {
    /**
     * The same size serves as the BufferedInputStream buffer and the copy buffer.
     */
    private final int BUFFER_SIZE = 1024;
    private FileDownloadCallback mCallback = null;
    private Context mAct = null;
    private String mUrl = "";
    private File mOutputFile = null;
    private BufferedInputStream mBufferedInputStream = null;
    private FileOutputStream mFileOutputStream = null;
    /**
     * mByte counts the bytes copied so far. mTotalByte holds the server's Content-Length, which is
     * -1 when unknown.
     */
    private int mByte;
    private int mTotalByte;
    private ProgressDialog mDialog;

    //----------------------------------------------
    // コンストラクタ
    //----------------------------------------------
    public FileDownload(FileDownloadCallback callback, Context act, String url, File outputFile) {
        super();
        mCallback = callback;
        mAct = act;
        mUrl = url;
        mOutputFile = outputFile;
        mTotalByte = 0;
        mByte = 0;
    }

    //----------------------------------------------
    // オーバーライドメソッド
    //----------------------------------------------
    @Override
    protected void onPreExecute() {
        // ダイアログを作成して表示
        mDialog = new ProgressDialog(mAct);
        mDialog.setTitle(mAct.getString(R.string.dialog_download));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog only hides it, because no cancel listener stops the task, so the
        // download still runs and the callback still fires.
        mDialog.setCancelable(true);
        // A maximum of 100 matches the percent values published from doInBackground.
        mDialog.setMax(100);
        mDialog.setProgress(0);
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // 接続処理
            connect();
        } catch (IOException e) {
            return Const.RESULT_TYPE_ERR_DOWNLOAD;
        }

        if (mBufferedInputStream == null) {
            return Const.RESULT_TYPE_ERR_SAVE;
        }

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            while ((size = mBufferedInputStream.read(buffer)) != -1) {
                mFileOutputStream.write(buffer, 0, size);
                mByte += size;
                // Integer division truncates, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
                // Without a content length (-1) no progress is shown.
                if (mTotalByte > 0) {
                    publishProgress((int) (mByte * 100L / mTotalByte));
                }
            }
        } catch (IOException e) {
            return Const.RESULT_TYPE_ERR_SAVE;
        } finally {
            // The finally flushes and closes both streams after success or a copy error. A close
            // error is only logged and does not change the returned code.
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mBufferedInputStream.close();
            } catch (IOException e) {
                Logger.d("close error:" + e.toString());
            }
        }
        return Const.RESULT_TYPE_SUCCESS;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percent computed in doInBackground, from 0 to 100.
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The dialog is dismissed before the callback runs, both on the UI thread.
        mDialog.dismiss();

        // 結果と出力先ファイルを返す。
        mCallback.fileDownloadPostExecute(result, mOutputFile);
    }

    //----------------------------------------------
    // プライベートメソッド
    //----------------------------------------------
    /**
     * 接続処理
     */
    private void connect() throws IOException {
        URL url = new URL(mUrl);
        URLConnection connection = URLConnectionUtil.openConnection(url);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(mUrl);
        if (cookie != null) {
            // The Cookie header reuses the WebView session for this URL.
            connection.addRequestProperty("Cookie", cookie);
        }
        connection.setReadTimeout(Const.HTTP_READ_TIMEOUT);
        connection.setConnectTimeout(Const.HTTP_CONNECT_TIMEOUT);
        InputStream inputStream = connection.getInputStream();

        // If the output file cannot be opened, the input stream is closed before rethrowing, and
        // doInBackground then returns RESULT_TYPE_ERR_DOWNLOAD.
        mBufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
        try {
            mFileOutputStream = new FileOutputStream(mOutputFile);
        } catch (IOException e) {
            mBufferedInputStream.close();
            throw e;
        }
        // getContentLength gives -1 when the header is absent or exceeds the int range, which
        // disables progress updates in the copy loop.
        mTotalByte = connection.getContentLength();
    }

    //----------------------------------------------
    // パブリックインナークラス/インターフェース
    //----------------------------------------------
    /**
     * ダウンロードコールバックインターフェース
     */
    public interface FileDownloadCallback
    {
        public void fileDownloadPostExecute(Integer result, File outputFile);
    }
}
