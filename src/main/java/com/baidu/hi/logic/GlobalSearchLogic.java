/*
 * Keeps the recent global-search records: it reads them back into search results, stores new ones,
 * trims, updates and deletes them, and reports usage. Reads and writes go through
 * GlobalSearchDBUtil, and inserts, updates and deletes post bus events so listeners can refresh.
 * Records read back by collectRecentResults are tagged source_from_recent, which saveRecordAsync
 * checks so that a recent item picked again is not stored again. Delete and update run on the
 * executor's queue and map a numeric type to the friend, group, topic or public records.
 */
package com.baidu.hi.logic;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.db.GlobalSearchDBUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.search.event.GlobalSearchDataChange;
import com.baidu.hi.search.event.GlobalSearchRecordDeleteEvent;
import com.baidu.hi.search.event.GlobalSearchRecordUpdateEvent;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalSearchLogic {
    private static volatile GlobalSearchLogic instance;

    /**
     * Double-checked lazy creation on the volatile field, locking the class only while the
     * instance is still null.
     */
    public static GlobalSearchLogic getInstance() {
        if (instance == null) {
            synchronized (GlobalSearchLogic.class) {
                if (instance == null) {
                    instance = new GlobalSearchLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 查询记录列表
     */
    public void collectRecentResults(@NonNull HashMap<String, List<String>> idsMap,
                                     @NonNull SparseArray<HashMap<String, String>> dataMapList,
                                     @NonNull String key) {
        List<SearchRecord> recordList = GlobalSearchDBUtil.getInstance().getByKey(key, 3);
        int size = recordList.size();
        // With no records, neither map is touched and no divider is added.
        if (size > 0) {
            HashMap<String, String> dividerMap = new HashMap<>();
            dividerMap.put("match_TYPE", "type_recent_divide");
            // Divider row at key 800; records follow from 802 (i = 0 gives 0 + 1 + 801), so key
            // 801 is never filled here.
            dataMapList.put(800, dividerMap);
            for (int i = 0; i < size; i++) {
                HashMap<String, String> dataMap = recordList.get(i).getParams();
                String matchType = getValueOrEmpty(dataMap, "match_TYPE");
                // A record without match_TYPE stops the whole collection with
                // IllegalArgumentException.
                if (StringUtils2.isEmpty(matchType))
                    throw new IllegalArgumentException("GlobalSearch matchType null, data is dirty");
                String id = resolveRecordId(dataMap);
                // Groups ids by match type without duplicates: two records of the same type and id
                // add that id only once.
                if (idsMap.containsKey(matchType)) {
                    List<String> ids = idsMap.get(matchType);
                    if (!ids.contains(id)) ids.add(id);
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(id);
                    idsMap.put(matchType, ids);
                }
                // Marks the map so saveRecordAsync skips it if it is chosen again.
                dataMap.put("source_from_recent", "true");
                dataMapList.put(i + 1 + 801, dataMap);
            }
        }
    }

    /**
     * 插入或者更新记录
     */
    public void saveRecordAsync(@NonNull final HashMap<String, String> values) {
        // Maps from collectRecentResults carry source_from_recent and are not stored again; any
        // other map is inserted on a worker thread.
        if (!values.containsKey("source_from_recent")) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    insertRecord(values);
                }
            });
        }
    }

    /**
     * 好友列表是否存在
     */
    public boolean hasDuplicate(SearchRecord record) {
        // Precondition: _id must parse as a long, or Long.parseLong throws NumberFormatException.
        long id = Long.parseLong(getValueOrEmpty(record.getParams(), "_id"));
        // True when the friend-id lookup for that id returns at least one entry.
        return GroupMemberDBUtil.getInstance().listFriendIds(id).size() != 0;
    }

    /**
     * 插入数据
     */
    public long insertRecord(@NonNull HashMap<String, String> map) {
        // -1 marks a failed write; only a successful one posts GlobalSearchDataChange.
        long ret = GlobalSearchDBUtil.getInstance().insertOrUpdate(map);
        if (ret != -1) {
            GlobalSearchDataChange dataChange = new GlobalSearchDataChange();
            HiApplication.getEventBus().post(dataChange);
        }
        return ret;
    }

    void trimRecords() {
        long count = GlobalSearchDBUtil.getInstance().count(null, null);
        // Above 100 records the 10 oldest are deleted, so 101 drops to 91; at exactly 100 nothing
        // is deleted.
        if (count > 100L) {
            GlobalSearchDBUtil.getInstance().deleteOldest(10);
        }
    }

    public void deleteRecordAsync(final int type, final long id) {
        TaskExecutor.getInstance().executeInQueue(new Runnable() {
            @Override
            public void run() {
                List<SearchRecord> list = null;
                GlobalSearchDBUtil gsLogic = GlobalSearchDBUtil.getInstance();
                // Types 1 and 4 share the friend records; any type other than 1, 2, 4, 6 or 7
                // leaves list null and posts nothing.
                switch (type) {
                    case 1:
                    case 4:
                        list = gsLogic.takeFriendSearches(id);
                        break;
                    case 2:
                        list = gsLogic.takeGroupSearches(id);
                        break;
                    case 6:
                        list = gsLogic.takeTopicSearches(id);
                        break;
                    case 7:
                        list = gsLogic.takePublicSearches(id);
                        break;
                    default:
                        break;
                }
                if (list != null && !list.isEmpty()) {
                    // Only the first returned record goes into the event.
                    HiApplication.getEventBus().post(new GlobalSearchRecordDeleteEvent(list.get(0)));
                }
            }
        });
    }

    public void updateRecordAsync(final int type, final long id, final Map<String, String> map) {
        TaskExecutor.getInstance().executeInQueue(new Runnable() {
            @Override
            public void run() {
                List<SearchRecord> list = null;
                GlobalSearchDBUtil gsLogic = GlobalSearchDBUtil.getInstance();
                // Same type mapping as deleteRecordAsync; map holds the new values to write.
                switch (type) {
                    case 1:
                    case 4:
                        list = gsLogic.updateFriendMap(id, map);
                        break;
                    case 2:
                        list = gsLogic.updateGroupMap(id, map);
                        break;
                    case 6:
                        list = gsLogic.updateTopicMap(id, map);
                        break;
                    case 7:
                        list = gsLogic.updatePublicMap(id, map);
                        break;
                    default:
                        break;
                }
                if (list != null && !list.isEmpty()) {
                    HiApplication.getEventBus().post(new GlobalSearchRecordUpdateEvent(list.get((0))));
                }
            }
        });
    }

    @NonNull
    public static String getValueOrEmpty(@NonNull HashMap<String, String> map, @NonNull String key) {
        // Both a missing key and a null value give an empty string, so callers need no null check.
        String ret = "";
        if (map.containsKey(key)) {
            ret = map.get(key);
            if (ret == null) ret = "";
        }
        return ret;
    }

    private static String resolveRecordId(HashMap<String, String> dataMap) {
        // Falls back from _id to uid to id, taking the first non-empty value.
        String id = getValueOrEmpty(dataMap, "_id");
        if (StringUtils2.isEmpty(id)) id = getValueOrEmpty(dataMap, "uid");
        if (StringUtils2.isEmpty(id)) id = getValueOrEmpty(dataMap, "id");
        if (StringUtils2.isEmpty(id)) id = "";
        return id;
    }

    public static boolean updateMatchingRecords(Map<String, String> local, Map<String, String> remote) {
        // Returns only what isSameMatch reports for the two maps; nothing is written.
        return GlobalSearchDBUtil.getInstance().isSameMatch(local, remote);
    }

    /**
     * Both report methods send a recent_choice event; this one carries item_num, while
     * reportOption carries opt.
     */
    public static void reportItemCount(int count) {
        JSONObject extInfo = new JSONObject();
        extInfo.put("item_num", count);
        BusinessReport report = new BusinessReport("recent_choice", extInfo);
        ReportManager.getInstance().report(report);
    }

    /**
     * The range 1 to 6 comes from the annotation only; the value is not checked at run time.
     */
    public static void reportOption(@IntRange(from = 1, to = 6) int option) {
        JSONObject extInfo = new JSONObject();
        extInfo.put("opt", option);
        BusinessReport report = new BusinessReport("recent_choice", extInfo);
        ReportManager.getInstance().report(report);
    }
}
