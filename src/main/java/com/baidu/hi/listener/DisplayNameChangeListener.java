package com.baidu.hi.listener;

/**
 * Told when the user has changed the nickname or the signature.
 */
public interface DisplayNameChangeListener {

    void onNicknameChanged();

    void onSignatureChanged();
}
