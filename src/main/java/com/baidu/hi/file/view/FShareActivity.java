/*
 * Shows one shared file's upload or download state on a detail screen and lets the user start,
 * pause, resume, cancel, retry or open it. The file record and its chat message come in through
 * static fields. mFShareFile is the one mutable record that the button listeners, the database
 * event and the transfer callbacks all read and change. On start the screen registers on the event
 * bus, turns a finished-but-missing file back into a download, draws the views once, then asks
 * FShareLogic for the stored row, whose event refreshes status and path and redraws. While open,
 * the screen is FShareLogic's retrieve callback, so onResult and onProgress repaint through
 * runOnUiThread; finish hands that role back to fileRetrieveCallback and forwards the final result
 * and progress to it.
 */
package com.baidu.hi.file.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FileRetrieveCallback;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * FShare主界面
 */
public class FShareActivity extends BaseActivity implements
        FileRetrieveCallback{

    /**
     * Message the file belongs to. It is passed to every FShareLogic transfer call, and its sent
     * status picks the button label for NOT_EXISTED files. Nothing in this class assigns it.
     */
    public static ChatInformation chatInformation;
    /**
     * Callback in effect before this screen took over. initListener replaces it in FShareLogic
     * with this activity, and finish puts it back and sends it the last result and progress so the
     * caller's item catches up.
     */
    public static FileRetrieveCallback fileRetrieveCallback;
    /**
     * Only reference to the handler; initHandler hands out this same instance for the activity's
     * whole life.
     */
    private final FShareActivityHandler handler = new FShareActivityHandler(this);
    private SimpleDraweeView fileTypeIconView;
    private TextView fileNameView;
    /**
     * These views are package-private rather than private so the static nested handler can reach
     * them through its activity reference.
     */
    TextView fileSizeView;
    TextView fileStatusView;
    ProgressBar fileProgressBar;
    Button fileButton;
    Button filePauseButton;
    Button fileResumeButton;
    Button fileStatusCancel;
    /**
     * Holds the activity only weakly, so queued messages do not keep a finished screen alive; each
     * case checks for a cleared reference before touching views. Message 131128 carries a Boolean
     * in obj that picks the size label. Message 0 may start a transfer automatically.
     */
    private static class FShareActivityHandler extends Handler {
        private final WeakReference<FShareActivity> activityRef;

        FShareActivityHandler(FShareActivity activity) {
            this.activityRef = new WeakReference<FShareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FShareActivity activity = activityRef.get();
            switch (msg.what) {
                case 131128:
                    if (activity != null) {
                        // msg.obj must hold a non-null Boolean for this unboxing to work.
                        boolean success = (Boolean) msg.obj;
                        if (success) {
                            // True gives the same wrapped size text that setupViews shows while
                            // the HolyCard check is active; false gives the bare size.
                            activity.fileSizeView.setText(activity.getString(
                                    R.string.free_data_already_free, mFShareFile.getFileSizeText()));
                        }else{
                            if (mFShareFile != null) {
                                activity.fileSizeView.setText(mFShareFile.getFileSizeText());
                            }
                        }
                    }
                    break;
                case 0:
                    if (activity == null) {
                        break;
                    }
                    // Reads the static field once into a local so the null check and the use below
                    // see the same record.
                    FShareFile fShareFile = mFShareFile;
                    Button button = activity.fileButton;
                    if (fShareFile != null && button != null) {
                        LogUtil.i("FShareActivity:FileOpt", "login success");
                        // The decision takes whether the last attempt failed and the file size. A
                        // simulated tap runs the same status switch as a real tap, so a running or
                        // paused transfer ignores it.
                        boolean autoDownload = FileUtil.shouldAutoTransfer(fShareFile.status == FileStatus.FAILED,
                                fShareFile.fileSize);
                        if (autoDownload) {
                            LogUtil.i("FShareActivity:FileOpt", "auto download or upload since login success " + fShareFile);
                            button.callOnClick();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    
    
    /**
     * Static so setFShareFile can fill it before the activity exists and so the static handler can
     * read it. Code paths check it for null, and setupViews closes the screen when it is null.
     */
    static FShareFile mFShareFile;
    
    /**
     * Stores the reference itself, so every status, progress and path change made by this screen
     * is visible to any other holder of the same object.
     */
    public  static void setFShareFile(FShareFile shareFile){
    	mFShareFile = shareFile;
    }
  
    
    
    @Override
    protected int getLayoutId() {
        // Layout that must contain every id looked up in initView.
        return R.layout.fshare_data;
    }

    /**
     * The view with id file_name must be a JustifyTextView, because setupViews casts fileNameView
     * to that type.
     */
    @Override
    protected void initView(final Context context) {
        // 文件类型图标
        fileTypeIconView = (SimpleDraweeView) findViewById(R.id.file_icon);
        // 文件名称
        fileNameView = (TextView) findViewById(R.id.file_name);
        // 文件大小
        fileSizeView = (TextView) findViewById(R.id.item_info);
        // 文件传输状态
        fileStatusView = (TextView) findViewById(R.id.file_status);
        // 文件传输进度条
        fileProgressBar = (ProgressBar) findViewById(R.id.file_progress);
        // 暂停按钮
        filePauseButton = (Button) findViewById(R.id.file_pause);
        // 继续按钮
        fileResumeButton = (Button) findViewById(R.id.file_resume);
        // 小组件取消按钮
        fileStatusCancel = (Button) findViewById(R.id.file_status_cancel);
        // 右侧大按钮
        fileButton = (Button) findViewById(R.id.file_button);

    }

    @Override
    protected void initParam(final Context context) {
        // Registered before the database request below so the handler is in place when the reply
        // event is posted; onDestroy unregisters it.
        HiApplication.getEventBus().register(this);
        // Must run before the first setupViews so a finished file that is gone from disk is drawn
        // with a download label instead of an Open button.
        changeFileStatus();
        // With null speed text the processing label shows "--" in place of a speed.
        setupViews(null, null);
        if (mFShareFile != null) {
            // Requests the stored row for this file id; onGetFileListItemFromDB accepts only an
            // event whose fid equals this id.
            FShareLogic.getInstance().loadFileListItemFromDb(mFShareFile.fileId);
        }
    }
    
    /**
     * A FINISHED record whose path is null or no longer exists on disk becomes NOT_EXISTED with
     * loadType DOWNLOAD. Other statuses are left alone. Example: after the user deletes a
     * downloaded file, the screen shows the download or open-fail label, and a tap downloads the
     * file again. Runs at start and after each database refresh.
     */
    public void changeFileStatus(){
    	if (mFShareFile != null && mFShareFile.status == FileStatus.FINISHED 
                    && (mFShareFile.filePath == null || !(new File(mFShareFile.filePath).exists()))) {
                // 如果文件路径不存在, 显示按钮
                mFShareFile.status = FileStatus.NOT_EXISTED;
                // Forced to DOWNLOAD even for a record that was an upload, so later taps fetch the
                // file rather than send it.
                mFShareFile.loadType = FileLoadType.DOWNLOAD;
            } 
    }


    /**
     * 查询文件状态值返回
     *
     * @param fileEvent
     */
    @Subscribe
    public void onGetFileListItemFromDB(final FileGetFileListItemFromDBEvent fileEvent) {
        // Bus events can carry any file, so only an event whose fid matches the shown file id
        // updates the record.
        if (fileEvent != null && mFShareFile != null) {
            if (!TextUtils.isEmpty(fileEvent.fid) && fileEvent.fileListItemFromDB != null
                    && fileEvent.fid.equals(mFShareFile.fileId)) {
                    
            	FShareLogic.getInstance().verifyDbFileProcessing(fileEvent.fileListItemFromDB);
                // The stored status and path overwrite the in-memory values. changeFileStatus then
                // checks that path on disk before the redraw.
                mFShareFile.status = FileStatus.parse(fileEvent.fileListItemFromDB.getStatus());
                mFShareFile.filePath = fileEvent.fileListItemFromDB.getPath();
                
                // Only FAILED needs a fresh percentage. setupViews uses progress > 0 to choose
                // between the paused layout and the retry button.
                if(mFShareFile.status == FileStatus.FAILED){
        			mFShareFile.progress = FShareLogic.getInstance().getDownloadPercent(mFShareFile);
                }
                changeFileStatus();
                setupViews(null, null);
            }
            // 如果文件是可以自动下载的，模拟一下点击事件
            boolean autoDownload = FileUtil.isAutoDownloadable(mFShareFile.fileSize);
            if (autoDownload && fileButton != null) {
                LogUtil.i("FShareActivity:FileOpt", "auto download or upload " + mFShareFile);
                fileButton.callOnClick();
            }
        }
    }
    

    /**
     * 设置显示状态
     */
    private void setupViews(final String speedHaha, final String eta) {
        // Redraws the whole screen from mFShareFile. Each status case sets the visibility of all
        // six controls, so no visibility is left over from the state drawn before. A null record
        // closes the screen.
        if (mFShareFile != null) {
            ((JustifyTextView) fileNameView).setMText(mFShareFile.fileName != null ? mFShareFile.fileName : "");
            
            if (HolyCardLogic.getInstance().isHolyCardActive()) {
            	fileSizeView.setText(getString(R.string.free_data_already_free, mFShareFile.getFileSizeText()));
			}else{
				fileSizeView.setText(mFShareFile.getFileSizeText());
			}
            
            // The type-based resource id is handed to the loader together with the name's
            // extension; a null extension is passed as an empty string.
            int resId = FileUtil.getFileIconResId(mFShareFile.fileType);
            String path = FileUtil.getExtension(mFShareFile.fileName);
            ImageLoader.getInstance().loadFileIconLarge(fileTypeIconView, path == null ? "" : path, resId);
            // Status picks the layout: a running bar with pause for PROCESSING, the paused layout
            // for PENDING, and the big button with an Open, retry, download or upload label for
            // the rest.
            switch (mFShareFile.status) {
                case PROCESSING:
                    fileStatusView.setVisibility(View.VISIBLE);
                    if (mFShareFile.loadType == FileLoadType.UPLOAD) {
                        // Upload and download use different label strings; a null speed shows
                        // "--".
                        fileStatusView.setText(getString(R.string.fshare_status_upload_processing,
                        		speedHaha == null ? "--" : speedHaha, mFShareFile.getFileSizeText()));
                    } else {
                        fileStatusView.setText(getString(R.string.fshare_status_download_processing,
                        		speedHaha == null ? "--" : speedHaha, mFShareFile.getFileSizeText()));
                    }
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                    fileProgressBar.setVisibility(View.VISIBLE);
                    filePauseButton.setVisibility(View.VISIBLE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.VISIBLE);
                    fileButton.setVisibility(View.GONE);
                    break;
                case PENDING:
                    setPendingViews();
                    break;
                case FINISHED:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    fileButton.setText(R.string.fshare_button_open);
                    break;
                case CANCELLED:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    // Clears the bar, so a later retry starts drawing from empty instead of from
                    // the cancelled value.
                    fileProgressBar.setProgress(0);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    fileButton.setText(R.string.fshare_button_retry);
                    break;
                case FAILED:
                    // A FAILED transfer with recorded progress above 0 is drawn like a
                    // paused one with the resume button. Zero or negative progress gets the retry
                    // button. The resume listener acts on FAILED only when progress > 0.
                    if (mFShareFile.progress > 0) {
                        setPendingViews();
                    } else {
                        fileStatusView.setVisibility(View.GONE);
                        fileProgressBar.setVisibility(View.GONE);
                        filePauseButton.setVisibility(View.GONE);
                        fileResumeButton.setVisibility(View.GONE);
                        fileStatusCancel.setVisibility(View.GONE);
                        fileButton.setVisibility(View.VISIBLE);
                        fileButton.setText(R.string.fshare_button_retry);
                    }
                    break;
                case NOT_EXISTED:
                    fileStatusView.setVisibility(View.GONE);
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_8));
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);

                    // Sent status 1 gives the default label; any other status, or no message,
                    // gives the open-fail label.
                    if(chatInformation != null && chatInformation.getSentStatus() == 1){
                        fileButton.setText(R.string.fshare_button_default);
                    }else{
                        fileButton.setText(R.string.fshare_result_open_fail);
                    }
                    break;
                // Reached by any status not listed, such as UNKNOWN; loadType decides between the
                // upload and the default label.
                default:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    if (mFShareFile.loadType == FileLoadType.UPLOAD) {
                        fileButton.setText(R.string.fshare_button_upload);
                    } else {
                    	fileButton.setText(R.string.fshare_button_default);
                    }
                    break;
            }
        } else {
            finish();
        }
    }

    /**
     * Draws the paused layout used for PENDING and for FAILED with progress above 0. The saved
     * percentage goes to the secondary progress while the primary progress is 0, and the resume
     * and cancel controls replace pause and the big button.
     */
    private void setPendingViews() {
        fileStatusView.setVisibility(View.VISIBLE);
        // Bytes done are fileSize × progress / 100. Multiplying first keeps the value when both
        // are whole numbers: 2,000,000 × 40 / 100 gives 800,000, which is then formatted.
        String currentSize = FileUtil.formatFileSize(mFShareFile.fileSize * mFShareFile.progress / 100);
        fileStatusView.setText(getString(R.string.fshare_status_paused, 
                currentSize == null || TextUtils.isEmpty(currentSize) ? "--" : currentSize, 
                        mFShareFile.getFileSizeText()));
        fileProgressBar.setProgress(0);
        // The saved percentage lives in the secondary progress here. onResult's PROCESSING case
        // reads it back from there when the transfer resumes.
        fileProgressBar.setSecondaryProgress(mFShareFile.progress);
        fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
        fileProgressBar.setVisibility(View.VISIBLE);
        fileResumeButton.setVisibility(View.VISIBLE);
        filePauseButton.setVisibility(View.GONE);
        fileStatusCancel.setVisibility(View.VISIBLE);
        fileButton.setVisibility(View.GONE);
    }

    @Override
    protected Handler initHandler() {
        // The base class gets the handler through this override; it is always the one instance
        // built with this activity.
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
        // Takes over FShareLogic's retrieve callback, so onResult and onProgress of this class
        // receive transfer updates. The previous callback stays in fileRetrieveCallback until
        // finish restores it.
        FShareLogic.getInstance().setFileRetrieveCallback(this);
        // One button whose action depends on the current status: open, download, upload, retry, or
        // nothing.
        fileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mFShareFile != null) {
                    switch (mFShareFile.status) {
                        case FINISHED:
                            // If FShareLogic says the finished file is not complete, the record is
                            // marked NOT_EXISTED/DOWNLOAD, as changeFileStatus does, and fetched
                            // again.
                            if (FShareLogic.getInstance().isFileDownloadComplete(mFShareFile)) {
                                FShareLogic.getInstance().openFile(FShareActivity.this, mFShareFile, chatInformation);
                            }else{
                                if (mFShareFile != null) {
                                    mFShareFile.status = FileStatus.NOT_EXISTED;
                                    mFShareFile.loadType = FileLoadType.DOWNLOAD;
                                }
                                FShareLogic.getInstance().downloadFileWithChatInfo(FShareActivity.this,mFShareFile, chatInformation);
                            }
                            break;
                        case NOT_EXISTED:
                            FShareLogic.getInstance().downloadFileWithChatInfo(FShareActivity.this, mFShareFile, chatInformation);
                            break;
                        // Taps are ignored while running or paused; the pause, resume and cancel
                        // controls handle those states, and simulated taps cannot restart a live
                        // transfer.
                        case PROCESSING:
                        case PENDING:
                            break;
                        case FAILED:
                        case CANCELLED:
                            // For uploads, the message is marked as sending before the transfer
                            // restarts, both here and in the default branch.
                            if (mFShareFile.loadType == FileLoadType.UPLOAD) {
                                // For uploads, the message's sent status is set to 5 before
                                // transferFile runs; downloads skip this.
                                ChatManager.getInstance().updateSentStatus(chatInformation, 5);
                            }
                            FShareLogic.getInstance().transferFile(FShareActivity.this, mFShareFile, chatInformation);
                            break;
                        // Any other status, such as UNKNOWN, starts a fresh transfer: status 5 and
                        // an upload for UPLOAD records, a download otherwise.
                        default:
                            if (mFShareFile.loadType == FileLoadType.UPLOAD) {
                                ChatManager.getInstance().updateSentStatus(chatInformation, 5);
                                FShareLogic.getInstance().uploadFileWithChatInfo(mFShareFile, chatInformation);
                            } else {
                                FShareLogic.getInstance().downloadFileWithChatInfo(FShareActivity.this,mFShareFile, chatInformation);
                            }
                            break;
                    }
                }
            }

        });

        // Acts only while PROCESSING. The bar's current value is saved as progress before pausing,
        // so the paused layout and the FAILED resume rule have a percentage to use. Example: bar
        // at 37 → progress 37 → secondary progress 37 when paused.
        filePauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mFShareFile != null && mFShareFile.status == FileStatus.PROCESSING) {
                    mFShareFile.progress = fileProgressBar.getProgress();
                    FShareLogic.getInstance().pauseFile(mFShareFile, chatInformation);
                }
            }

        });

        fileResumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Same condition under which the resume button is shown: PENDING, or FAILED with
                // progress above 0.
                if (mFShareFile != null
                        && (mFShareFile.status == FileStatus.PENDING || 
                                (mFShareFile.status == FileStatus.FAILED && mFShareFile.progress > 0))) {
                    FShareLogic.getInstance().transferFile(FShareActivity.this, mFShareFile, chatInformation);
                }
            }

        });

        fileStatusCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mFShareFile != null) {
                    // Acts only for PENDING and PROCESSING records, handing them to
                    // FShareLogic.downloadFileWithNetworkCheck; any other status does nothing.
                    switch (mFShareFile.status) {
                    case PENDING:
                    case PROCESSING:
                    	FShareLogic.getInstance().downloadFileWithNetworkCheck(FShareActivity.this,mFShareFile, chatInformation);
                    	break;
                    default:
                    	break;	
                    }
                }
            }

        });
    }

    @Override
    protected void checkFling(final int direction) {
        // A right fling goes through the overridden finish, so the caller's callback is restored
        // and notified as with the back key.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchProcess(ev);
    }

    /**
     * 通知父页面结果
     */
    private void notifyAdapterResult() {
        // Needs the caller's callback, the message and the file. It passes the shared record, so
        // the caller sees the status this screen ended with.
        if (fileRetrieveCallback != null && chatInformation != null && mFShareFile != null) {
            fileRetrieveCallback.onResult(chatInformation, mFShareFile);
        }
    }

    /**
     * 通知父页面进度
     */
    private void notifyAdapterProgress(final int progress) {
        // Progress is reported by msgKey, the same key onProgress here matches on, so an empty key
        // sends nothing.
        if (fileRetrieveCallback != null && mFShareFile != null 
                && mFShareFile.msgKey != null && mFShareFile.msgKey.length() != 0) {
            fileRetrieveCallback.onProgress(mFShareFile.msgKey, progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back is consumed here and routed through finish, so the restore and notify steps
            // run.
            case KeyEvent.KEYCODE_BACK:
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        // Order matters: the old callback is restored first so later FShareLogic updates go to the
        // caller, then the result and progress are sent, then the activity closes. Progress is
        // read from the primary bar, which the paused layout sets to 0.
        LogUtil.i("FShareLogic", "FShareActivity finished, notify Adapter result and progress");
        // 还原父页面的FileRetrieveCallback
        FShareLogic.getInstance().setFileRetrieveCallback(fileRetrieveCallback);
        notifyAdapterResult();
        notifyAdapterProgress(fileProgressBar.getProgress());
        super.finish();
    }
    
    @Override
    public void onResult(final ChatInformation chatInfo, final FShareFile result) {
        // Only results for the shown message's key are handled. Each case sets mFShareFile.status
        // at once on the calling thread and posts the view changes to the UI thread, so listeners
        // see the new status before the repaint.
        if (chatInfo != null && chatInfo.getMsgKey().equals(mFShareFile != null ? mFShareFile.msgKey : "")) {
            LogUtil.i("FShareLogic", "FShareActivity: Receive result notify: " + 
                    (result != null ? result.fileName : "") + " status: " + (result != null ? result.status : ""));
            if (result != null) {
                switch (result.status) {
                case PROCESSING:
                    mFShareFile.status = FileStatus.PROCESSING;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.VISIBLE);
                            // The paused layout stored the percentage in the secondary progress,
                            // so that value is read first, and result.progress is used when it is
                            // 0. The value then moves to the primary bar and the secondary is
                            // cleared. Example: paused at 40 → primary 40, secondary 0, label
                            // showing 40% of the size.
                            int percent = fileProgressBar.getSecondaryProgress();
                            if(percent == 0){
                                percent = result.progress;
                            }
                            String currentSize = FileUtil.formatFileSize(result.fileSize * percent / 100);
                            if (result.loadType == FileLoadType.UPLOAD) {
                                fileStatusView.setText(getString(R.string.fshare_status_upload_processing,
                                		currentSize, result.getFileSizeText()));
                            } else {
                                fileStatusView.setText(getString(R.string.fshare_status_download_processing,
                                		currentSize, result.getFileSizeText()));
                            }
                            fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                            fileProgressBar.setProgress(percent);
                            fileProgressBar.setSecondaryProgress(0);
                            fileProgressBar.setVisibility(View.VISIBLE);
                            filePauseButton.setVisibility(View.VISIBLE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.VISIBLE);
                            // INVISIBLE keeps the button's layout space, unlike GONE used for the
                            // same state in setupViews and onProgress.
                            fileButton.setVisibility(View.INVISIBLE);
                        }

                    });
                    break;
                case FINISHED:
                    mFShareFile.status = FileStatus.FINISHED;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.GONE);
                            fileProgressBar.setVisibility(View.GONE);
                            filePauseButton.setVisibility(View.GONE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            fileButton.setText(R.string.fshare_button_open);
                            // 打开文件
                            if(FShareLogic.getInstance().isFileDownloadComplete(mFShareFile)){
                                FShareLogic.getInstance().openFileLocally(FShareActivity.this, mFShareFile, chatInformation, true);
                            }
                        }

                    });
                    break;
                case PENDING:
                    mFShareFile.status = FileStatus.PENDING;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.VISIBLE);
                            // Mirror of the PROCESSING case: the running value is read from the
                            // primary bar, with result.progress as a fallback when it is 0, and
                            // moved to the secondary. Example: running at 65 → primary 0,
                            // secondary 65, paused label with 65% of the size.
                            int percent = fileProgressBar.getProgress();
                            if (percent == 0) {
                                percent = result.progress;
                            }
                            String currentSize = FileUtil.formatFileSize(result.fileSize * percent / 100);
                            fileStatusView.setText(getString(R.string.fshare_status_paused, currentSize,
                                    result.getFileSizeText()));
                            fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                            fileProgressBar.setProgress(0);
                            fileProgressBar.setSecondaryProgress(percent);
                            fileProgressBar.setVisibility(View.VISIBLE);
                            fileResumeButton.setVisibility(View.VISIBLE);
                            filePauseButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.VISIBLE);
                            fileButton.setVisibility(View.INVISIBLE);
                        }

                    });
                    break;
                case CANCELLED:
                    mFShareFile.status = FileStatus.CANCELLED;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.GONE);
                            fileProgressBar.setVisibility(View.GONE);
                            filePauseButton.setVisibility(View.GONE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            fileButton.setText(R.string.fshare_button_retry);
                        }

                    });
                    break;
                case FAILED:
                    // Here a failure always shows the retry button, whatever the progress, while
                    // setupViews draws FAILED with progress above 0 as paused.
                    mFShareFile.status = FileStatus.FAILED;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.GONE);
                            fileProgressBar.setVisibility(View.GONE);
                            filePauseButton.setVisibility(View.GONE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            fileButton.setText(R.string.fshare_button_retry);
                        }

                    });
                    break;
                case NOT_EXISTED:
                    mFShareFile.status = FileStatus.NOT_EXISTED;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.GONE);
                            fileProgressBar.setVisibility(View.GONE);
                            filePauseButton.setVisibility(View.GONE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            // Same sent-status rule as the NOT_EXISTED case of setupViews.
                            if(chatInformation != null && chatInformation.getSentStatus() == 1){
                                fileButton.setText(R.string.fshare_button_default);
                            }else{
                                fileButton.setText(R.string.fshare_result_open_fail);
                            }
                        }

                    });
                    break;
                default:
                    // Any other status is stored as UNKNOWN, which fileButton's listener handles
                    // in its default branch by starting an upload or download according to
                    // loadType.
                    mFShareFile.status = FileStatus.UNKNOWN;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            fileStatusView.setVisibility(View.GONE);
                            fileProgressBar.setVisibility(View.GONE);
                            filePauseButton.setVisibility(View.GONE);
                            fileResumeButton.setVisibility(View.GONE);
                            fileStatusCancel.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            // The label follows the loadType of the result, not that of the stored
                            // record.
                            if (result.loadType == FileLoadType.UPLOAD) {
                                fileButton.setText(R.string.fshare_button_upload);
                            } else {
                                fileButton.setText(R.string.fshare_button_default);
                            }
                        }

                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onProgress(final String fshareKey, final int progress) {
        // Only reports for the shown message key are handled, and any report sets the status to
        // PROCESSING. progress is a percentage of fileSize: 5,000,000 at 20 gives 1,000,000 bytes
        // for the label.
        if (fshareKey != null && fshareKey.equals(mFShareFile != null ? mFShareFile.msgKey : "")) {
            LogUtil.i("FShareLogic", "FShareActivity: Receive progress notify: " + fshareKey + " percent: " + progress);
            mFShareFile.status = FileStatus.PROCESSING;
            runOnUiThread(new Runnable() {

                public void run() {
                    fileStatusView.setVisibility(View.VISIBLE);
                    String currentSize = FileUtil.formatFileSize(mFShareFile.fileSize * progress / 100);
                    if (mFShareFile.loadType == FileLoadType.UPLOAD) {
                        fileStatusView.setText(getString(R.string.fshare_status_upload_processing, 
                        		currentSize, mFShareFile.getFileSizeText()));
                    } else {
                        fileStatusView.setText(getString(R.string.fshare_status_download_processing, 
                        		currentSize, mFShareFile.getFileSizeText()));
                    }
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                    fileProgressBar.setProgress(progress);
                    // Clearing the secondary progress removes any paused marker left by the paused
                    // layout.
                    fileProgressBar.setSecondaryProgress(0);
                    fileProgressBar.setVisibility(View.VISIBLE);
                    filePauseButton.setVisibility(View.VISIBLE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.VISIBLE);
                    fileButton.setVisibility(View.GONE);
                }

            });
        }
    }

    @Override
    public void onMessage(int error, final int resId) {
        // A resId of -1 means no message; any other value is shown as a short toast of that string
        // on the UI thread.
        if(resId != -1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FShareActivity.this, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregisters from the event bus, so this screen gets no more database events after it is
    	// destroyed.
    	HiApplication.getEventBus().unregister(this);
        ActivityUtils.clearReferences();
    }

}
