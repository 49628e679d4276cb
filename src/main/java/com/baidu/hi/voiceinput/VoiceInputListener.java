package com.baidu.hi.voiceinput;

/**
 * What the voice input panel tells the input view it types into.
 */
public interface VoiceInputListener {
    /** recognition started */
    void onVoiceStart();

    /** text recognized so far, still changing */
    void onTempVoice(CharSequence textResult);

    /** the final text of an utterance */
    void onResultVoice(CharSequence textResult);

    /** whether recognized text is waiting in the input */
    boolean hasVoiceResult();

    /** sends the text; true when it was sent */
    boolean onMsgSender(String msg);

    /** the panel closed; the input board shows again, with the voice panel when asked */
    void dismissBoardListener(boolean needShowVoiceInputLayout);

    /** voice input ended */
    void onExist();
}
