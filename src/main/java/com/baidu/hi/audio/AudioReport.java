package com.baidu.hi.audio;

// CORE-DATA skeleton
public class AudioReport {
}
