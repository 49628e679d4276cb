package com.baidu.hi.tts;

/** Voice settings: speaker index and speed (0 to 9, 5 normal); "0" for either means the engine default. */
public class TTsConfig {
    final String speaker;
    final String speed;

    public TTsConfig(String speaker, String speed) {
        this.speaker = speaker;
        this.speed = speed;
    }
}
