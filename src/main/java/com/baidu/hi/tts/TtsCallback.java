/*
 * Receives the start and finish of one spoken prompt; finish reports success.
 */
package com.baidu.hi.tts;

public interface TtsCallback {
    void start();

    void finish(boolean success);
}
