/*
 * Models a file card shown in a chat and converts it to and from one self-closing booth_card_file
 * XML element. toXml splits the file name into a base name and a dot-prefixed extension, and
 * writes them as attributes with the size, status code, target, progress and agent id. parse reads
 * the first such element back, joins name and type into fileName again and matches fileType on the
 * extension. Numeric attributes that are absent, empty or unparsable keep their defaults and are
 * logged, while a malformed document makes parse return null. sourceTag and msgKey are set here
 * but are neither written to nor read from the XML.
 */
package com.baidu.hi.entity;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Chat File Card Item
 * M(数据层)
 */
public class BoothCard implements Serializable{

    /**
     * Tag
     */
    private static final String TAG = "BoothCardFile";

    private String sourceTag;

    /**
     * 对方的IMID
     */
    private long targetId;

    /**
     * 对方的类型
     */
    private int targetType;

    /**
     * 任务ID
     */
    private String taskId;

    /** Key of the chat message that shows the card. */
    private String msgKey;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件大小
     */
    private long fileSize;

    /**
     * 文件类型
     */
    private FileType fileType;

    /**
     * 文件发送进度
     */
    private int progress;

    /**
     * Agent ID
     */
    private long agentId;

    /**
     * 文件目前状态
     */
    private FileStatus fileStatus;

    public void setSourceTag(String tag) {
        this.sourceTag = tag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(final int progress) {
        this.progress = progress;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setTargetType(final int targetType) {
        this.targetType = targetType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(final long agentId) {
        this.agentId = agentId;
    }

    /**
     * Not stored: the text is looked up from the application resources each time this is called.
     */
    public String getTitle() {
        return HiApplication.context.getResources().getString(R.string.conv_fshare);
    }

    /**
     * chat item 由xml序列化
     * @return 返回xml
     */
    /** The text that stands for the card in the chat list. */
    public String getTypeLabel() {
        return HiApplication.context.getString(R.string.cloudfile_label);
    }

    /**
     * Builds the element by hand. Only the base name and extension go through encodeXmlAttribute;
     * the task id and the numbers are written as they are. For a base name B and extension E from
     * FileUtil, the output holds name="B" type=".E", and parse rebuilds fileName as B + ".E". The
     * attribute names here must match the ones parse reads.
     */
    public String toXml() {
        StringBuilder boothCardFileBuilder = new StringBuilder();
        boothCardFileBuilder.append("<booth_card_file ").append("task_id").append("=\"");
        boothCardFileBuilder.append(taskId).append("\" ");

        String displayFileName = FileUtil.getNameWithoutExtension(fileName);
        boothCardFileBuilder.append("name").append("=\"");
        boothCardFileBuilder.append(ClipboardUtil.encodeXmlAttribute(displayFileName)).append("\" ");

        final String extension = FileUtil.getExtension(fileName);
        boothCardFileBuilder.append("type").append("=\"");
        // The dot is added only when there is an extension. Otherwise the type attribute is empty,
        // getAttributeOrNull turns it into null on parse, and fileName stays the bare name with
        // fileType unset.
        if(extension != null && extension.length() != 0) {
            boothCardFileBuilder.append(".").append(ClipboardUtil.encodeXmlAttribute(extension));
        }
        boothCardFileBuilder.append("\" ");

        boothCardFileBuilder.append("size").append("=\"").append(fileSize).append("\" ");
        // fileStatus must be set before toXml is called, since its code is read here without a
        // check.
        boothCardFileBuilder.append("a_status").append("=\"").append(fileStatus.getCode()).append("\" ");
        boothCardFileBuilder.append("target_type").append("=\"").append(targetType).append("\" ");
        boothCardFileBuilder.append("target_imid").append("=\"").append(targetId).append("\" ");
        boothCardFileBuilder.append("progress").append("=\"").append(progress).append("\" ");
        boothCardFileBuilder.append("agent_id").append("=\"").append(agentId).append("\" ");
        boothCardFileBuilder.append(" />");

        String fileLog = boothCardFileBuilder.toString();
        LogUtil.i(TAG, fileLog);

        return fileLog;
    }

    /**
     * Get Attribute Or Null
     * @param parser XML Parser
     * @param attributeName AttributeName
     * @return String
     */
    private static String getAttributeOrNull(final XmlPullParser parser, final String attributeName) {
        // The pull parser returns null for an absent attribute. Values that
        // StringUtils2.isNotEmpty rejects are folded into null too, so callers only need to test
        // for one case.
        String result =  parser.getAttributeValue(null, attributeName);
        if (!StringUtils2.isNotEmpty(result)) {
            result = null;
        }
        return result;
    }

    /**
     * 由XML反序列化
     * @param xmlContent 需要解析的xml
     * @return chatfile 文件对象，解析失败时为 null
     */
    public static BoothCard parse(final String xmlContent) {
        // Stays null unless a booth_card_file start tag is seen, so null, empty or unrelated XML
        // yields null.
        BoothCard menuCardFile = null;
        if(xmlContent != null && xmlContent.length() != 0) {
            XmlPullParser serializer = Xml.newPullParser();
            try {
                serializer.setInput(new ByteArrayInputStream(xmlContent.getBytes()), "UTF-8");
                // A break inside the switch only leaves the switch, so this flag carries the end
                // of the element out to the for loop.
                boolean finished = false;
                for (int event = serializer.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = serializer.next()) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String fileTagName = serializer.getName();
                            if ("booth_card_file".equals(fileTagName)) {
                                // For the self-closing element that toXml writes, the START_TAG is
                                // followed straight away by its END_TAG. The first such element is
                                // therefore the one returned, and every field not set below keeps
                                // its default.
                                menuCardFile = new BoothCard();

                                String taskId = getAttributeOrNull(serializer, "task_id");
                                if(taskId != null && taskId.length() != 0) {
                                    try {
                                        menuCardFile.taskId = taskId;
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File Progress Error", e);
                                    }
                                }

                                // The name is decoded to reverse the encodeXmlAttribute step in
                                // toXml.
                                String fileName = ClipboardUtil.decodeXmlAttribute(getAttributeOrNull(serializer, "name"));
                                menuCardFile.fileName = fileName;

                                String type = getAttributeOrNull(serializer, "type");
                                if(type != null && type.length() != 0) {
                                    // Joins the base name to the dot-prefixed extension and
                                    // matches the file type on the extension taken from the type
                                    // value. Without a type, fileType stays null.
                                    menuCardFile.fileName = menuCardFile.fileName + type;
                                    menuCardFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(type));
                                }

                                // The numeric attributes from here on share one pattern. An absent
                                // or empty value leaves the field at 0. A NumberFormatException is
                                // logged and also leaves 0, and parsing goes on with the next
                                // attribute. For example, size="12k" logs an error and leaves
                                // fileSize at 0.
                                String size = getAttributeOrNull(serializer, "size");
                                if(size != null && size.length() != 0) {
                                    try {
                                        menuCardFile.fileSize = Long.parseLong(size);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File Size Error", e);
                                    }
                                }

                                // a_status is decoded before it is parsed as an int and mapped
                                // through FileStatus.parse. When it is absent or not numeric,
                                // fileStatus stays null.
                                String status = ClipboardUtil.decodeXmlAttribute(getAttributeOrNull(serializer, "a_status"));
                                if(status != null && status.length() != 0) {
                                    try {
                                        menuCardFile.fileStatus = FileStatus.parse(Integer.parseInt(status));
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File STATUS Error", e);
                                    }
                                }

                                String targetType = getAttributeOrNull(serializer, "target_type");
                                if(targetType != null && targetType.length() != 0) {
                                    try {
                                        menuCardFile.targetType = Integer.parseInt(targetType);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File FileLoadType Error", e);
                                    }
                                }

                                String targetId = getAttributeOrNull(serializer, "target_imid");
                                if(targetId != null && targetId.length() != 0) {
                                    try {
                                        menuCardFile.targetId = Long.parseLong(targetId);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File FileLoadType Error", e);
                                    }
                                }

                                String fileProgress = getAttributeOrNull(serializer, "progress");
                                if(fileProgress != null && fileProgress.length() != 0) {
                                    try {
                                        menuCardFile.progress = Integer.parseInt(fileProgress);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File Progress Error", e);
                                    }
                                }

                                final String agentId = getAttributeOrNull(serializer, "agent_id");
                                if(agentId != null && agentId.length() != 0) {
                                    try {
                                        menuCardFile.agentId = Long.parseLong(agentId);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "Parsing File Progress Error", e);
                                    }
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            final String fileTagName = serializer.getName();
                            if("booth_card_file".equals(fileTagName)) {
                                finished = true;
                            }
                            break;
                        }
                    }
                    // stop before reading past the closing tag
                    if (finished) {
                        break;
                    }
                }
            } catch (final XmlPullParserException e) {
                // A parser or stream error discards any card already filled in, so a partly read
                // card is never returned.
                LogUtil.e(TAG, "Parsing xml parser error.", e);
                menuCardFile = null;
            } catch (final IOException e) {
                LogUtil.e(TAG, "Parsing xml io error.", e);
                menuCardFile = null;
            }
        }
        if (menuCardFile != null) {
            LogUtil.i(TAG, menuCardFile.toString());
        }
        return menuCardFile;
    }
}
