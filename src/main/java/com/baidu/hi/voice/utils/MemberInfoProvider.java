/*
 * Supplies conference-member data through the ContactLookup interface, drawing on the current
 * account, the contact store and the group store; it is a lazily created singleton. findMember and
 * updateMember copy the display name, corp and contact fields from a stored contact into a
 * ConferenceMember. UIDs in the PSTN range and phone members are skipped. The show* methods choose
 * between a real avatar and a default image, depending on whether the contact or group exists and
 * on friendship or shared corp.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议成员管理提供器
 */
public class MemberInfoProvider implements ContactLookup {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MemberInfoProvider instance;

    private MemberInfoProvider() {
    }

    /**
     * Does nothing; the provider keeps no context.
     */
    public void init(Context context) {
    }


    public static MemberInfoProvider getInstance() {
        if (instance == null) {
            synchronized (MemberInfoProvider.class) {
                if (instance == null) {
                    instance = new MemberInfoProvider();
                }
            }
        }
        return instance;
    }

    /**
     * 获取本地用户信息
     */
    @Override
    public ConferenceMember getLocalMember() {
        UserInfo2 user = AccountManager.getInstance().getCurrentUser();
        ConferenceMember member = new ConferenceMember();
        member.imid = user.imid;
        member.baiduId = user.account;
        member.nickname = user.nickname;
        member.corpId = user.getCorpId();
        // The platform is always "android" for the local member.
        member.plat = "android";
        return member;
    }

    @Override
    public ConferenceMember findMember(final long uid) {
        ConferenceMember member = null;
        // PSTN-range uids return null without touching the contact store; an unknown uid also
        // returns null.
        if (VoiceUtils.isInPstnRange(uid)) {
            return member;
        }

        Contact2 contact = ContactManager3.getInstance().getContact(uid);
        if (contact == null) {
            return member;
        }

        //填充会议成员信息类
        member = new ConferenceMember();
        member.imid = contact.imId;
        member.baiduId = contact.baiduId;
        member.nickname = contact.nickname;
        member.showName = contact.remarkName;
        // The remark name wins; the contact's default name is used only when the remark name is
        // null or empty.
        if (StringUtils2.isNull(member.showName)){
            member.showName = contact.getDefaultName();
        }
        member.corpId = contact.getCorpId();
        member.email = contact.getEmail();
        member.mobile = contact.getPhone();
        member.tel = contact.getTelephone();

        return member;
    }

    @Override
    public void updateMember(final ConferenceMember member) {
        // Phone members and unknown contacts leave the member unchanged.
        if (member.isPhoneMember()) {
            return;
        }
        Contact2 contact = ContactManager3.getInstance().getContact(member.imid);
        if (contact == null) {
            return;
        }

        member.showName = contact.remarkName;
        if (StringUtils2.isNull(member.showName)){
            member.showName = contact.getDefaultName();
        }
        member.corpId = contact.getCorpId();
        member.email = contact.getEmail();
        member.mobile = contact.getPhone();
        member.tel = contact.getTelephone();
    }

    @Override
    public void replaceMembers(final List<ConferenceMember> members) {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            if (members.get(i).isPhoneMember()) {
                continue;
            }

            Contact2 contact = ContactManager3.getInstance().getContact(members.get(i).imid);
            if (contact == null) {
                continue;
            }

            // Unlike updateMember, this copies the remark name even when it is empty, with no
            // default-name fallback, and refreshes only showName and corpId.
            members.get(i).showName = contact.remarkName;
            members.get(i).corpId = contact.getCorpId();
        }
    }

    public List<ConferenceMember> getGroupMembers(long topicId) {
        List<Contact2> members = GroupMemberDBUtil.getInstance().listMemberContacts(topicId);
        List<ConferenceMember> conferenceMemberList = new ArrayList<>();
        for (Contact2 member : members) {
            // Only imid and baiduId are copied; the names stay unset until something like
            // updateMember fills them.
            ConferenceMember conferenceMember = new ConferenceMember();
            conferenceMember.imid = member.imId;
            conferenceMember.baiduId = member.baiduId;
            conferenceMemberList.add(conferenceMember);
        }
        return conferenceMemberList;
    }

    @Override
    public boolean showContactPhoto(final long uid, final SimpleDraweeView headIconView,
                                    com.facebook.imagepipeline.common.ResizeOptions displayImageOptions,
                                    boolean changeTag) {
        boolean isLoadAvatar = true;

        // A PSTN uid loads no image and returns changeTag exactly as passed.
        if (VoiceUtils.isInPstnRange(uid)) {
            return changeTag;
        }
        Contact2 contact = ContactManager3.getInstance().getContact(uid);
        if (contact == null) {
            // Both branches load the same default image, and changeTag comes back with the value
            // it came in with.
            if (changeTag) {
                ImageLoader.getInstance().loadResourceImageWithSize(R.drawable.default_headicon_online, headIconView, displayImageOptions);
                changeTag = true;
            } else {
                ImageLoader.getInstance().loadResourceImageWithSize(R.drawable.default_headicon_online, headIconView, displayImageOptions);
            }
            return changeTag;
        }

        boolean isEapp = EappManager.getInstance().isSameCorp(contact.getCorpId());

        // The real avatar is shown only to friends or members of the same corp; everyone else gets
        // the default image. Once the contact exists, the method returns true on both branches.
        if (contact.isFriend() || isEapp) {
            ImageLoader.getInstance().loadFriendAvatarWithSize(contact.avatarPath, uid, displayImageOptions, headIconView);
        } else {
            ImageLoader.getInstance().loadResourceImageWithSize(R.drawable.default_headicon_online, headIconView, displayImageOptions);
            isLoadAvatar = true;
        }
        return isLoadAvatar;
    }

    @Override
    public void showTopicPhoto(long topicId, SimpleDraweeView headIconView, int defaultImageResId) {
        Group group = GroupLogic.getInstance().getGroup(topicId);
        if (null != group) {
            String path = group.head;
            path = Group.normalizeAvatarPath(path);
            // Groups of type 2 use the group avatar loader, which also gets the display name;
            // other types use the topic loader.
            if (group.type == 2) {
                ImageLoader.getInstance().loadGroupAvatar(path, group.getDisplayName(), topicId, headIconView);
            } else {
                ImageLoader.getInstance().loadTopicAvatar(path, topicId, headIconView);
            }
        } else {
            ImageLoader.getInstance().loadResourceImageDefault(defaultImageResId, headIconView);
        }
    }

    @Override
    public String getTopicTitle(long topicId) {
        // A zero topic id or an unknown group returns an empty string, never null.
        if (!VoiceUtils.isZeroValue(topicId)) {
            Group group = GroupLogic.getInstance().getGroup(topicId);
            if (null != group) {
                return group.getDisplayName();
            }
        }
        return "";
    }

}
