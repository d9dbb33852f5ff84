/*
 * Sends one form-encoded HTTP request and parses the reply as a JSON object on a background
 * thread. post or get records the method, then request hands the work to a fresh executor. The
 * worker opens the connection via URLConnectionUtil, attaches WebView cookies, writes any params
 * and reports through completion or error. mMethod is shared mutable state that the worker reads
 * when it runs, not at call time.
 */
package com.aldatix.minnanofudeoh.utils;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPリクエストを送信しJSONレスポンスを取得するクライアント
 */
public class HttpRequestClient {

    // リクエストがPOSTの場合
    private static final String HTTP_METHOD_POST = "POST";
    // リクエストがGETの場合
    private static final String HTTP_METHOD_GET = "GET";

    /**
     * Set by post or get just before request(), and read later on the worker thread.
     */
    private String mMethod;
    private String mStrUrl;
    private HashMap<String, String> mParams;
    private Callback mCallback;

    // コンストラクタ
    public HttpRequestClient(String strUrl, HashMap<String, String> params, Callback callback) {
        mStrUrl = strUrl;
        mParams = params;
        mCallback = callback;
    }

    // POSTを呼び出す
    public void post() {
        mMethod = HTTP_METHOD_POST;
        request();
    }

    // GETを呼び出す
    public void get() {
        mMethod = HTTP_METHOD_GET;
        request();
    }

    // リクエスト実行
    private void request() {
        Logger.d("HttpRequestClient request start");
        // Each call creates its own single-thread executor, so separate requests run concurrently;
        // it is shut down once its one request has run. Callbacks run on that worker thread, not
        // the UI thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d("HttpRequestClient request run");
                try {
                    URL url = new URL(mStrUrl);
                    // The cast means mStrUrl must be an https URL.
                    HttpsURLConnection connection = (HttpsURLConnection)URLConnectionUtil.openConnection(url);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(mStrUrl);
                    if (cookie != null) {
                        connection.addRequestProperty("Cookie", cookie);
                    }
                    // Method, timeouts and doInput/doOutput must all be set before connect(),
                    // since URLConnection rejects these setters once connected.
                    connection.setRequestMethod(mMethod);
                    connection.setReadTimeout(Const.HTTP_READ_TIMEOUT);
                    connection.setConnectTimeout(Const.HTTP_CONNECT_TIMEOUT);
                    connection.setDoInput(true);
                    // Only a POST sends a body: output on a GET would turn it into a POST.
                    connection.setDoOutput(HTTP_METHOD_POST.equals(mMethod));
                    connection.connect();


                    // Params are written to the POST body as form-urlencoded "k=v&k2=v2" escaped
                    // by Uri.Builder, e.g. "a"->"x y" gives "a=x%20y". HashMap order makes the
                    // parameter order unspecified. A GET with params fails here and calls error().
                    if (mParams != null) {
                        OutputStream outputStream = connection.getOutputStream();
                        Uri.Builder builder = new Uri.Builder();
                        for (String key : mParams.keySet()) {
                            builder.appendQueryParameter(key, mParams.get(key));
                        }
                        PrintStream printStream = new PrintStream(outputStream);
                        printStream.print(builder.build().getEncodedQuery());
                        printStream.close();
                        outputStream.close();
                    }

                    // getResponseCode finishes the exchange, sending any body written above and
                    // reading the status line.
                    int status = connection.getResponseCode();
                    // Only 200 counts as success, so any other status, including 201 or 204, goes
                    // to error().
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = connection.getInputStream();
                        StringBuffer buf = new StringBuffer();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(responseStream, "UTF-8"));

                        String line;
                        // readLine drops line terminators, so a multi-line JSON reply is joined
                        // without newlines. This still parses, because newlines are only
                        // whitespace between JSON tokens.
                        while ((line = reader.readLine()) != null) {
                            buf.append(line);
                        }
                        reader.close();

                        try {
                            JSONObject jsonObject = new JSONObject(buf.toString());
                            // The return skips the trailing error() call below, so a parsed reply
                            // triggers only completion.
                            mCallback.completion(jsonObject);
                            return;
                        } catch (JSONException e) {
                            Logger.d("HttpRequestClient request error failed parse json " + e.toString());
                            mCallback.error();
                            return;
                        }
                    }

                    Logger.d("HttpRequestClient request error invalid status code: " + status);
                    mCallback.error();
                } catch (IOException e) {
                    Logger.d("HttpRequestClient request error " + e.toString());
                    mCallback.error();
                }
            }
        });
        // shutdown does not block. request() returns at once, and the executor thread ends after
        // the task finishes.
        service.shutdown();
    }

    /**
     * I/Fコールバック インターフェース
     */
    public interface Callback {
        /**
         * completion receives the parsed top-level object. A JSON array or bare value in the reply
         * fails to parse and goes to error instead.
         */
        void completion(JSONObject jsonObject);
        void error();
    }
}
