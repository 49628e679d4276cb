/*
 * Previews a local video chosen for sending and sends it when the forward button is pressed.
 * initParam reads from the intent the file path, a media id for the thumbnail, the caller's class
 * name and an optional list of accepted extensions. Forward rejects videos that VideoEntity
 * reports as too large, missing files and, for HiWebInputView callers, extensions outside the
 * accept list. It then sends at once when NetworkUtil.isWifi() is true or HolyCard is active, and
 * otherwise after a confirm dialog. sendVideoMessage either returns the path to a web page through
 * a JS callback or sends it into the current chat via ChatManager, then posts UI event 12344 and
 * finishes.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.utils.UIEvent;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 查看待发送的视频
 */
public class PreviewVideoDetailsForSend extends BaseActivity {
    /**
     * Intent key for the local file that is played and sent.
     */
    public static final String PARAMS_VIDEO_PATH = "video_path";
    /**
     * Intent key for the media id that loadMediaThumb uses; the thumbnail comes from this id, not
     * from the path.
     */
    public static final String PARAMS_VIDEO_ID = "video_id";
    /**
     * Private, so only code in this class can put this extra.
     */
    private static final String FROM_CLASS_NAME = "from_class_name";

    Button freeDataTips;
    private SimpleDraweeView displayImg;
    private ImageView controlImg;
    private Button forwardBtn;
    private Button backBtn;
    String videoPath;
    /**
     * Kept non-null so the contains and equals checks below need no null test.
     */
    String fromClassName = "";
    /**
     * Null means no extension restriction is applied.
     */
    List<String> acceptArray = null;
    private final Handler mUIHandler = new SendPreviewHandler(this);

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_video_detail_send;
    }

    @Override
    protected void initView(Context context) {
        freeDataTips = (Button) findViewById(R.id.free_data_tips_in_video_preview);
        displayImg = (SimpleDraweeView) findViewById(R.id.image_img);
        controlImg = (ImageView) findViewById(R.id.control_img);
        forwardBtn = (Button) findViewById(R.id.bottom_forward_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        freeDataTips.setVisibility(HolyCardLogic.getInstance().isHolyCardActive() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra(PARAMS_VIDEO_PATH);
        // Defaults to 0 when the extra is missing.
        long videoId = intent.getLongExtra(PARAMS_VIDEO_ID, 0L);

        final int screenWidth = ScreenMetrics.getInstance().getScreenWidth();
        final int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
        final ResizeOptions resize = new ResizeOptions(screenWidth, screenHeight);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        if (displayImg != null) {
            // Full-screen layout and center-crop scaling, as in the received-video preview.
            displayImg.setLayoutParams(params);
        }
        ImageLoader.getInstance().loadMediaThumb(videoId, resize, displayImg);
        if (displayImg != null) {
            displayImg.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        final String fromName = intent.getStringExtra(FROM_CLASS_NAME);
        // A missing extra becomes an empty string.
        fromClassName = fromName == null ? "" : fromName;
        acceptArray = intent.getStringArrayListExtra("accept");
    }

    @Override
    protected Handler initHandler() {
        return mUIHandler;
    }

    @Override
    protected void initListener(Context context) {
        controlImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a path or an existing file, tapping does nothing.
                if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                    ActivityLauncher2.openVideo(PreviewVideoDetailsForSend.this, videoPath, "video/mp4");
                }
            }
        });

        forwardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The size check runs before the existence check, so a missing file reaches
                // VideoEntity.isVideoTooLarge first.
                if(VideoEntity.isVideoTooLarge(videoPath)){
                    DialogManager.getInstance().showAlertDialog(PreviewVideoDetailsForSend.this, null,
                            getResources().getString(R.string.video_size_too_large),
                            getResources().getString(R.string.video_confirm_button), null);
                }else{
                    if (!TextUtils.isEmpty(videoPath)
                            && new File(videoPath).exists()) {
                        // A null extension becomes ""; the lowercase form is matched against the
                        // accept list, so "MP4" matches an entry "mp4".
                        final String ext = FileUtil.getExtension(videoPath);
                        String extension = ext == null ? "" : ext.toLowerCase();
                        // This filter uses contains, but sendVideoMessage uses equals, so only a
                        // caller name exactly equal to HiWebInputView takes the JS route.
                        if (fromClassName.contains("HiWebInputView") && acceptArray != null && !acceptArray.contains(extension)) {
                            Toast.makeText(PreviewVideoDetailsForSend.this, getResources().getString(R.string.web_input_bar_file_no_accept), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        if (NetworkUtil.isWifi() || HolyCardLogic.getInstance().isHolyCardActive()) {
                            sendVideoMessage();
                        } else {
                            // The left button only dismisses; the right button sends.
                            DialogManager.getInstance().showConfirmDialog(PreviewVideoDetailsForSend.this, getResources().getString(R.string.video_not_wifi_title),
                                    getResources().getString(R.string.video_not_wifi_upload_content), getResources().getString(R.string.video_not_wifi_cancel_text),
                                    getResources().getString(R.string.video_not_wifi_confirm_text),
                                    new DialogManager.DialogCallback() {

                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            sendVideoMessage();
                                            return true;
                                        }
                                    });
                        }
                    } else {
                        // Shown when the path is empty or the file is gone.
                        Toast.makeText(PreviewVideoDetailsForSend.this, R.string.video_no_file_exception, Toast.LENGTH_LONG).show();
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

    @Override
    protected void checkFling(int direction) {

    }

    @SuppressLint("ObsoleteSdkInt")
    void sendVideoMessage() {
        // For the web input caller the path is sent as the second argument to the JS function
        // LISTENER_INPUT_METHOD; nothing goes into the chat.
        if (fromClassName.equals("HiWebInputView")) {
            List<String> params = new ArrayList<String>();
            params.add("");
            LogUtil.d("HiWebInputView", "进入视频回调: " + videoPath);
            params.add(videoPath);
            CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", params);
            UIEvent.getInstance().sendEvent(12344);
            finish();
            return;
        }

        // SDK 19 and newer use sendVideo with the path alone; older versions send a one-item list
        // with the current chat id and type.
        if (Build.VERSION.SDK_INT >= 19) {
            ChatManager.getInstance().sendVideo(videoPath);
        } else {
            ChatManager.getInstance().sendVideos(Collections.singletonList(videoPath), ChatManager.getInstance().getCurrentChatId(), ChatManager.getInstance().getCurrentChatType());
        }
        // Both send routes post event 12344 and then close the preview.
        UIEvent.getInstance().sendEvent(12344);
        finish();
    }

    /**
     * Handles message 131128 in the same way as the received-video preview: its Boolean obj
     * toggles the free-data button. It holds the activity only weakly.
     */
    private static class SendPreviewHandler extends Handler{

        private final WeakReference<PreviewVideoDetailsForSend> sendRef;

        SendPreviewHandler(PreviewVideoDetailsForSend send){
            sendRef = new WeakReference<>(send);
        }

        @Override
        public void handleMessage(Message msg) {
            final PreviewVideoDetailsForSend send = sendRef.get();
            if(send == null){
                return;
            }
            switch (msg.what){
                case 131128:
                    send.freeDataTips.setVisibility((Boolean) msg.obj ? View.VISIBLE : View.GONE);
                    break;

                default:
                    break;
            }
        }
    }
}
