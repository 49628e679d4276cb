/*
 * Holds one system message record: sender, receiver, finisher and operator details, request type,
 * status and times, plus a list of added members. The @JSONField annotations map fastjson keys
 * onto the fields. Two setters keep derived fields in step: setType fills verType from type, and
 * setAddMemberStr parses its JSON into opMembers. compareTo orders records newest first by the
 * numeric value of msgTime. Instances cross Android components as Parcelables, with the Parcel
 * constructor and writeToParcel sharing one fixed field order, and the nested SysMessageMember is
 * the parcelable element type of opMembers.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.AppBaseEntity;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SysMessage extends AppBaseEntity implements Parcelable, Comparable<SysMessage> {
    private static final String TAG = "SysMessage";

    /**
     * Set by setType to 1 when type equals "user" and to 2 for any other value; it can also be set
     * directly and is carried in parcels.
     */
    private int verType;
    /**
     * 消息类型
     */
    private String type;

    @JSONField(name = "vid")
    private long id;

    @JSONField(name = "reqtype")
    private int reqType;

    @JSONField(name = "from")
    private String fromAccount;

    @JSONField(name = "to")
    private String toAccount;

    @JSONField(name = "autovalidate")
    private int autoValidate;

    @JSONField(name = "is_bifriends")
    private int isBiFriends;

    private int status;

    @JSONField(name = "createtime")
    private long createTime;

    @JSONField(name = "finishtime")
    private long finishTime;

    @JSONField(name = "basemsgid")
    private long baseMsgId;

    private String message;

    @JSONField(name = "fromuid")
    private long fromUid;

    @JSONField(name = "fromname")
    private String fromName;

    @JSONField(name = "touid")
    private long toUid;

    @JSONField(name = "toname")
    private String toName;

    private String finisher;

    @JSONField(name = "seqid")
    private int seqId;

    @JSONField(name = "finisheruid")
    private long finisherUid;

    @JSONField(name = "finishername")
    private String finisherName;

    @JSONField(name = "pictype")
    private int picType;

    @JSONField(name = "picurl")
    private String picture;

    @JSONField(name = "op_uid")
    private long opUid;

    @JSONField(name = "op_name")
    private String opName;

    @JSONField(name = "op_picture")
    private String opPicture;

    /**
     * Raw JSON array text; setAddMemberStr parses it into opMembers.
     */
    @JSONField(name = "add_members")
    private String addMemberStr;

    /**
     * Null until setAddMemberStr parses a non-empty string, setOpMembers runs, or a parcel is
     * read.
     */
    private List<SysMessageMember> opMembers;

    private String msgTime;

    /**
     * Defaults to -1 for instances built with the no-argument constructor; the parcel constructor
     * overwrites it.
     */
    private int displayType = -1;

    private String displayMsg;

    public SysMessage() {

    }


    /**
     * Reads every field in exactly the order writeToParcel writes them, starting with verType; a
     * field added on one side must be added at the same position on the other, or every later
     * value is read from the wrong slot.
     */
    protected SysMessage(Parcel in) {
        verType = in.readInt();
        id = in.readLong();
        type = in.readString();
        reqType = in.readInt();
        fromAccount = in.readString();
        toAccount = in.readString();
        finisher = in.readString();
        seqId = in.readInt();
        autoValidate = in.readInt();
        isBiFriends = in.readInt();
        status = in.readInt();
        createTime = in.readLong();
        finishTime = in.readLong();
        baseMsgId = in.readLong();
        message = in.readString();
        fromUid = in.readLong();
        fromName = in.readString();
        toUid = in.readLong();
        toName = in.readString();
        finisherUid = in.readLong();
        finisherName = in.readString();
        picType = in.readInt();
        picture = in.readString();
        opUid = in.readLong();
        opName = in.readString();
        opPicture = in.readString();
        addMemberStr = in.readString();
        opMembers = new ArrayList<>();
        // readArrayList builds the member list with SysMessageMember's class loader so its
        // elements can be recreated from the parcel.
        opMembers = in.readArrayList(SysMessageMember.class.getClassLoader());
        msgTime = in.readString();
        displayType = in.readInt();
        displayMsg = in.readString();
    }

    public String getType() {
        return type;
    }

    /**
     * type must not be null, since equals is called on it. verType is derived before type is
     * stored: "user" gives 1, anything else, even "User", gives 2.
     */
    public void setType(String type) {
        if (type.equals("user")) {
            this.verType = 1;
        } else {
            this.verType = 2;
        }
        this.type = type;
    }

    public int getVerType() {
        return verType;
    }

    /**
     * Sets verType without touching type, so the value need not follow setType's rule.
     */
    public void setVerType(int verType) {
        this.verType = verType;
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public int getAutoValidate() {
        return autoValidate;
    }

    public void setAutoValidate(int autoValidate) {
        this.autoValidate = autoValidate;
    }

    public int getIsBiFriends() {
        return isBiFriends;
    }

    public void setIsBiFriends(int isBiFriends) {
        this.isBiFriends = isBiFriends;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getFromUid() {
        return fromUid;
    }

    public void setFromUid(long fromUid) {
        this.fromUid = fromUid;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public long getToUid() {
        return toUid;
    }

    public void setToUid(long toUid) {
        this.toUid = toUid;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getFinisher() {
        return finisher;
    }

    public void setFinisher(String finisher) {
        this.finisher = finisher;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public long getFinisherUid() {
        return finisherUid;
    }

    public void setFinisherUid(long finisherUid) {
        this.finisherUid = finisherUid;
    }

    public String getFinisherName() {
        return finisherName;
    }

    public void setFinisherName(String finisherName) {
        this.finisherName = finisherName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgTime() {
        return this.msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public int getPicType() {
        return picType;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public long getOpUid() {
        return opUid;
    }

    public void setOpUid(long opUid) {
        this.opUid = opUid;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpPicture() {
        return opPicture;
    }

    public void setOpPicture(String opPicture) {
        this.opPicture = opPicture;
    }

    public String getAddMemberStr() {
        return addMemberStr;
    }

    /**
     * A non-empty string is parsed into opMembers before addMemberStr is stored, so if parseArray
     * throws, neither field changes. Null or empty input updates addMemberStr but leaves opMembers
     * as it was.
     */
    public void setAddMemberStr(String addMemberStr) {
        if (StringUtils2.isNotEmpty(addMemberStr)) {
            this.opMembers = JSONArray.parseArray(addMemberStr, SysMessageMember.class);
        }
        this.addMemberStr = addMemberStr;
    }

    public void setOpMembers(List<SysMessageMember> opMembers) {
        this.opMembers = opMembers;
    }

    public List<SysMessageMember> getOpMembers() {
        return opMembers;
    }

    @Override
    public String toString() {
        // Prefixes TAG to the text returned by AppBaseEntity's toString.
        return TAG + super.toString();
    }

    /**
     * Sorts newest first by comparing the other message's time to this one's. With this msgTime
     * "100" and o's "200", Long.compare(200, 100) is positive, so this sorts after o. Both msgTime
     * values must parse with Long.parseLong; null or non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public int compareTo(@NonNull SysMessage o) {
        return Long.compare(Long.parseLong(o.getMsgTime()), Long.parseLong(SysMessage.this.getMsgTime()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout the Parcel constructor reads back; opMembers goes
     * through writeList, so each member is written by its own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // verType is written and read first, so unparcelling restores it directly rather than
        // through setType.
        dest.writeInt(verType);
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeInt(reqType);
        dest.writeString(fromAccount);
        dest.writeString(toAccount);
        dest.writeString(finisher);
        dest.writeInt(seqId);
        dest.writeInt(autoValidate);
        dest.writeInt(isBiFriends);
        dest.writeInt(status);
        dest.writeLong(createTime);
        dest.writeLong(finishTime);
        dest.writeLong(baseMsgId);
        dest.writeString(message);
        dest.writeLong(fromUid);
        dest.writeString(fromName);
        dest.writeLong(toUid);
        dest.writeString(toName);
        dest.writeLong(finisherUid);
        dest.writeString(finisherName);
        dest.writeInt(picType);
        dest.writeString(picture);
        dest.writeLong(opUid);
        dest.writeString(opName);
        dest.writeString(opPicture);
        dest.writeString(addMemberStr);
        dest.writeList(opMembers);
        dest.writeString(msgTime);
        dest.writeInt(displayType);
        dest.writeString(displayMsg);
    }

    /**
     * Android uses this to rebuild SysMessage instances from a parcel through the protected
     * constructor.
     */
    public static final Creator<SysMessage> CREATOR = new Creator<SysMessage>() {
        @Override
        public SysMessage createFromParcel(Parcel in) {
            return new SysMessage(in);
        }

        @Override
        public SysMessage[] newArray(int size) {
            return new SysMessage[size];
        }
    };

    /**
     * One entry of the added-member list that setAddMemberStr parses, holding uid, picture and
     * name; it parcels those three fields in that order.
     */
    public static class SysMessageMember extends AppBaseEntity implements Parcelable {

        private long uid;

        private String picture;

        private String name;

        public SysMessageMember() {

        }

        /**
         * Reads uid, picture and name in the order writeToParcel writes them.
         */
        SysMessageMember(Parcel in) {
            uid = in.readLong();
            picture = in.readString();
            name = in.readString();
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(uid);
            dest.writeString(picture);
            dest.writeString(name);
        }

        /**
         * Rebuilds members through the package-private Parcel constructor.
         */
        public static final Creator<SysMessageMember> CREATOR = new Creator<SysMessageMember>() {
            @Override
            public SysMessageMember createFromParcel(Parcel in) {
                return new SysMessageMember(in);
            }

            @Override
            public SysMessageMember[] newArray(int size) {
                return new SysMessageMember[size];
            }
        };
    }

}
