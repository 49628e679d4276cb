/*
 * Holds a mention's look and target, set through setters after construction, and acts on taps:
 * updateDrawState paints the text, and onClick opens the profile screen for the stored imid.
 */
package com.baidu.hi.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/** A rendered @ mention: colored, and a tap on another user's mention opens that user's profile. */
public class AtStyleSpan extends ClickableSpan {
    /**
     * The activity is started by class name, so it is looked up at run time in the package of the
     * tapped view's context.
     */
    private static final String FRIEND_DATA = "com.baidu.hi.activities.FriendData";

    private int color;
    /** 0 another user, 1 the current user, 2 everyone. */
    private int type;
    private long imid;
    private BaseChatListItem chatItem;

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public void setChatItem(BaseChatListItem chatItem) {
        this.chatItem = chatItem;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        // No screen opens while the chat item reports being touched, for a mention of the current
        // user or of everyone, or without a positive imid. For example, type 2 with imid 5 returns
        // here.
        if ((chatItem != null && chatItem.isTouched()) || type != 0 || imid <= 0) {
            return;
        }
        Intent intent = new Intent().setClassName(widget.getContext(), FRIEND_DATA);
        intent.putExtra("im_id", imid);
        widget.getContext().startActivity(intent);
    }
}
