/*
 * Searches groups in two ways. searchAndReport matches locally held groups through ContactLogic,
 * adds them to the rows already in the adapter, and reports timing and result count to
 * UnifiedSearchReport. searchGroups queries the remote search service and converts the hits with
 * HighlightUtil. On the first page of a "my_all" query it can put the group assistant found by
 * matchGroupAssistant first. buildParams flattens a remote result into the key/value map that
 * searched-group rows read, tagged "type_search_groups".
 */
package com.baidu.hi.search.logic;

import android.util.Log;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.Group;
import com.baidu.hi.listener.GlobalSearchCallback;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.search.entity.SearchGroupTopicResult;
import com.baidu.hi.search.entity.json.GroupSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UnifiedSearchReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组搜索、话题搜索器
 */

public class GroupTopicSearcher {
    private static volatile GroupTopicSearcher instance = null;

    /**
     * Locks on every call, so at most one instance is created even when first calls race.
     */
    public static GroupTopicSearcher getInstance() {
        synchronized (GroupTopicSearcher.class) {
            if (instance == null) {
                instance = new GroupTopicSearcher();
            }
        }
        return instance;
    }

    private GroupTopicSearcher() {
    }

    /**
     * 群组全局搜索
     *
     * @param isTopic    true：话题搜索，false：群组(非话题)搜索
     * @param searchData 搜索参数
     * @param keywords   关键字
     * @param adapter    适配器
     * @param callback   搜索回调
     * @param logger     日志统计者
     */
    public void searchAndReport(boolean isTopic, HashMap<String, List<String>> searchData, String keywords,
                                GlobalSearchAdapter adapter, GlobalSearchCallback callback,
                                UnifiedSearchReport logger) {
        SparseArray<HashMap<String, String>> searchResults;
        // Starting from the adapter's items keeps rows already shown; without an adapter a new
        // array with room for 60 entries is used.
        if (adapter != null) {
            searchResults = adapter.copyItems();
        } else {
            searchResults = new SparseArray<>(60);
        }

        // logger must not be null; a missing last process only skips the timing report.
        UnifiedSearchReport.SearchProcess process = logger.getLastProcess();
        UnifiedSearchReport.ShowItem showItem = null;
        if (process != null) {
            showItem = process.getOrCreateShow(12);
            showItem.markStart();
        }

        // Remark, name and number are all matched (isTopic only chooses the type reported).
        ContactLogic.getInstance().matchGroups(searchData, keywords, searchResults, 3);
        // Topic searches are reported with an empty type string and group searches with
        // "type_groups"; the keywords and the merged results go along either way.
        callback.onGlobalSearchFinish(isTopic ? "" : "type_groups", keywords, searchResults, process);
        if (showItem != null) {
            // The count includes any entries carried over from the adapter, not just new matches.
            showItem.markSuccess(searchResults.size());
        }
    }

    /**
     * 全搜群组
     *
     * @param keywords      关键字
     * @param page          页码
     * @param pageSize      页包含的数目
     * @param queryType     查询类型
     * @param hasAssistant  true:有群助手， false：没有群助手
     * @param callback      结果回调
     */
    public void searchGroups(final String keywords, final int page, int pageSize, final String queryType,
                             final boolean hasAssistant, final SearchResultCallback callback) {
        // Common fields come from SearchParams; the query, paging and "v" set to "2" are added to
        // them.
        Map<String, String> map = SearchParams.createCommonParams();
        map.put("q", keywords);
        map.put("type", "group");
        map.put("page", String.valueOf(page));
        map.put("pageSize", String.valueOf(pageSize));
        map.put("v", "2");
        // qt is only sent when queryType has non-whitespace text.
        if (StringUtils2.isNotBlank(queryType)) {
            map.put("qt", queryType);
        }

        // 查询群组
        SearchRequestManager.getInstance().request(Constant.SEARCH_URL, map,
            new SearchResponseCallback() {
                @Override
                public void onSuccess(String statusCode, String response) {
                }

                @Override
                public void onDataResult(String statusCode, SearchDataJsonEntity searchDataJsonEntity) {
                    // searchDataJsonEntity must not be null here; a missing group section is
                    // reported as 444 with the no-result message and the requested page.
                    if (searchDataJsonEntity.getGroupEntity() == null) {
                        LogUtil.d("Group&TopicSearchLogic", "group entity is null");
                        callback.onSearchFailed(keywords, 444, R.string.search_no_result_fail,
                                page, 0);
                    } else {
                        LogUtil.d("Group&TopicSearchLogic", "search group: "
                                + searchDataJsonEntity.getGroupEntity());
                        GroupSearchJsonEntity groupSearchJsonEntity = searchDataJsonEntity.getGroupEntity();
                        List<SearchGroupTopicResult> groups =
                                HighlightUtil.toGroupResults(groupSearchJsonEntity.getItemsEntities());

                        // The assistant is only considered on page 1 of a "my_all" query with
                        // hasAssistant set, and goes in front; if toGroupResults returned null,
                        // nothing is added.
                        if (hasAssistant && page == 1 && "my_all".equals(queryType)) {
                            SearchGroupTopicResult groupAssistant = matchGroupAssistant(keywords);
                            if (groupAssistant != null && groups != null) {
                                groups.add(0, groupAssistant);
                            }
                        }
                        // The page reported is the one the server returned, not the one requested.
                        callback.onSearchSuccess(statusCode, groups, groupSearchJsonEntity.getPage(),
                                groupSearchJsonEntity.getTotal());
                    }
                }

                @Override
                public void onFailure(int statusCode, int errNo) {
                    callback.onSearchFailed(keywords, statusCode, errNo, page, 0);
                }
            }
        );
    }

    /**
     * 群助手搜索
     *
     * @param keywords 关键字
     * @return SearchGroupTopicEntity
     */
    SearchGroupTopicResult matchGroupAssistant(final String keywords) {
        // Returns null when keywords is empty or the sound settings hide the assistant; a null
        // keywords throws NullPointerException.
        SearchGroupTopicResult searchGroupTopicEntity = null;
        if (keywords.length() == 0 || !SettingLogic.getInstance().getSoundSettings().showAssistant) {
            return searchGroupTopicEntity;
        }

        String newKeywords = keywords;
        // 截断超长关键字
        if (newKeywords.length() > 50) {
            newKeywords = keywords.substring(0, 50);
        }

        LogUtil.d("Group&TopicSearchLogic", "keywords: " + newKeywords);

        // The assistant is matched as a synthetic Group with id 1001, the id that
        // SearchResultAdapter's group holders show with the assistant drawable.
        Group group = new Group();
        group.id = 1001L;
        group.name = HiApplication.context.getString(R.string.group_assistant_title);

        ArrayList<ContactLogic.SearchSortEntity> pySearchSortEntities
                = new ArrayList<ContactLogic.SearchSortEntity>();
        ContactLogic.SearchSortEntity pySearchSortEntity = ContactLogic.matchGroup(group, newKeywords, 0);
        if (pySearchSortEntity != null) {
            pySearchSortEntities.add(pySearchSortEntity);
        }

        SparseArray<HashMap<String, String>> searchResults = new SparseArray<HashMap<String, String>>();

        ContactLogic.getInstance().sortAndPut(pySearchSortEntities, searchResults, -1);

        // Each pass overwrites the result, so if sortAndPut stores several entries the last one is
        // returned; "_id" must be numeric for parseLong.
        if (searchResults.size() > 0) {
            for (int i = 0; i < searchResults.size(); i++) {
                searchGroupTopicEntity = new SearchGroupTopicResult();
                HashMap<String, String> res = searchResults.valueAt(i);
                Log.d("Group&TopicSearchLogic", "match result: " + res);
                searchGroupTopicEntity.setGid(Long.parseLong(res.get("_id")));
                searchGroupTopicEntity.setName(res.get("group_name"));
                searchGroupTopicEntity.setExtra(res.get("match_indexs"));
            }
        }
        return searchGroupTopicEntity;
    }

    /**
     * 通过searchEntity与keywords建立搜索项参数表
     *
     * @param searchEntity 数据实体
     * @param keywords     搜索关键字
     * @return 搜索参数表
     */
    public HashMap<String, String> buildParams(SearchGroupTopicResult searchEntity, String keywords) {
        HashMap<String, String> searchData = new HashMap<String, String>();
        searchData.put("_id", String.valueOf(searchEntity.getGid()));
        searchData.put("alias_id", String.valueOf(searchEntity.getAlias()));
        searchData.put("group_name", searchEntity.getName());
        searchData.put("picurl", searchEntity.getPicUrl());
        searchData.put("picmd5", searchEntity.getTag());
        searchData.put("type", String.valueOf(searchEntity.getType()));
        searchData.put("desc", searchEntity.getDesc());
        searchData.put("member_count", searchEntity.getMemberNum());
        searchData.put("match_member", searchEntity.getLocation());
        searchData.put("match_level", String.valueOf(searchEntity.getMatchLevel()));
        searchData.put("match_indexs", searchEntity.getExtra());
        searchData.put("match_keywords", keywords);
        searchData.put("match_TYPE", "type_search_groups");
        return searchData;
    }
}
