package com.baidu.hi.logic;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.BlockCommand;
import com.baidu.hi.bean.command.BlockListCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendsCommand;
import com.baidu.hi.bean.command.RelationCommand;
import com.baidu.hi.bean.command.TeamQueryCommand;
import com.baidu.hi.bean.event.GetFriendeeRelation;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.BlacklistResponse;
import com.baidu.hi.bean.response.BlockResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.FriendGetTeamResponse;
import com.baidu.hi.bean.response.ImidResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.contact.AvatarNameBinder;
import com.baidu.hi.contact.blacklist.GetBlacklistEvent;
import com.baidu.hi.contact.blacklist.GetBlacklistIMIDEvent;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.GroupDBUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.db.RecordDBUtil;
import com.baidu.hi.db.TeamManager;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.FriendGroup;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.Team;
import com.baidu.hi.listener.GlobalSearchCallback;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.luckymoney.channel.callback.ContactBinder;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.FuzzyMatcher;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.voice.utils.ContactsQueryUtil;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.kx.util.UtilPinyin;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared singleton registered as a CommandListener; getCommandNames lists the commands whose
 * replies are delivered to onResponse, and most request methods record the seq they send so the
 * reply can be routed back to the right handler.
 */
public class ContactLogic implements CommandListener {

    private static final String TAG = "ContactLogic";

    /**
     * Values stored under KEY_MATCH_TYPE in each result row; the *_DIVIDE values mark the header
     * row that each category puts just below its own key range, and TYPE_MATCH_PAGING_END marks
     * the load-more row placed after a limited category.
     */
    public static final String TYPE_FRIENDS = "type_friends";
    public static final String TYPE_FRIENDS_DIVIDE = "type_friends_divide";
    public static final String TYPE_MATCH_PAGING_END = "type_roam_msg_divide_end";
    public static final String TYPE_GROUP = "type_groups";
    public static final String TYPE_GROUP_DIVIDE = "type_groups_divide";
    public static final String TYPE_PUBLIC = "type_public";
    public static final String TYPE_PUBLIC_DIVIDE = "type_public_divide";
    public static final String TYPE_HI_PHONE_CONTACT = "type_hi_phone_contact";
    public static final String TYPE_HI_PHONE_CONTACT_DIVIDE = "type_hi_phone_contact_divide";
    public static final String TYPE_LOCAL_PHONE_CONTACT = "type_local_phone_contact";
    public static final String TYPE_LOCAL_PHONE_CONTACT_DIVIDE = "type_local_phone_contact_divide";

    /**
     * Keys of every search result map; KEY_MATCH_FIELS names the field that matched,
     * KEY_MATCH_INDEXS holds the ranges made by buildMatchIndexes, and KEY_GROUPS or KEY_FRIENDS
     * is stored under KEY_MATCH_LOAD_MORE_TYPE on a load-more row.
     */
    public static final String KEY_GROUPS = "groups";
    public static final String KEY_FRIENDS = "friends";
    public static final String KEY_MATCH_TYPE = "match_TYPE";
    public static final String KEY_MATCH_KEYWORDS = "match_keywords";
    public static final String KEY_MATCH_FIELS = "match_fields";
    public static final String KEY_MATCH_INDEXS = "match_indexs";
    public static final String KEY_MATCH_LOAD_MORE_TYPE = "match_load_more_type";

    /**
     * Field names used both as keys for contact values in result maps and as the KEY_MATCH_FIELS
     * value telling the UI which field the keyword matched.
     */
    public static final String MATCH_FIELD_MONICKER = "monickername";
    public static final String MATCH_FIELD_STAFF_TEL = "staff_tel";
    public static final String MATCH_FIELD_STAFF_DETAIL = "staff_detail";
    public static final String MATCH_FIELD_NICKNAME = "nickname";
    public static final String MATCH_FIELD_BAIDUID = "baiduid";
    public static final String MATCH_FIELD_REMARK = "remark";
    public static final String MATCH_FIELD_GROUP_NAME = "group_name";
    public static final String MATCH_FIELD_EMAIL = "email";
    public static final String MATCH_FIELD_PHONE = "phone";
    public static final String MATCH_FIELD_PHONE_NUM = "phone_num";
    public static final String MATCH_FIELD_ID = "_id";
    public static final String MATCH_FIELD_NAME = "name";


    /**
     * Volatile so the double-checked getInstance never hands out a reference to an object that
     * another thread has not finished building.
     */
    private static volatile ContactLogic instance;
    /**
     * Ids of the friends that the latest non-empty matchFriendsByWhere call matched; static and
     * rebuilt on each such call, so it is shared by every caller and holds only the most recent
     * search.
     */
    public static Set<Long> matchedFriendIds;

    /**
     * 最近在线的好友
     */
    static List<Long> onlineFriendIds = Collections.emptyList();

    /**
     * Raised on each 210 reply to the login blacklist request and passed as the second
     * BlockListCommand argument, the slot where fetchBlockList passes its page number; only a 200
     * reply resets it to 0.
     */
    static int blockRetryCount = 0;

    /**
     * Double-checked locking: once the instance exists the unsynchronized first check returns it
     * without taking the class lock.
     */
    public static ContactLogic getInstance() {
        if (instance == null) {
            synchronized (ContactLogic.class) {
                if (instance == null) {
                    instance = new ContactLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Created once on first use; getFriendsQuery and getOnlineStatusQuery only update their log
     * ids, so the scheduler always receives the same listener object.
     */
    private FriendsQuery friendsQuery;
    private OnlineStatusQuery onlineStatusQuery;

    /**
     * Callbacks waiting for a contact's details, keyed by imId; onResponse hands the first contact
     * of a matching reply to its callback and removes the entry.
     */
    private final LongSparseArray<ContactBinder> luckyMoneyCallbacks = new LongSparseArray<>();
    /**
     * Set from the friend list size in handleFriendList and compared with receivedFriendCount in
     * handleFriends to detect the end of the friend fetch; reset() zeroes it.
     */
    private int expectedFriendCount = 0;
    private int friendListCount = 0;
    /** Seq of the friend:get_friend request waiting for its answer (-1: none). */
    private volatile int friendListSeq = -1;
    /**
     * Running total of friend contacts saved by handleFriends; when it equals expectedFriendCount
     * the fetch is treated as complete and every counter is reset.
     */
    private int receivedFriendCount = 0;
    /**
     * Sum of contacts saved by handleFirstFriends since queryContactsInBatches began; handed to
     * UnknownContactManager when the last level-1 batch arrives.
     */
    private int firstFriendCount = 0;
    /**
     * Online and total member counts per team id, filled by getFriendGroups and emptied by
     * clearOnlineCounts.
     */
    public final LongSparseArray<Integer> onlineCountByGroup = new LongSparseArray<>();
    public final LongSparseArray<Integer> totalCountByGroup = new LongSparseArray<>();
    /**
     * Seq of the pending fetchBlockList request, or -1; a BlacklistResponse with this seq is
     * passed to the UI by event and is not stored in RecordDBUtil.
     */
    private int blockRequestSeq = -1;

    /**
     * Pending level-1 friend batches keyed by seq; handleFriends removes each seq as its reply
     * arrives and treats an empty map as the end of the batch set.
     */
    final Map<Integer, List<Contact2>> cacheFriendsBySeq = new Hashtable<Integer, List<Contact2>>();
    final List<Integer> onlineStatusSeqs = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> todoAttendentSeqs = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Pending batches for levels 1, 2 and 3 keyed by seq; each handler ignores a reply whose seq
     * is no longer present and treats the map becoming empty as the end of its stage.
     */
    private final Map<Integer, List<Contact2>> firstFriendsBySeq = new Hashtable<Integer, List<Contact2>>();
    private final Map<Integer, List<Contact2>> secondFriendsBySeq = new Hashtable<Integer, List<Contact2>>();
    private final Map<Integer, List<Contact2>> thirdFriendsBySeq = new Hashtable<Integer, List<Contact2>>();
    /**
     * Pending relation queries at level 7; saveFriendsRelation removes the seq, and only a 200
     * reply reaches it.
     */
    private final Map<Integer, List<Contact2>> friendsRelationBySeq = new Hashtable<Integer, List<Contact2>>();
    /**
     * Seqs of queries made for ContactBinder callbacks; the first reply removes its seq whatever
     * the code, but only a 200 reply saves contacts and runs a callback.
     */
    private final List<Integer> unknownQuerySeqs = new ArrayList<Integer>();
    /**
     * Seqs of single-contact queries handled by handleSingleContact and of add-friend search
     * queries handled by handleSearchAddContacts; both are removed on any reply.
     */
    final HashSet<Integer> friendHashSet = new HashSet<>();
    final HashSet<Integer> findFriendHashSet = new HashSet<>();
    /**
     * Map block and unblock request seqs to the target imId, filled before sending and emptied
     * when the matching BlockResponse arrives; a response whose seq is in neither map is ignored.
     */
    private final SparseArray<Long> unblockSeqToImId = new SparseArray<Long>();
    private final SparseArray<Long> blockSeqToImId = new SparseArray<Long>();
    /**
     * Level each pending query's reply is saved at, keyed by seq; handlers remove their entry and
     * fall back to -1 when no level was recorded.
     */
    public final Map<Integer, Integer> seqLevel = new Hashtable<Integer, Integer>();
    /**
     * Seqs of blacklist detail queries; onResponse removes the entry and runs handleBlacklistQuery
     * for any reply code, so failures are reported too.
     */
    final Map<Integer, Integer> blacklistSeqs = new Hashtable<>();
    /**
     * While true, fetchSecondFriends drops its requests instead of sending them.
     */
    private final AtomicBoolean friendsFetchPaused = new AtomicBoolean(false);
    /**
     * Read only by fetchThirdFriends, which drops its requests while this is true.
     */
    private final AtomicBoolean firstFriendsFetchPaused = new AtomicBoolean(false);

    //同步团队的标志
    private boolean teamFetchPending = false;

    //联系人搜索缓存
    private String friendSearchKeyword = "";
    /**
     * Last keyword per search kind whose matches are held in the matching cache below; an empty
     * value disables reuse. A new keyword that starts with the stored one tests only the cached
     * items: after zh matched 12 friends, zha tests only those 12.
     */
    private String groupSearchKeyword = "";
    private String phoneContactSearchKeyword = "";
    private String localPhoneSearchKeyword = "";
    private String publicSearchKeyword = "";

    /**
     * Items that matched the stored keyword; refilled by each search and emptied when a search
     * adds nothing to its result.
     */
    private final List<Contact2> friendSearchCache = new ArrayList<Contact2>();
    private final List<GroupMember> memberSearchCache = new ArrayList<GroupMember>();
    private final List<Group> groupSearchCache = new ArrayList<Group>();
    private final List<ContactEntity> phoneContactSearchCache = new ArrayList<>();
    private final List<ContactEntity> localPhoneSearchCache = new ArrayList<>();
    final List<PublicAccount> publicSearchCache = new ArrayList<>();
    /**
     * Source of friendSearchCache: matchFriendsList stores the owner id and matchGroupMembers the
     * group id, and each reuses the cache only when the id it is given equals this one.
     */
    private long friendSearchOwnerId = 0;

    /** Whether friendSearchKeyword and friendSearchCache were last stored by matchFriendsByWhere. */
    private boolean friendSearchCacheByWhere = false;

    /**
     * Raised by each searchGlobal call; a running search that finds a larger value at one of its
     * checks knows a newer search started and stops.
     */
    private long searchSeq = 0;

    /**
     * One search match: sortKey is the fuzzy score, sorted highest first; weight is the category's
     * base key plus the match's position among that call's matches; value is the row map shown by
     * the UI.
     */
    public final static class SearchSortEntity {
        final int sortKey;
        public final HashMap<String, String> value;
        final int weight;

        SearchSortEntity(int sortKey, HashMap<String, String> value, int weight) {
            this.sortKey = sortKey;
            this.value = value;
            this.weight = weight;
        }

        @Override
        public String toString() {
            return "SearchSortEntity{" +
                    "sortKey=" + sortKey +
                    ", value=" + value +
                    ", weight=" + weight +
                    '}';
        }
    }

    /**
     * Private so that getInstance is the only way to reach the shared object and the seq maps it
     * keeps.
     */
    private ContactLogic() {

    }

    /**
     * Commands whose replies this listener receives; onResponse then tells them apart by response
     * class and by seq.
     */
    @Override
    public List<String> getCommandNames() {
        List<String> typeList = new ArrayList<>();
        typeList.add(TeamQueryCommand.getCommandKey());
        typeList.add(FriendsCommand.getCommandKey());
        typeList.add(BlockListCommand.getCommandKey());
        typeList.add(BlockCommand.getCommandKey());
        typeList.add(ContactQueryCommand.getCommandKey());
        typeList.add(RelationCommand.getCommandKey());
        return typeList;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {
        //no-impl
    }

    /**
     * Routes each reply by type and seq. A ContactQueryResponse with the pending friend-list seq
     * goes to handleFriendList and stops; other contact replies are tested against every pending
     * seq set in turn and reach only the handlers whose set holds their seq.
     */
    @Override
    public void onResponse(BaseResponse data, BaseCommand3 command) {
        // friendListSeq is cleared before handling so a later reply carrying the same seq is not
        // taken as the friend list again.
        if (data.seq == friendListSeq && data instanceof ContactQueryResponse) {
            friendListSeq = -1;
            handleFriendList((ContactQueryResponse) data);
            return;
        }

        // Team replies with codes other than 200 are dropped here, so saveTeams and its TEAM
        // finish report run only on success.
        if (data instanceof FriendGetTeamResponse) {
            if (data.code == 200) {
                FriendGetTeamResponse teamResponse = (FriendGetTeamResponse) data;
                //存储
                saveTeams(teamResponse.teamList, teamResponse.getLogId());
            }

        } else if (data instanceof BlacklistResponse) {
            BlacklistResponse blacklistResponse = (BlacklistResponse) data;
            // The seq tells the UI paging request from fetchBlockList apart from the login
            // blacklist pages sent by requestBlacklist.
            if (data.seq == blockRequestSeq) {
                blockRequestSeq = -1;
                handleBlacklistResponse(blacklistResponse);
            } else {
                switch (blacklistResponse.code) {
                    case 200:
                        blockRetryCount = 0;
                        handleBlockListResponse(blacklistResponse);
                        refreshOnlineFriendIds();
                        // 保存blockList的时间戳
                        if (TimestampLogic.timestamp != null) {
                            PreferenceUtil.putLong("timestamp_block", TimestampLogic.timestamp.blockTimestamp);
                        }
                        break;
                    // On 210 this page is stored and requestBlacklist sends another request with the
                    // raised blockRetryCount. On 200 the counter is reset, online ids are
                    // refreshed and the block timestamp is saved. Other codes are dropped without
                    // a retry.
                    case 210:
                        blockRetryCount++;
                        handleBlockListResponse(blacklistResponse);
                        requestBlacklist(blacklistResponse.getLogId());
                        break;
                    default:
                        break;
                }
            }
        } else if (data instanceof BlockResponse) {
            BlockResponse blockResponse = (BlockResponse) data;
            Long imId = unblockSeqToImId.get(blockResponse.seq);
            int errorCode;
            if (imId != null) {
                unblockSeqToImId.remove(blockResponse.seq);
                switch (blockResponse.code) {
                    case 200:
                    case 431:
                        // The unblocked id is removed from the stored blocked records before the
                        // online ids are re-read, so the refreshed list includes the contact
                        // again.
                        RecordDBUtil.getInstance().removeBlocked(imId);
                        refreshOnlineFriendIds();
                        // one removed: the lists that show the blocked prune it
                        UIEvent.getInstance().sendEventWithArgs(26, 0, 1);
                        errorCode = 1;
                        break;
                    default:
                        errorCode = 2;
                }
                // errorCode 1 reports success and 2 failure to the UI for this imId, sent for
                // every unblock reply whatever its code.
                UIEvent.getInstance().sendLongEvent(12562, imId,
                        errorCode);
            } else {
                imId = blockSeqToImId.get(blockResponse.seq);
                if (imId != null) {
                    blockSeqToImId.remove(blockResponse.seq);
                    // Blocking treats only 200 as success, and only then is the imId stored as
                    // blocked and online ids re-read.
                    errorCode = (blockResponse.code == 200) ? 1 : 2;
                    if (errorCode == 1) {
                        RecordDBUtil.getInstance().saveBlockedContacts(Collections.singletonList(imId));
                        refreshOnlineFriendIds();
                    }
                    UIEvent.getInstance().sendLongEvent(12800, imId,
                            errorCode);
                }
            }
        }

        // Not chained to the earlier branches: any contact reply that was not the friend list is
        // tested here against each pending seq set.
        if (data instanceof ContactQueryResponse) {
            LogUtil.d(TAG, "received contact::query code: " + data.code);
            ContactQueryResponse query = (ContactQueryResponse) data;
            // Removing the seq as it is tested means a second reply with the same seq is not
            // handled again.
            if (unknownQuerySeqs.remove(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::asynLoadFriendIds");
                        final List<Contact2> friendIds = ((ContactQueryResponse) data).contacts;
                        int level = -1;
                        if (seqLevel.containsKey(data.seq)) {
                            // -1 goes to saveContacts when no level was recorded for the seq.
                            level = seqLevel.remove(data.seq);
                        }
                        // An empty or missing contact list saves nothing and leaves every waiting
                        // callback registered.
                        if (friendIds != null && !friendIds.isEmpty()) {
                            ContactDao.getInstance().saveContacts(friendIds, level);

                            ContactCache.getInstance().saveContacts(friendIds);
                            //红包业务：回调第一个有等待回调的联系人
                            for (Contact2 contact : friendIds) {
                                if (contact == null) {
                                    continue;
                                }
                                // Only the first contact with a waiting callback is bound, then
                                // the loop stops; queryContactsForBinder and
                                // queryContactsForBinder's list form each register one callback
                                // per request.
                                if (luckyMoneyCallbacks.indexOfKey(contact.imId) >= 0) {
                                    ContactBinder callback = luckyMoneyCallbacks.get(contact.imId);
                                    luckyMoneyCallbacks.remove(contact.imId);
                                    if (callback != null) {
                                        callback.bindContact(contact);
                                    }
                                    break;
                                }
                            }

                        }

                        break;
                }
            }
            // Each check from here on is independent, so a seq held by several sets reaches
            // several handlers; replies with codes other than 200 leave their seq in these sets
            // and its level in seqLevel.
            if (friendsRelationBySeq.containsKey(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::cacheFriendsRelation");
                        saveFriendsRelation(query);
                        break;
                }
            }
            // Online-status seqs are removed inside handleOnlineStatus, not here, so the seq stays
            // listed if the code is not 200.
            if (onlineStatusSeqs.contains(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::onLineFriendsStatus");
                        handleOnlineStatus(query);
                        break;
                }
            }
            if (todoAttendentSeqs.contains(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::cacheTodoAttendents");
                        handleTodoAttendents(query);
                        break;
                }
            }


            // The level-1, level-2 and level-3 handlers each look up and remove their own map
            // entry, ignoring a reply whose seq is gone.
            if (firstFriendsBySeq.containsKey(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::cacheFirstFriends");
                        handleFirstFriends(query);
                        break;
                }
            }
            if (secondFriendsBySeq.containsKey(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::cacheSecondFriends");
                        handleSecondFriends(query);
                        break;
                }
            }
            if (thirdFriendsBySeq.containsKey(data.seq)) {
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::cacheThirdFriends");
                        handleThirdFriends(query);
                        break;
                }
            }

            // Friend-list batches reach handleFriends both through handleFriendList and through
            // this path when their seq is in cacheFriendsBySeq.
            if (cacheFriendsBySeq.containsKey(data.seq)) {
                LogUtil.d(TAG, "cacheFriends.containsKey(data.seq)");
                switch (query.code) {
                    case 200:
                        handleFriends(query);
                        break;
                }
            }

            //处理 好友列表中好友的contact详细信息
            if (friendHashSet.remove(data.seq)) {
                LogUtil.d(TAG, "friendHashSet.remove(data.seq)");
                switch (query.code) {
                    case 200:
                        handleSingleContact(query);
                        break;
                }
            }

            if (findFriendHashSet.remove(data.seq)) {
                LogUtil.d(TAG, "findFriendhashSet.remove(data.seq)");
                switch (query.code) {
                    case 200:
                        LogUtil.d(TAG, "query:contact::findFriendhashSet");
                        handleSearchAddContacts(query);
                        break;
                    default:
                        // No such user: the search screen's not-found event.
                        UIEvent.getInstance().sendEvent(96);
                        break;
                }
            }

            // The entry is removed before handling, so handleBlacklistQuery also runs for failed
            // replies and reports them to the handlers.
            if (blacklistSeqs.containsKey(data.seq)) {
                blacklistSeqs.remove(data.seq);
                handleBlacklistQuery(query);
            }

        } else if (data instanceof ImidResponse) {
            // 401 and 210 are handled like 200 here: the id carried in the reply is used either
            // way.
            if (data.code == 200 || data.code == 401 || data.code == 210) {
                long imId = ((ImidResponse) data).imid;
                long accountId = AccountManager.getInstance().getCurrentImid();
                // The current user's own id gets its own event; otherwise a stored validated
                // contact is shown, and an id not stored as validated opens a chat session with
                // it.
                if (imId == accountId) {
                    UIEvent.getInstance().sendEventWithArg(99, 1);
                } else {
                    Contact2 contact = ContactDao.getInstance().findFirst("_id =? and validated =? ",
                            new String[]{String.valueOf(imId), String.valueOf(1)}, "");
                    if (contact != null) {
                        UIEvent.getInstance().sendToHandlers(89, 2, 0, contact, null);
                    } else {
                        ChatSessionManager.getInstance().openSession(imId);
                    }
                }

            } else {
                UIEvent.getInstance().sendEvent(96);
            }
        }

    }

    /**
     * Replaces the static list that isOnlineFriendId reads with the ids RecordDBUtil now reports
     * online; called after each block list change.
     */
    void refreshOnlineFriendIds() {
        onlineFriendIds = RecordDBUtil.getInstance().queryOnlineIds(null);
    }

    /**
     * Sends level-1 queries in batches of 50 and records each batch under its seq;
     * handleFirstFriends ends the stage once every seq is answered. For 120 contacts: 120 / 50 is
     * 2 with 20 left, so 3 batches covering 0-49, 50-99 and 100-119.
     */
    synchronized void queryContactsInBatches(
            List<Contact2> contacts, long logId) {
        // Restarts the total that handleFirstFriends adds each batch to.
        firstFriendCount = 0;
        // 每批最多50个联系人
        int group = contacts.size() / 50;
        if (contacts.size() % 50 > 0) {
            group++;
        }

        for (int i = 0; i < group; i++) {
            // The end index is clamped to the list size, so the last batch may be short. Each
            // batch is a subList view of contacts, so the caller's list must keep its size while
            // batches are pending.
            List<Contact2> subList = contacts.subList(i * 50,
                    ((i + 1) * 50) >= contacts.size() ? contacts.size() : (i + 1) * 50);
            //第一级好友信息
            ContactQueryCommand command = new ContactQueryCommand(
                    subList, 1);
            command.setLogId(logId);
            // The seq returned by send is what the reply carries, so it keys both the batch map
            // and seqLevel.
            int seq = NetworkManager.getInstance().send(command);
            firstFriendsBySeq.put(seq, subList);
            seqLevel.put(seq, 1);
        }
    }

    public synchronized void queryTodoAttendents(List<Contact2> contacts) {
        int group = contacts.size() / 50;
        if (contacts.size() % 50 > 0) {
            group++;
        }
        for (int i = 0; i < group; i++) {
            List<Contact2> subList = contacts.subList(i * 50,
                    ((i + 1) * 50) >= contacts.size() ? contacts.size() : (i + 1) * 50);
            ContactQueryCommand command = new ContactQueryCommand(
                    subList, 5);
            int seq = NetworkManager.getInstance().send(command);
            todoAttendentSeqs.add(seq);
            seqLevel.put(seq, 5);
        }

    }

    /**
     * Goes through queryTodoAttendents, so the reply is saved at level 5 by handleTodoAttendents.
     */
    public void queryTodoAttendentById(long imId) {
        // Only imId is set on the placeholder contact; the reply brings the contact's other
        // fields.
        Contact2 c = new Contact2();
        c.imId = imId;
        List<Contact2> list = new ArrayList<>();
        list.add(c);
        queryTodoAttendents(list);
    }

    /**
     * Only fetchSecondFriends reads this flag; requests made while it is set are dropped, not
     * queued, so resuming does not resend them.
     */
    public void pauseFriendsFetch() {
        friendsFetchPaused.set(true);
    }

    public void resumeFriendsFetch() {
        friendsFetchPaused.set(false);
    }

    /**
     * Sends one level-2 query for every given contact; handleSecondFriends matches the reply by
     * seq.
     */
    private synchronized void fetchSecondFriends(List<Contact2> contacts) {
        if (friendsFetchPaused.get()) {
            return;
        }
        ContactQueryCommand command = new ContactQueryCommand(
                contacts, 2);
        int seq = NetworkManager.getInstance().send(command);
        secondFriendsBySeq.put(seq, contacts);
        seqLevel.put(seq, 2);
    }

    /**
     * 根据imid获取2级好友
     *
     * @param imId
     */
    public void fetchSecondFriendsById(long imId) {
        // Wraps a single imId so it can go through the same level-2 path as a list.
        Contact2 contact = new Contact2();
        contact.imId = imId;
        List<Contact2> list = new ArrayList<>();
        list.add(contact);
        fetchSecondFriends(list);
    }

    /**
     * Level-3 query; gated by firstFriendsFetchPaused, not by the flag that pauseFriendsFetch
     * sets.
     */
    private synchronized void fetchThirdFriends(List<Contact2> contacts) {
        if (firstFriendsFetchPaused.get()) {
            return;
        }
        ContactQueryCommand command = new ContactQueryCommand(
                contacts, 3);
        int seq = NetworkManager.getInstance().send(command);
        thirdFriendsBySeq.put(seq, contacts);
        seqLevel.put(seq, 3);
    }

    /**
     * 根据好友的imid获取3级好友
     *
     * @param imId
     */
    public void fetchThirdFriendsById(long imId) {
        Contact2 contact = new Contact2();
        contact.imId = imId;
        List<Contact2> list = new ArrayList<>();
        list.add(contact);
        fetchThirdFriends(list);
    }

    /**
     * Level-7 relation query, sent without any pause check; the reply goes to saveFriendsRelation
     * when its code is 200.
     */
    private synchronized void fetchFriendsRelation(List<Contact2> contacts) {
        ContactQueryCommand command = new ContactQueryCommand(
                contacts, 7);
        int seq = NetworkManager.getInstance().send(command);
        friendsRelationBySeq.put(seq, contacts);
        seqLevel.put(seq, 7);
    }

    /**
     * 根据好友的imid获取关系
     *
     * @param imId
     */
    public void fetchFriendsRelationById(long imId) {
        Contact2 contact = new Contact2();
        contact.imId = imId;
        List<Contact2> list = new ArrayList<>();
        list.add(contact);
        fetchFriendsRelation(list);
    }

    /**
     * Saves the returned contacts at the recorded level and posts one GetFriendeeRelation event
     * per contact with its friendee and corp relation values. The seq is removed from both maps
     * before saving; a null or empty contact list saves and posts nothing.
     */
    private void saveFriendsRelation(ContactQueryResponse data) {
        final List<Contact2> relationContacts = data.contacts;
        int level = -1;
        if (friendsRelationBySeq.containsKey(data.seq)) {
            //删除指定序列号记录
            Integer savedLevel = seqLevel.remove(data.seq);
            if (savedLevel != null) {
                level = savedLevel;
            }
            friendsRelationBySeq.remove(data.seq);
        }
        if (relationContacts != null && relationContacts.size() > 0) {
            ContactDao.getInstance().saveContacts(relationContacts, level);
            for (final Contact2 contact : relationContacts) {
                if (contact == null) {
                    continue;
                }
                GetFriendeeRelation event = new GetFriendeeRelation();
                event.setImid(contact.imId);
                event.setFriendeeRelation(contact.getFriendeeRelation());
                event.setCorpRelation(contact.getCorpRelation());
                HiApplication.getEventBus().post(event);
            }
        }
    }

    /**
     * Asks the server for teams only when TimestampLogic reports a changed timestamp; otherwise
     * the TEAM step is reported done at once with success true. On the request path saveTeams
     * reports it when a 200 reply arrives.
     */
    void fetchTeams(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getTeam, "[START]begin get team " + logId);

        if (TimestampLogic.timestampChanged) {
            TeamQueryCommand command = new TeamQueryCommand();
            command.setLogId(logId);
            NetworkManager.getInstance().send(command);
        }
        else {
            TimestampLogic.getInstance().onGetFinished(TimestampLogic.GetType.TEAM, logId, true);
        }
    }

    /**
     * Makes the next saveTeams report success instead of failure.
     */
    void clearTeamFetchPending(){
        teamFetchPending=false;
    }

    /**
     * Public entry point; handleOnlineStatus also calls it with log id 0 to chain the friend fetch
     * after a status query.
     */
    public void fetchFriends(long logId) {
        fetchFriendsInternal(logId);
    }

    /**
     * RequestScheduler.start decides whether FriendsQuery.refresh runs; when it returns false no
     * request goes out, so the FRIEND step and the login log's unknown and friends flags are
     * closed here instead.
     */
    private void fetchFriendsInternal(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getFriend, "[START]begin getFriends " + logId);
        if (!RequestScheduler.getInstance().start(5, getFriendsQuery(logId), ServerTimeLogic.getInstance().getServerTime())) {
            TimestampLogic.getInstance().onGetFinished(TimestampLogic.GetType.FRIEND, logId, true);

            LoginLogger.unknownDone = true;
            LoginLogger.friendsDone = true;
            LoginLogger.flush(logId);
        }
    }

    /**
     * Lazily created and reused; only the log id changes between calls, and it is read when
     * refresh sends the command.
     */
    FriendsQuery getFriendsQuery(long logId) {
        if (friendsQuery == null){
            friendsQuery = new FriendsQuery();
        }
        friendsQuery.setLogId(logId);
        return friendsQuery;
    }

    /** Whether imid is on the current user's blacklist (as last fetched, or blocked since). */
    public static boolean isBlocked(long imid) {
        return RecordDBUtil.getInstance().isBlocked(imid);
    }

    /**
     * BlockCommand's second argument is 2 here and 1 in blockContact; the reply is matched back to
     * the imId through unblockSeqToImId.
     */
    public void unblockContact(long imid) {
        LogUtil.d(TAG, "AddBlacked::removeBlockContacts: " + imid);
        BlockCommand command = new BlockCommand(imid, 2);
        // Noted before sending: the answer may come back before send returns.
        unblockSeqToImId.put(command.seq, imid);
        NetworkManager.getInstance().send(command);
    }

    public void blockContact(long imid) {
        LogUtil.d(TAG, "AddBlacked::blockContacts: " + imid);
        // The seq is mapped before sending for the same reason as in unblockContact: the reply may
        // arrive before send returns.
        BlockCommand command = new BlockCommand(imid, 1 /* block */);
        blockSeqToImId.put(command.seq, imid);
        NetworkManager.getInstance().send(command);
    }

    /**
     * Clears stored block records first so the pages that follow replace the previous list instead
     * of adding to it.
     */
    void fetchBlacklist(long logId) {
        RecordDBUtil.getInstance().clearBlockRecords();
        requestBlacklist(logId);
    }

    /**
     * Login path: no seq is recorded, so the reply takes the non-paging branch of onResponse,
     * where 210 sends the next request and 200 ends the run.
     */
    private void requestBlacklist(long logId) {
        BlockListCommand command = new BlockListCommand(0, blockRetryCount);
        command.setLogId(logId);
        NetworkManager.getInstance().send(command);
    }

    /**
     * UI path: blockRequestSeq is set before sending so onResponse routes the reply to
     * handleBlacklistResponse and leaves stored records alone.
     */
    public void fetchBlockList(int pageNumber, int version) {
        BlockListCommand command = new BlockListCommand(version, pageNumber);
        blockRequestSeq = command.seq;
        NetworkManager.getInstance().send(command);
    }

    /**
     * Posts the blocked ids with two flags: success for 200 or 210, and a more-pages flag for 210
     * only.
     */
    private void handleBlacklistResponse(BlacklistResponse data) {
        LogUtil.i(TAG, "-----------get blocked friend:" + data.blockedList.size());
        HiApplication.getEventBus().post(new GetBlacklistIMIDEvent(data.blockedList
                , data.code == 200 || data.code == 210, data.code == 210));
    }

    /**
     * Stores the page's blocked ids unless it answers the paging request, then sends the UI
     * refresh event whether or not anything was stored.
     */
    private void handleBlockListResponse(BlacklistResponse data) {
        LogUtil.i(TAG, "-----------获取被阻止的联系人信息");

        if (blockRequestSeq != data.seq) {
            RecordDBUtil.getInstance().saveBlockedContacts(data.blockedList);
        }

        LogUtil.i(TAG, "-----------阻止好友列表大小:" + data.blockedList.size());
        UIEvent.getInstance().sendEvent(26);
    }

    /**
     * Saves the reply for a seq from friendHashSet; the conversation list is shown again, so a
     * chat whose person was asked for (ConversationSyncLogic) names them.
     */
    private void handleSingleContact(ContactQueryResponse query) {
        // Saves the contacts at the recorded level and refreshes the conversation list for every
        // reply, even an empty one.
        ContactDao dao = ContactDao.getInstance();
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }
        final List<Contact2> friends = query.contacts;
        LogUtil.i(TAG, "-----------获取单个联系人");

        dao.saveContacts(friends, level);
        ConversationLogic.getInstance().refreshConversation(null);

        LogUtil.i(TAG, "-----------好友列表大小:" + friends.size());
    }

    /**
     * Each contact is sent to the handlers with event 89 and arg 0 first, then all are saved at
     * the recorded level, or -1 when none was recorded.
     */
    private void handleSearchAddContacts(ContactQueryResponse query) {
        ContactDao dao = ContactDao.getInstance();
        final List<Contact2> friends = query.contacts;
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }
        for (Contact2 contact:friends) {
            UIEvent.getInstance().sendToHandlers(89, 0, 0, contact, null);
        }
        LogUtil.i(TAG, "-----------搜索添加联系人，需要的用户信息");

        dao.saveContacts(friends, level);

        LogUtil.i(TAG, "-----------好友列表大小:" + friends.size());
    }

    /**
     * A reply with contacts updates only their online status, stamped with the current time. An
     * empty reply sets every stored contact to status 5, or 6 where identity is 0, and replaces
     * all stored rows. Either way it schedules the next status query, closes the friends step and
     * calls fetchFriends.
     */
    private void handleOnlineStatus(ContactQueryResponse query) {
        final List<Contact2> contactsOnline = new ArrayList<>();
        if (query.contacts != null
                && query.contacts.size() > 0) {
            contactsOnline.addAll(query.contacts);
        }
        // The seq and its level are removed before saving, so a duplicate reply is not routed here
        // again.
        onlineStatusSeqs.remove(query.seq);
        seqLevel.remove(query.seq);

        if (contactsOnline.size() > 0) {
            // Seconds since the epoch, cast to int, the form updateTime holds.
            int time = (int) (System.currentTimeMillis() / 1000L);
            for (Contact2 contact : contactsOnline) {
                contact.updateTime = time;
            }
            LogUtil.i(TAG, "-----------getOnlineContactsStatusSuccess--1--");
            ContactDao.getInstance().updateOnlineStatus(contactsOnline);
        } else {
            // Every stored contact is read and rewritten here, not only those the query covered.
            final List<Contact2> oldFriends = ContactManager3.getInstance().queryContacts(null, null, null);
            for (Contact2 contact : oldFriends) {
                contact.status = 5;
                if (contact.identity == 0) {
                    contact.status = 6;
                }
            }
            contactsOnline.clear();
            LogUtil.i(TAG, "-----------getOnlineContactsStatusSuccess--2--");
            ContactDao.getInstance().replaceAll(oldFriends);

            LogUtil.i(TAG, "-----------oldFriends列表大小:" + oldFriends.size());
        }
        UIEvent.getInstance().sendEvent(4377);
        // The next run is handed to RequestScheduler under the same id that queryOnlineStatus
        // starts with, using the server's time.
        RequestScheduler.getInstance().schedule(31, getOnlineStatusQuery(query.getLogId()), ServerTimeLogic.getInstance().getServerTime());
        LoginLogger.log(LoginLogger.LogTypeEnum.queryOnlineStatus, "[END]query_online_status end");

        LoginLogger.friendsDone = true;
        LoginLogger.flush(query.getLogId());
        // Chains the friend fetch after every status reply; getInstance() returns this same
        // object.
        getInstance().fetchFriends(0L);
    }

    /**
     * Saves the reply at the recorded level, 5 when it came from queryTodoAttendents, removes the
     * seq and sends the UI event; a null contact list saves an empty list.
     */
    private void handleTodoAttendents(ContactQueryResponse query) {
        final List<Contact2> todoAttendentsList = new ArrayList<>();
        if (query.contacts != null
                && query.contacts.size() > 0) {
            todoAttendentsList.addAll(query.contacts);
        }
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            level = seqLevel.remove(query.seq);
        }
        LogUtil.i(TAG, "-----------getTodoAttendentsSuccess");
        ContactDao.getInstance().saveContacts(todoAttendentsList, level);

        LogUtil.i(TAG, "-----------" + "todoAttendentsList" + "列表大小:" + todoAttendentsList.size());
        LogUtil.i(TAG, "");
        todoAttendentSeqs.remove(query.seq);
        UIEvent.getInstance().sendEvent(524290);
    }

    /**
     * Handles one level-1 batch from queryContactsInBatches. A reply whose seq is no longer
     * pending is ignored. When the last pending seq is removed, the DAO cache is cleared before
     * saving; afterwards the count is stored and queryOnlineStatus starts the next sync stage.
     */
    private void handleFirstFriends(ContactQueryResponse query) {
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }

        List<Contact2> cacheContacts = null;
        boolean finished = false;
        // Checking isEmpty first means a stray reply after every batch finished cannot mark the
        // stage finished a second time.
        if (!firstFriendsBySeq.isEmpty()) {
            cacheContacts = firstFriendsBySeq.remove(query.seq);

            if (firstFriendsBySeq.isEmpty()) {
                ContactDao.getInstance().clearCache();
                finished = true;
            }
        }
        if (cacheContacts == null) {
            return;
        }
        final List<Contact2> friends = query.contacts;

            //给新获取的数据加上拼音名字和更新时间
            int time = (int) (System.currentTimeMillis() / 1000L);
            for (Contact2 f : friends) {
                // Display names are turned into pinyin before saving so search can match them, and
                // updateTime is stamped in seconds.
                f.displayName = UtilPinyin.toPinyin(f.getDisplayName());
                f.updateTime = time;
            }
            LogUtil.i(TAG, "-----------getFirstContactSuccess");
            /**
             * 保存到数据库中
             */
            ContactDao.getInstance().saveContacts(friends, level);
            // With three batches of 50, 50 and 20 contacts the total reaches 120 on the last
            // reply.
            firstFriendCount += friends.size();
            LogUtil.d("ContactLogic", "contactQuery friend " + firstFriendCount);
            LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "query friend " + firstFriendCount);

            // Once no batch is pending the UI is told; a final batch holding exactly one contact
            // whose identity is 1 carries its imId under friend_id.
            if (firstFriendsBySeq.size() == 0) {
                if (friends.size() == 1 && friends.get(0).identity == 1) {
                    //只返回一个联系人时,带上其id
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", friends.get(0).imId);
                    UIEvent.getInstance().sendToHandlers(26
                            , 0, 0, null, bundle);

                } else {
                    UIEvent.getInstance().sendEvent(26);
                }
            }
            // finished is set only when this reply emptied the map, so on the final batch both
            // this block and the one above run.
            if (finished) {
                LogUtil.d("ContactLogic", "contactQuery friend finish " + firstFriendCount);
                LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "[END]query_unknown_list end");

                LoginLogger.unknownDone = true;
                LoginLogger.flush(query.getLogId());
                UnknownContactManager.getInstance().saveFriendCount(firstFriendCount);
                // Starts the online-status stage of the sync under the same log id.
                ContactLogic.getInstance().queryOnlineStatus(query.getLogId());
                UIEvent.getInstance().sendEvent(4377);
            }
    }

    /**
     * Level-2 batch handler: stale seqs are ignored, extVersion is kept from stored rows, and the
     * final batch sends the imIds of that last reply as a comma list such as 11,12,13.
     */
    private void handleSecondFriends(ContactQueryResponse query) {
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }
        List<Contact2> cacheContacts = null;
        boolean finished = false;
        if (!secondFriendsBySeq.isEmpty()) {
            cacheContacts = secondFriendsBySeq.remove(query.seq);
            if (secondFriendsBySeq.isEmpty()) {
                finished = true;
            }
        }
        if (cacheContacts == null) {
            return;
        }
        final List<Contact2> friends = query.contacts;
        // The answer is the base part with its version; the extended part's version is kept.
        for (Contact2 contact : friends) {
            // Each contact is looked up in ContactDao before saving; a contact with no stored row
            // gets version 0.
            Contact2 kept = ContactDao.getInstance().get(contact.imId);
            contact.extVersion = kept != null ? kept.extVersion : 0;
        }
        ContactDao.getInstance().saveContacts(friends, level);
        ContactCache.getInstance().saveContacts(friends);
        StringBuilder friendStr = new StringBuilder();
        if (friends != null) {
            for (Contact2 contact : friends) {
                friendStr.append(contact.imId).append(",");
            }
        }
        // Drops the trailing comma, so 11,12, becomes 11,12.
        if (friendStr.length() > 0) {
            friendStr = new StringBuilder(friendStr.substring(0, friendStr.length() - 1));
        }
        //2级好友信息接受完毕
        if (finished) {
            UIEvent.getInstance().sendTextEvent(4374, friendStr.toString());
        }

    }

    /**
     * Level-3 counterpart of handleSecondFriends: keeps baseVersion from stored rows, saves the
     * reply at the recorded level and sends its event once the last pending batch has arrived.
     */
    private void handleThirdFriends(ContactQueryResponse query) {

        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }
        List<Contact2> cacheContacts = null;
        boolean finished = false;
        if (!thirdFriendsBySeq.isEmpty()) {
            cacheContacts = thirdFriendsBySeq.remove(query.seq);
            if (thirdFriendsBySeq.isEmpty()) {
                finished = true;
            }
        }
        if (cacheContacts == null) {
            return;
        }
        final List<Contact2> friends = query.contacts;
        // The answer is the extended part with its version; the base part's version is kept.
        for (Contact2 contact : friends) {
            Contact2 kept = ContactDao.getInstance().get(contact.imId);
            contact.baseVersion = kept != null ? kept.baseVersion : 0;
        }
        ContactDao.getInstance().saveContacts(friends, level);
        ContactCache.getInstance().saveContacts(friends);

        if (finished) {
            UIEvent.getInstance().sendEvent(4375);
        }

    }

    /**
     * The answer to friend:get_friend: every friend is saved as one batch of the friend fetch,
     * and the FRIEND step of the login sync ends.
     */
    private void handleFriendList(ContactQueryResponse list) {
        // On 200 the whole list is registered as one level-1 batch under the reply's seq and
        // handed to handleFriends, with the expected count set to its size; any other code saves
        // nothing. Either way the FRIEND step is reported with ok as the success flag.
        boolean ok = list.code == 200;
        if (ok) {
            friendListCount = list.contacts.size();
            expectedFriendCount = friendListCount;
            cacheFriendsBySeq.put(list.seq, list.contacts);
            seqLevel.put(list.seq, 1);
            handleFriends(list);
        }
        TimestampLogic.getInstance().onGetFinished(TimestampLogic.GetType.FRIEND, list.getLogId(), ok);
    }

    /**
     * Saves one level-1 batch: stale seqs are ignored, names get pinyin, rows go to ContactDao and
     * ContactCache. When received equals expected, e.g. 120 of 120, the DAO cache is cleared,
     * reset() empties all batch state and the friend timestamp is saved.
     */
    private void handleFriends(ContactQueryResponse query) {
        int level = -1;
        if (seqLevel.containsKey(query.seq)) {
            //删除指定序列号记录
            level = seqLevel.remove(query.seq);
        }

        LogUtil.d(TAG, "getContactSuccess::level" + level);
        List<Contact2> cacheContacts = null;
        boolean finished = false;
        if (!cacheFriendsBySeq.isEmpty()) {
            cacheContacts = cacheFriendsBySeq.remove(query.seq);
            if (cacheFriendsBySeq.isEmpty()) {
                finished = true;
            }
        }

        if (cacheContacts == null) {
            return;
        }
        final List<Contact2> friends = query.contacts;
        // With the friend list sent as a single batch, this reaches expectedFriendCount on its
        // first call when no earlier total remains.
        receivedFriendCount += friends.size();

        //确保在存储之前  名字带上拼音，供搜索调用
        for (Contact2 f : friends) {
            f.displayName = UtilPinyin.toPinyin(f.getDisplayName());
        }
        LogUtil.i(TAG, "成功获取{获取的infor count ：" + receivedFriendCount + ",好友列表" + friendListCount + "}[" + friends.size() + "]联系人的信息。入库");
        LogUtil.i(TAG, "-----------getContactSuccess");
        /**
         * 保存到数据库中
         */
        ContactDao.getInstance().saveContacts(friends, level);
        ContactCache.getInstance().saveContacts(friends);
        LogUtil.i(TAG, "===cacheFriends=" + cacheFriendsBySeq.size());

        // Same single-contact rule as in handleFirstFriends: exactly one contact with identity 1
        // is named under friend_id.
        if (cacheFriendsBySeq.size() == 0) {
            if (friends.size() == 1 && friends.get(0).identity == 1) {
                //只返回一个联系人时,带上其id
                Bundle bundle = new Bundle();
                bundle.putLong("friend_id", friends.get(0).imId);
                UIEvent.getInstance().sendToHandlers(26
                        , 0, 0, null, bundle);

            } else {
                UIEvent.getInstance().sendEvent(26);

            }
        }

        if (receivedFriendCount == expectedFriendCount) {//好友拉取结束后需要做的事情
            // The cache is cleared before reset so the next reads go to the stored rows just
            // saved.
            ContactDao.getInstance().clearCache();
            reset();
            if (TimestampLogic.timestamp != null) {
                PreferenceUtil.putLong("timestamp_friend", TimestampLogic.timestamp.friendTimestamp);
            }
        }

        // finished was taken before reset cleared the maps, so the event still fires for the last
        // batch.
        if (finished) {
            UIEvent.getInstance().sendEvent(4377);
        }
    }


    /**
     * Zeroes all friend counters and empties every batch map and seqLevel; replies whose seqs were
     * cleared here are then ignored by the batch handlers and save at level -1 in others.
     */
    public void reset() {
        expectedFriendCount = 0;
        receivedFriendCount = 0;
        friendListCount = 0;
        firstFriendCount = 0;
        cacheFriendsBySeq.clear();
        firstFriendsBySeq.clear();
        secondFriendsBySeq.clear();
        thirdFriendsBySeq.clear();
        seqLevel.clear();
    }

    /**
     * Synchronized lazy creation of one shared query object; only its log id changes between
     * calls.
     */
    public synchronized OnlineStatusQuery getOnlineStatusQuery(long logId) {
        if (onlineStatusQuery == null) {
            onlineStatusQuery = new OnlineStatusQuery();
        }
        onlineStatusQuery.setLogId(logId);
        return onlineStatusQuery;
    }

    /**
     * When RequestScheduler.start returns false nothing is sent, so the status step and friends
     * flag of the login log are closed here and handleOnlineStatus, which chains fetchFriends, is
     * not reached.
     */
    public void queryOnlineStatus(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.queryOnlineStatus, "[START]begin query online status " + logId);
        if (!RequestScheduler.getInstance().start(31, getOnlineStatusQuery(logId), ServerTimeLogic.getInstance().getServerTime())) {
            LoginLogger.log(LoginLogger.LogTypeEnum.queryOnlineStatus, "[END]query_online_status end " + logId);
            LoginLogger.friendsDone = true;
            LoginLogger.flush(logId);
        }
    }

    /**
     * Listener that the scheduler calls to send the friend list command under the stored log id.
     */
    class FriendsQuery implements RefreshListener {
        private long logId;

        void setLogId(long logId) {
            this.logId = logId;
        }

        /**
         * Sets friendListSeq before sending, then requests contact 2248282820 when it is missing
         * locally; matchFriendsByWhere adds the same id when includeAssistant is set.
         */
        @Override
        public void refresh() {
            FriendsCommand command = new FriendsCommand();
            command.setLogId(logId);
            // Noted before sending: the answer may come back before send returns.
            friendListSeq = command.seq;
            NetworkManager.getInstance().send(command);
            //本地没有该联系人时去请求
            if (ContactManager3.getInstance().getContact(2248282820L) == null) {
                ContactManager3.getInstance().requestContact(2248282820L);
            }
        }
    }

    //在线状态
    public class OnlineStatusQuery implements RefreshListener{
        private long logId;

        OnlineStatusQuery() {
        }

        void setLogId(long logId) {
            this.logId = logId;
        }

        /**
         * Sends a level-0 query with no contact list and records its seq for handleOnlineStatus.
         */
        @Override
        public void refresh() {
            ContactQueryCommand command = new ContactQueryCommand((List<Contact2>) null, 0);
            command.setLogId(logId);
            int seq = NetworkManager.getInstance().send(command);
            onlineStatusSeqs.add(seq);
            seqLevel.put(seq, 0);
        }
    }

    /**
     * Stores the teams and reports the TEAM step; while teamFetchPending is set the report is a
     * failure, and the flag is then cleared so the next report succeeds.
     */
    private void saveTeams(List<Team> teamList, long logId) {
        TeamManager.getInstance().saveTeams(teamList);
        if (teamFetchPending) {
            teamFetchPending = false;
            TimestampLogic.getInstance().onGetFinished(TimestampLogic.GetType.TEAM, logId, false);
        } else {
            TimestampLogic.getInstance().onGetFinished(TimestampLogic.GetType.TEAM, logId, true);
        }
    }

    /**
     * Runs four searches in order on the caller's thread into one SparseArray, calling the
     * callback after each: recent items, friends (up to 5), Hi phone contacts (up to 3) and public
     * accounts (up to 3). msgSearchResult lists ids already shown so each step skips them.
     */
    public void searchGlobal(final HashMap<String, List<String>> msgSearchResult, final String keyword, final GlobalSearchCallback callback,
                             final UnifiedSearchReport report) {
        if (callback == null) {
            return;
        }
        callback.setQuery(keyword);
        // Captured before any work; a later call raises searchSeq past it, which the checks below
        // detect.
        final long LOCAL_SEARCH_SEQ = ++searchSeq;
        final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
        final long start = System.currentTimeMillis();
        final UnifiedSearchReport.SearchProcess lastProcess = report.getLastProcess();
        UnifiedSearchReport.ShowItem recentShow = lastProcess.getOrCreateShow(17);
        recentShow.markStart();
        GlobalSearchLogic.getInstance().collectRecentResults(msgSearchResult, searchResults, keyword);
        callback.onGlobalSearchFinish("type_recent_divide", keyword, searchResults, lastProcess);
        long endTime = System.currentTimeMillis();
        LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->recent=" + (endTime - start));
        // The callback has already had this step's rows when the check fails; the step is only
        // marked as failed.
        if (LOCAL_SEARCH_SEQ < searchSeq) {
            recentShow.markFailure();
            return;
        }
        recentShow.markSuccess(searchResults.size());

        int count = searchResults.size();
        UnifiedSearchReport.ShowItem friendShow = lastProcess.getOrCreateShow(11);
        friendShow.markStart();
        // Friends: no where filter, assistant not added, limit 5, unvalidated friends kept.
        matchFriendsByWhere(msgSearchResult, keyword, searchResults, null, null, false, 5, false);
        callback.onGlobalSearchFinish(TYPE_FRIENDS, keyword, searchResults, lastProcess);
        long friendsEnd = System.currentTimeMillis();
        LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends=" + (friendsEnd - endTime));
        if (LOCAL_SEARCH_SEQ < searchSeq) {
            friendShow.markFailure();
            return;
        }
        friendShow.markSuccess(searchResults.size() - count);
        UnifiedSearchReport.ShowItem phoneContactShow = lastProcess.getOrCreateShow(18);
        phoneContactShow.markStart();
        matchHiPhoneContacts(msgSearchResult, keyword, searchResults, 3);
        callback.onGlobalSearchFinish(TYPE_HI_PHONE_CONTACT, keyword, searchResults, lastProcess);
        LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchHiPhoneContact = " + (System.currentTimeMillis() - friendsEnd));

        if (LOCAL_SEARCH_SEQ < searchSeq) {
            phoneContactShow.markFailure();
            return;
        }
        phoneContactShow.markSuccess(searchResults.size() - count);
        UnifiedSearchReport.ShowItem publicShow = lastProcess.getOrCreateShow(14);
        publicShow.markStart();
        matchPublicAccounts(msgSearchResult, keyword, searchResults, 3);
        LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchPublics = " + (System.currentTimeMillis() - friendsEnd));
        // For the public step the check comes before the callback, so a superseded search does not
        // report its rows.
        if (LOCAL_SEARCH_SEQ < searchSeq) {
            publicShow.markFailure();
            return;
        }
        publicShow.markSuccess(searchResults.size() - count);
        callback.onGlobalSearchFinish(TYPE_PUBLIC, keyword, searchResults, lastProcess);
    }

    /**
     *
     * @param parameters 搜索范围和类型
     * @param keyword 搜索关键字
     * @param callback 搜索回调
     * @param fromCloud 为true时在后台线程执行
     */
    public void searchWithParameters(final SelectParameters parameters, final String keyword
            , final GlobalSearchCallback callback, final boolean fromCloud) {

        // Each set bit of getSearchTypes selects one search, counted from 1 at the lowest bit. For
        // types 18 (binary 10010), bit 2 runs the friend search and bit 5
        // searchPublicAccountsInDb; bits 3, 6 and 9 (values 4, 32 and 256) select groups, all
        // public accounts and all Hi phone contacts.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                //清除上次的搜索
                publicSearchCache.clear();

                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                int types = parameters.getSearchTypes();
                int sort = 0;
                while (types != 0) {
                    sort++;
                    //该位为1就是选中的搜索类型
                    if (types % 2 == 1) {
                        switch (sort) {
                            case 2:
                                // With isAllFriends only validated friends are kept (fromEditor
                                // true) and the assistant is added; otherwise every stored friend
                                // plus the assistant is searched.
                                if (parameters.isAllFriends()){
                                    matchFriendsByWhere(null, keyword, searchResults, null, null, true, -1, true);
                                    break;
                                }
                                searchFriendsByWhereWithAssistant(keyword, searchResults, null, null, true);
                                break;
                            case 3:
                                searchGroupsWithNoMap(keyword, searchResults);
                                break;
                            case 5:
                                searchPublicAccountsInDb(keyword, searchResults);
                                break;
                            case 6:
                                matchPublicAccountsAll(keyword, searchResults);
                                break;
                            case 9:
                                matchHiPhoneContactsAll(keyword, searchResults);
                                break;
                            default:
                                break;
                        }
                    }
                    // Shifting right one bit per pass ends the loop once no set bit remains.
                    types = types / 2;
                }

                if (callback != null) {
                    callback.onGlobalSearchResult("", keyword, searchResults);
                }
            }
        };
        // When fromCloud is true the work goes to TaskExecutor; otherwise it runs, and calls back,
        // before this method returns.
        if (fromCloud) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 搜索已认证的好友
     *
     * @param keyword
     * @param callback
     * @param async
     */
    public void searchValidatedFriends(final String keyword, final GlobalSearchCallback callback, final boolean async) {
        // Searches only rows with validated 1 and identity 1 through the where path, with no
        // assistant and no limit.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                String where = "validated=? and identity=? ";
                String[] parameters = new String[]{String.valueOf(1), String.valueOf(1)};

                searchFriendsByWhere(keyword, searchResults, where, parameters);

                if (callback != null) {
                    callback.onGlobalSearchResult("", keyword, searchResults);
                }
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Friends restricted as in searchValidatedFriends, then up to 500 Hi phone contacts, then up
     * to 500 local phone contacts when EappManager allows them or VoipTimeouts.topmgrShowPhoneBook
     * is 1.
     */
    public void searchFriendsAndPhones(final String keyword, final GlobalSearchCallback callback, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                String where = "validated=? and identity=? ";
                String[] parameters = new String[]{String.valueOf(1), String.valueOf(1)};

                searchFriendsByWhere(keyword, searchResults, where, parameters);
                int count = 500;
                matchHiPhoneContacts(null, keyword, searchResults, count);

                if (EappManager.getInstance().isEappEnabled() && (!EappManager.getInstance().shouldHideContacts() ||
                        VoipTimeouts.topmgrShowPhoneBook == 1L)) {

                    matchLocalPhoneContacts(null, keyword, searchResults, count);
                }

                if (callback != null) {
                    callback.onGlobalSearchResult("", keyword, searchResults);
                }
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Passing -1 makes sortAndPut put every match.
     */
    void matchHiPhoneContactsAll(String keyword, SparseArray<HashMap<String, String>> searchResults) {
        matchHiPhoneContacts(null, keyword, searchResults, -1);
    }

    /**
     * 匹配Hi手机通讯录联系人
     * @param msgResults
     * @param keyword
     * @param searchResults
     * @param count
     */
    void matchHiPhoneContacts(@Nullable HashMap<String, List<String>> msgResults, String keyword,
                              SparseArray<HashMap<String, String>> searchResults, int count) {

        // An empty keyword adds nothing and leaves the keyword and cache as they were.
        if (keyword.length() == 0) {
            return;
        }
        // Keywords are cut to 50 chars so they fit the 51-slot code point array in
        // matchContactEntity.
        if (keyword.length() > 50) {
            keyword = keyword.substring(0, 50);
        }
        List<ContactEntity> contacts;
        // Reuses the last matches when the keyword extends the last one, as li then lin; otherwise
        // the full list comes from ContactManager.
        if (phoneContactSearchKeyword.length() > 0
                && keyword.startsWith(phoneContactSearchKeyword)
                && phoneContactSearchCache.size() > 0) {
            // A copy is searched because the cache itself is cleared and refilled during the loop.
            contacts = new ArrayList<>(phoneContactSearchCache);
        } else {
            contacts = ContactManager.getInstance().getContacts();
        }
        if (contacts.size() > 0) {
            phoneContactSearchCache.clear();
        }
        if (contacts.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            // contact 身上的编号
            int ii = 0;

            for (int row = 0; row < contacts.size(); row++) {
                ContactEntity contact = contacts.get(row);
                // With msgResults holding TYPE_HI_PHONE_CONTACT, contacts with no cellphone are
                // skipped, as are those whose first number is already listed.
                if (msgResults != null && msgResults.containsKey(TYPE_HI_PHONE_CONTACT)) {
                    List<String> contactIds = msgResults.get(TYPE_HI_PHONE_CONTACT);
                    if (contact.getCellphone() == null) {
                        continue;
                    }
                    if (contact.getCellphone().length <= 0) {
                        continue;
                    }
                    if (contactIds.contains(String.valueOf(contact.getCellphone()[0]))) {
                        continue;
                    }
                }
                // ii counts matches so far and becomes each match's offset within its 30002 or
                // 32502 range.
                SearchSortEntity entry = matchContactEntity(contact, keyword, ii);
                if (entry != null) {
                    results.add(entry);
                    phoneContactSearchCache.add(contact);
                    ii++;
                }
            }
            sortAndPut(results, searchResults, count);
            // Success here is judged by matches found, so the keyword is kept for reuse whenever
            // one contact matched.
            if (results.size() > 0) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_HI_PHONE_CONTACT_DIVIDE);
                // The divider key sits just below the Hi phone range, so it comes before the rows
                // in key order.
                searchResults.put(29002, hashMap);
                phoneContactSearchKeyword = keyword;

            } else {
                phoneContactSearchKeyword = "";
                phoneContactSearchCache.clear();
            }

        } else {
            phoneContactSearchKeyword = "";
            phoneContactSearchCache.clear();
        }
    }

    /**
     * 匹配本地手机通讯录联系人
     * @param msgResults
     * @param keyword
     * @param searchResults
     * @param count
     */
    void matchLocalPhoneContacts(@Nullable HashMap<String, List<String>> msgResults,
                                     String keyword, SparseArray<HashMap<String, String>> searchResults, int count) {
        // Same flow as matchHiPhoneContacts over the device's phone contacts, with its own keyword
        // and cache, TYPE_LOCAL_PHONE_CONTACT filtering and the divider at 31002.
        if (keyword.length() == 0) {
            return;
        }
        if (keyword.length() > 50) {
            keyword = keyword.substring(0, 50);
        }
        List<ContactEntity> contacts;
        if (localPhoneSearchKeyword.length() > 0
                && keyword.startsWith(localPhoneSearchKeyword)
                && localPhoneSearchCache.size() > 0) {
            contacts = new ArrayList<>(localPhoneSearchCache);
        } else {
            //获取本地联系人列表
            contacts = ContactsQueryUtil.getPhoneContacts(HiApplication.getInstance());
        }
        if (contacts.size() > 0) {
            localPhoneSearchCache.clear();
        }
        if (contacts.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            // contact 身上的编号
            int ii = 0;

            for (int row = 0; row < contacts.size(); row++) {
                ContactEntity contact = contacts.get(row);
                if (msgResults != null && msgResults.containsKey(TYPE_LOCAL_PHONE_CONTACT)) {
                    List<String> contactIds = msgResults.get(TYPE_LOCAL_PHONE_CONTACT);
                    if (contact.getCellphone() == null) {
                        continue;
                    }
                    if (contact.getCellphone().length <= 0) {
                        continue;
                    }
                    if (contactIds.contains(String.valueOf(contact.getCellphone()[0]))) {
                        continue;
                    }
                }
                SearchSortEntity entry = matchContactEntity(contact, keyword, ii);
                if (entry != null) {
                    results.add(entry);
                    localPhoneSearchCache.add(contact);
                    ii++;
                }
            }
            sortAndPut(results, searchResults, count);
            if (results.size() > 0) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_LOCAL_PHONE_CONTACT_DIVIDE);
                searchResults.put(31002, hashMap);
                localPhoneSearchKeyword = keyword;

            } else {
                localPhoneSearchKeyword = "";
                localPhoneSearchCache.clear();
            }

        } else {
            localPhoneSearchKeyword = "";
            localPhoneSearchCache.clear();
        }
    }

    /**
     * Searches the given friend list; ownerId identifies that list so the cache is reused only for
     * the same owner.
     */
    public void searchFriendsInList(final String keyword, final long ownerId, final List<Contact2> friends,
                                    final GlobalSearchCallback callback, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                matchFriendsList(keyword, ownerId, friends, searchResults);
                if (callback != null) {
                    callback.onGlobalSearchResult("", keyword, searchResults);
                }
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Empties three caches but keeps their keywords; since reuse also needs a non-empty cache, the
     * next search reloads its full list.
     */
    public void clearSearchCaches() {
        friendSearchCache.clear();
        groupSearchCache.clear();
        publicSearchCache.clear();
    }

    // 使用者的imid和上次使用者的imid一致且关键字延续上次时，使用缓存
    void matchFriendsList(
            String keyword, long searchOwnerId,
            List<Contact2> searchOwnerFriends,
            SparseArray<HashMap<String, String>> result) {
        // TextUtils.isEmpty also returns on a null keyword.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        if (keyword.length() > 50) {
            keyword = keyword.substring(0, 50);
        }

        List<Contact2> friends = searchOwnerFriends;
        // The cache is reused only for the same owner and an extending keyword; a different owner
        // is stored and its full list searched.
        if (friendSearchOwnerId == searchOwnerId
                && friendSearchKeyword.length() > 0
                && keyword.startsWith(friendSearchKeyword)
                && friendSearchCache.size() > 0) {
            friends = new ArrayList<>(friendSearchCache);
        } else {
            friendSearchOwnerId = searchOwnerId;
        }
        // Marks the shared cache as not built by matchFriendsByWhere, so that method will not
        // reuse these matches.
        friendSearchCacheByWhere = false;

        // Keyword code points ending with 0; at most 50 after the cut above, so 51 slots suffice.
        int[] fuzzy = new int[51];
        byte[] matchedIndex = new byte[50];
        int sort = 0;
        int count = 0;
        for (int ii = 0, len = keyword.length(); ii < len; ii++) {
            fuzzy[ii] = keyword.codePointAt(ii);
            count++;
        }
        fuzzy[count] = 0;

        if (friends != null && friends.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            int len = friends.size();
            int resultSize = result.size();
            friendSearchCache.clear();
            for (int ii = 0, si = 0; ii < len; ii++) {
                Contact2 contact = friends.get(ii);
                long imId = contact.imId;
                // The current user is never listed.
                if (imId == AccountManager.getInstance().getCurrentImid()) {
                    continue;
                }

                int score = 0;
                int[] match;
                String field = "";
                String monicker = contact.monicker;
                String nickname = contact.nickname;
                String baiduId = contact.baiduId;
                String staffDetail = contact.getStaffDetail();
                // Fields are tried in order and the first non-zero score wins; its base (1002,
                // 3502, 6002, 8502) places the row in the friend key range.
                if (StringUtils2.isNotBlank(monicker)) {
                    sort = 1002;
                    match = toCodePoints(monicker);
                    field = MATCH_FIELD_MONICKER;
                    score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                }
                if (score == 0 && StringUtils2.isNotBlank(staffDetail)) {
                    sort = 3502;
                    match = toCodePoints(staffDetail);
                    field = MATCH_FIELD_STAFF_DETAIL;
                    score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                }
                if (score == 0 && StringUtils2.isNotBlank(nickname)) {
                    sort = 6002;
                    match = toCodePoints(nickname);
                    field = MATCH_FIELD_NICKNAME;
                    score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                }
                if (score == 0 && StringUtils2.isNotBlank(baiduId)) {
                    sort = 8502;
                    match = toCodePoints(baiduId);
                    score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                    field = MATCH_FIELD_BAIDUID;
                }
                if (score != 0) {
                    // si counts matches, so the third match of a nickname gets 6002 + 2.
                    sort += si;
                    si++;
                    HashMap<String, String> data = new HashMap<>();
                    data.put(KEY_MATCH_TYPE, TYPE_FRIENDS);
                    data.put(KEY_MATCH_KEYWORDS, keyword);
                    data.put(KEY_MATCH_FIELS, field);
                    data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
                    data.put(MATCH_FIELD_ID, String.valueOf(contact.imId));
                    data.put("head_md5", contact.headMd5);
                    data.put(MATCH_FIELD_MONICKER, contact.monicker);
                    data.put(MATCH_FIELD_STAFF_DETAIL, contact.getStaffDetail());
                    data.put(MATCH_FIELD_NICKNAME, contact.nickname);
                    data.put(MATCH_FIELD_BAIDUID, contact.baiduId);
                    data.put("personal_comment", contact.personalComment);
                    data.put("status", String.valueOf(contact.status));
                    data.put("terminal_type", String.valueOf(contact.terminalType));
                    results.add(new SearchSortEntity(score, data, sort));
                    friendSearchCache.add(contact);
                }
            }
            // No limit and no divider row here; success is judged by growth of result, which
            // decides whether the keyword is kept.
            sortAndPutAll(results, result);
            if (result.size() > resultSize) {
                friendSearchKeyword = keyword;
            } else {
                friendSearchKeyword = "";
                friendSearchCache.clear();
            }
        } else {
            friendSearchKeyword = "";
            friendSearchCache.clear();
        }
    }

    /**
     * Plain where search: no assistant, no limit, unvalidated friends kept.
     */
    void searchFriendsByWhere(String keyword,
                              SparseArray<HashMap<String, String>> result, String where, String[] parameters) {
        searchFriendsByWhereWithAssistant(keyword, result, where, parameters, false);
    }

    void searchFriendsByWhereWithAssistant(String keyword,
                              SparseArray<HashMap<String, String>> result, String where, String[] parameters, boolean includeAssistant) {
        matchFriendsByWhere(null, keyword, result, where, parameters, includeAssistant, -1, false);
    }

    //调用的地方有 全局搜索和加为好友等
    public void searchFriendsByWhereLimited(String keyword,
                                     SparseArray<HashMap<String, String>> result, String where, String[] parameters, boolean includeAssistant, int limit) {
        matchFriendsByWhere(null, keyword, result, where, parameters, includeAssistant, limit, false);
    }

    /**
     *
     * @param map 过滤已出现的type_friends id
     * @param keyword
     * @param result
     * @param where
     * @param parameters
     * @param includeAssistant
     * @param limit
     * @param fromEditor
     */
    void matchFriendsByWhere(@Nullable HashMap<String, List<String>> map, String keyword,
                             SparseArray<HashMap<String, String>> result, String where, String[] parameters,
                             boolean includeAssistant, int limit, boolean fromEditor) {
        // An empty keyword returns before matchedFriendIds is cleared, so it keeps the previous
        // matches.
        int len = keyword.length();
        if (len == 0) {
            return;
        }
        if (len > 50) {
            keyword = keyword.substring(0, 50);
        }
        // matchedFriendIds is static and rebuilt on every non-empty call.
        if (matchedFriendIds == null) {
            matchedFriendIds = new HashSet<>();
        } else {
            matchedFriendIds.clear();
        }
        List<Contact2> friends;
        // Cache reuse requires that this method stored it, which keeps matches from
        // matchFriendsList and matchGroupMembers out.
        if (friendSearchCacheByWhere
                && friendSearchKeyword.length() > 0
                && keyword.startsWith(friendSearchKeyword)
                && friendSearchCache.size() > 0) {
            friends = new ArrayList<>(friendSearchCache);
        } else {
            long start = System.currentTimeMillis();
            // Fresh load: stored contacts matching where, then the assistant when asked, then
            // enterprise contacts from ConversationLogic; contains checks, which depend on
            // Contact2.equals, avoid duplicates.
            friends = ContactManager3.getInstance().queryContacts(where, parameters, null);

            //加入小助手
            if (includeAssistant) {
                Contact2 personalAssistant = ContactManager3.getInstance().
                        getContact(2248282820L);
                if (friends == null) {
                    friends = new ArrayList<>();
                }
                if (!friends.contains(personalAssistant)) {
                    friends.add(personalAssistant);
                }
            }
            List<Contact2> enterpriseContact = ConversationLogic.getInstance().getEnterpriseContacts();
            if (enterpriseContact != null && enterpriseContact.size() > 0) {
                if (friends == null){
                    friends = new ArrayList<>();
                }
                for (Contact2 contact2:enterpriseContact) {
                    if (!friends.contains(contact2)) {
                        friends.add(contact2);
                    }
                }
            }
            long sql = System.currentTimeMillis() - start;
            LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends getSQL= " + (sql));
        }
        long start = System.currentTimeMillis();
        if (friends != null && friends.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            len = friends.size();
            int resultSize = result.size();
            friendSearchCache.clear();
            for (int ii = 0, si = 0; ii < len; ii++) {
                Contact2 contact = friends.get(ii);
                long imId = contact.imId;
                // Skipped: the current user, unvalidated contacts when fromEditor is set, and ids
                // already listed under TYPE_FRIENDS in map.
                if (imId == AccountManager.getInstance().getCurrentImid()) {
                    continue;
                }
                if (fromEditor && (!contact.isValidated())) {
                    continue;
                }
                //filter
                if (map != null && map.containsKey(TYPE_FRIENDS) && map.get(TYPE_FRIENDS).contains(String.valueOf(contact.imId))) {
                    continue;
                }
                SearchSortEntity searchSortEntity = matchContact(contact, keyword, si);
                if (searchSortEntity != null) {
                    results.add(searchSortEntity);
                    friendSearchCache.add(contact);
                    if (matchedFriendIds != null) {
                        matchedFriendIds.add(contact.getImid());
                    }
                    si++;
                }
            }

            // sort is the key of the last row put, or 0 if none was put.
            int sort = sortAndPut(results, result, limit);

            long match = System.currentTimeMillis() - start;
            LogUtil.d("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends match= " + (match));
            if (result.size() > resultSize) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_FRIENDS_DIVIDE);
                result.put(1001, hashMap);

                // With a limit and more than 5 matches, a load-more row goes right after the last
                // row. From searchGlobal with limit 5 and 8 matches, 5 rows are put and the paging
                // row takes the last row's key plus 1.
                if (limit > 0 && results.size() > 5) {
                    HashMap<String, String> hashMap1 = new HashMap<>();
                    hashMap1.put(KEY_MATCH_TYPE, TYPE_MATCH_PAGING_END);
                    hashMap1.put(KEY_MATCH_LOAD_MORE_TYPE, KEY_FRIENDS);
                    result.put(sort + 1, hashMap1);
                }
                friendSearchKeyword = keyword;
                // Only a call that added rows lets the next call reuse its matches.
                friendSearchCacheByWhere = true;
            } else {
                friendSearchKeyword = "";
                friendSearchCache.clear();
            }
        } else {
            friendSearchKeyword = "";
            friendSearchCache.clear();
        }
    }

    @Nullable
    public static SearchSortEntity matchContact(Contact2 contact, String keyword, int i) {
        int sort;
        byte[] matchedIndex = new byte[50];
        int[] match;
        // Room for 50 code points plus the terminating 0; matchFriendsByWhere cuts keywords to 50
        // before calling.
        int[] fuzzy = new int[51];
        int count;
        for (count = 0; count < keyword.length(); count++) {
            fuzzy[count] = keyword.codePointAt(count);
        }
        fuzzy[count] = 0;
        String field = "";
        int score = 0;
        String monicker = contact.monicker;
        String nickname = contact.nickname;
        String baiduId = contact.baiduId;
        String staffDetail = contact.getStaffDetail();
        String email = contact.getEmail();
        String phone = contact.getPhone();
        String staffTel = contact.getStaffTel();
        if (StringUtils2.isNotBlank(monicker)) {
            sort = 1002;
            match = toCodePoints(monicker);
            field = MATCH_FIELD_MONICKER;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        } else {
            sort = 0;
        }
        if (score == 0 && StringUtils2.isNotBlank(staffDetail)) {
            sort = 3502;
            match = toCodePoints(staffDetail);
            field = MATCH_FIELD_STAFF_DETAIL;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score == 0 && StringUtils2.isNotBlank(nickname)) {
            sort = 6002;
            match = toCodePoints(nickname);
            field = MATCH_FIELD_NICKNAME;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score == 0 && StringUtils2.isNotBlank(baiduId)) {
            sort = 8502;
            match = toCodePoints(baiduId);
            field = MATCH_FIELD_BAIDUID;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score == 0 && StringUtils2.isNotBlank(email)) {
            sort = 11002;
            match = toCodePoints(email);
            field = MATCH_FIELD_EMAIL;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score == 0 && StringUtils2.isNotBlank(phone)) {
            sort = 13502;
            match = toCodePoints(phone);
            field = MATCH_FIELD_PHONE;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score == 0 && StringUtils2.isNotBlank(staffTel)) {
            sort = 16002;
            match = toCodePoints(staffTel);
            field = MATCH_FIELD_STAFF_TEL;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        }
        if (score != 0) {
            HashMap<String, String> data = new HashMap<>();
            data.put(KEY_MATCH_TYPE, TYPE_FRIENDS);
            data.put(KEY_MATCH_KEYWORDS, keyword);
            data.put(KEY_MATCH_FIELS, field);
            data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
            fillFriendMap(data, contact);
            return new SearchSortEntity(score, data, sort + i);
        }
        return null;
    }

    /**
     * Copies the contact's display fields into the row map as strings; status 6 is shown as 5 for
     * corp members when a user is logged in and EappManager reports offline hidden.
     */
    public static void fillFriendMap(@NonNull HashMap<String, String> data, @NonNull Contact2 contact) {
        data.put(MATCH_FIELD_ID, String.valueOf(contact.imId));
        data.put("head_md5", contact.headMd5);
        data.put(MATCH_FIELD_MONICKER, contact.monicker);
        data.put(MATCH_FIELD_STAFF_DETAIL, contact.getStaffDetail());
        data.put("staff_mobile", contact.getPhone());
        data.put(MATCH_FIELD_STAFF_TEL, contact.getStaffTel());
        data.put("staff_dept", contact.getStaffDept());
        data.put(MATCH_FIELD_EMAIL, contact.getEmail());
        data.put(MATCH_FIELD_NICKNAME, contact.nickname);
        data.put(MATCH_FIELD_BAIDUID, contact.baiduId);
        data.put("personal_comment", contact.personalComment);
        int status = contact.status;
        if (status == 6 && contact.corpMember
                && AccountManager.getInstance().getCurrentUser() != null
                && EappManager.getInstance().isOfflineHidden()) {
            status = 5;
        }
        data.put("status", String.valueOf(status));
        data.put("terminal_type", String.valueOf(contact.terminalType));
    }

    /**
     * Passing -1 lifts the limit, and isMatchAll true also tries names and ids.
     */
    void searchGroupsWithNoMap(String keyword, SparseArray<HashMap<String, String>> result) {
        matchGroupsWithMode(null, keyword, result, -1, true);
    }

    public void matchGroups(@Nullable HashMap<String, List<String>> map, String keyword, SparseArray<HashMap<String, String>> result, int max) {
        matchGroupsWithMode(map, keyword, result, max, true);
    }

    /**
     * Matches up to 200 recent groups from GroupDBUtil plus the group assistant entry when
     * enabled, skipping ids already in map under TYPE_GROUP. Rows go in the group range with a
     * divider at 20002; a load-more row follows when isMatchAll, max > 0 and more than 3 matched.
     */
    public void matchGroupsWithMode(@Nullable HashMap<String, List<String>> map, String keyword, SparseArray<HashMap<String, String>> result,
                            int max, boolean isMatchAll) {
        LogUtil.d("getGlobalSearchResult", "matchAll: " + isMatchAll);
        int len = keyword.length();
        if (len == 0) {
            return;
        }
        if (len > 50) {
            keyword = keyword.substring(0, 50);
        }
        List<Group> groups;
        if (groupSearchKeyword.length() > 0
                && keyword.startsWith(groupSearchKeyword)
                && groupSearchCache.size() > 0) {
            groups = new ArrayList<>(groupSearchCache);
        } else {
            groups = GroupDBUtil.getInstance().getRecentTimedGroups(200);
            // The assistant row is a Group with id 1001 and the assistant title as both name and
            // remark; it is added only on a fresh load.
            if (SettingLogic.getInstance().getSoundSettings().showAssistant) {
                //加入群小助手条目
                Group assistant = new Group();
                assistant.id = 1001L;
                assistant.name = HiApplication.context.getString(R.string.group_assistant_title);
                assistant.remark = HiApplication.context.getString(R.string.group_assistant_title);
                groups.add(assistant);
            }
        }
        if (groups.size() > 0) {
            groupSearchCache.clear();
        }
        if (groups.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            int ii = 0;
            for (int row = 0; row < groups.size(); row++) {
                Group group = groups.get(row);
                if (map != null && map.containsKey(TYPE_GROUP) && map.get(TYPE_GROUP).contains(String.valueOf(group.id))) {
                    continue;
                }
                SearchSortEntity entry = matchGroupWithMode(group, keyword, ii, isMatchAll);
                if (entry != null) {
                    results.add(entry);
                    groupSearchCache.add(group);
                    ii++;
                }
            }
            // maxId is the key of the last group row put, used to place the load-more row just
            // after it.
            int maxId = sortAndPut(results, result, max);
            if (results.size() > 0) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_GROUP_DIVIDE);
                result.put(20002, hashMap);

                if (isMatchAll && max > 0 && results.size() > 3) {
                    HashMap<String, String> hashMap1 = new HashMap<>();
                    hashMap1.put(KEY_MATCH_TYPE, TYPE_MATCH_PAGING_END);
                    hashMap1.put(KEY_MATCH_LOAD_MORE_TYPE, KEY_GROUPS);
                    result.put(maxId + 1, hashMap1);
                }
                groupSearchKeyword = keyword;
            } else {
                groupSearchKeyword = "";
                groupSearchCache.clear();
            }

        } else {
            groupSearchKeyword = "";
            groupSearchCache.clear();
        }
    }

    @Nullable
    public static SearchSortEntity matchGroup(Group group, String keyword, int i) {
        return matchGroupWithMode(group, keyword, i, true);
    }

    @Nullable
    public static SearchSortEntity matchGroupWithMode(Group group, String keyword, int i, boolean isMatchAll) {
        int[] match;
        int sort;
        int[] fuzzy = new int[51];
        int count;
        for (count = 0; count < keyword.length(); count++) {
            fuzzy[count] = keyword.codePointAt(count);
        }
        fuzzy[count] = 0;
        byte[] matchedIndex = new byte[50];
        int score = 0;
        String field = "";
        if (StringUtils2.isNotBlank(group.remark)) {
            sort = 21502;
            match = toCodePoints(group.remark);
            field = MATCH_FIELD_REMARK;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        } else {
            sort = 0;
        }
        if (isMatchAll) {
            if (score == 0 && !group.isFlagQ() && StringUtils2.isNotBlank(group.name)) {
                sort = 23002;
                match = toCodePoints(group.name);
                field = MATCH_FIELD_GROUP_NAME;
                score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
            }

            if (score == 0
                    && ((group.type == 2 && StringUtils2.isNotBlank(String.valueOf(group.id)))
                    || (group.type == 6 && StringUtils2.isNotBlank(String.valueOf(group.aliasId))))) {
                match = toCodePoints(String.valueOf(group.type == 2 ? group.id : group.aliasId));
                score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                field = MATCH_FIELD_ID;
                sort = 24502;
            }
        }
        HashMap<String, String> data = new HashMap<String, String>();
        if (score != 0) {
            data.put(KEY_MATCH_TYPE, TYPE_GROUP);
            data.put(KEY_MATCH_KEYWORDS, keyword);
            data.put(KEY_MATCH_FIELS, field);
            data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
            fillGroupMap(data, group);
            return new SearchSortEntity(score, data, sort + i);
        }
        return null;
    }

    /**
     * Every value is stored as a string, ids and counts through String.valueOf.
     */
    public static void fillGroupMap(HashMap<String, String> data, Group group) {
        data.put(MATCH_FIELD_ID, String.valueOf(group.id));
        data.put("alias_id", String.valueOf(group.aliasId));
        data.put(MATCH_FIELD_REMARK, group.remark);
        data.put(MATCH_FIELD_GROUP_NAME, group.name);
        data.put("head", group.head);
        data.put("bulletin", group.bulletin);
        data.put("type", String.valueOf(group.type));
        data.put("member_count", String.valueOf(group.memberCount));
    }

    void matchPublicAccountsAll(String keyword, SparseArray<HashMap<String, String>> searchResults) {
        matchPublicAccounts(null, keyword, searchResults, -1);
    }

    /**
     * Public accounts: keyword cut to 30, and the cache reused only for a strictly longer keyword
     * that extends the last one, so the same keyword reloads from the database. Rows get a divider
     * at 37002 and, when max > 0 and more than 3 matched, a public load-more row.
     */
    public void matchPublicAccounts(@Nullable HashMap<String, List<String>> map, String keyword, SparseArray<HashMap<String, String>> searchResults, int max) {
        int len = keyword.length();
        if (keyword.length() == 0) {
            return;
        }

        if (len > 30) {
            keyword = keyword.substring(0, 30);
        }
        List<PublicAccount> publics;
        if (publicSearchKeyword != null && publicSearchKeyword.length() > 0
                && keyword.startsWith(publicSearchKeyword)
                && !keyword.equals(publicSearchKeyword)
                && publicSearchCache.size() > 0) {
            publics = new ArrayList<>(publicSearchCache);
        } else {
            publics = PublicAccountDBUtil.getInstance().queryList(null, null, null);
        }

        if (publics != null && publics.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            int size = publics.size();
            int resultSize = searchResults.size();
            publicSearchCache.clear();
            for (int row = 0, ii = 0; row < size; row++) {
                PublicAccount account = publics.get(row);
                if (map != null && map.containsKey(TYPE_PUBLIC) && map.get(TYPE_PUBLIC).contains(String.valueOf(account.getId()))) {
                    continue;
                }
                SearchSortEntity entry = matchPublicAccount(account, keyword, ii);
                if (entry != null) {
                    results.add(entry);
                    publicSearchCache.add(account);
                    ii++;
                }
            }

            int maxId = sortAndPut(results, searchResults, max);
            if (searchResults.size() > resultSize) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_PUBLIC_DIVIDE);
                searchResults.put(37002, hashMap);

                if (max > 0 && results.size() > 3) {
                    HashMap<String, String> hashMap1 = new HashMap<>();
                    hashMap1.put(KEY_MATCH_TYPE, TYPE_MATCH_PAGING_END);
                    hashMap1.put(KEY_MATCH_LOAD_MORE_TYPE, "public");
                    searchResults.put(maxId + 1, hashMap1);
                }
                publicSearchKeyword = keyword;
            } else {
                publicSearchKeyword = "";
                publicSearchCache.clear();
            }
        } else {
            publicSearchKeyword = "";
            publicSearchCache.clear();
        }
    }

    @Nullable
    public static SearchSortEntity matchPublicAccount(PublicAccount account, String keyword, int weight) {
        int sort;
        int[] match;
        byte[] matchedIndex = new byte[30];
        int[] fuzzy = new int[31];
        int count;
        for (count = 0; count < keyword.length(); count++) {
            fuzzy[count] = keyword.codePointAt(count);
        }
        fuzzy[count] = 0;
        int score = 0;
        String field = "";
        String name = account.getName();
        if (StringUtils2.isNotBlank(name)) {
            sort = 38502;
            match = toCodePoints(name);
            field = MATCH_FIELD_NAME;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        } else {
            sort = 0;
        }

        HashMap<String, String> data;
        if (score != 0) {
            data = new HashMap<>();
            data.put(KEY_MATCH_TYPE, TYPE_PUBLIC);
            data.put(KEY_MATCH_KEYWORDS, keyword);
            data.put(KEY_MATCH_FIELS, field);
            data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
            fillPublicAccountMap(data, account);
            return new SearchSortEntity(score, data, sort + weight);
        }
        return null;
    }

    /**
     * Writes the same keys that searchPublicAccountsInDb fills inline.
     */
    public static void fillPublicAccountMap(HashMap<String, String> data, PublicAccount account) {
        data.put("_id", String.valueOf(account.getId()));
        data.put("name", account.getName());
        data.put("head_url", account.getHeadUrl());
        data.put("corp_id", String.valueOf(account.getCorpId()));

    }

    /**
     * Searches accounts stored with corp_id 0 and followed 1 ordered by sort_pinyin, or the cached
     * matches when the keyword strictly extends the last one; every match is put with no limit and
     * a divider at 37002.
     */
    void searchPublicAccountsInDb(String keyword, SparseArray<HashMap<String, String>> searchResults) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        int len = keyword.length();
        if (StringUtils2.isNotBlank(keyword) && keyword.length() < 1) {
            publicSearchKeyword = "";
            publicSearchCache.clear();
            return;
        }
        if (len > 30) {
            keyword = keyword.substring(0, 30);
        }
        List<PublicAccount> publics;
        if (publicSearchKeyword != null && publicSearchKeyword.length() > 0
                && keyword.startsWith(publicSearchKeyword)
                && !keyword.equals(publicSearchKeyword)
                && publicSearchCache.size() > 0) {
            publics = new ArrayList<>(publicSearchCache);
        } else {
            String where = " corp_id=? and followed=?";
            String[] paras = new String[]{"0", "1"};
            publics = PublicAccountDBUtil.getInstance().queryList(where, paras, "sort_pinyin");
        }

        int[] fuzzy = new int[31];
        byte[] matchedIndex = new byte[30];
        int sort = 0;
        int count = 0;
        for (int ii = 0, len1 = keyword.length(); ii < len1; ii++) {
            fuzzy[ii] = keyword.codePointAt(ii);
            count++;
        }

        fuzzy[count] = 0;

        if (publics != null && publics.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            int size = publics.size();
            int resultSize = searchResults.size();
            publicSearchCache.clear();
            for (int row = 0, ii = 0; row < size; row++) {
                PublicAccount account = publics.get(row);
                int score = 0;
                String field = "";
                String name = account.getName();
                if (StringUtils2.isNotBlank(name)) {
                    score = FuzzyMatcher.match(toCodePoints(name), fuzzy, matchedIndex);
                    sort = 38502;
                    field = MATCH_FIELD_NAME;
                }

                if (score != 0) {
                    // ii counts matches, so the third match gets 38502 + 2.
                    sort += ii;
                    ii++;
                    HashMap<String, String> data = new HashMap<>();
                    data.put(KEY_MATCH_TYPE, TYPE_PUBLIC);
                    data.put(KEY_MATCH_KEYWORDS, keyword);
                    data.put(KEY_MATCH_FIELS, field);
                    data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
                    data.put("_id", String.valueOf(account.getId()));
                    data.put("name", account.getName());
                    data.put("head_url", account.getHeadUrl());
                    data.put("corp_id", String.valueOf(account.getCorpId()));

                    results.add(new SearchSortEntity(score, data, sort));
                    publicSearchCache.add(account);
                }
            }
            sortAndPutAll(results, searchResults);
            if (searchResults.size() > resultSize) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(KEY_MATCH_TYPE, TYPE_PUBLIC_DIVIDE);
                searchResults.put(37002, hashMap);
                publicSearchKeyword = keyword;
            } else {
                publicSearchKeyword = "";
                publicSearchCache.clear();
            }
        } else {
            publicSearchKeyword = "";
            publicSearchCache.clear();
        }
    }

    /**
     * 将字符串按码点拆开 存入int数组（最多50个，以0结尾）
     * @param s
     * @return
     */
    public static int[] toCodePoints(String s) {
        final int max = 0x32;
        int[] code = new int[max + 1];
        int c = 0;
        int len = s.length();
        if (len > max) {
            len = max;
        }
        for (int ii = 0; ii < len; ii++) {
            code[ii] = s.codePointAt(ii);
            c++;
        }
        code[c] = 0;
        return code;
    }

    /**
     * 对list进行排序
     * @param arrayList
     * @param result
     * @return 最后一次put的Id编号
     */
    private int sortAndPutAll(ArrayList<SearchSortEntity> arrayList, SparseArray<HashMap<String, String>> result) {
        return sortAndPut(arrayList, result, -1);
    }

    /**
     * 对结果进行排序
     * @param arrayList
     * @param result
     * @param max
     * @return insertedIds 返回最后一次put的Id编号
     */
    public int sortAndPut(ArrayList<SearchSortEntity> arrayList, SparseArray<HashMap<String, String>> result, int max) {
        Collections.sort(arrayList, new Comparator<SearchSortEntity>() {
            public int compare(SearchSortEntity o1, SearchSortEntity o2) {
                return compareEntities(o1, o2);
            }

            public int compareEntities(SearchSortEntity arg0, SearchSortEntity arg1) {
                int result = -1;
                // Null entries sort before non-null ones; equal scores keep list order because
                // Collections.sort is stable.
                if (arg0 == null && arg1 != null) {
                    return -1;
                } else if (arg0 != null && arg1 == null) {
                    return 1;
                } else if (arg0 == null && arg1 == null) {
                    return 0;
                } else if (arg0.sortKey > arg1.sortKey) {
                    result = -1;
                } else if (arg0.sortKey < arg1.sortKey) {
                    result = 1;
                } else if (arg0.sortKey == arg1.sortKey) {
                    result = 0;
                }
                return result;
            }
        });

        SparseArray<HashMap<String, String>> sorted = new SparseArray<HashMap<String, String>>();
        int offset = 1;
        for (SearchSortEntity sse : arrayList) {
            sorted.put(sse.weight + offset, sse.value);
            offset += arrayList.size();
        }
        int beforeSize = result.size();
        int insertedIds = 0;
        // The limit counts new keys in result; a key already present is replaced without raising
        // the size, so it does not count toward max.
        int limit = 0;
        if (max > 0) {
            limit = Math.min(max, arrayList.size());
        } else {
            limit = arrayList.size();
        }
        for (int ii = 0; ii < sorted.size(); ii++) {
            int key = sorted.keyAt(ii);
            HashMap<String, String> value = sorted.valueAt(ii);
            if (key > 0 && value != null) {
                insertedIds = key;
                result.put(key, value);
                if (result.size() - beforeSize >= limit) {
                    break;
                }
            }
        }
        // Returns the last key put, or 0 when nothing was put.
        return insertedIds;
    }

    /**
     * Turns runs of entries equal to 2 into begin-end ranges with an exclusive end, joined by
     * colons, and stops at the first 0 entry. For 1, 2, 2, 1, 2, 0 it gives 1-3:4-5. An empty
     * result is logged as an error.
     */
    public static String buildMatchIndexes(byte[] indexes) {
        StringBuilder sb = new StringBuilder();
        int begin = 0;
        int next = 0;
        int rows = indexes.length;
        for (int ii = 0, len = rows; ii < len; ii++) {
            if (next == 0 && indexes[ii] == 0x2) {
                next = 1;
                begin = ii;
            } else if (next != 0 && indexes[ii] != 0x2) {
                sb.append(begin).append("-").append(ii).append(":");
                next = 0;
            } else if (next != 0 && ii == rows - 1) {
                sb.append(begin).append("-").append(ii + 1).append(":");
            }
            if (indexes[ii] == 0) {
                break;
            }
        }
        if (StringUtils2.isNotBlank(sb.toString())) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        } else {
            LogUtil.e(TAG, "getGlobalSearchFriends match_indexes is null");
        }
        return sb.toString();
    }

    /**
     * Runs matchGroupMembers into a fresh result array and passes it to the callback, which must
     * not be null; on TaskExecutor when async.
     */
    public void searchGroupMembers(final String keyword, final long groupId, final boolean notSelf,
                                   final GlobalSearchCallback callback, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                matchGroupMembers(keyword, groupId, searchResults, notSelf);
                callback.onGlobalSearchResult("", keyword, searchResults);
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Searches one group's members through their contacts, skipping members with no contact and,
     * when notSelf, the one whose orderTag is the current imid. The member remark is tried first
     * and shown in place of the monicker when it matches; then the contact's fields as in
     * matchFriendsList.
     */
    void matchGroupMembers(String keyword, long groupId,
                           SparseArray<HashMap<String, String>> result, boolean notSelf) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        int len = keyword.length();
        if (StringUtils2.isNotBlank(keyword) && keyword.length() < 1) {
            friendSearchKeyword = "";
            memberSearchCache.clear();
            return;
        }
        if (len > 50) {
            keyword = keyword.substring(0, 50);
        }
        List<GroupMember> groupMembers;
        // Shares friendSearchKeyword and friendSearchOwnerId with matchFriendsList, storing
        // groupId as the owner, but keeps matches in memberSearchCache; reuse needs the same
        // groupId and an extending keyword.
        if (friendSearchOwnerId == groupId
                && friendSearchKeyword.length() > 0
                && keyword.startsWith(friendSearchKeyword)
                && memberSearchCache.size() > 0) {
            groupMembers = new ArrayList<>(memberSearchCache);
        } else {
            groupMembers = GroupMemberDBUtil.getInstance().listMembersExcluding(groupId, null);
            friendSearchOwnerId = groupId;
        }
        // Keeps matchFriendsByWhere from reusing the shared keyword with its own cache.
        friendSearchCacheByWhere = false;
        int[] fuzzy = new int[51];
        byte[] matchedIndex = new byte[50];
        int sort = 0;
        int count = 0;
        for (int ii = 0, len1 = keyword.length(); ii < len1; ii++) {
            fuzzy[ii] = keyword.codePointAt(ii);
            count++;
        }
        fuzzy[count] = 0;

        if (groupMembers != null && groupMembers.size() > 0) {
            ArrayList<SearchSortEntity> results = new ArrayList<>();
            int size = groupMembers.size();
            int resultSize = result.size();
            memberSearchCache.clear();
            for (int row = 0, ii = 0; row < size; row++) {
                GroupMember groupMember = groupMembers.get(row);
                Contact2 contact = groupMember.friends;
                if (contact == null) {
                    continue;
                }
                if (notSelf) {
                    if (groupMember.orderTag == AccountManager.getInstance().getCurrentImid()) {
                        continue;
                    }
                }
                int score = 0;
                String field = "";
                int[] match;
                boolean hasGroupMemberRemark = false;
                String remark = groupMember.remark;
                // The remark uses the monicker base 1002, so remark and monicker matches share the
                // top of the friend range.
                if (StringUtils2.isNotBlank(remark)) {
                    match = toCodePoints(remark);
                    field = MATCH_FIELD_MONICKER;
                    score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                    sort = 1002;
                    if (score > 0) {
                        hasGroupMemberRemark = true;
                    }
                }

                if (score == 0) {
                    String monicker = contact.monicker;
                    String nickname = contact.nickname;
                    String baiduId = contact.baiduId;
                    String staffDetail = contact.getStaffDetail();

                    if (StringUtils2.isNotBlank(monicker)) {
                        sort = 1002;
                        match = toCodePoints(monicker);
                        field = MATCH_FIELD_MONICKER;
                        score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                    }
                    if (score == 0 && StringUtils2.isNotBlank(staffDetail)) {
                        sort = 3502;
                        match = toCodePoints(staffDetail);
                        field = MATCH_FIELD_STAFF_DETAIL;
                        score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                    }
                    if (score == 0 && StringUtils2.isNotBlank(nickname)) {
                        sort = 6002;
                        match = toCodePoints(nickname);
                        field = MATCH_FIELD_NICKNAME;
                        score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
                    }
                    if (score == 0 && StringUtils2.isNotBlank(baiduId)) {
                        score = FuzzyMatcher.match(toCodePoints(baiduId), fuzzy, matchedIndex);
                        sort = 8502;
                        field = MATCH_FIELD_BAIDUID;
                    }
                }
                if (score != 0) {
                    sort += ii;
                    ii++;
                    HashMap<String, String> data = new HashMap<>();
                    data.put(KEY_MATCH_TYPE, TYPE_FRIENDS);
                    data.put(KEY_MATCH_KEYWORDS, keyword);
                    data.put(KEY_MATCH_FIELS, field);
                    data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
                    data.put(MATCH_FIELD_ID, String.valueOf(contact.imId));
                    data.put("head_md5", contact.headMd5);
                    // hasGroupMemberRemark is true only when the remark itself scored.
                    data.put(MATCH_FIELD_MONICKER,
                            hasGroupMemberRemark ? groupMember.remark : contact.monicker);
                    data.put(MATCH_FIELD_STAFF_DETAIL, contact.getStaffDetail());
                    data.put(MATCH_FIELD_NICKNAME, contact.nickname);
                    data.put(MATCH_FIELD_BAIDUID, contact.baiduId);
                    data.put("personal_comment", contact.personalComment);
                    data.put("status", String.valueOf(contact.status));
                    data.put("terminal_type", String.valueOf(contact.terminalType));

                    results.add(new SearchSortEntity(score, data, sort));
                    memberSearchCache.add(groupMember);
                }
            }
            sortAndPutAll(results, result);
            if (result.size() > resultSize) {
                friendSearchKeyword = keyword;
            } else {
                friendSearchKeyword = "";
                memberSearchCache.clear();
            }
        } else {
            friendSearchKeyword = "";
            memberSearchCache.clear();
        }
    }

    /**
     * Up to 500 Hi phone contacts; the callback must not be null.
     */
    public void searchHiPhoneContacts(final String keyword, final GlobalSearchCallback callback, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                int count = 500;
                matchHiPhoneContacts(null, keyword, searchResults, count);
                callback.onGlobalSearchResult("", keyword, searchResults);
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Local phone counterpart, also capped at 500 results; the callback must not be null.
     */
    public void searchLocalPhoneContacts(final String keyword, final GlobalSearchCallback callback, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>(60);
                int count = 500;
                matchLocalPhoneContacts(null, keyword, searchResults, count);
                callback.onGlobalSearchResult("", keyword, searchResults);
            }
        };
        if (async) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Reads the list last loaded by refreshOnlineFriendIds, which is empty before the first load.
     */
    public static boolean isOnlineFriendId(long imId) {
        return onlineFriendIds.contains(imId);
    }

    /**
     * Returns true, and closes the unknown-list step of the login log, only when
     * UnknownContactManager reports 0 unknown contacts for logId; any other count returns false
     * and leaves the step open.
     */
    boolean queryUnknownList(final long logId) {

        LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "[START]begin query_unknown_list " + logId);

            int count = UnknownContactManager.getInstance().getUnknownCount(logId);

            LogUtil.d(TAG, "unknown set :" + count);

            LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "unknown set size:" + count);

            if (count != 0) {
                return false;
            } else{
                LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "[END]query_unknown_list end " + logId);

                LoginLogger.unknownDone = true;
                LoginLogger.flush(logId);
                return true;
            }
    }

    /**
     * The default shown is initName followed by the imId, so user and 42 give user42; the binder
     * then waits for the contact through queryContactForBinder.
     */
    public void bindAvatarName(SimpleDraweeView imageView, TextView textView, long imId, String initName) {
        final String defaultName = initName + imId;
        AvatarNameBinder avatarNameBinder = new AvatarNameBinder(imageView, textView, defaultName, imId);
        getInstance().queryContactForBinder(avatarNameBinder, imId);
    }

    /**
     * Queries one contact at level 11 and registers callback under its imId; onResponse saves the
     * reply and calls bindContact. A second call for the same imId before the reply replaces the
     * earlier callback.
     */
    public void queryContactForBinder(ContactBinder callback, long imId) {
            List<Contact2> contacts = new ArrayList<>();
            Contact2 contact = new Contact2();
            contact.imId = imId;
            contacts.add(contact);
            ContactQueryCommand command = new ContactQueryCommand(contacts);
            int seq = NetworkManager.getInstance().send(command);
            unknownQuerySeqs.add(seq);
            getInstance().seqLevel.put(seq, 11);
            luckyMoneyCallbacks.put(imId, callback);
    }

    /**
     * Queries every id in one command but registers callback only under the first id, so
     * onResponse binds at most that contact; null or empty input does nothing.
     */
    public void queryContactsForBinder(ContactBinder callback, List<Long> imIds) {
            if (imIds == null || imIds.isEmpty()) {
                return;
            }
            List<Contact2> contacts = new ArrayList<>();
            for (Long imId : imIds) {
                Contact2 contact = new Contact2();
                contact.imId = imId;
                contacts.add(contact);
            }
            ContactQueryCommand command = new ContactQueryCommand(contacts);
            int seq = NetworkManager.getInstance().send(command);
            unknownQuerySeqs.add(seq);
            getInstance().seqLevel.put(seq, 11);
            luckyMoneyCallbacks.put(imIds.get(0).longValue(), callback);
    }

    /**
     * Builds one FriendGroup per non-null team with members from ContactDao, only validated ones
     * when parameters ask for all friends, counts those online and stores both counts per team id.
     */
    public List<FriendGroup> getFriendGroups(SelectParameters parameters) {
        List<FriendGroup> friendGroups = new ArrayList<>();
        List<Team> teams = TeamManager.getInstance().getTeams();
        if (teams != null) {
            for (Team group : teams) {
                if (group != null) {
                    FriendGroup friendGroup = new FriendGroup();
                    List<Contact2> allMembers = ContactDao.getInstance().listByTeamId(group.teamId);
                    if (parameters != null && parameters.isAllFriends()){
                        if (friendGroup.members == null){
                            friendGroup.members = new ArrayList<>();
                        }
                        for (int index = 0; index < allMembers.size(); index++) {
                            Contact2 contact2 = allMembers.get(index);
                            //只保留已认证的好友
                            if (contact2.isValidated()){
                                friendGroup.members.add(contact2);
                            }
                        }
                    }else {
                        friendGroup.members = allMembers;
                    }
                    int online = 0;
                    for (Contact2 contact : friendGroup.members) {
                        if (contact != null && contact.isOnline()) {
                            online++;
                        }
                    }
                    friendGroup.team = group;
                    // The friend list's adapter reads the rows as contacts.
                    friendGroup.contacts = friendGroup.members;
                    friendGroups.add(friendGroup);
                    // Counts are taken from the filtered members, so with isAllFriends both
                    // exclude unvalidated contacts.
                    int total = friendGroup.members.size();
                    onlineCountByGroup.put(group.teamId, online);
                    totalCountByGroup.put(group.teamId, total);
                }
            }
        }
        return friendGroups;
    }

    void clearOnlineCounts() {
        onlineCountByGroup.clear();
        totalCountByGroup.clear();
    }

    /**
     * Shows the stored display name, or defaultName while the contact is requested through
     * ContactManager3.
     */
    public void showDisplayName(long imid, String defaultName, TextView showView) {
        LogUtil.i(TAG, "showDisplayName:: imid->" + imid + " defaultName->" + defaultName);
        Contact2 contact = ContactManager3.getInstance().getContact(imid);
        if (contact != null) {
            LogUtil.i(TAG, "showDisplayName:: getShowName->" + contact.getDisplayName());
            showView.setText(contact.getDisplayName());
        } else {
            showView.setText(defaultName);
            ContactManager3.getInstance().requestContact(imid);
        }
    }

    /**
     * Like showDisplayName but looks the contact up within groupId; the request made on a miss is
     * the same plain contact request.
     */
    public void showGroupDisplayName(long imid, long groupId, String defaultName, TextView showView) {
        LogUtil.i(TAG, "showGroupDisplayName:: imid->" + imid + " defaultName->" + defaultName);
        Contact2 contact = ContactManager3.getInstance().getGroupContact(imid, groupId);
        if (contact != null) {
            LogUtil.i(TAG, "showGroupDisplayName:: getShowName->" + contact.getDisplayName());
            showView.setText(contact.getDisplayName());
        } else {
            showView.setText(defaultName);
            ContactManager3.getInstance().requestContact(imid);
        }
    }

    @Nullable
    private static SearchSortEntity matchContactEntity(ContactEntity contact, String keyword,
                                                       int weight) {
        int sort = 30002;
        int[] match;
        int[] fuzzy = new int[51];
        int count;
        for (count = 0; count < keyword.length(); count++) {
            fuzzy[count] = keyword.codePointAt(count);
        }
        fuzzy[count] = 0;
        byte[] matchedIndex = new byte[50];
        int score;
        int nameSort;
        String field = "";
        boolean isHiPhone = contact.getType() == 2;
        if (StringUtils2.isNotBlank(contact.getName())) {
            nameSort = isHiPhone ? 30002 : 32502;
            match = toCodePoints(contact.getName());
            field = MATCH_FIELD_NAME;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        } else {
            nameSort = 0;
            score = 0;
        }
        if (score == 0 && contact.getCellphone() != null
                && contact.getCellphone().length > 0 && StringUtils2.isNotBlank(contact.getCellphone()[0])) {
            if (!isHiPhone) {
                sort = 32502;
            }
            match = toCodePoints(contact.getCellphone()[0]);
            field = MATCH_FIELD_PHONE_NUM;
            score = FuzzyMatcher.match(match, fuzzy, matchedIndex);
        } else {
            sort = nameSort;
        }
        if (score != 0) {
            sort += weight;
            HashMap<String, String> data = new HashMap<>();
            data.put(KEY_MATCH_TYPE, isHiPhone ? TYPE_HI_PHONE_CONTACT : TYPE_LOCAL_PHONE_CONTACT);
            data.put(KEY_MATCH_KEYWORDS, keyword);
            data.put(KEY_MATCH_FIELS, field);
            data.put(KEY_MATCH_INDEXS, buildMatchIndexes(matchedIndex));
            fillContactEntityMap(data, contact);
            return new SearchSortEntity(score, data, sort);
        }
        return null;
    }

    /**
     * phone_num is left out when the contact has no numbers.
     */
    static void fillContactEntityMap(@NonNull HashMap<String, String> data, @NonNull ContactEntity contact) {
        data.put("name", contact.getName());
        if (contact.getCellphone() != null && contact.getCellphone().length > 0) {
            data.put("phone_num", contact.getCellphone()[0]);
        }
    }


    /**
     * 数据库中已有的黑名单联系人直接发送，没有的再去请求
     *
     * @param ids
     */
    public void fetchBlacklistContacts(final List<Long> ids) {
        // On TaskExecutor: contacts found in ContactDao are posted together in one
        // GetBlacklistEvent and the rest are requested through ContactManager3.fetchContacts; no
        // event is posted when none is stored.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<Contact2> contacts = new ArrayList<>();
                List<Long> needsFetch = new ArrayList<>();
                for (Long id : ids){
                    Contact2 contact = ContactDao.getInstance().get(id.longValue());
                    //发现数据库中存在直接添加
                    if (contact!=null){
                        contacts.add(contact);
                    }else {
                        needsFetch.add(id);
                    }
                }
                if (!contacts.isEmpty()){
                    HiApplication.getEventBus().post(new GetBlacklistEvent(contacts));
                }
                if (!needsFetch.isEmpty()){
                    ContactManager3.getInstance().fetchContacts(needsFetch);
                }
            }
        });
    }

    /**
     * On 200 the blocked contacts go to the handlers with arg 0 and are saved at level 11; any
     * other code sends the same event with arg -1 and no list.
     */
    private void handleBlacklistQuery(ContactQueryResponse query) {
        if (query.code == 200) {
            ContactDao dao = ContactDao.getInstance();
            final List<Contact2> blocks = query.contacts;

            if (seqLevel.containsKey(query.seq)) {
                seqLevel.remove(query.seq);
            }

            UIEvent.getInstance().sendToHandlers(88, 0, 0, blocks, null);
            LogUtil.i(TAG, "-----------黑名单，入库");

            dao.saveContacts(blocks, 11);

            LogUtil.i(TAG, "-----------好友列表大小:" + blocks.size());
        } else {
            UIEvent.getInstance().sendToHandlers(88, -1, 0, null, null);
        }
    }
}
