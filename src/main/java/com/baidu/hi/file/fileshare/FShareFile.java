/*
 * Holds what a file-share transfer needs about one file, from local path and hashes to upload id,
 * signatures and progress. It also turns the part that a chat message carries into XML and back.
 * getMsgBody writes ten attributes of a single file element, and parse reads those same ten from
 * the first file element it meets. Fields that are not carried, such as path, target and upload
 * id, keep their defaults after parse, and missing or non-numeric numbers come back as 0.
 */
package com.baidu.hi.file.fileshare;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.FileUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

/**
 * A file sent through the file-share service, as a transfer works on it and as a file message
 * carries it (getMsgBody / parse: one &lt;file .../&gt; element).
 */
public class FShareFile {
    public String fileId;
    public String filePath;
    public String fileName;
    public long fileSize;
    /**
     * Starts as UNKNOWN rather than null, so getMsgBody can call getCode on a file whose type was
     * never set.
     */
    public FileType fileType = FileType.UNKNOWN;
    public long targetId;
    public int targetType;
    public long uid;
    public long ownerId;
    public String ownerName;
    public String userName;
    public String md5;
    public String bmd5;
    /** The md5 of the whole content (a video: its video md5). */
    public String contentMd5;
    public String url;
    public String sign;
    public String uploadId;
    public String uploadToken;
    /**
     * Set to -1 until a request id is assigned, while the other numeric ids start at 0.
     */
    public long requestId = -1;
    public long logId;
    public long shareId;
    public long parentDirId;
    public long sessionKey;
    public String shareKey;
    public String extra;
    public String etag;
    public String dirPath;
    public String remark;
    public String fileInfo;
    public int displayType;
    /** 1: the file is forwarded from a file already shared (no upload). */
    public int shareType;
    /** Where a forwarded file comes from (its kind of chat) and the id it hangs on there. */
    public int fromType;
    public long attachedId;
    public String msgKey;
    public int transactionId;
    public int progress;
    public int uploadedPartCount;
    public FileLoadType loadType = FileLoadType.UNKNOWN;
    public FileStatus status = FileStatus.UNKNOWN;
    public List<FShareFilePart> parts;
    public List<FShareFilePart> partList;
    public List<FShareFilePart> resumeParts;
    public FShareFileReport report = new FShareFileReport();

    public String getFileSizeText() {
        return FileUtil.formatFileSize(fileSize);
    }

    /** The text that stands for a shared file in the chat list. */
    public String getTypeLabel() {
        return HiApplication.context.getString(R.string.cloudfile_label);
    }

    public String getMsgBody() {
        // Text attributes pass through ClipboardUtil.escapeXml, while size, sender, session and
        // share_id are written as plain numbers. fileType is written as its numeric code, which
        // parse turns back with FileType.parse.
        return "<file fid=\"" + ClipboardUtil.escapeXml(fileId) + "\" name=\"" + ClipboardUtil.escapeXml(fileName)
                + "\" size=\"" + fileSize + "\" md5=\"" + ClipboardUtil.escapeXml(md5) + "\" type=\"" + fileType.getCode()
                + "\" sender=\"" + uid + "\" sender_name=\"" + ClipboardUtil.escapeXml(userName)
                + "\" session=\"" + sessionKey + "\" share_key=\"" + ClipboardUtil.escapeXml(shareKey) + "\" share_id=\"" + shareId + "\" />";
    }

    /**
     * Reads a message body written by getMsgBody; null when it holds no file element.
     */
    public static FShareFile parse(String msgBody) {
        // A null body returns null without creating a parser.
        if (msgBody == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(msgBody));
            // Walks parser events until the first start tag named file and returns from inside the
            // loop. Later file elements and any surrounding content are ignored, and reaching
            // END_DOCUMENT without such a tag falls through to null.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "file".equals(parser.getName())) {
                    FShareFile f = new FShareFile();
                    f.fileId = parser.getAttributeValue(null, "fid");
                    f.fileName = parser.getAttributeValue(null, "name");
                    // A size attribute of "2048" gives 2048, while a missing size or "abc" gives 0
                    // through parseLong.
                    f.fileSize = parseLong(parser.getAttributeValue(null, "size"));
                    f.md5 = parser.getAttributeValue(null, "md5");
                    // type is read as a long, narrowed to int, and then handed to FileType.parse,
                    // so type="3" becomes FileType.parse(3).
                    f.fileType = FileType.parse((int) parseLong(parser.getAttributeValue(null, "type")));
                    f.uid = parseLong(parser.getAttributeValue(null, "sender"));
                    f.userName = parser.getAttributeValue(null, "sender_name");
                    f.sessionKey = parseLong(parser.getAttributeValue(null, "session"));
                    f.shareKey = parser.getAttributeValue(null, "share_key");
                    f.shareId = parseLong(parser.getAttributeValue(null, "share_id"));
                    return f;
                }
            }
        } catch (Exception e) {
            // Malformed XML makes the parser throw, and any exception gives null, the same result
            // as a body with no file element.
            return null;
        }
        return null;
    }

    private static long parseLong(String s) {
        try {
            // Maps both a missing attribute (null) and text that Long.parseLong rejects, such as
            // "12x", to 0.
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "FShareFile{fileId=" + fileId + ", fileName=" + fileName + ", fileSize=" + fileSize + ", filePath=" + filePath
                + ", targetId=" + targetId + ", targetType=" + targetType + ", uploadId=" + uploadId + ", status=" + status
                + ", loadType=" + loadType + "}";
    }
}
