/*
 * Shows the image from a ChatInformation full screen, with an optional zoom-in on entry and
 * zoom-out on exit around coordinates passed in the intent extras. onCreate reads OFFSETX,
 * OFFSETY, FROMX and FROMY. If any of them is missing (-1), it skips the entry animation and
 * accepts taps at once; otherwise taps count only after the zoom-in ends. initParam loads the
 * image, and for display type 6 a background task checks whether the matching package is already
 * downloaded, which decides whether the market button appears. A tap on the photo or the view
 * calls goBack, which either finishes at once or plays the entry animations in reverse before
 * cleanFinish.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.drawable.ScalingUtils;

import java.lang.ref.WeakReference;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class ExpressionPreview extends BaseActivity
{
    private static final String TAG = ExpressionPreview.class.getSimpleName();

    private PhotoDraweeView mImageViewTouch;
    private View previewBackground;
    /**
     * Hidden unless checkAlradeyDownLoadedComplete makes it visible.
     */
    Button mButton; //跳转表情商城的按钮

    /**
     * Intent extra key under which callers put the serializable ChatInformation read in initParam.
     */
    public static final String KEY_CHAT_INFORMATION_OBJECT = "KEY_CHAT_INFORMATION_OBJECT";

    /**
     * Gates the tap listeners: true once the entry animation has ended, or at once when there is
     * no animation.
     */
    boolean activityOnResumed = false;

    /**
     * -1 marks a value that was not supplied. All four must be present for either the entry or the
     * exit animation to run.
     */
    private float absoluteOffsetX  = -1;
    private float absoluteOffsetY  = -1;
    private float fromX  = -1;
    private float fromY  = -1;

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Uses the preview background as the custom navigation bar area and sets a transparent
        // colour before the base class's post-create step.
        setCustomizeNaviBar(R.id.preview_bg);
        setCustomizeColor(Color.TRANSPARENT, true);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before content is added, so this call comes ahead of
    	// super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setSwipeBackEnable(false);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null){
            absoluteOffsetX = bundle.getFloat("OFFSETX", -1);
            absoluteOffsetY = bundle.getFloat("OFFSETY", -1);
            fromX = bundle.getFloat("FROMX", -1);
            fromY = bundle.getFloat("FROMY", -1);

            // A single missing value is enough to drop the animation and enable taps straight
            // away.
            if (absoluteOffsetX == -1 || absoluteOffsetY == -1 || fromX == -1 || fromY == -1)
            {
                activityOnResumed = true;
                return;
            }
        }else {
            activityOnResumed = true;
            return;
        }

        if (mImageViewTouch != null) {
            // Scales from (fromX, fromY) to full size around an absolute pixel pivot. For example,
            // fromX 0.2 starts at 20% width and grows to 100% over 300 ms; fill-after keeps the
            // final frame.
            Animation animationScale = new ScaleAnimation(fromX, 1f, fromY, 1f, Animation.ABSOLUTE, absoluteOffsetX, Animation.ABSOLUTE, absoluteOffsetY);
            animationScale.setDuration(300);
            animationScale.setFillAfter(true);
            animationScale.setInterpolator(this, android.R.anim.accelerate_interpolator);
            animationScale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animator) {
                }
                @Override
                public void onAnimationRepeat(Animation animator) {
                }
                @Override
                public void onAnimationEnd(Animation animator) {
                    // Taps are enabled only here, so a tap during the zoom-in cannot start the
                    // exit half way.
                    activityOnResumed = true;
                }
            });
            mImageViewTouch.startAnimation(animationScale);
        }
        if (previewBackground != null) {
            // The white background fades in over the same 300 ms as the zoom.
            previewBackground.setBackgroundColor(getResources().getColor(R.color.color_white_normal));
            Animation animationAlpha = new AlphaAnimation(0f, 1f);
            animationAlpha.setDuration(300);
            previewBackground.startAnimation(animationAlpha);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.expression_preview_details;
    }

    @Override
    protected void initView(Context context)
    {
        previewBackground = findViewById(R.id.preview_bg);
        mImageViewTouch = (PhotoDraweeView) findViewById(R.id.zoom_image_view);
        mButton = (Button) findViewById(R.id.goto_market);
    }

    @Override
    protected void initParam(Context context)
    {
        ChatInformation chatInfo = null;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            chatInfo = (ChatInformation) bundle.getSerializable(KEY_CHAT_INFORMATION_OBJECT);
        }
        if(chatInfo != null) {
            if(!TextUtils.isEmpty(chatInfo.getPreviewUrl())) {
                String url = "";
                // Strips the extension for the download check. For example, "x/pack.gif" gives
                // "x/pack"; a URL with no dot leaves url as "".
                int index = chatInfo.getPreviewUrl().lastIndexOf(".");
                if(index != -1){
                    url = chatInfo.getPreviewUrl().substring(0, index);
                }
                // Only display type 6 runs the download check; for other types the market button
                // keeps its layout visibility.
                if(chatInfo.getDisplayImageType() == 6) {
                    checkAlreadyDownloaded(url);
                }
            }
            // Runs whenever chatInfo exists, even if the preview URL is empty. CENTER_INSIDE fits
            // the whole image inside the view without enlarging it.
            ImageLoader.getInstance().loadPersonImage(chatInfo.getPreviewUrl(),
                    chatInfo.getDisplayImageType(), null, 0, chatInfo.getTargetId(), null, mImageViewTouch, 0, null, true);
            mImageViewTouch.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        }
    }

    private void checkAlreadyDownloaded(String url){
        CheckDownloadedTask task = new CheckDownloadedTask(this);
        if(task.getStatus() != AsyncTask.Status.RUNNING){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * A raw AsyncTask, so parameters and results travel as Object and are cast in each step.
     */
    static class CheckDownloadedTask extends AsyncTask{
        private final WeakReference<ExpressionPreview> activityRef;

        CheckDownloadedTask(ExpressionPreview activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String url = (String) params[0];
            return queryDownloadStatus(url);
        }

        @Override
        protected void onPostExecute(Object result) {
            Integer state = (Integer) result;
            onStatusChecked(state);
        }

        /**
         * Returns null when the activity has gone; otherwise asks the manager for the package
         * state by the extension-less URL.
         */
        protected Integer queryDownloadStatus(String...s){
            ExpressionPreview activity = activityRef.get();
            if(activity == null){
                return null;
            }
            return CustomFaceManager.getInstance()
                    .getPackageState(s[0], false);
        }

        /**
         * Runs from onPostExecute on the UI thread and reports back only if the activity is still
         * referenced.
         */
        protected void onStatusChecked(Integer state){
            ExpressionPreview activity = activityRef.get();
            if(activity != null){
                activity.checkAlradeyDownLoadedComplete(state);
            }
        }
    }

    void checkAlradeyDownLoadedComplete(Integer state){
        // A state of zero or below shows the market button, subject to the
        // expression_market_entry_visible resource flag.
        if(state <= 0) {
            mButton.setVisibility(
                    getResources().getBoolean(R.bool.expression_market_entry_visible) ? View.VISIBLE : View.GONE
            );
        }
    }

    @Override
    protected Handler initHandler()
    {
        return null;
    }

    @Override
    protected void initListener(Context context)
    {
        mImageViewTouch.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Taps are ignored until activityOnResumed is set.
                if (activityOnResumed){
                    goBack();
                }
            }
        });

        mImageViewTouch.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (activityOnResumed){
                    goBack();
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // needUpdate is true only when the stored preference value equals 1; a missing
                // value defaults to 0.
                boolean needUpdate = PreferenceUtil.getInt("me_list_item_emotion", 0) == 1;
                Intent intent = new Intent(ExpressionPreview.this, ExpressionMarket.class);
                intent.putExtra("needUpdate", needUpdate);
                startActivity(intent);
            }
        });
    }

    /**
     * Left empty, so flings do nothing here; swipe-back is also disabled in onCreate.
     */
    @Override
    protected void checkFling(int direction)
    {
    }

    /**
     * Without coordinates it finishes at once with the zoom_exit transition. Otherwise it reverses
     * the entry: the background fades out, the image shrinks back to the from scale around the
     * same pivot, and cleanFinish runs when the shrink ends. Fill-after keeps both in their end
     * state until then.
     */
    void goBack(){
        if (absoluteOffsetX == -1 || absoluteOffsetY == -1 || fromX == -1 || fromY == -1){
            finish();
            overridePendingTransition(0, R.anim.zoom_exit);
            return;
        }
        if (previewBackground != null) {
            Animation animationAlpha = new AlphaAnimation(1f, 0f);
            animationAlpha.setDuration(300);
            animationAlpha.setFillAfter(true);
            previewBackground.startAnimation(animationAlpha);
        }
        if (mImageViewTouch != null) {
            Animation animationScale = new ScaleAnimation(1f, fromX, 1f, fromY, Animation.ABSOLUTE, absoluteOffsetX, Animation.ABSOLUTE, absoluteOffsetY);
            animationScale.setDuration(300);
            animationScale.setFillAfter(true);
            animationScale.setInterpolator(this, android.R.anim.accelerate_interpolator);
            animationScale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animator) {
                }
                @Override
                public void onAnimationRepeat(Animation animator) {
                }
                @Override
                public void onAnimationEnd(Animation animator) {
                    cleanFinish();
                }
            });
            mImageViewTouch.startAnimation(animationScale);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
