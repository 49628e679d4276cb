/*
 * Base for sequenced responses; gives each subclass a public seq field that defaults to zero.
 */
package com.baidu.hi.voice.callprotocol;

public class SeqResponse {
    public int seq;

}
