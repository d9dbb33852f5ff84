/*
 * Shows the page whose URL is the data of the launching intent, using the shared web viewer
 * behavior, with a toolbar set as the action bar. The title follows the page: it is set whenever
 * the chrome client receives a title and again from the WebView's title once loading finishes.
 */
package com.aldatix.minnanofudeoh;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

/**
 * Intentで指定されたURLを表示するアクティビティ。
 */
public class LandingWebViewerActivity extends AbstractWebViewerActivity {

    // ========================================================================
    // [オーバーライド] Activityのライフサイクル。
    // ========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバーのみ使う。UpActionは実装してない。
        Toolbar toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar needs a theme without a window action bar. The toolbar id must exist
        // in activity_landing_web_viewer.
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    // ========================================================================
    // AbstractWebViewerActivityの実装。
    // ========================================================================
    @Override
    public String getHomeUrlString() {
        // 設計:
        // Intentから情報を取得して、URL文字列として返す。
        String urlString = null;
        Uri uri = getIntent().getData();
        // An intent without data yields null, so loadInitialWebPage loads nothing.
        if (uri != null) {
            urlString = uri.toString();
        }
        return urlString;
    }

    @Override
    public WebViewClient getWebViewClient() {

        // Extending BaseWebViewClient and calling super keeps the shared loading, overlay, cookie
        // and error handling. This override only adds the title update.
        return new BaseWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // ページの読み込み完了後に、WebViewのタイトルを取得して、セットする。
                setTitle(mWebView.getTitle());
            }

        };
    }

    @Override
    public WebChromeClient getWebChromeClient() {

        // A plain WebChromeClient replaces BaseWebChromeClient. That loses nothing, since the base
        // adds no behavior.
        return new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // WebPageのタイトルが変わったら、アクションバーにセットする。
                setTitle(title);
            }

        };
    }

    @Override
    public int getContentViewResource() {
        return R.layout.activity_landing_web_viewer;
    }

}
