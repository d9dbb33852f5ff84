/*
 * Launcher screen built on the shared web-viewer base. It supplies its layout and the home page
 * used when no tutorial is needed, turns on reading of the page's hidden flag tags, and starts
 * push registration. When the tutorial it opened returns, the chosen action picks which top page
 * the web view loads.
 */
package com.aldatix.minnanofudeoh;

import android.content.Intent;
import android.os.Bundle;

import com.aldatix.minnanofudeoh.utils.Const;

/**
 * 起動画面。初回はチュートリアルを表示し、選ばれたボタンに応じたページを読み込む。
 */
public class MainActivity extends AbstractWebViewerActivity {

    @Override
    public int getContentViewResource() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 回転許否・アカウント要求のhiddenタグを読む。
        setSearchHiddenTags(true);
        // PushMakerへの端末登録。
        MyRegistrationIntentService.startIntentService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // チュートリアルが戻るで閉じられた場合は data が無い。
        if (requestCode == REQUEST_CODE_TUTORIAL && data != null) {
            String action = data.getStringExtra(TutorialActivity.EXTRA_ACTION);
            // An action other than login or try-to-use loads nothing, so the web view keeps
            // whatever it had.
            if (TutorialActivity.ACTION_LOGIN.equals(action)) {
                mWebView.loadUrl(Const.TOP_WEB_URL_LOGIN);
            } else if (TutorialActivity.ACTION_TRY_TO_USE.equals(action)) {
                mWebView.loadUrl(Const.TOP_WEB_URL_TRY_TO_USE);
            }
        }
    }

    @Override
    public String getHomeUrlString() {
        return Const.TOP_WEB_URL_WITHOUT_TUTORIAL;
    }
}
