/*
 * Joins the VoiceCallbacks groups other than ConfCallback with the SDK bridge. It adds lifecycle
 * methods to prepare a call, tear it down, bring its screen forward, and bind it to a context,
 * session, config and CallHandler.
 */
package com.baidu.hi.voice.interactor;

import android.content.Context;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.utils.VoiceConfig;

public interface VoiceService extends
        VoiceCallbacks.CallRequestCallback,
        VoiceCallbacks.ConfMemberCallback,
        VoiceCallbacks.MemberCallback,
        VoiceCallbacks.StatusCallback,
        VoiceCallbacks.ConfExtCallback,
        VoiceCallbacks.ConfStateCallback,
        VoiceCallbacks.ConfListCallback,
        VoiceCallbacks.CallActionCallback,
        SdkBridge {

    public void prepareCall();

    public void tearDown();

    /** shows the screen of the call in progress again */
    public void bringToFront();

    public void init(Context context, CallSession callSession, VoiceConfig config, CallHandler handler);
}
