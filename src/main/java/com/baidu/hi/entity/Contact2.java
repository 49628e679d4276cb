/*
 * Extends Contact with a user's profile, company, group and presence fields, nearly all plain
 * public data. The logic sits in name and id resolution. getDisplayName picks the first non-empty
 * of six name fields, and getChatName, getDefaultName, getShowName and getShownName all return it.
 * getMemberShownName falls back from memberShownName through the group card to that name. getImid
 * reads imId rather than the inherited imid. The friend, validated and filter checks all compare
 * validated with 1, and buildVcardName is a static helper needing no instance.
 */
package com.baidu.hi.entity;

import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.group.cache.GroupCard;

import java.util.List;

/**
 * A user as the contact list knows them: names, avatar, company details, status and their place
 * in teams and groups.
 */
public class Contact2 extends Contact {

    public String phone;
    public long corpId;
    public String email;
    public String tel;
    public int clientType;
    public boolean friend;
    public String chatHead;
    public String telephone;
    public String groupDisplayName;
    public List<DepartmentEntity> departments;
    public String[] avatarParts;
    public String groupNickName;
    /**
     * Consulted by getMemberShownName only when memberShownName is null or empty.
     */
    public GroupCard groupCard;
    public String avatarUrl;
    public String headMd5;
    public boolean valid;
    /**
     * Only the value 1 counts: isFriend, isValidated and matchesFilter all test for exactly 1, so
     * 0, 2 or any other value reads as not validated.
     */
    public int validated;
    public boolean online;
    public long baseVersion;
    public long extVersion;
    public List<EmployeeAttrEntity> employeeAttrs;
    public String orgName;
    public List<MedalsEntity> medals;
    public String corpName;
    public boolean notAddable;
    public boolean excluded;
    public String[] nameParts;
    public String avatarMd5;
    public boolean active;
    public long infoTimestamp;
    public String avatarPath;
    public String memberShownName;
    public boolean sameCorp;
    public int deleteFlag;
    public String nameInGroup;
    public String friendeeRelation;
    public String corpRelation;
    public String staffDetail;
    public String staffTel;
    public String staffDept;
    public String avatar;
    public String username;
    /**
     * Separate from the inherited imid field; getImid below returns this one, so assigning imid
     * alone leaves getImid at 0.
     */
    public long imId;
    public int friendStatus;
    public String baiduId;
    public String remarkName;
    public boolean isCorp;
    public String signature;
    public int terminalType;
    public int employeeType;
    public boolean hasPresence;
    public String title;
    public int gender;
    public String avatarName;
    public String eappHeadUrl;
    public int deviceType;
    public String moNickname;
    public boolean isBaiduer;
    public int identityType;
    public int groupAtFreq;
    public String memberIdentity;
    public int groupType;
    public int rank;
    public int groupRole;
    public long teamId;
    public int level;
    public String remark;
    public String extInfo;
    public long updateTime;
    public int identity;
    public String monicker;
    public String personalComment;
    public boolean corpMember;

    public boolean isActive() {
        return active;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarMd5() {
        return avatarMd5;
    }

    public String[] getAvatarParts() {
        return avatarParts;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getBaseVersion() {
        return baseVersion;
    }

    public String getChatHead() {
        return chatHead;
    }

    /**
     * Same result as getDefaultName, getShowName and getShownName: all four return getDisplayName.
     */
    public String getChatName() {
        return getDisplayName();
    }

    public int getClientType() {
        return clientType;
    }

    public long getCorpId() {
        return corpId;
    }

    public String getCorpName() {
        return corpName;
    }

    public String getCorpRelation() {
        return corpRelation;
    }

    public String getDefaultName() {
        return getDisplayName();
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public List<DepartmentEntity> getDepartments() {
        return departments;
    }


    public String getEmail() {
        return email;
    }

    public List<EmployeeAttrEntity> getEmployeeAttrs() {
        return employeeAttrs;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public long getExtVersion() {
        return extVersion;
    }

    /** friend is set from a query answer; a contact read back from the friends table is a friend when validated */
    public boolean isFriend() {
        // Either source is enough: friend false with validated 1 gives true, and validated 0 with
        // friend true also gives true.
        return friend || validated == 1;
    }

    public String getFriendeeRelation() {
        return friendeeRelation;
    }

    public GroupCard getGroupCard() {
        return groupCard;
    }

    public void setGroupCard(GroupCard groupCard) {
        this.groupCard = groupCard;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public String getGroupNickName() {
        return groupNickName;
    }


    public String getHeadMd5() {
        return headMd5;
    }

    public String getHeadUrl() {
        return headUrl;
    }


    public long getInfoTimestamp() {
        return infoTimestamp;
    }

    public List<MedalsEntity> getMedals() {
        return medals;
    }

    /** The name shown for a group member: the one set for it, else its group card, else its display name. */
    public String getMemberShownName() {
        // An empty string counts as unset here, so "" falls through to the group card.
        if (memberShownName != null && !memberShownName.isEmpty()) {
            return memberShownName;
        }
        // Example: memberShownName empty and groupCard.name "Team lead" give "Team lead"; with no
        // group card, or a null or empty card name, getDisplayName is used.
        return groupCard != null && groupCard.name != null && !groupCard.name.isEmpty() ? groupCard.name : getDisplayName();
    }


    public String getNameInGroup() {
        return nameInGroup;
    }

    public String[] getNameParts() {
        return nameParts;
    }

    /**
     * Reads the inherited nickname field.
     */
    public String getNickName() {
        return nickname;
    }

    public boolean isNotAddable() {
        return notAddable;
    }

    public boolean isOnline() {
        return online;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSameCorp() {
        return sameCorp;
    }

    public String getShowName() {
        return getDisplayName();
    }

    public String getShownName() {
        return getDisplayName();
    }

    public String getStaffDept() {
        return staffDept;
    }

    public String getStaffDetail() {
        return staffDetail;
    }

    public String getStaffTel() {
        return staffTel;
    }


    public String getTel() {
        return tel;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUsername() {
        return username;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isValidated() {
        // Same test as matchesFilter, so the two always agree.
        return validated == 1;
    }

    public int getValidated() {
        return validated;
    }

    /** Whether the contact stays in a filtered list: only validated contacts do. */
    public boolean matchesFilter() {
        return validated == 1;
    }

    /**
     * The name a contact card is saved under: the first non-empty of the remark, the staff name,
     * the display name, the nickname and the account; the imid when all are empty.
     */
    public static String buildVcardName(long imid, String remark, String staffName, String displayName,
                                        String nickname, String account) {
        // Example: remark null, staffName "" and displayName "Sam" return "Sam"; null and empty
        // entries are both skipped.
        for (String name : new String[]{remark, staffName, displayName, nickname, account}) {
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        // With all five names empty, imid 12345 gives "12345", while imid 0 gives "", so the
        // result is never null.
        return imid == 0 ? "" : String.valueOf(imid);
    }

    /** A user is keyed by imId. */
    @Override
    public long getImid() {
        // Overrides Contact so a user is looked up by imId; a Contact reference holding a Contact2
        // also gets imId.
        return imId;
    }

    /** The name shown for the contact: the remark, else the staff or display name, nickname or account. */
    @Override
    public String getDisplayName() {
        // Order is moNickname, monicker, displayName, name, nickname, baiduId; the first non-null,
        // non-empty one wins, e.g. moNickname "" and monicker "Ace" give "Ace".
        for (String n : new String[]{moNickname, monicker, displayName, name, nickname, baiduId}) {
            if (n != null && !n.isEmpty()) {
                return n;
            }
        }
        // Never null, so callers may use the result without a null check.
        return "";
    }
}
