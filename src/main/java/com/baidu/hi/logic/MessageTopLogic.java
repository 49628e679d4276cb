/*
 * Handles pinning and unpinning of conversations: a server TopInfoResponse or a local toggle
 * request becomes a ChatTopStatus, which processTopInfoOperation writes into the stored
 * conversation before a UI event is sent with the same object. For a new pin, startTopTask runs
 * syncTopConversation on a background AsyncTask. It enforces a local limit of 50 pinned
 * conversations, flips the pin state, updates the database and sends a TopTimeCommand to the
 * server. If the limit blocks the request, a toast is shown on the main thread. Stored top
 * timestamps are the top time shifted left by 20 bits.
 */
package com.baidu.hi.logic;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.TopTimeCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.TopInfoResponse;
import com.baidu.hi.bean.response.SetVipResponse;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.entity.ChatTopStatus;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息置顶Logic
 */
public class MessageTopLogic implements CommandListener {

    private static final String TAG = "MessageTopLogic";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile MessageTopLogic instance = null;

    private MessageTopLogic() {

    }

    /**
     * 获取MessageTopLogic的实例
     * @return 单例实例
     */
    public static MessageTopLogic getInstance() {
        if (instance == null) {
            synchronized (MessageTopLogic.class) {
                if (instance == null) {
                    instance = new MessageTopLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 获取命令码列表
     * @return 命令码列表
     */
    @Override
    public List<String> getCommandNames() {
        List<String> commandCodes = new ArrayList<>();
        commandCodes.add(TopTimeCommand.getCommandName());
        commandCodes.add(TopTimeCommand.getSubCommandName());
        return commandCodes;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        // A SetVipResponse is only logged by code; no state is changed for any code.
        if (response instanceof SetVipResponse) {
            SetVipResponse svr = (SetVipResponse) response;
            switch (svr.code) {
            case 200:
                LogUtil.i(TAG, "user setvip success");
                break;

            case 400:
                LogUtil.i(TAG, "user setvip protocol error");
                break;

            case 401:
                LogUtil.v(TAG, "Kai TopInfoConversationLogic onReceivedMessage 401");
                break;

            case 402:
                LogUtil.i(TAG, "user setvip password error");
                break;

            case 500:
                LogUtil.i(TAG, "user setvip server error");
                break;

            default:
                LogUtil.i(TAG, "user setvip unknown error");
                break;
            }
        } else if (response instanceof TopInfoResponse) {
            TopInfoResponse r = (TopInfoResponse) response;
            // A pin state pushed by the server is stored and announced through the same path as a
            // local toggle.
            processTopInfo(r.topInfo);
        }
    }

    /**
     * 处理置顶，发送置顶消息
     *
     * @param topInfo 置顶对象
     */
    void processTopInfo(ChatTopStatus topInfo) {
        // The database is updated before event 131091 is sent, so handlers of the event can read
        // the new pin state from storage.
        processTopInfoOperation(topInfo);
        UIEvent.getInstance().sendObjectEvent(131091, topInfo);
    }


    /**
     * Synchronized so that calls from the background top task and from network responses do not
     * interleave their query and update of the same conversation row.
     */
    public synchronized void processTopInfoOperation(ChatTopStatus topInfo) {
        LogUtil.i(TAG, "proccessTopInfoOperation::" + topInfo.toString());
        ConversationManager cm = ConversationManager.getInstance();
        ConversationHolder c = new ConversationHolder(new Conversation());

        if (cm != null) {
            // Only the id, pin flag and top timestamp columns are loaded into the holder. An id
            // above -1 means a stored conversation was found; otherwise the holder's conversation
            // is filled in as a new row.
            cm.queryConversation(topInfo.getChatId(), topInfo.getChatType(), new String[]{"_id",
                    "is_top", "top_timestamp"}, c);

            // 存在的chat置顶状态修改
            if (c.getValue().getId() > -1) {
                LogUtil.d(TAG, "proccessTopInfoOperation::getConversation != null" + c.getValue().getDebugInfo());
                // Nothing is marked when the stored pin flag already equals the requested one, so
                // the update at the end then writes no field.
                if (c.getValue().getIsTop() != topInfo.getIsTop()) {
                    c.getValue().setIsTop(topInfo.getIsTop());
                    if (topInfo.getIsTop() == 1) {
                        if (topInfo.getTopTime() > 0) {
                            // The shift multiplies by 1,048,576; for example, a top time of 3
                            // becomes 3145728. A top time of 0 or less leaves the stored top
                            // timestamp unchanged.
                            c.getValue().setTopTimestamp(topInfo.getTopTime() << 20);
                        }
                        c.getValue().setVisible(true);
                        // Pinning also makes the conversation visible; unpinning resets the top
                        // timestamp to 0 but does not change visibility.
                        c.markVisible();
                    } else {
                        c.getValue().setTopTimestamp(0L);
                    }
                    c.markIsTop().markTopTimestamp();
                }
            } else {
                LogUtil.w(TAG, "proccessTopInfoOperation::getConversation == null");

                // Chat types 1, 4 and 7 are stored by opposite uid and 2 and 6 by group id; any
                // other type gets neither an id nor a name.
                if (topInfo.getChatType() == 1
                        || topInfo.getChatType() == 4
                        || topInfo.getChatType() == 7) {
                    c.getValue().setOppositeUid(topInfo.getChatId());
                    c.getValue().setOppositeDisplayName(topInfo.getName());
                    c.markImId().markDisplayName();
                } else if (topInfo.getChatType() == 2
                        || topInfo.getChatType() == 6) {
                    c.getValue().setGid(topInfo.getChatId());
                    c.getValue().setGroupName(topInfo.getName());
                    Group group = GroupLogic.getInstance().getGroup(topInfo.getChatId());
                    // A cached group with a positive timestamp supplies its display name.
                    // Otherwise an empty name is replaced by the default group string, and the
                    // group info is requested.
                    if (group != null && group.timestamp > 0) {
                        c.getValue().setGroupName(group.getDisplayName());
                    } else {
                        if (TextUtils.isEmpty(c.getValue().getGroupName())) {
                            String defaultName = HiApplication.context.getResources().getString(R.string.group);
                            c.getValue().setGroupName(defaultName);
                        }
                        GroupLogic.getInstance().requestGroupInfo("MessageTopLogic::proccessTopInfoOperation", topInfo.getChatId());
                    }
                    c.markGid().markGroupName();
                }

                long ts;
                // A new row uses the same shifted value for both its top timestamp and its
                // conversation timestamp, falling back to the current server time when no top time
                // is given.
                if (topInfo.getTopTime() > 0) {
                    ts = topInfo.getTopTime() << 20;
                } else {
                    ts = ServerTimeLogic.getInstance().getServerTime() << 20;
                }
                c.getValue().setType(topInfo.getChatType());
                c.getValue().setVisible(true);
                c.getValue().setIsTop(topInfo.getIsTop());
                c.getValue().setTopTimestamp(ts);
                c.getValue().setState(1);
                c.getValue().setTimestamp(ts);
                c.markType().markVisible().markIsTop().markTopTimestamp().markState().markTimestamp();
            }

            // Only fields flagged through the mark*() calls are written.
            cm.update(c);
        }
    }


    /**
     * 设置置顶时间戳
     *
     * @param topInfo 置顶对象
     */
    public void setTopTime(ChatTopStatus topInfo) {
        // Nothing is sent for chat id 1001. The top time is divided by 1000 in place, so the
        // caller's object is changed as well; for example, 1700 becomes 1.
        if (topInfo.getChatId() != 1001L) {
            topInfo.setTopTime(topInfo.getTopTime() / 1000);

            NetworkManager.getInstance().send(new TopTimeCommand(topInfo));
        }
    }

    /**
     *
     * @param topInfo 置顶信息对象
     * @return 未超过本地会话置顶上限并已处理时返回 true
     */
    boolean syncTopConversation(ChatTopStatus topInfo) {
        boolean isLocalSave = false;
        ConversationManager cm = ConversationManager.getInstance();

        // The limit of 50 applies only to pinning. An input isTop other than 0 means the chat is
        // pinned now and is being unpinned, which always passes, as does a missing manager.
        if (cm == null || cm.getTopCount() < 50 || topInfo.getIsTop() != 0) {
            ChatTopStatus topStatus = new ChatTopStatus();
            topStatus.setChatId(topInfo.getChatId());
            topStatus.setChatType(topInfo.getChatType());

            // The input carries the current state, and the new status is its opposite; unpinning
            // sends top time 0, and pinning uses the server time.
            if (topInfo.getIsTop() == 1) {
                topStatus.setIsTop(0);
                topStatus.setTopTime(0);
            } else {
                topStatus.setIsTop(1);
                topStatus.setTopTime(ServerTimeLogic.getInstance().getServerTime());
            }
            // Order matters here: the local row is written from the undivided top time, and
            // setTopTime then divides the same object's top time by 1000 before sending.
            processTopInfo(topStatus);
            MessageTopLogic.getInstance().setTopTime(topStatus);
            isLocalSave = true;
        }
        return isLocalSave;
    }

    /**
     * 通过AsyncTask检查本地会话置顶上限
     *
     * @param topInfo 置顶信息对象
     */
    public void startTopTask(ChatTopStatus topInfo) {
        // A new task is created on each call and run on the shared thread pool, so several toggles
        // may run at once.
        ConversationTopTask task = new ConversationTopTask(this, topInfo);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 会话置顶Task
     */
    static class ConversationTopTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * 弱引用
         */
        private final WeakReference<MessageTopLogic> bgRef;

        /**
         * 置顶信息
         */
        private final ChatTopStatus topInfo;

        /**
         *
         * @param l MessageTopLogic
         * @param topInfo 置顶信息
         */
        ConversationTopTask(MessageTopLogic l, ChatTopStatus topInfo) {
            // The task keeps only a weak reference, so a pending task does not keep the logic
            // object reachable.
            bgRef = new WeakReference<MessageTopLogic>(l);
            this.topInfo = topInfo;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return checkTopLimit(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showLimitToast(result);
        }

        /**
         * 检查置顶上限
         * @param arg0 无参
         * @return true 未超过上限 false 超过上限
         */
        protected Boolean checkTopLimit(Void... arg0) {
            boolean limit = false;
            // If the logic object has been collected, false is returned and the limit toast is
            // shown even though nothing was checked.
            MessageTopLogic l = bgRef.get();
            if (l != null) {
                return l.syncTopConversation(topInfo);
            }
            return limit;
        }

        /**
         * 对不同的返回结果进行显示
         *
         * @param isLocalSave 本地存储
         */
        protected void showLimitToast(Boolean isLocalSave) {
            // Runs on the main thread after the background check; any false result, including a
            // collected logic object, shows the upper-limit toast.
            if (isLocalSave != true) {
                Toast.makeText(HiApplication.context, R.string.topinfo_conversation_beyond_upper_limit, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
