/*
 * Drives file transfers attached to chat messages and to the local transfer list. The entry points
 * check the network and ask before using mobile data. They then choose an upload or download
 * transaction by target type (and, for uploads, by size), store its id on the FShareFile, attach a
 * TransactionCallback or the caller's listener, write status 1 to the database and execute the
 * transaction on transactionQueue. Results come back as TransactionCodes, which are mapped onto
 * the file status, the chat message row, the transfer-record table, event-bus events and the
 * shared FileRetrieveCallback. Pause and cancel run as tasks that find the transaction by its id
 * in FileTransactionManager.
 */
package com.baidu.hi.file.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.cloud.download.CloudFileUploadTransaction;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.callback.FileRetrieveCallback;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionManager;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.file.transaction.TransactionHashCalculator;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.dispatcher.MessageDispatcher;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.FilePathUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 分享文件的基础逻辑
 */
public class FShareLogic {
    /**
     * The one instance shared by the process. It is volatile so that the double-checked creation
     * in getInstance publishes a fully built object to other threads.
     */
    private static volatile FShareLogic instance;

    /**
     * Creates transactions and returns their int ids. Every caller here then fetches the
     * transaction object through FileTransactionManager.getTransaction with that id; an id of 0
     * marks a file that has no transaction.
     */
    final TransactionHashCalculator transactionManager = new TransactionHashCalculator();
    /** Transfers run one after another on a queue of their own, so a pause or cancel reaches a running one. */
    final MessageDispatcher transactionQueue = new MessageDispatcher();
    /**
     * A single slot for the UI-side listener. setFileRetrieveCallback replaces it, and every use
     * checks for null first, so results, progress and messages are simply not reported while it is
     * unset.
     */
    private FileRetrieveCallback fileRetrieveCallback;
    /**
     * Set to "upload" by startUpload and to "download" by DownloadTask, just before the
     * transaction is enqueued.
     */
    String lastOperation = "";

    /**
     * Number of requestBduss calls accepted since the last resetBduss; requestBduss accepts no
     * more calls once this reaches 5.
     */
    private int bdussRetryCount = 0;
    /**
     * Set by an accepted requestBduss call and cleared only by resetBduss; while it is set,
     * requestBduss neither counts nor starts anything.
     */
    private final AtomicBoolean bdussFetching = new AtomicBoolean(false);

    private FShareLogic() {
    }

    public static FShareLogic getInstance() {
        // The second null check, made inside the lock, stops two threads that both saw null from
        // building two instances.
        if (instance == null) {
            synchronized (FShareLogic.class) {
                if (instance == null) {
                    instance = new FShareLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 打开resourceChooser来选择分享文件
     */
    public void launchFileSendChooser(Context context, int multiple, List<String> accept) {
        // The chooser receives the current chat's id and type from ChatManager, so the target chat
        // must be the current one when this is called. multiple and accept are passed through
        // unchanged.
        Intent intent = new Intent(context, FileSendChooser.class);
        intent.putExtra("isWebApp", true);
        intent.putExtra("multiple", multiple); //是否支持多次选取
        // accept must really be an ArrayList, because the cast needed for the Intent extra throws
        // ClassCastException on any other List.
        intent.putStringArrayListExtra("accept", (ArrayList<String>) accept);
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", ChatManager.getInstance().getCurrentChatId());
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", ChatManager.getInstance().getCurrentChatType());
        context.startActivity(intent);
    }

    /**
     * 根据类型来打开文件
     *
     * @param context       用于启动activity
     * @param fShareFile    打开的文件对象
     */
    public boolean openFile(Context context, final FShareFile fShareFile,
                            final ChatInformation chatInfo) {
        // Behaves like openFileLocally with isLookVideoOrImgOnly false, so a file the system
        // cannot open still gets the FileOpenExcess screen.
        return openFileLocally(context, fShareFile, chatInfo, false);
    }

    /**
     * 根据类型来本地打开文件
     *
     * @param context       用于启动activity
     * @param fShareFile    打开的文件对象
     */
    public boolean openFileLocally(Context context, final FShareFile fShareFile,
                                   final ChatInformation chatInfo, boolean isLookVideoOrImgOnly) {
        boolean handled = false;
        if (fShareFile != null) {
            LogUtil.i("FShareLogic", "Open file, filePath: " + fShareFile.filePath
                    + " fileName: " + fShareFile.fileName + " fileType: " + fShareFile.fileType);
            // Returns true for any non-empty file name, whether or not the file was found or
            // opened. Only a null file or an empty name gives false.
            if (fShareFile.fileName != null && fShareFile.fileName.length() != 0) {
                if (fShareFile.filePath == null || fShareFile.filePath.length() == 0) {
                    // A file with no stored path is expected under the share download directory.
                    // This default is written back into fShareFile.filePath, so later calls see it
                    // too.
                    fShareFile.filePath = Constant.FSHARE_DOWNLOAD_DIR + fShareFile.fileName;
                }
                //判断文件本地是否存在
                if (!(new File(fShareFile.filePath)).exists()) {
                    // A missing file is marked NOT_EXISTED with load type DOWNLOAD and pushed to
                    // the chat message and the callback. Without chatInfo nothing is reported, and
                    // the call still returns true.
                    if (chatInfo != null) {
                        fShareFile.status = FileStatus.NOT_EXISTED;
                        fShareFile.loadType = FileLoadType.DOWNLOAD;
                        notifyResult(chatInfo, fShareFile);
                    }
                } else {
                    String extension = FileUtil.getExtension(fShareFile.fileName);
                    //文件存在并且mime type有效, 系统能打开.
                    if (extension != null && ActivityUtils.canOpenWithSystem(extension.toLowerCase(Locale.US))) {
                        ActivityUtils.openWithSystem(context, fShareFile.filePath,
                                fShareFile.fileName, extension);
                    } else if (!isLookVideoOrImgOnly) {
                        Intent intent = new Intent(context, FileOpenExcess.class);
                        // The file is handed to FileOpenExcess through a static setter before the
                        // activity starts, so it has to be set first for the screen to find it.
                        FileOpenExcess.setFShareFile(fShareFile);
                        context.startActivity(intent);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * 暂停文件传送
     */
    public void pauseFile(FShareFile fShareFile, final ChatInformation chatInformation) {
        // Returns at once; PauseTask does the work on TaskExecutor's dispatcher.
        TaskExecutor.getDispatcher().execute(new PauseTask(fShareFile, chatInformation));
    }

    /**
     * 取消文件传送
     */
    public void downloadFileWithNetworkCheck(Context context, FShareFile fShareFile,
                                              ChatInformation chatInformation) {
        // Passes the file and chat straight to cancelFile.
        cancelFile(fShareFile, chatInformation);
    }

    /**
     * 根据对象取消传送
     */
    public void cancelFile(FShareFile fShareFile, final ChatInformation chatInformation) {
        // Returns at once. CancelTask stops the transaction and updates status, database and chat
        // message on TaskExecutor's dispatcher.
        TaskExecutor.getDispatcher().execute(new CancelTask(fShareFile, chatInformation));
    }

    /**
     * 根据LoadType来确定是上传还是下载.
     */
    public void transferFile(Context c, FShareFile fshareFile, ChatInformation chatInfo) {
        // Any load type other than UPLOAD, UNKNOWN included, is downloaded. Both paths pass
        // reuseTransaction true, so a retry resumes the file's existing transaction while
        // FileTransactionManager still holds it.
        if (fshareFile.loadType == FileLoadType.UPLOAD) {
            uploadFileChecked(c, fshareFile, chatInfo, true);
        } else {
            downloadFileChecked(c, fshareFile, chatInfo, true);
        }
    }

    /**
     * 转发文件消息: the user picks one target of any kind, which gets the message as it is (the
     * file is not uploaded again).
     */
    public void sendFile(Context context, FShareFile fShareFile, ChatInformation chatInfo) {
        LogUtil.i("FShareLogic", "Forward file with chatInformation, file: " + fShareFile);
        // context must be a SelectActivity or the cast throws. The chat message is forwarded as a
        // list of one, and the FShareFile is only logged.
        ChatManager.getInstance().forwardMessages((SelectActivity) context, Collections.singletonList(chatInfo),
                false, false, true);
    }

    /**
     * 保存文件: downloads it to this device, asking on the screen in front about the network.
     */
    public void saveFile(FShareFile fShareFile, ChatInformation chatInfo) {
        // Uses the activity currently on top as the dialog context; when there is none,
        // downloadFileChecked returns without downloading.
        downloadFileWithChatInfo(BaseActivity.getTopActivity(), fShareFile, chatInfo);
    }

    /**
     * 存到云盘: uploads the file's copy on this device to the user's cloud (no bytes are sent when
     * the cloud already holds its content).
     */
    public void collectFile(Context context, FShareFile fShareFile, ChatInformation chatInfo) {
        LogUtil.i("FShareLogic", "Save file to cloud, file: " + fShareFile);
        // Uses the same transactionQueue as uploads and downloads. No network check is made, no
        // database row is written and no listener is bound here.
        transactionQueue.execute(new CloudFileUploadTransaction(fShareFile));
    }

    /**
     * 下载文件
     */
    public void downloadFileWithChatInfo(Context c, FShareFile shareFile, ChatInformation chatInfo) {
        LogUtil.i("FShareLogic", "Download file with chatInformation, file: " + shareFile);
        //下载是 直接下载
        shareFile.loadType = FileLoadType.DOWNLOAD;
        // Forces DOWNLOAD and passes reuseTransaction false, so DownloadTask always creates a new
        // transaction instead of resuming a stored one.
        downloadFileChecked(c, shareFile, chatInfo, false);
    }

    /**
     * 下载之前检查当前网络和文件
     */
    private void downloadFileChecked(final Context c, final FShareFile sFile,
                                     final ChatInformation chatInfo, final boolean reuseTransaction) {
        // Without a context no dialog can be shown, so nothing starts. Otherwise the download
        // starts at once on WiFi, with an active HolyCard, or for a known size of 1 to 512000
        // bytes. For example, on mobile data a 400,000-byte file starts directly, while a
        // 600,000-byte file, or one with size 0, asks first.
        if (c == null) {
            return;
        }
        //无网络
        if (!BOSNetworkTypeUtil.isNetworkConnected(c)) {
            // When offline, only an alert is shown. Both of its buttons do nothing beyond
            // returning true, so no download is queued and the user has to try again.
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showAlertDialog(
                            c,
                            c.getString(R.string.fshare_title_network_toast),
                            c.getString(R.string.fshare_no_network_toast),
                            c.getString(R.string.fshare_no_network_button),
                            new DialogManager.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }
                    );
                }
            });
        } else if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI == BOSNetworkTypeUtil.getNetworkType(c)
                || HolyCardLogic.getInstance().isHolyCardActive()
                //小文件
                || (sFile != null && sFile.fileSize > 0 && sFile.fileSize <= 512000)) {
            // WiFi、HolyCard或小文件时直接下载
            startDownloadTask(sFile, chatInfo, reuseTransaction);
        } else {
            //流量提示
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showConfirmDialog(c,
                            c.getString(R.string.fshare_title_toast),
                            c.getString(R.string.fshare_networktoast_content),
                            c.getString(R.string.fshare_button_cancel),
                            c.getString(R.string.fshare_button_continue),
                            new DialogManager.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    // Only the continue button starts the download; the cancel
                                    // button returns true without queuing anything.
                                    startDownloadTask(sFile, chatInfo, reuseTransaction);
                                    return true;
                                }
                            });
                }
            });
        }
    }

    /**
     * 发起下载请求
     * @param reuseTransaction    是否是复用上次的操作
     */
    void startDownloadTask(FShareFile sFile, ChatInformation chatInfo, boolean reuseTransaction) {
        // DownloadTask creates and enqueues the transaction on TaskExecutor's dispatcher, so this
        // returns before the file's status changes.
        TaskExecutor.getDispatcher()
                .execute(new DownloadTask(sFile, chatInfo, reuseTransaction));
    }

    /**
     * 加到数据库中去
     */
    void addFileToDb(FShareFile fShareFile) {
        // A row already keyed by this fid is kept, and only its task hash is replaced. An empty
        // fileId skips the lookup and always inserts a new row.
        if (!TextUtils.isEmpty(fShareFile.fileId) && FileDbManager.getInstance().queryByFid(fShareFile.fileId) != null) {
            LogUtil.e("FShareLogic", "---addFileListItemToDB--DB Already");
            //如果已经存在，只更新transactionId
            FileDbManager.getInstance().updateTaskHash(fShareFile.fileId,
                    fShareFile.transactionId != 0 ? fShareFile.transactionId : hashCode());
        } else {
            LogUtil.e("FShareLogic", "---addFileListItemToDB--addDB");
            // New rows start with status 1, the same value the transfer paths write when a
            // transaction is queued, and transfer type 2. Both gid and targetId take the file's
            // targetId.
            TransferRecord mFileItem = new TransferRecord();
            mFileItem.setGid(fShareFile.targetId);
            mFileItem.setDisplayType(fShareFile.displayType);
            mFileItem.setTargetId(fShareFile.targetId);
            mFileItem.setFid(fShareFile.fileId);
            mFileItem.setStatus(1);
            mFileItem.setTransferType(2);
            mFileItem.setPath(fShareFile.filePath);
            mFileItem.setName(fShareFile.fileName);
            mFileItem.setMsgKey(fShareFile.msgKey);
            mFileItem.setTargetType(fShareFile.targetType);
            mFileItem.setTime(ServerTimeLogic.getInstance().getServerTime());
            mFileItem.setSize(fShareFile.fileSize);
            mFileItem.setExtra(fShareFile.extra);
            if (fShareFile.transactionId != 0) {
                mFileItem.setTaskHash(fShareFile.transactionId);
            } else {
                // When the file has no transaction id yet, the task hash falls back to the
                // hashCode of this single FShareLogic instance, which is the same value for every
                // such file.
                mFileItem.setTaskHash(hashCode());
            }
            // FileAddTransferingEvent is posted only for an inserted row, so updating an existing
            // record above produces no event.
            FileDbManager.getInstance().insert(mFileItem);
            //通知底层更新ui
            HiApplication.getEventBus().post(new FileAddTransferingEvent(
                    fShareFile.fileId, fShareFile.extra, fShareFile.fileSize,
                    1, System.currentTimeMillis(),
                    2, mFileItem));
        }
    }

    /**
     * 启动一个传输任务
     */
    public void startTransaction(String fshareCode, String path, long serverId, boolean isImg) {
        // Meant for callers outside the chat flow. No FShareFile, database row or listener is
        // touched, and if no transaction is found for the returned id, nothing runs and nothing
        // reports it.
        int transactionId = transactionManager.createTransaction(fshareCode, path, serverId, isImg);
        FileTransaction transaction = FileTransactionManager.getInstance()
                .getTransaction(transactionId);
        if (transaction != null) {
            transactionQueue.execute(transaction);
        }
    }

    /**
     * 发送文件对外接口
     */
    public void uploadFileWithChatInfo(FShareFile fshareFile, final ChatInformation chatInfo) {
        LogUtil.i("FShareLogic", "Upload file with chatInformation, file: " + fshareFile);
        // Makes no network check and shows no dialog. reuseTransaction is false, so a new
        // transaction is created even if the file already has one.
        startUpload(fshareFile, chatInfo, false);
    }

    /**
     * 上传之前检查需要上传的文件以及当前网络状况
     */
    private void uploadFileChecked(final Context c, final FShareFile shareFile,
                                   final ChatInformation chatInfo, final boolean reuseTransaction) {
        // Unlike downloads, uploads have no HolyCard or small-file shortcut: anything off WiFi
        // asks first, and the offline case only shows an alert.
        if (c == null) {
            return;
        }
        //检查网络
        if (!BOSNetworkTypeUtil.isNetworkConnected(c)) {
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showAlertDialog(
                            c,
                            c.getString(R.string.fshare_title_network_toast),
                            c.getString(R.string.fshare_no_network_toast),
                            c.getString(R.string.fshare_no_network_button),
                            new DialogManager.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }
                    );
                }
            });
        } else if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI == BOSNetworkTypeUtil.getNetworkType(c)) {
            //wifi
            if (chatInfo != null) {
                // Sent status 5 is written before the upload starts, so the message shows its
                // sending state while the transaction is being created.
                ChatManager.getInstance().updateSentStatus(chatInfo, 5);
            }
            startUpload(shareFile, chatInfo, reuseTransaction);
        } else {
            //流量提示
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showConfirmDialog(c,
                            c.getString(R.string.fshare_title_toast),
                            c.getString(R.string.fshare_networktoast_upload),
                            c.getString(R.string.fshare_button_cancel),
                            c.getString(R.string.fshare_button_send),
                            new DialogManager.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    // Only the send button marks sent status 5 and starts the
                                    // upload; the cancel button just returns true.
                                    ChatManager.getInstance().updateSentStatus(chatInfo, 5);
                                    startUpload(shareFile, chatInfo, reuseTransaction);
                                    return true;
                                }
                            });
                }
            });
        }
    }

    /**
     * 初始化UI状态,并发起上传
     */
    int startUpload(FShareFile shareFile, ChatInformation chatInfo, boolean reuseTransaction) {
        // Returns the transaction id used. It returns 0 when shareFile is null or its target type
        // is not 1, 2, 6 or 7, and in both cases nothing about the file is changed.
        int transactionID = 0;
        if (shareFile != null) {
            LogUtil.i("FShareLogic", "Upload file " + shareFile.fileName);
            // An old transaction is reused only when reuse was asked for and
            // FileTransactionManager still holds the file's id. Otherwise a new one is created,
            // and reuseTransaction is passed on to the factory.
            if (reuseTransaction && FileTransactionManager.getInstance().getTransaction(shareFile.transactionId) != null) {
                transactionID = shareFile.transactionId;
            } else {
                // Files above 5 MiB (5,242,880 bytes) get the large-file variant. For example, a
                // 6,000,000-byte file to target type 2 uses createLargeGroupTransaction, while a
                // file of exactly 5,242,880 bytes still uses createGroupTransaction. Target types
                // 1 and 7 share one factory.
                if (shareFile.fileSize > 1024 * 1024 * 5) {
                    switch (shareFile.targetType) {
                        case 1:
                        case 7:
                            transactionID = transactionManager.createLargeOtherTransaction(shareFile, reuseTransaction);
                            break;
                        case 2:
                            transactionID = transactionManager.createLargeGroupTransaction(shareFile, reuseTransaction);
                            break;
                        case 6:
                            transactionID = transactionManager.createLargeUserTransaction(shareFile, reuseTransaction);
                            break;
                        default:
                            // An unknown target type returns 0 before any status, chat or database
                            // change.
                            return transactionID;
                    }
                } else {
                    switch (shareFile.targetType) {
                        case 1:
                        case 7:
                            transactionID = transactionManager.createOtherTransaction(shareFile, reuseTransaction);
                            break;
                        case 2:
                            transactionID =  transactionManager.createGroupTransaction(shareFile, reuseTransaction);
                            break;
                        case 6:
                            transactionID = transactionManager.createUserTransaction(shareFile, reuseTransaction);
                            break;
                        default:
                            return transactionID;
                    }
                }
            }

            //记录本次操作为上传操作
            lastOperation = "upload";

            //更新状态
            shareFile.status = FileStatus.PROCESSING;
            // Status, id and load type are set before binding and notifying, so the chat message
            // and the callback bound below both see the new transaction.
            shareFile.transactionId = transactionID;
            shareFile.loadType = FileLoadType.UPLOAD;
            // The callback is attached before the transaction is queued, so it is already in place
            // when the transaction starts and begins reporting.
            bindTransactionCallback(chatInfo, shareFile);

            if (chatInfo != null) {
                // Target types 2 and 6 address the opposite owner; type 1 and every other type
                // address the opposite user id.
                switch (shareFile.targetType) {
                    case 1:
                        chatInfo.toId = chatInfo.oppositeUid;
                        break;
                    case 2:
                    case 6:
                        chatInfo.toId = chatInfo.oppositeOwner;
                        break;
                    default:
                        chatInfo.toId = chatInfo.oppositeUid;
                        break;
                }
                chatInfo.from = AccountManager.getInstance().getCurrentImid();
                // The send time is taken from the message's creation time.
                chatInfo.time = chatInfo.msgCtime;
                //默认超时
                chatInfo.waitAck = 120;
                chatInfo.setFileShare(shareFile);
                //更新传输中的文件消息
                notifyResult(chatInfo, shareFile);
            }

            //更新数据库
            if (!TextUtils.isEmpty(shareFile.fileId)) {
                // Records are keyed by fid, so a file without a fileId has no row to update. Here
                // transactionID goes into task_hash, unlike updateFileStatus.
                updateFileStatusAndNotify(
                        shareFile.fileId, 1, shareFile.filePath, transactionID);
            }

            //发起上传任务 Add transaction to transaction queue
            FileTransaction transaction = FileTransactionManager.getInstance()
                    .getTransaction(transactionID);
            if (transaction != null) {
                transactionQueue.execute(transaction);
            } else {
                LogUtil.e("FShareLogic", "Can not start upload_transaction: " + shareFile.toString());
                // If no transaction exists for the id, the file is shown as FAILED on its chat
                // message; without chatInfo the failure is only logged.
                if (chatInfo != null) {
                    shareFile.status = FileStatus.FAILED;
                    shareFile.transactionId = transactionID;
                    shareFile.loadType = FileLoadType.UPLOAD;
                    //更新传输中的文件消息
                    notifyResult(chatInfo, shareFile);
                }
            }
        }
        return transactionID;
    }

    /**
     * 发送文件对外接口
     */
    public void uploadFile(ChatInformation chatInfo, FShareProgressListener progressListener) {
        // chatInfo must not be null, because the file is read from it. A null file is only logged.
        FShareFile shareFile = chatInfo.getFileShare();

        if (shareFile == null) {
            LogUtil.e("FShareLogic", "upload file obj is null.");
            return;
        }

        int transactionID;
        LogUtil.i("FShareLogic", "uploadFile: " + shareFile.fileName);
        // Unlike startUpload, this reuses any transaction still held for the file's id, whatever
        // state that transaction is in.
        if (FileTransactionManager.getInstance().getTransaction(shareFile.transactionId) != null) {
            //已经存在，复用之前的transactionId
            transactionID = shareFile.transactionId;
        } else {
            if (shareFile.fileSize > 1024 * 1024 * 5) {
                switch (shareFile.targetType) {
                    case 1:
                    case 7:
                        transactionID = transactionManager.createLargeOtherTransaction(shareFile, false);
                        break;
                    case 2:
                        transactionID =  transactionManager.createLargeGroupTransaction(shareFile, false);
                        break;
                    case 6:
                        transactionID = transactionManager.createLargeUserTransaction(shareFile, false);
                        break;
                    default:
                        // An unknown target type returns without changing anything and without
                        // telling progressListener.
                        return;
                }
            } else {
                switch (shareFile.targetType) {
                    case 1:
                    case 7:
                        transactionID = transactionManager.createOtherTransaction(shareFile, false);
                        break;
                    case 2:
                        transactionID =  transactionManager.createGroupTransaction(shareFile, false);
                        break;
                    case 6:
                        transactionID = transactionManager.createUserTransaction(shareFile, false);
                        break;
                    default:
                        return;
                }
            }
        }

        // 更新状态
        shareFile.status = FileStatus.PROCESSING;
        shareFile.transactionId = transactionID;
        shareFile.loadType = FileLoadType.UPLOAD;
        // The chat message row is written on the calling thread here, not queued through
        // notifyResult as startUpload does, so the row is current when this method returns.
        chatInfo.setFileShare(shareFile); //更新与之相关的文件
        bindTransactionListener(shareFile, progressListener);
        //更新传输中的文件消息
        updateChatWithFile(chatInfo, shareFile);
        // Does what notifyResult does, but synchronously.
        if (getFileRetrieveCallback() != null) {
            getFileRetrieveCallback().onResult(chatInfo, shareFile);
        }
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            updateFileStatusAndNotify(
                    shareFile.fileId, 1, shareFile.filePath, transactionID);
        }

        FileTransaction transaction = FileTransactionManager.getInstance()
                .getTransaction(transactionID);
        if (transaction != null) {
            transactionQueue.execute(transaction);
        } else {
            LogUtil.e("FShareLogic", "Can not start upload_transaction: "
                    + shareFile.toString());
            shareFile.status = FileStatus.FAILED;
            shareFile.transactionId = transactionID;
            shareFile.loadType = FileLoadType.UPLOAD;
            chatInfo.setFileShare(shareFile);
            updateChatWithFile(chatInfo, shareFile);
            if (getFileRetrieveCallback() != null) {
                getFileRetrieveCallback().onResult(chatInfo, shareFile);
            }
            // The caller's listener learns of the failure through onFinish with EXCEPTION_ERROR,
            // so progressListener must not be null on this path.
            progressListener.onFinish(TransactionCode.EXCEPTION_ERROR, "");
        }
    }

    /**
     * 发送对应类型消息
     */
    void sendChatMessage(ChatInformation chatInfo) {
        if (chatInfo != null) {
            // Message types 2 and 6 go to the opposite owner, and type 7 goes as a simple message
            // to the opposite user. Every other type goes to the opposite user, with the
            // special-contact flag that ContactManager3 reports for that type and user.
            switch (chatInfo.msgType) {
                case 2:
                case 6:
                    ChatManager.getInstance().sendMessage(AccountManager.getInstance().getCurrentImid(), chatInfo,
                            chatInfo.getOppositeOwner(), chatInfo.msgType, false, null);
                    break;
                case 7:
                    ChatManager.getInstance().sendSimpleMessage(AccountManager.getInstance().getCurrentImid(), chatInfo,
                            chatInfo.getOppositeUid());
                    break;
                default:
                    ChatManager.getInstance().sendMessage(AccountManager.getInstance().getCurrentImid(), chatInfo,
                            chatInfo.getOppositeUid(), chatInfo.msgType,
                            ContactManager3.getInstance().isSpecialContact(chatInfo.msgType, chatInfo.getOppositeUid()),
                            null);
                    break;
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null turns off all result, progress and message
     * reports.
     */
    public void setFileRetrieveCallback(FileRetrieveCallback fileRetrieveCallback) {
        this.fileRetrieveCallback = fileRetrieveCallback;
    }

    public FileRetrieveCallback getFileRetrieveCallback() {
        return fileRetrieveCallback;
    }

    /**
     * 绑定一个监听当前传输状态的Callback
     */
    void bindTransactionCallback(ChatInformation chatInfo, FShareFile shareFile) {
        // A transaction id of 0, or one that is no longer held, leaves nothing to listen to. Each
        // call adds one more listener to the transaction.
        if (shareFile != null && shareFile.transactionId != 0) {
            FileTransaction transaction = FileTransactionManager.getInstance().getTransaction(shareFile.transactionId);
            if (transaction != null) {
                transaction.addListener(new TransactionCallback(chatInfo, shareFile));
            }
        }
    }

    /**
     * 绑定一个监听当前传输状态的Callback
     */
    private void bindTransactionListener(FShareFile shareFile, FShareProgressListener progressListener) {
        if (shareFile != null && shareFile.transactionId != 0) {
            FileTransaction transaction = FileTransactionManager.getInstance().getTransaction(shareFile.transactionId);
            if (transaction != null) {
                // Uses the same lookup as bindTransactionCallback, but attaches the caller's
                // listener as it is, so none of TransactionCallback's status mapping runs for it.
                transaction.addListener(progressListener);
            }
        }
    }

    /**
     * 检查是否下载完毕
     */
    public boolean isFileDownloadComplete(FShareFile shareFile) {
        // All four checks must hold: status FINISHED, a path, the file present on disk, and its
        // length equal to fileSize. A 1000-byte file with only 999 bytes on disk returns false.
        return shareFile != null && shareFile.status == FileStatus.FINISHED
                && !TextUtils.isEmpty(shareFile.filePath)
                && new File(shareFile.filePath).exists()
                && new File(shareFile.filePath).length() == shareFile.fileSize;
    }

    /**
     * 接收到文件Percent变化
     */
    public void onFileProgress(FShareFile shareFile, String fileId, int percent) {
        // shareFile must not be null, since its fields are read below. fileId is the key the
        // callback uses; TransactionCallback passes the message key here, and a null key skips
        // only the callback.
        if (getFileRetrieveCallback() != null && fileId != null) {
            //如果是上传，检查transactionId对应的操作是否已停止，已停止则不再更新
            if (shareFile.loadType == FileLoadType.UPLOAD) {
                FileTransaction transaction = FileTransactionManager.getInstance().getTransaction(shareFile.transactionId);
                // A paused or cancelled upload may still report progress. Such updates are dropped
                // for the callback, but the event below is still posted.
                if (transaction != null && (transaction.isPaused() || transaction.isCancelled())) {
                    return;
                }
            }
            LogUtil.i("FShareLogic", "MsgSender::Update file percent: " + percent);
            getFileRetrieveCallback().onProgress(fileId, percent);
        }

        // The file list is notified by the file's own fileId, separately from the key the chat
        // callback uses.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            //通知底层更新ui
            HiApplication.getEventBus().post(new FileProgressEvent(shareFile.fileId, percent));
        }

    }

    /**
     * 发送文件结束
     */
    public void processSendFileResult(ChatInformation chatInfo, TransactionCode code, String msg) {
        // Maps a TransactionCode onto the file status, the message's sentStatus and a database
        // status value, then writes that value. It updates neither the chat message row nor the
        // callback's onResult.
        if (chatInfo == null) {
            LogUtil.e("FShareLogic", "processSendFileResult sender obj is null. ");
            return;
        }

        FShareFile shareFile = chatInfo.getFileShare();
        if (shareFile == null) {
            LogUtil.e("FShareLogic", "processSendFileResult file obj is null. ");
            return;
        }
        LogUtil.d("FShareLogic", "processSendFileResult chatSender: " + chatInfo.toString());
        // 4 is the database value that remains for CANCELLED; every other handled code sets its
        // own value below.
        int color = 4;
        switch (code) {
            case CANCELLED:
                shareFile.status = FileStatus.CANCELLED;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                } else {
                    // A cancelled download deletes its partial file, and the status becomes
                    // UNKNOWN instead of CANCELLED if the delete fails.
                    if (!deleteLocalFile(shareFile)) {
                        shareFile.status = FileStatus.UNKNOWN;
                    }
                }
                break;
            case PAUSED:
                shareFile.status = FileStatus.PENDING;
                color = 2;
                break;
            // SUCCESS has no break. After marking a download as sent status 1, it runs on into the
            // finished branch shared with ALREADY_EXIST and FAST_UPLOAD.
            case SUCCESS:
                //下载保存文件
                if (shareFile.loadType == FileLoadType.DOWNLOAD) {
                    chatInfo.sentStatus = 1;
                }
            case ALREADY_EXIST:
            case FAST_UPLOAD:
                //上传结束
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 4;
                }
                shareFile.status = FileStatus.FINISHED;
                color = 3;
                break;
            case NETWORK_ERROR:
                shareFile.status = FileStatus.FAILED;
                color = 5;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                break;
            case NO_SPACE:
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onMessage(8, R.string.fshare_result_upload_quota_error);
                }
                shareFile.status = FileStatus.FAILED;
                color = 8;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                break;
            case BDUSS_ERROR:
                shareFile.status = FileStatus.FAILED;
                color = 5;
                // Also calls requestBduss, which does nothing while an earlier request is marked
                // in flight.
                requestBduss();
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                break;
            case LOCAL_GET_FILE_ERROR:
                // The local file is deleted. The status is FAILED if that worked, and UNKNOWN if
                // it failed or there was nothing to delete.
                if (deleteLocalFile(shareFile)) {
                    shareFile.status = FileStatus.FAILED;
                } else {
                    shareFile.status = FileStatus.UNKNOWN;
                }
                color = 5;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                break;
            case RENAMED:
                if (msg == null || msg.length() == 0) {
                    LogUtil.e("FShareLogic", "processSendFileResult RENAMED but msg is null. ");
                    // An empty new path returns before any database write, leaving the stored
                    // status as it was.
                    return;
                } else {
                    color = 1;
                    shareFile.filePath = msg;
                }
                break;
            case SHARE_EXPIRATION:
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onMessage(8, R.string.fshare_result_share_expire);
                }
                shareFile.status = FileStatus.NOT_EXISTED;
                color = 9;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                // An expired share, like a missing file below, is also handed to
                // TransferStatusManager by its fileId.
                TransferStatusManager.getInstance().handleFileInvalid(shareFile.fileId);
                break;
            case NOT_EXISTED:
                if (shareFile.loadType == FileLoadType.DOWNLOAD) {
                    //toast提示
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(6, R.string.fshare_result_download_not_existed);
                    }
                }
                shareFile.status = FileStatus.NOT_EXISTED;
                color = 6;
                TransferStatusManager.getInstance().handleFileInvalid(shareFile.fileId);
                break;
            default:
                shareFile.status = FileStatus.FAILED;
                color = 5;
                if (shareFile.loadType == FileLoadType.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                break;
        }

        LogUtil.i("FShareLogic", "Update file result: " + chatInfo.sentStatus
                + " fileStatus: " + shareFile.status);

        //更新传输中的文件消息
        if (code == TransactionCode.RENAMED || code == TransactionCode.SUCCESS) {
            // Only RENAMED and SUCCESS pass the path. The other codes pass "", which leaves the
            // stored path unchanged.
            updateFileStatus(shareFile.fileId, color, shareFile.filePath);
        } else {
            updateFileStatus(shareFile.fileId, color, "");
        }
    }

    /**
     * 更新结果
     */
    void notifyResult(final ChatInformation chatInfo, final FShareFile shareFile) {
        // Queued on TaskExecutor's dispatcher. The chat message row is written first and the
        // callback's onResult comes second, so the row is already updated when the callback runs.
        TaskExecutor.getDispatcher()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        updateChatWithFile(chatInfo, shareFile);
                        if (getFileRetrieveCallback() != null) {
                            getFileRetrieveCallback().onResult(chatInfo, shareFile);
                        }
                    }
                });
    }

    /**
     * 上传更新结果
     */
    void notifyResultAndSend(final ChatInformation chatInfo, final FShareFile shareFile) {
        TaskExecutor.getDispatcher()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // Does the same as notifyResult, then sends the chat message once its row
                        // holds the file's message body.
                        updateChatWithFile(chatInfo, shareFile);
                        if (getFileRetrieveCallback() != null) {
                            getFileRetrieveCallback().onResult(chatInfo, shareFile);
                        }

                        if (chatInfo != null) {
                            //发送消息
                            sendChatMessage(chatInfo);
                        }
                    }
                });
    }

    /**
     * 更新文件的状态信息
     */
    void updateFileStatusInDb(String fileId, int color, int transactionId, int progress) {
        //数据库更新失败不受影响，不必处理对应返回值
        if (progress > 0) {
            // A positive progress selects the update that also stores progress; with 0, only the
            // status and transaction id are written.
            FileDbManager.getInstance().updateStatusAndTransaction(
                    fileId, color, transactionId, progress);
        } else {
            FileDbManager.getInstance().updateStatus(
                    fileId, color, transactionId);
        }
    }

    /**
     * 更新文件状态
     */
    public void updateFileStatus(String fileId, int color, String path) {
        // transactionId is always 0 here, so every status update through this method also writes 0
        // into task_hash.
        updateFileStatusAndNotify(fileId, color, path, 0);
    }

    /**
     * 更新文件状态并通知UI更新
     */
    private void updateFileStatusAndNotify(String fileId, int color, String path, int transactionId) {
        //更新数据库
        ContentValues value = new ContentValues();
        // status and task_hash are always overwritten, but path only when it is non-empty, so ""
        // keeps the stored path. The row whose fid equals fileId is updated, and a
        // FileStatusUpdateEvent carries the same values to the UI.
        value.put("status", Integer.valueOf(color));
        value.put("task_hash", Integer.valueOf(transactionId));
        if (!TextUtils.isEmpty(path)) {
            value.put("path", path);
        }
        //数据库更新失败不受影响
        FileDbManager.getInstance().updateByColumn(value, "fid", fileId);
        //通知底层更新ui
        HiApplication.getEventBus().post(
                new FileStatusUpdateEvent(fileId, color, -1, transactionId, path));
    }

    /**
     * 更新文件状态并通知UI更新
     */
    void updateDbAndNotifyUiForFileListItem(String fileId, int color, String path, int transactionId, int progress) {
        //更新数据库
        //数据库更新失败不受影响，不必处理对应返回值
        if (progress > 0) {
            // Uses the same progress rule as updateFileStatusInDb; the database results are only
            // logged.
            LogUtil.e("FShareLogic", "--updateDBAndNotifyUIForFileListItem--updateFileStatus"
                    + FileDbManager.getInstance().updateStatusAndTransaction(fileId, color, transactionId, progress));
        } else {
            LogUtil.e("FShareLogic", "--updateDBAndNotifyUIForFileListItem--updateFileStatus"
                    + FileDbManager.getInstance().updateStatus(fileId, color, transactionId));
        }

        // The path is written by its own update, and only when non-empty; the event below carries
        // the path as it was given.
        if (!TextUtils.isEmpty(path)) {
            LogUtil.e("FShareLogic", "--updateDBAndNotifyUIForFileListItem--updateFilePath"
                + FileDbManager.getInstance().updatePath(fileId, path));
        }

        //通知底层更新ui
        HiApplication.getEventBus().post(
                new FileStatusUpdateEvent(fileId, color, -1, transactionId, path));
    }

    /**
     * 更新聊天对象内容
     */
    public void updateChatMsgWithContent(ChatInformation chatInfo, BoothCard boothCard) {
        // A message id of -1 means there is no stored row to update.
        if (chatInfo != null && chatInfo.getMsgId() != -1L
                && boothCard != null) {
            //更新msg数据
            switch (chatInfo.getMsgType()) {
                // Message type 2 lives in the group table, 6 in the topic table, and all others in
                // the current user's message table. In each case the row gets the card as file
                // entity, its XML as body, and chatInfo's sentStatus.
                case 2:
                    ChatMessage lastMessage = GroupMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                    if (lastMessage != null) {
                        lastMessage.setFileEntity(boothCard);
                        lastMessage.setMsgBody(boothCard.toXml());
                        lastMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = GroupMessageDBUtil.getInstance().updateWithId(
                                lastMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
                case 6:
                    ChatMessage topicMessage = TopicMessageDBUtil.getInstance().
                            get(chatInfo.getMsgId());
                    if (topicMessage != null) {
                        topicMessage.setFileEntity(boothCard);
                        topicMessage.setMsgBody(boothCard.toXml());
                        topicMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = TopicMessageDBUtil.getInstance().
                                updateWithId(topicMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
                default:
                    ChatMessage chatMessage = MessageDBUtil
                            .forCurrentUser().get(chatInfo.getMsgId());
                    if (chatMessage != null) {
                        chatMessage.setFileEntity(boothCard);
                        chatMessage.setMsgBody(boothCard.toXml());
                        chatMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = MessageDBUtil.forCurrentUser()
                                .updateWithId(chatMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
            }
        }
    }

    /**
     * 更新聊天对象内容
     */
    public void updateChatWithFile(ChatInformation chatInfo, FShareFile shareFile) {
        // Uses the same table choice and -1 rule as updateChatMsgWithContent, but the body is
        // taken from the FShareFile.
        if (chatInfo != null && chatInfo.getMsgId() != -1L
                && shareFile != null) {
            //更新msg数据
            switch (chatInfo.getMsgType()) {
                case 2:
                    ChatMessage lastMessage = GroupMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                    if (lastMessage != null) {
                        lastMessage.setFileShare(shareFile);
                        lastMessage.setMsgBody(shareFile.getMsgBody());
                        lastMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = GroupMessageDBUtil.getInstance().updateWithId(
                                lastMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
                case 6:
                    ChatMessage topicMessage = TopicMessageDBUtil.getInstance().
                            get(chatInfo.getMsgId());
                    if (topicMessage != null) {
                        topicMessage.setFileShare(shareFile);
                        topicMessage.setMsgBody(shareFile.getMsgBody());
                        topicMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = TopicMessageDBUtil.getInstance().
                                updateWithId(topicMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
                default:
                    ChatMessage chatMessage = MessageDBUtil
                            .forCurrentUser().get(chatInfo.getMsgId());
                    if (chatMessage != null) {
                        chatMessage.setFileShare(shareFile);
                        chatMessage.setMsgBody(shareFile.getMsgBody());
                        chatMessage.setSentStatus(chatInfo.sentStatus);
                        boolean isUpdated = MessageDBUtil.forCurrentUser()
                                .updateWithId(chatMessage, chatInfo.getMsgId());
                        LogUtil.i("FShareLogic", "Update chatInformation with file, msgDBId:"
                                + chatInfo.getMsgId() + ", result: " + isUpdated);
                    }
                    break;
            }
        }
    }

    /**
     * 通过文件路径删除文件
     *
     * @return 文件是否删除成功
     */
    boolean deleteLocalFile(FShareFile shareFile) {
        // Returns false when the file is null, has no path, does not exist, or File.delete fails;
        // it returns true only after an actual deletion.
        boolean isDeleted = false;
        if (shareFile != null && shareFile.filePath != null) {
            File file = new File(shareFile.filePath);
            if (file.exists()) {
                isDeleted = file.delete();
            } else {
                LogUtil.i("FShareLogic", "deleteFile::文件不存在");
            }
        }
        return isDeleted;
    }

    /**
     * 取消上传或下载.
     */
    public void cancelFShareTransaction(FShareFile shareFile) {
        LogUtil.i("FShareLogic", "cancelFShareTransaction::file->" + shareFile);
        // An id of 0, or an id no longer held by FileTransactionManager, makes this do nothing.
        if (shareFile != null && shareFile.transactionId != 0) {
            FileTransaction transaction = FileTransactionManager.getInstance()
                    .getTransaction(shareFile.transactionId);
            if (transaction != null) {
                // The cancelled flag is set before stopping, so onFileProgress drops any progress
                // an upload still reports afterwards.
                transaction.setCancelled(true);
                transaction.cancelTransaction();
            }
        }
    }

    /**
     * 取消正在传输中的文件.
     */
    public void cancelProcessingFShare(FShareFile shareFile) {
        LogUtil.i("FShareLogic", "cancelProcessingFShare::file->" + shareFile);
        // Stops the transaction first, then decides from the load type whether the local file is
        // deleted.
        if (shareFile != null) {
            // 取消传输动作
            cancelFShareTransaction(shareFile);
            // 判断是否删除本端文件
            switch (shareFile.loadType) {
                // A cancelled download's partial file is deleted, and the result is only logged.
                case DOWNLOAD:
                    LogUtil.i("FShareLogic", "cancelProcessingFShare::删除下载文件");
                    boolean isDownloadDeleted = deleteLocalFile(shareFile);
                    LogUtil.i("FShareLogic", "cancelProcessingFShare::文件是否删除成功？isDownloadDeleted->" + isDownloadDeleted);
                    break;
                // An upload's local file is left in place.
                case UPLOAD:
                    break;
                // UNKNOWN also deletes the file, then falls into default, which does nothing more.
                case UNKNOWN:
                    LogUtil.i("FShareLogic", "cancelProcessingFShare::删除下载文件");
                    boolean isUnknownDeleted = deleteLocalFile(shareFile);
                    LogUtil.i("FShareLogic", "cancelProcessingFShare::文件是否删除成功？isUnknownDeleted->" + isUnknownDeleted);
                default:
                    break;
            }
        }
    }

    /**
     * 检测当前传输状态
     */
    public boolean verifyFileProcessing(final FShareFile shareFile, final ChatInformation chatInfo) {
        boolean verified = true;
        // Only files that claim PROCESSING and have both a transaction id and a fileId are
        // checked; all others count as verified.
        if (shareFile != null && shareFile.status == FileStatus.PROCESSING
                && shareFile.transactionId != 0 && shareFile.fileId != null) {
            // 检查transactionId对应的操作是否还在运行
            LogUtil.i("FShareLogic", "Verify file Processing, transactionId: " + shareFile.transactionId);
            // A PROCESSING file whose transaction id is no longer held by FileTransactionManager
            // has nothing left running it.
            if (FileTransactionManager.getInstance().getTransaction(shareFile.transactionId) == null) {
                verified = false;
            }
            if (!verified && chatInfo != null) {
                //逻辑操作后台线程处理
                TaskExecutor.getDispatcher().execute(new Runnable() {
                    @Override
                    public void run() {
                        //非结束状态,状态变为中断
                        TransferRecord fileItem = FileDbManager.getInstance().queryByFid(shareFile.fileId);
                        // 3 is the status TransactionCallback writes when a transfer finishes, so
                        // a row that already finished is left alone. Any other row, and its
                        // message, are turned FAILED.
                        if (fileItem != null && fileItem.getStatus() != 3) {
                            shareFile.status = FileStatus.FAILED;
                            notifyResult(chatInfo, shareFile);
                            // The FAILED code is stored together with the file's current path.
                            updateFileStatus(shareFile.fileId, shareFile.status.getCode(), shareFile.filePath);
                            LogUtil.e("FShareLogic", "MsgSender::Changed to Fail.");
                        }
                    }
                });
            }
        }
        return verified;
    }

    /**
     * 检测当前传输状态
     */
    public boolean verifyDbFileProcessing(TransferRecord fileItem) {
        boolean verified = true;
        // The database-only variant, run on the calling thread. A row with status 1 and a non-zero
        // task hash whose transaction is gone is set to 5, the value the callbacks write for
        // failures.
        if (fileItem != null && fileItem.getStatus() == 1
                && fileItem.getTaskHash() != 0) {
            // 检查transactionId对应的操作是否还在运行
            LogUtil.i("FShareLogic", "Verify file Processing, transactionId: " + fileItem.getTaskHash());
            if (FileTransactionManager.getInstance().getTransaction(fileItem.getTaskHash()) == null) {
                verified = false;
            }
            if (!verified) {
                fileItem.setStatus(5);
                updateFileStatus(fileItem.getFid(),
                        fileItem.getStatus(), fileItem.getPath());
            }
        }
        return verified;
    }

    /**
     * 获得当前文件下载的百分比
     */
    public int getDownloadPercent(FShareFile shareFile) {
        // Returns -1 when there is no path, no file, or the file was deleted below.
        int percent = -1;
        if (!TextUtils.isEmpty(shareFile.filePath)) {
            File targetFile = new File(shareFile.filePath);
            if (targetFile.exists()) {
                long percentSize = targetFile.length();
                LogUtil.e("FShareLogic", "argetFile.exists:" + percentSize);
                // Only a file strictly between empty and full size counts as partial. For example,
                // 300 of 1000 bytes gives 300*1000/1000 = 300, then 300/10 = 30 percent, truncated
                // by integer division. An empty file, or one at or above fileSize, is deleted.
                // With a fileSize of 0, any existing file lands in that branch, so there is no
                // division by zero.
                if (percentSize > 0 && percentSize < shareFile.fileSize) {
                    //非正式下载,可能因意外终止
                    percent = (int)(percentSize * 100 * 10 / shareFile.fileSize / 10);
                } else {
                    //文件为空或大小不小于文件总大小，删除文件
                    if (!targetFile.delete()) {
                        LogUtil.e("FShareLogic", "delete file failed:" + targetFile.getName());
                    }
                }
            }
        }
        return percent;
    }

    /**
     * 重置Bduss状态
     */
    public void resetBduss() {
        // Clears both the counter and the in-flight flag, so requestBduss accepts a call again.
        bdussRetryCount = 0;
        bdussFetching.set(false);
    }

    /**
     * 尝试获取bduss
     */
    void requestBduss() {
        LogUtil.e("FShareLogic", "BDUSS: Try to get bduss");
        // A call is accepted only while no request is marked in flight and fewer than five have
        // been counted.
        if (!bdussFetching.get() && bdussRetryCount < 5) {
            LogUtil.i("FShareLogic", "BDUSS: Start to get bduss");
            bdussFetching.set(true);
            bdussRetryCount += 1;
            // An accepted call only sets the flag and the counter and writes logs; no token is
            // fetched here.
            LogUtil.w("FShareLogic", "loginPassportLogic has been removed");
        }
    }

    /**
     * Clear up transactions
     */
    public void cancelAllTransactions() {
        // Every held transaction is flagged as cancelled and stopped; null entries are skipped.
        for (FileTransaction fileTransaction : FileTransactionManager.getInstance().getAllTransactions()) {
            if (fileTransaction != null) {
                fileTransaction.setCancelled(true);
                fileTransaction.cancelTransaction();
            }
        }
    }
    /**
     * 更新数据库
     */
    public void updateDbFileStatus(TransferRecord fileItem, int value, long asyncToken) {
        // Passes straight to TransferStatusManager.
        TransferStatusManager.getInstance().updateFileStatus(fileItem, value, asyncToken);
    }

    /**
     * 根据文件的id来获取
     */
    public void loadFileListItemFromDb(final String fileId) {
        TaskExecutor.getDispatcher().execute(new Runnable() {
            @Override
            public void run() {
                // The event is posted even when no row matches, in which case it carries a null
                // item.
                TransferRecord fileItem = FileDbManager.getInstance().queryByFid(fileId);
                FileGetFileListItemFromDBEvent event = new FileGetFileListItemFromDBEvent(
                        fileId, fileItem);
                HiApplication.getEventBus().post(event);
            }
        });
    }

    /**
     * 更新文件的路径
     */
    public void updateFilePath(final String fileId, final String path) {
        TaskExecutor.getDispatcher().execute(new Runnable() {
            @Override
            public void run() {
                // Queued on TaskExecutor's dispatcher; the result of the write is not checked.
                if (FileDbManager.getInstance() != null ) {
                    FileDbManager.getInstance().updatePath(fileId, path);
                }
            }
        });
    }

    //外部callback适配器
    private class TransactionCallback implements FShareProgressListener {
        /**
         * Persists across onFinish calls. RENAMED does not assign it, so a rename reports whatever
         * status the previous result left, starting from 1.
         */
        private int status = 1;
        private final FShareFile shareFile;
        private final ChatInformation chatInfo;
        /**
         * The chat message key, used as the progress key for the callback; it is null when the
         * callback is built without chatInfo.
         */
        private String msgId;

        TransactionCallback(ChatInformation chatInfo, FShareFile shareFile) {
            this.shareFile = shareFile;
            this.chatInfo = chatInfo;
            if (null != chatInfo) {
                msgId = chatInfo.getMsgKey();
            }
        }

        @Override
        public void onStart(String fileId) {
            //更新传输中的文件消息
            if (chatInfo != null) {
                // Reads the file currently set on chatInfo, which need not be the shareFile this
                // callback was built with, and stores its body both on the in-memory message and
                // in the row.
                FShareFile shareFile = chatInfo.getFileShare();
                if (shareFile != null) {
                    chatInfo.setMsgBody(shareFile.getMsgBody());
                    updateChatWithFile(chatInfo, shareFile);
                }
            }
            // An empty path keeps the stored path. This write also resets task_hash to 0.
            updateFileStatus(fileId, 1, "");
        }

        /**
         * Maps the code to the file's status, the chat sentStatus and a database status value, and
         * writes that value. It then updates the chat row and the callback, and for uploads may
         * send the message, according to the load type.
         */
        @Override
        public void onFinish(TransactionCode code, String msg) {
            if (shareFile == null) {
                return;
            }

            //上报行为
            if (code != TransactionCode.PAUSED && code != TransactionCode.CANCELLED) {
                // Final outcomes submit the file's report. Pause and cancel replace it with a
                // fresh FShareFileReport, so the next attempt starts with an empty report.
                shareFile.report.submit();
            } else {
                shareFile.report = new FShareFileReport();
            }
            //Update status
            switch (code) {
                case CANCELLED:
                    shareFile.status = FileStatus.CANCELLED;
                    shareFile.progress = 0;
                    // Unless this is an upload tied to a chat message, the local file is deleted,
                    // and the status becomes UNKNOWN if that fails. Progress is reset to 0 in
                    // every case.
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    } else {
                        if (deleteLocalFile(shareFile)) {
                            shareFile.status = FileStatus.CANCELLED;
                        } else {
                            shareFile.status = FileStatus.UNKNOWN;
                        }
                    }
                    // A cancel stores 4 in the database, the same value processSendFileResult
                    // uses.
                    status = 4;
                    break;
                case PAUSED:
                    shareFile.status = FileStatus.PENDING;
                    status = 2;
                    break;
                // Images and videos are announced to the gallery, then SUCCESS falls through into
                // the finished branch below.
                case SUCCESS:
                    //图片或视频通知gallery
                    FileType fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(shareFile.filePath));
                    if (fileType == FileType.IMAGE || fileType == FileType.VIDEO) {
                        ActivityLauncher.notifyGallery(shareFile.filePath);
                    }
                    if (chatInfo != null && shareFile.loadType == FileLoadType.DOWNLOAD) {
                        chatInfo.sentStatus = 1;
                    }
                case ALREADY_EXIST:
                case FAST_UPLOAD:
                    // A finished upload marks sentStatus 4, while a SUCCESS download was already
                    // marked 1 above. Every finished result stores 3.
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 4;
                    }
                    shareFile.status = FileStatus.FINISHED;
                    status = 3;
                    break;
                case NETWORK_ERROR:
                    shareFile.status = FileStatus.FAILED;
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 5;
                    break;
                case LOCAL_GET_FILE_ERROR:
                    if (deleteLocalFile(shareFile)) {
                        shareFile.status = FileStatus.FAILED;
                    } else {
                        shareFile.status = FileStatus.UNKNOWN;
                    }
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 5;
                    break;
                case NO_SPACE:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(8, R.string.fshare_result_upload_quota_error);
                    }
                    shareFile.status = FileStatus.FAILED;
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 8;
                    break;
                case SHARE_EXPIRATION:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(8, R.string.fshare_result_share_expire);
                    }
                    shareFile.status = FileStatus.NOT_EXISTED;
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 9;
                    TransferStatusManager.getInstance().handleFileInvalid(shareFile.fileId);
                    break;
                case BDUSS_ERROR:
                    shareFile.status = FileStatus.FAILED;
                    requestBduss();
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 5;
                    break;
                case RENAMED:
                    if (msg == null || msg.length() == 0) {
                        // An empty new path returns at once, so no database write and no chat
                        // notification follow.
                        return;
                    } else {
                        shareFile.filePath = msg;
                    }
                    break;
                case NOT_EXISTED:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(6, R.string.fshare_result_download_not_existed);
                    }
                    shareFile.status = FileStatus.NOT_EXISTED;
                    status = 6;
                    TransferStatusManager.getInstance().handleFileInvalid(shareFile.fileId);
                    break;
                default:
                    shareFile.status = FileStatus.FAILED;
                    if (shareFile.loadType == FileLoadType.UPLOAD && chatInfo != null) {
                        chatInfo.sentStatus = 6;
                    }
                    status = 5;
                    break;
            }

            LogUtil.e("FShareLogic", "Update file transaction_code: " + code
                    + " fileStatus: " + shareFile.status);

            //更新传输中的文件消息
            if (code == TransactionCode.RENAMED || code == TransactionCode.SUCCESS) {
                // The other codes pass "", which keeps the stored path.
                updateFileStatus(shareFile.fileId, status, shareFile.filePath);
            } else {
                updateFileStatus(shareFile.fileId, status, "");
            }

            if (chatInfo != null) {
                // A download always updates the chat row and the callback; the extra steps below
                // depend on the code.
                if (shareFile.loadType == FileLoadType.DOWNLOAD) {
                    notifyResult(chatInfo, shareFile);
                    switch (code) {
                        case SUCCESS:
                            // This local ChatInformation hides the field of the same name. It
                            // carries only this.chatInfo's message id and the file's new body, and
                            // is posted as a UI event.
                            ChatInformation chatInfo = new ChatInformation();
                            chatInfo.msgId = this.chatInfo.getMsgId();
                            chatInfo.setMsgBody(shareFile.getMsgBody());
                            UIEvent.getInstance().sendObjectEvent(131093, chatInfo);
                        case FAST_UPLOAD:
                        case ALREADY_EXIST:
                            // SUCCESS falls through, so successful, fast and already-present
                            // downloads all ask MediaScannerConnection to scan the file path.
                            MediaScannerConnection.scanFile(
                                    HiApplication.context,
                                    new String[]{shareFile.filePath}, null, null);
                            break;
                        default:
                            break;
                    }
                } else if (shareFile.loadType == FileLoadType.UPLOAD) {
                    // For uploads, only success-like codes send the chat message. Cancel and every
                    // failure set sent status 6 through ChatManager, and pause only updates the
                    // row.
                    switch (code) {
                        case CANCELLED:
                            notifyResult(chatInfo, shareFile);
                            ChatManager.getInstance().updateSentStatus(chatInfo, 6);
                            break;
                        case PAUSED:
                            notifyResult(chatInfo, shareFile);
                            break;
                        // notifyResultAndSend writes the row and then sends the message on the
                        // dispatcher.
                        case SUCCESS:
                        case FAST_UPLOAD:
                        case ALREADY_EXIST:
                            //生成消息并发送
                            notifyResultAndSend(chatInfo, shareFile);
                            break;
                        default:
                            notifyResult(chatInfo, shareFile);
                            ChatManager.getInstance().updateSentStatus(chatInfo, 6);
                            break;
                    }
                } else {
                    // A load type of UNKNOWN gets only the chat row and callback update.
                    notifyResult(chatInfo, shareFile);
                }
            }
        }

        @Override
        public void onProgress(int percent) {
            // The chat message key, not the file id, is the key given to the callback; the file's
            // own id still drives the event-bus post.
            onFileProgress(shareFile, msgId, percent);
        }
    }

    //transaction逻辑操作任务类
    private class DownloadTask implements Runnable {
        private final FShareFile downloadFile;
        private final ChatInformation chatInfo;
        private final boolean reuseTransaction;

        DownloadTask(FShareFile shareFile, ChatInformation chatInfo,
                     boolean reuseTransaction) {
            this.downloadFile = shareFile;
            this.chatInfo = chatInfo;
            this.reuseTransaction = reuseTransaction;
        }

        /**
         * Works like startUpload for downloads, except that target types are not split by size.
         */
        @Override
        public void run() {
            int transactionID = 0;
            if (downloadFile != null) {
                LogUtil.i("FShareLogic", "Download file " + downloadFile.fileName);
                // Reuse follows the same rule as uploads: it must be asked for, and the old id
                // must still be held.
                if (reuseTransaction && FileTransactionManager.getInstance()
                        .getTransaction(downloadFile.transactionId) != null) {
                    transactionID = downloadFile.transactionId;
                } else {
                    switch (downloadFile.targetType) {
                        case 1:
                        case 7:
                            transactionID = transactionManager.createDownloadOtherTransaction(downloadFile, reuseTransaction);
                            break;
                        case 2:
                            transactionID = transactionManager.createDownloadGroupTransaction(downloadFile, reuseTransaction);
                            break;
                        case 6:
                            transactionID = transactionManager.createDownloadUserTransaction(downloadFile, reuseTransaction);
                            break;
                        // Any other target type leaves transactionID at 0. That value is still
                        // stored on the file and used for the lookup below.
                        default:
                            break;
                    }
                }

                //记录本次操作为下载操作
                lastOperation = "download";

                //更新状态
                downloadFile.status = FileStatus.PROCESSING;
                // The file is marked PROCESSING before its transaction is queued, and the chat row
                // and callback receive that state through notifyResult.
                downloadFile.transactionId = transactionID;
                //绑定callback
                bindTransactionCallback(chatInfo, downloadFile);
                if (chatInfo != null) {
                    chatInfo.setFileShare(downloadFile);
                    //更新传输中的文件消息
                    notifyResult(chatInfo, downloadFile);
                }

                //更新数据库
                if (!TextUtils.isEmpty(downloadFile.fileId)) {
                    // The list item is updated first. addFileToDb then inserts a row with status 1
                    // if none exists for the fid, or replaces the stored task hash if one does.
                    // The download's own progress decides whether progress is stored too.
                    updateDbAndNotifyUiForFileListItem(
                            downloadFile.fileId,
                            1,
                            downloadFile.filePath,
                            transactionID,
                            downloadFile.progress);
                }

                //DB增加下载操作对应的数据
                addFileToDb(downloadFile);

                //发起下载任务
                FileTransaction transaction = FileTransactionManager.
                        getInstance().getTransaction(transactionID);
                if (transaction != null) {
                    // Enqueued only after all state and the callback are in place.
                    transactionQueue.execute(transaction);
                } else {
                    LogUtil.e("FShareLogic", "Can not start download_transaction: "
                            + downloadFile.toString());
                    // Without chatInfo, the failure is only logged.
                    if (chatInfo != null) {
                        //发起下载失败
                        downloadFile.status = FileStatus.FAILED;
                        downloadFile.transactionId = transactionID;
                        notifyResult(chatInfo, downloadFile);
                    }
                }
            }
        }
    }

    /**
     * Stops the file's transaction if it is held, and writes the cancelled code to the database
     * unless the file is FINISHED. When the transaction was idle or not held, it also marks the
     * file CANCELLED on the chat message and sets an upload's sent status to 6.
     */
    private class CancelTask implements Runnable {
        private final FShareFile fShareFile;
        private final ChatInformation chatInformation;

        CancelTask(FShareFile fShareFile, ChatInformation chatInformation) {
            this.fShareFile = fShareFile;
            this.chatInformation = chatInformation;
        }

        @Override
        public void run() {
            LogUtil.i("FShareLogic", "Cancel file, transactionId: "
                    + (fShareFile != null ? fShareFile.transactionId : ""));
            boolean hasFileFinished = false;
            if (fShareFile != null && fShareFile.transactionId != 0) {
                FileTransaction transaction = FileTransactionManager.getInstance().
                        getTransaction(fShareFile.transactionId);
                // hasFileFinished takes the transaction's isRunning value. So a running
                // transaction is flagged and stopped here, but skips the status and chat update at
                // the end of this task.
                if (transaction != null) {
                    //操作内撤销标志位
                    hasFileFinished = transaction.isRunning();
                    transaction.setCancelled(true);
                    //真实取消
                    transaction.cancelTransaction();
                }
            }
            if (fShareFile != null && fShareFile.status == FileStatus.FINISHED) {
                hasFileFinished = true;
            } else if (fShareFile != null) {
                // Progress goes back to 0 and is passed along, so the database receives the
                // status-only update.
                fShareFile.progress = 0;
                updateFileStatusInDb(fShareFile.fileId, FileStatus.CANCELLED.getCode(),
                        fShareFile.transactionId, fShareFile.progress);
            }

            // Runs only when the file is not FINISHED and its transaction was not running.
            if (!hasFileFinished && fShareFile != null) {
                //Update file status
                fShareFile.status = FileStatus.CANCELLED;
                if (chatInformation != null && fShareFile.loadType == FileLoadType.UPLOAD) {
                    chatInformation.sentStatus = 6;
                }
                //更新传输中的文件消息
                updateFileStatus(fShareFile.fileId, fShareFile.status.getCode(), "");
                notifyResult(chatInformation, fShareFile);
                // ChatManager also records sent status 6 for uploads, in addition to the field set
                // above.
                if (chatInformation != null && fShareFile.loadType == FileLoadType.UPLOAD) {
                    ChatManager.getInstance().updateSentStatus(chatInformation, 6);
                }
            }
        }
    }

    /**
     * 暂停
     */
    private class PauseTask implements Runnable {
        private final FShareFile fShareFile;
        private final ChatInformation chatInformation;

        PauseTask(FShareFile fShareFile, ChatInformation chatInformation) {
            this.fShareFile = fShareFile;
            this.chatInformation = chatInformation;
        }

        /**
         * Has the same shape as CancelTask, but sets the paused flag and writes PENDING instead of
         * CANCELLED.
         */
        @Override
        public void run() {
            LogUtil.i("FShareLogic", "Pause file, transactionId: "
                    + (fShareFile != null ? fShareFile.transactionId : ""));
            boolean hasFileFinished = false;
            if (fShareFile != null && fShareFile.transactionId != 0) {
                FileTransaction transaction = FileTransactionManager.getInstance().
                        getTransaction(fShareFile.transactionId);
                if (transaction != null) {
                    // As in CancelTask, a running transaction makes this task skip the final
                    // status update below.
                    hasFileFinished = transaction.isRunning();
                    transaction.setPaused(true);
                    transaction.cancelTransaction();
                }
            }
            if (fShareFile != null && fShareFile.status == FileStatus.FINISHED) {
                hasFileFinished = true;
            }

            // Only a file with progress above 0 gets PENDING written through the update that also
            // stores progress.
            if (fShareFile != null && fShareFile.progress > 0) {
                fShareFile.status = FileStatus.PENDING;
                updateFileStatusInDb(fShareFile.fileId, fShareFile.status.getCode(),
                        fShareFile.transactionId, fShareFile.progress);
            }
            // Whenever the file exists, it is set to PENDING and its chat row is rewritten, before
            // the running check below.
            if (fShareFile != null) {
                fShareFile.status = FileStatus.PENDING;
                updateChatWithFile(chatInformation, fShareFile);
            }

            // When the transaction was not running, the list receives PENDING, and the chat row
            // and callback are notified again.
            if (!hasFileFinished && fShareFile != null) {
                //Update file status
                fShareFile.status = FileStatus.PENDING;
                //更新传输中的文件消息
                updateFileStatus(fShareFile.fileId, fShareFile.status.getCode(), "");
                notifyResult(chatInformation, fShareFile);
            }
        }
    }
}
