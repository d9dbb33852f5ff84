/*
 * Shows a second web page, taken from the "secondaryUrl" intent extra, inside the shared web
 * viewer base with a title bar and a close button. The title follows the page as it loads. Back
 * walks the page history first, and both the close button and the start of history show a
 * confirmation dialog whose callback finishes the activity. Links to the open-with-browser local
 * action are handed to an external viewer instead of the WebView.
 */
package com.aldatix.minnanofudeoh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.aldatix.minnanofudeoh.utils.Logger;
import com.aldatix.minnanofudeoh.widget.CloseDialogFragment;

public class SecondaryWebViewerActivity extends AbstractWebViewerActivity implements View.OnClickListener, CloseDialogFragment.DialogViewCallback {

    /**
     * Updated from both onReceivedTitle and onPageFinished, so the title appears as soon as it is
     * known and again when loading ends.
     */
    private TextView mTitleView;

    @Override
    public int getContentViewResource() {
        return R.layout.activity_secondary_web_viewer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleView = findViewById(R.id.title);

        Button button = findViewById(R.id.closeButton);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.closeButton) {
            CloseDialogFragment.newInstance(this).show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, and only at its start does it ask before closing.
        if (mWebView.canGoBack()) {
            goBack();
        } else {
            CloseDialogFragment.newInstance(this).show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public String getHomeUrlString() {
        Intent intent = getIntent();
        // With no intent the home URL is an empty string.
        return intent != null ? intent.getStringExtra("secondaryUrl") : "";
    }

    @Override
    public void dialogCallback() {
        this.finish();
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Lower-cased before the prefix test so the local action matches in any letter
                // case; returning true keeps the WebView from loading it.
                if (url.toLowerCase().startsWith("localaction://open-with-browser.local")) {
                    Logger.d("Native Link: Open with browser");
                    // The address to open is pulled out of the local action URL by the base class
                    // and sent to an ACTION_VIEW intent.
                    Uri uri = Uri.parse(extractNewWindowPageURL(url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mTitleView.setText(mWebView.getTitle());
            }
        };
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                mTitleView.setText(title);
            }
        };
    }
}
