package com.baidu.hi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.bos.FileTypeMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public final class FileUtil {
    /** Files up to this size start their transfer without a tap. */
    private static final long AUTO_TRANSFER_MAX_SIZE = 2L * 1024 * 1024;

    private FileUtil() {
    }

    /** Name after the last '/'. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int i = path.lastIndexOf('/');
        // A path without '/' is itself the name; a trailing '/' gives "", e.g. "a/b/" gives "".
        return i < 0 ? path : path.substring(i + 1);
    }

    public static String getFileName(Uri uri) {
        return uri == null ? null : uri.getLastPathSegment();
    }

    /** Extension of a file name or path without the dot; "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int i = name.lastIndexOf('.');
        // The last dot wins: "a.tar.gz" gives "gz", a name ending in '.' gives "", and ".bashrc"
        // gives "bashrc".
        return i < 0 ? "" : name.substring(i + 1);
    }

    /** A file type given as "txt" or ".txt" (or a whole name) gives "txt". */
    public static String normalizeExtension(String type) {
        if (type == null) {
            return "";
        }
        int i = type.lastIndexOf('.');
        // With no dot the input comes back as given, so "txt" stays "txt" and ".txt" gives "txt".
        return i < 0 ? type : type.substring(i + 1);
    }

    public static String getNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int i = name.lastIndexOf('.');
        // i <= 0 keeps a name whose only dot is its first character whole, so ".nomedia" stays
        // ".nomedia" while "a.b.c" gives "a.b".
        return i <= 0 ? name : name.substring(0, i);
    }

    public static String getPathWithoutExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // Only a dot after the last '/' counts, so "/x.d/file" comes back unchanged and
        // "/x/file.txt" gives "/x/file"; with no '/' the bound is -1.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    public static String formatFileSize(long size) {
        // Binary units with up to two decimals and trailing zeros dropped: 1023 gives "1023B",
        // 1536 gives "1.5K", 1048576 gives "1M". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }

    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // 0 for null, a missing path or a directory, so an empty file and an absent one look
        // alike.
        return file.isFile() ? file.length() : 0;
    }

    public static int getFileIconResId(String extension) {
        return getFileIconResId(FileTypeMatcher.getFileType(normalizeExtension(extension)));
    }

    /** A picture is its own icon: its file:// URI; null for other files (they show their type icon). */
    public static String getIconUrl(String path) {
        // Only the extension decides, and Uri.fromFile does not check that the file exists.
        if (path == null || FileTypeMatcher.getFileType(getExtension(path)) != FileType.IMAGE) {
            return null;
        }
        return Uri.fromFile(new File(path)).toString();
    }

    public static int getFileIconResId(FileType type) {
        if (type == null) {
            return R.drawable.icon_file_non;
        }
        switch (type) {
            case IMAGE:
                return R.drawable.cloud_icon_image;
            case MUSIC:
                return R.drawable.cloud_icon_music;
            case VIDEO:
                return R.drawable.cloud_icon_movie;
            case FOLDER:
                return R.drawable.file_icon_folder;
            case TXT:
                return R.drawable.icon_file_txt;
            case WORD:
            case PAGES:
                return R.drawable.icon_file_word;
            case EXCEL:
            case NUMBER:
                return R.drawable.icon_file_excel;
            case PPT:
            case KEY:
                return R.drawable.icon_file_ppt;
            default:
                return R.drawable.icon_file_non;
        }
    }

    public static boolean isAutoDownloadable(long fileSize) {
        // A size of 0 or less never qualifies; the 2 MB bound is inclusive, so exactly 2097152
        // bytes qualifies, and only on wifi.
        return fileSize > 0 && fileSize <= AUTO_TRANSFER_MAX_SIZE && NetworkUtil.isWifi();
    }

    /** A failed transfer of a small file on wifi is restarted without a tap. */
    public static boolean shouldAutoTransfer(boolean failed, long fileSize) {
        return failed && isAutoDownloadable(fileSize);
    }

    /** Deletes a file or a folder's contents; the folder itself only when deleteSelf. */
    public static boolean deleteFile(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = true;
        // listFiles returns null for a plain file or an unreadable folder, so the loop is skipped
        // and only deleteSelf matters.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= keeps deleting the remaining children after one fails, each child folder is
                // removed once emptied, and the result is false if anything stayed.
                ok &= deleteFile(child, true);
            }
        }
        if (deleteSelf) {
            // Runs after the children because File.delete fails on a folder that is not empty.
            ok &= file.delete();
        }
        return ok;
    }

    public static File createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The results of mkdirs and createNewFile are not checked; if they fail, the
                // FileOutputStream in writeFile throws and writeFile returns false.
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LogUtil.e("FileUtil", "createFile " + path, e);
        }
        return file;
    }

    public static boolean writeFile(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(createFile(path));
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtil.e("FileUtil", "writeFile " + path, e);
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /** Text of a file in the app's private files folder; null when it can't be read. */
    public static String readFileContent(String name, Context context) {
        InputStream in = null;
        try {
            in = context.openFileInput(name);
            // available() sizes the buffer so one read takes the whole file.
            byte[] buf = new byte[in.available()];
            int n = in.read(buf);
            // Math.max turns the -1 that read returns at end of stream into 0, so the String
            // length is never negative.
            return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static String getFileMd5(String path) {
        FileDigest digest = getFileDigest(path);
        return digest == null ? null : digest.md5;
    }

    public static FileDigest getFileDigest(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            long size = 0;
            int n;
            // size counts exactly the bytes fed to the digest rather than asking File.length, so
            // both fields describe the same content.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                size += n;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lower-case hex digits; %02x prints a negative byte
                // unsigned, e.g. -1 gives "ff", making 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return new FileDigest(sb.toString(), size);
        } catch (Exception e) {
            LogUtil.e("FileUtil", "getFileDigest " + path, e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /** Path of a file:// uri, else null. */
    public static String getFilePath(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /** Path behind a file:// or content:// uri (media store _data column); null when unknown. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = getFilePath(uri);
        if (path != null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return path;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is DATA, the only column requested; a null stored there is returned as
                // is.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e("FileUtil", "getPathFromUri " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The canonical path (links resolved). */
    public static String getRealPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            // getCanonicalPath resolves "." and ".." and symbolic links; an I/O error falls back
            // to the path as given.
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }
}
