/*
 * Process-wide singleton holding three flags for where a beep request came from: a QR image, a QR
 * scan or a chat link. Callers set the flags, query isFromOtherSource and reset all three to
 * false.
 */
package com.baidu.hi.beep;

public class BeepOrigin {

    /**
     * volatile together with the double-checked lock in getInstance, so one instance is created
     * and other threads see it fully built.
     */
    private static volatile BeepOrigin instance;

    private boolean fromQRImage;        // 二维码图片扫描
    private boolean fromQRScan;         // 二维码扫描
    private boolean fromChatLink;       // 聊天里面的链接点击

    private BeepOrigin() {
        fromQRImage = false;
        fromQRScan = false;
        fromChatLink = false;
    }

    public static BeepOrigin getInstance() {
        if(null == instance) {
            synchronized (BeepOrigin.class) {
                if (null == instance) {
                    instance = new BeepOrigin();
                }
            }
        }
        return instance;
    }

    public void setFromQrImage(boolean fromQRImage) {
        this.fromQRImage = fromQRImage;
    }

    public void setFromQrScan(boolean fromQRScan) {
        this.fromQRScan = fromQRScan;
    }

    public void setFromChatLink(boolean fromChatLink) {
        this.fromChatLink = fromChatLink;
    }

    /**
     * Sets both QR flags together and leaves fromChatLink unchanged.
     */
    public void markFromQrSources() {
        fromQRImage = true;
        fromQRScan = true;
    }

    public boolean isFromOtherSource() {
        // True only when fromChatLink is false and at least one QR flag is false; with all flags
        // false it is true, and after markFromQrSources, with the chat flag false, it is false.
        return (!fromQRImage || !fromQRScan) && !fromChatLink;
    }

    public void reset() {
        fromQRImage = false;
        fromQRScan = false;
        fromChatLink = false;
    }

    @Override
    public String toString() {
        return "BeepOrigin{" +
                "fromQRImage=" + fromQRImage +
                ", fromQrScan=" + fromQRScan +
                ", fromChatLink=" + fromChatLink +
                '}';
    }
}
