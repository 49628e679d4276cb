package com.baidu.hi.voice.call;

/**
 * Gives MultiConfAvatarHelper the screen that redraws a member's avatar when its timer ends.
 */
public interface CallDelegate {
    interface Listener {
        void recallAvatar(long imid);
    }

    /** the listener, or null while no screen shows the members */
    Listener getListener();
}
