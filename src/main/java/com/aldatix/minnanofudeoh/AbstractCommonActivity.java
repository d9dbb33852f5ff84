/*
 * Inflates the layout chosen by the subclass through getContentViewResource and, on API level 35
 * and higher, pads the window's decor view by the system bar insets so content is not drawn under
 * the bars.
 */
package com.aldatix.minnanofudeoh;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class AbstractCommonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResource());
        if (35 <= Build.VERSION.SDK_INT) {
            View contentView = getWindow().getDecorView();
            // The original padding is captured once, so each inset dispatch adds insets to it
            // rather than to padding set by an earlier dispatch.
            int paddingL = contentView.getPaddingLeft();
            int paddingT = contentView.getPaddingTop();
            int paddingR = contentView.getPaddingRight();
            int paddingB = contentView.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // The top uses the status bar height even while that bar is hidden, so the top
                // padding does not change when it is hidden.
                Insets topInsets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars());
                v.setPadding(paddingL + insets.left, paddingT + topInsets.top, paddingR + insets.right, paddingB + insets.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            });
        }
    }

    /**
     * コンテンツViewのリソースIDを返す
     * @return リソースID
     */
    public abstract int getContentViewResource();
}
