/*
 * Every switch starts true, so a freshly made instance has all these notification options turned
 * on until a caller clears them.
 */
package com.baidu.hi.entity;

/**
 * The user's notification settings.
 */
public class AssistantSetting {

    public boolean sound = true;
    public boolean vibrate = true;
    public boolean led = true;
    public boolean speaker = true;
    public boolean notifyBackground = true;
    public boolean notifyPreview = true;
    public boolean onlinePush = true;
    public boolean showAssistant = true;
}
