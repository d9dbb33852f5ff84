package com.aldatix.minnanofudeoh.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URL接続ユーティリティ
 */
public class URLConnectionUtil {

    /**
     * 指定URLへの接続を開く
     * @param url 接続先URL
     * @return 接続 (https の URL では HttpsURLConnection)
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
