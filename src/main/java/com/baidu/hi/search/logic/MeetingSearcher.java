/*
 * Looks up meeting rooms by keyword and turns the hits into result rows. search combines the
 * common search parameters with the keyword, the type and the paging, sends them through
 * SearchRequestManager, and reads the meeting section of the reply into MeetingItemsJsonEntity
 * objects for the caller's SearchResultCallback. toSearchItem then turns one entity into the
 * string map that a result row uses. There is one shared instance, reached through getInstance.
 */
package com.baidu.hi.search.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.search.entity.json.MeetingItemsJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Searches the corp's meeting rooms (search type "meeting", first page of 10). */
public final class MeetingSearcher {

    private static final MeetingSearcher INSTANCE = new MeetingSearcher();

    private MeetingSearcher() {
    }

    public static MeetingSearcher getInstance() {
        return INSTANCE;
    }

    public void search(final String keyword, final SearchResultCallback<MeetingItemsJsonEntity> callback) {
        // The common parameters supply uid, corpid, from and ie; the keys below are added to the
        // same map.
        Map<String, String> map = SearchParams.createCommonParams();
        map.put("q", keyword);
        map.put("type", "meeting");
        map.put("page", "1");
        map.put("pageSize", "10");
        SearchRequestManager.getInstance().requestWithDefaultUrl(map, new SearchResponseCallback() {
            @Override
            public void onSuccess(String query, String response) {
                // response is the data object's JSON text, or the whole answer when it had no data
                // key, so meeting is looked up at its top level.
                JSONObject data = JSON.parseObject(response);
                JSONObject meeting = data == null ? null : data.getJSONObject("meeting");
                if (meeting == null) {
                    // A missing meeting section is reported as a failure with status 444, the
                    // no-result string resource as the error value, page 1 and total 0.
                    callback.onSearchFailed(keyword, 444, R.string.search_no_result_fail, 1, 0);
                    return;
                }
                // A missing items array gives null rather than an empty list while total is still
                // read, so callers have to accept null items.
                List<MeetingItemsJsonEntity> items = meeting.getJSONArray("items") == null ? null
                        : meeting.getJSONArray("items").toJavaList(MeetingItemsJsonEntity.class);
                // The page is passed as 1 to match the page that was requested.
                callback.onSearchSuccess(query, items, 1, meeting.getIntValue("total"));
            }

            // Left empty because SearchDataJsonEntity maps only corpuser and group, so it carries
            // nothing about meetings.
            @Override
            public void onDataResult(String query, SearchDataJsonEntity entity) {
            }

            @Override
            public void onFailure(int statusCode, int errNo) {
                // Network and server errors pass their codes through, with page 1 and total 0.
                callback.onSearchFailed(keyword, statusCode, errNo, 1, 0);
            }
        });
    }

    /** The result row of a meeting room (type_meetings). */
    public HashMap<String, String> toSearchItem(MeetingItemsJsonEntity entity, String keyword) {
        HashMap<String, String> item = new HashMap<>();
        // Numbers are turned into strings; a null name, address or phone stays null in the map.
        item.put("_id", String.valueOf(entity.getId()));
        item.put("name", entity.getName());
        item.put("address", entity.getAddress());
        item.put("phone", entity.getPhone());
        item.put("imid", String.valueOf(entity.getImid()));
        item.put("match_keywords", keyword);
        item.put("match_TYPE", "type_meetings");
        return item;
    }
}
