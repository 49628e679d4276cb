/*
 * Registers with the network dispatcher to learn the image server's address from "imagesvr:"
 * responses; every transfer fails until that address is known. The public methods queue work on
 * TaskExecutor. fetchNow and upload build little-endian request bodies, and exchange opens one
 * MINA session, authorises, sends the request and waits for its answer. The shared connector's
 * handler drops each decoded packet into that session's own queue. The connector is created lazily
 * and torn down by release.
 */
package com.baidu.hi.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ImageServerResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.ImageResult;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;
import com.baidu.hi.imageloader.request.ImageRequest2;
import com.baidu.hi.listener.ImageListener;
import com.baidu.hi.listener.UploadImageListener;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Sends images to and fetches them from the image server, whose address the IM server hands out
 * ("imagesvr"). Each transfer is one connection: authorise with the uid, one request, one answer.
 * Requests: 2 authorise (uid), 37 upload (md5, kind, extension, bytes), 40 fetch an image and 47 its
 * thumbnail (name, kind); answers carry the request's command with the top bit set, a status 0 on
 * success, and the bytes. Fetched images go to the folder of their kind, under their name.
 */
public class ImageCacheManager implements CommandListener {
    private static final String TAG = "ImageCacheManager";
    private static final short AUTH = 2;
    private static final short UPLOAD = 37;
    private static final short DOWNLOAD = 40;
    private static final short DOWNLOAD_THUMBNAIL = 47;
    /**
     * In milliseconds, used for the connect, the connect await and each answer wait, so one
     * transfer can wait about 30 + 30 + 30 = 90 s in the worst case.
     */
    private static final long TIMEOUT = 30000;

    private static volatile ImageCacheManager instance;

    /**
     * Shared by all sessions so every request gets a distinct, rising number; answers are matched
     * by command, not by this number.
     */
    private final AtomicInteger seq = new AtomicInteger();
    private NioSocketConnector connector;
    /**
     * volatile because the address is written on the dispatcher's thread and read on executor
     * threads.
     */
    private volatile String serverIp;
    private volatile int serverPort;

    private ImageCacheManager() {
        // Registration happens in the constructor, so server addresses sent before the first
        // getInstance call are not seen.
        NetworkManager.getInstance().getDispatcher().addListener(this);
    }

    public static ImageCacheManager getInstance() {
        // Double-checked locking; it relies on instance being volatile.
        if (instance == null) {
            synchronized (ImageCacheManager.class) {
                if (instance == null) {
                    instance = new ImageCacheManager();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getCommandNames() {
        return Collections.singletonList("imagesvr:");
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        // Invalid responses leave the previous address in place.
        if (response instanceof ImageServerResponse && ((ImageServerResponse) response).isValid()) {
            serverIp = ((ImageServerResponse) response).getIp();
            serverPort = ((ImageServerResponse) response).getPort();
            LogUtil.i(TAG, "image server " + serverIp + ":" + serverPort);
        }
    }

    public void setFullImage(Photo photo, boolean fullImage) {
        photo.isFullImage = fullImage;
    }

    public void uploadImage(final String path, final ChatInformation chat, final ImageListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String md5 = upload(path);
                String ext = FileUtil.getExtension(path);
                if (chat != null) {
                    // sentStatus becomes 1 on success and 0 on failure, and is set before the
                    // listener hears of it.
                    chat.sentStatus = md5 != null ? 1 : 0;
                }
                if (listener != null) {
                    // Result 1 with the md5 on success, or 0 with a null md5 on failure; the
                    // extension comes from the path either way.
                    listener.onUploadResult(md5 != null ? 1 : 0, md5, path, ext);
                    if (chat != null) {
                        listener.onMessageStatus(chat);
                    }
                }
            }
        });
    }

    /**
     * As the other uploadImage, for callers that only want the chat message back; showProgress is
     * accepted for their sake, the upload reports no progress.
     */
    public void uploadImage(final String path, final ChatInformation chat, final UploadImageListener listener,
                            boolean showProgress) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other overload, chat and listener are used without null checks here.
                if (upload(path) != null) {
                    chat.sentStatus = 1;
                    listener.onSuccess(chat);
                } else {
                    listener.onFailure(-1, "upload failed");
                }
            }
        });
    }

    public void downloadImage(ImageRequest2 request, ImageResponseCallback callback) {
        // downloadImage, downloadHeadIcon, downloadSticker and downloadLocalThumb all send command
        // 40; the folder the file lands in depends only on imageType, through localFile.
        fetch(DOWNLOAD, request, callback);
    }

    public void downloadHeadIcon(ImageRequest2 request, ImageResponseCallback callback) {
        fetch(DOWNLOAD, request, callback);
    }

    public void downloadSticker(ImageRequest2 request, ImageResponseCallback callback) {
        fetch(DOWNLOAD, request, callback);
    }

    public void downloadThumbnail(ImageRequest2 request, ImageResponseCallback callback) {
        fetch(DOWNLOAD_THUMBNAIL, request, callback);
    }

    /** The big picture of the picture viewer (type 3, LOCAL_IMAGE_DIR): the image itself. */
    public void downloadLocalThumb(ImageRequest2 request, ImageResponseCallback callback) {
        fetch(DOWNLOAD, request, callback);
    }

    /**
     * The image as a bitmap: from its local file, fetched first when missing.
     */
    public void loadImage(final ImageRequest2 request, final com.baidu.hi.imageloader.callback.ImageResponse callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File file = localFile(request);
                // The fetch runs in this same thread and passes no callback, so the exists check
                // below sees the saved file at once.
                if (!file.exists() && request.download) {
                    fetchNow(DOWNLOAD, request, null);
                }
                // Null when the file is still missing or can't be decoded; the callback gets a
                // result either way.
                Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                callback.onImageResponse(new ImageResult(request, bitmap));
            }
        });
    }

    /**
     * Synchronized with connector(), so the next exchange after a release builds a fresh
     * connector.
     */
    public synchronized void release() {
        if (connector != null) {
            connector.dispose();
            connector = null;
        }
    }

    private void fetch(final short command, final ImageRequest2 request, final ImageResponseCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                fetchNow(command, request, callback);
            }
        });
    }

    private void fetchNow(short command, ImageRequest2 request, ImageResponseCallback callback) {
        ImageTask task = new ImageTask(request.imageName, null, null, request.targetId, 0);
        // 0 for fetches, matching the 1 that upload sets.
        task.upOrDown = 0;
        task.request = request;
        task.response = callback;
        // 36 bytes: the name truncated or zero-padded to 32 bytes, then the type as a 4-byte int;
        // for example, "a.jpg" gives 5 name bytes followed by 27 zeros.
        ByteBuffer body = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        body.put(fixed(request.imageName, 32)).putInt(request.imageType);
        ImagePacket answer = exchange(task, command, body.array());
        boolean ok = false;
        // Success needs an answer, a non-empty body and status 0; anything else skips the save and
        // reports failure.
        if (answer != null && answer.body.length > 0 && status(answer) == 0) {
            try {
                File file = localFile(request);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Overwrites any earlier file of the same name.
                Files.write(file.toPath(), answer.body);
                ok = true;
            } catch (Exception e) {
                LogUtil.e(TAG, "save " + request, e);
            }
        }
        if (callback != null) {
            // 1 with 100 when saved, -1 with 0 otherwise.
            ImageResponse response = new ImageResponse(ok ? 1 : -1, ok ? 100 : 0);
            response.setRequest(request);
            callback.onImageResponse(response);
        }
    }

    /**
     * Stores the file on the server under its md5; the md5, or null on failure.
     */
    private String upload(String path) {
        String md5 = FileUtil.getFileMd5(path);
        // Without an md5 no file is read and no connection is made.
        if (md5 == null) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            // 52 header bytes: 32 for the md5, 4 for the int 1, and 16 for the extension, then the
            // whole file, held in memory; a 1000-byte file gives a 1052-byte body.
            ByteBuffer body = ByteBuffer.allocate(52 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            body.put(fixed(md5, 32)).putInt(1).put(fixed(FileUtil.getExtension(path), 16)).put(data);
            ImageTask task = new ImageTask(md5, FileUtil.getExtension(path), path, 0, 0);
            task.upOrDown = 1;
            ImagePacket answer = exchange(task, UPLOAD, body.array());
            // Only the status is checked; the answer's body is ignored for uploads.
            return answer != null && status(answer) == 0 ? md5 : null;
        } catch (Exception e) {
            LogUtil.e(TAG, "upload " + path, e);
            return null;
        }
    }

    /**
     * Reads imageInfo first, then thumbnailInfo; -1 when neither is present, which callers treat
     * as failure.
     */
    private static int status(ImagePacket answer) {
        if (answer.imageInfo != null) {
            return answer.imageInfo.status;
        }
        return answer.thumbnailInfo != null ? answer.thumbnailInfo.status : -1;
    }

    /**
     * Connects, authorises, sends one request and waits for its answer; null when any step fails.
     */
    private ImagePacket exchange(ImageTask task, short command, byte[] body) {
        // Fails at once, without connecting, while no address has been received.
        if (TextUtils.isEmpty(serverIp) || serverPort <= 0) {
            LogUtil.e(TAG, "no image server address");
            return null;
        }
        IoSession session = null;
        try {
            ConnectFuture future = connector().connect(new InetSocketAddress(serverIp, serverPort));
            // await returns false on timeout, and isConnected is false when the connection attempt
            // failed.
            if (!future.await(TIMEOUT) || !future.isConnected()) {
                return null;
            }
            session = future.getSession();
            // The "answers" attribute is how the shared handler in connector() finds this
            // session's queue.
            session.setAttribute("image", new ImageSession(task));
            BlockingQueue<ImagePacket> answers = new LinkedBlockingQueue<>();
            session.setAttribute("answers", answers);
            long uid = AccountManager.getInstance().getCurrentImid();
            // The auth body is the uid as an 8-byte little-endian long; the header carries the uid
            // too.
            ImagePacket auth = send(session, answers, AUTH, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(uid).array(), uid);
            // A missing or mismatched auth answer ends the exchange before the request is sent.
            if (auth == null) {
                return null;
            }
            return send(session, answers, command, body, uid);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (session != null) {
                // The session is closed in every outcome, including early returns and exceptions.
                session.closeNow();
            }
        }
    }

    private ImagePacket send(IoSession session, BlockingQueue<ImagePacket> answers, short command, byte[] body, long uid)
            throws InterruptedException {
        RequestHeaderParser.RequestHeader header = new RequestHeaderParser.RequestHeader();
        header.command = command;
        header.seq = seq.incrementAndGet();
        header.uid = uid;
        session.write(new ImagePacket(header, null, null, body));
        // Waits up to TIMEOUT; the queue belongs to this session only, so answers from other
        // transfers can't land here.
        ImagePacket answer = answers.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        // The answer must carry the request's command with the top bit set, for example 37 |
        // 0x8000 = 0x8025; the cast to short is needed because header.command is a short, and the
        // int value would never be equal.
        return answer != null && answer.header.command == (short) (command | 0x8000) ? answer : null;
    }

    private synchronized NioSocketConnector connector() {
        if (connector == null) {
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(TIMEOUT);
            // The codec filter turns raw bytes into ImagePacket objects and back for every
            // session.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodecFactory()));
            connector.setHandler(new IoHandlerAdapter() {
                @Override
                @SuppressWarnings("unchecked")
                public void messageReceived(IoSession session, Object message) {
                    // One handler serves all sessions; packets reaching a session without a queue,
                    // or packets of another type, are dropped.
                    Object answers = session.getAttribute("answers");
                    if (answers instanceof BlockingQueue && message instanceof ImagePacket) {
                        ((BlockingQueue<ImagePacket>) answers).offer((ImagePacket) message);
                    }
                }
            });
        }
        return connector;
    }

    private static File localFile(ImageRequest2 request) {
        String dir;
        // Types 3, 4, 5, 8, 6 and 9 each pick their own folder, with 6 and 9 sharing the sticker
        // folder; any other type goes to PICTURE_DIR, always under the image's name.
        switch (request.imageType) {
            case 3:
                dir = Constant.LOCAL_IMAGE_DIR;
                break;
            case 4:
                dir = Constant.HEAD_ICON_DIR;
                break;
            case 5:
                dir = Constant.THUMBNAIL_DIR;
                break;
            case 6:
            case 9:
                dir = Constant.STICKER_DIR;
                break;
            case 8:
                dir = Constant.MISC_IMAGE_DIR;
                break;
            default:
                dir = Constant.PICTURE_DIR;
                break;
        }
        return new File(dir, request.imageName);
    }

    /**
     * Encodes the text as US-ASCII, so other characters become '?', then truncates or zero-pads it
     * to length; "png" into 16 bytes gives 3 bytes and 13 zeros, and null gives all zeros.
     */
    private static byte[] fixed(String text, int length) {
        byte[] out = new byte[length];
        if (text != null) {
            byte[] b = text.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, out, 0, Math.min(b.length, length));
        }
        return out;
    }
}
