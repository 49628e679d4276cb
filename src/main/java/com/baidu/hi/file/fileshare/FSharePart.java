package com.baidu.hi.file.fileshare;

/**
 * A part to be signed: its number and the md5 of its bytes.
 */
public class FSharePart {
    public int partNum;
    public String bmd5;
}
