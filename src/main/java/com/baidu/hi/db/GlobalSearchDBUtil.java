/*
 * Keeps one account's recent global-search selections in the SQLite table "globalsearch", one row
 * per keyword, match type, JSON params map and search time. getInstance caches one instance per
 * account in the shared instanceMap. insertOrUpdate looks for an existing row by keyword, type and
 * the type's identifying field inside the stored JSON, and refreshes that row instead of adding a
 * duplicate. The read methods refresh each record's params from current contact, group,
 * public-account, employee or app data, and either deduplicate records or drop those that no
 * longer match. The take* and update*Map methods delete or patch stored rows when the underlying
 * entity changes.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class GlobalSearchDBUtil extends BaseDBUtil {

    private static final String TAG = "global search develop";

    /**
     * Holds the match type, which buildValues fills from the record's title rather than from a
     * separate type field.
     */
    private static final String COL_TYPE = "match_type";

    /**
     * Holds the params map as JSON text; findExisting and queryByMatch search inside it with LIKE
     * patterns.
     */
    private static final String COL_MAP = "map";

    private static final String COL_SEARCH_TIME = "search_time";

    // search keyword that produced the record
    private static final String COL_KEY = "key";

    /**
     * readEntity reads "_id" as the record's primary key, so it must stay in this projection.
     */
    private static final String[] COLUMNS = new String[] { "_id", COL_KEY,
            COL_TYPE, COL_MAP, COL_SEARCH_TIME };

    /**
     * Private so that instances come only from getInstance, which keeps one per account.
     */
    private GlobalSearchDBUtil(final String ouid) {
        super(ouid);

    }

    @Override
    protected Object toEntity(final Cursor c) {
        return readEntity(c);
    }

    @Override
    protected ContentValues toContentValues(final Object value) {
        return buildValues((SearchRecord) value);
    }

    /**
     * The cache key joins the account and the class name, e.g. account "123" gives
     * "123_GlobalSearchDBUtil". When no account is set, nothing is created and checkInstance
     * receives null.
     */
    public static GlobalSearchDBUtil getInstance() {
        GlobalSearchDBUtil instance = null;
        final String ouid = AccountManager.getInstance().getAccount();
        if (ouid != null && !ouid.isEmpty()) {
            final String key = ouid + "_" + GlobalSearchDBUtil.class.getSimpleName();
            instance = (GlobalSearchDBUtil) instanceMap.get(key);
            if (null == instance) {
                // The second lookup inside the lock stops two threads that both missed the first
                // lookup from creating and storing two instances.
                synchronized (GlobalSearchDBUtil.class) {
                    instance = (GlobalSearchDBUtil) instanceMap.get(key);
                    if (null == instance) {
                        instance = new GlobalSearchDBUtil(ouid);
                        instanceMap.put(key, instance);
                    }
                }
            }
        }
        checkInstance(instance, ouid, GlobalSearchDBUtil.class.getSimpleName());
        return instance;
    }

    /**
     * "_id" is not written, so the row id comes from the insert or update call, not from these
     * values.
     */
    protected ContentValues buildValues(final SearchRecord record) {
        final ContentValues values = new ContentValues();
        values.put(COL_KEY, record.getKey());
        values.put(COL_MAP, record.getParamsJson());
        values.put(COL_SEARCH_TIME, record.getTime());
        values.put(COL_TYPE, record.getTitle());
        return values;
    }

    protected SearchRecord readEntity(final Cursor c) {

        final long primaryKey = c.getLong(c.getColumnIndex("_id"));
        final String key = c.getString(c.getColumnIndex(COL_KEY));
        final String matchType = c.getString(c.getColumnIndex(COL_TYPE));
        String map = c.getString(c.getColumnIndex(COL_MAP));
        // A null column becomes an empty string, so the SearchRecord constructor always receives
        // non-null text.
        if (map == null) {
            map = "";
        }
        final long searchTime = c.getLong(c.getColumnIndex(COL_SEARCH_TIME));

        SearchRecord entity = null;
        // Constructor failures are logged and null is returned, so toEntity and findExisting can
        // yield null for a row that does exist. findExisting then treats it as absent.
        try {
            entity = new SearchRecord(primaryKey, key, matchType, map, searchTime);
        } catch (Exception e) {
            LogUtil.e("GlobalSearchDBUtil", "create", e);
        }
        return entity;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTableName() {
        return "globalsearch";
    }

    /**
     * Needs non-empty "match_keywords" and "match_TYPE" entries, otherwise it returns -1 without
     * touching the table. It returns the new row id after an insert, the existing id after a
     * successful update, and -1 if either write fails.
     */
    public long insertOrUpdate(@NonNull final HashMap<String, String> hashMap) {
        final String key = GlobalSearchLogic.getValueOrEmpty(hashMap, "match_keywords");
        final String matchType = GlobalSearchLogic.getValueOrEmpty(hashMap, "match_TYPE");
        if (StringUtils2.isEmpty(key) || StringUtils2.isEmpty(matchType)) {
            LogUtil.e(TAG, "insertOrUpdate hey:" + key + ", matchType:" + matchType);
            return -1;
        }

        final long timestamp = System.currentTimeMillis();
        // The identifying field depends on the type, e.g. "type_staffs" uses "uid", so a staff
        // match with uid "42" is found by its "uid":"42" text.
        final String mapKey = getMatchField(matchType);
        final String mapValue = hashMap.get(mapKey);

        SearchRecord existRecord = findExisting(key, matchType, mapKey, mapValue);
        if (existRecord == null) {
            // Id 0 marks a record that has no row yet; insertReturningId supplies the real id.
            existRecord = new SearchRecord(0, key, matchType, hashMap, timestamp);

            final long insertId = insertReturningId(existRecord);
            if (insertId == -1) {
                LogUtil.e("global search develop", "insertOrUpdate failed line -1");
            }
            return insertId;
        } else {
            // The params are replaced wholesale and the time is bumped, so a repeated selection
            // moves back to the top of the recent lists.
            existRecord.setParams(hashMap);
            existRecord.setTime(timestamp);
            final boolean isRefreshed = updateWithId(existRecord, existRecord.getId());
            if (isRefreshed) {
                return existRecord.getId();
            }
        }

        return -1;
    }

    public void clear() {
        clearAll();
    }

    /**
     * Reads at most the 30 newest rows, and filterRecent then cuts them down to at most 8 distinct
     * matches.
     */
    public List<SearchRecord> getRecentSearches() {
        final List<SearchRecord> list = queryList(null, null,
                COL_SEARCH_TIME + " desc", "30");
        if (list.size() == 0) {
            return Collections.emptyList();
        } else {
            return filterRecent(list);
        }
    }

    /**
     * Same as getRecentSearches but limited to rows whose match type is "type_eapp".
     */
    public List<SearchRecord> getRecentEappSearches() {
        final List<SearchRecord> list = queryList(COL_TYPE + "=?", new String[] {
                        "type_eapp" },
                COL_SEARCH_TIME + " desc", "30");
        if (list.size() == 0) {
            return Collections.emptyList();
        } else {
            return filterRecent(list);
        }
    }

    /**
     * Rows arrive newest first, so the first copy of each match is the newest and later duplicates
     * are skipped. Only kept records decrement count. For example, if rows 1 and 2 are the same
     * friend, row 2 is skipped and the loop keeps going until 8 records are kept or the rows run
     * out.
     */
    private List<SearchRecord> filterRecent(final List<SearchRecord> list) {
        int count = 8;
        final List<SearchRecord> resultList = new ArrayList<>();
        for (final SearchRecord SearchRecord : list) {
            final SearchRecord sameMatch = findSameMatch(resultList, SearchRecord.getParams());
            if (sameMatch == null) {
                // Only records that are kept are refreshed, and their params maps are changed in
                // place.
                refreshEntity(SearchRecord);
                resultList.add(SearchRecord);
                count--;
            }

            if (count <= 0) {
                break;
            }
        }

        return resultList;
    }

    /**
     * For friends, staff, groups and public accounts, this looks up the current entity by the id
     * stored in params and copies fresh display fields into the same map. Other types are left as
     * stored. The id text goes through Long.parseLong, so a missing or non-numeric value throws
     * NumberFormatException.
     */
    private void refreshEntity(final SearchRecord SearchRecord) {
        if ("type_friends".equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final Contact2 contact = ContactManager3.getInstance().getContact(id);
            if (contact != null) {
                ContactLogic.fillFriendMap(SearchRecord.getParams(), contact);
            } else {
                LogUtil.e(TAG, "friend type recode sync error, not found");
            }
        } else if ("type_staffs"
                .equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "uid"));
            // Staff records only get their "name" updated, and only when the employee is found.
            final EmployeeEntity employee = AppNotifyLogic.getInstance().getEmployee(id);
            if (employee != null) {
                SearchRecord.getParams().put("name", employee.getName());
            }
        } else if ("type_groups"
                .equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final Group group = GroupLogic.getInstance().findGroup(id);
            if (group != null) {
                ContactLogic.fillGroupMap(SearchRecord.getParams(), group);
            }
        } else if ("type_public"
                .equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedAccount(
                    id);
            if (publicAccount != null) {
                ContactLogic.fillPublicAccountMap(SearchRecord.getParams(), publicAccount);
            }
        }
    }

    /**
     * The limit is applied in SQL before records are filtered, so fewer than limit records can
     * come back. Records dropped by refreshMatch are removed from the returned list only; their
     * rows stay in the table.
     */
    public List<SearchRecord> getByKey(final String key, final int limit) {
        final List<SearchRecord> list = queryList(COL_KEY + "=?", new String[] {key},
                COL_SEARCH_TIME + " desc", String.valueOf(limit));

        final Iterator<SearchRecord> it = list.iterator();
        SearchRecord SearchRecord;
        while (it.hasNext()) {
            SearchRecord = it.next();
            final boolean isRefreshed = refreshMatch(SearchRecord);
            if (!isRefreshed) {
                it.remove();
            }
        }

        return list;
    }

    /**
     * The keyword comes from the "match_keywords" entry in params, not from the key column.
     * Friends, groups, search groups, public accounts and apps are matched again against that
     * keyword using current data, and a hit replaces the params with the new match map. Meetings
     * are always kept unchanged. Any other type returns false, so getByKey drops it.
     */
    private boolean refreshMatch(final SearchRecord SearchRecord) {
        final String key = GlobalSearchLogic
                .getValueOrEmpty(SearchRecord.getParams(), "match_keywords");
        if ("type_friends".equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final Contact2 contact = ContactManager3.getInstance().getContact(id);
            if (contact != null) {
                final ContactLogic.SearchSortEntity data = ContactLogic
                        .matchContact(contact, key, 0);
                if (data != null) {
                    SearchRecord.setParams(data.value);
                    return true;
                }
            }
        } else if ("type_groups"
                .equals(SearchRecord.getTitle()) ||
                "type_search_groups"
                        .equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final Group group = GroupLogic.getInstance().findGroup(id);
            if (group != null) {
                final ContactLogic.SearchSortEntity data = ContactLogic
                        .matchGroup(group, key, 0);
                if (data != null) {
                    SearchRecord.setParams(data.value);
                    return true;
                }
            }
        } else if ("type_public"
                .equals(SearchRecord.getTitle())) {
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "_id"));
            final PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedAccount(
                    id);
            if (publicAccount != null) {
                final ContactLogic.SearchSortEntity data = ContactLogic
                        .matchPublicAccount(publicAccount, key, 0);
                if (data != null) {
                    SearchRecord.setParams(data.value);
                    return true;
                }
            }
        } else if ("type_eapp"
                .equals(SearchRecord.getTitle())) {
            // App records use "id" rather than "_id", which is the same field getMatchField uses
            // for "type_eapp".
            final long id = Long.parseLong(GlobalSearchLogic
                    .getValueOrEmpty(SearchRecord.getParams(), "id"));
            final EappEntity app = EappAgentRepository.getInstance().get(id);
            if (app != null) {
                final byte[] config = EappConfig.findMatch(key, app);
                if (config != null) {
                    SearchRecord.setParams(EappConfig.buildMatchMap(app, key, config));
                    return true;
                }
            }
        } else if ("type_meetings"
                    .equals(SearchRecord.getTitle())) {
            return true;
        }

        return false;
    }

    /**
     * Deletes the needDeleteCount rows with the smallest search_time, e.g. 5 removes the five
     * oldest rows. endTransaction runs in finally, so if execSQL throws before
     * setTransactionSuccessful, the transaction ends without being marked successful.
     */
    public void deleteOldest(final int needDeleteCount) {
        try {
            getDatabase().beginTransaction();
            final String sql = "delete from " + getTableName() + " where _id in (" +
                    "select _id from " + getTableName()
                    + " order by " + COL_SEARCH_TIME
                    + " limit " + needDeleteCount + ")";
            getDatabase().execSQL(sql);
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void clearEappSearches() {
        deleteWhere(COL_TYPE + "=?", new String[] { "type_eapp" });
    }

    /**
     * Any type not listed, such as friends, groups, public accounts or topics, is identified by
     * "_id". Both phone-contact types are identified by "name".
     */
    @NonNull
    private String getMatchField(@NonNull final String matchType) {
        final String matchField;
        switch (matchType) {
            case "type_staffs":
                matchField = "uid";
                break;
            case "type_local_phone_contact":
            case "type_hi_phone_contact":
                matchField = "name";
                break;
            case "type_eapp":
                matchField = "id";
                break;
            default:
                matchField = "_id";
                break;
        }
        return matchField;
    }

    /**
     * The pattern expects the serialized JSON to hold the field as "field":"value" with no space
     * after the colon, e.g. %"_id":"7"%. The closing quote keeps "7" from also matching "70". If
     * several rows match, the newest one is returned.
     */
    private SearchRecord findExisting(final String key, final String matchType, final String matchField, final String mapValue) {
        final Cursor cursor = queryCursor(COL_KEY + "=? and "
                + COL_TYPE + "=? and " + COL_MAP + " like ?",
                new String[] { key, matchType, "%\"" + matchField + "\":\"" + mapValue + "\"%" },
                COL_SEARCH_TIME + " desc");
        final SearchRecord existRecord;
        if (cursor != null && cursor.moveToFirst()) {
            existRecord = readEntity(cursor);
        } else {
            existRecord = null;
        }
        // The entity is built before the cursor is closed, so closing here does not affect the
        // returned record.
        closeCursor(cursor);
        return existRecord;
    }

    @NonNull
    private List<SearchRecord> queryByMatch(final String matchType, final String id) {
        final String matchField = getMatchField(matchType);
        final Cursor cursor = queryCursor(COL_TYPE + "=? and "
                + COL_MAP + " like '%\"" + matchField + "\":\"" + id + "\"%'",
                new String[]{matchType}, COL_SEARCH_TIME + " desc");
        return toList(cursor);
    }

    @NonNull
    private List<SearchRecord> removeByMatch(final String matchType, final long id) {
        final List<SearchRecord> list = queryByMatch(matchType, Long.toString(id));
        if (list.size() > 0) {
            final long[] ids = new long[list.size()];
            for (int idx = 0; idx < list.size(); idx++) {
                ids[idx] = list.get(idx).getId();
            }
            deleteByIds(ids);
        }
        return list;
    }

    @NonNull
    public List<SearchRecord> takeGroupSearches(final long id) {
        return removeByMatch("type_groups", id);
    }

    @NonNull
    public List<SearchRecord> takeTopicSearches(final long id) {
        return removeByMatch("type_topics", id);
    }

    @NonNull
    public List<SearchRecord> takeFriendSearches(final long id) {
        return removeByMatch("type_friends", id);
    }

    @NonNull
    public List<SearchRecord> takePublicSearches(final long id) {
        return removeByMatch("type_public", id);
    }

    @NonNull
    private List<SearchRecord> updateMapByMatch(@NonNull final String matchType, final long id,
                                                @NonNull final Map<String, String> data) {
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SearchRecord> list = queryByMatch(matchType, Long.toString(id));
        if (list.size() > 0) {
            final List<ContentValues> values = new ArrayList<>();
            final long[] ids = new long[list.size()];
            for (int idx = 0; idx < list.size(); idx++) {
                final SearchRecord type = list.get(idx);
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    type.getParams().put(entry.getKey(), entry.getValue());
                }

                ContentValues value = new ContentValues();
                value.put(COL_MAP, type.getParamsJson());
                values.add(value);

                ids[idx] = type.getId();
            }
            batchUpdate(values, "_id", ids);
            return list;
        }
        return Collections.emptyList();
    }

    @NonNull
    public List<SearchRecord> updateGroupMap(final long id, final Map<String, String> data) {
        return updateMapByMatch("type_groups", id, data);
    }

    @NonNull
    public List<SearchRecord> updateTopicMap(final long id, final Map<String, String> data) {
        return updateMapByMatch("type_topics", id, data);
    }

    @NonNull
    public List<SearchRecord> updateFriendMap(final long id, final Map<String, String> data) {
        return updateMapByMatch("type_friends", id, data);
    }

    @NonNull
    public List<SearchRecord> updatePublicMap(final long id, final Map<String, String> data) {
        return updateMapByMatch("type_public", id, data);
    }

    /**
     * Two maps match when they have the same non-null "match_TYPE" and equal, non-null values in
     * that type's identifying field. For example, two "type_staffs" maps with uid "5" match. Two
     * "type_friends" maps that both lack "_id" do not.
     */
    public boolean isSameMatch(@Nullable final Map<String, String> hashMap1,
                               @Nullable final Map<String, String> hashMap2) {
        if (hashMap1 == null || hashMap2 == null) {
            return false;
        }

        final String type1 = hashMap1.get("match_TYPE");
        final String type2 = hashMap2.get("match_TYPE");
        if (type1 == null || !type1.equals(type2)) {
            return false;
        }

        final String matchId = getMatchField(type1);
        final String id1 = hashMap1.get(matchId);
        final String id2 = hashMap2.get(matchId);
        return id1 != null && id1.equals(id2);
    }

    @Nullable
    private SearchRecord findSameMatch(@NonNull final List<SearchRecord> list,
                                       @NonNull final Map<String, String> hashMap) {
        for (final SearchRecord search: list) {
            if (isSameMatch(search.getParams(), hashMap)) {
                return search;
            }
        }
        return null;
    }

}
