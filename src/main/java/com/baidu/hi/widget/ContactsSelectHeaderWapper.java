/*
 * A drawee image for one selected entry in the contact selection header. It carries the item it
 * stands for as a ContactsSelectSort, a Conversation or a share ContactItem. A click removes the
 * view from its container: in removable mode any attached item allows this, otherwise only a
 * ContactsSelectSort that is not fixed. The setters taking ContactsSelectAll or Contact2 convert
 * them into these types, so the click check sees the converted data.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 来自联系人选择中标题栏的包装头像的 Wrapper
 *
 */
public class ContactsSelectHeaderWapper extends SimpleDraweeView {
    /**
     * position and groupId are only stored and returned here.
     */
    private int position;
    ContactsSelectSort contactsSelectSort;
    Conversation conversation;
    ContactItem shareContactsSelectSort;
    private long groupId;
    LinearLayout container;

    public void setPosition(int p) {
        this.position = p;
    }

    public int getPosition() {
        return this.position;
    }

    boolean removable;

    public ContactsSelectHeaderWapper(Context context, LinearLayout container) {
        // The click listener comes from the three-argument constructor, and the container is
        // assigned afterwards; the listener reads the field only at click time.
        this(context, null, 0);
        this.container = container;
    }

    public ContactsSelectHeaderWapper(Context context, LinearLayout container,
            boolean removable) {
        this(context, container);
        // removable is set after the listener exists, but the listener reads it only when clicked,
        // so it sees this value.
        this.removable = removable;
    }

    public ContactsSelectHeaderWapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactsSelectHeaderWapper(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removable) {
                    // The checks group as container == null || (all three items null).
                    if (container == null || contactsSelectSort == null && conversation == null && shareContactsSelectSort == null) {
                        return;
                    }
                    // When the container is a ContactsSelectHeaderContainer, its removeView
                    // override also tells its listener which view was removed.
                    container.removeView(v);
                } else {
                    if (container == null || contactsSelectSort == null) {
                        return;
                    }

                    // Fixed entries stay in the header.
                    if (!contactsSelectSort.isFixed()) {
                        container.removeView(v);
                    }
                }
            }
        });
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public ContactsSelectSort getContactsSelectSort() {
        return contactsSelectSort;
    }

    public void setContactsSelectSort(ContactsSelectSort contactsSelectSort) {
        this.contactsSelectSort = contactsSelectSort;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public ContactItem getShareContactsSelectSort() {
        return shareContactsSelectSort;
    }

    public void setShareContactsSelectSort(ContactItem shareContactsSelectSort) {
        this.shareContactsSelectSort = shareContactsSelectSort;
    }

    /**
     * set all contacts
     *
     * @param all
     *         all
     */
    public void setContactsSelectAll(ContactsSelectAll all) {
        // Replaces any ContactsSelectSort set earlier, including one from setFriends, so the last
        // of the two calls wins.
        this.contactsSelectSort = fromContactsSelectAll(all);
    }

    /**
     * set specific Friends
     *
     * @param friend
     *         friend
     */
    public void setFriends(Contact2 friend) {
        this.contactsSelectSort = fromFriend(friend);
    }

    /**
     * 设置分享的friend
     *
     * @param friend
     *         friend
     */
    public void setShareFriends(Contact2 friend) {
        // Fills only the share slot and leaves contactsSelectSort as it was.
        this.shareContactsSelectSort = fromShareFriend(friend);
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    private ContactsSelectSort fromContactsSelectAll(
            ContactsSelectAll contactsSelectAll) {
        // Copies each field across one to one, with getSortKey feeding setSortType.
        ContactsSelectSort contactsSelectSort = new ContactsSelectSort();
        contactsSelectSort.setDisplayName(contactsSelectAll.getDisplayName());
        contactsSelectSort.setFixed(contactsSelectAll.isFixed());
        contactsSelectSort.setRemarkName(contactsSelectAll.getRemarkName());
        contactsSelectSort.setVisible(contactsSelectAll.isVisible());
        contactsSelectSort.setSelectable(contactsSelectAll.isSelectable());
        contactsSelectSort.setBaiduId(contactsSelectAll.getBaiduId());
        contactsSelectSort.setFriendId(contactsSelectAll.getFriendId());
        contactsSelectSort.setNickname(contactsSelectAll.getNickname());
        contactsSelectSort.setHeadMd5(contactsSelectAll.getHeadMd5());
        contactsSelectSort.setSelected(contactsSelectAll.isSelected());
        contactsSelectSort.setReadyForTodo(contactsSelectAll.isReadyForTodo());
        contactsSelectSort.setTeamId(contactsSelectAll.getTeamId());
        contactsSelectSort.setUpdateTime(contactsSelectAll.getUpdateTime());
        contactsSelectSort.setSortType(contactsSelectAll.getSortKey());
        contactsSelectSort.setRank(contactsSelectAll.getRank());
        contactsSelectSort.setSortLetter(contactsSelectAll.getSortLetter());
        contactsSelectSort.setGroupName(contactsSelectAll.getGroupName());
        return contactsSelectSort;
    }

    /**
     * Sets only the id, display name, selected flag and head MD5. All other fields keep
     * ContactsSelectSort defaults.
     */
    private ContactsSelectSort fromFriend(Contact2 contact) {
        ContactsSelectSort contactsSelectSort = new ContactsSelectSort();
        contactsSelectSort.setFriendId(contact.getImid());
        contactsSelectSort.setDisplayName(contact.getShowName());
        contactsSelectSort.setSelected(true);
        contactsSelectSort.setHeadMd5(contact.getHeadMd5());
        return contactsSelectSort;
    }

    private ContactItem fromShareFriend(Contact2 contact) {
        // The item is marked selected, as fromFriend does for its sort entry.
        ContactItem shareSelectSort = new ContactItem(contact.getImid(), 1, contact.getHeadMd5());
        shareSelectSort.setSelected(true);
        return shareSelectSort;
    }
}
