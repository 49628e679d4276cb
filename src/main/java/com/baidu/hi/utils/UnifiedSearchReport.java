/*
 * Builds one log record for a unified-search session. A lazily created singleton holds session
 * values: active flag, server-time start and end, a random session id, a close type, and an
 * ordered list of SearchProcess entries, one per keyword query. Static helpers record clicks,
 * results and "view more" actions on the newest process, and do nothing when there is no instance
 * or no process yet. Each SearchProcess keeps show cards keyed by type and a list of view actions,
 * plus scalar fields that every new action resets and overwrites. prepareContent turns this state
 * into the head and body JSON objects inherited from LocalLog.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.ServerTimeLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 本地搜索日志统计
 *
 */
@SuppressWarnings("WeakerAccess")
public class UnifiedSearchReport extends LocalLog {
    public static final String TAG = "UnifiedSearchReport";

    private static UnifiedSearchReport unifiedSearchReport;

    private int active;
    private long startTime;
    private long endTime;
    private String sessionId;
    /**
     * Default close type; reset restores the same value 1.
     */
    private int closeType = 1;
    /**
     * Ordered by query; the last element is the target of every recorded action, and its index
     * plus one becomes se_seq in the report.
     */
    private final List<SearchProcess> processes = new ArrayList<>(); // 搜索过程

    private UnifiedSearchReport() {
        super();
        setLogType(15);
        // reset sets sessionId to null, so the UUID must be assigned after it or the session would
        // have no id.
        reset();
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Creates the instance on first use only; after release() the next call builds a fresh one
     * with empty processes and a new session id.
     */
    public static UnifiedSearchReport getInstance() {
        if (unifiedSearchReport == null) {
            unifiedSearchReport = new UnifiedSearchReport();
        }
        return unifiedSearchReport;
    }

    /**
     * Drops the session; later static add* calls are ignored until getInstance is called again.
     */
    public static void release() {
        unifiedSearchReport = null;
    }

    /**
     * Passes an explicit option 6, so se_opt is 6 rather than being derived from the item type by
     * getMoreOpType.
     */
    public static void addSearchView(HashMap<String, String> item, int searchPosition, int searchPositionRoot) {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            if (searchProcess != null) {
                searchProcess.addViewWithType(item, searchPosition, searchPositionRoot, 6);
            }
        }
    }

    /**
     * Records the action with option 3 on the newest process; an item carrying
     * match_load_more_type still ends up with option 5.
     */
    public static void addSearchResult(HashMap<String, String> item, int searchPosition, int searchPositionRoot) {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            if (searchProcess != null) {
                searchProcess.addViewWithType(item, searchPosition, searchPositionRoot, 3);
            }
        }
    }

    /**
     * Records the action with option 0, the same value getMoreOpType gives for types without a
     * more_op mapping.
     */
    public static void addSearchHit(HashMap<String, String> item, int searchPosition, int searchPositionRoot) {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            if (searchProcess != null) {
                searchProcess.addViewWithType(item, searchPosition, searchPositionRoot, 0);
            }
        }
    }

    public static void addSearchShow(HashMap<String, String> item, int searchPosition, int searchPositionRoot) {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            if (searchProcess != null) {
                searchProcess.addViewWithType(item, searchPosition, searchPositionRoot, 6);
            }
        }
    }

    /**
     * True when the newest process's latest action was a load-more or a view-more, since both set
     * searchOption to 5.
     */
    public static boolean isLoadMoreProcess() {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            return searchProcess != null && searchProcess.getSearchOption() == 5; // 5: 加载更多
        }
        return false;
    }

    /**
     * Unlike the other helpers, this keeps the previous click's level and stores moreOption in
     * se_more_opt, with se_opt forced to 5.
     */
    public static void addSearchViewMore(HashMap<String, String> item, int searchPosition, int moreOption) {
        if (unifiedSearchReport != null) {
            SearchProcess searchProcess = unifiedSearchReport.getLastProcess();
            if (searchProcess != null) {
                searchProcess.addViewMoreOp(item, searchPosition, moreOption);
            }
        }
    }

    @Override
    protected void prepareContent() {
        // The action name goes into headObject before the LocalLog implementation runs; bodyObject
        // is filled only after that call returns.
        headObject.put("action", "unified_search");
        super.prepareContent();

        bodyObject.put("s_id", sessionId);
        bodyObject.put("active", active);
        // Duration in server time, e.g. start 1000 and end 4500 give a cost of 3500; with markEnd
        // never called, endTime stays 0 and cost is -startTime.
        bodyObject.put("cost", endTime - startTime);
        bodyObject.put("close_type", closeType);

        // 搜索过程
        JSONArray jsonArray = new JSONArray();
        bodyObject.put("processes", jsonArray);
        for (int i = 0; i < processes.size(); i++) {
            SearchProcess searchProcess = processes.get(i);

            JSONObject processObject = new JSONObject();
            jsonArray.add(processObject);

            processObject.put("kw", searchProcess.getKeyWord());

            // show字段
            SparseArray<ShowItem> shows = searchProcess.getShows();
            // The "show" key is omitted entirely when a process has no cards. SparseArray iterates
            // in ascending key order, so cards appear sorted by show type.
            if (shows.size() > 0) {
                JSONArray showArray = new JSONArray();
                processObject.put("show", showArray);

                for (int a = 0; a < shows.size(); a++) {
                    ShowItem showItem = shows.valueAt(a);
                    if (showItem != null) {
                        // Each card is one string "type:result:detail:start:end", e.g.
                        // "3:0:2:1000:1500".
                        showArray.add(showItem.toString());
                    }
                }
            }

            // view字段
            List<ViewItem> views = searchProcess.getViews();
            // Only actions recorded through the non-load-more branch append ViewItems, so
            // load-more and view-more steps leave this list unchanged.
            if (views.size() > 0) {
                JSONArray viewArray = new JSONArray();
                processObject.put("view", viewArray);

                for (ViewItem viewItem : views) {
                    // Each entry reads "type:position:rank", where rank carries the root position
                    // passed with the click.
                    viewArray.add(viewItem.toString());
                }
            }

            processObject.put("se_l", searchProcess.getSearchLevel());
            processObject.put("se_type", searchProcess.getSearchType()); // view_type
            processObject.put("se_p", searchProcess.getSearchPosition()); // 搜索点击位置
            // Load-more and view-more steps set option 5, and their root position (0 or -1) is
            // left out of the report.
            if (searchProcess.getSearchOption() != 5) {
                processObject.put("se_p_root", searchProcess.getSearchPositionRoot());
            }
            processObject.put("se_opt", searchProcess.getSearchOption()); // more_op 更多操作
            processObject.put("se_more_opt", searchProcess.getSearchMoreOption()); // 查看更多的more_op

            processObject.put("se_tm", searchProcess.getSearchTime()); // 纪录查询时间
            // An empty match string, produced when neither match_fields nor the keyword scan found
            // a value, is not written.
            if (!TextUtils.isEmpty(searchProcess.getMatchString())) {
                processObject.put("se_matchstring", searchProcess.getMatchString()); // 匹配字段
            }
            processObject.put("se_matchtype", searchProcess.getMatchType()); // 匹配类型
            // One-based order of the process within the session, e.g. the third keyword query gets
            // 3.
            processObject.put("se_seq", Integer.valueOf(i + 1)); // 搜索排列顺序
            processObject.put("visible_cnt", searchProcess.getVisibleCount()); // 可见条数
            processObject.put("card_cnt", searchProcess.getCardCount()); // 卡片条数
        }
    }

    public void setActive(int active) {
        this.active = active;
    }

    /**
     * Only the first call counts: once startTime is non-zero, later calls keep the original start.
     */
    public void markStart() {
        if (startTime == 0) {
            startTime = ServerTimeLogic.getInstance().getServerTime();
        }
    }

    /**
     * Overwrites on every call, so the last call before reporting defines the end.
     */
    public void markEnd() {
        endTime = ServerTimeLogic.getInstance().getServerTime();
    }

    /**
     * Applies to the newest process only; with no processes it does nothing.
     */
    public void setLastCardCount(int cardCount) {
        if (!processes.isEmpty()) {
            SearchProcess searchProcess = processes.get(processes.size() - 1);
            searchProcess.setCardCount(cardCount);
        }
    }

    /**
     * Removes the first element equal to the argument; SearchProcess doesn't override equals in
     * the code shown, so this matches by identity.
     */
    public void removeProcess(SearchProcess searchProcess) {
        processes.remove(searchProcess);
    }

    /**
     * 查询完一次KW开始
     */
    public void addProcess(String keyWord) {
        SearchProcess searchProcess = new SearchProcess();
        searchProcess.setKeyWord(keyWord);
        processes.add(searchProcess);
    }

    public SearchProcess getLastProcess() {
        return processes.isEmpty() ? null : processes.get(processes.size() - 1);
    }

    public boolean hasProcesses() {
        return !processes.isEmpty();
    }

    /**
     * Called from the constructor; it clears every session field, including sessionId.
     */
    private void reset() {
        active = 0;
        startTime = 0;
        endTime = 0;
        sessionId = null;
        closeType = 1;
        processes.clear();
    }

    @Override
    public String toString() {
        // headObject and bodyObject hold data only after prepareContent has run.
        return "UnifiedSearchReport{" +
                "TAG='" + TAG + '\'' +
                ", headObject=" + headObject +
                ", bodyObject=" + bodyObject +
                '}';
    }

    /**
     * 展示卡片数据
     */
    public static class ShowItem {
        private int type; // 显示的类型
        private int resultCode; // 显示结果
        private int detail; // 额外信息
        private long startTime; // 开始时间
        private long endTime; // 结束时间

        void setType(int type) {
            this.type = type;
        }

        public void setDetail(int detail) {
            this.detail = detail;
        }

        /**
         * 标记开始时间
         */
        public void markStart() {
            startTime = ServerTimeLogic.getInstance().getServerTime();
        }

        /**
         * Records the success outcome and stamps endTime; startTime is only set by markStart.
         */
        public void markSuccess(int detail) {
            this.detail = detail;
            resultCode = 0;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        public void markCancel() {
            // Cancel always reports detail 0, discarding any earlier setDetail value.
            this.detail = 0;
            resultCode = 1;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        public void markFailure() {
            // Same as a failure with detail 0.
            markFailureWithDetail(0);
        }

        public void markFailureWithDetail(int detail) {
            this.detail = detail;
            resultCode = 2;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        @Override
        public String toString() {
            return type + ":" + resultCode + ":" + detail + ":" + startTime + ":" + endTime;
        }
    }

    /**
     * view_type, pos, pos_root
     */
    static class ViewItem {
        private int type; // 点击行为类型
        private int position; // 点击位置
        private int rank;

        void setType(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }

        void setPosition(int position) {
            this.position = position;
        }

        void setRank(int rank) {
            this.rank = rank;
        }

        @Override
        public String toString() {
            return type + ":" + position + ":" + rank;
        }
    }

    /**
     * 一次过程包括显示和查看
     */
    public static class SearchProcess {
        /**
         * Set to the view type on a normal click, to the load-more level on load-more, and kept
         * from the prior action on view-more.
         */
        private int searchLevel; // 点击项的view_type
        private int searchType; // 点击项的view_type
        private int searchPosition; // 点击view的位置
        private int searchPositionRoot;
        private int searchOption; // more_op
        private int searchMoreOption; // 查看更多的more_op

        private long searchTime; // 纪录这个卡片的时间

        private String matchString; // match_fields匹配的字段内容
        private int matchType; // 匹配字段信息

        private int visibleCount; // 一个卡片所包含的可见条数
        private String keyWord; // 搜索的kw

        private final SparseArray<ShowItem> shows = new SparseArray<>();
        private final List<ViewItem> views = new ArrayList<>();
        private int cardCount = 0; // 卡片条数

        /**
         * Keeps one card per type: repeated calls with the same type return the same instance, so
         * mark calls on it update that card in place.
         */
        public ShowItem getOrCreateShow(int showType) {
            ShowItem showItem = shows.get(showType);
            if (showItem == null) {
                showItem = new ShowItem();
                showItem.setType(showType);
                shows.put(showType, showItem);
            }
            return showItem;
        }

        String getKeyWord() {
            return keyWord;
        }

        void setKeyWord(String keyWord) {
            this.keyWord = keyWord;
        }

        int getSearchLevel() {
            return searchLevel;
        }

        int getSearchType() {
            return searchType;
        }

        int getSearchPosition() {
            return searchPosition;
        }

        int getSearchPositionRoot() {
            return searchPositionRoot;
        }

        int getSearchOption() {
            return searchOption;
        }

        int getSearchMoreOption() {
            return searchMoreOption;
        }

        long getSearchTime() {
            return searchTime;
        }

        String getMatchString() {
            return matchString;
        }

        int getMatchType() {
            return matchType;
        }

        public int getVisibleCount() {
            return visibleCount;
        }

        public void setVisibleCount(int visibleCount) {
            this.visibleCount = visibleCount;
        }

        int getCardCount() {
            return cardCount;
        }

        void setCardCount(int cardCount) {
            this.cardCount = cardCount;
        }

        SparseArray<ShowItem> getShows() {
            return shows;
        }

        List<ViewItem> getViews() {
            return views;
        }

        /**
         * Leaves keyWord, visibleCount, cardCount and the shows/views collections untouched.
         */
        private void resetFields() {
            searchLevel = 0;
            searchType = 0;

            searchPosition = 0;
            searchPositionRoot = 0;

            searchOption = 0;
            searchMoreOption = 0;
            searchTime = 0;
            matchString = null;
            matchType = 0;
        }

        // 添加一个view行为
        public void addView(HashMap<String, String> item, int searchPosition, int searchPositionRoot) {
            addViewWithType(item, searchPosition, searchPositionRoot, -1);
        }

        // 添加一个view行为
        void addViewWithType(HashMap<String, String> item, int searchPosition, int searchPositionRoot, int searchOption) {
            LogUtil.d(TAG, "newView:" + item + ":" + searchPosition + ":" + searchPositionRoot + ":" + searchOption);

            // With no match_TYPE the call returns before resetFields, so the previous action's
            // fields remain in place.
            String type = item.get("match_TYPE");
            if(TextUtils.isEmpty(type)) {
                return;
            }

            resetFields();
            searchTime = ServerTimeLogic.getInstance().getServerTime();

            // Load-more branch: only searchLevel, searchTime and option 5 are set; searchType,
            // positions and match fields stay at their reset values and no ViewItem is added.
            if (item.containsKey("match_load_more_type")) { // 加载更多
                this.searchOption = 5;
                searchLevel = getLoadMoreType(item.get("match_load_more_type"));

            } else {
                // match_fields names the item key whose value matched, e.g. match_fields "email"
                // with item email "x@y" gives matchString "x@y".
                String field = item.get("match_fields");
                if (field != null) {
                    matchString = item.get(field);
                }

                StringBuilder sb = new StringBuilder();
                matchType = computeMatchField(type, item, sb);
                // The builder is filled only for staff items without match_fields, so this
                // fallback matters mainly for those; otherwise it yields an empty string.
                if (matchString == null) {
                    matchString = sb.toString();
                }

                this.searchPosition = searchPosition;
                this.searchPositionRoot = searchPositionRoot;

                ViewItem viewItem = new ViewItem();
                views.add(viewItem);

                // 来源为最近列表的条目
                if (item.containsKey("source_from_recent")) {
                    // Items coming from the recent list get view type 17 regardless of their
                    // match_TYPE.
                    viewItem.setType(17);
                } else {
                    viewItem.setType(getViewType(item.get("match_TYPE")));
                }
                viewItem.setPosition(searchPosition);
                viewItem.setRank(searchPositionRoot);

                // Level and type are the same value here, e.g. "type_groups" gives 12 for both,
                // and option -1 then maps to more_op 1.
                searchLevel = viewItem.getType();
                searchType = searchLevel;

                // 证明没有对more_op定义，需要indirect映射
                if (searchOption == -1) {
                    this.searchOption = getMoreOpType(type);
                } else {
                    this.searchOption = searchOption;
                }
            }
        }

        // 查看更多操作
        void addViewMoreOp(HashMap<String, String> item, int searchPosition, int moreOption) {
            LogUtil.d(TAG, "newViewMoreOp:" + item + ":" + searchPosition + ":" + moreOption);

            String type = item.get("match_TYPE");
            if(TextUtils.isEmpty(type)) {
                return;
            }

            // Kept across resetFields so the view-more step reports the level of the click that
            // preceded it.
            int lastLevel = searchLevel; // 暂存

            resetFields();
            searchTime = ServerTimeLogic.getInstance().getServerTime();

            String field = item.get("match_fields");
            if (field != null) {
                matchString = item.get(field);
            }

            StringBuilder sb = new StringBuilder();
            matchType = computeMatchField(type, item, sb);
            if (matchString == null) {
                matchString = sb.toString();
            }

            this.searchPosition = searchPosition;
            // Root position -1 marks a view-more step; the report leaves it out because option is
            // 5.
            searchPositionRoot = -1;
            searchLevel = lastLevel;
            searchType = lastLevel;
            searchOption = 5;

            // 证明没有对more_op定义，需要indirect映射
            if (moreOption == -1) {
                // Example: moreOption -1 with type "type_roam_msg" stores 4; any other value is
                // stored unchanged.
                this.searchMoreOption = getMoreOpType(type);
            } else {
                this.searchMoreOption = moreOption;
            }
        }


        /**
         * Maps match_TYPE to the reported view type; both phone contact kinds share 18, both group
         * kinds share 12, and unlisted types get 0.
         */
        int getViewType(String type) {
            switch(type) {
                case "type_roam_msg_divide_end":
                    return 0;

                case "type_eapp":
                    return 15;
                case "type_staffs":
                    return 20;
                case "type_local_phone_contact":
                    return 18;
                case "type_hi_phone_contact":
                    return 18;
                case "type_roam_msg":
                    return 30;
                case "type_meetings":
                    return 50;
                case "type_file":
                    return 40;
                case "type_friends":
                    return 11;

                // 同样的view_type
                case "type_groups":
                case "type_search_groups":
                    return 12;
                case "type_public":
                    return 14;

            }
            return 0;
        }

        /**
         * Derives more_op when the caller gave -1: friends, groups, staffs and public accounts get
         * 1, roaming messages 4, meetings 6, and everything else 0.
         */
        int getMoreOpType(String type) {
            switch (type) {
                case "type_friends":
                case "type_groups":
                case "type_search_groups":
                case "type_staffs":
                case "type_public":
                    return 1;

                case "type_roam_msg":
                    return 4;

                case "type_meetings":
                    return 6;

                case "type_roam_msg_divide_end":
                case "type_eapp":
                case "type_local_phone_contact":
                case "type_hi_phone_contact":
                case "type_file":
                default:
                    return 0;

            }
        }

        /**
         * Shared by friends and staff items; a null or unlisted field gives 0, and the name fields
         * all give 1.
         */
        static int getUserMatchField(String match_fields) {
            if (match_fields == null) {
                return 0;
            }
            switch (match_fields) {
                case "nickname":
                case "staff_detail":
                case "monickername":
                    return 1;
                case "email":
                    return 2;
                case "phone":
                    return 3;
                case "baiduid":
                    return 4;

                case "staff_tel":
                    return 8;
            }
            return 0;
        }

        /**
         * Group name matches give 5 and id matches give 6; any other field gives 0.
         */
        static int getGroupMatchField(String match_fields) {
            if (match_fields == null) {
                return 0;
            }

            switch (match_fields) {
                case "group_name":
                    return 5;

                case "_id":
                    return 6;
            }

            return 0;
        }

        static int getPublicMatchField(String match_fields) {
            if (match_fields == null) {
                return 0;
            }

            switch (match_fields) {
                case "name":
                    return 1;
            }

            return 0;
        }

        /**
         * Contact name gives 1 and number gives 8, the same code getUserMatchField uses for
         * staff_tel.
         */
        static int getPhoneMatchField(String match_fields) {
            if (match_fields == null) {
                return 0;
            }

            switch (match_fields) {
                case "name":
                    return 1;
                case "phone_num":
                    return 8;
            }

            return 0;
        }

        // 记录匹配字段
        private static int computeMatchField(String type, HashMap<String, String> item, StringBuilder sb) {
            int matchType = 0;
            String match_fields = item.get("match_fields");

            switch(type) {
                case "type_roam_msg_divide_end":
                    break;

                case "type_friends":
                    matchType = getUserMatchField(match_fields);
                    break;
                case "type_staffs":
                    // When match_fields is present, staff items are mapped like friends and the
                    // builder stays empty.
                    if (match_fields != null) {
                        matchType = getUserMatchField(match_fields);
                        break;
                    }
                    // Otherwise name, email, phone, mobile and username are checked in that order
                    // and the first containing match_keywords wins; e.g. keyword "138" with name
                    // "abc" and phone "13800" gives 8 and appends "13800".
                    String keyword = item.get("match_keywords");
                    if (keyword != null) {
                        String name = item.get("name");
                        if (name != null && name.contains(keyword)) {
                            matchType = 1;
                            sb.append(name);
                            break;
                        }
                        String email = item.get("email");
                        if (email != null && email.contains(keyword)) {
                            matchType = 2;
                            sb.append(email);
                            break;
                        }
                        String phone = item.get("phone");
                        if (phone != null && phone.contains(keyword)) {
                            matchType = 8;
                            sb.append(phone);
                            break;
                        }
                        String mobile = item.get("mobile");
                        if (mobile != null && mobile.contains(keyword)) {
                            matchType = 8;
                            sb.append(mobile);
                            break;
                        }
                        String username = item.get("username");
                        if (username != null && username.contains(keyword)) {
                            matchType = 4;
                            sb.append(username);
                            break;
                        }
                    }
                    // No keyword, or no field containing it, leaves matchType at 0 and the builder
                    // empty.
                    break;
                case "type_groups":
                case "type_search_groups":
                    matchType = getGroupMatchField(match_fields);
                    break;
                case "type_local_phone_contact":
                case "type_hi_phone_contact":
                    matchType = getPhoneMatchField(match_fields);
                    break;
                case "type_public":
                    matchType = getPublicMatchField(match_fields);
                    break;
                case "type_meetings":
                case "type_roam_msg":
                case "type_eapp":
                case "type_file":
                default:
                    break;
            }
            return matchType;
        }

        // 加载更多时的view_type
        static int getLoadMoreType(String match_load_more_type) {
            switch (match_load_more_type) {
                case "topics":
                    return 13;
                case "groups":
                case "search_groups":
                    return 12;
                case "friends":
                    return 11;
                case "public":
                    return 14;
                case "eapp":
                    return 15;
                case "staffs":
                    return 20;
                case "hi_phone_contact":
                    return 18;
                case "local_phone_contact":
                    return 18;
                case "meetings":
                    return 50;
                case "roam_msg":
                    return 30;
            }
            return 0;
        }

    }
}
