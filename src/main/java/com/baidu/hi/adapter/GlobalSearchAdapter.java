/*
 * Backs a global search result list whose rows are string maps in an int-keyed SparseArray, so
 * rows appear in ascending key order and the key a producer picks decides where a row lands. A
 * row's "match_TYPE" value picks its view type; a null row or an unknown type is drawn as a
 * section header. Update methods build a shallow copy, merge or replace key ranges, swap the copy
 * in, post a count-change event and notify the list. getView sends each position to a builder for
 * its row kind, which reuses a recycled view only when its holder reports the same type.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GlobalSearchEappActivity;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.bean.event.GlobalSearchUiCountChangeEvent;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.db.EappClassCache;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.DownloadTask;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.search.logic.HighlightUtil;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most rows are inflated with a null root, so the root's layout_* attributes from XML are ignored;
 * the suppression silences the lint warning for those calls.
 */
@SuppressLint("InflateParams")
public class GlobalSearchAdapter extends BaseAdapter {

    /**
     * Receives row clicks and download-button clicks from eapp rows. Those handlers are only wired
     * inside GlobalSearchEappActivity with eapps enabled, and they call this field directly, so it
     * must be set before such rows can be clicked.
     */
    OnEappActionListener eappListener;

    /**
     * Live rows. Position n is valueAt(n), the n-th smallest key, not key n. A null value is a
     * header row. Each replacing method clears the previous array before swapping, so any outside
     * holder of the old instance sees it emptied.
     */
    SparseArray<HashMap<String, String>> items;

    /**
     * Used for inflation, resources, dialogs and starting screens. When it is a
     * GlobalSearchEappActivity, eapp rows gain the download area and the eapp header shows a match
     * count.
     */
    final Context context;

    /**
     * Flag drawn to the right of group and chat names when a corpId is positive; one instance is
     * shared by every row that shows it.
     */
    private final Drawable flagDrawable;

    /**
     * Must use the same format as DateUtil.formatTime(..., "yyyy-MM-dd") for file rows to match
     * it; it and the two fields below are computed once in the constructor, so relative labels
     * follow the day the adapter was built.
     */
    private final String today;

    /**
     * Matched against a file's creation day to show the yesterday label instead of a date.
     */
    private final String yesterday;

    /**
     * Matched against a file's creation day to show the day-before-yesterday label.
     */
    private final String dayBeforeYesterday;

    /**
     * Built once from context and reused for every row inflation.
     */
    private final LayoutInflater mInflater;

    /**
     * When true, friend rows show the status icon and pass the row's real status to
     * bindFriendHead, so inactive statuses dim the avatar; when false the icon is hidden and
     * status 1 is passed.
     */
    private boolean showStatus = true;

    /**
     * Only the call button on friend rows reads this; staff, meeting and phone-contact rows ignore
     * it.
     */
    private boolean hideActions = false;

    /**
     * When false, call dialogs leave out the direct phone-number entry and the save-contact entry,
     * keeping the in-app call and the optional transfer.
     */
    boolean showMenuItems = true;

    /**
     * One ARGB value parsed once and used for every match span in every row kind.
     */
    private final int highlightColor = Color.parseColor("#007aff");

    /**
     * Keeps the caller's array itself, not a copy, so a later update that clears the old array
     * also empties the caller's instance.
     */
    public GlobalSearchAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        flagDrawable = this.context.getResources().getDrawable(R.drawable.e_flag_icon);
        // setCompoundDrawables draws with the drawable's current bounds, which start as zero, so
        // the flag would not show without setting them here.
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        today = DateUtil.getToday();
        yesterday = DateUtil.getYesterday();
        dayBeforeYesterday = DateUtil.getDayBeforeYesterday();
        mInflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    /**
     * Takes effect on the next bind; nothing is notified here, so visible rows keep their button
     * state until redrawn.
     */
    public void setHideActions(final boolean hide) {
        hideActions = hide;
    }

    /**
     * Must be called before eapp rows in GlobalSearchEappActivity can be clicked.
     */
    public void setEappListener(final OnEappActionListener listener) {
        this.eappListener = listener;
    }

    /**
     * Read each time a call dialog is built, so it applies to dialogs opened after the change.
     */
    public void setShowMenuItems(final boolean show) {
        showMenuItems = show;
    }

    /**
     * Makes data the live rows while carrying over selected entries from the current rows: keys
     * 18502 to 18551, 41503 to 41507, 40002 to 40011, the single key 37002, and 38502 to 38504. A
     * current entry wins over data's entry at the same key, because SparseArray.append acts like
     * put when the key is not above the last one. Null (header) entries in those ranges are not
     * carried over. data becomes the live array, so the caller should not keep using it.
     */
    public synchronized void restoreItems(final SparseArray<HashMap<String, String>> data) {
        SparseArray<HashMap<String, String>> originItems = copyItems();
        if (originItems != null) {
            // Example: a current row at key 18505 is copied into data at 18505, replacing whatever
            // data held there; a missing key 18506 copies nothing.
            for (int i = 0; i < 50; i++) {
                HashMap<String, String> item = originItems.get(i + 18502);
                if (item != null) {
                    data.append(i + 18502, item);
                }
            }
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> item = originItems.get(i + 41503);
                if (item != null) {
                    data.append(i + 41503, item);
                }
            }
            for (int i = 0; i < 10; i++) {
                HashMap<String, String> item = originItems.get(i + 40002);
                if (item != null) {
                    data.append(i + 40002, item);
                }
            }
            HashMap<String, String> item = originItems.get(37002);
            if (item != null) {
                data.append(37002, item);
            }
            for (int i = 0; i < 3; i++) {
                HashMap<String, String> rangeItem = originItems.get(i + 38502);
                if (rangeItem != null) {
                    data.append(i + 38502, rangeItem);
                }
            }
        }
        // Clearing the old array after copying leaves the new array untouched, since it has its
        // own storage, but empties any outside reference to the old instance.
        if (items != null) {
            items.clear();
        }
        // The event goes out only after items points at the new array, so a listener that queries
        // this adapter sees the new rows.
        items = data;
        postCountChangeEvent();
        notifyDataSetChanged();
    }

    /**
     * Replaces the eapp slice starting at key 40002 with data, which must key its entries
     * consecutively from 40002. For each i below data.size(), key 40002 + i is removed from the
     * copy and refilled from data when present. Example: data holding 40002, 40003 and 40004
     * replaces those three keys, while an older row at 40005 survives. Null or empty data returns
     * without changes.
     */
    public synchronized void onEappDataChanged(final SparseArray<HashMap<String, String>> data) {
        LogUtil.i("GlobalSearchAdapter", "EAPPSearch::notifyEappDataChange:: ");
        if (data == null || data.size() == 0) {
            return;
        }
        final int cutSize = data.size();
        final SparseArray<HashMap<String, String>> originItems = copyItems();
        if (cutSize == 0) {
            originItems.remove(40002);
        }
        // With no current rows, copyItems returns null, the loop is skipped, and items stays null
        // after the swap.
        if (originItems != null) {
            for (int i = 0; i < cutSize; i++) {
                HashMap<String, String> item = data.get(i + 40002);
                // Removing before re-adding drops a key that data lacks instead of leaving a stale
                // row; append then puts the entry back in key order.
                originItems.remove(i + 40002);
                if (item != null) {
                    originItems.append(i + 40002, item);
                }
            }
        }
        if (items != null) {
            items.clear();
        }
        items = originItems;
        postCountChangeEvent();
        notifyDataSetChanged();
    }

    /**
     * Merges data into the current rows key by key with put: matching keys are replaced and new
     * keys inserted in order, whatever their values. Null values in data are skipped, so they
     * never turn a row into a header. The swap, event and notify happen even when data is null or
     * empty.
     */
    public synchronized void onRoamMsgDataChanged(final SparseArray<HashMap<String, String>> data) {
        final SparseArray<HashMap<String, String>> originItems = copyItems();
        if (originItems != null && data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                int key = data.keyAt(i);
                HashMap<String, String> roamMsgInfo = data.get(key);
                LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgDataChange::roamMsgInfo->" + roamMsgInfo);
                if (roamMsgInfo != null) {
                    originItems.put(key, roamMsgInfo);
                }
            }
        }
        if (items != null) {
            items.clear();
        }
        items = originItems;
        postCountChangeEvent();
        notifyDataSetChanged();
    }

    /**
     * Fills display data on chat-history rows at keys 41503 to 41507 whose "gid" equals group.id:
     * corpId is written when the group's is nonzero, head and name only when the row lacks those
     * keys. Returns true on the first match, false when group is null or nothing matches.
     * copyItems shares the row maps, so these writes reach the live rows; the caller still has to
     * notify to redraw, as onListsChanged does.
     */
    public synchronized boolean onGroupChanged(final Group group) {
        if (group == null) {
            return false;
        }
        final SparseArray<HashMap<String, String>> originItems = copyItems();
        if (originItems != null) {
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> roamMsgInfo = originItems.get(i + 41503);
                if (roamMsgInfo == null) {
                    continue;
                }
                String gId = roamMsgInfo.get("gid");
                // An empty gid is skipped before parsing; a non-empty gid must be numeric text,
                // since Long.parseLong throws otherwise.
                if (!TextUtils.isEmpty(gId) && Long.parseLong(gId) == group.id) {
                    LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgGroupDataChange::找到了");
                    if (group.corpId != 0) {
                        roamMsgInfo.put("corpId", String.valueOf(group.corpId));
                    }
                    // containsKey decides, not emptiness: a row that already has the key keeps its
                    // value even if that value is empty.
                    if (!roamMsgInfo.containsKey("head")) {
                        roamMsgInfo.put("head", group.head);
                    }
                    if (!roamMsgInfo.containsKey("name")) {
                        roamMsgInfo.put("name", group.getDisplayName());
                    }
                    originItems.put(i + 41503, roamMsgInfo);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as onGroupChanged over the same five keys, but for rows keyed by "suid", matched
     * against the contact's imId; name and head are filled only when absent. Returns true on the
     * first match.
     */
    public synchronized boolean onContactChanged(final Contact2 contact2) {
        if (contact2 == null) {
            return false;
        }
        final SparseArray<HashMap<String, String>> originItems = copyItems();
        if (originItems != null) {
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> roamMsgInfo = originItems.get(i + 41503);
                if (roamMsgInfo == null) {
                    continue;
                }
                String suid = roamMsgInfo.get("suid");
                if (!TextUtils.isEmpty(suid) && Long.parseLong(suid) == contact2.imId) {
                    LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgDoubleDataChange::找到了");
                    if (!roamMsgInfo.containsKey("name")) {
                        roamMsgInfo.put("name", contact2.getChatName());
                    }
                    if (!roamMsgInfo.containsKey("head")) {
                        roamMsgInfo.put("head", contact2.getChatHead());
                    }
                    originItems.put(i + 41503, roamMsgInfo);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies every contact and group to the chat-history rows, then empties both input lists, so
     * callers hand those lists over. A single notifyDataSetChanged covers all updates because the
     * per-item methods do not notify. No count event is posted: these updates only change fields
     * inside existing rows.
     */
    public synchronized void onListsChanged(final List<Contact2> contacts2, final List<Group> groups) {
        if (contacts2 != null && contacts2.size() > 0) {
            for (int i = 0; i < contacts2.size(); i++) {
                onContactChanged(contacts2.get(i));
            }
            contacts2.clear();
        }
        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                onGroupChanged(groups.get(i));
            }
            groups.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the live array in place and keeps the same instance; unlike setItems it posts no
     * count event.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Adopts the caller's array as the live rows. The previous array is cleared first, so passing
     * the instance that is already live would empty it before it is kept.
     */
    public void setItems(final SparseArray<HashMap<String, String>> items) {
        if (this.items != null) {
            this.items.clear();
        }
        this.items = items;
        postCountChangeEvent();
        notifyDataSetChanged();
    }

    /**
     * Gives the same answer as getCount() == 0, with a null array counting as empty.
     */
    public boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    private int getSize() {
        return items == null ? 0 : items.size();
    }

    /**
     * A row's bottom line shows unless the row is last or the next row is a header or the
     * chat-history tail. Example: with five rows, position 4 hides it; position 1 hides it when
     * position 2 is a null row.
     */
    private boolean shouldShowDivider(final int position) {
        return position != getSize() - 1 && getItemViewType(position + 1) != TYPE_SEPARATOR
                && getItemViewType(position + 1) != TYPE_ROAM_MSG_DIVIDER_END_TYPE;
    }

    /**
     * Only position 0 hides the header's top gap view.
     */
    private boolean isNotFirst(final int position) {
        return position > 0;
    }

    /**
     * Clears keys 18502 to 18551 and writes results; see replaceRange for the ownership rules.
     */
    public synchronized void setFriendResults(final SparseArray<HashMap<String, String>> results) {
        replaceRange(18502, results);
    }

    /**
     * Clears keys 34002 to 34051 and writes results; see replaceRange.
     */
    public synchronized void setGroupResults(final SparseArray<HashMap<String, String>> results) {
        replaceRange(34002, results);
    }

    /**
     * Deletes the 50 keys begin to begin + 49 from a copy of the rows, then puts every entry of
     * results under its own key. results should key within that window, or it also overwrites rows
     * elsewhere. Example: begin 18502 clears 18502 to 18551. results is cleared afterwards, so the
     * caller loses its contents. Null results changes nothing.
     */
    public synchronized void replaceRange(final int begin, final SparseArray<HashMap<String, String>> results) {
        if (results != null) {
            SparseArray<HashMap<String, String>> tempResults = copyItems();
            if (tempResults != null) {
                for (int i = 0; i < 50; i++) {
                    tempResults.delete(begin + i);
                }
            } else {
                // With no current rows, a new array with an initial capacity of 113 is started, so
                // results alone become the rows.
                tempResults = new SparseArray<>(113);
            }
            for (int i = 0; i < results.size(); i++) {
                tempResults.put(results.keyAt(i), results.get(results.keyAt(i)));
            }
            // The copy keeps the map references it was given, so clearing the caller's array does
            // not remove rows.
            results.clear();
            if (items != null) {
                items.clear();
            }
            items = tempResults;
            postCountChangeEvent();
            notifyDataSetChanged();
        }
    }

    /**
     * No fields are set on the event here, so receivers have to read any counts from the adapter
     * or elsewhere.
     */
    private void postCountChangeEvent() {
        final GlobalSearchUiCountChangeEvent counterChangeEvent = new GlobalSearchUiCountChangeEvent();
        HiApplication.getEventBus().post(counterChangeEvent);
    }

    /**
     * Merges results into the current rows with put, replacing matching keys, then clears results.
     * Unlike replaceRange nothing is deleted first. The current rows must be non-null here,
     * because copyItems returns null when there are none.
     */
    public synchronized void addItems(final SparseArray<HashMap<String, String>> results) {
        SparseArray<HashMap<String, String>> tempResults = copyItems();
        for (int i = 0; i < results.size(); i++) {
            tempResults.put(results.keyAt(i), results.get(results.keyAt(i)));
        }
        results.clear();
        if (items != null) {
            items.clear();
        }
        items = tempResults;
        postCountChangeEvent();
        notifyDataSetChanged();
    }

    /**
     * True when key 18502, the first key setFriendResults writes, is present; items must be
     * non-null.
     */
    public boolean hasFriendResults() {
        return items.indexOfKey(18502) >= 0;
    }

    /**
     * Shallow copy: a new SparseArray with the same keys and the same row maps. Edits inside a row
     * map show in both arrays, while adding or removing keys affects only the copy. Returns null
     * when there are no rows.
     */
    public synchronized SparseArray<HashMap<String, String>> copyItems() {
        if (items == null) {
            return null;
        }
        // Copying in index order feeds keys in ascending order, so each put lands at the end of
        // the new array.
        final SparseArray<HashMap<String, String>> originResults = items;
        final SparseArray<HashMap<String, String>> tempResults = new SparseArray<>();
        for (int i = 0; i < originResults.size(); i++) {
            tempResults.put(originResults.keyAt(i), originResults.valueAt(i));
        }
        return tempResults;
    }

    /**
     * Headers and the tail count as rows here.
     */
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null both for a header row and when there are no rows.
     */
    @Override
    public Object getItem(int position) {
        return items == null ? null : items.valueAt(position);
    }

    /**
     * The position is the id, so ids change whenever an update shifts rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * False because header rows are disabled; see isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers, including null rows and unrecognised types, are not clickable; the chat-history
     * tail stays clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SEPARATOR;
    }

    /**
     * Values stored under "match_TYPE" in a row map. getItemViewType maps each result value to its
     * own view type and every *_DIVIDER value to the header type.
     */
    public static final String TYPE_FRIENDS = "type_friends";

    public static final String TYPE_FRIENDS_DIVIDER = "type_friends_divide";

    public static final String TYPE_GROUPS = "type_groups";

    public static final String TYPE_SEARCH_GROUPS = "type_search_groups";

    public static final String TYPE_GROUPS_DIVIDER = "type_groups_divide";

    public static final String TYPE_STAFFS = "type_staffs";

    public static final String TYPE_STAFFS_DIVIDER = "type_staffs_divide";

    public static final String TYPE_PUBLIC = "type_public";

    public static final String TYPE_PUBLIC_DIVIDER = "type_public_divide";

    public static final String TYPE_ROAM_MSG = "type_roam_msg";

    public static final String TYPE_ROAM_MSG_DIVIDER_BEGIN = "type_roam_msg_divide_begin";

    public static final String TYPE_ROAM_MSG_DIVIDER_END = "type_roam_msg_divide_end";

    public static final String TYPE_EAPP = "type_eapp";

    public static final String TYPE_EAPP_DIVIDER = "type_eapp_divide";

    public static final String TYPE_MEETINGS = "type_meetings";

    public static final String TYPE_MEETINGS_DIVIDER = "type_meetings_divide";

    public static final String TYPE_FILE = "type_file";

    public static final String TYPE_HIPHONE_CONTACT = "type_hi_phone_contact";

    public static final String TYPE_HIPHONE_CONTACT_DIVIDER = "type_hi_phone_contact_divide";

    public static final String TYPE_LOCAL_PHONE_CONTACT = "type_local_phone_contact";

    public static final String TYPE_LOCAL_PHONE_CONTACT_DIVIDER = "type_local_phone_contact_divide";

    // --------------------------------------------------------
    //         VIEW TYPE
    // --------------------------------------------------------
    private static final int TYPE_FRIENDS_TYPE = 0;

    private static final int TYPE_GROUPS_TYPE = 1;

    private static final int TYPE_SEARCH_GROUPS_TYPE = 2;

    private static final int TYPE_SEPARATOR = 3;

    private static final int TYPE_STAFFS_TYPE = 4;

    private static final int TYPE_MEETINGS_TYPE = 5;

    private static final int TYPE_PUBLIC_TYPE = 6;

    /**
     * Value 7 is not assigned to any constant; getViewTypeCount still reserves slots 0 through 13.
     */
    private static final int TYPE_ROAM_MSG_TYPE = 8;

    private static final int TYPE_ROAM_MSG_DIVIDER_END_TYPE = 9;

    private static final int TYPE_EAPP_TYPE = 10;

    private static final int TYPE_FILE_TYPE = 11;

    private static final int TYPE_HIPHONE_CONTACT_TYPE = 12;

    private static final int TYPE_LOCAL_PHONE_CONTACT_TYPE = 13;

    /**
     * A null row is a header. Otherwise the row's "match_TYPE" string picks the type; every
     * divider string and any string not listed falls to TYPE_SEPARATOR, which is how all headers
     * are drawn. items must be non-null, and non-null rows must carry "match_TYPE", since
     * switching on a null String throws.
     */
    @Override
    public int getItemViewType(int position) {

        if (items.valueAt(position) == null) {
            return TYPE_SEPARATOR;
        }

        switch (items.valueAt(position).get("match_TYPE")) {

        case TYPE_FRIENDS:
            return TYPE_FRIENDS_TYPE;
        case TYPE_GROUPS:
            return TYPE_GROUPS_TYPE;
        case TYPE_SEARCH_GROUPS:
            return TYPE_SEARCH_GROUPS_TYPE;
        case TYPE_STAFFS:
            return TYPE_STAFFS_TYPE;
        case TYPE_MEETINGS:
            return TYPE_MEETINGS_TYPE;
        case TYPE_PUBLIC:
            return TYPE_PUBLIC_TYPE;
        case TYPE_ROAM_MSG:
            return TYPE_ROAM_MSG_TYPE;
        case TYPE_ROAM_MSG_DIVIDER_END:
            return TYPE_ROAM_MSG_DIVIDER_END_TYPE;
        case TYPE_EAPP:
            return TYPE_EAPP_TYPE;
        case TYPE_FILE:
            return TYPE_FILE_TYPE;
        case TYPE_HIPHONE_CONTACT:
            return TYPE_HIPHONE_CONTACT_TYPE;
        case TYPE_LOCAL_PHONE_CONTACT:
            return TYPE_LOCAL_PHONE_CONTACT_TYPE;
        case TYPE_FRIENDS_DIVIDER:
        case TYPE_GROUPS_DIVIDER:
        case TYPE_STAFFS_DIVIDER:
        case TYPE_ROAM_MSG_DIVIDER_BEGIN:
        case TYPE_MEETINGS_DIVIDER:
        case TYPE_PUBLIC_DIVIDER:
        case TYPE_EAPP_DIVIDER:
        case TYPE_HIPHONE_CONTACT_DIVIDER:
        case TYPE_LOCAL_PHONE_CONTACT_DIVIDER:
        default:
            return TYPE_SEPARATOR;
        }
    }

    /**
     * Counts rows typed TYPE_EAPP for the eapp header text; it scans every row each time that
     * header is bound, and every row map must be non-null.
     */
    private int countEapp() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> map = items.valueAt(i);
            if (map.get("match_TYPE").equals(TYPE_EAPP)) {
                count++;
            }
        }

        return count;
    }

    /**
     * ListView keeps one recycle pool per type, so every value getItemViewType returns, 0 through
     * 13, must stay below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    /**
     * 获取convertView的类型，来判断滑动过程中复用的convertView是否可用
     */
    private int getViewHolderType(View view) {
        // Group and staff holders store the type they were built for because each serves two view
        // types (groups and search groups, staffs and meetings); the other holders serve one type
        // each.
        if (view.getTag() instanceof FriendHolder) {
            return TYPE_FRIENDS_TYPE;
        } else if (view.getTag() instanceof GroupHolder) {
            GroupHolder holder = (GroupHolder) view.getTag();
            return holder.viewType;
        } else if (view.getTag() instanceof SeparatorHolder) {
            return TYPE_SEPARATOR;
        } else if (view.getTag() instanceof StaffHolder) {
            StaffHolder holder = (StaffHolder) view.getTag();
            return holder.viewType;
        } else if (view.getTag() instanceof PublicHolder) {
            return TYPE_PUBLIC_TYPE;
        } else if (view.getTag() instanceof RoamMsgHolder) {
            return TYPE_ROAM_MSG_TYPE;
        } else if (view.getTag() == null) {
            return TYPE_ROAM_MSG_DIVIDER_END_TYPE;
        } else if (view.getTag() instanceof EappHolder) {
            return TYPE_EAPP_TYPE;
        } else if (view.getTag() instanceof FileHolder) {
            return TYPE_FILE_TYPE;
        }

        // Any other tag, including TailHolder and PhoneContactHolder, returns -1, which matches no
        // view type, so the caller inflates a fresh row.
        return -1;
    }

    /**
     * A null divider is allowed; tail, file and phone-contact rows pass null because their holders
     * keep no divider.
     */
    private void updateDivider(final View divider, final int position) {
        if (divider != null) {
            if (shouldShowDivider(position)) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * item个人列表
     */
    private View getFriendView(int viewType, int position, View convertView) {
        // The recycled view is reused only when its holder reports this view type; otherwise a new
        // row is inflated and its children cached in a new holder set as the tag. The other row
        // builders follow the same pattern.
        FriendHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (FriendHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new FriendHolder();
            convertView = mInflater.inflate(R.layout.global_search_friend_list_item, null);
            holder.head = convertView.findViewById(R.id.friend_head);
            holder.statusIcon = convertView.findViewById(R.id.friend_status);
            holder.displayName = (TextView) convertView.findViewById(R.id.friend_display_name);
            holder.deptText = (TextView) convertView.findViewById(R.id.staff_dept);
            holder.signature = (TextView) convertView.findViewById(R.id.friend_signature);
            holder.phoneButton = (ImageView) convertView.findViewById(R.id.friends_phone);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }
        // itemData gets a copy of the row map, so later edits to the live row do not change what
        // the holder recorded.
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        // 解析数据
        final HashMap<String, String> info = items.valueAt(position);
        // "_id", "status" and "terminal_type" must hold integers; parsing throws otherwise.
        final long imId = Long.parseLong(info.get("_id"));
        final boolean isSpecial = ContactManager3.getInstance().isSpecialContact(imId);
        int status = Integer.parseInt(info.get("status"));
        // With the socket down, status 5 is forced, which is one of the statuses bindFriendHead
        // dims and maps through getStatusIconRes.
        if (!HiApplication.isSocketConnected()) {
            status = 5;
        }
        final int phoneType = Integer.parseInt(info.get("terminal_type"));
        final String head = info.get("head_md5");
        // 高亮数据获取
        final String matchFields = info.get("match_fields");
        final String matchIndexs = info.get("match_indexs");
        String[] indexArray = new String[0];
        if (StringUtils2.isNotEmpty(matchIndexs)) {
            indexArray = matchIndexs.split(":");
        }
        final String monickername = info.get("monickername");
        final String staffDetail = info.get("staff_detail");
        final String nickname = info.get("nickname");
        final String baiduId = info.get("baiduid");
        final String email = info.get("email");
        final String mobile = info.get("staff_mobile");
        final String staffTel = info.get("staff_tel");
        // The prefixed text shown on the signature line when the id field is matched but not
        // displayed.
        final String baiduIdString = HiApplication.context.getResources().getString(R.string.global_search_baiduId_prefix)
                + baiduId;
        final String personalComment = info.get("personal_comment");
        // Match offsets are computed on the bare id, so this length shifts them onto the prefixed
        // text.
        final int prefixLength = HiApplication.context.getResources().getString(R.string.global_search_baiduId_prefix).length();

        if (holder.head != null) {
            // The avatar's click handler reads the id from this tag, so after recycling it opens
            // the row currently bound rather than the one captured earlier.
            holder.head.setTag(R.id.tag_imageview_id, Long.valueOf(imId));
        }

        // 显示数据
        if (showStatus) {

            if (holder.statusIcon != null) {
                holder.statusIcon.setVisibility(View.VISIBLE);
            }

            bindFriendHead(holder.head, imId, head, status, position);
        } else {
            if (holder.statusIcon != null) {
                holder.statusIcon.setVisibility(View.GONE);
            }
            bindFriendHead(holder.head, imId, head, 1, position);
        }

        // 特殊好友的特殊处理
        if (isSpecial) {
            holder.statusIcon.setVisibility(View.GONE);
            bindFriendHead(holder.head, imId, head, 1, position);
        }

        // A contact that isOnlineFriendId accepts gets a fixed icon, skipping the status mapping
        // below.
        boolean isOnline = ContactLogic.isOnlineFriendId(imId);
        if (isOnline) {
            ImageLoader.getInstance().loadSmallIcon(R.drawable.iv_status_block, holder.statusIcon);
        } else {
            // The signed-in user uses their own current status. Others: terminal_type 0, 1 or 2
            // with status 1 gives the online icon, 4 with status 1 the phone icon, and anything
            // else maps the raw status through ContactManager3. Example: terminal_type 4, status 1
            // gives iv_status_phone; terminal_type 3, status 1 gives getStatusIconRes(1).
            int enterStatus = 0;
            if (AccountManager.getInstance().getCurrentImid() == imId) {
                enterStatus = ContactManager3.getStatusIconRes(AccountManager.getInstance().getCurrentUser().status);
            } else if (((phoneType == 0 || phoneType == 1) && (status == 1))) {
                enterStatus = R.drawable.iv_status_online;
            } else if (phoneType == 4 && status == 1) {
                enterStatus = R.drawable.iv_status_phone;
            } else if (phoneType == 2 && status == 1) {
                enterStatus = R.drawable.iv_status_online;
            } else {
                enterStatus = ContactManager3.getStatusIconRes(status);
            }

            // A zero resource from the mapping falls back to the offline icon.
            if (enterStatus != 0) {
                ImageLoader.getInstance().loadSmallIcon(enterStatus, holder.statusIcon);
            } else {
                ImageLoader.getInstance().loadSmallIcon(R.drawable.iv_status_offline, holder.statusIcon);
            }
        }

        // The title is the first non-empty of monickername, staff_detail, nickname and the id
        // field; matchString records which one was shown so the binders can tell whether the
        // matched field is the displayed one.
        String matchString = "";
        if (StringUtils2.isNotEmpty(monickername)) {
            matchString = "monickername";
            if (holder.displayName != null) {
                holder.displayName.setText(monickername);
            } else {
                LogUtil.e("GlobalSearchAdapter", "viewHolder.friendDisplayName is null.\n"
                        + "convertView id is " + convertView.getId() + ".\n"
                        + "viewHolder.friendHead is " + holder.head + ".\n");
            }
        } else if (StringUtils2.isNotEmpty(staffDetail)) {
            matchString = "staff_detail";
            if (holder.displayName != null) {
                holder.displayName.setText(staffDetail);
            }
        } else if (StringUtils2.isNotEmpty(nickname)) {
            matchString = "nickname";
            if (holder.displayName != null) {
                holder.displayName.setText(nickname);
            }
        } else {
            matchString = "baiduid";
            if (holder.displayName != null) {
                holder.displayName.setText(baiduId);
            }
        }

        // When the matched field equals matchString the binder highlights the title itself;
        // otherwise the highlighted value goes to the signature line. match_fields must be
        // present, since switching on null throws.
        switch (matchFields) {
        case "monickername":
            bindMonickername(holder, indexArray, monickername, personalComment);
            break;
        case "staff_detail":
            bindStaffMatch(holder, indexArray, matchFields, matchString, staffDetail, personalComment);
            break;
        case "nickname":
            bindNicknameMatch(holder, indexArray, matchFields, matchString, nickname, personalComment);
            break;
        case "baiduid":
            bindBaiduIdMatch(holder, indexArray, matchFields, matchString, baiduId, personalComment, isSpecial, baiduIdString, prefixLength);
            break;
        case "email":
            bindEmailMatch(holder, indexArray, email);
            break;
        case "phone":
            bindPhoneMatch(holder, indexArray, mobile);
            break;
        case "staff_tel":
            bindStaffTelMatch(holder, indexArray, staffTel);
            break;
        default:
            LogUtil.e("GlobalSearchAdapter", "no matced name");
            break;

        }

        // The call button is hidden when actions are hidden, for special contacts, and on the
        // signed-in user's own row.
        if (hideActions) {
            holder.phoneButton.setVisibility(View.GONE);
        } else if (isSpecial || imId == AccountManager.getInstance().getCurrentImid()) {
            holder.phoneButton.setVisibility(View.GONE);
        } else {
            holder.phoneButton.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind so a recycled button calls the current row;
        // VoiceUtils.prepareCall runs first and the menu opens only from its done callback.
        holder.phoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                VoiceUtils.prepareCall(context, new VoiceUtils.DoneCallback() {
                    @Override
                    public void onDone() {
                        showFriendCallDialog(mobile, staffTel, info, imId, monickername, staffDetail, nickname, baiduId, email, position);
                    }
                });
            }
        });

        // These holder fields identify the row for any code that later reads the view's tag.
        holder.id = imId;
        holder.type = "friends";
        holder.avatar = head;

        // A missing "staff_dept" passes null, which leaves the text view empty.
        holder.deptText.setText(info.get("staff_dept"));

        updateDivider(divider, position);
        return convertView;
    }

    /**
     * Colours each "start-end" range of the title in highlightColor; offsets index displayName
     * directly, and an end beyond its length makes setSpan throw. Example: "1-3" colours
     * characters 1 and 2, since the end is exclusive. The signature line shows firstSignature, or
     * is hidden when it is empty.
     */
    private void bindMonickername(final FriendHolder viewHolder, final String[] indexArray, final String displayName, final String
            firstSignature) {
        SpannableStringBuilder name = new SpannableStringBuilder(displayName);
        if (indexArray != null) {
            for (String keyIndex : indexArray) {
                String[] tempArray = keyIndex.split("-");
                if (tempArray.length >= 2) {
                    int position1 = Integer.parseInt(tempArray[0]);
                    int position2 = Integer.parseInt(tempArray[1]);
                    name.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (viewHolder.displayName != null) {
            viewHolder.displayName.setText(name);
        }
        if (StringUtils2.isNotEmpty(firstSignature)) {
            viewHolder.signature.setText(firstSignature);
            viewHolder.signature.setVisibility(View.VISIBLE);
        } else {
            viewHolder.signature.setVisibility(View.GONE);
        }
    }

    /**
     * If the matched field is the displayed one, it is highlighted in the title and the comment
     * goes below. Otherwise the title keeps the text set earlier and the highlighted staff_detail
     * goes to the signature line, hidden when empty. Example: title from monickername and a match
     * on staff_detail puts staff_detail with its spans under the name.
     */
    private void bindStaffMatch(final FriendHolder viewHolder, final String[] indexArray, final String matchFields, final String
            matchString, final String content, final String firstSignature) {
        if (matchFields.equals(matchString)) {
            SpannableStringBuilder name = new SpannableStringBuilder(content);
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        name.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            if (viewHolder.displayName != null) {
                viewHolder.displayName.setText(name);
            }
            if (StringUtils2.isNotEmpty(firstSignature)) {
                viewHolder.signature.setText(firstSignature);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
        } else {
            SpannableStringBuilder tempString = new SpannableStringBuilder(content);
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            if (StringUtils2.isNotEmpty(tempString.toString())) {
                viewHolder.signature.setText(tempString);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same two-way placement as bindStaffMatch, applied to nickname.
     */
    private void bindNicknameMatch(final FriendHolder viewHolder, final String[] indexArray, final String matchFields, final String
            matchString, final String content, final String firstSignature) {
        if (matchFields.equals(matchString)) {
            SpannableStringBuilder name = new SpannableStringBuilder(content);
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        name.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            if (viewHolder.displayName != null) {
                viewHolder.displayName.setText(name);
            }
            if (StringUtils2.isNotEmpty(firstSignature)) {
                viewHolder.signature.setText(firstSignature);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
        } else {
            SpannableStringBuilder tempString = new SpannableStringBuilder(content);
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            if (StringUtils2.isNotEmpty(tempString.toString())) {
                viewHolder.signature.setText(tempString);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the id is the displayed text it is highlighted in place and the comment goes below,
     * except that special contacts show the prefixed id there instead. Otherwise the signature
     * shows prefix plus id, with each range shifted by prefixLength.
     */
    private void bindBaiduIdMatch(final FriendHolder viewHolder, final String[] indexArray, final String matchFields, final String
            matchString, final String content, final String personalComment, final boolean
            isSpecial, final String baiduIdString, final int prefixLength) {
        if (matchFields.equals(matchString)) {
            SpannableStringBuilder name = new SpannableStringBuilder(content);
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        name.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            if (viewHolder.displayName != null) {
                viewHolder.displayName.setText(name);
            }
            if (StringUtils2.isNotEmpty(personalComment)) {
                viewHolder.signature.setText(personalComment);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
            if (isSpecial) {
                viewHolder.signature.setText(baiduIdString);
            }
        } else {
            // Example: with a prefix of length 3, range "0-4" colours characters 3 through 6 of
            // the prefixed text.
            SpannableStringBuilder tempString = new SpannableStringBuilder(baiduIdString);
            // 匹配的下标要加上前缀的长度
            if (indexArray != null) {
                for (String keyIndex : indexArray) {
                    String[] tempArray = keyIndex.split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1 + prefixLength, position2 + prefixLength,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            if (StringUtils2.isNotEmpty(tempString.toString())) {
                viewHolder.signature.setText(tempString);
                viewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                viewHolder.signature.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Email, phone and staff_tel matches never replace the title; the matched value with its spans
     * goes to the signature line, hidden when empty.
     */
    private void bindEmailMatch(final FriendHolder viewHolder, final String[] indexArray, final String email) {
        SpannableStringBuilder tempString = new SpannableStringBuilder(email);
        if (indexArray != null) {
            for (String keyIndex : indexArray) {
                String[] tempArray = keyIndex.split("-");
                if (tempArray.length >= 2) {
                    int position1 = Integer.parseInt(tempArray[0]);
                    int position2 = Integer.parseInt(tempArray[1]);
                    tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (StringUtils2.isNotEmpty(tempString.toString())) {
            viewHolder.signature.setText(tempString);
            viewHolder.signature.setVisibility(View.VISIBLE);
        } else {
            viewHolder.signature.setVisibility(View.GONE);
        }
    }

    /**
     * Same as bindEmailMatch, applied to the "staff_mobile" value.
     */
    private void bindPhoneMatch(final FriendHolder viewHolder, final String[] indexArray, final String mobile) {
        SpannableStringBuilder tempString = new SpannableStringBuilder(mobile);
        if (indexArray != null) {
            for (String keyIndex : indexArray) {
                String[] tempArray = keyIndex.split("-");
                if (tempArray.length >= 2) {
                    int position1 = Integer.parseInt(tempArray[0]);
                    int position2 = Integer.parseInt(tempArray[1]);
                    tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (StringUtils2.isNotEmpty(tempString.toString())) {
            viewHolder.signature.setText(tempString);
            viewHolder.signature.setVisibility(View.VISIBLE);
        } else {
            viewHolder.signature.setVisibility(View.GONE);
        }
    }

    /**
     * Same as bindEmailMatch, applied to the "staff_tel" value.
     */
    private void bindStaffTelMatch(final FriendHolder viewHolder, final String[] indexArray, final String staffTel) {
        SpannableStringBuilder tempString = new SpannableStringBuilder(staffTel);
        if (indexArray != null) {
            for (String keyIndex : indexArray) {
                String[] tempArray = keyIndex.split("-");
                if (tempArray.length >= 2) {
                    int position1 = Integer.parseInt(tempArray[0]);
                    int position2 = Integer.parseInt(tempArray[1]);
                    tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (StringUtils2.isNotEmpty(tempString.toString())) {
            viewHolder.signature.setText(tempString);
            viewHolder.signature.setVisibility(View.VISIBLE);
        } else {
            viewHolder.signature.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the menu as one '#'-joined string and then splits it. With a number and menu items
     * allowed, the order is phone number, in-app call, optional transfer, save contact; otherwise
     * in-app call and optional transfer. A click is dispatched by the chosen label, not its index,
     * so reordering the string needs no other change.
     */
    void showFriendCallDialog(final String mobile, final String staffTel, final HashMap<String, String> info, final long imId,
                              final String monickername, final String staffDetail, final String nickname, final String baiduId, final String email, final
                              int position) {
        final String dialText = context.getResources().getString(R.string.voice_call_dial);
        final String voipMenuItem = context.getResources().getString(R.string.voice_call_voip_menu_item);
        final String transferToHibox = context.getResources().getString(R.string.transfer_to_hibox_call);
        final String hibokSaveContact = context.getString(R.string.vcard_export);

        boolean enableTransferMenu = false;
        // Transfer appears only when eapps are enabled and EappConfig reports the module named
        // "contact_selector_bottom" as on.
        if (EappManager.getInstance().isEappEnabled()) {
            enableTransferMenu = EappConfig.getInstance().isModuleEnabled("contact_selector_bottom");
        }

        String phoneNumber = "";
        // staff_mobile wins over staff_tel. Highlight tags and dashes are stripped so the number
        // can be dialled and compared with the chosen label. Example: "<em>12</em>-34" becomes
        // "1234".
        if (StringUtils2.isNotEmpty(mobile)) {
            phoneNumber = mobile.replace("<em>", "");
            phoneNumber = phoneNumber.replace("</em>", "");
            phoneNumber = phoneNumber.replace("-", "");
        } else if (StringUtils2.isNotBlank(staffTel)) {
            phoneNumber = staffTel.replace("<em>", "");
            phoneNumber = phoneNumber.replace("</em>", "");
            phoneNumber = phoneNumber.replace("-", "");
        }

        final StringBuilder dialogTitleMsg = new StringBuilder();
        if (showMenuItems && StringUtils2.isNotEmpty(phoneNumber)) {
            dialogTitleMsg.append(phoneNumber).append("#").append(voipMenuItem).append("#");
            if (enableTransferMenu) {
                dialogTitleMsg.append(transferToHibox).append("#");
            }
            dialogTitleMsg.append(hibokSaveContact);
        } else {
            // Without transfer the string ends in '#', and split drops trailing empty strings, so
            // no blank item appears.
            dialogTitleMsg.append(voipMenuItem).append("#");
            if (enableTransferMenu) {
                dialogTitleMsg.append(transferToHibox);
            }
        }
        final String menuItems[] = dialogTitleMsg.toString().split("#");
        final String finalPhoneNumber = phoneNumber;
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
                // Every selection saves the search record first, whichever action follows.
                GlobalSearchLogic.getInstance().saveRecordAsync(info);
                String selectedItem = menuItems[which];
                if (selectedItem.equals(voipMenuItem)) {
                    InCallPresenter.getInstance().createDoubleCallByImid(imId, 7);
                } else if (selectedItem.equals(hibokSaveContact)) {
                    if (!TextUtils.isEmpty(finalPhoneNumber)) {
                        try {
                            // The vCard name is built from the same fields the row chose its title
                            // from.
                            String vcardDisplayName = Contact2.buildVcardName(0L, monickername, staffDetail, "", nickname, baiduId);
                            ToastUtil.exportVcard(GlobalSearchAdapter.this.context, vcardDisplayName, vcardDisplayName, "", email,
                                    finalPhoneNumber, staffTel);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.e("GlobalSearchAdapter", "No Activity found to handle Intent.");
                        } catch (Exception e) {
                            LogUtil.e("GlobalSearchAdapter", "Send save contacts request intent exceptions.");
                        }
                    }
                } else if (selectedItem.equals(finalPhoneNumber)) {
                    InCallPresenter.getInstance().startCallToPhone(finalPhoneNumber, imId);
                } else if (selectedItem.equals(transferToHibox)) {
                    transferToHibox(imId);
                }
            }

        };
        // Reporting happens when the menu opens, not on selection: during load-more with the raw
        // position and a fixed code, otherwise with the row's per-type and overall result indexes.
        if (UnifiedSearchReport.isLoadMoreProcess()) {
            UnifiedSearchReport.addSearchViewMore(info, position, 3);
        } else {
            UnifiedSearchReport.addSearchResult(info, getTypeIndex(position), getSearchableIndex(position));
        }
        DialogManager.getInstance().showListDialog(context, dialText, menuItems, itemClickListener);

    }

    /**
     * 群聊展示
     */
    private View getGroupView(int viewType, int position, View convertView) {
        // Same reuse pattern as getFriendView, with the holder remembering the view type.
        GroupHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (GroupHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new GroupHolder(viewType);
            convertView = mInflater.inflate(R.layout.global_search_group_list_item, null);
            holder.head = convertView.findViewById(R.id.group_head);
            holder.displayName = (TextView) convertView.findViewById(R.id.group_display_name);
            holder.signature = (TextView) convertView.findViewById(R.id.group_signature);
            holder.memberNum = (TextView) convertView.findViewById(R.id.group_member_num);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }

        // Title layout params are reset on every bind because the end of this method may constrain
        // the title to both top and bottom; without the reset a recycled row would keep that
        // centred position.
        ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        param.topMargin = ToastUtil.dip2px(9.0F);
        param.leftToLeft = R.id.group_content_container;
        param.topToTop = R.id.group_content_container;
        holder.displayName.setLayoutParams(param);
        // The second line starts visible; the match branches below may hide it.
        holder.signature.setVisibility(View.VISIBLE);

        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        // 解析出来需要的数据
        final HashMap<String, String> info = items.valueAt(position);
        // "_id", "alias_id" and "type" must be numeric; "member_count" is parsed only when numeric
        // and stays 0 otherwise.
        final long id = Long.parseLong(info.get("_id"));
        final long aliasId = Long.parseLong(info.get("alias_id"));
        final int type = Integer.parseInt(info.get("type"));
        int memberCount = 0;
        if (StringUtils2.isNumeric(info.get("member_count"))) {
            memberCount = Integer.parseInt(info.get("member_count"));
        }
        Group group = GroupLogic.getInstance().getGroup(id);

        // The flag needs the group in GroupLogic with a positive corpId; a group that GroupLogic
        // does not return gets no flag.
        if (group != null && group.corpId > 0) {
            holder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            holder.displayName.setCompoundDrawables(null, null, null, null);
        }

        // The shown id is _id for type 2 and alias_id for other types, after the prefix. Example:
        // type 2 with _id 55 gives the prefix followed by "55".
        final String groupIdContent = new StringBuilder().append(HiApplication.context.getResources().getString(R.string.global_search_gid_prefix)).append(type == 2 ? id : aliasId).toString();

        // 高亮展示
        final String matchFields = info.get("match_fields");
        final String matchIndexs = info.get("match_indexs");
        String[] indexArray = new String[0];
        int indexLength = 0;
        if (StringUtils2.isNotEmpty(matchIndexs)) {
            indexArray = matchIndexs.split(":");
            indexLength = indexArray.length;
        }
        final String remark = info.get("remark");
        final String groupName = info.get("group_name");
        final String picMd5 = info.get("head");
        final String signature = info.get("bulletin");
        final int gidPrefixLength = HiApplication.context.getResources().getString(R.string.global_search_gid_prefix).length();

        if (holder.head != null) {
            holder.head.setTag(R.id.tag_imageview_id, Long.valueOf(id));
        }
        bindGroupClick(holder.head, id, position);

        String avatar = Group.normalizeAvatarPath(picMd5);
        String rName = Group.getDisplayName(remark, groupName);
        // Id 1001 gets a fixed resource avatar; type 2 loads an avatar that may use the display
        // name; other types load by id and path only.
        if (id == 1001L) {
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.ic_conversation_assistant, holder.head);
        } else if (type == 2) {
            loadAvatar(id, avatar, rName, holder.head);
        } else {
            loadGroupHeadStatic(holder.head, id, avatar);
        }

        // A non-empty remark takes the title over the group name.
        if (StringUtils2.isNotEmpty(remark)) {
            holder.displayName.setText(remark);
        } else if (StringUtils2.isNotEmpty(groupName)) {
            holder.displayName.setText(groupName);
        }

        if (memberCount > 0) {
            holder.memberNum.setVisibility(View.VISIBLE);
            holder.memberNum.setText(context.getString(R.string.topic_member_num, memberCount));
        } else {
            holder.memberNum.setVisibility(View.GONE);
        }

        // A remark match highlights the title and puts the bulletin below. A group_name match with
        // a remark shows the remark as title and the highlighted name below. A group_name match
        // without a remark highlights the title. An _id match shows the prefixed id below.
        if ("remark".equals(matchFields)) {
            SpannableStringBuilder tempString = new SpannableStringBuilder(remark);
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            holder.displayName.setText(tempString);
            if (StringUtils2.isNotEmpty(signature)) {
                holder.signature.setText(signature);
                holder.signature.setVisibility(View.VISIBLE);
            } else {
                holder.signature.setVisibility(View.GONE);
            }
        } else if ("group_name".equals(matchFields) && StringUtils2.isNotEmpty(remark)) {
            // The remark already occupies the title here, so the highlighted group name goes to
            // the second line instead.
            SpannableStringBuilder tempString = new SpannableStringBuilder(groupName);
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            if (StringUtils2.isNotEmpty(tempString.toString())) {
                holder.signature.setText(tempString);
                holder.signature.setVisibility(View.VISIBLE);
            } else {
                holder.signature.setVisibility(View.GONE);
            }
        } else if ("group_name".equals(matchFields) && StringUtils2.isNull(remark)) {
            // No remark, so the highlighted group name becomes the title and the bulletin fills
            // the second line.
            SpannableStringBuilder tempString = new SpannableStringBuilder(groupName);
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            holder.displayName.setText(tempString);
            if (StringUtils2.isNotEmpty(signature)) {
                holder.signature.setText(signature);
                holder.signature.setVisibility(View.VISIBLE);
            } else {
                holder.signature.setVisibility(View.GONE);
            }
        } else if ("_id".equals(matchFields)) {
            // The _id match highlights within the prefixed id shown on the second line, leaving
            // the title as set above.
            SpannableStringBuilder tempString = new SpannableStringBuilder(groupIdContent);
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        // Offsets refer to the bare id, so both ends move past the prefix.
                        // Example: prefix length 4 and "0-2" give a span from 4 to 6.
                        position1 = position1 + gidPrefixLength;
                        position2 = position2 + gidPrefixLength;
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            if (StringUtils2.isNotEmpty(tempString.toString())) {
                holder.signature.setText(tempString);
                holder.signature.setVisibility(View.VISIBLE);
            } else {
                holder.signature.setVisibility(View.GONE);
            }
        }

        // With no second line the title is constrained to the container's top and bottom, which
        // centres it; the 9dp top margin set earlier is gone because these are new params.
        if (holder.signature.getVisibility() == View.GONE) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            params.leftToLeft = R.id.group_content_container;
            params.topToTop = R.id.group_content_container;
            params.bottomToBottom = R.id.group_content_container;
            holder.displayName.setLayoutParams(params);
        }

        holder.id = id;
        holder.type = "groups";
        holder.avatar = avatar;

        updateDivider(divider, position);
        return convertView;
    }

    /**
     * 搜索结果内的群聊展示
     */
    @SuppressLint("SetTextI18n")
    private View getSearchGroupView(int viewType, int position, View convertView) {
        // Same reuse pattern and layout reset as getGroupView, but this row kind reads a different
        // set of fields and picks its second line from match_level.
        GroupHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (GroupHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new GroupHolder(viewType);
            convertView = mInflater.inflate(R.layout.global_search_group_list_item, null);
            holder.head = convertView.findViewById(R.id.group_head);
            holder.displayName = (TextView) convertView.findViewById(R.id.group_display_name);
            holder.signature = (TextView) convertView.findViewById(R.id.group_signature);
            holder.memberNum = (TextView) convertView.findViewById(R.id.group_member_num);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }

        // Reset on every bind for the same reason as in getGroupView: the match_level branches
        // below may centre the title.
        ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        param.topMargin = ToastUtil.dip2px(9.0F);
        param.leftToLeft = R.id.group_content_container;
        param.topToTop = R.id.group_content_container;
        holder.displayName.setLayoutParams(param);
        holder.signature.setVisibility(View.VISIBLE);

        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        // 解析出来需要的数据
        final HashMap<String, String> info = items.valueAt(position);
        // Here names and ids may carry <em> markers and go through HighlightUtil.parseHighlight;
        // match_indexs offsets are used only for id 1001.
        final long id = Long.parseLong(info.get("_id"));
        final String aliasId = info.get("alias_id");
        final String groupName = info.get("group_name");
        final String picmd5 = info.get("picmd5");
        final int type = Integer.parseInt(info.get("type"));
        int memberCount = 0;
        if (StringUtils2.isNumeric(info.get("member_count"))) {
            memberCount = Integer.parseInt(info.get("member_count"));
        }
        final String matchMember = info.get("match_member");
        // "match_level" must be an integer; its hundreds part chooses the second line below.
        final int match_level = Integer.parseInt(info.get("match_level"));

        Group group = GroupLogic.getInstance().getGroup(id);

        if (group != null && group.corpId > 0) {
            holder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            holder.displayName.setCompoundDrawables(null, null, null, null);
        }

        if (holder.head != null) {
            holder.head.setTag(R.id.tag_imageview_id, Long.valueOf(id));
        }
        bindGroupClick(holder.head, id, position);

        String avatar = Group.normalizeAvatarPath(picmd5);
        // Id 1001 uses a fixed avatar and offset highlighting of group_name, and always hides the
        // second line.
        if (id == 1001L) {
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.ic_conversation_assistant, holder.head);
            String matchIndexs = info.get("match_indexs");
            String[] indexArray;
            int indexLength;
            if (StringUtils2.isNotEmpty(matchIndexs)) {
                indexArray = matchIndexs.split(":");
                indexLength = indexArray.length;
            } else {
                indexArray = null;
                indexLength = 0;
            }
            SpannableStringBuilder groupNameStr = new SpannableStringBuilder(groupName);
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        groupNameStr.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            holder.displayName.setText(groupNameStr);
            holder.signature.setVisibility(View.GONE);
        } else {
            // Type 1 passes the string form of the parsed name to the avatar loader; other types
            // load by id and path only.
            if (type == 1) {
                SpannableStringBuilder groupNameStr = HighlightUtil.parseHighlight(groupName);
                loadAvatar(id, avatar, groupNameStr.toString(), holder.head);
            } else {
                loadGroupHeadStatic(holder.head, id, avatar);
            }
            SpannableStringBuilder name = HighlightUtil.parseHighlight(groupName);
            holder.displayName.setText(name);

            // The member count is shown only when positive.
            if (memberCount > 0) {
                holder.memberNum.setVisibility(View.VISIBLE);
                holder.memberNum.setText(context.getString(R.string.topic_member_num, memberCount));
            }

            String gidPrefix = HiApplication.context.getResources().getString(R.string.global_search_gid_prefix);
            String tidPrefix = HiApplication.context.getResources().getString(R.string.global_search_tid_prefix);
            final SpannableStringBuilder aliasIdString = HighlightUtil.parseHighlight(aliasId);
            // Levels 100 to 199 show prefix plus alias id only when alias_id contains an <em>
            // marker, else hide the line and centre the title. Any other level prefers the matched
            // member with the other prefix, then the marked alias id, else hides the line.
            // Example: level 205 gives 2 and takes the member branch.
            switch (match_level / 100) {
            case 1:
                if (StringUtils2.isNotBlank(aliasIdString.toString()) && aliasId.contains("<em>")) {
                    SpannableStringBuilder descSpannable = new SpannableStringBuilder(gidPrefix);
                    descSpannable.append(aliasIdString);
                    holder.signature.setText(descSpannable);
                } else {
                    holder.signature.setVisibility(View.GONE);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.leftToLeft = R.id.group_content_container;
                    params.topToTop = R.id.group_content_container;
                    params.bottomToBottom = R.id.group_content_container;
                    holder.displayName.setLayoutParams(params);
                }
                break;
            default:
                if (StringUtils2.isNotBlank(matchMember)) {
                    SpannableStringBuilder deptGroupMember = new SpannableStringBuilder(tidPrefix);
                    deptGroupMember.append(HighlightUtil.parseHighlight(matchMember));
                    holder.signature.setText(deptGroupMember);
                } else if (StringUtils2.isNotBlank(aliasIdString.toString()) && aliasId.contains("<em>")) {
                    // Concatenating with + turns the spannable into plain text, so this line
                    // carries no spans.
                    holder.signature.setText(gidPrefix + aliasIdString);
                } else {
                    holder.signature.setVisibility(View.GONE);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.leftToLeft = R.id.group_content_container;
                    params.topToTop = R.id.group_content_container;
                    params.bottomToBottom = R.id.group_content_container;
                    holder.displayName.setLayoutParams(params);
                }

                break;
            }
        }

        holder.id = id;
        holder.type = "search_groups";

        updateDivider(divider, position);
        return convertView;
    }

    /**
     * 分割线
     */
    private View getSeparatorView(int viewType, int position, View convertView) {
        // Same reuse pattern; header rows share one holder class and read their text from the row
        // type.
        SeparatorHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (SeparatorHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new SeparatorHolder();
            convertView = mInflater.inflate(R.layout.global_search_separator, null);
            holder.separatorText = (TextView) convertView.findViewById(R.id.separator);
            holder.separatorRight = (TextView) convertView.findViewById(R.id.separator_right);
            // Cleared once at inflation; branches that use the right-hand text set its text and
            // visibility on each bind.
            holder.separatorRight.setText("");
            holder.separatorView = convertView.findViewById(R.id.separator_view);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }
        // Only position 0 hides the top gap view.
        if (isNotFirst(position)) {
            holder.separatorView.setVisibility(View.VISIBLE);
        } else {
            holder.separatorView.setVisibility(View.GONE);
        }
        // Header text follows the row's match_TYPE; a null row shows empty text.
        HashMap<String, String> info = items.valueAt(position);
        if (info != null) {
            if (TYPE_FRIENDS_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.search_contact_txt);
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_GROUPS_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.tab_group);
                holder.separatorRight.setVisibility(View.GONE);
            } else if ("type_recent_divide".equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.search_global_label);
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_STAFFS_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.title_activity_bdstaff2);
                // Staff and meeting headers show a right-hand hint when "max_result_count" is
                // present, with that value formatted into the hint string.
                String maxCount = items.valueAt(position).get("max_result_count");
                if (maxCount != null) {
                    holder.separatorRight.setVisibility(View.VISIBLE);
                    holder.separatorRight.setText(String.format(context.getString(R.string.bdstaff_search_max_hint), maxCount));
                } else {
                    holder.separatorRight.setVisibility(View.GONE);
                }
            } else if (TYPE_PUBLIC_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.tab_public);
                holder.separatorRight.setVisibility(View.GONE);
            } else if ("type_web_divide".equals(info.get("match_TYPE"))) {
                holder.separatorText.setText("阿拉丁搜索");
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_ROAM_MSG_DIVIDER_BEGIN.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.roam_msg_search_chat_history);
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_EAPP_DIVIDER.equals(info.get("match_TYPE"))) {
                // 搜索页要显示匹配搜索的数量
                if (context instanceof GlobalSearchEappActivity) {
                    // countEapp scans all rows each time this header binds.
                    holder.separatorText.setText(context.getString(R.string.eapp_search_num, countEapp()));
                } else {
                    holder.separatorText.setText(R.string.tab_eapp);
                }
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_MEETINGS_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.meeting_search_devide);
                String maxCount = items.valueAt(position).get("max_result_count");
                if (maxCount != null) {
                    holder.separatorRight.setVisibility(View.VISIBLE);
                    holder.separatorRight.setText(String.format(context.getString(R.string.bdstaff_search_max_hint), maxCount));
                } else {
                    holder.separatorRight.setVisibility(View.GONE);
                }
            } else if (TYPE_HIPHONE_CONTACT_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.phone_contact_title);
                holder.separatorRight.setVisibility(View.GONE);
            } else if (TYPE_LOCAL_PHONE_CONTACT_DIVIDER.equals(info.get("match_TYPE"))) {
                holder.separatorText.setText(R.string.local_phone_num);
                holder.separatorRight.setVisibility(View.GONE);
            }

        } else {
            holder.separatorText.setText("");
        }
        updateDivider(divider, position);
        return convertView;
    }

    /**
     * 展示员工信息
     */
    private View getStaffView(int viewType, int position, View convertView) {
        // One layout serves staff rows and meeting rows; the holder records which it was built
        // for, so reuse never mixes them.
        StaffHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (StaffHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new StaffHolder(viewType);
            convertView = mInflater.inflate(R.layout.global_search_staff_with_header_list_item, null);
            holder.head = convertView.findViewById(R.id.staff_head);
            holder.username = (TextView) convertView.findViewById(R.id.staff_username);
            holder.dept = (TextView) convertView.findViewById(R.id.staff_dept);
            holder.email = (TextView) convertView.findViewById(R.id.staff_email);
            holder.phoneButton = (ImageView) convertView.findViewById(R.id.staffs_phone);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }

        // Staff rows bind name, dept and email through parseHighlight, load the avatar from
        // headUrl, and always show an enabled call button that uses the staff uid as the call id.
        if (TYPE_STAFFS_TYPE == viewType) {
            final HashMap<String, String> info = items.valueAt(position);
            final long uid = Long.parseLong(info.get("uid"));
            SpannableStringBuilder name = HighlightUtil.parseHighlight(info.get("name"));
            holder.username.setText(name);
            SpannableStringBuilder dept = HighlightUtil.parseHighlight(info.get("dept"));
            holder.dept.setText(dept);
            SpannableStringBuilder email = HighlightUtil.parseHighlight(info.get("email"));
            holder.email.setText(email);
            ImageLoader.getInstance().loadOnlineHeadIcon(info.get("headUrl"), holder.head);
            holder.phoneButton.setVisibility(View.VISIBLE);
            holder.phoneButton.setEnabled(true);
            holder.phoneButton.setClickable(true);
            bindStaffCall(uid, info, holder, true);
            holder.id = uid;
            holder.name = info.get("name");
            holder.baiduId = info.get("username");
            holder.headUrl = info.get("headUrl");
            holder.type = "staffs";
            holder.avatar = info.get("headUrl");
        } else {
            final HashMap<String, String> info = items.valueAt(position);
            final long id = Long.parseLong(info.get("_id"));
            // A missing or null "imid" becomes 0, which leaves the in-app call out of the meeting
            // menu.
            long imid = Long.parseLong(StringUtils2.isNull(info.get("imid")) ? "0" : info.get("imid"));
            final String name = info.get("name");
            final String address = info.get("address");
            final String phone = info.get("phone");
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, holder.head);
            SpannableStringBuilder str = HighlightUtil.parseHighlight(name);
            holder.username.setText(str);
            SpannableStringBuilder addressSpannable = HighlightUtil.parseHighlight(address);
            holder.email.setText(addressSpannable);
            // Meeting rows show the call button only with a non-blank phone or an imid above 0;
            // bindMeetingCall receives the imid as call id, _id as meeting id, and no save-contact
            // entry.
            if (StringUtils2.isNotBlank(phone) || imid > 0) {
                holder.phoneButton.setVisibility(View.VISIBLE);
                bindMeetingCall(imid, id, HighlightUtil.parseHighlight(name).toString(), info, holder, false, true);
            } else {
                holder.phoneButton.setVisibility(View.GONE);
            }
            holder.id = id;
            holder.imId = imid;
            holder.name = HighlightUtil.parseHighlight(name).toString();
            holder.type = "meetings";
        }

        // The itemData copy is taken after binding, which does not affect what is shown.
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        updateDivider(divider, position);
        return convertView;
    }

    /**
     * 公众号item展示
     */
    private View getPublicView(int viewType, int position, View convertView) {
        PublicHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (PublicHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new PublicHolder();
            convertView = mInflater.inflate(R.layout.global_search_public_list_item, null);
            holder.head = convertView.findViewById(R.id.public_head);
            holder.displayName = (TextView) convertView.findViewById(R.id.public_display_name);
            holder.eflagIcon = convertView.findViewById(R.id.public_eflag_icon);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        // 解析出来需要的数据
        final HashMap<String, String> info = items.valueAt(position);
        // "corp_id" must be numeric when non-empty; a positive value shows the flag icon.
        final String matchIndexs = info.get("match_indexs");
        final String coprId = info.get("corp_id");

        // 公众号高亮，只需要匹配name的就行了
        String[] indexArray = new String[0];
        int indexLength = 0;
        if (StringUtils2.isNotEmpty(matchIndexs)) {
            indexArray = matchIndexs.split(":");
            indexLength = indexArray.length;
        }
        // Offsets index the "name" value directly, as in bindMonickername.
        SpannableStringBuilder displayNameString = new SpannableStringBuilder(info.get("name"));
        if (indexArray != null) {
            for (int i = 0; i < indexLength; i++) {
                String[] tempArray = indexArray[i].split("-");
                if (tempArray.length >= 2) {
                    int position1 = Integer.parseInt(tempArray[0]);
                    int position2 = Integer.parseInt(tempArray[1]);
                    displayNameString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (!TextUtils.isEmpty(coprId) && Long.parseLong(coprId) > 0) {
            holder.eflagIcon.setVisibility(View.VISIBLE);
        } else {
            holder.eflagIcon.setVisibility(View.GONE);
        }
        holder.displayName.setText(displayNameString);
        String head = info.get("head_url");

        // With an int argument this is ImageView's image alpha on a 0 to 255 scale, so 0xFF draws
        // fully opaque.
        holder.head.setAlpha(0xFF);
        ImageLoader.getInstance().loadUserImage(head, R.drawable.default_headicon_online, null, holder.head);
        holder.id = Long.parseLong(info.get("_id"));
        holder.type = "public";
        holder.avatar = head;

        updateDivider(divider, position);
        return convertView;
    }

    @SuppressLint("SetTextI18n")
    private View getRoamMsgView(int viewType, int position, View convertView) {
        RoamMsgHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (RoamMsgHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new RoamMsgHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_search, null);
            holder.displayName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.message = (TextView) convertView.findViewById(R.id.tv_message);
            holder.lastMessageTime = (TextView) convertView.findViewById(R.id.tv_lastMessageTime);
            holder.header = convertView.findViewById(R.id.iv_avatar);
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        // A count of "1" means one matched message: its body, ids and date are shown. Any other
        // count shows the count formatted into a summary string and clears the time a recycled row
        // might still show.
        final HashMap<String, String> roamMsgInfo = items.valueAt(position);
        final String count = roamMsgInfo.get("count");
        final int msgType = Integer.parseInt(roamMsgInfo.get("type"));
        final String head = roamMsgInfo.get("head");
        final String name = roamMsgInfo.get("name");
        if ("1".equals(count)) {
            final String msgTime = roamMsgInfo.get("msgTime");
            // "s_msgid2" and "s_basemsgid" must be numeric; they are refreshed on the holder only
            // in this single-message branch.
            holder.msgId2 = Long.parseLong(roamMsgInfo.get("s_msgid2"));
            holder.baseMsgId = Long.parseLong(roamMsgInfo.get("s_basemsgid"));
            final String body = roamMsgInfo.get("body");
            SpannableStringBuilder messageField = HighlightUtil.parseHighlight(body);
            holder.message.setText(messageField);
            if (!TextUtils.isEmpty(msgTime)) {
                // "msgTime" must be numeric when present; an empty value leaves the time text
                // untouched.
                long timeStamp = Long.valueOf(msgTime);
                String dateStr = DateUtil.formatTime(timeStamp, "yyyy-MM-dd");
                holder.lastMessageTime.setText(dateStr);
            }
        } else {
            final String firstMessage = String.format(context.getString(R.string.roam_msg_search_related_msg), count);
            if (!TextUtils.isEmpty(firstMessage)) {
                holder.message.setText(firstMessage);
            }
            holder.lastMessageTime.setText(""); //清楚上面显示的时间
        }

        // Type 0 rows are keyed by "suid" and load a friend avatar; types 1 and 2 are keyed by
        // "gid" and show the flag when corpId is positive. Other types bind neither id nor avatar.
        holder.chatType = msgType;
        if (msgType == 0) {
            final String chatId = roamMsgInfo.get("suid");

            holder.imid = Long.parseLong(chatId);
            ImageLoader.getInstance().loadFriendAvatar(head, Long.valueOf(chatId), holder.header);
            holder.chatId = chatId;
            holder.displayName.setCompoundDrawables(null, null, null, null);
        } else if (msgType == 1 || msgType == 2) {

            final String chatId = roamMsgInfo.get("gid");

            holder.imid = Long.parseLong(chatId);
            holder.chatId = chatId;

            String corpIdString = roamMsgInfo.get("corpId");
            if (TextUtils.isEmpty(corpIdString)) {
                holder.displayName.setCompoundDrawables(null, null, null, null);
            } else {
                if (Integer.valueOf(corpIdString) > 0) {
                    holder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
                } else {
                    holder.displayName.setCompoundDrawables(null, null, null, null);
                }
            }

            // Type 1 loads an avatar that may use the name; type 2 loads by id and path only.
            if (msgType == 1) {
                long groupId = Long.parseLong(chatId);
                loadAvatar(groupId, head, name, holder.header);
            } else {
                loadGroupHead(holder.header, Long.valueOf(chatId), head);
            }
        }
        // "name" can be absent until onGroupChanged or onContactChanged fills it from a Group or
        // Contact2.
        if (!TextUtils.isEmpty(name)) {
            holder.displayName.setText(name);
        }

        holder.type = "roam_msg";
        holder.name = name;
        holder.count = count;
        holder.query = roamMsgInfo.get("query");

        updateDivider(divider, position);
        return convertView;
    }

    private View getEappView(int viewType, int position, View convertView) {
        // Same reuse pattern; the download widgets exist on every row but are driven only inside
        // GlobalSearchEappActivity.
        EappHolder holder = null;
        View divider = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (EappHolder) convertView.getTag();
                divider = holder.itemDivider;
            }
        }
        if (holder == null) {
            holder = new EappHolder();
            convertView = mInflater.inflate(R.layout.global_search_eapp_search, null);
            holder.header = convertView.findViewById(R.id.iv_avatar);
            holder.displayName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.message = (TextView) convertView.findViewById(R.id.tv_message); // 搜索的时候用来显示描述
            divider = holder.itemDivider = convertView.findViewById(R.id.item_divider);
            holder.downloadContainer = (RelativeLayout) convertView.findViewById(R.id.download_layout);
            holder.downloadLayout = (RelativeLayout) convertView.findViewById(R.id.download_button);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.express_download_progress);
            holder.downloadInfo = (TextView) convertView.findViewById(R.id.express_download_info);
            holder.downloadButton = (Button) convertView.findViewById(R.id.express_download_btn);
            holder.newBadge = (ImageView) convertView.findViewById(R.id.express_notification);
            // The button's tag is the holder, so a handler given only the button can reach the
            // row's state.
            holder.downloadButton.setTag(holder);
            convertView.setTag(holder);
        }

        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }

        final HashMap<String, String> eappInfo = items.valueAt(position);

        String matchIndexs = "";
        String[] indexArray = new String[0];
        int indexLength = 0;
        if (eappInfo != null) {
            // Avatar clicks open the eapp detail through bindEappClick; the whole row and the
            // button are wired separately below, only in GlobalSearchEappActivity.
            bindEappClick(holder.header, holder.newBadge, eappInfo.get("logo"), eappInfo.get("id"),
                    position);
            holder.message.setText(eappInfo.get("desc"));
            matchIndexs = eappInfo.get("match_indexs");

            if (!TextUtils.isEmpty(matchIndexs)) {
                indexArray = matchIndexs.split(":");
                indexLength = indexArray.length;
            }
            final String name = eappInfo.get("name");

            holder.mId = eappInfo.get("id");
            SpannableStringBuilder eappNameString = new SpannableStringBuilder(name);

            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        // A range ending past the name stops all further highlighting instead of
                        // letting setSpan throw. Example: a 4-character name with "0-2:3-6"
                        // colours characters 0 and 1, then stops.
                        if (position2 > name.length()) {
                            break;
                        }
                        eappNameString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            holder.displayName.setText(eappNameString);
            // Outside GlobalSearchEappActivity, or with eapps disabled, the row shows name,
            // description and the avatar click only.
            if ((context instanceof GlobalSearchEappActivity) && (EappManager.getInstance().isEappEnabled())) {
                holder.downloadContainer.setVisibility(View.VISIBLE);

                // holder.mId must be the numeric id of an eapp the repository returns, since the
                // entity's flags are read directly.
                final EappEntity eappEntity = EappAgentRepository.getInstance().get(Long.parseLong(holder.mId));
                final DownloadTask task = ActiveEappManager.getInstance().getEappInfo(eappEntity.getAgentId());
                if (eappEntity.isNew()) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }

                // An active DownloadTask shows its progress. Otherwise a non-common eapp shows an
                // enabled button labelled eapp_hidden, and a common one hides and disables the
                // button labelled eapp_added.
                if (task != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(task.getProgress());
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.downloadInfo.setVisibility(View.VISIBLE);
                } else {
                    if (!eappEntity.isCommon()) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.downloadInfo.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setText(R.string.eapp_hidden);
                        holder.downloadButton.setEnabled(true);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.downloadInfo.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.downloadButton.setText(R.string.eapp_added);
                        holder.downloadButton.setEnabled(false);
                    }
                }

                final EappHolder finalHolder = holder;
                // A row click clears the new flag in memory, hides the badge, hands the bind-time
                // position to eappListener and reports the hit.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eappEntity.setNew(false);
                        finalHolder.newBadge.setVisibility(View.GONE);
                        eappListener.onItemClicked(view, position);
                        UnifiedSearchReport.addSearchHit(eappInfo, getTypeIndex(position), getSearchableIndex(position));
                    }
                }); // 搜索页的点击事件

                // The button hands the same position to onDownloadClicked and reports the hit the
                // same way.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eappListener.onDownloadClicked(view, position);
                        UnifiedSearchReport.addSearchHit(eappInfo, getTypeIndex(position), getSearchableIndex(position));
                    }
                }); // 搜索页的应用下载

            }
        }
        updateDivider(divider, position);
        return convertView;
    }

    /**
     * Tail row below chat-history results; it only records "match_load_more_type" on the holder
     * and has no divider.
     */
    private View getTailView(int viewType, int position, View convertView) {
        TailHolder holder = null;
        if (convertView != null) {
            if (getViewHolderType(convertView) == viewType) {
                holder = (TailHolder) convertView.getTag();
            }
        }
        if (holder == null) {
            holder = new TailHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_tail, null);
            holder.displayName = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<String, String>(item);
        }
        holder.loadMoreType = items.valueAt(position).get("match_load_more_type");
        updateDivider(null, position);
        return convertView;
    }

    @SuppressLint("SetTextI18n")
    private View getFileView(int viewType, int position, View convertView, ViewGroup parent) {
        FileHolder holder = null;
        if (null != convertView) {
            if (this.getViewHolderType(convertView) == viewType) {
                holder = (FileHolder) convertView.getTag();
            }
        }
        if (null == holder) {
            holder = new FileHolder();
            // Inflated against parent without attaching, so the root's layout params from XML
            // apply, unlike rows inflated with a null root.
            convertView = mInflater.inflate(R.layout.global_search_file_item, parent, false);
            holder.itemLayout = convertView.findViewById(R.id.item_layout);
            holder.iconImg = convertView.findViewById(R.id.item_icon);
            holder.operationButton = convertView.findViewById(R.id.item_operationable);
            holder.nameText = convertView.findViewById(R.id.item_name);
            holder.uploadText = convertView.findViewById(R.id.item_upload);
            holder.searchNameText = convertView.findViewById(R.id.item_search_name);
            holder.infoTxt = convertView.findViewById(R.id.item_info);
            holder.timeText = convertView.findViewById(R.id.item_time);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<>(item);
        }
        HashMap<String, String> file = items.valueAt(position);
        final String id = file.get("id");
        final String name = file.get("name");
        final String fromname = file.get("from_name");
        // "from_uid", "chat_id", "size", "create_time", "ft" and "dt" must be numeric, and
        // "canDelete" and "alreadyDownload" must be present.
        final long fromuid = Long.parseLong(file.get("from_uid"));
        final String fileType = file.get("tag");
        final long chatId = Long.parseLong(file.get("chat_id"));
        final long size = Long.parseLong(file.get("size"));
        // create_time is in seconds and becomes milliseconds for date formatting and FileListItem.
        // Example: 90 becomes 90000.
        final long createTime = Long.parseLong(file.get("create_time")) * 1000L;
        final boolean candelete = file.get("canDelete").equals("1");
        final boolean alreadydown = file.get("alreadyDownload").equals("1");
        int resId = FileUtil.getFileIconResId(fileType);

        ImageLoader.getInstance().loadFileIconSmall(holder.iconImg, fileType, resId);
        if (StringUtils2.isNotBlank(name)) {
            holder.nameText.setText(HighlightUtil.parseHighlight(name));
        }
        // For the signed-in user's own files the uploader is their display name; otherwise the
        // member's show name when ContactManager3 knows them. A contact missing from ContactCache
        // triggers fetchStaffInfo, while this bind uses the name already available.
        String uploadname = "";
        if (fromuid == AccountManager.getInstance().getCurrentImid()) {
            uploadname = AccountManager.getInstance().getCurrentUser().getDisplayName();
        } else {
            Contact2 contact = ContactManager3.getInstance().getGroupContact(fromuid, chatId);
            if (contact != null) {
                if (ContactCache.getInstance().getContact(fromuid) == null) {
                    AppNotifyLogic.getInstance().fetchStaffInfo(fromuid);
                }
                uploadname = contact.getShowName();
            }
        }

        // No from_name shows the uploader name alone; a from_name equal to the uploader shows it
        // with its spans; a different from_name shows the uploader plus the from_name in brackets
        // on a second view.
        String showFrom = context.getString(R.string.from) + ":";
        SpannableStringBuilder fromNameStr = HighlightUtil.parseHighlight(fromname);
        if (StringUtils2.isNull(fromNameStr.toString())) {
            holder.uploadText.setVisibility(View.VISIBLE);
            holder.searchNameText.setVisibility(View.GONE);
            holder.uploadText.setText( showFrom + uploadname);
        } else if (fromNameStr.toString().equals(uploadname)) {
            holder.uploadText.setVisibility(View.VISIBLE);
            holder.searchNameText.setVisibility(View.GONE);
            SpannableStringBuilder spaBuilder = new SpannableStringBuilder(showFrom);
            spaBuilder.append(fromNameStr);
            holder.uploadText.setText(spaBuilder);
        } else {
            holder.uploadText.setVisibility(View.VISIBLE);
            holder.searchNameText.setVisibility(View.VISIBLE);
            holder.uploadText.setText(showFrom + uploadname);
            SpannableStringBuilder spaBuilder = new SpannableStringBuilder("(");
            spaBuilder.append(fromNameStr).append(")");
            holder.searchNameText.setText(spaBuilder);
        }

        // Formatter.formatFileSize renders the byte count with units for the device locale.
        String sizeStr = Formatter.formatFileSize(context, size);
        holder.infoTxt.setText(sizeStr);
        // Today shows HH:mm, the two previous days show labels, and older days show the date; any
        // exception while formatting falls back to the current time as HH:mm.
        try {
            String itemday = DateUtil.formatTime(createTime, "yyyy-MM-dd");
            if (itemday.equals(today)) {
                String timeStr = DateUtil.formatTime(createTime, "HH:mm");
                holder.timeText.setText(timeStr);
            } else if (itemday.equals(yesterday)) {
                holder.timeText.setText(R.string.yestoday);
            } else if (itemday.equals(dayBeforeYesterday)) {
                holder.timeText.setText(R.string.day_before_yestoday);
            } else {
                // Dropping the first two characters of a yyyy-MM-dd string leaves yy-MM-dd.
                String timeStr = itemday.substring(2);
                holder.timeText.setText(timeStr);
            }
        } catch (Exception e) {
            holder.timeText.setText(DateUtil.formatTime(System.currentTimeMillis(),
                    "HH:mm"));
        }

        // The operation button appears only for files already downloaded.
        if (alreadydown) {
            holder.operationButton.setVisibility(View.VISIBLE);
        } else {
            holder.operationButton.setVisibility(View.GONE);
        }

        // FileListItem is rebuilt on every bind from the row's raw fields, so the holder always
        // carries the current file, with ut set to the millisecond time.
        FileListItem fileListItem = new FileListItem();
        fileListItem.setFn(file.get("fn"));
        fileListItem.setFid(file.get("fid"));
        fileListItem.setFs(size);
        fileListItem.setFm(file.get("fm"));
        fileListItem.setUp(file.get("up"));
        fileListItem.setFt(Integer.parseInt(file.get("ft")));
        fileListItem.setDt(Integer.parseInt(file.get("dt")));
        fileListItem.setUt(createTime);
        fileListItem.setUpuid(fromuid);
        fileListItem.setCanDelete(candelete);
        fileListItem.setAlreadyDownload(alreadydown);
        fileListItem.setFileType(FileTypeMatcher.getFileType(fileType));

        holder.id = Long.parseLong(id);
        holder.fileListItem = fileListItem;

        updateDivider(null, position);
        return convertView;
    }

    /**
     * 绘制手机通讯录好友UI
     */
    private View getPhoneContactView(int viewType, int position, View convertView, ViewGroup parent) {
        // Same reuse pattern for both phone-contact view types.
        PhoneContactHolder holder = null;
        if (null != convertView) {
            if (this.getViewHolderType(convertView) == viewType) {
                holder = (PhoneContactHolder) convertView.getTag();
            }

        }
        if (null == holder) {
            holder = new PhoneContactHolder();
            convertView = mInflater.inflate(R.layout.global_search_phone_contact_item, parent, false);
            holder.head = convertView.findViewById(R.id.phone_contact_head);
            holder.displayName = (TextView) convertView.findViewById(R.id.phone_contact_display_name);
            holder.phoneNumText = (TextView) convertView.findViewById(R.id.phone_contact_phone_num);
            holder.callButton = (ImageView) convertView.findViewById(R.id.phone_contact_call);
            convertView.setTag(holder);
        }
        Object obj = convertView.getTag();
        if (obj instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) obj;
            HashMap<String, String> item = items.valueAt(position);
            itemHolder.itemData = new HashMap<>(item);
        }

        final HashMap<String, String> phoneContactInfo = items.valueAt(position);
        final String matchKeyWords = phoneContactInfo.get("match_keywords");
        final String phoneNum = phoneContactInfo.get("phone_num");
        final String name = phoneContactInfo.get("name");
        // A blank name falls back to the phone number for the title and holder name.
        String displayName = StringUtils2.isNotBlank(name) ? name : phoneNum;
        holder.displayName.setText(displayName);
        SpannableStringBuilder phoneNumName = new SpannableStringBuilder(phoneNum);
        // "match_keywords" is found literally inside the number; when it is absent, indexOf gives
        // -1 and both ends reset to 0, an empty span. Example: number "5551234" with keyword "123"
        // colours characters 3 through 5.
        if (matchKeyWords != null && null != phoneNum) {
            int start = phoneNum.indexOf(matchKeyWords);
            int end = start + matchKeyWords.length();
            if (start == -1 || end == -1) {
                start = 0;
                end = 0;
            }
            phoneNumName.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        }
        holder.name = displayName;
        holder.phoneNum = phoneNum;
        holder.phoneNumText.setText(phoneNumName);
        // Local and shared contacts differ in holder type, default avatar, and whether the call
        // menu saves the search record.
        if (viewType == TYPE_LOCAL_PHONE_CONTACT_TYPE) {
            holder.type = "local_phone_contact";

            ImageLoader.getInstance().loadContactAvatar(holder.head, NameAbbreviator.abbreviateName(holder.name), R.drawable.ic_default_headicon9);
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallDialog(context, phoneNum, phoneContactInfo, false);
                }
            });
        } else if (viewType == TYPE_HIPHONE_CONTACT_TYPE) {
            holder.type = "hi_phone_contact";

            ImageLoader.getInstance().loadContactAvatar(holder.head, NameAbbreviator.abbreviateName(holder.name), R.drawable.ic_default_headicon2);
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallDialog(context, phoneNum, phoneContactInfo, true);
                }
            });
        }

        // A name match re-sets the title with offset spans over "name" itself, not over the number
        // fallback.
        if ("name".equals(phoneContactInfo.get("match_fields"))) {
            String[] indexArray = null;
            int indexLength = 0;
            String matchIndex = phoneContactInfo.get("match_indexs");
            if (StringUtils2.isNotEmpty(matchIndex)) {
                indexArray = matchIndex.split(":");
                indexLength = indexArray.length;
            }
            SpannableStringBuilder tempString = new SpannableStringBuilder(phoneContactInfo.get("name"));
            if (indexArray != null) {
                for (int i = 0; i < indexLength; i++) {
                    String[] tempArray = indexArray[i].split("-");
                    if (tempArray.length >= 2) {
                        int position1 = Integer.parseInt(tempArray[0]);
                        int position2 = Integer.parseInt(tempArray[1]);
                        tempString.setSpan(new ForegroundColorSpan(highlightColor), position1, position2,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            holder.displayName.setText(tempString);

        }


        updateDivider(null, position);
        return convertView;
    }

    /**
     * Runs VoiceUtils.prepareCall first and opens the phone menu only from its done callback.
     */
    void showCallDialog(final Context context, final String phoneNum, final HashMap<String, String> info, final boolean showSave) {
        VoiceUtils.prepareCall(context, new VoiceUtils.DoneCallback() {
            @Override
            public void onDone() {
                showPhoneCallDialog(context, phoneNum, info, showSave);
            }
        });
    }

    /**
     * These equal the phone-contact view type values 12 and 13, so getView's labels match what
     * getItemViewType returns.
     */
    private static final int TYPE_HIPHONE_CONTACT_VIEW = 12;
    private static final int TYPE_LOCAL_PHONE_CONTACT_VIEW = 13;

    /**
     * Every value getItemViewType returns has a case here; each builder returns either the
     * recycled view or a new one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        switch (type) {
        case TYPE_FRIENDS_TYPE:
            view = getFriendView(type, position, view);
            break;

        case TYPE_GROUPS_TYPE:
            view = getGroupView(type, position, view);
            break;

        case TYPE_SEARCH_GROUPS_TYPE:
            view = getSearchGroupView(type, position, view);
            break;

        case TYPE_SEPARATOR:
            // 分隔符
            view = getSeparatorView(type, position, view);
            break;

        case TYPE_STAFFS_TYPE:
        case TYPE_MEETINGS_TYPE:
            view = getStaffView(type, position, view);
            break;
        case TYPE_PUBLIC_TYPE:
            view = getPublicView(type, position, view);
            break;
        case TYPE_ROAM_MSG_TYPE:
            view = getRoamMsgView(type, position, view);
            break;
        case TYPE_ROAM_MSG_DIVIDER_END_TYPE:
            view = getTailView(type, position, view);
            break;
        case TYPE_EAPP_TYPE:
            view = getEappView(type, position, view);
            break;
        case TYPE_FILE_TYPE:
            view = getFileView(type, position, view, parent);
            break;
        case TYPE_HIPHONE_CONTACT_VIEW:
        case TYPE_LOCAL_PHONE_CONTACT_VIEW:
            view = getPhoneContactView(type, position, view, parent);
            break;
        default:
            break;
        }

        return view;
    }

    /**
     * Starts a transfer for one imId through DeviceLinkageManager with source 5 and reports it.
     */
    void transferToHibox(final long imId) {
        // The first time (stored flag 0) a guide dialog appears and the transfer runs only from
        // its left button, which also sets the flag so later calls go straight through; the right
        // button just closes.
        if (PreferenceUtil.getTransferGuideShown() == 0) {
            DialogManager.getInstance().showAlertDialog(context.getString(R.string.transfer_to_hibox_guid_title), context.getString(R.string
                            .transfer_to_hibox_guid_msg), context.getString(R.string.button_know2),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setTransferGuideShown(1);
                            List<Long> imIds = new ArrayList<Long>();
                            imIds.add(imId);
                            DeviceLinkageManager.source = 5;
                            DeviceLinkageManager.getInstance().transferToHibox(context, imIds, null);
                            BusinessReport.reportHiboxTransfer(1);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else {
            List<Long> imIds = new ArrayList<Long>();
            imIds.add(imId);
            DeviceLinkageManager.source = 5;
            DeviceLinkageManager.getInstance().transferToHibox(context, imIds, null);
            BusinessReport.reportHiboxTransfer(1);
        }
    }

    /**
     * Wires the avatar click, sets its opacity from the status and loads the image; it does
     * nothing when the avatar view is absent.
     */
    private void bindFriendHead(SimpleDraweeView head, final long imId, final String head_md5, int status, final int position) {
        if (head != null) {
            head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountManager.getInstance().getCurrentImid() != imId) {
                        // The tag holds the id of the row currently bound, which can differ from
                        // the captured imId after recycling; a zero id does nothing. Other users
                        // open SpecialFriendData or FriendData from the top activity, when there
                        // is one.
                        long targetId = (Long) v.getTag(R.id.tag_imageview_id);
                        if (targetId != 0) {
                            if (imId == AccountManager.getInstance().getCurrentImid()) {
                                Intent personalIntent = new Intent(HiApplication.context, SelfData.class);
                                personalIntent.putExtra("info_type", 0);
                                personalIntent.putExtra("im_id", targetId);
                                Activity activity = BaseActivity.getTopActivity();
                                if (activity != null) {
                                    activity.startActivity(personalIntent);
                                }
                            } else {
                                boolean isSpecialContact = ContactManager3.getInstance().isSpecialContact(targetId);
                                Intent friendIntent;
                                if (isSpecialContact) {
                                    friendIntent = new Intent(BaseActivity.getTopActivity(), SpecialFriendData.class);
                                    friendIntent.putExtra("im_id", targetId);
                                } else {
                                    friendIntent = new Intent(HiApplication.context, FriendData.class);
                                    friendIntent.putExtra("info_type", 1);
                                    friendIntent.putExtra("im_id", targetId);
                                }
                                Activity activity = BaseActivity.getTopActivity();
                                if (activity != null) {
                                    activity.startActivity(friendIntent);
                                }
                            }

                            // position was captured at bind time, so it is checked against the
                            // current size before reporting.
                            if (position < items.size()) {
                                if (UnifiedSearchReport.isLoadMoreProcess()) {
                                    UnifiedSearchReport.addSearchViewMore(items.valueAt(position), position, 6);
                                } else {
                                    UnifiedSearchReport.addSearchView(items.valueAt(position), getTypeIndex(position),
                                            getSearchableIndex(position));
                                }
                            }
                        }
                    }
                }
            });
            head.setClickable(true);

            // Statuses 4, 5 and 6, or an offline app, draw the avatar at image alpha 65 of 255;
            // every other case is opaque.
            if ((status == 5) || (status == 6) || (status == 4)
                    || (HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE)) {
                head.setAlpha(65);
            } else {
                head.setAlpha(255);
            }

            // The signed-in user's own row uses their current head value instead of the row's
            // head_md5.
            String uploadMd5 = "";
            if (AccountManager.getInstance().getCurrentImid() == imId) {
                uploadMd5 = AccountManager.getInstance().getCurrentUser().head;
            } else {
                uploadMd5 = head_md5;
            }

            ImageLoader.getInstance().loadFriendAvatar(uploadMd5, imId, head);
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindGroupClick(ImageView head, final long id, final int position) {
        // Opens GroupInfo for the id in the avatar's tag; zero and 1001 do nothing, matching the
        // fixed-avatar row.
        if (head != null) {
            head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long targetId = (Long) v.getTag(R.id.tag_imageview_id);
                    if (targetId != 0 && targetId != 1001L) {

                        final Intent intent =
                                new Intent(HiApplication.context, GroupInfo.class);
                        intent.putExtra("chat_intent_chatId", targetId);
                        context.startActivity(intent);

                        if (position < items.size()) {
                            if (UnifiedSearchReport.isLoadMoreProcess()) {
                                UnifiedSearchReport.addSearchViewMore(items.valueAt(position), position, 6);
                            } else {
                                UnifiedSearchReport.addSearchView(items.valueAt(position), getTypeIndex(position),
                                        getSearchableIndex(position));
                            }
                        }
                    }


                }
            });
        }
    }

    /**
     * On click, an eapp still marked new is cleared in memory and marked read through EappConfig.
     * The badge is hidden and the detail screen opened right away, without waiting for that
     * callback.
     */
    private void bindEappClick(SimpleDraweeView header, final ImageView newBadge, final String logoUrl, final String r_id, final
    int position) {
        if (header != null) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EappEntity eappEntity = EappAgentRepository.getInstance().get(Long.parseLong(r_id));
                    if (eappEntity != null) {
                        if (eappEntity.isNew()) {
                            eappEntity.setNew(false);
                            EappConfig.getInstance().markEappRead(eappEntity, new EappConfig.EappCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // The stored new count drops by one unless the eapp's class
                                    // name equals a fixed literal while recommendations are
                                    // enabled; the entity is saved whatever the success flag says.
                                    if (!(EappClassCache.getInstance().getClassName(eappEntity.getClassId())
                                            .equals("推荐应用") && EappManager.getInstance()
                                            .isRecommendEnabled())) {
                                        PreferenceUtil.setEappNewCount(PreferenceUtil.getEappNewCount() - 1);
                                    }
                                    EappConfig.getInstance().updateEapp(eappEntity);
                                }
                            });
                        }

                        // ActiveEappManager's current eapp is set before the detail screen starts.
                        newBadge.setVisibility(View.GONE);
                        EappReport report = new EappReport(18);
                        ReportManager.getInstance().report(report);
                        Intent intent = new Intent(context, EappDetailActivity.class);
                        ActiveEappManager.getInstance().setCurrentEapp(eappEntity);
                        context.startActivity(intent);

                        if (position < items.size()) {
                            UnifiedSearchReport.addSearchShow(items.valueAt(position), getTypeIndex(position), getSearchableIndex(position));
                        }
                    }
                }
            });
            ImageLoader.getInstance().loadEappIcon(logoUrl, header);
        }

    }

    /**
     * 会议或联系人点击
     */
    private void bindStaffCall(final long id, final HashMap<String, String> info, StaffHolder viewHolder, final boolean
            showSavaButton) {
        // Staff calls are not meeting calls: no meeting id or name, and the in-app call goes by
        // id.
        bindMeetingCall(id, 0L, "", info, viewHolder, showSavaButton, false);
    }

    private void bindMeetingCall(final long id, final long mid, String name, final HashMap<String, String> info, StaffHolder
            viewHolder, final boolean showSavaButton, final boolean isMeeting) {
        // mobile is kept raw here and cleaned in the dialog, while phone goes through
        // parseHighlight and is kept as a plain string.
        final String mobile = info.get("mobile");
        final String staffTel = HighlightUtil.parseHighlight(info.get("phone")).toString();
        final String showName = name;

        viewHolder.phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceUtils.prepareCall(context, new VoiceUtils.DoneCallback() {
                    @Override
                    public void onDone() {
                        showMeetingCallDialog(mobile, staffTel, id, mid, showName, showSavaButton, info, isMeeting);
                    }
                });
            }
        });
    }

    /**
     * Menu order: phone number when allowed and present, in-app call when id > 0, transfer when
     * enabled and id > 0, save contact when allowed and a number exists. Example: a meeting row
     * with imid 0 and a phone shows only the number.
     */
    void showMeetingCallDialog(final String mobile, final String staffTel, final long id, final long mid, final String name,
                               final boolean showSavaButton, final HashMap<String, String> info, final boolean isMeeting) {
        final String dialText = context.getString(R.string.voice_call_dial);
        final String voipMenuItem = context.getString(R.string.voice_call_voip_menu_item);
        final String transferToHibox = context.getResources().getString(R.string.transfer_to_hibox_call);
        final String hibokSaveContact = context.getString(R.string.vcard_export);

        boolean enableTransferMenu = false;
        if (EappManager.getInstance().isEappEnabled()) {
            enableTransferMenu = EappConfig.getInstance().isModuleEnabled("contact_selector_bottom");
        }

        // mobile loses <em> tags and dashes; if nothing is left, the staff phone is used as is,
        // dashes included.
        String phoneNumber = null;
        if (StringUtils2.isNotEmpty(mobile)) {
            phoneNumber = mobile.replace("<em>", "");
            phoneNumber = phoneNumber.replace("</em>", "");
            phoneNumber = phoneNumber.replace("-", "");
        }

        if (!StringUtils2.isNotEmpty(phoneNumber)) {
            phoneNumber = staffTel;
        }

        final StringBuilder dialogTitleMsg = new StringBuilder();
        if (showMenuItems && StringUtils2.isNotEmpty(phoneNumber)) {
            dialogTitleMsg.append(phoneNumber).append("#");
        }
        if (id > 0) {
            dialogTitleMsg.append(voipMenuItem).append("#");
        }
        if (enableTransferMenu && id > 0) {
            dialogTitleMsg.append(transferToHibox).append("#");
        }
        if (showSavaButton && showMenuItems && StringUtils2.isNotEmpty(phoneNumber)) {
            dialogTitleMsg.append(hibokSaveContact);
        }
        // When every condition is false the string is empty and split yields one empty item.
        final String menuItems[] = dialogTitleMsg.toString().split("#");
        final String finalPhoneNumber = phoneNumber;
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
                GlobalSearchLogic.getInstance().saveRecordAsync(info);
                String selectedItem = menuItems[which];
                if (selectedItem.equals(voipMenuItem)) {
                    // Meeting calls pass the imid, the meeting id as a string and the name; staff
                    // calls go by imid alone.
                    if (isMeeting) {
                        ContactsWithMeeting contact = new ContactsWithMeeting(id, String.valueOf(mid), name);
                        InCallPresenter.getInstance().createDoubleCallWithContact(contact, 7);
                    } else {
                        InCallPresenter.getInstance().createDoubleCallByImid(id, 7);
                    }
                } else if (selectedItem.equals(hibokSaveContact)) {
                    if (!TextUtils.isEmpty(finalPhoneNumber)) {
                        try {
                            // Every vCard field loses its <em> tags, and the work phone also loses
                            // dashes.
                            String vcardTel = staffTel;

                            String vcardOrg = info.containsKey("email") ? info.get("email") : "";
                            vcardOrg = vcardOrg.replaceAll("<em>", "").replaceAll("</em>", "");

                            String vcardJob = info.containsKey("dept") ? info.get("dept") : "";
                            vcardJob = vcardJob.replaceAll("<em>", "").replaceAll("</em>", "");

                            String vcardDisplayName = info.containsKey("name") ? info.get
                                    ("name") : "";
                            vcardDisplayName = vcardDisplayName.replaceAll("<em>", "").replaceAll("</em>", "");

                            vcardTel = vcardTel.replaceAll("<em>", "").replaceAll("</em>", "");
                            vcardTel = vcardTel.replaceAll("-", "");

                            String vcardTitle = vcardDisplayName;

                            ToastUtil.exportVcard(context, vcardDisplayName, vcardTitle, vcardJob, vcardOrg, finalPhoneNumber, vcardTel);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.e("GlobalSearchAdapter", "No Activity found to handle Intent.");
                        } catch (Exception e) {
                            LogUtil.e("GlobalSearchAdapter", "Send save contacts request intent exceptions.");
                        }
                    }
                } else if (selectedItem.equals(finalPhoneNumber)) {
                    InCallPresenter.getInstance().startCallToPhone(finalPhoneNumber, id);
                } else if (selectedItem.equals(transferToHibox)) {
                    transferToHibox(id);
                }
            }

        };
        // Positions are recovered with indexOfValue, which compares by reference; a map no longer
        // in items gives -1, so both indexes become 0.
        if (UnifiedSearchReport.isLoadMoreProcess()) {
            UnifiedSearchReport.addSearchViewMore(info, getSearchableIndexOf(info), 3);
        } else {
            UnifiedSearchReport.addSearchResult(info, getTypeIndexOf(info), getSearchableIndexOf(info));
        }
        DialogManager.getInstance().showListDialog(context, dialText, menuItems, itemClickListener);

    }

    /**
     * Same call as loadGroupHeadStatic; neither passes a display name, unlike loadAvatar.
     */
    private void loadGroupHead(final SimpleDraweeView head, final long id, final String headPath) {
        head.setAlpha(0xFF);
        ImageLoader.getInstance().loadGroupAvatar(headPath, null, id, head);
    }

    private static void loadGroupHeadStatic(final SimpleDraweeView head, final long id, final String headPath) {
        head.setAlpha(0xFF);
        ImageLoader.getInstance().loadGroupAvatar(headPath, null, id, head);
    }

    /**
     * Loads a group avatar that may use displayName, at full image alpha.
     */
    private static void loadAvatar(final long groupId, final String headPath, final String displayName, final SimpleDraweeView head) {
        head.setAlpha(0xFF);
        ImageLoader.getInstance().loadGroupAvatar(headPath, displayName, groupId, head);
    }

    /**
     * Like clearItems, but items must be non-null.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * 本地通讯录和hi通讯录联系人，showSave为true,共享通讯录报true,非共享通讯录报false
     */
    void showPhoneCallDialog(final Context context, final String phoneNum, final HashMap<String, String> info, final boolean
            showSave) {
        final List<String> phoneList = new ArrayList<String>();
        phoneList.add(phoneNum);

        // This local array shadows the items field; its entries at index 0 and 1 drive the switch
        // below.
        final String items[] = context.getResources().getStringArray(R.array.voice_call_list);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
                // Index 0 dials the number directly; index 1 transfers it as a one-number phone
                // list.
                switch (which) {
                case 0:
                    InCallPresenter.getInstance().createDoubleStrange(phoneNum, 0);

                    if (showSave) {
                        GlobalSearchLogic.getInstance().saveRecordAsync(info);
                    }
                    break;
                case 1:
                    // 帮我打电话
                    if (PreferenceUtil.getTransferGuideShown() == 0) {
                        // First use shows the guide and transfers only from its left button, which
                        // also sets the flag; later uses transfer directly.
                        DialogManager.getInstance().showAlertDialog(context.getString(R.string.transfer_to_hibox_guid_title), context.getString(R.string
                                        .transfer_to_hibox_guid_msg), context.getString(R.string.button_know2),
                                new DialogManager.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {

                                        PreferenceUtil.setTransferGuideShown(1);
                                        DeviceLinkageManager.source = 5;
                                        DeviceLinkageManager.getInstance().transferToHibox(context, null, phoneList);
                                        BusinessReport.reportHiboxTransfer(1);
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        return true;
                                    }
                                });

                    } else {
                        DeviceLinkageManager.source = 5;
                        DeviceLinkageManager.getInstance().transferToHibox(context, null, phoneList);
                        // 上报转接使用次数
                        BusinessReport.reportHiboxTransfer(1);
                    }

                    // 搜索记录
                    if (showSave) {
                        // The search record is saved only when showSave is true, as in case 0.
                        GlobalSearchLogic.getInstance().saveRecordAsync(info);
                    }

                // Case 1 falls through into default, which only breaks, so nothing more happens.
                default:
                    break;
                }
            }

        };
        DialogManager.getInstance().showListDialog(context, context.getString(R.string.voice_call_list_title),
                items, itemClickListener);
        // Reports after the menu is shown, using reference lookups of info as in
        // showMeetingCallDialog.
        if (UnifiedSearchReport.isLoadMoreProcess()) {
            UnifiedSearchReport.addSearchViewMore(info, getSearchableIndexOf(info), 3);
        } else {
            UnifiedSearchReport.addSearchResult(info, getTypeIndexOf(info), getSearchableIndexOf(info));
        }
    }

    /**
     * 获取某个item属于它的类型里的第几个(从1开始计数)
     * <br>
     * 注:分割线不算类型
     *
     * @return 从1开始计数的index
     */
    public int getTypeIndex(final int position) {
        // Out-of-range positions, no rows, or a row without "match_TYPE" give 0.
        if (items == null || items.size() == 0 || position >= items.size() || position < 0) {
            return 0;
        }
        final HashMap<String, String> item = items.valueAt(position);
        final String type = item.get("match_TYPE");
        if (TextUtils.isEmpty(type)) {
            return 0;
        }
        int result = 0;
        // Rows flagged "source_from_recent" are counted together regardless of type; other rows
        // count only same-type rows not from recent. Example: friends, staffs, friends at
        // positions 0 to 2 gives 2 for position 2.
        boolean isFromRecent = item.containsKey("source_from_recent");
        for (int i = 0; i < items.size(); i++) {
            final HashMap<String, String> compareItem = items.valueAt(i);
            if ((isFromRecent && compareItem.containsKey("source_from_recent"))
                    || (!isFromRecent && !compareItem.containsKey("source_from_recent")
                    && type.equals(compareItem.get("match_TYPE")))) {
                result++;
                if (position == i) {
                    return result;
                }
            }
        }
        return result;
    }

    int getTypeIndexOf(final HashMap<String, String> item) {
        if (items == null) {
            return 0;
        }
        // indexOfValue compares by reference, so only the exact map stored in items is found;
        // otherwise -1 yields 0.
        int position = items.indexOfValue(item);
        return getTypeIndex(position);
    }

    /**
     * 获取某个item在可搜索的item中的index
     * <br>
     * 注:分割线不算
     *
     * @return 从1开始计数的index
     */
    public int getSearchableIndex(final int position) {
        // Counts result rows only, not headers, tail or phone contacts, up to and including
        // position. Example: header, friend, friend, header, staff gives 3 for position 4. A
        // non-result row at position returns the count of results before it.
        if (items == null || items.size() == 0 || position >= items.size() || position < 0) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < items.size(); i++) {
            final HashMap<String, String> compareItem = items.valueAt(i);
            final String type = compareItem.get("match_TYPE");
            if (type == null) {
                continue;
            }
            switch (type) {
            case TYPE_STAFFS:
            case TYPE_FRIENDS:
            case TYPE_SEARCH_GROUPS:
            case TYPE_GROUPS:
            case TYPE_MEETINGS:
            case TYPE_PUBLIC:
            case TYPE_FILE:
            case TYPE_ROAM_MSG:
            case TYPE_EAPP:
                result++;
                break;
            default:
            }
            if (position == i) {
                return result;
            }
        }
        return result;
    }

    int getSearchableIndexOf(final HashMap<String, String> item) {
        if (items == null) {
            return 0;
        }
        // Same reference lookup as getTypeIndexOf.
        int position = items.indexOfValue(item);
        return getSearchableIndex(position);
    }

    /**
     * 计算分割线的条数
     */
    public int countDividers() {
        // Counts header rows by type string; rows with no "match_TYPE" are skipped.
        if (items == null || items.size() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            final HashMap<String, String> compareItem = items.valueAt(i);
            final String type = compareItem.get("match_TYPE");
            if (type == null) {
                continue;
            }
            switch (type) {
            case TYPE_FRIENDS_DIVIDER:
            case TYPE_GROUPS_DIVIDER:
            // Two header types are matched by literal strings; separator binding also handles
            // both.
            case "type_recent_divide":
            case TYPE_STAFFS_DIVIDER:
            case TYPE_PUBLIC_DIVIDER:
            case "type_web_divide":
            case TYPE_ROAM_MSG_DIVIDER_BEGIN:
            case TYPE_EAPP_DIVIDER:
            case TYPE_MEETINGS_DIVIDER:
            case TYPE_HIPHONE_CONTACT_DIVIDER:
            case TYPE_LOCAL_PHONE_CONTACT_DIVIDER:
                count++;
                break;
            default:
                break;
            }
        }
        return count;
    }

    /**
     * Base tag for most row kinds: itemData is a copy of the row map taken at bind time, and id,
     * type and avatar identify the row. SeparatorHolder does not extend it, so headers carry no
     * itemData.
     */
    public static class ItemHolder {
        public HashMap<String, String> itemData = new HashMap<String, String>();
        public long id;
        public String type;
        public String avatar;
    }

    /**
     * Children of a friend row, cached so rebinding skips findViewById.
     */
    public static final class FriendHolder extends ItemHolder {
        View itemDivider;
        SimpleDraweeView head;
        SimpleDraweeView statusIcon;
        TextView displayName;
        TextView signature;
        TextView deptText;
        ImageView phoneButton;
    }

    /**
     * viewType tells group rows from search-group rows, which share this holder and layout.
     */
    public static final class GroupHolder extends ItemHolder {
        SimpleDraweeView head;
        TextView displayName;
        TextView signature;
        TextView memberNum;
        View itemDivider;
        final int viewType;

        GroupHolder(int viewType) {
            this.viewType = viewType;
        }

    }

    /**
     * Header views only; it keeps no row data.
     */
    static final class SeparatorHolder {
        TextView separatorText;
        TextView separatorRight;
        View separatorView;
        View itemDivider;
    }

    /**
     * name is set for both kinds; baiduId and headUrl only for staff rows, imId only for meeting
     * rows.
     */
    public static final class StaffHolder extends ItemHolder {
        View itemDivider;
        SimpleDraweeView head;
        TextView username;
        TextView dept;
        TextView email;
        ImageView phoneButton;
        public String name;
        public String baiduId;
        public String headUrl;
        final int viewType;
        public long imId;

        StaffHolder(int viewType) {
            this.viewType = viewType;
        }
    }

    public static final class PublicHolder extends ItemHolder {
        View itemDivider;
        SimpleDraweeView head;
        TextView displayName;
        ImageView eflagIcon;
    }

    /**
     * imid holds suid or gid depending on chatType; msgId2 and baseMsgId are refreshed only when
     * count is "1".
     */
    public static final class RoamMsgHolder extends ItemHolder {

        TextView displayName;

        TextView message;

        TextView lastMessageTime;

        SimpleDraweeView header;

        public long imid;

        public long msgId2;

        public long baseMsgId;

        public String chatId;

        View itemDivider;

        public String count;

        public String name;

        public int chatType;

        public String query;

    }

    /**
     * mId is the raw "id" string, parsed to look up the eapp entity when the row binds.
     */
    public static final class EappHolder extends ItemHolder {
        TextView displayName;

        TextView message;

        View itemDivider;

        public String mId;

        SimpleDraweeView header;

        RelativeLayout downloadLayout;

        RelativeLayout downloadContainer;

        TextView downloadInfo;

        ProgressBar progressBar;

        ImageView newBadge;

        Button downloadButton;
    }

    /**
     * loadMoreType holds "match_load_more_type" of the tail row.
     */
    public static final class TailHolder extends ItemHolder {
        public String loadMoreType;

        TextView displayName;
    }

    /**
     * fileListItem is rebuilt on every bind from the row's fields.
     */
    public static final class FileHolder extends ItemHolder {
        RelativeLayout itemLayout;

        SimpleDraweeView iconImg;

        TextView infoTxt;

        TextView nameText;

        TextView uploadText;

        TextView searchNameText;

        ImageView operationButton;

        TextView timeText;

        public FileListItem fileListItem;
    }

    /**
     * name is the title after the number fallback; phoneNum is the raw number.
     */
    public static final class PhoneContactHolder extends ItemHolder {
        // 展示部分
        SimpleDraweeView head;

        TextView displayName;

        TextView phoneNumText;

        ImageView callButton;
        // 保存数据部分
        public String name;

        public String phoneNum;
    }

    /**
     * position is the adapter position captured when the row was bound.
     */
    public interface OnEappActionListener {
        void onItemClicked(View v, int position);

        void onDownloadClicked(View v, int position);
    }
}
