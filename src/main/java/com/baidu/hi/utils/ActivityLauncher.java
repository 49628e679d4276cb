package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.common.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Camera, gallery and crop screens, and the bitmap work around them. */
public final class ActivityLauncher {
    /** Kept in the app's files so the name survives the process being killed behind the camera. */
    private static final String FILE_NAME_STORE = "imageFileName.txt";
    private static final int[] AVATAR_COLORS = {0xFF5B9BD5, 0xFF70AD47, 0xFFED7D31, 0xFFA5A5A5, 0xFF4472C4, 0xFFFFC000};

    private ActivityLauncher() {
    }

    /** A new photo file name; it is also stored for onActivityResult to read back. */
    public static String getFileName() {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        OutputStream out = null;
        try {
            out = HiApplication.context.openFileOutput(FILE_NAME_STORE, Context.MODE_PRIVATE);
            out.write(name.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.e("ActivityLauncher", "getFileName", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
        return name;
    }

    /** The camera, writing its picture to Constant.CAMERA_DIR + fileName. */
    public static void takePhoto(Activity activity, String fileName, int requestCode) {
        File file = FileUtil.createFile(Constant.CAMERA_DIR + fileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }

    /** The gallery picker; the result (request 3) carries the picked image's uri. */
    public static void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 3);
    }

    /**
     * The app's album (FolderPhotos) for tag's screen: up to multiple pictures or videos, of the accepted
     * extensions (any when null). The picked ones go through the album's preview-for-send screens, which send
     * them for tag ("from_class_name") as selectType ("select_image_type") says.
     */
    public static void startAlbum(Activity activity, int multiple, int selectType, String tag, List<String> accepts) {
        Intent intent = new Intent(activity, FolderPhotos.class);
        if (accepts != null) {
            intent.putStringArrayListExtra("accept", new ArrayList<>(accepts));
        }
        intent.putExtra("select_max_count", multiple).putExtra("select_image_type", selectType).putExtra("from_class_name", tag);
        activity.startActivityForResult(intent, 3);
    }

    public static void cropImage(String srcPath, String fileName, Activity activity) {
        cropImage(Uri.fromFile(new File(srcPath)), fileName, activity);
    }

    /** A square crop written to Constant.AVATAR_PATH + fileName; the result comes as request 4. */
    public static void cropImage(Uri src, String fileName, Activity activity) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtil.createFile(Constant.AVATAR_PATH + fileName)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * The file decoded at the coarsest power-of-two sample that keeps its longer side at least
     * maxSize; callers that need maxSize scale the bitmap down (BitmapUtils).
     */
    public static Bitmap decodeBitmap(String path, int maxSize, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (maxSize > 0 && Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(FileUtil.createFile(path));
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            LogUtil.e("ActivityLauncher", "saveBitmap " + path, e);
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }

    /** A head picture made of the name's last character (at most two) on a color picked by id. */
    public static Bitmap createNameAvatar(long id, String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(AVATAR_COLORS[(int) (Math.abs(id) % AVATAR_COLORS.length)]);
        String text = name.length() > 2 ? name.substring(name.length() - 2) : name;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.min(width, height) / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2, paint);
        return bitmap;
    }

    /** The activity's window as PNG bytes. */
    public static byte[] captureScreen(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.RGB_565);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Piece size for image transfer: originals (large) go in bigger pieces. */
    public static int getFragmentSize(boolean large) {
        return large ? 64 * 1024 : 16 * 1024;
    }

    /** Adds a picture to the system gallery. */
    public static boolean saveImage(String path) {
        try {
            String name = new File(path).getName();
            String uri = MediaStore.Images.Media.insertImage(HiApplication.context.getContentResolver(), path, name, null);
            return uri != null;
        } catch (IOException | RuntimeException e) {
            LogUtil.e("ActivityLauncher", "saveImage " + path, e);
        }
        return false;
    }

    public static void notifyGallery(String path) {
        MediaScannerConnection.scanFile(HiApplication.context, new String[]{path}, null, null);
    }

    /** Opens the file in an app that views its type. */
    public static void openFile(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(path).toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HiApplication.context.startActivity(intent);
    }
}
