/*
 * Runs the first-use guide: three pages, each with a GIF, a title and a detail text, shown in a
 * ViewPager with a row of dots under it. Turning a page moves the selected dot, plays that page's
 * GIF from its start and pauses the others. The last page swaps the dots for the button group.
 * Scrolling past the end or tapping the "use now" button calls gotoLogin. gotoLogin stores the app
 * version on a worker thread, asks LoginLogic whether login is needed, and posts GOTO_MAIN or
 * GOTO_LOGIN to uiHandler, which starts the next activity and closes the guide. onDestroy recycles
 * the GIFs.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.ChatListCache;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.widget.ScrollOverViewPager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 *首次使用引导页面
 *
 */
public class Guide extends BaseActivity {

    public static final String TAG = "Guide";
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a guide instance is
     * alive.
     */
    public static BaseBridgeActivity sSelf;

    // 大图三张
    private static int[] PICS = { R.drawable.guide01, R.drawable.guide02, R.drawable.guide03};
    // 英文版本图片
    private static final int[] PICS_EN = { R.drawable.guide01, R.drawable.guide02, R.drawable.guide03};

    /**
     * TITLES and DETAILS are read with the same index as PICS, so each must have at least as many
     * entries as PICS.
     */
    private static final int[] TITLES = {R.string.guide_title1, R.string.guide_title2, R.string.guide_title3};
    private static final int[] DETAILS = {R.string.guide_detail1, R.string.guide_detail2, R.string.guide_detail3};
    ScrollOverViewPager viewPager;
    List<View> views;
    /**
     * Index of the dot currently selected; setCurDot clears it before selecting the new one.
     */
    private int currentIndex;
    /**
     * 引导按钮组
     */
    private View guideButtons;
    /**
     *  小点
     */
    private ImageView[] dots;
    /**
     *  小点容器
     */
    private LinearLayout dotsSelection;
    private static final int GOTO_LOGIN = 1001;
    private static final int GOTO_MAIN = 1002;
    // GIF动画
    private final List<GifDrawable> gifs = new ArrayList<>();
    final GuideHandler uiHandler = new GuideHandler(this);

    /**
     * The handler holds the guide only weakly. A message that arrives after the guide was
     * collected is simply dropped instead of starting an activity.
     */
    private static class GuideHandler extends Handler {
        private final WeakReference<Guide> activityRef;

        GuideHandler(Guide activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Guide guide = activityRef.get();
            switch (msg.what) {
                case GOTO_LOGIN: {
                    if (guide != null) {
                        // msg.obj carries the account type string that gotoLogin put into the
                        // message.
                        guide.gotoLoginActivity((String) msg.obj);
                    }
                    break;
                }
                case GOTO_MAIN: {
                    if (guide != null) {
                        guide.gotoMainActivity();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The login page gets the account type and "Guide" as its source, and the guide finishes so
     * back does not return to it.
     */
    void gotoLoginActivity(String acctoType) {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("account_type", acctoType);
        intent.putExtra("login_from", "Guide");
        startActivity(intent);
        finish();
    }
    void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // The static reference is taken before the pages are built, so it is available for the
        // whole time the guide is shown.
        sSelf = this;

        // The order matters: initBackgrounds may swap PICS for the English set, and initDots sizes
        // the dot array from PICS.length. initButtons sets guideButtons, which setCurDot needs
        // once the first page change happens.
        initBackgrounds();
        initDots();
        initButtons();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.guide;
    }
    @Override
    protected void initView(Context context) {

    }
    @Override
    protected void initParam(Context context) {

    }
    @Override
    protected Handler initHandler() {
        // No handler is given to the base class; this page uses its own uiHandler instead.
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }
    @Override
    protected void checkFling(int direction) {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sSelf = null;
        //释放GIF图资源
        try {
            // Each page root is treated as a LinearLayout whose first child is the GIF view. Any
            // cast failure, or views still being null, is caught and only logged.
            for (int index = 0; index < views.size(); index++) {
                ImageView imageView = (ImageView) ((LinearLayout) views.get(index)).getChildAt(0);
                Drawable drawable = imageView.getDrawable();
                if(drawable != null && drawable instanceof  GifDrawable) {
                    ((GifDrawable) drawable).recycle();
                }
                // Clearing the drawable detaches the recycled GIF from its view as well.
                imageView.setImageDrawable(null);
            }
        }catch (Exception e){
            LogUtil.e(TAG, "Guide onDestroy Exception!\n" + e.getMessage());
        }
    }
    private void initBackgrounds() {
        views = new ArrayList<>();
        // PICS is static and not final, so once it is replaced by the English set it stays
        // replaced for the rest of the process.
        if (!HiApplication.isChinese()) {
            PICS = PICS_EN;
        }

        for (int i = 0; i < PICS.length; i++) {
            int pic = PICS[i];
            // The page is inflated without a parent; instantiateItem later adds it to the pager at
            // full size.
            View layout =  LayoutInflater.from(this).inflate(R.layout.guide_layout_1, null);
            GifImageView imageView = (GifImageView) layout.findViewById(R.id.image_view);
            try {
                GifDrawable gifFromResource = new GifDrawable( getResources(), pic );
                // Only the first page's GIF keeps playing; the others stay stopped until their
                // page is selected.
                if (i!=0){
                    gifFromResource.stop();
                }
                imageView.setImageDrawable(gifFromResource);
                gifs.add(gifFromResource);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            TextView title = (TextView) layout.findViewById(R.id.guide_title);
            title.setText(TITLES[i]);
            TextView detail = (TextView) layout.findViewById(R.id.guide_detail);
            detail.setText(DETAILS[i]);
            views.add(layout);
        }
        viewPager = (ScrollOverViewPager) findViewById(R.id.viewpager);

        // Swiping past the last page does the same as the "use now" button.
        viewPager.setScrollOverListener(new ScrollOverViewPager.OnScrollOverListener() {
            @Override
            public void onScrollOver() {
                LogUtil.d(TAG, "onScrollOver");
                gotoLogin("unknown_account");
            }
        });

        // Pages are separated by a 30 pixel gap.
        viewPager.setPageMargin(30);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int arg0) {
                setCurDot(arg0);
                setCurrentGif(arg0);
            }
        });
    }

    private void initDots() {
        dotsSelection = (LinearLayout) findViewById(R.id.guide_selection);
        int picsSize = PICS.length;
        // With only one page there is nothing to page between, so the dot row is hidden.
        if (picsSize == 1) {
            dotsSelection.setVisibility(View.GONE);
        } else {
            dotsSelection.setVisibility(View.VISIBLE);
        }
        dots = new ImageView[picsSize];
        for (int i = 0; i < picsSize; i++) {
            // The dots are the existing children of the guide_selection layout, which must hold at
            // least PICS.length of them.
            dots[i] = (ImageView) dotsSelection.getChildAt(i);
            dots[i].setSelected(false);
            dots[i].setTag(Integer.valueOf(i));
        }
        currentIndex = 0;
        dots[currentIndex].setSelected(true);
    }

    /*播放当前gif，暂停其他gif*/
    void setCurrentGif(int position){
        if(gifs.size()<=0){
            return;
        }
        for(int i=0;i<gifs.size();i++){
            // GIFs no longer attached to a view (null callback) are skipped. The selected one is
            // reset, which plays it again from its first frame.
            if(gifs.get(i)==null || (ImageView)gifs.get(i).getCallback()==null){
                continue;
            }
            if(i==position){
                gifs.get(i).reset();
            }else{
                gifs.get(i).stop();
            }
        }
    }
    void setCurDot(int positon) {
        int picsSize = PICS.length;
        // Positions outside 0 to PICS.length-1 are ignored, leaving dots and buttons unchanged.
        if (positon < 0 || positon > picsSize - 1) {
            return;
        }
        dots[currentIndex].setSelected(false);
        if(positon < dots.length){
            dots[positon].setSelected(true);
        }
        for (int i = 0; i < dots.length; i++) {
            ImageView dotView = dots[i];
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dotView.getLayoutParams();
            // The selected dot takes its drawable's natural size; every other dot is forced to the
            // px_15 square.
            if (positon == i) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.width = (int)getResources().getDimension(R.dimen.px_15);
                params.height = (int)getResources().getDimension(R.dimen.px_15);
            }
            dotView.setLayoutParams(params);
        }
        currentIndex = positon;
        // With three pictures, position 2 shows the button group and hides the dots; positions 0
        // and 1 do the reverse.
        if (positon == picsSize - 1) {
            guideButtons.setVisibility(View.VISIBLE);
            dotsSelection.setVisibility(View.GONE);
        } else {
            guideButtons.setVisibility(View.INVISIBLE);
            if (picsSize > 0)
                dotsSelection.setVisibility(View.VISIBLE);
        }
    }

    private void initButtons() {
        final DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        guideButtons = findViewById(R.id.guide_button);
        Button login = (Button) findViewById(R.id.btn_login);
        Button register = (Button) findViewById(R.id.btn_register);
        Button simpleRegister = (Button) findViewById(R.id.btn_usernow);
        TextView loginWithCM = (TextView) findViewById(R.id.loginWithCM);
        simpleRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLogin("unknown_account");
            }
        });

        // 隐藏登录、注册按钮
        login.setVisibility(View.GONE);
        login.setClickable(false);
        register.setVisibility(View.GONE);
        register.setClickable(false);
        loginWithCM.setVisibility(View.INVISIBLE);
        loginWithCM.setClickable(false);
    }
    void gotoLogin(final String acctoType) {
        // The work runs on a TaskExecutor thread. Its result comes back through uiHandler so the
        // next activity is started on the main thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The version is recorded before the login check, so it is stored whichever page
                // the user goes to next.
                setGuided();
                LoginLogic loginLogic = LoginLogic.getInstance();
                boolean canLogin = loginLogic.needLogin(true);
                if (!canLogin) {
                    LogUtil.i(TAG, "开启::MainActivity");
                    // When the chat list cache is empty, the main page opens on tab 1; otherwise
                    // it opens on tab 0.
                    if (ChatListCache.getChatList().isEmpty()) {
                        ChatViewState.currentTab = 1;
                    } else {
                        ChatViewState.currentTab = 0;
                    }
                    uiHandler.sendEmptyMessage(GOTO_MAIN);
                } else {
                    LogUtil.i(TAG, "开启::Login");
                    Message msg = uiHandler.obtainMessage(GOTO_LOGIN, acctoType);
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    void setGuided() {
        try {
            // The current versionName is stored as first_usever in the private first_pref file.
            // apply writes it in the background, and any failure here is only logged.
            String versionNameNew = getPackageManager()
                    .getPackageInfo(getPackageName(),
                            PackageManager.GET_CONFIGURATIONS).versionName;
            SharedPreferences settings = getSharedPreferences(
                    "first_pref", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("first_usever", versionNameNew);
            editor.apply();
        } catch (Exception e) {
            LogUtil.e(TAG, "保存首次使用版本参数失败");
        }
    }

    @Override
    public void finish() {
        // finish and both start methods go straight to the base class's orignal variants rather
        // than its usual ones.
        super.orignalFinish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.orignalStartActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.orignalStartActivityForResult(intent, requestCode);
    }
    /**
     * The adapter does not create views: every position hands back the same prebuilt view from
     * views. isViewFromObject can therefore compare by identity.
     */
    class GuidePagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(views.get(position), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return views.get(position);
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(views.get(position));
        }
        @Override
        public int getCount() {
            // Before initBackgrounds has built the list, the pager reports no pages.
            return views!=null ? views.size() : 0;
        }
        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            return arg0 == arg1;
        }
    }
}
