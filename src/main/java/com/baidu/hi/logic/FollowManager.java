package com.baidu.hi.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * "Follow": the people whose group messages are pointed out (FOLLOW_PERSON), and the groups and
 * topics where that is switched off (UN_FOLLOW_GROUP, UN_FOLLOW_TOPIC). The lists are kept on the
 * phone across restarts.
 */
public class FollowManager {

    private static final FollowManager instance = new FollowManager();

    public static FollowManager getInstance() {
        return instance;
    }

    private static String key(Command.ListType type) {
        return "follow_list_" + type.name();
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
        Set<Long> ids = read(type);
        if (ids.add(id)) {
            write(type, ids);
        }
    }

    public synchronized void removeFromList(Command.ListType type, long id) {
        Set<Long> ids = read(type);
        if (ids.remove(id)) {
            write(type, ids);
        }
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
