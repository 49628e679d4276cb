/*
 * Shows a received chat video's thumbnail full screen and either plays the downloaded file or
 * downloads it first. initParam takes the message from the static ClusterRegistry.chatInfo,
 * finishing when it is null, and loads the thumbnail. After super.onCreate, onCreate registers
 * with the app event bus and opens the video at once if its local file already exists. Tapping the
 * control image checks storage and network, then registers and executes a
 * DownloadTransactionCluster. Progress, completion, expiry and close events come back through
 * onVideoEvent, which updates the progress bar and redraws the controls in
 * initViewsAccordingToParams; onDestroy unregisters and cancels a looked-up cluster whose state is
 * not 3.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.PictureWallActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.storage.StorageInfo;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.TransactionRunner;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.DownloadTransactionCluster;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.video.otto.OnVideoEvent;
import com.baidu.hi.widget.progress.CustomProgressBar;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 *  查看视频详情
 */
public class PreviewVideoDetails extends BaseActivity {
    /**
     * Intent extra key for isSelf.
     */
    public static final String SELF = "self";
    /**
     * Message being previewed, copied from ClusterRegistry.chatInfo in initParam; the launcher
     * must set that static field before starting this screen.
     */
    ChatInformation chatInfo;
    /**
     * Passed to every DownloadTransactionCluster this screen creates.
     */
    boolean isSelf;
    SimpleDraweeView displayImg;
    TextView freeDataTips;

    private CustomProgressBar customProgressBar;
    private TextView progressTxt;
    private ImageView controlImg;
    private TextView errorTxt;
    private Button backBtn;
    /**
     * True only between onResume and onPause; onVideoEvent reads it to decide whether a finished
     * download is opened automatically.
     */
    private boolean showNotification;
    private ImageButton goPicWallBtn;

    /**
     * Last cluster fetched by initViewsAccordingToParams; it stays set after clearPending, so
     * onDestroy can still cancel it.
     */
    private TransactionCluster transactionCluster;
    /**
     * Returned from initHandler; it holds the activity only weakly, so queued messages cannot keep
     * a destroyed screen alive.
     */
    private final Handler mUIHandler = new VideoDetailsHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.preview_video_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        //注册框架
        HiApplication.getEventBus().register(this);
        // chatInfo is only non-null here if initParam has run; an already-downloaded video opens
        // immediately, before the user taps anything.
        if(chatInfo != null) {
            VideoEntity videoEntity = chatInfo.getVideoEntity();
            if(!TextUtils.isEmpty(videoEntity.localPath) && new File(videoEntity.localPath).exists()) {
                ActivityLauncher2.openVideo(this, videoEntity.localPath, "video/mp4");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNotification = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        showNotification = false;
    }

    @Override
    protected void onDestroy() {
        //注销框架
        HiApplication.getEventBus().unregister(this);
        // Skipped when no cluster was ever looked up; a cluster in state 3 is left alone, and any
        // other state is cancelled.
        if(transactionCluster != null && transactionCluster.getState() != 3){
            transactionCluster.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void initView(Context context) {
        freeDataTips = (TextView) findViewById(R.id.free_data_tips_in_video_preview);
        displayImg = (SimpleDraweeView) findViewById(R.id.display_img);
        customProgressBar = (CustomProgressBar) findViewById(R.id.video_progressbar);
        progressTxt = (TextView) findViewById(R.id.progress_txt);
        controlImg = (ImageView) findViewById(R.id.control_img);
        errorTxt = (TextView) findViewById(R.id.error_txt);
        backBtn = (Button) findViewById(R.id.back_btn);
        // Initial visibility of the free-data tip; handler message 131128 can toggle it later.
        freeDataTips.setVisibility(HolyCardLogic.getInstance().isHolyCardActive() ? View.VISIBLE : View.GONE);

        goPicWallBtn = (ImageButton) findViewById(R.id.btn_go_pic_wall);
    }

    @Override
    protected void initParam(Context context) {

        // Read from a static registry field rather than from the intent.
        chatInfo = ClusterRegistry.chatInfo;

        if(chatInfo == null){
            finish();
        }else{
            // Defaults to false when the extra is absent.
            isSelf = getIntent().getBooleanExtra(SELF, false);

            showVideoThumbnail(chatInfo, displayImg);
        }
    }

    @Override
    protected Handler initHandler() {
        return mUIHandler;
    }

    @Override
    protected void initListener(Context context) {
        //跳转到图片墙
        goPicWallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(PreviewVideoDetails.this,PictureWallActivity.class);
                // The picture wall opens on the current chat from ChatManager, positioned at this
                // message's key.
                intent.putExtra("chat_id", ChatManager.getInstance().getCurrentChatId());
                intent.putExtra("chat_type",ChatManager.getInstance().getCurrentChatType());
                intent.putExtra("CURRENT_PICTURE_ITEM", chatInfo.getMsgKeyOne());
                PreviewVideoDetails.this.startActivity(intent);
            }

        });

        controlImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file that already exists is played; otherwise the download path below runs.
                VideoEntity videoEntity = chatInfo.getVideoEntity();
                if (!TextUtils.isEmpty(videoEntity.localPath) && new File(videoEntity.localPath).exists()) {
                    ActivityLauncher2.openVideo(PreviewVideoDetails.this, videoEntity.localPath, "video/mp4");
                } else {
                    // Both limits must hold: e.g. size 50000000 with 80000000 bytes free passes
                    // the first test but fails 104857600 <= 80000000, so the storage alert is
                    // shown instead.
                    long storageAvailable = StorageInfo.getAvailableStorage();
                    if((chatInfo.getVideoEntity().videoSize <= storageAvailable)

                            && (104857600L <= storageAvailable)){
                        // Type 2 only shows a toast; type 0, or an active HolyCard, starts the
                        // download directly; any other type asks for confirmation first.
                        int networkType = VideoEntity.getNetworkType();
                        if(networkType == 2){
                            Toast.makeText(PreviewVideoDetails.this, R.string.video_network_not_available, Toast.LENGTH_LONG).show();
                        }else if(networkType == 0 || HolyCardLogic.getInstance().isHolyCardActive()){
                            // The new cluster is registered, then fetched back by message id and
                            // type; it only runs if that lookup returns it, with TransactionRunner
                            // as its listener, on the TaskExecutor.
                            ClusterRegistry.getInstance().registerPending(new DownloadTransactionCluster(chatInfo, isSelf), chatInfo);
                            final TransactionCluster cluster = ClusterRegistry.getInstance().getPendingCluster(chatInfo.getMsgId(), chatInfo.getMsgType());
                            if(cluster != null){
                                cluster.setListener(TransactionRunner.getInstance());
                                TaskExecutor.getInstance().execute(cluster);
                            }
                        }else{
                            // The confirm dialog is shown on the current top activity; the left
                            // button only dismisses, while the right one repeats the register,
                            // fetch and execute steps above.
                            HiApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().showConfirmDialog(BaseBridgeActivity.getTopActivity(), HiApplication.context.getString(R.string.video_not_wifi_title),
                                            HiApplication.context.getString(R.string.video_not_wifi_download_content),
                                            HiApplication.context.getString(R.string.video_not_wifi_cancel_text),
                                            HiApplication.context.getString(R.string.video_not_wifi_confirm_text),
                                            new DialogManager.DialogCallback() {

                                                @Override
                                                public boolean leftLogic() {
                                                    return true;
                                                }

                                                @Override
                                                public boolean rightLogic() {
                                                    ClusterRegistry.getInstance().registerPending(new DownloadTransactionCluster(chatInfo, isSelf), chatInfo);
                                                    final TransactionCluster cluster = ClusterRegistry.getInstance().getPendingCluster(chatInfo.getMsgId(), chatInfo.getMsgType());
                                                    if (cluster != null) {
                                                        cluster.setListener(TransactionRunner.getInstance());
                                                        TaskExecutor.getInstance().execute(cluster);
                                                    }
                                                    return true;
                                                }
                                            });

                                }
                            });
                        }
                    }else{
                        // The alert is posted through the application's UI thread.
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    DialogManager.getInstance().showAlertDialog(PreviewVideoDetails.this, getResources().getString(R.string.video_storage_not_enough_title),
                                            getResources().getString(R.string.video_storage_not_enough_content));
                            }
                        });
                        // The log queries free storage again, so it may differ slightly from the
                        // value tested above.
                        LogUtil.e("vid_plm_ei", "storage not enough: storage_available->"+ StorageInfo.getAvailableStorage() +
                                "video_size->" + chatInfo.getVideoEntity().videoSize);
                    }
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    /**
     * Left empty, so fling gestures do nothing on this screen.
     */
    @Override
    protected void checkFling(int direction) {

    }

    /**
     * 显示视频缩略图
     */
    private void showVideoThumbnail(@NonNull ChatInformation mMsg, SimpleDraweeView imageView) {
        // The thumbnail is decoded at screen size and the view is laid out at exactly screen width
        // and height.
        final int screenWidth = ScreenMetrics.getInstance().getScreenWidth();
        final int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
        final ResizeOptions resize = new ResizeOptions(screenWidth, screenHeight);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        VideoEntity videoEntity = mMsg.getVideoEntity();
        if(imageView != null){
            imageView.setLayoutParams(params);
        }
        // The key gets ".jpg" appended, or null is passed when there is no entity or key; the
        // owner argument is the opposite owner for message types 2 and 6 and the opposite uid
        // otherwise.
        ImageLoader.getInstance().loadVideoThumbnail(videoEntity == null || TextUtils.isEmpty(videoEntity.thumbKey) ?
                null : (videoEntity.thumbKey + ".jpg"), mMsg.getMsgType() == 2 || mMsg.getMsgType() == 6 ?
                mMsg.getOppositeOwner() :
                mMsg.getOppositeUid(), resize, imageView, true);

        if(imageView != null){
            // Center-crop fills the screen-sized view, cutting off whatever does not match the
            // screen's aspect ratio.
            imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Redraws the controls from the pending cluster for this key and does nothing if none is
     * registered.
     */
    private void initViewsAccordingToParams(long mgsKey, int msgType) {

        transactionCluster = ClusterRegistry.getInstance().getPendingCluster(mgsKey, msgType);
        if (transactionCluster != null) {
            int clusterState = transactionCluster.getState();
            int transactionState = transactionCluster.getCurrentIndex();
            errorTxt.setVisibility(View.GONE);
            if(clusterState == 0){
                //ui for downloading
                controlImg.setVisibility(View.GONE);
                // The progress bar resets to 0% only when the current index is 0 or 3; at any
                // other index both progress views are hidden.
                if(transactionState == 0 || transactionState == 3){
                    customProgressBar.setVisibility(View.VISIBLE);
                    progressTxt.setVisibility(View.VISIBLE);
                    customProgressBar.setProgress(0.0F);
                    progressTxt.setText("0%");
                }else{
                    customProgressBar.setVisibility(View.GONE);
                    progressTxt.setVisibility(View.GONE);
                }
            }else if(clusterState == 2 || clusterState == 1){
                //ui for failed
                customProgressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                controlImg.setVisibility(View.VISIBLE);
                controlImg.setImageResource(R.drawable.preview_video_fail);
                errorTxt.setVisibility(View.VISIBLE);
            }else{
                //ui for no exception
                customProgressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                controlImg.setVisibility(View.VISIBLE);
                controlImg.setImageResource(R.drawable.preview_video_playicon);
            }
            // Delete the operation when execute is ended
            if (clusterState == 2 || clusterState == 3 || clusterState == 1) {
                ClusterRegistry.getInstance().clearPending();
            }
        }
    }

    /**
     * 接收到下载事件
     */
    @Subscribe
    @SuppressLint("SetTextI18n")
    public void onVideoEvent(OnVideoEvent event) {
        // Events for any other message are dropped, and so is every event when chatInfo is null.
        if(chatInfo == null || (event.msgId != chatInfo.msgId) || event.msgType != chatInfo.msgType){
            return;
        }
        if(event.eventCode == 1){
            if(chatInfo.getMsgId() == event.msgId && chatInfo.getMsgType() == event.msgType){
                customProgressBar.setProgress(event.progress);
                // Progress is truncated for the label, e.g. 42.7 shows as "42%" while the bar gets
                // 42.7.
                progressTxt.setText(((int) event.progress) + "%");
            }
        }else if(event.eventCode == 0){
            // The finished video opens on its own only while this screen is in the foreground,
            // since showNotification is set in onResume and cleared in onPause. The local path is
            // recorded in either case.
            if(!TextUtils.isEmpty(event.videoPath) && new File(event.videoPath).exists()){
                chatInfo.getVideoEntity().localPath = event.videoPath;
                if(showNotification){
                    ActivityLauncher2.openVideo(this, event.videoPath, "video/mp4");
                }
            }
            // A size of 0 leaves the stored size unchanged; the tap handler's storage check reads
            // that stored size.
            if(event.videoSize != 0){
                chatInfo.getVideoEntity().videoSize = event.videoSize;
            }
            //refresh ui
            initViewsAccordingToParams(chatInfo.msgId, chatInfo.msgType);
        }else if(event.eventCode == 2){
            // Expiry shows a toast and then redraws from the cluster's state.
            Toast.makeText(this, R.string.video_expiration, Toast.LENGTH_LONG).show();
            //refresh ui
            initViewsAccordingToParams(chatInfo.msgId, chatInfo.msgType);
        }else if(event.eventCode == 3){
            // Code 3 closes the screen; other codes are ignored.
            finish();
        }
    }

    /**
     * Applies message 131128 by using its Boolean obj to show or hide the free-data tip; it
     * returns early once the activity has been collected.
     */
    private static class VideoDetailsHandler extends Handler{
        private final WeakReference<PreviewVideoDetails> detailsRef;

        VideoDetailsHandler(PreviewVideoDetails details) {
            detailsRef = new WeakReference<>(details);
        }

        @Override
        public void handleMessage(Message msg) {
            final PreviewVideoDetails details = detailsRef.get();
            if (details == null) {
                return;
            }
            switch (msg.what) {
                case 131128:
                    details.freeDataTips.setVisibility((Boolean) msg.obj ? View.VISIBLE : View.GONE);
                    break;

                default:
                    break;
            }
        }
    }
}
