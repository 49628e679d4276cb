package com.baidu.hi.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Xml;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.QueryBothListCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.command.list.ListAppendCommand;
import com.baidu.hi.cloud.command.list.ListItemDeleteCommand;
import com.baidu.hi.cloud.command.list.ListSyncCommand;
import com.baidu.hi.cloud.model.ListItem;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * "Follow": the people whose group messages are pointed out (FOLLOW_PERSON), and the groups and
 * topics where that is switched off (UN_FOLLOW_GROUP, UN_FOLLOW_TOPIC). The lists are kept on the
 * phone across restarts, per account; each change goes to the server's list of the same name
 * (user:list_append, user:list_item_delete) and is kept when the server has taken it, and after
 * each login the server's lists replace them (user:list_sync).
 */
public class FollowManager {

    private static final FollowManager instance = new FollowManager();

    public static FollowManager getInstance() {
        return instance;
    }

    private FollowManager() {
        // The groups shared with a followed person that FollowSettingActivity asks for.
        NetworkManager.getInstance().getDispatcher().addListener(new CommandListener() {
            @Override
            public List<String> getCommandNames() {
                return Collections.singletonList(QueryBothListCommand.getCommandName());
            }

            @Override
            public void onResponse(BaseResponse response, BaseCommand3 command) {
                if (response.code == 200 && command instanceof QueryBothListCommand) {
                    UIEvent.getInstance().sendObjectEventWithArg(10499, bothList(response.getXml()),
                            ((QueryBothListCommand) command).type);
                }
            }
        });
    }

    /** The group ids of a get_both_list answer, in its order. */
    private static List<Long> bothList(String xml) {
        List<Long> ids = new ArrayList<>();
        if (xml == null) {
            return ids;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                    ids.add(Long.parseLong(parser.getAttributeValue(null, "gid")));
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            LogUtil.e("FollowManager", "get_both_list", e);
        }
        return ids;
    }

    private static String key(Command.ListType type) {
        return "follow_list_" + AccountManager.getInstance().getCurrentImid() + "_" + type.name();
    }

    private synchronized Set<Long> read(Command.ListType type) {
        Set<Long> ids = new LinkedHashSet<>();
        String stored = PreferenceUtil.getString(key(type), "");
        for (String id : stored.split(",")) {
            if (!id.isEmpty()) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }

    private synchronized void write(Command.ListType type, Set<Long> ids) {
        StringBuilder stored = new StringBuilder();
        for (Long id : ids) {
            if (stored.length() > 0) {
                stored.append(',');
            }
            stored.append(id);
        }
        PreferenceUtil.putString(key(type), stored.toString());
    }

    public synchronized void addToList(Command.ListType type, long id) {
        if (!read(type).contains(id)) {
            send(new ListAppendCommand(type.name(), "0", item(id)), type, id, true);
        }
    }

    public synchronized void removeFromList(Command.ListType type, long id) {
        if (read(type).contains(id)) {
            send(new ListItemDeleteCommand(type.name(), "0", item(id)), type, id, false);
        }
    }

    /** One id as an item of the server's list, named by the id itself. */
    private static List<ListItem> item(long id) {
        return Collections.singletonList(new ListItem(id, String.valueOf(id), String.valueOf(id), -1));
    }

    /**
     * The change is kept once the server has taken it; then UI event 10496 (a person) or 10497 (a
     * group or topic) tells the screens, with the id and arg1 0, or -1 when it failed.
     */
    private void send(BaseCommand3 command, final Command.ListType type, final long id, final boolean add) {
        NetworkManager.getInstance().send(command, new CommandListener() {
            @Override
            public List<String> getCommandNames() {
                return Collections.emptyList();
            }

            @Override
            public void onResponse(BaseResponse response, BaseCommand3 command) {
                if (response.code == 200) {
                    synchronized (FollowManager.this) {
                        Set<Long> ids = read(type);
                        if (add ? ids.add(id) : ids.remove(id)) {
                            write(type, ids);
                        }
                    }
                }
                notifyChange(type, id, response.code == 200 ? 0 : -1);
            }

            @Override
            public void onTimeout(BaseCommand3 command) {
                notifyChange(type, id, -1);
            }
        });
    }

    /**
     * Asks the server for each list, with the time stamp of the last answer kept; the answer
     * replaces the list kept here, and UI event 10496 or 10497 with id 0 tells the screens.
     */
    public void sync() {
        for (final Command.ListType type : Command.ListType.values()) {
            String timestamp = PreferenceUtil.getString(key(type) + "_timestamp", "0");
            NetworkManager.getInstance().send(new ListSyncCommand(type.name(), timestamp), new CommandListener() {
                @Override
                public List<String> getCommandNames() {
                    return Collections.emptyList();
                }

                @Override
                public void onResponse(BaseResponse response, BaseCommand3 command) {
                    if (response.code == 200 && response.getXml() != null) {
                        take(type, response.getXml());
                        notifyChange(type, 0, 0);
                    }
                }
            });
        }
    }

    /** The list of a list_sync answer: its items' unique ids and its time stamp. */
    private synchronized void take(Command.ListType type, String xml) {
        Set<Long> ids = new LinkedHashSet<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "list".equals(parser.getName())) {
                    PreferenceUtil.putString(key(type) + "_timestamp", parser.getAttributeValue(null, "timestamp"));
                } else if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    ids.add(Long.parseLong(parser.getAttributeValue(null, "unique_id")));
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            LogUtil.e("FollowManager", "list_sync " + type, e);
            return;
        }
        write(type, ids);
    }

    private static void notifyChange(Command.ListType type, long id, int result) {
        UIEvent.getInstance().sendLongEvent(type == Command.ListType.FOLLOW_PERSON ? 10496 : 10497, id, result);
    }

    public boolean isFollowed(long imid) {
        return read(Command.ListType.FOLLOW_PERSON).contains(imid);
    }

    public boolean isGroupFollowed(long gid) {
        return !read(Command.ListType.UN_FOLLOW_GROUP).contains(gid);
    }

    public boolean isTopicFollowed(long gid) {
        return !read(Command.ListType.UN_FOLLOW_TOPIC).contains(gid);
    }

    /**
     * The followed people, in the order they were followed.
     */
    public List<Long> getFollows() {
        return new ArrayList<>(read(Command.ListType.FOLLOW_PERSON));
    }

    /**
     * The followed people that are known contacts.
     */
    public List<Contact2> getFollowContacts() {
        List<Contact2> contacts = new ArrayList<>();
        for (Long imid : getFollows()) {
            Contact2 contact = ContactManager3.getInstance().getContact(imid);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * A message a followed person sent to a group or topic where following is on.
     */
    public boolean isFollowMessage(ChatMessage message) {
        if (!message.isInbound() || !message.isGroupOrTopic() || !isFollowed(message.getOppositeUid())) {
            return false;
        }
        return message.getMsgType() == 2 ? isGroupFollowed(message.getGroupId()) : isTopicFollowed(message.getGroupId());
    }

    public Drawable getFollowedIcon(Context context) {
        return ContextCompat.getDrawable(context, android.R.drawable.star_on);
    }

    public Drawable getUnfollowIcon(Context context) {
        return ContextCompat.getDrawable(context, android.R.drawable.star_off);
    }
}
