/*
 * Hosts a WebView that loads the subclass's home URL, shows a loading indicator and an overlay
 * around page loads, and offers a reload dialog after load errors. onCreate runs setupUIComponent,
 * then restores saved WebView state, or loads the home URL only once the tutorial flag is set and
 * starts the tutorial otherwise. BaseWebViewClient updates the shared flags: onPageFinished marks
 * the first page as loaded, hides the overlay when a back or reload asked for that, reads hidden
 * page elements for rotation and account requests, and runs any queued script. onReceivedError
 * sets the failure flag that onResume and the dialog's reload button act on. Account requests pass
 * a permission check before the address is sent to the page as JSON.
 */
package com.aldatix.minnanofudeoh;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.aldatix.minnanofudeoh.utils.Const;
import com.aldatix.minnanofudeoh.utils.Logger;
import com.aldatix.minnanofudeoh.widget.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebPageを表示する基底Activityです。
 */
public abstract class AbstractWebViewerActivity extends AbstractCommonActivity {
    /** アカウント取得パーミッションのリクエストコード。 */
    protected static final int REQUEST_CODE_PERMISSION_GET_ACCOUNTS = 1;

    /** Storageのパーミッションリクエストコード。(画像ダウンロード用)。 */
    protected static final int REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE_IMAGE_DOWNLOAD = 2;
    /** Storageのパーミッションリクエストコード。(PDFダウンロード用)。 */
    protected static final int REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE_PDF_DOWNLOAD = 3;
    /** Storageのパーミッションリクエストコード。(画像アップロード用)。 */
    protected static final int REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE_IMAGE_UPLOAD = 4;

    /** 連絡先読み取りのパーミッションリクエストコード。 */
    protected static final int REQUEST_CODE_PERMISSION_READ_CONTACTS = 5;

    /** チュートリアル画面のリクエストコード。 */
    protected static final int REQUEST_CODE_TUTORIAL = 2;

    /** WebView。 */
    WebView mWebView;
    /** オーバーレイView。 */
    View mOverlayView;
    /** 通信中にグルグル表示中のView。 */
    LinearLayout mLoadingLinearLayout;

    /** Last load web page failed. */
    public boolean mIsLastLoadFailed;
    /** メイン表示のタイミングを計るためのハンドラー。 */
    Handler mHandler;
    /** 回転許可 */
    private boolean mIsRotateAllowed;
    /** Hide overlay pending flag. */
    private boolean mHideOverlayViewPending;
    /** First page loaded flag. */
    private boolean mIsFirstPageLoaded;
    /** JSメソッドを叩くフラグ */
    private boolean mIsJsStart;
    /** JSで叩きたい文字列 */
    private String mJsMethodString;
    /** アクセスするURL先のページに、古い方式だけど回転許否のデータが非表示で含まれているか否か。 */
    private boolean mIsSearchHiddenTags;
    /** 読み込みエラーダイアログ。 */
    private LoadErrorDialogFragment mLoadErrorDialogFragment;


    // ========================================================================
    // [オーバーライド] Activityのライフサイクル。
    // ========================================================================
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent onCreate already calls setContentView with the subclass layout, so the views
        // looked up in setupUIComponent exist only after this call.
        super.onCreate(savedInstanceState);

        setupUIComponent();

        // Initialize member variables.
        mIsFirstPageLoaded = false;

        // 保存状態があれば復元し、なければ最初のURLをWebViewに読み込む。
        if (savedInstanceState != null) {
            // Restoring the saved history brings back the pages the WebView had, so the home URL
            // is not loaded again when the activity is recreated. mIsFirstPageLoaded stays false
            // until the next page finishes.
            mWebView.restoreState(savedInstanceState);
        } else {
            // チュートリアルを表示済みでなければ、チュートリアルを表示する。
            boolean tutorialAlreadyShown = showTutorialIfNeeded();
            // When the tutorial was just started, the home page is not loaded here.
            if (tutorialAlreadyShown) {
                // 表示済みなら、メインのWebを表示させる。
                loadInitialWebPage();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // WebViewの状態を保存する。
        mWebView.saveState(outState);
    }

    @Override
    protected void onResume() {
        // A load that failed while the screen was off or the app was in the background is retried
        // when the user returns.
        super.onResume();

        // スリープなどのリジューム時に、失敗時の再読み込み対応。
        reloadWebPageIfNeeded();
    }

    @Override
    public void onBackPressed() {
        // goBack sets the pending flag so the overlay is hidden after the previous page finishes.
        // With no history, the default handling finishes the activity.
        if (mWebView.canGoBack()) {
            // 基本は戻るで従う。
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * アプリ独自の戻る処理を行う。
     */
    public void goBack() {
        // 戻った先のページの読み込み完了後にオーバーレイを非表示にする。
        mHideOverlayViewPending = true;
        mWebView.goBack();
    }

    // ========================================================================
    // [公開] UIコンポーネントをセットアップする。
    // ========================================================================
    @SuppressLint("ClickableViewAccessibility")
    public void setupUIComponent() {
        // The subclass layout must contain these three ids. Otherwise the calls below fail on a
        // null reference.
        mWebView = findViewById(R.id.webView);
        mOverlayView = findViewById(R.id.overlayView);
        mLoadingLinearLayout = findViewById(R.id.loadingLinearLayout);

        // ズーム可能で、ズームイン アウトは非表示。
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // With a wide viewport and overview mode, a page that declares no viewport is zoomed out
        // to fit the screen width.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Web SQL Database を有効にする
        mWebView.getSettings().setDatabaseEnabled(true);
        // LOAD_DEFAULT uses the cache as the HTTP cache headers allow.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setSavePassword(false);
        }

        // Set web view client.
        mWebView.setWebViewClient(getWebViewClient());
        // Set web chrome client.
        mWebView.setWebChromeClient(getWebChromeClient());
        // The bridge object is registered only on versions below KitKat. There, onPageFinished
        // reaches it through loadUrl scripts; on newer versions it reads the hidden elements with
        // evaluateJavascript instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.addJavascriptInterface(new JsObject(), "__jsinterface__");
        }

        // WebViewのLong Click（ポップアップメニュー）は常に無効。
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true marks the long click as handled, so the WebView's own long-press
                // handling never runs.
                return true;
            }
        });

        // オーバーレイのタッチ（を無効）を設定する。(これがないと、下に敷いているウェブのリンクがタッチされてしまう(残念)。)。
        mOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch while the overlay is visible. When it is
                // GONE it receives no touches.
                return true;
            }
        });

        // 回転許可の初期化
        mIsRotateAllowed = false;
        // ひとまず回転不許可にしておく
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 表示用のハンドラ
        mHandler = new Handler();
    }

    /**
     * JavaScriptのインターフェース
     */
    private class JsObject {
        /**
         * 回転可否のセット
         * @param isRotateAllowed 回転許可状態、trueなら回転許可
         */
        @JavascriptInterface
        public void isRotateAllowed(boolean isRotateAllowed) {
            // Called from page script through __jsinterface__. WebView runs such calls on its own
            // background thread, not the main thread.
            if (isRotateAllowed) {
                mIsRotateAllowed = true;
                // センサーにより横(回転可)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                mIsRotateAllowed = false;
                // 縦固定(回転不可)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @JavascriptInterface
        public void setAccountRequired() {
            // applyAccountData may first ask for the accounts permission. When the data is sent,
            // applyAccountDataImpl moves the script onto the UI thread.
            applyAccountData();
        }
    }

    /**
     * チュートリアルの表示をします。<br>
     * ここでは、条件をチェックして、条件に合えば表示し、条件に合わない場合は何もせずにそのままでつづきます。
     * @return 何もせずに処理を続行したければtrue、成功し処理を中断したらfalse。
     */
    private boolean showTutorialIfNeeded() {
        // The flag is read from the default shared preferences and is false when missing. On a
        // first launch the tutorial is therefore started and the caller skips loading the home
        // page.
        if (!isTutorialAlreadyShown()) {
            Intent intent = new Intent(this, TutorialActivity.class);
            // ActivityのタスクをTOPにする。
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With CLEAR_TOP and SINGLE_TOP, an existing TutorialActivity in the task is brought
            // forward and receives the intent instead of a second instance being created. The
            // activities above it are removed.
            startActivityForResult(intent, REQUEST_CODE_TUTORIAL);
            return false;
        }

        return true;
    }

    protected void showPurchaseScreen() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        // ActivityのタスクをTOPにする。
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // リクエストコード 3 : 購入画面
        startActivityForResult(intent, 3);
    }

    protected void showErrorVerifyLicense() {
        // The dialog is shown through the framework fragment manager under the tag "dialog", with
        // only a close button label.
        MessageDialogFragment
                .newInstance(getString(R.string.common_error),
                        getString(R.string.msg_error_not_connect_billing_client),
                        getString(R.string.action_close),
                        null)
                .show(getFragmentManager(), "dialog");
    }

    /**
     * チュートリアルを表示済みか否かを問い合わせます。
     * @return　表示済みならtrue
     */
    protected boolean isTutorialAlreadyShown() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing key means the tutorial has not been shown yet.
        return pref.getBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, false);
    }

    /**
     * アプリ評価促進画面を既に表示済か否かを問い合わせます。<br>
     * ここでは、正確には、現在のアプリバージョン(32)で既に評価画面を表示済みか否かを調べます。
     * @return　表示済みならtrue
     */
    protected boolean isAppRatingAlreadyShown() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is returned only when nothing was stored. Any stored value counts as shown only if it
        // equals 32; for example, a stored 31 gives false.
        int lastRatingShownAppVersion = pref.getInt(Const.PREFERENCE_KEY_LAST_RATING_SHOWN_APP_VERSION, -1);
        if (lastRatingShownAppVersion == -1) {
            return false;
        }

        return lastRatingShownAppVersion == 32;
    }

    /**
     * WebViewに、ウェブページをロードさせます。<br>
     * ホームページを読み込みます。
     */
    protected void loadInitialWebPage() {
        // A subclass may return null. LandingWebViewerActivity does so when its intent has no
        // data, and then nothing is loaded and the WebView stays blank.
        String url = getHomeUrlString();
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * WebViewに、ウェブページを強制的に再ロードさせます。<br>
     * 現在のURLを読み込み直します。
     */
    protected void reloadWebPage() {
        // 再ロードしたら、failは消す。
        mIsLastLoadFailed = false;
        // 再ロードが終わったら、オーバーレイを非表示にする。
        mHideOverlayViewPending = true;

        // エラーダイアログが表示されていたら、閉じる。
        if (mLoadErrorDialogFragment != null) {
            // The dialog is dismissed only if it is still attached. The reference is cleared
            // either way, so the next error creates a fresh dialog.
            if (mLoadErrorDialogFragment.isAdded()) {
                mLoadErrorDialogFragment.dismiss();
            }
            mLoadErrorDialogFragment = null;
        }

        // Reloads the current URL. onPageFinished then sees the pending flag and hides the overlay
        // 500 ms later.
        mWebView.reload();
    }

    protected void reloadWebPageIfNeeded() {
        // Only a failed load triggers a reload. onReceivedError sets this flag and reloadWebPage
        // clears it.
        if (mIsLastLoadFailed) {
            reloadWebPage();
        }
    }

    /**
     * WebViewのオーバーレイ部分の表示を制御します。
     * @param visible true : 表示する
     *                false : 非表示にする
     */
    protected void setOverlayViewVisible(boolean visible) {
        // GONE removes the overlay from layout and from touch handling, so links in the WebView
        // beneath become tappable again.
        mOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * JS有効/無効の設定
     * @param isStart 　有効 : true
     *                無効 : false
     * @param methodString 　JSで叩きたい文字列
     */
    protected void setJsData(boolean isStart, String methodString) {
        // While isStart is true, onPageFinished runs the stored script after every finished page.
        // This continues until setJsData is called again with false.
        mIsJsStart = isStart;
        mJsMethodString = methodString;
    }

    /**
     * 回転許可のhiddenタグ存在セット
     * @param isSearchHiddenTags 回転許可のhiddenタグ存在有無 : true(あり), false(なし)
     */
    protected void setSearchHiddenTags(boolean isSearchHiddenTags) {
        // When true, onPageFinished queries the two hidden elements, for rotation and for account
        // requests, on every finished page.
        mIsSearchHiddenTags = isSearchHiddenTags;
    }

    /**
     * アカウント情報をWeb側に渡す
     */
    public void applyAccountData() {
        // Without the permission, the request is made and onRequestPermissionsResult calls
        // applyAccountDataImpl only if it is granted. If it is denied, nothing is sent to the
        // page.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the private data is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_PERMISSION_GET_ACCOUNTS);
        } else {
            // 実処理
            applyAccountDataImpl();
        }
    }

    /**
     * アカウント情報をWeb側に渡す
     */
    @SuppressLint("MissingPermission")
    public void applyAccountDataImpl() {
        try {
            // アカウント情報を取得
            ArrayList<String> allMailAddress = new ArrayList<>();
            // Returns the accounts this app is allowed to see. The array may be empty.
            Account[] accounts = AccountManager.get(this).getAccounts();
            // Takes the first account of type "com.google" and stops, so at most one address is
            // collected.
            for (Account account : accounts) {
                if (account.type.equals("com.google")) {
                    allMailAddress.add(account.name);
                    break;
                }
            }
            // Googleアカウントがない場合は先頭のアカウントを取得
            if (allMailAddress.size() == 0 && accounts.length > 0) {
                allMailAddress.add(accounts[0].name);
            }
            // Web側に送信
            if (allMailAddress.size() > 0) {
                JSONArray jsonList = new JSONArray();
                JSONObject innerJSon = new JSONObject();
                JSONObject json = new JSONObject();

                // Builds {"accounts":[{"mailAddress":NAME}]} with the one collected name.
                innerJSon.put("mailAddress", allMailAddress.get(0));

                jsonList.put(innerJSon);
                json.put("accounts", jsonList);

                // The JSON text becomes the object literal passed to the page function
                // __applyAccountData__. Locale.US keeps the formatting independent of the device
                // locale. The javascript: prefix is needed for the loadUrl path in execJS.
                final String script = String.format(Locale.US, "javascript:__applyAccountData__(%s);", json.toString());
                // The WebView must be used on the UI thread, and this method can be reached from
                // the JS bridge thread through setAccountRequired.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Before any page has finished, the script is queued through setJsData and
                        // onPageFinished runs it after the next load.
                        if (canExecJS()) {
                            execJS(script);
                        } else {
                            setJsData(true, script);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Unknown error.
            Logger.d("applyAccountData error : " + e.toString());
        }
    }

    /**
     * パーミッション処理結果受信
     * @param requestCode 　リクエストコード
     * @param permissions 　ユーザーの回答
     * @param grantResults パーミッション処理結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_GET_ACCOUNTS:
                // An empty result array means no answer was given. Only a grant of the first
                // requested permission continues.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted by the user.
                    // 実処理をする
                    applyAccountDataImpl();
                }
                break;
            default:
                // 本アプリでは利用していないパーミッション。処理しない。
                break;
        }
    }

    // ========================================================================
    // 「WebViewClient」が外部(継承先)で利用するコードです。
    // ========================================================================
    /**
     * WebViewのイベントを処理するためのWebViewClientを返します。
     * @return WebViewClient
     */
    public WebViewClient getWebViewClient() {
        // Subclasses override this and extend BaseWebViewClient, as LandingWebViewerActivity does.
        // A client not derived from it would lose the loading, overlay and error handling.
        return new BaseWebViewClient();
    }

    /**
     * WebViewClientの共通処理です。
     */
    @SuppressWarnings("deprecation")
    public class BaseWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d("onPageStarted: " + url);

            // The indicator is shown at every page start and hidden in onPageFinished or
            // onReceivedError.
            mLoadingLinearLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("onPageFinished: " + url);

            // Once set, this stays true for the activity's lifetime, and canExecJS relies on it to
            // decide whether scripts can run now or must be queued.
            mIsFirstPageLoaded = true;

            mLoadingLinearLayout.setVisibility(View.GONE);

            // Only loads started through goBack or reloadWebPage hide the overlay. Ordinary link
            // navigations leave its visibility unchanged.
            if (mHideOverlayViewPending) {
                mHideOverlayViewPending = false;

                // 少し遅れて削除
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // オーバーレイ
                        setOverlayViewVisible(false);
                    }
                }, 500);
            }

            // cookieを同期する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // flush writes the cookies to persistent storage. Versions below Lollipop use
                // CookieSyncManager instead.
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }

            //アクセスするURL先のページに回転許否のデータが非表示で含まれているか否か。
            if (mIsSearchHiddenTags) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 回転許否データの取得をする
                    // このタグは、回転したい時はtrue,回転させない時はfalse。
                    // 無い場合はfalse。
                    mWebView.evaluateJavascript("javascript:document.getElementById('__is-rotate-allowed__').textContent", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 回転フラグが指定あり、かつtrue
                            if ((value != null) && value.equals("\"true\"")) {
                                mIsRotateAllowed = true;
                                // センサーにより横(回転可)
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            } else {
                                mIsRotateAllowed = false;
                                // 縦固定(回転不可)
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    });

                    // 開かれているページがアカウント情報を取得したいか否か。
                    // このタグは、Account情報の取得をしたい場合true。
                    // 無い場合はfalse。自サービス外のページには渡さない。
                    mWebView.evaluateJavascript("javascript:document.getElementById('__is-account-required__').textContent", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // url is this onPageFinished call's page. Account data is sent only
                            // when that page starts with Const.TOP_WEB_DOMAIN.
                            if ((value != null) && value.equals("\"true\"") && url.startsWith(Const.TOP_WEB_DOMAIN)) {
                                // 実処理
                                applyAccountData();
                            }
                        }
                    });
                } else {
                    // 回転許否データの取得をする
                    mWebView.loadUrl("javascript: if (document.getElementById('__is-rotate-allowed__') != null) { if (document.getElementById('__is-rotate-allowed__').textContent == 'true') { __jsinterface__.isRotateAllowed(true); } else { __jsinterface__.isRotateAllowed(false);} } else { __jsinterface__.isRotateAllowed(false); }");

                    // 開かれているページがアカウント情報を取得したいか否か。
                    mWebView.loadUrl("javascript: if (document.getElementById('__is-account-required__') != null) { if (document.getElementById('__is-account-required__').textContent == 'true') { __jsinterface__.setAccountRequired(); } }");
                }
            }

            // bridge用
            if (mIsJsStart) {
                // 読み込み後のJS叩き
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The same stored script runs again after each later page while mIsJsStart
                    // stays true.
                    mWebView.evaluateJavascript(mJsMethodString, null);
                } else {
                    mWebView.loadUrl(mJsMethodString);
                }
            }
        }

        /**
         * On newer API levels, the default resource-request overload forwards only main-frame
         * errors to this method. Failures of subresources such as images therefore do not open the
         * dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.d("onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);

            mLoadingLinearLayout.setVisibility(View.GONE);

            // onResume and the dialog's reload button rely on this flag to retry.
            mIsLastLoadFailed = true;
            // Cancels any pending hide, so the onPageFinished call for the failed load leaves the
            // overlay shown.
            mHideOverlayViewPending = false;
            // 必ず表示状態にして、自動リロード機能が動作できるようにする。
            setOverlayViewVisible(true);

            // 既に動いていたら何もしない。
            if ((mLoadErrorDialogFragment == null) || (mLoadErrorDialogFragment.isAdded() == false)) {
                mLoadErrorDialogFragment = new LoadErrorDialogFragment();
                mLoadErrorDialogFragment.show(getSupportFragmentManager(), null);
            }
        }

        // SSLエラー時は既定の処理（接続の中止）に任せる。
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

    }

    // ========================================================================
    // 「WebChromeClient」が外部(継承先)で利用するコードです。
    // ========================================================================
    /**
     * WebViewのイベントを処理するためのWebChromeClientを返します。
     * @return WebChromeClient
     */
    public WebChromeClient getWebChromeClient() {
        // BaseWebChromeClient adds nothing to WebChromeClient, so only the default behavior
        // applies unless a subclass overrides this.
        return new BaseWebChromeClient();
    }

    /**
     * WebChromeClientの共通処理です。
     */
    @SuppressWarnings("deprecation")
    public class BaseWebChromeClient extends WebChromeClient {}

    /**
     * The class is static so the fragment manager can re-create it after a configuration change.
     * For the same reason it finds the activity through getActivity instead of holding a captured
     * reference.
     */
    public static class LoadErrorDialogFragment extends DialogFragment {

        private AbstractWebViewerActivity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 再生成された場合もあるため、現在のActivityを使う。
            activity = (AbstractWebViewerActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(getString(R.string.common_error));
            builder.setMessage(getString(R.string.msg_error_web_load_failed));

            // A null listener means the close button only dismisses the dialog.
            builder.setNegativeButton(getString(R.string.action_close), null);
            builder.setPositiveButton(getString(R.string.action_reload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 再度読み込み
                    activity.reloadWebPage();
                }
            });

            return builder.create();
        }
    }

    // ========================================================================
    // 以下のコードは下位クラスで実装するものです。
    // ========================================================================
    /**
     * 最初に読み込むウェブURLを返します。
     * @return 最初に読み込むウェブURL
     */
    public abstract String getHomeUrlString();

    /**
     * 指定した文字列(URL文字列)から、 url=?の部分を抜き出す。無いときはnull
     * @return pickup URL string
     */
    protected String extractNewWindowPageURL(String targetUrl) {
        String url = null;
        try {
            Uri targetUri = Uri.parse(targetUrl);
            url = targetUri.getQueryParameter("url");
        } catch (Exception e) {
            // エラーは握りつぶす。
            Logger.d("no param url error：" + e.toString());
        }

        return url;
    }

    /**
     * WebViewに指定したJavaScriptを実行します。
     * @param script JavaScript
     */
    public void execJS(String script) {
        // Below KitKat, the script goes through loadUrl, so it must start with javascript:, as the
        // account script does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl(script);
        }
    }

    /**
     * JSが動作可能な状態か
     * @return　JS動作可 : true, JS動作不可 : false
     */
    public boolean canExecJS() {
        // 最初のページの読み込みが完了していればJSを実行できる。
        return mIsFirstPageLoaded;
    }

}
