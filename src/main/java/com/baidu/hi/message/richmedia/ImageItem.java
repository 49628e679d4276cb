/*
 * Describes an image item. parse first lets the base read the id, then copies the image attributes
 * of the current tag into fields, and getUrl and toString expose the result. Attributes missing
 * from the tag become null, except the original size, which keeps its previous value.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 图片的描述项.
 */
public class ImageItem extends BaseItem {
    //current picture
    // md5.
    private String md5;
    // 图片时间戳（无用）.
    private String time;
    // 图片名称（无用）.
    private String name;
    // 原始图片的md5.
    private String originalMd5;
    // 原始图片的大小.
    private long originalSize;
    // 原始图片的时间戳（无用）.
    private String originalTime;
    // 当前图片的宽（无用）.
    private String width;
    //当前图片高（无用）.
    private String height;
    // 原始图片的宽（无用）.
    private String originalWidth;
    // 原始图片的高（无用）.
    private String originalHeight;
    //当前图片的地址.
    private String mUrl;
    // 原始图片的地址.
    private String originalUrl;

    public ImageItem() {}

    public ImageItem(String id) {
        super(id);
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        // A null parser makes the base return null, and that null is passed on so the caller sees
        // that nothing was parsed.
        if (super.parse(parser) == null) {
            return null;
        }
        md5 = parser.getAttributeValue(null, "md5");
        time = parser.getAttributeValue(null, "t");
        name = parser.getAttributeValue(null, "n");
        originalMd5 = parser.getAttributeValue(null, "o_md5");

        // The size is parsed only when the attribute is non-empty and all digits. For example,
        // "2048" becomes 2048, while "2k" or "-1" leaves the previous value, which is 0 on a fresh
        // item.
        String oSize = parser.getAttributeValue(null, "o_size");
        if (!TextUtils.isEmpty(oSize) && TextUtils.isDigitsOnly(oSize)) {
            originalSize = Long.parseLong(oSize);
        }

        originalTime = parser.getAttributeValue(null, "o_t");
        width = parser.getAttributeValue(null, "w");
        height = parser.getAttributeValue(null, "h");
        originalWidth = parser.getAttributeValue(null, "o_w");
        originalHeight = parser.getAttributeValue(null, "o_h");

        // Only this URL has a public getter; the other fields are read only by toString.
        mUrl = parser.getAttributeValue(null, "url");
        originalUrl = parser.getAttributeValue(null, "o_url");

        return this;
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "mMd5='" + md5 + '\'' +
                ", mT='" + time + '\'' +
                ", mN='" + name + '\'' +
                ", mOMd5='" + originalMd5 + '\'' +
                ", mOSize=" + originalSize +
                ", mOt='" + originalTime + '\'' +
                ", mW='" + width + '\'' +
                ", mH='" + height + '\'' +
                ", mOw='" + originalWidth + '\'' +
                ", mOh='" + originalHeight + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mOUrl='" + originalUrl + '\'' +
                '}';
    }
}
