/*
 * Tells a single tap from a double tap on a received text bubble by timing clicks, and on a double
 * tap opens the full text in TextDetailActivity. onClick flips clickArmed and bumps
 * clickGeneration under the listener's lock. The first click of a pair starts a 300 ms timer
 * thread, and a second click before it fires is handled at once as a double click. In this class
 * both fields are touched only inside blocks synchronized on the listener, which the UI thread and
 * the timer threads share.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.baidu.hi.activities.TextDetailActivity;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.widget.SelectableTextViewWrapper;

class LeftTextClickListener extends ChatItemClickListener implements SelectableTextViewWrapper.OnTapListener {
    //认为是否为单击事件的标志位
    boolean clickArmed = true;
    // Incremented on every click so a stale timer can tell that a later click has happened.
    private int clickGeneration;

    LeftTextClickListener(Context context, BaseChatListItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public void onClick(View view) {
        //单击、双击事件判断
        LogUtil.i("LeftTextOnClick", "SplitMsg::onClick ");
        // Both values are snapshotted under the lock, so the branch below uses the state the
        // toggle saw. Trace: a click at 0 ms takes generation 1 and disarms; a click at 100 ms
        // takes generation 2, re-arms and runs handleDoubleClick; a third click at 200 ms starts a
        // fresh timer with generation 3.
        final boolean armed;
        final int generation;
        synchronized (this) {
            armed = clickArmed;
            clickArmed = !armed;
            generation = ++clickGeneration;
        }
        if (armed) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(300);
                        //当再次过300毫秒后，仍没有再次点击操作，则视为单击操作
                        boolean single;
                        synchronized (LeftTextClickListener.this) {
                            // It counts as a single click only if nothing re-armed the flag and no
                            // later click bumped the generation. In the trace, the first timer
                            // wakes at 300 ms, sees generation 3 rather than 1 and stays silent,
                            // and the generation-3 timer decides instead.
                            single = !clickArmed && generation == clickGeneration;
                            if (single) {
                                clickArmed = true;
                            }
                        }
                        if (single) {
                            // This runs on the timer thread, not on the UI thread.
                            handleSingleClick(chatInformation);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            handleDoubleClick(chatInformation);
        }
    }

    @Override
    public void onDoubleTap(SelectableTextViewWrapper tv) {
        handleDoubleClick(chatInformation);
    }

    @Override
    public void onTap(SelectableTextViewWrapper tv) {
        LogUtil.d("LeftTextOnClick", "SplitMsg::onOnTap " + (chatInformation != null ? chatInformation.getDisplayMsg() : ""));
    }

    /**
     * 单击事件
     *
     * @param chatInformation 消息信息实体
     */
    void handleSingleClick(ChatInformation chatInformation) {
        LogUtil.d("LeftTextOnClick", "SplitMsg::singleClick " + (chatInformation != null ? chatInformation.getDisplayMsg() : ""));
    }

    /**
     * 双击事件
     *
     * @param chatInformation 消息信息实体
     */
    void handleDoubleClick(ChatInformation chatInformation) {
        LogUtil.d("LeftTextOnClick", "SplitMsg::doubleClick " + (chatInformation != null ? chatInformation.getDisplayMsg() : ""));
        if (chatInformation != null) {
            String content = null;
            // Type 36 messages always use the display text; other messages prefer the @ contents
            // unless StringUtils2.isNull reports them or the message is in at mode.
            if (chatInformation.isType36()) {
                content = chatInformation.getDisplayMsg();
            } else {
                content = chatInformation.getAtContents();
                if (StringUtils2.isNull(content) || chatInformation.isAtMode()) {
                    content = chatInformation.getDisplayMsg();
                }
            }
            if (content == null) {
                LogUtil.e("LeftTextOnClick", "SplitMsg::doubleClick content null.");
                return;
            }
            // An empty string stops here without a log, unlike the null case above.
            if (!TextUtils.isEmpty(content)) {
                if (chatItem.getChatListView() != null && chatItem.getChatListView().getUiController() != null) {
                    // The list's UI controller is told about the click before the detail screen
                    // opens, but only when both the list view and its controller exist.
                    chatItem.getChatListView().getUiController().onChatClick();
                }
                TextDetailActivity.launch(context, chatInformation, content);
            }
        } else {
            LogUtil.e("LeftTextOnClick", "SplitMsg::doubleClick chatInformation null.");
        }
    }
}
