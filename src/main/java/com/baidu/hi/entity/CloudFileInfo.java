/*
 * Describes a cloud-shared file and converts it to and from a cloud_file XML element. The element
 * has fid, path, name, type, size and c_path attributes and a nested thumb element holding the
 * thumbnail text. parse reads from a string, parseFromParser continues on a parser the caller
 * already holds, and both stop at the first closing cloud_file tag. toXml writes the same names
 * back. id, imid, fileDesc and fileLocal are not in the XML and are carried only by copy, clone
 * and toString.
 */
package com.baidu.hi.entity;


import com.baidu.hi.utils.FileUtil;
import android.os.Environment;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 云共享应用实体对象
 */
public class CloudFileInfo implements Serializable {

    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The File id.
     */
    public int id;

    /**
     * The Imid.
     */
    public long imid;
    /**
     * The Fid.
     */
    public String fileId;

    /**
     * The Path.
     */
    public String filePath;

    /**
     * The File name.
     */
    public String fileName;

    /**
     * The Type.
     */
    public String fileType;

    /**
     * The Size.
     */
    public String fileSizeText;

    /**
     * The C path.
     */
    public String cloudPath;

    /**
     * The Thumb data.
     */
    public String thumbData;

    /**
     * The File desc.
     */
    public String fileDesc;

    /**
     * The File local.
     */
    public String fileLocal;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so Object.clone is never reached and CloneNotSupportedException is
        // never thrown, even though the class doesn't implement Cloneable.
        return copy();
    }

    /**
     * Copy cloud file.
     *
     * @return the cloud file
     */
    public CloudFileInfo copy() {
        // A field-by-field copy of all eleven instance fields; the String values are shared
        // between the two objects.
        CloudFileInfo cf = new CloudFileInfo();
        cf.id = this.id;
        cf.imid = this.imid;
        cf.fileId = this.fileId;
        cf.filePath = this.filePath;
        cf.fileName = this.fileName;
        cf.fileType = this.fileType;
        cf.fileSizeText = this.fileSizeText;
        cf.cloudPath = this.cloudPath;
        cf.thumbData = this.thumbData;
        cf.fileDesc = this.fileDesc;
        cf.fileLocal = this.fileLocal;
        return cf;
    }

    /**
     * xml解析
     *
     * @param xml 需要解析的xml
     * @return 文件对象 cloud file，解析失败时为 null
     */
    public static CloudFileInfo parse(String xml) {
        // Null input is logged and returns null. Any other well-formed input returns an object
        // even when it has no cloud_file element, and then every field is null.
        CloudFileInfo cloudFile = null;
        if (xml == null) {
            LogUtil.d("CloudFile", "xml is null and return CloudFile null!");
        } else {
            cloudFile = new CloudFileInfo();
            XmlPullParser parser = Xml.newPullParser();
            StringReader stringReader = new StringReader(xml);
            try {
                parser.setInput(stringReader);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String nodeName = parser.getName();
                            // Tag names are compared ignoring case. Attributes that are absent
                            // come back as null from getAttributeValue.
                            if (nodeName.equalsIgnoreCase("cloud_file")) {
                                cloudFile.fileId = parser.getAttributeValue(null, "fid");
                                cloudFile.filePath = parser.getAttributeValue(null, "path");
                                cloudFile.fileName = parser.getAttributeValue(null, "name");
                                cloudFile.fileType = parser.getAttributeValue(null, "type");
                                cloudFile.fileSizeText = parser.getAttributeValue(null, "size");
                                cloudFile.cloudPath = parser.getAttributeValue(null, "c_path");
                            }
                            // thumb is read wherever it occurs, whether inside cloud_file or not.
                            if (nodeName.equalsIgnoreCase("thumb")) {
                                cloudFile.thumbData = parser.getAttributeValue(null, "thumbdata");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equalsIgnoreCase("cloud_file")) {
                                // Returning at the closing tag skips the rest of the input; the
                                // finally block still closes the reader.
                                return cloudFile;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // A parse or read error drops the partly filled object and returns null.
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                IoUtils.closeQuietly(stringReader);
            }
        }
        return cloudFile;
    }

    /**
     * 解析xml
     *
     * @param parser 需要解析的xml
     * @return 文件对象 cloud file
     */
    public static CloudFileInfo parseFromParser(XmlPullParser parser) {
        // Starts from whatever event the parser is on, so the caller can hand over a parser
        // positioned at or before the cloud_file tag. On return at </cloud_file>, the parser is
        // left on that END_TAG for the caller to continue from. Unlike parse, it doesn't close any
        // input, and it returns null only on a parser or I/O error.
        CloudFileInfo cloudFile = new CloudFileInfo();
        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if (nodeName.equalsIgnoreCase("cloud_file")) {
                            cloudFile.fileId = parser.getAttributeValue(null, "fid");
                            cloudFile.filePath = parser.getAttributeValue(null, "path");
                            cloudFile.fileName = parser.getAttributeValue(null, "name");
                            cloudFile.fileType = parser.getAttributeValue(null, "type");
                            cloudFile.fileSizeText = parser.getAttributeValue(null, "size");
                            cloudFile.cloudPath = parser.getAttributeValue(null, "c_path");
                        }
                        if (nodeName.equalsIgnoreCase("thumb")) {
                            cloudFile.thumbData = parser.getAttributeValue(null, "thumbdata");
                            // A thumb without thumbdata leaves this case through break, and the
                            // loop goes on with the next event.
                            if (cloudFile.thumbData == null) {
                                break;
                            }
                            OutputStream os = null;
                            DataOutputStream dos = null;
                            try {
                                String tempfilePath = Environment.getExternalStorageDirectory() + "/test_cloud.jpg";
                                File tempfile = FileUtil.createFile(tempfilePath);
                                if (tempfile == null) {
                                    LogUtil.e("CloudFile", "test file is null");
                                    break;
                                }
                                os = new FileOutputStream(tempfile);
                                dos = new DataOutputStream(os);
                                byte[] imageBuffer = Base64.decode(cloudFile.thumbData, Base64.DEFAULT);
                                dos.write(imageBuffer);
                                dos.flush();
                                os.flush();
                                dos.close();
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } finally {
                                IoUtils.closeQuietly(dos);
                                IoUtils.closeQuietly(os);
                            }

                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("cloud_file")) {
                            return cloudFile;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Ignored
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {

            return null;
        } catch (IOException e) {
            return null;
        }
        return cloudFile;
    }

    /**
     * @return the xml
     */
    public String toXml() {
        // Each attribute value passes through ClipboardUtil.escapeXml before it is quoted. The
        // output uses the element and attribute names that parse and parseFromParser read, with
        // the thumbnail text in a nested thumb element.
        String result = "<cloud_file fid=\"" + ClipboardUtil.escapeXml(fileId) + "\" "
                + "path=\"" + ClipboardUtil.escapeXml(filePath) + "\" " + "name=\"" + ClipboardUtil.escapeXml(fileName) + "\" "
                + "type=\"" + ClipboardUtil.escapeXml(fileType) + "\" " + "size=\"" + ClipboardUtil.escapeXml(fileSizeText)
                + "\" "
                + "c_path=\"" + ClipboardUtil.escapeXml(cloudPath) + "\" " + "><thumb thumbdata=\"" + ClipboardUtil.escapeXml(thumbData) + "\" /></cloud_file>";
        return result;
    }

    @Override
    public String toString() {
        return "CloudFile [_id=" + id + ", imid=" + imid + ", fileId=" + fileId + ", filePath=" + filePath
                + ", fileName=" + fileName + ", fileType=" + fileType + ", fileSize=" + fileSizeText
                + ", fileCPath=" + cloudPath + ", thumbData=" + thumbData + ", fileDesc=" + fileDesc
                + ", fileLocal=" + fileLocal + "]";
    }
}
