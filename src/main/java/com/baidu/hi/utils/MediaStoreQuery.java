/*
 * Lazy singleton that reads images and videos from Android's MediaStore on external storage and
 * maps cursor rows to Photo and Album objects. At construction, and again later if storage was not
 * mounted then, it hashes four directory paths (DCIM/Camera, Pictures/Screenshots,
 * DCIM/Screenshots and the app's image directory) into media-store bucket ids. getRecentPhoto uses
 * these ids to pick the newest photo there, and hands it out only if it is under a minute old and
 * newer than a stored clipboard or pop-up token. The list methods each run one query sorted by
 * descending _id, filter in SQL or in Java, and catch every exception, returning whatever was
 * collected before it.
 */
package com.baidu.hi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.Album;
import com.baidu.hi.entity.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreQuery {

    private static MediaStoreQuery instance;
    /**
     * Column order matters: getAlbumList reads indices 0 to 7 as bucket id, date added, per-bucket
     * count, bucket name, mini thumbnail magic, id, orientation and data path; COUNT(*) only
     * yields a per-bucket count because of the GROUP BY placed in that query's selection.
     */
    private static final String[] bucketProjection = new String[] { MediaStore
            .Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns
            .DATE_ADDED, "COUNT(*)", MediaStore.Images.ImageColumns
            .BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns
            .MINI_THUMB_MAGIC, MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images
            .ImageColumns.DATA};

    /**
     * Read by index as 0 id, 1 file path, 2 date taken, 3 orientation.
     */
    private static final String[] imageProjection = new String[] { MediaStore
            .Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.ORIENTATION };

    /**
     * Read by index as 0 id, 1 mime type, 2 file path, 3 duration.
     */
    private static final String[] videoProjection = new String[] { MediaStore
            .Video.VideoColumns._ID, MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns
            .DURATION };

    /**
     * All four stay 0 while external storage is not mounted; hasDirHashes treats 0 as not yet
     * computed.
     */
    private int cameraDirHash;
    private int picturesScreenshotsHash;
    private int dcimScreenshotsHash;
    private int appDirHash;
    /**
     * Set only by initDirHashes, and only when storage is mounted; until then it is empty and its
     * length is 0.
     */
    public String storageRoot = "";
    public int storageRootLength;

    private MediaStoreQuery() {
        initDirHashes();
    }

    /**
     * The class-level lock makes concurrent first calls build one instance; the constructor
     * computes the hashes once, and later retries happen only in getRecentPhoto.
     */
    public static synchronized MediaStoreQuery getInstance() {

        if (null == instance) {
            instance = new MediaStoreQuery();
        }
        return instance;
    }

    // Bucket ids in the media store are the hash codes of the lower-cased directory paths
    private void initDirHashes() {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            storageRootLength = storageRoot.length();
            // Adding a String to the File uses its path, e.g. a DCIM directory of
            // /storage/emulated/0/DCIM yields /storage/emulated/0/DCIM/Camera before lower-casing
            // with the default locale.
            String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera";
            cameraDirHash = cameraDir.toLowerCase(Locale.getDefault()).hashCode();
            String picturesScreenshotsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots";
            picturesScreenshotsHash = picturesScreenshotsDir.toLowerCase(Locale.getDefault()).hashCode();
            String dcimScreenshotsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Screenshots";
            dcimScreenshotsHash = dcimScreenshotsDir.toLowerCase(Locale.getDefault()).hashCode();
            // Only this path loses its final character before hashing; the three above are hashed
            // exactly as built, ending in the directory name.
            appDirHash = Constant.IMAGE_SAVE_DIR.substring(0, Constant.IMAGE_SAVE_DIR.length() - 1).toLowerCase(Locale.getDefault()).hashCode();
        }
    }

    /**
     * True once any hash is non-zero; a directory whose lower-cased path hashed to exactly 0 would
     * look the same as an unset one.
     */
    private boolean hasDirHashes() {
        return cameraDirHash != 0 || picturesScreenshotsHash != 0 || appDirHash != 0 || dcimScreenshotsHash != 0;
    }

    public final Photo getRecentPhoto(Context context, boolean fromClipboard) {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The call that computes the hashes returns null without querying; only a following
            // call can find a photo.
            if (!hasDirHashes()) {
                initDirHashes();
            } else {
                Photo photo = queryLatestPhoto(context, cameraDirHash, picturesScreenshotsHash, appDirHash, dcimScreenshotsHash);
                //拿到最近一张照片后，判断有没有pop-up一次
                if (null != photo && null != photo.dateTaken) {
                    // dateTaken holds milliseconds since the epoch as text; it is compared
                    // directly with the stored tokens and with System.currentTimeMillis.
                    long photoToken = Long.parseLong(photo.dateTaken);
                    //如果是从剪切板那边来的，先判断剪切板有没有
                    if (fromClipboard) {
                        long clipboardToken = PreferenceUtil.getClipboardToken();
                        //如果剪切板最近的数据比照片还新，说明COPY了一些东西，返回空
                        if (clipboardToken >= photoToken) {
                            LogUtil.i("COPYIMAGE", "ClipBoard has new stuff " + clipboardToken);
                            return null;
                        }
                    } else {
                        long pushToken = PreferenceUtil.getPopupToken();
                        //如果最近一次pop-up比这个新，说明弹过了一次，返回空
                        if (pushToken >= photoToken) {
                            LogUtil.i("COPYIMAGE", "It was pop-upped once. " + pushToken);
                            return null;
                        }
                    }
                    long nowTime = System.currentTimeMillis();
                    long dTime = nowTime - photoToken;
                    LogUtil.i("ImageCacheUtil", "Time NowTime:" + nowTime);
                    LogUtil.i("ImageCacheUtil", "Time Token:" + photo.dateTaken);
                    LogUtil.i("ImageCacheUtil", "Time Gap:" + dTime);
                    // The gap is inclusive: a photo taken at 1,000,000 and checked at 1,060,000
                    // gives 60,000 and is returned, while one millisecond later it is not. A photo
                    // dated after now gives a negative gap and also passes.
                    if (60000L >= dTime) {
                        return photo;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Selects rows in any of the four buckets and keeps only the first row, the one with the
     * largest _id, which need not have the latest date taken.
     */
    private Photo queryLatestPhoto(Context context, final int cameraDirHash, final int screenshotsPicturesDirHash,
                                   final int appOwnDirHash, final int screenshotsDirHash) {

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        Photo photo = null;
        try {
            String[] selectionArgs = new String[]{Integer.toString(cameraDirHash), Integer.toString
                    (screenshotsPicturesDirHash), Integer.toString(appOwnDirHash), Integer.toString
                    (screenshotsDirHash)};
            cursor = cr.query(images, imageProjection, "bucket_id =? or bucket_id =? or bucket_id =? or bucket_id =?", selectionArgs, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                photo = new Photo();
                photo.id = cursor.getLong(0);
                photo.path = cursor.getString(1);
                photo.dateTaken = cursor.getString(2);
                photo.orientation = cursor.getInt(3);
            }
        } catch (Exception e) {
            // A failed query returns null, or the partly filled photo if a column read threw.
            return photo;
        }
        try {
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return photo;
    }

    public final List<Album> getAlbumList(Context context, int bucketId) {

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        // Excludes videos whose path starts with VIDEO_SAVE_DIR and keeps only video/mp4, the same
        // rule getVisibleVideos applies in Java; the prefix is spliced into the LIKE pattern as
        // literal text.
        String selection = "_data NOT LIKE '" + Constant.VIDEO_SAVE_DIR + "%' AND mime_type = 'video/mp4'";
        List<Album> albums = new ArrayList<>();
        try {
            // bucketId is only compared with 1000: that value adds a leading all-videos album, and
            // any other value lists image buckets alone.
            if (bucketId == 1000) {
                cursor = cr.query(video, videoProjection, selection, null, "_id DESC");
                if (null != cursor && cursor.moveToFirst()) {
                    // The synthetic album uses bucketId 0, which the bucket query below excludes,
                    // so it cannot collide with an image bucket; count is every matching video and
                    // the cover is the newest by _id.
                    Album album = new Album();
                    album.bucketId = 0;
                    album.count = cursor.getCount();
                    album.name = context.getResources().getString(R.string.folder_all_video);
                    album.id = cursor.getLong(0);
                    album.isVideo = true;
                    album.imagePath = cursor.getString(2);
                    albums.add(album);
                }

                if (null != cursor) {
                    cursor.close();
                }
            }
            // The selection closes the WHERE clause early so that the rows are grouped per bucket
            cursor = cr.query(images, bucketProjection, "bucket_id!=0) GROUP BY (bucket_id ", null, "_id");
            // Groups come sorted by ascending _id and are read from the last one back, so the list
            // ends up in descending _id order after any video album.
            if (null != cursor && cursor.moveToLast()) {
                do {
                    Album album = new Album();
                    album.bucketId = cursor.getLong(0);
                    album.dateAdded = cursor.getLong(1);
                    album.count = cursor.getInt(2);
                    album.name = cursor.getString(3);
                    album.miniThumbMagic = cursor.getString(4);
                    album.id = cursor.getLong(5);
                    album.orientation = cursor.getInt(6);
                    album.imagePath = cursor.getString(7);
                    albums.add(album);
                } while (cursor.moveToPrevious());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {

        }

        // On any exception the albums added before it are still returned.
        return albums;
    }

    /**
     * Newest-first photos of one bucket; dateTaken is left unset here, unlike in getRecentPhoto.
     */
    public final List<Photo> getPhotosInBucket(Context context, long bucketId) {

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String[] selectionArgs = new String[]{String.valueOf(bucketId)};
        List<Photo> photos = new ArrayList<>();

        try {
            cursor = cr.query(images, imageProjection, "bucket_id =? ", selectionArgs, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Thread.interrupted also clears the interrupt flag, so a cancelled loader
                    // gets the partial list and the thread is no longer marked interrupted.
                    if (Thread.interrupted()) {
                        cursor.close();
                        return photos;
                    }
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.path = cursor.getString(1);
                    photo.orientation = cursor.getInt(3);
                    photos.add(photo);
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return photos;
    }

    /**
     * Scans every image and filters by a case-sensitive startsWith in Java; a null pathPrefix
     * throws on the first non-null path, which the catch turns into an empty result.
     */
    public List<Photo> getPhotosWithPathPrefix(Context context, String pathPrefix) {

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        List<Photo> photos = new ArrayList<>();

        try {
            cursor = cr.query(images, imageProjection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (Thread.interrupted()) {
                        cursor.close();
                        return photos;
                    }
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.path = cursor.getString(1);
                    if (photo.path != null && photo.path.startsWith(pathPrefix)) {
                        photos.add(photo);
                    }
                    // Orientation is set after the add, and it still reaches the list because the
                    // list holds the same Photo object.
                    photo.orientation = cursor.getInt(3);
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return photos;
    }

    /**
     * Returns mp4 videos outside VIDEO_SAVE_DIR; unlike getAllVideos it leaves isVideo unset.
     */
    public final List<Photo> getVisibleVideos(Context context) {

        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        List<Photo> photos = new ArrayList<>();

        try {
            cursor = cr.query(videos, videoProjection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.path = cursor.getString(2);
                    photo.duration = cursor.getLong(3);
                    if (photo.path != null && !photo.path.startsWith(Constant.VIDEO_SAVE_DIR) && "video/mp4".equals(photo.type)) {
                        photos.add(photo);
                    }
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return photos;
    }

    /**
     * Every video row, unfiltered and flagged isVideo, newest _id first.
     */
    public List<Photo> getAllVideos(Context context) {
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        List<Photo> photos = new ArrayList<>();

        try {
            cursor = cr.query(videos, videoProjection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.path = cursor.getString(2);
                    photo.duration = cursor.getLong(3);
                    photo.isVideo = true;
                    photos.add(photo);
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return photos;
    }

    public List<Photo> getVideosWithPathPrefix(Context context, String pathPrefix) {
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        List<Photo> photos = new ArrayList<>();

        try {
            cursor = cr.query(videos, videoProjection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.type = cursor.getString(1);
                    photo.path = cursor.getString(2);
                    photo.duration = cursor.getLong(3);
                    photo.isVideo = true;
                    // A row with a null path throws here; the catch ends the scan and returns the
                    // matches found so far.
                    if (photo.path.startsWith(pathPrefix)) {
                        photos.add(photo);
                    }
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return photos;
    }

}
