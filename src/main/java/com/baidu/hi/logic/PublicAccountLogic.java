/*
 * Fetches, parses and stores the user's public accounts, and answers lookups over them from the
 * local database and the contact cache. Server replies arrive either through PublicAccountRequest
 * callbacks or through AsyncHttpClientManager posts. Both paths turn each JSON contact into a
 * PublicAccount with parseAccount and pass results on through the nested Callback, where null
 * marks a failure. Chained methods such as fetchAndStore, syncAfterLogin and fetchAndCache then
 * write those accounts into the database through PublicAccountDBUtil. A temp_validate column lets
 * callers mark every stored row, reset chosen rows and delete the rest.
 */
package com.baidu.hi.logic;

import android.content.ContentValues;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.PublicAccountCommand;
import com.baidu.hi.cache.ContactCache2;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.listener.LoadRequest;
import com.baidu.hi.listener.RequestCallback;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.request.PublicAccountRequest;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicAccountLogic implements RequestCallback {
    /**
     * Created on the first getInstance call and shared by every caller of getInstance afterwards.
     */
    private static volatile PublicAccountLogic instance = null;
    /**
     * Both endpoints are built once from the shared base URL: getAccountsUrl serves
     * requestAccounts and addAccountUrl serves requestAccount.
     */
    private static final String getAccountsUrl = Constant.PUBLIC_ACCOUNT_BASE_URL + "/get_my_public_account";
    private static final String addAccountUrl = Constant.PUBLIC_ACCOUNT_BASE_URL + "/add_public_account";
    /**
     * Shared empty array used by syncAfterLogin, which produces a request with an empty "puids"
     * list.
     */
    private static final Long[] EMPTY_LONG_ARRAY = new Long[]{};

    /**
     * The lock is taken on every call, not only the first, so creation happens at most once even
     * when several threads call at the same time.
     */
    public static PublicAccountLogic getInstance() {
        synchronized (PublicAccountLogic.class) {
            if (instance == null) {
                instance = new PublicAccountLogic();
            }
        }
        return instance;
    }

    /**
     * @param contactJsonObject json to contact parser
     */
    public PublicAccount parseAccount(JSONObject contactJsonObject) {
        // Absent fields fall back to the optX defaults: a missing puid, corp_id or agent_id
        // becomes 0, missing text becomes "", ability becomes 1 and followed becomes true. Type is
        // always 1 regardless of the JSON. Local-only fields such as the local flag and local time
        // are not set here, which is why updateAfterLogin copies them from the stored row.
        PublicAccount publicAccount = new PublicAccount();
        publicAccount.setPuid(contactJsonObject.optLong("puid"));
        publicAccount.setCorpId(contactJsonObject.optLong("corp_id"));
        publicAccount.setAgentId(contactJsonObject.optLong("agent_id"));
        publicAccount.setName(contactJsonObject.optString("name", ""));
        publicAccount.setType(1);
        publicAccount.setOrder(contactJsonObject.optInt("order"));
        publicAccount.setDescription(contactJsonObject.optString("description", ""));
        publicAccount.setVerifyInfo(contactJsonObject.optString("verify_info", ""));
        publicAccount.setBlock(contactJsonObject.optInt("block"));
        publicAccount.setPicUrl(contactJsonObject.optString("pic_url", ""));
        publicAccount.setUpdateTime(contactJsonObject.optInt("last_update_time"));
        publicAccount.setAbility(contactJsonObject.optInt("ability", 1));
        publicAccount.setFollowed(contactJsonObject.optBoolean("followed", true));
        publicAccount.setLm(contactJsonObject.optLong("lm"));
        // The menu is kept as its JSON text only when it is an object, so a present but non-object
        // value leaves it unset. The same holds for profile, which must be an array.
        if (contactJsonObject.has("menu")) {
            JSONObject menuJson = contactJsonObject.optJSONObject("menu");
            if (menuJson != null) {
                publicAccount.setMenu(menuJson.toString());
            }
        }
        if (contactJsonObject.has("profile")) {
            JSONArray profileArray = contactJsonObject.optJSONArray("profile");
            if (profileArray != null) {
                publicAccount.setProfile(profileArray.toString());
            }
        }
        return publicAccount;
    }

    /**
     * Sends one boolean setting for an account through the "put_setting_of_public_account"
     * request. Success is silent: only a failure reaches the callback, and it passes null.
     */
    public void putSetting(long puid, String key, boolean value, final Callback callback) {
        PublicAccountRequest request = new PublicAccountRequest();
        try {
            JSONObject json = new JSONObject();
            json.put("puid", puid);
            json.put("key", key);
            json.put("value", value);
            // Every request built in this class sends client_type "android" alongside its own
            // fields.
            json.put("client_type", "android");
            request.setCallback(new RequestCallback() {
                @Override
                public void onSuccess(LoadRequest mRequest, String response) {
                }

                @Override
                public void onFailure(LoadRequest request, String code) {
                    callback.doInEnd(null);
                }
            });
            request.execute(HiApplication.context, "put_setting_of_public_account", json);
        } catch (JSONException e) {
            // Only the JSON puts can throw here. When they do, the request is never sent and the
            // callback is never called.
            e.printStackTrace();
        }
    }

    /**
     * 获取公众号信息
     *
     * @param puid     puids
     * @param callback callback
     */
    public void fetchAccountInfo(Long[] puid, final Callback callback) {
        // Each puid goes into a "puids" JSON array sent with the "get_public_account_info"
        // request. The callback later receives a List<PublicAccount> on success, or null on a
        // request failure or a parse error.
        LogUtil.d("PublicAccountLogic", "XPLogin === getPublicAccountInfo");
        PublicAccountRequest request = new PublicAccountRequest();
        try {
            JSONObject json = new JSONObject();
            JSONArray puids = new JSONArray();
            for (Long longValue : puid) {
                puids.put(longValue);
            }
            json.put("puids", puids);
            json.put("client_type", "android");
            request.setCallback(new RequestCallback() {
                @Override
                public void onSuccess(LoadRequest mRequest, String response) {
                    try {
                        // Each element of the "contacts" array becomes one PublicAccount through
                        // parseAccount, kept in server order.
                        List<PublicAccount> paccountList = new ArrayList<>();
                        JSONObject json = new JSONObject(response);
                        String contacts = json.optString("contacts");
                        // If "contacts" is absent, optString returns "". Then new JSONArray("")
                        // throws, and the catch below logs it and reports null.
                        if (null != contacts) {
                            JSONArray contactList = new JSONArray(contacts);
                            // An empty contact list is passed to the callback as an empty list;
                            // a parse failure reports null.
                            if (contactList.length() > 0) {
                                LogUtil.d("PublicAccountLogic", "get getPublicAccountInfo success");
                                for (int i = 0; i < contactList.length(); i++) {
                                    JSONObject paObj = contactList.getJSONObject(i);
                                    PublicAccount pa = parseAccount(paObj);
                                    paccountList.add(pa);
                                }
                            }
                            callback.doInEnd(paccountList);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("PublicAccountLogic", "getPublicAccountInfo onSuccess", e);
                        callback.doInEnd(null);
                    }
                }

                @Override
                public void onFailure(LoadRequest request, String code) {
                    callback.doInEnd(null);
                }
            });
            request.execute(HiApplication.context, "get_public_account_info", json);
        } catch (JSONException e) {
            // A failure while building the parameters is only logged, and the callback is not
            // called in that case.
            LogUtil.e("PublicAccountLogic", "getPublicAccountInfo params", e);
        }
    }

    /**
     * 插入或更新数据库中的公众号
     */
    public void saveOrUpdate(PublicAccount pa) {
        // Looks the account up by imid. When no stored row has that imid the account is inserted;
        // otherwise the row with that id is overwritten. A null account is ignored.
        PublicAccountLogic pal = getInstance();
        if (pa != null) {
            if (null == pal.getAccountFromDb(pa.getImid())) {
                PublicAccountDBUtil
                        .getInstance()
                        .insertReturningId(pa);
                LogUtil.d("PublicAccountLogic", "insert data to PublicAccountDB success");
            } else {
                PublicAccountDBUtil.getInstance().updateWithId(pa, pa.getImid());
            }
        }
    }

    public void updateAfterLogin(List<PublicAccount> list) {
        LogUtil.i("PublicAccountLogic", "addOrUpdate:: update public account after XPLogin");
        // A null or empty list writes nothing to the database.
        if (list != null && list.size() > 0) {
            for (PublicAccount pa : list) {
                if (pa != null) {
                    // Incoming accounts come from parseAccount and carry no local flag or local
                    // time. The stored values are copied over before batchInsert writes the whole
                    // list, and accounts not yet stored keep their defaults.
                    PublicAccount cache = getAccountFromDb(pa.getPuid());
                    if (cache != null) {
                        pa.setLocalFlag(cache.getLocalFlag());
                        pa.setLocalTime(cache.getLocalTime());
                    }
                }
            }
            PublicAccountDBUtil.getInstance().batchInsert(list);
        }
    }

    /**
     * After a login: the accounts the user follows, as the server keeps them, are stored.
     */
    public void syncAfterLogin() {
        // requestAccounts calls back only when the server returns at least one contact, or with
        // null on an HTTP failure. updateAfterLogin ignores that null.
        requestAccounts(EMPTY_LONG_ARRAY, new Callback() {
            @Override
            public void doInEnd(Object object) {
                updateAfterLogin((List<PublicAccount>) object);
            }
        });
    }

    /**
     * The public account as stored on the phone, null when it is not.
     */
    public PublicAccount getPublicAccount(long puid) {
        return PublicAccountDBUtil.getInstance().findById(puid);
    }

    /**
     * Fetches through fetchAccountInfo, saves every returned account with saveOrUpdate, then posts
     * a UI event. The event is sent only when a list arrived, not on failure.
     */
    public void fetchAndStore(Long[] puid, final Callback callback) {
        fetchAccountInfo(puid, new Callback() {
            @Override
            public void doInEnd(Object object) {
                try {
                    List<PublicAccount> list = (List<PublicAccount>) object;
                    if (null != list) {
                        for (int i = 0; i < list.size(); i++) {
                            PublicAccount pa = list.get(i);
                            saveOrUpdate(pa);
                        }
                        UIEvent.getInstance().sendEvent(327685);
                    }
                } finally {
                    // Because this runs in finally, the caller's callback gets null in every case:
                    // success, failure or an exception while saving. It therefore only signals
                    // completion, never the data.
                    if (callback != null) {
                        callback.doInEnd(null);
                    }
                }
            }
        });
    }

    /**
     * Requests one account through requestAccounts and calls the callback once for each account in
     * the reply. A network failure reaches this inner callback as a null list, so the outer
     * callback is not called then, nor on an empty reply.
     */
    private void fetchAccountCached(final long puid, final Callback callback) {
        requestAccounts(new Long[]{puid}, new Callback() {
            @Override
            public void doInEnd(Object object) {
                List<PublicAccount> list = (List<PublicAccount>) object;
                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        PublicAccount pa = list.get(i);
                        if (callback != null) {
                            callback.doInEnd(pa);
                        }
                    }
                }
            }
        });
    }

    /**
     * Null entries are skipped, so {5, null} sends [5]. The request posts to getAccountsUrl.
     */
    private void requestAccounts(Long[] puids, final Callback callback) {
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (Long puid : puids) {
                if (puid != null) {
                    array.put(puid.longValue());
                }
            }
            params.put("puids", array);
            params.put("client_type", "android");
            AsyncHttpClientManager.getInstance()
                    .postJsonObjectAsync(getAccountsUrl, params, null, new HttpCallback() {

                        @Override
                        public void receive(String response) {
                            // A blank response, an empty "contacts" array, or any parse exception
                            // all end without calling the callback. Only the fail path reports
                            // null.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    List<PublicAccount> paccountList = new ArrayList<>();
                                    JSONObject json = new JSONObject(response);
                                    String contacts = json.optString("contacts");
                                    if (null != contacts) {
                                        JSONArray contactList = new JSONArray(contacts);
                                        if (contactList.length() > 0) {
                                            LogUtil.d("PublicAccountLogic", "get getPublicAccountInfo success");
                                            for (int i = 0; i < contactList.length(); i++) {
                                                JSONObject pcJson = contactList.getJSONObject(i);
                                                PublicAccount pc = parseAccount(pcJson);
                                                paccountList.add(pc);
                                            }
                                            callback.doInEnd(paccountList);
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("", "Exception", e);

                                }
                            }
                        }

                        @Override
                        public void fail(int code, String response) {
                            if (callback != null) {
                                callback.doInEnd(null);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    /**
     * Posts a single puid to addAccountUrl and passes the reply's "contact" object, parsed by
     * parseAccount, to the callback. A reply without "contact", a blank reply or a parse error
     * leaves the callback uncalled, while an HTTP failure gives it null.
     */
    void requestAccount(long paid, final Callback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("puid", paid);
            params.put("client_type", "android");
            AsyncHttpClientManager.getInstance()
                    .postJsonObjectAsync(addAccountUrl, params, null, new HttpCallback() {
                        @Override
                        public void receive(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject respJson = new JSONObject(response);
                                    if (respJson.has("contact")) {
                                        JSONObject contact = respJson.getJSONObject("contact");
                                        PublicAccount pa = PublicAccountLogic.getInstance().parseAccount(contact);
                                        if (callback != null) {
                                            callback.doInEnd(pa);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void fail(int code, String errmsg) {
                            if (callback != null) {
                                callback.doInEnd(null);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    /**
     * Two network steps run in sequence. First, fetchAccountCached returns each matching account.
     * Then requestAccount is called with that account's imid, and the account it returns is
     * inserted into the database. Nothing is written when either step yields no account.
     */
    public void fetchAndCache(final long puid, final Callback callback) {
        fetchAccountCached(puid, new Callback() {
            @Override
            public void doInEnd(Object object) {
                PublicAccount pa = (PublicAccount) object;
                if (pa != null) {
                    requestAccount(pa.getImid(), new Callback() {
                        @Override
                        public void doInEnd(Object object) {
                            PublicAccount pa = (PublicAccount) object;
                            if (pa != null) {
                                PublicAccountDBUtil.getInstance().insert(pa);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取公众号信息回调
     */
    @Override
    @Deprecated
    public void onSuccess(LoadRequest loadRequest, String s) {

    }

    @Override
    public void onFailure(LoadRequest loadRequest, String s) {
        // Logs only when the failed request's exact runtime class is PublicAccountRequest.
        // Subclasses do not match, because the classes are compared with == rather than
        // instanceof.
        if (loadRequest.getClass() == PublicAccountRequest.class) {
            LogUtil.e("PublicAccountLogic", "get public account list error!!");
        }
    }

    public PublicAccount getCachedAccount(long id) {
        return ContactCache2.getInstance().getContact(id);
    }

    public PublicAccount getCachedAccountAlt(long id) {
        return ContactCache2.getInstance().getContactFromCache(id);
    }

    public PublicAccount getFollowedAccount(long id) {
        PublicAccount pa = ContactCache2.getInstance().getContact(id);
        // An account that is not in the cache and one that is cached but not followed both give
        // null.
        return pa == null || !pa.isFollowed() ? null : pa;
    }

    public List<PublicAccount> getFollowedAccounts() {
        // Selects rows whose followed column is "1", ordered by the sort_pinyin column.
        String where = " followed=? ";
        String[] args = new String[]{"1"};
        return PublicAccountDBUtil.getInstance().queryList(where, args, "sort_pinyin");
    }

    public List<PublicAccount> getPersonalFollowedAccounts() {
        // A corp_id of "0" also matches accounts parsed without a corp_id, since parseAccount
        // stores 0 in that case.
        String where = " corp_id=? and followed=?";
        String[] args = new String[]{"0", "1"};
        return PublicAccountDBUtil.getInstance().queryList(where, args, "sort_pinyin");
    }

    /**
     * Rewrites sort keys in place, then sorts the same list by plain String.compareTo. A puid
     * found in imidList gets a leading space, an empty key becomes "#", and a key not starting
     * with an ASCII letter gets "#" in front. Space sorts before "#", and "#" sorts before
     * letters. For example, pinned "Zed", an empty key, "9pm", "Bob" and "ann" end up ordered "
     * Zed", "#", "#9pm", "Bob", "ann", with uppercase before lowercase. Null or empty input
     * returns null rather than an empty list.
     */
    public List<PublicAccount> annotateSortKeys(List<PublicAccount> contacts, final Set<Long> imidList) {
        if (null != contacts && contacts.size() != 0) {
            for (PublicAccount pa : contacts) {
                if (pa == null) {
                    continue;
                }
                String sortKey = pa.getSortKey();
                if (imidList != null && imidList.contains(pa.getPuid())) {
                    pa.setSortKey(" " + (sortKey == null ? "" : sortKey));
                } else if (TextUtils.isEmpty(sortKey)) {
                    pa.setSortKey("#");
                } else {
                    String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    if (!abc.contains(sortKey.substring(0, 1))) {
                        pa.setSortKey("#" + sortKey);
                    }
                }
            }
            Collections.sort(contacts, new Comparator<PublicAccount>() {
                @Override
                public int compare(PublicAccount pa1, PublicAccount pa2) {
                    return compareSortKeys(pa1, pa2);
                }

                public int compareSortKeys(PublicAccount pa1, PublicAccount pa2) {
                    return pa1.getSortKey().compareTo(pa2.getSortKey());
                }
            });
            return contacts;
        } else {
            return null;
        }
    }

    public PublicAccount getAccountFromDb(long imid) {
        PublicAccountDBUtil helper = PublicAccountDBUtil.getInstance();
        // A missing helper is logged and answered with null, the same result a caller gets for a
        // missing row.
        if (null == helper) {
            LogUtil.e("PublicAccountLogic", "Get DB helper fail.");
            return null;
        }
        return helper.get(imid);
    }

    public void updateAccountFlag(long imid, long flag) {
        PublicAccountDBUtil helper = PublicAccountDBUtil.getInstance();
        // Reads the row by imid, changes only its local flag and writes the whole account back
        // with insert. An unknown imid does nothing.
        PublicAccount pa = helper.get(imid);
        if (null != pa) {
            pa.setLocalFlag(flag);
            helper.insert(pa);
        }
    }

    public void sendCommand(String event, long imid, long announcementId) {
        // Wraps the event, account id and announcement id in a PublicAccountCommand and hands it
        // to NetworkManager. No reply is handled here.
        NetworkManager.getInstance().send(new PublicAccountCommand(event, imid, announcementId));
    }

    public void setAllTempValidate() {
        PublicAccountDBUtil helper = PublicAccountDBUtil.getInstance();
        ContentValues values = new ContentValues();
        // Sets temp_validate to 1 with no where clause. Rows still at 1 when clearTempValidate
        // runs are deleted, so a row meant to survive must first be given another value through
        // setTempValidate.
        values.put("temp_validate", 1);
        helper.update(values, null, new String[]{});
    }

    public void clearTempValidate() {
        PublicAccountDBUtil helper = PublicAccountDBUtil.getInstance();
        String where = " temp_validate=? ";
        String[] whereArgs = new String[]{String.valueOf(1)};
        helper.deleteWhere(where, whereArgs);
    }

    public void setTempValidate(long imid, int validate) {
        PublicAccountDBUtil helper = PublicAccountDBUtil.getInstance();
        ContentValues values = new ContentValues();
        values.put("temp_validate", validate);
        // The imid is matched against the _id column, so only that one row's temp_validate
        // changes.
        String where = " _id=? ";
        String[] whereArgs = new String[]{String.valueOf(imid)};
        helper.update(values, where, whereArgs);
    }

    /**
     * Results travel as Object. The fetch and sync paths pass a List<PublicAccount>, the
     * single-account paths pass one PublicAccount, and null marks a failure, so each receiver
     * casts to what its caller sends.
     */
    public interface Callback {
        void doInEnd(Object object);
    }
}
