/*
 * Callers fill the public fields and pick transferType, and run() then does the whole transfer
 * synchronously on its thread. Status moves from STATUS_WAITING to STATUS_RUNNING and then to
 * STATUS_DONE or STATUS_FAILED. cancel() sets a volatile flag that is checked between network
 * steps, and it stops whatever BosLoader runningLoader holds at that moment. Failures call clear()
 * so the task leaves AudioMessageCache. Successes go to AudioLogic with their results set: fid and
 * serverFileSize for uploads, packets and currentCount for downloads.
 */
package com.baidu.hi.transfer.task;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadLoader;
import com.baidu.hi.file.bos.response.BosUploadResponse;
import com.baidu.hi.file.bos.task.BosUploadTask;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.loader.FileSignLoader;
import com.baidu.hi.file.fileshare.loader.GetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.NotifyUploadLoader;
import com.baidu.hi.file.fileshare.loader.ShareFileLoader;
import com.baidu.hi.file.fileshare.processor.FileSignProcessor;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.response.FileSignResponse;
import com.baidu.hi.file.fileshare.response.GetUploadSignResponse;
import com.baidu.hi.file.fileshare.task.GetUploadSignTask;
import com.baidu.hi.file.fileshare.task.NotifyUploadTask;
import com.baidu.hi.file.fileshare.task.ShareFileTask;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.transfer.cache.AudioMessageCache;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * One voice file going through the file-share service: an upload (transferType UPLOAD) asks for
 * an upload signature, stores the file in object storage, reports it stored and shares it with
 * the receiver, then hands the fid to AudioLogic.sendAudioMessage; a download asks for a
 * download signature and fetches the file in Range requests of PACKET_SIZE bytes into packets,
 * then hands them to AudioLogic.onDownloadFinished (or onDownloadFailed).
 */
public class AudioTransferTask implements Runnable {
    private static final String TAG = "AudioTransferTask";
    public static final int UPLOAD = 1;
    public static final int DOWNLOAD = 0;
    /** Three packets make one 7680-byte block of the voice file. */
    public static final int PACKET_SIZE = 7680 / 3;
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    /**
     * A process-wide counter; the first generateSeq() gives 1, and seq stays 0 until it is called.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** What the chat knows of a transfer besides the file. */
    public static class ExtraInfo {
        /**
         * In this class only msgDirection reaches the network (the download sign request); the
         * other fields appear only in log lines through toString.
         */
        private boolean userTriggered;
        private int msgDirection;
        private long chatId;
        private long oppositeId;

        public void setUserTriggered(boolean userTriggered) {
            this.userTriggered = userTriggered;
        }

        public void setMsgDirection(int msgDirection) {
            this.msgDirection = msgDirection;
        }

        public void setChatId(long chatId) {
            this.chatId = chatId;
        }

        public void setOppositeId(long oppositeId) {
            this.oppositeId = oppositeId;
        }

        @Override
        public String toString() {
            return "{user=" + userTriggered + ", direction=" + msgDirection + ", chat=" + chatId + ", opposite=" + oppositeId + "}";
        }
    }

    /** One fetched piece of the file. */
    public static class Packet {
        public final int offset;
        public byte[] data;

        Packet(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }
    }

    public String md5;
    public String fid;
    public long fromId;
    public long toId;
    public String type;
    public String fileType;
    public String formatInfo;
    public String filePath;
    public long length;
    public long serverFileSize;
    public int duration;
    public int transferType = DOWNLOAD;
    public int status = STATUS_WAITING;
    public int seq;
    public String taskKey;
    public int currentCount;
    public int totalCount;
    public long uploadStartTime;
    public long downloadStartTime;
    public final ExtraInfo extraInfo = new ExtraInfo();
    public final List<Packet> packets = new ArrayList<>();

    /**
     * Volatile so the transfer thread sees a cancel() made from another thread between its steps.
     */
    private volatile boolean canceled;
    /**
     * Set only around the object-storage upload and each packet fetch, so cancel() can interrupt
     * those; the sign, notify and share requests cannot be reached from here.
     */
    private volatile BosLoader runningLoader;

    public void generateSeq() {
        seq = SEQ.incrementAndGet();
    }

    public String buildTaskKey() {
        // The key holds seq, so call generateSeq() first or every key ends in "#0"; two tasks for
        // the same file and peers match only when their seq is the same.
        return type + ":" + fromId + "->" + toId + "#" + md5 + "#" + seq;
    }

    /** Lets go of the fetched packets and of this task's entry in the cache. */
    public void clear() {
        packets.clear();
        // remove() drops the cache entry only if it still points to this task, so a newer task for
        // the same md5 survives; for an upload it also forgets the waiting message.
        if (md5 != null) {
            AudioMessageCache.getInstance().remove(md5, this);
        }
    }

    public void cancel() {
        canceled = true;
        BosLoader loader = runningLoader;
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    public void run() {
        status = STATUS_RUNNING;
        if (transferType == UPLOAD) {
            upload();
        } else {
            download();
        }
    }

    private void upload() {
        ChatMessage message = AudioMessageCache.getInstance().getMessage(md5);
        int targetType = message != null ? message.getMsgType() : 1;
        String error = uploadFile(targetType);
        if (error == null) {
            status = STATUS_DONE;
            AudioLogic.getInstance().sendAudioMessage(this);
            return;
        }
        status = STATUS_FAILED;
        LogUtil.e(TAG, "upload " + taskKey + " failed: " + error + " " + extraInfo);
        // The sent status changes only when the message is still cached and its chat information
        // is found; otherwise only the log line and clear() happen.
        if (message != null) {
            ChatInformation info = ChatManager.getInstance().getChatInformation(message.getMsgId(), message.getMsgType());
            if (info != null) {
                ChatManager.getInstance().updateSentStatus(info, 6);
            }
        }
        clear();
    }

    /** Null when the file is stored and shared, else what went wrong. */
    private String uploadFile(int targetType) {
        File file = filePath == null ? null : new File(filePath);
        // The hash is computed only for an existing file, and an empty file fails like a missing
        // one, before any request.
        BosFileUtil.FileHashInfo hash = file != null && file.exists() ? BosFileUtil.getFileHashInfo(filePath) : null;
        if (hash == null || hash.size <= 0) {
            return "no file " + filePath;
        }
        String name = FileUtil.getFileName(filePath);
        GetUploadSignLoader signLoader = new GetUploadSignLoader(0, name, hash.size, hash.md5, hash.bmd5,
                BosHostConfig.getBosHost(), toId, targetType);
        GetUploadSignResponse sign = (GetUploadSignResponse) new GetUploadSignTask(signLoader).getResult();
        // The sign request cannot be interrupted, so a cancel during it is noticed only here,
        // after it returns.
        if (canceled) {
            return "canceled";
        }
        // Three answers are usable. OK goes on to store and report the file, while FAST_UPLOAD and
        // FILE_EXIST skip both and go straight to sharing the fid.
        if (sign.fid == null || (sign.respCode != FShareRespCode.OK && sign.respCode != FShareRespCode.FAST_UPLOAD
                && sign.respCode != FShareRespCode.FILE_EXIST)) {
            return "upload sign " + sign.respCode;
        }
        if (sign.respCode == FShareRespCode.OK) {
            if (sign.url == null || sign.sign == null) {
                return "upload sign without url";
            }
            BosUploadLoader uploader = new BosUploadLoader(file, BosHostConfig.getBosUrl() + sign.url, hash.size,
                    hash.bmd5, sign.sign);
            // Published before the blocking upload so cancel() can stop it, then cleared so a
            // later cancel does not touch a finished loader.
            runningLoader = uploader;
            BosUploadResponse stored = (BosUploadResponse) new BosUploadTask(uploader).getResult();
            runningLoader = null;
            if (stored.respCode != BosRespCode.SUCCESS) {
                return "store " + stored.respCode;
            }
            FShareResponse notified = (FShareResponse) new NotifyUploadTask(
                    new NotifyUploadLoader(sign.fid, toId, targetType)).getResult();
            if (notified.respCode != FShareRespCode.OK) {
                return "notify " + notified.respCode;
            }
        }
        // Every accepted sign answer ends in sharing the fid with toId.
        FShareFile shared = new FShareFile();
        shared.fileId = sign.fid;
        shared.fileName = name;
        shared.fileSize = hash.size;
        shared.targetId = toId;
        shared.targetType = targetType;
        FShareResponse share = (FShareResponse) new ShareFileTask(new ShareFileLoader(shared)).getResult();
        if (share.respCode != FShareRespCode.OK) {
            return "share " + share.respCode;
        }
        // fid and serverFileSize change only after sharing succeeds, so a failed upload leaves
        // them as they were.
        fid = sign.fid;
        serverFileSize = hash.size;
        return null;
    }

    private void download() {
        if (fetch()) {
            status = STATUS_DONE;
            AudioLogic.getInstance().onDownloadFinished(this);
        } else {
            status = STATUS_FAILED;
            LogUtil.e(TAG, "download " + md5 + " failed " + extraInfo);
            // Out of the cache first, so the redownload the failure may ask for can start.
            clear();
            AudioLogic.getInstance().onDownloadFailed(this);
        }
    }

    private boolean fetch() {
        // Without a fid the download fails before any request.
        if (fid == null) {
            return false;
        }
        FileSignLoader signLoader = new FileSignLoader(fromId, 0, fid, 0, BosHostConfig.getBosHost(), toId,
                extraInfo.msgDirection);
        FileSignResponse sign = (FileSignResponse) new FileSignProcessor(signLoader).getResult();
        // Cancel is checked once the sign request returns, and a missing url also fails, because
        // every packet is fetched from it.
        if (canceled || sign.respCode != FShareRespCode.OK || sign.url == null) {
            return false;
        }
        String url = BosHostConfig.getBosUrl() + sign.url;
        // Emptied so a second run() does not append to the packets of an earlier one.
        packets.clear();
        int offset = 0;
        // With a known length, the loop runs until offset reaches it. With length 0 or less, it
        // runs once and fetches the whole file with no Range header (size -1).
        while (length <= 0 || offset < length) {
            // For length 6000, the sizes are 2560, 2560 and 880 at offsets 0, 2560 and 5120.
            int size = length <= 0 ? -1 : (int) Math.min(PACKET_SIZE, length - offset);
            PacketLoader loader = new PacketLoader(url, sign.sign, offset, size);
            // Starting at NETWORK_ERROR forces the first try. Up to three tries are made, repeated
            // only on NETWORK_ERROR or TIMEOUT. If a cancel comes before the first try, the code
            // stays NETWORK_ERROR and the download fails.
            int code = BosLoader.NETWORK_ERROR;
            for (int tries = 0; tries < 3 && !canceled
                    && (code == BosLoader.NETWORK_ERROR || code == BosLoader.TIMEOUT); tries++) {
                runningLoader = loader;
                code = loader.load(null);
            }
            runningLoader = null;
            // 200 (whole body) and 206 (partial content) are accepted; any other final code, or no
            // data read, fails the whole download.
            if ((code != 200 && code != 206) || loader.data == null) {
                return false;
            }
            packets.add(new Packet(offset, loader.data));
            currentCount++;
            // offset moves by the bytes actually received. A short answer is followed by a request
            // for the rest, and a 200 body covering the whole file ends the loop at once.
            offset += loader.data.length;
            // An empty body stops the loop, which would otherwise ask for the same offset forever.
            if (size < 0 || loader.data.length == 0) {
                break;
            }
        }
        return true;
    }

    /** Fetches size bytes from offset of the stored voice file (the whole file for size -1). */
    private static class PacketLoader extends BosLoader {
        private final int offset;
        private final int size;
        byte[] data;

        PacketLoader(String url, String sign, int offset, int size) {
            super(url, sign);
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected Request buildRequest(Request.Builder builder, BosProgressListener listener) {
            if (size > 0) {
                // The Range end is inclusive: offset 2560 with size 2560 asks for bytes=2560-5119.
                builder.header("Range", "bytes=" + offset + "-" + (offset + size - 1));
            }
            return builder.get().build();
        }

        @Override
        protected void readResponse(Response response, BosProgressListener listener) throws IOException {
            // The whole body is read into data, and the finally closes the response even when
            // reading fails, leaving data null, which fetch() rejects.
            try {
                data = response.body().bytes();
            } finally {
                response.close();
            }
        }
    }
}
