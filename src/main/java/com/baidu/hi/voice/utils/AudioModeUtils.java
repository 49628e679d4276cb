/*
 * Turns the audio mode codes into names for logs. An unlisted code keeps its number, e.g. 3 gives
 * "UNKNOWN(3)".
 */
package com.baidu.hi.voice.utils;

/**
 * Names of the audio modes of VoiceConfig, for the logs.
 */
public final class AudioModeUtils {
    private AudioModeUtils() {
    }

    public static String toString(int mode) {
        switch (mode) {
            case 1:
                return "WIRED_HEADSET";
            case 2:
                return "EARPIECE";
            case 4:
                return "SPEAKER";
            case 8:
                return "BLUETOOTH";
            default:
                return "UNKNOWN(" + mode + ")";
        }
    }
}
