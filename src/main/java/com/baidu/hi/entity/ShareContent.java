/*
 * Extends ShareMessage with the extra attributes of a card and moves them in and out of share XML.
 * parse accepts any body containing "<share", creates an empty card and calls read, which lets
 * ShareMessage read its own fields first and then reads this class's attributes. writeMore writes
 * the same attribute names that read reads, and toXml wraps ShareMessage's XML in a msg and text
 * element. Fields such as iconBytes, headName, picName and subject are neither read from nor
 * written to the XML and are set only by callers.
 */
package com.baidu.hi.entity;

import com.baidu.hi.share.ContentType;

/**
 * A shared card: a name card (friend, group, topic, public account, phone contact) or an info
 * share, with its avatar and the card's ids.
 */
public class ShareContent extends ShareMessage {

    public String account;
    public byte[] iconData;
    /**
     * A second byte array apart from iconData: the long constructor fills iconData only, and
     * getIconBytes returns this one.
     */
    public byte[] iconBytes;
    public String iconUrl;
    public String headName;
    public String platform;
    public String host;
    public String avatarUrl;
    public String avatarKey;
    public String picName;
    public byte[] picBytes;
    public String headUrl;
    public String firstPart;
    public String secondPart;
    public String url;
    public String contentId;
    public String avatarPart1;
    public String avatarPart2;
    public String digest;
    /**
     * Holds the friend_id attribute as text; getFriendId turns it into a number.
     */
    public String param;
    public String sourceFrom;
    public String displayName;
    public String fromPage;
    public String from;
    public int imageWidth;
    public int imageHeight;
    public String subject;

    public ShareContent() {
    }

    /**
     * title, content, linkUrl, source, imageUrl, contentType and note are inherited from
     * ShareMessage; iconUrl, iconData and picBytes are this class's fields.
     */
    public ShareContent(String title, String content, String linkUrl, String iconUrl, String source, byte[] iconData,
                        String imageUrl, ContentType contentType, String note, byte[] picBytes) {
        this.title = title;
        this.content = content;
        this.linkUrl = linkUrl;
        this.iconUrl = iconUrl;
        this.source = source;
        this.iconData = iconData;
        this.imageUrl = imageUrl;
        this.contentType = contentType;
        this.note = note;
        this.picBytes = picBytes;
    }

    public String getAccount() {
        return account;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public void setAvatarPart1(String avatarPart1) {
        this.avatarPart1 = avatarPart1;
    }

    public void setAvatarPart2(String avatarPart2) {
        this.avatarPart2 = avatarPart2;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    public void setContentId(String contentId) {
        this.contentId = contentId;
    }




    public void setFirstPart(String firstPart) {
        this.firstPart = firstPart;
    }

    /** A friend's card: the friend's imid, which param holds. */
    public long getFriendId() {
        // null gives 0, "12345" gives 12345, and an empty or non-numeric text throws
        // NumberFormatException.
        return param == null ? 0 : Long.parseLong(param);
    }

    public String getHeadName() {
        return headName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public String getIconUrl() {
        return iconUrl;
    }



    public byte[] getPicBytes() {
        return picBytes;
    }

    public String getPicName() {
        return picName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSecondPart(String secondPart) {
        this.secondPart = secondPart;
    }




    public void setUrl(String url) {
        this.url = url;
    }

    /** A friend's card: the friend's name, which displayName holds. */
    public String getUserName() {
        return displayName;
    }

    public static ShareContent parse(String msgBody) {
        // Anything without "<share", including null, gives null rather than an empty card.
        if (msgBody == null || !msgBody.contains("<share")) {
            return null;
        }
        ShareContent card = new ShareContent();
        card.read(msgBody);
        return card;
    }

    /** Reads a name card sent by another client. */
    public static ShareContent parseVcard(String xml) {
        ShareContent card = parse(xml);
        if (card != null) {
            // Forced true after reading, whatever the vcard attribute said.
            card.vCard = true;
        }
        return card;
    }

    /** Reads an info share sent by another client. */
    public static ShareContent parseInfoShare(String xml) {
        // Same as parse: vCard follows the vcard attribute.
        return parse(xml);
    }

    @Override
    protected void read(String xml) {
        super.read(xml);
        // True only for the exact text "1"; "0", any other text or a null result gives false.
        vCard = "1".equals(attr(xml, "vcard"));
        param = attr(xml, "friend_id");
        displayName = attr(xml, "user_name");
        headUrl = attr(xml, "head_url");
        iconUrl = attr(xml, "icon_url");
        avatarUrl = attr(xml, "avatar_url");
        avatarKey = attr(xml, "avatar_key");
        contentId = attr(xml, "content_id");
        platform = attr(xml, "platform");
    }

    /** A card goes out as a message's name card part (a text of cfn 4 holding the share), as MessageParser reads it. */
    @Override
    public String toXml() {
        // For example, if ShareMessage writes <share .../>, this returns <msg><text c=""
        // cfn="4"><share .../></text></msg>.
        return "<msg><text c=\"\" cfn=\"4\">" + super.toXml() + "</text></msg>";
    }

    @Override
    protected void writeMore(StringBuilder xml) {
        // Written as "1" or "0", matching read, which treats only "1" as true.
        put(xml, "vcard", vCard ? "1" : "0");
        put(xml, "friend_id", param);
        put(xml, "user_name", displayName);
        put(xml, "head_url", headUrl);
        put(xml, "icon_url", iconUrl);
        put(xml, "avatar_url", avatarUrl);
        put(xml, "avatar_key", avatarKey);
        put(xml, "content_id", contentId);
        put(xml, "platform", platform);
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        // description is inherited from ShareMessage; this class declares no such field.
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
