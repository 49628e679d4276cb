package com.baidu.hi.stubs.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.stubs.Query;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in on 127.0.0.1 for the app-side HTTP services under the app's server base: the app
 * centre and corp directory (/eapp/), search (/search), public accounts (/pubaccount/), lucky
 * money (/luckymoney/), statistics logs (/log/), notes (/notes/), tasks (/task/), the sticker
 * list (/sticker/), the update check (/update) and the privacy setting (/cconf/). It answers from
 * the data it keeps (the public fields, filled by a test) in the JSON forms the app parses, and
 * records what was posted to it.
 *
 * <pre>
 * AppsServer apps = new AppsServer(sharedServer);           // the server hi.server.base names
 * apps.corp.put("corpState", 1);
 * apps.apps.add(JSON.parseObject("{\"agentId\":7,\"name\":\"Leave\",\"corpId\":1,\"webUrl\":\"...\"}"));
 * </pre>
 */
public class AppsServer {

    private static final String[] CONTEXTS = {"/eapp/", "/search", "/pubaccount/", "/luckymoney/", "/log/",
            "/notes/", "/task/", "/sticker/", "/update", "/cconf/", "/vbox/"};

    /** The signed-in user's corp: corpId, corpName, corpState (1 authenticated), permission {...}. */
    public final JSONObject corp = new JSONObject();
    /** The corp's apps (EappEntity fields: agentId, name, corpId, webUrl, domain, logo, ...). */
    public final JSONArray apps = new JSONArray();
    /** Employees' corp cards (uid, corpId, name, departments, attrs, medals). */
    public final JSONArray employees = new JSONArray();
    /** Departments (departmentId, departmentName, pid, ...) and the user's department id. */
    public final JSONArray departments = new JSONArray();
    public long myDepartmentId;
    /** Component switches of the corp, e.g. "contact_selector_bottom": true. */
    public final JSONObject modules = new JSONObject();
    /** Searchable colleagues (uid, name, dept, email, ...), groups (gid, name, ...), meeting rooms. */
    public final JSONArray staff = new JSONArray();
    public final JSONArray groups = new JSONArray();
    public final JSONArray meetings = new JSONArray();
    /** Files found by the file search (chatId, from, title, extends {...}). */
    public final JSONArray files = new JSONArray();
    /** Public accounts (puid, name, corp_id, agent_id, ...) and the puids the user follows. */
    public final JSONArray publicAccounts = new JSONArray();
    public final List<Long> followed = new ArrayList<>();
    /**
     * The sticker list the sticker page fetches (emo_id, name, desc, storepath "sticker/...",
     * subimgpath, price, rank) and, per sticker, the file names its pack zip holds ("files").
     */
    public JSONArray stickers = new JSONArray();
    /** The newest app version the update check offers ("" none) and its package URL. */
    public String updateVersion = "";
    public String updateUrl = "";
    /** The answer code of the privacy setting: 0 agreed, 13301 the notice is to be shown. */
    public int privacyEc = 0;
    /**
     * The verification box (/vbox/) of the signed-in user (its imid; the app's box requests name no
     * user): the friend requests and the join requests the IM server keeps for it.
     */
    public long boxUser;
    private ImServer im;
    /** Everything posted, by path, in arrival order (log uploads, notes, forwards, shares). */
    public final Map<String, List<String>> posted = new LinkedHashMap<>();

    private final HttpServer server;
    private final Map<String, JSONObject> luckyMoney = new LinkedHashMap<>();
    private long nextId = 1000;

    /** Serves its paths on a server shared with other stand-ins of the same base URL. */
    public AppsServer(HttpServer server) {
        this.server = server;
        for (String context : CONTEXTS) {
            server.createContext(context, this::handle);
        }
    }

    /** The IM server whose friend requests the verification box lists. */
    public void setIm(ImServer im) {
        this.im = im;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * For tests in Robolectric's sandbox, whose fastjson classes are not this class loader's: adds
     * the JSON object to the list of that field name (apps, staff, groups, publicAccounts,
     * stickers ...).
     */
    public synchronized void add(String list, String json) {
        list(list).add(JSON.parseObject(json));
    }

    /** Sets the user's corp from its JSON text (null: no corp), for tests in the sandbox. */
    public synchronized void setCorp(String json) {
        corp.clear();
        if (json != null) {
            corp.putAll(JSON.parseObject(json));
        }
    }

    /** Removes the items of the named list whose JSON text contains the text. */
    public synchronized void remove(String list, String text) {
        list(list).removeIf(item -> JSON.toJSONString(item).contains(text));
    }

    private JSONArray list(String name) {
        try {
            return (JSONArray) getClass().getField(name).get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Query.parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] pack = path.startsWith("/sticker/") ? stickerPack(path.substring(1)) : null;
        if (pack != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack);
            }
            return;
        }
        Object answer;
        synchronized (this) {
            if (!body.isEmpty()) {
                posted.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            }
            answer = answer(path, query, body);
        }
        byte[] bytes = (answer == null ? "{}" : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> query, String body) {
        JSONObject in = body.startsWith("{") ? JSON.parseObject(body) : new JSONObject();
        if (path.startsWith("/eapp/")) {
            return eapp(path.substring("/eapp/".length()), query, in);
        } else if (path.startsWith("/search")) {
            return search(path, query, in);
        } else if (path.startsWith("/pubaccount/")) {
            return publicAccount(path.substring("/pubaccount/".length()), in);
        } else if (path.startsWith("/luckymoney/")) {
            return luckyMoney(path.substring("/luckymoney/".length()), in);
        } else if (path.equals("/task/create")) {
            return wrap("code", 200, "task_id", ++nextId);
        } else if (path.equals("/task/count")) {
            return wrap("code", 200, "count", 0);
        } else if (path.equals("/sticker/config.json")) {
            return wrap("emotions", stickers);
        } else if (path.equals("/update")) {
            return wrap("version", updateVersion, "url", updateUrl);
        } else if (path.startsWith("/vbox/get/")) {
            return verifyBox(path.substring("/vbox/get/".length()));
        } else if (path.startsWith("/cconf/")) {
            if (path.equals("/cconf/set") && "1".equals(query.get("value"))) {
                privacyEc = 0;
            }
            return wrap("ec", privacyEc);
        }
        return wrap("code", 200);
    }

    /**
     * The box's friend requests as the app parses them (reqtype 10001, vid the asker's imid, status
     * 0 unanswered, 1 accepted, 2 refused), then the waiting requests to join the groups the user
     * owns or manages (type "group", reqtype 10002, "to" the gid, seqid the req_seq_id the ack
     * names); the unread count counts the unanswered newer than what the user read.
     */
    private Object verifyBox(String method) {
        JSONArray requests = new JSONArray();
        ImServer.Account me = im == null ? null : im.account(boxUser);
        long last = 0;
        long lastVid = 0;
        int unread = 0;
        for (Map.Entry<Long, long[]> request : me == null ? new HashMap<Long, long[]>().entrySet()
                : im.friendRequests(boxUser).entrySet()) {
            ImServer.Account from = im.account(request.getKey());
            long baseMsgId = request.getValue()[0];
            requests.add(wrap("type", "user", "vid", from.imid, "reqtype", 10001, "status", request.getValue()[1],
                    "from", from.account, "fromuid", from.imid, "fromname", from.nickname,
                    "to", me.account, "touid", me.imid, "toname", me.nickname,
                    "basemsgid", baseMsgId, "createtime", baseMsgId >> 20));
            if (baseMsgId > last) {
                last = baseMsgId;
                lastVid = from.imid;
            }
            unread += request.getValue()[1] == 0 && baseMsgId > me.verifyReadUpTo ? 1 : 0;
        }
        JSONArray joins = new JSONArray();
        long lastJoin = 0;
        int unreadJoins = 0;
        for (ImServer.Group g : me == null ? new ArrayList<ImServer.Group>() : im.groupsOf(boxUser)) {
            for (Map.Entry<Long, ImServer.JoinRequest> join : g.owner == boxUser || g.managers.contains(boxUser)
                    ? g.joinRequests.entrySet() : new HashMap<Long, ImServer.JoinRequest>().entrySet()) {
                ImServer.Account from = im.account(join.getKey());
                long baseMsgId = join.getValue().sBaseMsgId;
                joins.add(wrap("type", "group", "vid", baseMsgId, "reqtype", 10002, "status", 0,
                        "from", from.account, "fromuid", from.imid, "fromname", from.nickname,
                        "to", String.valueOf(g.gid), "touid", g.gid, "toname", g.name, "seqid", join.getValue().reqSeq,
                        "message", join.getValue().note, "basemsgid", baseMsgId, "createtime", baseMsgId >> 20));
                lastJoin = Math.max(lastJoin, baseMsgId);
                unreadJoins += baseMsgId > me.verifyReadUpTo ? 1 : 0;
            }
        }
        if (method.equals("unreadcount")) {
            JSONArray unreadList = new JSONArray();
            if (!requests.isEmpty()) {
                unreadList.add(wrap("type", 1, "unreadcount", unread, "last_msg", requests));
            }
            if (!joins.isEmpty()) {
                unreadList.add(wrap("type", 2, "unreadcount", unreadJoins, "last_msg", joins));
            }
            return wrap("code", 0, "unread", unreadList);
        }
        requests.addAll(joins);
        JSONObject list = wrap("result", requests, "user_more", 0, "group_more", 0, "next_u_start_id", 0, "next_g_start_id", 0);
        if (last > 0) {
            list.put("u_last_vid", lastVid);
            list.put("u_basemsgid", last);
        }
        if (lastJoin > 0) {
            list.put("g_last_vid", lastJoin);
            list.put("g_basemsgid", lastJoin);
        }
        return wrap("code", 0, "verifylist", list);
    }

    /** The pack of the sticker whose storepath is path: a zip of its "files", each holding its name. */
    private synchronized byte[] stickerPack(String path) throws IOException {
        for (Object item : stickers) {
            JSONObject sticker = (JSONObject) item;
            if (path.equals(sticker.getString("storepath"))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (Object file : sticker.getJSONArray("files")) {
                        zip.putNextEntry(new ZipEntry(String.valueOf(file)));
                        zip.write(String.valueOf(file).getBytes(StandardCharsets.UTF_8));
                        zip.closeEntry();
                    }
                }
                return bytes.toByteArray();
            }
        }
        return null;
    }

    private Object eapp(String method, Map<String, String> query, JSONObject in) {
        switch (method) {
            case "corp/info":
                return ok(corp);
            case "app/list":
            case "app/public":
                return ok(apps);
            case "app/get":
                for (Object app : apps) {
                    JSONObject one = (JSONObject) app;
                    if (String.valueOf(one.getLongValue("agentId")).equals(query.get("agent_id"))
                            || String.valueOf(one.getLongValue("appAgentId")).equals(query.get("app_id"))) {
                        return ok(one);
                    }
                }
                return wrap("code", 404);
            case "config/modules":
                return ok(modules);
            case "org/tree":
                return ok(wrap("departments", departments, "my_department_id", myDepartmentId));
            case "org/employees": {
                JSONArray staff = new JSONArray();
                for (Object employee : employees) {
                    JSONArray depts = JSON.parseArray(((JSONObject) employee).getString("departments"));
                    for (int i = 0; depts != null && i < depts.size(); i++) {
                        if (String.valueOf(depts.getJSONObject(i).getLongValue("departmentId")).equals(query.get("dept_id"))) {
                            staff.add(employee);
                            break;
                        }
                    }
                }
                return ok(wrap("employees", staff, "count", staff.size()));
            }
            case "employee/friends":
                return ok(employees);
            case "employee/get": {
                JSONArray found = new JSONArray();
                for (String uid : String.valueOf(query.get("uid")).split(",")) {
                    for (Object employee : employees) {
                        if (String.valueOf(((JSONObject) employee).getLongValue("uid")).equals(uid)) {
                            found.add(employee);
                        }
                    }
                }
                return ok(found);
            }
            case "shorturl":
                return ok(wrap("short_url", getBaseUrl() + "/s/" + Integer.toHexString(query.get("url").hashCode())));
            case "app/file/taskstatusget":
                return ok(new JSONObject());
            default:
                return ok(new JSONObject());
        }
    }

    private Object search(String path, Map<String, String> query, JSONObject in) {
        if (path.equals("/search/file")) {
            return wrap("errno", 0, "data", wrap("total", files.size(), "items", matching(files, in.getString("q"))));
        }
        String q = query.get("q");
        String type = query.get("type");
        JSONArray items = matching("corpuser".equals(type) ? staff : "group".equals(type) ? groups : meetings, q);
        return wrap("errno", 0, "data", wrap(type, wrap("page", 1, "total", items.size(), "items", items)));
    }

    /** The items with a text field containing q, that field marked as the search service marks it. */
    private static JSONArray matching(JSONArray list, String q) {
        JSONArray found = new JSONArray();
        for (Object item : list) {
            JSONObject copy = new JSONObject((JSONObject) item);
            boolean hit = q == null || q.isEmpty();
            for (Map.Entry<String, Object> field : copy.entrySet()) {
                if (!hit && field.getValue() instanceof String && ((String) field.getValue()).contains(q)) {
                    field.setValue(((String) field.getValue()).replace(q, "<em>" + q + "</em>"));
                    hit = true;
                }
            }
            if (hit) {
                found.add(copy);
            }
        }
        return found;
    }

    private Object publicAccount(String method, JSONObject in) {
        switch (method) {
            case "get_my_public_account": {
                JSONArray mine = new JSONArray();
                for (Object account : publicAccounts) {
                    if (followed.contains(((JSONObject) account).getLong("puid"))) {
                        mine.add(account);
                    }
                }
                return wrap("contacts", mine.toJSONString());
            }
            case "get_public_account_info": {
                JSONArray found = new JSONArray();
                JSONArray puids = in.getJSONArray("puids");
                for (Object account : publicAccounts) {
                    if (puids != null && puids.toJavaList(Long.class).contains(((JSONObject) account).getLong("puid"))) {
                        found.add(account);
                    }
                }
                return wrap("contacts", found.toJSONString());
            }
            case "search_public_account": {
                // The accounts whose name holds the query, one page of page_size; code 210 when
                // more pages follow, 200 on the last.
                JSONArray found = new JSONArray();
                for (Object account : publicAccounts) {
                    if (((JSONObject) account).getString("name").contains(in.getString("query"))) {
                        found.add(account);
                    }
                }
                int size = Math.max(1, in.getIntValue("page_size"));
                int from = Math.max(0, in.getIntValue("current_page") - 1) * size;
                JSONArray page = new JSONArray(found.subList(Math.min(from, found.size()), Math.min(found.size(), from + size)));
                return wrap("code", from + size < found.size() ? 210 : 200, "contacts", page.toJSONString());
            }
            case "add_public_account":
                for (Object account : publicAccounts) {
                    JSONObject one = (JSONObject) account;
                    if (one.getLongValue("puid") == in.getLongValue("puid")) {
                        followed.add(one.getLong("puid"));
                        return wrap("contact", one);
                    }
                }
                return wrap("code", 404);
            case "delete_public_account":
                followed.remove(in.getLong("puid"));
                return new JSONObject();
            default:
                return new JSONObject();
        }
    }

    private Object luckyMoney(String method, JSONObject in) {
        JSONObject money = luckyMoney.get(in.getString("moneyid"));
        switch (method) {
            case "create": {
                String id = String.valueOf(++nextId);
                JSONObject created = new JSONObject(in);
                created.put("moneyid", id);
                created.put("order", "order-" + id);
                created.put("paid", false);
                created.put("items", new JSONArray());
                luckyMoney.put(id, created);
                return lmOk(wrap("moneyid", id, "order", "order-" + id));
            }
            case "paid":
                if (money == null) {
                    return lmError("no such lucky money");
                }
                money.put("paid", true);
                return lmOk(new JSONObject());
            case "tryopen":
                if (money == null || !money.getBooleanValue("paid")) {
                    return lmError("no such lucky money");
                }
                return lmOk(wrap("moneyid", money.getString("moneyid"), "msg", money.getString("msg"),
                        "status", money.getJSONArray("items").size() < money.getIntValue("count") ? 0 : 1));
            case "open": {
                if (money == null || !money.getBooleanValue("paid")) {
                    return lmError("no such lucky money");
                }
                JSONArray items = money.getJSONArray("items");
                int left = money.getIntValue("count") - items.size();
                if (left <= 0) {
                    return lmError("all taken");
                }
                long taken = 0;
                for (Object item : items) {
                    taken += ((JSONObject) item).getLongValue("amount");
                }
                long amount = left == 1 ? money.getLongValue("amount") - taken
                        : (money.getLongValue("amount") - taken) / left;
                items.add(wrap("uid", in.getLongValue("uid"), "amount", amount, "time", System.currentTimeMillis()));
                return lmOk(wrap("moneyid", money.getString("moneyid"), "amount", amount));
            }
            case "details":
                if (money == null) {
                    return lmError("no such lucky money");
                }
                return lmOk(wrap("moneyid", money.getString("moneyid"), "msg", money.getString("msg"),
                        "count", money.getIntValue("count"), "taken_count", money.getJSONArray("items").size(),
                        "items", in.getIntValue("page") <= 1 ? money.getJSONArray("items") : new JSONArray()));
            case "records":
                return lmOk(wrap("records", new JSONArray(new ArrayList<Object>(luckyMoney.values()))));
            case "sync":
                return lmOk(wrap("notices", new JSONArray()));
            default:
                return lmOk(new JSONObject());
        }
    }

    /** The lucky-money service answers code 0 on success. */
    private static JSONObject lmOk(Object data) {
        return wrap("code", 0, "data", data);
    }

    private static JSONObject lmError(String msg) {
        return wrap("code", 1, "msg", msg);
    }

    private static JSONObject ok(Object data) {
        return wrap("code", 200, "data", data);
    }

    private static JSONObject wrap(Object... keyValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }
}
