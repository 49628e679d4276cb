/*
 * Runs a remote file search and marks each returned file with whether it is already downloaded and
 * whether the current user may delete it. searchFiles builds a JSON body and sends it to
 * Constant.SEARCH_URL + "/file" through SearchRequestManager. The raw response body arrives in
 * onSuccess, where it is parsed with fastjson, run through fillItemFlags and handed to the
 * SearchResultCallback along with the requested page and the server's total. Access goes through a
 * lazily created singleton.
 */
package com.baidu.hi.search.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.data.FileDataUtil;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.search.entity.json.FileSearchItemsJsonEntity;
import com.baidu.hi.search.entity.json.FileSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件全局搜索数据请求
 */

public class FileSearchLogic {
    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance without
     * taking the lock on every call.
     */
    private static volatile FileSearchLogic instance = null;

    public static FileSearchLogic getInstance() {
        if (instance == null) {
            synchronized (FileSearchLogic.class) {
                if (instance == null) {
                    instance = new FileSearchLogic();
                }
            }
        }
        return instance;
    }

    public void searchFiles(String keyword, int page, int pageSize, final int fileType, long chatId,
                            final SearchResultCallback callback) {
        // Copied into finals so the anonymous callback can report the original keyword and page.
        final String oldKeyword = keyword;
        final int resultPage = page;
        JSONObject params = new JSONObject();
        try {
            params.put("q", keyword);
            params.put("page", page);
            params.put("pageSize", pageSize);
            params.put("type", fileType);
            params.put("chatid", chatId);
            params.put("corpid", AccountManager.getInstance().getCorpId());
            params.put("qt", "withUploader");
        } catch (JSONException e) {
            LogUtil.e("FileSearchLogic", "", e);
        }

        LogUtil.d("FileSearchLogic", "params: " + params);
        SearchRequestManager.getInstance().requestJson(Constant.SEARCH_URL + "/file", params, new SearchResponseCallback() {
            @Override
            public void onSuccess(String statusCode, String response) {
                LogUtil.d("FileSearchLogic", "response: " + response);

                // An empty body and a body without items are both reported as code 444 with the
                // no-result message, so callers can't tell them apart.
                if (StringUtils2.isNull(response)) {
                    callback.onSearchFailed(statusCode, 444, R.string.search_no_result_fail, resultPage, 0);
                } else {
                    FileSearchJsonEntity searchJsonEntity = JSON.parseObject(response, FileSearchJsonEntity.class);
                    if (searchJsonEntity == null || searchJsonEntity.getItemsEntities() == null) {
                        callback.onSearchFailed(statusCode, 444, R.string.search_no_result_fail, resultPage, 0);
                    } else {
                        List<FileSearchItemsJsonEntity> searchItemsJsonEntities = searchJsonEntity.getItemsEntities();
                        searchItemsJsonEntities = fillItemFlags(fileType, searchItemsJsonEntities);
                        callback.onSearchSuccess(statusCode, searchItemsJsonEntities, resultPage, searchJsonEntity.getTotal());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, int errNo) {
                callback.onSearchFailed(oldKeyword, statusCode, errNo, resultPage, 0);
            }

            // Left empty; this request is handled from the raw body in onSuccess.
            @Override
            public void onDataResult(String statusCode, SearchDataJsonEntity searchDataJsonEntity) {

            }
        });
    }

    /**
     * Changes each item's extends object in place and returns the same list, so every item must
     * have extends or setAlreadyDownload throws NullPointerException. For fileType 3 mappedType is
     * 2, so deletion rights come from isFileRemovable; for any type other than 3 or 4 it is 1, and
     * only the file's sender may delete.
     */
    List<FileSearchItemsJsonEntity> fillItemFlags(int fileType, List<FileSearchItemsJsonEntity> itemsEntities) {
        for (FileSearchItemsJsonEntity entity : itemsEntities) {
            long chatId = entity.getChatId();
            FileSearchItemsJsonEntity.Extends anExtends = entity.getAnExtends();
            int mappedType = toFileType(fileType);
            long rootId = FileDataUtil.getCreatorId(mappedType, chatId);
            Set<Long> groupManagerImidSet = FileDataUtil.getGroupManagerImids(chatId);
            // The downloaded ids are fetched for each item's own chat, so items from different
            // chats are checked against the right set.
            anExtends.setAlreadyDownload(FileDbManager.getInstance().getDownloadedFids(chatId).contains(anExtends.getFid()));
            if (1 == mappedType) {
                anExtends.setCanDelete(entity.getFrom() == AccountManager.getInstance().getCurrentImid());
            } else {
                anExtends.setCanDelete(isFileRemovable(anExtends.getUp(), rootId, groupManagerImidSet));
            }
        }
        return itemsEntities;
    }

    /**
     * With no manager set nothing is removable. Otherwise any one of these grants removal: the
     * parent value equals the current account, the current user is a group manager, or the current
     * user is the creator.
     */
    private static boolean isFileRemovable(String parent, long creatorId, Set<Long> groupManagerImidSet) {
        boolean canRemove = false;
        if (groupManagerImidSet == null) {
            LogUtil.e("FileDataUtil", "isFileRemovable|groupManagerImidSet=null");
        } else if ((!TextUtils.isEmpty(parent) && parent.equals(AccountManager.getInstance().getAccount()))
                || groupManagerImidSet.contains(AccountManager.getInstance().getCurrentImid())
                || AccountManager.getInstance().getCurrentImid() == creatorId) {
            canRemove = true;
        }
        return canRemove;
    }

    /**
     * Maps the search filter to the type used for the creator lookup: 3 becomes 2, 4 becomes 6,
     * and anything else becomes 1.
     */
    private int toFileType(int fileType) {
        switch (fileType) {
            case 3:
                fileType = 2;
                break;
            case 4:
                fileType = 6;
                break;
            default:
                fileType = 1;
                break;
        }
        return fileType;
    }
}
