package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.EmotionPackageDao;
import com.baidu.hi.download.DownloadItem;
import com.baidu.hi.download.DownloadListener;
import com.baidu.hi.download.DownloadManager;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.entity.EmotionPageEntity;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The user's stickers: custom faces (images the user added, kept in the custom face folder under
 * the md5 of their content, at most 400) and the packages of the sticker store (emotion_package
 * rows; status 0 not downloaded, 1 downloading, 2 installing, 3 installed into the package's
 * folder). UI event 458754 asks the sticker lists to reload.
 */
public final class CustomFaceManager {

    private static final String TAG = "CustomFaceManager";
    private static final String CFACE_DIR = Constant.STICKER_DIR + "cface/";
    private static final int MAX_CFACES = 400;
    /** Result codes of an add: already there, limit reached, other failure. */
    private static final int DUPLICATE = 200, LIMIT = 201, FAILED = -1;

    /** The custom faces, oldest first (the custom face page of the panel). */
    public static final List<ChatImageEntity> customFaces = new CopyOnWriteArrayList<>();
    /** The stickers of each installed package, by package id. */
    public static final SparseArray<List<ChatImageEntity>> remotePackageFaces = new SparseArray<>();

    private static final CustomFaceManager INSTANCE = new CustomFaceManager();

    private final List<EmotionPageEntity> pages = new ArrayList<>();
    private final List<DownloadProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final DownloadManager downloads = new DownloadManager(TransactionRunner.getInstance());

    public interface CfaceAddCallback {
        void onSuccess();

        /** resultCode: 200 already added, 201 limit reached, 707 network, else failed. */
        void onFailure(int resultCode);
    }

    public interface DownloadProgressListener {
        void onProgressChanged(int emotionId, int percent);
    }

    private CustomFaceManager() {
        reload(null);
    }

    public static CustomFaceManager getInstance() {
        return INSTANCE;
    }

    /** Adds the image of a chat message. */
    public void addCustomFace(ChatInformation info, CfaceAddCallback callback) {
        addCustomFace(imagePath(info), info, "", "", "", callback);
    }

    /** Adds an image file (size: its length, 0 fails). */
    public void addCustomFace(String path, long size, CfaceAddCallback callback) {
        if (size <= 0) {
            callback.onFailure(FAILED);
            return;
        }
        addCustomFace(path, null, "", "", "", callback);
    }

    /**
     * Adds an image file; info, when given, is the message it was shown from. groupId, templateId
     * and expressionId name the store sticker it is (empty for any other image).
     */
    public void addCustomFace(String path, ChatInformation info, String groupId, String templateId,
                              String expressionId, CfaceAddCallback callback) {
        if ((path == null || !new File(path).isFile()) && info != null) {
            path = imagePath(info);
        }
        int result = add(path);
        if (result == 0) {
            UIEvent.getInstance().sendEvent(458754);
            callback.onSuccess();
        } else {
            callback.onFailure(result);
        }
    }

    /** Adds the photos chosen for stickers, then closes the picker. */
    public void addPhotos(final Activity activity, final Photo[] photos) {
        int added = 0;
        int result = 0;
        for (Photo photo : photos) {
            int r = add(photo.path);
            if (r == 0) {
                added++;
            } else {
                result = r;
            }
        }
        if (added > 0) {
            UIEvent.getInstance().sendEvent(458754);
        }
        ToastUtil.showToast(result == 0 ? R.string.cface_add_loading_suc
                : result == DUPLICATE && added == 0 ? R.string.cface_add_duplicate
                : result == LIMIT ? R.string.cface_max_add_limit : R.string.cface_add_loading_fail);
        activity.finish();
    }

    /** Copies the image into the custom face folder: 0 done, else DUPLICATE, LIMIT or FAILED. */
    private synchronized int add(String path) {
        if (path == null || !new File(path).isFile()) {
            return FAILED;
        }
        String md5 = FileUtil.getFileMd5(path);
        for (ChatImageEntity face : customFaces) {
            if (md5 != null && md5.equals(face.getMd5())) {
                return DUPLICATE;
            }
        }
        if (customFaces.size() >= MAX_CFACES) {
            return LIMIT;
        }
        // A sticker's stored name carries its size after the extension ("name.gif;w;h").
        String ext = FileUtil.getExtension(path).split(";")[0];
        String target = CFACE_DIR + md5 + (ext.isEmpty() ? "" : "." + ext);
        new File(CFACE_DIR).mkdirs();
        if (md5 == null || BitmapUtils.copyFile(path, target) != 1) {
            return FAILED;
        }
        customFaces.add(customFace(new File(target)));
        return 0;
    }

    /** The stored copy of a message's image, the largest there is. */
    private static String imagePath(ChatInformation info) {
        if (info.isType30To32()) {
            // A sticker's picture, as its row loaded it (ImageLoader.loadStickerImage, by the message's path).
            return Constant.STICKER_DIR + info.getPreviewUrl();
        }
        String name = info.getLocalPath();
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (new File(name).isFile()) {
            return name;
        }
        for (String dir : new String[]{Constant.ORIGINAL_IMAGE_DIR, Constant.LOCAL_IMAGE_DIR,
                Constant.SMALL_IMAGE_DIR, Constant.THUMB_IMAGE_DIR}) {
            if (new File(dir + name).isFile()) {
                return dir + name;
            }
        }
        return null;
    }

    private static ChatImageEntity face(File file, int packageId) {
        ChatImageEntity face = new ChatImageEntity();
        face.setName(file.getName());
        face.setPackageId(packageId);
        face.setMd5(FileUtil.getNameWithoutExtension(file.getName()));
        face.setType(FileUtil.getExtension(file.getName()));
        face.setSize(file.length());
        face.localPath = file.getAbsolutePath();
        face.isGif = file.getName().toLowerCase().endsWith(".gif");
        face.isCustomFace = packageId == 0;
        face.isRemote = packageId != 0;
        face.emotionId = String.valueOf(packageId);
        return face;
    }

    /** A custom face, its picture also kept where the panel's cell reads it (the grid sticker folder, md5 + ".png"). */
    private static ChatImageEntity customFace(File file) {
        ChatImageEntity face = face(file, 0);
        File cell = new File(Constant.GRID_STICKER_DIR, face.getMd5() + ".png");
        if (!cell.isFile()) {
            new File(Constant.GRID_STICKER_DIR).mkdirs();
            BitmapUtils.copyFile(file.getPath(), cell.getPath());
        }
        return face;
    }

    private static List<File> files(String dir) {
        File[] files = new File(dir).listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    list.add(f);
                }
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        return list;
    }

    /**
     * Reads the custom faces and the installed packages from their folders again and rebuilds the
     * panel's pages: default emoji, two asset emoji sets, custom faces, then one per package.
     */
    public synchronized void reload(Context context) {
        customFaces.clear();
        for (File f : files(CFACE_DIR)) {
            customFaces.add(customFace(f));
        }
        remotePackageFaces.clear();
        pages.clear();
        for (int i = 0; i < 4; i++) {
            EmotionPageEntity page = new EmotionPageEntity();
            page.position = i;
            page.isEmoji = i < 3;
            page.isCface = i == 3;
            pages.add(page);
        }
        for (EmotionPackage p : getEmotionPackages()) {
            List<ChatImageEntity> faces = new ArrayList<>();
            for (File f : files(ExpressionHelper.getExpressionDir(p.emotionId))) {
                faces.add(face(f, p.emotionId));
            }
            remotePackageFaces.put(p.emotionId, faces);
            EmotionPageEntity page = new EmotionPageEntity();
            page.id = p.emotionId;
            page.name = p.name;
            page.thumbUrl = p.thumbnail;
            page.isRemote = true;
            page.position = pages.size();
            page.packageIndex = pages.size() - 4;
            pages.add(page);
        }
    }

    public List<EmotionPageEntity> getEmotionPages() {
        return pages;
    }

    /** The installed packages, in the user's order. */
    public List<EmotionPackage> getEmotionPackages() {
        List<EmotionPackage> list = new ArrayList<>();
        EmotionPackageDao dao = dao();
        if (dao != null) {
            for (EmotionPackage p : dao.queryList("status=?", new String[]{"3"}, "sort_order")) {
                list.add(p);
            }
        }
        return list;
    }

    /** Every stored package, by id. */
    public SparseArray<EmotionPackage> getLocalEmotionPackages() {
        SparseArray<EmotionPackage> map = new SparseArray<>();
        EmotionPackageDao dao = dao();
        if (dao != null) {
            for (EmotionPackage p : dao.queryList(null, null, null)) {
                map.put(p.emotionId, p);
            }
        }
        return map;
    }

    /** Uninstalls the selected packages of the list (files gone, status 0). */
    public void deletePackages(List<EmotionPackage> packages) {
        for (EmotionPackage p : packages) {
            if (p.isSelected()) {
                FileUtil.deleteFile(new File(ExpressionHelper.getExpressionDir(p.emotionId)), true);
                setStatus(p.emotionId, 0);
            }
        }
        reload(null);
    }

    /** Stores the list's order as the packages' order. */
    public void savePackageOrder(List<EmotionPackage> packages) {
        EmotionPackageDao dao = dao();
        for (int i = 0; dao != null && i < packages.size(); i++) {
            EmotionPackage p = packages.get(i);
            p.setOrder(i);
            dao.updateWithId(p, p.emotionId);
        }
        reload(null);
    }

    /**
     * The status of the package a store sticker (its url without extension) comes from, -1 when no
     * stored package holds it. checkFiles: an installed package whose folder is gone counts as 0.
     */
    public Integer getPackageState(String url, boolean checkFiles) {
        SparseArray<EmotionPackage> packages = getLocalEmotionPackages();
        for (int i = 0; i < packages.size(); i++) {
            EmotionPackage p = packages.valueAt(i);
            String base = p.url == null ? "" : FileUtil.getPathWithoutExtension(p.url);
            if (!base.isEmpty() && url != null && url.contains(base)) {
                if (checkFiles && p.status == 3 && !new File(ExpressionHelper.getExpressionDir(p.emotionId)).isDirectory()) {
                    return 0;
                }
                return p.status;
            }
        }
        return -1;
    }

    public void addProgressListener(DownloadProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public DownloadItem getDownloadItem(String url) {
        return (DownloadItem) downloads.getQueue().getUrlMap().get(url);
    }

    /** Downloads package id (a zip) from url and installs it; cfaceId: the resource type, 1. */
    public void startDownload(final int id, String url, String name, int cfaceId) {
        DownloadItem item = new DownloadItem(id, url, ExpressionHelper.getExpressionDir(id));
        item.setName(name);
        if (!downloads.getQueue().addTask(item)) {
            return;
        }
        new File(item.getSavePath()).mkdirs();
        item.setListener(new DownloadListener() {
            @Override
            public void onStart(DownloadItem item) {
                setStatus(id, 1);
                UIEvent.getInstance().sendEvent(458754);
            }

            @Override
            public void onProgress(DownloadItem item, int progress) {
                for (DownloadProgressListener l : progressListeners) {
                    l.onProgressChanged(id, progress);
                }
            }

            @Override
            public void onComplete(DownloadItem item) {
                downloads.getQueue().removeTask(item);
                setStatus(id, 2);
                File zip = new File(item.getSavePath(), ExpressionHelper.getFileName(item.getUrl()));
                boolean ok = unzip(zip, item.getSavePath());
                zip.delete();
                setStatus(id, ok ? 3 : 0);
                reload(null);
                UIEvent.getInstance().sendEvent(458754);
            }

            @Override
            public void onError(DownloadItem item) {
                downloads.getQueue().removeTask(item);
                setStatus(id, 0);
                UIEvent.getInstance().sendEvent(458754);
            }
        });
        item.start(downloads.getExecutorService());
    }

    private static boolean unzip(File zip, String dir) {
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                File out = new File(dir, new File(entry.getName()).getName());
                if (entry.isDirectory() || entry.getName().endsWith("/")) {
                    continue;
                }
                try (InputStream in = file.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "unzip " + zip, e);
            return false;
        }
    }

    public void cancelDownload(DownloadItem item) {
        downloads.removeDownload(item);
        setStatus(item.getId(), 0);
    }

    /** A package left marked as downloading without a download (e.g. after a restart) goes back to 0. */
    public void removeWaitingDownload(int emotionId) {
        setStatus(emotionId, 0);
    }

    /** The server refused a package download to this user: stops every download. */
    public void onEmotionPermissionDenied() {
        for (Object item : new ArrayList<>(downloads.getQueue().getUrlMap().values())) {
            cancelDownload((DownloadItem) item);
        }
        ToastUtil.showToast(R.string.download_stop_by_user);
        UIEvent.getInstance().sendEvent(458754);
    }

    /** How many grid stickers are kept (StickerLogic fetches them again when needed; reload copies the custom faces' again). */
    public int getCacheCount() {
        return files(Constant.GRID_STICKER_DIR).size();
    }

    /** Forgets the loaded stickers; reload reads them again. */
    public synchronized void clearCache() {
        customFaces.clear();
        remotePackageFaces.clear();
        pages.clear();
    }

    public void deleteCacheFiles() {
        for (File f : files(Constant.GRID_STICKER_DIR)) {
            f.delete();
        }
        new File(ExpressionHelper.gifPath).delete();
    }

    private static void setStatus(int emotionId, int status) {
        EmotionPackageDao dao = dao();
        EmotionPackage p = dao == null ? null : dao.get(emotionId);
        if (p != null) {
            p.setStatus(status);
            dao.updateWithId(p, emotionId);
        }
    }

    /** Null before a login. */
    private static EmotionPackageDao dao() {
        return EmotionPackageDao.getInstance();
    }
}
