/*
 * Presents an intro as a three-page swipeable slideshow with a position indicator, ending in a
 * choice to log in or try the app. The adapter loads images named tutorial_1 to tutorial_3 and
 * moves the indicator whenever the pager sets its main page. Either button records that the
 * tutorial was shown and returns the choice to the starting activity as EXTRA_ACTION in the
 * result. On Android 13 and later, each creation also asks for the notification permission when it
 * is not yet granted.
 */
package com.aldatix.minnanofudeoh;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldatix.minnanofudeoh.utils.Const;
import com.aldatix.minnanofudeoh.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class TutorialActivity extends AbstractCommonActivity implements View.OnClickListener {

    /**
     * Result extra key; its value is ACTION_LOGIN or ACTION_TRY_TO_USE.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String ACTION_LOGIN = "ACTION_LOGIN";
    public static final String ACTION_TRY_TO_USE = "ACTION_TRY_TO_USE";

    /**
     * Sets both how many drawables are looked up and the indicator count, so it must match the
     * number of tutorial_N images.
     */
    private static final int SLIDE_COUNT = 3;

    private ViewPagerIndicator mIndicator;

    @Override
    public int getContentViewResource() {
        return R.layout.activity_tutorial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // viewPager
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        for (int i = 1; i <= SLIDE_COUNT; i++) {
            // Looked up by name, e.g. i = 2 gives the drawable "tutorial_2"; getIdentifier returns
            // 0 when no such drawable exists.
            int resourceId = getResources().getIdentifier("tutorial_" + i, "drawable", getPackageName());
            adapter.add(resourceId);
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        mIndicator = this.findViewById(R.id.viewPagerIndicator);
        mIndicator.setCount(SLIDE_COUNT);
        mIndicator.setCurrentPosition(0);

        // 「使ってみる」ボタン
        Button tryToUseButton = this.findViewById(R.id.tryToUseButton);
        tryToUseButton.setOnClickListener(this);
        // 「ログイン」ボタン
        Button loginButton = this.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        // Request permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestNotificationPermission();
        }
    }

    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // Registered during onCreate because a launcher must be registered before the activity
            // is started; the result is ignored, so the tutorial goes on either way.
            ActivityResultLauncher<String> requestPermissionLauncher = this.registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // Do nothing.
                    });
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onClick(View view) {
        // The extra is set only for the two button ids registered in onCreate; the flag is saved
        // and the activity finishes in every case.
        Intent data = new Intent();

        switch (view.getId()) {
            case R.id.loginButton:
                data.putExtra(EXTRA_ACTION, ACTION_LOGIN);
                break;
            case R.id.tryToUseButton:
                data.putExtra(EXTRA_ACTION, ACTION_TRY_TO_USE);
                break;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the flag is stored before the result is set and the
        // activity finishes.
        editor.putBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, true);
        editor.commit();

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * An inner class so that setPrimaryItem can reach the activity's mIndicator; each page is an
     * ImageView built on demand from a drawable id in mList.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Integer> mList;

        public ViewPagerAdapter(Context context) {
            mContext = context;
            mList = new ArrayList<>();
        }

        public void add(Integer item) {
            mList.add(item);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mIndicator.setCurrentPosition(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Integer res = mList.get(position);
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(res);
            container.addView(imageView);

            // The view is its own key, which isViewFromObject and destroyItem rely on.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
