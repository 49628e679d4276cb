package com.baidu.hi.file.fileshare;

/**
 * A stored part as the completion notice lists it.
 */
public class FShareCompletePart {
    public int partNum;
    public String etag;
}
