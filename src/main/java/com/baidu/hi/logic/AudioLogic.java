/*
 * Drives voice-message transfer for chat. It builds AudioTransferTask objects for uploads and
 * downloads, registers them with AudioMessageCache or the "audio" TransferManager, and then
 * handles their outcomes. A resend caches the ChatMessage under its audio md5, so sendAudioMessage
 * can find it by the same md5 once the upload ends, fill in the file id and dispatch it by message
 * type. When a download finishes, its packets are joined into one file under
 * Constant.AUDIO_CACHE_PATH; downloads started with a callback are tracked in downloadCallbacks,
 * also by md5. After a send, a delayed check records up to three chat targets per direction in
 * preferences and may insert a local system message.
 */
package com.baidu.hi.logic;

import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.audio.AudioReport;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.transfer.cache.AudioMessageCache;
import com.baidu.hi.transfer.manager.TransferManager;
import com.baidu.hi.transfer.task.AudioTransferTask;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**.
 * 聊天相关逻辑
 */
public class AudioLogic {

    private static final String TAG = "AudioLogic";

    private static volatile AudioLogic instance = null;

    /**
     * Takes the class lock on every call, so racing first callers still share one instance.
     */
    public static AudioLogic getInstance() {
        synchronized (AudioLogic.class) {
            if (instance == null) {
                instance = new AudioLogic();
            }
        }
        return instance;
    }

    /**
     * Filled lazily by the scheduled task in checkAndSendSystemMsg: key 0 holds comma-separated
     * outbound targets and key 1 inbound ones, mirroring the two-element JSON array kept through
     * PreferenceUtil.
     */
    SparseArray<String> chatTargets;
    private AudioLogic() {
    }

    @AnyThread
    public void clearCache() {
        LogUtil.w(TAG, "clearCacheAudioMessages");
        AudioMessageCache.getInstance().clear();
        TransferManager.forType("audio").clearTasks();
    }

    /**
     * 重新发送语音消息
     * @param sendingMsg
     */
    public void resendAudio(@NonNull ChatMessage sendingMsg, final boolean isRealResend) {
        LogUtil.w(TAG, "resendAudio md5 = " + sendingMsg.getAudioObject().md5);
        // Caching the message under its md5 is what lets sendAudioMessage find it when the upload
        // for this md5 completes.
        AudioMessageCache.getInstance().putMessage(sendingMsg.getAudioObject().md5, sendingMsg);
        AudioObject vo = sendingMsg.getAudioObject();
        AudioTransferTask task = new AudioTransferTask();
        task.fromId = AccountManager.getInstance().getCurrentUser().imid;
        task.toId = sendingMsg.getOppositeUid();
        // Upload task for the current user's local file, with transfer type 1 and status 0, timed
        // from now.
        task.transferType = 1;
        task.type = "audio";
        task.status = 0;
        task.filePath = vo.localPath;
        task.md5 = sendingMsg.getAudioObject().md5;
        task.uploadStartTime = System.currentTimeMillis();
        task.generateSeq();
        task.taskKey = task.buildTaskKey();
        // Only a real resend flags the task as user-triggered and logs it; otherwise it is queued
        // the same way without the flag.
        if (isRealResend) {
            task.extraInfo.setUserTriggered(true);
            KickOutUtil.logResendAudio(
                    AccountManager.getInstance().getCurrentUser().imid + "->" + sendingMsg.getOppositeUid() + "#" + sendingMsg.getAudioObject().md5);
        }
        TransferManager.forType(task.type).addTask(task, true);
    }

    /**.
     * 语音下载
     * @param vo
     */
    public void downloadAudio(AudioObject vo, long oppositeId,
                                           final long fromId, int msgDirection) {
        LogUtil.w(TAG, "downloadAudio md5 = " + vo.md5);
        // Builds a download task from the AudioObject and stores it in AudioMessageCache by md5;
        // if a task for that md5 is already cached, the existing one is kept and this one is
        // dropped.
        AudioTransferTask task = new AudioTransferTask();
        task.fid = vo.fid;
        task.md5 = vo.md5;
        task.fromId = fromId;
        task.toId = oppositeId;
        task.duration = vo.duration;
        task.type = "audio_download";
        task.fileType = vo.type;
        task.formatInfo = vo.formatInfo;
        task.length = vo.fileSize;

        AudioTransferTask pretask = AudioMessageCache.getInstance()
                .getTask(task.md5);

        task.currentCount = 0;
        // totalCount is three times the number of started 7680-byte blocks: a 20000-byte file
        // gives ceil(2.604) = 3 blocks, so 9; a length of 0 gives 0.
        int seq = 3
                * ((int) Math
                .ceil(task.length
                        / 7680.0F));
        task.totalCount = seq;
        task.downloadStartTime = System.currentTimeMillis();

        // Message direction and the chat and opposite ids are carried in extraInfo with the task.
        task.extraInfo.setMsgDirection(msgDirection);
        task.extraInfo.setChatId(fromId);
        task.extraInfo.setOppositeId(oppositeId);
        if (pretask == null) {
            AudioMessageCache.getInstance().putTask(
                    task.md5, task);
        }
    }

    /**
     * Pending user-triggered downloads by md5. An entry sends onDownloadFinished and
     * onDownloadFailed down their callback branch. The synchronized methods here guard it with the
     * instance lock.
     */
    public final HashMap<String, AudioDownloadCallback> downloadCallbacks = new HashMap<>();

    /**
     * 下载语音消息,可指定回调接口.
     * @param vo AudioObject
     * @param fromId fromId
     * @param oppositeId 对端ID
     * @param callback AudioDownloadCallback
     */
    public synchronized void downloadAudioWithCallback(AudioObject vo, final long fromId, long oppositeId, AudioDownloadCallback callback) {
        KickOutUtil.logRedownloadStart(
                fromId + "->" + oppositeId + "#md5=" + vo.md5);
        // While a download for this md5 is pending, a second request is ignored and its callback
        // is never called; the first callback stays.
        if (!downloadCallbacks.keySet().contains(vo.md5)) {
            downloadCallbacks.put(vo.md5, callback);
            LogUtil.i(TAG, "downloadAudio md5 = " + vo.md5);
            AudioTransferTask task = new AudioTransferTask();
            task.fid = vo.fid;
            task.md5 = vo.md5;
            task.fromId = fromId;
            task.toId = oppositeId;
            task.type = "audio_download";
            task.fileType = vo.type;
            task.length = vo.fileSize;

            AudioTransferTask pretask = AudioMessageCache.getInstance().getTask(task.md5);

            task.currentCount = 0;
            // Same count as in downloadAudio, e.g. 9 for 20000 bytes, but this path sets no
            // duration, format info or extraInfo ids.
            int seq = 3 * ((int) Math.ceil(task.length / 7680.0F));
            task.totalCount = seq;
            task.downloadStartTime = System.currentTimeMillis();
            task.extraInfo.setUserTriggered(true);

            if (pretask == null) {
                AudioMessageCache.getInstance().putTask(task.md5, task);
            }
        }
    }

    /**
     * 语音下载失败.
     * @param task
     */
    public synchronized void onDownloadFailed(AudioTransferTask task) {
        if (downloadCallbacks.keySet().contains(task.md5)) {
            LogUtil.i(TAG, "downloadFinishFail redownloadCacheMap");
            // The entry is removed whether or not onRedownload fires, so a later
            // downloadAudioWithCallback for this md5 can start again.
            final AudioDownloadCallback callback = downloadCallbacks.remove(task.md5);
            if (callback != null) {
                final String key = ChatListAdapter.getAudioKey(callback.getChatInformation());
                // The callback only fires when ChatListAdapter.tempText equals the audio key of
                // the callback's chat; otherwise the result is dropped without notice.
                if (ChatListAdapter.tempText.equals(key)) {
                    callback.onRedownload();
                }
            }
            KickOutUtil.logRedownloadFailed("md5=" + task.md5);
        } else {
            LogUtil.i("AttachmentsLogic", "downloadFinishFail md5 = " + task.md5);
            KickOutUtil.logDownloadFailed("md5=" + task.md5);
            // Without a registered callback, the failure is only logged and the task cleared.
            task.clear();
        }



    }

    /**
     * 语音下载完成.
     * @param task
     */
    public synchronized void onDownloadFinished(AudioTransferTask task) {
        if (downloadCallbacks.keySet().contains(task.md5)) {
            // Both branches write the same path: AUDIO_CACHE_PATH, the md5 in upper case, a dot
            // and the file type.
            String path = Constant.AUDIO_CACHE_PATH + task.md5.toUpperCase(Locale.US) + "." + task.fileType;

            File file = new File(path);
            // 删除已存在的旧文件
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.e(TAG, "delete file failed:" + file.getName());
                }
            }

            // A failed delete of the old file is only logged here, and the write still goes ahead.
            FileUtil.createFile(path);
            int size = task.packets.size();
            // Two passes: first sum the packet lengths to size one array, then copy each packet at
            // the running offset in list order, so the order of task.packets is the byte order of
            // the file; packets of 100 and 50 bytes land at offsets 0 and 100 of a 150-byte array.
            int allLen = 0;
            for (int i = 0; i < size; i++) {
                allLen += task.packets.get(i).data.length;
            }

            byte[] totalByte = new byte[allLen];
            int istarts = 0;
            for (int i = 0; i < size; i++) {
                System.arraycopy(task.packets.get(i).data, 0, totalByte, istarts,
                        task.packets.get(i).data.length);
                istarts += task.packets.get(i).data.length;
                // Each packet's data is dropped right after its copy, so the packet buffers can be
                // reclaimed while the joined array exists.
                task.packets.get(i).data = null;
            }

            FileUtil.writeFile(path, totalByte);
            task.clear();

            // Removed and run only after the file is written and the task cleared; onSuccess uses
            // the same tempText check as onRedownload.
            final AudioDownloadCallback callback = downloadCallbacks.remove(task.md5);
            if (callback != null) {
                final String key = ChatListAdapter.getAudioKey(callback.getChatInformation());
                if (ChatListAdapter.tempText.equals(key)) {
                    callback.onSuccess();
                }
            }


            LogUtil.i("AttachmentsLogic", "downloadFinish md5 = " + task.md5);
            KickOutUtil.logRedownloadFinished(
                    "md5=" + task.md5);

            AudioReport.reportDownload(task);

        } else {
            try {
                String path = Constant.AUDIO_CACHE_PATH + task.md5.toUpperCase(Locale.US) + "." + task.fileType;
                File file = new File(path);
                LogUtil.i(TAG, "downloadFinish start path= " + path);
                // The cache folder is made by the first download that ends here.
                file.getParentFile().mkdirs();
                // True only when any old file was removed and a fresh empty file was created; if
                // either step fails, the packets are not written, yet the task is still cleared,
                // logged and reported as finished.
                boolean f = (!file.exists() || file.delete()) && file.createNewFile();
                if (f) {
                    int size = task.packets.size();
                    int allLen = 0;
                    for (int i = 0; i < size; i++) {
                        allLen += task.packets.get(i).data.length;
                    }

                    byte[] totalByte = new byte[allLen];
                    int istarts = 0;
                    for (int i = 0; i < size; i++) {
                        System.arraycopy(task.packets.get(i).data, 0,
                                totalByte, istarts,
                                task.packets.get(i).data.length);
                        istarts += task.packets.get(i).data.length;
                        task.packets.get(i).data = null;
                    }

                    FileUtil.writeFile(path, totalByte);
                }
                task.clear();

                LogUtil.i(TAG, "downloadFinish end file");

                LogUtil.i("AttachmentsLogic", "downloadFinish md5 = " + task.md5);
                KickOutUtil.logDownloadFinished("md5="
                        + task.md5);

                AudioReport.reportDownload(task);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传文件成功后，发送语音消息
     */
    @WorkerThread
    public void sendAudioMessage(AudioTransferTask task) {
        LogUtil.i(TAG, "AUDIONEW::realSendMsg:: seq->" + task.seq + ", fileId="
                + task.fid + ", fileSize=" + task.serverFileSize);

        ChatMessage msg = AudioMessageCache.getInstance()
                .getMessage(task.md5);
        // With no cached message for this md5, nothing is sent; only the cache contents are
        // logged.
        if (msg != null) {
            msg.getAudioObject().fid = task.fid;
            // The server-reported size replaces the local one only when positive; 0 keeps the
            // existing size.
            if (task.serverFileSize > 0) {
                msg.getAudioObject().fileSize = task.serverFileSize;
            }

            // The message is stored with its new fid before it is sent.
            ChatManager.getInstance().updateMessage(msg);

            KickOutUtil.logUploadSuccess(
                    "fid=" + task.fid +
                            "#md5=" + task.md5);

            task.clear();
            // Message type picks the send path: 2 builds group chat info, 6 builds topic chat
            // info, 7 goes through sendSimpleMessage, and any other type is sent as a single chat
            // only when ContactManager3 knows the receiver.
            switch (msg.getMsgType()) {
            case 2:
                ChatInformation cInfo = ChatManager.createGroupChatInformation(task.fromId, msg.getMsgId(), msg);
                ChatManager.getInstance().sendMessage(task.fromId, cInfo, task.toId, cInfo.msgType, false,
                        null);
                break;
            case 6:
                ChatInformation tInfo = ChatManager.createTopicChatInformation(task.fromId, msg.getMsgId(), msg);
                ChatManager.getInstance().sendMessage(task.fromId, tInfo, task.toId, tInfo.msgType, false,
                        null);
                break;
            case 7:
                ChatInformation gInfo = ChatManager.createSingleChatInformation(task.fromId, msg.getMsgId(), msg);
                ChatManager.getInstance().sendSimpleMessage(task.fromId, gInfo, task.toId);
                break;
            default:
                ChatInformation pInfo = ChatManager.createSingleChatInformation(task.fromId, msg.getMsgId(), msg);
                if (ContactManager3.getInstance().getContact(task.toId) != null) {
                    ChatManager.getInstance().sendMessage(task.fromId, pInfo, task.toId, pInfo.msgType,
                            ContactManager3.getInstance().isSpecialContact(pInfo.msgType, task.toId), null);
                }
            }

            // Runs after each dispatch, even when the default case sent nothing; the check itself
            // starts 2000 ms later on TaskExecutor.
            AudioLogic.getInstance().checkAndSendSystemMsg(msg, 2000L);
        } else {
            LogUtil.w(TAG, "uploadSuccessAndSendMsg find " + task.md5 + " Msg Error: "
                    + AudioMessageCache.getInstance().getCacheInfo());
        }
    }


    @AnyThread
    void insertAudioMessage(long chatId, int chatType, int subType) {
        Runnable runnable =  new Runnable() {
            @Override
            public void run() {
                switch (chatType) {
                    case 1:
                        ChatMessage msg = ChatMessage.makeSendMessage(0L,
                                chatId, "", 1,
                                1,
                                subType, 23);
                        long id = MessageDBUtil.forCurrentUser().insertReturningId(msg);
                        LogUtil.d(TAG, "insert success:" + id);
                        // 检查插入结果
                        if (id > 0) {
                            msg.setMsgId(id);
                            MessageBuffer buffer = new MessageBuffer();
                            buffer.setEventType(1);
                            buffer.addMessage(msg);
                            HiApplication.getEventBus().post(buffer);
                        }

                        break;
                    case 2:
                    case 6:
                        GroupLogic.getInstance().addSystemMessage(chatType, chatId, 0L, subType, "");
                        break;
                }
            }
        };
        // Off the main thread the work runs at once on the caller's thread; on the main thread it
        // moves to TaskExecutor, so the database insert never runs on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runnable.run();
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    @NonNull
    String getTargetKey(ChatMessage originMsg) {
        // Group or topic messages are keyed by group id and others by opposite uid, as a decimal
        // string that checkAndSendSystemMsg parses back with Long.parseLong.
        return originMsg.isGroupOrTopic() ? String.valueOf(originMsg.getGroupId()) : String.valueOf(originMsg.getOppositeUid());
    }

    @AnyThread
    private synchronized void checkAndSendSystemMsg(final ChatMessage originMsg, long delayMillis) {
        if (originMsg != null && originMsg.getAudioObject() != null && originMsg.getMsgType() != 7) {
            if(!originMsg.isInbound() && !originMsg.getAudioObject().isMixAudio()){
                LogUtil.d(TAG, "checkAndSendAudioSystemMsg: not mix audio msg give up");
                return;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (chatTargets == null) {
                        chatTargets = new SparseArray<String>();
                        // Preferences are read once, on first run; unless they hold exactly two
                        // entries, both lists start empty.
                        JSONArray jsonArray = JSON.parseArray(PreferenceUtil.getAudioSystemMsgTargets());
                        if (jsonArray != null && jsonArray.size() == 2) {
                            chatTargets.put(0, jsonArray.getString(0));
                            chatTargets.put(1, jsonArray.getString(1));
                        } else {
                            chatTargets.put(0, "");
                            chatTargets.put(1, "");
                        }
                    }

                    final String target = getTargetKey(originMsg);
                    final int key;
                    if (originMsg.isInbound()) {
                        //inbound
                        key = 1;
                    } else {
                        //outbound
                        key = 0;
                    }
                    String targets = chatTargets.get(key, "");
                    LogUtil.w(TAG, "checkAndSendAudioSystemMsg: target="+target+", value="+targets+", key="+key+", [0]="+chatTargets.get(0)+", [1]="+chatTargets.get(1));
                    // Each direction keeps at most three targets: with "1,2" there are two
                    // entries, so "3" is appended; with "1,2,3" nothing more is added or inserted.
                    if(targets.split(",").length < 3) {
                        // A target already in the list is skipped, so a chat triggers the system
                        // message at most once while it stays listed.
                        if (!Arrays.asList(targets.split(",")).contains(target)) {
                            if (TextUtils.isEmpty(targets)) {
                                targets = target;
                            } else {
                                targets = targets + "," + target;
                            }
                            chatTargets.put(key, targets);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.add(chatTargets.get(0));
                            jsonArray.add(chatTargets.get(1));
                            // Both directions are saved together as a two-element JSON array, the
                            // same shape the loader expects.
                            PreferenceUtil.setAudioSystemMsgTargets(jsonArray.toJSONString());
                            // Inbound messages only record the target; an outbound message also
                            // inserts the subtype-32 system message into that chat.
                            if (!originMsg.isInbound()) {
                                insertAudioMessage(Long.parseLong(target), originMsg.getMsgType(), 32);
                            }
                        } else {
                            LogUtil.d(TAG, "checkAndSendAudioSystemMsg: uid exist:" + target);
                        }
                    }

                }
            };
            TaskExecutor.getInstance().schedule(runnable, delayMillis);
        }
    }


    /**
     * Used by downloadAudioWithCallback; getChatInformation supplies the chat whose audio key must
     * match ChatListAdapter.tempText before onSuccess or onRedownload is called.
     */
    public interface AudioDownloadCallback {
        ChatInformation getChatInformation();
        void onSuccess();
        void onRedownload();
    }

}
