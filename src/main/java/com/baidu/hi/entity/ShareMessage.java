/*
 * Carries one share into a chat: what was shared (text, link, image or files), where it came from
 * and how it is shown. parse checks the body for a "<share" element and hands it to read, which
 * fills a fixed set of fields from the attributes through attr. toXml writes that same set back
 * through put, so those fields round-trip while the rest stay in memory only. validate picks a
 * result code from contentType and the fields that type needs, and getErrorMessage turns any code
 * into text. Subclasses add attributes through writeMore.
 */
package com.baidu.hi.entity;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ClipboardUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.List;

/**
 * Something shared into a chat from another app or the system share sheet: text, a web page, an
 * image or files, with the sharing app's name and icon. The message body holds one &lt;share .../&gt;
 * element.
 */
public class ShareMessage {

    /**
     * Selects the check validate runs; read leaves it null when the type attribute is missing or
     * names no constant, and validate then answers RESULT_NO_CONTENT.
     */
    public ContentType contentType;
    public String imageUrl;
    public String imageSuffix;
    public String fileBaseName;
    public String fileExtension;
    public String typeLabel;
    public boolean shareOut;
    public boolean internalShare;
    public String sourcePackage;
    public String content;
    public String apiKey;
    public boolean vCard;
    public long publicId;
    public String publicName;
    public String title;
    public String summary;
    public String thumbPath;
    public byte[] thumbData;
    public String thumbUrl;
    public String appName;
    public String appIcon;
    public String link;
    public String description;
    public String localImagePath;
    public String appId;
    public String imageName;
    public String linkUrl;
    public byte[] thumbBytes;
    public String imageDir;
    /**
     * Written as "1" or "0"; read treats a missing attribute or any value other than "0" as true.
     */
    public boolean forwardable;
    public boolean nameCard;
    public String displayText;
    public String shareHint;
    public String note;
    public int imageState;
    /**
     * Any one of this list, imagePath or imageData is enough for validate to accept an image
     * share.
     */
    public List<String> imageFileNames;
    /**
     * What validate checks for SYS_FILE shares; fileUris is not consulted there.
     */
    public List<String> filePaths;
    public String source;
    public byte[] imageData;
    public String imagePath;
    /**
     * Built by combineMd5AndSize and carried in the image_sign attribute.
     */
    public String imageSign;
    /** The images and files another app shares into this one (system share). */
    public List<Uri> imageUris;
    public List<Uri> fileUris;
    public String imageExt;
    public int sendDelay;
    public String md5;
    public int width;
    public int height;
    public String uploadFileName;
    public String fileExt;

    public String getApiKey() {
        return apiKey;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getFileBaseName() {
        return fileBaseName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean isForwardable() {
        return forwardable;
    }

    public String getImageDir() {
        return imageDir;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageSuffix() {
        return imageSuffix;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isInternalShare() {
        return internalShare;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public boolean isNameCard() {
        return nameCard;
    }

    public long getPublicId() {
        return publicId;
    }

    public String getPublicName() {
        return publicName;
    }

    public boolean isShareOut() {
        return shareOut;
    }

    public String getSourcePackage() {
        return sourcePackage;
    }

    public String getSummary() {
        return summary;
    }

    public byte[] getThumbBytes() {
        return thumbBytes;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public boolean isVCard() {
        return vCard;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Results of validate and of a share, as the sharing app receives them. */
    public static final int RESULT_OK = 200;
    public static final int RESULT_CANCELLED = 401;
    public static final int RESULT_NO_CONTENT = 402;
    public static final int RESULT_NO_IMAGE = 403;
    public static final int RESULT_NOT_SUPPORTED = 481;

    /**
     * Maps a result code to text; any code outside the five constants, such as 500, gives "share
     * failed".
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case RESULT_OK:
                return "ok";
            case RESULT_CANCELLED:
                return "share cancelled";
            case RESULT_NO_CONTENT:
                return "nothing to share";
            case RESULT_NO_IMAGE:
                return "image not found";
            case RESULT_NOT_SUPPORTED:
                return "not supported";
            default:
                return "share failed";
        }
    }

    /** 200 when the share can be sent, else the reason (see getErrorMessage). */
    public int validate() {
        if (contentType == null) {
            return RESULT_NO_CONTENT;
        }
        switch (contentType) {
            case IMAGE:
            case SYS_IMAGE:
                // An image share passes when any one image source is present: an empty imagePath,
                // null imageData and imageFileNames ["a.jpg"] give RESULT_OK, and all three
                // missing give RESULT_NO_IMAGE.
                return TextUtils.isEmpty(imagePath) && (imageFileNames == null || imageFileNames.isEmpty())
                        && imageData == null ? RESULT_NO_IMAGE : RESULT_OK;
            case SYS_FILE:
                return filePaths == null || filePaths.isEmpty() ? RESULT_NO_CONTENT : RESULT_OK;
            default:
                // Every other type needs at least one of content, title or link; a share holding
                // only a description returns RESULT_NO_CONTENT.
                return TextUtils.isEmpty(content) && TextUtils.isEmpty(title) && TextUtils.isEmpty(link)
                        ? RESULT_NO_CONTENT : RESULT_OK;
        }
    }

    /** The uploaded image's signature: its md5 and size, "md5_width_height". */
    public void combineMd5AndSize() {
        // Call after md5, width and height are set: md5 "abc" with 640 by 480 gives "abc_640_480",
        // while an unset md5 is concatenated as the text "null".
        imageSign = md5 + "_" + width + "_" + height;
    }

    /** Reads a &lt;share .../&gt; body; null when the body holds none. */
    public static ShareMessage parse(String msgBody) {
        // The test is a plain substring search, and attr then looks the attributes up anywhere in
        // the body.
        if (msgBody == null || !msgBody.contains("<share")) {
            return null;
        }
        ShareMessage message = new ShareMessage();
        message.read(msgBody);
        return message;
    }

    /** Fills the fields from the element's attributes. */
    protected void read(String xml) {
        String type = attr(xml, "type");
        try {
            // valueOf needs the exact constant name, case included, and throws on anything else;
            // catching that keeps an unknown type from failing the whole parse.
            contentType = type == null ? null : ContentType.valueOf(type);
        } catch (IllegalArgumentException e) {
            contentType = null;
        }
        title = attr(xml, "title");
        content = attr(xml, "content");
        description = attr(xml, "description");
        link = attr(xml, "link");
        thumbUrl = attr(xml, "thumb_url");
        appName = attr(xml, "app_name");
        appIcon = attr(xml, "app_icon");
        apiKey = attr(xml, "api_key");
        imageSign = attr(xml, "image_sign");
        imageExt = attr(xml, "image_ext");
        imagePath = attr(xml, "image_path");
        note = attr(xml, "note");
        // Only an explicit "0" turns forwarding off, so bodies without the attribute stay
        // forwardable.
        forwardable = !"0".equals(attr(xml, "forwardable"));
    }

    public String toXml() {
        // Attributes appear in a fixed order and null values are left out; a share with only title
        // "A&B" set gives <share title="A&amp;B" forwardable="0"/>, since forwardable starts
        // false.
        StringBuilder xml = new StringBuilder("<share");
        put(xml, "type", contentType == null ? null : contentType.name());
        put(xml, "title", title);
        put(xml, "content", content);
        put(xml, "description", description);
        put(xml, "link", link);
        put(xml, "thumb_url", thumbUrl);
        put(xml, "app_name", appName);
        put(xml, "app_icon", appIcon);
        put(xml, "api_key", apiKey);
        put(xml, "image_sign", imageSign);
        put(xml, "image_ext", imageExt);
        put(xml, "image_path", imagePath);
        put(xml, "note", note);
        put(xml, "forwardable", forwardable ? "1" : "0");
        // Runs before the closing "/>" is appended so subclass attributes land inside the element.
        writeMore(xml);
        return xml.append("/>").toString();
    }

    /** Lets a subclass add its attributes. */
    protected void writeMore(StringBuilder xml) {
    }

    protected static String attr(String xml, String name) {
        // The leading \s requires whitespace before the name, so looking up "link" cannot match
        // inside a longer name such as "deeplink". Values must be double-quoted; the first match
        // wins and is unescaped, and a missing or single-quoted attribute gives null.
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? ClipboardUtil.unescapeXml(m.group(1)) : null;
    }

    protected static void put(StringBuilder xml, String name, String value) {
        // Null values are skipped so read gets null back, while an empty string is written as
        // name="" and read back as an empty string; htmlEncode keeps a quote inside a value from
        // ending the attribute.
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(TextUtils.htmlEncode(value)).append('"');
        }
    }
}
