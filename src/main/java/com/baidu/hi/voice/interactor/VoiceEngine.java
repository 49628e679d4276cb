/*
 * Process-wide singleton that starts and stops the voice layer. start wires up the call handler,
 * presenter, member info provider, message id generator and TTS, then creates or re-registers the
 * SDK session, and stop undoes these steps. The started flag makes repeated starts and stops
 * cheap, and the sdkCreated flag makes SDK creation happen only once per process.
 */
package com.baidu.hi.voice.interactor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.tts.TtsManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MsgIdGenerator;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoipTimeouts;

import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceEngine {

    private boolean started = false;

    private final AtomicBoolean sdkCreated = new AtomicBoolean(false);

    private Context mContext;

    static {
        System.loadLibrary("rtinterphone-jni");
    }

    @SuppressLint("StaticFieldLeak")
    private static volatile VoiceEngine instance;

    private VoiceEngine() {

    }

    public static VoiceEngine getInstance() {
        if (instance == null) {
            synchronized (VoiceEngine.class) {
                if (instance == null) {
                    instance = new VoiceEngine();
                }
            }
        }
        return instance;
    }

    public void start(Context context) {
        LogUtil.voip("VoiceEngine", "startWork");
        // A second start only re-registers with the SDK and skips all setup.
        if (started) {
            InCallPresenter.getInstance().sdkRegiste();
            return;
        }
        CallHandler.getInstance().registerHandler(context);
        // 初始化inCallPresenter
        mContext = context;
        if (!VoipTimeouts.getCalling()) {
            InCallPresenter.getInstance().init(context);
        }

        CallHandler.getInstance().init(context);

        MemberInfoProvider.getInstance().init(context);

        started = true;

        if (VoipTimeouts.getConnected()) {
            MsgIdGenerator.getInstance().startWork(context);
        }

        initTts();

        // stop never clears sdkCreated, so after a stop and restart the SDK is not created again;
        // only the registration and the account are refreshed.
        if (sdkCreated.get()) {
            InCallPresenter.getInstance().sdkRegiste();
            InCallPresenter.getInstance().sdkUpdateAccount();
        } else {
            InCallPresenter.getInstance().sdkCreate();
            InCallPresenter.getInstance().sdkRegiste();
            sdkCreated.set(true);
        }
    }

    private void initTts() {
        TtsManager.getInstance().init(mContext);
    }

    public void stop(boolean isDestroy) {
        LogUtil.voip("VoiceEngine", "stopWork");
        if (!started) {
            return;
        }
        CallHandler.getInstance().unregisterHandler();

        if (!VoipTimeouts.getCalling()) {
            InCallPresenter.getInstance().release();
        }

        // stopCallFeedback runs only when the caller says the engine is being destroyed.
        if (isDestroy) {
            InCallPresenter.getInstance().stopCallFeedback();
        }
        CallHandler.getInstance().release();
        InCallPresenter.getInstance().sdkUnRegiste();

        started = false;
        if (VoipTimeouts.getConnected()) {
            MsgIdGenerator.getInstance().stopWork();
        }
    }

    public boolean isStarted() {
        return started;
    }
}
