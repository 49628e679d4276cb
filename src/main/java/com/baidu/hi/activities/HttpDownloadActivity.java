/*
 * Shows the detail screen for one HTTP-downloaded file. The user can start, pause, resume or
 * cancel the download, or open the finished file, and each action goes to the DownloadManager
 * singleton by the file's primary key. The file arrives as a serialized intent extra and is
 * refreshed from the manager's record in initParam. It is then drawn by initViews (icon, name,
 * sizes) and by updateViews, which picks the controls visible for the current status. After that
 * the event bus drives the screen: status events overwrite the file's status and redraw it, and
 * progress events move the bar and the size text.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.NaviBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * http下载的详情页
 */

public class HttpDownloadActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "com.baidu.hi.activities.HttpDownloadActivity";
    /**
     * Created once per instance and returned from initHandler; it holds the activity only weakly.
     */
    private final Handler uiHandler = new DownloadActivityHandler(this);

    /**
     * Set once in initParam from the intent. If the extra is missing it stays null, no views are
     * filled, and both event handlers return early.
     */
    private HttpDownloadFile file;//http 下载的文件描述

    private SimpleDraweeView iconImg;
    private JustifyTextView nameTxt;
    private TextView statusTxt;
    private ProgressBar progressPbr;
    private Button pauseBtn;
    private Button resumeBtn;
    private Button cancelBtn;
    private Button fileBtn;
    /**
     * Package-visible rather than private so the static handler class can check it before calling
     * showFileSize.
     */
    TextView infoTxt;

    private NaviBar naviBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Progress values elsewhere are whole percentages, so with a max of 100, setProgress(25)
        // draws a quarter-full bar.
        progressPbr.setMax(100);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fshare_data;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        iconImg = (SimpleDraweeView) findViewById(R.id.file_icon);
        nameTxt = (JustifyTextView) findViewById(R.id.file_name);
        infoTxt = (TextView) findViewById(R.id.item_info);
        statusTxt = (TextView) findViewById(R.id.file_status);
        progressPbr = (ProgressBar) findViewById(R.id.file_progress);
        pauseBtn = (Button) findViewById(R.id.file_pause);
        resumeBtn = (Button) findViewById(R.id.file_resume);
        cancelBtn = (Button) findViewById(R.id.file_status_cancel);
        fileBtn = (Button) findViewById(R.id.file_button);
    }

    @Override
    protected void initParam(final Context context) {
        // Registered before any download state is read, so status and progress events for this
        // file reach the @Subscribe methods; onDestroy unregisters it.
        HiApplication.getEventBus().register(this);
        file = (HttpDownloadFile) getIntent().getSerializableExtra("http_file");
        if (file != null) {
            // Tells the manager which file this screen shows; onDestroy resets it to null.
            DownloadManager.getInstance().setViewingFileKey(file.getPrimaryKey());
            // The intent carries only a snapshot. When the manager has a live record, its local
            // path, status and going flag override the snapshot; otherwise the snapshot stands.
            final HttpDownloadFile tmp = DownloadManager.getInstance().getDownloadFile(file.getPrimaryKey());
            if (tmp !=  null) {
                file.setFileLocalPath(tmp.getFileLocalPath());
                file.setStatus(tmp.getStatus());
                file.setGoing(tmp.isGoing());
            }

            // For a file in status 3 that has a path, the manager's path is dropped when the file
            // is gone or its length differs from the expected size, e.g. 900 bytes on disk against
            // a file size of 1024.
            if (file.getStatus() == 3 && file.getFileLocalPath() != null) {
                File localFile = new File(file.getFileLocalPath());
                if (!localFile.exists() || localFile.length() != file.getFile_size()) {
                    DownloadManager.getInstance().updateLocalPath(null, file.getPrimaryKey());
                }
            }
            // initViews must run before updateViews, because status cases 2 and 9 in updateViews
            // rewrite the text that initViews puts into statusTxt.
            initViews();
            updateViews();
            // For statuses 1, 2 and 9 the bar starts from the bytes already on disk, e.g. 512 of
            // 2048 bytes gives 100.0 * 512 / 2048 = 25.
            if (file.getFileLocalPath() != null && (file.getStatus() == 2
                    || file.getStatus() == 1
                    || file.getStatus() == 9)) {
                progressPbr.setProgress((int) (100.0 * new File(file.getFileLocalPath()).length() / file.getFile_size()));
            }
        }
    }

    private boolean isNotDownloading() {
        final boolean isNotDownloading = !DownloadManager.getInstance().isDownloaded(file.getPrimaryKey())
                && file.getStatus() != 2 && !file.isGoing();
        return isNotDownloading;
    }

    @Override
    protected Handler initHandler() {
        return uiHandler;
    }

    @Override
    protected void initListener(final Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                HttpDownloadActivity.this.finish();
            }
        });
        pauseBtn.setOnClickListener(this);
        resumeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        fileBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Each button only asks the manager to act. The visible state changes later, when the
        // matching status event arrives.
        switch (view.getId()) {
        case R.id.file_button:
            // 已下载则打开文件，否则开始下载
            if (DownloadManager.getInstance().isDownloaded(file.getPrimaryKey())) {
                DownloadManager.getInstance().openFile(this, file.getPrimaryKey());
            } else {
                DownloadManager.getInstance().startDownload(file);
            }
            break;
        case R.id.file_pause:
            DownloadManager.getInstance().pauseDownload(file.getPrimaryKey());
            break;
        case R.id.file_resume:
            DownloadManager.getInstance().resumeDownload(file.getPrimaryKey());
            break;
        case R.id.file_status_cancel:
            DownloadManager.getInstance().cancelDownload(file.getPrimaryKey());
            break;
        default:
            break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the key set in initParam. Unregistering then stops bus events from reaching this
        // destroyed activity.
        DownloadManager.getInstance().setViewingFileKey(null);
        HiApplication.getEventBus().unregister(this);
        ActivityUtils.clearReferences();
    }

    private void updateViews() {
        // Every state starts with all status and button views hidden; each case below then shows
        // only its own set.
        resetViews();

        if (file == null) {
            fileBtn.setVisibility(View.VISIBLE);
            fileBtn.setText(R.string.fshare_button_default);
        } else {

            // A status with no case here leaves every control hidden after resetViews.
            switch (file.getStatus()) {
            // 下载成功，不存在
            case 0:
            case 3:
                LogUtil.d(TAG, "下载成功/不存在");
                fileBtn.setVisibility(View.VISIBLE);
                if (DownloadManager.getInstance().isDownloaded(file.getPrimaryKey())) {
                    fileBtn.setText(R.string.fshare_button_open);
                } else {
                    fileBtn.setText(R.string.fshare_button_default);
                }
                break;
            // 下载中
            case 1:
                LogUtil.d(TAG, "下载中");
                progressPbr.setVisibility(View.VISIBLE);
                statusTxt.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                break;
            // 下载暂停
            case 2:
                LogUtil.d(TAG, "下载暂停");
                // If the status text begins with the downloading or the pending label, that label
                // is swapped for the pause label and the rest of the text, with its byte counts,
                // is kept.
                if (statusTxt.getText().toString()
                        .startsWith(getString(R.string.fshare_status_download_downloading))) {
                    statusTxt.setText(statusTxt.getText()
                            .toString()
                            .replace(getString(R.string.fshare_status_download_downloading),
                                    getString(R.string.fshare_status_download_pause)));
                }
                if (statusTxt.getText().toString()
                        .startsWith(getString(R.string.fshare_status_download_pending))) {
                    statusTxt.setText(statusTxt.getText()
                            .toString()
                            .replace(getString(R.string.fshare_status_download_pending),
                                    getString(R.string.fshare_status_download_pause)));
                }
                progressPbr.setVisibility(View.VISIBLE);
                statusTxt.setVisibility(View.VISIBLE);
                resumeBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                break;
            // 下载取消
            case 4:
                LogUtil.d(TAG, "下载取消");
                // Rebuilds the icon, name, size and status text from the file and then zeroes the
                // bar, so a cancelled file shows only the default download button.
                initViews();
                progressPbr.setProgress(0);
                fileBtn.setVisibility(View.VISIBLE);
                fileBtn.setText(R.string.fshare_button_default);
                break;
            // 下载失败
            case 5:
                LogUtil.d(TAG, "下载失败");
                // Failure zeroes the bar and offers retry. The button still goes to onClick's
                // file_button case, which starts the download unless the manager reports the file
                // as downloaded.
                progressPbr.setProgress(0);
                fileBtn.setVisibility(View.VISIBLE);
                fileBtn.setText(R.string.fshare_button_retry);
                break;
            // 等待下载
            case 9:
                // Same label swap as the paused case, here turning a downloading or pause label
                // into the pending one.
                if (statusTxt.getText().toString()
                        .startsWith(getString(R.string.fshare_status_download_downloading))) {
                    statusTxt.setText(statusTxt.getText()
                            .toString()
                            .replace(getString(R.string.fshare_status_download_downloading),
                                    getString(R.string.fshare_status_download_pending)));
                }
                if (statusTxt.getText().toString()
                        .startsWith(getString(R.string.fshare_status_download_pause))) {
                    statusTxt.setText(statusTxt.getText()
                            .toString()
                            .replace(getString(R.string.fshare_status_download_pause),
                                    getString(R.string.fshare_status_download_pending)));
                }
                progressPbr.setVisibility(View.VISIBLE);
                statusTxt.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }

    }

    private void initViews() {
        // A non-positive icon id from FileUtil falls back to the generic file icon. The image is
        // requested at the square px_111 size.
        int iconResId = FileUtil.getFileIconResId(file.getExtension());
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.px_111);
        ResizeOptions resize = new ResizeOptions(iconSize, iconSize);
        ImageLoader.getInstance().loadFileImage(iconImg, file.getExtension(), file.getThumbnail_url(),
                iconResId > 0 ? iconResId : R.drawable.icon_file_non, resize);
        nameTxt.setMText(file.getName() + "." + file.getExtension());
        // Whether the free-data wording is used depends on the holy-card state at this moment; the
        // handler can redraw it later with a Boolean carried in a message.
        showFileSize(HolyCardLogic.getInstance().isHolyCardActive());

        // With no local path the downloaded part counts as 0, so a fresh file shows 0 against its
        // full size.
        long currentSize = 0;
        if (file.getFileLocalPath() != null) {
            currentSize = new File(file.getFileLocalPath()).length();
        }

        statusTxt.setText(getString(R.string.fshare_status_download_processing,
                FileUtil.formatFileSize(currentSize),
                FileUtil.formatFileSize(file.getFile_size())));
    }

    private void resetViews() {
        statusTxt.setVisibility(View.GONE);
        progressPbr.setVisibility(View.GONE);
        pauseBtn.setVisibility(View.GONE);
        resumeBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        fileBtn.setVisibility(View.GONE);
    }

    @Subscribe
    public void onGetFileProgress(final FileProgressEvent event) {
        // Events for other files are ignored by the key comparison below.
        if (event == null) {
            LogUtil.e("FileListItemDetailActivity", "onGetFileProgress|event=null");
            return;
        }
        if (file == null) {
            LogUtil.e("FileListItemDetailActivity", "onGetFileProgress|fileListItem=null");
            return;
        }
        if (file.getPrimaryKey().equals(event.fid)) {
            // Progress redraws only while the file is in status 1. The byte count shown is derived
            // from the percent, e.g. 40 on a 1,000,000-byte file gives 0.40 * 1,000,000 = 400,000
            // bytes.
            if (file.getStatus() == 1 && progressPbr != null) {
                progressPbr.setProgress(event.progress);
                double showsize = event.progress / 100.00 * file.getFile_size();
                statusTxt.setText(getString(R.string.fshare_status_download_processing,
                        FileUtil.formatFileSize((long)showsize), FileUtil.formatFileSize(file.getFile_size())));
            }
        }
    }

    /**
     * 文件状态改变
     *
     * @param event 文件状态改变事件
     */
    @Subscribe
    public void onGetFileStatusUpdate(final FileStatusUpdateEvent event) {
        if (event == null) {
            LogUtil.e("FileListItemDetailActivity", "onGetFileStatusUpdate|event=null");
            return;
        }
        if (file == null) {
            LogUtil.e("FileListItemDetailActivity", "onGetFileStatusUpdate|fileListItem=null");
            return;
        }

        if (file.getPrimaryKey().equals(event.fid)) {
            // The event's status replaces the local one, and the whole set of views is redrawn
            // from it.
            file.setStatus(event.status);
            updateViews();
        }
    }

    void showFileSize(final boolean is_vip) {
        // True wraps the formatted size in the free-data string; false shows the size alone.
        if (is_vip) {
            infoTxt.setText(getString(R.string.free_data_already_free,
                    Formatter.formatFileSize(HttpDownloadActivity.this, file.getFile_size())));
        } else {
            infoTxt.setText(Formatter.formatFileSize(HttpDownloadActivity.this, file.getFile_size()));
        }
    }

    private static class DownloadActivityHandler extends Handler {
        /**
         * Weak, so queued messages do not keep a finished activity in memory.
         */
        final WeakReference<HttpDownloadActivity> activityRef;

        DownloadActivityHandler(final HttpDownloadActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch(msg.what) {
                // A message with this what code must carry a Boolean in obj. It is passed to
                // showFileSize only while the activity, its info text and its file all still
                // exist.
                case 131128: {
                    final HttpDownloadActivity activity = activityRef.get();
                    if (activity != null && activity.infoTxt != null && activity.file != null) {
                        activity.showFileSize((Boolean) msg.obj);
                    }
                    break;
                }
            }
        }

    };
}
