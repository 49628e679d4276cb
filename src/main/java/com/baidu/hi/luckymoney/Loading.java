/*
 * A relative layout that inflates a loading layout holding an image and a white description, and
 * can spin the image without end. Only the attribute constructors inflate the layout, and only
 * outside edit mode; they then apply the optional res-auto attributes loadingImage, desc and
 * isRotate. The public setters and startRotation need that inflated layout, because loadingImage
 * and descView stay null otherwise. Rotation is cancelled when the view leaves its window.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;

public class Loading extends RelativeLayout {
    private ImageView loadingImage = null;
    private TextView descView = null;

    public Loading(Context context) {
        super(context);
    }

    public Loading(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        if (!isInEditMode()) {
            applyAttributes(attributeSet, context);
        }
    }

    public Loading(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        if (!isInEditMode()) {
            applyAttributes(attributeSet, context);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the endless rotation so it does not keep running after detachment; stopRotation
        // itself returns early if the layout was never inflated.
        stopRotation();
        super.onDetachedFromWindow();
    }

    /**
     * 应用自定义属性
     */
    private void applyAttributes(AttributeSet attributeSet, Context context) {

        // Inflation comes first because the attribute handling below writes into the inflated
        // image and text views.
        inflateLayout(context);

        if (attributeSet != null) {
            Resources rs = getResources();
            // Resource lookups return 0 when the attribute is absent, and the > 0 checks below
            // treat that as not set and keep the layout's defaults.
            int loadingImageId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "loadingImage", 0);
            int descId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "desc", 0);
            boolean isRotate = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isRotate", false);

            if (loadingImageId > 0) {
                loadingImage.setImageResource(loadingImageId);
            }
            if (descId > 0) {
                descView.setText(rs.getString(descId));
            }
            if (isRotate) {
                startRotation();
            }
        }
    }

    /**
     * 加载view
     */
    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.loading, this, true);
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        descView = (TextView) findViewById(R.id.desc);
        descView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * 开始旋转
     */
    public void startRotation() {
        // Any animation already on the image is cancelled first, so repeated calls replace the
        // rotation instead of stacking a second one.
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        // Pivot is the image's centre (0.5 of its own width and height); one full turn takes 2000
        // ms at constant speed and restarts forever.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.setAnimation(animation);
        animation.start();
    }

    private void stopRotation() {
        // Covers views built by the one-argument constructor or in edit mode, where no image view
        // was ever found.
        if (loadingImage == null) {
            return;
        }
        Animation animation = loadingImage.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    public void setImage(int resId) {
        loadingImage.setImageResource(resId);
    }

    public void setDesc(int resId) {
        descView.setText(getContext().getString(resId));
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }

}
