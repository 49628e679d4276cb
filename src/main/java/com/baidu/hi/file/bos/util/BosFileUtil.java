package com.baidu.hi.file.bos.util;

import com.baidu.hi.file.bos.PartMd5;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hashes and part lists of files in transfer. md5 is of the whole file, bmd5 of its first 256 KiB;
 * uploads go in 5 MB parts, downloads in 256 KiB parts.
 */
public class BosFileUtil {
    private static final int BLOCK_SIZE = 262144;
    private static final long UPLOAD_PART_SIZE = 5242880L;

    public static class FileHashInfo {
        public String md5;
        public String bmd5;
        public long size;
    }

    /**
     * Null when the file cannot be read.
     */
    public static FileHashInfo getFileHashInfo(String filePath) {
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest all = MessageDigest.getInstance("MD5");
            MessageDigest block = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                all.update(buffer, 0, n);
                if (read < BLOCK_SIZE) {
                    block.update(buffer, 0, (int) Math.min(n, BLOCK_SIZE - read));
                }
                read += n;
            }
            FileHashInfo info = new FileHashInfo();
            info.md5 = hex(all.digest());
            info.bmd5 = hex(block.digest());
            info.size = read;
            return info;
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Parts of partSize bytes covering size bytes, numbered from 1; the last one may be shorter.
     */
    public static List<FShareFilePart> splitParts(long size, int partSize) {
        List<FShareFilePart> parts = new ArrayList<>();
        int num = 1;
        for (long start = 0; start < size; start += partSize) {
            FShareFilePart part = new FShareFilePart(num++);
            part.setStart(start);
            part.setSize(Math.min(partSize, size - start));
            parts.add(part);
        }
        return parts;
    }

    /**
     * The 5 MB upload parts of the file with the md5 of each; null when the file cannot be read.
     */
    public static List<PartMd5> getPartMd5List(FShareFile file) {
        File f = new File(file.filePath);
        long size = f.length();
        List<PartMd5> list = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] buffer = new byte[8192];
            int num = 1;
            for (long start = 0; start < size; start += UPLOAD_PART_SIZE) {
                long partSize = Math.min(UPLOAD_PART_SIZE, size - start);
                MessageDigest md = MessageDigest.getInstance("MD5");
                in.seek(start);
                for (long done = 0; done < partSize; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, partSize - done));
                    if (n == -1) {
                        return null;
                    }
                    md.update(buffer, 0, n);
                    done += n;
                }
                list.add(new PartMd5(num++, hex(md.digest()), start, partSize));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
        return list;
    }

    /**
     * Gives a download its 256 KiB part list, unless it has one already.
     */
    public static void initParts(FShareFile file) {
        if (file.partList == null || file.partList.isEmpty()) {
            file.partList = splitParts(file.fileSize, BLOCK_SIZE);
        }
    }

    /**
     * When a file already lies at the download's path, moves the download to "name(n).ext" with the
     * first n that is free; true when the path changed.
     */
    public static boolean renameIfExists(FShareFile file) {
        if (file.filePath == null || !new File(file.filePath).exists()) {
            return false;
        }
        String path = file.filePath;
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        String base = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        int n = 1;
        while (new File(base + "(" + n + ")" + ext).exists()) {
            n++;
        }
        file.filePath = base + "(" + n + ")" + ext;
        file.fileName = new File(file.filePath).getName();
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
