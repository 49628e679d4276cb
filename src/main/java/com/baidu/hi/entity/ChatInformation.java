/*
 * Holds one chat message: its ids, raw body, chat ids, send state and display fields, plus views
 * of the body that are parsed lazily for each display type (voice, share, OA task, file share,
 * video, lucky money, read notify, rich message). Each of those getters first checks
 * displayMsgType, then parses msgBody on first use and caches the result in a field; setMsgBody
 * does not clear these caches. buildLinkSpans splits displayMsg, or atContents in @ mode, at quote
 * and reply markers. Each piece goes through emoji formatting, @ rendering and addLinkSpans, which
 * appends a SpannableStringBuilder to spannableList, and nextSpannable hands these out in a cycle.
 * equals and hashCode work from getMsgKey-style ids, and readObject rebuilds the transient span
 * state empty after deserialization.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.response.ReceiptParser;
import com.baidu.hi.common.chat.click.LinkClickableSpan;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyInfo;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.message.richmedia.BaseItem;
import com.baidu.hi.message.richmedia.FuncInfoItem;
import com.baidu.hi.message.richmedia.ItemRecord;
import com.baidu.hi.message.richmedia.MessageBodyBuilder;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.AtTextUtils;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.LinkPatterns;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageParser;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天信息Bean
 */

public class ChatInformation implements Serializable {

    private static final long serialVersionUID = 6773243399770716077L;

    
    /**
     * Local id. getMsgKey does not use it, so two records with different msgId can still be equal.
     */
    public long msgId;
    /**
     * Raw body that every lazy parser below reads (audio, custom card, OA task, file share, video,
     * media, lucky money, receipt notify, share and rich message). setAudioObject overwrites it
     * with the audio XML.
     */
    public String msgBody;
    /** The message's record in the user's collection; null when it is not collected. */
    public String collectInfo;
    /**
     * getPreviewUrl returns this for every case except an image share whose share message is
     * already parsed.
     */
    private String thumbnailUrl;

    /**
     * Only toString reads it, printing it under the label readOrNot.
     */
    private int readState;

    /**
     * For msgType other than 2 and 6, getMsgKey includes this flag. A sent copy and a received
     * copy with the same ids therefore get different keys.
     */
    public boolean msgInOut;

    /**
     * getChatId, getTargetId, getMsgKey, getContentKey and hashCode use this as the chat id
     * whenever msgType is neither 2 nor 6.
     */
    public long oppositeUid;// 用户UID或群组Owner
    /**
     * Kept as text and joined into getMsgKey unchanged, so two copies of one message are equal
     * only if they carry the same string; a null value appears as "null" in the key.
     */
    public String msgCtime;

    /**
     * Picks the chat id (2 and 6 use oppositeOwner, any other value uses oppositeUid) and the
     * prefix of getMsgKey and getContentKey. Values other than 2 and 6 all share the "normal"
     * prefix.
     */
    public int msgType;// 信息类型
    private int systemMsgType;// 系统消息类型
    /**
     * Within this class, only toString reads from and toId.
     */
    public long from;
    public String fromType;
    public long toId;

    public String time;

    /**
     * First field of getMsgKey and the first long mixed into hashCode.
     */
    public long baseMsgId;
    
    /**
     * Part of getMsgKey and hashCode. toString prints this as msgid and clientMsgId as msgid2.
     */
    public long serverMsgId;
    public long clientMsgId;

    /**
     * Used by getContentKey, not by getMsgKey or hashCode.
     */
    public long msgKeyOne;
    /** The message's second server id. */
    public long sMsgId2;
    /** 应用消息: 发消息的应用 id 和消息类别 (功能信息项里读到的). */
    private long appId;
    private long msgClassType;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getMsgClassType() {
        return msgClassType;
    }

    public void setMsgClassType(long msgClassType) {
        this.msgClassType = msgClassType;
    }

    /** 自己发出 (msgInOut) 且已发送成功的消息可以撤回. */
    public boolean isRecallable() {
        // The sentStatus test is the same as in isSendSucceeded; no age or time limit is checked
        // here.
        return msgInOut && sentStatus == 1;
    }

    /** 回执详情怎么取: 2 先问服务器再查本地. */
    public int receiptDetailMode;
    /** 会话的标签和附加信息, 发送时带进消息. */
    public String chatTag;
    public String chatExtra;

    /**
     * Part of getMsgKey, and the last value folded into hashCode.
     */
    public int subId;
    /**
     * toString is the only reader of nextSubId and waitAck in this class.
     */
    public int nextSubId;
    public int waitAck;

    /**
     * Part of getMsgKey and hashCode, so two records that differ only in cutCount are not equal.
     */
    private int cutCount = 0;

    private String displayName;// 显示名称
    public String headUrl;// 头像Url
    public long oppositeOwner;
    /**
     * Source text for getPlainText and, outside @ mode, for buildLinkSpans; both treat it as
     * HTML-like text. isNormalDisplayMsg compares it with "1", "2" and "3".
     */
    public String displayMsg;
    private boolean hidden;
    /**
     * When this is true and the display type is 2, 4, 36 or 56, or sourceType is 2, buildLinkSpans
     * reads atContents instead of displayMsg and applyEmoji renders mentions.
     */
    private boolean atMode;// 是否@处理
    /**
     * The phone callback also parses this into @ ranges, which it uses to trim or drop phone links
     * that begin inside a mention.
     */
    public String atContents;


    /**
     * Drives all the type checks and nearly every lazy body getter. A getter returns null when
     * this value does not match, even if its cache field is set.
     */
    public int displayMsgType;
    public String displayTime;

    public int displayImageType;

    public String extraTitle;
    /**
     * A value of 2 (isSourceTypeTwo) is one of the cases that turn on @ handling in buildLinkSpans
     * and applyEmoji.
     */
    public long sourceType;

    public long extraId;
    public long extraValue;

    /**
     * When non-null, hashCode uses it for display types 52 and 38. equals compares by it only when
     * one side is 52 and the other is 38.
     */
    public String taskId;

    private String account;
    
    private int  chatScene = 0;
    private int  chatSubType = 0;
    private int  forwardFlag = 0;
    private int  replyCount = 0;
    
    /**
     * 消息子类型
     */
    private long  subType = -1;
    
    /**
     * Being transient, this is not serialized, like the span fields and plainText. A deserialized
     * copy starts with all of them at default values (false, null, 0), except the list and
     * callback, which readObject creates again.
     */
    transient Context mContext;

    /**
     * 获取 cutCount
     * @return cutCount
     */
    public int getCutCount() {
        return cutCount;
    }

    /**
     * cutCount设置器
     * @param cutCount   cutCount
     */
    public void setCutCount(int cutCount) {
        this.cutCount = cutCount;
    }

    /**
     * 获取记录所属Account
     * @return account
     */
    public String getAccount() {
        return account;
    }

    /**
     * 设置记录所属Account
     * @param strAccount account
     */
    public void setAccount(String strAccount) {
        this.account = strAccount;
    }

    /**
     * 获取消息ID
     * @return msgId
     */
    public long getMsgId() {
        return msgId;
    }

    /**
     * 设置消息ID
     * @param lngMsgId   msgId
     */
    public void setMsgId(long lngMsgId) {
        this.msgId = lngMsgId;
    }

    /**
     * 获取消息内容
     * @return msgBody
     */
    public String getMsgBody() {
        return msgBody;
    }

    /**
     * 设置消息内容
     * @param strMsgBody 消息内容
     */
    public void setMsgBody(String strMsgBody) {
        this.msgBody = strMsgBody;
    }

    /**
     * Chooses the image URL for a preview from displayMsgType and the share message already
     * cached.
     */
    public String getPreviewUrl() {
        String previewUrl = "";
        switch(getDisplayMsgType()) {
            case 27:
            case 28:
            case 29:
                // Reads the shareMessage field rather than getShareMessage, so it only sees a
                // share message already set by getShareMessage, isImageMsg or setShareMessage. A
                // null image URL counts as empty, and a null or empty suffix becomes .jpg: URL "x"
                // with suffix null gives "x.jpg".
                if (shareMessage != null  && ContentType.IMAGE.equals(shareMessage.getContentType())) {
                    previewUrl = shareMessage.getImageUrl() == null ? "" : shareMessage.getImageUrl();
                    previewUrl = previewUrl + ((shareMessage.getImageSuffix() == null || shareMessage.getImageSuffix().length() == 0) ? ".jpg"
                            : shareMessage.getImageSuffix());
                    break;
                }
            // The break is inside the if, so types 27 to 29 without an image share fall through to
            // thumbnailUrl.
            default:
                previewUrl = thumbnailUrl;
                break;
        }
        return previewUrl;
    }

   /**
    * 设置消息thumb url
    * @param strThumbnailUrl thumbnailUrl
    */
    public void setThumbnailUrl(String strThumbnailUrl) {
        this.thumbnailUrl = strThumbnailUrl;
    }


    /**
     * 获取会话子类型
     * @return chatSubType
     */
    public int getChatSubType() {
        return chatSubType;
    }

    /**
     * 设置会话子类型
     * @param chatSubType chatSubType
     */
    public void setChatSubType(int chatSubType) {
        this.chatSubType = chatSubType;
    }

    /**
     * 获取会话类型
     * @return chatScene
     */
    public int getChatScene() {
        return chatScene;
    }

    /**
     * 设置会话类型
     * @param chatScene   chatScene
     */
    public void setChatScene(int chatScene) {
        this.chatScene = chatScene;
    }

    /**
     * Forward标记
     * @return forwardFlag
     */
    public int getForwardFlag() {
        return forwardFlag;
    }

    /**
     * Forward标记
     * @param forwardFlag forwardFlag
     */
    public void setForwardFlag(int forwardFlag) {
        this.forwardFlag = forwardFlag;
    }

    /**
     * 回复数
     * @return replyCount
     */
    public int getReplyCount() {
        return replyCount;
    }

    /**
     * 回复数
     * @param replyCount  replyCount
     */
    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /**
     * @return msgInOut
     */
    public boolean isMsgInOut() {
        return msgInOut;
    }

    /**
     * @param msgInOut    msgInOut
     */
    public void setMsgInOut(boolean msgInOut) {
        this.msgInOut = msgInOut;
    }

    /**
     * 获取会话
     * @return oppositeUid
     */
    public long getOppositeUid() {
        return oppositeUid;
    }

    /**
     * 设置会话
     * @param oppositeUid   会话
     */
    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    /**
     * 获取消息生成时间
     * @return msgCtime
     */
    public String getMsgCtime() {
        return msgCtime;
    }

    /**
     * 设置消息生成时间
     * @param msgCtime   msgCtime
     */
    public void setMsgCtime(String msgCtime) {
        this.msgCtime = msgCtime;
    }

    /**
     * 获取消息发送状态  
     * @return sentStatus
     */
    public int getSentStatus() {
        return sentStatus;
    }

    /**
     * 设置消息发送状态
     * @param sentStatus   sentStatus
     */
    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    /**
     * 获取消息类型
     * @return msgType
     */
    public int getMsgType() {
        return msgType;
    }

    /**
     * 设置消息类型
     * @param msgType   msgType
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * 获取系统消息类型
     * @return systemMsgType
     */
    public int getSystemMsgType() {
        return systemMsgType;
    }

    /**
     * 设置系统消息类型
     * @param systemMsgType   systemMsgType
     */
    public void setSystemMsgType(int systemMsgType) {
        this.systemMsgType = systemMsgType;
    }

    /**
     * 获取显示名称
     * @return displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置显示名称
     * @param displayName   displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取头像Url
     * @return headUrl
     */
    public String getHeadUrl() {
        return headUrl;
    }

    /**
     * 设置头像URL
     * @param headUrl   headUrl
     */
    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * @return oppositeOwner
     */
    public long getOppositeOwner() {
        return oppositeOwner;
    }

    /**
     * @param oppositeOwner   oppositeOwner
     */
    public void setOppositeOwner(long oppositeOwner) {
        this.oppositeOwner = oppositeOwner;
    }

    /**
     * 获取消息摘要
     * @return  displayMsg
     */
    public String getDisplayMsg() {
        return displayMsg;
    }

    /**
     * 设置消息摘要
     * @param displayMsg   displayMsg
     */
    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    /**
     * @param hidden  hidden
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * 是否为@状态
     * @return atMode
     */
    public boolean isAtMode() {
        return atMode;
    }

    /**
     * 设置是否为@状态
     * @param atMode    atMode
     */
    public void setAtMode(boolean atMode) {
        this.atMode = atMode;
    }

    /**
     * @return atContents
     */
    public String getAtContents() {
        return atContents;
    }

    /**
     * @param atContents    atContents
     */
    public void setAtContents(String atContents) {
        this.atContents = atContents;
    }

    /**
     * 获取显示消息类型
     * @return displayMsgType
     */
    public int getDisplayMsgType() {
        return displayMsgType;
    }

    /**
     * 设置显示消息类型
     * @param displayMsgType   displayMsgType
     */
    public void setDisplayMsgType(int displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    /**
     * 获取时间信息
     * @return  displayTime
     */
    public String getDisplayTime() {
        return displayTime;
    }

    /**
     * 设置时间信息
     * @param displayTime    displayTime
     */
    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    /**
     * 获取图片显示类型
     * @return  displayImageType
     */
    public int getDisplayImageType() {
        return displayImageType;
    }

    /**
     * 设置图片显示类型
     * @param displayImageType   displayImageType
     */
    public void setDisplayImageType(int displayImageType) {
        this.displayImageType = displayImageType;
    }


    public long getSubType() {
        return subType;
    }

    /**
     * 不同消息子类型
     * @param subType    subType
     */
    public void setSubType(long subType) {
        this.subType = subType;
    }

    /**
     * Lists most fields by name, including the full msgBody and URLs; serverMsgId is printed as
     * msgid and clientMsgId as msgid2.
     */
    @Override
    public String toString() {
        return "ChatInformation [msgId=" + msgId + ", msgBody=" + msgBody + ", thumbnailUrl="
                + thumbnailUrl + ", readOrNot=" + readState + ", msgInOut=" + msgInOut
                + ", oppositeUid=" + oppositeUid
                + ", msgCtime=" + msgCtime + ", msgType=" + msgType + ", systemMsgType="
                + systemMsgType + ", from=" + from + ", to=" + toId + ", time=" + time
                + ", basemsgid=" + baseMsgId + ", msgid=" + serverMsgId + ""
                + ", msgid2=" + clientMsgId + ""
                + ", msgKeyOne=" + msgKeyOne + ""
                + ", subid=" + subId + ", nextsubid=" + nextSubId + ", waitack=" + waitAck
                + ", displayName=" + displayName
                + ", headURL=" + headUrl + ", oppositeOwner=" + oppositeOwner
                + ", displayMsg=" + displayMsg + ", displayMsgType=" + displayMsgType
                + ", displayTime=" + displayTime + ", displayImage=" + displayImage
                + ", displayImageType=" + displayImageType + ", sentStatus="
                + sentStatus + "]";
    }

    /**
     * 发送状态
     */
    public int sentStatus;

    /**
     * Cache for getAudioObject. Because it is public, writing it directly skips the msgBody update
     * that setAudioObject performs.
     */
    public  AudioObject audioObject;
    /**
     * Works only for voice display types 7, 8 and 9 and returns null for every other type, even
     * when the field is set. msgBody is parsed on the first call and kept; a null parse leaves the
     * field empty, so the next call parses again.
     */
    public AudioObject getAudioObject(){
        if(isAudioMessage()){
            if (audioObject == null) {
                this.audioObject = AudioObject.parse(this.msgBody);
            }
        }else{
            return null;
        }
        return audioObject;
    }

    /**
     * 是否是语音消息
     * @return 是否是语音消息
     */
    public boolean isAudioMessage() {
        return (this.displayMsgType == 7) || (this.displayMsgType == 9)
                || (this.displayMsgType == 8);
    }

    /** A voice message not yet turned into text, so its "to text" action has work to do. */
    public boolean hasPendingAction() {
        // Goes through getAudioObject, so it may parse the body. Non-voice messages and bodies
        // that do not parse give false.
        AudioObject audio = getAudioObject();
        return audio != null && !audio.hasTransformedText();
    }

    /** A tip row in the middle of the list: a system tip (23) or a notice (26). */
    public boolean isTipMessage() {
        return displayMsgType == 23 || displayMsgType == 26;
    }

    /**
     * 是否是分享消息
     * @return 是否是分享消息
     */
    public boolean isShareMessageType() {
        return (this.displayMsgType == 15)||(this.displayMsgType == 13)
                ||(this.displayMsgType == 14);
    }
    /**
     * 是否是OA任务消息
     * @return 是否是OA任务消息
     */
    private boolean isOaTaskType() {
        // Only 33 and 34 go through OATask.parse; getOaTask handles 35 separately as JSON.
        return (this.displayMsgType == 33)||(this.displayMsgType == 34);
    }

    /**
     * OA任务消息（包括类型35）
     * @return 是否是33、34或35类型
     */
    public boolean isExtendedTaskType() {
        return (this.displayMsgType == 33)||(this.displayMsgType == 34) || (this.displayMsgType == 35);
    }
    /**
     * 判断当前消息是否是文件共享类型
     * @return 是否是文件共享类型
     */
    public boolean isFileShareType() {
        return (this.displayMsgType == 37) || (this.displayMsgType == 38);
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public long getServerMsgId() {
        return serverMsgId;
    }

    public void setServerMsgId(long serverMsgId) {
        this.serverMsgId = serverMsgId;
    }

    public long getClientMsgId() {
        return clientMsgId;
    }

    public void setClientMsgId(long clientMsgId){
        this.clientMsgId = clientMsgId;
    }

    /** The voice message's file name in the audio folder: its md5 and type. */
    public String getAudioFileName() {
        // Joins md5, a dot and type: md5 "ab12" with type "t" gives "ab12.t". Non-voice messages
        // and bodies that do not parse give an empty string, not null.
        AudioObject audio = getAudioObject();
        return audio == null ? "" : audio.md5 + "." + audio.type;
    }

    public long getsMsgId2() {
        return sMsgId2;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    /**
     * Keeps msgBody in step by writing the object's XML into it, so later parses of msgBody see
     * the same audio. A null argument clears the cache but leaves msgBody unchanged, so the next
     * getAudioObject parses the old body again.
     */
    public  void setAudioObject(AudioObject audioObject){
        this.audioObject = audioObject;
        if (audioObject != null) {
            setMsgBody(audioObject.toXml());
        }
    }

    /**
     * Cache for getCustomMessage, filled from msgBody on the first call for type 52.
     */
    private  BoothCard customMessage;

    /**
     * Any type other than 52 gets null. When BoothCard.parse gives null, the cache stays empty and
     * the next call parses again.
     */
    public  BoothCard getCustomMessage(){
        if(displayMsgType == 52){    //自定义消息
            if (customMessage == null) {
                this.customMessage = BoothCard.parse(this.msgBody);
            }
        }else{
            return null;
        }
        return customMessage;
    }

    public void setCustomMessage(BoothCard customMessage) {
        this.customMessage = customMessage;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * 底部图片View
     */
    private Bitmap displayImage;

    /**
     * 会话图片的地址
     */
    private String  mediaUrl;

    private String localPath;

    private long receiveTime;

    //分享Url
    private String shareUrl;

    /**
     * OA任务消息
     */
    private OATask  oaTask;
    /**
     * Types 33 and 34 parse msgBody with OATask.parse. Type 35 reads msgBody as a JSON object and
     * uses OATask.fromJson. Every other type gives null.
     */
    public OATask getOaTask(){
        if(isOaTaskType()){
            if (oaTask == null) {
                this.oaTask = OATask.parse(this.msgBody);
            }
            return oaTask;
        }
        // 类型35的msgBody是JSONObject
        if (displayMsgType == 35){
            JSONObject jsonResult;
            try {
                // msgBody is parsed as JSON on each call before the cache is checked. If it is not
                // valid JSON, the exception is printed and the call returns null even when oaTask
                // is already set.
                jsonResult = new JSONObject(this.msgBody);
                if(oaTask == null){
                    oaTask = OATask.fromJson(jsonResult);
                }

                return oaTask;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void setOaTask(OATask oaTask) {
        this.oaTask = oaTask;
    }

    /**
     * 文件共享消息
     */
    private FShareFile fileShare;
    /**
     * Types 37 and 38 only. The body is parsed once and cached, and a null parse is retried on the
     * next call.
     */
    public FShareFile getFileShare(){
        if(isFileShareType()){
            if (fileShare == null) {
                this.fileShare = FShareFile.parse(this.msgBody);
            }
        }else{
            return null;
        }
        return fileShare;
    }

    public void setFileShare(FShareFile fileShare) {
        this.fileShare = fileShare;
    }

    /**
     * 是否是视频消息
     */
    public boolean isType44To46(){
        return displayMsgType == 45 || displayMsgType == 44 || displayMsgType == 46;
    }

    /**
     * 视频消息实体
     */
    private VideoEntity  videoEntity;

    /**
     * Uses the same pattern as the other getters: types 44 to 46 only, parse once, and parse again
     * while the result is null.
     */
    public VideoEntity getVideoEntity() {
        if(isType44To46()){
            videoEntity = videoEntity == null ? VideoEntity.parse(this.msgBody):videoEntity;
        }else {
            return null;
        }

        return videoEntity;
    }

    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

   private ExtraItem mediaMessage;

    /**
     * 获取媒体消息
     */
    public ExtraItem getMediaMessage(){
        // Covers the four types in isMediaType (49, 50, 64, 65); the body is parsed once and
        // cached.
        if(isMediaType()){
            mediaMessage = mediaMessage == null ? ExtraItem.parse(this.msgBody):mediaMessage;
        }else{
            return null;
        }
        return mediaMessage;
    }

    public void setMediaMessage(ExtraItem mediaMessage) {
        this.mediaMessage = mediaMessage;
    }

    public boolean isMediaType(){
        return displayMsgType == 64 || displayMsgType == 49 || displayMsgType == 65 || displayMsgType == 50;
    }

    private LuckyMoneyChannelMessage luckyMoneyMessage;

    /**
     * Type 48 only; the body is parsed into the cache on first use.
     */
    public LuckyMoneyChannelMessage getLuckyMoneyMessage() {
        if (displayMsgType == 48) {
            if (luckyMoneyMessage == null) {
                luckyMoneyMessage = LuckyMoneyChannelMessage.parse(this.msgBody);
            }
            return luckyMoneyMessage;
        }
        return null;
    }

    public void setLuckyMoneyMessage(LuckyMoneyChannelMessage luckyMoneyMessage) {
        this.luckyMoneyMessage = luckyMoneyMessage;
    }

    private LuckyMoneyInfo luckyMoneyInfo;

    public LuckyMoneyInfo getLuckyMoneyInfo() {
        // Needs type 57 and a body that is neither empty nor the literal text "null"; other bodies
        // give null without the parser being called.
        if (displayMsgType == 57 && !TextUtils.isEmpty(msgBody) && !"null".equals(msgBody)) {
            if (luckyMoneyInfo == null) {
                luckyMoneyInfo = LuckyMoneyInfo.parse(this.msgBody);
            }
            return luckyMoneyInfo;
        }
        return null;
    }

    public void setLuckyMoneyInfo(LuckyMoneyInfo luckyMoneyInfo) {
        this.luckyMoneyInfo = luckyMoneyInfo;
    }

    /**
     * 回执已读通知
     */
    private MsgReceiptReadNotify receiptNotify;

    /**
     * Type 53 only. Any exception from the parser is printed and turned into null, and the cache
     * stays empty, so the next call tries again.
     */
    public MsgReceiptReadNotify getReceiptNotify() {
        try {
            if (displayMsgType == 53) {
                if (receiptNotify == null) {
                    receiptNotify = ReceiptParser.parseReadNotify(this.msgBody);
                }
                return receiptNotify;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Set when the message is shown as a receipt item. */
    private boolean receipt;

    /** A message that asks for read receipts: the receipt text kinds 54 to 56, or one shown as a receipt item. */
    public boolean isReceiptMessage() {
        return receipt || displayMsgType == 54 || displayMsgType == 55 || displayMsgType == 56;
    }

    public void setReceipt(boolean receipt) {
        this.receipt = receipt;
    }

    public void setReceiptNotify(MsgReceiptReadNotify receiptNotify) {
        this.receiptNotify = receiptNotify;
    }

    private ShareMessage shareMessage;

    /**
     * Types 13 to 15 use ShareMessage.parse and types 27 to 29 use ImageShareMessage.parseImage,
     * and both store into the one shareMessage field. A value cached under one type is returned
     * unchanged after a type change, because parsing happens only while the field is null.
     */
    public ShareMessage getShareMessage() {
        if (isShareMessageType()) {
            if (shareMessage == null) {
                shareMessage = ShareMessage.parse(this.msgBody);
            }
            return shareMessage;
        }
        if (isImageShareType()) {
            if (shareMessage == null) {
                shareMessage = ImageShareMessage.parseImage(this.msgBody);
            }
            return shareMessage;
        }
        return null;
    }

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * 是否为图片消息（文本类型1、3、5或图片分享）
     */
    public boolean isImageMsg() {
        // Types 1, 3 and 5 count at once. For 27 to 29, the share message is parsed and cached as
        // a side effect, which is also what lets getPreviewUrl see it, and the message counts only
        // when the content type is IMAGE.
        if (displayMsgType == 1 || displayMsgType == 3 || displayMsgType == 5) {
            return true;
        }
        if (displayMsgType == 27 || displayMsgType == 28 || displayMsgType == 29) {
            if (shareMessage == null) {
                shareMessage = ImageShareMessage.parseImage(this.msgBody);
            }
            return shareMessage != null && ContentType.IMAGE.equals(shareMessage.getContentType());
        }
        return false;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * 消息唯一标识
     */
    public String getMsgKey() {
        // Joins the fields with @ in a fixed order. Example: msgType 1, baseMsgId 5, serverMsgId
        // 9, subId 0, oppositeUid 7, msgCtime "t", msgInOut true and cutCount 0 give
        // "normal@5@9@0@7@t@true@0". equals relies on this string.
        StringBuilder builder = new StringBuilder();
        switch (msgType) {
            case 2:
                builder.append("group@").append(baseMsgId).append("@").append(serverMsgId).append("@").append(subId)
                        .append("@").append(oppositeUid).append("@").append(msgCtime).append("@")
                        .append(oppositeOwner).append("@").append(cutCount);
                break;
            // Topics build the same fields as groups, with oppositeOwner in place of msgInOut, and
            // differ from groups only in the prefix.
            case 6:
                builder.append("topic@").append(baseMsgId).append("@").append(serverMsgId).append("@").append(subId)
                        .append("@").append(oppositeUid).append("@").append(msgCtime).append("@")
                        .append(oppositeOwner).append("@").append(cutCount);
                break;
            default:
                builder.append("normal@").append(baseMsgId).append("@").append(serverMsgId).append("@").append(subId)
                        .append("@").append(oppositeUid).append("@").append(msgCtime).append("@")
                        .append(msgInOut).append("@").append(cutCount);
                break;
        }
        return builder.toString();
    }

    /**
     * 由会话、msgKeyOne与显示类型组成的标识
     */
    public String getContentKey() {
        // Leaves out the server ids, subId and cutCount, so records with the same msgKeyOne and
        // display type in one chat share a key. Example: msgType 2, oppositeOwner 100, msgKeyOne 3
        // and displayMsgType 1 give "group@100@3@1".
        StringBuilder builder = new StringBuilder();
        switch (msgType) {
            case 2:
                builder.append("group@").append(oppositeOwner).append("@").append(msgKeyOne).append("@")
                        .append(displayMsgType);
                break;
            case 6:
                builder.append("topic@").append(oppositeOwner).append("@").append(msgKeyOne).append("@")
                        .append(displayMsgType);
                break;
            default:
                builder.append("normal@").append(oppositeUid).append("@").append(msgKeyOne).append("@")
                        .append(displayMsgType);
                break;
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Each long is folded as x ^ (x >>> 32), as Long.hashCode does. Only fields that also
        // shape getMsgKey are mixed in, except that types 52 and 38 with a taskId hash by taskId,
        // as equals compares them.
        if ((displayMsgType == 52 || displayMsgType == 38) && taskId != null) {
            return taskId.hashCode();
        }
        // Folds baseMsgId, cutCount, msgType and serverMsgId in that order, multiplying by 31 at
        // each step. Example: baseMsgId 1, cutCount 0, msgType 1, serverMsgId 2 gives 32, 992,
        // 30753, then 953345. With chat id 0 and subId 0, the final result is 916164545.
        int result = ((((int) (baseMsgId ^ baseMsgId >>> 32) + 31) * 31 + cutCount) * 31 + msgType) * 31
                + (int) (serverMsgId ^ serverMsgId >>> 32);
        // Chooses the chat id the same way getChatId does: oppositeOwner for msgType 2 and 6,
        // otherwise oppositeUid.
        switch (msgType) {
            case 2:
            case 6:
                result = result * 31 + (int) (oppositeOwner ^ oppositeOwner >>> 32);
                break;
            default:
                result = result * 31 + (int) (oppositeUid ^ oppositeUid >>> 32);
                break;
        }
        return result * 31 + subId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // ChatInformation.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChatInformation other = (ChatInformation) o;
        // 类型52与38之间按 taskId 比较
        if ((displayMsgType == 52 && other.displayMsgType == 38 || displayMsgType == 38 && other.displayMsgType == 52)
                && taskId != null && other.taskId != null) {
            return taskId.equals(other.taskId);
        }
        // Otherwise equality is string equality of getMsgKey, so msgId, msgBody and the display
        // fields play no part.
        return getMsgKey().equals(other.getMsgKey());
    }

    /**
     * 缓存的纯文本内容
     */
    private transient String plainText;

    /**
     * 获取去除格式后的纯文本
     */
    public String getPlainText() {
        // The rich types 58 to 61, 69, 70, 75 and 76 build their text from the parsed rich
        // message; every other type uses displayMsg.
        if (displayMsgType != 58 && displayMsgType != 59 && displayMsgType != 60 && displayMsgType != 61
                && displayMsgType != 69 && displayMsgType != 70 && displayMsgType != 75 && displayMsgType != 76) {
            // The result is cached after the first build. A null displayMsg leaves plainText null,
            // so it is built again on a later call.
            if (plainText == null && displayMsg != null) {
                // Line breaks and spaces become <br> and &nbsp; before Html.fromHtml, which would
                // otherwise collapse whitespace and drop newlines.
                String text = ClipboardUtil.LINE_BREAK_PATTERN.matcher(displayMsg).replaceAll("<br>");
                plainText = Html.fromHtml(ClipboardUtil.SPACE_PATTERN.matcher(text).replaceAll("&nbsp;")).toString();
            }
        } else {
            // This branch rebuilds the text on every call and reads the richMessage field
            // directly, so getRichMessage or setRichMessage must have filled it first;
            // buildLinkSpans does this for these types. Only record items and action-link items
            // add text, in item order.
            StringBuilder builder = new StringBuilder();
            if (richMessage.hasItems()) {
                int count = richMessage.getItemCount();
                for (int i = 0; i < count; i++) {
                    BaseItem item = richMessage.getItem(i);
                    if (item != null) {
                        if (item instanceof ItemRecord) {
                            builder.append(((ItemRecord) item).getContent());
                        } else if (item instanceof ActionUrlItem) {
                            // An action item adds only the text of its link info, not the URL.
                            builder.append(((ActionUrlItem) item).getLinkInfo().text);
                        }
                    }
                }
            }
            // The joined pieces also go through Html.fromHtml, so tags in item content are
            // stripped and entities decoded.
            plainText = Html.fromHtml(builder.toString()).toString();
        }
        return plainText;
    }


    /**
     * One link's range in the displayed text, used as start and end for setSpan, together with the
     * URL that the span opens.
     */
    public static class LinkRange {
        int startIndex;
        int endIndex;
        String url;
    }

    /**
     * 是否已生成span
     */
   private transient boolean spanned = false;

    /**
     * 分割后的所有span集合
     */
   transient ArrayList<SpannableStringBuilder> spannableList = new ArrayList<>();

    /**
     * 当前属于下标几
     */
   private transient int spanCursor = 0;


    private boolean selected = false;

    private int ack;

    public int getAckId() {
        return ackId;
    }

    public int getAckSeq() {
        return ack;
    }

    public boolean isType72Or73() {
        return  displayMsgType == 72 || displayMsgType == 73;

    }


    private  int ackId;

    public int flags;

    public String extraInfo;

    public String extraData;

    /**
     * isSupportReply reads this: types 69 and 70 do not support reply while a groupApp is set.
     */
    public GroupApp groupApp;

    public boolean isType56() {
        return displayMsgType == 56;
    }

    /**
     * One of the display-type tests that, together with atMode, makes buildLinkSpans read
     * atContents.
     */
    private boolean isType36Or56() {
        return displayMsgType == 36||displayMsgType == 56;
    }

    /**
     * 是否被多选
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * 设置多选
     * @param selected  selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isType57() {
        return displayMsgType == 57;
    }

    /**
     * 发送成功
     */
    public boolean isSendSucceeded() {
        return sentStatus == 1;
    }

    public  boolean isType58Or59(){
        return displayMsgType == 58 || displayMsgType == 59;
    }

    /**
     * 由msgBody解析出的富文本消息
     */
    private MsgEngine richMessage;
    /**
     * Sets the cache directly and does not update subType the way getRichMessage does.
     */
    public void setRichMessage(MsgEngine richMessage) {
        this.richMessage = richMessage;
    }
    /**
     * Parses msgBody once with MessageBodyBuilder for any display type; an empty body gives null.
     * After a parse, subType is copied from the header's function info and then, for a
     * RichMediaMsgEngine3, from its title, so the title's value wins when both exist. getSubType
     * and the checks built on it reflect the body only after this has run.
     */
    public MsgEngine getRichMessage() {
        if (richMessage == null && !TextUtils.isEmpty(this.msgBody)) {
            MessageBodyBuilder builder = new MessageBodyBuilder();
            richMessage = builder.parse(this.msgBody);
            if (richMessage != null
                    && richMessage.getMsgHeader() != null
                    && richMessage.getMsgHeader().getFuncInfo() != null
                    && richMessage.getMsgHeader().getFuncInfo() instanceof FuncInfoItem) {
                setSubType(((FuncInfoItem) richMessage.getMsgHeader().getFuncInfo()).getSubType());
            }
            if(richMessage instanceof RichMediaMsgEngine3
                    && ((RichMediaMsgEngine3)richMessage).getTitle() != null
                    && ((RichMediaMsgEngine3)richMessage).getTitle() instanceof FuncInfoItem) {
                setSubType(((FuncInfoItem) ((RichMediaMsgEngine3) richMessage).getTitle()).getSubType());
            }
        }
        return richMessage;
    }

    /**
     * 是否为富文本类型消息
     */
    public boolean isSpecialType() {
        // The same set as the rich branch of getPlainText, plus 72 and 73.
        return displayMsgType == 58
                || displayMsgType == 59
                || displayMsgType == 60
                || displayMsgType == 61
                || displayMsgType == 69
                || displayMsgType == 70
                || displayMsgType == 75
                || displayMsgType == 76
                || displayMsgType == 73
                || displayMsgType == 72;
    }


    /**
     * Runs at most once per object, guarded by the spanned flag; since the flag and the list are
     * transient, a deserialized copy builds again. The source text is cut at quote and reply
     * markers, each piece is turned into one builder, and addLinkSpans appends each builder to
     * spannableList in the order the loops run.
     */
    public void buildLinkSpans(Context context) {

        if (!spanned) {
            // For rich types, the body is parsed first, which also sets subType before the text is
            // processed.
            if (isSpecialType()) {// 富文本类型先解析消息体
                getRichMessage();
            }
           // Set before any building, so even a run that ends early leaves the object marked as
           // built, and later calls do nothing.
           spanned = true;
            EmojiManager emojiManager = EmojiManager.getInstance();
            // tmpText starts as the whole source text. The reply and quote loops move it past each
            // marker, so afterwards it holds only the tail after the last marker handled.
            String tmpText = ((isType4() || isType2() || isSourceTypeTwo() ||isType36Or56()) && isAtMode()) ? getAtContents() : getDisplayMsg();
            // Holds the whole source text, unchanged, for matching and for the error log.
            String originalDisplayMsg = ((isType4() || isType2() || isSourceTypeTwo() || isType36Or56()) && isAtMode()) ? getAtContents() : getDisplayMsg();
            originalDisplayMsg = originalDisplayMsg == null ? "" : originalDisplayMsg;
            tmpText = tmpText == null ? "" : tmpText;
            // Compares where the two markers first appear; indexOf gives -1 when a marker is
            // absent. A reply marker with no quote marker counts as quote-before-reply. A quote
            // marker alone, or neither marker, does not, because -1 < -1 is false.
            boolean isQuoteBeforeReply = originalDisplayMsg.indexOf("引用") < originalDisplayMsg.indexOf("回复");

            // 处理引用消息富文本串(包括引用回复)
            if(isQuoteBeforeReply) {
                // In this branch the quote pieces come first and the loop leaves tmpText alone, so
                // the reply loop below again starts from the whole text.
                String quoteText = originalDisplayMsg;
                // The matcher starts on originalDisplayMsg, which equals quoteText at first, and
                // is reset onto each remainder, so start() and end() always index into the current
                // quoteText.
                Matcher mquote = MessageParser.QUOTE_PATTERN.matcher(originalDisplayMsg);
                while (mquote.find()) {
                    String tmpStr = quoteText.substring(0, mquote.start());
                    CharSequence mixSpannable = "";
                    // filterText may return null. The piece then gets an empty builder and an
                    // empty string for link matching, but addLinkSpans still appends an entry, so
                    // there is still one entry per marker.
                    tmpStr = ClipboardUtil.filterText(tmpStr);
                    if (tmpStr != null) {
                        mixSpannable = applyEmoji(
                                formatWithTextFormatter(emojiManager, tmpStr), context);
                    } else {
                        tmpStr = "";
                    }
                    // Any Throwable from span building is logged with the whole message and
                    // swallowed, so the other pieces still get built. The builder is appended at
                    // the start of addLinkSpans, so a piece that fails later stays in the list
                    // with the spans it already had.
                    try {
                        addLinkSpans(context,mixSpannable, tmpStr);
                    } catch (Throwable t) {
                        LogUtil.e("", "Msg:" + originalDisplayMsg);
                        LogUtil.e("", "Throwable", t);
                    }
                    quoteText = quoteText
                            .substring(mquote.end());
                    mquote.reset(quoteText);
                }
            }

            // 处理回复消息富文本串
            String replyText = originalDisplayMsg;
            // Runs for every message. Each reply marker ends one piece, and tmpText moves to the
            // text after that marker.
            Matcher mreply = MessageParser.REPLY_PATTERN.matcher(originalDisplayMsg);
            while (mreply.find()) {
                String tmpStr = replyText.substring(0, mreply.start());
                CharSequence mixSpannable = "";
                tmpStr = ClipboardUtil.filterText(tmpStr);
                if (tmpStr != null) {
                    mixSpannable = applyEmoji(
                            formatWithTextFormatter(emojiManager, tmpStr), context);
                } else {
                    tmpStr = "";
                }
                try {
                    addLinkSpans(context,mixSpannable, tmpStr);
                } catch (Throwable t) {
                    LogUtil.e("", "Msg:" + originalDisplayMsg);
                    LogUtil.e("", "Throwable", t);
                }
                tmpText = replyText.substring(mreply.end());
                replyText = replyText.substring(mreply
                        .end());
                mreply.reset(replyText);
            }

            // 处理引用消息富文本串(不包括引用回复)
            if(!isQuoteBeforeReply) {
                // Reached when the quote marker is not ahead of the reply marker. The quote pieces
                // then follow the reply pieces, and tmpText ends as the text after the last quote
                // marker.
                String quoteText = originalDisplayMsg;
                Matcher mquote = MessageParser.QUOTE_PATTERN.matcher(originalDisplayMsg);
                while (mquote.find()) {
                    String tmpStr = quoteText.substring(0, mquote.start());
                    CharSequence mixSpannable = "";
                    tmpStr = ClipboardUtil.filterText(tmpStr);
                    if (tmpStr != null) {
                        mixSpannable = applyEmoji(
                                formatWithTextFormatter(emojiManager, tmpStr), context);
                    } else {
                        tmpStr = "";
                    }
                    try {
                        addLinkSpans(context,mixSpannable, tmpStr);
                    } catch (Throwable t) {
                        LogUtil.e("", "Msg:" + originalDisplayMsg);
                        LogUtil.e("", "Throwable", t);
                    }
                    tmpText = quoteText.substring(mquote.end());
                    quoteText = quoteText
                            .substring(mquote.end());
                    mquote.reset(quoteText);
                }
            }
            // The remaining tail becomes the last piece; a message without any markers yields a
            // single piece holding the whole text.
            CharSequence mixSpannable = "";
            tmpText = ClipboardUtil.filterText(tmpText);
            if (tmpText != null) {
                mixSpannable = applyEmoji(
                        formatWithTextFormatter(emojiManager, tmpText), context);
            } else {
                tmpText = "";
            }
            try {
                addLinkSpans(context, mixSpannable, tmpText);
            } catch (Throwable t) {
                LogUtil.e("", "Msg:" + originalDisplayMsg);
                LogUtil.e("", "Throwable", t);
            }
        }
    }

    /**
     * 表情
     * @param formattedMsg  格式化后的内容
     * @return 处理@后的内容
     */
    public CharSequence applyEmoji(CharSequence formattedMsg, Context context) {
        // Only @ mentions are rendered here; emoji formatting has already happened in
        // formatWithTextFormatter. The condition is the same type-and-atMode test that
        // buildLinkSpans uses to choose atContents, and getChatId supplies the chat.
        if ((isType4() || isType2() || isSourceTypeTwo() || isType36Or56()) && isAtMode()) {
            return AtTextUtils.renderMentions(formattedMsg, getMsgType(),
                    getChatId(), context, true);
        }
        return formattedMsg;
    }

    /**
     * 是否处于翻译展示状态
     */
    public  boolean isTranslateShown(){
        // Looks up the translation state by getMsgKey, so the state follows the message's identity
        // rather than this object. Having no state, or ACTIVE_SHOW_ORIGINAL, means the original
        // text is shown.
        TranslateLogic.State state = TranslateLogic.getInstance().getState(getMsgKey());
        return state != null && state != TranslateLogic.State.ACTIVE_SHOW_ORIGINAL;
    }

    /**
     * Builds the spans for one piece. mixSpannable is the formatted text that receives the spans;
     * tmpStr is the raw text in which @ and anchor links are found and their displayed lengths
     * measured. The builder is appended first, then @ links, web URLs, anchors and, through the
     * plugin, phone numbers are added in that order. context is stored in mContext for the spans
     * and the callback.
     */
    protected void addLinkSpans(Context context, CharSequence mixSpannable,
                                String tmpStr) {
        this.mContext = context;

        SpannableStringBuilder ssb = new SpannableStringBuilder(
                mixSpannable);
        addSpannable(ssb);

        ArrayList<LinkRange> specialLinkList = null;
        // 处理@链接
        String atText = ClipboardUtil.LINE_BREAK_PATTERN.matcher(tmpStr).replaceAll("\n");
        // Spaces become &nbsp; so that Html.fromHtml does not collapse them when displayed lengths
        // are measured below.
        atText = ClipboardUtil.SPACE_PATTERN.matcher(atText).replaceAll("&nbsp;");
        Matcher atMatcher = ClipboardUtil.AT_PATTERN.matcher(atText);
        ArrayList<LinkRange> atLinkList = new ArrayList<>();
        int atStart = 0;
        int atDisplayLen = 0;
        while (atMatcher.find()) {
            // A match counts only when group 2 also matches AT_URL_PATTERN. Other matches are
            // skipped without moving atStart, so their raw text is measured as part of the gap
            // before the next kept match.
            Matcher m = ClipboardUtil.AT_URL_PATTERN.matcher(atMatcher.group(2));
            if(!m.find()){
                continue;
            }
            // Group 3 is the text whose rendered length sets the span width, and group 2 is what
            // the span opens.
            LinkRange range = new LinkRange();
            // A null or empty group 2 is kept as it is. Otherwise each &nbsp; that SPACE_PATTERN
            // put in becomes a space again.
            range.url = TextUtils.isEmpty(atMatcher.group(2)) ? atMatcher.group(2) : atMatcher.group(2).replace("&nbsp;"," ");
            // Matcher offsets are in the raw HTML text, but spans go on the displayed text. So
            // each start is the running displayed length plus the rendered length of the text
            // since the previous match. For example, with "hi&nbsp;" before a match whose group 3
            // is "Tom" and no earlier match, the range is 3..6.
            if (atMatcher.start() - atStart > 0) {
                String beforeStr = atText.substring(atStart,
                        atMatcher.start());
                range.startIndex = atDisplayLen
                        + Html.fromHtml(beforeStr).length();
                range.endIndex = range.startIndex
                        + Html.fromHtml(atMatcher.group(3)).length();
                // atStart moves past the whole match in the raw text while atDisplayLen grows by
                // the gap plus the shown text, which keeps the two cursors aligned for the next
                // match.
                atStart = atMatcher.start() + atMatcher.group(0).length();
                atDisplayLen = atDisplayLen
                        + Html.fromHtml(beforeStr).length()
                        + Html.fromHtml(atMatcher.group(3)).length();
            } else {
                // A kept match that begins exactly at atStart has no gap, so it starts at the
                // running displayed length.
                range.startIndex = atDisplayLen;
                range.endIndex = range.startIndex
                        + Html.fromHtml(atMatcher.group(3)).length();
                atStart = atMatcher.start() + atMatcher.group(0).length();
                atDisplayLen += Html.fromHtml(atMatcher.group(3)).length();
            }
            // The third argument of LinkClickableSpan is 2 here for @ links; this method passes 1
            // for web and anchor links and 3 for inner links, and the phone callback passes 4.
            ssb.setSpan(
                    new LinkClickableSpan(mContext,
                            range.url, 2,
                            ChatInformation.this, null),
                    range.startIndex, range.endIndex,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            atLinkList.add(range);
        }

        // Only the @ ranges are used below to filter web URLs; anchor ranges are not added to this
        // list.
        if (!atLinkList.isEmpty()) {
            specialLinkList = atLinkList;
        }

        // Web URLs are matched on the formatted text itself, so their offsets need no conversion,
        // unlike the @ and anchor offsets.
        Matcher urlMatcher = LinkPatterns.WEB_URL.matcher(mixSpannable);
        while (urlMatcher.find()) {
            LinkRange range = new LinkRange();
            range.url = urlMatcher.group(0);
            range.startIndex = urlMatcher.start();
            range.endIndex = urlMatcher.end();
            // A URL lying wholly inside an @ range is skipped; one that only partly overlaps an @
            // range still gets its own span.
            if (!overlapsLink(specialLinkList, range)) {
                // Kind 3 is chosen when INNER_LINK_PATTERN matches at the very start of the URL,
                // otherwise kind 1; a match later in the URL does not count.
                Matcher m = ClipboardUtil.INNER_LINK_PATTERN.matcher(range.url);
                ssb.setSpan(
                        new LinkClickableSpan(mContext,
                                range.url, m.find() && m.start() == 0 ? 3 : 1,
                                ChatInformation.this, null),
                        range.startIndex, range.endIndex,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // 处理html的a标签
        int hStart = 0;
        // Uses the same two-cursor scheme as the @ links, over a fresh copy of tmpStr: hStart
        // walks the raw text and hDisplayLen the displayed length.
        int hDisplayLen = 0;
        String htmlText = ClipboardUtil.LINE_BREAK_PATTERN.matcher(tmpStr).replaceAll("\n");
        htmlText = ClipboardUtil.SPACE_PATTERN.matcher(htmlText).replaceAll("&nbsp;");
        Matcher hyperlinkMatcher = ClipboardUtil.HYPERLINK_PATTERN.matcher(htmlText);
        while (hyperlinkMatcher.find()) {
            // Anchors whose group 2 contains a web URL are skipped, because the URL pass already
            // matches that text in the formatted string. Skipped anchors do not move hStart, so
            // their raw text joins the next gap.
            Matcher m0 = LinkPatterns.WEB_URL.matcher(hyperlinkMatcher.group(2));
            if (!m0.find()) {
                LinkRange range = new LinkRange();
                // range.url is group 1, while the span width is the rendered length of group 2.
                range.url = hyperlinkMatcher.group(1);
                if (hyperlinkMatcher.start() > hStart) {
                    String tmp0 = htmlText.substring(hStart,hyperlinkMatcher.start());
                    range.startIndex = hDisplayLen
                            + Html.fromHtml(tmp0).length();
                    range.endIndex = range.startIndex
                            + Html.fromHtml(hyperlinkMatcher.group(2)).length();
                    hStart = hyperlinkMatcher.start()
                            + hyperlinkMatcher.group(0).length();
                    hDisplayLen = hDisplayLen
                            + Html.fromHtml(tmp0).length()
                            + Html.fromHtml(hyperlinkMatcher.group(2)).length();

                } else {
                    range.startIndex = hDisplayLen;
                    range.endIndex = range.startIndex
                            + Html.fromHtml(hyperlinkMatcher.group(2)).length();
                    hStart = hyperlinkMatcher.start() + hyperlinkMatcher.group(0).length();
                    hDisplayLen = hDisplayLen + Html.fromHtml(hyperlinkMatcher.group(2)).length();
                }
                ssb.setSpan(new LinkClickableSpan(mContext,range.url, 1, ChatInformation.this, null),
                        range.startIndex, range.endIndex,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        // The plugin is asked only when the text looks like it contains a phone number; any spans
        // it finds are added later through the callback.
        if (ClipboardUtil.containsPhoneNumber(mixSpannable.toString())) {
            LogUtil.d(TAG, "电话号码识别: " + mixSpannable.toString());
            // Stores, on the single shared callback, the index of the builder appended at the
            // start of this call (size minus one); onResult reads that index.
            phoneCallback.setSpanIndex(spannableList.size() - 1);
            HiPluginImpl.getInstance().matchPhoneNumber(mContext, mixSpannable.toString(), phoneCallback);
        }
    }

    /**
     * One callback per object. readObject creates it again because it is transient.
     */
    private transient PhoneNumberCallback phoneCallback = new PhoneNumberCallback();

    /**
     * A non-static inner class, so when a result arrives it reads this message's atMode,
     * atContents, spannableList and mContext.
     */
    class PhoneNumberCallback implements InvokeCallback {
        private int spanIndex = 0;

        void setSpanIndex(int index) {
            spanIndex = index;
        }

        /**
         * 回调处理方法
         *
         * @param code 状态码
         * @param info 为0时是电话号码链接的JSON数组
         */
        @Override
        public void onResult(int code, String info) {
            // Codes -4 to -1 and unknown codes are only logged. Code 0 with info that is neither
            // empty nor "NULL" is read as a JSON array of phone links and applied to the builder
            // at spanIndex; a missing builder returns early, before the log line.
            String description;
            switch (code) {
                case -4:
                    description = "STATUS_CODE_INTERCEPT";
                    break;
                case -3:
                    description = "STATUS_CODE_LOAD_CLASS_ERROR";
                    break;
                case -2:
                    description = "STATUS_CODE_NOT_INSTALL";
                    break;
                case -1:
                    description = "STATUS_CODE_NOT_SUPPORT";
                    break;
                case 0:
                    if (!TextUtils.isEmpty(info) && !info.equals("NULL")) {
                        List<ClipboardUtil.AtRange> atContents = null;
                        // @ ranges are parsed only in @ mode with non-empty atContents; otherwise
                        // the overlap handling below is skipped and links are used exactly as
                        // given.
                        if (isAtMode() && !TextUtils.isEmpty(getAtContents())) {
                            atContents = AtTextUtils.parseAtRanges(getAtContents());
                            LogUtil.d(TAG, "atContents: " + atContents.size());
                        }

                        SpannableStringBuilder ssb;
                        if (spannableList.isEmpty() && spanIndex >= spannableList.size()) {
                            ssb = null;
                        } else {
                            ssb = spannableList.get(spanIndex);
                        }
                        if (ssb == null) {
                            return;
                        }

                        try {
                            // Each element needs url, index_start and index_end. A missing key or
                            // a bad element throws JSONException, which ends the loop, and the
                            // spans already set are kept.
                            JSONArray jsonarray = new JSONArray(info);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonObject = jsonarray.getJSONObject(i);
                                LinkRange range = new LinkRange();

                                // 处理@与电话号码重叠的情况
                                if (isAtMode() && atContents != null && atContents.size() > 0) {
                                    String url = jsonObject.getString("url");
                                    int indexStart = jsonObject.getInt("index_start");
                                    int indexEnd = jsonObject.getInt("index_end");
                                    boolean keepLink = true;
                                    for (ClipboardUtil.AtRange atRangeTmp : atContents) {
                                        if (atRangeTmp == null) {
                                            continue;
                                        }
                                        int atEnd = atRangeTmp.end;
                                        // A phone link overlaps a mention when that mention's end
                                        // falls within [index_start, index_end). Only the first
                                        // such mention is considered.
                                        if (indexStart <= atEnd && atEnd < indexEnd) {
                                            // 与@重叠时只保留@之后至少7位的号码
                                            if (indexEnd - atEnd >= 7) {
                                                // Example: for a link 10..20 and a mention ending at
                                                // 12, 8 characters remain, so the URL drops its
                                                // first 2 characters and the span becomes 12..20. If
                                                // the mention ended at 15, only 5 would remain and
                                                // the link would be dropped.
                                                url = url.substring(atEnd - indexStart);
                                                indexStart = atEnd;
                                            } else {
                                                keepLink = false;
                                            }
                                            break;
                                        }
                                    }

                                    if (!keepLink) {
                                        continue;
                                    }
                                    range.url = url;
                                    range.startIndex = indexStart;
                                    range.endIndex = indexEnd;
                                } else {

                                    range.url = jsonObject.getString("url");
                                    range.startIndex = jsonObject.getInt("index_start");
                                    range.endIndex = jsonObject.getInt("index_end");
                                }

                                ssb.setSpan(
                                        new LinkClickableSpan(mContext, range.url, 4, ChatInformation.this, null),
                                        range.startIndex, range.endIndex,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    description = "STATUS_CODE_SUCCESS";
                    break;
                default:
                    description = "unknown";
                    break;
            }
            LogUtil.d(TAG, "InvokeCallback.onResult: " + code + " status: " + description + " info: " + info);
        }


    }

    /**
     * Appends in call order, which is the piece order that nextSpannable replays.
     */
    private void addSpannable(SpannableStringBuilder ssb ){
        spannableList.add(ssb);
    }

    /**
     * Restores the non-transient fields, then creates a fresh list and callback, because field
     * initializers do not run during deserialization. spanned reads back as false, so
     * buildLinkSpans builds again on the copy.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        spannableList = new ArrayList<>();
        phoneCallback = new PhoneNumberCallback();
    }

    /**
     * 获取分割后的Span集合
     * @return SpannableStringBuilder
     */
    public SpannableStringBuilder nextSpannable(){
        // Returns the builders in order and wraps to the first after the last. With 2 entries,
        // successive calls return entries 0, 1, then 0 again. Returns null while no builder has
        // been added.
        if(spannableList.isEmpty())return null;
        if(spanCursor==spannableList.size()) spanCursor = 0;
        return  spannableList.get(spanCursor++);
    }
    /**
     * 候选链接是否被某一已有链接的范围包含
     *
     * @param links     已有链接
     * @param candidate 候选者
     * @return 是否属于某一范围
     */
    private boolean overlapsLink(ArrayList<LinkRange> links, LinkRange candidate) {
        // True only when the candidate lies wholly inside one link, with equal ends counting as
        // inside. A null list or a null candidate gives false.
        if ((null == links) || (null == candidate))
            return false;
        for (LinkRange link : links) {
            if (link.startIndex <= candidate.startIndex
                    && link.endIndex >= candidate.endIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格式化文本消息内容
     * @return 格式化后的内容
     */
    public CharSequence formatWithTextFormatter(EmojiManager emojiManager, String rawText) {
        // Only delegates to the emoji manager. buildLinkSpans calls it before applyEmoji, so emoji
        // formatting happens before mentions are rendered.
        return emojiManager.format(rawText);
    }

    private static final String TAG = "ChatInformation";

    /**
     * 是否是普通消息
     * @return 是否是普通消息
     */
    public boolean isTextMsg() {
        return msgType == 1;
    }

    /**
     * 是否是群组消息
     * @return 是否是群组消息
     */
    public boolean isGroupMsg() {
        return msgType == 2;
    }

    /**
     * 是否是群组或者话题消息
     * @return 是否是群组或者话题消息
     */
    public boolean isGroupOrTopicMsg() {
        return (msgType == 2) || (msgType == 6);
    }

    /**
     * 是否是正常聊天消息
     * @return 是否是正常聊天消息
     */
    public boolean isChatMsgType() {
        return (msgType == 2) || (msgType == 6) || (isTextMsg());
    }

    /**
     * msgType 是否不为7
     */
    public boolean isNotSpecialMsg(){
        return msgType != 7;
    }

    /**
     * msgType 是否为7
     */
    public boolean isSpecialMsg(){
        return msgType == 7;
    }

    /**
     * 判断是否是分享消息(图片): 27,28,29
     * @return true表示是图片分享
     */
    public boolean isImageShareType() {
        return displayMsgType == 27 || displayMsgType == 29 || displayMsgType == 28;
    }

    /**
     * 获取此类型支持回复内容
     * @return  true表示支持回复
     */
    public boolean isSupportReply() {
        // Types 60 and 61 support reply only when subType is 2 or 3, and 69 and 70 only when
        // groupApp is null. subType starts at -1 and is set by getRichMessage, so before the body
        // is parsed, 60 and 61 count as not supporting reply.
        return !(displayMsgType == 6
                || displayMsgType == 42
                || displayMsgType == 23
                || displayMsgType == 43
                || displayMsgType == 71
                || displayMsgType == 41
                || displayMsgType == 48
                || displayMsgType == 26
                || displayMsgType == 24
                || displayMsgType == 25
                || displayMsgType == 53
                || displayMsgType == 57
                || displayMsgType == 58
                || (displayMsgType == 60 && !(getSubType() == 2 || getSubType() == 3))
                || displayMsgType == 59
                || (displayMsgType == 61 && !(getSubType() == 2 || getSubType() == 3))
                || (displayMsgType == 69 && groupApp != null)
                || (displayMsgType == 70 && groupApp != null));
    }

    public boolean isOperationMsg() {
        return displayMsgType == 40 || displayMsgType == 39;
    }

    /**
     * 消息摘要是否不为 "1"、"2"、"3"
     */
    public boolean isNormalDisplayMsg() {
        // Uses exact string comparison, so a null displayMsg, or one with extra spaces, counts as
        // normal.
        return !(
                (String.valueOf(3).equals(displayMsg)
                        || (String.valueOf(1).equals(displayMsg)
                              || (String.valueOf(2).equals(displayMsg))))
              );
    }

    /**
     * True for statuses 0, 1 and 6. isSent checks the same set without 1, so a message with status
     * 1 is sendable and succeeded but is not counted by isSent.
     */
    public boolean isSendable(){
        return sentStatus ==1 || sentStatus ==6 || sentStatus ==0;
    }

    public boolean isSent() {
        return sentStatus == 6  || sentStatus==0;
    }

    /**
     * 获取 ChatId
     * @return ChatId
     */
    public long getChatId() {
        // Returns the same value as getTargetId and uses the same choice of chat id as the key
        // methods and hashCode.
        return (msgType == 2 || msgType == 6) ?
                oppositeOwner : oppositeUid;
    }

    public boolean isTopicOrTextMsg() {
        return msgType == 1 || msgType == 6;
    }

    /**
     *
     * 是否为分享信息:13,14,15
     * @return 是否是分享信息
     */
    public boolean isCardType() {
        // Tests the same three types as isShareMessageType.
        return displayMsgType == 13 || displayMsgType == 14 || displayMsgType == 15;
    }

    public boolean isType36() {
        return displayMsgType == 36;
    }

    public boolean isType8() {
        return displayMsgType == 8;
    }

    public boolean isType7() {
        return displayMsgType == 7;
    }


    private boolean isType4() {
        return displayMsgType == 4;
    }

    public boolean isType9() {
        return displayMsgType == 9;
    }

    public boolean isType30() {
        return displayMsgType == 30;
    }

    public boolean isType18() {
        return this.displayMsgType == 18;
    }

    public boolean isType18To20() {
        return this.displayMsgType == 18
                || this.displayMsgType == 19
                || this.displayMsgType == 20;
    }

    public boolean isType38() {
        return displayMsgType == 38;
    }

    public boolean isType37() {
        return displayMsgType == 37;
    }

    public boolean isType6() {
        return displayMsgType == 6;
    }

    public boolean isNotType6() {
        return displayMsgType != 6;
    }

    public boolean isNotType43Or71() {
        return displayMsgType != 43 && displayMsgType != 71;
    }

    /**
     * 是否是红包消息
     * @return 是否是红包消息
     */
    public boolean isRedPacket() {
        // isRedPacket and isRedPacketType test the same two types, and isNotType43Or71 is their
        // negation.
        return displayMsgType == 43 || displayMsgType == 71;
    }

    public boolean isType42() {
        return displayMsgType == 42;
    }

    public boolean isType33() {
        return displayMsgType == 33;
    }

    public boolean isType34() {
        return displayMsgType == 34;
    }

    public boolean isType1Or3Or5() {
        return displayMsgType == 5 || displayMsgType == 1 || displayMsgType == 3;
    }

    public boolean isType30To32() {
        return displayMsgType == 32 || displayMsgType == 31|| displayMsgType == 30;
    }

    /**
     * 是否是视频消息
     * @return 是否是视频消息
     */
    public boolean isType44Or45() {
        return displayMsgType == 45||displayMsgType == 44;
    }

    public boolean isType39() {
        return displayMsgType == 39;
    }

    public boolean isMsgType4() {
        return msgType == 4;
    }

    public boolean isType2() {
        return displayMsgType == 2;
    }

    public boolean isSourceTypeTwo() {
        return sourceType == 2L;
    }

    /**
     * 是否为红包类型
     * @return 是否是红包类型
     */
    public boolean isRedPacketType() {
        return displayMsgType == 43 || displayMsgType == 71;
    }

    public boolean isType55Or56() {
        return displayMsgType == 55 || displayMsgType == 56;
    }

    /**
     * 是否是回执已读通知
     */
    public  boolean isReadNotifyType(){
        return displayMsgType == 53;
    }

    public boolean isType75Or76Sub4() {
        return (displayMsgType == 76 || displayMsgType == 75) && subType == 4;
    }

    /**
     * Also true for any display type whose subType is 1, so the result can change once
     * getRichMessage has run.
     */
    public boolean isType69Or70() {
        return displayMsgType == 70
                || displayMsgType == 69
                || subType == 1;
    }

    public boolean isType60Or61Sub2() {
        return (displayMsgType == 60 || displayMsgType == 61) && subType == 2;
    }

    public boolean isType60Or61Sub3() {
        return (displayMsgType == 60 ||displayMsgType == 61) && subType == 3;
    }

    /**
     * 是否是公众号
     * @return 是否是公众号的uid
     */
    public boolean isPublicAccountUid() {
        // An inclusive range check on oppositeUid only, even for group and topic messages whose
        // chat id is oppositeOwner.
        return oppositeUid >= 4100000000L && oppositeUid <= 4109999999L;
    }


    /**
     * 根据消息类型获取会话ID
     * @return oppositeUid或oppositeOwner
     */
    public long getTargetId(){
        // Gives the same result as getChatId, written as a switch on getMsgType.
        long targetId;
        switch (getMsgType()){
            case 2:
            case 6:
                targetId = getOppositeOwner();
                break;
            default:
                targetId = getOppositeUid();
                break;
        }

        return targetId;
    }




}
