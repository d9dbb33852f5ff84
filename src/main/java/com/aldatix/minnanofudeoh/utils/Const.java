/*
 * Holds app-wide constants: preference keys, server URLs built by appending path segments to a
 * shared base, error and result codes, HTTP timeouts and landing-page URLs. FileDownload returns
 * the result codes to its callback. FileDownload, HttpRequestClient and ImageUploader all apply
 * the timeouts to their connections. Changing API_BASE_URL or TOP_WEB_DOMAIN moves every URL
 * derived from it.
 */
package com.aldatix.minnanofudeoh.utils;

public class Const {
    public static final String TAG = "minnanofudeoh";

    // Preferenceキー
    public static final String PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN = "is_tutorial_already_shown";
    public static final String PREFERENCE_KEY_LAST_RATING_SHOWN_APP_VERSION = "last_rating_shown_app_version";

    // アプリからのフィードバックを送信する
    public static final String APP_FEEDBACK_URL = "https://www.app-vendor.example/faq/cgi-bin/Inquiry002_J.cgi?type=%A4%DF%A4%F3%A4%CA%A4%CE%C9%AE%B2%A6%28Android%29";

    // API BaseUrl
    public static final String API_BASE_URL = "https://www.app-vendor.example/sc/webfudeoh/front/api/";

    // ライセンス統合
    public static final String API_URL_INTEGRATE_LICENSE = API_BASE_URL + "integrateLicense";

    // 商品情報取得
    public static final String API_URL_GET_PRODUCT = API_BASE_URL + "ecproduct";
    // レシート検証
    public static final String API_URL_VALIDATE_RECEIPT = API_BASE_URL + "validatereceipt";

    /**
     * Codes are grouped by thousands per stage: 1xxx billing setup, 2xxx product lookup, 3xxx
     * purchase, 4xxx restore and 5xxx license registration. Within a group, x001 marks a failure
     * and x002 an empty result.
     */
    public static final int ERR_BILLING_NOT_READY = 1001; // Billing未完了
    public static final int ERR_PRODUCT_FAILED = 2001; // 商品取得エラー
    public static final int ERR_PRODUCT_NONE = 2002; // 商品未取得
    public static final int ERR_PURCHASE_FAILED = 3001; // 購入失敗
    public static final int ERR_PURCHASE_NONE = 3002; // 未購入
    public static final int ERR_RESTORE_FAILED = 4001; // リストア失敗
    public static final int ERR_RESTORE_NONE = 4002; // リストア不要
    public static final int ERR_API_REGIST_LICENSE = 5001; // 購入情報登録

    /**
     * FileDownload.doInBackground returns these codes. It gives 0 on success, 1 when connecting or
     * opening the output file throws, and 2 when the copy loop fails.
     */
    public static final int RESULT_TYPE_SUCCESS = 0;
    public static final int RESULT_TYPE_ERR_DOWNLOAD = 1;
    public static final int RESULT_TYPE_ERR_SAVE = 2;

    public static final String KEY_ORDER_ID = "orderId";

    // SSLエラーを無視する場合
    public static final boolean IGNORE_SSL_ERROR = false;
    // タイムアウト
    public static final Integer HTTP_READ_TIMEOUT = 30000;
    public static final Integer HTTP_CONNECT_TIMEOUT = HTTP_READ_TIMEOUT;

    // ランディングページURL
    public static final String TOP_WEB_DOMAIN = "https://www.app-vendor.example/";
    /**
     * This query is appended to both tutorial entry URLs. TOP_WEB_URL_WITHOUT_TUTORIAL carries the
     * same query minus tuto=1.
     */
    private static final String TOP_WEB_PARAM = "?app=2&tuto=1&pdf=1";
    public static final String TOP_WEB_URL_LOGIN = TOP_WEB_DOMAIN + "sc/webfudeoh/front/start" + TOP_WEB_PARAM;
    public static final String TOP_WEB_URL_TRY_TO_USE = TOP_WEB_DOMAIN + "sc/webfudeoh/front/guestexe" + TOP_WEB_PARAM;
    public static final String TOP_WEB_URL_WITHOUT_TUTORIAL = TOP_WEB_DOMAIN + "sc/webfudeoh/front/start" + "?app=2&pdf=1";

    // PDFダウンロードURL
    public static final String URL_PDF_DOWNLOAD = TOP_WEB_DOMAIN + "sc/webfudeoh/front/print?id=";
}
