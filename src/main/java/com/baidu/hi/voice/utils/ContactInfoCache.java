/*
 * Caches what the call screens show about the other side: the current one-to-one contact, and a
 * list of conference entries keyed by cid. Lookups check these first and, on a hit, answer the
 * callback right away with the cached object and false. On a miss they pass the request to
 * ContactsAsyncHelper, which reports through the same callback. Avatar loading runs after either
 * path. addCacheItem keeps the list in order of recent use, and clearCache empties both caches and
 * drops pending helper requests.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话联系人与会议信息的缓存
 */

public class ContactInfoCache {

    private final Context mContext;
    /**
     * Read only by findTopicPhoto; pause and resume toggle it.
     */
    private boolean cacheEnabled = true;
    private ContactInfoCache.ContactInfo currentContact = null;
    private final List<ConfCacheItem> confCache = new ArrayList<>();
    /**
     * findMultiConfInfo sets values 1 to 3; setTipText also handles 4, which only a caller of
     * findMultiConfInfoByCid can pass.
     */
    private int multiConfType;             //会议缓存类型 1 outgoing,2 offline， 3 incoming

    public ContactInfoCache(Context context) {
        this.mContext = context;
    }

    /**
     * 发起1v1通话，拉取用户信息
     *
     * @param contact           会议成员
     * @param simpleDraweeView  显示容器
     * @param scaleType         头像格式
     * @param isIncomingCall    是否进入
     * @param confInfoCallback  拉取完成回调
     */
    public void findDoubleConfInfo(ConferenceMember contact, final SimpleDraweeView simpleDraweeView,
                                   com.facebook.imagepipeline.common.ResizeOptions scaleType, boolean isIncomingCall,
                                   ContactsAsyncHelper.DoubleConfInfoCallback confInfoCallback) {
        LogUtil.voip("ContactInfoCache", "findDoubleConfInfo");
        if (contact == null) {
            LogUtil.voip("ContactInfoCache", "findDoubleConfInfo member is null");
            return;
        }
        //判断是否是同一人
        if (isIncomingCall && currentContact != null && currentContact.uid == contact.imid) {
            //直接返回姓名
            confInfoCallback.onDoubleConfInfo(currentContact, false);
        } else {
            ContactsAsyncHelper.obtainDoubleConfInfo(contact, isIncomingCall, confInfoCallback);
        }
        //设置头像
        ContactsAsyncHelper.obtainContactPhoto(contact.imid, simpleDraweeView, scaleType);
    }

    /**
     * 发起多人通话，拉取会议信息
     *
     * @param callSession      会议
     * @param contact          会议成员
     * @param simpleDraweeView 显示容器
     * @param headSize         头像大小
     * @param confInfoCallback 回调接口
     */
    public void findMultiConfInfo(CallSession callSession,
                                  ConferenceMember contact,
                                  final SimpleDraweeView simpleDraweeView,
                                  com.facebook.imagepipeline.common.ResizeOptions headSize,
                                  ContactsAsyncHelper.MultiConfInfoCallback confInfoCallback) {
        
        LogUtil.voip("ContactInfoCache", "findMultiConfInfo");
        // Direction decides the type: incoming is 3, outgoing offline is 2, outgoing online is 1.
        // Any other direction keeps the value from the previous call.
        if (callSession.getDirection() == CallSession.CallDirection.incoming) {
            multiConfType = 3;
        } else if (callSession.getDirection() == CallSession.CallDirection.outgoing) {
            if (callSession.isOffline()) {
                //离线
                multiConfType = 2;
            } else {
                multiConfType = 1;
            }
        }
        ConfCacheItem confCacheItem = null;
        // Linear scan; addCacheItem keeps cids unique, so the first match is the only one.
        for (ConfCacheItem item : confCache) {
            if (item.cid == callSession.getCid()) {
                //缓存
                confCacheItem = item;
                break;
            }
        }

        if (confCacheItem != null) {
            // The cached item's tipText is overwritten on every hit to match the current type, so
            // everyone sharing the item sees the newest text.
            setTipText(contact, multiConfType, confCacheItem);
            confInfoCallback.onMultiConfInfo(confCacheItem, false);
        } else {
            ContactsAsyncHelper.obtainMultiConfInfo(mContext, callSession.getCid(),
                    callSession.getId(), multiConfType, contact, confInfoCallback);
        }
        if (contact != null) {
            //设置头像
            MemberInfoProvider.getInstance().showContactPhoto(contact.imid, simpleDraweeView, headSize, false);
        }
    }

    /**
     * 从未接来电进多人通话，拉取会议信息
     *
     * @param confType         会议类型
     * @param cid              会议的cid
     * @param tid              会议的tid（1V1会议没有tid）
     * @param contact          会议成员
     * @param simpleDraweeView 显示容器
     * @param headSize         头像大小
     * @param confInfoCallback 回调接口
     */
    public void findMultiConfInfoByCid(int confType,
                                       long cid,
                                       long tid,
                                       ConferenceMember contact,
                                       SimpleDraweeView simpleDraweeView,
                                       com.facebook.imagepipeline.common.ResizeOptions headSize,
                                       ContactsAsyncHelper.MultiConfInfoCallback confInfoCallback) {
        
        LogUtil.voip("ContactInfoCache", "findMultiConfInfo");

        ConfCacheItem confCacheItem = null;
        for (ConfCacheItem item : confCache) {
            if (item.cid == cid) {
                //缓存
                confCacheItem = item;
                break;
            }
        }
        if (confCacheItem != null) {
            setTipText(contact, confType, confCacheItem);
            confInfoCallback.onMultiConfInfo(confCacheItem, false);
        } else {
            ContactsAsyncHelper.obtainMultiConfInfo(mContext, cid,
                    tid, confType, contact, confInfoCallback);
        }
        if (contact != null) {
            //设置头像
            MemberInfoProvider.getInstance().showContactPhoto(contact.imid, simpleDraweeView, headSize, false);
        }
    }

    /**
     * 多方-具体显示会议中
     */
    private void setTipText(ConferenceMember contact, int multiConfType, ConfCacheItem confCacheItem) {
        // Case 3 needs a non-null contact, because its display name fills the format string's
        // placeholder; unknown types leave tipText unchanged.
        switch (multiConfType) {
            case 1:
                //outgoing
                confCacheItem.tipText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_multi);
                break;
            case 2:
                //offline
                confCacheItem.tipText = mContext.getResources().getString(R.string.voice_outgoing_call_connecting);
                break;
            case 3:
                //incoming
                confCacheItem.tipText = String.format(mContext.getResources().getString(
                        R.string.voice_incoming_call_waiting_join_multi), contact.getShowName());
                break;
            case 4:
                confCacheItem.tipText = mContext.getResources().getString(R.string.offline_call_waiting_join);
                break;
            default:
                break;
        }

    }

    public void findContactPhoto(long uid, final SimpleDraweeView simpleDraweeView,
                                 com.facebook.imagepipeline.common.ResizeOptions photoOption) {
        LogUtil.voip("ContactInfoCache", "findContactPhoto");
        ContactsAsyncHelper.obtainContactPhoto(uid, simpleDraweeView, photoOption);
    }

    public void findTopicPhoto(long tid, final SimpleDraweeView simpleDraweeView, int defaultImgResId) {
        LogUtil.voip("ContactInfoCache", "findTopicPhoto");
        // While paused, no topic photo is requested at all and the view keeps whatever it showed.
        if (cacheEnabled) {
            ContactsAsyncHelper.obtainTopicPhoto(mContext, tid, simpleDraweeView, defaultImgResId);
        }
    }

    public void findConfMemberInfo(final List<ConferenceMember> members, final List<ConferenceMember> pstnMembers,
                                   ContactsAsyncHelper.MemberRefreshCallback refreshCallback) {
        LogUtil.voip("ContactInfoCache", "findConfMemberInfo");
        // A fresh list is built, so the caller's lists are not changed; PSTN members come after
        // the regular ones.
        final List<ConferenceMember> memberList = new ArrayList<>();
        memberList.addAll(members);
        memberList.addAll(pstnMembers);
        ContactsAsyncHelper.refreshConfMembers(mContext, 3, memberList, refreshCallback);
    }

    public void findOfflineConfInfo(final List<Conference> cList,
                                    ContactsAsyncHelper.ConfListCallback confListCallback) {
        LogUtil.voip("ContactInfoCache", "findOfflineConfInfo");
        ContactsAsyncHelper.refreshConfList(mContext, cList, confListCallback);
    }

    public void setCurrentContact(ContactInfo contact) {
        currentContact = contact;
    }

    public ContactInfo getCurrentContact() {
        return currentContact;
    }

    public void addCacheItem(ConfCacheItem item) {
        // Items with cid 0 are never cached.
        if (item.cid != 0) {
            for (int i = confCache.size() - 1; i >= 0; i--) {
                if (confCache.get(i).cid == item.cid) {
                    //将已经存在的项添加到尾部，用以记录最近的数据
                    confCache.add(item);
                    confCache.remove(i);
                    return;
                }
            }
            confCache.add(item);
        }
    }

    /**
     * Returns the first item with this cid, or null; unlike the find*Info methods it never
     * triggers a fetch.
     */
    public ConfCacheItem findConfCache(long cid) {
        for (ConfCacheItem item : confCache) {
            if (item.cid == cid) {
                return item;
            }
        }
        return null;
    }

    public void clearCache() {
        currentContact = null;
        confCache.clear();
        ContactsAsyncHelper.clearPendingRequests();
    }

    public void pause() {
        cacheEnabled = false;
    }

    public void resume() {
        cacheEnabled = true;
    }

    public static class ContactInfo {
        public long uid;
        public String displayName;

        @Override
        public String toString() {
            return "uid: " + uid + " displayName: " + displayName;
        }
    }

    /**
     * toString leaves out tipText; all fields are public and set directly by callers.
     */
    public static class ConfCacheItem {
        public long cid;
        public long tid;
        public String title;
        public String tipText;

        @Override
        public String toString() {
            return "cid:" + cid + " tid: " + tid + " title: " + title;
        }
    }


}
