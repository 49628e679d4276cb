/*
 * Builds the row lists for a contact-picking screen from the conversation, team, contact and
 * group-member stores, keyed by fixed group ids: 98 for all contacts, 99 for recent conversations,
 * 102 for group members, and any other id for a team or department. buildSelectAllList assembles
 * the mixed top-level list of entry rows, section titles and contact rows. buildSorts and
 * buildCorpSorts produce the ContactsSelectSort rows for one chosen group, and can mark people who
 * already belong to a given group as chosen and fixed. Both paths rely on getRecentConversations
 * for their filtered recent list. Helpers convert between row types, add the current user to
 * member lists, and build receipt-detail and owner-first member lists.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.ContactsSelectGroupAt;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.db.TeamManager;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.Team;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.receipt.ReceiptDetailPersonData;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 通讯录选择页面的分组数据逻辑.
 */
public class ContactsSelectGroupLogic {
    /**
     * Lazily created singleton; volatile ensures a thread that sees a non-null reference in the
     * unlocked check also sees a fully constructed object.
     */
    private static volatile ContactsSelectGroupLogic instance;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test inside the class lock stops two threads that both passed the outer test from
     * creating two instances.
     */
    public static ContactsSelectGroupLogic getInstance() {
        if (instance == null) {
            synchronized (ContactsSelectGroupLogic.class) {
                if (null == instance) {
                    instance = new ContactsSelectGroupLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 获取最近会话列表.
     */
    public List<Conversation> getRecentConversations() {

        // Removes from the list ConversationManager returned every conversation of type 7, and
        // every conversation whose non-zero target uid has no Contact2 in ContactManager3 or has
        // one that is neither validated (validated == 1) nor in the current user's corp. A target
        // uid of 0 skips the contact check, so such conversations are kept. A null list is
        // returned as null.
        List<Conversation> conversations = ConversationManager.getInstance().getConversations();
        if (null != conversations) {
            // Removals are collected first and applied after the index loop, because removing
            // while iterating forward by index would shift later entries and skip the one after
            // each removal.
            List<Conversation> conversationsRemove = new ArrayList<Conversation>();
            for (int i = 0; i < conversations.size(); i++) {
                final Conversation conv = conversations.get(i);
                if (7 == conv.getType()) {
                    conversationsRemove.add(conv);
                } else {
                    long convId = conv.getTargetUid();
                    if (0 != convId) {
                        Contact2 contact = ContactManager3.getInstance().getContact(convId);
                        if (null == contact) {
                            conversationsRemove.add(conv);
                        } else {
                            // The empty branch is the keep case: a validated contact or a
                            // same-corp contact leaves the conversation in the list.
                            if (1 == contact.validated
                                    || EappManager.getInstance().isSameCorp(contact.getCorpId())) {
                            } else {
                                conversationsRemove.add(conv);
                            }
                        }
                    }
                }
            }
            for (Conversation c : conversationsRemove) {
                // remove(Object) drops the first element equal to c, so this relies on
                // Conversation equality to find the same entry.
                conversations.remove(c);
            }
        }
        return conversations;
    }

    /**
     * Turns the teams from TeamManager into group items with mode 2, each carrying its team id,
     * team name and the contact count ContactDao reports for that team. Team 0 is shown under a
     * localized "my contacts" name and other teams under their display name. With more than one
     * team, team 1 is left out. With a single team, that team is kept whatever its id. An empty
     * team list yields an empty result.
     */
    public ArrayList<ContactsGroupItem> getTeamGroupItems() {
        ArrayList<ContactsGroupItem> arrGroups = new ArrayList<ContactsGroupItem>();
        List<Team> teams = TeamManager.getInstance().getTeams();
        // teams is dereferenced before any check, so TeamManager must return a non-null list here.
        LogUtil.d("contactsselect", "team count->" + teams.size());
        if (!teams.isEmpty()) {
            if (teams.size() > 1) {
                for (Team team : teams) {
                    ContactsGroupItem groupItem = new ContactsGroupItem();
                    if (team.teamId != 1) {
                        if (team.teamId == 0) {
                            groupItem.setDisplayName(HiApplication.context.getString(R.string.topic_my_contacts_ordername));
                        } else {
                            groupItem.setDisplayName(team.displayName);
                        }
                        int iExpandArea;
                        iExpandArea = ContactDao.getInstance().getTeamContactCount(team.teamId);
                        groupItem.setGroupId(team.teamId);
                        groupItem.setTeamName(team.teamName);
                        groupItem.setTotalCount(iExpandArea);
                        groupItem.setMode(2);
                        arrGroups.add(groupItem);
                        LogUtil.d("contactsselect", "teamId->" + team.teamId);
                    }
                }
            } else {
                // Single-team path: no id is skipped, so even team 1 produces an item.
                ContactsGroupItem groupItem = new ContactsGroupItem();
                Team team = teams.get(0);
                if (team.teamId == 0) {
                    groupItem.setDisplayName(HiApplication.context.getString(R.string.topic_my_contacts_ordername));
                } else {
                    groupItem.setDisplayName(team.displayName);
                }
                int iExpandArea;
                iExpandArea = ContactDao.getInstance().getTeamContactCount(team.teamId);
                groupItem.setGroupId(team.teamId);
                groupItem.setTeamName(team.teamName);
                groupItem.setTotalCount(iExpandArea);
                groupItem.setMode(2);
                arrGroups.add(groupItem);
            }
            // 98 为全部联系人分组，其总数为其余分组之和
            if (arrGroups.size() > 1) {
                // The all-contacts item (id 98) gets the sum of the items after it, replacing its
                // own stored count. Example: items [98, A=3, B=5] make item 98 show 8. If 98 is
                // second instead, item 0 is excluded: [X=2, 98, A=3] makes 98 show 3.
                if (arrGroups.get(0).getGroupId() == 98) {
                    int totalCount = 0;
                    for (int i = 1; i < arrGroups.size(); i++) {
                        totalCount += arrGroups.get(i).getTotalCount();
                    }
                    arrGroups.get(0).setTotalCount(totalCount);
                } else if (arrGroups.get(1).getGroupId() == 98) {
                    int totalCount = 0;
                    for (int i = 2; i < arrGroups.size(); i++) {
                        totalCount += arrGroups.get(i).getTotalCount();
                    }
                    arrGroups.get(1).setTotalCount(totalCount);
                }
            } else if (arrGroups.size() == 1 && arrGroups.get(0).getGroupId() == 98) {
                // With only one item and it being 98, the count is re-read from the store using
                // the first team's id rather than summed.
                int iExpandArea = ContactDao.getInstance().getTeamContactCount(teams.get(0).teamId);
                arrGroups.get(0).setTotalCount(iExpandArea);
            }
        }
        return arrGroups;
    }

    /**
     * 构造全部通讯录页面的实体.
     * @param context 上下文对象
     * @param contactsSelect 通讯录选择页面对应的ContactsSelect
     * @param isCall 是否呼叫
     * @param contactsId 联系人id
     * @param contactType 联系人类型
     * @return 选择列表
     */
    public ArrayList<ContactsSelectAll> buildSelectAllList(final Context context,
                                                           final ContactsSelect contactsSelect,
                                                           final boolean isCall,
                                                           final long contactsId,
                                                           final int contactType) {

        // The result is an unsorted list in append order. Each item carries an order value (0 for
        // the all-contacts entry, 1 for section titles and the corp entry, 2 for contact rows, 4,
        // 6, 7 and 8 for the other fixed entries) for the caller to use. Title and entry rows use
        // group id -1 so they are not read as a real group. The first branch runs when the corp is
        // not authenticated, the second when it is.
        ArrayList<ContactsSelectAll> arrGroups = new ArrayList<ContactsSelectAll>();
        //未鉴权需要显示固定项
        if (!EappManager.getInstance().isCorpAuthed()) {
            // The all-contacts entry and the call entries are added here only when at least one
            // team exists; with no teams this branch adds nothing.
            List<Team> teams = TeamManager.getInstance().getTeams();
            if (null != teams && !teams.isEmpty()) {
                ContactsSelectAll groupItem = new ContactsSelectAll();

                groupItem.setDisplayName(context.getString(R.string.topic_all_contacts_ordername));
                groupItem.setGroupId(98);
                groupItem.setGroupName(context.getString(R.string.topic_all_contacts));
                groupItem.setOrder(0);

                int totalCountAll = 0;
                for (Team team : teams) {
                    LogUtil.d("contactsentrance not authorized",
                            "team.teamId->" + team.teamId + "|team.totalCount->" + team.totalCount);
                    // The total is the sum of the per-team counts from ContactDao. Team.totalCount
                    // is only logged, not used.
                    totalCountAll += ContactDao.getInstance().getTeamContactCount(team.teamId);
                }
                groupItem.setTotalCount(totalCountAll);
                arrGroups.add(groupItem);
                // Call entries appear only when both the caller asks for the call variant and
                // EappManager reports the phone feature enabled. The four rows get orders 1, 7, 8
                // and 6 and all use group id -1.
                if (isCall) {
                    if (EappManager.getInstance().isHiPhoneEnabled()) {
                        ContactsSelectAll groupItemCallTitle = new ContactsSelectAll();
                        groupItemCallTitle.setOrder(1);
                        groupItemCallTitle.setDisplayName(context.getString(R.string.call));
                        groupItemCallTitle.setGroupName(context.getString(R.string.call));
                        groupItemCallTitle.setGroupId(-1);
                        arrGroups.add(groupItemCallTitle);

                        ContactsSelectAll groupItemPhoneContact = new ContactsSelectAll();
                        groupItemPhoneContact.setOrder(7);
                        groupItemPhoneContact.setDisplayName(context.getString(
                                R.string.phone_contact_title));
                        groupItemPhoneContact.setGroupName(context.getString(R.string.phone_contact_title));
                        groupItemPhoneContact.setGroupId(-1);
                        arrGroups.add(groupItemPhoneContact);

                        ContactsSelectAll groupItem117 = new ContactsSelectAll();
                        groupItem117.setOrder(8);
                        groupItem117.setDisplayName(context.getString(R.string.local_phone_num));
                        groupItem117.setGroupName(context.getString(R.string.local_phone_num));
                        groupItem117.setGroupId(-1);
                        arrGroups.add(groupItem117);

                        ContactsSelectAll normalPhoneNumItem = new ContactsSelectAll();
                        normalPhoneNumItem.setOrder(6);
                        normalPhoneNumItem.setDisplayName(context.getString(R.string.normal_phone_num));
                        normalPhoneNumItem.setGroupName(context.getString(R.string.normal_phone_num));
                        normalPhoneNumItem.setGroupId(-1);
                        arrGroups.add(normalPhoneNumItem);
                    }
                }
            }
        } else {//已鉴权：显示全部联系人入口、电话及企业通讯录
            List<Team> mTeams = TeamManager.getInstance().getTeams();
            if (null != mTeams && !mTeams.isEmpty()) {
                ContactsSelectAll groupItem = new ContactsSelectAll();
                groupItem.setDisplayName(context.getResources()
                        .getString(R.string.topic_all_contacts_entrance_order_name));
                groupItem.setGroupId(98);
                groupItem.setGroupName(context.getString(R.string.topic_all_contacts_entrance));
                groupItem.setOrder(0);

                // When authenticated, the count comes from a single ContactDao total instead of a
                // per-team sum.
                int totalCount = ContactDao.getInstance().getAllContactCount();

                groupItem.setTotalCount(totalCount);
                arrGroups.add(groupItem);
            }

            // Unlike the unauthenticated branch, the call entries here do not depend on teams
            // existing.
            if (isCall) {
                if (EappManager.getInstance().isHiPhoneEnabled()) {
                    ContactsSelectAll groupItemCallTitle = new ContactsSelectAll();
                    groupItemCallTitle.setOrder(1);
                    groupItemCallTitle.setDisplayName(context.getString(R.string.call));
                    groupItemCallTitle.setGroupName(context.getString(R.string.call));
                    groupItemCallTitle.setGroupId(-1);
                    arrGroups.add(groupItemCallTitle);

                    ContactsSelectAll groupItemPhoneContact = new ContactsSelectAll();
                    groupItemPhoneContact.setOrder(7);
                    groupItemPhoneContact.setDisplayName(context.getString(
                            R.string.phone_contact_title));
                    groupItemPhoneContact.setGroupName(context.getString(R.string.phone_contact_title));
                    groupItemPhoneContact.setGroupId(-1);
                    arrGroups.add(groupItemPhoneContact);

                    ContactsSelectAll groupItem117 = new ContactsSelectAll();
                    groupItem117.setOrder(8);
                    groupItem117.setDisplayName(context.getString(R.string.local_phone_num));
                    groupItem117.setGroupName(context.getString(R.string.local_phone_num));
                    groupItem117.setGroupId(-1);
                    arrGroups.add(groupItem117);

                    ContactsSelectAll normalPhoneNumItem = new ContactsSelectAll();
                    normalPhoneNumItem.setOrder(6);
                    normalPhoneNumItem.setDisplayName(context.getString(R.string.normal_phone_num));
                    normalPhoneNumItem.setGroupName(context.getString(R.string.normal_phone_num));
                    normalPhoneNumItem.setGroupId(-1);
                    arrGroups.add(normalPhoneNumItem);
                }
            }
            // The two corp rows are added on every authenticated call. The second sets only order
            // 4 and a group name, leaving display name and group id at their defaults.
            ContactsSelectAll corpMsg = new ContactsSelectAll();
            corpMsg.setOrder(1);
            corpMsg.setDisplayName("qiyetongxunlu");
            corpMsg.setGroupName(context.getString(R.string.enterprise_contact_list));
            corpMsg.setGroupId(-1);
            arrGroups.add(corpMsg);

            ContactsSelectAll corpGroup = new ContactsSelectAll();
            corpGroup.setOrder(4);
            corpGroup.setGroupName(context.getString(R.string.enterprise_contact_list));
            arrGroups.add(corpGroup);
        }

        // 类型 2、6 列出群成员（102），其余列出最近会话（99）
        if (2 == contactType || 6 == contactType) {
            // getGroupMembers is used only to decide whether the member section appears. The rows
            // themselves come from contactsSelect for id 102 with mode 2.
            List<Contact2> members = getGroupMembers(contactsId, contactType);
            if (null != members && !members.isEmpty()) {
                ContactsSelectAll groupItemCallTitle = new ContactsSelectAll();
                groupItemCallTitle.setOrder(1);
                groupItemCallTitle.setDisplayName(context.getString(R.string.group_msg_search_members));
                groupItemCallTitle.setGroupName(context.getString(R.string.group_msg_search_members));
                groupItemCallTitle.setGroupId(-1);
                arrGroups.add(groupItemCallTitle);

                ArrayList<ContactsSelectSort> contacts = contactsSelect.getContactsSelectSortListById(
                        102, 2);
                // The first element is dropped before conversion, so the list from contactsSelect
                // must hold at least one element, or remove(0) throws IndexOutOfBoundsException.
                contacts.remove(0);

                // The current user is added if missing and the member rows are sorted by pinyin
                // before being converted, so the result shows them in that sorted order.
                addSelfAndSort(contacts);

                for (ContactsSelectSort contact : contacts) {
                    ContactsSelectAll contactsAll = toContactsSelectAll(contact, 102);
                    arrGroups.add(contactsAll);
                }
            }
        } else {
            // The filtered conversations decide only whether the recent section appears. Its rows
            // come from contactsSelect for id 99, converted without adding self or re-sorting.
            List<Conversation> conversations = getRecentConversations();
            if (conversations != null && !conversations.isEmpty()) {
                ContactsSelectAll groupItemCallTitle = new ContactsSelectAll();
                groupItemCallTitle.setOrder(1);
                groupItemCallTitle.setDisplayName(context.getString(
                        R.string.topic_recent_conversation_contacts_ordername));
                groupItemCallTitle.setGroupName(context.getString(R.string.topic_recent_conversation_contacts));
                groupItemCallTitle.setGroupId(-1);
                arrGroups.add(groupItemCallTitle);

                ArrayList<ContactsSelectSort> contacts = contactsSelect.getContactsSelectSortListById(
                        99, 2);
                // Same first-element removal as in the member section, with the same non-empty
                // requirement.
                contacts.remove(0);
                for (ContactsSelectSort contact : contacts) {
                    ContactsSelectAll contactsAll = toContactsSelectAll(contact,
                            99);
                    arrGroups.add(contactsAll);
                }
            }
        }
        return arrGroups;
    }

    /**
     * Mutates the given list in place. It scans for a row whose friend id equals the current
     * user's imid and stops at the first match. If none is found, it appends a row for the current
     * user that is pre-selected and not selectable, so the user always appears as a fixed member.
     * Finally it sorts the whole list with PinyinComparator. getCurrentUser must return non-null,
     * since its imid is read before any check.
     */
    void addSelfAndSort(final ArrayList<ContactsSelectSort> members) {
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        Boolean hasSelf = false;
        Iterator<ContactsSelectSort> contactIt = members.iterator();
        while (contactIt.hasNext()) {
            ContactsSelectSort sort = contactIt.next();
            if (sort.getFriendId() == userInfo.imid) {
                hasSelf = true;
                break;
            }
        }
        if (!hasSelf) {
            ContactsSelectSort sort = new ContactsSelectSort();
            sort.setDisplayName(userInfo.getDisplayName());
            sort.setFriendId(userInfo.imid);
            sort.setHeadMd5(userInfo.avatar);
            sort.setSelected(true);
            sort.setSelectable(false);
            members.add(sort);
        }
        Collections.sort(members, new PinyinComparator());
    }

    /**
     * Copies a sort row into a ContactsSelectAll contact row with order 2 and the given group id
     * (99 or 102 in this class). Selection state is copied as is. The corp marking from
     * toContactSorts arrives here as sortKey (from sortType) and itemCorpId (from sortCorpId).
     */
    private ContactsSelectAll toContactsSelectAll(ContactsSelectSort contact, long contactsId) {
        ContactsSelectAll contactsAll = new ContactsSelectAll();
        contactsAll.setGroupId(contactsId);
        contactsAll.setOrder(2);
        contactsAll.setDisplayName(contact.getDisplayName());
        contactsAll.setNamePinyin(contact.getNamePinyin());
        contactsAll.setBaiduId(contact.getBaiduId());
        contactsAll.setFriendId(contact.getFriendId());
        contactsAll.setHeadMd5(contact.getHeadMd5());
        contactsAll.setSelectable(contact.isSelectable());
        contactsAll.setFromGroup(contact.isFromGroup());
        contactsAll.setFixed(contact.isFixed());
        contactsAll.setSignature(contact.getSignature());
        contactsAll.setMemberIdentity(contact.getMemberIdentity());
        contactsAll.setDepartment(contact.getDepartment());
        contactsAll.setSelected(contact.isSelected());
        contactsAll.setItemCorpId(contact.getSortCorpId());
        contactsAll.setSortKey(contact.getSortType());
        return contactsAll;
    }

    /**
     * Looks the id up in ContactDao and returns a list of zero or one row. A found contact becomes
     * a pre-selected, non-selectable row with team id -1. A missing contact gives an empty list,
     * not null.
     */
    public ArrayList<ContactsSelectSort> getSelfSortById(long userInfoType) {
        ArrayList<ContactsSelectSort> arrSelfSorts = new ArrayList<ContactsSelectSort>();
        Contact2 contact = ContactDao.getInstance().get(userInfoType);
        if (contact != null) {
            ContactsSelectSort sort = new ContactsSelectSort();
            sort.setDisplayName(contact.getShownName());
            sort.setFriendId(contact.imId);
            sort.setBaiduId(contact.baiduId);
            sort.setHeadMd5(contact.avatar);
            sort.setSelected(true);
            sort.setTeamId(-1L);
            sort.setSelectable(false);
            arrSelfSorts.add(sort);
        }
        return arrSelfSorts;
    }

    /**
     * Same zero-or-one result as getSelfSortById, but the lookup goes through ContactManager3 and
     * the row is built by toContactSort.
     */
    public ArrayList<ContactsSelectSort> getContactSortListById(final long userInfoType) {
        ArrayList<ContactsSelectSort> contactSorts = new ArrayList<ContactsSelectSort>();
        Contact2 contact2 = ContactManager3.getInstance().getContact(userInfoType);
        if (null != contact2) {
            contactSorts.add(toContactSort(contact2));
        }

        return contactSorts;
    }

    /**
     * Converts each contact with toContactSort. Contacts in the current user's corp are
     * additionally tagged with sort type 4 and their corp id, which toContactsSelectAll later
     * carries into sortKey and itemCorpId. An empty input gives an empty list.
     */
    @NonNull
    static List<ContactsSelectSort> toContactSorts(@NonNull final List<Contact2> contacts) {
        List<ContactsSelectSort> contactSorts = new ArrayList<>();
        for (final Contact2 contact : contacts) {
            ContactsSelectSort sort = toContactSort(contact);
            // 企业号联系人记录类型和企业id
            if (EappManager.getInstance().isSameCorp(contact.getCorpId())) {
                sort.setSortType(4);
                sort.setSortCorpId(contact.getCorpId());
            }
            contactSorts.add(sort);
        }
        return contactSorts;
    }

    /**
     * Every row built here is pre-selected, not selectable and has team id -1, so callers get
     * fixed entries that the user cannot unselect.
     */
    @NonNull
    private static ContactsSelectSort toContactSort(@NonNull final Contact2 contact) {
        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setDisplayName(contact.getShownName());
        sort.setFriendId(contact.imId);
        sort.setBaiduId(contact.baiduId);
        sort.setHeadMd5(contact.avatar);
        sort.setSelected(true);
        sort.setTeamId(-1L);
        sort.setSelectable(false);
        return sort;
    }

    /**
     * 获得群成员.
     * @param conId conId
     * @return List
     */
    public synchronized List<Long> getMemberImIds(final long conId, final long contactType) {
        // Only contact types 2 and 6 read member ids from GroupMemberDBUtil. Any other type
        // returns an empty list.
        List<Long> imIds = new ArrayList<Long>();
        if (2 == contactType || 6 == contactType) {
            imIds = GroupMemberDBUtil.getInstance().listOrderedFriendIds(conId);
        }
        return imIds;
    }

    /**
     * Returns null, not an empty list, for contact types other than 2 and 6, so callers must check
     * for null. The method is synchronized on the singleton, like the other group-member helpers.
     */
    public synchronized List<Contact2> getGroupMembers(final long contactId,
                                                       final int contactType) {
        List<Contact2> imIds = null;
        if (2 == contactType || 6 == contactType) {
            imIds = GroupMemberDBUtil.getInstance().listMemberContacts(contactId);
        }
        return imIds;
    }

    /**
     * 转化为选择的Sort.
     @param members members
     @return List
     */
    public synchronized ArrayList<ContactsSelectSort> toSelectSorts(final List<Contact2> members) {
        // A null or empty input returns an empty list. Every row is selectable and not selected,
        // and uses the member-specific shown name and member identity. groupType 2 flags the row
        // as a corp group and 1 as a public group. Any other value sets neither flag.
        ArrayList<ContactsSelectSort> recentContacts = new ArrayList<ContactsSelectSort>();
        if (null == members || members.isEmpty()) {
            return recentContacts;
        }
        for (final Contact2 c : members) {
            final ContactsSelectSort contactsSort = new ContactsSelectSort();
            contactsSort.setDisplayName(c.getMemberShownName());
            contactsSort.setFriendId(c.imId);
            contactsSort.setHeadMd5(c.avatar);
            contactsSort.setSelected(false);
            contactsSort.setSelectable(true);
            contactsSort.setMemberIdentity(c.memberIdentity);
            if (c.groupType == 2) {
                contactsSort.setCorpGroup(true);
            } else if (c.groupType == 1) {
                contactsSort.setPublicGroup(true);
            }
            recentContacts.add(contactsSort);
        }
        return recentContacts;
    }

    /**
     * For types 2 and 6, the member contacts are also handed to ContactsSelectGroupAt.setMembers
     * before conversion, so that page sees the same list this method converts. A null member list
     * returns an empty list before that hand-off. Any other type returns an empty list.
     */
    public synchronized ArrayList<ContactsSelectSort> getGroupMemberSorts(
            final long contactId, final int contactType) {
        ArrayList<ContactsSelectSort> recentGroupMembers = new ArrayList<ContactsSelectSort>();
        if (2 == contactType || 6 == contactType) {
            List<Contact2> members = getGroupMembers(contactId, contactType);
            if (null == members) {
                return recentGroupMembers;
            }
            ContactsSelectGroupAt.setMembers(members);
            recentGroupMembers = toSelectSorts(members);
        }
        return recentGroupMembers;
    }

    /**
     * 普通群.
     * @param contactsId contactsId
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getGroupSorts(final long contactsId) {
        // Passes contact type 0, so for id 102 getGroupMemberSorts returns nothing and the result
        // holds only the current user added by addSelfAndSort. With isGroup true, no one is
        // pre-selected.
        return buildSortsDefault(contactsId, true, 0);
    }

    /**
     * 获取已经选择的人.
     * @param contactsId contactsId
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getSortsSelectedFrom(final long contactsId,
                                                              final long groupId) {
        // isGroup false means the members of groupId are loaded and any candidate already in that
        // group comes back selected and not selectable. A groupId of 0 returns an empty list.
        return buildSortsDefault(contactsId, false, groupId);
    }

    /**
     * 其他群.
     * @param contactsId contactsId
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getGroupSortsByType(final long contactsId,
                                                             final long groupId,
                                                             final int contactType) {
        // Like getGroupSorts, but passes the contact type through, so id 102 with type 2 or 6
        // lists real group members.
        return buildSorts(contactsId, true, groupId, contactType);
    }

    /**
     * Fixes the contact type to 0 for the two default entry points.
     */
    private ArrayList<ContactsSelectSort> buildSortsDefault(final long contactsId, boolean isGroup, final long groupId) {
        return buildSorts(contactsId, isGroup, groupId, 0);
    }

    /**
     * A negative contactsId gives an empty list. When isGroup is false and groupId is non-zero,
     * the group's members are indexed by orderTag, and each candidate whose friend id is a key is
     * marked selected and not selectable. Example: getSortsSelectedFrom(98, 5) with group 5
     * holding members 10 and 20, and validated contacts 10 and 30, returns 10 as selected and
     * locked and 30 as free. The contactsId then chooses the source: 99 recent conversations, 102
     * group members, 98 validated contacts, otherwise that team's contacts.
     */
    private ArrayList<ContactsSelectSort> buildSorts(final long contactsId, boolean isGroup, final long groupId, final int contactType) {

        ArrayList<ContactsSelectSort> contactSorts = new ArrayList<ContactsSelectSort>();
        LongSparseArray<GroupMember> membersArr = new LongSparseArray<GroupMember>();
        if (contactsId >= 0) {
            if (!isGroup) {
                if (groupId == 0) {
                    return contactSorts;
                }
                final List<GroupMember> members = GroupMemberDBUtil.getInstance().listAllMembers(groupId);
                if (null != members && !members.isEmpty()) {
                    for (final GroupMember m : members) {
                        membersArr.put(m.orderTag, m);
                    }
                }
            }

            // 99：最近会话
            if (contactsId == 99) {
                // The conversation's own name and avatar are used first. If ContactDao has a row
                // whose _id equals the target uid, its baidu id and shown name replace them.
                List<Conversation> conversations = getRecentConversations();
                if (null != conversations && !conversations.isEmpty()) {
                    for (final Conversation conv : conversations) {
                        ContactsSelectSort contactsSort = new ContactsSelectSort();
                        contactsSort.setDisplayName(conv.getOppositeDisplayName());
                        contactsSort.setFriendId(conv.getTargetUid());
                        contactsSort.setHeadMd5(conv.getHeadMd5());
                        contactsSort.setTeamId(contactsId);
                        contactsSort.setSelected(false);
                        contactsSort.setSelectable(true);

                        Contact2 contact2 = ContactDao.getInstance().findFirst("_id =? ",
                                new String[]{String.valueOf(conv.getTargetUid())}, "");
                        if (null != contact2) {
                            contactsSort.setBaiduId(contact2.baiduId);
                            contactsSort.setDisplayName(contact2.getShownName());
                        }

                        if (membersArr.indexOfKey(conv.getTargetUid()) >= 0) {
                            contactsSort.setSelected(true);
                            contactsSort.setSelectable(false);
                        }
                        contactSorts.add(contactsSort);
                    }
                }
            // 102：群成员
            } else if (contactsId == 102) {
                // The 102 branch does not consult membersArr. Selection comes from
                // getGroupMemberSorts (all free) and addSelfAndSort (self fixed), and the rows end
                // up in pinyin order.
                ArrayList<ContactsSelectSort> members = getGroupMemberSorts(groupId, contactType);

                addSelfAndSort(members);

                contactSorts.addAll(members);
            // 98：全部联系人
            } else if (contactsId == 98) {
                // Only contacts stored with validated = 1 are listed as all contacts.
                List<Contact2> contacts = ContactManager3.getInstance().queryContacts(
                        "validated=? ", new String[]{String.valueOf(1)}, null);
                for (Contact2 contact : contacts) {
                    ContactsSelectSort contactsSort = new ContactsSelectSort();
                    contactsSort.setDisplayName(contact.getShownName());
                    contactsSort.setFriendId(contact.imId);
                    contactsSort.setHeadMd5(contact.avatar);
                    contactsSort.setTeamId(contactsId);
                    contactsSort.setSelected(false);
                    contactsSort.setSelectable(true);
                    contactsSort.setBaiduId(contact.baiduId);
                    if (membersArr.indexOfKey(contact.imId) >= 0) {
                        contactsSort.setSelected(true);
                        contactsSort.setSelectable(false);

                    }

                    contactSorts.add(contactsSort);
                }
            } else {
                // Any other id is treated as a team id and read through ContactDao. A null or
                // empty result yields no rows.
                List<Contact2> contacts = ContactDao.getInstance().getTeamContacts(contactsId);
                if (null != contacts && !contacts.isEmpty()) {
                    for (final Contact2 contact : contacts) {
                        ContactsSelectSort contactsSort = new ContactsSelectSort();
                        contactsSort.setDisplayName(contact.getShownName());
                        contactsSort.setFriendId(contact.imId);
                        contactsSort.setHeadMd5(contact.avatar);
                        contactsSort.setTeamId(contactsId);
                        contactsSort.setSelected(false);
                        contactsSort.setSelectable(true);
                        contactsSort.setBaiduId(contact.baiduId);
                        if (membersArr.indexOfKey(contact.imId) >= 0) {
                            contactsSort.setSelected(true);
                            contactsSort.setSelectable(false);
                        }
                        contactSorts.add(contactsSort);
                    }
                }
            }
        }
        return contactSorts;
    }


    /**
     * Receipt list without times: each entry keeps whatever receipt time ReceiptDetailPersonData
     * has by default before the time sort.
     */
    List<ReceiptDetailPersonData> getReceiptPersons(final List<Long> members) {
        return getReceiptDetails(members, null);
    }

    /**
     * 获取回执详情的成员列表.
     * @param members 成员列表
     * @param time 接收回执时间
     * @return 包含name 、imid和接收回执时间的列表
     */
    public List<ReceiptDetailPersonData> getReceiptDetails(final List<Long> members, final List<Long> time) {
        // Builds one entry per member id, in input order. Unknown ids get the id itself as the
        // display name and no baidu id or avatar. When time is given, it is read by the same
        // index, so it must be at least as long as members. A null member list gives an empty
        // list. The result is then sorted by receipt time, newest first.
        LogUtil.i(TAG, "RECEIPT::getMembersByImid:: ");
        final List<ReceiptDetailPersonData> array;
        if (null == members) {
            array = new ArrayList<>();
        } else {
            array = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                final ReceiptDetailPersonData person = new ReceiptDetailPersonData();
                final Contact2 contact = ContactManager3.getInstance().getContact((long) members.get(i));
                if (null == contact) {
                    person.setDisplayName("" + String.valueOf(members.get(i)));
                    person.setImid((long) (members.get(i)));
                } else {
                    person.setDisplayName(contact.getShownName());
                    person.setImid(contact.imId);
                    person.setBaiduId(contact.baiduId);
                    person.setAvatar(contact.avatar);
                }
                if (null != time) {
                    person.setReceiptTime((long) (time.get(i)));
                }
                array.add(person);
            }

            Collections.sort(array, new Comparator() {
                @Override
                public int compare(final Object obj1, final Object obj2) {
                    return compareByTime((ReceiptDetailPersonData) obj1, (ReceiptDetailPersonData) obj2);
                }

                // 按接收回执时间倒序
                public int compareByTime(final ReceiptDetailPersonData obj1, final ReceiptDetailPersonData obj2) {
                    // Descending comparison: times [100, 300, 200] sort to 300, 200, 100.
                    // Collections.sort is stable, so entries with equal times keep their input
                    // order.
                    return obj1.getReceiptTime() < obj2.getReceiptTime() ? 1
                            : (obj1.getReceiptTime() > obj2.getReceiptTime() ? -1 : 0);
                }
            });
        }

        return array;
    }

    /**
     * 获取群成员的sorts（包含群主）.
     * @param groupId 群id
     * @return 群成员 sorts
     */
    public ArrayList<ContactsSelectSort> getGroupMemberSortsWithOwner(final long groupId) {
        //获取群成员
        final ArrayList<ContactsSelectSort> sorts = new ArrayList<ContactsSelectSort>();
        // Both the member list and the group are used without null checks, so the group and its
        // member rows must exist. Each member becomes a row that is neither selected nor
        // selectable. Another member's row comes from GroupLogic. The current user's row is built
        // from account data, with an empty head md5 when there is no current user object.
        final List<GroupMember> members = GroupMemberDBUtil.getInstance().listAllMembers(groupId);
        final Group group = GroupLogic.getInstance().getGroup(groupId);
        for (final GroupMember m : members) {
            ContactsSelectSort sort = null;
            if (m.orderTag != AccountManager.getInstance().getCurrentImid()) {
                sort = GroupLogic.getInstance().getContactSort(m.orderTag);
            } else {
                sort = new ContactsSelectSort();
                sort.setFriendId(AccountManager.getInstance().getCurrentImid());
                sort.setDisplayName(AccountManager.getInstance().getCurrentDisplayName());
                final UserInfo2 userInfo2 = AccountManager.getInstance().getCurrentUser();
                if (null != userInfo2) {
                    sort.setHeadMd5(userInfo2.avatar);
                } else {
                    sort.setHeadMd5("");
                }
            }

            // When GroupLogic has no row for a member, a minimal row is built from the member's
            // show name (or an empty string) with no avatar.
            if (null == sort) {
                sort = new ContactsSelectSort();
                if (StringUtils2.isNotEmpty(m.getShowName())) {
                    sort.setDisplayName(m.getShowName());
                } else {
                    sort.setDisplayName("");
                }
                sort.setFriendId(m.orderTag);
                sort.setHeadMd5("");
            }
            sort.setSelected(false);
            sort.setSelectable(false);

            // 群主排在首位
            if (sort.getFriendId() == group.baseId) {
                // A row whose friend id equals the group's baseId is inserted at the front and the
                // rest are appended, so the owner ends up first while the others keep member-list
                // order.
                sorts.add(0, sort);
            } else {
                sorts.add(sort);
            }
        }

        return sorts;
    }

    /**
     * 企业信息群.
     * @param contactsId contactsId
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getCorpGroupSorts(final long contactsId) {
        // Corp counterpart of getGroupSorts: contact type 0 and no pre-selection, so id 102 yields
        // only the current user.
        return buildCorpSortsDefault(contactsId, true, 0);
    }

    /**
     * 获取已经选择的人.
     * @param contactsId contactsId
     * @param groupId groupId
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getCorpSortsSelected(final long contactsId,
                                                              final long groupId) {
        // Corp counterpart of getSortsSelectedFrom: members of groupId are locked in, and a
        // groupId of 0 returns an empty list.
        return buildCorpSortsDefault(contactsId, false, groupId);
    }

    /**
     * 其他群.
     * @param contactsId contactsId
     * @param groupId groupId
     * @param contactType contactType
     * @return ArrayList
     */
    public ArrayList<ContactsSelectSort> getCorpGroupSortsByType(final long contactsId,
                                                             final long groupId,
                                                             final int contactType) {
        // Corp counterpart of getGroupSortsByType, passing the contact type through so id 102
        // lists real members for types 2 and 6.
        return buildCorpSorts(contactsId, true, groupId, contactType);
    }

    /**
     * Fixes the contact type to 0 for the two default corp entry points.
     */
    private ArrayList<ContactsSelectSort> buildCorpSortsDefault(final long contactsId, boolean isGroup, final long groupId) {
        return buildCorpSorts(contactsId, isGroup, groupId, 0);
    }

    /**
     * Same flow and pre-selection rules as buildSorts for ids 99, 102 and 98. The only difference
     * is the fallback branch, which treats contactsId as a department and lists its employees in
     * the current account's corp.
     */
    private ArrayList<ContactsSelectSort> buildCorpSorts(final long contactsId, boolean isGroup, final long groupId, final int contactType) {

        ArrayList<ContactsSelectSort> contactSorts = new ArrayList<ContactsSelectSort>();
        LongSparseArray<GroupMember> membersArr = new LongSparseArray<GroupMember>();
        if (contactsId >= 0) {
            if (!isGroup) {
                if (groupId == 0) {
                    return contactSorts;
                }
                final List<GroupMember> members = GroupMemberDBUtil.getInstance().listAllMembers(groupId);
                if (null != members && !members.isEmpty()) {
                    for (final GroupMember m : members) {
                        membersArr.put(m.orderTag, m);
                    }
                }
            }

            // 99：最近会话
            if (contactsId == 99) {
                List<Conversation> conversations = getRecentConversations();
                if (null != conversations && !conversations.isEmpty()) {
                    for (final Conversation conv : conversations) {
                        ContactsSelectSort contactsSort = new ContactsSelectSort();
                        contactsSort.setDisplayName(conv.getOppositeDisplayName());
                        contactsSort.setFriendId(conv.getTargetUid());
                        contactsSort.setHeadMd5(conv.getHeadMd5());
                        contactsSort.setTeamId(contactsId);
                        contactsSort.setSelected(false);
                        contactsSort.setSelectable(true);

                        Contact2 contact2 = ContactDao.getInstance().findFirst("_id =? ",
                                new String[]{String.valueOf(conv.getTargetUid())}, "");
                        if (null != contact2) {
                            contactsSort.setBaiduId(contact2.baiduId);
                            contactsSort.setDisplayName(contact2.getShownName());
                        }

                        if (membersArr.indexOfKey(conv.getTargetUid()) >= 0) {
                            contactsSort.setSelected(true);
                            contactsSort.setSelectable(false);
                        }
                        contactSorts.add(contactsSort);
                    }
                }
            // 102：群成员
            } else if (contactsId == 102) {
                ArrayList<ContactsSelectSort> members = getGroupMemberSorts(groupId, contactType);

                addSelfAndSort(members);

                contactSorts.addAll(members);
            // 98：全部联系人
            } else if (contactsId == 98) {
                List<Contact2> contacts = ContactManager3.getInstance().queryContacts(
                        "validated=? ", new String[]{String.valueOf(1)}, null);
                for (Contact2 contact : contacts) {
                    ContactsSelectSort contactsSort = new ContactsSelectSort();
                    contactsSort.setDisplayName(contact.getShownName());
                    contactsSort.setFriendId(contact.imId);
                    contactsSort.setHeadMd5(contact.avatar);
                    contactsSort.setTeamId(contactsId);
                    contactsSort.setSelected(false);
                    contactsSort.setSelectable(true);
                    contactsSort.setBaiduId(contact.baiduId);
                    if (membersArr.indexOfKey(contact.imId) >= 0) {
                        contactsSort.setSelected(true);
                        contactsSort.setSelectable(false);

                    }

                    contactSorts.add(contactsSort);
                }
            } else {
                // Department employees come from AppNotifyLogic for the current account's corp id.
                // A null or empty result yields no rows.
                List<Contact2> contacts =
                        AppNotifyLogic.getInstance().getDeptEmployees(contactsId, AccountManager.getInstance().getCorpId());
                if (null != contacts && !contacts.isEmpty()) {
                    for (final Contact2 contact : contacts) {
                        ContactsSelectSort contactsSort = new ContactsSelectSort();
                        contactsSort.setDisplayName(contact.getShownName());
                        contactsSort.setFriendId(contact.imId);
                        contactsSort.setHeadMd5(contact.avatar);
                        contactsSort.setTeamId(contactsId);
                        contactsSort.setSelected(false);
                        contactsSort.setSelectable(true);
                        contactsSort.setBaiduId(contact.baiduId);
                        if (membersArr.indexOfKey(contact.imId) >= 0) {
                            contactsSort.setSelected(true);
                            contactsSort.setSelectable(false);
                        }
                        contactSorts.add(contactsSort);
                    }
                }
            }
        }
        return contactSorts;
    }

    /**
     * Log tag used by getReceiptDetails.
     */
    private static final String TAG = "ContactsSelectGroupLogic";
}
