package com.baidu.hi.openapis.model;

/** What a QR code in an image holds. */
public class QrScanResult {

    private final String text;

    public QrScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
