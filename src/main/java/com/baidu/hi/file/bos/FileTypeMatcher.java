/*
 * Sorts a bare file extension into a FileType. It lowercases the extension and checks it against
 * extension lists in a fixed order, and the first list that holds it decides the category. The
 * image, music, video and special lists come from ActivityUtils, and the rest are the local arrays
 * below. isSpecialExtension and isGeneralFile answer yes-or-no questions about the same input,
 * using the same case-insensitive exact matching.
 */
package com.baidu.hi.file.bos;

import com.baidu.hi.utils.ActivityUtils;

import java.util.Locale;

public class FileTypeMatcher {
    /**
     * Entries are stored in lowercase because every input is lowercased before the equals checks,
     * and matching is exact, so "txt" matches but ".txt" does not.
     */
    private static final String[] txtExtensions = {"txt"};
    private static final String[] archiveExtensions = {"zip", "rar"};
    private static final String[] apkExtensions = {"apk"};
    private static final String[] wordExtensions = {"doc", "docx", "wps", "dot", "dotx"};
    private static final String[] excelExtensions = {"xls", "xlsx", "et", "xlt", "xltx", "csv"};
    private static final String[] pptExtensions = {"ppt", "pptx", "pot", "pps", "dps", "potx", "ppsx"};
    private static final String[] pdfExtensions = {"pdf"};
    private static final String[] psExtensions = {"psd"};
    private static final String[] aiExtensions = {"eps"};
    private static final String[] aeExtensions = {"aep"};
    private static final String[] pagesExtensions = {"pages"};
    private static final String[] numberExtensions = {"number"};
    private static final String[] keyExtensions = {"key"};
    private static final String[] axureExtensions = {"rp"};

    /**
     * Returns UNKNOWN only for null or empty input. A non-empty extension that no list holds gives
     * OTHERS.
     */
    public static FileType getFileType(String extension) {
        if (extension == null || extension.length() <= 0)
            return FileType.UNKNOWN;

        // Locale.US makes the lowercasing independent of the device locale, so the same input
        // always gives the same string to compare.
        String lowerCase = extension.toLowerCase(Locale.US);
        // The shared lists are checked first, so an extension found both there and in a local
        // array becomes IMAGE, MUSIC or VIDEO.
        for (String ext : ActivityUtils.IMAGE_EXTENSIONS) {
            if (ext.equals(lowerCase)) {
                return FileType.IMAGE;
            }
        }
        for (String ext : ActivityUtils.MUSIC_EXTENSIONS) {
            if (ext.equals(lowerCase)) {
                return FileType.MUSIC;
            }
        }
        for (String ext : ActivityUtils.VIDEO_EXTENSIONS) {
            if (ext.equals(lowerCase)) {
                return FileType.VIDEO;
            }
        }
        for (String ext : archiveExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.ZIP;
            }
        }
        for (String ext : apkExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.APK;
            }
        }
        for (String ext : txtExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.TXT;
            }
        }
        for (String ext : wordExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.WORD;
            }
        }
        for (String ext : excelExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.EXCEL;
            }
        }
        for (String ext : pptExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.PPT;
            }
        }

        for (String ext : psExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.PS;
            }
        }
        for (String ext : aiExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.AI;
            }
        }
        for (String ext : aeExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.AE;
            }
        }
        for (String ext : pagesExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.PAGES;
            }
        }
        for (String ext : numberExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.NUMBER;
            }
        }
        for (String ext : keyExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.KEY;
            }
        }
        for (String ext : axureExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.AXURE;
            }
        }

        // PDF is tested last. The order only matters if an extension sits in two lists, because
        // the first match wins.
        for (String ext : pdfExtensions) {
            if (ext.equals(lowerCase)) {
                return FileType.PDF;
            }
        }

        return FileType.OTHERS;
    }

    /**
     * True only for a non-empty extension found in ActivityUtils.SPECIAL_EXTENSIONS. Null or empty
     * input gives false.
     */
    public static boolean isSpecialExtension(String str) {
        if (str != null && str.length() > 0) {
            String lowerCase = str.toLowerCase(Locale.US);
            for (String extension : ActivityUtils.SPECIAL_EXTENSIONS) {
                if (extension.equals(lowerCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts an extension as general unless it is special, an image or a video. Null or empty
     * input counts as general. Music, document and archive extensions also return true, because
     * only those three lists are checked.
     */
    public static boolean isGeneralFile(String str) {
        if ((str == null) || (str.length() <= 0)) {
            return true;
        }
        String lowerCase = str.toLowerCase(Locale.US);
        for (String extension : ActivityUtils.SPECIAL_EXTENSIONS) {
            if (extension.equals(lowerCase)) {
                return false;
            }
        }
        for (String extension : ActivityUtils.IMAGE_EXTENSIONS) {
            if (extension.equals(lowerCase)) {
                return false;
            }
        }
        for (String extension : ActivityUtils.VIDEO_EXTENSIONS) {
            if (extension.equals(lowerCase)) {
                return false;
            }
        }


        return true;
    }
}
