package com.baidu.hi.logic;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.cache.GroupCardCache;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.StringUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Looks contacts up in the memory cache, then in the contact table, and asks the IM server for
 * the ones missing; ContactLogic stores what the server answers.
 */
public class ContactManager3 {

    /**
     * The personal assistant account every user has.
     */
    public static final long ASSISTANT_IMID = 2248282820L;

    private static final ContactManager3 instance = new ContactManager3();

    public static ContactManager3 getInstance() {
        return instance;
    }

    /**
     * The contact from the cache or the contact table, null when it is in neither.
     */
    public Contact2 getContact(long imid) {
        Contact2 contact = ContactCache.getInstance().getContact(imid);
        return contact != null ? contact : refreshContact(imid);
    }

    public Contact2 getCachedContact(long imid) {
        return ContactCache.getInstance().getContact(imid);
    }

    /**
     * Reads the contact again from the contact table into the cache.
     */
    public Contact2 refreshContact(long imid) {
        Contact2 contact = ContactDao.getInstance().get(imid);
        if (contact != null) {
            ContactCache.getInstance().saveContacts(Collections.singletonList(contact));
        }
        return contact;
    }

    /**
     * The contact with its card (name and remark) in group gid, when the group card is known.
     */
    public Contact2 getGroupContact(long imid, long gid) {
        Contact2 contact = getContact(imid);
        if (contact != null) {
            GroupCard card = GroupCardCache.getInstance().getCard(gid, imid);
            if (card != null) {
                contact.setGroupCard(card);
            }
            // Its names in the group, as the group's member list holds them: the card name, else the display name.
            GroupMember member = GroupMemberDBUtil.getInstance().findMember(gid, imid);
            contact.groupDisplayName = member != null && StringUtils2.isNotEmpty(member.remark) ? member.remark
                    : contact.getDisplayName();
            contact.groupNickName = contact.groupDisplayName;
        }
        return contact;
    }

    public List<Contact2> queryContacts(String selection, String[] selectionArgs, String orderBy) {
        List<Contact2> contacts = ContactDao.getInstance().queryList(selection, selectionArgs, orderBy);
        return contacts != null ? contacts : new ArrayList<Contact2>();
    }

    /**
     * Asks the server for the contact; ContactLogic saves the answer.
     */
    public void requestContact(long imid) {
        fetchContacts(Collections.singletonList(imid));
    }

    public void fetchContacts(List<Long> imids) {
        List<Contact2> query = new ArrayList<>();
        for (Long imid : imids) {
            Contact2 contact = new Contact2();
            contact.imId = imid;
            query.add(contact);
        }
        ContactQueryCommand command = new ContactQueryCommand(query);
        ContactLogic.getInstance().friendHashSet.add(command.seq);
        NetworkManager.getInstance().send(command);
    }

    /**
     * Looks a user up by account (type 1) or e-mail (type 2); the answer reaches the screens as UI
     * event 89.
     */
    public void searchContact(String account, int type) {
        ContactQueryCommand command = new ContactQueryCommand(account, type);
        // Noted before sending: the answer may come back before send returns.
        ContactLogic.getInstance().findFriendHashSet.add(command.seq);
        NetworkManager.getInstance().send(command);
    }

    public void setFriendStatus(long imid, int status) {
        Contact2 contact = getContact(imid);
        if (contact != null) {
            contact.status = status;
            ContactDao.getInstance().update(contact);
        }
    }

    /**
     * A new friend: drops the cached copy so the next lookup reads the saved one.
     */
    public void onFriendAdded(long imid) {
        ContactCache.getInstance().remove(imid);
    }

    public void deleteContact(long imid) {
        ContactCache.getInstance().remove(imid);
        Contact2 contact = ContactDao.getInstance().get(imid);
        if (contact != null) {
            ContactDao.getInstance().delete(contact);
        }
    }

    /**
     * Keeps a contact picked from the staff search in the cache until the server sends the full one.
     */
    public void addTempContact(long imid, String baiduId, String name, String nickname) {
        if (getContact(imid) == null) {
            Contact2 contact = new Contact2();
            contact.imId = imid;
            contact.baiduId = baiduId;
            contact.name = name;
            contact.nickname = nickname;
            ContactCache.getInstance().saveContacts(Collections.singletonList(contact));
        }
    }

    public boolean isMyself(long imid) {
        return imid == AccountManager.getInstance().getCurrentImid();
    }

    /**
     * The system accounts (the assistant), which open their own profile screen and take no
     * temporary-session messages.
     */
    public boolean isSpecialContact(long imid) {
        return imid == ASSISTANT_IMID;
    }

    /**
     * For single chats (type 1), whether the opposite side is a special contact.
     */
    public boolean isSpecialContact(int chatType, long imid) {
        return chatType == 1 && isSpecialContact(imid);
    }

    /**
     * Whether the contact is stored with the given employee type (2 is a colleague).
     */
    public boolean isContactOfType(int type, long imid) {
        Contact2 contact = getContact(imid);
        return contact != null && contact.employeeType == type;
    }

    /**
     * A single chat with someone who is not a friend (a validated contact) is a temporary session: its messages go as
     * tmsg_request with a verify code. The assistant and oneself take none.
     */
    public boolean canSync(int chatType, long receiverId) {
        Contact2 contact = getContact(receiverId);
        return chatType == 1 && !isSpecialContact(receiverId) && !isMyself(receiverId)
                && (contact == null || contact.validated != 1);
    }

    /**
     * The status icon: 1 online, 2 busy, 3 away, 4 invisible, 5 offline, 6 no account; 0 for
     * any other status.
     */
    public static int getStatusIconRes(int status) {
        switch (status) {
            case 1:
                return R.drawable.iv_status_online;
            case 2:
                return R.drawable.iv_status_busy;
            case 3:
                return R.drawable.iv_status_leave;
            case 4:
                return R.drawable.iv_status_invisible;
            case 5:
                return R.drawable.iv_status_offline;
            case 6:
                return R.drawable.iv_status_invalid;
            default:
                return 0;
        }
    }

    /**
     * The time since the entry date held by the card's "度龄" attribute (yyyy-MM-dd), as
     * "N年M天" up to the time given; null when the card has no such date or it is in the future.
     */
    public static String formatEntryPeriod(List<EmployeeAttrEntity> attrs, Context context, long now) {
        for (EmployeeAttrEntity attr : attrs) {
            if (attr == null || !"度龄".equals(attr.getName()) || attr.getValue() == null) {
                continue;
            }
            Calendar entry = Calendar.getInstance();
            try {
                entry.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(attr.getValue()));
            } catch (ParseException e) {
                return null;
            }
            if (entry.getTimeInMillis() > now) {
                return null;
            }
            int years = 0;
            Calendar next = (Calendar) entry.clone();
            next.add(Calendar.YEAR, 1);
            while (next.getTimeInMillis() <= now) {
                years++;
                entry.add(Calendar.YEAR, 1);
                next.add(Calendar.YEAR, 1);
            }
            long days = (now - entry.getTimeInMillis()) / 86400000L;
            return years > 0 ? years + "年" + days + "天" : days + "天";
        }
        return null;
    }

    /** The icon URLs of the medals, in order. */
    public static List<String> getMedalNames(List<MedalsEntity> medals) {
        List<String> urls = new ArrayList<>();
        for (MedalsEntity medal : medals) {
            urls.add(medal.getIcon_detail());
        }
        return urls;
    }
}
