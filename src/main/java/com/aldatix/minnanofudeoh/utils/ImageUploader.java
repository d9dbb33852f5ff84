/*
 * Uploads one image file as a multipart/form-data POST and hands the server's reply text to a
 * callback. doInBackground takes the file path as params[0] and writes two text parts, e and d,
 * from constructor values. It then writes a file part, f, named with the current millisecond time,
 * and reads the body of a 200 reply. onPostExecute passes that text to the callback on the UI
 * thread, or an empty string after a non-200 status or I/O failure. WebView cookies for the upload
 * URL are sent with the request.
 */
package com.aldatix.minnanofudeoh.utils;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ImageUploader extends AsyncTask<String, Integer, String> {

    //----------------------------------------------
    // クラス変数＆クラス定数
    //----------------------------------------------
    private final int BUFFER_SIZE = 1024;

    //----------------------------------------------
    // プライベート変数＆定数
    //----------------------------------------------
    private ImageUploaderCallback mCallback = null;
    /**
     * Upload target URL, plus the values written verbatim as the e and d form parts.
     */
    private String mImageUploadURLString = "";
    private String mImageUploadEditorKey = "";
    private String mImageUploadCommSideID = "";

    //----------------------------------------------
    // コンストラクタ
    //----------------------------------------------
    public ImageUploader(ImageUploaderCallback callback,
                         String imageUploadURLString,
                         String imageUploadEditorKey,
                         String imageUploadCommSideID) {
        super();
        mCallback = callback;
        mImageUploadURLString = imageUploadURLString;
        mImageUploadEditorKey = imageUploadEditorKey;
        mImageUploadCommSideID = imageUploadCommSideID;
    }

    //----------------------------------------------
    // オーバーライドメソッド
    //----------------------------------------------
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        FileInputStream fileInputStream = null;
        String result = "";

        try {
            String targetFilePath = params[0];
            File file = new File(targetFilePath);
            fileInputStream = new FileInputStream(file);

            String imageExt = null;
            String fileBaseName = "%d.jpg";
            // The extension is taken after the last dot. Only "png" in any case keeps .png, and
            // everything else, including no dot, is sent as .jpg. For example, "a.PNG" at time 123
            // becomes "123.png".
            int extIndex = targetFilePath.lastIndexOf(".");
            if (extIndex != -1) {
                imageExt = targetFilePath.substring(extIndex + 1);
            }
            if (imageExt != null && imageExt.toLowerCase().equals("png")) {
                fileBaseName = "%d.png";
            }

            String targetFileName = String.format(Locale.US, fileBaseName, System.currentTimeMillis());
            // The boundary is a run of dashes followed by the current milliseconds. Each part
            // delimiter below prefixes it with "--", and the closing one also ends with "--".
            String boundary = String.format(Locale.US, "---------------------------%d", System.currentTimeMillis());
            URL url = new URL(mImageUploadURLString);
            connection = URLConnectionUtil.openConnection(url);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setReadTimeout(Const.HTTP_READ_TIMEOUT);
            connection.setConnectTimeout(Const.HTTP_CONNECT_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(mImageUploadURLString);
            if (cookie != null) {
                connection.addRequestProperty("Cookie", cookie);
            }
            connection.connect();

            // writeBytes keeps only the low byte of each char, so the e and d values arrive intact
            // only if they are single-byte characters.
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"e\"" + "\r\n\r\n");
            request.writeBytes(mImageUploadEditorKey);
            request.writeBytes("\r\n");
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"d\"" + "\r\n\r\n");
            request.writeBytes(mImageUploadCommSideID);
            request.writeBytes("\r\n");
            request.writeBytes("--" + boundary + "\r\n");
            // The filename sent is the generated timestamp name, not the local file's name. The
            // part's Content-Type is octet-stream whatever the image type.
            String nameStr = String.format(Locale.US, "Content-Disposition: form-data; name=\"f\"; filename=\"%s\"" + "\r\n", targetFileName);
            request.writeBytes(nameStr);
            request.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");

            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                request.write(buffer, 0, length);
            }
            // A CRLF ends the file data, then the closing delimiter "--<boundary>--" ends the
            // multipart body.
            request.writeBytes("\r\n");
            request.writeBytes("--" + boundary + "--" + "\r\n");

            // getResponseCode sends the written body and reads the status. Only 200 fills result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets "\n" back after readLine strips it, so a non-empty result
                    // ends with a newline.
                    builder.append(line + "\n");
                }
                reader.close();
                result = builder.toString();
            }
            // On an IOException this close is skipped, and the finally's disconnect still releases
            // the connection.
            request.close();
        } catch (IOException e) {
            Logger.d("ImageUploader error : " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.d("ImageUploader close error : " + e.toString());
                }
            }
        }

        // An empty string covers both a non-200 status and an I/O failure.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with the reply text or an empty string.
        mCallback.imageUploaderPostExecute(result);
    }

    //----------------------------------------------
    // パブリックインナークラス/インターフェース
    //----------------------------------------------
    public interface ImageUploaderCallback {
        public void imageUploaderPostExecute(String result);
    }
}
