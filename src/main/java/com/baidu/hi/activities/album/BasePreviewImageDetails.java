/*
 * Base screen for a full-screen image preview. It binds the shared preview layout and moves the
 * title and picture-wall entry below the status bar. On entry it scales the pager up from a start
 * scale around a pivot given in the launch extras, while a black background fades in. Back
 * presses, photo taps and view taps play the reverse animation before finishing, and taps are
 * ignored until the entry animation ends. Two handlers holding weak references deliver free-data
 * tip visibility changes and QR scan results back to the activity.
 */
package com.baidu.hi.activities.album;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.apollon.statusbar.StatusBarUtils;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.R;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.openapis.model.QrScanResult;
import com.baidu.hi.utils.QrScanThread;
import com.baidu.hi.widget.CustomDialog;
import com.baidu.hi.widget.TextProgressBar;

import java.lang.ref.WeakReference;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;

/**
 * 图片预览界面基类
 *
 */

public abstract class BasePreviewImageDetails extends SelectActivity implements OnPhotoTapListener, OnViewTapListener {

    public static final String START_ACTIVITY_FROM = "start_activity_from";

    /**
     * The zoom animation runs on entry and exit only when all four of these extras are present; -1
     * marks an absent value.
     */
    public static final String FROMX = "FROMX";
    public static final String FROMY = "FROMY";
    public static final String OFFSETY = "OFFSETY";
    public static final String OFFSETX = "OFFSETX";
    public static final String KEY_IMAGE_POSITION = "key_image_position";
    /**
     * Package-visible action codes 0 to 4 for the preview's options.
     */
    static final int FORWARD = 0;
    static final int SAVE = 1;
    static final int IMAGE_EDIT = 2;
    static final int SAVE_TO_STICKER = 3;
    static final int SCAN_QR_CODE = 4;

    MultiTouchViewPager viewPager;
    TextView textView;
    Button bottomOptionBtn;
    TextView bottomOption;
    TextProgressBar progressBar;
    ImageView pictureWallEntry;
    /**
     * Gates onPhotoTap and onViewTap. It stays false until the entry zoom ends, so a tap during
     * the animation cannot start the exit.
     */
    boolean activityOnResumed = false;

    QrScanThread qrScanThread;
    CustomDialog customDialog = null;
    /**
     * Written by handleMessage, only while customDialog exists.
     */
    QrScanResult qrResult;

    //免流量提示
    TextView bottomFreeDataTips;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The navigation bar is customised on the preview background before the base onPostCreate
        // runs.
        super.setCustomizeNaviBar(R.id.preview_bg);
        super.setCustomizeColor(0, false);
        super.onPostCreate(savedInstanceState);

        // Each top margin equals the status bar height. For example, a 72 px status bar puts the
        // title and the picture-wall entry 72 px below the top edge.
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) textView.getLayoutParams();
        params.setMargins(0, statusBarHeight, 0, 0);
        RelativeLayout.LayoutParams pictureWallEntryParams =
                (RelativeLayout.LayoutParams) pictureWallEntry.getLayoutParams();
        pictureWallEntryParams.setMargins(0, statusBarHeight, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features can only be requested before content is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        Bundle extras = getIntent().getExtras();
        // Without extras, no animation runs and activityOnResumed stays false, so only the back
        // press closes the screen.
        if (extras == null) {
            return;
        }

        //FROMX、FROMY，初始缩放比例
        //OFFSETX、OFFSETY，缩放中心坐标
        absoluteOffsetX = extras.getFloat(OFFSETX, -1);
        absoluteOffsetY = extras.getFloat(OFFSETY, -1);
        fromX = extras.getFloat(FROMX, -1);
        fromY = extras.getFloat(FROMY, -1);
        // Any extra left at its -1 default skips the zoom and uses the plain fade-in branch.
        if (absoluteOffsetX != -1 && absoluteOffsetY != -1 && fromX != -1 && fromY != -1) {
            if (viewPager != null) {
                // Scales width from fromX and height from fromY up to full size around an absolute
                // pixel pivot. For example, fromX 0.3 starts the pager at 30% width and grows it
                // over ANIM_TIME.
                Animation m = new ScaleAnimation(fromX, 1f, fromY, 1f, ScaleAnimation.ABSOLUTE, absoluteOffsetX, ScaleAnimation.ABSOLUTE, absoluteOffsetY);
                m.setDuration(ANIM_TIME);
                // Keeps the final full-size state after the animation ends.
                m.setFillAfter(true);

                m.setInterpolator(this, android.R.anim.accelerate_interpolator);
                m.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The page number appears, and taps are accepted, only once the zoom has
                        // finished.
                        if (showPageNum()) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        activityOnResumed = true;
                    }
                });
                viewPager.startAnimation(m);
            }

            // The black background fades from transparent to opaque in parallel with the zoom.
            if (previewBackground != null) {
                previewBackground.setBackgroundColor(getResources().getColor(R.color.color_black_normal));
                AlphaAnimation aa = new AlphaAnimation(0, 1);
                aa.setDuration(ANIM_TIME);
                aa.setFillAfter(true);
                aa.setFillEnabled(true);
                previewBackground.startAnimation(aa);
            }
        } else {
            // With no zoom, the page number shows and taps are accepted immediately.
            if (showPageNum()) {
                textView.setVisibility(View.VISIBLE);
            }
            activityOnResumed = true;
            if (previewBackground != null) {
                previewBackground.setBackgroundColor(getResources().getColor(R.color.color_black_normal));
                AlphaAnimation aa = new AlphaAnimation(0, 1);
                aa.setDuration(ANIM_TIME);
                previewBackground.startAnimation(aa);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_image_details;
    }

    @Override
    protected void initView(Context context) {
        previewBackground = findViewById(R.id.preview_bg);
        bottomOption = (TextView) findViewById(R.id.bottom_option);
        bottomFreeDataTips = (TextView) findViewById(R.id.free_data_tips_in_preview_image);
        // Starting visibility comes from the current card state; FreeDataTipHandler can change it
        // later.
        bottomFreeDataTips.setVisibility(HolyCardLogic.getInstance().isHolyCardActive() ? View.VISIBLE : View.GONE);
        bottomOptionBtn = (Button) findViewById(R.id.bottom_option_btn);
        textView = (TextView) findViewById(R.id.title_text);
        viewPager = (MultiTouchViewPager) findViewById(R.id.view_pager);
        progressBar = (TextProgressBar) findViewById(R.id.progressbar);
        pictureWallEntry = (ImageView) findViewById(R.id.pictureWallEntry);
    }

    @Override
    protected void initParam(Context context) {
        if (!showPageNum()) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Handler initHandler() {
        // Hands the base class the free-data tip handler. It already exists because it is created
        // as a field during construction.
        return mHander;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    protected void checkFling(int direction) {
    }

    private void goBack() {
        // Uses the same four-value test as onCreate, so the exit animation mirrors the entry
        // animation.
        if (absoluteOffsetX != -1 && absoluteOffsetY != -1 && fromX != -1 && fromY != -1) {
            if (previewBackground != null) {
                AlphaAnimation aa = new AlphaAnimation(1, 0);
                aa.setDuration(ANIM_TIME);
                aa.setFillAfter(true);
                aa.setFillEnabled(true);
                previewBackground.startAnimation(aa);
            }
            if (viewPager != null) {
                // Photo views are disabled on either adapter type before the shrink starts.
                PagerAdapter pagerAdapter = viewPager.getAdapter();
                if (pagerAdapter instanceof PhotoPagerAdapter) {
                    ((PhotoPagerAdapter) pagerAdapter).disablePhotoView();
                } else if (pagerAdapter instanceof UrlPagerAdapter) {
                    ((UrlPagerAdapter) pagerAdapter).disablePhotoView();
                }
                // Reverses the entry: shrinks from full size back to fromX and fromY around the
                // same pivot.
                Animation m = new ScaleAnimation(1f, fromX, 1f, fromY, ScaleAnimation.ABSOLUTE, absoluteOffsetX, ScaleAnimation.ABSOLUTE, absoluteOffsetY);
                m.setDuration(ANIM_TIME);
                m.setFillAfter(true);

                m.setInterpolator(this, android.R.anim.accelerate_interpolator);
                m.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The activity finishes only after the shrink completes.
                        cleanFinish();
                    }
                });
                viewPager.startAnimation(m);
            }
        } else {
            // Without zoom data, the activity finishes at once with the zoom_exit transition and
            // no enter transition.
            finish();
            overridePendingTransition(0, R.anim.zoom_exit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the image cache once the activity is destroyed.
        ImageCacheManager.getInstance().release();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (activityOnResumed)
            goBack();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (activityOnResumed)
            goBack();
    }

    /**
     * Duration in milliseconds shared by every scale and fade animation here.
     */
    public static final int ANIM_TIME = 300;
    private float absoluteOffsetX = -1f;
    private float absoluteOffsetY = -1f;
    private float fromX = -1f, fromY = -1f;
    private View previewBackground;

    /**
     * 判定是否显示这个页数显示
     */
    boolean showPageNum() {
        return true;
    }

    /**
     * Reached through QrScanResultHandler. msg.obj is stored as the QR result even when null, but
     * a dialog item is appended only for a non-null result while a dialog exists.
     */
    void handleMessage(Message msg) {
        if (customDialog != null) {
            qrResult = (QrScanResult) msg.obj;
            if (qrResult != null) {
                customDialog.appendItem();
            }
        }
    }

    private final Handler mHander = new FreeDataTipHandler(this);

    private static class FreeDataTipHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a finished activity alive; messages
         * arriving after collection are dropped.
         */
        private final WeakReference<BasePreviewImageDetails> detailsRef;

        FreeDataTipHandler(BasePreviewImageDetails details) {
            detailsRef = new WeakReference<>(details);
        }

        @Override
        public void handleMessage(Message msg) {

            BasePreviewImageDetails activity = detailsRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 131128:
                        // msg.obj must be a Boolean for this code; any other what value is
                        // ignored.
                        activity.bottomFreeDataTips.setVisibility(((boolean) msg.obj) ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    private static class QrScanResultHandler extends Handler {

        private final WeakReference<BasePreviewImageDetails> detailsRef;

        QrScanResultHandler(BasePreviewImageDetails details) {
            detailsRef = new WeakReference<>(details);
        }

        @Override
        public void handleMessage(Message msg) {

            BasePreviewImageDetails activity = detailsRef.get();
            if (activity != null) {
                // Forwards to the activity only while it is still reachable.
                super.handleMessage(msg);
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Package-visible handler through which QR scan results reach handleMessage.
     */
    final Handler qRScanHandler = new QrScanResultHandler(this);
}
