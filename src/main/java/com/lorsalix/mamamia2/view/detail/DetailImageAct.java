/*
 * Full-screen pager for viewing a list of image URLs, with one zoomable image per page and a row
 * of dots marking the current page. onCreate takes the URL list and start index out of AppHelper's
 * temp store and closes the screen if either is absent. It then fills imageUrls, which both the
 * adapter and the page listener read. Selecting a page rebuilds every dot. Saving state writes the
 * list and the current page back into the temp store for the next instance.
 */
package com.lorsalix.mamamia2.view.detail;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.ZoomImageView;

import java.util.ArrayList;

public class DetailImageAct extends BaseActivity {

    /**
     * Keys for AppHelper's temp store, not Intent extras; callers put the list and index there
     * before starting this screen.
     */
    public static String EXTRA_LIST
            = DetailImageAct.class.getName() + ".LIST";
    public static String EXTRA_CURRENT
            = DetailImageAct.class.getName() + ".CURR";

    private LinearLayout indicatorLayout;

    /**
     * Shared image loader taken from the application object when this activity is constructed.
     */
    private ImageLoader imgLoader = AppMain.getInstance().getImageLoader();

    /**
     * Only filled in onCreate; the adapter count and the dot count both come from its size.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    public DetailImageAct() {
        super(DetailImageAct.class.getName());
    }

    //<editor-fold desc="Lifecycle">

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The casts throw ClassCastException on a wrong type. Both values are missing when the
        // screen is restored after its process died; it then closes.
        ArrayList<String> urls = (ArrayList<String>) AppHelper.removeTempValue(EXTRA_LIST);
        Integer index = (Integer) AppHelper.removeTempValue(EXTRA_CURRENT);

        // super.onCreate runs before the early finish, because an activity must complete it even
        // when it closes at once.
        super.onCreate(savedInstanceState);
        if (urls == null || index == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }
        // Copied into the field so that onSaveInstanceState can hand the same URLs back to the
        // temp store.
        imageUrls.addAll(urls);

        setContentView(R.layout.detail_image_act);

        // setup ui
        if (Build.VERSION.SDK_INT >= 19) {
            // Status bar colouring is applied only from API 19 up; both attributes point at the
            // image background colour.
            setStatusBarColors(this, R.attr.cr_background_image, R.attr.cr_background_image);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing a label.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        // back
        toolbar.setNavigationIcon(R.drawable.vec_tbar_back);
        // The throttled listener ignores rapid repeat taps on back.
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailImageAct.Back");
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);

        // indicator
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);

        // pager
        final ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter must be set after imageUrls is filled, because getCount reads its size.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        // onPageSelected is then called directly, so the indicator row matches index as soon as setup ends.
        pager.setCurrentItem(index);
        pageChangeListener.onPageSelected(index);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(EXTRA_LIST, imageUrls);
        // The pager's current item is read here, so a rotation reopens on the page the user was
        // viewing.
        AppHelper.putTempValue(EXTRA_CURRENT, ((ViewPager) findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //</editor-fold>

    //<editor-fold desc="Utils">

    private class LoadCallback implements BaseImageLoader.LoadCallback {

        public boolean done = false;
        public boolean success = false;

        public int index = 0;

        /**
         * Keeps the page index and, once onResult runs, whether the load finished and succeeded.
         */
        public LoadCallback(int index) {
            this.index = index;
        }

        @Override
        public void onResult(boolean success, Object data) {
            this.done = true;
            this.success = success;
        }
    }

    //</editor-fold>

    //<editor-fold desc="ViewPager">

    private ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // All dots are cleared and rebuilt on each selection. For example, 3 URLs with
            // position 1 give three 4dp dots with 2dp side margins, where the middle one is white
            // and the others use the dimmer parsed colour.
            indicatorLayout.removeAllViews();
            for (int j = 0; j < imageUrls.size(); j++) {
                // set indicator
                View indicator = new View(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ThemeUtils.dpToPx(context, 4.0F),
                        ThemeUtils.dpToPx(context, 4.0F));
                layoutParams.leftMargin = ThemeUtils.dpToPx(context, 2.0F);
                layoutParams.rightMargin = ThemeUtils.dpToPx(context, 2.0F);
                indicator.setLayoutParams(layoutParams);
                indicator.setBackgroundResource(R.drawable.shape_indicator);
                // The cast needs shape_indicator to inflate as a GradientDrawable so that its fill
                // colour can be set.
                GradientDrawable bgDraw = (GradientDrawable) indicator.getBackground();
                if (j == position) {
                    bgDraw.setColor(Color.WHITE);
                } else {
                    bgDraw.setColor(Color.parseColor("#7fffffff"));
                }

                // add indicator
                indicatorLayout.addView(indicator);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page view itself is the key returned by instantiateItem, so identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new zoom view is built for each page, added to the container and returned as its
            // key; destroyItem removes it again.
            ZoomImageView item = new ZoomImageView(context);
            final ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            item.setLayoutParams(lParams);
            item.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(item);
            String imgUrl = imageUrls.get(position);
            // The URL serves both as the load key and as the source, with the page position stored
            // in the callback.
            imgLoader.load(
                    imgUrl,
                    new View[]{item},
                    imgUrl,
                    R.drawable.ic_default_img,
                    new LoadCallback(position)
            );

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object objects) {
            container.removeView((View) objects);
        }
    };

    //</editor-fold>
}
