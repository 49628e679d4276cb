package com.baidu.hi.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.baidu.hi.HiApplication;
import com.baidu.hi.db.ConfigManager;
import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageNotification;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.ToDoDialogEntry;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * The app's status bar notifications: their channels and common look, and the notices of new
 * messages (not posted for the chat being shown).
 */
public class MessageBox {

    private static final String CHANNEL_MESSAGES = "messages";
    private static final MessageBox INSTANCE = new MessageBox();

    public static MessageBox getInstance() {
        return INSTANCE;
    }

    /**
     * The to-do notice a task message carries (its body is the task's JSON, with the open to-do
     * count as "count" when the service tells it); null for a body that is no task.
     */
    public static ToDoDialogEntry toTodoEntry(ChatMessage message) {
        try {
            JSONObject json = new JSONObject(message.getMsgBody());
            OATask task = OATask.fromJson(json);
            return task == null ? null : new ToDoDialogEntry(task, json.optInt("count", -1));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** Whether the chat is the one on screen. */
    public boolean isChatOpen(long chatId, int chatType) {
        ChatManager chats = ChatManager.getInstance();
        return chats.getCurrentChatId() == chatId && chats.getCurrentChatType() == chatType;
    }

    /** Whether a new message of the chat gets no notice: it does not while the chat is on screen. */
    public boolean isSuppressed(long chatId, int chatType) {
        return isChatOpen(chatId, chatType);
    }

    /** Posts a notice with the given title and text, one per message id. */
    public void showNotification(MessageNotification info) {
        post((int) info.msgId, info.title, info.content);
    }

    /**
     * Posts the notice of a new chat message: from a group (gid set) under the group's name, else
     * under the sender's; with the unread count when more than one. Nothing while it is being read.
     */
    public void showNotification(boolean isBeingRead, boolean isWatched, long friendId, long gid, String groupName,
                                 String senderName, int unread, boolean isFollowMe, ChatMessage message) {
        if (isBeingRead) {
            return;
        }
        String title = gid > 0 ? groupName : senderName;
        String text = (unread > 1 ? "[" + unread + "] " : "") + (gid > 0 ? senderName + ": " : "")
                + (message == null ? "" : message.getDisplayMsg());
        post((int) (gid > 0 ? gid : friendId), title, text);
    }

    private void post(int id, String title, String text) {
        Context context = HiApplication.context;
        createNotificationChannel(context, CHANNEL_MESSAGES, android.R.string.untitled, android.R.string.untitled);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setContentTitle(title)
                .setContentText(text);
        applyNotificationStyle(builder);
        AssistantSetting setting = ConfigManager.getInstance().getSoundSettings();
        builder.setDefaults((setting.sound ? NotificationCompat.DEFAULT_SOUND : 0)
                | (setting.vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

    /** Makes the channel (Android 8 and later) under the given name and description resources. */
    public static void createNotificationChannel(Context context, String channelId, int nameRes, int descRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameRes),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(context.getString(descRes));
                manager.createNotificationChannel(channel);
            }
        }
    }

    /** The look every notification of the app shares: the chat icon, and it goes away when tapped. */
    public static void applyNotificationStyle(NotificationCompat.Builder builder) {
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setAutoCancel(true);
    }
}
